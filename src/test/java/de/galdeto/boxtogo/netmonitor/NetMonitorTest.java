/*
 * Drives the net monitor tab against the recorded router. Each test starts the main screen, waits
 * for the box info, shows the tab and then calls its refresh, floating button or menu handlers
 * directly. It then checks the rendered rows, the stored settings and the request lines the router
 * logged. The helpers share the router and the data folder that routerData copies, so a test can
 * rewrite or delete pages of the box before or during a refresh. The last test switches the
 * firmware and re-reads the box info, which changes the pages and forms the tab asks for.
 */
package de.galdeto.boxtogo.netmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.Tabs;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.views.WebViewBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Net monitor tab (behind the edition's pro cover): refresh, rows, auto refresh, reset, box page, filter, scale. */
public class NetMonitorTest extends JobTestBase {


    /**
     * Each test class run gets its own copy of the sample data, with its path kept in data, so
     * writing or deleting pages never changes the sample itself.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    /**
     * Waits for the stored box info first, because later steps, such as which pages are fetched,
     * depend on the firmware it holds. The cover layout is asserted visible, so every test here
     * runs with that cover shown over the tab.
     */
    private NetMonitor showTab() throws Exception {
        Main main = startMain();
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", null) != null));
        NetMonitor tab = Tabs.show(main, "netmonitor");
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layoutProCover).getVisibility());
        return tab;
    }

    /**
     * Returns the index of the first row that starts with the prefix, so one prefix such as "DSL"
     * finds its row wherever it lands. A missing row fails the test with the whole list in the
     * message instead of returning -1.
     */
    private static int row(List<String> rows, String start) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError(start + " not in " + rows);
    }

    /**
     * Calls the tab's click handler directly and passes the list's child view at that index, so
     * the index counts laid out children of the list view.
     */
    private static void click(NetMonitor tab, int position) {
        ListView list = tab.getListView();
        tab.onListItemClick(list, list.getChildAt(position), position, 0);
    }

    @Test
    public void refreshShowsTheRowsThenResetAndRowPage() throws Exception {
        NetMonitor tab = showTab();
        tab.refresh(0);
        // The sample pages yield 13 rows. Waiting on that count makes sure both the monitor page
        // and the counter page were parsed before any row is read.
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 13));
        List<String> rows = Tabs.rows(tab);
        assertTrue(rows.get(0), rows.get(0).startsWith("Downstream"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Upstream"));
        assertTrue(rows.get(row(rows, "DSL")).contains("↓ 250.0 Mbit/s ↑ 40.0 Mbit/s Provider: Beispiel-Provider"));
        assertTrue(rows.get(row(rows, "Internet, IPv4")).contains("203.0.113.7"));
        assertTrue(rows.get(row(rows, "DynDNS")).contains("heim.example.org"));
        String today = rows.get(row(rows, "Heute"));
        assertTrue(today, today.contains("5:12 h") && today.contains("1.2 GB") && today.contains("Connections: 3"));
        // Both pages come through data.lua posts, and a stored refresh time above zero shows the
        // refresh ran to its end.
        assertTrue(requested("POST /data.lua", "page=netMoni") && requested("POST /data.lua", "page=netCnt"));
        assertTrue(SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshnetmonitor", 0L) > 0);

        // a statistics row resets the counters after asking
        click(tab, row(rows, "Heute"));
        // Confirming the dialog posts the reset. A second counter request afterwards shows that
        // the tab reloaded the statistics once the reset was done.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> requested("POST /data.lua", "reset=1", "oldpage=%2Finternet%2Finetstat_counter.lua")));
        assertTrue(runUntil(() -> router.requests().stream().filter(l -> l.contains("page=netCnt")).count() == 2));

        // another row opens its page of the box in the browser, logged in
        click(tab, row(rows, "DynDNS"));
        // The browser is started asynchronously, so the test peeks until an activity is queued and
        // only then takes it off the queue.
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewBrowser.class.getName(), browser.getComponent().getClassName());
        String url = browser.getStringExtra("url");
        // The address is the router's address and HTTPS port, then a session id, then the page key
        // of the clicked row, dyndns here.
        assertTrue(url, url.startsWith("https://127.0.0.1:" + router.getHttpPort() + "?sid=") && url.endsWith("&lp=dyndns"));
        assertFalse(url.contains("sid=0000000000000000"));
    }

    @Test
    public void autoRefreshChainsUntilSwitchedOff() throws Exception {
        NetMonitor tab = showTab();
        // The first press starts auto refresh. At least three monitor requests show that each
        // refresh scheduled the next one.
        tab.onFloatingActionButtonClicked(0);
        assertTrue(runUntil(() -> count("page=netMoni") >= 3));
        tab.onFloatingActionButtonClicked(0);
        // The second press switches it off. Waiting for the animation to stop lets a refresh that
        // is already under way finish.
        runUntil(() -> !tab.isRefreshAnimationActive());
        long after = count("page=netMoni");
        // Runs the app for up to 3000 ms, or until two more monitor requests appear. At most one
        // extra request, a refresh already scheduled, is tolerated.
        AppHost.run(app, 3000, () -> count("page=netMoni") > after + 1);
        assertTrue(count("page=netMoni") <= after + 1);
    }

    /**
     * Rendering the rows first makes sure the list has a first child. The chart's private maxValue
     * field is then read by reflection, since it is the chart's top.
     */
    private static long chartTop(NetMonitor tab) {
        Tabs.rows(tab);
        return ReflectionHelpers.<Long>getField(tab.getListView().getChildAt(0).findViewById(R.id.chart), "maxValue");
    }

    /**
     * Counts logged request lines that contain the part, over the whole test. Callers therefore
     * compare against a count taken earlier.
     */
    private long count(String part) {
        return router.requests().stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void filterAndScale() throws Exception {
        NetMonitor tab = showTab();
        tab.refresh(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 13));

        // the filter dialog: switching off the statistics (type 38) leaves the other rows
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menuFilter));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] values = app.getResources().getStringArray(R.array.netMonitorFilterEntryValues);
        // Looks up the list position of type 38 in the filter's value array, so the click follows
        // the array's order rather than a fixed index.
        int statistics = java.util.Arrays.asList(values).indexOf("38");
        // Lays out the dialog's list so that clickOnItem finds a child view at that position.
        Tabs.layout(dialog.getListView());
        shadowOf(dialog).clickOnItem(statistics);
        // The choice is stored at once, as a map from row type to a shown flag.
        assertEquals(Boolean.FALSE, SettingsDatabase.getInstance().getIntegerBooleanMap(app.getContentResolver(), 0, "netMonitorFilter", null).get(38));
        // no statistics rows left
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 9));
        assertFalse(Tabs.rows(tab).stream().anyMatch(r -> r.startsWith("Heute")));

        // scale: the chart's top follows the highest value seen instead of the line's speed
        RoboMenuItem scale = new RoboMenuItem(R.id.menuScale);
        scale.setTitle("scale");
        tab.onOptionsItemSelected(scale);
        assertTrue(Settings.getPreference(app, "netMonitorScale", false));
        // 22000 * 1.1f = 24200, so with scale on, the chart's top sits ten percent above the
        // highest value the sample reports.
        assertTrue(runUntil(() -> chartTop(tab) == Math.round(22000 * 1.1f)));
    }

    /**
     * Monitor page in the 06.20 form: the speeds come in a script call as comma separated series,
     * and the connection rows come in a table.
     */
    private static final String MONITOR_0620 = "<script>\nconvertNqosValues([{\"downstream\":16000,\"upstream\":2000,"
            + "\"ds_current_bps\":\"800,400,400,400,400,400,400,400,400,400,400,400,400,400,400,400,400,400,400,400\","
            + "\"prio_default_bps\":\"100,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50\"}]);\n</script>\n"
            + "<table id=\"tInternetMonitor\"><tr><td>DSL</td><td><span class=\"led_green\"></span></td><td>verbunden seit 14.01.2025</td></tr>\n"
            + "<tr><td>Internet, IPv4</td><td><span class=\"led_green\"></span></td><td>IP-Adresse: 198.51.100.4</td></tr></table>";
    /**
     * Counter page in the 06.20 form: the volumes come as high and low words. Received is 1 *
     * 4294967296 + 705032704 = 5000000000 bytes, and sent is 3000000 bytes.
     */
    private static final String COUNTER_0620 = "<table id=\"tStat\"><tr id=\"uiToday\"><td>Heute</td><td>1:30</td><td></td><td></td><td></td><td>2</td></tr></table>\n"
            + "<script>const data = {\"Today\":{\"BytesSentHigh\":0,\"BytesSentLow\":3000000,\"BytesReceivedHigh\":1,\"BytesReceivedLow\":705032704}};</script>";
    /**
     * Monitor page in the 04.88 form: one table row and no speed data.
     */
    private static final String MONITOR_0488 = "<div id=\"uiInternetMonitor\"><table><tbody>"
            + "<tr><td>Kabel</td><td class=\"led_gray\"></td><td>nicht verbunden</td></tr></tbody></table></div>";



    @Test
    public void olderFirmwareFormsAndAnErrorThatStopsAutoRefresh() throws Exception {
        // firmware and write change what the router answers. The tab still goes by the firmware in
        // the box info read at start.
        firmware("06.20");
        write("internet/inetstat_monitor.lua", MONITOR_0620);
        write("internet/inetstat_counter.lua", COUNTER_0620);
        NetMonitor tab = showTab();
        tab.refresh(0);
        // Five rows: the two speed rows, DSL, IPv4 and the single statistics row of the counter
        // page.
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 5));
        List<String> rows = Tabs.rows(tab);
        assertTrue(rows.toString(), rows.get(0).startsWith("Downstream") && rows.get(1).startsWith("Upstream"));
        assertTrue(rows.get(2), rows.get(2).startsWith("DSL | verbunden seit 14.01.2025"));
        assertTrue(rows.get(3), rows.get(3).contains("198.51.100.4"));
        // volumes from the page's script: 3 MB sent, 5000 MB received
        assertTrue(rows.get(4), rows.get(4).contains("1:30 h") && rows.get(4).contains("Sent: 3 MB") && rows.get(4).contains("Received: 4.9 GB"));
        // On this firmware the pages are plain GET requests for the page files instead of data.lua
        // posts.
        assertTrue(requested("GET /internet/inetstat_monitor.lua") && requested("GET /internet/inetstat_counter.lua"));

        // a page the box does not answer: the error is shown and the auto refresh chain ends
        Files.delete(data.resolve("internet/inetstat_counter.lua"));
        // Starts auto refresh, whose first refresh now hits the deleted counter page and fails.
        tab.onFloatingActionButtonClicked(0);
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
        // After the error, no further monitor request may appear within 3000 ms, which shows the
        // chain ended instead of scheduling the next refresh.
        long monitorRequests = count("inetstat_monitor.lua");
        AppHost.run(app, 3000, () -> count("inetstat_monitor.lua") > monitorRequests);
        assertEquals(monitorRequests, count("inetstat_monitor.lua"));

        // the oldest firmware: the page through webcm
        firmware("04.88");
        // Re-reads the box info so the tab sees the older firmware, then waits until the stored
        // info holds the new version string.
        Settings.readBoxInfo(app, 0, null);
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", "").contains("154.04.88")));
        write("cgi-bin/webcm/var:pagename=inetstat.html", MONITOR_0488);
        tab.refresh(0);
        // Only one row is left, since this page has no speed series and no counter page is read.
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 1));
        assertEquals("Kabel | nicht verbunden", Tabs.rows(tab).get(0));
        // The form fields are URL encoded, so the colon in var:pagename shows as %3A.
        assertTrue(requested("POST /cgi-bin/webcm", "var%3Apagename=inetstat"));
    }
}
