/*
 * Three shortcuts that each pick a title string for the kind of alert and show the message in a
 * dialog with one OK button.
 */
package com.renrenex.taxi.common.utils

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import com.renrenex.taxi.common.R

/** Short alerts with a title that tells their kind: no connection, warning or information. */
object AlerterHelper {
    fun showInternet(context: Context, message: String) = show(context, R.string.alert_internet, message)

    fun showWarning(context: Context, message: String) = show(context, R.string.alert_warning, message)

    fun showInfo(context: Context, message: String) = show(context, R.string.alert_info, message)

    private fun show(context: Context, @StringRes title: Int, message: String) {
        // The OK button has no listener, so it only closes the dialog. The dialog stays cancelable
        // by back.
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.alert_ok, null).show()
    }
}
