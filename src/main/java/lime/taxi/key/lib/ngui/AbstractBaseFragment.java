package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import android.support.v4.app.Fragment;
import androidx.fragment.app.n;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.AppServices;
import lime.taxi.key.lib.service.progress.ProgressManager;
import lime.taxi.key.lib.utils.Logger;

import shared.lib.analytics.tracking.ScreenTracker;
import shared.lib.client.api.format.Formatters;

/**
 * Fragment counterpart of AbstractBaseActivity. The progress listener is tied to the fragment's
 * view rather than its whole life.
 */
public abstract class AbstractBaseFragment extends Fragment {

    protected Logger logger = Logger.getInstance();
    protected Formatters formatters;
    private boolean started = false;
    private boolean destroyedView = false;
    protected ScreenTracker screenTracker;
    protected int ownerId = 0;

    public AbstractBaseFragment() {
        // Both services are read in the constructor, so AppServices and its config must be ready
        // before any fragment is instantiated.
        screenTracker = getServices().getScreenTracker();
        formatters = getServices().getConfig().getFormatters();
    }


    private ProgressManager.ProgressListener progressListener = new ProgressManager.ProgressListener() {

        @Override
        public void onProgressFinished(int id, Runnable onSuccess) {
            dismissProgress(id);
            onProgressDone(id, onSuccess);
        }
    };

    protected void onProgressDone(int id, Runnable onSuccess) {

    }

    private String progressTag(int progressId) {
        // A separate prefix keeps these tags apart from activity tags that use the same numbers.
        return "progress_frgmnt_" + ownerId + "_" + progressId;
    }

    protected int createProgress(final Runnable onSuccess) {
        return ProgressManager.getInstance().startProgress(ownerId, onSuccess);
    }

    protected int showProgress(final Runnable onSuccess) {
        return showProgressFor(onSuccess, null);
    }

    protected int showProgressFor(final Runnable onSuccess, String message) {
        int progressId = ProgressManager.getInstance().startProgress(ownerId, onSuccess);
        showProgressDialog(progressId, message);
        return progressId;
    }

    protected void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) strictfp_().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
        v.requestFocus();
    }

    /**
     * The replace flag only decides whether the slide animations are set. Both add helpers pass
     * true, so they always animate.
     */
    protected int addFragment(Fragment fragment) {
        String backstack = null;
        return addFragmentTransaction(fragment, backstack, true);
    }

    /**
     * Records the back-stack name "added"; addFragment records none.
     */
    protected int addFragmentAdded(Fragment fragment) {
        String backstack = "added";
        return replaceFragment(fragment, backstack, true);
    }

    /**
     * Differs from replaceFragment only in the call made on R.id.fragment_content.
     */
    protected int addFragmentTransaction(Fragment fragment, String backstack, boolean replace) {
        n transaction = e().if__2();
        if (replace) {
            transaction.final_(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        transaction.class_(R.id.fragment_content, fragment);
        transaction.try_(backstack);
        return transaction.else_();
    }

    protected int replaceFragment(Fragment fragment, String backstack, boolean replace) {
        n transaction = e().if__2();
        if (replace) {
            transaction.final_(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        transaction.if__2(R.id.fragment_content, fragment);
        transaction.try_(backstack);
        return transaction.else_();
    }

    /**
     * Shows at most one dialog per tag. The default message is read from ClientApplication, not
     * from this fragment.
     */
    protected void showProgressDialog(int progressId, String message) {
        String tag = progressTag(progressId);
        Fragment progressFragment = instanceof_().try_(tag);

        if (progressFragment != null) {
            return;
        }

        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(message != null ? message : ClientApplication.getInstance().getString(R.string.app_progress_default_message));
        n transaction = instanceof_().if__2();
        transaction.for_(dialogFragment, tag);
        transaction.goto_();
    }

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        logger.info(getClass().getSimpleName() + " onActivityCreated ");

        // Registered here and removed in the override that logs onDestroyView, so results arrive
        // only while a view exists. ownerId is already set by the onCreate override, which runs
        // earlier.
        de.greenrobot.event.EventBus.getDefault().register(this);
        ProgressManager.getInstance().registerListener(ownerId,progressListener);
    }

    @Override
    public void R(Bundle savedInstanceState) {
        logger.info(getClass().getSimpleName() + " onCreate");
        super.R(savedInstanceState);
        // Restores the saved owner id; 0 means none, and a new one is taken.
        if (savedInstanceState != null) {
            ownerId = savedInstanceState.getInt("owner_id", 0);
        }
        if (ownerId == 0) {
            ownerId = ProgressManager.getInstance().newOwnerId();
        }
        b1(true);
    }

    @Override
    public View V(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.V(inflater, container, savedInstanceState);
    }

    @Override
    public void W() {
        logger.info(getClass().getSimpleName() + " onDestroy");
        super.W();
    }

    @Override
    public void Y() {
        super.Y();
        // Never reset to false in this class, so once set it stays set even if a new view is
        // created.
        destroyedView = true;
        logger.info(getClass().getSimpleName() + " onDestroyView");
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        ProgressManager.getInstance().unregisterListener(ownerId);
    }

    @Override
    public void h0() {
        logger.info(getClass().getSimpleName() + " onPause");
        super.h0();
    }

    @Override
    public void m0() {
        logger.info(getClass().getSimpleName() + " onResume");
        super.m0();
    }

    @Override
    public void n0(Bundle outState) {
        logger.info(getClass().getSimpleName() + " onSaveInstanceState ");
        // Guarded so a null bundle does not throw.
        if (outState != null) {
            outState.putInt("owner_id", ownerId);
        }
        super.n0(outState);
    }

    @Override
    public void o0() {
        // started is true between the start and stop overrides; AbstractWebViewCardFragment checks
        // it before touching progress dialogs.
        started = true;
        logger.info(getClass().getSimpleName() + " onStart");
        super.o0();
        screenTracker.trackScreen(getClass().getSimpleName());
    }

    @Override
    public void p0() {
        started = false;
        logger.info(getClass().getSimpleName() + " onStop");
        super.p0();
    }

    @Override
    public void q0(View view, Bundle savedInstanceState) {
        super.q0(view, savedInstanceState);
    }

    /**
     * Default is false; subclasses override it.
     */
    public boolean canGoBack() {
        return false;
    }

    protected AppServices getServices() {
        return AppServices.getInstance();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) strictfp_().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void dismissProgress(int progressId) {
        String tag = progressTag(progressId);
        Fragment progressFragment = instanceof_().try_(tag);

        if (progressFragment == null) {
            return;
        }

        n transaction = instanceof_().if__2();
        transaction.catch_(progressFragment);
        transaction.goto_();
    }

    public void onEvent(AbstractBaseFragment event) {}

    public boolean isViewDestroyed() {
        return destroyedView;
    }

    public boolean isStarted() {
        return started;
    }

    protected void popBackStack() {
        e().this_();
    }
}
