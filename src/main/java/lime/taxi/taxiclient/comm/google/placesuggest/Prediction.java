/*
 * A Jackson bean for one autocomplete prediction: its types, its place_id and its split display
 * text. The two snake_case keys are mapped by annotation, and unknown keys are ignored.
 */
package lime.taxi.taxiclient.comm.google.placesuggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Google Geocoding / Places answer: one autocomplete prediction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Prediction {

    private List<String> types;
    /**
     * This id is the value a place-details request takes, and that request's reply binds into
     * GooglePlaceByIdObj.
     */
    @JsonProperty("place_id")
    private String placeId;
    /**
     * Null when the prediction carries no split text.
     */
    @JsonProperty("structured_formatting")
    private StructuredFormatting structuredFormatting;

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public StructuredFormatting getStructuredFormatting() {
        return structuredFormatting;
    }

    public void setStructuredFormatting(StructuredFormatting structuredFormatting) {
        this.structuredFormatting = structuredFormatting;
    }
}
