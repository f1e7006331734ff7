/*
 * Shows the user's past orders as a list of cards, each with a map of the recorded track, and lets
 * the user open, repeat, delete or give feedback on a trip. Creating the view starts an
 * OrderHistoryTask. onTaskFinished sends its result to TripAdapter, reloads the history after a
 * DeleteOrderTask, and after an AddressLookupTask fills the composing order and starts a new one.
 * Each MapTripHolder fetches its track on a background thread and posts it through a Handler to
 * the UI thread, where loadMapStyle draws it once the map and style are ready. The adapter keeps
 * every map holder it creates, so the fragment can pass low-memory and destroy events to their
 * MapViews.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.MapRouteHelper
import lime.taxi.key.lib.ngui.map.toMapboxPoint
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressLookupTask
import lime.taxi.key.lib.service.task.DeleteOrderTask
import lime.taxi.key.lib.service.task.OrderHistoryTask
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo

class TripHistoryFragment : BaseFragment(), AddressInfoCallback {

    companion object {
        /**
         * Argument key read in onCreateView; if the arguments or the key are missing, feedbackMode
         * stays false.
         */
        private const val FEEDBACK_MODE_KEY = "mode_feedback"

        /**
         * Always turns feedback mode on; a fragment built without this factory shows the plain
         * history list.
         */
        fun newInstance(): TripHistoryFragment {
            val args = Bundle()
            args.putBoolean(FEEDBACK_MODE_KEY, true)
            val fragment = TripHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Decides the title, whether the adapter adds a leading text row, and whether tapping a card
     * opens feedback or order details.
     */
    private var feedbackMode = false

    override fun onCreateView(inflator: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflator.inflate(R.layout.frmtriphistory, container, false)

        if (arguments != null)  {
            feedbackMode = arguments!!.getBoolean(FEEDBACK_MODE_KEY, false)
        }
        // The result comes back in onTaskFinished, which passes the order list to showTripList.
        runTask(OrderHistoryTask())
        return v
    }

    override fun onViewCreated(v: View, args: Bundle?) {
        super.onViewCreated(v, args)
        v.findViewById<RecyclerView>(ViewIds.listTrip).adapter = adapter
        val layoutManager = LinearLayoutManager(v.context)
        v.findViewById<RecyclerView>(ViewIds.listTrip).layoutManager = layoutManager
        v.findViewById<TextView>(ViewIds.tvTitle).text = getTitle()
        v.findViewById<LinearLayout>(ViewIds.llBack).setOnClickListener { popBackStack()}
    }

    /**
     * Passes low memory to every MapView the adapter has created so far, including ones not on
     * screen.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        adapter.releaseMapViews()
    }

    /**
     * resumeMapViews runs pause, stop and destroy on every created MapView, so the maps end their
     * lifecycle together with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter.resumeMapViews()
    }

    /**
     * Reached through repeatOrder, which gets this fragment as its callback from the card menu;
     * the lookup result is handled in onTaskFinished.
     */
    override fun onAddressesLoaded(param: ParamReqAddressInfoList,
                                   orderInfo: ParamRespOrderInfo,
                                   mapNotLimeAddress: HashMap<Int, AbstractAddress>)
    {
        runTask(AddressLookupTask(param, orderInfo, mapNotLimeAddress))
    }

    /**
     * The checks are separate ifs, and super.onTaskFinished runs after them for every task type.
     */
    override fun onTaskFinished(id: Int, task: Runnable) {
        if ( task is OrderHistoryTask)   {
            val orderHistory = task.orderHistory
            showTripList(orderHistory?.orderInfoList)
        }
        // After a deletion the whole history is fetched again, so the removed trip disappears from
        // the list.
        if ( task is DeleteOrderTask)   {
            runTask(OrderHistoryTask())
        }

        if (task is AddressLookupTask) {
            // When the lookup gives no result, only the common error dialog is shown and the
            // composing order stays unchanged.
            if (task.addressResult != null) {
                val svc = serviceLocator
                val data = svc.appState.COMPOSINGORDER.composingOrderData
                // The order must have at least one address, because first() throws on an empty
                // list; the comment is taken only if that first address is a
                // SerializedLimeAddress, otherwise it is null.
                val serAddress = task.orderInfo.addressList.first().serAddress
                val slAddress:SerializedLimeAddress? = serAddress as? SerializedLimeAddress
                val comment = if ( slAddress != null ) slAddress.comment else null

                // The addresses are set first, then the rest of the order data is copied, and only
                // then is createOrder(true) called with the filled data.
                data.setAddresses(task.addressResult!!.adrlist, task.mapNotLimeAddress, comment)
                data.copyOrderData(task.orderInfo)
                svc.appState.createOrder(true)
            }
            else {
                DialogHelper.showMessage(context, getString(R.string.app_error_common))
            }
        }
        super.onTaskFinished(id, task)
    }

    /**
     * A null list leaves the screen as it is. An empty list hides the list and shows tvEmpty but
     * does not clear the adapter, so older trips stay in the adapter while hidden.
     */
    private fun showTripList(orderInfoList: List<ParamRespOrderInfo>?) {

        if ( orderInfoList == null )    return

        if(orderInfoList.size > 0) {
            view!!.findViewById<RecyclerView>(ViewIds.listTrip).visibility = View.VISIBLE
            view!!.findViewById<TextView>(ViewIds.tvEmpty).visibility = View.GONE
            adapter.setTrips(ArrayList(orderInfoList))
        } else {
            view!!.findViewById<RecyclerView>(ViewIds.listTrip).visibility = View.GONE
            view!!.findViewById<TextView>(ViewIds.tvEmpty).visibility = View.VISIBLE
        }
    }

    private val adapter = TripAdapter()

    fun getTitle(): String = if (feedbackMode) getString(R.string.menu_feedback) else getString(R.string.frmtriphistory_title)

    private fun showTripFragment(trip: ParamRespOrderInfo) {
        addFragment(OrderInfoFragment.newInstance(trip))
    }

    private fun showFeedbackFragment(trip: ParamRespOrderInfo) {
        addFragment(FeedbackFragment.newInstance(trip))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Pairs an order with its track points; points is null once every retry has failed. The
     * handler checks orderInfo by identity against the holder's current order.
     */
    inner class OrderWithTrack(val orderInfo: ParamRespOrderInfo, val points: List<Point>?)

    inner class TripAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val mapViewType = 0
        private val textViewType = 1

        private var tripList: ArrayList<ParamRespOrderInfo> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Each new map holder is added to mapHolders and never removed, so the list grows with
            // the number of holders created, not with the visible rows.
            if (viewType == mapViewType) {
                val cardView = LayoutInflater.from(parent.context).inflate(R.layout.trip_history_item_map, parent, false)
                val mapTripHolder = MapTripHolder(cardView)
                mapHolders.add(mapTripHolder)
                return mapTripHolder
            }
            else {
                val cardView = LayoutInflater.from(parent.context).inflate(R.layout.trip_history_item_text, parent, false)
                return TextTripHolder(cardView)
            }
        }

        /**
         * In feedback mode position 0 is a text row and every other position is a map card.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0 && feedbackMode) textViewType else mapViewType
        }

        /**
         * Maps start and resume when attached and pause and stop when detached, so only on-screen
         * maps run.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(holder)

            if (holder is MapTripHolder) {
                val mapView = holder.itemView.findViewById<MapView>(ViewIds.mapView)
                mapView.onStart()
                mapView.onResume()

            }
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (holder is MapTripHolder) {
                val mapView = holder.itemView.findViewById<MapView>(ViewIds.mapView)
                mapView.onPause()
                mapView.onStop()
            }
        }


        /**
         * Replaces the list reference and rebinds every row.
         */
        fun setTrips(trips: ArrayList<ParamRespOrderInfo>) {
            tripList = trips
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Example: three trips in feedback mode give four rows, the extra one being the
            // leading text row.
            return tripList.size + if (feedbackMode) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is MapTripHolder) {

                // Removes the text-row offset: in feedback mode, positions 1 to 3 map to trips 0
                // to 2.
                val pos = position - if (feedbackMode) 1 else 0
                    val haveFeedback = tripList[pos].isHasFeedback
                    // True only when the trip has feedback and its refId equals the refId of the
                    // app's current order; if there is no current order, refId is compared with
                    // null.
                    val isCurrentFeedback = if (haveFeedback) {
                        tripList[pos].refId == serviceLocator.appState.orderInfo?.refId
                    } else {
                        false
                    }

                val parseStyle = this@TripHistoryFragment.context!!.resources.getString(R.string.mapbox_lime_styleUrl)
                holder.bind(tripList[pos], parseStyle, isCurrentFeedback)
            }
        }

        /**
         * Initialized when the adapter is built, before any holder is created, even though it is
         * declared after onCreateViewHolder.
         */
        private val mapHolders = ArrayList<MapTripHolder>()

        fun releaseMapViews() {
            for(holder in mapHolders) {
                holder.itemView.findViewById<MapView>(ViewIds.mapView).onLowMemory()
            }
        }

        fun resumeMapViews() {
            for(holder in mapHolders) {
                val mapView = holder.itemView.findViewById<MapView>(ViewIds.mapView)
                mapView.onPause()
                mapView.onStop()
                mapView.onDestroy()
            }
        }

        inner class MapTripHolder(view: View) : RecyclerView.ViewHolder(view) {

            /**
             * Stored so the handler can pass the style to loadMapStyle when the track arrives.
             */
            lateinit var style: String

            lateinit var mapHelper: MapRouteHelper

            /**
             * Counts failed track fetches over the holder's lifetime; bind does not reset it.
             */
            var retryCount: Int = 0
            val maxRetries: Int = 3

            /**
             * Lets the handler drop a late track that belongs to an earlier binding of this
             * recycled holder.
             */
            private var boundOrder: ParamRespOrderInfo? = null

            private val rootView = view

            @SuppressLint("RestrictedApi")
            fun bind(orderInfo: ParamRespOrderInfo, style: String, isCurrentFeedback: Boolean) {
                val mapView = itemView.findViewById<MapView>(ViewIds.mapView)
                // A new MapRouteHelper is created on each bind for the same MapView.
                mapHelper = MapRouteHelper(mapView)
                // The options menu is shown only for completed orders.
                val showoption = orderInfo.isCompleted
                if(showoption) {
                    itemView.findViewById<LinearLayout>(ViewIds.llOption).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(ViewIds.llOption).setOnClickListener {
                        val contextMenu = MenuBuilder(activity)
                        contextMenu.add(getString(R.string.menu_copy_order)).setOnMenuItemClickListener {
                            val svc = serviceLocator
                            // repeatOrder calls back onAddressesLoaded on this fragment, which
                            // starts the AddressLookupTask that builds the new order.
                            svc.appState.COMPOSINGORDER.composingOrderData.repeatOrder(orderInfo, this@TripHistoryFragment)
                            true
                        }

                        contextMenu.add(getString(R.string.menu_delhistory)).setOnMenuItemClickListener {
                            // Deletes only this order; onTaskFinished then reloads the history.
                            runTask(DeleteOrderTask(listOf(orderInfo.refId)))
                            true
                        }

                        val popUp = MenuPopupHelper(activity!!, contextMenu, itemView.findViewById<LinearLayout>(ViewIds.llOption))
                        popUp.setGravity(Gravity.RIGHT)
                        popUp.show()
                    }
                }else {
                    itemView.findViewById<LinearLayout>(ViewIds.llOption).visibility = View.GONE
                }
                this.style = style
                boundOrder = orderInfo
                loadTrack(orderInfo)

                // The same card opens feedback in feedback mode and order details otherwise.
                itemView.findViewById<LinearLayout>(ViewIds.llTripHistoryItem).setOnClickListener{
                    if(feedbackMode) {
                        showFeedbackFragment(orderInfo)
                    }
                    else {
                        showTripFragment(orderInfo)
                    }
                }
                // The feedback shortcut is shown only on the trip that matches the current order.
                if(isCurrentFeedback) {
                    itemView.findViewById<LinearLayout>(ViewIds.llHaveDialog).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(ViewIds.llHaveDialog).setOnClickListener {
                        showFeedbackFragment(orderInfo)
                    }
                }else {
                    itemView.findViewById<LinearLayout>(ViewIds.llHaveDialog).visibility = View.GONE
                }

                // Builds the end time, followed by ", " and the cost only when tripInfo is
                // present.
                var tripTitle = StringBuilder()
                tripTitle.append(formatters.dateFormat.format(orderInfo.endtime))
                val tripInfo = orderInfo.tripInfo
                if (tripInfo != null) {
                    tripTitle.append(", ")
                    tripTitle.append(getString(R.string.cost_exact, formatters.formatter.formatOne(tripInfo.cost)))
                }
                itemView.findViewById<TextView>(ViewIds.tvTitle).text = tripTitle

                itemView.findViewById<TextView>(ViewIds.tvTripStatus).text = orderInfo.tripStatus

                val addressList = StringBuilder()
                // Joins the addresses in order, for example "A → B → C", with no arrow after the
                // last; an empty list gives empty text because 0..-1 is an empty range.
                for (i in 0..(orderInfo.addressList.size-1)) {
                    val address = orderInfo.addressList[i]
                    addressList.append(address.address).append(if (i != orderInfo.addressList.size - 1) " → " else "").toString()
                }
                itemView.findViewById<ImageView>(ViewIds.ivPlaceIcon).setColorFilter(resources.getColor(R.color.theme_text_secondary), PorterDuff.Mode.SRC_IN)
                itemView.findViewById<TextView>(ViewIds.tvAddress).maxLines = 6
                itemView.findViewById<TextView>(ViewIds.tvAddress).text = addressList
            }

            /**
             * The no-argument Handler uses the Looper of the thread that builds the holder, which
             * is the thread running onCreateViewHolder, so handleMessage runs there.
             */
            private val handler: Handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    val mapView: MapView = itemView.findViewById<MapView>(ViewIds.mapView)
                    val track = msg.obj as OrderWithTrack
                    // The check is by reference, so a track fetched for an order this holder no
                    // longer shows is not drawn.
                    if (track.orderInfo !== boundOrder) return
                    loadMapStyle(mapView, mapHelper, track, style)
                }
            }

            init {
                // onCreate runs once per holder, before onViewAttachedToWindow calls start and
                // resume.
                itemView.findViewById<MapView>(ViewIds.mapView).onCreate(null)
                // the map takes a quarter of the screen height
                val mapHeight = resources.displayMetrics.heightPixels / 4
                // For example, a display 1920 px tall gives a map 480 px high.
                itemView.findViewById<MapView>(ViewIds.mapView).layoutParams =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mapHeight)
            }

            private fun loadTrack(orderInfo: ParamRespOrderInfo) {

                // Each call, including each retry, starts a new thread.
                Thread {
                    try {
                        val trackData = Session.getInstance().getTrackData(orderInfo.refId, null)

                        // If trackData is null, nothing is sent and the map is not drawn for this
                        // binding.
                        if (trackData != null)
                            sendToHandler(OrderWithTrack(orderInfo, trackData.coords))

                    } catch (ex: Exception) {
                        // With maxRetries at 3, a holder makes at most four attempts: the fourth
                        // failure raises retryCount to 4 and sends a track with null points, so
                        // the addresses are still marked.
                        if (++retryCount <= maxRetries)
                            loadTrack(orderInfo)
                        else
                            sendToHandler(OrderWithTrack(orderInfo, null))
                    }
                }.start()
            }

            /**
             * Called from the worker thread; the Message carries the OrderWithTrack in obj.
             */
            private fun sendToHandler(track: OrderWithTrack) {
                // Событие в UI потоке: отрисовать траекторию на карте!
                val msg = Message()
                msg.obj = track
                handler.sendMessage(msg)
            }
        }

        /**
         * The adapter binds nothing to this holder, so the text row shows only its layout.
         */
        inner class TextTripHolder(view: View) : RecyclerView.ViewHolder(view) {

            private val cardView = view

        }

        /**
         * The drawing waits for getMapAsync and then setStyle to finish; clear() then removes
         * whatever an earlier binding of the same MapView left on the map.
         */
        private fun loadMapStyle(mapView: MapView, mapHelper: MapRouteHelper, track: OrderWithTrack, style: String) {
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    mapboxMap.setStyle(style, object : Style.OnStyleLoaded {
                        override fun onStyleLoaded(mapStyle: Style) {

                            mapboxMap.clear()

                            val orderInfo = track.orderInfo
                            val points = track.points

                            // The route and connecting segment are drawn only when the track has
                            // at least one point.
                            if(points != null && points.size > 0) {

                                val mapPoints = ArrayList<LatLng>()

                                for (point in points) {
                                    mapPoints.add(LatLng(point.lat, point.lon))
                                }

                                // Draws a segment from the first track point to the first address
                                // coordinate.
                                if(orderInfo.addressList.size > 0) {
                                    val startLine: com.mapbox.geojson.Point = points.first().toMapboxPoint()
                                    val endLine: com.mapbox.geojson.Point = orderInfo.addressList.first().coord.toMapboxPoint()
                                    mapHelper.drawSegment(startLine, endLine)
                                }

                                mapHelper.drawRoute(mapPoints)
                            }


                            // Marks only the first address and the last one. When there is a
                            // track, the last marker goes at the final track point instead of the
                            // address. Middle addresses and addresses without coordinates get no
                            // marker. With a single address only the first branch matches, so it
                            // gets one marker.
                            val markerPoints = ArrayList<com.mapbox.geojson.Point>()
                            for (address: ShortAddressInfo in orderInfo.addressList) {
                                if (address.coord != null) {
                                    if (address == orderInfo.addressList.first()) {
                                        markerPoints.add(address.coord.toMapboxPoint())
                                    } else if (address == orderInfo.addressList.last()) {
                                        if(points != null && points.size > 0)
                                            markerPoints.add(points.last().toMapboxPoint())
                                        else
                                            markerPoints.add(address.coord.toMapboxPoint())

                                    }
                                }
                            }

                            // The markers are placed before fitCameraToRoute is called.
                            mapHelper.updateAddressPoints(markerPoints)
                            mapHelper.fitCameraToRoute()

                            MapUtils.setBottomMargin(mapboxMap.getUiSettings(), true, 8)


                        }
                    })
                }
            })
        }


    }
}
