/*
 * Models one network device row for a list, built either from explicit values or from a database
 * Cursor whose generic column names (string1, boolean1, int1 and so on) are mapped onto fields.
 * Besides plain accessors, it derives state from stored text: the port string decides LAN and VPN
 * membership, and the properties string yields the lock state, WiFi band and link speeds by
 * substring and regex matching. The STATE_ constants index the FILTER_ arrays, so each filter is a
 * nine-slot mask of which states stay visible. toXml and toString serialize the fields together
 * with derived values such as the numeric IP.
 */
package de.galdeto.boxtogo.wakeonlan;

import android.content.Context;
import android.database.Cursor;

import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.utils.Tools;

public class WakeOnLanEntry extends ListEntry {

    private String uid;
    private String name;
    private String ip;
    private String mac;
    private boolean active;
    private boolean online;
    private boolean wlan;
    private String port;
    /**
     * Kept as an int rather than a boolean; isDeleteable treats exactly 1 as the flag being set.
     */
    private int deleteable;
    private boolean guest;
    /**
     * Free text searched by isLocked, getWiFiFrequency and the speed getters; getWiFiFrequency
     * returns WIFI_FREQUENCY_NONE when it is null or empty.
     */
    private String properties;
    private String parent;
    private String url;
    private long speed;
    private boolean locked;

    public static final int PROPERTY_IP = 0;
    public static final int PROPERTY_ACTIVE = 1;
    public static final int PROPERTY_INACTIVE = 2;
    public static final int PROPERTY_ONLINE = 3;
    public static final int PROPERTY_OFFLINE = 4;

    /**
     * Values 0 to 8 double as indexes into the nine-element FILTER_ arrays, so adding a state
     * means growing every filter array in step.
     */
    public static final int STATE_SWITCHED_ON = 0;
    public static final int STATE_SWITCHED_OFF = 1;
    public static final int STATE_ONLINE = 2;
    public static final int STATE_OFFLINE = 3;
    public static final int STATE_LAN = 4;
    public static final int STATE_WLAN = 5;
    public static final int STATE_VPN = 6;
    public static final int STATE_HIDDEN = 7;
    public static final int STATE_GUEST = 8;

    // hidden entries are filtered out
    public static final boolean[] FILTER_NORMAL = {
            true, true, true, true, true, true, true, false, true
    };

    // wlan and vpn entries are filtered out
    public static final boolean[] FILTER_WAKEABLE = {
            true, true, true, true, true, false, false, true, true
    };

    /**
     * Keeps all nine states, indexed by the STATE_ constants like the other masks.
     */
    public static final boolean[] FILTER_ALL = {
            true, true, true, true, true, true, true, true, true
    };

    /**
     * Return codes of getWiFiFrequency; in getDownloadSpeed and getUploadSpeed only the 24 and 5
     * values select a band, and BOTH or NONE yield 0.
     */
    public static final int WIFI_FREQUENCY_NONE = 0;
    public static final int WIFI_FREQUENCY_24 = 1;
    public static final int WIFI_FREQUENCY_5 = 2;
    public static final int WIFI_FREQUENCY_BOTH = 3;

    /**
     * Both patterns match text like ", 866 / 433 Mbit/s" after a band label; the single capture
     * group takes the first number in REGEX_SPEED and the second in REGEX_UPLOAD, so "5 GHz, 866 /
     * 433 Mbit/s" gives 866 down and 433 up.
     */
    private static final String REGEX_SPEED = ", (\\d+) \\/ \\d+ Mbit\\/s";
    private static final String REGEX_UPLOAD = ", \\d+ \\/ (\\d+) Mbit\\/s";

    /**
     * Builds the XML by hand: name, parent and url go through Tools.escapeXMLString and port
     * through Tools.unNull, while uid, ip and mac are appended unchanged. Booleans are written as
     * 1 or 0 except locked, which is written as true or false and reflects only the field, not the
     * properties text that isLocked also checks.
     */
    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("\t<WakeOnLanEntry>\n");
        xml.append("\t\t<id>").append(getId()).append("</id>\n");
        xml.append("\t\t<uid>").append(uid).append("</uid>\n");
        xml.append("\t\t<boxId>").append(getBoxId()).append("</boxId>\n");
        xml.append("\t\t<name>").append(Tools.escapeXMLString(name)).append("</name>\n");
        xml.append("\t\t<ip>").append(ip).append("</ip>\n");
        // Derived from ip on each call through getIpInt rather than stored.
        xml.append("\t\t<ipInt>").append(getIpInt()).append("</ipInt>\n");
        xml.append("\t\t<mac>").append(mac).append("</mac>\n");
        xml.append("\t\t<active>").append(active ? 1 : 0).append("</active>\n");
        xml.append("\t\t<online>").append(online ? 1 : 0).append("</online>\n");
        xml.append("\t\t<wlan>").append(wlan ? 1 : 0).append("</wlan>\n");
        xml.append("\t\t<port>").append(Tools.unNull(port)).append("</port>\n");
        xml.append("\t\t<deleteable>").append(deleteable).append("</deleteable>\n");
        xml.append("\t\t<guest>").append(guest ? 1 : 0).append("</guest>\n");
        xml.append("\t\t<parent>").append(Tools.escapeXMLString(parent)).append("</parent>\n");
        xml.append("\t\t<url>").append(Tools.escapeXMLString(url)).append("</url>\n");
        xml.append("\t\t<speed>").append(speed).append("</speed>\n");
        xml.append("\t\t<locked>").append(locked).append("</locked>\n");
        xml.append("\t</WakeOnLanEntry>\n");

