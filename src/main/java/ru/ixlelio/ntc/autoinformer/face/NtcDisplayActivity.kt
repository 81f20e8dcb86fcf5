/*
 * Base screen that keeps the display on, loads the app configuration and shows a blocking
 * connection dialog while it auto-connects over Bluetooth or USB, chosen by that configuration.
 * When the link opens, it wraps the connection in an Ntcb and runs a timed startup sequence on a
 * background coroutine, then dismisses the dialog. A close or error cancels that sequence, drops
 * the Ntcb and shows the dialog again. Incoming bytes go to Ntcb.parse on the UI thread. Device
 * events arrive over the default EventBus while the activity is started; the handlers store their
 * values in public fields and pass telemetry on to open hooks that subclasses override.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.blankj.utilcode.util.LogUtils

import es.dmoral.toasty.Toasty

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.connection.Connectable
import ru.ixlelio.ntc.autoinformer.connection.ConnectionEventListener
import ru.ixlelio.ntc.autoinformer.connection.Connections
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfig
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.file_storage.Connection
import ru.ixlelio.ntc.autoinformer.geozones_lst_file.GeozonesLstFile
import ru.ixlelio.ntc.autoinformer.geozones_lst_file.GeozonesLstFileParser
import ru.ixlelio.ntc.autoinformer.ntcb.DriverStatusEvent
import ru.ixlelio.ntc.autoinformer.ntcb.GEOZONES_LST
import ru.ixlelio.ntc.autoinformer.ntcb.Mode
import ru.ixlelio.ntc.autoinformer.ntcb.NoAnswerFromDeviceEvent
import ru.ixlelio.ntc.autoinformer.ntcb.Ntcb
import ru.ixlelio.ntc.autoinformer.ntcb.Packet
import ru.ixlelio.ntc.autoinformer.ntcb.PasswordForControlRequiredEvent
import ru.ixlelio.ntc.autoinformer.ntcb.ReadFileFromSdOkEvent
import ru.ixlelio.ntc.autoinformer.ntcb.SdErrorEvent
import ru.ixlelio.ntc.autoinformer.ntcb.SdOperation
import ru.ixlelio.ntc.autoinformer.ntcb.TelemetryEvent
import ru.ixlelio.ntc.autoinformer.ntcb.WrongPasswordForControlEvent
import ru.ixlelio.ntc.autoinformer.ntcb.flex.CellularNetworkStatus
import ru.ixlelio.ntc.autoinformer.ntcb.flex.Record

/**
 * Open so subclasses draw the display by overriding the empty hooks and reading the public fields
 * below.
 */
open class NtcDisplayActivity : AppCompatActivity() {

    private var battery: Battery? = null

    private var clock: Clock? = null

    /**
     * Set once in setupConnection and released in onDestroy; the Ntcb built in onOpened sends
     * through it.
     */
    private var connection: Connectable? = null

    /**
     * Shown from onCreate, shown again on every close or error, and set to null in onDestroy so
     * later callbacks find nothing to show.
     */
    private var connectionDialog: MaterialDialog? = null

    /**
     * Kept so onClosed and onError can cancel a startup sequence that is still running.
     */
    private var startupRequests: Job? = null

    /**
     * Non-null only from onOpened until the link closes, fails or the activity is destroyed. Every
     * use goes through ?. so sends made without a link do nothing.
     */
    var ntcb: Ntcb? = null

    /**
     * Assigned first thing in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appConfig: AppConfig

    /**
     * Stays 0 until the first DriverStatusEvent arrives.
     */
    var driverStatus: Int = 0

    /**
     * Null until a telemetry record carries a mode; after that it keeps the last non-null value.
     */
    var manualMode: Boolean? = null

    var lastReceivedTelemetry: Record? = null

    var lastStopId: Short? = null

    var currentRouteId: Short? = null

