/*
 * Both tests run a task through the TaskManager singleton under a fresh owner id. The owner's
 * callback records what it receives into the delivered list. Robolectric's main looper does not
 * run by itself, so waitForDelivery sleeps and idles it in turns until enough entries arrive.
 */
package lime.taxi.key.lib.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A screen's task runs in the background and comes back to the screen, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    private final List<Object> delivered = new ArrayList<>();

    /**
     * The loop gives up after 200 rounds of 10 ms, about two seconds, without failing. The asserts
     * then fail if fewer than count entries came.
     */
    private void waitForDelivery(int count) throws InterruptedException {
        for (int i = 0; i < 200 && delivered.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void finishedTaskReachesItsOwnerOnTheMainThread() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        int owner = tm.generateOwnerId();
        final Thread[] ranOn = new Thread[1];
        Runnable task = () -> ranOn[0] = Thread.currentThread();
        tm.registerOwner(owner, (taskId, t) -> {
            delivered.add(t);
            delivered.add(Thread.currentThread());
        });

        tm.execute(owner, task);
        waitForDelivery(2);

        assertSame(task, delivered.get(0));
        assertSame(Looper.getMainLooper().getThread(), delivered.get(1));
        // The task must have run off the main thread, while the callback ran on it. ranOn is an
        // array so the lambda can write it.
        assertNotSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }

    @Test
    public void taskFinishedWhileItsScreenIsGoneWaitsForTheScreenToComeBack() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        int owner = tm.generateOwnerId();
        Runnable task = () -> { };
        final int id = tm.execute(owner, task);
        // The sleep and idle let the task finish while no owner is registered. Registering
        // afterwards must still hand over the same id and task.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        tm.registerOwner(owner, (taskId, t) -> {
            delivered.add(taskId);
            delivered.add(t);
        });
        waitForDelivery(2);

        assertEquals(id, delivered.get(0));
        assertSame(task, delivered.get(1));
    }
}
