/*
 * Turns a binary record body into a Record: the body-level parse checks the type, cuts out a
 * presence bit field and a data block at fixed offsets, and passes both to the field walker. The
 * walker visits flags in field-number order and slices each present field's bytes from a running
 * offset using the size in Fields. It then reverses those bytes and hands them to the per-field
 * decoder, which writes into one shared Record. Because offsets accumulate, every present field's
 * size and order must match the data exactly.
 */
package ru.ixlelio.ntc.autoinformer.ntcb.flex

import com.google.common.primitives.Ints
import com.google.common.primitives.Shorts
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.BitSet
import kotlin.math.pow
import org.joda.time.format.DateTimeFormat
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils

object RecordParser {

    private const val MAIN_RECORD = "B0"
    private const val ADDITIONAL_RECORD = "B1"

    @Throws(Exception::class)
    fun parse(body: ByteArray): Record? {
        // Any failure, including a body too short for the fixed offsets, is rethrown wrapped in a
        // plain Exception.
        return try {
            // The record type is the byte after "*#A", the hex digits from index 6
            if (ByteUtils.toHex(body).startsWith(MAIN_RECORD, 6)) {
                // Fixed positions of the bit field and the data block in the message body
                val bitField = body.copyOfRange(5, 34)
                val data = body.copyOfRange(37, body.size)

                parse(bitField, data)
            } else {
                // Any other record type yields null rather than an error.
                null
            }
        } catch (e: Exception) {
            throw Exception(e)
        }
    }

    @Throws(Exception::class)
    fun parse(bitField: ByteArray, data: ByteArray): Record {

        val record = Record()

        // Offset of the next present field in data; it advances only for set flags, so one wrong
        // size in Fields misaligns every later field.
        var shift = 0

        BitField.asMap(bitField).forEach { (fieldNumber, exist) ->

            val field = Fields.getField(fieldNumber)

            if (exist) {

                // A set flag with no known field has no size, so the rest of the data could not be
                // located.
                if (field == Fields.UNKNOWN) {
                    throw Exception("Поле с номером $fieldNumber не найдено")
                }

                // Throws if data ends before this field does.
                val value = data.copyOfRange(shift, shift + field.size)
                // Fields are read little-endian: reversing lets the big-endian readers below work,
                // so wire bytes 0x34 0x12 become 0x12 0x34, which is 4660.
                value.reverse()

                // Fields without a type are skipped but still advance the offset.
                if (field.type != null) {
                    parse(field, value, record)
                }

                shift += field.size
            }
        }

        return record
    }

