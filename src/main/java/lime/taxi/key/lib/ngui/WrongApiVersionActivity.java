/*
 * Reuses the logo layout and inserts a centred notice TextView directly before its OK button. It
 * then binds the button's click with ButterKnife; pressing OK ends the app state and closes the
 * activity.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;

/** Shown in state WRONG_API: the server no longer serves this version of the app; OK leaves the app. */
public class WrongApiVersionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmlogo);
        // The logo layout with the notice above its OK button.
        LinearLayout root = (LinearLayout) findViewById(R.id.btnOK).getParent();
        TextView message = new TextView(this);
        message.setId(R.id.tvMessage);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.wrongapi_message);
        // indexOfChild gives the button's position, so the notice takes that slot and pushes the
        // button one place down.
        root.addView(message, root.indexOfChild(findViewById(R.id.btnOK)));
        // Binding comes after the view is added, so the click handler attaches to the button of
        // the finished layout.
        ButterKnife.bind(this, this);
    }

    @OnClick(R.id.btnOK)
    public void onOkButtonClick() {
        getService().getAppState().exit();
        finish();
    }
}
