/*
 * An activity that lets the user pick a district from a radio list and hands the choice to the
 * service. The list comes from the service cache, or from a DistrictListTask when the cache is
 * empty. Once fine location permission is granted, requestLastLocation gives the service a last
 * known fix and a DistrictTask is run, whose result is bolded and pre-checked by
 * populateDistricts. In chooseDistrict, a ComposingOrderState saves the district into the current
 * config and restarts the app state. Any other state passes it to selectDistrict.
 */
package lime.taxi.key.lib.ngui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.PermissionHelper;
import lime.taxi.key.lib.ngui.map.ToastHelper;
import lime.taxi.key.lib.service.state.ComposingOrderState;
import lime.taxi.key.lib.service.state.DistrictChoiceState;
import lime.taxi.key.lib.service.task.DistrictListTask;
import lime.taxi.key.lib.service.task.DistrictTask;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

public class frmDistrict extends BaseActivity {

    @BindView(R.id.rgDistrict)
    RadioGroup rgDistrict;

    List<DistrictInfo> districts = null;
    private Integer requestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmdistrict);

        ButterKnife.bind(this, this);

        // Starts from an empty group, so populateDistricts is the only source of buttons.
        rgDistrict.removeAllViews();
        rgDistrict.clearCheck();

        // A null list means the districts have not been loaded yet, and the result then arrives in
        // onTaskDone.
        districts = getService().getDistricts();
        if (districts == null) {
            runInBackground(new DistrictListTask());
        } else if (populateDistricts(null)) {
            finish();
        }

        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code 201 is matched in onRequestPermissionsResult, which starts the location
            // lookup if permission is granted.
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The location lookup runs only with permission and while the app is choosing a district.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                getService().getAppState().getState() instanceof DistrictChoiceState) {
            requestLastLocation();
            // With zero or one district there is nothing to guess. The returned id is kept so that
            // onTaskDone does not start a second DistrictTask.
            if (districts!=null && districts.size() > 1) {
                requestId = runSilently(new DistrictTask());
            }
        }
    }

    @OnClick(R.id.btnOK)
    public void onOkButtonClick(View buton) {

        // -1 is the RadioGroup value for no checked button.
        if (rgDistrict.getCheckedRadioButtonId() != -1) {
            // Each button's tag holds the DistrictInfo it was built from in populateDistricts.
            DistrictInfo district = (DistrictInfo) ((RadioButton) rgDistrict.findViewById(rgDistrict.getCheckedRadioButtonId())).getTag();
            chooseDistrict(district);
        } else {
            ToastHelper.showToast(this, getString(R.string.frmdistrict_chooseregion));
        }
    }

    /**
     * Either path leaves the screen to the app state, since this method never calls finish.
     */
    private void chooseDistrict(DistrictInfo district) {

        logger.log(true, "choose districtid=" + district.getIdx());
        if (getService().getAppState().getState() instanceof ComposingOrderState) {
            ParamRespConfig config = getService().getSettings().getCurrentConfig();
            config.setDistrictInfo(district);
            getService().getSettings().setAndSaveCurrentConfig(config);
            getService().getAppState().restart();
        } else {
            getService().selectDistrict(district);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without choosing a district.
        finish();
    }

    @Override
    protected void onTaskDone(int taskid, Runnable task) {

        if (task instanceof DistrictListTask) {
            districts = ((DistrictListTask) task).districts;

            // A null or empty list is treated as a load failure: a generic error toast is shown
            // and the screen closes.
            if (districts != null && districts.size() != 0) {
                populateDistricts(null);
                // Starts the location guess only if onResume has not already started one, for
                // example when the list arrived after the screen resumed.
                if (requestId == null && getService().getAppState().getState() instanceof DistrictChoiceState) {
                    if (districts!=null && districts.size() > 1) {
                        runSilently(new DistrictTask());
                    }
                }
            } else {
                ToastHelper.showToastResId(this, R.string.app_error_common);
                finish();
            }
        }
        if (task instanceof DistrictTask) {
            DistrictTask t = (DistrictTask) task;
            DistrictInfo d = t.getDistrict();
            // The list is rebuilt from scratch, so the checked button becomes the located
            // district. With a null district, none is checked.
            populateDistricts(d);
        }
        super.onTaskDone(taskid, task);
    }

    /**
     * Returns true only when the autoSelectIfOne extra is set and there is exactly one district;
     * that district is then chosen and no views are built. Otherwise the buttons are rebuilt, and
     * the one whose idx equals locationDistrict's is bolded and checked. Example: districts with
     * idx 3 and 7, and a located idx of 7, gives the second button bold and checked.
     */
    private boolean populateDistricts(DistrictInfo locationDistrict) {

        if (districts == null) {
            return false;
        }

        boolean autoselect = false;

        if (getIntent().getExtras() != null)
            autoselect = getIntent().getExtras().getBoolean("autoSelectIfOne", false);

        if (districts.size() == 1 && autoselect) {
            DistrictInfo district = districts.get(0);
            chooseDistrict(district);
            return true;
        }

        rgDistrict.removeAllViews();
        rgDistrict.clearCheck();
        for (DistrictInfo district : districts) {
            RadioButton b = (RadioButton) getLayoutInflater().inflate(R.layout.radiobutton, rgDistrict, false);
            b.setText(district.getName());
            b.setTag(district);
            if (locationDistrict != null) {
                if (district.getIdx() == locationDistrict.getIdx()) {
                    b.setTypeface(null, Typeface.BOLD);
                    b.setChecked(true);
                }
            }
            rgDistrict.addView(b);
            // The group is told about the check only after addView, once the button belongs to the
            // group.
            if (b.isChecked())
                rgDistrict.check(b.getId());
        }
        return false;
    }

    private boolean hasPermission(String permissionName) {
        return PermissionHelper.getInstance().hasPermission(this, permissionName);
    }

    private void requestPermission(String permissionName, int permissionRequestId) {
        PermissionHelper.getInstance().requestPermissionForActivity(this, permissionName, permissionRequestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission requested in onCreate
            case 201:
                // grantResults is empty when the request was cancelled, so the length is checked
                // before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLastLocation();
                    if (districts!=null && districts.size() > 1) {
                        runSilently(new DistrictTask());
                    }
                }

                break;
        }
    }


    /**
     * Callers only reach this method after the location permission check, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        LocationManager locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location network_loc = null;
        Location gps_loc = null;
        Location final_loc = null;
        if (locationManager != null) {
            boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isNetwork) {
                // Registers the service's listener for continuous updates, with a minimum time and
                // distance of 0, on each enabled provider.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, getService().getLocationListener());
                network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (isGps) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, getService().getLocationListener());
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // prefer the GPS fix, fall back to the network one
            if (gps_loc != null) {
                final_loc = gps_loc;
            } else {
                final_loc = network_loc;
            }
        }

        // Stores null when there is no LocationManager, no enabled provider or no cached fix.
        getService().setLocation(final_loc);
    }
}
