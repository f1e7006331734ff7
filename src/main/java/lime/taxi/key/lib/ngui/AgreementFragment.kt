/*
 * Shows the user agreement in a web view and decides when registration may start. The
 * FLAG_NOT_REGISTER argument picks the mode. When it is set, the agreement URL is loaded at once
 * and OK returns to the previous screen. Otherwise a stored acceptance starts registration
 * immediately, or FlagLoadTask fetches the config and onTaskFinished either shows the agreement or
 * starts registration. The urlLoaded flag, set only in loadAgreementUrl, decides whether OK
 * demands the checkbox and records acceptance, and onDestroyView finishes the activity while
 * acceptance is missing or outdated.
 */
package lime.taxi.key.lib.ngui

import android.text.TextUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.LinearLayout

import lime.taxi.key.id52.R
import lime.taxi.key.id52.R.id as ViewIds
import lime.taxi.key.lib.comm.ClientAgreeLicense
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.service.task.FlagLoadTask

class AgreementFragment : BaseFragment() {
    companion object {

        /**
         * Argument key; true means OK returns to the previous screen instead of starting
         * registration.
         */
        val FLAG_NOT_REGISTER = "FLAG_NOT_REGISTER"
    }


    /**
     * While false, OK skips the checkbox check and stores no acceptance.
     */
    private var urlLoaded: Boolean = false
    private var notRegister: Boolean = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frmagreement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(arguments!=null){
            // Missing arguments or a missing key leave the flag false, which is the registration
            // mode.
            notRegister = arguments!!.getBoolean(FLAG_NOT_REGISTER, false)
        }
        view!!.findViewById<View>(ViewIds.btnOK).setOnClickListener {
            // the agreement must be accepted once it has been shown
            if(urlLoaded){
                val cb = view!!.findViewById<CheckBox>(ViewIds.checkbox)
                if(!cb.isChecked){
                    SnackbarHelper.showErrorResId(view!!.findViewById<CheckBox>(ViewIds.checkbox), R.string.frmagreement_not_agree_error)
                    return@setOnClickListener
                }
                // Acceptance is tied to the current config's agreement version, which
                // onDestroyView compares later.
                serviceLocator.settings.clientAgreedLicense = ClientAgreeLicense(false,
                        serviceLocator.settings.currentConfig.userAgreementVer)

                serviceRegistry.reportAccept()
            }
            if(notRegister){
                popBackStack()
            }else{
                serviceLocator.authFlow.startRegistration()
            }
        }
        if(notRegister) {
            loadAgreementUrl(serviceLocator.settings.currentConfig.userAgreementUrl)
        }else {
            // Any stored acceptance, whatever its version, skips the agreement and continues
            // registration.
            if(serviceLocator.settings.clientAgreedLicense!=null) {
                serviceLocator.authFlow.startRegistration()
            }else {
                // The result arrives in onTaskFinished, which shows the agreement or starts
                // registration.
                runTask(FlagLoadTask())
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Example: the screen is opened with FLAG_NOT_REGISTER and left without accepting, so the
        // activity finishes; a stored version 1 against a config version 2 also finishes it.
        if((notRegister && serviceLocator.settings.clientAgreedLicense == null) ||
                (serviceLocator.settings.clientAgreedLicense != null &&
                        serviceLocator.settings.clientAgreedLicense.agreementVer != serviceLocator.settings.currentConfig.userAgreementVer)) {
            activity!!.finish()
        }
    }

    override fun onTaskFinished(id: Int, task: Runnable) {
        super.onTaskFinished(id, task)
        if(task is FlagLoadTask){
            if(task.result) {
                logger.debug("config downloaded")
                // An empty or null agreement URL leaves nothing to accept, so registration starts
                // directly.
                if (!TextUtils.isEmpty(serviceLocator.settings.currentConfig.userAgreementUrl)) {
                    loadAgreementUrl(serviceLocator.settings.currentConfig.userAgreementUrl)
                } else {
                    serviceLocator.authFlow.startRegistration()
                }
            }else{
                // On failure the content stays hidden, and urlLoaded stays false, so OK would
                // proceed without any acceptance check.
                DialogHelper.showMessageRes(activity, R.string.app_error_common)
            }
        }
    }

    fun loadAgreementUrl(url: String){
        view!!.findViewById<LinearLayout>(ViewIds.llContent).visibility = View.VISIBLE
        // This is set before loading so that OK enforces the checkbox even while the page is still
        // loading.
        urlLoaded = true
        view!!.findViewById<WebView>(ViewIds.webView).loadUrl(url)
        serviceRegistry.reportShowForm()
    }
}
