/*
 * Opens the app's SQLite database "limetaxiclientdb" at schema version 6 through a single instance
 * built on the application context. It also keeps the addresshistory table defined by
 * AddressHistoryDBHelper in line with that version: the table is created on a fresh database, and
 * an older or newer database is either rebuilt or given the missing column.
 */
package lime.taxi.key.lib.dao.dbhelpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.utils.AppLogger;

public class LimeTaxiDBHelper extends SQLiteOpenHelper {

	private static LimeTaxiDBHelper sInstance;
	public static LimeTaxiDBHelper getInstance() {
		if (sInstance==null)
			sInstance = new LimeTaxiDBHelper(ClientApplication.getInstance());
		return sInstance;
	}

	private AppLogger logger = AppLogger.getInstance(); 

	private LimeTaxiDBHelper(Context context) {
		// When the stored version differs from 6, SQLiteOpenHelper calls onUpgrade or onDowngrade
		// the first time the database is opened.
		super(context, "limetaxiclientdb", null, 6);
        // This replaces the process-wide default handler for uncaught exceptions, just as
        // AddressHistoryDBHelper does.
        Thread.setDefaultUncaughtExceptionHandler(logger);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AddressHistoryDBHelper.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		logger.log(false, "onUpgrade limetaxiclientdb, oldVersion=" + oldVer + ", newVersion=" + newVer);
		// The branch depends on the version found: below 5 the table is recreated and history is
		// lost, 5 gets the description column of version 6.
		if (oldVer<5) {
			db.execSQL("DROP TABLE IF EXISTS " + AddressHistoryDBHelper.TABLE_NAME);
			db.execSQL(AddressHistoryDBHelper.CREATE_TABLE);			
			logger.log(false, "onUpgrade recreate all");
		}
		else if (oldVer==5) {
			db.execSQL("ALTER TABLE " + AddressHistoryDBHelper.TABLE_NAME + " add column " + AddressHistoryDBHelper.DESCRIPTION + " TEXT");
			logger.log(false, "onUpgrade add to version 6 ok");
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		logger.log(false, "onDowngrade limetaxiclientdb, oldVersion=" + oldVer + ", newVersion=" + newVer);
		// Any downgrade discards the stored history and recreates the table with the version-6
		// layout.
		db.execSQL("DROP TABLE IF EXISTS " + AddressHistoryDBHelper.TABLE_NAME);
		db.execSQL(AddressHistoryDBHelper.CREATE_TABLE);			
	}
}
