/*
 * Builds the payment-method popup menu, fills payment widgets for card, cash and contract, and
 * repairs the saved payment choice before an order is composed. Payment variants are ints in
 * UserInfo: 2 maps to contract, 3 to card, and everything else to cash, with 0 treated as unset
 * and replaced by 1. The card checks compare against the bound cards in the session settings, and
 * the coupon hint clears a stale coupon id before deciding what to show.
 */
package lime.taxi.key.lib.ngui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.widget.Toast;

import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v4.content.ContextCompat;

import lime.taxi.key.lib.format.DisplayFormats;

import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.widgets.PayItemWidget;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;

public class PayTypeHelper {

    /**
     * Collects items into its own MenuBuilder. The caller adds the card items and the add-card
     * item, then takes the finished menu from getMenu.
     */
    public static class PayTypeMenuBuilder
    {
        private final Context context;
        private final MenuBuilder menu;

        @SuppressLint("RestrictedApi")
        public PayTypeMenuBuilder(Context context){
            this.context = context;
            menu = new MenuBuilder(context);
        }

        /**
         * Wraps the icon and tints it with SRC_IN, so the icon keeps its shape and alpha while its
         * colour becomes the secondary text colour.
         */
        @SuppressLint("RestrictedApi")
        private MenuItem createMenuItem(MenuBuilder menu, String title, int iconId){
            final DrawableWrapper wrappedIcon = new DrawableWrapper(ContextCompat.getDrawable(context, iconId));
            wrappedIcon.setTint(ContextCompat.getColor(menu.getContext(), R.color.theme_text_secondary));
            wrappedIcon.setTintMode(PorterDuff.Mode.SRC_IN);
            return menu.add(title).setIcon(wrappedIcon);
        }

        public interface CardItemClickListener{
            void onCardSelected(CardBindInfo info);
        }

