/*
 * Shows the parental-control options for one device of a box and turns each button press into a
 * ConnectionService request or a local preference change. onCreate resolves the device entry from
 * the stored child-protection rows, fills a single-choice list with the device's access profiles,
 * and wires the buttons. If no entry is found, it shows a toast and closes with RESULT_CANCELED.
 * The private helpers build service intents from the resolved entry and the launching intent's
 * appWidgetId, then set an OK result that carries an "action" extra for the caller.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ChildProtectionDeviceDialog extends BoxToGoActivity {
    /**
     * The activity itself, kept as a field so the lambdas and helpers can pass it wherever a
     * Context is needed.
     */
    private final Context context = this;

    /**
     * Resolved in onCreate and read by every button handler and by notifyEvents; it stays null
     * only on the path that finishes immediately.
     */
    private ChildProtectionEntry entry = null;


    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Settings.refreshThemeAndLanguage(context);
        Log.d("ChildProtectionDeviceDialog.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_protection_device);

        Intent intent = getIntent();
        final int boxId = intent.getIntExtra("boxid", 0);
        final String deviceOrProfileId = getIntent().getStringExtra("device");
        Log.d("ChildProtectionDeviceDialog.onCreate: boxId = " + boxId + ", deviceId = " + deviceOrProfileId);

        final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), getIntent().getIntExtra("appWidgetId", 0));
        Log.d("ChildProtectionDeviceDialog.onCreate: widgetEntry = " + widgetEntry);
        // Lookup goes by device id first; when that fails and the activity was opened from a
        // widget, the widget's action name is tried as the device title.
        ChildProtectionArray protection = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, ChildProtectionEntry.TYPE_DEVICE);
        entry = protection.findBytDeviceOrProfileId(deviceOrProfileId, ChildProtectionEntry.TYPE_DEVICE);
        if (entry == null && widgetEntry != null) {
            entry = protection.findBytTitle(widgetEntry.getActionName(), ChildProtectionEntry.TYPE_DEVICE);
        }
        Log.d("ChildProtectionDeviceDialog.onCreate: entry = " + entry);

        if (entry != null) {
            final String title = entry.getTitle();
            setTitle(title);

            Log.d("ChildProtectionDeviceDialog.onCreate: entry = " + entry);

            final ListView listView = findViewById(R.id.listView);
            // Both lists are taken one after the other from the same unmodified map, so position i
            // in the displayed names matches key i, and a checked row maps back to its profile key
            // through keyList.
            final List<String> keyList = new ArrayList<>(entry.getProfiles().keySet());
            final List<String> valueList = new ArrayList<>(entry.getProfiles().values());

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, valueList);
            listView.setAdapter(adapter);
            // Preselects the row that holds the entry's current profile key.
            listView.setItemChecked(keyList.indexOf(entry.getProfile()), true);

            // Assign and Edit both read the profile key of whichever row is checked at click time,
            // which may differ from the preselected one.
            findViewById(R.id.buttonAssign).setOnClickListener(view -> {
                final String profile = keyList.get(listView.getCheckedItemPosition());

                Log.d("ChildProtectionDeviceDialog.onCreate.onClick.assign: profile = " + profile);

                setProfile(entry, profile);
                finish();
            });

            findViewById(R.id.buttonEdit).setOnClickListener(view -> {
                final String profile = keyList.get(listView.getCheckedItemPosition());

                Log.d("ChildProtectionDeviceDialog.onCreate.onClick.edit: profile = " + profile);

                // Sends the chosen profile to the service to be loaded, without changing which
                // profile the device is assigned to.
                final Intent it = new Intent(context, ConnectionService.class);
                it.putExtra("action", "loadChildProtectionProfile");
                it.putExtra("boxid", entry.getBoxId());
                it.putExtra("appWidgetId", getIntent().getExtras().getInt("appWidgetId"));
                it.putExtra("profile", profile);

                Main.startService(ChildProtectionDeviceDialog.this, it);
                finish();
            });

            final Button hideButton = findViewById(R.id.buttonHide);
            // The hidden-device list is stored per box; a missing preference starts as an empty
            // list so that the contains, add and remove calls below have a list to work on.
            List<String> hiddenList = Settings.getListPreference(context, boxId, "hiddenChildProtectionDevices", null);
            if (hiddenList == null) {
                hiddenList = new ArrayList<>();
            }
            // The hidden state is captured once here, so each press toggles relative to how the
            // dialog opened: a device that was hidden when the dialog opened is removed from the
            // list, and its button read "unhide".
            final boolean deviceHidden = hiddenList.contains(entry.getDeviceOrProfileId());
            hideButton.setText(deviceHidden ? R.string.unhide : R.string.hide);
            final List<String> hiddenListDest = hiddenList;

            hideButton.setOnClickListener(view -> {
                if (deviceHidden) {
                    hiddenListDest.remove(entry.getDeviceOrProfileId());
                } else {
                    hiddenListDest.add(entry.getDeviceOrProfileId());

                    Toast.makeText(context, R.string.hiddenDevicesHint, Toast.LENGTH_LONG).show();
                }

                // The whole list is written back under the same key, then every child-protection
                // widget is updated and the caller receives a "refresh" result.
                Settings.setPreference(context, entry.getBoxId(), "hiddenChildProtectionDevices", hiddenListDest);

                final Intent result = new Intent();
                result.putExtra("action", "refresh");
                setResult(RESULT_OK, result);

                WidgetProviderChildProtection.updateAll(context);

                finish();
            });

            final Button extendButton = findViewById(R.id.buttonExtend);
            // Extend and Lock use opposite outcomes of the same version check, so exactly one of
            // the two buttons is visible, and each text label follows its button.
            extendButton.setVisibility(BoxInfo.hasMinSubVersion(context, boxId, "07.19") ? View.GONE : View.VISIBLE);
            findViewById(R.id.textViewExtend).setVisibility(extendButton.getVisibility());
            extendButton.setOnClickListener(view -> {
                ticket(entry);
                finish();
            });

            final Button lockButton = findViewById(R.id.buttonLock);
            lockButton.setVisibility(!BoxInfo.hasMinSubVersion(context, boxId, "07.19") ? View.GONE : View.VISIBLE);
            // Both the label and the request come from the current lock state: a locked entry
            // shows "unlock" and sends lock=false.
            lockButton.setText(entry.isLocked() ? R.string.unlock : R.string.lock);
            findViewById(R.id.textViewLock).setVisibility(lockButton.getVisibility());
            lockButton.setOnClickListener(view -> {
                lock(entry, !entry.isLocked());
                finish();
            });

            // Unlike the other buttons, this one leaves the dialog open.
            findViewById(R.id.buttonNotifyEvent).setOnClickListener(view -> notifyEvents(entry));
        } else {
            setResult(RESULT_CANCELED);

            Toast.makeText(context, R.string.deviceNotFound, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens the event notifier on the child-protection tab with three default event definitions
     * for this device. Each carries the title-to-id map of all devices of the box and this
     * device's id as its preset.
     */
    private void notifyEvents(ChildProtectionEntry entry) {
        Log.d("ChildProtectionDeviceDialog.eventNotifier");

        final int boxId = entry.getBoxId();
        final Intent notifierIntent = new Intent(context, EventNotifierActivity.class);
        notifierIntent.putExtra("tab", "childprotection");
        notifierIntent.putExtra("boxid", boxId);

        final ArrayList<Event> defaultEvents = new ArrayList<>();
        // Re-queries the device rows so the map covers every device of the box, not only the entry
        // shown.
        final ChildProtectionArray protectionData = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, ChildProtectionEntry.TYPE_DEVICE);
        final LinkedHashMap<String, String> devices = protectionData.getTitleIdMap();

        Log.d("ChildProtection.ChildProtectionDeviceDialog: devices = " + devices);

        final String deviceOrProfileId = this.entry.getDeviceOrProfileId();

        notifierIntent.putExtra("subTitle", this.entry.getTitle());

        defaultEvents.add(new Event(boxId, 0, "eventChildProtectionAccessProfile", context.getString(R.string.childProtectionEventAccessProfile), devices, deviceOrProfileId));
        defaultEvents.add(new Event(boxId, 3, "eventChildProtectionOnlineTime", context.getString(R.string.childProtectionEventOnlineTime), devices, deviceOrProfileId));
        defaultEvents.add(new Event(boxId, 1, "eventChildProtectionOnlineTimePercent", context.getString(R.string.childProtectionEventOnlineTimePercent), devices, deviceOrProfileId));

        notifierIntent.putParcelableArrayListExtra("data", defaultEvents);
        context.startActivity(notifierIntent);
    }

    private void lock(ChildProtectionEntry entry, boolean lock) {
        final int appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        Log.d("ChildProtectionDeviceDialog.lock: entry = " + entry + ", widgetId = " + appWidgetId);

        final Intent it = new Intent(context, ConnectionService.class);
        it.putExtra("action", "lockDevice");
        it.putExtra("boxid", entry.getBoxId());
        // The single device id is sent as a one-element array under "devices".
        it.putExtra("devices", new String[]{entry.getDeviceOrProfileId()});
        it.putExtra("lock", lock);
        it.putExtra("appWidgetId", appWidgetId);

        Main.startService(ChildProtectionDeviceDialog.this, it);

        // Each service helper ends by setting the same OK result with a "startRefreshAnimation"
        // action.
        final Intent result = new Intent();
        result.putExtra("action", "startRefreshAnimation");
        setResult(RESULT_OK, result);
    }

    /**
     * Requests a ticket for this device's id; it is reached through the Extend button, which is
     * visible only on boxes that fail the minimum sub-version check.
     */
    private void ticket(ChildProtectionEntry entry) {
        final int appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        Log.d("ChildProtectionDeviceDialog.ticket: entry = " + entry + ", widgetId = " + appWidgetId);

        final Intent it = new Intent(context, ConnectionService.class);
        it.putExtra("action", "childProtectionTicket");
        it.putExtra("boxid", entry.getBoxId());
        it.putExtra("device", entry.getDeviceOrProfileId());
        it.putExtra("appWidgetId", appWidgetId);

        Main.startService(ChildProtectionDeviceDialog.this, it);

        final Intent result = new Intent();
        result.putExtra("action", "startRefreshAnimation");
        setResult(RESULT_OK, result);
    }

    private void setProfile(ChildProtectionEntry entry, String profile) {
        final int appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        Log.d("ChildProtectionDeviceDialog.setProfile: entry = " + entry + ", profile = " + profile + ", widgetId = " + appWidgetId);

        final Intent it = new Intent(context, ConnectionService.class);
        it.putExtra("action", "setChildProtectionProfile");
        it.putExtra("boxid", entry.getBoxId());

        // Wraps the single device-to-profile pairing in a map, which is sent as the "deviceMap"
        // extra.
        final HashMap<String, String> deviceMap = new HashMap<>();
        deviceMap.put(entry.getDeviceOrProfileId(), profile);

        it.putExtra("deviceMap", deviceMap);
        it.putExtra("appWidgetId", appWidgetId);

        Main.startService(ChildProtectionDeviceDialog.this, it);

        final Intent result = new Intent();
        result.putExtra("action", "startRefreshAnimation");
        setResult(RESULT_OK, result);
    }
}
