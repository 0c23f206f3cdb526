/*
 * Runs the background jobs that a service hands over as intents. startCommand reads the action and
 * its extras, checks the box, the lock state and the network, and hands off to one of many private
 * job methods. Each job starts its own thread, talks to the router through Connection, writes the
 * results into the local databases, and reports back through broadcasts, widget updates and toasts
 * posted to main-looper handlers. One shared instance holds a static context and a synchronized
 * map of one-shot listeners keyed by the job's tag, and the job methods end by calling
 * finishJob(tag). Unattended refreshes compare the cached state with the new one and raise event
 * notifications; manual ones skip that step.
 */
package de.galdeto.boxtogo.services;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallDialog;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallList;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProgress;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfileDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionAllowedIpAddressesDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionFilterListDialog;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.wakeonlan.WakeOnLan;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import de.galdeto.boxtogo.diversion.Diversion;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.wlan.WlanGuestState;
import de.galdeto.boxtogo.wlan.WlanState;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.netmonitor.NetMonitorArray;
import java.util.HashSet;
import java.util.Set;
import de.galdeto.boxtogo.smarthome.SmartHome;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;
import java.net.URLEncoder;
import android.graphics.Color;
import de.galdeto.boxtogo.smarthome.ColorSelectDialog;
import de.galdeto.boxtogo.widget.WidgetProviderNetMonitor;
import java.io.File;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.exceptions.ReverseLookupException;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.reverselookup.PhonebookWebsite;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.reverselookup.ReverseLookupListener;
import de.galdeto.boxtogo.utils.MultipartUtility;
import de.galdeto.boxtogo.views.WebViewBrowser;
import java.util.Locale;

/**
 * A single instance reached through getInstance. Its handler fields are built during construction
 * on the main looper, and its job methods start plain threads that read the static context as it
 * stands when they run.
 */
public class ConnectionTools {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process. There is
     * no locking around creation, so every caller gets this same object once it exists.
     */
    private static ConnectionTools instance;
    /**
     * Static and overwritten by every getInstance call, even when the instance already exists.
     * Jobs that are already running read this field whenever they touch it, so a later call swaps
     * the context under them as well.
     */
    private static Context context;

    /**
     * Maps a caller's tag to the listener that finishJob calls once. The map is synchronized
     * because job threads and main-looper handlers both reach finishJob. Registering a second
     * listener under the same tag replaces the first.
     */
    private Map<String, OnJobFinishedListener> onJobFinishedListener = Collections.synchronizedMap(new HashMap<>());
    /**
     * Called at most once per registration, with the tag of the job that ended; finishJob
     * unregisters it right after the call.
     */
    public interface OnJobFinishedListener {
        void onJobFinished(String tag);
    }

    /**
     * Returns this so registration can be chained with startCommand. The listener has to be in
     * place before the job reaches finishJob; a job that finishes first finds no entry, and a
     * listener registered afterwards stays in the map until another job with the same tag ends.
     */
    public ConnectionTools addOnJobFinishedListener(String tag, OnJobFinishedListener onJobFinishedListener) {
        Log.d("ConnectionTools.addOnJobFinishedListener: tag = " + tag);
        this.onJobFinishedListener.put(tag, onJobFinishedListener);
        return this;
    }

    /**
     * Removing a tag that has no listener leaves the map unchanged.
     */
    public void removeOnJobFinishedListener(String tag) {
        Log.d("ConnectionTools.removedOnJobFinishedListener: tag = " + tag);
        onJobFinishedListener.remove(tag);
    }

    /**
     * Makes listeners one-shot: the listener is called and then removed. A null or empty tag is
     * ignored. When two code paths finish the same tag, as the calls list refresh and its lookup
     * do, the first call fires the listener and the second finds nothing.
     */
    private void finishJob(String tag) {
        Log.d("ConnectionTools.finishJob: tag = " + tag);

        if (Tools.isNotEmpty(tag)) {
            OnJobFinishedListener ojf = onJobFinishedListener.get(tag);
            Log.d("ConnectionTools.finishJob: listener = " + ojf);

            if (ojf != null) {
                ojf.onJobFinished(tag);
                removeOnJobFinishedListener(tag);
            }
        }
    }

    /**
     * Every call replaces the static context, whether or not the instance is new. The main looper
     * is the same for any context, so handlers built at the first call keep posting to the UI
     * thread, but their bodies read the context current at the time they run.
     */
    public static ConnectionTools getInstance(Context newContext) {
        // the handlers need the context while the instance is built
        context = newContext;
        instance = instance != null ? instance : new ConnectionTools();
        return instance;
    }

    /**
     * Dispatches one intent to a job method by its action extra. It returns without calling
     * finishJob when the intent or its extras are missing, when Tools reports the app locked or
     * expired, or when there is no action. An invalid box id does finish the job, so a caller
     * waiting on the tag is released.
     */
    public void startCommand(Intent intent) {
        Log.d("ConnectionTools.startCommand");

        // Logging is set up again on each command, so a change to the logs preference takes effect
        // with the next intent.
        if (Settings.getPreference(context, "logs", false)) {
            Log.init(context);
        } else {
            Log.init(null);
        }

        if (intent == null || intent.getExtras() == null || Tools.isLockedOrExpired(context)) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = extras.getString("action");
        if (action == null) {
            return;
        }

        // Missing extras take the Bundle defaults: 0 for ints and longs unless given here,
        // interval -1 for a job that is not scheduled, and true for both network flags, so an
        // intent without them may run on any connection.
        final int connectionId = extras.getInt("connectionId");
        final int boxId = extras.getInt("boxid");
        String tag = intent.getStringExtra("tag");

        if (!BoxChoose.isValid(context, boxId, false)) {
            Log.d("ConnectionTools.startCommand: invalid boxId");
            finishJob(tag);
            return;
        }

        long id = extras.getLong("id");
        int switchCmd = intent.getIntExtra("switchCmd", -1);
        int appWidgetId = extras.getInt("appWidgetId", 0);
        long interval = extras.getLong("interval", -1);
        boolean isWifi = extras.getBoolean("iswifi", true);
        boolean isMobile = extras.getBoolean("ismobile", true);
        boolean manual = extras.getBoolean("manual", false);

        // The job may run when a network type it allows is up. Example: iswifi true and ismobile
        // false, with only mobile data connected, gives (true && false) || (false && true) =
        // false, so a scheduled refresh is skipped.
        boolean isWiFiOrEthernetConnected = NetworkUtils.isWiFiOrEthernetConnected(context);
        boolean isMobileConnected = NetworkUtils.isMobileConnected(context);
        boolean connectionTypeMatch = (isWifi && isWiFiOrEthernetConnected) || (isMobile && isMobileConnected);

        Log.d("ConnectionTools.startCommand: action = " + action +
                ", boxId = " + boxId +
                ", id = " + id +
                ", widgetId = " + appWidgetId +
                ", tag = " + tag +
                ", connectionId = " + connectionId);
        Log.d("ConnectionTools.startCommand: interval = " + interval);
        Log.d("ConnectionTools.startCommand: isWifi = " + isWifi +
                ", isWiFiOrEthernetConnected = " + isWiFiOrEthernetConnected +
                ", isMobile = " + isMobile +
                ", isMobileConnected = " + isMobileConnected);
        Log.d("ConnectionTools.startCommand: connectionTypeMatch = " + connectionTypeMatch);

        // Calls list refresh. A manual request ignores the period, weekday and network checks. An
        // automatic one runs only inside the configured period, on a listed weekday and on an
        // allowed network; otherwise it just releases the tag.
        if (action.equals("callslist")) {
            boolean isInPeriod = Tools.isInPeriod(Settings.getPreference(context, boxId, "period"));

            Log.d("ConnectionTools.startCommand: manual = " + manual + ", isInPeriod = " + isInPeriod);

            String weekdays = Settings.getPreference(context, boxId, "weekdays");
            // The weekdays preference is a comma list of Calendar.DAY_OF_WEEK numbers, where
            // Sunday is 1 and Saturday is 7. Example: "2,3,4,5,6" contains "2" on a Monday, so
            // isWeekday is true, but it has no "7", so a Saturday run is skipped.
            String[] weekdayList = weekdays.split(",");

            String weekday = String.valueOf(new GregorianCalendar().get(Calendar.DAY_OF_WEEK));
            boolean isWeekday = Arrays.asList(weekdayList).indexOf(weekday) >= 0;

            Log.d("ConnectionTools.startCommand: weekdays = " + weekdays +
                    ", weekday = " + weekday +
                    ", isWeekdayInList = " + isWeekday);

            if (!manual && (!isInPeriod || !isWeekday || !connectionTypeMatch)) {
                finishJob(tag);
            } else {
                // The refresh time is stored before the fetch starts, under "lastrefreshwifi" when
                // the job allows Wi-Fi and under "lastrefresh" otherwise, so a failed fetch still
                // counts as a refresh attempt.
                SettingsDatabase.getInstance().put(
                        context.getContentResolver(),
                        boxId,
                        "lastrefresh" + (isWifi ? "wifi" : ""),
                        new Date().getTime());
                refreshCallslist(boxId, manual, appWidgetId, tag);
            }
        }

        // Only actions found in Main.TAB_KEYS past index 0 reach this branch; the entry at index 0
        // never does. The tab actions below are separate ifs, but at most one string can match.
        if (Arrays.asList(Main.TAB_KEYS).indexOf(action) > 0) {
            // An interval below 0 marks a job that was not scheduled, which runs regardless of the
            // network. A scheduled job on a network type it does not allow only releases its tag.
            if (interval < 0 || connectionTypeMatch) {
                if (action.equals("diversion")) {
                    refreshDiversion(boxId, tag, manual);
                }
                if (action.equals("mailbox")) {
                    refreshMailbox(boxId, tag, manual);
                }
                if (action.equals("phonebook")) {
                    refreshPhonebook(boxId, tag);
                }
                if (action.equals("wlan")) {
                    refreshWlanAndWlanGuest(boxId, tag, manual);
                }
                if (action.equals("homenet")) {
                    refreshWakeOnLan(boxId, tag, manual);
                }
                if (action.equals("smarthome")) {
                    refreshSmartHome(boxId, id, appWidgetId, tag, manual, connectionId);
                }
                if (action.equals("netmonitor")) {
                    refreshNetMonitor(boxId, appWidgetId, tag, manual);
                }
                if (action.equals("childprotection")) {
                    refreshChildProtection(boxId, appWidgetId, tag, manual);
                }
            } else {
                finishJob(tag);
            }
        }

        // The remaining actions are matched by separate if blocks. An unknown action matches none
        // of them and returns without finishJob.
        if (action.equals("smarthomeSwitch")) {
            setSmartHomeSwitch(boxId, id, switchCmd, appWidgetId, tag, connectionId);
        }

        if (action.equals("wlanset")) {
            // A missing band state extra arrives as 0 and is passed on unchanged to setWlan.
            int wlanState24 = intent.getIntExtra("wlanState24", 0);
            int wlanState5 = intent.getIntExtra("wlanState5", 0);
            setWlan(boxId, tag, wlanState24, wlanState5);
        }

        if (action.equals("smarthomeSetTemperature")) {
            // Both extras default to -1. A missing boost therefore selects the set-temperature
            // path in setSmartHomeTemperature.
            int temperature = intent.getIntExtra("temperature", -1);
            int boost = intent.getIntExtra("boost", -1);
            setSmartHomeTemperature(boxId, id, appWidgetId, tag, temperature, boost, connectionId);
        }

        if (action.equals("smarthomeSetColor")) {
            // Each value defaults to -1, so setSmartHomeColor skips every step whose extra is
            // absent. An intent with only "level" changes just the brightness.
            int level = intent.getIntExtra("level", -1);
            int colorTemperature = intent.getIntExtra("colorTemperature", -1);
            int color = intent.getIntExtra("color", -1);
            setSmartHomeColor(boxId, id, appWidgetId, tag, level, color, colorTemperature, connectionId);
        }

        if (action.equals("smarthomeSetBlind")) {
            int level = intent.getIntExtra("level", -1);
            String target = intent.getStringExtra("target");
            setSmartHomeBlind(boxId, id, appWidgetId, tag, target, level, connectionId);
        }

        if (action.equals("wlanguestset")) {
            // Without extras the guest network is requested as inactive (activate 0), with no
            // timeout (downTime 0) and mode 1.
            int activate = intent.getIntExtra("activate", 0);
            int downTime = intent.getIntExtra("downTime", 0);
            int mode = intent.getIntExtra("mode", 1);
            String ssid = intent.getStringExtra("ssid");
            String password = intent.getStringExtra("password");
            setWlanGuest(boxId, appWidgetId, tag, mode, ssid, password, activate, downTime);
        }

        if (action.equals("userInterface")) {
            String uiTitle = intent.getStringExtra("title");
            String uiLink = intent.getStringExtra("link");
            userInterface(boxId, uiTitle, uiLink, appWidgetId, tag);
        }

        if (action.equals("lookup")) {
            // countFiltered is passed as 0, so when lookup ends, refreshViewHandler updates the
            // widgets but posts no call notification.
            String[] phoneNumbers = extras.getStringArray("phonenumbers");
            int sources = extras.getInt("sources");
            lookup(boxId, tag, Tools.stringArrayToList(phoneNumbers), 0, sources);
        }

        if (action.equals("refreshUserInterface")) {
            refreshUserInterface(boxId, tag);
        }

        if (action.equals("wake")) {
            long[] ids = intent.getLongArrayExtra("ids");
            wake(boxId, ids, appWidgetId, tag);
        }

        if (action.equals("setChildProtectionProfile")) {
            // The extra is cast to HashMap. A serialized map of another class would throw
            // ClassCastException here, on the thread that called startCommand, before any job
            // starts.
            Map<String, String> deviceMap = (HashMap<String, String>) intent.getSerializableExtra("deviceMap");
            setChildProtectionProfiles(boxId, tag, appWidgetId, deviceMap);
        }

        if (action.equals("loadChildProtectionProfile")) {
            String name = intent.getStringExtra("profile");
            loadChildProtectionProfile(boxId, tag, appWidgetId, name);
        }

        if (action.equals("editChildProtectionProfile")) {
            // A missing mode extra becomes 2 and is passed to
            // Connection.editChildProtectionProfile as the operation.
            int editMode = intent.getIntExtra("mode", 2);
            ChildProtectionAccessProfile profile = intent.getParcelableExtra("data");

            editChildProtectionProfile(boxId, tag, appWidgetId, editMode, profile);
        }

        if (action.equals("loadChildProtectionList")) {
            int type = intent.getIntExtra("type", -1);
            loadChildProtectionList(boxId, tag, appWidgetId, type);
        }

        if (action.equals("saveChildProtectionList")) {
            int type = intent.getIntExtra("type", -1);
            String[] data = intent.getStringArrayExtra("data");
            saveChildProtectionList(boxId, tag, appWidgetId, type, data);
        }

        if (action.equals("childProtectionTicket")) {
            String device = intent.getStringExtra("device");
            childProtectionTicket(boxId, tag, appWidgetId, device);
        }

        if (action.equals("loadWakeUpCall")) {
            int[] ids = intent.getIntArrayExtra("ids");
            loadWakeUpCalls(boxId, tag, appWidgetId, ids);
        }

        if (action.equals("saveWakeUpCall")) {
            Parcelable[] parcels = intent.getParcelableArrayExtra("data");
            saveWakeUpCalls(boxId, tag, appWidgetId, parcels);
        }

        // The entries are loaded from the calls database on the calling thread; only the download
        // and transcription run on the new thread. The manual flag is passed through, and it
        // decides whether errors are reported.
        if (action.equals("convertVoiceMessageToText")) {
            long[] ids = intent.getLongArrayExtra("ids");
            CallsListDatabase db = CallsListDatabase.getInstance();
            CallsListArray data = db.load(context.getContentResolver(), boxId, ids);

            new Thread() {
                public void run() {
                    convertVoiceMessageToTextGoogle(boxId, data, manual);
                    finishJob(tag);
                }
            }.start();
        }

        if (action.equals("lockDevice")) {
            String[] devices = intent.getStringArrayExtra("devices");
            boolean lock = intent.getBooleanExtra("lock", false);
            lockChildProtectionDevice(boxId, tag, appWidgetId, devices, lock);
        }

        if (action.equals("setEncryptedPreference")) {
            String name = intent.getStringExtra("name");
            String value = intent.getStringExtra("value");
            // This action runs synchronously with no worker thread and releases the tag at once.
            Settings.setPasswordPreference(context, boxId, name, value, false);
            finishJob(tag);
        }
    }

