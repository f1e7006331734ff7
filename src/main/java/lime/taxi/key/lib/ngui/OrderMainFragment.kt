/*
 * Drives the order-composing screen: a map with the route and nearby cars sits above a bottom
 * panel of address, option, wish and payment widgets, all fed from one ComposingOrderData taken
 * from the service locator. Each resume starts a ShortCheckTask and a repeating 6-second parameter
 * check. Order-change events and finished tasks lead into updateDisplayState, which redraws the
 * widgets and the map from the latest check response. The create buttons run checkAndCreateOrder,
 * a chain of guards that may stop for a dialog or a wait task and call itself again once that
 * ends, finishing in tryCreateOrder. Static companion state carries a pending address request
 * across view rebuilds.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

import de.greenrobot.event.EventBus

import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.choosepayment.BottomSheetChoosePayment
import lime.taxi.key.lib.ngui.choosepayment.PaymentChooser
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.MapRouteHelper
import lime.taxi.key.lib.ngui.map.PayTypeHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.suggest.FocusSearchMode
import lime.taxi.key.lib.ngui.suggest.IdentSearchMode
import lime.taxi.key.lib.ngui.suggest.SearchMode
import lime.taxi.key.lib.ngui.widgets.OrderAddressesWidget
import lime.taxi.key.lib.ngui.widgets.OrderOptionsWidget
import lime.taxi.key.lib.ngui.widgets.OrderWishesWidget
import lime.taxi.key.lib.ngui.widgets.PayItemWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.CreateOrderTask
import lime.taxi.key.lib.service.task.EstimateWaitTask
import lime.taxi.key.lib.service.task.ShortCheckTask
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.BonusInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder
import lime.taxi.taxiclient.webAPIv2.ParamRespCreateOrder

/**
 * Serves as the PaymentChooser for BottomSheetChoosePayment, which receives this fragment in both
 * arguments of create(this, this); the sheet's confirm and cancel callbacks are sent into the task
 * runners inherited from MapFragmentBase.
 */
class OrderMainFragment : MapFragmentBase(), PaymentChooser {
    /**
     * Null until setupMap runs and again after onDestroyView stops it, so every use checks it
     * first.
     */
    private var mapController: MapRouteHelper? = null
    private var paymentDialog: BottomSheetChoosePayment? = null
    private var commentDialog: OrderCommentFragment? = null
    /**
     * Set when the payment chooser calls dismiss; onResume reopens the sheet once it is no longer
     * attached, then clears the flag.
     */
    private var pendingPayment: Boolean = false
    /**
     * True only on the choose-auto button path; tryCreateOrder opens NearestAutosFragment instead
     * of sending the order only while this is set. Reset on each resume and by the plain create
     * button.
     */
    private var autoChooseRequested: Boolean = false

    /**
     * Recomputed on every read from a fresh measure of the bottom panel, so the map margin follows
     * the panel's current height.
     */
    private val computeCameraPadding: Int
        get() = serviceLocator.getCameraPadding(getBottomContentHeight())

    /**
     * Confirm goes through enqueueTask while cancel goes through runTask, both from
     * MapFragmentBase.
     */
    override fun setOnConfirm(pTask: Runnable) {
        enqueueTask(pTask)
    }

    override fun setOnCancel(pTask: Runnable) {
        runTask(pTask)
    }

    /**
     * Closes nothing itself; it only marks the sheet for reopening on the next onResume.
     */
    override fun dismiss() {
        pendingPayment = true
    }

    private fun updateMapPadding() {
        val helper = mapController
        helper?.extraBottomPadding = getBottomContentHeight()
    }

    /**
     * Hides the align button after fitting; the map's touch listener shows it again on the next
     * touch release.
     */
    private fun alignMapToOrder() {
        if (mapController != null) {
            mapController!!.fitCameraToRoute()
        }
        view!!.findViewById<FloatingActionButton>(ViewIds.fbAlignMap).hide()
    }

