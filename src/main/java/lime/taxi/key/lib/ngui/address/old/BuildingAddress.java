/*
 * Wraps a building record and an optional comment as an address that can be shown, copied, located
 * and sent. The building's getUlicaRef record supplies the street name and, through getCityRef,
 * the city name for the display lines, while the building's own coordinates give the point.
 * toSerialized sends only the building index and comment, and getStoreSerialized returns null.
 */
package lime.taxi.key.lib.ngui.address.old;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.BaseAddress;
import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.DisplayAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

public class BuildingAddress extends LimeAddress {
    Building building;

    public BuildingAddress(Building building, String comment) {
        this.building = building;
        this.comment = comment;
    }

    private String getCityName() {
        // Concatenating with an empty string makes the result a String whatever getName returns.
        return "" + building.getUlicaRef().getCityRef().getName();
    }

    private String getAddressLine() {
        String title = building.getUlicaRef().getName() + " " + building.getName();

        // The comment is added after a comma only when it is non-null and non-empty, so street
        // "A", building "5" and comment "gate" give "A 5, gate".
        if (comment != null && !comment.equals(""))
            return title + ", " + comment;
        return title;
    }

    @Override
    public Address copy() {
        return new BuildingAddress(building, comment);
    }

    @Override
    public SerializedLimeAddress toSerialized() {
        // Only the building index and the comment are serialized, so the receiver must resolve the
        // index against its own building data.
        return new SerializedLimeBuildingAddress(building.getIdx(), comment);
    }

    public BaseAddress getBuilding() {
        return building;
    }

    @Override
    public Point getPoint() {
        // A null building yields a null point.
        if (building != null)
            return new Point(building.getLatitude(), building.getLongitude());
        return null;
    }

    @Override
    public DisplayAddress toDisplayAddress() {
        // The street-and-building line with comment goes in the third argument and the city name
        // in the fourth, with empty strings in the other text arguments.
        return new DisplayAddress(getIconResId(),"",
                getAddressLine(),
                getCityName(),
                "");
    }


    @Override
    public StoreSerializedAddress getStoreSerialized() {
        return null;
    }

    public Integer getIconResId() {
        return R.drawable.ic_home_grey600_24dp;
    }
}
