/*
 * Result code and message id from the device's answer to a sent message.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class MessageSendingEvent (
        val result: Int,
        val messageId: String
)
