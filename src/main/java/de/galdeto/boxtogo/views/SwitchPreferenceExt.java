/*
 * Mirrors PreferenceExt's long-press forwarding for a switch row: the listener is stored in a
 * field, and each bind attaches a handler that calls it with this preference.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

/**
 * An androidx SwitchPreference that passes long-presses on its row to an optional
 * PreferenceExt.OnLongClickListener, along with the preference itself.
 */
public class SwitchPreferenceExt extends SwitchPreference {

	/**
	 * Null until set; the handler reads this field when the press happens, so a listener set after
	 * binding still takes effect.
	 */
	private PreferenceExt.OnLongClickListener onLongClickListener;

	public void setOnLongClickListener(final PreferenceExt.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public SwitchPreferenceExt(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(@NonNull final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// With no listener this returns false, so the long-press stays unconsumed.
		holder.itemView.setOnLongClickListener(v -> onLongClickListener != null && onLongClickListener.onLongClick(v, SwitchPreferenceExt.this));
	}
}
