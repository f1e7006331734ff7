/*
 * Deletes each given order id in turn through Session, on whichever thread runs the task.
 */
package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.service.Session;

/**
 * Removes finished orders from the trip history.
 */
public class DeleteOrderTask implements Runnable {
    private final List<String> refIds;

    public DeleteOrderTask(List<String> refIds) {
        this.refIds = refIds;
    }

    @Override
    public void run() {
        // Ids are deleted in list order and an empty list makes no calls; a RuntimeException from
        // one call ends the loop, leaving the later ids untouched.
        for (String refId : refIds) {
            Session.getInstance().deleteOrder(refId);
        }
    }
}
