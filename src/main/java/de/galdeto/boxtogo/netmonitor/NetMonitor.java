/*
 * Shows the internet connection monitor rows for the current box, loaded through a CursorLoader
 * from the misc content provider (rows of type 21) and optionally narrowed by a per-box category
 * filter. A refresh asks ConnectionService for new data, and the result comes back as a broadcast
 * on INTENT_UPDATE that onReceive turns into a view update. While autoRefresh is set, each
 * "updateview" broadcast requests the next refresh, so polling runs back to back until an error
 * broadcast, a box change, onPause or onPageSelected clears the flag. Row clicks either toggle
 * that loop, offer to reset the statistics, or open the box web interface through the static
 * userInterface. The class also supplies export and print text and the set of configurable event
 * notifications.
 */
package de.galdeto.boxtogo.netmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderNetMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class NetMonitor extends BoxToGoListFragment {
    /**
     * Action that the base class's update receiver listens for (returned by
     * getUpdateReceiverAction); each broadcast carries its own "action" extra, which onReceive
     * reads.
     */
    public static final String INTENT_UPDATE = "de.galdeto.boxtogo.NetMonitor.UPDATE";

    /**
     * Keys identifying each Event built in eventNotifier.
     */
    public static String KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_EXCEEDED = "netMonitorEventDslDownloadExceeded";
    public static String KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_BELOW = "netMonitorEventDslDownloadBelow";
    public static String KEY_NET_MONITOR_EVENT_DSL_UPLOAD_EXCEEDED = "netMonitorEventDslUploadExceeded";
    public static String KEY_NET_MONITOR_EVENT_DSL_UPLOAD_BELOW = "netMonitorEventDslUploadBelow";
    public static String KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_EXCEEDED = "netMonitorEventCableDownloadExceeded";
    public static String KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_BELOW = "netMonitorEventCableDownloadBelow";
    public static String KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_EXCEEDED = "netMonitorEventCablelUploadExceeded";
    public static String KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_BELOW = "netMonitorEventCablelUploadBelow";
    public static String KEY_NET_MONITOR_EVENT_IPV4_ADDRESS = "netMonitorEventIpv4";
    public static String KEY_NET_MONITOR_EVENT_IPV6_ADDRESS = "netMonitorEventIpv6";
    public static String KEY_NET_MONITOR_EVENT_TIME_TODAY = "netMonitorEventTimeToday";
    public static String KEY_NET_MONITOR_EVENT_TIME_WEEK = "netMonitorEventTimeWeek";
    public static String KEY_NET_MONITOR_EVENT_TIME_MONTH = "netMonitorEventTimeMonth";
    public static String KEY_NET_MONITOR_EVENT_VOLUME_TODAY = "netMonitorEventVolumeToday";
    public static String KEY_NET_MONITOR_EVENT_VOLUME_WEEK = "netMonitorEventVolumeWeek";
    public static String KEY_NET_MONITOR_EVENT_VOLUME_MONTH = "netMonitorEventVolumeMonth";

    /**
     * When true, every successful update immediately starts another refresh. The floating button
     * and category 0 and 1 rows toggle it. Errors, box changes, pausing and page switches clear
     * it.
     */
    private boolean autoRefresh = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAutoStopRefreshing(false);
        Log.d("NetMonitor.onActivityCreated");
        updateView();
    }

    @Override
    public boolean onFloatingActionButtonClicked(final int keyCode) {
        autoRefresh = !autoRefresh;
        updateView();
        if (autoRefresh && !isRefreshAnimationActive()) {
            onRefresh();
        }
        return true;
    }

    @Override
    protected String getUpdateReceiverAction() {
        return INTENT_UPDATE;
    }

    @Override
    protected void onReceive(final Intent intent) {
        final String action = intent.getStringExtra("action");
        Log.d("NetMonitor.onReceive: action = " + action);
        // A null or empty action is dropped entirely and is not even passed to the base class.
        if (Tools.isNotEmpty(action)) {
            if (action.equals("updateview")) {
                updateView();
                // This is what makes auto refresh a loop: each finished update asks for the next
                // one.
                if (autoRefresh) {
                    onRefresh();
                }
            } else if (action.equals("error")) {
                // Polling stops before the base class handles the error, so a failing box is not
                // queried again and again.
                autoRefresh = false;
                updateView();
                super.onReceive(intent);
            } else {
                super.onReceive(intent);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Log.d("NetMonitor.onCreateLoader");
        // Per-box map from a category value, stored in column int1, to whether that category is
        // shown.
        final SortedMap<Integer, Boolean> filterMap = SettingsDatabase.getInstance().getIntegerBooleanMap(context.getContentResolver(), boxId, "netMonitorFilter", new TreeMap<>());
        // only the entry types enabled in the filter are shown
        final List<String> filters = new ArrayList<>();
        // A null or empty map, or one with no true entries, adds no filter clause, so all
        // categories are shown. For example, {0=true, 2=false, 3=true} becomes " AND (int1=0 OR
        // int1=3)".
        if (filterMap != null && !filterMap.isEmpty()) {
            for (final Map.Entry<Integer, Boolean> entry : filterMap.entrySet()) {
                if (entry.getValue()) {
                    filters.add("int1=" + entry.getKey());
                }
            }
        }
        final String filter = !filters.isEmpty() ? " AND (" + Tools.implode(filters, " OR ") + ")" : "";
        // A boxId of -1 drops the box clause, so rows from every box are loaded. Example: boxId 2
        // with the filter above gives "boxid=2 AND type=? AND (int1=0 OR int1=3)" with the
        // argument "21".
        final String selection = (boxId == -1 ? "" : "boxid=" + boxId + " AND ") + "type=?" + filter;
        final String[] selectionArgs = {String.valueOf(21)};

        // Rows are ordered by int2, then int1, then _id, so rows with equal int2 and int1 keep a
        // stable order.
        return new CursorLoader(context,
                MiscContentProvider.MiscColumns.CONTENT_URI,
                MiscDatabase.getInstance().netMonitorProjection(context),
                selection,
                selectionArgs,
                "int2,int1,_id");
    }

    @Override
    public ToolbarCursorAdapter createAdapter() {
        return new NetMonitorAdapter(context, null);
    }

    @Override
    protected void updateView() {
        Log.d("NetMonitor.updateView");
        // The icon shows pause while polling runs and play while it is stopped. A separate
        // drawable is picked for the light theme.
        getFloatingActionButton().setImageResource(autoRefresh ? (Settings.isThemeLight(context) ? R.drawable.ic_fab_pause : R.drawable.ic_fab_pause_light) : (Settings.isThemeLight(context) ? R.drawable.ic_fab_play : R.drawable.ic_fab_play_light));
        // A long press only explains the button through a toast; it does not change the polling
        // state.
        getFloatingActionButton().setOnLongClickListener(view -> {
            Toast.makeText(context, R.string.netMonitorAutoRefresh, Toast.LENGTH_LONG).show();
            return true;
        });
        getFloatingActionButton().setContentDescription(getString(R.string.play));
        // The fragment may be detached when a broadcast or dialog callback arrives. The cast
        // assumes the host activity is Main.
        if (getActivity() != null) {
            getAdapter().refresh();
            refreshCursor();
            ((Main) getActivity()).refreshTitle();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.netMonitor);
    }

    @Override
    public String getTab() {
        return "netmonitor";
    }

    @Override
    public void refresh(final int boxId) {
        Log.d("NetMonitor.refresh: boxId = " + boxId);
        startRefreshAnimation();
        final Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "netmonitor");
        intent.putExtra("manual", true);
        intent.putExtra("boxid", boxId);
        Main.startService(context, intent);
    }

    @Override
    public void onBoxChanged(final int oldBoxId, final int newBoxId) {
        Log.d("NetMonitor.onBoxChanged: oldBoxId = " + oldBoxId + ", newBoxId = " + newBoxId);
        super.onBoxChanged(oldBoxId, newBoxId);
        // Polling is switched off so it does not carry over to the newly selected box.
        autoRefresh = false;
        updateView();
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // The shared cursor must be moved to the clicked row before the entry is built from it.
        // Category 3 opens the reset dialog, categories 0 and 1 behave like the floating button,
        // and every other category opens the web interface.
        getCursor().moveToPosition(position);
        final NetMonitorEntry entry = new NetMonitorEntry(getCursor());
        Log.d("NetMonitor.onListItemClick: position = " + position + ", id = " + id + ", entry " + entry);
        if (entry.getCategory() == 3) {
            dialogResetStats(entry);
        } else if (entry.getCategory() == 0 || entry.getCategory() == 1) {
            autoRefresh = !autoRefresh;
            updateView();
            if (autoRefresh && !isRefreshAnimationActive()) {
                onRefresh();
            }
        } else {
            userInterface(context, entry, 0);
        }
    }

    /**
     * Asks for confirmation, then resets the statistics on a worker thread because the call goes
     * to the network. The result is posted to a main-thread handler, which stops the animation and
     * either shows the error or reloads the entry's box. That box comes from the entry, not from
     * the fragment's boxId.
     */
    private void dialogResetStats(final NetMonitorEntry entry) {
        Log.d("NetMonitor.dialogResetStats: entry " + entry);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.internetStatistics);
        alertDialogBuilder.setMessage(R.string.resetInternetStatistics);
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
            startRefreshAnimation();
            // The handler is bound to the main looper, so the dialog and the refresh run on the UI
            // thread even though the message is sent from the worker thread.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    stopRefreshAnimation();
                    final String errorMessage = msg.getData().getString("errormessage");
                    final String stackTrace = msg.getData().getString("stacktrace");
                    if (Tools.isNotEmpty(errorMessage)) {
                        Tools.dialogError(context, "NetMonitor.dialogResetStats", R.string.internetStatistics, errorMessage, stackTrace);
                    } else {
                        refresh(entry.getBoxId());
                    }
                }
            };
            new Thread() {
                @Override
                public void run() {
                    try {
                        Connection.connectionHelper(context, entry.getBoxId(), "resetStats").resetInternetStats();
                        // An empty message carries no "errormessage", so the handler takes the
                        // success branch and refreshes.
                        handler.sendEmptyMessage(0);
                    } catch (final Exception e) {
                        // Every exception, including a failed connection setup, ends up as a
                        // handler message. The handler reads "errormessage" and "stacktrace" from
                        // its data.
                        Tools.sendMessage(handler, e);
                    }
                }
            }.start();
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * Picks the web interface page from the entry type and the box firmware, checking the newest
     * version first so the first match wins. For example, type 34 on a box below 06.60 but at
     * least 05.27 gets "/internet/vpn.lua". Type 35 has a single link regardless of version, and
     * any unlisted type gets the monitor page. The request then goes to ConnectionService together
     * with the given appWidgetId; the fragment itself passes 0.
     */
    public static void userInterface(final Context context, final NetMonitorEntry entry, final int appWidgetId) {
        Log.d("NetMonitor.userInterface: entry " + entry);
        String link;
        if (entry.getType() == 32) {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "dyndns";
            } else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.27")) {
                link = "/internet/dyn_dns.lua";
            } else {
                link = "portfw#internet";
            }
        } else if (entry.getType() == 33) {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "mfSet";
            } else {
                link = "/internet/myfritz.lua";
            }
        } else if (entry.getType() == 34) {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "shareVpn";
            } else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.27")) {
                link = "/internet/vpn.lua";
            } else {
                link = "portfw#internet";
            }
        } else if (entry.getType() == 35) {
            link = "shareWireguard";
        } else if (entry.getType() == 36) {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "remoteHttps";
            } else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.27")) {
                link = "/internet/remote_https.lua";
            } else {
                link = "portfw#internet";
            }
        } else if (entry.getType() == 37) {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "portoverview";
            } else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.27")) {
                link = "/internet/port_fw.lua";
            } else {
                link = "portfw#internet";
            }
        } else {
            if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "06.60")) {
                link = "mNetMoni";
            } else if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.27")) {
                link = "/internet/inetstat_monitor.lua";
            } else {
                link = "inetstat#internet";
            }
        }
        final Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "userInterface");
        intent.putExtra("boxid", entry.getBoxId());
        intent.putExtra("title", context.getString(R.string.netMonitor));
        intent.putExtra("subTitle", entry.getName());
        intent.putExtra("link", link);
        intent.putExtra("appWidgetId", appWidgetId);
        // Sent as a foreground service start, unlike the data refresh in refresh.
        Main.startForegroundService(context, intent);
    }

    @Override
    public String getExportData(final Cursor cursor, final int position) {
        // Each exported row is the XML form of the entry at the cursor's current position.
        return new NetMonitorEntry(cursor).toXml();
    }

    @Override
    public List<String> getPrintData(final Cursor cursor) {
        final List<String> list = super.getPrintData(cursor);
        // A temporary row view is bound with the list adapter so the printed text matches what the
        // list shows. It is inflated without a parent because it is never attached.
        final View view = LayoutInflater.from(context).inflate(R.layout.net_monitor_entry, null, false);
        getAdapter().bindView(view, context, cursor);
        final TextView title = view.findViewById(R.id.title);
        final TextView summary = view.findViewById(R.id.summary);
        // Stream rows keep both parts in the title as "name (value)", so the two regex groups
        // split it. For a title "A (B)", the first pattern's group is "A " and the second's is
        // "B". Other rows print the title and the summary as they are.
        if (new NetMonitorEntry(cursor).isStreamCategory()) {
            final String titleText = title.getText().toString();
            list.add(Tools.match(titleText, "(.*?)\\(.*?\\)"));
            list.add(Tools.match(titleText, ".*?\\((.*?)\\)"));
        } else {
            list.add(title.getText().toString());
            list.add(summary.getText().toString());
        }
        return list;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling when the fragment is no longer visible. It is not restarted on resume.
        autoRefresh = false;
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        // Switching to another page in the pager also ends polling.
        autoRefresh = false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        if (Main.isTabEnabled(getTab())) {
            super.onCreateOptionsMenu(menu, menuInflater);
            menuInflater.inflate(R.menu.net_monitor, menu);
        } else {
            // For a disabled tab the menu is emptied instead of inflated, so no net monitor
            // actions appear.
            menu.clear();
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.menuScale);
            if (item != null) {
                // The title reflects the current scale preference. invalidateOptionsMenu in
                // onOptionsItemSelected triggers this method again after a toggle.
                item.setTitle(Settings.getPreference(context, "netMonitorScale", false) ? R.string.netMonitorScaleChecked : R.string.netMonitorScale);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The floating button, which drives auto refresh, is only offered while the tab is
        // enabled.
        setFloatingActionButtonAvailable(Main.isTabEnabled(getTab()));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuFilter) {
            dialogFilter();
            return true;
        } else if (menuItem.getItemId() == R.id.menuScale) {
            Settings.setPreference(context, "netMonitorScale", !Settings.getPreference(context, "netMonitorScale", false));
            refreshCursor();
            getActivity().invalidateOptionsMenu();
            WidgetProviderNetMonitor.updateAll(context);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the checked state in the same order as netMonitorFilterEntryValues. Position "which"
     * in the callback indexes that array, so the values array and netMonitorFilterEntries must
     * have the same length and order. Each value must parse as an int.
     */
    private void dialogFilter() {
        Log.d("NetMonitor.dialogFilter");
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.filter);
        final String[] arrayValues = getResources().getStringArray(R.array.netMonitorFilterEntryValues);
        final boolean[] arrayBoolean = new boolean[arrayValues.length];
        SortedMap<Integer, Boolean> mapTemp = SettingsDatabase.getInstance().getIntegerBooleanMap(context.getContentResolver(), boxId, "netMonitorFilter", new TreeMap<>());
        Log.d("NetMonitor.dialogFilter: mapTemp = " + mapTemp);
        // With no stored filter, every category starts out checked, which matches the loader
        // showing all rows when the map is empty.
        if (mapTemp == null || mapTemp.isEmpty()) {
            mapTemp = new TreeMap<>();
            for (final String arrayValue : arrayValues) {
                mapTemp.put(Integer.parseInt(arrayValue), true);
            }
        }
        Log.d("NetMonitor.dialogFilter: mapTemp = " + mapTemp);
        for (final Map.Entry<Integer, Boolean> entry : mapTemp.entrySet()) {
            final int position = Arrays.asList(arrayValues).indexOf(String.valueOf(entry.getKey()));
            // Stored keys that no longer appear in the values array are skipped, so stale entries
            // do not shift the checkboxes.
            if (position >= 0) {
                arrayBoolean[position] = entry.getValue();
            }
        }
        Log.d("NetMonitor.dialogFilter: map = " + mapTemp);
        final SortedMap<Integer, Boolean> map = mapTemp;
        alertDialogBuilder.setMultiChoiceItems(R.array.netMonitorFilterEntries, arrayBoolean, (dialog, which, isChecked) -> {
            // Each tick writes the whole map right away; there is no OK button. It then reloads
            // the list and the list view of every widget registered for type 21.
            map.put(Integer.parseInt(arrayValues[which]), isChecked);
            SettingsDatabase.getInstance().putIntegerBooleanMap(context.getContentResolver(), boxId, "netMonitorFilter", map);
            updateView();
            final int[] ids = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 21);
            if (ids != null && ids.length > 0) {
                WidgetProviderNetMonitor.updateListView(context, ids);
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void eventNotifier(final int boxId, final Object obj) {
        Log.d("NetMonitor.eventNotifier");
        final Intent intent = new Intent(context, EventNotifierActivity.class);
        intent.putExtra("tab", "netmonitor");
        intent.putExtra("boxid", boxId);
        final ArrayList<Event> list = new ArrayList<>();
        intent.putExtra("subTitle", context.getString(R.string.netMonitor));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_EXCEEDED, context.getString(R.string.netMonitorEventDslDownloadExceeded)).setValueIntDefault(100));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_BELOW, context.getString(R.string.netMonitorEventDslDownloadBelow)).setValueIntDefault(10));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_DSL_UPLOAD_EXCEEDED, context.getString(R.string.netMonitorEventDslUploadExceeded)).setValueIntDefault(100));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_DSL_UPLOAD_BELOW, context.getString(R.string.netMonitorEventDslUploadBelow)).setValueIntDefault(10));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_EXCEEDED, context.getString(R.string.netMonitorEventCableDownloadExceeded)).setValueIntDefault(100));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_BELOW, context.getString(R.string.netMonitorEventCableDownloadBelow)).setValueIntDefault(10));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_EXCEEDED, context.getString(R.string.netMonitorEventCableUploadExceeded)).setValueIntDefault(100));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_BELOW, context.getString(R.string.netMonitorEventCableUploadBelow)).setValueIntDefault(10));
        // The address events get no default value, unlike the threshold, time and volume events.
        list.add(new Event(boxId, 0, KEY_NET_MONITOR_EVENT_IPV4_ADDRESS, context.getString(R.string.netMonitorEventIpv4)));
        list.add(new Event(boxId, 0, KEY_NET_MONITOR_EVENT_IPV6_ADDRESS, context.getString(R.string.netMonitorEventIpv6)));
        list.add(new Event(boxId, 3, KEY_NET_MONITOR_EVENT_TIME_TODAY, context.getString(R.string.netMonitorEventTimeToday)).setValueIntDefault(600));
        list.add(new Event(boxId, 3, KEY_NET_MONITOR_EVENT_TIME_WEEK, context.getString(R.string.netMonitorEventTimeWeek)).setValueIntDefault(4200));
        list.add(new Event(boxId, 3, KEY_NET_MONITOR_EVENT_TIME_MONTH, context.getString(R.string.netMonitorEventTimeMonth)).setValueIntDefault(18000));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_VOLUME_TODAY, context.getString(R.string.netMonitorEventVolumeToday)).setValueIntDefault(5000));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_VOLUME_WEEK, context.getString(R.string.netMonitorEventVolumeWeek)).setValueIntDefault(50000));
        list.add(new Event(boxId, 1, KEY_NET_MONITOR_EVENT_VOLUME_MONTH, context.getString(R.string.netMonitorEventVolumeMonth)).setValueIntDefault(200000));
        intent.putParcelableArrayListExtra("data", list);
        context.startActivity(intent);
    }
}
