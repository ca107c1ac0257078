/*
 * Runs as a Robolectric demo that prints what each shared component shows instead of asserting
 * anything. It opens BottomLayout's three dialogs, the schedule sheet and two progress dialogs on
 * a bare AppCompatActivity. Each dialog is taken as the latest shadow dialog, its visible texts
 * are printed by dump, and it is closed by clicking the given button. A DemoFragment then
 * demonstrates EventBus delivery, the connectivity check and the alert, and the run ends with
 * sample price formatting.
 */
package com.renrenex.taxi.common

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrenex.taxi.common.components.BaseFragment
import com.renrenex.taxi.common.components.dialog.BottomLayout
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.helper.CustomProgressDialog
import com.renrenex.taxi.rider.activities.main.find_places.bottom.BottomSheetLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** README: the common components on a Robolectric activity, with what each one shows. */
@RunWith(RobolectricTestRunner::class)
class ComponentsExample {
    class Hello(val text: String)

    class DemoFragment : BaseFragment() {
        /**
         * Turns registration on before the fragment is attached, so BaseFragment subscribes it
         * once it starts. The Hello posted after commitNow reaches it because setup() has already
         * left the activity resumed.
         */
        init { setRegisterEventBus(true) }
        @Subscribe fun onHello(e: Hello) = println("DemoFragment got: ${e.text}")
    }

    @Test fun show() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bottom = BottomLayout(activity, object : BottomLayout.IOnClickDialog {
            override fun onErrorDialog(child: String) = println("  -> onErrorDialog")
        })
        bottom.showOptionDialogError("Payment failed", "Your card was declined.")
        dump("Error dialog", R.id.btnOK)
        bottom.showOptionDialog("Cancel ride?", "Your driver is on the way.", object : BottomLayout.Callback {
            override fun callbackOK() = println("  -> callbackOK")
            override fun callbackCancel() = println("  -> callbackCancel")
        })
        dump("Option dialog", R.id.btnCancel)
        bottom.showDialogAPIError("Server unavailable, try again later.")
        dump("API error dialog (no title)", R.id.btnOK)

        BottomSheetLayout(activity, object : BottomSheetLayout.IOnClickAdd {
            override fun onAddTo(child: String) {}
        }).showOptionDialogGroup(arrayListOf())
        dump("Schedule sheet", com.renrenex.taxi.rider.R.id.btnBookingSchedule)

        val progress = CustomProgressDialog.newInstance()
        progress.progressDialogStart(activity, "Finding drivers...")
        // Passing null skips the click: the progress dialog has no button, and the next step stops
        // it directly.
        dump("Progress with message", null)
        progress.progressDialogStop()
        progress.progressDialogStart(activity)
        val line = ShadowDialog.getLatestDialog().findViewById<View>(R.id.progressLoading).visibility == View.VISIBLE
        println("Progress without message: loading line shown = $line")
        progress.progressDialogStop()

        val fragment = DemoFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "demo").commitNow()
        EventBus.getDefault().post(Hello("an event while started"))
        println("canRequestAPI() = ${fragment.canRequestAPI()}")
        fragment.dismissProgress()
        fragment.showAlertErrorMessage("Check your connection.")
        dump("Alert", null)

        // The inputs cover grouping, a decimal, empty text and non-numeric text. ComponentsTest
        // asserts the results; for example, "1234" gives "1.234đ" and "" gives "0đ".
        for (p in listOf("1234", "250000", "12.5", "", " abc ")) println("formatVnCurrence(\"$p\") = ${AppUtil.formatVnCurrence(p)}")
        for (p in listOf(45000.0, null)) println("showPriceInVN($p) = ${AppUtil.showPriceInVN(p)}")
    }

    private fun dump(title: String, button: Int?) {
        val dialog = ShadowDialog.getLatestDialog()
        println("$title:")
        // Walks the whole window from decorView so that text anywhere in the dialog is printed.
        texts(dialog.window!!.decorView)
        if (button != null) dialog.findViewById<View>(button).performClick()
    }

    private fun texts(view: View) {
        // Skips hidden subtrees, so a title set to GONE, as in the API error dialog, is not
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
