/*
 * Holds a geocoded point as one string with longitude first, then latitude; nothing here splits or
 * parses it.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Yandex geocoder answer (format=json): a point as "lon lat".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoPoint {

    private String pos;

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }
}
