/*
 * Base for BLE advertisers that put a payload into service data under a fixed UUID. Subclasses
 * start and stop the actual advertising, and create picks the subclass by SDK level.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertiser

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Build
import android.os.ParcelUuid

/**
 * Simple BLE advertise sender.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class Advertiser(protected val uuid: String, protected val timeout: Int) {

    protected val advertiser: BluetoothLeAdvertiser? = (BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("Bluetooth adapter is not available")).bluetoothLeAdvertiser

    fun buildData(uuid: String, bytes: ByteArray): AdvertiseData {
        val maxLength = maxDataLength()
        // Only the payload size is checked against maxDataLength. With the default of 31, a
        // 32-byte array throws before any advertising call is made.
        if (bytes.size > maxLength) throw IllegalArgumentException("Message is too big: ${bytes.size}. Max is $maxLength")
        val parcelUuid = ParcelUuid.fromString(uuid)
        return AdvertiseData.Builder()
                .addServiceData(parcelUuid, bytes)
                .build()
    }

    /**
     * Advertises provided bytes.
     */
    abstract fun advertise(bytes: ByteArray)

    /**
     * Called to stop advertising.
     */
    abstract fun stop()

    /**
     * Max advertise data length in bytes.
     */
    open fun maxDataLength() = 31

    companion object {

        /**
         * API 26 and up get the advertising-set implementation, and older levels get the
         * AdvertiseSettings one. Both receive the same uuid and timeout.
         */
        fun create(uuid: String, timeout: Int) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OreoAdvertiser(uuid, timeout)
            } else {
                LegacyAdvertiser(uuid, timeout)
            }

    }
}
