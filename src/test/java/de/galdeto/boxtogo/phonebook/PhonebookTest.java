/*
 * Exercises the phonebook tab and its details screen against the recorded router. Books are listed
 * from the book list page, and each book in range is exported through firmwarecfg into the
 * phonebook content provider, which the list, search and sort then read. Changes go the other way:
 * a saved entry goes out as a SOAP call or a form post, and the book is read back afterwards.
 * moreBooks rewrites the copied router data before a test starts, and download fills the store
 * through ConnectionService without the tab on screen. startMain is overridden so every test waits
 * for the box info, because the firmware decides how the book list is read.
 */
package de.galdeto.boxtogo.phonebook;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phonebook tab, its details screen and changes on the router. */
public class PhonebookTest extends JobTestBase {


    /**
     * Each test class run works on its own copy of the sample data, so moreBooks and the deletes
     * below leave the sample untouched.
     */
    @Override
    protected Path routerData() throws IOException {
        return data = copyOfSampleData();
    }

    /** A second book (id 8, sent in ISO-8859-1) and one beyond the free edition's range (240), in the book list's script form. */
    private void moreBooks() throws IOException {
        // The script form lists the books as numbered assignments with an Id and a Name. Ids 0, 8
        // and 240 give one default book, one extra book and one book outside the range that is
        // read.
        Files.writeString(data.resolve("fon_num/fonbook_select.lua"), "<script>\n"
                + "gPhoneBooks.books[0] = {\nId: \"0\",\nName: \"Telefonbuch\"\n};\n"
                + "gPhoneBooks.books[1] = {\nId: \"8\",\nName: \"Privat\"\n};\n"
                + "gPhoneBooks.books[2] = {\nId: \"240\",\nName: \"Online\"\n};\n</script>\n");
        // The bytes are encoded in ISO-8859-1 to match the XML declaration, so the name with
        // umlauts only comes out right when the declared encoding is honoured. The second contact
        // has a tilde before its name and an internal short number.
        Files.write(data.resolve("cgi-bin/firmwarecfg/PhonebookId=8.bin"), ("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n<phonebooks><phonebook name=\"Privat\">"
                + "<contact><person><realName>Jürgen Groß</realName></person><telephony><number type=\"home\" id=\"0\">0301234</number></telephony><uniqueid>7</uniqueid></contact>"
                + "<contact><person><realName>~Intern</realName></person><telephony><number type=\"work\" id=\"0\">**610</number></telephony><uniqueid>8</uniqueid></contact>"
                + "</phonebook></phonebooks>").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Selects the tab without smooth scrolling and idles the main looper, so the tab's fragment
     * exists before it is taken from the adapter at that position.
     */
    private Phonebook showTab(Main main) {
        Main.MyPagerAdapter tabs = (Main.MyPagerAdapter) main.getViewPager().getAdapter();
        int position = tabs.getPosition("phonebook");
        main.getViewPager().setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (Phonebook) tabs.instantiateItem(main.getViewPager(), position);
    }

    /** The rows the list shows: the title, and the summary where one is shown. */
    private static List<String> rows(Phonebook list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        // The null check gives an empty list before the first load. Each view is built with no
        // convertView, so rows never share a recycled view.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getListView());
            TextView summary = row.findViewById(R.id.summary);
            // A row reads as the title alone, or as the title, a space and the summary. A search
            // by number, for example, shows the name followed by the matching number.
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + (summary.getVisibility() == View.VISIBLE ? " " + summary.getText() : ""));
        }
        return rows;
    }

