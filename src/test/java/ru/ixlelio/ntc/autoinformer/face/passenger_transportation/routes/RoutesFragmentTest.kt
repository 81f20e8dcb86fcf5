/*
 * Robolectric test of the routes tab, run with the geozones file served and telemetry reporting
 * route 7. Switching the bottom navigation to routes shows the route name and its three stops.
 * Picking another route in the list dialog sends an AINF ROUTE command, and a NOROUTE answer opens
 * a result dialog.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.routes

import android.view.View
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.Terminal
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity

/**
 * Вкладка «Маршруты» - текущий маршрут, его остановки и смена маршрута.
 */
@RunWith(RobolectricTestRunner::class)
class RoutesFragmentTest {

    private val terminal = Terminal().apply { saveConfig() }

    @After
    fun tearDown() = terminal.stop()

    @Test
    fun showsCurrentRouteAndChangesItFromTheRouteList() {
        val activity = terminal.start(PassengerTransportationActivity::class.java).get()
        terminal.serveGeozones()
        // Only field 121 is sent, route id 7 as two little-endian bytes, which the tab looks up in
        // the served file.
        terminal.send(Terminal.telemetry(121 to byteArrayOf(7, 0)))
        activity.findViewById<BottomNavigationView>(R.id.navbar).selectedItemId = R.id.routes
        Terminal.idle()

        val content = activity.findViewById<View>(R.id.content)
        assertTrue(Terminal.texts(content).containsAll(listOf("12 А", "Вокзал", "Рынок")))
        val stops = activity.findViewById<ListView>(R.id.stopList).adapter
        assertEquals(listOf("Вокзал", "Школа", "Рынок"), (0 until stops.count).map { stops.getItem(it) })

        activity.findViewById<View>(R.id.showRouteListDialog).performClick()
        val routes = ShadowDialog.getLatestDialog() as MaterialDialog
        // Index 1 of the route list is the route named 3Б, as the expected command shows.
        routes.checkItem(1)
        routes.getActionButton(WhichButton.POSITIVE).performClick()
        // Compared as windows-1251 bytes because the route name holds a Cyrillic letter, so the
        // command must go out in that encoding.
        assertArrayEquals("*!AINF ROUTE,3Б".toByteArray(charset("windows-1251")), terminal.expect("*!AINF ROUTE"))

        // NOROUTE is shown as "Маршрут не найден" in a dialog titled with the change result.
        terminal.send("*@AINF ROUTE,NOROUTE")
        assertTrue(Terminal.texts(ShadowDialog.getLatestDialog()).containsAll(
            listOf("Результат смены маршрута", "Маршрут не найден")))
    }
}
