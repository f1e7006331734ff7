/*
 * Address for a whole city with an optional user name. Serialization sends the city index and the
 * name. The row shows the city icon, the city name with the name appended, and a localized note
 * that no exact address is given. The point is the city's own coordinates, and toStoreSerialized
 * returns null.
 */
package lime.taxi.key.lib.ngui.address.addressbase;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.BaseAddress;
import lime.taxi.key.lib.dao.addressbase.old.City;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressItem;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress;

public class CityAddress extends NamedAddress {
	private City city;

	public CityAddress(City city, String name) {
		this.city = city;
		this.name = name;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public City getCity() {
		return city;
	}

	@Override
	public SerializedAddress toSerialized() {
		return toSerializedCity();
	}

	public SerializedLimeAddress toSerializedCity() {
		return new SerializedLimeCityAddress(getCity().getIdx(), name);
	}

	@Override
	public AbstractAddress copy() {
		return new CityAddress(city, name);
	}

	public BaseAddress getAsBaseAddress() {
		return getCity();
	}

	@Override
	public AddressItem toAddressItem() {
		// Row layout: empty title, the city label as subtitle, the not-specified text as detail
		// and an empty key.
		return new AddressItem(
				getIconRes(),
				"",
				buildTitle(),
				getNotSpecifiedText(),
				""
		);
	}

	private Integer getIconRes() {
		return R.drawable.ic_location_city_grey600_24dp;
	}

	/**
	 * City "C" with name "Home" gives "C, Home"; a null or empty name gives just "C".
	 */
	private String buildTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCity().getName());
		String cat = this.name;
		if (cat != null && !cat.equals("")) {
			sb.append(", ");
			sb.append(cat);
		}
		return sb.toString();
	}

	private String getNotSpecifiedText() {
		// Reads the string through the application singleton, so that instance must exist before
		// toAddressItem is called.
		return ClientApplication.getInstance().getString(R.string.address_notspecified_exact);
	}

	@Override
	public StoreSerializedAddress toStoreSerialized() {
		return null;
	}

	@Override
	public Point toPoint() {
		if (getCity() != null) {
			return new Point(getCity().getLatitude(), getCity().getLongitude());
		}
		return null;
	}
}
