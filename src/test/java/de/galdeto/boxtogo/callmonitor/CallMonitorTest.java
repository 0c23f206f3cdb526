/*
 * Tests the call monitor end to end. startMonitor launches Main, downloads the phonebook through
 * ConnectionService until five entries exist, turns the callmonitor preference on and starts the
 * monitor for box 0. Ring lines from the router then become stored calls-list rows of type 8,
 * notification id 2 and a CallMonitor screen. The tests read these back through the content
 * resolver, the shadowed NotificationManager and the router's request log. The @After hook stops
 * the monitor after every test, so a later test starts without it.
 */
package de.galdeto.boxtogo.callmonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.receiver.CallMonitorRestartReceiver;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call monitor on the router stand-in's call-monitor port. */
public class CallMonitorTest extends JobTestBase {

    /** Main started, the phonebook downloaded, then the call-monitor switch turned on (what its settings screen does). */
    private void startMonitor() throws Exception {
        startMain();
        // The extras ask for the phonebook action for box 0 as a manual run. Waiting for the five
        // entries puts the phonebook in the database before the monitor starts, and the ring
        // checks below expect names taken from it.
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "phonebook").putExtra("boxid", 0).putExtra("manual", true));
        assertTrue(runUntil(() -> count(PhonebookEntry.PhonebookColumns.CONTENT_URI, null) == 5));
        Settings.setPreference(app, 0, "callmonitor", true);
        CallMonitor.startCallMonitorService(app, 0);
    }

    /** The listen threads end with the test, as when the switch is turned off. */
    @After
    public void stopMonitor() throws Exception {
        CallMonitor.stopCallMonitorService(app, 0);
        // A condition that never holds makes the app run for 100 ms, giving the stop time to take
        // effect.
        AppHost.run(app, 100, () -> false);
    }

    private int count(android.net.Uri uri, String where) {
        // A null where counts every row. try-with-resources closes the cursor after counting.
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** The stored call-monitor rows (type 8), as "number name". */
    private List<String> monitorRows() {
        List<String> rows = new ArrayList<>();
        // Ordering by _id gives insertion order, so comparing with List.of also checks the order
        // of the calls.
        try (Cursor c = app.getContentResolver().query(CallsListEntry.CallsListColumns.CONTENT_URI, null, "type=8", null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("phonenumber")) + " " + c.getString(c.getColumnIndex("name")));
            }
        }
        return rows;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int connects() {
        // Counts log lines that start with "CALLMONITOR connect", one for each connection the
        // monitor opened. The restart test expects this to go from 1 to 2.
        return (int) router.requests().stream().filter(line -> line.startsWith("CALLMONITOR connect")).count();
    }

    @Test
    public void ringShowsNotificationAndScreenWithTheLookedUpNameAndIgnoreClosesBoth() throws Exception {
        startMonitor();

        // No line is sent before this point, so the first row comes from the router's own data,
        // stored under the phonebook name for its number.
        assertTrue(runUntil(() -> monitorRows().equals(List.of("030123456 Anna Beispiel"))));
        Notification ring = shadowOf(notifications()).getNotification(2);
        assertEquals("Anna Beispiel", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.callBack), ring.actions[0].title.toString());
        assertEquals(app.getString(R.string.ignore), ring.actions[1].title.toString());

        // the system shows the call as the full-screen intent's screen
        ring.fullScreenIntent.send();
        // Sending the full-screen PendingIntent only records the activity start, so buildActivity
        // runs CallMonitor with that recorded intent.
        Intent screen = shadowOf(app).getNextStartedActivity();
        CallMonitor monitor = Robolectric.buildActivity(CallMonitor.class, screen).setup().get();
        assertTrue(runUntil(() -> "Anna Beispiel".equals(((TextView) monitor.findViewById(R.id.textViewName)).getText().toString())));
        assertEquals(app.getString(R.string.callslist), ((TextView) monitor.findViewById(R.id.buttonMoreCalls)).getText().toString());

        // actions[1] is the ignore action checked above. Sending it must both finish the screen
        // and cancel notification 2.
        ring.actions[1].actionIntent.send();
        assertTrue(runUntil(monitor::isFinishing));
        assertNull(shadowOf(notifications()).getNotification(2));

        // a caller without a number, let through: a calls list entry, which the notification opens
        Settings.setPreference(app, 0, "callmonitorunknown", true);
        // The time is one minute ahead, formatted with Locale.GERMANY in the same dd.MM.yy
        // HH:mm:ss pattern the other ring lines use.
        String aMinuteLater = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.GERMANY).format(new Date(System.currentTimeMillis() + 60000));
        // The caller field between "RING;6;" and the called number is empty, so this ring has no
        // caller number and passes only because callmonitorunknown was just set to true.
        router.sendCallMonitorLine(aMinuteLater + ";RING;6;;987654;SIP0;");
        assertTrue(runUntil(() -> monitorRows().size() == 2));
        Notification unknown = shadowOf(notifications()).getNotification(2);
        assertEquals(app.getString(R.string.unknownCaller), unknown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With _id DESC the newest type-8 row comes first, which is the unknown caller's row. The
        // notification's content intent must carry that row's _id as its "id" extra.
        try (Cursor c = app.getContentResolver().query(CallsListEntry.CallsListColumns.CONTENT_URI, null, "type=8", null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getLong(c.getColumnIndex("_id")), shadowOf(unknown.contentIntent).getSavedIntent().getLongExtra("id", 0));
        }
    }

    @Test
    public void restartReconnectsAndSwitchingOffStopsListening() throws Exception {
        startMonitor();
        assertTrue(runUntil(() -> monitorRows().size() == 1));

        // the 15-minute alarm: stop, then start again a second later
        app.sendBroadcast(new Intent(app, CallMonitorRestartReceiver.class));
        // Two looper steps are needed: idle delivers the broadcast, and idleFor moves the paused
        // main-looper clock one second ahead so the delayed start can run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second connect line shows that the monitor reconnected after the restart.
        assertTrue(runUntil(() -> connects() == 2));

        Settings.setPreference(app, 0, "callmonitor", false);
        CallMonitor.stopCallMonitorService(app, 0);
        AppHost.run(app, 1000, () -> false);
        // This line is sent only after both the preference and the service are off. The fixed 1000
        // ms and 1500 ms runs would give a monitor that was still listening time to store a row,
        // so the row's absence shows that listening stopped.
        router.sendCallMonitorLine("01.02.25 10:00:00;RING;7;01701234567;987654;SIP0;");
        AppHost.run(app, 1500, () -> false);
        assertFalse(monitorRows().toString().contains("01701234567"));
    }

    @Test
    public void ringAlertsOncePerCallAndOnlyForCallersThatPassTheFilters() throws Exception {
        // The filters are set before startMonitor: one blacklisted number, unknown callers off,
        // and 555 as the only device.
        Settings.setPreference(app, 0, "callmonitorblacklist", new Contact("Werbung", "0891234567").toXml());
        Settings.setPreference(app, 0, "callmonitorunknown", false);
        Settings.setPreference(app, 0, "callmonitordevices", "555");
        startMonitor();
        // Waiting for the connect line makes sure the lines below reach a monitor that is already
        // listening.
        assertTrue(runUntil(() -> connects() == 1));

        router.sendCallMonitorLine("01.02.25 10:00:01;RING;1;0891234567;555;SIP0;");
        router.sendCallMonitorLine("01.02.25 10:00:02;RING;2;;555;SIP0;");
        router.sendCallMonitorLine("01.02.25 10:00:03;RING;3;01701234567;987654;SIP1;");
        router.sendCallMonitorLine("01.02.25 10:00:04;CALL;4;10;555;01701234567;SIP0;");
        router.sendCallMonitorLine("01.02.25 10:00:05;CONNECT;4;10;01701234567;");
        router.sendCallMonitorLine("01.02.25 10:00:06;DISCONNECT;4;12;");
        // a caller in international form gets the phonebook name of its national number
        router.sendCallMonitorLine("01.02.25 10:00:07;RING;5;+4930123456;555;SIP0;");
        assertTrue(runUntil(() -> monitorRows().size() == 1));
        assertEquals(List.of("+4930123456 Anna Beispiel"), monitorRows());

        // the same call again (the user dismissed the first alert): no second alert
        notifications().cancel(2);
        router.sendCallMonitorLine("01.02.25 10:00:07;RING;5;+4930123456;555;SIP0;");
        AppHost.run(app, 1500, () -> false);
        assertNull(shadowOf(notifications()).getNotification(2));
        assertEquals(1, monitorRows().size());
    }
}
