/*
 * Drives the passenger-transport monitor screen. It shows the current route and the previous,
 * current and next stop by matching the activity's route and stop ids against its geozones list.
 * It also lets the driver switch manual mode, step between stops and change the driver status;
 * each of these sends a Packet through ctx.ntcb. Replies come back as EventBus events, which are
 * handled only between onStart and onStop. Most commands show pleaseWaitDialog until a result or
 * no-answer handler dismisses it, and doNotHandle keeps code-driven switch changes from sending
 * commands. onCreateView must run first, because it sets every lateinit field.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.monitor

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.LogUtils
import com.jaredrummler.materialspinner.MaterialSpinner

import es.dmoral.toasty.Toasty

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.face.PleaseWaitDialog
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity
import ru.ixlelio.ntc.autoinformer.geozones_lst_file.GeozonesLstFile
import ru.ixlelio.ntc.autoinformer.geozones_lst_file.StopTag
import ru.ixlelio.ntc.autoinformer.ntcb.ChangeModeError
import ru.ixlelio.ntc.autoinformer.ntcb.ChangeModeOk
import ru.ixlelio.ntc.autoinformer.ntcb.ChangeStopError
import ru.ixlelio.ntc.autoinformer.ntcb.ChangeStopOk
import ru.ixlelio.ntc.autoinformer.ntcb.DepartureFromCurrentStopError
import ru.ixlelio.ntc.autoinformer.ntcb.DepartureFromCurrentStopOk
import ru.ixlelio.ntc.autoinformer.ntcb.DriverStatusChangeEvent
import ru.ixlelio.ntc.autoinformer.ntcb.DriverStatusEvent
import ru.ixlelio.ntc.autoinformer.ntcb.Mode
import ru.ixlelio.ntc.autoinformer.ntcb.NoAnswerFromDeviceEvent
import ru.ixlelio.ntc.autoinformer.ntcb.Packet
import ru.ixlelio.ntc.autoinformer.ntcb.TelemetryEvent
import ru.ixlelio.ntc.autoinformer.ntcb.flex.Record

class MonitorFragment() : Fragment() {

    /**
     * Host activity holding the shared state this screen reads (telemetry, route and stop ids,
     * geozones file, driver status, manual mode) and the ntcb link that commands go through.
     */
    private lateinit var ctx: PassengerTransportationActivity

    private lateinit var vw: View

    /**
     * Shown before a mode or stop command is sent and dismissed by whichever result or no-answer
     * event arrives.
     */
    private lateinit var pleaseWaitDialog: PleaseWaitDialog
    private lateinit var autoinformerManualModeVw: SwitchCompat
    private lateinit var goToPreviousStopVw: Button
    private lateinit var goToNextStopVw: Button
    private lateinit var driverStatusVw: MaterialSpinner
    // Keeps the switch listener from sending commands while the switch is set in code
    private var doNotHandle: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment is not attached or the host is not a
        // PassengerTransportationActivity.
        ctx = context!! as PassengerTransportationActivity
        // Both layouts are searched for the same view ids below, so each must define all of them.
        vw = if (ctx.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            inflater.inflate(R.layout.fragment_monitor_portrait, container, false)
        } else {
            inflater.inflate(R.layout.fragment_monitor_landscape, container, false)
        }

        pleaseWaitDialog = PleaseWaitDialog(ctx)

        autoinformerManualModeVw = vw.findViewById<SwitchCompat>(R.id.autoinformerManualMode)
        goToPreviousStopVw = vw.findViewById<Button>(R.id.goToPreviousStop)
        goToNextStopVw = vw.findViewById<Button>(R.id.goToNextStop)

        // The spinner and the route header are filled at once, while the stop names are filled
        // only if a telemetry record has already arrived; later records refresh them through
        // onTelemetryEvent.
        setupDriverStatusVw()
        showCurrentRouteInfo()
        ctx.lastReceivedTelemetry?.let { showPreviousCurrentNextStop(it) }

        // When checked the listener sends changeMode(1), otherwise changeMode(0). If ntcb is null
        // nothing is sent and the dialog stays up until some handler dismisses it.
        autoinformerManualModeVw.setOnCheckedChangeListener{ buttonView, isChecked ->
            if (!doNotHandle) {
                LogUtils.d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                pleaseWaitDialog.show()
                ctx.ntcb?.send(Packet.changeMode(if (isChecked) 1 else 0))
            }
        }
        goToPreviousStopVw.setOnClickListener {
            pleaseWaitDialog.show()
            // Uses ctx.lastStopId rather than the telemetry record; a null result means the route
            // or stop is unknown, so the dialog is closed and a warning is shown instead.
            val previousStopId: Int? = getPreviousStopId()
            if (previousStopId != null) {
                ctx.ntcb?.send(Packet.changeStop(previousStopId))
            } else {
                pleaseWaitDialog.dismiss()
                Toasty.warning(ctx, "Невозможно изменить остановку", Toast.LENGTH_LONG, true).show()
            }
        }
        goToNextStopVw.setOnClickListener {
            pleaseWaitDialog.show()
            var sent = false
            // When geoMatchRoute is true the command is changeStop(0); when false it is the
            // computed next stop number. A missing record, a null flag or no next id all leave
            // sent false and end in the warning toast.
            ctx.lastReceivedTelemetry?.let {
                val geoMatchRoute = it.geoMatchRoute

                LogUtils.d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + geoMatchRoute)
                if (geoMatchRoute != null) {
                    if (geoMatchRoute) {
                        ctx.ntcb?.send(Packet.changeStop(0))
                        sent = true
                    } else {
                        val nextStopId: Int? = getNextStopId()
                        if (nextStopId != null) {
                            ctx.ntcb?.send(Packet.changeStop(nextStopId))
                            sent = true
                        }
                    }
                }
            }
            if (!sent) {
                pleaseWaitDialog.dismiss()
                Toasty.warning(ctx, "Невозможно изменить остановку", Toast.LENGTH_LONG, true).show()
            }
        }

        // Applies ctx.manualMode to the controls and clears doNotHandle, so the switch listener
        // acts only after this first state is set.
        mode()

        return vw
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so events arriving while stopped are not delivered to
        // this fragment.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun setupDriverStatusVw() {
        driverStatusVw = vw.findViewById<MaterialSpinner>(R.id.driverStatus)
        // The list position is both the value sent to Packet.driverStatusChange and the index
        // restored from ctx.driverStatus, so this order defines the status numbering, starting at
        // 0.
        driverStatusVw.setItems(
            "н/д", "На вызове", "В рейсе", "Свободен", "Ожидание", "Возвращение", "Резерв",
            "В работе", "Перерыв", "Готовность", "Обед", "Отдых", "Ремонт", "Загрузка",
            "Разгрузка", "Поломка")
        driverStatusVw.setSelectedIndex(ctx.driverStatus)
        // Sent without the wait dialog; the spinner is confirmed or reverted later by
        // onDriverStatusChangeEvent.
        driverStatusVw.setOnItemSelectedListener { view, position, id, item ->
            val packet = Packet.driverStatusChange(ctx, position)
            ctx.ntcb?.send(packet)
        }
    }

    private fun showCurrentRouteInfo() {
        val routeVw = vw.findViewById<TextView>(R.id.route)
        val startStopVw = vw.findViewById<TextView>(R.id.startStop)
        val endStopVw = vw.findViewById<TextView>(R.id.endStop)
        // Placeholders stay when no route id or file is known or no route tag has idAttribute
        // equal to the id; if several match, the last one wins.
        routeVw.text = "н/д"
        startStopVw.text = "н/д"
        endStopVw.text = "н/д"
        val currentRouteId = ctx.currentRouteId
        val geozonesLstFile = ctx.geozonesLstFile
        if (currentRouteId != null && geozonesLstFile != null) {
            geozonesLstFile.routeTagList.forEach {
                if (currentRouteId.toString() == it.idAttribute) {
                    routeVw.text = "${it.numberAttribute} ${it.charAttribute}"
                    startStopVw.text = it.beginAttribute
                    endStopVw.text = it.endAttribute
                }
            }
        }
    }

    /**
     * Fills the three stop labels from the record and the stop list of its route. For stop numbers
     * [5, 7, 9] and stopId 7, previous shows stop 5's title and next shows stop 9's; for stopId 5
     * the previous label keeps its placeholder. Zero or null ids leave all placeholders, and any
     * exception is logged rather than thrown.
     */
    private fun showPreviousCurrentNextStop(record: Record) {
        try {
            val previousStopVw = vw.findViewById<TextView>(R.id.previousStop)
            val currentStopVw = vw.findViewById<TextView>(R.id.currentStop)
            val nextStopVw = vw.findViewById<TextView>(R.id.nextStop)
            previousStopVw.text = "н/д"
            currentStopVw.text = "н/д"
            nextStopVw.text = "н/д"
            val routeId: Short? = record.currentRouteId
            val stopId: Short? = record.lastStopId
            val geozonesLstFile = ctx.geozonesLstFile
            if (routeId != null && routeId != 0.toShort() && stopId != null && stopId != 0.toShort() && geozonesLstFile != null) {
                val stopTags = geozonesLstFile.getStopTagListByRouteId(routeId.toString())

                // A null geoMatchRoute leaves the current stop at its placeholder, while false
                // shows the "in transit" text whatever stopId is.
                record.geoMatchRoute?.let {
                    if (it) {
                        (0..stopTags.size - 1).forEach { k ->
                            if (stopTags[k].numberAttribute == stopId.toString()) {
                                currentStopVw.text = stopTags[k].titleAttribute
                            }
                        }
                    } else {
                        currentStopVw.text = "В пути"
                    }
                }

                val lastIndex: Int = stopTags.lastIndex

                (0..stopTags.size - 1).forEach {
                    if (stopTags[it].numberAttribute == stopId.toString()) {
                        if (it > 0) {
                            previousStopVw.text = stopTags[it - 1].titleAttribute
                        }
                        if (it < lastIndex) {
                            nextStopVw.text = stopTags[it + 1].titleAttribute
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e)
        }
    }

    @Subscribe
    fun onTelemetryEvent(e: TelemetryEvent) {
        showCurrentRouteInfo()
        showPreviousCurrentNextStop(e.record)
    }

    @Subscribe
    fun onDriverStatusEvent(e: DriverStatusEvent) {
        // The device-reported status is only shown here; ctx.driverStatus is not updated by this
        // handler.
        driverStatusVw.setSelectedIndex(e.driverStatus)
    }

    @Subscribe
    fun onDriverStatusChangeEvent(e: DriverStatusChangeEvent) {
        // Result 1 stores the new status. Any other result puts the spinner back to
        // ctx.driverStatus: 2 gives a warning, and 3 or other values give an error.
        if (e.result == 1) {
            ctx.driverStatus = e.driverStatus
            driverStatusVw.setSelectedIndex(e.driverStatus)
            Toasty.success(ctx, "Статус водителя успешно изменен", Toast.LENGTH_SHORT, true).show()
        } else {
            driverStatusVw.setSelectedIndex(ctx.driverStatus)
            when (e.result) {
                2 ->  Toasty.warning(ctx, "Смена состояния водителя. Команда не может быть выполнена сейчас", Toast.LENGTH_SHORT, true).show()
                3 ->  Toasty.error(ctx, "Смена состояния водителя. Ошибка в параметрах", Toast.LENGTH_SHORT, true).show()
                else ->  Toasty.error(ctx, "Смена состояния водителя. Ошибка выполнения команды", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    /**
     * Resets everything to disabled and unchecked, then, if manualMode is known, enables the
     * switch and lets both stop buttons follow it. For example, manualMode false gives an enabled
     * unchecked switch and disabled buttons, while null leaves all disabled. doNotHandle is held
     * true meanwhile so setting isChecked sends nothing.
     */
    private fun mode() {
        doNotHandle = true

        autoinformerManualModeVw.isEnabled = false
        autoinformerManualModeVw.isChecked = false
        goToPreviousStopVw.isEnabled = false
        goToNextStopVw.isEnabled = false

        ctx.manualMode?.let { manualMode ->
            autoinformerManualModeVw.isEnabled = true
            autoinformerManualModeVw.isChecked = manualMode
            goToPreviousStopVw.isEnabled = manualMode
            goToNextStopVw.isEnabled = manualMode
        }

        doNotHandle = false
        pleaseWaitDialog.dismiss()
    }

    @Subscribe
    fun onMode(e: Mode) {
        ctx.runOnUiThread {
            mode()
        }
    }

    @Subscribe
    fun onNoAnswerFromDeviceEvent(e: NoAnswerFromDeviceEvent) {
        ctx.runOnUiThread {

            // Command text follows the first 16 bytes of the packet
            val command = e.packet.data.copyOfRange(16, e.packet.data.size)

            // The user's tap already flipped the switch before the MODE command went out, so
            // inverting it restores the prior state, with doNotHandle set so the listener sends
            // nothing.
            if (String(command, Charsets.UTF_8).contains("*!AINF MODE,")) {
                doNotHandle = true
                autoinformerManualModeVw.isChecked = !autoinformerManualModeVw.isChecked
                goToPreviousStopVw.isEnabled = autoinformerManualModeVw.isChecked
                goToNextStopVw.isEnabled = autoinformerManualModeVw.isChecked
                doNotHandle = false
                pleaseWaitDialog.dismiss()
            } else if (String(command, Charsets.UTF_8).contains("*!AINF STOP 0")) {
                pleaseWaitDialog.dismiss()
            } else if (String(command, Charsets.UTF_8).contains("*!AINF STOP ")) {
                pleaseWaitDialog.dismiss()
            } else {
                pleaseWaitDialog.dismiss()
            }
        }
    }

    @Subscribe
    fun onChangeModeOk(e: ChangeModeOk) {
        ctx.runOnUiThread {
            pleaseWaitDialog.dismiss()
            Toasty.success(ctx, "Режим успешно изменен", Toast.LENGTH_LONG, true).show()
        }
    }

    @Subscribe
    fun onChangeModeError(e: ChangeModeError) {
        ctx.runOnUiThread {
            doNotHandle = true
            autoinformerManualModeVw.isChecked = !autoinformerManualModeVw.isChecked
            goToPreviousStopVw.isEnabled = autoinformerManualModeVw.isChecked
            goToNextStopVw.isEnabled = autoinformerManualModeVw.isChecked
            doNotHandle = false
            pleaseWaitDialog.dismiss()
            Toasty.error(ctx, "Не удалось изменить режим", Toast.LENGTH_LONG, true).show()
        }
    }

    @Subscribe
    fun onChangeStopOk(e: ChangeStopOk) {
        ctx.runOnUiThread {
            pleaseWaitDialog.dismiss()
            Toasty.success(ctx, "Остановка успешно изменена", Toast.LENGTH_LONG, true).show()
        }
    }

    @Subscribe
    fun onChangeStopError(e: ChangeStopError) {
        ctx.runOnUiThread {
            pleaseWaitDialog.dismiss()
            Toasty.error(ctx, "Не удалось изменить остановку", Toast.LENGTH_LONG, true).show()
        }
    }

    @Subscribe
    fun onDepartureFromCurrentStopOk(e: DepartureFromCurrentStopOk) {
        ctx.runOnUiThread {
            pleaseWaitDialog.dismiss()
        }
    }

    @Subscribe
    fun onDepartureFromCurrentStopError(e: DepartureFromCurrentStopError) {
        ctx.runOnUiThread {
            pleaseWaitDialog.dismiss()
        }
    }

    /**
     * Returns the number of the stop before ctx.lastStopId on the current route, wrapping to the
     * last stop when it is the first. For numbers [5, 7, 9]: 7 gives 5 and 5 gives 9. Returns null
     * when ids are zero or null, the file is missing or the stop is not found; a non-numeric stop
     * number makes toInt throw.
     */
    private fun getPreviousStopId(): Int? {
        val currentRouteId: Short? = ctx.currentRouteId
        val lastStopId: Short? = ctx.lastStopId
        val geozonesLstFile: GeozonesLstFile? = ctx.geozonesLstFile
        var stopNumber: String? = null
        if (currentRouteId != null && currentRouteId != 0.toShort() && lastStopId != null && lastStopId != 0.toShort() && geozonesLstFile != null) {
            val stopTags: List<StopTag> = geozonesLstFile.getStopTagListByRouteId(currentRouteId.toString())
            // last is still -1 only while the first element is being checked, so it marks the
            // first stop.
            var last = -1
            stopTags.forEach { current ->
                val i: Int = stopTags.indexOf(current)
                if (lastStopId.toString() == current.numberAttribute) {
                    if (last != -1) {
                        stopNumber = stopTags[i - 1].numberAttribute
                    } else {
                        stopNumber = stopTags.last().numberAttribute
                    }
                }
                last = i
            }
        }
        return stopNumber?.toInt()
    }

    /**
     * Mirror of getPreviousStopId that wraps forward: with [5, 7, 9], 7 gives 9 and 9 gives 5.
     */
    private fun getNextStopId(): Int? {
        val currentRouteId: Short? = ctx.currentRouteId
        val lastStopId: Short? = ctx.lastStopId
        val geozonesLstFile: GeozonesLstFile? = ctx.geozonesLstFile
        var stopNumber: String? = null
        if (currentRouteId != null && currentRouteId != 0.toShort() && lastStopId != null && lastStopId != 0.toShort() && geozonesLstFile != null) {
            val stopTags: List<StopTag> = geozonesLstFile.getStopTagListByRouteId(currentRouteId.toString())
            stopTags.forEach { current ->
                val i: Int = stopTags.indexOf(current)
                if (lastStopId.toString() == current.numberAttribute) {
                    if (i < stopTags.lastIndex) {
                        stopNumber = stopTags[i + 1].numberAttribute
                    } else {
                        stopNumber = stopTags.first().numberAttribute
                    }
                }
            }
        }
        return stopNumber?.toInt()
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the host activity once the fragment is
         * attached.
         */
        fun newInstance(): MonitorFragment {
            return MonitorFragment()
        }
    }
}
