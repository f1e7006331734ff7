/*
 * Runs Runnables on a cached thread pool and posts each finished task back to the main thread.
 * There it goes to the callback registered for its owner id, or is parked in undelivered until
 * registerOwner is called for that id. Owner ids and task ids come from two counters that start at
 * 1 and are guarded by the instance lock. The owners and undelivered maps are touched only by
 * main-thread posts and the register and unregister methods, so those methods have to stay on the
 * main thread too.
 */
package lime.taxi.key.lib.service.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lime.taxi.key.lib.utils.AppLogger;

/**
 * Runs screen tasks (plain Runnables with result fields) on a background executor and hands the
 * finished task to its owner's callback on the main thread. Owners are screens; their ids survive
 * recreation (saved as "owner_id"), so a task that finishes while its owner has no callback
 * registered is kept and handed over when the owner registers again.
 */
public class TaskManager {

    /**
     * The owner receives the finished task object itself, casts it back to its own type and reads
     * the result fields.
     */
    public interface TaskCallback {
        void onTaskCompleted(int taskId, Runnable task);
    }

    private static TaskManager instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the current callback for each owner id; an id with no entry here gets its results
     * parked.
     */
    private final SparseArray<TaskCallback> owners = new SparseArray<>();
    /**
     * Holds finished tasks for owners that have no callback, as (taskId, task) pairs in the order
     * their posts ran.
     */
    private final SparseArray<List<Pair<Integer, Runnable>>> undelivered = new SparseArray<>();
    private int lastOwnerId = 0;
    private int lastTaskId = 0;

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Ids count up from 1 and are not reused while the process lives.
     */
    public synchronized int generateOwnerId() {
        return ++lastOwnerId;
    }

    /** Called on the main thread; finished tasks kept for this owner are delivered now. */
    public void registerOwner(int ownerId, TaskCallback callback) {
        // The callback is stored first, so the deliver posts below find it and run it instead of
        // parking the tasks again.
        owners.put(ownerId, callback);
        List<Pair<Integer, Runnable>> kept = undelivered.get(ownerId);
        if (kept != null) {
            // The list is removed before redelivery so the same tasks are not handed over again at
            // the next registerOwner.
            undelivered.remove(ownerId);
            for (Pair<Integer, Runnable> done : kept) {
                // This goes through a fresh main-thread post, so callbacks run after registerOwner
                // returns; if the owner unregisters before then, the tasks are parked again.
                deliver(ownerId, done.first, done.second);
            }
        }
    }

    public void unregisterOwner(int ownerId) {
        // Tasks that finish after this are parked until the id is registered again; parked lists
        // are only emptied by registerOwner.
        owners.remove(ownerId);
    }

    /** Starts the task in the background and returns its id. */
    public int execute(final int ownerId, final Runnable task) {
        final int taskId;
        // This shares its lock with generateOwnerId, so concurrent calls get distinct task ids.
        synchronized (this) {
            taskId = ++lastTaskId;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // When the task throws a RuntimeException, the exception is logged and the task is
                // still delivered, with its result fields holding whatever was set before the
                // throw.
                try {
                    task.run();
                } catch (RuntimeException e) {
                    AppLogger.getInstance().logError("task " + task.getClass().getSimpleName() + " failed", e);
                }
                deliver(ownerId, taskId, task);
            }
        });
        // The id is returned before the task runs, so the caller can match it later in
        // onTaskCompleted.
        return taskId;
    }

    private void deliver(final int ownerId, final int taskId, final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is looked up when the post runs, not when the task finished, so an
                // owner that registered in between still receives the task.
                TaskCallback callback = owners.get(ownerId);
                if (callback == null) {
                    List<Pair<Integer, Runnable>> kept = undelivered.get(ownerId);
                    if (kept == null) {
                        kept = new ArrayList<>();
                        undelivered.put(ownerId, kept);
                    }
                    kept.add(Pair.create(taskId, task));
                    return;
                }
                callback.onTaskCompleted(taskId, task);
            }
        });
    }
}
