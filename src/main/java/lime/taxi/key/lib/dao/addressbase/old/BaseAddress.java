/*
 * Immutable common base of the old base's cities, streets, buildings and places: an index, a name
 * and a coordinate pair, all set once in the constructor.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A record of the old local address base: index, name and coordinates.
 */
public class BaseAddress {

    private final int idx;
    private final String name;
    /**
     * Ulica passes 0 for both coordinates.
     */
    private final double latitude;
    private final double longitude;

    public BaseAddress(int idx, String name, double latitude, double longitude) {
        this.idx = idx;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
