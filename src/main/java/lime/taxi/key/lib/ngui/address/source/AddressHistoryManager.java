/*
 * Keeps a per-config history of chosen addresses in a Room table, one row per address, holding a
 * string key, label, favourite flag, creation time and the address as JSON. The first getInstance
 * call also moves entries from the older address database into Room, guarded by a
 * shared-preferences flag. historyKey gives the identity of each row, so saving, deleting and
 * updating the same address all reach the same row. Reading drops the whole history when a stored
 * address belongs to a different geocoder than the current address base.
 */
package lime.taxi.key.lib.ngui.address.source;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.addressbase.AddressHistory;
import lime.taxi.key.lib.dao.dbhelpers.AddressHistoryDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.RoomAddressDatabase;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.BuildingAddress;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.ngui.address.GeoAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedLimeAddress;
import lime.taxi.key.lib.ngui.map.GeocoderType;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;

public class AddressHistoryManager {
	/**
	 * Lazily created singleton; the migration runs only in the call that creates it.
	 */
	private static AddressHistoryManager instance;
	public static AddressHistoryManager getInstance() {
		if (instance == null) {
			instance = new AddressHistoryManager();
			// Must run after the assignment above, because the migration writes through
			// instance.saveHistory.
			migrateOldHistory();
		}
		return instance;
	}
	// Copies the old database history into the Room history once, then removes the old data.
	private static void migrateOldHistory() {
		final Settings settings = Session.getInstance().getSettings();
		if (settings.readObjectFromSharedPreferences("copyOldHistory", Boolean.class) == null) {
			settings.writeObjectToSharedPreferences("copyOldHistory", false);
		}
		if (!settings.readObjectFromSharedPreferences("copyOldHistory", Boolean.class)) {
			try {
				for (AddressHolder addr : AddressHistoryDBHelper.getInstance().getLastAddressList()) {
					if (settings.getAddressProvider() instanceof LimeAddressSource) {
						instance.saveHistory(new AddressHolder(addr.getAddress(), addr.getLabel(), addr.isSelected()));
					} else if (addr.getAddress() instanceof BuildingAddress) {
						BuildingAddress ba = (BuildingAddress) addr.getAddress();
						// The old building info keeps the city in its first line and the street in
						// its second.
						String city = ba.getInfo().getFirstLine();
						String street = ba.getInfo().getSecondLine();
						if (Session.getInstance().getSettings().getAddressProvider() instanceof YandexAddressSource) {
							instance.saveHistory(new AddressHolder(new YandexAddress(ba.getInfo().getCoords().getLat(), ba.getInfo().getCoords().getLon(), "house", null, null, street, city, null, null, ba.getComment()), addr.getLabel(), addr.isSelected()));
						} else if (Session.getInstance().getSettings().getAddressProvider() instanceof GoogleAddressSource) {
							instance.saveHistory(new AddressHolder(new GeoAddress(ba.getInfo().getCoords().getLat(), ba.getInfo().getCoords().getLon(), "house", null, null, street, city, null, null, ba.getComment()), addr.getLabel(), addr.isSelected()));
						}
					}
				}
				// The old database file is deleted before the helper's rows are cleared, and both
				// steps come before the flag is set.
				ClientApplication.getInstance().deleteDatabase(Settings.ADDRESS_DB_NAME);
				AddressHistoryDBHelper.getInstance().deleteAll();
				settings.writeObjectToSharedPreferences("copyOldHistory", true);
			} catch (Exception e) {
				Log.e("copyOldHistory", e.toString());
			}
		}
	}

