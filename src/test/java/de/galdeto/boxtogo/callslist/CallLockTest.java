/*
 * Drives the CallLock screen for a type-10 call from 09001234567 on box 0. It checks the router
 * requests the screen sends and the blacklist preference it keeps. routerData adds a second
 * phonebook, a lock page with two rules, and that phonebook's export to the sample data. open
 * starts Main only when none is held yet, waits until the box info is known, and builds a fresh
 * CallLock each time. press clicks a button and waits for the screen to finish before checking the
 * toast. One test overwrites the box info first and goes through data.lua lock rules; the other
 * keeps the sample box info and goes through SOAP phonebook entries.
 */
package de.galdeto.boxtogo.callslist;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The call lock screen as the row's (pro) lock button starts it, with the row's call: lock
 * rules on firmware before 07.24, the blocking phonebook from 07.24 on.
 */
public class CallLockTest extends CallsTestBase {


    @Override
    protected Path routerData() throws java.io.IOException {
        // The copy is assigned to data first, because the writes below and in the tests change
        // this copy.
        data = copyOfSampleData();
        // The same select page is served at two paths, the lua page and the data.lua form, so
        // either request finds bookid 5 labelled Call lock.
        String books = "<div><input type=\"radio\" name=\"bookid\" value=\"0\" id=\"uiBookid:0\"><label for=\"uiBookid:0\">Telefonbuch</label>"
                + "<input type=\"radio\" name=\"bookid\" value=\"5\" id=\"uiBookid:5\"><label for=\"uiBookid:5\">Call lock</label></div>";
        write("fon_num/fonbook_select.lua", books);
        write("data.lua/oldpage=fonbook_select.lua.html", books);
        // the box's lock list: a rule for numbers starting with 0900 and the rule of the blocking phonebook 5
        write("data.lua/page=callLock.html", "<table><tr><td datalabel=\"Rufart\">0900</td><td><button name=\"delete\" value=\"CallerIDActions3\"></button></td></tr>"
                + "<tr><td datalabel=\"Rufart\">Call lock</td><td><a href=\"/fon_num/fonbook_list.lua?bookid=5\">edit</a>"
                + "<button name=\"delete\" value=\"CallerIDActions4\"></button></td></tr></table>");
        // The export of phonebook 5 holds the single blocked number, which the download after a
        // lock brings into the app.
        write("cgi-bin/firmwarecfg/PhonebookId=5.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><phonebooks><phonebook name=\"Call lock\"><contact><category>0</category>"
                + "<person><realName>09001234567</realName></person><telephony nid=\"1\"><number type=\"work\" prio=\"1\" id=\"0\">09001234567</number></telephony>"
                + "<services /><setup /><mod_time>1736900000</mod_time><uniqueid>7</uniqueid></contact></phonebook></phonebooks>");
        return data;
    }


    /** The app ran (it knows the box), then the lock screen opens for the locked call from 0900. */
    private CallLock open() throws Exception {
        // Main is started only on the first open in a test; later opens reuse it. The wait for
        // defined box info is not asserted.
        if (main == null) {
            main = startMain();
            runUntil(() -> !BoxInfo.isUndefined(app, 0));
        }
        CallsListEntry call = new CallsListEntry();
        call.setBoxId(0);
        call.setType(10);
        call.setName("");
        call.setPhonenumber("09001234567");
        // putExtra accepts the entry only as a Serializable or Parcelable value, and the screen
        // reads it under the "call" key.
        return Robolectric.buildActivity(CallLock.class, new Intent(app, CallLock.class).putExtra("call", call)).setup().get();
    }

    private void press(CallLock lock, int button, String toast) throws Exception {
        lock.findViewById(button).performClick();
        // Waiting for isFinishing before reading the toast means the toast checked is the one
        // raised by the button's work.
        assertTrue(runUntil(() -> lock.isFinishing()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockRulesBefore0724() throws Exception {
        // The box info is written before open, so the app reads this name and version when it
        // starts, and this decides which lock path the screen takes.
        write("jason_boxinfo.xml", "<j:BoxInfo xmlns:j=\"urn:standin:boxinfo\"><j:Name>Box 7490</j:Name><j:Version>113.06.83</j:Version></j:BoxInfo>");
        CallLock lock = open();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.radioButtonPhonebook).getVisibility());
        assertNotEquals(((TextView) lock.findViewById(R.id.radioButtonCallLock)).getText().toString(), ((TextView) lock.findViewById(R.id.radioButtonPhonebook)).getText().toString());
        // Each back press removes one trailing digit, so two presses turn 09001234567 into the
        // range 090012345*.
        lock.findViewById(R.id.imageButtonBack).performClick();
        lock.findViewById(R.id.imageButtonBack).performClick();
        assertEquals("090012345*", ((TextView) lock.findViewById(R.id.textViewPhonenumber)).getText().toString());

        press(lock, R.id.buttonLock, "Number locked");
        // The posted rule carries the prefix without the star. The following & marks the end of
        // the field, which rules out a longer number.
        assertTrue(requested("POST /data.lua", "rule_kind=rufnummer", "rule_number=090012345&"));
        assertTrue(Settings.getPreference(app, 0, "callmonitorblacklist", "").contains("090012345*"));

        // unlocking the same range finds the 0900 rule it starts with
        CallLock unlock = open();
        // The fresh screen is trimmed to the same 090012345* range, and the unlock must post the
        // delete value of the 0900 rule's button, CallerIDActions3.
        unlock.findViewById(R.id.imageButtonBack).performClick();
        unlock.findViewById(R.id.imageButtonBack).performClick();
        press(unlock, R.id.buttonUnlock, "Call lock removed");
        assertTrue(requested("POST /data.lua", "page=callLock", "delete=CallerIDActions3"));
        assertFalse(Settings.getPreference(app, 0, "callmonitorblacklist", "").contains("0900"));
    }

    @Test
    public void lockWithTheBlockingPhonebookFrom0724() throws Exception {
        CallLock lock = open();
        // With the sample box info the call-lock radio button is gone.
        assertEquals(View.GONE, lock.findViewById(R.id.radioButtonCallLock).getVisibility());

        press(lock, R.id.buttonLock, "Number added to the call lock phonebook");
        // The SOAP request is checked for NewPhonebookID=1, while the stored blockingPhonebookId
        // is the page's bookid 5.
        assertTrue(requested("soap=SetPhonebookEntry", "NewPhonebookID=1"));
        assertEquals(5, Settings.getPreference(app, 0, "blockingPhonebookId", -1));
        // the phonebook download that follows brings the blocked number into the app
        assertTrue(runUntil(() -> requested("POST /cgi-bin/firmwarecfg", "PhonebookId=5")));
        settle();

        // Unlock runs on a new screen for the same call and must delete the entry through the same
        // SOAP phonebook id.
        press(open(), R.id.buttonUnlock, "Number removed from the call lock phonebook");
        assertTrue(requested("soap=DeletePhonebookEntry", "NewPhonebookID=1"));
    }
}
