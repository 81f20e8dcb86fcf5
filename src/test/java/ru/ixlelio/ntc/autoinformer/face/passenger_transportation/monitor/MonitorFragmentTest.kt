/*
 * Robolectric tests of the monitor tab of PassengerTransportationActivity, driven through a fake
 * Terminal. Each test starts the activity, can serve the geozones file, and then feeds telemetry
 * or NTCB text answers. It then clicks views and checks the command text the terminal received and
 * the toast that was shown. JUnit builds a new instance for each test, so saveConfig runs before
 * every start, and tearDown stops the terminal afterwards. start must run before telemetry or
 * click, since both use the activity it assigns.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.monitor

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.jaredrummler.materialspinner.MaterialSpinner
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.Terminal
import ru.ixlelio.ntc.autoinformer.Terminal.Companion.pick
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity
import ru.ixlelio.ntc.autoinformer.ntcb.NoAnswerFromDeviceEvent
import ru.ixlelio.ntc.autoinformer.ntcb.Packet

/**
 * Вкладка «Монитор» - режим автоинформера, смена остановки, статус водителя.
 */
@RunWith(RobolectricTestRunner::class)
class MonitorFragmentTest {

    private val terminal = Terminal().apply { saveConfig() }
    private lateinit var activity: PassengerTransportationActivity

    @After
    fun tearDown() = terminal.stop()

    /**
     * With withRouteFile false no geozones file is served, and the last test relies on that for
     * its stop buttons.
     */
    private fun start(withRouteFile: Boolean = true) {
        activity = terminal.start(PassengerTransportationActivity::class.java).get()
        if (withRouteFile) terminal.serveGeozones()
    }

    // Ручной режим автоинформера, маршрут 7, последняя остановка stop
    private fun telemetry(stop: Byte, geoMatchRoute: Boolean) {
        // The bytes 0x44 and 0x40 in field 118 differ only in bit 0x04, set when geoMatchRoute is
        // true. Fields 120 and 121 are two-byte little-endian values, here the stop and route 7.
        terminal.send(Terminal.telemetry(118 to byteArrayOf(if (geoMatchRoute) 0x44 else 0x40),
            120 to byteArrayOf(stop, 0), 121 to byteArrayOf(7, 0)))
    }

    /**
     * Terminal.idle runs after the click so the assertions that follow see what the click caused.
     */
    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        Terminal.idle()
    }

    @Test
    fun stopAndModeCommandsReportTheirResults() {
        start()
        // From stop 7 the previous and next commands below carry 5 and 9, the stops on either side
        // of it in the served route.
        telemetry(stop = 7, geoMatchRoute = false)
        val switch = activity.findViewById<SwitchCompat>(R.id.autoinformerManualMode)
        // Route id 7 from field 121 is shown as number and letter from the served file, "12 А".
        assertTrue(switch.isEnabled && switch.isChecked)
        assertEquals("12 А", activity.findViewById<TextView>(R.id.route).text)

        click(R.id.goToPreviousStop)
        assertEquals("*!AINF STOP,5", String(terminal.expect("*!AINF STOP")))
        terminal.send("*@AINF STOP,OK")
        assertEquals("Остановка успешно изменена", ShadowToast.getTextOfLatestToast())

        click(R.id.goToNextStop)
        assertEquals("*!AINF STOP,9", String(terminal.expect("*!AINF STOP")))
        terminal.send("*@AINF STOP,ERR")
        assertEquals("Не удалось изменить остановку", ShadowToast.getTextOfLatestToast())

        // Unchecking sends MODE,0, and after OK the switch stays off.
        switch.performClick()
        assertEquals("*!AINF MODE,0", String(terminal.expect("*!AINF MODE")))
        terminal.send("*@AINF MODE,OK")
        assertEquals("Режим успешно изменен", ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)

        // Checking sends MODE,1. The ERR answer sends the switch back to off, and with it off the
        // next-stop button is disabled.
        switch.performClick()
        terminal.expect("*!AINF MODE,1")
        terminal.send("*@AINF MODE,ERR")
        assertEquals("Не удалось изменить режим", ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)
        assertFalse(activity.findViewById<Button>(R.id.goToNextStop).isEnabled)

        // Терминал не ответил на смену режима: переключатель и кнопки возвращаются
        switch.performClick()
        // Posted straight on the EventBus, as Ntcb does after its last unanswered send; the toast
        // quotes the text of Packet.changeMode(1).
        EventBus.getDefault().post(NoAnswerFromDeviceEvent(Packet.changeMode(1)))
        Terminal.idle()
        assertFalse(switch.isChecked)
        assertFalse(activity.findViewById<Button>(R.id.goToPreviousStop).isEnabled)
        assertEquals("Устройство не ответило на команду: *!AINF MODE,1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previousStopWrapsAtTheFirstAndNextOnTheRouteGeozoneIsDeparture() {
        start()
        // Stop 5 is the first of the route, so previous wraps to the last, 9. With the route
        // geozone bit set, next gives 0.
        telemetry(stop = 5, geoMatchRoute = true)

        click(R.id.goToPreviousStop)
        assertEquals("*!AINF STOP,9", String(terminal.expect("*!AINF STOP")))
        click(R.id.goToNextStop)
        assertEquals("*!AINF STOP,0", String(terminal.expect("*!AINF STOP")))
    }

    @Test
    fun driverStatusFollowsTheTerminalAndGoesBackWhenRefused() {
        start(withRouteFile = false)
        val spinner = activity.findViewById<MaterialSpinner>(R.id.driverStatus)

        // A *#DDS report ending in 3 selects spinner index 3 without any click.
        terminal.send("*#DDS 1,1,3")
        assertEquals(3, spinner.selectedIndex)

        spinner.pick("Ожидание")
        assertEquals("*!DDS 1,4", String(terminal.expect("*!DDS")))
        terminal.send("*@DDS 1,1,4")
        assertEquals("Статус водителя успешно изменен", ShadowToast.getTextOfLatestToast())
        assertEquals(4, spinner.selectedIndex)

        // An answer whose first number is 2 instead of 1 counts as a refusal. The toast says so
        // and the spinner returns to the last confirmed index, 4.
        spinner.pick("Обед")
        assertEquals("*!DDS 1,10", String(terminal.expect("*!DDS")))
        terminal.send("*@DDS 2,1,10")
        assertEquals("Смена состояния водителя. Команда не может быть выполнена сейчас", ShadowToast.getTextOfLatestToast())
        assertEquals(4, spinner.selectedIndex)

        // Без файла маршрутов ни предыдущую, ни следующую остановку не вычислить: ожидание закрывается
        telemetry(stop = 7, geoMatchRoute = false)
        click(R.id.goToPreviousStop)
        assertEquals("Невозможно изменить остановку", ShadowToast.getTextOfLatestToast())
        // Resetting the toast between clicks means the next assertion can only pass on a toast
        // from the next-stop click.
        ShadowToast.reset()
        click(R.id.goToNextStop)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Невозможно изменить остановку", ShadowToast.getTextOfLatestToast())
    }
}
