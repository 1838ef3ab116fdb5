/*
 * Keeps one advertiser in step with the Bluetooth state. ON_START asks for Bluetooth to be turned
 * on and starts the state listener. The listener creates an Advertiser when Bluetooth is on and
 * drops it when it is off. broadcast frames the bytes and passes them to whichever advertiser is
 * current. ON_DESTROY stops the advertiser and then the listener.
 */
package com.selrodor.cuetv.broadcast.service.ble

import android.Manifest
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context

import com.selrodor.cuetv.broadcast.service.CUEBroadcastService
import com.selrodor.cuetv.broadcast.service.ble.advertiser.Advertiser
import com.selrodor.cuetv.broadcast.utils.CUEBroadcastUtils
import com.selrodor.cuetv.broadcast.utils.ble.BluetoothStateListener
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils

class CUEBroadcastServiceImpl(context: Context, private val uuid: String, private val timeout: Int = 5000) : CUEBroadcastService {
    private var advertiser: Advertiser? = null

    private val bluetoothListener = object : BluetoothStateListener(context) {
        override fun isEnabled(enabled: Boolean) {
            advertiser = if (enabled) {
                // The early return skips the assignment, so repeated enabled reports keep the
                // existing advertiser instead of building a second one.
                if (advertiser != null) return // advertiser was already initialized
                Advertiser.create(uuid, timeout)
            } else {
                null
            }
        }
    }

    override fun broadcast(bytes: ByteArray) {
        // Until the listener reports Bluetooth as enabled, or while it is off, advertiser is null
        // and the message is dropped without any error.
        advertiser?.advertise(CUEBroadcastUtils.prepareMessage(bytes))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun init() {
        // Make sure Bluetooth is turned on
        CUEBleUtils.enableBluetooth()
        bluetoothListener.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun release() {
        advertiser?.stop()
        bluetoothListener.stop()
    }

    override fun requiredPermissions(): Array<String> = PERMISSIONS

    companion object {
        private val TAG = CUEBroadcastServiceImpl::class.java.simpleName
        /**
         * Required permissions.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
