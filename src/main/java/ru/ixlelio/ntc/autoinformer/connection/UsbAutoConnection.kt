package ru.ixlelio.ntc.autoinformer.connection

import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * This class asks permission for a device, opens it once permission arrives and closes it on
 * detach.
 */
class UsbAutoConnection(private val context: Context, private val connectionEventListener: ConnectionEventListener) : Usb(context, connectionEventListener) {
    init {
        // Try to connect to the first device existing on the moment of class initialization.
        for (usbDevice in availableUsbDevices()) {
            // Only the first listed device is requested, because the break ends the loop after
            // one.
            usbManager.requestPermission(usbDevice, pendingIntent)
            break
        }
    }

    override fun onUsbDeviceAttached(usbDevice: UsbDevice) {
        // Try to connect to newly attached device.
        usbManager.requestPermission(usbDevice, pendingIntent)
    }

    override fun onUsbDeviceDetached() {
        // Close port on device detach.
        close()
    }

    /**
     * The opening outcome arrives asynchronously through the listener.
     */
    override fun onUsbPermission(usbDevice: UsbDevice) {
        // Connect to a device with permission granted.
        open(usbDevice)
    }
}
