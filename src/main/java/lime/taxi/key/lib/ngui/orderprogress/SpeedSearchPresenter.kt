/*
 * Drives the map screen shown while an order is being searched for. The constructor replaces the
 * fab container's contents with a cancel button and calls showOrderInfo with the session's current
 * display data. showOrderInfo shows the search panels, flies the camera to the first order
 * address, then slowly zooms out under a wave animation, and builds the flash animator.
 * onOrderInfoUpdated then refreshes the nearby cars and shows or hides a flashing alternate-option
 * button. onPause reverses these visibility changes and stops both animations; flashAnimator only
 * exists once showOrderInfo has run, which init ensures.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import kotlinx.android.synthetic.main.frmorderprogressonmap.currentIcon
import kotlinx.android.synthetic.main.frmorderprogressonmap.progressState as waveView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.widgets.FabWithTextWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AutoAppState
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

class SpeedSearchPresenter(private val parentFragment: frmOrderProgressOnMap) : OrderProgressListener {

    companion object {
        /**
         * Zoom the camera first flies to, centred on the first order address.
         */
        private val searchZoom = 16.5F

        /**
         * Zoom the camera then eases out to after reaching searchZoom, widening the view while the
         * search runs.
         */
        private val cameraZoom = 13.5F

        /**
         * Passed with cameraZoom to easeCamera once the first camera move to searchZoom has finished.
         */
        private val timeout = 50000

        /**
         * Request code for the frmAlternateOption activity, so its result comes back to
         * parentFragment's onActivityResult.
         */
        private val alternateOptionRequestCode = 1
    }

    /**
     * Left empty: the map work for this screen runs in the callback that showOrderInfo passes to
     * getMapAsync.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {

    }

    private val cancelClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            parentFragment.showCancelDialog()
        }
    }

    private val session = Session.getInstance()

    /**
     * Assigned only in startFlashAnimation; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var flashAnimator: ValueAnimator

    /**
     * Base colour whose alpha the flash animation scales on every frame.
     */
    val textColor: Int

    init {
        // Clearing first leaves the cancel button as the container's only child.
        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llSearchFabContainer).removeAllViews()
        // The non-null assertion throws if the fragment has no context at this point.
        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llSearchFabContainer).addView(FabWithTextWidget(parentFragment.context!!, null).apply {
            this.setBtnName(this.context.getString(R.string.menu_ordercancel))
            this.setIcon(R.drawable.ic_cancel_order, null)
            this.setClickListener(cancelClickListener)
        })

        textColor = parentFragment.resources.getColor(R.color.theme_text_primary_inverse)
        showOrderInfo(session.appState.displayDataIfCorrectState)
    }

    fun showOrderInfo(orderInfo: ParamRespOrderInfo) {

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llInfoSearchExpanded).visibility = View.VISIBLE

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llInfoSearchCollapsed).visibility = View.VISIBLE

        parentFragment.currentIcon.visibility = View.VISIBLE

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llPeekAutoInfoCollapsed).visibility = View.GONE

        parentFragment.requireView().findViewById<TextView>(ViewIds.tvTripStateInfo).text = ""

        // Map touch is turned off so the user cannot pan while the camera is being driven.
        parentFragment.setMapTouchEnabled(false)

        parentFragment.mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {

                // With no addresses or no coordinate on the first one, the camera stays put and
                // the wave is never shown.
                if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && orderInfo.addressList[0].coord != null) {

                    val latLng = LatLng(orderInfo.addressList[0].coord.lat, orderInfo.addressList[0].coord.lon)

                    // From a nearly world-wide view (zoom below 2) the camera jumps in 1 ms;
                    // otherwise it flies for 1500 ms.
                    val duration = if (mapboxMap.cameraPosition.zoom < 2) 1 else 1500

                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, searchZoom.toDouble()), duration, object : MapboxMap.CancelableCallback {
                        // A cancelled flight skips the zoom-out and leaves the wave hidden.
                        override fun onCancel() {}

                        override fun onFinish() {

                            // For example, the camera reaches 16.5, then eases to 13.5 over
                            // timeout milliseconds.
                            mapboxMap.easeCamera(CameraUpdateFactory.zoomTo(cameraZoom.toDouble()), timeout)

                            parentFragment.waveView.visibility = View.VISIBLE

                            val progressAnimation = AnimationUtils.loadAnimation(parentFragment.activity, R.anim.wave_anim_inf)

                            parentFragment.waveView.startAnimation(progressAnimation)
                        }
                    })
                }
            }
        })


        parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAlternateOption()
            }
        })

        // Must run before onOrderInfoUpdated, which reads flashAnimator.isStarted.
        startFlashAnimation()

        onOrderInfoUpdated(orderInfo)
    }

    override fun onPause() {

        parentFragment.waveView.clearAnimation()

        parentFragment.waveView.visibility = View.GONE

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llInfoSearchExpanded).visibility = View.GONE

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llInfoSearchCollapsed).visibility = View.GONE

        parentFragment.currentIcon.visibility = View.GONE

        parentFragment.requireView().findViewById<LinearLayout>(ViewIds.llPeekAutoInfoCollapsed).visibility = View.VISIBLE

        parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch).visibility = View.GONE

        // Only an animator that has started is ended.
        if (flashAnimator.isStarted) {
            flashAnimator.end()
        }
    }


    override fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo) {

        // Once the state is no longer an AutoAppState, the fragment refreshes its progress state
        // and the rest of this update is skipped.
        if (session.appState.state !is AutoAppState) {
            parentFragment.refreshProgressState()
            return
        }

        if (orderInfo.autoOnMap != null) {

            // Copies only idx, coord and azimuth into fresh AutoInfo objects. mapPresenter!!
            // throws if it is null.
            val updateAutos = mutableListOf<AutoInfo>()

            for (onMap in orderInfo.autoOnMap) {
                updateAutos.add(AutoInfo().apply {
                    this.idx = onMap.idx
                    this.coord = onMap.coord
                    this.azimuth = onMap.azimuth
                })
            }

            parentFragment.mapPresenter!!.updateNearestAutos(updateAutos)
        }


        if (orderInfo.alterEstimCostInfo != null) {

            var btnSpeedSearch = parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch)

            // stopUpdates is called only when the button goes from hidden to shown, not on every
            // update that carries alterEstimCostInfo.
            if (btnSpeedSearch.visibility == View.GONE) {
                parentFragment.stopUpdates()
            }

            // The button label comes from the btnspeedsearch_pref format with the option name
            // filled in.
            btnSpeedSearch.text = String.format(parentFragment.resources.getString(R.string.btnspeedsearch_pref), orderInfo.alterEstimCostInfo.getOptionname())
            btnSpeedSearch.visibility = View.VISIBLE

            // The check stops each update from restarting the flash and resetting its phase.
            if (!flashAnimator.isStarted) {
                flashAnimator.start()
            }
        } else {
            var btnSpeedSearch = parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch)
            btnSpeedSearch.visibility = View.GONE

            if (flashAnimator.isStarted) {
                flashAnimator.end()
            }
        }

        if (session.appState.state is AutoAppState) {
            // Opens the alternate option by itself only when the state's shouldOpenAlternateOption
            // returns true and this update offers an option.
            if ((session.appState.state as AutoAppState).shouldOpenAlternateOption() && orderInfo.alterEstimCostInfo != null) {
                openAlternateOption()
            }
        }


        // Runs after the panels and the button have changed visibility.
        parentFragment.adjustPeekHeight()
    }

    private fun openAlternateOption() {

        // The state is told through onAlternateOptionOpened before the activity starts.
        if (session.appState.state is AutoAppState) {
            (session.appState.state as AutoAppState).onAlternateOptionOpened()
        }

        val intent = Intent(parentFragment.context, frmAlternateOption::class.java)
        parentFragment.startActivityForResult(intent, alternateOptionRequestCode)
    }

    private fun startFlashAnimation() {

        // Animates a factor from 1.0 down to 0.2 and back up. With a 1500 ms duration, REVERSE
        // mode and infinite repeats, the button's icon and text pulse.
        flashAnimator = ObjectAnimator.ofFloat(1.0f, 0.2f, 1.0f)
        flashAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val alpha = animation.animatedValue as Float
                val color = flashColor(textColor, alpha)

                // Each frame reloads the flash drawable, tints it with SRC_IN and sets it as the
                // button's left compound drawable. The button's text gets the same colour.
                var drawable = parentFragment.resources.getDrawable(R.drawable.flash)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                parentFragment.requireView().findViewById<Button>(ViewIds.btnSpeedSearch).setTextColor(color)
            }
        })
        flashAnimator.duration = 1500
        flashAnimator.repeatMode = ValueAnimator.REVERSE
        flashAnimator.repeatCount = ValueAnimator.INFINITE
    }

    /**
     * Keeps the colour's RGB and scales only its alpha: for alpha 255 and factor 0.2, round(51.0)
     * gives 51.
     */
    private fun flashColor(color: Int, alpha: Float): Int {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color))
    }
}
