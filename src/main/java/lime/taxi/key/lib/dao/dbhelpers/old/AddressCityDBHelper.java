/*
 * Looks up one city by its idx in the old address base. Each call opens the database through
 * AddressBaseFile, reads the city on that connection and closes it again in the finally block.
 */
package lime.taxi.key.lib.dao.dbhelpers.old;

import android.database.sqlite.SQLiteDatabase;

import lime.taxi.key.lib.dao.addressbase.old.City;

/**
 * Cities of the old local address base.
 */
public class AddressCityDBHelper {

    private static AddressCityDBHelper sInstance;

    public static AddressCityDBHelper getInstance() {
        if (sInstance == null)
            sInstance = new AddressCityDBHelper();
        return sInstance;
    }

    public City getCityById(int idx) {
        SQLiteDatabase db = AddressBaseFile.open();
        // When the base cannot be opened, the lookup gives null instead of failing.
        if (db == null) return null;
        try {
            return AddressBaseFile.city(db, idx);
        } finally {
            db.close();
        }
    }
}
