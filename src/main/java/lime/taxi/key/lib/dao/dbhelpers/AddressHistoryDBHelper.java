/*
 * Keeps a history of chosen addresses in one SQLite table, using a single lazily created instance
 * that works on the database opened by LimeTaxiDBHelper. A write first trims the table to 100
 * rows. It then updates the row with the same idx and type, or inserts a new one when none exists.
 * A read runs a probe query and, if that query throws, drops and recreates the table. It then
 * reads the rows oldest first and turns each back into an address through LimeAddressSource,
 * skipping rows that don't resolve.
 */
package lime.taxi.key.lib.dao.dbhelpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.source.LimeAddressSource;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress;

public class AddressHistoryDBHelper {

	/**
	 * Column names of the addresshistory table; CREATE_TABLE and every query here build their SQL
	 * from these, and DESCRIPTION is public because LimeTaxiDBHelper adds that column on upgrade.
	 */
	private static final String TYPE = "type";

	public static final String DESCRIPTION = "description";

	private static final String FROMTO = "fromto";

	private static final String IDX = "idx";

	private static final String CREATETIME = "createtime";

	private static final String LAT = "lat";

	private static final String LON = "lon";

	private static final String COMMENT = "comment";

	private static final String SELECTED = "selected";

	private static AddressHistoryDBHelper sInstance;

	/**
	 * The first call creates the instance and every later call returns that same one.
	 */
	public static AddressHistoryDBHelper getInstance() {
		if (sInstance == null)
			sInstance = new AddressHistoryDBHelper();
		return sInstance;
	}

	private AppLogger logger = AppLogger.getInstance();

	private LimeTaxiDBHelper dbHelper = LimeTaxiDBHelper.getInstance();

	public static final String TABLE_NAME = "addresshistory";
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
			+ CREATETIME + " double, "
			+ FROMTO + " TEXT, "
			+ IDX + " integer, "
			+ TYPE + " TEXT, "
			+ LAT + " double, "
			+ LON + " double, "
			+ COMMENT + " TEXT, "
			+ SELECTED + " integer, "
			+ DESCRIPTION + " TEXT );";

