// Stand-in for the CUE audio engine's receiver-callback type, a closed library that no registry
// serves.
package com.selrodor.engine

import com.selrodor.model.CUESymbols

/**
 * Called by the engine for each set of symbols it hears.
 */
interface CUEReceiverCallback {
    fun onSymbolsReceived(symbols: CUESymbols)
}
