/*
 * Implements the startScan and stopScan hooks of CyclicBleScanner with the callback API of
 * BluetoothLeScanner; single and batched results both reach the listener one result at a time.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.annotation.TargetApi
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class LollipopScanner(private val listener: CUEScanResultListener) : CyclicBleScanner() {
    private val callback = object : ScanCallback() {
        // Batched results come only when the scan settings use a report delay; each one is
        // forwarded in order.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (sr in results) {
                listener.onDeviceFound(sr.device, sr.rssi, sr.scanRecord)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // The next cycle tries again, so a failure is only logged.
            Log.w(TAG, "Scan failed: $errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            listener.onDeviceFound(result.device, result.rssi, result.scanRecord)
        }
    }

    override fun startScan() {
        if (!adapter.isEnabled) return
        val settings = ScanSettingsFactory.create()
        // No filter is passed, so every advertisement is reported and the trigger listener does
        // the service UUID matching; a null bluetoothLeScanner skips the start silently.
        adapter.bluetoothLeScanner?.startScan(null, settings, callback)
    }

    override fun stopScan() {
        // The same callback object that started the scan identifies it here, and any exception is
        // ignored so stopping never throws.
        try {
            if (!adapter.isEnabled) return
            adapter.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            // ignore
        }
    }

    companion object {
        private val TAG = LollipopScanner::class.java.simpleName
    }
}
