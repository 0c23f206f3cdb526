/*
 * Maps phonebook rows served by the provider at PhonebookEntry.PhonebookColumns.CONTENT_URI to and
 * from PhonebookEntry objects, and builds the SQL selections that read, match, replace and delete
 * them. Every read turns rows into entries through fromCursor, and every insert builds its row
 * through fillValues, so the two must agree on column names. Number lookups work out four
 * spellings of the caller's number and match any of them against the stored naked number,
 * optionally treating "*" in stored numbers as a wildcard. update replaces one phonebook of one
 * box with a delete followed by inserts, applied in batches.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactMap;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.PhonebookArray;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class PhonebookDatabase {

    /**
     * Created once at class load. The class has no instance fields, so every caller shares this
     * one stateless object.
     */
    static private final PhonebookDatabase instance = new PhonebookDatabase();

    static public PhonebookDatabase getInstance() {
        return instance;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * Column indexes are looked up by name on each call. Only phonebookorderedid is checked for
     * absence; every other column is assumed to be present.
     */
    public PhonebookEntry fromCursor(Cursor cursor) {

        PhonebookEntry entry = new PhonebookEntry();

        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        entry.setBoxId(cursor.getInt(cursor.getColumnIndex("boxid")));
        entry.setPhonebookId(cursor.getInt(cursor.getColumnIndex("phonebookid")));

        // older rows may lack the ordered id column
        int phonebookOrderedIdColumnIndex = cursor.getColumnIndex("phonebookorderedid");
        if (phonebookOrderedIdColumnIndex >= 0) {
            entry.setPhonebookOrderedId(cursor.getInt(phonebookOrderedIdColumnIndex));
        }
        entry.setPhonebookName(cursor.getString(cursor.getColumnIndex("phonebookname")));

        entry.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
        entry.setRealName(cursor.getString(cursor.getColumnIndex("realname")));
        entry.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
        entry.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
        entry.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
        entry.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        entry.setNakedNumber(cursor.getString(cursor.getColumnIndex("nakednumber")));
        entry.setExtendedNumber(cursor.getString(cursor.getColumnIndex("extendednumber")));
        entry.setType(cursor.getString(cursor.getColumnIndex("type")));
        entry.setNumberId(cursor.getInt(cursor.getColumnIndex("numberid")));
        entry.setQuickDial(cursor.getInt(cursor.getColumnIndex("quickdial")));
        entry.setQuickDialType(cursor.getString(cursor.getColumnIndex("quickdialtype")));
        entry.setPrio(cursor.getInt(cursor.getColumnIndex("prio")));
        entry.setVanity(cursor.getString(cursor.getColumnIndex("vanity")));
        entry.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        entry.setRingTone(cursor.getString(cursor.getColumnIndex("ringtone")));
        entry.setRingVolume(cursor.getString(cursor.getColumnIndex("ringvolume")));

        try {
            // The stored text uses the same year-month-day hour:minute:second layout that
            // fillValues writes, read in the default time zone.
            Date modtimePattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("modtime")));
            GregorianCalendar modtimeCalendar = new GregorianCalendar();
            modtimeCalendar.setTime(modtimePattern);

            entry.setModTime(modtimeCalendar);
        } catch (ParseException e) {
            // Text that cannot be parsed gives the current time rather than dropping the row.
            entry.setModTime(new GregorianCalendar());
        }

        entry.setUniqueId(cursor.getLong(cursor.getColumnIndex("uniqueid")));
        entry.setOrderedId(cursor.getLong(cursor.getColumnIndex("orderedid")));
        // The key "featuresDoorsphone", with the extra s, must match the key in fillValues
        // exactly, or the value is lost on the round trip.
        entry.setFeaturesDoorphone(cursor.getString(cursor.getColumnIndex("featuresDoorsphone")));

        return entry;
    }

    /**
     * Reads every row with no filter and wraps each row in its own PhonebookContact, so rows of
     * the same contact are not grouped. A null cursor gives an empty array, while any exception
     * gives null, so callers must handle both.
     */
    public PhonebookArray read(ContentResolver contentResolver) {
        PhonebookArray phonebookArray = new PhonebookArray();

        Log.d("PhonebookDatabase.read");

        try {
            Cursor cursor = contentResolver.query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null, null, null, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    PhonebookEntry phonebookEntry = fromCursor(cursor);
                    PhonebookContact phonebookContact = new PhonebookContact();
                    phonebookContact.add(phonebookEntry);

                    phonebookArray.add(phonebookContact);

                }

                cursor.close();
            }

        } catch (Exception e) {
            Log.d("PhonebookDatabase.read: " + e.getMessage());
            phonebookArray = null;
        }
        return phonebookArray;
    }

    /**
     * Builds contacts keyed by "extendednumber|realname", so rows sharing both the extended number
     * and the name map to a single key. typeFilter limits the result to the listed types.
     * excludeBlockingPhonebook limits it to the chosen boxes and drops each box's blocking
     * phonebook.
     */
    public ContactMap toContactList(Context context, final String[] typeFilter, boolean excludeBlockingPhonebook) {
        Log.d("PhonebookDatabase.toContactList: typeFiler = " + Tools.arrayToString(typeFilter) + ", excludeBlockingPhonebook = " + excludeBlockingPhonebook);
        ContactMap contactList = new ContactMap();
        List<String[]> elements = new ArrayList<String[]>();

        String selection = null;

        if (typeFilter != null && typeFilter.length > 0) {
            selection = "type IN (" + Tools.implode(typeFilter, ",", "\"") + ")";
        }

        if (excludeBlockingPhonebook) {

            List<String> whereClauseList = new ArrayList<String>();

            // Adds one clause per chosen box. A box whose preference is still the default -1 keeps
            // all its phonebooks. For example, box 1 with blocking phonebook 3 and box 2 with none
            // give "(boxid=1 AND phonebookid!=3) OR (boxid=2)".
            for (Integer boxId : BoxChoose.getBoxIdSet(context)) {

                int blockingPhonebookId = Settings.getPreference(context, boxId, "blockingPhonebookId", -1);
                Log.d("PhonebookDatabase.toContactList: boxId = " + boxId + ", phonebookId = " + blockingPhonebookId);

                if (blockingPhonebookId >= 0) {

                    whereClauseList.add("(boxid=" + boxId + " AND phonebookid!=" + blockingPhonebookId + ")");
                } else {
                    whereClauseList.add("(boxid=" + boxId + ")");
                }
            }

            // With no chosen boxes, no box restriction is added, and rows of every box are
            // returned.
            if (!whereClauseList.isEmpty()) {
                if (Tools.isEmpty(selection)) {
                    selection = Tools.implode(whereClauseList, " OR ");
                } else {
                    // The parentheses make the type condition apply to every box clause; without
                    // them the AND would bind only to the first clause.
                    selection += " AND (" + Tools.implode(whereClauseList, " OR ") + ")";
                }
            }
        }

        Log.d("PhonebookDatabase.toContactList: selection = " + selection);

        ContentResolver contentResolver = context.getContentResolver();
        // A null selection, meaning no filter and no exclusion, returns every row.
        Cursor cursor = contentResolver.query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null, selection, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhonebookEntry phonebookEntry = fromCursor(cursor);

                Contact contact = new Contact(phonebookEntry.getRealName(), phonebookEntry.getNumber(), phonebookEntry.getType());
                contactList.put(phonebookEntry.getExtendedNumber() + "|" + phonebookEntry.getRealName(), contact);
            }

            cursor.close();
        }

        return contactList;
    }

    /**
     * -1 for both boxId and phonebookId means the lookup spans all boxes and all phonebooks.
     */
    public PhonebookEntry read(ContentResolver contentResolver, String phonenumber, String countryCode, String areaCode, boolean wildcardDetection) {
        return read(contentResolver, -1, phonenumber, -1, countryCode, areaCode, wildcardDetection);
    }

    public PhonebookEntry read(ContentResolver contentResolver, int boxId, String phonenumber, String countryCode, String areaCode, boolean wildcardDetection) {
        return read(contentResolver, boxId, phonenumber, -1, countryCode, areaCode, wildcardDetection);
    }

    /**
     * Gives the first match in the provider's default order, since no sort order is passed, or
     * null when nothing matches.
     */
    public PhonebookEntry read(ContentResolver contentResolver, int boxId, String phonenumber, int phonebookId, String countryCode, String areaCode, boolean wildcardDetection) {
        List<PhonebookEntry> resultList = readAll(contentResolver, boxId, phonenumber, phonebookId, countryCode, areaCode, wildcardDetection);
        return resultList == null || resultList.isEmpty() ? null : resultList.get(0);
    }

    /**
     * Collects every row whose naked number matches the caller's number in any of four forms: with
     * country code, with area code, without area code, or without country code. Query errors are
     * logged, and the rows gathered so far, possibly none, are returned.
     */
    public List<PhonebookEntry> readAll(ContentResolver contentResolver, int boxId, String phonenumber, int phonebookId, String countryCode, String areaCode, boolean wildcardDetection) {

        List<PhonebookEntry> resultList = new ArrayList<PhonebookEntry>();

        String phonenumberwithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
        String phonenumberwithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, null, areaCode);
        String phonenumberwithoutCountryCode = CallsListEntry.removeCountryCode(phonenumber, countryCode);
        String phonenumberwithoutAreaCode = CallsListEntry.removeAreaCode(phonenumber, countryCode, areaCode);

        Log.d("PhonebookDatabase.readAll: boxId = " + boxId + ", phonenumber = " + phonenumber + ", phonebookId = " + phonebookId + ", countryCode = " + countryCode + ", areaCode = " + areaCode +
                ", phonenumberwithCountryCode = " + phonenumberwithCountryCode +
                ", phonenumberwithAreaCode = " + phonenumberwithAreaCode +
                ", phonenumberwithoutCountryCode = " + phonenumberwithoutCountryCode +
                ", phonenumberwithoutAreaCode = " + phonenumberwithoutAreaCode);

        String boxIdWhereClause = "";
        String phonebookIdWhereClause = "";
        // The filters are skipped on different tests: any negative phonebookId turns off the
        // phonebook filter, but only exactly -1 turns off the box filter.
        if (phonebookId >= 0) {
            phonebookIdWhereClause = "phonebookid=\"" + phonebookId + "\" AND ";
        }
        if (boxId != -1) {
            boxIdWhereClause = "boxid=" + boxId + " AND ";
        }

        // stored numbers may contain "*" wildcards, matched via LIKE
        String wildcardPart;
        if (wildcardDetection) {
            // Here the stored number is the LIKE pattern and the caller's number is the subject.
            // For example, the stored "0301234*" becomes "0301234%" and so matches "03012345678".
            wildcardPart = " LIKE REPLACE(nakednumber,\"*\",\"%\")";
        } else {
            wildcardPart = "=nakednumber";
        }

        // String.valueOf binds a null variant as the text "null" rather than as a null argument.
        String[] selectionArgs = new String[]{
                String.valueOf(phonenumberwithCountryCode),
                String.valueOf(phonenumberwithAreaCode),
                String.valueOf(phonenumberwithoutAreaCode),
                String.valueOf(phonenumberwithoutCountryCode)};

        try {

            // Each optional prefix ends in " AND ", so the prefixes chain in front of the
            // bracketed group of four alternatives.
            Cursor cursor = contentResolver.query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null, phonebookIdWhereClause + boxIdWhereClause + "(" +
                            "?" + wildcardPart +
                            " OR ?" + wildcardPart +
                            " OR ?" + wildcardPart +
                            " OR ?" + wildcardPart +
                            ")"
                    ,
                    selectionArgs, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    resultList.add(fromCursor(cursor));
                }

                cursor.close();
            }
        } catch (Exception e) {
            Log.w("PhonebookDatabase.readAll", e);
        }
        return resultList;
    }

    /**
     * Gathers every row of one contact, identified by its phonebook and uniqueid and optionally
     * limited to one box, into one PhonebookContact. A contact can own several rows, one per
     * number. No match or an error gives an empty contact, never null.
     */
    public PhonebookContact read(ContentResolver contentResolver, int boxId, int phonebookId, long uniqueId) {
        Log.d("PhonebookDatabase.read: boxId = " + boxId + ", id = " + uniqueId);
        PhonebookContact phonebookContact = new PhonebookContact();

        String boxIdWhereClause = "";
        if (boxId != -1) {
            boxIdWhereClause = "boxid=" + boxId + " AND ";
        }

        try {

            Cursor cursor = contentResolver.query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null,
                    boxIdWhereClause +

                    "phonebookid=" + phonebookId + " AND uniqueid=" + uniqueId, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    PhonebookEntry phonebookEntry = fromCursor(cursor);
                    phonebookContact.add(phonebookEntry);
                }

                cursor.close();
            }
        } catch (Exception e) {
            Log.w("PhonebookDatabase.read", e);
        }

        return phonebookContact;
    }

    /**
     * Mirrors fromCursor. It writes every column that fromCursor reads except _id, which is left
     * to the provider. getModTime must not be null.
     */
    private ContentValues fillValues(PhonebookEntry phonebookEntry) {
        ContentValues values = new ContentValues();

        values.put("phonebookid", phonebookEntry.getPhonebookId());
        values.put("phonebookorderedid", phonebookEntry.getPhonebookOrderedId());
        values.put("boxid", phonebookEntry.getBoxId());
        values.put("phonebookname", phonebookEntry.getPhonebookName());

        values.put("category", phonebookEntry.getCategory());
        values.put("realname", phonebookEntry.getRealName());
        values.put("firstname", phonebookEntry.getFirstName());
        values.put("lastname", phonebookEntry.getLastName());
        values.put("imageurl", phonebookEntry.getImageUrl());
        values.put("number", phonebookEntry.getNumber());
        values.put("nakednumber", phonebookEntry.getNakedNumber());
        values.put("extendednumber", phonebookEntry.getExtendedNumber());
        values.put("type", phonebookEntry.getType());
        values.put("numberid", phonebookEntry.getNumberId());
        values.put("quickdial", phonebookEntry.getQuickDial());
        values.put("quickdialtype", phonebookEntry.getQuickDialType());
        values.put("prio", phonebookEntry.getPrio());
        values.put("vanity", phonebookEntry.getVanity());
        values.put("email", phonebookEntry.getEmail());
        values.put("ringtone", phonebookEntry.getRingTone());
        values.put("ringvolume", phonebookEntry.getRingVolume());
        values.put("modtime", DateFormat.format("yyyy-MM-dd kk:mm:ss", phonebookEntry.getModTime().getTime()).toString());
        values.put("uniqueid", phonebookEntry.getUniqueId());
        values.put("orderedid", phonebookEntry.getOrderedId());
        values.put("featuresDoorsphone", phonebookEntry.getFeaturesDoorphone());

        return values;
    }

    /**
     * The first operation deletes all rows of the given box and phonebook, and then each entry is
     * inserted. The counter i counts only inserts, so the first batch holds 101 operations (the
     * delete plus 100 inserts). For example, 250 entries give batches of 101, 100 and 50
     * operations and a result of 251. Each applyBatch call is separate, so an exception in a later
     * batch propagates after the earlier batches have already taken effect. A null array returns 0
     * and deletes nothing.
     */
    public int update(ContentResolver contentResolver, PhonebookArray phonebookArray, int boxId, int phonebookId) throws Exception {
        Log.d("PhonebookDatabase.update: boxId = " + boxId + ", phonebookId = " + phonebookId);
        int results = 0;

        if (phonebookArray != null) {

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            {
                //delete
                ContentProviderOperation.Builder builder = null;
                builder = ContentProviderOperation.newDelete(PhonebookEntry.PhonebookColumns.CONTENT_URI);
                builder.withSelection("boxid=? AND phonebookid=?", new String[]{String.valueOf(boxId), String.valueOf(phonebookId)});
                ops.add(builder.build());
            }

            int i = 0;

            for (PhonebookContact phonebookContact : phonebookArray) {
                for (PhonebookEntry phonebookEntry : phonebookContact) {
                    Log.d("PhonebookDatabase.update: phonebookEntry " + phonebookEntry);
                    //insert
                    ContentProviderOperation.Builder builder = null;

                    builder = ContentProviderOperation.newInsert(PhonebookEntry.PhonebookColumns.CONTENT_URI);
                    builder.withValues(fillValues(phonebookEntry));

                    ops.add(builder.build());

                    i++;

                    // apply in batches of 100 operations
                    if (i % 100 == 0) {
                        results += contentResolver.applyBatch(Main.AUTHORITY_PHONEBOOK, ops).length;
                        // The list is cleared so the next batch does not apply these operations
                        // again.
                        ops.clear();
                    }
                }
            }

            // Applies the remainder. If the array held no entries, this applies only the delete,
            // which empties the phonebook.
            if (!ops.isEmpty()) {
                results += contentResolver.applyBatch(Main.AUTHORITY_PHONEBOOK, ops).length;
            }
        }
        Log.d("PhonebookDatabase.update: results = " + results);
        return results;
    }


    /**
     * Deletes the rows of one box, except those in phonebooks whose ids are keys of the exception
     * map; the map's values are ignored. For example, box 1 with keys 2 and 5 gives "boxid=1 AND
     * phonebookid != 2 AND phonebookid != 5". It returns the number of deleted rows, or -1 when an
     * exception occurs.
     */
    public int delete(ContentResolver contentResolver, int boxId, Map<Integer, String> exception) {

        String boxIdWhereClause = boxId == -1 ? "" : "boxid=" + boxId;
        String exceptionString = "";

        if (exception != null) {
            for (Map.Entry<Integer, String> entry : exception.entrySet()) {
                exceptionString += " AND phonebookid != " + entry.getKey();
            }
        }

        Log.d("PhonebookDatabase.delete: boxId = " + boxId + ", exception = " + exception + ", exceptionString = " + exceptionString);
        try {
            return contentResolver.delete(PhonebookEntry.PhonebookColumns.CONTENT_URI, boxIdWhereClause + exceptionString, null);

        } catch (Exception e) {
            Log.d("PhonebookDatabase.delete: " + e.getMessage());
            return -1;
        }
    }
}
