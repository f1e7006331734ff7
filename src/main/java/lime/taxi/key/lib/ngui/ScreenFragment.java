/*
 * Adapts BaseFragment for screens. onCreateView delegates to the overridable createView, and
 * onResume queues a CardBindListTask every time the screen comes back. Thin getters forward to the
 * host activity, context, resources, strings and view, so screen code can use them through these
 * names.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lime.taxi.key.lib.service.task.CardBindListTask;

/**
 * Base for screens that build their view in {@link #createView} and reach their host through
 * small helpers. The bound cards are reloaded on every resume ({@link #loadCards}), so card lists
 * shown on these screens stay current; screens that need no cards turn it off.
 */
public abstract class ScreenFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /** The screen's view; none unless a subclass builds one. */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the fragment's default view, so a subclass that does not override
        // createView gets whatever BaseFragment gives.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, the first one after creation included, queues another reload after the
        // base fragment has resumed.
        loadCards();
    }

    /** Reloads the bound cards in the background, without a progress dialog. */
    protected void loadCards() {
        enqueueTask(new CardBindListTask());
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public String getStringRes(int resId) {
        return getString(resId);
    }

    public Resources getFragmentResources() {
        return getResources();
    }

    /** The screen's view (snackbars are shown on it). */
    public View getRootView() {
        return getView();
    }

    public void launchActivity(Intent intent) {
        startActivity(intent);
    }
}
