/*
 * Adds the user's comment to a point picked on the map and includes it in equality and hashing
 * after the point fields.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * A point picked on the map, with the user's comment.
 */
public class SerializedMapAddress extends SerializedPointAddress {

    public static final String TYPE = "map";

    private String comment;

    public SerializedMapAddress() {
    }

    public SerializedMapAddress(double latitude, double longitude, int accuracy, String comment) {
        super(latitude, longitude, accuracy);
        this.comment = comment;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is safe because super.equals has already required the same runtime class;
        // comments are compared null-aware.
        return super.equals(o) && Objects.equals(comment, ((SerializedMapAddress) o).comment);
    }

    @Override
    public int hashCode() {
        // Combines as 31 times the point hash plus the comment hash; a null comment adds 0.
        return 31 * super.hashCode() + Objects.hashCode(comment);
    }
}
