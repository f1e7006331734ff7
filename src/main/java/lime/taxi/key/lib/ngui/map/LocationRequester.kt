/*
 * Asks the user to turn on device location through the Play services settings dialog. The check
 * only runs when fine location is already granted. When the settings check fails with a resolvable
 * error, the dialog is started from the fragment if there is one, otherwise from the activity. The
 * answer comes back as an activity result carrying the request code.
 */
package lime.taxi.key.lib.ngui.map

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.location.LocationRequest

class LocationRequester(
        val activity: Activity,
        val fragment: android.support.v4.app.Fragment?) {
    /**
     * Built once by buildSettingsRequest and reused for every check.
     */
    private var settingsRequest: com.google.android.gms.location.LocationSettingsRequest? = null

    companion object {
        /**
         * Lets the host's result handler pick out the answer to the location dialog.
         */
        private const val RC_REQUEST_LOCATION_ON = 1000
    }

    fun requestLocation() {
        // Without the permission nothing is checked and no dialog appears.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }

        // Only failure is handled; when location is already on, nothing happens.
        com.google.android.gms.location.LocationServices.getSettingsClient(activity)
                .checkLocationSettings(buildSettingsRequest())
                .addOnFailureListener(activity, com.google.android.gms.tasks.OnFailureListener { exception ->
                    if (exception is com.google.android.gms.common.api.ResolvableApiException) {
                        try {
                            // Starting from the fragment sends the result to the fragment's
                            // onActivityResult instead of the activity's.
                            if (fragment == null) {
                                exception.startResolutionForResult(activity, RC_REQUEST_LOCATION_ON)
                            } else {
                                fragment.startIntentSenderForResult(exception.resolution.intentSender, RC_REQUEST_LOCATION_ON, null, 0, 0, 0, null)
                            }
                        } catch (ignored: IntentSender.SendIntentException) {
                        }
                    }
                })
    }

    private fun buildSettingsRequest(): com.google.android.gms.location.LocationSettingsRequest {
        if (settingsRequest == null) {
            val req = LocationRequest.create()
            req.setPriority(100)
            val builder = com.google.android.gms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(req)
            builder.setAlwaysShow(true)
            settingsRequest = builder.build()
        }
        return settingsRequest!!
    }

    private fun hasPermission(permission: String): Boolean {
        val helper = PermissionHelper.getInstance()
        return helper.hasPermission(activity, permission)
    }
}
