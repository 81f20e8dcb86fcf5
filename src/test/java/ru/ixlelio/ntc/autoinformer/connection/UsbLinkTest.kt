/*
 * Checks the USB auto connection end to end. A shadowed UsbManager records the connection the app
 * opens, so the test can play the terminal through it: it grants permission by broadcast, feeds
 * incoming bytes, reads outgoing ones and sends a detach. The device is built by reflection with
 * one serial-like interface.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import ru.ixlelio.ntc.autoinformer.LinkEvents
import ru.ixlelio.ntc.autoinformer.Terminal

/**
 * Связь по USB с последовательным портом терминала.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbLinkTest.RecordingUsbManager::class])
class UsbLinkTest {

    /**
     * Запоминает соединение, которое открыло приложение, чтобы тест играл сторону терминала.
     */
    @Implements(UsbManager::class)
    class RecordingUsbManager : ShadowUsbManager() {
        /**
         * Passes each open through to Robolectric and keeps the last connection. The field is
         * static, so it holds over between tests in this class.
         */
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

        companion object {
            var opened: UsbDeviceConnection? = null
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val listener = LinkEvents()
    private val events = listener.events

    // Устройство с интерфейсом последовательного порта: bulk IN и bulk OUT
    private fun serialDevice(): UsbDevice {
        // Endpoint 0x81 has bit 7, the USB direction bit, set, so it is IN. Endpoint 0x02 has bit
        // 7 clear, so it is OUT.
        val usbInterface = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        // Sets the device's private name and interface array directly, since the shadow instance
        // is created without a constructor.
        return Shadow.newInstanceOf(UsbDevice::class.java).also {
            ReflectionHelpers.setField(it, "mName", "/dev/bus/usb/001/002")
            ReflectionHelpers.setField(it, "mInterfaces", arrayOf(usbInterface))
        }
    }

    @Test
    fun opensThePermittedDeviceHandsDataBothWaysAndClosesOnDetach() {
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = serialDevice()
        // The boolean marks the device as already permitted in the shadow manager.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        val link = Connections.usbAutoConnection(app, listener)

        // Ответ системы на запрос разрешения
        app.sendBroadcast(Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Once "opened" is recorded, RecordingUsbManager.opened has been set by the app's
        // openDevice call.
        Terminal.waitFor { "opened" in events }
        val connection = shadowOf(RecordingUsbManager.opened)

        connection.writeIncomingData("@NTC".toByteArray())
        // drop(1) skips "opened". The rest is joined because the bytes may arrive in more than one
        // onData call.
        Terminal.waitFor { events.drop(1).joinToString("") == "@NTC" }

        link.send(byteArrayOf(1, 2, 3))
        val sent = ByteArray(3)
        connection.outgoingDataStream.read(sent)
        assertArrayEquals(byteArrayOf(1, 2, 3), sent)

        // The detach names the same device, and "closed" is expected to be the last event once the
        // main looper has run.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        Terminal.idle()
        assertEquals("closed", events.last())
        link.cleanUp()
    }
}
