/*
 * Address backed by a building record plus an optional user name. Display text comes from the
 * building's street and city references. Serialization sends the building index and the name, and
 * the coordinates come straight from the building. copy and clone make a new wrapper that shares
 * the same Building object, and toStoreSerialized returns null.
 */
package lime.taxi.key.lib.ngui.address.addressbase;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.BaseAddress;
import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressItem;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

public class BuildingAddress extends NamedAddress {
	Building building;

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public SerializedAddress toSerialized() {
		return toSerializedBuilding();
	}

	public BuildingAddress(Building building, String name) {
		this.building = building;
		this.name = name;
	}

	public SerializedLimeAddress toSerializedBuilding() {
		return new SerializedLimeBuildingAddress(building.getIdx(), name);
	}

	@Override
	public AbstractAddress copy() {
		return new BuildingAddress(building, name);
	}

	public BaseAddress getBuilding() {
		return building;
	}

	@Override
	public AddressItem toAddressItem() {
		// Row layout: empty title, the street-and-building label as subtitle, the city name as
		// detail and an empty key.
		return new AddressItem(
				getIconRes(),
				"",
				buildLabel(),
				buildCityName(),
				""
		);
	}

	public Integer getIconRes() {
		return R.drawable.ic_home_grey600_24dp;

	}

	/**
	 * Street "Main", building "5" and name "Work" give "Main 5, Work"; a null or empty name leaves
	 * "Main 5". The building and its street reference must be non-null.
	 */
	private String buildLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(building.getUlicaRef().getName());
		sb.append(" ");
		sb.append(building.getName());

		String cat = this.name;

		if (cat != null && !cat.equals("")) {
			sb.append(", ");
			sb.append(cat);
		}

		return sb.toString();
	}

	/**
	 * Follows building to street to city, so each of those references must be present.
	 */
	private String buildCityName() {
		StringBuilder sb = new StringBuilder();
		sb.append(building.getUlicaRef().getCityRef().getName());
		return sb.toString();
	}

	@Override
	public StoreSerializedAddress toStoreSerialized() {
		return null;
	}

	@Override
	public Point toPoint() {
		// A null building gives null here rather than a point.
		if (building != null) {
			return new Point(building.getLatitude(), building.getLongitude());
		}
		return null;
	}

}
