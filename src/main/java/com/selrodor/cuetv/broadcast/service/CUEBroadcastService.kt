package com.selrodor.cuetv.broadcast.service

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.annotation.Keep

import com.selrodor.cuetv.broadcast.service.ble.CUEBroadcastServiceImpl
import com.selrodor.engine.CUEEngine

/**
 * Service used to send audio beacon data (symbols) to near devices. Service will send messages via BLE advertising packets until stopped.
 */
@Keep
interface CUEBroadcastService : LifecycleObserver {

    /**
     * Broadcast symbols to near devices.
     * @param bytes chunk of data to broadcast (audio beacon symbols).
     */
    fun broadcast(bytes: ByteArray)

    /**
     * Release all broadcasting.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun release()

    /**
     * Permissions required to work. Device needs to be granted with [android.Manifest.permission.BLUETOOTH],
     *  [android.Manifest.permission.BLUETOOTH_ADMIN] and [android.Manifest.permission.ACCESS_COARSE_LOCATION].
     *  After initialization required permissions can be requested by calling: <code>ActivityCompat.requestPermissions(context, broadcastService.requiredPermissions(), REQ_CODE)</code>
     */
    fun requiredPermissions(): Array<String>

    companion object {
        /**
         * Create CUE broadcast service.
         * @param context context.
         * @param uuid UUID used for the advertised service data.
         * @param owner lifecycle owner object which method's lifecycle is linked to the lifecycle of the provided [CUEBroadcastService] interface's methods.
         */
        @Keep
        fun create(context: Context, uuid: String, owner: LifecycleOwner?): CUEBroadcastService {
            // Throws IllegalAccessException rather than returning null when the API level or the
            // BLE feature is missing. Nothing is constructed in that case.
            if (!isSupported(context)) throw IllegalAccessException("Current device doesn't support CUE broadcast service")
            val impl = CUEBroadcastServiceImpl(context, uuid)
            // With a null owner nothing observes the lifecycle, so the caller must call init() and
            // release() itself. Otherwise the owner's events drive the annotated methods of the
            // implementation.
            owner?.lifecycle?.addObserver(impl)
            return impl
        }

        /**
         * Checks whether current device supports CUE broadcast service.
         * @param context context.
         */
        @Keep
        fun isSupported(context: Context): Boolean {
            // Both must hold: API 21 is the level the advertiser classes target, and the device
            // must report the BLE system feature.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        }

        /**
         * Register CUE broadcast service to receive audio beacons.
         * @param broadcastService broadcast service.
         * @param callback callback which will be fired as soon as audio beacon symbols are received.
         */
        @Keep
        fun registerBroadcastService(broadcastService: CUEBroadcastService, callback: CUESymbolsCallback?) {
            // Gives the engine a ReceiverCallback that wraps both the callback and the service.
            // The callback may be null.
            CUEEngine.getInstance().setReceiverCallback(ReceiverCallback(callback, broadcastService))
        }
    }

}
