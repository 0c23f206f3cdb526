/*
 * Drives the 1x1 switch widget through the WidgetTestBase helpers. Each test places the widget,
 * picks its rows in ConfigureActivity with choose, reads what the launcher shows with widgetView,
 * texts and drawable, and taps its imageButton. Before a tap, the tests load the stored state
 * through refresh and poll until it is there. They also rewrite files under data, so the state the
 * box reports after a switch matches the switched value. The tests cover a diversion widget with
 * its double tap, Wi-Fi, a settings toggle, a tab shortcut and the wake-up call dialog. They also
 * cover a tap under the server lock and a tap on a diversion that has since vanished.
 */
package de.galdeto.boxtogo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1x1 switch widget as the launcher runs it: configured, drawn from the stored state, a tap doing
 * its type's action, a double tap reopening the configuration, and the rules a tap rests on.
 */
public class WidgetSwitchTest extends WidgetTestBase {


    /**
     * Keeps the returned path in data, so the tests can rewrite the box's pages under it.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    /**
     * Counts the stored diversion rules of box 0. The sample data yields 3, and the last test cuts
     * one away to get 2.
     */
    private int diversions() {
        return MiscDatabase.getInstance().queryDiversion(app.getContentResolver(), 0).size();
    }

    /**
     * Starts the connection service for the named tab on box 0 and returns at once, so callers
     * must poll for the stored result.
     */
    private void refresh(String tab) throws Exception {
        Main.startService(app, new Intent(app, ConnectionService.class).putExtra("action", tab).putExtra("boxid", 0));
    }

