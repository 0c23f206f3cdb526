/*
 * Represents one calls-list entry and moves it between four forms: a raw semicolon-separated line
 * of seven fields, a database row read through a Cursor with the CallsListColumns names, an
 * Android Parcel, and an XML fragment. Phone numbers are normalised to an international form by
 * getExtendedPhonenumber, and that form drives both phonenumberEquals and the exact-match branch
 * of isInBlackList. equals and timeEquals detect duplicates by matching key fields with a
 * one-minute tolerance on the time. getComparator builds an ordering from SortParameter values
 * taken in priority order. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, after the ListEntry part handled by super.
 */
package de.galdeto.boxtogo.callslist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Inherits the id and box id from ListEntry (setId, setBoxId, getBoxId), and overrides toXml and
 * writeToParcel on top of the base behaviour.
 */
public class CallsListEntry extends ListEntry implements Cloneable, Parcelable {

    private static final String TAG = "CallsListEntry";
    
	/**
	 * Values given to getComparator; the comparator checks them in array order, so earlier values
	 * take priority and later ones only break ties.
	 */
	public enum SortParameter {
		TYPE_ASCENDING, TYPE_DESCENDING,
		TIME_ASCENDING, TIME_DESCENDING,
		NAME_ASCENDING, NAME_DESCENDING,
		PHONENUMBER_ASCENDING, PHONENUMBER_DESCENDING,
        LINE_ASCENDING, LINE_DESCENDING,
;
	}

	/**
	 * Type codes stored in the type field. typeToString, getTypeAsString, isIncomingCall and
	 * isOutgoingCall each switch or test on these numbers.
	 */
	public static final int CALLIN = 1;
	public static final int CALLIN_FAILED = 2;
	public static final int CALLOUT = 3;
	public static final int DELETED = 4;
	public static final int MAILBOX = 5;
	public static final int FAX_IN = 6;
	public static final int FAX_OUT = 7;
    public static final int CALL_MONITOR = 8;
    public static final int CALLIN_ONGOING = 9;
    public static final int CALL_LOCK = 10;
    public static final int CALLOUT_ONGOING = 11;

	/**
	 * FILTER_COUNT and MARKED both equal 12, one more than the highest type code, CALLOUT_ONGOING
	 * (11).
	 */
	public static final int FILTER_COUNT = 12;
    public static final int MARKED = 12;

    /**
     * Each value is a distinct single bit (16 is not used), so several can be OR'ed into one int
     * and each tested on its own.
     */
    public static final int TYPE_ASCENDING = 1;
    public static final int TYPE_DESCENDING = 2;
    public static final int TIME_ASCENDING = 4;
    public static final int TIME_DESCENDING = 8;
    public static final int NAME_ASCENDING = 32;
    public static final int NAME_DESCENDING = 64;
    public static final int PHONENUMBER_ASCENDING = 128;
    public static final int PHONENUMBER_DESCENDING = 256;
    public static final int LINE_ASCENDING = 512;
    public static final int LINE_DESCENDING = 1024;

    /**
     * isPortFax compares port with PORT_FAX, and isPortMailbox tests port for membership in
     * PORTS_MAILBOX.
     */
    public static final int PORT_FAX = 5;
    public static final Integer[] PORTS_MAILBOX = {40, 41, 42, 43, 44, 45, 46, 47, 48, 49};

    /**
     * Lexicographic comparator. Each parameter is tried in turn, the first non-zero result
     * decides, and if every parameter ties (or the array is empty) it returns 0. A field used for
     * sorting must be non-null on both entries, because compareTo is called on it directly.
     */
    private static class CallsListEntryComparator implements Comparator<CallsListEntry> { 
		private SortParameter[] p;
		
		private CallsListEntryComparator(SortParameter[] p) { 
			this.p = p; 
		}
		
		public int compare(CallsListEntry lhs, CallsListEntry rhs) { 
			for (SortParameter parameter : p) { 
				switch (parameter) {
				case TYPE_ASCENDING:
					// Ascending uses the natural order and descending negates it. For example,
					// types 1 and 3 give a negative result ascending, so CALLIN sorts first, and a
					// positive result descending.
					if (Integer.compare(lhs.getType(), rhs.getType()) != 0) { return Integer.compare(lhs.getType(), rhs.getType()); }
					break;
				case TYPE_DESCENDING:	
					if (-Integer.compare(lhs.getType(), rhs.getType()) != 0) { return -Integer.compare(lhs.getType(), rhs.getType()); }
					break;
				case TIME_ASCENDING:
					// Calendar.compareTo compares the millisecond instants, so two times a few
					// seconds apart are not equal here, unlike in timeEquals.
					if (lhs.getTime().compareTo(rhs.getTime()) != 0) { return lhs.getTime().compareTo(rhs.getTime()); }
					break;
				case TIME_DESCENDING:
					if (-lhs.getTime().compareTo(rhs.getTime()) != 0) { return -lhs.getTime().compareTo(rhs.getTime()); }
					break;
				case NAME_ASCENDING:
					if (lhs.getName().compareTo(rhs.getName()) != 0) { return lhs.getName().compareTo(rhs.getName()); }
					break;
				case NAME_DESCENDING:
					if (-lhs.getName().compareTo(rhs.getName()) != 0) { return -lhs.getName().compareTo(rhs.getName()); }
					break;
				case PHONENUMBER_ASCENDING:
					if (lhs.getPhonenumber().compareTo(rhs.getPhonenumber()) != 0) { return lhs.getPhonenumber().compareTo(rhs.getPhonenumber()); }
					break;
				case PHONENUMBER_DESCENDING:
					if (-lhs.getPhonenumber().compareTo(rhs.getPhonenumber()) != 0) { return -lhs.getPhonenumber().compareTo(rhs.getPhonenumber()); }
					break;
				case LINE_ASCENDING:
                    if (lhs.getLine().compareTo(rhs.getLine()) != 0) { return lhs.getLine().compareTo(rhs.getLine()); }
                    break;
                case LINE_DESCENDING:
                    if (-lhs.getLine().compareTo(rhs.getLine()) != 0) { return -lhs.getLine().compareTo(rhs.getLine()); }
                    break;
                }
			}
			return 0;
		}
	}
	
