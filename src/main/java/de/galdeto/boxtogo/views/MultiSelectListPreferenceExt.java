package de.galdeto.boxtogo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A preference whose value is a comma separated list of selected entry values, stored as one
 * string per box ("*all*" stands for every entry). BoxToGoPreferenceFragment shows the choice
 * dialog on a click and writes the value; entries and entry values come from android:entries and
 * android:entryValues or are set by the fragments.
 */
public class MultiSelectListPreferenceExt extends PreferenceExt {

	private String[] entries;
	private String[] entryValues;
	private String defaultValue;
	private final CharSequence summary;

	public MultiSelectListPreferenceExt(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
		setEntries(typedArray.getTextArray(0));
		setEntryValues(typedArray.getTextArray(1));
		typedArray.recycle();

		// Taken once at construction; it is shown while nothing (or "*all*") is selected.
		summary = getSummary();
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		defaultValue = a.getString(index);
		return defaultValue;
	}

	public String[] getEntries() {
		return entries;
	}

	public String[] getEntryValues() {
		return entryValues;
	}

	public void setEntries(final CharSequence[] entries) {
		this.entries = toStringArray(entries);
	}

	public void setEntryValues(final CharSequence[] entryValues) {
		this.entryValues = toStringArray(entryValues);
	}

	/**
	 * The android:defaultValue, else the code's default for the key as Settings reads it (the
	 * "default" + key resource).
	 */
	public String getDefaultValue() {
		return (defaultValue != null) ? defaultValue : Settings.getDefaultString(getContext(), getKey());
	}

	public CharSequence getInitialSummary() {
		return summary;
	}

	/**
	 * The stored selection of the given box as a mutable list; an empty value gives an empty list.
	 */
	public List<String> getValueAsList(final int boxId) {
		final String value = Settings.getPreference(getContext(), boxId, getKey(), getDefaultValue());
		Log.d("MultiSelectListPreferenceExt.getValueAsList: key = " + getKey() + ", boxId = " + boxId + ", value = " + value);

		final List<String> result = new ArrayList<>();
		if ((value != null) && !value.isEmpty()) {
			result.addAll(Arrays.asList(value.split(",")));
		}
		return result;
	}

	private static String[] toStringArray(final CharSequence[] values) {
		if (values == null) {
			return null;
		}

		final String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
