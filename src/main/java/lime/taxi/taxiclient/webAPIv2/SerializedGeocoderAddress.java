/*
 * Shared base for addresses returned by an outside geocoder. It holds their point, kind and parts,
 * and compares all of them in equals.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * An address found by an outside geocoder (Yandex or Google): its point, kind and parts. Addresses of
 * different geocoders are never equal.
 */
public abstract class SerializedGeocoderAddress extends SerializedAddress {

    private double latitude;
    private double longitude;
    /**
     * Stored as the geocoder returned it; no check is made here.
     */
    private String kind;
    private String country;
    private String region;
    private String city;
    private String street;
    private String building;
    private String place;
    private String comment;

    /**
     * Package-private constructors limit direct subclasses to this package; Jackson uses the
     * no-argument one through each subclass.
     */
    SerializedGeocoderAddress() {
    }

    /**
     * Argument order is latitude, longitude, kind, country, region, city, street, building, place,
     * comment. Both subclasses pass their arguments straight through, so a swap of two strings
     * would compile without error.
     */
    SerializedGeocoderAddress(double latitude, double longitude, String kind, String country, String region, String city, String street, String building, String place, String comment) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.kind = kind;
        this.country = country;
        this.region = region;
        this.city = city;
        this.street = street;
        this.building = building;
        this.place = place;
        this.comment = comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean equals(Object o) {
        // Fails for null, another kind or another geocoder's address before the cast below, so a
        // Yandex address is never equal to a Google one.
        if (!super.equals(o)) return false;
        SerializedGeocoderAddress that = (SerializedGeocoderAddress) o;
        // Doubles are compared with Double.compare and the strings null-aware, so two addresses
        // with null regions can still be equal.
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && Objects.equals(kind, that.kind)
                && Objects.equals(country, that.country)
                && Objects.equals(region, that.region)
                && Objects.equals(city, that.city)
                && Objects.equals(street, that.street)
                && Objects.equals(building, that.building)
                && Objects.equals(place, that.place)
                && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        // The type is left out, so a Yandex and a Google address with the same fields share a hash
        // and are kept apart only by equals.
        return Objects.hash(latitude, longitude, kind, country, region, city, street, building, place, comment);
    }
}
