/*
 * Checks ByteUtils: 0x01020304 becomes bytes 4, 3, 2, 1 and reads back, and so does -2. toHex
 * writes uppercase and fromHex accepts lowercase.
 */
package ru.ixlelio.ntc.autoinformer.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils.fromHex
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils.toHex

class ByteUtilsTest {

    @Test
    fun littleEndianAndHexRoundTrip() {
        assertArrayEquals(byteArrayOf(4, 3, 2, 1), ByteUtils.toReversed4ByteArray(0x01020304))
        assertEquals(-2, ByteUtils.reversed4ByteArrayToInt(ByteUtils.toReversed4ByteArray(-2)))
        assertEquals("0AFF", byteArrayOf(10, -1).toHex())
        assertArrayEquals(byteArrayOf(10, -1), "0aff".fromHex())
    }
}
