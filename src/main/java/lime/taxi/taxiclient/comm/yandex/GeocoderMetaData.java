/*
 * Carries the kind and precision of a geocoder match as plain strings, with no check against the
 * listed examples.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Yandex geocoder answer (format=json): kind (house, street, locality...) and precision (exact, number, near...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocoderMetaData {

    /**
     * Both fields stay null when the answer omits them, since no default is set.
     */
    private String kind;
    private String precision;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }
}
