/*
 * Feeds the widget configuration list, showing only the entries marked visible. Counting and row
 * lookup both go through a freshly built visible-entry list, so a position always indexes visible
 * entries, and a shared flag shows or hides a dropdown arrow on every row.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galdeto.boxtogo.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigureAdapter extends ArrayAdapter<ConfigureEntry> {

	/**
	 * Applies to every row. Changing it does not refresh the list by itself; rows pick it up the
	 * next time getView runs.
	 */
	private boolean showDropdown = false;

	public ConfigureAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * Walks the items by index until getItem throws past the last one, and the exception ends the
	 * scan and returns what was collected so far. An empty adapter therefore yields an empty list.
	 */
	public List<ConfigureEntry> visibleEntries() {

		List<ConfigureEntry> entries = new ArrayList<>();

		try {
			int i = 0;
			while (true) {
				if (getItem(i).isVisible()) {
					entries.add(getItem(i));
				}

				i++;
			}
		} catch (Exception e) {
			return entries;
		}
	}

	public boolean isShowDropdown() {
		return showDropdown;
	}

	public void setShowDropdown(boolean showDropdown) {
		this.showDropdown = showDropdown;
	}

	@Override
	public int getCount() {
		// Counts only visible entries, so positions passed to getView index the filtered list.
		return visibleEntries().size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final LinearLayout view;

		if (convertView == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
			view = (LinearLayout) mLayoutInflater.inflate(R.layout.widget_configure_entry, parent, false);
		} else {
			view = (LinearLayout) convertView;
		}

		final ConfigureEntry entry = visibleEntries().get(position);
		view.setVisibility(View.VISIBLE);

		// imageId
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setVisibility(View.VISIBLE);

		int imageId = entry.getImageId();
		// A negative image id falls back to the empty placeholder icon.
		if (imageId >= 0) {
			image.setImageResource(imageId);
		} else {
			image.setImageResource(R.drawable.icon_empty);
		}

		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(entry.getName());

		// summary
		final TextView summary = (TextView) view.findViewById(R.id.summary);
		// A null or empty summary collapses the line instead of leaving a blank gap.
		if (entry.getSummary() != null && entry.getSummary().length() > 0) {
			summary.setText(entry.getSummary());
			summary.setVisibility(View.VISIBLE);
		} else {
			summary.setVisibility(View.GONE);
		}

		// imageViewDropdown
		view.findViewById(R.id.imageViewDropdown).setVisibility(showDropdown ? View.VISIBLE : View.GONE);

		return view;
	}

}
