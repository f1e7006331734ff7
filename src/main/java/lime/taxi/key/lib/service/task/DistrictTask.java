/*
 * Picks the first district whose rectangle contains the session's last location. It uses the
 * cached district list, or loads one when nothing is cached. The result goes into districtInfo,
 * which the owner reads after TaskManager hands the task back.
 */
package lime.taxi.key.lib.service.task;

import android.location.Location;

import java.util.List;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;

/**
 * Finds the district whose bounds hold the user's last location; districtInfo stays null when the
 * location or the districts are unknown, or no district holds it.
 */
public class DistrictTask implements Runnable {
    public DistrictInfo districtInfo;

    public DistrictInfo getDistrict() {
        return districtInfo;
    }

    @Override
    public void run() {
        Session session = Session.getInstance();
        Location location = session.getLastLocation();
        // Only a null cache triggers a load; an empty cached list is kept and matches nothing.
        List<DistrictInfo> districts = session.getDistricts() != null ? session.getDistricts() : session.loadDistricts();
        if (location == null || districts == null) {
            return;
        }
        for (DistrictInfo d : districts) {
            // All four edges are inclusive, with ne as the upper limit and sw as the lower. For
            // example, latitude 55.75 lies within sw 55.7 to ne 55.8. Where rectangles overlap,
            // the earliest district in the list wins.
            if (location.getLatitude() <= d.getBound_latne() && location.getLatitude() >= d.getBound_latsw()
                    && location.getLongitude() <= d.getBound_lonne() && location.getLongitude() >= d.getBound_lonsw()) {
                districtInfo = d;
                return;
            }
        }
    }
}
