/*
 * Checks loading, editing and saving of wake-up calls against recorded router answers, for the
 * current JSON pages and for two older firmware forms. loadedDialog starts Main, waits for the
 * stored box info, sends the loadWakeUpCall action to ConnectionService and builds
 * WakeUpCallDialog from the intent that service starts. showAlarm and weekday reach the dialog's
 * alarm buttons and weekday boxes by their tags. Each test changes its copy of the sample data
 * before loading, then judges the save by the posted requests and by the MiscDatabase rows.
 */
package de.galdeto.boxtogo.wake_up_call;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.main.Tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wake-up calls (drawer item behind the edition gate): loaded into the dialog, edited, saved in the firmware's form. */
public class WakeUpCallTest extends JobTestBase {


    /**
     * Each test gets its own copy of the sample data, kept in data, so write and Files.delete
     * change answers for that test alone.
     */
    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }



    /** Main started; then, behind the gate, the service intent Main.wakeUpCall sends; returns the dialog it opens. */
    private Activity loadedDialog(int... ids) throws Exception {
        // The box info must be stored before the load action is sent; the ids pick which alarms
        // the service fetches.
        startMain();
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", null) != null));
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "loadWakeUpCall").putExtra("boxid", 0).putExtra("ids", ids));
        // The service answers by starting the dialog; the test checks its class and builds the
        // activity from that same intent.
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeUpCallDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WakeUpCallDialog.class, intent).setup().get();
    }

    /**
     * Switches the dialog to alarm id by an ACTION_UP touch on the button tagged with the id; the
     * dialog itself is cast to the touch listener.
     */
    private static void showAlarm(Activity dialog, int id) {
        View button = ((LinearLayout) dialog.findViewById(R.id.layoutButtons)).findViewWithTag(String.valueOf(id));
        // Down time and event time are both now; coordinates and meta state are 0.
        long now = SystemClock.uptimeMillis();
        ((View.OnTouchListener) dialog).onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Weekday boxes are tagged by index; the posted fields show 0 as Monday, 4 as Friday and 5 as
     * Saturday.
     */
    private static CheckBox weekday(Activity dialog, int day) {
        return ((LinearLayout) dialog.findViewById(R.id.layoutWeekdays)).findViewWithTag(String.valueOf(day));
    }

    @Test
    public void loadEditAndSave() throws Exception {
        // the third alarm has no phone chosen yet
        write("data.lua/page=alarm2.json", new String(Files.readAllBytes(data.resolve("data.lua/page=alarm2.json")), "UTF-8").replace("\"number\":\"1\"", "\"number\":\"\""));
        // Three ids lead to posts for page=alarm, alarm1 and alarm2; the first alarm fills the
        // dialog.
        Activity dialog = loadedDialog(0, 1, 2);
        assertTrue(requested("POST /data.lua", "page=alarm&") && requested("page=alarm1") && requested("page=alarm2"));
        TimePicker time = dialog.findViewById(R.id.timePicker);
        assertEquals("Aufstehen", ((EditText) dialog.findViewById(R.id.editTextName)).getText().toString());
        assertEquals(6, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxActive)).isChecked());
        assertEquals(R.id.radioButtonPerDay, ((RadioGroup) dialog.findViewById(R.id.radioGroupRepeat)).getCheckedRadioButtonId());
        assertTrue(weekday(dialog, 4).isChecked() && !weekday(dialog, 5).isChecked());
        assertEquals("Küche", ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem());
        // All three loaded alarms are stored for box 0.
        assertEquals(3, MiscDatabase.getInstance().queryWakeUpCalls(app.getContentResolver(), 0).size());

        // first alarm: 7:15, Saturday instead of Friday, the other phone; second alarm switched on
        time.setCurrentHour(7);
        time.setCurrentMinute(15);
        // Unchecking 4 and checking 5 moves the first alarm from Friday to Saturday; spinner index
        // 1 is posted later as device=2.
        weekday(dialog, 4).setChecked(false);
        weekday(dialog, 5).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        // Switching to alarm 1 keeps the first alarm's edits; alarm 1, posted later as daily,
        // shows its weekday boxes disabled.
        showAlarm(dialog, 1);
        assertEquals("Wochenende", ((EditText) dialog.findViewById(R.id.editTextName)).getText().toString());
        assertFalse(weekday(dialog, 0).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkBoxActive)).setChecked(true);
        // the third alarm is shown and saved too: it keeps having no phone
        showAlarm(dialog, 2);
        // With no phone chosen the spinner is hidden for the third alarm.
        assertEquals(View.GONE, dialog.findViewById(R.id.spinner).getVisibility());
        // One Ok posts every loaded alarm, one request per page.
        dialog.findViewById(R.id.buttonOk).performClick();

        // Hour and minute go out with two digits (7 → 07, 15 → 15); per_day comes with a 1 or 0
        // for each weekday, and apply= has an empty value.
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=alarm&", "active=1", "hour=07", "minutes=15", "name=Aufstehen", "device=2",
                "optionRepeat=per_day", "mon=1", "fri=0", "sat=1", "sun=0", "apply=")));
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=alarm1", "active=1", "hour=09", "optionRepeat=daily")));
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=alarm2", "active=0", "optionRepeat=only_once")));
        // The third alarm still has no phone, so no device=2 goes with it.
        assertFalse(requested("page=alarm2", "device=2"));
        // stored as saved
        assertTrue(runUntil(() -> {
            // The first stored row must show the save: 7:15, device "2" and Saturday (index 5)
            // set.
            WakeUpCallEntry first = MiscDatabase.getInstance().queryWakeUpCalls(app.getContentResolver(), 0).get(0);
            return first.getHour() == 7 && first.getMinute() == 15 && "2".equals(first.getDevice()) && first.getWeekdays()[5];
        }));
    }

    @Test
    public void olderFirmwareFormsAndAnEmptyAnswer() throws Exception {
        // 06.83 to 06.98: the page as a form, saved with the German weekday fields
        firmware("06.84");
        for (String page : new String[]{"alarm", "alarm1", "alarm2"}) {
            Files.delete(data.resolve("data.lua/page=" + page + ".json"));
        }
        // The form checks the active box, selects device 2, picks per_day and checks Monday and
        // Wednesday but not Tuesday.
        write("data.lua/page=alarm.html", "<input type=\"checkbox\" id=\"uiViewActive\" name=\"active\" checked=\"checked\">\n"
                + "<input type=\"text\" id=\"uiViewHour\" name=\"hour\" value=\"05\">\n<input type=\"text\" id=\"uiViewMin\" name=\"minutes\" value=\"45\">\n"
                + "<select id=\"uiViewDevice\" name=\"device\"><option value=\"1\">Küche</option><option value=\"2\" selected>Flur</option></select>\n"
                + "<input type=\"text\" id=\"uiViewName\" name=\"name\" value=\"Frühdienst\">\n"
                + "<input type=\"radio\" id=\"uiViewOption3\" name=\"option\" value=\"per_day\" checked>\n"
                + "<input type=\"checkbox\" id=\"uiViewMo\" checked>\n<input type=\"checkbox\" id=\"uiViewDi\">\n<input type=\"checkbox\" id=\"uiViewMi\" checked>");
        // alarm1 and alarm2 get no answer, so only one alarm button stays visible.
        Activity dialog = loadedDialog(0, 1, 2);
        assertEquals("Flur", ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem());
        assertTrue(weekday(dialog, 0).isChecked() && !weekday(dialog, 1).isChecked() && weekday(dialog, 2).isChecked());
        // the two empty answers are left out: only one alarm button
        assertEquals(View.GONE, ((LinearLayout) dialog.findViewById(R.id.layoutButtons)).findViewWithTag("1").getVisibility());
        // The form save posts checkboxes as on, the radio choice as option=per_day, only the
        // checked weekdays, and curtab plus the URL-encoded old page path.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertTrue(runUntil(() -> requested("POST /data.lua", "active=on", "hour=05", "minutes=45", "device=2", "option=per_day", "_mo=on", "_mi=on",
                "curtab=0", "oldpage=%2Ffon_devices%2Falarm.lua", "apply=")));
        assertFalse(requested("_di=on"));

        // below 05.50: through webcm, the alarm in the hidden fields, weekdays as a bit mask
        firmware("05.20");
        // Box info is read again so the stored version changes; loading waits until it contains
        // 154.05.20.
        de.galdeto.boxtogo.settings.Settings.readBoxInfo(app, 0, null);
        assertTrue(runUntil(() -> SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", "").contains("154.05.20")));
        // The hidden fields carry the time 0730, number 9 and weekday mask 31, binary 11111, with
        // weekday 0 as bit 0.
        write("cgi-bin/webcm/var:weckernr=0.html", "<input type=\"hidden\" name=\"telcfg:settings/AlarmClock0/Active\" value=\"1\" id=\"uiPostActive\">\n"
                + "<input type=\"hidden\" name=\"telcfg:settings/AlarmClock0/Time\" value=\"0730\" id=\"uiPostZeit\">\n"
                + "<input type=\"hidden\" name=\"telcfg:settings/AlarmClock0/Number\" value=\"9\" id=\"uiPostNummer\">\n"
                + "<input type=\"hidden\" name=\"telcfg:settings/AlarmClock0/Weekdays\" value=\"31\" id=\"uiPostAlarmOption\">");
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "loadWakeUpCall").putExtra("boxid", 0).putExtra("ids", new int[]{0, 1}));
        assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        dialog = Robolectric.buildActivity(WakeUpCallDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // 0730 is read as 7 hours and 30 minutes.
        assertEquals(7, (int) ((TimePicker) dialog.findViewById(R.id.timePicker)).getCurrentHour());
        // Unchecking weekday 0 clears bit 0: 31 − 1 = 30, as posted below.
        weekday(dialog, 0).setChecked(false);
        dialog.findViewById(R.id.buttonOk).performClick();
        // The fields go to cgi-bin/webcm with names URL-encoded, %3A for the colon and %2F for the
        // slash.
        assertTrue(runUntil(() -> requested("POST /cgi-bin/webcm", "var%3Aweckernr=0", "AlarmClock0%2FTime=0730", "AlarmClock0%2FNumber=9",
                "AlarmClock0%2FWeekdays=30", "AlarmClock0%2FActive=1")));

        // nothing to show: the error in Main
        Files.delete(data.resolve("cgi-bin/webcm/var:weckernr=0.html"));
        // With no page left to answer, Main shows the load error in a dialog, found by its text.
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "loadWakeUpCall").putExtra("boxid", 0).putExtra("ids", new int[]{0, 1}));
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Tabs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("The wake-up calls could not be loaded.")));
    }
}
