/*
 * Fills payment option rows and a card picker menu, and keeps the stored payment choice consistent
 * with the session. The fill methods set an icon and a first line, then decide the second line in
 * order, so later steps overwrite earlier ones. Coupon and card checks read shared state held by
 * the Session singleton: the settings, the current config, and the order being composed.
 * validatePaymentVariant and clearInvalidCoupon may modify that state, and validatePaymentVariant
 * also saves the user info.
 */
package lime.taxi.key.lib.ngui.map;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.widgets.PayItemWidget;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;

public class PayTypeHelper {

    public static void fillCardItem(ListItemWidget itemView, CardBindInfo info, CouponInfo coupon) {
        itemView.setIcon(itemView.getResources().getDrawable(R.drawable.credit_card));
        itemView.setFirstLine(itemView.getResources().getString(R.string.pay_by_card, info.formattedPan()));
        // The passed card is checked against the cards currently stored in settings, matched by
        // binding id. An unknown binding gets a "not exists" line, and a stored but expired card
        // gets an "expired" line. A valid stored card leaves the second line untouched.
        CardBindInfo currentCardInfo = Session.getInstance().getSettings().getCardByBindingId(info.getBindingId());
        if (currentCardInfo != null) {
            if (currentCardInfo.expired()) {
                itemView.setSecondLine(itemView.getResources().getString(R.string.card_expired));
            }
        } else {
            itemView.setSecondLine(itemView.getResources().getString(R.string.card_not_exists));
        }
    }

    public static void fillCardItemWithCoupon(PayItemWidget itemView, CardBindInfo info, CouponInfo coupon) {
        itemView.setIcon(itemView.getResources().getDrawable(R.drawable.credit_card));
        itemView.setFirstLine(itemView.getResources().getString(R.string.pay_by_card, info.formattedPanSmall()));
        // The coupon line is written first so that the card status below can replace it. An
        // expired or missing card outranks the coupon text.
        if (coupon != null) {
            showCouponNominal(itemView, coupon);
        } else {
            showNoCouponHint(itemView);
        }
        CardBindInfo currentCardInfo = Session.getInstance().getSettings().getCardByBindingId(info.getBindingId());
        if (currentCardInfo != null) {
            if (currentCardInfo.expired()) {
                itemView.setSecondLine(itemView.getResources().getString(R.string.card_expired));
            }
        } else {
            itemView.setSecondLine(itemView.getResources().getString(R.string.card_not_exists));
        }
    }

    public static void fillCashItem(PayItemWidget itemView, CouponInfo coupon) {
        itemView.setIcon(itemView.getResources().getDrawable(R.drawable.cash));
        itemView.setFirstLine(itemView.getResources().getString(R.string.cash));
        if (coupon != null) {
            showCouponNominal(itemView, coupon);
        } else {
            showNoCouponHint(itemView);
        }
    }

    private static void showCouponNominal(PayItemWidget itemView, CouponInfo coupon) {
        // The coupon nominal is formatted with the session's shared formatter before being put
        // into the string resource.
        DisplayFormats forms = Session.getInstance().getSettings().getFormatters();
        itemView.setSecondLine(
                itemView.getResources().getString(R.string.choosed_coupon_nominal,
                        forms.formatter.formatOne(coupon.getNominal())));
    }

    public static void fillContractItem(PayItemWidget itemView, ParamRespCheckOrder checkOrder) {
        itemView.setIcon(itemView.getResources().getDrawable(R.drawable.ic_work_grey600_24dp));
        itemView.setFirstLine(checkOrder.getPredlagdogovorname());
        // The default contract line is replaced by the server's comment when the contract offer is
        // flagged as blocked.
        itemView.setSecondLine(itemView.getResources().getString(R.string.pay_under_contract));
        if (checkOrder.getPredlagdogovorblock()) {
            itemView.setSecondLine(checkOrder.getPredlagdogovorcomment());
        }
    }

    /**
     * Writes a hint only when coupons are enabled. Otherwise the second line keeps whatever it
     * had.
     */
    private static void showNoCouponHint(PayItemWidget itemView) {
        Session ssn = Session.getInstance();
        ComposingOrderData composingOrderData = ssn.getAppState().COMPOSINGORDER.getComposingOrderData();
        if (ssn.getSettings().getCurrentConfig().isCouponEnabled()) {
            // A stale coupon id is dropped first, so that a coupon missing from the config does
            // not count as a chosen coupon.
            clearInvalidCoupon();
            // The "without coupon" hint needs at least one configured coupon, no chosen coupon,
            // and a last payment variant other than 2.
            if (ssn.getSettings().getCurrentConfig().getCouponList().size() > 0 && composingOrderData.getCouponId() == null
                    && ssn.getSettings().getUserInfo().getLastPaymentVariant() != 2) {
                itemView.setSecondLine(itemView.getResources().getString(R.string.without_coupon));
            }
        }
    }

    /**
     * Builds a support menu with one entry per bound card and an optional add-card entry. The
     * caller attaches the result with getMenu.
     */
    public static class CardMenuBuilder {
        private final Context context;
        private final android.support.v7.view.menu.MenuBuilder menu;

