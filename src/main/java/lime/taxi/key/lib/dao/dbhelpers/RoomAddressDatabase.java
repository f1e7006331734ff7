/*
 * Opens the address history database once per process through Room. Older files are upgraded with
 * Migration6To7 and then MIGRATION_7_8.
 */
package lime.taxi.key.lib.dao.dbhelpers;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import lime.taxi.key.lib.dao.addressbase.AddressHistory;
import lime.taxi.key.lib.dao.addressbase.AddressHistoryDao;
import lime.taxi.key.lib.dao.dbhelpers.migrations.Migration6To7;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * The address history store (Room), version 8: version 7's table with one row per key and district.
 */
@Database(entities = {AddressHistory.class}, version = 8, exportSchema = false)
public abstract class RoomAddressDatabase extends RoomDatabase {

    public static final String DB_NAME = "addresshistorydb";

    private static RoomAddressDatabase instance;

    /** Keeps the newest row of each key and district, then makes the pair unique. */
    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Duplicates must go first, or the unique index below could not be created. For two
            // rows with ids 3 and 5 sharing idx and configId, only row 5 stays.
            database.execSQL("DELETE FROM addresshistory WHERE id NOT IN (SELECT MAX(id) FROM addresshistory GROUP BY idx, configId)");
            // The name follows Room's index_<table>_<columns> pattern for the entity's @Index,
            // which Room checks against the schema after migrating.
            database.execSQL("CREATE UNIQUE INDEX index_addresshistory_idx_configId ON addresshistory (idx, configId)");
        }
    };

    public static synchronized RoomAddressDatabase getInstance() {
        if (instance == null) {
            // Built on the application context. allowMainThreadQueries lets DAO calls run on the
            // UI thread without Room's check throwing.
            instance = Room.databaseBuilder(ClientApplication.getInstance(), RoomAddressDatabase.class, DB_NAME)
                    .addMigrations(new Migration6To7(6, 7), MIGRATION_7_8)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract AddressHistoryDao addressHistoryDao();
}
