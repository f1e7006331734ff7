/*
 * Defines a Room migration that rebuilds the addresshistory rows. Each row's stored JSON becomes
 * an address object, which is written back under the key from AddressHistoryManager.historyKey.
 * Rows for a district other than the current config are skipped. Processing ends at the first row
 * whose provider AddressHistoryManager reports as not matching. Whatever happens in the loop, the
 * database file named Settings.ADDRESS_DB_NAME is deleted afterwards.
 */
package lime.taxi.key.lib.dao.dbhelpers.migrations;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.addressbase.AddressHistory;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.GeoAddress;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager;
import lime.taxi.key.lib.ngui.address.source.LimeAddressSource;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;

public class Migration6To7 extends Migration {

    public Migration6To7(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        startMigration(database);
    }

    public void startMigration(SupportSQLiteDatabase database) {
        ObjectMapper mapper = new ObjectMapper();

        List<AddressHistory> historyList = new ArrayList<>();

        // Rows come newest first, and add(0, ...) reverses them, so createtimes read as 3, 2, 1
        // give a list ordered 1, 2, 3 and processing runs oldest first.
        Cursor query = database.query("select * from addresshistory order by createtime desc");
        if (query.moveToFirst()){
            do{
                AddressHistory addressHistory = new AddressHistory();

                addressHistory.setIdx(query.getString(query.getColumnIndex("idx")));
                addressHistory.setDescription(query.getString(query.getColumnIndex("description")));
                // isFavorited is stored as an integer, and only 1 counts as true.
                addressHistory.setFavorited(query.getInt(query.getColumnIndex("isFavorited"))==1);
                addressHistory.setJson(query.getString(query.getColumnIndex("json")));
                addressHistory.setCreatetime(query.getString(query.getColumnIndex("createtime")));
                addressHistory.setConfigId(query.getInt(query.getColumnIndex("configId")));

                historyList.add(0, addressHistory);
            } while (query.moveToNext());
        }

        for (AddressHistory l :
                historyList) {
            // This needs Session settings with a current config already loaded, since the check
            // dereferences that chain for every row.
            if(l.getConfigId() != Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx())
                continue;
            SerializedAddress serializedAddress;
            AbstractAddress address = null;
            try {
                // The concrete subclass that Jackson returns decides which address class is built
                // below. A parse failure is caught at the end of the loop body, where only that
                // row is logged and skipped.
                serializedAddress = mapper.readValue(l.getJson(), SerializedAddress.class);
                if(!AddressHistoryManager.getInstance().isProviderMatch(serializedAddress, database))
                    break;
                if (serializedAddress instanceof SerializedLimeAddress) {
                    address = LimeAddressSource.resolveAddress((SerializedLimeAddress) serializedAddress);
                } else if (serializedAddress instanceof SerializedYandexAddress) {
                    address = new YandexAddress((SerializedYandexAddress) serializedAddress);
                } else if (serializedAddress instanceof SerializedGoogleAddress) {
                    address = new GeoAddress((SerializedGoogleAddress) serializedAddress);
                } else if (serializedAddress instanceof SerializedCustomAddress) {
                    address = new CustomAddress((SerializedCustomAddress) serializedAddress);
                }

                // A NullAddress is not written back, and neither is a serialized type that matches
                // none of the four branches.
                if (address != null && !(address instanceof NullAddress))
                    rewriteAddressToHistory(address,l.getDescription(),l.isFavorited(),l.getConfigId(),database);
            } catch (IOException e) {
                Log.e("readFromJson", e.toString());
            }
        }

        // Context.deleteDatabase removes that database's file. This step is reached after the loop
        // in every case where no exception other than IOException was thrown.
        ClientApplication.getInstance().deleteDatabase(Settings.ADDRESS_DB_NAME);
    }

    /**
     * Each rewritten row gets the current time as createtime. Because rows are handled oldest
     * first, later rows get equal or larger times, which keeps their relative order.
     */
    private void rewriteAddressToHistory(AbstractAddress address, String description, boolean isFavorited, int configId, SupportSQLiteDatabase database) {
        ContentValues cv = new ContentValues();
        cv.put("createtime", Long.toString(Calendar.getInstance().getTime().getTime()));

        cv.put("idx", AddressHistoryManager.historyKey(new AddressHolder(address)));
        ObjectMapper mapper = new ObjectMapper();
        try {
            // If serialization throws, json is left out of the values and the row is still
            // inserted.
            cv.put("json", mapper.writeValueAsString(address.toStoreSerialized()));
        } catch (Exception e) {
            Log.e("writeToJson", e.toString());
        }
        cv.put("isFavorited", isFavorited);
        cv.put("description", description);
        cv.put("configId", configId);
        // Deleting by key before inserting leaves one row per historyKey, and the row just read is
        // removed too when its key is unchanged.
        database.delete("addresshistory", "idx = ?", new String[]{String.valueOf(cv.get("idx"))});

        // Conflict algorithm 0 is SQLiteDatabase.CONFLICT_NONE, so a constraint failure is not
        // silently replaced or ignored.
        database.insert("addresshistory", 0, cv);
    }
}
