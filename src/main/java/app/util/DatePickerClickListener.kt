/*
 * Lets the user pick a date for a required-information field through a dialog. On click it builds
 * a DatePickerDialog that starts at the date stored in the activity's datePickerDate, keeps the
 * dialog in the activity, titles it from the RequiredInfo and shows it. When a date is set, the
 * field gets the date as yyyy-MM-dd text. The picked parts are also written back to
 * datePickerDate, so the next opening starts on the last chosen date.
 */
package app.util

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import app.offer.model.RequiredInfo
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import java.text.SimpleDateFormat
import java.util.Locale

internal class DatePickerClickListener(
    private val activity: DraraTixRequiredInformationActivity,
    private val dateField: EditText,
    private val dateOption: RequiredInfo
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val onDateSetListener =
            DraraTixRequiredInformationActivity.DateSetListenerWrapper.wrap(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val calendar = activity.calendar
                    // The calendar belongs to the activity and is reused, so clear() drops any
                    // fields left from earlier use and only the picked date remains. The month
                    // arrives zero-based, as Calendar expects, so month 0 with day 7 formats as
                    // "...-01-07".
                    calendar.clear()
                    calendar.set(year, month, dayOfMonth)

                    val selectedDate = calendar.time
                    dateField.setText(inputFormat.format(selectedDate))

                    // Remember selected date
                    activity.datePickerDate.year = year
                    activity.datePickerDate.month = month
                    activity.datePickerDate.day = dayOfMonth
                }
            })

        activity.datePickerDialog = DatePickerDialog(
            activity,
            onDateSetListener,
            activity.datePickerDate.year,
            activity.datePickerDate.month,
            activity.datePickerDate.day
        )

        activity.datePickerDialog!!.setTitle(dateOption.title)

        // Showing a dialog on an activity that is finishing can fail because its window is going
        // away, so the show step is skipped then.
        if (!activity.isFinishing) {
            activity.datePickerDialog!!.show()
        }

        activity.datePickerDialog!!.window!!.decorView.viewTreeObserver.addOnWindowAttachListener(WindowDetachListener(onDateSetListener))
    }
}
