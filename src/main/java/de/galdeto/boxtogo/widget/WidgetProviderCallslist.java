/*
 * Runs a home-screen widget that shows the calls list of one box. update builds the header, the
 * click intents and a remote list adapter, and onReceive handles clicks on refresh, on the
 * progress bar and on list entries, plus refresh results. A refresh click starts one
 * ConnectionService job per box and stores that job count as the widget entry's refresh count.
 * Each REFRESH_RESULT broadcast lowers the count by one, and the spinner stops at zero or after
 * PROGRESS_TIMEOUT. The widget entry in MiscDatabase is the state shared by clicks, results and
 * the delayed list step.
 */
package de.galdeto.boxtogo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.database.CallsListDatabase;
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

public class WidgetProviderCallslist extends BoxToGoListWidgetProvider {

    /**
     * Public so other classes can address result broadcasts to this provider; onReceive matches it
     * with equals.
     */
    public static final String  ACTION_APPWIDGET_REFRESH_RESULT                 = "android.appwidget.action.APPWIDGET_REFRESH_RESULT";

    /**
     * onReceive matches this action with startsWith, so any action that begins with this string
     * also counts as an entry click.
     */
    private final String        ACTION_APPWIDGET_CLICK_ENTRY                    = "android.appwidget.action.APPWIDGET_ITEM_CLICK_ENTRY";
    private final String        ACTION_APPWIDGET_CLICK_REFRESH                  = "android.appwidget.action.APPWIDGET_CLICK_REFRESH";
    private final String        ACTION_APPWIDGET_CLICK_PROGRESS_BAR             = "android.appwidget.action.APPWIDGET_CLICK_PROGRESS";

    /**
     * 5 * 60 * 1000 = 300000 ms (five minutes). After a refresh click, the spinner is forced off
     * and the refresh count reset once this time has passed, whether or not any results arrived.
     */
    protected static final long PROGRESS_TIMEOUT = 5 * 60 * 1000;


    /**
     * First marks the list data as changed so the list adapters reload. Then it sends an explicit
     * APPWIDGET_UPDATE broadcast to this class with the same ids, which arrives in onReceive and
     * is passed on to super.onReceive.
     */
    public static void updateAll(final Context context, final int[] appWidgetIds) {
        Log.d("WidgetProviderCallslist.updateAll: ids = " + Tools.arrayToString(appWidgetIds));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
        	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
        }
        Intent intent = new Intent(context, WidgetProviderCallslist.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }


