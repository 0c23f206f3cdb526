/*
 * Shows a Menu as rows of a list. Count, items and ids are read straight from the Menu, so the
 * rows follow changes to it. Each row shows either a checkbox holding the item's checked state
 * (checkable items) or the item's icon, dimmed when the item is disabled. A current selection is
 * kept and reset through setSelection, which also triggers a redraw.
 */
package de.galdeto.boxtogo.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;

public class MenuListAdapter extends BaseAdapter {
	private Context context;
	private Menu menu;
	private MenuItem selection = null;

	public MenuListAdapter(Context context, Menu menu) {
		this.context = context;
		this.menu = menu;
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so each call inflates a new row.
		View rowView = inflater.inflate(R.layout.menu_item, null);
		MenuItem item = (MenuItem) getItem(position);
		TextView title = (TextView) rowView.findViewById(R.id.title);
		ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
		CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);

		title.setText(item.getTitle());

		// Half alpha marks a disabled item; checkable items hide the icon, so they show no
		// dimming.
		if (!item.isEnabled())
			icon.setAlpha(0.5f);

		if (item.isCheckable()) {
			icon.setVisibility(View.GONE);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(item.isChecked());
		} else {
			icon.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
			icon.setImageDrawable(item.getIcon());
		}

		return rowView;
	}

	@Override
	public Object getItem(int position) {
		return menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return menu.getItem(position).getItemId();
	}

	public MenuItem getSelection() {
		return selection;
	}

	public void setSelection(MenuItem selection) {
		this.selection = selection;
		notifyDataSetChanged();
	}

	/**
	 * Menu.findItem returns null for an id not in the menu, which clears the selection.
	 */
	public void setSelection(int resId) {
		setSelection(menu.findItem(resId));
	}

	public Menu getMenu() {
		return menu;
	}
}
