/*
 * Turns stored address-base records into display addresses, decides whether an address still needs
 * a detail comment, and fetches nearby addresses from the server. resolveAddress looks up a place,
 * building or city by id through the DB helpers, fills a RespAddressInfo with coordinates, display
 * lines, id and type, and wraps it in the matching Lime address. isAddressValid first stores the
 * address in the inherited field and then runs isDetailRequired, which reads that field, so the
 * two steps must stay in that order. searchAddresses sends a nearest-address request and keeps
 * only the first result for each type and id pair.
 */
package lime.taxi.key.lib.ngui.address.provider;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.dao.addressbase.old.City;
import lime.taxi.key.lib.dao.addressbase.old.Place;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressBuildingDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressCityDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.old.AddressPlaceDBHelper;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.LimeBuildingAddress;
import lime.taxi.key.lib.ngui.address.LimeCityAddress;
import lime.taxi.key.lib.ngui.address.LimePlaceAddress;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.adapter.IParentToSuggestAdapter;
import lime.taxi.key.lib.ngui.address.adapter.ISuggestAddressAdapter;
import lime.taxi.key.lib.ngui.address.adapter.SuggestLimeAddressAdapter;
import lime.taxi.key.lib.ngui.address.old.BuildingAddress;
import lime.taxi.key.lib.ngui.address.old.CityOnlyAddress;
import lime.taxi.key.lib.ngui.address.old.PlaceAddress;
import lime.taxi.key.lib.service.AppServices;
import lime.taxi.key.lib.utils.Logger;
import lime.taxi.taxiclient.webAPIv2.ParamReqNearestAdr;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress;

public class LimeAddressProvider extends AddressProvider
{
	private Logger logger=Logger.getInstance();

	/**
	 * Picks a branch by the runtime type of saddr. If the DB lookup returns null, control falls
	 * through to the later type checks and, unless one of them matches, ends at Address.EMPTY. Any
	 * exception inside also yields Address.EMPTY.
	 */
	public static Address resolveAddress(SerializedLimeAddress saddr){
		try{
			RespAddressInfo info = new RespAddressInfo();
			if(saddr instanceof SerializedLimePlaceAddress) {
				Place place=AddressPlaceDBHelper.getInstance().getPlaceById(saddr.getIdx());
				if(place!=null) {
					PlaceAddress placeAddress = new PlaceAddress(place, saddr.getComment());
					info.setCoords(placeAddress.getPoint());
					// The title carries the comment as a trailing ", comment", which is cut off
					// here. The comment itself is passed separately to the constructor below.
					info.setFirstLine(removeCommentSuffix(placeAddress.toDisplayAddress().getTitle(),saddr.getComment()));
					info.setPlaceName(placeAddress.getPlace().getName());
					info.setSecondLine(placeAddress.toDisplayAddress().getSubtitle());
					// The id comes from the resolved base place, not from saddr.
					info.setIdx(placeAddress.getBasePlace().getIdx());
					info.setType("place");
					return new LimePlaceAddress(info, saddr.getComment());
				}
			}
			if(saddr instanceof SerializedLimeBuildingAddress) {
				Building building=AddressBuildingDBHelper.getInstance().getBuildingById(saddr.getIdx());
				if(building!=null) {
					BuildingAddress buildingAddress = new BuildingAddress(building, saddr.getComment());
					info.setCoords(buildingAddress.getPoint());
					// If the title does not contain ", " plus the comment, removeCommentSuffix
					// throws, and the catch below turns that into Address.EMPTY.
					info.setFirstLine(removeCommentSuffix(buildingAddress.toDisplayAddress().getTitle(),saddr.getComment()));
					info.setUlicaName(building.getUlicaRef().getName());
					info.setHouseNumber(building.getName());
					info.setSecondLine(buildingAddress.toDisplayAddress().getSubtitle());
					info.setIdx(buildingAddress.getBuilding().getIdx());
					info.setType("building");
					return new LimeBuildingAddress(info, saddr.getComment());
				}
			}
			if(saddr instanceof SerializedLimeCityAddress) {
				City city=AddressCityDBHelper.getInstance().getCityById(saddr.getIdx());
				if(city!=null) {
					CityOnlyAddress cityOnlyAddress = new CityOnlyAddress(city, saddr.getComment());
					info.setCoords(cityOnlyAddress.getPoint());
					info.setCityName(city.getName());
					info.setFirstLine(removeCommentSuffix(cityOnlyAddress.toDisplayAddress().getTitle(),saddr.getComment()));
					info.setSecondLine(cityOnlyAddress.toDisplayAddress().getSubtitle());
					info.setIdx(cityOnlyAddress.getBaseAddress().getIdx());
					info.setType("city");
					return new LimeCityAddress(info, saddr.getComment());
				}
			}
		}
		catch (Exception ex){
			// fall back to the empty address
		}
		return Address.EMPTY;
	}

