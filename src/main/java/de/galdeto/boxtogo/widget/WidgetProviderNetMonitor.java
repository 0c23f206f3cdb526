/*
 * Drives a home-screen list widget showing net monitor rows for one box. update builds the
 * widget's views: a header title that opens Main on the netmonitor tab, a refresh button and a
 * progress bar whose taps broadcast back to this class, a list fed by NetMonitorWidgetService, and
 * a template for row taps. onReceive turns those broadcasts into a ConnectionService refresh, a
 * stop of the auto refresh, or a row action. The widget entry in MiscDatabase is shared state:
 * refreshAnimation writes its in-progress flag and onReceive reads it, while update picks which of
 * button or progress bar to show from its refresh count.
 */
package de.galdeto.boxtogo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.netmonitor.NetMonitor;
import de.galdeto.boxtogo.netmonitor.NetMonitorEntry;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Calendar;

/**
 * Widget provider for the net monitor list. Its widgets are stored with type 21, which every
 * lookup in this class filters on. A tap on a stream row switches the auto refresh of the box on
 * or off; any other row opens the box web page for it.
 */
@SuppressWarnings("FieldCanBeLocal")
public class WidgetProviderNetMonitor extends BoxToGoListWidgetProvider {
    /**
     * These actions are put on intents addressed to this class, so they return through onReceive;
     * the entry action is matched there with startsWith rather than equals.
     */
    private final String ACTION_APPWIDGET_CLICK_ENTRY = "android.appwidget.action.APPWIDGET_ITEM_CLICK_ENTRY";
    private final String ACTION_APPWIDGET_CLICK_REFRESH = "android.appwidget.action.APPWIDGET_CLICK_REFRESH";
    private final String ACTION_APPWIDGET_CLICK_PROGRESS_BAR = "android.appwidget.action.APPWIDGET_CLICK_PROGRESS";

    /**
     * Sends the standard update broadcast to this provider. In onReceive it has extras and an
     * action but matches none of the click actions, so it goes straight to super.onReceive.
     */
    public static void updateAll(Context context, int[] appWidgetIds) {
        Log.d("WidgetProviderNetMonitor.updateAll: ids = " + Tools.arrayToString(appWidgetIds));

        Intent updateIntent = new Intent(context, WidgetProviderNetMonitor.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        context.sendBroadcast(updateIntent);
    }

    public static void updateAll(Context context) {
        Log.d("WidgetProviderNetMonitor.updateAll");

        // Only widgets stored with type 21 are refreshed, so other widget types in the same table
        // are left alone.
        int[] ids = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 21);

        updateAll(context, ids);
    }

