/*
 * Sends app analytics events to the AppMetrica (YandexMetrica) library, and mirrors each one to a
 * second client reporter when the client key resource is non-empty. initialize activates the
 * library with the main key and registers the client key. Instances then pass every public report
 * call to one of four synchronized private helpers, which build the attribute map and send it to
 * both destinations. setUserProfile keeps the current profile id in the shared companion field
 * userId. The activity resume and pause hooks drive session tracking for both reporters and skip
 * frmRedirect and frmRegister.
 */
package lime.taxi.key.lib.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import com.yandex.metrica.IReporter
import com.yandex.metrica.ReporterConfig
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.frmRedirect
import lime.taxi.key.lib.ngui.frmRegister

class AnalyticsReporter(private val context: Context) {
    private val clientKey = context.getString(R.string.yandex_metrica_client_key)
    /**
     * Null when the client key resource is empty, so every reporter?. call below is skipped and
     * events go only to the main key.
     */
    private val reporter: IReporter? = if (clientKey.isNotEmpty()) YandexMetrica.getReporter(context, clientKey) else null

    companion object {
        private val labelKey = "label"
        private val valueKey = "value"
        /**
         * Last profile id sent by setUserProfile, shared by all instances; it starts empty, so the
         * first call always sends an id.
         */
        var userId = ""

        private val firstRunEvent = "First Run"
        private val registrationBeginEvent = "Registration Begin"
        private val registrationPinResendEvent = "Registration Pin Resend"
        private val registrationPinRecallEvent = "Registration Pin Recall"
        private val registrationSuccessEvent = "Registration Success"
        private val registrationFailEvent = "Registration Fail"
        private val orderNewEvent = "Order New"
        private val orderAddressLocateSuccessEvent = "Order Address Locate Success"
        private val orderAddressLocateFailEvent = "Order Address Locate Fail"
        private val orderCreateSubmitEvent = "Order Create Submit"
        private val anyCarEvent = "Any Car"
        private val specificCarEvent = "Specific Car"
        private val orderCreateSuccessEvent = "Order Create Success"
        private val orderCreateFailEvent = "Order Create Fail"
        private val orderCancelEvent = "Order Cancel"
        private val whileProgressEvent = "While Progress"
        private val byServerEvent = "By Server"
        private val orderCarFoundEvent = "Order Car Found"
        private val orderCarConfirmEvent = "Order Car Confirm"
        private val orderTripStartedEvent = "Order Trip Started"
        private val orderTripFinishedEvent = "Order Trip Finished"
        private val orderRateEvent = "Order Rate"
        private val callDriverEvent = "Call Driver"
        private val couponSubmitEvent = "Coupon Submit"
        private val couponSuccessEvent = "Coupon Success"
        private val couponFailEvent = "Coupon Fail"
        private val inviteFormOpenedEvent = "Invite Form Opened"
        private val inviteSubmitEvent = "Invite Submit"
        private val cardAddEvent = "Card Add"
        private val cardAddSuccessEvent = "Card Add Success"
        private val paymentCardSubmitEvent = "Payment Card Submit"
        private val paymentCardSuccessEvent = "Payment Card Success"
        private val paymentCardFailEvent = "Payment Card Fail"
        private val errorUserEvent = "Error User"
        /**
         * Differs from showFormEvent only in letter case, so the two are reported as distinct
         * event names.
         */
        private val showFormAgainEvent = "Show form"
        private val acceptEvent = "Accept"
        private val showIndicatorEvent = "Show Indicator"
        private val showFormEvent = "Show Form"
        private val activateEvent = "Activate"
        private val activateErrorEvent = "Activate Error"
        private val receivedEvent = "Received"
        private val readEvent = "Read"
        private val callDispEvent = "Call Disp"
        private val criticalErrorEvent = "Critical Error"
        private val screenViewEvent = "ScreenView"

        /**
         * Activates the library with the main key and location tracking, then activates a separate
         * reporter for the client key, only when that key resource is non-empty, the same check
         * the constructor and setUserProfile use.
         */
        fun initialize(application: Application) {
            // Основной API-ключ
            val mainConfig = YandexMetricaConfig.newConfigBuilder(application.getString(R.string.yandex_metrica_default_key))
                    .withLocationTracking(true)
                    .build()
            YandexMetrica.activate(application, mainConfig)

            // API-ключ клиента
            val clientKey = application.getString(R.string.yandex_metrica_client_key)
            if (clientKey.isNotEmpty()) {
                val clientConfig = ReporterConfig.newConfigBuilder(clientKey).build()
                YandexMetrica.activateReporter(application, clientConfig)
            }
        }

        fun setUserProfile(context: Context, phone: String){
            // The id joins the phone and the device build fingerprint, e.g. phone "123" gives
            // "123_" followed by the fingerprint, so the same phone on another build yields a
            // different id.
            val currentUserId = "${phone}_${Build.FINGERPRINT}"

            // Repeated calls with the same phone on the same device do nothing, so the profile id
            // is sent only when it changes.
            if (currentUserId != userId) {
                userId = currentUserId

                YandexMetrica.setUserProfileID(currentUserId)

                val clientKey = context.getString(R.string.yandex_metrica_client_key)
                // Looked up again here because this companion function has no instance reporter;
                // an empty client key skips it.
                val clientReporter = if (clientKey.isNotEmpty()) YandexMetrica.getReporter(context, clientKey) else null
                clientReporter?.setUserProfileID(currentUserId)
            }
        }
    }

