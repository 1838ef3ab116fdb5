/*
 * Scans from Android O by giving the platform a PendingIntent instead of a callback: results come
 * back as broadcasts to a private receiver that forwards them to the listener. Scanning starts in
 * the constructor, so creating the object begins a scan, and stop unregisters the receiver and
 * ends the scan.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.annotation.TargetApi
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.content.Intent
import android.os.Build

@TargetApi(Build.VERSION_CODES.O)
internal class OreoScanner(context: Context,
                           private val listener: CUEScanResultListener) : BleScanner {
    private val receiver = object : CUEBleScannerReceiver() {
        override fun onDeviceFound(device: BluetoothDevice, rssi: Int, scanRecord: ScanRecord?) {
            listener.onDeviceFound(device, rssi, scanRecord)
        }
    }
    private val context = context.applicationContext
    private var pendingIntent: PendingIntent? = null
    /**
     * Construction throws IllegalStateException on a device with no Bluetooth adapter, before the
     * receiver is registered.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("Bluetooth is not available")

    init {
        receiver.register(this.context)
        // Mutable, so that the platform can add the scan results to the broadcast.
        val intent = Intent(CUEBleScannerReceiver.ACTION_BLE_SCAN).setPackage(this.context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this action and
        // package, so the intent passed to stopScan matches the one given to startScan.
        val scanIntent = PendingIntent.getBroadcast(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        pendingIntent = scanIntent
        adapter.bluetoothLeScanner?.startScan(null, ScanSettingsFactory.create(), scanIntent)
    }

    override fun stop() {
        // pendingIntent is cleared after use, so a second stop neither unregisters nor stops
        // again.
        pendingIntent?.let {
            receiver.unregister(context)
            adapter.bluetoothLeScanner?.stopScan(it)
        }
        pendingIntent = null
    }

    companion object {
        private val tag = OreoScanner::class.java.simpleName
    }
}