    /**
     * With no check response yet, coords is an empty list, and the addresses are still snapped
     * against it. The align button is hidden when updateAddressPoints or setOrderPath returns
     * true.
     */
    private fun updateMapRoute() {
        if (mapController == null) return

        val data = orderData
        val checkResult: ParamRespCheckOrder? = data.getRespCheckOrder()
        val coords = toLatLngs(checkResult?.coords)

        val addresses: List<Point> = mapController!!.snapAddressesToRoute(data.addressList, coords)
        var anyOnRoute = mapController!!.updateAddressPoints(addresses)
        val routeChanged = mapController!!.setOrderPath(coords, addresses)
        if (routeChanged) {
            anyOnRoute = true
        }

        // Nearby cars are updated only when the response lists them; with a null list no update
        // call is made.
        val nearest = orderData.getRespCheckOrder()?.nearestAutos
        nearest?.let { mapController!!.updateNearestAutos(it) }

        if (anyOnRoute) {
            view!!.findViewById<FloatingActionButton>(ViewIds.fbAlignMap).hide()
        }
    }

    /**
     * Keeps point order; a null input yields an empty list, so callers never null-check the
     * result.
     */
    private fun toLatLngs(points: List<lime.taxi.taxiclient.webAPIv2.Point>?): List<LatLng> {
        val response = java.util.ArrayList<LatLng>()
        if (points != null) {
            for (point in points) {
                response.add(LatLng(point.lat, point.lon))
            }
        }
        return response
    }

    /**
     * Shows the car count only when choose-auto is enabled, the response is not ispredvar and it
     * lists cars; every other case, including no response yet, falls through to "0". Example:
     * choose-auto on and a response listing 3 cars shows "3".
     */
    private fun updateNearestAutoCount() {
        val checkResult: ParamRespCheckOrder? = orderData.getRespCheckOrder()
        if (checkResult != null) {
            val config = serviceLocator.settings.getCurrentConfig()
            val chooseEnabled = config.isChooseAutoEnabled
            if (chooseEnabled && !checkResult.ispredvar) {
                if (checkResult.nearestAutos != null) {
                    view!!.findViewById<TextView>(ViewIds.tvNearestAutoCount).text =
                        checkResult.nearestAutos.size.toString()
                    return
                }
            }
        }
        view!!.findViewById<TextView>(ViewIds.tvNearestAutoCount).text = "0"
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(view)
    }

    /**
     * Order matters: the choose-auto flag is cleared first so a leftover request cannot open
     * NearestAutosFragment, then the display is redrawn from cached data, then the short check and
     * the periodic check start.
     */
    override fun onResume() {
        super.onResume()
        autoChooseRequested = false
        updateDisplayState()
        enqueueTask(ShortCheckTask())
        scheduleOrderCheck()

        // While the sheet is still attached the flag stays set, so a later resume retries.
        if (pendingPayment) {
            if (paymentDialog == null || !paymentDialog!!.isAdded) {
                pendingPayment = false
                showPaymentDialog()
            }
        }
    }

    /**
     * State loss is allowed because by onDestroy the instance state may already be saved.
     */
    override fun onDestroy() {
        super.onDestroy()
        paymentDialog?.dismissAllowingStateLoss()
        commentDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        // The open sheets close with the view: it is gone by onDestroy.
        val widget = view?.findViewById<OrderAddressesWidget>(ViewIds.orderAddresses)
        widget?.refreshOrderSheet()
        view?.findViewById<OrderWishesWidget>(ViewIds.liWishes)?.hideWishesSheet()
        view?.findViewById<OrderOptionsWidget>(ViewIds.orderOptions)?.hideOptionSheet()
        super.onDestroyView()
        if (mapController != null) {
            mapController!!.stop()
        }
        // Cleared so updateMapRoute and alignMapToOrder do nothing until the next view builds a
        // new helper.
        mapController = null
        // Drops the touch listener, whose lambda calls view!! and would throw once this
        // view is gone.
        mapView.setOnTouchListener(null)

        // Reports step 8 to the action bar holder on teardown; onViewCreated reports step 0.
        run { actionBarHolder }?.onStepSelected(8)
        run { actionBarHolder }?.onStepChanged(8)

        // A pending address request survives a teardown only if setKeepState(true) was called
        // before it; the flag is then reset, so it covers exactly one teardown.
        if (!KEEP_STATE) {
            PENDING_REQUEST = null
        }
        KEEP_STATE = false
    }

