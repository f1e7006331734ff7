/*
 * Collects card bindings: run reads the saved list from settings and the pending list from the
 * session into two public fields that the caller reads afterwards.
 */
package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;

public class CardBindListTask implements Runnable {

    public List<CardBindInfo> pendingCardBinds;
    public List<CardBindInfo> cardBinds;

    @Override
    public void run() {
        cardBinds = Session.getInstance().getSettings().getListCardBinds();
        pendingCardBinds = Session.getInstance().getPendingCardBinds();
    }
}
