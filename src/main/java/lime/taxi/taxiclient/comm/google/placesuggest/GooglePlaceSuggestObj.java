/*
 * A Jackson bean for the top level of an autocomplete reply, holding only the prediction list.
 */
package lime.taxi.taxiclient.comm.google.placesuggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Google Geocoding / Places answer: autocomplete predictions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GooglePlaceSuggestObj {

    /**
     * Null, not empty, when the reply has no predictions key.
     */
    private List<Prediction> predictions;

    public List<Prediction> getPredictions() {
        return predictions;
    }

    public void setPredictions(List<Prediction> predictions) {
        this.predictions = predictions;
    }
}