    /**
     * Clears any address held by the provider before the base class decides whether back is
     * consumed.
     */
    override fun isBackHandled(): Boolean {
        addressProvider.clearAddress()
        return super.isBackHandled()
    }

    /**
     * Dispatched by EventBus on the main thread by method name each time the composing order
     * changes.
     */
    fun onEventMainThread(evt: ComposingOrderData.ComposingOrderChangedEvent) {
        updateDisplayState()
    }

    /**
     * After an address choice, the addresses widget gets the order data so it can drop a trailing
     * empty address row.
     */
    fun onEventMainThread(evt: AddressChoiceHolder) {
        view!!.findViewById<OrderAddressesWidget>(ViewIds.orderAddresses).removeEmptyLastAddress(orderData)
    }

    /**
     * Created with no looper argument, so it posts to the thread that constructed the fragment.
     */
    private val handler: Handler = Handler()
    private val timeoutMs: Long = 6000

    /**
     * Self-rescheduling loop: each run removes every pending callback and message on the handler,
     * so repeated calls from onResume never stack timers, then starts an async check and posts
     * itself again in 6000 ms. It stops once isActive is false, which is checked both on entry and
     * when the callback fires.
     */
    private fun scheduleOrderCheck() {
        if (!isActive) {
            return
        }

        handler.removeCallbacksAndMessages(null)
        orderData.checkOrderParamsAsyncWithoutNullable()
        handler.postDelayed({
            if (isActive) {
                scheduleOrderCheck()
            }
        }, timeoutMs)
    }

    private fun onPaymentClicked() {
        showPaymentDialog()
    }

    /**
     * Reuses one comment fragment for the life of this fragment; onDestroy dismisses it if it is
     * still attached.
     */
    fun showCommentDialog() {
        if (commentDialog == null) {
            commentDialog = OrderCommentFragment()
        }
        commentDialog?.show(activity!!.supportFragmentManager, "frmOrderComment")
    }

    fun onCreateOrderClicked() {
        autoChooseRequested = false
        checkAndCreateOrder()
    }

    private fun createOrderAutoChoose() {
        autoChooseRequested = true
        checkAndCreateOrder()
    }

