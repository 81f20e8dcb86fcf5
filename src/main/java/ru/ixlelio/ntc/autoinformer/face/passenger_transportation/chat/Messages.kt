package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat

import ru.ixlelio.ntc.autoinformer.ntcb.MessageFromDispatcherEvent
import java.util.Date

/**
 * Набор сообщений для чата.
 */
internal interface Messages {

    /**
     * Dispatcher messages always get sender id "0" and driver messages "1". Read confirmation is
     * required only when confirmationType equals 1, and driver messages never require it.
     */
    companion object {

        /**
         * Сообщения чата с начала работы приложения, от старых к новым. Пока чат закрыт, сообщения
         * диспетчера сюда кладёт экран пассажирских перевозок, пока открыт - сам чат.
         */
        val history: MutableList<Message> = mutableListOf()

        /**
         * Создание сообщения от диспетчера.
         */
        fun fromDispatcher(e: MessageFromDispatcherEvent): Message = Message(Sender("0"),
                                                                             e.receivedAt,
                                                                             e.messageId,
                                                                             e.text,
                                                                             e.confirmationType == 1)

        /**
         * Создание сообщения от водителя.
         */
        fun fromDriver(sentAt: Date, messageId: String, messageText: String): Message = Message(Sender("1"), sentAt, messageId, messageText)
    }
}
