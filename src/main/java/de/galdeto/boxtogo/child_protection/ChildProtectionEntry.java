/*
 * Holds one child-protection row read from a database cursor; its type code says which kind of row
 * it is (tickets, device, hidden devices, access profiles, websites or IP addresses). The cursor
 * constructor maps generic columns to fields and splits packed strings into the profile map and
 * the ticket list. Online minutes are not stored but parsed from onlineTimeTitle each time they
 * are needed. findByDeviceIdOrTitle looks a device up by id, then by title. eventArrived treats
 * this entry as the newer state and compares it with an older copy, building a notification when a
 * watched value changes or crosses a threshold.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.database.Cursor;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChildProtectionEntry extends ListEntry {
    /**
     * Type codes are stored in the int1 column; TYPE_DEVICE is the filter used by the lookups here
     * and in the device dialog.
     */
    public static final int TYPE_ALL = -1;
    public static final int TYPE_TICKETS = 0;
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_HIDDEN_DEVICES = 2;
    public static final int TYPE_ACCESS_PROFILES = 3;
    public static final int TYPE_ALLOWED_WEBSITES = 4;
    public static final int TYPE_BLOCKED_WEBSITES = 5;
    public static final int TYPE_ALLOWED_IP_ADDRESSES = 6;

    public static final int SORTING_NAME_ASCENDING = 0;
    public static final int SORTING_NAME_DESCENDING = 1;
    public static final int SORTING_ONLINE_TIME_ASCENDING = 2;
    public static final int SORTING_ONLINE_TIME_DESCENDING = 3;

    public static final String ACTION_DIALOG = "[dialog]";
    public static final String ACTION_EXTEND = "[extend]";

    private String deviceOrProfileId;
    private String mac;
    private String title;
    private String usage;
    private String onlineTimeTitle;
    private float onlineTimePercent;
    private String sharedBudget;
    private String filter;
    private String lockedApplications;
    private List<String> tickets;
    private boolean deleteable;
    private boolean locked;
    private int type;
    private String profile;
    /**
     * Maps each profile key to its display name; getProfileName looks the current profile key up
     * here.
     */
    private Map<String, String> profiles;

    public ChildProtectionEntry() {
    }

    public ChildProtectionEntry(final Cursor cursor) {
        // The columns are generic (stringN, intN, realN, booleanN), and this mapping is the only
        // place that ties them to fields, so it has to match how rows are written.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
        deviceOrProfileId = cursor.getString(cursor.getColumnIndex("string1"));
        mac = cursor.getString(cursor.getColumnIndex("string11"));
        type = cursor.getInt(cursor.getColumnIndex("int1"));
        title = cursor.getString(cursor.getColumnIndex("string2"));
        usage = cursor.getString(cursor.getColumnIndex("string3"));
        onlineTimePercent = cursor.getFloat(cursor.getColumnIndex("real1"));
        onlineTimeTitle = cursor.getString(cursor.getColumnIndex("string4"));
        profile = cursor.getString(cursor.getColumnIndex("string5"));

        final String profilesString = cursor.getString(cursor.getColumnIndex("string6"));
        // The profiles column alternates keys and names joined by "<sep>". For example,
        // "p1<sep>A<sep>p2<sep>B" becomes {p1=A, p2=B}. An empty or odd-length list leaves the map
        // empty instead of pairing the items.
        final List<String> list = Tools.explode(profilesString, "<sep>");
        profiles = new HashMap<>();
        if (list != null && !list.isEmpty() && list.size() % 2 == 0) {
            for (int i = 0; i < list.size(); i += 2) {
                profiles.put(list.get(i), list.get(i + 1));
            }
        }

        sharedBudget = cursor.getString(cursor.getColumnIndex("string7"));
        filter = cursor.getString(cursor.getColumnIndex("string8"));
        lockedApplications = cursor.getString(cursor.getColumnIndex("string9"));
        // The ticket list is string10 split on commas.
        tickets = Tools.explode(cursor.getString(cursor.getColumnIndex("string10")), ",");
        // Only the value 1 counts as true; 0 or any other number reads as false.
        deleteable = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
        locked = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(final String usage) {
        this.usage = usage;
    }

    public float getOnlineTimePercent() {
        return onlineTimePercent;
    }

    public void setOnlineTimePercent(final float onlineTimePercent) {
        this.onlineTimePercent = onlineTimePercent;
    }

    public String getOnlineTimeTitle() {
        return onlineTimeTitle;
    }

    public void setOnlineTimeTitle(final String onlineTimeTitle) {
        this.onlineTimeTitle = onlineTimeTitle;
    }

    /**
     * Takes the first h:mm of a title shaped like "h:mm text h:mm" and converts it to minutes; for
     * example, "08:15 ... 13:00" gives 8*60+15 = 495. Each part has -1 as its fallback, and a
     * negative part makes the whole result -1.
     */
    public int getOnlineTime() {
        final int hours = Tools.matchInt(onlineTimeTitle, "(\\d+):\\d+\\D+\\d+:\\d+", -1);
        final int minutes = Tools.matchInt(onlineTimeTitle, "\\d+:(\\d+)\\D+\\d+:\\d+", -1);

        return hours >= 0 && minutes >= 0 ? hours * 60 + minutes : -1;
    }

    /**
     * Uses the same pattern as getOnlineTime but reads the second h:mm, so the same example gives
     * 13*60 = 780.
     */
    public int getOnlineTimeMax() {
        final int hours = Tools.matchInt(onlineTimeTitle, "\\d+:\\d+\\D+(\\d+):\\d+", -1);
        final int minutes = Tools.matchInt(onlineTimeTitle, "\\d+:\\d+\\D+\\d+:(\\d+)", -1);

        return hours >= 0 && minutes >= 0 ? hours * 60 + minutes : -1;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    public Map<String, String> getProfiles() {
        return profiles;
    }

    public void setProfiles(final Map<String, String> profiles) {
        this.profiles = profiles;
    }

    public String getDeviceOrProfileId() {
        return deviceOrProfileId;
    }

    public void setDeviceOrProfileId(final String deviceId) {
        this.deviceOrProfileId = deviceId;
    }

    public String getMac() {
        return mac;
    }

    public ChildProtectionEntry setMac(final String mac) {
        this.mac = mac;
        return this;
    }

    /**
     * Returns the display name for the current profile key, or null when the map is null or does
     * not hold that key.
     */
    public String getProfileName() {
        return profiles != null ? profiles.get(profile) : null;
    }

    public String getSharedBudget() {
        return sharedBudget;
    }

    public void setSharedBudget(final String sharedBudget) {
        this.sharedBudget = sharedBudget;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public String getLockedApplications() {
        return lockedApplications;
    }

    public void setLockedApplications(final String lockedApplications) {
        this.lockedApplications = lockedApplications;
    }

    public List<String> getTickets() {
        return tickets;
    }

    public void setTickets(final List<String> tickets) {
        this.tickets = tickets;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(final boolean deleteable) {
        this.deleteable = deleteable;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * returns <code>boolean</code> whether this entry is locked, the profile is "Gesperrt", onlineTimePercent >= 100%
     * or onlineTimeTitle is "Onlinezeit aufgebraucht"
     */
    public boolean isLockedOrExpired() {
        return isLocked()
                || "Gesperrt".equals(getProfileName())
                || onlineTimePercent >= 100
                || "Onlinezeit aufgebraucht".equals(onlineTimeTitle);
    }

    /**
     * Extract remaining InternetTime from onlineTimeTitle
     *
     * @return <code>int</code> Remaining InternetTime (in Minutes), -1 if it can't be extracted
     */
    public int getRemainingOnlineTime() {
        // "Heute 08:15 von 13:00 Stunden": remainingOnlineTime = 13:00-08:15 in minutes
        if (Tools.isNotEmpty(onlineTimeTitle)) {
            // Unlike getOnlineTime, this pattern needs the literal words " von " and " Stunden",
            // so a title that only has the two times returns -1 here.
            final Pattern pattern = Pattern.compile("(\\d+):(\\d+) von (\\d+):(\\d+) Stunden");
            final Matcher matcher = pattern.matcher(onlineTimeTitle);

            if (matcher.find() && matcher.groupCount() == 4) {
                final int currentOnlineTime = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
                final int maxOnlineTime = Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4));

                // The result is not clamped: in the example, 780 - 495 = 285 minutes, and usage
                // past the limit gives a negative value.
                return maxOnlineTime - currentOnlineTime;
            }
        }
        return -1;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        // onlineTime and onlineTimeMax are computed from onlineTimeTitle when this is called, so
        // they show -1 when the title does not parse.
        return "ChildProtectionEntry{" +
                "deviceOrProfileId='" + deviceOrProfileId + '\'' +
                ", mac='" + mac + '\'' +
                ", id=" + id +
                ", boxId=" + boxId +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", usage='" + usage + '\'' +
                ", onlineTime='" + getOnlineTime() + '\'' +
                ", onlineTimeMax='" + getOnlineTimeMax() + '\'' +
                ", onlineTimePercent=" + onlineTimePercent +
                ", onlineTimeTitle='" + onlineTimeTitle + '\'' +
                ", profile='" + profile + '\'' +
                ", profiles='" + profiles + '\'' +
                ", sharedBudget='" + sharedBudget + '\'' +
                ", filter='" + filter + '\'' +
                ", lockedApplications='" + lockedApplications + '\'' +
                ", tickets=" + tickets +
                ", deleteable=" + deleteable +
                ", locked=" + locked +
                '}';
    }

    @Override
    public String toXml() {
        // Nests the base class's XML inside a ChildProtection element, with the online minutes
        // computed in the same way as in toString.
        return "\t<ChildProtection>\n"
                + super.toXml()
                + "\t\t<deviceOrProfileId>" + deviceOrProfileId + "</deviceOrProfileId>\n"
                + "\t\t<mac>" + mac + "</mac>\n"
                + "\t\t<type>" + type + "</type>\n"
                + "\t\t<title>" + Tools.escapeXMLString(title) + "</title>\n"
                + "\t\t<usage>" + usage + "</usage>\n"
                + "\t\t<onlineTime>" + getOnlineTime() + "</onlineTime>\n"
                + "\t\t<onlineTimeMax>" + getOnlineTimeMax() + "</onlineTimeMax>\n"
                + "\t\t<onlineTimePercent>" + onlineTimePercent + "</onlineTimePercent>\n"
                + "\t\t<onlineTimeTitle>" + Tools.escapeXMLString(onlineTimeTitle) + "</onlineTimeTitle>\n"
                + "\t\t<profile>" + Tools.escapeXMLString(profile) + "</profile>\n"
                + "\t\t<profiles>" + profiles + "</profiles>\n"
                + "\t\t<sharedBudget>" + sharedBudget + "</sharedBudget>\n"
                + "\t\t<filter>" + filter + "</filter>\n"
                + "\t\t<lockedApplications>" + lockedApplications + "</lockedApplications>\n"
                + "\t\t<tickets>" + tickets + "</tickets>\n"
                + "\t\t<deleteable>" + deleteable + "</deleteable>\n"
                + "\t\t<locked>" + locked + "</locked>\n"
                + "\t</ChildProtection>\n";
    }

    /**
     * Queries the box's device rows and tries the id first, then the title; it returns null when
     * the query gives null or when neither lookup matches.
     */
    public static ChildProtectionEntry findByDeviceIdOrTitle(final Context context, final int boxId, final String deviceOrProfileId, final String deviceTitle) {
        final ChildProtectionArray deviceList = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, TYPE_DEVICE);
        ChildProtectionEntry device = null;

        if (deviceList != null) {
            device = deviceList.findBytDeviceOrProfileId(deviceOrProfileId, TYPE_DEVICE);
            if (device == null) {
                device = deviceList.findBytTitle(deviceTitle, TYPE_DEVICE);
            }
        }

        return device;
    }

    /**
     * an event has arrived that may concern this {@link ChildProtectionEntry}.
     * compares its data to the one in the {@link Event} and the entry passed.
     *
     * @param context context
     * @param event   new data
     * @param entry   old data
     * @return {@link EventNote}
     */
    public EventNote eventArrived(final Context context, final Event event, final ChildProtectionEntry entry) {
        // Defaults to the tab icon; each case sets its own icon only when it produces a note.
        int imageId = R.drawable.ic_tab_child_protection;
        String eventNote = null;

        switch (event.getKey()) {
            case "eventChildProtectionAccessProfile":
                // Fires when the new profile key is non-empty and differs from the old one. The
                // note is the new profile's display name, so a key with no name in the map yields
                // no note.
                if (Tools.isNotEmpty(getProfile()) && !getProfile().equals(entry.getProfile())) {
                    eventNote = getProfileName();
                    imageId = R.drawable.ic_action_access;
                }
                break;

            case "eventChildProtectionOnlineTime":
                // Fires only when usage rises across the event's minute threshold. With a
                // threshold of 60, going from 55 to 65 fires, but going from 65 to 70 does not, so
                // the note is not repeated. The note gives used and remaining time as hours and
                // minutes: 65 used of 120 gives 1, 5, 0, 55.
                if (getOnlineTime() > 0 && getOnlineTime() > event.getValueInt() && entry.getOnlineTime() <= event.getValueInt()) {
                    final int time1 = getOnlineTime();
                    final int time2 = getOnlineTimeMax() - getOnlineTime();
                    eventNote = context.getString(R.string.childProtectionEventOnlineTimeShort,
                            time1 / 60, time1 % 60, time2 / 60, time2 % 60);
                    imageId = R.drawable.ic_action_child_protection_device;
                }
                break;

            case "eventChildProtectionOnlineTimePercent":
                // Applies the same upward-crossing rule to the percentage, which is rounded for
                // display.
                if (getOnlineTimePercent() > 0 && getOnlineTimePercent() > event.getValueInt() && entry.getOnlineTimePercent() <= event.getValueInt()) {
                    eventNote = context.getString(R.string.childProtectionEventOnlineTimePercentShort, Math.round(getOnlineTimePercent()));
                    imageId = R.drawable.ic_action_child_protection_device;
                }
                break;

            default:
                break;
        }

        // A null or empty note, which includes any unknown event key, means no notification and a
        // null return.
        if (Tools.isNotEmpty(eventNote)) {
            return new EventNote(this, eventNote).setImageId(imageId);
        }
        return null;
    }
}
