/*
 * Tests the dial actions of the first calls-list row once the list holds eight rows. It covers the
 * call button, the two buttons that lead to the pro dialog, and CallsList.dialogDial called
 * directly in phone, callthrough and dial-helper modes. dialed takes the next started activity,
 * requires ACTION_CALL and returns the dialled string. Each dial must therefore be checked before
 * the next activity start.
 */
package de.galdeto.boxtogo.callslist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dial from a row: the call button dials; anonymous, callthrough and the dial helper are pro
 * in the free edition, so they begin behind the gate where the row's code calls dialogDial.
 */
public class CallsListDialTest extends CallsTestBase {

    private String dialed() {
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    @Test
    public void rowDialsNormallyAnonymouslyThroughCallthroughAndTheDialHelper() throws Exception {
        startAndRefresh(8);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The first row's entry is loaded from the database by its adapter item id. It is then
        // changed in memory for the direct dialogDial calls below.
        CallsListEntry anna = CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), calls().getListView().getAdapter().getItemId(0));

        tap(0, R.id.actionButtonCall);
        assertEquals("+4930123456", dialed());
        tap(0, R.id.actionButtonDialhelper);
        assertProDialog();
        tap(0, R.id.actionButtonCallLock);
        assertProDialog();

        anna.setAnonymous(true);
        CallsList.dialogDial(main, 0, anna, IntegrationHelper.DIAL_MODE_PHONE, false);
        // Anonymous dialling puts #31# in front of the row's number, giving #31#+4930123456.
        assertEquals("#31#+4930123456", dialed());

        Settings.setPreference(app, 0, "callthroughnumber", "0307777");
        Settings.setPasswordPreference(app, 0, "callthroughpin", "1234");
        anna.setAnonymous(false);
        CallsList.dialogDial(main, 0, anna, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
        // Callthrough dials the access number, the PIN and the called number joined by commas,
        // which phone dialers treat as pauses. The number appears here as 030123456, not in the
        // +49 form the direct call used.
        assertEquals("0307777,1234,,030123456", dialed());

        // the dial helper: the phone that rings first is picked, the box dials, the user hangs up
        TreeMap<String, String> phones = new TreeMap<>();
        phones.put("1", "Mobilteil 1");
        // A single phone is stored under key 1, so the choice list has one item and the telDial
        // POST carries port=1.
        SettingsDatabase.getInstance().putStringStringMap(app.getContentResolver(), 0, "dialhelperphonedevices", phones);
        CallsList.dialogDial(main, 0, anna, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
        // Item 0 picks that phone. The box is then asked to dial with a GET carrying
        // dial=030123456, plus a POST that turns click-to-dial on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(runUntil(() -> requested("GET /fon_num/foncalls_list.lua", "dial=030123456")));
        assertTrue(requested("POST /data.lua", "clicktodial=on", "port=1", "page=telDial"));
        assertTrue(runUntil(() -> "Pick up Mobilteil 1 to start the call.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the waiting dialog must make the app send a hangup request.
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(runUntil(() -> requested("GET /fon_num/foncalls_list.lua", "hangup=")));
    }
}
