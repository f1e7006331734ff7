/*
 * Base for the app's fragments: it gives each instance an owner id that survives state saving,
 * ties that id to TaskManager so background tasks report back here, and shows one progress dialog
 * per task. onCreate settles the owner id, onActivityCreated registers the fragment with EventBus
 * and TaskManager, and onDestroyView undoes both. A task started through runTask or enqueueTask
 * ends in the task callback, which calls dismissProgress and then the onTaskFinished hook. The
 * started, active and viewDestroyed flags let subclasses and other screens check the lifecycle
 * before touching the UI, and helpers wrap keyboard handling and back-stack transactions into
 * R.id.fragment_content.
 */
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

public abstract class BaseFragment
        extends android.support.v4.app.Fragment {

    protected AppLogger logger = AppLogger.getInstance();

    /**
     * True from onStart until onStop.
     */
    private boolean started = false;

    /**
     * Set in onDestroyView; popIfAttached in WebViewFragment reads it to skip popping once the
     * view is gone.
     */
    private boolean viewDestroyed = false;

    private boolean active = false;

    protected android.support.v4.content.LocalBroadcastManager broadcastManager =
            android.support.v4.content.LocalBroadcastManager.getInstance(ClientApplication.getInstance());

    /**
     * Links this fragment to its tasks in TaskManager and to its progress-dialog tags; 0 means no
     * id has been assigned yet.
     */
    protected int ownerId = 0;

    /**
     * Resolved once, when the instance is constructed, through getServiceLocator.
     */
    protected AnalyticsReporter serviceRegistry =
            getServiceLocator().getAnalyticsReporter();

    protected DisplayFormats formatters =
            getServiceLocator().getSettings().getFormatters();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        logger.debug(getClass().getSimpleName() + " onCreate");

        super.onCreate(savedInstanceState);

        // On recreation the saved id is reused, so tasks registered under it still reach this
        // fragment; without a saved value the default 0 leads to a fresh id below.
        if (savedInstanceState != null) {
            ownerId = savedInstanceState.getInt("owner_id", 0);
        }

        if (ownerId == 0) {
            ownerId = TaskManager.getInstance().generateOwnerId();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void onViewReady(View view) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        logger.debug(getClass().getSimpleName() + " onSaveInstanceState ");

        if (outBundle != null) {
            // Read back under the same key in onCreate.
            outBundle.putInt("owner_id", ownerId);
        }

        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logger.debug(getClass().getSimpleName() + " onActivityCreated ");

        active = true;

        de.greenrobot.event.EventBus.getDefault().register(this);

        // Registered under ownerId here and removed in onDestroyView; both must use the same id.
        TaskManager.getInstance().registerOwner(ownerId, taskCallback);
    }

    protected Session getServiceLocator() {
        return Session.getInstance();
    }

    /**
     * Empty EventBus handler for BaseFragment events; subclasses may override it.
     */
    public void onEvent(BaseFragment event) {
    }

    @Override
    public void onPause() {

        logger.debug(getClass().getSimpleName() + " onPause");

        super.onPause();
    }

    @Override
    public void onResume() {

        logger.debug(getClass().getSimpleName() + " onResume");

        super.onResume();
    }

    @Override
    public void onStart() {

        // Cleared in onStop; WebViewFragment checks it before showing page progress.
        started = true;

        logger.debug(getClass().getSimpleName() + " onStart");

        super.onStart();

        serviceRegistry.trackScreenView(this);
    }

    @Override
    public void onStop() {

        started = false;

        logger.debug(getClass().getSimpleName() + " onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {

        active = false;

        logger.debug(getClass().getSimpleName() + " onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewDestroyed = true;

        logger.debug(getClass().getSimpleName() + " onDestroyView");

        // Undoes the two registrations made in onActivityCreated.
        de.greenrobot.event.EventBus.getDefault().unregister(this);

        TaskManager.getInstance().unregisterOwner(ownerId);
    }

    public boolean isStarted() {
        return started;
    }

    /** From onActivityCreated until onDestroy (the order screens' poll loops run while this holds). */
    public boolean isActive() {
        return active;
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    /**
     * Returns false here; a subclass overrides it to claim the back press.
     */
    public boolean isBackHandled() {
        return false;
    }

    /**
     * Registered with TaskManager under ownerId. When a task ends it first removes that task's
     * progress dialog, if one is showing, and then calls onTaskFinished.
     */
    private TaskManager.TaskCallback taskCallback = new TaskManager.TaskCallback() {
        @Override
        public void onTaskCompleted(int taskId, Runnable task) {
            dismissProgress(taskId);
            onTaskFinished(taskId, task);
        }
    };

    /**
     * Hook for subclasses; it is empty here, so an override need not call super.
     */
    protected void onTaskFinished(int taskId, Runnable task) {

    }

    protected int runTask(Runnable task) {
        return runTaskWithMessage(task, null);
    }

    /**
     * Starts the task under ownerId and shows a dialog tagged with the returned task id; a null
     * msg falls back to the default progress message.
     */
    protected int runTaskWithMessage(Runnable task, String msg) {
        int taskId = TaskManager.getInstance().execute(ownerId, task);
        showProgress(taskId, msg);

        return taskId;
    }

    /**
     * Same as runTask but shows no dialog; completion still reaches onTaskFinished, and
     * dismissProgress finds no dialog and returns.
     */
    protected int enqueueTask(Runnable task) {
        return TaskManager.getInstance().execute(ownerId, task);
    }

    /**
     * Including ownerId keeps the tags of different fragments apart: owner 7 with task 3 gives
     * "progress_frgmnt_7_3".
     */
    private String progressTag(int taskId) {
        return "progress_frgmnt_" + ownerId + "_" + taskId;
    }

    protected void showProgress(int taskId, String msg) {
        String tag = progressTag(taskId);

        // A dialog already shown under this tag is kept, so repeated calls for the same task id
        // show only one dialog.
        if (getChildFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }

        if (msg == null) {
            msg = ClientApplication.getInstance().getString(R.string.app_progress_default_message);
        }

        ProgressDialogFragment
               .newInstance(msg)
               .show(getChildFragmentManager(), tag);
    }

    protected void dismissProgress(int taskId) {
        String tag = progressTag(taskId);

        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            return;
        }

        // commitAllowingStateLoss lets the removal run even after the state has been saved, where
        // a plain commit would throw.
        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    protected void showKeyboard(View view) {
        // getActivity() must not be null here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
        view.requestFocus();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Goes through replace, while addFragmentOverlay uses add. Both add to the back stack under
     * the given tag.
     */
    protected int addFragment(android.support.v4.app.Fragment fragment) {
        return addFragmentWithTag(fragment, null, true);
    }

    /**
     * The tag may be null; the return value is the transaction's commit id.
     */
    protected int addFragmentWithTag(android.support.v4.app.Fragment fragment, String tag, boolean withAnimation) {
        android.support.v4.app.FragmentTransaction tr = getFragmentManager().beginTransaction();

        if (withAnimation) {
            tr.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        tr.replace(R.id.fragment_content, fragment);
        tr.addToBackStack(tag);

        return tr.commit();
    }

    /**
     * Overlays the fragment with the fixed back-stack name "added" and the slide animations.
     */
    protected int addFragmentDefault(android.support.v4.app.Fragment fragment) {
        return addFragmentOverlay(fragment, "added", true);
    }

    protected int addFragmentOverlay(android.support.v4.app.Fragment fragment, String tag, boolean withAnimation) {
        android.support.v4.app.FragmentTransaction tr = getFragmentManager().beginTransaction();

        if (withAnimation) {
            tr.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        tr.add(R.id.fragment_content, fragment);
        tr.addToBackStack(tag);

        return tr.commit();
    }

    /**
     * Pops the top back-stack entry; FragmentManager carries this out asynchronously.
     */
    protected void popBackStack() {
        getFragmentManager().popBackStack();
    }
}
