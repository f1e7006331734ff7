/*
 * Holds latitude and longitude as plain doubles, so a missing key leaves 0.0 rather than null.
 */
package lime.taxi.taxiclient.comm.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google Geocoding / Places answer: a point.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
