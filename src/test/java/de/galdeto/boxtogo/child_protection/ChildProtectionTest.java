/*
 * Tests the child protection tab against recorded box pages served from a writable copy, so a test
 * can rewrite a page and see the app read the change. Each test refreshes the tab until it has a
 * set number of rows, then opens rows or menu items. It builds the dialog activity they start from
 * the captured intent and presses its buttons. It then checks the POST requests the box received,
 * the stored settings and the rows read back. The last test changes the firmware version to reach
 * the older pages and the ticket-based extension.
 */
package de.galdeto.boxtogo.child_protection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.Tabs;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Child protection tab (behind the edition's pro cover): list, device dialog, multi-select, profiles, lists, tickets. */
public class ChildProtectionTest extends JobTestBase {

    /**
     * Set by refreshedTab; results from the dialogs are later handed to it with receiveResult.
     */
    private Main main;

    /**
     * Returns a copy of the sample data and keeps it in data, so write() and direct file edits
     * change only this test's copy of what the box serves.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    /**
     * Starts Main, waits until box info for box 0 is stored, shows the tab and checks that its pro
     * cover is visible. The refresh still runs under that cover, and the method returns once the
     * adapter holds the expected number of rows.
     */
    private ChildProtection refreshedTab(int rows) throws Exception {
        main = startMain();
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", null) != null));
        ChildProtection tab = Tabs.show(main, "childprotection");
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layoutProCover).getVisibility());
        tab.refresh(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == rows));
        return tab;
    }

    /**
     * Finds the first row whose joined texts start with the given text and returns the list child
     * at that index. That child matches the adapter position only while the list shows every row
     * from the top. If no row matches, it throws an AssertionError that lists all rows.
     */
    private static View row(ChildProtection tab, String start) {
        List<String> rows = Tabs.rows(tab);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return tab.getListView().getChildAt(i);
            }
        }
        throw new AssertionError(start + " not in " + rows);
    }

    /**
     * Calls the tab's click handler directly, with the child index as position and id 0.
     */
    private static void click(ChildProtection tab, String start) {
        View view = row(tab, start);
        ListView list = tab.getListView();
        tab.onListItemClick(list, view, list.indexOfChild(view), 0);
    }

    /**
     * Waits for the next activity started through the application, consumes it and checks its
     * class.
     */
    private Intent started(Class<?> type) throws Exception {
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Counts the requests the box received that contain the text; the tests use it to tell a
     * second read of a page from the first.
     */
    private long count(String part) {
        return router.requests().stream().filter(l -> l.contains(part)).count();
    }


    @Test
    public void listShowsDevicesProfilesTicketsAndListsSortedAndFiltered() throws Exception {
        ChildProtection tab = refreshedTab(10);
        List<String> rows = Tabs.rows(tab);
        // Tickets come first and devices follow; a profile sits at index 5 and the IP list at
        // index 9.
        assertEquals("Tickets | 123456, 234567, 345678, 456789, 567890", rows.get(0));
        assertEquals("Desktop-PC | Usage: gesperrt Access profile: Kinder | gesperrt", rows.get(1));
        assertEquals("Laptop-Max | Usage: unbegrenzt Access profile: Kinder | 1 Std. 10 Min.", rows.get(2));
        assertEquals("Kinder | Online time: 2 Std. pro Tag Shared budget: ja Filter: Whitelist Locked applications: Spiele", rows.get(5));
        assertEquals("Allowed IP addresses", rows.get(9));
        // the online-time bar of the laptop is filled to 40 %
        assertEquals(40f, ((LinearLayout.LayoutParams) row(tab, "Laptop-Max").findViewById(R.id.barOnlineLeft).getLayoutParams()).weight, 0f);
        // A refresh reads both the profile page and the device list page, and stores its time.
        assertTrue(requested("POST /data.lua", "page=kidPro") && requested("POST /data.lua", "page=kidLis"));
        assertTrue(SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshchildprotection", 0L) > 0);

        // sort by name, descending
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menuSort));
        // The first sort item stores 1 in childProtectionSorting; names in descending order put
        // NAS before Desktop-PC.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, Settings.getPreference(app, 0, "childProtectionSorting", 0));
        assertTrue(runUntil(() -> Tabs.rows(tab).get(1).startsWith("NAS") && Tabs.rows(tab).get(3).startsWith("Desktop-PC")));

        // the filter button: tickets off
        tab.onFloatingActionButtonClicked(0);
        // The floating button opens the filter dialog; its item 0 turns tickets off and drops one
        // row, 10 - 1 = 9.
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        Tabs.layout(filter.getListView());
        shadowOf(filter).clickOnItem(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 9 && Tabs.rows(tab).get(0).startsWith("NAS")));
    }

    @Test
    public void deviceDialogAssignsAProfileLocksAndHides() throws Exception {
        ChildProtection tab = refreshedTab(10);
        click(tab, "Laptop-Max");
        Intent intent = started(ChildProtectionDeviceDialog.class);
        assertEquals("landevice1", intent.getStringExtra("device"));

        Activity dialog = Robolectric.buildActivity(ChildProtectionDeviceDialog.class, intent).setup().get();
        ListView profiles = dialog.findViewById(R.id.listView);
        // The dialog preselects the device's current profile. On this firmware, Extend is hidden
        // and Lock is shown.
        assertEquals("Kinder", profiles.getAdapter().getItem(profiles.getCheckedItemPosition()));
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonExtend).getVisibility());
        assertEquals("Lock", ((Button) dialog.findViewById(R.id.buttonLock)).getText().toString());
        for (int i = 0; i < profiles.getCount(); i++) {
            if ("Gast".equals(profiles.getAdapter().getItem(i))) {
                profiles.setItemChecked(i, true);
            }
        }
        // Captured before assigning, so a later and greater value proves the list was read again.
        long refreshed = SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshchildprotection", 0L);
        dialog.findViewById(R.id.buttonAssign).performClick();
        // every device is sent, the chosen one with its new profile; then the list is read back
        assertTrue(runUntil(() -> requested("POST /data.lua", "profile%3Alandevice1=filtprof2", "profile%3Alandevice2=filtprof1",
                "profile%3Alandevice3=filtprof3", "oldpage=%2Finternet%2Fkids_userlist.lua", "apply=")));
        // Two reads of the device list page: one from the first refresh and one after the
        // assignment.
        assertTrue(runUntil(() -> count("page=kidLis") == 2
                && SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshchildprotection", 0L) > refreshed));

        // lock: the box now reports the laptop blocked
        Path kidLis = data.resolve("data.lua/page=kidLis.html");
        // Rewrites the first blocked flag in the served device page, so the read after locking
        // reports the laptop as blocked.
        write("data.lua/page=kidLis.html", new String(Files.readAllBytes(kidLis), "UTF-8").replaceFirst("data-blocked=\"false\"", "data-blocked=\"true\""));
        Robolectric.buildActivity(ChildProtectionDeviceDialog.class, intent).setup().get().findViewById(R.id.buttonLock).performClick();
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=kidLis", "toBeBlocked=landevice1", "blocked=true")));
        assertTrue(runUntil(() -> MiscDatabase.getInstance().queryChildProtection(app.getContentResolver(), 0, "landevice1").isLocked()));
        // A freshly built dialog reads the stored locked state and offers Unlock.
        dialog = Robolectric.buildActivity(ChildProtectionDeviceDialog.class, intent).setup().get();
        assertEquals("Unlock", ((Button) dialog.findViewById(R.id.buttonLock)).getText().toString());

        // hide: stored, and the list (hidden devices filtered by default) drops the laptop
        dialog.findViewById(R.id.buttonHide).performClick();
        assertEquals("[landevice1]", Settings.getListPreference(app, 0, "hiddenChildProtectionDevices", null).toString());
        // The hide result reaches the tab only when handed to Main; the list then leaves the
        // hidden device out, 10 - 1 = 9.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 9));
        assertFalse(Tabs.rows(tab).toString().contains("Laptop-Max"));
    }

    @Test
    public void multiSelectLocksAssignsAndHides() throws Exception {
        ChildProtection tab = refreshedTab(10);
        // Two long presses select both devices and open the action mode, whose private field is
        // then read by reflection.
        tab.onItemLongClick(null, row(tab, "Laptop-Max"), 0, 0);
        tab.onItemLongClick(null, row(tab, "Desktop-PC"), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(tab, "actionMode");
        assertEquals("2 of 10 selected", mode.getTitle().toString());

        // only the device not locked yet is sent
        mode.getMenu().performIdentifierAction(R.id.menuLock, 0);
        // Desktop-PC (landevice3) already shows as locked, so only landevice1 is posted.
        assertTrue(runUntil(() -> requested("toBeBlocked=landevice1", "blocked=true")));
        assertFalse(requested("toBeBlocked=landevice3"));

        mode.getMenu().performIdentifierAction(R.id.menuEdit, 0);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the position of Gast among the dialog's items rather than relying on a fixed
        // index.
        int guest = java.util.Arrays.asList(shadowOf(choose).getItems()).indexOf("Gast");
        shadowOf(choose).clickOnItem(guest);
        // Both selected devices move to filtprof2, and the unselected landevice2 is sent with its
        // profile unchanged.
        assertTrue(runUntil(() -> requested("profile%3Alandevice1=filtprof2", "profile%3Alandevice3=filtprof2", "profile%3Alandevice2=filtprof1")));

        mode.getMenu().performIdentifierAction(R.id.menuHide, 0);
        assertEquals(2, Settings.getListPreference(app, 0, "hiddenChildProtectionDevices", null).size());
        // shown greyed until the list is read again, then left out
        assertFalse(row(tab, "Laptop-Max").findViewById(R.id.title).isEnabled());
        tab.refresh(0);
        // Both hidden devices are gone after the read: 10 - 2 = 8.
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 8));
    }

    @Test
    public void accessProfileLoadEditTimetableAddAndDelete() throws Exception {
        // the box writes the apps table over several lines
        Path profile = data.resolve("data.lua/edit=filtprof3.html");
        // Puts a line break before every table row, so the profile page must still parse when its
        // table spans several lines.
        Files.writeString(profile, Files.readString(profile).replace("<tr>", "\n<tr>"));
        ChildProtection tab = refreshedTab(10);
        click(tab, "Kinder");
        Intent intent = started(ChildProtectionAccessProfileDialog.class);
        assertTrue(requested("POST /data.lua", "edit=filtprof3", "page=kids_profileedit"));

        Activity dialog = Robolectric.buildActivity(ChildProtectionAccessProfileDialog.class, intent).setup().get();
        EditText name = dialog.findViewById(R.id.editTextName);
        // The budget table cell tagged 4; it holds 1 before the edit and 2 after it.
        TextView wednesdayHours = dialog.findViewById(R.id.tableBudget).findViewWithTag(4);
        assertEquals("Kinder", name.getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonTimeLimited)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonBudgetLimited)).isChecked());
        assertEquals("1", wednesdayHours.getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonWhitelist)).isChecked());
        name.setText("Kinder neu");
        wednesdayHours.setText("2");
        // the timetable: Sunday (a column) switched on for the whole day
        dialog.findViewById(R.id.buttonTimetable).performClick();
        androidx.appcompat.app.AlertDialog timetable = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((LinearLayout) timetable.findViewById(R.id.xAxis)).getChildAt(6).performClick();
        timetable.findViewById(R.id.buttonOk).performClick();
        dialog.findViewById(R.id.buttonOk).performClick();
        // The post carries the new name and hours, while minutes_wednesday keeps the 30 it had and
        // the other form fields stay as loaded.
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=kids_profileedit", "edit=filtprof3", "name=Kinder+neu", "time=limited",
                "budget=limited", "hours_wednesday=2", "minutes_wednesday=30", "share_budget=on", "parental=on", "filtertype=white", "netappschosen=3")));
        // The full body of the edit request, which is then searched for the timetable slots; %3B
        // is a URL-encoded semicolon.
        String edit = router.requests().stream().filter(l -> l.contains("name=Kinder+neu")).findFirst().get();
        // whole hours (resolution 60): the 9:30 start moves to the slot 10:00
        assertTrue(edit, edit.contains("=0800%3B1%3B1") && edit.contains("=2000%3B0%3B1") && edit.contains("=1000%3B1%3B32")
                && edit.contains("=2100%3B0%3B32") && edit.contains("=0000%3B1%3B64") && edit.contains("=2400%3B0%3B64"));
        // read back
        assertTrue(runUntil(() -> count("page=kidPro") == 2));

        // delete, after asking
        dialog = Robolectric.buildActivity(ChildProtectionAccessProfileDialog.class, intent).setup().get();
        // Deactivate only asks first; the positive button of the confirmation sends the delete.
        dialog.findViewById(R.id.buttonDeactivate).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> requested("POST /data.lua", "delete=filtprof3", "oldpage=%2Finternet%2Fkids_profilelist.lua")));

        // add: menu "add" opens an empty profile
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
        Intent add = started(ChildProtectionAccessProfileDialog.class);
        dialog = Robolectric.buildActivity(ChildProtectionAccessProfileDialog.class, add).setup().get();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Gaeste");
        dialog.findViewById(R.id.buttonOk).performClick();
        // A new profile posts an empty edit value and, with nothing else set, unlimited time and
        // budget.
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=kids_profileedit", "edit=&", "name=Gaeste", "time=unlimited", "budget=unlimited")));
    }

    @Test
    public void websiteAndIpListsAndTickets() throws Exception {
        ChildProtection tab = refreshedTab(10);
        click(tab, "Allowed websites");
        Intent intent = started(ChildProtectionFilterListDialog.class);
        // Opening a list row first fetches its page; the entries reach the dialog as the data
        // string array.
        assertTrue(requested("POST /data.lua", "page=kids_whitelist", "listtype=white"));
        assertEquals("[schule.example.org, lexikon.example.org]", java.util.Arrays.toString(intent.getStringArrayExtra("data")));
        Activity list = Robolectric.buildActivity(ChildProtectionFilterListDialog.class, intent).setup().get();
        // Add appends a third entry row, at index 2, which is filled in before saving.
        list.findViewById(R.id.buttonAdd).performClick();
        LinearLayout entries = list.findViewById(R.id.layout);
        ((EditText) entries.getChildAt(2).findViewById(R.id.editText)).setText("buecher.example.org");
        list.findViewById(R.id.buttonOk).performClick();
        // The entries are posted in order, joined by a URL-encoded CR LF.
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=kids_whitelist", "listtype=white",
                "urllist=schule.example.org%0D%0Alexikon.example.org%0D%0Abuecher.example.org", "apply=")));

        click(tab, "Blocked websites");
        assertEquals("[spiele.example.com, video.example.com]", java.util.Arrays.toString(started(ChildProtectionFilterListDialog.class).getStringArrayExtra("data")));

        click(tab, "Allowed IP addresses");
        intent = started(ChildProtectionAllowedIpAddressesDialog.class);
        Activity ips = Robolectric.buildActivity(ChildProtectionAllowedIpAddressesDialog.class, intent).setup().get();
        ListView ipList = ips.findViewById(R.id.listView);
        assertEquals("198.51.100.20 (Schul-Server)", ipList.getAdapter().getItem(0));
        // The first address arrives checked and the second does not; checking the second posts
        // both with the value 1.
        assertTrue(ipList.isItemChecked(0));
        assertFalse(ipList.isItemChecked(1));
        ipList.setItemChecked(1, true);
        ips.findViewById(R.id.buttonOk).performClick();
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=kids_blockedip_list", "blip198.51.100.20=1", "blip198.51.100.21=1")));

        // tickets: share the first, copy the third
        click(tab, "Tickets");
        intent = started(ChildProtectionTicketsDialog.class);
        Activity tickets = Robolectric.buildActivity(ChildProtectionTicketsDialog.class, intent).setup().get();
        tickets.findViewById(R.id.buttonShare).performClick();
        // Share starts a chooser whose inner intent carries the first ticket as its text.
        Intent chooser = shadowOf(tickets).getNextStartedActivity();
        assertEquals("123456", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tickets = Robolectric.buildActivity(ChildProtectionTicketsDialog.class, intent).setup().get();
        ((ListView) tickets.findViewById(R.id.listView)).setItemChecked(2, true);
        // A fresh dialog with the third ticket checked copies 345678 to the clipboard.
        tickets.findViewById(R.id.buttonCopy).performClick();
        assertEquals("345678", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void olderFirmwareExtendsByTicketAndReadsTheOldPages() throws Exception {
        // On 06.92 the device dialog hides Lock and extends the online time with a ticket; the
        // served redemption page answers with a success text.
        firmware("06.92");
        write("tools/kids_not_allowed.lua", "<p>Das Ticket wurde erfolgreich eingelöst.</p>");
        ChildProtection tab = refreshedTab(10);
        click(tab, "Laptop-Max");
        Intent intent = started(ChildProtectionDeviceDialog.class);
        Activity dialog = Robolectric.buildActivity(ChildProtectionDeviceDialog.class, intent).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLock).getVisibility());
        long refreshed = SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshchildprotection", 0L);
        // Extend looks the device up on the netDev page, then posts its home network account and
        // the first ticket to the redemption page.
        dialog.findViewById(R.id.buttonExtend).performClick();
        // the device is found in the home network, the first ticket is redeemed, the list read back
        assertTrue(runUntil(() -> requested("POST /tools/kids_not_allowed.lua", "account=landeviceUID-", "ticket=123456", "edit=")));
        assertTrue(requested("POST /data.lua", "page=netDev"));
        assertTrue(runUntil(() -> "Online time extended".equals(ShadowToast.getTextOfLatestToast())
                && SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshchildprotection", 0L) > refreshed));

        // below 06.50 the lists are two pages of their own, the device rows in the older form
        firmware("06.20");
        Settings.readBoxInfo(app, 0, null);
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", "").contains("154.06.20")));
        write("internet/kids_userlist.lua", "<table id=\"uiList\"><tr><td class=\"name\">Tablet</td>"
                + "<td datalabel=\"Internetnutzung\">verbleibend 1 Std.</td><td datalabel=\"Onlinezeit heute\"><span title=\"verlängert, noch 10 Min\"></span></td>"
                + "<td datalabel=\"Zugangsprofil\"><select name=\"profile:landevice7\"><option value=\"filtprof1\">Standard</option></select></td></tr></table>");
        write("internet/kids_profilelist.lua", "<table id=\"uiProfileList\"><tr><td class=\"name\">Standard</td><td>unbegrenzt</td><td>nein</td><td>—</td><td></td>"
                + "<td><button name=\"edit\" value=\"filtprof1\"></button></td></tr></table>");
        tab.refresh(0);
        assertTrue(runUntil(() -> tab.getListAdapter().getCount() == 5));
        List<String> rows = Tabs.rows(tab);
        assertEquals("Tablet | Usage: verbleibend 1 Std. Access profile: Standard | verlängert, noch 10 Min", rows.get(0));
        // The expected weight, traced: (47 - 10) * 100 / 47 ≈ 78.72, compared within 0.01.
        assertEquals((47 - 10) * 100f / 47, ((LinearLayout.LayoutParams) row(tab, "Tablet").findViewById(R.id.barOnlineLeft).getLayoutParams()).weight, 0.01f);
        // The old pages are fetched with GET rather than through the data.lua POST.
        assertTrue(requested("GET /internet/kids_userlist.lua") && requested("GET /internet/kids_profilelist.lua"));
    }
}
