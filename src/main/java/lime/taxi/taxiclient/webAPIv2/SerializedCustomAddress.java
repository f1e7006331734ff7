/*
 * Adds the user's own name to a point address and folds it into equality and hashing after the
 * point fields.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.Objects;

/**
 * A point the user named himself.
 */
public class SerializedCustomAddress extends SerializedPointAddress {

    /**
     * Jackson uses this value both to select this class and as the written "type".
     */
    public static final String TYPE = "custom";

    private String name;

    public SerializedCustomAddress() {
    }

    public SerializedCustomAddress(double latitude, double longitude, int accuracy, String name) {
        super(latitude, longitude, accuracy);
        this.name = name;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is safe because super.equals has already required the same runtime class; names
        // are compared null-aware.
        return super.equals(o) && Objects.equals(name, ((SerializedCustomAddress) o).name);
    }

    @Override
    public int hashCode() {
        // Combines as 31 times the point hash plus the name hash; a null name adds 0.
        return 31 * super.hashCode() + Objects.hashCode(name);
    }
}
