/*
 * Runs PassengerTransportationActivity against a Terminal: checks the start-up requests, the
 * status bar fed by telemetry, the route file read from the SD card, the settings password dialogs
 * and the control password. The config is saved before each screen starts, which gives passwords
 * "1111" for settings and "0000" for control. tearDown closes the screens that start opened.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.Terminal
import ru.ixlelio.ntc.autoinformer.Terminal.Companion.telemetry
import ru.ixlelio.ntc.autoinformer.face.AppConfigActivity

/**
 * Экран пассажирских перевозок со связью, чью сторону терминала играет тест.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerTransportationTest {

    /**
     * saveConfig runs before each activity is built, so the screen reads the default config.
     */
    private val terminal = Terminal().apply { saveConfig() }

    @After
    fun tearDown() = terminal.stop()

    // После открытия связи - запрос телеметрии, чтение GEOZONES.LST, статус водителя, диалог закрыт
    @Test
    fun linkStartUpRequestsTelemetryAndRouteFileThenClosesConnectionDialog() {
        val activity = terminal.start(PassengerTransportationActivity::class.java).get()
        val connectionDialog = ShadowDialog.getLatestDialog()
        assertTrue(connectionDialog.isShowing)

        // expect throws away frames it skips, so these three calls pass only if the packets arrive
        // in this order.
        terminal.expect("*?A")
        // The first six bytes are the open request's prefix. The bytes after them belong to the
        // request.
        assertEquals("*!SDFS", String(terminal.expect("*!SDFS").copyOfRange(0, 6)))
        terminal.expect("*?DDS 1")
        // The dialog closes only once start-up finishes, so this wait is longer than the 4-second
        // default.
        Terminal.waitFor(10000) { !connectionDialog.isShowing }
        assertTrue(activity.ntcb != null)
    }

    // Телеметрия в строке состояния
    @Test
    fun telemetryIsShownInTheStatusBar() {
        val activity = terminal.start(PassengerTransportationActivity::class.java).get()
        val yellow = ContextCompat.getColor(activity, R.color.yellow_700)
        val white = ContextCompat.getColor(activity, R.color.white)
        val power = activity.findViewById<TextView>(R.id.mainPowerSupply)
        val satellites = activity.findViewById<TextView>(R.id.numberOfSatellites)
        val gsm = activity.findViewById<TextView>(R.id.gsmLevel)
        val server = activity.findViewById<ImageView>(R.id.server1ConnectedIcon)

        // модули: есть сеть; GSM 31; навигация: 10 спутников, верна; 12400 мВ; сервер 1 на связи
        terminal.send(telemetry(5 to byteArrayOf(0x20), 7 to byteArrayOf(31), 8 to byteArrayOf(0x2B),
            19 to byteArrayOf(0x70, 0x30), 125 to byteArrayOf(0x08)))
        // The screen updates asynchronously, so the test waits for the text and does not read it
        // at once.
        Terminal.waitFor { power.text == "12.4 В" }
        assertEquals(white, power.currentTextColor)
        assertEquals("10", satellites.text)
        assertEquals(white, satellites.currentTextColor)
        assertEquals("100 %", gsm.text)
        assertEquals(R.drawable.ic_server_connected_white_24dp, shadowOf(server.drawable).createdFromResId)

        // нет сети, навигация неверна, 9500 мВ, сервер 1 не на связи
        terminal.send(telemetry(5 to byteArrayOf(0), 7 to byteArrayOf(31), 8 to byteArrayOf(0x29),
            19 to byteArrayOf(0x1C, 0x25), 125 to byteArrayOf(0)))
        Terminal.waitFor { power.text == "9.5 В" }
        assertEquals(yellow, power.currentTextColor)
        assertEquals(yellow, satellites.currentTextColor)
        assertEquals("0 %", gsm.text)
        assertEquals(yellow, gsm.currentTextColor)
        assertEquals(R.drawable.ic_server_disconnected_yellow_24dp, shadowOf(server.drawable).createdFromResId)
        assertFalse(activity.isFinishing)
    }

    // GEOZONES.LST с SD-карты - маршруты и остановки; код ошибки SD показывается с пояснением
    @Test
    fun routeFileIsReadFromSdCardInBlocks() {
        val activity = terminal.start(PassengerTransportationActivity::class.java).get()
        // Serves the sample GEOZONES in Windows-1251, so the Cyrillic names arrive one byte per
        // letter.
        terminal.serveGeozones()

        val file = activity.geozonesLstFile!!
        // Routes are listed in file order as number plus letter.
        assertEquals(listOf("12 А", "3 Б"), file.routeTagList.map { "${it.numberAttribute} ${it.charAttribute}" })
        // The type-1 stop "Гараж" is not in route 7's stop list.
        assertEquals(listOf("Вокзал", "Школа", "Рынок"), file.getStopTagListByRouteId("7").map { it.titleAttribute })

        activity.ntcb!!.readGeozonesLstFileFromSd()
        terminal.expect("*!SDFS\u0000")
        // The second reply carries a nonzero status byte instead of the file size. The dialog then
        // shows both the open error and its explanation.
        terminal.send("*@SDFS".toByteArray() + byteArrayOf(0, 0x30))
        assertTrue(Terminal.texts(ShadowDialog.getLatestDialog()).containsAll(
            listOf("Ошибка открытия файла на SD-карте", "Файл/каталог не найден")))
    }

    // Пароль к настройкам с кнопки-шестерёнки и из диалога подключения
    @Test
    fun settingsPasswordGate() {
        // Built without start, so no terminal link opens and the connection dialog stays up. This
        // controller is also not known to stop, which is why it is destroyed at the end.
        val controller = Robolectric.buildActivity(PassengerTransportationActivity::class.java).setup()
        val activity = controller.get()
        val connectionDialog = ShadowDialog.getLatestDialog() as MaterialDialog

        // Positive opens the password dialog and hides the connection dialog. Negative on that
        // dialog brings the connection dialog back.
        connectionDialog.getActionButton(WhichButton.POSITIVE).performClick()
        val fromConnection = ShadowDialog.getLatestDialog() as MaterialDialog
        assertFalse(connectionDialog.isShowing)
        fromConnection.getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(connectionDialog.isShowing)

        activity.findViewById<View>(R.id.goToAppConfig).performClick()
        val gate = ShadowDialog.getLatestDialog() as MaterialDialog
        gate.getInputField().setText("0000")
        // The control password does not unlock settings. Only the app password "1111" enables the
        // button.
        assertFalse(gate.getActionButton(WhichButton.POSITIVE).isEnabled)
        gate.getInputField().setText("1111")
        assertTrue(gate.getActionButton(WhichButton.POSITIVE).isEnabled)
        gate.getActionButton(WhichButton.POSITIVE).performClick()

        assertEquals(AppConfigActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    // Пароль для управления; отвергнутый - ввод другого
    @Test
    fun controlPasswordIsSentAndRetypedWhenRejected() {
        terminal.start(PassengerTransportationActivity::class.java)

        // The first request is answered with the saved control password and needs no dialog.
        terminal.send("*?PASS")
        assertEquals("*>PASS:0000", String(terminal.expect("*>PASS")))

        // A second request, taken as a rejection, opens a prompt, and the typed password is sent
        // in place of the saved one.
        terminal.send("*?PASS")
        val prompt = ShadowDialog.getLatestDialog() as MaterialDialog
        prompt.getInputField().setText("4321")
        prompt.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("*>PASS:4321", String(terminal.expect("*>PASS")))
    }
}
