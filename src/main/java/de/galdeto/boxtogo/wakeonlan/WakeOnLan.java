package de.galdeto.boxtogo.wakeonlan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home network list (tabs "homenet" and "wakeonlan"): the devices the box knows, stored as Misc
 * rows of TYPE_WAKEONLAN. Devices can be woken, one from the row toolbar or the selected ones with
 * the floating button, remote controlled, hidden, removed from the list and edited on the box.
 */
public class WakeOnLan extends BoxToGoListFragment {

	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.WakeOnLan.UPDATE";

	public static final String KEY_EVENT_NEW = "homenet_event_new";
	public static final String KEY_EVENT_REMOVED = "homenet_event_removed";
	public static final String KEY_EVENT_IP = "homenet_event_ip";
	public static final String KEY_EVENT_ACTIVE = "homenet_event_active";
	public static final String KEY_EVENT_INACTIVE = "homenet_event_inactive";
	public static final String KEY_EVENT_ONLINE = "homenet_event_online";
	public static final String KEY_EVENT_OFFLINE = "homenet_event_offline";

	/**
	 * Only awakeable devices can be selected, and only while a single box is shown, because the
	 * wake action sends one boxId to the service.
	 */
	public static boolean isMultiSelectable(final Context context, final WakeOnLanEntry entry) {
		return entry.isAwakeable() && BoxChoose.getBoxId(context) != -1;
	}

	/**
	 * Reads the device list that Connection.readHomenet returns: the JSON of the data.lua page
	 * "netDev" (devices in data.active and data.passive), or, on older firmware, a page that lists
	 * each device as an object whose node is "landeviceN". Throws when the page holds neither, so
	 * that a wrong page does not replace the stored list.
	 */
	public static WakeOnLanArray parse(final Context context, final int boxId, final String page) throws BoxToGoException {
		Log.d("WakeOnLan.parse: boxId = " + boxId);

		final WakeOnLanArray result = new WakeOnLanArray();

		if (Tools.isNotEmpty(page) && page.trim().startsWith("{")) {
			try {
				final JSONObject data = new JSONObject(page).getJSONObject("data");
				parseJson(boxId, data.optJSONArray("active"), true, result);
				parseJson(boxId, data.optJSONArray("passive"), false, result);
			} catch (final JSONException e) {
				Log.w("WakeOnLan.parse", e);
				throw new BoxToGoException(boxId, "WakeOnLan.parse", "Invalid home network page content: " + e.getMessage());
			}
		} else if (Tools.isNotEmpty(page) && page.contains("landevice")) {
			parseLandevices(boxId, page, result);
		} else {
			throw new BoxToGoException(boxId, "WakeOnLan.parse", "Invalid home network page content");
		}

		Log.d("WakeOnLan.parse: result = " + result);

		return result;
	}

	/**
	 * One entry per device object: "UID" (landeviceN, N is the id), "name", "mac", "ipv4" (an
	 * object with "ip" or the address itself), "port", "type" (lan, wlan, vpn), "guest", "state"
	 * (an object with "class", or a string; "online" in it marks the device online), "properties"
	 * (objects with "txt", joined as "2,4 GHz, 144 / 72 Mbit/s"), "parent" (an object with
	 * "name"), "url" and "speed".
	 */
	private static void parseJson(final int boxId, final JSONArray devices, final boolean active, final WakeOnLanArray result) {
		if (devices == null) {
			return;
		}

		for (int i = 0; i < devices.length(); i++) {
			final JSONObject device = devices.optJSONObject(i);

			if (device != null) {
				final String uid = device.optString("UID", "");
				final String type = device.optString("type", "");

				final JSONObject ipv4Object = device.optJSONObject("ipv4");
				final String ip = ipv4Object != null ? ipv4Object.optString("ip", "") : device.optString("ipv4", "");

				final JSONObject stateObject = device.optJSONObject("state");
				final String state = stateObject != null ? stateObject.optString("class", "") : device.optString("state", "");

				final List<String> properties = new ArrayList<>();
				final JSONArray propertyArray = device.optJSONArray("properties");
				if (propertyArray != null) {
					for (int j = 0; j < propertyArray.length(); j++) {
						final JSONObject property = propertyArray.optJSONObject(j);
						final String text = property != null ? property.optString("txt", "") : propertyArray.optString(j, "");
						if (Tools.isNotEmpty(text)) {
							properties.add(text);
						}
					}
				}

				final JSONObject parentObject = device.optJSONObject("parent");
				final String parent = parentObject != null ? parentObject.optString("name", "") : device.optString("parent", "");

				String port = device.optString("port", "");
				if (Tools.isEmpty(port) && type.equalsIgnoreCase("vpn")) {
					port = "VPN";
				}

				final WakeOnLanEntry entry = new WakeOnLanEntry(
						Tools.matchInt(uid, "landevice(\\d+)", result.size()),
						uid,
						boxId,
						device.optString("name", ""),
						ip,
						device.optString("mac", ""),
						active,
						type.equalsIgnoreCase("wlan"),
						state.contains("online"),
						active ? 0 : 1,
						device.optBoolean("guest", false),
						port,
						Tools.implode(properties, ", "),
						parent,
						device.optString("url", ""),
						device.optLong("speed", 0),
						false);

				Log.d("WakeOnLan.parseJson: entry = " + entry);

				result.add(entry);
			}
		}
	}

