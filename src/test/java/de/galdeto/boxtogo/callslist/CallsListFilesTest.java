/*
 * Takes one call list through its file actions. The voice message row downloads its recording and
 * offers a share, and the fax row downloads a PDF and opens a viewer. The clear dialog then
 * removes the local rows, the box's journal and both downloaded files. Downloads are checked
 * through the requests the box received and through the local paths stored with each entry.
 */
package de.galdeto.boxtogo.callslist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice message (play, share) and fax files from the row toolbar, clearing the list and the downloads. */
public class CallsListFilesTest extends CallsTestBase {

    @Test
    public void voiceMessagePlaysAndFaxOpensThenClearRemovesRowsJournalAndFiles() throws Exception {
        // Makes the shadow media player report a 5000 ms recording for any source, so playback of
        // the downloaded file can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        startAndRefresh(8);
        // The adapter's item ids key the stored entries, which loadEntry reads back below to check
        // the local download paths.
        long voiceMessage = calls().getListView().getAdapter().getItemId(3);
        long fax = calls().getListView().getAdapter().getItemId(4);

        tap(3, R.id.actionButtonMailbox);
        assertTrue(runUntil(() -> row(3).findViewById(R.id.layoutMailbox) != null));
        assertTrue(requested("GET /lua/photo.lua", "myabfile=%2Fdata%2Ftam%2Frec%2Frec.0.000"));
        String wav = CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), voiceMessage).getLocalPath();
        assertTrue(wav, wav.endsWith(".wav") && new File(wav).length() > 0);
        row(3).findViewById(R.id.actionButtonShare).performClick();
        // The started intent is a chooser; the share itself is its EXTRA_INTENT, which carries the
        // WAV stream and a text with the number in international form.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/wav", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("+49401234567"));
        row(3).findViewById(R.id.actionButtonCancel).performClick();

        tap(4, R.id.actionButtonFax);
        // The fax download runs in the background, so the test waits for its request before
        // settling and letting the viewer intent start.
        assertTrue(runUntil(() -> requested("GET /lua/photo.lua", "myfaxfile=%2Fdata%2Ffax%2F13.01.25_10.10_fax.pdf")));
        settle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), fax).getLocalPath().endsWith(".pdf"));

        // clear: the local rows, the box's journal and the downloaded wav and pdf files
        menu(R.id.menuClearlist, true);
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        // Checks four of the clear dialog's items and leaves item 2 unchecked, then confirms.
        for (int item : new int[] {0, 1, 3, 4}) {
            shadowOf(clear).clickOnItem(item);
        }
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The two files are the WAV and the PDF downloaded above.
        assertTrue(runUntil(() -> "2 downloaded files deleted".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(requested("POST /data.lua", "callstab=all", "clear=", "foncalls_list.lua"));
        assertTrue(runUntil(() -> rowCount() == 0));
        assertTrue(!new File(wav).exists());
        // After clearing, the stored calls list timestamp for box 0 is back to 0.
        assertEquals(0L, SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "callslisttimestamp", 0L));
    }
}
