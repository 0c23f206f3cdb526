/*
 * Shows a list of Event objects in a RecyclerView, one inflated list_check_entry row per event.
 * For each row, onBindViewHolder formats the title with the event's value, writes a line about
 * which devices are selected, sets the switch and, if a click listener was set, wires clicks and a
 * delete context menu. Rows read straight from the list given to the constructor. ViewHolder finds
 * each row's child views once, so binding needs no lookups.
 */
package de.galdeto.boxtogo.event_notifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class EventNotifierAdapter extends RecyclerView.Adapter<EventNotifierAdapter.ViewHolder> {
	/**
	 * Stored as passed, so edits made to this list show only after the RecyclerView is notified of
	 * them.
	 */
	private final List<Event> events;
	final Context context;
	/**
	 * Stays null until setOnActionClickListener is called; while null, bound rows get no click or
	 * context menu handlers.
	 */
	private OnClickListener onClickListener;

	public void setOnActionClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public EventNotifierAdapter(Context context, List<Event> events) {
		this.context = context;
		this.events = events;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d("EventNotifierAdapter.onCreateViewHolder");
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_check_entry, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		List<String> additionalInformation = new ArrayList<>();
		final Event event = events.get(position);
		Log.d("EventNotifierAdapter.onBindViewHolder: position = " + position + ", event = " + event);

		if (onClickListener != null) {
			holder.getView().setOnClickListener(v -> onClickListener.onClick(v, position, event));
			holder.getLayoutRight().setOnClickListener(v -> onClickListener.onClick(v, position, event));

			// Offers Delete when the event spans several devices, when its one selected device is
			// the event's own device, or when it has a single device and nothing selected; a
			// single-device event with one other device selected gets no menu.
			if (!event.hasSingleDevice() || event.getSelectedCount() == 1 && event.getSelected().get(0).equals(event.getDeviceId()) ||
							event.hasSingleDevice() && event.getSelectedCount() == 0) {
				holder.getView().setOnCreateContextMenuListener((menu, v, menuInfo) -> {
					// The row position goes in as the item's order value, which is all the menu
					// item records about the row it came from.
					menu.add(0, 0, position, R.string.delete);
				});
			} else {
				// Cleared so that a recycled row does not keep the previous event's delete menu.
				holder.getView().setOnCreateContextMenuListener(null);
			}
		}

		String title = event.getTitle();

		// The title doubles as a format string: int and float events fill one placeholder, time
		// events fill two with hour then minute, and other types show the raw title.
		if (event.isTypeInt()) {
			title = String.format(event.getTitle(), event.getValueInt());
		} else if (event.isTypeFloat()) {
			title = String.format(event.getTitle(), event.getValueFloat());
		} else if (event.isTypeTime()) {
			title = String.format(event.getTitle(), event.getValueTimeHour(), event.getValueTimeMinute());
		}

		// Only multi-device events that have devices get a summary: "all" when every device is
		// selected, the selected names joined by commas, or "deactivated" when none is.
		if ( ! event.hasSingleDevice() && event.hasDevices()) {
			if (event.allSelected()) {
				additionalInformation.add(context.getString(R.string.all));
			} else if (event.getSelectedCount() > 0) {
				additionalInformation.add(Tools.implode(event.getSelectedNames(), ", "));
			} else {
				additionalInformation.add(context.getString(R.string.deactivated));
			}
		}

		// Title settings are set again on each bind because the holder may have shown a different
		// row before.
		holder.getTitle().setMaxLines(3);
		holder.getTitle().setSingleLine(false);
		holder.getTitle().setEllipsize(null);
		holder.getTitle().setText(title);
		holder.getDivider().setVisibility(View.GONE);
		// The right-hand area shows for single-device events, or for events without devices whose
		// type is 0.
		holder.getLayoutRight().setVisibility(event.hasSingleDevice() || (event.hasNoDevices() && event.getType() == 0) ? View.VISIBLE : View.GONE);
		holder.getCheckbox().setVisibility(View.VISIBLE);
		// Events without devices take the switch state from their boolean value; events with
		// devices take it from isSelected.
		holder.getCheckbox().setChecked(event.hasNoDevices() && event.getValueBoolean() || event.hasDevices() && event.isSelected());
		// An empty summary hides the line rather than leaving a blank gap.
		holder.getSummary().setVisibility(additionalInformation.isEmpty() ? View.GONE : View.VISIBLE);
		holder.getSummary().setText(Tools.implode(additionalInformation, "\n"));
	}

	public Event get(int index) {
		return events.get(index);
	}

	@Override
	public int getItemCount() {
		return events.size();
	}

	/**
	 * Finds each child view of a row once, when the row is created, so later binds reuse them.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder  {
		private final View view;
		private final ImageView image;
		private final TextView title;
		private final TextView summary;
		private final View divider;
		private final LinearLayout layoutRight;
		private final SwitchCompat checkbox;

		public ViewHolder(View view) {
			super(view);
			this.view = view;
			image = view.findViewById(R.id.image);
			title = view.findViewById(R.id.title);
			summary = view.findViewById(R.id.summary);
			divider = view.findViewById(R.id.divider);
			layoutRight = view.findViewById(R.id.layoutRight);
			checkbox = view.findViewById(R.id.checkbox);
		}

		public View getView() {
			return view;
		}
		public ImageView getImage() {
			return image;
		}
		public TextView getTitle() {
			return title;
		}
		public TextView getSummary() {
			return summary;
		}
		public View getDivider() {
			return divider;
		}
		public LinearLayout getLayoutRight() {
			return layoutRight;
		}
		public SwitchCompat getCheckbox() {
			return checkbox;
		}
	}

	public interface OnClickListener {
		void onClick(View view, int position, Event event);
	}
}
