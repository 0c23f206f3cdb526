/*
 * Builds the call-through settings screen: it fills the dial-helper phone list from device data
 * stored per box, and drives the system integration switch through permission and role requests.
 * When "Refresh" is picked in the device list, a background thread reads the devices from the box
 * and stores them. A main-looper Handler then rebuilds the list or shows an error. Turning
 * integration on never saves directly: a consent dialog asks for missing permissions and then the
 * call-redirection role, and the result callbacks set the switch afterwards. Clicks on the PIN and
 * the black/white lists open their dialogs.
 */
package de.galdeto.boxtogo.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.services.IntegrationService;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class CallthroughPreferenceFragment extends BoxToGoPreferenceFragment {
    /**
     * Sentinel entry values mixed into the dial-helper list next to the stored device keys. As
     * strings in a TreeMap they sort among themselves as -1, -2, -3. The refresh value is caught
     * in onStringPreferenceChange and is never stored as a selection.
     */
    public static final String DIAL_HELPER_PHONE_DEVICE_REFRESH = "-1";
    public static final String DIAL_HELPER_PHONE_DEVICE_ALWAYS_ASK = "-2";
    public static final String DIAL_HELPER_PHONE_DEVICE_LIKE_FRITZBOX = "-3";
    
    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_callthrough;
    }

    @Override
    protected int getTitle() {
        return R.string.callthroughTitle;
    }

    @Override
    protected void initPreference(Preference preference, Object newValue) {
        // The key decides which setup runs; keys not matched here get only the base-class handling
        // at the end.
        String key = preference.getKey();
        
        if (key.equals("dialhelperphonedevice")) {
            ListPreference listPreference = (ListPreference) preference;
            
            // Firmware below 05.00 has no dial helper, so both dial-helper settings are greyed out
            // instead of filled.
            if (BoxInfo.hasMinSubVersion(context, boxId, "05.00")) {
                SortedMap<String, String> values = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), boxId, "dialhelperphonedevices", null);
    
                // With no stored devices, the list holds only the Refresh entry, so the user's
                // first pick fetches the devices from the box.
                if (values != null && !values.isEmpty()) {
                    values.put(DIAL_HELPER_PHONE_DEVICE_REFRESH, context.getString(R.string.dialhelperPhoneDeviceRefresh));
                    values.put(DIAL_HELPER_PHONE_DEVICE_ALWAYS_ASK, context.getString(R.string.dialhelperPhoneDeviceAlwaysAsk));
                    values.put(DIAL_HELPER_PHONE_DEVICE_LIKE_FRITZBOX, context.getString(R.string.dialhelperPhoneDeviceLikeFritzbox));
                } else {
                    values = new TreeMap<>();
                    values.put(DIAL_HELPER_PHONE_DEVICE_REFRESH, context.getString(R.string.dialhelperPhoneDeviceRefresh));
                }
    
                // values() and keySet() walk the same map in the same key order, so each label
                // stays paired with its entry value.
                listPreference.setEntries(values.values().toArray(new CharSequence[0]));
                listPreference.setEntryValues(values.keySet().toArray(new CharSequence[0]));
            } else {
                // Box older than 05.00 -> dial helper disabled
                findPreference("dialhelperphonedevice").setEnabled(false);
                findPreference("dialhelperprefix").setEnabled(false);
            }
        } else if (key.equals("integration")) {
            SwitchPreference checkBoxPreference = (SwitchPreference) preference;
            
            // RoleManager and the call-redirection role need Android 10 (API 29), so older devices
            // get a disabled, unchecked switch with an explanatory summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                boolean callRedirectionAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION);
                boolean callPhonePermissionGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                boolean postNotificationsPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled();
                
                // The switch can be used only if the role exists, and it shows as on only when the
                // role is held, CALL_PHONE is granted and notifications are enabled. If any one is
                // missing it reads off.
                checkBoxPreference.setEnabled(callRedirectionAvailable);
                checkBoxPreference.setChecked(roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) && callPhonePermissionGranted && postNotificationsPermissionGranted);
            } else {
                checkBoxPreference.setChecked(false);
                checkBoxPreference.setEnabled(false);
                checkBoxPreference.setSummary(R.string.android10Needed);
            }
        } else if (key.equals("callthroughwhitelist")) {
            // Each list is stored as a string setting per box. It is parsed into a ContactList
            // only to render the summary text.
            ContactList whitelistContactList = new ContactList(Settings.getPreference(context, boxId, key, ""));
            preference.setSummary(whitelistContactList.getNamesOrPhonenumbers(10, true, getString(R.string.callthroughWhitelistSummary)));
        } else if (key.equals("callthroughblacklist")) {
            ContactList blacklistContactList = new ContactList(Settings.getPreference(context, boxId, key, ""));
            preference.setSummary(blacklistContactList.getNamesOrPhonenumbers(10, true, getString(R.string.callthroughBlacklistSummary)));
        }
        
        super.initPreference(preference, newValue);
    }

    @Override
    protected boolean onStringPreferenceChange(Preference preference, String oldValue, String newValue, boolean changed) {
        String key = preference.getKey();
        
        if (key.equals("dialhelperphonedevice")) {
            // Returning false rejects the Refresh pick, so the previously selected device stays
            // stored while the list reloads in the background.
            if (newValue.equals(DIAL_HELPER_PHONE_DEVICE_REFRESH)) {
                // Refresh: READ all phone devices, don't SAVE the new value here
                refreshDialHelperPhoneDevices();
                
                return false;
            }
        }
        
        return super.onStringPreferenceChange(preference, oldValue, newValue, changed);
    }

    private void refreshDialHelperPhoneDevices() {
        Log.d("CallthroughPreferenceFragment.refreshDialHelperPhoneDevices: boxId = " + boxId);
        
        // The progress dialog is indeterminate and cancelable. Cancelling it only hides it; the
        // background read still runs and still reports to the handler.
        ProgressDialog dialog = ProgressDialog.show(context, getString(R.string.dialhelperphonedevicetitle), getString(R.string.waitfordialhelperphonedevices), true, true);

        // Runs on the main looper so dialogs and preference updates happen on the UI thread. A
        // message with an "errormessage" entry shows an error; any other message counts as
        // success.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                String errorMessage = message.getData().getString("errormessage");
                String stackTrace = message.getData().getString("stacktrace");
                
                try {
                    // Dismiss is guarded because the dialog may already be cancelled or detached
                    // by the time the result arrives.
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            
                if (Tools.isNotEmpty(errorMessage)) {
                    Tools.dialogError(context, "CallthroughPreferenceFragment.refreshDialHelperPhoneDevices", R.string.dialhelperphonedevicetitle, errorMessage, stackTrace);
                } else {
                    // Re-runs the list setup, which now reads the device map that the background
                    // thread just stored.
                    initPreference("dialhelperphonedevice", null);
                }
            }
        };

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The box connection and read run off the UI thread; any exception is logged
                    // and passed to the handler as an error message.
                    Connection c = Connection.connectionHelper(context, boxId, R.string.dialhelperphonedevicetitle);
                    SortedMap<String, String> phoneDevices = c.readDialHelperPhoneDevices();

                    // An empty or null result is reported as an error rather than stored, so the
                    // previously saved device map is never replaced by an empty one.
                    if (phoneDevices != null && !phoneDevices.isEmpty()) {
                        SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), boxId, "dialhelperphonedevices", phoneDevices);

                        // This message carries no data, so the handler takes the success branch
                        // and rebuilds the list.
                        handler.sendEmptyMessage(0);
                    } else {
                        Tools.sendMessage(handler, "errormessage", "no devices found");
                    }
                } catch (Exception e) {
                    Log.w("CallthroughPreferenceFragment.refreshDialHelperPhoneDevices", e);
                    Tools.sendMessage(handler, e);
                }
            }
        };

        splashThread.start();
    }

    @Override
    protected boolean onBooleanPreferenceChange(Preference preference, boolean oldValue, boolean newValue, boolean changed) {
        String key = preference.getKey();
        
        // Integration needs special handling only on Android 10+. Older versions disable the
        // switch in initPreference, so a change there falls through to the base class.
        if (key.equals("integration") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            boolean callRedirectionAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION);
            boolean roleHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
            
            // Switching on returns false to keep the switch off until permissions and the role are
            // in place; the async callbacks check it later.
            if (!oldValue && newValue) {
                // If the system offers no call-redirection role, there is nothing to request, so
                // the switch stays off.
                if (!callRedirectionAvailable) {
                    // can't set it here, if it's not AVAILABLE
                    return false;
                } else {
                    boolean callPhonePermissionGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                    boolean postNotificationsPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled();
    
                    Log.d("CallthroughPreferenceFragment.onBooleanPreferenceChange.integration: callPhoneGranted = " + callPhonePermissionGranted + ", postNotificationsGranted = " + postNotificationsPermissionGranted + ", roleHeld = " + roleHeld);
    
                    // Only the permissions that are still missing are collected.
                    // POST_NOTIFICATIONS is requested when notifications are disabled, judged by
                    // areNotificationsEnabled rather than a permission check.
                    List<String> permissions = new ArrayList<>();
    
                    if (!callPhonePermissionGranted) {
                        permissions.add(Manifest.permission.CALL_PHONE);
                    }
                    if (!postNotificationsPermissionGranted) {
                        permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                    }
    
                    // When everything is already in place the change is saved normally; otherwise
                    // the consent dialog starts the request chain.
                    if (permissions.isEmpty() && roleHeld)
                        return super.onBooleanPreferenceChange(preference, oldValue, newValue, changed);
                    else
                        dialogIntegrationPermission(permissions, roleHeld);

                    // Hole die Permissions erstmal, bevor Role Controller aufgerufen wird. Erst dann wird hier erneut die [X] Integration gesetzt
                    return false;
                }
            } else if (oldValue && !newValue && callRedirectionAvailable && roleHeld) {
                // Turning off while the role is held only disables the IntegrationService
                // component; the role itself stays held. Returning true stores the off state.
                changeCallRedirection(false);
                return true;
            } else {
                // Covers the remaining cases, for example switching off when the role is not held
                // or the role is unavailable.
                return super.onBooleanPreferenceChange(preference, oldValue, newValue, changed);
            }
        }

        return super.onBooleanPreferenceChange(preference, oldValue, newValue, changed);
    }

    /**
     * The dialog can't be dismissed by tapping outside, so the user must agree or deny. Deny has
     * no listener, which leaves the switch off because the change was already rejected.
     */
    private void dialogIntegrationPermission(List<String> permissions, boolean roleHeld) {
        Log.d("CallthroughPreferenceFragment.dialogIntegrationPermission");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.integrationPermissionTitle);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.integration_permission_hint, null));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.iAgree, (dialog, which) -> {
            // Permissions come first. Their result callback then asks for the role if it is
            // missing, or, if the role is already held, ticks the switch once both permissions are
            // in place.
            if (!permissions.isEmpty()) {
                // Request missing permissions first, then the role if it is not held yet
                permissionsResultHelper.launch(Tools.stringListToArray(permissions), map -> {
                    RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                    boolean roleHeldInner = roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
                    
                    if (!roleHeldInner)
                        changeCallRedirection(true);
                    else {
                        boolean callPhonePermissionGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                        boolean postNotificationsPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled();
                
                        Log.d("CallthroughPreferenceFragment.dialogIntegrationPermission.onRequestPermissionsResult: callPhoneGranted = " + callPhonePermissionGranted + ", postNotificationsGranted = " + postNotificationsPermissionGranted);
                
                        if (callPhonePermissionGranted && postNotificationsPermissionGranted) {
                            ((SwitchPreference) findPreference("integration")).setChecked(true);
                        }
                    }
                });
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !roleHeld)
                changeCallRedirection(true);
        });
        // A null listener just closes the dialog; nothing else is requested.
        builder.setNegativeButton(R.string.deny, null);
        builder.show();
    }

    /**
     * Enables or disables the IntegrationService component. When enabling, it also launches the
     * system prompt for the call-redirection role.
     */
    private void changeCallRedirection(boolean enable) {
        Log.d("CallthroughPreferenceFragment.changeCallRedirection: enable = " + enable);

        // The component is switched before the role prompt, so it stays enabled even if the user
        // later declines the role.
        Tools.enableComponent(context, IntegrationService.class, enable);
        
        if (enable) {
            // Only when enabling: request the call redirection role
            RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
            // The switch mirrors whether the role is actually held after the prompt. Declining
            // leaves it unchecked, and granting checks it.
            activityResultHelper.launch(intent, result -> {
                boolean roleHeldInner = roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
        
                ((SwitchPreference) findPreference("integration")).setChecked(roleHeldInner);
            });
        }
    }

    /**
     * @noinspection SameReturnValue
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        
        // Every handled key returns true to mark the click consumed; any other key goes to the
        // base class.
        if (key.equals("callthroughpin")) {
            Settings.dialogPassword(context, boxId, preference, R.layout.callthrough_pin_dialog, null);

            return true;
        }
        
        if (key.equals("callthroughblacklist")) {
            // Both list dialogs take the summary string resource so the summary text can be built
            // the same way as in initPreference.
            dialogBlackOrWhitelist(0, preference, R.string.callthroughBlacklistSummary);

            return true;
        }
        
        if (key.equals("callthroughwhitelist")) {
            dialogBlackOrWhitelist(boxId, preference, R.string.callthroughWhitelistSummary);
            
            return true;
        }

        return super.onPreferenceClick(preference);
    }
}
