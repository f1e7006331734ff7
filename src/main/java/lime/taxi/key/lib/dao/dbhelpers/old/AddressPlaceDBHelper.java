/*
 * Loads one named place by idx from the old address base, joined to the icon file name of its
 * category. Its building and city are then resolved through AddressBaseFile on the same open
 * database. The cursor closes first, at the end of the try-with-resources, and the database closes
 * in the finally block after it, so the nested building and city reads must finish inside the try.
 */
package lime.taxi.key.lib.dao.dbhelpers.old;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lime.taxi.key.lib.dao.addressbase.old.Place;
import lime.taxi.key.lib.dao.addressbase.old.PlacesCat;

/**
 * Named places of the old local address base, with their building, city and category.
 */
public class AddressPlaceDBHelper {

    private static AddressPlaceDBHelper sInstance;

    public static AddressPlaceDBHelper getInstance() {
        if (sInstance == null)
            sInstance = new AddressPlaceDBHelper();
        return sInstance;
    }

    public Place getPlaceById(int idx) {
        SQLiteDatabase db = AddressBaseFile.open();
        if (db == null) return null;
        // With the left outer join, a place that has no category, or whose placescatid matches no
        // row, still comes back; its PlacesCat then gets a null icon file name.
        try (Cursor c = db.rawQuery("select p.idx, p.name, p.latitude, p.longitude, p.buildingid, p.cityid, pc.iconfilename"
                + " from place p left outer join placescat pc on pc.idx = p.placescatid where p.idx = ?", new String[]{String.valueOf(idx)})) {
            // No row for idx gives null.
            if (!c.moveToFirst()) return null;
            return new Place(c.getInt(0), c.getString(1), c.getDouble(2), c.getDouble(3),
                    AddressBaseFile.building(db, c.getInt(4)), AddressBaseFile.city(db, c.getInt(5)), new PlacesCat(c.getString(6)));
        } finally {
            db.close();
        }
    }
}
