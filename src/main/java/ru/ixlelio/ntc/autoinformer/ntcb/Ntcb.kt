/*
 * Talks to the on-board device over a Connectable. Outgoing packets join a queue that a background
 * loop sends and re-sends until parse matches an answer or attempts run out. parse matches each
 * incoming text to its queued packet and posts a result on the EventBus. Both sides share the
 * queue and the password flag: while a password is required, only the password packet is retried
 * and telemetry idles. An SD-card file is read as a chain in which open gives the size, 512-byte
 * block reads repeat until that size is reached, and close ends it.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

import android.content.Context

import com.blankj.utilcode.util.LogUtils

import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import ru.ixlelio.ntc.autoinformer.connection.Connectable
import ru.ixlelio.ntc.autoinformer.ntcb.evangel.EvangelChecker
import ru.ixlelio.ntc.autoinformer.ntcb.flex.RecordParser
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils.fromHex
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils.toHex

/**
 * File name requested by readGeozonesLstFileFromSd and stored on the ReadableFileFromSd that
 * collects its contents.
 */
const val GEOZONES_LST = "GEOZONES.LST"

class Ntcb(
    val connectable: Connectable,
    val context: Context
) {

    /**
     * Packets awaiting an answer. parse removes entries from another thread while the sender
     * iterates, and a copy-on-write list lets each forEach walk its own snapshot without failing
     * on those changes.
     */
    private val packets = CopyOnWriteArrayList<Packet>()
    /**
     * Set when the device asks for a password while no PASS packet is pending, and cleared when it
     * reports the password accepted. While it is set, only PASS packets are retried and telemetry
     * sends nothing.
     */
    private val passwordForControlRequired = AtomicBoolean(false)
    /**
     * Runs from construction until cleanUp, passing over the whole queue and then waiting 100 ms.
     */
    private val sender = GlobalScope.launch(Dispatchers.IO) {
        while (true) {
            packets.forEach { packet ->

                // Если не отправлен, отправляем и увеличиваем количество попыток на единицу
                if (packet.isNotSent()) {
                    LogUtils.e("Не отправлен")
                    // The send time and attempt count are recorded on the packet before it is
                    // written, and the retry and give-up checks below read them.
                    packet.sendingTimeMs = System.currentTimeMillis()
                    packet.increaseAttemptsByOne()
                    connectable.send(packet.data)
                    // A packet sent for the first time in this pass is not checked further until
                    // the next pass.
                    return@forEach
                }

                // Если отправлен, но не отвечен, а попытки ещё не закончились, то отправляем и увеличиваем
                // количество попыток на единицу
                if (packet.isNotAnswered() && !packet.areAttemptsOver()) {
                    LogUtils.e("Не отвечен (время вышло) и не закончились попытки")
                    // Пока требуется пароль, повторно отправляется только пакет с паролем
                    if (!passwordForControlRequired.get() || packet.id.contains("*>PASS")) {
                        packet.sendingTimeMs = System.currentTimeMillis()
                        packet.increaseAttemptsByOne()
                        connectable.send(packet.data)
                    }
                }

                // An exhausted packet is dropped, and its loss is reported only through
                // NoAnswerFromDeviceEvent.
                if (packet.isNotAnswered() && packet.areAttemptsOver()) {
                    LogUtils.e("Не отвечен (время вышло) и закончились попытки")
                    packets.remove(packet)
                    EventBus.getDefault().post(NoAnswerFromDeviceEvent(packet))
                }

            }
            delay(100)
        }
    }

    /**
     * Only queues the packet. The sender loop writes it on its next pass, and it stays queued
     * until parse matches an answer or its attempts run out.
     */
    fun send(packet: Packet) {
        LogUtils.d("Отправлено на железку", String(packet.data))
        packets.add(packet)
    }

    /**
     * Holds the single file being read. A new read replaces it, and only a successful close sets
     * it back to null.
     */
    private var readableFileFromSd: ReadableFileFromSd? = null

    /**
     * Starts the read chain. parse handles the open answer, stores the size and asks for the first
     * block.
     */
    fun readGeozonesLstFileFromSd() {
        readableFileFromSd = ReadableFileFromSd(GEOZONES_LST)
        send(Packet.openFileForReadingOnSd(GEOZONES_LST))
    }

    /**
     * Finds the first queued packet whose id contains the given text, stamps its answer time and
     * removes it so the sender stops retrying. It returns null when nothing matches, and callers
     * use that to tell an expected answer from an unsolicited one.
     */
    private fun markPacketAsAnswered(packetId: String): Packet? {
        val packet = packets.find { packet -> packet.id.contains(packetId) }
        if (packet != null) {
            packet.answerTimeMs = System.currentTimeMillis()
        }
        if (packet != null) {
            packets.remove(packet)
        }
        return packet
    }

    private var telemetry: Job? = null
    /**
     * While true, the telemetry loop checks again every 100 ms without sending.
     */
    private val telemetrySuspended = AtomicBoolean(false)

    /**
     * Telemetry requests go straight to connectable, bypassing the queue, so they are never
     * retried or reported as unanswered.
     */
    fun startTelemetry(periodS: Int) {
        telemetry = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                if (telemetrySuspended.get() || passwordForControlRequired.get()) {
                    delay(100)
                } else {
                    connectable.send(Packet.buildData("*?A".toByteArray()))
                    // With periodS = 5 the loop waits 5000 ms between requests.
                    delay((periodS * 1000).toLong())
                }
            }
        }
    }

    fun suspendTelemetry() {
        telemetrySuspended.set(true)
    }

    fun resumeTelemetry() {
        telemetrySuspended.set(false)
    }

    /**
     * Empties the queue without posting NoAnswerFromDeviceEvent for the discarded packets, then
     * stops the sender and telemetry coroutines.
     */
    fun cleanUp() {
        packets.clear()
        sender.cancel()
        telemetry?.cancel()
    }

    private val evangelChecker = EvangelChecker()

    @Throws(Exception::class)
    fun parse(data: ByteArray) {
        // When check returns null the data is ignored. Otherwise the first 16 bytes are dropped
        // and the rest is matched both as text and as hex.
        val receivedBytes = evangelChecker.check(data)
        if (receivedBytes != null) {
            val receivedNtcbBytes = receivedBytes.copyOfRange(16, receivedBytes.size)
            val receivedNtcbBytesHex = receivedNtcbBytes.toHex()
            val receivedNtcbBytesString = String(receivedNtcbBytes)

            // Each branch below is a separate if, so one buffer holding several markers triggers
            // every matching branch in order.
            LogUtils.d("Байтики от железяки", receivedNtcbBytesString)

            // Пароль принят
            if (receivedNtcbBytesString.contains("*!PASS")) {
                markPacketAsAnswered("*>PASS")
                passwordForControlRequired.set(false)
            }

            // Требуется ввод пароля
            if (receivedNtcbBytesString.contains("*?PASS")) {
                // A pending PASS packet means the password just sent was refused. With none
                // pending, the device is asking first, so the flag is set to hold back other
                // retries and telemetry.
                val packet = markPacketAsAnswered("*>PASS")
                if (packet != null) {
                    EventBus.getDefault().post(WrongPasswordForControlEvent())
                } else {
                    passwordForControlRequired.set(true)
                    EventBus.getDefault().post(PasswordForControlRequiredEvent())
                }
            }

            // Статус водителя был запрошен
            if (receivedNtcbBytesString.contains("*#DDS")) {
                markPacketAsAnswered("*?DDS")
                // For "*#DDS 1,x,3" the split gives ["1","x","3"]. Field 0 is the code, and only 1
                // posts DriverStatusEvent. Field 2 is the status, 3 here, and the middle field is
                // ignored.
                val driverStatusParamsParsed = receivedNtcbBytesString
                    .replace("*#DDS ", "")
                    .split(",")
                val errorInt = driverStatusParamsParsed[0].toInt()
                val driverStatusInt = driverStatusParamsParsed[2].toInt()
                if (errorInt == 1) {
                    EventBus.getDefault().post(DriverStatusEvent(driverStatusInt))
                } else {
                    LogUtils.e("Ошибка запроса статуса водителя")
                }
            }

            // Изменился статус водителя
            if (receivedNtcbBytesString.contains("*@DDS")) {
                markPacketAsAnswered("*@DDS")
                val driverStatusParamsParsed = receivedNtcbBytesString
                    .replace("*@DDS ", "")
                    .split(",")
                val errorInt = driverStatusParamsParsed[0].toInt()
                val driverStatusInt = driverStatusParamsParsed[2].toInt()
                // Unlike the query answer, this code is passed to listeners whatever its value.
                EventBus.getDefault().post(DriverStatusChangeEvent(errorInt, driverStatusInt))
            }

            // Телеметрия
            if (receivedNtcbBytesString.contains("*#A")) {
                markPacketAsAnswered("*?A")
                val record = RecordParser.parse(receivedNtcbBytes)
                if (record != null) {
                    EventBus.getDefault().post(TelemetryEvent(record))
                }
            }

            // Короткое сообщение от диспетчера
            if (receivedNtcbBytesString.contains("*>DDM ")) {
                LogUtils.d("Сообщение от диспетчера", receivedNtcbBytesString)
                val date = Date()
                // Reversing puts the text first, so "12,1,Hello" becomes ["Hello","1","12"],
                // giving text Hello, switches 1 and id 12.
                val inputFromDispatcherParamsParsed = receivedNtcbBytesString
                    .replace("*>DDM ", "")
                    .split(",")
                    .reversed()
                val textMessage = inputFromDispatcherParamsParsed[0]
                val switches = inputFromDispatcherParamsParsed[1].toInt()
                val messageId = inputFromDispatcherParamsParsed[2]

                val event = MessageFromDispatcherEvent(date, textMessage, switches, messageId)
                LogUtils.i("Параметры сообщения от диспетчера", event)
                // Receipt is acknowledged through the queue before the message is posted to
                // listeners.
                send(Packet.messageReceived(this.context, messageId = messageId))
                EventBus.getDefault().post(event)
            }

            // Ответы на события с сообщениями
            if (receivedNtcbBytesString.contains("*@DDM")) {
                // Read-receipt and send requests share this answer marker, so each pending kind is
                // matched in turn, and one buffer can answer one of each.
                var packet = markPacketAsAnswered("*@DDM READ")
                if (packet != null) {
                    LogUtils.d("Ответ на \"сообщение прочитано водителем\"", receivedNtcbBytesString)
                }

                packet = markPacketAsAnswered("*@DDM SEND")
                if (packet != null) {
                    LogUtils.i("Ответ на \"отправка сообщения диспетчеру\"", receivedNtcbBytesString)
                    val sendingParamsParsed = receivedNtcbBytesString
                        .replace("*@DDM ", "")
                        .split(",")
                    // For "0,x,12" the result is 0 and the message id is "12".
                    val result = sendingParamsParsed[0].toInt()
                    val messageId = sendingParamsParsed[2]
                    val event = MessageSendingEvent(result, messageId)
                    LogUtils.i("Параметры ответа на \"отправка сообщения диспетчеру\"", event)
                    EventBus.getDefault().post(event)
                }
            }

            // Операции с файлом на SD-карте
            if (receivedNtcbBytesString.contains("*@SDFS")) {
                // SD answers are told apart by the hex marker, whose last byte picks open, read or
                // close. The rest is hex pairs: a first pair of 00 means success, and any other
                // first pair is reported as the error code.
                if (receivedNtcbBytesHex.contains("2A405344465300")) {
                    markPacketAsAnswered("2A405344465300")
                    val errorCodeOpen = receivedNtcbBytesHex.replace("2A405344465300", "")
                    if (errorCodeOpen.startsWith("00")) {
                        LogUtils.d("Файл открыт на SD-карте", readableFileFromSd)
                        // Считываем размер
                        val hex = errorCodeOpen.substring(2, errorCodeOpen.length)
                        if (readableFileFromSd != null) {
                            // Читаем файл блоками по 512 байт.
                            readableFileFromSd!!.size = ByteUtils.reversed4ByteArrayToInt(hex.fromHex())
                            // Reading always starts at offset 0 after a successful open.
                            send(Packet.readFileFromSd(0))
                        }
                    } else {
                        val errCode = errorCodeOpen.substring(0, 2)
                        LogUtils.e("Ошибка открытия файла на SD-карте: $errCode", readableFileFromSd)
                        EventBus.getDefault().post(SdErrorEvent(SdOperation.OPEN_FILE_FOR_READING, errCode))
                    }
                }
                if (receivedNtcbBytesHex.contains("2A405344465302")) {
                    markPacketAsAnswered("2A405344465302")
                    val resultOfReading = receivedNtcbBytesHex.replace("2A405344465302", "")
                    if (resultOfReading.startsWith("00")) {
                        // Hex characters 2 to 10 hold a 4-byte offset, and all the hex after them
                        // is the block data, appended as is.
                        val offsetHex = resultOfReading.substring(2, 10)
                        val offset = ByteUtils.reversed4ByteArrayToInt(offsetHex.fromHex())
                        val content = resultOfReading.substring(10, resultOfReading.length)
                        if (readableFileFromSd != null) {
                            readableFileFromSd!!.dataHex.append(content)
                            // The offset grows by a fixed 512 per answer. For a size of 1300,
                            // blocks are read at 0, 512 and 1024, and after the third the offset
                            // is 1536, so the file is posted and closed.
                            readableFileFromSd!!.offset = readableFileFromSd!!.offset + 512
                            if (readableFileFromSd!!.offset < readableFileFromSd!!.size) {
                                send(Packet.readFileFromSd(readableFileFromSd!!.offset))
                            } else {
                                LogUtils.d("Файл прочитан из SD-карты", readableFileFromSd)
                                // The whole file reaches listeners as one hex string, along with
                                // its name.
                                EventBus.getDefault().post(ReadFileFromSdOkEvent(readableFileFromSd!!.name, readableFileFromSd!!.dataHex.toString()))
                                send(Packet.closeFileOnSd())
                            }
                        }
                    } else {
                        val errCode = resultOfReading.substring(0, 2)
                        LogUtils.e("Ошибка чтения файла из SD-карты: $errCode", readableFileFromSd)
                        EventBus.getDefault().post(SdErrorEvent(SdOperation.READ_FILE, errCode))
                    }
                }
                if (receivedNtcbBytesHex.contains("2A405344465301")) {
                    markPacketAsAnswered("2A405344465301")
                    val resultOfClosing = receivedNtcbBytesHex.replace("2A405344465301", "")
                    if (resultOfClosing.startsWith("00")) {
                        LogUtils.d("Файл закрыт на SD-карте", readableFileFromSd)
                        // Cleared only on a successful close, so after a close error the old
                        // reader stays set.
                        readableFileFromSd = null
                    } else {
                        val errCode = resultOfClosing.substring(0, 2)
                        LogUtils.e("Ошибка закрытия файла на SD-карте: $errCode", readableFileFromSd)
                        EventBus.getDefault().post(SdErrorEvent(SdOperation.CLOSE_FILE, errCode))
                    }

                }
            }
            // The text after the prefix is posted as the route, and only if a route request was
            // pending.
            if (receivedNtcbBytesString.contains("*@AINF ROUTE,")) {
                val packet = markPacketAsAnswered("*@AINF ROUTE,")
                if (packet != null) {
                    EventBus.getDefault().post(RouteChangeEvent(receivedNtcbBytesString.replace("*@AINF ROUTE,", "")))
                }
            }

            // ответ на смену режима
            if (receivedNtcbBytesString.startsWith("*@AINF MODE")) {
                // Matched only against a queued packet whose id contains "changemode". OK anywhere
                // in the answer counts as success.
                val packet = markPacketAsAnswered("changemode")
                if (packet != null) {
                    if (receivedNtcbBytesString.contains("OK")) {
                        EventBus.getDefault().post(ChangeModeOk())
                    } else {
                        EventBus.getDefault().post(ChangeModeError())
                    }
                }
            }

            if (receivedNtcbBytesString.contains("*@AINF STOP,")) {
                val packet = markPacketAsAnswered("*@AINF STOP,")
                if (packet != null) {
                    // The original request picks the event. STOP,0 counts as departure from the
                    // current stop, and any other value counts as a stop change.
                    val sourcePacket = String(packet.data)
                    if (sourcePacket.contains("*!AINF STOP,0")) {
                        if (receivedNtcbBytesString.contains("OK")) {
                            EventBus.getDefault().post(DepartureFromCurrentStopOk())
                        } else {
                            EventBus.getDefault().post(DepartureFromCurrentStopError())
                        }
                    } else {
                        if (receivedNtcbBytesString.contains("OK")) {
                            EventBus.getDefault().post(ChangeStopOk())
                        } else {
                            EventBus.getDefault().post(ChangeStopError())
                        }
                    }
                }
            }

        }
    }
}
