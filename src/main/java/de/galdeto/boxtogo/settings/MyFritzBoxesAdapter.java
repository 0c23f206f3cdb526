/*
 * Renders each FritzBoxEntry in the list as a row with an icon, a title and an optional summary,
 * reusing recycled row views. Entries whose box id is ID_ADD or ID_IMPORT are placeholder rows:
 * they get a fixed localized title and their own icon in place of the entry's title.
 */
package de.galdeto.boxtogo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Tools;

import java.util.List;

public class MyFritzBoxesAdapter extends ArrayAdapter<FritzBoxEntry> {
	private final Context context;
	private final List<FritzBoxEntry> profiles;

	public MyFritzBoxesAdapter(Context context, int resource, List<FritzBoxEntry> profiles) {
		super(context, resource, profiles);
		this.context = context;
		this.profiles = profiles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. A new one is inflated with the parent for layout
		// parameters but not attached, because the list adds it itself.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_entry, parent, false);

		int px = Tools.dpToPixels(context, 16);
		convertView.setPadding(px, 0, px, 0);

		FritzBoxEntry entry = profiles.get(position);

		ImageView imageView = convertView.findViewById(R.id.image);
		// Set on every call so that a recycled row always shows its icon.
		imageView.setVisibility(View.VISIBLE);
		int drawable = R.drawable.ic_menu_boxchoose;
		TextView titleView = convertView.findViewById(R.id.title);
		String title = entry.getTitle();
		// The placeholder rows ignore the entry's own title and use a string resource instead.
		if (entry.getBoxId() == FritzBoxEntry.ID_ADD) {
			drawable = R.drawable.ic_action_add;
			title = context.getString(R.string.add);
		} else if (entry.getBoxId() == FritzBoxEntry.ID_IMPORT) {
			drawable = R.drawable.ic_action_archive;
			title = context.getString(R.string.importSettings);
		}
		titleView.setText(title);
		// The chosen base drawable id is resolved through Settings.drawableResId before it is set.
		imageView.setImageResource(Settings.drawableResId(context, drawable));

		TextView summaryView = convertView.findViewById(R.id.summary);
		String summary = entry.getSummary();
		summaryView.setText(summary);
		// An empty summary hides the view, so the row shows only its title.
		summaryView.setVisibility(Tools.isNotEmpty(summary) ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
