/*
 * Holds the order a user is composing (addresses through an AddressMapHelper, payment type,
 * comment, end time, chosen tariff option and selected features) and keeps a server cost estimate
 * in step with it. Setters that change request inputs call checkOrderParamsAsync. Its
 * CheckOrderProceed worker builds a ParamReqOrder from the current state, sends it through
 * Session.checkOrder and passes the reply to updateRespCheckOrder. That method picks the estimate
 * for the chosen option and posts ComposingOrderChangedEvent on the EventBus so listeners can
 * redraw. Cost-rise tracking links lastShowedCost, set when a cost is shown, to lastTimeIncrCost,
 * which checkTimeOutIncrCost reads.
 */
package lime.taxi.key.lib.dao;

import de.greenrobot.event.EventBus;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

import lime.taxi.currency.AmountFormatter;
import lime.taxi.key.id52.R;
import lime.taxi.key.lib.comm.payment.PaymentType;
import lime.taxi.key.lib.comm.payment.PaymentTypeCard;
import lime.taxi.key.lib.comm.payment.PaymentTypeCash;
import lime.taxi.key.lib.comm.payment.PaymentTypeContract;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.key.lib.utils.DateConverter;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.FeatureInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;

public class ComposingOrderData {
    AddressMapHelper addressMapHelper;
    boolean selectFromAddressOnMapFinished = false;

    //не пустой если есть результат последней проверки заказа
    private ParamRespCheckOrder respCheckOrder = null;

   /**
    * Estimate for the currently chosen tariff option. It is null while none is known, including
    * right after checkOrderParamsAsync clears it.
    */
   EstimCostInfo estimCostInfo = null;

    private String comment = null;

    private Date endTime = null;

    /**
     * Identifier sent with every check request; updateRefId replaces it.
     */
    String refid = UUID.randomUUID().toString();

    /**
     * Starts as cash with no bonus and no coupon. The bonus, coupon and card setters replace this
     * object rather than changing it.
     */
    private PaymentType paymentType = new PaymentTypeCash(false, null);

    /**
     * One worker per order data object, so a newer recalculation supersedes an older one.
     */
    CheckOrderProceed estimCostCalcProcess = new CheckOrderProceed(this);

    private Integer toAutoId;

    /**
     * Option id kept across server replies. When a reply does not list it, updateRespCheckOrder
     * falls back to the first estimate's id.
     */
    private Integer choosedOrderOptionId;

    /**
     * Saved feature selections, sent in every request and matched to server features by idx.
     */
    private List<FeatureInfo> featureSavedValues = new ArrayList<>();

    AppLogger logger = AppLogger.getInstance();

    boolean suggestedUseBonus = false;

    /**
     * Cost last displayed, set by getLastShowedCostData or setLastShowedCost and sent as the offer
     * cost. A value of 0 means nothing has been shown yet and turns off rise tracking.
     */
    private double lastShowedCost = 0;
    /**
     * Millisecond time of the last cost rise seen with unchanged request data; 0 means none.
     */
    private long lastTimeIncrCost = 0;
    private long TIMEOUT_AFTER_INCR_COST = (long) 1000 * 10; //в милисекундах

