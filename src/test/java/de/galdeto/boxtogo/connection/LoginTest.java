/*
 * Exercises Connection's login path against the router that JobTestBase sets up. The login helper
 * runs connectionHelper for account 0 and reads the session ID, which is stored under "sid" and
 * reused while "lastconnect" is recent. The tests cover wrong passwords, an older firmware
 * version, a DynDNS address lookup and a missing base URL. Where a test changes the password or
 * DynDNS id, it calls resetSid so that the next call logs in again instead of reusing the stored
 * SID.
 */
package de.galdeto.boxtogo.connection;

import android.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.settings.Settings;
import standin.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Login with login_sid.lua through Connection's own code, DynDNS refresh, setup check. */
public class LoginTest extends JobTestBase {

    /**
     * Runs connection setup for account 0 with the tag "test" and returns the SID it reads; any
     * BoxToGoException from setup or login reaches the caller.
     */
    private String login() throws Exception {
        return Connection.connectionHelper(app, 0, "test").readSid();
    }

    /**
     * Yields the message of the BoxToGoException a login throws and fails the test if the login
     * succeeds; the null return is never reached because fail throws.
     */
    private String loginError() throws Exception {
        try {
            login();
        } catch (BoxToGoException e) {
            return e.getMessage();
        }
        fail("login without error");
        return null;
    }

    /**
     * Counts only POSTs to login_sid.lua, so the GET requests that fetch the challenge do not add
     * to the number of password logins.
     */
    private long logins() {
        return router.requests().stream().filter(line -> line.startsWith("POST /login_sid.lua")).count();
    }

    @Test
    public void rightPasswordGetsSidThatIsReusedForTenMinutesWrongOneTheCodesErrors() throws Exception {
        String sid = login();

        // The SID must be 16 lowercase hex digits and must not be the all-zero string.
        assertTrue(sid.matches("[0-9a-f]{16}") && !sid.equals("0000000000000000"));
        assertEquals(sid, SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "sid", ""));
        // PBKDF2 response ("salt2$hash") for version=2, with the remote user
        assertTrue(requested("GET /login_sid.lua version=2 -> 200"));
        // %24 is the URL-encoded dollar sign, so this checks that the posted response has the
        // salt$hash form named above.
        assertTrue(requested("POST /login_sid.lua", "%24", "username=admin", "-> 200"));

        // A second login inside the reuse window returns the same SID and sends no new POST, so
        // the count stays at 1.
        assertEquals(sid, login());
        assertEquals(1, logins());
        // Moving lastconnect back 11 minutes puts it past the ten-minute window, so the next call
        // logs in afresh and the count becomes 2.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "lastconnect", System.currentTimeMillis() - 11 * 60000L);
        assertNotEquals(sid, login());
        assertEquals(2, logins());

        Settings.setPasswordPreference(app, 0, "remotepassword", "wrong");
        Connection.resetSid(app, 0);
        assertEquals(app.getString(R.string.invalidPasswordRemote), loginError());
        // The default "x" tells an empty stored SID apart from a missing entry.
        assertEquals("", SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "sid", "x"));
        // the box blocks further tries after the second wrong one
        assertEquals(app.getString(R.string.invalidPasswordRemoteWait, 2), loginError());
    }

    @Test
    public void firmwareBefore0724GetsTheMd5Login() throws Exception {
        Path data = copyOfSampleData();
        // Only this copy of the data gets the lower version string, so the shared router keeps
        // serving the current firmware.
        Files.writeString(data.resolve("jason_boxinfo.xml"), Files.readString(data.resolve("jason_boxinfo.xml")).replace("154.07.57", "154.07.21"));
        RouterStandIn oldBox = AppHost.startRouter(data);
        try {
            AppHost.configureBox(app, 0, oldBox);

            assertTrue(login().matches("[0-9a-f]{16}"));
            // The MD5 response is 8 hex digits, a dash and 32 hex digits, unlike the %24 form of
            // the PBKDF2 login.
            assertTrue(oldBox.requests().stream().anyMatch(line -> line.matches("POST /login_sid.lua .*response=[0-9a-f]{8}-[0-9a-f]{32}.* -> 200")));
        } finally {
            oldBox.stop();
        }
    }

    @Test
    public void dyndnsPreferenceRefreshesTheBoxAddressBeforeTheLogin() throws Exception {
        AppHost.startWebServices();
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "baseurl", "https://127.0.0.9");
        Settings.setPreference(app, 0, "dyndns", true);
        Settings.setPreference(app, 0, "dyndnsid", "standin");

        assertTrue(login().matches("[0-9a-f]{16}"));
        assertEquals("https://127.0.0.1", SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "baseurl", ""));

        // an id the service does not know: its error code is explained by the code's message
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "baseurl", "https://127.0.0.9");
        Settings.setPreference(app, 0, "dyndnsid", "unknown");
        Connection.resetSid(app, 0);
        try {
            login();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(app.getString(R.string.dyndnserror_uid)));
        }
    }

    @Test
    public void boxWithoutAddressIsNotSetUpAndSaysSo() {
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "baseurl", "");
        try {
            Connection.connectionHelper(app, 0, "test");
            fail();
        } catch (BoxToGoException e) {
            assertEquals(app.getString(R.string.errorNotSetupedMessage), e.getMessage());
        }

        assertFalse(Connection.isSetupedOrMessage(app, 0));
        // Idling the main looper lets the posted message appear; the check takes either a dialog
        // or a toast, whichever the code showed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = dialog != null ? shadowOf(dialog).getMessage().toString() : ShadowToast.getTextOfLatestToast();
        assertEquals(app.getString(R.string.errorNotSetupedMessage), shown);
    }
}
