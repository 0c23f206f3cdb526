package de.galdeto.boxtogo.services;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.Diversion;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;
import de.galdeto.boxtogo.wlan.WlanGuestState;
import de.galdeto.boxtogo.wlan.WlanState;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Each method starts a worker thread that talks to the box, updates the local cache and tells
 * views and widgets. The job tag is passed to finishJob when the work ends, whether it succeeded
 * or not. Callers get no result back.
 */
public class ConnectionTools {

    /**
     * This is shared by every instance and every worker thread. It has to be set before any method
     * runs, because some methods use it on the calling thread before their worker starts.
     */
    private static Context context;

    /**
     * Setzt die Zugangsprofile der angegebenen Geräte
     * @param boxId boxId
     * @param tag zur Identifikation des Aufrufers
     * @param widgetId falls von einem Widget aufgerufen
     * @param name Zuordnung von Geräte-ID oder Titel zu dem Profil, das gesetzt werden soll
     */
    private void setChildProtectionProfiles(final int boxId, final String tag, final int widgetId, final Map<String, String> name) {
        Log.d("ConnectionTools.setChildProtectionProfiles: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", deviceMap = " + name);

        // Network access runs on a worker thread because Android does not allow it on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // This is null when no widget row matches widgetId. The code below then
                    // searches without an action name and shows no success toast.
                    WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    WidgetProviderChildProtection.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);

                    // Each key (a device ID or a title) is resolved to the box's device or profile
                    // ID. If any key cannot be resolved, the whole batch aborts before anything is
                    // sent to the box. If two keys resolve to the same device, the later value
                    // wins.
                    Map<String, String> deviceMap = new HashMap<>();
                    for (Map.Entry<String, String> entry : name.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, boxId, key, (widgetEntry != null) ? widgetEntry.getActionName() : null);
                        Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionEntry = " + childProtectionEntry);
                        if (childProtectionEntry == null)
                            throw new BoxToGoException("ConnectionTools.setChildProtectionProfiles.deviceNotFound", context.getString(R.string.deviceNotFound));

                        String deviceId = childProtectionEntry.getDeviceOrProfileId();
                        Log.d("ConnectionTools.setChildProtectionProfiles: deviceId = " + deviceId + ", profile = " + value);
                        deviceMap.put(deviceId, value);
                    }

                    connection.setChildProtectionProfiles(deviceMap);

                    // The state is read back from the box instead of caching the requested values,
                    // so the cache shows what the box actually accepted.
                    final ChildProtectionArray childProtectionArray = new ChildProtectionArray(boxId, connection.readChildProtection());
                    Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionArray = " + childProtectionArray);

                    MiscDatabase.getInstance().updateChildProtection(context, boxId, childProtectionArray);

                    // The timestamp is written only on success, because any exception above skips
                    // this line.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshchildprotection", Calendar.getInstance().getTimeInMillis());
                    updateView("de.galdeto.boxtogo.ChildProtection.UPDATE");
                    WidgetProviderChildProtection.updateAllListViews(context);
                    WidgetProvider.updateAll(context, 24);