        public CardMenuBuilder(Context context) {
            this.context = context;
            menu = new android.support.v7.view.menu.MenuBuilder(context);
        }

        public void addCardItems(List<CardBindInfo> cardBinds, CardSelectListener selectListener) {
            for (CardBindInfo card: cardBinds) {
                // Each card gets its own listener object. setCard stores the card and returns the
                // listener, so every item keeps the card of its own iteration.
                MenuItem.OnMenuItemClickListener cardItemListener = new MenuItem.OnMenuItemClickListener() {
                    public CardBindInfo card;

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // An expired card is not passed to the listener. The user sees a long
                        // toast, and false reports the click as not handled.
                        if(!card.expired()){
                            selectListener.onCardSelected(card);
                            return true;
                        }else {
                            Toast.makeText(context, context.getString(R.string.paytypehelper_cardexpirederror), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }

                    public MenuItem.OnMenuItemClickListener setCard(CardBindInfo card) {
                        this.card = card;
                        return this;
                    }
                }.setCard(card);
                addMenuItem(menu, card.formattedPan(), R.drawable.credit_card).setOnMenuItemClickListener(cardItemListener);
            }
        }

        public void addAddCardItem(MenuItem.OnMenuItemClickListener addListener) {
            addMenuItem(menu, context.getString(R.string.paytypehelper_addcard), R.drawable.ic_plus).setOnMenuItemClickListener(addListener);
        }

        private MenuItem addMenuItem(android.support.v7.view.menu.MenuBuilder menu, String title, int iconResId) {
            // Each icon is wrapped, so the tint applies to the wrapper for this item only.
            android.support.v7.graphics.drawable.DrawableWrapper cardIcon = new android.support.v7.graphics.drawable.DrawableWrapper(context.getResources().getDrawable(iconResId));
            cardIcon.setTint(context.getResources().getColor(R.color.theme_text_secondary));
            // SRC_IN paints the icon's shape entirely in the secondary text color and keeps its
            // transparency.
            cardIcon.setTintMode(PorterDuff.Mode.SRC_IN);
            MenuItem cardItem = menu.add(title).setIcon(cardIcon);
            return cardItem;
        }

        public android.support.v7.view.menu.MenuBuilder getMenu() {
            return menu;
        }

        public interface CardSelectListener {
            void onCardSelected(CardBindInfo card);
        }
    }


    /**
     * Corrects the stored payment variant and always saves the user info, even when nothing
     * changed. Variant 1 serves as the fallback in every case.
     */
    public static void validatePaymentVariant() {
        UserInfo user = Session.getInstance().getSettings().getUserInfo();
        ComposingOrderData cord = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();

        // Variant 3 needs a last used card that is still among the bound cards, matched by binding
        // id. With no card, or a card that is no longer bound, the variant falls back to 1 and the
        // card is cleared.
        if (
                (user.getLastPaymentVariant() == 3
                        && user.getLastCardUsed() != null
                        && !containsCard(Session.getInstance().getSettings().getListCardBinds(), user.getLastCardUsed()))
                ||
                (user.getLastPaymentVariant() == 3
                        && user.getLastCardUsed() == null)
                ) {
            user.setLastPaymentVariant(1);
            user.setLastCardUsed(null);
        }
        // Variant 2 falls back to 1 only when a check order exists and offers no contract id. With
        // no check order yet, variant 2 is kept.
        if (user.getLastPaymentVariant() == 2
                && cord.getRespCheckOrder() != null && cord.getRespCheckOrder().getPredlagdogovorid() == null) {
            user.setLastPaymentVariant(1);
        }
        // Example: a user with variant 0 passes the first two checks unchanged and ends up with
        // variant 1.
        if (user.getLastPaymentVariant() == 0) {
            user.setLastPaymentVariant(1);
        }
        Session.getInstance().getSettings().setAndSaveUserInfo(user);
    }

    /**
     * Returns true on the first card with an equal binding id, and false for an empty list.
     */
    private static boolean containsCard(List<CardBindInfo> cardBinds, CardBindInfo cardInfo) {
        for (CardBindInfo card: cardBinds) {
            if (card.getBindingId().equals(cardInfo.getBindingId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the chosen coupon id when no coupon in the current config has an equal index (compared
     * as numbers: the index is an Integer, the id a Long). Coupons with a null index never match.
     */
    public static void clearInvalidCoupon() {
        ComposingOrderData composingOrderData = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();
        Long couponId = composingOrderData.getCouponId();
        if (couponId != null) {
            boolean found = false;
            for (CouponInfo coupon: Session.getInstance().getSettings().getCurrentConfig().getCouponList()) {
                // The index is widened to long before comparing. For example, index 7 matches
                // coupon id 7L.
                if (coupon.getIdx() != null && coupon.getIdx().longValue() == couponId) {
                    found = true;
                }
            }
            if (!found) {
                composingOrderData.setCouponId(null);
            }
        }
    }
}
