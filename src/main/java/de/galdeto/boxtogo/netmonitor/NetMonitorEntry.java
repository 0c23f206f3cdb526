/*
 * Holds one net monitor entry, a stream or connection item with a category, a type code, a name
 * and loosely typed values, and maps it onto a shared table whose generic columns int1 to int6,
 * string1 to string3 and boolean1 get their meaning here. The Cursor constructor and
 * toContentValues mirror each other over that mapping, so a column change must be made in both.
 * Static helpers translate between stream type codes, stream directions and field names in two
 * naming schemes, plain and _0698-suffixed, so a parsed name can become a type and a type a name
 * in either scheme.
 */
package de.galdeto.boxtogo.netmonitor;

import android.content.ContentValues;
import android.database.Cursor;

import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.utils.Tools;

import java.util.List;

/**
 * Builds on ListEntry, which supplies the id and boxId fields used by the constructors and
 * toContentValues; toString and toXml put the base class output first.
 */
public class NetMonitorEntry extends ListEntry {
    public static final int CATEGORY_UNKNOWN = -1;
    public static final int CATEGORY_DOWN_STREAM = 0;
    public static final int CATEGORY_UP_STREAM = 1;
    public static final int CATEGORY_NET_MONITOR = 2;
    public static final int CATEGORY_STATISTICS = 3;

    public static final int ID_MULT = 100;

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_DOWN_STREAM = 0;
    public static final int TYPE_UP_STREAM = 1;
    public static final int TYPE_MAX_DOWN_STREAM = 2;
    public static final int TYPE_MAX_UP_STREAM = 3;
    public static final int TYPE_DOWN_STREAM_CURRENT_BPS = 4;
    public static final int TYPE_DOWN_STREAM_GUEST_CURRENT_BPS = 5;
    public static final int TYPE_MC_CURRENT_BPS = 6;
    public static final int TYPE_PRIO_REALTIME_BPS = 7;
    public static final int TYPE_PRIO_HIGH_BPS = 8;
    public static final int TYPE_PRIO_DEFAULT_BPS = 9;
    public static final int TYPE_PRIO_LOW_BPS = 10;
    public static final int TYPE_GUEST_UP_STREAM_BPS = 11;
    /**
     * Type codes from 14 upward are outside the stream helpers: getStreamCategory maps them to
     * CATEGORY_UNKNOWN and getStreamName returns null for them.
     */
    public static final int TYPE_DSL = 14;
    public static final int TYPE_LTE = 15;
    public static final int TYPE_CABLE = 16;
    public static final int TYPE_WAN = 17;
    public static final int TYPE_ATA = 18;
    public static final int TYPE_FIBER = 19;
    public static final int TYPE_IP_CLIENT = 20;
    public static final int TYPE_INTERNET = 30;
    public static final int TYPE_DNS = 31;
    public static final int TYPE_DYN_DNS = 32;
    public static final int TYPE_MY_FRITZ = 33;
    public static final int TYPE_VPN = 34;
    public static final int TYPE_WIREGUARD = 35;
    public static final int TYPE_REMOTE_HTTPS = 36;
    public static final int TYPE_PORT_SHARE = 37;
    public static final int TYPE_STATISTICS = 38;

    /**
     * Holds only the four priority rates and the guest rate, not TYPE_UP_STREAM or
     * TYPE_MAX_UP_STREAM, although getStreamCategory puts all seven in CATEGORY_UP_STREAM.
     */
    public static final int[] TYPES_UP_STREAM = {TYPE_PRIO_REALTIME_BPS, TYPE_PRIO_HIGH_BPS, TYPE_PRIO_DEFAULT_BPS, TYPE_PRIO_LOW_BPS, TYPE_GUEST_UP_STREAM_BPS};

    public static final String NAME_DOWN_STREAM = "downstream";
    public static final String NAME_UP_STREAM = "upstream";
    public static final String NAME_DOWN_STREAM_CURRENT_BPS = "ds_current_bps";
    public static final String NAME_DOWN_STREAM_GUEST_CURRENT_BPS = "ds_guest_current_bps";
    public static final String NAME_MC_CURRENT_BPS = "mc_current_bps";
    public static final String NAME_PRIO_REALTIME_BPS = "prio_realtime_bps";
    public static final String NAME_PRIO_HIGH_BPS = "prio_high_bps";
    public static final String NAME_PRIO_DEFAULT_BPS = "prio_default_bps";
    public static final String NAME_PRIO_LOW_BPS = "prio_low_bps";
    public static final String NAME_GUEST_UP_STREAM_BPS = "guest_us_bps";

