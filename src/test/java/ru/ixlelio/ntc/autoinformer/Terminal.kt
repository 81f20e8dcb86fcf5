/*
 * Plays the terminal's side of the Bluetooth link under Robolectric, so tests can drive the app's
 * real screens and link code. Bytes the app writes are read from the shadow socket's output sink
 * into a buffer, cut into frames by their 16-byte header, and matched by prefix in expect. Replies
 * are wrapped with Packet.buildData and written to the socket's input feeder. Every wait goes
 * through waitFor, which runs the main looper between checks. Screens opened with start are kept
 * so that stop can close them, and LinkEvents records link callbacks as strings in the order they
 * arrive.
 */
package ru.ixlelio.ntc.autoinformer

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import com.jaredrummler.materialspinner.MaterialSpinner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import ru.ixlelio.ntc.autoinformer.connection.ConnectionEventListener
import ru.ixlelio.ntc.autoinformer.face.NtcDisplayActivity
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfig
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.ntcb.Packet
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils

/**
 * Сторона терминала в Bluetooth-связи, которую тест играет через сокет Robolectric, и ожидание
 * фоновых потоков приложения.
 */
class Terminal {

    /**
     * Every Terminal shares this one Robolectric application, so saved config and broadcasts reach
     * whatever the test builds afterwards.
     */
    val app = RuntimeEnvironment.getApplication()
    /**
     * Holds bytes taken from the sink that do not yet form a whole frame; nextFrame consumes it
     * from the front.
     */
    private val received = ByteArrayOutputStream()
    private val started = mutableListOf<ActivityController<*>>()

