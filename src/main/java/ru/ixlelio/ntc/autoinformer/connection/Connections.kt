/*
 * Factory that hides concrete connection classes behind Connectable; each call builds a new USB or
 * Bluetooth auto connection bound to the given context and listener.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.content.Context

object Connections {
    fun usbAutoConnection(context: Context,
                          connectionEventListener: ConnectionEventListener):Connectable {
        return UsbAutoConnection(context, connectionEventListener)
    }

    fun bluetoothAutoConnection(context: Context, connectionEventListener: ConnectionEventListener):Connectable {
        return BluetoothAutoConnection(context, connectionEventListener)
    }
}
