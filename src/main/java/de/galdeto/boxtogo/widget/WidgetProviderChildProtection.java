/*
 * Drives a home-screen widget that lists child-protection entries for a box. `update` builds the
 * whole view for a widget of type 23: header, refresh button, progress bar, last-refresh text and
 * a list fed by `ChildProtectionWidgetService`. It also wires the click intents that come back to
 * `onReceive`. The static helpers look up type-23 widget ids in `MiscDatabase` and push full or
 * partial updates, swap the refresh button for a progress bar, and start `ConnectionService` jobs.
 * A refresh click stores a timestamp per box, and a later progress-bar click compares against it
 * to decide whether the spinner may be hidden.
 */
package de.galdeto.boxtogo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionTicketsDialog;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The three action strings are instance fields, so the lint warning about them being convertible
 * to locals is suppressed for the class.
 */
@SuppressWarnings("FieldCanBeLocal")
public class WidgetProviderChildProtection extends BoxToGoListWidgetProvider {
    /**
     * Used as the list's click template action; `onReceive` matches it with `startsWith`, while
     * the refresh and progress-bar actions are matched with `equals`.
     */
    private final String ACTION_APPWIDGET_CLICK_ENTRY = "android.appwidget.action.APPWIDGET_ITEM_CLICK_ENTRY";
    private final String ACTION_APPWIDGET_CLICK_REFRESH = "android.appwidget.action.APPWIDGET_CLICK_REFRESH";
    private final String ACTION_APPWIDGET_CLICK_PROGRESS_BAR = "android.appwidget.action.APPWIDGET_CLICK_PROGRESS";

    /**
     * Sends a standard `ACTION_APPWIDGET_UPDATE` broadcast addressed to this provider. The
     * broadcast returns through `onReceive`, matches none of the custom actions there, and is
     * handed on to `super.onReceive`.
     */
    public static void updateAll(Context context, int[] appWidgetIds) {
        Log.d("WidgetProviderChildProtection.updateAll: ids = " + Tools.arrayToString(appWidgetIds));

        Intent updateIntent = new Intent(context, WidgetProviderChildProtection.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        context.sendBroadcast(updateIntent);
    }

    /**
     * Type 23 is the same widget type that `update` requires before it draws anything, so only
     * this provider's widgets are targeted.
     */
    public static void updateAll(Context context) {
        Log.d("WidgetProviderChildProtection.updateAll");

        int[] ids = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 23);

        updateAll(context, ids);
    }

    /**
     * Makes each widget's list adapter reload its data, then patches only the last-refresh text,
     * so the header, buttons and click intents already set by `update` stay in place.
     * `appWidgetIds` must not be null, because its length is read directly.
     */
    public static void updateListView(Context context, int[] appWidgetIds) {
        Log.d("WidgetProviderChildProtection.updateListView: ids = " + Tools.arrayToString(appWidgetIds));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);

            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            // One `RemoteViews` object is reused for every widget; its text is overwritten with
            // each widget's own box value just before that widget's partial update. Ids with no
            // stored `WidgetEntry` are skipped.
            for (int i = 0; i < appWidgetIds.length; i++) {
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetIds[i]);

                Log.d("WidgetProviderChildProtection.updateListView: widgetEntry = " + widgetEntry);

