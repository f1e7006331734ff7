/*
 * Shows a screen where the user picks how to pay for the order being composed (cash, a contract
 * offered by the last order check, or a bound card) and which coupon to apply, then writes the
 * choice into the composing order data and the saved user info. onCreateView reads the arguments
 * and caches the order data, user info and config. onResume rebuilds both lists and starts a short
 * check. Every list row carries a tag that the shared click listeners use to tell what was tapped.
 * Background tasks report back through onTaskFinished, which refreshes the lists, reports card
 * deletion results, and after an estimate either opens a coupon error screen or closes the
 * fragment.
 */
package lime.taxi.key.lib.ngui.choosepayment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.comm.payment.PaymentTypeCard;
import lime.taxi.key.lib.comm.payment.PaymentTypeCash;
import lime.taxi.key.lib.comm.payment.PaymentTypeContract;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.ngui.BaseFragment;
import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.RegisterCardFragment;
import lime.taxi.key.lib.ngui.frmErrorChooseCoupon;
import lime.taxi.key.lib.ngui.frmInputPromoCode;
import lime.taxi.key.lib.ngui.frmInviteFriends;
import lime.taxi.key.lib.ngui.map.PayTypeHelper;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.ComposingOrderState;
import lime.taxi.key.lib.service.task.CardBindListTask;
import lime.taxi.key.lib.service.task.CardDeleteTask;
import lime.taxi.key.lib.service.task.EstimateWaitTask;
import lime.taxi.key.lib.service.task.ShortCheckTask;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ResponseErrorInfo;

public class frmChoosePayment extends BaseFragment {

    /**
     * Request code used when starting the coupon error screen; onActivityResult matches it again
     * to handle that screen's result.
     */
    private final int requestCode = 1;

    @BindView(R.id.llPaymentVariant) LinearLayout llPaymentVariant;
    @BindView(R.id.llCoupons) LinearLayout llCoupons;
    @BindView(R.id.tvCoupon) TextView tvCoupon;
    @BindView(R.id.tvTitle) TextView tvTitle;
    @BindView(R.id.llBack) LinearLayout llBack;

    /**
     * onCreateView reads this arguments bundle back, so it expects the fragment to be created
     * through this factory.
     */
    public static frmChoosePayment newInstance(boolean isCloseWhenChoose) {
        frmChoosePayment frmChoosePayment = new frmChoosePayment();
        Bundle args = new Bundle();
        args.putBoolean("is_close_when_choose", isCloseWhenChoose);
        frmChoosePayment.setArguments(args);
        return frmChoosePayment;
    }

    /**
     * Backing list for the coupon rows; refreshCoupons clears and refills it on every call, so no
     * rows carry over from an earlier refresh.
     */
    private List<CouponInfo> coupons = new ArrayList<>();
    private boolean closeWhenChoose; //после выбора значения закрывать форму

