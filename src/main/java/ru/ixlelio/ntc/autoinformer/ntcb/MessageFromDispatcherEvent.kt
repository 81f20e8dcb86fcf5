/*
 * Dispatcher message posted by Ntcb with local receive time, text, switches and id.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

import java.util.Date

data class MessageFromDispatcherEvent (
        val receivedAt: Date,
        val text: String,
        val confirmationType: Int,
        val messageId: String
)
