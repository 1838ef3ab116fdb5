/*
 * Turns scan results into cue triggers: for each device found it takes the service data stored
 * under the configured service UUID, parses it into a trigger string and passes it on. A trigger
 * equal to the previous one is dropped, so the listener hears only changes.
 */
package com.selrodor.cuetv.broadcast.receiver.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import android.support.annotation.Keep
import android.util.Log
import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEScanResultListener
import com.selrodor.cuetv.broadcast.utils.CUEBroadcastUtils
import java.util.Arrays

@Keep
open class CUEBleTriggerListener
constructor(uuid: String,
            private val listener: CUEBroadcastClient.OnCueTriggerListener? = null) : CUEScanResultListener {
    // fromString throws IllegalArgumentException for a malformed uuid, so a bad uuid fails at
    // construction.
    private val serviceUuid: ParcelUuid = ParcelUuid.fromString(uuid)
    private var lastTrigger: String? = null

    override fun onDeviceFound(device: BluetoothDevice, rssi: Int, scanRecord: ScanRecord?) {
        if (scanRecord == null) {
            return
        }
        val serviceData = scanRecord.serviceData ?: return
        if (DEBUG) {
            Log.d(TAG, device.name + " " + device.address + " " + rssi)
            for ((key, value) in serviceData) {
                Log.d(TAG, key.toString() + " " + Arrays.toString(value))
            }
        }
        serviceData[serviceUuid]?.let {
            // A null parse result is skipped, so an unparsable payload never reaches
            // onTriggerFound.
            CUEBroadcastUtils.parseMessage(it)?.apply {
                onTriggerFound(this)
            }
        }
    }

    protected open fun onTriggerFound(trigger: String) {
        // Example: triggers A, A, B, A notify A, B, A, because only back-to-back repeats are
        // suppressed and lastTrigger changes only when a trigger is passed on.
        if (trigger == lastTrigger) return
        listener?.onCueTriggerHeard(trigger)
        lastTrigger = trigger
    }

    companion object {
        private val TAG = CUEBleTriggerListener::class.java.simpleName
        private val DEBUG = false
    }
}
