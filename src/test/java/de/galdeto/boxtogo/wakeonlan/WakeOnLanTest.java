/*
 * Checks the home network tab: listing devices from recorded router answers, waking, opening and
 * hiding devices, sorting and filtering, a remote-control screenshot over TLS, the device page of
 * older firmware, and the refusal of answers without a device list. refreshedTab shows the tab
 * with its pro cover and waits for three rows after a refresh. toolbarButton opens a row's toolbar
 * when it is closed and taps one of its buttons, failing if that button is hidden. The
 * remote-control test starts a computer object on a local port and stops it in finally, even when
 * an assertion fails.
 */
package de.galdeto.boxtogo.wakeonlan;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wlan.TabJobTest;
import standin.RemoteControlStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The home network tab (wake on LAN), behind the pro cover of the free edition. */
public class WakeOnLanTest extends TabJobTest {


    /**
     * Each test gets its own copy of the sample data, so firmware changes and written pages stay
     * within that test.
     */
    @Override
    protected Path routerData() throws IOException {
        return data = copyOfSampleData();
    }

    /** The tab after its refresh, with the router's three devices. */
    private BoxToGoListFragment refreshedTab() throws Exception {
        // The cover is visible, yet the refresh below still fills the list.
        BoxToGoListFragment homenet = showTab("homenet");
        assertEquals(View.VISIBLE, homenet.getView().findViewById(R.id.layoutProCover).getVisibility());
        homenet.refresh(0);
        // The refresh counts as done only when there are three rows and the refresh animation has
        // stopped.
        assertTrue(runUntil(() -> rows(homenet).size() == 3 && !homenet.isRefreshAnimationActive()));
        return homenet;
    }

