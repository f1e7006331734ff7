/*
 * A Jackson bean for one place's details: its types, name, geometry and address parts. It reuses
 * the AddressComponent and Geometry beans from the geocode reply, and ignores unknown keys.
 */
package lime.taxi.taxiclient.comm.google.placebyid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lime.taxi.taxiclient.comm.google.AddressComponent;
import lime.taxi.taxiclient.comm.google.Geometry;

/**
 * Google Geocoding / Places answer: the details of one place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

    /**
     * Each field stays null when its key is missing, since none has a default.
     */
    private List<String> types;
    private String name;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
