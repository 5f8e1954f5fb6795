/*
 * Owns the app's single SQLite cache file: it creates six tables on first open and wipes and
 * recreates them on a version change in either direction. getInstance lazily builds one shared
 * helper whose constructor opens the writable database. ApiRequestHandler then queries that
 * database directly through the public field. The helper also formats UTC timestamps as sortable
 * text, builds image paths and stores string sets as newline-joined text in t_backup.
 */
package app.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import jp.lordarex.App;

public class CacheDatabase extends SQLiteOpenHelper {
    public static final String TAG = CacheDatabase.class.getSimpleName();

    /**
     * Writable handle opened in the constructor; callers use it directly for queries and writes.
     */
    public SQLiteDatabase database;

    /**
     * Run in order by onCreate. The unique indexes keep one row per request cache key, per
     * coupon_id and per contents_id.
     */
    public static final String[] CREATE_STATEMENTS = new String[] {
            "CREATE TABLE t_api_cache (" +
                    "_id INTEGER PRIMARY KEY," +
                    "created_datetime TEXT NOT NULL," +
                    "request TEXT NOT NULL," +
                    "response_code INTEGER," +
                    "response_body TEXT" +
                    ");"
            ,
            "CREATE UNIQUE INDEX idx_t_api_cache_request ON t_api_cache (request);",
            "CREATE INDEX idx_t_api_cache_created_datetime ON t_api_cache (created_datetime);",
            "CREATE TABLE t_coupon (" +
                    "_id INTEGER PRIMARY KEY," +
                    "coupon_id INTEGER," +
                    "contents_name TEXT," +
                    "tag TEXT," +
                    "updated_datetime TEXT," +
                    "publish_end_datetime TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "radius REAL," +
                    "is_in_the_area INTEGER," +
                    "relative_distance REAL," +
                    "response_body TEXT" +
                    ");"
            ,
            "CREATE TABLE t_coupon_detail (" +
                    "_id INTEGER PRIMARY KEY," +
                    "coupon_id INTEGER," +
                    "response_body TEXT" +
                    ");"
            ,
            "CREATE UNIQUE INDEX idx_t_coupon_detail_coupon_id ON t_coupon_detail (coupon_id);",
            "CREATE TABLE t_contents_detail (" +
                    "_id INTEGER PRIMARY KEY," +
                    "contents_id TEXT," +
                    "thumbnail_image TEXT," +
                    "response_body TEXT" +
                    ");"
            ,
            "CREATE UNIQUE INDEX idx_t_contents_detail_contents_id ON t_contents_detail (contents_id);",
            "CREATE TABLE t_user_coupon_history (" +
                    "_id INTEGER PRIMARY KEY," +
                    "created_datetime TEXT NOT NULL," +
                    "param_str TEXT NOT NULL," +
                    "coupon_id INTEGER" +
                    ");"
            ,
            "CREATE TABLE t_backup (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT NOT NULL," +
                    "value TEXT NOT NULL" +
                    ");"
    };
    /**
     * Each table from CREATE_STATEMENTS has a DROP here, because onUpgrade recreates all of them
     * and a leftover table would make its CREATE fail; SQLite drops the indexes along with their
     * tables.
     */
    public static final String[] DROP_STATEMENTS = new String[]{
            "DROP TABLE IF EXISTS t_api_cache;",
            "DROP TABLE IF EXISTS t_coupon;",
            "DROP TABLE IF EXISTS t_coupon_detail;",
            "DROP TABLE IF EXISTS t_contents_detail;",
            "DROP TABLE IF EXISTS t_user_coupon_history;",
            "DROP TABLE IF EXISTS t_backup;",
    };

    public static CacheDatabase instance;
    /**
     * Lazily creates one shared helper on the first call and returns that same object afterwards.
     */
    public static CacheDatabase getInstance() {
        if (instance == null) {
            instance = new CacheDatabase();
        }
        return instance;
    }

    public CacheDatabase() {
        // Database file name and schema version 1; changing the version triggers onUpgrade or
        // onDowngrade, which wipe the cache.
        super(App.appContext, "CacheAPIDB.db", null, 1);

        // Opening here runs onCreate on first use, so the tables exist before any caller touches
        // database.
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        for (String createStatement : CREATE_STATEMENTS) {
            sqLiteDatabase.execSQL(createStatement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade keeps no data: every table is dropped and then rebuilt from
        // CREATE_STATEMENTS.
        for (String dropStatement : DROP_STATEMENTS) {
            sqLiteDatabase.execSQL(dropStatement);
        }
        this.onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way, by dropping and recreating everything.
        this.onUpgrade(db, oldVersion, newVersion);
    }
    /**
     * For example ("a", "b", "c.png") gives "img/a/b/c.png". A null or empty fileName gives an
     * empty string, while the other parts are inserted as they are.
     */
    public final String buildImagePath(String path1, String path2, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        return "img/" + path1 + "/" + path2 + "/" + fileName;
    }
    /**
     * Returns the current time in UTC as "yyyy-MM-dd HH:mm:ss"; the fixed-width form lets SQL
     * compare these strings in time order.
     */
    public final String currentDatetime() {
        String datetime;
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        datetime = dateFormat.format(date);
        return datetime;
    }
    /**
     * Converts an ISO UTC string with milliseconds and a literal Z into the format of
     * currentDatetime, dropping the milliseconds. Text that does not parse returns an empty
     * string.
     */
    public final String convertIsoToDatetime(String isoDatetime) {
        Date date;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = dateFormatISO.parse(isoDatetime);
        }
        catch (ParseException e) {
            return "";
        }
        return dateFormat.format(date);
    }

    /**
     * Reads the value stored under name and splits it on newlines, skipping empty pieces. A
     * missing row yields an empty set, and so does a stored empty string.
     */
    public Set<String> loadStringSet(String name) {
        Set<String> result = new HashSet<>();

        Cursor cursor = database.rawQuery(
                "SELECT value FROM t_backup WHERE name=?",
                new String[] { name }
        );
        cursor.moveToFirst();

        String string = null;
        boolean hasData = (cursor.getCount() > 0);
        if (hasData) {
            int columnIndex = cursor.getColumnIndex("value");
            string = cursor.getString(columnIndex);
        }
        cursor.close();

        if (string == null) {
            return result;
        }

        String[] strings = string.split("\n");
        for (String str : strings) {
            if (!str.isEmpty()) {
                result.add(str);
            }
        }
        return result;
    }

    /**
     * Replaces any row for name by deleting before inserting, and returns true without checking
     * the insert result. {"a","b"} is stored as "a\nb\n" in the set's iteration order. An item
     * that contains a newline comes back from loadStringSet as several items.
     */
    public boolean saveStringSet(Set<String> data, String name) {
        String str = "";
        for (String item : data) {
            str = str + item + "\n";
        }

        database.execSQL(
                "DELETE FROM t_backup WHERE name=?",
                new String[] { name }
        );

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("value", str);

        database.insert("t_backup", null, contentValues);
        return true;
    }
}
