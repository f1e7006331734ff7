/*
 * Street records carry no coordinates of their own: the constructor passes 0 for both and holds
 * the city as a reference.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A street of the old local address base, in its city.
 */
public class Ulica extends BaseAddress {

    private final City cityRef;

    public Ulica(int idx, String name, City cityRef) {
        super(idx, name, 0, 0);
        this.cityRef = cityRef;
    }

    public City getCityRef() {
        return cityRef;
    }
}
