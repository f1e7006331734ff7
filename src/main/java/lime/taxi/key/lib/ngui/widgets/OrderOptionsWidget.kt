/*
 * Shows a horizontally scrolling row of ride options with their costs, highlights the option whose
 * id matches the current order's estimate, and opens a detail sheet for it. New lists reach
 * updateOptions, which falls back to a list cached in session settings and feeds OptionsAdapter;
 * each OptionViewHolder then styles its card, animates cost changes and scrolls to the selected
 * card. Tapping an unselected card hands its estimate to the composing order, while tapping the
 * selected card opens OptionsBottomSheetFragment. The selected option id lives in the companion
 * object, so every instance shares it, and fragment must be assigned before a selected card is
 * tapped.
 */
package lime.taxi.key.lib.ngui.widgets

import android.animation.Animator
import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.format.DisplayFormats
import lime.taxi.key.lib.ngui.KeyboardDialogFragment
import lime.taxi.key.lib.ngui.OrderMainFragment
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo

class OrderOptionsWidget : LinearLayout {



    /**
     * Assigned only outside edit mode, so any method that touches the adapter fails in a layout
     * preview.
     */
    private lateinit var adapter: OptionsAdapter

    /**
     * Created on first lookup; an id whose lookup found nothing is searched again on each call,
     * because a stored null reads the same as an absent key.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Must be set by the host before the sheet can open, since showOptionSheet reads its activity.
     */
    lateinit var fragment: OrderMainFragment

    //Mappings of optionid to cost
    private val costsByOptionId = HashMap<Int, Double>()

    private lateinit var session: Session

    /**
     * Created on the first tap on the selected card and then reused, with only its estimCostInfo
     * replaced on each show.
     */
    private var bottomSheet: OptionsBottomSheetFragment? = null

    /**
     * Holds the option list and the position of the selected card; bind moves that position when
     * the selected option id lands on a different row.
     */
    private inner class OptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            /**
             * Changed only from OptionViewHolder.bind; scrollToSelected reads it.
             */
            private var selectedIndex = 0
            private var options: List<EstimCostInfo> = ArrayList()

