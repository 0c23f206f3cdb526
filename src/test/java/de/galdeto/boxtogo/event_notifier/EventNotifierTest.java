/*
 * Tests the event notifier on Robolectric with a copy of the sample router data. eventsOf starts
 * Main, keeps it in the main field, waits for box info and opens the event editor through a tab's
 * own eventNotifier call. pick then chooses an event in the add dialog, and stored reads the
 * result back from MiscDatabase. The notification tests first refresh a tab to record a baseline.
 * They then rewrite a router page under data, refresh again or fire AlarmReceiver, and wait for
 * notification 5 and the intents it carries.
 */
package de.galdeto.boxtogo.event_notifier;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.Tabs;
import de.galdeto.boxtogo.netmonitor.NetMonitor;
import de.galdeto.boxtogo.receiver.AlarmReceiver;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event notifier of a tab: add, edit, toggle, delete; a background refresh raises the notification. */
public class EventNotifierTest extends JobTestBase {


    /**
     * Keeps the router's data directory in the data field, so the tests can change what the box
     * reports by rewriting files under data.resolve(...).
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    /**
     * Set only by eventsOf; the two notification tests reuse it for Tabs.show, so eventsOf has to
     * run before that call.
     */
    private Main main;

    /** The tab's event editor as its menu opens it (behind the edition gate: the fragment's own call). */
    private Activity eventsOf(String tabName) throws Exception {
        main = startMain();
        // The tab's event call depends on the box info that Main fetches, so the test waits until
        // the boxinfo setting of box 0 exists.
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", null) != null));
        Tabs.show(main, tabName).eventNotifier(0, null);
        // The fragment starts the editor itself. Building the activity from the captured intent
        // keeps whatever extras the fragment put on it, such as the tab.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EventNotifierActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EventNotifierActivity.class, intent).setup().get();
    }

    /** Picks the event whose title starts so in the add dialog that is shown. */
    private static void pick(String start) {
        // The add dialog is a framework AlertDialog, not the androidx one used for the editors, so
        // it is cast to android.app.AlertDialog.
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = Tabs.layout(add.getListView());
        // Scans the adapter in order and clicks the first entry whose text starts with the prefix,
        // passing the position as both position and id.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(start)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // No entry matched: the failure message is the prefix that was searched for.
        throw new AssertionError(start);
    }

    /**
     * Linear scan of box 0's stored events; it returns null when the key is absent, which is how
     * the deletion check below tells an event is gone.
     */
    private Event stored(String key) {
        for (Event event : MiscDatabase.getInstance().queryEvents(app.getContentResolver(), 0)) {
            if (event.getKey().equals(key)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Reads the editor's RecyclerView rows as texts joined by " | "; child i is row i only because
     * every row fits the layout area.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A measure spec of 0 is UNSPECIFIED in both directions. Laying out on a 1080×5000 area
        // then gives every row a child view, even with many events.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", Tabs.texts(list.getChildAt(i))));
        }
        return rows;
    }

    @Test
    public void addEditToggleAndDeleteEvents() throws Exception {
        Activity events = eventsOf("netmonitor");
        // nothing set up yet: the add dialog is open
        pick("New IPv4 address");
        // The first pick needs no button: with no event set up yet, the editor opens the add
        // dialog on its own.
        assertTrue(stored(NetMonitor.KEY_NET_MONITOR_EVENT_IPV4_ADDRESS).getValueBoolean());

        // a time event opens its editor on its default, 10 h
        events.findViewById(R.id.floatingActionButton).performClick();
        pick("Online time today");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker hours = edit.findViewById(R.id.numberPickerHour);
        assertEquals(10, hours.getValue());
        // The picker shows hours while the value is stored in minutes: 10 h × 60 = 600.
        assertEquals(600, stored(NetMonitor.KEY_NET_MONITOR_EVENT_TIME_TODAY).getValueInt());
        edit.dismiss();

        // a number event: the typed value is stored
        events.findViewById(R.id.floatingActionButton).performClick();
        pick("DSL download above");
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTextValue)).setText("50");
        // The typed 50 is saved when the dialog is dismissed. It is read only after dismiss().
        edit.dismiss();
        assertEquals(50, stored(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_EXCEEDED).getValueInt());
        List<String> rows = rows(events);
        // Rows keep the order in which the events were added: IPv4 (0), online time (1), DSL (2).
        // The deletion of row 1 below relies on this order.
        assertEquals("DSL download above 50 Mbit/s", rows.get(2));

        // a tap switches the IPv4 event off
        RecyclerView list = events.findViewById(R.id.list);
        tapOn(list, list.getChildAt(0).findViewById(R.id.checkbox));
        assertFalse(stored(NetMonitor.KEY_NET_MONITOR_EVENT_IPV4_ADDRESS).getValueBoolean());

