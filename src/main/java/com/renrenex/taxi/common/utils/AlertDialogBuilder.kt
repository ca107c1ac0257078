/*
 * Builds a platform dialog with an OK button and an optional Cancel button, and passes the button
 * pressed to an optional callback. Both shorter show overloads pass a null title; the shortest
 * also uses a lone OK button and no callback.
 */
package com.renrenex.taxi.common.utils

import android.app.AlertDialog
import android.content.Context
import com.renrenex.taxi.common.R
import com.renrenex.taxi.common.interfaces.AlertDialogEvent

/** Shows a message in a platform dialog and reports the button pressed. */
object AlertDialogBuilder {
    enum class DialogButton { OK, OK_CANCEL }

    enum class DialogResult { OK, CANCEL }

    fun show(context: Context, message: String) {
        show(context, message, null, DialogButton.OK, null)
    }

    fun show(context: Context, message: String, button: DialogButton, event: AlertDialogEvent?) {
        show(context, message, null, button, event)
    }

    fun show(context: Context, message: String, title: String?, button: DialogButton, event: AlertDialogEvent?) {
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.alert_ok) { _, _ -> event?.onAnswerDialog(DialogResult.OK) }
        if (title != null) builder.setTitle(title)
        if (button == DialogButton.OK_CANCEL)
            builder.setNegativeButton(R.string.alert_cancel) { _, _ -> event?.onAnswerDialog(DialogResult.CANCEL) }
        builder.show()
    }
}
