/*
 * Marks a geocoder address as coming from Yandex; all fields and equality come from the geocoder
 * base.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * An address found by the Yandex geocoder, with its point, kind and parts.
 */
public class SerializedYandexAddress extends SerializedGeocoderAddress {

    /**
     * Registered under this name in SerializedAddress, so JSON with type "yandex" is read into
     * this class.
     */
    public static final String TYPE = "yandex";

    public SerializedYandexAddress() {
    }

    public SerializedYandexAddress(double latitude, double longitude, String kind, String country, String region, String city, String street, String building, String place, String comment) {
        super(latitude, longitude, kind, country, region, city, street, building, place, comment);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
