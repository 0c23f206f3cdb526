/*
 * Tests the answering-machine tab. Its refresh reads the machines either over TR-064 SOAP calls
 * or, for an older firmware, from the tam_list.lua page, and its context menu changes settings by
 * posting to tam_edit.lua. routerData gives each test a writable copy of the sample router data,
 * so a test can rewrite a file with write before or between requests to change what the box
 * answers next. The context-menu helpers build MenuItem and ContextMenuInfo objects bound to row 0
 * and hand them to the fragment directly. Mailbox.parse is also tested on its own against
 * hidden-input HTML.
 */
package de.galdeto.boxtogo.mailbox;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.diversion.Screen;
import de.galdeto.boxtogo.main.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering machines: the tab's refresh over TR-064 and over the list page, switching, mode, ring count, record length, clearing. */
public class MailboxTest extends JobTestBase {

    // Mailbox's context menu: group and item ids
    private static final int GROUP = 2;
    /**
     * These must stay equal to the item ids Mailbox itself uses, since onContextItemSelected is
     * called with them.
     */
    private static final int MODE = 4;
    private static final int RING_COUNT = 5;
    private static final int RECORD_LENGTH = 6;
    private static final int CLEAR_ALL = 7;

    /**
     * A Lua-table answer with two machines: TAM0 is named and active, and TAM1 is unnamed and
     * inactive. Only the named machine appears as a row below.
     */
    private static final String TAM_LIST = "[\"tam:settings/TAM/list(Active,Display,Mode,Name,PIN,RecordLength,RingCount)\"] = {\n"
            + "[1] = {\n[\"Active\"] = \"1\",\n[\"Display\"] = \"1\",\n[\"Mode\"] = \"1\",\n[\"Name\"] = \"Anrufbeantworter\",\n[\"PIN\"] = \"1234\",\n"
            + "[\"RecordLength\"] = \"60\",\n[\"RingCount\"] = \"15\",\n[\"_node\"] = \"TAM0\"\n},\n"
            + "[2] = {\n[\"Active\"] = \"0\",\n[\"Display\"] = \"0\",\n[\"Mode\"] = \"1\",\n[\"Name\"] = \"\",\n[\"PIN\"] = \"0000\",\n"
            + "[\"RecordLength\"] = \"60\",\n[\"RingCount\"] = \"15\",\n[\"_node\"] = \"TAM1\"\n}\n}\n";


    @Override
    protected Path routerData() throws java.io.IOException {
        // Also assigns the copy to data, which read and write use, so the edits touch only this
        // test's copy.
        return data = copyOfSampleData();
    }

    @Test
    public void refreshReadsTheMachinesOverTr064AndATapSwitchesOneOffAndReadsItBack() throws Exception {
        Main main = startMain();
        // Tab index 2 is the Mailbox fragment. onRefresh is called directly rather than through a
        // swipe.
        Mailbox tab = Screen.showTab(main, 2, Mailbox.class);
        tab.onRefresh();

        assertTrue(runUntil(() -> Screen.rows(main).size() == 1));
        assertEquals("Anrufbeantworter | 987654 Answers after 20 seconds Plays an announcement", Screen.rows(main).get(0));
        assertTrue(checkbox(main).isChecked());
        // The refresh asks GetInfo up to index 4, where the box answers 500.
        assertTrue(requested("NewIndex=4 soap=GetInfo -> 500"));

        // the box takes the change: its next answer has the machine off
        write("upnp/control/x_tam/GetInfo/NewIndex=0.xml", read("upnp/control/x_tam/GetInfo/NewIndex=0.xml").replace("<NewEnable>1</NewEnable>", "<NewEnable>0</NewEnable>"));
        // Tapping row 0 toggles the switch of machine 0.
        tapOn(Screen.list(main), checkbox(main));

        assertTrue(runUntil(() -> !checkbox(main).isChecked()));
        // Switching off sends SetEnable with NewEnable=0 and also a POST to tam_list.lua. Two
        // GetInfo calls for index 0 cover the refresh and the read-back after the change.
        assertTrue(requested("NewEnable=0&NewIndex=0 soap=SetEnable -> 200"));
        assertTrue(requested("POST /fon_devices/tam_list.lua", "NewEnable=0"));
        assertEquals(2, router.requests().stream().filter(l -> l.contains("NewIndex=0 soap=GetInfo -> 200")).count());
        // The stored mailbox of box 0 is updated to inactive as well, not just the row.
        assertFalse(MiscDatabase.getInstance().queryMailbox(app.getContentResolver(), 0).get(0).isActive());
    }