	/**
	 * Older pages: every object literal that names a "landeviceN" node is one device, written in
	 * JavaScript (key: "value") or Lua (["key"] = "value") notation. Flags are "1" or "true".
	 */
	private static void parseLandevices(final int boxId, final String page, final WakeOnLanArray result) {
		final Matcher matcher = Pattern.compile("\\{([^{}]*?\"landevice\\d+\"[^{}]*?)\\}").matcher(page);

		while (matcher.find()) {
			final String item = matcher.group(1);

			final String uid = Tools.match(item, "\"(landevice\\d+)\"");
			final boolean wlan = isTrue(itemValue(item, "wlan"));

			String port = itemValue(item, "port|ethernet_port");
			if (Tools.isNumeric(port)) {
				port = "LAN" + port;
			} else if (Tools.isEmpty(port) && wlan) {
				port = "WLAN";
			}

			final WakeOnLanEntry entry = new WakeOnLanEntry(
					Tools.matchInt(uid, "landevice(\\d+)", result.size()),
					uid,
					boxId,
					itemValue(item, "name"),
					itemValue(item, "ip|ipv4"),
					itemValue(item, "mac"),
					isTrue(itemValue(item, "active")),
					wlan,
					isTrue(itemValue(item, "online")),
					isTrue(itemValue(item, "deleteable")) ? 1 : 0,
					isTrue(itemValue(item, "guest")),
					port,
					itemValue(item, "properties"),
					itemValue(item, "parent"),
					itemValue(item, "url"),
					Tools.matchLong(itemValue(item, "speed"), "(\\d+)", 0L),
					false);

			Log.d("WakeOnLan.parseLandevices: entry = " + entry);

			result.add(entry);
		}
	}

	/**
	 * The value of the first of the keys, quoted or a bare number or word; "" when absent.
	 */
	private static String itemValue(final String item, final String keys) {
		final Matcher matcher = Pattern.compile("(?:^|[\\s,\\[])\"?(?:" + keys + ")\"?\\]?\\s*[:=]\\s*(?:\"(.*?)\"|([\\w.]+))").matcher(item);
		if (matcher.find()) {
			return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
		}
		return "";
	}

	private static boolean isTrue(final String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}