    /**
     * Raw line text. The string constructor rebuilds it in a normalised form, and the Cursor and
     * Parcel constructors copy it as stored.
     */
    private String line;
    private int type;
	/**
	 * Instant of the call. The constructors fall back to the current time when the source value
	 * cannot be parsed.
	 */
	private Calendar time;
	private String name;
	private String phonenumber;
    private String extendedPhonenumber;
	private String device;
    private String displayName;
	private String ownPhonenumber;
	/**
	 * Call length in seconds. setDuration(String) computes it as first part × 60 + second part,
	 * and getDurationString splits it back the same way.
	 */
	private int duration;
	private boolean marked;
	private String comment;
	private boolean deleted;
	/**
	 * Kept in memory and carried through Parcels only; the Cursor constructor and toXml do not
	 * touch it.
	 */
	private Bitmap photo;
	/**
	 * Not read by the Cursor constructor, so it stays false for entries loaded from the database
	 * until a setter changes it.
	 */
	private boolean contactLookuped;
	private boolean reverseLookuped;
	private Calendar lastChange;
	private int callId;
	private int port;
	private int routeType;
	private String path;
	private String localPath;
	private boolean pathRefreshed;
	private int mediaLength;
	private boolean unread;
    private boolean notified;
    /**
     * calledNumber and callerNumber are set only through their setters or the Parcel constructor,
     * and they do not appear in toString or toXml.
     */
    private String calledNumber;
    private String callerNumber;
    private String voiceTranscript;
    private boolean anonymous;

	/**
	 * Leaves every field at its Java default: null references, 0 numbers (so type 0 maps to
	 * "UNKNOWN"), false flags.
	 */
	public CallsListEntry() {}

    /**
     * Parses a line of the form type;time;name;number;device;own number;duration. String.split
     * drops trailing empty fields, so a line with an empty duration, or one whose name contains an
     * extra ';', does not produce exactly seven items and is only logged.
     */
    public CallsListEntry(String call) {
        if (call != null && !call.isEmpty()) {
            String[] items = call.split(";");
            if (items.length == 7) {
                // Stores a normalised line: ":00" is appended to the time, and the name and device
                // positions are left empty. For example, "1;dd.MM.yy HH:mm;X;0301234;D;555;0:42"
                // becomes "1;dd.MM.yy HH:mm:00;;0301234;;555;0:42".
                setLine(items[0] + ";" + items[1] + ":00;;" +  items[3] + ";;" + items[5] + ";" + items[6]);
                // setType(String) ignores a non-numeric value, so a bad type field leaves type at
                // 0.
                setType(items[0]);
                // setTime(String) falls back to the current time if the field is not the
                // 14-character format stringToDate expects.
                setTime(items[1]);
                setPhonenumber(items[3]);
                setName(items[2]);
                setDevice(items[4]);
                setOwnPhonenumber(items[5]);
                setDuration(items[6]);
                // An entry built from a line counts as new: lastChange is now, and it is unread
                // and not yet notified.
                setLastChange(Calendar.getInstance());
                setUnread(true);
                setNotified(false);
            } else {
                Log.w(TAG + ".Constructor: line = " + call + ", items = " + items);
            }
        }
    }

