/*
 * Fills the order-progress bottom sheet of a frmOrderProgressOnMap from a ParamRespOrderInfo:
 * payment text and icon, bonus and coupon line, card-payment button, order time, tariff and cost,
 * features, car and driver details, comment and address list. bindOrderInfo is the entry point. It
 * calls private describe helpers that build strings from the order and Session settings (card
 * binds, coupon list, formatters), then writes them into views. Views are looked up again through
 * fragment.view on every call, so the fragment's view must exist and hold every id used, or the !!
 * calls throw. The two address icons are built once and cached in fields. loadCarPhoto and
 * loadCarStub request a photo by code through ImageLoader.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView

import android.support.v4.content.ContextCompat

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import java.text.SimpleDateFormat
import java.util.Locale

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.AutoDisplayUtils
import lime.taxi.key.lib.ngui.widgets.AutoNumberWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AutoAppState
import lime.taxi.key.lib.utils.ImageLoader
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * Keeps no view references of its own, so it can be created before the fragment has a view, but no
 * view-touching method may run until that view exists.
 */
class BottomSheetDialogOrderInfo(parent: frmOrderProgressOnMap) {
    val fragment: frmOrderProgressOnMap = parent
    /**
     * Day.month hour:minute in the default locale; 5 March at 14:07 formats as "05.03 14:07".
     */
    private val dateFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
    val appService = Session.getInstance()
    /**
     * Priority is contract name, then card, then cash. For a card order the bound card is looked
     * up by bindingid, and its formatted number is shown when it has a maskedPan; otherwise the
     * generic pay-by-card text is used. For example, a card order whose binding is not in
     * listCardBinds gets orderinfo_payby_card.
     */
    private fun describePayment(orderInfo: ParamRespOrderInfo): String {
        val s = StringBuilder()

        if (orderInfo.dogovorname != null)
            s.append(orderInfo.dogovorname)
        else
            if (orderInfo.isWithcardpayment) {
                val bindingId = orderInfo.bindingid
                val cardBinds = findCardBind(bindingId)
                if (cardBinds == null || cardBinds.maskedPan == null)
                    s.append(fragment.getString(R.string.orderinfo_payby_card))
                else
                    s.append(cardBinds.formattedPan())
            } else
                s.append(fragment.getString(R.string.pay_by_cash))

        return s.toString()
    }

    /**
     * Returns the first bind in settings.listCardBinds with an equal bindingId, or null when none
     * matches.
     */
    private fun findCardBind(bindingId: String): CardBindInfo? {
        return appService.settings.listCardBinds
            .find { it.bindingId == bindingId }
    }

    /**
     * Coupons with a null idx never match; returns the first match in currentConfig.couponList, or
     * null.
     */
    private fun findCouponByIdx(idx: Int): CouponInfo? {
        return appService.settings.currentConfig.couponList
            .find { it.idx != null && it.idx == idx }
    }

    /**
     * Shows exactly one of the progress bar and the car image frame.
     */
    fun setLoading(loading: Boolean) {
        fragment.view?.findViewById<ProgressBar?>(R.id.loadingLayout)!!.visibility = if (loading) View.VISIBLE else View.GONE
        fragment.view?.findViewById<FrameLayout?>(R.id.imageCarAuto)!!.visibility = if (loading) View.GONE else View.VISIBLE
    }

    /**
     * Returns an empty string when the trip is not a bonus trip and no known coupon applies. Both
     * parts are appended with no separator. A couponid that is absent from the coupon list adds
     * nothing.
     */
    private fun describeBonusAndCoupon(orderInfo: ParamRespOrderInfo): String {
        val s = StringBuilder()
        if (orderInfo.isbonustrip)
            s.append(fragment.getString(R.string.orderinfo_payby_bonus))
        if (orderInfo.couponid != null) {
            val couponInfo = findCouponByIdx(orderInfo.couponid!!.toInt())
            if (couponInfo != null) {
                val nf = Session.getInstance().settings.formatters.formatter.formatOne(couponInfo.nominal)
                s.append(fragment.getString(R.string.orderinfo_payby_coupon, nf))
            }
        }
        return s.toString()
    }


