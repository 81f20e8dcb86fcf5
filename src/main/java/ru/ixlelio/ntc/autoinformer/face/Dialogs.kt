/*
 * Builds the app's modal dialogs with the MaterialDialogs library: a password prompt that guards
 * the settings screen, and a plain message box for debugging. The password prompt compares typed
 * text against the stored config password and enables the positive button only while they match.
 * Pressing that button hands off to Navigation, which opens the settings screen and finishes the
 * calling activity.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.app.Activity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input

import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage

object Dialogs {

    fun appConfigPassword(activity: Activity, cancel:()->Unit={}) {
        MaterialDialog(activity).show {
            title(null, "Пароль к настройкам приложения")
            cancelOnTouchOutside(false)
            // With both flags off, back presses and outside touches do nothing, so the user has to
            // answer through one of the buttons.
            cancelable(false)
            // Password is checked on every change of the input text
            input(waitForPositiveButton = false) {dialog, text->
                val appConfig=AppConfigStorage.get(activity)
                // The config is reloaded from storage on each keystroke, so the check uses
                // whatever password is stored at that moment. Matching is exact and
                // case-sensitive: "abc" does not unlock a stored "ABC".
                val configPassword=appConfig.appConfigPassword
                val enteredPassword=text.toString()
                if (enteredPassword==configPassword) {
                    dialog.getInputField().error = null
                    dialog.setActionButtonEnabled(WhichButton.POSITIVE, true)
                } else {
                    dialog.getInputField().error = "Неверный пароль"
                    dialog.setActionButtonEnabled(WhichButton.POSITIVE, false)
                }
            }
            // In NtcDisplayActivity the negative button only runs the caller's cancel callback,
            // which does nothing by default, and the activity stays open. In any other activity it
            // finishes the activity.
            if (activity is NtcDisplayActivity) {
                negativeButton(text = "Отмена") {
                    cancel()
                }
            } else {
                negativeButton(text = "Выход") {
                    activity.finish()
                }
            }
            positiveButton(text = "Применить") { dialog ->
                Navigation.goToAppConfigActivity(activity)
            }
        }
    }

    fun debug(activity: Activity, title:String="Отладка", message:String="") {
        MaterialDialog(activity).show {
            title(text = title)
            message(text = message)
            negativeButton(text = "Закрыть")
        }
    }
}
