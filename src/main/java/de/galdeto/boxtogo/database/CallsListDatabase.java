/*
 * Reads and writes call-list rows for one or more boxes through an Android ContentResolver at a
 * single content URI. It turns CallsListEntry objects into column values and turns cursors back
 * into entries. A single shared instance offers inserts that skip rows already stored for the same
 * box and line, field-wise and action-code updates, trims, counts, and lookups by id, line, time
 * or phone number spellings. Times are stored as "yyyy-MM-dd kk:mm:ss" text, so the queries order
 * and compare them as strings. A box id of -1 widens most queries to all boxes, and most methods
 * log failures and return -1, null or an empty result instead of throwing.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.callslist.CallsListEntry.CallsListColumns;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.mailbox.VoiceMessage;
import de.galdeto.boxtogo.mailbox.VoiceMessageList;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CallsListDatabase
{
	/**
	 * The one instance, created eagerly when the class loads; getInstance hands it out and the
	 * private constructor keeps other code from making more.
	 */
	private static final CallsListDatabase instance = new CallsListDatabase();
	private static String TAG = "de.galdeto.boxtogo";

	/**
	 * Action codes accepted by update(resolver, ids, action), each setting one column on the
	 * selected rows. For example, UPDATE_ACTION_DELETE sets deleted to true and
	 * UPDATE_ACTION_RESTORE sets it back to false, so that delete is a flag and not a row removal.
	 */
	public static final int UPDATE_ACTION_DELETE = 0;
	public static final int UPDATE_ACTION_RESTORE = 1;
	public static final int UPDATE_ACTION_DONE = 2;
	public static final int UPDATE_ACTION_UNDONE = 3;
	public static final int UPDATE_ACTION_RESET_NAME = 4;
	public static final int UPDATE_ACTION_READ = 5;
	public static final int UPDATE_ACTION_NOTIFIED = 6;

	private CallsListDatabase()
	{
		// leerer constructor
	}

	public static CallsListDatabase getInstance()
	{
		return instance;
	}

	/**
	 * Maps every persisted field of an entry to its column. No _id is put, so on insert the
	 * provider assigns it and on update the row keeps its id. When time or last change is null,
	 * the current moment is written instead, so neither column is left empty. Both dates use the
	 * same text pattern that the query methods compare against.
	 */
	private ContentValues fillValues(CallsListEntry entry)
	{
		ContentValues values = new ContentValues();

		values.put("boxid", entry.getBoxId());
		values.put("line", entry.getLine());
		values.put("type", entry.getType());

		if (entry.getTime() != null)
		{
			values.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", entry.getTime().getTime()).toString());
		}
		else
		{
			values.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", new GregorianCalendar().getTime()).toString());
		}

		values.put("name", entry.getName());
		values.put("phonenumber", entry.getPhonenumber());
		values.put("extendedphonenumber", entry.getExtendedPhonenumber());
		values.put("device", entry.getDevice());
		values.put("displayname", entry.getDisplayName());
		values.put("ownphonenumber", entry.getOwnPhonenumber());
		values.put("duration", entry.getDuration());
		values.put("marked", entry.isMarked());
		values.put("comment", entry.getComment());
		values.put("deleted", entry.isDeleted());
		values.put("reverselookuped", entry.isReverseLookuped());

		if (entry.getLastChange() != null)
		{
			values.put("lastchange", DateFormat.format("yyyy-MM-dd kk:mm:ss", entry.getLastChange().getTime()).toString());
		}
		else
		{
			values.put("lastchange", DateFormat.format("yyyy-MM-dd kk:mm:ss", new GregorianCalendar().getTime()).toString());
		}

		values.put("callid", entry.getCallId());
		values.put("port", entry.getPort());
		values.put("routetype", entry.getRouteType());
		values.put("path", entry.getPath());
		values.put("localpath", entry.getLocalPath());
		values.put("pathrefreshed", entry.isPathRefreshed());
		values.put("medialength", entry.getMediaLength());
		values.put("unread", entry.isUnread());
		values.put("notified", entry.isNotified());
		values.put("voicetranscript", entry.getVoiceTranscript());

		return values;
	}

	/**
	 * Writes all fields of one entry back to the row matched by both box id and _id. It stamps
	 * lastChange with now first, so fillValues stores the update moment. Returns the provider's
	 * row count, 0 for a null entry, and -1 when the update throws.
	 */
	public int update(ContentResolver contentResolver, CallsListEntry listEntry)
	{
		int rowsUpdated = 0;

		if (listEntry != null)
		{

			listEntry.setLastChange(Calendar.getInstance());
			ContentValues values = fillValues(listEntry);

			try
			{
				rowsUpdated = contentResolver.update(CallsListColumns.CONTENT_URI, values, "boxid=" + listEntry.getBoxId() + " AND _id=" + listEntry.getId(), null);
				Log.d("CallsListDatabase.update " + listEntry + " -> " + rowsUpdated);
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.update",e);
				rowsUpdated = -1;
			}

		}

		return rowsUpdated;
	}

	/**
	 * Updates entries one at a time. The single-entry update catches its own exceptions, so one
	 * failing row does not stop the rest, and the individual row counts are not collected.
	 */
	public void update(ContentResolver resolver, CallsListArray entries)
	{
		if (entries != null && entries.size() > 0)
		{
			try
			{
				Enumeration<CallsListEntry> list = Collections.enumeration(entries);

				while (list.hasMoreElements())
				{
					update(resolver, list.nextElement());
				}

			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.update.Exception: " + Tools.stackTraceToString(e));
			}
		}
	}

	/**
	 * Wraps the single id in a list so both forms share the selection and action handling below.
	 */
	public int update(ContentResolver contentResolver, long id, int action)
	{
		List<Long> list = new ArrayList<Long>();
		list.add(id);

		return update(contentResolver, list, action);
	}

	/**
	 * Applies one action to all rows whose _id is in the list. For example, ids [4, 7] with
	 * UPDATE_ACTION_READ give the selection "_id IN (4,7)" and set unread to false. The box id is
	 * not part of the selection, so ids act across boxes. Returns 0 without querying for a null or
	 * empty list, and -1 when the provider throws.
	 */
	public int update(ContentResolver contentResolver, List<Long> ids, int action)
	{
		int rows = 0;

		if (ids != null && !ids.isEmpty())
		{
			String selection = "_id IN (" + Tools.implode(ids, ",") + ")";
			ContentValues values = new ContentValues();
			switch (action)
			{
				case UPDATE_ACTION_DELETE:
					values.put("deleted", true);
					break;
				case UPDATE_ACTION_RESTORE:
					values.put("deleted", false);
					break;
				case UPDATE_ACTION_DONE:
					values.put("marked", true);
					break;
				case UPDATE_ACTION_UNDONE:
					values.put("marked", false);
					break;
				case UPDATE_ACTION_RESET_NAME:
					// Writes an empty string rather than null; the name checks elsewhere in this
					// class treat NULL and zero length alike.
					values.put("name", "");
					break;
				case UPDATE_ACTION_READ:
					values.put("unread", false);
					break;
				case UPDATE_ACTION_NOTIFIED:
					values.put("notified", true);
					break;
			}

			try
			{
				rows = contentResolver.update(CallsListColumns.CONTENT_URI, values, selection, null);
				Log.d("CallsListDatabase.update: action = " + action + ", selection = " + selection + " -> " + rows);
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.update",e);
				rows = -1;
			}
		}

		return rows;
	}

	/**
	 * Writes the given values to every row of the box whose stored number equals any of six
	 * spellings of the number, so a row saved in international, national or local form is still
	 * hit. An extended number beginning "+49" also yields a variant beginning "0049". With
	 * onlyIfNameIsEmpty set, rows that already carry a name are left alone. Returns the row count,
	 * or -1 on error.
	 */
	public int update(ContentResolver contentResolver, int boxId, String phonenumber, ContentValues values, String countryCode, String areaCode, boolean onlyIfNameIsEmpty)
	{
		int rows = 0;
		String extendedPhonenumber = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		String extendedPhonenumberWithLeadingZeros = extendedPhonenumber.replace("+", "00");
		String extendedPhonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		String phonenumberWithoutCountryCode = CallsListEntry.removeCountryCode(phonenumber, countryCode);
		String phonenumberWithoutAreaCode = CallsListEntry.removeAreaCode(phonenumber, countryCode, areaCode);
		String withEmptyNameStr = "";
		if (onlyIfNameIsEmpty)
			withEmptyNameStr = " AND (name IS NULL OR LENGTH(name)=0)";

		try
		{
			rows = contentResolver.update(CallsListColumns.CONTENT_URI, values, "boxid=? AND phonenumber IN (?,?,?,?,?,?)" + withEmptyNameStr, new String[] { String.valueOf(boxId), phonenumber, extendedPhonenumber, extendedPhonenumberWithLeadingZeros, extendedPhonenumerWithAreaCode, phonenumberWithoutCountryCode, phonenumberWithoutAreaCode });
			Log.d("CallsListDatabase.update: boxId = " + boxId + ", phonenumber = " + phonenumber + ", values = " + values + ", updateOnlyEmptyNames = " + onlyIfNameIsEmpty + " -> " + rows);
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.update",e);
			rows = -1;
		}

		return rows;
	}

	/**
	 * Inserts only new entries. An entry without a line value is skipped, and so is one whose box
	 * already holds a row with the same line, so line acts as the per-box duplicate key. The
	 * duplicate check uses the boxId argument, while the inserted values carry each entry's own
	 * box id. All new rows go in with one bulkInsert. The method returns true even when nothing
	 * was new, and false only when an exception occurs.
	 */
	public boolean save(ContentResolver contentResolver, int boxId, CallsListArray entries)
	{
		Log.d("CallsListDatabase.save: boxId = " + boxId + ", entries.size = " + entries.size());

		boolean result = false;
		List<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues[] insertValues;

		try
		{

			for (CallsListEntry e : entries)
			{
				if (e.getLine() != null && e.getLine().length() > 0)
				{
					ContentValues values = fillValues(e);
					Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=? AND line=?", new String[] { "" + boxId, e.getLine() }, null);
					// A null cursor is treated like an empty result, so the entry is queued for
					// insert.
					if (cursor == null || cursor.getCount() == 0)
					{
						list.add(values);
						Log.d("CallsListDatabase.save entry = " + e);
					}
					else
					{
						Log.w("CallsListDatabase.save bereits vorhanden: " + e.toString());
					}
					// Each per-entry cursor is closed here before the next entry's query.
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}

			Log.d("CallsListDatabase.save: inserting...");

			insertValues = new ContentValues[list.size()];
			list.toArray(insertValues);

			long count = contentResolver.bulkInsert(CallsListColumns.CONTENT_URI, insertValues);

			Log.d("CallsListDatabase.save: done: count = " + count);
			result = true;

		}
		catch (Exception ex)
		{
			Log.w("CallsListDatabase.save",ex);
			result = false;
		}

		return result;
	}

	/**
	 * The loadEntry variants return an entry built from the first matching row, or null when no
	 * row matches or no cursor comes back. This one matches _id alone, across all boxes.
	 */
	public CallsListEntry loadEntry(ContentResolver contentResolver, long id)
	{
		Log.d("CallsListDatabase.loadEntry: id = " + id);

		CallsListEntry entry = null;

		Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);

		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				entry = new CallsListEntry(cursor);
			}

			cursor.close();
		}

		return entry;
	}

	/**
	 * Like the id-only lookup, but the row must also belong to the given box.
	 */
	public CallsListEntry loadEntry(ContentResolver contentResolver, int boxId, long id)
	{
		Log.d("CallsListDatabase.loadEntry: boxId = " + boxId + ", id = " + id);

		CallsListEntry entry = null;

		Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=? AND _id=?", new String[] { String.valueOf(boxId), String.valueOf(id) }, null);

		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				entry = new CallsListEntry(cursor);
			}
			cursor.close();
		}

		return entry;
	}

	/**
	 * Looks up by the line value, the same key that save uses to detect duplicates.
	 */
	public CallsListEntry loadEntry(ContentResolver contentResolver, int boxId, String line)
	{
		Log.d("CallsListDatabase.loadEntry: line = " + line);

		CallsListEntry entry = null;

		Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=? AND line=?", new String[] { String.valueOf(boxId), line }, null);

		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				entry = new CallsListEntry(cursor);
			}
			cursor.close();
		}

		return entry;
	}

	/**
	 * Formats the millisecond value with the storage pattern and compares the text, so only a row
	 * stored at the same second matches; milliseconds are dropped.
	 */
	public CallsListEntry loadEntryByDateTime(ContentResolver contentResolver, int boxId, long dateTime)
	{
		Log.d("CallsListDatabase.loadEntryByDateTime: boxId = " + boxId + ", dateTime = " + dateTime);

		CallsListEntry entry = null;

		Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=? AND time=?", new String[] { String.valueOf(boxId), DateFormat.format("yyyy-MM-dd kk:mm:ss", dateTime).toString() }, null);

		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				entry = new CallsListEntry(cursor);
			}
			cursor.close();
		}

		return entry;
	}

	/**
	 * Finds the newest entry that lies before the earliest row of types 9 or 11. The first query
	 * sorts rows of those two types by time ascending and keeps the first time. The second query
	 * returns the newest row not of types 8 to 11 that is earlier than that time. When no type 9
	 * or 11 row exists, the bound stays empty and the LENGTH test makes the time condition true,
	 * so the newest row of the other types is returned. Returns null when nothing matches.
	 */
	public CallsListEntry latestNotOngoing(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.latestNotOngoing: boxId = " + boxId);
		CallsListEntry entry = null;
		String oldestTime = "";
		Cursor cursor;

		cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "time" }, "boxid=? AND type IN (9,11)", new String[] { String.valueOf(boxId) }, "time");
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int datetimeColumnIndex = cursor.getColumnIndex("time");
				oldestTime = cursor.getString(datetimeColumnIndex);
			}
			cursor.close();
		}
		Log.d("CallsListDatabase.latestNotOngoing: oldestOngoingTime = " + oldestTime);

		// Time values compare as strings, which gives time order because the stored pattern runs
		// from year down to second in fixed widths.
		cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=? AND type NOT IN (8,9,10,11) AND (LENGTH(\"" + oldestTime + "\")=0 OR time<\"" + oldestTime + "\")", new String[] { String.valueOf(boxId) }, "time DESC");

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				entry = new CallsListEntry(cursor);
			}
			cursor.close();
		}
		Log.d("CallsListDatabase.latestNotOngoing: entry = " + entry);

		return entry;
	}

	/**
	 * The sort is time ascending with LIMIT 1, so this returns the earliest row of types 5, 6 or 7
	 * whose path is empty and not flagged refreshed, or null.
	 */
	public CallsListEntry latestWithEmptyPath(ContentResolver contentResolver, int boxId)
	{
		CallsListEntry entry = null;
		Cursor cursor;

		cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=" + boxId + " AND type IN (5,6,7) AND LENGTH(path)=0 AND pathrefreshed!=1", null, "time LIMIT 1");
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				entry = new CallsListEntry(cursor);
			}
			cursor.close();
		}

		return entry;
	}

	/**
	 * For each entry, copies its path onto rows of the box with the same call id whose path is
	 * still empty and not flagged refreshed, so an existing path is never overwritten. Returns the
	 * summed row count. An exception turns the count to -1, while updates already made stay in
	 * place.
	 */
	public int updatePaths(ContentResolver contentResolver, int boxId, CallsListArray entries)
	{
		Log.d("CallsListDatabase.updatePaths: boxId = " + boxId);
		int counter = 0;

		if (entries != null && !entries.isEmpty())
		{

			try
			{
				for (CallsListEntry entry : entries)
				{
					ContentValues values = new ContentValues();
					values.put("path", entry.getPath());

					counter += contentResolver.update(CallsListColumns.CONTENT_URI, values, "boxid=" + boxId + " AND LENGTH(path)=0 AND pathrefreshed!=1 AND callid=" + entry.getCallId(), null);
				}
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.updatePaths",e);
				counter = -1;
			}

		}

		Log.d("CallsListDatabase.updatePaths: result = " + counter);
		return counter;
	}

	/**
	 * Flags type 5, 6 and 7 rows as path refreshed when they are at or before the given entry's
	 * time and also older than now minus minLenght milliseconds. For example, with minLenght 60000
	 * and a current time of 12:10:00, only rows before 12:09:00 of that day qualify, so rows from
	 * the last minute stay unflagged. When the entry or its time is null, nothing changes and 0 is
	 * returned; an exception returns -1.
	 */
	public int updatePathRefreshed(ContentResolver contentResolver, int boxId, CallsListEntry latestEntry, long minLenght)
	{
		Log.d("CallsListDatabase.updatePathRefreshed: boxId = " + boxId + ", minMailboxMessageLength = " + minLenght + ", latestEntry = " + latestEntry);
		int counter = 0;
		String nowMinusMinLenstr = DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis() - minLenght).toString();
		Log.d("CallsListDatabase.updatePathRefreshed: nowMinusMinMailboxMessageLength = " + nowMinusMinLenstr);

		if (latestEntry != null && latestEntry.getTime() != null)
		{

			try
			{
				ContentValues values = new ContentValues();
				values.put("pathrefreshed", true);

				counter = contentResolver.update(CallsListColumns.CONTENT_URI, values, "boxid=" + boxId + " AND type IN (5,6,7) AND pathrefreshed!=1 AND time<=\"" + latestEntry.getTimeStringSql() + "\" AND time<\"" + nowMinusMinLenstr + "\"", null);
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.updatePathRefreshed",e);
				counter = -1;
			}

		}

		Log.d("CallsListDatabase.updatePathRefreshed: result = " + counter);
		return counter;
	}

	/**
	 * Returns the newest row of the box by time, or null for an empty box.
	 */
	public CallsListEntry latest(ContentResolver contentResolver, int boxId)
	{
		CallsListEntry entry = null;

		Log.d("CallsListDatabase.latest: boxId = " + boxId);

		Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, "boxid=?", new String[] { String.valueOf(boxId) }, "time DESC LIMIT 1");

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				entry = new CallsListEntry(cursor);
			}

			cursor.close();
		}

		Log.d("CallsListDatabase.latest: result = " + entry);
		return entry;
	}

	/**
	 * Keeps only the newest count rows of the box: the subquery picks their ids by time
	 * descending, and all other rows of that box are deleted. For count 100 and 130 stored rows,
	 * the 30 oldest go. A count below 1 deletes every row of the box. The subquery names the table
	 * callslist directly. Returns the number of deleted rows, or -1.
	 */
	public int trim(ContentResolver contentResolver, int boxId, int count)
	{
		Log.d("CallsListDatabase.trim: boxId =  " + boxId + ", maxEntries = " + count);
		int result = 0;

		try
		{
			if (count < 1)
			{
				result = contentResolver.delete(CallsListColumns.CONTENT_URI, "boxid=" + boxId, null);
			}
			else
			{
				result = contentResolver.delete(CallsListColumns.CONTENT_URI, "boxid=" + boxId + " AND _id NOT IN (SELECT _id FROM callslist WHERE boxid=" + boxId + " ORDER BY time DESC LIMIT " + count + ");", null);
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.trim",e);
			result = -1;
		}

		return result;
	}

	/**
	 * Counts rows of one box, or of all boxes when boxId is -1, because the selection then stays
	 * null. Returns -1 when the query fails or yields no row.
	 */
	public int count(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.count: boxId = " + boxId);
		int count = -1;
		String selection = null;

		if (boxId != -1)
			selection = "boxid=" + boxId;

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "COUNT(_id) AS C" }, selection, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.count",e);
		}

		return count;
	}

	/**
	 * Removes rows of one type in one box outright, unlike the deleted flag set by the action
	 * codes. Returns the count, or -1.
	 */
	public int deleteByType(ContentResolver contentResolver, int boxId, int type)
	{
		Log.d("CallsListDatabase.deleteByType: boxId =  " + boxId + ", type = " + CallsListEntry.typeToString(type));
		int deleted = 0;

		try
		{
			deleted = contentResolver.delete(CallsListColumns.CONTENT_URI, "boxid=" + boxId + " AND type=" + type, null);
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.deleteByType.Exception: " + e.getMessage());
			deleted = -1;
		}

		Log.d("CallsListDatabase.deleteByType: result = " + deleted);
		return deleted;
	}

	/**
	 * Returns an open cursor, newest first, over rows whose number matches any of four spellings
	 * of the given number. When a name is given, rows whose name equals it ignoring case also
	 * match. A boxId of -1 drops the box condition. The caller owns and must close the cursor;
	 * null comes back when the query throws.
	 */
	public Cursor load(ContentResolver resolver, int boxId, String name, String phonenumber, String countryCode, String areaCode)
	{
		Cursor cursor = null;

		String extendedPhonenumer = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		String extendedPhonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		String phonenumerWithoutAreaCode = CallsListEntry.removeAreaCode(phonenumber, countryCode, areaCode);

		Log.d("CallsListDatabase.load: boxId = " + boxId + ", name = " + name + ", phonenumber = " + phonenumber + ", phonenumerWithCountryCode = " + extendedPhonenumer + ", phonenumerWithAreaCode = " + extendedPhonenumerWithAreaCode);
		String boxId2 = (boxId == -1) ? "" : ("boxid=" + boxId + " AND ");

		try
		{
			if (!Tools.isEmpty(name))
			{
				cursor = resolver.query(CallsListColumns.CONTENT_URI, null, boxId2 + " (phonenumber IN (?,?,?,?) OR UPPER(name)=?)", new String[] { phonenumber, extendedPhonenumer, extendedPhonenumerWithAreaCode, phonenumerWithoutAreaCode, name.toUpperCase(Locale.ENGLISH) }, "time DESC;");
			}
			else
			{
				cursor = resolver.query(CallsListColumns.CONTENT_URI, null, boxId2 + "phonenumber IN (?,?,?,?)", new String[] { phonenumber, extendedPhonenumer, extendedPhonenumerWithAreaCode, phonenumerWithoutAreaCode }, "time DESC;");
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.load.Exception: " + e.getMessage());
		}

		return cursor;
	}

	/**
	 * Searches all boxes by passing -1 as the box id.
	 */
	public String lookup(ContentResolver resolver, String phonenumber, String countryCode, String areaCode)
	{
		return lookup(resolver, -1, phonenumber, countryCode, areaCode);
	}

	/**
	 * Returns the name from the first row of the result, or null. A name that
	 * Tools.isPhonenumberWithBraces accepts is not returned, and no later row is tried in its
	 * place. With boxId -1 the box condition is left out.
	 */
	public String lookup(ContentResolver resolver, int boxId, String phonenumber, String countryCode, String areaCode)
	{
		Cursor cursor = null;
		String name = null;
		String extendedPhonenumer = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		String extendedPhonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		String phonenumerWithoutAreaCode = CallsListEntry.removeAreaCode(phonenumber, countryCode, areaCode);
		Log.d("CallsListDatabase.lookup: boxId = " + boxId + ", phonenumber = " + phonenumber + ", phonenumerWithCountryCode = " + extendedPhonenumer + ", phonenumerWithAreaCode = " + extendedPhonenumerWithAreaCode + ", phonenumerWithoutAreaCode = " + phonenumerWithoutAreaCode);
		String boxId2 = (boxId == -1) ? "" : ("boxid=" + boxId + " AND ");

		try
		{
			cursor = resolver.query(CallsListColumns.CONTENT_URI, new String[] { "name" }, boxId2 + "phonenumber IN (?,?,?,?) AND LENGTH( + name)>0) GROUP BY (name", new String[] { phonenumber, extendedPhonenumer, extendedPhonenumerWithAreaCode, phonenumerWithoutAreaCode }, "time DESC;");
			if (cursor != null)
			{
				if (cursor.moveToNext())
				{
					String foundName = cursor.getString(0);
					if (Tools.isNotEmpty(foundName) && !Tools.isPhonenumberWithBraces(foundName))
						name = foundName;
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.lookup",e);
		}

		Log.d("CallsListDatabase.lookup: name = " + name);
		return name;
	}

	/**
	 * Returns the earliest and latest stored time of a box as two calendars, or null. For boxId -1
	 * the selection becomes "-1=CAST(? AS INTEGER)" with the argument "-1", which is always true,
	 * so all boxes are covered while the same placeholder is kept. With no rows the aggregates are
	 * null, parsing throws, and the result stays null.
	 */
	public Calendar[] callsListRange(ContentResolver contentResolver, int boxId)
	{
		Calendar[] result = null;
		Log.d("CallsListDatabase.callsListRange: boxId = " + boxId);

		try
		{
			String selection;
			if (boxId == -1)
				selection = boxId + "=CAST(? AS INTEGER)";
			else
				selection = "boxid=?";
			String[] selectionArgs = new String[] { String.valueOf(boxId) };
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "MIN(time) AS firstentry", "MAX(time) AS lastentry" }, selection, selectionArgs, null);
			Calendar first = Calendar.getInstance();
			Calendar last = Calendar.getInstance();

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// Parses with HH in the default time zone, so the calendars carry local time.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try
					{
						first.setTime(format.parse(cursor.getString(cursor.getColumnIndex("firstentry"))));
						last.setTime(format.parse(cursor.getString(cursor.getColumnIndex("lastentry"))));
						result = new Calendar[] { first, last };
					}
					catch (ParseException e)
					{
						// zu ignorieren
					}
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.callsListRange.Exception: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Builds the WHERE text for the main list by joining these parts with AND: box, search text,
	 * selected types, deleted and marked flags, hidden callers, unknown callers and own numbers.
	 * Each part that does not filter is written as 1=1, so the joins stay valid. Box -1 becomes
	 * "-1=-1", which holds for every row. The tail closes a parenthesis and appends a GROUP BY on
	 * box, call id and line joined into one key, then reopens a parenthesis for the text that
	 * follows.
	 */
	public String callsListSelection(Context context, int boxId, String filterPhonenumver, boolean[] filterTypes)
	{
		String selection = "";
		String boxIdColumn = (boxId == -1) ? boxId + "" : "boxid";

		// boxId selektieren oder alle
		selection = boxIdColumn + "=" + boxId;

		// suchtext selektieren
		String selectionPhonenumer;
		if (Tools.isNotEmpty(filterPhonenumver))
		{
			String filterTmp = filterPhonenumver;
			// A search that looks like a phone number is cleaned before matching the number
			// column, while the name column is matched against the raw text. Double quotes are
			// doubled so the value stays inside its SQL string literal.
			if (Tools.isPhonenumber(filterTmp))
			{
				filterTmp = Tools.cleanPhonenumber(filterTmp);
			}
			selectionPhonenumer = "(UPPER(name) LIKE \"%" + filterPhonenumver.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "%\" OR UPPER (phonenumber) LIKE \"%" + filterTmp.replace("\"", "\"\"") + "%\")";
		}
		else
		{
			selectionPhonenumer = "1=1";
		}

		// Typ auswaehlen, der anzuzeigen ist
		String selectionFilter = "";
		if (filterTypes != null)
		{
			// Array index i selects type i + 1; for example, {true, false, true} gives "type IN
			// (1,3)". With nothing selected the condition is 1=0 and no rows match.
			for (int i = 0; i < filterTypes.length; i++)
			{
				if (filterTypes[i])
				{
					selectionFilter += (i + 1) + ",";
				}
			}
		}

		String selectionFilterTypes;
		if (selectionFilter.length() > 0)
		{
			selectionFilterTypes = "type IN (" + selectionFilter.substring(0, selectionFilter.length() - 1) + ")";
		}
		else
		{
			selectionFilterTypes = "1=0";
		}

		// geloeschte noch anzeigen oder nicht?
		String selectionTypeDeleted;
		// Index 3 of the same array also decides whether rows flagged deleted show, and index 11
		// below decides whether marked rows show.
		if (!filterTypes[3])
		{
			selectionTypeDeleted = "deleted!=1";
		}
		else
		{
			selectionTypeDeleted = "1=1";
		}

		// erledigte noch anzeigen, oder nicht?
		String selectionTypeDone;
		if (!filterTypes[11])
		{
			selectionTypeDone = "marked!=1";
		}
		else
		{
			selectionTypeDone = "1=1";
		}

		// ausgeblendete Anrufer noch anzeigen, oder nicht?
		// sollen alle angezeigt werden?
		Set<Integer> boxIds = new HashSet<Integer>();
		// With boxId -1, every box in BoxChoose's set is filtered by its own settings.
		if (boxId == -1)
		{
			boxIds.addAll(BoxChoose.getBoxIdSet(context));
		}
		else
		{
			boxIds.add(boxId);
		}

		List<String> hiddencallerSelections = new ArrayList<String>();
		// For each box, hidden callers from its setting become extended numbers built with that
		// box's country and area codes. A number ending in * becomes NOT LIKE with % in place of
		// the star; other numbers go into one NOT IN list. Each box's part reads "(boxid=N ...)"
		// and the parts are ORed, so each row is checked only against its own box's list.
		for (Integer boxId_ : boxIds)
		{
			List<String> normalPhonenumberList = new ArrayList<String>();
			List<String> wildCardPhonenumberList = new ArrayList<String>();
			String settingString;
			settingString = Settings.getPreference(context, boxId_, "hiddenCallers", "");
			if (Tools.isNotEmpty(settingString))
			{
				ContactList contacts = new ContactList(settingString);
				String countryCode = Settings.getPreference(context, boxId_, "countrycode", "");
				String areaCode = Settings.getPreference(context, boxId_, "areacode", "");
				for (Contact c : contacts)
				{
					String phonenumber = c.getPhonenumber();
					if (Tools.isNotEmpty(phonenumber))
					{
						String extendedPhonenumber = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
						if (Tools.isNotEmpty(extendedPhonenumber))
						{
							if (extendedPhonenumber.endsWith("*"))
								wildCardPhonenumberList.add(extendedPhonenumber);
							else
								normalPhonenumberList.add(extendedPhonenumber);
						}
					}
				}
			}

			if (!normalPhonenumberList.isEmpty() || !wildCardPhonenumberList.isEmpty())
			{
				String normalPhonenumberListSelect = "";
				if (!normalPhonenumberList.isEmpty())
				{
					normalPhonenumberListSelect = " AND extendedphonenumber NOT IN (" + Tools.implode(normalPhonenumberList, ",", "\"") + ")";
				}
				StringBuilder wildCardPhonenumberListSelect = new StringBuilder();

				if (!wildCardPhonenumberList.isEmpty())
				{
					for (String s : wildCardPhonenumberList)
					{
						wildCardPhonenumberListSelect.append(" AND extendedphonenumber NOT LIKE ");
						wildCardPhonenumberListSelect.append("\"" + s.substring(0, s.length() - 1) + "%\"");
					}
				}
				hiddencallerSelections.add("(boxid=" + boxId_ + normalPhonenumberListSelect + wildCardPhonenumberListSelect.toString() + ")");
			}
			else
			{
				hiddencallerSelections.add("(boxid=" + boxId_ + ")");
			}
		}

		String selectionHiddenCallers;
		if (hiddencallerSelections.isEmpty())
		{
			selectionHiddenCallers = "1=1";
		}
		else
		{
			selectionHiddenCallers = "(" + Tools.implode(hiddencallerSelections, " OR ") + ")";
		}

		// unbekannte anrufer anzeigen, ja oder nein?
		List<String> unknownCallerSelections = new ArrayList<String>();
		// A box with hideUnknownCallers set keeps only rows with a non-empty number.
		for (Integer boxId_ : boxIds)
		{
			if (Settings.getPreference(context, boxId_, "hideUnknownCallers", false))
			{
				unknownCallerSelections.add("(boxid=" + boxId_ + " AND LENGTH(phonenumber)>0)");
			}
			else
			{
				unknownCallerSelections.add("(boxid=" + boxId_ + ")");
			}
		}

		String selectionHideUnknownCallers;
		if (unknownCallerSelections.isEmpty())
		{
			selectionHideUnknownCallers = "1=1";
		}
		else
		{
			selectionHideUnknownCallers = "(" + Tools.implode(unknownCallerSelections, " OR ") + ")";
		}

		// eigene rufnummern filtern
		String selectionHideOwnphonenumbers = "";
		// Own-number filters come from a preferences file whose name carries the box id as a
		// suffix, except box 0, which uses the bare name. Each key filterownphonenumber_X whose
		// value is false excludes rows with own number X. The value is cast to Boolean, so such
		// keys must hold booleans.
		SharedPreferences settings = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Context.MODE_MULTI_PROCESS);
		Map<String, ?> allrinputs = settings.getAll();
		String filterOP = "";

		for (String key : allrinputs.keySet())
		{
			if (key.startsWith("filterownphonenumber_"))
			{
				String ownPhonenumber = key.replace("filterownphonenumber_", "");

				if (!(Boolean) allrinputs.get(key))
				{
					filterOP += "\"" + ownPhonenumber + "\",";
				}
			}
		}
		if (filterOP.length() > 0)
		{
			selectionHideOwnphonenumbers = "ownphonenumber NOT IN (" + filterOP.substring(0, filterOP.length() - 1) + ")";
		}
		else
		{
			selectionHideOwnphonenumbers = "1=1";
		}

		selection += " AND " + selectionPhonenumer + " AND " + selectionFilterTypes + " AND " + selectionTypeDeleted + " AND " + selectionTypeDone + " AND " + selectionHiddenCallers + " AND " + selectionHideUnknownCallers + " AND " + selectionHideOwnphonenumbers + ") GROUP BY (boxid || \"_\" || callid || \"_\" || line";

		Log.d("CallsListDatabase.callsListSelection: result = " + selection);
		return selection;
	}

	/**
	 * Maps the sort constant to ORDER BY text, using time DESC for unknown values, and appends
	 * LIMIT only when limit is positive. For example, TIME_ASCENDING with limit 50 gives "time
	 * ASC,name ASC LIMIT 50". With a search text and a new enough SQLite, the sum of the text's
	 * match positions in name and number goes first as the leading sort key.
	 */
	public String callsListOrderAndLimit(int sortOrder, int limit, String filterPhonenumver)
	{
		String order;

		switch (sortOrder)
		{
			case CallsListEntry.TYPE_ASCENDING:
				order = "type ASC,time DESC";
				break;
			case CallsListEntry.TYPE_DESCENDING:
				order = "type DESC,time DESC";
				break;
			case CallsListEntry.TIME_DESCENDING:
				order = "time DESC,name ASC";
				break;
			case CallsListEntry.TIME_ASCENDING:
				order = "time ASC,name ASC";
				break;
			case CallsListEntry.NAME_ASCENDING:
				order = "name COLLATE LOCALIZED ASC,extendedphonenumber ASC";
				break;
			case CallsListEntry.NAME_DESCENDING:
				order = "name COLLATE LOCALIZED DESC,extendedphonenumber DESC";
				break;
			case CallsListEntry.PHONENUMBER_ASCENDING:
				order = "extendedphonenumber ASC,time DESC";
				break;
			case CallsListEntry.PHONENUMBER_DESCENDING:
				order = "extendedphonenumber DESC,time DESC";
				break;
			default:
				order = "time DESC";
				break;
		}

		String column = "";

		if (Tools.isNotEmpty(filterPhonenumver))
		{
			String sqliteVersion = Tools.getSQLiteVersion();
			Log.d("Phonebook.buildCursor: sqliteVersion = " + sqliteVersion);

			// INSTR is only used on SQLite versions above 3.7.15
			if (sqliteVersion != null && compareVersions(sqliteVersion, "3.7.15") > 0)
			{
				String filterUpper = filterPhonenumver.toUpperCase(Locale.getDefault()).replace("\"", "\"\"");
				column = "INSTR(UPPER(name),\"" + filterUpper + "\")" + " + " + "INSTR(UPPER(phonenumber),\"" + filterUpper + "\")" + " ,";
			}
		}

		order = column + (limit > 0 ? order + " LIMIT " + limit : order);

		Log.d("CallsListDatabase.callsListOrderAndLimit: result = " + order);

		return order;
	}

	/**
	 * Compares dotted version strings part by part as integers. Each part keeps only its leading
	 * digits, and a missing or non-numeric part counts as 0. For example, "3.8.10" against
	 * "3.7.15" compares 3 with 3, then 8 with 7, and returns 1; "3.7" against "3.7.0" returns 0.
	 */
	private static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			String sa = i < pa.length ? pa[i].replaceAll("\\D.*$", "") : "";
			String sb = i < pb.length ? pb[i].replaceAll("\\D.*$", "") : "";
			int va = sa.isEmpty() ? 0 : Integer.parseInt(sa);
			int vb = sb.isEmpty() ? 0 : Integer.parseInt(sb);
			if (va != vb)
				return va < vb ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Runs the main list query from the two builders above. Returns an open cursor for the caller
	 * to close, or null on error.
	 */
	public Cursor load(ContentResolver resolver, Context context, int boxId, String filterPhonenumber, boolean[] filterTypes, int sortOrder, int limit)
	{
		Cursor cursor = null;

		try
		{
			cursor = resolver.query(CallsListColumns.CONTENT_URI, null, callsListSelection(context, boxId, filterPhonenumber, filterTypes), null, callsListOrderAndLimit(sortOrder, limit, filterPhonenumber));
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.load.Exception: " + e.getMessage());
		}

		Log.d("CallsListDatabase.load: ENDE");
		return cursor;
	}

	/**
	 * Returns the newest limit rows of a box, or of all boxes for -1, as entries. SQLite returns
	 * no rows for LIMIT 0 and treats a negative limit as no limit. On error, the entries read so
	 * far are returned.
	 */
	public CallsListArray loadNewest(ContentResolver contentResolver, int boxId, int limit)
	{
		CallsListArray entries = new CallsListArray();

		Log.d("CallsListDatabase.load: boxId = " + boxId + ", limit = " + limit);

		String selection = (boxId == -1) ? "" : ("boxid=" + boxId);

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, selection, null, "time DESC LIMIT " + limit + ";");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					CallsListEntry entry = new CallsListEntry(cursor);
					entries.add(entry);
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.load: " + e.getMessage());
		}

		return entries;
	}

	public CallsListArray loadAll(ContentResolver contentResolver, int boxId)
	{
		// A null type array leaves out the type condition, so every row of the box is read.
		return loadByType(contentResolver, boxId, null);
	}

	/**
	 * Builds the selection from optional parts: the box when it is not -1, and the type list when
	 * it is non-empty. For example, box 2 and types {5,6} give "boxid=2 AND type IN (5,6)". With
	 * neither part the selection is empty and every row is read.
	 */
	public CallsListArray loadByType(ContentResolver contentResolver, int boxId, int[] type)
	{
		CallsListArray entries = new CallsListArray();

		Log.d("CallsListDatabase.loadAll: boxId = " + boxId + ", types = " + Tools.arrayToString(type));

		String selection = "";

		if (boxId != -1)
		{
			selection = "boxid=" + boxId;
		}

		if (type != null && type.length > 0)
		{
			selection += (Tools.isNotEmpty(selection) ? " AND " : "") + "type IN (" + Tools.implode(type, ",") + ")";
		}

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, selection, null, null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					CallsListEntry entry = new CallsListEntry(cursor);
					entries.add(entry);
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.loadAll",e);
		}

		return entries;
	}

	/**
	 * Uses the same composition with ids in place of types, so a null or empty id array reads the
	 * whole box rather than nothing.
	 */
	public CallsListArray load(ContentResolver contentResolver, int boxId, long[] ids)
	{
		CallsListArray entries = new CallsListArray();

		Log.d("CallsListDatabase.load: boxId = " + boxId + ", ids = " + Tools.arrayToString(ids));

		String selection = "";

		if (boxId != -1)
		{
			selection = "boxid=" + boxId;
		}

		if (ids != null && ids.length > 0)
		{
			selection += (Tools.isNotEmpty(selection) ? " AND " : "") + "_id IN (" + Tools.implode(ids, ",") + ")";
		}

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, selection, null, null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					CallsListEntry entry = new CallsListEntry(cursor);
					entries.add(entry);
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.load",e);
		}

		return entries;
	}

	/**
	 * Returns the distinct non-empty own numbers of a box, or of all boxes for -1 via the same
	 * CAST comparison as callsListRange. The selection text appends a GROUP BY ownphonenumber
	 * after its closing parenthesis, and rows come sorted by number. The LinkedHashSet drops
	 * empties and repeats while keeping that order.
	 */
	public List<String> ownPhonenumbersList(Context context, int boxId)
	{
		Log.d("CallsListDatabase.ownPhonenumbersList: boxId =  " + boxId);

		String boxIdColumn = (boxId == -1) ? String.valueOf(boxId) : "boxid";

		LinkedHashSet<String> eigeneNummern = new LinkedHashSet<String>();

		try
		{
			Cursor cursor = context.getContentResolver().query(CallsListColumns.CONTENT_URI, new String[] { "ownphonenumber" }, boxIdColumn + " =CAST(? AS INTEGER)) GROUP BY (ownphonenumber", new String[] { String.valueOf(boxId) }, "ownphonenumber");
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String ownPhonenumber = cursor.getString(cursor.getColumnIndex("ownphonenumber"));
					Log.d("CallsListDatabase.ownPhonenumbersList: ownPhonenumber =  " + ownPhonenumber);
					if (Tools.isNotEmpty(ownPhonenumber))
					{
						eigeneNummern.add(ownPhonenumber);
					}
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.ownPhonenumbersList",e);
		}

		Log.d("CallsListDatabase.ownPhonenumbersList: result =  " + eigeneNummern);
		return new ArrayList<String>(eigeneNummern);
	}

	/**
	 * Returns the same numbers as an array, or null rather than an empty array when there are
	 * none.
	 */
	public CharSequence[] ownPhonenumbersArray(Context context, int boxId)
	{
		List<String> eigeneNummern = ownPhonenumbersList(context, boxId);

		if (!eigeneNummern.isEmpty())
		{
			CharSequence[] ownphonenumbers = new CharSequence[eigeneNummern.size()];
			eigeneNummern.toArray(ownphonenumbers);
			return ownphonenumbers;
		}

		return null;
	}

	/**
	 * Returns the non-empty numbers of one box, sorted, with a GROUP BY on the number appended
	 * through the selection text. Returns an empty list on error.
	 */
	public List<String> getPhonenumbers(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.getPhonenumbers: boxId =  " + boxId);

		List<String> entries = new ArrayList<String>();

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "phonenumber" }, "boxid =? AND phonenumber IS NOT NULL AND LENGTH(phonenumber)>0) GROUP BY (phonenumber", new String[] { "" + boxId }, "phonenumber");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					entries.add(cursor.getString(cursor.getColumnIndex("phonenumber")));
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.getPhonenumbers.Exception: " + e.getMessage());
		}

		return entries;
	}

	/**
	 * Returns the extended numbers of the given rows within one box, grouped by value. The list is
	 * empty for null or empty ids and on error.
	 */
	public List<String> getExtendedPhonenumbers(ContentResolver contentResolver, int boxId, List<Long> idList)
	{
		Log.d("CallsListDatabase.getExtendedPhonenumbers: boxId = " + boxId + ", idList = " + idList);

		List<String> entries = new ArrayList<String>();

		if (idList != null && !idList.isEmpty())
		{
			String ids = Tools.implode(idList, ",");

			Log.d("CallsListDatabase.getExtendedPhonenumbers: ids = " + ids);

			try
			{
				Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "extendedphonenumber" }, "boxid=" + boxId + " AND _id IN (" + ids + ")) GROUP BY (extendedphonenumber", null, null);

				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						entries.add(cursor.getString(0));
					}

					cursor.close();
				}
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.getExtendedPhonenumbers",e);
			}
		}

		return entries;
	}

	/**
	 * Returns the numbers of the box whose rows still lack a name and are not flagged
	 * reverselookuped, grouped by number. Returns null, not an empty array, when there are none.
	 */
	public String[] getPhonenumbersForReverseLookup(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.getPhonenumbersForReverseLookup: boxId =  " + boxId);

		String[] phonenumbers = null;
		List<String> entries = new ArrayList<String>();

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "phonenumber" }, "boxid =? AND phonenumber IS NOT NULL AND LENGTH(phonenumber)>0 AND (name IS NULL OR LENGTH(name)=0) AND reverselookuped!=1) GROUP BY (phonenumber", new String[] { "" + boxId }, "phonenumber");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					entries.add(cursor.getString(cursor.getColumnIndex("phonenumber")));
				}

				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.getPhonenumbersForReverseLookup.Exception: " + e.getMessage());
		}

		if (!entries.isEmpty())
		{
			phonenumbers = new String[entries.size()];
			entries.toArray(phonenumbers);
		}

		return phonenumbers;
	}

	/**
	 * Counts unread rows of one box, or of all boxes for -1. Returns -1 when the query fails or
	 * returns no row.
	 */
	public int countUnread(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.countUnread: boxId = " + boxId);
		int count = -1;
		String where = boxId == -1 ? "1=1" : "boxid=" + boxId;

		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "COUNT(*) AS ANZAHL" }, where + " AND unread=1", null, null);
			if (cursor != null)
			{
				if (cursor.moveToNext())
				{
					count = cursor.getInt(cursor.getColumnIndex("ANZAHL"));
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.countUnread.Exception.Exception: " + e.getMessage());
		}

		return count;
	}

	/**
	 * Returns the unread rows, newest first, as entries; boxId -1 covers all boxes.
	 */
	public CallsListArray loadUnread(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.loadUnread: boxId = " + boxId);
		String where = (boxId == -1) ? "1=1" : "boxid=" + boxId;

		CallsListArray list = new CallsListArray();
		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, null, where + " AND unread=1", null, "time DESC");
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					list.add(new CallsListEntry(cursor));
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.loadUnread: " + e);
		}

		return list;
	}

	/**
	 * Clears unread and sets notified on every row of the box; for -1 the empty selection updates
	 * all rows. Returns -1 on error.
	 */
	public int setAllReadAndNotified(ContentResolver contentResolver, int boxid)
	{
		Log.d("CallsListDatabase.setAllReadAndNotified: boxId = " + boxid);
		int count = -1;
		String where = boxid == -1 ? "" : "boxid=" + boxid;
		ContentValues values = new ContentValues();

		values.put("unread", false);
		values.put("notified", true);

		try
		{
			count = contentResolver.update(CallsListColumns.CONTENT_URI, values, where, null);
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.setAllReadAndNotified.Exception: " + e.getMessage());
		}

		return count;
	}

	/**
	 * Returns an open cursor over type 8 rows, newest first, which the caller must close; null on
	 * error.
	 */
	public Cursor loadCallMonitorToCursor(ContentResolver contentResolver, int boxid)
	{
		Log.d("CallsListDatabase.loadCallMonitorToCursor: boxId = " + boxid);

		Cursor c = null;
		String where = boxid == -1 ? "1=1" : "boxid=" + boxid;

		try
		{
			c = contentResolver.query(CallsListColumns.CONTENT_URI, null, where + " AND type=8", null, "time DESC");
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.loadCallMonitorToCursor.Exception: " + e.getMessage());
		}

		return c;
	}

	/**
	 * Materialises that cursor into entries and closes it; the result is empty when no cursor came
	 * back.
	 */
	public CallsListArray loadCallMonitor(ContentResolver contentResolver, int boxId)
	{
		Log.d("CallsListDatabase.loadCallMonitor: boxId = " + boxId);

		Cursor c = loadCallMonitorToCursor(contentResolver, boxId);

		CallsListArray calls = new CallsListArray();
		if (c != null)
		{
			while (c.moveToNext())
			{
				CallsListEntry entry = new CallsListEntry(c);
				calls.add(entry);
			}

			c.close();
		}

		return calls;
	}

	/**
	 * Returns {deleted count, marked count} among the given ids, each counting rows whose flag is
	 * above 0. Both stay 0 for a null or empty list, or when a query fails.
	 */
	public int[] getCheckedAndDeletedAndMarkedCount(ContentResolver contentResolver, List<Long> idList)
	{
		Log.d("CallsListDatabase.getCheckedAndDeletedAndMarkedCount");

		int[] result = new int[2];

		if (idList != null && !idList.isEmpty())
		{
			String idList_ = Tools.implode(idList, ",");

			try
			{
				// deleted
				Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "COUNT(*) AS C" }, "_id IN (" + idList_ + ") AND deleted>0", null, null);
				if (cursor != null)
				{
					if (cursor.getCount() > 0 && cursor.moveToFirst())
					{
						result[0] = cursor.getInt(0);
					}
					cursor.close();
				}

				// mark
				Cursor markedCursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "COUNT(*) AS C" }, "_id IN (" + idList_ + ") AND marked>0", null, null);
				if (markedCursor != null)
				{
					if (markedCursor.getCount() > 0 && markedCursor.moveToFirst())
					{
						result[1] = markedCursor.getInt(0);
					}
					markedCursor.close();
				}
			}
			catch (Exception e)
			{
				Log.w("CallsListDatabase.getCheckedAndDeletedAndMarkedCount.Exception: " + Tools.stackTraceToString(e));
			}
		}

		return result;
	}

	/**
	 * Links stored type 5 rows to voice messages. Each row's time text is parsed to milliseconds
	 * in the US locale and default time zone, and the message with that exact time is looked up. A
	 * matching message receives the row id and, when one is stored, the transcript. Returns how
	 * many messages matched; a parse error ends the scan through the catch and returns the count
	 * reached so far.
	 */
	public int completeIdsAndVoiceMessages(ContentResolver contentResolver, int boxid, VoiceMessageList entries)
	{
		Log.d("CallsListDatabase.completeIdsAndVoiceMessages: boxId =  " + boxid);
		int countChanged = 0;
		try
		{
			Cursor cursor = contentResolver.query(CallsListColumns.CONTENT_URI, new String[] { "_id", "time", "voicetranscript" }, "boxid =? AND type=?", new String[] { String.valueOf(boxid), String.valueOf(5) }, "time DESC");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String timeString = cursor.getString(cursor.getColumnIndex("time"));
					String voiceTranscript = cursor.getString(cursor.getColumnIndex("voicetranscript"));

					if (Tools.isNotEmpty(timeString))
					{
						long dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timeString).getTime();

						Log.d("CallsListDatabase.completeIdsAndVoiceMessages: time =  " + timeString + ", dateTime = " + dateTime + ", voiceTranscript = " + voiceTranscript);

						VoiceMessage entry = entries.findByDateTime(dateTime);
						if (entry != null)
						{
							entry.setCallsListId(id);
							if (Tools.isNotEmpty(voiceTranscript))
							{
								entry.setVoiceTranscript(voiceTranscript);
							}
							countChanged++;
						}
					}
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.w("CallsListDatabase.completeVoiceMessages",e);
		}

		Log.d("CallsListDatabase.completeVoiceMessages: result =  " + countChanged);
		return countChanged;
	}
}
