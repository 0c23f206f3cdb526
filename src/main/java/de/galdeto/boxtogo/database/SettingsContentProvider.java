/*
 * A content provider over one SQLite table of per-box settings, holding one value for each box and
 * key. Only the table's own URI is matched, and every operation given any other URI throws
 * IllegalArgumentException. Writes notify observers, and query cursors watch the queried URI, so
 * observers see changes. onCreate opens the database and also runs the table creation directly.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentProvider;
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

import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.SettingsColumns;

import java.util.HashMap;

public class SettingsContentProvider extends ContentProvider {

    /**
     * Serves both as the table name and as the URI path that the matcher accepts.
     */
    public static String TABLE_NAME = "settings2";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Opens the database file "boxtogo" at version 4. onUpgrade does nothing, so raising
            // the version changes no schema by itself.
            super(context, "boxtogo", null, 4);
        }

        /**
         * Runs a statement and discards any exception, so the caller carries on when it fails.
         */
        private void alterTable(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite key allows one value per key per box. Inserting an existing pair
            // fails, so insert throws SQLException.
            String ddl = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "boxid INTEGER, " +
                    "key VARCHAR(255), " +
                    "value VARCHAR(255), " +
                    "PRIMARY KEY (boxid, key)" +
                    ");";
            db.execSQL(ddl);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
        }
    }

    private static final int SETTINGS = 1;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(Main.AUTHORITY_SETTINGS, TABLE_NAME, SETTINGS);
    }

    /**
     * Only these three columns can be projected. A null projection yields all of them.
     */
    private static HashMap<String, String> projectionMap;

    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("boxid", "boxid");
        projectionMap.put("key", "key");
        projectionMap.put("value", "value");
    }

    private DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
                // The selection is passed through unchanged, so a null selection deletes every
                // setting.
                count = db.delete(TABLE_NAME, selection,
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
                // Returns this directory type for the one matched URI.
                return "vnd.android.cursor.dir/vnd.example.callslist";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //Validate the requested uri
        if (uriMatcher.match(uri) != SETTINGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues cv;
        if (values != null) {
            // Copies the values so that the caller's object is not changed by the insert.
            cv = new ContentValues(values);
        } else {
            cv = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert(TABLE_NAME, null, cv);
        // db.insert returns -1 on failure. On success, the notification goes to the new row's URI,
        // built from SettingsColumns.CONTENT_URI, not to the request URI.
        if (rowId > 0) {
            Uri settingsUri = ContentUris.withAppendedId(SettingsColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(settingsUri, null);
            return settingsUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Opening the database creates the file when needed. The explicit onCreate call then
        // ensures the table exists even when the file already existed at this version, and IF NOT
        // EXISTS makes the repeat harmless.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbHelper.onCreate(db);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
                sqLiteQueryBuilder.setTables(TABLE_NAME);
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        // Ties the cursor to the request URI, so notifyChange calls on that URI reach its
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
                // The whole update is a single call with the given selection. A null selection
                // updates every row.
                count = db.update(TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
