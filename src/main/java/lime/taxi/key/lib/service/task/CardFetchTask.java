/*
 * Fetches card data from the session; run stores the reply in cardResult.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

public class CardFetchTask implements Runnable {

    public ParamRespRegisterCard cardResult;

    @Override
    public void run() {
        cardResult = Session.getInstance().getCard();
    }
}
