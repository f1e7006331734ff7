/*
 * Fragments built on this class get an owner id and a tag scheme for progress dialogs that work
 * like those of the base activity. The dialogs go into the child fragment manager, and their tags
 * use a "progress_frgmnt_" prefix, so they never match activity dialog tags. The id is settled in
 * onCreate, registered with TaskManager and EventBus in onActivityCreated, and unregistered in
 * onDestroyView, so registration follows the view rather than the whole fragment. Helpers swap or
 * stack fragments inside R.id.fragment_content with back-stack entries, and two flags record
 * whether the fragment is started and whether its view was destroyed.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.TaskManager;
import lime.taxi.key.lib.utils.AppLogger;

import lime.taxi.key.lib.service.AnalyticsReporter;
import lime.taxi.key.lib.format.DisplayFormats;

public abstract class AbstractBaseFragment extends Fragment {

    protected AppLogger logger = AppLogger.getInstance();
    protected DisplayFormats formatters;
    private boolean started = false;
    private boolean destroyedView = false;
    protected AnalyticsReporter screenTracker;
    protected int ownerId = 0;

    public AbstractBaseFragment() {
        screenTracker = getServices().getAnalyticsReporter();
        // The formatters come from the Session settings and are read once, when the fragment is
        // constructed.
        formatters = getServices().getSettings().getFormatters();
    }


    /**
     * Dismisses the dialog for the finished id and then calls the subclass hook, in the same order
     * as in the activity.
     */
    private TaskManager.TaskCallback progressListener = new TaskManager.TaskCallback() {

        @Override
        public void onTaskCompleted(int id, Runnable onSuccess) {
            dismissProgress(id);
            onProgressDone(id, onSuccess);
        }
    };

    /**
     * Does nothing by default; subclasses override it to react to a finished task.
     */
    protected void onProgressDone(int id, Runnable onSuccess) {

    }

    private String progressTag(int progressId) {
        // For example, owner 4 and progress 2 give "progress_frgmnt_4_2".
        return "progress_frgmnt_" + ownerId + "_" + progressId;
    }

    /**
     * Runs the task with no dialog. Completion still reaches onProgressDone through the callback.
     */
    protected int createProgress(final Runnable onSuccess) {
        return TaskManager.getInstance().execute(ownerId, onSuccess);
    }

    protected int showProgress(final Runnable onSuccess) {
        return showProgressFor(onSuccess, null);
    }

    protected int showProgressFor(final Runnable onSuccess, String message) {
        int progressId = TaskManager.getInstance().execute(ownerId, onSuccess);
        showProgressDialog(progressId, message);
        return progressId;
    }

    protected void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
        v.requestFocus();
    }

    /**
     * Replaces the current content, with slide animations, under an unnamed back-stack entry.
     */
    protected int addFragment(Fragment fragment) {
        String backstack = null;
        return addFragmentTransaction(fragment, backstack, true);
    }

    /**
     * Goes through replaceFragment, which adds the fragment on top of the current content instead
     * of removing it, under the back-stack name "added".
     */
    protected int addFragmentAdded(Fragment fragment) {
        String backstack = "added";
        return replaceFragment(fragment, backstack, true);
    }

    /**
     * The boolean only turns the animations on or off; the operation is always a replace. The
     * value returned is commit's identifier, which is the back-stack entry id because the
     * transaction is added to the back stack.
     */
    protected int addFragmentTransaction(Fragment fragment, String backstack, boolean replace) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (replace) {
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        transaction.replace(R.id.fragment_content, fragment);
        transaction.addToBackStack(backstack);
        return transaction.commit();
    }

    protected int replaceFragment(Fragment fragment, String backstack, boolean replace) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (replace) {
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        // Unlike addFragmentTransaction, this uses add, so the fragment already in the container
        // stays in place beneath the new one.
        transaction.add(R.id.fragment_content, fragment);
        transaction.addToBackStack(backstack);
        return transaction.commit();
    }

    protected void showProgressDialog(int progressId, String message) {
        String tag = progressTag(progressId);
        Fragment progressFragment = getChildFragmentManager().findFragmentByTag(tag);

        if (progressFragment != null) {
            return;
        }

        // When the message is null, the default text is read through the application instance.
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(message != null ? message : ClientApplication.getInstance().getString(R.string.app_progress_default_message));
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The dialog is added without a container, under the tag that dismissProgress later looks
        // up. The commit allows state loss, so it does not throw once the state has been saved.
        transaction.add(dialogFragment, tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info(getClass().getSimpleName() + " onActivityCreated ");

        de.greenrobot.event.EventBus.getDefault().register(this);
        // ownerId is already settled here, because onCreate runs before onActivityCreated.
        TaskManager.getInstance().registerOwner(ownerId,progressListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.info(getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ownerId = savedInstanceState.getInt("owner_id", 0);
        }
        // Zero means no id yet, from a fresh start or a bundle without the key, so a new id is
        // generated.
        if (ownerId == 0) {
            ownerId = TaskManager.getInstance().generateOwnerId();
        }
        // Every subclass takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        logger.info(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once set, this stays true; nothing in this class clears it, even if a view is built
        // again.
        destroyedView = true;
        logger.info(getClass().getSimpleName() + " onDestroyView");
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        // Pairs with the registration in onActivityCreated. While the view is gone, completion
        // callbacks are not delivered to this fragment.
        TaskManager.getInstance().unregisterOwner(ownerId);
    }

    @Override
    public void onPause() {
        logger.info(getClass().getSimpleName() + " onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.info(getClass().getSimpleName() + " onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.info(getClass().getSimpleName() + " onSaveInstanceState ");
        if (outState != null) {
            // Uses the key read in onCreate, so a recreated fragment keeps its owner id and its
            // dialog tags.
            outState.putInt("owner_id", ownerId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        started = true;
        logger.info(getClass().getSimpleName() + " onStart");
        super.onStart();
        // A screen view is reported on every start, including when the fragment returns from the
        // back stack.
        screenTracker.trackScreenView(this);
    }

    @Override
    public void onStop() {
        started = false;
        logger.info(getClass().getSimpleName() + " onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns false by default; subclasses override it to report that they can go back.
     */
    public boolean canGoBack() {
        return false;
    }

    protected Session getServices() {
        return Session.getInstance();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Does nothing if no dialog has this tag, for example after createProgress or a repeated
     * completion.
     */
    protected void dismissProgress(int progressId) {
        String tag = progressTag(progressId);
        Fragment progressFragment = getChildFragmentManager().findFragmentByTag(tag);

        if (progressFragment == null) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(progressFragment);
        transaction.commitAllowingStateLoss();
    }

    public void onEvent(AbstractBaseFragment event) {}

    /**
     * Stays true from the first onDestroyView onward.
     */
    public boolean isViewDestroyed() {
        return destroyedView;
    }

    /**
     * Becomes true in onStart and false in onStop.
     */
    public boolean isStarted() {
        return started;
    }

    protected void popBackStack() {
        getFragmentManager().popBackStack();
    }
}
