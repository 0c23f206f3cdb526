/*
 * Opens the Settings activity for a chosen box and header, then checks the preference screens,
 * their defaults and the actions behind some preferences. openSettings builds and shows the
 * activity with a "boxid" extra and an optional "header" extra. The shown helper idles the main
 * looper and then returns the preference fragment in the main container. The tests cover the
 * header list, the default summaries, an interval stored per box, certificate pinning followed by
 * the credentials test, and reading the dial-helper phones from the router.
 */
package de.galdeto.boxtogo.settings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Tabs;
import de.galdeto.boxtogo.views.MultiSelectListPreferenceExt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the free headers and their screens, a changed preference, the credentials test. */
public class SettingsTest extends JobTestBase {

    /**
     * The activity opened last; each openSettings call replaces it, and shown reads its fragment.
     */
    private Settings settings;

    private Settings openSettings(int boxId, String header) {
        // Without "header" the activity shows the header list; with it, the activity shows the
        // named screen directly.
        Intent intent = new Intent(app, Settings.class).putExtra("boxid", boxId);
        if (header != null) {
            intent.putExtra("header", header);
        }
        settings = Robolectric.buildActivity(Settings.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private PreferenceFragmentCompat shown() {
        // Idling first lets a fragment transaction started by the last click replace the fragment
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        return (PreferenceFragmentCompat) fragment;
    }

    @Test
    public void freeHeadersOpenTheirScreensAndProHeadersStayClosed() {
        openSettings(0, null);
        PreferenceFragmentCompat headers = shown();
        assertTrue(headers instanceof MainPreferenceFragment);
        // The first five headers in order; each must be enabled and must open this fragment class
        // with at least one preference.
        Class<?>[] screens = {CommonPreferenceFragment.class, CredentialPreferenceFragment.class, IntervalPreferenceFragment.class,
                CallsListPreferenceFragment.class, CallMonitorPreferenceFragment.class};
        for (int i = 0; i < screens.length; i++) {
            Preference header = headers.getPreferenceScreen().getPreference(i);
            assertTrue(header.isEnabled());
            header.performClick();
            assertEquals(screens[i], shown().getClass());
            assertTrue(shown().getPreferenceScreen().getPreferenceCount() > 0);
            // Going back to the header list lets the next header be clicked on the same headers
            // fragment.
            settings.getSupportFragmentManager().popBackStackImmediate();
        }
        // Headers 5 and 6 are disabled on this screen.
        assertFalse(headers.getPreferenceScreen().getPreference(5).isEnabled());
        assertFalse(headers.getPreferenceScreen().getPreference(6).isEnabled());
    }

    @Test
    public void screensOfSettingsNeverSetShowTheStateInEffect() {
        openSettings(0, "header_callslist");
        // No setting has been stored yet, so each screen shows the defaults: notifications on and
        // all devices selected.
        assertTrue(((TwoStatePreference) shown().findPreference("notification")).isChecked());
        assertEquals(app.getString(R.string.all), shown().findPreference("notificationdevices").getSummary().toString());
        openSettings(0, "header_callmonitor");
        assertEquals(app.getString(R.string.all), shown().findPreference("callmonitordevices").getSummary().toString());
        openSettings(0, "header_common");
        shown().findPreference("visibletabs").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The visible-tabs dialog lists 9 tabs, and every one of them is checked while the setting
        // has never been stored.
        ListView tabs = Tabs.layout(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        assertEquals(9, tabs.getCount());
        for (int i = 0; i < tabs.getCount(); i++) {
            assertTrue(tabs.isItemChecked(i));
        }
    }

    @Test
    public void intervalChosenForTheSecondBoxIsStoredForItAndSchedulesItsRefresh() {
        // Naming box 1 creates it, so the screen can be opened with box id 1.
        Settings.setPreference(app, "box_1", "Box 2");
        openSettings(1, "header_intervals");
        Preference callslist = shown().findPreference("intervalcallslist");
        callslist.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView wifi = dialog.findViewById(R.id.listViewLeft);
        ListView mobile = dialog.findViewById(R.id.listViewRight);
        // Row 1 of the Wi-Fi list and row 0 of the mobile list; the pair is stored as
        // "wifi,mobile", which here gives "300000,0".
        shadowOf(wifi).performItemClick(1);
        shadowOf(mobile).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("300000,0", Settings.getPreference(app, 1, "intervalcallslist"));
        // Box 0 keeps its default value, which shows that the interval is stored per box.
        assertEquals(app.getResources().getString(R.string.defaultIntervalcallslist), Settings.getPreference(app, 0, "intervalcallslist"));
        assertTrue(callslist.getSummary().toString().contains("5 minutes"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Only one alarm is scheduled, at the 5 minutes chosen for Wi-Fi, so the mobile choice of
        // 0 adds no alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(300000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void certificateIsPinnedThenTheCredentialsTestReadsTheBoxAndItsPhones() throws Exception {
        // The test starts with no pinned fingerprint and checkcert at 0, so choosing self-signed
        // has to read and pin the router's certificate.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "certfingerprint", "");
        Settings.setPreference(app, 0, "checkcert", 0);
        // as the assistant (or Main's daily read) left it
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "boxinfo", Files.readString(AppHost.ROUTER_DATA.resolve("jason_boxinfo.xml")));
        openSettings(0, "header_credentials");

        shown().findPreference("checkcert").performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) choose.findViewById(R.id.radioButtonCheckCertSelfSigned)).setChecked(true);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // not at home: the app warns before it trusts the certificate it reads
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String pinned = AppHost.routerFingerprint();
        // The fingerprint is stored in the background; waiting until it equals the router's shows
        // that the right certificate was pinned, after which checkcert reads 1.
        assertTrue(runUntil(() -> pinned.equals(SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "certfingerprint", ""))));
        assertEquals(1, Settings.getIntPreference(app, 0, "checkcert"));

        Preference test = shown().findPreference("test");
        test.performClick();
        // The credentials test shows a progress dialog while it runs, so the latest dialog
        // changing to another kind marks the end.
        assertTrue(runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals(app.getString(R.string.testSuccess, "Box 7590 154.07.57.108631"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The request log is passed as the failure message, so a failed check shows what was sent.
        assertTrue(router.requests().toString(), requested("GET / sid=") && requested("POST /data.lua", "page=telDev"));
        assertEquals("{301234567=Home, 301234568=Smartphone}",
                SettingsDatabase.getInstance().getStringStringMap(app.getContentResolver(), 0, "phonedevices", null).toString());

        // the call monitor offers the phones read from the box
        settings.finish();
        openSettings(0, "header_callmonitor");
        MultiSelectListPreferenceExt devices = shown().findPreference("callmonitordevices");
        assertTrue(devices.isEnabled());
        assertEquals("[Home, Smartphone]", Arrays.toString(devices.getEntries()));
    }

    @Test
    public void dialHelperPhonesAreReadFromTheBoxBehindThePaidHeader() throws Exception {
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "boxinfo", Files.readString(AppHost.ROUTER_DATA.resolve("jason_boxinfo.xml")));
        openSettings(0, "header_callthrough");
        ListPreference phone = shown().findPreference("dialhelperphonedevice");
        assertEquals(1, phone.getEntries().length);

        // the only entry offered first is "refresh", which reads the phones from the box
        phone.callChangeListener(Settings.DIAL_HELPER_PHONE_DEVICE_REFRESH);
        assertTrue(runUntil(() -> phone.getEntries().length > 1));
        assertTrue(requested("GET /fon_num/dial_foncalls.lua"));
        assertTrue(Arrays.asList(phone.getEntries()).containsAll(Arrays.asList("Kitchen", "Smartphone")));
        // The phones read from the router are stored under "dialhelperphonedevices" as a map whose
        // values are the names offered in the list.
        assertEquals("{1=Kitchen, 611=Smartphone}",
                SettingsDatabase.getInstance().getStringStringMap(app.getContentResolver(), 0, "dialhelperphonedevices", null).toString());
    }
}