    /**
     * Reloads the list contents, then rewrites the last refresh text of each widget. Ids with no
     * stored widget entry are skipped.
     */
    public static void updateListView(Context context, int[] appWidgetIds) {
        Log.d("WidgetProviderNetMonitor.updateListView: ids = " + Tools.arrayToString(appWidgetIds));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            // Asks each widget's list factory to reload its rows before the timestamp is written.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);

            // One RemoteViews is reused for every id. Only the last refresh text is set on it, and
            // that text is set again before each partial update, so one widget's time never leaks
            // into the next.
            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            for (int appWidgetId : appWidgetIds) {
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);

                if (widgetEntry != null) {
                    views.setTextViewText(R.id.textViewLastRefresh, Main.lastRefresh(context, widgetEntry.getBoxId(), "lastrefreshnetmonitor"));

                    // A partial update changes only the text view and keeps the click intents and
                    // adapter set by update.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
            }
        }
    }

    /**
     * Swaps the refresh button and the progress bar of one widget and stores its in-progress
     * flag, which makes entry taps be ignored while a refresh runs.
     */
    public static void refreshAnimation(Context context, int appWidgetId, boolean show) {
        Log.d("WidgetProviderNetMonitor.refreshAnimation: widgetId = " + appWidgetId + ", animationVisible = " + show);

        RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

        // show true gives button INVISIBLE and progress bar VISIBLE; false swaps them back.
        views.setViewVisibility(R.id.buttonRefresh, show ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.layoutProgressBar, show ? View.VISIBLE : View.INVISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }

        // The flag is stored even when no AppWidgetManager is available, so tap handling still
        // follows the intended state.
        WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
        if (widgetEntry != null) {
            widgetEntry.setInProgress(show);
            MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
        }
    }

    public static void startRefreshAnimation(Context context, int appWidgetId) {
        Log.d("WidgetProviderNetMonitor.startRefreshAnimation: widgetId = " + appWidgetId);

        refreshAnimation(context, appWidgetId, true);
    }

    public static void stopRefreshAnimation(Context context, int appWidgetId) {
        Log.d("WidgetProviderNetMonitor.stopRefreshAnimation: widgetId = " + appWidgetId);

        refreshAnimation(context, appWidgetId, false);
    }

    /**
     * Turns the auto refresh of a box on or off. The start time lets the refresh stop by itself
     * after five minutes. The widget's list is redrawn so the play/pause image follows.
     */
    public static void switchAutoRefresh(Context context, int boxId, int appWidgetId, boolean on) {
        Log.d("WidgetProviderNetMonitor.switchAutoRefresh: boxId = " + boxId + ", widgetId = " + appWidgetId + ", on = " + on);

        // The preference is written before the list reload is requested, so the reload sees the
        // new state. Switching off does not clear the stored start time.
        Settings.setPreference(context, boxId, Settings.KEY_NET_MONITOR_AUTO_REFRESH, on);
        if (on) {
            Settings.setPreference(context, boxId, Settings.KEY_NET_MONITOR_AUTO_REFRESH_START, System.currentTimeMillis());
        }

        updateListView(context, new int[]{appWidgetId});
    }

    @Override
    protected void update(final Context context, AppWidgetManager appWidgetManager, WidgetEntry widgetEntry, final int appWidgetId) {
        // Calls for entries of any other widget type are ignored.
        if (widgetEntry != null && widgetEntry.getType() == 21) {
            Log.d("WidgetProviderNetMonitor.update: widgetId = " + appWidgetId + ", entry = " + widgetEntry);

            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            // Clearing the header container first keeps repeated updates from stacking one header
            // on another.
            views.removeAllViews(R.id.layoutHeader);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_list_header);

            views.addView(R.id.layoutHeader, remoteViews);

            views.setTextViewText(R.id.textViewHeaderTitle, widgetEntry.getDescription());
            Tools.setWidgetTextSize(context, views, R.id.textViewHeaderTitle, 1);

            Intent intent = new Intent(context, Main.class);
            intent.putExtra("boxid", widgetEntry.getBoxId());
            intent.putExtra("tab", "netmonitor");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The widget id as request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a changed box id
            // takes effect.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.textViewHeaderTitle, pendingIntent);

            Intent refreshIntent = new Intent(context, getClass());
            refreshIntent.setAction(ACTION_APPWIDGET_CLICK_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            refreshIntent.putExtra("boxid", widgetEntry.getBoxId());

            // Refresh and progress bar broadcasts share the request code but differ in action, so
            // they stay two distinct PendingIntents.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.buttonRefresh, refreshPendingIntent);

            Intent clickIntent = new Intent(context, getClass());
            clickIntent.setAction(ACTION_APPWIDGET_CLICK_PROGRESS_BAR);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickIntent.putExtra("boxid", widgetEntry.getBoxId());

            PendingIntent progressBarPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.layoutProgressBar, progressBarPendingIntent);

            // The refresh count, not the in-progress flag, picks the view here. For example, a
            // count of 2 shows the progress bar and hides the button; 0 or below shows the button.
            views.setViewVisibility(R.id.buttonRefresh, widgetEntry.getRefreshCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.layoutProgressBar, widgetEntry.getRefreshCount() <= 0 ? View.INVISIBLE : View.VISIBLE);

            views.setTextViewText(R.id.textViewLastRefresh, Main.lastRefresh(context, widgetEntry.getBoxId(), "lastrefreshnetmonitor"));
            Tools.setWidgetTextSize(context, views, R.id.textViewLastRefresh, 1);

            Intent serviceIntent = new Intent(context, NetMonitorWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.putExtra("boxid", widgetEntry.getBoxId());
            // Intent.filterEquals ignores extras, so the extras are also copied into the data URI
            // to give each widget its own list factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            views.setRemoteAdapter(R.id.listView, serviceIntent);

            Intent entryIntent = new Intent(context, WidgetProviderNetMonitor.class);
            entryIntent.setAction(ACTION_APPWIDGET_CLICK_ENTRY);
            entryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Unlike the other intents, this one carries no box id; each row's fill-in intent
            // supplies it along with the row id.
            PendingIntent pendingItemIntent = PendingIntent.getBroadcast(context, appWidgetId, entryIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            // The rows fill in "boxid" and "id" (NetMonitorFactory.getViewAt).
            views.setPendingIntentTemplate(R.id.listView, pendingItemIntent);

            // Reload the list data shortly after the widget has been updated
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    if (appWidgetManager != null) {
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);
                    }
                }
            }, 1000);

            // A full update replaces everything the widget shows, unlike the partial updates used
            // by the other methods.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Starts a net monitor refresh of the box for this widget. ConnectionTools stops the
     * animation when it is done, or keeps refreshing while auto refresh is on.
     */
    private static void refresh(Context context, int boxId, int appWidgetId) {
        Log.d("WidgetProviderNetMonitor.refresh: boxId = " + boxId + ", widgetId = " + appWidgetId);

        // Starting the animation first sets the in-progress flag, so taps on non-stream rows are
        // ignored while this refresh runs.
        startRefreshAnimation(context, appWidgetId);

        Intent serviceIntent = new Intent(context, ConnectionService.class);
        serviceIntent.putExtra("action", "netmonitor");
        serviceIntent.putExtra("boxid", boxId);
        serviceIntent.putExtra("manual", true);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        Main.startForegroundService(context, serviceIntent);

        // This time gates the progress bar tap in onReceive. For example, a refresh tap at t
        // followed by a progress bar tap at t+10 s gives 10000, not above 30000, so the tap is
        // ignored; at t+45 s the refresh is stopped.
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastnetmonitorwidgetrefreshclick", Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("WidgetProviderNetMonitor.onReceive: action = " + action);

        // Broadcasts without extras or with an empty action skip all handling and go only to
        // super.onReceive. A missing "boxid" or widget id reads as 0.
        if (intent.getExtras() != null && !Tools.isEmpty(action)) {
            int boxId = intent.getExtras().getInt("boxid");
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            Log.d("WidgetProviderNetMonitor.onReceive: boxId = " + boxId + ", widgetId = " + appWidgetId);

            // A locked or expired app ignores refresh taps. When offline, only a toast is shown
            // and no animation starts.
            if (action.equals(ACTION_APPWIDGET_CLICK_REFRESH) && !Tools.isLockedOrExpired(context)) {
                if (!NetworkUtils.isInternetConnected(context)) {
                    Toast.makeText(context, R.string.errorOffline, Toast.LENGTH_LONG).show();
                } else {
                    refresh(context, boxId, appWidgetId);
                }
            }

            if (action.equals(ACTION_APPWIDGET_CLICK_PROGRESS_BAR) && !Tools.isLockedOrExpired(context)) {
                long now = Calendar.getInstance().getTimeInMillis();
                // With no stored tap the default 0 makes now - lastClick very large, so the first
                // progress bar tap always stops.
                long lastClick = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastnetmonitorwidgetrefreshclick", 0L);

                Log.d("WidgetProviderNetMonitor.onReceive.ACTION_APPWIDGET_CLICK_PROGRESS_BAR: now - lastClick = " + (now - lastClick));

                // A tap on the spinning progress bar stops it and the auto refresh, but only 30 s
                // after the last refresh tap.
                if (now - lastClick > 30000) {
                    switchAutoRefresh(context, boxId, appWidgetId, false);
                    stopRefreshAnimation(context, appWidgetId);
                }
            }

            if (action.startsWith(ACTION_APPWIDGET_CLICK_ENTRY)) {
                // The row fill-in must put "id" as a long, or getLong returns 0 and the lookup
                // below finds no entry for it.
                long id = intent.getExtras().getLong("id");

                Log.d("WidgetProviderNetMonitor.onReceive.CLICK_ENTRY: boxId = " + boxId + ", id = " + id);

                // Both lookups must succeed; a removed widget or a row no longer in the database
                // makes the tap do nothing.
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                NetMonitorEntry netMonitorEntry = MiscDatabase.getInstance().queryNetMonitor(context.getContentResolver(), boxId, id);

                Log.d("WidgetProviderNetMonitor.onReceive.CLICK_ENTRY: widgetEntry = " + widgetEntry + ", netMonitorEntry = " + netMonitorEntry);

                if (widgetEntry != null && netMonitorEntry != null) {
                    // Play/pause is taken while the widget refreshes too, since the auto refresh
                    // (ConnectionTools.refreshNetMonitor) keeps it in progress until switched off.
                    if (netMonitorEntry.isStreamCategory()) {
                        boolean running = Settings.getPreference(context, boxId, Settings.KEY_NET_MONITOR_AUTO_REFRESH, false);
                        // For example, with auto refresh off the tap switches it on and then
                        // refreshes if the app is unlocked and online; with it on the tap only
                        // switches it off and leaves any running animation as it is.
                        switchAutoRefresh(context, boxId, appWidgetId, !running);

                        if (!running && !Tools.isLockedOrExpired(context)) {
                            if (!NetworkUtils.isInternetConnected(context)) {
                                Toast.makeText(context, R.string.errorOffline, Toast.LENGTH_LONG).show();
                            } else {
                                refresh(context, boxId, appWidgetId);
                            }
                        }
                    } else if (!widgetEntry.isInProgress()) {
                        // Non-stream rows are handed to NetMonitor.userInterface only when no
                        // refresh is marked in progress for this widget.
                        NetMonitor.userInterface(context, netMonitorEntry, appWidgetId);
                    }
                }
            }
        }

        // Every broadcast, click actions included, also reaches the base provider.
        super.onReceive(context, intent);
    }
}
