/*
 * Keeps many kinds of app records in one SQLite table, misc, and serves them through a
 * ContentProvider that answers a single table URI. The nested helper opens the database, creates
 * the table and adds any column that a stored table still lacks. The provider's onCreate runs that
 * step on each start, and the other methods reach the database through the helper it stores.
 * MiscColumns names the generic typed columns and gives per-feature aliases that map onto them.
 * Query cursors watch the URI they were queried with, and insert, update and delete send change
 * notifications so open cursors can reload.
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
import android.provider.BaseColumns;

import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.List;


/**
 * Each of delete, getType, insert, query and update switches on the matcher and throws
 * IllegalArgumentException for anything but the bare table path. A URI with a row id appended is
 * rejected as well, so rows are picked through the where or selection arguments instead.
 */
public class MiscContentProvider extends ContentProvider
{
	/**
	 * Match code for authority plus the path misc, the only pattern registered below.
	 */
	private static final int MISC = 1;

	/**
	 * Also used as the URI path the matcher registers. MiscColumns.CONTENT_URI spells the same
	 * path as a literal, so the two must stay equal.
	 */
	public static String TABLE_NAME = "misc";

	private static final UriMatcher uriMatcher ;
	static
	{
		// -1 is UriMatcher.NO_MATCH, the code returned for any unregistered URI, which each switch
		// below sends to its default branch.
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI(Main.AUTHORITY_MISC, TABLE_NAME, MISC);
	}

