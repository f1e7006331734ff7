/*
 * Pays with a bound card through the session, passing the card number and bind index given at
 * construction; the reply is kept in payCardBindResult.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespPayCardBind;

public class PayCardBindTask implements Runnable {

    public ParamRespPayCardBind payCardBindResult;
    private final String cardNumber;
    private final int bindIndex;

    public PayCardBindTask(String cardNumber, int bindIndex) {
        this.cardNumber = cardNumber;
        this.bindIndex = bindIndex;
    }

    @Override
    public void run() {
        payCardBindResult = Session.getInstance().payCardBind(cardNumber, bindIndex);
    }
}
