package de.galdeto.boxtogo.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import standin.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup assistant: the box at home (plain HTTP at 127.0.0.1, port 80 forwarded to a stand-in
 * without TLS) is found by its address, logged in to, given DynDNS and remote access (with a two-factor
 * confirmation), tested from outside (the HTTPS stand-in) and stored; then all tabs are refreshed.
 */
public class AssistTest extends JobTestBase {

    /**
     * Started fresh for each test in homeNetwork and stopped in leaveHomeNetwork.
     */
    private RouterStandIn homeBox;
    /**
     * Set once the settings screen has started the assistant. tab and next read and drive it.
     */
    private Assist assist;

    @Before
    public void homeNetwork() throws Exception {
        Path data = copyOfSampleData();
        // Without tls.p12 this router has no certificate, so it answers plain HTTP.
        Files.delete(data.resolve("tls.p12"));
        // twofactor.txt names the page whose posts need a two-factor confirmation on this router.
        Files.writeString(data.resolve("twofactor.txt"), "system/boxuser_edit.lua\n");
        homeBox = AppHost.startRouter(data);
        AppHost.homeNetwork("127.0.0.1", homeBox);
        AppHost.startWebServices();
    }

    @After
    public void leaveHomeNetwork() {
        // Undoes the setup: the address mapping is dropped first, then homeBox is stopped.
        AppHost.leaveHomeNetwork();
        homeBox.stop();
    }

    private String tab() {
        // Each assistant step is a tab, so its tag tells which step is showing.
        return assist.getTabHost().getCurrentTabTag();
    }

