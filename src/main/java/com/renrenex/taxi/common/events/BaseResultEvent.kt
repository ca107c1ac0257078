package com.renrenex.taxi.common.events

import android.app.Activity
import com.renrenex.taxi.common.utils.AlertDialogBuilder
import com.renrenex.taxi.common.utils.ServerResponse

/** A server's answer: OK, or an error with its message. */
open class BaseResultEvent(val response: ServerResponse = ServerResponse.OK, val message: String? = null) {
    fun hasError(): Boolean = response != ServerResponse.OK

    fun showAlert(activity: Activity) {
        AlertDialogBuilder.show(activity, message ?: response.name)
    }
}