    /**
     * Loads every persisted field by column name. photo, contactLookuped, calledNumber,
     * callerNumber and anonymous are not read here, so they keep their defaults.
     */
    public CallsListEntry(Cursor c) {
		Calendar now = Calendar.getInstance();
		// This pattern matches the field order produced by getTimeStringSql, which is how times
		// are expected to be stored in the TIME and LAST_CHANGE columns.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		setId(c.getInt(c.getColumnIndex(CallsListColumns._ID)));
		setBoxId(c.getInt(c.getColumnIndex(CallsListColumns.BOX_ID)));
        setLine(c.getString(c.getColumnIndex(CallsListColumns.LINE)));
        setType(c.getInt(c.getColumnIndex(CallsListColumns.TYPE)));
		// Only a ParseException is caught here, and an unparsable time becomes the moment of
		// loading.
		try { 
			Date tempDate = dt.parse(c.getString(c.getColumnIndex(CallsListColumns.TIME)));
			Calendar callCALENDAR = Calendar.getInstance();
			callCALENDAR.setTime(tempDate);
			setTime(callCALENDAR);
		} catch (ParseException e) { 
			setTime(now);
		}
		setName(c.getString(c.getColumnIndex(CallsListColumns.NAME)));
		setPhonenumber(c.getString(c.getColumnIndex(CallsListColumns.PHONENUMBER)));
        setExtendedPhonenumber(c.getString(c.getColumnIndex(CallsListColumns.EXTENDED_PHONENUMBER)));
		setDevice(c.getString(c.getColumnIndex(CallsListColumns.DEVICE)));
        setDisplayName(c.getString(c.getColumnIndex(CallsListColumns.DISPLAY_NAME)));
		setOwnPhonenumber(c.getString(c.getColumnIndex(CallsListColumns.OWN_PHONENUMBER)));
		setDuration(c.getInt(c.getColumnIndex(CallsListColumns.DURATION)));
		// Flags are stored as integers, and any value above 0 counts as true.
		setMarked(c.getInt(c.getColumnIndex(CallsListColumns.MARKED)) > 0 ? true : false);
		setComment(c.getString(c.getColumnIndex(CallsListColumns.COMMENT)));
		setDeleted(c.getInt(c.getColumnIndex(CallsListColumns.DELETED)) > 0 ? true : false);
		setReverselookuped(c.getInt(c.getColumnIndex(CallsListColumns.REVERSE_LOOKUP)) > 0 ? true : false);
		// This block catches any Exception, not only ParseException, and falls back to the moment
		// of loading.
		try { 
			Date tempDate = dt.parse(c.getString(c.getColumnIndex(CallsListColumns.LAST_CHANGE)));
			Calendar callCALENDAR = Calendar.getInstance();
			callCALENDAR.setTime(tempDate);
			setLastChange(callCALENDAR);
		} catch (Exception e) { 
			setLastChange(now);
		}
		setCallId(c.getInt(c.getColumnIndex(CallsListColumns.CALL_ID)));
		setPort(c.getInt(c.getColumnIndex(CallsListColumns.PORT)));
		setRouteType(c.getInt(c.getColumnIndex(CallsListColumns.ROUTE_TYPE)));
		setPath(c.getString(c.getColumnIndex(CallsListColumns.PATH)));
		setLocalPath(c.getString(c.getColumnIndex(CallsListColumns.LOCAL_PATH)));
		setPathRefreshed(c.getInt(c.getColumnIndex(CallsListColumns.PATH_REFRESHED)) > 0);
		setMediaLength(c.getInt(c.getColumnIndex(CallsListColumns.MEDIA_LENGTH)));
		setUnread(c.getInt(c.getColumnIndex(CallsListColumns.UNREAD)) > 0 ? true : false);
		setNotified(c.getInt(c.getColumnIndex(CallsListColumns.NOTIFIED)) > 0 ? true : false);
        setVoiceTranscript(c.getString(c.getColumnIndex(CallsListColumns.VOICE_TRANSCRIPT)));
	}

    /**
     * Returns the constant's own name for logging (toString uses it). Any code without a case,
     * including the default 0, gives "UNKNOWN".
     */
    public static String typeToString(int type) {
        switch (type) {
            case CALLIN: return "CALLIN";
            case CALLIN_FAILED: return "CALLIN_FAILED";
            case CALLOUT: return "CALLOUT";
            case DELETED: return "DELETED";
            case MAILBOX: return "MAILBOX";
            case FAX_IN: return "FAX_IN";
            case FAX_OUT: return "FAX_OUT";
            case CALL_MONITOR: return "CALL_MONITOR";
            case CALLIN_ONGOING: return "CALLIN_ONGOING";
            case CALLOUT_ONGOING: return "CALLOUT_ONGOING";
            case CALL_LOCK: return "CALL_LOCK";
            default: return "UNKNOWN";
        }
    }

    /**
     * Returns the localised label shown to users. The ongoing types reuse the incoming and
     * outgoing labels, and DELETED and unknown codes fall through to the literal "UNKNOWN".
     */
    public String getTypeAsString(Context context) {
        switch (type) {
            case CALLIN: return context.getString(R.string.typeIncoming);
            case CALLIN_FAILED: return context.getString(R.string.typeMissed);
            case CALLOUT: return context.getString(R.string.typeOutgoing);
            case MAILBOX: return context.getString(R.string.typeMailbox);
            case FAX_IN: return context.getString(R.string.typeFaxIn);
            case FAX_OUT: return context.getString(R.string.typeFaxOut);
            case CALL_MONITOR: return context.getString(R.string.callMonitorTitle);
            case CALLIN_ONGOING: return context.getString(R.string.typeIncoming);
            case CALLOUT_ONGOING: return context.getString(R.string.typeOutgoing);
            case CALL_LOCK: return context.getString(R.string.typeLocked);
            default: return "UNKNOWN";
        }
    }

    /**
     * Compact log form. The time is shown to the minute, and an empty string is used when time is
     * null.
     */
    public String toShortString() {
        String timeString = "";
        if (getTime() != null) {
            timeString = DateFormat.format("dd.MM.yyyy kk:mm", getTime()).toString();
        }
        return "callId: " + getCallId() + ", name = " + getName() + ", phonenumber = " + getPhonenumber() + ", time = " + timeString;
    }

