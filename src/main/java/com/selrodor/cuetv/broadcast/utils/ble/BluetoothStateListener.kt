package com.selrodor.cuetv.broadcast.utils.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Reports the adapter's state through [isEnabled]: at once on [start], then on each change until
 * [stop]. Only STATE_ON and STATE_OFF are reported. Both calls are safe to repeat.
 */
abstract class BluetoothStateListener(context: Context) {
    private val context = context.applicationContext
    private var isRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            report(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
        }
    }

    abstract fun isEnabled(enabled: Boolean)

    fun start() {
        if (isRegistered) return
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        isRegistered = true
        BluetoothAdapter.getDefaultAdapter()?.let { report(it.state) }
    }

    fun stop() {
        if (isRegistered.not()) return
        context.unregisterReceiver(receiver)
        isRegistered = false
    }

    private fun report(state: Int) {
        when (state) {
            BluetoothAdapter.STATE_ON -> isEnabled(true)
            BluetoothAdapter.STATE_OFF -> isEnabled(false)
        }
    }
}
