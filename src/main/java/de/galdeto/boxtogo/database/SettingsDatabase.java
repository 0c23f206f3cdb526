package de.galdeto.boxtogo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.SettingsColumns;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class SettingsDatabase {

	/**
	 * Single shared instance. The private constructor prevents others from being created.
	 */
	private static final SettingsDatabase instance = new SettingsDatabase();
	
	/**
	 * Used as the default list separator on write. It is regex-quoted on read.
	 */
	final String SEPARATOR = "|";
	
	private SettingsDatabase() {
		
	}
	
	public static SettingsDatabase getInstance () {
		return instance;
	}
	
	/**
	 * puts a value into settings
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return true, if successful
	 */
	public boolean put(ContentResolver cr, int boxId, String key, String value) {
		boolean success = true;
		
		// An existing row is detected by get returning non-null. A failed lookup also yields null
		// and leads to an insert.
		String currentValue = get(cr, boxId, key, null);
		try {
			if (currentValue == null) {
				// insert
				ContentValues cv = new ContentValues();
				cv.put("boxid", boxId);
				cv.put("key", key);
				cv.put("value", value);
				cr.insert(SettingsColumns.CONTENT_URI, cv);
			} else {
				// update
				ContentValues cv = new ContentValues();
				cv.put("value", value );
				// The int boxId is passed as a string because selection arguments are always
				// strings.
				cr.update( SettingsColumns.CONTENT_URI, cv, "boxid=? AND key=?", new String[] { boxId + "", key } );
			}
		} catch (Exception e) {
			// All failures are logged and reported as false. No exception reaches the caller.
			Log.w("SettingsDatabase.put", e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * puts a integer into settings
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return true, if successful
	 */
	public boolean put(ContentResolver cr, int boxId, String key, int value)
	{
		return put(cr, boxId, key, String.valueOf(value));
	}
	
	/**
	 * puts a long value into settings
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return true, if successful
	 */
	public boolean put(ContentResolver cr, int boxId, String key, long value)
	{
		return put(cr, boxId, key, String.valueOf(value));
	}
	
	/**
	 * puts a float value into settings
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return true, if successful
	 */
	public boolean put(ContentResolver cr, int boxId, String key, float value)
	{
		return put(cr, boxId, key, String.valueOf(value));
	}
	
	/**
	 * puts a boolean value into settings
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return true, if successful
	 */
	public boolean put(ContentResolver cr, int boxId, String key, boolean value)
	{
		return put(cr, boxId, key, String.valueOf(value));
	}
	
	/**
	 * puts a String[] into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean put(ContentResolver cr, int boxId, String key,
			String[] value) {
		// Tools.implode joins the elements with SEPARATOR, so an element that itself contains "|"
		// comes back split into several entries.
		return put(cr, boxId, key, Tools.implode(value, SEPARATOR));
	}

	/**
	 * puts a list of strings into settings. The list will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean put(ContentResolver cr, int boxId, String key,
			List<String> value) {
		return put(cr, boxId, key, Tools.implode(value, SEPARATOR));
	}
	
	/**
	 * puts a list of strings into settings. The list will be seperated with the given
	 * separator string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @param separator
	 * @return
	 */
	public boolean put(ContentResolver cr, int boxId, String key,
			List<String> value, String separator) {
		return put(cr, boxId, key, Tools.implode(value, separator));
	}
	
	/**
	 * puts a list of boolean values into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean putBooleanList(ContentResolver cr, int boxId, String key,
			List<Boolean> value) {
		return put(cr, boxId, key, Tools.implode(value, SEPARATOR));
	}
	
	/**
	 * puts a array of boolean values into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean putBooleanArray(ContentResolver cr, int boxId, String key,
			boolean[] value) {
		String tmpStr = "";
		for (boolean b : value) {
			// Every element is followed by the separator, so {true, false} is stored as
			// "true|false|". On reading, split drops the trailing empty string and two entries
			// come back.
			tmpStr += b + SEPARATOR;
		}
		return put(cr, boxId, key, tmpStr);
	}

	/**
	 * puts a Map<Integer,String> into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean putIntegerStringMap(ContentResolver cr, int boxId, String key,
			SortedMap<Integer, String> value) {
		List<String> keyValueList = new ArrayList<String>();
		// SortedMap iteration gives ascending keys, so {2:"b", 1:"a"} is stored as "1|a|2|b".
		for(Map.Entry<Integer, String> entry : value.entrySet()) {
			keyValueList.add(String.valueOf(entry.getKey()));
			keyValueList.add(entry.getValue());
		}
		return put(cr, boxId, key, keyValueList);
	}
	
	/**
	 * puts a Map<Integer,Boolean> into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean putIntegerBooleanMap(ContentResolver cr, int boxId, String key,
			SortedMap<Integer, Boolean> value) {
		List<String> keyValueList = new ArrayList<String>();
		// Booleans are written with String.valueOf, giving "true" or "false". getIntegerBooleanMap
		// reads them back with Boolean.parseBoolean.
		for(Map.Entry<Integer, Boolean> entry : value.entrySet()) {
			keyValueList.add(String.valueOf(entry.getKey()));
			keyValueList.add(String.valueOf(entry.getValue()));
		}
		return put(cr, boxId, key, keyValueList);
	}
	
	/**
	 * puts a Map<String,String> into settings. The array will be seperated with the
	 * given separator string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @param alternateSeparator
	 * @return
	 */
	public boolean putStringStringMap(ContentResolver cr, int boxId, String key,
			SortedMap<String, String> value, String alternateSeparator) {
		List<String> keyValueList = new ArrayList<String>();
		for(Map.Entry<String, String> entry : value.entrySet()) {
			keyValueList.add(entry.getKey());
			keyValueList.add(entry.getValue());
		}
		// Writes the pairs flattened as key, value, ... with the given separator. It must be read
		// with getStringStringMap using the same separator.
		return put(cr, boxId, key, keyValueList, alternateSeparator);
	}

	/**
	 * puts a Map<String,String> into settings. The array will be seperated with the
	 * SEPERATOR string
	 * 
	 * @param boxId
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean putStringStringMap(ContentResolver cr, int boxId, String key,
			SortedMap<String, String> value) {
		return putStringStringMap(cr, boxId, key, value, SEPARATOR);
	}
	
	/**
	 * checks if this key exists
	 * 
	 * @param cr ContentResolver of the application
	 * @param boxId ID of the Settings
	 * @param key Key of the Settings
	 */
	public boolean keyExists(ContentResolver cr, int boxId, String key) {
		boolean exists = false;
		
		try {
			Cursor c = cr.query(SettingsColumns.CONTENT_URI, null, "boxid=? AND key=?", new String[] { boxId + "", key }, null);
			if (c != null) {
				// Any matching row counts, regardless of its value.
				if (c.getCount() > 0) exists = true;
				c.close();
			}
		} catch (Exception e) {
			Log.w("SettingsDatabase.get", e);
		}
		return exists;		
	}
	
	/**
	 * gets the entry with the given boxId and key
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 *            Returns this default value if no entry is stored in the
	 *            settings
	 * @return the stored String in settings or the defaultValue if no entry for
	 *         this boxId and key pair exists in the settings
	 */
	public String get(ContentResolver cr, int boxId, String key, String defaultValue) {
		String tmpValue = defaultValue;
		
		try {
			Cursor c = cr.query(SettingsColumns.CONTENT_URI, null, "boxid=? AND key=?", new String[] { boxId + "", key }, null);
			// Only the first matching row is read. A missing row, a null cursor or any query
			// exception all leave defaultValue in place.
			if (c != null) {
				if (c.moveToNext()) {
					tmpValue = c.getString(c.getColumnIndex("value"));
				}
				
				c.close();
			}
		} catch (Exception e) {
			Log.w("SettingsDatabase.get", e);
		}

		return tmpValue;
	}
	
	/**
	 * gets the entry with the given boxId and key
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public int getInt(ContentResolver cr, int boxId, String key, int defaultValue) {
		int result = defaultValue;
		// The default is passed as a string so a missing key parses back to the same number. A
		// stored value that fails to parse also leaves the default.
		String tmpValue = get(cr, boxId, key, String.valueOf(defaultValue));
		try {
			result = Integer.parseInt(tmpValue);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * gets the entry with the given boxId and key
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public long getLong(ContentResolver cr, int boxId, String key, long defaultValue) {
		long result = defaultValue;
		String tmpValue = get(cr, boxId, key, String.valueOf(defaultValue));
		try {
			// A stored value that is not a valid long leaves the default.
			result = Long.parseLong(tmpValue);
		} catch (Exception e) {
		}
		return result;
	}
	
	
	
	/**
	 * gets the entry with the given boxId and key
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public float getFloat(ContentResolver cr, int boxId, String key, float defaultValue) {
		float result = defaultValue;
		String tmpValue = get(cr, boxId, key, String.valueOf(defaultValue));
		try {
			// A stored value that is not a valid float leaves the default.
			result = Float.parseFloat(tmpValue);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * gets the entry with the given boxId and key
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public boolean getBoolean(ContentResolver cr, int boxId, String key, boolean defaultValue) {
		boolean result = defaultValue;
		String tmpValue = get(cr, boxId, key, String.valueOf(defaultValue));
		try {
			// parseBoolean never throws. Any stored text other than "true" (case-insensitive)
			// gives false rather than the default.
			result = Boolean.parseBoolean(tmpValue);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * returns the stored list of strings.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @param alternateSeparator
	 * @return list of strings
	 */
	public List<String> getStringList(ContentResolver cr, int boxId, String key, List<String> defaultValue, String alternateSeparator) {
		String tmpValue = get(cr, boxId, key, null);
		List<String> settingValues = null;
		// A missing or empty stored value returns defaultValue. defaultValue is also used if
		// split throws.
		if (tmpValue == null || tmpValue.length() == 0) return defaultValue;

		try {
			// The separator is quoted because "|" is the regex alternation sign. Unquoted, split
			// would cut between every character.
			settingValues = new ArrayList<String>(Arrays.asList(tmpValue.split(Pattern.quote(alternateSeparator))));
		} catch (Exception e) {
			settingValues = defaultValue;
		}

		return settingValues;
	}
	
	/**
	 * returns the stored list of strings.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return list of strings
	 */
	public List<String> getStringList(ContentResolver cr, int boxId, String key, List<String> defaultValue) {
		return getStringList(cr, boxId, key, defaultValue, SEPARATOR);
	}
	
	/**
	 * returns the stored list of booleans.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return list of booleans
	 */
	public List<Boolean> getBooleanList(ContentResolver cr, int boxId, String key, List<Boolean> defaultValue) {
		List<String> settingValues = getStringList(cr, boxId, key, null);

		// An empty or missing list falls back to defaultValue.
		if (settingValues != null && settingValues.size() > 0) {
			List<Boolean> returnValues = new ArrayList<Boolean>();
			for (int i = 0; i < settingValues.size(); i++) {
				// Only "1" and "true" count as true. Any other entry, including "TRUE", becomes
				// false.
				returnValues.add(settingValues.get(i).equals("1") || settingValues.get(i).equals("true"));
			}
			return returnValues;
		}

		return defaultValue;
	}
	
	/**
	 * returns the stored array of booleans.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return array of booleans
	 */
	public boolean[] getBooleanArray(ContentResolver cr, int boxId, String key, boolean[] defaultValue) {
		List<Boolean> settingValues = getBooleanList(cr, boxId, key, null);

		if (settingValues != null && settingValues.size() > 0) {
			
			return Tools.BooleanListToArray(settingValues);
		}

		return defaultValue;
	}

	/**
	 * returns the stored map Integer,String.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return map of Integer,String
	 */
	public SortedMap<Integer, String> getIntegerStringMap(ContentResolver cr, int boxId, String key, SortedMap<Integer, String> defaultValue) {
		List<String> keyValueList = getStringList(cr, boxId, key, null);
		// A missing or empty entry returns defaultValue.
		if (keyValueList == null) return defaultValue;
		
		try {
			SortedMap<Integer, String> settingValue = new TreeMap<Integer, String>();
			Enumeration<String> keyValues = Collections.enumeration(keyValueList);
			// Entries alternate key, value. The list drops a trailing empty value, so a key
			// without a value reads as "". A non-integer key makes parseInt throw, and then
			// defaultValue is returned instead of a partial map.
			while (keyValues.hasMoreElements()) {
				int key1 = Integer.parseInt(keyValues.nextElement());
				String value1 = keyValues.hasMoreElements() ? keyValues.nextElement() : "";
				settingValue.put(key1, value1);
			}
			
			return settingValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * returns the stored map Integer,Boolean.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return map of Integer,Boolean
	 */
	public SortedMap<Integer, Boolean> getIntegerBooleanMap(ContentResolver cr, int boxId, String key, SortedMap<Integer, Boolean> defaultValue) {
		List<String> keyValueList = getStringList(cr, boxId, key, null);
		if (keyValueList == null) return defaultValue;
		
		try {
			SortedMap<Integer, Boolean> settingValue = new TreeMap<Integer, Boolean>();
			Enumeration<String> keyValues = Collections.enumeration(keyValueList);
			while (keyValues.hasMoreElements()) {
				int key1 = Integer.parseInt(keyValues.nextElement());
				Boolean value1 = Boolean.parseBoolean(keyValues.nextElement());
				settingValue.put(key1, value1);
			}
			
			return settingValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * returns the stored map String,String.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @param separator
	 * @return map of String,String
	 */
	public SortedMap<String, String> getStringStringMap(ContentResolver cr, int boxId, String key, SortedMap<String, String> defaultValue, String separator) {
		List<String> keyValueList = getStringList(cr, boxId, key, null, separator);
		if (keyValueList == null) return defaultValue;
		
		try {
			SortedMap<String, String> settingValue = new TreeMap<String, String>();
			Enumeration<String> keyValues = Collections.enumeration(keyValueList);
			while (keyValues.hasMoreElements()) {
				// Java evaluates arguments left to right, so the first nextElement is the key and
				// the second is the value. The list drops a trailing empty value, so a last key
				// without one reads as "".
				settingValue.put(keyValues.nextElement(), keyValues.hasMoreElements() ? keyValues.nextElement() : "");
			}
			
			return settingValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * returns the stored map String,String.
	 * 
	 * @param boxId
	 * @param key
	 * @param defaultValue
	 * @return map of String,String
	 */
	public SortedMap<String, String> getStringStringMap(ContentResolver cr, int boxId, String key, SortedMap<String, String> defaultValue) {
		return getStringStringMap(cr, boxId, key, defaultValue, SEPARATOR);
	}
	
	/**
	 * removes the value for key from para
	 * 
	 * @param boxId
	 * @param key
	 */
	public int remove(ContentResolver cr, int boxId, String key) {
		int deleted = -1;
		try {
			// Returns the number of deleted rows, or -1 if the delete threw.
			deleted = cr.delete(SettingsColumns.CONTENT_URI,  "boxid=? AND key=?", new String[] { boxId + "", key });
		} catch (Exception e) {
			Log.w("SettingsDatabase.remove", e);
		}
		return deleted;
	}
	
	/**
	 * get all keys and values in XML format
	 * @param cr
	 * @param boxId
	 * @return
	 */
	public String toString(ContentResolver cr, int boxId, String[] exceptions, boolean showPasswords) {
		String tmpStr = "";
		Log.d("SettingsDatabase.toString: exceptions = " + Tools.arrayToString(exceptions));
		
		String exceptionsSQL = "";
		if (exceptions != null && exceptions.length > 0) {
			// Each exception key is wrapped in double quotes for the NOT IN list. Keys matching
			// box_ followed by digits are excluded only when an exceptions list is given.
			exceptionsSQL = " AND key NOT IN (" + Tools.implode(exceptions, ",", "\"") + ")";
			exceptionsSQL += " AND key NOT REGEXP \"box_\\d+\"";
		}
		
		try {
			// Rows are sorted by key, so the output order is stable for a given set of keys.
			Cursor c = cr.query(SettingsColumns.CONTENT_URI, null, "boxid=?" + exceptionsSQL, new String[] { String.valueOf(boxId) }, "key");
			if (c != null) {
				while(c.moveToNext()) {
					String key = c.getString(c.getColumnIndex("key"));
					// Unless showPasswords is set, keys listed in BoxChoose.EXPORT_PASSWORDS or
					// starting with "remotecontrol_password_" are exported as "****". The type
					// attribute is always java.lang.String, whatever put overload stored the
					// value.
					tmpStr += "<Setting key=\"" + key + "\" type=\"" + String.class.getName() + "\" value=\"" + (!showPasswords && 
							(Arrays.asList(BoxChoose.EXPORT_PASSWORDS).contains(key) || key.startsWith("remotecontrol_password_")) ? "****" : c.getString(c.getColumnIndex("value"))) + "\"/>\n";
					}
				
				c.close();
			}
		} catch (Exception e) {
			Log.w("SettingsDatabase.toString", e);
		}

		return tmpStr;
	}
	
	/**
	 * deletes all entries in this boxID
	 * @param cr
	 * @param boxId
	 * @return
	 */
	public int deleteAll(ContentResolver cr, int boxId) {
		Log.d("SettingsDatabase.deleteAll: boxId = " + boxId);
		
		int deleted = -1;
		try {
			// Removes every key for this boxId. Returns the row count, or -1 if the delete threw.
			deleted = cr.delete(SettingsColumns.CONTENT_URI,  "boxid=?", new String[] { boxId + "" } );
		} catch (Exception e) {
			Log.w("SSettingsDatabase.deleteAll", e);
		}
		return deleted;
	}

	/**
	 * finds all keys with this beginning
	 * 
	 * @param cr
	 * @param boxId
	 * @param beginning
	 * @return
	 */
	public List<String> findKeys(ContentResolver cr, int boxId, String beginning) {
		List<String> keys = new ArrayList<String>();
		try {
			Cursor c = cr.query(SettingsColumns.CONTENT_URI, null, "boxid=? AND key LIKE ?",
					new String[] { boxId + "", beginning + "%" }, null);
			if (c != null) {
				while(c.moveToNext()) {
					keys.add(c.getString(c.getColumnIndex("key")));
				}
				
				c.close();
			}
		} catch (Exception e) {
			Log.w("SettingsDatabase.findKeys", e);
		}

		// Returns an empty list, never null, when nothing matches or the query fails.
		return keys;
	}
}
