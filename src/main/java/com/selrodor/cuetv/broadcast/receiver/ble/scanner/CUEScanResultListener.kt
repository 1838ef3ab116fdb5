package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.support.annotation.Keep

@Keep
interface CUEScanResultListener {
    /**
     * scanRecord may be null, so implementations must tolerate a missing advertising record.
     */
    fun onDeviceFound(device: BluetoothDevice, rssi: Int, scanRecord: ScanRecord?)
}
