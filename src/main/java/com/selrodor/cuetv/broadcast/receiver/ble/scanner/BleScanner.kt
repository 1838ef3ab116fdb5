/*
 * Picks a scanner by API level: OreoScanner from Android O, LollipopScanner from Lollipop,
 * otherwise LegacyScanner; stop is the only member callers get.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.content.Context
import android.os.Build

interface BleScanner {
    companion object {
        fun create(context: Context, listener: CUEScanResultListener): BleScanner {
            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> OreoScanner(context, listener)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> LollipopScanner(listener)
                else -> LegacyScanner(listener)
            }
        }
    }

    fun stop()
}
