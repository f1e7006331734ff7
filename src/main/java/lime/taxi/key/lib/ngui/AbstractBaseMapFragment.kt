/*
 * Base for map screens in the order flow. It borrows the map view, position icon and map container
 * from a host activity that must implement BonusBarHost, and optionally MapScreen. It also runs
 * the user-agreement check. The stored ClientAgreeLicense is compared with the server config, and
 * the code either sends the agreed version to the server or shows a blocking dialog. Accepting
 * writes a fresh unsent record. Declining switches to an active order or closes the activity.
 */
package lime.taxi.key.lib.ngui

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.support.v4.text.HtmlCompat
import com.mapbox.mapboxsdk.maps.MapView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.comm.ClientAgreeLicense
import lime.taxi.key.lib.service.requests.UpdateUserPrefsRequest
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig

abstract class AbstractBaseMapFragment : AbstractBaseComposingFragment() {
    private var alertDialog: AlertDialog? = null


    /**
     * Decision table: no stored license shows the dialog. A license with sendingToServ false sends
     * user_agreement_ver. A license with sendingToServ true shows the dialog only when its version
     * differs from the config. For example, stored 3 against config 4 shows the dialog, and 4
     * against 4 does nothing.
     */
    protected fun checkUserAgreement() {
        val service = services

        val license = service.settings().clientAgreedLicense
        val config = services.settings().currentConfig

        if (license != null) {
            if (!license.sendingToServ) {
                val userPrefs = ParamReqUpdateUserPrefs(service.settings().authRec)
                userPrefs.userPreferencesMap.put("user_agreement_ver", license.agreementVer)
                sendRequest(UpdateUserPrefsRequest(userPrefs))
            } else if (license.agreementVer != config.userAgreementVer) {
                showUserAgreementDialog(config)
            }
        } else {
            showUserAgreementDialog(config)
        }
    }

    private fun resetAgreedLicense() {
        val settings = services.settings()
        // The record is marked not yet sent and carries the config's version, so the next
        // checkUserAgreement takes the sending branch instead of showing the dialog again.
        settings.clientAgreedLicense = ClientAgreeLicense(false, settings.currentConfig.userAgreementVer)
        screenTracker.refresh()
    }

    private fun showUserAgreementDialog(config: ParamRespConfig) {
        // This guard keeps a second dialog from stacking on one that is already showing.
        if (alertDialog != null && alertDialog!!.isShowing) return
        // TextUtils.isEmpty is true for null or empty, so without a URL no dialog appears.
        if (!TextUtils.isEmpty(config.userAgreementUrl)) {
            val fragment = this

            val template = resources.getString(R.string.user_agreement_change_message)
            val messageText = String.format(template, config.userAgreementUrl)
            val messageSpanned = HtmlCompat.fromHtml(messageText, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val spannable = SpannableString(messageSpanned)
            Linkify.addLinks(spannable, Linkify.WEB_URLS)

            val ctx = synchronized_()
            val tv = TextView(ctx)

            tv.text = messageSpanned
            tv.movementMethod = LinkMovementMethod.getInstance()
            // 20 dp is converted to pixels, so a density of 2.0 gives 40 px on the sides, 20 px on
            // top and 0 at the bottom.
            val padding = (20 * resources.displayMetrics.density).toInt()
            tv.setPadding(padding, padding / 2, padding, 0)
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 16sp.
            tv.setTextSize(2, 16.toFloat())
            tv.setTextColor(ContextCompat.getColor(T0(), R.color.theme_text_primary))

            tv.visibility = View.VISIBLE

            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.while_(R.string.user_agreement_change_title)
            builder.native_(tv)
            builder.new_(false)
            builder.final_(R.string.user_agreement_change_ok) {
                dialog, which -> onUserAgreementAccepted(fragment, dialog, which)
            }
            builder.break_(R.string.app_cancel) { dialog, which ->
                onUserAgreementDeclined(
                    fragment,
                    dialog,
                    which
                )
            }
            // The dialog is kept so the isShowing guard and Y() can reach it later.
            alertDialog = builder.public_()
        }
    }

    lateinit var mapHolder: BonusBarHost
    /**
     * This stays null unless the host activity also implements MapScreen.
     */
    private var _actionBarHolder : MapScreen? = null
    val actionBarHolder
        get() = _actionBarHolder


    lateinit var mapView: MapView
    lateinit var ivCurrent: ImageView

    lateinit var flMap: FrameLayout

    abstract val layoutResId: Int

    /**
     * The body hides the shared map container and its overlay, then dismisses any agreement dialog
     * still open.
     */
    override fun Y() {
        super.Y()

        flMap.visibility = View.GONE
        mapHolder.mapOverlay().visibility = View.GONE
        alertDialog?.dismiss()
    }

    /**
     * The map references must be set before super.onViewCreated, since subclasses read mapHolder
     * after calling super. The activity must implement BonusBarHost. MapScreen is optional,
     * and actionBarHolder stays null without it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A host that is not a BonusBarHost fails here with IllegalArgumentException.
        if (activity !is BonusBarHost)
            throw IllegalArgumentException("Activity not implement BonusBarHost interface")
        mapHolder = activity as BonusBarHost

        if (activity is MapScreen) {
            _actionBarHolder = activity as MapScreen
        }

        mapView = mapHolder.map
        ivCurrent = mapHolder.currentPositionView()
        flMap = mapHolder.mapContainer()
        // The container is made visible and onMapShown is called on every view creation, undoing
        // the hiding done in Y().
        flMap.visibility = View.VISIBLE
        mapHolder.onMapShown()

        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        private fun onUserAgreementAccepted(fragment: AbstractBaseMapFragment, dialog: DialogInterface, which: Int) {
            fragment.resetAgreedLicense()
        }

        /**
         * Declining leaves the stored license unchanged, so a later check shows the dialog again.
         */
        private fun onUserAgreementDeclined(fragment: AbstractBaseMapFragment, dialog: DialogInterface, which: Int) {
            val firstActiveOrder = fragment.services.orders().activeOrders.items().firstOrNull()
            if (firstActiveOrder != null) {
                fragment.services.orders().activeOrders.select(firstActiveOrder.refId)
            } else {
                fragment.activity?.finish()
            }
        }
    }
}
