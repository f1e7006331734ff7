/*
 * Sends a text request through the session; the reply goes to requestResult, which stays null
 * until run finishes.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class StringRequestTask implements Runnable {

    public ParamRespSucces requestResult = null;
    private final String text;

    public StringRequestTask(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        requestResult = Session.getInstance().sendStringRequest(text);
    }
}
