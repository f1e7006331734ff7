/*
 * Lets the user pick the pickup address of the order being composed on a map, and optionally a
 * destination, by writing into the shared composing-order data. Two paths lead to
 * onAddressSelected, which stores the pickup and fills the info widget. One is a detection loop:
 * startDetect runs LocationDetectTask, and handleDetectResult retries every 3 s until
 * detectingLoopStopped is set. The other is a map gesture: touch-up, a 300 ms delay, a
 * nearest-address search and then a point search. Task results come back through onTaskFinished,
 * matched against stored task ids. The buttons end in handleSelectedAddress, which may open a
 * search fragment for a comment or return to the main screen and save history.
 */
package lime.taxi.key.lib.ngui

import android.Manifest
import android.app.Activity
import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.frmfrommap.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.comm.ClientAgreeLicense
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.dao.Settings
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.AddressDisplay
import lime.taxi.key.lib.ngui.address.AddressHolder
import lime.taxi.key.lib.ngui.address.AddressItem
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.CustomMapAddress
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.address.PlaceAddress
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.LocationRequester
import lime.taxi.key.lib.ngui.map.MapRouteHelper
import lime.taxi.key.lib.ngui.map.PermissionHelper
import lime.taxi.key.lib.ngui.suggest.IdentSearchMode
import lime.taxi.key.lib.ngui.suggest.callback.CommentFragment
import lime.taxi.key.lib.ngui.suggest.callback.CommentParent
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressListLoadTask
import lime.taxi.key.lib.service.task.DistrictTask
import lime.taxi.key.lib.service.task.LocationDetectTask
import lime.taxi.key.lib.service.task.LocationDetectTask.DetectState
import lime.taxi.key.lib.service.task.NearestAddressTask
import lime.taxi.key.lib.service.task.PointAddressTask
import lime.taxi.key.lib.service.task.ShortCheckTask
import lime.taxi.key.lib.service.task.UserPrefsUpdateTask
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.key.lib.utils.AppLogger
import lime.taxi.key.lib.utils.PointDistance
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.DistrictInfo
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig
import java.util.ArrayList

/**
 * Implements CommentParent so that a search fragment it opens can call onCommentSubmitted once a
 * comment for the pickup address has been entered.
 */
class OrderAddressFragment : MapFragmentBase(), CommentParent {

    /**
     * When found as a sticky event in onViewCreated, it is passed to
     * onEventMainThread(AddressChoiceHolder) and then removed, so each posting is handled once.
     */
    class ChoosedAddressEvent(isChoosedAddr: Boolean = false) : AddressChoiceHolder(isChoosedAddr)

