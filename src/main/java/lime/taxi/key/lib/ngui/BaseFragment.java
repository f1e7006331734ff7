package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.service.AnalyticsReporter;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.TaskManager;
import lime.taxi.key.lib.utils.AppLogger;

/**
 * Base for screens. Ties background tasks to ownerId, shows one progress dialog per task and wraps
 * back-stack changes.
 */
public abstract class BaseFragment
        extends android.support.v4.app.com4 {

    protected AppLogger logger = AppLogger.getInstance();

    private boolean started = false;

    private boolean viewDestroyed = false;

    private boolean active = true;

    protected android.support.v4.a.nul broadcastManager =
            android.support.v4.a.nul.do__2(ClientApplication.getInstance());

    /**
     * Keys task registration and progress tags; 0 means not yet assigned.
     */
    protected int ownerId = 0;

    protected AnalyticsReporter serviceRegistry =
            getServiceLocator().getAnalyticsReporter();

    protected DisplayFormats formatters =
            getServiceLocator().getStorage().getFormatters();

    @Override
    public void if__10(Bundle savedInstanceState) {

        logger.debug(getClass().getSimpleName() + " onCreate");

        super.if__10(savedInstanceState);

        // Restoring the id keeps progress tags and task registration under the same id after
        // recreation.
        if (savedInstanceState != null) {
            ownerId = savedInstanceState.getInt("owner_id", 0);
        }

        if (ownerId == 0) {
            ownerId = TaskManager.getInstance().nextOwnerId();
        }

        new__2(true);
    }

    @Override
    public View do__26(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.do__26(inflater, container, savedInstanceState);
    }

    private void onViewReady(View view) {

    }

    @Override
    public void do__33(View view, Bundle savedInstanceState) {
        super.do__33(view, savedInstanceState);
        onViewReady(view);
    }

    @Override
    public void new__3(Bundle outBundle) {
        logger.debug(getClass().getSimpleName() + " onSaveInstanceState ");

        if (outBundle != null) {
            // Read back under the same key in if__10.
            outBundle.putInt("owner_id", ownerId);
        }

        super.new__3(outBundle);
    }

    @Override
    public void int__5(Bundle savedInstanceState) {
        super.int__5(savedInstanceState);

        logger.debug(getClass().getSimpleName() + " onActivityCreated ");

        active = false;

        de.greenrobot.event.EventBus.getDefault().register(this);

        // Registered under ownerId here and removed in case__2; both must use the same id.
        TaskManager.getInstance().register(ownerId, taskCallback);
    }

    protected Session getServiceLocator() {
        return Session.getInstance();
    }

    public void onEvent(BaseFragment event) {
    }

    @Override
    public void native_() {

        logger.debug(getClass().getSimpleName() + " onPause");

        super.native_();
    }

    @Override
    public void import_() {

        logger.debug(getClass().getSimpleName() + " onResume");

        super.import_();
    }

    @Override
    public void try__2() {

        // Cleared in byte__2; WebViewFragment checks it before showing page progress.
        started = true;

        logger.debug(getClass().getSimpleName() + " onStart");

        super.try__2();

        serviceRegistry.trackScreenView(this);
    }

    @Override
    public void byte__2() {

        started = false;

        logger.debug(getClass().getSimpleName() + " onStop");

        super.byte__2();
    }

    @Override
    public void public_() {

        active = true;

        logger.debug(getClass().getSimpleName() + " onDestroy");

        super.public_();
    }

    @Override
    public void case__2() {
        super.case__2();

        // popIfAttached reads this to skip popping after the view is gone.
        viewDestroyed = true;

        logger.debug(getClass().getSimpleName() + " onDestroyView");

        de.greenrobot.event.EventBus.getDefault().unregister(this);

        TaskManager.getInstance().unregister(ownerId);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    public boolean isBackHandled() {
        return false;
    }

    private TaskManager.TaskCallback taskCallback = new TaskManager.TaskCallback() {
        @Override
        public void onTaskDone(int taskId, Runnable task) {
            // The task's dialog closes first, so handlers may open new dialogs or pop the screen.
            dismissProgress(taskId);
            onTaskFinished(taskId, task);
        }
    };

    protected void onTaskFinished(int taskId, Runnable task) {

    }

    protected int runTask(Runnable task) {
        return runTaskWithMessage(task, null);
    }

    protected int runTaskWithMessage(Runnable task, String msg) {
        // Only this path shows a dialog. Tasks from enqueueTask have none, and dismissing them
        // finds nothing.
        int taskId = TaskManager.getInstance().start(ownerId, task);
        showProgress(taskId, msg);

        return taskId;
    }

    protected int enqueueTask(Runnable task) {
        return TaskManager.getInstance().start(ownerId, task);
    }

    /**
     * ownerId 7 and taskId 3 give "progress_frgmnt_7_3". Including the owner keeps dialogs of
     * different screens apart. WebViewFragment uses taskId -2 for page loading.
     */
    private String progressTag(int taskId) {
        return "progress_frgmnt_" + ownerId + "_" + taskId;
    }

    protected void showProgress(int taskId, String msg) {
        String tag = progressTag(taskId);

        // A dialog already shown under this tag is kept and no second one is added.
        if (class_().do__3(tag) != null) {
            return;
        }

        if (msg == null) {
            msg = ClientApplication.getInstance().getString(R.string.app_progress_default_message);
        }

        ProgressDialogFragment
               .newInstance(msg)
               .do__23(class_(), tag);
    }

    protected void dismissProgress(int taskId) {
        String tag = progressTag(taskId);

        android.support.v4.app.com4 fragment = class_().do__3(tag);

        // Nothing to dismiss when no dialog has this tag.
        if (fragment == null) {
            return;
        }

        class_().do__4().do__4(fragment).for_();
    }

    protected void showKeyboard(View view) {
        // void_() must not be null here.
        InputMethodManager imm = (InputMethodManager) void_().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
        view.requestFocus();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) void_().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Goes through if__3, while addFragmentOverlay uses do__3. Both add to the back stack under
     * the given tag.
     */
    protected int addFragment(android.support.v4.app.com4 fragment) {
        return addFragmentWithTag(fragment, null, true);
    }

    protected int addFragmentWithTag(android.support.v4.app.com4 fragment, String tag, boolean withAnimation) {
        android.support.v4.app.lpt5 tr = catch_().do__4();

        if (withAnimation) {
            tr.do__7(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        tr.if__3(R.id.fragment_content, fragment);
        tr.do__6(tag);

        return tr.for_();
    }

    protected int addFragmentDefault(android.support.v4.app.com4 fragment) {
        return addFragmentOverlay(fragment, "added", true);
    }

    protected int addFragmentOverlay(android.support.v4.app.com4 fragment, String tag, boolean withAnimation) {
        android.support.v4.app.lpt5 tr = catch_().do__4();

        if (withAnimation) {
            tr.do__7(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        tr.do__3(R.id.fragment_content, fragment);
        tr.do__6(tag);

        return tr.for_();
    }

    protected void popBackStack() {
        catch_().if__3();
    }
}
