/*
 * Base fragment that can subscribe itself to the default EventBus and offers helpers for the
 * shared progress dialog, connectivity checks and error alerts. A subclass turns the bus on with
 * setRegisterEventBus before onCreate runs. The fragment then registers in onStart and unregisters
 * in onStop, so its subscriber methods get events only while it is started.
 */
package com.renrenex.taxi.common.components

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.helper.CustomProgressDialog
import com.renrenex.taxi.common.utils.AlerterHelper
import org.greenrobot.eventbus.EventBus

open class BaseFragment : Fragment() {

    /**
     * Assigned only in onCreate when the flag is already true; turning the flag on after onCreate
     * makes onStart read this uninitialized and throw.
     */
    lateinit var eventBus: EventBus
    internal var registerEventBus = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (registerEventBus) {
            eventBus = EventBus.getDefault()
        }
    }

    override fun onStart() {
        super.onStart()
        if (registerEventBus) {
            eventBus.register(this)
        }
    }

    override fun onStop() {
        if (registerEventBus) {
            eventBus.unregister(this)
        }
        super.onStop()
    }

    fun setRegisterEventBus(registerEventBus: Boolean) {
        this.registerEventBus = registerEventBus
    }

    fun showProgress() {
        CustomProgressDialog.newInstance().progressDialogStart(context)
    }

    /**
     * Returns true and shows the progress dialog when any network is connected; otherwise it
     * dismisses the dialog and returns false, so callers skip the request. Requires the fragment
     * to be attached, since context is forced non-null.
     */
    fun canRequestAPI(): Boolean {
        return if (isConnectedInternet(context!!)) {
            showProgress()
            true
        } else {
            dismissProgress()
            false
        }
    }

    fun dismissProgress() {
        CustomProgressDialog.newInstance().progressDialogStop()
    }

    fun showAlertErrorMessage(message: String) {
        AlerterHelper.showInternet(context!!, message)
    }

   /**
    * Open so a subclass can replace the connectivity check.
    */
   open  fun isConnectedInternet(context: Context): Boolean = AppUtil.isConnectedInternet(context)

}
