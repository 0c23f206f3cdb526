package de.galdeto.boxtogo.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.netmonitor.NetMonitorArray;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class ConnectionTools {

    /**
     * Every method here reads this static field, so it must be set before any of them runs.
     */
    private static Context context;

    /**
     * Notes come from comparing the new state with the old one. A notification is shown only when
     * there are notes, and duplicates are removed first.
     */
    private void eventNotifierNetMonitor(final int boxId, NetMonitorArray oldArray, NetMonitorArray newArray) {
        EventList eventList = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);
        EventNoteList noteList = newArray.eventArrived(context, eventList, oldArray);
        Log.d("ConnectionTools.eventNotifierNetMonitor: eventList = " + noteList);
        if (!noteList.isEmpty()) {
            // The box name is prefixed only when more than one box is configured.
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.netMonitor);
            EventNotifierActivity.notify(context, boxId, "netmonitor",
                    R.drawable.ic_tab_net_monitor,
                    title, noteList.removeDuplicates());
        }
    }

    private void eventNotifierChildProtection(final int boxId, ChildProtectionArray oldArray, ChildProtectionArray newArray) {
        EventList eventList = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);
        EventNoteList noteList = newArray.eventArrived(context, eventList, oldArray);
        Log.d("ConnectionTools.eventNotifierChildProtection: eventList = " + noteList);
        if (!noteList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.childProtection);
            EventNotifierActivity.notify(context, boxId, "childprotection",
                    R.drawable.ic_tab_child_protection,
                    title, noteList.removeDuplicates());
        }
    }

    private void refreshCallslist(final int boxId, final boolean manual, final int widgetId, final String tag) {
        Log.d("ConnectionTools.refreshCallslist: boxId = " + boxId + ", manual = " + manual + ", widgetId = " + widgetId + ", tag = " + tag);
        // Network and database work run off the caller's thread, and results come back only
        // through refreshHandler.
        new Thread() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                bundle.putInt("boxid", boxId);
                bundle.putBoolean("manual", manual);
                bundle.putString("tag", tag);
                bundle.putInt("appWidgetId", widgetId);
                try {
                    String callslist;
                    final Connection connection = Connection.connectionHelper(context, boxId, "ConnectionService.refreshCallslist");
                    final String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
                    final String areaCode = Settings.getPreference(context, boxId, "areacode", "");
                    long timeStamp = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "callslisttimestamp", 0L);
                    Log.d("ConnectionTools.refreshCallslist: timestamp = " + timeStamp);
                    CallsListEntry latestNotOngoing = CallsListDatabase.getInstance().latestNotOngoing(context.getContentResolver(), boxId);
                    Log.d("ConnectionTools.refreshCallslist: latestNotOngoing = " + latestNotOngoing);
                    final CallsListEntry latestWithEmptyPath = CallsListDatabase.getInstance().latestWithEmptyPath(context.getContentResolver(), boxId);
                    Log.d("ConnectionTools.refreshCallslist: latestWithEmptyPath = " + latestWithEmptyPath);
                    // If the newest entry still lacking a path is older than the newest finished
                    // call, the fetch window starts from it instead, so that entry is fetched
                    // again and its path can be filled in.
                    if (latestWithEmptyPath != null && latestWithEmptyPath.getTime() != null && latestNotOngoing != null && latestNotOngoing.getTime() != null && latestWithEmptyPath.getTime().before(latestNotOngoing.getTime())) {
                        latestNotOngoing = latestWithEmptyPath;
                    }
                    Log.d("ConnectionTools.refreshCallslist: latest = " + latestNotOngoing);
                    CallsListArray currentCallslist;
                    // This check must stay ahead of the 05.04 branch, because a 6360 on 05.25 also
                    // meets that minimum and would otherwise use the SOAP reader.
                    if (BoxInfo.isModel(context, boxId, "6360") && BoxInfo.isSubVersion(context, boxId, "05.25")) {
                        callslist = connection.readCallslistExt();
                        if (Settings.getPreference(context, "logs", false)) {
                            Tools.writeStringToSD(context, boxId, context.getString(R.string.debugcallslistfilename), callslist);
                        }
                        currentCallslist = new CallsListArray(context, boxId, callslist, null);
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.04")) {
                        // Both stay -1 when the database holds no matching entry.
                        long days = -1;
                        int offset = -1;
                        if (latestNotOngoing != null) {
                            // Whole days elapsed, rounded down, plus one, so the partial day is
                            // covered. For example, an entry 36 hours old gives 129600000 /
                            // 86400000 = 1, so 2 days are requested.
                            days = (Calendar.getInstance().getTimeInMillis() - latestNotOngoing.getTime().getTimeInMillis()) / 86400000;
                            days += 1;
                            offset = latestNotOngoing.getCallId() - 1;
                        }
                        long millis = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastrefreshcallslist", 0L);
                        long diff = Calendar.getInstance().getTimeInMillis() - millis;
                        Log.d("ConnectionTools.refreshCallslist: lastRefresh.diff = " + diff);
                        // the last refresh is less than 30 seconds ago: fetch without offset
                        if (diff < 30000) {
                            offset = -1;
                        }
                        callslist = connection.readCallsListSoap(days, offset, timeStamp);
                        if (Settings.getPreference(context, "logs", false)) {
                            Tools.writeStringToSD(context, boxId, context.getString(R.string.debugCallslistExtFilename), callslist);
                        }
                        currentCallslist = new CallsListArray(context, boxId, callslist, null);
                    } else {
                        callslist = connection.readCallslist();
                        if (Settings.getPreference(context, "logs", false)) {
                            Tools.writeStringToSD(context, boxId, context.getString(R.string.debugcallslistfilename), callslist);
                        }
                        currentCallslist = new CallsListArray(context, boxId, callslist);
                    }
                    // The timestamp is left unchanged when the box returned nothing.
                    boolean started = Tools.isNotEmpty(callslist);
                    if (started) {
                        if (callslist.contains("<timestamp>")) {
                            long newTimestamp = Tools.matchLong(callslist, "<timestamp>(\\d+)</timestamp>", 0L);
                            Log.d("ConnectionTools.refreshCallslist: newTimestamp = " + newTimestamp);
                            if (newTimestamp > 0) {
                                boolean update = false;
                                // With no stored timestamp, the new one is stored only if the list
                                // has entries. A changed timestamp stores 0 rather than the new
                                // value, so the next refresh runs with 0. An equal one stores
                                // nothing.
                                if (timeStamp == 0 && !currentCallslist.isEmpty()) {
                                    update = true;
                                } else if (newTimestamp != timeStamp) {
                                    update = true;
                                    newTimestamp = 0;
                                }
                                if (update) {
                                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "callslisttimestamp", newTimestamp);
                                }
                            }
                        }
                    }
                    // This is written on every run that gets this far, even with an empty
                    // response. It feeds the 30-second check above.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshcallslist", Calendar.getInstance().getTimeInMillis());
                    if (!currentCallslist.isEmpty()) {
                        final CallsListArray withPath = currentCallslist.filterWithNonEmptyPath();
                        Log.d("ConnectionTools.refreshCallslist: withPath = " + withPath);
                        if (!withPath.isEmpty()) {
                            CallsListDatabase.getInstance().updatePaths(context.getContentResolver(), boxId, withPath);
                            CallsListDatabase.getInstance().updatePathRefreshed(context.getContentResolver(), boxId, withPath.latest(), 180000L);
                        }
                    }
                    final CallsListArray newest = CallsListDatabase.getInstance().loadNewest(context.getContentResolver(), boxId, 10);
                    // Only the 10 newest stored entries are compared, and a null result leaves
                    // "count" unset in the bundle.
                    final CallsListArray difference = currentCallslist.difference(newest);
                    Log.d("ConnectionTools.refreshCallslist: difference = " + difference);
                    if (difference != null) {
                        if (!currentCallslist.isEmpty() && !difference.isEmpty()) {
                            CallsListArray filtered = difference.filterTypes(Settings.getPreference(context, boxId, "notificationcalltypes"));
                            Log.d("ConnectionTools.refreshCallslist: filtered.types = " + filtered);
                            String devices = Settings.getPreference(context, boxId, "notificationdevices", "");
                            if (Tools.isNotEmpty(devices)) {
                                filtered = filtered.filterDevices(devices);
                            }
                            Log.d("ConnectionTools.refreshCallslist: filtered.devices = " + filtered);
                            // The filtered list only sets the reported count. The whole difference
                            // is still saved, marked and looked up.
                            int countFiltered = filtered.size();
                            bundle.putInt("count", filtered.size());
                            CallsListArray callMonitorEntries = CallsListDatabase.getInstance().loadCallMonitor(context.getContentResolver(), boxId);
                            Log.d("ConnectionTools.refreshCallslist: callMonitorEntries = " + callMonitorEntries);
                            difference.setUnreadOrRemoveFromList(callMonitorEntries, countryCode, areaCode, false, false);
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 9);
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 11);
                            // This count is taken after types 9 and 11 are deleted and before
                            // saving, so it excludes this refresh's entries. When it is 0,
                            // messages are not loaded below.
                            int countBeforeSaving = CallsListDatabase.getInstance().count(context.getContentResolver(), boxId);
                            Log.d("ConnectionTools.refreshCallslist: countBeforeSaving = " + countBeforeSaving);
                            CallsListDatabase.getInstance().save(context.getContentResolver(), boxId, difference);
                            // This runs after the save, so type-8 entries just saved from the
                            // difference are removed as well.
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 8);
                            // A non-numeric value throws NumberFormatException, which is caught
                            // below and reported as an error. A value of 0 or less disables
                            // trimming.
                            int maxEntries = Integer.parseInt(Settings.getPreference(context, boxId, "maxentries", "0"));
                            if (maxEntries > 0) {
                                CallsListDatabase.getInstance().trim(context.getContentResolver(), boxId, maxEntries);
                            }
                            // On a manual refresh everything is marked read and notified, after
                            // the new entries are saved.
                            if (manual) {
                                CallsListDatabase.getInstance().setAllReadAndNotified(context.getContentResolver(), boxId);
                            }
                            if (Tools.isFull()) {
                                int loadMessages = Integer.parseInt(Settings.getPreference(context, boxId, "loadMessages"));
                                boolean wifiConnected = NetworkUtils.isWiFiOrEthernetConnected(context);
                                // 2: always, 1: only with WiFi or Ethernet
                                if ((loadMessages == 2 || (loadMessages == 1 && wifiConnected)) && countBeforeSaving > 0) {
                                    // Message loading runs on its own thread so it does not delay
                                    // the lookup and the result message. Exceptions there are not
                                    // caught by the surrounding try.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            final Set<Integer> types = new HashSet<>();
                                            types.add(5);
                                            types.add(6);
                                            types.add(7);
                                            final CallsListArray callslist = loadMessages(boxId, difference.filterTypes(types), manual);
                                            if (Settings.getBoolPreference(context, boxId, "voiceMessagesToText") && InApp.isSubcribed(context, "voice_messages_to_text")) {
                                                // Only type-5 entries returned by loadMessages are
                                                // converted, and only if the preference is on and
                                                // the subscription is active.
                                                convertVoiceMessageToTextGoogle(boxId, callslist.filterType(5), manual);
                                            }
                                        }
                                    }.start();
                                }
                            }
                            int sources = Constants.LOOKUP_SOURCE_DATABASE + Constants.LOOKUP_SOURCE_PHONEBOOK + Constants.LOOKUP_SOURCE_CONTACTS + Constants.LOOKUP_SOURCE_REVERSE;
                            lookup(boxId, tag, difference.getPhonenumberListForLookup(), countFiltered, sources);
                        } else {
                            bundle.putInt("count", 0);
                        }
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshCallslist", e);
                    bundle.putString("errormessage", e.getMessage());
                    bundle.putString("stacktrace", Tools.stackTraceToString(e));
                }
                // The message is always sent. On success it carries "count" when known, and on
                // failure it carries the error and stack trace. Boxid, manual, tag and appWidgetId
                // are present in both cases.
                Message msg = new Message();
                msg.setData(bundle);
                refreshHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The refresh is handed to ConnectionService as a "smarthome" action, with the ain passed
     * under "id".
     */
    private void refreshSmartHome(int boxId, long ain, int appWidgetId) {
        Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "smarthome");
        intent.putExtra("boxid", boxId);
        intent.putExtra("id", ain);
        intent.putExtra("appWidgetId", appWidgetId);
        Main.startService(context, intent);
    }
}
