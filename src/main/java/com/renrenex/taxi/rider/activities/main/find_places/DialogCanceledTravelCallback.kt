/*
 * Handles a MaterialDialog button click by calling progressDialogStop on
 * CustomProgressDialog.newInstance(), whichever button was pressed.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.renrenex.taxi.common.helper.CustomProgressDialog

class DialogCanceledTravelCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        CustomProgressDialog.newInstance().progressDialogStop()
    }

}
