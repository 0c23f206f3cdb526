/*
 * An androidx ListPreference that passes long-presses on its row to an optional
 * PreferenceExt.OnLongClickListener, along with the preference itself.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class ListPreferenceExt extends ListPreference
{
    private PreferenceExt.OnLongClickListener onLongClickListener;

    public void setOnLongClickListener(PreferenceExt.OnLongClickListener onLongClickListener)
    {
        this.onLongClickListener = onLongClickListener;
    }

    public ListPreferenceExt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // Set on every bind because row views are reused; with no listener it returns false, so
        // the long-press is not consumed.
        holder.itemView.setOnLongClickListener(view -> onLongClickListener != null && onLongClickListener.onLongClick(view, ListPreferenceExt.this));
    }
}
