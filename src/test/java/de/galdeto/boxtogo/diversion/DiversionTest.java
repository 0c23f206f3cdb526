/*
 * Drives the Diversion tab of Main against a router serving a per-test copy of the sample data.
 * The tests check the rows the tab shows, the dialogs it opens and the form posts it sends.
 * Because routerData keeps that copy in data, replace and direct file writes can change what the
 * router answers next in the middle of a test. This is how a test simulates the box taking a
 * change before the tab reads the rules back. The last test calls the static parser directly on
 * page text in the legacy script form, the Lua form and unrelated pages.
 */
package de.galdeto.boxtogo.diversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.integration.ContactDialog;
import de.galdeto.boxtogo.main.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call diversions: the tab's refresh in each page form the parser reads, changing the type, changing the target. */
public class DiversionTest extends JobTestBase {


    /**
     * Stores the copied sample directory in the inherited data field, so edits made during a test
     * reach the files the router serves.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    @Test
    public void refreshListsTheRulesAndChangingTheTypeSendsAllRulesThenReadsThemBack() throws Exception {
        Main main = startMain();
        Diversion tab = Screen.showTab(main, 1, Diversion.class);
        tab.onRefresh();

        // Refresh completes asynchronously, so runUntil polls until all three rules are listed;
        // each row reads name, target, then state.
        assertTrue(runUntil(() -> Screen.rows(main).size() == 3));
        assertEquals("Anrufe an 987654 | Target: 01701234567 Time-controlled | Delayed", Screen.rows(main).get(0));
        assertEquals("Anrufe von 0891234567 | Target: Anrufbeantworter | Inactive", Screen.rows(main).get(1));
        assertTrue(Screen.rows(main).get(2).startsWith("Mobilteil 1 | Target:"));

        // the box takes the change: its next answer has the rule off
        replace("data.lua/page=callRedi.json", "\"idx\":1,\"type\":\"rul\",\"active\":true", "\"idx\":1,\"type\":\"rul\",\"active\":false");
        // Clicking the first row opens a choice dialog; item 5 is the choice after which the row
        // ends in "| Off".
        Screen.click(main, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(5);

        assertTrue(runUntil(() -> Screen.rows(main).get(0).endsWith("| Off")));
        // The change first posts the rule's edit page with its current target, caller and mode. It
        // then posts the whole callRedi list with every rule's checkbox field, including rul_1,
        // rub_2 and port_1, plus the time-control fields and timer items.
        assertTrue(requested("POST /data.lua", "page=rul_edit", "uid=rul_1", "mode=call_to", "num_dest=01701234567", "caller_id=987654", "kind_msn=NOW"));
        assertTrue(requested("POST /data.lua", "setRufActive=rul_1", "ruf_value=0", "page=callRedi", "rul_1=0", "rub_2=0", "port_1=0",
                "ctrl_cbox_rul_1=on", "uiTimeControlCheck=on", "timer_item_0=0800%3B1%3B2", "timer_item_1=1730%3B0%3B2"));
        // Two list reads: the first refresh and the read-back after the change.
        assertEquals(2, router.requests().stream().filter(l -> l.startsWith("POST /data.lua page=callRedi&sid=")).count());
        // The stored entry is updated from the read-back, which the edited JSON made inactive.
        assertFalse(((DiversionMsnEntry) MiscDatabase.getInstance().queryDiversion(app.getContentResolver(), 0).get(0)).isActive());
    }

    @Test
    public void changeTargetIsClosedInTheFreeEditionAndBehindTheGateSendsTheChosenNumber() throws Exception {
        Main main = startMain();
        Diversion tab = Screen.showTab(main, 1, Diversion.class);
        tab.onRefresh();
        assertTrue(runUntil(() -> Screen.rows(main).size() == 3));

        Screen.click(main, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the free edition the target dialog's positive and neutral buttons are disabled, so
        // the change cannot start from the dialog.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        dialog.dismiss();

        // behind the gate: the dialog's button handler of the full edition
        DiversionEntry entry = MiscDatabase.getInstance().queryDiversion(app.getContentResolver(), 0).get(1);
        // The private handler is reached by reflection, so renaming dialogChangeTarget or changing
        // its parameter type breaks this lookup with NoSuchMethodException.
        Method changeTarget = Diversion.class.getDeclaredMethod("dialogChangeTarget", DiversionEntry.class);
        changeTarget.setAccessible(true);
        changeTarget.invoke(tab, entry);
        // The handler starts ContactDialog with the entry's current target, 600, as the
        // phonenumber extra.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDialog.class.getName(), request.getComponent().getClassName());
        assertEquals("600", request.getStringExtra("phonenumber"));

        ContactDialog contacts = Robolectric.buildActivity(ContactDialog.class, request).setup().get();
        ((EditText) contacts.findViewById(R.id.editTextPhonenumber)).setText("030 98765-43");
        contacts.findViewById(R.id.imageButtonCall).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        // The router's answer is edited before the result is delivered, so the read-back after the
        // post already shows the new target.
        replace("data.lua/page=callRedi.json", "\"to\":\"Anrufbeantworter\",\"num_dest\":\"600\"", "\"to\":\"0309876543\",\"num_dest\":\"0309876543\"");
        // Delivering the result to Main triggers the post; its num_dest 0309876543 shows the space
        // and dash removed from "030 98765-43".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());

        assertTrue(runUntil(() -> requested("POST /data.lua", "page=rul_edit", "uid=rub_2", "destination=phone", "num_dest=0309876543", "caller_id=0891234567")));
        assertTrue(runUntil(() -> Screen.rows(main).get(1).equals("Anrufe von 0891234567 | Target: 0309876543 | Inactive")));
        assertEquals(2, router.requests().stream().filter(l -> l.startsWith("POST /data.lua page=callRedi&sid=")).count());
    }

    @Test
    public void olderFirmwareReadsTheRuleListPageReportsItsAbsenceAndWritesThroughTheListPage() throws Exception {
        // Lowering the version string makes the tab use the fon_num pages instead of data.lua.
        replace("jason_boxinfo.xml", "154.07.57", "154.06.50");
        Main main = startMain();
        Diversion tab = Screen.showTab(main, 1, Diversion.class);

        tab.onRefresh();
        // The sample data has no fon_num/rul_list.lua, so the router answers 404, and the tab
        // shows an error dialog whose text includes that code.
        assertTrue(runUntil(() -> requested("GET /fon_num/rul_list.lua", "404") && ShadowDialog.getLatestDialog() != null));
        assertTrue(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("404"));
        ShadowDialog.getLatestDialog().dismiss();

        // Writing a minimal list page, with one rul entry, one time period and the matching
        // checkboxes, lets the next refresh succeed.
        Files.createDirectories(data.resolve("fon_num"));
        Files.write(data.resolve("fon_num/rul_list.lua"), ("<script>\nvar g_RulList=[{\"idx\":\"1\",\"type\":\"rul\",\"comment\":\"\",\"active\":\"1\",\"portname\":\"\","
                + "\"uid\":\"rul_1\",\"name\":\"\",\"displaytxt\":\"987654\",\"caller_id\":\"987654\",\"num_out\":\"987654\",\"num_dest\":\"01701234567\",\"action\":\"0\"}];\n"
                + "var gTimeData =[new Period(new Moment(1,8,0), new Moment(1,17,30))];\n</script>\n"
                + "<input type=\"checkbox\" id=\"uiTimeControlCheck\" name=\"time_control\" checked=\"checked\">\n"
                + "<table><tr><td><input type=\"checkbox\" name=\"rul_1\" checked></td><td datalabel=\"Anrufe\"><span title=\"an 987654\">Anrufe an 987654</span></td>"
                + "<td datalabel=\"Zielrufnummer\"><span title=\"01701234567\">01701234567</span></td>"
                + "<td><input type=\"checkbox\" id=\"uiView_time_rul_1\" checked></td></tr></table>\n").getBytes(StandardCharsets.UTF_8));
        tab.onRefresh();
        assertTrue(runUntil(() -> Screen.rows(main).size() == 1));
        assertEquals("Anrufe an 987654 | Target: 01701234567 Time-controlled | Immediately", Screen.rows(main).get(0));

        Screen.click(main, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // With this firmware the change posts the timer items and rule checkbox to rul_list.lua
        // and the rule's type to rul_edit.lua.
        assertTrue(runUntil(() -> requested("POST /fon_num/rul_list.lua", "timer_item_0=0800%3B1%3B2", "timer_item_1=1730%3B0%3B2", "ctrl_cbox_rul_1=on")));
        assertTrue(requested("POST /fon_num/rul_edit.lua", "uid=rul_1", "type_diversion=0"));
        // No request carries the rul_1 checkbox field or uiTimeControlCheck, which the data.lua
        // form in the first test does send.
        assertFalse(router.requests().stream().anyMatch(l -> l.matches(".*[ &]rul_1=.*") || l.contains("uiTimeControlCheck")));
        // Three GETs of the list page: the failed refresh, the second refresh and the read-back
        // after the change.
        assertTrue(runUntil(() -> router.requests().stream().filter(l -> l.startsWith("GET /fon_num/rul_list.lua")).count() == 3));
    }

    @Test
    public void parserReadsTheLegacyScriptAndLuaFormsWithTheirNamesAndNothingFromOtherPages() {
        DiversionArray script = Diversion.parseDiversion(app, "var g_msn0 = \"987654\";\nvar g_Pots = \"5551234\";\n"
                + "function GetFonName(id) {\nswitch (id) {\ncase \"1\":\nname = \"Flur\";\nbreak;\n}\n}\n"
                + "<script type=\"text/javascript\">document.write(TrNs(\"1\", \"01701234567\", \"2\", \"POTS\"));</script>\n"
                + "<script type=\"text/javascript\">document.write(TrRul(\"Diversity0\", \"0\", \"\", \"01709999999\", \"1\"));</script>\n"
                + "<input type=\"hidden\" name=\"telcfg:settings/Diversity0/Active\" value=\"0\" id=\"uiPostActivDiversity0\">\n"
                + "<script type=\"text/javascript\">document.write(TrRub(\"0\", \"*\", \"\", \"600\", \"1\"));</script>\n"
                + "<input type=\"hidden\" name=\"telcfg:settings/CallerIDActions0/Active\" value=\"1\" id=\"uiPostActivRub0\">\n"
                + "case \"600\":\nstr = \"\";\nif (str == \"\")\nstr = \"Anrufbeantworter 1\"; break;\n");
        // TrNs, TrRul and TrRub each yield one entry. The fon entry's name Flur comes from
        // GetFonName's case "1", and each rule's active flag comes from its hidden Active input.
        assertEquals(3, script.size());
        assertEquals("Flur \u2192 01701234567", script.get(0).getDisplayName());
        assertEquals(2, ((DiversionFonEntry) script.get(0)).getMode());
        assertEquals("987654 \u2192 01709999999", script.get(1).getDisplayName());
        assertFalse(((DiversionMsnEntry) script.get(1)).isActive());
        // The caller "*" is shown as "All calls", and target 600 takes its name from the case
        // "600" block.
        assertEquals("All calls \u2192 Anrufbeantworter 1", script.get(2).getDisplayName());
        assertTrue(((DiversionRubEntry) script.get(2)).isActive());

        DiversionArray lua = Diversion.parseDiversion(app, "[\"telcfg:settings/MSN/MSN0\"] = \"987654\",\n[\"telcfg:settings/MSN/MSN1\"] = \"987655\",\n"
                + "[\"telcfg:settings/MSN/Name1\"] = \"Wohnzimmer\",\n[\"tam:settings/TAM0/Name\"] = \"Anrufbeantworter\",\n"
                + "{ \"idx\": 1, \"type\": \"port\", \"num_dest\": \"01701234567\", \"action\": \"1\", \"num_out\": \"POTS\", \"active\": true, \"caller_id\": \"\" },\n"
                + "{ \"idx\": 2, \"type\": \"rul\", \"num_dest\": \"600\", \"action\": \"3\", \"num_out\": \"0\", \"active\": true, \"caller_id\": \"1\" },\n"
                + "{ \"idx\": 3, \"type\": \"rub\", \"num_dest\": \"01701234567\", \"action\": \"1\", \"num_out\": \"\", \"active\": false, \"caller_id\": \"#0891234567\" },\n"
                + "{ \"idx\": 4, \"type\": \"rub\", \"num_dest\": \"\", \"action\": \"1\", \"num_out\": \"\", \"active\": true, \"caller_id\": \"030\" },\n");
        // Four entries are given but only three are listed: the fourth, whose num_dest is empty,
        // is left out.
        assertEquals(3, lua.size());
        assertEquals("Wohnzimmer \u2192 01701234567", lua.get(0).getDisplayName());
        // Caller id "1" is shown as MSN1's number 987655, and target 600 takes the TAM0 name.
        assertEquals("987655 \u2192 Anrufbeantworter", lua.get(1).getDisplayName());
        assertEquals(3, ((DiversionMsnEntry) lua.get(1)).getAction());
        // The caller id "#0891234567" is shown as an unknown-caller rule for 0891234567.
        assertEquals("Unknown caller to 0891234567 \u2192 01701234567", lua.get(2).getDisplayName());

        // A login page and a callRedi answer with empty data both parse to an empty list.
        assertTrue(Diversion.parseDiversion(app, "<html>Anmeldung</html>").isEmpty());
        assertTrue(Diversion.parseDiversion(app, "{\"pid\":\"callRedi\",\"data\":{}}").isEmpty());
    }

    /**
     * Replaces every occurrence in the served file as UTF-8, and first asserts the text is there,
     * so a pattern that no longer matches fails the test instead of leaving the file unchanged.
     */
    private void replace(String file, String from, String to) throws Exception {
        Path path = data.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
