/*
 * Holds one displayable notice: the box and entry it came from, a name, text, an icon resource id,
 * a timestamp and an optional notification action. The entry-taking constructors adapt items from
 * WakeOnLanEntry, SmartHomeEntry, DiversionEntry, MailboxEntry and ChildProtectionEntry, taking
 * box, id and name from the entry and a fixed tab icon, except smart home, which uses the entry's
 * own image. Notes built without an explicit time are stamped with the current time at
 * construction. isSame decides when two notes count as the same notice, which EventNoteList relies
 * on to drop repeats.
 */
package de.galdeto.boxtogo.event_notifier;

import androidx.core.app.NotificationCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;

public class EventNote {
    private int boxId;
    private long id;
    private String deviceName;
    private String text;
    private int imageId;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis when no time is passed.
     */
    private long time;
    /**
     * Optional; no constructor sets it, and it is left out of toString and isSame.
     */
    private NotificationCompat.Action action;

    public EventNote() {
    }

    public EventNote(int boxId, long id, String deviceName, String text, int imageId, long time) {
        this.boxId = boxId;
        this.id = id;
        this.deviceName = deviceName;
        this.text = text;
        this.imageId = imageId;
        this.time = time;
    }


    public EventNote(int boxId, long id, String deviceName, String text, int imageId) {
        this(boxId, id, deviceName, text, imageId, System.currentTimeMillis());
    }


    public EventNote(WakeOnLanEntry entry, String state) {
        this(entry.getBoxId(), entry.getId(), entry.getName(), state, R.drawable.ic_tab_homenet);
    }


    public EventNote(SmartHomeEntry entry, String text) {
        // Uses the entry's own image id instead of a fixed tab icon.
        this(entry.getBoxId(), entry.getId(), entry.getName(), text, entry.getImageId());
    }


    public EventNote(DiversionEntry entry, String state) {
        this(entry.getBoxId(), entry.getId(), entry.getDisplayName(), state, R.drawable.ic_tab_diversion);
    }


    public EventNote(MailboxEntry entry, String state) {
        this(entry.getBoxId(), entry.getId(), entry.getName(), state, R.drawable.ic_tab_mailbox);
    }


    public EventNote(ChildProtectionEntry entry, String state) {
        this(entry.getBoxId(), entry.getId(), entry.getTitle(), state, R.drawable.ic_tab_child_protection);
    }


    public int getBoxId() {
        return boxId;
    }


    public EventNote setBoxId(int boxId) {
        this.boxId = boxId;

        return this;
    }


    public long getId() {
        return id;
    }


    public EventNote setId(long id) {
        this.id = id;

        return this;
    }


    public String getDeviceName() {
        return deviceName;
    }


    public EventNote setDeviceName(String deviceName) {
        this.deviceName = deviceName;

        return this;
    }


    public String getText() {
        return text;
    }


    public EventNote setText(String text) {
        this.text = text;

        return this;
    }


    public int getImageId() {
        return imageId;
    }


    public EventNote setImageId(int imageId) {
        this.imageId = imageId;

        return this;
    }


    public long getTime() {
        return time;
    }


    public EventNote setTime(long time) {
        this.time = time;

        return this;
    }


    @Override
    public String toString() {
        return "EventNote{" +
                "boxId='" + boxId + '\'' +
                ", id='" + id + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", text='" + text + '\'' +
                ", imageId=" + imageId +
                ", time=" + time +
                '}';
    }


    public boolean isSame(EventNote other) {
        // Compares box, name, icon and text but ignores id, time and action, so the same message
        // about the same device raised twice counts as one.
        return ( (getBoxId() == other.getBoxId()) && (getDeviceName().equals(other.getDeviceName())) && (getImageId() == other.getImageId()) && (getText().equals(other.getText())) );
    }


    public EventNote setAction(NotificationCompat.Action action) {
        this.action = action;

        return this;
    }


    public NotificationCompat.Action getAction() {
        return this.action;
    }
}
