/*
 * Shows a bottom sheet where the user picks how to pay for the order being composed (cash, a
 * contract, or a saved card) and which coupon to apply, rebuilding both lists from session
 * settings and the current order data. A row click runs the matching click listener, which writes
 * the choice into the composing order and the saved user info, then rebuilds the list so only that
 * row stays checked. Network work (card list, card deletion, cost estimate, short check) is handed
 * to the parent PaymentChooser as Runnables, and the results return through onTaskFinished. The
 * cost-estimate result decides whether the sheet closes or a coupon-error screen opens. That
 * screen's answer comes back in onActivityResult.
 */
package lime.taxi.key.lib.ngui.choosepayment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import kotlinx.android.synthetic.main.frmchoosepayment_bottom.*
import kotlinx.android.synthetic.main.rb_payment.view.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.comm.payment.PaymentTypeCard
import lime.taxi.key.lib.comm.payment.PaymentTypeCash
import lime.taxi.key.lib.comm.payment.PaymentTypeContract
import lime.taxi.key.lib.dao.Settings
import lime.taxi.key.lib.ngui.BaseFragment
import lime.taxi.key.lib.ngui.KeyboardDialogFragment
import lime.taxi.key.lib.ngui.RegisterCardFragment
import lime.taxi.key.lib.ngui.frmErrorChooseCoupon
import lime.taxi.key.lib.ngui.frmInputPromoCode
import lime.taxi.key.lib.ngui.frmInviteFriends
import lime.taxi.key.lib.ngui.map.PayTypeHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.widgets.PaymentCardView
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ComposingOrderState
import lime.taxi.key.lib.service.task.CardBindListTask
import lime.taxi.key.lib.service.task.CardDeleteTask
import lime.taxi.key.lib.service.task.EstimateWaitTask
import lime.taxi.key.lib.service.task.ShortCheckTask
import lime.taxi.key.lib.utils.AppLogger
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.CouponInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig

/**
 * Must be built with create(), because parentFragment and parentHandler are lateinit and are read
 * from onCreateView onward.
 */
class BottomSheetChoosePayment() : KeyboardDialogFragment() {
    companion object Factory {
        /**
         * @param parentFragment       фрагмент-родитель, связанный с этим диалоговым окном
         * @param parentTaskHandler    обработчик задач диалогового окна
         */
        fun create(parentFragment: BaseFragment, parentTaskHandler: PaymentChooser): BottomSheetChoosePayment =
            BottomSheetChoosePayment().apply {
                // Both fields are assigned right after the no-argument constructor runs and before
                // the fragment is shown.
                this.parentFragment = parentFragment
                this.parentHandler  = parentTaskHandler
            }

        /**
         * Fully qualified class name, usable as a fragment tag.
         */
        val className: String
            get() = BottomSheetChoosePayment::class.java.name
    }

    /**
     * Request code for the coupon-error activity; onActivityResult handles only results that carry
     * this code.
     */
    private val requestCode: Int = 1

    /**
     * Used both to display coupon end dates and to cut off the time of day before counting days
     * until expiry.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy")
    /**
     * session, config, orderData and userInfo are read once, when the fragment object is
     * constructed, so they keep the objects the session held at that moment.
     */
    private val session     = Session.getInstance()
    private val config      = session.settings.currentConfig
    val orderData   = session.appState.COMPOSINGORDER.composingOrderData
    val userInfo    = session.settings.userInfo

    lateinit var parentFragment: BaseFragment
    lateinit var parentHandler: PaymentChooser

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private val cardLongClickListener = View.OnLongClickListener {
        // The long-pressed view is a whole card row; the row's radio button carries the
        // CardBindInfo that createCardRow stored in its tag.
        val view = it

        AlertDialog.Builder(activity!!)
            .setTitle(resources.getString(R.string.question_delete_card))
            .setPositiveButton(R.string.dialog_button_delete, DialogInterface.OnClickListener {
                dialog, option ->
                    val binding = view.radioButton
                    val info = binding.tag as CardBindInfo
                    // Deletion runs through the parent handler; onTaskFinished then shows the
                    // outcome and resets the payment type to cash.
                    dispatchTask(CardDeleteTask(info))
            })
            .setNegativeButton(R.string.dialog_button_cancel, DialogInterface.OnClickListener {
                dialogInstance, which ->
                    dialogInstance.dismiss()
            })
            .show()

        // Returning true consumes the long press, so the row's normal click does not fire as well.
        true
    }