                if (widgetEntry != null) {
                    String lastRefresh = Main.lastRefresh(context, widgetEntry.getBoxId(), "lastrefreshchildprotection");

                    views.setTextViewText(R.id.textViewLastRefresh, lastRefresh);

                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[i], views);
                }
            }
        }
    }

    /**
     * Ids are checked for null and emptiness here because the array overload of `updateListView`
     * does not check them.
     */
    public static void updateAllListViews(Context context) {
        int[] appWidgetIds = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 23);

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateListView(context, appWidgetIds);
        }
    }

    /**
     * Wraps a single id so it can go through the array version.
     */
    public static void updateListView(Context context, int appWidgetId) {
        updateListView(context, new int[]{appWidgetId});
    }

    /**
     * Applies to every type-23 widget at once. `show == true` hides the refresh button and shows
     * the progress bar; `false` does the reverse. The state is also stored as the widget's
     * in-progress flag.
     */
    public static void refreshAnimation(Context context, boolean show) {
        Log.d("WidgetProviderChildProtection.refreshAnimation: animationVisible = " + show);

        int[] appWidgetIds = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 23);

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            views.setViewVisibility(R.id.buttonRefresh, show ? View.INVISIBLE : View.VISIBLE);
            views.setViewVisibility(R.id.layoutProgressBar, show ? View.VISIBLE : View.INVISIBLE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                // A partial update changes only the two visibilities and leaves the rest of each
                // widget's layout untouched.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
            }

            for (int appWidgetId : appWidgetIds) {
                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);

                if (widgetEntry != null) {
                    widgetEntry.setInProgress(show);

                    MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
                }
            }
        }
    }

    public static void startRefreshAnimation(Context context) {
        Log.d("WidgetProviderChildProtection.startRefreshAnimation");

        refreshAnimation(context, true);
    }

    public static void stopRefreshAnimation(Context context) {
        Log.d("WidgetProviderChildProtection.stopRefreshAnimation");

        refreshAnimation(context, false);
    }

    /**
     * Ignores entries that are null or of another type, so a shared update path cannot redraw a
     * different kind of widget with this layout.
     */
    @Override
    protected void update(final Context context, AppWidgetManager appWidgetManager, WidgetEntry widgetEntry, final int appWidgetId) {
        if (widgetEntry != null && widgetEntry.getType() == 23) {
            Log.d("WidgetProviderChildProtection.update: widgetId = " + appWidgetId + ", entry = " + widgetEntry);

            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            // The header container is cleared before the header layout is added; otherwise each
            // update would stack another header.
            views.removeAllViews(R.id.layoutHeader);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_list_header);

            views.addView(R.id.layoutHeader, remoteViews);

            views.setTextViewText(R.id.textViewHeaderTitle, widgetEntry.getDescription());
            Tools.setWidgetTextSize(context, views, R.id.textViewHeaderTitle, 1);

            Intent intent = new Intent(context, Main.class);
            intent.putExtra("boxid", widgetEntry.getBoxId());
            intent.putExtra("tab", "childprotection");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The request code is the widget id, so every widget gets its own `PendingIntent`.
            // `FLAG_UPDATE_CURRENT` replaces the extras of an existing one, keeping the box id
            // current.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.textViewHeaderTitle, pendingIntent);

            Intent refreshIntent = new Intent(context, getClass());
            refreshIntent.setAction(ACTION_APPWIDGET_CLICK_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            refreshIntent.putExtra("boxid", widgetEntry.getBoxId());

            // The refresh and progress-bar broadcasts share this request code but use different
            // actions. `PendingIntent` therefore treats them as separate intents and does not
            // merge them.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.buttonRefresh, refreshPendingIntent);

            // für den Fortschrittsbalken
            Intent clickIntent = new Intent(context, getClass());
            clickIntent.setAction(ACTION_APPWIDGET_CLICK_PROGRESS_BAR);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickIntent.putExtra("boxid", widgetEntry.getBoxId());

            PendingIntent progressBarPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.layoutProgressBar, progressBarPendingIntent);

            // The initial button and progress-bar state comes from the stored refresh count. For
            // example, a count of 0 shows the refresh button; a count of 2 shows the progress bar.
            views.setViewVisibility(R.id.buttonRefresh, widgetEntry.getRefreshCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.layoutProgressBar, widgetEntry.getRefreshCount() <= 0 ? View.INVISIBLE : View.VISIBLE);

            String lastRefresh = Main.lastRefresh(context, widgetEntry.getBoxId(), "lastrefreshchildprotection");

            views.setTextViewText(R.id.textViewLastRefresh, lastRefresh);
            Tools.setWidgetTextSize(context, views, R.id.textViewLastRefresh, 1);

            Intent serviceIntent = new Intent(context, ChildProtectionWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.putExtra("boxid", widgetEntry.getBoxId());
            // Embedding the intent's own URI as its data makes the service intent unique per
            // widget and box. Intent equality ignores extras, so without this, several widgets
            // could share one list factory and show the same data.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            views.setRemoteAdapter(R.id.listView, serviceIntent);

            Intent entryIntent = new Intent(context, WidgetProviderChildProtection.class);
            entryIntent.setAction(ACTION_APPWIDGET_CLICK_ENTRY);
            entryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingItemIntent = PendingIntent.getBroadcast(context, appWidgetId, entryIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
            // The template is combined with each row's fill-in intent. The CLICK_ENTRY branch of
            // `onReceive` reads `id` and `boxid` from the merged extras, so rows must supply them.
            views.setPendingIntentTemplate(R.id.listView, pendingItemIntent);

            // verzögerte Aktualisierung der Liste, außer auf Modell MHA-L29
            if (Tools.isEmpty(Build.MODEL) || !Build.MODEL.equals("MHA-L29")) {
                // A `Handler` created without a looper posts to the current thread's looper. About
                // one second after the update, the list is told to reload its data.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        if (appWidgetManager != null) {
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);
                        }
                    }
                }, 1000);
            }

            // A full update replaces everything previously set on this widget with the views built
            // above.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("WidgetProviderChildProtection.update: done");
        }
    }

    /**
     * A `boxId` of -1 means "every box in the chosen set"; any other value refreshes just that
     * box. `ConnectionService` is started once per box as a manual child-protection job.
     */
    public static void refresh(Context context, int boxId, int appWidgetId) {
        Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);

        if (boxId != -1) {
            boxIdSet = new HashSet<>();
            boxIdSet.add(boxId);
        }

        for (final int box : boxIdSet) {
            Log.d("WidgetProviderChildProtection.refresh: boxId = " + box);

            Intent serviceIntent = new Intent(context, ConnectionService.class);
            serviceIntent.putExtra("action", "childprotection");
            serviceIntent.putExtra("boxid", box);
            serviceIntent.putExtra("manual", true);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            Main.startForegroundService(context, serviceIntent);
        }

        // Records when refresh was last clicked so a later progress-bar click can tell whether the
        // spinner is stale. The key is the `boxId` argument as passed, so with -1 the time is
        // stored under -1.
        long now = Calendar.getInstance().getTimeInMillis();

        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastchildprotectionwidgetrefreshclick", now);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("WidgetProviderChildProtection.onReceive: action = " + action);

        // Broadcasts without extras or without an action skip all custom handling. A missing
        // `boxid` or widget id reads as 0, the `getInt` default.
        if (intent != null && intent.getExtras() != null && !Tools.isEmpty(action)) {
            int boxId = intent.getExtras().getInt("boxid");
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            Log.d("WidgetProviderChildProtection.onReceive: widgetId = " + appWidgetId);
            Log.d("WidgetProviderChildProtection.onReceive: widgetIds = " + Tools.arrayToString(appWidgetIds));

            // Nothing happens when the app is locked or expired. When offline, only a toast
            // appears and no service is started.
            if (action.equals(ACTION_APPWIDGET_CLICK_REFRESH)) {
                if (!Tools.isLockedOrExpired(context)) {
                    if (!NetworkUtils.isInternetConnected(context)) {
                        Toast.makeText(context, R.string.errorOffline, Toast.LENGTH_LONG).show();
                    } else {
                        refresh(context, boxId, appWidgetId);
                    }
                }
            }

            // Lets the user clear a progress bar that appears stuck, but only after enough time
            // has passed since the last refresh click.
            if (action.equals(ACTION_APPWIDGET_CLICK_PROGRESS_BAR)) {
                if (!Tools.isLockedOrExpired(context)) {
                    long now = Calendar.getInstance().getTimeInMillis();

                    long lastChildProtectionWidgetRefreshClick = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastchildprotectionwidgetrefreshclick", 0);

                    Log.d("WidgetProviderChildProtection.onReceive.ACTION_APPWIDGET_CLICK_PROGRESS_BAR: now - lastChildProtectionWidgetRefreshClick = " + (now - lastChildProtectionWidgetRefreshClick));

                    // For example, a tap 20000 ms after the refresh click is not above 30000, so
                    // the spinner stays; a tap after 45000 ms hides it. If no time was stored, the
                    // default of 0 makes the difference large and the spinner is hidden.
                    // `stopRefreshAnimation` resets every type-23 widget, not only the one tapped.
                    if (now - lastChildProtectionWidgetRefreshClick > 30000) { // seit möglicherweise 30 Sekunden kein Refresh?
                        stopRefreshAnimation(context);
                    }
                }
            }

            // Row clicks are not checked against the locked or expired state. A missing `id` extra
            // reads as 0.
            if (action.startsWith(ACTION_APPWIDGET_CLICK_ENTRY)) {
                long id = intent.getExtras().getLong("id");

                Log.d("WidgetProviderChildProtection.onReceive.CLICK_ENTRY: boxId = " + boxId + ", id = " + id);

                WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);

                Log.d("WidgetProviderChildProtection.onReceive.CLICK_ENTRY: widgetEntry = " + widgetEntry);

                if (widgetEntry != null) {
                    // The entry is looked up by the box id and row id from the fill-in. The action
                    // then depends on the entry's type: 3 loads a profile, 4 to 6 load a list, and
                    // 1 or 0 open a dialog.
                    ChildProtectionEntry childProtectionEntry = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, id);

                    Log.d("WidgetProviderChildProtection.onReceive.CLICK_ENTRY: childProtectionEntry = " + childProtectionEntry);

                    if (childProtectionEntry != null) {
                        // Type 3 passes the entry's device-or-profile id to the service as the
                        // profile to load.
                        if (childProtectionEntry.getType() == 3) {
                            // Profil laden
                            Intent serviceIntent = new Intent(context, ConnectionService.class);
                            serviceIntent.putExtra("action", "loadChildProtectionProfile");
                            serviceIntent.putExtra("boxid", childProtectionEntry.getBoxId());
                            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            serviceIntent.putExtra("profile", childProtectionEntry.getDeviceOrProfileId());

                            Main.startForegroundService(context, serviceIntent);
                        } else if (childProtectionEntry.getType() == 4 || childProtectionEntry.getType() == 5 || childProtectionEntry.getType() == 6) {
                            // Profilliste/Temporär laden
                            Intent serviceIntent = new Intent(context, ConnectionService.class);
                            serviceIntent.putExtra("action", "loadChildProtectionList");
                            serviceIntent.putExtra("boxid", childProtectionEntry.getBoxId());
                            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // Types 4, 5 and 6 share one action, and the entry type tells the
                            // service which list to load.
                            serviceIntent.putExtra("type", childProtectionEntry.getType());

                            Main.startForegroundService(context, serviceIntent);
                        } else {
                            Intent i = new Intent();
                            i.putExtra("boxid", childProtectionEntry.getBoxId());
                            i.putExtra("id", id);
                            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // `NEW_TASK` is needed because the activity is started from a
                            // broadcast context rather than from an activity. `CLEAR_TASK`
                            // discards any task already holding that activity, so the dialog opens
                            // fresh.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            switch (childProtectionEntry.getType()) {
                                // Type 1 opens the device dialog for the entry's device id; type 0
                                // opens the tickets dialog, which receives only the box, row and
                                // widget ids.
                                case 1: {
                                    i.putExtra("device", childProtectionEntry.getDeviceOrProfileId());
                                    i.setClass(context, ChildProtectionDeviceDialog.class);
                                    break;
                                }
                                case 0: {
                                    i.setClass(context, ChildProtectionTicketsDialog.class);
                                    break;
                                }
                            }

                            context.startActivity(i);
                        }
                    }
                }
            }
        }

        // Runs for every broadcast, including those handled above, so standard widget broadcasts
        // such as the one sent by `updateAll` still reach the base provider.
        super.onReceive(context, intent);
    }
}
