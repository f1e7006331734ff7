/*
 * Fills the order-progress screen of a frmOrderProgressOnMap with one order's details: payment
 * method, bonus or coupon, pickup time, tariff option and cost, chosen features, car and driver,
 * comment and the address list. bindOrderInfo is the entry point. It finds each view through
 * parent.requireView() and ViewIds, builds texts with private helpers that read session.settings
 * (stored cards, current config, coupons), and ends by calling bindAddresses. Separately,
 * showCardBinds fills the card-choice bottom sheet; tapping a card sends an order change through
 * parent.changeOrder. The two address icons are created once and then reused across calls.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import kotlinx.android.synthetic.main.frmorderprogressonmap.ivAuto2
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.AutoInfoFormatter
import lime.taxi.key.lib.ngui.BaseFragment
import lime.taxi.key.lib.ngui.ListItemWidget
import lime.taxi.key.lib.ngui.RegisterCardFragment
import lime.taxi.key.lib.service.state.AutoAppState
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.ImageLoader
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * Has no views of its own: every view, resource and string comes from parent, so its methods are
 * only useful while parent is attached to an activity.
 */
internal class OrderProgressView(var parent: frmOrderProgressOnMap) {
    /**
     * Caches for the address-row icons, filled on first use by getFromIcon and getToIcon and
     * reused for the object's lifetime.
     */
    private var fromIcon : Drawable? = null
    private var toIcon : Drawable? = null

    /**
     * Shared session whose settings supply cards, config, coupons and formatters; a few methods
     * call Session.getInstance() directly instead of using this field.
     */
    var session: Session = Session.getInstance()
    /**
     * Shows day.month and a 24-hour time without the year, using DATE_PATTERN from the companion
     * object.
     */
    private var dateFormat = SimpleDateFormat(DATE_PATTERN)


    /**
     * Uses the image view's current drawable as the placeholder, so the previous car photo stays
     * visible until the new one arrives. Reads autoinfo.idx without a null check; bindOrderInfo
     * calls this only after checking that autoinfo is non-null and idx is non-zero.
     */
    fun showCardImage(orderInfo: ParamRespOrderInfo) {
        val uri = Session.getInstance().getAutoPhotoUrl(orderInfo.autoinfo.idx.toString())
        ImageLoader.getInstance().load(uri)
                .placeholder(parent.ivAuto2.drawable)
                .into(parent.ivAuto2)
    }

    /**
     * Loads the same car photo URL as showCardImage into any image view, showing the carstub
     * bitmap while loading and passing an empty callback.
     */
    fun loadCarPhoto(imageView: ImageView, orderInfo: ParamRespOrderInfo) {
        val uri = Session.getInstance().getAutoPhotoUrl(orderInfo.autoinfo.idx.toString())
        ImageLoader.getInstance().load(uri)
                .placeholder(BitmapDrawable(ImageLoader.bitmap(R.drawable.carstub)))
                .callback(ImageLoader.EmptyImageCallback())
                .into(imageView)
    }

     /**
      * Rebuilds the card-choice list from scratch; clearing llPaymentVariant first keeps repeated
      * calls from stacking duplicate rows.
      */
     fun showCardBinds(orderInfo: ParamRespOrderInfo) {
        parent.llPaymentVariant.removeAllViews()

        val paramRespConfig = session.settings.currentConfig
        // the stored card list itself is sorted by card number
        val cardBinds: MutableList<CardBindInfo> = session.settings.listCardBinds

        // Order comes from CardBindComparator, a string comparison of formatted card numbers.
        Collections.sort(cardBinds, CardBindComparator)
        for (cardInfo in cardBinds) {
            parent.llPaymentVariant.addView(createCardWidget(cardInfo, orderInfo))
        }
        // The add-card row appears only when the current config has card-payment info, so without
        // it the list shows stored cards only.
        if (paramRespConfig.payByCardInfo != null) {
            parent.llPaymentVariant.addView(createAddCardWidget())
        }
    }