        public void addCardItems(List<CardBindInfo> cards, CardItemClickListener onCardItemClickListener){
            for(CardBindInfo info:cards) {
                // The bind call stores each card in its own listener instance, so every menu item
                // reports the card it was created for.
                MenuItem.OnMenuItemClickListener bindedListener=new MenuItem.OnMenuItemClickListener() {

                    CardBindInfo cardInfo;

                    public MenuItem.OnMenuItemClickListener bind(CardBindInfo info){
                        cardInfo = info;
                        return this;
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // An expired card shows a toast and returns false without calling the
                        // callback.
                        if(cardInfo.expired()) {
                            Toast.makeText(context, context.getString(R.string.paytypehelper_cardexpirederror), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        onCardItemClickListener.onCardSelected(cardInfo);
                        return true;
                    }
                }.bind(info);
                createMenuItem(menu, info.formattedPan(), R.drawable.credit_card).setOnMenuItemClickListener(bindedListener);
            }
        }

        public void addAddCardItem(MenuItem.OnMenuItemClickListener listener){
            createMenuItem(menu, context.getString(R.string.paytypehelper_addcard), R.drawable.ic_plus).setOnMenuItemClickListener(listener);
        }

        public MenuBuilder getMenu(){
            return menu;
        }
    }


    /**
     * The coupon step sets the second line first. The card status check below may then overwrite
     * it, so an expired or missing card message takes precedence over the coupon text.
     */
    public static void setCardPayment(PayItemWidget payItemWidget, CardBindInfo cardBindInfo, CouponInfo coupon, ComposingOrderData orderData) {
        payItemWidget.setIcon(ContextCompat.getDrawable(payItemWidget.getContext(), R.drawable.credit_card));
        payItemWidget.setFirstLine(payItemWidget.getResources().getString(R.string.pay_by_card, cardBindInfo.formattedPanSmall()));

        if (coupon != null) {
            setCouponPayment(payItemWidget, coupon);
        } else {
            setCouponHint(payItemWidget, orderData);
        }

        // Looks the card up by binding id in the saved settings. A card that is no longer saved
        // shows card_not_exists even though it was passed in.
        CardBindInfo card = Session.getInstance().getSettings().getCardByBindingId(cardBindInfo.getBindingId());
        if (card != null) {
            if (card.expired()) {
                payItemWidget.setSecondLine(payItemWidget.getResources().getString(R.string.card_expired));
            }
        } else {
            payItemWidget.setSecondLine(payItemWidget.getResources().getString(R.string.card_not_exists));
        }
    }

    private static void setCouponPayment(PayItemWidget payItemWidget, CouponInfo coupon) {
        // The coupon nominal is formatted with the session's formatters.
        DisplayFormats fmt = Session.getInstance().getSettings().getFormatters();
        payItemWidget.setSecondLine(payItemWidget.getResources().getString(R.string.choosed_coupon_nominal, fmt.formatter.formatOne(coupon.getNominal())));
    }

    /**
     * Same card status logic as setCardPayment, but it shows the full PAN and ignores the coupon.
     * For a valid card the second line is left untouched.
     */
    public static void fillCardListItem(ListItemWidget listItemWidget, CardBindInfo cardBindInfo, CouponInfo coupon) {
        listItemWidget.setIcon(ContextCompat.getDrawable(listItemWidget.getContext(), R.drawable.credit_card));
        listItemWidget.setFirstLine(listItemWidget.getResources().getString(R.string.pay_by_card, cardBindInfo.formattedPan()));

        CardBindInfo card = Session.getInstance().getSettings().getCardByBindingId(cardBindInfo.getBindingId());
        if (card != null) {
            if (card.expired()) {
                listItemWidget.setSecondLine(listItemWidget.getResources().getString(R.string.card_expired));
            }
        } else {
            listItemWidget.setSecondLine(listItemWidget.getResources().getString(R.string.card_not_exists));
        }
    }

    /**
     * Clears the order's coupon id when no coupon in the current config has the same idx. Coupons
     * with a null idx are skipped, and a null coupon id is left alone.
     */
    public static void clearInvalidCoupon(ComposingOrderData orderData) {
        Long couponId = orderData.getCouponId();

        if (couponId != null) {
            boolean found = false;
            for (CouponInfo c : Session.getInstance().getSettings().getCurrentConfig().getCouponList()) {
                if (c.getIdx() != null && c.getIdx().longValue() == couponId) {
                    found = true;
                }
            }
            if (!found) {
                orderData.setCouponId(null);
            }
        }
    }

    public static void setCashPayment(PayItemWidget payItemWidget, CouponInfo coupon, ComposingOrderData orderData) {
        payItemWidget.setIcon(ContextCompat.getDrawable(payItemWidget.getContext(), R.drawable.cash));
        payItemWidget.setFirstLine(payItemWidget.getResources().getString(R.string.cash));

        if (coupon != null) {
            setCouponPayment(payItemWidget, coupon);
        } else {
            setCouponHint(payItemWidget, orderData);
        }
    }

    /**
     * Does nothing unless coupons are enabled. A stale coupon id is cleared first so that it
     * counts as "no coupon". The without-coupon line is then shown only when coupons exist, none
     * is chosen, and the last variant is not contract (2).
     */
    private static void setCouponHint(PayItemWidget payItemWidget, ComposingOrderData orderData) {
        Session app = Session.getInstance();
        if (app.getSettings().getCurrentConfig().isCouponEnabled()) {

            PayTypeHelper.clearInvalidCoupon(orderData);

            // /!\ Тут нужно проверять que CURRENT conf
            if (!app.getSettings().getCurrentConfig().getCouponList().isEmpty() && orderData.getCouponId() == null) {
                if (app.getSettings().getUserInfo().getLastPaymentVariant() != 2) {
                    payItemWidget.setSecondLine(payItemWidget.getResources().getString(R.string.without_coupon));
                }
            }
        }
    }

    public static void resolvePaymentType(ComposingOrderData orderData) {
        UserInfo userInfo = Session.getInstance().getSettings().getUserInfo();

        // fall back to cash if the last used card is missing or no longer bound
        if ((userInfo.getLastPaymentVariant() == 3
                && userInfo.getLastCardUsed() != null
                && !PayTypeHelper.containsCard(Session.getInstance().getSettings().getListCardBinds(), userInfo.getLastCardUsed()))
                || (userInfo.getLastPaymentVariant() == 3
                && userInfo.getLastCardUsed() == null)) {
            // Together, the two branches of the condition mean: card (3) is chosen but there is no
            // usable last card, either none is set or it is missing from the bound list.
            userInfo.setLastPaymentVariant(1);
            userInfo.setLastCardUsed(null);
        }

        // Если выбрана оплата по договору, но возможность оплаты исчезла, то перейти по-умолчанию на нал
        if (userInfo.getLastPaymentVariant() == 2
                && orderData.getRespCheckOrder() != null
                && orderData.getRespCheckOrder().getPredlagdogovorid() == null) {
            // With no check-order response yet, contract stays selected. Only a response whose
            // contract id is null forces cash.
            userInfo.setLastPaymentVariant(1);
        }

        if (userInfo.getLastPaymentVariant() == 0) {
            // set cash as default payment type
            userInfo.setLastPaymentVariant(1);
        }

        // Saved before the payment type is derived, so the corrected variant is what gets persisted and used.
        Session.getInstance().getSettings().setAndSaveUserInfo(userInfo);

        // Variant 2 builds a contract payment and 3 builds a card payment with the bonus flag, the
        // coupon and the last card. Any other value, which after the steps above is 1, builds a
        // cash payment with the bonus flag and the coupon.
        orderData.setPaymentType(userInfo.getLastPaymentVariant() == 2 ? new lime.taxi.key.lib.comm.payment.PaymentTypeContract() : userInfo.getLastPaymentVariant() == 3 ? new lime.taxi.key.lib.comm.payment.PaymentTypeCard(orderData.getWithbonus(), orderData.getCouponId(), userInfo.getLastCardUsed()) : new lime.taxi.key.lib.comm.payment.PaymentTypeCash(orderData.getWithbonus(), orderData.getCouponId()));
    }

    /**
     * The second line defaults to the pay-under-contract text and is replaced by the contract's
     * comment when the contract is blocked.
     */
    public static void setContractPayment(PayItemWidget payItemWidget, ParamRespCheckOrder respCheckOrder) {
        payItemWidget.setIcon(ContextCompat.getDrawable(payItemWidget.getContext(), R.drawable.ic_work_grey600_24dp));
        payItemWidget.setFirstLine(respCheckOrder.getPredlagdogovorname());
        payItemWidget.setSecondLine(payItemWidget.getResources().getString(R.string.pay_under_contract));
        if (respCheckOrder.getPredlagdogovorblock()) {
            payItemWidget.setSecondLine(respCheckOrder.getPredlagdogovorcomment());
        }
    }

    /**
     * Cards are matched by binding id with equals, not by object identity.
     */
    private static boolean containsCard(List<CardBindInfo> cards, CardBindInfo cardBindInfo) {
        for (CardBindInfo c : cards) {
            if (c.getBindingId().equals(cardBindInfo.getBindingId())) {
                return true;
            }
        }
        return false;
    }
}
