/*
 * Asks the server for addresses near a point within a search radius in metres, up to a count
 * limit, and carries the client's credentials.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request for the addresses nearest to a point, within range metres.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqNearestAdr {

    /**
     * Spelled authrec here, unlike authRec in the other requests, and the JSON key follows this
     * spelling.
     */
    private ParamReqAuthRec authrec;
    private Point coord;
    private double range;
    /**
     * Both range and limit default to 0 when never set.
     */
    private int limit;

    public ParamReqNearestAdr() {
    }

    public ParamReqAuthRec getAuthrec() {
        return authrec;
    }

    public void setAuthrec(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public Point getCoord() {
        return coord;
    }

    public void setCoord(Point coord) {
        this.coord = coord;
    }

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