     /**
      * Builds one tappable row for a stored card. Tapping it sends a ParamReqOrderChange for this
      * order with the card's binding id, then hides the bottom sheet.
      */
     private fun createCardWidget(cardInfo: CardBindInfo, orderInfo: ParamRespOrderInfo): ListItemWidget {
        val w = ListItemWidget(parent.activity, null)

        w.setFirstLine(cardInfo.formattedPan())
        w.setOnClickListener {
            val p = ParamReqOrderChange(session.settings.authRec)
            p.refid = orderInfo.refId
            // The binding id comes from the view's tag, which is set further down before the row
            // is returned; the listener reads it only at click time, so the order of these steps
            // is harmless.
            p.mapParams["paramCardBindingId"] = (it.tag as CardBindInfo).bindingId
            parent.changeOrder(p)
            parent.bottomSheetDialogCardChoose.hide()
        }
        // payment variant 3: the last order was paid by card
        if (parent.userInfo.lastPaymentVariant == 3 && parent.userInfo.lastCardUsed != null && parent.userInfo.lastCardUsed!!.bindingId == cardInfo.bindingId) {
            w.setChevronIcon(parent.resources.getDrawable(R.drawable.ic_check))
            w.setIvChevronColorFilter(parent.resources.getColor(R.color.theme_accent))
        } else {
            w.setChevronIcon(null as Drawable?)
        }
        w.setIcon(parent.resources.getDrawable(R.drawable.credit_card))
        w.tag = cardInfo

        return w
    }

     /**
      * Row that opens the card-registration confirm dialog through RegisterCardFragment, passing
      * parent cast to BaseFragment, then hides the card-choice sheet.
      */
     private fun createAddCardWidget(): ListItemWidget {
        val w = createTextWidget(parent.resources.getString(R.string.paytypehelper_addcard))
        w.setOnClickListener {
            RegisterCardFragment.showConfirmDialog(parent as BaseFragment, null)
            parent.bottomSheetDialogCardChoose.hide()
        }
        w.setIcon(parent.resources.getDrawable(R.drawable.ic_plus))
        w.setFirstLineTextColor(parent.resources.getColor(R.color.theme_text_secondary))

        return w
    }

     /**
      * Plain single-line row with no chevron and no icon; callers add their own click handling and
      * icon.
      */
     private fun createTextWidget(text: String): ListItemWidget {
        val w = ListItemWidget(parent.activity, null)
        w.setFirstLine(text)
        w.setChevronIcon(null as Drawable?)
        w.setIcon(null as Drawable?)

        return w
    }