        // delete the second row from its context menu: that one goes, the others stay
        ContextMenu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ReflectionHelpers.ClassParameter.from(Context.class, events));
        list.getChildAt(1).createContextMenu(menu);
        MenuItem delete = menu.getItem(0);
        events.onContextItemSelected(delete);
        assertEquals(null, stored(NetMonitor.KEY_NET_MONITOR_EVENT_TIME_TODAY));
        assertTrue(stored(NetMonitor.KEY_NET_MONITOR_EVENT_IPV4_ADDRESS) != null && stored(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_EXCEEDED) != null);
    }

    @Test
    public void childProtectionEventsHintTheirTabsIntervalAndReportARedeemedTicket() throws Exception {
        // Intervals in milliseconds for Wi-Fi and mobile: 900000 ms = 15 min and 3600000 ms = 60
        // min, as the hint below states.
        Settings.setPreference(app, 0, "intervalchildprotection", "900000,3600000");
        Activity events = eventsOf("childprotection");
        pick("Ticket redeemed");
        assertTrue(stored(ChildProtection.KEY_EVENT_TICKET).getValueBoolean());
        assertTrue(Tabs.texts(events.getWindow().getDecorView()).toString(),
                Tabs.texts(events.getWindow().getDecorView()).contains("Events are checked every 15 min on Wi-Fi and every 60 min on mobile."));

        // the tab's refresh runs as a background one: a ticket gone from the box was redeemed
        ChildProtection tab = Tabs.show(main, "childprotection");
        // The first refresh loads the ten rows that act as the baseline. A ticket can only count
        // as redeemed once it has been seen before.
        tab.refresh(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 10));
        Path page = data.resolve("data.lua/page=kidLis.html");
        // Removes the ticket's cell from the box's page, so the second refresh finds ticket 123456
        // missing and reports it.
        Files.write(page, new String(Files.readAllBytes(page), "UTF-8").replace("<td>123456</td>", "").getBytes("UTF-8"));
        tab.refresh(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runUntil(() -> shadowOf(manager).getNotification(5) != null));
        assertEquals("Ticket redeemed: 123456 \u2022 ", shadowOf(manager).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("childprotection", shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent().getStringExtra("tab"));
    }

    @Test
    public void backgroundRefreshRaisesTheNotificationThatOpensTheTab() throws Exception {
        Activity events = eventsOf("netmonitor");
        pick("New IPv4 address");
        NetMonitor tab = Tabs.show(main, "netmonitor");
        tab.refresh(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() > 0));

        // the box got a new address; the scheduled (not manual) refresh notices it
        Path page = data.resolve("data.lua/page=netMoni.json");
        Files.write(page, new String(Files.readAllBytes(page), "UTF-8").replace("203.0.113.7", "203.0.113.99").getBytes("UTF-8"));
        // Acts as the scheduled alarm for the netmonitor tab of box 0, with a 15-minute interval
        // on Wi-Fi, rather than as a manual refresh.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("action", "netmonitor").putExtra("boxid", 0).putExtra("interval", 900000L).putExtra("iswifi", true));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runUntil(() -> shadowOf(manager).getNotification(5) != null));
        Notification summary = shadowOf(manager).getNotification(5);
        assertEquals("New IP address: 203.0.113.99 (203.0.113.7) \u2022 ", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Two notifications carry the eventGroup group, and summary, id 5, is one of them.
        assertEquals(2, shadowOf(manager).getAllNotifications().stream().filter(n -> "eventGroup".equals(n.getGroup())).count());

        // the tap opens Main at the tab; the settings action opens the tab's events
        Intent tap = shadowOf(summary.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        assertEquals("netmonitor", tap.getStringExtra("tab"));
        Intent settings = shadowOf(summary.actions[0].actionIntent).getSavedIntent();
        assertEquals("notifyEventSettings", settings.getStringExtra("action"));
        // Only the settings action carries the notifyEventSettings action. A plain tap just
        // selects the tab.
        assertEquals(null, tap.getStringExtra("action"));

        Main opened = Robolectric.buildActivity(Main.class, tap).setup().visible().get();
        assertTrue(runUntil(() -> "netmonitor".equals(opened.getCurrentTabId())));
        // Clears earlier starts, so the check below sees only the activity that the second Main
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Main again = Robolectric.buildActivity(Main.class, settings).setup().visible().get();
        assertTrue(runUntil(() -> "netmonitor".equals(again.getCurrentTabId()) && shadowOf(app).peekNextStartedActivity() != null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EventNotifierActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("netmonitor", started.getStringExtra("tab"));
    }
}
