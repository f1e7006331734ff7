/*
 * Adds nothing to BaseAddress; only the type marks the record as a city.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A city of the old local address base.
 */
public class City extends BaseAddress {

    public City(int idx, String name, double latitude, double longitude) {
        super(idx, name, latitude, longitude);
    }
}