            override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
                return createHolder( group, i);
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
                bindHolder(holder as OptionViewHolder, i)
            }

            fun setSelectedIndex(selectedIndex: Int) {
                this.selectedIndex = selectedIndex
            }

            fun getSelectedIndex(): Int {
                return selectedIndex
            }

            fun getOptions(): List<EstimCostInfo> {
                return options
            }

            /**
             * Replaces the list and redraws every row, so each holder rebinds and may animate its
             * cost.
             */
            fun setOptions(options: List<EstimCostInfo>) {
                this.options = options
                notifyDataSetChanged()
            }

            /**
             * Throws IndexOutOfBoundsException for a position outside the list.
             */
            fun getOption(index: Int): EstimCostInfo {
                return options.get(index)
            }

            /**
             * Inflated with attachToRoot false because RecyclerView attaches the item view itself.
             */
            fun createHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
                val v = LayoutInflater.from(getContext()).inflate(R.layout.order_options_item, parent, false)
                val holder = OptionViewHolder(v)
                return holder
            }

           override fun getItemCount(): Int {
                return options.size
            }

            fun bindHolder(holder: OptionViewHolder, position: Int) {
                holder.bind(getOption(position), position)
            }
        }

    companion object {

        private val DEFAULT_ICON = "normal"

        /**
         * Shared by all widget instances and kept after a widget is recreated; it stays 0 until
         * updateOptions finds an estimate on the order.
         */
        private var selectedOptionId: Int = 0

        fun getDefaultIcon(): String {
            return OrderOptionsWidget.DEFAULT_ICON
        }
    }

    /**
     * Only smoothScrollToPosition is routed through the centering scroller; scrollToSelected uses
     * scrollToPosition and jumps without it.
     */
    private class OptionsLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {

        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
            val linearSmoothScroller = CenterSmoothScroller(recyclerView.context)
            linearSmoothScroller.setTargetPosition(position)
            startSmoothScroll(linearSmoothScroller)
        }

        private class CenterSmoothScroller : LinearSmoothScroller {

            companion object {

                /**
                 * Speed per pixel is 300 divided by densityDpi, so at 480 dpi each pixel takes
                 * 0.625 ms and one inch of 480 px takes 300 ms on any screen.
                 */
                private val MILLISECONDS_PER_INCH = 300f
            }

            constructor(context: Context) : super(context) {}

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return super.computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
            }

            // Moves the center of the target view to the center of the box
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                // With a box from 0 to 1000 and a view from 700 to 900 this gives 500 - 800 =
                // -300, which moves the view's center from 800 to 500.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

    }


    constructor(context: Context) : this(context, null) {

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {

    }

    /**
     * The layout is inflated into this view itself; the adapter, layout manager and session are
     * skipped in edit mode so a layout preview can render.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(R.layout.order_options_widget, this)

        if (!isInEditMode) {
            adapter = OptionsAdapter()

            val rw = findCachedView(ViewIds.rvOptions) as RecyclerView
            rw.adapter = adapter
            (findCachedView(ViewIds.rvOptions) as RecyclerView).layoutManager = OptionsLayoutManager(
                    (findCachedView(ViewIds.rvOptions) as RecyclerView).getContext(),
                    LinearLayoutManager.HORIZONTAL, false)

            // Read by updateOptions, onOptionClicked and the holders, all of which rely on it
            // being set here.
            session = Session.getInstance()
        }
    }

    /**
     * Jumps to the stored selected position at once; used when a rebind finds the selection on a
     * new row.
     */
    fun scrollToSelected() {
        (findCachedView(ViewIds.rvOptions) as RecyclerView).scrollToPosition(adapter.getSelectedIndex())
    }

    /**
     * Throws if the session has no composing order or order data. A null list means no fresh data:
     * the cached list is shown if it has items, otherwise the spinner; a non-null list, even an
     * empty one, becomes the new cache.
     */
    fun updateOptions(estimCostInfoList: List<EstimCostInfo>?) {
        val composingOrderData = session.appState.COMPOSINGORDER!!.composingOrderData
        val curEst = composingOrderData!!.estimCostInfo

        // Refreshed before rows are bound so the highlight follows the order's current estimate;
        // with no estimate the previous id is kept.
        if (curEst != null) {
            selectedOptionId = curEst!!.optionid
        }

        if (estimCostInfoList == null) {
            //Try to use cached
            val settings = session.settings

            if (settings.cacheEstimCostInfoList.size > 0) {
                adapter.setOptions(settings.cacheEstimCostInfoList)

                setWaitMode(false)
            } else {
                setWaitMode(true)
            }

        } else {
            //update cache
            session.settings.setCacheEstimCostInfoList(estimCostInfoList)
            adapter.setOptions(estimCostInfoList)

            setWaitMode(false)
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the widget's height fixed while switching between spinner
     * and list.
     */
    private fun setWaitMode(isWaitMode: Boolean) {
        if (isWaitMode) {
            (findCachedView(ViewIds.progressBar) as ProgressBar).setVisibility(View.VISIBLE)
            (findCachedView(ViewIds.rvOptions) as RecyclerView).setVisibility(View.INVISIBLE)
        } else {
            (findCachedView(ViewIds.progressBar) as ProgressBar).setVisibility(View.INVISIBLE)
            (findCachedView(ViewIds.rvOptions) as RecyclerView).setVisibility(View.VISIBLE)
        }
    }

    /**
     * A second tap on the selected card opens the detail sheet; any other tap only hands the
     * estimate to the order and does not change selectedOptionId here, which updateOptions reads
     * back from the order.
     */
    private fun onOptionClicked(estimCostInfo: EstimCostInfo) {

        if (selectedOptionId == estimCostInfo.optionid) {
            showOptionSheet(estimCostInfo)
        } else {
            val composingOrderData = session.appState.COMPOSINGORDER!!.composingOrderData
            composingOrderData.setEstimCostInfoAndSync(estimCostInfo)
        }

    }

    /**
     * Throws if fragment was never assigned or its activity is null.
     */
    private fun showOptionSheet(estimCostInfo: EstimCostInfo) {
        val sfm = fragment.activity!!.supportFragmentManager

        if (bottomSheet == null) {
            bottomSheet = OptionsBottomSheetFragment()
            bottomSheet!!.fragment = fragment
            bottomSheet!!.widget = this@OrderOptionsWidget
        }

        if (bottomSheet != null) {
            bottomSheet!!.estimCostInfo = estimCostInfo
            // The fixed tag names the sheet inside the activity's fragment manager on each show.
            bottomSheet!!.show(sfm, "bottomSheetOrderOptionFragment")
        }
    }

    private inner class OptionViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val formatters: DisplayFormats
        private val resourceHolder: TypedValue
        private val margin: Int

        private val nameView: TextView
        private val costView: TextView
        private val card: CardView
        private val container: LinearLayout
        private val attentionView: TextView
        private val carView: ImageView
        private val infoView: AppCompatImageView

        init {
            resourceHolder = TypedValue()
            formatters = session.settings.getFormatters()
            // Three dp on every side; the outer edges of the first and last cards get 21 dp
            // instead.
            margin = session.dpToPx(3f)

            nameView = itemView.findViewById(R.id.tvOptionName)
            costView = itemView.findViewById(R.id.tvCost)
            card = itemView.findViewById(R.id.cardView)
            container = itemView.findViewById(R.id.llContainer)
            attentionView = itemView.findViewById(R.id.tvUserAttention)
            carView = itemView.findViewById(R.id.ivCar)
            infoView = itemView.findViewById(R.id.ivInfo)
        }

        fun bind(estimCostInfo: EstimCostInfo, position: Int) {

            // The selected card is raised, white and bold with its info icon shown; other cards
            // are flat, grey and hide the icon.
            if (selectedOptionId == estimCostInfo.optionid) {
                card.setCardElevation(session.dpToPx(2f).toFloat())
                container.setBackgroundResource(R.drawable.rectangle_white)
                nameView.setTextColor(context.resources.getColor(R.color.Black))
                costView.setTypeface(null, Typeface.BOLD)
                infoView.setVisibility(View.VISIBLE)

                // Only a change of row triggers a scroll, so rebinding the same selected row does
                // not jump the list each time.
                if (position != adapter.getSelectedIndex()) {
                    adapter.setSelectedIndex(position)
                    this@OrderOptionsWidget.scrollToSelected()
                }

            } else {
                card.setCardElevation(session.dpToPx(0f).toFloat())
                container.setBackgroundResource(resourceHolder!!.resourceId)
                nameView.setTextColor(context.resources.getColor(R.color.grey_600))
                costView.setTypeface(null, Typeface.NORMAL)
                infoView.setVisibility(View.INVISIBLE)
            }

            // Options without an icon name fall back to the default icon name from the companion
            // object.
            setIcon(carView, estimCostInfo.icon ?: getDefaultIcon())

            // Set on every bind because recycled holders show different options, and the listener
            // must capture the current one.
            this.container.setOnClickListener {
                onOptionClicked(estimCostInfo)
            }

            nameView.setText(estimCostInfo.optionname)

            // Empty or null attention text hides the view with GONE so the card does not keep
            // blank space.
            if (!TextUtils.isEmpty(estimCostInfo.descrUserAttention)) {

                attentionView.setText(estimCostInfo.descrUserAttention)
                attentionView.setVisibility(View.VISIBLE)
            } else {
                attentionView.setVisibility(View.GONE)
            }

            // Runs on every bind, so a changed cost for an option is animated even after the
            // holder was recycled.
            updateCost(estimCostInfo)

            val params = card.layoutParams as ViewGroup.MarginLayoutParams
            // With three cards the margins are 21/3/3/3, 3/3/3/3 and 3/3/21/3 dp; a single card
            // matches position 0, so only its left edge gets 21 dp.
            if (position == 0) {
                params.setMargins(session.dpToPx(21f), margin, margin, margin)
            } else if (position == adapter.getOptions().size - 1) {
                params.setMargins(margin, margin, session.dpToPx(21f), margin)
            } else {
                params.setMargins(margin, margin, margin, margin)
            }


            // Margins set on existing layout params take effect only after a new layout pass.
            card.requestLayout()
        }

        /**
         * Costs are keyed by option id in the widget-wide map, so the previous value survives
         * holder recycling and list reloads.
         */
        private fun updateCost(estimCostInfo: EstimCostInfo) {

            // Records the cost shown for the selected option on the order.
            if (selectedOptionId == estimCostInfo.optionid) {
                val composingOrderData = session.appState.COMPOSINGORDER!!.composingOrderData
                composingOrderData.setLastShowedCost(estimCostInfo.cost)
            }

            val prevVal = costsByOptionId[estimCostInfo.optionid]
            costsByOptionId.put(estimCostInfo.optionid, estimCostInfo.cost)

            val formattedCost = formatCost(estimCostInfo!!)

            // No animation on the first sight of an option, an unchanged cost, or an empty cost
            // view; a change from 250 to 300 on a view showing text animates.
            if (prevVal == null || prevVal!!.toDouble() == estimCostInfo.cost || costView.text == "") {
                //No animation
                costView.setText(formattedCost)
            } else {
                animateCost(formattedCost)
            }
        }

        // Shrinks the cost view to zero width, then grows it back with the new text
        private fun animateCost(formattedCost: String) {

            // Measuring fixes the starting width the shrink runs from.
            costView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            var fullWidth = costView.measuredWidth

            // Width runs from the measured value to 0 over 300 ms while CostEvaluator writes each
            // step into the layout params.
            val xWidth = ValueAnimator.ofObject(CostEvaluator(costView), fullWidth, 0)
            xWidth.duration = 300
            xWidth.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // The text is swapped while the view is zero wide, so the old and new amounts
                    // never show at once.
                    costView.setText(formattedCost)
                    costView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // The view grows back to the width measured for the new text plus 30 px, for
                    // example 120 to 150.
                    fullWidth = costView.measuredWidth + 30
                    val appearWidth = ValueAnimator.ofObject(CostEvaluator(costView), 0, fullWidth)
                    appearWidth.duration = 300
                    appearWidth.start()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            xWidth.start()
        }

        /**
         * Besides returning the interpolated width it writes that width into the view's layout
         * params; for fraction 0.5 from 120 to 0 it returns and applies 60.
         */
        inner class CostEvaluator(private val view: View) : IntEvaluator() {

            override fun evaluate(fraction: Float, startValue: Int, endValue: Int): Int {
                val value = super.evaluate(fraction, startValue, endValue)

                val layoutParams = view.layoutParams
                layoutParams.width = value
                view.setLayoutParams(layoutParams)

                return value
            }
        }

        /**
         * A zero cost gives an empty string, which also stops updateCost from animating the next
         * change; otherwise the string resource depends on whether the cost is fixed.
         */
        private fun formatCost(estimCostInfo: EstimCostInfo): String {
            return if (estimCostInfo.cost != 0.0)
                context.getString(if (estimCostInfo.isFixedCost) R.string.cost_exact else R.string.cost_estimate_without_space, formatters.formatter.formatOne(estimCostInfo.cost))
            else
                ""
        }
    }

    /**
     * Takes the drawable id that resolveIcon returns for the name.
     */
    fun setIcon(imageView: ImageView, iconName: String) {
        val id = resolveIcon(iconName)
        imageView.setImageResource(id)
    }

    /**
     * Does nothing until the sheet has been created once.
     */
    fun hideOptionSheet() {
        if (bottomSheet != null) {
            bottomSheet!!.dismiss()
        }
    }

    fun findCachedView(id: Int): View? {

        if (viewCache == null) {
            viewCache = HashMap()
        }

        var result = viewCache!![id]

        if (result == null) {
            result = findViewById<View>(id)
            viewCache!!.put(id, result)
        }

        return result
    }

    /**
     * Detail sheet for one option; the host sets estimCostInfo before each show, and its views are
     * filled on every resume.
     */
    class OptionsBottomSheetFragment : KeyboardDialogFragment() {

        private var viewCache13: HashMap<Int, View?>? = null

        private val formatters: DisplayFormats
        private val composingOrderData: ComposingOrderData

        /**
         * Reused for each scaling call and refilled from the display every time.
         */
        private val metrics = DisplayMetrics()

        lateinit var estimCostInfo: EstimCostInfo
        lateinit var fragment: OrderMainFragment
        lateinit var widget: OrderOptionsWidget

        /**
         * Reads the session while the fragment is constructed, so creating it with no composing
         * order throws.
         */
        init {
            formatters = Session.getInstance()!!.settings.getFormatters()
            composingOrderData = Session.getInstance()!!.appState.COMPOSINGORDER!!.composingOrderData
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflates through the app theme whatever theme the host activity uses.
            val contextThemeWrapper = ContextThemeWrapper(activity, R.style.AppTheme)
            val localInflater = inflater.cloneInContext(contextThemeWrapper)

            return localInflater.inflate(R.layout.bottom_sheet_order_option_item_fragment, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            (findView(ViewIds.btnOk) as Button).setOnClickListener {
                // The OK button only closes the sheet; it changes nothing on the order.
                this@OptionsBottomSheetFragment.dismiss()
            }
        }

        /**
         * The image width is seven tenths of the screen and the height keeps the bitmap's ratio: a
         * 1080 px screen gives 756, and a 400 by 200 bitmap then gets height 378.
         */
        fun scaleCarImage(widthBitmap: Float, heightBitmap: Float) {
            activity!!.getWindowManager().getDefaultDisplay().getMetrics(metrics)

            val width = metrics.widthPixels * 7 / 10

            (findView(ViewIds.ivCar) as ImageView).getLayoutParams().width = width

            (findView(ViewIds.ivCar) as ImageView).getLayoutParams().height = (width / widthBitmap * heightBitmap).toInt()

            (findView(ViewIds.ivCar) as ImageView).requestLayout()
        }

        override fun onResume() {
            super.onResume()
            // Binding on each resume shows the estimate set just before the latest show.
            bindData()
        }

        /**
         * Each optional text view is hidden with GONE when its text is empty, so the sheet shrinks
         * to the fields present.
         */
        private fun bindData() {

            (findView(ViewIds.tvOptionName) as TextView).text = estimCostInfo.optionname

            (findView(ViewIds.tvCost) as TextView).text =
                    if (estimCostInfo.cost != 0.0)
                        getString(if (estimCostInfo.isFixedCost) R.string.cost_exact else R.string.cost_estimate_without_space,
                                formatters.formatter.formatOne(estimCostInfo.cost))
                    else
                        ""

            // Falls back to the same default icon name as the cards.
            loadCarIcon(findView(ViewIds.ivCar) as ImageView, estimCostInfo.icon ?: getDefaultIcon())

            if (TextUtils.isEmpty(estimCostInfo.descrUserAttention)) {
                (findView(ViewIds.tvDescrUserAttention) as TextView).visibility = View.GONE
            } else {
                (findView(ViewIds.tvDescrUserAttention) as TextView).visibility = View.VISIBLE
                (findView(ViewIds.tvDescrUserAttention) as TextView).text = estimCostInfo.descrUserAttention
            }

            val optionDescrUser = estimCostInfo.optiondescruser

            if (!TextUtils.isEmpty(optionDescrUser)) {
                (findView(ViewIds.tvOptionDescrUser) as TextView).text = optionDescrUser
                (findView(ViewIds.tvOptionDescrUser) as TextView).visibility = View.VISIBLE
            } else {
                (findView(ViewIds.tvOptionDescrUser) as TextView).visibility = View.GONE
            }

            val tariffName = estimCostInfo.tariffname

            if (!TextUtils.isEmpty(tariffName)) {
                (findView(ViewIds.tvTariffName) as TextView).text = tariffName
                (findView(ViewIds.tvTariffName) as TextView).visibility = View.VISIBLE
            } else {
                (findView(ViewIds.tvTariffName) as TextView).visibility = View.GONE
            }

            // The bonus view is touched only when bonus info and its account text are both
            // non-null.
            if (estimCostInfo.bonusInfo != null && estimCostInfo.bonusInfo!!.bonusAccInfo != null) {
                val textBonusInfo = estimCostInfo.bonusInfo!!.bonusAccInfo

                if (!TextUtils.isEmpty(textBonusInfo)) {
                    (findView(ViewIds.tvBonusInfo) as TextView).text = textBonusInfo
                    (findView(ViewIds.tvBonusInfo) as TextView).visibility = View.VISIBLE
                } else {
                    (findView(ViewIds.tvBonusInfo) as TextView).visibility = View.GONE
                }
            }
        }

        /**
         * The bitmap is decoded in full to read its pixel size, which drives scaleCarImage before
         * the image is set.
         */
        fun loadCarIcon(imageView: ImageView, iconName: String) {
            val resId = resolveIcon(iconName)
            val bitmap = BitmapFactory.decodeResource(context!!.getResources(), resId)
            scaleCarImage(bitmap.width.toFloat(), bitmap.height.toFloat())
            imageView.setImageBitmap(bitmap)
        }

        /**
         * Cached views belong to the destroyed view tree, so the cache is emptied before the next
         * onCreateView.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            clearViewCache()
        }

        /**
         * Returns null without caching when the fragment has no view yet, so a later call can
         * still find the view once it exists.
         */
        override fun findView(id: Int): View? {
            if (viewCache13 == null) {
                viewCache13 = HashMap()
            }

            var result = viewCache13!![id]

            if (result == null) {

                val view = view ?: return null

                result = view!!.findViewById<View>(id)
                viewCache13!!.put(id, result)
            }

            return result
        }

        /**
         * Empties the map and keeps it, so later lookups refill it from the new view.
         */
        override fun clearViewCache() {
            if (viewCache13 != null) {
                viewCache13!!.clear()
            }
        }
    }
}
