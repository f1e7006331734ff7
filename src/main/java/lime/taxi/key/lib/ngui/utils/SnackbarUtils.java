/*
 * Shows snackbars in the app's colours. The colours are read once from resources into static
 * fields when the class loads and are applied to each snackbar's background and message view. The
 * remember variants also write the message to the session logger as an error. A null view shows
 * nothing, but showAndRememberText still logs in that case.
 */
package lime.taxi.key.lib.ngui.utils;

import android.view.View;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import android.support.design.widget.Snackbar;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.service.Session;

public class SnackbarUtils {

    /**
     * Static initialisation needs the ClientApplication instance to exist when this class is first
     * touched.
     */
    public static int textColorInverse = ContextCompat.getColor(ClientApplication.getInstance(), R.color.theme_text_primary_inverse);

    public static int backgroundColor = ContextCompat.getColor(ClientApplication.getInstance(), R.color.theme_primary);

    public static void showSnackbar(View view, String text, int duration, String actionText, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, duration);

        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(backgroundColor);

        // snackbar_text is the id of the message TextView inside the support Snackbar layout; the
        // cast relies on that.
        TextView snackbarTextView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(textColorInverse);

        // With a null or empty action text or a null listener, the support Snackbar hides the
        // action view.
        snackbar.setAction(actionText, listener);
        snackbar.show();
    }

    /**
     * The string is resolved only for logging; the snackbar itself is built from the resource id.
     */
    public static void showAndRememberMessage(View view, int resId) {
        if (view != null) {
            String msg = ClientApplication.getInstance().getString(resId);
            Session.getInstance().getLogger().logError(msg);
            showSnackbarWithDuration(view, resId, Snackbar.LENGTH_LONG);
        }
    }

    public static void showMessage(View view, int resId) {
        if (view != null) {
            showSnackbarWithDuration(view, resId, Snackbar.LENGTH_LONG);
        }
    }

    public static void showAndRememberText(View view, String text) {
        // Logging happens before the null check, so the text is recorded even when nothing is
        // shown.
        Session.getInstance().getLogger().logError(text);

        if (view != null) {
            showSnackbar(view, text, Snackbar.LENGTH_LONG, null, null);
        }
    }

    public static void showText(View view, String text) {
        if (view != null) {
            showSnackbar(view, text, Snackbar.LENGTH_LONG, null, null);
        }
    }

    /**
     * Uses the same styling as showSnackbar, but takes a resource id and adds no action.
     */
    private static void showSnackbarWithDuration(View view, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);

        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(backgroundColor);

        TextView snackbarTextView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(textColorInverse);

        snackbar.show();
    }

}
