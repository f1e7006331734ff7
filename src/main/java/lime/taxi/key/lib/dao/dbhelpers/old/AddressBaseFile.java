/*
 * Reads single records from the old address base file with raw SQL and turns them into BaseAddress
 * objects. open must return a database first, and that database is then passed to each lookup.
 * building resolves the building's street, and through city that street's city, from the same
 * database.
 */
package lime.taxi.key.lib.dao.dbhelpers.old;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.addressbase.old.Building;
import lime.taxi.key.lib.dao.addressbase.old.City;
import lime.taxi.key.lib.dao.addressbase.old.Ulica;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * Read access to the old local address base (database file Settings.ADDRESS_DB_NAME): tables
 * city(idx, name, latitude, longitude), ulica(idx, name, cityid), building(idx, name, ulicaid,
 * latitude, longitude), place(idx, name, buildingid, cityid, placescatid, latitude, longitude),
 * placescat(idx, iconfilename). Without the file every lookup gives null.
 */
class AddressBaseFile {

    static SQLiteDatabase open() {
        File file = ClientApplication.getInstance().getDatabasePath(Settings.ADDRESS_DB_NAME);
        // A null database means the file is absent; callers must check for it before calling a
        // lookup.
        if (!file.exists()) return null;
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    static City city(SQLiteDatabase db, int idx) {
        // try-with-resources closes the cursor even when reading throws; no matching row gives
        // null.
        try (Cursor c = db.rawQuery("select idx, name, latitude, longitude from city where idx = ?", new String[]{String.valueOf(idx)})) {
            return c.moveToFirst() ? new City(c.getInt(0), c.getString(1), c.getDouble(2), c.getDouble(3)) : null;
        }
    }

    static Building building(SQLiteDatabase db, int idx) {
        // The inner join drops a building whose street row is missing, which then also gives null.
        try (Cursor c = db.rawQuery("select b.idx, b.name, b.latitude, b.longitude, u.idx, u.name, u.cityid from building b"
                + " join ulica u on u.idx = b.ulicaid where b.idx = ?", new String[]{String.valueOf(idx)})) {
            if (!c.moveToFirst()) return null;
            // This second query runs on the same database; if the city row is missing, the street
            // keeps a null city.
            Ulica ulica = new Ulica(c.getInt(4), c.getString(5), city(db, c.getInt(6)));
            return new Building(c.getInt(0), c.getString(1), c.getDouble(2), c.getDouble(3), ulica);
        }
    }
}