    private fun parse(field: Fields, value: ByteArray, record: Record) {

        when (field) {

            Fields.RECORD_NUMBER -> {
                // The signum of 1 reads the bytes as unsigned, so 0xFF 0xFF gives 65535, not -1.
                record.recordNumber = BigInteger(1, value).toInt()
            }

            Fields.EVENT_CODE -> {
                record.eventCode = BigInteger(1, value).toInt()
            }

            Fields.EVENT_TIME -> {
                // The value is seconds since the Unix epoch; multiplying by a Long gives
                // milliseconds without Int overflow, and the formatter's default zone applies.
                record.eventTime = DateTimeFormat.forPattern("HH:mm:ss dd.MM.yy")
                    .print(Ints.fromByteArray(value) * 1000L)
            }

            Fields.STATUS_OF_FUNCTIONAL_MODULES_1 -> {
                BitSet.valueOf(value).also { bitSet ->
                    record.cellularNetworkState =
                        if (bitSet[5]) {
                            // Bit 5 means registered and bit 6 means roaming; indices count from
                            // the lowest bit of value[0].
                            if (bitSet[6]) CellularNetworkStatus.ROAM else CellularNetworkStatus.HOME
                        } else {
                            CellularNetworkStatus.NO
                        }
                }
            }

            Fields.GSM_LEVEL -> {
                record.gsmLevel = value[0].toInt().let {
                    // 99 maps to 0; otherwise the 0–31 scale becomes a percentage with integer
                    // division, so 31 gives 100 and 15 gives 48.
                    if (it == 99) 0 else it * 100/31
                }
            }

            Fields.STATE_OF_NAVIGATION_SENSOR -> {
                BitSet.valueOf(value).also { bitSet ->
                    record.navigationReceiverOn = bitSet[0]
                    record.navigationValid = bitSet[1]
                    // Bits 7 to 2 form a 6-bit binary count; with only bits 4 and 2 set, the
                    // string is "000101", which is 5.
                    record.numberOfSatellites = StringBuffer()
                        .append(if (bitSet[7]) 1 else 0)
                        .append(if (bitSet[6]) 1 else 0)
                        .append(if (bitSet[5]) 1 else 0)
                        .append(if (bitSet[4]) 1 else 0)
                        .append(if (bitSet[3]) 1 else 0)
                        .append(if (bitSet[2]) 1 else 0)
                        .toString().toInt(2)
                }
            }

            Fields.TIME_OF_LAST_VALID_COORDINATES -> {
                record.timeOfLastValidCoordinates =
                    DateTimeFormat.forPattern("HH:mm:ss dd.MM.yy")
                        .print(Ints.fromByteArray(value) * 1000L)
            }

            // Divides by 10000 and then by 60, so 33000000 gives 55.0, rounded to six decimals.
            Fields.LAST_VALID_LATITUDE -> record.lastValidLatitude =
                BigInteger(1, value).toDouble().div(10000).div(60).doubleRound(6)

            Fields.LAST_VALID_LONGITUDE -> record.lastValidLongitude =
                BigInteger(1, value).toDouble().div(10000).div(60).doubleRound(6)

            Fields.LAST_VALID_HEIGHT -> {
                record.lastValidHeight = BigInteger(1, value).toInt()
            }

            Fields.SPEED -> {
                // ByteBuffer is big-endian by default and needs at least four bytes for the float.
                record.speed = ByteBuffer.wrap(value).float
            }

            Fields.COURSE -> {
                // Uses the first two bytes as a signed value, so results above 32767 come out
                // negative.
                record.course = Shorts.fromByteArray(value)
            }

            Fields.CURRENT_MILEAGE -> {
                record.currentMileage = ByteBuffer.wrap(value).float
            }

            Fields.MAIN_POWER_SUPPLY -> {
                // Divides by 1000 and rounds to two decimals, so 12346 becomes 12.35.
                record.mainPowerSupply = BigInteger(1, value).toDouble().div(1000).doubleRound(2)
            }

            Fields.RESERVE_POWER_SUPPLY -> {
                record.reservePowerSupply = BigInteger(1, value).toDouble().div(1000).doubleRound(2)
            }

            Fields.COMMUNICATION_STATE -> {
                // Bits 3, 4 and 5 map to servers 1, 2 and 3.
                BitSet.valueOf(value).also { bitSet ->
                    record.server1Connected = bitSet[3]
                    record.server2Connected = bitSet[4]
                    record.server3Connected = bitSet[5]
                }
            }

            Fields.AUTOINFORMER_STATUS -> {
                BitSet.valueOf(value).also { bitSet ->
                    record.autoinformerOn = bitSet[0]
                    record.objInGeo = bitSet[1]
                    record.geoMatchRoute = bitSet[2]
                    record.routeError = bitSet[3]
                    record.sdError = bitSet[4]
                    record.trafficViolation = bitSet[5]
                    record.manualMode = bitSet[6]
                }
            }

            Fields.LAST_GEOZONE_ID -> {
                record.lastGeozoneId = Shorts.fromByteArray(value)
            }

            Fields.LAST_STOP_ID -> {
                record.lastStopId = Shorts.fromByteArray(value)
            }

            Fields.CURRENT_ROUTE_ID -> {
                record.currentRouteId = Shorts.fromByteArray(value)
            }

            else -> {}
        }
    }

    /**
     * Math.round rounds half up at the given digit, so 55.1234567 rounded to six digits becomes
     * 55.123457.
     */
    private fun Double.doubleRound(digits: Int): Double =
        Math.round(this * 10.0.pow(digits)) / 10.0.pow(digits)
}