	private AddressHistoryDBHelper() {
		// Installs the logger as the default handler for uncaught exceptions on every thread of
		// the process, replacing any handler set before.
		Thread.setDefaultUncaughtExceptionHandler(logger);
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Deletes every row matching both values, for example all rows with type "city" and idx 12.
	 */
	public void deleteAddressFromHistory(String type, int idx) {
		logger.log(true, "deleteAddressToHistory start type=" + type + ", idx=" + idx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_NAME, "type=?" + " and " + IDX + " = ?", new String[] {type, Integer.
				toString(idx)});
		logger.log(true, "deleteAddressToHistory end");
	}

	/**
	 * Null and NULL_ADDRESS are ignored, although the database is still opened and both log lines
	 * are written.
	 */
	public void writeAddressToHistory(AbstractAddress address, String fromType) {
		logger.log(true, "writeAddressToHistory start fromType=" + fromType + ",adr=" + address);
		SQLiteDatabase db = dbHelper.getWritableDatabase();// writing
		if (address != null) {
			if (address != AbstractAddress.NULL_ADDRESS) {
				// keep only the newest 100 entries, selected ones first
				db.delete(TABLE_NAME, "ROWID not in ( select ROWID " +
												" from " + TABLE_NAME +
												" order by " + SELECTED + " DESC, " + CREATETIME + " desc limit 100)",
						null);

				// The cast requires the address to serialize as a SerializedLimeAddress; any other
				// serialized type throws ClassCastException here.
				SerializedLimeAddress serialized = (SerializedLimeAddress) address.toSerialized();

				String idx = Integer.toString(serialized.getIdx());
				String type = serialized.getType();

				// Only the presence of a matching row matters; it decides between update and
				// insert below.
				Cursor res = db.rawQuery("select IDX"
						+ " FROM " + TABLE_NAME
						+ " WHERE "
						+ " " + IDX + " = ? and " + TYPE + "=? ", new String[]{idx, type
				});

				ContentValues cv = new ContentValues();
				// Milliseconds are stored as text in a column declared double, and SQLite's REAL
				// affinity turns them into numbers, so ordering by createtime sorts by time.
				cv.put(CREATETIME, Long.toString(Calendar.getInstance().getTime().getTime()));
				cv.put(FROMTO, fromType);
				cv.put(IDX, serialized.getIdx());
				cv.put(TYPE, serialized.getType());
				Point point = address.toPoint();
				// Without a point, lat and lon stay NULL on insert, and on update they keep their
				// previous values.
				if (point != null) {
					cv.put(LAT, point.getLat());
					cv.put(LON, point.getLon());
				}
				// The boolean is stored as 1 or 0, which getLastAddressList compares against 1.
				cv.put(SELECTED, address.toAddressItem().isSelected());
				cv.put(DESCRIPTION, address.toAddressItem().getTitle());

				if (res != null && res.getCount() > 0)
					db.update(TABLE_NAME, cv, " " + IDX + " = ? and " + TYPE + "=? ", new String[]{idx, type
					});
				else
					db.insert(TABLE_NAME, null, cv);
			}
		}
		logger.log(true, "writeAddressToHistory ok");
	}

	public List<AddressHolder> getLastAddressList() {
		logger.log(true, "getLastAddressList start");
		List<AddressHolder> res = new ArrayList<AddressHolder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();// reading
		// probe the table; recreate it if the query fails
		try {
			// The cursor from this probe is not read; the query only detects a missing column or
			// table, and on failure the history is dropped and the table rebuilt with the current
			// schema.
			db.rawQuery("select " +
					CREATETIME + " as _" + CREATETIME +
					", " +
					IDX + " as _" + IDX +
					", " +
					TYPE + " as _" + TYPE +
					", " +
					SELECTED + " as _" + SELECTED +
					", " +
					COMMENT + " as _" + COMMENT +
					", " +
					LAT + " as _" + LAT +
					", " +
					LON + " as _" + LON +
					", " +
					DESCRIPTION + " as _" + DESCRIPTION +
					" " +
					" FROM " + TABLE_NAME +
					" order by 1 asc ", null);
		}
		catch (Exception e) {
			logger.logError(false, "getLastAddressList read 1 error = ", e);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			db.execSQL(CREATE_TABLE);
		}
		Cursor c = null;

		try {
			// Same query as the probe; "order by 1" sorts by createtime, oldest first, and a
			// failure here leaves c null so an empty list is returned.
			c = db.rawQuery("select " +
					CREATETIME + " as _" + CREATETIME +
					", " +
					IDX + " as _" + IDX +
					", " +
					TYPE + " as _" + TYPE +
					", " +
					SELECTED + " as _" + SELECTED +
					", " +
					COMMENT + " as _" + COMMENT +
					", " +
					LAT + " as _" + LAT +
					", " +
					LON + " as _" + LON +
					", " +
					DESCRIPTION + " as _" + DESCRIPTION +
					" " +
					" FROM " + TABLE_NAME +
					" order by 1 asc ", null);
		}
		catch (Exception e) {
			logger.logError(false, "getLastAddressList read 2 error = ", e);
		}
		if (c == null || c.getCount() == 0) // empty
			return res;
		else {
			SerializedLimeAddress limeAddress;
			if (c.moveToFirst()) {
				do {
					int idx = c.getInt(c.getColumnIndex("_" + IDX));
					String comment = c.getString(c.getColumnIndex("_" + COMMENT));
					String type = c.getString(c.getColumnIndex("_" + TYPE));
					// An unknown type leaves limeAddress null, and it is still passed to
					// resolveAddress.
					switch (type) {
						case "place":
							limeAddress = new SerializedLimePlaceAddress(idx, comment);
							break;
						case "city":
							limeAddress = new SerializedLimeCityAddress(idx, comment);
							break;
						case "building":
							limeAddress = new SerializedLimeBuildingAddress(idx, comment);
							break;
						default:
							limeAddress = null;
							break;
					}

					AbstractAddress absAdr = LimeAddressSource.resolveAddress(limeAddress);
					// Inside the do-while, continue jumps to moveToNext, so a row that resolves to
					// null or to an "empty" address is skipped and the loop goes on.
					if (absAdr == null || absAdr.toSerialized().getType().equals("empty"))
						continue;

					String description = c.getString(c.getColumnIndex("_" + DESCRIPTION));

					boolean isSelected = c.getInt(c.getColumnIndex("_" + SELECTED)) == 1;

					AddressHolder hist = new AddressHolder(absAdr, description, isSelected);
					res.add(hist);
					logger.log(true, "getLastAddressList read r=" + hist);
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed())
				c.close();
		}
		logger.log(true, "getLastAddressList end res.size=" + res.size());
		return res;
	}

}
