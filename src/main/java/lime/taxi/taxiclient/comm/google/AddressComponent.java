/*
 * A Jackson bean for one address part: its list of types and its long name, which the annotation
 * maps from long_name. Other keys are ignored.
 */
package lime.taxi.taxiclient.comm.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Google Geocoding / Places answer: one part of an address with its types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressComponent {

    /**
     * Null when the reply lacks the key, since no default is set.
     */
    private List<String> types;
    /**
     * The snake_case JSON key is bound to the camel-case field through this annotation.
     */
    @JsonProperty("long_name")
    private String longName;

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }
}
