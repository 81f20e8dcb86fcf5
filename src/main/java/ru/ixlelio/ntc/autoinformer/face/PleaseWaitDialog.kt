/*
 * Wraps one non-cancelable MaterialDialog that shows the please_wait_dialog layout and is built
 * once in init. show and dismiss check isShowing first, so repeated calls are harmless and the
 * same instance can be shown again.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView

import ru.ixlelio.ntc.autoinformer.R

class PleaseWaitDialog(context: Context) {

    private val dialog: MaterialDialog

    init {
        dialog=MaterialDialog(context)
        dialog.customView(viewRes = R.layout.please_wait_dialog)
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
    }

    fun show() {
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isShowing()=dialog.isShowing


}
