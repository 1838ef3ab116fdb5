/*
 * Builds BLE scan settings for Lollipop and later, using low-latency mode, the highest duty-cycle
 * scan mode.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.annotation.TargetApi
import android.bluetooth.le.ScanSettings
import android.os.Build

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
object ScanSettingsFactory {
    fun create(): ScanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
}
