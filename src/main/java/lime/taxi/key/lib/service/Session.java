package lime.taxi.key.lib.service;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.utils.AppLogger;

/**
 * The app's core, one per process: settings, the state machine, the background executor, the
 * user's location and small UI helpers. {@link #init(Application)} runs first, from the
 * Application's onCreate.
 */
public class Session {

    /** Shows short messages to the user. */
    public class Notifier {
        public void notifyUser(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(application, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private static final Session instance = new Session();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Notifier notifier = new Notifier();
    private Application application;
    private Settings settings;
    private AppState2 appState;
    private volatile Location lastLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static Session getInstance() {
        return instance;
    }

    /** Reads the stored settings and the saved app state. */
    public void init(Application application) {
        this.application = application;
        settings = new Settings(application);
        appState = new AppState2(application, settings);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public AppLogger getLogger() {
        return AppLogger.getInstance();
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public Settings getSettings() {
        return settings;
    }

    public AppState2 getAppState() {
        return appState;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    /** Keeps the newest fix; null (no fix known) leaves the last one. */
    public void setLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /** Great-circle distance in kilometres. */
    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public int getStatusBarHeight() {
        int id = application.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? application.getResources().getDimensionPixelSize(id) : 0;
    }

    public int dpToPx(float dp) {
        return Math.round(dp * application.getResources().getDisplayMetrics().density);
    }

    public int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public int pxToDp(int px) {
        return Math.round(px / application.getResources().getDisplayMetrics().density);
    }

    public static Bitmap decodeBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