     /**
      * Does nothing when parent has no activity or the order has no cost estimate. The later
      * estimCostInfo!! reads rely on this guard.
      */
     fun bindOrderInfo(orderInfo: ParamRespOrderInfo) {
        if (parent.activity == null || orderInfo.estimCostInfo == null) {
            return
        }

        run {
            val tvPaymentVariant = parent.requireView().findViewById<TextView>(ViewIds.tvPaymentVariant)
            tvPaymentVariant.text = getPaymentText(orderInfo)

            val bonusInfo = getBonusText(orderInfo)
            if (!TextUtils.isEmpty(bonusInfo)) {
                parent.requireView().findViewById<TextView>(ViewIds.tvBonusInfo).visibility = View.VISIBLE
                parent.requireView().findViewById<TextView>(ViewIds.tvBonusInfo).text = bonusInfo
            } else {
                parent.requireView().findViewById<TextView>(ViewIds.tvBonusInfo).visibility = View.GONE
            }

            // Icon precedence matches getPaymentText: a contract name wins, then card payment,
            // then cash.
            if (orderInfo.dogovorname != null) {
                parent.requireView().findViewById<AppCompatImageView>(ViewIds.ivPayment).setBackgroundDrawable(parent.resources.getDrawable(R.drawable.ic_work_grey600_24dp))
            } else {
                if (orderInfo.isWithcardpayment) {
                    parent.requireView().findViewById<AppCompatImageView>(ViewIds.ivPayment).setBackgroundDrawable(parent.resources.getDrawable(R.drawable.credit_card))
                } else
                    parent.requireView().findViewById<AppCompatImageView>(ViewIds.ivPayment).setBackgroundDrawable(parent.resources.getDrawable(R.drawable.cash))
            }

            // The change-payment row is offered only when card payment is configured and the order
            // is not on a contract. INVISIBLE, unlike GONE, keeps the row's space in the layout.
            val hasChange = session.settings.currentConfig.payByCardInfo != null&& orderInfo.dogovorname == null
            parent.requireView().findViewById<LinearLayout>(ViewIds.llPaymentChange).visibility = if (hasChange) View.VISIBLE else View.INVISIBLE
        }
        run {
            val tvTime = parent.requireView().findViewById<TextView>(ViewIds.tvTime)
            tvTime.text = getTimeText(orderInfo)
        }
        run {
            val liOption = parent.requireView().findViewById<LinearLayout>(ViewIds.liOption)
            val tvOptionFirstLine = liOption.findViewById<TextView>(ViewIds.tvOptionFirstLine)
            tvOptionFirstLine.text = orderInfo.estimCostInfo!!.optionname
            // A cost of exactly 0.0 clears the cost text. Any other cost is formatted into the
            // exact-cost or estimated-cost string, depending on isFixedCost.
            if (orderInfo.estimCostInfo!!.cost != 0.0) {
                val resIdStr = if (orderInfo.estimCostInfo!!.isFixedCost) R.string.cost_exact else R.string.cost_estimate
                parent.requireView().findViewById<LinearLayout>(ViewIds.liOption).findViewById<TextView>(ViewIds.tvOptionFirstLineAdd).text = parent.getString(resIdStr, session.settings.formatters.formatter.formatOne(orderInfo.estimCostInfo!!.cost!!))
            } else {
                parent.requireView().findViewById<LinearLayout>(ViewIds.liOption).findViewById<TextView>(ViewIds.tvOptionFirstLineAdd).text = ""
            }

            val tvOptionSecondLine = parent.requireView().findViewById<LinearLayout>(ViewIds.liOption).findViewById<TextView>(ViewIds.tvOptionSecondLine)
            tvOptionSecondLine.text = orderInfo.estimCostInfo!!.tariffname
        }
        run {
            // Features whose ids match nothing produce an empty text, which hides the whole
            // features block.
            val featureText = getFeaturesText(orderInfo)
            if (!TextUtils.isEmpty(featureText)) {
                parent.requireView().findViewById<LinearLayout>(ViewIds.llFeatures).visibility = View.VISIBLE
                parent.requireView().findViewById<TextView>(ViewIds.tvFeatures).text = getFeaturesText(orderInfo)
            } else {
                parent.requireView().findViewById<LinearLayout>(ViewIds.llFeatures).visibility = View.GONE
            }
        }
        run {
            // The car block is shown only when car info exists, its idx is non-zero, the
            // make-and-colour text is non-empty and the app is not in AutoAppState. Otherwise four
            // containers are hidden, including the transfer-company row.
            if (orderInfo.autoinfo!= null && orderInfo.autoinfo!!.idx != 0 && !TextUtils.isEmpty(getAutoText(orderInfo)) &&session.appState.state !is AutoAppState) {
                parent.requireView().findViewById<LinearLayout>(ViewIds.llAuto).visibility = View.VISIBLE
                parent.requireView().findViewById<CardView>(ViewIds.ivAutoContainer).visibility = View.VISIBLE
                parent.requireView().findViewById<LinearLayout>(ViewIds.llPeekAutoInfoCollapsed).visibility = View.VISIBLE
                parent.requireView().findViewById<TextView>(ViewIds.tvAutoInfo).text = getAutoText(orderInfo)
                val auto = orderInfo.autoinfo
                if (auto != null) {
                    if (!TextUtils.isEmpty(auto.auto_number)) {
                        // The number and driver-name rows are hidden individually when empty, so a
                        // car with no plate still shows its make and driver.
                        parent.requireView().findViewById<TextView>(ViewIds.tvAutoNumber).visibility = View.VISIBLE
                        parent.requireView().findViewById<TextView>(ViewIds.tvAutoNumber).text = auto.auto_number
                    } else {
                        parent.requireView().findViewById<TextView>(ViewIds.tvAutoNumber).visibility = View.GONE
                    }
                    if (!TextUtils.isEmpty(auto.voditelname)) {
                        parent.requireView().findViewById<TextView>(ViewIds.tvDriverName).visibility = View.VISIBLE
                        parent.requireView().findViewById<TextView>(ViewIds.tvDriverName).text = auto.voditelname
                    } else {
                        parent.requireView().findViewById<TextView>(ViewIds.tvDriverName).visibility = View.GONE
                    }
                }
                // Shows the transfer-company row only when the car info carries a non-empty
                // description.
                if (!TextUtils.isEmpty(orderInfo.autoinfo!!.transferCompanyDescrUser)) {
                    parent.requireView().findViewById<LinearLayout>(ViewIds.llTransferCompany).visibility = View.VISIBLE
                    parent.requireView().findViewById<TextView>(ViewIds.tvTransferCompanyDescrUser).text = orderInfo.autoinfo!!.transferCompanyDescrUser
                } else {
                    parent.requireView().findViewById<LinearLayout>(ViewIds.llTransferCompany).visibility = View.GONE
                }
                // The photo is loaded only in the visible branch, so a hidden car block never
                // triggers an image request.
                showCardImage(orderInfo)
            } else {
                parent.requireView().findViewById<CardView>(ViewIds.ivAutoContainer).visibility = View.GONE
                parent.requireView().findViewById<LinearLayout>(ViewIds.llPeekAutoInfoCollapsed).visibility = View.GONE
                parent.requireView().findViewById<LinearLayout>(ViewIds.llAuto).visibility = View.GONE
                parent.requireView().findViewById<LinearLayout>(ViewIds.llTransferCompany).visibility = View.GONE
            }
        }
        if (!TextUtils.isEmpty(orderInfo.comment)) {
            parent.requireView().findViewById<LinearLayout>(ViewIds.liComment).visibility = View.VISIBLE
            parent.requireView().findViewById<TextView>(ViewIds.tvComment).text = orderInfo.comment
        } else {
            parent.requireView().findViewById<LinearLayout>(ViewIds.liComment).visibility = View.GONE
        }
        // Runs last. It needs only the address list, not the cost estimate.
        bindAddresses(orderInfo)
    }

