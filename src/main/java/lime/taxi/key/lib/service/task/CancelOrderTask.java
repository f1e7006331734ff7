/*
 * A Runnable for TaskManager that calls Session.cancelOrder and reduces the reply to one boolean.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Cancels the followed order. success is set once run has finished.
 */
public class CancelOrderTask implements Runnable {
    public boolean success;

    @Override
    public void run() {
        ParamRespSucces resp = Session.getInstance().cancelOrder();
        // A null reply counts as failure, the same as a reply that is not a success.
        success = resp != null && resp.isSuccess();
    }
}
