/*
 * Sets an app password through the credentials settings dialog, then checks the lock fragment that
 * the Settings activity adds on a resume. The first test resumes once right away and once with the
 * stored pause time moved back past the timeout, then tries a wrong password and the right one.
 * The second test starts with a stored password and enters three wrong ones.
 */
package de.galdeto.boxtogo.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App lock: a password set in the credentials settings is asked for on a resume after the timeout. */
public class AppLockTest extends JobTestBase {

    @Test
    public void passwordSetInTheSettingsIsAskedForAfterTheTimeoutAndAWrongOneRefused() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                new Intent(app, Settings.class).putExtra("header", "header_credentials")).setup().visible();
        Settings settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        CredentialPreferenceFragment credentials = (CredentialPreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        credentials.findPreference("boxtogopassword").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittextnewpassword)).setText("4711");
        ((EditText) dialog.findViewById(R.id.edittextreenterpassword)).setText("4711");
        dialog.findViewById(R.id.buttonOk).performClick();
        // The preference holds the SHA hash of the password, not its text.
        assertEquals(Tools.shaHash("4711"), Settings.getPasswordPreference(app, "boxtogopassword", ""));
        assertTrue(BoxToGoPassword.isActivated(app));

        // back within the minute: no question
        controller.pause();
        controller.resume();
        // No fragment tagged "password" means no lock was shown.
        assertNull(settings.getFragmentManager().findFragmentByTag("password"));

        // back after more than a minute
        controller.pause();
        // Moving lastPause back by 61000 ms puts the pause one second past the one minute timeout.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "lastPause", System.currentTimeMillis() - 61000L);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        BoxToGoPassword lock = (BoxToGoPassword) settings.getFragmentManager().findFragmentByTag("password");
        assertNotNull(lock);
        View content = settings.findViewById(android.R.id.content);
        // While the lock is up, the activity's content is at alpha 0, so nothing behind the lock
        // shows.
        assertEquals(0f, content.getAlpha(), 0f);

        View lockView = lock.getView();
        EditText password = lockView.findViewById(R.id.editTextPassword);
        password.setText("0815");
        lockView.findViewById(R.id.imageButtonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password keeps the lock and leaves the activity running.
        assertNotNull(settings.getFragmentManager().findFragmentByTag("password"));
        assertFalse(settings.isFinishing());

        // Typing the right password is enough: after idling, the lock is gone without a press on
        // done.
        password.setText("4711");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.getFragmentManager().findFragmentByTag("password"));
        assertEquals(1f, content.getAlpha(), 0f);
    }

    @Test
    public void thirdWrongPasswordClosesTheApp() {
        // With a hash already stored, the lock appears on the first start of the activity.
        Settings.setPasswordPreference(app, "boxtogopassword", Tools.shaHash("4711"));
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View lockView = ((BoxToGoPassword) settings.getFragmentManager().findFragmentByTag("password")).getView();
        EditText password = lockView.findViewById(R.id.editTextPassword);
        // Each wrong password is confirmed with done. After the third, the activity is finishing.
        for (String wrong : new String[] {"1", "2", "3"}) {
            password.setText(wrong);
            lockView.findViewById(R.id.imageButtonDone).performClick();
        }
        assertTrue(settings.isFinishing());
    }
}
