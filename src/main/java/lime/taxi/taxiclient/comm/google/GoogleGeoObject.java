/*
 * A Jackson bean for the top level of a geocode reply, holding only the result list; other keys
 * are ignored.
 */
package lime.taxi.taxiclient.comm.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Google Geocoding / Places answer: the results of a geocode request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleGeoObject {

    /**
     * Null, not empty, when the reply has no results key.
     */
    private List<GeoResult> results;

    public List<GeoResult> getResults() {
        return results;
    }

    public void setResults(List<GeoResult> results) {
        this.results = results;
    }
}
