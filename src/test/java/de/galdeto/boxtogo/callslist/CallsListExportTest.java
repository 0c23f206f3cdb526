/*
 * Drives the calls list's row action mode from start to end. A long press on the first row starts
 * it, and its items clear the filter, select every row and start the export, which writes an XML
 * file off the main thread. The test polls that file and checks the share chooser and the written
 * calls. It then edits one name in the file and feeds the file back through the import picker,
 * expecting a toast and the changed name in the first row.
 */
package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export (the row action mode offers it) and import (behind the edition gate). */
public class CallsListExportTest extends CallsTestBase {

    /**
     * Runs an action mode item, then lets the main looper and the started services finish, so the
     * next assertion sees the item's effects.
     */
    private void actionModeItem(int itemId) throws Exception {
        actionModeItemUnsettled(itemId);
        settle();
    }

    /**
     * Reads the fragment's private actionMode field by reflection. If no action mode is active,
     * the field is null and calling getMenu on it throws a NullPointerException. Nothing is
     * settled here, so background work the item starts may still be running when this returns.
     */
    private void actionModeItemUnsettled(int itemId) throws Exception {
        Field field = CallsList.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(calls())).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void exportedListImportsBackAndPrints() throws Exception {
        startAndRefresh(8);
        ListView list = calls().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, list.getAdapter().getItemId(0));
        settle();
        actionModeItem(R.id.menuNoFilter);
        assertTrue(runUntil(() -> rowCount() == 8));
        actionModeItem(R.id.menuSelectAll);
        // The export thread reads the list's own cursor, which the menu refresh that the item
        // posts for 100 ms later moves on the main thread; as on a device, 8 rows are written first.
        actionModeItemUnsettled(R.id.menuExport);
        File export = Tools.appFilename(app, app.getString(R.string.exportFilenameXml, 0));
        // Polls every 50 ms, at most 600 times (about 30 s), until the file exists and contains
        // the closing root tag, which shows the export thread has finished writing.
        for (int i = 0; i < 600 && !(export.exists() && new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).contains("</root>")); i++) {
            Thread.sleep(50);
        }
        settle();

        assertTrue(runUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String xml = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        // Counts the opening Call tags. With a limit of -1, split keeps trailing empty parts, so a
        // text such as a<Call>b<Call> splits into 3 parts and yields 3 - 1 = 2.
        assertEquals(8, xml.split("<Call>", -1).length - 1);
        assertTrue(xml.contains("<Name>Anna Beispiel</Name>"));

        // the free edition's menu marks import pro; behind that gate it reads the file back
        menu(R.id.menuImport, false);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Files.write(export.toPath(), xml.replace("<Name>Anna Beispiel</Name>", "<Name>Anna B.</Name>").getBytes(StandardCharsets.UTF_8));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), runUntil(() -> "8 calls imported".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(runUntil(() -> rowCount() == 8 && rows().get(0).startsWith("Anna B. | 030-123456 Berlin")));
    }
}