	/**
	 * Appends this entry's fields after the ListEntry string. The type is printed by name through
	 * typeToString.
	 */
	@Override
	public String toString() {
        String timeString = "";
        if (getTime() != null) {
            timeString = DateFormat.format("dd.MM.yyyy kk:mm", getTime()).toString();
        }
        return super.toString() + "callId: " + getCallId() +
                ", line: " + getLine() +
                ", name = " + getName() +
                ", phonenumber = " + getPhonenumber() +
                ", extendedPhonenumber = " + getExtendedPhonenumber() +
                ", device = " + getDevice() +
                ", displayName = " + getDisplayName() +
                ", ownPhonenumber = " + getOwnPhonenumber() +
                ", time = " + timeString +
                ", duration: " + getDuration() +
                ", port: " + getPort() +
                ", type = " + CallsListEntry.typeToString(getType()) +
                ", marked: " + isMarked() +
                ", deleted: " + isDeleted() +
                ", path = " + getPath() +
                ", localPath = " + getLocalPath() +
                ", pathRefreshed = " + isPathRefreshed() +
                ", mediaLength = " + getMediaLength() +
                ", voiceTranscript = " + getVoiceTranscript() +
                ", anonymous = " + isAnonymous(); }
	
	// Getter and Setter 

	public String getTimeString() {
        // Display format to the second, used in toXml for the Date element. It returns null when
        // time is unset, so the element then contains the text "null".
        if (getTime() != null) {
            return DateFormat.format("dd.MM.yyyy kk:mm:ss", getTime()).toString();
        }
        return null;
	}
	
	/**
	 * Year-first format with seconds, in the same field order the Cursor constructor parses back.
	 */
	public String getTimeStringSql() {
        if (getTime() != null) {
            return DateFormat.format("yyyy-MM-dd kk:mm:ss", getTime()).toString();
        }
        return null;
	}
	
	/**
	 * Same format as getTimeString, but applied to lastChange, for the LastChange element in
	 * toXml.
	 */
	private String getLastChangeString() {
        if (getLastChange() != null) {
            return DateFormat.format("dd.MM.yyyy kk:mm:ss", getLastChange()).toString();
        }
        return null;
	}

	/**
	 * Integer division gives the minutes and the remainder gives the seconds, padded to two
	 * digits. For example, 125 gives "2:05", and 3725 gives "62:05" because hours are not split
	 * out.
	 */
	public String getDurationString() {
		int min = getDuration() / 60;
		int sec = getDuration() - (min * 60);
		String secString;
		if (sec > 9) { secString = "" + sec; } else { secString = "0" + sec; }
		return min + ":" + secString;
	}

    /**
     * Turns null into an empty string, so a missing value produces an empty XML element instead of
     * a failure inside Tools.
     */
    private String escapeXMLString(String s) {
        return s == null ? "" :Tools.escapeXMLString(s);
    }

	@Override
	public String toXml() {
		String xml = "";
		xml += "\t<Call>\n";
		xml += "\t\t<Id>" + getCallId() + "</Id>\n";
		xml += "\t\t<Type>" + getType() + "</Type>\n";
		xml += "\t\t<Caller>" + escapeXMLString(getPhonenumber()) + "</Caller>\n";
		xml += "\t\t<CallerInt>" + escapeXMLString(getExtendedPhonenumber()) + "</CallerInt>\n";
		xml += "\t\t<Called>" + escapeXMLString(getOwnPhonenumber()) + "</Called>\n";
		xml += "\t\t<Name>" + escapeXMLString(getName()) + "</Name>\n";
		xml += "\t\t<Device>" + escapeXMLString(getDevice()) + "</Device>\n";
		xml += "\t\t<DisplayName>" + escapeXMLString(getDisplayName()) + "</DisplayName>\n";
		xml += "\t\t<OwnPhonenumber>" + escapeXMLString(getOwnPhonenumber()) + "</OwnPhonenumber>\n";
		xml += "\t\t<Port>" + getPort() + "</Port>\n";
		xml += "\t\t<Date>" + getTimeString() + "</Date>\n";
		xml += "\t\t<Duration>" + getDuration() + "</Duration>\n";
		xml += "\t\t<Path>" + escapeXMLString(getPath()) + "</Path>\n";
		xml += "\t\t<LocalPath>" + escapeXMLString(getLocalPath()) + "</LocalPath>\n";
		xml += "\t\t<PathRefreshed>" + isPathRefreshed() + "</PathRefreshed>\n";
		xml += "\t\t<MediaLength>" + getMediaLength() + "</MediaLength>\n";
		xml += "\t\t<Marked>" + isMarked() + "</Marked>\n";
		xml += "\t\t<Deleted>" + isDeleted()+ "</Deleted>\n";
		xml += "\t\t<Notified>" + isNotified()+ "</Notified>\n";
		xml += "\t\t<ReverseLookuped>" + isReverseLookuped() + "</ReverseLookuped>\n";
		xml += "\t\t<RouteType>" + getRouteType() + "</RouteType>\n";
		xml += "\t\t<Unread>" + isUnread()+ "</Unread>\n";
		xml += "\t\t<ContactLookuped>" + isContactLookuped() + "</ContactLookuped>\n";
		xml += "\t\t<LastChange>" + getLastChangeString() + "</LastChange>\n";
		xml += "\t\t<Comment>" + escapeXMLString(getComment()) + "</Comment>\n";
		xml += "\t\t<Line>" + escapeXMLString(getLine()) + "</Line>\n";
        xml += "\t\t<VoiceTranscript>" + escapeXMLString(getVoiceTranscript()) + "</VoiceTranscript>\n";
		xml += "\t</Call>\n";
		return xml;
	}

	public int getType() {
		return type;
	}

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-digits, so any
     * unparsable value keeps the current type.
     */
    public void setType(String type) {
		try { 
			this.type = Integer.parseInt(type);
		} catch (NumberFormatException e) {}
	}

	public void setType(int type) {
		this.type = type;
	}

	public Calendar getTime() {
		return time;
	}

