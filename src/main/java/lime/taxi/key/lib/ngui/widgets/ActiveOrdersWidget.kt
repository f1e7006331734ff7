/*
 * Shows the user's active orders as a horizontal strip of cards and lets a tap switch which order
 * is current. setOrders hands the list to the adapter, which rebinds every card; on each bind a
 * card compares its refId with the session's current order refId to pick selected or unselected
 * styling, a pulsing urgent look, and edge margins. A tap goes through selectOrder to the
 * session's order state and then to the map holder, so setMapHolder must be called before any card
 * is tapped. Smooth scrolls use a layout manager that centres the target card.
 */
package lime.taxi.key.lib.ngui.widgets

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import app.resources.views.ids.ViewIds
import e.g.e.a
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.BonusBarHost
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.orders.OrderItem

class ActiveOrdersWidget : LinearLayout {

    /**
     * Session object read for the current order refId, for order state and for dp sizes.
     */
    private val appSession = AppServices.getInstance()
    private val ordersAdapter: OrdersListAdapter
    /**
     * Set only by setMapHolder; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapHolder: BonusBarHost

    companion object {
        /**
         * Computed once, when the companion is first used, from AppServices.dp(3f).
         */
        private val verticalMargin = AppServices.getInstance().dp(3f)

        fun getMargin(): Int {
            return verticalMargin
        }
    }

    /**
     * Delegates with a defStyleAttr of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        val layoutInflater =
            context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaches the inflated children to this widget, which the findViewById lookups below rely
        // on.
        layoutInflater.inflate(
            R.layout.active_orders_widget,
            this
        )

        ordersAdapter = OrdersListAdapter()
        findViewById<RecyclerView>(ViewIds.rvOrders).adapter = ordersAdapter
        findViewById<RecyclerView>(ViewIds.rvOrders).layoutManager =
            CenterLayoutManager(findViewById<RecyclerView>(ViewIds.rvOrders).context)

    }


    private fun scrollToPosition(position: Int){
        findViewById<RecyclerView>(ViewIds.rvOrders).D0(position)
    }

    /**
     * Uses the position that updateDisplay last recorded for the current order's card.
     */
    fun scrollToSelected() {
        findViewById<RecyclerView>(ViewIds.rvOrders).D0(ordersAdapter.selectedPosition)
    }

    private fun selectOrder(g: OrderItem) {
        // Tapping the card of the order that is already current does nothing.
        if (currentOrderRefId != g.refId) {
            appSession.getOrderState().activeOrders.switchToItem(g.refId)
            mapHolder.updateMap()
        }
    }

    // Horizontal layout manager whose smooth scrolling centers the target item
    private class CenterLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {
        /**
         * Builds a new centring scroller for every request rather than reusing one.
         */
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView,
            state: RecyclerView.State,
            position: Int
        ) {
            val smoothScroller = CenterSmoothScroller(recyclerView.context)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
            // Offset that moves the center of the view to the center of the box
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Returns box centre minus view centre. For a box of 0..1000 and a view of
                // 800..1000, that is 500 - 900 = -400, which moves the view's centre to 500.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel. At 480 dpi this is 0.625, so a 400 px scroll takes about
                // 250 ms.
                return 300f / displayMetrics.densityDpi
            }
        }
    }

    private inner class OrdersListAdapter : RecyclerView.Adapter<OrdersListAdapter.OrdersHolder>() {

        private val sideMargin = AppServices.getInstance().dp(21f)
        /**
         * Starts at 0 and changes only when the current order's card binds at a different
         * position.
         */
        public var selectedPosition = 0

        var orders : List<OrderItem> = ArrayList()

        set(value) {
            field = value
            // Replaces the list without diffing, so every visible card is rebound.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: OrdersHolder, position: Int) {
            holder.updateDisplay(getItem(position), position)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersHolder {
            val view =
                LayoutInflater.from(context).inflate(
                    R.layout.active_order_item,
                    parent,
                    false
                )
            return OrdersHolder(view)
        }

        override fun getItemCount(): Int {
            return orders.size
        }

        fun getItem(position: Int): OrderItem {
            // Throws for a position outside the list.
            return orders[position]
        }

        inner class OrdersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val typedValue = TypedValue()
            private lateinit var animator: ValueAnimator

            private val margin = getMargin()

            private val orderInfoText: TextView = itemView.findViewById(R.id.tvOrderInfo)
            private val orderNumberText: TextView = itemView.findViewById(R.id.tvOrderNumbers)
            private val cardView: CardView = itemView.findViewById(R.id.cardView)
            private val container: LinearLayout = itemView.findViewById(R.id.llContainer)
            private val icon: ImageView = itemView.findViewById(R.id.ivIcon)

            init {
                setupAnimator()
            }

            private fun setupAnimator() {
                // Fades the container's alpha from 1 to 0.2 and back over 1500 ms, repeating until
                // end() is called.
                animator = ObjectAnimator.ofFloat(1f, 0.2f, 1f)
                animator.addUpdateListener { animation: ValueAnimator ->
                    val value = animation.animatedValue as kotlin.Float
                    container.alpha = value
                }
                animator.duration = 1500L
                animator.repeatMode = ValueAnimator.REVERSE
                animator.repeatCount = ValueAnimator.INFINITE
            }

            fun updateDisplay(orderInfo: OrderItem, position: Int) {
                // The current order's card stops any pulse, shows the icon and white number, gets
                // 2 dp of elevation and a white rectangle background.
                if (currentOrderRefId == orderInfo.refId) {
                    if (animator.isStarted) {
                        animator.end()
                    }
                    icon.visibility = View.VISIBLE
                    orderNumberText.setTextColor(a.new_(context, R.color.White))
                    cardView.cardElevation = appSession.dp(2f).toFloat()
                    container.setBackgroundResource(R.drawable.rectangle_white)

                    // If setOrders moved the current order, for example to index 2, this records 2
                    // and scrolls to it.
                    if (position != ordersAdapter.selectedPosition) {
                        ordersAdapter.selectedPosition = position
                        scrollToSelected()
                    }
                } else {
                    // When several orders are shown, non-current cards hide the icon and grey the
                    // number; a lone order keeps the icon visible with a white number.
                    if (ordersAdapter.orders.size > 1) {
                        icon.visibility = View.INVISIBLE
                        orderNumberText.setTextColor(a.new_(context, R.color.app_grey))
                    } else {
                        icon.visibility = View.VISIBLE
                        orderNumberText.setTextColor(a.new_(context, R.color.White))
                    }
                    cardView.cardElevation = appSession.dp(0f).toFloat()

                    if (orderInfo.urgent) {
                        // The check keeps a rebind from restarting a pulse that is already
                        // running.
                        if (!animator.isStarted) {
                            animator.start()
                        }
                        container.setBackgroundColor(a.new_(context, R.color.red_50))
                    } else {
                        // Holders are reused, so a pulse left from an earlier urgent binding is
                        // stopped here.
                        if (animator.isStarted) {
                            animator.end()
                        }
                        container.setBackgroundResource(typedValue.resourceId)
                    }
                }
                orderInfoText.text = orderInfo.infoText
                // Shows the 1-based index found by indexOf, so the first item reads "1".
                orderNumberText.text = (orders.indexOf(orderInfo) + 1).toString()
                // Replaced on every bind so the listener acts on the item bound now.
                container.setDebouncedClickListener { selectOrder(orderInfo) }

                val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
                // The last position is tested first, so a single card (position 0 = size - 1) gets
                // margin on its left and sideMargin on its right.
                if (position == ordersAdapter.orders.size - 1) {
                    params.setMargins(margin, getMargin(), sideMargin, getMargin())
                } else if (position == 0) {
                    params.setMargins(sideMargin, getMargin(), margin, getMargin())
                } else {
                    params.setMargins(margin, getMargin(), margin, getMargin())
                }
                // Needed so the changed margins take effect.
                cardView.requestLayout()
            }
        }
    }

    /**
     * Replaces the shown orders, then scrolls to the first urgent order, if any; with no urgent
     * order the scroll position is kept.
     */
    fun setOrders(ordersList: List<OrderItem>) {
        ordersAdapter.orders = ordersList
        val urgent = ordersList.firstOrNull { it.urgent }
        urgent?.let{
            scrollToPosition(ordersList.indexOf(it))
        }

    }

    fun setMapHolder(holder: lime.taxi.key.lib.ngui.BonusBarHost){
        mapHolder = holder
    }

    /**
     * Read from the session on each access, so binds and taps always see the latest current order.
     */
    val currentOrderRefId : String
        get() {
            return appSession.getCurrentOrderRefId()
        }

}
