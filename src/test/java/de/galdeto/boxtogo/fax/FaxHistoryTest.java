/*
 * Tests the fax history opened from SendFax's menu, using sample router data for box 0. The
 * RecyclerView is laid out with Screen.layout before its rows are read, and again after the filter
 * changes the adapter. The main test opens the second fax, which downloads its PDF and marks it as
 * seen, and then shares it. It turns off sent faxes in the filter and deletes the one fax that
 * stays, which removes the local PDF as well. A second test checks how FaxPageList parses an empty
 * list and an incomplete entry.
 */
package de.galdeto.boxtogo.fax;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.diversion.Screen;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The fax history that the send-fax screen opens: list, open, share, filter, delete. */
public class FaxHistoryTest extends JobTestBase {

    @Test
    public void historyListsTheFaxesAndOpensSharesFiltersAndDeletesThem() throws Exception {
        startMain();
        // SendFax needs the box model and firmware, so the test waits until box info for box 0 is
        // defined.
        assertTrue(runUntil(() -> !BoxInfo.isUndefined(app, 0)));
        SendFax sendFax = Robolectric.buildActivity(SendFax.class, new Intent(app, SendFax.class).putExtra("boxid", 0)).setup().get();
        shadowOf(sendFax).clickMenuItem(R.id.menuFaxHistory);
        FaxHistory screen = Robolectric.buildActivity(FaxHistory.class, shadowOf(sendFax).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The adapter is set once the history has loaded in the background.
        assertTrue(runUntil(() -> list.getAdapter() != null));
        FaxHistoryAdapter adapter = (FaxHistoryAdapter) list.getAdapter();
        // Robolectric does not lay out a RecyclerView's rows, so getChildAt would return null
        // without this step.
        Screen.layout(list);
        assertEquals(2, adapter.getItemCount());
        // The middle part, the date, is matched loosely. Row 0 is a 2-page fax and row 1 a 1-page
        // fax.
        assertTrue(Screen.text(list.getChildAt(0)).matches("Ben Muster \\| .* 987654 2 pages"));
        assertTrue(Screen.text(list.getChildAt(1)).matches("Praxis Muster \\| .* 987655 1 page"));

        // open: the PDF is fetched, marked as seen on the box and handed to a viewer
        list.getChildAt(1).performClick();
        // Opening row 1 posts lookAtFax for its faxID. The GET below fetches its file by its box
        // path.
        assertTrue(runUntil(() -> requested("POST /data.lua", "faxID=1736759400", "lookAtFax=", "page=faxOverview")));
        assertTrue(requested("GET /lua/photo.lua", "myfaxfile=%2Fdata%2Ffax%2F13.01.25_10.10_fax.pdf"));
        File pdf = adapter.get(1).getFile(app);
        assertEquals(Files.size(AppHost.ROUTER_DATA.resolve("lua/photo.lua/myfaxfile=13.01.25_10.10_fax.pdf")), pdf.length());
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(0, adapter.get(1).getUnread());

        list.getChildAt(1).findViewById(R.id.imageButtonShare).performClick();
        // Sharing starts a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(pdf.getName()));

        // filter: without sent faxes only the received one stays
        screen.findViewById(R.id.floatingActionButton).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(4, choices.getAdapter().getCount());
        // Entry 1 of the four filter choices switches sent faxes off. This is stored as false
        // under faxHistoryFilter_7 and leaves one fax.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, choices.getItemIdAtPosition(1));
        assertEquals(false, Settings.getPreference(app, 0, "faxHistoryFilter_7", true));
        assertEquals(1, adapter.getItemCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The filter changed the adapter, so the rows are laid out again before row 0 is used.
        Screen.layout(list);

        // The remaining row is the fax opened above (same faxID 1736759400), so deleting it also
        // has to remove its downloaded PDF.
        list.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> adapter.getItemCount() == 0));
        assertTrue(requested("POST /data.lua", "delete=", "faxID=1736759400", "page=faxOverview"));
        assertTrue(!pdf.exists());
    }

    @Test
    public void listParserTakesAnEmptyDataListAndRefusesEntriesWithoutTheirFields() throws Exception {
        // A data array instead of an object means there are no faxes: the list is empty and
        // nothing is thrown.
        assertTrue(new FaxPageList("{\"pid\":\"faxOverview\",\"data\":[]}").isEmpty());
        assertEquals(0, new FaxPageList("{\"data\":{\"faxList\":{\"faxList\":[]}}}").size());
        try {
            // An entry with only path and sent is refused with JSONException rather than being
            // kept half-filled.
            new FaxPageList("{\"data\":{\"faxList\":{\"faxList\":[{\"path\":\"/x.lua?a=1\",\"sent\":0}]}}}");
            fail();
        } catch (JSONException expected) {
            // date_time and the other fields are missing
        }
    }
}
