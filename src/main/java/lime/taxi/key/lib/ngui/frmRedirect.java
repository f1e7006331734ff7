/*
 * Runs the client's main screen: it hosts a map view and a side drawer, and swaps the fragment in
 * fragment_content to match the AppState2 state read from the service. redirectToForm is the
 * central step, called from onCreate, onStart and onNewIntent; it starts another activity,
 * finishes, or replaces the state fragment under the back-stack name "top", and lastState stops it
 * redoing work when the state is unchanged. Drawer items are rebuilt from the current config when
 * the drawer opens or closes, when the back stack changes and on event callbacks. While resumed, a
 * handler checks for connection loss once a second, and the bonus or coupon bar over the map is
 * built lazily from the same config.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mapbox.mapboxsdk.maps.MapView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.ngui.address.AddressDisplay;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.ngui.orderprogress.frmOrderProgressOnMap;
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget;
import lime.taxi.key.lib.service.state.ActiveOrderState;
import lime.taxi.key.lib.service.state.AppState;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.service.state.AssignedState;
import lime.taxi.key.lib.service.state.AutoAppState;
import lime.taxi.key.lib.service.state.ComposingOrderState;
import lime.taxi.key.lib.service.state.ProgressTripState;
import lime.taxi.key.lib.service.state.RegisteringState;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.key.lib.utils.MapUtils;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.UrlAddInfo;

/**
 * Главная Activity: держит карту и drawer-меню и переключает фрагменты
 * в зависимости от текущего состояния приложения.
 */
public class frmRedirect extends BaseActivity implements MapScreen, BonusBarHost {

    /**
     * The logger is fetched once per activity instance through AppLogger.getInstance and shared by
     * every method here.
     */
    private AppLogger log = AppLogger.getInstance();

    /**
     * Views below are filled by ButterKnife.bind in onCreate, so they are null until that call and
     * must not be touched earlier.
     */
    @BindView(R.id.mapViewMain)
    MapView mapView;

    @BindView(R.id.llAddressInfo)
    AddressInfoFrmFromMapWidget llAddressInfoWidget;

    @BindView(R.id.ivCurrent)
    ImageView ivCurrent;

    @BindView(R.id.flMap)
    FrameLayout flMap;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    /**
     * Created in onCreate after binding; it needs the bound drawerLayout, and its open and closed
     * callbacks both lead to refreshDrawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    @BindView(R.id.ivRing)
    ImageView ivRing;

    @BindView(R.id.ivCurrentFromMap)
    ImageView ivCurrentFromMap;
    @BindView(R.id.connErrorMsg)
    View connErrorMsg;
    @BindView(R.id.llAddItems)
    LinearLayout llAddItems;

    /**
     * The handler is created on the main thread with the activity, so connErrorChecker posts back
     * to the main thread. The checker runs first from onResume, then reposts itself every 1000 ms;
     * onPause clears every pending callback on this handler, which ends the loop until the next
     * resume.
     */
    private Handler handler = new Handler();
    // раз в секунду показывает/прячет сообщение о потере связи
    Runnable connErrorChecker = new Runnable() {
        @Override
        public void run() {
            // The check stops the loop and avoids touching views of a finished activity if a post
            // is still delivered after destruction.
            if (isDestroyed()) {
                return;
            }
            if (getService().isConnectionLost()) {
                connErrorMsg.setVisibility(View.VISIBLE);
            } else {
                connErrorMsg.setVisibility(View.GONE);
            }
            // The checker reposts itself rather than looping, so each call schedules exactly one
            // follow-up; a second direct call to run() would start a second parallel chain until
            // onPause clears them.
            handler.postDelayed(this, 1000);
        }
    };

    @BindView(R.id.fbAlignMap)
    FloatingActionButton fbAlignMap;

    @BindView(R.id.llDrawerMenuIconContainer)
    android.support.v7.widget.CardView llDrawerMenuIconContainer;

    @BindView(R.id.frameBonus)
    FrameLayout frameBonus;

    @BindView(R.id.cardBonus)
    CardView cardBonus;

    @BindView(R.id.scroll_drawer_layout)
    ScrollView scroll_drawer_layout;

    /**
     * After onLoadingChanged, at most one of bonusBar and couponBar is non-null; creating one sets
     * the other to null and empties frameBonus first.
     */
    private BonusBarController bonusBar;
    private CouponBarController couponBar;

