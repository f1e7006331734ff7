/*
 * Reverse-geocodes a map point through the session: run copies the point's latitude and longitude
 * into a Point request. A non-null reply is wrapped in a CustomMapAddress and a null one yields
 * AbstractAddress.NULL_ADDRESS, so address is set either way.
 */
package lime.taxi.key.lib.service.task;

import com.mapbox.mapboxsdk.geometry.LatLng;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.Point;

public class PointAddressTask implements Runnable {

    private AppLogger log = AppLogger.getInstance();
    private final LatLng location;
    public AbstractAddress address;

    public PointAddressTask(final LatLng location) {
        this.location = location;
    }

    @Override
    public void run() {
        Point point = new Point();
        point.setLat(location.getLatitude());
        point.setLon(location.getLongitude());
        Point ret = Session.getInstance().reverseGeocode(point);

        AbstractAddress r;
        if (ret != null) {
            // Uses the coordinates the server returned, not the ones that were requested.
            r = new CustomMapAddress(ret.getLat(), ret.getLon(), null, 0, false);
        } else {
            r = AbstractAddress.NULL_ADDRESS;
        }
        log.debug("found adr=" + r);
        address = r;
    }
}