    @Test
    public void diversionWidgetIsConfiguredDrawnFromTheStoredStateSwitchedByATapAndReconfiguredByADoubleTap() throws Exception {
        startMain();
        refresh("diversion");
        // The message adds the count and the requests sent so far, so a failed wait shows what was
        // loaded.
        assertTrue(diversions() + " " + router.requests(), runUntil(() -> diversions() == 3));

        int id = placeWidget(WidgetProvider.class, R.layout.widget);
        ActivityController<ConfigureActivity> configure = configure(id);
        // Picks what the widget displays; the texts checked below are the target number followed
        // by the rule's description.
        choose(configure.get(), "Value", "Target number");
        configure.get().findViewById(R.id.buttonOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        // The result echoes the widget id, as the launcher needs it to keep the widget.
        assertEquals(id, shadowOf(configure.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Waits until the widget is drawn with both texts, the value and the rule line.
        assertTrue(runUntil(() -> texts(widgetView(id)).size() == 2));
        assertEquals("[01701234567, Anrufe an 987654 → 01701234567]", texts(widgetView(id)).toString());
        // widget_value_on marks the rule as active in the stored state.
        assertEquals(R.drawable.widget_value_on, drawable(widgetView(id).findViewById(R.id.textViewValue)));

        // the box switches the rule off on the request, so the page read back says so
        Path page = data.resolve("data.lua/page=callRedi.json");
        // replaceFirst changes only the first "active":true in the page.
        Files.writeString(page, Files.readString(page).replaceFirst("\"active\":true", "\"active\":false"));
        widgetView(id).findViewById(R.id.imageButton).performClick();
        // The switch request must carry both the rule's activation field and rul_1=0.
        assertTrue(runUntil(() -> requested("setRufActive=rul_1", "rul_1=0")));
        assertTrue(runUntil(() -> drawable(widgetView(id).findViewById(R.id.textViewValue)) == R.drawable.widget_value_off));
        // The tap also starts the progress screen; its intent is reused to build that screen.
        Intent progress = started(WidgetProgress.class);
        // The app sends a WidgetProgress.INTENT_UPDATE broadcast with action "stop" when the
        // switch ends.
        assertTrue(runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> WidgetProgress.INTENT_UPDATE.equals(b.getAction()) && "stop".equals(b.getStringExtra("action")))));
        // the progress screen the tap started closes on that broadcast
        ActivityController<WidgetProgress> screen = Robolectric.buildActivity(WidgetProgress.class, progress).setup();
        // The screen is built after that broadcast went out, so stop is sent again for this
        // instance. idle() then delivers it.
        WidgetProgress.stop(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        // Two clicks with no idle between them count as a double tap. The configuration opens for
        // the same id and no request is sent, so the count stays equal.
        int requests = router.requests().size();
        widgetView(id).findViewById(R.id.imageButton).performClick();
        widgetView(id).findViewById(R.id.imageButton).performClick();
        assertEquals(id, started(ConfigureActivity.class).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(requests, router.requests().size());
    }

    /** A switch widget of the type (and the action picked in its action row), configured and drawn. */
    private int placeSwitchWidget(String type, String actionRow, String action) throws Exception {
        // A null action skips the action row, as for Wi-Fi, which has none.
        int id = placeWidget(WidgetProvider.class, R.layout.widget);
        ActivityController<ConfigureActivity> configure = configure(id);
        choose(configure.get(), "Type", type);
        if (action != null) {
            choose(configure.get(), actionRow, action);
        }
        configure.get().findViewById(R.id.buttonOk).performClick();
        // Any text in the widget means it has been drawn from the stored state.
        assertTrue(runUntil(() -> texts(widgetView(id)).size() > 0));
        return id;
    }

    /**
     * The resource id of the state image, or 0 if it shows none (see drawable).
     */
    private int state(int id) {
        return drawable(widgetView(id).findViewById(R.id.imageState));
    }

    @Test
    public void wlanSettingAndTabWidgetsRunTheirTypesActionOnATap() throws Exception {
        startMain();
        // The stored 2.4 GHz state must be on (1) before the widget is placed, so its first
        // drawing shows widget_switch_on.
        refresh("wlan");
        assertTrue(runUntil(() -> MiscDatabase.getInstance().queryWLan(app.getContentResolver(), 0) != null
                && MiscDatabase.getInstance().queryWLan(app.getContentResolver(), 0).getState24() == 1));

        int wlan = placeSwitchWidget("Wi-Fi 2.4 GHz", null, null);
        assertEquals("[Wi-Fi 2.4 GHz]", texts(widgetView(wlan)).toString());
        assertEquals(R.drawable.widget_switch_on, state(wlan));
        Path info = data.resolve("upnp/control/wlanconfig1/GetInfo.xml");
        // The same rewrite as for the pinned shortcut: the read-back after SetEnable reports the
        // band disabled.
        Files.writeString(info, Files.readString(info).replace("<NewEnable>1</NewEnable>", "<NewEnable>0</NewEnable>").replace("Up", "Disabled"));
        widgetView(wlan).findViewById(R.id.imageButton).performClick();
        assertTrue(runUntil(() -> requested("/upnp/control/wlanconfig1 NewEnable=0 soap=SetEnable -> 200")));
        assertTrue(runUntil(() -> state(wlan) == R.drawable.widget_switch_off));

        // Reads the current vibrate value so the test holds either way; a tap flips it.
        boolean vibrate = Settings.getBoolPreference(app, 0, "vibrate");
        int setting = placeSwitchWidget("Settings", "Settings", "Vibration");
        assertEquals(vibrate ? R.drawable.widget_switch_on : R.drawable.widget_switch_off, state(setting));
        widgetView(setting).findViewById(R.id.imageButton).performClick();
        assertTrue(runUntil(() -> Settings.getBoolPreference(app, 0, "vibrate") != vibrate));
        // The preference can change before the widget is redrawn. One second of main-looper time
        // lets the redraw run before the state image is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(vibrate ? R.drawable.widget_switch_off : R.drawable.widget_switch_on, state(setting));

        int tab = placeSwitchWidget("Shortcut", "Shortcut", "Call diversion");
        widgetView(tab).findViewById(R.id.imageButton).performClick();
        // A tab widget opens Main on its tab and sends no request.
        assertEquals("diversion", started(Main.class).getStringExtra("tab"));
    }

    @Test
    public void wakeUpCallWidgetSetToShowTheDialogBeforeAnyAlarmIsStoredShowsItOnEveryTap() throws Exception {
        startMain();
        // Waits for the box info of box 0 before the wake-up call rows are configured.
        assertTrue(runUntil(() -> !BoxInfo.isUndefined(app, 0)));
        int id = placeSwitchWidget("Wake-up call", app.getString(R.string.wakeUpCallTitle), app.getString(R.string.showDialog));
        for (int tap = 1; tap <= 2; tap++) {
            widgetView(id).findViewById(R.id.imageButton).performClick();
            assertNotNull("tap " + tap, started(WakeUpCallDialog.class));
            // Each tap opens the dialog, and the stored wake-up calls stay at 3.
            assertEquals(3, MiscDatabase.getInstance().queryWakeUpCalls(app.getContentResolver(), 0).size());
        }
        // No request containing apply= is sent on any tap.
        assertFalse(requested("apply="));
    }

    @Test
    public void aTapDoesNothingWhileTheServerLockStandsAndReopensTheConfigurationForAVanishedDiversion() throws Exception {
        startMain();
        refresh("diversion");
        assertTrue(diversions() + " " + router.requests(), runUntil(() -> diversions() == 3));
        int id = placeSwitchWidget("Call diversion", "Call diversion", "Anrufe von 0891234567 → Anrufbeantworter");

        // Setting locked for box 0 in the settings database blocks taps. A tap then sends no
        // request and starts no activity.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "locked", true);
        int before = router.requests().size();
        widgetView(id).findViewById(R.id.imageButton).performClick();
        // Gives the blocked tap time to act before the request count is compared.
        AppHost.run(app, 1500, () -> false);
        assertEquals(before, router.requests().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clears the lock so the second half of the test can tap again.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "locked", false);

        Path page = data.resolve("data.lua/page=callRedi.json");
        // The multiline pattern deletes each line that starts with {"idx":2, which removes that
        // rule and leaves 2 after the refresh.
        Files.writeString(page, Files.readString(page).replaceAll("(?m)^\\{\"idx\":2.*\n", ""));
        refresh("diversion");
        assertTrue(runUntil(() -> diversions() == 2));
        widgetView(id).findViewById(R.id.imageButton).performClick();
        // A tap on a rule no longer stored reopens the configuration for this widget. It shows
        // diversionActionNotFound with the action's name and sends no rul_edit request.
        assertEquals(id, started(ConfigureActivity.class).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(app.getString(R.string.diversionActionNotFound, "Anrufe von 0891234567 → Anrufbeantworter"), ShadowToast.getTextOfLatestToast());
        assertFalse(requested("page=rul_edit"));
    }
}
