/*
 * Hosts one box's settings screen, whose preference XML and title come from subclasses, and binds
 * it to a per-box shared-preferences file. onCreatePreferences reads the fragment arguments, loads
 * the hierarchy and walks it. The walk attaches this fragment as change, click and long-click
 * listener and sets each summary from the stored value. Changes flow through onPreferenceChange
 * into typed hooks that subclasses override, then back into initPreference to refresh the summary.
 * The options menu can switch to another box, which reloads the whole screen against that box's
 * file. Multi-select lists, ringtones and contact lists use their own dialog or picker and write
 * through Settings.setPreference.
 */
package de.galdeto.boxtogo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.PermissionResultHelper;
import de.galdeto.boxtogo.utils.PermissionsResultHelper;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.CheckBoxPreferenceExt;
import de.galdeto.boxtogo.views.EditTextPreferenceExt;
import de.galdeto.boxtogo.views.ListPreferenceExt;
import de.galdeto.boxtogo.views.MultiSelectListPreferenceExt;
import de.galdeto.boxtogo.views.PreferenceExt;
import de.galdeto.boxtogo.views.RingtonePreferenceExt;
import de.galdeto.boxtogo.views.SwitchPreferenceExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BoxToGoPreferenceFragment extends PreferenceFragmentCompat implements PreferenceExt.OnLongClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * The helpers are created as field initializers, so they exist from construction on; the
	 * ringtone picker and the contact-list dialog launch through activityResultHelper.
	 */
	protected final ActivityResultHelper<Intent,ActivityResult> activityResultHelper = ActivityResultHelper.registerActivityForResult(this);
	protected final PermissionResultHelper<Boolean>  permissionResultHelper  = PermissionResultHelper.registerPermission(this);
	protected final PermissionsResultHelper<Map<String,Boolean>> permissionsResultHelper = PermissionsResultHelper.registerPermissions(this);

	/**
	 * The hosting activity, assigned in onCreatePreferences; every Settings call here depends on
	 * it being set.
	 */
	protected Context context;

	/**
	 * Selects the preferences file: 0 uses the base name, any value above 0 is appended to it.
	 */
	protected int boxId;
	private String header;

	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Log.d("BoxToGoPreferenceFragment.onCreatePreferences: this = "+getClass().getSimpleName()+", rootKey = "+rootKey);

		context = getActivity();
		setHasOptionsMenu(true);

		// Arguments must be present; a missing "boxid" yields 0, the unsuffixed file. setBoxId
		// already loads the preferences because the manager exists at this point.
		setBoxId(getArguments().getInt("boxid", 0));
		setHeader(getArguments().getString("header"));
		// getTitle returns a string resource id, so subclasses override it to supply one.
		getActivity().setTitle(getTitle());

		initPreferences();

		// An optional "preference" argument opens that preference at once. onPreferenceClick gets
		// the first chance, and if it returns false a DialogPreference shows its standard dialog.
		// For example, a ringtone key launches the picker, while an edit-text key opens its edit
		// dialog.
		String preference = getArguments().getString("preference");
		Log.d("BoxToGoPreferenceFragment.onCreatePreferences: this = "+getClass().getSimpleName()+", preference = "+preference);
		if (Tools.isNotEmpty(preference)) {
			Preference pref = findPreference(preference);
			Log.d("BoxToGoPreferenceFragment.onCreatePreferences: pref = "+pref+", instanceof DialogPreference = "+(pref instanceof DialogPreference));
			if (pref != null) {
				boolean b = onPreferenceClick(pref);
				Log.d("BoxToGoPreferenceFragment.onCreatePreferences: onPreferenceClick = "+b);
				if (!b) {
					if (pref instanceof DialogPreference) {
						onDisplayPreferenceDialog(pref);
					} //if
				} //if
			} //if
		} //if
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// White background for the light theme, Primary otherwise.
		final int idColor = Settings.isThemeLight(context)?R.color.White:R.color.Primary;
		int color = getResources().getColor(idColor);
		v.setBackgroundColor(color);

		return v;
	}

	@Override public boolean onPreferenceTreeClick(Preference preference) {
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Recursive walk over the loaded tree. Categories also get listeners and no icon space, but
	 * only non-category children get summaries through initPreference.
	 */
	private void initPreferences(PreferenceGroup preferenceGroup) {
		for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
			Preference pref = preferenceGroup.getPreference(i);
			pref.setIconSpaceReserved(false);
			pref.setOnPreferenceChangeListener(this);
			pref.setOnPreferenceClickListener(this);

			// The first matching type wins; preference types outside this chain get no long-click
			// help.
			if (pref instanceof PreferenceExt) {
				((PreferenceExt)pref).setOnLongClickListener(this);
			} else if (pref instanceof EditTextPreferenceExt) {
				((EditTextPreferenceExt)pref).setOnLongClickListener(this);
			} else if (pref instanceof CheckBoxPreferenceExt) {
				((CheckBoxPreferenceExt)pref).setOnLongClickListener(this);
			} else if (pref instanceof ListPreferenceExt) {
				((ListPreferenceExt)pref).setOnLongClickListener(this);
			} else if (pref instanceof SwitchPreferenceExt) {
				((SwitchPreferenceExt)pref).setOnLongClickListener(this);
			} //if

			// Only PreferenceCategory is descended into; any other nested group is treated as a
			// leaf.
			if (pref instanceof PreferenceCategory) {
				initPreferences((PreferenceCategory)pref);
			} else {
				initPreference(pref, null);
			} //else
		} //for
	}

	protected void initPreferences() {
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		// Must be set before setPreferencesFromResource so the preferences bind to the right file.
		// For example, boxId 3 gives "de.boxtogo.boxtogo_preferences3", while boxId 0 gives
		// "de.boxtogo.boxtogo_preferences".
		getPreferenceManager().setSharedPreferencesName("de.boxtogo.boxtogo_preferences"+(boxId>0?String.valueOf(boxId):""));

		// A null root key inflates the whole XML named by the subclass's getPreferencesResId.
		setPreferencesFromResource(getPreferencesResId(), null);
		initPreferences(getPreferenceScreen());
	} //initPreferences

	protected void initPreference(String id, Object newValue) {
		// The id must name a preference in the loaded hierarchy, since the lookup result is
		// dereferenced.
		initPreference(findPreference(id), newValue);
	} //initPreference

	/**
	 * Builds the summary from newValue when given (the value about to be stored), else from the
	 * stored value, and then applies the full-version restriction.
	 */
	protected void initPreference(Preference pref, Object newValue) {
		final String key = pref.getKey();
		Log.d("BoxToGoPreferenceFragment.initPreference: this = "+getClass().getSimpleName()+", class = "+pref.getClass().getSimpleName()+", boxId = "+boxId+", key = "+key+", newValue = "+newValue);

		if (pref instanceof EditTextPreferenceExt) {
			final EditTextPreferenceExt textPref = (EditTextPreferenceExt)pref;
			String value = newValue==null?textPref.getText():newValue.toString();
			// An empty text falls back to the summary the preference was declared with.
			textPref.setSummary(Tools.isNotEmpty(value)?value:textPref.getInitialSummary());
		} else if (pref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference)pref;
			String value = newValue==null?listPref.getValue():newValue.toString();
			int index = listPref.findIndexOfValue(value);
			// The summary shows the entry label for the value; a value not among the entries
			// leaves the summary as it was.
			if (index>=0) listPref.setSummary(listPref.getEntries()[index]);
		} else if (pref instanceof MultiSelectListPreferenceExt) {
			final MultiSelectListPreferenceExt multiSelectListPref = (MultiSelectListPreferenceExt)pref;
			String newValueString = newValue!=null?newValue.toString():Settings.getPreference(context, boxId, pref.getKey(), multiSelectListPref.getDefaultValue());
			Log.d("BoxToGoPreferenceFragment.initPreference.MultiSelectListPreferenceExt: newValueString = "+newValueString);

			// Null, empty and the "*all*" marker all mean every entry, so the declared summary is
			// shown.
			if ((newValueString == null) || newValueString.isEmpty() || newValueString.equals("*all*")) {
				multiSelectListPref.setSummary(multiSelectListPref.getInitialSummary());

			} else {
				// Maps stored values to labels in stored order and drops unknown values. With
				// entryValues [a,b,c], entries [A,B,C] and value "c,x,a", the summary becomes "C,
				// A".
				String[] selectedValues = newValueString.split(",");
				String[] entries = multiSelectListPref.getEntries();
				String[] entryValues = multiSelectListPref.getEntryValues();

				List<String> selectedEntries = new ArrayList<>();
				if ((entries != null) && (entryValues!=null)) {
					for (String value: selectedValues) {
						int index = Arrays.asList(entryValues).indexOf(value);
						if (index>=0) selectedEntries.add(entries[index].toString());
					} //for
				} //if

				multiSelectListPref.setSummary(Tools.implode(selectedEntries, ", "));
			} //else
		} else if (pref instanceof RingtonePreferenceExt) {
			String uri = Settings.getPreference(context, boxId, key);
			String value = newValue!=null?newValue.toString():uri;
			// A never-set value means the default notification sound, an empty string means silent
			// with no summary, and anything else is parsed as a ringtone URI.
			Ringtone ringtone = value==null?RingtoneManager.getRingtone(context, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI):
				value.isEmpty()?null:RingtoneManager.getRingtone(context, Uri.parse(value));
			pref.setSummary(ringtone!=null?ringtone.getTitle(context):null);
		} //else

		//-- disable pro settings in non-full versions
		if (!Tools.isFull()) {
			// In non-full builds every preference whose key ends with the pro suffix is disabled
			// each time its summary is refreshed.
			if (pref.getKey().endsWith(getString(R.string.proSuffix))) {
				Tools.disablePreference(getActivity(), pref);
			} //if
		} //if
	} //initPreference

	@Override public boolean onLongClick(View view, Preference pref) {
		Log.d("BoxToGoPreferenceFragment.onLongClick: this = "+getClass().getSimpleName()+", key = "+pref.getKey());
		// Long press opens web help keyed by the preference key and returns true so the click is
		// consumed.
		Settings.dialogWebHelp(context, pref.getTitle().toString(), getHeader(), pref.getKey());
		return true;
	} //onLongClick

	/**
	 * Subclasses return true for settings shared by all boxes; the box menu then shows a disabled
	 * "all" entry instead of a box list.
	 */
	protected boolean isCommonSettings() {
		return false;
	} //isCommonSettings

	public void setBoxId(int boxId) {
		this.boxId = boxId;
		// Before the preference manager exists only the field is set; afterwards the whole screen
		// is rebound to the other box's file.
		if (getPreferenceManager() != null) initPreferences();
	}

	protected int getPreferencesResId() {
		return 0;
	} //getPreferencesResId

	protected int getTitle() {
		return 0;
	} //getTitle

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Log.d("BoxToGoPreferenceFragment.onCreateOptionsMenu: this = "+getClass().getSimpleName()+", boxId = "+boxId+", isCommonSettings = "+isCommonSettings());

		// Clears whatever the menu already holds so repeated rebuilds after invalidateOptionsMenu
		// do not stack items.
		menu.clear();

		//-- box-menu
		if (Tools.isFull()) {
			Map<Integer,String> boxMap = BoxChoose.getBoxMap(context, false);
			Log.d("BoxToGoPreferenceFragment.onCreateOptionsMenu: this = "+getClass().getSimpleName()+", boxCount = "+boxMap.size());

			// The box switcher appears only in full builds with more than one box.
			if (boxMap.size()>1) {
				inflater.inflate(R.menu.box_submenu, menu);
				MenuItem boxItemSub = menu.findItem(R.id.boxSubMenu);
				boxItemSub.setVisible(true);

				if (isCommonSettings()) {
					boxItemSub.setTitle(R.string.all).setEnabled(false);
				} else {
					boxItemSub.setTitle(Html.fromHtml(BoxChoose.getBoxName(context, boxId)+"&#x25BC;"));
					for (Map.Entry<Integer, String> box: boxMap.entrySet()) {
						// Each submenu item's id is the box id, which onOptionsItemSelected relies
						// on; the current box is disabled.
						MenuItem boxItem = boxItemSub.getSubMenu().add(0, box.getKey(), 0, box.getValue());
						if (box.getKey() == boxId) boxItem.setEnabled(false);
					} //for
				} //else
			} //if
		} //if

		inflater.inflate(R.menu.settings, menu);
	} //onCreateOptionsMenu

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d("BoxToGoPreferenceFragment.onOptionsItemSelected: this = "+getClass().getSimpleName()+", itemId = "+id);
		// Any item id from 0 to the highest box id is taken as a box choice, and this test runs
		// before the help item is checked. Invalidating the menu rebuilds the submenu so the new
		// box becomes the disabled one.
		if ((id >= 0) && (id <= BoxChoose.getMaxBoxId(context))) {
			setBoxId(id);
			getActivity().invalidateOptionsMenu();
			return true;
		} else if (id == R.id.menuHelp) {
			Settings.dialogHeaderHelp(context, getActivity().getTitle().toString(), getHeader());
			return true;
		} //if

		return super.onOptionsItemSelected(item);
	} //onOptionsItemSelected

	/**
	 * Compares the incoming value with what the current box's file holds, lets the typed hook
	 * decide, and refreshes the summary when accepted. The return value tells the framework
	 * whether to persist. Other value types, such as sets, skip the comparison and count as
	 * changed.
	 */
	@Override public boolean onPreferenceChange(Preference pref, Object newValue) {
		Log.d("BoxToGoPreferenceFragment.onPreferenceChange: this = "+getClass().getSimpleName()+", key = "+pref.getKey()+", newValue = "+newValue);

		boolean changed = true;
		if (newValue instanceof String) {
			final String newString = (String)newValue;
			final String oldString = Settings.getPreference(context, boxId, pref.getKey());
			changed = !Tools.equalsOrNull(newString, oldString);
			changed = onStringPreferenceChange(pref, oldString, newString, changed);
		} else if (newValue instanceof Integer) {
			final int newInt = (Integer)newValue;
			final int oldInt = Settings.getIntPreference(context, boxId, pref.getKey());
			changed = newInt != oldInt;
			changed = onIntPreferenceChange(pref, oldInt, newInt, changed);
		} else if (newValue instanceof Boolean) {
			final boolean newBool = (Boolean)newValue;
			final boolean oldBool = Settings.getBoolPreference(context, boxId, pref.getKey());
			changed = newBool != oldBool;
			changed = onBooleanPreferenceChange(pref, oldBool, newBool, changed);
		} //if

		Log.d("BoxToGoPreferenceFragment.onPreferenceChange: result = "+changed);

		if (changed) initPreference(pref, newValue);
		return changed;
	} //onPreferenceChange

	/**
	 * Hooks get the computed changed flag; returning false vetoes storing. The base versions
	 * accept every value, even an unchanged one.
	 */
	protected boolean onStringPreferenceChange(Preference pref, String oldValue, String newValue, boolean changed) {
		Log.d("BoxToGoPreferenceFragment.onStringPreferenceChange: this = "+getClass().getSimpleName()+", key = "+pref.getKey()+", oldValue = "+oldValue+", newValue = "+newValue+", hasChanged = "+changed);
		return true;
	} //onStringPreferenceChange

	protected boolean onIntPreferenceChange(Preference pref, int oldValue, int newValue, boolean changed) {
		Log.d("BoxToGoPreferenceFragment.onIntPreferenceChange: this = "+getClass().getSimpleName()+", key = "+pref.getKey()+", oldValue = "+oldValue+", newValue = "+newValue+", hasChanged = "+changed);
		return true;
	} //onIntPreferenceChange

	protected boolean onBooleanPreferenceChange(Preference pref, boolean oldValue, boolean newValue, boolean changed) {
		Log.d("BoxToGoPreferenceFragment.onBooleanPreferenceChange: this = "+getClass().getSimpleName()+", key = "+pref.getKey()+", oldValue = "+oldValue+", newValue = "+newValue+", hasChanged = "+changed);
		return true;
	} //onBooleanPreferenceChange

	@Override public boolean onPreferenceClick(Preference pref) {
		final String key = pref.getKey();
		Log.d("BoxToGoPreferenceFragment.onPreferenceClick: this = "+getClass().getSimpleName()+", key = "+key);
		// Multi-select lists use the custom dialog below; returning true suppresses the
		// framework's own handling.
		if (pref instanceof MultiSelectListPreferenceExt) {
			dialogMultiSelectList((MultiSelectListPreferenceExt)pref);
			return true;
		} else if (pref instanceof RingtonePreferenceExt) {
			String value = Settings.getPreference(context, boxId, key);
			Log.d("BoxToGoPreferenceFragment.onPreferenceClick.RINGTONE: value = "+value);

			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
			// Preselects the picker the same way initPreference reads the value: never-set means
			// the default sound, and empty means silent (null).
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							value==null?android.provider.Settings.System.DEFAULT_NOTIFICATION_URI:
								value.isEmpty()?null:Uri.parse(value));
			activityResultHelper.launch(intent, result -> {
				// On cancel nothing is written. A picked null, meaning silent, is stored as an
				// empty string, matching how initPreference shows no summary for it. The write
				// goes straight to Settings and does not pass through onPreferenceChange.
				if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
					Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					Settings.setPreference(context, boxId, key, uri==null?"":uri.toString());
					initPreference(pref, uri);
				} //if
			});
			return true;
		} //if

		// False lets the framework, or onCreatePreferences, fall back to default handling.
		return false;
	} //onPreferenceClick

	//----- dialogs ------------------------------------------------------------

	private void dialogMultiSelectList(MultiSelectListPreferenceExt pref) {
		// Shows a checkbox dialog over the entries and works on the list returned by
		// getValueAsList for the current box; the dialog's state lives only in the captured
		// valueList until OK.
		Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: this = "+getClass().getSimpleName()+", key = "+pref.getKey());
		Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: defaultValue = "+pref.getDefaultValue());
		Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: entries = "+Arrays.toString(pref.getEntries()));
		Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: entryValues = "+Arrays.toString(pref.getEntryValues()));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(pref.getTitle());

		final String[] entryValues = pref.getEntryValues();
		// checkedValues is parallel to entryValues, index for index.
		final boolean[] checkedValues = new boolean[entryValues.length];
		final List<String> valueList = pref.getValueAsList(boxId);
		Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: valueList = "+valueList);

		// The "*all*" marker is expanded to every entry value, so all boxes start checked.
		if (valueList.contains("*all*")) {
			valueList.clear();
			valueList.addAll(Arrays.asList(entryValues));
		} //if

		for (int i=0; i<entryValues.length; i++) checkedValues[i] = valueList.contains(entryValues[i]);
		// Each toggle adds or removes that entry's value; added values go to the end, so the
		// stored order follows click order.
		builder.setMultiChoiceItems(pref.getEntries(), checkedValues, (dialog, which, isChecked) -> {
			if (isChecked) {
				valueList.add(entryValues[which]);
			} else {
				valueList.remove(entryValues[which]);
			}
			Log.d("BoxToGoPreferenceFragment.dialogMultiSelectList: valueList = "+valueList);
		});

		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			valueList.remove("*all*");
			String newValue = Tools.implode(valueList, ",");
			// Goes through onPreferenceChange so hooks run and the summary refreshes, then stores
			// explicitly, since this custom dialog bypasses the framework's persistence.
			if (onPreferenceChange(pref, newValue)) {
				Settings.setPreference(context, boxId, pref.getKey(), newValue);
			} //if
		});

		builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	} //dialogMultiSelectList

	/**
	 * Opens the contact-list activity for the given box with the currently stored contacts, an
	 * empty string when unset. On OK it stores the returned "contacts" string and refreshes the
	 * summary without calling onPreferenceChange. The boxId parameter shadows the field, so
	 * callers choose the box explicitly.
	 */
	public void dialogBlackOrWhitelist(int boxId, Preference pref, int infoResId) {
		Log.d("BoxToGoPreferenceFragment.dialogBlackOrWhitelist: preference = "+pref);

		Intent intent = new Intent(context, ContactListDialog.class);
		intent.putExtra("boxid", boxId);
		intent.putExtra("title", pref.getTitle());
		intent.putExtra("message", getString(infoResId));
		intent.putExtra("contacts", Settings.getPreference(context, boxId, pref.getKey(), ""));
		intent.putExtra("preference", pref.getKey());

		activityResultHelper.launch(intent, result -> {
			if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
				String newValue = result.getData().getStringExtra("contacts");
				Settings.setPreference(context, boxId, pref.getKey(), newValue);
				initPreference(pref, newValue);
			} //if
		});

	} //dialogBlackOrWhitelist

}
