/*
 * Builds a bottom sheet where the rider picks a day and a start time for a scheduled ride. It
 * opens with today's date and a ten-minute window starting now. Tapping the day or the time opens
 * an Android picker. Each picker's callback updates the shared local mDate and refreshes its label
 * through DateTimeUtils. The booking card just closes the sheet.
 */
package com.renrenex.taxi.rider.activities.main.find_places.bottom

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.renrenex.taxi.rider.R
import java.util.Calendar
import java.util.Date

class BottomSheetLayout(
    val context: Context,
    val listener: IOnClickAdd
) {
    /**
     * One dialog is built per instance and reused, so each showOptionDialogGroup call swaps in a
     * freshly inflated view before showing it.
     */
    private val bottomSheet: BottomSheetDialog = BottomSheetDialog(context)

    fun isShowBottomSheet(): Boolean {
        return bottomSheet.isShowing
    }

    interface IOnClickAdd {
        fun onAddTo(child: String)
    }

    fun showOptionDialogGroup(arraySizeTotal: java.util.ArrayList<String>) {
        // Initialize a new layout inflater instance
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // The view is inflated with no parent because the sheet gives it a container through
        // setContentView.
        val view: View = inflater.inflate(R.layout.layout_find_places_schedule, null)
        //Booking button
        val btnBookingSchedule = view.findViewById<MaterialCardView>(R.id.btnBookingSchedule)
        //Date Picker
        val textTitleDay = view.findViewById<TextView>(R.id.textTitleDay)
        //Hour Picker
        val textTitleHourStart = view.findViewById<TextView>(R.id.textTitleHourStart)
        // mYear, mMonth and mDay are read once and only seed the date picker, so reopening it
        // starts at today, not at a day chosen earlier.
        val c = Calendar.getInstance()
        val mYear = c[Calendar.YEAR]
        val mMonth = c[Calendar.MONTH]
        val mDay = c[Calendar.DAY_OF_MONTH]
        // These are var because the time callback overwrites them, so the time picker reopens at
        // the last chosen time.
        var mHour = c[Calendar.HOUR_OF_DAY]
        var mMinute = c[Calendar.MINUTE]
        var mDate = c.time
        textTitleDay.text = DateTimeUtils.formatDate(mDate)
        // Both times are zero-padded, so 9:05 shows as "09:05 - 09:15"; the end is always ten
        // minutes after mDate.
        textTitleHourStart.text =
            DateTimeUtils.formatHour(mDate) + " - " + DateTimeUtils.formatHour(DateTimeUtils.addTime10ToDate(mDate))
        textTitleDay.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                context, R.style.DialogTheme,
                { _: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                    // Date's year argument is counted from 1900
                    // The new Date keeps the time already in mDate, so a time picked earlier stays.
                    mDate = Date(year - 1900, monthOfYear, dayOfMonth, mDate.hours, mDate.minutes)
                    textTitleDay.text = DateTimeUtils.formatDate(mDate)
                }, mYear, mMonth, mDay
            )
            datePickerDialog.show()
        }
        textTitleHourStart.setOnClickListener {
            // Launch Time Picker Dialog
            val timePickerDialog = TimePickerDialog(
                context, R.style.DialogTheme,
                { _: TimePicker?, hourOfDay: Int, minute: Int ->
                    mDate.hours = hourOfDay
                    mDate.minutes = minute
                    // mDate is changed in place, so a date picked afterwards keeps this hour and
                    // minute.
                    mHour = hourOfDay
                    mMinute = minute
                    // Same window format as the first label. Picking 23:55 shows "23:55 - 00:05"
                    // because addTime10ToDate lets Calendar roll over into the next day.
                    textTitleHourStart.text = DateTimeUtils.formatHour(mDate) + " - " + DateTimeUtils.formatHour(
                        DateTimeUtils.addTime10ToDate(mDate)
                    )
                }, mHour, mMinute, true
            )
            timePickerDialog.show()
        }

        // The content is set after every listener is wired and just before show.
        bottomSheet.setContentView(view)
        btnBookingSchedule.setOnClickListener {
            bottomSheet.dismiss()
        }
        bottomSheet.show()
    }

    object DateTimeUtils {
        fun formatDate(date: Date): String {
            // A new formatter is built on each call with the default locale and time zone. For
            // example, the pattern gives "Tue, 5 Mar".
            val formatter: java.text.SimpleDateFormat =
                java.text.SimpleDateFormat("EEE, d MMM")
            return formatter.format(date)
        }

        fun formatHour(date: Date): String {
            val formatter: java.text.SimpleDateFormat =
                java.text.SimpleDateFormat("HH:mm")
            return formatter.format(date)
        }

        /**
         * The date is copied into a fresh Calendar, so the caller's Date is left unchanged. Adding
         * 10 minutes carries into the hour, day, month or year as needed.
         */
        fun addTime10ToDate(date: Date): Date {
            val cal = Calendar.getInstance()
            cal.time = date
            cal.add(Calendar.MINUTE, 10)
            return cal.time
        }
    }
}
