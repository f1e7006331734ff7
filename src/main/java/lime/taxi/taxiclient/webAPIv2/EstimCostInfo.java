/*
 * Holds the server's cost estimate for one tariff option together with its display texts, the
 * order options it offers and its bonus-payment terms. Jackson creates it empty and fills it by
 * setters, ignoring unknown keys. featureInfoList starts as an empty list, while bonusInfo and
 * formId stay null unless sent.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * The estimated cost of the order for one tariff option.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EstimCostInfo {

    private int optionid;
    private String optionname;
    private String optiondescruser;
    private String tariffname;
    private String icon;
    private String descrUserAttention;
    private String alterOptionUserInfo;
    /**
     * cost and costWithDiscount are separate values from the server; nothing here derives one from
     * the other.
     */
    private double cost;
    private double costWithDiscount;
    /**
     * The three primitive flags read false when their keys are absent.
     */
    private boolean fixedCost;
    private boolean initialized;
    private boolean requiredAddressTo;
    /**
     * Kept as a raw string; null when not sent.
     */
    private String costStub;
    /**
     * Starts empty so callers can iterate without a null check, but a JSON null or the setter can
     * still replace it with null. The getter hands out this live list with shared elements;
     * FeatureInfo.createCopy gives independent copies before values are changed.
     */
    private List<FeatureInfo> featureInfoList = new ArrayList<>();
    /**
     * Null when the option carries no bonus terms, so callers must check before reading its flags.
     */
    private BonusInfo bonusInfo;
    /**
     * Boxed so that an absent formId stays null rather than 0.
     */
    private Integer formId;

    public EstimCostInfo() {
    }

    public int getOptionid() {
        return optionid;
    }

    public void setOptionid(int optionid) {
        this.optionid = optionid;
    }

    public String getOptionname() {
        return optionname;
    }

    public void setOptionname(String optionname) {
        this.optionname = optionname;
    }

    public String getOptiondescruser() {
        return optiondescruser;
    }

    public void setOptiondescruser(String optiondescruser) {
        this.optiondescruser = optiondescruser;
    }

    public String getTariffname() {
        return tariffname;
    }

    public void setTariffname(String tariffname) {
        this.tariffname = tariffname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescrUserAttention() {
        return descrUserAttention;
    }

    public void setDescrUserAttention(String descrUserAttention) {
        this.descrUserAttention = descrUserAttention;
    }

    public String getAlterOptionUserInfo() {
        return alterOptionUserInfo;
    }

    public void setAlterOptionUserInfo(String alterOptionUserInfo) {
        this.alterOptionUserInfo = alterOptionUserInfo;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getCostWithDiscount() {
        return costWithDiscount;
    }

    public void setCostWithDiscount(double costWithDiscount) {
        this.costWithDiscount = costWithDiscount;
    }

    public boolean isFixedCost() {
        return fixedCost;
    }

    public void setFixedCost(boolean fixedCost) {
        this.fixedCost = fixedCost;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isRequiredAddressTo() {
        return requiredAddressTo;
    }

    public void setRequiredAddressTo(boolean requiredAddressTo) {
        this.requiredAddressTo = requiredAddressTo;
    }

    public String getCostStub() {
        return costStub;
    }

    public void setCostStub(String costStub) {
        this.costStub = costStub;
    }

    public List<FeatureInfo> getFeatureInfoList() {
        return featureInfoList;
    }

    public void setFeatureInfoList(List<FeatureInfo> featureInfoList) {
        this.featureInfoList = featureInfoList;
    }

    public BonusInfo getBonusInfo() {
        return bonusInfo;
    }

    public void setBonusInfo(BonusInfo bonusInfo) {
        this.bonusInfo = bonusInfo;
    }

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }
}
