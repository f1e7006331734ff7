/*
 * Asks Google Play services whether device settings meet a high-accuracy location request. If they
 * do not and the failure can be resolved, it starts the system resolution dialog with request code
 * 1000. The result is delivered to the fragment when one was passed, otherwise to the activity.
 * Without fine location permission nothing is checked.
 */
package lime.taxi.key.lib.ngui.utils

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.support.v4.app.Fragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

class LocationSettings(val activity: Activity, val fragment: Fragment?) {

    /**
     * Cache for the built request, filled once by the getter below and reused by later checks.
     */
    private var locationClient: LocationSettingsRequest? = null

    private val locationSettingsRequest: LocationSettingsRequest
        get() {
            if (locationClient == null) {
                val locationRequest = LocationRequest.create()
                locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                val builder = LocationSettingsRequest.Builder()
                builder.addLocationRequest(locationRequest)
                builder.setAlwaysShow(true)
                locationClient = builder.build()
            }
            return locationClient!!
        }

    private fun hasPermission(name: String): Boolean {
        return RuntimePermissionUtils.getInstance().hasPermission(activity, name)
    }

    private fun onLocationError(e: Exception) {
        // Failures that cannot be resolved, and a failed intent send, are silently ignored.
        if (e is ResolvableApiException) {
            try {
                if (fragment == null) {
                    e.startResolutionForResult(activity, 1000)
                } else {
                    // This form routes onActivityResult to the fragment instead of the activity.
                    fragment.startIntentSenderForResult(e.resolution.intentSender, 1000,
                                                        null, 0, 0, 0, null)
                }
            } catch (ignore: IntentSender.SendIntentException) {}
        }
    }

    fun checkLocationSettings() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }
        val task = LocationServices.getSettingsClient(activity)
            .checkLocationSettings(locationSettingsRequest)
        // An activity-scoped listener is removed when the activity stops, so late failures are not
        // handled.
        task.addOnFailureListener(activity) { e -> onLocationError(e) }
    }
}
