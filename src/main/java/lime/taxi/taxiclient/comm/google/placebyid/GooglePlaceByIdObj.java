/*
 * A Jackson bean for the top level of a place-details reply, holding the one result; other keys
 * are ignored.
 */
package lime.taxi.taxiclient.comm.google.placebyid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google Geocoding / Places answer: place details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GooglePlaceByIdObj {

    /**
     * Null when the reply has no result key.
     */
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
