/*
 * Opens the app's SQLite database through one shared helper and defines each table's name, columns
 * and CREATE statement in nested classes. A new database gets all seven tables. On any version
 * change, each table is renamed, recreated from its current CREATE statement and refilled from the
 * columns that the old and new layouts share, all inside one transaction. GetColumns reads a
 * table's column names through a one-row query, and the rebuild uses it to find the columns they
 * share.
 */
package ua.fenromex.taxi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.fenromex.taxi.Common.StringUtils;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Built from the application context, so the shared helper does not keep a reference to the
     * context passed in.
     */
    private static DbHelper sInstance;
    public static final String DB_NAME = "client_taxi";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which rebuilds every table
     * whatever the old version was.
     */
    public static final int DB_VERSION = 46;

    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Closes the helper but leaves sInstance set, so a later getInstance returns this same object.
     */
    public static synchronized void closeInstance(Context context) {
        if (sInstance != null) {
            sInstance.close();
        }
    }

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run one by one. If one throws, the tables after it are not created here,
        // and the exception goes no further than this method.
        try {
            db.execSQL(Clients.CREATE_TABLE);
            db.execSQL(Tarifs.CREATE_TABLE);
            db.execSQL(OrdersHistory.CREATE_TABLE);
            db.execSQL(OrdersFavorites.CREATE_TABLE);
            db.execSQL(StreetList.CREATE_TABLE);
            db.execSQL(StreetTempList.CREATE_TABLE);
            db.execSQL(LogEvents.CREATE_TABLE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // oldVersion and newVersion are not used. Every upgrade performs the same full rebuild of
         // all tables.
         changeDataBaseSafe(db);
    }

    private void changeDataBaseSafe(SQLiteDatabase db) {
        // All seven rebuilds share one transaction. If any of them throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every table back to its
        // pre-upgrade state.
        db.beginTransaction();
        try {
            upgradeTable(db, Clients.TABLE_NAME, Clients.CREATE_TABLE);
            upgradeTable(db, Tarifs.TABLE_NAME, Tarifs.CREATE_TABLE);
            upgradeTable(db, OrdersHistory.TABLE_NAME, OrdersHistory.CREATE_TABLE);
            upgradeTable(db, OrdersFavorites.TABLE_NAME, OrdersFavorites.CREATE_TABLE);
            upgradeTable(db, StreetList.TABLE_NAME, StreetList.CREATE_TABLE);
            upgradeTable(db, StreetTempList.TABLE_NAME, StreetTempList.CREATE_TABLE);
            upgradeTable(db, LogEvents.TABLE_NAME, LogEvents.CREATE_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        }
        db.endTransaction();
    }

    private void upgradeTable(SQLiteDatabase db, String TABLE_NAME, String TABLE_CREATE) {
        // A null result means the query failed, as it does when the table does not exist. In that
        // case, and when no columns come back, the table is simply created and no data is copied.
        List<String> columns = GetColumns(db, TABLE_NAME);
        if (columns == null || columns.size() == 0){
            db.execSQL(TABLE_CREATE); return;
        }

        //backup of old table
        String tempTableName = "temp_"+ TABLE_NAME;
        // The order matters. The old table is renamed first, so that TABLE_CREATE can make a fresh
        // table under the original name, and the temp copy is dropped only after its rows are
        // copied.
        db.execSQL("ALTER table " + TABLE_NAME + " RENAME TO '" + tempTableName + "'");
        //creating new table
        db.execSQL(TABLE_CREATE);

        //keep only the columns present in both tables
        columns.retainAll(GetColumns(db, TABLE_NAME));

        //restore data
        String cols = StringUtils.join(columns, ",");
        // Example: old columns _id, phone, note, x and new columns _id, phone, note, y leave
        // "_id,phone,note". Rows are copied through those three columns, y takes its default, and
        // x's data is lost.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s",
                TABLE_NAME, cols, cols, tempTableName));
        //remove backup table
        db.execSQL("DROP table '" + tempTableName + "'");
    }

    /**
     * Even on an empty table the cursor reports column names, so limit 1 is enough and no rows
     * need reading. On error the method returns null instead of a list.
     */
    public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = null;
        Cursor c = null;
        try {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released on both success and failure.
            if (c != null) c.close();
        }
        return columns;
    }

    // joins the items with the given delimiter between them
    public static String join(List<String> list, String delim) {
        // Example: ["a","b","c"] with "," gives "a,b,c". An empty list gives "".
        StringBuilder sb = new StringBuilder();
        int num = list.size();
        for (int i = 0; i < num; i++) {
            if (i != 0) sb.append(delim);
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * The CREATE statement is built from these constants. Renaming a constant renames its column,
     * and on upgrade that column's old data is not copied, because only names present in both
     * layouts carry over.
     */
    public static class Clients {
        public static final String TABLE_NAME = "T5_client";
        public static final String CARD_HOLDER = "cardHolder";
        public static final String USER_PHONE = "phone";
        public static final String USER_KEY = "user_key";
        public static final String CITY_NAME = "city_name";
        public static final String CARD_PAN = "card_pan";
        public static final String CARD_TYPE = "card_type";
        public static final String REC_TOKEN = "rec_token";
        public static final String HOLD_TIME = "hold_time";
        public static final String CLIENT_EMAIL = "client_email";
        public static final String CLIENT_NAME = "client_name";
        public static final String CLIENT_SURNAME = "client_surname";
        public static final String CLIENT_PHOTO = "client_photo";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, "
                + CARD_HOLDER + " TEXT, "
                + USER_PHONE + " TEXT, "
                + USER_KEY + " TEXT, "
                + CITY_NAME + " TEXT, "
                + CARD_PAN + " TEXT, "
                + CARD_TYPE + " TEXT, "
                + REC_TOKEN + " TEXT, "
                + HOLD_TIME + " TEXT, "
                + CLIENT_EMAIL + " TEXT, "
                + CLIENT_NAME + " TEXT, "
                + CLIENT_SURNAME + " TEXT, "
                + CLIENT_PHOTO + " BLOB )";
    }

    /**
     * Every data column is NOT NULL with no default. A new column added here without a DEFAULT
     * makes the upgrade copy fail when the table holds rows, and the whole upgrade then rolls
     * back.
     */
    public static class Tarifs {
        public static final String TABLE_NAME = "tarifs";
        public static final String NAME = "name";
        public static final String LOAD = "load";
        public static final String KM = "km";
        public static final String MIN = "min";
        public static final String STAND = "stand";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, " + NAME
                + " TEXT NOT NULL, " + LOAD + " TEXT NOT NULL, " + KM + " TEXT NOT NULL, " + MIN + " TEXT NOT NULL, " + STAND + " TEXT NOT NULL )";
    }

    /**
     * Both time columns default to SQLite's CURRENT_TIMESTAMP. Rows copied during an upgrade keep
     * their stored times, because both columns exist on each side of the copy.
     */
    public static class OrdersHistory {
        public static final String TABLE_NAME = "T5_orders_history";
        public static final String SQL_TIME = "_sqltime";
        public static final String CREATE_TIME = "create_time";
        public static final String DATE = "date";
        public static final String PHONE = "phone";
        public static final String NUMBER = "number";
        public static final String STATUS = "status";
        public static final String DRIVER_STATUS = "driver_status";
        public static final String FROM_STREET = "from_street";
        public static final String FROM_BUILDING = "from_building";
        public static final String FROM_ENTRANCE = "from_entrance";
        public static final String ADDRESS_LAT = "address_lat";
        public static final String ADDRESS_LON = "address_lon";
        public static final String OPTIONS = "options";
        public static final String TARIFF_NAME = "tariff_name";
        public static final String DRIVER = "driver";
        public static final String SOURCE = "source";
        public static final String NO_BONUS = "no_bonus";
        public static final String CAR_MODEL = "car_model";
        public static final String CAR_TIME= "car_time";
        public static final String CAR_ARRIVED = "car_arrived";
        public static final String TAXO_SUM = "taxo_sum";
        public static final String REAL_COST = "real_cost";
        public static final String ORDER_ARRIVED = "order_arrived";
        public static final String CONFIRM = "confirm";
        public static final String FINISH_TIME = "finish_time";
        public static final String RATING = "rating";
        public static final String COMMENT = "comment";
        public static final String ORDER_FALSE = "order_false";
        public static final String TO_STREET = "to_street";
        public static final String TO_BUILDING = "to_building";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, "
                + SQL_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL, "
                + CREATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL, "
                + DATE + " DATE, "
                + PHONE + " TEXT, "
                + NUMBER + " TEXT, "
                + STATUS + " TEXT, "
                + DRIVER_STATUS + " TEXT, "
                + FROM_STREET + " TEXT, "
                + FROM_BUILDING + " TEXT, "
                + FROM_ENTRANCE + " TEXT, "
                + ADDRESS_LAT + " TEXT, "
                + ADDRESS_LON + " TEXT, "
                + OPTIONS + " TEXT, "
                + TARIFF_NAME + " TEXT, "
                + DRIVER + " TEXT, "
                + SOURCE + " TEXT, "
                + NO_BONUS + " TEXT, "
                + CAR_MODEL + " TEXT, "
                + CAR_TIME + " TEXT, "
                + CAR_ARRIVED + " TEXT, "
                + TAXO_SUM + " TEXT, "
                + REAL_COST + " TEXT , "
                + ORDER_ARRIVED + " TEXT, "
                + CONFIRM + " TEXT, "
                + FINISH_TIME + " TEXT, "
                + RATING + " TEXT, "
                + COMMENT + " TEXT, "
                + ORDER_FALSE + " TEXT, "
                + TO_STREET + " TEXT, "
                + TO_BUILDING + " TEXT )";
    }

    /**
     * The coordinate columns default to '0'. Rows copied from an older layout that lacks them read
     * as "0", not null.
     */
    public static class OrdersFavorites {
        public static final String TABLE_NAME = "T5_orders_favorites";
        public static final String DATE = "date";
        public static final String PHONE = "phone";
        public static final String NUMBER = "number";
        public static final String STATUS = "status";
        public static final String FROM_STREET = "from_street";
        public static final String FROM_BUILDING = "from_building";
        public static final String FROM_ENTRANCE = "from_entrance";
        public static final String NOTE = "note";
        public static final String TARIFF = "tariff";
        public static final String TARIFF_NAME = "tariff_name";
        public static final String DRIVER = "driver";
        public static final String CAR = "car";
        public static final String COLOR = "color";
        public static final String RATING = "rating";
        public static final String TO_STREET = "to_street";
        public static final String TO_BUILDING = "to_building";
        public static final String ADDRESS_LAT = "address_lat";
        public static final String ADDRESS_LON = "address_lon";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, "
                + DATE + " DATE, "
                + PHONE + " TEXT, "
                + NUMBER + " TEXT, "
                + STATUS + " TEXT, "
                + FROM_STREET + " TEXT, "
                + FROM_BUILDING + " TEXT, "
                + FROM_ENTRANCE + " TEXT, "
                + NOTE + " TEXT, "
                + TARIFF + " TEXT, "
                + TARIFF_NAME + " TEXT, "
                + DRIVER + " TEXT, "
                + CAR + " TEXT, "
                + COLOR + " TEXT, "
                + RATING + " TEXT, "
                + TO_STREET + " TEXT, "
                + TO_BUILDING + " TEXT, "
                + ADDRESS_LAT + " TEXT DEFAULT '0', "
                + ADDRESS_LON + " TEXT DEFAULT '0')";
    }

    /**
     * Same layout as StreetTempList: an autoincrement id and one street text column, each kept in
     * its own table.
     */
    public static class StreetList {
        public static final String TABLE_NAME = "street_list";
        public static final String STREET = "street";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, " + STREET + " TEXT )";
    }

    public static class StreetTempList {
        public static final String TABLE_NAME = "street_temp_list";
        public static final String STREET = "street";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + BaseColumns._ID + " integer primary key autoincrement, " + STREET + " TEXT )";
    }

    /**
     * No _ID column is declared, so rows carry only SQLite's implicit rowid and the timestamp that
     * the default fills in.
     */
    public static class LogEvents {
        public static final String TABLE_NAME = "log_events";
        public static final String SQL_TIME = "_sqltime";
        public static final String OBJECT = "object";
        public static final String EVENT = "event";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
                + SQL_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL, "
                + OBJECT + " TEXT, "
                + EVENT + " TEXT )";
    }

}
