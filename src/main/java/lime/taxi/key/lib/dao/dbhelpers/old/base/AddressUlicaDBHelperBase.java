/*
 * Holds the column names, table DDL and shared search query for a street table and its FTS3
 * full-text companion, for subclasses to build on. The regular table stores the street rows. The
 * virtual table stores the searchable name, category abbreviations and city name, and is linked to
 * a street by giving each FTS row a docid equal to the street's idx. The query joins both tables
 * with the city and street-category tables, and the c_ constants give each selected column's
 * position so results can be read from a cursor by index.
 */
package lime.taxi.key.lib.dao.dbhelpers.old.base;

import lime.taxi.key.lib.utils.AppLogger;

/**
 * Хелпер для управления БД с адресами и объектами.
 */
public abstract class AddressUlicaDBHelperBase {
    /**
     * Taken from the AppLogger singleton each time a helper is constructed.
     */
    protected AppLogger logger = AppLogger.getInstance();

    //region Константы полей таблицы
    protected static final String IDX             = "idx";
    protected static final String NAME            = "name";
    protected static final String COMMENT         = "comment";
    protected static final String ULICACATEGORYID = "ulicacategoryid";
    protected static final String DISPLAYPRIORITY = "displaypriority";
    protected static final String CITYID          = "cityid";
    //endregion
    //region Константы полей таблицы FTS (полнотекстовый поиск)
    protected static final String  DOCID_FTS       = "docid";
    /**
     * Has the same value as NAME, so the FTS table's searchable column shares the name "name" with
     * the main table's column.
     */
    protected static final String  NAME_FTS        = "name"; //For simple FTS
    protected static final String  CITY_NAME_FTS   = "cityname";
    protected static final String  ULICACAT_ABBRS_FTS = "ulicacatabbrs";
    //endregion

    //region Константы SQL-строк для создания таблиц

    public static final String TABLE_NAME = "ulica";
    /**
     * In SQLite an integer primary key is the rowid, so idx values chosen on insert become the row
     * ids.
     */
    public static final String CREATE_TABLE =
            "create TABLE " + TABLE_NAME + " (" +
                IDX    + " integer primary key, " +
                NAME   + " TEXT, " +
                COMMENT   + " TEXT, " +
                ULICACATEGORYID   + " integer, " +
                DISPLAYPRIORITY   + " integer," +
                CITYID + " integer " +
            ");";

    public static final String TABLE_NAME_FTS = "ulica_fts";



    /**
     * Only three text columns are declared, because FTS3 supplies docid implicitly; rows must be
     * inserted with docid equal to the street's idx, or the join in baseSelect finds nothing for
     * that street.
     */
    public static final String CREATE_TABLE_FTS = "create VIRTUAL TABLE " + TABLE_NAME_FTS +
            " USING fts3(" +
                            NAME + ", "+
                            ULICACAT_ABBRS_FTS + ", " +
                            CITY_NAME_FTS + " " +
            ");";
    //endregion

    //region Константы SQL-строк для запроса
    protected static final String baseSelect =
            "select " +
                "d." + IDX + ", "
                     + "d." + NAME + ", "
                     + "d." + COMMENT + ", "
                     + "d." + ULICACATEGORYID + ", "
                     + " d." + DISPLAYPRIORITY + ", " +
                     " d." + CITYID + ", " +
                     "c.name as c_02, " +
                     "c.defaultcity as c_03, " +
                     "c.latitude as c_05, " +
                     "c.longitude as c_06, " +
                     " uc.name as uc_02, " +
                     "uc.abbrs as uc_03, " +
                     // смещения совпадений из FTS таблицы
                     " offsets(" + AddressUlicaDBHelperBase.TABLE_NAME_FTS + ") as offsdata " +
        " FROM " + TABLE_NAME +" d " +
                        " JOIN " + TABLE_NAME_FTS + " f " +
                        "ON d." + AddressUlicaDBHelperBase.IDX + " = f." + AddressUlicaDBHelperBase.DOCID_FTS + " " +
                        "LEFT OUTER JOIN city c on c.idx = d." + AddressUlicaDBHelperBase.CITYID + " " +
                        "LEFT OUTER JOIN ulicacat uc on uc.idx = d." + ULICACATEGORYID;

    /**
     * Each constant is the zero-based position of a column in baseSelect's select list, for
     * example c_CITY_NAME = 6 because "c.name as c_02" is the seventh selected expression; any
     * change to that list's order has to be made here too.
     */
    protected static int c_IDX = 0;
    protected static int c_NAME = 1;
    protected static int c_COMMENT = 2;
    protected static int c_ULICACATEGORYID = 3;
    protected static int c_DISPLAYPRIORITY = 4;
    protected static int c_CITYID = 5;
    protected static int c_CITY_NAME = 6;
    protected static int c_CITY_DEFAULTCITY = 7;
    protected static int c_CITY_LATITUDE = 8;
    protected static int c_CITY_LONGITUDE = 9;
    protected static int c_ULICACAT_NAME = 10;
    protected static int c_ULICACAT_ABBRS = 11;
    protected static int c_offsdata = 12;

    //endregion

    protected AddressUlicaDBHelperBase() {
    }
}
