/*
 * Defines a client that listens for cue triggers and hands each one to an OnCueTriggerListener,
 * with start, stop and release tied to ON_START, ON_STOP and ON_DESTROY of an observed lifecycle.
 * The create factory always returns the Bluetooth LE implementation.
 */
package com.selrodor.cuetv.broadcast.receiver

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.support.annotation.Keep
import com.selrodor.cuetv.broadcast.receiver.ble.CUEBleBroadcastClientImpl

@Keep
interface CUEBroadcastClient : LifecycleObserver {
    val listener: OnCueTriggerListener

    fun requiredPermissions(): Array<String>

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun release()

    @Keep
    interface OnCueTriggerListener {
        fun onCueTriggerHeard(trigger: String)
    }

    companion object {
        @Keep
        fun create(
            context: Context,
            uuid: String,
            listener: OnCueTriggerListener,
            lifecycleOwner: LifecycleOwner?
        ): CUEBroadcastClient {
            val client = CUEBleBroadcastClientImpl(context, uuid, listener)
            // With a null owner nothing is observed, so the caller must call start, stop and
            // release itself.
            lifecycleOwner?.lifecycle?.addObserver(client)
            return client
        }
    }
}