	/**
	 * Returns only rows whose config id equals the current district's idx. A row whose JSON fails
	 * to parse is logged and skipped. A row whose serialized type matches no branch gives null and
	 * is also skipped.
	 */
	public List<AddressHolder> loadHistory(){
		List<AddressHolder> result = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		List<AddressHistory> addresses = RoomAddressDatabase.getInstance().addressHistoryDao().getAll(Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
		for (AddressHistory addressHistory: addresses) {
			try {
				StoreSerializedAddress addr = mapper.readValue(addressHistory.getJson(), StoreSerializedAddress.class);
				SerializedAddress serializedAddress = addr.getSerializedAddress();
				// a mismatching provider has just cleared the history, so stop reading
				if (!isProviderMatch(serializedAddress, null)) break;
				AbstractAddress addrResult = null;
				if (addr instanceof StoreSerializedLimeAddress) {
					StoreSerializedLimeAddress limeAddr = (StoreSerializedLimeAddress) addr;
					// Lime entries are rebuilt from the stored address info, with the comment
					// taken from the serialized part.
					addrResult = BaseAddress2.AddressFactory.create(limeAddr.getRespAddressInfo(), ((SerializedLimeAddress)limeAddr.getSerializedAddress()).getComment());
				} else {
					addrResult = addr.getSerializedAddress() instanceof SerializedYandexAddress ?
							new YandexAddress((SerializedYandexAddress) addr.getSerializedAddress()) :
							addr.getSerializedAddress() instanceof SerializedGoogleAddress ?
									new GeoAddress((SerializedGoogleAddress) addr.getSerializedAddress()) :
									addr.getSerializedAddress() instanceof SerializedCustomAddress ?
											new CustomAddress((SerializedCustomAddress) addr.getSerializedAddress()) :
											addr.getSerializedAddress() instanceof SerializedMapAddress ?
													new CustomMapAddress((SerializedMapAddress) addr.getSerializedAddress()) :
													null;
				}
				if (addrResult != null) {
					result.add(new AddressHolder(addrResult, addressHistory.getDescription(), addressHistory.isFavorited()));
				}
			} catch (Exception e) {
				Log.e("readFromJson", e.toString());
			}
		}
		return result;
	}
	/**
	 * The row key comes from historyKey, and the creation time is the current epoch milliseconds
	 * written as a decimal string. If JSON writing fails, the error is logged and the row is
	 * inserted without its JSON being set.
	 */
	public void saveHistory(AddressHolder address) {
		AddressHistory addressHistory = new AddressHistory();
		ObjectMapper mapper = new ObjectMapper();
		addressHistory.setIdx(historyKey(address));
		addressHistory.setDescription(address.getLabel());
		addressHistory.setFavorited(address.isSelected());
		addressHistory.setCreatetime(Long.toString(Calendar.getInstance().getTime().getTime()));
		addressHistory.setConfigId(Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
		try {
			addressHistory.setJson(mapper.writeValueAsString(address.getAddress().toStoreSerialized()));
		} catch (JsonProcessingException e) {
			Log.e("writeToJson", e.toString());
		}
		RoomAddressDatabase.getInstance().addressHistoryDao().insert(addressHistory);
	}
	/**
	 * Deletes the row with this address's key, but only within the current config.
	 */
	public void deleteHistory(AddressHolder address) {
		String idx = historyKey(address);
		RoomAddressDatabase.getInstance().addressHistoryDao().delete(idx, Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
	}
	/**
	 * Removes the old row and inserts a new one, which gives the address a fresh creation time. If
	 * the stored row is a favourite and the incoming label is empty, the stored label is kept and
	 * the entry stays a favourite. For example, a favourite saved as "Home" that comes back with
	 * an empty label is saved again as "Home" with the favourite flag set.
	 */
	public void updateHistory(AddressHolder address) {
		String idx = historyKey(address);
		AddressHistory hist = RoomAddressDatabase.getInstance().addressHistoryDao().getFromIdx(idx, Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
		if (hist != null && hist.isFavorited() && TextUtils.isEmpty(address.getLabel()))
			address = new AddressHolder(address.getAddress(), hist.getDescription(), true);
		deleteHistory(address);
		saveHistory(address);
	}
	/**
	 * BaseAddress2 is tested first, so a Lime address is keyed by its numeric idx followed by its
	 * type: idx 42 of type "building" gives "42building". Yandex and Google addresses are keyed by
	 * their region or locality text followed by the street text. Custom and map addresses are
	 * keyed by latitude followed by longitude, so 55.75 and 37.61 give "55.7537.61". Any other
	 * type gives "".
	 */
	public static String historyKey(AddressHolder addressHolder) {
		String key = "";
		if (addressHolder.getAddress() instanceof BaseAddress2) {
			key = String.valueOf(((SerializedLimeAddress)(addressHolder.getAddress().toSerialized())).getIdx() + addressHolder.getAddress().toSerialized().getType());
		} else if (addressHolder.getAddress() instanceof YandexAddress) {
			YandexAddress castedAddr = ((YandexAddress)addressHolder.getAddress());
			key =  castedAddr.regionLine() + castedAddr.fullAddressLine();
		} else if (addressHolder.getAddress() instanceof GeoAddress) {
			GeoAddress castedAddr = ((GeoAddress)addressHolder.getAddress());
			key = castedAddr.formatLocality() + castedAddr.formatStreetAddress();
		} else if (addressHolder.getAddress() instanceof CustomAddress) {
			CustomAddress castedAddr = ((CustomAddress)addressHolder.getAddress());
			key = String.valueOf(castedAddr.getLatitude()) + String.valueOf(castedAddr.getLongitude());
		} else if (addressHolder.getAddress() instanceof CustomMapAddress) {
			CustomMapAddress castedAddr = ((CustomMapAddress)addressHolder.getAddress());
			key = String.valueOf(castedAddr.getLatitude()) + String.valueOf(castedAddr.getLongitude());
		}
		return key;
	}
	// Clears the whole history when the address does not belong to the current address base.
	public boolean isProviderMatch(SerializedAddress address, SupportSQLiteDatabase db) {
		boolean result = true;
		GeocoderType provider = Session.getInstance().getSettings().addressBaseType;
		// Lime addresses clash with a Yandex or Google base. Yandex and Google addresses clash
		// with any base other than their own. Custom and map addresses never clash.
		if((address instanceof SerializedLimeAddress && (provider == GeocoderType.YANDEX || provider == GeocoderType.GOOGLE)) ||
				(address instanceof SerializedYandexAddress && provider != GeocoderType.YANDEX) ||
				(address instanceof SerializedGoogleAddress && provider != GeocoderType.GOOGLE)){
			result = false;
			// Clears the history for every config, not only the current one.
			clearHistory(db);
		}
		return result;
	}
	private void clearHistory(SupportSQLiteDatabase db) {
		// When a database handle is given, the table is cleared on it directly by name. Otherwise
		// the Room DAO does the delete.
		if (db != null) {
			db.delete("addresshistory", null, null);
		} else {
			RoomAddressDatabase.getInstance().addressHistoryDao().deleteAll();
		}
	}
}
