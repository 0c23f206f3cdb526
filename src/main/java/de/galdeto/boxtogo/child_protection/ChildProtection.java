/*
 * Lists the child-protection rows of the misc content provider for one box, or for all boxes when
 * boxId is -1, and builds the filter, sort and name search into the loader's SQL selection and
 * order through public static helpers. A tap acts on the entry's type: tickets and devices open
 * dialog activities, while profiles and lists are requested from ConnectionService through an
 * "action" extra. A long tap on a device row toggles its selection in the adapter and starts or
 * updates a support action mode. That mode's callback locks, unlocks, hides, unhides or
 * re-profiles the selected devices. Filter and sort choices are stored per box in settings, then
 * the cursor is refreshed and the widget is updated.
 */
package de.galdeto.boxtogo.child_protection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ChildProtection extends BoxToGoListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Broadcast action that the base fragment's update receiver listens for;
	 * getUpdateReceiverAction returns it.
	 */
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.ChildProtection.UPDATE";

	/**
	 * Keys of the Event objects built in eventNotifier, one per condition the user can be notified
	 * about.
	 */
	public final static String KEY_EVENT_TICKET = "eventChildProtectionTicket";
	public final static String KEY_EVENT_ACCESS_PROFILE = "eventChildProtectionAccessProfile";
	public final static String KEY_EVENT_ONLINE_TIME = "eventChildProtectionOnlineTime";
	public final static String KEY_EVENT_ONLINE_TIME_PERCENT = "eventChildProtectionOnlineTimePercent";

	/**
	 * Contextual mode of the current device selection, set by startActionMode; long clicks use it
	 * to finish the mode or update it instead of opening a second one.
	 */
	private ActionMode actionMode;

	/**
	 * Callback of that mode; its entry becomes null in onDestroyActionMode, which is how
	 * startActionMode tells a live mode from an ended one.
	 */
	private ChildProtectionActionModeCallback actionModeCallback;

	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}

	@Override
	protected void onReceive(final Intent intent) {
		// An intent without an "action" extra is ignored completely; "refresh" asks the service
		// for fresh data and any other action goes to the base handling.
		final String action = intent.getStringExtra("action");
		if (action != null) {
			if (action.equals("refresh")) {
				refresh(this.boxId);
			} else {
				super.onReceive(intent);
			}
		}
	}

	@Override
	public ToolbarCursorAdapter createAdapter() {
		return new ChildProtectionAdapter(this.context, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setAutoStopRefreshing(false);
		// Long clicks on rows go to onItemLongClick, which handles multi-selection of devices.
		getListView().setOnItemLongClickListener(this);

		Log.d("ChildProtection.onActivityCreated");
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// The icon variant is picked to contrast with the current theme.
		getFloatingActionButton().setImageResource(Settings.isThemeLight(this.context) ? R.drawable.ic_action_filter : R.drawable.ic_action_filter_light);
		// A long press on the button only shows its meaning as a toast; returning true consumes
		// the press.
		getFloatingActionButton().setOnLongClickListener(v -> {
			Toast.makeText(this.context, R.string.filter, Toast.LENGTH_LONG).show();
			return true;
		});

		return view;
	}

	@Override
	public boolean onFloatingActionButtonClicked(final int id) {
		dialogFilter();
		return true;
	}

	@NonNull
	public static SortedMap<Integer, Boolean> getDefaultFilter(final Context context) {
		final SortedMap<Integer, Boolean> map = new TreeMap<>();
		final String[] filterEntryValues = context.getResources().getStringArray(R.array.childProtectionFilterEntryValues);
		final int[] defaultChildProtectionFilterValues = context.getResources().getIntArray(R.array.defaultChildProtectionFilter);

		for (int i = 0; i < filterEntryValues.length; i++) {
			map.put(Integer.parseInt(filterEntryValues[i]), (defaultChildProtectionFilterValues[i] == 1));
		}

		return map;
	}

	/**
	 * Builds the SQL WHERE clause for the misc provider from a box condition, the row type, an OR
	 * list of the checked int1 types, an optional hidden-device clause and an optional name
	 * search. Example: boxId 3 with stored filter {0=true, 1=true, 2=true} and no search gives
	 * "boxid=3 AND type=" + TYPE_CHILD_PROTECTION + " AND (int1=0 OR int1=1 OR int1=2)".
	 */
	public static String getSeleletion(final Context context, final int boxId, final String filterText) {
		// -1 stands for all boxes, so no box condition is added.
		final String boxIdSelection = ((boxId == -1) ? "" : "boxid=" + boxId + " AND ");
		final String typeSelection = "type=" + MiscDatabase.TYPE_CHILD_PROTECTION;
		String filterList = "";
		String filterText2 = "";

		final SortedMap<Integer, Boolean> map = SettingsDatabase.getInstance().getIntegerBooleanMap(context.getContentResolver(), boxId, "childProtectionFilter", getDefaultFilter(context));

		final List<String> filterValues = new ArrayList<>();

		if ((map != null) && !map.isEmpty()) {
			for (final Map.Entry<Integer, Boolean> entry : map.entrySet()) {
				if (entry.getValue()) {
					filterValues.add("int1=" + entry.getKey());
				}
			}
		}

		// When every type is unchecked the list is empty and no type clause is added, so all types
		// are shown rather than none.
		if (!filterValues.isEmpty()) {
			filterList = " AND (" + Tools.implode(filterValues, " OR ") + ")";
		}

		// Hidden devices are only excluded while the filter entry for key 2 is present and
		// unchecked. Rows with an empty, "null" or NULL string1 are kept explicitly, because SQL
		// NOT IN on a NULL value yields NULL and would drop those rows.
		if ((map != null) && !map.isEmpty() && (map.get(2) != null) && !map.get(2)) {
			final List<String> devices = Settings.getListPreference(context, boxId, "hiddenChildProtectionDevices", null);

			if ((devices != null) && !devices.isEmpty()) {
				filterList += " AND (LENGTH(string1)=0 OR string1=\"null\" OR string1 IS NULL OR string1 NOT IN (" + Tools.implode(devices, ",", "\"") + "))";
			}
		}

		if (!Tools.isEmpty(filterText)) {
			// double quotes are escaped so the search text stays inside the literal
			filterText2 = " AND UPPER(string2) LIKE \"%" + filterText.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "%\"";
		}

		// The search part is appended only after logging, so the log shows just the structural
		// selection.
		final String selection = boxIdSelection + typeSelection + filterList;
		Log.d("ChildProtection.getSeleletion: boxId = " + boxId + ", selection = " + selection);

		return selection + filterText2;
	}

	public static String getSorting(final Context context, final int boxId) {
		// Rows are always grouped by type (int1) first. Values 0 and 1 then sort by name ascending
		// or descending, values 2 and 3 sort by real1 ascending or descending with the name as
		// tiebreaker, and any other value falls back to _id alone. UPPER makes name order
		// case-insensitive, and the trailing _id keeps ties in a fixed order.
		final int sortingType = Settings.getPreference(context, boxId, "childProtectionSorting", 0);

		String sorting = "_id";

		if (sortingType == 0) {
			sorting = "int1,UPPER(string2),_id";
		} else if (sortingType == 1) {
			sorting = "int1,UPPER(string2) DESC,_id";
		} else if (sortingType == 2) {
			sorting = "int1,real1,UPPER(string2),_id";
		} else if (sortingType == 3) {
			sorting = "int1,real1 DESC,UPPER(string2),_id";
		}

		return sorting;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		Log.d("ChildProtection.onCreateLoader: boxId = " + this.boxId);

		// Selection and sort order are read from settings each time the loader is created,
		// together with the current search text.
		return new CursorLoader(this.context, MiscContentProvider.MiscColumns.CONTENT_URI, null, getSeleletion(this.context, this.boxId, getSearchConstraint()), null, getSorting(this.context, this.boxId));
	}

	@Override
	public String getTitle() {
		return getString(R.string.childProtection);
	}

	@Override
	public String getTab() {
		return "childprotection";
	}

	@Override
	public void refresh(final int boxId) {
		Log.d("ChildProtection.refresh: boxId = " + boxId);

		// Data is not queried here; ConnectionService is asked to fetch the child-protection data
		// for the given box.
		final Intent intent = new Intent(this.context, ConnectionService.class);
		intent.putExtra("action", "childprotection");
		intent.putExtra("boxid", boxId);
		Main.startService(this.context, intent);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, @NonNull final MenuInflater inflater) {
		// When this tab is disabled the menu is cleared, so none of the fragment's items appear.
		if (Main.isTabEnabled(getTab())) {
			super.onCreateOptionsMenu(menu, inflater);

			inflater.inflate(R.menu.child_protection, menu);

			// Search is offered only when the list has rows.
			menu.findItem(R.id.menuSearch).setVisible((getCursor() != null) && (getCursor().getCount() > 0));

			getSearchView().setQueryHint(getString(R.string.name));
		} else {
			menu.clear();
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		if (item.getItemId() == R.id.menuFilter) {
			dialogFilter();
			return true;
		}

		if (item.getItemId() == R.id.menuAdd) {
			// In the all-boxes view the user must pick a box first; the index of the picked item,
			// which, is passed on as the box id.
			if (this.boxId == -1) {
				BoxChoose.dialogChoose(this.context, 0x7fffffff, false, (dialog, which) -> {
					dialog.dismiss();
					addAccessProfile(which);
				});
			} else {
				addAccessProfile(this.boxId);
			}

			return true;
		}

		if (item.getItemId() == R.id.menuSort) {
			dialogSort();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void dialogFilter() {
		Log.d("ChildProtection.dialogFilter");

		// Each toggle is stored at once, the list is reloaded and the widget's list views are
		// updated, so the dialog needs no confirm button.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
		alert.setTitle(R.string.filter);

		final String[] values = getResources().getStringArray(R.array.childProtectionFilterEntryValues);
		final boolean[] selected = new boolean[values.length];

		SortedMap<Integer, Boolean> map = SettingsDatabase.getInstance().getIntegerBooleanMap(this.context.getContentResolver(), this.boxId, "childProtectionFilter", getDefaultFilter(this.context));

		// With an empty filter, every type starts out checked.
		if ((map == null) || map.isEmpty()) {
			map = new TreeMap<>();
			for (final String value : values) {
				map.put(Integer.parseInt(value), true);
			}
		}

		for (final Map.Entry<Integer, Boolean> entry : map.entrySet()) {
			// Marks each stored key's checkbox by its position among the entry values; this relies
			// on every stored key being one of those values.
			selected[Arrays.asList(values).indexOf(String.valueOf(entry.getKey()))] = entry.getValue();
		}

		Log.d("ChildProtection.dialogFilter: map = " + map);

		// Effectively final copy for the lambda, since map may be reassigned above; every toggle
		// mutates this same map, so earlier toggles are kept when the next one is saved.
		SortedMap<Integer, Boolean> finalMap = map;
		alert.setMultiChoiceItems(R.array.childProtectionFilterEntries, selected, (dialog, which, isChecked) -> {
			finalMap.put(Integer.parseInt(values[which]), isChecked);
			SettingsDatabase.getInstance().putIntegerBooleanMap(this.context.getContentResolver(), this.boxId, "childProtectionFilter", finalMap);

			refreshCursor();
			WidgetProviderChildProtection.updateAllListViews(this.context);
		});

		alert.show();
	}

	private void onListItemClick(final ChildProtectionEntry entry) {
		Log.d("ChildProtection.onListItemClick: entry = " + entry);

		if (entry == null) {
			return;
		}

		// Type 0 opens the ticket dialog, 1 the device dialog, 3 loads the profile through the
		// service, and 4 to 6 request a list; any other type, such as 2, does nothing.
		switch (entry.getType()) {
			case 0:
				dialogTickets(entry);
				break;
			case 1:
				dialogDevice(entry);
				break;
			case 3:
				loadAccessProfile(entry.getBoxId(), entry.getDeviceOrProfileId());
				break;
			case 4:
			case 5:
			case 6:
				dialogList(entry);
				break;
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// The cursor must sit on the tapped row before the entry is built from it.
		getCursor().moveToPosition(position);

		final ChildProtectionEntry entry = new ChildProtectionEntry(getCursor());

		// While any row is selected, a tap toggles selection like a long tap instead of opening
		// the entry.
		if (getAdapter().getSelectedCount() > 0) {
			onItemLongClick(null, v, position, id);
		} else {
			onListItemClick(entry);
		}
	}

	@Override
	public void onActionClick(final View v) {
		super.onActionClick(v);

		// A tap on the row's icon toggles selection; the zero position and id do not matter
		// because onItemLongClick finds the entry through the row's tag.
		if ((v.getId() == R.id.image) || (v.getId() == R.id.imageOverlay)) {
			onItemLongClick(null, v, 0, 0);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View v, final int position, final long id) {
		Log.d("ChildProtection.onItemLongClick: view = " + v);

		// Walks up from the clicked child view to the row root, whose tag holds the entry; the
		// view must lie inside such a row.
		while (v.getId() != R.id.child_protection_list_entry) {
			v = (View) v.getParent();
		}

		final ChildProtectionEntry entry = (ChildProtectionEntry) v.getTag();
		Log.d("ChildProtection.onItemLongClick: entry = " + entry);

		// Only device rows (type 1) can be selected, and only in a single-box view, because the
		// actions send this.boxId.
		if ((entry.getType() == 1) && (this.boxId != -1)) {
			getAdapter().setSelected(entry, !getAdapter().isSelected(entry));

			// Deselecting the last row ends the mode.
			if (getAdapter().getSelectedCount() == 0) {
				if (this.actionMode != null) {
					this.actionMode.finish();
				}
			} else {
				startActionMode(entry);
			}
		}

		return true;
	}

	public void startActionMode(final ChildProtectionEntry entry) {
		Log.d("ChildProtection.startActionMode: entry = " + entry);

		// A mode whose callback still holds an entry is live, so it is reused: the entry is
		// replaced and invalidate re-runs onPrepareActionMode, which refreshes the title. After
		// onDestroyActionMode has cleared the entry, a new callback and mode are created instead.
		// The floating button is hidden in both cases.
		if ((this.actionMode != null) && ((this.actionModeCallback == null) || (this.actionModeCallback.getEntry() != null))) {
			this.actionModeCallback.setEntry(entry);
			this.actionMode.invalidate();
			setFloatingActionButtonAvailable(false);
		} else {
			this.actionModeCallback = new ChildProtectionActionModeCallback(entry);
			this.actionMode = getMainActivity().startSupportActionMode(this.actionModeCallback);
			setFloatingActionButtonAvailable(false);
		}
	}

	private final class ChildProtectionActionModeCallback implements ActionMode.Callback {

		/**
		 * Most recently selected entry; null means the mode has been destroyed.
		 */
		private ChildProtectionEntry entry;

		public ChildProtectionActionModeCallback(final ChildProtectionEntry entry) {
			this.entry = entry;
		}

		public ChildProtectionEntry getEntry() {
			return this.entry;
		}

		public void setEntry(final ChildProtectionEntry entry) {
			this.entry = entry;
			Log.d("ChildProtectionActionModeCallback.setEntry: entry = " + entry);
		}

		public void refreshTitle(@NonNull final ActionMode mode) {
			try {
				// When something is selected, ids no longer among the adapter's rows are removed
				// from the list returned by getSelectedIds, for example after a filter change,
				// before the "selected of total" title is set. Any exception is only logged, so a
				// failed title does not break the mode.
				final List<Long> ids = getAdapter().getSelectedIds();

				if ((ids != null) && !ids.isEmpty()) {
					final List<Long> allIds = new ArrayList<>();
					for (int i = 0; i < getAdapter().getCount(); i++) {
						allIds.add(getAdapter().getItemId(i));
					}

					ids.retainAll(allIds);
				}

				mode.setTitle(getString(R.string.selectedCallers, getAdapter().getSelectedCount(), getAdapter().getCount()));
			} catch (final Exception exc) {
				Log.w("ChildProtectionActionModeCallback.refreshTitle", exc);
			}
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			Log.d("ChildProtectionActionModeCallback.onCreateActionMode: entry = " + this.entry);

			// Tabs are hidden and paging is disabled so the user cannot switch tabs while the
			// selection refers to this list; onDestroyActionMode restores both.
			getMainActivity().getSlidingTabLayout().setVisibility(View.GONE);
			getMainActivity().getViewPager().setPagingEnabled(false);

			final MenuInflater inflater = new MenuInflater(ChildProtection.this.context);
			inflater.inflate(R.menu.child_protection_entry, menu);

			// Select-all and invert are kept in the overflow menu.
			menu.findItem(R.id.menuSelectAll).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.menuInvertSelection).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			Log.d("ChildProtectionActionModeCallback.onPrepareActionMode: entry = " + this.entry);

			// A null entry means the mode is ending, so the menu is left as it is.
			if (this.entry == null) {
				return true;
			}

			// Lock and unlock are hidden unless the box reports at least sub-version "07.19"
			// through BoxInfo.hasMinSubVersion.
			if (!BoxInfo.hasMinSubVersion(ChildProtection.this.context, ChildProtection.this.boxId, "07.19")) {
				menu.findItem(R.id.menuLock).setVisible(false);
				menu.findItem(R.id.menuUnlock).setVisible(false);
			}

			refreshTitle(mode);

			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			final int id = item.getItemId();

			Log.d("ChildProtectionActionModeCallback.onActionItemClicked: item = " + item + ", entry = " + this.entry);

			if (id == R.id.menuEdit) {
				dialogEditProfiles();
			}

			if (id == R.id.menuLock) {
				lock(true);
			}

			if (id == R.id.menuUnlock) {
				lock(false);
			}

			if (id == R.id.menuHide) {
				hide(true);
			}

			if (id == R.id.menuUnhide) {
				hide(false);
			}

			if (id == R.id.menuSelectAll) {
				getAdapter().selectAll();
			}

			if (id == R.id.menuInvertSelection) {
				getAdapter().invertSelection();

				if (getAdapter().getSelectedCount() == 0) {
					mode.finish();
				}
			}

			// After any item, onPrepareActionMode runs again 100 ms later so the title shows the
			// changed selection count.
			new Handler().postDelayed(mode::invalidate, 100);

			return true;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			Log.d("ChildProtectionActionModeCallback.onDestroyActionMode: entry = " + this.entry);

			getMainActivity().getViewPager().setEnabled(true);
			getMainActivity().getSlidingTabLayout().setVisibility(View.VISIBLE);
			getMainActivity().getViewPager().setPagingEnabled(true);

			// The selection is cleared and the entry nulled, so the next long tap starts a new
			// mode.
			getAdapter().removeSelection();

			this.entry = null;

			ChildProtection.this.setFloatingActionButtonAvailable(true);
		}
	}

	private void lock(final boolean lock) {
		final List<Long> ids = getAdapter().getSelectedIds();

		Log.d("ChildProtection.lock: ids = " + ids + ", lock = " + lock);

		final List<String> deviceList = new ArrayList<>();

		// Selected rows are read back from the database. Only devices whose locked state differs
		// from the target are collected, and the service starts only if at least one remains.
		// Example: three devices selected, one already locked, lock true: two device ids are sent.
		final ChildProtectionArray entries = MiscDatabase.getInstance().queryChildProtection(this.context.getContentResolver(), this.boxId, ids);

		for (final ChildProtectionEntry entry : entries) {
			if (entry.isLocked() != lock) {
				deviceList.add(entry.getDeviceOrProfileId());
			}
		}

		Log.d("ChildProtection.lock: deviceList = " + deviceList);

		if (!deviceList.isEmpty()) {
			final String[] devices = Tools.stringListToArray(deviceList);

			final Intent intent = new Intent(this.context, ConnectionService.class);
			intent.putExtra("action", "lockDevice");
			intent.putExtra("boxid", this.boxId);
			intent.putExtra("devices", devices);
			intent.putExtra("lock", lock);
			Main.startService(this.context, intent);
		}
	}

	private void hide(final boolean hide) {
		final List<Long> ids = getAdapter().getSelectedIds();

		Log.d("ChildProtection.hide: ids = " + ids + ", hide = " + hide);

		// An empty list is the default, so adding works even when nothing has been saved yet.
		// getSeleletion reads this same preference key.
		final List<String> devices = Settings.getListPreference(this.context, this.boxId, "hiddenChildProtectionDevices", new ArrayList<>());

		final ChildProtectionArray entries = MiscDatabase.getInstance().queryChildProtection(this.context.getContentResolver(), this.boxId, ids);

		// Each selected device's hidden state is set: hiding adds an unlisted device and
		// unhiding removes a listed one. The hide flag also decides whether the hint toast is shown.
		for (final ChildProtectionEntry entry : entries) {
			if (entry.getType() == 1) {
				final String device = entry.getDeviceOrProfileId();

				if (!hide) {
					devices.remove(device);
				} else if (!devices.contains(device)) {
					devices.add(entry.getDeviceOrProfileId());
				}
			}
		}

		// The list is saved before the widget update so the widget reads the new state; the mode
		// is ended afterwards.
		Settings.setPreference(this.context, this.boxId, "hiddenChildProtectionDevices", devices);
		WidgetProviderChildProtection.updateAll(this.context);

		if (hide) {
			Toast.makeText(this.context, R.string.hiddenDevicesHint, Toast.LENGTH_LONG).show();
		}

		if (this.actionMode != null) {
			this.actionMode.finish();
		}
	}

	private void dialogEditProfiles() {
		Log.d("ChildProtection.dialogEditProfiles");

		final AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
		alert.setTitle(R.string.accessProfile);

		final List<Long> ids = getAdapter().getSelectedIds();

		Log.d("ChildProtection.dialogEditProfiles: ids = " + ids);

		final ChildProtectionArray entries = MiscDatabase.getInstance().queryChildProtection(this.context.getContentResolver(), this.boxId, ids);

		Log.d("ChildProtection.dialogEditProfiles: titles = " + entries.getTitleList());

		// The profile choices come from the first selected entry, so at least one entry must be
		// selected. keySet and values of the same map iterate in the same order, so index which
		// matches an id with its name.
		final Map<String, String> profiles = entries.get(0).getProfiles();

		final String[] profileIds = profiles.keySet().toArray(new String[]{});
		final String[] profileNames = profiles.values().toArray(new String[]{});

		// With several devices selected no item is pre-checked (-1); a single device has its
		// current profile pre-checked.
		alert.setSingleChoiceItems(profileNames, entries.size() > 1 ? -1 : Tools.indexOf(entries.get(0).getProfile(), profileIds),
				(dialog, which) -> {
					final Map<String, String> map = new HashMap<>();

					// Every selected device is mapped to the chosen profile id and the whole map
					// goes to the service in one request.
					for (final ChildProtectionEntry entry : entries) {
						map.put(entry.getDeviceOrProfileId(), profileIds[which]);
					}

					final Intent intent = new Intent(this.context, ConnectionService.class);
					intent.putExtra("action", "setChildProtectionProfile");
					intent.putExtra("boxid", this.boxId);
					// Cast to HashMap so the map can be passed as a Serializable extra.
					intent.putExtra("deviceMap", (HashMap) map);
					Main.startForegroundService(this.context, intent);

					dialog.dismiss();
				});

		alert.show();
	}

	private void dialogList(final ChildProtectionEntry entry) {
		Log.d("ChildProtection.dialogList: entry = " + entry);

		// No dialog is built here; ConnectionService is only asked to load the list for the
		// entry's box and type.
		final Intent intent = new Intent(this.context, ConnectionService.class);
		intent.putExtra("action", "loadChildProtectionList");
		intent.putExtra("boxid", entry.getBoxId());
		intent.putExtra("type", entry.getType());
		Main.startService(this.context, intent);
	}

	private void dialogTickets(final ChildProtectionEntry entry) {
		Log.d("ChildProtection.dialogTickets: entry = " + entry);

		final Intent intent = new Intent(this.context, ChildProtectionTicketsDialog.class);
		intent.putExtra("boxid", entry.getBoxId());
		this.context.startActivity(intent);
	}

	private void dialogDevice(final ChildProtectionEntry entry) {
		Log.d("ChildProtection.dialogDevice: entry = " + entry);

		// The device dialog opens only when the entry has tickets, a non-empty profile and a
		// non-empty profile list; otherwise the tap does nothing.
		if ((entry.getTickets() != null) && Tools.isNotEmpty(entry.getProfile()) && !entry.getProfiles().isEmpty()) {
			final Intent intent = new Intent(this.context, ChildProtectionDeviceDialog.class);
			intent.putExtra("boxid", entry.getBoxId());
			intent.putExtra("device", entry.getDeviceOrProfileId());

			this.activityResultHelper.launch(intent, result -> {
				if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
					// The dialog's result action either starts the refresh animation or updates
					// the view.
					if ("startRefreshAnimation".equals(result.getData().getStringExtra("action"))) {
						startRefreshAnimation();
					}
					if ("refresh".equals(result.getData().getStringExtra("action"))) {
						updateView();
					}
				}
			});
		}
	}

	private void addAccessProfile(final int boxId) {
		Log.d("ChildProtection.addAccessProfile: boxId = " + boxId);

		// The profile dialog opens in mode 1 only when isSetupedOrMessage confirms the box is set
		// up.
		if (Connection.isSetupedOrMessage(this.context, boxId)) {
			final Intent intent = new Intent(this.context, ChildProtectionAccessProfileDialog.class);
			intent.putExtra("boxid", boxId);
			intent.putExtra("mode", 1);
			startActivity(intent);
		}
	}

	private void loadAccessProfile(final int boxId, final String profile) {
		Log.d("ChildProtection.dialogAccessProfile: boxId = " + boxId + ", profileId = " + profile);

		// ConnectionService is asked to load the given profile of the given box.
		final Intent intent = new Intent(this.context, ConnectionService.class);
		intent.putExtra("action", "loadChildProtectionProfile");
		intent.putExtra("boxid", boxId);
		intent.putExtra("profile", profile);
		Main.startService(this.context, intent);
	}

	@Override
	public String getExportData(final Cursor cursor, @IntRange(from = 0) final int size) {
		// Each row is exported as the XML of its entry; size is not used.
		return new ChildProtectionEntry(cursor).toXml();
	}

	@Override
	public List<String> getPrintData(final Cursor cursor) {
		final List<String> dataList = super.getPrintData(cursor);

		final ChildProtectionEntry entry = new ChildProtectionEntry(cursor);

		// For ticket, device and profile rows, a row view is inflated and bound by the adapter so
		// the printed title and summary match the list text; other types add only the base data.
		if ((entry.getType() == 1) || (entry.getType() == 3) || (entry.getType() == 0)) {
			final View view = LayoutInflater.from(this.context).inflate(R.layout.child_protection_entry, null, false);
			getAdapter().bindView(view, this.context, cursor);
			final TextView titleV = view.findViewById(R.id.title);
			final TextView summaryV = view.findViewById(R.id.summary);

			dataList.add(titleV.getText().toString());
			dataList.add(summaryV.getText().toString());
		}

		return dataList;
	}

	private void dialogSort() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		final String[] strings = getResources().getStringArray(R.array.childProtectionSorting);

		final int pref = Settings.getPreference(this.context, this.boxId, "childProtectionSorting", 0);

		// The two items each cover two directions of a sort: item 0 for values 0 and 1, item 1 for
		// values 2 and 3. The current item gets a down arrow for ascending or an up arrow for
		// descending.
		int checkedItem = 0;
		if (pref == 0) {
			strings[0] = strings[0] + " " + String.valueOf('\u2193');
		} else if (pref == 1) {
			strings[0] = strings[0] + " " + String.valueOf('\u2191');
		} else if (pref == 2) {
			strings[1] = strings[1] + " " + String.valueOf('\u2193');
			checkedItem = 1;
		} else if (pref == 3) {
			strings[1] = strings[1] + " " + String.valueOf('\u2191');
			checkedItem = 1;
		}

		builder.setSingleChoiceItems(strings, checkedItem, (dialog, which) -> {
			// Picking the current item again flips its direction, while picking the other item
			// starts ascending. Example: pref 2 with item 1 picked stores 3; item 0 picked stores
			// 0.
			int value = 0;
			if (which == 0) {
				value = (pref == 0) ? 1 : 0;
			} else if (which == 1) {
				value = (pref == 2) ? 3 : 2;
			}

			Settings.setPreference(this.context, this.boxId, "childProtectionSorting", value);

			refreshCursor();
			WidgetProviderChildProtection.updateAll(this.context);

			// The dialog reopens after saving so its arrow shows the new direction; the old one is
			// then dismissed.
			dialogSort();

			dialog.dismiss();
		});

		builder.setTitle(R.string.sort);
		builder.show();
	}

	@Override
	public void eventNotifier(final int boxId, @Nullable final Object data) {
		final ChildProtectionEntry entry = (data != null) ? (ChildProtectionEntry) data : null;

		Log.d("ChildProtection.eventNotifier");

		final Intent intent = new Intent(this.context, EventNotifierActivity.class);
		intent.putExtra("tab", "childprotection");
		intent.putExtra("boxid", boxId);

		final List<Event> list = new ArrayList<>();

		// Titles and ids of the box's type-1 rows, the devices, go to the events as their choices.
		final ChildProtectionArray devices = MiscDatabase.getInstance().queryChildProtection(this.context.getContentResolver(), boxId, 1);
		final LinkedHashMap<String, String> deviceMap = devices.getTitleIdMap();

		Log.d("ChildProtection.eventNotifier: devices = " + deviceMap);

		// Without an entry the box-wide events are offered, including the ticket event; with an
		// entry only the device events are offered, each bound to that device's id.
		if (entry == null) {
			intent.putExtra("subTitle", this.context.getString(R.string.childProtection));
			list.add(new Event(boxId, 0, KEY_EVENT_TICKET, this.context.getString(R.string.childProtectionEventTicket)));
			list.add(new Event(boxId, 0, KEY_EVENT_ACCESS_PROFILE, this.context.getString(R.string.childProtectionEventAccessProfile), deviceMap));
			list.add(new Event(boxId, 3, KEY_EVENT_ONLINE_TIME, this.context.getString(R.string.childProtectionEventOnlineTime), deviceMap));
			list.add(new Event(boxId, 1, KEY_EVENT_ONLINE_TIME_PERCENT, this.context.getString(R.string.childProtectionEventOnlineTimePercent), deviceMap));
		} else {
			final String device = entry.getDeviceOrProfileId();

			intent.putExtra("subTitle", entry.getTitle());
			list.add(new Event(boxId, 0, KEY_EVENT_ACCESS_PROFILE, this.context.getString(R.string.childProtectionEventAccessProfile), deviceMap, device));
			list.add(new Event(boxId, 3, KEY_EVENT_ONLINE_TIME, this.context.getString(R.string.childProtectionEventOnlineTime), deviceMap, device));
			list.add(new Event(boxId, 1, KEY_EVENT_ONLINE_TIME_PERCENT, this.context.getString(R.string.childProtectionEventOnlineTimePercent), deviceMap, device));
		}

		intent.putParcelableArrayListExtra("data", (ArrayList<? extends Parcelable>) list);
		this.context.startActivity(intent);
	}
}
