/*
 * Advertises with the pre-API-26 calls. Each advertise call stops any running advertisement,
 * builds fixed settings and service data, and starts again. Results arrive asynchronously in the
 * callback, which only logs them.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertiser

import android.annotation.TargetApi
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LegacyAdvertiser(uuid: String, timeout: Int) : Advertiser(uuid, timeout) {

    /**
     * One callback instance is kept for the object's life because stopAdvertising finds the
     * advertisement by the callback that was passed to startAdvertising.
     */
    private val callback: AdvertiseCallback = AdvertiseCallbackImpl()

    /**
     * Advertises provided bytes.
     */
    override fun advertise(bytes: ByteArray) {
        // Stopping first lets a new message replace the old one. Because this runs before
        // buildData, an oversized message still ends the previous advertisement and then throws.
        stop()
        val settings = buildSettings(timeout)
        val data = buildData(uuid, bytes)
        Log.d(TAG, "Starting advertising: $data")
        advertiser?.startAdvertising(settings, data, callback)
    }

    /**
     * Called to stop advertising.
     */
    override fun stop() {
        Log.d(TAG, "Stopping advertising")
        advertiser?.stopAdvertising(callback)
    }

    private inner class AdvertiseCallbackImpl: AdvertiseCallback() {

        override fun onStartFailure(errorCode: Int) {
            // Error codes not listed here return without logging anything.
            val msg = when (errorCode) {
                AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "Previous advertise is still running"
                AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "Message is too large"
                AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Feature not supported"
                AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal error"
                AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many advertisers"
                else -> return
            }
            Log.w(TAG, msg)
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(TAG, "Advertising successfully started: $settingsInEffect")
        }
    }

    companion object {
        private val TAG = LegacyAdvertiser::class.java.simpleName

        /**
         * The timeout is in milliseconds, so the default 5000 ends the advertisement after 5
         * seconds unless advertise is called again.
         */
        private fun buildSettings(timeout: Int): AdvertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(timeout)
                .build()
    }
}
