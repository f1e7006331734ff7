/*
 * Shows a bottom sheet where the user reviews the order being composed: estimated cost, order
 * time, comment, and either feature rows or a form from FormDataManager. All data is read from the
 * shared order composer in AppServices, and the time choice made here is written back into that
 * composing order, while cost and comment actions are passed to the hosting frmMainWithMap.
 * onViewCreated wires click handlers and icon tints, then createDisplay chooses between the form
 * and the feature list. updateDisplay re-reads the order and runs again on each
 * ComposingOrderChangedEvent; the time picker's result comes back through onActivityResult with
 * request code 1.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v4.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import android.support.design.widget.BottomSheetBehavior

import java.util.Date

import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.formdata.FormDataManager
import lime.taxi.key.lib.ngui.utils.debounce.debounce
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.ListItemFeatureWidget
import lime.taxi.key.lib.ngui.widgets.OrderOptionsWidget
import lime.taxi.key.lib.service.AppServices
import lime.taxi.taxiclient.webAPIv2.FeatureInfo

class BottomSheetOrderWishesFragment : BottomSheetDialogFragmentBase() {

    private val service = AppServices.getInstance()

    /**
     * Resolved once, on first use; as? gives null when the object from l() is not a
     * frmMainWithMap, and then every mapFragment?. call below does nothing.
     */
    private val mapFragment by lazy {
        l() as? frmMainWithMap
    }

    /**
     * A getter, not a stored value: each access fetches the order data from the composer again.
     */
    private val composingOrder
        get() = service.getOrderComposer().getOrderData()

    /**
     * Tag under which the time picker dialog is shown.
     */
    private val datePickerFragmentName = "fragment_date_picker_name"

    /**
     * Clears the host's shown flag before p1 runs, so the map knows the wishes sheet is gone.
     */
    private fun hideMapAndDismiss() {
        mapFragment?.setOrderWishesShown(false)
        p1()
    }

    private fun createDisplay() {

        if (!B()) {
            return
        }

        updateDisplay()

        // A null form selects the plain layout, with the comment row and feature rows filled from
        // the estimate; otherwise the form fragment is placed into fragment_child_content and the
        // plain rows are hidden.
        val fragment = FormDataManager.createFormFragment()
        if (fragment == null) {
            view?.findViewById<FrameLayout>(R.id.flForm)!!.visibility = View.GONE
            view?.findViewById<ListItemWidget>(R.id.liOrderComment)!!.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llFeatures)!!.visibility = View.VISIBLE
            updateFeatures()
        } else {
            view?.findViewById<FrameLayout>(R.id.flForm)!!.visibility = View.VISIBLE
            view?.findViewById<ListItemWidget>(R.id.liOrderComment)!!.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llFeatures)!!.visibility = View.GONE

            val transaction = instanceof_().if__2()
            transaction.class_(R.id.fragment_child_content, fragment)
            transaction.else_()

            onFormShown()
            // With a form, OK first hands submission to the form, and the sheet is closed here
            // only when handleSubmit returns false; this listener is set after the default one
            // from onViewCreated.
            view?.findViewById<View>(R.id.btnOK)!!
                .setDebouncedClickListener {
                    if (!fragment.handleSubmit()) hideMapAndDismiss()
                }
        }
    }

    private fun updateDisplay() {

        if (!B()) {
            return
        }

        // The cost texts need both a context and stored estimate info; if either is missing, the
        // old texts stay.
        context?.let {

            service.getEstimCostStorage().getInfo()?.let { info ->

                view?.findViewById<TextView>(R.id.tvCostShort)!!.text =
                    OrderOptionsWidget.formatCost(it, info)
                val addText = OrderOptionsWidget.formatOldCost(it, info)

                // A null old cost hides the second line, so a strikethrough text is shown only
                // when formatOldCost returns something.
                if (addText == null) {
                    view?.findViewById<TextView>(R.id.tvCostSmall)!!.visibility = View.GONE
                } else {
                    view?.findViewById<TextView>(R.id.tvCostSmall)!!.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tvCostSmall)!!.text = addText
                }
            }
        }

        // A pre-order shows its endTime through the configured order time format; otherwise the
        // row shows the main_nopredvar text.
        if (composingOrder.isPredvar()) {

            view?.findViewById<ListItemWidget>(R.id.liTime)
                ?.setFirstLine(service.getConfig().formatters.orderTimeFormat.format(composingOrder.endTime))
        } else {
            view?.findViewById<ListItemWidget>(R.id.liTime)
                ?.setFirstLine(t(R.string.main_nopredvar))
        }

        // TextUtils.isEmpty covers both null and "", and in both cases the row shows the comment
        // caption as a placeholder.
        if (!TextUtils.isEmpty(composingOrder.comment)) {
            view?.findViewById<ListItemWidget>(R.id.liOrderComment)?.setFirstLine(
                composingOrder.comment
            )
        } else {
            view?.findViewById<ListItemWidget>(R.id.liOrderComment)
                ?.setFirstLine(t(R.string.frmmain_commentcaption))
        }

        val estimCost = service.getOrderComposer().getEstimCost()
        // Without an estimate the whole cost row is hidden; with one, tapping it asks the host to
        // show the cost options for that estimate's optionid.
        if (estimCost == null) {
            view?.findViewById<LinearLayout>(R.id.llCost)!!.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.llCost)!!.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.ivCost)!!.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.llCost)!!
                .setDebouncedClickListener {
                    mapFragment?.showCostOptions(estimCost.optionid)
                }
        }
    }

    private fun updateFeatures() {

        val info = service.getOrderComposer().getEstimCost()

        info?.run {

            // The saved feature values of the composing order are synced into the list from
            // createCopy before any rows are built from it.
            val featureList = FeatureInfo.createCopy(featureInfoList)
            composingOrder.syncFeaturesSavedValues(featureList)

            // Both runnables go onto the same view's queue in order, so the sheet expands only
            // after the feature rows have been added.
            view?.findViewById<LinearLayout>(R.id.llFeatures)!!.post {
                populateFeatures(this@BottomSheetOrderWishesFragment, featureList)
            }

            view?.findViewById<LinearLayout>(R.id.llFeatures)!!.post {
                expandBottomSheet(this@BottomSheetOrderWishesFragment)
            }
        }
    }

    /**
     * Clears llFeatures first, so a repeated call rebuilds the rows instead of adding duplicates,
     * then adds one ListItemFeatureWidget per feature.
     */
    private fun populateFeatures(sheet : BottomSheetOrderWishesFragment, features: MutableList<FeatureInfo>) {

        sheet.view?.findViewById<LinearLayout>(R.id.llFeatures)!!.removeAllViews()
        for (feature in features) {

            // Expects the sheet's context to be an Activity, since the widget is built from it.
            val context = sheet.context as Activity
            val layout =
                ListItemFeatureWidget(context, null)

            layout.setFeatureInfo(feature)

            sheet.view?.findViewById<LinearLayout>(R.id.llFeatures)!!.addView(layout)
        }
    }

    /**
     * Does nothing before the dialog exists; otherwise it finds the design_bottom_sheet frame of
     * the dialog and forces its behavior to expanded.
     */
    private fun expandBottomSheet(sheet : BottomSheetOrderWishesFragment) {
        val d = sheet.dialog
        if (d != null) {
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the code passed to setTargetFragment in showTimeMenu, so only the
        // time picker's result is applied here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            // If the extra is missing, the current time is used as the default.
            val ms = data.getLongExtra(
                "result_selected_date",
                Date().time
            )
            composingOrder.endTime = Date(ms)
        }
    }

    @SuppressLint("ResourceType")
    fun tintIcons() {

        val styleDark = requireNotNull(context).obtainStyledAttributes(
            null,
            intArrayOf(
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.selectableItemBackground
            ),
            0,
            0
        )

        // Index 1 is textColorSecondary in the attribute array above; Black is used if the theme
        // has no value.
        val colorGrey = styleDark.getColor(1, ContextCompat.getColor(T0(), R.color.Black))
        // The TypedArray is recycled once the only value needed has been read.
        styleDark.recycle()


        val timeDrawable =
            ContextCompat.getDrawable(T0(), R.drawable.ic_access_time_grey600_24dp)
        // SRC_IN keeps the drawable's shape but paints it in the grey theme colour.
        timeDrawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorGrey, BlendModeCompat.SRC_IN))

        view?.findViewById<ListItemWidget>(R.id.liTime)!!.setIcon(timeDrawable)


        val commentDrawable =
            ContextCompat.getDrawable(T0(), R.drawable.ic_comment)
        commentDrawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorGrey, BlendModeCompat.SRC_IN))
        view?.findViewById<ListItemWidget>(R.id.liOrderComment)!!.setIcon(commentDrawable)


    }

    @SuppressLint("RestrictedApi")
    fun showTimeMenu() {

        // Two choices: "now" sets endTime to null, and "specify" opens the time picker seeded with
        // the current endTime.
        val menu = MenuBuilder(R0()).apply {

            add(t(R.string.time_now)).apply {

                setOnMenuItemClickListener(debounce {
                    composingOrder.endTime = null
                })
            }

            add(t(R.string.time_specify_at)).apply {

                setOnMenuItemClickListener(debounce {

                    val fragment = OrderTimePickerFragment.newInstance(composingOrder.endTime)
                    // Request code 1 brings the picker's result back into onActivityResult above.
                    fragment.setTargetFragment(this@BottomSheetOrderWishesFragment, 1)
                    fragment.x1(U0(), datePickerFragmentName)
                })
            }
        }

        // The popup is anchored to the time row and aligned to its end edge.
        val popup = MenuPopupHelper(R0(), menu, view?.findViewById(R.id.liTime))
        popup.setGravity(Gravity.END)
        popup.catch_()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.bottom_sheet_order_wishes, container, false)

        return view
    }

    /**
     * Refreshes cost, time and comment each time a ComposingOrderChangedEvent arrives.
     */
    fun onEventMainThread(event: ComposingOrderData.ComposingOrderChangedEvent) {

        updateDisplay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // the old (pre-discount) cost is shown struck through
        this.view?.findViewById<TextView>(R.id.tvCostSmall)!!.let {
            it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        this.view?.findViewById<View>(R.id.liTime)!!
            .setDebouncedClickListener {

                showTimeMenu()
            }

        this.view?.findViewById<View>(R.id.liOrderComment)!!
            .setDebouncedClickListener {

                mapFragment?.showCommentEditor()
            }

        this.view?.findViewById<Button>(R.id.btnOK)!!.let {

            // The order button text is put into the prefix template, and trim removes any spare
            // spaces, for example when that text is empty.
            val template = resources.getString(R.string.btn_make_order_preffix)
            val orderTimeString = FormDataManager.getOrderButtonText()

            it.text = String.format(template, orderTimeString).trim()
        }

        this.view?.findViewById<View>(R.id.btnOK)!!
            .setDebouncedClickListener {

                hideMapAndDismiss()
            }

        tintIcons()

        // Runs last, after the default OK listener and the icons are in place, so a form's OK
        // listener is installed after the default one.
        createDisplay()
    }

    companion object {

        /**
         * The fully qualified class name, used as the fragment tag.
         */
        private val TAG: String = BottomSheetOrderWishesFragment::class.java.name

        fun getTag(): String = TAG
    }

}
