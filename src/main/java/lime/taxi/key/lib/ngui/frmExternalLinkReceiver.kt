/*
 * Handles incoming http or https links on the configured host without showing a screen of its own,
 * then finishes at once. A path that starts with the promo prefix stores a coupon code. A path
 * that starts with the order prefix stores a pickup and destination pair for order creation. In
 * both cases frmTop is then opened in a new task. The two prefix checks are independent, so a path
 * that matches both runs both handlers.
 */
package lime.taxi.key.lib.ngui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.CustomAddress

class frmExternalLinkReceiver : BaseActivity() {
    private val startLatitudeKey = "start_latitude"
    private val startLongitudeKey = "start_longitude"
    private val fromAddressKey = "from_address"
    private val endLatitudeKey = "end_latitude"
    private val endLongitudeKey = "end_longitude"
    private val toAddressKey = "to_address"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: Uri? = intent.data
        if (data != null) {
            if ((data.scheme == "http" || data.scheme == "https")
                    && data.authority == getString(R.string.config_app_link_host)
                            && data.path?.startsWith(getString(R.string.config_app_link_path_promo)) == true) {
                handlePromoLink(data)
            }
            if ((data.scheme == "http" || data.scheme == "https")
                    && data.authority == getString(R.string.config_app_link_host)
                    && data.path!!.startsWith(getString(R.string.config_app_link_path_order))) {
                handleOrderLink(data)
            }
        }
        // Runs whether or not any handler matched, so the receiver never stays on screen.
        finish()
    }

    private fun handlePromoLink(data: Uri) {
        // A "taxipromo" query value takes priority. Without one, the code is whatever remains
        // after the first match of the promo prefix is removed from the path, and that prefix is
        // treated as a regex.
        var couponCode: String? = data.getQueryParameter("taxipromo")
        // When the query value is empty, the code is taken from the path instead.
        if (!TextUtils.isEmpty(couponCode)) {
            getService().settings.promoCode = couponCode
        } else {
            couponCode = data.path?.replaceFirst(
                    getString(R.string.config_app_link_path_promo).toRegex(), "")
            if (!TextUtils.isEmpty(couponCode)) {
                getService().settings.promoCode = couponCode
            }
        }
        // The top screen opens even when no code was found.
        openTopScreen()
    }

    private fun handleOrderLink(data: Uri) {
        var addressFrom: Address = parseAddress(data, fromAddressKey, startLatitudeKey, startLongitudeKey)
        var addressTo: Address = parseAddress(data, toAddressKey, endLatitudeKey, endLongitudeKey)

        // Returns without opening the top screen only when both addresses fail to parse. If only
        // one fails, NULL_ADDRESS stays in its slot of the stored list.
        if (addressFrom === AbstractAddress.NULL_ADDRESS && addressTo === AbstractAddress.NULL_ADDRESS) {
            return
        }

        // Order matters: index 0 is the pickup and index 1 is the destination.
        val addresses = ArrayList<Address>()
        addresses.add(addressFrom)
        addresses.add(addressTo)
        getService().settings.addressListRefererCreateOrder = addresses
        getService().orderFlags.setActive(false)
        openTopScreen()
    }

    private fun openTopScreen() {
        val inStartTopForm = Intent(this, frmTop::class.java)
        inStartTopForm.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(inStartTopForm)
    }

    private fun parseAddress(data: Uri, addressKey: String, latitudeKey: String, longitudeKey: String): Address {
        try {
            val lat = data.getQueryParameter(latitudeKey)!!.toDouble()
            val lon = data.getQueryParameter(longitudeKey)!!.toDouble()
            val addressParam = data.getQueryParameter(addressKey)
            val description: String = if (TextUtils.isEmpty(addressParam))
                getString(R.string.custom_address_default_name) else addressParam!!

            return CustomAddress(lat, lon, description, 1)
        } catch (e: Exception) {
            // parse error
            return AbstractAddress.NULL_ADDRESS
        }
    }
}
