/*
 * Holds the bonus-payment state for one tariff option: whether paying with bonuses is allowed,
 * whether to show the offer, and message texts from the server.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Bonus payment offer for one tariff option.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusInfo {

    /**
     * Primitive, so an absent key reads as false; the getter uses the get prefix rather than is,
     * and Jackson still maps it to bonusPayEnabled.
     */
    private boolean bonusPayEnabled;
    /**
     * Boxed, so null means the key was absent, unlike the primitive flag above.
     */
    private Boolean bonusShowOffer;
    private String bonusPayErrorMsg;
    private String bonusPayInfo;
    private String bonusAccInfo;

    public BonusInfo() {
    }

    public boolean getBonusPayEnabled() {
        return bonusPayEnabled;
    }

    public void setBonusPayEnabled(boolean bonusPayEnabled) {
        this.bonusPayEnabled = bonusPayEnabled;
    }

    public Boolean getBonusShowOffer() {
        return bonusShowOffer;
    }

    public void setBonusShowOffer(Boolean bonusShowOffer) {
        this.bonusShowOffer = bonusShowOffer;
    }

    public String getBonusPayErrorMsg() {
        return bonusPayErrorMsg;
    }

    public void setBonusPayErrorMsg(String bonusPayErrorMsg) {
        this.bonusPayErrorMsg = bonusPayErrorMsg;
    }

    public String getBonusPayInfo() {
        return bonusPayInfo;
    }

    public void setBonusPayInfo(String bonusPayInfo) {
        this.bonusPayInfo = bonusPayInfo;
    }

    public String getBonusAccInfo() {
        return bonusAccInfo;
    }

    public void setBonusAccInfo(String bonusAccInfo) {
        this.bonusAccInfo = bonusAccInfo;
    }
}
