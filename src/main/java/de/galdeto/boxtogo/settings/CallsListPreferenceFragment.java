/*
 * Builds the call-list settings screen for one box and keeps dependent preferences in step as
 * values change. Change callbacks handle purchase and permission flows, and can return false so
 * the pending value is not passed to the superclass. Results from the launched activity or
 * permission request later set the checkbox themselves. initPreference writes summaries and
 * enabled states from stored settings and the optional new value, then defers to the superclass.
 * Click handling opens dialogs or system screens, and their callbacks re-run initPreference so
 * summaries show the saved values.
 */
package de.galdeto.boxtogo.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ListPreferenceExt;
import de.galdeto.boxtogo.views.MultiSelectListPreferenceExt;

import java.util.Arrays;

public class CallsListPreferenceFragment extends BoxToGoPreferenceFragment {

    @Override
    protected int getTitle() {
	return R.string.callslist;
    }

    @Override
    protected int getPreferencesResId() {
	// Picks the preference XML by edition, so full and free builds can show different sets of
	// keys.
	return Tools.isFull() ? R.xml.preferences_callslist : R.xml.preferences_callslist_free;
    }

    @Override
    protected boolean onStringPreferenceChange(final Preference preference, final String oldValue, final String newValue, final boolean valueChanged) {
	// Only an actual ringtone change is mirrored into the misc database, as column "string3" of
	// this box's settings widget record; the base handling still runs afterwards.
	if (preference.getKey().equals("ringtone") && valueChanged) {
	    final ContentValues values = new ContentValues();
	    values.put("string3", newValue);
	    MiscDatabase.getInstance().updateSettingsWidget(context, context.getContentResolver(), boxId, 9, 3, values);
	}
	return super.onStringPreferenceChange(preference, oldValue, newValue, valueChanged);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
	Log.d("CallsListPreferenceFragment.onPreferenceChange: key = " + preference.getKey());
	return super.onPreferenceChange(preference, newValue);
    }

    @Override
    protected boolean onBooleanPreferenceChange(final Preference preference, final boolean oldValue, final boolean newValue, final boolean valueChanged) {
	final String key = preference.getKey();
	Log.d("CallsListPreferenceFragment.onBooleanPreferenceChange: key = " + preference.getKey() + ", oldValue = " + oldValue + ", newValue = " + newValue + ", hasChanged = " + valueChanged);

	//@formatter:off
	if (key.equals("voiceMessagesToText") && !oldValue && newValue && !InApp.isSubcribed(context, "voice_messages_to_text")) {
	    // Enabling voice-to-text without a subscription opens the purchase screen with the product
	    // key and the dialog texts as extras.
	    final Intent intent = new Intent(context, InApp.class)
		    .putExtra("action", "buy")
		    .putExtra("sku", "voice_messages_to_text")
		    .putExtra("title", getString(R.string.voiceMessagesToTextTitle))
		    .putExtra("message", getString(R.string.voiceMessagesToTextMessage))
		    .putExtra("subMessage", getString(R.string.voiceMessagesToTextSubMessage));
	    // The checkbox is checked only when the purchase activity returns RESULT_OK, so a
	    // cancelled purchase leaves it off.
	    activityResultHelper.launch(intent, result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
		    ((CheckBoxPreference) findPreference("voiceMessagesToText")).setChecked(true);
		}
	    });

