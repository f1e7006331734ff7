/*
 * Shows snackbars with one shared look: the theme's primary color as background and the inverse
 * primary color for text. Each public method does nothing when the view is null. The error
 * variants also log the message at error level, but the two differ in when they log.
 */
package lime.taxi.key.lib.ngui.map;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.service.Session;

/**
 * Хелпер для показа снэкбаров единообразно
 */
public class SnackbarHelper {

    /**
     * The colors and the context are read once, when the class loads, so the application instance
     * must exist by then.
     */
    public static int textColor = ClientApplication.getInstance().getApplicationContext().getResources().getColor(R.color.theme_text_primary_inverse);
    public static int backgroundColor = ClientApplication.getInstance().getApplicationContext().getResources().getColor(R.color.theme_primary);
    public static Context appContext = ClientApplication.getInstance().getApplicationContext();

    public static void showResId(View view, int stringId){
        if (view != null){
            // Length 0 is Snackbar.LENGTH_LONG in the design library, so every snackbar shown here
            // is long.
            showSnackbarRes(view, stringId, 0);
        }
    }

    public static void showText(View view, String text){
        if (view != null){
            showSnackbarText(view, text, 0);
        }
    }

    public static void showErrorResId(View view, int errstringId) {
        if (view != null) {
            // The message is resolved through the application context only for logging; the
            // snackbar resolves the same resource itself.
            String errstring = appContext.getString(errstringId);
            Session.getInstance().getLogger().logError(errstring);
            showSnackbarRes(view, errstringId, 0);
        }
    }

    public static void showErrorText(View view, String errstring) {
        // Logging comes before the null check, so the error is recorded even when no snackbar can
        // be shown.
        Session.getInstance().getLogger().logError(errstring);
        if (view != null){
            showSnackbarText(view, errstring, 0);
        }
    }

    private static void showSnackbarRes(View view, int stringRes, int length){
        Snackbar snackbar = Snackbar.make(view, stringRes, length);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(backgroundColor);
        // Finds the message view by the design library's id so that its color can be overridden
        // after the snackbar is built.
        TextView text = (TextView) sbView.findViewById(R.id.snackbar_text);
        text.setTextColor(textColor);
        snackbar.show();
    }

    private static void showSnackbarText(View view, String textContent, int length){
        Snackbar snackbar = Snackbar.make(view, textContent, length);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(backgroundColor);
        TextView text = (TextView) sbView.findViewById(R.id.snackbar_text);
        text.setTextColor(textColor);
        snackbar.show();
    }

}
