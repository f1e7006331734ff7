/*
 * Holds the per-district configuration that the client reads through getters after Jackson fills
 * it. Feature switches are primitive booleans, so any switch the server omits reads as false.
 * Nested objects such as DistrictInfo, ClientInfo, PayByCardInfo and RateConfig stay null when
 * omitted, while every list starts empty. The address base type is the only field with a
 * non-trivial default, LIME. Because unknown properties are ignored, extra properties in the
 * answer do not stop parsing.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.map.GeocoderType;

/**
 * The district's configuration for the client.
 * Server data (webAPIv2), as Jackson reads and writes it.
 * wrongApiVersion is set when the server no longer serves this client version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespConfig {

    private DistrictInfo districtInfo;
    /**
     * Defaults to false, so a config that omits this property reads as a served version.
     */
    private boolean wrongApiVersion;
    /**
     * Is independent of bonusInfoRef; nothing here ties the flag to that object being present.
     */
    private boolean bonusEnabled;
    private boolean couponEnabled;
    private boolean requiredBonusPay;
    private boolean needRequestCommentToAddress;
    private boolean chooseAutoEnabled;
    private boolean directDriverCall;
    /**
     * Jackson takes the property name from the accessors, so the JSON must use exactly
     * manyAddresesEnabled.
     */
    private boolean manyAddresesEnabled;
    /** The company's address base (geocoder) in this district. */
    private GeocoderType addressBaseType = GeocoderType.LIME;
    /**
     * Is null when the answer has no bonus block, so check it before use even when bonusEnabled is
     * true.
     */
    private BonusInfoRef bonusInfoRef;
    /**
     * Is null when absent, like the other nested objects.
     */
    private ClientInfo clientInfo;
    private PayByCardInfo payByCardInfo;
    private RateConfig rateConfig;
    /**
     * Is empty when absent, whatever couponEnabled says.
     */
    private List<CouponInfo> couponList = new ArrayList<>();
    private List<FeedbackTheme> feedbackThemeList = new ArrayList<>();
    /**
     * Holds country codes as strings. The list is empty when absent.
     */
    private List<String> countryISOList = new ArrayList<>();
    /**
     * The phone number string is taken as sent; it is not parsed or checked here.
     */
    private String taxiphone;
    /**
     * The property name keeps the underscore and spelling, url_abouttarrifs, because Jackson takes
     * it from the accessor names.
     */
    private String url_abouttarrifs;
    /**
     * Is null when absent, and nothing here checks the URL format.
     */
    private String userAgreementUrl;
    /**
     * Is an int that reads 0 when absent.
     */
    private int userAgreementVer;
    /**
     * Is empty when absent.
     */
    private List<UrlAddInfo> urlAddInfoList = new ArrayList<>();
    /**
     * Reads 0 when the server omits it.
     */
    private int defaultcityid;

    public ParamRespConfig() {
    }

    public DistrictInfo getDistrictInfo() {
        return districtInfo;
    }

    public void setDistrictInfo(DistrictInfo districtInfo) {
        this.districtInfo = districtInfo;
    }

    public boolean isWrongApiVersion() {
        return wrongApiVersion;
    }

    public void setWrongApiVersion(boolean wrongApiVersion) {
        this.wrongApiVersion = wrongApiVersion;
    }

    public boolean isBonusEnabled() {
        return bonusEnabled;
    }

    public void setBonusEnabled(boolean bonusEnabled) {
        this.bonusEnabled = bonusEnabled;
    }

    public boolean isCouponEnabled() {
        return couponEnabled;
    }

    public void setCouponEnabled(boolean couponEnabled) {
        this.couponEnabled = couponEnabled;
    }

    public boolean isRequiredBonusPay() {
        return requiredBonusPay;
    }

    public void setRequiredBonusPay(boolean requiredBonusPay) {
        this.requiredBonusPay = requiredBonusPay;
    }

    public boolean isNeedRequestCommentToAddress() {
        return needRequestCommentToAddress;
    }

    public void setNeedRequestCommentToAddress(boolean needRequestCommentToAddress) {
        this.needRequestCommentToAddress = needRequestCommentToAddress;
    }

    public boolean isChooseAutoEnabled() {
        return chooseAutoEnabled;
    }

    public void setChooseAutoEnabled(boolean chooseAutoEnabled) {
        this.chooseAutoEnabled = chooseAutoEnabled;
    }

    public boolean isDirectDriverCall() {
        return directDriverCall;
    }

    public void setDirectDriverCall(boolean directDriverCall) {
        this.directDriverCall = directDriverCall;
    }

    public boolean isManyAddresesEnabled() {
        return manyAddresesEnabled;
    }

    public void setManyAddresesEnabled(boolean manyAddresesEnabled) {
        this.manyAddresesEnabled = manyAddresesEnabled;
    }

    public GeocoderType getAddressBaseType() {
        return addressBaseType;
    }

    public void setAddressBaseType(GeocoderType addressBaseType) {
        this.addressBaseType = addressBaseType;
    }

    public BonusInfoRef getBonusInfoRef() {
        return bonusInfoRef;
    }

    public void setBonusInfoRef(BonusInfoRef bonusInfoRef) {
        this.bonusInfoRef = bonusInfoRef;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public PayByCardInfo getPayByCardInfo() {
        return payByCardInfo;
    }

    public void setPayByCardInfo(PayByCardInfo payByCardInfo) {
        this.payByCardInfo = payByCardInfo;
    }

    public RateConfig getRateConfig() {
        return rateConfig;
    }

    public void setRateConfig(RateConfig rateConfig) {
        this.rateConfig = rateConfig;
    }

    public List<CouponInfo> getCouponList() {
        return couponList;
    }

    public void setCouponList(List<CouponInfo> couponList) {
        this.couponList = couponList;
    }

    public List<FeedbackTheme> getFeedbackThemeList() {
        return feedbackThemeList;
    }

    public void setFeedbackThemeList(List<FeedbackTheme> feedbackThemeList) {
        this.feedbackThemeList = feedbackThemeList;
    }

    public List<String> getCountryISOList() {
        return countryISOList;
    }

    public void setCountryISOList(List<String> countryISOList) {
        this.countryISOList = countryISOList;
    }

    public String getTaxiphone() {
        return taxiphone;
    }

    public void setTaxiphone(String taxiphone) {
        this.taxiphone = taxiphone;
    }

    public String getUrl_abouttarrifs() {
        return url_abouttarrifs;
    }

    public void setUrl_abouttarrifs(String url_abouttarrifs) {
        this.url_abouttarrifs = url_abouttarrifs;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    public void setUserAgreementUrl(String userAgreementUrl) {
        this.userAgreementUrl = userAgreementUrl;
    }

    public int getUserAgreementVer() {
        return userAgreementVer;
    }

    public void setUserAgreementVer(int userAgreementVer) {
        this.userAgreementVer = userAgreementVer;
    }

    public List<UrlAddInfo> getUrlAddInfoList() {
        return urlAddInfoList;
    }

    public void setUrlAddInfoList(List<UrlAddInfo> urlAddInfoList) {
        this.urlAddInfoList = urlAddInfoList;
    }

    public int getDefaultcityid() {
        return defaultcityid;
    }

    public void setDefaultcityid(int defaultcityid) {
        this.defaultcityid = defaultcityid;
    }
}
