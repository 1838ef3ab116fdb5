package com.selrodor.cuetv.broadcast.utils

/**
 * A message is the count of audio beacon symbols followed by the symbols, one byte each.
 */
object CUEBroadcastUtils {
    fun prepareMessage(bytes: ByteArray): ByteArray = byteArrayOf(bytes.size.toByte()) + bytes

    /**
     * Returns the symbols as unsigned numbers joined by '.', or null when the message has no
     * symbols or its count differs from the number of symbols.
     */
    fun parseMessage(bytes: ByteArray): String? {
        if (bytes.size < 2 || (bytes[0].toInt() and 0xFF) != bytes.size - 1) return null
        return bytes.drop(1).joinToString(".") { (it.toInt() and 0xFF).toString() }
    }
}
