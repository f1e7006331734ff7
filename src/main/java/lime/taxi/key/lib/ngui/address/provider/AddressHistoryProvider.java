/*
 * Keeps the list of previously used addresses in a Room table, through a lazily created singleton.
 * The first getInstance call also runs a one-time migration that copies records from the older
 * address-history database into the Room table, guarded by a shared-preferences flag. Each row is
 * keyed by buildKey, stores the address's store-serialized form as Jackson JSON, and is read and
 * deleted only for the current district. loadHistory rebuilds typed addresses from the JSON.
 * isAddressAllowed wipes the history when a stored address belongs to a different address base
 * than the current settings. saveHistory refreshes an entry by deleting and re-inserting it.
 */
package lime.taxi.key.lib.ngui.address.provider;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import e.n.a.b;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.addressbase.AddressHistory;
import lime.taxi.key.lib.dao.dbhelpers.AddressHistoryDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.RoomAddressDatabase;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.GoogleAddress;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.LimeBuildingAddress;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedLimeAddress;
import lime.taxi.key.lib.ngui.utils.AddressBaseType;
import lime.taxi.key.lib.service.AppServices;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;

public class AddressHistoryProvider {

    private static AddressHistoryProvider instance;

    public static AddressHistoryProvider getInstance() {
        if (instance == null) {
            instance = new AddressHistoryProvider();
            // The instance is assigned before the migration runs because the migration calls
            // getInstance itself; in the other order that call would start the migration again
            // without end.
            copyOldHistory();
        }
        return instance;
    }

    private static void copyOldHistory() {
        Settings settings = AppServices.getInstance().getSettings();

        // Writing false when the flag has never been set keeps the next line from unboxing a null
        // Boolean.
        if (settings.readObjectFromSharedPreferences("copyOldHistory", Boolean.class) == null)
            settings.writeObjectToSharedPreferences("copyOldHistory", false);

        // The flag becomes true only after the whole copy succeeds; on any exception it stays
        // false, so the migration is tried again the next time the singleton is created.
        if (!settings.readObjectFromSharedPreferences("copyOldHistory", Boolean.class)) {
            try {
                AddressHistoryDBHelper db = AddressHistoryDBHelper.getInstance();

                List<HistoryAddressRec> addresses = db.getLastAddressList();

                for (HistoryAddressRec record : addresses) {
                    // Under the Lime provider old records are copied as they are.
                    if (settings.getAddressProvider() instanceof LimeAddressProvider) {
                        getInstance().insertHistory(new HistoryAddressRec(record.getAddress(), record.getDescription(), record.isFavorited()));
                    } else if (record.getAddress() instanceof LimeBuildingAddress) {
                        LimeBuildingAddress addr = (LimeBuildingAddress) record.getAddress();
                        String fullAddress = addr.getBuildingInfo().getFirstLine();
                        String addressLine = addr.getBuildingInfo().getSecondLine();
                        if (AppServices.getInstance().getSettings().getAddressProvider() instanceof YandexAddressProvider) {
                            // The building's coordinates, its two info lines and the comment are
                            // rebuilt as a provider-specific address of kind "house", so the
                            // history entry fits the current address base.
                            YandexAddress address = new YandexAddress(addr.getBuildingInfo().getCoords().getLat(), addr.getBuildingInfo().getCoords().getLon(), "house", null, null, addressLine, fullAddress, null, null, addr.getComment());
                            getInstance().insertHistory(new HistoryAddressRec(address, record.getDescription(), record.isFavorited()));
                        } else if (AppServices.getInstance().getSettings().getAddressProvider() instanceof GoogleAddressProvider) {
                            GoogleAddress address = new GoogleAddress(addr.getBuildingInfo().getCoords().getLat(), addr.getBuildingInfo().getCoords().getLon(), "house", null, null, addressLine, fullAddress, null, null, addr.getComment());
                            getInstance().insertHistory(new HistoryAddressRec(address, record.getDescription(), record.isFavorited()));
                        }

                    }
                }

                // After copying, the old database file is deleted and the old helper's rows are
                // cleared as well, so the records cannot be copied a second time.
                ClientApplication.for_().deleteDatabase(Settings.ADDRESS_DB_NAME);
                AddressHistoryDBHelper.getInstance().deleteAll();
                settings.writeObjectToSharedPreferences("copyOldHistory", true);

            } catch (Exception e) {
                Log.e("copyOldHistory", e.toString());
            }
        }
    }


    /**
     * When a store is passed, deletion goes through it; otherwise the Room DAO's deleteAll clears
     * the table.
     */
    private void deleteFromHistory(b store) {
        if (store != null)
            store.for_("addresshistory", null, null);
        else
            RoomAddressDatabase.getInstance().addressHistoryDao().deleteAll();
    }

    public static String buildKey(HistoryAddressRec rec) {
        if (rec.getAddress() instanceof LimeAddress) {
            // A Lime address is keyed by its serialized index followed by its serialized type, so
            // the same base object is found again whatever its comment.
            return String.valueOf(((SerializedLimeAddress) (rec.getAddress()).toSerialized()).getIdx() + rec.getAddress().toSerialized().getType());
        } else if (rec.getAddress() instanceof YandexAddress) {
            YandexAddress address = (YandexAddress) (rec.getAddress());

            // Text addresses are keyed by full address followed by short address, so full "A" and
            // short "B" give "AB".
            return address.getFullAddress() + address.getShortAddress();
        } else if (rec.getAddress() instanceof GoogleAddress) {
            GoogleAddress address = (GoogleAddress) (rec.getAddress());

            return address.getFullAddress() + address.getShortAddress();
        } else if (rec.getAddress() instanceof CustomAddress) {
            CustomAddress address = (CustomAddress) (rec.getAddress());

            return String.valueOf(address.getFullAddress()) + String.valueOf(address.getShortAddress());
        } else if (rec.getAddress() instanceof MapAddress) {
            MapAddress address = (MapAddress) (rec.getAddress());

            return String.valueOf(address.getTitle()) + String.valueOf(address.getSubtitle());
        }
        // Any other address type gets an empty key.
        return "";
    }