    /**
     * Guard chain before creating an order. Each early return shows a message or opens a dialog or
     * wait task whose callback calls this method again, so all checks rerun from the top on fresh
     * data. Flags such as setSuggestedUseBonus(true) are set before re-entry so an offer is not
     * shown twice.
     */
    private fun checkAndCreateOrder() {
        if (view!!.findViewById<OrderWishesWidget>(ViewIds.liWishes).hasUnknownFeatures()
            && view!!.findViewById<OrderWishesWidget>(ViewIds.liWishes).showUnknownFeaturesDialog(true)
        ) {
            return
        }
        if (serviceLocator.hasError()) {
            SnackbarHelper.showErrorResId(view, R.string.app_error_common)
            return
        }

        // Without a cost estimate the later checks cannot run; onTaskFinished re-enters here when
        // EstimateWaitTask ends without timing out and the payment sheet is not active.
        if (orderData.getEstimCostInfo() == null) {
            runTask(EstimateWaitTask())
            return
        }

        // Stops when the order is withdogovor and the response sets predlagdogovorblock, showing
        // the response's predlagdogovorcomment in the error.
        if (orderData.getRespCheckOrder() != null && orderData.withdogovor &&
            orderData.getRespCheckOrder().predlagdogovorblock
        ) {
            SnackbarHelper.showErrorText(
                view, getString(
                    R.string.frmmain_cantdogovor, orderData.getRespCheckOrder()
                        .predlagdogovorcomment
                )
            )
            return
        }

        // A missing from address marks the check as failed and redraws before returning.
        if (orderData.addressFrom == AbstractAddress.NULL_ADDRESS) {
            SnackbarHelper.showText(view, getString(R.string.frmmain_needspecifyfrom))
            orderData.setAddressFromCheckFailed(true)
            updateDisplayState()
            return
        }

        orderData.shrinkAddressMap()

        if (orderData.getEstimCostInfo().isRequiredAddressTo && orderData.checkAddressToAndSetCheckFailed()) {
            SnackbarHelper.showText(view, getString(R.string.frmmain_needspecifyto))
            updateDisplayState()
            return
        }

        // When checkTimeOutIncrCost returns false the cost-change dialog opens; its confirm stores
        // the shown cost and re-enters.
        if (!orderData.checkTimeOutIncrCost()) {
            showCostChangedDialog()
            return
        }

        val config = serviceLocator.settings.getCurrentConfig()
        val couponEnabled = config.isCouponEnabled
        if (couponEnabled) {
            // Проверяем корректность выбранного купона.
            PayTypeHelper.clearInvalidCoupon()

            // The offer applies only when it has not been suggested yet and bonusShowOffer is
            // true; the null check is needed because that getter can return null.
            val bonusShowOffer = (!orderData.isSuggestedUseBonus()
                    && orderData.getEstimCostInfo().getBonusInfo() != null
                    && orderData.getEstimCostInfo().getBonusInfo().getBonusShowOffer() != null && orderData.getEstimCostInfo()
                .getBonusInfo().getBonusShowOffer())
            // All of these must hold for the dialog: a non-empty coupon list, no coupon chosen, a
            // last payment variant other than 2, and bonus pay enabled.
            if (bonusShowOffer) {
                val dataConfig = serviceLocator.settings.getCurrentConfig()
                if (dataConfig.couponList.size > 0) {
                    if (orderData.getCouponId() == null) {
                        val info = serviceLocator.settings.userInfo
                        if (info.lastPaymentVariant != 2) {
                            if (orderData.getEstimCostInfo().getBonusInfo().getBonusPayEnabled()) {
                                var responsePayInfo: BonusInfo? = null
                                if (orderData.getEstimCostInfo() != null) {
                                    if (orderData.getEstimCostInfo().bonusInfo != null) {
                                        responsePayInfo = orderData.getEstimCostInfo().bonusInfo
                                    }
                                }
                                // Marked before showing so that Continue, which re-enters, skips
                                // both this offer and the later one.
                                orderData.setSuggestedUseBonus(true)
                                val tempString =
                                    (if (responsePayInfo == null) resources.getString(R.string.app_error_common)
                                    else orderData.getEstimCostInfo().getBonusInfo().getBonusPayInfo())

                                // Continue reruns the whole chain; choosing a coupon opens the
                                // payment sheet and leaves creation to the user.
                                AlertDialog.Builder(activity!!).setTitle(resources.getString(R.string.coupon_use_dialog_title))
                                    .setMessage(tempString)
                                    .setPositiveButton(R.string.app_continue) { _, _ -> checkAndCreateOrder() }
                                    .setNegativeButton(R.string.coupon_select) { _, _ -> showPaymentDialog() }
                                    .show()
                                return
                            }
                        }
                    }
                }
            }
        }

        // Second bonus offer, reached when the coupon block showed none; it also needs
        // BonusDialogs.isBonusPayAvailable.
        if (!orderData.isSuggestedUseBonus) {
            val enabled = orderData.getEstimCostInfo().getBonusInfo() != null &&
                orderData.getEstimCostInfo().getBonusInfo().bonusShowOffer != null && orderData.getEstimCostInfo()
                    .getBonusInfo().getBonusShowOffer()
            if (enabled && BonusDialogs.isBonusPayAvailable()) {
                orderData.setSuggestedUseBonus(true)

                // The callback checks the estimate again: if it is null it starts
                // EstimateWaitTask, else it re-enters the chain.
                BonusDialogs.showBonusDialog(context) { dialog, which ->
                    if (orderData.getEstimCostInfo() == null) {
                        runTask(EstimateWaitTask())
                    } else {
                        checkAndCreateOrder()
                    }
                }
                return
            }
        }

        tryCreateOrder()
    }

