// Stand-in for the CUE audio engine's symbol model, a closed library that no registry serves.
package com.selrodor.model

/**
 * The audio beacon symbols the engine decoded, one small number each.
 */
class CUESymbols(val symbols: IntArray) {
    override fun toString(): String = symbols.joinToString(".")
}
