/*
 * Runs as a foreground service during an active order and shows the order's status text in a
 * notification. On creation and destruction it registers itself in, and removes itself from, the
 * Session, so other code can reach it there. onStartCommand goes to the foreground only when the
 * app state is an ActiveOrderState. updateNotification rebuilds the text under the same id,
 * replacing the shown notification.
 */
package lime.taxi.key.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.frmRedirect;
import lime.taxi.key.lib.service.state.ActiveOrderState;
import lime.taxi.key.lib.service.state.AppState;
import lime.taxi.key.lib.utils.AppLogger;

public class OrderService extends Service {
    AppLogger logger = AppLogger.getInstance();
    /**
     * One id for both startForeground and notify, so updates replace the foreground notification
     * instead of adding a second one.
     */
    private int notificationId = 100;

    /**
     * Carries no methods, so binding clients only get a handle; interaction goes through the
     * Session reference.
     */
    public class LocalBinder extends Binder
    {
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Session.getInstance().setOrderService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Session.getInstance().setOrderService(null);
    }

    public void stopOrderService() {
        logger.log(true, "OrderService stop Service");
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.log(true, "OrderService onStartCommand, flags=" + flags + ", startId=" + startId);
        startForegroundNotification();
        // START_NOT_STICKY tells the system not to recreate the service after killing it while no
        // start command is pending.
        return START_NOT_STICKY;
    }

    public void startForegroundNotification() {
        AppState st = Session.getInstance().getAppState().getState();
        // In any other state no foreground notification is started, and the service stays an
        // ordinary started service.
        if (st instanceof ActiveOrderState) {
            Notification not = buildNotification(st);
            startForeground(notificationId, not);
        }
    }


    /**
     * Does not check the state itself. Call it only in an active order state, because
     * buildNotification casts to ActiveOrderState.
     */
    public void updateNotification() {
        AppState st = Session.getInstance().getAppState().getState();
        Notification notification = buildNotification(st);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId,notification);
    }

    private Notification buildNotification(AppState st) {
        // Throws ClassCastException if st is not an ActiveOrderState.
        String text= ((ActiveOrderState)st).getNotificationText();

        Intent intent = new Intent(this, frmRedirect.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP reuses frmRedirect if it is already on top instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and no flags mean repeated calls reuse the same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(this, "limetaxi_notification_channel_id52")
            // Set the content pending intent
            .setContentIntent(pi)
            // Set the small icon
            .setSmallIcon(R.drawable.icon_notification)
            .setWhen(System.currentTimeMillis())
            // Set the notification title
            .setContentTitle(getString(R.string.config_app_name))
            // Set the notification text
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .build();
        return notification;
    }
}
