/*
 * Adds fixed references to a building, a city and a category beside the base fields; the
 * constructor stores whatever it is given, null included.
 */
package lime.taxi.key.lib.dao.addressbase.old;

/**
 * A named place of the old local address base, in a building or a city.
 */
public class Place extends BaseAddress {

    private final Building buildingRef;
    private final City cityRef;
    private final PlacesCat placesCatRef;

    /**
     * AddressBaseFile builds cities, streets and buildings, but no places.
     */
    public Place(int idx, String name, double latitude, double longitude, Building buildingRef, City cityRef, PlacesCat placesCatRef) {
        super(idx, name, latitude, longitude);
        this.buildingRef = buildingRef;
        this.cityRef = cityRef;
        this.placesCatRef = placesCatRef;
    }

    public Building getBuildingRef() {
        return buildingRef;
    }

    public City getCityRef() {
        return cityRef;
    }

    public PlacesCat getPlacesCatRef() {
        return placesCatRef;
    }
}
