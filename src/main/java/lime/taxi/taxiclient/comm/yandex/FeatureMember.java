/*
 * Wraps one entry of the geocoder's featureMember list; the found object sits under the
 * capitalised JSON key GeoObject.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Yandex geocoder answer (format=json): one found object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureMember {

    /**
     * The explicit name is needed because the capitalised key would not match the field name by
     * default.
     */
    @JsonProperty("GeoObject")
    private GeoObject geoObject;

    public GeoObject getGeoObject() {
        return geoObject;
    }

    public void setGeoObject(GeoObject geoObject) {
        this.geoObject = geoObject;
    }
}
