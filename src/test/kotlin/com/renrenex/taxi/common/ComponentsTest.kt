/*
 * Robolectric tests for the shared UI components and helpers. They cover BottomLayout's dialogs
 * and callbacks, the schedule sheet's date and time pickers, CustomProgressDialog's start and
 * stop, BaseFragment's EventBus window and connectivity gate, and AppUtil's price formatting. Each
 * test works on the most recently shown dialog and clicks real views by id. Every test gets a
 * resumed activity, and the progress dialog is stopped before and after each test so that progress
 * state cannot carry from one test into another's dialog counts.
 */
package com.renrenex.taxi.common

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrenex.taxi.common.components.BaseFragment
import com.renrenex.taxi.common.components.dialog.BottomLayout
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.helper.CustomProgressDialog
import com.renrenex.taxi.rider.R as RR
import com.renrenex.taxi.rider.activities.main.find_places.bottom.BottomSheetLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    /**
     * buildActivity only creates the controller; setup() in setUp drives it through create, start
     * and resume.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    private lateinit var activity: Activity
    /**
     * Records callbacks in order, so a test can check both which callback fired and the sequence.
     */
    private val calls = mutableListOf<String>()

    @Before fun setUp() { CustomProgressDialog.newInstance().progressDialogStop(); activity = controller.setup().get() }
    @After fun tearDown() = CustomProgressDialog.newInstance().progressDialogStop()

    /**
     * The latest dialog is the one most recently shown, so each check must come right after the
     * show call it tests.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()
    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id)
    private fun str(d: Dialog, id: Int) = text(d, id).text.toString()

    @Test fun bottomLayoutDialogsCallBackAndClose() {
        val layout = BottomLayout(activity, object : BottomLayout.IOnClickDialog {
            override fun onErrorDialog(child: String) { calls += "error:$child" }
        })
        layout.showOptionDialogError("Title", "Message")
        var d = latest()
        assertEquals("Title", str(d, R.id.textTitle))
        assertEquals("Message", str(d, R.id.textDescription))
        assertTrue(layout.isShowBottomSheet())
        d.findViewById<View>(R.id.btnOK).performClick()
        // The error dialog reports an empty child, hence "error:" with nothing after the colon.
        // The click also closes the sheet.
        assertEquals(listOf("error:"), calls)
        assertFalse(layout.isShowBottomSheet())

        val callback = object : BottomLayout.Callback {
            override fun callbackCancel() { calls += "cancel" }
            override fun callbackOK() { calls += "ok" }
        }
        // Each pass opens a fresh dialog. OK must fire callbackOK and Cancel must fire
        // callbackCancel, and either one closes the dialog.
        for (button in listOf(R.id.btnOK, R.id.btnCancel)) {
            layout.showOptionDialog("Ask", "Sure?", callback)
            d = latest()
            assertEquals("Ask", str(d, R.id.textTitle))
            assertEquals("Sure?", str(d, R.id.textDescription))
            assertTrue(layout.isShowBottomSheet())
            d.findViewById<View>(button).performClick()
            assertFalse(layout.isShowBottomSheet())
        }
        assertEquals(listOf("error:", "ok", "cancel"), calls)

        layout.showDialogAPIError("Server down")
        d = latest()
        // The API error variant hides the title view instead of leaving it empty, and its OK still
        // calls onErrorDialog with an empty child.
        assertEquals(View.GONE, text(d, R.id.textTitle).visibility)
        assertEquals("Server down", str(d, R.id.textDescription))
        d.findViewById<View>(R.id.btnOK).performClick()
        assertEquals("error:", calls.last())
        assertFalse(layout.isShowBottomSheet())
    }

    @Test fun scheduleSheetShowsTodayAndPaddedTimesAndPickersChangeThem() {
        // The time is captured before the sheet opens, so the time the sheet shows can be at most
        // one minute later.
        val before = Date()
        val dayFormat = SimpleDateFormat("EEE, d MMM")
        val sheet = BottomSheetLayout(activity, object : BottomSheetLayout.IOnClickAdd {
            override fun onAddTo(child: String) {}
        })
        sheet.showOptionDialogGroup(arrayListOf())
        val d = latest()
        assertTrue(sheet.isShowBottomSheet())
        val day = text(d, RR.id.textTitleDay)
        val hour = text(d, RR.id.textTitleHourStart)
        assertEquals(dayFormat.format(before), day.text.toString())
        val m = Regex("""(\d\d):(\d\d) - (\d\d):(\d\d)""").matchEntire(hour.text)!!.groupValues.drop(1).map { it.toInt() }
        val start = m[0] * 60 + m[1]
        val now = SimpleDateFormat("HH:mm").format(before).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // The sheet may read the clock one minute after before was taken. For example, before at
        // 23:59 allows start 1439 or 0, which is why the check uses modulo 1440 minutes per day.
        assertTrue(start == now || start == (now + 1) % 1440)
        // The end is ten minutes after the start and wraps past midnight: start 1435 (23:55) gives
        // 1445 % 1440 = 5, that is 00:05.
        assertEquals((start + 10) % 1440, m[2] * 60 + m[3])

        day.performClick()
        (latest() as DatePickerDialog).apply { updateDate(2030, 0, 2) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper tasks, so the date label has been updated before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Date(130, 0, 2) uses the year-minus-1900 constructor, so it means 2 January 2030; month
        // 0 is January, as in updateDate.
        assertEquals(dayFormat.format(Date(130, 0, 2)), day.text.toString())

        hour.performClick()
        (latest() as TimePickerDialog).apply { updateTime(9, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The picked time is zero-padded, and the end is set ten minutes later.
        assertEquals("09:05 - 09:15", hour.text.toString())
        hour.performClick()
        (latest() as TimePickerDialog).apply { updateTime(23, 55) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The end wraps past midnight: 23:55 plus ten minutes reads 00:05.
        assertEquals("23:55 - 00:05", hour.text.toString())

        // The booking button closes the sheet; onAddTo is not checked here.
        d.findViewById<View>(RR.id.btnBookingSchedule).performClick()
        assertFalse(sheet.isShowBottomSheet())
    }

    @Test fun progressStartsOnceAndStops() {
        val progress = CustomProgressDialog.newInstance()
        progress.progressDialogStart(activity, "Finding drivers")
        val withMessage = latest() as ProgressDialog
        assertTrue(withMessage.isShowing)
        val sub = text(withMessage, R.id.txt_sub_progess_dialog)
        // With a message, the sub-text view shows it and is visible.
        assertEquals("Finding drivers", sub.text.toString())
        assertEquals(View.VISIBLE, sub.visibility)
        progress.progressDialogStop()
        assertFalse(withMessage.isShowing)

        // Counts the dialogs shown so far. Three starts while one dialog is up must add exactly
        // one, so repeated starts, even one with a message, do not open more dialogs.
        val shown = ShadowDialog.getShownDialogs().size
        progress.progressDialogStart(activity)
        progress.progressDialogStart(activity)
        progress.progressDialogStart(activity, "again")
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        val plain = latest()
        assertTrue(plain.isShowing)
        // Without a message, the loading line is visible and the progressBar view is hidden.
        assertEquals(View.VISIBLE, plain.findViewById<View>(R.id.progressLoading).visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.progressBar).visibility)
        progress.progressDialogStop()
        assertFalse(plain.isShowing)
    }

    class Ping(val name: String)

    /**
     * A BaseFragment with registration turned on before it is attached, so it collects only the
     * Pings that arrive while it is subscribed.
     */
    class EventFragment : BaseFragment() {
        val got = mutableListOf<String>()
        init { setRegisterEventBus(true) }
        @Subscribe fun onPing(p: Ping) { got += p.name }
    }

    @Test fun baseFragmentGetsEventsBetweenStartAndStop() {
        // create() alone leaves the activity and fragment unstarted, so the first Ping has no
        // subscriber.
        val c = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val fragment = EventFragment()
        c.get().supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        EventBus.getDefault().post(Ping("created"))
        c.start().resume()
        EventBus.getDefault().post(Ping("started"))
        c.pause().stop()
        EventBus.getDefault().post(Ping("stopped"))
        // Only the event posted between start and stop arrives, which shows that registration
        // follows onStart and onStop rather than attach.
        assertEquals(listOf("started"), fragment.got)
        c.destroy()
    }

    @Test fun baseFragmentRequestsOnlineAlertsOffline() {
        val fragment = EventFragment()
        (activity as AppCompatActivity).supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // When online, canRequestAPI returns true and also shows a progress dialog, which the next
        // lines check.
        assertTrue(fragment.canRequestAPI())
        val progress = latest() as ProgressDialog
        assertTrue(progress.isShowing)

        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Marks every known network type as disconnected, so any connectivity check sees no
        // network.
        for (info in activity.getSystemService(ConnectivityManager::class.java).allNetworkInfo) cm.setNetworkInfo(info.type,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, info.type, 0, true, NetworkInfo.State.DISCONNECTED))
        // When offline, canRequestAPI returns false and the progress dialog it showed is no longer
        // showing.
        assertFalse(fragment.canRequestAPI())
        assertFalse(progress.isShowing)

        fragment.showAlertErrorMessage("No connection")
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(alert.isShowing)
        // The title comes from the alert_internet resource, not from the argument; the argument
        // becomes the message.
        assertEquals(activity.getString(R.string.alert_internet), shadowOf(alert).title.toString())
        assertEquals("No connection", shadowOf(alert).message.toString())
    }

    @Test fun appUtilFormatsPrices() {
        assertEquals("1.234đ", AppUtil.formatVnCurrence("1234"))
        // Surrounding whitespace, including a newline, is stripped before the digits are grouped.
        assertEquals("1.234.567đ", AppUtil.formatVnCurrence(" 1234567\n"))
        assertEquals("0đ", AppUtil.formatVnCurrence(""))
        // Non-numeric input comes back trimmed, with no currency sign.
        assertEquals("abc", AppUtil.formatVnCurrence("  abc "))
        // "1234.5" becomes "1.234.50đ": the thousands are grouped with dots, and the fraction
        // appears as two digits after another dot.
        assertEquals("1.234.50đ", AppUtil.formatVnCurrence("1234.5"))
        // A null price yields a fixed placeholder string rather than an amount.
        assertEquals("一", AppUtil.showPriceInVN(null))
        // Checks only the grouped digits at the start and the ₫ sign at the end, leaving open
        // whatever sits between them.
        assertTrue(AppUtil.showPriceInVN(1234.0).let { it.startsWith("1.234") && it.endsWith("₫") })
    }
}
