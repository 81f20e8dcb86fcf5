/*
 * Pairs the SD step that failed with its error text.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class SdErrorEvent(val sdOperation: SdOperation, val error: String)
