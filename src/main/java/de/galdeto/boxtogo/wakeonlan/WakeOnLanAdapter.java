/*
 * Binds home-network device rows from a cursor, or from fixed sample devices in demo mode, into
 * list rows and their expandable toolbar. bindView and refreshToolbar each build a WakeOnLanEntry
 * for the cursor's current position, store it as the view's tag, and look up whether its MAC is in
 * the box's hidden list. That hidden flag greys out the row in bindView and chooses between the
 * hide and unhide buttons in refreshToolbar. swapCursor rebuilds an AlphabetIndexer for fast
 * scrolling when the box's sorting preference is 0, and the section methods read that indexer.
 */
package de.galdeto.boxtogo.wakeonlan;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter fuer die Anzeige der Geraeteliste
 *
 *
 */
public class WakeOnLanAdapter extends ToolbarCursorAdapter {

	/**
	 * Sektionen
	 */
	private AlphabetIndexer alphabetIndexer;

	/**
	 * Only stored and returned through the accessors below; no method here reads it.
	 */
	private long currentEntryId;

	public long getCurrentEntryId() {
		return currentEntryId;
	}

	public void setCurrentEntryId(long currentEntryId) {
		this.currentEntryId = currentEntryId;
	}

	/**
	 * Contructor
	 *
	 * @param context
	 * @param c
	 */
	public WakeOnLanAdapter(final Context context, final Cursor c) {
		super(context, c, false);
	}

	/**
	 * Gives a fixed sample entry for a cursor position, so demo mode shows the same devices
	 * whatever the cursor holds. Positions 0 to 9 each get their own device, and any other
	 * position, such as 10 or a negative one, falls back to the default entry.
	 */
	@SuppressWarnings("DuplicateBranchesInSwitch")
	private WakeOnLanEntry demo(final int position) {
		return switch (position) {
			case 0 -> new WakeOnLanEntry(position, "0", 0, "Office-PC", "192.168.178.20", "00:09:BD:AA:00:11", true, false, true, 1, false, "LAN1", "", "", "", 950, false);
			case 1 -> new WakeOnLanEntry(position, "0", 0, "Galaxy-S8", "192.168.178.11", "00:19:AE:AA:E5:00", true, true, true, 1, false, "WLAN", "5 GHz, 216 / 216 Mbit/s", "FRITZRepeater", "", 0, false);
			case 2 -> new WakeOnLanEntry(position, "0", 0, "Microsoft-Server", "192.168.178.21", "00:23:45:AE:BF:12", true, false, true, 1, false, "LAN2", "", "", "", 1200, false);
			case 3 -> new WakeOnLanEntry(position, "0", 0, "NAS", "192.168.178.22", "10:27:AA:AA:10:15", true, true, true, 1, false, "LAN3", "", "", "", 1200, false);
			case 4 -> new WakeOnLanEntry(position, "0", 0, "Amazon-Alexa", "192.168.178.29", "FF:FF:FF:AA:11:43", true, true, true, 1, false, "WLAN", "2,4 GHz, 72 / 72 Mbit/s", "FRITZRepeater", "", 0, false);
			case 5 -> new WakeOnLanEntry(position, "0", 0, "Samsung-TV", "192.168.178.2", "FF:FF:FF:AA:11:43", false, true, true, 1, false, "WLAN", "", "", "", 0, false);
			case 6 -> new WakeOnLanEntry(position, "0", 0, "Google-Home-mini", "192.168.178.6", "FF:FF:FF:AA:11:43", true, true, true, 1, false, "WLAN", "2,4 GHz, 144 / 144 Mbit/s", "", "", 0, false);
			case 7 -> new WakeOnLanEntry(position, "0", 0, "Apple-iPad-mini", "192.168.178.8", "FF:FF:FF:AA:11:43", false, true, true, 1, false, "WLAN", "2,4 GHz, 72 / 72 Mbit/s", "", "", 0, false);
			case 8 -> new WakeOnLanEntry(position, "0", 0, "Galaxy-Tab-S3", "192.168.178.44", "FF:FF:FF:AA:11:43", false, true, true, 1, false, "WLAN", "5 GHz, 216 / 216 Mbit/s", "FRITZRepeater", "", 0, false);
			case 9 -> new WakeOnLanEntry(position, "0", 0, "Nokia-0815", "192.168.178.62", "FF:FF:FF:AA:11:43", true, true, true, 1, false, "VPN", "", "", "", 0, false);
			default -> new WakeOnLanEntry(position, "0", 0, "Bosch-5", "192.168.178.12", "FF:FF:FF:AA:11:43", true, false, true, 1, false, "LAN", "", "", "", 0, false);
		};
	}

