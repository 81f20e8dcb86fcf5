/*
 * Checks the Bluetooth links against Robolectric's shadow socket: that a device is chosen by name,
 * that data passes both ways, that the link reconnects after a drop, and that the older
 * BluetoothDeprecated stops reading when the stream ends. Terminal announces devices and
 * LinkEvents records the callbacks in order.
 */
package ru.ixlelio.ntc.autoinformer.connection

import android.bluetooth.BluetoothAdapter
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import ru.ixlelio.ntc.autoinformer.LinkEvents
import ru.ixlelio.ntc.autoinformer.Terminal

/**
 * Связь по Bluetooth с терминалом, чьё имя содержит последние 6 цифр IMEI.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothLinkTest {

    private val terminal = Terminal()
    private val listener = LinkEvents()
    private val events = listener.events

    @Test
    fun connectsToTheDeviceNamedWithImeiDigitsHandsDataBothWaysAndReconnectsAfterADrop() {
        terminal.saveConfig()
        val link = Connections.bluetoothAutoConnection(terminal.app, listener)
        // Discovery is already running right after the link is created, before any device appears.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)

        // This name lacks the saved digits "123456", so only the next device may lead to "opened".
        terminal.appear(name = "Телефон 654321", address = "00:00:00:00:00:01")
        terminal.appear()
        Terminal.waitFor { "opened" in events }

        val socket = ShadowBluetoothDevice.newInstance(Terminal.ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).inputStreamFeeder.write("@NTC".toByteArray())
        Terminal.waitFor { "@NTC" in events }

        link.send(byteArrayOf(1, 2, 3))
        val sent = ByteArray(3)
        shadowOf(socket).outputStreamSink.read(sent)
        assertArrayEquals(byteArrayOf(1, 2, 3), sent)

        // терминал обрывает связь сам: приложение ищет снова и подключается к новому сокету
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        // Closing the feeder ends the input stream, and the link treats that as a drop.
        shadowOf(socket).inputStreamFeeder.close()
        Terminal.waitFor { "closed" in events && BluetoothAdapter.getDefaultAdapter().isDiscovering }
        terminal.appear()
        Terminal.waitFor { events.count { it == "opened" } == 2 }

        link.cleanUp()
        // The final "closed" comes from cleanUp. Only one data event is expected, so the three
        // bytes the link sent were not echoed back.
        assertEquals(listOf("opened", "@NTC", "closed", "opened", "closed"), events)
    }

    @Test
    fun olderLinkHandsOnDataWhileTheSocketStaysOpenAndStopsReadingWhenTheStreamEnds() {
        terminal.saveConfig()
        val link = BluetoothDeprecated(terminal.app, listener)
        val device = ShadowBluetoothDevice.newInstance(Terminal.ADDRESS)
        link.open(device)
        // dataReceiver is set during open, and reading from the socket is only possible once it
        // exists.
        Terminal.waitFor { link.dataReceiver != null }

        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).inputStreamFeeder.write("@NTC".toByteArray())
        Terminal.waitFor { "@NTC" in events }
        shadowOf(socket).inputStreamFeeder.close()
        Terminal.waitFor { link.dataReceiver!!.isCompleted }
        link.cleanUp()
    }

    @Test
    fun deviceWithoutImeiDigitsIsNotOpenedAndTheSearchGoesOn() {
        terminal.saveConfig()
        Connections.bluetoothAutoConnection(terminal.app, listener)
        // Cancelling first means that isDiscovering at the end can only be true because the link
        // searched again after the unmatched device.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()

        terminal.appear(name = "Телефон 654321")
        // The pause gives background work time to try a connection. If any had been made, events
        // would not be empty.
        Thread.sleep(200)
        Terminal.idle()

        assertTrue(events.isEmpty())
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
    }
}
