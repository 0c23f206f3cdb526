/*
 * Tests VoiceMessagesActivity. openBehindTheGate first refreshes the calls list so the messages
 * can merge with it, then opens the activity with the extras the mailbox row passes and waits for
 * the adapter. Rows are driven by clicks, the overflow menu through the application's latest popup
 * window, and dialogs through ShadowAlertDialog. Playback needs ShadowMediaPlayer media info
 * registered for the file's FileProvider URI before the click, since Robolectric's player only
 * plays sources it has been told about. Speech to text is reached by reflection, and routerData
 * gives each test a writable copy of the sample data.
 */
package de.galdeto.boxtogo.mailbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.diversion.Screen;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice messages of an answering machine (VoiceMessagesActivity, which the mailbox row opens in the
 * full edition): the list merged with the calls list, play, share, mark, filter, call back, delete,
 * and speech to text.
 */
public class VoiceMessagesTest extends JobTestBase {

    @Override
    protected java.nio.file.Path routerData() throws java.io.IOException {
        // Writable copy assigned to data, because the last test rewrites tam/meta0.lua.xml.
        return data = copyOfSampleData();
    }

    @Test
    public void listMergedWithTheCallsListPlaysSharesMarksFiltersCallsBackAndDeletes() throws Exception {
        VoiceMessagesActivity screen = openBehindTheGate();
        RecyclerView list = screen.findViewById(R.id.list);
        VoiceMessagesAdapter adapter = (VoiceMessagesAdapter) list.getAdapter();
        // Two messages: row 0 is shown with a contact's name, and row 1 only by its number.
        assertEquals(2, adapter.getItemCount());
        assertTrue(Screen.text(list.getChildAt(0)).startsWith("Anna Beispiel | "));
        assertTrue(Screen.text(list.getChildAt(1)).contains("1234567"));
        // -1 marks a message with no matching calls-list entry. Row 1 is linked to an entry and
        // still new.
        assertEquals(-1, adapter.get(0).getCallsListId());
        assertTrue(adapter.get(1).getCallsListId() >= 0);
        assertTrue(adapter.get(1).is_new());

        // play: the recording is downloaded, then marked as heard on the box
        File file = adapter.get(1).getFile(app);
        // Registers one second of media for the file's URI so the shadow player can prepare it
        // once the click has downloaded the recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, FileProvider.getUriForFile(app, Main.AUTHORITY_FILE, file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(1).performClick();
        // Runs main-looper work queued within 600 ms of clock time before the box requests are
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(runUntil(() -> requested("soap=MarkMessage -> 200")));
        // The recording is fetched via photo.lua with its URL-encoded path, then marked read with
        // MarkMessage for message 0 of machine 0.
        assertTrue(requested("GET /lua/photo.lua", "myabfile=%2Fdata%2Ftam%2Frec%2Frec.0.000"));
        assertTrue(requested("NewMarkedAsRead=1", "NewMessageIndex=0", "NewIndex=0", "soap=MarkMessage"));
        // The stored file has the size of the sample wav, so the whole recording was written.
        assertEquals(Files.size(AppHost.ROUTER_DATA.resolve("lua/photo.lua/myabfile=rec.0.000.wav")), file.length());
        assertFalse(adapter.get(1).is_new());
        assertTrue(adapter.isPlaying());

        // share and mark as new from the row's menu, where speech to text is not offered
        assertFalse(popup(list, 1).contains(R.id.menuVoiceTranscript));
        // Share starts a chooser whose wrapped intent has type application/wav and the file's
        // content URI as its stream.
        clickPopupItem(R.id.menuShare);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/wav", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(file.getName()));
        // Reopens the row's menu for the second action.
        popup(list, 1);
        clickPopupItem(R.id.menuNew);
        // Marking the message as new sends MarkMessage with NewMarkedAsRead=0, and the row becomes
        // new again.
        assertTrue(runUntil(() -> requested("NewMarkedAsRead=0", "NewMessageIndex=0", "soap=MarkMessage -> 200") && adapter.get(1).is_new()));

        // filter: without new messages only Anna's stays
        screen.findViewById(R.id.floatingActionButton).performClick();
        // The first filter choice turns new messages off, stored per box as voiceMessagesFilter_0.
        // Toggling it again brings back both rows.
        toggleFirstChoice();
        assertFalse(Settings.getPreference(app, 0, "voiceMessagesFilter_0", true));
        assertEquals(1, adapter.getItemCount());
        toggleFirstChoice();
        assertEquals(2, adapter.getItemCount());
        // Lays the list out again so getChildAt returns rows after the filter change.
        Screen.layout(list);

        // call back
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        list.getChildAt(0).findViewById(R.id.imageButtonCall).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call-back intent's data ends with the caller's number.
        assertTrue(call.getDataString().endsWith("30123456"));

        // delete
        list.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> adapter.getItemCount() == 1));
        // DeleteMessage removes message index 1 of machine 0. The row left over has index 0.
        assertTrue(requested("NewIndex=0", "NewMessageIndex=1", "soap=DeleteMessage -> 200"));
        assertEquals(0, adapter.get(0).getIndex());
    }

    @Test
    public void speechToTextUploadsTheRecordingAndShowsAndStoresTheTranscript() throws Exception {
        // Starts the web services that the transcription request goes to.
        AppHost.startWebServices();
        VoiceMessagesActivity screen = openBehindTheGate();
        RecyclerView list = screen.findViewById(R.id.list);
        VoiceMessagesAdapter adapter = (VoiceMessagesAdapter) list.getAdapter();
        // The expected transcript is read from the sample web data and trimmed of surrounding
        // whitespace.
        String transcript = new String(Files.readAllBytes(AppHost.WEB_DATA.resolve("transcript.txt"))).trim();

        // behind the in-app subscription: what the screen's transcript item does for a subscriber
        Method convert = VoiceMessagesActivity.class.getDeclaredMethod("convertVoiceMessageToText", VoiceMessage.class);
        // setAccessible lets the reflective call reach the method regardless of its access
        // modifier.
        convert.setAccessible(true);
        convert.invoke(screen, adapter.get(1));

        // Waits until the transcript is set on the message, since the upload and the answer come
        // after the call returns.
        assertTrue(runUntil(() -> transcript.equals(adapter.get(1).getVoiceTranscript())));
        Screen.layout(list);
        assertTrue(Screen.text(list.getChildAt(1)).contains(transcript));
        // The refresh indicator is off once the transcript has arrived.
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertTrue(requested("GET /lua/photo.lua", "rec.0.000"));
        // The transcript is also stored on the linked calls-list entry, found through the
        // message's calls-list id.
        assertEquals(transcript, CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), 0, adapter.get(1).getCallsListId()).getVoiceTranscript());
    }

    @Test
    public void messagesOfTheSameMinuteKeepTheirOwnRecordings() throws Exception {
        // Rewrites one message's time in the metadata so both messages share the same minute.
        write("tam/meta0.lua.xml", new String(Files.readAllBytes(data.resolve("tam/meta0.lua.xml")), "UTF-8").replace("15.01.25 08:05", "13.01.25 16:22"));
        VoiceMessagesActivity screen = openBehindTheGate();
        RecyclerView list = screen.findViewById(R.id.list);
        VoiceMessagesAdapter adapter = (VoiceMessagesAdapter) list.getAdapter();
        // the message with index 0 first, so its recording is there when the other one is played
        for (int index = 0; index < 2; index++) {
            // Picks the row showing index 0 on the first pass and index 1 on the second, whatever
            // order the list has.
            int row = adapter.get(0).getIndex() == index ? 0 : 1;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, FileProvider.getUriForFile(app, Main.AUTHORITY_FILE, adapter.get(row).getFile(app))), new ShadowMediaPlayer.MediaInfo(1000, 0));
            list.getChildAt(row).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // With a condition that never holds, this runs pending work for the whole 1000 passed
            // to it before the next message is played.
            AppHost.run(app, 1000, () -> false);
        }
        // each one is fetched, none is played from the other's file
        assertTrue(runUntil(() -> requested("myabfile=%2Fdata%2Ftam%2Frec%2Frec.0.000") && requested("myabfile=%2Fdata%2Ftam%2Frec%2Frec.0.001")));
    }

    /** The calls list read first (so the messages merge with it), then the screen with the extras that the mailbox row passes. */
    private VoiceMessagesActivity openBehindTheGate() throws Exception {
        Main main = startMain();
        Screen.showTab(main, 0, CallsList.class).onRefresh();
        // Waits until the calls list shows 8 entries, the count of the sample data.
        assertTrue(runUntil(() -> Screen.list(main) != null && Screen.list(main).getAdapter().getCount() == 8));

        // Opens machine 0 of box 0.
        Intent intent = new Intent(app, VoiceMessagesActivity.class).putExtra("boxid", 0).putExtra("id", 0).putExtra("title", "Anrufbeantworter");
        VoiceMessagesActivity screen = Robolectric.buildActivity(VoiceMessagesActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The adapter is set only after the messages are loaded, so the test waits for it before
        // checking requests.
        assertTrue(runUntil(() -> list.getAdapter() != null));
        // The messages come from GetMessageList for machine 0 and from the meta0.lua page.
        assertTrue(requested("NewIndex=0 soap=GetMessageList -> 200") && requested("GET /tam/meta0.lua"));
        // Lays out the list so its rows exist as child views for the tests' clicks.
        Screen.layout(list);
        return screen;
    }

    /** Taps the first entry of the shown multiple-choice dialog. */
    static void toggleFirstChoice() {
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Passes a freshly built row view, because the dialog's list may have no laid-out
        // children.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, choices.getItemIdAtPosition(0));
    }

    /** Opens the row's overflow menu; returns the ids of the items it shows. */
    private static java.util.List<Integer> popup(RecyclerView list, int row) {
        // Clicks the row's overflow button, then idles so the popup window is shown before its
        // list is read.
        list.getChildAt(row).findViewById(R.id.imageButtonOverflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        ListView items = popupList();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The popup's adapter items are the menu's MenuItem objects, so their item ids are the
            // menu ids.
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    /**
     * Clicks the shown item with the given id, then runs the main looper. Throws AssertionError
     * when the menu does not show it.
     */
    private static void clickPopupItem(int id) {
        ListView items = popupList();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("menu item not shown: " + id);
    }

    private static ListView popupList() {
        // Uses the latest popup window of the application, so popup must have opened the menu
        // first.
        View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return findList(content);
    }

    /**
     * Depth-first search that returns the view itself or its first ListView descendant, or null
     * when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
