/*
 * Starts the launcher activity through the base class's startMain in two setups and checks what
 * the user sees. With the base URL blanked, a welcome dialog appears whose assistant button stays
 * disabled until the privacy checkbox is ticked, and clicking it then starts the Assist activity.
 * With the default box, a pull-to-refresh on the shown tab fills its list through the StartApp
 * helpers and leaves a GetCallList request in the router log.
 */
package de.galdeto.boxtogo;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two starts of the launcher activity: first start without a box, and with the sample box. */
public class MainStartTest extends JobTestBase {

    @Test
    public void firstStartShowsWelcomeWhoseButtonOpensTheAssistant() {
        // The base URL is cleared in both the settings database and the preferences before
        // startMain, so Main starts without a base URL in either store.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "baseurl", "");
        de.galdeto.boxtogo.settings.Settings.setPreference(app, 0, "baseurl", "");
        startMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        Button assist = dialog.findViewById(R.id.buttonAssist);
        assertTrue(dialog.isShowing());
        // The button starts disabled and the checkbox is ticked below before the click, so the
        // click only takes effect after that.
        assertFalse(assist.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkBoxPrivacyPolicy)).setChecked(true);
        assist.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Assist.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sampleBoxFillsTheCallsListThroughTheConnectionService() throws Exception {
        Main main = startMain();

        StartApp.shownTab(main).onRefresh();

        // rowCount reads the adapter's count, including rows off screen, while rows(main).get(0)
        // below reads only the first visible child.
        assertTrue(runUntil(() -> StartApp.rowCount(main) == 8));
        assertTrue(StartApp.rows(main).get(0).contains("Anna Beispiel"));
        assertTrue(requested("soap=GetCallList -> 200"));
    }
}
