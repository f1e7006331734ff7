/*
 * Shows the logo screen. OK reports the first run and opens frmDistrict with the autoSelectIfOne
 * extra set to true. Back exits through the app state and finishes the activity.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;

/** Активность, которая выводится при самом первом запуске приложения для демонстрации логотипа */
public class FirstRunActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the layout inflates with the start theme.
        setTheme(R.style.AppTheme_Start);

        setContentView(R.layout.frmlogo);
        ButterKnife.bind(this, this);
    }

    @OnClick(R.id.btnOK)
    public void onOkButtonClicked() {
        service.reportFirstRun();
        Intent intent = new Intent(getBaseContext(), frmDistrict.class);
        intent.putExtra("autoSelectIfOne", true);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        getService().getAppState().exit();
        finish();
    }
}
