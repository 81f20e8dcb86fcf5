/*
 * Contract for a byte connection: open a device, send bytes, close, release resources.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.os.Parcelable

interface Connectable {
    fun open(parcelable: Parcelable)
    fun close()
    fun send(data: ByteArray)
    fun cleanUp()
}
