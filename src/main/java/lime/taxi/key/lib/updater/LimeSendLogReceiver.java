/*
 * Broadcast receiver that checks for a connected Wi-Fi or mobile network. If one is found, it
 * starts a background log upload through LogUploader and cancels the alarm that delivers this
 * broadcast. Without a connection it only logs, and any alarm stays in place. On every broadcast
 * it also installs the shared AppLogger as the process-wide handler for uncaught exceptions.
 */
package lime.taxi.key.lib.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import lime.taxi.key.lib.utils.AppLogger;

public class LimeSendLogReceiver extends BroadcastReceiver
{
    private AppLogger logger;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.logger = AppLogger.getInstance();
        // This is set on every broadcast, so crashes in the upload thread or anywhere else in the
        // process reach the logger.
        Thread.setDefaultUncaughtExceptionHandler(logger);
        this.context = context;
        logger.log(true, "on recieve sendlog start");

        if (isNetworkAvailable(context)) {
            // The upload runs on its own thread because onReceive runs on the main thread, where
            // Android forbids network I/O; upload errors are logged rather than thrown.
            Thread logUploadTask = new Thread(new Runnable()
            {
                public void run()
                {
                    try {
                        LogUploader logUploader = new LogUploader();
                        logUploader.upload();
                    } catch (Exception e) {
                        LimeSendLogReceiver.this.logger.logError("Error while uploading log ", e);
                    }
                }
            });
            logUploadTask.start();
            logger.log(true, "cancel timer upload log");
            // cancel repeated send log
            Intent i = new Intent(context, LimeSendLogReceiver.class);
            // The cancel matches alarms by an equal intent to this receiver, so it only works if
            // the alarm was set with the same intent. The alarm is cancelled as soon as the upload
            // starts, not after it succeeds.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

    /**
     * Check network.
     * @param context  context
     * @return true, если есть интернет.
     */
    private boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
        boolean isOnline = false;
        boolean isOnlineWifi = false;
        boolean isOnlineMobile = false;
        // Only networks whose type name is WIFI or MOBILE, compared case-insensitively, count. An
        // empty list or other network types give false.
        for (NetworkInfo info : allNetworkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")) {
                if (info.isConnected()) {
                    isOnlineWifi = true;
                    logger.log(true, "WIFI CONNECTION AVAILABLE");
                } else {
                    logger.log(true, "WIFI CONNECTION NOT AVAILABLE");
                }
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (info.isConnected()) {
                    isOnlineMobile = true;
                    logger.log(true, "MOBILE INTERNET CONNECTION AVAILABLE");
                } else {
                    logger.log(true, "MOBILE INTERNET CONNECTION NOT AVAILABLE");
                }
            }
        }
        isOnline = isOnlineWifi || isOnlineMobile;

        return isOnline;

    }
}
