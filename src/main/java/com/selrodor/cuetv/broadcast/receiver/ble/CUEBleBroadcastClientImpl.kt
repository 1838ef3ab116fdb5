package com.selrodor.cuetv.broadcast.receiver.ble

import android.Manifest
import android.content.Context
import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.BleScanner
import com.selrodor.cuetv.broadcast.utils.ble.BluetoothStateListener
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils

class CUEBleBroadcastClientImpl(
    context: Context,
    uuid: String,
    override val listener: CUEBroadcastClient.OnCueTriggerListener
) : CUEBroadcastClient {

    private val triggerListener = CUEBleTriggerListener(uuid, listener)

    private val bluetoothListener = object : BluetoothStateListener(context) {
        override fun isEnabled(enabled: Boolean) {
            if (enabled) {
                // An existing scanner is kept, so repeated enabled reports create at most one
                // scanner.
                if (scanner != null) return
                scanner = BleScanner.create(context, triggerListener)
            } else {
                // The scanner is stopped, so its cycle or receiver is released, and clearing the
                // reference lets the next enabled report create a fresh scanner.
                scanner?.stop()
                scanner = null
            }
        }
    }

    private var scanner: BleScanner? = null

    /**
     * Release performs exactly the same steps as stop.
     */
    override fun release() = stop()

    override fun requiredPermissions(): Array<String> = permissions

    override fun start() {
        // Bluetooth is requested on first. The scanner itself is created only when the state
        // listener reports enabled.
        CUEBleUtils.enableBluetooth()
        bluetoothListener.start()
    }

    override fun stop() {
        scanner?.stop()
        // A stopped scanner does not scan again, so the next start creates a fresh one.
        scanner = null
        bluetoothListener.stop()
    }

    companion object {
        private val tag = CUEBleBroadcastClientImpl::class.java.simpleName
        /**
         * Returned by requiredPermissions. The caller must hold these before scanning, including
         * coarse location.
         */
        private val permissions = arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