    /**
     * Counts stored entries matching the selection, where null matches every entry. The cursor is
     * closed by try-with-resources.
     */
    private int stored(String where) {
        try (Cursor c = app.getContentResolver().query(PhonebookEntry.PhonebookColumns.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Main as the launcher starts it, once it has read the box info: the firmware decides how the book list is read. */
    @Override
    protected Main startMain() {
        // runUntil throws a checked exception, so it is wrapped in an AssertionError to keep the
        // overridden signature free of throws.
        Main main = super.startMain();
        try {
            assertTrue(runUntil(() -> !BoxInfo.isUndefined(app, 0)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return main;
    }

    /** The phonebook downloaded as the tab's refresh does it, without the tab on screen. */
    private void download() throws Exception {
        // Uses the same extras as a manual refresh of the tab for box 0, so the service takes the
        // path the tab's refresh would.
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "phonebook").putExtra("boxid", 0).putExtra("manual", true));
        // Done means three things: the export of book 0 was requested, at least five entries are
        // stored, and the refresh time is set.
        assertTrue(runUntil(() -> requested("PhonebookId=0") && stored(null) >= 5
                && SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastrefreshphonebook", 0L) > 0));
    }

    /**
     * The details screen holds its list in a fragment. The tests reach it by its container id to
     * read the rows and click them.
     */
    private static PhonebookDetails details(PhonebookDetailsActivity activity) {
        return (PhonebookDetails) activity.getSupportFragmentManager().findFragmentById(R.id.phonebookDetailsFragment);
    }

    /**
     * The first title is the entry's name, followed by its numbers and mail address in the order
     * the details list shows them.
     */
    private static List<String> titles(PhonebookDetails details) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < details.getListAdapter().getCount(); i++) {
            titles.add(((PhonebookDetailsEntry) details.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void downloadShowsTheRouterPhonebookAndSearchesAndSorts() throws Exception {
        Phonebook tab = showTab(startMain());
        tab.onRefresh();

        // The four entries of book 0, in the default order by first name.
        assertTrue(runUntil(() -> rows(tab).equals(List.of("Anna Beispiel", "Ben Muster", "Carl Adler", "Praxis Dr. Weber"))));
        assertTrue(requested("GET /fon_num/fonbook_select.lua"));
        // The export post names the book by both its id and its name.
        assertTrue(requested("POST /cgi-bin/firmwarecfg", "PhonebookId=0&PhonebookExportName=Telefonbuch&PhonebookExport="));

        // A number search shows the matching number as the row's summary. The lower case name
        // search below shows that matching ignores case.
        tab.onQueryTextChange("0176");
        assertTrue(runUntil(() -> rows(tab).equals(List.of("Anna Beispiel 01761234567"))));
        tab.onQueryTextChange("weber");
        assertTrue(runUntil(() -> rows(tab).equals(List.of("Praxis Dr. Weber"))));
        // The query is cleared before sorting, so the sorted result covers all four entries.
        tab.onQueryTextChange("");
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menuSort));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Phonebook.SORT_BY_LAST_NAME);
        // Sorting by last name also changes how rows read, to last name, a comma, then the rest of
        // the name.
        assertTrue(runUntil(() -> rows(tab).equals(List.of("Adler, Carl", "Beispiel, Anna", "Muster, Ben", "Weber, Praxis Dr."))));
    }

    @Test
    public void everyBookInTheFreeRangeIsReadAndBooksGoneFromTheRouterAreDropped() throws Exception {
        moreBooks();
        Phonebook tab = showTab(startMain());
        tab.onRefresh();

        // Five rows: the four of book 0 plus one of the two contacts of book 8.
        assertTrue(runUntil(() -> rows(tab).size() == 5));
        assertTrue(rows(tab).contains("Jürgen Groß"));
        assertTrue(requested("POST /fon_num/fonbook_list.lua", "sync_fonbook=8"));
        assertTrue(requested("POST /cgi-bin/firmwarecfg", "PhonebookId=8&"));
        // Book 240 is listed but never exported, because it lies outside the range that is read.
        assertFalse(requested("PhonebookId=240"));
        // phonebookids keeps every book on the router with its name. phonebookorderedids numbers
        // only the books that were read, so 8 becomes 1.
        assertEquals(Map.of(0, "Telefonbuch", 8, "Privat", 240, "Online"), SettingsDatabase.getInstance().getIntegerStringMap(app.getContentResolver(), 0, "phonebookids", null));
        assertEquals(Map.of(0, "Telefonbuch", 1, "Privat"), SettingsDatabase.getInstance().getIntegerStringMap(app.getContentResolver(), 0, "phonebookorderedids", null));

        // what the full edition's filter dialog stores: the second book hidden
        Settings.setPreference(app, 0, Phonebook.PREF_PREFIX_FILTER + 8, false);
        // refreshCursor queries the store again with the filter applied, without downloading
        // anything, so hiding book 8 brings the list back to four rows.
        tab.refreshCursor();
        assertTrue(runUntil(() -> rows(tab).size() == 4));

        // With the original book list back, book 8 is gone from the router, and the next refresh
        // removes its stored entries.
        Files.copy(AppHost.ROUTER_DATA.resolve("fon_num/fonbook_select.lua"), data.resolve("fon_num/fonbook_select.lua"), StandardCopyOption.REPLACE_EXISTING);
        tab.onRefresh();
        assertTrue(runUntil(() -> stored("phonebookid=8") == 0));
    }

    @Test
    public void detailsShowTheEntryAndDialAndMail() throws Exception {
        // With both permissions granted, the call button starts ACTION_CALL directly instead of
        // asking for a permission first.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        Main main = startMain();
        Phonebook tab = showTab(main);
        tab.onRefresh();
        assertTrue(runUntil(() -> rows(tab).size() == 4));

        // The click starts the details screen for a result. The test builds that activity from the
        // started intent, since nothing else launches it.
        tab.onListItemClick(tab.getListView(), tab.getListAdapter().getView(0, null, tab.getListView()), 0, tab.getListAdapter().getItemId(0));
        PhonebookDetailsActivity activity = Robolectric.buildActivity(PhonebookDetailsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().visible().get();
        PhonebookDetails details = details(activity);
        assertEquals(List.of("Anna Beispiel", "030123456", "01761234567", "anna@example.org"), titles(details));
        assertEquals("Telefonbuch", activity.getSupportActionBar().getSubtitle().toString());

        // the first number's toolbar is open: call it
        ListAdapter rows = details.getListAdapter();
        // Row 1 is the first number. Its call button dials 030123456 as +4930123456: the leading 0
        // gives way to +49.
        rows.getView(1, null, details.getListView()).findViewById(R.id.actionButtonCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+4930123456", call.getData().getSchemeSpecificPart());

        View mail = rows.getView(3, null, details.getListView());
        // Clicking the mail row opens its toolbar, so its email button is present to be clicked.
        details.onListItemClick(details.getListView(), mail, 3, 3);
        mail.findViewById(R.id.actionButtonEmail).performClick();
        // The started activity carries the send intent in EXTRA_INTENT, the way a chooser does, so
        // the send intent is taken from there.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("anna@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void numberFromOutsideIsAddedToAnEntryAndANewEntryGoesToTheChosenBook() throws Exception {
        moreBooks();
        startMain();
        // Downloads first, so the books and entries are in the store before the list opens in add
        // mode.
        download();

        // as the calls list opens it for a caller
        PhonebookActivity outside = Robolectric.buildActivity(PhonebookActivity.class, new Intent(app, PhonebookActivity.class)
                .putExtra("mode", Phonebook.MODE_ADD).putExtra("boxid", 0).putExtra("name", "Ben").putExtra("phonenumber", "+4930999888")).setup().visible().get();
        Phonebook list = (Phonebook) outside.getSupportFragmentManager().findFragmentById(R.id.phonebookFragment);
        assertTrue(runUntil(() -> rows(list).size() == 5));
        int ben = rows(list).indexOf("Ben Muster");
        // In add mode, picking an entry opens its details with the caller's number already added.
        list.onListItemClick(list.getListView(), list.getListAdapter().getView(ben, null, list.getListView()), ben, list.getListAdapter().getItemId(ben));
        ShadowActivity.IntentForResult open = shadowOf(outside).getNextStartedActivityForResult();
        PhonebookDetailsActivity edit = Robolectric.buildActivity(PhonebookDetailsActivity.class, open.intent).setup().visible().get();
        // The new number comes first among the numbers, ahead of the entry's stored one.
        assertEquals(List.of("Ben Muster", "+4930999888", "01701234567"), titles(details(edit)).subList(0, 3));

        // Done sends the changed entry of book 0 with SetPhonebookEntry. The router answers 200 in
        // its log line.
        shadowOf(edit).clickMenuItem(R.id.menuDone);
        assertTrue(runUntil(edit::isFinishing));
        assertTrue(requested("NewPhonebookID=0&NewPhonebookEntryID=1&NewPhonebookEntryData=", "soap=SetPhonebookEntry -> 200"));
        // Robolectric does not deliver activity results by itself, so the edit screen's result is
        // handed to the list activity by hand.
        shadowOf(outside).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // read back from the router, then the caller gets the result
        assertTrue(runUntil(() -> router.requests().stream().filter(line -> line.contains("PhonebookId=0&")).count() == 2));
        assertTrue(outside.isFinishing());
        assertEquals("+4930999888", shadowOf(outside).getResultIntent().getStringExtra("phonenumber"));

        // a new entry: the user picks the second book, which is changed through its form
        PhonebookDetailsActivity add = Robolectric.buildActivity(PhonebookDetailsActivity.class, new Intent(app, PhonebookDetailsActivity.class)
                .putExtra("boxid", 0).putExtra("mode", Phonebook.MODE_ADD).putExtra("name", "Carla Neu").putExtra("phonenumber", "0307777")).setup().visible().get();
        // The dialog asks which book gets the new entry. Item 1 is the second book, router id 8.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(add).clickMenuItem(R.id.menuDone);
        assertTrue(runUntil(add::isFinishing));
        // For this book the entry goes out as a data.lua form post with bookid=8, not as a SOAP
        // call, and the number is sent with type mobile.
        assertTrue(requested("POST /data.lua", "entryname=Carla+Neu", "numbernew0=0307777", "numbertypenew0=mobile", "oldpage=%2Ffon_num%2Ffonbook_entry.lua", "bookid=8"));
    }

    @Test
    public void deleteOnTheRouterAndARefusedChangeShowsTheRoutersError() throws Exception {
        startMain();
        download();
        // Opens the details for stored row id 3 of book 0 directly, without going through the
        // list.
        PhonebookDetailsActivity view = Robolectric.buildActivity(PhonebookDetailsActivity.class, new Intent(app, PhonebookDetailsActivity.class)
                .putExtra("boxid", 0).putExtra("phonebookId", 0).putExtra("phonebookOrderedId", 0).putExtra("id", 3L)).setup().visible().get();
        assertEquals("Praxis Dr. Weber", titles(details(view)).get(0));

        // the full edition's remove item (the free edition shows its pro item in its place)
        shadowOf(view).clickMenuItem(R.id.menuRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(view::isFinishing));
        // The SOAP delete names the entry by the router's entry id 2, and the router answers 200.
        assertTrue(requested("NewPhonebookID=0&NewPhonebookEntryID=2 soap=DeletePhonebookEntry -> 200"));

        // Without its SOAP page file, the router cannot answer SetPhonebookEntry, so the next save
        // is refused.
        Files.delete(data.resolve("upnp/control/x_contact/SetPhonebookEntry.xml"));
        PhonebookDetailsActivity add = Robolectric.buildActivity(PhonebookDetailsActivity.class, new Intent(app, PhonebookDetailsActivity.class)
                .putExtra("boxid", 0).putExtra("mode", Phonebook.MODE_ADD).putExtra("name", "Carla Neu").putExtra("phonenumber", "0307777")).setup().visible().get();
        shadowOf(add).clickMenuItem(R.id.menuDone);
        // The dialog message starts with the edit error text followed by the router's answer. The
        // screen stays open, so the typed entry is kept.
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(app.getString(R.string.phonebookEditError))));
        assertFalse(add.isFinishing());
    }

    @Test
    public void exportWritesTheListAsXmlAndVcard() throws Exception {
        Phonebook tab = showTab(startMain());
        tab.onRefresh();
        assertTrue(runUntil(() -> rows(tab).size() == 4));

        // The file name comes from a string resource formatted with 0, and the export writes to
        // that file.
        File xml = Tools.appFilename(app, app.getString(R.string.exportFilenameXml, 0));
        // dialogExport(1) writes XML and dialogExport(3) writes vCard. Each then starts an
        // activity, which is taken off the queue so the next wait only sees the new one.
        tab.dialogExport(1);
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        shadowOf(app).getNextStartedActivity();
        String exported = Files.readString(xml.toPath());
        assertTrue(exported.contains("<realName>Anna Beispiel</realName>"));
        assertTrue(exported.contains("<number id=\"1\" type=\"mobile\">01761234567</number>"));
        assertTrue(exported.endsWith("</phonebook></phonebooks>"));

        File vcf = Tools.appFilename(app, app.getString(R.string.exportFilenameVcf, 0));
        tab.dialogExport(3);
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        // vCard lines end in CRLF. N holds the last name, a semicolon, then the first name.
        assertTrue(Files.readString(vcf.toPath()).contains("FN:Anna Beispiel\r\nN:Beispiel;Anna\r\nTEL;TYPE=home:030123456\r\nTEL;TYPE=mobile:01761234567\r\nEMAIL;TYPE=PREF,INTERNET:anna@example.org\r\n"));
    }
}
