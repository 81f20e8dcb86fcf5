/*
 * Lets the user edit the app settings on one screen. onCreate loads an AppConfig from
 * AppConfigStorage and binds every view. Each setup method then copies the stored value into its
 * view and attaches a listener that writes later changes straight back into that same appConfig
 * object. Nothing is written to storage until the save button passes its required-field checks. At
 * that point AppConfigStorage.save stores the whole object and the user is sent to the main
 * screen. The setup calls depend on both appConfig and all the view fields, so they must run after
 * those assignments.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.LogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner

import es.dmoral.toasty.Toasty

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfig
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.file_storage.Connection
import ru.ixlelio.ntc.autoinformer.file_storage.MessageChannel
import ru.ixlelio.ntc.autoinformer.file_storage.Skin

class AppConfigActivity : AppCompatActivity() {

    /**
     * The single mutable settings object that every view listener writes into and that the save
     * button validates and persists.
     */
    private lateinit var appConfig: AppConfig

    private lateinit var appConfigPasswordVw: TextInputLayout
    private lateinit var last6ImeiDegitsVw: TextInputLayout
    private lateinit var skinVw: MaterialSpinner
    private lateinit var connectionVw: MaterialSpinner
    private lateinit var passwordForControlVw: TextInputLayout
    private lateinit var messageChannelVw: MaterialSpinner
    private lateinit var phoneForSmsChannelVw: TextInputLayout
    private lateinit var telemetryRequestPeriodSVw: Slider
    private lateinit var valueOfTelemetryRequestPeriodSVw: TextView
    private lateinit var screenOrientationVw: MaterialSpinner

    private lateinit var saveAppConfigVw: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_config)
        // This load must come before the setup calls below, because every one of them reads
        // appConfig to fill its view.
        appConfig = AppConfigStorage.get(this)
        appConfigPasswordVw = findViewById(R.id.appConfigPassword)
        last6ImeiDegitsVw = findViewById(R.id.last6ImeiDegits)
        skinVw = findViewById(R.id.skin)
        connectionVw = findViewById(R.id.connection)
        passwordForControlVw = findViewById(R.id.passwordForControl)
        messageChannelVw = findViewById(R.id.messageChannel)
        phoneForSmsChannelVw = findViewById(R.id.phoneForSmsChannel)
        telemetryRequestPeriodSVw = findViewById(R.id.telemetryRequestPeriodS)
        valueOfTelemetryRequestPeriodSVw = findViewById(R.id.valueOfTelemetryRequestPeriodS)
        screenOrientationVw = findViewById(R.id.screenOrientation)
        saveAppConfigVw = findViewById(R.id.saveAppConfig)

        setupAppConfigPasswordVw()
        setupLast6ImeiDegitsVw()
        setupSkinVw()
        setupConnectionVw()
        setupPasswordForControlVw()
        setupMessageChannelVw()
        // This call sets the phone field's first visibility from the stored channel, while the
        // message channel listener changes it later.
        setupPhoneForSmsChannelVw()
        setupTelemetryRequestPeriodSVw()
        setupScreenOrientationVw()
        setupSaveAppConfigVw()
    }

    /**
     * super is not called, so the back button only closes the screen through the dialog's "Да"
     * button, and finish() there does not call AppConfigStorage.save.
     */
    override fun onBackPressed() {
        MaterialDialog(this)
            .title(text = "Подтверждение")
            .message(text = "Вы уверены, что хотите выйти?")
            .negativeButton(text = "Нет")
            .positiveButton(text = "Да") { finish() }
            .show()
    }

    private fun setupAppConfigPasswordVw() {
        // The text is set before the watcher is attached, so the initial fill does not count as a
        // user edit. If the layout has no EditText, both steps are skipped.
        appConfigPasswordVw.editText?.setText(appConfig.appConfigPassword)
        appConfigPasswordVw.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // onTextChanged fires on every keystroke, so appConfig always holds the field's
            // current text rather than only the text at save time.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                appConfig.appConfigPassword = s.toString()
            }
        })
    }

    private fun setupLast6ImeiDegitsVw() {
        last6ImeiDegitsVw.editText?.setText(appConfig.last6ImeiDegits)
        last6ImeiDegitsVw.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                appConfig.last6ImeiDegits = s.toString()
            }
        })
    }

    private fun setupSkinVw() {
        skinVw.setItems("Не установлен", "Пассажирские перевозки")
        // The spinner index comes from the enum ordinal and goes back through an explicit mapping,
        // so the items must stay in the same order as Skin. For example, item 1 must match
        // PASSENGER_TRANSPORTATION both ways.
        skinVw.selectedIndex = appConfig.skin.ordinal
        skinVw.setOnItemSelectedListener { _, position, _, _ ->
            appConfig.skin = if (position == 1) Skin.PASSENGER_TRANSPORTATION else Skin.NOT_SET
        }
    }

    private fun setupConnectionVw() {
        connectionVw.setItems("Bluetooth", "USB")
        // The same ordinal round trip applies here: BLUETOOTH must be ordinal 0 and USB ordinal 1,
        // matching the item order.
        connectionVw.selectedIndex = appConfig.connection.ordinal
        connectionVw.setOnItemSelectedListener { _, position, _, _ ->
            appConfig.connection = if (position == 0) Connection.BLUETOOTH else Connection.USB
        }
    }

    private fun setupPasswordForControlVw() {
        passwordForControlVw.editText?.setText(appConfig.passwordForControl)
        passwordForControlVw.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                appConfig.passwordForControl = s.toString()
            }
        })
    }

    private fun setupMessageChannelVw() {
        messageChannelVw.setItems("Сервер 1", "Сервер 2", "Сервер 3", "Сервер 4 (RCS/DRC)", "SMS", "USB")
        // The ordinal picks the item, and the when below maps the position back. Adding a channel
        // therefore means changing the items, the enum order and that when together. For example,
        // SMS is item 4 both ways.
        messageChannelVw.selectedIndex = appConfig.messageChannel.ordinal
        messageChannelVw.setOnItemSelectedListener { _, position, _, _ ->
            if (position == 4) {
                phoneForSmsChannelVw.visibility = View.VISIBLE
            } else {
                phoneForSmsChannelVw.visibility = View.GONE
            }

            // Any position outside 1 to 5 falls to SERVER_1, which is item 0.
            appConfig.messageChannel = when (position) {
                1 -> MessageChannel.SERVER_2
                2 -> MessageChannel.SERVER_3
                3 -> MessageChannel.SERVER_4_RCS_OR_DRC
                4 -> MessageChannel.SMS
                5 -> MessageChannel.USB
                else -> MessageChannel.SERVER_1
            }
        }
    }

    private fun setupPhoneForSmsChannelVw() {
        phoneForSmsChannelVw.editText?.setText(appConfig.phoneForSmsChannel)
        // The first visibility uses the same rule as the message channel listener, so the field
        // shows correctly before the user touches the spinner.
        if (appConfig.messageChannel == MessageChannel.SMS) {
            phoneForSmsChannelVw.visibility = View.VISIBLE
        } else {
            phoneForSmsChannelVw.visibility = View.GONE
        }
        phoneForSmsChannelVw.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                appConfig.phoneForSmsChannel = s.toString()
            }
        })
    }

    private fun setupTelemetryRequestPeriodSVw() {
        telemetryRequestPeriodSVw.value = appConfig.telemetryRequestPeriodS.toFloat()
        // The initial label shows whole seconds, as the listener below does.
        valueOfTelemetryRequestPeriodSVw.text = "${appConfig.telemetryRequestPeriodS} сек."
        telemetryRequestPeriodSVw.addOnChangeListener { _, value, _ ->
            val intValue = value.toInt()
            appConfig.telemetryRequestPeriodS = intValue
            valueOfTelemetryRequestPeriodSVw.text = "$intValue сек."
        }
    }

    private fun setupScreenOrientationVw() {
        // Spinner order: portrait, landscape, reverse landscape
        screenOrientationVw.setItems("Вертикальный", "Горизонтальный 1", "Горизонтальный 2")
        // Any stored orientation other than the two landscape constants, portrait included, shows
        // as item 0.
        screenOrientationVw.selectedIndex = when (appConfig.screenOrientation) {
            SCREEN_ORIENTATION_LANDSCAPE -> 1
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 2
            else -> 0
        }
        // Item 0 always writes SCREEN_ORIENTATION_PORTRAIT, so picking it replaces any other
        // stored orientation with portrait.
        screenOrientationVw.setOnItemSelectedListener { _, position, _, _ ->
            appConfig.screenOrientation = when (position) {
                1 -> SCREEN_ORIENTATION_LANDSCAPE
                2 -> SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    private fun setupSaveAppConfigVw() {
        saveAppConfigVw.setOnClickListener {
            // The checks run in order and stop at the first failure, so only one field is flagged
            // per click. For example, if both the password and IMEI fields are empty, only the
            // password field gets the error and nothing is saved.
            when {
                appConfig.appConfigPassword.isEmpty() -> {
                    appConfigPasswordVw.error = "Поле обязательно для заполнения"
                }

                appConfig.last6ImeiDegits.isEmpty() -> {
                    last6ImeiDegitsVw.error = "Поле обязательно для заполнения"
                }

                // The phone number is required only when SMS is the chosen channel; for any other
                // channel an empty phone still passes.
                appConfig.messageChannel == MessageChannel.SMS && appConfig.phoneForSmsChannel.isEmpty() -> {
                    phoneForSmsChannelVw.error = "Поле обязательно для заполнения"
                }

                else -> {
                    // Only a successful save sends the user to the main screen; after a failure the
                    // edits stay on this screen.
                    if (AppConfigStorage.save(this, appConfig)) {
                        LogUtils.d("Настройки приложения сохранены: $appConfig")
                        Navigation.goToMainActivity(this)
                    } else {
                        LogUtils.e("Не удалось сохранить настройки приложения: $appConfig")
                        Toasty.error(this, "Не удалось сохранить настройки", Toast.LENGTH_LONG, true).show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns an explicit intent for this screen; the caller is the one who starts it.
         */
        fun getIntent(context: Context): Intent = Intent(context, AppConfigActivity::class.java)
    }
}
