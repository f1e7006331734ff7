/*
 * Holds the card payment settings sent by the server; Jackson fills each field through its setter
 * and leaves missing ones at their Java defaults.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Card payment settings: tip mode, tip variants (comma list) and a note shown before adding a card.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayByCardInfo {

    /**
     * Stays 0 when the JSON has no tipMode.
     */
    private int tipMode;
    /**
     * Kept as the raw string; this class does no splitting, so an empty or null value reaches
     * callers as it is.
     */
    private String tipVariants;
    private String messageBeforeAddCard;

    public PayByCardInfo() {
    }

    public int getTipMode() {
        return tipMode;
    }

    public void setTipMode(int tipMode) {
        this.tipMode = tipMode;
    }

    public String getTipVariants() {
        return tipVariants;
    }

    public void setTipVariants(String tipVariants) {
        this.tipVariants = tipVariants;
    }

    public String getMessageBeforeAddCard() {
        return messageBeforeAddCard;
    }

    public void setMessageBeforeAddCard(String messageBeforeAddCard) {
        this.messageBeforeAddCard = messageBeforeAddCard;
    }
}
