/*
 * Shows a dialog for picking an order's date and then its time, with the whole choice held in one
 * Calendar seeded from the fragment arguments. While the TimePicker is GONE, OK copies the date
 * into the Calendar and swaps the DatePicker for the TimePicker. The next OK copies hour and
 * minute, validates, and only then reports and closes. Validation accepts times from now up to
 * just under 15 days ahead; otherwise it shows a snackbar and keeps the dialog open. The result
 * goes to the target fragment's onActivityResult as epoch milliseconds with RESULT_OK.
 */
package lime.taxi.key.lib.ngui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import android.support.v7.app.AlertDialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import java.util.Calendar
import java.util.Date
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.SnackbarUtils

class OrderTimePickerFragment : DialogFragment() {

    companion object {
        fun newInstance(selectedDate: Date?): OrderTimePickerFragment
        {
            // A null date is replaced by the current time, so the argument is always present for
            // calendar.
            return OrderTimePickerFragment().apply {
                arguments = (Bundle().apply {
                    putLong(
                        EXTRA_SELECTED_DATE,
                        selectedDate?.time ?: Date().time)
                })
            }
        }

        private const val EXTRA_SELECTED_DATE = "arg_selected_date"
        const val EXTRA_RESULT_SELECTED_DATE = "result_selected_date"
    }

    /**
     * Lazy because arguments are set only after the constructor runs in newInstance. The pickers
     * and the OK handler both read and update it.
     */
    private val calendar: Calendar by lazy {
        val selectedDateTime = arguments!!.getLong(EXTRA_SELECTED_DATE)
        Calendar.getInstance().apply { time = Date(selectedDateTime) }
    }

    /**
     * TimePicker.hour exists from API 23 (M); older releases read currentHour instead.
     */
    private fun readHour(picker: TimePicker): Int {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> picker.hour
            else -> picker.currentHour
        }
    }

    private fun readMinute(picker: TimePicker): Int {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> picker.minute
            else -> picker.currentMinute
        }
    }

    /**
     * Fails with a snackbar anchored at the TimePicker when the date is before now, or not before
     * now plus 15 days. For example, at 10:00 on the 1st, 10:00 on the 16th is rejected.
     */
    private fun validateDate(date: Date): Boolean {
        return if (Calendar.getInstance().time.after(date)) {
            SnackbarUtils.showMessage(
                dialog?.findViewById<TimePicker>(R.id.timePicker),
                R.string.frmtime_warning_dateinpast)
            false
        } else {
            val cal = Calendar.getInstance().apply { add(Calendar.DATE, 15) }
            if (cal.time.after(date)) true else {
                SnackbarUtils.showMessage(
                    dialog?.findViewById<TimePicker>(R.id.timePicker),
                    R.string.frmtime_warning_datetoofar)
                false
            }
        }
    }

    /**
     * Runs from the show listener, once the dialog's views and buttons exist. It limits the dates,
     * seeds both pickers from calendar, and replaces OK's click handling.
     */
    private fun onDialogShown(
            fragment: OrderTimePickerFragment,
            dialog: AlertDialog,
            rootView: View,
            dialogInterface: DialogInterface) {
        with (fragment) {
            setupPicker(dialog)
            val date = dialog.findViewById<DatePicker>(R.id.datePicker)!!
            date.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))

            val time = dialog.findViewById<TimePicker>(R.id.timePicker)!!
            time.setIs24HourView(true)
            writeHour(time, calendar.get(Calendar.HOUR_OF_DAY))
            writeMinute(time, calendar.get(Calendar.MINUTE))

            // the positive button first switches from the date to the time page, then confirms
            dialog
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener {
                    // The TimePicker's visibility serves as the page state: GONE means the date
                    // page is still showing.
                    if (rootView.findViewById<TimePicker>(R.id.timePicker).visibility == View.GONE) {
                        rootView.findViewById<DatePicker>(R.id.datePicker).visibility = View.GONE
                        rootView.findViewById<TimePicker>(R.id.timePicker).visibility = View.VISIBLE
                        // Only the date fields are copied here; hour and minute keep their seeded
                        // values until the second press.
                        calendar.set(Calendar.YEAR, dialog.findViewById<DatePicker>(R.id.datePicker)!!.year)
                        calendar.set(Calendar.MONTH, dialog.findViewById<DatePicker>(R.id.datePicker)!!.month)
                        calendar.set(Calendar.DAY_OF_MONTH, dialog.findViewById<DatePicker>(R.id.datePicker)!!.dayOfMonth)
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, readHour(dialog.findViewById<TimePicker>(R.id.timePicker)!!))
                        calendar.set(Calendar.MINUTE, readMinute(dialog.findViewById<TimePicker>(R.id.timePicker)!!))
                        if (validateDate(calendar.time)) {
                            // When targetFragment is null no result is sent, but the dialog still
                            // closes.
                            val target: Fragment? = targetFragment
                            if (target != null) {
                                // The code given with setTargetFragment is passed as
                                // onActivityResult's first argument, the request code.
                                val resultCode: Int = targetRequestCode
                                val intent: Intent = Intent().apply {
                                    putExtra(
                                        EXTRA_RESULT_SELECTED_DATE,
                                        calendar.time.time)
                                }
                                target.onActivityResult(resultCode, Activity.RESULT_OK, intent)
                            }

                            // Reached only for a valid time, so an invalid choice leaves the
                            // dialog open on the time page.
                            dialog.dismiss()
                        }
                    }
                }
        }
    }
    private fun writeHour(picker: TimePicker, hour: Int)
    {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> picker.hour = hour
            else -> picker.currentHour = hour
        }
    }

    private fun writeMinute(picker: TimePicker, minute: Int)
    {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> picker.minute = minute
            else -> picker.currentMinute = minute
        }
    }

    /**
     * The DatePicker allows dates from now through 14 days ahead. The listener checks each time
     * change against calendar's stored date and warns at once.
     */
    private fun setupPicker(dialog: Dialog)
    {
        // selectable dates: from now up to two weeks ahead
        val now = Calendar.getInstance()
        val minDate = now.timeInMillis
        now.add(Calendar.DATE, 14)
        val maxDate = now.timeInMillis
        dialog.findViewById<DatePicker>(R.id.datePicker).minDate = minDate
        dialog.findViewById<DatePicker>(R.id.datePicker).maxDate = maxDate
        dialog.findViewById<TimePicker>(R.id.timePicker).setOnTimeChangedListener { _, hour, minute ->
            val cal = Calendar.getInstance().apply {
                set(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    hour,
                    minute)
            }
            // Called for its warning only; nothing is blocked while the user scrolls the time.
            val date = cal.time
            validateDate(date)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val inflater = requireActivity().layoutInflater
        val rootView = inflater.inflate(R.layout.frm_order_time_picker, null)

        val builder = AlertDialog.Builder(requireActivity()).apply {
            setView(rootView)
            setNegativeButton(resources.getString(R.string.app_cancel), null)
            // Both buttons get null listeners here. OK's real handler is attached in
            // onDialogShown, which keeps the dialog from closing on an invalid press.
            setPositiveButton(resources.getString(R.string.app_ok), null)
        }

        val dialog = builder.create()
        dialog.setOnShowListener { onDialogShown(this, dialog, rootView, it) }
        return dialog
    }
}
