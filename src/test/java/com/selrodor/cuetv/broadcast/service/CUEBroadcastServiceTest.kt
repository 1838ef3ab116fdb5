/*
 * Robolectric tests of the advertising side. startService() grants the BLE feature, creates the
 * service and moves the owner to ON_START; the tests read what is on the air through
 * ShadowAdvertisingRadio.onAir(), which gives the service data under UUID or null.
 */
package com.selrodor.cuetv.broadcast.service

import android.arch.lifecycle.Lifecycle
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import com.selrodor.cuetv.broadcast.ShadowAdvertisingRadio
import com.selrodor.cuetv.broadcast.TestOwner
import com.selrodor.cuetv.broadcast.UUID
import com.selrodor.cuetv.broadcast.service.ble.advertiser.LegacyAdvertiser
import com.selrodor.cuetv.broadcast.switchBluetooth
import com.selrodor.cuetv.broadcast.utils.CUEBroadcastUtils
import com.selrodor.engine.CUEEngine
import com.selrodor.model.CUESymbols
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingRadio::class])
class CUEBroadcastServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val owner = TestOwner()

    private fun startService(): CUEBroadcastService {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val service = CUEBroadcastService.create(context, UUID, owner)
        owner.move(Lifecycle.Event.ON_START)
        return service
    }

    @Test
    fun createNeedsTheBleFeature() {
        // With no BLE feature set the service is unsupported and create throws
        // IllegalAccessException.
        assertFalse(CUEBroadcastService.isSupported(context))
        assertThrows(IllegalAccessException::class.java) { CUEBroadcastService.create(context, UUID, null) }
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        assertTrue(CUEBroadcastService.isSupported(context))
    }

    @Test
    fun broadcastAdvertisesThePreparedMessageUntilDestroyed() {
        // The adapter starts off; starting the service is what turns it on.
        assertFalse(adapter.isEnabled)
        val service = startService()
        assertTrue(adapter.isEnabled)

        service.broadcast(byteArrayOf(1, 23, 45))
        // The prepared message for [1,23,45] is [3,1,23,45]: the count, then the symbols.
        assertArrayEquals(CUEBroadcastUtils.prepareMessage(byteArrayOf(1, 23, 45)), ShadowAdvertisingRadio.onAir())
        // A payload already as long as the adapter's advertising limit cannot fit once the count
        // byte is added, and broadcast() is expected to reject it.
        assertThrows(IllegalArgumentException::class.java) { service.broadcast(ByteArray(adapter.leMaximumAdvertisingDataLength)) }

        // ON_DESTROY, with no ON_STOP before it, is expected to end advertising.
        owner.move(Lifecycle.Event.ON_DESTROY)
        assertNull(ShadowAdvertisingRadio.onAir())
    }

    @Test
    fun broadcastFollowsTheBluetoothState() {
        val service = startService()
        // While Bluetooth is off broadcast() puts nothing on the air; once it is back on, the same
        // call advertises [1,7].
        switchBluetooth(BluetoothAdapter.STATE_OFF)
        service.broadcast(byteArrayOf(7))
        assertNull(ShadowAdvertisingRadio.onAir())

        switchBluetooth(BluetoothAdapter.STATE_ON)
        service.broadcast(byteArrayOf(7))
        assertArrayEquals(byteArrayOf(1, 7), ShadowAdvertisingRadio.onAir())
    }

    @Test
    fun heardSymbolsReachTheCallbackAndGoOnTheAir() {
        val service = startService()
        val heard = mutableListOf<String>()
        CUEBroadcastService.registerBroadcastService(service, object : CUESymbolsCallback {
            override fun onCUESymbolDetected(symbols: CUESymbols) {
                heard += symbols.toString()
            }
        })
        // Expected to follow ReceiverCallback's path: the callback sees "3.14.15" from
        // CUESymbols.toString, then the symbols are broadcast as bytes and the air holds
        // [3,3,14,15].
        CUEEngine.getInstance().hear(CUESymbols(intArrayOf(3, 14, 15)))
        assertEquals(listOf("3.14.15"), heard)
        assertArrayEquals(byteArrayOf(3, 3, 14, 15), ShadowAdvertisingRadio.onAir())
    }

    @Test
    fun legacyAdvertiserAdvertisesTheData() {
        shadowOf(adapter).setEnabled(true)
        // LegacyAdvertiser is expected to put the bytes under UUID exactly as given, with no count
        // byte in front.
        LegacyAdvertiser(UUID, 5000).advertise(byteArrayOf(2, 4, 6))
        val data = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertArrayEquals(byteArrayOf(2, 4, 6), data.serviceData[ParcelUuid.fromString(UUID)])
    }
}
