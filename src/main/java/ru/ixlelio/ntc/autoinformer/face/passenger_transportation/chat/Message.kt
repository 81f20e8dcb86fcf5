/*
 * Wraps a chat message's sender, timestamp, id and text as a ChatKit IMessage, mapping each
 * interface getter to a constructor field.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import java.util.Date

/**
 * Only read is mutable; confirmReading defaults to false unless the creator sets it.
 */
internal data class Message(val from: Sender,
                            val receivedOrSentAt: Date,
                            val messageId: String,
                            val messageText: String,
                            val confirmReading: Boolean = false,
                            var read: Boolean = false) : IMessage {

    override fun getUser(): IUser = from

    override fun getId(): String = messageId

    override fun getCreatedAt(): Date = receivedOrSentAt

    override fun getText(): String? = messageText

}
