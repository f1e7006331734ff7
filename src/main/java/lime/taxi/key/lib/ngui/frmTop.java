/*
 * Shows a layout and closes itself. Any instance that is not the root of its task finishes at once
 * on resume. Otherwise it marks the service disconnected one second after resuming and then
 * finishes.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.os.Handler;

import lime.taxi.key.id52.R;

public class frmTop extends BaseActivity {

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.frmtop);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // A non-root instance finishes without touching the service's connection state.
        if (!isTaskRoot()) {
            finish();
        } else {
            handler.postDelayed(new Runnable() {
				@Override
				public void run() {
                    getService().setConnected(false);
					finish();
				}
			}, 1000);
		}
	}
}