    /**
     * Opens NearestAutosFragment only when a response exists, choose-auto is enabled, the response
     * is not ispredvar and the choose-auto button started the chain; otherwise toAutoId is cleared
     * and CreateOrderTask is sent.
     */
    private fun tryCreateOrder() {
        var showNearestAutos = false
        logger.log("frmMain tryCreateOrder")
        val respCheckOrder = orderData.getRespCheckOrder()
        if (respCheckOrder != null) {
            if (serviceLocator.settings.getCurrentConfig()
                    .isChooseAutoEnabled && !respCheckOrder.ispredvar && autoChooseRequested
            ) {
                showNearestAutos = true
            }
        }

        if (showNearestAutos) {
            logger.log("frmMain there are nearest autos")
            addFragment(NearestAutosFragment())
        } else {
            logger.log("frmMain tryCreateOrderOnServer")
            orderData.toAutoId = null
            runTask(CreateOrderTask(orderData))
        }
    }

    protected fun updateAddresses() {
        logger.log("call updateAddreses")
        val widget = view!!.findViewById<OrderAddressesWidget>(ViewIds.orderAddresses)
        widget.updateAddressViews(orderData)
        logger.log("end updateAddreses")
    }

    /**
     * Does nothing until the fragment is started, so events arriving while stopped are dropped;
     * onResume redraws instead.
     */
    protected fun updateDisplayState() {
        logger.log("call onUpdateDisplayState (this.isStarted()=" + this.isStarted.toString() + ")")

        if (!this.isStarted) return
        updateAddresses()

        updateMapRoute()
        view!!.findViewById<OrderWishesWidget>(ViewIds.liWishes).refreshWishesInfo()
        view!!.findViewById<OrderOptionsWidget>(ViewIds.orderOptions)
            .updateOptions(orderData.getRespCheckOrder()?.estimCostList)
        // Sets loading on every redraw; only a ShortCheckTask finishing with a true
        // shortCheckResult clears it in onTaskFinished.
        run { actionBarHolder }?.onLoadingChanged(true)
        updatePaymentWidget()

        logger.log("end onUpdateDisplayState")
        updateNearestAutoCount()
    }

    /**
     * Picks the coupon whose idx equals orderData.couponId; a coupon with null idx never matches,
     * and if several match the last one wins.
     */
    private fun updatePaymentWidget() {
        PayTypeHelper.validatePaymentVariant()

        val locator: Session = serviceLocator
        val userInfo = locator.settings.getUserInfo()
        var selectedCoupon: CouponInfo? = null
        val config = locator.settings.getCurrentConfig()
        val couponList = config.couponList
        if (orderData.couponId != null && couponList.size > 0) {
            for (couponInfo in couponList) {
                if (orderData.couponId != null && couponInfo.idx != null && orderData.couponId == couponInfo.idx.toLong()) {
                    selectedCoupon = couponInfo
                }
            }
        }

        // Variant 2 fills the contract item only when the response has a predlagdogovorid; variant
        // 3 fills the card item; anything else, including 2 without that id, fills the cash item.
        if (userInfo.lastPaymentVariant == 2 &&
            orderData.respCheckOrder != null && orderData.respCheckOrder.predlagdogovorid != null
        ) {
            val infoItem = view!!.findViewById<PayItemWidget>(ViewIds.liPayType)
            PayTypeHelper.fillContractItem(infoItem, orderData.respCheckOrder)
        } else if (userInfo.lastPaymentVariant == 3) {
            // Seeds the card from the last used one only when the order has none, so a card
            // already set on the order is kept.
            if (orderData.card == null) {
                orderData.card = userInfo.lastCardUsed
            }
            val widget = view!!.findViewById<PayItemWidget>(ViewIds.liPayType)
            PayTypeHelper.fillCardItemWithCoupon(widget, orderData.card, selectedCoupon)
        } else {
            PayTypeHelper.fillCashItem(view!!.findViewById<PayItemWidget>(ViewIds.liPayType), selectedCoupon)
        }
    }