	/**
	 * Bindet die Anzeige aus dem Cursor heraus
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);
		// Entry
		final WakeOnLanEntry entry;
		// The demo branch uses only the cursor's position, while the real branch reads the columns
		// at the cursor's current row.
		if (Tools.isDemo(context)) {
			entry = demo(cursor.getPosition());
		} else {
			entry = new WakeOnLanEntry(cursor);
		}
		// Lets the entry be read back from the row view itself.
		view.setTag(entry);

		// Hidden devices are stored per box under the key "hiddencomputer" and matched by MAC. A
		// null list counts as nothing hidden, and entries that share a MAC share the hidden state.
		final List<String> hiddenMacs = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), entry.getBoxId(), "hiddencomputer", null);
		final boolean hidden = hiddenMacs != null && hiddenMacs.contains(entry.getMac());


		// Port und Verbindung
		final ImageView imagePort = view.findViewById(R.id.imagePort);
		final ImageView imageConnectivity = view.findViewById(R.id.imageConnectivity);
		// For an entry with id 0 or above, the port icon is chosen in the order VPN, guest, WLAN,
		// then LAN. The connectivity icon is chosen in the order locked, online, active, then
		// none. For example, a guest WLAN device that is online gets the guest icon and the online
		// icon. A negative id always gets the LAN icon and an empty connectivity image.
		if (entry.getId() >= 0) {
			imagePort.setImageResource(Settings.drawableResId(context, entry.isVpn() ? R.drawable.ic_menu_vpn : entry.isGuest() ? R.drawable.ic_tab_wlan_guest : entry.isWlan() ? R.drawable.ic_tab_wlan : R.drawable.ic_action_lan));
			imageConnectivity.setImageResource(Settings.drawableResId(context, entry.isLocked() ? R.drawable.ic_action_lock : entry.isOnline() ? R.drawable.ic_menu_userinterface : entry.isActive() ? R.drawable.ic_menu_reboot : 0));
		} else {
			imagePort.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_lan));
			imageConnectivity.setImageResource(0);
		}

		// MultiSelect
		final FrameLayout layoutPort = view.findViewById(R.id.layoutPort);
		final ImageView imageOverlay = view.findViewById(R.id.imageOverlay);
		// Row views are reused, so each branch sets or clears every listener, background and
		// visibility. Otherwise a row that is not selectable could keep the click handling or
		// check mark of the row last shown in that view.
		if (WakeOnLan.isMultiSelectable(context, entry)) {
			layoutPort.setOnClickListener(this);
			layoutPort.setBackgroundResource(R.drawable.imagebutton_round_selector);
			imageOverlay.setVisibility(View.VISIBLE);
			// The check mark follows the selection state that the base adapter reports for this
			// cursor row; 0 clears it.
			imageOverlay.setImageResource(isSelected(cursor) ? Settings.drawableResId(context, R.drawable.item_checked) : 0);
			imageOverlay.setOnClickListener(this);
		} else {
			layoutPort.setOnClickListener(null);
			layoutPort.setBackgroundResource(0);
			layoutPort.setClickable(false);
			imageOverlay.setOnClickListener(null);
			imageOverlay.setVisibility(View.GONE);
			imageOverlay.setClickable(false);
		}

		// Name
		final TextView textViewTitle = view.findViewById(R.id.textViewTitle);
		// Hidden devices stay listed, but the title, box name and summary are drawn disabled.
		textViewTitle.setEnabled(!hidden);
		textViewTitle.setText(entry.getName());
		markConstraint(textViewTitle);

		// BoxName
		final TextView boxName = view.findViewById(R.id.boxName);
		boxName.setEnabled(!hidden);
		// The box label appears only when the chosen box id is -1; each row then names the box its
		// entry belongs to.
		if (BoxChoose.getBoxId(context) == -1) {
			boxName.setVisibility(View.VISIBLE);
			boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
		} else {
			boxName.setVisibility(View.GONE);
		}

		// Summary
		final List<CharSequence> lines = new ArrayList<>();
		final TextView textViewSummary = view.findViewById(R.id.textViewSummary);
		if (Tools.isNotEmpty(entry.getPort())) {
			lines.add(entry.getPort());
		}

		if (Tools.isNotEmpty(entry.getIp())) {
			lines.add(markConstraint(context.getString(R.string.ip, entry.getIp())));
		}

		if (Tools.isNotEmpty(entry.getMac())) {
			lines.add(markConstraint(context.getString(R.string.mac, entry.getMac())));
		}

		if (Tools.isNotEmpty(entry.getParent())) {
			lines.add(context.getString(R.string.connectedTo, entry.getParent()));
		}

		if (Tools.isNotEmpty(entry.getProperties())) {
			lines.add(entry.getProperties());
		}

		// A speed of 0 or less adds no line.
		if (entry.getSpeed() > 0) {
			lines.add(context.getString(R.string.wakeOnLanSpeed, entry.getSpeed()));
		}

		// With no lines the summary is removed from the layout, not left as a blank gap.
		textViewSummary.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
		textViewSummary.setEnabled(!hidden);

		textViewSummary.setText(Tools.implodeCharSequence(lines, "\n", ""));

	}

	/**
	 * Only inflates the layout without attaching it to the parent; bindView fills in all content.
	 */
	@Override
	public View newView(final Context context, final Cursor c, final ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.homenet_entry, parent, false);
	}

	@Override
	public void refreshToolbar(final View toolbarRow, final Cursor c) {
		// Entry
		final WakeOnLanEntry entry = Tools.isDemo(context) ? demo(c.getPosition()) : new WakeOnLanEntry(c);
		toolbarRow.setTag(entry);
		Log.d("WakeOnLanAdapter.refreshToolbar: cursor.getPosition() = " + c.getPosition() + ", entry = " + entry);

		final List<String> hiddenMacs = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), entry.getBoxId(), "hiddencomputer", null);
		final boolean hidden = hiddenMacs != null && hiddenMacs.contains(entry.getMac());

		// ActionArchive
		final ImageView buttonOpen = toolbarRow.findViewById(R.id.actionButtonOpen);
		buttonOpen.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_archive));
		// Open needs a URL, wake needs isAwakeable, and remote control needs a non-empty MAC.
		buttonOpen.setVisibility(Tools.isNotEmpty(entry.getUrl()) ? View.VISIBLE : View.GONE);

		// ActionWol
		final ImageView buttonWol = toolbarRow.findViewById(R.id.actionButtonAWake);
		buttonWol.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_wakeonlan));
		buttonWol.setVisibility(entry.isAwakeable() ? View.VISIBLE : View.GONE);

		// ActionRemoteControl
		final ImageView buttonRemote = toolbarRow.findViewById(R.id.actionButtonRemoteControl);
		buttonRemote.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_remotecontrol));
		buttonRemote.setVisibility(Tools.isNotEmpty(entry.getMac()) ? View.VISIBLE : View.GONE);

		// ActionHide
		final ImageView buttonHide = toolbarRow.findViewById(R.id.actionButtonHide);
		buttonHide.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_hide));
		// Hide and unhide both need an id of 0 or above and a MAC, and the hidden flag then picks
		// exactly one of them. An entry with no MAC or a negative id shows neither.
		buttonHide.setVisibility(entry.getId() >= 0 && Tools.isNotEmpty(entry.getMac()) && !hidden ? View.VISIBLE : View.GONE);

		// ActionUnhide
		final ImageView buttonUnhide = toolbarRow.findViewById(R.id.actionButtonUnhide);
		buttonUnhide.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_unhide));
		buttonUnhide.setVisibility(entry.getId() >= 0 && Tools.isNotEmpty(entry.getMac()) && hidden ? View.VISIBLE : View.GONE);

		// ActionDelete
		final ImageView buttonDelete = toolbarRow.findViewById(R.id.actionButtonDelete);
		buttonDelete.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
		// Delete is always offered for a negative id; for any other id, isDeleteable decides.
		buttonDelete.setVisibility(entry.getId() < 0 || entry.isDeleteable(context) ? View.VISIBLE : View.GONE);

		// ActionEdit
		final ImageView buttonEdit = toolbarRow.findViewById(R.id.actionButtonEdit);
		buttonEdit.setImageResource(Settings.dialogDrawableResId(context, R.drawable.ic_action_edit));
		// Edit also depends on a capability check for the entry's box, and is never offered for
		// VPN or guest entries.
		buttonEdit.setVisibility(BoxInfo.has0635ButNot7360(context, entry.getBoxId()) && !entry.isVpn() && !entry.isGuest() ? View.VISIBLE : View.GONE);

		// The overflow button's visibility is never changed here, and it gets a click listener but
		// no long-click listener.
		final ImageView buttonOverflow = toolbarRow.findViewById(R.id.actionButtonOverflow);
		buttonOverflow.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_overflow));

		// Every toolbar button routes its clicks to this adapter, which must tell them apart by
		// view.
		buttonOpen.setOnClickListener(this);
		buttonWol.setOnClickListener(this);
		buttonRemote.setOnClickListener(this);
		buttonHide.setOnClickListener(this);
		buttonUnhide.setOnClickListener(this);
		buttonDelete.setOnClickListener(this);
		buttonEdit.setOnClickListener(this);
		buttonOverflow.setOnClickListener(this);
		buttonOpen.setOnLongClickListener(this);
		buttonWol.setOnLongClickListener(this);
		buttonRemote.setOnLongClickListener(this);
		buttonHide.setOnLongClickListener(this);
		buttonUnhide.setOnLongClickListener(this);
		buttonDelete.setOnLongClickListener(this);
		buttonEdit.setOnLongClickListener(this);
	}

	@Override
	public Object[] getSections() {
		// Section letters are offered only when the current box's homeNetSorting preference is 0,
		// which is also its default. Any other sorting returns null, so no section index is shown.
		return Settings.getPreference(context, BoxChoose.getBoxId(context), "homeNetSorting", 0) == 0 ? ALPHABETIC_SECTIONS_ARRAY : null;
	}

	@Override
	public int getSectionForPosition(final int position) {
		// Without an indexer, every position reports section 0, and every section reports position
		// 0.
		return alphabetIndexer != null ? alphabetIndexer.getSectionForPosition(position) : 0;
	}

	@Override
	public int getPositionForSection(final int section) {
		return alphabetIndexer != null ? alphabetIndexer.getPositionForSection(section) : 0;
	}

	@Override
	public Cursor swapCursor(final Cursor cursor) {
		// The indexer is rebuilt for the incoming cursor on each swap, before the base class takes
		// it, and is keyed on the "string1" column. A null cursor or a sorting value other than 0
		// leaves no indexer.
		final int sorting = Settings.getPreference(context, BoxChoose.getBoxId(context), "homeNetSorting", 0);
		alphabetIndexer = cursor != null && sorting == 0 ? new AlphabetIndexer(cursor, cursor.getColumnIndex("string1"), ALPHABETIC_SECTIONS_STRING) : null;
		return super.swapCursor(cursor);
	}
}