    private val paymentClickListener = View.OnClickListener {
        // Receives the radio button of the chosen row, whose tag tells the variant apart: a null
        // tag is the cash row, an Int tag is the contract id, and a CardBindInfo tag is a card.
        val view = it

        // Choices are ignored unless an order is being composed; the rows are also drawn unchecked
        // outside that state.
        if (this@BottomSheetChoosePayment.session.appState.state !is ComposingOrderState)
            return@OnClickListener

        if (view.tag == null) {
            // lastPaymentVariant codes used across this class: 1 means cash, 2 means contract, 3
            // means card; createCashRow also treats 0 as cash.
            this@BottomSheetChoosePayment.userInfo.lastPaymentVariant = 1
            // Cash and card payment types keep the order's current bonus flag and coupon. The
            // contract type below takes neither.
            this@BottomSheetChoosePayment.orderData.paymentType =
                    PaymentTypeCash(
                            this@BottomSheetChoosePayment.orderData.withbonus,
                            this@BottomSheetChoosePayment.orderData.couponId
                    )
        }

        if (view.tag is Int) {
            this@BottomSheetChoosePayment.userInfo.lastPaymentVariant = 2
            this@BottomSheetChoosePayment.orderData.paymentType = PaymentTypeContract()
        }

        if (view.tag is CardBindInfo) {
            this@BottomSheetChoosePayment.userInfo.lastPaymentVariant = 3
            val cbi = view.tag as CardBindInfo
            // The card is remembered so that createCardRow can re-check the row whose bindingId
            // matches it.
            this@BottomSheetChoosePayment.userInfo.lastCardUsed = cbi
            this@BottomSheetChoosePayment.orderData.paymentType =
                    PaymentTypeCard(
                            this@BottomSheetChoosePayment.orderData.withbonus,
                            this@BottomSheetChoosePayment.orderData.couponId,
                            cbi
                    )
        }

        // Persists the user info so the chosen variant is restored the next time the list is
        // built.
        this@BottomSheetChoosePayment.session.settings.setAndSaveUserInfo(
                this@BottomSheetChoosePayment.userInfo
        )

        // Rebuilding recomputes every row's checked state from lastPaymentVariant, which clears
        // the check on the previously chosen row.
        this@BottomSheetChoosePayment.refreshPaymentOptions()

	// A cost estimate is requested only when the order has none yet; its result is handled in
	// onTaskFinished.
	if (orderData.estimCostInfo == null)
        	dispatchTask(EstimateWaitTask())
    }

    private val couponClickListener = View.OnClickListener {
        // Receives the coupon row's radio button, whose tag is the CouponInfo stored by
        // createCouponRow.
        val view = it

        if (session.appState.state !is ComposingOrderState)
            return@OnClickListener

        // Coupons are refused while the contract variant (2) is selected.
        if (userInfo.lastPaymentVariant != 2) {
            // The default "not selected" coupon has a null idx, so choosing it sets couponId to
            // null, which means no coupon.
            val couponId = ((view.tag as CouponInfo).idx)?.toLong()
            orderData.couponId = couponId
            // Rebuilding moves the check mark to the row matching the new couponId.
            rebuildCoupons()

            if (orderData.estimCostInfo == null)
                dispatchTask(EstimateWaitTask())
        }
        else { // запрет применения купона с договором
            // couponId is left unchanged, so the rebuild puts the check back on the previously
            // applied coupon.
            rebuildCoupons()
            SnackbarHelper.showResId(
                    rgCoupons,
                    R.string.not_allowed_coupon_with_contract
            )
        }
    }

    /**
     * The drawables are loaded on first use, when the fragment already has resources, and are
     * shared by every rebuilt row.
     */
    private val cashImageDrawable by lazy { resources.getDrawable(R.drawable.cash) }

    private val dogovorImageDrawable by lazy { resources.getDrawable(R.drawable.ic_work_grey600_24dp) }

    private val cardImageDrawable by lazy { resources.getDrawable(R.drawable.credit_card) }

