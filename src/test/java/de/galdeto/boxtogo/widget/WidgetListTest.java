package de.galdeto.boxtogo.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionFilterListDialog;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.TemperatureSelectDialog;
import de.galdeto.boxtogo.views.WebViewBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The list widgets as the launcher runs them: placed and configured, the refresh button running the
 * tab's refresh through the connection service, the rows from the widget's list service, a row tap.
 */
public class WidgetListTest extends WidgetTestBase {


    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    /**
     * Places and configures a list widget, taps its refresh button and waits for the request, the spinner's
     * end and the job's end: its thread writes the widget's entry anew after the spinner, and a row tapped
     * while the entry is away is dropped.
     */
    private int placeAndRefresh(Class<? extends AppWidgetProvider> provider, String request) throws Exception {
        return placeAndRefresh(provider, request, null);
    }

    private int placeAndRefresh(Class<? extends AppWidgetProvider> provider, String request, String box) throws Exception {
        int id = placeWidget(provider, R.layout.widget_list);
        ConfigureActivity configure = configure(id).get();
        if (box != null) {
            choose(configure, "Box", box);
        }
        configure.findViewById(R.id.buttonOk).performClick();
        runUntil(() -> widgetView(id).findViewById(R.id.textViewHeaderTitle) != null);
        widgetView(id).findViewById(R.id.buttonRefresh).performClick();
        assertTrue(runUntil(() -> requested(request)));
        assertTrue(runUntil(() -> widgetView(id).findViewById(R.id.buttonRefresh).getVisibility() == View.VISIBLE
                && texts(widgetView(id).findViewById(R.id.textViewLastRefresh)).size() == 1 && AppHost.foregroundStopped(ConnectionService.class)));
        return id;
    }

    @Test
    public void callsListWidgetShowsTheRefreshedCallsAndOpensTheTappedOne() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderCallslist.class, "soap=GetCallList -> 200");
        assertEquals("[Calls]", texts(widgetView(id).findViewById(R.id.textViewHeaderTitle)).toString());

        RemoteViewsFactory factory = factory(CallsListWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Anna Beispiel | 030"));

        tapRow(id, factory, 0);
        Intent started = started(Main.class);
        assertEquals("callslist", started.getStringExtra("tab"));
        assertEquals(factory.getItemId(0), started.getLongExtra("id", -1));
    }

    @Test
    public void smartHomeWidgetSwitchesTheTappedDeviceAndOpensTheHeatingDialog() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderSmartHome.class, "switchcmd=getdevicelistinfos");

        RemoteViewsFactory factory = factory(SmartHomeWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        assertTrue(rows.toString(), rows.get(0).startsWith("Kaffeemaschine") && rows.get(1).startsWith("Wohnzimmer"));

        // the box switches the plug off on the request, so the list read back says so
        Path list = data.resolve("webservices/homeautoswitch.lua/switchcmd=getdevicelistinfos.xml");
        Files.writeString(list, Files.readString(list).replaceFirst("<state>1</state>", "<state>0</state>"));
        assertEquals(Settings.drawableResId(app, R.drawable.widget_checkbox_on), drawable(factory.getViewAt(0).apply(app, null).findViewById(R.id.checkbox)));
        tapRow(id, factory, 0);
        assertTrue(runUntil(() -> requested("ain=11657+0240192&switchcmd=setswitchoff")));
        assertTrue(runUntil(() -> drawable(factory(SmartHomeWidgetService.class, id, 0).getViewAt(0).apply(app, null).findViewById(R.id.checkbox))
                == Settings.drawableResId(app, R.drawable.widget_checkbox_off) && AppHost.foregroundStopped(ConnectionService.class)));
        tapRow(id, factory, 1);
        assertNotNull(started(TemperatureSelectDialog.class));
    }

    @Test
    public void netMonitorWidgetStartsAutoRefreshOnAStreamAndOpensTheBoxPageOfAnotherRow() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderNetMonitor.class, "page=netMoni");

        RemoteViewsFactory factory = factory(NetMonitorWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        assertTrue(rows.toString(), rows.get(0).startsWith("Downstream") && rows.get(2).startsWith("DSL | Connected"));
        // the legend belongs to the stream rows' charts only
        assertTrue(rows.toString(), rows.subList(2, rows.size()).stream().noneMatch(row -> row.contains("Real-time")));

        tapRow(id, factory, 2);
        assertNotNull(started(WebViewBrowser.class));

        // a stream row starts and stops the auto refresh; each tap gets a new binding of the list
        // service, as after the data-change notice (this host keeps a row's chart bitmap once applied)
        int before = router.requests().size();
        tapRow(id, factory(NetMonitorWidgetService.class, id, 0), 0);
        assertTrue(runUntil(() -> router.requests().subList(before, router.requests().size()).toString().contains("page=netMoni")));
        assertTrue(Settings.getPreference(app, 0, "netMonitorAutoRefresh", false));
        tapRow(id, factory(NetMonitorWidgetService.class, id, 0), 0);
        assertTrue(runUntil(() -> !Settings.getPreference(app, 0, "netMonitorAutoRefresh", true)));
        assertTrue(runUntil(() -> widgetView(id).findViewById(R.id.buttonRefresh).getVisibility() == View.VISIBLE));
    }

    @Test
    public void childProtectionWidgetOfASecondBoxOpensTheDeviceDialogAndLoadsTheTappedProfileAndList() throws Exception {
        // a second box set up as the pro edition's add-box and assistant leave it; the first one has no address
        AppHost.configureBox(app, 1, router);
        Settings.setPreference(app, 0, "baseurl", "");
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "baseurl", "");
        startMain();
        int id = placeAndRefresh(WidgetProviderChildProtection.class, "page=kidLis", "Box 2");

        RemoteViewsFactory factory = factory(ChildProtectionWidgetService.class, id, 1);
        List<String> rows = rows(factory);
        assertTrue(rows.toString(), rows.get(0).startsWith("Tickets | 123456") && rows.get(1).startsWith("Desktop-PC | Usage: gesperrt"));
        tapRow(id, factory, 1);
        Intent device = started(ChildProtectionDeviceDialog.class);
        assertEquals("landevice3", device.getStringExtra("device"));
        assertEquals(1, device.getIntExtra("boxid", -1));

        tapRow(id, factory, 4);
        assertTrue(runUntil(() -> requested("edit=filtprof2&page=kids_profileedit") && AppHost.foregroundStopped(ConnectionService.class)));
        tapRow(id, factory, 7);
        assertTrue(runUntil(() -> requested("page=kids_whitelist")));
        assertEquals(1, started(ChildProtectionFilterListDialog.class).getIntExtra("boxid", -1));
    }
}
