/*
 * Shows a taxi order in progress as a map with a draggable bottom sheet, and switches the
 * presenter that drives the screen as the app's order state changes. onViewCreated builds the
 * card-choice dialog, the map, the tip button and the sheet, then picks a presenter through
 * updateProgressState. Each AppState2.Event swaps the presenter in progressState and pushes fresh
 * order info to it and to the OrderProgressView. Finished tasks arrive in onTaskFinished, where a
 * successful OrderChangeTask leads to ServiceRefreshTask, which in turn enqueues CardBindListTask.
 * Map refits are held off for ten seconds after a user touch. bottomSheetBehavior and the other
 * lateinit fields exist only once onViewCreated has run.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import java.math.BigDecimal
import kotlinx.android.synthetic.main.frmorderprogressonmap.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.UserInfo
import lime.taxi.key.lib.ngui.AutoInfoFormatter
import lime.taxi.key.lib.ngui.OrderScreenBase
import lime.taxi.key.lib.ngui.map.DialogHelper
import lime.taxi.key.lib.ngui.map.MapRouteHelper
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.utils.MapWithMarkersHelper
import lime.taxi.key.lib.ngui.widgets.AutoInfoWidget
import lime.taxi.key.lib.ngui.widgets.FabWithTextWidget
import lime.taxi.key.lib.service.state.AppState
import lime.taxi.key.lib.service.state.AppState2
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.ArrivedState2
import lime.taxi.key.lib.service.state.AssignedState
import lime.taxi.key.lib.service.state.AutoAppState
import lime.taxi.key.lib.service.state.ProgressTripState
import lime.taxi.key.lib.service.task.AutoConfirmTask
import lime.taxi.key.lib.service.task.CancelOrderTask
import lime.taxi.key.lib.service.task.CardBindListTask
import lime.taxi.key.lib.service.task.OrderChangeTask
import lime.taxi.key.lib.service.task.ServiceRefreshTask
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.CardBindInfo
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces
import lime.taxi.taxiclient.webAPIv2.PayByCardInfo

/**
 * Owns the current presenter, the sheet, the map and the tip dialog, and routes service events,
 * task results and app-state events to the presenter and the OrderProgressView.
 */
