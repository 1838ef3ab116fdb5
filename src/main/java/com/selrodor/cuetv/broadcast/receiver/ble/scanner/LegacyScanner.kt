/*
 * Implements the startScan and stopScan hooks of CyclicBleScanner with the pre-Lollipop
 * startLeScan API, and turns each raw advertisement into a ScanRecord before passing it to the
 * listener.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.os.Build

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class LegacyScanner(private val listener: CUEScanResultListener) : CyclicBleScanner() {
    // ScanRecord.parseFromBytes is looked up by reflection. It is static, so the target is null.
    private val parseMethod = ScanRecord::class.java.methods.find { it.name == "parseFromBytes" }
    private val callback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        val parsed = scanRecord?.let { parseMethod?.invoke(null, scanRecord) }
        listener.onDeviceFound(device, rssi, parsed as ScanRecord?)
    }

    override fun startScan() {
        if (!adapter.isEnabled) return
        @Suppress("DEPRECATION") // suppress warning
        adapter.startLeScan(callback)
    }

    override fun stopScan() {
        // Any exception from the adapter while stopping is swallowed, so stopScan never throws.
        try {
            if (!adapter.isEnabled) return
            @Suppress("DEPRECATION") // suppress warning
            adapter.stopLeScan(callback)
        } catch (ignore: Exception) {
        }

    }
}
