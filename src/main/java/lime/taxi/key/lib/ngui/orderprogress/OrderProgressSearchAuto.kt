/*
 * Drives the order-progress map screen while the session is searching for a car for this order
 * (AutoAppState). The constructor puts in cancel and add-order buttons and runs logOrderUpdate.
 * That method shows the search panels, locks map touch and runs a two-step camera move to the
 * pickup address. Only when both moves finish does it set mapReady and replay onOrderInfo. From
 * then on, each onOrderInfo refreshes the nearby cars, the pulsing alternate-option button, the
 * offered car's two-point track, the map padding and the drawn route. clearMapMarkers undoes the
 * panels, margins, wave and pulse animation.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import android.support.design.widget.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlinx.android.synthetic.main.frmorderprogressonmap.currentIcon
import kotlinx.android.synthetic.main.frmorderprogressonmap.progressState as waveView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.frmRedirect
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.FabWithTextWidget
import lime.taxi.key.lib.ngui.utils.toLatLng
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AppState
import lime.taxi.key.lib.service.state.AutoAppState
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo

class OrderProgressSearchAuto(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {

    private val orderManager = Session.getInstance()

    /**
     * False until the camera sequence in logOrderUpdate completes. Until then onOrderInfo skips
     * the alternate-option button, the track and the route. Nothing in this class sets it back to
     * false.
     */
    private var mapReady = false

    /**
     * Pulses the alternate-option button: alpha goes 1 to 0.2 to 1, each leg lasting 1500 ms and
     * reversing forever. Every frame re-tints both the flash icon and the button text. It is kept
     * as a Lazy so callers can check isInitialized() before ending it without creating the
     * animator.
     */
    private val animDelegate = lazy {
        ObjectAnimator.ofFloat(1F, 0.2F, 1F).apply {
            addUpdateListener { valueAnimator ->
                val alpha = valueAnimator.animatedValue as Float
                val color = alphaColor(ContextCompat.getColor(parentFragment.requireContext(), R.color.theme_text_primary_inverse), alpha)
                val drawable = requireNotNull(ContextCompat.getDrawable(parentFragment.requireContext(), R.drawable.flash)).apply {
                    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                val textView = parentFragment.view!!.findViewById<TextView>(R.id.btnSpeedSearch)
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                parentFragment.view!!.findViewById<TextView>(R.id.btnSpeedSearch).setTextColor(color)
            }
            duration = 1500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
    }
    private val anim by animDelegate

    private val cancelFabButton by lazy {
        val btn = FabWithTextWidget(parentFragment.requireContext(), null)
        btn.setBtnName(btn.context.getString(R.string.menu_ordercancel))
        btn.setIcon(R.drawable.ic_cancel_order, null)
        val root = btn.findViewById<LinearLayout>(R.id.llContainer)
        // Taps are ignored while setCancelWaitMode(true) has disabled the button.
        root.setDebouncedClickListener  {
            if (btn.isEnabled) {
                parentFragment.showCancelDialog()
            }
        }
        btn
    }

    private val addOrderButton by lazy {
        val btn = FabWithTextWidget(parentFragment.requireContext(), null)
        btn.setBtnName(btn.context.getString(R.string.add_order))
        btn.setIcon(R.drawable.ic_plus, null)
        btn.setBtnBackgroundTintList(ContextCompat.getColor(btn.context,R.color.White))
        val root = btn.findViewById<LinearLayout>(R.id.llContainer)
        // Only a hosting activity of type frmRedirect starts a new order; otherwise the tap does
        // nothing.
        root.setDebouncedClickListener {
            (parentFragment.activity as? frmRedirect)?.menuNewOrderClick()
        }
        btn
    }

    private var savedBottomMargin: Int? = null
    private var savedTopMargin: Int? = null

    /**
     * Read afresh on every access, so the type checks in onOrderInfo and openAlternateOption see
     * the session's current state, not the state at construction.
     */
    private val orderItem: AppState
        get() = orderManager.appState.state

    /** The offered car's way to the pickup: its position, then the first address. */
    @Volatile private var autoTrack: List<LatLng> = emptyList()

    /**
     * Properties declared above are initialized first, so the lazy buttons and autoTrack exist
     * before logOrderUpdate runs the first onOrderInfo.
     */
    init {
        parentFragment.view!!.findViewById<LinearLayout>(R.id.llFabButtons).removeAllViews()
        parentFragment.view!!.findViewById<LinearLayout>(R.id.llFabButtons).addView(cancelFabButton)
        parentFragment.view!!.findViewById<LinearLayout>(R.id.llFabButtons).addView(addOrderButton)
        logOrderUpdate(orderManager.appState.displayDataIfCorrectState)
    }

    /**
     * Scales only the alpha channel. For example, an opaque color (alpha 255) with alpha 0.2 gives
     * round(51.0) = 51, with RGB unchanged.
     */
    private fun alphaColor(color: Int, alpha: Float): Int {
        val a = Math.round(Color.alpha(color) * alpha)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(a, r, g, b)
    }

    private fun showWaveAnimation() {
        fragment.waveView.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(fragment.activity, R.anim.wave_anim_inf)
        fragment.waveView.startAnimation(animation)
    }

    private fun sendAutoPositions(info: ParamRespOrderInfo) {
        val autoInfo = info.autoinfo
        val coord = autoInfo?.coord
        // Only once logOrderUpdate() has finished its camera moves and set mapReady; its follow-up
        // onOrderInfo then builds the track, here, before drawAutoRoute() reads it.
        if (coord != null && mapReady) {
            // The track is exactly two points: the car, then the first address, cast to
            // ShortAddressInfo. Whenever this branch is skipped, the previous track is kept, which
            // is empty at first.
            val locationsAlongTrack = listOf(coord, (info.addressList[0] as ShortAddressInfo).coord)
            autoTrack = locationsAlongTrack.map { it.toLatLng() }
        }
    }

    private fun buildAutoInfoList(info: ParamRespOrderInfo): List<AutoInfo> {
        val autosToShow = mutableListOf<AutoInfo>()

        // Drops the offered car, matched by idx, and copies only idx, coord and azimuth of the
        // others into fresh AutoInfo objects.
        info.autoOnMap.forEach {
            if (it.idx != info.autoinfo?.idx) {
                autosToShow.add(AutoInfo().apply {
                    idx = it.idx
                    coord = it.coord
                    azimuth = it.azimuth
                })
            }
        }

        return autosToShow
    }

    /**
     * Top padding is fixed at 62 dp. Bottom padding is the wait-message banner's measured height
     * plus the bottom sheet's peek height; for example, a 120 px banner and a 200 px peek give 320
     * px.
     */
    private fun measureBannerHeight() {
        fragment.getMapHelper()?.setTopPadding(orderManager.dpToPx(62F))
        val waitMessageRootView = fragment.view?.findViewById<FrameLayout>(
            R.id.waitMessLayout
        )
        waitMessageRootView?.let {
            it.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            fragment.getMapHelper()?.setBottomPadding(it.measuredHeight + BottomSheetBehavior.from(fragment.llBottomSheet).peekHeight)
        }
    }


    /**
     * Centres the wave view and the current icon in the padded map area by setting each margin to
     * half the matching padding. For example, a 186 px top padding gives a 93 px top margin.
     */
    private fun applyMapPadding() {
        measureBannerHeight()

        val logoLp = fragment.waveView.layoutParams as FrameLayout.LayoutParams
        logoLp.topMargin = ((fragment.getMapHelper()?.getMapTopPadding() ?: logoLp.topMargin) / 2f).toInt()
        logoLp.bottomMargin = ((fragment.getMapHelper()?.getMapBottomPadding2() ?: logoLp.bottomMargin) / 2f).toInt()
        val alphabetLp = fragment.currentIcon.layoutParams as FrameLayout.LayoutParams
        //запоминаем исходные отступы один раз, чтобы вернуть их в clearMapMarkers
        if (savedBottomMargin == null && savedTopMargin == null) {
            savedBottomMargin = alphabetLp.bottomMargin
            savedTopMargin = alphabetLp.topMargin
        }
        alphabetLp.topMargin = ((fragment.getMapHelper()?.getMapTopPadding() ?: alphabetLp.topMargin) / 2f).toInt()
        alphabetLp.bottomMargin = ((fragment.getMapHelper()?.getMapBottomPadding2() ?: alphabetLp.bottomMargin) / 2f).toInt()

        // Without this layout pass the changed margins would not take effect.
        fragment.view?.requestLayout()
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        // An update for another order, or an order no longer searching (AutoAppState), is handed
        // back to the fragment.
        if (orderRefId != orderInfo.refId || orderItem !is AutoAppState) {
            fragment.refreshProgressState()
            return
        }

        orderInfo.autoOnMap?.let {
            fragment.getMapHelper()!!.setNearestAutos(buildAutoInfoList(orderInfo))
        }

        // The button appears only when an alternate option with a non-empty name exists and the
        // map is ready.
        if (orderInfo.alterEstimCostInfo != null && !TextUtils.isEmpty(orderInfo.alterEstimCostInfo.optionname) && mapReady) {
            val textView = fragment.view!!.findViewById<TextView>(R.id.btnSpeedSearch)
            // stopUpdates runs only when the button goes from hidden to shown, not on later
            // updates while it stays visible.
            if (textView.visibility == View.GONE) {
                fragment.stopUpdates()
            }
            fragment.adjustPeekHeight()
            val label = String.format(fragment.resources.getString(R.string.btnspeedsearch_pref), orderInfo.alterEstimCostInfo.optionname ?: "")
            textView.text = label
            textView.visibility = View.VISIBLE

            // The isStarted check stops repeated updates from restarting the pulse.
            if (!anim.isStarted) {
                anim.start()
            }
        } else {
            fragment.view!!.findViewById<TextView>(R.id.btnSpeedSearch).visibility = View.GONE
            // isInitialized() avoids building the animator only to end it.
            if (animDelegate.isInitialized() && anim.isStarted) {
                anim.end()
            }
        }

        sendAutoPositions(orderInfo)
        applyMapPadding()

        // Auto-opens only while AutoAppState allows it and an alternate cost exists.
        // openAlternateOption(true) then records the opening.
        if ((orderItem as? AutoAppState)?.shouldOpenAlternateOption() == true && orderInfo.alterEstimCostInfo != null) {
            openAlternateOption(true)
        }

        fragment.adjustPeekHeight()
        // The route is drawn only after logOrderUpdate() marks the map ready. Before that, the camera
        // sequence owns the view.
        if (mapReady) {
            drawAutoRoute()
        }
    }

    /**
     * Draws autoTrack as the path and moves the camera to it and the first address. The
     * destination comes from the session's current display data, not from the onOrderInfo
     * argument.
     */
    fun drawAutoRoute() {
        orderItem?.let {
            val points = autoTrack
            val order = orderManager.appState.displayDataIfCorrectState
            val destPoint = order.addressList[0].coord
            val destLatLng = com.mapbox.mapboxsdk.geometry.LatLng(destPoint.lat, destPoint.lon)

            fragment.getMapHelper()?.setPredlagPath(points)
            fragment.getMapHelper()?.moveCameraToRoute(destLatLng, points)
        }

    }

    /**
     * Called from the constructor. The first onOrderInfo below runs with mapReady false, so only
     * the nearby cars, padding and auto-open check take effect until the camera callbacks replay
     * it.
     */
    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo 
    ) {
        super.logOrderUpdate(orderInfo
            )
        fragment.view!!.findViewById<LinearLayout>(R.id.ll_topPricePanel).visibility = View.VISIBLE
        fragment.view!!.findViewById<LinearLayout>(R.id.TopCrossbarLayout).visibility = View.VISIBLE
        fragment.currentIcon.visibility = View.VISIBLE
        fragment.setMapTouchEnabled(false)

        onOrderInfo(orderInfo)

        fragment.mapView.getMapAsync { mapboxMap ->
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && (orderInfo.addressList[0] as ShortAddressInfo).coord != null) {
                measureBannerHeight()

                val point = orderInfo.addressList[0] as ShortAddressInfo
                val latLng = LatLng(point.coord.lat, point.coord.lon)
                fragment.getMapHelper()?.moveCameraTo(mapboxMap, latLng, object : MapboxMap.CancelableCallback {
                    override fun onFinish() {
                        // Below zoom 2 the zoom-in is effectively a jump (1 ms); otherwise it
                        // takes 1500 ms.
                        val duration = if (mapboxMap.cameraPosition.zoom < 2.0) 1 else 1500
                        mapboxMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(latLng, 16.5),
                            duration,
                            object : MapboxMap.CancelableCallback {
                                override fun onFinish() {
                                    // Skips the follow-up if the fragment was detached while the
                                    // camera moved, since the wave view and fragment views would
                                    // then be touched off-screen.
                                    if (fragment.isAdded) {
                                        fragment.getMapHelper()?.zoomToCity()
                                        showWaveAnimation()
                                        // Set only after both camera moves finish. The follow-up
                                        // onOrderInfo then repeats the skipped steps, the car's
                                        // track among them, with the latest order info.
                                        mapReady = true
                                        onOrderInfo(orderManager.appState.displayDataIfCorrectState)
                                    }
                                }

                                // A cancelled zoom leaves mapReady false, so the track and route
                                // are never drawn for this screen.
                                override fun onCancel() {}
                            })
                    }

                    // Cancelling the first move also stops the sequence before the zoom-in, again
                    // leaving mapReady false.
                    override fun onCancel() {}
                })
            }
        }
        // A manual tap opens the option without recording the automatic opening.
        fragment.view?.findViewById<View>(R.id.btnSpeedSearch)!!.setDebouncedClickListener {
            openAlternateOption(false)
        }
    }

    /**
     * Ignores stale calls: the session must still be searching, and its display data must belong
     * to this screen's order.
     */
    private fun openAlternateOption(shouldAutoOpen: Boolean) {
        val order = orderManager.appState.displayDataIfCorrectState
        if (orderItem !is AutoAppState || orderRefId != order.refId) {
            return
        }

        // The automatic opening happens once per search (AutoAppState keeps that).
        if (shouldAutoOpen) (orderItem as AutoAppState).onAlternateOptionOpened()
        // Opens frmAlternateOption as a separate activity and passes it no extras.
        val intent = Intent(fragment.requireContext(), frmAlternateOption::class.java)

        fragment.startActivity(intent)
    }

    private fun hideWaveAnimation() {
        fragment.waveView.clearAnimation()
        fragment.waveView.visibility = View.GONE
    }

    /**
     * Reverses what logOrderUpdate and applyMapPadding set. The current icon's margins are
     * restored only if applyMapPadding ran and saved them. mapReady stays true.
     */
    override fun clearMapMarkers() {
        super.clearMapMarkers()
        hideWaveAnimation()
        // Only the top padding is reset here; the bottom padding set by measureBannerHeight is
        // left as it was.
        fragment.getMapHelper()?.setTopPadding(0)
        fragment.view!!.findViewById<LinearLayout>(R.id.ll_topPricePanel).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.TopCrossbarLayout).visibility = View.GONE
        fragment.currentIcon.visibility = View.GONE
        fragment.view!!.findViewById<TextView>(R.id.btnSpeedSearch).visibility = View.GONE

        val alphabetLp1V_ = fragment.currentIcon.layoutParams as FrameLayout.LayoutParams
        savedBottomMargin?.let {
            alphabetLp1V_.bottomMargin = it

        }
        savedTopMargin?.let {
            alphabetLp1V_.topMargin = it
        }

        fragment.view?.requestLayout()

        if (animDelegate.isInitialized() && anim.isStarted) {
            anim.end()
        }
    }

    fun setCancelWaitMode(waitMode: Boolean) {
        // A disabled button makes the cancel click listener ignore taps, so no cancel dialog opens
        // while waiting.
        cancelFabButton.isEnabled = !waitMode
    }

    /**
     * Left empty; this class tracks map readiness through the camera callbacks in logOrderUpdate
     * instead.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {

    }
}
