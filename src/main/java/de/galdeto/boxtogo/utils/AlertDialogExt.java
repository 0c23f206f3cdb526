/*
 * Extends AlertDialog.Builder with overloads that take Java collections instead of arrays and turn
 * them into arrays through Tools. Each overload calls the matching builder method and casts the
 * returned builder back to AlertDialogExt so calls can still be chained. The map overload hands
 * the clicked row's key to its listener. The object overload builds row labels through a title
 * callback and hands back the chosen object.
 */
package de.galdeto.boxtogo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlertDialogExt extends AlertDialog.Builder {

	public AlertDialogExt(Context context) {
		super(context);
	}

	public AlertDialogExt(Context context, int theme) {
		super(context, theme);
	}

	public AlertDialogExt setMultiChoiceItems(final List<String> items, final List<Boolean> checkedItems,
	                                          final DialogInterface.OnMultiChoiceClickListener listener)
	{
		// The cast holds because Builder setters return the builder they were called on.
		return (AlertDialogExt) setMultiChoiceItems(Tools.stringListToArray(items), Tools.BooleanListToArray(checkedItems), listener);
	}

	public AlertDialogExt setMultiChoiceItems(final Map<String, Boolean> items, final AlertDialogExt.OnMultiChoiceClickListener listener)
	{
		// Keys and values are both copied from the same map's iteration order, so row index which
		// lines up with keys[which] and with its checked state.
		final String[] keys = Tools.stringListToArray(new ArrayList<>(items.keySet()));
		return (AlertDialogExt) setMultiChoiceItems(keys, Tools.BooleanListToArray(new ArrayList<>(items.values())), (dialog, which, isChecked) -> {
			// With a null listener the rows still toggle; only the callback is skipped.
			if (listener != null) {
				listener.onClick(dialog, which, keys[which], isChecked);
			}
		});
	}

	public AlertDialogExt setSingleChoiceItems(final List<String> items, final int checkedItem, final DialogInterface.OnClickListener listener)
	{
		return (AlertDialogExt) setSingleChoiceItems(Tools.stringListToArray(items), checkedItem, listener);
	}

	/**
	 * titleListener is called once per item in list order and must be non-null whenever items is
	 * non-empty; the index order keeps items.get(which) matched to the clicked row.
	 */
	public AlertDialogExt setSingleChoiceItems(final List<?> items, final int checkedItem, final OnGetTitleListener titleListener, final OnSingleChoiceObjectClickListener listener)
	{
		final List<String> titles = new ArrayList<>();
		for (Object item : items) {
			titles.add(titleListener.onGetTitle(item));
		}
		// The selected object is found by index in the original list, not by its title, so
		// duplicate titles still resolve to the right item.
		return (AlertDialogExt) setSingleChoiceItems(Tools.stringListToArray(titles), checkedItem, (dialog, which) -> {
			if (listener != null) {
				listener.onClick(dialog, items.get(which));
			}
		});
	}

	public interface OnSingleChoiceObjectClickListener {
		void onClick(final DialogInterface dialog, final Object item);
	}

	public interface OnMultiChoiceClickListener {
		void onClick(DialogInterface dialog, int which, String key, boolean isChecked);
	}

	public interface OnGetTitleListener {
		String onGetTitle(final Object item);
	}
}
