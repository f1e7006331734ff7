/*
 * Holds the client's bonus balance and invite code as the server sends them within the config.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The client's bonus account and invite code, part of the config.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientInfo {

    /**
     * A double, so a balance absent from the answer reads 0.0, the same as an empty account.
     */
    private double bonusSum;
    /**
     * Null when the answer carries no code.
     */
    private String refInviterCode;

    public ClientInfo() {
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public String getRefInviterCode() {
        return refInviterCode;
    }

    public void setRefInviterCode(String refInviterCode) {
        this.refInviterCode = refInviterCode;
    }
}