    /**
     * Only the first error in the check response decides the dialog: code "04" reopens the cost
     * dialog, any other shows its title and message. A null result or null check response shows a
     * generic error.
     */
    override fun onTaskFinished(id: Int, pTask: Runnable) {
        if (pTask is CreateOrderTask) {
            val result: ParamRespCreateOrder? = pTask.createOrderResult
            if (result != null && result.respCheckOrder != null) {
                if (!result.respCheckOrder.responseErrorInfoList.isEmpty()) {
                    val info = result.respCheckOrder.responseErrorInfoList.first()
                    if (info.code == "04") {
                        showCostChangedDialog()
                    } else {
                        DialogHelper.showErrorDialog(activity, info.title, info.message)
                    }
                }
            }
            if (result == null || result.respCheckOrder == null) {
                SnackbarHelper.showErrorResId(view, R.string.app_error_common)
            }
        }

        // Re-enters the guard chain once the estimate arrives, but not while the payment sheet
        // exists and reports active.
        if (pTask is EstimateWaitTask) {
            if (paymentDialog == null || !paymentDialog!!.isActive) {
                if (pTask.timedOut) {
                    SnackbarHelper.showErrorResId(view, R.string.app_error_common)
                } else {
                    checkAndCreateOrder()
                }
            }
        }

        if (pTask is ShortCheckTask && pTask.shortCheckResult) {
            run { actionBarHolder }?.onLoadingChanged(false)
        }
        // Every finished task also goes to the payment sheet, if one was created, before the base
        // class handles it.
        val dialog = paymentDialog
        dialog?.onTaskFinished(id, pTask)

        super.onTaskFinished(id, pTask)
    }

    /**
     * Positions 1 and 2 use a focus search, passing whether the position is 1; any other position
     * searches by the order's nth ident. PENDING_REQUEST is stored first so onViewCreated can
     * repeat the request after the view is rebuilt.
     */
    fun requestAddresses(pos: Int) {
        addressProvider.clearAddress()
        PENDING_REQUEST = Position(pos)
        currentIdent = orderData.getNthIdent(pos)
        val mode: SearchMode = if (pos == 1 || pos == 2) {
            FocusSearchMode(pos == 1)
        } else {
            IdentSearchMode(currentIdent!!)
        }
        addFragment(addressProvider.search("frmMain", mode))
    }

    override fun getPaymentType(): Int {
        val tempView = view!!.findViewById<LinearLayout>(ViewIds.content)
        return tempView.measuredHeight
    }

    /**
     * The pair's second item is shown in the dialog and its first is stored on confirm; a null
     * result shows nothing.
     */
    private fun showCostChangedDialog() {
        val data = orderData.getLastShowedCostData(context, formatters.formatter)
        if (data == null) return
        DialogHelper.showCostChangeDialog(context, orderData, data.second) { dialog, which ->
            orderData.setLastShowedCost(data.first)
            checkAndCreateOrder()
        }
    }

    /**
     * Creates the sheet once and keeps it, so later openings and the isActive checks use the same
     * instance.
     */
    private fun obtainPaymentDialog(): BottomSheetChoosePayment {
        if (paymentDialog == null) {
            paymentDialog = BottomSheetChoosePayment.create(this, this)
        }
        return paymentDialog!!
    }

    /**
     * Skipped when detached, where activity would be null.
     */
    private fun showPaymentDialog() {
        if (this.isAdded) {
            val manager: FragmentManager = activity!!.supportFragmentManager
            obtainPaymentDialog().show(manager, BottomSheetChoosePayment.className)
        }
    }