    /**
     * Sets the layout and window flags, binds views, wires the drawer, routes to the state screen,
     * then starts the map. Order matters: binding must come before the drawer toggle and the
     * margins, and mapView.onCreate must receive the same savedInstanceState for the map to
     * restore itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmredirect );
        // On Lollipop and later the layout draws under the status bar, which is why
        // applyStatusBarMargins later pushes views down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        ButterKnife.bind(this, this);

        // Переключалка drawer-а и кнопки назад в action bar.
        drawerToggle = new ActionBarDrawerToggle(
                this,  /* host Activity */
                drawerLayout,  /* DrawerLayout object */
                0,
                0
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                refreshDrawer();

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshDrawer();

            }
        };
        // syncState aligns the hamburger indicator with the drawer's current open or closed state
        // after creation.
        drawerToggle.syncState();


        drawerLayout.setDrawerListener(drawerToggle);

        // ну и редирект в подходящий фреймлейаут
        AppState2 state = getService().getAppState();
        log.debug("frmRedirect savedInstanceState="+savedInstanceState+", state="+state.getState());
        // Restored in EXIT state: the back stack is cleared and the state machine is restarted
        // instead of routing, so an exited app comes back as a fresh run. Any other state goes
        // straight to redirectToForm; onStart will call it again, but lastState makes that second
        // call return early if the state is the same.
        if (state.getState() == state.EXIT) {
            log.debug("frmRedirect restored within EXIT state. Emulating standard app run...");
            // Clear the whole back stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Reset state
            getService().getAppState().restart();
        } else {
            // just redirect to the form for the current state
            redirectToForm(false);
        }

        // листенер изменений бэкстэка
        getSupportFragmentManager().addOnBackStackChangedListener(fragmentListener);
        // MapView needs its lifecycle forwarded by the host; the matching onStart, onResume,
        // onPause, onStop and onLowMemory calls are made in the overrides below.
        mapView.onCreate(savedInstanceState);

        llDrawerMenuIconContainer.setOnClickListener((View v) -> {
            drawerLayout.openDrawer(Gravity.LEFT);
        });

        frameBonus.setOnClickListener((View v) -> {openBonusOrCoupons();});

        // Runs after binding because it reads and changes the layout params of bound views.
        applyStatusBarMargins();

    }

    /**
     * Adds the status bar height as the top margin of the drawer scroll view, the menu icon card
     * and the bonus card, keeping their other margins. Each view's params must already be
     * MarginLayoutParams or the cast throws; requestLayout makes the new margin take effect.
     */
    private void applyStatusBarMargins() {
        ViewGroup.MarginLayoutParams s = (ViewGroup.MarginLayoutParams) scroll_drawer_layout.getLayoutParams();
        s.setMargins(s.leftMargin, getService().getStatusBarHeight(), s.rightMargin, s.bottomMargin);
        scroll_drawer_layout.requestLayout();

        ViewGroup.MarginLayoutParams s2 = (ViewGroup.MarginLayoutParams) llDrawerMenuIconContainer.getLayoutParams();
        s2.setMargins(s2.leftMargin, getService().getStatusBarHeight(), s2.rightMargin, s2.bottomMargin);
        llDrawerMenuIconContainer.requestLayout();

        ViewGroup.MarginLayoutParams s3 = (ViewGroup.MarginLayoutParams) cardBonus.getLayoutParams();
        s3.setMargins(s3.leftMargin, getService().getStatusBarHeight(), s3.rightMargin, s3.bottomMargin);
        cardBonus.requestLayout();
    }

    /**
     * Bonus wins over coupons: with both enabled only the bonus dialog opens, and with neither
     * enabled a click does nothing.
     */
    private void openBonusOrCoupons() {
        if (getService().getSettings().getCurrentConfig().isBonusEnabled()) {

            BonusDialogs.onBonusClicked(this);
        } else if (getService().getSettings().getCurrentConfig().isCouponEnabled()) {
            showFragment(frmChoosePayment.newInstance(false));

        }
    }

    /**
     * Each resume refreshes the drawer, restarts the connection checker, may open the promo code
     * screen and resumes the map. Only while the state is an ActiveOrderState is the service's
     * scheduleRefresh called with 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDrawer();
        connErrorChecker.run();
        if (getService().getAppState().getState() instanceof ActiveOrderState) {
            getService().scheduleRefresh(0);
        }
        openPromoCodeIfNeeded();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every callback and message of this handler, which stops the
        // connErrorChecker chain started in onResume.
        handler.removeCallbacksAndMessages(null);
        mapView.onPause();
    }

    /**
     * Routes again on every start, so a state change that happened while the activity was stopped
     * is applied when it becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        redirectToForm(false);
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Opens the promo code activity when the state is composing, auto, assigned or trip in
     * progress, bonus or coupons are enabled, and a promo code is stored. It runs on every
     * onResume and checks only that the stored code is non-null.
     */
    private void openPromoCodeIfNeeded() {
        AppState2 state = getService().getAppState();
        if ((state.getState() instanceof ComposingOrderState) || (state.getState() instanceof AutoAppState)
                || (state.getState() instanceof AssignedState) || (state.getState() instanceof ProgressTripState)
                ) {
            Settings settings = getService().getSettings();
            if (settings.getCurrentConfig().isBonusEnabled() || settings.getCurrentConfig().isCouponEnabled()) {
                // check promo code input
                if (settings.getPromoCode() != null) {
                    // show promo code screen
                    Intent intent = new Intent(this, frmInputPromoCode.class);
                    startActivity(intent);
                }
            }
        }
    }


    /**
     * Asks for confirmation before a new order; only the positive button calls createOrder(false),
     * and cancel leaves the state untouched.
     */
    @OnClick(R.id.liNewOrder)
    public void menuNewOrderClick() {
        // Close drawer
        drawerLayout.closeDrawers();

        // In ORDER_ADDRESS the "not work" description is shown; any other state gets the other
        // message.
        int messageResId = getService().getAppState().getState() == getService().getAppState().ORDER_ADDRESS ? R.string.app_asknewordernotwork_desc : R.string.app_askneworderwork_desc;

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_askneworder_title)
                .setMessage(messageResId)
                .setPositiveButton(R.string.app_askneworder_yes_btn, (DialogInterface dialog, int which) -> {
                    getService().getAppState().createOrder(false);
                })
                .setNegativeButton(R.string.app_cancel, null)
                .show();
    }

    /**
     * Unlike the other menu items, favorites are pushed with the back-stack name
     * "favorite_address", so they can be popped back to by name through popBackStackTo.
     */
    @OnClick(R.id.liFavorites)
    void menuFavoritesClick() {
        replaceFragment(frmFavoriteAddress.newInstance(), "favorite_address");
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liHistory)
    void menuTripHistoryClick() {
        showFragment(new TripHistoryFragment());
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liBonusAccount)
    void menuBonusAccountClick() {
        BonusDialogs.onBonusClicked(this);
        drawerLayout.closeDrawers();
    }


    @OnClick(R.id.liBonusInviteFriends)
    void menuBonusIviteFriendClick() {
        startInviteFriends();
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liCardsInfo)
    void menuCardsInfoClick() {
        showFragment(frmChoosePayment.newInstance(false));
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liBonusRegisterPromocode)
    void menuBonusRegisterPromocodeClick() {
        startPromoCodeActivity();
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liCoupons)
    void menuCouponsClick() {
        showFragment(frmChoosePayment.newInstance(false));
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liAboutTarrifs)
    void menuAboutTarrifsClick() {
        drawerLayout.closeDrawers();

        // With no tariffs URL in the config the drawer still closes but nothing opens.
        if (getService().getSettings().getCurrentConfig().getUrl_abouttarrifs() != null) {
            showFragment(BrowserFragment.newInstance(
                    getString(R.string.frmredirect_abouttarifs),
                    getService().getSettings().getCurrentConfig().getUrl_abouttarrifs()
                    ));
        }

    }

    @OnClick(R.id.liFeedback)
    void menuFeedbackClick() {
        showFragment(TripHistoryFragment.Companion.newInstance());
        drawerLayout.closeDrawers();
    }

    @OnClick(R.id.liPreferences)
    void menuPreferencesClick() {
        showFragment(new frmPrefs());
        drawerLayout.closeDrawers();
    }

    /**
     * The drawer closes first; exit() moves the state machine, and the EXIT branch of
     * redirectToForm then finishes the activity.
     */
    @OnClick(R.id.liExit)
    void menuExitClick() {
        drawerLayout.closeDrawers();
        getService().getAppState().exit();
    }

    private void startInviteFriends() {
        Intent intent = new Intent(this, frmInviteFriends.class);
        startActivity(intent);
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the back-stack listener added in onCreate so the fragment manager stops calling
        // refreshDrawer on this destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(fragmentListener);
        MapUtils.releaseMap(mapView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with extras can force routing; without extras, or without "flag_forced",
        // force is false and an unchanged state is skipped.
        redirectToForm(intent.getExtras() != null ? intent.getBooleanExtra("flag_forced", false) : false);
    }


    private void startPromoCodeActivity() {
        Intent intent = new Intent(this, frmInputPromoCode.class);
        startActivity(intent);
        drawerLayout.closeDrawers();
    }

    /**
     * Last state routed by redirectToForm; it is compared by reference against the state instance
     * the service returns.
     */
    private AppState lastState=null;

    /**
     * Routes to the screen for the current state. Unless forced, an unchanged state returns at
     * once. FIRST_RUN, REGISTER and WRONG_API start their own activity with clear-top and
     * single-top flags; EXIT finishes. For other states a fragment is built only when the current
     * one in fragment_content has a different class.
     */
    private void redirectToForm(boolean force) {
        AppState2 state = getService().getAppState();
        AppState st = state.getState();

        log.log(true, "call redirectToForm, oldState = "+ lastState +", state = "+st);
        // lastState is updated before any routing, so a forced call or a new state is remembered
        // even when it only starts another activity.
        if (!force && lastState != null && lastState == st) {
            return;
        }
        lastState = st;
        // Each activity-launching branch returns immediately, so no fragment transaction happens
        // for these states.
        if (st == state.FIRST_RUN) {
            Intent intent = new Intent(this, FirstRunActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        if (st == state.REGISTER) {
            Intent intent = new Intent(this, frmRegister.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        if (st == state.WRONG_API) {
            Intent intent = new Intent(this, WrongApiVersionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        if (st == state.EXIT) {
            finish();
            return;
        }
        // новый фрагмент создаётся только если текущий не того же класса
        BaseFragment newFragment = null;
        // The fragment now shown decides whether a replacement is needed. For example, going from
        // ORDER_ACTIVE to ORDER_ASSIGNED keeps frmOrderProgressOnMap in place, since both states
        // map to that class, and newFragment stays null.
        Fragment old = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        boolean animate=true;

        // The state checks compare against distinct state fields, so at most one branch applies
        // per call; a state with no branch here leaves newFragment null and the screen unchanged.
        if (st == state.ORDER_ADDRESS && (old == null || old.getClass() != OrderAddressFragment.class)) {
            newFragment = OrderAddressFragment.newInstance();
        }
        if (st == state.ORDER_ACTIVE && (old == null || old.getClass() != frmOrderProgressOnMap.class)) {
            newFragment = new frmOrderProgressOnMap();
        }
        if ((st == state.ORDER_ASSIGNED || st == state.AUTO_CONFIRM) && (old == null || old.getClass() != frmOrderProgressOnMap.class)) {
            newFragment = new frmOrderProgressOnMap();
        }
        if ((st == state.ORDER_PROGRESS || st == state.ORDER_PROGRESS_TRIP) && (old == null || old.getClass() != frmOrderProgressOnMap.class)) {
            newFragment = new frmOrderProgressOnMap();
        }
        // AUTO_PAYMENT shows the wait screen only when order info exists and reports automatic
        // payment; null info or any other payment state falls back to the progress-on-map
        // fragment.
        if (st == state.AUTO_PAYMENT) {
            ParamRespOrderInfo info = getService().getAppState().getOrderInfo();
            if (info != null && info.isStatePaymentAutomatic()) {
                if (old == null || old.getClass() != AutoPaymentWaitFragment.class) {
                    newFragment = new AutoPaymentWaitFragment();
                }
            } else {
                if (old == null || old.getClass() != frmOrderProgressOnMap.class) {
                    newFragment = new frmOrderProgressOnMap();
                }
            }
        }
        if (st == state.CHECK_TRIP && (old == null || old.getClass() != frmCheckTrip.class)) {
            newFragment = new frmCheckTrip();
        }
        if (st == state.CHECK_TRIP_ASK_PAYMENT && (old == null || old.getClass() != frmCheckTripAskPayment.class)) {
            newFragment = new frmCheckTripAskPayment();
        }
        // Only the payment success screen is switched in without the slide animation.
        if (st == state.CHECK_TRIP_PAYMENT_SUCCESS && (old == null || old.getClass() != frmCheckTripPaymentSuccess.class)) {
            newFragment = new frmCheckTripPaymentSuccess();
            animate=false;
        }
        if (st == state.CANCEL_ORDER && (old == null || old.getClass() != CancelOrderFragment.class)) {
            newFragment = new CancelOrderFragment();
        }


        log.debug("oldFragment="+old+", newFragment="+newFragment);

        // Нашли фрагмент, на который нужно сменить текущий
        if (newFragment != null) {
            // Очистить весь бэкстэк.
            getSupportFragmentManager().popBackStack("top", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The pop of "top" inclusive just before removes the previous state fragment and
            // everything pushed above it, then the new fragment is pushed under the same name, so
            // only one "top" entry exists at the base of the stack.
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_content, newFragment)
                    .addToBackStack("top");

            // No animation for the first fragment, when fragment_content was empty, or when
            // animate was cleared for the payment success screen.
            if (animate && old != null) {
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
            }
            // commitAllowingStateLoss lets the transaction run even after the activity's state has
            // been saved, as can happen from onNewIntent or onStart, instead of throwing
            // IllegalStateException.
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * The drawer toggle gets the item first while its indicator is enabled. Otherwise the home
     * button pops one entry only when more than one exists, so the base "top" entry is never
     * popped from here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Если обрабатываем нажатие на кнопку drawer (хэмбургер), пропускаем это событие в открытие drawer-а!
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 1){
            if (getSupportFragmentManager().popBackStackImmediate()){
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A BaseFragment whose isBackHandled returns true has consumed back and nothing else happens.
     * Otherwise, with more than one back-stack entry one entry is popped; with one or none the
     * state machine's exit is called instead of emptying fragment_content.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        boolean handled = false;
        if (current instanceof BaseFragment) {
            // handle back, else default pop from backstack
            handled = !((BaseFragment) current).isBackHandled();
        } else {
            handled = true;
        }

        if (handled) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1){
                getSupportFragmentManager().popBackStack();
            } else {
                // exit app
                getService().getAppState().exit();
            }
        }

    }

    /**
     * Rebuilds the drawer after every back-stack change, including the state transactions of
     * redirectToForm and the pushes from menu items.
     */
    private FragmentManager.OnBackStackChangedListener fragmentListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            refreshDrawer();
        }
    };

    private void refreshDrawer() {
        updateDrawerItems();

    }

    /**
     * Shows or hides drawer items from the current config each time it runs, reading the config
     * again for each check.
     */
    public void updateDrawerItems() {
        DisplayFormats formatters = getService().getSettings().getFormatters();

        // Bonus items
        ListItemWidget liBonusAccount = (ListItemWidget) drawerLayout.findViewById(R.id.liBonusAccount);
        ListItemWidget liBonusInviteFriends = (ListItemWidget) drawerLayout.findViewById(R.id.liBonusInviteFriends);
        ListItemWidget liBonusRegisterPromocode = (ListItemWidget) drawerLayout.findViewById(R.id.liBonusRegisterPromocode);
        View vDividerBonus = drawerLayout.findViewById(R.id.vDividerBonus);
        // With bonus enabled the balance line is formatted from the client's bonus sum, and invite
        // and promo code items appear only when a bonus info ref exists.
        if (getService().getSettings().getCurrentConfig().isBonusEnabled()) {
            liBonusAccount.setFirstLine(String.format(getString(R.string.menu_bonus_balance), formatters.formatter.formatOne(getService().getSettings().getCurrentConfig().getClientInfo().getBonusSum())));
            liBonusAccount.setVisibility(View.VISIBLE);
            if (getService().getSettings().getCurrentConfig().getBonusInfoRef() != null) {
                liBonusInviteFriends.setVisibility(View.VISIBLE);
                liBonusRegisterPromocode.setVisibility(View.VISIBLE);
            } else {
                liBonusInviteFriends.setVisibility(View.GONE);
                liBonusRegisterPromocode.setVisibility(View.GONE);
            }
            vDividerBonus.setVisibility(View.VISIBLE);
        } else {
            if (getService().getSettings().getCurrentConfig().isCouponEnabled()) {
                // show Invite Friends anyway
                liBonusInviteFriends.setVisibility(View.VISIBLE);
            } else {
                liBonusAccount.setVisibility(View.GONE);
                liBonusInviteFriends.setVisibility(View.GONE);
                vDividerBonus.setVisibility(View.GONE);
            }
            liBonusRegisterPromocode.setVisibility(View.GONE);
            if (getService().getSettings().getCurrentConfig().getBonusInfoRef() != null) {
                liBonusInviteFriends.setVisibility(View.VISIBLE);
            } else {
                liBonusInviteFriends.setVisibility(View.GONE);
            }
        }
        // Runs after the bonus block, so enabled coupons hide the bonus account item even when
        // bonus is also enabled.
        if (getService().getSettings().getCurrentConfig().isCouponEnabled()) {
            liBonusAccount.setVisibility(View.GONE);
        }

        // Cards
        ListItemWidget liCardInfo = (ListItemWidget) drawerLayout.findViewById(R.id.liCardsInfo);
        // The cards item depends only on whether pay-by-card info is present in the config.
        if (getService().getSettings().getCurrentConfig().getPayByCardInfo() != null) {
            liCardInfo.setVisibility(View.VISIBLE);
        } else {
            liCardInfo.setVisibility(View.GONE);
        }

        // Coupons
        ListItemWidget liCoupons = (ListItemWidget) drawerLayout.findViewById(R.id.liCoupons);
        if (getService().getSettings().getCurrentConfig().isCouponEnabled()) {
            liCoupons.setVisibility(View.VISIBLE);
        } else {
            liCoupons.setVisibility(View.GONE);
        }

        // dynamic menu items
        if ((getService().getSettings().getCurrentConfig().getUrlAddInfoList() != null) && (getService().getSettings().getCurrentConfig().getUrlAddInfoList().size() > 0)) {
            // The container is emptied before adding, so repeated refreshes with a non-empty list
            // rebuild the items instead of duplicating them.
            llAddItems.removeAllViews();
            for (UrlAddInfo urlInfo : getService().getSettings().getCurrentConfig().getUrlAddInfoList()) {
                // Each config URL becomes one item whose subtitle is its name; the lambda captures
                // urlInfo, so each click opens its own URL in the in-app browser fragment.
                ListItemWidget liUrlMenu = ListItemWidget.create(this, new AddressDisplay() {
                    @Override
                    public String getTitle() {
                        return "";
                    }

                    @Override
                    public String getSubtitle() {
                        return urlInfo.getName();
                    }

                    @Override
                    public String getDetail() {
                        return null;
                    }

                    @Override
                    public Integer getIconRes() {
                        return null;
                    }


                });
                liUrlMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // переход на внутренний браузер
                        BrowserFragment newFragment = BrowserFragment.newInstance(
                                urlInfo.getName(), urlInfo.getUrl());
                        showFragment(newFragment);
                        drawerLayout.closeDrawers();
                    }
                });
                int c=getResources().getColor(R.color.theme_text_secondary);
                liUrlMenu.setFirstLineTextColor(c);
                llAddItems.addView(liUrlMenu);
            }
        }
    }

    /**
     * Uses greenrobot EventBus onEventMainThread naming, so it runs on the main thread; the sticky
     * event is removed after the snackbar so the registration message is not shown again.
     */
    public void onEventMainThread(RegisteringState.StateEvent ev) {
        showRegistrationComplete();
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(ev);
    }

    public void onEventMainThread(ComposingOrderData.ComposingOrderChangedEvent ev) {
        // A change to the order being composed is passed to the ORDER_ADDRESS state object before
        // the drawer refresh.
        getService().getAppState().ORDER_ADDRESS.onOrderChanged();

        refreshDrawer();
    }

    public void onEventMainThread(Settings.CurrentConfigChangedEvent ev) {
        refreshDrawer();
    }

    private void showRegistrationComplete() {
        SnackbarHelper.showResId(drawerLayout, R.string.register_complete_succ);
    }

    /**
     * Pushes a fragment with no back-stack name, so it can be popped by back but not targeted by
     * name.
     */
    public void showFragment(Fragment newFragment) {
        replaceFragment(newFragment, null);
    }

    /**
     * Replaces the fragment_content fragment with slide animations and adds it to the back stack
     * under tag; commit here, unlike redirectToForm, is not allowed after the state has been
     * saved.
     */
    public void replaceFragment(Fragment newFragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit)
                .replace(R.id.fragment_content, newFragment)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Walks the back stack from the bottom looking for "frmMain". If found it pops down to that
     * entry and keeps it; if the last index is reached without a match it pops to "top", keeping
     * the state fragment, and pushes a new main fragment named "frmMain". With an empty back stack
     * the loop does not run and nothing happens.
     */
    public void popToMainScreen() {
        FragmentManager fm = getSupportFragmentManager();

        // вернуться к главному экрану, если он есть в бэкстэке, иначе открыть его заново
        for (int i=0;i<fm.getBackStackEntryCount();i++) {
            if ("frmMain".equals(fm.getBackStackEntryAt(i).getName())) {
                fm.popBackStack("frmMain", 0);
                break;
            }
            if (i == fm.getBackStackEntryCount() - 1) {
                fm.popBackStack("top",0);
                replaceFragment(OrderMainFragment.Companion.newInstance(), "frmMain");
                break;
            }
        }
    }

    /**
     * Flag 0 pops entries above the named one and keeps it; an unknown tag pops nothing.
     */
    public void popBackStackTo(String tag) {
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    /**
     * Static: clears pending static fields of the address, main and favorites fragments, so it
     * works without any instance of this activity.
     */
    public static void resetSingletons() {
        OrderAddressFragment.Factory.setPendingSelection(null);
        OrderMainFragment.Companion.setPendingRequest(null);
        frmFavoriteAddress.pendingDialog=null;
    }

    // ==== BonusBarHost ====

    @Override
    public MapView getMapView() {
        // These host getters return the ButterKnife-bound views, which are available only after
        // onCreate has bound them.
        return mapView;
    }

    @Override
    public FrameLayout getMapContainer() {
        return flMap;
    }

    @Override
    public ImageView getLocationImage() {
        return ivCurrent;
    }

    @Override
    public ImageView getZoomInImage() {
        return ivRing;
    }

    @Override
    public FloatingActionButton getActionButton() {
        return fbAlignMap;
    }

    @Override
    public AddressInfoFrmFromMapWidget getAddressWidget() {
        return llAddressInfoWidget;
    }

    @Override
    public ImageView getBackImage() {
        return ivCurrentFromMap;
    }

    /**
     * step is a View visibility value: it shows or hides the menu icon, and the drawer is unlocked
     * only for VISIBLE and locked closed for INVISIBLE or GONE.
     */
    @Override
    public void onStepSelected(int step) {
        llDrawerMenuIconContainer.setVisibility(step);
        if (step == View.VISIBLE) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    /**
     * Coupons take precedence over bonus. The matching controller is created once and reused;
     * switching from bonus to coupon, for example, empties frameBonus, builds a
     * CouponBarController and drops the bonus one, and later calls just update it with isLoading.
     * With neither enabled the bar is hidden.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

        ParamRespConfig config = getService().getSettings().getCurrentConfig();
        if (config.isCouponEnabled()) {
            onStepChanged(android.view.View.VISIBLE);
            if (couponBar == null) {
                frameBonus.removeAllViews();
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                couponBar = new CouponBarController(this, vi, frameBonus);
                bonusBar= null;
            }
            couponBar.updateCoupon(isLoading);
        } else if(config.isBonusEnabled()) {
            onStepChanged(android.view.View.VISIBLE);
            if (bonusBar == null) {
                frameBonus.removeAllViews();
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                bonusBar = new BonusBarController(this, vi, frameBonus);
                couponBar = null;
            }
            bonusBar.updateBonus(isLoading);
        } else  {
            onStepChanged(android.view.View.GONE);
        }

    }

    /**
     * Sets frameBonus visibility directly from step, which must be one of the View visibility
     * constants.
     */
    @Override
    public void onStepChanged(int step) {
        frameBonus.setVisibility(step);
    }
}
