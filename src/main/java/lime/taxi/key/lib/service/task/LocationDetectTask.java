/*
 * Works out the device's position: after checking that some location provider is usable, run polls
 * the session's last known location every 300 ms for about 7 seconds. With a fix it tries an exact
 * address, then a nearest address, and otherwise settles for the bare location. The outcome is
 * left in state and, for addresses, in nearestAddress for the caller to read after run;
 * changeState reports each new outcome to the session's analytics reporter.
 */
package lime.taxi.key.lib.service.task;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;

public class LocationDetectTask implements Runnable {

    private final AppLogger log = AppLogger.getInstance();

    /**
     * Set by tryExactAddress and then possibly by tryNearestAddress. It stays null when neither
     * finds an address, when a poor accuracy leads straight to FOUND_LOCATION, and in both fail
     * states.
     */
    public AbstractAddress nearestAddress;
    public DetectState state = DetectState.UNKNOWN;

    public enum DetectState {
        UNKNOWN,
        FOUND_ADDRESS_EXACT, // fruitful addr search
        FOUND_ADDRESS_NEAREST, // fruitless adr search but has SOME nearest adr
        FOUND_LOCATION, // fruitless adr search + fruitless nearestAddr, location obtained
        FAIL_NO_COORD, // could not obtain location
        FAIL_NO_PROVIDER, // no location providers (GPS/Network)
    }

    /**
     * Reports only a real change: the found states count as success, the fail states as failure,
     * and UNKNOWN sends nothing. The state is assigned either way.
     */
    private void changeState(final DetectState s) {
        if (s != state) {
            log.debug("autodetecting state changed from " + state + " to " + s);

            switch (s) {
                case FOUND_ADDRESS_EXACT:
                case FOUND_ADDRESS_NEAREST:
                case FOUND_LOCATION:
                    Session.getInstance().getAnalyticsReporter().reportOrderAddressLocateSuccess(s.toString());
                    break;
                case FAIL_NO_PROVIDER:
                case FAIL_NO_COORD:
                    Session.getInstance().getAnalyticsReporter().reportOrderAddressLocateFail(s.toString());
                    break;
            }
        }
        state = s;
    }

    /**
     * Rejects a fix whose accuracy, converted to km, exceeds CLOSEST_RANGE_KM; for example, 800 m
     * becomes 0.8 km. Otherwise it takes the first entry of the provider's nearby search within
     * CLOSEST_RANGE_SEARCH_KM, and a null or empty list gives false.
     */
    private boolean tryNearestAddress(final Location location) {
        float locationError = location.getAccuracy() / 1000f; // comes in meteres, meters->KM (we want KM)
        if (locationError > Settings.CLOSEST_RANGE_KM) {
            return false;
        }
        List<AbstractAddress> list = Session.getInstance().getSettings().getAddressProvider().searchNearby(
                location.getLatitude(),
                location.getLongitude(),
                Settings.CLOSEST_RANGE_SEARCH_KM,
                1);
        if (list != null && list.size() > 0) {
            nearestAddress = list.get(0);
            log.debug("found nearestAddr adr=" + nearestAddress);
            return true;
        }
        return false;
    }

    /**
     * Overwrites nearestAddress with the session's exact match, so a miss leaves it null before
     * tryNearestAddress runs.
     */
    private boolean tryExactAddress(final Location location) {
        nearestAddress = Session.getInstance().findAddressExact(location.getLatitude(), location.getLongitude(), Settings.CLOSEST_RANGE_SEARCH_KM);
        log.debug("r=" + nearestAddress);
        return nearestAddress != null;
    }

    @Override
    public void run() {
        log.debug("start");

        // Without a provider no fix can arrive, so the polling loop is skipped.
        if (!hasLocationProvider()) {
            log.debug("no provider");
            changeState(DetectState.FAIL_NO_PROVIDER);
            return;
        }

        Session s = Session.getInstance();
        // nanoTime divided by a million gives a monotonic millisecond clock that wall-clock
        // changes do not affect.
        final long startTime = System.nanoTime() / 1000000;
        for (; ; ) {
            log.debug("iter");

            Location loc = s.getLastLocation();
            if (loc != null) {

                log.debug("loc=" + loc);

                float locationError = loc.getAccuracy() / 1000f; // comes in meteres, meters->KM (we want KM)

                // Only a fix more precise than CLOSEST_RANGE_SEARCH_KM gets an address lookup; for
                // example, an accuracy of 30 m is 0.03 km.
                if (locationError < Settings.CLOSEST_RANGE_SEARCH_KM) {
                    if (tryExactAddress(loc)) {
                        changeState(DetectState.FOUND_ADDRESS_EXACT);
                    } else if (tryNearestAddress(loc)) {
                        changeState(DetectState.FOUND_ADDRESS_NEAREST);
                    } else {
                        changeState(DetectState.FOUND_LOCATION);
                    }
                } else {
                    changeState(DetectState.FOUND_LOCATION);
                }
                // The first non-null location ends the loop, whatever the lookup gave.
                break;
            }

            final long delta = System.nanoTime() / 1000000 - startTime;
            // This check runs only after a null location, so with 300 ms sleeps there are roughly
            // 25 polls (at 0, 300, … about 7200 ms) before FAIL_NO_COORD.
            if (delta > 7 * 1000) {
                // стоп, 7 секунд, хватит
                log.debug("delta > waitPeriod");
                changeState(DetectState.FAIL_NO_COORD);
                break;
            }

            // An interrupt is swallowed, which clears the thread's interrupt flag, so polling
            // continues until a location arrives or the time runs out.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // игнорим
            }
        }

        log.debug("finish");
    }

    /**
     * Проверяем наличие сетевого подключения и/или GPS
     */
    public static boolean hasLocationProvider() {
        // The network provider counts only while a network is connected, while an enabled GPS
        // provider counts on its own.
        LocationManager locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && hasNetworkConnection()) ||
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }


    private static boolean hasNetworkConnection() {
        boolean WIFI = false;
        boolean MOBILE = false;
        ConnectivityManager CM = (ConnectivityManager) ClientApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = CM.getAllNetworkInfo();
        // Matches each network by type name, ignoring case; an empty array leaves both flags
        // false.
        for (NetworkInfo netInfo : networkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo.isConnected()) {
                    WIFI = true;
                }
            }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected()) {
                    MOBILE = true;
                }
            }
        }
        // A connected Wi-Fi network is enough. Otherwise a connected mobile network is enough.
        return WIFI || MOBILE;
    }

}
