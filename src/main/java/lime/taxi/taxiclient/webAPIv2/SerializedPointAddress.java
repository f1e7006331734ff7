/*
 * Shared base for points the user gave, holding coordinates and an accuracy. It compares them
 * after checking that both objects have the same runtime class.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * A point given by the user (named by him or picked on the map): its coordinates and their accuracy.
 * Points of different kinds are never equal.
 */
public abstract class SerializedPointAddress extends SerializedAddress {

    private double latitude;
    private double longitude;
    /**
     * Kept as an int and compared exactly, so two points that differ only in accuracy are not
     * equal.
     */
    private int accuracy;

    /**
     * Package-private constructors mean only classes in this package can extend it directly.
     */
    SerializedPointAddress() {
    }

    SerializedPointAddress(double latitude, double longitude, int accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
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

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        SerializedPointAddress that = (SerializedPointAddress) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && accuracy == that.accuracy;
    }

    @Override
    public int hashCode() {
        // The type is left out, so a custom point and a map point with the same coordinates share
        // a hash; equals still keeps them apart.
        return Objects.hash(latitude, longitude, accuracy);
    }
}
