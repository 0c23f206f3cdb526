package de.galdeto.boxtogo;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Assist;
import standin.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two starts of the launcher activity: first start without a box, and with the sample box. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    private Application app;
    private RouterStandIn router;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.device(app);
        AppHost.reset();
    }

    @After
    public void tearDown() {
        if (router != null) {
            router.stop();
        }
    }

    @Test
    public void firstStartShowsWelcomeWhoseButtonOpensTheAssistant() {
        Robolectric.buildActivity(Main.class).setup();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        Button assist = dialog.findViewById(R.id.buttonAssist);
        assertTrue(dialog.isShowing());
        assertTrue(!assist.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkBoxPrivacyPolicy)).setChecked(true);
        assist.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Assist.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sampleBoxFillsTheCallsListThroughTheConnectionService() throws Exception {
        router = AppHost.startRouter(AppHost.ROUTER_DATA);
        AppHost.configureBox(app, 0, router);
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();

        StartApp.shownTab(main).onRefresh();

        assertTrue(AppHost.run(app, 20000, () -> StartApp.rowCount(main) == 8));
        assertTrue(StartApp.rows(main).get(0).contains("Anna Beispiel"));
        assertTrue(router.requests().toString().contains("soap=GetCallList -> 200"));
    }
}