    var geozonesLstFile: GeozonesLstFile? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)

        // Loaded before the orientation and connection setup because both read it.
        appConfig = AppConfigStorage.get(this)

        requestedOrientation = appConfig.screenOrientation

        // The dialog must exist before setupConnection, because the connection callbacks dismiss
        // and show it.
        setupConnectionDialog()

        setupConnection()
    }

    override fun onDestroy() {
        super.onDestroy()

        battery?.off()

        clock?.off()

        connectionDialog?.dismiss()
        connectionDialog = null

        // The Ntcb is released before the connection it writes to.
        ntcb?.cleanUp()
        ntcb = null

        connection?.cleanUp()
        connection = null
    }

    override fun onStart() {
        super.onStart()
        // Events are delivered only between onStart and onStop, so none reach this activity while
        // it is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onBackPressed() {
        // Back does not close the screen directly; only the "Да" button calls finish.
        MaterialDialog(this)
            .title(text = "Подтверждение")
            .message(text = "Вы уверены, что хотите выйти?")
            .negativeButton(text = "Нет")
            .positiveButton(text = "Да") { finish() }
            .show()
    }

    @Deprecated("")
    private fun setupBattery() {
        // Battery callbacks are moved to the UI thread before the hook runs, so an override may
        // touch views.
        battery =
            Battery(this, object : Battery.BatteryListener {
                override fun onBatteryLevel(batteryLevel: String) {
                    runOnUiThread {
                        this@NtcDisplayActivity.onBatteryLevel(batteryLevel)
                    }
                }
            }).also {
                it.on()
            }
    }

    @Suppress("DEPRECATION")
    @Deprecated("")
    protected open fun onBatteryLevel(batteryLevel: String) {
    }

    @Suppress("DEPRECATION")
    @Deprecated("")
    private fun setupClock() {
        // Clock callbacks are moved to the UI thread in the same way as the battery callbacks.
        clock =
            Clock(object : Clock.ClockListener {
                override fun onDateTime(time: String, date: String) {
                    runOnUiThread {
                        this@NtcDisplayActivity.onDateTime(time, date)
                    }
                }
            }).also {
                it.on()
            }
    }

    @Suppress("DEPRECATION")
    @Deprecated("")
    protected open fun onDateTime(time: String, date: String) {
    }

    private fun setupConnectionDialog() {
        // The dialog cannot be cancelled, so the only ways out are the two buttons. The settings
        // button asks for the config password and passes a callback that shows this dialog again.
        connectionDialog = MaterialDialog(this)
            .title(text = "Поиск и подключение устройства")
            .negativeButton(text = "Выход") {
                this@NtcDisplayActivity.finish()
            }
            .positiveButton(text = "Перейти в настройки") {
                Dialogs.appConfigPassword(this@NtcDisplayActivity) {
                    connectionDialog?.show()
                }
            }
            .customView(viewRes = R.layout.dialog_progress_indeterminate)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .also {
                it.show()
            }
    }

    private fun setupConnection() {
        // Each callback runs its body through runOnUiThread, so ntcb and startupRequests are only
        // changed on the main thread.
        val connectionEventListener =
            object : ConnectionEventListener {
                override fun onOpened() {
                    runOnUiThread {
                        connection?.also {
                            // An Ntcb is created only if a connection object exists.
                            ntcb = Ntcb(it, this@NtcDisplayActivity)
                        }
                        // Initial requests to the device, then the connection dialog is closed.
                        // A drop before they finish cancels them.
                        startupRequests = GlobalScope.launch(Dispatchers.IO) {
                            // The delays total 1000+1000+500+3000 = 5500 ms, so the dialog closes
                            // about 5.5 s after opening plus the time the sends take. Each step
                            // reads ntcb afresh, so once it is nulled any remaining step does
                            // nothing.
                            ntcb?.send(Packet.telemetry())
                            delay(1000)
                            ntcb?.readGeozonesLstFileFromSd()
                            delay(1000)
                            ntcb?.send(Packet.driverStatus(this@NtcDisplayActivity))
                            delay(500)
                            ntcb?.startTelemetry(appConfig.telemetryRequestPeriodS)
                            delay(3000)
                            connectionDialog?.dismiss()
                        }
                    }
                }

                override fun onClosed() {
                    runOnUiThread {
                        // Cancelling first stops the sequence at its next delay before ntcb is
                        // cleared and the dialog returns.
                        startupRequests?.cancel()
                        ntcb?.cleanUp()
                        ntcb = null
                        connectionDialog?.show()
                    }
                }

                override fun onError() {
                    runOnUiThread {
                        startupRequests?.cancel()
                        ntcb?.cleanUp()
                        ntcb = null
                        connectionDialog?.show()
                    }
                }

                override fun onData(data: ByteArray) {
                    runOnUiThread {
                        // A parse failure shows a debug dialog instead of crashing, and later
                        // chunks are still passed to the parser.
                        try {
                            ntcb?.parse(data)
                        } catch (e: Exception) {
                            val title = "Ошибка при разборе данных от устройства"
                            LogUtils.e(title, e)
                            Dialogs.debug(
                                this@NtcDisplayActivity,
                                "Ошибка приложения",
                                "Ошибка при разборе данных от устройства: ${e.message}"
                            )
                        }
                    }
                }
            }

        // This when has no else branch, so adding a Connection value breaks compilation until it
        // is handled here.
        connection =
            when (appConfig.connection) {
                Connection.BLUETOOTH -> Connections.bluetoothAutoConnection(
                    this, connectionEventListener
                )

                Connection.USB -> Connections.usbAutoConnection(
                    this, connectionEventListener
                )
            }
    }

    @Subscribe
    fun onNoAnswerFromDeviceEvent(e: NoAnswerFromDeviceEvent) {
        // For example, a 20-byte packet shows its last 4 bytes decoded as UTF-8.
        runOnUiThread {
            // The command text follows the 16-byte packet header
            Toasty.warning(
                this, "Устройство не ответило на команду: ${e.packet.data
                    .copyOfRange(16, e.packet.data.size)
                    .toString(Charsets.UTF_8)}", Toast.LENGTH_LONG, true
            ).show()
        }
    }

    @Subscribe
    fun onPasswordForControlRequiredEvent(e: PasswordForControlRequiredEvent) {
        // The device's password request is answered at once with the password stored in the
        // configuration, without asking the user.
        ntcb?.send(Packet.passwordForControl(appConfig.passwordForControl))
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onWrongPasswordForControlEvent(e: WrongPasswordForControlEvent) {
        // This dialog cannot be dismissed; the typed text is sent as the new control password when
        // the user submits it.
        MaterialDialog(this)
            .title(text = "Неверный пароль для управления по Bluetooth и USB")
            .input { _, passwordForControl ->
                ntcb?.send(Packet.passwordForControl(passwordForControl.toString()))
            }
            .positiveButton(text = "Отправить")
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .show()
    }

    @Subscribe
    fun onDriverStatusEvent(e: DriverStatusEvent) {
        driverStatus = e.driverStatus
    }

    // The tabs subscribe before the activity (their onStart runs inside super.onStart), so the
    // priority makes the stored route, stop and mode current before the tabs read them.
    @Subscribe(priority = 1)
    fun onTelemetryEvent(e: TelemetryEvent) {
        // The whole record is kept so subclasses can read any telemetry field later.
        lastReceivedTelemetry = e.record

        e.record.apply {
            // Only non-null values overwrite the stored ones, so a record without a stop, route or
            // mode keeps the earlier values.
            lastStopId?.also {
                this@NtcDisplayActivity.lastStopId = it
            }
            currentRouteId?.also {
                this@NtcDisplayActivity.currentRouteId = it
            }
            manualMode?.also {
                this@NtcDisplayActivity.manualMode = it
            }

            // This posts the record's own mode, which can be null even though the field above
            // keeps its last non-null value.
            EventBus.getDefault().post(Mode(e.record.manualMode))

            // With the default EventBus thread mode, these hooks run on the thread that posted the
            // telemetry event, not necessarily the UI thread.
            onMainPowerSupply(mainPowerSupply)
            onNumberOfSatellites(navigationValid, numberOfSatellites)
            onGsmLevel(cellularNetworkState, gsmLevel)
            onServer1Connected(server1Connected)
        }
    }

    /**
     * All four hooks are empty by default and receive nullable values straight from the record.
     */
    open fun onMainPowerSupply(mainPowerSupply: Double?) {
    }

    open fun onNumberOfSatellites(
        navigationValid: Boolean?,
        numberOfSatellites: Int?
    ) {
    }

    open fun onGsmLevel(
        cellularNetworkState: CellularNetworkStatus?,
        gsmLevel: Int?
    ) {
    }

    open fun onServer1Connected(server1Connected: Boolean?) {
    }

    @Subscribe
    fun onReadFileFromSdOkEvent(e: ReadFileFromSdOkEvent) {
        // Only the GEOZONES.LST read is handled; other file names are ignored.
        if (e.name == GEOZONES_LST) {
            try {
                // If parsing fails, the assignment does not happen and the previously parsed file
                // stays in place.
                geozonesLstFile = GeozonesLstFileParser.parse(e.dataHex)
                LogUtils.d(geozonesLstFile)
            } catch (e: Exception) {
                val title = "Ошибка парсинга файла GEOZONES.LST"
                LogUtils.e(title, e)
                Dialogs.debug(this, title, e.message ?: "")
            }
        }
    }

    @Subscribe
    fun onSdErrorEvent(e: SdErrorEvent) {
        // This when covers every SdOperation value and has no else branch, so a new operation must
        // be added here.
        val semantic = when (e.sdOperation) {
            SdOperation.OPEN_FILE_FOR_READING -> "Ошибка открытия файла на SD-карте"

            SdOperation.READ_FILE -> "Ошибка чтения файла из SD-карты"

            SdOperation.CLOSE_FILE -> "Ошибка закрытия файла на SD-карте"
        }
        // The error code is matched as an exact string, so "3a" in lower case falls through to the
        // unknown-code text.
        val code = when (e.error) {
            "10" -> "Команда не может быть выполнена, т.к. не завершено выполнение предыдущей команды"
            "20" -> "Получен параметр команды задан не верно"
            "30" -> "Файл/каталог не найден"
            "31" -> "Путь к файлу/каталог задан неверно"
            "32" -> "Недостаточно свободного места на диске или файл/каталог защищён от записи"
            "33" -> "Файл/каталог уже существует"
            "34" -> "Для выполнения операции требуется файл/каталог"
            "35" -> "Операция не соответствует политике работы с файлом/каталогом"
            "36" -> "Открыто слишком много файлов"
            "37" -> "Диск защищён от записи"
            "38" -> "Номер диска задан неверно"
            "39" -> "На диске отсутствует файловая система"
            "3A" -> "Ошибка работы диска (возможно диск повреждён)"
            "3B" -> "Ошибка работы диска (возможно диск отсутствует)"
            "3C" -> "Время выполнения операции превысило стандартный интервал"
            "3D" -> "Недостаточно ресурсов для завершения операции"
            "40" -> "Внутренняя ошибка модуля"
            else -> "Неизвестный код ошибки"
        }
        // The failed operation becomes the dialog title and the code's meaning becomes its
        // message.
        Dialogs.debug(this, semantic, code)
    }

}
