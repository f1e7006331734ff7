package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * A point the user named himself.
 */
public class SerializedCustomAddress extends SerializedAddress {

    public static final String TYPE = "custom";

    private double latitude;
    private double longitude;
    private int accuracy;
    private String name;

    public SerializedCustomAddress() {
    }

    public SerializedCustomAddress(double latitude, double longitude, int accuracy, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.name = name;
    }

    @Override
    public String getType() {
        return TYPE;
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

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerializedCustomAddress that = (SerializedCustomAddress) o;
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && accuracy == that.accuracy
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, accuracy, name);
    }
}
