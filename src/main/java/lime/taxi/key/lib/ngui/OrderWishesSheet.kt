/*
 * Bottom sheet for the wishes of the order being composed: it edits the order's time and comment
 * and lists its features. onViewCreated wires the rows, then calls applyIcons and updateLabels,
 * which read session.appState.COMPOSINGORDER.composingOrderData. updateFeatures then rebuilds the
 * feature rows and resizes the sheet through the list view's queue. The time row opens a popup
 * whose second item sends WishPickerListener through a date picker and then a time picker, passing
 * the chosen date in the time picker's arguments. Successful choices write into the composing
 * order and end in saveChanges. fragment is lateinit and is read by the labels and the resize
 * step, so it has to be assigned first.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment
import java.util.Calendar
import kotlinx.android.synthetic.main.bottom_sheet_order_wishes.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.widgets.FeatureItemView
import lime.taxi.key.lib.ngui.widgets.OrderWishesWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.FeatureInfo

class OrderWishesSheet : KeyboardDialogFragment() {

    lateinit var fragment: OrderMainFragment
    lateinit var wishesWidget: OrderWishesWidget
    val session = Session.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflating through a clone themed with R.style.AppTheme makes the layout's attributes
        // resolve against that theme.
        val i = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.AppTheme))
        return i.inflate(R.layout.bottom_sheet_order_wishes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        liTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showTimeMenu()
            }
        })

        liOrderComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the comment dialog on the main fragment and dismisses this sheet right
                // away.
                fragment.showCommentDialog()
                saveChanges()
            }
        })
        btnOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                saveChanges()

            }
        })

        applyIcons()
        updateLabels()
    }

    fun updateLabels() {
        // Returns while detached, since getString needs a context; the synthetic views are read
        // with ?. because they may be null.
        if (!isAdded) return

        val data = session.appState.COMPOSINGORDER.composingOrderData
        // When isPredvar is true the end time is shown in the main fragment's date format,
        // otherwise the R.string.main_nopredvar caption.
        if (data.isPredvar()) {
            liTime?.setFirstLine(fragment.formatters.dateFormat.format(data.getEndTime()))
        } else {
            liTime?.setFirstLine(getString(R.string.main_nopredvar))
        }

        updateFeatures()

        // A null or empty comment falls back to the caption string.
        if (!TextUtils.isEmpty(data.getComment())) {
            liOrderComment?.setFirstLine(data.getComment())
        } else {
            liOrderComment?.setFirstLine(getString(R.string.frmmain_commentcaption))
        }


    }

    private fun updateFeatures() {

        val orderData = session.appState.COMPOSINGORDER.composingOrderData
        // Without cost estimate info neither the rows nor the sheet height are updated.
        val info = session.appState.COMPOSINGORDER.estimCostInfo ?: return

        val list = FeatureInfo.createCopy(info.featureInfoList)

        // Saved choices from the composing order are applied to the list before it becomes rows.
        orderData.syncFeaturesSavedValues(list)

        // Both runnables are queued on the same view and run in posting order, so the resize
        // measures the rebuilt rows.
        lvFeatures.post(FeatureListUpdater(list, this, orderData))
        lvFeatures.post(object : Runnable {
            override fun run() {

                // The dialog may already be gone when this runs, and then nothing is resized.
                val dlg = dialog ?: return

                // Fit the bottom sheet to its content, but no higher than the main fragment allows
                val v = dlg.findViewById<View>(R.id.design_bottom_sheet)
                val b = BottomSheetBehavior.from(v)

                val maxHeight = fragment.getPaymentType()
                view!!.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // If the content measures 600 px, the padding adds 54 px and the cap is 500, the
                // sheet gets 500 px; with a cap of 800 it gets 654 px.
                val h = Math.min(maxHeight, view!!.measuredHeight + session.dpToPx(18f))

                v.layoutParams.height = h

                // A peek height equal to the full height shows the whole content when the sheet is
                // collapsed.
                b.peekHeight = h

                view?.requestLayout()


            }
        })

    }

    /**
     * Replaces every child of lvFeatures with one FeatureItemView per FeatureInfo, in list order.
     */
    private class FeatureListUpdater(private val featureList: List<FeatureInfo>,
                                     private val sheet: OrderWishesSheet,
                                     private val data: ComposingOrderData) : Runnable {

        override fun run() {
            sheet.lvFeatures.removeAllViews()

            for (info in featureList) {

                // The cast of a null context throws, so this must run while the sheet is attached.
                val v = FeatureItemView(sheet.context as Activity, null)
                v.featureInfo = info
                sheet.lvFeatures.addView(v)


            }


        }
    }

    /**
     * The popup is anchored to the time row: the first item clears the end time, and the second
     * starts date-then-time picking in listener.
     */
    @SuppressLint("RestrictedApi")
    fun showTimeMenu() {

        val menu = MenuBuilder(activity!!)


        menu.add(getString(R.string.time_now)).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                val data = session.appState.COMPOSINGORDER.composingOrderData
                // Clearing the end time is how the "now" choice is stored.
                data.setEndTime(null)
                saveChanges()


                return true
            }
        })

        menu.add(getString(R.string.time_specify_at)).setOnMenuItemClickListener(listener)

        val menuHelper = MenuPopupHelper(activity!!, menu, liTime)

        menuHelper.setGravity(Gravity.RIGHT)
        menuHelper.show()

    }


    @SuppressLint("ResourceType")
    fun applyIcons() {
        // Three theme attributes are read, but only index 1, textColorSecondary, is used, with
        // black when it does not resolve.
        val flags = context!!.obtainStyledAttributes(null, intArrayOf(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground), 0, 0)
        val color = flags.getColor(1, resources.getColor(R.color.Black))

        run {
            val icon = context!!.resources.getDrawable(R.drawable.ic_access_time_grey600_24dp)
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            liTime.setIcon(icon)
        }

        run {
            val icon = context!!.resources.getDrawable(R.drawable.ic_comment)
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            liOrderComment.setIcon(icon)
        }


    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** The choices are already in the composing order: the sheet closes. */
    private fun saveChanges() {
        dismiss()
    }

    /**
     * One listener serves the menu item and both picker callbacks, so the date picker hands back
     * to it and it opens the time picker.
     */
    private var listener = WishPickerListener()

    internal inner class WishPickerListener : MenuItem.OnMenuItemClickListener, CalendarDatePickerDialogFragment.OnDateSetListener, RadialTimePickerDialogFragment.OnTimeSetListener {

        override fun onMenuItemClick(item: MenuItem): Boolean {
            // Preselects the stored end time's date, or today when none is set.
            val selectedCal = Calendar.getInstance()

            val data = session.appState.COMPOSINGORDER.composingOrderData
            if (data.getEndTime() != null) {

                selectedCal.setTime(data.getEndTime())

            }

            // Selectable dates run from today to 14 days ahead: if today is the 1st, the last day
            // offered is the 15th.
            val minDateCalendar = Calendar.getInstance()
            val minDate = minDateCalendar.timeInMillis
            minDateCalendar.add(Calendar.DAY_OF_MONTH, 14)
            val maxDate = minDateCalendar.timeInMillis
            val cdp = CalendarDatePickerDialogFragment()
            cdp.setThemeCustom(R.style.bpDialogs)
            cdp.setOnDateSetListener(this)

            cdp.setDateRange(MonthAdapter.CalendarDay(minDate), MonthAdapter.CalendarDay(maxDate))
            cdp.setPreselectedDate(selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH))

            cdp.show(fragmentManager, datePickerTag)

            return true
        }

        override fun onDateSet(dialog: CalendarDatePickerDialogFragment, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            val selectedCal = Calendar.getInstance()
            val data = session.appState.COMPOSINGORDER.composingOrderData
            if (data.getEndTime() != null) {

                selectedCal.setTime(data.getEndTime())

            } else {
                // Without a stored time the clock starts at the next whole hour: at 14:37 an hour
                // is added, giving 15:37, and the minutes are set to 0, giving 15:00.
                selectedCal.add(Calendar.HOUR, 1)
                selectedCal.set(Calendar.MINUTE, 0)
            }

            val rtpd = RadialTimePickerDialogFragment()
            rtpd.setThemeCustom(R.style.bpDialogs)
            rtpd.setOnTimeSetListener(this)




            rtpd.setStartTime(selectedCal.get(Calendar.HOUR_OF_DAY), selectedCal.get(Calendar.MINUTE))
            // The chosen date rides in the time picker's arguments, so onTimeSet can rebuild the
            // full moment from the dialog it receives.
            val bundle = Bundle()
            bundle.putInt(yearKey, year)
            bundle.putInt(monthKey, monthOfYear)
            bundle.putInt(dayKey, dayOfMonth)
            rtpd.arguments = bundle
            rtpd.show(fragmentManager, timePickerTag)
        }

        override fun onTimeSet(dialog: RadialTimePickerDialogFragment, hourOfDay: Int, minute: Int) {
            val now = Calendar.getInstance()


            val today = now.time


            val sl = Calendar.getInstance()
            val args = dialog.arguments
            // Only the passed fields are set; seconds and milliseconds stay those of the current
            // moment.
            sl.set(args!!.getInt(yearKey), args.getInt(monthKey), args.getInt(dayKey), hourOfDay, minute)
            val selected = sl.time


            // A moment earlier than now is refused with a snackbar, and nothing is stored.
            if (today.after(selected)) {

                SnackbarHelper.showResId(view, R.string.frmtime_warning_dateinpast)
                return
            }

            // The upper limit is 15 days from now, one day past the last selectable date: at 10:00
            // on the 1st the limit is 10:00 on the 16th, so any time on the 15th passes.
            val tomorow = Calendar.getInstance()
            tomorow.add(Calendar.DAY_OF_MONTH, 15)

            if (!tomorow.time.after(selected)) {

                SnackbarHelper.showResId(view, R.string.frmtime_warning_datetoofar)
                return
            }

            val data = session.appState.COMPOSINGORDER.composingOrderData
            // Only a time within both limits is stored, and then the sheet closes.
            data.setEndTime(selected)
            saveChanges()

        }

        // Fragment tags for the two pickers; the Bundle keys below carry the date from onDateSet
        // to onTimeSet.
        private val datePickerTag = "fragment_date_picker_name"

        private val timePickerTag = "timePickerDialogFragment"


        private val yearKey = "x_year"

        private val monthKey = "x_month"

        private val dayKey = "x_day"
    }

}