                    if (widgetEntry != null && Tools.isNotEmpty(widgetEntry.getExtraString())) {
                        // Only one device is reported. With several devices, HashMap iteration
                        // order decides which one. The lookup uses the resolved ID against the
                        // cache just written, so the profile shown is the one the box reported.
                        final ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, boxId, (String) deviceMap.keySet().toArray()[0], widgetEntry.getActionName());
                        if (childProtectionEntry != null) {
                            Map profiles = childProtectionEntry.getProfiles();
                            // The toast is sent only when the reported profile ID has a display
                            // name in the entry's profile map. Otherwise no message appears.
                            if (profiles != null && profiles.containsKey(childProtectionEntry.getProfile())) {
                                Tools.sendMessage(toastHandler, "message", context.getString(
                                        R.string.accessProfileAssigned,
                                        childProtectionEntry.getTitle(),
                                        profiles.get(childProtectionEntry.getProfile())));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.setChildProtectionProfiles", e);

                    // A nonzero widgetId sends the error to a toast. Otherwise it is broadcast to
                    // the child protection view.
                    if (widgetId != 0)
                        toast(e);
                    else
                        sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.setChildProtectionProfiles");
                }

                // Cleanup runs after both success and any Exception, so progress indicators stop
                // and finishJob is always reached.
                WidgetProviderChildProtection.stopRefreshAnimation(context);
                WidgetProvider.stopProgress(context, widgetId);
                stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                finishJob(tag);
            }
        }.start();
    }

    /**
     * Aktualisiert Jugendschutz
     * @param boxId boxId
     * @param widgetId falls von einem Widget aufgerufen
     * @param tag zur Identifikation des Aufrufers
     * @param manual manuell aufgerufen?
     */
    private void refreshChildProtection(final int boxId, final int widgetId, final String tag, final boolean manual) {
        // Support is checked on the calling thread before the worker starts.
        final boolean isChildProtectionSupported = BoxSupport.isChildProtectionSupported(context, boxId);
        Log.d("ConnectionTools.refreshChildProtection: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", manual = " + manual + ", isChildProtectionSupported = " + isChildProtectionSupported);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The connection is set up before the support check. A connection failure is
                    // therefore reported in place of the "not supported" message.
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    if (!isChildProtectionSupported)
                        throw new BoxToGoException("ConnectionTools.refreshChildProtection.notSupported", context.getString(R.string.childProtectionNotSupported));
                    else {
                        startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                        WidgetProviderChildProtection.startRefreshAnimation(context);

                        String strChildProtection = connection.readChildProtection();
                        ChildProtectionArray childProtectionArray = new ChildProtectionArray(boxId, strChildProtection);
                        Log.d("ConnectionTools.refreshChildProtection: childProtectionArray = " + childProtectionArray);

                        // Automatic refreshes compare against the cached state before it is
                        // overwritten. Calling the notifier after updateChildProtection would
                        // compare the new state with itself. Manual refreshes raise no events.
                        if (!manual) {
                            ChildProtectionArray oldChildProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, -1);
                            eventNotifierChildProtection(boxId, oldChildProtectionArray, childProtectionArray);
                        }

                        MiscDatabase.getInstance().updateChildProtection(context, boxId, childProtectionArray);

                        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshchildprotection", Calendar.getInstance().getTimeInMillis());
                        updateView("de.galdeto.boxtogo.ChildProtection.UPDATE");
                        WidgetProviderChildProtection.updateAllListViews(context);
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshChildProtection", e);

                    if (widgetId != 0) {
                        toast(e);
                    } else {
                        sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.refreshChildProtection");
                    }
                }

                WidgetProviderChildProtection.stopRefreshAnimation(context);
                stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                finishJob(tag);
            }
        }.start();
    }

    /**
     * Sperrt bzw. enztsperrt die angegebenen Geräte
     *
     * @param boxId    boxId
     * @param tag      zur Identifikation des Aufrufers
     * @param widgetId falls von einem Widget aufgerufen
     * @param devices  ID der Geräte, die gesperrt werden sollen
     * @param lock     true, wenn gesperrt werden soll
     */
    private void lockChildProtectionDevice(final int boxId, final String tag, final int widgetId, final String[] devices, final boolean lock) {
        Log.d("ConnectionTools.lockChildProtectionDevice: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag +
                ", devices = " + Tools.arrayToString(devices) + ", lock = " + lock);

        new Thread() {
            @Override
            public void run() {
                // This lookup is outside the try block, so its failure skips the error handling
                // and finishJob.
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                    WidgetProviderChildProtection.startRefreshAnimation(context);
                    if (widgetEntry != null)
                        WidgetProvider.startProgress(context, widgetId);

                    connection.lockChildProtectionDevice(boxId, devices, lock);

                    // The state is not re-read here. A "childprotection" action for the same box
                    // and widget is handed to ConnectionService.
                    Intent intent = new Intent(context, ConnectionService.class);
                    intent.putExtra("action", "childprotection");
                    intent.putExtra("boxid", boxId);
                    intent.putExtra("appWidgetId", widgetId);
                    Main.startService(context, intent);

                } catch (Exception e) {
                    Log.w("ConnectionTools.lockDevice", e);

                    if (widgetId != 0) {
                        toast(e);
                    } else {
                        sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.lockDevice");
                    }
                }

                WidgetProviderChildProtection.stopRefreshAnimation(context);
                if (widgetEntry != null)
                    WidgetProvider.stopProgress(context, widgetId);

                stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                finishJob(tag);
            }
        }.start();
    }

    /**
     * Aktualisiert die Oberfläche
     *
     * @param boxId boxId
     * @param tag   zur Identifikation des Aufrufers
     */
    private void refreshUserInterface(final int boxId, final String tag) {
        Log.d("ConnectionTools.refreshUserInterface: boxId = " + boxId);

        // The handler runs on the main looper, so finishJob is called on the main thread. It is
        // called only when Main.refreshUserInterface sends a message to this handler.
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                finishJob(tag);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Main.refreshUserInterface(context, boxId, handler);
            }
        }.start();
    }

    /**
     * Aktualisiert die Rufumleitungen
     *
     * @param manual manuell aufgerufen?
     */
    private void refreshDiversion(final int boxId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshDiversion: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.diversion);

                    final String strDiversion;
                    // Versions are checked newest first, because a box that meets 06.69 also meets
                    // 05.27. For example, 06.80 uses data.lua, 05.50 uses rul_list.lua, and
                    // anything older uses the legacy page.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                        strDiversion = connection.postWithSidToString("/data.lua", "page", "callRedi");
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
                        strDiversion = connection.getWithSidToString("/fon_num/rul_list.lua", "");
                    } else {
                        strDiversion = connection.readPageToString("rulall", "fon", "UTF-8");
                    }

                    // The old list must be read before updateDiversion overwrites it. Otherwise
                    // the notifier would compare the new list with itself.
                    DiversionArray oldDiversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), boxId);
                    DiversionArray newDiversionArray = Diversion.parseDiversion(context, strDiversion);
                    Log.d("ConnectionTools.refreshDiversion: oldArray = " + oldDiversionArray);

                    MiscDatabase.getInstance().updateDiversion(context.getContentResolver(), boxId, newDiversionArray);

                    if (!manual) {
                        eventNotifierDiversion(boxId, oldDiversionArray, newDiversionArray);
                    }

                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshdiversion",
                            Calendar.getInstance().getTimeInMillis());
                    WidgetProvider.updateAll(context, 0);

                    updateView("de.galdeto.boxtogo.Diversion.UPDATE", boxId);
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshDiversion", e);

                    // Diversion errors always go to the view broadcast. There is no toast path for
                    // widgets here.
                    sendErrorMessage("de.galdeto.boxtogo.Diversion.UPDATE", boxId, e, "ConnectionTools.refreshDiversion");
                }

                finishJob(tag);
            }
        }.start();
    }

    /**
     * Ruft die Mailbox-Einstellungen ab
     *
     * @param manual manuell aufgerufen?
     */
    private void refreshMailbox(final int boxId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshMailbox: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.mailbox);
                    MailboxArray mailboxArray;

                    if (BoxInfo.has0635ButNot7360(context, boxId)) {
                        mailboxArray = connection.refreshMailboxSoap(boxId);
                    } else {
                        mailboxArray = connection.refreshMailbox(boxId);
                    }

                    if (!manual) {
                        MailboxArray oldMailboxArray = MiscDatabase.getInstance().queryMailbox(context.getContentResolver(), boxId);
                        eventNotifierMailbox(boxId, oldMailboxArray, mailboxArray);
                    }

                    MiscDatabase.getInstance().updateMailbox(context.getContentResolver(), boxId, mailboxArray);

                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshmailbox",
                            Calendar.getInstance().getTimeInMillis());
                    WidgetProvider.updateAll(context, 1);

                    context.sendBroadcast(new Intent("de.galdeto.boxtogo.Mailbox.UPDATE")
                            .putExtra("boxid", boxId)
                            .putExtra("action", "updateview"));
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshMailbox", e);

                    sendErrorMessage("de.galdeto.boxtogo.Mailbox.UPDATE", boxId, e, "ConnectionTools.refreshMailbox");
                }

                finishJob(tag);
            }
        }.start();
    }

    /**
     * Ruft das Telefonbuch ab
     */
    private void refreshPhonebook(final int boxId, final String tag) {
        Log.d("ConnectionTools.refreshPhonebook: boxId = " + boxId + ", tag = " + tag);

        new Thread() {
            @Override
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.phonebook);

                    Phonebook.refresh(context, connection, boxId, -1);
                    updateView("de.galdeto.boxtogo.Phonebook.UPDATE", boxId);
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshPhonebook", e);

                    sendErrorMessage("de.galdeto.boxtogo.Phonebook.UPDATE", boxId, e, "ConnectionTools.refreshPhonebook");
                }

                finishJob(tag);
            }
        }.start();
    }

    /**
     * Ruft die WLAN- und Gäste-WLAN-Einstellungen ab
     */
    private void refreshWlanAndWlanGuest(final int boxId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshWlanAndWlanGuest: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            @Override
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wlanTitle);
                    String strWlan;

                    // Versions are checked newest first, as with diversions.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
                        // The "" + prefix turns a null response into the text "null" instead of
                        // throwing.
                        strWlan = "" + connection.readWlanSoap();
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "07.08")) {
                        // The settings and key responses are concatenated, and WlanState parses
                        // both from that one string.
                        strWlan = "" + connection.postWithSidToString("/data.lua", "page", "wSet", "wSet");
                        strWlan = strWlan + connection.postWithSidToString("/data.lua", "page", "wKey", "wKey");
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
                        strWlan = "" + connection.getWithSidToString("/wlan/wlan_settings.lua", "", "UTF-8");
                        strWlan = strWlan + connection.getWithSidToString("/wlan/encrypt.lua", "", "UTF-8");
                    } else {
                        strWlan = "" + connection.readPageToString("common", "wlan", "UTF-8");
                        strWlan = strWlan + connection.readPageToString("encrypt2", "wlan", "UTF-8");
                    }

                    WlanState newWlanState = new WlanState(strWlan);

                    if (!manual) {
                        WlanState oldWlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), boxId);
                        // No events are raised when there is no cached state yet, for example on
                        // the first refresh.
                        if (oldWlanState != null)
                            eventNotifierWlan(boxId, oldWlanState, newWlanState);
                    }

                    MiscDatabase.getInstance().updateWlan(context.getContentResolver(), boxId, newWlanState);

                    // The guest WLAN is read only for listed models. For other models the guest
                    // cache is left as it was.
                    if (BoxInfo.isInModelList(context, boxId, BoxSupport.WLAN_GUEST_SUPPORTED_MODELS)) {
                        String strWlanGuest;
                        if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
                            strWlanGuest = connection.postWithSidToString("/data.lua", "page", "wGuest");
                        } else {
                            strWlanGuest = connection.getWithSidToString("/wlan/guest_access.lua", "", "UTF-8");
                        }

                        // The guest state is parsed and compared before updateWlanGuest overwrites
                        // the cache, in the same order as the main WLAN.
                        WlanGuestState newWlanGuestState = new WlanGuestState(context, boxId, strWlanGuest);

                        if (!manual) {
                            WlanGuestState oldWlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);
                            if (oldWlanGuestState != null)
                                eventNotifierWlanGuest(boxId, oldWlanGuestState, newWlanGuestState);
                        }

                        MiscDatabase.getInstance().updateWlanGuest(context.getContentResolver(), boxId, newWlanGuestState);
                    }

                    // This is written only after the WLAN and any guest update succeeded. It is
                    // written for models without guest support too.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshwlan",
                            Calendar.getInstance().getTimeInMillis());
                    WidgetProvider.updateAll(context, 18);
                    WidgetProvider.updateAll(context, 2);
                    WidgetProvider.updateAll(context, 10);
                    WidgetProvider.updateAll(context, 3);
                    updateView("de.galdeto.boxtogo.Wlan.UPDATE");
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshWlanAndWlanGuest", e);

                    sendErrorMessage("de.galdeto.boxtogo.Wlan.UPDATE", boxId, e, "ConnectionTools.refreshWlanAndWlanGuest");
                }

                finishJob(tag);
            }
        }.start();
    }

    /**
     * Schaltet das WLAN ein bzw. aus
     *
     * @param boxId     boxId
     * @param tag       zur Identifikation des Aufrufers
     * @param newState  neuer Zustand des 2,4-GHz-WLANs
     * @param newState5 neuer Zustand des 5-GHz-WLANs
     */
    private void setWlan(final int boxId, final String tag, final int newState, final int newState5) {
        Log.d("ConnectionTools.setWlan: boxId = " + boxId + ", tag = " + tag);

        // The cached state is read on the calling thread. The worker then sends it to the box and
        // changes it in place. If nothing is cached, the worker ends in the error path.
        final WlanState wlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), boxId);
        Log.d("ConnectionTools.setWlan: wlanState = " + wlanState);
        Log.d("ConnectionTools.setWlan: newState24 = " + WlanState.stateToStr(newState));
        Log.d("ConnectionTools.setWlan: newState5 = " + WlanState.stateToStr(newState5));

        new Thread() {
            @Override
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wlanTitle);
                    connection.setWlan(boxId, wlanState, newState, newState5);

                    // The cache is set to the requested states without reading the box back. Any
                    // other fields keep their cached values.
                    wlanState.setState24(newState);
                    wlanState.setState5(newState5);
                    MiscDatabase.getInstance().updateWlan(context.getContentResolver(), boxId, wlanState);
                    WidgetProvider.updateAll(context, 18);
                    WidgetProvider.updateAll(context, 2);
                    WidgetProvider.updateAll(context, 10);
                    WidgetProvider.updateAll(context, 3);
                    updateView("de.galdeto.boxtogo.Wlan.UPDATE");
                } catch (Exception e) {
                    Log.w("ConnectionTools.setWlan", e);

                    sendErrorMessage("de.galdeto.boxtogo.Wlan.UPDATE", boxId, e, "ConnectionTools.setWlan");
                }

                finishJob(tag);
            }
        }.start();
    }
}
