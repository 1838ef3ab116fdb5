/*
 * Receives the broadcasts that a PendingIntent-based LE scan sends and forwards each ScanResult in
 * them to onDeviceFound, which subclasses implement. The isRegistered flag makes register and
 * unregister idempotent, so repeated calls neither register twice nor unregister a receiver that
 * is not registered.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.annotation.TargetApi
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.support.annotation.Keep

@TargetApi(Build.VERSION_CODES.O)
@Keep
abstract class CUEBleScannerReceiver : BroadcastReceiver(), CUEScanResultListener {
    private var isRegistered: Boolean = false

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the result list yields null and is ignored.
        val scans = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        scans?.forEach {
            onDeviceFound(it.device, it.rssi, it.scanRecord)
        }
    }

    fun register(context: Context) {
        if (isRegistered) return
        // From Tiramisu the export flag must be given; RECEIVER_NOT_EXPORTED limits delivery to
        // this app's own broadcasts, such as the scan PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, IntentFilter(ACTION_BLE_SCAN), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, IntentFilter(ACTION_BLE_SCAN))
        }
        isRegistered = true
    }

    fun unregister(context: Context) {
        if (isRegistered.not()) return
        context.unregisterReceiver(this)
        isRegistered = false
    }

    companion object {
        const val ACTION_BLE_SCAN = "com.selrodor.cuetv.broadcast.ble.scanner.ACTION_BLE_SCAN"
    }
}
