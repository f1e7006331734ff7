/*
 * Connects frmRedirect to its inflated layout. The constructor looks up fourteen views and stores
 * them into the activity's fields. It also attaches a listener to each of twelve drawer menu rows
 * that calls the matching menu method on the activity. Each row is kept in a field here so unbind
 * can detach its listener later. The constructor must run after the layout has been inflated under
 * source, and unbind may run only once. After unbind, the activity's view fields are null and the
 * rows no longer call back.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mapbox.mapboxsdk.maps.MapView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget;

public class frmRedirect_ViewBinding implements Unbinder {
    /**
     * Activity that receives the views. Unbind sets it to null, which is how a second unbind call
     * is detected.
     */
    private frmRedirect target;

    /**
     * Menu rows kept only so unbind can remove the listeners set in the constructor. Each is
     * assigned once there and cleared in unbind.
     */
    private View viewNewOrder;
    private View viewFavorites;
    private View viewHistory;
    private View viewBonusAccount;
    private View viewBonusInviteFriends;
    private View viewCardsInfo;
    private View viewBonusRegisterPromocode;
    private View viewCoupons;
    private View viewAboutTarrifs;
    private View viewFeedback;
    private View viewPreferences;
    private View viewExit;

    public frmRedirect_ViewBinding(final frmRedirect target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws an exception naming the quoted field if the id is absent
        // under source or the view is not of the given class. A layout change therefore fails at
        // bind time rather than showing up later as a null.
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
        target.scroll_drawer_layout = Utils.findRequiredViewAsType(source, R.id.scroll_drawer_layout, "field 'scroll_drawer_layout'", ScrollView.class);
        // Bound as a plain View without a type check, so a view of any type under this id is
        // accepted.
        target.connErrorMsg = Utils.findRequiredView(source, R.id.connErrorMsg, "field 'connErrorMsg'");
        target.llAddItems = Utils.findRequiredViewAsType(source, R.id.llAddItems, "field 'llAddItems'", LinearLayout.class);
        // Field and id names differ here: mapView comes from mapViewMain, and below
        // llAddressInfoWidget comes from llAddressInfo. Renaming either id must update these
        // lookups.
        target.mapView = Utils.findRequiredViewAsType(source, R.id.mapViewMain, "field 'mapView'", MapView.class);
        target.flMap = Utils.findRequiredViewAsType(source, R.id.flMap, "field 'flMap'", FrameLayout.class);
        target.ivCurrent = Utils.findRequiredViewAsType(source, R.id.ivCurrent, "field 'ivCurrent'", ImageView.class);
        target.ivRing = Utils.findRequiredViewAsType(source, R.id.ivRing, "field 'ivRing'", ImageView.class);
        target.fbAlignMap = Utils.findRequiredViewAsType(source, R.id.fbAlignMap, "field 'fbAlignMap'", FloatingActionButton.class);
        target.llDrawerMenuIconContainer = Utils.findRequiredViewAsType(source, R.id.llDrawerMenuIconContainer, "field 'llDrawerMenuIconContainer'", CardView.class);
        target.cardBonus = Utils.findRequiredViewAsType(source, R.id.cardBonus, "field 'cardBonus'", CardView.class);
        target.frameBonus = Utils.findRequiredViewAsType(source, R.id.frameBonus, "field 'frameBonus'", FrameLayout.class);
        target.llAddressInfoWidget = Utils.findRequiredViewAsType(source, R.id.llAddressInfo, "field 'llAddressInfoWidget'", AddressInfoFrmFromMapWidget.class);
        target.ivCurrentFromMap = Utils.findRequiredViewAsType(source, R.id.ivCurrentFromMap, "field 'ivCurrentFromMap'", ImageView.class);
        // Each menu row from here on follows the same three steps: find the row by id, remember it
        // for unbind, and attach a listener that calls the activity's handler with no arguments.
        view = Utils.findRequiredView(source, R.id.liNewOrder, "method 'menuNewOrderClick'");
        viewNewOrder = view;
        // The debouncing listener drops a click that arrives before the main thread has re-enabled
        // clicks after the previous one. That flag is shared by every such listener, so a fast
        // double tap across two rows runs only the first handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuNewOrderClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liFavorites, "method 'menuFavoritesClick'");
        viewFavorites = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuFavoritesClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liHistory, "method 'menuTripHistoryClick'");
        viewHistory = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuTripHistoryClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liBonusAccount, "method 'menuBonusAccountClick'");
        viewBonusAccount = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuBonusAccountClick();
            }
        });
        // The handler on the activity is spelled menuBonusIviteFriendClick. The quoted text is
        // used only in the lookup's error message.
        view = Utils.findRequiredView(source, R.id.liBonusInviteFriends, "method 'menuBonusIviteFriendClick'");
        viewBonusInviteFriends = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuBonusIviteFriendClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liCardsInfo, "method 'menuCardsInfoClick'");
        viewCardsInfo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuCardsInfoClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liBonusRegisterPromocode, "method 'menuBonusRegisterPromocodeClick'");
        viewBonusRegisterPromocode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuBonusRegisterPromocodeClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liCoupons, "method 'menuCouponsClick'");
        viewCoupons = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuCouponsClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liAboutTarrifs, "method 'menuAboutTarrifsClick'");
        viewAboutTarrifs = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuAboutTarrifsClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liFeedback, "method 'menuFeedbackClick'");
        viewFeedback = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuFeedbackClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liPreferences, "method 'menuPreferencesClick'");
        viewPreferences = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuPreferencesClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.liExit, "method 'menuExitClick'");
        viewExit = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.menuExitClick();
            }
        });
    }

    @Override
    public void unbind() {
        // Copies the target to a local and clears the field first, so a repeated unbind finds null
        // and throws instead of clearing twice.
        frmRedirect target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears the activity's view fields so it no longer holds the views. Any activity code
        // that reads them afterwards gets null.
        target.drawerLayout = null;
        target.scroll_drawer_layout = null;
        target.connErrorMsg = null;
        target.llAddItems = null;
        target.mapView = null;
        target.flMap = null;
        target.ivCurrent = null;
        target.ivRing = null;
        target.fbAlignMap = null;
        target.llDrawerMenuIconContainer = null;
        target.cardBonus = null;
        target.frameBonus = null;
        target.llAddressInfoWidget = null;
        target.ivCurrentFromMap = null;

        // The listeners capture the activity, so each is removed before the row reference is
        // dropped. This stops the view tree from keeping the activity reachable.
        viewNewOrder.setOnClickListener(null);
        viewNewOrder = null;
        viewFavorites.setOnClickListener(null);
        viewFavorites = null;
        viewHistory.setOnClickListener(null);
        viewHistory = null;
        viewBonusAccount.setOnClickListener(null);
        viewBonusAccount = null;
        viewBonusInviteFriends.setOnClickListener(null);
        viewBonusInviteFriends = null;
        viewCardsInfo.setOnClickListener(null);
        viewCardsInfo = null;
        viewBonusRegisterPromocode.setOnClickListener(null);
        viewBonusRegisterPromocode = null;
        viewCoupons.setOnClickListener(null);
        viewCoupons = null;
        viewAboutTarrifs.setOnClickListener(null);
        viewAboutTarrifs = null;
        viewFeedback.setOnClickListener(null);
        viewFeedback = null;
        viewPreferences.setOnClickListener(null);
        viewPreferences = null;
        viewExit.setOnClickListener(null);
        viewExit = null;
    }
}
