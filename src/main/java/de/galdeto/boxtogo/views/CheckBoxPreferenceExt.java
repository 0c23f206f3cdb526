/*
 * Checkbox preference whose list row also reports long presses to a
 * PreferenceExt.OnLongClickListener, passing the row view and this preference; the field is read
 * at press time, so the listener may be set before or after binding.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

@SuppressWarnings("WeakerAccess")
public class CheckBoxPreferenceExt extends CheckBoxPreference {
  public void setOnLongClickListener(PreferenceExt.OnLongClickListener listener) {
    this.onLongClickListener = listener;
  }

  private PreferenceExt.OnLongClickListener onLongClickListener;

  public CheckBoxPreferenceExt(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    // Set on every bind since rows are reused; with no listener the lambda returns false, leaving
    // the long press unconsumed.
    holder.itemView.setOnLongClickListener(view -> onLongClickListener != null && onLongClickListener.onLongClick(view, CheckBoxPreferenceExt.this));
  }
}
