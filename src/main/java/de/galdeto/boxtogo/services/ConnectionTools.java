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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ConnectionTools {

    private static ConnectionTools instance;
    private static Context context;

    private Map<String, OnJobFinishedListener> onJobFinishedListener = new HashMap<>();
    public interface OnJobFinishedListener {
        void onJobFinished(String tag);
    }

    /**
     * Registering again under the same tag replaces the earlier listener. Returns this so calls
     * can be chained.
     */
    public ConnectionTools addOnJobFinishedListener(String tag, OnJobFinishedListener onJobFinishedListener) {
        Log.d("ConnectionTools.addOnJobFinishedListener: tag = " + tag);
        this.onJobFinishedListener.put(tag, onJobFinishedListener);
        return this;
    }

    public void removeOnJobFinishedListener(String tag) {
        Log.d("ConnectionTools.removedOnJobFinishedListener: tag = " + tag);
        onJobFinishedListener.remove(tag);
    }

    /**
     * Each listener fires at most once. It is removed right after it runs, and a null or empty tag
     * is ignored.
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

    public static ConnectionTools getInstance(Context newContext) {
        // the handlers need the context while the instance is built
        context = newContext;
        instance = instance != null ? instance : new ConnectionTools();
        return instance;
    }

    /**
     * Reads the action and its parameters from the intent extras and dispatches to the matching
     * refresh or set method. Most of those methods work on their own thread, so this returns
     * before the work is done, and the job tag is finished later through finishJob.
     */
    public void startCommand(Intent intent) {
        Log.d("ConnectionTools.startCommand");

        if (Settings.getPreference(context, "logs", false)) {
            Log.init(context);
        } else {
            Log.init(null);
        }

        // These early returns do not call finishJob, so a listener registered for this tag stays
        // in the map.
        if (intent == null || intent.getExtras() == null || Tools.isLockedOrExpired(context)) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = extras.getString("action");
        if (action == null) {
            return;
        }

        final int connectionId = extras.getInt("connectionId");
        final int boxId = extras.getInt("boxid");
        String tag = intent.getStringExtra("tag");

        if (!BoxChoose.isValid(context, boxId, false)) {
            Log.d("ConnectionTools.startCommand: invalid boxId");
            finishJob(tag);
        }

        long id = extras.getLong("id");
        // Missing extras fall back to defaults: appWidgetId 0 means no widget, interval -1 means
        // the request is not periodic, and both network flags default to true.
        int switchCmd = intent.getIntExtra("switchCmd", -1);
        int appWidgetId = extras.getInt("appWidgetId", 0);
        long interval = extras.getLong("interval", -1);
        boolean isWifi = extras.getBoolean("iswifi", true);
        boolean isMobile = extras.getBoolean("ismobile", true);
        boolean manual = extras.getBoolean("manual", false);

        boolean isWiFiOrEthernetConnected = NetworkUtils.isWiFiOrEthernetConnected(context);
        boolean isMobileConnected = NetworkUtils.isMobileConnected(context);
        // The job may run when a network type it allows is connected. For example, iswifi=false
        // and ismobile=true on Wi-Fi only gives false.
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

        if (action.equals("callslist")) {
            boolean isInPeriod = Tools.isInPeriod(Settings.getPreference(context, boxId, "period"));

            Log.d("ConnectionTools.startCommand: manual = " + manual + ", isInPeriod = " + isInPeriod);

            String weekdays = Settings.getPreference(context, boxId, "weekdays");
            String[] weekdayList = weekdays.split(",");

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The "weekdays"
            // preference must hold these numbers separated by commas, for example "2,3,4,5,6" for
            // Monday to Friday. Matching compares exact strings, so an entry with spaces never
            // matches.
            String weekday = String.valueOf(new GregorianCalendar().get(Calendar.DAY_OF_WEEK));
            boolean isWeekday = Arrays.asList(weekdayList).indexOf(weekday) >= 0;

            Log.d("ConnectionTools.startCommand: weekdays = " + weekdays +
                    ", weekday = " + weekday +
                    ", isWeekdayInList = " + isWeekday);

            // A manual refresh skips the period, weekday and network checks. An automatic one
            // needs all three to pass, or it only finishes the job.
            if (!manual && (!isInPeriod || !isWeekday || !connectionTypeMatch)) {
                finishJob(tag);
            } else {
                // The key depends on the requested iswifi flag, not on the network actually
                // connected. It is "lastrefreshwifi" when iswifi is true and "lastrefresh"
                // otherwise.
                SettingsDatabase.getInstance().put(
                        context.getContentResolver(),
                        boxId,
                        "lastrefresh" + (isWifi ? "wifi" : ""),
                        new Date().getTime());
                refreshCallslist(boxId, manual, appWidgetId, tag);
            }
        }

        // indexOf returns -1 for unknown actions, and index 0 is also excluded, so the first entry
        // of Main.TAB_KEYS never reaches this branch.
        if (Arrays.asList(Main.TAB_KEYS).indexOf(action) > 0) {
            // A request without an interval (for example one started from the UI) runs whatever
            // network is connected. A periodic one needs a matching connection.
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

        if (action.equals("smarthomeSwitch")) {
            setSmartHomeSwitch(boxId, id, switchCmd, appWidgetId, tag, connectionId);
        }

        if (action.equals("wlanset")) {
            int wlanState24 = intent.getIntExtra("wlanState24", 0);
            int wlanState5 = intent.getIntExtra("wlanState5", 0);
            setWlan(boxId, tag, wlanState24, wlanState5);
        }

        if (action.equals("smarthomeSetTemperature")) {
            int temperature = intent.getIntExtra("temperature", -1);
            int boost = intent.getIntExtra("boost", -1);
            setSmartHomeTemperature(boxId, id, appWidgetId, tag, temperature, boost, connectionId);
        }

        if (action.equals("smarthomeSetColor")) {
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
            Map<String, String> deviceMap = (HashMap<String, String>) intent.getSerializableExtra("deviceMap");
            setChildProtectionProfiles(boxId, tag, appWidgetId, deviceMap);
        }

        if (action.equals("loadChildProtectionProfile")) {
            String name = intent.getStringExtra("profile");
            loadChildProtectionProfile(boxId, tag, appWidgetId, name);
        }

        if (action.equals("editChildProtectionProfile")) {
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

        if (action.equals("convertVoiceMessageToText")) {
            long[] ids = intent.getLongArrayExtra("ids");
            CallsListDatabase db = CallsListDatabase.getInstance();
            // The voice messages are read from the database on the calling thread. Only the
            // conversion itself runs on the worker thread.
            CallsListArray data = db.load(context.getContentResolver(), boxId, ids);

            new Thread() {
                public void run() {
                    convertVoiceMessageToTextGoogle(boxId, data, manual);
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
            Settings.setPasswordPreference(context, boxId, name, value, false);
            finishJob(tag);
        }
    }

    /**
     * These field initializers run inside the constructor and read the static context. That is why
     * getInstance sets context before it creates the instance. The handlers are bound to the main
     * looper, so worker threads can post toasts and UI updates through them.
     */
    private Handler toastHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s = msg.getData().getString("message");
            Log.d("ConnectionTools.toastHandler: message = " + s);
            // The message is parsed as HTML and reduced to plain text, so markup in error messages
            // does not show in the toast.
            Toast.makeText(context, Html.fromHtml(s).toString(), Toast.LENGTH_LONG).show();
        }
    };

    private Handler refreshHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Receives the result of a call list refresh. It updates titles, widgets and, for
            // manual refreshes, the open screens, and then finishes the job tag.
            Bundle data = msg.getData();

            int boxId = data.getInt("boxid");
            int count = data.getInt("count");
            String tag = data.getString("tag");
            boolean manual = data.getBoolean("manual", false);
            // An absent appWidgetId reads as -1 here, not 0. So only an explicit 0 prevents the
            // widget result broadcast below.
            int appWidgetId = data.getInt("appWidgetId", -1);
            String errorMessage = data.getString("errormessage");
            String stackTrace = data.getString("stacktrace");

            Log.d("ConnectionTools.refreshHandler: boxId = " + boxId +
                    ", manual = " + manual +
                    ", count = " + count +
                    ", errorMessage = " + errorMessage +
                    ", widgetId = " + appWidgetId);

            context.sendBroadcast(
                    new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                    .putExtra("boxid", boxId)
                    .putExtra("action", "updatetitle"));

            // Only a manual refresh stops the animation and reports an error or a count, because
            // only a manual refresh started those UI states.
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
            finishJob(tag);
        }
    };

    private Handler refreshViewHandler = new Handler(context.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            int boxId = data.getInt("boxid");
            int countFiltered = data.getInt("count");

            Log.d("ConnectionTools.refreshViewHandler: boxId = " + boxId + ", countFiltered = " + countFiltered);

            WidgetProviderCallslist.updateAll(context);

            // A notification is raised only when the filtered count is positive. Zero new entries
            // only refresh the widgets.
            if (countFiltered > 0) {
                CallsList.notification(context, boxId, false);
            }
        }
    };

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

    private void updateView(String intent, int boxId) {
        Log.d("ConnectionTools.updateView: intent = " + intent + ", boxId = " + boxId);
        context.sendBroadcast(new Intent(intent)
                .putExtra("action", "updateview")
                .putExtra("boxid", boxId));
    }

    /**
     * Without a title resource, the error is sent with an empty title.
     */
    private void sendErrorMessage(String update, int boxId, Exception e, String errorId) {
        sendErrorMessage(update, boxId, "", e, errorId);
    }

    private void sendErrorMessage(String update, int boxId, int titleId, Exception e, String errorId) {
        sendErrorMessage(update, boxId, context.getString(titleId), e, errorId);
    }

    /**
     * The receiver gets the message and the full stack trace. errorId identifies the place where
     * the error happened.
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

    private void toast(Exception e) {
        toast(e.getMessage());
    }

    private void toast(String message) {
        Tools.sendMessage(toastHandler, "message", message);
    }

    private void toast(int id) {
        toast(context.getString(id));
    }

    /**
     * Every element of data must be a WakeUpCallEntry. Any other Parcelable throws
     * ClassCastException, which is reported like a connection error.
     */
    private void saveWakeUpCalls(int boxId, String tag, int appWidgetId, final Parcelable[] data) {
        Log.d("ConnectionTools.saveWakeUpCalls: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag);

        new Thread() {
            @Override
            public void run() {
                WidgetEntry widgetEntry =  MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                Log.d("ConnectionTools.saveWakeUpCalls: widgetEntry = " + widgetEntry);

                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.wakeUpCallTitle);
                    startRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                    WidgetProvider.startProgress(context, appWidgetId);

                    // Each entry is saved on the box first and then in the local database. If an
                    // entry fails, the loop stops, and entries saved before it stay changed on
                    // both sides.
                    for (int i = 0; i < data.length; i++) {
                        WakeUpCallEntry wakeUpCallEntry = (WakeUpCallEntry) data[i];
                        Log.d("ConnectionTools.saveWakeUpCalls: i = " + i + ", wakeUpCallEntry = " + wakeUpCallEntry);

                        connection.saveWakeUpCall(wakeUpCallEntry);

                        MiscDatabase.getInstance().updateWakeUpCall(context, wakeUpCallEntry);
                    }

                    // The on/off toast appears only for a shortcut widget that saves exactly one
                    // entry.
                    if (widgetEntry != null && widgetEntry.isShortcut() && data.length == 1) {
                        WakeUpCallEntry wakeUpCallEntry = (WakeUpCallEntry) data[0];
                        toast(context.getString(wakeUpCallEntry.isActive() ? R.string.wakeUpCallSwitchedOn : R.string.wakeUpCallSwitchedOff, wakeUpCallEntry.getName()));
                    }
                } catch (Exception e) {
                    Log.w("ConnectionTools.saveWakeUpCalls", e);
                    // With a widget (id not 0) the error is shown as a toast, because no screen
                    // may be open to receive it. Otherwise it goes to the main screen.
                    if (appWidgetId != 0) {
                        toast(e);
                    } else {
                        sendErrorMessage("de.galdeto.boxtogo.Main.UPDATE", boxId, e, "ConnectionTools.saveWakeUpCalls");
                    }
                }

                // This cleanup sits after the catch, so it runs on success and after any caught
                // Exception. Progress, animation and the job tag are always released.
                WidgetProvider.stopProgress(context, appWidgetId);
                stopRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");
                WidgetProvider.updateAll(context, 30);
                finishJob(tag);
            }
        }.start();
    }

    private void loadWakeUpCalls(int boxId, String tag, int appWidgetId, final int[] ids) {
        Log.d("ConnectionTools.loadWakeUpCalls: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", ids = " + Tools.arrayToString(ids));

        // The widget progress starts on the calling thread before the worker starts, and only for
        // a widget request on API 34 and later.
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
                    for (int i = 0; i < ids.length; i++) {
                        // The box is queried by position i (0, 1, 2, …), and the result is paired
                        // with ids[i]. The order of ids must therefore match the order of the
                        // slots on the box.
                        String info = connection.loadWakeUpCall(i);
                        WakeUpCallEntry wakeUpCallEntry = new WakeUpCallEntry(ids[i], info);
                        // Entries whose repeat value parses as -1 are left out of the list.
                        if (wakeUpCallEntry.getRepeat() != -1) {
                            wakeUpCallList.add(wakeUpCallEntry);
                        }
                    }

                    // The progress is stopped before the dialog opens, and again in the cleanup
                    // below, so error paths stop it too.
                    WidgetProgress.stop(context);

                    if (wakeUpCallList.isEmpty()) {
                        // An empty result is handled as an error, so it reaches the same toast or
                        // broadcast path as a failed connection.
                        throw new BoxToGoException("ConnectionTools.loadWakeUpCalls.listEmpty",
                                context.getString(R.string.wakeUpCallLoadError));
                    } else {
                        for (WakeUpCallEntry wakeUpCallEntry : wakeUpCallList) {
                            MiscDatabase.getInstance().updateWakeUpCall(context, wakeUpCallEntry);
                        }
                        Intent dialog = new Intent(context, WakeUpCallDialog.class);
                        dialog.putExtra("boxid", boxId);
                        dialog.putExtra("appWidgetId", appWidgetId);
                        // The cast makes the array use the Parcelable[] overload of putExtra,
                        // which WakeUpCallDialog can read back as an array of parcels.
                        dialog.putExtra("data", (Parcelable[]) wakeUpCallList.toArray(new WakeUpCallEntry[0]));
                        // The activity is started from a non-activity context, which Android
                        // allows only with FLAG_ACTIVITY_NEW_TASK.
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
}
