/*
 * Sets up the logger, the image loader and, on Android 8.0 and later, a low-importance
 * notification channel named after the app. The logger goes first, so its file and crash handler
 * exist before the other steps run.
 */
package lime.taxi.key.lib.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import lime.taxi.key.id52.R;

/**
 * Start-up of the app-wide helpers, from the Application's onCreate: the log file and crash
 * handler, the image loader, and the notification channel of the ongoing-order notification.
 */
public class AppInitializer {

    /**
     * The order notification must be posted to this channel id; changing the id makes a new
     * channel and leaves the user's settings for the old one behind.
     */
    private static final String ORDER_NOTIFICATION_CHANNEL = "limetaxi_notification_channel_id52";

    public static void init(Application application) {
        AppLogger.getInstance().init(application);
        ImageLoader.init(application);
        // Channels exist only from API 26 (O), so earlier versions skip this step; creating a
        // channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ORDER_NOTIFICATION_CHANNEL,
                    application.getString(R.string.config_app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
