/*
 * Renders each cursor row of child-protection data as one list item: the row is parsed into a
 * ChildProtectionEntry and stored as the view's tag, and the entry's type picks the title, icon
 * and summary lines. Type 1 rows also get an online-time bar and a clickable icon with a selection
 * overlay, wired to this adapter as listener and to the isSelected state of ToolbarCursorAdapter.
 * Entries listed in the box's hiddenChildProtectionDevices preference are drawn disabled, and a
 * box name line appears only when the current box id is -1.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ChildProtectionAdapter extends ToolbarCursorAdapter {

	public ChildProtectionAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		final View view = inflater.inflate(R.layout.child_protection_entry, parent, false);
		// bindView is also run here, so a freshly inflated item already shows the current row
		// before it is returned.
		bindView(view, context, cursor);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		ChildProtectionEntry childProtectionEntry = new ChildProtectionEntry(cursor);
		// The parsed entry stays attached to the view, tying the row's data to the view it was
		// drawn into.
		view.setTag(childProtectionEntry);

		// In demo mode the entry is passed to Demo.demoChildProtection before any field is read,
		// so everything below is drawn from the entry as it is after that call.
		if (Tools.isDemo(context)) {
			Demo.demoChildProtection(context, childProtectionEntry);
		}

		final ImageView imageView = (ImageView) view.findViewById(R.id.image);
		final ImageView imageOverlayView = (ImageView) view.findViewById(R.id.imageOverlay);
		final TextView titleView = (TextView) view.findViewById(R.id.title);
		final TextView summaryView = (TextView) view.findViewById(R.id.summary);
		FrameLayout layoutOnlineTime = (FrameLayout) view.findViewById(R.id.layoutOnlineTime);
		final TextView onlineTimeView = (TextView) view.findViewById(R.id.textViewOnlineTime);
		LinearLayout barOnlineLeft = (LinearLayout) view.findViewById(R.id.barOnlineLeft);
		LinearLayout barOnlineRight = (LinearLayout) view.findViewById(R.id.barOnlineRight);

		// locked?
		final List<String> hiddenChildProtectionDevices = Settings.getListPreference(context, childProtectionEntry.getBoxId(), "hiddenChildProtectionDevices", null);
		// A missing preference list counts as not locked; locking only greys out title and summary
		// further down and changes nothing else.
		final boolean isLocked = hiddenChildProtectionDevices != null && hiddenChildProtectionDevices.contains(childProtectionEntry.getDeviceOrProfileId());

		// res stays 0 when the type matches no case below, for example 2, and that 0 is still
		// passed to Settings.drawableResId.
		int res = 0;
		String title = childProtectionEntry.getTitle();
		List<String> values = new ArrayList<>();

		// Hidden first because a recycled view may still show the bar from an earlier type 1 row;
		// only type 1 turns it back on.
		layoutOnlineTime.setVisibility(View.GONE);

		switch (childProtectionEntry.getType()) {
			case 0:
		        // All tickets go on one summary line, e.g. tickets 123 and 456 give "123, 456".
		        title = context.getString(R.string.tickets);
				values.add(Tools.implode(childProtectionEntry.getTickets(), ", "));

				res = R.drawable.ic_action_ticket;
				break;

			case 1:
		        res = R.drawable.ic_action_child_protection_device;

				values.add(context.getString(R.string.internetUsage, childProtectionEntry.getUsage()));

				// The profile line is added only when the map holds the current profile key; the
				// map's value, the option label, is shown rather than the key.
				if (childProtectionEntry.getProfiles() != null && !childProtectionEntry.getProfiles().isEmpty()
						&& Tools.isNotEmpty(childProtectionEntry.getProfile()) && childProtectionEntry.getProfiles().containsKey(childProtectionEntry.getProfile())) {
					values.add(context.getString(R.string.accessProfileSummary, childProtectionEntry.getProfiles().get(childProtectionEntry.getProfile())));
				}

				if (Tools.isNotEmpty(childProtectionEntry.getOnlineTimeTitle())) {
					// A negative percent means no bar width was parsed (the parser defaults to
					// -1), so the bar stays hidden even though a title exists.
					if (childProtectionEntry.getOnlineTimePercent() >= 0) {
						layoutOnlineTime.setVisibility(View.VISIBLE);
						onlineTimeView.setText(childProtectionEntry.getOnlineTimeTitle());

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// The halves share the row by weight: at 30 percent the left part gets
						// weight 30 and the right 70, so the left bar fills 30 percent of the
						// width.
						params.weight = childProtectionEntry.getOnlineTimePercent();
						barOnlineLeft.setLayoutParams(params);

						params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
						params.weight = 100 - childProtectionEntry.getOnlineTimePercent();
						barOnlineRight.setLayoutParams(params);
					}
				}
				break;

			case 3:
				values.add(context.getString(R.string.onlineTime, childProtectionEntry.getOnlineTimeTitle()));
				// Cells holding exactly " — " are left out of the summary.
				if (!" — ".equals(childProtectionEntry.getSharedBudget()))
					values.add(context.getString(R.string.sharedBudget, childProtectionEntry.getSharedBudget()));
				if (!" — ".equals(childProtectionEntry.getFilter()))
					values.add(context.getString(R.string.internetFilter, childProtectionEntry.getFilter()));
				if (!" — ".equals(childProtectionEntry.getLockedApplications()))
					values.add(context.getString(R.string.lockedApplications, childProtectionEntry.getLockedApplications()));

				res = R.drawable.ic_action_access;
				break;

			// Types 4, 5 and 6 carry no data; they show only a fixed title and icon, and their
			// empty summary is hidden.
			case 4:
				title = context.getString(R.string.allowedWebsites);

				res = R.drawable.ic_action_allowed_websites;
				break;

			case 5:
				title = context.getString(R.string.blockedWebsites);

				res = R.drawable.ic_action_https;
				break;

			case 6:
				title = context.getString(R.string.allowedIpAdresses);

				res = R.drawable.ic_action_allowed_ip_addresses;
				break;
		}

		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(Settings.drawableResId(context, res));

		// Only type 1 makes the icon and its overlay clickable; the overlay shows a check mark
		// when isSelected(cursor) holds and no image otherwise.
		if (childProtectionEntry.getType() == 1) {
			imageView.setOnClickListener(this);
			imageView.setBackgroundResource(R.drawable.imagebutton_round_selector);
			imageOverlayView.setVisibility(View.VISIBLE);
			imageOverlayView.setImageResource(isSelected(cursor) ? Settings.drawableResId(context, R.drawable.item_checked) : 0);
			imageOverlayView.setOnClickListener(this);
		} else {
			imageView.setOnClickListener(null);
			imageView.setBackgroundResource(0);
			imageView.setClickable(false);
			imageOverlayView.setOnClickListener(null);
			imageOverlayView.setVisibility(View.GONE);
			imageOverlayView.setClickable(false);
		}

		titleView.setText(title);

		summaryView.setText(Tools.implode(values, "\n"));
		summaryView.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);

		markConstraint(titleView);

		titleView.setEnabled(!isLocked);
		summaryView.setEnabled(!isLocked);

        TextView boxNameView = (TextView) view.findViewById(R.id.boxName);

		// A widget uses its own currentBoxId, the app the chosen box; when that id is -1 each row
		// names the box its entry came from, otherwise the name is hidden.
		int boxId = isWidget ? currentBoxId : BoxChoose.getBoxId(context);
        if (boxId == -1) {
            boxNameView.setVisibility(View.VISIBLE);
            boxNameView.setText(BoxChoose.getBoxName(context, childProtectionEntry.getBoxId()));
        } else {
            boxNameView.setVisibility(View.GONE);
        }
	}
}
