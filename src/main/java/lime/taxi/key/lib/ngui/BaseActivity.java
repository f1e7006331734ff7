/*
 * Gives every screen an owner id from TaskManager, registers a completion callback under that id,
 * and lets subclasses start tasks with or without a progress dialog. The id is kept in the
 * saved-state bundle, so a recreated activity registers under the same owner. Progress dialogs are
 * fragments tagged with the owner and task id, so the completion callback can find the matching
 * dialog and remove it. Lifecycle callbacks log their name and also notify the analytics reporter
 * and ClientApplication, and the event bus registration lasts from onCreate to onDestroy.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.AnalyticsReporter;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.TaskManager;
import lime.taxi.key.lib.utils.AppLogger;

/**
 * Base activity: lifecycle logging, background tasks with progress dialogs and event bus registration.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

	protected AppLogger logger = AppLogger.getInstance();
	/**
	 * Set at the start of onDestroy and exposed through isActivityDestroyed.
	 */
	private boolean destroyed = false;
	/**
	 * Zero means no owner id yet; onCreate either restores the id from the bundle or generates a
	 * new one.
	 */
	protected int ownerId = 0;
	/**
	 * Field initializers run at construction, before onCreate, so Session must already return an
	 * analytics reporter by then.
	 */
	protected AnalyticsReporter service = getService().getAnalyticsReporter();
	/**
	 * The dialog for the task is hidden first, then the onTaskDone hook runs for subclasses.
	 */
	private TaskManager.TaskCallback taskListener = new TaskManager.TaskCallback() {
		@Override
		public void onTaskCompleted(final int taskId, final Runnable task) {
			hideProgress(taskId);
			onTaskDone(taskId, task);
		}
	};

	protected Session getService() {
		return Session.getInstance();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		logger.log(getClass().getSimpleName() + " onCreate");
		// A missing "owner_id" key yields 0, which falls through to generating a fresh id below.
		if (savedInstanceState != null) {
			ownerId = savedInstanceState.getInt("owner_id", 0);
		}
		if (ownerId == 0) {
			ownerId = TaskManager.getInstance().generateOwnerId();
		}
		TaskManager.getInstance().registerOwner(ownerId, taskListener);
		// EventBus 2 rejects subscribers that have no onEvent method, and the empty
		// onEvent(BaseActivity) handler gives every subclass one.
		de.greenrobot.event.EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		logger.log(getClass().getSimpleName() + " onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		logger.log(getClass().getSimpleName() + " onDestroy");
		// Releases the callback registered under this owner id in onCreate.
		TaskManager.getInstance().unregisterOwner(ownerId);
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEvent(final BaseActivity t) {
	}

	@Override
	protected void onStart() {
		logger.log(getClass().getSimpleName() + " onStart");
		super.onStart();

		ClientApplication.getInstance().activityStarted();
		service.trackScreenView(this);
	}

	@Override
	protected void onStop() {
		logger.log(getClass().getSimpleName() + " onStop");
		super.onStop();
		ClientApplication.getInstance().activityStopped();
	}

	@Override
	protected void onResume() {
		logger.log(getClass().getSimpleName() + " onResume");
		service.onActivityResumed(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		logger.log(getClass().getSimpleName() + " onPause");
		service.onActivityPaused(this);
		super.onPause();
	}

	public boolean isActivityDestroyed() {
		return destroyed;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
		final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
		outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
		// Read back in onCreate, so the next instance keeps the same owner id and the same
		// progress tags.
		outState.putInt("owner_id", ownerId);
		super.onSaveInstanceState(outState);
	}

	protected int runInBackground(final Runnable task) {
		// A null message makes showProgress use the default progress text.
		return runWithProgress(task, null);
	}

	protected int runWithProgress(final Runnable task, final String message) {
		int id;
		// The task is queued before the dialog is shown, because the dialog tag needs the returned
		// task id.
		id = TaskManager.getInstance().execute(ownerId, task);
		showProgress(id, message);
		return id;
	}

	protected int runSilently(final Runnable task) {
		// No dialog is shown; on completion hideProgress finds no fragment and returns.
		return TaskManager.getInstance().execute(ownerId, task);
	}

	private String progressTag(final int taskId) {
		// For example, owner 5 and task 12 give the tag "progress_5_12".
		return "progress_" + ownerId + "_" + taskId;
	}

	protected void showProgress(final int taskId, final String message) {
		final String tag = progressTag(taskId);

		final Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment with this tag means the dialog is already showing, so no duplicate is added.
		if (f != null) {
			return;
		}
		final String msg = message == null ? getString(R.string.app_progress_default_message) : message;
		ProgressDialogFragment progress = ProgressDialogFragment.newInstance(msg);
		progress.show(getSupportFragmentManager(), tag);
	}


	protected void hideProgress(final int taskId) {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(progressTag(taskId));
		if (frag == null) {
			return;
		}
		// commitAllowingStateLoss allows the removal even after the state has been saved, where a
		// plain commit throws.
		getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
	}

	protected void showKeyboard(final View editor) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editor, 0);
		editor.requestFocus();
	}

	protected void hideKeyboard(final View editor) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	protected void onTaskDone(final int taskId, final Runnable task) {
		// allow override in subclasses
	}
}