    companion object {
        /**
         * Static, so it outlives fragment instances; onViewCreated replays it on the next view.
         */
        private var PENDING_REQUEST: Position? = null

        private var KEEP_STATE = false

        fun setKeepState(value: Boolean) {
            KEEP_STATE = value
        }

        fun setPendingRequest(request: Position?) {
            PENDING_REQUEST = request
        }

        fun newInstance(): OrderMainFragment {
            val bundle = Bundle()
            val fragment = OrderMainFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var currentIdent: String? = null
    private lateinit var addressProvider: AddressSource
    /**
     * Read at construction from the locator's app state, so every instance edits the same order
     * object.
     */
    private val orderData: ComposingOrderData = serviceLocator.appState
        .COMPOSINGORDER.composingOrderData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frmmainwithmap, container, false)
        // addressProvider is lateinit and set here, so requestAddresses and isBackHandled must not
        // run before onCreateView.
        addressProvider = serviceLocator.settings.getAddressProvider()
        return view
    }

    /**
     * Measures the panel before reading measuredHeight, so a value is returned even before a
     * layout pass.
     */
    fun getBottomContentHeight(): Int {
        val tLay = view!!.findViewById<LinearLayout>(ViewIds.bottom_content)
        tLay.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        return view!!.findViewById<LinearLayout>(ViewIds.bottom_content).measuredHeight
    }

    /**
     * A style is loaded only when the map has none; the route is drawn once that style is ready,
     * while the bottom margin and padding are applied in both cases.
     */
    private fun setupMap() {
        mapController = MapRouteHelper(mapView)
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(pMapboxMap: MapboxMap) {
                if (pMapboxMap.getStyle() == null) {
                    pMapboxMap.setStyle(
                        resources.getString(R.string.mapbox_lime_styleUrl)
                    ) {
                        updateMapRoute()
                        MapUtils.setBottomMargin(pMapboxMap.getUiSettings(), false, computeCameraPadding)
                    }
                } else {
                    MapUtils.setBottomMargin(pMapboxMap.getUiSettings(), false, computeCameraPadding)
                }
                updateMapPadding()
            }
        })
        // Returns false so the map still handles the touch itself.
        mapView.setOnTouchListener { v, event ->
            // Once the user moves the map, offer the align button again
            if (event.action == MotionEvent.ACTION_UP) {
                view!!.findViewById<FloatingActionButton>(ViewIds.fbAlignMap)
                    .show()
            }
            false
        }
    }

    override fun onViewCreated(pView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(pView, savedInstanceState)

        run { actionBarHolder }?.onStepSelected(0)
        run { actionBarHolder }?.onStepChanged(0)


        setupMap()

        val config = serviceLocator.settings.getCurrentConfig()
        // Hides the whole choose-auto block when config disables it.
        if (!config.isChooseAutoEnabled) {
            view!!.findViewById<RelativeLayout>(ViewIds.rlChooseAuto).setVisibility(View.GONE)
        }

        // Each widget gets a back-reference to this fragment for its callbacks.
        view!!.findViewById<OrderAddressesWidget>(ViewIds.orderAddresses).fragment = this

        view!!.findViewById<OrderOptionsWidget>(ViewIds.orderOptions).fragment = this

        view!!.findViewById<OrderWishesWidget>(ViewIds.liWishes).fragment = this

        view!!.findViewById<PayItemWidget>(ViewIds.liPayType).setOnClickListener { v: View ->
            onPaymentClicked()
        }
        view!!.findViewById<Button>(ViewIds.btnCreateOrder).setOnClickListener { v: View ->
            onCreateOrderClicked()
        }
        view!!.findViewById<ImageButton>(ViewIds.btnChooseAuto).setOnClickListener { v: View ->
            createOrderAutoChoose()
        }
        view!!.findViewById<FloatingActionButton>(ViewIds.fbAlignMap).setOnClickListener { v: View ->
            alignMapToOrder()
        }

        // Removes a sticky ChoosedAddressEvent left over from an earlier screen, so it is not
        // delivered again.
        val sticky = EventBus.getDefault().getStickyEvent(OrderAddressFragment.ChoosedAddressEvent::class.java)
        if (sticky != null) {
            EventBus.getDefault().removeStickyEvent(sticky)
        }
        // Replays an address request left by requestAddresses or setPendingRequest, reopening the
        // search.
        if (PENDING_REQUEST != null) {
            requestAddresses(PENDING_REQUEST!!.position)
        }
    }
}
