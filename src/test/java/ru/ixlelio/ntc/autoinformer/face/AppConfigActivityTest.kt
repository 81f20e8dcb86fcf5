/*
 * Fills in the settings screen through its real views and checks the saved AppConfig, the next
 * screen, the required-field errors and the confirm-on-back dialog. JUnit creates a new instance
 * for each test, so every test gets a freshly built activity.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import java.io.File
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
import ru.ixlelio.ntc.autoinformer.Terminal.Companion.pick
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfig
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.file_storage.Connection
import ru.ixlelio.ntc.autoinformer.file_storage.MessageChannel
import ru.ixlelio.ntc.autoinformer.file_storage.Skin

/**
 * Экран настроек приложения.
 */
@RunWith(RobolectricTestRunner::class)
class AppConfigActivityTest {

    private val activity = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
    /**
     * Used to show that a failed save writes nothing.
     */
    private val configFile = File(activity.getExternalFilesDir(null), "NTCDisplay/AppConfig.json")

    private fun field(id: Int) = activity.findViewById<TextInputLayout>(id)

    /**
     * editText!! throws if the layout holds no EditText.
     */
    private fun type(id: Int, text: String) = field(id).editText!!.setText(text)

    private fun spinner(id: Int) = activity.findViewById<MaterialSpinner>(id)

    private fun save() {
        activity.findViewById<View>(R.id.saveAppConfig).performClick()
        Terminal.idle()
    }

    @Test
    fun everyFieldIsSavedAndTheAppStartsAgain() {
        type(R.id.appConfigPassword, "1111")
        type(R.id.last6ImeiDegits, "123456")
        type(R.id.passwordForControl, "0000")
        spinner(R.id.skin).pick("Пассажирские перевозки")
        spinner(R.id.connection).pick("USB")
        spinner(R.id.screenOrientation).pick("Горизонтальный 2")

        // The phone field is shown only while "SMS" is the chosen channel.
        val phone = field(R.id.phoneForSmsChannel)
        assertEquals(View.GONE, phone.visibility)
        spinner(R.id.messageChannel).pick("SMS")
        assertEquals(View.VISIBLE, phone.visibility)
        spinner(R.id.messageChannel).pick("Сервер 3")
        assertEquals(View.GONE, phone.visibility)

        // The label follows the slider at once. The same 12 is what the save stores.
        activity.findViewById<Slider>(R.id.telemetryRequestPeriodS).value = 12f
        assertEquals("12 сек.", activity.findViewById<TextView>(R.id.valueOfTelemetryRequestPeriodS).text)
        save()

        // The phone stays "" because the channel ends as SERVER_3. "Горизонтальный 2" comes back
        // as SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        assertEquals(
            AppConfig("1111", "123456", Skin.PASSENGER_TRANSPORTATION, Connection.USB, "0000", MessageChannel.SERVER_3,
                "", 12, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
            AppConfigStorage.get(activity)
        )
        // A successful save starts MainActivity and finishes this screen.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun requiredFieldsAreCheckedInTurn() {
        val required = "Поле обязательно для заполнения"
        // Each save reports only the first empty required field, so fields are filled one by one
        // to reach the next error.
        save()
        assertEquals(required, field(R.id.appConfigPassword).error)

        type(R.id.appConfigPassword, "1111")
        save()
        assertEquals(required, field(R.id.last6ImeiDegits).error)

        type(R.id.last6ImeiDegits, "123456")
        spinner(R.id.messageChannel).pick("SMS")
        save()
        assertEquals(required, field(R.id.phoneForSmsChannel).error)
        // Since the phone is still empty, the config file is never written and the screen stays
        // open.
        assertFalse(configFile.exists())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backAsksToConfirm() {
        // Back alone does not finish the screen. Only the dialog's positive button does.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }
}