    /**
     * Returns without touching any view when activity is null or the order has no
     * estimCostInfo. The cost and feature sections below read estimCostInfo.
     */
    fun bindOrderInfo(orderInfo: ParamRespOrderInfo) {

        if (fragment.activity == null)
            return
        if (orderInfo.estimCostInfo == null)
            return

        fragment.view?.findViewById<TextView?>(R.id.textViewPaymentMethod)!!.text = describePayment(orderInfo)

        val bonusAndCoupon = describeBonusAndCoupon(orderInfo)
        // An empty result hides the line entirely instead of showing a blank row.
        if (!TextUtils.isEmpty(bonusAndCoupon)) {
            fragment.view?.findViewById<TextView?>(R.id.textViewBonusAndCoupon)!!.visibility = View.VISIBLE
            fragment.view?.findViewById<TextView?>(R.id.textViewBonusAndCoupon)!!.text = bonusAndCoupon
        }
        else
            fragment.view?.findViewById<TextView?>(R.id.textViewBonusAndCoupon)!!.visibility = View.GONE

        // Uses the same priority as describePayment, so the icon always agrees with the payment
        // text.
        if (orderInfo.dogovorname != null){
            fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.background = ContextCompat.getDrawable(fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.context, R.drawable.ic_work_grey600_24dp)
        }else
            if (orderInfo.isWithcardpayment)
                fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.background = ContextCompat.getDrawable(fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.context, R.drawable.credit_card)
            else
                fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.background = ContextCompat.getDrawable(fragment.view?.findViewById<AppCompatImageView?>(R.id.imageViewPaymentMethod)!!.context, R.drawable.cash)


        // The button shows only when the config has payByCardInfo, the order has no dogovorname,
        // and state is not 7; in every other case canPay stays false.
        var canPay = false
        if (appService.settings.currentConfig.payByCardInfo != null) {
            canPay = if (orderInfo.dogovorname != null)
                false // корпоративный заказ не оплачивается картой
            else
                orderInfo.state != 7
        }
        // INVISIBLE keeps the button's space in the layout, so the sheet does not shift when it
        // toggles.
        fragment.view?.findViewById<LinearLayout?>(R.id.layoutMakePay)!!.visibility = if (canPay) View.VISIBLE else View.INVISIBLE

        // установка времени заказа
        fragment.view?.findViewById<TextView?>(R.id.textViewOrderTimeValue)!!.text = formatOrderTime(orderInfo)


        // установка стоимости / тарифа
        val estimCostInfo = orderInfo.estimCostInfo
        fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewTariffTitle)!!.text = estimCostInfo.optionname
        // A zero cost shows costStub, or an empty text when that is null. Otherwise the discounted
        // cost is preferred: with cost 500.0, costWithDiscount 450.0 and isFixedCost true, the
        // subtitle is cost_exact formatted with 450.
        if (estimCostInfo.cost != 0.0) {
            val costTextResId: Int = if (estimCostInfo.isFixedCost) R.string.cost_exact else R.string.cost_estimate
            val cost = if (estimCostInfo.costWithDiscount != null) estimCostInfo.costWithDiscount else estimCostInfo.cost
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewTariffSubtitle)!!.text =
                fragment.getString(costTextResId, appService.settings.formatters.formatter.formatOne(cost!!))
        } else
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewTariffSubtitle)!!.text = estimCostInfo.costStub ?: ""

        // Holds the formatted undiscounted cost only when a discount exists. In the example above
        // "500" goes to textViewPriceWithDiscount next to the 450 subtitle; with no discount that
        // view is hidden.
        val damerauLevenshtein = if (estimCostInfo.costWithDiscount != null)
            appService.settings.formatters.formatter.formatOne(estimCostInfo.cost!!)
        else
            null

        (damerauLevenshtein?.also {
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewPriceWithDiscount)!!.visibility = View.VISIBLE
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewPriceWithDiscount)!!.text = it
        }
            ?: run {
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewPriceWithDiscount)!!.visibility = View.GONE
            })

        fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderCost)!!.findViewById<TextView?>(R.id.textViewCategoryTitle)!!.text = estimCostInfo.tariffname
        // describeFeatures runs twice here, once for the check and once for the text.
        if (!TextUtils.isEmpty(describeFeatures(orderInfo))) {
            fragment.view?.findViewById<LinearLayout?>(R.id.linearlayoutFeatures)!!.visibility = View.VISIBLE
            fragment.view?.findViewById<TextView?>(R.id.textviewFeatures)!!.text = describeFeatures(orderInfo)
        } else
            fragment.view?.findViewById<LinearLayout?>(R.id.linearlayoutFeatures)!!.visibility = View.GONE

        // Car details show only when autoinfo exists with an idx other than 0, a model text
        // exists, and the followed order is no longer searching (AutoAppState).
        // Any failed condition hides all four car-related views.
        if (orderInfo.autoinfo != null && orderInfo.autoinfo.idx != 0 &&
            !TextUtils.isEmpty(describeAuto(orderInfo))) {
            val activeOrder = appService.appState.state
            if (activeOrder !is AutoAppState) {
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderAuto)!!.visibility = View.VISIBLE
                fragment.view?.findViewById<CardView?>(R.id.layoutCarImage)!!.visibility = View.VISIBLE

                fragment.view?.findViewById<LinearLayout?>(R.id.layoutCarNumberYandexDispatchingHeader)!!.visibility = View.VISIBLE
                fragment.view?.findViewById<TextView?>(R.id.textViewCarInfo)!!.text = describeAuto(orderInfo)
                val autoInfo = orderInfo.autoinfo
                if (autoInfo != null) {
                    // The plate goes to AutoNumberWidget; the driver name row is hidden when the
                    // name is null or empty.
                    fragment.view?.findViewById<AutoNumberWidget?>(R.id.autoNumberView)!!.setNumber(autoInfo.auto_number)

                    if (autoInfo.voditelname.isNullOrEmpty()) {
                        fragment.view?.findViewById<TextView?>(R.id.textDriverName)!!.visibility = View.GONE
                    } else {
                        fragment.view?.findViewById<TextView?>(R.id.textDriverName)!!.visibility = View.VISIBLE
                        fragment.view?.findViewById<TextView?>(R.id.textDriverName)!!.text = autoInfo.voditelname
                    }
                }

                // The dispatching block shows only when transferCompanyDescrUser has text.
                if (!TextUtils.isEmpty(orderInfo.autoinfo.transferCompanyDescrUser)) {
                    fragment.view?.findViewById<LinearLayout?>(R.id.layoutDispatchingInfo)!!.visibility = View.VISIBLE
                    fragment.view?.findViewById<TextView?>(R.id.textViewDispatchingDescription)!!.text = orderInfo.autoinfo.transferCompanyDescrUser
                } else
                    fragment.view?.findViewById<LinearLayout?>(R.id.layoutDispatchingInfo)!!.visibility = View.GONE

                // The car's idx, as a string, is the photo code passed on to
                // Session.getAutoPhotoUrl.
                loadCarPhoto(orderInfo.autoinfo.idx.toString())
            } else {
                fragment.view?.findViewById<CardView?>(R.id.layoutCarImage)!!.visibility = View.GONE
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderAuto)!!.visibility = View.GONE
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutCarNumberYandexDispatchingHeader)!!.visibility = View.GONE
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutDispatchingInfo)!!.visibility = View.GONE
            }
        } else {
            fragment.view?.findViewById<CardView?>(R.id.layoutCarImage)!!.visibility = View.GONE
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderAuto)!!.visibility = View.GONE
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutCarNumberYandexDispatchingHeader)!!.visibility = View.GONE
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutDispatchingInfo)!!.visibility = View.GONE
        }

        // комментарий
        var comment = orderInfo.comment
        // Falls back to formComment only when comment is null; an empty comment does not fall back
        // and hides the block.
        if (comment == null)
            comment = orderInfo.formComment
        if (!TextUtils.isEmpty(comment)) {
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderComment)!!.visibility = View.VISIBLE
            fragment.view?.findViewById<TextView?>(R.id.textViewOrderComment)!!.text = comment
        } else
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutOrderComment)!!.visibility = View.GONE

        // установка адресов
        showAddresses(orderInfo)

        // подзаголовок окна поиска
        var titleResId = R.string.frmsearchingforauto_subhead
        // The default subhead (the program has no per-form formulations). The same resource goes
        // to both the title and the subtitle.
        fragment.view?.findViewById<TextView?>(R.id.searchingCarSubtitle)!!.setText(titleResId)
        fragment.view?.findViewById<TextView?>(R.id.searchingCarTitle)!!.setText(titleResId)

    }

    /**
     * Its result serves both as the show-or-hide test for car details and as the displayed text.
     */
    private fun describeAuto(orderInfo: ParamRespOrderInfo): String {
        return AutoDisplayUtils.getModelAndColor(orderInfo.autoinfo)
    }


    /**
     * A preliminary (predvar) order shows the exact-time prefix followed by endtime, for example
     * "...05.03 14:07". Any other order shows the as-soon-as-possible text.
     */
    private fun formatOrderTime(orderInfo: ParamRespOrderInfo): String {

        return if (orderInfo.predvar)
            fragment.getString(R.string.orderinfo_exacttime) + dateFormat.format(orderInfo.endtime)
        else
            fragment.getString(R.string.orderinfo_asap)
    }

    /**
     * Names follow the order of choosedFeatures, joined by ", ". Null or unknown indexes are
     * skipped, and a repeated index repeats its name. With choosedFeatures [3, 1] and features 1 =
     * "A", 3 = "B", the result is "B, A".
     */
    private fun describeFeatures(orderInfo: ParamRespOrderInfo): String {
        val s = StringBuilder()
        var firstDone = false
        if (orderInfo.choosedFeatures != null) {
            for (choosedFeatureIdx in orderInfo.choosedFeatures!!) {
                for (featureInfo in orderInfo.estimCostInfo.featureInfoList) {
                    if (choosedFeatureIdx != null && featureInfo.idx == choosedFeatureIdx) {
                        if (firstDone)
                            s.append(", ")
                        s.append(featureInfo.name)
                        firstDone = true
                    }
                }
            }
        }
        return s.toString()
    }

    /**
     * Child rows are reused when their count already equals the address count and rebuilt
     * otherwise, so the i-th child always renders the i-th address.
     */
    private fun showAddresses(orderInfo: ParamRespOrderInfo) {
        val data = orderInfo.addressList
        val addressesCount = data.size

        val layout = fragment.view?.findViewById<LinearLayout?>(R.id.layoutAddresses)
        val currentCount = layout!!.childCount

        // Rows are inflated with no parent and then added one per address, which leaves the child
        // count equal to addressesCount.
        if (addressesCount != currentCount) {
            fragment.view?.findViewById<LinearLayout?>(R.id.layoutAddresses)!!.removeAllViews()

            for (address1 in orderInfo.addressList) {
                val addressView = fragment.requireActivity().layoutInflater
                    .inflate(R.layout.listitem2lineorderinfoaddressesicon, null)
                fragment.view?.findViewById<LinearLayout?>(R.id.layoutAddresses)!!.addView(addressView)
            }
        }

        for (address2 in orderInfo.addressList) {

            val addressView = fragment.view?.findViewById<LinearLayout?>(R.id.layoutAddresses)!!.getChildAt(orderInfo.addressList.indexOf(address2))
            // The last address gets the destination icon unless it is the only one. With three
            // addresses, the first two show the from icon and the third shows the to icon; a
            // single address shows the from icon.
            if (address2 === orderInfo.addressList.last() && orderInfo.addressList.size != 1)
                addressView.findViewById<ImageView?>(R.id.imageviewAddressesItemIcon)!!.background = getAddressToIcon()
            else
                addressView.findViewById<ImageView?>(R.id.imageviewAddressesItemIcon)!!.background = getAddressFromIcon()

            addressView.findViewById<TextView?>(R.id.textviewAddressesItemAddress)!!.text = address2.address

            // The first row hides its bCrossLine and the last row hides its bCrossPoint; a single
            // address hides both.
            if (address2 === orderInfo.addressList.first())
                addressView.findViewById<ImageView?>(R.id.bCrossLine)!!.visibility = View.INVISIBLE

            if (address2 === orderInfo.addressList.last())
                addressView.findViewById<ImageView?>(R.id.bCrossPoint)!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Built lazily by getAddressFromIcon, which tints it once with theme_accent using SRC_IN. The
     * same instance is then reused for every start row.
     */
    private var addressFromIcon: Drawable? = null
    // Иконка "адрес куда"
    private var addressToIcon: Drawable? = null
    /**
     * requireNotNull throws IllegalArgumentException if ContextCompat.getDrawable returned null,
     * so callers always receive a drawable.
     */
    private fun getAddressFromIcon(): Drawable {
        if (addressFromIcon == null) {
            addressFromIcon = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_address_from)
            if (addressFromIcon != null)
                addressFromIcon?.colorFilter =
                    PorterDuffColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.theme_accent), PorterDuff.Mode.SRC_IN)
        }
        return requireNotNull(addressFromIcon)
    }

    /**
     * Lazily built like the from icon, but without a color filter.
     */
    private fun getAddressToIcon(): Drawable {
        if (addressToIcon == null)
            addressToIcon = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_address_to)
        return requireNotNull(addressToIcon)
    }


    /**
     * Reads the current drawable of imageView_carphoto, which is passed to placeholder before into
     * targets the same view.
     */
    fun loadCarPhoto(autoPhotoCode: String) {
        // The URL comes from the session for the given code, and the request targets
        // imageView_carphoto.
        val imageUrl = Session.getInstance().getAutoPhotoUrl(autoPhotoCode)
        val imageRequest = ImageLoader.getInstance().load(imageUrl)

        imageRequest.placeholder(fragment.view?.findViewById<ImageView?>(R.id.imageView_carphoto)!!.drawable)
        imageRequest.into(fragment.view?.findViewById<ImageView?>(R.id.imageView_carphoto))
    }

    /**
     * Builds the same request as loadCarPhoto, but placeholder gets the carstub bitmap and a
     * callback is attached before into.
     */
    fun loadCarStub(imageView: ImageView, orderInfo: ParamRespOrderInfo) {
        // The photo code is taken from autoinfo.idx, so autoinfo must be non-null here.
        val imageUrl = Session.getInstance().getAutoPhotoUrl(orderInfo.autoinfo.idx.toString())
        val imageRequest = ImageLoader.getInstance().load(imageUrl)

        // The stub bitmap is wrapped using the target view's resources before being set as the
        // placeholder.
        imageRequest.placeholder(BitmapDrawable(imageView.resources, ImageLoader.bitmap(R.drawable.carstub)))
        imageRequest.callback(ImageLoader.EmptyImageCallback())
        imageRequest.into(imageView)
    }

}