class frmOrderProgressOnMap : OrderScreenBase() {
    /**
     * Toggles the sheet only between COLLAPSED and EXPANDED; a tap while it is dragging, settling
     * or hidden does nothing. setupBottomSheet attaches this listener to three peek views.
     */
    private val peekClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }
    }

    /**
     * Milliseconds of the last map touch, stamped by the touch listener. It starts at 0, so the
     * first fitMapIfNeed always passes the ten-second check.
     */
    var lastUserTouchTime: Long = 0

    /**
     * The active presenter. Only updateProgressState replaces it, and onDestroyView clears it to
     * null.
     */
    var progressState: OrderProgressListener? = null
        private set
    /**
     * Created over mapView in setupMap. adjustPeekHeight writes its extra bottom padding, and
     * onDestroyView stops it and sets it to null.
     */
    var mapPresenter: MapRouteHelper? = null
        private set

    @BindView(R.id.bottom_sheet)
    lateinit var llBottomSheet: LinearLayout
    /**
     * Assigned in setupBottomSheet. Any click listener or isBackHandled call that runs before then
     * would throw on this lateinit.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    @BindView(R.id.ivAuto)
    lateinit var ivAuto: ImageView

    lateinit var bottomSheetDialogCardChoose: BottomSheetDialog
    /**
     * Null until the map is ready; applyMapPadding does nothing while it is null.
     */
    private var mapboxMap: MapboxMap? = null
    lateinit var userInfo: UserInfo
    /**
     * Holds the last dialog from onClickBtnTips so onDestroy can dismiss it.
     */
    private var tipsDialog: AlertDialog? = null
    /**
     * Built in onCreateView over this fragment. It receives order info, card binds, the card image
     * and the car photo from the methods below.
     */
    private lateinit var bottomSheetDialogOrderInfo: OrderProgressView

    lateinit var drawableCoins: Drawable
    private var bottomSheetRadius: Int = 0
    /**
     * Set by ArrivedState.Event while the presenter is OrderProgressPresenter2. In ArrivedState it
     * adds the going-out button in setupBottomFabs, and pressing that button clears it.
     */
    private var autoArrived: Boolean = false
    private lateinit var drawableChevronDown: Drawable
    private lateinit var drawableChevronUp: Drawable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.frmorderprogressonmap, container, false)
        // Must run before setupBottomSheet reads the @BindView fields llBottomSheet and ivAuto.
        ButterKnife.bind(this, v)
        // Read once here. onTaskFinished edits this object and saves it back.
        userInfo = serviceLocator.settings.userInfo

        bottomSheetDialogOrderInfo = OrderProgressView(this)

        // getDimension returns float pixels and toInt truncates them, so 24.75 becomes 24.
        bottomSheetRadius = resources.getDimension(R.dimen.bottom_sheet_round).toInt()
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is not attached at this point.
        bottomSheetDialogCardChoose = BottomSheetDialog(activity!!)
        val cardsView: View = activity!!.layoutInflater.inflate(R.layout.fragment_bottom_sheet, null)

        // The payment list lives in the dialog's layout, not in the fragment's view, so it is
        // found through cardsView.
        llPaymentVariant = cardsView.findViewById<View>(R.id.llPaymentVariant) as LinearLayout
        bottomSheetDialogCardChoose.setContentView(cardsView)

        llPaymentChange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                bottomSheetDialogCardChoose.show()
            }
        })

        // When this finishes, onTaskFinished calls showCardBinds with the current order.
        enqueueTask(CardBindListTask())

        // A tap on the dim overlay only collapses an expanded sheet; in any other state it is
        // ignored.
        llBlackout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            }

        })

        // The map is set up first so that mapPresenter exists when the posted peek-height
        // runnables write its padding.
        setupMap()

        updateTipButton()

        setupBottomSheet()

        updateProgressState(null)
        // The chevron drawables are read only inside the sheet callback, on later state changes,
        // so loading them after setupBottomSheet is early enough.
        initChevronDrawables()

        // Under OrderProgressPresenter the button hides only when centerOnLatestPoint returns
        // true. Under other presenters it forces a fit that ignores the touch timer, and that
        // fit's onMapReady hides the button.
        ivAlignMap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val progressStateNn: OrderProgressListener? = progressState
                if (progressStateNn != null) {
                    if (progressStateNn is OrderProgressPresenter) {
                        if (progressStateNn.centerOnLatestPoint()) {
                            ivAlignMap.hide()
                        }
                    } else {
                        fitMapIfNeed(true)
                    }
                }
            }
        })
    }

    private fun setupBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet as View);
        llPeekSearch.setOnClickListener(peekClickListener)
        llPeekAutoInfoCollapsed.setOnClickListener(peekClickListener)
        ivAuto.setOnClickListener(peekClickListener)
        // The state is set before the callback is registered, so this first collapse runs no fade
        // animations.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // COLLAPSED fades the overlay to 0 and the peek views to 1. DRAGGING and EXPANDED
                // fade the overlay to 0.30 and the peek views to 0. SETTLING and HIDDEN change
                // nothing.
                if (BottomSheetBehavior.STATE_DRAGGING != newState && BottomSheetBehavior.STATE_EXPANDED != newState) {
                    if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                        val animationDuration: Long = 300
                        val animatorSet: AnimatorSet = AnimatorSet()
                        animatorSet.setDuration(animationDuration)
                        animatorSet.addListener(object : android.animation.Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                            // The overlay is hidden only once its fade ends, so the fade stays
                            // visible. The guard covers an animation that ends after the view is
                            // destroyed.
                            override fun onAnimationEnd(animation: Animator?) {
                                if (isViewDestroyed) return
                                llBlackout.setVisibility(View.GONE)
                            }

                        })

                        // The row is made visible before its alpha rises to 1; otherwise the
                        // fade-in would not show.
                        llPeekAutoInfoCollapsed.setVisibility(View.VISIBLE)

                        animatorSet.play(
                                ObjectAnimator.ofFloat(llBlackout, View.ALPHA, 0.0f)
                        ).with(
                                ObjectAnimator.ofFloat(llInfoSearchCollapsed, View.ALPHA, 1.0f)
                        ).with(
                                ObjectAnimator.ofFloat(llPeekAutoInfoCollapsed, View.ALPHA, 1.0f)
                        )

                        animatorSet.start()
                        // Up means the sheet can be opened. Only the COLLAPSED and EXPANDED
                        // branches change the icon.
                        ivChevron.setImageDrawable(drawableChevronUp);
                        scrollView.fullScroll(33);
                    }
                } else {
                    val animationDuration: Long = 300
                    val animatorSet: AnimatorSet = AnimatorSet()
                    animatorSet.setDuration(animationDuration)
                    animatorSet.addListener(object : android.animation.Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            if (isViewDestroyed) return
                            llPeekAutoInfoCollapsed.setVisibility(View.GONE);
                        }

                        // The overlay becomes visible at the start, so the fade to 0.30 shows and
                        // the overlay can take the collapse tap set in onViewCreated.
                        override fun onAnimationStart(animation: Animator?) {
                            if (isViewDestroyed) return
                            llBlackout.setVisibility(View.VISIBLE);
                        }
                    })

                    animatorSet.play(
                            ObjectAnimator.ofFloat(llBlackout, View.ALPHA, 0.30f)
                    ).with(
                            ObjectAnimator.ofFloat(llInfoSearchCollapsed, View.ALPHA, 0.0f)
                    ).with(
                            ObjectAnimator.ofFloat(llPeekAutoInfoCollapsed, View.ALPHA, 0.0f)
                    )

                    animatorSet.start()
                    // While dragging, the chevron keeps its current icon.
                    if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                        ivChevron.setImageDrawable(drawableChevronDown);
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

        })

        // Peek height depends on which peek row is visible, so it is measured after the views are
        // laid out.
        adjustPeekHeight();
    }

    private fun initChevronDrawables() {
        drawableChevronUp = resources.getDrawable(R.drawable.ic_chevron_up_bottom_panel)
        drawableChevronDown = resources.getDrawable(R.drawable.ic_chevron_down_bottom_panel)
    }

    /**
     * Shows btnTips only during ProgressTripState for a card-paid order whose config has
     * PayByCardInfo with a tipMode other than 0. In every other case the button is hidden.
     */
    private fun updateTipButton() {
        val config: ParamRespConfig = serviceLocator.settings.getCurrentConfig()
        val payByCardInfo: PayByCardInfo? = config.getPayByCardInfo()
        val orderInfo: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
        if (serviceLocator.appState.state is ProgressTripState && orderInfo.isWithcardpayment()) {
            if (payByCardInfo != null && payByCardInfo.getTipMode() != 0) {
                btnTips.setVisibility(View.VISIBLE)

                drawableCoins = resources.getDrawable(R.drawable.coins)
                // Tints the coin icon with the inverse primary text colour so it reads on the
                // button.
                drawableCoins.setColorFilter(resources.getColor(R.color.theme_text_primary_inverse), PorterDuff.Mode.SRC_IN)
                btnTips.setCompoundDrawablesWithIntrinsicBounds(drawableCoins, null, null, null)

                val tipValueStr: String? = orderInfo.getTip()
                var tipText: String;
                // The string is parsed as a float, so "0.00" also shows the no-tip text.
                if (tipValueStr == null || tipValueStr.equals("") || tipValueStr.toFloat() == 0.0f) {
                    tipText = getString(R.string.btntips_text_none);
                } else {
                    // In tipMode 1 the value is a percentage: "15" becomes 0.15 and is shown
                    // through percentFormat. In other modes it is an amount shown through
                    // formatOne. Dividing by 100 always ends, so divide with no rounding mode does
                    // not throw.
                    if (payByCardInfo.getTipMode() == 1) tipText = String.format(getString(R.string.btntips_text), formatters.percentFormat.format(BigDecimal(tipValueStr).divide(BigDecimal(100))));

                    else tipText = String.format(getString(R.string.btntips_text), formatters.formatter.formatOne(BigDecimal(tipValueStr)));
                }

                btnTips.setText(tipText)
            } else {
                btnTips.setVisibility(View.GONE)
            }
        } else {
            btnTips.setVisibility(View.GONE)
        }


    }

    /**
     * Creates the route helper at once but stores mapboxMap only when the async callback arrives.
     */
    private fun setupMap() {
        mapPresenter = MapRouteHelper(mapView)
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                // The callback can arrive after the view is torn down; the guard stops it from
                // touching destroyed views.
                if (isViewDestroyed) return
                this@frmOrderProgressOnMap.mapboxMap = mapboxMap
                // When getStyle() returns null, a style is set first and onMapLoaded waits for it.
                // Otherwise onMapLoaded runs at once.
                if (mapboxMap.getStyle() == null) {
                    mapboxMap.setStyle(getString(R.string.mapbox_lime_styleUrl), object : Style.OnStyleLoaded {
                        override fun onStyleLoaded(style: Style) {
                            this@frmOrderProgressOnMap.onMapLoaded(mapboxMap)
                        }

                    })
                } else onMapLoaded(mapboxMap)
            }
        })
    }

    /**
     * Caps zoom at 17 and applies the shared UI settings, then gives the current order to the
     * presenter so it can draw on the loaded map.
     */
    private fun onMapLoaded(mapboxMap: MapboxMap) {
        mapboxMap.setMaxZoomPreference(17.0)
        MapUtils.setupUiSettings(mapboxMap.getUiSettings())

        progressState?.onOrderInfoUpdated(serviceLocator.appState.displayDataIfCorrectState)
    }

    /**
     * Enabled, a touch passes to the map (the listener returns false) and stamps lastUserTouchTime,
     * which holds off fitMapIfNeed. Disabled, the listener returns true and consumes the touch, so
     * the map does not pan.
     */
    fun setMapTouchEnabled(enabled: Boolean) {
        // A view holds one touch listener, so each call replaces the earlier one.
        mapView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (enabled) {
                    logger.markUserTouch()
                    lastUserTouchTime = System.currentTimeMillis();
                    ivAlignMap.show()
                    return false
                }
                return true
            }
        })
    }

    /**
     * Always returns true. An expanded sheet collapses; while searching or in ArrivedState2 the
     * cancel dialog opens; otherwise the task moves to the back, so back never pops this screen.
     */
    override fun isBackHandled(): Boolean {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else if (serviceLocator.appState.state is AutoAppState || serviceLocator.appState.state is ArrivedState2) {
            showCancelDialog()
        } else {
            activity!!.moveTaskToBack(true)
        }
        return true
    }

    fun refreshProgressState() {
        this.updateProgressState(null)
    }

    /**
     * The current presenter is paused even when it will be kept. Search maps to
     * SpeedSearchPresenter and ArrivedState2 to OrderProgressSheet. Assigned and arrived orders
     * map to a predvar or Presenter2 presenter, and a trip maps to OrderProgressPresenter. Any
     * other state keeps the old presenter, paused.
     */
    private fun updateProgressState(prevState: AppState?) {
        progressState?.onPause()

        val state = serviceLocator.appState.state
        if (state is AutoAppState && progressState !is SpeedSearchPresenter) progressState = SpeedSearchPresenter(this)
        else if (state is ArrivedState2 && progressState !is OrderProgressSheet) progressState = OrderProgressSheet(this)
        else if (state is AssignedState || state is ArrivedState) {
            val con: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
            // A predvar order reuses an existing OrderProgressPredvar and otherwise builds one.
            if (con.getPredvar()) {
                if (progressState !is OrderProgressPredvar) progressState = OrderProgressPredvar(this)
            } else if (prevState !is AssignedState || progressState !is OrderProgressPresenter2 || progressState == null) {
                progressState = OrderProgressPresenter2(this)
            }
        } else if (state is ProgressTripState)
            // The old presenter's dialogs are dismissed before it is replaced, while progressState
            // still points to it.
            if (progressState !is OrderProgressPresenter) {
                stopProgressTimers()
                progressState = OrderProgressPresenter(this)
            }
    }

    /**
     * Each presenter type has its own dialog to close. A null or any other presenter matches
     * neither check, so nothing happens.
     */
    fun stopProgressTimers() {
        val p: OrderProgressListener? = progressState;
        if (p is OrderProgressPresenter2) p!!.dismissProgressDialog();
        if (p is OrderProgressPresenter) p?.dismissDialog();
    }

    /**
     * Only under OrderProgressPresenter2 does the order view show the card image.
     */
    override fun onFinished() {
        if (progressState is OrderProgressPresenter2) {
            val orderInfo: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
            bottomSheetDialogOrderInfo.showCardImage(orderInfo)
        }
    }

    /**
     * In ArrivedState2 the sheet collapses and only the presenter is updated; the tip button, the
     * order view and the map fit are skipped. In other states all of them are refreshed. The FABs
     * are rebuilt in both cases.
     */
    override fun handleServiceEvent() {
        val order: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
        if (serviceLocator.appState.state is ArrivedState2) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)

            progressState?.onOrderInfoUpdated(order)
        } else {
            updateTipButton()

            progressState?.onOrderInfoUpdated(order)
            bottomSheetDialogOrderInfo.bindOrderInfo(order)
            fitMapIfNeed()
        }
        setupBottomFabs(order)
    }

    /**
     * Acts only while searching. resultCode 2 shows a success snackbar with the chosen option
     * name; otherwise a "change_order_error" extra, if present, is shown as an error. super runs
     * in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (serviceLocator.appState.state is AutoAppState) {
            if (resultCode == 2) SnackbarHelper.showText(view, String.format(context!!.getString(R.string.frmsearchingforauto_change_order_success), serviceLocator.appState.displayDataIfCorrectState.getEstimCostInfo().getOptionname()))
            else if (data != null) data.getStringExtra("change_order_error")?.also { SnackbarHelper.showErrorText(view, it) }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun fitMapIfNeed(force: Boolean = false) {
        val currentTime: Long = System.currentTimeMillis()

        logger.log(true, "try fitMap (currentTime - lastUserTouchTime )=" + (currentTime - lastUserTouchTime))
        // With a touch at t, a call at t+4000 does nothing and a call at t+12000 refits; force
        // skips the check.
        if ((currentTime - lastUserTouchTime) > 10000 || force) {
            requestFitMap()
        }
    }

    private fun requestFitMap() {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                // Unlike the isViewDestroyed guards elsewhere, this drops a fit that arrives after
                // the fragment has stopped.
                if (!isStarted) return
                this@frmOrderProgressOnMap.onMapReady(mapboxMap)
            }
        })
    }

    /**
     * The presenter does the refit, so the align button is no longer needed and is hidden.
     */
    private fun onMapReady(mapboxMap: MapboxMap) {
        ivAlignMap.hide()
        progressState?.onMapReady(mapboxMap)
    }

    fun adjustPeekHeight() {
        // Both runnables run after layout, when heights are measured, and the visibility of
        // llPeekAutoInfoCollapsed at run time decides which one acts. For example, a 120 px search
        // row and a 40 px chevron give a 160 px peek, which also becomes the route helper's extra
        // bottom padding.
        llPeekSearch.post(object : Runnable {
            override fun run() {
                if (isViewDestroyed) return
                if (llPeekAutoInfoCollapsed.getVisibility() != View.VISIBLE) {
                    bottomSheetBehavior.setPeekHeight(llInfoSearchCollapsed.getHeight() + ivChevron.getHeight())

                    applyMapPadding(bottomSheetBehavior.getPeekHeight())
                    mapPresenter?.extraBottomPadding = bottomSheetBehavior.getPeekHeight()
                }
            }
        })

        llPeekAutoInfoCollapsed.post(object : Runnable {
            override fun run() {
                if (isViewDestroyed) return
                if (llPeekAutoInfoCollapsed.getVisibility() == View.VISIBLE) {
                    bottomSheetBehavior.setPeekHeight(llPeekAutoInfoCollapsed.getHeight() + ivChevron.getHeight())
                    applyMapPadding(bottomSheetBehavior.getPeekHeight())
                    mapPresenter?.extraBottomPadding = bottomSheetBehavior.getPeekHeight()
                }
            }
        })
    }

    /**
     * Has no effect before the map is ready, so only peek changes after onMapReady move the map's
     * bottom UI.
     */
    private fun applyMapPadding(peekHeight: Int) {
        val map: MapboxMap? = mapboxMap
        if (map != null) {
            // The bottom margin is the peek height passed through serviceLocator.pxToDp, plus 10.
            MapUtils.setBottomMargin(map.getUiSettings(), false, serviceLocator.pxToDp(peekHeight) + 10);
        }
    }

    /**
     * The result is handled in onTaskFinished under OrderChangeTask.
     */
    fun changeOrder(param: ParamReqOrderChange) {
        runTask(OrderChangeTask(param))
    }

    /**
     * The checks below are separate ifs, not else branches, and super always runs after them.
     */
    override fun onTaskFinished(id: Int, task: Runnable) {
        // A CancelOrderTask is reported once, by OrderScreenBase.onTaskFinished (super below).
        if (task is OrderChangeTask) {
            val result: ParamRespSucces? = (task as OrderChangeTask).orderChangeResult
            // No result gives a generic error snackbar, a refused change shows the server's
            // message in a dialog, and success refreshes the order from the service.
            if (result == null) {
                SnackbarHelper.showErrorResId(tvAutoInfo, R.string.app_error_common)
            } else if (!result.isSuccess()) {
                DialogHelper.showMessage(activity!!, result.getMsg())
            } else {
                runTask(ServiceRefreshTask())
            }
        }
        if (task is ServiceRefreshTask) {
            for (cardInfo: CardBindInfo in serviceLocator.settings.getListCardBinds()) {
                // The saved card changes only when a bound card matches the order's binding id.
                // Payment variant 3 (card) is saved only for an order paid by card.
                if (cardInfo.getBindingId().equals(serviceLocator.appState.displayDataIfCorrectState.getBindingid())) userInfo.setLastCardUsed(cardInfo)
            }
            if (serviceLocator.appState.displayDataIfCorrectState.isWithcardpayment()) userInfo.setLastPaymentVariant(3)
            // The user info is saved after every refresh, whether or not a card matched.
            serviceLocator.settings.setAndSaveUserInfo(userInfo)
            enqueueTask(CardBindListTask())
            // The presenter and the order view both get the refreshed order, and the card list is
            // fetched again.
            progressState?.onOrderInfoUpdated(serviceLocator.appState.displayDataIfCorrectState)

            bottomSheetDialogOrderInfo.bindOrderInfo(serviceLocator.appState.displayDataIfCorrectState)
        }
        // The card list is shown in the order view only once the list task ends.
        if (task is CardBindListTask) {
            bottomSheetDialogOrderInfo.showCardBinds(serviceLocator.appState.displayDataIfCorrectState)
        }
        // The result of requestOrderRefresh: a snackbar for approval, or a generic error.
        if (task is AutoConfirmTask) {
            if ((task as AutoConfirmTask).success) SnackbarHelper.showText(view, getString(R.string.frmautoconfirm_approved))
            else SnackbarHelper.showErrorResId(view, R.string.app_error_common)
        }
        super.onTaskFinished(id, task)
    }

    fun onEventMainThread(event: ArrivedState.Event) {
        if (progressState is OrderProgressPresenter2) autoArrived = true
        // Removing the sticky event stops it from being delivered again when a subscriber
        // registers later.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event)
    }

    fun onEventMainThread(event: AppState2.Event) {
        // Only these five states rebuild the presenter and rebind. Any other new state is ignored
        // here.
        when (event.newState) {
            is AutoAppState -> {
            }
            is ArrivedState2 -> {
            }
            is AssignedState -> {
            }
            is ArrivedState -> {
            }
            is ProgressTripState -> {
            }
            else -> return
        }
        // The previous state is passed so updateProgressState can decide whether to keep an
        // existing OrderProgressPresenter2.
        updateProgressState(event.prevState)
        val orderInfo: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
        progressState?.onOrderInfoUpdated(orderInfo)

        bottomSheetDialogOrderInfo.bindOrderInfo(orderInfo)
    }

    /**
     * The presenter is paused before the base class tears down the view.
     */
    override fun onDestroyView() {
        progressState?.onPause()

        super.onDestroyView()
        mapPresenter?.stop()
        mapPresenter = null
        markersHelper?.destroy()
        markersHelper = null
        // This runs before progressState is cleared; if the order were reversed, the open dialogs
        // would not be dismissed.
        stopProgressTimers()
        bottomSheetDialogCardChoose.dismiss()
        progressState = null
    }

    /**
     * Order info is pushed straight away only when it has estimCostInfo; otherwise a refresh runs
     * and the ServiceRefreshTask branch pushes the data later. Updates are started on every
     * resume, and stopUpdates is the public way to stop them.
     */
    override fun onResume() {
        super.onResume()
        val orderInfo: ParamRespOrderInfo = serviceLocator.appState.displayDataIfCorrectState
        if (orderInfo.getEstimCostInfo() != null) {
            progressState?.onOrderInfoUpdated(orderInfo)

            bottomSheetDialogOrderInfo.bindOrderInfo(orderInfo)
        } else {
            runTask(ServiceRefreshTask())
        }
        serviceLocator.startUpdates()

        setupBottomFabs(orderInfo)

        // Resuming refits the map whatever the touch timer says.
        requestFitMap()
    }

    /**
     * The tip dialog is dismissed in onDestroy rather than onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()
        tipsDialog?.dismiss()
    }

    /**
     * Set in onViewCreated from the card-choice dialog's layout.
     */
    lateinit var llPaymentVariant: LinearLayout

    @OnClick(R.id.btnTips)
    fun onClickBtnTips(view: View) {
        val rootView: View = layoutInflater.inflate(R.layout.choose_tips, LinearLayout(context), false)
        val radioGroup = rootView.findViewById<RadioGroup>(R.id.radioGroup)
        val tipVariants: Array<String> = getTipVariants()

        // If no variant matches the current tip, the first button stays checked.
        var checkedIndex = 0
        for (tipVar: String in tipVariants) {
            val radioButton: RadioButton = layoutInflater.inflate(R.layout.radiobutton, radioGroup, false) as RadioButton

            var s: String
            // With variants "0,5,10" in tipMode 1, the labels are the no-tip text, 5% and 10%.
            if (tipVar.toFloat() == 0f) {
                s = getString(R.string.btntips_text_none)
            } else {
                val config: ParamRespConfig = serviceLocator.settings.currentConfig
                val paybycard: PayByCardInfo = config.payByCardInfo
                if (paybycard.tipMode == 1) {
                    s = formatters.percentFormat.format(BigDecimal(tipVar).divide(BigDecimal(100)))
                } else {
                    s = formatters.formatter.formatOne(BigDecimal(tipVar))
                }
            }
            radioButton.setText(s)
            radioGroup.addView(radioButton)

            val tip: String? = serviceLocator.appState.displayDataIfCorrectState.tip
            // The comparison is numeric, so "10" matches "10.0". indexOf returns the first equal
            // string.
            if (tip != null && tipVar.toFloat() == tip.toFloat()) checkedIndex = tipVariants.indexOf(tipVar)
        }

        // Any earlier check is cleared first so that only the computed index is checked.
        radioGroup.clearCheck()
        (radioGroup.getChildAt(checkedIndex) as RadioButton).isChecked = true

        tipsDialog = AlertDialog.Builder(activity!!)
                .setView(rootView)
                .setTitle(R.string.choose_tips_title)
                .setPositiveButton(R.string.choose_tips_btn_positive, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val valueStr: String = tipVariants[getCheckedTipIndex(radioGroup)]
                        // The request carries the auth record and the order's ref id, and paramTip
                        // is the only entry it adds to the map params.
                        val change = ParamReqOrderChange(serviceLocator.settings.getAuthRec())
                        change.setRefid(serviceLocator.appState.displayDataIfCorrectState.getRefId())
                        change.getMapParams().put("paramTip", valueStr)
                        changeOrder(change)
                    }

                })
                .setNegativeButton(R.string.choose_tips_btn_negative, null)
                .show()
        tipsDialog?.show()
    }

    /**
     * Scans as many children as there are tip variants and returns the first checked one, or 0
     * when none is checked. The variants are read again from the current config.
     */
    fun getCheckedTipIndex(radioGroup: RadioGroup): Int {
        for (variant in 0 until getTipVariants().size) {
            if ((radioGroup.getChildAt(variant) as RadioButton).isChecked()) {
                return variant
            }
        }
        return 0
    }

    private fun getTipVariants(): Array<String> {
        val config: ParamRespConfig = serviceLocator.settings.currentConfig
        val paybycard: PayByCardInfo = config.getPayByCardInfo()
        val split: List<String> = paybycard.getTipVariants().split(",")
        // Only trailing empty strings are dropped: "0,5,10," gives three variants, but "0,,5"
        // keeps an empty middle entry.
        return split.dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    /**
     * The counterpart to serviceLocator.startUpdates, which onResume calls.
     */
    fun stopUpdates() {
        serviceLocator.stopUpdates()
    }

    companion object {}

    /**
     * A null auto leaves the peek text unchanged.
     */
    fun setPeekAutoInfo(auto: AutoInfo?) {
        if (auto == null) return

        tvPeekAutoInfo.setText(AutoInfoFormatter.formatMakeAndColor(auto))
        // The number row is hidden when the number is null or empty.
        if (!TextUtils.isEmpty(auto.getAuto_number())) {
            tvPeekAutoNumber.setVisibility(View.VISIBLE)
            tvPeekAutoNumber.setText(auto.getAuto_number())
        } else {
            tvPeekAutoNumber.setVisibility(View.GONE)
        }
    }

    /**
     * Rebuilds the bottom buttons from the current state. A cancel button appears in every state
     * except the trip. Outside search, an order with car info gets a rating widget with the car
     * photo, a call button and, when arrived, a going-out button.
     */
    private fun setupBottomFabs(orderInfo: ParamRespOrderInfo) {
        llBottomFabContainer.removeAllViews()
        if (serviceLocator.appState.state !is ProgressTripState) {
            llBottomFabContainer.addView(FabWithTextWidget(context!!, null).apply {
                setBtnName(context.getString(R.string.menu_ordercancel))
                setIcon(R.drawable.ic_cancel_order, null)

                setClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showCancelDialog()
                    }
                })
            })
        }

        if (serviceLocator.appState.state !is AutoAppState) {
            // With no car info the method returns before clearing the peek container, so widgets
            // from an earlier call stay in place.
            if (orderInfo.getAutoinfo() == null) return
            llPeekAutoInfoFabContainer.removeAllViews()
            val ivShowAuto: AutoInfoWidget = AutoInfoWidget(context!!, null).apply {
                setRating(orderInfo.getAutoinfo().getRating())
                setClickListener(View.OnClickListener {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                })
            }
            bottomSheetDialogOrderInfo.loadCarPhoto(ivShowAuto.ivAuto, orderInfo)
            llPeekAutoInfoFabContainer.addView(ivShowAuto);

            llPeekAutoInfoFabContainer.addView(FabWithTextWidget(context!!, null).apply {
                setBtnName(context.getString(R.string.menu_call))
                setIcon(R.drawable.ic_call, null)
                setBtnBackgroundTintList(getResources().getColor(R.color.White))

                setClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // When the config allows direct driver calls, the driver's phone is
                        // dialled; otherwise the taxi service phone is used. ACTION_DIAL opens the
                        // dialler without placing the call.
                        val intent: Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (if (serviceLocator.settings.getCurrentConfig().isDirectDriverCall()) orderInfo.getAutoinfo().getVoditel_phone() else serviceLocator.settings.getCurrentConfig().getTaxiphone())))
                        startActivity(intent)
                        serviceRegistry.reportCallDriver()
                    }

                })
            })

            // Needs both the flag set by ArrivedState.Event and the ArrivedState state.
            if (autoArrived && serviceLocator.appState.state is ArrivedState) {
                llPeekAutoInfoFabContainer.addView(FabWithTextWidget(context!!, null).apply {
                    setBtnName(context.getString(R.string.menu_already_going_out))
                    setIcon(R.drawable.ic_already_going_out, null)
                    setBtnBackgroundTintList(getResources().getColor(R.color.White))

                    setClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // After the notice the flag clears. The buttons are rebuilt without
                            // this one, and the peek height is measured again because the row
                            // changed.
                            serviceLocator.notifyGoingOut(serviceLocator.appState.displayDataIfCorrectState.getRefId())
                            autoArrived = false
                            setupBottomFabs(orderInfo)
                            adjustPeekHeight()
                        }
                    })
                })
            }
        }
    }

    /**
     * Jumps the sheet's scroll view back to the top.
     */
    fun scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * The result is shown in onTaskFinished under AutoConfirmTask.
     */
    fun requestOrderRefresh() {
        runTask(AutoConfirmTask())
    }

    // v13progress: the map helper the multi-order OrderProgress* presenters draw with
    private var markersHelper: MapWithMarkersHelper? = null

    /** Made on first use over this screen's map; null once the view is gone. */
    fun getMapHelper(): MapWithMarkersHelper? {
        // onDestroyView destroys and clears the helper, so a recreated view gets a fresh one over
        // its new mapView.
        if (markersHelper == null && !isViewDestroyed) markersHelper = MapWithMarkersHelper(mapView)
        return markersHelper
    }
}
