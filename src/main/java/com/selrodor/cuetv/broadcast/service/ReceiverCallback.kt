package com.selrodor.cuetv.broadcast.service

import com.selrodor.engine.CUEReceiverCallback
import com.selrodor.model.CUESymbols

/**
 * Hands each set of symbols the engine hears to the callback, then relays it over the service.
 */
class ReceiverCallback(private val callback: CUESymbolsCallback?,
                       private val broadcastService: CUEBroadcastService) : CUEReceiverCallback {
    override fun onSymbolsReceived(symbols: CUESymbols) {
        callback?.onCUESymbolDetected(symbols)
        broadcastService.broadcast(ByteArray(symbols.symbols.size) { symbols.symbols[it].toByte() })
    }
}
