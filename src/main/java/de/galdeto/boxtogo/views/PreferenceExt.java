package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * An androidx Preference that passes long-presses on its row to an optional OnLongClickListener,
 * along with the preference itself. The other *PreferenceExt classes use its listener type.
 */
public class PreferenceExt extends Preference {

	public interface OnLongClickListener {
		boolean onLongClick(View v, Preference p);
	}

	private OnLongClickListener onLongClickListener;

	public void setOnLongClickListener(final OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public PreferenceExt(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(@NonNull final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// Set on every bind because row views are reused; with no listener it returns false, so
		// the long-press is not consumed.
		holder.itemView.setOnLongClickListener(v -> onLongClickListener != null && onLongClickListener.onLongClick(v, PreferenceExt.this));
	}
}
