/*
 * Holds one geocoded object as Jackson maps it: name and description by their own keys, the
 * capitalised Point key onto point, and metaDataProperty by its field name, with unknown keys
 * dropped.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Yandex geocoder answer (format=json): name, description (larger units, comma list), point and metadata of an object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoObject {

    private String name;
    /**
     * Kept as one unparsed comma-separated string; nothing here splits it into units.
     */
    private String description;
    /**
     * Without this name the capitalised key in the answer would not bind, and point would stay
     * null.
     */
    @JsonProperty("Point")
    private GeoPoint point;
    private MetaDataProperty metaDataProperty;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public MetaDataProperty getMetaDataProperty() {
        return metaDataProperty;
    }

    public void setMetaDataProperty(MetaDataProperty metaDataProperty) {
        this.metaDataProperty = metaDataProperty;
    }
}
