/*
 * Represents a named place from the address base, optionally with a comment, for display, copying,
 * locating and sending. The icon comes from the place's category when its icon file name matches a
 * PlacesIcons constant. The second display line is built from the place's city and, when known,
 * its building's getUlicaRef name and building name. getPoint prefers the place's own coordinates
 * and falls back to the building's, toSerialized carries only the place index and comment, and
 * getStoreSerialized returns null.
 */
package lime.taxi.key.lib.ngui.address.old;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.BaseAddress;
import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.dao.addressbase.old.Place;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.DisplayAddress;
import lime.taxi.key.lib.ngui.address.PlacesIcons;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress;

public class PlaceAddress extends LimeAddress{
    Place place;

    public PlaceAddress(Place place, String comment) {
        this.place = place;
        this.comment = comment;
    }

    private Integer getIconResId() {
        // Both the category and its icon file name must be present before the name is looked up.
        if (getPlace().getPlacesCatRef() != null &&
                getPlace().getPlacesCatRef().getIconfilename() != null) {
            String icon = getPlace().getPlacesCatRef().getIconfilename();
            try {
                // valueOf throws IllegalArgumentException for a name with no matching constant;
                // that is caught, so an unknown icon name falls through to the default pin icon.
                return PlacesIcons.valueOf(icon).getIconRes();

            } catch (IllegalArgumentException ignore) {
            }
        }
        return R.drawable.ic_place_grey600_24dp;
    }

    private String getCityLine() {
        String line = place.getCityRef().getName();

        String street = getStreetName();
        String building = getBuildingName();

        // Street and building are appended only when both are non-null and non-empty, so city "X",
        // street "Main" and building "5" give "X, Main, 5", while a missing building leaves just
        // "X".
        if (street != null && building != null && !street.equals("") && !building.equals(""))
            line += ", " + street + ", " + building;

        return line;
    }

    private String getStreetName() {
        Building building = place.getBuildingRef();

        // No building or no getUlicaRef record yields an empty string, which getCityLine treats as
        // absent.
        if (building == null) return "";

        BaseAddress street = building.getUlicaRef();
        if (street == null) return "";
        return street.getName().trim();
    }

    private String getTitle() {
        String title = place.getName();

        if (comment != null && !comment.equals(""))
            return title + ", " + comment;
        return title;
    }

    private String getBuildingName() {
        // Returns null rather than an empty string when there is no building or no building name;
        // getCityLine skips both cases.
        if (place.getBuildingRef() == null) return null;
        String n = place.getBuildingRef().getName();
        if (n == null) return null;
        return n.trim();
    }

    @Override
    public Address copy() {
        return new PlaceAddress(place, comment);
    }

    public Place getPlace() {
        return place;
    }

    @Override
    public SerializedLimeAddress toSerialized() {
        return new SerializedLimePlaceAddress(place.getIdx(), comment);
    }

    public Place getBasePlace() {
        return place;
    }

    @Override
    public Point getPoint() {
        // A zero latitude or longitude counts as unset, so the place's own coordinates are used
        // only when both are non-zero.
        if (place != null && place.getLatitude() != 0 && place.getLongitude() != 0)
            return new Point(place.getLatitude(), place.getLongitude());

        // Falls back to the linked building's coordinates; with neither usable source the result
        // is null.
        if (place != null && place.getBuildingRef() != null)
            return new Point(place.getBuildingRef().getLatitude(), place.getBuildingRef().getLongitude());

        return null;
    }

    @Override
    public DisplayAddress toDisplayAddress() {
        // The place name with comment is the main line and the city, street and building line sits
        // under it.
        return new DisplayAddress(getIconResId(),
                "",
                getTitle(),
                getCityLine(),
                "");
    }

    @Override
    public StoreSerializedAddress getStoreSerialized() {
        return null;
    }
}
