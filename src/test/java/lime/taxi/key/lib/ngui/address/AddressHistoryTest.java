/*
 * Checks the address history store: singletons are reset by reflection to act as a restart, and
 * AddressHistoryManager reads and writes the history. The setup saves a config whose district idx
 * is 5; history rows carry this as configId. One test goes through the order screens, restarts,
 * and counts the pick once in both history lists. Others check moving a repeated pick to the top
 * and reading a version 7 table that holds a duplicate. The last covers the one-time copy of the
 * version 6 history, whose street names come from the separate address database, which is then
 * deleted.
 */
package lime.taxi.key.lib.ngui.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.dbhelpers.AddressHistoryDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.LimeTaxiDBHelper;
import lime.taxi.key.lib.dao.dbhelpers.RoomAddressDatabase;
import lime.taxi.key.lib.ngui.AppRunner;
import lime.taxi.key.lib.ngui.OrderAddressFragment;
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

/**
 * The address history store: an order's pick listed once again after a restart, newest first, an
 * earlier version's store, and the one-time copy of the old (version 6) history database.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressHistoryTest {

    private Application context;
    private AppRunner app;

    @Before
    public void district() throws Exception {
        // The reset runs before the config is saved, so every test starts with no open store and
        // no manager.
        restart();
        context = RuntimeEnvironment.getApplication();
        ParamRespConfig config = new ParamRespConfig();
        DistrictInfo district = new DistrictInfo();
        district.setIdx(5);
        config.setDistrictInfo(district);
        // District idx 5 is the value the hand-made version 7 row stores as configId, so that row
        // belongs to the current district.
        Session.getInstance().getSettings().setAndSaveCurrentConfig(config);
    }

    /** What a new process starts with: no open store, no manager. */
    private static void restart() throws Exception {
        // The open store is closed before its holder is cleared, so the dropped instance does not
        // keep its connection.
        RoomAddressDatabase.getInstance().close();
        for (Class<?> c : new Class<?>[]{RoomAddressDatabase.class, AddressHistoryManager.class,
                LimeTaxiDBHelper.class, AddressHistoryDBHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields whose type is the class itself are cleared; set(null, null) writes a
                // static field, so the next getInstance builds a fresh object.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static BaseAddress2 building(int idx, String street, String house) {
        RespAddressInfo info = new RespAddressInfo();
        info.setType("building");
        info.setIdx(idx);
        info.setUlicaName(street);
        info.setHouseNumber(house);
        // The first line is street and house joined by a space, so building(1, "Lenina", "1")
        // reads "Lenina 1", the text the newest-first test checks.
        info.setFirstLine(street + " " + house);
        info.setCoords(new Point(55.1, 37.2));
        return BaseAddress2.AddressFactory.create(info, null);
    }

    @After
    public void stop() {
        // Only the screen test creates an AppRunner; the store-only tests leave it null.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void anAddressPickedInAnOrderIsListedAfterTheAppRestarts() throws Exception {
        app = new AppRunner();
        app.registerThroughAuthFlow("+79130001122");
        app.launch();
        app.acceptAgreement().getView().findViewById(R.id.llAddress).performClick();
        app.sheetRow("Лени", "проспект Ленина").performClick();
        app.sheetRow("Ленина 5", "Ленина, 5").performClick();
        // Choosing the street and then the house is done once the pickup in the composing order is
        // a BuildingAddress.
        app.waitFor("the pickup in the order", () -> Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData().getAddressFrom() instanceof BuildingAddress);
        // the destination: the order's addresses are saved with it
        app.pickDestinationOnTheMap();
        ComposingOrderData order = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();
        // The destination counts as set when a second address exists and is not the NULL_ADDRESS
        // placeholder.
        app.waitFor("the destination in the order", () -> order.getAddressList().size() > 1 && order.getAddressList().get(1) != AbstractAddress.NULL_ADDRESS);

        // Closing the activities, resetting the singletons and launching again rebuilds the
        // history from the store alone.
        app.closeActivities();
        restart();
        app.launch();
        // the address screen's last addresses, read from the store, list the pick once
        OrderAddressFragment screen = app.waitFor("the pick among the last addresses", () -> {
            OrderAddressFragment f = app.fragment(OrderAddressFragment.class);
            // The fragment is returned only once a matching row is present, otherwise null, so
            // waitFor keeps waiting.
            return f != null && AppRunner.row(f.getView().findViewById(R.id.rvAddressToTips), "Ленина, 5") != null ? f : null;
        });
        // Exactly one row: the pickup being saved with the order did not add a second entry.
        assertEquals(1, rows(screen.getView().findViewById(R.id.rvAddressToTips), "Ленина, 5"));
        // and so does the search sheet's history (the destination's: no address yet)
        screen.getView().findViewById(R.id.btnSearchTo).findViewById(R.id.content).performClick();
        app.sheetRow(null, "Ленина, 5");
        assertEquals(1, rows(app.sheet().getView().findViewById(R.id.rvAddresses), "Ленина, 5"));
        // Closing the sheet by back is followed by follow() so its dismissal runs before the test
        // ends.
        app.sheet().getDialog().onBackPressed(); // the user closes the sheet
        app.follow();
    }

    /** How many of the list's rows have a first line holding text. */
    private static int rows(ViewGroup list, String text) {
        // Counts rows whose tvFirstLine contains the text, not equals it; rows without that view
        // are skipped, and only children currently in the list are seen.
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView first = list.getChildAt(i).findViewById(R.id.tvFirstLine);
            n += first != null && first.getText().toString().contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aPickAgainMovesAnAddressToTheTopOfTheHistory() throws Exception {
        AddressHistoryManager.getInstance().updateHistory(new AddressHolder(building(1, "Lenina", "1")));
        // The 2 ms pauses give each save a later creation time, so the order by time is defined.
        Thread.sleep(2);
        AddressHistoryManager.getInstance().updateHistory(new AddressHolder(building(2, "Mira", "7")));
        Thread.sleep(2);
        AddressHistoryManager.getInstance().updateHistory(new AddressHolder(building(1, "Lenina", "1")));

        List<AddressHolder> history = AddressHistoryManager.getInstance().loadHistory();
        // Lenina saved twice is kept once, and being saved last puts it first.
        assertEquals(2, history.size());
        assertEquals("Lenina 1", ((BaseAddress2) history.get(0).getAddress()).getInfo().getFirstLine());
    }

    @Test
    public void anAddressStoredTwiceByAnEarlierVersionIsListedOnce() throws Exception {
        SQLiteDatabase store = context.openOrCreateDatabase(RoomAddressDatabase.DB_NAME, 0, null);
        // The table is made by hand with the version 7 columns; setting version 7 afterwards makes
        // the store open it as existing data.
        store.execSQL("CREATE TABLE addresshistory (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idx TEXT, description TEXT, "
                + "isFavorited INTEGER NOT NULL, json TEXT, createtime TEXT, configId INTEGER NOT NULL)"); // version 7's table
        AddressHolder lenina = new AddressHolder(building(1, "Lenina", "1"));
        ContentValues cv = new ContentValues();
        // The idx column is filled with the manager's own history key, so both copies match the
        // address as the manager identifies it.
        cv.put("idx", AddressHistoryManager.historyKey(lenina));
        cv.put("isFavorited", 0);
        cv.put("json", new ObjectMapper().writeValueAsString(lenina.getAddress().toStoreSerialized()));
        cv.put("createtime", "1");
        cv.put("configId", 5);
        store.insert("addresshistory", null, cv);
        // The same values are inserted twice, giving two rows with equal key.
        store.insert("addresshistory", null, cv);
        store.setVersion(7);
        store.close();

        assertEquals(1, AddressHistoryManager.getInstance().loadHistory().size());
        AddressHistoryManager.getInstance().saveHistory(lenina);
        // Saving the same address again must not bring a second entry back.
        assertEquals(1, AddressHistoryManager.getInstance().loadHistory().size());
    }

    @Test
    public void theOldHistoryDatabaseIsCopiedOnceAndRemoved() throws Exception {
        SQLiteDatabase base = context.openOrCreateDatabase(Settings.ADDRESS_DB_NAME, 0, null);
        // The old address database: city 3, street 4 in that city, and building 10 on street 4;
        // the building's street name is found only through these tables.
        base.execSQL("create table city (idx integer, name text, latitude double, longitude double)");
        base.execSQL("create table ulica (idx integer, name text, cityid integer)");
        base.execSQL("create table building (idx integer, name text, ulicaid integer, latitude double, longitude double)");
        base.execSQL("insert into city values (3, 'Barnaul', 53.3, 83.7)");
        base.execSQL("insert into ulica values (4, 'Lenina', 3)");
        base.execSQL("insert into building values (10, '5', 4, 53.35, 83.76)");
        base.close();
        SQLiteDatabase old = context.openOrCreateDatabase("limetaxiclientdb", 0, null);
        old.execSQL(AddressHistoryDBHelper.CREATE_TABLE);
        // Version 6 marks this as the old history the manager copies from.
        old.setVersion(6);
        old.insert("addresshistory", null, row(10, "building", "entrance 2", 1));
        old.insert("addresshistory", null, row(3, "city", null, 2));
        old.close();

        List<AddressHolder> copied = AddressHistoryManager.getInstance().loadHistory();
        assertEquals(2, copied.size());
        // The copied order is not asserted, so the building is found by its type.
        BaseAddress2 house = (BaseAddress2) (copied.get(0).getAddress() instanceof BuildingAddress ? copied.get(0) : copied.get(1)).getAddress();
        assertEquals("Lenina", house.getInfo().getUlicaName());
        assertEquals("entrance 2", house.getComment());
        // The address database file is deleted once the copy is done.
        assertFalse(context.getDatabasePath(Settings.ADDRESS_DB_NAME).exists());
        assertTrue(AddressHistoryDBHelper.getInstance().getLastAddressList().isEmpty());

        restart();
        // After a restart the copy is not repeated: the history still holds the same two entries.
        assertEquals(2, AddressHistoryManager.getInstance().loadHistory().size());
    }

    /**
     * A row in the version 6 history columns; selected is always 0 here.
     */
    private static ContentValues row(int idx, String type, String comment, long time) {
        ContentValues cv = new ContentValues();
        cv.put("createtime", time);
        cv.put("idx", idx);
        cv.put("type", type);
        cv.put("comment", comment);
        cv.put("selected", 0);
        return cv;
    }
}
