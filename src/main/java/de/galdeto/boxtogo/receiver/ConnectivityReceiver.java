/*
 * Reacts to connectivity broadcasts by comparing the active network type with the type stored last
 * time under box id 0. Work happens only when the type changes. Each box's "sid" is emptied, and
 * call monitors are restarted or stopped depending on whether the new type counts as online. When
 * online, a calls-list refresh is started through ConnectionService for every box whose interval
 * for that network has elapsed. The title refresh broadcast goes out on every call, changed or
 * not, and any exception is logged and swallowed.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

import java.util.Iterator;
import java.util.Set;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Used when there is no active network, and also as the default when no type has been stored
     * yet. A first broadcast without a network therefore counts as unchanged.
     */
    private final int TYPE_NO_CONNECTION = -1;
    /**
     * These two literal codes are used only as log labels in netInfoTypeToString.
     */
    private final int TYPE_DUMMY = 8;
    private final int TYPE_ETHERNET = 9;
    private final int TYPE_BLUETOOTH = 7;

    /**
     * Turns a network type code into a name for the log; any code not listed becomes "UNKNOWN".
     */
    private String netInfoTypeToString(int netInfoType) {
        switch (netInfoType) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "TYPE_BLUETOOTH";
            case ConnectivityManager.TYPE_MOBILE:
                return "TYPE_MOBILE";
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "TYPE_MOBILE_DUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "TYPE_MOBILE_HIPRI";
            case ConnectivityManager.TYPE_MOBILE_MMS:
                return "TYPE_MOBILE_MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "TYPE_MOBILE_SUPL";
            case TYPE_NO_CONNECTION:
                return "TYPE_NO_CONNECTION";
            case ConnectivityManager.TYPE_WIFI:
                return "TYPE_WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "TYPE_WIMAX";
            case TYPE_ETHERNET:
                return "TYPE_ETHERNET";
            case TYPE_DUMMY:
                return "TYPE_DUMMY";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();
            ContentResolver contentResolver = context.getContentResolver();
            // The last seen type is kept under box id 0, shared across all boxes rather than
            // stored per box.
            int oldNetInfoType = settingsDatabase.getInt(contentResolver, 0, "oldnetinfotype", TYPE_NO_CONNECTION);
            int newNetInfoType = networkInfo != null ? networkInfo.getType() : TYPE_NO_CONNECTION;

            Log.d("ConnectivityReceiver.onReceive: newNetInfoType = " + netInfoTypeToString(newNetInfoType));

            // Example: wifi followed by wifi does nothing here, while wifi followed by mobile runs
            // all the steps below.
            if (newNetInfoType != oldNetInfoType) {
                SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "oldnetinfotype", newNetInfoType);

                Log.d("ConnectivityReceiver.onReceive: Connectivity has changed from " + netInfoTypeToString(oldNetInfoType) + " to " + netInfoTypeToString(newNetInfoType));

                Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);

                for (Iterator<Integer> iterator = boxIdSet.iterator(); iterator.hasNext(); ) {
                    // Every box's "sid" is emptied on each type change, whether the new network is
                    // online or not.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), iterator.next(), "sid", "");
                }

                if (isOnline(newNetInfoType)) { // Internet nutzbar...
                    for (Iterator<Integer> iterator = boxIdSet.iterator(); iterator.hasNext(); ) {
                        int boxId = iterator.next();

                        boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);

                        if (callMonitor) {
                            CallMonitor.restartCallMonitorService(context, boxId);
                        }
                    }
                } else {
                    // Offline types such as TYPE_NO_CONNECTION or Bluetooth stop the call monitors
                    // instead of restarting them.
                    for (Iterator<Integer> iterator = boxIdSet.iterator(); iterator.hasNext(); ) {
                        int boxId = iterator.next();

                        boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);

                        if (callMonitor) {
                            CallMonitor.stopCallMonitorService(context, boxId);
                        }
                    }
                }

                if (isOnline(newNetInfoType)) { // Internet nutzbar...
                    for (Iterator<Integer> iterator = boxIdSet.iterator(); iterator.hasNext(); ) {
                        int boxId = iterator.next();

                        // The preference holds "wifi,mobile" intervals in milliseconds. For
                        // example, "900000,0" refreshes on wifi after 15 minutes and never on
                        // mobile.
                        String[] intervalsCallslist = Settings.getPreference(context, boxId, "intervalcallslist").split(",");

                        long intervalWifiCallslist = Long.parseLong(intervalsCallslist[0]);
                        long intervalMobileCallslist = Long.parseLong(intervalsCallslist[1]);

                        // With no recorded refresh, the default -1 makes the difference larger
                        // than the current time, so any positive interval is treated as elapsed.
                        long lastRefreshCallslist = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastrefreshcallslist", -1);

                        long diffCallslist = System.currentTimeMillis() - lastRefreshCallslist;

                        // && binds tighter than ||, so each network's test is checked as a whole.
                        // Only plain TYPE_WIFI or TYPE_MOBILE can trigger a refresh; other online
                        // types restart monitors but never refresh. Example: wifi with interval
                        // 900000 and diff 1200000 gives true, while a diff of 600000 gives false.
                        boolean onlineCallslist = newNetInfoType == ConnectivityManager.TYPE_WIFI && intervalWifiCallslist > 0 && diffCallslist > intervalWifiCallslist || newNetInfoType == ConnectivityManager.TYPE_MOBILE && intervalMobileCallslist > 0 && diffCallslist > intervalMobileCallslist;

                        Log.d("ConnectivityReceiver.onReceive: newNetInfoType = " + netInfoTypeToString(newNetInfoType) + ", boxId = " + boxId + ", intervalWifi = " + intervalWifiCallslist + " (" + (intervalWifiCallslist / 60000) + " min), intervalMobile = " + intervalMobileCallslist + " (" + (intervalMobileCallslist / 60000) + " min), diff = " + diffCallslist + " (" + (diffCallslist / 60000) + " min), doRefresh = " + onlineCallslist);

                        if (onlineCallslist) {
                            // The extras use the same keys that the alarm intents carry ("action",
                            // "boxid", "interval", "iswifi"), so ConnectionService receives
                            // requests of the same shape.
                            Intent serviceIntent = new Intent(context, ConnectionService.class);
                            serviceIntent.putExtra("action", "callslist");
                            serviceIntent.putExtra("boxid", boxId);
                            serviceIntent.putExtra("interval", newNetInfoType == ConnectivityManager.TYPE_WIFI ? intervalWifiCallslist : intervalMobileCallslist);
                            serviceIntent.putExtra("iswifi", newNetInfoType == ConnectivityManager.TYPE_WIFI);
                            serviceIntent.putExtra("ismobile", newNetInfoType == ConnectivityManager.TYPE_MOBILE);

                            Main.startForegroundService(context, serviceIntent);
                        }
                    }
                }
            }

            context.sendBroadcast(new Intent("de.galdeto.boxtogo.Main.UPDATE").putExtra("action", "refreshtitle"));
        } catch (Exception exception) {
            Log.w("ConnectivityReceiver.onReceive", exception);
        }
    }

    /**
     * Decides which types count as usable internet; Bluetooth, the literal dummy code,
     * TYPE_NO_CONNECTION and any unlisted code return false.
     */
    private boolean isOnline(int newNetInfoType) {
        switch (newNetInfoType) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            default:
                return false;
        }
    }
}