    public static void updateAll(final Context context) {
        Log.d("WidgetProviderCallslist.updateAll");
        // Fetches the widget ids stored with type 11, the same type that update requires before it
        // draws anything.
        updateAll(context, MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 11));
    }


    /**
     * Binds the list to CallsListWidgetService for this widget and box and sets the click template
     * for list items. Unless the device is excluded, it also schedules a step that, one second
     * later, syncs the spinner and the scroll position.
     */
    private void updateList(final Context context, final AppWidgetManager appwidgetmanager, final RemoteViews views, final WidgetEntry entry, final int appWidgetId) {
        Log.d("WidgetProviderCallslist.updateList");

        Intent serviceIntent = new Intent(context, CallsListWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("boxid", entry.getBoxId());
        // Intent.filterEquals ignores extras, so the intent's own URI is set as its data. This
        // keeps each widget's adapter intent distinct; without it, widgets with different ids or
        // boxes could share one list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.listView, serviceIntent);

        Intent intent = new Intent(context, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("boxid", entry.getBoxId());
        intent.putExtra("tab", "callslist");
        // Using the widget id as the request code keeps each widget's pending intent separate, and
        // FLAG_UPDATE_CURRENT replaces old extras with the current box id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
        // Item views supply fill-in intents that are merged into this template when an item is
        // tapped.
        views.setPendingIntentTemplate(R.id.listView, pendingIntent);

        // delayed list refresh is skipped on this device model
        if (Tools.isEmpty(Build.MODEL) || !Build.MODEL.equals("MHA-L29")) {
            (new Handler()).postDelayed(() -> {
                	// Runs one second after update has already pushed the full views. It re-reads
                	// the entry because the refresh count may have changed since then.
                	Log.d("WidgetProviderCallslist.updateList.notifyAppWidgetViewDataChanged");
                	appwidgetmanager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);

                	WidgetEntry newEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                	if (newEntry == null) {
                		return;
                	}
                	setRefreshAnimation(views, (newEntry.getRefreshCount() > 0));

                    Log.d("WidgetProviderCallslist.updateList.setScrollPosition");

                	// Reads the sort setting, with 8 as the default. Only 8 and 4 change the
                	// scroll position; any other value leaves it as it is.
                	int sorting = Settings.getPreference(context, newEntry.getBoxId(), "sorting", 8);

                	if (sorting == 8) {
                        // neueste Liste muss oben angezeigt werden
                        views.setScrollPosition(R.id.listView, 0);

                	} else
                	if (sorting == 4) {
                        // Die Liste wird unten angezeigt - ans Ende scrollen
                		Cursor cursor = CallsListDatabase.getInstance().load(context.getContentResolver(), context, newEntry.getBoxId(), null, CallsList.getFilterChoice(context, newEntry.getBoxId()), sorting, 0);
                        // Loads the list with the same filter and sorting as the adapter only to
                        // count its rows. With an empty list the scroll position becomes -1.
                        int rowCount = cursor.getCount();
                        cursor.close();
                        views.setScrollPosition(R.id.listView, rowCount - 1);
                	}

                	// Merges the spinner and scroll changes into the widget that is already shown,
                	// instead of replacing its whole layout.
                	appwidgetmanager.partiallyUpdateAppWidget(appWidgetId, views);
            }, 1000);
        }
    }


    @Override
    protected void update(final Context context, final AppWidgetManager appwidgetmanager, final WidgetEntry entry, final int appWidgetId) {
        // A null entry, or one of any type other than 11, leaves the widget untouched.
        if (entry != null && entry.getType() == 11) {
            Log.d("WidgetProviderCallslist.update: widgetId = " + appWidgetId + ", entry = " + entry);
            RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

            {
	            views.removeAllViews(R.id.layoutHeader);
	            views.removeAllViews(R.id.layoutList);

	            // ------- Header -------------
	            RemoteViews vh = new RemoteViews(context.getPackageName(), R.layout.widget_list_header);
	            views.addView(R.id.layoutHeader, vh);
	            views.setTextViewText(R.id.textViewHeaderTitle, entry.getDescription());
	            Tools.setWidgetTextSize(context, views, R.id.textViewHeaderTitle, 1);

	            // Öffnet beim Click auf die Boxbezeichnung die Main Activity
	            Intent startIntent = new Intent(context, Main.class);
	            startIntent.putExtra("boxid", entry.getBoxId());
	            startIntent.putExtra("tab", "callslist");
	            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	            // Tapping the header title opens Main on this box's calls list tab.
	            PendingIntent startPendingIntent = PendingIntent.getActivity(context, appWidgetId, startIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
	            views.setOnClickPendingIntent(R.id.textViewHeaderTitle, startPendingIntent);

	            // refresh button clicked
	            Intent refreshIntent = new Intent(context, getClass());
	            refreshIntent.setAction(ACTION_APPWIDGET_CLICK_REFRESH);
	            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            refreshIntent.putExtra("boxid", entry.getBoxId());
	            // The refresh and progress-bar intents share the request code appWidgetId. Their
	            // different actions keep them distinct pending intents.
	            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
	            views.setOnClickPendingIntent(R.id.buttonRefresh, refreshPendingIntent);

	            // progress bar clicked
	            Intent refreshDummyIntent = new Intent(context, getClass());
	            refreshDummyIntent.setAction(ACTION_APPWIDGET_CLICK_PROGRESS_BAR);
	            refreshDummyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            refreshDummyIntent.putExtra("boxid", entry.getBoxId());
	            PendingIntent refreshDummyPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshDummyIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
	            // Taps on the spinner are sent back to this provider, where onReceive ignores them
	            // for 30 seconds after a refresh click.
	            views.setOnClickPendingIntent(R.id.layoutProgressBar, refreshDummyPendingIntent);

	            // A widget redrawn while jobs are still pending (refresh count above zero) keeps
	            // showing the spinner instead of the refresh button.
	            setRefreshAnimation(views, (entry.getRefreshCount() > 0));

	            String lastRefresh = Main.lastRefresh(context, entry.getBoxId(), "lastrefreshcallslist");
	            views.setTextViewText(R.id.textViewLastRefresh, lastRefresh);
	            Tools.setWidgetTextSize(context, views, R.id.textViewLastRefresh, 1);

	            // list view
	            updateList(context, appwidgetmanager, views, entry, appWidgetId);

	            // finally, tell the widget manager to update the widget
	            appwidgetmanager.updateAppWidget(appWidgetId, views);
            }
        }
    }


    /**
     * Exactly one of the two views is visible: the refresh button while idle, the progress layout
     * while refreshing.
     */
    private void setRefreshAnimation(RemoteViews views, boolean refresh) {
        int v_refresh = refresh ? View.INVISIBLE : View.VISIBLE;
        int v_progress = refresh ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.buttonRefresh, v_refresh);
        views.setViewVisibility(R.id.layoutProgressBar, v_progress);
    }


    /**
     * A fresh RemoteViews holding only the two visibility changes is applied partially, so the
     * header text and the list stay as they are.
     */
    private void refreshAnimation(Context context, int appWidgetId, boolean refresh) {
        RemoteViews views = new RemoteViews(context.getPackageName(), Settings.layoutResId(context, R.layout.widget_list));

        setRefreshAnimation(views, refresh);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }


    private void startRefreshAnimation(Context context, int appWidgetId) {
        Log.d("WidgetProviderCallslist.startRefreshAnimation");
        refreshAnimation(context, appWidgetId, true);
    }


    private void stopRefreshAnimation(Context context, int appWidgetId) {
    	Log.d("WidgetProviderCallslist.stopRefreshAnimation");
        refreshAnimation(context, appWidgetId, false);
    }


    /**
     * The branches below are checked independently, one after another. Broadcasts without extras
     * or without an action skip them all, and every broadcast still reaches super.onReceive at the
     * end.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        Log.d("WidgetProviderCallslist.onReceive: action = " + action);

        if (intent.getExtras() != null && ! Tools.isEmpty(action)) {
            // getInt gives 0 when the extra is missing, as on update broadcasts that carry only
            // EXTRA_APPWIDGET_IDS.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
	        int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            Log.d("WidgetProviderCallslist.onReceive: widgetId = " + appWidgetId);
            Log.d("WidgetProviderCallslist.onReceive: widgetIds = " + Tools.arrayToString(appWidgetIds));

	        // Refresh clicks are ignored while Tools.isLockedOrExpired is true, and only a toast
	        // is shown when there is no internet connection.
	        if (action.equals(ACTION_APPWIDGET_CLICK_REFRESH) && ! Tools.isLockedOrExpired(context)) {

                if (! NetworkUtils.isInternetConnected(context)) {
                	Toast.makeText(context, R.string.errorOffline, Toast.LENGTH_LONG).show();

                } else {
                	startRefreshAnimation(context, appWidgetId);
                	Set<Integer> boxes = BoxChoose.getBoxIdSet(context);
                	// A box id of -1 refreshes every box in BoxChoose.getBoxIdSet. Any other id
                	// refreshes only that box. For example, boxid 3 gives {3} and a refresh count
                	// of 1, while -1 with two configured boxes gives a count of 2.
                	int boxId = intent.getExtras().getInt("boxid");
                	if (boxId != -1) {
                		boxes = new HashSet<Integer>();
                		boxes.add(boxId);
                	}

                    Log.d("WidgetCallslistProvider.onReceive.CLICK_REFRESH: widgetId = " + appWidgetId + ", refreshCount = " + boxes.size());
                    WidgetEntry entry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                    if (entry != null) {
                    	// The count equals the number of jobs started below, so the spinner stops
                    	// only after that many REFRESH_RESULT broadcasts.
                    	entry.setRefreshCount(boxes.size());
                    	MiscDatabase.getInstance().updateWidget(context.getContentResolver(), entry);
                    }

                    for (int b : boxes) {
                	    Intent i = new Intent(context, ConnectionService.class);
                	    i.putExtra("action", "callslist");
                	    i.putExtra("boxid", b);
                	    i.putExtra("manual", true);
                	    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                	    Main.startForegroundService(context, i);
                    }

                    // Stores the click time under the same box id that the progress-bar intent
                    // carries, so that click can measure how long the refresh has been running.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastcallslistwidgetrefreshclick", Calendar.getInstance().getTimeInMillis());

                    // Timeout für ProgressAnimation
                    (new Handler()).postDelayed(() -> {
                    		Log.d("WidgetCallslistProvider.onReceive.CLICK_REFRESH.ProgressTimeout: widgetId = " + appWidgetId);
                        	stopRefreshAnimation(context, appWidgetId);
                            WidgetEntry timeoutEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
                            if (timeoutEntry != null) {
                            	timeoutEntry.setRefreshCount(0);
                            	MiscDatabase.getInstance().updateWidget(context.getContentResolver(), timeoutEntry);
                            }
                    }, PROGRESS_TIMEOUT);

                }
	        }

            // Reagiert auf das Klicken auf die ProgressBar, wird nur nach 30 Sekunden verstanden
	        if (action.equals(ACTION_APPWIDGET_CLICK_PROGRESS_BAR) && ! Tools.isLockedOrExpired(context)) {
	        	int boxId = intent.getExtras().getInt("boxid");
	        	// Defaults to 0 when no refresh click was ever stored, so the time difference is
	        	// huge and the spinner is stopped at once.
	        	long lastCallsListWidgetRefreshClick = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastcallslistwidgetrefreshclick", 0L);
	            long now = Calendar.getInstance().getTimeInMillis();

	            Log.d("WidgetCallslistProvider.onReceive.ACTION_APPWIDGET_CLICK_PROGRESS_BAR: now - lastCallsListWidgetRefreshClick = " + (now - lastCallsListWidgetRefreshClick));

                // For example, a tap 20000 ms after the refresh click is ignored, while one at
                // 45000 ms hides the spinner. The refresh count is not reset here.
                if ((now - lastCallsListWidgetRefreshClick) > (30 * 1000)) { // Länger als 30 Sekunden warten
                	stopRefreshAnimation(context, appWidgetId);

                }
	        }

            // Wurde ein Eintrag in der Liste angeklickt?
            if (action.startsWith(ACTION_APPWIDGET_CLICK_ENTRY)) {
            	int boxId = intent.getExtras().getInt("boxid");
            	// Reads the box id and the row id from the item's fill-in extras; getLong gives 0
            	// when "id" is missing.
            	long id = intent.getExtras().getLong("id");

            	// The entry is loaded only for this log line.
            	Log.d("WidgetProviderCallslist.onReceive: entry = " + CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), id));

                // Starte Main und übergebe eindeutige ID, um Eintrag im Anrufe Tab zu suchen
                Intent pendingIntent = new Intent(context, Main.class);
                pendingIntent.putExtra("boxid", boxId);
                pendingIntent.putExtra("tab", "callslist");
                pendingIntent.putExtra("id", id);
                // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(pendingIntent);

            }

            // Each result lowers the pending count. With a count of 2, the first result leaves 1
            // and the spinner keeps running; the second leaves 0 and stops it. A missing entry
            // stops the spinner at once.
            if (action.equals(ACTION_APPWIDGET_REFRESH_RESULT)) {
            	WidgetEntry entry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
            	int refreshCount = 0;
            	if (entry != null) {
            		// A result arriving after the timeout has reset the count turns it into -1,
            		// which still satisfies the stop condition below.
            		refreshCount = entry.getRefreshCount() - 1;
                	entry.setRefreshCount(refreshCount);
                	MiscDatabase.getInstance().updateWidget(context.getContentResolver(), entry);
            	}
                Log.d("WidgetProviderCallslist.onReceive.REFRESH_RESULT: widgetId = " + appWidgetId + ", refreshCount = " + refreshCount);
            	if (refreshCount <= 0 || entry == null) {
                    Log.d("WidgetProviderCallslist.onReceive.REFRESH_RESULT: widgetId = " + appWidgetId + ", stopAnimation");
                	stopRefreshAnimation(context, appWidgetId);
            	}
                int boxId = intent.getExtras().getInt("boxid");
                String errorMessage = intent.getExtras().getString("errormessage");
                int count = intent.getExtras().getInt("count");
                Log.d("WidgetProviderCallslist.onReceive.REFRESH_RESULT: count = " + count + ", errorMessage = " + errorMessage);
                // An error message produces a toast prefixed with the box name, with HTML rendered
                // to plain text. Otherwise the new-calls toast is shown for the reported count.
                if (! Tools.isEmpty(errorMessage))
                    Toast.makeText(context, Html.fromHtml(BoxChoose.getBoxName(context, boxId) + ": " + errorMessage).toString(), Toast.LENGTH_LONG).show();
                else
                    CallsList.newCallsToast(context, boxId, count);
            }

        }

        // Always runs, so standard widget broadcasts such as update still reach the base provider.
        super.onReceive(context, intent);
    }


}
