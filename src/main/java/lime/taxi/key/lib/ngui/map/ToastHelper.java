/*
 * Shows toasts and silently skips a null context. The resource variant also logs the text as an
 * error and shows it for the long duration instead of the short one.
 */
package lime.taxi.key.lib.ngui.map;

import android.content.Context;
import android.widget.Toast;

import lime.taxi.key.lib.service.Session;

/**
 * Хелпер для показа тостов
 */
public class ToastHelper {

    public static void showToast(Context context, String text){
        if (context != null){
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
    public static void showToastResId(Context context, int errorStringId) {
        if (context != null) {
            String s = context.getString(errorStringId);
            Session.getInstance().getLogger().logError(s);
            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        }
    }
}
