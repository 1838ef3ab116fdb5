/*
 * Robolectric tests of the scanning side: the client's lifecycle-bound PendingIntent scan and how
 * it filters scan results, the cycle timing of LollipopScanner, and the record LegacyScanner hands
 * on. Results are built by advertisement() from raw advertising bytes, so they carry service data
 * under a chosen UUID.
 */
package com.selrodor.cuetv.broadcast.receiver

import android.arch.lifecycle.Lifecycle
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.selrodor.cuetv.broadcast.TestOwner
import com.selrodor.cuetv.broadcast.UUID
import com.selrodor.cuetv.broadcast.advertisement
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEBleScannerReceiver
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEScanResultListener
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.LegacyScanner
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.LollipopScanner
import com.selrodor.cuetv.broadcast.switchBluetooth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CUEBroadcastClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val heard = mutableListOf<String>()
    private val listener = object : CUEBroadcastClient.OnCueTriggerListener {
        override fun onCueTriggerHeard(trigger: String) {
            heard += trigger
        }
    }

    /**
     * Defaults to the client's UUID; another UUID gives a result the client should ignore.
     */
    private fun scanResult(data: ByteArray, uuid: String = UUID) =
            ScanResult(device, ScanRecord.parseFromBytes(advertisement(data, uuid)), -50, 0L)

    private fun activeScans() = shadowOf(adapter.bluetoothLeScanner).activeScans

    @Test
    fun clientHandsOnEachNewTriggerWhileStarted() {
        val owner = TestOwner()
        CUEBroadcastClient.create(context, UUID, listener, owner)
        owner.move(Lifecycle.Event.ON_START)
        assertEquals(1, activeScans().size)

        // Traced: [1,1] gives trigger 1; the second [1,1] repeats it and is dropped; [1,9] is
        // under another UUID; [5,1] claims five symbols but holds one, so parseMessage returns
        // null; [1,2] gives 2; the last [1,1] differs from the previous trigger 2, so 1 is heard
        // again.
        val results = arrayListOf(
                scanResult(byteArrayOf(1, 1)), scanResult(byteArrayOf(1, 1)),
                scanResult(byteArrayOf(1, 9), "0000feaa-0000-1000-8000-00805f9b34fb"),
                scanResult(byteArrayOf(5, 1)), scanResult(byteArrayOf(1, 2)), scanResult(byteArrayOf(1, 1)))
        activeScans()[0].pendingIntent()!!.send(context, 0,
                Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results))
        mainLooper.idle()
        assertEquals(listOf("1", "2", "1"), heard)

        // Stopping removes the scan, and starting again adds back exactly one.
        owner.move(Lifecycle.Event.ON_STOP)
        assertTrue(activeScans().isEmpty())
        owner.move(Lifecycle.Event.ON_START)
        assertEquals(1, activeScans().size)

        // Bluetooth off and on again leaves one scan receiver, not the dropped scanner's as well.
        switchBluetooth(BluetoothAdapter.STATE_OFF)
        switchBluetooth(BluetoothAdapter.STATE_ON)
        // Counts only receivers whose filter has ACTION_BLE_SCAN; other registered receivers are
        // left out.
        assertEquals(1, shadowOf(context).registeredReceivers.count {
            it.intentFilter.hasAction(CUEBleScannerReceiver.ACTION_BLE_SCAN) })

        // A string that is not a UUID is expected to fail with IllegalArgumentException; the owner
        // may be null here.
        assertThrows(IllegalArgumentException::class.java) {
            CUEBroadcastClient.create(context, "not a uuid", listener, null)
        }
    }

    @Test
    fun lollipopScannerScansInCyclesUntilStopped() {
        shadowOf(adapter).setEnabled(true)
        val scanner = LollipopScanner(object : CUEScanResultListener {
            override fun onDeviceFound(device: BluetoothDevice, rssi: Int, scanRecord: ScanRecord?) {}
        })
        // A lambda, so each check asks the shadow again.
        val callbacks = { shadowOf(adapter.bluetoothLeScanner).scanCallbacks }
        // The first scan starts only once the main looper runs the posted start message.
        mainLooper.idle()
        assertEquals(1, callbacks().size)
        // Ten seconds is the scan period, after which the stop message ends the scan; one more
        // second, the pause, brings the next scan.
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertTrue(callbacks().isEmpty())
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, callbacks().size)
        // A failure the system reports is not thrown back at it.
        callbacks().single().onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED)

        // stop() clears the queued messages, so thirty seconds, more than two eleven-second
        // cycles, bring no new scan.
        scanner.stop()
        mainLooper.idleFor(Duration.ofSeconds(30))
        assertTrue(callbacks().isEmpty())
    }

    @Test
    fun legacyScannerHandsOnTheParsedRecord() {
        shadowOf(adapter).setEnabled(true)
        var record: ScanRecord? = null
        LegacyScanner(object : CUEScanResultListener {
            override fun onDeviceFound(device: BluetoothDevice, rssi: Int, scanRecord: ScanRecord?) {
                record = scanRecord
            }
        })
        // Runs the posted start so the legacy scan callback is registered before it is read.
        mainLooper.idle()
        // Feeds the legacy callback raw advertising bytes; the listener is expected to get a
        // parsed ScanRecord whose only service data is [1,4].
        shadowOf(adapter).singleLeScanCallback.onLeScan(device, -50, advertisement(byteArrayOf(1, 4)))
        assertArrayEquals(byteArrayOf(1, 4), record!!.serviceData.values.single())
    }
}
