/*
 * Binds cursor rows of diversion records to list row views. Each row is decoded into a
 * DiversionEntry through MiscDatabase, replaced by a demo entry when Tools reports demo mode, and
 * shown as three text fields built from fallback chains, plus a box name label. newView inflates
 * the row layout and binds it at once, so bindView runs both on fresh rows and on recycled ones.
 */
package de.galdeto.boxtogo.diversion;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class DiversionAdapter extends ToolbarCursorAdapter {

	public DiversionAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_diversion));

		DiversionEntry entry = MiscDatabase.getInstance().diversionFromCursor(cursor);
		
		// The demo entry is built from the box id of the decoded row and the cursor position, so
		// the real row is still decoded first even in demo mode.
		if (Tools.isDemo(context))
			entry = Demo.demoDiversionEntry(context, entry.getBoxId(), cursor.getPosition());

		Log.d("DiversionAdapter.bindView: entry = " + entry);

		// Returning here leaves the image set but keeps whatever texts the view already held,
		// which on a recycled row are those of an earlier entry.
		if (entry == null)
			return;

		// The source label tries displayFrom, then getDisplayOutgoing (displayFrom, the part of
		// displayName before the arrow, or outgoing), then the raw outgoing value.
		String outgoing = entry.getDisplayFrom();
		if (Tools.isEmpty(outgoing)) {
			outgoing = entry.getDisplayOutgoing();
		}
		if (Tools.isEmpty(outgoing)) {
			outgoing = entry.getOutgoing();
		}
		((TextView) view.findViewById(R.id.diversionOutgoing)).setText(outgoing);

		final String displayOver = entry.getDisplayOver();
		// The target uses the same three-step fallback: displayTo, then getDisplayZiel, then the
		// raw ziel.
		String                ziel = entry.getDisplayTo();
		if (Tools.isEmpty(ziel)) {
			ziel = entry.getDisplayZiel();
		}
		if (Tools.isEmpty(ziel)) {
			ziel = entry.getZiel();
		}
		// Lines are joined by newlines: an optional "over" line, the target line every time, and a
		// time-ruled line only when time control and time ruling are both set. With empty
		// displayOver and no time control the text is a single line.
		List<String> zielList = new ArrayList<>();
		if(Tools.isNotEmpty(displayOver)) {
			zielList.add(context.getString(R.string.diversionOver, displayOver));
		}
		zielList.add(context.getString(R.string.diversionZiel, ziel));
		if (entry.isTimeControl() && entry.isTimeRuled()) {
			zielList.add(context.getString(R.string.timeRuled));
		}
		((TextView) view.findViewById(R.id.diversionZiel)).setText(Tools.implode(zielList, "\n"));

		((TextView) view.findViewById(R.id.diversionMode)).setText(entry.getModeString(context));

		TextView boxName = (TextView) view.findViewById(R.id.boxName);
		// The box name shows only when BoxChoose reports -1; for any other box id it is hidden.
		if (BoxChoose.getBoxId(context) == -1) {
			boxName.setVisibility(View.VISIBLE);
			boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
		} else {
			boxName.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View
			view = inflater.inflate(R.layout.diversion_entry, parent, false);

		// Binding right after inflating means the returned view already holds this row's data.
		bindView(view, context, cursor);

		return view;
	}
}
