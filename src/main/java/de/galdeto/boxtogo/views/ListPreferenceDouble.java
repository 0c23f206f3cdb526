/*
 * A framework ListPreference whose dialog shows two single-choice lists over the same entries,
 * storing both choices as one value made of two entry values joined by SEPARATOR.
 * onPrepareDialogBuilder inflates the two lists and pre-checks them from the stored value. Item
 * clicks only record positionLeft and positionRight. onDialogClosed builds the joined value from
 * those positions and saves it on a positive close if the change listener accepts it. The
 * positions persist in the fields between dialog openings and are exposed through the getters.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ListPreferenceDouble extends ListPreference
{
    public static final String SEPARATOR = ",";

    /** The context for this preference. */
    private Context context;

    /**
     * -1 means no choice; onDialogClosed saves nothing while either position is outside
     * entryValues.
     */
    private int positionLeft = -1;
    private int positionRight = -1;

    public ListPreferenceDouble(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    @Override
    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);
    }

    public ListPreferenceDouble(Context context)
    {
        this(context, null);
    }

    /**
     * Linear search comparing string forms and returning the first match, or -1 for no match or a
     * null array; for example "5" among {"1","5","10"} gives 1.
     */
    private static int valueToPosition(String value, CharSequence[] entries)
    {
        int position = -1;
        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i].toString().equals(value))
                {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entries = getEntries();

        Log.d("ListPreferenceDouble.onPrepareDialogBuilder: entries = " + entries);

        // Without entries it returns before adding the two-list view to the builder.
        if (entries == null || entries.length == 0)
            return;

        View view = LayoutInflater.from(context).inflate(R.layout.double_list, null);
        builder.setView(view);

        ListView listViewLeft = view.findViewById(R.id.listViewLeft);
        ListView listViewRight = view.findViewById(R.id.listViewRight);

        // Both lists show the entry labels, while positions are mapped to and from entry values by
        // index.
        listViewLeft.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries));
        listViewRight.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries));

        String value = getValue();
        Log.d("ListPreferenceDouble.onPrepareDialogBuilder: value = " + value);

        if (Tools.isNotEmpty(value))
        {
            String[] array = value.split(SEPARATOR);
            // Pre-selection needs at least two numeric parts: "2,4" splits into "2" and "4", and
            // each is looked up among the entry values to find the index to check.
            if (array != null && array.length > 1 && Tools.isNumeric(array[0]) && Tools.isNumeric(array[1]))
            {
                Log.d("ListPreferenceDouble.onPrepareDialogBuilder: array = " + Tools.arrayToString(array));

                positionLeft = valueToPosition(array[0], getEntryValues());
                positionRight = valueToPosition(array[1], getEntryValues());

                listViewLeft.setItemChecked(positionLeft, true);
                listViewRight.setItemChecked(positionRight, true);
            }
        }

        // A click only records the position; nothing is stored until the dialog closes.
        listViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("ListPreferenceDouble.onPrepareDialogBuilder.onItemClick: position = " + position);
                positionLeft = position;
            }
        });

        listViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("ListPreferenceDouble.onPrepareDialogBuilder.onItemClick: position = " + position);
                positionRight = position;
            }
        });
    }

    /**
     * Splits the stored value, whose values are separated by SEPARATOR, and returns an array of the values.
     *
     * @return an array of the stored values, or null if the value is empty
     */
    public static String[] parseStoredValue(CharSequence val)
    {
        if (val == null || val.toString().length() == 0)
            return null;
        else
            return ((String) val).split(SEPARATOR);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // With entryValues {"0","2","4"}, positionLeft 1 and positionRight 2, the stored value
        // becomes "2,4".
        CharSequence[] entryValues = getEntryValues();

        Log.d("ListPreferenceDouble.onDialogClosed: positionLeft = " + positionLeft);
        Log.d("ListPreferenceDouble.onDialogClosed: positionRight = " + positionRight);

        if (positionLeft < 0 || positionLeft > entryValues.length - 1)
            return;

        if (positionRight < 0 || positionRight > entryValues.length - 1)
            return;

        String value = entryValues[positionLeft].toString() + SEPARATOR + entryValues[positionRight].toString();
        Log.d("ListPreferenceDouble.onDialogClosed: value = " + value);

        // On a positive close the change listener can veto the new value before it is set.
        if (positiveResult && entryValues != null)
        {
            if (callChangeListener(value))
                setValue(value);
        }
    }

    /**
     * Returns the last position loaded or clicked, or -1 if none.
     */
    public int getLeftPosition()
    {
        return positionLeft;
    }

    public int getRightPosition()
    {
        return positionRight;
    }

}
