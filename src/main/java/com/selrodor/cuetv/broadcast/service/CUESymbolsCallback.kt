package com.selrodor.cuetv.broadcast.service

import android.support.annotation.Keep

import com.selrodor.model.CUESymbols

/**
 * Callback will be fired as soon as audio beacon symbols are received.
 */
@Keep
interface CUESymbolsCallback {
    /**
     * Invoked as soon as audio beacon symbols are received.
     */
    fun onCUESymbolDetected(symbols: CUESymbols)
}
