/*
 * Exposes a SQLite table named messages as a ContentProvider under the authority made of the
 * package name plus .popinfo. The URI messages addresses all rows, and messages/<id> addresses one
 * row. Delete, update and query add that ID to the WHERE clause; insert accepts only the table
 * URI, and every write notifies observers. DatabaseHelper creates the version 4 schema and
 * migrates older files column by column, dropping the table when a step fails. The static helpers
 * limitMessages and updateReadFlag work through the ContentResolver, not the database directly.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.common.MessageUriProvider;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.manager.SettingsManager;

public final class PopinfoMessageProvider extends ContentProvider {

    /**
     * Static and built lazily by buildUriMatcher, because the authority needs getContext(), which
     * is not available at class load.
     */
    private static UriMatcher uriMatcher;

    /**
     * Set in onCreate. The file itself opens on the first getReadableDatabase or
     * getWritableDatabase call, which is when the helper's onCreate or onUpgrade runs.
     */
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Constructor.
         */
        DatabaseHelper(final Context context) {
            // Schema version 4; opening a file with a lower version triggers onUpgrade.
            super(context, "popinfo.db", null, 4);
        }

        /**
         * Drops the messages table and recreates it empty with the full current schema, so all
         * stored messages are lost.
         */
        private void dropTables(final SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS messages");
            onCreate(db);
        }

        /**
         * Returns false after a failed ALTER, by which point the table has already been recreated;
         * callers use false to stop further steps.
         */
        private boolean addCategoryColumn(final SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE messages ADD COLUMN category TEXT DEFAULT ''");
            } catch (Exception e) {
                PLog.e(e);
                dropTables(db);
                return false;
            }
            return true;
        }

        private boolean addReadColumn(final SQLiteDatabase db) {
            try {
                // Existing rows get read = 1 from the column default.
                db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER DEFAULT 1");
            } catch (Exception e) {
                PLog.e(e);
                dropTables(db);
                return false;
            }
            return true;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A new database gets every column at once, so onUpgrade does not run for it.
            db.execSQL("CREATE TABLE messages ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "type TEXT," // DB_VERSION 2 added
                    + "test INTEGER," // DB_VERSION 2 added
                    + "shop TEXT,"
                    + "icon TEXT,"
                    + "title TEXT,"
                    + "content_type TEXT," // DB_VERSION 2 added
                    + "content TEXT,"
                    + "url TEXT,"
                    + "sent INTEGER,"
                    + "category TEXT," // DB_VERSION 3 added
                    + "created INTEGER,"
                    + "read INTEGER" // DB_VERSION 4 added
                    + ");");
            // Index on sent descending, the default query order and the column that limitMessages
            // trims by.
            db.execSQL("CREATE INDEX messages_sent_index ON messages (sent DESC);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Steps chain by source version. From 1 it adds the three version 2 columns, then
            // category, then read; from 2 it adds category and read; from 3 it adds only read. A
            // successful chain returns early, while a failed step or any other version reaches the
            // drop below.
            switch (oldVersion) {
                case 1: {
                    // do upgrade
                    PLog.w("Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion);
                    // まとめてトランザクションで実行させる
                    db.beginTransaction();
                    // The three ALTERs commit together or roll back together; a failure is only
                    // logged, and the category step below still runs.
                    try {
                        db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT");
                        db.execSQL("ALTER TABLE messages ADD COLUMN test INTEGER");
                        db.execSQL("ALTER TABLE messages ADD COLUMN content_type TEXT");
                        // トランザクション成功
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        PLog.e(e);
                    } finally {
                        db.endTransaction();
                    }
                    if (addCategoryColumn(db)) {
                        if (addReadColumn(db)) {
                            return;
                        }
                    }
                    // Reached only after a failed step, which has already recreated the table; the
                    // drop below recreates it once more.
                    break;
                }
                case 2: {
                    // do upgrade
                    if ((addCategoryColumn(db)) && (addReadColumn(db))) {
                        return;
                    }
                    break;
                }
                case 3: {
                    // do upgrade
                    if (addReadColumn(db)) {
                        return;
                    }
                    break;
                }
                // Any other source version loses all data.
                default: {
                    PLog.w("Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion
                            + ", which will destroy all old data");
                }
            }
            dropTables(db);
        }


    }

    // synchronized: a second binder thread waits until the matcher holds its URIs.
    private synchronized UriMatcher buildUriMatcher() {
        if (uriMatcher == null) {

            // The authority is derived from the package name, so it differs for each app that
            // embeds the SDK.
            String pkgName = getContext().getPackageName();
            String auth = pkgName + ".popinfo";

            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // Code 1 is the whole table and code 2 a single row, with # matching a numeric ID.
            uriMatcher.addURI(auth, "messages", 1);
            uriMatcher.addURI(auth, "messages/#", 2);
        }

        return uriMatcher;
    }

    /**
     * カテゴリ毎に上限件数を超えた古いメッセージを削除します。
     */
    public static void limitMessages(final Context kcon) {
        Cursor cursor = null;

        // DISTINCT inside the projection makes the query return one row per category.
        String[] mQuery = {"DISTINCT category"};
        cursor = kcon.getContentResolver().query(
                MessageUriProvider.getMessagesUri(kcon), mQuery, null, null, null);
        if (cursor == null) {
            PLog.e("limitMessages() failed. (Cursor is null)");
            return;
        }
        if (cursor.moveToFirst()) {
            // Walks the cursor by count with moveToNext, so each distinct category is visited
            // once.
            for (int i = 0; i < cursor.getCount(); i++) {
                String cate = String.valueOf(cursor.getString(0));
                // Read for each category; it is the number of newest messages kept in each one.
                int TARGET_LIMIT = SettingsManager.getMessageLimit(kcon);
                // Deletes every row of the category whose sent value is at or below the sent of
                // the row at position limit in newest-first order. For example, with limit 3 and
                // sent values 50, 40, 30, 20, 10, OFFSET 3 picks 20, so 20 and 10 are deleted and
                // three remain. With limit rows or fewer, the subquery yields NULL and nothing is
                // deleted; rows tied with the cutoff are all removed.
                StringBuilder where = new StringBuilder(
                        String.format("%s=? AND %s <= "
                                        + "(SELECT %s "
                                        + "FROM %s WHERE %s=? "
                                        + "ORDER BY %s DESC LIMIT 1 OFFSET %d)",
                                "category", "sent",
                                "sent", "messages", "category",
                                "sent", TARGET_LIMIT));
                // The category is bound twice, once for the outer filter and once for the
                // subquery.
                kcon.getContentResolver().delete(
                        MessageUriProvider.getMessagesUri(kcon), where.toString(), new String[]{cate, cate});
                cursor.moveToNext();
            }
        }
        cursor.close();
        return;

    }

    /**
     * メッセージ情報の既読・未読スイッチを反映させる
     *
     * @param kcon  Context
     * @param msgId メッセージID
     * @param swt   既読or未読スイッチ
     */
    public static boolean updateReadFlag(final Context kcon, final String msgId, final int swt) {
        PLog.d("<MessageProvider> updateReadFlag()");
        String where = "_id=?";
        String[] value = {msgId};

        ContentResolver resolver = kcon.getContentResolver();
        ContentValues uvalues = new ContentValues();
        // read takes the switch value as given; no range is checked here.
        uvalues.put("read", swt);

        // True when at least one row matched the ID.
        return resolver.update(MessageUriProvider.getMessagesUri(kcon), uvalues, where, value) > 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (buildUriMatcher().match(uri)) {
            case 1: {
                count = db.delete(
                        "messages",
                        selection,
                        selectionArgs);
                break;
            }
            case 2: {
                // Segment 0 is messages, and segment 1 is the numeric ID required by the #
                // pattern.
                String id = uri.getPathSegments().get(1);
                // The ID is concatenated into the SQL, and any caller selection is ANDed in
                // brackets, so selectionArgs bind only placeholders inside that selection.
                count = db.delete(
                        "messages",
                        "_id=" + id
                                + (!TextUtils.isEmpty(selection)
                                ? " AND (" + selection + ')'
                                : ""),
                        selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // Lets replace write a row from empty values by putting NULL into shop.
        String nullColumnHack = "shop";

        if (buildUriMatcher().match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so that adding created below leaves them unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (!values.containsKey("created")) {
            // created defaults to the current time in milliseconds; a value supplied by the caller
            // is kept.
            values.put("created", now);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replace instead of insert means a row with the same _id is overwritten rather than
        // causing a failure.
        long rowId = db.replace(
                "messages",
                nullColumnHack,
                values);

        if (rowId < 0) {
            // A negative row ID means the write failed, which reaches the caller as SQLException.
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Builds a single-row URI from the messages URI plus the new row ID.
        Uri retUri = ContentUris
                .withAppendedId(MessageUriProvider.getMessagesUri(getContext()), rowId);

        getContext().getContentResolver().notifyChange(retUri, null);
        return retUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Returning true reports that the provider loaded; no database work has happened yet.
        return true;
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (buildUriMatcher().match(uri)) {

            case 1: {
                qb.setTables("messages");
                break;
            }
            case 2: {
                qb.setTables("messages");
                // The row ID restriction is combined with any caller selection in the final WHERE.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Defaults to newest sent first, which the sent index supports.
            orderBy = "sent DESC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection,
                selection, selectionArgs,
                null, null, orderBy);

        // Tell the cursor what uri to watch,
        // so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (buildUriMatcher().match(uri)) {

            case 1: {
                count = db.update("messages", values, selection, selectionArgs);
                break;
            }
            case 2: {
                // Same ID handling as delete: the ID is concatenated into the SQL and the caller's
                // selection is ANDed.
                String messageID = uri.getPathSegments().get(1);
                count = db.update(
                        "messages",
                        values,
                        "_id=" + messageID
                                + (!TextUtils.isEmpty(selection)
                                ? " AND (" + selection + ')'
                                : ""),
                        selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
