/*
 * Callbacks a connection uses to report open, close, error and received bytes.
 */
package ru.ixlelio.ntc.autoinformer.connection

interface ConnectionEventListener {
    fun onOpened()
    fun onClosed()
    fun onError()
    fun onData(data: ByteArray)
}