    /**
     * The down and up stream names equal their plain counterparts, which is why getStreamType
     * lists only NAME_DOWN_STREAM and NAME_UP_STREAM: a second case label with the same constant
     * string would not compile.
     */
    public static final String NAME_DOWN_STREAM_0698 = "downstream";
    public static final String NAME_UP_STREAM_0698 = "upstream";
    public static final String NAME_DOWN_STREAM_CURRENT_BPS_0698 = "ds_bps_curr";
    public static final String NAME_DOWN_STREAM_GUEST_CURRENT_BPS_0698 = "ds_guest_bps_curr";
    public static final String NAME_MC_CURRENT_BPS_0698 = "ds_mc_bps_curr";
    public static final String NAME_PRIO_REALTIME_BPS_0698 = "us_realtime_bps_curr";
    public static final String NAME_PRIO_HIGH_BPS_0698 = "us_important_bps_curr";
    public static final String NAME_PRIO_DEFAULT_BPS_0698 = "us_default_bps_curr";
    public static final String NAME_PRIO_LOW_BPS_0698 = "us_background_bps_curr";
    public static final String NAME_GUEST_UP_STREAM_BPS_0698 = "us_guest_bps_curr";

    public static final int STATISTICS_TIME = 0;
    public static final int STATISTICS_TOTAL = 1;
    public static final int STATISTICS_SENT = 2;
    public static final int STATISTICS_RECEIVED = 3;
    public static final int STATISTICS_CONNECTIONS = 4;

    public static final int STATISTICS_TODAY = 0;
    public static final int STATISTICS_YESTERDAY = 1;
    public static final int STATISTICS_CURRENT_WEEK = 2;
    public static final int STATISTICS_CURRENT_MONTH = 3;
    public static final int STATISTICS_LAST_MONTH = 4;

    public static final int STATE_NONE = 0;
    public static final int STATE_GRAY = 1;
    public static final int STATE_GREEN = 2;

    private int category;
    private int type;
    private String name;
    private int state;
    private int connectionType;
    private int intValue;
    private long longValue;
    private String stringValue;
    private boolean booleanValue;
    /**
     * Stored as comma separated text in column string3 and split back into integers when read from
     * a cursor.
     */
    private List<Integer> values;


    /**
     * Rebuilds an entry from the current cursor row, reading exactly the columns toContentValues
     * writes, so the cursor must already be positioned on a row; the record type column is not
     * read back.
     */
    public NetMonitorEntry(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        boxId = c.getInt(c.getColumnIndex("boxid"));
        type = c.getInt(c.getColumnIndex("int1"));
        category = c.getInt(c.getColumnIndex("int2"));
        name = c.getString(c.getColumnIndex("string1"));
        state = c.getInt(c.getColumnIndex("int3"));
        connectionType = c.getInt(c.getColumnIndex("int6"));
        intValue = c.getInt(c.getColumnIndex("int4"));
        // Column int5 is read as a long, so longValue keeps its full 64-bit range across a save
        // and load.
        longValue = c.getLong(c.getColumnIndex("int5"));
        stringValue = c.getString(c.getColumnIndex("string2"));
        // Only a stored 1 gives true; 0 or any other number reads as false.
        booleanValue = c.getInt(c.getColumnIndex("boolean1")) == 1;
        values = Tools.explodeInt(c.getString(c.getColumnIndex("string3")), ",");
    }

    /**
     * Leaves every field at its Java default: strings and values are null, and the int fields are
     * 0, which equals CATEGORY_DOWN_STREAM, TYPE_DOWN_STREAM and STATE_NONE rather than the
     * unknown codes.
     */
    public NetMonitorEntry() {}

