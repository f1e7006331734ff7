package lime.taxi.key.lib.dao.dbhelpers;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import lime.taxi.key.lib.dao.addressbase.AddressHistory;
import lime.taxi.key.lib.dao.addressbase.AddressHistoryDao;
import lime.taxi.key.lib.dao.dbhelpers.migrations.Migration6To7;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * The address history store (Room), version 7.
 */
@Database(entities = {AddressHistory.class}, version = 7, exportSchema = false)
public abstract class RoomAddressDatabase extends RoomDatabase {

    public static final String DB_NAME = "addresshistorydb";

    private static RoomAddressDatabase instance;

    public static synchronized RoomAddressDatabase getInstance() {
        if (instance == null) {
            instance = Room.databaseBuilder(ClientApplication.getInstance(), RoomAddressDatabase.class, DB_NAME)
                    .addMigrations(new Migration6To7(6, 7))
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract AddressHistoryDao addressHistoryDao();
}
