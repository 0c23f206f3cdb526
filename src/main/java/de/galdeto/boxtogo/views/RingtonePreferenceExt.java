package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A preference that holds a ringtone uri as a string. BoxToGoPreferenceFragment opens the system
 * ringtone picker on a click, stores the picked uri and shows the ringtone's title as summary.
 */
public class RingtonePreferenceExt extends PreferenceExt {

	public RingtonePreferenceExt(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
