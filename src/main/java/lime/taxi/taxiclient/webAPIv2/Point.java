/*
 * Holds a map point as two doubles, with value equality so points can be compared or used as keys
 * in hash collections.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Objects;

/**
 * A point on the map: latitude and longitude in degrees.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point {

    private double lat;
    private double lon;

    public Point() {
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Point that = (Point) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==, so
        // equals stays reflexive for every value.
        return Double.compare(lat, that.lat) == 0
                && Double.compare(lon, that.lon) == 0;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes to Double, whose hashCode follows the same rules as Double.compare,
        // so equal points always share a hash.
        return Objects.hash(lat, lon);
    }

    @Override
    public String toString() {
        // For lat 55.5 and lon 37.25 this gives "Point{55.5, 37.25}".
        return "Point{" + lat + ", " + lon + "}";
    }
}
