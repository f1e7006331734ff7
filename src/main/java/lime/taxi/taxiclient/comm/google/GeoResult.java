/*
 * A Jackson bean for one geocode result: its types, its geometry and its address parts.
 * address_components is mapped to the field by annotation, and unknown keys are ignored.
 */
package lime.taxi.taxiclient.comm.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Google Geocoding / Places answer: one geocode result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoResult {

    /**
     * Each field stays null when its key is missing from the reply, so readers check before use.
     */
    private List<String> types;
    private Geometry geometry;
    /**
     * The snake_case JSON key is bound to the camel-case field through this annotation.
     */
    @JsonProperty("address_components")
    private List<AddressComponent> addressComponents;

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public void setAddressComponents(List<AddressComponent> addressComponents) {
        this.addressComponents = addressComponents;
    }
}