	@Override
	public ToolbarCursorAdapter createAdapter() {
		return new WakeOnLanAdapter(context, null);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// The button wakes the selected devices, so it is shown only while some are selected.
		getFloatingActionButton().setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_wakeonlan));
		getFloatingActionButton().setContentDescription(getString(R.string.wake));
		getFloatingActionButton().setOnLongClickListener(v -> {
			Toast.makeText(context, R.string.wake, Toast.LENGTH_LONG).show();
			return true;
		});

		return view;
	}

	@Override
	public boolean onFloatingActionButtonClicked(final int boxId) {
		final List<Long> ids = getAdapter().getSelectedIds();

		Log.d("WakeOnLan.onFloatingActionButtonClicked: ids = " + ids);

		if (!ids.isEmpty()) {
			final long[] selected = new long[ids.size()];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = ids.get(i);
			}
			wake(boxId, selected);

			getAdapter().removeSelection();
			setFloatingActionButtonAvailable(false);
		}

		return true;
	}

	/**
	 * The filter holds one flag per WakeOnLanEntry.STATE_ value, stored per box as
	 * "WAKEONLAN_FILTER_" + value (as Main's settings migration writes them). Without a stored
	 * filter, all but the hidden devices are shown (FILTER_NORMAL).
	 */
	private boolean[] getFilter() {
		final boolean[] filter = new boolean[WakeOnLanEntry.FILTER_NORMAL.length];
		for (int i = 0; i < filter.length; i++) {
			filter[i] = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), boxId, "WAKEONLAN_FILTER_" + i, WakeOnLanEntry.FILTER_NORMAL[i]);
		}
		return filter;
	}

	/**
	 * Sorting 0 and 1 order by name (0 ascending, the only one with letter sections), 2 and 3 by
	 * IP address (int3 holds it as a number).
	 */
	private String getSorting() {
		return switch (Settings.getPreference(context, boxId, "homeNetSorting", 0)) {
			case 1 -> "UPPER(string1) DESC,_id";
			case 2 -> "int3,UPPER(string1),_id";
			case 3 -> "int3 DESC,UPPER(string1),_id";
			default -> "UPPER(string1),_id";
		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		Log.d("WakeOnLan.onCreateLoader: boxId = " + boxId);

		final boolean hasConstraint = Tools.isNotEmpty(getSearchConstraint());
		final String selection = (boxId == -1 ? "" : "boxid=" + boxId + " AND ") +
				MiscDatabase.getInstance().getWakeOnLanFilterSelection(context, boxId, getFilter()) +
				(hasConstraint ? "UPPER(string1) LIKE ? AND " : "") +
				"type=?";
		final String[] selectionArgs = hasConstraint
				? new String[]{"%" + getSearchConstraint().toUpperCase(Locale.ENGLISH) + "%", String.valueOf(MiscDatabase.TYPE_WAKEONLAN)}
				: new String[]{String.valueOf(MiscDatabase.TYPE_WAKEONLAN)};

		return new CursorLoader(context, MiscContentProvider.MiscColumns.CONTENT_URI, null, selection, selectionArgs, getSorting());
	}

	@Override
	public String getTitle() {
		return getString(R.string.homeNet);
	}

	@Override
	public String getTab() {
		return "homenet";
	}

	@Override
	public void refresh(final int boxId) {
		Log.d("WakeOnLan.refresh: boxId = " + boxId);

		if (Connection.isSetupedOrMessage(context, boxId)) {
			startRefreshAnimation();

			final Intent intent = new Intent(context, ConnectionService.class);
			intent.putExtra("action", "homenet");
			intent.putExtra("boxid", boxId);
			intent.putExtra("manual", true);
			Main.startService(context, intent);
		} else {
			stopRefreshAnimation();
		}
	}

	private void wake(final int boxId, final long[] ids) {
		Log.d("WakeOnLan.wake: boxId = " + boxId + ", ids = " + Tools.arrayToString(ids));

		final Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "wake");
		intent.putExtra("boxid", boxId);
		intent.putExtra("ids", ids);
		Main.startService(context, intent);
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		// While devices are selected, a tap selects or deselects the row instead of opening its
		// toolbar.
		if (getAdapter().getSelectedCount() > 0 && view.getTag() instanceof WakeOnLanEntry) {
			toggleSelection((WakeOnLanEntry) view.getTag());
		} else {
			super.onListItemClick(listView, view, position, id);
		}
	}

	private void toggleSelection(final WakeOnLanEntry entry) {
		if (isMultiSelectable(context, entry)) {
			getAdapter().setSelected(entry, !getAdapter().isSelected(entry));
			setFloatingActionButtonAvailable(getAdapter().getSelectedCount() > 0);
		}
	}

	@Override
	public void onActionClick(final View view) {
		super.onActionClick(view);

		// The row view carries the entry as its tag; the buttons sit somewhere inside it.
		View row = view;
		while (row != null && !(row.getTag() instanceof WakeOnLanEntry)) {
			row = row.getParent() instanceof View ? (View) row.getParent() : null;
		}
		if (row == null) {
			return;
		}

		final WakeOnLanEntry entry = (WakeOnLanEntry) row.getTag();
		final int id = view.getId();

		Log.d("WakeOnLan.onActionClick: entry = " + entry);

		if (id == R.id.layoutPort || id == R.id.imageOverlay) {
			toggleSelection(entry);
		} else if (id == R.id.actionButtonOpen) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getUrl())));
			} catch (final ActivityNotFoundException e) {
				Log.w("WakeOnLan.onActionClick.open", e);
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.actionButtonAWake) {
			wake(entry.getBoxId(), new long[]{entry.getId()});
		} else if (id == R.id.actionButtonRemoteControl) {
			final Intent intent = new Intent(context, RemoteControlDialog.class);
			intent.putExtra("boxid", entry.getBoxId());
			intent.putExtra("name", entry.getName());
			intent.putExtra("ip", entry.getIp());
			intent.putExtra("mac", entry.getMac());
			startActivity(intent);
		} else if (id == R.id.actionButtonHide) {
			hide(entry, true);
		} else if (id == R.id.actionButtonUnhide) {
			hide(entry, false);
		} else if (id == R.id.actionButtonDelete) {
			dialogDelete(entry);
		} else if (id == R.id.actionButtonEdit) {
			edit(entry);
		} else if (id == R.id.actionButtonOverflow) {
			final PopupMenu popupMenu = new PopupMenu(context, view);
			popupMenu.getMenuInflater().inflate(R.menu.homenet_overflow, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(item -> {
				if (item.getItemId() == R.id.menuEventNotifier) {
					eventNotifier(entry.getBoxId(), entry);
				} else if (item.getItemId() == R.id.menuUserInterface) {
					edit(entry);
				}
				return true;
			});
			popupMenu.show();
		}
	}

	/**
	 * The hidden devices are kept per box as a list of MAC addresses ("hiddencomputer").
	 */
	private void hide(final WakeOnLanEntry entry, final boolean hide) {
		Log.d("WakeOnLan.hide: entry = " + entry + ", hide = " + hide);

		final List<String> hiddenMacs = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), entry.getBoxId(), "hiddencomputer", new ArrayList<>());
		final List<String> macs = hiddenMacs != null ? new ArrayList<>(hiddenMacs) : new ArrayList<>();

		macs.remove(entry.getMac());
		if (hide) {
			macs.add(entry.getMac());
		}

		SettingsDatabase.getInstance().put(context.getContentResolver(), entry.getBoxId(), "hiddencomputer", macs);

		if (hide && !getFilter()[WakeOnLanEntry.STATE_HIDDEN]) {
			Toast.makeText(context, R.string.hiddenDevicesHint, Toast.LENGTH_LONG).show();
		}

		getAdapter().notifyDataSetChanged();
		refreshCursor();
	}

	/**
	 * Removes the device from the stored list. The box has no request for it here, so a device
	 * that the box still lists comes back with the next refresh.
	 */
	private void dialogDelete(final WakeOnLanEntry entry) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.delete);
		builder.setMessage(entry.getName());
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			MiscDatabase.getInstance().deleteWakeOnLan(context.getContentResolver(), entry);
			refreshCursor();
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Opens the device page of the box user interface, with the same page per firmware as
	 * Connection.wake uses.
	 */
	private void edit(final WakeOnLanEntry entry) {
		final String link;
		if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "07.24")) {
			link = "edit_device&dev=" + entry.getUid();
		} else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "07.19")) {
			link = "edit_device2&dev=" + entry.getUid();
		} else {
			link = "/net/edit_device.lua?dev=" + entry.getUid();
		}

		Main.dialogUserinterface(context, entry.getBoxId(), getTitle(), entry.getName(), link);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (Main.isTabEnabled(getTab())) {
			super.onCreateOptionsMenu(menu, inflater);

			inflater.inflate(R.menu.homenet, menu);

			menu.findItem(R.id.menuSearch).setVisible(getCursor() != null && getCursor().getCount() > 0);

			getSearchView().setQueryHint(getString(R.string.name));
		} else {
			menu.clear();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menuFilter) {
			dialogFilter();
			return true;
		}

		if (item.getItemId() == R.id.menuSort) {
			dialogSort();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void dialogFilter() {
		Log.d("WakeOnLan.dialogFilter");

		final boolean[] checked = getFilter();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.filter);
		// Each tick is saved and applied at once.
		builder.setMultiChoiceItems(R.array.homeNetFilterEntries, checked, (dialog, which, isChecked) -> {
			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "WAKEONLAN_FILTER_" + which, isChecked);
			refreshCursor();
		});
		builder.show();
	}

	private void dialogSort() {
		final String[] items = getResources().getStringArray(R.array.homeNetSortingEntries);
		final int sorting = Settings.getPreference(context, boxId, "homeNetSorting", 0);

		// Values 0 and 1 belong to item 0 (name), 2 and 3 to item 1 (IP address); the arrow shows
		// the direction.
		final int checkedItem = sorting / 2;
		items[checkedItem] += " " + (sorting % 2 == 0 ? '\u2193' : '\u2191');

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sort);
		// Tapping the selected item flips its direction, another item starts ascending.
		builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
			final int value = which * 2 + (sorting == which * 2 ? 1 : 0);
			Settings.setPreference(context, boxId, "homeNetSorting", value);

			// The reloaded cursor also rebuilds the letter sections, which only sorting 0 has.
			refreshCursor();

			dialogSort();
			dialog.dismiss();
		});
		builder.show();
	}

	@Override
	public String getExportData(final Cursor cursor, final int format) {
		return new WakeOnLanEntry(cursor).toXml();
	}

	@Override
	public List<String> getPrintData(final Cursor cursor) {
		final List<String> list = super.getPrintData(cursor);
		final WakeOnLanEntry entry = new WakeOnLanEntry(cursor);

		list.add(entry.getName());
		list.add(Tools.isNotEmpty(entry.getIp()) ? entry.getIp() : "");
		list.add(Tools.isNotEmpty(entry.getMac()) ? entry.getMac() : "");

		return list;
	}

	/**
	 * Opens the event editor with the home network events of this box. The devices are offered by
	 * name and chosen by MAC; with an entry, that device is preset.
	 */
	@Override
	public void eventNotifier(final int boxId, final Object data) {
		Log.d("WakeOnLan.eventNotifier");

		final WakeOnLanEntry entry = data instanceof WakeOnLanEntry ? (WakeOnLanEntry) data : null;
		final LinkedHashMap<String, String> devices = MiscDatabase.getInstance().queryWakeOnLan(context, boxId, WakeOnLanEntry.FILTER_ALL).getNameMacMap();
		final String device = entry != null ? entry.getMac() : null;

		final Intent intent = new Intent(context, EventNotifierActivity.class);
		intent.putExtra("tab", "homenet");
		intent.putExtra("boxid", boxId);
		intent.putExtra("subTitle", entry != null ? entry.getName() : context.getString(R.string.homeNet));

		final ArrayList<Parcelable> list = new ArrayList<>();
		if (entry == null) {
			list.add(new Event(boxId, 0, KEY_EVENT_NEW, context.getString(R.string.homenetEventNewShort)));
		}
		list.add(new Event(boxId, 0, KEY_EVENT_REMOVED, context.getString(R.string.homenetEventRemovedShort), devices, device));
		list.add(new Event(boxId, 0, KEY_EVENT_IP, context.getString(R.string.homenetEventIp), devices, device));
		list.add(new Event(boxId, 0, KEY_EVENT_ACTIVE, context.getString(R.string.homenetEventActiveShort), devices, device));
		list.add(new Event(boxId, 0, KEY_EVENT_INACTIVE, context.getString(R.string.homenetEventInactiveShort), devices, device));
		list.add(new Event(boxId, 0, KEY_EVENT_ONLINE, context.getString(R.string.homenetEventOnlineShort), devices, device));
		list.add(new Event(boxId, 0, KEY_EVENT_OFFLINE, context.getString(R.string.homenetEventOfflineShort), devices, device));
		intent.putParcelableArrayListExtra("data", list);

		context.startActivity(intent);
	}
}