        return xml.toString();
    }

    /**
     * id and boxId are inherited from ListEntry; every value is stored as given, with no checks.
     */
    public WakeOnLanEntry(final int id,
                          final String uid,
                          final int boxId,
                          final String name,
                          final String ip,
                          final String mac,
                          final boolean active,
                          final boolean wlan,
                          final boolean online,
                          final int deleteable,
                          final boolean guest,
                          final String port,
                          final String properties,
                          final String parent,
                          final String url,
                          final long speed,
                          final boolean locked) {
        this.id = id;
        this.uid = uid;
        this.boxId = boxId;
        this.name = name;
        this.ip = ip;
        this.mac = mac;
        this.active = active;
        this.wlan = wlan;
        this.online = online;
        this.deleteable = deleteable;
        this.guest = guest;
        this.port = port;
        this.properties = properties;
        this.parent = parent;
        this.url = url;
        this.speed = speed;
        this.locked = locked;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * there first.
     */
    public WakeOnLanEntry(final Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.uid = cursor.getString(cursor.getColumnIndex("string4"));
        this.boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
        this.name = cursor.getString(cursor.getColumnIndex("string1"));
        this.ip = cursor.getString(cursor.getColumnIndex("string2"));
        this.mac = cursor.getString(cursor.getColumnIndex("string3"));
        this.active = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
        this.online = cursor.getInt(cursor.getColumnIndex("boolean3")) == 1;
        // boolean2 is read only when that column exists; otherwise wlan keeps its default of
        // false.
        if (cursor.getColumnIndex("boolean2") >= 0) {
            this.wlan = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
        }
        this.deleteable = cursor.getInt(cursor.getColumnIndex("int1"));
        this.guest = cursor.getInt(cursor.getColumnIndex("boolean4")) == 1;
        this.port = cursor.getString(cursor.getColumnIndex("string5"));
        this.properties = cursor.getString(cursor.getColumnIndex("string6"));
        this.parent = cursor.getString(cursor.getColumnIndex("string7"));
        this.url = cursor.getString(cursor.getColumnIndex("string8"));
        this.speed = cursor.getLong(cursor.getColumnIndex("int2"));
        // A column value of 1 means true and any other number false, as for the other boolean
        // columns.
        this.locked = cursor.getInt(cursor.getColumnIndex("int4")) == 1;

    }
    
    public WakeOnLanEntry() {
    }

    /**
     * Two entries match when name, IP, MAC, port and the active, online and WLAN flags agree; id,
     * uid, boxId, guest, properties and speed are ignored. The parameter type is WakeOnLanEntry
     * rather than Object, so this overloads Object.equals and is chosen only when the argument's
     * static type is WakeOnLanEntry.
     */
    public boolean equals(final WakeOnLanEntry entry) {
        return (entry != null &&
                Tools.isEqual(this.getName(), entry.getName()) &&
                Tools.isEqual(this.getIp(), entry.getIp()) &&
                Tools.isEqual(this.getMac(), entry.getMac()) &&
                Tools.isEqual(this.getPort(), entry.getPort()) &&
                this.active == entry.isActive() &&
                this.online == entry.isOnline() &&
                this.wlan == entry.isWlan());
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }
    
    /**
     * Converts the dotted IPv4 text with Tools.ipv4StringToInt, passing Long.MAX_VALUE as its
     * second argument; the result is a long.
     */
    public long getIpInt() {
        return Tools.ipv4StringToInt(getIp(), Long.MAX_VALUE);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(final boolean online) {
        this.online = online;
    }

    public boolean isWlan() {
        return wlan;
    }

    public void setWlan(final boolean isWlan) {
        this.wlan = isWlan;
    }

    /**
     * True for a port such as "LAN 1" but false for "WLAN", because any text holding WLAN is
     * excluded even though it also contains LAN; a null port gives false.
     */
    public boolean isLan() {
        return port != null && port.contains("LAN") && !port.contains("WLAN");
    }

    public boolean isVpn() {
        return port != null && port.contains("VPN");
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public int getDeleteable() {
        return deleteable;
    }
    
    /**
     * Deletable when the stored flag is 1, or when the box reaches sub-version "05.20" and the
     * device is neither VPN nor guest; for example, a guest device with flag 0 is never deletable.
     */
    public boolean isDeleteable(final Context context) {
        return deleteable == 1 || (BoxInfo.hasMinSubVersion(context, boxId, "05.20") &&
                !isVpn() &&
                !isGuest());
    }

    /**
     * Requires a non-WLAN, non-guest device with a non-empty MAC; a WLAN device is excluded even
     * when its MAC is known.
     */
    public boolean isAwakeable() {
        return !isWlan() &&
               getMac() != null &&
               getMac().length() > 0 &&
               !isGuest();
    }

    public void setDeleteable(int deleteable) {
        this.deleteable = deleteable;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * Locked when the stored flag is set or, independently, when properties contain the fixed
     * marker text; a null properties string leaves only the flag deciding.
     */
    public boolean isLocked() {
        return locked || getProperties() != null && getProperties().contains("durch Kindersicherung gesperrt");
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The combined check must come first: text holding both "2,4 GHz" and "5 GHz" would otherwise
     * stop at the 2,4 branch and report WIFI_FREQUENCY_24.
     */
    public int getWiFiFrequency() {
        int result = WIFI_FREQUENCY_NONE;

        if (Tools.isNotEmpty(properties)) {
            if (properties.contains("2,4 GHz") && properties.contains("5 GHz")) {
                result = WIFI_FREQUENCY_BOTH;
            }
            else if (properties.contains("2,4 GHz")) {
                result = WIFI_FREQUENCY_24;
            }
            else if (properties.contains("5 GHz")) {
                result = WIFI_FREQUENCY_5;
            }
        }

        return result;
    }

    /**
     * Only WIFI_FREQUENCY_24 or WIFI_FREQUENCY_5 select a pattern; any other value, including
     * WIFI_FREQUENCY_BOTH, returns 0, which is also the default handed to matchInt.
     */
    public int getDownloadSpeed(final int frequency) {
        int result = 0;

        if (frequency == WIFI_FREQUENCY_24) {
            result = Tools.matchInt(properties, "2,4 GHz" + REGEX_SPEED, 0);
        }
        else if (frequency == WIFI_FREQUENCY_5) {
            result = Tools.matchInt(properties, "5 GHz" + REGEX_SPEED, 0);
        }

        return result;
    }

    /**
     * Mirrors getDownloadSpeed with REGEX_UPLOAD, reading the second number of the pair for the
     * chosen band.
     */
    public int getUploadSpeed(final int frequency) {
        int result = 0;

        if (frequency == WIFI_FREQUENCY_24) {
            result = Tools.matchInt(properties, "2,4 GHz" + REGEX_UPLOAD, 0);
        }
        else if (frequency == WIFI_FREQUENCY_5) {
            result = Tools.matchInt(properties, "5 GHz" + REGEX_UPLOAD, 0);
        }

        return result;
    }

    /**
     * Also calls the derived getters, so the text shows isLan, the WiFi band and each band's
     * download and upload speeds as pairs such as 866/433.
     */
    @Override
    public String toString() {
        return "WakeOnLanEntry{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", boxId=" + boxId +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", ipInt='" + getIpInt() + '\'' +
                ", mac='" + mac + '\'' +
                ", active=" + active +
                ", online=" + online +
                ", wlan=" + wlan +
                ", port='" + port + '\'' +
                ", deleteable=" + deleteable +
                ", guest=" + guest +
                ", properties='" + properties + '\'' +
                ", parent='" + parent + '\'' +
                ", url='" + url + '\'' +
                ", speed='" + speed + '\'' +
                ", locked='" + locked + '\'' +
                ", isLan='" + isLan() + '\'' +
                ", wiFiFrequency=" + getWiFiFrequency() +
                ", speed24=" + getDownloadSpeed(WIFI_FREQUENCY_24) + "/" + getUploadSpeed(WIFI_FREQUENCY_24) +
                ", speed5=" + getDownloadSpeed(WIFI_FREQUENCY_5) + "/" + getUploadSpeed(WIFI_FREQUENCY_5) +
                '}';
    }
}