    /**
     * Shows recent addresses loaded by AddressListLoadTask as destination tips, and tapping one
     * adds it to the order through addAddressToOrder.
     */
    inner class AddressTipsAdapter: RecyclerView.Adapter<AddressTipViewHolder>() {
        /**
         * Measured in meters, because the distance below comes from pointDistanceInMeters.
         */
        private val maxNearbyDistance = 300
        /**
         * Holds the list as it stood after filtering, so it has at most five entries.
         */
        private var addresses: List<AbstractAddress> = ArrayList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressTipViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.address_tips_layout, parent, false)
            return AddressTipViewHolder(view)
        }

        override fun onBindViewHolder(holder: AddressTipViewHolder, position: Int) {
            holder.bind(getAddress(position))
        }

        override fun getItemCount(): Int = addresses.size

        fun setAddresses(addresses: List<AbstractAddress>) {
            this.addresses = filterNearbyAddresses(addresses)
            notifyDataSetChanged()
        }

        // addresses close to the pickup point go to the end, at most 5 are kept
        private fun filterNearbyAddresses(addresses: List<AbstractAddress>): List<AbstractAddress> {
            val highDistance = ArrayList<AbstractAddress>()
            val lowDistance = ArrayList<AbstractAddress>()
            for (address in addresses) {
                // This reads the current pickup from orderData, so the order depends on the pickup
                // at the moment of the call.
                val from = orderData.addressFrom.toPoint()
                if (from != null) {
                    val to = address.toPoint()
                    if (to != null) {
                        // with(PointDistance) brings its pointDistanceInMeters extension into
                        // scope for the Point values.
                        val distance = with(PointDistance) { to.pointDistanceInMeters(from) }
                        if (distance < maxNearbyDistance) {
                            lowDistance.add(address)
                        } else {
                            highDistance.add(address)
                        }
                        continue
                    }
                }
                highDistance.add(address)
            }

            highDistance.addAll(lowDistance)
            val limit = highDistance.size

            return highDistance.subList(0, if (limit > 5) 5 else limit)
        }

        /**
         * Recomputes the order against the current pickup, but only over the up to five addresses
         * kept earlier, so addresses cut off by a previous filtering are not brought back.
         */
        fun refreshAddresses() {
            setAddresses(filterNearbyAddresses(addresses))
        }

        fun getAddress(position: Int): AbstractAddress = addresses[position]
    }


    inner class AddressTipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val firstLine = itemView.findViewById<TextView>(R.id.tvFirstLine)
        private val addressCard = itemView.findViewById<CardView>(R.id.llAddress)

        fun bind(address: AbstractAddress) {
            // The listener is set again on each bind because recycled holders are reused for other
            // positions.
            addressCard.setOnClickListener { this@OrderAddressFragment.addAddressToOrder(address) }
            firstLine.text = address.toAddressItem().subtitle
        }
    }

    /**
     * Caches the estimate's isRequiredAddressTo flag. It stays null while no estimate is known, so
     * updateRequiredAddressVisibility keeps retrying, and onViewCreated resets it.
     */
    private var requiredAddressTo: Boolean? = null
    private var locationManager: LocationManager? = null
    /**
     * The last list drawn on the overlay, compared by identity so the same response list is not
     * redrawn.
     */
    private var nearestAutos: List<AutoInfo>? = null
    lateinit var locationSettings: LocationRequester
    lateinit var addressProvider: AddressSource

    private var mapboxMap: MapboxMap? = null
    /**
     * The ident of the order slot being edited in the search fragment.
     * onEventMainThread(AddressChoiceHolder) uses it to decide whether the result is the pickup or
     * the destination.
     */
    private var currentIdent: String? = null
    /**
     * Set only when the user lifts a finger from the map, and consumed by searchAtCameraCenter.
     * Every camera move made in code clears it first, so those moves never start an address
     * search.
     */
    private var followingCamera: Boolean = false
    /**
     * Once true, detection results are ignored and the retry loop ends. Touching the map,
     * selecting an address or an existing pickup in onStart sets it, and it survives recreation
     * through the saved state.
     */
    private var detectingLoopStopped: Boolean = false

    private var autosOverlay: MapRouteHelper? = null

    /**
     * AbstractAddress.NULL_ADDRESS marks "nothing selected" and is always compared by identity.
     */
    private var selectedAddress: AbstractAddress = AbstractAddress.NULL_ADDRESS

    /**
     * The ids returned by runTask for the latest detect, nearest-search and point-search tasks.
     * onTaskFinished drops results whose id no longer matches, so superseded tasks have no effect.
     * Each starts at -999 before any task has been run.
     */
    private var detectTaskId: Int = -999
    private var searchTaskId: Int = -999
    private var addressSearchTaskId: Int = -999

    /**
     * Carries only the 3-second detection retries, and is cleared in onPause and onStop.
     */
    private val handler = Handler()
    /**
     * The composing order shared through the app state, read when the fragment is constructed. The
     * tips adapter and all selection methods write through it.
     */
    val orderData: ComposingOrderData = serviceLocator.appState.COMPOSINGORDER.composingOrderData
    private val tipsAdapter: AddressTipsAdapter = AddressTipsAdapter()

    /**
     * Idents of slots 1 and 2: the pickup and the destination. getNthIdent is 1-based, as the
     * indexOf(addr) + 1 calls elsewhere show.
     */
    private val fromIdent = orderData.getNthIdent(1)
    private val toIdent = orderData.getNthIdent(2)

    /**
     * While the camera keeps changing, any pending delayed search is cancelled. Once a change
     * completes, onMapIdle may schedule a new one.
     */
    private val cameraDidChangeListener = MapView.OnCameraDidChangeListener { onMapIdle() }
    private val cameraIsChangingListener = MapView.OnCameraIsChangingListener { onCameraStopped() }

    /**
     * Placeholder content for the info widget. setAddressInfo only reads the subtitle and detail,
     * so the title and icon are not shown there.
     */
    private val searchingState: AddressDisplay = object : AddressDisplay {
        override val iconRes: Int?
            get() = R.drawable.ic_search_holo_light
        override val subtitle: String
            get() = getString(R.string.frmfrommap_addresssearching)
        override val title: String
            get() = ""
        override val detail: String
            get() = " "
    }

    private val notFoundState: AddressDisplay = object : AddressDisplay {
        override val iconRes: Int?
            get() = R.drawable.ic_information_outline
        override val subtitle: String
            get() = getString(R.string.frmfrommap_addressnotfound)
        override val detail: String
            get() = getString(R.string.frmfrommap_addresstrysearchnear)
        override val title: String
            get() = ""
    }

    private val districtNotSupportedState: AddressDisplay = object : AddressDisplay {
        override val iconRes: Int?
            get() = R.drawable.ic_information_outline
        override val subtitle: String
            get() = getString(R.string.frmfrommap_addressnotfound)
        override val detail: String
            get() = getString(R.string.frmfrommap_districtnotsupported)
        override val title: String
            get() = ""
    }

    /**
     * Carries the 300 ms delayed search that onCameraStopped cancels.
     */
    private val delayHandler = Handler()

    /**
     * Carries the 6-second order-check loop in scheduleOrderCheck.
     */
    private val checkOrderHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        detectingLoopStopped = false
        if (savedInstanceState != null) {
            // Restoring the flag keeps a recreated fragment from restarting detection in onStart
            // after the user has already chosen or moved the map.
            detectingLoopStopped = savedInstanceState.getBoolean("isDetectingLoopStopped", false)
        }

        addressProvider = serviceLocator.settings.addressProvider

        // activity!! throws if the fragment is not attached yet.
        locationSettings = LocationRequester(activity!!, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the user comes back from enabling location with RESULT_OK, detection restarts just
        // as if the current-location button had been pressed.
        if (requestCode == ENABLE_LOCATION_REQUEST && resultCode == Activity.RESULT_OK) {
            onCurrentLocationClicked()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isDetectingLoopStopped", detectingLoopStopped)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Cleared so that camera moves made while the map is set up do not trigger an address
        // search.
        followingCamera = false
        return inflater.inflate(R.layout.frmfrommap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requiredAddressTo = null

        addressInfoWidget.visibility = View.VISIBLE
        centerMarker.visibility = View.VISIBLE

        actionBarHolder?.onStepSelected(View.VISIBLE)
        actionBarHolder?.onStepChanged(View.VISIBLE)

        rvAddressToTips.adapter = tipsAdapter
        setTipsVisibility(View.GONE)

        // The tips list is filled and shown only when this task finishes with at least one
        // address.
        runTask(AddressListLoadTask())

        // Any touch stops the detection loop. While the finger moves, the pending search is
        // cancelled and the pickup is cleared to the searching state. On release, followingCamera
        // arms the search and onMapIdle schedules it. Returning false lets the map still handle
        // the gesture.
        mapView.setOnTouchListener(View.OnTouchListener { _, event ->
            detectingLoopStopped = true
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    followingCamera = true
                    onMapIdle()
                }

                MotionEvent.ACTION_MOVE -> {
                    onCameraStopped()
                    onAddressSelected(null)
                }
            }
            false
        })
        mapView.addOnCameraDidChangeListener(cameraDidChangeListener)
        mapView.addOnCameraIsChangingListener(cameraIsChangingListener)

        autosOverlay = MapRouteHelper(mapView)
        mapView.getMapAsync { map ->
            // The map is the activity's: it may get ready, or load its style, after this view is
            // gone (onDestroyView clears autosOverlay and mapboxMap), when none of this may run.
            if (autosOverlay == null) return@getMapAsync
            try {
                mapboxMap = map

                // With no style loaded yet, the style is set first and the camera jumps rather
                // than animates. The callback reads mapboxMap again, so nothing runs if
                // onDestroyView has cleared it in the meantime.
                if (map.style == null) {
                    map.setStyle(resources.getString(R.string.mapbox_lime_styleUrl)) { mapboxMap?.let { onMapReadyWithStyle(it, true) } }
                } else {
                    onMapReadyWithStyle(map, false)
                }
            } catch (exc: IllegalStateException) {
                // ignored
            }
        }

        // locationManager is only obtained once permission is granted, here or in
        // onRequestPermissionsResult. Until then startLocationDetection returns false.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager = ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        } else {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST)
        }
        // The widget starts in the not-found state until a detection or search result arrives.
        setAddressInfo(notFoundState)

        btnSearchTo.setClickListenter(View.OnClickListener { onPickToClicked() })
        addressInfoWidget.setClickListener(View.OnClickListener { onPickFromClicked() })
        fbCurrentLocation.setOnClickListener { onCurrentLocationClicked() }
        // This button finishes selection with no destination, while btnImHere keeps the selection
        // open and asks for tips. Both need a selected pickup.
        btnWithOutTo.setOnClickListener { confirmAddressSelection(true, false) }
        btnImHere.setOnClickListener { confirmAddressSelection(false, true) }

        val event = EventBus.getDefault().getStickyEvent(ChoosedAddressEvent::class.java)

        if (event != null) {

            onEventMainThread(event)
            EventBus.getDefault().removeStickyEvent(event)
        }

        // A slot recorded by setSelectedAddressAndShow, and kept through onDestroyView when
        // keepSelection was set, reopens its search fragment.
        pendingSelection?.let {
            setSelectedAddressAndShow(it.position)
        }

        updateRequiredAddressVisibility()

        updateCommentMode()
    }

    private fun setTipsVisibility(visibility: Int) {
        rvAddressToTips.visibility = visibility
    }

    /**
     * Centers on the selected pickup, or on the current location when there is none, caps zoom at
     * 17 and applies the bottom padding.
     */
    private fun onMapReadyWithStyle(map: MapboxMap, moveImmediately: Boolean) {
        moveCameraToFromAddress(moveImmediately)
        map.setMaxZoomPreference(17.0)
        MapUtils.setupUiSettings(map.uiSettings)
        MapUtils.setBottomMargin(map.uiSettings, false, mapPadding)
        updateMapPadding()
    }

    /**
     * The height of whichever bottom control is visible, passed through
     * serviceLocator.getCommentOffset, plus 40. When btnImHere is hidden, the tips panel is
     * measured on the spot because it may not have been laid out yet.
     */
    val bottomPadding: Int
        get() {
            val margin = 40
            val padding: Float

            if (btnImHere.visibility == View.VISIBLE) {
                padding = resources.getDimension(R.dimen.button_rounded_style_height)
            } else {
                llBottomWithTips.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                padding = llBottomWithTips.measuredHeight.toFloat()

            }
            return serviceLocator.getCommentOffset(padding) + margin
        }

    private fun updateCommentMode() {
        val config = serviceLocator.settings.currentConfig
        setCommentMode(config.isNeedRequestCommentToAddress)
    }

    /**
     * Exactly one of btnImHere and the tips panel is visible. The map padding is recomputed
     * because bottomPadding depends on which one it is.
     */
    private fun setCommentMode(enabled: Boolean) {
        if (enabled) {
            btnImHere.visibility = View.VISIBLE
            llBottomWithTips.visibility = View.GONE
        } else {
            btnImHere.visibility = View.GONE
            llBottomWithTips.visibility = View.VISIBLE
        }
        updateMapPadding()
    }

    /**
     * Does nothing until the map is ready, and onMapReadyWithStyle applies the padding then.
     */
    private fun updateMapPadding() {
        val mapboxMapN = mapboxMap
        if (mapboxMapN != null) {
            MapUtils.setBottomMargin(mapboxMapN.uiSettings, false, mapPadding)
            Log.e("bottomHeight", mapPadding.toString())
        }
    }

    private val mapPadding: Int
        get() = bottomPadding + 10

    /**
     * Clearing autosOverlay and mapboxMap makes late map callbacks return early. pendingSelection
     * survives only when keepSelection was set beforehand, and keepSelection is reset so it
     * applies to one teardown only.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        autosOverlay?.stop()
        autosOverlay = null

        mapboxMap = null

        mapView.setOnTouchListener(null)

        mapView.removeOnCameraDidChangeListener(cameraDidChangeListener)
        mapView.removeOnCameraIsChangingListener(cameraIsChangingListener)

        actionBarHolder?.onStepSelected(View.GONE)
        actionBarHolder?.onStepChanged(View.GONE)

        if (!keepSelection) {
            pendingSelection = null
        }
        keepSelection = false

        addressInfoWidget.visibility = View.GONE
        centerMarker.visibility = View.GONE
    }

    /**
     * Needs a selected pickup. It then clears every other slot (for [A, B, C], slots 2 and 3 are
     * set to NULL_ADDRESS), shrinks the address map and passes the pickup on to selectFromAddress.
     */
    private fun confirmAddressSelection(finishSelection: Boolean, showTips: Boolean) {
        if (selectedAddress === AbstractAddress.NULL_ADDRESS) {
            DialogHelper.showMessage(context, getString(R.string.frmfrommap_addressnotchoosed))
        } else {
            for (addr in orderData.addressList) {
                if (addr != orderData.addressList.first()) {
                    val addrIdx = orderData.addressList.indexOf(addr)
                    orderData.setAddressByIdent(AbstractAddress.NULL_ADDRESS, orderData.getNthIdent(addrIdx + 1))
                }
            }
            orderData.shrinkAddressMap()
            selectFromAddress(selectedAddress, finishSelection, showTips)
        }

    }

    /**
     * Empties the destination slot and the provider's address before opening the search for slot
     * 2, so the search starts blank.
     */
    private fun onPickToClicked() {
        orderData.setAddressByIdent(AbstractAddress.NULL_ADDRESS, orderData.getNthIdent(2))
        addressProvider.clearAddress()
        setSelectedAddressAndShow(2)
    }

    /**
     * Preloads the provider with the current pickup so that the search for slot 1 starts from it.
     */
    private fun onPickFromClicked() {
        addressProvider.setAddress(orderData.addressFrom)
        setSelectedAddressAndShow(1)
    }

    /**
     * Records the slot in pendingSelection so it can reopen after the view is recreated, and sets
     * currentIdent for when the chosen address comes back as an event. A CommentFragment gets this
     * fragment as its parent.
     */
    private fun setSelectedAddressAndShow(addrIdx: Int, showTips: Boolean = false) {
        pendingSelection = Position(addrIdx)

        currentIdent = orderData.getNthIdent(addrIdx)

        val searchMode = IdentSearchMode(currentIdent!!)
        val fragment = addressProvider.searchWithFlags("top", searchMode, true, showTips)
        if (fragment is CommentFragment) {
            fragment.parent = this
        }
        addFragmentDefault(fragment)

    }

    private fun isNeedRequestCommentToAddress(): Boolean {
        val currentConfig = serviceLocator.settings.currentConfig
        return currentConfig.isNeedRequestCommentToAddress
    }

    /**
     * When no location provider could be started, the enable-location prompt is shown at most once
     * every 21600000 ms, that is six hours, and the time is stored in settings. It then restarts
     * the order check, shows an existing pickup, and shows the email dialog once. It returns to
     * the main screen when a selection was finished elsewhere, and runs the district and agreement
     * checks.
     */
    override fun onResume() {
        super.onResume()

        val startedDetection = startLocationDetection()
        if (!startedDetection) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - serviceLocator.settings.lastShowGeoWarningTime > 21600000) {
                serviceLocator.settings.lastShowGeoWarningTime = currentTime
                locationSettings.requestLocation()
            }
        }

        actionBarHolder?.onLoadingChanged(false)

        scheduleOrderCheck()

        runTask(ShortCheckTask())

        val addressFrom = orderData.addressFrom
        if (addressFrom !is NullAddress) {
            onAddressSelected(addressFrom)
        }

        val userInfo = serviceLocator.settings.userInfo
        val userProfile = userInfo.userProfile
        if (!TextUtils.isEmpty(userProfile.email)) {
            if (serviceLocator.settings.isNeedShowDialogConfirmEmail) {
                showEmailConfirmDialog()
                serviceLocator.settings.setNeedShowDialogConfirmEmail(false)
            }
        }
        val composing = serviceLocator.appState.COMPOSINGORDER
        if (composing.isSelectFromAddressOnMapFinished) {
            // The as frmRedirect? cast throws when the activity is another type, and !! throws
            // when it is null.
            val r = activity as frmRedirect?
            r!!.popToMainScreen()
            serviceLocator.appState.COMPOSINGORDER.setSelectFromAddressOnMapFinished(false)
        }
        runTask(DistrictTask())

        checkUserAgreementDialog()

        updateMapPadding()
    }

    /**
     * There are three cases. With no stored record, the agreement is shown. With a record not yet
     * sent, its version is sent through UserPrefsUpdateTask, and onTaskFinished marks it sent on
     * success. With a sent record whose version differs from the config, the agreement is shown
     * again.
     */
    private fun checkUserAgreementDialog() {
        val userAgreeingLicense = serviceLocator.settings.clientAgreedLicense
        val currentConfig = serviceLocator.settings.currentConfig
        if (null != userAgreeingLicense) {
            if (!userAgreeingLicense.sendingToServ) {
                val userAuth = serviceLocator.settings.authRec
                val params = ParamReqUpdateUserPrefs(userAuth)
                val preferences = params.userPreferencesMap
                preferences["user_agreement_ver"] = userAgreeingLicense.agreementVer
                runTask(UserPrefsUpdateTask(params))
            } else if (userAgreeingLicense.agreementVer != currentConfig.userAgreementVer) {
                showUserAgreement(currentConfig)
            }
        } else {
            showUserAgreement(currentConfig)
        }
    }

    private fun showUserAgreement(config: ParamRespConfig) {
        // Nothing is shown when the config has no agreement URL.
        if (!config.userAgreementUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putBoolean(AgreementFragment.FLAG_NOT_REGISTER, true)
            val fragment = AgreementFragment()
            fragment.arguments = bundle
            addFragment(fragment)
        }
    }

    /**
     * Only detection retries are cancelled here. The delayed search and the order-check callbacks
     * check isStarted themselves.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * With a pickup already set, detection is stopped and the camera animates to the pickup if the
     * map is ready. The !! assumes that pickup has a point. With no pickup, detection starts from
     * the searching state.
     */
    override fun onStart() {
        super.onStart()

        initLayoutTransition()

        if (orderData.addressFrom !== AbstractAddress.NULL_ADDRESS) {
            detectingLoopStopped = true

            val from = orderData.addressFrom
            if (mapboxMap != null) {
                val point = from.toPoint()!!
                mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0), 1500)

            }

        }

        if (!detectingLoopStopped) {
            onAddressSelected(null)
            startDetect()
        }

   }

    private fun initLayoutTransition() {
        // Animates visibility changes inside the bottom panel, such as switching comment mode or
        // showing tips.
        llBottomPanel.layoutTransition = LayoutTransition()
    }

    override fun onStop() {
        super.onStop()

        handler.removeCallbacksAndMessages(null)
        // Stops the updates that startLocationDetection registered on
        // serviceLocator.locationListener.
        stopLocationUpdates()
     }

    /**
     * Called by EventBus on each order change, to refresh the no-destination button and the cars
     * on the map.
     */
    fun onEventMainThread(composing: ComposingOrderData.ComposingOrderChangedEvent?) {
        updateRequiredAddressVisibility()
        updateNearestAutos()
    }

    /**
     * The flag comes from the current estimate, else from the first cached estimate, else false.
     * Example: with no estimate and an empty cache, the flag is false and btnWithOutTo is visible.
     * When the destination is required, the button is hidden.
     */
    private fun updateRequiredAddressVisibility() {
        if (requiredAddressTo == null) {
            val estimationCostInfo = orderData.estimCostInfo
            requiredAddressTo = estimationCostInfo?.isRequiredAddressTo
        }

        var showWithoutAddress = requiredAddressTo
        if (showWithoutAddress == null) {
            val cacheEstimateInfoList = serviceLocator.settings.cacheEstimCostInfoList
            showWithoutAddress = if (cacheEstimateInfoList.size > 0) cacheEstimateInfoList.first().isRequiredAddressTo else false
        }

        btnWithOutTo.visibility = if (showWithoutAddress!!) View.GONE else View.VISIBLE
    }

    /**
     * Handles the return from a search fragment. For the pickup slot, comment mode is turned off
     * and orderData.addressFrom is used. For any other slot, addressList[1] is used, which assumes
     * the list has at least two entries.
     */
    fun onEventMainThread(event: AddressChoiceHolder) {
        if (event.isChoosedAddr) {
            val ident = currentIdent
            if (ident != null) {
                val addressToSet = if (ident == fromIdent) {
                    setCommentMode(false)
                    orderData.addressFrom
                } else {
                    orderData.addressList[1]
                }
                handleSelectedAddress(addressToSet, ident)
            }
        }
    }

    private fun navigateTo(goToState: String) {
        val r = activity as frmRedirect?
        r!!.popBackStackTo(goToState)
    }

    /**
     * Dispatches on task type. Only the detect, nearest-search and point-search results are
     * checked against their stored ids. The other tasks are accepted whatever their id, and the
     * base class is called last.
     */
    override fun onTaskFinished(requestCode: Int, taskCompleted: Runnable) {
        if (taskCompleted is LocationDetectTask && requestCode == detectTaskId) {
            handleDetectResult(requestCode, taskCompleted)
        }

        if (taskCompleted is NearestAddressTask && requestCode == searchTaskId) {
            handleCenterSearchResult(taskCompleted)
        }

        // This is the fallback after an empty nearest search. An empty result here clears the
        // pickup and shows the district-not-supported state.
        if (taskCompleted is PointAddressTask && requestCode == addressSearchTaskId) {
            val addr = taskCompleted.address
            if (addr !== AbstractAddress.NULL_ADDRESS) {
                onAddressSelected(taskCompleted.address)

                val searchResultAddress = taskCompleted.address
                val point = searchResultAddress.toPoint()
                if (mapboxMap != null && point != null) {
                    followingCamera = false
                    mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLng(LatLng(point.lat, point.lon)))
                }
            } else {
                setSelectedAddress(AbstractAddress.NULL_ADDRESS)
                orderData.setAddressFrom(AbstractAddress.NULL_ADDRESS)
                setAddressInfo(districtNotSupportedState)
            }
        }

        if (taskCompleted is AddressListLoadTask) {
            if (taskCompleted.lastAddresses.size > 0) {
                val addresses = ArrayList<AbstractAddress>()
                for (holder in taskCompleted.lastAddresses) {
                    addresses.add(holder.address)
                }
                tipsAdapter.setAddresses(addresses)
                setTipsVisibility(View.VISIBLE)

            }
        }

        if (taskCompleted is ShortCheckTask) {
            if (taskCompleted.shortCheckResult) actionBarHolder?.onLoadingChanged(false)
        }

        if (taskCompleted is DistrictTask) {
            handleDistrictChange(taskCompleted.districtInfo)
        }

        // A null response shows a generic error. On success, the stored record is replaced by one
        // marked as sent with the same version, so checkUserAgreementDialog will not send it
        // again.
        if (taskCompleted is UserPrefsUpdateTask) {
            val result = taskCompleted.response
            if (result == null) {
                DialogHelper.showMessageRes(context, R.string.app_error_common)
            } else {
                if (!result.isSuccess) {
                    DialogHelper.showMessage(context, result.msg)
                } else {
                    val userAgreeingLicense = serviceLocator.settings.clientAgreedLicense
                    val agreementVer = userAgreeingLicense.agreementVer
                    serviceLocator.settings.clientAgreedLicense =
                        ClientAgreeLicense(true, agreementVer)
                }
            }
        }

        super.onTaskFinished(requestCode, taskCompleted)
    }

    private fun handleDistrictChange(newDis: DistrictInfo?) {
        val config = serviceLocator.settings.currentConfig
        val currentDis = config.districtInfo
        // Prompts only when the detected district differs from both the configured one and
        // serviceLocator.returnIdx. Setting the index first keeps the same district from prompting again.
        if (newDis != null && currentDis.idx != newDis.idx) {
            if (serviceLocator.returnIdx != newDis.idx) {
                serviceLocator.setIdx(newDis.idx)
                showDistrictChangeDialog(newDis)
            }
        }
    }

    /**
     * OK saves the district in the config and restarts location detection. Cancel only dismisses,
     * but handleDistrictChange has already stored the index, so the same district does not prompt
     * again.
     */
    private fun showDistrictChangeDialog(newDistrictInfo: DistrictInfo) {
        val context: Context = activity!!
        val message = String.format(resources.getString(R.string.frmfrommap_dialogchange_district_message), newDistrictInfo.name)
        AlertDialog.Builder(context)
            .setTitle(R.string.frmfrommap_dialogchange_district_title)
            .setMessage(message)
            .setPositiveButton(R.string.frmfrommap_dialogchange_district_btn_ok) { _, _ ->
                val config = serviceLocator.settings.currentConfig
                config.districtInfo = newDistrictInfo
                serviceLocator.settings.setAndSaveCurrentConfig(config)
                onCurrentLocationClicked()

            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }


    @SuppressLint("MissingPermission")
    private fun startLocationDetection(): Boolean {
        AppLogger.getInstance().trace()
        val provider = locationManager
        if (provider != null) {
            var enabled = false
            var best: Location? = null
            if (provider.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, serviceLocator.locationListener)

                best = provider.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                enabled = true
            }

            if (provider.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, serviceLocator.locationListener)

                val lastKnownLocation = provider.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (lastKnownLocation != null) best = lastKnownLocation
                enabled = true
            }
            serviceLocator.setLocation(best)
            return enabled
        }
        return false
    }

    private fun stopLocationUpdates() {
        val provider = locationManager
        provider?.removeUpdates(serviceLocator.locationListener)
    }

    /**
     * Stops detection and records whether the selection is finished. The provider then decides
     * whether a comment is needed. If so, the search fragment for slot 1 opens for it. If not,
     * comment mode is turned off and the address is handled at once, except when showTips is set,
     * in which case the screen stays as it is.
     */
    private fun selectFromAddress(address: AbstractAddress, finishSelection: Boolean, showTips: Boolean) {
        detectingLoopStopped = true
        setSelectionFinished(finishSelection)
        val needComment = addressProvider.setAddressAndCheck(address, isNeedRequestCommentToAddress())
        currentIdent = fromIdent
        if (needComment) {
            setSelectedAddressAndShow(1, showTips)
        } else {
            setCommentMode(false)
            if (!showTips) {
                handleSelectedAddress(address, currentIdent!!)
            }
        }
    }

    private fun setSelectionFinished(flag: Boolean) {
        orderData.setSelectFromAddressOnMapFinished(flag)
    }

    private fun setSelectedAddress(selectedAddress: AbstractAddress) {
        this.selectedAddress = selectedAddress
    }

    /**
     * There are three outcomes. Null shows the searching state and NULL_ADDRESS shows not-found,
     * and both clear the pickup. Any other address stops detection, becomes the pickup, reorders
     * the tips and restarts the 6-second order check.
     */
    private fun onAddressSelected(address: AbstractAddress?) {
        var secondLineOrgs: String? = null
        if (address is BaseAddress2) {
            secondLineOrgs = address.info.secondLineOrgs
        }
        if (address == null) {
            setSelectedAddress(AbstractAddress.NULL_ADDRESS)
            orderData.setAddressFrom(AbstractAddress.NULL_ADDRESS)
            setAddressInfo(searchingState)
            return
        }
        if (address === AbstractAddress.NULL_ADDRESS) {
            setSelectedAddress(AbstractAddress.NULL_ADDRESS)
            orderData.setAddressFrom(AbstractAddress.NULL_ADDRESS)
            setAddressInfo(notFoundState)
            return
        }
        detectingLoopStopped = true
        setSelectedAddress(address)
        orderData.setAddressFrom(address)
        tipsAdapter.refreshAddresses()
        scheduleOrderCheck()
        // A map address with an empty subtitle gets an item built from its icon, detail and key,
        // and the method returns before the second-line choice below.
        if (address is CustomMapAddress) {
            if (TextUtils.isEmpty(selectedAddress.toAddressItem().subtitle)) {
                val icon = selectedAddress.toAddressItem().iconRes
                val detail = selectedAddress.toAddressItem().detail
                val extra = selectedAddress.toAddressItem().key
                setAddressInfo(AddressItem(icon, "", detail, "", extra))
                return
            }
        }
        setAddressInfo(selectedAddress.toAddressItem())
        // Organization names replace the second line only when they are non-empty and differ from
        // the address's own second line. Otherwise the item's detail is shown.
        if (!TextUtils.isEmpty(secondLineOrgs)
                && secondLineOrgs != (address as BaseAddress2).info.secondLine) {
            addressInfoWidget.setSecondLine(secondLineOrgs!!)
        } else {
            addressInfoWidget.setSecondLine(selectedAddress.toAddressItem().detail ?: "")
        }
    }

    /**
     * A null subtitle or detail is shown as an empty string.
     */
    fun setAddressInfo(addrDisplay: AddressDisplay) {
        addressInfoWidget.setFirstLine(addrDisplay.subtitle ?: "")
        addressInfoWidget.setSecondLine(addrDisplay.detail ?: "")
    }

    /**
     * Goes to the pickup at zoom 16, either jumping or animating over 1500 ms. followingCamera is
     * cleared so the move does not start a search. With no pickup point, the overlay moves to the
     * current location instead.
     */
    private fun moveCameraToFromAddress(immediately: Boolean = false) {
        val point = selectedAddress.toPoint()
        if (point != null) {
            mapView.getMapAsync { map ->
                followingCamera = false

                if (immediately) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0))
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), 16.0), 1500)
                }
            }
        } else {
            followingCamera = false

            autosOverlay!!.moveToCurrentLocation()
        }
    }

    fun onCameraStopped() {
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Acts only after a user gesture. It shows the searching state and schedules the search 300 ms
     * later, and a further camera change cancels it through onCameraStopped. Comment mode is
     * re-read from the config each time.
     */
    fun onMapIdle() {
        onCameraStopped()

        if (!followingCamera) return

        onAddressSelected(null)
        delayHandler.postDelayed({
            if (isStarted()) {
                searchAtCameraCenter()
            }
        }, 300L)

        updateCommentMode()
    }

    /**
     * Clearing followingCamera makes one gesture yield one search.
     */
    protected fun searchAtCameraCenter() {
        if (!followingCamera) return
        if (mapboxMap == null) return
        AppLogger.getInstance().trace()

        followingCamera = false

        val target = mapboxMap!!.cameraPosition.target

        if (target != null) {
            val metersPerPixel = mapboxMap!!.projection.getMetersPerPixelAtLatitude(target.latitude)
            // The radius is the visible width in meters divided by 4000, that is a quarter of the
            // width in thousands of meters, with Settings.CLOSEST_RANGE_SEARCH_KM as the floor.
            // Example: 1080 px at 0.5 m/px is 540 m wide, giving 0.135.
            val searchRadius = Math.max(mapView.width * metersPerPixel / 4000, Settings.CLOSEST_RANGE_SEARCH_KM)

            searchTaskId = runTask(NearestAddressTask(target, searchRadius))
        } else {
            onAddressSelected(AbstractAddress.NULL_ADDRESS)
        }
    }

    /**
     * A hit becomes the pickup and the camera recenters on it without searching again. A miss
     * starts a PointAddressTask for the same location, whose result onTaskFinished handles.
     */
    private fun handleCenterSearchResult(task: NearestAddressTask) {
        if (task.address !== AbstractAddress.NULL_ADDRESS) {
            onAddressSelected(task.address)

            val searchResultAddress = task.address
            val point = searchResultAddress.toPoint()
            if (mapboxMap != null && point != null) {
                followingCamera = false
                mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLng(LatLng(point.lat, point.lon)))
            }
        } else {
            addressSearchTaskId = runTask(PointAddressTask(task.location))
        }
    }

    /**
     * A missing permission is requested, but the method still goes on. With no location provider,
     * it only asks the user to enable one. Otherwise it restarts the detection loop from the
     * searching state.
     */
    private fun onCurrentLocationClicked() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST)
        }
        AppLogger.getInstance().trace()
        if (!LocationDetectTask.hasLocationProvider()) {
            locationSettings.requestLocation()
            return
        }
        detectingLoopStopped = false
        onAddressSelected(null)
        startDetect()
    }

    /**
     * Registers for location updates first so the task has fresh fixes, and stores the task id so
     * that onTaskFinished can match its result.
     */
    private fun startDetect() {
        AppLogger.getInstance().trace()
        onCameraStopped()
        startLocationDetection()
        detectTaskId = runTask(LocationDetectTask())
    }

    /**
     * Results that arrive after the loop was stopped are ignored. An exact or nearest address
     * stops the loop and zooms to it. A bare location clears the pickup and zooms to the fix
     * without stopping, so detection retries. With no provider, the newest history entry is loaded
     * on a background thread.
     */
    private fun handleDetectResult(requestCode: Int, task: LocationDetectTask) {
        AppLogger.getInstance().trace()
        onCameraStopped()
        if (detectingLoopStopped) return

        val state = task.state
        if (state != null) {
            when (state) {
                DetectState.FOUND_ADDRESS_EXACT, DetectState.FOUND_ADDRESS_NEAREST -> {
                    detectingLoopStopped = true
                    onAddressSelected(task.nearestAddress)

                    val point = task.nearestAddress.toPoint()
                    if (mapboxMap != null && point != null) {
                        var zoom = 16f
                        val currentLocation = serviceLocator.lastLocation
                        if (currentLocation != null) {
                            zoom = computeZoom(currentLocation.accuracy.toDouble(), currentLocation.latitude)
                        }

                        followingCamera = false

                        mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lon), zoom.toDouble()), 1500)
                    }
                }

                DetectState.FOUND_LOCATION -> {
                    val currentLocation = serviceLocator.lastLocation
                    if (mapboxMap != null && currentLocation != null) {
                        onAddressSelected(AbstractAddress.NULL_ADDRESS)
                        followingCamera = false

                        val zoom = computeZoom(currentLocation.accuracy.toDouble(), currentLocation.latitude)

                        mapboxMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(currentLocation.latitude, currentLocation.longitude), zoom.toDouble()), 1500)
                    }
                }

                DetectState.FAIL_NO_COORD -> onAddressSelected(AbstractAddress.NULL_ADDRESS)

                DetectState.FAIL_NO_PROVIDER -> {
                    detectingLoopStopped = true

                    // fall back to the most recent address from the history
                    Thread {
                        val lastAddress: AbstractAddress = if (AddressHistoryManager.getInstance().loadHistory().size > 0) {
                            AddressHistoryManager.getInstance().loadHistory().first().address
                        } else {
                            AbstractAddress.NULL_ADDRESS
                        }

                        val act = activity
                        // activity may be null once the fragment is detached, and then the result
                        // is dropped.
                        act?.runOnUiThread { onAddressSelected(lastAddress) }

                    }.start()
                }

                else -> {
                }
            }
        }

        // Retries every 3 s while the loop is not stopped and the fragment is started.
        if (!detectingLoopStopped) {
            handler.postDelayed({
                if (!detectingLoopStopped && isStarted()) {
                    startDetect()
                }
            }, 3000L)
        }
    }

    // zoom level that fits the location accuracy circle into the map view
    private fun computeZoom(radius: Double, latitude: Double): Float {
        // zoom = min(log2(minSide / 3200 × 4.0E7 × cos(lat) / radius), 16). Example: a 1000 px
        // side at latitude 60° gives 6250000 / radius. For radius 1000 that is 6250, so about
        // 12.6. For radius 50 it is about 16.9, capped to 16. A zero radius yields infinity, so
        // the result is also 16.
        val zoom = Math.min(Math.log(Math.min(mapView.width.toDouble(), mapView.height.toDouble()) / 3200.0 * 4.0E7
                * Math.cos(latitude * Math.PI / 180) / radius) / Math.log(2.0), 16.0)
        AppLogger.getInstance().debug("radius=$radius, zoom=$zoom")
        return zoom.toFloat()
    }

    /**
     * Does nothing while not started. Each call cancels the pending repeat, checks the order
     * parameters at once, then repeats every 6 s while started, so calling it again restarts the
     * 6-second timer.
     */
    private fun scheduleOrderCheck() {
        AppLogger.getInstance().trace()
        if (!isStarted) return

        checkOrderHandler.removeCallbacksAndMessages(null)

        Session.getInstance().appState.COMPOSINGORDER.composingOrderData.checkOrderParamsAsync()

        checkOrderHandler.postDelayed({
            if (isStarted) {
                scheduleOrderCheck()
            }
        }, 6000L)
    }

    /**
     * Redraws the cars only when the response carries a list object other than the one last drawn.
     * A response without cars keeps the drawing and stores null.
     */
    private fun updateNearestAutos() {
        val data = serviceLocator.appState.COMPOSINGORDER.composingOrderData
        val respCheckOrder = data.respCheckOrder
        if (respCheckOrder != null) {
            val nearestAutos = respCheckOrder.nearestAutos
            if (nearestAutos != null && this.nearestAutos !== nearestAutos) {
                val points = ArrayList<LatLng>()
                for (autoInfo in nearestAutos) {
                    points.add(LatLng(autoInfo.coord.lat, autoInfo.coord.lon))
                }
                if (respCheckOrder.nearestAutos != null) {
                    autosOverlay!!.updateAddressPoints(points.map { com.mapbox.geojson.Point.fromLngLat(it.longitude, it.latitude) })
                }
            }
            this.nearestAutos = nearestAutos
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return PermissionHelper.getInstance().hasPermission(context, permission)
    }

    private fun requestPermission(permission: String, permissionType: Int) {
        PermissionHelper.getInstance().requestPermission(this, permission, permissionType)
    }

    /**
     * Only the first result of the location request is checked. On grant, the manager is obtained
     * and updates start.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager = ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            startLocationDetection()
        }
    }


    /**
     * Null or empty addresses are ignored. For the pickup, a comment is needed only when the
     * address has no content, is not a place without detail, and the config asks for comments.
     * Then the camera recenters and the user stays. Otherwise the screen returns to the main
     * screen and history is saved. Any other slot adds the address as the destination.
     */
    private fun handleSelectedAddress(selected: AbstractAddress?, ident: String) {
        if (selected == null || selected is NullAddress) {
            return
        }
        if (ident == fromIdent) {
            val data = serviceLocator.appState.COMPOSINGORDER.composingOrderData
            onAddressSelected(selected)
            if (data.isSelectFromAddressOnMapFinished) {
                val addr = data.addressFrom
                var needComment = false
                if (!addr.hasContent()) {
                    // places without details do not ask for a comment
                    var placeWithoutDetail = false
                    if (addr is PlaceAddress) {
                        placeWithoutDetail = !addr.info.hasDetail
                    }
                    needComment = !placeWithoutDetail && isNeedRequestCommentToAddress()
                }
                if (needComment) {
                    moveCameraToFromAddress()
                } else {
                    data.setSelectFromAddressOnMapFinished(false)
                    val r = activity as frmRedirect?
                    r!!.popToMainScreen()
                    saveAddressHistory()
                }
            } else {
                moveCameraToFromAddress()
            }
        } else {
            addAddressToOrder(selected)

        }
        addressProvider.clearAddress()
    }

    /**
     * Needs a selected pickup. Slots from the third onwards are cleared. For [A, B, C, D], slots 3
     * and 4 are set to NULL_ADDRESS and slot 2 takes the new address. The method then returns to
     * the main screen and saves history.
     */
    private fun addAddressToOrder(addressToSet: AbstractAddress) {
        if (selectedAddress === AbstractAddress.NULL_ADDRESS) {
            DialogHelper.showMessage(context, getString(R.string.frmfrommap_addressnotchoosed))
        } else {
            for (addr in orderData.addressList) {
                val addrIdx = orderData.addressList.indexOf(addr)
                if (addrIdx > 1) {
                    orderData.setAddressByIdent(AbstractAddress.NULL_ADDRESS, orderData.getNthIdent(addrIdx + 1))
                }
            }
            orderData.shrinkAddressMap()
            orderData.setAddressByIdent(addressToSet, toIdent)
            val r = activity as frmRedirect?
            r!!.popToMainScreen()
            saveAddressHistory()
        }

    }

    /**
     * Saves each non-empty address in list order, with an empty string and false as the holder's
     * other values.
     */
    private fun saveAddressHistory() {
        for (addr in orderData.addressList) {
            if (addr != null && addr !== AbstractAddress.NULL_ADDRESS) {
                AddressHistoryManager.getInstance().updateHistory(AddressHolder(addr, "", false))
            }
        }
    }


    private fun showEmailConfirmDialog() {
        val context = context!!
        val userInfo = serviceLocator.settings.userInfo
        val userProfile = userInfo.userProfile
        // The email is inserted as the text of a link with an empty href, and Html.fromHtml
        // renders the whole message.
        val message = String.format(
            getString(R.string.frmuserinfo_dialog_email_need_confirm),
            " <a href=\"\">" + userProfile.email + "</a>"
        )
        AlertDialog.Builder(context)
            .setTitle(R.string.frmuserinfo_dialog_email_need_confirm_title)
            .setMessage(Html.fromHtml(message))
            .setPositiveButton(R.string.app_ok, null)
            .show()
    }

    /**
     * Asks the provider again whether a comment is still needed. Only when none is needed is its
     * address handled as the pickup and the back stack popped to "top". Otherwise nothing happens.
     */
    override fun onCommentSubmitted() {
        if (!addressProvider.setAddressAndCheck(addressProvider.getAddress(), isNeedRequestCommentToAddress())) {
            val address = addressProvider.getAddress()
            val ident = orderData.getNthIdent(1)
            handleSelectedAddress(address, ident)
            navigateTo("top")
        }

    }


    /**
     * keepSelection and pendingSelection live in the companion, so they outlive a single fragment
     * instance and can be set before the next one is shown.
     */
    companion object Factory {
        private const val LOCATION_PERMISSION_REQUEST = 201
        private const val ENABLE_LOCATION_REQUEST = 1000

        private var keepSelection = false
        private var pendingSelection: Position? = null

        fun setKeepSelection(keepSelection: Boolean) {
            this.keepSelection = keepSelection
        }

        fun setPendingSelection(position: Position?) {
            this.pendingSelection = position
        }

        @JvmStatic
        fun newInstance(): OrderAddressFragment {
            return OrderAddressFragment()
        }
    }

}
