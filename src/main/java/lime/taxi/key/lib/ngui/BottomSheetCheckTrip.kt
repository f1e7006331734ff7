/*
 * Drives the bottom sheet shown after a trip and switches it between three panels by order state:
 * a trip summary with rating, a card-payment panel with tips, and a payment-success panel.
 * updateForOrderState reads the session's displayed order and binds the matching panel, each of
 * which is created lazily on first use. Before binding, each panel hides the panels that already
 * exist, using the lazy delegates' isInitialized checks so that hiding never creates a panel. All
 * panels write into the same sheetRoot layout through the sheet getter, so they share views such
 * as titleText, costCaptionText and the trip detail lines. The payment panel loads the card list
 * when it is created and on each later ON_START of the parent fragment, and it receives
 * card-payment answers through handlePaymentEvent.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.AppCompatImageView
import android.support.v4.content.ContextCompat
import android.support.v4.text.HtmlCompat
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.design.widget.BottomSheetBehavior
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import java.math.BigDecimal
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.orderprogress.frmOrderProgressOnMap
import lime.taxi.key.lib.ngui.utils.AlertUtils
import lime.taxi.key.lib.ngui.utils.DialogBtnData
import lime.taxi.key.lib.ngui.map.PayTypeHelper
import lime.taxi.key.lib.ngui.utils.SnackbarUtils
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.ButtonWaiting
import lime.taxi.key.lib.ngui.widgets.ChipWidget
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.CardBindListTask
import lime.taxi.key.lib.service.task.PayCardBindTask
import lime.taxi.taxiclient.webAPIv2.ParamRespPayCardBind
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

class BottomSheetCheckTrip (val parent: frmOrderProgressOnMap) {

    /**
     * Shared session singleton, which supplies settings, app state, the payment manager and the
     * order requests used by every panel.
     */
    private val services: Session = Session.getInstance()

    /**
     * The Lazy object is kept separately from the delegated property, so isInitialized() can check
     * whether a panel exists without building it.
     */
    private val checkTripUIDelegate = lazy { ProvideUICheckTrip() }
    private val checkTripUI: ProvideUICheckTrip by checkTripUIDelegate
    private val paymentSuccessUIDelegate = lazy { ProvideUIPaymentSuccess() }
    private val paymentSuccessUI: ProvideUIPaymentSuccess by paymentSuccessUIDelegate
    private val waitForPaymentUIDelegate = lazy {
        // Runs once, when the payment panel is first touched. It loads cards at once if the parent
        // is already started, and it also registers an observer that reloads them on every later
        // ON_START.
        ProvideUIWaitForPayment().apply {
            // If lifecycle-observer can be executed immediatelly - execute it
            if (parent.isStarted) {
                loadCardList()
            }
            // Attach lifecycle-observer to register it later
            parent.lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                fun onStart() {
                    loadCardList()
                }
            })
        }
    }
    private val waitForPaymentUI: ProvideUIWaitForPayment by waitForPaymentUIDelegate

    /**
     * Looks up the view again on every access. It may only be used while the parent fragment has a
     * view, because the !! throws when that view is null.
     */
    private val sheet: LinearLayout
        get() = parent.view!!.findViewById(R.id.sheetRoot)

    /**
     * Called after a rating is submitted, so that the session fetches a fresh order update.
     */
    private fun requestOrderState(info: ParamRespOrderInfo) {
        services.requestOrderUpdate(true)
    }

    /**
     * Opens the sheet fully and keeps it open. The state is forced to EXPANDED, and any drag the
     * user starts is snapped back to EXPANDED by the callback below.
     */
    private fun setupBottomSheet() {
        val layout = parent.view?.findViewById<LinearLayout>(R.id.sheetRoot);
        if (layout!=null) {
            val behavior = BottomSheetBehavior.from(layout)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.setBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Only DRAGGING is intercepted. Settling and other states pass through, so the
                    // user can never leave the sheet collapsed or hidden.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            })
        }
    }

    /**
     * Fills the distance, time and cost lines for any panel. The three optional lines are hidden
     * first, so an order without tripInfo leaves them hidden and keeps whatever the other lines
     * held before.
     */
    private fun bindTripDetails(info: ParamRespOrderInfo) {
        val layout = sheet
        layout.findViewById<TextView>(R.id.chargedText).visibility = View.GONE
        layout.findViewById<TextView>(R.id.addedText).visibility = View.GONE
        layout.findViewById<TextView>(R.id.balanceText).visibility = View.GONE

        info.tripInfo?.let {
            val tripInfo = it
            val formatters = services.settings.formatters

            layout.findViewById<TextView>(R.id.distanceText).text = layout.context.getString(
                R.string.frmchecktrip_distance,
                formatters.formatter.formatMany(tripInfo.distance)
            )
            // tripInfo.time is treated as minutes. For example, 75 becomes 4,500,000 ms, an
            // instant 1 h 15 min after the epoch, which timeFormat then renders.
            val date = Date((tripInfo.time * 60 * 1000).toLong())
            layout.findViewById<TextView>(R.id.timeText).text =
                formatters.timeFormat.format(date)
            layout.findViewById<TextView>(R.id.costText).text =
                layout.context.getString(
                    R.string.cost_exact,
                    formatters.formatter.formatOne(tripInfo.costWithoutBonus)
                )

            val config = services.settings.currentConfig
            // Coupon mode takes precedence. When both coupon and bonus are enabled, only the
            // coupon line is shown. When neither is enabled, all three optional lines stay hidden.
            when {
                config.isCouponEnabled -> {
                    // The coupon line appears only for a positive value. A zero coupon hides it
                    // rather than showing 0.
                    if (tripInfo.couponValue > 0) {
                        layout.findViewById<TextView>(R.id.chargedText).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.chargedText).text =
                            layout.context.getString(
                                R.string.frmchecktrip_couponvalue,
                                formatters.formatter.formatOne(tripInfo.couponValue)
                            )
                    } else {
                        layout.findViewById<TextView>(R.id.chargedText).visibility = View.GONE
                    }
                    layout.findViewById<TextView>(R.id.addedText).visibility = View.GONE
                    layout.findViewById<TextView>(R.id.balanceText).visibility = View.GONE
                }
                config.isBonusEnabled -> {
                    if (tripInfo.bonusPaySum > 0) {
                        layout.findViewById<TextView>(R.id.chargedText).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.chargedText).text =
                            layout.context.getString(
                                R.string.frmchecktrip_chargedbonus,
                                formatters.formatter.formatMany(tripInfo.bonusPaySum)
                            )
                    } else {
                        layout.findViewById<TextView>(R.id.chargedText).visibility = View.GONE
                    }
                    if (tripInfo.bonusAccSum > 0) {
                        layout.findViewById<TextView>(R.id.addedText).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.addedText).text =
                            layout.context.getString(
                                R.string.frmchecktrip_addedbonus,
                                formatters.formatter.formatMany(tripInfo.bonusAccSum)
                            )
                    } else {
                        layout.findViewById<TextView>(R.id.addedText).visibility = View.GONE
                    }
                    // In bonus mode the balance line is always shown, even when the balance is
                    // zero, while the charged and added lines appear only for positive sums.
                    layout.findViewById<TextView>(R.id.balanceText).visibility = View.VISIBLE
                    layout.findViewById<TextView>(R.id.balanceText).text =
                        layout.context.getString(
                            R.string.frmchecktrip_bonusbalance,
                            formatters.formatter.formatMany(tripInfo.balanceBonus)
                        )
                }
            }
        }
    }

    /**
     * Hides only the panels that have already been created. Panels that have never been shown are
     * left unbuilt.
     */
    fun hideAllPanels() {
        if (checkTripUIDelegate.isInitialized()) {
            checkTripUI.hideRating()
        }
        if (paymentSuccessUIDelegate.isInitialized()) {
            paymentSuccessUI.hideRating()
        }
        if (waitForPaymentUIDelegate.isInitialized()) {
            waitForPaymentUI.resetPaymentUI()
        }
    }

    /**
     * Does nothing until the payment panel exists. Otherwise it switches the pay button into its
     * waiting state.
     */
    public fun showPaymentWait() {
        if (waitForPaymentUIDelegate.isInitialized()) {
            waitForPaymentUI.setWaitMode2(true)
        }
    }

    /**
     * When the session has no displayable order, a new empty ParamRespOrderInfo is used instead,
     * so that state can be read without a null check.
     */
    public fun updateForOrderState() {
        val activeOrder: ParamRespOrderInfo = services.appState.displayDataIfCorrectState
            ?: ParamRespOrderInfo()

        when {
            // State 61 binds the payment panel, 63 binds the payment-success panel and 6 binds the
            // trip-check panel. Any other state binds nothing, but the sheet is still set up.
            activeOrder.state == 61 -> {
                waitForPaymentUI.showPayment(activeOrder)
            }
            activeOrder.state == 63 -> {
                paymentSuccessUI.bindOrder(activeOrder)
            }
            activeOrder.state == 6 -> {
                checkTripUI.bindOrder(activeOrder)
            }
        }

        // Posted to the view's queue, so that the sheet behavior is configured after the current
        // binding pass and only if the fragment still has a view.
        parent.view?.post { setupBottomSheet() }
    }

    /**
     * Payment answers are dropped when the payment panel was never created.
     */
    public fun handlePaymentEvent(event: ParamRespPayCardBind?, refId: String) {
        if (waitForPaymentUIDelegate.isInitialized()) {
            waitForPaymentUI.onPaymentEvent(event, refId)
        }
    }

    //Review
    open inner class ProvideUICheckTrip() {

        /**
         * Holds the tag ids of the topic chips that are currently checked. showTopics clears it
         * whenever the chips are rebuilt for a new rating.
         */
        private val selectedTopics: MutableList<Int> = ArrayList()

        /**
         * The tag of the toggled button is cast to Int, which throws if a chip carries any other
         * tag.
         */
        private val checkedListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val id = buttonView.tag as Int
            if (isChecked) {
                selectedTopics.add(id)
            } else {
                // Explicit boxing makes this call remove the id by value, not the item at that
                // index.
                selectedTopics.remove(Integer.valueOf(id))
            }
        }

        /**
         * The star value is truncated, so 3.5 stars send 3. A rating of 0 sends nothing and leaves
         * the feedback section visible, but the order state is refreshed either way.
         */
        private fun submitRating(info: ParamRespOrderInfo) {
            val rating = sheet.findViewById<RatingBar>(R.id.ratingBar).rating.toInt()
            if (rating > 0) {
                services.rateOrder(rating, info.refId, selectedTopics)
                SnackbarUtils.showMessage(parent.view?.findViewById<View>(R.id.sheetRoot), R.string.rate_success)
                sheet.findViewById<LinearLayout>(R.id.feedbackSection).visibility = View.GONE
            }
            requestOrderState(info)
        }

        /**
         * Rebuilds the topic chips for the chosen rating. The group and hint start hidden, and
         * they stay hidden when there is no rateConfig, no level for the rating, or the level
         * disallows feedback.
         */
        private fun showTopics(rating:Int,  info: ParamRespOrderInfo) {
            val config = services.settings.currentConfig
            val layout = sheet
            val chipGroup = layout.findViewById<ChipGroup>(R.id.topicsGroup)
            chipGroup.removeAllViews()
            selectedTopics.clear()

            val hint: TextView = layout.findViewById<TextView>(R.id.feedbackHintText)
            hint.visibility = View.GONE

            chipGroup.visibility = View.GONE

            if (config.rateConfig==null)
               return
            // The caption, hint and chips are set only for a level that allows feedback. In every
            // other case the previous caption text stays in place.
            config.rateConfig.getRateLevel(rating)?.let { level ->
                if (!level.isFeedbackAllowed)
                    return
                chipGroup.visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.ratingCaptionText).text = level.caption
                if (!TextUtils.isEmpty(level.hint)) {
                    hint.visibility = View.VISIBLE
                    hint.text = level.hint
                }
                // Each topic gets its own chip, which reports checks through the shared
                // checkedListener into selectedTopics.
                for (topic in level.topics) {
                    val chip = ChipWidget(layout.context)
                    chip.setCheckedChangeListener(checkedListener)
                    chip.setRateTopic(topic)
                    layout.findViewById<ChipGroup>(R.id.topicsGroup).addView(chip)
                }

                // The action chip is added after all topic chips, so it always sits last in the
                // group.
                addOtherChip(info)
            }
        }

        /**
         * requireContext throws if the fragment is detached. The chip's inner otherChip view opens
         * the feedback screen, and the click is debounced against double taps.
         */
        private fun addOtherChip(info: ParamRespOrderInfo) {
            val chip = ChipWidget(parent.requireContext())
            chip.setStyle(R.style.ChipAction)
            chip.findViewById<Chip>(R.id.otherChip).setDebouncedClickListener {
                openFeedbackScreen(info)
            }
            sheet.findViewById<ChipGroup>(R.id.topicsGroup).addView(chip)
        }

        private fun openFeedbackScreen(info: ParamRespOrderInfo) {
            // Passes the session's current copy of the order, not the one captured when the
            // panel was bound.
            val activeOrder = services.appState.displayDataIfCorrectState
            parent.addFragment(FeedbackFragment.newInstance(activeOrder))
        }

        /**
         * The whole-star values 1 and 2 show the low-rating hint, and the window from 0.99 to 2.01
         * allows for float error. For example, 2.0 shows the hint, while 3.0 or 0 hides it. The
         * topics are rebuilt on every change.
         */
        private fun createRatingListener(info: ParamRespOrderInfo): RatingBar.OnRatingBarChangeListener {
            return RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                if (rating > 0.99 && rating < 2.01) {
                    sheet.findViewById<TextView>(R.id.ratingHintText).visibility = View.VISIBLE
                } else {
                    sheet.findViewById<TextView>(R.id.ratingHintText).visibility = View.GONE
                }
                showTopics(rating.toInt(), info)
            }
        }

        /**
         * Hides only the rating section. Subclasses extend this to hide their own sections too.
         */
        open fun hideRating() {
            sheet.findViewById<LinearLayout>(R.id.ratingSection).visibility = View.GONE
        }

        /**
         * Binds the trip-check panel. It hides the other existing panels, fills the shared trip
         * details, and rebinds the OK button and rating listener to this order, replacing any
         * earlier listeners.
         */
        @SuppressLint("ResourceType")
        open fun bindOrder(info: ParamRespOrderInfo) {

            if (paymentSuccessUIDelegate.isInitialized())
                paymentSuccessUI.hideRating()
            if (waitForPaymentUIDelegate.isInitialized())
               waitForPaymentUI.resetPaymentUI()

            bindTripDetails(info)
            val layout = sheet

            layout.findViewById<TextView>(R.id.titleText).text = layout.context.getString(
                R.string.frmchecktrip_title
            )

            layout.findViewById<Button>(R.id.okButton).setDebouncedClickListener { submitRating(info) }
            layout.findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener = createRatingListener(info)
            layout.findViewById<LinearLayout>(R.id.ratingSection).visibility = View.VISIBLE

            val config = services.settings.currentConfig
            // The invite text and icon appear only when bonus or coupon is enabled and both
            // bonusInfoRef and its short text are present. Otherwise both are hidden.
            if ((!config.isBonusEnabled && !config.isCouponEnabled)
                || (config.bonusInfoRef == null)
                || (config.bonusInfoRef.refBonusInviterInfoShort == null)
            ) {
                layout.findViewById<TextView>(R.id.bonusInviteText).visibility = View.GONE
                layout.findViewById<AppCompatImageView>(R.id.bonusIcon).visibility = View.GONE
            } else {
                // The anchor with an empty href renders the detail label as link-styled HTML after
                // the invite text. Taps are handled by the inviteFriendsLayout listener below.
                layout.findViewById<TextView>(R.id.bonusInviteText).text = HtmlCompat.fromHtml(
                    config.bonusInfoRef.refBonusInviterInfoShort + " <a href=\"\">" +
                            layout.context.getString(R.string.frmchecktrip_detail_link) + "</a>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

                // Resolves three theme attributes from the context's theme, at indexes 0, 1 and 2,
                // but only index 1 (textColorSecondary) is read. It falls back to Black when the
                // theme leaves that attribute unset.
                val typedArray = layout.context.obtainStyledAttributes(
                    null,
                    intArrayOf(
                        android.R.attr.textColorPrimary,
                        android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground
                    ), 0, 0
                )
                val color: Int =
                    typedArray.getColor(1, ContextCompat.getColor(layout.context, R.color.Black))
                // The TypedArray must be recycled after reading, and it is not used afterwards.
                typedArray.recycle()

                val bonusIcon = layout.findViewById<AppCompatImageView>(R.id.bonusIcon).apply {
                    setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                // The tinted bonus icon restarts its ringing animation on every bind that shows
                // the invite.
                bonusIcon.startAnimation(
                    AnimationUtils.loadAnimation(
                        layout.context,
                        R.anim.ringing
                    )
                )
            }

            // This listener is set even when the invite text and icon are hidden. Tapping the
            // layout opens the invite-friends activity.
            layout.findViewById<LinearLayout>(R.id.inviteFriendsLayout).setDebouncedClickListener {
                val intent = Intent(layout.context, frmInviteFriends::class.java)
                parent.startActivity(intent)
            }

            // The caption is rewritten on each bind because the panels share this view.
            layout.findViewById<TextView>(R.id.costCaptionText).text = layout.context.resources.getString(
                R.string.frmchecktrip_costcaption
            )
        }

    }

    /**
     * Reuses the whole trip-check binding (details, rating, invite) and adds the payment-success
     * section on top.
     */
    private inner class ProvideUIPaymentSuccess : ProvideUICheckTrip() {
        override fun hideRating() {
            super.hideRating()
            sheet.findViewById<LinearLayout>(R.id.paymentSuccessSection).visibility = View.GONE
        }
        override fun bindOrder(info: ParamRespOrderInfo) {
            // The other panels are hidden before super.bindOrder runs. checkTripUI hides the same
            // ratingSection view that super.bindOrder then shows again, so reversing this order
            // would leave the rating hidden.
            if (checkTripUIDelegate.isInitialized())
               checkTripUI.hideRating()
            if (waitForPaymentUIDelegate.isInitialized())
                 waitForPaymentUI.resetPaymentUI()
            super.bindOrder(info)
            val layout = sheet

            layout.findViewById<TextView>(R.id.titleText).text = layout.context.getString(
                R.string.frmchecktrip_title
            )

            layout.findViewById<LinearLayout>(R.id.paymentSuccessSection).visibility = View.VISIBLE
            // The order's idx is formatted into the success message.
            layout.findViewById<TextView>(R.id.payedSuccessText).text =
                layout.context.getString(R.string.frmchecktrippaymentsuccess_payedsuccess, info.idx);
        }
    }

    /**
     * The payment panel keeps its selected tip, its selected card and one SupervisorJob that is
     * shared by all card-list loads across showPayment calls.
     */
    inner class ProvideUIWaitForPayment() {
        /**
         * This index is 1-based, so it matches the tip button tags set in showPayment. Its default
         * of 1 selects the first button, and it persists between binds.
         */
        private var selectedTipIndex: Int = 1
        private var selectedCard: CardBindInfo? = null
        private val job = SupervisorJob()
        private var dialog: AlertDialog? = null;

        /**
         * Acts as a radio group: it clears the selection and pressed state of every tip button,
         * then marks the tapped one. Every child of tipsContainer must be a TipButton, or the cast
         * throws.
         */
        private val payClickListener: View.OnClickListener = View.OnClickListener { view ->
            val tipsContainer: LinearLayout = sheet.findViewById<LinearLayout>(R.id.tipsContainer)
            for (i in 0 until tipsContainer.childCount) {
                val tipButton1: TipButton = tipsContainer.getChildAt(i) as TipButton
                tipButton1.setIsButtonSelected(false)
                tipButton1.isPressed = false
            }
            val tipButton: TipButton = view as TipButton
            tipButton.setIsButtonSelected(true)
            tipButton.isPressed = true
            selectedTipIndex = tipButton.tag as Int
        }

        /**
         * Builds a new IO scope on each call, tied to the shared job, so resetPaymentUI can cancel
         * every load at once.
         */
        private fun getScope(): CoroutineScope = CoroutineScope(Dispatchers.IO + job)

        /**
         * Returns the first stored card with the same binding id, or null. A null id matches only
         * a card whose bindingId is also null.
         */
        private fun findCardBind(bindingId: String?): CardBindInfo? {
            val listCardBinds = services.settings.listCardBinds
            return listCardBinds.firstOrNull { it.bindingId == bindingId }
        }

        /**
         * Drops the selected card, and clears the saved last card, when it is no longer in the
         * stored card list. It then shows either that card or a "choose card" prompt in the
         * pay-type item.
         */
        protected fun refreshSelectedCard() {
            val selectedCard = selectedCard
            if (selectedCard != null) {
                val listCardBinds: List<CardBindInfo?> = services.settings.getListCardBinds()
                var found = false
                for (item in listCardBinds) {
                    if (selectedCard.bindingId == item!!.bindingId) {
                        found = true
                    }
                }
                if (!found) {
                    saveLastCard(null)
                    this.selectedCard = null
                }
            }

            val payTypeItem = sheet.findViewById<ListItemWidget>(R.id.payTypeItem)
            val card = this.selectedCard
            if (card != null) {
                PayTypeHelper.fillCardItem(payTypeItem, card, null)
                // The second line is blanked because showPayment colours it as an error, and that
                // colour is meant only for the "not chosen" prompt.
                payTypeItem.setSecondLine("")
            } else {
                payTypeItem.setFirstLine(parent.getString(R.string.frmchecktripaskpayment_choosecard))
                payTypeItem.setSecondLine(parent.getString(R.string.frmchecktripaskpayment_notchoosed))
            }
        }

        //получение списка карт
        public fun loadCardList() {
            // The card list is fetched on the IO dispatcher. refreshSelectedCard then runs on Main
            // because it touches views.
            getScope().launch {
                CardBindListTask().run()
                withContext(Dispatchers.Main) {
                    refreshSelectedCard()
                }
            }
        }

        /**
         * Binds the payment panel. It hides the other panels, fills the shared details, wires the
         * pay, cash and pay-type controls, builds the tip buttons and preselects the order's card.
         */
        fun showPayment(info: ParamRespOrderInfo) {
            if (checkTripUIDelegate.isInitialized())
                checkTripUI.hideRating()
            if (paymentSuccessUIDelegate.isInitialized())
                paymentSuccessUI.hideRating()

            bindTripDetails(info)
            val layout = sheet
            layout.findViewById<TextView>(R.id.titleText).text =
                layout.context.getString(R.string.frmchecktripaskpayment_title)
            layout.findViewById<LinearLayout>(R.id.payWaitSection).visibility = View.VISIBLE
            // The order is read once here. The pay button later charges the cost from this
            // snapshot, not from a fresher order.
            val activeOrder =
                services.appState.displayDataIfCorrectState

            layout.findViewById<ListItemWidget>(R.id.payTypeItem).setSecondLineTextColor(
                ContextCompat.getColor(layout.context,R.color.theme_text_color_error)
            )

            layout.findViewById<ListItemWidget>(R.id.payTypeItem).setDebouncedClickListener { showPayTypeMenu(info) }
            layout.findViewById<ButtonWaiting>(R.id.waitingButton).findViewById<Button>(R.id.waitingOkButton)
            .setDebouncedClickListener {
                // The amount is fixed at click time, and toLong drops any fraction, so 250.75
                // becomes 250.
                services.getPaymentManager().setPaymentAmount(activeOrder.getTripInfo().costWithoutBonus.toLong())
                payByCard(info)
            }

            layout.findViewById<Button>(R.id.cashButton).setDebouncedClickListener {
                // Cash needs confirmation. Only "yes" calls payByCash, while "no" has a null
                // action and just closes the dialog.
                val positiveButton = DialogBtnData(layout.context.getString(R.string.app_yes)) {
                    services.appState.payByCash()
                }
                val negativeButton =
                    DialogBtnData(layout.context.getString(R.string.app_no), null)
                val dialog = AlertUtils.createConfirmDialog(
                    R.string.paycash_confirm_title,
                    R.string.paycash_confirm_descr,
                    positiveButton,
                    negativeButton
                )

                dialog.show(parent.requireFragmentManager(), null)
            }

            val payByCartInfo = services.settings.currentConfig.payByCardInfo
            // Tips are hidden when there is no card-payment config or tipMode is 0. Mode 1 shows
            // the variants as percentages, and any other mode shows them as amounts.
            if (payByCartInfo == null || payByCartInfo.tipMode == 0) {
                layout.findViewById<LinearLayout>(R.id.tipsSection).visibility = View.GONE
            } else {
                try {
                    layout.findViewById<LinearLayout>(R.id.tipsSection).visibility = View.VISIBLE
                    val formatters = services.settings.formatters
                    val isPercentMode = payByCartInfo.tipMode == 1
                    layout.findViewById<LinearLayout>(R.id.tipsContainer).removeAllViews()
                    // The variants are split on commas, and limit 0 means no limit. For example,
                    // "0,5,10" gives three buttons. Each string keeps any surrounding spaces,
                    // which BigDecimal later rejects.
                    val listTips = ArrayList(Regex(",").split(payByCartInfo.tipVariants, 0))
                    if (listTips.size > 0) {
                        for (i in listTips.indices) {
                            // The style depends on position: the first, last or a middle button. A
                            // single variant gets the First style, because index 0 is checked
                            // before size - 1.
                            val buttonStyle = when (i) {
                                0 -> {
                                    R.style.TipButton_First
                                }
                                listTips.size - 1 -> {
                                    R.style.TipButton_Last
                                }
                                else -> {
                                    R.style.TipButton
                                }
                            }
                            val contextWrapper =
                                ContextThemeWrapper(layout.context, buttonStyle)
                            val button = TipButton(contextWrapper, null, 0)
                            val params =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1.0f
                                )
                            button.layoutParams = params;
                            layout.findViewById<LinearLayout>(R.id.tipsContainer).addView(
                                button,
                                layout.findViewById<LinearLayout>(R.id.tipsContainer).childCount,
                                params
                            )
                        }
                    }

                    // Labels each button, tags it with its 1-based position and preselects the
                    // variant equal to the order's current tip within 0.0001. For example, a tip
                    // of 10.0 matches "10" and sets index 2 for "0,10,20".
                    val curTip = activeOrder.tip
                    for (i in 0 until layout.findViewById<LinearLayout>(R.id.tipsContainer)
                        .childCount) {
                        val tipButton: TipButton =
                            layout.findViewById<LinearLayout>(R.id.tipsContainer)
                                .getChildAt(i) as TipButton
                        val value = listTips[i]
                        val tipStr = BigDecimal(value)
                        // In percent mode "10" is divided by 100 to give 0.1, which percentFormat
                        // renders as a percentage. Dividing by 100 always terminates, so divide
                        // needs no scale.
                        tipButton.text =
                            if (isPercentMode) formatters.percentFormat.format(tipStr.divide(BigDecimal(100))) else formatters.formatter.formatOne(
                                tipStr
                            )
                        tipButton.tag = i + 1
                        // The debounced click is routed through payClickListener, so every button
                        // shares the single-selection logic.
                        tipButton.setDebouncedClickListener { payClickListener.onClick(tipButton) }
                        if (curTip != null) {
                            if (Math.abs(curTip.toFloat() - value.toFloat()) < 0.0001f) {
                                selectedTipIndex = listTips.indexOf(value) + 1
                            }
                        }
                    }

                    // The highlighted button is the one at selectedTipIndex - 1, which is either
                    // the index kept from an earlier pick or the one matched above.
                    val tipButton = layout.findViewById<LinearLayout>(R.id.tipsContainer)
                        .getChildAt(selectedTipIndex - 1) as TipButton
                    tipButton.setIsButtonSelected(true)
                    tipButton.isPressed = true
                } catch (e: NumberFormatException) {
                    parent.logger.error("tipsFormat", e)
                    layout.findViewById<LinearLayout>(R.id.tipsSection).visibility = View.GONE
                }
            }

            layout.findViewById<TextView>(R.id.costCaptionText).text = layout.context.resources.getString(
                R.string.frmchecktrip_costcaption
            )

            // Preselects the order's bound card, or null. It is shown in the item only when
            // refreshSelectedCard next runs, for example after a card-list load.
            selectedCard = findCardBind(activeOrder.bindingid)
        }

        //оплата по карте
        private fun payByCard(info: ParamRespOrderInfo) {
            // With a card chosen, a confirmation runs PayCardBindTask with its binding id and the
            // 1-based tip index. Without one, refreshSelectedCard shows the "choose card" prompt.
            val card = selectedCard
            if (card != null) {

                //Сделаем запрос на подтверждение
                val positiveButton = DialogBtnData(parent.getString(R.string.paycard_confirm_ok)) {
                    parent.runTask(PayCardBindTask(
                        card.bindingId,
                        selectedTipIndex
                    ))
                }
                val negativeButton = DialogBtnData(parent.getString(R.string.app_cancel), null)

                val dialog = AlertUtils.createConfirmDialog(
                    R.string.paycard_confirm_title,
                    R.string.paycard_confirm_message, positiveButton, negativeButton
                )
                dialog.show(parent.requireFragmentManager(),null)
            } else {
                refreshSelectedCard()
            }
        }

        // Create Choose payment type menu
        @SuppressLint("RestrictedApi")
        private fun showPayTypeMenu(order: ParamRespOrderInfo) {

            // Create menu view
            val activity = parent.requireContext()
            // Builds a popup anchored to the pay-type item. Picking a card stores it, saves it as
            // the last used card and refreshes the item.
            val menuBuilder: PayTypeHelper.CardMenuBuilder = PayTypeHelper.CardMenuBuilder(activity)

            // Add cards to list
            val listCardBinds: MutableList<CardBindInfo> = services.settings.getListCardBinds()
            menuBuilder.addCardItems(listCardBinds) { card ->
                selectedCard = card
                saveLastCard(card)
                refreshSelectedCard()
            }
            // The add-card entry opens the card registration dialog, and returning true marks the
            // click as handled.
            menuBuilder.addAddCardItem { item ->
                RegisterCardFragment.showConfirmDialog(parent, null)
                true
            }

            // Create popup menu & show it
            val popupMenu = MenuPopupHelper(activity, menuBuilder.menu, sheet.findViewById<ListItemWidget>(R.id.payTypeItem))
            popupMenu.gravity = Gravity.END
            popupMenu.setForceShowIcon(true)
            popupMenu.show()
        }

        /**
         * Persists the card as the user's last used card, and null clears it. The user info is
         * read, changed and saved back as a whole.
         */
        private fun saveLastCard(card: CardBindInfo?) {
            val settings = services.getSettings()
            val userInfo = settings.getUserInfo()
            userInfo.lastCardUsed = card
            settings.setAndSaveUserInfo(userInfo)
        }

        /**
         * Every card payment answer passed here is handled as a failure: wait mode ends and an
         * alert is shown (no answer: common error; no message: rejected by the bank).
         */
        fun onPaymentEvent(event: ParamRespPayCardBind?, refId: String) {
            setWaitMode2(false)

            // Show error message
            val errorMessage = when {
                event != null && event.errorMessage == null -> {
                    parent.getString(R.string.frmchecktripaskpayment_rejectbybank_msg)
                }
                event != null -> {
                    event.errorMessage
                }
                else -> {
                    parent.getString(R.string.app_error_common)
                }
            }
            AlertUtils.createAlert(errorMessage).show(parent.requireFragmentManager(),null)

            // Refresh card list
            refreshSelectedCard()
        }

        /**
         * Hides the payment and tips sections and cancels the shared job, so a card-list load
         * still in flight skips its refreshSelectedCard step once the cancellation is seen.
         */
        fun resetPaymentUI() {
            dialog?.dismiss()
            job.cancel()

            val layout = sheet
            layout.findViewById<LinearLayout>(R.id.payWaitSection).visibility = View.GONE
            layout.findViewById<LinearLayout>(R.id.tipsSection).visibility = View.GONE
        }

        /**
         * Toggles the waiting state of the pay button. showPaymentWait turns it on, and
         * onPaymentEvent turns it off.
         */
        fun setWaitMode2(waitMode: Boolean) {
            sheet.findViewById<ButtonWaiting>(R.id.waitingButton)
                .setWaitMode(waitMode)
        }
    }
}
