/*
 * Extends an edit-text preference with three custom XML attributes that configure its dialog's
 * input field, and adds a long-click hook on the preference row. The attributes are read once in
 * the constructor and applied each time the field is bound. The summary from XML is saved at that
 * point too, so getInitialSummary still returns it after later summary changes.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class EditTextPreferenceExt extends EditTextPreference {
	private PreferenceExt.OnLongClickListener	onLongClickListener;
	private final CharSequence summary;

	public void setOnLongClickListener(final PreferenceExt.OnLongClickListener onLongClickListener) {
		this.onLongClickListener	= onLongClickListener;
	}

	public EditTextPreferenceExt(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray	= context.obtainStyledAttributes(attrs, R.styleable.EditTextPreferenceExt);
		final int inputType		= typedArray.getInt(R.styleable.EditTextPreferenceExt_inputType, InputType.TYPE_CLASS_TEXT);
		final String digits		= typedArray.getString(R.styleable.EditTextPreferenceExt_digits);
		// A maxLength of 0, the default, means no length filter is added.
		final int maxLength		= typedArray.getInt(R.styleable.EditTextPreferenceExt_maxLength, 0);
		typedArray.recycle();

		Log.d("EditTextPreferenceExt: key = " + getKey() + ", inputType = " + inputType + ", digits = " + digits + ", maxLength = " + maxLength);

		setOnBindEditTextListener(editText -> {
			editText.setInputType(inputType);

			// When a digits string is given, only its characters can be typed.
			if(Tools.isNotEmpty(digits)) {
				DigitsKeyListener digitsKeyListener	= DigitsKeyListener.getInstance(digits);
				editText.setKeyListener(digitsKeyListener );
			}

			if(maxLength > 0) {
				InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
				// This replaces any filters the field already has with the single length filter.
				editText.setFilters(new InputFilter[]{lengthFilter});
			}
		});

		summary	= getSummary();
	}

	@Override
	public void onBindViewHolder(@NonNull final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		holder.itemView.setOnLongClickListener(v -> {
			// This returns false when no listener is set, so the long click is not consumed.
			return onLongClickListener != null && onLongClickListener.onLongClick(v, EditTextPreferenceExt.this);
		});
	}

	public CharSequence getInitialSummary() {
		return summary;
	}

}
