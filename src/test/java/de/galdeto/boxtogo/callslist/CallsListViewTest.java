/*
 * Exercises the calls list tab after a refresh. Menu dialogs change the filter and sort
 * preferences and the rows follow them, and the search view narrows the rows further. A stored
 * hidden-callers list and the unknown-callers switch drop rows. Row toolbar and overflow items
 * mark, delete on the box, restore, comment, block, add a contact and hit the pro gate. A last
 * test starts Main with the extras a notification would carry and expects a dial intent and the
 * row selected. Rows are checked by their count and their joined texts, and entries through the
 * database by adapter id.
 */
package de.galdeto.boxtogo.callslist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows and intents, filter, search and hidden callers, sorting, per-entry state, contact and
 * notification block list on the
 * sample list (time order: Anna in, 089 missed, Ben out, 040 voice message, 069 fax, unknown
 * missed, 0900 locked, Anna out).
 */
public class CallsListViewTest extends CallsTestBase {

    /**
     * The adapter's item id is the entry's database id, which stored() passes to loadEntry.
     */
    private long id(int position) {
        return calls().getListView().getAdapter().getItemId(position);
    }

    private CallsListEntry stored(long id) {
        return CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), id);
    }

    @Test
    public void filterSortAndSearchChangeTheRows() throws Exception {
        startAndRefresh(8);

        menu(R.id.menuFilter, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // missed calls off
        // Two of the eight sample calls are missed, which leaves 6 rows.
        assertTrue(runUntil(() -> rowCount() == 6));
        assertFalse(Settings.getPreference(app, 0, "filter1", true));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13); // the own number 987655 (the fax) off
        assertTrue(runUntil(() -> rowCount() == 5));
        assertFalse(Settings.getPreference(app, 0, "filterownphonenumber_987655", true));

        menu(R.id.menuSort, true);
        // A second click on the same sort item reverses the order, and the stored sorting
        // preference reflects both clicks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // by number
        assertTrue(runUntil(() -> rows().get(0).startsWith("Ben Muster")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // the other way round
        assertTrue(runUntil(() -> rows().get(0).startsWith("09001234567")));
        assertEquals(256, Settings.getPreference(app, 0, "sorting", 0));

        // Sorting leaves the filtered count at 5. The search then narrows the rows as the query is
        // typed, because setQuery is called without submitting.
        assertTrue(runUntil(() -> rowCount() == 5));
        calls().getSearchView().setQuery("beispiel", false);
        assertTrue(runUntil(() -> rowCount() == 2));
        calls().getSearchView().setQuery("0401", false);
        // Only the 040 voice message number contains 0401.
        assertTrue(runUntil(() -> rowCount() == 1));
    }

    @Test
    public void hiddenCallersDialogHidesNumbersWildcardsAndUnknownCallers() throws Exception {
        // One exact number and one 0170* wildcard hide two of the eight calls, so the refresh
        // settles at 6 rows.
        Settings.setPreference(app, 0, "hiddenCallers",
                "<contact><name></name><phonenumber>0891234567</phonenumber><type></type><deleteable>true</deleteable></contact>"
                + "<contact><name>Ben</name><phonenumber>0170*</phonenumber><type></type><deleteable>true</deleteable></contact>");
        startAndRefresh(6);

        // the free edition marks the menu item pro; behind that gate it opens the dialog
        menu(R.id.menuHide, true);
        assertProDialog();
        // Unprepared, the item skips the pro marking and starts the contact list dialog for a
        // result.
        menu(R.id.menuHide, false);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ContactListDialog.class.getName(), request.getComponent().getClassName());
        ContactListDialog dialog = Robolectric.buildActivity(ContactListDialog.class, request).setup().get();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.list)).getAdapter().getCount());
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        // The checkbox turns on hiding unknown callers, which also drops the unknown missed call:
        // 6 - 1 = 5 rows.
        dialog.findViewById(R.id.buttonOk).performClick();
        // The dialog activity was built on its own, so its result code and intent are handed to
        // Main by hand.
        shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        assertTrue(runUntil(() -> rowCount() == 5));
        assertTrue(Settings.getPreference(app, 0, "hideUnknownCallers", false));
    }

    @Test
    public void entryActionsMarkDeleteRestoreCommentAndFilter() throws Exception {
        startAndRefresh(8);
        long anna = id(0);
        long voiceMessage = id(3);

        tap(0, R.id.textViewRight);
        assertTrue(stored(anna).isMarked());

        // deleting a voice message deletes it on the box too
        tap(3, R.id.actionButtonDelete);
        // The default filter hides the deleted row, 8 - 1 = 7, and a delete request goes to the
        // box's tam_list page.
        assertTrue(runUntil(() -> rowCount() == 7));
        assertTrue(runUntil(() -> requested("POST /data.lua", "TamNr=0", "delete=0", "tam_list.lua")));
        assertTrue(stored(voiceMessage).isDeleted());

        menu(R.id.menuFilter, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // deleted calls on
        // With deleted calls shown, the voice message is back at position 3, where Restore clears
        // its deleted flag.
        assertTrue(runUntil(() -> rowCount() == 8));
        tap(3, R.id.actionButtonRestore);
        assertFalse(stored(voiceMessage).isDeleted());

        tap(0, R.id.actionButtonOverflow);
        popupItem(R.id.menuComment);
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        find(comment.getWindow().getDecorView(), EditText.class).setText("call back");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> rows().get(0).contains("call back")));

        tap(1, R.id.actionButtonOverflow);
        popupItem(R.id.menuAddBlacklist);
        // The block list stores the number in international form.
        assertTrue(Settings.getPreference(app, 0, "notificationblacklist", "").contains("+49891234567"));
        tap(1, R.id.actionButtonOverflow);
        popupItem(R.id.menuContact);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        assertEquals("+49891234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        tap(1, R.id.actionButtonOverflow);
        popupItem(R.id.menuCalendar); // pro in the free edition
        assertProDialog();
        // Behind the pro dialog, no calendar intent is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // a long press selects the row and shows only the calls with that number or name
        ListView list = calls().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, anna);
        // The first row's number has two calls in the sample, one in and one out.
        assertTrue(runUntil(() -> rowCount() == 2));
    }

    @Test
    public void intentFromANotificationOpensTheRowAndDials() throws Exception {
        startAndRefresh(8);
        long annaOut = id(7);
        // CALL_PHONE is granted, so the action=call extra dials directly with ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);

        main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("tab", "callslist")
                .putExtra("boxid", 0).putExtra("id", annaOut).putExtra("action", "call")).setup().visible().get();
        settle();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The stored national number 030123456 becomes +4930123456.
        assertEquals("+4930123456", call.getData().getSchemeSpecificPart());
        // The row named by the id extra is the one selected in the adapter.
        assertEquals(annaOut, calls().getAdapter().getSelectedId());
    }
}
