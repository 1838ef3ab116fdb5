package com.selrodor.cuetv.broadcast.utils.ble

import android.bluetooth.BluetoothAdapter

object CUEBleUtils {
    /**
     * Turns the default adapter on when it is off. Does nothing on a device without one.
     */
    fun enableBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        @Suppress("DEPRECATION") // suppress warning
        if (!adapter.isEnabled) adapter.enable()
    }
}