    @Test
    public void olderFirmwareReadsTheListPageAndBehindTheGateSetsModeRingCountRecordLengthAndClearsAll() throws Exception {
        // Rewrites the box info to an older firmware version and changes one other value, so the
        // refresh takes the list-page path, as the GET assertion below checks.
        write("jason_boxinfo.xml", read("jason_boxinfo.xml").replace("154.07.57", "154.05.50").replace("108631", "25000"));
        write("fon_devices/tam_list.lua", TAM_LIST);
        // tam_edit.lua answers the same table but with Mode 0 for the named machine, so after the
        // mode change the row reads announcement only.
        write("fon_devices/tam_edit.lua", TAM_LIST.replace("[\"Mode\"] = \"1\",\n[\"Name\"] = \"Anrufbeantworter\"", "[\"Mode\"] = \"0\",\n[\"Name\"] = \"Anrufbeantworter\""));
        Main main = startMain();
        Mailbox tab = Screen.showTab(main, 2, Mailbox.class);
        tab.onRefresh();

        assertTrue(runUntil(() -> Screen.rows(main).size() == 1));
        // RecordLength 60 is shown as "1 minute" and RingCount 15 as "15 seconds".
        assertEquals("Anrufbeantworter | Mode: Announcement and recording Answer after: 15 seconds Recording length: 1 minute", Screen.rows(main).get(0));
        assertTrue(requested("GET /fon_devices/tam_list.lua"));

        // the free edition's context menu offers only switching
        List<Object> offered = new ArrayList<>();
        // A dynamic proxy implements ContextMenu. Each add call records its second argument, the
        // item id, and returns a RoboMenuItem, while every other method returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
            if (method.getName().equals("add")) {
                offered.add(args[1]);
                return new RoboMenuItem();
            }
            return null;
        });
        tab.onCreateContextMenu(menu, Screen.list(main), menuInfo(main));
        assertEquals(1, offered.size());

        tab.onContextItemSelected(contextItem(main, MODE));
        // Choice 0 posts Mode=0 together with the machine's Active and PIN values, which come from
        // the page that was read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(runUntil(() -> Screen.rows(main).get(0).contains("Mode: Announcement only")));
        assertTrue(requested("POST /fon_devices/tam_edit.lua", "tam%3Asettings%2FTAM0%2FMode=0", "tam%3Asettings%2FTAM0%2FActive=1", "tam%3Asettings%2FTAM0%2FPIN=1234"));

        tab.onContextItemSelected(contextItem(main, RING_COUNT));
        // Ring-count choice 2 posts RingCount=10, and record-length choice 4 posts
        // RecordLength=180.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(runUntil(() -> requested("POST /fon_devices/tam_edit.lua", "tam%3Asettings%2FTAM0%2FRingCount=10")));
        tab.onContextItemSelected(contextItem(main, RECORD_LENGTH));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertTrue(runUntil(() -> requested("POST /fon_devices/tam_edit.lua", "tam%3Asettings%2FTAM0%2FRecordLength=180")));

        // Clear-all posts delete_all to tam_list.lua for machine 0 and reports success with a
        // toast.
        tab.onContextItemSelected(contextItem(main, CLEAR_ALL));
        assertTrue(runUntil(() -> app.getString(R.string.clearallmessagesok).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(requested("POST /fon_devices/tam_list.lua", "delete_all=", "cur_tab=0", "TamNr=0"));
    }

    @Test
    public void pageParserReadsHiddenInputsAndSkipsUnnamedMachines() {
        // Six hidden inputs describe three machines. TAM1 has an empty name and is skipped, so two
        // remain, and the HTML entity in the first name is decoded.
        MailboxArray machines = Mailbox.parse(0, "<input type=\"hidden\" name=\"tam:settings/TAM0/Active\" value=\"1\" id=\"uiPostActiv0\">\n"
                + "<input type=\"hidden\" name=\"tam:settings/TAM0/Name\" value=\"B&#252;ro\" id=\"uiPostName0\">\n"
                + "<input type=\"hidden\" name=\"tam:settings/TAM1/Active\" value=\"0\" id=\"uiPostActiv1\">\n"
                + "<input type=\"hidden\" name=\"tam:settings/TAM1/Name\" value=\"\" id=\"uiPostName1\">\n"
                + "<input type=\"hidden\" name=\"tam:settings/TAM2/Active\" value=\"0\" id=\"uiPostActiv2\">\n"
                + "<input type=\"hidden\" name=\"tam:settings/TAM2/Name\" value=\"Privat\" id=\"uiPostName2\">\n");
        assertEquals(2, machines.size());
        assertEquals("B\u00fcro", machines.get(0).getName());
        assertTrue(machines.get(0).isActive());
        // The second machine keeps id 2 from its TAM2 node, not its position in the array.
        assertEquals(2, machines.get(1).getId());
        assertFalse(machines.get(1).isActive());

        // Both empty input and a page without any inputs give an empty array.
        assertTrue(Mailbox.parse(0, "").isEmpty());
        assertTrue(Mailbox.parse(0, "<html>Anmeldung</html>").isEmpty());
    }

    private static SwitchCompat checkbox(Main main) {
        // Fails unless the list already has a laid-out child at position 0.
        return Screen.list(main).getChildAt(0).findViewById(R.id.checkbox);
    }

    private static AdapterView.AdapterContextMenuInfo menuInfo(Main main) {
        // Context info for row 0 carrying the list's item id at that position.
        return new AdapterView.AdapterContextMenuInfo(Screen.list(main).getChildAt(0), 0, Screen.list(main).getItemIdAtPosition(0));
    }

    /** The row's context-menu item as the list hands it to the fragment. */
    private static MenuItem contextItem(Main main, int id) {
        AdapterView.AdapterContextMenuInfo info = menuInfo(main);
        // The anonymous subclass overrides getMenuInfo so the fragment can find the row from the
        // item.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // Gives the item the group id of Mailbox's context menu.
        item.setGroupId(GROUP);
        return item;
    }

    private String read(String file) throws Exception {
        // Reads a file from this test's copy as UTF-8. It is paired with write to patch a sample
        // answer.
        return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
    }

}