    private void next() {
        // Idling the main looper after the click lets the step change run before the caller checks
        // it.
        assist.findViewById(R.id.buttonNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean homeRequested(String... parts) {
        // A single logged line must contain every part, so parts split across lines do not match.
        return homeBox.requests().stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }

    @Test
    public void assistantFindsTheBoxLogsInSetsUpRemoteAccessAndDynDnsAndStoresTheBox() throws Exception {
        // what the assistant stores is not there yet; the certificate was pinned before
        for (String key : new String[] {"baseurl", "remoteusername", "dyndnsid", "areacode"}) {
            // Clears what the assistant is meant to fill in, while port is preset to 443 as a
            // value stored earlier.
            Settings.setPreference(app, 0, key, "");
        }
        Settings.setPreference(app, 0, "port", "443");
        Settings.setPasswordPreference(app, 0, "remotepassword", "");
        for (String key : new String[] {"baseurl", "boxinfo", "phonedevices"}) {
            SettingsDatabase.getInstance().remove(app.getContentResolver(), 0, key);
        }
        // run from the credentials settings
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("header", "header_credentials")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CredentialPreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_main)).findPreference("assist").performClick();
        assist = Robolectric.buildActivity(Assist.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // not on Wi-Fi, so no search: the user gives the box's address
        assertEquals(app.getString(R.string.noWiFiConnection), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assist.findViewById(R.id.buttonManualAddress).performClick();
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        BoxesTest.editText(address.getWindow().getDecorView()).setText("127.0.0.1");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> assist.findViewById(R.id.layoutFound).getVisibility() == View.VISIBLE));
        assertEquals("Box 7590", ((TextView) assist.findViewById(R.id.textViewName)).getText().toString());

        assist.findViewById(R.id.layoutFound).performClick();
        assertTrue(runUntil(() -> "login".equals(tab())));
        // admin comes preselected in the user list the box offers.
        assertEquals("admin", ((Spinner) assist.findViewById(R.id.spinnerUserNames)).getSelectedItem());
        ((EditText) assist.findViewById(R.id.editTextPassword)).setText(AppHost.PASSWORD);
        next();
        assertTrue(runUntil(() -> "choose".equals(tab())));
        assertTrue(homeRequested("POST /login_sid.lua", "username=admin", "-> 200"));

        assist.findViewById(R.id.radioButtonAutoDetect).performClick();
        next();
        assertEquals("autodetect", tab());
        // The id the assistant shows. The DynDNS service looks up the registered address by it.
        String id = ((EditText) assist.findViewById(R.id.edittextfritzboxid)).getText().toString();
        // the box's DynDNS client registers its address for that id
        try (InputStream in = new URL("http://127.0.0.1:" + AppHost.WEB_PORT + "/dyndns/update?id=" + id + "&ip=127.0.0.1").openStream()) {
            in.readAllBytes();
        }
        next();
        // Runs the app for up to 30000 ms, since the autodetect step goes through the network
        // before moving on to the user step.
        assertTrue(AppHost.run(app, 30000, () -> "boxuser".equals(tab())));
        assertTrue(homeRequested("POST /internet/dyn_dns.lua", "ddns_account0_activated=1"));

        ((EditText) assist.findViewById(R.id.editTextBoxPort)).setText(String.valueOf(router.getHttpPort()));
        next();
        // the box asks for a two-factor confirmation of the user change
        ShadowActivity.IntentForResult confirm = null;
        // Polls for up to 20000 ms, running the app 100 ms at a time, until an activity is started
        // with request code 25. Any other started activity is passed over.
        for (long end = System.currentTimeMillis() + 20000; (confirm == null || confirm.requestCode != 25) && System.currentTimeMillis() < end; ) {
            AppHost.run(app, 100, () -> false);
            confirm = shadowOf(assist).getNextStartedActivityForResult();
        }
        assertEquals(TwoFactorDialog.class.getName(), confirm.intent.getComponent().getClassName());
        TwoFactorDialog twoFactor = Robolectric.buildActivity(TwoFactorDialog.class, confirm.intent).setup().get();
        assertEquals(app.getString(R.string.twoFactorDtmf, "*11234"), ((TextView) twoFactor.findViewById(R.id.textViewDtmf)).getText().toString());
        // The two-factor screen finishes by itself once the confirmation is done.
        assertTrue(runUntil(twoFactor::isFinishing));
        // The result is handed back by hand, since Robolectric does not deliver it by itself.
        shadowOf(assist).receiveResult(confirm.intent, shadowOf(twoFactor).getResultCode(), shadowOf(twoFactor).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(twoFactor).getResultCode());
        assertTrue(runUntil(() -> "areacode".equals(tab())));
        assertTrue(homeRequested("POST /twofactor.lua", "tfa_active"));
        // The user edit is posted twice with frominternet=on, once before and once after the
        // confirmation.
        assertEquals(2, homeBox.requests().stream().filter(line -> line.startsWith("POST /system/boxuser_edit.lua") && line.contains("frominternet=on")).count());
        assertTrue(homeRequested("POST /internet/remote_https.lua", "remote_port=" + router.getHttpPort()));

        ((EditText) assist.findViewById(R.id.editTextCountryCode)).setText("+49");
        ((EditText) assist.findViewById(R.id.editTextAreaCode)).setText("030");
        next();
        // The remote base URL is stored as HTTPS and the local one as plain HTTP, matching how
        // each router answers.
        assertEquals("https://127.0.0.1", Settings.getPreference(app, 0, "baseurl", ""));
        assertEquals("https://127.0.0.1", SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "baseurl", ""));
        assertEquals(String.valueOf(router.getHttpPort()), Settings.getPreference(app, 0, "port", ""));
        assertEquals("http://127.0.0.1", Settings.getPreference(app, 0, "localbaseurl", ""));
        assertTrue(Settings.getPreference(app, 0, "dyndns", false));
        assertEquals(id, Settings.getPreference(app, 0, "dyndnsid", ""));
        assertEquals("admin", Settings.getPreference(app, 0, "remoteusername", ""));
        assertEquals(AppHost.PASSWORD, Settings.getPasswordPreference(app, 0, "remotepassword", ""));
        assertEquals("030", Settings.getPreference(app, 0, "areacode", ""));
        assertEquals("{301234567=Home, 301234568=Smartphone}",
                SettingsDatabase.getInstance().getStringStringMap(app.getContentResolver(), 0, "phonedevices", null).toString());
        assertEquals("Box 7590 154.07.57.108631", BoxInfo.getLongName(app, 0));
        // then every tab is refreshed from outside
        assertTrue(runUntil(() -> requested("soap=GetCallList -> 200")));
    }
}
