/*
 * A Runnable for TaskManager that calls Session.confirmAuto and reduces the reply to one boolean.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Confirms the far car offered to the followed order. success is set once run has finished.
 */
public class AutoConfirmTask implements Runnable {
    public boolean success;

    @Override
    public void run() {
        ParamRespSucces resp = Session.getInstance().confirmAuto();
        // A null reply counts as failure, so success is false both when the call fails and when
        // the server refuses.
        success = resp != null && resp.isSuccess();
    }
}