    /** Opens the toolbar of a row (unless open) and taps one of its buttons, which must be shown. */
    private void toolbarButton(BoxToGoListFragment homenet, int row, int button) throws Exception {
        // Taps only while the toolbar is hidden, so a second button on a row already open needs no
        // further tap.
        if (homenet.getListView().getChildAt(row).findViewById(R.id.listItemToolbar).getVisibility() != View.VISIBLE) {
            tapRow(homenet, row);
        }
        // The toolbar is waited for before the button's visibility is checked.
        assertTrue(runUntil(() -> homenet.getListView().getChildAt(row).findViewById(R.id.listItemToolbar).getVisibility() == View.VISIBLE));
        View view = homenet.getListView().getChildAt(row).findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    @Test
    public void devicesAreListedAndOneIsWoken() throws Exception {
        BoxToGoListFragment homenet = refreshedTab();
        // The list comes from the netDev page, posted with xhrId=cleanup.
        assertTrue(requested("POST /data.lua", "page=netDev", "xhrId=cleanup"));
        // A row gives name and connection, then IP and MAC; a WLAN row adds the box it is
        // connected to, the band and its rates.
        assertEquals("Desktop-PC | LAN2\nIP: 127.0.0.23\nMAC: 02:00:00:AA:00:03", rows(homenet).get(0));
        assertEquals("Laptop-Max | WLAN\nIP: 127.0.0.21\nMAC: 02:00:00:AA:00:01\nConnected to Box 7590\n2,4 GHz, 72 / 65 Mbit/s", rows(homenet).get(1));
        assertTrue(rows(homenet).get(2).startsWith("NAS | LAN1\nIP: 127.0.0.22") && rows(homenet).get(2).endsWith("Speed: 1000 Mbit/s"));

        // Waking the first row posts its node landevice3 with btn_wake to edit_device and shows
        // the wakeOnLanOk toast.
        toolbarButton(homenet, 0, R.id.actionButtonAWake);
        assertTrue(runUntil(() -> app.getString(R.string.wakeOnLanOk).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(requested("POST /data.lua", "dev=landevice3", "btn_wake=", "page=edit_device"));
    }

    @Test
    public void urlIsOpenedDevicesHiddenSortedAndFilteredByState() throws Exception {
        BoxToGoListFragment homenet = refreshedTab();
        toolbarButton(homenet, 2, R.id.actionButtonOpen);
        Intent view = shadowOf(homenet.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.22/", view.getAction() + " " + view.getData());

        // Hiding drops the row from the list and stores its MAC under hiddencomputer for box 0.
        toolbarButton(homenet, 2, R.id.actionButtonHide);
        assertTrue(runUntil(() -> rows(homenet).size() == 2));
        assertEquals("[02:00:00:AA:00:02]", SettingsDatabase.getInstance().getStringList(app.getContentResolver(), 0, "hiddencomputer", null).toString());

        // Sort item 1 puts the WLAN device before the LAN2 device.
        homenet.onOptionsItemSelected(new RoboMenuItem(R.id.menuSort));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(runUntil(() -> rows(homenet).get(0).startsWith("Laptop-Max") && rows(homenet).get(1).startsWith("Desktop-PC")));

        homenet.onOptionsItemSelected(new RoboMenuItem(R.id.menuFilter));
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The filter list shows nine items; clicking 7 and then 3 brings the hidden NAS back as
        // the second row with a disabled title.
        assertTrue(runUntil(() -> filter.getListView().getChildCount() == 9));
        shadowOf(filter).clickOnItem(7);
        shadowOf(filter).clickOnItem(3);
        assertTrue(runUntil(() -> rows(homenet).size() == 2 && rows(homenet).get(1).startsWith("NAS")));
        assertFalse(homenet.getListView().getChildAt(1).findViewById(R.id.textViewTitle).isEnabled());

        // Unhiding enables the title again; String.valueOf turns a missing list into "null", so
        // the check holds then too.
        toolbarButton(homenet, 1, R.id.actionButtonUnhide);
        assertTrue(runUntil(() -> homenet.getListView().getChildAt(1).findViewById(R.id.textViewTitle).isEnabled()));
        assertFalse(String.valueOf(SettingsDatabase.getInstance().getStringList(app.getContentResolver(), 0, "hiddencomputer", null)).contains("02:00:00:AA:00:02"));
    }

    @Test
    public void remoteControlTakesAScreenshotOverTls() throws Exception {
        // The computer object accepts the password pc-geheim and is stopped in finally.
        RemoteControlStandIn computer = new RemoteControlStandIn(AppHost.ROUTER_DATA, "pc-geheim");
        try {
            BoxToGoListFragment homenet = refreshedTab();
            toolbarButton(homenet, 0, R.id.actionButtonRemoteControl);
            Intent started = shadowOf(homenet.getActivity()).getNextStartedActivity();
            RemoteControlDialog dialog = Robolectric.buildActivity(RemoteControlDialog.class, started).setup().get();
            ((Spinner) dialog.findViewById(R.id.spinnerRemoteControl)).setSelection(7);
            ((EditText) dialog.findViewById(R.id.editTextRemoteControlPort)).setText(String.valueOf(computer.getPort()));
            ((EditText) dialog.findViewById(R.id.editTextRemoteControlPassword)).setText("pc-geheim");
            // Mode 7, the computer's port and its password are set before Ok.
            dialog.findViewById(R.id.buttonOk).performClick();

            // The screenshot is started as an image/jpg intent and screenshot.jpg must not be
            // empty.
            assertTrue(runUntil(() -> shadowOf(dialog).peekNextStartedActivity() != null));
            assertEquals("image/jpg", shadowOf(dialog).getNextStartedActivity().getType());
            assertTrue(Tools.appFilename(app, "screenshot.jpg").length() > 0);
            // The first order holds mode 7, a password hash of 32 lowercase hex digits, an empty
            // command line and a language word.
            assertTrue(computer.orders().get(0).matches("<mode>7</mode><passwordHash>[0-9a-f]{32}</passwordHash><commandLine></commandLine><language>\\w+</language>"));
            // The port used is stored under PREFIX_PORT plus the first row's MAC.
            assertEquals(computer.getPort(), SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, RemoteControlDialog.PREFIX_PORT + "02:00:00:AA:00:03", 0));
        } finally {
            computer.stop();
        }
    }

    @Test
    public void olderFirmwareReadsTheDevicePageAndWakesThroughItsForm() throws Exception {
        // Firmware 06.30 makes the refresh fetch net/network_user_devices.lua with a GET.
        firmware("06.30");
        Files.createDirectories(data.resolve("net"));
        // Two devices: ethernet_port 3 shows as LAN3 with speed 100; the second has wlan set and
        // shows as WLAN.
        Files.writeString(data.resolve("net/network_user_devices.lua"), "<script>\nvar devices = {\n"
                + "[\"landevice0\"] = { [\"_node\"] = \"landevice0\", [\"name\"] = \"Drucker\", [\"ip\"] = \"127.0.0.31\", [\"mac\"] = \"02:00:00:AA:00:31\","
                + " [\"active\"] = \"1\", [\"online\"] = \"1\", [\"wlan\"] = \"0\", [\"ethernet_port\"] = \"3\", [\"speed\"] = \"100\" },\n"
                + "[\"landevice1\"] = { [\"_node\"] = \"landevice1\", [\"name\"] = \"Tablet\", [\"ip\"] = \"127.0.0.32\", [\"mac\"] = \"02:00:00:AA:00:32\","
                + " [\"active\"] = \"0\", [\"online\"] = \"0\", [\"wlan\"] = \"1\", [\"guest\"] = \"1\" }\n}\n</script>");
        BoxToGoListFragment homenet = showTab("homenet");
        homenet.refresh(0);
        assertTrue(runUntil(() -> rows(homenet).size() == 2 && !homenet.isRefreshAnimationActive()));
        assertTrue(rows(homenet).get(0).startsWith("Drucker | LAN3\nIP: 127.0.0.31") && rows(homenet).get(0).endsWith("Speed: 100 Mbit/s"));
        assertTrue(rows(homenet).get(1).startsWith("Tablet | WLAN\nIP: 127.0.0.32"));
        assertTrue(requested("GET /net/network_user_devices.lua"));

        toolbarButton(homenet, 0, R.id.actionButtonAWake);
        // The older wake posts to net/edit_device.lua with the device name as plc_desc, its node
        // and btn_wake.
        assertTrue(runUntil(() -> requested("POST /net/edit_device.lua", "plc_desc=Drucker", "dev=landevice0", "btn_wake=")));
    }

    @Test
    public void aPageWithoutDevicesIsRefusedSoTheStoredListStays() throws Exception {
        // The empty page, a login page and JSON without data must each throw BoxToGoException;
        // fail(page) names a page that was accepted.
        for (String page : new String[]{"", "<html>Login</html>", "{\"pid\":\"netDev\"}"}) {
            try {
                WakeOnLan.parse(app, 0, page);
                fail(page);
            } catch (BoxToGoException expected) {
                // the refresh reports it and keeps the list
            }
        }
        // Empty active and passive lists are a valid answer and give zero devices.
        assertEquals(0, WakeOnLan.parse(app, 0, "{\"data\":{\"active\":[],\"passive\":[]}}").size());
    }
}
