/*
 * Expands a byte array into flags read from the most significant bit of each byte down, and can
 * key them by 1-based position, so bit 0x80 of the first byte is entry 1.
 */
package ru.ixlelio.ntc.autoinformer.ntcb.flex

import java.util.BitSet

object BitField {

    fun asMap(bitField: ByteArray): LinkedHashMap<Int, Boolean> =
            asList(bitField).mapIndexed { idx, value ->
                (idx + 1) to value
            }.toMap(LinkedHashMap())

    fun asList(bitField: ByteArray): List<Boolean> =
            bitField.flatMap { listOf(it.byteAsReversedBitList().toList()) }.flatten()

    /**
     * BitSet index 0 is the lowest bit, so listing indices 7 down to 0 puts the highest bit first;
     * byte 0x80 gives true followed by seven false.
     */
    private fun Byte.byteAsReversedBitList(): List<Boolean> {
        val bitSet = BitSet.valueOf(byteArrayOf(this))
        return listOf(
            bitSet[7],
            bitSet[6],
            bitSet[5],
            bitSet[4],
            bitSet[3],
            bitSet[2],
            bitSet[1],
            bitSet[0]
        )
    }
}
