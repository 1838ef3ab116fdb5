/*
 * Drives one full relay under Robolectric: the engine hears a set of symbols, the service
 * advertises it as service data, the bytes on the air are handed to the client's scan as a scan
 * result, and the client prints the trigger it parsed. Service and client share the UUID and one
 * lifecycle owner, so both start on ON_START and end with that owner.
 */
package com.selrodor.cuetv.broadcast

import android.arch.lifecycle.Lifecycle
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient
import com.selrodor.cuetv.broadcast.service.CUEBroadcastService
import com.selrodor.cuetv.broadcast.service.CUESymbolsCallback
import com.selrodor.engine.CUEEngine
import com.selrodor.model.CUESymbols
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The example: one phone hears audio beacons and relays them, another scans for them.
 * Run it with `mvn -B test -Dtest=RelayExample`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingRadio::class])
class RelayExample {
    @Test
    fun relay() {
        val context = RuntimeEnvironment.getApplication()
        // Without the BLE feature CUEBroadcastService.create throws, as CUEBroadcastServiceTest
        // shows.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val owner = TestOwner()

        val service = CUEBroadcastService.create(context, UUID, owner)
        CUEBroadcastService.registerBroadcastService(service, object : CUESymbolsCallback {
            override fun onCUESymbolDetected(symbols: CUESymbols) = println("relaying symbols $symbols")
        })
        CUEBroadcastClient.create(context, UUID, object : CUEBroadcastClient.OnCueTriggerListener {
            override fun onCueTriggerHeard(trigger: String) = println("nearby phone heard trigger $trigger")
        }, owner)
        owner.move(Lifecycle.Event.ON_START)

        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        // After ON_START the client holds exactly one scan, delivered through a PendingIntent;
        // single() fails otherwise.
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single().pendingIntent()!!
        // The repeated 1.23.45 is the same trigger twice in a row, which CUEBroadcastClientTest
        // expects the client not to hand on again.
        for (symbols in listOf(intArrayOf(1, 23, 45), intArrayOf(1, 23, 45), intArrayOf(6, 7, 8))) {
            CUEEngine.getInstance().hear(CUESymbols(symbols))
            // The air: what the advertiser sent reaches the scanner as a scan result.
            val record = ScanRecord.parseFromBytes(advertisement(ShadowAdvertisingRadio.onAir()!!))
            val results = arrayListOf(ScanResult(device, record, -50, 0L))
            scan.send(context, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results))
            // Runs the queued scan broadcast so the client has handled this round before the next
            // set is heard.
            shadowOf(Looper.getMainLooper()).idle()
        }

        owner.move(Lifecycle.Event.ON_STOP)
        owner.move(Lifecycle.Event.ON_DESTROY)
        // CUEBroadcastServiceTest expects ON_DESTROY to take the message off the air, so this
        // should print false.
        println("stopped; advertising: ${ShadowAdvertisingRadio.onAir() != null}")
    }
}
