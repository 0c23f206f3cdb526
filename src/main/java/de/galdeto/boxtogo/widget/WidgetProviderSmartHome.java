/*
 * Builds and drives a home-screen list widget of smart home devices, and handles its clicks.
 * update lays out the header, the title and refresh links, the last-refresh text and a list backed
 * by SmartHomeWidgetService for one widget id. onReceive answers three broadcasts from those
 * views: refresh starts ConnectionService per box, a tap on the progress bar may hide the spinner,
 * and an entry tap opens a dialog or sends a switch request. Refresh state is shared through
 * MiscDatabase's widget records and a click timestamp in SettingsDatabase, and the static helpers
 * touch every widget stored with type 19.
 */
package de.galdeto.boxtogo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.BlindDialog;
import de.galdeto.boxtogo.smarthome.ColorSelectDialog;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.smarthome.SmartHomeStatistics;
import de.galdeto.boxtogo.smarthome.TemperatureSelectDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class WidgetProviderSmartHome extends BoxToGoListWidgetProvider {
    /**
     * Custom broadcast actions this provider sends to itself; refresh and progress are matched
     * with equals in onReceive, while the entry action is matched with startsWith.
     */
    private final String ACTION_APPWIDGET_CLICK_ENTRY = "android.appwidget.action.APPWIDGET_ITEM_CLICK_ENTRY";
    private final String ACTION_APPWIDGET_CLICK_REFRESH = "android.appwidget.action.APPWIDGET_CLICK_REFRESH";
    private final String ACTION_APPWIDGET_CLICK_PROGRESS_BAR = "android.appwidget.action.APPWIDGET_CLICK_PROGRESS";

    /**
     * Sends the standard update broadcast addressed explicitly to this provider class, so only the
     * given ids are redrawn, and only when they belong to this provider.
     */
    public static void updateAll(Context context, int[] ids) {
        Log.d("WidgetProviderSmartHome.updateAll: ids = " + Tools.arrayToString(ids));
        Intent intent = new Intent(context, WidgetProviderSmartHome.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }

    public static void updateAll(Context context) {
        Log.d("WidgetProviderSmartHome.updateAll");
        // Looks up every stored widget id registered with type 19, the same type update accepts.
        int[] ids = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 19);
        updateAll(context, ids);
    }

    /**
     * Toggles the spinner on every type 19 widget at once, not just the one clicked. The partial
     * update changes only the two visibilities and leaves the rest of each widget's views in
     * place. Each widget's inProgress flag is then saved, so entry clicks are ignored while the
     * spinner shows.
     */
    public static void refreshRefreshAnimation(Context context, boolean animationVisible) {
        Log.d("WidgetProviderSmartHome.refreshAnimation: animationVisible = " + animationVisible);
        int[] ids = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 19);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

        // The refresh button and the progress layout share one spot, so exactly one of the two is
        // visible.
        remoteViews.setViewVisibility(R.id.buttonRefresh, animationVisible ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.layoutProgressBar, animationVisible ? View.VISIBLE : View.INVISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            appWidgetManager.partiallyUpdateAppWidget(ids, remoteViews);
        }

        // Guards the loop because the stored id array may be null or empty when no widget of this
        // type exists.
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), ids[i]);
                // Ids with no stored record are skipped rather than recreated.
                if (widgetEntry != null) {
                    widgetEntry.setInProgress(animationVisible);
                    MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
                }
            }
        }
    }

    public static void startRefreshAnimation(Context context) {
        Log.d("WidgetProviderSmartHome.startRefreshAnimation");
        refreshRefreshAnimation(context, true);
    }

    public static void stopRefreshAnimation(Context context) {
        Log.d("WidgetProviderSmartHome.stopRefreshAnimation");
        refreshRefreshAnimation(context, false);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected void update(Context context, AppWidgetManager appWidgetManager, WidgetEntry widgetEntry, int widgetId) {
        // Records of any other type are ignored, so a misrouted id leaves its widget untouched.
        if (widgetEntry != null && widgetEntry.getType() == 19) {
            Log.d("WidgetProviderSmartHome.update: widgetId = " + widgetId + ", entry = " + widgetEntry);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));
            // Both containers are emptied before the header is added again; without this, each
            // update would stack another header into the layout.
            remoteViews.removeAllViews(R.id.layoutHeader);
            remoteViews.removeAllViews(R.id.layoutList);

            final RemoteViews remoteHeaderViews = new RemoteViews(context.getPackageName(), R.layout.widget_list_header);

            remoteViews.addView(R.id.layoutHeader, remoteHeaderViews);

            remoteViews.setTextViewText(R.id.textViewHeaderTitle, widgetEntry.getDescription());
            Tools.setWidgetTextSize(context, remoteViews, R.id.textViewHeaderTitle, 1);

            final Intent startMainActivityIntent = new Intent(context, Main.class);
            startMainActivityIntent.putExtra("boxid", widgetEntry.getBoxId());
            startMainActivityIntent.putExtra("tab", "smarthome");
            startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id is the request code, so each widget gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one, which keeps the box id
            // current.
            PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, widgetId, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            remoteViews.setOnClickPendingIntent(R.id.textViewHeaderTitle, pendingIntentMainActivity);

            final Intent refreshIntent = new Intent(context, getClass());
            refreshIntent.setAction(ACTION_APPWIDGET_CLICK_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            refreshIntent.putExtra("boxid", widgetEntry.getBoxId());
            // This uses the same request code as the title intent, but broadcast and activity
            // intents are kept apart, and the action differs from the progress intent, so none of
            // them collide.
            PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, widgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, pendingIntentRefresh);

            final Intent progressIntent = new Intent(context, getClass());
            progressIntent.setAction(ACTION_APPWIDGET_CLICK_PROGRESS_BAR);
            progressIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            progressIntent.putExtra("boxid", widgetEntry.getBoxId());
            // Tapping the spinner goes back to onReceive, where it hides the spinner only after
            // the 30 second timeout.
            PendingIntent pendingIntentProgress = PendingIntent.getBroadcast(context, widgetId, progressIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            remoteViews.setOnClickPendingIntent(R.id.layoutProgressBar, pendingIntentProgress);

            // A positive refresh count from the stored record shows the spinner. A redraw during a
            // refresh therefore keeps it, and a count of zero shows the button.
            remoteViews.setViewVisibility(R.id.buttonRefresh, widgetEntry.getRefreshCount() > 0 ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layoutProgressBar, widgetEntry.getRefreshCount() > 0 ? View.VISIBLE : View.INVISIBLE);

            // Reads the smart home last-refresh time for this widget's box and shows it as text.
            final String lastRefresh = Main.lastRefresh(context, widgetEntry.getBoxId(), "lastrefreshsmarthome");
            remoteViews.setTextViewText(R.id.textViewLastRefresh, lastRefresh);
            Tools.setWidgetTextSize(context, remoteViews, R.id.textViewLastRefresh, 1);


            final Intent serviceIntent = new Intent(context, SmartHomeWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            serviceIntent.putExtra("boxid", widgetEntry.getBoxId());
            // Intent equality ignores extras, so the intent, extras included, is encoded into its
            // own data URI. This makes each widget's adapter intent distinct, so widgets for
            // different boxes do not share one list.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.listView, serviceIntent);

            final Intent clickEntryIntent = new Intent(context, WidgetProviderSmartHome.class);
            clickEntryIntent.setAction(ACTION_APPWIDGET_CLICK_ENTRY);
            clickEntryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Android merges each row's fill-in intent into this template when a row is clicked.
            // Per-row extras such as the entry id therefore reach onReceive, though the template
            // itself carries only the widget id.
            PendingIntent pendingIntentWidget = PendingIntent.getBroadcast(context, widgetId, clickEntryIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            remoteViews.setPendingIntentTemplate(R.id.listView, pendingIntentWidget);

            // Reload the list data shortly after the widget has been updated
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the looper of the thread that called update. It asks the list to
                    // reload for this widget only.
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView);
                }
            }, 1000);

            // The full update is applied at once, before the delayed reload fires, so the reload
            // acts on the adapter just set.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        Log.d("WidgetProviderSmartHome.onReceive: action = " + action);

        // A broadcast with no extras or an empty action skips all custom handling but still goes
        // to the base provider at the end.
        if (intent.getExtras() != null && !Tools.isEmpty(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            final int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Missing extras read as 0, so a broadcast without a box id gives boxId 0, not -1.
            final int boxId = intent.getExtras().getInt("boxid");

            Log.d("WidgetProviderSmartHome.onReceive: boxId = " + boxId + ", widgetId = " + appWidgetId);
            Log.d("WidgetProviderSmartHome.onReceive: widgetIds = " + Tools.arrayToString(appWidgetIds));

            // While the app is locked or expired, refresh clicks do nothing; offline, only a toast
            // is shown and the spinner is not started.
            if (action.equals(ACTION_APPWIDGET_CLICK_REFRESH) && !Tools.isLockedOrExpired(context)) {
                if (!NetworkUtils.isInternetConnected(context)) {
                    Toast.makeText(context, R.string.errorOffline, Toast.LENGTH_LONG).show();
                } else {
                    // The spinner starts before any service runs, so all type 19 widgets show
                    // progress at once.
                    startRefreshAnimation(context);
                    Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);
                    // Only a box id of -1 refreshes every chosen box. For example, boxid 3
                    // replaces the chosen set with {3}, so ConnectionService starts once for box
                    // 3.
                    if (boxId != -1) {
                        boxIdSet = new HashSet<>();
                        boxIdSet.add(boxId);
                    }

                    for (int id : boxIdSet) {
                        Log.d("WidgetProviderSmartHome.onReceive.CLICK_REFRESH: boxId = " + id);

                        final Intent connectionIntent = new Intent(context, ConnectionService.class);
                        connectionIntent.putExtra("action", "smarthome");
                        connectionIntent.putExtra("boxid", id);
                        connectionIntent.putExtra("manual", true);
                        connectionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // One manual smart home request is started per box, each tagged with the
                        // clicked widget id.
                        Main.startForegroundService(context, connectionIntent);
                    }

                    // The click time is stored under the clicked boxId, which may be -1. The
                    // progress handler below reads it back with the same key and box id.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastsmarthomewidgetrefreshclick", Calendar.getInstance().getTimeInMillis());
                }
            }

            if (action.equals(ACTION_APPWIDGET_CLICK_PROGRESS_BAR) && !Tools.isLockedOrExpired(context)) {
                final long now = Calendar.getInstance().getTimeInMillis();
                // A missing entry defaults to 0, so the elapsed time becomes the whole epoch time
                // and the spinner is always stopped.
                final long lastSmarthomeWidgetRefreshClick = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastsmarthomewidgetrefreshclick", 0L);
                Log.d("WidgetProviderSmartHome.onReceive.ACTION_APPWIDGET_CLICK_PROGRESS_BAR: now - lastSmarthomeWidgetRefreshClick = " + (now - lastSmarthomeWidgetRefreshClick));

                // The spinner hides only if the last refresh click is over 30 seconds old. For
                // example, a tap 20000 ms after the click keeps it, while a tap at 45000 ms stops
                // it on all type 19 widgets.
                if ((now - lastSmarthomeWidgetRefreshClick) > 30 * 1000L) {
                    stopRefreshAnimation(context);
                }
            }

            if (action.startsWith(ACTION_APPWIDGET_CLICK_ENTRY)) {
                // The entry id arrives as a long from the clicked row; missing, it reads as 0.
                final long id = intent.getExtras().getLong("id");

                Log.d("WidgetProviderSmartHome.onReceive.CLICK_ENTRY: boxId = " + boxId + ", id = " + id);

                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);

                Log.d("WidgetProviderSmartHome.onReceive.CLICK_ENTRY: widgetEntry = " + widgetEntry);

                SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);

                Log.d("WidgetProviderSmartHome.onReceive.CLICK_ENTRY: smartHomeEntry = " + smartHomeEntry);

                // Clicks are dropped while the widget is marked in progress, or when either record
                // cannot be found.
                if (smartHomeEntry != null && widgetEntry != null && !widgetEntry.isInProgress()) {
                    if (smartHomeEntry.isPresent()) {
                        // The checks run in order and stop at the first match. A heating
                        // controller opens the temperature dialog even if it is also switchable,
                        // and a device matching none of the cases does nothing.
                        if (smartHomeEntry.hasFunction(SmartHomeEntry.FUNCTION_BITMASK_HEATING_CONTROLLER)) {
                            final Intent heatingIntent = new Intent(context, TemperatureSelectDialog.class);
                            heatingIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                            heatingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            heatingIntent.putExtra("id", id);
                            // The statistics button is offered only when the device's box supports
                            // smart home statistics.
                            heatingIntent.putExtra("showStatisticsButton", BoxSupport.isSmartHomeStatisticsSupported(context, smartHomeEntry.getBoxId()));
                            heatingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Starting from a broadcast receiver needs a new task, and clearing it
                            // keeps dialogs from earlier taps off the stack.
                            heatingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(heatingIntent);
                        } else if (smartHomeEntry.isLight()) {
                            final Intent lightIntent = new Intent(context, ColorSelectDialog.class);
                            lightIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                            lightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            lightIntent.putExtra("id", id);
                            lightIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            lightIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(lightIntent);
                        } else if (smartHomeEntry.isBlind()) {
                            final Intent blindIntent = new Intent(context, BlindDialog.class);
                            blindIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                            blindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            blindIntent.putExtra("id", id);
                            blindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            blindIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(blindIntent);
                        } else if (smartHomeEntry.isSwitchable() && smartHomeEntry.getLock() != 1) {
                            final Intent switchIntent = new Intent(context, ConnectionService.class);
                            switchIntent.putExtra("action", "smarthomeSwitch");
                            switchIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                            switchIntent.putExtra("id", id);
                            switchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // The switch request goes to ConnectionService directly, with no
                            // dialog and no spinner.
                            Main.startForegroundService(context, switchIntent);
                        } else if (smartHomeEntry.hasTemperatureSensor() || smartHomeEntry.hasHumiditySensor()) {
                            final Intent statisticsIntent = new Intent(context, SmartHomeStatistics.class);
                            statisticsIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                            statisticsIntent.putExtra("name", smartHomeEntry.getName());
                            // The statistics screen is given the device name and ain, and no
                            // widget id.
                            statisticsIntent.putExtra("ain", smartHomeEntry.getAin());
                            statisticsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            statisticsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(statisticsIntent);
                        }
                    } else {
                        // A device that is not present only gets a toast, whatever its functions.
                        Toast.makeText(context, R.string.smartHomeDeviceNotConnected, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Every broadcast, handled above or not, is passed on to the base provider, including the
        // update broadcast that updateAll sends.
        super.onReceive(context, intent);
    }
}
