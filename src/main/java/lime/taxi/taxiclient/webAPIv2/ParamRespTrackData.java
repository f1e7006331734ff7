/*
 * Carries the points of a trip track from the server; Jackson builds it through the no-argument
 * constructor and fills it with setCoords.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * The track of a trip.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespTrackData {

    /**
     * Starts as an empty list, so a response with no coords gives an empty track, but a JSON null
     * or a null passed in replaces it with null.
     */
    private List<Point> coords = new ArrayList<>();

    public ParamRespTrackData() {
    }

    public ParamRespTrackData(List<Point> coords) {
        this.coords = coords;
    }

    public List<Point> getCoords() {
        return coords;
    }

    public void setCoords(List<Point> coords) {
        this.coords = coords;
    }
}
