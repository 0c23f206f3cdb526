/*
 * Exposes a single SQLite table of call-log rows through the Android content-provider interface,
 * addressed only by the bare collection URI under Main.AUTHORITY_CALLSLIST. The nested helper
 * opens the shared "boxtogo" database file and, each time the provider starts, brings the table,
 * its missing columns and its indexes up to the current layout. Every write (delete, insert,
 * update, bulkInsert) goes through the helper's writable database and then calls notifyChange.
 * query registers its cursor for the same collection URI, so cursors opened through query can be
 * refreshed after those writes. All entry points reject any URI the matcher does not recognise,
 * except bulkInsert, which returns 0 for it.
 */
package de.galdeto.boxtogo.database;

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

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.List;

public class CallsListContentProvider extends ContentProvider {
    /**
     * Public so other code can name the table directly; every SQL statement in this class uses the
     * literal name "callslist", so both must be changed together.
     */
    public static final String TABLE_NAME = "callslist";
    private static final int CALLSLIST = 1;
    /**
     * Only the exact path "callslist" is registered, so a URI with an id segment appended, such as
     * the one insert returns, matches NO_MATCH here and is rejected by query, update, delete and
     * getType.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Identity mapping of every column that query may return; with a projection map set,
     * SQLiteQueryBuilder rejects requested columns that are not keys here, and a null projection
     * selects exactly these columns. A column added to the table must be added here too before
     * clients can read it.
     */
    private static HashMap<String, String> projectionMap;
    static {
        uriMatcher.addURI(Main.AUTHORITY_CALLSLIST, "callslist", CALLSLIST);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("boxid", "boxid");
        projectionMap.put("line", "line");
        projectionMap.put("type", "type");
        projectionMap.put("time", "time");
        projectionMap.put("name", "name");
        projectionMap.put("phonenumber", "phonenumber");
        projectionMap.put("extendedphonenumber", "extendedphonenumber");
        projectionMap.put("device", "device");
        projectionMap.put("displayname", "displayname");
        projectionMap.put("ownphonenumber", "ownphonenumber");
        projectionMap.put("duration", "duration");
        projectionMap.put("marked", "marked");
        projectionMap.put("comment", "comment");
        projectionMap.put("deleted", "deleted");
        projectionMap.put("photoid", "photoid");
        projectionMap.put("reverselookuped", "reverselookuped");
        projectionMap.put("lastchange", "lastchange");
        projectionMap.put("callid", "callid");
        projectionMap.put("port", "port");
        projectionMap.put("routetype", "routetype");
        projectionMap.put("path", "path");
        projectionMap.put("localpath", "localpath");
        projectionMap.put("pathrefreshed", "pathrefreshed");
        projectionMap.put("medialength", "medialength");
        projectionMap.put("unread", "unread");
        projectionMap.put("notified", "notified");
        projectionMap.put("voicetranscript", "voicetranscript");
    }

