/*
 * Toast helpers that show nothing when the context is null. showResourceToast and
 * showAndRememberToast also log the message as an error through the session logger.
 * showAndRememberToast logs even without a context, while showResourceToast needs the context to
 * resolve the string and so logs only when one is present.
 */
package lime.taxi.key.lib.ngui.utils;

import android.content.Context;
import android.widget.Toast;

import lime.taxi.key.lib.service.Session;

public class ToastUtils {

    public static void showResourceToast(Context context, int msgResId) {
        if (context != null) {
            String msg = context.getString(msgResId);
            Session.getInstance().getLogger().logError(msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Short toast with no logging.
     */
    public static void showShortToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showAndRememberToast(Context context, String msg) {
        Session.getInstance().getLogger().logError(msg);

        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

}
