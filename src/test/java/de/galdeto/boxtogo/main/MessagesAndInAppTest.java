/*
 * Robolectric tests for two paths: the daily update check, which posts device details and shows
 * the server's message in a dialog a limited number of times, and the InApp purchase screen. The
 * screen is tested once with the billing client as it answers here, unavailable, and once with
 * UnpaidBillingClient as its shadow. updatePosts filters the web services' request log to update
 * posts carrying an old version code, so counts taken before and after a start show how many
 * checks ran. latestAlert returns the most recent dialog, which the tests compare by identity to
 * tell whether a new one appeared.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Tools;
import standin.WebServicesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server messages on the daily check and the in-app subscription screen, which billing answers unpaid. */
public class MessagesAndInAppTest extends JobTestBase {

    private static List<String> updatePosts(WebServicesStandIn web) {
        // Only posts carrying OLD_VERSION_CODE count as update checks.
        return web.requests().stream().filter(line -> line.startsWith("POST /update ") && line.contains("OLD_VERSION_CODE=")).collect(Collectors.toList());
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dailyCheckPostsTheDeviceInfoAndShowsTheServerMessageUpToItsShowCount() throws Exception {
        WebServicesStandIn web = AppHost.startWebServices();
        // Baseline, so requests made before this test do not count.
        int posts = updatePosts(web).size();
        // the first start stores the version; the check runs from the next start on
        startMain().finish();
        // A stored version code above zero shows the first start recorded the version.
        assertTrue(SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, "versioncode", 0) > 0);

        Main main = startMain();
        // Exactly one more post and a showing dialog mean the check ran once and answered with a
        // message.
        assertTrue(runUntil(() -> updatePosts(web).size() == posts + 1 && latestAlert() != null && latestAlert().isShowing()));
        String post = updatePosts(web).get(posts);
        assertTrue(post, post.contains("VERSION_CODE=" + Tools.versionCode(app)) && post.contains("PACKAGE_NAME=de.galdeto.boxtogofree") && post.contains("MODEL="));
        AlertDialog message = latestAlert();
        assertEquals("Information", shadowOf(message).getTitle().toString());
        // The dialog's view is a WebView loaded with the message as data rather than from a URL.
        assertTrue(shadowOf((WebView) shadowOf(message).getView()).getLastLoadData().data.contains("This message comes from the local update-server stand-in."));
        assertEquals("OK", message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button opens the message's link as a view intent.
        message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:18080/help/news", link.getDataString());
        // The per-message show counter stands at one after the first showing.
        assertEquals(1, SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, "standin-info-1", 0));
        // the reply holds no lock and no expiry: the app stays open
        assertFalse(Tools.isLockedOrExpired(app));
        assertFalse(main.isFinishing());

        // a day later the check runs again, but the message was shown as often as it may be
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "lastupdate", System.currentTimeMillis() - Main.UPDATE_INTERVAL - 1);
        startMain();
        assertTrue(runUntil(() -> updatePosts(web).size() == posts + 2));
        // Runs the app for 500 ms to give any new dialog time; assertSame then proves no new
        // message dialog appeared, since the show count was used up.
        AppHost.run(app, 500, () -> false);
        assertSame(message, latestAlert());
    }

    @Test
    public void subscriptionScreenShowsTheBillingErrorAndGrantsNeitherSubscriptionNorTrial() throws Exception {
        // behind the voice-message gate, as the voice-message screen starts it
        Intent intent = new Intent(app, InApp.class).putExtra("action", "buy").putExtra("sku", "voice_messages_to_text")
                .putExtra("title", app.getString(R.string.voiceMessagesToTextTitle))
                .putExtra("message", app.getString(R.string.voiceMessagesToTextMessage))
                .putExtra("subMessage", app.getString(R.string.voiceMessagesToTextSubMessage))
                .putExtra("freeTrials", 3);
        ActivityController<InApp> controller = Robolectric.buildActivity(InApp.class, intent).setup();
        // With billing unavailable the screen shows the setup result as an alert.
        assertTrue(runUntil(() -> latestAlert() != null && latestAlert().isShowing()));
        assertEquals("Billing setup finished", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("BILLING_UNAVAILABLE", shadowOf(latestAlert()).getMessage().toString());

        // the trial and the purchase are wired only once billing is set up
        controller.get().findViewById(R.id.buttonFreeTrial).performClick();
        controller.get().findViewById(R.id.buttonSubcribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertFalse(InApp.isSubcribed(app, "voice_messages_to_text"));
    }

    @Test
    @Config(shadows = UnpaidBillingClient.class, instrumentedPackages = "com.android.billingclient")
    public void connectedStoreShowsTheProductAndTheTrialButtonReturnsOneTrialLess() throws Exception {
        Intent intent = new Intent(app, InApp.class).putExtra("action", "buy").putExtra("sku", "voice_messages_to_text")
                .putExtra("title", app.getString(R.string.voiceMessagesToTextTitle))
                .putExtra("message", app.getString(R.string.voiceMessagesToTextMessage))
                .putExtra("freeTrials", 3);
        InApp screen = Robolectric.buildActivity(InApp.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.voiceMessagesToTextTitle), ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(app.getString(R.string.voiceMessagesToTextMessage), ((TextView) screen.findViewById(R.id.textViewMessage)).getText().toString());
        screen.findViewById(R.id.buttonFreeTrial).performClick();
        // The trial button returns OK with freeTrials one lower, 3 becomes 2, and still grants no
        // subscription.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("freeTrials", 0));
        assertFalse(InApp.isSubcribed(app, "voice_messages_to_text"));
    }
}