	/**
	 * Identity map over all 59 columns, handed to SQLiteQueryBuilder. A null projection expands to
	 * every entry, and a requested column missing from the map makes the builder throw. A new
	 * column therefore has to be added here as well as to the schema.
	 */
	private static HashMap<String,String> projectionMap;
	static
	{
		projectionMap = new HashMap<String,String>();
		projectionMap.put(MiscColumns._ID, MiscColumns._ID);
		projectionMap.put(MiscColumns.BOX_ID, MiscColumns.BOX_ID);
		projectionMap.put(MiscColumns.TYPE, MiscColumns.TYPE);
		projectionMap.put(MiscColumns.INT_1, MiscColumns.INT_1);
		projectionMap.put(MiscColumns.INT_2, MiscColumns.INT_2);
		projectionMap.put(MiscColumns.INT_3, MiscColumns.INT_3);
		projectionMap.put(MiscColumns.INT_4, MiscColumns.INT_4);
		projectionMap.put(MiscColumns.INT_5, MiscColumns.INT_5);
		projectionMap.put(MiscColumns.INT_6, MiscColumns.INT_6);
		projectionMap.put(MiscColumns.INT_7, MiscColumns.INT_7);
		projectionMap.put(MiscColumns.INT_8, MiscColumns.INT_8);
		projectionMap.put(MiscColumns.INT_9, MiscColumns.INT_9);
		projectionMap.put(MiscColumns.INT_10, MiscColumns.INT_10);
		projectionMap.put(MiscColumns.INT_11, MiscColumns.INT_11);
		projectionMap.put(MiscColumns.INT_12, MiscColumns.INT_12);
		projectionMap.put(MiscColumns.INT_13, MiscColumns.INT_13);
		projectionMap.put(MiscColumns.INT_14, MiscColumns.INT_14);
		projectionMap.put(MiscColumns.INT_15, MiscColumns.INT_15);
		projectionMap.put(MiscColumns.INT_16, MiscColumns.INT_16);
		projectionMap.put(MiscColumns.INT_17, MiscColumns.INT_17);
		projectionMap.put(MiscColumns.INT_18, MiscColumns.INT_18);
		projectionMap.put(MiscColumns.INT_19, MiscColumns.INT_19);
		projectionMap.put(MiscColumns.INT_20, MiscColumns.INT_20);
		projectionMap.put(MiscColumns.STRING_1, MiscColumns.STRING_1);
		projectionMap.put(MiscColumns.STRING_2, MiscColumns.STRING_2);
		projectionMap.put(MiscColumns.STRING_3, MiscColumns.STRING_3);
		projectionMap.put(MiscColumns.STRING_4, MiscColumns.STRING_4);
		projectionMap.put(MiscColumns.STRING_5, MiscColumns.STRING_5);
		projectionMap.put(MiscColumns.STRING_6, MiscColumns.STRING_6);
		projectionMap.put(MiscColumns.STRING_7, MiscColumns.STRING_7);
		projectionMap.put(MiscColumns.STRING_8, MiscColumns.STRING_8);
		projectionMap.put(MiscColumns.STRING_9, MiscColumns.STRING_9);
		projectionMap.put(MiscColumns.STRING_10, MiscColumns.STRING_10);
		projectionMap.put(MiscColumns.STRING_11, MiscColumns.STRING_11);
		projectionMap.put(MiscColumns.STRING_12, MiscColumns.STRING_12);
		projectionMap.put(MiscColumns.STRING_13, MiscColumns.STRING_13);
		projectionMap.put(MiscColumns.STRING_14, MiscColumns.STRING_14);
		projectionMap.put(MiscColumns.STRING_15, MiscColumns.STRING_15);
		projectionMap.put(MiscColumns.BOOLEAN_1, MiscColumns.BOOLEAN_1);
		projectionMap.put(MiscColumns.BOOLEAN_2, MiscColumns.BOOLEAN_2);
		projectionMap.put(MiscColumns.BOOLEAN_3, MiscColumns.BOOLEAN_3);
		projectionMap.put(MiscColumns.BOOLEAN_4, MiscColumns.BOOLEAN_4);
		projectionMap.put(MiscColumns.BOOLEAN_5, MiscColumns.BOOLEAN_5);
		projectionMap.put(MiscColumns.BOOLEAN_6, MiscColumns.BOOLEAN_6);
		projectionMap.put(MiscColumns.BOOLEAN_7, MiscColumns.BOOLEAN_7);
		projectionMap.put(MiscColumns.BOOLEAN_8, MiscColumns.BOOLEAN_8);
		projectionMap.put(MiscColumns.BOOLEAN_9, MiscColumns.BOOLEAN_9);
		projectionMap.put(MiscColumns.BOOLEAN_10, MiscColumns.BOOLEAN_10);
		projectionMap.put(MiscColumns.BOOLEAN_11, MiscColumns.BOOLEAN_11);
		projectionMap.put(MiscColumns.BOOLEAN_12, MiscColumns.BOOLEAN_12);
		projectionMap.put(MiscColumns.BOOLEAN_13, MiscColumns.BOOLEAN_13);
		projectionMap.put(MiscColumns.BOOLEAN_14, MiscColumns.BOOLEAN_14);
		projectionMap.put(MiscColumns.BOOLEAN_15, MiscColumns.BOOLEAN_15);
		projectionMap.put(MiscColumns.EXTRA, MiscColumns.EXTRA);
		projectionMap.put(MiscColumns.REAL_1, MiscColumns.REAL_1);
		projectionMap.put(MiscColumns.REAL_2, MiscColumns.REAL_2);
		projectionMap.put(MiscColumns.REAL_3, MiscColumns.REAL_3);
		projectionMap.put(MiscColumns.REAL_4, MiscColumns.REAL_4);
		projectionMap.put(MiscColumns.REAL_5, MiscColumns.REAL_5);
	}

