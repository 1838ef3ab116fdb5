/*
 * Advertises through a reusable advertising set on API 26 and up. The first advertise call starts
 * a set, and the set handle arrives later in onAdvertisingSetStarted. Later calls reuse that
 * handle: they disable it, replace its data and enable it again. onAdvertisingSetStopped clears
 * the handle, so the next call starts a new set. stop ends the set tied to the shared callback.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertiser

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.O)
class OreoAdvertiser(uuid: String, timeout: Int) : Advertiser(uuid, timeout) {

    private val callback: AdvertisingSetCallback = AdvertisingSetCallbackImpl()
    private var advertisingSet: AdvertisingSet? = null

    override fun maxDataLength(): Int {
        // Zero or less means no usable value, so the 31-byte default applies. Legacy mode packets
        // hold no more than that default, whatever longer maximum the adapter reports.
        val maxLength = BluetoothAdapter.getDefaultAdapter().leMaximumAdvertisingDataLength
        // For example, a reported 251 yields 31, and a reported 0 also yields 31.
        return if (maxLength > 0) minOf(maxLength, super.maxDataLength()) else super.maxDataLength()
    }

    override fun advertise(bytes: ByteArray) {
        val data = buildData(uuid, bytes)
        // Advertising duration is given in 10 ms units
        val timeoutInterval = timeout / 10
        advertisingSet?.apply {
            // The set is disabled before its data is swapped and then enabled again with the new
            // duration, so each message starts the timeout afresh.
            enableAdvertising(false, 0, 0)
            setAdvertisingData(data)
            enableAdvertising(true, timeoutInterval, 0)
        } ?: run {
            val parameters = buildParameters()
            Log.d(TAG, "Starting advertising: $data")
            // Scan response, periodic parameters and periodic data are all passed as null.
            advertiser?.startAdvertisingSet(parameters, data, null, null, null, timeoutInterval, 0, callback)
        }
    }

    override fun stop() {
        Log.d(TAG, "Stopping advertising")
        advertiser?.stopAdvertisingSet(callback)
    }

    private inner class AdvertisingSetCallbackImpl: AdvertisingSetCallback() {

        override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
            Log.d(TAG, "Advertising data set: $status")
        }

        override fun onAdvertisingEnabled(advertisingSet: AdvertisingSet?, enable: Boolean, status: Int) {
            Log.d(TAG, "Advertising enabled=$enable")
        }

        override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
            // Whatever set the stack passes is stored before the status is checked, including on a
            // failed start.
            this@OreoAdvertiser.advertisingSet = advertisingSet
            // Status codes not listed here return without logging.
            val msg = when (status) {
                ADVERTISE_SUCCESS -> {
                    Log.d(TAG, "Advertising successfully started")
                    return
                }
                ADVERTISE_FAILED_ALREADY_STARTED -> "Previous advertise is still running"
                ADVERTISE_FAILED_DATA_TOO_LARGE -> "Message is too large"
                ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Feature not supported"
                ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal error"
                ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many advertisers"
                else -> return
            }
            Log.w(TAG, msg)
        }

        override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
            Log.d(TAG, "Advertising successfully stopped")
            // Clearing the handle sends the next advertise call back to startAdvertisingSet.
            this@OreoAdvertiser.advertisingSet = null
        }
    }

    companion object {
        private val TAG = OreoAdvertiser::class.java.simpleName

        /**
         * High TX power with the highest preset interval value, sent as legacy, non-connectable
         * packets.
         */
        private fun buildParameters(): AdvertisingSetParameters = AdvertisingSetParameters.Builder()
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                .setLegacyMode(true)
                .setConnectable(false)
                .build()
    }
}