    @Synchronized
    fun trackScreenView(view: Any) {
        // Any view that is not frmRedirect or frmRegister sends ScreenView with its class simple
        // name as the value, e.g. a view of class MainForm sends "MainForm".
        if (view !is frmRedirect && view !is frmRegister) {
            reportEventWithStringValue(screenViewEvent, view::class.java.simpleName)
        }
    }

    /**
     * Pairs with onActivityPaused; both apply the same exclusion, so the sessions of the main and
     * client reporters are resumed and paused together.
     */
    fun onActivityResumed(activity: Activity) {
        if (activity !is frmRedirect && activity !is frmRegister) {
            YandexMetrica.resumeSession(activity)
            reporter?.resumeSession()
        }
    }

    fun onActivityPaused(activity: Activity) {
        if (activity !is frmRedirect && activity !is frmRegister) {
            YandexMetrica.pauseSession(activity)
            reporter?.pauseSession()
        }
    }

    @Synchronized
    private fun reportEvent(event: String) {
        YandexMetrica.reportEvent(event)
        reporter?.reportEvent(event)
    }

    @Synchronized
    private fun reportEventWithValue(event: String, value: Long) {
        // Negative values are clamped to zero, e.g. -5 is sent as 0 while 42 stays 42; the map has
        // the single key "value".
        val details = mapOf(Pair(valueKey, if (value < 0) 0L else value))

        YandexMetrica.reportEvent(event, details)
        reporter?.reportEvent(event, details)
    }

    @Synchronized
    private fun reportEventWithStringValue(event: String, value: String) {
        // String values are sent as given, with no clamping.
        val details = mapOf(Pair(valueKey, value))

        YandexMetrica.reportEvent(event, details)
        reporter?.reportEvent(event, details)
    }

    @Synchronized
    private fun reportEventWithLabelAndValue(event: String, label: String, value: Long) {
        // Sends both the label and value keys, and the value gets the same negative-to-zero clamp.
        val details = mapOf(Pair(labelKey, label), Pair(valueKey, if (value < 0) 0L else value))

        YandexMetrica.reportEvent(event, details)
        reporter?.reportEvent(event, details)
    }

    fun reportFirstRun() {
        reportEvent(firstRunEvent)
    }

    fun reportRegistrationBegin() {
        reportEvent(registrationBeginEvent)
    }

    fun reportRegistrationPinResend() {
        reportEvent(registrationPinResendEvent)
    }

    fun reportRegistrationPinRecall() {
        reportEvent(registrationPinRecallEvent)
    }

    fun reportRegistrationSuccess() {
        reportEvent(registrationSuccessEvent)
    }

    fun reportRegistrationFail(cause: String) {
        reportEventWithStringValue(registrationFailEvent, cause)
    }