    // Robolectric отдаёт всем устройствам один и тот же сокет
    private val socket: BluetoothSocket
        get() = ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())

    /**
     * Turns the shadow adapter on so the app's Bluetooth code finds an enabled adapter.
     */
    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /**
     * The name in appear's default, "NTC 123456", contains the last6ImeiDegits value of this
     * default config.
     */
    fun saveConfig(config: AppConfig = AppConfig(appConfigPassword = "1111", last6ImeiDegits = "123456", passwordForControl = "0000")) {
        AppConfigStorage.save(app, config)
    }

    /**
     * Сообщает о найденном устройстве и конце поиска, как это делает стек Bluetooth.
     */
    fun appear(name: String = "NTC 123456", address: String = ADDRESS) {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Runs the two queued broadcasts on the main looper before returning.
        idle()
    }

    /**
     * Экран, связь которого с терминалом открыта.
     */
    fun <T : NtcDisplayActivity> start(activity: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(activity).setup()
        started += controller
        appear()
        // Waits until the screen has set up its ntcb, so a test can send at once after start
        // returns.
        waitFor { controller.get().ntcb != null }
        return controller
    }

    /**
     * Закрывает открытые тестом экраны, а с ними связь и фоновые задачи приложения.
     */
    fun stop() = started.forEach { it.pause().stop().destroy() }

    /**
     * Отвечает на чтение GEOZONES.LST с SD-карты: открытие с размером, блоки по 512 байт, закрытие.
     */
    fun serveGeozones(file: ByteArray = GEOZONES.toByteArray(charset("windows-1251"))) {
        expect("*!SDFS\u0000")
        send("*@SDFS".toByteArray() + byteArrayOf(0, 0) + ByteUtils.toReversed4ByteArray(file.size))
        // A 1100-byte file, for example, gives offsets 0, 512 and 1024, and the last block is cut
        // to 76 bytes by minOf.
        for (offset in 0 until file.size step 512) {
            // Each reply goes out only after its request arrives, so the app has to ask for the
            // open, the blocks and the close in exactly this order.
            expect("*!SDFS\u0002")
            val block = file.copyOfRange(offset, minOf(offset + 512, file.size))
            send("*@SDFS".toByteArray() + byteArrayOf(2, 0) + ByteUtils.toReversed4ByteArray(offset) + block)
        }
        expect("*!SDFS\u0001")
        send("*@SDFS".toByteArray() + byteArrayOf(1, 0))
    }

    fun send(body: ByteArray) {
        shadowOf(socket).inputStreamFeeder.apply { write(Packet.buildData(body)); flush() }
        // приложение прочло пакет и отдало его главному потоку
        waitFor { socket.inputStream.available() == 0 }
        Thread.sleep(50)
        idle()
    }

    fun send(body: String) = send(body.toByteArray())

    /**
     * Тело следующего пакета от приложения, которое начинается с prefix; прочие пропускаются.
     */
    fun expect(prefix: String, timeoutMs: Long = 4000): ByteArray {
        var body: ByteArray? = null
        // Frames are parsed inside the wait, so packets still being written are picked up on a
        // later poll. Frames that do not match are thrown away and cannot be matched by a later
        // expect.
        waitFor(timeoutMs) {
            val sink = shadowOf(socket).outputStreamSink
            while (sink.available() > 0) received.write(sink.read())
            while (body == null) {
                val frame = nextFrame() ?: break
                // ISO_8859_1 maps each byte to one char, so a prefix test on the text is a test on
                // the raw bytes.
                if (String(frame, Charsets.ISO_8859_1).startsWith(prefix)) body = frame
            }
            body != null
        }
        return body!!
    }

    private fun nextFrame(): ByteArray? {
        val bytes = received.toByteArray()
        if (bytes.size < 16) return null
        // The body length is the little-endian 16-bit value at header bytes 12–13. With 0x05 and
        // 0x00 there, the frame ends at byte 21.
        val size = (bytes[12].toInt() and 0xFF) or ((bytes[13].toInt() and 0xFF) shl 8)
        if (bytes.size < 16 + size) return null
        received.reset()
        // Bytes past this frame are kept for the next call.
        received.write(bytes, 16 + size, bytes.size - 16 - size)
        return bytes.copyOfRange(16, 16 + size)
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"

        /**
         * Route 7 lists four stops, and the one with type 1 ("Гараж") is the stop the route screen
         * test expects to be left out.
         */
        val GEOZONES = """<?xml version="1.0" encoding="windows-1251"?>
            <Geozones>
            <Route id="7" number="12" char="А" begin="Вокзал" end="Рынок" setsnd="1" flags="0" countStop="3"/>
            <Stop type="2" title="Вокзал" number="5" zoneid="1"/>
            <Stop type="1" title="Гараж" number="6" zoneid="2"/>
            <Stop type="2" title="Школа" number="7" zoneid="3"/>
            <Stop type="2" title="Рынок" number="9" zoneid="4"/>
            <Route id="8" number="3" char="Б" begin="Парк" end="Завод" setsnd="1" flags="0" countStop="2"/>
            <Stop type="2" title="Парк" number="11" zoneid="5"/>
            <Stop type="2" title="Завод" number="12" zoneid="6"/>
            </Geozones>""".trimIndent()

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * The condition is checked at least once, even when the timeout has already passed. After
         * the timeout, check throws IllegalStateException.
         */
        fun waitFor(timeoutMs: Long = 4000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "не дождались" }
                Thread.sleep(10)
            }
        }

        /**
         * Тело ответа "*#A" с одной записью FLEX: номера полей и их байты (little-endian).
         */
        fun telemetry(vararg fields: Pair<Int, ByteArray>): ByteArray {
            val bitField = ByteArray(29)
            val data = ByteArrayOutputStream()
            // Sorting by number puts the values in the same order as their bits in the field.
            // Field 5, for example, sets 0x80 ushr 4 = 0x08 in byte 0, and field 125 sets 0x08 in
            // byte 15.
            fields.sortedBy { it.first }.forEach { (number, value) ->
                bitField[(number - 1) / 8] = (bitField[(number - 1) / 8].toInt() or (0x80 ushr ((number - 1) % 8))).toByte()
                data.write(value)
            }
            return "*#A".toByteArray() + byteArrayOf(0xB0.toByte(), 1) + bitField + ByteArray(3) + data.toByteArray()
        }

        /**
         * Выбор пункта, как его делает пользователь в раскрытом списке.
         */
        fun MaterialSpinner.pick(item: String) {
            // first throws NoSuchElementException when no item equals the text.
            val position = (0 until listView.adapter.count).first { listView.adapter.getItem(it) == item }
            listView.performItemClick(null, position, listView.adapter.getItemId(position))
            idle()
        }

        /**
         * Walks the view tree depth first. An EditText is a TextView, so its text is included.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)
    }
}

/**
 * Записывает события связи: "opened", "closed", "error" и полученные данные как текст.
 */
class LinkEvents : ConnectionEventListener {
    /**
     * Callbacks may come from background threads while the test reads the list. A copy-on-write
     * list lets both happen at once.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onOpened() { events += "opened" }
    override fun onClosed() { events += "closed" }
    override fun onError() { events += "error" }
    /**
     * String(data) decodes with the platform default charset.
     */
    override fun onData(data: ByteArray) { events += String(data) }
}
