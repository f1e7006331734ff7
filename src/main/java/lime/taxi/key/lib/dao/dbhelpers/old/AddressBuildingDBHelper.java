/*
 * Looks up one building by its idx in the old address base. Each call opens the database through
 * AddressBaseFile, reads the building on that connection and closes it in the finally block, so no
 * connection is held between calls.
 */
package lime.taxi.key.lib.dao.dbhelpers.old;

import android.database.sqlite.SQLiteDatabase;

import lime.taxi.key.lib.dao.addressbase.old.Building;

/**
 * Buildings of the old local address base, with their street and city.
 */
public class AddressBuildingDBHelper {

    private static AddressBuildingDBHelper sInstance;

    public static AddressBuildingDBHelper getInstance() {
        if (sInstance == null)
            sInstance = new AddressBuildingDBHelper();
        return sInstance;
    }

    public Building getBuildingById(int idx) {
        SQLiteDatabase db = AddressBaseFile.open();
        // When the base cannot be opened, the lookup gives null instead of failing.
        if (db == null) return null;
        try {
            return AddressBaseFile.building(db, idx);
        } finally {
            db.close();
        }
    }
}
