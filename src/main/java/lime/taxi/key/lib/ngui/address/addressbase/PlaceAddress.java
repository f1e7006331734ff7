/*
 * Address for a point of interest from the place table, optionally named by the user. Coordinates,
 * icon and label lines come from the place and, where present, from its building, street, city and
 * category references. Serialization sends the place index and the name. copy shares the same
 * Place object, and toStoreSerialized returns null.
 */
package lime.taxi.key.lib.ngui.address.addressbase;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.dao.addressbase.old.Place;
import lime.taxi.key.lib.dao.addressbase.old.Ulica;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressIcon;
import lime.taxi.key.lib.ngui.address.AddressItem;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress;

public class PlaceAddress extends NamedAddress {
	Place place;

	public PlaceAddress(Place place, String name) {
		this.place = place;
		this.name = name;
	}

	@Override
	public Object clone() {
		return copy();
	}
	@Override
	public SerializedAddress toSerialized() {
		return toSerializedPlace();
	}
	public Place getPlace() {
		return place;
	}
	public SerializedLimeAddress toSerializedPlace() {
		return new SerializedLimePlaceAddress(place.getIdx(), name);
	}

	/**
	 * The place's own coordinates are used only when both latitude and longitude are non-zero.
	 * Latitude 0 with longitude 30 falls through to the building's coordinates. With no place, or
	 * with zero coordinates and no building, the result is null.
	 */
	@Override
	public Point toPoint() {
		if (place != null && place.getLatitude() != 0 && place.getLongitude() != 0) {
			return new Point(place.getLatitude(), place.getLongitude());
		} else if (place != null && place.getBuildingRef() != null) {
			return new Point(place.getBuildingRef().getLatitude(), place.getBuildingRef().getLongitude());
		}
		return null;
	}

	/**
	 * A missing building or street gives an empty string, which buildFullLabel treats as absent.
	 */
	private String getStreetName() {
		Building b = place.getBuildingRef();
		if (b == null) return "";
		Ulica u = b.getUlicaRef();
		if (u == null) return "";
		return u.getName().trim();
	}

	/**
	 * Returns null rather than an empty string when the building or its name is missing; otherwise
	 * returns the trimmed name.
	 */
	private String getBuildingName() {
		if (place.getBuildingRef() == null) return null;
		String s = place.getBuildingRef().getName();
		if (s == null) return null;
		return s.trim();
	}

	@Override
	public AbstractAddress copy() {
		return new PlaceAddress(place, name);
	}

	public Place getPlaceRecord() {
		return place;
	}
	
	@Override
	public AddressItem toAddressItem() {
		return new AddressItem(
				resolveIconRes(),
				"",
				buildTitle(),
				buildFullLabel(),
				""
		);
	}

	/**
	 * The category's icon file name is matched against AddressIcon constant names. A missing
	 * category, a missing file name or an unknown code (valueOf throws IllegalArgumentException)
	 * all yield the generic place icon.
	 */
	private Integer resolveIconRes() {
		if (getPlace().getPlacesCatRef() != null
				&& getPlace().getPlacesCatRef().getIconfilename() != null) {
			String iconCode = getPlace().getPlacesCatRef().getIconfilename();
			try {
				return AddressIcon.valueOf(iconCode).getIconRes();
			} catch (IllegalArgumentException ex) {
				// Nothing. Use default value
			}
		}
		return R.drawable.ic_place_grey600_24dp;
	}

	/**
	 * Place name "P" with name "Work" gives "P, Work"; a null or empty name gives just "P".
	 */
	private String buildTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(place.getName());
		String cat = this.name;
		if (cat != null && !cat.equals("")) {
			sb.append(", ");
			sb.append(cat);
		}
		return sb.toString();
	}

	/**
	 * Street and building are appended only together: city "C", street "Main" and building "5"
	 * give "C, Main, 5". If either is missing or empty the label is just "C". The place must have
	 * a city reference.
	 */
	private String buildFullLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(place.getCityRef().getName());
		String street = getStreetName();
		String bName = getBuildingName();
		if (street != null && bName != null && !street.equals("") && !bName.equals("")) {
			sb.append(", ");
			sb.append(street);
			sb.append(", ");
			sb.append(bName);
		}
		return sb.toString();
	}

	@Override
	public StoreSerializedAddress toStoreSerialized() {
		return null;
	}

}
