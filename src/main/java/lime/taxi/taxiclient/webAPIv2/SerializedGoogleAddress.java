/*
 * Marks a geocoder address as coming from Google; all fields and equality come from the geocoder
 * base.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * An address found by the Google geocoder, with its point, kind (may be null) and parts.
 */
public class SerializedGoogleAddress extends SerializedGeocoderAddress {

    /**
     * Registered under this name in SerializedAddress, so JSON with type "google" is read into
     * this class.
     */
    public static final String TYPE = "google";

    public SerializedGoogleAddress() {
    }

    public SerializedGoogleAddress(double latitude, double longitude, String kind, String country, String region, String city, String street, String building, String place, String comment) {
        super(latitude, longitude, kind, country, region, city, street, building, place, comment);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
