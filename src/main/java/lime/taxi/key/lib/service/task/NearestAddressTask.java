/*
 * Finds the nearest known address to a map point: run asks the settings' address provider for
 * addresses within radius of the point and keeps the first. After run, address is never null,
 * because an empty or null result becomes AbstractAddress.NULL_ADDRESS. getLocation lets the
 * caller pair the result with the point it asked about.
 */
package lime.taxi.key.lib.service.task;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;

public class NearestAddressTask implements Runnable {

    private AppLogger log = AppLogger.getInstance();
    private final LatLng location;
    public AbstractAddress address;
    private final double radius;

    public NearestAddressTask(final LatLng location, double radius) {
        this.location = location;
        this.radius = radius;
    }

    public LatLng getLocation() {
        return location;
    }

    @Override
    public void run() {
        List<AbstractAddress> list = Session.getInstance().getSettings().getAddressProvider().searchNearby(
                location.getLatitude(),
                location.getLongitude(),
                radius,
                1);
        AbstractAddress r;
        if (list != null && list.size() > 0) {
            r = list.get(0);
        } else {
            r = AbstractAddress.NULL_ADDRESS;
        }
        log.debug("found adr=" + r);
        address = r;
    }
}
