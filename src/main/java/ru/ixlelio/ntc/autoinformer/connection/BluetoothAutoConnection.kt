/*
 * Keeps a Bluetooth link up without user action: construction turns the adapter on or starts a
 * scan, and each callback chains the next step. Enabling leads to a search, a match leads to open,
 * and an empty search, an error or an unrequested close restarts the search.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.content.Context

class BluetoothAutoConnection(
    private val context: Context,
    private val connectionEventListener: ConnectionEventListener
) : Bluetooth(
    context,
    connectionEventListener
) {

    init {
        if (isDisabled()) {
            enable()
        } else {
            startSearch()
        }
    }

    override fun onBluetoothEnabled() {
        startSearch()
    }

    override fun onBluetoothDisabled() {
        enable()
    }

    override fun onBluetoothDeviceListFound() {
        // The base class cancels the scan after adding the first matching device, so index 0 holds
        // that match.
        open(foundBluetoothDevices[0])
    }

    override fun onBluetoothDeviceListNotFound() {
        startSearch()
    }

    override fun onBluetoothDeviceConnectionClosed() {
        super.onBluetoothDeviceConnectionClosed()
        // cleanUp sets cleanedUp before disconnecting, so the close it causes does not start a new
        // search.
        if (!cleanedUp) {
            startSearch()
        }
    }

    override fun onBluetoothDeviceConnectionError() {
        super.onBluetoothDeviceConnectionError()
        startSearch()
    }
}
