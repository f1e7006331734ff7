/*
 * Describes one order in full: its addresses, times, assigned car, cost estimates, payment flags
 * and numeric state. Jackson fills it through the setters. The long constructor sets only the
 * fields up to autoOnMap. Primitive flags read false and ints read 0 when omitted, so an omitted
 * state reads as 0, which is not among the listed codes.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order as the server sees it. state: 1 searching for a car, 2 car assigned, 3 car arrived, 4 in trip,
 * 6 trip finished, 61 waiting for card payment, 63 paid by card, 7 cancelled.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespOrderInfo {

    private int idx;
    private String refId;
    /**
     * Keeps the server's order, and is empty rather than null when omitted.
     */
    private List<ShortAddressInfo> addressList = new ArrayList<>();
    private String comment;
    private boolean predvar;
    /**
     * Written as java.util.Date. The JSON form depends on the ObjectMapper's date settings;
     * Jackson's default is epoch milliseconds.
     */
    private Date createTime;
    private Date endtime;
    private int orderId;
    /**
     * Is null when the property is absent.
     */
    private AutoInfo autoinfo;
    private String bindingid;
    /**
     * The property name keeps the underscore, cancel_reason, taken from the accessor names.
     */
    private String cancel_reason;
    private TripInfo tripInfo;
    private boolean toAuto;
    /**
     * Boxed, so null means no coupon id was sent. The primitive fields cannot express absence this
     * way.
     */
    private Long couponid;
    /**
     * One of two separate estimates. Either this one or alterEstimCostInfo may be null on its own.
     */
    private EstimCostInfo estimCostInfo;
    /**
     * Starts empty, and the constructor may replace it with the caller's list or null.
     */
    private List<AutoInfo> autoOnMap = new ArrayList<>();
    private EstimCostInfo alterEstimCostInfo;
    private String dogovorname;
    private String formComment;
    private String tripStatus;
    private String tip;
    /**
     * Holds feature ids as boxed Integers. The list is empty when none are sent.
     */
    private List<Integer> choosedFeatures = new ArrayList<>();
    private boolean completed;
    private boolean statePaymentAutomatic;
    private boolean withcardpayment;
    /**
     * Read through getIsbonustrip, so Jackson names the property isbonustrip. The same get-style
     * boolean accessors give predvar and stateAutodialAutoOnTheGoWait.
     */
    private boolean isbonustrip;
    private boolean stateAutodialAutoOnTheGoWait;
    private boolean hasFeedback;
    /**
     * The codes do not rise with progress. For example, 61 and 63 sort above 7, so a test like
     * state >= 6 && state <= 7 misses both card-payment states. Compare exact values instead.
     */
    private int state;

    public ParamRespOrderInfo() {
    }

    /**
     * Leaves alterEstimCostInfo, dogovorname, formComment, tripStatus, tip, choosedFeatures, state
     * and the later flags at their defaults. Lists are kept by reference, and a null list argument
     * replaces the empty default.
     */
    public ParamRespOrderInfo(int idx, String refId, List<ShortAddressInfo> addressList, String comment, boolean predvar, Date createTime, Date endtime, int orderId, AutoInfo autoinfo, String bindingid, String cancel_reason, TripInfo tripInfo, boolean toAuto, Long couponid, EstimCostInfo estimCostInfo, List<AutoInfo> autoOnMap) {
        this.idx = idx;
        this.refId = refId;
        this.addressList = addressList;
        this.comment = comment;
        this.predvar = predvar;
        this.createTime = createTime;
        this.endtime = endtime;
        this.orderId = orderId;
        this.autoinfo = autoinfo;
        this.bindingid = bindingid;
        this.cancel_reason = cancel_reason;
        this.tripInfo = tripInfo;
        this.toAuto = toAuto;
        this.couponid = couponid;
        this.estimCostInfo = estimCostInfo;
        this.autoOnMap = autoOnMap;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public List<ShortAddressInfo> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<ShortAddressInfo> addressList) {
        this.addressList = addressList;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The get-style boolean accessor makes the JSON property predvar.
     */
    public boolean getPredvar() {
        return predvar;
    }

    public void setPredvar(boolean predvar) {
        this.predvar = predvar;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public AutoInfo getAutoinfo() {
        return autoinfo;
    }

    public void setAutoinfo(AutoInfo autoinfo) {
        this.autoinfo = autoinfo;
    }

    public String getBindingid() {
        return bindingid;
    }

    public void setBindingid(String bindingid) {
        this.bindingid = bindingid;
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public TripInfo getTripInfo() {
        return tripInfo;
    }

    public void setTripInfo(TripInfo tripInfo) {
        this.tripInfo = tripInfo;
    }

    public boolean isToAuto() {
        return toAuto;
    }

    public void setToAuto(boolean toAuto) {
        this.toAuto = toAuto;
    }

    public Long getCouponid() {
        return couponid;
    }

    public void setCouponid(Long couponid) {
        this.couponid = couponid;
    }

    public EstimCostInfo getEstimCostInfo() {
        return estimCostInfo;
    }

    public void setEstimCostInfo(EstimCostInfo estimCostInfo) {
        this.estimCostInfo = estimCostInfo;
    }

    public List<AutoInfo> getAutoOnMap() {
        return autoOnMap;
    }

    public void setAutoOnMap(List<AutoInfo> autoOnMap) {
        this.autoOnMap = autoOnMap;
    }

    public EstimCostInfo getAlterEstimCostInfo() {
        return alterEstimCostInfo;
    }

    public void setAlterEstimCostInfo(EstimCostInfo alterEstimCostInfo) {
        this.alterEstimCostInfo = alterEstimCostInfo;
    }

    public String getDogovorname() {
        return dogovorname;
    }

    public void setDogovorname(String dogovorname) {
        this.dogovorname = dogovorname;
    }

    public String getFormComment() {
        return formComment;
    }

    public void setFormComment(String formComment) {
        this.formComment = formComment;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public List<Integer> getChoosedFeatures() {
        return choosedFeatures;
    }

    public void setChoosedFeatures(List<Integer> choosedFeatures) {
        this.choosedFeatures = choosedFeatures;
    }

    /**
     * Is independent of state; nothing here keeps the two consistent.
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isStatePaymentAutomatic() {
        return statePaymentAutomatic;
    }

    public void setStatePaymentAutomatic(boolean statePaymentAutomatic) {
        this.statePaymentAutomatic = statePaymentAutomatic;
    }

    public boolean isWithcardpayment() {
        return withcardpayment;
    }

    public void setWithcardpayment(boolean withcardpayment) {
        this.withcardpayment = withcardpayment;
    }

    public boolean getIsbonustrip() {
        return isbonustrip;
    }

    public void setIsbonustrip(boolean isbonustrip) {
        this.isbonustrip = isbonustrip;
    }

    public boolean getStateAutodialAutoOnTheGoWait() {
        return stateAutodialAutoOnTheGoWait;
    }

    public void setStateAutodialAutoOnTheGoWait(boolean stateAutodialAutoOnTheGoWait) {
        this.stateAutodialAutoOnTheGoWait = stateAutodialAutoOnTheGoWait;
    }

    /**
     * Jackson drops the is prefix, so the property is hasFeedback.
     */
    public boolean isHasFeedback() {
        return hasFeedback;
    }

    public void setHasFeedback(boolean hasFeedback) {
        this.hasFeedback = hasFeedback;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
