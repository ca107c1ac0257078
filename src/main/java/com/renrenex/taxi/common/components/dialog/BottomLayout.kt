/*
 * Shows modal bottom sheets for errors and for OK/Cancel choices, all on one BottomSheetDialog
 * built from the given context. Each show method inflates a fresh layout, puts it in the shared
 * sheet in place of the previous content, and makes the sheet non-cancelable, so only its buttons
 * close it. Error sheets report their OK tap through the IOnClickDialog listener given at
 * construction. Choice sheets report through a Callback passed with each call.
 */
package com.renrenex.taxi.common.components.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.renrenex.taxi.common.R

class BottomLayout(val context: Context, val listener: IOnClickDialog) {

    /**
     * Receives the OK tap of both error sheets; the sheets in this class always pass an empty
     * string.
     */
    interface IOnClickDialog {
        fun onErrorDialog(child: String)
    }

    /**
     * One sheet for the life of this object, so a new show call replaces what is on screen rather
     * than stacking a second sheet.
     */
    private val bottomSheet = BottomSheetDialog(context)
    fun dismissBottomSheet() {
        if (bottomSheet.isShowing) {
            bottomSheet.dismiss()
        }
    }

    /**
     * Lets callers avoid opening a sheet over one that is already visible.
     */
    fun isShowBottomSheet(): Boolean {
        return bottomSheet.isShowing
    }

    fun showOptionDialogError(title: String, message: String) {
        val parentView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_dialog_error, null)
        val btnOk = parentView.findViewById<MaterialCardView>(R.id.btnOK)
        val textTitle = parentView.findViewById<TextView>(R.id.textTitle)
        val textDescription = parentView.findViewById<TextView>(R.id.textDescription)
        textTitle.setText(title)
        textDescription.setText(message)
        bottomSheet.setCancelable(false)
        bottomSheet.setContentView(parentView)
        // The sheet is dismissed before the listener runs, so the listener may open another sheet
        // on the same dialog.
        btnOk.setOnClickListener {
            bottomSheet.dismiss()
            listener.onErrorDialog("")
        }
        bottomSheet.show()
    }

    fun showOptionDialog(title: String, message: String, callback: Callback) {
        val parentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_option, null)
        val btnOk = parentView.findViewById<MaterialCardView>(R.id.btnOK)
        val btnCancel = parentView.findViewById<MaterialCardView>(R.id.btnCancel)
        val textTitle = parentView.findViewById<TextView>(R.id.textTitle)
        val textDescription = parentView.findViewById<TextView>(R.id.textDescription)
        textTitle.setText(title)
        textDescription.setText(message)
        bottomSheet.setCancelable(false)
        bottomSheet.setContentView(parentView)
        // Each button dismisses first and then calls its own callback method, so exactly one of
        // the two methods runs per sheet.
        btnOk.setOnClickListener {
            bottomSheet.dismiss()
            callback.callbackOK()
        }
        btnCancel.setOnClickListener {
            bottomSheet.dismiss()
            callback.callbackCancel()
        }
        bottomSheet.show()
    }


    /**
     * Same error layout and listener as showOptionDialogError, but the title view is hidden and
     * only the message shows.
     */
    fun showDialogAPIError(message: String) {
        val parentView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_dialog_error, null)
        val btnOk = parentView.findViewById<MaterialCardView>(R.id.btnOK)
        val textTitle = parentView.findViewById<TextView>(R.id.textTitle)
        textTitle.visibility = View.GONE
        val textDescription = parentView.findViewById<TextView>(R.id.textDescription)
        textDescription.setText(message)
        bottomSheet.setCancelable(false)
        bottomSheet.setContentView(parentView)
        btnOk.setOnClickListener {
            bottomSheet.dismiss()
            listener.onErrorDialog("")

        }
        bottomSheet.show()
    }


    interface Callback {
        fun callbackCancel()
        fun callbackOK()
    }

}
