package com.renrenex.taxi.common.interfaces

import com.renrenex.taxi.common.utils.AlertDialogBuilder

/** Receives the button the user answered an AlertDialogBuilder dialog with. */
fun interface AlertDialogEvent {
    fun onAnswerDialog(result: AlertDialogBuilder.DialogResult)
}
