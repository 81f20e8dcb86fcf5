/*
 * Pairs a file name with its whole contents as hex text, with data-class equality.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class ReadFileFromSdOkEvent(val name: String, val dataHex: String)
