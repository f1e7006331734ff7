/*
 * An active-order state that also holds the trip's track. setTrackPoints replaces the whole list,
 * and getTrackPoints returns whichever list was set last.
 */
package lime.taxi.key.lib.service.state;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.taxiclient.webAPIv2.Point;

import android.content.Context;

/** The trip is under way. */
public class ProgressTripState extends ActiveOrderState {

    public ProgressTripState(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }

    /** The route driven so far, as the server last reported it (empty until then). */
    private volatile List<Point> trackPoints = new ArrayList<>();

    public List<Point> getTrackPoints() {
        return trackPoints;
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show here
     * too.
     */
    public void setTrackPoints(List<Point> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
