package ru.ixlelio.ntc.autoinformer.ntcb.flex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.ixlelio.ntc.autoinformer.Terminal

/**
 * Разбор записи FLEX: порядок битов, размеры полей, значения.
 */
class RecordParserTest {

    private fun parse(vararg fields: Pair<Int, ByteArray>) = RecordParser.parse(Terminal.telemetry(*fields))!!

    @Test
    fun fieldsFollowTheBitFieldAndSkippedFieldsShiftTheRest() {
        // поле 4 не разбирается, но его байт пропускается
        val record = parse(1 to byteArrayOf(0x2A, 1, 0, 0), 2 to byteArrayOf(0x10, 0), 4 to byteArrayOf(0x7F),
            7 to byteArrayOf(15), 10 to byteArrayOf(0x00, 0xB2.toByte(), 0x00, 0x02), 11 to byteArrayOf(0x90.toByte(), 0x9C.toByte(), 0x59, 0x01),
            120 to byteArrayOf(0x05, 0x01))
        assertEquals(298, record.recordNumber)
        assertEquals(16, record.eventCode)
        assertEquals(48, record.gsmLevel)
        assertEquals(56.0, record.lastValidLatitude!!, 1e-9)
        assertEquals(37.75, record.lastValidLongitude!!, 1e-9)
        assertEquals(261.toShort(), record.lastStopId)
        assertNull(record.currentRouteId)
    }

    @Test
    fun gsmLevel99MeansNoSignal() {
        assertEquals(0, parse(7 to byteArrayOf(99)).gsmLevel)
    }

    @Test
    fun recordsOtherThanMainAreNotParsedAndUnknownFieldsThrow() {
        assertNull(RecordParser.parse("*#A".toByteArray() + ByteArray(40)))
        // дополнительная запись B1, хотя в ней есть байт B0 и цифры "B0" на стыке байтов
        assertNull(RecordParser.parse("*#A".toByteArray() + byteArrayOf(0xB1.toByte(), 0x0B, 0x01, 0xB0.toByte()) + ByteArray(40)))
        // бит 257 есть только в удлинённом битовом поле, и поля с таким номером нет
        assertThrows(Exception::class.java) {
            RecordParser.parse(ByteArray(32) + byteArrayOf(0x80.toByte()), ByteArray(8))
        }
    }
}
