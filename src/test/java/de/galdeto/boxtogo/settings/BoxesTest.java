/*
 * Drives the box list of the Settings screen and the settings transfer through real dialogs. Each
 * test opens the list with boxesList and clicks rows by position. The answer helper fills the
 * dialog that appears by typing into its first text field and pressing a button, and the results
 * are read back through BoxChoose and Settings. The first test adds, renames, selects through
 * Main's toolbar menu and deletes the second box. The second exports box 0 to a file, imports that
 * file as a new box, and has Main answer a transfer request whose data is then imported again.
 */
package de.galdeto.boxtogo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boxes: add, rename, choose, delete; export and import; the answer to a settings transfer. */
public class BoxesTest extends JobTestBase {

    /**
     * Set by boxesList and used where the test needs the activity itself, such as to deliver the
     * file picker's result.
     */
    private Settings settings;

    /** The boxes list, a pro header: started as the code starts it, with the header extra. */
    private ListView boxesList() {
        // The header extra makes Settings open the box list directly rather than the header list.
        settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("header", "header_my_fritz_boxes"))
                .setup().visible().get();
        // Idling the main looper runs the pending fragment transaction, so the fragment exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MyFritzBoxes) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_main)).getListView();
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText among its descendants in child order, or null when there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Acts on the most recent dialog; with text null the field is left as it is, so the same
     * helper also presses buttons on plain confirmations. Idling afterwards lets the click's work
     * finish before anything is asserted.
     */
    private static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boxIsAddedRenamedChosenAndDeleted() {
        ListView list = boxesList();
        // The list has three rows while only box 0 is configured, and it is back at three after
        // box 1 is deleted below.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        answer("Office", Dialog.BUTTON_POSITIVE);
        // Naming the box in row 1 stores the name under box id 1 and starts Assist for that id.
        assertEquals("Office", BoxChoose.getBoxName(app, 1));
        Intent assist = shadowOf(app).getNextStartedActivity();
        assertEquals(Assist.class.getName(), assist.getComponent().getClassName());
        assertEquals(1, assist.getIntExtra("boxid", -1));

        shadowOf(list).performItemClick(1);
        answer("Branch", Dialog.BUTTON_POSITIVE);
        assertEquals("Branch", BoxChoose.getBoxName(app, 1));
        // a name that is taken is refused
        shadowOf(list).performItemClick(1);
        answer("Box 1", Dialog.BUTTON_POSITIVE);
        assertEquals("Branch", BoxChoose.getBoxName(app, 1));
        settings.finish();

        Main main = startMain();
        // Main's toolbar lists the boxes in a submenu whose item ids are the box ids, so item 1 is
        // the renamed box.
        Menu boxes = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.boxSubMenu).getSubMenu();
        assertEquals("Branch", boxes.findItem(1).getTitle().toString());
        boxes.performIdentifierAction(1, 0);
        assertEquals(1, BoxChoose.getBoxId(app));
        main.finish();

        Settings.setPreference(app, 1, "remoteusername", "other");
        list = boxesList();
        shadowOf(list).performItemClick(1);
        // The negative button of the box dialog opens a second dialog, and its positive button
        // removes box 1: its preferences are cleared, and the chosen box falls back to 0.
        answer(null, Dialog.BUTTON_NEGATIVE);
        answer(null, Dialog.BUTTON_POSITIVE);
        assertFalse(BoxChoose.isValid(app, 1, false));
        assertEquals("", Settings.getPreference(app, 1, "remoteusername", ""));
        assertEquals(0, BoxChoose.getBoxId(app));
        assertEquals(3, list.getAdapter().getCount());
        // the first box can't be deleted
        shadowOf(list).performItemClick(0);
        // The same button on row 0 leaves box 0 valid.
        answer(null, Dialog.BUTTON_NEGATIVE);
        assertTrue(BoxChoose.isValid(app, 0, false));
    }

    @Test
    public void settingsAreExportedImportedIntoANewBoxAndHandedToAnotherEdition() throws Exception {
        ListView list = boxesList();
        shadowOf(list).performItemClick(0);
        // The neutral button exports; the started activity is a chooser whose EXTRA_INTENT carries
        // the ACTION_SEND share.
        answer(null, Dialog.BUTTON_NEUTRAL);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File exported = new File(app.getExternalFilesDir(null), app.getString(R.string.filenameExport));
        String xml = new String(java.nio.file.Files.readAllBytes(exported.toPath()), "UTF-8");
        assertTrue(xml.contains("<Preference key=\"remoteusername\" type=\"java.lang.String\" value=\"admin\"/>"));
        // The password does not appear in the exported file as plain text, yet the import below
        // restores it.
        assertFalse(xml.contains(AppHost.PASSWORD));

        // import: the file picker returns the exported file, the user picks "new box"
        shadowOf(list).performItemClick(2);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog imports into a new box, which becomes box 1 with the default
        // box name followed by "_1".
        shadowOf(choose).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fritzbox) + "_1", BoxChoose.getBoxName(app, 1));
        assertEquals("admin", Settings.getPreference(app, 1, "remoteusername", ""));
        assertEquals(AppHost.PASSWORD, Settings.getPasswordPreference(app, 1, "remotepassword", ""));
        assertEquals(SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "baseurl", "x"),
                SettingsDatabase.getInstance().get(app.getContentResolver(), 1, "baseurl", "y"));

        // another edition asks this one for its settings
        ActivityController<Main> transfer = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("action", "transferSettings")).setup();
        // When started with the transferSettings action, Main finishes at once and returns the
        // settings as XML in the "data" extra.
        assertTrue(transfer.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(transfer.get()).getResultCode());
        String data = shadowOf(transfer.get()).getResultIntent().getStringExtra("data");
        assertTrue(data.contains("key=\"remoteusername\" type=\"java.lang.String\" value=\"admin\""));
        // the other edition imports the answer into its first box
        Settings.setPasswordPreference(app, 0, "remotepassword", "");
        assertTrue(BoxChoose.importSettings(app, null, data, 0));
        assertEquals(AppHost.PASSWORD, Settings.getPasswordPreference(app, 0, "remotepassword", ""));
    }
}