	/**
	 * Returns true when the stored address still needs a detail comment. For a LimeAddress with
	 * the flag set, any comment gives false. Without a comment, a building gives true, a place
	 * gives true only if its base place has the detail flag, and any other Lime type gives true.
	 * In all other cases the result is true only when there is no comment and either the flag is
	 * set or the address is a MapAddress.
	 */
	private boolean isDetailRequired(Boolean bUseDetailRequire) {
		if (bUseDetailRequire && this.address instanceof LimeAddress) {
			if (!this.address.hasComment()) {
				LimeAddress limeAddr = (LimeAddress) this.address;
				if (limeAddr instanceof LimeBuildingAddress) {
					return true;
				}
				if (limeAddr instanceof LimePlaceAddress) {
					if (limeAddr.getBaseAddress().getHasDetail()) {
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		} else if ((bUseDetailRequire || (this.address instanceof MapAddress)) && !this.address.hasComment()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the last occurrence of ", " plus the comment, even if it is not at the very end.
	 * Example: "Lenina 5, gate 2" with the comment "gate 2" gives "Lenina 5". If the suffix is
	 * absent, lastIndexOf returns -1 and StringBuilder.replace throws
	 * StringIndexOutOfBoundsException. An empty or null comment returns the text unchanged.
	 */
	private static String removeCommentSuffix(String text, String comment) {
		if(!TextUtils.isEmpty(comment)) {
			StringBuilder stringBuilder = new StringBuilder(text);
			String suffix=", "+comment;
			stringBuilder.replace(text.lastIndexOf(suffix), text.lastIndexOf(suffix) + suffix.length(), "");
			return stringBuilder.toString();
		}
		return text;
	}

	@Override
	public boolean isAddressValid(Address address, boolean isDetailRequired) {
		// Makes the provider stateful: the last validated address stays in the inherited field.
		this.address = address;
		return isDetailRequired(isDetailRequired);
	}

	@Override
	public List<Address> searchAddresses(double latitude, double longitude, double range, int limit) {
		ParamReqNearestAdr request=new ParamReqNearestAdr();
		// The range is scaled by 1000 before sending, so 0.5 becomes 500.
		request.setRange(range*1000);
		Point coord=new Point();
		coord.setLat(latitude);
		coord.setLon(longitude);
		request.setCoord(coord);
		request.setLimit(limit);
		request.setAuthrec(AppServices.getInstance().getServices().getAuthRec());

		ArrayList<Address> results=new ArrayList<Address>();
		try	{
			// On any failure the stack trace is printed and whatever was collected so far is
			// returned, possibly an empty list.
			List<RespAddressInfo> infos = AppServices.getInstance().searchNearest(request);
			for(RespAddressInfo info:infos){
				boolean shouldMakeAddres=true;

				//remove same items
				for (Address addr: results) {
					// This is a linear scan over the results kept so far. An entry counts as a
					// duplicate only when both its type string and its id match.
					int siteId = info.getIdx();
					if (addr.toSerialized().getType().equals(info.getType())
							&& ((SerializedLimeAddress)addr.toSerialized()).getIdx()==siteId)
						shouldMakeAddres=false;
				}

				// Only the first entry for each type and id survives. It is created without a
				// comment.
				if(shouldMakeAddres)
					results.add(LimeAddress.FACTORY.create(info, null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log("result search size="+results.size());
		return results;
	}

	@Override
	public ISuggestAddressAdapter createAdapter(IParentToSuggestAdapter callback) {
		return new SuggestLimeAddressAdapter(callback);
	}

}
