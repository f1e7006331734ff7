/*
 * Screens built on this class get an owner id that is written to the saved state and read back in
 * onCreate. The id is registered with TaskManager together with a completion callback, and
 * unregistered in onDestroy. Progress dialogs are tagged with the owner id and the progress id, so
 * each id has at most one dialog, and the callback can find and remove it before the subclass hook
 * runs. Each screen is also subscribed to EventBus from onCreate to onDestroy, and it reports
 * starts and stops to ClientApplication.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.TaskManager;
import lime.taxi.key.lib.utils.AppLogger;

import lime.taxi.key.lib.service.AnalyticsReporter;

/**
 * Base for app screens. Each instance keeps an owner id so that progress started through
 * TaskManager is delivered back to the same screen after recreation. It also logs lifecycle
 * calls and reports screen tracking.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {

    protected AppLogger logger = AppLogger.getInstance();
    private boolean finished = false;
    protected AnalyticsReporter screenTracker;
    protected int ownerId = 0;

    protected AbstractBaseActivity() {
        // The reporter is fetched from the Session singleton while the object is being
        // constructed, before onCreate runs.
        this.screenTracker = getServices().getAnalyticsReporter();
    }


    /**
     * Removes the dialog before calling the subclass hook, so the hook never runs while the dialog
     * for that id is still showing.
     */
    private TaskManager.TaskCallback progressListener = new TaskManager.TaskCallback() {

        @Override
        public void onTaskCompleted(int id, Runnable onSuccess) {
            dismissProgress(id);
            onProgressDone(id, onSuccess);
        }
    };

    /**
     * Does nothing by default. It receives the id returned by execute and the same Runnable that
     * was passed in.
     */
    protected void onProgressDone(int id, Runnable onSuccess) {

    }

    /**
     * For example, owner 7 and progress 3 give "progress_7_3". Because the owner id is part of the
     * tag, dialogs left from an earlier instance with another id are not matched.
     */
    private String progressTag(int progressId) {
        return "progress_" + ownerId + "_" + progressId;
    }

    /**
     * Starts the task without a dialog. On completion, dismissProgress finds no tag and returns,
     * and then onProgressDone still runs.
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
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
        v.requestFocus();
    }

    /**
     * If a dialog with this tag already exists, for example one restored by the fragment manager
     * after recreation, nothing is added. A null message falls back to the default progress
     * string.
     */
    protected void showProgressDialog(int progressId, String message) {
        String tag = progressTag(progressId);
        Fragment progressFragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (progressFragment != null) {
            return;
        }

        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(message != null ? message : getString(R.string.app_progress_default_message));
        dialogFragment.show(getSupportFragmentManager(), tag);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info(getClass().getSimpleName()+" onCreate");
        if (savedInstanceState != null) {
            // Restoring the saved id lets tasks started before recreation be matched to this
            // instance and its dialog tags.
            ownerId = savedInstanceState.getInt("owner_id", 0);
        }
        // Zero means no id yet. This covers a fresh start or a bundle without the key, and in both
        // cases a new id is requested.
        if (ownerId == 0) {
            ownerId = TaskManager.getInstance().generateOwnerId();
        }
        // Registration happens only after the owner id is settled, because the id is the key.
        TaskManager.getInstance().registerOwner(ownerId,progressListener);
        // The empty onEvent below gives every subclass a subscriber method, which EventBus looks
        // for when registering.
        de.greenrobot.event.EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        finished = true;
        logger.info(getClass().getSimpleName()+" onDestroy");
        // Unregistering here pairs with the registration in onCreate and stops callbacks to a
        // destroyed screen.
        TaskManager.getInstance().unregisterOwner(ownerId);
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	logger.info(getClass().getSimpleName()+" onNewIntent");
    	super.onNewIntent(intent);
    }
	@Override
    protected void onPause() {
		logger.info(getClass().getSimpleName()+" onPause");
		// The redirect and register screens are left out of pause, resume and screen-view
		// reporting.
		if (!((Object) this instanceof frmRedirect) && !((Object) this instanceof frmRegister)) {
			screenTracker.onActivityPaused(this);
		}
		super.onPause();
    }
	@Override
    protected void onResume() {
        logger.info(getClass().getSimpleName()+" onResume");
        if (!((Object) this instanceof frmRedirect) && !((Object) this instanceof frmRegister)) {
            screenTracker.onActivityResumed(this);
        }
        super.onResume();
    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// Uses the same "owner_id" key that onCreate reads. If the keys differ, a recreated screen
		// gets a new id and loses track of its running tasks.
		outState.putInt("owner_id", ownerId);
	    super.onSaveInstanceState(outState);
	}
	@Override
    protected void onStart() {
        logger.info(getClass().getSimpleName()+" onStart");
		super.onStart();
		// Each call here is paired with activityStopped in onStop.
		ClientApplication.getInstance().activityStarted();
        if (!((Object) this instanceof frmRedirect) && !((Object) this instanceof frmRegister)) {
            screenTracker.trackScreenView(this);
        }
	}
	@Override
	protected void onStop() {
        logger.info(getClass().getSimpleName()+" onStop");
		super.onStop();
		ClientApplication.getInstance().activityStopped();
	}

    protected Session getServices() {
        return Session.getInstance();
    }

	/**
	 * Does nothing; it exists so that EventBus registration finds a handler.
	 */
	public void onEvent(AbstractBaseActivity event) {}

	protected void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Does nothing when no dialog has this tag. Because it commits allowing state loss, the
	 * removal does not throw after the state has been saved.
	 */
	protected void dismissProgress(int progressId) {
        String tag = progressTag(progressId);
        Fragment progressFragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (progressFragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(progressFragment);
        transaction.commitAllowingStateLoss();
    }

	/**
	 * Becomes true at the start of onDestroy and is never reset.
	 */
	public boolean isFinished() {
		return finished;
	}
}
