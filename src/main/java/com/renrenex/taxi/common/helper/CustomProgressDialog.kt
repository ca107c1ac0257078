/*
 * Keeps a process-wide progress dialog that is shown over a screen and later dismissed through the
 * single instance from newInstance. progressDialogStart builds a ProgressDialog for the given
 * context, shows it and swaps in a custom layout. The message variant fills a subtitle, and the
 * other variant hides the stock bar and loops an animated line. progressDialogStop dismisses the
 * dialog and clears all three fields, so the next start builds a new dialog.
 */
package com.renrenex.taxi.common.helper

import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.renrenex.taxi.common.R

class CustomProgressDialog {
    private var progressDialog: ProgressDialog? = null

    private var progressLoading: View? = null
    private var txtSub: TextView? = null

    /**
     * Does nothing when a dialog is already showing or no context is given, so repeated calls
     * never open a second dialog.
     */
    fun progressDialogStart(ctx: Context?, message: String) {
        if (progressDialog != null && progressDialog!!.isShowing()) return
        if (ctx == null) return

        progressDialog = ProgressDialog(ctx)

        try {
            if (progressDialog != null) {
                progressDialog!!.show()
            }
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }

        if (progressDialog != null) {
            progressDialog!!.setIndeterminate(false)
        }
        if (progressDialog != null) {
            // Back can cancel the dialog without calling stop; the field still holds it, but since
            // it no longer shows, the next start replaces it.
            progressDialog!!.setCancelable(true)
        }
        if (progressDialog != null) {
            progressDialog!!.setOnCancelListener(null)
        }
        if (progressDialog != null) {
            val window = progressDialog!!.getWindow()
            // A fully transparent window background, so only the custom layout is visible.
            window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        if (progressDialog != null) {
            // The layout is set after show(), so it replaces the content the dialog built when
            // shown.
            progressDialog!!.setContentView(R.layout.progressdialog)
        }
        txtSub = if (progressDialog != null) progressDialog!!.findViewById<TextView?>(
            R.id.txt_sub_progess_dialog
        ) else null

        if (txtSub != null) {
            txtSub!!.setText(message)
        }
        if (txtSub != null) {
            txtSub!!.setVisibility(View.VISIBLE)
        }
    }

    fun progressDialogStop() {
        // Dismisses only a dialog that is still showing; the fields are cleared either way.
        if (progressDialog != null && progressDialog!!.isShowing) {
            if (progressDialog != null) progressDialog!!.dismiss()
        }
        // The shared instance lets go of the dialog and its views, so their screen can be freed.
        progressDialog = null
        progressLoading = null
        txtSub = null
    }

    /**
     * Same guards and setup as the message variant, but with no subtitle. It hides the stock
     * ProgressBar and shows the progressLoading container with its looping line animation.
     */
    fun progressDialogStart(ctx: Context?) {
        if (progressDialog != null && progressDialog!!.isShowing) return
        if (ctx == null) return

        progressDialog = ProgressDialog(ctx)

        try {
            if (progressDialog != null) {
                progressDialog!!.show()
            }
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }

        if (progressDialog != null) {
            progressDialog!!.setIndeterminate(false)
        }
        if (progressDialog != null) {
            progressDialog!!.setCancelable(true)
        }
        if (progressDialog != null) {
            progressDialog!!.setOnCancelListener(null)
        }
        if (progressDialog != null) {
            val window = progressDialog!!.getWindow()
            window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        if (progressDialog != null) {
            progressDialog!!.setContentView(R.layout.progressdialog)
        }
        if (progressDialog != null) {
            val progressBar = progressDialog!!.findViewById<ProgressBar?>(R.id.progressBar)
            progressBar?.setVisibility(View.GONE)
        }
        progressLoading = if (progressDialog != null) progressDialog!!.findViewById<View?>(
            R.id.progressLoading
        ) else null
        if (progressLoading != null) {
            progressLoading!!.setVisibility(View.VISIBLE)
        }


        // progressLoading is the container that holds iv_line, an image whose drawable is an
        // AnimatedVectorDrawable; otherwise the casts throw.
        val ivLine = progressLoading?.findViewById(R.id.iv_line) as ImageView
        val avd = ivLine.drawable as AnimatedVectorDrawable

        // Restart the animation each time it ends so it loops
        avd.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                avd.start()
            }
        })

        avd.start()
    }

    companion object{
        /**
         * Created on first request; every caller then shares it, so a stop from one screen closes
         * a dialog started by another.
         */
        private var instance: CustomProgressDialog? = null
        fun newInstance(): CustomProgressDialog {
            if (instance == null) {
                instance = CustomProgressDialog()
            }
            return instance!!
        }
    }
}
