package com.selrodor.cuetv.broadcast

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

const val UUID = "0000fe2c-0000-1000-8000-00805f9b34fb"

/** Raw advertising bytes, as a scanner hears them, holding [data] as service data under [uuid]. */
fun advertisement(data: ByteArray, uuid: String = UUID): ByteArray {
    val id = java.util.UUID.fromString(uuid)
    val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).array()
    return byteArrayOf((17 + data.size).toByte(), 0x21) + uuidBytes + data
}

/** Turns the adapter to [state] and tells the app, as the system does. */
fun switchBluetooth(state: Int) {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state)
    context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    shadowOf(Looper.getMainLooper()).idle()
}

/** An app's screen: its lifecycle is moved by hand. */
class TestOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle = registry
    fun move(event: Lifecycle.Event) = registry.handleLifecycleEvent(event)
}

/**
 * The radio's stand-in for advertising sets: Robolectric's shadow records only the six-argument
 * startAdvertisingSet, and OreoAdvertiser calls the eight-argument one on SDK 35.
 */
@Implements(BluetoothLeAdvertiser::class)
class ShadowAdvertisingRadio : ShadowBluetoothLeAdvertiser() {
    var onAir: AdvertiseData? = null

    @Implementation
    fun startAdvertisingSet(parameters: AdvertisingSetParameters?, advertiseData: AdvertiseData?,
                            scanResponse: AdvertiseData?, periodicParameters: PeriodicAdvertisingParameters?,
                            periodicData: AdvertiseData?, duration: Int, maxExtendedAdvertisingEvents: Int,
                            callback: AdvertisingSetCallback) {
        onAir = advertiseData
        callback.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_SUCCESS)
    }

    @Implementation
    fun stopAdvertisingSet(callback: AdvertisingSetCallback) {
        onAir = null
        callback.onAdvertisingSetStopped(null)
    }

    companion object {
        /** The service data under [UUID] that the radio has on the air, if any. */
        fun onAir(): ByteArray? = Shadow.extract<ShadowAdvertisingRadio>(
                BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser).onAir
                ?.serviceData?.get(ParcelUuid.fromString(UUID))
    }
}
