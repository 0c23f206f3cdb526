/*
 * A framework ListPreference turned into a multi-choice list whose stored value is the checked
 * entry values joined by SEPARATOR. One flag per entry lives in mClickedDialogEntryIndices, which
 * is rebuilt whenever entries are set. The flags are marked from the stored value before the
 * dialog opens, updated on each click and turned back into a string on a positive close.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

import de.galdeto.boxtogo.utils.Log;

public class ListPreferenceMultiSelect extends ListPreference
{
    public static final String SEPARATOR = ",";

    /**
     * Index-aligned with the entry values, and null until a non-empty entry array has been set.
     */
    private boolean[] mClickedDialogEntryIndices;
    /**
     * Holds the summary from construction so callers can restore it.
     */
    private CharSequence summaryBackup;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (getEntries() != null && getEntries().length > 0)
            mClickedDialogEntryIndices = new boolean[getEntries().length];

        summaryBackup = getSummary();
    }

    public CharSequence getSummaryBackup()
    {
        return summaryBackup;

    }

    @Override
    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);

        // A fresh array clears all earlier checks; null or empty entries keep the old array.
        if (entries != null && entries.length > 0)
        {
            mClickedDialogEntryIndices = new boolean[entries.length];
        }
    }

    public ListPreferenceMultiSelect(Context context)
    {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        Log.d("ListPreferenceMultiSelect.onPrepareDialogBuilder: entries = " + entries);

        // Equal lengths are required so that each flag index matches both an entry and its value.
        if (entries == null || entryValues == null || entries.length == 0 || entryValues.length == 0 || entries.length != entryValues.length)
            return;

        restoreCheckedEntries();
        // The dialog works on the same flag array, so the lambda keeps it in step with each check
        // or uncheck.
        builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, (dialog, which, val) -> mClickedDialogEntryIndices[which] = val);
    }

    /**
     * Splits the stored value, whose values are separated by SEPARATOR, and returns an array of the values.
     *
     * @return an array of values that were checked in the dialog, or null if the value is empty
     */
    public static String[] parseStoredValue(CharSequence val)
    {
        if (val == null || val.toString().isEmpty())
            return null;
        else
            return ((String) val).split(SEPARATOR);
    }

    /**
     * Clears all flags, then sets to true the flag for each trimmed stored part that equals an
     * entry value.
     */
    private void restoreCheckedEntries()
    {
        CharSequence[] values = getEntryValues();
        Arrays.fill(mClickedDialogEntryIndices, false);

        String[] valueList = parseStoredValue(getValue());
        if (valueList != null)
        {
            for (String aValueList : valueList)
            {
                String val = aValueList.trim();

                for (int j = 0; j < values.length; j++)
                {
                    CharSequence entry = values[j];
                    if (entry.equals(val))
                    {
                        mClickedDialogEntryIndices[j] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        CharSequence[] entryValues = getEntryValues();

        if (positiveResult && entryValues != null)
        {
            StringBuffer value = new StringBuffer();
            // For values {"a","b","c"} with a and c checked, the result is "a,c".
            for (int i = 0; i < entryValues.length; i++)
            {
                if (mClickedDialogEntryIndices[i])
                {
                    if (value.length() > 0)
                        value.append(SEPARATOR);
                    value.append(entryValues[i]);
                }
            }
            if (callChangeListener(value.toString()))
                setValue(value.toString());
        }
    }

}