    /**
     * Picks one payment label with the same precedence as the payment icon. For a card order, the
     * formatted card number is shown when the bound card is found and has a masked PAN; otherwise
     * the generic card-payment string is used.
     */
    private fun getPaymentText(orderInfo: ParamRespOrderInfo): String {
        val sb = StringBuilder()
        if (orderInfo.dogovorname != null) {
            sb.append(orderInfo.dogovorname)
        } else {
            if (orderInfo.isWithcardpayment) {
                val cardBindInfo = findCardBind(orderInfo.bindingid)
                if (cardBindInfo != null && cardBindInfo.maskedPan != null) {
                    sb.append(cardBindInfo.formattedPan())
                } else {
                    sb.append(parent.getString(R.string.orderinfo_payby_card))
                }
            } else {
                sb.append(parent.getString(R.string.pay_by_cash))
            }
        }
        return sb.toString()
    }

    /**
     * Joins the bonus-trip text and the coupon text with no separator. Returns an empty string
     * when neither applies, or when the coupon id matches no configured coupon, and bindOrderInfo
     * then hides tvBonusInfo.
     */
    private fun getBonusText(orderInfo: ParamRespOrderInfo): String {
        val sb = StringBuilder()
        if (orderInfo.isbonustrip) {
            sb.append(parent.getString(R.string.orderinfo_payby_bonus))
        }
        val couponid = orderInfo.couponid
        if (couponid != null) {
            val couponInfo = findCoupon(couponid)
            if (couponInfo != null) {
                sb.append(parent.getString(R.string.orderinfo_payby_coupon, Session.getInstance().settings.formatters.formatter.formatOne(couponInfo.nominal!!)))
            }
        }
        return sb.toString()
    }

    /**
     * Linear search of the stored cards; returns the first card with an equal binding id, or null.
     */
    private fun findCardBind(bindingId: String): CardBindInfo? {
        for (card in session.settings.listCardBinds) if (card.bindingId == bindingId) return card
        return null
    }

    /**
     * Coupons with a null idx are skipped; the others are compared to the id as longs, and the
     * first match wins.
     */
    private fun findCoupon(couponId: Long): CouponInfo? {
        for (info in session.settings.currentConfig.couponList
                ) if (info.idx != null && info.idx.toLong() == couponId) return info
        return null
    }

    /**
     * A pre-ordered trip (predvar) shows the exact-time label followed by endtime formatted with
     * dateFormat; any other trip shows the as-soon-as-possible text.
     */
    private fun getTimeText(orderInfo: ParamRespOrderInfo): String {
        return if (orderInfo.predvar) {
            val reserveTime = parent.getString(R.string.orderinfo_exacttime) + dateFormat.format(orderInfo.endtime)
            reserveTime
        } else {
            parent.getString(R.string.orderinfo_asap)
        }
    }

