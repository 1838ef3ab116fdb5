// Stand-in for the CUE audio engine, a closed library that listens on the microphone for audio
// beacons and that no registry serves. hear() takes the place of the microphone.
package com.selrodor.engine

import com.selrodor.model.CUESymbols

class CUEEngine private constructor() {
    private var receiverCallback: CUEReceiverCallback? = null

    fun setReceiverCallback(callback: CUEReceiverCallback?) {
        receiverCallback = callback
    }

    /**
     * Hands the symbols to the registered callback as if the microphone had heard them.
     */
    fun hear(symbols: CUESymbols) {
        receiverCallback?.onSymbolsReceived(symbols)
    }

    companion object {
        private val instance = CUEEngine()

        @JvmStatic
        fun getInstance(): CUEEngine = instance
    }
}