    /**
     * Shows the text posted under the key "message" as a long toast on the main thread.
     * Html.fromHtml turns markup in the text, such as exception messages taken from router pages,
     * into plain text. Like the other handler fields, it is built during construction, which is
     * why getInstance sets context before it creates the instance.
     */
    private Handler toastHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s = msg.getData().getString("message");
            Log.d("ConnectionTools.toastHandler: message = " + s);
            Toast.makeText(context, Html.fromHtml(s).toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Receives the result bundle of refreshCallslist on the main thread. It always asks the calls
     * list to update its title. A manual refresh also stops the refresh animation, sends either
     * the error or the count of new calls, and closes the assist and main screens. It then updates
     * all calls list widgets, reports the result to the requesting widget, and releases the tag.
     */
    private Handler refreshHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            int boxId = data.getInt("boxid");
            int count = data.getInt("count");
            String tag = data.getString("tag");
            boolean manual = data.getBoolean("manual", false);
            int appWidgetId = data.getInt("appWidgetId", -1);
            String errorMessage = data.getString("errormessage");
            String stackTrace = data.getString("stacktrace");

            Log.d("ConnectionTools.refreshHandler: boxId = " + boxId +
                    ", manual = " + manual +
                    ", count = " + count +
                    ", errorMessage = " + errorMessage +
                    ", widgetId = " + appWidgetId);

            // Sent for manual and automatic refreshes alike, so an open calls list always shows
            // the new refresh time.
            context.sendBroadcast(
                    new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                    .putExtra("boxid", boxId)
                    .putExtra("action", "updatetitle"));

            // Error and count broadcasts are only for a user who is waiting. An automatic refresh
            // reports nothing here except through the widgets and the title update.
            if (manual) {
                stopRefreshAnimation("de.galdeto.boxtogo.CallsList.UPDATE");

                if (Tools.isNotEmpty(errorMessage)) {
                    context.sendBroadcast(
                            new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                            .putExtra("action", "error")
                            .putExtra("boxid", boxId)
                            .putExtra("errormessage", errorMessage)
                            .putExtra("errorId", "ConnectionTools.refreshNetMonitor")
                            .putExtra("stacktrace", stackTrace));
                } else {
                    context.sendBroadcast(
                            new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                            .putExtra("action", "count")
                            .putExtra("boxid", boxId)
                            .putExtra("count", count));
                }

                context.sendBroadcast(
                        new Intent("de.galdeto.boxtogo.Assist.UPDATE")
                        .putExtra("action", "close"));

                context.sendBroadcast(
                        new Intent("de.galdeto.boxtogo.Main.UPDATE")
                        .putExtra("action", "close"));
            }

            WidgetProviderCallslist.updateAll(context);

            // refreshCallslist always puts appWidgetId. The default of -1 would also pass this
            // test, so a bundle without the key would send the result broadcast too.
            if (appWidgetId != 0) {
                Intent intent = new Intent(context, WidgetProviderCallslist.class);
                intent.setAction("android.appwidget.action.APPWIDGET_REFRESH_RESULT");
                intent.putExtra("appWidgetId", appWidgetId);
                intent.putExtra("boxid", boxId);
                intent.putExtra("errormessage", errorMessage);
                intent.putExtra("count", count);
                context.sendBroadcast(intent);
            }

            Log.d("ConnectionTools.refreshHandler: tag = " + tag);
            // This is the normal end of a calls list job. Its listener runs here on the main
            // thread unless the lookup thread started by the same refresh has already fired and
            // removed it.
            finishJob(tag);
        }
    };

    /**
     * Ends a lookup or voice transcription. It refreshes all calls list widgets and, when the
     * count is above 0, posts the calls notification for the box. lookup passes the number of
     * filtered new calls, and convertVoiceMessageToTextGoogle always passes 1.
     */
    private Handler refreshViewHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            int boxId = data.getInt("boxid");
            int countFiltered = data.getInt("count");

            Log.d("ConnectionTools.refreshViewHandler: boxId = " + boxId + ", countFiltered = " + countFiltered);

            WidgetProviderCallslist.updateAll(context);

            if (countFiltered > 0) {
                CallsList.notification(context, boxId, false);
            }
        }
    };

    /**
     * Sends a broadcast whose only extra is the action, so receivers cannot tell which box it
     * concerns; updateView(intent, boxId) adds the box.
     */
    private void sendBroadcast(String intent, String action) {
        Log.d("ConnectionTools.sendBroadcast: intent = " + intent + ", action = " + action);
        context.sendBroadcast(new Intent(intent).putExtra("action", action));
    }

    private void startRefreshAnimation(String intent) {
        sendBroadcast(intent, "startRefreshAnimation");
    }

    private void stopRefreshAnimation(String intent) {
        sendBroadcast(intent, "stopRefreshAnimation");
    }

    private void updateView(String intent) {
        sendBroadcast(intent, "updateview");
    }

    /**
     * Same as the box-less variant but adds the box id, for screens that show one box and ignore
     * updates for another.
     */
    private void updateView(String intent, int boxId) {
        Log.d("ConnectionTools.updateView: intent = " + intent + ", boxId = " + boxId);
        context.sendBroadcast(new Intent(intent)
                .putExtra("action", "updateview")
                .putExtra("boxid", boxId));
    }

    /**
     * Uses an empty title, so the error screen shows no heading.
     */
    private void sendErrorMessage(String update, int boxId, Exception e, String errorId) {
        sendErrorMessage(update, boxId, "", e, errorId);
    }

    private void sendErrorMessage(String update, int boxId, int titleId, Exception e, String errorId) {
        sendErrorMessage(update, boxId, context.getString(titleId), e, errorId);
    }

    /**
     * Every error broadcast carries the exception message, an errorId naming the failing method,
     * and the full stack trace from Tools, so the receiving screen can show or report the details.
     */
    private void sendErrorMessage(String update, int boxId, String title, Exception e, String errorId) {
        context.sendBroadcast(new Intent(update)
                .putExtra("boxid", boxId)
                .putExtra("action", "error")
                .putExtra("title", title)
                .putExtra("errormessage", e.getMessage())
                .putExtra("errorId", errorId)
                .putExtra("stacktrace", Tools.stackTraceToString(e)));
    }

    /**
     * The exception message goes through the same path as any text message, so it is shown with
     * markup stripped.
     */
    private void toast(Exception e) {
        toast(e.getMessage());
    }

    /**
     * Job threads cannot show toasts directly, so the text is posted to toastHandler, which runs
     * on the main looper.
     */
    private void toast(String message) {
        Tools.sendMessage(toastHandler, "message", message);
    }

    private void toast(int id) {
        toast(context.getString(id));
    }

    /**
     * Writes each wake-up call to the router in array order and mirrors it into MiscDatabase. The
     * widget row is queried first because success toasts are only for shortcut widgets.
     */
    private void saveWakeUpCalls(int boxId, String tag, int appWidgetId, final Parcelable[] data) {
        Log.d("ConnectionTools.saveWakeUpCalls: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag);

        new Thread() {
            @Override
            public void run() {
                // The lookup runs before the try block, so a database failure here stops the
                // thread without any cleanup or finishJob. There is no widget row for id 0, which
                // leaves widgetEntry null.
                WidgetEntry widgetEntry =  MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                Log.d("ConnectionTools.saveWakeUpCalls: widgetEntry = " + widgetEntry);

                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wakeUpCallTitle);
                    startRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                    WidgetProvider.startProgress(context, appWidgetId);

                    // Each element must be a WakeUpCallEntry; any other Parcelable throws
                    // ClassCastException and takes the error path. Entries saved before a failure
                    // stay saved on the router and in the cache, and later ones are left
                    // untouched.
                    for (int i = 0; i < data.length; i++) {
                        WakeUpCallEntry wakeUpCallEntry = (WakeUpCallEntry) data[i];
                        Log.d("ConnectionTools.saveWakeUpCalls: i = " + i + ", wakeUpCallEntry = " + wakeUpCallEntry);

                        connection.saveWakeUpCall(wakeUpCallEntry);

                        MiscDatabase.getInstance().updateWakeUpCall(context, wakeUpCallEntry);
                    }

                    // Only a shortcut widget that changed exactly one entry gets confirmation,
                    // naming the entry and its new on or off state.
                    if (widgetEntry != null && widgetEntry.isShortcut() && data.length == 1) {
                        WakeUpCallEntry wakeUpCallEntry = (WakeUpCallEntry) data[0];
                        toast(context.getString(wakeUpCallEntry.isActive() ? R.string.wakeUpCallSwitchedOn : R.string.wakeUpCallSwitchedOff, wakeUpCallEntry.getName()));
                    }
                } catch (Exception e) {
                    // When a widget started the job there is no screen to receive a broadcast, so
                    // the error is shown as a toast. Otherwise the main screen receives it.
                    Log.w("ConnectionTools.saveWakeUpCalls", e);
                    if (appWidgetId != 0) {
                        toast(e);
                    } else {
                        sendErrorMessage("de.galdeto.boxtogo.Main.UPDATE", boxId, e, "ConnectionTools.saveWakeUpCalls");
                    }
                }

                // This cleanup runs after success and after failure, so the progress indicators
                // always stop and the tag is always released.
                WidgetProvider.stopProgress(context, appWidgetId);
                stopRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                WidgetProvider.updateAll(context, 30);
                finishJob(tag);
            }
        }.start();
    }

    /**
     * Reads one wake-up call per requested id, caches the valid ones and opens the editing dialog
     * with them.
     */
    private void loadWakeUpCalls(int boxId, String tag, int appWidgetId, final int[] ids) {
        Log.d("ConnectionTools.loadWakeUpCalls: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", ids = " + Tools.arrayToString(ids));

        // On Android 14 (API 34) and later, a widget-started job starts WidgetProgress on the
        // calling thread before the worker thread exists.
        if (appWidgetId != 0 && Build.VERSION.SDK_INT >= 34) {
            WidgetProgress.start(context);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wakeUpCallTitle);
                    startRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                    WidgetProvider.startProgress(context, appWidgetId);

                    WakeUpCallList wakeUpCallList = new WakeUpCallList();
                    // Each slot is requested by its position i and tagged with ids[i]. A slot
                    // whose parsed repeat is -1 is dropped. Example: for ids {7, 9}, position 0 is
                    // read as entry 7 and position 1 as entry 9.
                    for (int i = 0; i < ids.length; i++) {
                        String info = connection.loadWakeUpCall(i);
                        WakeUpCallEntry wakeUpCallEntry = new WakeUpCallEntry(ids[i], info);
                        if (wakeUpCallEntry.getRepeat() != -1) {
                            wakeUpCallList.add(wakeUpCallEntry);
                        }
                    }

                    // The progress stops before the dialog opens, so it does not stay over it. The
                    // cleanup below stops it again, which covers the error path.
                    WidgetProgress.stop(context);

                    // An empty result is turned into an exception so it reaches the same toast or
                    // broadcast reporting as a connection failure.
                    if (wakeUpCallList.isEmpty()) {
                        throw new BoxToGoException("ConnectionTools.loadWakeUpCalls.listEmpty",
                                context.getString(R.string.wakeUpCallLoadError));
                    } else {
                        for (WakeUpCallEntry wakeUpCallEntry : wakeUpCallList) {
                            MiscDatabase.getInstance().updateWakeUpCall(context, wakeUpCallEntry);
                        }
                        Intent dialog = new Intent(context, WakeUpCallDialog.class);
                        dialog.putExtra("boxid", boxId);
                        dialog.putExtra("appWidgetId", appWidgetId);
                        // The typed array is passed as Parcelable[] so it fits the
                        // Parcelable-array extra that the dialog reads.
                        dialog.putExtra("data", (Parcelable[]) wakeUpCallList.toArray(new WakeUpCallEntry[0]));
                        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dialog);
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.loadWakeUpCalls", e);
                    if (appWidgetId != 0) {
                        toast(e);
                    } else {
                        sendErrorMessage("de.galdeto.boxtogo.Main.UPDATE", boxId, e, "ConnectionTools.loadWakeUpCalls");
                    }
                }

                WidgetProvider.stopProgress(context, appWidgetId);
                stopRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                WidgetProgress.stop(context);
                finishJob(tag);
            }
        }.start();
    }


    /**
     * Extends a device's access by redeeming a ticket. It resolves the device in the child
     * protection cache, finds the same name in the home network list to get its LAN id or IP,
     * reads the current child protection data and redeems the first ticket of the first type-0
     * entry. On success it reloads the data so the cache and the widgets show the new state.
     */
    private void childProtectionTicket(final int boxId, final String tag, final int appWidgetId, final String deviceId) {
	Log.d("ConnectionTools.childProtectionTicket: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", deviceId = " + deviceId);
	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);	    
		    WidgetProviderChildProtection.startRefreshAnimation(context);	    
		    WidgetProvider.startProgress(context, appWidgetId);

		    // The device must already be in the child protection cache; an unknown id ends the job
		    // with deviceNotFound.
		    final ChildProtectionEntry childProtectionEntry = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, deviceId);
		    Log.d("ConnectionTools.childProtectionTicket: childProtectionEntry = " + childProtectionEntry);
		    
		    if (childProtectionEntry == null) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.deviceNotFound", context.getString(R.string.deviceNotFound));
		    }
		    
		    final String name = childProtectionEntry.getTitle();
		    
	    	    // The home network cache is tried first. Only on a miss are the network pages read
	    	    // from the router, and the refreshed list is stored before the name is looked up
	    	    // again.
	    	    WakeOnLanEntry wakeOnLanEntry = MiscDatabase.getInstance().queryWakeOnLan(context, boxId, null).findByName(name);
	    	    Log.d("ConnectionTools.childProtectionTicket: wakeOnLanEntry = " + wakeOnLanEntry);
	    	    
	    	    if (wakeOnLanEntry == null) {
	    		final WakeOnLanArray array = WakeOnLan.parse(context, boxId, connection.readHomenet());
	    		MiscDatabase.getInstance().updateWakeOnLan(context.getContentResolver(), boxId, array);
	    		
	    		wakeOnLanEntry = array.findByName(name);
	    		Log.d("ConnectionTools.childProtectionTicket: wakeOnLanEntry = " + wakeOnLanEntry);
	    	    }
	    	    
	    	    if (wakeOnLanEntry == null) {
	    		throw new BoxToGoException("ConnectionTools.childProtectionTicket.deviceNotFound", context.getString(R.string.deviceNotFound));
	    	    }
	    	    
	    	    // newer firmware addresses the device by its LAN device UID instead of its IP
	    	    final String lanDeviceId = BoxInfo.hasMinSubVersion(context, boxId, "06.90") ? "landeviceUID-" + wakeOnLanEntry.getId() : "ip-" + wakeOnLanEntry.getIp();
	    	    
	    	    // The child protection data is read fresh and stored before any ticket is used, so
	    	    // the cache is updated even when no ticket turns out to be available.
	    	    String json = connection.readChildProtection();
	    	    
		    ChildProtectionArray array = new ChildProtectionArray(boxId, json);
		    MiscDatabase.getInstance().updateChildProtection(context, boxId, array);
		    
		    // Only entries of type 0 are kept, and the tickets are taken from the first of them.
		    // Both a null or empty filtered array and an empty ticket list end with
		    // ticketsNotFound.
		    array = array.filterByType(0);
		    
		    if ((array == null) || array.isEmpty()) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.noTicketsFound", context.getString(R.string.ticketsNotFound));
		    }
		    
		    Log.d("ConnectionTools.childProtectionTicket: ticketArray = " + array);
		    
		    final List<String> ticketList = ((ChildProtectionEntry) array.get(0)).getTickets();

		    if ((ticketList == null) || ticketList.isEmpty()) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.noTicketsFound", context.getString(R.string.ticketsNotFound));
		    }
		    
		    // Only the first ticket of the list is redeemed per call.
		    String result = connection.redeemTicket(lanDeviceId, ticketList.get(0));
		    
		    // The router's reply must contain the expected confirmation text. Any other or empty
		    // reply is reported as extendError, even when the request itself succeeded.
		    if (!Tools.isNotEmpty(result) || !result.contains("Das Ticket wurde erfolgreich eingel\u00f6st")) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.extend", context.getString(R.string.extendError));
			
		    } else {
			toast(context.getString(R.string.extendSuccessful));
			
			// The data is read again after a successful redemption so the cached entry, the
			// refresh time and the list widgets show the extended time.
			json = connection.readChildProtection();
		    
			array = new ChildProtectionArray(boxId, json);
			MiscDatabase.getInstance().updateChildProtection(context, boxId, array);			
			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshchildprotection", Calendar.getInstance().getTimeInMillis());
	    		
	    		updateView("de.galdeto.boxtogo.ChildProtection.UPDATE");
	    		WidgetProviderChildProtection.updateAllListViews(context);
		    }
		} catch (Exception e) {
		    Log.w("ConnectionTools.childProtectionTicket", e);

		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.childProtectionTicket");
		    }
		}
		
		// Cleanup runs on success and on failure, so both animations stop and the tag is released.
		WidgetProviderChildProtection.stopRefreshAnimation(context);
		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");

		WidgetProvider.stopProgress(context, appWidgetId);
		finishJob(tag);
	    }
	};
	
	thread.start();		
    }
    
	/**
	 * Sends one list of the given type to the router and reports failures. It neither reloads nor
	 * caches anything afterwards.
	 */
	private void saveChildProtectionList(final int boxId, final String tag, final int appWidgetId, final int type, final String[] data) {
    	Log.d("ConnectionTools.saveChildProtectionList: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", type " + type + ", values = " + Tools.arrayToString(data));
    	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {	    	
	    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
	    	
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);

		    // The widget progress indicator is started and stopped only when a widget row exists
		    // for appWidgetId.
		    if (widgetEntry != null) {
			WidgetProvider.startProgress(context, appWidgetId);
		    }
			
		    connection.saveChildProtectionList(type, data);

		} catch (Exception e) {
		    Log.w("ConnectionTools.saveChildProtectionList", e);

		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.saveChildProtectionList");
		    }
		}

		WidgetProviderChildProtection.stopRefreshAnimation(context);
		
		if (widgetEntry != null) {
		    WidgetProvider.stopProgress(context, appWidgetId);
		}

		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		finishJob(tag);
	    }
	};
    	
	thread.start();
    }
    
	/**
	 * Downloads one child protection list and opens the matching edit dialog with it. Types 4 and
	 * 5 open the filter list dialog and all others the allowed IP dialog. Each parser tries the
	 * JSON-like form first and falls back to HTML when it finds nothing.
	 */
	private void loadChildProtectionList(final int boxId, final String tag, final int appWidgetId, final int type) {
    	Log.d("ConnectionTools.loadChildProtectionList: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", type = " + type);
    	
    	if ((appWidgetId != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
    		WidgetProgress.start(context);
    	}
		
    	Thread thread = new Thread() {
    		
    		@Override
    		public void run() {	    	
    			final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
    			
    			try {
    				final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
    				startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    				WidgetProviderChildProtection.startRefreshAnimation(context);
    				
    				if (widgetEntry != null) {
    					WidgetProvider.startProgress(context, appWidgetId);
    				}
    				
    				// The same text is searched with regular expressions for both formats, so
    				// either kind of router reply is accepted.
    				final String html = connection.loadChildProtectionList(type);
    				
    				List<String> values = new ArrayList<String>();
    				Intent intent = new Intent();
    				
    				// types 4 and 5 are URL filter lists, all others are allowed IP address lists
    				if ((type == 4) || (type == 5)) {
    					intent.setClass(context, ChildProtectionFilterListDialog.class);
    					
    					// Collects the URL of each url node. Example:
    					// {"_node":"url0","url":"example.org"} adds "example.org".
    					Pattern pattern = Pattern.compile("\\{\"_node\":\"url\\d+\",\"url\":\"(.*?)\"\\}");
    					Matcher matcher = pattern.matcher(html);
    					
    					while (matcher.find()) {
    						values.add(matcher.group(1));
    					}

    					// Fallback for replies without url nodes: the text inside the uiUrllist
    					// textarea, with surrounding whitespace stripped, is split into one entry
    					// per line. An empty result is allowed and opens an empty dialog.
    					if (values.isEmpty()) {
    						String filterlist = Tools.match(html, "(?s)<textarea.*?id=\"uiUrllist\".*?>\\s*(.*?)\\s*</textarea>");
    						
    						if (Tools.isNotEmpty(filterlist)) {
    							values = Tools.explode(filterlist, "\n");
    						}
    					}
    					
    				} else {
    					intent.setClass(context, ChildProtectionAllowedIpAddressesDialog.class);
    					
    					Pattern pattern = Pattern.compile("\\{\"_node\":\"ip\\d+\".*?\"name\":\"(.*?)\".*?\"ip\":\"(.*?)\".*?\"allowed\":\"(0|1)\"");
    					Matcher matcher = pattern.matcher(html);
    					
    					while (matcher.find()) {
    						final String name = matcher.group(1);
    						final String ip = matcher.group(2);
    						final String allowed = matcher.group(3);
    						
    						final StringBuilder builder = new StringBuilder();
    						
    						if (Tools.isNotEmpty(name)) {
    							builder.append(ip).append(" (").append(name).append(")");
    						} else {
    							builder.append(ip);
    						}
    						
    						builder.append(Constants.LIST_SEPARATOR);
    						builder.append(allowed);
    						
    						values.add(builder.toString());
    					}
    					
    					// Fallback for HTML replies: rows of the uiList table are parsed instead.
    					if (values.isEmpty()) {
    						final String table = Tools.match(html, "(?s)<table.*?id=\"uiList\".*?>(.*?)</table>");
    						
    						if (Tools.isNotEmpty(table)) {
    							pattern = Pattern.compile("<tr><td(.*?)></td><td.*?>(.*?)</td><td>(.*?)</td></tr>");
    							matcher = pattern.matcher(table);
    	    					
    	    					while (matcher.find()) {
    	    						final String check = matcher.group(1);
    	    						final String name = matcher.group(2);
    	    						final String ip = matcher.group(3);
    	    						
    	    						final StringBuilder builder = new StringBuilder();
    	    						
    	    						if (Tools.isNotEmpty(ip)) {
    	    							builder.append(name).append(" (").append(ip).append(")");
    	    						} else {
    	    							builder.append(name);
    	    						}
    	    						
    	    						builder.append(Constants.LIST_SEPARATOR);
    	    						
    	    		    				if (Tools.isNotEmpty(check) && check.contains("checked")) {
    	    		    					builder.append("1");
    	    	    					} else {
    	    		    					builder.append("0");
    	    	    					}
    	    						
    	    						values.add(builder.toString());
    	    					}
    						}
    					}
    					
    					// An empty allowed IP list is treated as an error, unlike an empty URL
    					// list, so the dialog never opens without entries.
    					if (values.isEmpty()) {
    						throw new BoxToGoException("ConnectionTools.loadChildProtectionList.emptyAllowedIpAdresses", context.getString(R.string.emptyAllowedIpAddresses));
    					}
    				}
    				
    				Log.d("ConnectionTools.loadChildProtectionList: values = " + values);

    				WidgetProgress.stop(context);    				
    				
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("boxid", boxId);
    				intent.putExtra("type", type);
    				intent.putExtra("appWidgetId", appWidgetId);
    				// The list goes to the dialog as a String array under "data", together with
    				// box, type and widget so the dialog can save it back.
    				intent.putExtra("data", Tools.stringListToArray(values));    				
    				context.startActivity(intent);

    			} catch (Exception e) {
    				Log.w("ConnectionTools.loadChildProtectionList", e);
    				
    				if (appWidgetId != 0) {
    					toast(e);		    	
    				} else {
    					sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.loadChildProtectionList");
    				}
    			}
    			
    			WidgetProviderChildProtection.stopRefreshAnimation(context);
    			WidgetProvider.stopProgress(context, appWidgetId);
    			
    			stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    			
    			WidgetProgress.stop(context);
    			
    			finishJob(tag);
    		}
    	};
    	
    	thread.start();		
    }
    
	/**
	 * Sends a profile change to the router, then starts a separate child protection refresh
	 * through ConnectionService instead of reloading here.
	 */
	private void editChildProtectionProfile(final int boxId, final String tag, final int appWidgetId, final int operation, final ChildProtectionAccessProfile childProtectionAccessProfile) {
    	Log.d("ConnectionTools.editChildProtectionProfile: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", mode = " + operation + ", profile = " + childProtectionAccessProfile);
    	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {	    	
	    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
	    	
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);

		    if (widgetEntry != null) {
			WidgetProvider.startProgress(context, appWidgetId);
		    }
			
		    // operation is the mode extra from startCommand, which defaults to 2. It is passed to
		    // the connection without being checked here.
		    connection.editChildProtectionProfile(childProtectionAccessProfile, operation);

		    // reload the child protection data after the change
		    final Intent intent = new Intent(context, ConnectionService.class);
		    intent.putExtra("action", "childprotection");
		    intent.putExtra("boxid", boxId); 
		    intent.putExtra("appWidgetId", appWidgetId);
		    
		    // The follow-up intent carries no tag, no interval and no manual flag. startCommand
		    // therefore treats it as an unscheduled automatic refresh, which may raise child
		    // protection event notifications, and no listener waits for it.
		    Main.startService(context, intent);		    

		} catch (Exception e) {
		    Log.w("ConnectionTools.editChildProtectionProfile", e);

		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.editChildProtectionProfile");
		    }
		}

		WidgetProviderChildProtection.stopRefreshAnimation(context);
		
		if (widgetEntry != null) {
		    WidgetProvider.stopProgress(context, appWidgetId);
		}

		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		finishJob(tag);
	    }
	};
    	
	thread.start();
    }
    
	/**
	 * Reads one access profile and opens its edit dialog. Profiles that have neither a time limit
	 * nor a budget are rejected before the dialog opens.
	 */
	private void loadChildProtectionProfile(final int boxId, final String tag, final int appWidgetId, final String profile) {
    	Log.d("ConnectionTools.loadChildProtectionProfile: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", profileId = " + profile);
    	
    	if ((appWidgetId != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
    		WidgetProgress.start(context);
    	}
		
    	Thread thread = new Thread() {
    		
    		@Override
    		public void run() {	    	
    			final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
    			
    			try {
    				final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
    				startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    				WidgetProviderChildProtection.startRefreshAnimation(context);
    				
    				if (widgetEntry != null) {
    					WidgetProvider.startProgress(context, appWidgetId);
    				}
    				
    				final String html = connection.loadChildProtectionProfile(profile);
    				
    				// The profile is parsed from the router's page; -1 from getTimeLimit and from
    				// getBudget is taken here as "not set".
    				ChildProtectionAccessProfile childProtectionAccessProfile = new ChildProtectionAccessProfile(profile, html);
    				Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionAccessProfile = " + childProtectionAccessProfile);
    				
    				// a profile without time limit and budget cannot be edited
    				if ((childProtectionAccessProfile.getTimeLimit() == -1) && (childProtectionAccessProfile.getBudget() == -1)) {
    					throw new BoxToGoException("ConnectionTools.setChildProtectionProfiles.profileNotEditable", context.getString(R.string.profileNoteditable, childProtectionAccessProfile.getName()));
    				}
    				
    				// The progress stops before the dialog starts, so it does not stay over it;
    				// the cleanup below stops it again for the error path.
    				WidgetProgress.stop(context);
    				
    				Intent intent = new Intent(context, ChildProtectionAccessProfileDialog.class);
    				
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("boxid", boxId);
    				intent.putExtra("profile", profile);
    				intent.putExtra("appWidgetId", appWidgetId);
    				intent.putExtra("data", childProtectionAccessProfile);    				
    				context.startActivity(intent);

    			} catch (Exception e) {
    				Log.w("ConnectionTools.loadChildProtectionProfile", e);
    				
    				if (appWidgetId != 0) {
    					toast(e);		    	
    				} else {
    					sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.loadChildProtectionProfile");
    				}
    			}
    			
    			WidgetProviderChildProtection.stopRefreshAnimation(context);
    			WidgetProvider.stopProgress(context, appWidgetId);
    			
    			stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    			
    			WidgetProgress.stop(context);
    			
    			finishJob(tag);
    		}
    	};
    	
    	thread.start();		
    }

    /**
     * Setzt die Zugangsprofile der angegebenen Geräte
     * @param boxId boxId
     * @param tag zur Identifikation des Aufrufers
     * @param widgetId falls von einem Widget aufgerufen
     * @param name Zuordnung von Geräte-ID oder Titel zu dem Profil, das gesetzt werden soll
     */
    private void setChildProtectionProfiles(final int boxId, final String tag, final int widgetId, final Map<String, String> name) {
        // Resolves every key to a device or profile id, sends all assignments in one request, then
        // reloads and caches the child protection state. When one key cannot be resolved the whole
        // job fails before anything is sent.
        Log.d("ConnectionTools.setChildProtectionProfiles: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", deviceMap = " + name);

        new Thread() {
            @Override
            public void run() {
                try {
                    WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    WidgetProviderChildProtection.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);

                    // Rebuilt with resolved ids as keys. Two keys that resolve to the same device
                    // collapse into one entry, and the profile value put last wins.
                    Map<String, String> deviceMap = new HashMap<>();
                    for (Map.Entry<String, String> entry : name.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        // A widget's action name is passed as an extra hint for matching; jobs
                        // without a widget row pass null.
                        ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, boxId, key, (widgetEntry != null) ? widgetEntry.getActionName() : null);
                        Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionEntry = " + childProtectionEntry);
                        if (childProtectionEntry == null)
                            throw new BoxToGoException("ConnectionTools.setChildProtectionProfiles.deviceNotFound", context.getString(R.string.deviceNotFound));

                        String deviceId = childProtectionEntry.getDeviceOrProfileId();
                        Log.d("ConnectionTools.setChildProtectionProfiles: deviceId = " + deviceId + ", profile = " + value);
                        deviceMap.put(deviceId, value);
                    }

                    // Only the resolved map is sent, so the router never sees titles, only ids.
                    connection.setChildProtectionProfiles(deviceMap);

                    // The state is read back right after the change so the cache, the refresh time
                    // and every widget show the new assignment.
                    final ChildProtectionArray childProtectionArray = new ChildProtectionArray(boxId, connection.readChildProtection());
                    Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionArray = " + childProtectionArray);

                    MiscDatabase.getInstance().updateChildProtection(context, boxId, childProtectionArray);

                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshchildprotection", Calendar.getInstance().getTimeInMillis());
                    updateView("de.galdeto.boxtogo.ChildProtection.UPDATE");
                    WidgetProviderChildProtection.updateAllListViews(context);
                    WidgetProvider.updateAll(context, 24);

                    // The confirmation toast is only for widgets that carry an extra string. It
                    // names the first key of deviceMap; with a single device that is the device
                    // that was changed.
                    if (widgetEntry != null && Tools.isNotEmpty(widgetEntry.getExtraString())) {
                        final ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, boxId, (String) deviceMap.keySet().toArray()[0], widgetEntry.getActionName());
                        if (childProtectionEntry != null) {
                            Map profiles = childProtectionEntry.getProfiles();
                            // The toast is skipped when the new profile id is not in the entry's
                            // profile map, since its display name would be unknown.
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

                    if (widgetId != 0)
                        toast(e);
                    else
                        sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.setChildProtectionProfiles");
                }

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
        // The support check runs on the calling thread so its result is fixed before the worker
        // starts.
        final boolean isChildProtectionSupported = BoxSupport.isChildProtectionSupported(context, boxId);
        Log.d("ConnectionTools.refreshChildProtection: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", manual = " + manual + ", isChildProtectionSupported = " + isChildProtectionSupported);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The connection is set up before the support check, so on an unsupported box
                    // a connection failure is reported instead of notSupported.
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    if (!isChildProtectionSupported)
                        throw new BoxToGoException("ConnectionTools.refreshChildProtection.notSupported", context.getString(R.string.childProtectionNotSupported));
                    else {
                        startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                        WidgetProviderChildProtection.startRefreshAnimation(context);

                        String strChildProtection = connection.readChildProtection();
                        ChildProtectionArray childProtectionArray = new ChildProtectionArray(boxId, strChildProtection);
                        Log.d("ConnectionTools.refreshChildProtection: childProtectionArray = " + childProtectionArray);

                        // Automatic refreshes compare the cached array, read before it is
                        // overwritten below, with the new one, so event notifications cover only
                        // changes since the last stored state.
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
        // Locks or unlocks devices on the router, then starts a separate child protection refresh
        // through ConnectionService instead of reloading here.
        Log.d("ConnectionTools.lockChildProtectionDevice: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag +
                ", devices = " + Tools.arrayToString(devices) + ", lock = " + lock);

        new Thread() {
            @Override
            public void run() {
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);

                    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
                    WidgetProviderChildProtection.startRefreshAnimation(context);
                    if (widgetEntry != null)
                        WidgetProvider.startProgress(context, widgetId);

                    // All devices go in one request; an exception leaves the follow-up refresh
                    // unstarted.
                    connection.lockChildProtectionDevice(boxId, devices, lock);

                    // The follow-up intent has no tag and no manual flag, so it runs as an
                    // automatic refresh and the tag of this job is released below, before that
                    // refresh ends.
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

        // The handler is bound to the main looper. Any message it receives, whatever its content,
        // releases the tag, so the job ends when Main.refreshUserInterface first sends to it.
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                finishJob(tag);
            }
        };

        new Thread() {
            @Override
            public void run() {
                // The worker thread only hands the handler over; finishing depends on
                // Main.refreshUserInterface sending a message.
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
        // Reads the call diversion page chosen by firmware version, parses it, caches it and
        // notifies the diversion screen. Errors always go to the diversion screen as a broadcast,
        // with no toast branch.
        Log.d("ConnectionTools.refreshDiversion: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.diversion);

                    final String strDiversion;
                    // The newest branch is tried first: firmware 06.69 and later use a data.lua
                    // POST, 05.27 to 06.68 a Lua page GET, and older firmware the legacy page
                    // reader. Example: a box on 06.50 takes the middle branch.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                        strDiversion = connection.postWithSidToString("/data.lua", "page", "callRedi");
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
                        strDiversion = connection.getWithSidToString("/fon_num/rul_list.lua", "");
                    } else {
                        strDiversion = connection.readPageToString("rulall", "fon", "UTF-8");
                    }

                    // The old array is read before the update below overwrites it, which is what
                    // lets eventNotifierDiversion compare old and new afterwards.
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
        // Reads the mailbox settings, through SOAP when BoxInfo.has0635ButNot7360 says so and
        // otherwise through refreshMailbox. Automatic runs compare against the cache before it is
        // overwritten.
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

                    // The cached array is read before updateMailbox replaces it; manual refreshes
                    // skip event notification.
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
        // Phonebook.refresh does the fetching and storing; -1 is passed as its last argument. This
        // method only adds the screen update and error reporting.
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
        // Reads the Wi-Fi settings and, on models that support it, the guest network settings.
        // Each is parsed and compared with the cache on automatic runs, then stored. Four widget
        // types and the Wi-Fi screen are updated afterwards.
        Log.d("ConnectionTools.refreshWlanAndWlanGuest: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            @Override
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wlanTitle);
                    String strWlan;

                    // Older firmware spreads the settings over two pages whose texts are joined
                    // before parsing. Prefixing with an empty string turns a null reply into the
                    // text "null" instead of raising an exception on concatenation.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
                        strWlan = "" + connection.readWlanSoap();
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "07.08")) {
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

                    // On the first refresh nothing is cached yet, so old is null and no events are
                    // raised.
                    if (!manual) {
                        WlanState oldWlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), boxId);
                        if (oldWlanState != null)
                            eventNotifierWlan(boxId, oldWlanState, newWlanState);
                    }

                    MiscDatabase.getInstance().updateWlan(context.getContentResolver(), boxId, newWlanState);

                    // The guest network is read only on models in
                    // BoxSupport.WLAN_GUEST_SUPPORTED_MODELS; its page depends on firmware 06.98
                    // together with the build number passed as the second value.
                    if (BoxInfo.isInModelList(context, boxId, BoxSupport.WLAN_GUEST_SUPPORTED_MODELS)) {
                        String strWlanGuest;
                        if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
                            strWlanGuest = connection.postWithSidToString("/data.lua", "page", "wGuest");
                        } else {
                            strWlanGuest = connection.getWithSidToString("/wlan/guest_access.lua", "", "UTF-8");
                        }

                        WlanGuestState newWlanGuestState = new WlanGuestState(context, boxId, strWlanGuest);

                        if (!manual) {
                            WlanGuestState oldWlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);
                            if (oldWlanGuestState != null)
                                eventNotifierWlanGuest(boxId, oldWlanGuestState, newWlanGuestState);
                        }

                        MiscDatabase.getInstance().updateWlanGuest(context.getContentResolver(), boxId, newWlanGuestState);
                    }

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
        // Switches the 2.4 GHz and 5 GHz bands and updates the cached state.
        Log.d("ConnectionTools.setWlan: boxId = " + boxId + ", tag = " + tag);

        // The cached state is read on the calling thread and shared with the worker. The router
        // call receives it together with the new values.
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

                    // The cache is changed only after the router call returns without an
                    // exception, so a failed switch leaves the cached states as they were.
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

    /**
     * Writes the guest network settings. The form fields are chosen by firmware version, and the
     * current cached state fills every field the caller does not supply. The page is then read
     * back, and the parsed state decides between success and error.
     */
    private void setWlanGuest(final int boxId, final int widgetId, final String tag, final int mode, final String ssid, final String wpaKey, final int activateGuestAccess, final int downTimeValue) {
        Log.d("ConnectionTools.setWlanGuest: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", mode = " + mode + ", ssid = " + ssid + ", wpaKey = " + (wpaKey != null ? "***" : null) + ", activateGuestAccess = " + activateGuestAccess + ", downTimeValue = " + downTimeValue);

        // Without a cached guest state there is nothing to fill the form with, so the job only
        // releases its tag (the else branch below).
        final WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);

        Log.d("ConnectionTools.setWlanGuest: state = " + wlanGuestState);

        // Read on the calling thread; a null entry means the request did not come from a known
        // widget.
        final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

        if (wlanGuestState != null) {
            new Thread() {
                public void run() {
                    try {
                        Connection connection = Connection.connectionHelper(context, boxId, R.string.wlanGuestTitle);

                        if (widgetEntry != null) {
                            WidgetProvider.startProgress(context, widgetId);
                        }

                        startRefreshAnimation("de.galdeto.boxtogo.Wlan.UPDATE");

                        HashMap<String, String> parametersMultipart = new HashMap<>();

                        // Firmware 07.19 and later take the full field set, including the access
                        // point flags and the encryption fields. Each on/off value comes from
                        // activateGuestAccess, where only 1 means on.
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
                            parametersMultipart.put("activeNexusClient", String.valueOf(wlanGuestState.isActiveNexusClient()));
                            parametersMultipart.put("autoUpdate", wlanGuestState.isAutoUpdate() ? "1" : "0");
                            parametersMultipart.put("boxType", wlanGuestState.getBoxType());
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
                            // A down time above 0 enables the timeout and is sent as both timeout
                            // and timeoutTime; 0 disables it.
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
                            if (activateGuestAccess == 1) {
                                parametersMultipart.put("activate_guest_access", "on");

                                // The timeout fields are sent only with a positive down time, and
                                // disconnect_guest_access only when the cached state has it set.
                                if (downTimeValue > 0) {
                                    parametersMultipart.put("down_time_activ", "on");
                                    parametersMultipart.put("down_time_value", String.valueOf(downTimeValue));
                                    if (wlanGuestState.isDisconnectGuestAccess()) {
                                        parametersMultipart.put("disconnect_guest_access", "on");
                                    }
                                }
                                parametersMultipart.put("guest_ssid", ssid);

                                // From 05.58 (build as given) the security mode is sent with the
                                // caller's key. Older firmware takes wlan_security and wpa_modus,
                                // and there the caller's key is used only when the cached
                                // wlan_security is 0; otherwise the cached key is sent again.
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

                                    if (wlanGuestState.getWlanSecurity() == 0) {
                                        parametersMultipart.put("wpa_key", wpaKey);
                                    } else {
                                        parametersMultipart.put("wpa_key", wlanGuestState.getWpaKey());
                                    }
                                }
                            }

                            parametersMultipart.put("btnSave", "");
                        }

                        // Boxes for which has0635ButNot7360 is true get the form posted to
                        // data.lua with an "apply" field. For firmware 06.98 and later, this is
                        // the only request in this method that carries the settings.
                        if (BoxInfo.has0635ButNot7360(context, wlanGuestState.getBoxId())) {
                            parametersMultipart.put("apply", "");
                            connection.postWithSidToString("/data.lua", parametersMultipart);
                        }

                        final String content;

                        // From 06.98 the result is a fresh read of the wGuest page. Before that,
                        // the legacy form post itself returns the page that is parsed.
                        if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
                            content = connection.postWithSidToString("/data.lua", "page", "wGuest");
                        } else {
                            content = connection.postWithSidToString("/wlan/guest_access.lua", parametersMultipart, "UTF-8");
                        }

                        final WlanGuestState newWlanGuestState = new WlanGuestState(context, wlanGuestState.getBoxId(), content);

                        Log.d("ConnectionTools.setWlanGuest: wlanGuestState = " + newWlanGuestState);

                        stopRefreshAnimation("de.galdeto.boxtogo.Wlan.UPDATE");

                        WidgetProvider.stopProgress(context, widgetId);

                        // A parsed activation value of 0 is treated as failure and raised as
                        // wlanGuestSetError. Any other value is cached together with the refresh
                        // time.
                        if (newWlanGuestState.getActivateGuestAccess() != 0) {
                            MiscDatabase.getInstance().updateWlanGuest(context.getContentResolver(), wlanGuestState.getBoxId(), newWlanGuestState);
                            SettingsDatabase.getInstance().put(context.getContentResolver(), wlanGuestState.getBoxId(), "lastrefreshwlan", Calendar.getInstance().getTimeInMillis());

                            WidgetProvider.updateAll(context, 3);

                            if (widgetEntry != null && widgetEntry.isShortcut()) {
                                toast(context.getString(newWlanGuestState.getActivateGuestAccess() == 1 ? R.string.wlanGuestActivated : R.string.wlanGuestDeactivated, 1));
                            }

                            updateView("de.galdeto.boxtogo.Wlan.UPDATE");
                        } else {
                            throw new BoxToGoException("ConnectionTools.setWlanGuest", context.getString(R.string.wlanGuestSetError));
                        }
                    } catch (Exception e) {
                        // A shortcut widget gets a toast, and the broadcast below is sent in every
                        // case.
                        if (widgetEntry != null && widgetEntry.isShortcut()) {
                            toast(e);
                        }

                        Log.w("ConnectionTools.setWlanGuest", e);

                        sendErrorMessage("de.galdeto.boxtogo.Wlan.UPDATE", boxId, e, "ConnectionTools.setWlanGuest");
                    }

                    finishJob(tag);
                }
            }.start();
        } else {
            finishJob(tag);
        }
    }

    /**
     * Reads the home network page, stores the refresh time, parses the devices, raises device
     * events on automatic runs, and caches the devices.
     */
    private void refreshWakeOnLan(final int boxId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshWakeOnLan: boxId = " + boxId + ", tag = " + tag + ", manual = " + manual);

        new Thread() {
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wakeOnLan);

                    final String content = connection.readHomenet();

                    // With logging enabled, the raw page is also written to a debug file.
                    if (Settings.getPreference(context, "logs", false)) {
                        Tools.writeStringToSD(context, boxId, R.string.debugwakeonlanfilename, content);
                    }

                    // The refresh time is written before parsing, so a parse failure still counts
                    // as a refresh.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshhomenet", Calendar.getInstance().getTimeInMillis());

                    final WakeOnLanArray wakeOnLanArray = WakeOnLan.parse(context, boxId, content);

                    // The cached array is read before it is replaced below, so events compare the
                    // previous state with the new one.
                    if (!manual) {
                        final WakeOnLanArray wakeOnLanArrayOld = MiscDatabase.getInstance().queryWakeOnLan(context, boxId, null);
                        eventNotifierHomenet(boxId, wakeOnLanArrayOld, wakeOnLanArray);
                    }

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
     * Builds the notes for one event over the given devices. When the event's boolean value is
     * set, every device gets a note by name; every device whose MAC the event selects gets a note
     * of its own. A device covered both ways appears twice, and the callers remove duplicates
     * before notifying.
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
     * Computes the device sets for every home network event kind, then builds notes for each event
     * configured for this box. The difference sets and the arrivals per event key come from
     * WakeOnLanArray.
     */
    private void eventNotifierHomenet(int boxId, WakeOnLanArray oldArray, WakeOnLanArray newArray) {
        WakeOnLanArray added = oldArray.difference(newArray);
        WakeOnLanArray removed = newArray.difference(oldArray);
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

        // With no events configured for the box, the note list stays empty and no notification is
        // sent.
        EventList events = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);

        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                String key = event.getKey();
                switch (key) {
                    case "homenet_event_new":
                        eventList.addAll(buildEventsHomeNet(event, added, context.getString(R.string.homenetEventNewShort)));
                        break;
                    case "homenet_event_removed":
                        eventList.addAll(buildEventsHomeNet(event, removed, context.getString(R.string.homenetEventRemovedShort)));
                        break;
                    // IP changes use their own message, which contains the new address, and are
                    // reported only for selected MACs; there is no all-devices option.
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

        // The title is prefixed with the box name only when more than one box is configured.
        // Example: a second box named Office gives "Office: " followed by the home network title.
        if (!eventList.isEmpty()) {
            String title = (BoxChoose.getCount(context) > 1 ? BoxChoose.getBoxName(context, boxId) + ": " : "") + context.getString(R.string.homeNet);
            EventNotifierActivity.notify(context, boxId, "homenet", R.drawable.ic_tab_homenet, title, eventList.removeDuplicates());
        }
    }

    /**
     * added and removed are only logged; the notes come from SmartHomeArray.eventArrived with the
     * configured events and the old array.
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

    /**
     * Same pattern as the other notifiers: the configured events and the old array go to
     * eventArrived, and a non-empty result becomes one notification with the box name prefixed
     * when there are several boxes.
     */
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
     * Shares the "wlan" notification key with eventNotifierWlan but uses the guest icon.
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

    private void eventNotifierNetMonitor(final int boxId, NetMonitorArray oldArray, NetMonitorArray newArray) {
        EventList eventList = MiscDatabase.getInstance().queryEvents(context.getContentResolver(), boxId);
        EventNoteList noteList = newArray.eventArrived(context, eventList, oldArray);
        Log.d("ConnectionTools.eventNotifierNetMonitor: eventList = " + noteList);
        if (!noteList.isEmpty()) {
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

    /**
     * Fetches calls from the router, stores only entries not yet in the database, downloads new
     * voice messages and faxes in the background, resolves names for new numbers, and posts the
     * result to refreshHandler. Success and failure both end with that one message.
     */
    private void refreshCallslist(final int boxId, final boolean manual, final int widgetId, final String tag) {
        Log.d("ConnectionTools.refreshCallslist: boxId = " + boxId + ", manual = " + manual + ", widgetId = " + widgetId + ", tag = " + tag);
        new Thread() {
            @Override
            public void run() {
                // The bundle is filled before the try block, so refreshHandler gets box, manual,
                // tag and widget even when the fetch throws; only the error keys are added in that
                // case.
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
                    // The timestamp the router returned the last time; 0 means none has been
                    // stored yet.
                    long timeStamp = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "callslisttimestamp", 0L);
                    Log.d("ConnectionTools.refreshCallslist: timestamp = " + timeStamp);
                    // The start point is the latest call that is not ongoing. When the latest
                    // entry with an empty path is older, it is used instead, so calls whose
                    // message path was still missing are fetched again.
                    CallsListEntry latestNotOngoing = CallsListDatabase.getInstance().latestNotOngoing(context.getContentResolver(), boxId);
                    Log.d("ConnectionTools.refreshCallslist: latestNotOngoing = " + latestNotOngoing);
                    final CallsListEntry latestWithEmptyPath = CallsListDatabase.getInstance().latestWithEmptyPath(context.getContentResolver(), boxId);
                    Log.d("ConnectionTools.refreshCallslist: latestWithEmptyPath = " + latestWithEmptyPath);
                    if (latestWithEmptyPath != null && latestWithEmptyPath.getTime() != null && latestNotOngoing != null && latestNotOngoing.getTime() != null && latestWithEmptyPath.getTime().before(latestNotOngoing.getTime())) {
                        latestNotOngoing = latestWithEmptyPath;
                    }
                    Log.d("ConnectionTools.refreshCallslist: latest = " + latestNotOngoing);
                    CallsListArray currentCallslist;
                    // Model 6360 on exactly 05.25 takes the extended list. Every other firmware
                    // from 05.04 on uses SOAP with a day range and offset, and older firmware the
                    // plain list.
                    if (BoxInfo.isModel(context, boxId, "6360") && BoxInfo.isSubVersion(context, boxId, "05.25")) {
                        callslist = connection.readCallslistExt();
                        if (Settings.getPreference(context, "logs", false)) {
                            Tools.writeStringToSD(context, boxId, context.getString(R.string.debugcallslistfilename), callslist);
                        }
                        currentCallslist = new CallsListArray(context, boxId, callslist, null);
                    } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.04")) {
                        // Both stay -1 without a start point. Otherwise days counts whole days
                        // back plus one and offset is the call id minus one. Example: a latest
                        // call 36 hours old gives 129600000 / 86400000 = 1, plus 1 = 2 days.
                        long days = -1;
                        int offset = -1;
                        if (latestNotOngoing != null) {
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
                    // Only a non-empty reply with a timestamp tag can change the stored timestamp.
                    boolean started = Tools.isNotEmpty(callslist);
                    if (started) {
                        if (callslist.contains("<timestamp>")) {
                            long newTimestamp = Tools.matchLong(callslist, "<timestamp>(\\d+)</timestamp>", 0L);
                            Log.d("ConnectionTools.refreshCallslist: newTimestamp = " + newTimestamp);
                            // With nothing stored (0) and a non-empty list, the new timestamp is
                            // saved. When the router reports a timestamp different from the stored
                            // one, 0 is saved instead. Example: stored 0, reply 500 with calls,
                            // saves 500; a later reply 600 saves 0.
                            if (newTimestamp > 0) {
                                boolean update = false;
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
                    // The refresh time is written even when the reply was empty; the 30-second
                    // check above reads it on the next run.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshcallslist", Calendar.getInstance().getTimeInMillis());
                    // Entries whose message path is now known are written back to the database,
                    // and the path refresh is marked for the latest of them, with 180000 ms passed
                    // to updatePathRefreshed.
                    if (!currentCallslist.isEmpty()) {
                        final CallsListArray withPath = currentCallslist.filterWithNonEmptyPath();
                        Log.d("ConnectionTools.refreshCallslist: withPath = " + withPath);
                        if (!withPath.isEmpty()) {
                            CallsListDatabase.getInstance().updatePaths(context.getContentResolver(), boxId, withPath);
                            CallsListDatabase.getInstance().updatePathRefreshed(context.getContentResolver(), boxId, withPath.latest(), 180000L);
                        }
                    }
                    // Only entries not among the 10 newest stored ones count as new. A null
                    // difference leaves "count" unset, and refreshHandler then reads 0.
                    final CallsListArray newest = CallsListDatabase.getInstance().loadNewest(context.getContentResolver(), boxId, 10);
                    final CallsListArray difference = currentCallslist.difference(newest);
                    Log.d("ConnectionTools.refreshCallslist: difference = " + difference);
                    if (difference != null) {
                        if (!currentCallslist.isEmpty() && !difference.isEmpty()) {
                            // The count shown and notified is the new calls filtered by the
                            // configured call types and, when set, by device; the full difference
                            // is still saved.
                            CallsListArray filtered = difference.filterTypes(Settings.getPreference(context, boxId, "notificationcalltypes"));
                            Log.d("ConnectionTools.refreshCallslist: filtered.types = " + filtered);
                            String devices = Settings.getPreference(context, boxId, "notificationdevices", "");
                            if (Tools.isNotEmpty(devices)) {
                                filtered = filtered.filterDevices(devices);
                            }
                            Log.d("ConnectionTools.refreshCallslist: filtered.devices = " + filtered);
                            int countFiltered = filtered.size();
                            bundle.putInt("count", filtered.size());
                            CallsListArray callMonitorEntries = CallsListDatabase.getInstance().loadCallMonitor(context.getContentResolver(), boxId);
                            Log.d("ConnectionTools.refreshCallslist: callMonitorEntries = " + callMonitorEntries);
                            // New entries are compared with the call monitor entries;
                            // setUnreadOrRemoveFromList receives the country and area codes and
                            // two false flags.
                            difference.setUnreadOrRemoveFromList(callMonitorEntries, countryCode, areaCode, false, false);
                            // Entries of types 9 and 11 are deleted before saving and type 8 after
                            // it.
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 9);
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 11);
                            // Counted before saving, so an empty database, as on the first
                            // refresh, gives 0 and no messages are downloaded below.
                            int countBeforeSaving = CallsListDatabase.getInstance().count(context.getContentResolver(), boxId);
                            Log.d("ConnectionTools.refreshCallslist: countBeforeSaving = " + countBeforeSaving);
                            CallsListDatabase.getInstance().save(context.getContentResolver(), boxId, difference);
                            CallsListDatabase.getInstance().deleteByType(context.getContentResolver(), boxId, 8);
                            // maxentries 0 or less keeps all entries; a positive value trims the
                            // stored list to that many.
                            int maxEntries = Integer.parseInt(Settings.getPreference(context, boxId, "maxentries", "0"));
                            if (maxEntries > 0) {
                                CallsListDatabase.getInstance().trim(context.getContentResolver(), boxId, maxEntries);
                            }
                            // A manual refresh marks everything read and notified, so the user is
                            // not notified of calls they are looking at.
                            if (manual) {
                                CallsListDatabase.getInstance().setAllReadAndNotified(context.getContentResolver(), boxId);
                            }
                            // Message download needs Tools.isFull and loadMessages set to 2, or to
                            // 1 with Wi-Fi or Ethernet, and a database that had entries before
                            // this save.
                            if (Tools.isFull()) {
                                int loadMessages = Integer.parseInt(Settings.getPreference(context, boxId, "loadMessages"));
                                boolean wifiConnected = NetworkUtils.isWiFiOrEthernetConnected(context);
                                // 2: always, 1: only with WiFi or Ethernet
                                if ((loadMessages == 2 || (loadMessages == 1 && wifiConnected)) && countBeforeSaving > 0) {
                                    // Downloads run on their own thread so the lookup and the
                                    // result message below are not delayed by large files.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            final Set<Integer> types = new HashSet<>();
                                            types.add(5);
                                            types.add(6);
                                            types.add(7);
                                            // Types 5, 6 and 7 are downloaded. Transcription then
                                            // gets only type 5 entries, and only when the setting
                                            // is on and InApp reports the voice_messages_to_text
                                            // subscription.
                                            final CallsListArray callslist = loadMessages(boxId, difference.filterTypes(types), manual);
                                            if (Settings.getBoolPreference(context, boxId, "voiceMessagesToText") && InApp.isSubcribed(context, "voice_messages_to_text")) {
                                                convertVoiceMessageToTextGoogle(boxId, callslist.filterTypes("5"), manual);
                                            }
                                        }
                                    }.start();
                                }
                            }
                            // New numbers are looked up in the call database, the phonebook, the
                            // contacts and by reverse lookup. lookup also releases the tag, and
                            // whichever of it and refreshHandler runs finishJob first fires the
                            // listener.
                            int sources = Constants.LOOKUP_SOURCE_DATABASE + Constants.LOOKUP_SOURCE_PHONEBOOK + Constants.LOOKUP_SOURCE_CONTACTS + Constants.LOOKUP_SOURCE_REVERSE;
                            lookup(boxId, tag, difference.getPhonenumberListForLookup(), countFiltered, sources);
                        } else {
                            // There were no new calls, so refreshHandler reports a count of 0.
                            bundle.putInt("count", 0);
                        }
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshCallslist", e);
                    // Both the message and the stack trace go to refreshHandler, which shows them
                    // only for manual refreshes.
                    bundle.putString("errormessage", e.getMessage());
                    bundle.putString("stacktrace", Tools.stackTraceToString(e));
                }
                Message msg = new Message();
                msg.setData(bundle);
                // The result goes to the main thread, where refreshHandler updates widgets and
                // screens and releases the tag.
                refreshHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Requests a smart home refresh through ConnectionService instead of running it on this
     * thread. The intent has no tag and no manual flag, so the refresh runs as an automatic one
     * and no listener waits for it.
     */
    private void refreshSmartHome(int boxId, long ain, int appWidgetId) {
        Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "smarthome");
        intent.putExtra("boxid", boxId);
        intent.putExtra("id", ain);
        intent.putExtra("appWidgetId", appWidgetId);
        Main.startService(context, intent);
    }

    /**
     * Returns the first cached entry of the same box whose member list contains this entry's id as
     * a string, or null when no group lists it.
     */
    private SmartHomeEntry getSmartHomeGroup(SmartHomeEntry member) {
    	Log.d("MiscDatabase.getSmartHomeGroup: entry = " + member);
    	for (SmartHomeEntry smartHomeEntry : MiscDatabase.getInstance().querySmartHome(context, member.getBoxId())) {
    		List<String> members = smartHomeEntry.getMembers();
    		if (members != null && members.contains(String.valueOf(member.getId()))) {
    			return smartHomeEntry;
    		}
    	}
    	return null;
    }

    /**
     * True when any cached group lists the entry as a member.
     */
    private boolean isMember(SmartHomeEntry member) {
    	return getSmartHomeGroup(member) != null;
    }

	/* id == -1 -> refresh all */
    private void refreshSmartHome(final int boxId, final long id, final int widgetId, final String messageApiTag, final boolean manual, final int connectionId) {
    	// A non-negative id looks up a single cached entry; a negative id leaves it null and
    	// refreshes all devices. Unsupported boxes only release the tag.
    	final SmartHomeEntry smartHomeEntry = id >=  0L ? MiscDatabase.getInstance().querySmartHome(context, boxId, id) : null;
        Log.d("ConnectionTools.refreshSmartHome: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId + ", smartHomeEntry = " + smartHomeEntry + ", connectionId = " + connectionId);
        Log.d("ConnectionTools.refreshSmartHome: boxInfo = " + BoxInfo.toString(context, boxId));
        if (!BoxSupport.isSmartHomeSupported(context, boxId)) {
            finishJob(messageApiTag);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                SmartHomeArray smartHomeArray = null;
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.smartHomeTitle);

                    // Firmware 06.10 (build 28144) and later read the full device list. From 07.00
                    // templates are added and from 07.39 triggers, each appended only when its
                    // list is not empty.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144")) {
                        String page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getdevicelistinfos", "UTF-8");
                        smartHomeArray = new SmartHomeArray(boxId, page);
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=gettemplatelistinfos", "UTF-8");
                            // The template parser receives the device list already read, so
                            // templates are parsed against those devices.
                            SmartHomeArray smartHomeArrayTmp = SmartHome.parseTemplateListInfos(boxId, page, smartHomeArray);
                            if (!smartHomeArrayTmp.isEmpty()) {
                                smartHomeArray.addAll(smartHomeArrayTmp);
                            }
                        }
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=gettriggerlistinfos", "UTF-8");
                            SmartHomeArray smartHomeArrayTmp = SmartHome.parseTriggerListInfos(boxId, page);
                            if (!smartHomeArrayTmp.isEmpty()) {
                                smartHomeArray.addAll(smartHomeArrayTmp);
                            }
                        }
                    }
                    else {
                        String page = null;
                        // Older firmware with the newer interface reads the switch list for a full
                        // refresh, or wraps the single cached entry, whose fields are then
                        // refreshed below. Without that interface the overview web page is parsed
                        // instead.
                        if (BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId)) {
                            /* get Switches */
                            if (smartHomeEntry == null) {
                                page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getswitchlist");
                                smartHomeArray = new SmartHomeArray(boxId, page);
                            }
                            else {
                                smartHomeArray = new SmartHomeArray();
                                smartHomeArray.add(smartHomeEntry);
                            }
                        }
                        else {
                            page = connection.getWithSidToString("/net/home_auto_overview.lua", "");
                            smartHomeArray = SmartHome.parseWebsite(boxId, page);
                        }
                    }
                    Log.d("SmartHome.refresh: array = " + smartHomeArray);
                    if (BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId)) {
                        // Per-device queries are needed only for older firmware with the newer
                        // interface, because the list read above holds only the switches.
                        if (!BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144") && !smartHomeArray.isEmpty()) {
                            for (int i = 0; i < smartHomeArray.size(); i++) {
                                SmartHomeEntry entry = smartHomeArray.get(i);
                                // The AIN is URL-encoded because it goes into the query string.
                                String ain = URLEncoder.encode(entry.getAin());
                                String page = null;

                                // From 05.55 (build 26045) the switch state is asked per device.
                                // Any non-empty reply marks the entry as a switch; a numeric reply
                                // sets the state, with "1" as on and anything else as off.
                                if (BoxInfo.hasMinSubVersion(context, boxId, "05.55", "26045")) {
                                    page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchstate");
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchstate: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                        entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_SWITCH);
                                        if (Tools.isNumeric(page)) {
                                            entry.setState("1".equals(page) ? 1 : 0);
                                        }
                                    }

                                    // Names and presence are fetched only on a full refresh; a
                                    // single-entry refresh keeps the cached name.
                                    if (smartHomeEntry == null) {
                                        /* name der Schalter holen */
                                        page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchname");
                                        Log.d("ConnectionTools.refreshSmartHome.getswitchname: name = " + page);
                                        if (Tools.isNotEmpty(page)) {
                                            page = page.trim();
                                            entry.setName(page);
                                        }

                                        /* Prüfen ob Schalter erreichbar ist */
                                        page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchpresent");
                                        Log.d("ConnectionTools.refreshSmartHome.getswitchpresent: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                        if (Tools.isNotEmpty(page)) {
                                            page = page.trim();
                                            if (Tools.isNumeric(page)) {
                                                entry.setPresent("1".equals(page));
                                            }
                                        }
                                    }
                                }

                                // Power and energy readings are also fetched only on a full
                                // refresh. A positive reading marks the entry as a power meter;
                                // example: a reply of "1500" sets power 1500 and adds the power
                                // meter bit.
                                if (smartHomeEntry == null) {
                                    /* Stromdaten */
                                	page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchpower");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                    }
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchpower: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNumeric(page)) {
                                        int power = Integer.parseInt(page);
                                        entry.setPower(power);
                                        if (power > 0) {
                                            entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_POWER_METER);
                                        }
                                    }

                                    /* Energie Daten */
                                    page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchenergy");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                    }
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchenergy: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNumeric(page)) {
                                        int energy = Integer.parseInt(page);
                                        entry.setEnergy(energy);
                                        if (energy > 0) {
                                            entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_POWER_METER);
                                        }
                                    }
                                }
                                Log.d("ConnectionTools.refreshSmartHome: entry = " + entry);
                                // A single-entry refresh stores the entry right here, which is why
                                // the full update below skips this case.
                                if (smartHomeEntry != null) {
                                    MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), entry);
                                }
                            }
                        }
                    }
                    if (smartHomeEntry == null || !BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId) || BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144")) {
                    	/* a single entry on the older interface was already stored above; otherwise replace the stored list. */
                        SmartHomeArray smartHomeArrayOld = MiscDatabase.getInstance().querySmartHome(context, boxId, 0);
                        MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), boxId, smartHomeArray);
                        if (!manual) {
                        	eventNotifierSmartHome(boxId, smartHomeArrayOld, smartHomeArray);
                        }
                        updateWearSmartHome(connectionId, smartHomeArray);
                    }
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshsmarthome", Calendar.getInstance().getTimeInMillis());
                    updateView("de.galdeto.boxtogo.Smarthome.UPDATE", boxId);
                }
                catch (Exception ex) {
                    // A widget request gets a toast. Otherwise the smart home screen gets the
                    // error broadcast, and the exception is also passed to sendErrorMessageWear.
                    Log.w("ConnectionTools.refreshSmartHome", ex);
                    if (widgetId != 0) {
                        toast(ex);
                    }
                    else {
                        sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, ex, "ConnectionTools.refreshSmartHome");
                        sendErrorMessageWear(connectionId, ex);
                    }
                }
                // Cleanup runs on every path and stops the animations that setSmartHomeColor and
                // setSmartHomeBlind leave running when they hand off to this refresh.
                WidgetProviderSmartHome.stopRefreshAnimation(context);
                stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                WidgetProvider.stopProgress(context, widgetId);
                WidgetProvider.updateAll(context, 13);
                WidgetProviderSmartHome.updateAll(context);
                updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");
                finishJob(messageApiTag);
            }
        }.start();
    }

    /**
     * Switches one smart home entry: triggers are set active or inactive, templates applied, plain
     * switches turned on or off. The router's reply decides the success toast, and groups and
     * members are refreshed afterwards.
     */
    private void setSmartHomeSwitch(final int boxId, final long id, final int switchCmd_, final int widgetId, final String messageApiTag, final int connectionId) {
        Log.d("ConnectionTools.setSmartHomeSwitch: boxId = " + boxId + ", id = " + id + ", switchCmd_ = " + switchCmd_ + ", widgetId = " + widgetId + ", tag = " + messageApiTag + ", connectionId = " + connectionId);
    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
        Log.d("ConnectionTools.setSmartHomeSwitch: widgetEntry = " + widgetEntry);
        final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
        Log.d("ConnectionTools.setSmartHomeSwitch: smartHomeEntry = " + smartHomeEntry);
        // An id missing from the cache only releases the tag.
        if (smartHomeEntry == null) {
            finishJob(messageApiTag);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Stays true for triggers, templates and the older interface, so those are always
                // refreshed afterwards; plain switches refresh only when they are groups or
                // members, and errors never refresh.
                boolean update = true;
                try {
                    int switchCmd = switchCmd_;
                    // -1 means toggle: a cached state of 0 gives 1 and any other state gives 0.
                    if (switchCmd == -1) {
                        switchCmd = smartHomeEntry.getState() == 0 ? 1 : 0;
                    }
                    // A widget set to always switch on (1) or off (0) overrides the computed
                    // command; other values keep it.
                    if (widgetEntry != null) {
                    	switch (widgetEntry.getSwitchTo()) {
                    	case 1: switchCmd = 1; break;
                    	case 0: switchCmd = 0; break;
                    	}
                    }
                    Log.d("ConnectionTools.setSmartHomeSwitch: switchCmd = " + switchCmd);

                    startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                    startRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                    WidgetProviderSmartHome.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);
                    Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);
                    if (BoxSupport.isNewSmartHomeInterfaceSupported(context, smartHomeEntry.getBoxId())) {
                        String ain = URLEncoder.encode(smartHomeEntry.getAin());
                        boolean trigger = smartHomeEntry.isTrigger();
                        String page = null;
                        // The router answers with the id of the trigger or template it acted on,
                        // and the toast is shown only when that id equals the entry's id.
                        if (trigger) {
                        	page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=settriggeractive&active=" + switchCmd);
                        	Log.d("ConnectionTools.setSmartHomeSwitch.trigger: page = \"" + page + "\"");
                       		int id = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch.trigger: trigger = " + id);
                            if (id == smartHomeEntry.getId()) {
                                toast(context.getString(smartHomeEntry.isScenario() ? R.string.scenarioExecuted : R.string.templateExecuted, smartHomeEntry.getName()));
                            }
                            updateWearSmartHome(connectionId, smartHomeEntry);
                    	}
                    	else if (smartHomeEntry.isTemplate()) {
                    		page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=applytemplate");
                    		Log.d("ConnectionTools.setSmartHomeSwitch.template: page = \"" + page + "\"");
                       		int templateId = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch.template: templateId = " + templateId);
                            if (templateId == smartHomeEntry.getId()) {
                                toast(context.getString(smartHomeEntry.isScenario() ? R.string.scenarioExecuted : R.string.templateExecuted, smartHomeEntry.getName()));
                            }
                            updateWearSmartHome(connectionId, smartHomeEntry);
                    	}
                    	else {
                            // The reply must be a lone 0 or 1. Anything else gives -1, which is
                            // cached and then raised as errorSmarthomeSwitch.
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + (switchCmd == 1 ? "setswitchon" : "setswitchoff"));
                            Log.d("ConnectionTools.setSmartHomeSwitch: page = \"" + page + "\"");
                       		int newState = Tools.matchInt(page, "\\s*([0|1])\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch: newState = " + newState);
                            smartHomeEntry.setState(newState);
                            updateWearSmartHome(connectionId, smartHomeEntry);
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            if (newState == -1) {
                            	throw new Exception(context.getString(R.string.errorSmarthomeSwitch));
                            }
                            else if (widgetId != 0) {
                                toast(newState == 1 ? context.getString(R.string.switchedOn, smartHomeEntry.getName()) : context.getString(R.string.switchedOff, smartHomeEntry.getName()));
                            }
                    		/* If smartHomeEntry belongs to a group then refresh all members of this group. */
                            update = smartHomeEntry.isGroup() || isMember(smartHomeEntry);
                        }
                    }
                    else {
                        // The older interface has no switch webservice, so the home automation
                        // form is posted instead.
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("command", "SwitchOnOff");
                        parameters.put("id", String.valueOf(smartHomeEntry.getId()));
                        parameters.put("value_to_set", String.valueOf(switchCmd));
                        parameters.put("xhr", "1");
                        connection.postWithSidToString("/net/home_auto_query.lua", parameters);
                    	update = true;
                    }
                }
                catch (Exception ex) {
                    Log.w("ConnectionTools.setSmartHomeSwitch", ex);
                    if (widgetId != 0) {
                        toast(ex);
                    }
                    else {
                        sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, ex, "ConnectionTools.setSmartHomeSwitch");
                        sendErrorMessageWear(connectionId, ex);
                    }
                	// A failed switch skips the follow-up refresh.
                	update = false;
                }
                stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                WidgetProviderSmartHome.stopRefreshAnimation(context);
                WidgetProvider.stopProgress(context, widgetId);
                WidgetProvider.updateAll(context, 13);
                WidgetProviderSmartHome.updateAll(context);
                updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                finishJob(messageApiTag);
                // The follow-up refresh is requested only after the tag is released, so the caller
                // is not kept waiting for it.
                if (update) {
                	refreshSmartHome(boxId, id, widgetId);
                }
            }
        }.start();
    }

	/**
	 * Only logs the connection id.
	 */
	private void updateWearSmartHome(final int connectionId, final SmartHomeArray smartHomeArray) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId);
	}

	/**
	 * Only logs the connection id and the entry.
	 */
	private void updateWearSmartHome(int connectionId, SmartHomeEntry smartHomeEntry) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId + ", entry = " + smartHomeEntry);
	}

	/**
	 * Only logs the connection id and the message; the callers in this class pass exceptions,
	 * which resolve to the overload at the end of the class.
	 */
	private void sendErrorMessageWear(int connectionId, String errorMessage) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId + ", errorMessage = " + errorMessage);
	}

	///// Smarthome /////

	/**
	 * Sets the target temperature or the boost of a smart home device on a background thread.
	 *
	 * @param boost <0 = set temperature, 0 = boost off, >0 = boost on for this many minutes
	 * @param temperature target temperature, used only if boost < 0
	 */
	private void setSmartHomeTemperature(final int boxId, final long id, final int widgetId, final String tag,
			final int temperature, final int boost, final int connectionId) {
		// Sends one request to the router, either a target temperature or a boost end time, caches
		// the returned value and shows a toast for widget requests.
		Log.d("ConnectionTools.setSmartHomeTemperature: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId
				+ ", tag = " + tag + ", temperature = " + temperature + ", boost = " + boost + ", connectionId = "
				+ connectionId);

		// A null entry fails on getBoxId inside the try block and is reported like any other
		// error.
		final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
		Log.d("ConnectionTools.setSmartHomeTemperature: smartHomeEntry = " + smartHomeEntry);

		new Thread() {
			@Override
			public void run() {
				// Any non-negative widget id, 0 included, starts the smart home widget animation
				// and the progress indicator.
				if (widgetId >= 0) {
					WidgetProviderSmartHome.startRefreshAnimation(context);
					WidgetProvider.startProgress(context, widgetId);
				}

				startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");

				try {
					final Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);

					final String ain = URLEncoder.encode(smartHomeEntry.getAin());

					// The end timestamp is in seconds. Example: boost 30 with now at 1000000 s
					// gives 1000000 + 1800 = 1001800; boost 0 sends endtimestamp 0, which ends the
					// boost.
					long endtime = 0;
					if (boost > 0) {
						// boost is given in minutes
						final long nowTime = System.currentTimeMillis() / 1000;
						endtime = nowTime + (boost * 60L);
					}

					final String switchcmd;
					if (boost >= 0) {
						switchcmd = "sethkrboost&endtimestamp=" + endtime;

					} else {
						switchcmd = "sethkrtsoll&param=" + temperature;
					}

					final String page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
					Log.d("ConnectionTools.setSmartHomeTemperature: page = \"" + page + "\"");

					// the box answers with the new temperature or the boost end time
					final int newTemperature = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
					Log.d("ConnectionTools.setSmartHomeTemperature: newTemperature or boost = " + newTemperature);

					// In boost mode the reply is cached as the boost end time. The toast text is
					// taken from the entry whose value in boostEntryValues equals the requested
					// minutes.
					if (boost >= 0) {
						smartHomeEntry.setBoostActive(boost > 0);
						smartHomeEntry.setBoostEndTime(newTemperature);

						if (widgetId != 0) {
							final String[] boostEntries = context.getResources().getStringArray(R.array.boostEntries);
							final int[] boostValues = context.getResources().getIntArray(R.array.boostEntryValues);
							final String boostMinutes = context.getString(R.string.boostMinutes, boostEntries[Tools.indexOf(boost, boostValues)]);
							toast(boostMinutes);
						}

					} else {
						// The reply is cached before it is checked, so a failed request leaves -1
						// as the cached target temperature.
						smartHomeEntry.setTemperatureSoll(newTemperature);
						if (newTemperature == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeTemperature));
						}
						if (widgetId != 0) {
							final String message;
							// Replies of 254 and 253 get the fixed on and off messages; any other
							// value is shown as decoded degrees.
							if (newTemperature == 254) {
								message = context.getString(R.string.smarthomeTemperatureChangedOn);

							} else if (newTemperature == 253) {
								message = context.getString(R.string.smarthomeTemperatureChangedOff);

							} else {
								message = context.getString(R.string.smarthomeTemperatureChanged, Float.valueOf(smartHomeEntry.decodeTemperature(newTemperature, true)));
							}
							toast(message);
						}
					}

					MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

					// update wear app
					updateWearSmartHome(connectionId, smartHomeEntry);

				} catch (Exception e) {
					Log.w("ConnectionTools.setSmartHomeTemperature", e);
					if (widgetId != 0) {
						toast(e);

					} else {
						sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, e, "ConnectionTools.setSmartHomeTemperature");
						sendErrorMessageWear(connectionId, e);
					}
				}

				stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");

				WidgetProviderSmartHome.stopRefreshAnimation(context);
				WidgetProvider.stopProgress(context, widgetId);
				WidgetProvider.updateAll(context, 13);
				WidgetProviderSmartHome.updateAll(context);

				// The tag is released before the group refresh is requested.
				finishJob(tag);

				// refresh smartHome from box if it's a group or a member
				if (smartHomeEntry != null && (smartHomeEntry.isGroup() || isMember(smartHomeEntry))) {
					refreshSmartHome(boxId, id, widgetId);
				}
			}
		}.start();
	}

	/**
	 * Sets level, colour and colour temperature of a smart home device on a background thread.
	 *
	 * @param level 0-255, -1 = ignore
	 * @param color ARGB, -1 = ignore
	 * @param colorTemperature colour temperature, -1 = ignore
	 */
	private void setSmartHomeColor(final int boxId, final long id, final int widgetId, final String tag, final int level,
			final int color, final int colorTemperature, final int connectionId) {
		// Runs up to three steps in order, level, colour and colour temperature, each sent only
		// when its argument is not -1. A failed step throws, so later steps are skipped while
		// earlier ones stay applied and cached.
		Log.d("ConnectionTools.setSmartHomeColor: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId
				+ ", tag = " + tag + ", level = " + level + ", color = " + color + ", colorTemperature = "
				+ colorTemperature + ", connectionId = " + connectionId);

		final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
		Log.d("ConnectionTools.setSmartHomeColor: smartHomeEntry = " + smartHomeEntry);

		new Thread() {
			@Override
			public void run() {
				// Any non-negative widget id, 0 included, starts the widget animation and
				// progress.
				if (widgetId >= 0) {
					WidgetProviderSmartHome.startRefreshAnimation(context);
					WidgetProvider.startProgress(context, widgetId);
				}

				startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
				startRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
				startRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");

				try {
					final Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);

					final String ain = URLEncoder.encode(smartHomeEntry.getAin());
					String page;
					int value;

					if (level != -1) {
						// level
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=setlevel&level=" + level);
						Log.d("ConnectionTools.setSmartHomeColor.level: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeLevel));
						}

						smartHomeEntry.setLevel(value);
						// The router's 0 to 255 level is turned into a rounded percentage.
						// Example: a reply of 128 gives 128 / 255 * 100 = 50.2, rounded to 50.
						final int levelPercentage = Math.round(((float)value / 255) * 100);
						smartHomeEntry.setLevelPercentage(levelPercentage);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							toast(context.getString(R.string.smartHomeLevelChanged, levelPercentage));
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

					if (color != -1) {
						// set saturation and hue separate from brightness
						final float[] hsv = new float[3];
						// The ARGB colour is split into HSV; hue stays in degrees, and saturation
						// and value are scaled from 0..1 to 0..255. Example: pure red gives hue 0,
						// saturation 255 and value 255.
						Color.colorToHSV(color, hsv);
						final int hue = Math.round(hsv[0]);
						final int saturation = Math.round(hsv[1] * 255);
						final int brightness = Math.round(hsv[2] * 255);
						Log.d("ConnectionTools.setSmartHomeColor: hsv = " + Tools.arrayToString(hsv) + ", hue = " + hue + ", saturation = " + saturation + ", value = " + brightness);

						final String switchcmd = "setcolor&hue=" + hue + "&saturation=" + saturation + "&value=" + brightness + "&duration=0";
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
						Log.d("ConnectionTools.setSmartHomeColor.hue: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeColor));
						}

						// A colour switches the cached entry to mode 1 and clears the colour
						// temperature, so the two modes never show at once.
						smartHomeEntry.setHue(value);
						smartHomeEntry.setSaturation(saturation);
						smartHomeEntry.setCurrentMode(1);
						smartHomeEntry.setColorTemperature(-1);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							final String colorName = ColorSelectDialog.getColorName(context, value);
							if (Tools.isNotEmpty(colorName)) {
								toast(context.getString(R.string.smartHomeColorChanged, colorName));
							}
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

					if (colorTemperature != -1) {
						final String switchcmd = "setcolortemperature&temperature=" + colorTemperature + "&duration=0";
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
						Log.d("ConnectionTools.setSmartHomeColor.colorTemperature: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeColorTemperature));
						}

						// A colour temperature switches the entry to mode 4 and clears hue and
						// saturation.
						smartHomeEntry.setColorTemperature(value);
						smartHomeEntry.setHue(-1);
						smartHomeEntry.setSaturation(-1);
						smartHomeEntry.setCurrentMode(4);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							toast(context.getString(R.string.smartHomeColorTemperatureChanged, value));
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

				} catch (Exception e) {
					Log.w("ConnectionTools.setSmartHomeColor", e);
					if (widgetId != 0) {
						toast(e);

					} else {
						// Errors go to both dialogs because either may have started the request.
						sendErrorMessage("de.galdeto.boxtogo.ColorSelectDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeColor");
						sendErrorMessage("de.galdeto.boxtogo.BlindDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeColor");
						sendErrorMessageWear(connectionId, e);
					}
				}

				finishJob(tag);

				// refresh smartHome from box if it's a group or a member
				if (smartHomeEntry == null || (!smartHomeEntry.isGroup() && !isMember(smartHomeEntry))) {
					// Entries that are neither a group nor a member are finished here. Otherwise
					// the animations keep running until the refresh requested through
					// ConnectionService stops them.
					stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
					stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
					stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");

					WidgetProviderSmartHome.stopRefreshAnimation(context);
					WidgetProvider.stopProgress(context, widgetId);
					WidgetProvider.updateAll(context, 13);
					WidgetProviderSmartHome.updateAll(context);

					// update view
					updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
					updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");

				} else {
					refreshSmartHome(boxId, id, widgetId);
				}
			}
		}.start();
	}

    /**
     * Moves a blind either to a target (open, close, stop, or a toggle) or to a level in percent,
     * or both in that order. The last two router replies are kept on the entry to decide the next
     * toggle.
     */
    private void setSmartHomeBlind (final int boxId, final long id, final int widgetId, final String tag, final String target, final int levelPercentage, final int connectionId) {
        Log.d("ConnectionTools.setSmartHomeBlind: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId + ", tag = " + tag + ", target = " + target + ", levelPercentage = " + levelPercentage + ", connectionId = " + connectionId);

        final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
        Log.d("ConnectionTools.setSmartHomeBlind: smartHomeEntry = " + smartHomeEntry);
        
        new Thread () {
            public void run () {
                // The target actually sent. It stays as given unless the toggle is resolved, and
                // the final refresh decision reads it.
                String target2 = target;
                if (widgetId >= 0) {
                    WidgetProviderSmartHome.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);
                }
                
                startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                startRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                
                try {
                    Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);
                    String ainUrl = URLEncoder.encode(smartHomeEntry.getAin());
                    
                    String result;
                    String newTarget = null;
                    if (Tools.isNotEmpty(target)) {
                        // Holds the entry's last replies in order, oldest first, as parsed from
                        // the comma list; an empty or null value gives an empty list.
                        List<String> lastResultList = Tools.explode(Tools.unNull(smartHomeEntry.getLastResults()), ",");
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResultList = " + lastResultList);
                        
                        String lastResult = null;
                        if (lastResultList.size() > 0) {
                            lastResult = lastResultList.get(lastResultList.size() - 1);
                        }
                        String secondTolastResult = null;
                        if (lastResultList.size() > 1) {
                            secondTolastResult = lastResultList.get(lastResultList.size() - 2);
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResult = " + lastResult);
                        Log.d("ConnectionTools.setSmartHomeBlind: secondTolastResult = " + secondTolastResult);
                        
                        if ("open_close_stop".equals(target)) {
                            // mal gucken, ob wir den aktuellen Stand kennen
                            String webpage = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getdevicelistinfos", "UTF-8");
                            SmartHomeArray smartHomeArray = new SmartHomeArray(boxId, webpage);
                            SmartHomeEntry currentSmartHomeEntry = smartHomeArray.findByAin(smartHomeEntry.getAin());
                            Log.d("ConnectionTools.setSmartHomeBlind: currentSmartHomeEntry = " + currentSmartHomeEntry);
                            // The toggle is resolved from the live level. Because a cached close
                            // is stored as 100 percent, 0 percent is the open end and sends close,
                            // and 100 sends open. In between, a last open or close sends stop, and
                            // after a stop the second-to-last reply is repeated, defaulting to
                            // close.
                            if (currentSmartHomeEntry != null) {
                                int currentLevelPercentage = currentSmartHomeEntry.getLevelPercentage();
                                Log.d("ConnectionTools.setSmartHomeBlind: currentLevelPercentage = " + currentLevelPercentage);
                                if (currentLevelPercentage == 0) {
                                    target2 = "close";
                                } else if (currentLevelPercentage == 100) {
                                    target2 = "open";
                                } else {
                                    if ("open".equals(lastResult) || "close".equals(lastResult)) {
                                        target2 = "stop";
                                    } else if ("stop".equals(lastResult) && "close".equals(secondTolastResult)) {
                                        target2 = "close";
                                    } else if ("stop".equals(lastResult) && "open".equals(secondTolastResult)) {
                                        target2 = "open";
                                    } else {
                                        target2 = "close";
                                    }
                                }
                                Log.d("ConnectionTools.setSmartHomeBlind.BLIND_TARGET_OPEN_CLOSE_STOP: target = " + target2);
                            } else {
                                target2 = target;
                            }
                        }
    
                        // The trimmed reply is taken as the new target; only close, open and stop
                        // count as success.
                        result = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ainUrl + "&switchcmd=setblind&target=" + target2);
                        Log.d("ConnectionTools.setSmartHomeBlind: result = \"" + result + "\"");
                        
                        if (Tools.isNotEmpty(result)) {
                            newTarget = result.trim();
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: newTarget = \"" + newTarget + "\"");
    
                        // The reply is appended and the list trimmed to its last two, so it always
                        // holds the previous and the latest reply. Example: [open, stop] plus
                        // close gives [stop, close].
                        if (Tools.isNotEmpty(newTarget)) {
                            lastResultList.add(newTarget);
                            while (lastResultList.size() > 2) {
                                lastResultList.remove(0);
                            }
                            smartHomeEntry.setLastResults(Tools.implode(lastResultList, ","));
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResultList = " + lastResultList);
                        
                        // close is cached as level 255 and 100 percent, open as 0 and 0 percent. A
                        // stop keeps the level, since the actual position is unknown until the
                        // next refresh.
                        if ("close".equals(newTarget) || "open".equals(newTarget)) {
                            smartHomeEntry.setLevel("close".equals(newTarget) ? 0xff : 0);
                            smartHomeEntry.setLevelPercentage("close".equals(newTarget) ? 100 : 0);
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            
                            toast(context.getString("close".equals(newTarget) ? R.string.blindWillClosed : R.string.blindWillOpened, smartHomeEntry.getName()));
                        } else if ("stop".equals(newTarget)) {
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            toast(context.getString(R.string.blindWillStopped, smartHomeEntry.getName()));
                        } else {
                            throw new Exception(context.getString(R.string.errorSmarthomeBlind, smartHomeEntry.getName()));
                        }
                        
                        updateWearSmartHome(connectionId, smartHomeEntry);
                    }
                    if (levelPercentage != -1) {
                        // The percentage is scaled to the router's 0 to 255 range. Example: 50
                        // gives 0.5 * 255 = 127.5, rounded to 128.
                        int level = Math.round(((float) levelPercentage / 100.0f) * 255.0f);
                        
                        Log.d("ConnectionTools.setSmartHomeBlind: level = " + level);
                        
                        result = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ainUrl + "&switchcmd=setlevel&level=" + level);
                        Log.d("ConnectionTools.setSmartHomeBlind: result = \"" + result + "\"");
                        int newLevel = Tools.matchInt(result, "\\s*(\\d+)\\s*", -1);
 
                        Log.d("ConnectionTools.setSmartHomeBlind: newLevel = \"" + newLevel + "\"");
    
                        if (newLevel == -1) {
                            throw new Exception(context.getString(R.string.errorSmarthomeLevel));
                        }
                        
                        smartHomeEntry.setLevel(newLevel);
                        smartHomeEntry.setLevelPercentage(levelPercentage);
                        MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                        
                        toast(context.getString(R.string.blindLevelChanged, smartHomeEntry.getName(), levelPercentage));
                        
                        updateWearSmartHome(connectionId, smartHomeEntry);
                    }
                } catch (Exception e) {
                    Log.w ("ConnectionTools.setSmartHomeBlind", e);
                    // Errors go to the blind dialog when no widget is involved and are shown as a
                    // toast otherwise.
                    if (widgetId == 0) {
                        sendErrorMessage("de.galdeto.boxtogo.BlindDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeBlind");
                        sendErrorMessageWear(connectionId, e);
                    } else {
                        toast(e);
                    }
                }
                
                finishJob(tag);
                
                // A stop, a group or a member triggers a refresh from the router through
                // ConnectionService, which also ends the animations. All other cases are finished
                // locally.
                if (smartHomeEntry != null && (smartHomeEntry.isGroup() || isMember(smartHomeEntry) || "stop".equals(target2))) {
                    refreshSmartHome(boxId, id, widgetId);
                } else {
                    stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                    stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                    WidgetProviderSmartHome.stopRefreshAnimation(context);
                    WidgetProvider.stopProgress(context, widgetId);
                    WidgetProvider.updateAll (context, 13);
                    WidgetProviderSmartHome.updateAll(context);
                    updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");
                }
            }
        }.start();
    }
    
    /**
     * Reads the online monitor page, parses it, raises events on automatic runs and caches it. For
     * a widget with auto refresh it calls itself again on a new thread until five minutes have
     * passed since the auto refresh started.
     */
    private void refreshNetMonitor (final int boxId, final int widgetId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshNetMonitor: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", manual = " + manual);
        
        new Thread () {
            public void run () {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.netMonitor);
                    
                    String webpage = connection.readNetMonitor();
                    
                    NetMonitorArray netMonitorArray = new NetMonitorArray (context, boxId, webpage);
                    Log.d("ConnectionTools.refreshNetMonitor: netMonitorArray = " + netMonitorArray);
                    Log.d("ConnectionTools.refreshNetMonitor: ip4 = " + netMonitorArray.getIpv4Address());
                    Log.d("ConnectionTools.refreshNetMonitor: ip4time = " + netMonitorArray.getIpv4Time());
                    Log.d("ConnectionTools.refreshNetMonitor: ip6 = " + netMonitorArray.getIpv6Address());
                    Log.d("ConnectionTools.refreshNetMonitor: ip6time = " + netMonitorArray.getIpv6Time());
                    Log.d("ConnectionTools.refreshNetMonitor: dsl down = " + netMonitorArray.getDslDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: dsl up = " + netMonitorArray.getDslUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: cable down = " + netMonitorArray.getCableDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: cable up = " + netMonitorArray.getCableUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: lte down = " + netMonitorArray.getLteDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: lte up = " + netMonitorArray.getLteUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: wan down = " + netMonitorArray.getWanDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: wan up = " + netMonitorArray.getWanUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: ata down = " + netMonitorArray.getAtaDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: ata up = " + netMonitorArray.getAtaUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: onlinez\u00e4hler = " + netMonitorArray.getStatisticsValue(4, 3));
                    
                    // The previous cached array is compared with the new one before it is
                    // replaced.
                    if (!manual) {
                        NetMonitorArray oldNetMonitorArray = MiscDatabase.getInstance().queryNetMonitor(context.getContentResolver(), boxId);
                        eventNotifierNetMonitor(boxId, oldNetMonitorArray, netMonitorArray);
                    }

                    MiscDatabase.getInstance().updateNetMonitor(context, boxId, netMonitorArray);
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshnetmonitor", Calendar.getInstance().getTimeInMillis());
                    
                    updateView ("de.galdeto.boxtogo.NetMonitor.UPDATE");
                    
                    // Auto refresh only applies to widget requests. Example: started at time T, a
                    // run finishing at T + 300001 ms turns auto refresh off and shows the timeout
                    // toast; any run before that starts the next refresh straight away.
                    if (widgetId != 0) {
                        boolean netMonitorAutoRefresh = Settings.getPreference(context, boxId, "netMonitorAutoRefresh", false);
                        
                        long netMonitorAutoRefreshStart = Settings.getPreference(context, boxId, "netMonitorAutoRefreshStart", 0L);
                        
                        // auto refresh stops after five minutes
                        if (System.currentTimeMillis() - netMonitorAutoRefreshStart > 300000L && netMonitorAutoRefresh) {
                            toast(context.getString(R.string.autoRefreshTimedOut, Long.valueOf(5L)));
                            WidgetProviderNetMonitor.switchAutoRefresh(context, boxId, widgetId, false);
                            WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        } else if (netMonitorAutoRefresh) {
                            // The tag is passed on, but the first run already released it, so
                            // later runs find no listener.
                            refreshNetMonitor(boxId, widgetId, tag, false);
                        } else {
                            WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        }
                    }
                    
                    // Widgets of type 21 have their list views updated even when this request came
                    // from elsewhere.
                    int [] widgetIds = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 21);
                    if (widgetIds != null && widgetIds.length > 0) {
                        WidgetProviderNetMonitor.updateListView(context, widgetIds);
                    }
                    
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshNetMonitor", e);
                    // A widget error also switches auto refresh off, which ends the repeating
                    // refresh.
                    if (widgetId == 0) {
                        sendErrorMessage("de.galdeto.boxtogo.NetMonitor.UPDATE", boxId, e, "ConnectionTools.refreshNetMonitor");
                    } else {
                        toast(e);
                        WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        WidgetProviderNetMonitor.switchAutoRefresh(context, boxId, widgetId, false);
                    }
                }
                
                stopRefreshAnimation ("de.galdeto.boxtogo.NetMonitor.UPDATE");
                finishJob(tag);
            }
        }.start();
    }
    
    /**
     * Downloads each entry's message or fax that has a router path, stores the local path and
     * length on both the given entry and its database row, and returns the given array. A failure
     * stops the loop and leaves later entries without local paths.
     */
    private CallsListArray loadMessages(int boxId, CallsListArray entries, boolean calledFromService) {
        Log.d("ConnectionTools.loadMessages: entries.size = " + entries.size());

        try {
            Connection connection = Connection.connectionHelper(context, boxId, "ConnectionService.loadMessages");
            
            for (CallsListEntry entry: entries) {
                Log.d("ConnectionTools.loadMessages: entry = " + entry);
                
                if (Tools.isNotEmpty(entry.getPath())) {
                    String localPath = connection.loadMessageOrFax(entry);
                    if (Tools.isNotEmpty(localPath)) {
                        // The database row is loaded by line so the stored copy, not only the
                        // in-memory one, gets the path and length.
                        CallsListEntry _entry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), boxId, entry.getLine());
                        _entry.setLocalPath(localPath);
                        entry.setLocalPath(localPath);
                        // type 5: answering machine message, otherwise fax
                        if (entry.getType() == 5) {
                            long mediaLength = Tools.mediaLength(localPath);
                            // Voice message lengths are turned from milliseconds into seconds; a
                            // length of 0 or less is kept as is. Example: 65432 ms gives 65 s.
                            _entry.setMediaLength(mediaLength > 0L ? (int)(mediaLength / 1000L) : (int)mediaLength);
                            entry.setMediaLength( mediaLength > 0L ? (int)(mediaLength / 1000L) : (int)mediaLength);
                        } else {
                            // For faxes the length field holds the page count of the downloaded
                            // PDF.
                            int mediaLength = Tools.pdfPageCount(new File(localPath));
                            _entry.setMediaLength(mediaLength);
                            entry.setMediaLength(mediaLength);
                        }
                        CallsListDatabase.getInstance().update(context.getContentResolver(), _entry);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ConnectionTools.loadMessages", e);
            // Errors are broadcast only for a single entry when the flag is set; background batch
            // downloads fail silently apart from the log.
            if (calledFromService && entries.size() == 1) {
                context.sendBroadcast(
                    new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                    .putExtra("action", "error")
                    .putExtra("boxid", entries.get(0).getBoxId())              
                    .putExtra("errormessage", e.getMessage())
                    .putExtra("errorId", "ConnectionTools.loadMessages")
                    .putExtra("stacktrace", Tools.stackTraceToString(e))
                );
            }
        }
        
        return entries;
    }

	/**
	 * Uploads each voice message as a WAV file to the speech-to-text URL and stores the returned
	 * transcript on the entry. A missing or empty local file is downloaded first. Problems are
	 * raised as errors only for manual requests; the first exception ends the loop.
	 */
	private void convertVoiceMessageToTextGoogle(int boxid, final CallsListArray entries, final boolean manual) {
		Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: entries.size = " + entries.size() + ", manual = " + manual);
		startRefreshAnimation("de.galdeto.boxtogo.CallsList.UPDATE");

		try {
			for (CallsListEntry entry : entries) {
				Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: entry = " + entry);
				if (Tools.isNotEmpty(entry.getPath())) {
					// The database row is loaded so the new path and transcript are saved to it,
					// not only to the passed entry.
					CallsListEntry thisEntry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), entry.getBoxId(), entry.getLine());
					String localPath = entry.getLocalPath();
					// A path that is set but points to a missing or zero-length file counts like
					// no path and triggers a new download.
					boolean localPathNotExistingOrEmpty = Tools.isNotEmpty(localPath) && (!new File(localPath).exists() || (new File(localPath).length() < 1));
					Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: localPathNotExistingOrEmpty = " + localPathNotExistingOrEmpty);
					if (Tools.isEmpty(localPath) || localPathNotExistingOrEmpty) {
						localPath = Connection.connectionHelper(context, entry.getBoxId(), "ConnectionTools.convertVoiceMessageToText.loadMessages").loadMessageOrFax(entry);
						Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: localPath = " + localPath);
						if (Tools.isNotEmpty(localPath)) {
							thisEntry.setLocalPath(localPath);
							CallsListDatabase.getInstance().update(context.getContentResolver(), thisEntry);
						}
					}

					if (Tools.isNotEmpty(localPath)) {
						File file = new File(localPath);
						Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: file = " + file + ", exists = " + file.exists() + ", length = " + file.length());
						if (file.exists() && file.length() > 0) {
							Uri uri = Uri.fromFile(file);
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: uri = " + uri);

							// The form carries the device's country, language and device info
							// along with the audio file.
							MultipartUtility multipart = new MultipartUtility(context.getString(R.string.speechToTextUrl), "UTF-8");
							multipart.addFormField("country", Locale.getDefault().getCountry());
							multipart.addFormField("language", Locale.getDefault().getLanguage());
							multipart.addFormFields(Tools.deviceInfo(context, true));
							multipart.addFilePart(context, "wavFile", "audio/wav", uri);
							String response = multipart.finish();
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: response = " + response);
							// The reply is read as text with errorMessage and transcript tags. An
							// error message is raised only when manual; otherwise a transcript in
							// the same reply is still stored.
							String errorMessage = Tools.match(response, "(?s)<errorMessage>(.*?)</errorMessage>");
							String voiceTranscript = Tools.match(response, "(?s)<transcript>(.*?)</transcript>");
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: voiceTranscript = " + voiceTranscript + ", errorMessage = " + errorMessage);
							if (Tools.isNotEmpty(errorMessage) && manual) {
								throw new Exception(context.getString(R.string.voiceMessagesToTextError, errorMessage));
							}
							if (Tools.isNotEmpty(voiceTranscript)) {
								thisEntry.setVoiceTranscript(voiceTranscript);
								CallsListDatabase.getInstance().update(context.getContentResolver(), thisEntry);
								// "*empty*" is stored like any transcript but does not open the
								// transcript view.
								if (manual && !"*empty*".equals(voiceTranscript)) {
									context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("action", "openVoiceTranscript")
											.putExtra("boxid", thisEntry.getBoxId()).putExtra("id", thisEntry.getId()));
									context.sendBroadcast(new Intent("de.galdeto.boxtogo.VoiceMessagesActivity.UPDATE").putExtra("action", "openVoiceTranscript"));
								}
							}
						} else if (manual) {
							throw new Exception(context.getString(R.string.fileNotExistsOrEmptyOrDeleted, localPath));
						}
					} else if (manual) {
						throw new Exception(context.getString(R.string.voiceMessagesToTextError, "empty localPath"));
					}
				} else if (manual) {
					throw new Exception(context.getString(R.string.voiceMessagesToTextError, "empty path"));
				}
			}
			// After all entries are processed, refreshViewHandler gets a count of 1, which updates
			// the widgets and posts the calls notification.
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("boxid", boxid);
			bundle.putInt("count", 1);
			message.setData(bundle);
			refreshViewHandler.sendMessage(message);
		} catch (Exception e) {
			Log.w("ConnectionTools.convertVoiceMessageToTextGoogle", e);
			// The error is shown only for a manual request on a single entry.
			if (manual && entries.size() == 1) {
				sendErrorMessage("de.galdeto.boxtogo.CallsList.UPDATE", entries.get(0).getBoxId(), e, "ConnectionTools.convertVoiceMessageToTextGoogle");
			}
		}
		stopRefreshAnimation("de.galdeto.boxtogo.CallsList.UPDATE");
	}

	/**
	 * Resolves names for the given numbers through the sources selected in the bit mask, from
	 * closest to farthest. Each number resolved is written to the calls database and removed from
	 * the list, so later sources only see the rest. It ends by updating the views and releasing
	 * the tag.
	 */
	private void lookup(final int boxid, final String tag, final List<String> phonenumbers, final int countFiltered, final int sources) {
		Log.d("ConnectionTools.lookup: boxId = " + boxid + ", tag = " + tag + ", phonenumbers = " + phonenumbers + ", countFiltered = " + countFiltered + ", sources = " + sources);

		Thread worker = new Thread() {
			public void run() {
				String countryCode = Settings.getPreference(context, boxid, "countrycode", "");
				String areaCode = Settings.getPreference(context, boxid, "areacode", "");
				boolean reverseLookupEnabled = Settings.getPreference(context, "reverselookup", false);

				// Each source runs only when its bit is set in sources and numbers remain. The
				// list is walked backwards so remove(i) does not shift entries still to be
				// visited.
				if (((sources & Constants.LOOKUP_SOURCE_DATABASE) == Constants.LOOKUP_SOURCE_DATABASE) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);
						String name = CallsListDatabase.getInstance().lookup(context.getContentResolver(), boxid, phonenumber, countryCode, areaCode);
						if (Tools.isNotEmpty(name)) {
							Log.d("ConnectionTools.lookup.callsListDatabase.thisBox: phonenumber = " + phonenumber + ", name = " + name);

							ContentValues values = new ContentValues();
							values.put("name", name);
							CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
							phonenumbers.remove(i);
						}
					}
				}

				// This box's phonebook is searched; only entries with a non-empty real name count
				// as found.
				if (((sources & Constants.LOOKUP_SOURCE_PHONEBOOK) == Constants.LOOKUP_SOURCE_PHONEBOOK) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						PhonebookEntry entry = PhonebookDatabase.getInstance().read(context.getContentResolver(), boxid, phonenumber, -1, countryCode, areaCode, false);
						if (entry != null) {
							String name = entry.getRealName();
							if (Tools.isNotEmpty(name)) {
								Log.d("ConnectionTools.lookup.phonebook.thisBox: phonenumber = " + phonenumber + ", name = " + name);

								ContentValues values = new ContentValues();
								values.put("name", name);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
								phonenumbers.remove(i);
							}
						}
					}
				}

				// The second database pass searches the calls of every box, for numbers this box
				// has not named.
				if (((sources & Constants.LOOKUP_SOURCE_DATABASE) == Constants.LOOKUP_SOURCE_DATABASE) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						String name = CallsListDatabase.getInstance().lookup(context.getContentResolver(), phonenumber, countryCode, areaCode);
						if (Tools.isNotEmpty(name)) {
							Log.d("ConnectionTools.lookup.callListDatabase.allBoxes: phonenumber = " + phonenumber + ", name = " + name);

							ContentValues values = new ContentValues();
							values.put("name", name);
							CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
							phonenumbers.remove(i);
						}
					}
				}

				// The same as the phonebook pass above, over every box's phonebook.
				if (((sources & Constants.LOOKUP_SOURCE_PHONEBOOK) == Constants.LOOKUP_SOURCE_PHONEBOOK) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						PhonebookEntry entry = PhonebookDatabase.getInstance().read(context.getContentResolver(), phonenumber, countryCode, areaCode, false);
						if (entry != null) {
							String name = entry.getRealName();
							if (Tools.isNotEmpty(name)) {
								Log.d("ConnectionTools.lookup.phonebook.allBoxes: phonenumber = " + phonenumber + ", name = " + name);

								ContentValues values = new ContentValues();
								values.put("name", name);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
								phonenumbers.remove(i);
							}
						}
					}
				}

				// Device contacts are searched last before the web lookup; contaktLookup writes
				// the name itself.
				if (((sources & Constants.LOOKUP_SOURCE_CONTACTS) == Constants.LOOKUP_SOURCE_CONTACTS) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);
						if (contaktLookup(boxid, phonenumber, countryCode, areaCode)) {
							Log.d("ConnectionTools.lookup.contacts: phonenumber = " + phonenumber);
							phonenumbers.remove(i);
						}
					}
				}

				// The web lookup also needs the reverselookup preference and uses a control file
				// from the app directory. Only ReverseLookupException is caught here.
				if (((sources & Constants.LOOKUP_SOURCE_REVERSE) == Constants.LOOKUP_SOURCE_REVERSE) && !phonenumbers.isEmpty() && reverseLookupEnabled) {
					File control = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));

					try {
						ReverseLookup lookup = new ReverseLookup(control, countryCode, areaCode);
						lookup.setListener(new ReverseLookupListener() {
							@Override
							public boolean onNothingFound(String phonenumber, String source) {
								// A number with no result is marked as looked up so it is not sent
								// again.
								ContentValues values = new ContentValues();
								values.put("reverselookuped", true);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);

								return false;
							}

							@Override
							public boolean onNotFound(String phonenumber, String source, PhonebookWebsite phonebookWebsite) {
								return false;
							}

							@Override
							public boolean onFound(String phonenumber, String source, String name, PhonebookWebsite phonebookWebsite) {
								Log.d("ConnectionTools.lookup.reverseLookup.onFound: website = " + phonebookWebsite.getName() + ", phonenumber = " + phonenumber + ", name = " + name);

								// A found name is stored with the looked-up mark. Returning true
								// reports the number as handled to ReverseLookup.
								ContentValues values = new ContentValues();
								values.put("name", name);
								values.put("reverselookuped", true);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);

								return true;
							}

							@Override
							public boolean onConnectionError(String phonenumber, String source, String reponseMessage) {

								return false;
							}
						});

						lookup.lookup(context, phonenumbers);
					} catch (ReverseLookupException e) {
						Log.w("ConnectionTools.lookup.reverselookup", e);
					}
				}

				// countFiltered decides whether refreshViewHandler posts a calls notification;
				// refreshCallslist passes its filtered count and startCommand passes 0.
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("boxid", boxid);
				bundle.putInt("count", countFiltered);
				message.setData(bundle);
				refreshViewHandler.sendMessage(message);

				context.sendBroadcast(new Intent("de.galdeto.boxtogo.Assist.UPDATE").putExtra("action", "close"));
				context.sendBroadcast(new Intent("de.galdeto.boxtogo.Main.UPDATE").putExtra("action", "close"));

				// The tag is released after all sources have run, on this worker thread.
				finishJob(tag);
			}
		};

		worker.start();
	}

	/**
	 * Looks up a number in the device contacts under three spellings and, on a name, writes it to
	 * the calls database and sends a thumbnail refresh. Returns true only when a non-empty name
	 * was found and stored.
	 */
	private boolean contaktLookup(int boxid, String phonenumber, String countryCode, String areaCode) {
		boolean refreshView = false;

		// get the entry
		String phonenumerWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		// Besides the plain number, it is tried with the country code and with a zero-prefixed
		// form built with an empty country code.
		String phonenumberWithZeroPrefix = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		Log.d("ConnectionTools.contactLookup: phonenumerWithCountryCode = " + phonenumerWithCountryCode);

		Cursor entry = CallsList.lookupPhonenumber(context, phonenumber, phonenumerWithCountryCode, phonenumberWithZeroPrefix);

		if (entry != null) {
			// The cursor returned by CallsList.lookupPhonenumber is read directly, by the
			// display_name and _id columns.
			String name = entry.getString(entry.getColumnIndex("display_name"));
			Log.d("ConnectionTools.contactLookup: name = " + name);

			// refresh the list of calls
			if (Tools.isNotEmpty(name)) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
				refreshView = true;

				updateView("de.galdeto.boxtogo.CallsList.UPDATE", boxid);

				// refresh thumbnail
				long contactId = entry.getLong(entry.getColumnIndex("_id"));
				// A thumbnail refresh is sent only for a positive contact id, with the photo read
				// for that contact.
				if (contactId > 0) {
					context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", boxid).putExtra("action", "refreshThumbnail")
										  .putExtra("phonenumber", phonenumerWithCountryCode).putExtra("name", name).putExtra("bitmap", CallsList.readPhoto(context, contactId)));
				}
			}

			// The cursor is closed whether or not a name was found.
			entry.close();
		}

		return refreshView;
	}

	/**
	 * Builds a login URL for the router's web interface on a worker thread, then opens it on the
	 * main thread in the external browser or in the in-app WebViewBrowser. Progress indicators
	 * start before the worker and stop in the handler.
	 */
	private void userInterface(final int boxid, final String title, final String deeplink, final int widgetId, final String tag) {
		Log.d("ConnectionTools.userInterface: boxId = " + boxid + ", title = " + title + ", deeplink = " + deeplink + ", widgetId = " + widgetId + ", tag = " + tag);

		Log.d("ConnectionTools.userInterface: VERSION.SDK_INT " + Build.VERSION.SDK_INT);
		// On Android 14 (API 34) and later, a widget request starts WidgetProgress before anything
		// else.
		if (widgetId != 0 && Build.VERSION.SDK_INT >= 34) {
			WidgetProgress.start(context);
		}

		startRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");

		WidgetEntry entry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
		if (entry != null) {
			// type 21 is the net monitor widget
			if (entry.getType() == 21) {
				WidgetProviderNetMonitor.startRefreshAnimation(context, widgetId);
			} else {
				WidgetProvider.startProgress(context, widgetId);
			}
		}

		// Runs on the main looper for success and failure alike. It always stops the indicators
		// and releases the tag, and opens a browser only when the message holds a non-empty url.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				Bundle bundle = message.getData();
				String url = bundle.getString("url");

				WidgetProgress.stop(context);
				stopRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");

				if (entry != null) {
					if (entry.getType() == 21) {
						WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
					} else {
						WidgetProvider.stopProgress(context, widgetId);
					}
				}

				Log.d("ConnectionTools.userInterface: url = " + url);
				if (Tools.isNotEmpty(url)) {
					// The openInInternetBrowser preference chooses the system browser; otherwise
					// the in-app browser is opened without swipe refresh.
					if (Settings.getPreference(context, boxid, "openInInternetBrowser", false)) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} else {
						Intent i = new Intent(context, WebViewBrowser.class);
						i.putExtra("boxid", boxid);
						i.putExtra("title", context.getString(R.string.userinterfaceTitle));
						i.putExtra("subTitle", title);
						i.putExtra("url", url);
						i.putExtra("enableSwipeRefersh", false);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					}
				}
				finishJob(tag);
			}
		};

		Thread worker = new Thread() {
			public void run() {
				try {
					// The stored sid is emptied before connecting, so the connection helper starts
					// without a saved one.
					SettingsDatabase.getInstance().put(context.getContentResolver(), boxid, "sid", "");

					String url = Connection.connectionHelper(context, boxid, R.string.userinterfaceTitle).userinterfaceUrl(deeplink);
					Tools.sendMessage(handler, "url", url);
				} catch (Exception e) {
					Log.w("ConnectionTools.userInterface", e);
					if (widgetId != 0) {
						toast(e);
					} else {
						sendErrorMessage("de.galdeto.boxtogo.Main.UPDATE", boxid, R.string.userinterfaceTitle, e, "ConnectionTools.userInterface");
					}
					// An empty message carries no url, so the handler only cleans up and releases
					// the tag.
					handler.sendEmptyMessage(0);
				}
			}
		};

		worker.start();
	}

	/**
	 * Sends wake-on-LAN requests for the cached devices with the given ids in one router call and
	 * confirms with a toast naming the count.
	 */
	private void wake(final int boxid, final long[] ids, final int widgetId, final String tag) {
		Log.d("ConnectionTools.wake: boxId = " + boxid + ", ids = " + Tools.arrayToString(ids) + ", widgetId = " + widgetId + ", tag = " + tag);

		final WakeOnLanArray entries = MiscDatabase.getInstance().queryWakeOnLan(context.getContentResolver(), boxid, Tools.longArrayToList(ids));
		Log.d("ConnectionTools.wake: entries = " + entries);
		// No matching devices gives a toast and ends the job without starting a thread.
		if (entries == null || entries.isEmpty()) {
			toast(R.string.computerNotFound);
			finishJob(tag);
			return;
		}

		startRefreshAnimation("de.galdeto.boxtogo.WakeOnLan.UPDATE");
		// The progress indicator starts on the calling thread, before the worker.
		WidgetProvider.startProgress(context, widgetId);

		Thread worker = new Thread() {
			public void run() {
				try {
					Connection.connectionHelper(context, boxid, R.string.wake).wake(entries);
					// One device gets the single message; more get the count, e.g. 3 devices gives
					// the multiple message with 3.
					if (entries.size() == 1) {
						toast(R.string.wakeOnLanOk);
					} else {
						toast(context.getString(R.string.wakeOnLanOkMultiple, entries.size()));
					}
				} catch (Exception e) {
					if (widgetId != 0) {
						toast(e);
					} else {
						sendErrorMessage("de.galdeto.boxtogo.WakeOnLan.UPDATE", boxid, R.string.wake, e, "ConnectionTools.wake");
					}
				}

				stopRefreshAnimation("de.galdeto.boxtogo.WakeOnLan.UPDATE");
				WidgetProvider.stopProgress(context, widgetId);

				finishJob(tag);
			}
		};

		worker.start();
	}

	/**
	 * Receives the exception-passing error calls of the smart home methods; its body is empty.
	 */
	private void sendErrorMessageWear(int boxid, Exception e) {
	}
}