    /**
     * Walks the chosen ids in their own order and appends, comma-separated, the name of every
     * feature in the estimate's list whose idx equals the id; null ids and unmatched ids add
     * nothing. Example: chosen [2, 5] with list entries 5 "Child seat" and 2 "Pet" gives "Pet,
     * Child seat".
     */
    private fun getFeaturesText(orderInfo: ParamRespOrderInfo): String {
        val sb = StringBuilder()
        if (orderInfo.choosedFeatures != null) {
            var first = true
            for (idx in orderInfo.choosedFeatures!!) {
                for (featute in orderInfo.estimCostInfo!!.featureInfoList!!) {
                    if (idx != null && featute.idx == idx) {
                        if (!first) {
                            sb.append(", ")
                        }
                        sb.append(featute.name)
                        first = false
                    }
                }
            }
        }
        return sb.toString()
    }

    /**
     * Delegates to AutoInfoFormatter; bindOrderInfo treats an empty result as "no car to show".
     */
    private fun getAutoText(orderInfo: ParamRespOrderInfo): String {
        return AutoInfoFormatter.formatMakeAndColor(orderInfo.autoinfo)
    }

    /**
     * Orders cards by comparing their formatted numbers as strings, character by character, not as
     * numeric values.
     */
    internal object CardBindComparator : Comparator<CardBindInfo> {
        override fun compare(o1: CardBindInfo, o2: CardBindInfo): Int {
            return compareByPan(o1, o2)
        }

        private fun compareByPan(o1: CardBindInfo, o2: CardBindInfo): Int {
            val left = o1.formattedPan()
            val rightword = o2.formattedPan()
            return left.compareTo(rightword)
        }
    }




    /**
     * Tinted once with the theme accent in SRC_IN mode, then cached. Every row that uses it shares
     * this one Drawable instance.
     */
    private fun getFromIcon(): Drawable {
        if (fromIcon == null) {
            fromIcon = parent.getResources().getDrawable(R.drawable.ic_address_from)
            fromIcon!!.setColorFilter(
                    parent.getResources().getColor(R.color.theme_accent), PorterDuff.Mode.SRC_IN)
        }
        return fromIcon!!
    }

    /**
     * Unlike the from icon, this one is left untinted; it is cached the same way.
     */
    private fun getToIcon(): Drawable {
        if (toIcon == null) {
            toIcon = parent.getResources().getDrawable(R.drawable.ic_address_to)
        }
        return toIcon!!
    }


    /**
     * Inflates new rows only when the row count differs from the address count; otherwise it
     * reuses the existing rows and rewrites their icon and text.
     */
    private fun bindAddresses(orderInfo: ParamRespOrderInfo) {
        if (orderInfo.addressList.size != parent.requireView().findViewById<LinearLayout>(ViewIds.llAddreses).childCount) {
            parent.requireView().findViewById<LinearLayout>(ViewIds.llAddreses).removeAllViews()
            for (addr in orderInfo.addressList) {
                val row = parent.activity!!.layoutInflater.inflate(R.layout.listitem2lineorderinfoaddressesicon, null)
                parent.requireView().findViewById<LinearLayout>(ViewIds.llAddreses).addView(row)
            }
        }
        for (addr in orderInfo.addressList) {
            // Picks the row at the address's position in the list.
            val v = parent.requireView().findViewById<LinearLayout>(ViewIds.llAddreses).getChildAt(orderInfo.addressList.indexOf(addr))
            // The last address gets the destination icon unless it is the only address. A single
            // address gets the origin icon.
            if (addr === orderInfo.addressList.last() && orderInfo.addressList.size != 1) {
                v.findViewById<ImageView>(ViewIds.ivAddress).setBackgroundDrawable(getToIcon())
            } else {
                v.findViewById<ImageView>(ViewIds.ivAddress).setBackgroundDrawable(getFromIcon())
            }
            val tv = v.findViewById<TextView>(ViewIds.tvFirstLine)
            tv.text = addr.address
            // Hides the connector above the first row and the one below the last row; with one
            // address both are hidden.
            if (addr === orderInfo.addressList.first()) {
                v.findViewById<ImageView>(ViewIds.ivLine1).visibility = View.INVISIBLE
            }
            if (addr === orderInfo.addressList.last()) {
                v.findViewById<ImageView>(ViewIds.ivLine2).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Holds the date pattern shared by dateFormat and by callers of getDatePattern.
     */
    companion object {
        private var DATE_PATTERN = "dd.MM HH:mm"


        fun getDatePattern(): String {
            return DATE_PATTERN
        }
    }
}