    public void insertHistory(HistoryAddressRec rec) {
        AddressHistory addressHistory = new AddressHistory();

        ObjectMapper mapper = new ObjectMapper();

        String key = buildKey(rec);

        addressHistory.setIdx(key);
        addressHistory.setDescription(rec.getDescription());
        addressHistory.setFavorited(rec.isFavorited());
        // The creation time is stored as the string form of epoch milliseconds.
        addressHistory.setCreatetime(Long.toString(Calendar.getInstance().getTime().getTime()));

        try {
            // A serialization failure is only logged and the row is still inserted, without JSON.
            addressHistory.setJson(mapper.writeValueAsString(rec.getAddress().getStoreSerialized()));
        } catch (JsonProcessingException e) {
            Log.e("writeToJson", e.toString());
        }

        RoomAddressDatabase.getInstance().addressHistoryDao().insert(addressHistory);
    }

    public List<HistoryAddressRec> loadHistory() {
        List<HistoryAddressRec> result = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();

        // Only rows of the current configuration's district are read.
        List<AddressHistory> list = RoomAddressDatabase.getInstance().addressHistoryDao().getAll(AppServices.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());

        for (AddressHistory record : list) {
            try {
                StoreSerializedAddress storeAddr = mapper.readValue(
                        record.getJson(),
                        StoreSerializedAddress.class);


                Address addr = null;


                // an address of another address base clears the whole history, so stop reading
                if (!isAddressAllowed(storeAddr.getSerializedAddress(), null))
                    break;

                // Lime entries are rebuilt through the factory from the stored address info
                // together with the comment kept in the serialized part.
                if (storeAddr instanceof StoreSerializedLimeAddress) {
                    StoreSerializedLimeAddress storeAddrLime = (StoreSerializedLimeAddress) storeAddr;

                    LimeAddress limeAddress = LimeAddress.factory.create(storeAddrLime.getRespAddressInfo(),
                            ((SerializedLimeAddress) storeAddrLime.getSerializedAddress()).getComment());

                    addr = limeAddress;

                } else if (storeAddr.getSerializedAddress() instanceof SerializedYandexAddress) {
                    addr = new YandexAddress((SerializedYandexAddress) storeAddr.getSerializedAddress());
                } else if (storeAddr.getSerializedAddress() instanceof SerializedGoogleAddress) {
                    addr = new GoogleAddress((SerializedGoogleAddress) storeAddr.getSerializedAddress());
                } else if (storeAddr.getSerializedAddress() instanceof SerializedCustomAddress) {
                    addr = new CustomAddress((SerializedCustomAddress) storeAddr.getSerializedAddress());
                } else if (storeAddr.getSerializedAddress() instanceof SerializedMapAddress) {
                    addr = new MapAddress((SerializedMapAddress) storeAddr.getSerializedAddress());
                }

                // A record whose serialized type matches none of the branches is skipped.
                if (addr != null) {
                    result.add(new HistoryAddressRec(addr,
                            record.getDescription(), record.isFavorited()));
                }


            } catch (Exception e) {
                // A record that fails to parse or rebuild is logged and skipped, and reading goes
                // on with the next record.
                Log.e("readFromJson", e.toString());
            }
        }

        return result;
    }

    public boolean isAddressAllowed(SerializedAddress address, b store) {
        boolean valid = true;

        AddressBaseType addressBaseType = AppServices.getInstance().getSettings().addressBaseType;

        // Lime addresses are rejected under the Yandex or Google base, Yandex addresses under any
        // base but Yandex, and Google addresses under any base but Google; custom and map
        // addresses always pass.
        if ((address instanceof SerializedLimeAddress && (addressBaseType == AddressBaseType.YANDEX || addressBaseType == AddressBaseType.GOOGLE)) ||
                (address instanceof SerializedYandexAddress && addressBaseType != AddressBaseType.YANDEX) ||
                (address instanceof SerializedGoogleAddress && addressBaseType != AddressBaseType.GOOGLE)) {
            // A rejected address clears the history as a side effect, not only the checked entry.
            deleteFromHistory(store);
            valid = false;
        }

        return valid;
    }

    public void removeHistory(HistoryAddressRec address) {
        String key = buildKey(address);

        // Deletion matches both the key and the current district, so entries from other districts
        // are untouched.
        RoomAddressDatabase.getInstance().addressHistoryDao().delete(key, AppServices.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
    }

    public void saveHistory(HistoryAddressRec rec) {
        String key = buildKey(rec);

        AddressHistory row = RoomAddressDatabase.getInstance().addressHistoryDao().getFromIdx(key, AppServices.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());

        // Saving a favorited address again without a description keeps the stored description and
        // the favorite flag, so a plain reuse does not erase them.
        if (row != null && row.isFavorited() && TextUtils.isEmpty(rec.getDescription())) {
            HistoryAddressRec temp = new HistoryAddressRec(rec.getAddress(), row.getDescription(), true);
            rec = temp;
        }

        // Removing before inserting replaces any entry with the same key and gives it a new
        // creation time.
        removeHistory(rec);
        insertHistory(rec);
    }
}
