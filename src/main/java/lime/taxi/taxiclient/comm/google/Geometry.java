/*
 * A Jackson bean holding a result's point and the location_type text that says how exact the point
 * is; unknown keys are ignored.
 */
package lime.taxi.taxiclient.comm.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Google Geocoding / Places answer: the point of a result and how exact it is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry {

    /**
     * Null when the reply has no location key.
     */
    private Location location;
    /**
     * The snake_case JSON key is bound to the camel-case field through this annotation.
     */
    @JsonProperty("location_type")
    private String locationType;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
