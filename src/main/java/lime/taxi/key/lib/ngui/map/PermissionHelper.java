/*
 * A lazily created singleton for runtime permission checks and requests. A check asks
 * ContextCompat about the given context. A request is sent only on API level 23 and above, where
 * runtime permissions exist; on older versions the call does nothing, and the result callback
 * never runs.
 */
package lime.taxi.key.lib.ngui.map;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import lime.taxi.key.lib.ngui.BaseFragment;
import lime.taxi.key.lib.ngui.ClientApplication;

public class PermissionHelper {

    private static PermissionHelper instance;
    private Context context = ClientApplication.getInstance().getApplicationContext();

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Uses the passed context, not the stored application context.
     */
    public boolean hasPermission(Context c, String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(BaseFragment fragment, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            // The result arrives in the fragment's permission callback with the same request code.
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public void requestPermissionForActivity(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

}
