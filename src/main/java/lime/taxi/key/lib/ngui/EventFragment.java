/*
 * Fragment base that calls the subclass's refresh on the main thread for each ServiceEvent posted
 * to EventBus, using the registration that BaseFragment makes in onActivityCreated.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lime.taxi.key.lib.service.state.ServiceEvents;

public abstract class EventFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onEventMainThread(ServiceEvents.ServiceEvent event) {
        refresh();
    }

    protected abstract void refresh();
}
