/*
 * Wraps the geocoder's metadata block, binding the capitalised GeocoderMetaData key and ignoring
 * every other key in the block.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Yandex geocoder answer (format=json): the object's metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDataProperty {

    /**
     * Without the explicit name the capitalised key would not bind to this field.
     */
    @JsonProperty("GeocoderMetaData")
    private GeocoderMetaData geocoderMetaData;

    public GeocoderMetaData getGeocoderMetaData() {
        return geocoderMetaData;
    }

    public void setGeocoderMetaData(GeocoderMetaData geocoderMetaData) {
        this.geocoderMetaData = geocoderMetaData;
    }
}
