/*
 * Address source backed by the Lime address base. It runs nearest-address lookups through the
 * session, decides whether a chosen address still needs more input, and rebuilds stored Lime
 * addresses from the older local city, building and place tables. Suggestions use SuggestAdapter3.
 */
package lime.taxi.key.lib.ngui.address.source;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.dao.addressbase.old.City;
import lime.taxi.key.lib.dao.addressbase.old.Place;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressBuildingDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressCityDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressPlaceDBHelper;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.BuildingAddress;
import lime.taxi.key.lib.ngui.address.CityAddress;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.ngui.address.PlaceAddress;
import lime.taxi.key.lib.ngui.address.suggest.SuggestAdapter3;
import lime.taxi.key.lib.ngui.address.suggest.SuggestList;
import lime.taxi.key.lib.ngui.address.suggest.SuggestView;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.ParamReqNearestAdr;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress;

public class LimeAddressSource extends AddressSource {
	private AppLogger logger = AppLogger.getInstance();

	@Override
	public List<AbstractAddress> searchNearby(double latitude, double longitude, double range, int limit) {
		ParamReqNearestAdr req = new ParamReqNearestAdr();
		// The caller gives range in kilometres and the request takes metres, so 0.5 becomes 500.0.
		req.setRange(range * 1000.0); // to meters
		Point coord = new Point();
		coord.setLat(latitude);
		coord.setLon(longitude);
		req.setCoord(coord);
		req.setLimit(limit);
		req.setAuthrec(Session.getInstance().getSettings().getAuthRec());
		List<AbstractAddress> result = new ArrayList<>();

		try {
			// Results are de-duplicated by type and idx, so only the first of two entries that
			// share both is kept. The check scans every address already kept, so the cost grows
			// with the square of the result count.
			List<RespAddressInfo> addresses = Session.getInstance().findNearestAddresses(req);

			for (RespAddressInfo address : addresses) {
				boolean equal = false;
				for (AbstractAddress abstractAddress : result) {
					int idx = address.getIdx();
					if (abstractAddress.toSerialized().getType().equals(address.getType())) {
						if (((SerializedLimeAddress) abstractAddress.toSerialized()).getIdx() == idx) {
							equal = true;
						}
					}
				}
				if (!equal) {
					result.add(BaseAddress2.AddressFactory.create(address, null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log("result search size=" + result.size());
		return result;
	}

	@Override
	public boolean setAddressAndCheck(AbstractAddress address, boolean checkSuggestList) {
		this.address = address;
		return isAcceptable(checkSuggestList);
	}

	/**
	 * When checking is asked for, a Lime address that already has content needs nothing more. An
	 * empty building needs input, an empty place needs input only if its info has detail, and any
	 * other empty Lime address needs input. Outside that case, an empty address needs input when
	 * checking was asked for or when it is a map point. Otherwise no input is needed.
	 */
	private boolean isAcceptable(Boolean checkSuggestList) {
		if (checkSuggestList && address instanceof BaseAddress2) {
			if (address.hasContent()) {
				return false;
			} else {
				BaseAddress2 addr = (BaseAddress2) address;
				if (addr instanceof BuildingAddress) {
					return true;
				} else if (addr instanceof PlaceAddress) {
					if (addr.getInfo().getHasDetail()) {
						return true;
					}
					return false;
				}
				return true;
			}
		} else {
			if (checkSuggestList || address instanceof CustomMapAddress) {
				return address.hasContent() == false;
			}
			return false;
		}
	}

	@Override
	public SuggestList createResult(SuggestView view) {
		return new SuggestAdapter3(view);
	}

	/**
	 * Looks the idx up in the table that matches the serialized subtype. It then copies the
	 * coordinates, lines, names and idx into a new RespAddressInfo and wraps it in the matching
	 * address class with the stored comment. The result is NULL_ADDRESS when no subtype matches,
	 * when the record is missing, or when any exception is thrown.
	 */
	public static AbstractAddress resolveAddress(SerializedLimeAddress addr) {
		try {
			RespAddressInfo rawAddr = new RespAddressInfo();
			if (addr instanceof SerializedLimePlaceAddress) {
				Place place = AddressPlaceDBHelper.getInstance().getPlaceById(addr.getIdx());
				if (place != null) {
					lime.taxi.key.lib.ngui.address.addressbase.PlaceAddress tmp = new lime.taxi.key.lib.ngui.address.addressbase.PlaceAddress(place, addr.getComment());
					rawAddr.setCoords(tmp.toPoint());
					// The stored subtitle includes the comment, so it is stripped here to keep the
					// comment from being applied twice.
					rawAddr.setFirstLine(removeCommentSuffix(tmp.toAddressItem().getSubtitle(), addr.getComment()));
					rawAddr.setPlaceName(tmp.getPlace().getName());
					rawAddr.setSecondLine(tmp.toAddressItem().getDetail());
					rawAddr.setIdx(tmp.getPlaceRecord().getIdx());
					rawAddr.setType("place");
					return new PlaceAddress(rawAddr, addr.getComment());
				}
			}
			if (addr instanceof SerializedLimeBuildingAddress) {
				Building building = AddressBuildingDBHelper.getInstance().getBuildingById(addr.getIdx());
				if (building != null) {
					lime.taxi.key.lib.ngui.address.addressbase.BuildingAddress tmp = new lime.taxi.key.lib.ngui.address.addressbase.BuildingAddress(building, addr.getComment());
					rawAddr.setCoords(tmp.toPoint());
					rawAddr.setFirstLine(removeCommentSuffix(tmp.toAddressItem().getSubtitle(), addr.getComment()));
					rawAddr.setUlicaName(building.getUlicaRef().getName());
					rawAddr.setHouseNumber(building.getName());
					rawAddr.setSecondLine(tmp.toAddressItem().getDetail());
					rawAddr.setIdx(tmp.getBuilding().getIdx());
					rawAddr.setType("building");
					return new BuildingAddress(rawAddr, addr.getComment());
				}
			}
			if (addr instanceof SerializedLimeCityAddress) {
					City city = AddressCityDBHelper.getInstance().getCityById(addr.getIdx());
					if (city != null) {
						lime.taxi.key.lib.ngui.address.addressbase.CityAddress cityTemp = new lime.taxi.key.lib.ngui.address.addressbase.CityAddress(city, addr.getComment());
						rawAddr.setCoords(cityTemp.toPoint());
						rawAddr.setCityName(city.getName());
						rawAddr.setFirstLine(removeCommentSuffix(cityTemp.toAddressItem().getSubtitle(), addr.getComment()));
						rawAddr.setSecondLine(cityTemp.toAddressItem().getDetail());
						rawAddr.setIdx(cityTemp.getAsBaseAddress().getIdx());
						rawAddr.setType("city");
						return new CityAddress(rawAddr, addr.getComment());
					}
			}
			return AbstractAddress.NULL_ADDRESS;
		} catch (Exception e) {
			return AbstractAddress.NULL_ADDRESS;
		}
	}
	// Strips the trailing ", <comment>" from the title.
	private static String removeCommentSuffix(String title, String comment) {
		if (!TextUtils.isEmpty(comment)) {
			StringBuilder temp = new StringBuilder(title);
			String suffix = ", " + comment;
			temp.replace(title.lastIndexOf(suffix), title.lastIndexOf(suffix) + suffix.length(), "");
			return temp.toString();
		} else {
			return title;
		}
	}
}
