/*
 * Shows one ride option's cost estimate in a bottom sheet dialog. newInstance stores the option id
 * in the arguments, and onCreateView uses it to find the matching entry in the session's cached
 * estimate list, stopping with an error when none matches. onViewCreated sets up the cost-info and
 * OK clicks. Every onResume writes the entry's fields into the views, sizes the car image to the
 * screen and expands the sheet.
 */
package lime.taxi.key.lib.ngui

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.support.design.widget.BottomSheetBehavior
import kotlinx.android.synthetic.main.bottom_sheet_order_option_item_fragment.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.AlertUtils
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.OrderOptionsWidget
import lime.taxi.key.lib.ngui.widgets.resolveIcon
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo

class BottomSheetOptionItemFragment : KeyboardDialogFragment() {
    companion object {
        fun getTag(): String = TAG

        fun newInstance(estimOptionId: Int): BottomSheetOptionItemFragment {
            val args = Bundle()
            args.putInt(P_OPTION_ID, estimOptionId)
            val instance = BottomSheetOptionItemFragment()
            instance.arguments = args
            return instance
        }

        private val TAG = BottomSheetOptionItemFragment::class.java.name
        private const val P_OPTION_ID = "param_option_id"
    }

    /**
     * Null when the fragment has no arguments; if arguments exist without the key, getInt returns
     * 0 and the lookup searches for option id 0.
     */
    private var optionId: Int? = null
    /**
     * Set only in onCreateView. onViewCreated and bindEstimCostInfo read it without checking, so
     * they rely on onCreateView having found a match first.
     */
    private lateinit var estimCostInfo: EstimCostInfo



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        optionId = arguments?.getInt(P_OPTION_ID)

        optionId?.let { id: Int ->
            Session.getInstance().settings.cacheEstimCostInfoList?.firstOrNull{ it.optionid == id }?.let {
                estimCostInfo = it
            }
        }

        // Throws IllegalStateException before any view is inflated when the arguments are missing
        // or no cached entry has this option id. The later steps therefore never see an unset
        // entry.
        if(!::estimCostInfo.isInitialized) error("unknown parameters")

        return inflater.inflate(R.layout.bottom_sheet_order_option_item_fragment,container,false)
    }

    private fun showCostInfoDialog(){
        AlertUtils.createDialog(null,getString(R.string.bottom_sheet_option_cost_info),null,null)
                .show(childFragmentManager,null)
    }

    private fun resizeCarImage(bitmapWidth: Float, bitmapHeight: Float) {
        val metrics: DisplayMetrics = resources.displayMetrics
        val screenWidth: Int = metrics.widthPixels
        // Integer math gives 70% of the screen width, e.g. 1080 * 7 / 10 = 756 pixels.
        val desiredImageWidth : Int = screenWidth * 7 / 10
        ivCar.layoutParams.width = desiredImageWidth
        // Keeps the bitmap's aspect ratio: a 400x200 bitmap on that screen gets height 756 / 400 *
        // 200 = 378.
        ivCar.layoutParams.height = (desiredImageWidth / bitmapWidth * bitmapHeight).toInt()
        ivCar.requestLayout()
    }

    private fun setCarIcon(ivCarIcon: ImageView, iconString: String) {
        val resId = resolveIcon(iconString)
        // The bitmap is decoded only to read its size for resizeCarImage before it is shown, so
        // the image view is sized before it gets the picture.
        val bitmap = BitmapFactory.decodeResource(requireContext().resources, resId)
        resizeCarImage(
            bitmap.width.toFloat(),
            bitmap.height.toFloat()
        )
        ivCarIcon.setImageBitmap(bitmap)
    }

    override fun onResume() {
        super.onResume()
        // Binding runs on every resume, not once, so each return to the sheet rewrites all texts
        // and visibilities from estimCostInfo.
        bindEstimCostInfo()
    }

    private fun bindEstimCostInfo() {

        tvOptionName.text=estimCostInfo.optionname
        context?.let { context ->

            tvCost.text = context.getString(if (estimCostInfo.isFixedCost) R.string.cost_exact else R.string.cost_estimate_without_space, Session.getInstance().settings.formatters.formatter.formatOne(estimCostInfo.cost))
            // The program keeps no pre-discount price, so the struck-through old cost stays hidden.
            tvOldCost.visibility = View.GONE
        }
        val ivCarIcon : ImageView = ivCar
        // A missing icon is passed on as an empty string rather than null.
        setCarIcon(ivCarIcon,estimCostInfo.icon?:"")

        if(TextUtils.isEmpty(estimCostInfo.descrUserAttention)) {
            tvAttention.visibility = View.GONE
        } else {
            tvAttention.visibility = View.VISIBLE
            tvAttention.text = estimCostInfo.descrUserAttention
        }

        val option_description : String? = estimCostInfo.optiondescruser
        if(!TextUtils.isEmpty(option_description)) {
            tvOptionDescr.text = option_description
            tvOptionDescr.visibility = View.VISIBLE
        } else {
            tvOptionDescr.visibility = View.GONE
        }

        val tariff_name : String? = estimCostInfo.tariffname
        if(!TextUtils.isEmpty(tariff_name)) {
            tvTariffName.text = tariff_name
            tvTariffName.visibility = View.VISIBLE
        } else {
            tvTariffName.visibility = View.GONE
        }

        // tvBonusAcc's visibility changes only when both bonusInfo and bonusAccInfo are non-null;
        // otherwise it keeps whatever state the layout or an earlier bind gave it.
        estimCostInfo.bonusInfo?.let {
            estimCostInfo.bonusInfo.bonusAccInfo?.let {
                val bonusAccString = estimCostInfo.bonusInfo.bonusAccInfo
                if(!TextUtils.isEmpty(bonusAccString)) {
                    tvBonusAcc.text = bonusAccString
                    tvBonusAcc.visibility = View.VISIBLE
                } else {
                    tvBonusAcc.visibility = View.GONE
                }
            }
        }

        // expand the sheet once the content is laid out
        view?.post {
            // The dialog is null when the fragment is not shown as a dialog, and then the sheet is
            // left as it is.
            val dialog = this.dialog
            if(dialog!=null) {
                val sheetContainer = dialog.findViewById<View>(R.id.design_bottom_sheet)
                val b = BottomSheetBehavior.from(sheetContainer)
                b.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvOldCost.paintFlags = tvOldCost.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // Only estimated costs get the info icon and a tappable cost row that opens the
        // explanation dialog; fixed costs get neither.
        if(estimCostInfo.isFixedCost) {
            ivCostInfo.visibility = View.GONE
        } else {
            ivCostInfo.visibility = View.VISIBLE
            llCost.setDebouncedClickListener {
                showCostInfoDialog()
            }
        }
        // Uses a debounced listener like the cost row, so quick repeated taps are filtered before
        // dismiss runs.
        btnOk.setDebouncedClickListener {dismiss() }

    }
}