    /**
     * Both providers build a helper over the same "boxtogo" file at version 4, and both onUpgrade
     * bodies are empty. Schema changes are therefore made by the column checks in onCreate, not by
     * raising the version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "boxtogo", null, 4);
        }

        /**
         * Runs one schema statement and logs a failure as a warning instead of throwing, so one
         * failed ALTER does not stop the later columns and indexes from being created.
         */
        private void alterTable(SQLiteDatabase db, String sql) {
            try {
                Log.d("CallsListkContentProvider.DatabaseHelper.alterTable: " + sql);
                db.execSQL(sql);
            } catch(Exception e) {
                Log.w("CallsListkContentProvider.DatabaseHelper.alterTable: " + e.getMessage());
            }

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("CallsListContentProvider.DatabaseHelper.onCreate: version = " + db.getVersion());
            // On a fresh database this creates the table with every current column, so the checks
            // below find nothing missing. On an older table, IF NOT EXISTS leaves it untouched and
            // the checks add what is absent.
            db.execSQL("CREATE TABLE IF NOT EXISTS callslist"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, boxid INTEGER, line VARCHAR(100), type INTEGER, "
                    + "time DATETIME, name VARCHAR(100), phonenumber VARCHAR(100), device VARCHAR(100), displayname VARCHAR(100), ownphonenumber VARCHAR(100), "
                    + "duration INTEGER, marked BOOLEAN, comment VARCHAR(255), deleted BOOLEAN, photoid BIGINT, "
                    + "reverselookuped BOOLEAN, lastchange DATETIME, callid INTEGER, port INTEGER, routetype INTEGER,"
                    + "path VARCHAR(255), localpath VARCHAR(255), pathrefreshed BOOLEAN, medialength INTEGER, unread BOOLEAN,"
                    + "notified BOOLEAN);");
            // The column list is read once, after the CREATE, and each check below adds only a
            // column it does not contain, so running onCreate again changes nothing.
            List<String>columns = Tools.columnNames(db, "callslist");
            if (!columns.contains("boxid")) {
                // Rows that already exist get boxid 0 from the DEFAULT. Every other column added
                // below is NULL in those rows, for example an older table without "unread" gets
                // the column with NULL in every existing row.
                alterTable(db, "ALTER TABLE callslist ADD boxid INTEGER DEFAULT 0;");
            }
            if (!columns.contains("callid")) {
                alterTable(db, "ALTER TABLE callslist ADD callid INTEGER;");
            }
            if (!columns.contains("port")) {
                alterTable(db, "ALTER TABLE callslist ADD port INTEGER;");
            }
            if (!columns.contains("routetype")) {
                alterTable(db, "ALTER TABLE callslist ADD routetype INTEGER;");
            }
            if (!columns.contains("path")) {
                alterTable(db, "ALTER TABLE callslist ADD path VARCHAR(255);");
            }
            if (!columns.contains("displayname")) {
                alterTable(db, "ALTER TABLE callslist ADD displayname VARCHAR(255);");
            }
            if (!columns.contains("localpath")) {
                alterTable(db, "ALTER TABLE callslist ADD localpath VARCHAR(255);");
            }
            if (!columns.contains("pathrefreshed")) {
                alterTable(db, "ALTER TABLE callslist ADD pathrefreshed BOOLEAN;");
            }
            if (!columns.contains("medialength")) {
                alterTable(db, "ALTER TABLE callslist ADD medialength INTEGER;");
            }
            if (!columns.contains("unread")) {
                alterTable(db, "ALTER TABLE callslist ADD unread BOOLEAN;");
            }
            if (!columns.contains("notified")) {
                alterTable(db, "ALTER TABLE callslist ADD notified BOOLEAN;");
            }
            if (!columns.contains("extendedphonenumber")) {
                alterTable(db, "ALTER TABLE callslist ADD extendedphonenumber VARCHAR(100);");
            }
            if (!columns.contains("voicetranscript")) {
                alterTable(db, "ALTER TABLE callslist ADD voicetranscript VARCHAR(255);");
            }
            // Index names are shared across the whole "boxtogo" file. Because of IF NOT EXISTS, an
            // index of the same name on another table there would make this statement a silent
            // no-op.
            db.execSQL("CREATE INDEX IF NOT EXISTS name ON callslist(name);");
            db.execSQL("CREATE INDEX IF NOT EXISTS phonenumber ON callslist(phonenumber);");
            db.execSQL("CREATE INDEX IF NOT EXISTS extendedphonenumber ON callslist(extendedphonenumber);");
            db.execSQL("CREATE INDEX IF NOT EXISTS type ON callslist(type);");
            db.execSQL("CREATE INDEX IF NOT EXISTS marked ON callslist(marked);");
            db.execSQL("CREATE INDEX IF NOT EXISTS deleted ON callslist(deleted);");
            db.execSQL("CREATE INDEX IF NOT EXISTS line ON callslist(line);");
            db.execSQL("CREATE INDEX IF NOT EXISTS time ON callslist(time);");
        }

        /**
         * Left empty; schema changes are made by onCreate, which the provider calls directly on
         * every start.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    }

    /**
     * Set once in onCreate and used by every other method, which therefore assume onCreate has
     * already run.
     */
    private DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case CALLSLIST:
            count = db.delete(TABLE_NAME, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent even when count is 0, so observers of the collection URI are woken on every delete
        // call.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case CALLSLIST:
            // Only a directory type is returned, because the matcher knows no single-row URI.
            return "vnd.android.cursor.dir/vnd.example.callslist";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;
        if (uriMatcher.match(uri) != CALLSLIST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the insert never works on the object the caller passed
            // in.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        rowId = db.insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so any non-positive id ends in the
        // SQLException below.
        if (rowId > 0) {
            // The returned and notified URI is built from CallsListColumns.CONTENT_URI plus the
            // new row id, not from the incoming uri.
            Uri Uri = ContentUris.withAppendedId(
                    CallsListEntry.CallsListColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(Uri, null);
            return Uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Opening the database first creates the file if needed; the explicit onCreate call then
        // applies the column and index checks even to an existing version 4 database, where
        // SQLiteOpenHelper would not call it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbHelper.onCreate(db);
        return (db == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
        case CALLSLIST:
            qb.setTables(TABLE_NAME);
            // Routes the caller's projection through projectionMap, so unknown column names fail
            // here instead of reaching SQL.
            qb.setProjectionMap(projectionMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No GROUP BY or HAVING is applied; selection and sortOrder are passed to SQL unchanged.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Lets any notifyChange on this same uri tell the cursor that its data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case CALLSLIST:
            // A null where updates every row; the returned count is the number of rows changed.
            count = db.update(TABLE_NAME, values, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsInserted = 0;
        switch (uriMatcher.match(uri)) {
        case CALLSLIST:
            SQLiteDatabase database = dbHelper
                    .getWritableDatabase();
            // All rows are inserted in one transaction, so either the whole array is stored or
            // none of it.
            database.beginTransaction();
            try {
                // insertOrThrow throws on the first failing row; the finally block then ends the
                // transaction without success, rolling back earlier rows, and the exception
                // reaches the caller.
                for (ContentValues value : values)
                    database.insertOrThrow(TABLE_NAME, null, value);
                // Marking success before notifying means observers are told only after every row
                // went in without error; the commit itself happens in endTransaction.
                database.setTransactionSuccessful();
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(uri, null);
                // The count is the array length because reaching this line means every row was
                // inserted; an empty array commits nothing and returns 0.
                rowsInserted = values.length;
            } finally {
                database.endTransaction();
            }
            return rowsInserted;

        default:
            // An unmatched URI returns 0 here without throwing.
            return 0;
        }
    }
}