	    // Returns false without calling the superclass, so the pending true value is not handed
	    // on; the callback above is the only path that turns the option on.
	    return false;
	//@formatter:on
	} else if (key.equals("notification")) {
	    boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
	    Log.d("CallsListPreferenceFragment.onBooleanPreferenceChange.notification: notificationsEnabled = " + notificationsEnabled + ", shouldShowRequestPermissionRationale = "
		    + ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.POST_NOTIFICATIONS));

	    if (valueChanged) {
		// No runtime request is needed below API 33, when switching off, or when notifications are
		// already allowed; the dependent options follow the new value and the call-list
		// notification is refreshed.
		if (Build.VERSION.SDK_INT < 33 || !newValue || notificationsEnabled) {
		    updateNotificationPreferences(newValue);
		    CallsList.notification(context, boxId, true);
		} else {
		    Log.d("CallsListPreferenceFragment.onBooleanPreferenceChange.notification.requestPermissions");
		    // Otherwise POST_NOTIFICATIONS is requested, and the grant result alone decides the
		    // checkbox, the notification refresh and the dependent options.
		    permissionResultHelper.launch(Manifest.permission.POST_NOTIFICATIONS, result -> {
			final CheckBoxPreference pref = (CheckBoxPreference) findPreference("notification");
			pref.setChecked(result);
			CallsList.notification(context, boxId, result);
			initPreference(pref, result);
		    });
		    // Returns false while the request is pending; the callback sets the final state.
		    return false;
		}
	    }
	}

	// Runs for any changed key, including a "notification" change that was allowed above and fell
	// through, but it matches only the permanent notification option.
	if (key.equals("permanentnotification") && valueChanged) {
	    CallsList.notification(context, boxId, true);
	}

	return super.onBooleanPreferenceChange(preference, oldValue, newValue, valueChanged);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
	final String key = preference.getKey();
	Log.d("CallsListPreferenceFragment.onPreferenceClick: key = " + key);

	// For "intervalcallslist", substring(8) yields "callslist" as the list tag for the interval
	// dialog.
	if (key.equals("intervalcallslist")) {
	    //@formatter:off
	    Settings.dialogListsInterval(context, boxId, key.substring(8), new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(final Message msg) {
		    // After the dialog saves, both the interval summary and the notification options are
		    // recomputed, because an interval of "0,0" disables the notification options.
		    initPreference(preference, null);
		    initPreference(findPreference("notification"), null);
		}
	    });
	    //@formatter:on
	    return true;
	} else if (key.equals("notificationSettings")) {
	    // Opens the system notification settings page for this app's package.
	    final Intent intent = new Intent();
	    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
	    startActivity(intent);
	    return true;
	} else if (key.equals("period")) {
	    dialogPeriod(preference);
	    return true;
	} else if (key.equals("notificationblacklist")) {
	    dialogBlackOrWhitelist(boxId, preference, R.string.notificationBlacklistSummary);
	    return true;
	}

	return super.onPreferenceClick(preference);
    }

    /**
     * Parses "from-to" hours, e.g. "8-20" gives {8, 20}; null or any text not of the form
     * digits-dash-digits keeps the default {0, 24}.
     */
    public static int[] getTimeFromAndTo(final String periodString) {
	final int[] value = {0,24};

	if (periodString != null && periodString.matches("[0-9]+-[0-9]+")) {
	    value[0] = Integer.parseInt(periodString.split("-")[0]);
	    value[1] = Integer.parseInt(periodString.split("-")[1]);
	}

	return value;
    }

    private void dialogPeriod(final Preference preference) {
	// A local mutable holder, because the picker lambdas below can capture only effectively final
	// variables.
	class Value { int from, to; }
	final Value value = new Value();

	final int[] periodInt = getTimeFromAndTo(Settings.getPreference(context, boxId, preference.getKey()));
	value.from = periodInt[0];
	value.to = periodInt[1];

	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle(preference.getTitle());
	final View layout = LayoutInflater.from(context).inflate(R.layout.time_period_picker, null);
	builder.setView(layout);

	final NumberPicker number1 = layout.findViewById(R.id.timeFrom);
	number1.setMaxValue(0);
	number1.setMaxValue(23);
	number1.setValue(value.from);

	final NumberPicker number2 = layout.findViewById(R.id.timeTo);
	// The end picker runs 1 to 24, so 24 stands for the end of the day and matches the default end
	// hour.
	number2.setMinValue(1);
	number2.setMaxValue(24);
	number2.setValue(value.to);

	// The listeners keep the holder in step with the pickers, so OK saves what is currently shown.
	number1.setOnValueChangedListener((picker,oldVal,newVal)->value.from = newVal);
	number2.setOnValueChangedListener((picker,oldVal,newVal)->value.to = newVal);

	builder.setPositiveButton(R.string.ok, (builderdialog,which)->{
	    // Saves the hours joined by a dash, e.g. 8 and 20 become "8-20", which getTimeFromAndTo
	    // reads back; Cancel saves nothing.
	    final String newValue = value.from+"-"+value.to;
	    Settings.setPreference(context, boxId, preference.getKey(), newValue);
	    initPreference(preference, newValue);
	});

	builder.setNegativeButton(R.string.cancel, null);
	builder.show();
    }

    @Override
    protected void initPreference(final Preference preference, final Object newValue) {
	final String key = preference.getKey();
	Log.d("CallsListPreferenceFragment.initPreference: key = " + key + ", value = " + newValue);

	if (key.equals("intervalcallslist")) {
	    final String preferenceTag = key.substring(8);
	    final String intervalValue = Settings.getPreference(context, boxId, key);

	    if (Tools.isNotEmpty(intervalValue)) {
		// The stored interval is "first,second". The first value pairs with the "_wifi"
		// refresh-at-start flag and the second with the "_mobile" flag. Both must be numeric to
		// build a summary.
		String[] intervalLoggedOut = intervalValue.split(",");
		if (intervalLoggedOut.length > 1 && Tools.isNumeric(intervalLoggedOut[0]) && Tools.isNumeric(intervalLoggedOut[1])) {
		    final long intervalLong = Long.parseLong(intervalLoggedOut[0]);
		    final long intervalLoggedOutLong = Long.parseLong(intervalLoggedOut[1]);

		    //@formatter:off
		    final int entriesId = R.array.intervalEntriesCallslist;
		    final int entryValuesId = R.array.intervalEntryValuesCallslist;
		    //@formatter:on

		    final CharSequence[] entries = getResources().getTextArray(entriesId);
		    final CharSequence[] entriesValues = getResources().getTextArray(entryValuesId);

		    // Each value is looked up among the entry values so the matching display entry can be
		    // used; if either is not listed, the summary is left unchanged.
		    final int interval = Arrays.asList(entriesValues).indexOf(intervalLoggedOut[0]);
		    final int intervalLoggedOutPos = Arrays.asList(entriesValues).indexOf(intervalLoggedOut[1]);

		    if (interval >= 0 && intervalLoggedOutPos >= 0) {
			final boolean refreshAtStart = Settings.getPreference(context, boxId, "refreshatstart_" + preferenceTag + "_wifi", false);
			final boolean refreshAtStartLoggedOut = Settings.getPreference(context, boxId, "refreshatstart_" + preferenceTag + "_mobile", false);

			// A value above 0 with refresh-at-start shows the entry plus a bullet and the refresh
			// text. Exactly 0 with refresh shows only the refresh text, and otherwise the plain
			// entry is shown. For example, "15,0" with only the wifi flag set gives the entry for
			// 15 with the refresh suffix, then the entry for 0.
			final String summary = (intervalLong > 0 && refreshAtStart) ? entries[interval] + " \u2022 " + getString(R.string.refreshAtStartSummary)
				: (intervalLong == 0 && refreshAtStart) ? getString(R.string.refreshAtStartSummaryCap) : entries[interval].toString();
			final String summaryLoggedOut = (intervalLoggedOutLong > 0 && refreshAtStartLoggedOut) ? entries[intervalLoggedOutPos] + " \u2022 " + getString(R.string.refreshAtStartSummary)
				: (intervalLoggedOutLong == 0 && refreshAtStartLoggedOut ? getString(R.string.refreshAtStartSummaryCap) : entries[intervalLoggedOutPos].toString());

			preference.setSummary(getString(R.string.listsIntervalSummary, summary, summaryLoggedOut));
		    }
		}
	    }
	} else if (key.equals("loadMessages")) {
	    // The new value is used when given, else the list's stored value. Voice-to-text stays
	    // enabled only when the parsed count is above 0.
	    final int loadMessages = Integer.parseInt(newValue == null ? ((ListPreferenceExt)preference).getValue() : newValue.toString());
	    final Preference voiceMessagesToText = findPreference("voiceMessagesToText");
	    voiceMessagesToText.setEnabled(loadMessages > 0);
	    super.initPreference(preference, newValue);
	    // Returns early because the superclass was already called just above.
	    return;
	} else if (key.equals("voiceMessagesToText")) {
	    final CheckBoxPreference pref = (CheckBoxPreference)preference;
	    // Without a subscription the option is forced off, whatever was stored.
	    if (!InApp.isSubcribed(context, "voice_messages_to_text")) {
		pref.setChecked(false);
	    }
	} else if (key.equals("notification")) {
	    final CheckBoxPreference pref = (CheckBoxPreference) preference;

	    final boolean checked = (newValue == null ? pref.isChecked() : (boolean) newValue);
	    final String intervalValue = Settings.getPreference(context, boxId, "intervalcallslist");
	    final boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

	    // When the system blocks notifications the checkbox is cleared, and the dependent options
	    // are enabled only if it is checked, allowed, and the interval is not "0,0".
	    if (!notificationsEnabled) {
		pref.setChecked(false);
	    }

	    updateNotificationPreferences(checked && notificationsEnabled && !intervalValue.equals("0,0"));

	    // The summary gains a second paragraph explaining that notifications are off in the
	    // system.
	    preference.setSummary(Html.fromHtml(getString(R.string.notificationSummary) + (!notificationsEnabled ? "<br><br>" + getString(R.string.notificationsAreDisabled) : "")));
	} else if (key.equals("period")) {
	    final int[] periodInt = getTimeFromAndTo( (newValue == null ? Settings.getPreference(context, boxId, key) : newValue.toString()) );
	    preference.setSummary(getResources().getString(R.string.periodSummary, periodInt[0], periodInt[1]));
	} else if (key.equals("notificationdevices")) {
	    // The box's own phone numbers serve as both labels and stored values; with none found, the
	    // device selection is disabled.
	    CharSequence[] notificationDevices = CallsListDatabase.getInstance().ownPhonenumbersArray(getActivity(), boxId);
	    Log.d("CallsListPreferenceFragment.initPreference: key = " + key + ", boxId = " + boxId + ", notificationDevices = " + Tools.implode(notificationDevices, ","));
	    final MultiSelectListPreferenceExt preferenceExt = (MultiSelectListPreferenceExt)preference;
	    if (notificationDevices != null && notificationDevices.length > 0) {
		preferenceExt.setEntries(notificationDevices);
		preferenceExt.setEntryValues(notificationDevices);
	    } else {
		preferenceExt.setEnabled(false);
	    }
	} else if (key.equals("notificationblacklist")) {
	    final String value = Settings.getPreference(context, boxId, key, "");
	    final ContactList contacts = new ContactList(value);
	    // The summary lists up to 10 contact names or numbers from the stored value, with the
	    // fallback text passed for the empty case.
	    preference.setSummary(contacts.getNamesOrPhonenumbers(10, true, getString(R.string.notificationBlacklistSummary)));
	}

	super.initPreference(preference, newValue);
    }

    private void setEnabled(final String key, final boolean enabled) {
	// Keys missing from the current preference screen are skipped, so the same list works for both
	// preference XMLs.
	if (findPreference(key) != null) {
	    findPreference(key).setEnabled(enabled);
	}
    }

    /**
     * Turns every option that depends on call notifications on or off together.
     */
    private void updateNotificationPreferences(final boolean enabled) {
	Log.d("CallsListPreferenceFragment.updateNotificationPreferences: enabled = " + enabled);

	setEnabled("permanentnotification", enabled);
	setEnabled("notificationSettings", enabled);
	setEnabled("ringtone", enabled);
	setEnabled("ringtoneStandard", enabled);
	setEnabled("lights", enabled);
	setEnabled("vibrate", enabled);
	setEnabled("notificationspeech", enabled);
	setEnabled("period", enabled);
	setEnabled("weekdays", enabled);
	setEnabled("notificationcalltypes", enabled);
	setEnabled("notificationdevices", enabled);
	setEnabled("notificationunknown", enabled);
	setEnabled("notificationblacklist", enabled);
    }
}
