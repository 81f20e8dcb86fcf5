/*
 * Shows the current route, its first and last stops and its stop list. The data comes from the
 * host activity's geozone file, looked up by the activity's current route id. A button opens a
 * single-choice list of all routes, and choosing one sends a route change packet through the
 * activity's ntcb link. The device's reply arrives as a RouteChangeEvent over EventBus and is
 * shown in a dialog, while each TelemetryEvent redraws the route info. Events are received only
 * between onStart and onStop.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.routes

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton
import com.mcxiaoke.koi.ext.quickAdapterOf
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.face.Dialogs
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity
import ru.ixlelio.ntc.autoinformer.ntcb.Packet
import ru.ixlelio.ntc.autoinformer.ntcb.RouteChangeEvent
import ru.ixlelio.ntc.autoinformer.ntcb.TelemetryEvent

class RoutesFragment : Fragment() {

    /**
     * Set in onCreateView by casting the context, so the fragment must be hosted by
     * PassengerTransportationActivity or the cast throws.
     */
    internal lateinit var ctx: PassengerTransportationActivity
    private lateinit var vw: View

    companion object {

        fun newInstance() = RoutesFragment()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        ctx = context as PassengerTransportationActivity

        // Only an explicit portrait request gets the portrait layout; any other value, including
        // unspecified, gets the landscape one, so both layouts need the same view ids.
        vw = when (ctx.requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                inflater.inflate(R.layout.fragment_routes_portrait, container, false)
            }
            else -> {
                inflater.inflate(R.layout.fragment_routes_landscape, container, false)
            }
        }

        // Both calls read vw, so they must run after inflation.
        showCurrentRouteInfo()
        setupShowRouteListDialogVw()

        return vw
    }

    override fun onStart() {
        super.onStart()
        // Registering only while started keeps the subscriber methods from touching vw while the
        // fragment is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Fields are first reset to the placeholder and an empty list, so a null route id, a missing
     * geozone file or no matching route tag leaves nothing stale on screen.
     */
    private fun showCurrentRouteInfo() {
        val routeView = this.vw.findViewById<TextView>(R.id.route)
        val startStopView = this.vw.findViewById<TextView>(R.id.startStop)
        val endStopView = this.vw.findViewById<TextView>(R.id.endStop)
        val stopListView = this.vw.findViewById<ListView>(R.id.stopList)
        routeView.text = "н/д"
        startStopView.text = "н/д"
        endStopView.text = "н/д"
        stopListView.adapter = this.ctx.quickAdapterOf(R.layout.item_stop_list) { vh, stop: String -> vh.setText(R.id.stop, stop) }.also {
            it.addAll(listOf())
        }

        val routeId = this.ctx.currentRouteId
        val zonesFile = this.ctx.geozonesLstFile

        if (routeId != null && zonesFile != null) zonesFile.routeTagList.forEach {
            // Ids are compared as strings, so route id 12 matches idAttribute "12" but not "012".
            if (routeId.toString() == it.idAttribute) {
                routeView.text = "${it.numberAttribute} ${it.charAttribute}"
                startStopView.text = it.beginAttribute
                endStopView.text = it.endAttribute
                // Stops that belong to the current route
                stopListView.adapter = this.ctx.quickAdapterOf(R.layout.item_stop_list) { vh, stop: String -> vh.setText(R.id.stop, stop) }.also {
                    // Stops are picked by matching routeid against the same string, and stops with
                    // a null title become empty rows.
                    it.addAll(zonesFile.stopTagList.filter { zone ->
                        routeId.toString() == zone.routeid
                    }.map { zone ->
                        zone.titleAttribute.orEmpty()
                    })

                }
            }
        }
    }

    private fun setupShowRouteListDialogVw() {
        vw.findViewById<MaterialButton>(R.id.showRouteListDialog).setOnClickListener {
            val routeItems = mutableListOf<String>()
            // Items keep the order of routeTagList, so the dialog index maps back to the same
            // route tag on selection. A missing geozone file gives an empty list.
            ctx.geozonesLstFile?.routeTagList?.forEach { routeItems.add("${it.numberAttribute} ${it.charAttribute} (${it.beginAttribute} - ${it.endAttribute})") }

            // Nothing is sent if the route or ntcb is null, and a missing number or char is sent
            // as an empty string.
            MaterialDialog(ctx).title(text = "Список маршрутов").show {
                // Selecting a route sends a route change command to the device
                listItemsSingleChoice(items = routeItems,
                        selection = { _, index, _ ->
                            val route = ctx.geozonesLstFile?.routeTagList?.get(index)
                            if (route != null) ctx.ntcb?.send(Packet.routeChange(routeNumber = route.numberAttribute.orEmpty(), routeChar = route.charAttribute.orEmpty()))
                        }
                )
                positiveButton(text = "Сменить маршрут")
            }
        }
    }

    @Subscribe
    fun onRouteChangeEvent(e: RouteChangeEvent) {
        // Known result codes get specific messages, and any other code shows a generic error.
        Dialogs.debug(ctx, "Результат смены маршрута", when (e.result) {
            "OK" -> "Команда выполнена успешно"
            "BUSY" -> "Команда не может быть выполнена, т.к. не завершено выполнение предыдущей команды"
            "NOROUTE" -> "Маршрут не найден"
            "INVALIDROUTE" -> "Маршрут сформирован неправильно"
            "NOZONES" -> "Не удалось загрузить список остановок"
            else -> "Возникла ошибка"
        })
    }

    @Subscribe
    fun onTelemetryEvent(e: TelemetryEvent) {
        // Re-reads the activity's state on every telemetry event, so a change of currentRouteId
        // appears on the next event.
        showCurrentRouteInfo()
    }
}