    /**
     * These three are fetched once in onCreateView and reused by every row builder and listener.
     * The coupon enable flag and bonus reference come from this config snapshot, while
     * refreshCoupons and refreshPaymentVariants read the coupon list and card payment info from
     * the current settings on each call.
     */
    private ComposingOrderData orderData;
    private UserInfo userInfo;
    private ParamRespConfig config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frmchoosepayment, container, false);
        ButterKnife.bind(this, rootView);

        Bundle bundle = getArguments();
        // If the key is absent the flag keeps its default of false, so the fragment stays open
        // after a choice.
        if (bundle.containsKey("is_close_when_choose")) {
            closeWhenChoose = bundle.getBoolean("is_close_when_choose", false);
        }

        // The card list is requested only on first creation; after recreation from saved state,
        // onResume rebuilds the rows from the bindings already held in settings.
        if (savedInstanceState == null) {
            enqueueTask(new CardBindListTask()); //обновим платежную информацию
        }

        orderData = getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData();
        userInfo = getServiceLocator().getSettings().getUserInfo();
        config = getServiceLocator().getSettings().getCurrentConfig();

        // With coupons disabled the section stays hidden, and refreshCoupons skips building coupon
        // rows as well.
        if (!config.isCouponEnabled()) {
            llCoupons.setVisibility(View.GONE);
            tvCoupon.setVisibility(View.GONE);
        }

        tvTitle.setText(getTitle());

        llBack.setOnClickListener(v -> popBackStack());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are rebuilt every time the fragment becomes visible, so coupons added on the
        // promo code or invite screens appear on return. The short check may refresh the coupons
        // again once it finishes.
        refreshPaymentVariants();
        refreshCoupons();
        enqueueTask(new ShortCheckTask());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Settings.CardBindListChangedEvent event) {
        refreshPaymentVariants();
    }

    public String getTitle() {
        return getString(R.string.frmchoosepayment_title);
    }

    /**
     * Rows are rebuilt from scratch in a fixed order: cash, the offered contract (only when the
     * last check response has a contract id), the bound cards, then the add-card action when the
     * config has card payment info. validatePaymentVariant runs before any row reads the user
     * info.
     */
    protected void refreshPaymentVariants() {
        llPaymentVariant.removeAllViews();
        PayTypeHelper.validatePaymentVariant();
        llPaymentVariant.addView(createCashItem());
        if (orderData.getRespCheckOrder() != null && orderData.getRespCheckOrder().getPredlagdogovorid() != null)
            llPaymentVariant.addView(createContractItem());

        List<CardBindInfo> cardBinds = getServiceLocator().getSettings().getListCardBinds();
        // Cards are ordered by plain string comparison of their formatted PAN, so the order is
        // stable across refreshes.
        Collections.sort(cardBinds, new Comparator<CardBindInfo>() {
            @Override
            public int compare(CardBindInfo lhs, CardBindInfo rhs) {
                return lhs.formattedPan().compareTo(rhs.formattedPan());
            }
        });
        for (CardBindInfo cardInfo : cardBinds) {
            final ListItemWidget cardItem = createCardItem(cardInfo);
            llPaymentVariant.addView(cardItem);
        }

        //если возможно привязывать карту
        if (getServiceLocator().getSettings().getCurrentConfig().getPayByCardInfo() != null) {
            llPaymentVariant.addView(createAddCardItem());
        }
    }

    /**
     * The cash row has no tag, and paymentClickListener treats a null tag as cash. It shows the
     * check mark for a last variant of 1 or 0, so a user who never chose a variant sees cash
     * selected, but only while an order is being composed.
     */
    private ListItemWidget createCashItem() {
        ListItemWidget cashItem = new ListItemWidget(getActivity(), null);
        if ((userInfo.getLastPaymentVariant() == 1 || userInfo.getLastPaymentVariant() == 0) &&
                getServiceLocator().getAppState().getState() instanceof ComposingOrderState ) {
            cashItem.setChevronIcon(getResources().getDrawable(R.drawable.ic_check));
            cashItem.setIvChevronColorFilter(getResources().getColor(R.color.theme_accent));
        } else
            cashItem.setChevronIcon(null);
        cashItem.setFirstLine(getResources().getString(R.string.cash));
        cashItem.setOnClickListener(paymentClickListener);
        cashItem.setIcon(getResources().getDrawable(R.drawable.cash));
        return cashItem;
    }

    /**
     * Called only when the check response carries a contract id. The row is tagged with that id,
     * which paymentClickListener recognises as an Integer tag meaning contract; a check mark
     * appears for last variant 2.
     */
    private ListItemWidget createContractItem () {
        ListItemWidget contractItem = new ListItemWidget (getActivity(), null);
        if (userInfo.getLastPaymentVariant() == 2 && getServiceLocator().getAppState().getState() instanceof ComposingOrderState) {
            contractItem.setChevronIcon(getResources().getDrawable(R.drawable.ic_check));
            contractItem.setIvChevronColorFilter(getResources().getColor(R.color.theme_accent));
        } else
            contractItem.setChevronIcon(null);
        contractItem.setFirstLine(orderData.getRespCheckOrder().getPredlagdogovorname());
        contractItem.setSecondLine(getResources().getString(R.string.pay_under_contract));
        contractItem.setOnClickListener(paymentClickListener);
        contractItem.setTag(orderData.getRespCheckOrder().getPredlagdogovorid());
        contractItem.setIcon(getResources().getDrawable(R.drawable.ic_work_grey600_24dp));
        return contractItem;
    }

    /**
     * The row is tagged with its CardBindInfo, which both the payment click and the delete
     * long-press read back. The check mark needs last variant 3 and a last used card with the same
     * binding id. When the order data has no card, the chevron is left as the widget created it.
     */
    private ListItemWidget createCardItem(CardBindInfo cardInfo) {
        ListItemWidget card = new ListItemWidget(getActivity(), null);
        card.setFirstLine(cardInfo.formattedPan());
        card.setOnLongClickListener(cardLongClickListener);
        card.setOnClickListener(paymentClickListener);
        if (orderData.getCard() != null) {
            if (userInfo.getLastPaymentVariant() == 3 &&
                    userInfo.getLastCardUsed() != null &&
                    userInfo.getLastCardUsed().getBindingId().equals(cardInfo.getBindingId()) &&
                    getServiceLocator().getAppState().getState() instanceof ComposingOrderState) {
                card.setChevronIcon(getResources().getDrawable(R.drawable.ic_check));
                card.setIvChevronColorFilter(getResources().getColor(R.color.theme_accent));
            } else
                card.setChevronIcon(null);
        }
        card.setIcon(getResources().getDrawable(R.drawable.credit_card));
        card.setTag(cardInfo);
        return card;
    }

    private ListItemWidget createAddCardItem() {
        final ListItemWidget addCardItem = createActionItem(getResources().getString(R.string.paytypehelper_addcard));
        addCardItem.setOnClickListener(addCardClickListener);
        return addCardItem;
    }

    /**
     * Common style for action rows: accent-colored text, no icon, no chevron and no tag. Callers
     * must attach their own listener, because paymentClickListener would read the missing tag as
     * cash.
     */
    private ListItemWidget createActionItem(String text) {
        ListItemWidget actionItem = new ListItemWidget(getActivity(), null);
        actionItem.setFirstLine(text);
        actionItem.setChevronIcon(null);
        actionItem.setIcon(null);
        actionItem.setFirstLineTextColor(getResources().getColor(R.color.theme_accent));
        return actionItem;
    }

    /**
     * A long-press asks for confirmation and then runs CardDeleteTask for the card stored in the
     * row's tag. Returning true consumes the long click, so the normal payment click does not also
     * fire.
     */
    private View.OnLongClickListener cardLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.question_delete_card))
                    .setPositiveButton(R.string.dialog_button_delete,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runTask(new CardDeleteTask((CardBindInfo) v.getTag()));
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }
    };

    /**
     * One listener serves every payment row and chooses the variant by tag type. Example: tapping
     * a card row tagged with a CardBindInfo stores variant 3 and sets a PaymentTypeCard that keeps
     * the current bonus flag and coupon id.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Settings settings = getServiceLocator().getSettings();

            // Taps are ignored unless the app is composing an order; outside that state, rows also
            // show no check marks.
            if (!(getServiceLocator().getAppState().getState() instanceof ComposingOrderState))
                return;

            //нажатие на наличные
            if (v.getTag() == null) {
                userInfo.setLastPaymentVariant(1);
                orderData.setPaymentType(new PaymentTypeCash(orderData.getWithbonus(), orderData.getCouponId()));
            }
            //нажатие на договор
            if (v.getTag() instanceof Integer) {
                userInfo.setLastPaymentVariant(2);
                orderData.setPaymentType(new PaymentTypeContract());
            }
            //нажатие на карту
            if (v.getTag() instanceof CardBindInfo) {
                userInfo.setLastPaymentVariant(3);
                orderData.setPaymentType(new PaymentTypeCard(orderData.getWithbonus(), orderData.getCouponId(), (CardBindInfo)v.getTag()));
            }
            // The payment type is set before saveCardSelection runs, so the last used card is
            // whatever card the order data reports after this change.
            settings.setAndSaveUserInfo(userInfo); //текущий вариант оплаты
            saveCardSelection();

            // Rebuilding moves the check mark to the tapped row. A cost estimate is requested only
            // when the order has none yet.
            refreshPaymentVariants(); //обновить набор методов оплаты
            if(orderData.getEstimCostInfo() == null) {
                runTask(new EstimateWaitTask());
            }
        }
    };

    private View.OnClickListener couponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(getServiceLocator().getAppState().getState() instanceof ComposingOrderState))
                return;

            // Coupons are refused while the last variant is 2 (contract). The placeholder row has
            // a null idx, so tapping it sets the coupon id to null and removes the coupon.
            if (userInfo.getLastPaymentVariant() != 2) {
                Integer couponIdx = ((CouponInfo) v.getTag()).getIdx();
                Long couponId = couponIdx == null ? null : couponIdx.longValue();
                orderData.setCouponId(couponId);
                refreshCoupons();
                if (orderData.getEstimCostInfo() == null) {
                    runTask(new EstimateWaitTask());
                }
            } else
                SnackbarHelper.showResId(getView(), R.string.not_allowed_coupon_with_contract);
        }
    };


    private View.OnClickListener addCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Не может быть null - у нас высчитывается visibility
            RegisterCardFragment.showConfirmDialog(frmChoosePayment.this, null );
        }
    };

    /**
     * Handles results of every task this fragment starts. The task type decides the follow-up, and
     * the base class is always called last.
     */
    @Override
    public void onTaskFinished(int taskid, Runnable task) {

        if (task instanceof CardDeleteTask) {
            CardDeleteTask cardTask = (CardDeleteTask)task;
            // The payment type falls back to cash whether or not the deletion succeeded, keeping
            // the current bonus flag and coupon id.
            if (orderData != null)
                orderData.setPaymentType(new PaymentTypeCash(orderData.getWithbonus(), orderData.getCouponId()));
            if (cardTask.response != null && cardTask.response.isSuccess()) {
                SnackbarHelper.showResId(getView(), R.string.card_delete_success);
                refreshPaymentVariants();
            } else
                SnackbarHelper.showErrorResId(getView(), R.string.card_delete_error);
        }

        if (task instanceof CardBindListTask) {
            refreshPaymentVariants();
        }

        if (task instanceof EstimateWaitTask) {
            // A timed-out estimate shows only a generic error; the fragment stays open and the
            // coupons are not refreshed.
            if (((EstimateWaitTask) task).timedOut)
                SnackbarHelper.showResId(getView(), R.string.app_error_common);
            else {
                // The coupon error check runs only when the check response has errors and a coupon
                // is selected. Without a selected coupon, the fragment closes if asked to close
                // after a choice.
                if (orderData != null && orderData.getRespCheckOrder() != null && !orderData.getRespCheckOrder().getResponseErrorInfoList().isEmpty()
                        && orderData.getCouponId() != null) {
                    boolean frmCouponShown = false;
                    // коды "01" и "02" - ошибки выбранного купона
                    for (ResponseErrorInfo error : orderData.getRespCheckOrder().getResponseErrorInfoList()) {
                        // Only the first matching error opens the error screen; the break stops
                        // the loop so at most one screen is started.
                        if (error.getCode().equals("01") || error.getCode().equals("02")) {
                            frmCouponShown = true;
                            Intent intent = new Intent(getContext(), frmErrorChooseCoupon.class);
                            intent.putExtra("title", error.getTitle() == null ? "" : error.getTitle());
                            // Line breaks are removed from the message, and a missing title is
                            // sent as an empty string.
                            intent.putExtra("message", error.getMessage().replace("\n", ""));
                            startActivityForResult(intent, requestCode);
                            break;
                        }
                    }
                    // After a coupon error the coupon is cleared and the fragment stays open, so
                    // onActivityResult can act on the error screen's answer. With no coupon error
                    // it closes if asked to.
                    if (frmCouponShown) {
                        orderData.setCouponId(null);
                        getServiceLocator().getSettings().setAndSaveUserInfo(userInfo);
                    } else if (closeWhenChoose)
                        popBackStack();
                } else if (closeWhenChoose)
                    popBackStack();
                // Runs after every estimate that did not time out, so a coupon cleared above loses
                // its check mark.
                refreshCoupons();
            }
        }

        if (task instanceof ShortCheckTask) {
            // Coupons are refreshed only when the short check reports true.
            if (((ShortCheckTask) task).shortCheckResult)
                refreshCoupons();
        }

        super.onTaskFinished(taskid, task);
    }

    /**
     * Handles the answer from the coupon error screen, matched by requestCode. Result 2 starts the
     * add-card confirmation through the same listener as the add-card row; result 3 backs out of
     * the hosting activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // проверяем код запроса
        if (requestCode == this.requestCode)
        {
            // проверяем результат
            if (resultCode == 2)
                addCardClickListener.onClick(getView());
            if (resultCode == 3)
                getActivity().onBackPressed();
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A placeholder coupon with a null idx. Selecting it clears the order's coupon, and
     * createCouponItem draws it with a cancel icon and its name only.
     */
    private CouponInfo createEmptyCoupon () {
        CouponInfo couponInfo = new CouponInfo();
        couponInfo.setIdx(null);
        couponInfo.setName(getString(R.string.coupon_not_selected));
        return couponInfo;
    }

    /**
     * clearInvalidCoupon runs before the list is reloaded. The coupon list is copied from the
     * current config, sorted by CouponInfo's own ordering, and rendered, followed by the promo
     * code and how-to rows when the config has a bonus reference.
     */
    private void refreshCoupons() {
        PayTypeHelper.clearInvalidCoupon();
        coupons.clear();
        coupons.addAll(getServiceLocator().getSettings().getCurrentConfig().getCouponList());
        if (config.isCouponEnabled()) {
            Collections.sort(coupons, new Comparator<CouponInfo>() {
                @Override
                public int compare(CouponInfo o1, CouponInfo o2) {
                    return o1.compareTo(o2);
                }
            });
            // The "not selected" row is added only when at least one coupon exists, so an empty
            // coupon list shows no rows besides the action rows.
            if (coupons.size() > 0)
                coupons.add(0, createEmptyCoupon());  //если есть, то добавляем кнопочку для скидывания купона

            llCoupons.removeAllViews();
            for (CouponInfo coupon : coupons)
                llCoupons.addView(createCouponItem(coupon));
            if (config.getBonusInfoRef() != null) {
                llCoupons.addView(createPromoCodeItem());
                llCoupons.addView(createHowToGetCouponItem());
            }
        }
    }

    /**
     * Builds one coupon row titled with the formatted nominal and the name. The second line shows
     * the expiry date, and it switches to the error color when expiry is near.
     */
    private ListItemWidget createCouponItem(CouponInfo couponInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        DisplayFormats formatters = Session.getInstance().getSettings().getFormatters();
        ListItemWidget couponItem = new ListItemWidget(getActivity(), null);
        couponItem.setFirstLine(formatters.formatter.formatOne(couponInfo.getNominal()
        ) + ". " + couponInfo.getName());
        couponItem.setOnClickListener(couponClickListener);
        // The check mark shows when both the row idx and the order's coupon id are null (the
        // placeholder with no coupon chosen), or when they are equal, for example idx 5 and coupon
        // id 5L.
        if (getServiceLocator().getAppState().getState() instanceof ComposingOrderState &&
                (couponInfo.getIdx() == null && orderData.getCouponId() == null ||
                 (couponInfo.getIdx() != null && orderData.getCouponId() != null &&
                 couponInfo.getIdx().longValue() == orderData.getCouponId()))) {

            couponItem.setChevronIcon(getResources().getDrawable(R.drawable.ic_check));
            couponItem.setIvChevronColorFilter(getResources().getColor(R.color.theme_accent));
        } else
            couponItem.setChevronIcon(null);

        if (couponInfo.getIdx() != null) {
            couponItem.setIcon(getResources().getDrawable(R.drawable.ic_gift));
            if (couponInfo.getDateEnd() != null)
                couponItem.setSecondLine(getResources().getString(R.string.coupon_best_before, sdf.format(couponInfo.getDateEnd())));
        } else {
            couponItem.setIcon(getResources().getDrawable(R.drawable.ic_cancel));
            // For the placeholder, the nominal-prefixed first line set above is replaced by the
            // plain name.
            couponItem.setFirstLine(couponInfo.getName());
        }

        try {
            if (couponInfo.getDateEnd() != null) {
                // Formatting and re-parsing with a day-only pattern cuts both dates to the start
                // of their day in the default time zone, so diff counts calendar days. For
                // example, an end date three days ahead at 10:00 with now at 23:00 gives 3, not 2.
                Date couponDate = sdf.parse(sdf.format(couponInfo.getDateEnd()));
                Date nowDate = sdf.parse(sdf.format(new Date()));
                // разница в днях
                int diff = (int) ((couponDate.getTime() - nowDate.getTime()) / 86400000L);
                // Below the threshold from resources, the second line is replaced with a days-left
                // notice plus the expiry date in the error color. An expired coupon gives a
                // negative diff and also takes this branch.
                if (diff < getResources().getInteger(R.integer.days_before_expiry_coupon)) {
                    couponItem.setSecondLineTextColor(getResources().getColor(R.color.theme_text_color_error));
                    couponItem.setSecondLine(getResources().getString(R.string.coupon_expires_through, String.valueOf(diff))
                            + " " + getResources().getString(R.string.coupon_best_before, sdf.format(couponInfo.getDateEnd())));
                }
            } else
                couponItem.setSecondLineTextColor(getResources().getColor(R.color.theme_primary));
        } catch (ParseException e) {
            // A parse failure is only logged, and the row is still tagged and returned.
            AppLogger.getInstance().error("frmCouponWidget parse", e);
        }
        couponItem.setTag(couponInfo);
        return couponItem;
    }

    /**
     * Opens the invite screen. Coupons gained there appear after onResume rebuilds the list.
     */
    private ListItemWidget createHowToGetCouponItem() {
        final ListItemWidget addCardItem = createActionItem(getResources().getString(R.string.how_get_coupon));
        addCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), frmInviteFriends.class);
                startActivity(intent);
            }
        });
        return addCardItem;
    }

    /**
     * Opens the promo code entry screen; as with invites, onResume rebuilds the coupon list on
     * return.
     */
    private ListItemWidget createPromoCodeItem() {
        final ListItemWidget addCardItem = createActionItem(getResources().getString(R.string.menu_input_promocode));
        addCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), frmInputPromoCode.class);
                startActivity(intent);
            }
        });
        return addCardItem;
    }

    /**
     * Stores the order's current card as the last used card and saves the user info, which
     * createCardItem later compares by binding id.
     */
    private void saveCardSelection() {
        //сохраняем карту
        userInfo.setLastCardUsed(orderData.getCard());
        getServiceLocator().getSettings().setAndSaveUserInfo(userInfo);
    }
}
