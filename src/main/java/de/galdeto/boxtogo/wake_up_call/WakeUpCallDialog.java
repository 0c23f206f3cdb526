/*
 * Edits a set of wake-up call entries for one box in a full-screen activity and sends them back to
 * ConnectionService. onCreate reads the box id and a parcel array of entries from the intent, keys
 * the entries in a map and shows one page button per entry. Touching a page button first writes
 * the widgets into the current entry with save, then loads the chosen entry with refreshView, and
 * currentId tracks which entry the widgets show. OK saves the visible page, starts the service
 * with every entry and closes the activity.
 */
package de.galdeto.boxtogo.wake_up_call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WakeUpCallDialog extends BoxToGoActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Holds the activity itself, used wherever a Context is needed, including the service intent
     * built in onClick.
     */
    private Context                         context                  = this;

    private Spinner                         spinner;
    private EditText                        editTextName;
    private RadioGroup                      radioGroupRepeat;
    LinearLayout                            layoutWeekdays;
    private TimePicker                      timePicker;
    private CheckBox                        checkBoxActive;
    private Button                          buttonOk;
    /**
     * Box id from the intent extra "boxid", 0 when the extra is absent; it is passed back
     * unchanged to the service.
     */
    private int                             boxId;

    /**
     * Both listeners are kept in fields so refreshView can call them directly, because setting a
     * radio group or checkbox to the state it already has does not fire them.
     */
    private RadioGroup.OnCheckedChangeListener repeatCheckedChangeListener;
    private CompoundButton.OnCheckedChangeListener activeCheckChangedListener;

    LinearLayout                            layoutButtons;
    /**
     * Page buttons in entry order; position i holds the button tagged String.valueOf(i).
     */
    private List<Button>                      buttons                  = new ArrayList<Button>();
    /**
     * Key of the entry the widgets show; save writes the widgets back under this key before it
     * changes.
     */
    private int                                currentId                = 0;
    /**
     * Entries keyed by entry id. refreshView and save look them up with a button position, so a
     * page finds its entry only when that entry's id equals the button's position.
     */
    private   Map<Integer, WakeUpCallEntry>   wakeUpCalls              = new HashMap<Integer, WakeUpCallEntry>();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        Settings.refreshDialogThemeAndLanguage( context );

        super.onCreate( savedInstanceState );
        setContentView( R.layout.wake_up_call );

        // Stretches the window to the full screen instead of sizing it to its content.
        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        boxId = getIntent().getIntExtra( "boxid", 0 );
        Log.d( "WakeUpCallDialog.onCreate: boxId = " + boxId );

        Parcelable[] wakeUpCallArray = getIntent().getParcelableArrayExtra( "data" );

        layoutButtons = findViewById( R.id.layoutButtons );
        // The layout holds page buttons tagged "0", "1" and so on; one is made visible per entry,
        // in array order, so entry i belongs to the button tagged i.
        for ( int i = 0; i < wakeUpCallArray.length; i++ )
        {
            WakeUpCallEntry wakeUpCall = (WakeUpCallEntry)wakeUpCallArray[i];
            Log.d( "WakeUpCallDialog.onCreate: wakeUpCallEntry = " + wakeUpCall );
            wakeUpCalls.put( (int)wakeUpCall.getId(), wakeUpCall );

            Button button = layoutButtons.findViewWithTag( String.valueOf(i) );
            buttons.add( button );
            button.setVisibility( View.VISIBLE );
        }
        Log.d( "WakeUpCallDialog.onCreate: wakeUpCalls = " + wakeUpCalls );

        for( Button button : buttons )
        {
            // onTouch takes over page switching and keeps the chosen button in its pressed state.
            button.setOnTouchListener( this );
        }

        editTextName = findViewById( R.id.editTextName );

        timePicker = findViewById( R.id.timePicker );
        timePicker.setIs24HourView( true );

        spinner = findViewById( R.id.spinner );

        radioGroupRepeat = findViewById( R.id.radioGroupRepeat );
        layoutWeekdays = findViewById( R.id.layoutWeekdays );
        repeatCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId )
            {
                // Weekday checkboxes are tagged "0" to "6" and can be changed only while the "per
                // day" radio is checked.
                for( int i = 0; i < 7; i ++ )
                {
                    layoutWeekdays.findViewWithTag( String.valueOf( i ) ).setEnabled( checkedId == R.id.radioButtonPerDay );
                }
            }
        };
        radioGroupRepeat.setOnCheckedChangeListener( repeatCheckedChangeListener );

        checkBoxActive = findViewById( R.id.checkBoxActive );
        activeCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                // An inactive entry disables every input; the weekday boxes need both an active
                // entry and "per day".
                editTextName.setEnabled( isChecked );
                timePicker.setEnabled( isChecked );
                spinner.setEnabled( isChecked );
                for( int i = 0; i < radioGroupRepeat.getChildCount(); i ++ )
                {
                    radioGroupRepeat.getChildAt( i ).setEnabled( isChecked );
                }
                for( int i = 0; i < 7; i ++ )
                {
                    layoutWeekdays.findViewWithTag( String.valueOf( i ) ).setEnabled( isChecked && radioGroupRepeat.getCheckedRadioButtonId() == R.id.radioButtonPerDay );
                }
            }
        };
        checkBoxActive.setOnCheckedChangeListener( activeCheckChangedListener );

        // Starts on the first page; buttons.get(0) needs at least one entry in the intent.
        buttons.get(currentId).setPressed( true );
        refreshView( currentId );

        buttonOk = findViewById( R.id.buttonOk );
        buttonOk.setOnClickListener( this );
    }


    /**
     * Copies the entry stored under id into the widgets; when no entry has that key, the widgets
     * keep what they showed.
     */
    private void refreshView( int id )
    {
        Log.d( "WakeUpCallDialog.refreshView: id = " + id );

        WakeUpCallEntry entry = wakeUpCalls.get( id );
        Log.d( "WakeUpCallDialog.refreshView: entry = " + entry );
        if ( entry != null )
        {
            editTextName.setText( entry.getName() );
            // The name field is shown only for entries that have a name, and onClick demands a
            // name only while it is shown.
            editTextName.setVisibility( Tools.isNotEmpty( entry.getName() ) ? View.VISIBLE : View.GONE );

            timePicker.setCurrentHour( entry.getHour() );
            timePicker.setCurrentMinute( entry.getMinute() );
            timePicker.setEnabled( entry.isActive() );

            // The device row is hidden when there is no device list or no current device; save
            // then leaves the entry's device as it was.
            if ( entry.getDeviceIds() == null || entry.getDeviceNames() == null || entry.getDeviceIds().isEmpty() || ! Tools.isNotEmpty( entry.getDevice() ) )
            {
                findViewById( R.id.textViewDevice ).setVisibility( View.GONE );
                spinner.setVisibility( View.GONE );
            }
            else
            {
                findViewById( R.id.textViewDevice ).setVisibility( View.VISIBLE );
                spinner.setVisibility( View.VISIBLE );

                ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, entry.getDeviceNames() );
                spinner.setAdapter( adapter );
                // Selects the current device by its position in deviceIds, which lines up with
                // deviceNames index by index.
                spinner.setSelection( entry.getDeviceIds().indexOf( entry.getDevice() ) );
            }

            // Any other repeat value, REPEAT_UNKNOWN included, shows as "none", and save writes
            // "none" back as REPEAT_ONCE.
            radioGroupRepeat.check( entry.getRepeat() == WakeUpCallEntry.REPEAT_DAILY  ? R.id.radioButtonDaily :
                                    entry.getRepeat() == WakeUpCallEntry.REPEAT_PER_DAY ? R.id.radioButtonPerDay :
                                                                                          R.id.radioButtonNone );
            // Called directly because check() does not fire the listener when that radio is
            // already checked; this keeps the weekday boxes' enabled state right for the loaded
            // entry.
            repeatCheckedChangeListener.onCheckedChanged( radioGroupRepeat, radioGroupRepeat.getCheckedRadioButtonId() );

            LinearLayout layout = findViewById( R.id.layoutWeekdays );
            for ( int i = 0; i < entry.getWeekdays().length; i++ )
            {
                CheckBox checkBox = layout.findViewWithTag( String.valueOf( i ) );
                checkBox.setChecked( entry.getWeekdays()[i] );
            }

            // The active listener is run last and directly: setChecked fires it only on a change,
            // and running it last overrides the enabled states set on the time picker and weekday
            // boxes above. It ignores its first argument, hence null.
            checkBoxActive.setChecked( entry.isActive() );
            // noinspection ConstantConditions
            activeCheckChangedListener.onCheckedChanged( null, entry.isActive() );
        }
    }


    /**
     * Only the OK button is handled; other clicks do nothing.
     */
    @Override
    public void onClick( View view )
    {
        if ( view.getId() == R.id.buttonOk )
        {
            // With a shown but empty name field, focus moves there and nothing is saved or sent.
            if ( editTextName.getVisibility() == View.VISIBLE && Tools.isEmpty( editTextName.getText() ) )
            {
                editTextName.requestFocus();
            }
            else
            {
                // Clears focus so no field is still being edited when save reads the widgets.
                if ( getCurrentFocus() != null )
                {
                    getCurrentFocus().clearFocus();
                }
                // Writes the visible page back first; the other pages were saved when the user
                // left them.
                save( currentId );

                Intent intent = new Intent( context, ConnectionService.class );
                intent.putExtra( "action",  "saveWakeUpCall" );
                intent.putExtra( "boxid",   boxId );
                // Sends every entry, edited or not, as a WakeUpCallEntry array under "data",
                // together with the action "saveWakeUpCall" and the box id.
                intent.putExtra( "data",    wakeUpCalls.values().toArray( new WakeUpCallEntry[0] ) );
                Main.startService( context, intent );

                finish();
            }
        }
    }


    /**
     * Switches pages when the finger lifts. Example: on page 0, lifting on the button tagged "2"
     * saves the widgets into key 0, loads key 2 and sets currentId to 2.
     */
    @Override
    public boolean onTouch( View view, MotionEvent event )
    {
        if ( event.getAction() == MotionEvent.ACTION_UP )
        {
            // The tag is the button's position, so it indexes buttons and also serves as the map
            // key.
            int id = Integer.parseInt( view.getTag().toString() );
            Log.d( "WakeUpCallDialog.onTouch: id = " + id );

            Button pressedButton = buttons.get(id);
            pressedButton.setPressed( true );
            // Presses the chosen button and releases all others, so exactly one page button shows
            // as pressed.
            for (Button button : buttons)
            {
                if ( ! button.equals( pressedButton ) )
                {
                    button.setPressed( false );
                }
            }

            if ( getCurrentFocus() != null )
            {
                getCurrentFocus().clearFocus();
            }

            // Must run before refreshView: saving afterwards would write the newly loaded page's
            // values into the old entry.
            save( currentId );

            refreshView( id );

            currentId = id;

            // Consumes the lift; other actions return false and go on to the button's own touch
            // handling.
            return true;
        }
        return false;
    }


    /**
     * Copies every widget back into the entry under id; nothing happens when no entry has that
     * key.
     */
    private void save( int id )
    {
        WakeUpCallEntry entry = wakeUpCalls.get( id );
        if ( entry != null )
        {
            entry.setActive( checkBoxActive.isChecked() );

            entry.setName( editTextName.getText().toString() );

            entry.setHour( timePicker.getCurrentHour() );
            entry.setMinute( timePicker.getCurrentMinute() );

            // Only a shown spinner holds this entry's devices; a hidden one may still hold another
            // page's list.
            if ( spinner.getVisibility() == View.VISIBLE && entry.getDeviceIds() != null && ! entry.getDeviceIds().isEmpty() && entry.getDeviceNames() != null )
            {
                // Maps the selected name back to its id by index, so duplicate names resolve to
                // the first one. With no name selected (index -1), the entry keeps its device.
                int deviceIndex = entry.getDeviceNames().indexOf(spinner.getSelectedItem());
                if ( deviceIndex >= 0 ) entry.setDevice(entry.getDeviceIds().get(deviceIndex));
            }

            // Maps the checked radio back: "per day" and "daily" by their ids, anything else,
            // "none" included, to REPEAT_ONCE.
            entry.setRepeat( radioGroupRepeat.getCheckedRadioButtonId() == R.id.radioButtonPerDay ? WakeUpCallEntry.REPEAT_PER_DAY :
                             radioGroupRepeat.getCheckedRadioButtonId() == R.id.radioButtonDaily ? WakeUpCallEntry.REPEAT_DAILY :
                                                                                                   WakeUpCallEntry.REPEAT_ONCE );

            // All seven weekday boxes are written, disabled ones too, so an entry keeps its days
            // when switched away from "per day".
            for ( int i = 0; i < 7; i++ )
            {
                CheckBox checkBox = layoutWeekdays.findViewWithTag( String.valueOf( i ) );
                entry.setWeekdayActivve( i, checkBox.isChecked() );
            }

            Log.d( "WakeUpCallDialog.save: id = " + id + ", entry = " + entry );
        }
    }

}