    /**
     * Joins the names of features whose value is Boolean.TRUE with ", ". With A true, B false and
     * C true it gives "A, C". It returns null for an empty list and "" when no feature is
     * selected.
     */
    public String getChoosedOptionsAsText() {
        StringBuilder sb = new StringBuilder();
        if (featureSavedValues != null && featureSavedValues.size() > 0) {
            boolean isFirst = true;
            for (FeatureInfo feature : featureSavedValues) {
                if (feature.getValue() == Boolean.TRUE) {
                    if (!isFirst) {
                        sb.append(", ");
                    }
                    sb.append(feature.getName());
                    isFirst = false;
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    //если что-то поменялось в заказе, надо показать и/или походить за стоимостью
    public void notifyComposingOrderDataChanged() {
        // The event carries no data, so subscribers read state back from this object.
        EventBus.getDefault().post(new ComposingOrderChangedEvent());
    }

    public ComposingOrderData() {
        addressMapHelper = new AddressMapHelper();
    }

    /**
     * Generates a fresh UUID and writes it into the last saved order data in settings, so the
     * stored record and the next request share the id.
     */
    public void updateRefId() {
        refid = UUID.randomUUID().toString();
        Session session = Session.getInstance();
        ParamRespOrderInfo lastOrderData = session.getSettings().readLastSavedOrderData();
        lastOrderData.setRefId(refid);
        session.getSettings().saveLastOrderData(lastOrderData);
    }

    public static class ComposingOrderChangedEvent {
    }

    //если изменился любой входной параметр, надо пересчитать стоимость
    public void checkOrderParamsAsync() {
        logger.trace();
        // Passing true clears the current estimate first, which also posts a change event.
        estimCostCalcProcess.startRecalc(true);
    }

    public void checkOrderParamsAsyncWithoutNullable() {
        logger.trace();
        // Restarts the check but keeps the current estimate until a reply replaces it.
        estimCostCalcProcess.startRecalc(false);
    }

    /**
     * Background worker for cost checks. runThr names the only thread allowed to publish a result,
     * and each startRecalc replaces it. An older thread that finds runThr pointing elsewhere stops
     * without updating anything. lastRequestParam remembers the previous request, with its offer
     * cost zeroed, to tell whether order data changed between replies.
     */
    public static class CheckOrderProceed {
        Thread runThr;
        ComposingOrderData composingOrderData;
        private ParamReqOrder lastRequestParam;
        AppLogger logger = AppLogger.getInstance();
        ObjectMapper objectMapper = new ObjectMapper();

        public CheckOrderProceed(ComposingOrderData composingOrderData) {
            this.composingOrderData = composingOrderData;
        }

        public synchronized void startRecalc(boolean resetEstimCost) {

            if(resetEstimCost)  composingOrderData.setEstimCostInfo(null);
            runThr = (new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.debug("respCheckOrder startThr order=" + composingOrderData);
                    // The 200 ms pause lets rapid successive calls replace runThr before any
                    // request goes out, so only the last of them reaches the server.
                    try {Thread.sleep(200); } catch (InterruptedException e) {}
                    Session session = Session.getInstance();
                    ParamRespCheckOrder resp = null;
                    // The loop runs only while the app stays in ORDER_ADDRESS state and this
                    // thread is still the current one. Leaving that state ends it with no update.
                    while (resp == null && session.getAppState().getState() == session.getAppState().ORDER_ADDRESS && runThr == Thread.currentThread()) {
                        ParamReqOrder parReq = composingOrderData.getParamReqOrder();
                        logger.debug("respCheckOrder doRequest order=" + composingOrderData);
                        resp = session.checkOrder(parReq);
                        logger.debug("respCheckOrder res=" + resp);
                        // A reply that arrives after a newer startRecalc is dropped.
                        if (runThr != Thread.currentThread()) break;
                        ParamReqOrder newParam = cloneRequestParam(parReq);
                        // Offer cost is zeroed in the stored copies, so a change in shown cost
                        // alone does not count as changed data. On the first request
                        // lastRequestParam is null and dataChanged is false.
                        boolean dataChanged = lastRequestParam != null && !lastRequestParam.equals(newParam);
                        lastRequestParam = newParam;
                        if (resp != null) {
                            // Checking and clearing runThr under the same lock as startRecalc
                            // stops this older thread from clearing a recalculation that has just
                            // started.
                            synchronized (CheckOrderProceed.this) {
                                if (runThr != Thread.currentThread()) break;
                                runThr = null; //сбросим что расчета не идет - для условия на прогресс бар
                            }
                            composingOrderData.updateRespCheckOrder(resp, dataChanged);
                        } else {
                            logger.debug("continue");
                            // A null reply is retried every 3 s under the same loop conditions.
                            try {Thread.sleep(3000); } catch (InterruptedException e) {}
                        }
                    }
                    logger.debug("end update respCheckOrder");
                }
            }));
            runThr.start();
        }

        /**
         * Deep copy by a Jackson write and read-back, so the stored request does not share objects
         * with the live order. Returns null if serialization fails.
         */
        private ParamReqOrder cloneRequestParam(ParamReqOrder parReq) {
             try {
                String serialized = objectMapper.writeValueAsString(parReq);
                ParamReqOrder cloned = objectMapper.readValue(serialized, ParamReqOrder.class);
                cloned.setOfferCost(BigDecimal.ZERO); //offer cost is left out of the comparison
                return cloned;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public AddressMapHelper.AddressForMainForm getAddressByIdent(String ident) {
        return addressMapHelper.getAddressByIdent(ident);
    }

    public void setAddressByIdent(AbstractAddress addr, String ident) {
        // Stale route coordinates are dropped before the address changes, and then a recalculation
        // starts.
        removeOrderPathCoords();
        addressMapHelper.setAddressByIdent(addr, ident);
        checkOrderParamsAsync();
    }

    public AddressMapHelper.AddressForMainForm addAddress() {
        // Clears route coordinates but starts no recalculation.
        removeOrderPathCoords();
        return addressMapHelper.addAddress();
    }

    public String getNthIdent(int row) {
        return addressMapHelper.getNthIdent(row);
    }

    public Map<String, AddressMapHelper.AddressForMainForm> getAddressMap() {
        return addressMapHelper.getAddressMap();
    }

    public void deleteAddress(String ident) {
        removeOrderPathCoords();
        addressMapHelper.deleteAddress(ident);
        checkOrderParamsAsync();
    }

    /**
     * Replaces the helper with a fresh one. Unlike the other address changers, it triggers neither
     * a recalculation nor an event.
     */
    public void cleanAddresses() {
        removeOrderPathCoords();
        addressMapHelper = new AddressMapHelper();
    }

    /**
     * Only the coordinate list is emptied; the rest of the last check reply stays.
     */
    private void removeOrderPathCoords() {
        if (respCheckOrder != null) {
            //устарели поэтому
            respCheckOrder.setCoords(new ArrayList<>());
        }
    }

    //убираем пустые адреса
    public void shrinkAddressMap() {
        addressMapHelper.shrinkAddressMap();
    }


    public List<SerializedAddress> getAddressListSerializable() {
        return addressMapHelper.getAddressListSerializable();
    }

    public List<AbstractAddress> getAddressList() {
        return addressMapHelper.getAddressList();
    }


    public void setAddressFromCheckFailed(boolean addressFromCheckFailed) {
        addressMapHelper.setAddressFromCheckFailed(addressFromCheckFailed);
    }

    public boolean checkAddressToAndSetCheckFailed() {
        return addressMapHelper.checkAddressToAndSetCheckFailed();
    }

    public AbstractAddress getAddressFrom() {
        return addressMapHelper.getAddressFrom();
    }

    /**
     * Besides recalculating, posts a change event right away.
     */
    public void setAddressFrom(AbstractAddress addressFrom) {
        removeOrderPathCoords();
        addressMapHelper.setAddressFrom(addressFrom);
        checkOrderParamsAsync();
        notifyComposingOrderDataChanged();
    }

    /**
     * Unlike setEstimCostInfo, this also restarts the server check while keeping this estimate in
     * place.
     */
    public void setEstimCostInfoAndSync(EstimCostInfo estimCostInfo) {
        this.estimCostInfo = estimCostInfo;
        if (this.estimCostInfo != null) {
            choosedOrderOptionId = this.estimCostInfo.getOptionid();
        }
        notifyComposingOrderDataChanged();
        checkOrderParamsAsyncWithoutNullable();
    }

    /**
     * Non-null info also makes its option the chosen one; null leaves choosedOrderOptionId as it
     * was.
     */
    public void setEstimCostInfo(EstimCostInfo estimCostInfo) {
        this.estimCostInfo = estimCostInfo;
        if (this.estimCostInfo != null) {
            choosedOrderOptionId = this.estimCostInfo.getOptionid();
        }
        notifyComposingOrderDataChanged();
    }

    public EstimCostInfo getEstimCostInfo() {
        return estimCostInfo;
    }

    /**
     * True whenever an end time is set.
     */
    public boolean isPredvar() {
        return (endTime != null);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        notifyComposingOrderDataChanged();
    }

    /**
     * Only cash and card payment types carry a bonus flag; any other type reads as false.
     */
    public boolean getWithbonus() {
        if (paymentType instanceof PaymentTypeCash) {
            return ((PaymentTypeCash)paymentType).getWithBouns();
        } else if (paymentType instanceof PaymentTypeCard) {
            return ((PaymentTypeCard)paymentType).getWithBouns();
        } else {
            return false;
        }
    }



    /**
     * Payment objects are rebuilt rather than mutated, so setPaymentType can compare old and new.
     * The two checks cannot both match, and for any other payment type the flag is ignored.
     */
    public void setWithbonus(boolean withbonus) {
        if (getPaymentType() instanceof PaymentTypeCash) {
            setPaymentType(new PaymentTypeCash(withbonus, getCouponId()));
        }

        if (getPaymentType() instanceof PaymentTypeCard) {
            setPaymentType(new PaymentTypeCard(withbonus, getCouponId(), getCard()));
        }

    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        checkOrderParamsAsync();
        notifyComposingOrderDataChanged();
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getRefid() {
        return refid;
    }

    /**
     * Builds a new request from the current state on each call. The card flag comes from the
     * binding id, so a card without one counts as no card. lastShowedCost goes in as the offer
     * cost.
     */
    public ParamReqOrder getParamReqOrder() {

        String bindingId = getCard() == null ? null : getCard().getBindingId();

        return new ParamReqOrder(
                Session.getInstance().getSettings().getAuthRec(),
                null,
                null,
                getAddressListSerializable(),
                comment,
                choosedOrderOptionId,
                DateConverter.toServerTime(getEndTime()),
                refid,
                "Android",
                Session.getInstance().getSettings().getDeviceModel(),
                getWithbonus(), bindingId != null,
                getWithdogovor(),
                bindingId,
                toAutoId,
                featureSavedValues,
                getCouponId(),
                BigDecimal.valueOf(lastShowedCost));
    }

    /**
     * Builds a local order record. NULL_ADDRESS placeholders are skipped, and each remaining
     * address contributes its type, summary and point. The flag after the comment comes from
     * isPredvar, and a later flag is set when toAutoId is non-null.
     */
    public ParamRespOrderInfo asParamRespOrderInfo(int orderId) {
        List<ShortAddressInfo> shortAddrList = new ArrayList<>();

        for (AbstractAddress addr : getAddressList()) {
            if (addr != AbstractAddress.NULL_ADDRESS) {
                shortAddrList.add(new ShortAddressInfo(addr.toSerialized().getType(), addr.toAddressItem().buildSummary(), addr.toPoint()));
            }

        }
        return new ParamRespOrderInfo(0, getRefid(), shortAddrList, getComment(),
                isPredvar(),
                new Date(),
                getEndTime(),
                orderId,
                null,
                null,
                null,
                null,
                getToAutoId() != null,
                getCouponId(),
                getEstimCostInfo(),
                null);

    }

    /**
     * Null unless the payment type is card.
     */
    public CardBindInfo getCard() {
        if (paymentType instanceof PaymentTypeCard) {
            return ((PaymentTypeCard) paymentType).getCardBindInfo();
        } else {
            return null;
        }
    }

    /**
     * Always switches to card payment, carrying over the current bonus flag and coupon; from
     * contract payment these read as false and null.
     */
    public void setCard(CardBindInfo card) {
        setPaymentType(new PaymentTypeCard(getWithbonus(), getCouponId(), card));
    }

    public boolean getWithdogovor() {
        return paymentType instanceof PaymentTypeContract;
    }

    /**
     * Keeps the chosen option if the reply still lists it, and passes its cost to checkChangeCost
     * to detect a rise. Otherwise it falls back to the first listed estimate and makes that option
     * chosen. A null reply or an empty list clears the estimate. Example: with option 3 chosen and
     * a reply listing options 1 and 2, the estimate becomes option 1 and the chosen id becomes 1.
     */
    public void updateRespCheckOrder(ParamRespCheckOrder respCheckOrder, boolean dataChanged) {

        this.respCheckOrder = respCheckOrder;
        if (respCheckOrder != null && respCheckOrder.getEstimCostList().size() > 0) {
            boolean choosedUpdated = false;
            if (choosedOrderOptionId != null) {
                for (EstimCostInfo estimCostInfo : this.respCheckOrder.getEstimCostList()) {
                    if (estimCostInfo.getOptionid() == choosedOrderOptionId) {
                        this.estimCostInfo = estimCostInfo;
                        checkChangeCost(estimCostInfo.getCost(), dataChanged);
                        choosedUpdated = true;
                        break;
                    }
                }
            }
            // The fallback path does not call checkChangeCost.
            if (!choosedUpdated) {
                estimCostInfo = this.respCheckOrder.getEstimCostList().get(0);
                choosedOrderOptionId = estimCostInfo.getOptionid();
            }
        } else {
            estimCostInfo = null;
        }
        notifyComposingOrderDataChanged();
    }

    public void setLastShowedCost(double lastShowedCost) {
        this.lastShowedCost = lastShowedCost;
    }

    /**
     * Records the time only when a cost was already shown, the new cost is higher and the request
     * data is unchanged. Example: shown 500 and a reply of 550 with the same parameters sets the
     * timestamp. After an address change the same numbers record nothing.
     */
    private void checkChangeCost(double costZero, boolean dataChanged) {
        if (lastShowedCost != 0 && Double.compare(costZero, lastShowedCost) > 0 && !dataChanged) {
            lastTimeIncrCost = System.currentTimeMillis();
        }
    }

    /**
     * True when no rise was recorded or more than 10,000 ms have passed since then. A rise at t=0
     * gives false until t exceeds 10000.
     */
    public boolean checkTimeOutIncrCost() {
        return lastTimeIncrCost == 0 || System.currentTimeMillis() - lastTimeIncrCost > TIMEOUT_AFTER_INCR_COST;
    }

    public void cleanLastTimeIncrCost() {
        lastTimeIncrCost = 0;
    }

    public ParamRespCheckOrder getRespCheckOrder() {
        return respCheckOrder;
    }

    /**
     * True from startRecalc until a worker publishes a reply. It stays true while a failing check
     * keeps retrying, and when the worker leaves its loop without a reply.
     */
    public boolean isEstimCostListUpdateInProggress() {
        return estimCostCalcProcess.runThr != null;
    }

    public Integer getToAutoId() {
        return toAutoId;
    }

    public void setToAutoId(Integer toAutoId) {
        this.toAutoId = toAutoId;
    }

    public Integer getChoosedOrderOptionId() {
        return choosedOrderOptionId;
    }

    public void setChoosedOrderOptionId(Integer choosedOrderOptionId) {
        this.choosedOrderOptionId = choosedOrderOptionId;
    }

    /**
     * Linear search over the last reply's estimates; returns null when no option matches.
     */
    public EstimCostInfo getEstimCostInfoById(int optionid) {
        for (EstimCostInfo estimCostInfo : this.respCheckOrder.getEstimCostList()) {
            if (estimCostInfo.getOptionid() == optionid) {
                return estimCostInfo;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ComposingOrderData{" +
                "addressMapHelper=" + addressMapHelper +
                ", respCheckOrder=" + respCheckOrder +
                ", estimCostInfo=" + estimCostInfo +
                ", comment='" + comment + '\'' +
                ", endTime=" + endTime +
                ", refid='" + refid + '\'' +
                ", withbonus=" + getWithbonus() +
                ", withdogovor=" + getWithdogovor() +
                ", card=" + getCard() +
                ", estimCostCalcProcess=" + estimCostCalcProcess +
                ", toAutoId=" + toAutoId +
                ", choosedOrderOptionId=" + choosedOrderOptionId +
                ", logger=" + logger +
                ", couponId=" + getCouponId() +
                '}';
    }

    public boolean isSelectFromAddressOnMapFinished() {
        return selectFromAddressOnMapFinished;
    }

    public void setSelectFromAddressOnMapFinished(boolean selectFromAddressOnMapFinished) {
        this.selectFromAddressOnMapFinished = selectFromAddressOnMapFinished;
    }

    /**
     * Writes saved values into the given list in place, matching by idx. Entries with no saved
     * match keep their own value.
     */
    public void syncFeaturesSavedValues(List<FeatureInfo> featureInfoList) {
        for (FeatureInfo feature : featureInfoList) {
            for (FeatureInfo savedFeature : featureSavedValues) {
                if (feature.getIdx() == savedFeature.getIdx()) {
                    feature.setValue(savedFeature.getValue());
                    break;
                }
            }
        }
    }

    //список выбраных надпсавок, о которых не знает сервер/клиент
    public List<FeatureInfo> getUnknownFeaturesList(List<FeatureInfo> comfeatures) {
        List<FeatureInfo> alienFeatures = new ArrayList<>();
        for (FeatureInfo savedFeature : featureSavedValues) {
            if (savedFeature.getValue() instanceof Boolean) {
                if ((Boolean) savedFeature.getValue()) { //если эта надбавка выбрана
                    boolean findInCommon = false;
                    for (FeatureInfo comfeature : comfeatures) {
                        if (savedFeature.getIdx() == comfeature.getIdx()) {
                            findInCommon = true;
                            break;
                        }
                    }
                    if (!findInCommon) {
                        alienFeatures.add(savedFeature);
                    }
                }
            }
        }
        return alienFeatures;
    }

    /**
     * Keeps only saved features that are selected (Boolean true) and whose idx appears in the
     * given list. Unselected and non-boolean saves are dropped as well. The list is refilled in
     * place because getFeatureSavedValues hands out this same object. Posts a change event but
     * starts no recalculation.
     */
    public void removeUnknownFeaturesSaved(List<FeatureInfo> comfeatures) {
        List<FeatureInfo> knownFeatures = new ArrayList<>();
        for (FeatureInfo savedFeature : featureSavedValues) {
            if (savedFeature.getValue() instanceof Boolean) {
                if ((Boolean) savedFeature.getValue()) { //если эта надбавка выбрана
                    for (FeatureInfo comfeature : comfeatures) {
                        if (savedFeature.getIdx() == comfeature.getIdx()) {
                            knownFeatures.add(savedFeature);
                        }
                    }
                }
            }
        }
        featureSavedValues.clear();
        featureSavedValues.addAll(knownFeatures);
        notifyComposingOrderDataChanged();
    }

    public Long getCouponId() {

        // Only cash and card payment types carry a coupon; any other type gives null.
        if (paymentType instanceof PaymentTypeCash) {
            return ((PaymentTypeCash) paymentType).getCouponId();
        } else if (paymentType instanceof PaymentTypeCard) {
            return ((PaymentTypeCard) paymentType).getCouponId();
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the payment object in the same way as setWithbonus; other payment types ignore the
     * coupon.
     */
    public void setCouponId(Long couponId) {
        if (getPaymentType() instanceof PaymentTypeCash) {
            setPaymentType(new PaymentTypeCash(getWithbonus(), couponId));
        }

        if (getPaymentType() instanceof PaymentTypeCard) {
            setPaymentType(new PaymentTypeCard(getWithbonus(), couponId, getCard()));
        }
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        // Setting an equal value returns before any recalculation. This setter posts no change
        // event itself.
        if(this.paymentType.equals(paymentType)) return;
        this.paymentType = paymentType;
        checkOrderParamsAsync();
    }

    public List<FeatureInfo> getFeatureSavedValues() {
        return featureSavedValues;
    }

    public boolean isSuggestedUseBonus() {
        return suggestedUseBonus;
    }

    public void setSuggestedUseBonus(boolean suggestedUseBonus) {
        this.suggestedUseBonus = suggestedUseBonus;
    }

    /**
     * Stores the estimate's cost as lastShowedCost, which then feeds checkChangeCost and the next
     * request's offer cost. Uses cost_exact for fixed costs and cost_estimate otherwise, and
     * returns null when there is no estimate.
     */
    public Pair<Double, String> getLastShowedCostData(Context context, AmountFormatter formatter) {
        if (estimCostInfo == null) {
            return null;
        } else {
            lastShowedCost = estimCostInfo.getCost();
            String s = !estimCostInfo.isFixedCost() ?
                    context.getString(R.string.cost_estimate, formatter.formatOne(lastShowedCost)) :
                    context.getString(R.string.cost_exact, formatter.formatOne(lastShowedCost));
            return new Pair<>(lastShowedCost, s);
        }
    }
}
