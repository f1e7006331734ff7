/*
 * Registers a card with the session, passing the card info reply (the same type CardFetchTask
 * yields) together with the number, expiry, holder name and CVC. The reply is stored in
 * registerResult for the caller to read after run.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.web.RegisterCardSBRFResp;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

public class RegisterCardTask implements Runnable {

    public RegisterCardSBRFResp registerResult;
    private ParamRespRegisterCard cardInfo;
    private String cardNumber;
    private String expiry;
    private String holderName;
    private String cvc;

    public RegisterCardTask(ParamRespRegisterCard cardInfo, String cardNumber, String expiry, String holderName, String cvc) {
        this.cardInfo = cardInfo;
        this.cardNumber = cardNumber;
        this.expiry = expiry;
        this.holderName = holderName;
        this.cvc = cvc;
    }

    @Override
    public void run() {
        registerResult = Session.getInstance().registerCard(cardInfo, cardNumber, expiry, holderName, cvc);
    }
}
