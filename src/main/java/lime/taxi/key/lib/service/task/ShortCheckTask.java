/*
 * Runs the session's short check and stores its boolean result, which reads false until run
 * completes.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;

public class ShortCheckTask implements Runnable {

    public boolean shortCheckResult;

    @Override
    public void run() {
        shortCheckResult = Session.getInstance().shortCheck();
    }
}
