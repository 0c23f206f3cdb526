package de.galdeto.boxtogo.services;
import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wakeonlan.WakeOnLan;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.wlan.WlanGuestState;
import de.galdeto.boxtogo.wlan.WlanState;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Runs the box requests on background threads and turns their results into database updates,
 * widget refreshes, broadcasts and event notifications. Every method reads the shared static
 * context, so it has to be set before any of them is called.
 */
public class ConnectionTools {

    /**
     * Static and read from worker threads without synchronisation. It must be assigned before the
     * first job starts.
     */
    private static Context context;

    /**
     * Pushes guest WLAN settings to the box, then reads the page back and keeps the new state only
     * if it parses as set. If no guest state is cached for boxId, no thread is started and nothing
     * is sent.
     */
    private void setWlanGuest(final int boxId, final int widgetId, final String tag, final int mode, final String ssid, final String wpaKey, final int activateGuestAccess, final int downTimeValue) {
        // The key is masked in the log; only whether it is null shows.
        Log.d("ConnectionTools.setWlanGuest: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", mode = " + mode + ", ssid = " + ssid + ", wpaKey = " + (wpaKey != null ? "***" : null) + ", activateGuestAccess = " + activateGuestAccess + ", downTimeValue = " + downTimeValue);

        final WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);

        Log.d("ConnectionTools.setWlanGuest: state = " + wlanGuestState);

        final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

        if (wlanGuestState != null) {
            new Thread() {
                public void run() {
                    try {
                        Connection connection = Connection.connectionHelper(context, boxId, R.string.wlanGuestTitle);

                        if (widgetEntry != null) {
                            // Progress is started only for a known widget, but stopProgress
                            // further down is called unconditionally.
                            WidgetProvider.startProgress(context, widgetId);
                        }

                        startRefreshAnimation("de.galdeto.boxtogo.Wlan.UPDATE");

                        HashMap<String, String> parametersMultipart = new HashMap<>();

                        // The newest firmware check must come first, because a 07.19 box also
                        // passes the 06.98 check. Only this branch adds apActive, apActiveScnd,
                        // encryptionAsNumber and isOWEEnabled.
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
                            parametersMultipart.put("activeNexusClient", String.valueOf(wlanGuestState.isActiveNexusClient()));
                            parametersMultipart.put("autoUpdate", wlanGuestState.isAutoUpdate() ? "1" : "0");
                            parametersMultipart.put("boxType", wlanGuestState.getBoxType());
                            // Only activateGuestAccess == 1 means on; 0 or any other value sends
                            // off and 0.
                            parametersMultipart.put("guestAccessActive", activateGuestAccess == 1 ? "on" : "off");
                            parametersMultipart.put("guestAccessType", String.valueOf(wlanGuestState.getMode()));
                            parametersMultipart.put("guestGroupAccess", wlanGuestState.isGroupAccess() ? "1" : "0");
                            parametersMultipart.put("hideRepAutoUpdate", String.valueOf(wlanGuestState.isHideRepAutoUpdate()));
                            parametersMultipart.put("isEnabled", activateGuestAccess == 1 ? "1" : "0");
                            parametersMultipart.put("apActive", activateGuestAccess == 1 ? "1" : "0");
                            parametersMultipart.put("apActiveScnd", activateGuestAccess == 1 ? "1" : "0");
                            parametersMultipart.put("isIpClient", String.valueOf(wlanGuestState.isIpClient()));
                            parametersMultipart.put("isMaster", String.valueOf(wlanGuestState.isMaster()));
                            parametersMultipart.put("isolated", wlanGuestState.isUserIsolation() ? "1" : "0");
                            // Any downTimeValue of 0 or less turns the timeout off. The same value
                            // is still sent as timeout and timeoutTime.
                            parametersMultipart.put("isTimeoutActive", downTimeValue > 0 ? "1" : "0");
                            parametersMultipart.put("lPEnabled", wlanGuestState.isUntrusted() ? "1" : "0");
                            parametersMultipart.put("lPImg", wlanGuestState.islPImg() ? "1" : "0");
                            parametersMultipart.put("lPRedirect", wlanGuestState.isPortalRedirectEnabled() ? "1" : "0");
                            parametersMultipart.put("lPRedirectUrl", wlanGuestState.getPortalRredirectUrl());
                            parametersMultipart.put("lPReguire", wlanGuestState.isShowLawText() ? "1" : "0");
                            parametersMultipart.put("lPTxt", wlanGuestState.getCaptiveText());
                            // mode comes from the caller, while guestAccessType repeats the cached
                            // mode.
                            parametersMultipart.put("mode", String.valueOf(mode));
                            parametersMultipart.put("notification", wlanGuestState.isPushService() ? "1" : "0");
                            parametersMultipart.put("page", "wGuest");
                            parametersMultipart.put("psk", wpaKey);
                            parametersMultipart.put("showGuest", String.valueOf(wlanGuestState.isShowGuest()));
                            parametersMultipart.put("ssid", ssid);
                            parametersMultipart.put("timeout", String.valueOf(downTimeValue));
                            parametersMultipart.put("timeoutNoForcedOff", wlanGuestState.isDisconnectGuestAccess() ? "1" : "0");
                            parametersMultipart.put("timeoutTime", String.valueOf(downTimeValue));
                            // A cached mode of 1 is sent as 3; any other mode is sent as 8.
                            parametersMultipart.put("encryptionAsNumber", String.valueOf((wlanGuestState.getMode()==1 ? 3 : 8)));
                            parametersMultipart.put("isOWEEnabled", String.valueOf(wlanGuestState.getOweEnabled()));
                        } else if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
                            parametersMultipart.put("activeNexusClient", String.valueOf(wlanGuestState.isActiveNexusClient()));
                            parametersMultipart.put("autoUpdate", wlanGuestState.isAutoUpdate() ? "1" : "0");
                            parametersMultipart.put("boxType", wlanGuestState.getBoxType());
                            parametersMultipart.put("guestAccessActive", activateGuestAccess == 1 ? "on" : "off");
                            parametersMultipart.put("guestAccessType", String.valueOf(wlanGuestState.getMode()));
                            parametersMultipart.put("guestGroupAccess", wlanGuestState.isGroupAccess() ? "1" : "0");
                            parametersMultipart.put("hideRepAutoUpdate", String.valueOf(wlanGuestState.isHideRepAutoUpdate()));
                            parametersMultipart.put("isEnabled", activateGuestAccess == 1 ? "1" : "0");
                            parametersMultipart.put("isIpClient", String.valueOf(wlanGuestState.isIpClient()));
                            parametersMultipart.put("isMaster", String.valueOf(wlanGuestState.isMaster()));
                            parametersMultipart.put("isolated", wlanGuestState.isUserIsolation() ? "1" : "0");
                            parametersMultipart.put("isTimeoutActive", downTimeValue > 0 ? "1" : "0");
                            parametersMultipart.put("lPEnabled", wlanGuestState.isUntrusted() ? "1" : "0");
                            parametersMultipart.put("lPImg", wlanGuestState.islPImg() ? "1" : "0");
                            parametersMultipart.put("lPRedirect", wlanGuestState.isPortalRedirectEnabled() ? "1" : "0");
                            parametersMultipart.put("lPRedirectUrl", wlanGuestState.getPortalRredirectUrl());
                            parametersMultipart.put("lPReguire", wlanGuestState.isShowLawText() ? "1" : "0");
                            parametersMultipart.put("lPTxt", wlanGuestState.getCaptiveText());
                            parametersMultipart.put("mode", String.valueOf(mode));
                            parametersMultipart.put("notification", wlanGuestState.isPushService() ? "1" : "0");
                            parametersMultipart.put("page", "wGuest");
                            parametersMultipart.put("psk", wpaKey);
                            parametersMultipart.put("showGuest", String.valueOf(wlanGuestState.isShowGuest()));
                            parametersMultipart.put("ssid", ssid);
                            parametersMultipart.put("timeout", String.valueOf(downTimeValue));
                            parametersMultipart.put("timeoutNoForcedOff", wlanGuestState.isDisconnectGuestAccess() ? "1" : "0");
                            parametersMultipart.put("timeoutTime", String.valueOf(downTimeValue));
                        } else {
                            // On older firmware the fields are added only when activating.
                            // Deactivating posts btnSave alone.
                            if (activateGuestAccess == 1) {
                                parametersMultipart.put("activate_guest_access", "on");

                                // The timeout fields are sent only when downTimeValue > 0, and
                                // disconnect_guest_access only together with them.
                                if (downTimeValue > 0) {
                                    parametersMultipart.put("down_time_activ", "on");
                                    parametersMultipart.put("down_time_value", String.valueOf(downTimeValue));
                                    if (wlanGuestState.isDisconnectGuestAccess()) {
                                        parametersMultipart.put("disconnect_guest_access", "on");
                                    }
                                }
                                parametersMultipart.put("guest_ssid", ssid);

                                // This version check uses the box id stored in the cached state,
                                // not the boxId argument.
                                if (BoxInfo.hasMinSubVersion(context, wlanGuestState.getBoxId(), "05.58", "26386")) {
                                    parametersMultipart.put("sec_mode", String.valueOf(wlanGuestState.getWpaModus()));
                                    parametersMultipart.put("wpa_key", wpaKey);
                                    if (wlanGuestState.isPushService()) {
                                        parametersMultipart.put("push_service", "on");
                                    }
                                    if (wlanGuestState.isGroupAccess()) {
                                        parametersMultipart.put("group_access", "on");
                                    }
                                    if (wlanGuestState.isUserIsolation()) {
                                        parametersMultipart.put("user_isolation", "on");
                                    }

                                    if (wlanGuestState.isUntrusted()) {
                                        parametersMultipart.put("untrusted", "on");
                                    }
                                    if (wlanGuestState.isShowLawText()) {
                                        parametersMultipart.put("showlawtext", "on");   //Auflagentext anzeigen
                                    }
                                    parametersMultipart.put("captivetext", wlanGuestState.getCaptiveText());
                                    if (wlanGuestState.isPortalRedirectEnabled()) {
                                        parametersMultipart.put("portal_redirect_enabled", "on");    //Portal-Umleitung aktiv
                                    }
                                    parametersMultipart.put("portal_redirect_url", wlanGuestState.getPortalRredirectUrl());
                                } else {
                                    parametersMultipart.put("wlan_security", String.valueOf(wlanGuestState.getWlanSecurity()));
                                    parametersMultipart.put("wpa_modus", String.valueOf(wlanGuestState.getWpaModus()));

                                    // The key from the caller is sent only when the cached
                                    // wlanSecurity is 0. Otherwise the cached key is sent back
                                    // unchanged.
                                    if (wlanGuestState.getWlanSecurity() == 0) {
                                        parametersMultipart.put("wpa_key", wpaKey);
                                    } else {
                                        parametersMultipart.put("wpa_key", wlanGuestState.getWpaKey());
                                    }
                                }
                            }

                            // Added on every older firmware post, whether activating or not.
                            parametersMultipart.put("btnSave", "");
                        }

                        // For these boxes the parameters are posted to data.lua with apply before
                        // the read below. On 06.98 and newer firmware this is the only request
                        // that carries the settings.
                        if (BoxInfo.has0635ButNot7360(context, wlanGuestState.getBoxId())) {
                            parametersMultipart.put("apply", "");
                            connection.postWithSidToString("/data.lua", parametersMultipart);
                        }

                        final String content;

                        // On 06.98 and newer firmware this only reloads the guest page. On older
                        // firmware the post both saves the settings and returns the page.
                        if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
                            content = connection.postWithSidToString("/data.lua", "page", "wGuest");
                        } else {
                            content = connection.postWithSidToString("/wlan/guest_access.lua", parametersMultipart, "UTF-8");
                        }

                        // The state is parsed from the box response, not from the values sent, so
                        // the check below reflects what the box accepted.
                        final WlanGuestState newWlanGuestState = new WlanGuestState(context, wlanGuestState.getBoxId(), content);

                        Log.d("ConnectionTools.setWlanGuest: wlanGuestState = " + newWlanGuestState);

                        stopRefreshAnimation("de.galdeto.boxtogo.Wlan.UPDATE");

                        WidgetProvider.stopProgress(context, widgetId);

                        // 0 is treated as a failed set and goes to the error path. 1 is reported
                        // as activated; any other non-zero value is reported as deactivated.
                        if (newWlanGuestState.getActivateGuestAccess() != 0) {
                            MiscDatabase.getInstance().updateWlanGuest(context.getContentResolver(), wlanGuestState.getBoxId(), newWlanGuestState);
                            // The refresh time is stored only after the new state has been saved.
                            SettingsDatabase.getInstance().put(context.getContentResolver(), wlanGuestState.getBoxId(), "lastrefreshwlan", Calendar.getInstance().getTimeInMillis());

                            WidgetProvider.updateAll(context, 3);

                            // Toasts are shown only for shortcut widgets. Normal widgets and views
                            // get the update broadcast instead.
                            if (widgetEntry != null && widgetEntry.isShortcut()) {
                                toast(context.getString(newWlanGuestState.getActivateGuestAccess() == 1 ? R.string.wlanGuestActivated : R.string.wlanGuestDeactivated, 1));
                            }

                            updateView("de.galdeto.boxtogo.Wlan.UPDATE");
                        } else {
                            throw new BoxToGoException("ConnectionTools.setWlanGuest", context.getString(R.string.wlanGuestSetError));
                        }
                    } catch (Exception e) {
                        if (widgetEntry != null && widgetEntry.isShortcut()) {
                            toast(e);
                        }

                        Log.w("ConnectionTools.setWlanGuest", e);

                        sendErrorMessage("de.galdeto.boxtogo.Wlan.UPDATE", boxId, e, "ConnectionTools.setWlanGuest");
                    }

                    // Reached after success and after failure, so the tag is always released once
                    // the thread has started.
                    finishJob(tag);
                }
            }.start();
        }
    }

    /**
     * Reads the home network list, stores it and refreshes views and widgets. A manual refresh
     * skips event notifications.
     */
    private void refreshWakeOnLan(final int boxId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshWakeOnLan: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wakeOnLan);

                    final String content = connection.readHomenet();

                    // The raw response is written to storage only when the logs preference is on.
                    if (Settings.getPreference(context, "logs", false)) {
                        Tools.writeStringToSD(context, boxId, R.string.debugwakeonlanfilename, content);
                    }

                    // The timestamp is stored before parsing, so it is updated even if parsing
                    // throws.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshhomenet", Calendar.getInstance().getTimeInMillis());

                    final WakeOnLanArray wakeOnLanArray = WakeOnLan.parse(context, boxId, content);

                    if (!manual) {
                        // The previous list must be read before updateWakeOnLan below overwrites
                        // it. Otherwise old and new would be the same and no event would fire.
                        final WakeOnLanArray wakeOnLanArrayOld = MiscDatabase.getInstance().queryWakeOnLan(context, boxId, null);
                        eventNotifierHomenet(boxId, wakeOnLanArrayOld, wakeOnLanArray);
                    }

                    // The content is parsed a second time here rather than reusing wakeOnLanArray.
                    MiscDatabase.getInstance().updateWakeOnLan(context.getContentResolver(), boxId, WakeOnLan.parse(context, boxId, content));

                    updateView("de.galdeto.boxtogo.WakeOnLan.UPDATE", boxId);

                    WidgetProvider.updateAll(context, 4);
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshWakeOnLan", e);

                    sendErrorMessage("de.galdeto.boxtogo.WakeOnLan.UPDATE", boxId, e, "ConnectionTools.refreshWakeOnLan");
                }

                finishJob(tag);
            }
        }.start();
    }

    /**
     * Builds the notes for one event. If the event's boolean is set, every name gets a note with
     * id -1. In addition, each entry whose MAC is selected gets its own note, so one device can
     * appear twice. Callers drop repeats with removeDuplicates.
     */
    private EventNoteList buildEventsHomeNet(Event event, WakeOnLanArray wakeOnLanArray, String message) {
        EventNoteList list = new EventNoteList();

        if (event.getValueBoolean()) {
            for (String name : wakeOnLanArray.getNamesList()) {
                list.add(new EventNote(event.getBoxId(), -1L, name, message, R.drawable.ic_tab_homenet));
            }
        }

        for (WakeOnLanEntry wakeOnLanEntry : wakeOnLanArray) {
            if (event.isSelected(wakeOnLanEntry.getMac())) {
                list.add(new EventNote(wakeOnLanEntry, message));
            }
        }

        return list;
    }

    /**
     * Compares the stored and fresh home network lists and sends one notification with all
     * matching notes for the configured events.
     */
    private void eventNotifierHomenet(int boxId, WakeOnLanArray oldArray, WakeOnLanArray newArray) {
        // The two difference calls are mirror images. Swapping the receiver and the argument swaps
        // which devices are reported as new and which as removed.
        WakeOnLanArray added = oldArray.difference(newArray);
        WakeOnLanArray removed = newArray.difference(oldArray);
        // Each key passed here must match the event key handled in the switch below.
        WakeOnLanArray ips = newArray.eventArrived(oldArray, "homenet_event_ip");
        WakeOnLanArray actives = newArray.eventArrived(oldArray, "homenet_event_active");
        WakeOnLanArray inactives = newArray.eventArrived(oldArray, "homenet_event_inactive");
        WakeOnLanArray onlines = newArray.eventArrived(oldArray, "homenet_event_online");
        WakeOnLanArray offlines = newArray.eventArrived(oldArray, "homenet_event_offline");

        Log.d("ConnectionTools.eventNotifierHomenet: added = " + added.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: removed = " + removed.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: ips = " + ips.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: actives = " + actives.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: inactives = " + inactives.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: onlines = " + onlines.getNamesList());
        Log.d("ConnectionTools.eventNotifierHomenet: offlines = " + offlines.getNamesList());

        EventNoteList eventList = new EventNoteList();

        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        // With no events configured for the box, nothing is notified.
        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                String key = event.getKey();
                // Unknown keys fall through the switch and produce no note.
                switch (key) {
                    case "homenet_event_new":
                        eventList.addAll(buildEventsHomeNet(event, added, context.getString(R.string.homenetEventNewShort)));
                        break;
                    case "homenet_event_removed":
                        eventList.addAll(buildEventsHomeNet(event, removed, context.getString(R.string.homenetEventRemovedShort)));
                        break;
                    // IP changes ignore the event's boolean value. Only selected MACs are
                    // reported, and each note carries that device's current IP.
                    case "homenet_event_ip":
                        for (WakeOnLanEntry wakeOnLanEntry : ips) {
                            if (event.isSelected(wakeOnLanEntry.getMac())) {
                                String message = context.getString(R.string.homenetEventIpShort, wakeOnLanEntry.getIp());

                                eventList.add(new EventNote(wakeOnLanEntry, message));
                            }
                        }
                        break;
                    case "homenet_event_active":
                        eventList.addAll(buildEventsHomeNet(event, actives, context.getString(R.string.homenetEventActiveShort)));
                        break;
                    case "homenet_event_inactive":
                        eventList.addAll(buildEventsHomeNet(event, inactives, context.getString(R.string.homenetEventInactiveShort)));
                        break;
                    case "homenet_event_online":
                        eventList.addAll(buildEventsHomeNet(event, onlines, context.getString(R.string.homenetEventOnlineShort)));
                        break;
                    case "homenet_event_offline":
                        eventList.addAll(buildEventsHomeNet(event, offlines, context.getString(R.string.homenetEventOfflineShort)));
                        break;
                }
            }
        }

        Log.d("ConnectionTools.eventNotifierHomenet: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            // The box name is prefixed only when more than one box is configured, for example
            // "<box name>: " followed by the title.
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.homeNet);
            EventNotifierActivity.notify(context, boxId, "homenet", R.drawable.ic_tab_homenet, title, eventList.removeDuplicates());
        }
    }

    /**
     * The added and removed lists are only logged. The notes come from eventArrived alone.
     */
    private void eventNotifierSmartHome(int boxId, SmartHomeArray smartHomeArrayOld, SmartHomeArray smartHomeArray) {
        SmartHomeArray added = smartHomeArrayOld.difference(smartHomeArray);
        SmartHomeArray removed = smartHomeArray.difference(smartHomeArrayOld);

        Log.d("ConnectionTools.eventNotifierSmartHome: added = " + added.getNamesList());
        Log.d("ConnectionTools.eventNotifierSmartHome: removed = " + removed.getNamesList());

        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        EventNoteList eventList = smartHomeArray.eventArrived(context, events, smartHomeArrayOld);

        Log.d("ConnectionTools.eventNotifierSmartHome: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.smartHomeTitle);
            EventNotifierActivity.notify(context, boxId, "smarthome", R.drawable.ic_tab_smart_home, title, eventList.removeDuplicates());
        }
    }

    private void eventNotifierDiversion(int boxId, DiversionArray diversionArrayOld, DiversionArray diversionArray) {
        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        EventNoteList eventList = diversionArray.eventArrived(context, events, diversionArrayOld);

        Log.d("ConnectionTools.eventNotifierDiversion: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.diversion);
            EventNotifierActivity.notify(context, boxId, "diversion", R.drawable.ic_tab_diversion, title, eventList.removeDuplicates());
        }
    }

    private void eventNotifierMailbox(int boxId, MailboxArray mailboxArrayOld, MailboxArray mailboxArray) {
        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        EventNoteList eventList = mailboxArray.eventArrived(context, events, mailboxArrayOld);

        Log.d("ConnectionTools.eventNotifierMailbox: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.mailbox);
            EventNotifierActivity.notify(context, boxId, "mailbox", R.drawable.ic_tab_mailbox, title, eventList.removeDuplicates());
        }
    }

    private void eventNotifierWlan(int boxId, WlanState wlanStateOld, WlanState wlanState) {
        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        EventNoteList eventList = wlanState.eventArrived(context, events, wlanStateOld);

        Log.d("ConnectionTools.eventNotifierWlan: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.wlanTitle);
            EventNotifierActivity.notify(context, boxId, "wlan", R.drawable.ic_tab_wlan, title, eventList.removeDuplicates());
        }
    }

    /**
     * Uses the same wlan key and title as eventNotifierWlan but the guest icon.
     */
    private void eventNotifierWlanGuest(int boxId, WlanGuestState wlanGuestStateOld, WlanGuestState wlanGuestState) {
        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        EventNoteList eventList = wlanGuestState.eventArrived(context, events, wlanGuestStateOld);

        Log.d("ConnectionTools.eventNotifierWlanGuest: eventList = " + eventList);

        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.wlanTitle);
            EventNotifierActivity.notify(context, boxId, "wlan", R.drawable.ic_tab_wlan_guest, title, eventList.removeDuplicates());
        }
    }
}
