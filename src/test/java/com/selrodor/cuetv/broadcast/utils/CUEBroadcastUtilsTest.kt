/*
 * Checks that a prepared message parses back to its symbols and that malformed messages give null.
 */
package com.selrodor.cuetv.broadcast.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CUEBroadcastUtilsTest {
    @Test
    fun messageRoundTripsAndMalformedOnesParseToNull() {
        val message = CUEBroadcastUtils.prepareMessage(byteArrayOf(1, 23, 45, 200.toByte()))
        assertArrayEquals(byteArrayOf(4, 1, 23, 45, 200.toByte()), message)
        assertEquals("1.23.45.200", CUEBroadcastUtils.parseMessage(message))

        // Empty and [0] are too short; [3,1,2] claims three symbols but holds two; [1,1,2] claims
        // one but holds two.
        assertNull(CUEBroadcastUtils.parseMessage(byteArrayOf()))
        assertNull(CUEBroadcastUtils.parseMessage(byteArrayOf(0)))
        assertNull(CUEBroadcastUtils.parseMessage(byteArrayOf(3, 1, 2)))
        assertNull(CUEBroadcastUtils.parseMessage(byteArrayOf(1, 1, 2)))
    }
}
