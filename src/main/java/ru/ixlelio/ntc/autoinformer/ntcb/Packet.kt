/*
 * Builds framed command packets for a device protocol and tracks each packet's send time, answer
 * time and retry count. Each companion factory assembles a text or binary body and passes it
 * through buildData, which adds a fixed header with XOR checksums. The factory also sets an id
 * string. Callers store timestamps in sendingTimeMs and answerTimeMs and call
 * increaseAttemptsByOne. areAttemptsOver, isAnswered and isNotAnswered then report whether a retry
 * is still allowed and whether a reply is overdue.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

import android.content.Context
import com.google.common.primitives.Bytes
import com.google.common.primitives.Ints
import com.google.common.primitives.Shorts
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils

/**
 * maxAttempts defaults to 1, but every factory below passes 3. No factory overrides timeoutMs, so
 * it stays at 7000 ms.
 */
class Packet(
        val id: String,
        val data: ByteArray,
        private val maxAttempts: Int = 1,
        private val timeoutMs: Int = 7000
) {
    /**
     * Zero means "not sent". isSent and isNotSent only compare against 0, so the value stored on
     * send must be nonzero.
     */
    var sendingTimeMs: Long = 0L
    /**
     * Zero means "no answer recorded"; isAnswered tests only this field.
     */
    var answerTimeMs: Long = 0L
    /**
     * Changed only by increaseAttemptsByOne and never reset, so a Packet cannot be reused for a
     * fresh round of attempts.
     */
    private var attempts: Int = 0

    fun increaseAttemptsByOne() {
        attempts++
    }

    /**
     * Becomes true once the count reaches the limit. With maxAttempts 3 it is false after two
     * increments and true after the third.
     */
    fun areAttemptsOver(): Boolean {
        return attempts >= maxAttempts
    }

    fun isSent(): Boolean {
        return sendingTimeMs != 0L
    }

    fun isNotSent(): Boolean {
        return sendingTimeMs == 0L
    }

    fun isAnswered(): Boolean {
        return answerTimeMs != 0L
    }

    /**
     * Reads only sendingTimeMs and the clock, never answerTimeMs. Example: sent at 10000 with the
     * 7000 ms timeout, it is false at 17000 and true at 17001. If sendingTimeMs is still 0, it is
     * true at once.
     */
    fun isNotAnswered(): Boolean {
        return System.currentTimeMillis() - sendingTimeMs > timeoutMs
    }


    companion object {

        fun passwordForControl(passwordForControl: String): Packet {
            // Kotlin's toByteArray() with no argument encodes as UTF-8.
            val body = "*>PASS:$passwordForControl".toByteArray()
            val triggers = "*>PASS *!PASS *?PASS"
            return Packet(triggers, buildData(body), 3)
        }

        fun telemetry(): Packet {
            val body = "*?A".toByteArray()
            val triggers = "*?A *#A"
            return Packet(triggers, buildData(body), 3)
        }

        fun driverStatus(context: Context): Packet {
            val driverId = AppConfigStorage.get(context).driverId
            val body = "*?DDS $driverId".toByteArray()
            val triggers = "*?DDS *#DDS"
            return Packet(triggers, buildData(body), 3)
        }

        fun driverStatusChange(context: Context, driverStatus: Int): Packet {
            val driverId = AppConfigStorage.get(context).driverId
            val body = "*!DDS $driverId,$driverStatus".toByteArray()
            val triggers = "*!DDS *@DDS"
            return Packet(triggers, buildData(body), 3)
        }

        /**
         * messageId follows a parameter that has a default, so callers must name messageId to skip
         * confirmationStatus.
         */
        fun messageReceived(context: Context, confirmationStatus: String = "1", messageId: String): Packet {
            val driverId = AppConfigStorage.get(context).driverId
            val body = "*<DDM $confirmationStatus,$driverId,$messageId".toByteArray()
            val triggers = "*<DDM "
            return Packet(triggers, buildData(body), 3)
        }

        fun messageRead(context: Context, channel: String, messageId: String): Packet {
            val driverId = AppConfigStorage.get(context).driverId
            val body = "*!DDM $channel,$driverId,$messageId,2".toByteArray()
            val triggers = "*!DDM *@DDM READ"
            return Packet(triggers, buildData(body), 3)
        }

        fun messageSending(
                context: Context,
                channel: String,
                messageId: String,
                confirmationType: String = "1",
                text: String
        ): Packet {
            val driverId = AppConfigStorage.get(context).driverId
            // The prefix text is UTF-8 and the message text is windows-1251. The two are joined
            // raw, with the text starting right after the final comma.
            val body = Bytes.concat("*!DDM $channel,$driverId,$messageId,$confirmationType,".toByteArray(), text.toByteArray(charset("windows-1251")))
            val triggers = "*!DDM *@DDM SEND"
            return Packet(triggers, buildData(body), 3)
        }

        fun routeChange(routeNumber: String, routeChar: String): Packet {
            // Here the whole body is windows-1251, so a non-ASCII routeNumber or routeChar gets
            // single-byte codes.
            val body = "*!AINF ROUTE,$routeNumber$routeChar".toByteArray(charset("windows-1251"))
            val triggers = "*!AINF ROUTE,*@AINF ROUTE,"
            return Packet(triggers, buildData(body), 3)
        }

        fun changeMode(mode: Int): Packet {
            val body = "*!AINF MODE,$mode".toByteArray()
            val triggers = "changemode"
            return Packet(triggers, buildData(body), 3)
        }

        fun changeStop(stopId: Int): Packet {
            val body = "*!AINF STOP,$stopId".toByteArray()
            val triggers = "*!AINF STOP,*@AINF STOP,"
            return Packet(triggers, buildData(body), 3)
        }

        /**
         * The body is "*!SDFS", operation byte 00, four fixed bytes, the name length from
         * toReversed4ByteArray, then the name bytes.
         */
        fun openFileForReadingOnSd(name: String): Packet {
            val operation = ByteUtils.fromHex("00")
            val bits = ByteUtils.fromHex("01000000")
            val length = ByteUtils.toReversed4ByteArray(name.length)
            val body = Bytes.concat("*!SDFS".toByteArray(), operation, bits, length, name.toByteArray())
            val triggers = "2A405344465300"
            return Packet(triggers, buildData(body), 3)
        }

        /**
         * Asks for a fixed chunk of 512 bytes at the given offset. Both values go through
         * toReversed4ByteArray.
         */
        fun readFileFromSd(offset: Int): Packet {
            val operation = ByteUtils.fromHex("02")
            val offsetReversed = ByteUtils.toReversed4ByteArray(offset)
            val size = ByteUtils.toReversed4ByteArray(512)
            val body = Bytes.concat("*!SDFS".toByteArray(), operation, offsetReversed, size)
            val triggers = "2A405344465302"
            return Packet(triggers, buildData(body), 3)
        }

        /**
         * Operation byte 01 is followed by two 4-byte fields, both filled with zeros.
         */
        fun closeFileOnSd(): Packet {
            val operation = ByteUtils.fromHex("01")
            val length = ByteUtils.fromHex("00000000")
            val crc = ByteUtils.fromHex("00000000")
            val body = Bytes.concat("*!SDFS".toByteArray(), operation, length, crc)
            val triggers = "2A405344465301"
            return Packet(triggers, buildData(body), 3)
        }

        // Header: preamble, two little-endian ids, little-endian body size, body XOR checksum, header XOR checksum
        fun buildData(body: ByteArray): ByteArray {
            val prefix = "@NTC".toByteArray()
            // Ints.toByteArray is big-endian, and reverse() flips the array in place. So 1 becomes
            // 01 00 00 00, and apply returns that same array.
            val ver = Ints.toByteArray(0).apply { reverse() }
            val id = Ints.toByteArray(1).apply { reverse() }
            // The size is narrowed to Short before byte reversal. Example: 300 is 01 2C and is
            // sent as 2C 01. Sizes above 32767 turn negative when narrowed.
            val size = Shorts.toByteArray(body.size.toShort()).apply { reverse() }
            // Covers the 15 bytes from the prefix through the body checksum, so the body checksum
            // has to be computed first.
            val headerChecksum = Bytes.concat(prefix, ver, id, size, byteArrayOf(body.calculateChecksum())).calculateChecksum()
            // The header is 16 bytes, so the result is always 16 + body.size bytes long.
            return Bytes.concat(prefix, ver, id, size, byteArrayOf(body.calculateChecksum()), byteArrayOf(headerChecksum), body)
        }

        /**
         * XORs every byte, so an empty array yields 0. Example: 0x2A xor 0x3F gives 0x15.
         */
        private fun ByteArray.calculateChecksum(): Byte {
            var result = 0.toByte()
            this.forEach { result = (result.toInt() xor it.toInt()).toByte() }
            return result
        }
    }

}