    fun reportOrderNew() {
        reportEvent(orderNewEvent)
    }

    fun reportOrderAddressLocateSuccess(cause: String) {
        reportEventWithStringValue(orderAddressLocateSuccessEvent, cause)
    }

    fun reportOrderAddressLocateFail(cause: String) {
        reportEventWithStringValue(orderAddressLocateFailEvent, cause)
    }

    fun reportOrderCreateSubmit(time: Long, anyCar: Boolean) {
        // The label records the car choice as "Any Car" or "Specific Car", and the value records
        // the time.
        reportEventWithLabelAndValue(orderCreateSubmitEvent,if (anyCar) anyCarEvent else specificCarEvent, time)
    }

    fun reportOrderCreateSuccess(time: Long) {
        reportEventWithValue(orderCreateSuccessEvent, time)
    }

    fun reportOrderCreateFail(cause: String, time: Long) {
        // Here the failure cause becomes the label and the time becomes the value.
        reportEventWithLabelAndValue(orderCreateFailEvent, cause, time)
    }

    fun reportOrderCancel() {
        // Both cancel reports share the Order Cancel event and differ only in the value: "While
        // Progress" here and "By Server" in reportOrderCancelByServer.
        reportEventWithStringValue(orderCancelEvent, whileProgressEvent)
    }

    fun reportOrderCancelByServer() {
        reportEventWithStringValue(orderCancelEvent, byServerEvent)
    }

    fun reportOrderCarFound() {
        reportEvent(orderCarFoundEvent)
    }

    fun reportOrderCarConfirm() {
        reportEvent(orderCarConfirmEvent)
    }

    fun reportOrderTripStarted() {
        reportEvent(orderTripStartedEvent)
    }

    fun reportOrderTripFinished(time: Long) {
        reportEventWithValue(orderTripFinishedEvent, time)
    }

    /**
     * The rate passes through the clamp, so a negative rate is sent as 0.
     */
    fun reportOrderRate(rate: Long) {
        reportEventWithValue(orderRateEvent, rate)
    }

    fun reportCallDriver() {
        reportEvent(callDriverEvent)
    }

    fun reportCouponSubmit() {
        reportEvent(couponSubmitEvent)
    }

    fun reportCouponSuccess() {
        reportEvent(couponSuccessEvent)
    }

    fun reportCouponFail() {
        reportEvent(couponFailEvent)
    }

    fun reportInviteFormOpened() {
        reportEvent(inviteFormOpenedEvent)
    }

    fun reportInviteSubmit(destination: String) {
        reportEventWithStringValue(inviteSubmitEvent, destination)
    }

    fun reportCardAdd() {
        reportEvent(cardAddEvent)
    }

    fun reportCardAddSuccess() {
        reportEvent(cardAddSuccessEvent)
    }

    fun reportPaymentCardSubmit(amount: Long) {
        reportEventWithValue(paymentCardSubmitEvent, amount)
    }

    fun reportPaymentCardSuccess(balance: Long) {
        reportEventWithValue(paymentCardSuccessEvent, balance)
    }

    fun reportPaymentCardFail() {
        reportEvent(paymentCardFailEvent)
    }

    fun reportErrorUser(message: String) {
        reportEventWithStringValue(errorUserEvent, message)
    }

    fun reportShowFormAgain() {
        reportEvent(showFormAgainEvent )
    }

    fun reportAccept() {
        reportEvent(acceptEvent )
    }

    fun reportShowIndicator() {
        reportEvent(showIndicatorEvent )
    }

    fun reportShowForm() {
        reportEvent(showFormEvent )
    }

    fun reportActivate() {
        reportEvent(activateEvent)
    }

    fun reportActivateError(errorMsg: String) {
        reportEventWithStringValue(activateErrorEvent, errorMsg)
    }

    fun reportReceived() {
        reportEvent(receivedEvent)
    }

    fun reportRead() {
        reportEvent(readEvent)
    }

    fun reportCriticalError(message: String) {
        reportEventWithStringValue(criticalErrorEvent, message)
    }
}
