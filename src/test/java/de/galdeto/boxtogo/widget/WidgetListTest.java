package de.galdeto.boxtogo.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.util.List;

import org.junit.Test;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.smarthome.TemperatureSelectDialog;
import de.galdeto.boxtogo.views.WebViewBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list widgets as the launcher runs them: placed and configured, the refresh button running the
 * tab's refresh through the connection service, the rows from the widget's list service, a row tap.
 */
public class WidgetListTest extends WidgetTestBase {

    /** Places and configures a list widget, taps its refresh button and waits for the request and the spinner's end. */
    private int placeAndRefresh(Class<? extends AppWidgetProvider> provider, String request) throws Exception {
        int id = placeWidget(provider, R.layout.widget_list);
        configure(id).get().findViewById(R.id.buttonOk).performClick();
        runUntil(() -> widgetView(id).findViewById(R.id.textViewHeaderTitle) != null);
        widgetView(id).findViewById(R.id.buttonRefresh).performClick();
        assertTrue(runUntil(() -> requested(request)));
        assertTrue(runUntil(() -> widgetView(id).findViewById(R.id.buttonRefresh).getVisibility() == View.VISIBLE
                && texts(widgetView(id).findViewById(R.id.textViewLastRefresh)).size() == 1));
        return id;
    }

    private Intent tapRowAndGetStarted(int id, RemoteViewsFactory factory, int position) throws Exception {
        tapRow(id, factory, position);
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void callsListWidgetShowsTheRefreshedCallsAndOpensTheTappedOne() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderCallslist.class, "soap=GetCallList -> 200");
        assertEquals("[Calls]", texts(widgetView(id).findViewById(R.id.textViewHeaderTitle)).toString());

        RemoteViewsFactory factory = factory(CallsListWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Anna Beispiel | 030123456"));

        Intent started = tapRowAndGetStarted(id, factory, 0);
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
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

        tapRow(id, factory, 0);
        assertTrue(runUntil(() -> requested("ain=11657+0240192&switchcmd=setswitchoff")));
        assertEquals(TemperatureSelectDialog.class.getName(), tapRowAndGetStarted(id, factory, 1).getComponent().getClassName());
    }

    @Test
    public void netMonitorWidgetStartsAutoRefreshOnAStreamAndOpensTheBoxPageOfAnotherRow() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderNetMonitor.class, "page=netMoni");

        RemoteViewsFactory factory = factory(NetMonitorWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        assertTrue(rows.toString(), rows.get(0).startsWith("Downstream") && rows.get(2).startsWith("DSL | Connected"));

        int before = router.requests().size();
        tapRow(id, factory, 0);
        assertTrue(runUntil(() -> router.requests().subList(before, router.requests().size()).toString().contains("page=netMoni")));
        assertTrue(de.galdeto.boxtogo.settings.Settings.getPreference(app, 0, "netMonitorAutoRefresh", false));

        assertEquals(WebViewBrowser.class.getName(), tapRowAndGetStarted(id, factory, 2).getComponent().getClassName());
    }

    @Test
    public void childProtectionWidgetOpensTheDeviceDialogAndLoadsTheTappedProfile() throws Exception {
        startMain();
        int id = placeAndRefresh(WidgetProviderChildProtection.class, "page=kidLis");

        RemoteViewsFactory factory = factory(ChildProtectionWidgetService.class, id, 0);
        List<String> rows = rows(factory);
        System.out.println("CPROWS " + rows);
        Intent device = tapRowAndGetStarted(id, factory, 1);
        assertEquals(ChildProtectionDeviceDialog.class.getName(), device.getComponent().getClassName());

        tapRow(id, factory, 4);
        assertTrue(runUntil(() -> requested("edit=filtprof2&page=kids_profileedit")));
    }
}
