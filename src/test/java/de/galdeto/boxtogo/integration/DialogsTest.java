/*
 * Drives the app's dialog activities under Robolectric against the router that JobTestBase
 * supplies, checking both the requests the box receives and the intents and results the dialogs
 * hand back. Each test starts the main screen first, then seeds settings or the phonebook, builds
 * a dialog activity from an intent and clicks its views the way a user would. The dial helper
 * fills the number field and presses call, so every dialog it is used with must carry both of
 * those views. Checks whose outcome only appears after the click are wrapped in runUntil.
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact and dial dialogs other apps and the app start. */
public class DialogsTest extends JobTestBase {

    /**
     * Runs before each test, so every dialog below starts with the contacts, call and phone-state
     * permissions already granted.
     */
    @Before
    public void dialSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Takes a ContactDialog, so DialHelperDialog and CallthroughDialog must be subtypes of it for
     * the calls below to compile.
     */
    private void dial(ContactDialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.editTextPhonenumber)).setText(number);
        dialog.findViewById(R.id.imageButtonCall).performClick();
    }

    @Test
    public void dialHelperDialogRingsTheChosenDeviceAndHangsUp() throws Exception {
        startMain();
        // the last phone has no name on the box
        SettingsDatabase.getInstance().putStringStringMap(app.getContentResolver(), 0, "dialhelperphonedevices", new TreeMap<>(Map.of("11", "Mobilteil 1", "12", "Mobilteil 2", "13", "")));
        // The activity is built for box 0, the box whose device map was stored just above.
        DialHelperDialog dialog = Robolectric.buildActivity(DialHelperDialog.class, new Intent(app, DialHelperDialog.class).putExtra("boxid", 0)).setup().get();
        dial(dialog, "089 1234567");

        // Clicks the second entry of the device choice. The map is a TreeMap keyed "11", "12",
        // "13", so in key order entry 1 is port 12, which the POST below must carry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The spaces are stripped from the dialed number: "089 1234567" goes out as
        // dial=0891234567.
        assertTrue(runUntil(() -> requested("GET /fon_num/foncalls_list.lua", "dial=0891234567")));
        assertTrue(requested("POST /data.lua", "clicktodial=on", "port=12", "page=telDial"));
        // The waiting message names the chosen device, "Mobilteil 2", which is the value stored
        // under key 12.
        assertTrue(runUntil(() -> app.getString(R.string.waitForDialhelper, "Mobilteil 2").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

        // The negative button of the waiting dialog hangs up: the box gets a hangup= request, and
        // the dialog activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(runUntil(() -> requested("GET /fon_num/foncalls_list.lua", "hangup=") && dialog.isFinishing()));
        // The number is stored first in box 0's recents list in the form it was typed, with its
        // space.
        assertTrue(SettingsDatabase.getInstance().getStringList(app.getContentResolver(), 0, "contactDialogRecents", null).get(0).contains("089 1234567"));
    }

    @Test
    public void callthroughDialogAndSelectedTextDialTheNumber() throws Exception {
        startMain();
        // Box 0's callthrough number and PIN are joined into the dial string checked below.
        Settings.setPreference(app, 0, "callthroughnumber", "0800100");
        Settings.setPasswordPreference(app, 0, "callthroughpin", "1234");
        CallthroughDialog dialog = Robolectric.buildActivity(CallthroughDialog.class, new Intent(app, CallthroughDialog.class).putExtra("boxid", 0)).setup().get();
        // "+4930123456" is expected to leave as "030123456", with +49 replaced by a leading 0,
        // then joined as number, PIN, two commas and target: "0800100,1234,,030123456".
        dial(dialog, "+4930123456");
        // The callthrough dialog places the call itself with an ACTION_CALL intent instead of
        // sending a request to the box.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("0800100,1234,,030123456", call.getData().getSchemeSpecificPart());
        assertTrue(dialog.isFinishing());

        // a number selected as text in another app
        IntegrationProcessText text = Robolectric.buildActivity(IntegrationProcessText.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Tel. 089 / 1234567")).setup().get();
        // Selected text "Tel. 089 / 1234567" reaches the call as digits only, with the prefix,
        // slash and spaces dropped. No callthrough prefix is added here, as the expected part
        // shows.
        call = shadowOf(app).getNextStartedActivity();
        assertEquals("0891234567", call.getData().getSchemeSpecificPart());
        assertTrue(text.isFinishing());
    }

    @Test
    public void contactListDialogAddsAPhonebookContactAndReturnsTheList() throws Exception {
        startMain();
        // Starts a manual phonebook download for box 0 and waits until the phonebook provider
        // holds at least one row, so the contact picker has entries to show. The
        // try-with-resources closes the cursor on each poll.
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "phonebook").putExtra("boxid", 0).putExtra("manual", true));
        assertTrue(runUntil(() -> {
            try (Cursor c = app.getContentResolver().query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null, null, null, null)) {
                return c.getCount() > 0;
            }
        }));
        // Opens the list editor with one contact already in the list and a phonenumber extra that
        // matches it apart from spacing. The checked and preference extras are expected back
        // unchanged in the result.
        Intent edit = new Intent(app, ContactListDialog.class).putExtra("boxid", 0).putExtra("title", "Blacklist")
                .putExtra("contacts", new Contact("Werbung", "0891234567").toXml()).putExtra("phonenumber", "089 1234567")
                .putExtra("checkBoxTitle", app.getString(R.string.unknownCaller)).putExtra("checked", true).putExtra("preference", "callmonitorblacklist");
        ContactListDialog list = Robolectric.buildActivity(ContactListDialog.class, edit).setup().get();
        // The passed number equals the existing entry once its spaces are removed, so the dialog
        // shows the already-exists toast and the list stays at one row.
        assertEquals(app.getString(R.string.phonenumberAlreadyExists), ShadowToast.getTextOfLatestToast());
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());

        // The add button starts the contact picker for a result. Robolectric does not launch
        // started activities, so the test builds the picker itself from the captured intent.
        list.findViewById(R.id.buttonAdd).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        ContactDialog picker = Robolectric.buildActivity(ContactDialog.class, add.intent).setup().get();
        ListView choices = picker.findViewById(R.id.list);
        // Waits until the picker's list holds the contact, because the list fills in after the
        // activity is set up.
        assertTrue(runUntil(() -> position(choices, "Ben Muster") >= 0));
        int ben = position(choices, "Ben Muster");
        // Clicking the row finishes the picker with a result intent, which the test feeds back to
        // the list dialog by hand.
        choices.performItemClick(null, ben, ben);
        assertTrue(picker.isFinishing());
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(2, rows.getAdapter().getCount());

        // OK returns the contacts as XML. The newly picked contact ends up at index 0 and the
        // contact that was passed in at index 1.
        list.findViewById(R.id.buttonOk).performClick();
        Intent result = shadowOf(list).getResultIntent();
        ContactList contacts = new ContactList(result.getStringExtra("contacts"));
        assertEquals("01701234567", contacts.get(0).getPhonenumber());
        assertEquals("0891234567", contacts.get(1).getPhonenumber());
        assertTrue(result.getBooleanExtra("checked", false));
        assertEquals("callmonitorblacklist", result.getStringExtra("preference"));
    }

    /**
     * Returns the index of the first row whose Contact name equals the given name, or -1 when
     * there is none. The adapter items must be Contact objects, or the cast fails.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Contact) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}
