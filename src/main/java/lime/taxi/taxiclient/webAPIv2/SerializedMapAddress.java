package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * A point picked on the map, with the user's comment.
 */
public class SerializedMapAddress extends SerializedAddress {

    public static final String TYPE = "map";

    private double latitude;
    private double longitude;
    private int accuracy;
    private String comment;

    public SerializedMapAddress() {
    }

    public SerializedMapAddress(double latitude, double longitude, int accuracy, String comment) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.comment = comment;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerializedMapAddress that = (SerializedMapAddress) o;
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && accuracy == that.accuracy
                && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, accuracy, comment);
    }
}
