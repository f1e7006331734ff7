/*
 * Adds a fixed street reference to the base fields; AddressBaseFile fills it from a join of
 * building and ulica.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A building (house number) of the old local address base, on its street.
 */
public class Building extends BaseAddress {

    private final Ulica ulicaRef;

    public Building(int idx, String name, double latitude, double longitude, Ulica ulicaRef) {
        super(idx, name, latitude, longitude);
        this.ulicaRef = ulicaRef;
    }

    public Ulica getUlicaRef() {
        return ulicaRef;
    }
}