	/**
	 * Expects exactly 14 characters in the form dd.MM.yy HH:mm, read at fixed offsets. The
	 * separator characters are never checked, the month is shifted to Calendar's zero-based
	 * numbering, and the two-digit year gets 2000 added (21 becomes 2021).
	 */
	public static Calendar stringToDate(String s) {
		Calendar callCALENDAR = Calendar.getInstance();
		// A null string throws here, and non-digits throw in parseInt. Both propagate to the
		// caller, and setTime(String) turns them into the current time.
		if (s.length() == 14) {
			callCALENDAR.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(0, 2)));
			callCALENDAR.set(Calendar.MONTH, Integer.parseInt(s.substring(3, 5)) - 1);
			callCALENDAR.set(Calendar.YEAR, Integer.parseInt(s.substring(6, 8)) + 2000);
			callCALENDAR.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(9, 11)));
			callCALENDAR.set(Calendar.MINUTE, Integer.parseInt(s.substring(12, 14)));
			callCALENDAR.set(Calendar.SECOND, 0);
			callCALENDAR.set(Calendar.MILLISECOND, 0);
		} else {
			// With the wrong length, the Calendar is returned unchanged, so it holds the current
			// time.
			Log.w(TAG + ".stringToDate Error: s = " + s);
		}
		return callCALENDAR;
	}
	
	/**
	 * Any failure while parsing, including a null argument, is logged and replaced by the current
	 * time, so time is never left null by this method.
	 */
	public void setTime(String time) {
		try {
			setTime(stringToDate(time));
		} catch (Exception e) {
			Log.w(TAG + ".setTime Exception: time = " + time + ", message = " + e.getMessage());
			setTime(Calendar.getInstance());
		}
	}

	public void setTime(Calendar time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Fallback chain for display: the name, then the raw phone number, then the localised "unknown
	 * caller" text.
	 */
	public String getNameOrPhonenumber(Context context) {
	    return Tools.isNotEmpty(getName()) ? 
                getName() : 
                Tools.isNotEmpty(getPhonenumber()) ? 
                    getPhonenumber() : context.getString(R.string.unknownCaller);
    }

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Normalises a number to international form. The area code loses its first character ("030"
	 * becomes "30"), and the prefix joins the country and area codes ("+49" and "030" give
	 * "+4930"). prefixBegin is that prefix without the '+' ("4930").
	 */
	public static String getExtendedPhonenumber(String old, String phoneCountryCode, String phoneAreaCode) {
        String areaCode = Tools.isNotEmpty(phoneAreaCode) ? phoneAreaCode.substring(1) : "";
		String prefix = Tools.isNotEmpty(phoneCountryCode) && Tools.isNotEmpty(phoneAreaCode) ?
                phoneCountryCode + areaCode : "";
		String prefixBegin = prefix.startsWith("+") ? prefix.substring(1) : "";
		// A null or empty number is returned unchanged, before any stripping.
		if (Tools.isEmpty(old)) { return old; }
		// Strips spaces, parentheses and commas, so "(030) 12 34" becomes "0301234" before the
		// rules below run.
		old = old.replace(" ", "").replace("(", "").replace(")", "").replace(",", "");
		// Numbers starting with "**" are returned as stripped, with no prefix added.
		if (old.startsWith("**")) { return old; }
		// International numbers
		if (old.startsWith("00")) { return old.replaceAll("^00", "+"); }
		// Convert numbers with leading 0 to international numbers with country prefix
		if (Tools.isNotEmpty(phoneCountryCode) && old.startsWith("0")) { return phoneCountryCode + old.substring(1); }
		// Reached only by numbers not starting with "0". A number already carrying the country and
		// area digits without '+' just gains the '+', so "49301234" becomes "+49301234".
		if (Tools.isNotEmpty(phoneCountryCode) && Tools.isNotEmpty(phoneAreaCode) && old.startsWith(prefixBegin)) { return "+" + old; }
		// Convert numbers without prefix to international numbers with country and area prefix
		if (Tools.isNotEmpty(phoneCountryCode) && !old.startsWith("0") && !old.startsWith("+")) { return phoneCountryCode + areaCode + old; }
		// Convert numbers without prefix to numbers with area prefix
		if (!old.startsWith("0") && !old.startsWith("+")) { return phoneAreaCode + old; }
		// Reached when the number already starts with '+' (or with "0" and no country code is
		// given), and returned as stripped.
		return old;
	}

	/**
	 * String.replace swaps every occurrence of the country code, not only a leading one, for "0".
	 * For example, "+49301234" with "+49" gives "0301234".
	 */
	public static String removeCountryCode(String old, String phoneCountryCode) {
		if (!Tools.isEmpty(old) && !Tools.isEmpty(phoneCountryCode)) {
			old = old.replace(phoneCountryCode, "0");
		}
		return old;
	}

	/**
	 * Removes the country code first, then every occurrence of the area code. For example,
	 * "+49301234" with "+49" and "030" gives "0301234", then "1234".
	 */
	public static String removeAreaCode(String old, String phoneCountryCode, String phoneAreaCode) {
        old = removeCountryCode(old, phoneCountryCode);
		if (!Tools.isEmpty(old) && !Tools.isEmpty(phoneAreaCode)) {
			old = old.replace(phoneAreaCode, "");
		}
		return old;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

    /**
     * Prefers the stored extended number and uses the raw number when the extended one is null or
     * empty.
     */
    public String getExtendedPhonenumberOrPhonenumber() {
        return Tools.isNotEmpty(extendedPhonenumber) ? extendedPhonenumber : phonenumber;
	}
	
	public String getExtendedPhonenumber() {
	    return extendedPhonenumber;
    }

	/**
	 * Computes the form from the raw phonenumber and the given codes each time; it does not read
	 * the stored extendedPhonenumber field.
	 */
	public String getExtendedPhonenumber(String phoneCountryCode, String phoneAreaCode) {
		return getExtendedPhonenumber(phonenumber, phoneCountryCode, phoneAreaCode);
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

    public void setExtendedPhonenumber(String extendedPhonenumber) {
        this.extendedPhonenumber = extendedPhonenumber;
    }

    public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getOwnPhonenumber() {
		return ownPhonenumber;
	}

	public void setOwnPhonenumber(String ownPhonenumber) {
		this.ownPhonenumber = ownPhonenumber;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Parses "a:b" as a × 60 + b, so "3:07" gives 187 and "1:02:03" gives 62 because extra parts
	 * are ignored. A null value, a missing ':' or a non-number part resets duration to 0, even if
	 * the first part had already been added.
	 */
	public void setDuration(String duration) {
		try {
			String[] time = duration.split(":");
			this.duration = Integer.parseInt(time[0]) * 60;
			this.duration += Integer.parseInt(time[1]);
		} catch (Exception e) {
			this.duration = 0;
		}
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

	public boolean isContactLookuped() {
		return contactLookuped;
	}

	public void setContactLookuped(boolean contactLookuped) {
		this.contactLookuped = contactLookuped;
	}

	public boolean isReverseLookuped() {
		return reverseLookuped;
	}

	public void setReverselookuped(boolean reverselookuped) {
		this.reverseLookuped = reverselookuped;
	}

	public Calendar getLastChange() {
		return lastChange;
	}

	public void setLastChange(Calendar lastChange) {
		this.lastChange = lastChange;
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

    public boolean isPortFax() {
        return getPort() == PORT_FAX;
    }

    /**
     * Builds a set from PORTS_MAILBOX on every call and tests the boxed port. Ports 40 to 49 give
     * true.
     */
    public boolean isPortMailbox() {
        return new HashSet<Integer>(Arrays.asList(PORTS_MAILBOX)).contains(getPort());
    }

    public int getRouteType() {
		return routeType;
	}

	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

    public boolean isPathEmpty() {
        return path == null || path.isEmpty();
    }

    /**
     * Returns the text after the last '/'. A path with no '/' is returned whole (lastIndexOf gives
     * -1, plus 1 is 0), and a path ending in '/' gives "". A null path throws, so check
     * isPathEmpty first.
     */
    public String extractFilenameFromPath() {
        return getPath().substring(getPath().lastIndexOf("/") + 1);
    }

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public boolean isPathRefreshed() {
		return pathRefreshed;
	}

	public void setPathRefreshed(boolean pathRefreshed) {
		this.pathRefreshed = pathRefreshed;
	}

	public int getMediaLength() {
		return mediaLength;
	}

	public void setMediaLength(int mediaLength) {
		this.mediaLength = mediaLength;
	}

    public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVoiceTranscript() {
        return voiceTranscript;
    }

    /**
     * Turns newlines into spaces and trims the ends. voiceTranscript must be non-null, because
     * replaceAll is called on it directly.
     */
    public String getVoiceTranscriptCleared() {
        return voiceTranscript.replaceAll("\n", " ").trim();
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setVoiceTranscript(String voiceTranscript) {
        this.voiceTranscript = voiceTranscript;
    }

    // Helper 
	
	public static Comparator<CallsListEntry> getComparator(SortParameter... sortParameters) {
		return new CallsListEntryComparator(sortParameters);
	}

	/**
	 * super.clone copies field references, so the clone shares its time and lastChange Calendars
	 * and its photo with the original. Changing a Calendar on one changes it on both.
	 */
	public CallsListEntry clone() { 
        try {
            return (CallsListEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }

	}
	
	/**
	 * The parameter type makes this an overload, not an override of Object.equals, so it runs only
	 * when the argument's static type is CallsListEntry. If any checked reference field is null on
	 * either side, the result is false. Name, line, comment and the flags are ignored, and the
	 * time only has to fall within timeEquals' one-minute tolerance.
	 */
	public boolean equals(CallsListEntry obj) {
		return obj != null &&
				getTime() != null &&
				obj.getTime() != null &&
				getOwnPhonenumber() != null &&				
				obj.getOwnPhonenumber() != null &&
				getPhonenumber() != null &&				
				obj.getPhonenumber() != null &&				
				getDevice() != null &&				
				obj.getDevice() != null &&				
				timeEquals(obj) &&
				getDuration() == obj.getDuration() &&
				getType() == obj.getType() &&
				getOwnPhonenumber().equals(obj.getOwnPhonenumber()) &&
				getPhonenumber().equals(obj.getPhonenumber()) &&
				getBoxId() == obj.getBoxId() &&
				getDevice().equals(obj.getDevice()) &&
				getPort() == obj.getPort();
	}

	/**
	 * Requires the same year, month, day and hour, with minutes differing by at most one; seconds
	 * are ignored. For example, 10:15 matches 10:14 and 10:16 but not 10:17, and 10:59 does not
	 * match 11:00 because the hour differs. obj must be non-null.
	 */
	public boolean timeEquals(CallsListEntry obj) {
		return	getTime() != null &&
				obj.getTime() != null &&
				getTime().get(Calendar.YEAR) == obj.getTime().get(Calendar.YEAR) &&
				getTime().get(Calendar.MONTH) == obj.getTime().get(Calendar.MONTH) &&
				getTime().get(Calendar.DAY_OF_MONTH) == obj.getTime().get(Calendar.DAY_OF_MONTH) &&
				getTime().get(Calendar.HOUR_OF_DAY) == obj.getTime().get(Calendar.HOUR_OF_DAY) &&
				(getTime().get(Calendar.MINUTE) == obj.getTime().get(Calendar.MINUTE) ||
				 getTime().get(Calendar.MINUTE) == obj.getTime().get(Calendar.MINUTE) - 1 ||
				 getTime().get(Calendar.MINUTE) == obj.getTime().get(Calendar.MINUTE) + 1)	;
	}

	/**
	 * Normalises both raw numbers with the same codes before comparing. For example, "0301234" and
	 * "+49301234" with "+49" and "030" both become "+49301234" and compare equal.
	 */
	public boolean phonenumberEquals(CallsListEntry obj, String phoneCountryCode, String phoneAreaCode) {
		return getExtendedPhonenumber(phoneCountryCode, phoneAreaCode).equals(obj.getExtendedPhonenumber(phoneCountryCode, phoneAreaCode));
	}

	/**
	 * Counts missed calls, received faxes and mailbox entries as incoming.
	 */
	public boolean isIncomingCall() {
        return type == CALLIN_FAILED || type == CALLIN || type == FAX_IN || type == MAILBOX;
    }

    /**
     * CALLIN_ONGOING, CALL_MONITOR, CALL_LOCK and DELETED fall in neither this group nor the
     * incoming one.
     */
    public boolean isOutgoingCall() {
        return type == CALLOUT || type == FAX_OUT || type == CALLOUT_ONGOING;
    }

    /**
     * Returns the element position of the black list entity (index starts with 0) or -1, if the phone number is not in the list
     *
     * @param blackList The list of black list entities. This is the raw String comes from the box.
     * @param phonenumber The phone number to check for black list
     * @param phoneCountryCode The country code (e.g., +49)
     * @param phoneAreaCode The area code (e.g., 030)
     *
     * @return The element position of the black list entity (index starts with 0) or -1, if the phone number is not in the list
     */
    public static int isInBlackList(String blackList, String phonenumber, String phoneCountryCode, String phoneAreaCode) {
        Log.d(TAG + ".isInBlackList: blackList = " + blackList + ", phonenumber = " + phonenumber + ", countryCode = " + phoneCountryCode + ", areaCode = " + phoneAreaCode);
        // When either the list or the number is empty, no entry is checked and -1 is returned.
        // Otherwise the index of the first matching entry is returned, so earlier entries win.
        if (Tools.isNotEmpty(blackList) && Tools.isNotEmpty(phonenumber)) {
            // Tools.SplitQuoted splits the list into entries, and each entry then has its
            // surrounding double quotes removed before it is tested.
            String[] blackPhoneNumbers = Tools.SplitQuoted(blackList);
            for (int i = 0; i < blackPhoneNumbers.length; i++) {
                String blackPhoneNumber = blackPhoneNumbers[i];
                blackPhoneNumber = Tools.unQuote(blackPhoneNumber, "\"");
                if (Tools.isNotEmpty(blackPhoneNumber)) {
                    Log.d(TAG + ".isInBlackList: blackPhoneNumber = " + blackPhoneNumber);
                    // A '*' becomes the regex ".*?", and matches() must cover the whole raw
                    // number. All other characters, such as a leading '+', are matched literally,
                    // and a pattern that fails to compile is logged and the entry skipped.
                    if (blackPhoneNumber.contains("*")) {
                        // For example, the entry "030*" is quoted as \Q030*\E and becomes
                        // \Q030\E.*?\Q\E, which matches "0301234". The raw phonenumber is matched
                        // here without normalisation.
                        String blackPhonenumber = Pattern.quote(blackPhoneNumber).replace("*", "\\E.*?\\Q");
                        Log.d(TAG + ".isInBlackList: blackPhonenumber = " + blackPhonenumber);
                        try {
                            Log.d(TAG + ".isInBlackList: matches = " + phonenumber.matches(blackPhonenumber));
                            if (phonenumber.matches(blackPhonenumber)) { return i; }
                        } catch (Exception e) {
                            Log.w(TAG + ".isInBlackList.Exception: " + Tools.stackTraceToString(e.getStackTrace()));
                        }
                    } else {
                        // Without a wildcard, both sides are normalised with the same codes and
                        // compared exactly, so a local entry can match an international caller
                        // number.
                        String blackPhoneNumberExt = CallsListEntry.getExtendedPhonenumber(blackPhoneNumber, phoneCountryCode, phoneAreaCode);
                        String phonenumberExt = CallsListEntry.getExtendedPhonenumber(phonenumber, phoneCountryCode, phoneAreaCode);
                        Log.d(TAG + ".isInBlackList: blackPhoneNumberExt = " + blackPhoneNumberExt);
                        Log.d(TAG + ".isInBlackList: phonenumberExt = " + phonenumberExt);
                        Log.d(TAG + ".isInBlackList: equals = " + (blackPhoneNumberExt.equals(phonenumberExt)));
                        if (blackPhoneNumberExt.equals(phonenumberExt)) { return i; }
                    }
                }
            }
        }
        return -1;
    }

	/**
	 * Column names used when reading an entry through a Cursor. The Cursor constructor reads every
	 * name here except PHOTO and CONTACT_LOOKUP.
	 */
	public static final class CallsListColumns implements BaseColumns {

		/**
		 * Private constructor so this class only holds constants and is never instantiated.
		 */
		private CallsListColumns() {}

		public static final String _ID = "_id";
		public static final String BOX_ID = "boxid";
        public static final String LINE = "line";
        public static final String TYPE = "type";
		public static final String TIME = "time";
        public static final String NAME = "name";
        public static final String PHONENUMBER = "phonenumber";
        public static final String EXTENDED_PHONENUMBER = "extendedphonenumber";
        public static final String DEVICE = "device";
        public static final String DISPLAY_NAME = "displayname";
        public static final String OWN_PHONENUMBER = "ownphonenumber";
		public static final String DURATION = "duration";
		public static final String MARKED = "marked";
		public static final String COMMENT = "comment";
		public static final String DELETED = "deleted";
		public static final String PHOTO = "photoid";  
		public static final String CONTACT_LOOKUP = "contactlookuped";
		public static final String REVERSE_LOOKUP = "reverselookuped";
		public static final String LAST_CHANGE = "lastchange";
		public static final String CALL_ID = "callid";   
		public static final String PORT = "port";
		public static final String ROUTE_TYPE = "routetype";
		public static final String PATH = "path";
		public static final String LOCAL_PATH = "localpath";
		public static final String PATH_REFRESHED = "pathrefreshed";
		public static final String MEDIA_LENGTH = "medialength";
		public static final String UNREAD = "unread";
        public static final String NOTIFIED = "notified";
        public static final String VOICE_TRANSCRIPT = "voicetranscript";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sampledev.callslist";
		/**
		 * Content URI made from Main.AUTHORITY_CALLSLIST with the path "/callslist".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Main.AUTHORITY_CALLSLIST + "/callslist");
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the ListEntry part. Any
     * change to one side must be made to the other, or every later field is read misaligned.
     */
    protected CallsListEntry(Parcel in) {
        super(in);
        line = in.readString();
        type = in.readInt();
        // time is always non-null after unparcelling, because the writer sends the current time in
        // place of null. The same holds for lastChange below.
        time = Calendar.getInstance();
        time.setTimeInMillis(in.readLong());
        name = in.readString();
        phonenumber = in.readString();
        extendedPhonenumber = in.readString();
        device = in.readString();
        displayName = in.readString();
        ownPhonenumber = in.readString();
        duration = in.readInt();
        marked = in.readByte() != 0;
        comment = in.readString();
        deleted = in.readByte() != 0;
        // The Bitmap class loader is needed for Parcel to rebuild the photo. A null photo written
        // by writeParcelable comes back as null.
        photo = in.readParcelable(Bitmap.class.getClassLoader());
        contactLookuped = in.readByte() != 0;
        reverseLookuped = in.readByte() != 0;
        lastChange = Calendar.getInstance();
        lastChange.setTimeInMillis(in.readLong());
        callId = in.readInt();
        port = in.readInt();
        routeType = in.readInt();
        path = in.readString();
        localPath = in.readString();
        pathRefreshed = in.readByte() != 0;
        mediaLength = in.readInt();
        calledNumber = in.readString();
        callerNumber = in.readString();
        unread = in.readByte() != 0;
        notified = in.readByte() != 0;
        voiceTranscript = in.readString();
        anonymous = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(line);
        dest.writeInt(this.type);
        // A null time is sent as the current time, so the receiving side sees "now" and not null.
        dest.writeLong(time != null ? time.getTimeInMillis() : System.currentTimeMillis());
        dest.writeString(name);
        dest.writeString(phonenumber);
        dest.writeString(extendedPhonenumber);
        dest.writeString(device);
        dest.writeString(displayName);
        dest.writeString(ownPhonenumber);
        dest.writeInt(duration);
        dest.writeByte((byte) (marked ? 1 : 0));
        dest.writeString(comment);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeParcelable(photo, flags);
        dest.writeByte((byte) (contactLookuped ? 1 : 0));
        dest.writeByte((byte) (reverseLookuped ? 1 : 0));
        dest.writeLong(lastChange != null ? lastChange.getTimeInMillis() : System.currentTimeMillis());
        dest.writeInt(callId);
        dest.writeInt(port);
        dest.writeInt(routeType);
        dest.writeString(path);
        dest.writeString(localPath);
        dest.writeByte((byte) (pathRefreshed ? 1 : 0));
        dest.writeInt(mediaLength);
        dest.writeString(calledNumber);
        dest.writeString(callerNumber);
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeByte((byte) (notified ? 1 : 0));
        dest.writeString(voiceTranscript);
        dest.writeByte((byte) (anonymous ? 1 : 0));
    }

    /**
     * Parcelable factory that Android uses to rebuild entries. createFromParcel goes through the
     * Parcel constructor, and newArray allocates an empty typed array.
     */
    public static final Parcelable.Creator<CallsListEntry> CREATOR = new Parcelable.Creator<CallsListEntry>() {
        @Override
        public CallsListEntry createFromParcel(Parcel in) {
            return new CallsListEntry(in);
        }

        @Override
        public CallsListEntry[] newArray(int size) {
            return new CallsListEntry[size];
        }
    };
}
