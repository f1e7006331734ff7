/*
 * A Jackson bean for a prediction's two display lines, mapped from the main_text and
 * secondary_text keys; other keys are ignored.
 */
package lime.taxi.taxiclient.comm.google.placesuggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Google Geocoding / Places answer: the main and secondary texts of a prediction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StructuredFormatting {

    @JsonProperty("main_text")
    private String mainText;
    /**
     * Null when the key is missing; nothing here supplies an empty default.
     */
    @JsonProperty("secondary_text")
    private String secondaryText;

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }
}
