/*
 * Exposes a phonebook table through the Android content-provider interface, addressed only by the
 * collection URI whose path is TABLE_NAME under Main.AUTHORITY_PHONEBOOK. It shares the "boxtogo"
 * database file and version 4 with the call-list provider, and its nested helper adds any missing
 * phonebook columns each time the provider starts. Writes go through the helper's writable
 * database and then call notifyChange, and query registers its cursor for the same collection URI.
 * Any URI the matcher does not recognise causes an IllegalArgumentException.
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
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.List;

public class PhonebookContentProvider extends ContentProvider {
    /**
     * Not final, but the matcher below reads it once when the class loads, so the registered path
     * stays fixed even if the field changes later.
     */
    public static String TABLE_NAME = "phonebook";
    private static final int PHONEBOOK = 1;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String, String> projectionMap;
    static {
        // Only the bare collection path is registered; URIs with an appended row id, such as those
        // insert returns, do not match.
        uriMatcher.addURI(Main.AUTHORITY_PHONEBOOK, TABLE_NAME, PHONEBOOK);

        // Identity mapping used by query; columns outside this map are refused, and a null
        // projection returns exactly these columns, so new table columns need an entry here.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("boxid", "boxid");
        projectionMap.put("phonebookid", "phonebookid");
        projectionMap.put("phonebookorderedid", "phonebookorderedid");
        projectionMap.put("phonebookname", "phonebookname");
        projectionMap.put("category", "category");
        projectionMap.put("realname", "realname");
        projectionMap.put("firstname", "firstname");
        projectionMap.put("lastname", "lastname");
        projectionMap.put("imageurl", "imageurl");
        projectionMap.put("number", "number");
        projectionMap.put("nakednumber", "nakednumber");
        projectionMap.put("extendednumber", "extendednumber");
        projectionMap.put("type", "type");
        projectionMap.put("numberid", "numberid");
        projectionMap.put("quickdial", "quickdial");
        projectionMap.put("quickdialtype", "quickdialtype");
        projectionMap.put("prio", "prio");
        projectionMap.put("vanity", "vanity");
        projectionMap.put("email", "email");
        projectionMap.put("ringtone", "ringtone");
        projectionMap.put("ringvolume", "ringvolume");
        projectionMap.put("modtime", "modtime");
        projectionMap.put("uniqueid", "uniqueid");
        projectionMap.put("orderedid", "orderedid");
        projectionMap.put("featuresDoorsphone", "featuresDoorsphone");
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Same file name and version as the call-list helper, so both tables live in one
            // database; schema changes are made by onCreate, not onUpgrade.
            super(context, "boxtogo", null, 4);
        }

        /**
         * Swallows any exception so that a failed ALTER does not stop the remaining column checks.
         */
        private void alterTable(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch(Exception e) {
                // failure ignored
            }

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new database gets the full current layout here, and then every check below is
            // skipped. An existing table is left as it is for the checks to extend.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "boxid INTEGER, phonebookid INTEGER, phonebookorderedid INTEGER, phonebookname VARCHAR(32), category INTEGER, "
                    + "realname VARCHAR(100), firstname VARCHAR(100), lastname VARCHAR(100), imageurl VARCHAR(100), "
                    + "number VARCHAR(100), nakednumber VARCHAR(100), extendednumber VARCHAR(100), type VARCHAR(10), numberid INTEGER, "
                    + "quickdial INTEGER, quickdialtype VARCHAR(100), prio INTEGER, vanity VARCHAR(100), email VARCHAR(100), "
                    + "ringtone VARCHAR(100), ringvolume VARCHAR(100), modtime DATETIME,"
                    + "uniqueid INTEGER,orderedid INTEGER,featuresDoorsphone VARCHAR(100));");
            // Read once after the CREATE; each check adds only a column missing from this list, so
            // repeated runs change nothing.
            List<String>columns = Tools.columnNames(db, TABLE_NAME);
            // Existing rows receive boxid 0 from the DEFAULT; columns added by the later checks
            // are NULL in rows that already exist.
            if (!columns.contains("boxid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME
                        + " ADD boxid INTEGER DEFAULT 0;");
            }
            if (!columns.contains("phonebookid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME
                        + " ADD phonebookid INTEGER;");
            }
            if (!columns.contains("phonebookorderedid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME
                        + " ADD phonebookorderedid INTEGER;");
            }
            if (!columns.contains("phonebookname")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME
                        + " ADD phonebookname VARCHAR(32);");
            }
            if (!columns.contains("uniqueid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD uniqueid INTEGER;");
            }
            if (!columns.contains("orderedid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD orderedid INTEGER;");
            }
            if (!columns.contains("numberid")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD numberid INTEGER;");
            }
            if (!columns.contains("number")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD number VARCHAR(100);");
            }
            if (!columns.contains("type")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD type VARCHAR(10);");
            }
            if (!columns.contains("prio")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD prio INTEGER;");
            }
            if (!columns.contains("vanity")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD vanity VARCHAR(100);");
            }
            if (!columns.contains("featuresDoorsphone")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD featuresDoorsphone VARCHAR(100);");
            }
            if (!columns.contains("firstname")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD firstname VARCHAR(100);");
            }
            if (!columns.contains("lastname")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD lastname VARCHAR(100);");
            }
            if (!columns.contains("nakednumber")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD nakednumber VARCHAR(100);");
            }
            if (!columns.contains("extendednumber")) {
                alterTable(db, "ALTER TABLE "+TABLE_NAME + " ADD extendednumber VARCHAR(100);");
            }
        }

        /**
         * Left empty; onCreate, called on every provider start, applies schema changes instead.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    private DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Opened before the URI is checked, so the database is opened even for a URI that is then
        // rejected.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case PHONEBOOK:
            count = db.delete(TABLE_NAME, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the collection URI are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case PHONEBOOK:
            // Only a directory MIME type exists, since no single-row URI is registered.
            return "vnd.android.cursor.dir/vnd.example.phonebook";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;
        // Checked before any database work, so a wrong URI never opens the database here.
        if (uriMatcher.match(uri) != PHONEBOOK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy so the caller's ContentValues stays as passed.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A return of -1 means the insert failed and leads to the SQLException below; only a
        // positive id is treated as success.
        rowId = db.insert(TABLE_NAME, null, values);
        if (rowId > 0) {
            // The new row's URI comes from PhonebookColumns.CONTENT_URI with the id appended, and
            // that URI, not the incoming one, is notified.
            Uri Uri = ContentUris.withAppendedId(
                    PhonebookEntry.PhonebookColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(Uri, null);
            return Uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // Every other method uses dbHelper, so this must run first; the framework calls it before
        // any other provider method.
        dbHelper = new DatabaseHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Called directly because SQLiteOpenHelper calls onCreate only for a brand-new file, and
        // this table may be missing or short of columns in an existing database.
        dbHelper.onCreate(db);
        return (db == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
        case PHONEBOOK:
            qb.setTables(TABLE_NAME);
            // Makes the projection map filter the caller's column list before the SELECT is built.
            qb.setProjectionMap(projectionMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Any later notifyChange on this uri marks the cursor's data as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case PHONEBOOK:
            // A null where updates every row; count is the number of rows changed.
            count = db.update(TABLE_NAME, values, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent whatever the count, including 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
