/*
 * Represents an address known only to city level, optionally with a comment, for display, copying,
 * locating and sending. The display line is the city name plus comment, and the line under it is a
 * localized string read from the application's resources. toSerialized carries only the city index
 * and comment, getPoint uses the city's coordinates, and getStoreSerialized returns null.
 */
package lime.taxi.key.lib.ngui.address.old;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.BaseAddress;
import lime.taxi.key.lib.dao.addressbase.old.City;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.DisplayAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress;

public class CityOnlyAddress extends LimeAddress{
    private City city;

    public CityOnlyAddress(City city, String comment) {
        this.city = city;
        this.comment = comment;
    }

    private Integer getIconResId() {
        return R.drawable.ic_location_city_grey600_24dp;
    }

    private String getNotSpecifiedText() {
        // Reads the string through the application object, so a ClientApplication instance must
        // exist before toDisplayAddress is called.
        return ClientApplication.for_().getString(R.string.address_notspecified_exact);
    }

    private String getDisplayLine() {
        String title = getCity().getName();

        // Same rule as elsewhere: a null or empty comment leaves the city name alone, while city
        // "X" with comment "gate" gives "X, gate".
        if (comment != null && !comment.equals(""))
            return title + ", " + comment;
        return title;
    }

    @Override
    public Address copy() {
        return new CityOnlyAddress(city, comment);
    }

    @Override
    public SerializedLimeAddress toSerialized() {
        // Only the city index and the comment are serialized.
        return new SerializedLimeCityAddress(getCity().getIdx(), comment);
    }

    public BaseAddress getBaseAddress() {
        return getCity();
    }

    @Override
    public Point getPoint() {
        // With no city there is no point, so null is returned.
        if (getCity() != null)
            return new Point(getCity().getLatitude(), getCity().getLongitude());
        return null;
    }

    public City getCity() {
        return city;
    }

    @Override
    public DisplayAddress toDisplayAddress() {
        // The localized string is placed where other address types put a city or street line.
        return new DisplayAddress(getIconResId(),"",
                getDisplayLine(),
                getNotSpecifiedText(),
                "");
    }

    @Override
    public StoreSerializedAddress getStoreSerialized() {
        return null;
    }


}
