/*
 * Binds each cursor row to a list row that shows one smart home device or group. bindView builds a
 * SmartHomeEntry from the row, or a demo entry in demo mode, and sets the icon, title, summary,
 * box name, switch and divider from it. newView inflates the row layout and binds it at once. An
 * optional BoxInfo given through setBoxInfo decides how statistics availability is worked out. The
 * adapter itself is the click listener of the switch area, and the entry travels to it as the view
 * tag.
 */
package de.galdeto.boxtogo.smarthome;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class SmartHomeAdapter extends ToolbarCursorAdapter {

	private BoxInfo boxInfo;

	public SmartHomeAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SmartHomeEntry smartHomeEntry = new SmartHomeEntry(cursor);

		// In demo mode the entry built from the cursor is replaced by a demo entry chosen by row
		// position.
		if (Tools.isDemo(context))
			smartHomeEntry = Demo.demoSmartHome(context, cursor.getPosition());

		ImageView imageSymbol = view.findViewById(R.id.image);
		imageSymbol.setImageResource(Settings.drawableResId(context, smartHomeEntry.getImageId()));
        imageSymbol.setVisibility(View.VISIBLE);
		// Absent devices are drawn at half opacity, and their title, summary, box name and switch
		// are disabled too.
		imageSymbol.setAlpha(smartHomeEntry.isPresent() ? 1f : 0.5f);

		TextView textTitle = view.findViewById(R.id.title);
		textTitle.setText(smartHomeEntry.getDisplayName());
		textTitle.setEnabled(smartHomeEntry.isPresent());
		markConstraint(textTitle);

		TextView textSummary = view.findViewById(R.id.summary);
		// The summary is only shown for boxes with at least this firmware version
		if ((boxInfoList.get(smartHomeEntry.getBoxId()) != null) && (boxInfoList.get(smartHomeEntry.getBoxId()).hasMinSubVersion("05.55", "25409"))) {
			String summary = smartHomeEntry.getDisplaySummary(context);
			textSummary.setText(summary);
			textSummary.setEnabled(smartHomeEntry.isPresent());
			// Even on new enough firmware, the summary stays hidden for absent devices or when it
			// is empty.
			textSummary.setVisibility(smartHomeEntry.isPresent() && Tools.isNotEmpty(summary) ? View.VISIBLE : View.GONE);
		}
		else {
			textSummary.setVisibility(View.GONE);
		}

		TextView textBox = view.findViewById(R.id.boxName);
		// A widget uses its own box id, while the app uses the chosen box; -1 means entries of
		// several boxes are listed together, so each row names its box.
		int currentBoxId = isWidget? this.currentBoxId : BoxChoose.getBoxId(context);

		if (currentBoxId == -1) {
			textBox.setVisibility(View.VISIBLE);
			textBox.setText(BoxChoose.getBoxName(context, smartHomeEntry.getBoxId()));
		}
		else {
			textBox.setVisibility(View.GONE);
		}
		textBox.setEnabled(smartHomeEntry.isPresent());

		SwitchCompat checkBox = view.findViewById(R.id.checkbox);
		checkBox.setChecked(smartHomeEntry.getState() == 1);
		// The switch reflects state 1 as on and is disabled for absent devices or when the lock
		// value is 1.
		checkBox.setEnabled(smartHomeEntry.isPresent() && (smartHomeEntry.getLock() != 1));
		checkBox.setVisibility(smartHomeEntry.isSwitchable() && !smartHomeEntry.isTemplate() ? View.VISIBLE : View.GONE);

		boolean hasStatistics;

		if (boxInfo != null)
			hasStatistics = smartHomeEntry.hasStatistics(boxInfo);
		else
			hasStatistics = smartHomeEntry.hasStatistics(context);

		Log.d("SmartHomeAdapter.bindView: entry = "+smartHomeEntry+", hasStatistics = "+hasStatistics);

		// The divider is hidden for heating controllers and for entries that have neither
		// statistics nor light support.
		view.findViewById(R.id.divider).setVisibility(
				smartHomeEntry.isHeatingController() || (!hasStatistics && !smartHomeEntry.isLight()) ? View.GONE : View.VISIBLE
		);

		// Make the area around the switch clickable
		if (smartHomeEntry.isSwitchable() && !smartHomeEntry.isTemplate()) {
			View layoutRight = view.findViewById(R.id.layoutRight);

			layoutRight.setOnClickListener(this);
			layoutRight.setTag(smartHomeEntry);
		}
		else {
			// Row views are recycled, so the listener, clickable flag and tag must be cleared
			// here, or a row would keep the previous entry's click target.
			View layoutRight = view.findViewById(R.id.layoutRight);

			layoutRight.setOnClickListener(null);
			layoutRight.setClickable(false);
			layoutRight.setTag(null);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_check_entry, parent, false);
		bindView(view, context, cursor);

		return view;
	}

	/**
	 * Applies to rows bound after the call; with null, statistics availability is checked through
	 * the context instead.
	 */
	public void setBoxInfo(BoxInfo boxInfo) {
        this.boxInfo = boxInfo;
    }
}
