package com.selrodor.cuetv.broadcast.receiver.ble.scanner

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Scans for BLE advertising packets in cycles: 10 seconds of scanning followed by a 1 second pause.
 */
abstract class CyclicBleScanner : BleScanner {
    /**
     * Source [BluetoothAdapter].
     */
    protected val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("Bluetooth is not available")
    private var running = false
    private val timer = ScanTimer(10000) // 10 seconds scanning period

    init {
        // Posted, so startScan() runs once the subclass is fully built.
        timer.start()
        running = true
    }

    override fun stop() {
        // Stopping a scanner that is not running does nothing.
        if (!running) {
            return
        }
        timer.stop() // This will stop BLE scanning
        running = false
        Log.d(TAG, "Scanner stopped")
    }

    /**
     * Starts scan of advertising packets.
     */
    protected abstract fun startScan()
    /**
     * Stops scan of advertising packets.
     */
    protected abstract fun stopScan()

    /**
     * Runs on the main looper, so startScan() and stopScan() are called on the main thread.
     * MSG_START starts a scan and queues MSG_STOP after scanDuration. MSG_STOP queues MSG_START
     * after pauseDuration, so the cycle repeats until stop().
     */
    private inner class ScanTimer(private val scanDuration: Long = 10000, private val pauseDuration: Long = 1000) : Handler(Looper.getMainLooper()) {
        private val MSG_START = 1
        private val MSG_STOP = 2

        fun start() = sendEmptyMessage(MSG_START)

        fun stop() {
            // Clears any queued start or stop message first, so the cycle cannot start a scan
            // again after the stopScan() below.
            removeCallbacksAndMessages(null)
            stopScan()
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_START -> {
                    startScan()
                    sendEmptyMessageDelayed(MSG_STOP, scanDuration)
                }
                MSG_STOP -> {
                    stopScan()
                    sendEmptyMessageDelayed(MSG_START, pauseDuration)
                }
            }
        }
    }

    companion object {
        /**
         * Common TAG.
         */
        private val TAG = CyclicBleScanner::class.java.simpleName
    }
}
