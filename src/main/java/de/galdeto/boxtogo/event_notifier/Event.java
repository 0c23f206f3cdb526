/*
 * Models one notifier event of a box: a typed value (boolean, int, float, or a time held in
 * valueInt) plus the selection of devices it applies to. Only id, box, type, key, values and
 * selection have database columns, written by toContentValues and read back by the Cursor
 * constructor or load. Title, devices, defaults and deviceId must therefore be refilled, for
 * example with complete from a template event. The selection holds device ids taken from the
 * values of the devices map, or only the ALL_SELECTED marker standing for every device, and the
 * selection methods switch between these two forms. Events can also be passed between components
 * as a Parcelable.
 */
package de.galdeto.boxtogo.event_notifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Event implements Parcelable  {

    public static final int VALUE_TYPE_BOOLEAN = 0;
    public static final int VALUE_TYPE_INT = 1;
    public static final int VALUE_TYPE_FLOAT = 2;
    public static final int VALUE_TYPE_TIME = 3;
    /**
     * Stored as the only entry of selected to mean every device; isSelected then matches any id,
     * even one not in devices.
     */
    public static final String ALL_SELECTED = "<ALL>";

    private long id;
    private int boxId;
    /**
     * One of the VALUE_TYPE_ constants; persisted in column int1, while the row's own type column
     * gets a fixed value.
     */
    private int type;
    private String key;
    private String title;
    private boolean valueBoolean;
    /**
     * Value for int and time events; for time events it is split into hours and minutes by
     * dividing by 60.
     */
    private int valueInt;
    /**
     * Defaults are neither persisted nor read from the cursor; complete copies them from a
     * template event.
     */
    private int valueIntDefault;
    private float valueFloat;
    private float valueFloatDefault;
    /**
     * Maps device name to device id in insertion order; the ids are what selected stores.
     */
    private LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>();
    /**
     * Single device this instance is bound to, used by the no-argument selection methods.
     */
    private String deviceId;
    /**
     * Device ids or the ALL_SELECTED marker; if it is null, the selection methods treat it as an
     * empty selection they cannot change.
     */
    private List<String> selected = new ArrayList<String>();


    public Event() {

    }


    public Event(int boxId, int type, String key, String title) {
        this.key = key;
        this.boxId = boxId;
        this.type = type;
        this.title = title;
    }


    /**
     * Starts from the stored row for this box and key if one exists; title and devices stay unset.
     */
    public Event(Context applicationContext, int boxId, int type, String key) {
        this.key = key;
        this.boxId = boxId;
        this.type = type;

        load(applicationContext);
    }


    /**
     * Reads only the persisted columns, so title, devices, defaults and deviceId stay unset until
     * complete is called. string2 is split with Constants.LIST_SEPARATOR, the separator
     * toContentValues joins with.
     */
    public Event(Cursor c) {
        this.id = c.getLong(c.getColumnIndex("_id"));
        this.boxId = c.getInt(c.getColumnIndex("boxid"));
        this.type = c.getInt(c.getColumnIndex("int1"));
        this.key = c.getString(c.getColumnIndex("string1"));
        // Only a stored 1 reads as true; any other number reads as false.
        this.valueBoolean = (c.getInt(c.getColumnIndex("boolean1")) == 1) ? true : false;
        this.valueInt = c.getInt(c.getColumnIndex("int2"));
        this.valueFloat = c.getFloat(c.getColumnIndex("real1"));
        this.selected = Tools.explode(c.getString(c.getColumnIndex("string2")), Constants.LIST_SEPARATOR);
    }


    public Event(int boxId, int type, String key, String title, LinkedHashMap<String, String> devices) {
        this(boxId, type, key, title);

        this.devices = devices;
    }


    public Event(Context context, int boxId, int type, String key, int titleResourceId, LinkedHashMap<String, String> devices) {
        this(boxId, type, key, context.getString(titleResourceId));

        this.devices = devices;
    }


    public Event(int boxId, int type, String key, String title, LinkedHashMap<String, String> devices, String deviceId) {
        this(boxId, type, key, title, devices);

        this.deviceId = deviceId;
    }


    /**
     * Builds the database row for this event; column names mirror those the Cursor constructor
     * reads, with the event's own type in int1.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("_id", this.id);
        values.put("boxid", this.boxId);
        // Same fixed value for every event row, independent of the event's value type.
        values.put("type", 31);
        values.put("int1", this.type);
        values.put("string1", this.key);
        values.put("boolean1", this.valueBoolean);
        values.put("int2", this.valueInt);
        values.put("real1", this.valueFloat);
        // The selection becomes one string, including the ALL_SELECTED marker if present.
        values.put("string2", Tools.implode(this.selected, Constants.LIST_SEPARATOR));

        return values;
    }


    public long getId() {
        return this.id;
    }


    public Event setId(long id) {
        this.id = id;

        return this;
    }


    public int getBoxId() {
        return this.boxId;
    }


    public Event setBoxId(int boxId) {
        this.boxId = boxId;

        return this;
    }


    public int getType() {
        return this.type;
    }


    public Event setType(int type) {
        this.type = type;

        return this;
    }


    public boolean isTypeBoolean() {
        return this.type == VALUE_TYPE_BOOLEAN;
    }


    public boolean isTypeInt() {
        return this.type == VALUE_TYPE_INT;
    }


    public boolean isTypeFloat() {
        return this.type == VALUE_TYPE_FLOAT;
    }


    public boolean isTypeTime() {
        return this.type == VALUE_TYPE_TIME;
    }


    /**
     * True for int, float and time; false for boolean and for any other number.
     */
    public boolean hasInputValueType() {
        return isTypeInt() || isTypeFloat() || isTypeTime();
    }


    public String getKey() {
        return this.key;
    }


    public Event setKey(String key) {
        this.key = key;

        return this;
    }


    public String getTitle() {
        return this.title;
    }


    public String getTitleWithoutValue() {
        // Each format specifier from % up to the next f or d becomes ?, then %% becomes %; for
        // example "Above %.1f%%" gives "Above ?%".
        return this.title.replaceAll("%.*?(f|d)", "?").replaceAll("%%", "%"); //Replace value with "?"
    }


    public Event setTitle(String title) {
        this.title = title;

        return this;
    }


    public boolean getValueBoolean() {
        return this.valueBoolean;
    }


    public Event setValueBoolean(boolean value) {
        this.valueBoolean = value;

        return this;
    }


    public int getValueInt() {
        return this.valueInt;
    }


    public Event setValueInt(int value) {
        this.valueInt = value;

        return this;
    }


    public int getValueIntDefault() {
        return this.valueIntDefault;
    }


    public Event setValueIntDefault(int value) {
        this.valueIntDefault = value;

        return this;
    }


    public float getValueFloat() {
        return this.valueFloat;
    }


    public Event setValueFloat(float valueFloat) {
        this.valueFloat = valueFloat;

        return this;
    }


    public float getValueFloatDefault() {
        return this.valueFloatDefault;
    }


    public Event setValueFloatDefault(float value) {
        this.valueFloatDefault = value;

        return this;
    }


    public int getValueTimeHour() {
        // Example: valueInt 135 gives hour 2 here and minute 15 in getValueTimeMinute.
        return this.valueInt / 60;
    }


    public int getValueTimeMinute() {
        return this.valueInt % 60;
    }


    /**
     * Returns the live map, not a copy.
     */
    public LinkedHashMap<String, String> getDevices() {
        return this.devices;
    }


    /**
     * Names are the map keys, in insertion order.
     */
    public List<String> getDeviceNames() {
        List<String> result = new ArrayList<String>();

        for (Map.Entry<String, String> device : this.devices.entrySet()) {
            result.add(device.getKey());
        }

        return result;
    }


    /**
     * Ids are the map values, in the same order as getDeviceNames.
     */
    public List<String> getDeviceIds() {
        List<String> result = new ArrayList<String>();

        for (Map.Entry<String, String> device : this.devices.entrySet()) {
            result.add(device.getValue());
        }

        return result;
    }


    public Event setDevices(LinkedHashMap<String, String> devices) {
        this.devices = devices;

        return this;
    }


    public List<String> getSelected() {
        return this.selected;
    }


    /**
     * Walks devices rather than selected, so names come out in device order and the marker matches
     * no device; a selection holding only ALL_SELECTED yields an empty list.
     */
    public List<String> getSelectedNames() {
        List<String> result = new ArrayList<String>();

        if (this.selected != null) {
            for (Map.Entry<String, String> device : this.devices.entrySet()) {
                if (this.selected.contains(device.getValue())) {
                    result.add(device.getKey());
                }
            }
        }

        return result;
    }


    public Event setSelected(List<String> selected) {
        this.selected = selected;

        return this;
    }


    public String getDeviceId() {
        return this.deviceId;
    }


    public Event setDeviceId(String deviceId) {
        this.deviceId = deviceId;

        return this;
    }


    /**
     * Nothing selected becomes ALL_SELECTED, all selected becomes empty, otherwise the complement
     * over devices replaces the list. Example: devices with ids a, b, c and selected [a] becomes
     * [b, c]. With selected null the count is 0 and selectAll leaves it null.
     */
    public void invertSelection() {
        if (this.getSelectedCount() == 0) {
            //Select ALL devices
            selectAll();
        } else if (allSelected()) {
            //All devices selected -> Invert -> Nothing is selected
            selected.clear();
        } else {
            //Only some selected
            List<String> tmp = new ArrayList<String>();

            // The complement is built in a separate list because selected is read inside this
            // loop.
            for (Map.Entry<String, String> device : devices.entrySet()) {
                //Invert selection
                if (selected.contains(device.getValue()) == false) {
                    tmp.add(device.getValue());
                }
            }

            //Store list
            selected.clear();
            selected.addAll(tmp);
        }
    }


    /**
     * Clears the list in place rather than replacing it, so holders of the same list see the
     * marker; a null list stays null.
     */
    public Event selectAll() {
        if (this.selected != null) {
            this.selected.clear();
            this.selected.add(Event.ALL_SELECTED);
        }

        return this;
    }


    /**
     * An id is appended only while the marker is absent; an id already present is appended again
     * and counts toward the total. Once the count reaches devices.size() the list collapses to the
     * marker: with 3 devices, [a, b] plus c gives [<ALL>].
     */
    public Event addToSelection(String deviceId) {
        if (this.selected != null) {
            if (this.selected.contains(Event.ALL_SELECTED) == false) {
                this.selected.add(deviceId);
            }

            // Check for ALL devices
            if (this.getSelectedCount() >= this.devices.size()) {
                this.selectAll();
            }
        }

        return this;
    }


    /**
     * Uses the bound deviceId, so setDeviceId or the six-argument constructor must have set it
     * first.
     */
    public Event addToSelection() {
        return addToSelection(this.deviceId);
    }


    /**
     * The marker is first expanded into every id of devices, so removing b from [<ALL>] with ids
     * a, b, c leaves [a, c]. List.remove drops only the first occurrence of the id.
     */
    public Event removeFromSelection(String deviceId) {
        if (this.selected != null) {
            if (this.selected.contains(Event.ALL_SELECTED)) {
                //Remove string "ALL_SELECTED" -> Fill selected List with all Device IDs
                this.selected.clear();
                this.selected.addAll(this.getDeviceIds());
            }

            this.selected.remove(deviceId);
        }

        return this;
    }


    public Event removeFromSelection() {
        return removeFromSelection(this.deviceId);
    }


    public boolean isSelected(String deviceId) {
        // A null list selects nothing.
        return (this.selected != null) ? this.selected.contains(Event.ALL_SELECTED) || this.selected.contains(deviceId) : false;
    }


    public boolean isSelected() {
        return isSelected(this.deviceId);
    }


    /**
     * Loads the stored row for this box and key; the boolean type passed is not used by the check,
     * and devices stay empty, which isSelected does not read.
     */
    public static boolean isSelected(Context context, int boxId, String eventKey, String deviceId) {
        Event event = new Event(context, boxId, Event.VALUE_TYPE_BOOLEAN, eventKey);

        return event.isSelected(deviceId);
    }


    public int getSelectedCount() {
        return (this.selected != null) ? this.selected.size() : 0;
    }


    public boolean hasDevices() {
        return ( (this.devices != null) && (!this.devices.isEmpty()) );
    }


    public boolean hasNoDevices() {
        return !hasDevices();
    }


    public boolean allSelected() {
        // Compares the count with devices.size(), so with no devices any non-null list, even an
        // empty one, counts as all selected.
        return ( (this.selected != null) && ( (this.selected.contains(Event.ALL_SELECTED)) || (this.getSelectedCount() >= this.devices.size()) ) );
    }


    /**
     * Event holds a single device ID
     */
    public boolean hasSingleDevice() {
        return Tools.isNotEmpty(this.deviceId);
    }


    /**
     * Copies from a template the fields the database row lacks; id, values and selection of this
     * event stay unchanged. The devices map is shared with the template, not copied.
     */
    public Event complete(Event event) {
        this.setDevices(event.getDevices());
        this.setTitle(event.getTitle());
        this.setValueIntDefault(event.getValueIntDefault());
        this.setValueFloatDefault(event.getValueFloatDefault());
        this.setDeviceId(event.getDeviceId());

        return this;
    }


    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", boxId=" + boxId +
                ", type=" + type +
                ", key='" + key + '\'' +
                ", title='" + title + '\'' +
                ", valueBoolean=" + valueBoolean +
                ", valueInt=" + valueInt +
                ", valueFloat=" + valueFloat +
                ", valueIntDefault=" + valueIntDefault +
                ", valueFloatDefault=" + valueFloatDefault +
                ", deviceId=" + deviceId +
                ", selected=" + selected +
                '}';
    }


    public void persist(Context applicationContext) {
        //Update MiscDatabase entry
        MiscDatabase.getInstance().updateEvent(applicationContext.getContentResolver(), this);
    }


    /**
     * Replaces only the stored values of the box's event with this key; title, devices and
     * defaults are kept. An event that is not stored keeps its values.
     */
    public void load(Context applicationContext) {
        //Read values from MiscDatabase entry
        Event event = MiscDatabase.getInstance().queryEvents(applicationContext.getContentResolver(), this.boxId).findByKey(this.key);
        if (event == null) return;

        id = event.getId();
        valueBoolean = event.getValueBoolean();
        valueInt = event.getValueInt();
        valueFloat = event.getValueFloat();

        // Takes over the loaded event's list object rather than copying it.
        selected = event.getSelected();
    }



    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected Event(Parcel in) {

        this.id = in.readLong();
        this.boxId = in.readInt();
        this.type = in.readInt();
        this.key = in.readString();
        this.title = in.readString();
        this.valueBoolean = in.readByte() != 0;
        this.valueInt = in.readInt();
        this.valueIntDefault = in.readInt();
        this.valueFloat = in.readFloat();
        this.valueFloatDefault = in.readFloat();

        // devices and selected are already non-null from their field initialisers, which run
        // before this body, so the parcel contents are read into them.
        in.readMap(devices, Event.class.getClassLoader());

        in.readList(selected, Event.class.getClassLoader());

        this.deviceId = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.boxId);
        dest.writeInt(this.type);
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeByte((byte) (this.valueBoolean ? 1 : 0));
        dest.writeInt(this.valueInt);
        dest.writeInt(this.valueIntDefault);
        dest.writeFloat(this.valueFloat);
        dest.writeFloat(this.valueFloatDefault);

        dest.writeMap(devices);

        dest.writeList(this.selected);

        dest.writeString(this.deviceId);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    /**
     * Android uses this to rebuild events from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }


        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
