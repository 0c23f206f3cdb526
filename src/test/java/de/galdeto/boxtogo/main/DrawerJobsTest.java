/*
 * Robolectric tests that run Main against a local router served from a copied sample data
 * directory, tap drawer items as a user does, and check the URLs, toasts, dialogs and router
 * requests that follow. routerData hands the router a writable copy, so a test may change its
 * files before start. start sets the firmware, starts Main and waits until the stored box info
 * names that firmware, so later jobs take that firmware's paths. drawer, confirm and browser then
 * play the tap, the dialog's positive answer and the check of the started WebViewBrowser; start
 * must run first because the other helpers read main.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.views.WebViewBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer jobs: the box's web pages (user interface), reboot and reconnect. */
public class DrawerJobsTest extends JobTestBase {

    /**
     * Set by start and read by drawer, so start must come before any drawer call.
     */
    private Main main;

    @Override
    protected Path routerData() throws java.io.IOException {
        // Assigning the copy to data lets tests delete or write router files without touching the
        // sample data itself.
        return data = copyOfSampleData();
    }

    private void start(String firmware) throws Exception {
        firmware(firmware);
        main = startMain();
        // Waits until the boxinfo setting for box 0 contains the firmware string, for example
        // "07.57", so the firmware-dependent choices later in the test see the right version.
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", "").contains(firmware)));
    }

    /** Taps the drawer's item as the user does. */
    private void drawer(int itemId) {
        // Laying the drawer out gives each item a child view, since getChildAt would be null for
        // items never laid out. Items are matched by adapter id, not position, and a missing id
        // fails the test.
        ListView drawer = Tabs.layout(main.findViewById(R.id.listview_drawer));
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == itemId) {
                drawer.performItemClick(drawer.getChildAt(i), i, itemId);
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    private Intent browser() throws Exception {
        // The start can follow background work, so this polls; peek leaves the intent in place,
        // and getNextStartedActivity then consumes it. The application's shadow records it because
        // the start goes through the app.
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewBrowser.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void confirm() {
        // Reboot and reconnect run only after this positive answer to their confirmation dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void userInterfaceShowsTheBoxPageLoggedInWithItsLinksAndReadsTheLinkList() throws Exception {
        // the box's overview page ("/" with lp=overview) carries the menu as JSON; its last entry is the firmware line
        Files.delete(data.resolve("index.html"));
        Files.createDirectories(data.resolve("index"));
        Files.write(data.resolve("index/lp=overview.json"), ("{\"data\":{\n\"menu\": {\n  \"/?lp=overview\": {\n    \"txt\": \"\u00dcbersicht\"\n  },\n"
                + "  \"/?lp=netmoni\": {\n    \"txt\": \"Online-Monitor\"\n  },\n  \"/\": {\n    \"txt\": \"Firmware-Version 07.57\"\n  }\n}\n}}").getBytes("UTF-8"));
        start("07.57");
        drawer(R.id.menuUserInterface);
        Intent intent = browser();
        String url = intent.getStringExtra("url");
        // The page is the box root with a sixteen-hex-digit sid, and a sid of only zeros fails.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:" + router.getHttpPort() + "/\\?sid=[0-9a-f]{16}") && !url.endsWith("0000000000000000"));

        Activity page = Robolectric.buildActivity(WebViewBrowser.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("User interface", ((androidx.appcompat.app.AppCompatActivity) page).getSupportActionBar().getTitle());

        // the page's links: dial, mail, the app's own settings
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4930123456"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+4930123456"), dial.getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org?subject=Box"));
        Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Box", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client.shouldOverrideUrlLoading(webView, "pref:callmonitor,callmonitorport"));
        Intent pref = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.class.getName(), pref.getComponent().getClassName());
        assertEquals("callmonitor", pref.getStringExtra("header"));
        assertEquals("callmonitorport", pref.getStringExtra("preference"));

        // the link list (Main.refreshUserInterface), as the setup assistant asks for it at its end
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "refreshUserInterface").putExtra("boxid", 0));
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().getStringStringMap(app.getContentResolver(), 0, "userinterfacelinks", null) != null));
        SortedMap<String, String> links = SettingsDatabase.getInstance().getStringStringMap(app.getContentResolver(), 0, "userinterfacelinks", null);
        assertEquals("{Online-Monitor=/?lp=netmoni, \u00dcbersicht=/?lp=overview}", links.toString());
        assertTrue(requested("GET / ", "lp=overview"));
    }

    @Test
    public void rebootAndReconnectAfterAsking() throws Exception {
        start("07.57");
        drawer(R.id.menuReboot);
        confirm();
        assertTrue(runUntil(() -> "The box is restarting.".equals(ShadowToast.getTextOfLatestToast())));
        // On 07.57 a reboot sends three requests, and the test requires each of them.
        assertTrue(requested("POST /data.lua", "reboot=1", "page=reboot") && requested("POST /data.lua", "page=rootReboot")
                && requested("POST /reboot.lua", "ajax=1"));

        drawer(R.id.menuReconnect);
        confirm();
        assertTrue(runUntil(() -> "The internet connection is being renewed.".equals(ShadowToast.getTextOfLatestToast())));
        // The reconnect first disconnects, then sends connect together with disconnect.
        assertTrue(requested("POST /data.lua", "page=netMoni", "disconnect=true", "xhrId=reconnect")
                && requested("POST /data.lua", "page=netMoni", "connect=true", "disconnect=true"));
    }

    @Test
    public void olderFirmwarePageRebootThroughWebcmAndAFailedReconnect() throws Exception {
        start("06.20");
        // the free edition's direct page for this firmware, as a path with the session id
        drawer(R.id.menuUserInterface);
        String url = browser().getStringExtra("url");
        // With 06.20 the user interface opens a fixed page path with the sid as its query instead
        // of the root.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:" + router.getHttpPort() + "/myfritz/index\\.lua\\?sid=[0-9a-f]{16}"));

        drawer(R.id.menuReboot);
        confirm();
        assertTrue(runUntil(() -> "The box is restarting.".equals(ShadowToast.getTextOfLatestToast())));
        // the box has no /reboot.lua (404): the old command
        assertTrue(requested("POST /system/reboot.lua", "reboot=") && requested("GET /reboot.lua", "-> 404")
                && requested("POST /cgi-bin/webcm", "logic%3Acommand%2Freboot="));

        drawer(R.id.menuReconnect);
        confirm();
        // Here reconnect fails: its request answers 404, and the app shows an alert instead of a
        // toast.
        assertTrue(runUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The internet connection could not be renewed.")));
        assertTrue(requested("GET /internet/inetstat_monitor.lua", "action=disconnect", "-> 404"));
    }
}
