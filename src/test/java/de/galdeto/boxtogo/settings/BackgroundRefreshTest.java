/*
 * Checks the periodic calls-list refresh end to end on Robolectric: which alarms get scheduled,
 * and whether firing one or changing the network leads to a GetCallList request. The helpers read
 * the shadow alarm manager, pick an alarm by the boolean "iswifi" extra of its pending intent, and
 * detect the refresh in the router's request log. The first test marks the current version as
 * already seen and then starts Main. The second sends the boot broadcast, then switches the active
 * network to Wi-Fi while a Settings screen is open.
 */
package de.galdeto.boxtogo.settings;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background refresh: alarms per network type, the alarm receiver, the service; boot and network changes. */
public class BackgroundRefreshTest extends JobTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ScheduledAlarm alarm(boolean wifi) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The default is the opposite of the wanted value, so an alarm whose intent lacks
            // "iswifi" never matches either lookup.
            if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("iswifi", !wifi) == wifi) {
                return alarm;
            }
        }
        // Failing here instead of returning null shows a missing alarm as a plain assertion
        // failure rather than a NullPointerException further on.
        throw new AssertionError("no alarm for " + (wifi ? "wifi" : "mobile"));
    }

    private boolean callsListRead() {
        return requested("soap=GetCallList -> 200");
    }

    @Test
    public void mainSchedulesTheCallsListPerNetworkAndTheFiredAlarmRefreshesItThroughTheService() throws Exception {
        // not the first start: Main then sets the alarms
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "versioncode", Tools.versionCode(app));
        startMain();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // 900000 ms is 15 minutes for Wi-Fi, and 3600000 ms is one hour for mobile.
        assertEquals(900000L, alarm(true).getIntervalMs());
        assertEquals(3600000L, alarm(false).getIntervalMs());
        assertEquals("callslist", shadowOf(alarm(false).operation).getSavedIntent().getStringExtra("action"));

        // the device is on the mobile network: the Wi-Fi alarm does nothing, the mobile one refreshes
        alarms().fireAlarm(alarm(true));
        // The condition never holds, so the app runs for the full 500, which gives the Wi-Fi alarm
        // time to send a request before the check below.
        AppHost.run(app, 500, () -> false);
        assertFalse(callsListRead());
        alarms().fireAlarm(alarm(false));
        assertTrue(runUntil(this::callsListRead));
        // The refresh time is kept per network, so a value above the default 0 under the mobile
        // key shows that the mobile path ran.
        assertTrue(SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "callslist_lastrefresh_mobile", 0L) > 0);
        assertTrue(runUntil(() -> CallsListDatabase.getInstance().count(app.getContentResolver(), 0) == 8));
    }

    @Test
    public void bootSetsTheAlarmsAndAChangeToWifiRefreshesTheCallsList() throws Exception {
        // as the assistant (or Main's daily read) left it
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "boxinfo", Files.readString(AppHost.ROUTER_DATA.resolve("jason_boxinfo.xml")));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The boot receiver sets the alarms in the background, so the test waits until both exist
        // before reading them.
        runUntil(() -> alarms().getScheduledAlarms().size() == 2);
        assertEquals(900000L, alarm(true).getIntervalMs());

        // any screen of the app listens for network changes
        Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup();
        // A known session id, checked at the end: if it has changed, the refresh caused by the
        // network change logged in again.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "sid", "0123456789abcdef");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(runUntil(this::callsListRead));
        // The type of the network that triggered the refresh is stored, here TYPE_WIFI.
        assertEquals(ConnectivityManager.TYPE_WIFI, SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, "oldnetinfotype", -1));
        assertFalse("0123456789abcdef".equals(SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "sid", "")));
    }
}
