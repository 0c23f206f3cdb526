/*
 * Checks the two ways the app's shortcuts reach its screens and actions. The first test stores a
 * "shortcuts" preference and sees that nothing is published until Settings.refreshShortcuts runs.
 * It then reads each dynamic shortcut's intent by id and starts Main with one of them, and an
 * empty preference clears them all. The second test loads the Wi-Fi state, builds a pinned
 * shortcut through ShortcutConfigureActivity and rewrites the router data under `data` so the
 * read-back shows the band off. It then runs the shortcut's intent through ShortcutProvider and
 * follows the request, the toast and notification 4.
 */
package de.galdeto.boxtogo.widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.wlan.WlanGuestDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher shortcuts from the shortcuts preference, and a pinned shortcut run through the shortcut provider. */
public class ShortcutTest extends WidgetTestBase {


    /**
     * Keeps the returned path in data, so a test can rewrite router files under it before the app
     * reads them back.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    @Test
    public void launcherShortcutsFromThePreferenceOpenTheirScreens() throws Exception {
        // These three ids become the keys of the map built below.
        Settings.setPreference(app, "shortcuts", "callslist,diversion,wlanGuest");
        startMain();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // the free edition's start publishes none: launcher shortcuts are a pro setting
        assertTrue(manager.getDynamicShortcuts().isEmpty());

        // behind that gate, as the full edition's start and its settings screen do
        Settings.refreshShortcuts(app, Settings.getPreference(app, "shortcuts"));
        // Keyed by shortcut id, so each shortcut is looked up by name whatever order
        // getDynamicShortcuts returns them in.
        Map<String, Intent> shortcuts = new HashMap<>();
        for (ShortcutInfo info : manager.getDynamicShortcuts()) {
            shortcuts.put(info.getId(), info.getIntent());
        }
        // One shortcut for each comma-separated id in the preference.
        assertEquals(3, shortcuts.size());
        assertEquals(WlanGuestDialog.class.getName(), shortcuts.get("wlanGuest").getComponent().getClassName());
        // The default of -1 makes a missing boxid extra fail, since the shortcut must name box 0.
        assertEquals(0, shortcuts.get("wlanGuest").getIntExtra("boxid", -1));

        // Starts Main as the launcher would, with the diversion shortcut's intent. The 100 ms idle
        // lets posted main-thread work switch the pager before it is read.
        Main main = Robolectric.buildActivity(Main.class, shortcuts.get("diversion")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Page 1 of the pager is the one the diversion intent selects.
        assertEquals(1, main.getViewPager().getCurrentItem());

        // An empty id list removes every published shortcut.
        Settings.refreshShortcuts(app, "");
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void pinnedShortcutRunsItsActionThroughTheShortcutProvider() throws Exception {
        startMain();
        // The Wi-Fi state is loaded and stored first, with the 2.4 GHz band on (state 1), so the
        // switch below has a known starting state.
        Main.startService(app, new Intent(app, ConnectionService.class).putExtra("action", "wlan").putExtra("boxid", 0));
        assertTrue(runUntil(() -> MiscDatabase.getInstance().queryWLan(app.getContentResolver(), 0) != null
                && MiscDatabase.getInstance().queryWLan(app.getContentResolver(), 0).getState24() == 1));

        // The configuration is started with ACTION_CREATE_SHORTCUT, as a launcher does when it
        // asks for a new shortcut.
        ActivityController<ShortcutConfigureActivity> configure = Robolectric.buildActivity(ShortcutConfigureActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        choose(configure.get(), "Type", "Wi-Fi 2.4 GHz");
        choose(configure.get(), "Switch to", "Off");
        configure.get().findViewById(R.id.buttonOk).performClick();
        // The result carries the shortcut's name and the intent the launcher will store.
        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        Intent result = shadowOf(configure.get()).getResultIntent();
        assertEquals("Wi-Fi 2.4 GHz", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutProvider.class.getName(), shortcut.getComponent().getClassName());
        // The widget id in the shortcut intent must point at a stored widget entry flagged as a
        // shortcut.
        assertTrue(MiscDatabase.getInstance().queryWidget(app.getContentResolver(), shortcut.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).isShortcut());

        // the box switches the band off, so the state read back says so
        Path info = data.resolve("upnp/control/wlanconfig1/GetInfo.xml");
        // Flips NewEnable from 1 to 0 and "Up" to "Disabled" in the info file. The state read
        // after the switch request then reports the band off.
        Files.writeString(info, Files.readString(info).replace("<NewEnable>1</NewEnable>", "<NewEnable>0</NewEnable>").replace("Up", "Disabled"));
        // a device's widget manager ignores updates for ids it has no widget for; this host's throws
        launcher().putWidgetInfo(shortcut.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), new android.appwidget.AppWidgetProviderInfo());
        // Starting the provider with the stored intent plays the launcher's tap on the pinned
        // shortcut.
        ActivityController<ShortcutProvider> provider = Robolectric.buildActivity(ShortcutProvider.class, shortcut).setup();
        // The provider finishes at once, and the switch goes on without a screen.
        assertTrue(provider.get().isFinishing());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 4 stands while the switch is running.
        assertNotNull(shadowOf(notifications).getNotification(4));
        // The request string names the control path, the argument NewEnable=0, the SOAP action and
        // the 200 reply.
        assertTrue(runUntil(() -> requested("/upnp/control/wlanconfig1 NewEnable=0 soap=SetEnable -> 200")));
        // The toast uses the switchedOff text with the band's name.
        assertTrue(runUntil(() -> app.getString(R.string.switchedOff, "Wi-Fi 2.4 GHz").equals(ShadowToast.getTextOfLatestToast())));
        // Once the switch is done, notification 4 is removed.
        assertNull(shadowOf(notifications).getNotification(4));
    }
}
