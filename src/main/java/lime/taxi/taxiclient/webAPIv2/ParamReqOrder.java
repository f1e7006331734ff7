/*
 * Describes an order the client composed, sent for a cost check or to create it. It carries
 * credentials, the client's phone and position, addresses, the tariff option, payment choices,
 * chosen options, coupon and offered cost. Equality and hashing cover all eighteen fields, so two
 * orders match only when every field, nested lists and credentials included, is equal.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An order as composed by the client, sent for a cost check or to create it. Equal when every field is equal.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqOrder {

    private ParamReqAuthRec authRec;
    private String clientPhone;
    private Point clientCoord;
    /**
     * Starts empty; the all-fields constructor replaces it with whatever list it gets, null
     * included.
     */
    private List<SerializedAddress> addressList = new ArrayList<>();
    private String comment;
    /**
     * Boxed, so an unset option is null rather than 0, as with toAutoId and couponId.
     */
    private Integer optionId;
    /**
     * Date is mutable and stored by reference, so later changes to the passed object change this
     * order and its hash.
     */
    private Date endTime;
    private String refid;
    private String os;
    private String deviceModel;
    /**
     * Three primitive payment flags, false unless set; nothing here keeps them exclusive.
     */
    private boolean withBonus;
    private boolean withCard;
    private boolean withDogovor;
    /**
     * Holds a string named like CardBindInfo's bindingId; nothing here ties it to withCard.
     */
    private String bindingId;
    private Integer toAutoId;
    /**
     * Starts empty; its elements take part in equality through FeatureInfo.equals, value included.
     */
    private List<FeatureInfo> featureList = new ArrayList<>();
    private Long couponId;
    /**
     * BigDecimal equality also compares scale, so an offer of 100 and one of 100.00 make two
     * orders unequal.
     */
    private BigDecimal offerCost;

    public ParamReqOrder() {
    }

    /**
     * Stores every argument as given, lists and Date included, without copying, so the caller's
     * objects become shared with this order.
     */
    public ParamReqOrder(ParamReqAuthRec authRec, String clientPhone, Point clientCoord, List<SerializedAddress> addressList, String comment, Integer optionId, Date endTime, String refid, String os, String deviceModel, boolean withBonus, boolean withCard, boolean withDogovor, String bindingId, Integer toAutoId, List<FeatureInfo> featureList, Long couponId, BigDecimal offerCost) {
        this.authRec = authRec;
        this.clientPhone = clientPhone;
        this.clientCoord = clientCoord;
        this.addressList = addressList;
        this.comment = comment;
        this.optionId = optionId;
        this.endTime = endTime;
        this.refid = refid;
        this.os = os;
        this.deviceModel = deviceModel;
        this.withBonus = withBonus;
        this.withCard = withCard;
        this.withDogovor = withDogovor;
        this.bindingId = bindingId;
        this.toAutoId = toAutoId;
        this.featureList = featureList;
        this.couponId = couponId;
        this.offerCost = offerCost;
    }

    public ParamReqAuthRec getAuthRec() {
        return authRec;
    }

    public void setAuthRec(ParamReqAuthRec authRec) {
        this.authRec = authRec;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public Point getClientCoord() {
        return clientCoord;
    }

    public void setClientCoord(Point clientCoord) {
        this.clientCoord = clientCoord;
    }

    public List<SerializedAddress> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<SerializedAddress> addressList) {
        this.addressList = addressList;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getOptionId() {
        return optionId;
    }

    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getRefid() {
        return refid;
    }

    public void setRefid(String refid) {
        this.refid = refid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public boolean isWithBonus() {
        return withBonus;
    }

    public void setWithBonus(boolean withBonus) {
        this.withBonus = withBonus;
    }

    public boolean isWithCard() {
        return withCard;
    }

    public void setWithCard(boolean withCard) {
        this.withCard = withCard;
    }

    public boolean isWithDogovor() {
        return withDogovor;
    }

    public void setWithDogovor(boolean withDogovor) {
        this.withDogovor = withDogovor;
    }

    public String getBindingId() {
        return bindingId;
    }

    public void setBindingId(String bindingId) {
        this.bindingId = bindingId;
    }

    public Integer getToAutoId() {
        return toAutoId;
    }

    public void setToAutoId(Integer toAutoId) {
        this.toAutoId = toAutoId;
    }

    public List<FeatureInfo> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<FeatureInfo> featureList) {
        this.featureList = featureList;
    }

    public Long getCouponId() {
        return couponId;
    }

    public void setCouponId(Long couponId) {
        this.couponId = couponId;
    }

    public BigDecimal getOfferCost() {
        return offerCost;
    }

    public void setOfferCost(BigDecimal offerCost) {
        this.offerCost = offerCost;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamReqOrder that = (ParamReqOrder) o;
        // Compares every field; lists compare element by element in order, so the same addresses
        // in a different order make the orders unequal.
        return Objects.equals(authRec, that.authRec)
                && Objects.equals(clientPhone, that.clientPhone)
                && Objects.equals(clientCoord, that.clientCoord)
                && Objects.equals(addressList, that.addressList)
                && Objects.equals(comment, that.comment)
                && Objects.equals(optionId, that.optionId)
                && Objects.equals(endTime, that.endTime)
                && Objects.equals(refid, that.refid)
                && Objects.equals(os, that.os)
                && Objects.equals(deviceModel, that.deviceModel)
                && withBonus == that.withBonus
                && withCard == that.withCard
                && withDogovor == that.withDogovor
                && Objects.equals(bindingId, that.bindingId)
                && Objects.equals(toAutoId, that.toAutoId)
                && Objects.equals(featureList, that.featureList)
                && Objects.equals(couponId, that.couponId)
                && Objects.equals(offerCost, that.offerCost);
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields as equals; since the lists and Date are held by
        // reference, changing them after the order goes into a hash set or map makes it unfindable
        // there.
        return Objects.hash(authRec, clientPhone, clientCoord, addressList, comment, optionId, endTime, refid, os, deviceModel, withBonus, withCard, withDogovor, bindingId, toAutoId, featureList, couponId, offerCost);
    }
}