	/**
	 * Opens the database file boxtogo. Its onCreate can be rerun: table creation is conditional
	 * and each later column is added only if absent. That lets both the framework's first-time
	 * call and the provider's call on every start run the same code.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// SQLiteOpenHelper compares 4 with the version stored in the file; a lower stored
			// version triggers onUpgrade, which does nothing here, and the file is then marked 4.
			super(context, "boxtogo", null, 4);
		}

		/**
		 * Runs one DDL statement and drops any exception, for example when the column already
		 * exists or the database cannot be written. The table is then left as it was with no error
		 * reported, and a later query naming the missing column fails there instead.
		 */
		private void alterTable(SQLiteDatabase db, String command)
		{
			try { db.execSQL(command); } catch (Exception e) {};
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// When the framework calls this for a new file, the version still reads 0, because it
			// is set only after onCreate returns. The provider's own call on an opened file logs
			// 4.
			Log.d("MiscContentProvider.DatabaseHelper.onCreate: version = " + db.getVersion());

			// IF NOT EXISTS leaves an existing table untouched, so this list only shapes fresh
			// tables, and any column an older table may lack also needs a check below. _id is a
			// plain INTEGER, not INTEGER PRIMARY KEY, so SQLite does not fill it, and insert
			// returns SQLite's own rowid. Booleans are INTEGER because SQLite has no boolean type,
			// and SQLite does not enforce VARCHAR lengths.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
						" (" + MiscColumns._ID 			+ " INTEGER" +
						", " + MiscColumns.BOX_ID 		+ " INTEGER" +
						", " + MiscColumns.TYPE 		+ " INTEGER" +
						", " + MiscColumns.INT_1 		+ " INTEGER" +
						", " + MiscColumns.INT_2 		+ " INTEGER" +
						", " + MiscColumns.INT_3 		+ " INTEGER" +
						", " + MiscColumns.INT_4 		+ " INTEGER" +
						", " + MiscColumns.INT_5 		+ " INTEGER" +
						", " + MiscColumns.STRING_1 	+ " VARCHAR(255)" +
						", " + MiscColumns.STRING_2 	+ " VARCHAR(255)" +
						", " + MiscColumns.STRING_3 	+ " VARCHAR(255)" +
						", " + MiscColumns.STRING_4 	+ " VARCHAR(255)" +
						", " + MiscColumns.BOOLEAN_1 	+ " INTEGER" +
						", " + MiscColumns.BOOLEAN_2 	+ " INTEGER" +
						", " + MiscColumns.BOOLEAN_3 	+ " INTEGER" +
						", " + MiscColumns.BOOLEAN_4 	+ " INTEGER" +
						", " + MiscColumns.EXTRA 		+ " VARCHAR(8192));");
			// Column names are read once, before any ALTER, so each check tests the table as it
			// stood on entry. Example: a freshly created table already has extra and int5, so 42
			// columns are added: int6 to int20 (15), string5 to string15 (11), boolean5 to
			// boolean15 (11) and real1 to real5 (5). On later starts every check finds its column
			// and nothing runs.
			List<String> columns = Tools.columnNames(db, TABLE_NAME);
			// extra and int5 are in the CREATE list too, so these two checks only act on a stored
			// table that was created without them.
			if (!columns.contains(MiscColumns.EXTRA))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.EXTRA + " VARCHAR(8192);");
			if (!columns.contains(MiscColumns.INT_5))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_5 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_6))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_6 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_7))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_7 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_8))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_8 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_9))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_9 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_10))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_10 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_11))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_11 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_12))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_12 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_13))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_13 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_14))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_14 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_15))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_15 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_16))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_16 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_17))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_17 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_18))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_18 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_19))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_19 + " INTEGER;");
			if (!columns.contains(MiscColumns.INT_20))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.INT_20 + " INTEGER;");
			if (!columns.contains(MiscColumns.STRING_5))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_5 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_6))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_6 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_7))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_7 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_8))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_8 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_9))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_9 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_10))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_10 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_11))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_11 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_12))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_12 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_13))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_13 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_14))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_14 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.STRING_15))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.STRING_15 + " VARCHAR(255);");
			if (!columns.contains(MiscColumns.BOOLEAN_5))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_5 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_6))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_6 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_7))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_7 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_8))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_8 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_9))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_9 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_10))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_10 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_11))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_11 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_12))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_12 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_13))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_13 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_14))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_14 + " INTEGER;");
			if (!columns.contains(MiscColumns.BOOLEAN_15))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.BOOLEAN_15 + " INTEGER;");
			// The REAL columns hold floating-point values; CHILD_PROTECTION_ONLINE_TIME and
			// EVENT_VALUE_FLOAT map onto real1.
			if (!columns.contains(MiscColumns.REAL_1))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.REAL_1 + " REAL;");
			if (!columns.contains(MiscColumns.REAL_2))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.REAL_2 + " REAL;");
			if (!columns.contains(MiscColumns.REAL_3))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.REAL_3 + " REAL;");
			if (!columns.contains(MiscColumns.REAL_4))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.REAL_4 + " REAL;");
			if (!columns.contains(MiscColumns.REAL_5))
				alterTable(db, "ALTER TABLE " + TABLE_NAME + " ADD " + MiscColumns.REAL_5 + " REAL;");
		}

		/**
		 * Left empty: schema changes are applied by the column checks in onCreate, which the
		 * provider calls on every start, not by version steps here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	/**
	 * The generic names at the end are the physical columns. The feature-prefixed constants are
	 * aliases for those same strings, so different features store unrelated data in the same
	 * column, in different rows. An alias only has meaning for rows written through its own group.
	 * BaseColumns also supplies _ID, which is redeclared below with the same value.
	 */
	public static final class MiscColumns implements BaseColumns
	{
		private MiscColumns() {}

		/**
		 * Same authority and path that the matcher registers, so this is the URI to pass to query,
		 * insert, update and delete. insert appends the new rowid to it for its return value and
		 * its notification.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Main.AUTHORITY_MISC + "/misc");
		/**
		 * Directory MIME type returned by getType; no single-row type is offered because no row
		 * URI is matched.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sampleuser.misc";


		/**
		 * Stored as INTEGER. The provider never sets or filters on it, so its value comes only
		 * from the caller's ContentValues and selection.
		 */
		public static final String TYPE = "type";

		/**
		 * INTEGER column, also reached through the alias WIDGET_BOX.
		 */
		public static final String BOX_ID = "boxid";

		/**
		 * A string prefix, not a column: no column of the table has this name, so it cannot serve
		 * as a projection or ContentValues key here.
		 */
		public static final String NET_MONITOR_CONNECTION_COUNT_PREFIX = "connection_count_";
		/**
		 * Network monitor aliases cover int1 to int6, string1 to string3 and boolean1. int5 holds
		 * a long value; an SQLite INTEGER stores up to 64 bits, so it fits.
		 */
		public static final String NET_MONITOR_TYPE = "int1";
		public static final String NET_MONITOR_NAME = "string1";
		public static final String NET_MONITOR_STRING_VALUE = "string2";
		public static final String NET_MONITOR_VALUES = "string3";
		public static final String NET_MONITOR_CATEGORY = "int2";
		public static final String NET_MONITOR_STATE = "int3";
		public static final String NET_MONITOR_INT_VALUE = "int4";
		public static final String NET_MONITOR_LONG_VALUE = "int5";
		public static final String NET_MONITOR_CONNECTION_TYPE = "int6";
		public static final String NET_MONITOR_BOOLEAN_VALUE = "boolean1";

		/**
		 * Child protection aliases use string1 to string11, int1, boolean1 and boolean2, and
		 * real1. The device-or-profile id is in string1, although it is declared last.
		 */
		public static final String CHILD_PROTECTION_TYPE = "int1";
		public static final String CHILD_PROTECTION_TITLE = "string2";
		public static final String CHILD_PROTECTION_USAGE = "string3";
		public static final String CHILD_PROTECTION_ONLINE_TIME_TITLE = "string4";
		public static final String CHILD_PROTECTION_PROFILE = "string5";
		public static final String CHILD_PROTECTION_PROFILES = "string6";
		public static final String CHILD_PROTECTION_SHARED_BUDGET = "string7";
		public static final String CHILD_PROTECTION_FILTER = "string8";
		public static final String CHILD_PROTECTION_LOCKED_APPLICATION = "string9";
		public static final String CHILD_PROTECTION_TICKETS = "string10";
		public static final String CHILD_PROTECTION_MAC = "string11";
		public static final String CHILD_PROTECTION_DELETEABLE = "boolean1";
		public static final String CHILD_PROTECTION_LOCKED = "boolean2";
		public static final String CHILD_PROTECTION_DEVICE_OR_PROFILE_ID = "string1";
		public static final String CHILD_PROTECTION_ONLINE_TIME = "real1";

		/**
		 * Wake-on-LAN aliases: WAKEONLAN_IP is text in string2, while WAKEONLAN_IP_INT uses the
		 * INTEGER column int3. WAKEONLAN_DELETEABLE and WAKEONLAN_LOCKED sit in int columns rather
		 * than boolean ones; both kinds are stored as INTEGER.
		 */
		public static final String WAKEONLAN_NAME = "string1";
		public static final String WAKEONLAN_IP = "string2";
		public static final String WAKEONLAN_IP_INT = "int3";
		public static final String WAKEONLAN_MAC = "string3";
		public static final String WAKEONLAN_UID = "string4";
		public static final String WAKEONLAN_PORT = "string5";

		public static final String WAKEONLAN_DELETEABLE = "int1";
		public static final String WAKEONLAN_ACTIVE = "boolean1";

		public static final String WAKEONLAN_WLAN = "boolean2";
		public static final String WAKEONLAN_ONLINE = "boolean3";
		public static final String WAKEONLAN_GUEST = "boolean4";

		public static final String WAKEONLAN_SPEED = "int2";
		public static final String WAKEONLAN_LOCKED = "int4";
		public static final String WAKEONLAN_PROPERTIES = "string6";
		public static final String WAKEONLAN_PARENT = "string7";
		public static final String WAKEONLAN_URL = "string8";

		/**
		 * Widget aliases: WIDGET_BOX reuses boxid rather than a generic column. The rest span int1
		 * to int8, string1 to string4 and boolean1.
		 */
		public static final String WIDGET_BOX = "boxid";
		public static final String WIDGET_ID = "int1";
		public static final String WIDGET_DESCRIPTION = "string2";
		public static final String WIDGET_TYPE = "int2";
		public static final String WIDGET_EXTRA_INT = "int3";
		public static final String WIDGET_EXTRA_STRING = "string3";
		public static final String WIDGET_CLICKS = "int7";
		public static final String WIDGET_REFRESH_COUNT = "int6";
		public static final String WIDGET_SWITCH_TO = "int5";
		public static final String WIDGET_IN_PROGRESS = "boolean1";
		public static final String WIDGET_PROGRESS_START = "int4";
		public static final String WIDGET_VALUE = "int8";

		public static final String WIDGET_ACTION_ID = "string1";
		public static final String WIDGET_ACTION_NAME = "string4";

		/**
		 * Event aliases use string1 and string2, int1 and int2, boolean1 and real1.
		 */
		public static final String EVENT_KEY = "string1";
		public static final String EVENT_SELECTED = "string2";
		public static final String EVENT_TYPE = "int1";
		public static final String EVENT_VALUE_BOOLEAN = "boolean1";
		public static final String EVENT_VALUE_FLOAT = "real1";
		public static final String EVENT_VALUE_INT = "int2";

		/**
		 * Smart home aliases use every int column from int1 to int20. Another integer field here
		 * therefore needs a new column first, in the ALTER checks and in projectionMap.
		 */
		public static final String SMARTHOME_AIN = "string1";
		public static final String SMARTHOME_NAME = "string2";
		public static final String SMARTHOME_STATE = "int1";
		public static final String SMARTHOME_PRESENT = "boolean1";
		public static final String SMARTHOME_POWER = "int2";
		public static final String SMARTHOME_ENERGY = "int3";
		public static final String SMARTHOME_TEMPERATURE = "int4";

		public static final String SMARTHOME_MEMBERS = "string3";
		public static final String SMARTHOME_MEMBER_NAMES = "string6";

		public static final String SMARTHOME_PRODUCT_NAME = "string4";
		public static final String SMARTHOME_XML = "string5";

		public static final String SMARTHOME_BATTERY_LOW = "boolean2";
		public static final String SMARTHOME_FUNCTION_BITMASK = "int5";

		public static final String SMARTHOME_T_IST = "int6";
		public static final String SMARTHOME_T_SOLL = "int7";
		public static final String SMARTHOME_T_ABSENK = "int8";
		public static final String SMARTHOME_T_KOMFORT = "int9";

		public static final String SMARTHOME_NEXT_CHANGE_TIME = "int10";
		public static final String SMARTHOME_NEXT_CHANGE_TEMPERATURE = "int11";
		public static final String SMARTHOME_BATTERY = "int12";

		public static final String SMARTHOME_ALERT_STATE = "int13";
		public static final String SMARTHOME_UNIT_TYPE = "int14";


		public static final String SMARTHOME_OFFSET = "int15";
		public static final String SMARTHOME_ERROR_CODE = "int16";
		public static final String SMARTHOME_LOCK = "int17";
		public static final String SMARTHOME_DEVICE_LOCK = "int18";


		public static final String SMARTHOME_WINDOW_OPEN_ACTIVE = "int19";
		public static final String SMARTHOME_ORDER = "int20";

		public static final String SMARTHOME_LAST_PRESSED_TIMESTAMP = "string7";
		public static final String SMARTHOME_LAST_RESULTS = "string8";

		/**
		 * Wake-up call aliases use string1 to string5, int1 to int3 and boolean1.
		 */
		public static final String WAKE_UP_CALL_NAME = "string1";
		public static final String WAKE_UP_CALL_DEVICE = "string2";
		public static final String WAKE_UP_CALL_DEVICE_IDS = "string4";
		public static final String WAKE_UP_CALL_DEVICE_NAMES = "string5";
		public static final String WAKE_UP_CALL_WEEKDAYS = "string3";
		public static final String WAKE_UP_CALL_HOUR = "int1";
		public static final String WAKE_UP_CALL_MINUTE = "int2";
		public static final String WAKE_UP_CALL_REPEAT = "int3";
		public static final String WAKE_UP_CALL_ACTIVE = "boolean1";

		/**
		 * Diversion and mailbox aliases share the same columns. Within the diversion group,
		 * DIVERSION_NR and DIVERSION_MSN both name string3, and DIVERSION_ACTION and
		 * DIVERSION_MODE both name int2. A row therefore holds only one value for each of these
		 * pairs.
		 */
		public static final String DIVERSION_NR = "string3";
		public static final String DIVERSION_ACTIVE = "boolean1";
		public static final String DIVERSION_MSN = "string3";
		public static final String DIVERSION_ZIEL = "string1";
		public static final String DIVERSION_OUTGOING = "string2";
		public static final String MAILBOX_NAME = "string1";
		public static final String MAILBOX_PIN = "string2";
		public static final String MAILBOX_NUM_SELECTION = "string3";
		public static final String MAILBOX_NUMS = "string4";
		public static final String MAILBOX_EMAIL_ADDR = "string5";
		public static final String MAILBOX_MODE_2 = "string6";
		public static final String MAILBOX_PHONENUMBERS = "string7";
		public static final String DIVERSION_DISPLAY_NAME = "string4";
		public static final String DIVERSION_DISPLAY_FROM = "string5";
		public static final String DIVERSION_DISPLAY_OVER = "string6";
		public static final String DIVERSION_DISPLAY_TO = "string7";
		public static final String DIVERSION_TIME_DATA = "string8";
		public static final String DIVERSION_ACTION = "int2";
		public static final String DIVERSION_MODE = "int2";
		public static final String MAILBOX_MODE = "int1";
		public static final String MAILBOX_RING_COUNT = "int2";
		public static final String MAILBOX_RECORD_LENGTH = "int3";
		public static final String MAILBOX_RING_SECONDS = "int4";
		public static final String DIVERSION_TYPE = "int1";
		public static final String DIVERSION_TIME_RULED = "boolean2";
		public static final String MAILBOX_ACTIVE = "boolean1";
		public static final String MAILBOX_EMAIL_SEND = "boolean2";
		public static final String MAILBOX_EMAIL_SEND_DEL_CALL = "boolean3";
		public static final String DIVERSION_TIME_CONTROL = "boolean3";
		public static final String MAILBOX_USB_USAGE = "boolean4";
		public static final String MAILBOX_USE_REMOTE = "boolean5";
		public static final String MAILBOX_USE_TIME_CTRL = "boolean6";

		/**
		 * WLAN aliases use string1 to string5, int1 to int3 and boolean1 to boolean7.
		 */
		public static final String WLAN_SSID_24 = "string1";
		public static final String WLAN_MAC_24 = "string4";
		public static final String WLAN_SSID_5 = "string2";
		public static final String WLAN_MAC_5 = "string5";
		public static final String WLAN_WPA_KEY = "string3";
		public static final String WLAN_WLAN_SECURITY = "int3";
		public static final String WLAN_STATE_24 = "int1";
		public static final String WLAN_STATE_5 = "int2";
		public static final String WLAN_HIDDEN_SSID = "boolean1";
		public static final String WLAN_STICK_AND_SURF = "boolean2";
		public static final String WLAN_ISOLATE = "boolean3";
		public static final String WLAN_MACFILTER = "boolean4";
		public static final String WLAN_EXPERT_MODE = "boolean5";
		public static final String WLAN_DIFFERENT_SSIDS = "boolean6";
		public static final String WLAN_FRITZ_APP_FON_SUPPORT = "boolean7";

		/**
		 * Guest WLAN aliases use every boolean column from boolean1 to boolean15, along with
		 * string1 to string7 and int1 to int6.
		 */
		public static final String WLAN_GUEST_BTN_SAVE = "string3";
		public static final String WLAN_GUEST_CAPTIVE_TEXT = "string4";
		public static final String WLAN_GUEST_PORTAL_REDIRECT_URL = "string5";
		public static final String WLAN_GUEST_BOX_TYPE = "string6";
		public static final String WLAN_GUEST_DEFAULT_SSID = "string7";
		public static final String WLAN_GUEST_GUEST_SSID = "string1";
		public static final String WLAN_GUEST_WPA_KEY = "string2";
		public static final String WLAN_GUEST_WLAN_SECURITY = "int3";
		public static final String WLAN_GUEST_WPA_MODUS = "int4";
		public static final String WLAN_GUEST_ACTIVATE_GUEST_ACCESS = "int1";
		public static final String WLAN_GUEST_DOWN_TIME_VALUE = "int2";
		public static final String WLAN_GUEST_MODE = "int5";
		public static final String WLAN_GUEST_OWE_ENABLED = "int6";
		public static final String WLAN_GUEST_DOWN_TIME_ACTIV = "boolean1";
		public static final String WLAN_GUEST_DISCONNECT_GUEST_ACCESS = "boolean2";
		public static final String WLAN_GUEST_PUSH_SERVICE = "boolean3";
		public static final String WLAN_GUEST_GROUP_ACCESS = "boolean4";
		public static final String WLAN_GUEST_USER_ISOLATION = "boolean5";
		public static final String WLAN_GUEST_UNTRUSTED = "boolean6";
		public static final String WLAN_GUEST_SHOW_LAW_TEXT = "boolean7";
		public static final String WLAN_GUEST_PORTAL_REDIRECT_ENABLED = "boolean8";
		public static final String WLAN_GUEST_ACTIVE_NEXUS_CLIENT = "boolean9";
		public static final String WLAN_GUEST_AUTO_UPDATE = "boolean10";
		public static final String WLAN_GUEST_HIDE_REP_AUTO_UPDATE = "boolean11";
		public static final String WLAN_GUEST_IP_CLIENT = "boolean12";
		public static final String WLAN_GUEST_MASTER = "boolean13";
		public static final String WLAN_GUEST_LP_IMG = "boolean14";
		public static final String WLAN_GUEST_SHOW_GUEST = "boolean15";
		/**
		 * Physical column names; projectionMap accepts only these. Each alias above resolves to
		 * one of these strings, except the connection count prefix, so an alias works directly in
		 * projections, selections and ContentValues.
		 */
		public static final String _ID = "_id";
		public static final String BOOLEAN_1 = "boolean1";
		public static final String BOOLEAN_10 = "boolean10";
		public static final String BOOLEAN_11 = "boolean11";
		public static final String BOOLEAN_12 = "boolean12";
		public static final String BOOLEAN_13 = "boolean13";
		public static final String BOOLEAN_14 = "boolean14";
		public static final String BOOLEAN_15 = "boolean15";
		public static final String BOOLEAN_2 = "boolean2";
		public static final String BOOLEAN_3 = "boolean3";
		public static final String BOOLEAN_4 = "boolean4";
		public static final String BOOLEAN_5 = "boolean5";
		public static final String BOOLEAN_6 = "boolean6";
		public static final String BOOLEAN_7 = "boolean7";
		public static final String BOOLEAN_8 = "boolean8";
		public static final String BOOLEAN_9 = "boolean9";
		public static final String EXTRA = "extra";
		public static final String INT_1 = "int1";
		public static final String INT_10 = "int10";
		public static final String INT_11 = "int11";
		public static final String INT_12 = "int12";
		public static final String INT_13 = "int13";
		public static final String INT_14 = "int14";
		public static final String INT_15 = "int15";
		public static final String INT_16 = "int16";
		public static final String INT_17 = "int17";
		public static final String INT_18 = "int18";
		public static final String INT_19 = "int19";
		public static final String INT_2 = "int2";
		public static final String INT_20 = "int20";
		public static final String INT_3 = "int3";
		public static final String INT_4 = "int4";
		public static final String INT_5 = "int5";
		public static final String INT_6 = "int6";
		public static final String INT_7 = "int7";
		public static final String INT_8 = "int8";
		public static final String INT_9 = "int9";
		public static final String REAL_1 = "real1";
		public static final String REAL_2 = "real2";
		public static final String REAL_3 = "real3";
		public static final String REAL_4 = "real4";
		public static final String REAL_5 = "real5";
		public static final String STRING_1 = "string1";
		public static final String STRING_10 = "string10";
		public static final String STRING_11 = "string11";
		public static final String STRING_12 = "string12";
		public static final String STRING_13 = "string13";
		public static final String STRING_14 = "string14";
		public static final String STRING_15 = "string15";
		public static final String STRING_2 = "string2";
		public static final String STRING_3 = "string3";
		public static final String STRING_4 = "string4";
		public static final String STRING_5 = "string5";
		public static final String STRING_6 = "string6";
		public static final String STRING_7 = "string7";
		public static final String STRING_8 = "string8";
		public static final String STRING_9 = "string9";
	}

	/**
	 * where and whereArgs go straight to SQLite, so a null where deletes every row. The database
	 * is opened before the URI is matched, so an unknown URI still opens it before the exception
	 * is thrown.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case MISC:
				int count = db.delete(TABLE_NAME, where, whereArgs);
				// Sent even when count is 0, so observers may reload without any change.
				getContext().getContentResolver().notifyChange(uri, null);
				return count;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Needs no database access; only the table URI has a type, and anything else throws.
	 */
	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case MISC:
				return MiscColumns.CONTENT_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Returns CONTENT_URI with the new rowid appended, or throws: SQLException when SQLite rejects
	 * the row, IllegalArgumentException for an unknown URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		Uri newUri = null;
		ContentValues values;
		switch (uriMatcher.match(uri))
		{
			case MISC:
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Copying keeps the caller's ContentValues unchanged; a null argument becomes an
				// empty set, which is passed with a null nullColumnHack.
				if (initialValues != null)
					values = new ContentValues(initialValues);
				else
					values = new ContentValues();
				long rowId = db.insert(TABLE_NAME, null, values);
				// SQLiteDatabase.insert returns -1 on failure, and auto-assigned rowids start at
				// 1, so a stored row passes. Example: after rows with rowids 1 and 2, the next
				// insert gets 3 and returns CONTENT_URI/3.
				if (rowId > 0)
				{
					newUri = ContentUris.withAppendedId(MiscColumns.CONTENT_URI, rowId);
					// Notifying the row URI also reaches cursors watching the table URI, because
					// cursor notification URIs are registered to include descendants.
					getContext().getContentResolver().notifyChange(newUri, null);
				}
				else
				{
					throw new SQLException("Failed to insert row into " + uri);
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return newUri;
	}

	/**
	 * Android calls this before the other provider methods, so dbHelper is set by the time they
	 * use it. The explicit helper onCreate call is what brings existing databases up to date:
	 * opening an existing file does not run onCreate, and onUpgrade is empty. getReadableDatabase
	 * normally hands back a writable database, which the ALTER statements need.
	 */
	@Override
	public boolean onCreate()
	{
		dbHelper = new DatabaseHelper(getContext());
		dbHelper.onCreate(dbHelper.getReadableDatabase());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		switch (uriMatcher.match(uri))
		{
			case MISC:
				qb.setTables(TABLE_NAME);
				// Only projection columns are checked against the map; selection and sortOrder
				// reach SQLite as given, and grouping and having are left null.
				qb.setProjectionMap(projectionMap);
				c = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder);
				// Lets the cursor reload when insert, update or delete notify this URI or one
				// below it.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	/**
	 * values go to SQLite as given, so a key that is not a column makes the update fail. A null
	 * where updates every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case MISC:
				int count = db.update(TABLE_NAME, values, where, whereArgs);
				// Like delete, this notifies even when no row matched.
				getContext().getContentResolver().notifyChange(uri, null);
				return count;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Assigned once in onCreate and shared by the other provider methods, each of which asks it
	 * for a database handle on every call rather than keeping one.
	 */
	private DatabaseHelper dbHelper;
}
