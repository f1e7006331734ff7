/*
 * Lazily created singleton that checks runtime permissions, requests them, and opens the app's
 * system settings page. Requests are sent only on API 23 and above; below that the request methods
 * do nothing, because permissions there are granted at install time. Answers arrive in the
 * caller's onRequestPermissionsResult or onActivityResult under the given request code.
 */
package lime.taxi.key.lib.ngui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import android.support.v4.content.ContextCompat;

import lime.taxi.key.lib.ngui.AbstractBaseFragment;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * A utility class to handle app runtime permissions of Android Marshmallow
 */
public class RuntimePermissionUtils {

    /**
     * The application context is captured when the instance is created and is used only to read
     * the package name.
     */
    private Context context = ClientApplication.getInstance().getApplicationContext();

    private static RuntimePermissionUtils instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static RuntimePermissionUtils getInstance() {
        if (instance == null) {
            instance = new RuntimePermissionUtils();
        }
        return instance;
    }

    /**
     * Checks against the context passed in, not the stored field.
     */
    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity, String permission, int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public void requestPermissionFromFragment(AbstractBaseFragment fragment, String permission, int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public void openAppSettings(AbstractBaseFragment fragment, int requestCode) {
        // The "package:" URI opens this app's details screen. The fragment receives the result
        // under requestCode.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        fragment.startActivityForResult(intent, requestCode);
    }

}
