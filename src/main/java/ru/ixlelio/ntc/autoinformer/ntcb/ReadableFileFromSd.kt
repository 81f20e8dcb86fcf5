/*
 * Mutable holder for a file being read. Hex text grows in dataHex, while size and offset are
 * counters that other code changes.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

class ReadableFileFromSd(val name: String = "") {

    val dataHex: StringBuilder = StringBuilder("")
    var size: Int = 0
    var offset: Int = 0

    override fun toString(): String {
        return "ReadableFileFromSd(name='$name', size=$size, offset=$offset)"
    }
}
