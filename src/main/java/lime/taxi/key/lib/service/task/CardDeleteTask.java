/*
 * A Runnable for TaskManager that asks Session to unbind one card and keeps the reply as it came.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Unbinds a card. The answer is read under two names (response, result); both stay null on failure.
 */
public class CardDeleteTask implements Runnable {
    public ParamRespSucces response;
    public ParamRespSucces result;
    private final CardBindInfo card;

    public CardDeleteTask(CardBindInfo card) {
        this.card = card;
    }

    @Override
    public void run() {
        response = Session.getInstance().deleteCard(card);
        // result is the very same object as response, so readers of either name see the same
        // reply, null included.
        result = response;
    }
}
