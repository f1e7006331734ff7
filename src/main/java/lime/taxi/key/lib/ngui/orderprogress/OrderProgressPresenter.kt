/*
 * Drives the order-in-progress screen of its parent fragment by reading the current order info
 * from the session and handing the address coordinates to the fragment's map presenter. It then
 * either draws the trip track or moves the camera to the first address. It registers itself as the
 * map presenter's progress listener, so later order updates come back through onOrderInfoUpdated.
 * Camera moves go through moveCamera, which skips automatic moves while the user has touched the
 * map recently and otherwise eases the camera once the map view is ready. A start-wait dialog
 * appears when the order flags an auto-dial wait, and the session flag is cleared both on showing
 * and on dismissal.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ProgressTripState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.Point

/**
 * Construct only after the fragment's view exists, because init calls showOrderInfo, which calls
 * requireView.
 */
internal class OrderProgressPresenter(private val parentFragment: frmOrderProgressOnMap) : CameraController, OrderProgressListener
{
    private val session: Session
    // Holds the last start-wait dialog shown so dismissDialog can close it, and stays null until
    // showStartWaitDialog runs.
    private var progressDialog: AlertDialog? = null

    init
    {
        session = Session.getInstance()
        val orderInfo = session.appState.displayDataIfCorrectState
        showOrderInfo(orderInfo)
    }

    fun showOrderInfo(orderInfo: ParamRespOrderInfo)
    {
        val title = parentFragment.requireView().findViewById<TextView>(ViewIds.tvTripStateInfo)
        title.text = parentFragment.getString(R.string.frmprogress_progress)
        val mapPresenter = parentFragment.mapPresenter
        if (mapPresenter != null)
        {
            mapPresenter.orderProgressListener = this
            val addressList = orderInfo.addressList
            // Points are sent only when the first address has coordinates, and later addresses
            // without coordinates are skipped, so three addresses with the second lacking a coord
            // yield two points.
            if (addressList != null && addressList.size > 0 && addressList[0].coord != null)
            {
                val addressPoints = ArrayList<com.mapbox.geojson.Point>()
                for (addr in addressList)
                {
                    val coord = addr.coord
                    if (coord != null)
                    {
                        // GeoJSON points take longitude first, the opposite of the LatLng order
                        // used in moveCamera.
                        addressPoints.add(com.mapbox.geojson.Point.fromLngLat(coord.getLon(), coord.getLat()))
                    }
                }
                mapPresenter.updateAddressPoints(addressPoints)
            }
        }
        // Runs even without a map presenter, so the peek panel and camera still update.
        onOrderInfoUpdated(orderInfo)
        if (orderInfo.stateAutodialAutoOnTheGoWait)
        {
            showStartWaitDialog()
            session.clearAutoDialWait()
        }
        // Map touch is enabled on every call, not only the first.
        parentFragment.setMapTouchEnabled(true)
    }

    override fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo)
    {
        // Once the app state has left the trip in progress, the fragment refreshes for the new
        // state and nothing on this screen is updated.
        if (session.appState.state !is ProgressTripState)
        {
            parentFragment.refreshProgressState()
            return
        }
        parentFragment.setPeekAutoInfo(orderInfo.autoinfo)
        showTrackOrAddress(orderInfo)
        parentFragment.adjustPeekHeight()
    }

    private fun showTrackOrAddress(orderInfo: ParamRespOrderInfo)
    {
        // A recorded track takes priority, and only without one does the camera go to the first
        // address.
        val progressTripState = session.appState.ORDER_PROGRESS_TRIP
        val trackPoints = progressTripState.trackPoints
        if (trackPoints != null && trackPoints.size > 0)
        {
            val mapPresenter = parentFragment.mapPresenter
            mapPresenter?.setTrackPoints(trackPoints)
        } else
        {
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0)
            {
                val coord = orderInfo.addressList[0].coord
                if (coord != null)
                {
                    // A 1 ms ease is effectively an instant jump, and because it is not forced it
                    // is skipped while the user has touched the map within the last 10 seconds.
                    moveCamera(coord, 1, false)
                }
            }
        }
    }

    override fun onPause()
    {
    }

    // Returns true when a forced 2-second move was requested, and false when neither a track point
    // nor a first-address coordinate exists.
    fun centerOnLatestPoint(): Boolean
    {
        val progressTripState = session.appState.ORDER_PROGRESS_TRIP
        val trackPoints = progressTripState.trackPoints
        var lastCoord: Point? = null
        if (trackPoints.size > 0)
        {
            // The newest track point is the last in the list.
            lastCoord = trackPoints[trackPoints.size - 1]
        } else
        {
            val orderInfo = session.appState.displayDataIfCorrectState
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0)
            {
                lastCoord = orderInfo.addressList[0].coord
            }
        }
        if (lastCoord != null)
        {
            moveCamera(lastCoord, 2000, true)
            return true
        }
        return false
    }

    override fun onMapReady(mapboxMap: MapboxMap)
    {
    }

    override fun moveCamera(coord: Point, zoomDuration: Int, bForce: Boolean)
    {
        val now = System.currentTimeMillis()
        // the camera follows automatically only if the user has not touched the map for 10 seconds
        if (bForce || now - parentFragment.lastUserTouchTime > 10000)
        {
            // Zoom is always reset to DEFAULT_ZOOM, so a recenter discards any zoom the user set.
            val update = CameraUpdateFactory.newLatLngZoom(LatLng(coord.getLat(), coord.getLon()), DEFAULT_ZOOM.toDouble())
            val mapboxMap = parentFragment.mapView
            // The move is deferred through getMapAsync so it runs once the map is available.
            mapboxMap.getMapAsync(CameraMoveCallback(update, zoomDuration))
        }
    }

    // Captures the update and duration so the eased move can be applied when the map becomes
    // available.
    private class CameraMoveCallback(private val cameraUpdate: CameraUpdate, private val durationMs: Int) : OnMapReadyCallback
    {
        override fun onMapReady(mapboxMap: MapboxMap)
        {
            mapboxMap.easeCamera(cameraUpdate, durationMs)
        }
    }

    fun showStartWaitDialog()
    {
        // Requires the fragment to be attached, because activity!! throws otherwise.
        val builder = AlertDialog.Builder(parentFragment.activity!!)
        progressDialog = builder
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_taxstartwait_title)
                .setMessage(R.string.app_taxstartwait_desc)
                .setNegativeButton(R.string.app_ok, null)
                .setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface ->
                    // Closing the dialog acknowledges the wait; it does not cancel the order.
                    session.clearAutoDialWait()
                })
                .show()
    }

    fun dismissDialog()
    {
        // Does nothing if no dialog was ever shown.
        if (progressDialog != null)
        {
            progressDialog!!.dismiss()
        }
    }

    companion object
    {
        private val DEFAULT_ZOOM = 15f
    }
}
