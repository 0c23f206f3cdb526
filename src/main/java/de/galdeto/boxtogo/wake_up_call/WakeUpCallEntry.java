/*
 * Holds one wake-up call of a box: name, active flag, time, ringing device with its choice list,
 * repeat mode and seven weekday flags. The id-and-html constructor first reads a JSON object under
 * "data"; if that throws for any reason, it scrapes the same text as an HTML form page and, when
 * no repeat radio is checked, reads hidden post fields as well. The Cursor constructor and
 * toContentValues store the fields in generic database columns, and the Parcel constructor and
 * writeToParcel carry them between components; each pair must handle the same fields in the same
 * order.
 */
package de.galdeto.boxtogo.wake_up_call;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakeUpCallEntry extends ListEntry implements Parcelable
{
    /**
     * Used by Android to rebuild entries from a Parcel, such as the array the dialog reads from
     * its intent.
     */
    public static final Creator<WakeUpCallEntry> CREATOR = new Creator<WakeUpCallEntry>()
    {
        @Override
        public WakeUpCallEntry createFromParcel( Parcel in )
        {
            return new WakeUpCallEntry( in );
        }

        @Override
        public WakeUpCallEntry[] newArray( int size )
        {
            return new WakeUpCallEntry[size];
        }
    };

    /**
     * Repeat codes kept in the int3 column and the parcel; REPEAT_UNKNOWN marks a mode none of the
     * parsing paths could determine.
     */
    public static final int REPEAT_ONCE    = 0;
    public static final int REPEAT_DAILY   = 1;
    public static final int REPEAT_PER_DAY = 2;
    public static final int REPEAT_UNKNOWN = -1;

    private   String    name;
    private   boolean   active;
    private   int       hour;
    private   int       minute;
    private   String    device;
    private   int       repeat          = REPEAT_UNKNOWN;
    /**
     * Index 0 is Monday through 6 for Sunday, the order in which the JSON keys and HTML ids are
     * read.
     */
    private boolean[] weekdays      = new boolean[7];
    /**
     * Parallel lists: deviceIds.get(i) is the value for the name at deviceNames.get(i), and device
     * holds one of those ids.
     */
    private List<String> deviceIds       = new ArrayList<String>();
    private List<String> deviceNames     = new ArrayList<String>();

    /**
     * Sets the id first; every other field comes from html. A failure anywhere in the JSON path is
     * caught and logged, and the same text is then scraped as HTML.
     */
    public WakeUpCallEntry( int id, String html )
    {
        Log.d("WakeUpCallEntry.Constructor: id = " + id);
        this.id = id;

        try
        {
            // A missing key or wrong type throws here or below and moves control to the HTML path,
            // where fields already set may be replaced.
            JSONObject jsonObject = new JSONObject( html ).getJSONObject( "data" );

            active = jsonObject.getBoolean( "active" );
            name = jsonObject.getString( "name" );
            hour = jsonObject.getInt( "hours" );
            minute = jsonObject.getInt( "minutes" );

            String option = jsonObject.getString( "option" );
            // Option strings map to repeat codes; any other string gives REPEAT_UNKNOWN.
            repeat = "only_once".equals(option) ? REPEAT_ONCE :
                    "daily".equals(option) ? REPEAT_DAILY :
                            "per_day".equals(option) ? REPEAT_PER_DAY : REPEAT_UNKNOWN;

            JSONObject jsonObjectWeekdays = jsonObject.getJSONObject("day");
            weekdays[0] = jsonObjectWeekdays.getBoolean("mon");
            weekdays[1] = jsonObjectWeekdays.getBoolean("tue");
            weekdays[2] = jsonObjectWeekdays.getBoolean("wed");
            weekdays[3] = jsonObjectWeekdays.getBoolean("thu");
            weekdays[4] = jsonObjectWeekdays.getBoolean("fri");
            weekdays[5] = jsonObjectWeekdays.getBoolean("sat");
            weekdays[6] = jsonObjectWeekdays.getBoolean("sun");

            // "number" is the selected device id; each "phonoptions" item adds its "value" as id
            // and its "text" as name at the same index.
            device = jsonObject.getString("number");
            JSONArray jsonArrayDevice = jsonObject.getJSONArray("phonoptions");
            for (int i = 0; i < jsonArrayDevice.length(); i++)
            {
                JSONObject jsonObjectDevice = jsonArrayDevice.getJSONObject(i);
                deviceIds.add(jsonObjectDevice.getString("value"));
                deviceNames.add(jsonObjectDevice.getString("text"));
            }
        }
        catch( Exception e )
        {
            Log.w( "WakeUpCallEntry", e );

            // Active only when the uiViewActive input tag contains "checked" in quotes.
            String value = Tools.match( html,"<input(.*?id=\"uiViewActive\".*?)>" );
            active = Tools.isNotEmpty( value ) && value.contains( "\"checked\"" );

            // Hour and minute default to 0 when their inputs are not found.
            hour = Tools.matchInt(html, "<input.*?id=\"uiViewHour\".*?value=\"(\\d+)\".*?>", 0);
            minute = Tools.matchInt(html, "<input.*?id=\"uiViewMin\".*?value=\"(\\d+)\".*?>", 0);

            // (?s) lets the select body span several lines.
            value = Tools.match( html, "(?s)<select.*?id=\"uiViewDevice\".*?>(.*?)</select>" );
            if ( Tools.isNotEmpty( value ) )
            {
                // Each option adds its value and label at the same index; the option marked
                // selected becomes device, which stays unset when none is marked.
                Pattern pattern = Pattern.compile( "<option value=\"(.*?)\"\\s*(selected)?\\s*>(.*?)</option>" );
                Matcher matcher = pattern.matcher( value );
                while ( matcher.find() )
                {
                    deviceIds.add( matcher.group( 1 ) );
                    deviceNames.add( matcher.group( 3 ) );

                    if ( Tools.isNotEmpty( matcher.group( 2 ) ) )
                    {
                        if ( matcher.group( 2 ).equals( "selected" ) )
                        {
                            device = matcher.group( 1 );
                        }
                    }
                }
            }

            name = Tools.match( html, "<input.*?id=\"uiViewName\".*?value=\"(.*?)\".*?>" );

            String checkedValue = Tools.match( html, "<input(.*?id=\"uiViewOption1\".*?)>" );
            String checkedValue2 = Tools.match( html, "<input(.*?id=\"uiViewOption2\".*?)>" );
            String checkedValue3 = Tools.match( html, "<input(.*?id=\"uiViewOption3\".*?)>" );
            // Radios are tested in the order option 2 (daily), option 3 (per day), option 1
            // (once), and the first checked one wins; none checked gives REPEAT_UNKNOWN.
            repeat = Tools.isNotEmpty( checkedValue2 ) && checkedValue2.contains( "checked" ) ? REPEAT_DAILY :
                        Tools.isNotEmpty( checkedValue3 ) && checkedValue3.contains( "checked" ) ? REPEAT_PER_DAY :
                            Tools.isNotEmpty( checkedValue ) && checkedValue.contains( "checked" ) ? REPEAT_ONCE :
                                                                                                     REPEAT_UNKNOWN;

            // Input ids in Monday-to-Sunday order, aligned with the weekday indexes of the JSON
            // path.
            String[] daysArray = new String[]{"uiViewMo", "uiViewDi", "uiViewMi", "uiViewDo", "uiViewFr", "uiViewSa", "uiViewSo"};

            for ( int i = 0; i < weekdays.length; i++ )
            {
                String checked = Tools.match( html, "<input(.*?id=\"" +daysArray[i] + "\".*?)>" );
                weekdays[i] = Tools.isNotEmpty( checked ) && checked.contains( "checked" );
            }

            // Only when no repeat radio was found checked are the hidden post fields read; they
            // may then replace active, time, device, weekdays and repeat.
            if ( repeat == REPEAT_UNKNOWN )
            {
                value = Tools.match( html,  "<input type=\"hidden\" " +
                        "name=\"telcfg:settings/AlarmClock\\d+/Active\" " +
                        "value=\"(0|1)\" " +
                        "id=\"uiPostActive\">" );
                // Active only for the value "1"; no match makes it false.
                active = "1".equals( value );

                value = Tools.match( html,  "<input type=\"hidden\" " +
                        "name=\"telcfg:settings/AlarmClock\\d+/Time\" " +
                        "value=\"(\\d{4})\" " +
                        "id=\"uiPostZeit\".*?>" );
                // Time is four digits, hours then minutes: "0730" gives hour 7 and minute 30.
                if ( Tools.isNumeric( value ) )
                {
                    hour = Integer.valueOf( value.substring( 0, 2 ) );
                    minute = Integer.valueOf( value.substring( 2 ) );
                }

                // Replaces any device taken from the select above.
                device = Tools.match( html, "<input type=\"hidden\" " +
                        "name=\"telcfg:settings/AlarmClock\\d+/Number\" " +
                        "value=\"(.*?)\" " +
                        "id=\"uiPostNummer\".*?>" );

                // Bit mask of weekdays with bit 0 for Monday; -1 when the field is not found.
                int weekdayPower = Tools.matchInt( html, "<input type=\"hidden\" " +
                        "name=\"telcfg:settings/AlarmClock\\d+/Weekdays\" " +
                        "value=\"(\\d+)\" " +
                        "id=\"uiPostAlarmOption\".*?>", -1 );
                Log.d( "WakeUpCallEntry.Constructor: weekdayPower = " + weekdayPower );

                for ( int i = 0; i < 7; i++ )
                {
                    // Example: 31 sets Monday to Friday and gives REPEAT_PER_DAY. 255 gives
                    // REPEAT_DAILY but leaves every day false, because 255 exceeds 128. -1 keeps
                    // the checkbox values read above while repeat stays unknown.
                    weekdays[i] = weekdayPower < 0 ? weekdays[i] : weekdayPower <= 128 && ( weekdayPower & (int)Math.pow( 2, i ) ) == (int)Math.pow( 2, i );
                }

                // 0 gives REPEAT_ONCE, 255 REPEAT_DAILY and 1 to 127 REPEAT_PER_DAY; 128, other
                // values above it and -1 leave REPEAT_UNKNOWN.
                repeat = weekdayPower == 0 ? REPEAT_ONCE    :
                         weekdayPower == 255 ? REPEAT_DAILY :
                         weekdayPower > 0 && weekdayPower < 128 ? REPEAT_PER_DAY :
                                                                  REPEAT_UNKNOWN;
            }
        }
        Log.d("WakeUpCallEntry.Constructor: " + this);
    }

    /**
     * Reads back the columns toContentValues writes; the weekday and device list columns are split
     * on Constants.LIST_SEPARATOR.
     */
    public WakeUpCallEntry( Cursor cursor )
    {
        // _id and boxid are not among the columns this class's own toContentValues lines put.
        id         = cursor.getLong(cursor.getColumnIndex( "_id" ));
        boxId      = cursor.getInt(cursor.getColumnIndex( "boxid" ));
        name       = cursor.getString(cursor.getColumnIndex( "string1" ));
        active     = cursor.getInt(cursor.getColumnIndex( "boolean1" )) == 1;
        hour       = cursor.getInt(cursor.getColumnIndex( "int1" ));
        minute     = cursor.getInt(cursor.getColumnIndex( "int2" ));
        device     = cursor.getString(cursor.getColumnIndex( "string2" ));
        repeat     = cursor.getInt(cursor.getColumnIndex( "int3" ));
        weekdays   = Tools.explodeToBooleanArray( cursor.getString(cursor.getColumnIndex( "string3" )), Constants.LIST_SEPARATOR );
        deviceIds  = Tools.explode( cursor.getString(cursor.getColumnIndex( "string4" )), Constants.LIST_SEPARATOR );
        deviceNames = Tools.explode( cursor.getString(cursor.getColumnIndex( "string5" )), Constants.LIST_SEPARATOR );
    }


    /**
     * Adds this entry's fields to the columns from ListEntry; the constant 30 goes into "type",
     * which the Cursor constructor does not read.
     */
    @Override
    public ContentValues toContentValues()
    {
        ContentValues contentValues = super.toContentValues();
        contentValues.put( "type",  30 );
        contentValues.put( "string1", name );
        contentValues.put( "boolean1", active );
        contentValues.put( "int1", hour );
        contentValues.put( "int2", minute );
        contentValues.put( "string2", device );
        contentValues.put( "int3",  repeat );
        // The weekday array and both lists are joined with Constants.LIST_SEPARATOR, the same
        // separator the Cursor constructor splits on.
        contentValues.put( "string3", Tools.implode( weekdays, Constants.LIST_SEPARATOR ) );
        contentValues.put( "string4", Tools.implode( deviceIds, Constants.LIST_SEPARATOR ) );
        contentValues.put( "string5", Tools.implode( deviceNames, Constants.LIST_SEPARATOR ));

        return contentValues;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added to the other at the same place.
     */
    protected WakeUpCallEntry(Parcel in) {
        id          = in.readLong();
        boxId       = in.readInt();
        name        = in.readString();
        // The boolean travels as one byte, non-zero meaning true.
        active      = in.readByte() != 0;
        hour        = in.readInt();
        minute      = in.readInt();
        device      = in.readString();
        repeat      = in.readInt();
        weekdays    = in.createBooleanArray();
        deviceIds   = in.createStringArrayList();
        deviceNames = in.createStringArrayList();
    }

    @Override
    public void writeToParcel( Parcel parcel, int i )
    {
        parcel.writeLong( id );
        parcel.writeInt( boxId );
        parcel.writeString( name );
        parcel.writeByte( (byte) ( active ? 1 : 0 ) );
        parcel.writeInt( hour );
        parcel.writeInt( minute );
        parcel.writeString( device );
        parcel.writeInt( repeat );
        parcel.writeBooleanArray( weekdays );
        parcel.writeStringList( deviceIds );
        parcel.writeStringList( deviceNames );
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public boolean isActive()
    {
        return active;
    }


    public void setActive(boolean active)
    {
        this.active = active;
    }


    public int getHour()
    {
        return hour;
    }


    public void setHour(int hour)
    {
        this.hour = hour;
    }


    public int getMinute()
    {
        return minute;
    }


    public void setMinute(int minute)
    {
        this.minute = minute;
    }


    public String getDevice()
    {
        return device;
    }


    public void setDevice(String device)
    {
        this.device = device;
    }


    public int getRepeat()
    {
        return repeat;
    }


    public void setRepeat(int repeat)
    {
        this.repeat = repeat;
    }


    /**
     * Returns the array itself, so changes made through it or setWeekdayActivve are seen by every
     * holder.
     */
    public boolean[] getWeekdays()
    {
        return weekdays;
    }


    public void setWeekdays(boolean[] weekdays)
    {
        this.weekdays = weekdays;
    }

    /**
     * For the default seven-element array, index runs 0 to 6, Monday first; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isWeekdaysActive( int index )
    {
        return weekdays[index];
    }


    /**
     * Writes into the current array in place, so the dialog's save changes the same array
     * getWeekdays hands out.
     */
    public void setWeekdayActivve( int index, boolean active )
    {
        this.weekdays[index] = active;
    }

    public List<String> getDeviceIds()
    {
        return deviceIds;
    }

    public void setDeviceIds( List<String> deviceIds )
    {
        this.deviceIds = deviceIds;
    }

    public List<String> getDeviceNames()
    {
        return deviceNames;
    }

    public void setDeviceNames( List<String> deviceNames )
    {
        this.deviceNames = deviceNames;
    }

    @Override
    public String toString()
    {
        return "WakeUpCallEntry{" +
                ", id=" + id +
                ", boxId=" + boxId +
                ", name='" + name +
                ", active=" + active +
                ", hour=" + hour +
                ", minute=" + minute +
                ", device=" + device +
                ", repeat=" + repeat +
                ", weekdays=" + Arrays.toString( weekdays ) +
                ", deviceIds=" + deviceIds +
                ", deviceNames=" + deviceNames +
                '}';
    }
}