    /**
     * Sets the identifying fields only; state, connection type and the value fields keep their
     * defaults until the setters fill them.
     */
    public NetMonitorEntry(int boxId, int category, int type, String name) {
        this();
        this.boxId = boxId;
        this.category = category;
        this.type = type;
        this.name = name;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues c = new ContentValues();

        // Every key here must match the one read in the Cursor constructor, for example int1 for
        // type and int2 for category, or a saved entry loads back with fields swapped.
        c.put("_id", id);
        c.put("boxid", boxId);
        // 21 = database record type of net monitor entries
        c.put("type", 21);
        c.put("int2", category);
        c.put("int1", type);
        c.put("string1", name);
        c.put("int3", state);
        c.put("int6", connectionType);
        c.put("int4", intValue);
        c.put("int5", longValue);
        c.put("string2", stringValue);
        // SQLite stores the Boolean as 1 or 0, which matches the == 1 test when the row is read
        // back.
        c.put("boolean1", booleanValue);
        // Joined with commas by Tools.implode, the separator the Cursor constructor splits on.
        c.put("string3", Tools.implode(values, ","));

        return c;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Maps a type code to its stream direction, grouping totals, maxima and per-class rates alike.
     * For example TYPE_MC_CURRENT_BPS (6) gives CATEGORY_DOWN_STREAM (0), TYPE_GUEST_UP_STREAM_BPS
     * (11) gives CATEGORY_UP_STREAM (1), and TYPE_DSL (14) falls to the default, CATEGORY_UNKNOWN
     * (-1).
     */
    public static int getStreamCategory(int type) {
        switch(type) {
            case TYPE_DOWN_STREAM:
            case TYPE_MAX_DOWN_STREAM:
            case TYPE_DOWN_STREAM_CURRENT_BPS:
            case TYPE_DOWN_STREAM_GUEST_CURRENT_BPS:
            case TYPE_MC_CURRENT_BPS:
                return CATEGORY_DOWN_STREAM;

            case TYPE_UP_STREAM:
            case TYPE_MAX_UP_STREAM:
            case TYPE_PRIO_REALTIME_BPS:
            case TYPE_PRIO_HIGH_BPS:
            case TYPE_PRIO_DEFAULT_BPS:
            case TYPE_PRIO_LOW_BPS:
            case TYPE_GUEST_UP_STREAM_BPS:
                return CATEGORY_UP_STREAM;

            default:
                return CATEGORY_UNKNOWN;
        }
    }

    /**
     * Accepts a field name in either naming scheme and returns the same type for both, so
     * us_important_bps_curr and prio_high_bps each give TYPE_PRIO_HIGH_BPS (8). No name yields
     * TYPE_MAX_DOWN_STREAM or TYPE_MAX_UP_STREAM, and unmatched names give TYPE_UNKNOWN.
     */
    public static int getStreamType(String name) {
        // Names that Tools.isNotEmpty rejects skip the switch and end at TYPE_UNKNOWN.
        if(Tools.isNotEmpty(name)) {
            switch (name) {
                case NAME_DOWN_STREAM:
                    return TYPE_DOWN_STREAM;
                case NAME_DOWN_STREAM_CURRENT_BPS:
                case NAME_DOWN_STREAM_CURRENT_BPS_0698:
                    return TYPE_DOWN_STREAM_CURRENT_BPS;
                case NAME_DOWN_STREAM_GUEST_CURRENT_BPS:
                case NAME_DOWN_STREAM_GUEST_CURRENT_BPS_0698:
                    return TYPE_DOWN_STREAM_GUEST_CURRENT_BPS;
                case NAME_MC_CURRENT_BPS:
                case NAME_MC_CURRENT_BPS_0698:
                    return TYPE_MC_CURRENT_BPS;

                case NAME_UP_STREAM:
                    return TYPE_UP_STREAM;
                case NAME_PRIO_REALTIME_BPS:
                case NAME_PRIO_REALTIME_BPS_0698:
                    return TYPE_PRIO_REALTIME_BPS;
                case NAME_PRIO_HIGH_BPS:
                case NAME_PRIO_HIGH_BPS_0698:
                    return TYPE_PRIO_HIGH_BPS;
                case NAME_PRIO_LOW_BPS:
                case NAME_PRIO_LOW_BPS_0698:
                    return TYPE_PRIO_LOW_BPS;
                case NAME_PRIO_DEFAULT_BPS:
                case NAME_PRIO_DEFAULT_BPS_0698:
                    return TYPE_PRIO_DEFAULT_BPS;
                case NAME_GUEST_UP_STREAM_BPS:
                case NAME_GUEST_UP_STREAM_BPS_0698:
                    return TYPE_GUEST_UP_STREAM_BPS;
            }
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Inverse of getStreamType: current selects the _0698 name, otherwise the plain name, so
     * getStreamName(8, true) gives us_important_bps_curr and getStreamName(8, false) gives
     * prio_high_bps. For every type it names, getStreamType of the result returns that type again.
     */
    public static String getStreamName(int type, boolean current) {
        if(current) {
            // Down and up stream are checked before the switch and give the same string in both
            // branches, since the two schemes share those names.
            if(type == TYPE_DOWN_STREAM) {
                return NAME_DOWN_STREAM_0698;
            } else if(type == TYPE_UP_STREAM) {
                return NAME_UP_STREAM_0698;
            } else {
                switch (type) {
                    case TYPE_DOWN_STREAM_CURRENT_BPS:
                        return NAME_DOWN_STREAM_CURRENT_BPS_0698;
                    case TYPE_DOWN_STREAM_GUEST_CURRENT_BPS:
                        return NAME_DOWN_STREAM_GUEST_CURRENT_BPS_0698;
                    case TYPE_MC_CURRENT_BPS:
                        return NAME_MC_CURRENT_BPS_0698;
                    case TYPE_PRIO_REALTIME_BPS:
                        return NAME_PRIO_REALTIME_BPS_0698;
                    case TYPE_PRIO_HIGH_BPS:
                        return NAME_PRIO_HIGH_BPS_0698;
                    case TYPE_PRIO_LOW_BPS:
                        return NAME_PRIO_LOW_BPS_0698;
                    case TYPE_PRIO_DEFAULT_BPS:
                        return NAME_PRIO_DEFAULT_BPS_0698;
                    case TYPE_GUEST_UP_STREAM_BPS:
                        return NAME_GUEST_UP_STREAM_BPS_0698;
                }
            }
        } else {
            if(type == TYPE_DOWN_STREAM) {
                return NAME_DOWN_STREAM;
            } else if(type == TYPE_UP_STREAM) {
                return NAME_UP_STREAM;
            } else {
                switch (type) {
                    case TYPE_DOWN_STREAM_CURRENT_BPS:
                        return NAME_DOWN_STREAM_CURRENT_BPS;
                    case TYPE_DOWN_STREAM_GUEST_CURRENT_BPS:
                        return NAME_DOWN_STREAM_GUEST_CURRENT_BPS;
                    case TYPE_MC_CURRENT_BPS:
                        return NAME_MC_CURRENT_BPS;
                    case TYPE_PRIO_REALTIME_BPS:
                        return NAME_PRIO_REALTIME_BPS;
                    case TYPE_PRIO_HIGH_BPS:
                        return NAME_PRIO_HIGH_BPS;
                    case TYPE_PRIO_LOW_BPS:
                        return NAME_PRIO_LOW_BPS;
                    case TYPE_PRIO_DEFAULT_BPS:
                        return NAME_PRIO_DEFAULT_BPS;
                    case TYPE_GUEST_UP_STREAM_BPS:
                        return NAME_GUEST_UP_STREAM_BPS;
                }
            }
        }

        // Reached for any type without a stream name, such as the maximum types or codes 14 and
        // up, so callers must handle null.
        return null;
    }

    /**
     * True for categories 0 and 1 only; a default-constructed entry counts as a stream entry
     * because its category starts at 0.
     */
    public boolean isStreamCategory() {
        return category == CATEGORY_DOWN_STREAM || category == CATEGORY_UP_STREAM;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Unlike the other setters it returns this, so it can be chained after the four-argument
     * constructor.
     */
    public NetMonitorEntry setConnectionType(int connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    /**
     * Appends to the base class text; only stringValue is quoted, and the output ends with a
     * newline so entries can be concatenated line by line.
     */
    @Override
    public String toString() {
        return super.toString() +
                "NetMonitorEntry{" +
                "category=" + category +
                ", type=" + type +
                ", name=" + name +
                ", state=" + state +
                ", connectionType=" + connectionType +
                ", intValue=" + intValue +
                ", longValue=" + longValue +
                ", stringValue='" + stringValue + '\'' +
                ", booleanValue=" + booleanValue +
                ", values=" + values +
                "}\n";
    }

    /**
     * Nests the base class XML inside the NetMonitorEntry element. Only name and stringValue pass
     * through Tools.escapeXMLString; values is written with List.toString, as in [1, 2], not in
     * the comma form kept in string3, and a null list prints as null.
     */
    @Override
    public String toXml() {
        return "\t<NetMonitorEntry>\n" +
                super.toXml() +
                "\t\t<category>" + category + "</category>\n" +
                "\t\t<type>" + type + "</type>\n" +
                "\t\t<name>" + Tools.escapeXMLString(name) + "</name>\n" +
                "\t\t<state>" + state + "</state>\n" +
                "\t\t<connectionType>" + connectionType + "</connectionType>\n" +
                "\t\t<intValue>" + intValue + "</intValue>\n" +
                "\t\t<longValue>" + longValue + "</longValue>\n" +
                "\t\t<stringValue>" + Tools.escapeXMLString(stringValue) + "</stringValue>\n" +
                "\t\t<booleanValue>" + booleanValue + "</booleanValue>\n" +
                "\t\t<values>" + values + "</values>\n" +
                "\t</NetMonitorEntry>\n";
    }
}
