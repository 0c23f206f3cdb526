/*
 * Preference screen for one box's call monitor, identified by boxId. It reacts to switch, checkbox
 * and text changes by requesting runtime permissions, starting, stopping or restarting the
 * CallMonitor service, and storing values via Settings. The change hooks and initPreference are
 * entered from BoxToGoPreferenceFragment and end in its versions. Where a hook returns false, this
 * class sets the checked state or text and stores it itself, either in a permission callback, in a
 * dialog, or right away.
 */
package de.galdeto.boxtogo.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.MultiSelectListPreferenceExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallMonitorPreferenceFragment extends BoxToGoPreferenceFragment {

    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_callmonitor;
    }

    @Override
    public String getHeader() {
        // This header string is also passed to Settings.dialogWebHelp as the help section.
        return "header_callmonitor";
    }

    @Override
    protected int getTitle() {
        return R.string.callMonitorTitle;
    }

    @Override
    protected boolean onBooleanPreferenceChange(final Preference preference, boolean oldValue, boolean newValue, boolean newSet) {
        final String key = preference.getKey();
        // The callmonitor switch acts only when newSet is true; otherwise control goes straight to
        // the base class.
        if (key.equals("callmonitor")) {
            if (newSet) {
                if (newValue) {
                    // Collects the permissions still missing: READ_PHONE_STATE always, and
                    // POST_NOTIFICATIONS on Android 13 and later when notifications are off for
                    // the app.
                    List<String> neededPermissions = new ArrayList<>();

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                        if (!notificationManagerCompat.areNotificationsEnabled()) {
                            neededPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }

                    if (!neededPermissions.isEmpty()) {
                        // Once the request returns, granted is true when READ_PHONE_STATE is now
                        // held or POST_NOTIFICATIONS was granted. The switch, the stored setting
                        // and the summary are all set to that one value.
                        permissionsResultHelper.launch(Tools.stringListToArray(neededPermissions), result -> {
                            boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                                    == PackageManager.PERMISSION_GRANTED
                                    || Boolean.TRUE.equals(result.get(Manifest.permission.POST_NOTIFICATIONS));
                            if (granted) {
                                CallMonitor.startCallMonitorService(context, boxId);
                            }
                            SwitchPreference callMonitorPreference = (SwitchPreference) findPreference("callmonitor");
                            callMonitorPreference.setChecked(granted);
                            Settings.setPreference(context, boxId, "callmonitor", granted);
                            initPreference(callMonitorPreference, granted);
                        });
                        // Rejects the immediate change, since the callback above decides the
                        // switch's state.
                        return false;
                    } else {
                        CallMonitor.startCallMonitorService(context, boxId);
                        return true;
                    }
                } else {
                    // Turning this box off stops its service, then restarts the service for at
                    // most one other box: the first whose own callmonitor setting is on.
                    CallMonitor.stopCallMonitorService(context, boxId);
                    // Starte ggf. andere Boxen
                    for (int id : BoxChoose.getBoxIdSet(context)) {
                        if (id != boxId) {
                            if (Settings.getPreference(context, id, "callmonitor", false)) {
                                CallMonitor.restartCallMonitorService(context, id);
                                break;
                            }
                        }
                    }
                    return true;
                }
            }
        } else if (key.equals("callmonitornotification")) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            // Only on Android 13 and later, and only when the checkbox is being turned on while
            // notifications are off, is permission requested. The checkbox then follows the
            // result; every other case falls through to the base class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (newValue && newSet && !areNotificationsEnabled) {
                    permissionResultHelper.launch(Manifest.permission.POST_NOTIFICATIONS, result -> {
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("callmonitornotification");
                        checkBoxPreference.setChecked(result);
                        Settings.setPreference(context, boxId, "callmonitornotification", result);
                        initPreference(checkBoxPreference, result);
                    });
                    return false;
                }
            }
        } else if (key.equals("callmonitortogo")) {
            // Off-to-on returns false, so the checkbox becomes checked only through the dialog's
            // activate button. On-to-off resets the call monitor address to "fritz.box" and
            // restarts the service.
            if (!oldValue && newValue) {
                dialogCallMonitorToGo((CheckBoxPreference) preference);
                return false;
            } else if (!newValue && oldValue) {
                EditTextPreference callMonitorBaseUrlPreference = (EditTextPreference) findPreference("callmonitorbaseurl");
                callMonitorBaseUrlPreference.setText("fritz.box");
                callMonitorBaseUrlPreference.setSummary("fritz.box");
                CallMonitor.restartCallMonitorService(context, boxId);
            }
        }

        return super.onBooleanPreferenceChange(preference, oldValue, newValue, newSet);
    }

    /**
     * The dialog has no negative button, so dismissing it leaves the checkbox unchecked and the
     * address unchanged.
     */
    private void dialogCallMonitorToGo(CheckBoxPreference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.callMonitorToGoTitle);
        builder.setMessage(R.string.callMonitorToGoHint);
        builder.setPositiveButton(R.string.activate,
                (dialog, which) -> {
                    // Copies the box's general "baseurl" setting, without its protocol, into the
                    // call monitor address before restarting the service.
                    String baseUrl = Connection.removeProtocol(Settings.getPreference(context, boxId, "baseurl", ""));
                    EditTextPreference callMonitorBaseUrlPreference = (EditTextPreference) findPreference("callmonitorbaseurl");
                    callMonitorBaseUrlPreference.setText(baseUrl);
                    callMonitorBaseUrlPreference.setSummary(baseUrl);
                    preference.setChecked(true);
                    CallMonitor.restartCallMonitorService(context, boxId);
                });
        builder.setNeutralButton(R.string.info,
                (dialogInterface, i) -> Settings.dialogWebHelp(context, preference.getTitle().toString(), getHeader(), preference.getKey()));
        builder.show();
    }


    @Override
    protected boolean onStringPreferenceChange(Preference preference, String oldValue, String newValue, boolean newSet) {
        final String key = preference.getKey();
        Log.d("CallMonitorPreferenceFragment.onStringPreferenceChange: key = " + preference.getKey()
                + ", oldValue = " + oldValue
                + ", newValue = " + newValue
                + ", hasChanged = " + newSet);
        if (key.equals("callmonitorbaseurl")) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // The protocol is stripped before storing. The value is saved and shown here, and
            // false is returned, so the stored form is always the stripped one.
            newValue = Connection.removeProtocol(newValue);
            Settings.setPreference(context, boxId, key, newValue);
            editTextPreference.setText(newValue);
            if (newSet) {
                CallMonitor.restartCallMonitorService(context, boxId);
            }
            initPreference(key, newValue);
            return false;
        } else if (key.equals("callmonitorport")) {
            // A port change restarts the service only when newSet is true; the value itself is
            // left to the base class via the true result.
            if (newSet) {
                CallMonitor.restartCallMonitorService(context, boxId);
            }
            return true;
        } else if (key.equals("callmonitorringtone")) {
            // A new ringtone is also copied into column "string3" of a widget settings row through
            // MiscDatabase, and then handled by the base class.
            if (newSet) {
                ContentValues values = new ContentValues();
                values.put("string3", newValue.toString());
                MiscDatabase.getInstance().updateSettingsWidget(context, context.getContentResolver(), boxId,
                        9, 7, values);
            }
        }

        return super.onStringPreferenceChange(preference, oldValue, newValue, newSet);
    }

    /**
     * Ringtone and vibrate stay enabled only while both flags are false. newNoticication is true
     * on Android 10 and later unless timeout is -2. For example, on Android 10 timeout 30 disables
     * both, while timeout -2 with notification off keeps them enabled. Below Android 10, only the
     * notification flag decides.
     */
    private void enableNotification(int timeout, boolean notification) {
        boolean enabled;
        boolean newNoticication = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (timeout != -2);
        enabled = !notification && !newNoticication;
        findPreference("callmonitorringtone").setEnabled(enabled);
        findPreference("callmonitorvibrate").setEnabled(enabled);
    }

    @Override
    protected void initPreferences() {
        super.initPreferences();

        // Device labels become the entries and device keys the stored values. With no stored
        // "phonedevices" map, the list is disabled.
        MultiSelectListPreferenceExt preference = findPreference("callmonitordevices");
        SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();
        Map<String, String> values = settingsDatabase.getStringStringMap(getActivity().getContentResolver(), boxId, "phonedevices", null);
        if (values != null && !values.isEmpty()) {
            preference.setEntries(values.values().toArray(new CharSequence[0]));
            preference.setEntryValues(values.keySet().toArray(new CharSequence[0]));
            initPreference(preference, null);
        } else {
            preference.setEnabled(false);
        }
    }

    @Override
    protected void initPreference(Preference preference, Object value) {
        String key = preference.getKey();
        Log.d("CallMonitorPreferenceFragment.initPreference: key = " + key);
        // Appends a notice to the summary when the system has notifications turned off for the
        // app.
        if (key.equals("callmonitor")) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            preference.setSummary(Html.fromHtml(getString(R.string.callmonitorActivationSummary)
                    + (areNotificationsEnabled ? "" : "<br><br>" + getString(R.string.notificationsAreDisabled))));
        }
        if (key.equals("callmonitortimeout")) {
            // A null value means the stored setting is read instead. The stored timeout must parse
            // as an integer, or parseInt throws.
            int timeout = Integer.parseInt(value == null ? Settings.getPreference(context, boxId, "callmonitortimeout") : value.toString());
            enableNotification(timeout, Settings.getBoolPreference(context, boxId, "callmonitornotification"));
        }
        if (key.equals("callmonitornotification")) {
            int timeout = Integer.parseInt(Settings.getPreference(context, boxId, "callmonitortimeout"));
            // Uses the new checkbox value when given, so the enabled states match the change
            // before it is saved.
            enableNotification(timeout, value == null ? Settings.getBoolPreference(context, boxId, "callmonitornotification") : (boolean) value);
        } else if (key.equals("callmonitorblacklist")) {
            // The summary is built by ContactList from the stored blacklist string.
            preference.setSummary(
                    new ContactList(Settings.getPreference(context, boxId, key, ""))
                            .getNamesOrPhonenumbers(10, true,
                                    getString(R.string.callmonitorBlacklistSummary)));
        }
        super.initPreference(preference, value);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Opens the system notification settings for this app's package. NEW_TASK is added to the
        // intent before it is started.
        if (key.equals("notificationSettings")) {
            Intent settings = new Intent();
            settings.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settings.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            startActivity(settings);
            return true;
        } else if (key.equals("callmonitorblacklist")) {
            dialogBlackOrWhitelist(boxId, preference, R.string.callmonitorBlacklistSummary);
            return true;
        }
        return super.onPreferenceClick(preference);
    }
}