    private val couponGroupImageDrawable by lazy { resources.getDrawable(R.drawable.ic_coupon_group) }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates with AppTheme so the sheet is styled by that theme instead of the dialog's
        // context theme.
        val layoutInflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.AppTheme))
        val rootView: View = layoutInflater.inflate(R.layout.frmchoosepayment_bottom, container, false)

    	// The card list is requested only on first creation, not when the fragment is restored
    	// from saved state.
    	if (savedInstanceState == null)
        	submitTask(CardBindListTask())

        return rootView
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        btnOK.setOnClickListener { closeSheet() }

        // Adding a card needs confirmation; once the user confirms, both the parent handler and
        // this sheet are dismissed.
        btnAddCard.setClickListenter(View.OnClickListener {
            RegisterCardFragment.showConfirmDialog(parentFragment, object : RegisterCardFragment.ConfirmListener {
                override fun onConfirmed() {
                    parentHandler.dismiss()
                    closeSheet()
                }
            })
        })

        btnInviteFriend.setClickListenter(View.OnClickListener {
            val intent: Intent = Intent(activity, frmInviteFriends::class.java)
            this@BottomSheetChoosePayment.startActivity(intent)
        })

        btnRegisterPromo.setClickListenter(View.OnClickListener {
            val intent: Intent = Intent(activity, frmInputPromoCode::class.java)
            this@BottomSheetChoosePayment.startActivity(intent)
        })
    }

    private fun resizeBottomSheet() {
    	// Delayed by 200 ms so that the dialog's bottom-sheet container exists and the content has
    	// been laid out before it is measured.
    	svContainer.postDelayed({
            if (dialog != null) {
                val bottomSheet         = dialog!!.findViewById<View>(R.id.design_bottom_sheet)
                val behavior            = BottomSheetBehavior.from(bottomSheet)
                // The value returned by parentHandler.getPaymentType() is used as the upper bound
                // for the sheet height.
                val maxHeight           = parentHandler.getPaymentType()

                bottom_sheet.measure(-1, -2)

                // The root view's measured height is capped. For example, a cap of 800 px and a
                // measured height of 1200 px give 800.
                val newHeight = Math.min(maxHeight, view!!.measuredHeight)

                // Setting both the container height and the peek height makes the sheet open fully
                // at that size.
                bottomSheet.layoutParams.height = newHeight
                behavior.setPeekHeight(newHeight)

                view?.requestLayout()
            }
    	}, 200)
    }

    public override fun onResume() {
        super.onResume()

        // Both lists are rebuilt on every resume, so choices made on other screens are reflected
        // here.
        refreshPaymentOptions()

        rebuildCoupons()

        submitTask(ShortCheckTask())
    }

    /**
     * Called with a card-list change event; the rebuilt list can change height, so the sheet is
     * resized as well.
     */
    fun onEventMainThread(event: Settings.CardBindListChangedEvent) {
        refreshPaymentOptions()
        resizeBottomSheet()
    }

    /**
     * submitTask passes the runnable through parentHandler.setOnConfirm, and dispatchTask passes
     * it through setOnCancel; results of both reach onTaskFinished.
     */
    private fun submitTask(runnable: Runnable) {
        parentHandler.setOnConfirm(runnable)
    }

    private fun dispatchTask(runnable: Runnable) {
        parentHandler.setOnCancel(runnable)
    }

    /**
     * Метод полной перестройки списка вариантов оплат
     */
    protected fun refreshPaymentOptions() {
        // Clears every row first, because each call builds the whole list again.
        rgPaymentVariant.removeAllViews()

        PayTypeHelper.validatePaymentVariant()

        // The cash row is always present and comes first.
        rgPaymentVariant.addView(createCashRow())

        // The contract row appears only when the check-order response offers a contract id.
        if (orderData.respCheckOrder != null) {
            if (orderData.respCheckOrder.predlagdogovorid != null) {
                rgPaymentVariant.addView(createDivider(0f, 0f))
                rgPaymentVariant.addView(createContractRow())
            }
        }

        val cards = session.settings.listCardBinds
        // Sorts the list object returned by listCardBinds in place, by formatted card number, then
        // adds a header and one row per card.
        if (cards.size > 0) {
            Collections.sort(cards, CardComparator)
            rgPaymentVariant.addView(createDivider(0f, 0f))
            rgPaymentVariant.addView(createCardHeaderRow())

            for (cbi in cards) {
                // Rows are compared with the first card by equality, so a 36dp-indented divider
                // separates each card from the one before it.
                if (cbi != cards.first())
                    rgPaymentVariant.addView(createDivider(36f, 0f))

                rgPaymentVariant.addView(createCardRow(cbi))
            }
        }

        // The add-card button is shown only when the current config carries payByCardInfo.
        btnAddCard.visibility = if (session.settings.currentConfig.payByCardInfo == null) View.GONE else View.VISIBLE
    }

    /**
     * @param leftIndent  отступ слева в DIP
     * @param rightIndent отступ справа в DIP
     *
     * @return разделитель нужного отступа
     */
    private fun createDivider(leftIndent: Float, rightIndent: Float): View {
        // Inflated with rgPaymentVariant as parent so that the layout params come back as
        // MarginLayoutParams; the coupon list reuses these dividers.
        val divider = activity!!.layoutInflater.inflate(R.layout.divider2, rgPaymentVariant, false)

        val divLP = divider.layoutParams as ViewGroup.MarginLayoutParams
        divLP.leftMargin = session.dpToPx(leftIndent)
        divLP.rightMargin = session.dpToPx(rightIndent)
        divider.layoutParams = divLP

        return divider
    }

    /**
     * @return вариатна оплаты наличными
     */
    private fun createCashRow(): View {
        val cashRB      = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)
        val radioView   = cashRB.radioButton
        // The cash row is checked when the last variant is cash (1) or no variant has been
        // recorded yet (0).
        var isChecked   = (userInfo.lastPaymentVariant == 1) || (userInfo.lastPaymentVariant == 0)

        isChecked = isChecked && (session.appState.state is ComposingOrderState)

        cashRB.ivImage.setImageDrawable(cashImageDrawable)
        cashRB.ivImage.setColorFilter(resources.getColor(R.color.frm_order_primary_color))
        // A tap anywhere on the row is forwarded to its radio button.
        cashRB.setOnClickListener { cashRB.radioButton.performClick() }
        cashRB.tvFirstLine.text = resources.getString(R.string.cash)

        radioView.isChecked = isChecked

        // The radio tint is applied only on API 23 or later, because buttonDrawable is only
        // readable from that level. The color is fixed when the row is built, and a rebuild
        // refreshes it after each choice.
        if (Build.VERSION.SDK_INT >= 23)
            radioView.buttonDrawable?.setColorFilter(
                    if (radioView.isChecked)
                        radioView.resources.getColor(R.color.theme_accent)
                    else
                        radioView.resources.getColor(R.color.frm_order_secondary_color),
                    PorterDuff.Mode.SRC_IN
            )

        // The listener is attached after isChecked is set, so restoring the checked state while
        // building the row does not fire a payment choice.
        radioView.setOnCheckedChangeListener {
            view, checked ->

            if (checked)
                paymentClickListener.onClick(radioView)
        }

        return cashRB
    }

    /**
     * @return вариант оплаты контрактом
     */
    private fun createContractRow(): View {
        val contractRB = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)
        val radioView = contractRB.radioButton
        var isChecked = (userInfo.lastPaymentVariant == 2)

        isChecked = isChecked && (session.appState.state is ComposingOrderState)

        contractRB.ivImage.setImageDrawable(dogovorImageDrawable)
        contractRB.ivImage.setColorFilter(resources.getColor(R.color.frm_order_primary_color))
        contractRB.setOnClickListener { contractRB.radioButton.performClick() }

        // respCheckOrder is non-null here, because refreshPaymentOptions calls this only after
        // checking it and its contract id.
        contractRB.tvFirstLine.text = orderData.respCheckOrder.predlagdogovorname

        contractRB.tvSecondLine.visibility = View.VISIBLE
        contractRB.tvSecondLine.text = contractRB.tvSecondLine.resources.getString(R.string.pay_under_contract)

        radioView.isChecked = isChecked

        if (Build.VERSION.SDK_INT >= 23)
            radioView.buttonDrawable?.setColorFilter(
                    if (radioView.isChecked)
                        radioView.resources.getColor(R.color.theme_accent)
                    else
                        radioView.resources.getColor(R.color.frm_order_secondary_color),
                    PorterDuff.Mode.SRC_IN
            )

        radioView.setOnCheckedChangeListener {
            view, checked ->

            if (checked)
                paymentClickListener.onClick(radioView)
        }

        // The contract id becomes the tag; paymentClickListener recognises the contract choice by
        // the tag being an Int.
        contractRB.radioButton.tag = orderData.respCheckOrder.predlagdogovorid

        return contractRB
    }

    /**
     * @return заголовок списока карт
     */
    private fun createCardHeaderRow(): View {
        val contactRB   = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)

        contactRB.ivImage.setImageDrawable(cardImageDrawable)
        contactRB.ivImage.setColorFilter(resources.getColor(R.color.frm_order_primary_color))
        contactRB.tvFirstLine.text = resources.getString(R.string.bottom_sheet_choose_payment_header_card)

        // Header rows have no radio button and cannot be chosen.
        contactRB.radioButton.visibility = View.GONE

        // A transparent background is applied on API 16 or later, so the header does not look like
        // a tappable row.
        if (Build.VERSION.SDK_INT >= 16)
            contactRB.content.background = resources.getDrawable(android.R.color.transparent)

        return contactRB
    }

    /**
     * @param cbi информаицонный блок карты
     *
     * @return вариант оплаты карт­ой
     */
    private fun createCardRow(cbi: CardBindInfo): View {
        val cardRB = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)
        val cardLP = cardRB.layoutParams as LinearLayout.LayoutParams

        // Card rows are indented 36dp, matching the dividers between them.
        cardLP.leftMargin = session.dpToPx(36f)
        cardRB.layoutParams = cardLP

        val radioView = cardRB.radioButton
        // A card is checked only when the last variant is card (3) and its bindingId equals that
        // of the remembered card.
        var isChecked = (userInfo.lastPaymentVariant == 3) && (userInfo.lastCardUsed != null) && (userInfo.lastCardUsed!!.bindingId == cbi.bindingId)

        isChecked = isChecked && (session.appState.state is ComposingOrderState)

        // The logo is chosen from the card type derived from the card number.
        cardRB.ivImage.setImageDrawable(resources.getDrawable(PaymentCardView.getCardLogoResource(cbi.cardTypeByPan())))

        cardRB.setOnClickListener { cardRB.radioButton.performClick() }
        // A long press offers to delete this card.
        cardRB.setOnLongClickListener(cardLongClickListener)

        cardRB.tvFirstLine.text = cbi.formattedPan()

        radioView.isChecked = isChecked

        if (Build.VERSION.SDK_INT >= 23)
            radioView.buttonDrawable?.setColorFilter(
                    if (radioView.isChecked)
                        radioView.resources.getColor(R.color.theme_accent)
                    else
                        radioView.resources.getColor(R.color.frm_order_secondary_color),
                    PorterDuff.Mode.SRC_IN
            )

        radioView.setOnCheckedChangeListener {
            view, checked ->

            if (checked)
                paymentClickListener.onClick(radioView)
        }

        // Storing the CardBindInfo in the tag is what makes both the click and the long-press
        // listeners treat this row as a card.
        cardRB.radioButton.tag = cbi

        return cardRB
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    fun onTaskFinished(handleAfterAction: Int, task: Runnable?) {
        // Results that arrive after the fragment is no longer active are dropped.
        if (!isActive)
            return;

        if (task is CardDeleteTask) {
	    if (orderData != null)
	            // After any deletion attempt the order falls back to cash, keeping its bonus flag
	            // and coupon.
	            orderData.paymentType = PaymentTypeCash(orderData.withbonus, orderData.couponId)

            val result = task.result

            if (result != null) {
                if (result.isSuccess) {
                    SnackbarHelper.showResId(view, R.string.card_delete_success)
                    // The list is rebuilt only on success; on failure the current rows stay as
                    // they are.
                    refreshPaymentOptions()
		    }
                else
                    SnackbarHelper.showErrorResId(view, R.string.card_delete_error)
            }
            else
                SnackbarHelper.showErrorResId(view, R.string.card_delete_error)
        }

        if (task is CardBindListTask)
            refreshPaymentOptions()

        if (task is EstimateWaitTask) {
            if (task.timedOut)
                SnackbarHelper.showResId(view, R.string.app_error_common)
            else {
                // The sheet closes when there is nothing to check: no check-order response, an
                // empty error list, or no coupon chosen.
                if (orderData == null || orderData.respCheckOrder == null || orderData.respCheckOrder.responseErrorInfoList.size == 0 || orderData.couponId == null)
                    closeSheet()
                else {
                    var isCouponError = false

                    for (error in orderData.respCheckOrder.responseErrorInfoList) {
                        // Only error codes "01" and "02" count as coupon errors. The first one
                        // found opens the error screen, and the loop stops there.
                        if (error.code == "01" || error.code == "02") {
                            isCouponError = true

                            val intent = Intent(context, frmErrorChooseCoupon::class.java)
                            // A null title is sent as an empty string, and newlines are removed
                            // from the message.
                            intent.putExtra("title", if (error.title != null) error.title else "")
                            intent.putExtra("message", error.message.replace("\n", ""))
                            // Started for a result so that the button the user picks there reaches
                            // onActivityResult with requestCode.
                            startActivityForResult(intent, requestCode)

                            break
                        }
                    }

                    if (isCouponError) {
                        // The rejected coupon is cleared from the order, and the user info is
                        // saved again.
                        orderData.couponId = null
                        this@BottomSheetChoosePayment.session.settings.setAndSaveUserInfo(userInfo)
                    }
                    else
                        closeSheet()
                }

                // Runs after every estimate that did not time out, so the coupon check marks
                // follow any change to couponId.
                rebuildCoupons()
            }
        }

        // This handles the check started in onResume. Coupons are rebuilt only when
        // shortCheckResult is set.
        if (task is ShortCheckTask && task.shortCheckResult)
            rebuildCoupons()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            // Re-pressing the add-card button reuses its confirm-and-dismiss flow.
            if (resultCode == 2) // 2 - "Добавить карту"
                btnAddCard.performClick()
            else if (resultCode == 3) // 3 - "Отмена"
                closeSheet()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun createDefaultCoupon(): CouponInfo {
        // Acts as the "no coupon" choice: a null idx makes it checked whenever the order's
        // couponId is null.
        val coupon = CouponInfo()
        coupon.setIdx(null)
        coupon.setName(getString(R.string.coupon_not_selected))

        return coupon
    }

    private fun rebuildCoupons() {
        rgCoupons.removeAllViews()

        // PayTypeHelper.clearInvalidCoupon() runs before the list is rebuilt, on every call.
        PayTypeHelper.clearInvalidCoupon()

        val cfg: ParamRespConfig = this@BottomSheetChoosePayment.session.settings.getCurrentConfig()
        // Copies the config's coupon list into a new ArrayList, so sorting it and inserting the
        // default coupon leave the config list unchanged.
        val coupons: MutableList<CouponInfo> = ArrayList<CouponInfo>(cfg.couponList)

        if (config.isCouponEnabled) {
            // The divider is hidden only when there are no coupons and no referral bonus info.
            llDividerBeforCard.visibility =
                    if (coupons.size == 0 && config.bonusInfoRef == null)
                        View.GONE
                    else
                        View.VISIBLE

            if (coupons.isNotEmpty())
                coupons.sortWith(CouponComparator)

            // The default coupon is inserted after sorting, so it always stays first.
            coupons.add(0, createDefaultCoupon())

            rgCoupons.addView(createCouponHeaderRow())

            for (coupon in coupons) {
                // Each coupon except the first is preceded by a 36dp-indented divider.
                if (coupon != coupons.first())
                    rgCoupons.addView(createDivider(36f, 0f))

                rgCoupons.addView(createCouponRow(coupon))
            }
        } else
            llBonusRef.visibility = View.GONE

        // The referral block is hidden whenever the config has no bonusInfoRef, even when coupons
        // are enabled.
        if (config.bonusInfoRef == null)
            llBonusRef.visibility = View.GONE
    }

    private fun createCouponHeaderRow(): View {
        // Inflated against rgPaymentVariant only to get layout params; the row itself is added to
        // rgCoupons.
        val couponRB = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)

        couponRB.ivImage.setImageDrawable(couponGroupImageDrawable)
        couponRB.ivImage.setColorFilter(resources.getColor(R.color.frm_order_primary_color))
        couponRB.tvFirstLine.text = resources.getString(R.string.bottom_sheet_choose_payment_header_coupon)

        couponRB.radioButton.visibility = View.GONE

        if (Build.VERSION.SDK_INT >= 16)
            couponRB.content.setBackground(resources.getDrawable(android.R.color.transparent))

        return couponRB
    }

    private fun createCouponRow(couponInfo: CouponInfo): View {
        val couponRB = layoutInflater.inflate(R.layout.rb_payment, rgPaymentVariant, false)
        val cardLP = couponRB.layoutParams as LinearLayout.LayoutParams

        cardLP.leftMargin = session.dpToPx(36f)
        couponRB.layoutParams = cardLP

        couponRB.ivImage.visibility = View.GONE

        couponRB.setOnClickListener { couponRB.radioButton.performClick() }

        // The default coupon shows only its name; real coupons show the formatted nominal, a
        // period, and then the name.
        couponRB.tvFirstLine.text =
                if (couponInfo.idx == null)
                    couponInfo.name
                else
                    session.settings.formatters.formatter.formatOne(couponInfo.nominal) + ". " + couponInfo.name

        try {
            if (couponInfo.dateEnd != null) {
                couponRB.tvSecondLine.visibility = View.VISIBLE

                // Formatting and re-parsing both dates keeps only the day, so the difference
                // counts whole days. For example, an end date three days after today gives 3 ×
                // 86400000 ms / 86400000 = 3.
                val date1 = dateFormat.parse(dateFormat.format(couponInfo.dateEnd))
                val date2 = dateFormat.parse(dateFormat.format(Date()))
                val daysBeforeExpiry = ((date1.time - date2.time) / (1000 * 60 * 60 * 24)).toInt()

                // Below the threshold from the integer resource, the line turns the error color
                // and shows the remaining days before the end date.
                if (daysBeforeExpiry < resources.getInteger(R.integer.days_before_expiry_coupon)) {
                    couponRB.tvSecondLine.setTextColor(resources.getColor(R.color.theme_text_color_error))

                    val daysBeforeExpiryStr = daysBeforeExpiry.toString()
                    val expiryText = resources.getString(R.string.coupon_expires_through, daysBeforeExpiryStr)
                    val couponExpiryInfo = resources.getString(R.string.coupon_best_before, dateFormat.format(couponInfo.dateEnd))
                    couponRB.tvSecondLine.text = "$expiryText $couponExpiryInfo"
                }
                else
                    couponRB.tvSecondLine.text = resources.getString(R.string.coupon_best_before, dateFormat.format(couponInfo.dateEnd))
            }
        }
        catch (ex: ParseException) {
            AppLogger.getInstance().error("frmCouponWidget parse", ex)
        }

        val couponRadioButton = couponRB.radioButton

        // Outside order composition no coupon is checked. Otherwise the default row is checked
        // when couponId is null, and a real coupon row is checked when its idx equals couponId.
        couponRadioButton.isChecked =
                if (session.appState.state !is ComposingOrderState)
                    false
                else if (couponInfo.idx == null)
                    orderData.couponId == null
                else if (orderData.couponId != null)
                    couponInfo.idx.toLong() == orderData.couponId
                else
                    false

        if (Build.VERSION.SDK_INT >= 23)
            couponRadioButton.buttonDrawable?.setColorFilter(
                    if (couponRadioButton.isChecked)
                        couponRadioButton.resources.getColor(R.color.theme_accent)
                    else
                        couponRadioButton.resources.getColor(R.color.frm_order_secondary_color),
                    PorterDuff.Mode.SRC_IN
            )

        // As with payment rows, the listener is added after the initial check state, so building
        // the row does not apply a coupon.
        couponRadioButton.setOnCheckedChangeListener {
            view, checked ->

            if (checked)
                couponClickListener.onClick(couponRadioButton)
        }

        // couponClickListener reads the CouponInfo from this tag.
        couponRB.radioButton.tag = couponInfo

        return couponRB
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private object CouponComparator: Comparator<CouponInfo> {
        /**
         * Ordering is delegated to CouponInfo's own compareTo.
         */
        override fun compare(lhs: CouponInfo, rhs: CouponInfo): kotlin.Int = compareCoupons(lhs, rhs)

        fun compareCoupons(lhs: CouponInfo, rhs: CouponInfo): Int {
            return lhs.compareTo(rhs)
        }
    }

    private object CardComparator : Comparator<CardBindInfo> {
        override fun compare(lhs: CardBindInfo, rhs: CardBindInfo): Int = compareCards(lhs, rhs)

        fun compareCards(lhs: CardBindInfo, rhs: CardBindInfo): Int {
            // Cards are ordered by comparing their formatted number strings character by
            // character.
            return lhs.formattedPan().compareTo(rhs.formattedPan())
        }
    }
}
