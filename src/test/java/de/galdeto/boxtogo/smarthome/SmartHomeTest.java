/*
 * Runs the smart-home tab against the sample router and checks what it lists and what each tap
 * sends. Tests edit a private copy of the router's data with routerAnswers and refresh the tab
 * with refreshedTab. They then tap rows or switches and check the router's request log, the text
 * of the rows, and the entry stored in MiscDatabase under its id. Heating, light and blind rows
 * start their own dialog activity, which the test builds from the started intent and, where a
 * result is needed, hands back through receiveResult. Two further tests cover old firmware:
 * per-switch queries on 06.00 and parsing of the older overview page.
 */
package de.galdeto.boxtogo.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.views.ArcSegment;
import de.galdeto.boxtogo.views.Chart;
import de.galdeto.boxtogo.wlan.TabJobTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart-home tab: devices, templates and triggers, and the dialogs for heating, light and blinds. */
public class SmartHomeTest extends TabJobTest {

    /**
     * The query part that names the coffee machine in requests; the space in its AIN is sent as
     * "+".
     */
    private static final String COFFEE = "ain=11657+0240192";


    @Override
    protected Path routerData() throws IOException {
        // A copy of the sample data is kept in data, so routerAnswers can change answers without
        // touching the shared sample files.
        return data = copyOfSampleData();
    }

    private void routerAnswers(String file, String from, String to) throws IOException {
        // Each answer of homeautoswitch.lua is a file named after its query; every occurrence of
        // from is replaced, and the router serves the new text on the next request.
        Path path = data.resolve("webservices/homeautoswitch.lua/" + file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /** The tab after the user pulled it down, with the router's devices, template and trigger. */
    private BoxToGoListFragment refreshedTab() throws Exception {
        BoxToGoListFragment smarthome = showTab("smarthome");
        smarthome.onRefresh();
        // Six rows: four devices, then the template in row 4 and the trigger in row 5. Waiting for
        // the refresh animation to stop makes sure the whole refresh has finished, not only its
        // first rows.
        assertTrue(runUntil(() -> rows(smarthome).size() == 6 && !smarthome.isRefreshAnimationActive()));
        return smarthome;
    }

    private static boolean switchOn(BoxToGoListFragment tab, int row) {
        // The row index is a child position of the list view, so it reaches only rows that are
        // laid out.
        return ((SwitchCompat) tab.getListView().getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    private long count(String part) {
        // Counts the request lines that contain part, for checks that a read happened a given
        // number of times.
        return router.requests().stream().filter(line -> line.contains(part)).count();
    }

    private SmartHomeEntry stored(long id) {
        return MiscDatabase.getInstance().querySmartHome(app, 0, id);
    }

    @Test
    public void devicesTemplatesAndTriggersAreListed() throws Exception {
        BoxToGoListFragment smarthome = refreshedTab();
        assertTrue(requested("switchcmd=getdevicelistinfos") && requested("switchcmd=gettemplatelistinfos") && requested("switchcmd=gettriggerlistinfos"));
        assertTrue(rows(smarthome).get(0).startsWith("Kaffeemaschine"));
        // The heating row's first line holds the current and target temperatures; of the lines
        // after it, only the " to 17.0 °C" part is checked.
        assertEquals("Wohnzimmer | 20.5 °C, target 21.0 °C", rows(smarthome).get(1).replaceAll("\n.*", ""));
        assertTrue(rows(smarthome).get(1).contains(" to 17.0 °C\n"));
        assertEquals("Stehlampe | 2700 K, 50 %", rows(smarthome).get(2).trim());
        assertEquals("Rollladen | Partly closed (10 %)", rows(smarthome).get(3));
        assertTrue(rows(smarthome).get(4).startsWith("Abwesend") && rows(smarthome).get(5).startsWith("Licht bei Sonnenuntergang"));
        assertTrue(switchOn(smarthome, 0) && !switchOn(smarthome, 2) && switchOn(smarthome, 5));

        smarthome.onOptionsItemSelected(new RoboMenuItem(R.id.menuSort).setTitle(R.string.sort));
        // Sort option 1 puts the template first and the heating last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(runUntil(() -> rows(smarthome).get(0).startsWith("Abwesend") && rows(smarthome).get(5).startsWith("Wohnzimmer")));

        smarthome.onOptionsItemSelected(new RoboMenuItem(R.id.menuFilter).setTitle(R.string.filter));
        // Waits until all 11 filter entries are laid out before clicking; item 10 hides the
        // trigger, which leaves five rows.
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getChildCount() == 11));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertTrue(runUntil(() -> rows(smarthome).size() == 5 && !rows(smarthome).toString().contains("Licht bei Sonnenuntergang")));
    }

    @Test
    public void aDeviceIsSwitchedATemplateAppliedAndATriggerTurnedOff() throws Exception {
        BoxToGoListFragment smarthome = refreshedTab();
        tapOn(smarthome.getListView(), smarthome.getListView().getChildAt(0).findViewById(R.id.checkbox));
        assertTrue(runUntil(() -> !switchOn(smarthome, 0)));
        assertTrue(requested("GET /webservices/homeautoswitch.lua", COFFEE, "switchcmd=setswitchoff"));

        tapRow(smarthome, 4);
        assertTrue(runUntil(() -> app.getString(R.string.templateExecuted, "Abwesend").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(requested("ain=tmp9B2A01-3C8F7D0E1", "switchcmd=applytemplate"));

        // Applying the template is followed by a second read of the triggers; the trigger answer
        // is edited only after that read, so that the next refresh reports the trigger as
        // inactive.
        assertTrue(runUntil(() -> count("gettriggerlistinfos") == 2 && !smarthome.isRefreshAnimationActive()));
        routerAnswers("switchcmd=gettriggerlistinfos.xml", "active=\"1\"", "active=\"0\"");
        tapOn(smarthome.getListView(), smarthome.getListView().getChildAt(5).findViewById(R.id.checkbox));
        assertTrue(runUntil(() -> requested("ain=trg9B2A01-3C8F7D0E2", "switchcmd=settriggeractive", "active=0")));
        assertTrue(runUntil(() -> !switchOn(smarthome, 5)));
    }

    @Test
    public void heatingGetsItsTargetTemperatureAndABoost() throws Exception {
        BoxToGoListFragment smarthome = refreshedTab();
        ShadowActivity main = shadowOf(smarthome.getActivity());

        tapRow(smarthome, 1);
        Intent started = main.getNextStartedActivityForResult().intent;
        TemperatureSelectDialog dialog = Robolectric.buildActivity(TemperatureSelectDialog.class, started).setup().get();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // The picker shows the stored target minus 14: 42 becomes 28, and choosing 30 sends 44.
        // The row shows 22.0 °C for 44 where it showed 21.0 °C for 42, so one step is half a
        // degree.
        assertEquals(42 - 14, picker.getValue());
        picker.setValue(44 - 14);
        dialog.findViewById(R.id.buttonOk).performClick();
        // The dialog runs as a separate activity, so its result intent is delivered to Main by
        // hand.
        main.receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertTrue(runUntil(() -> stored(17).gettSoll() == 44));
        assertTrue(requested("ain=09995+0341226", "switchcmd=sethkrtsoll", "param=44"));
        assertTrue(runUntil(() -> rows(smarthome).get(1).startsWith("Wohnzimmer | 20.5 °C, target 22.0 °C")));

        tapRow(smarthome, 1);
        started = main.getNextStartedActivityForResult().intent;
        dialog = Robolectric.buildActivity(TemperatureSelectDialog.class, started).setup().get();
        dialog.findViewById(R.id.radioButtonBoost).performClick();
        dialog.findViewById(R.id.buttonOk).performClick();
        main.receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        // The boost end is sent in seconds since the epoch, 5 minutes ahead. Because it is
        // computed before the request, the sent value must be equal to it or at most 10 seconds
        // later.
        long end = System.currentTimeMillis() / 1000 + 5 * 60;
        assertTrue(runUntil(() -> requested("ain=09995+0341226", "switchcmd=sethkrboost")));
        long sent = Long.parseLong(router.requests().stream().filter(line -> line.contains("sethkrboost")).findFirst().get().replaceAll(".*endtimestamp=(\\d+).*", "$1"));
        assertTrue(sent >= end && sent < end + 10);
        assertTrue(runUntil(() -> stored(17).isBoostActive()));
    }

    /** A tap on the wheel at the given angle (degrees clockwise from the top) and radius (of the width). */
    private static void touch(ArcSegment arc, double degrees, double radius) {
        // The wheel is taken as a square of the view's width centred at half the width; 180
        // degrees at radius 0.375 gives x = w/2 and y = w/2 + 0.375w, which is straight below the
        // centre.
        float w = arc.getWidth();
        float x = (float) (w / 2 + Math.sin(Math.toRadians(degrees)) * radius * w);
        float y = (float) (w / 2 - Math.cos(Math.toRadians(degrees)) * radius * w);
        long now = SystemClock.uptimeMillis();
        // A single down event is enough for the dialog to send the value checked afterwards.
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void lightIsSwitchedOnDimmedAndGetsItsColourTemperatureAndColour() throws Exception {
        BoxToGoListFragment smarthome = refreshedTab();
        tapRow(smarthome, 2);
        Intent started = shadowOf(smarthome.getActivity()).getNextStartedActivity();
        ColorSelectDialog dialog = Robolectric.buildActivity(ColorSelectDialog.class, started).setup().visible().get();
        // Opening the dialog reads the colour defaults from the router and stores them under
        // "colorDefaults".
        assertTrue(runUntil(() -> Settings.getPreference(app, "colorDefaults", null) != null));
        assertTrue(requested("ain=13077+0012345-1", "switchcmd=getcolordefaults"));

        ((SwitchCompat) dialog.findViewById(R.id.switchOn)).setChecked(true);
        // Switching the light on stores state 1 and enables the level bar.
        assertTrue(runUntil(() -> stored(18).getState() == 1 && dialog.findViewById(R.id.seekBarLevel).isEnabled()));
        assertTrue(requested("ain=13077+0012345-1", "switchcmd=setswitchon"));

        ArcSegment temperatures = dialog.findViewById(R.id.arcSegmentColorTemperature);
        touch(temperatures, 180, 0.375);
        // The point straight below the centre of the colour-temperature wheel selects 4700.
        assertTrue(runUntil(() -> stored(18).getColorTemperature() == 4700));
        assertTrue(requested("switchcmd=setcolortemperature", "temperature=4700", "duration=0"));

        SeekBar level = dialog.findViewById(R.id.seekBarLevel);
        level.setProgress(50);
        // setProgress does not call onStopTrackingTouch, so the test calls it to send the value;
        // 50 % is sent as level=128 and stored as 50 percent.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertTrue(runUntil(() -> requested("switchcmd=setlevel", "level=128") && stored(18).getLevelPercentage() == 50));

        View colourButton = dialog.findViewById(R.id.buttonColor);
        long now = SystemClock.uptimeMillis();
        // An up event on the colour button makes the colour wheel visible.
        colourButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ArcSegment colours = dialog.findViewById(R.id.arcSegmentColor);
        assertEquals(View.VISIBLE, colours.getVisibility());
        // A touch at 100 degrees and radius 0.45 is sent as the hue, saturation and value checked
        // below, and the light's stored mode becomes 1.
        touch(colours, 100, 0.45);
        assertTrue(runUntil(() -> requested("switchcmd=setcolor", "hue=35", "saturation=214", "value=252", "duration=0")));
        assertTrue(runUntil(() -> stored(18).getHue() == 35 && stored(18).getCurrentMode() == 1));
    }

    @Test
    public void blindIsClosedAndThenSetHalfway() throws Exception {
        BoxToGoListFragment smarthome = refreshedTab();
        tapRow(smarthome, 3);
        Intent started = shadowOf(smarthome.getActivity()).getNextStartedActivity();
        BlindDialog dialog = Robolectric.buildActivity(BlindDialog.class, started).setup().get();

        dialog.findViewById(R.id.buttonClosed).performClick();
        TextView text = dialog.findViewById(R.id.textViewLevel);
        // Once the blind is closed, the level text starts with 100 and the Closed button is
        // disabled.
        assertTrue(runUntil(() -> text.getText().toString().startsWith("100") && !dialog.findViewById(R.id.buttonClosed).isEnabled()));
        assertTrue(requested("ain=14276+0345678-1", "switchcmd=setblind", "target=close"));
        assertEquals(app.getString(R.string.blindWillClosed, "Rollladen"), ShadowToast.getTextOfLatestToast());

        SeekBar level = dialog.findViewById(R.id.seekBarLevel);
        level.setProgress(50);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        // As with the light, 50 % is sent as level=128, and the row then shows 50 %.
        assertTrue(runUntil(() -> requested("ain=14276+0345678-1", "switchcmd=setlevel", "level=128") && stored(19).getLevelPercentage() == 50));
        assertTrue(runUntil(() -> rows(smarthome).get(3).equals("Rollladen | Partly closed (50 %)")));
    }

    @Test
    public void statisticsShowEachSeriesAndTheChosenOnesAreKept() throws Exception {
        // Putting "-" in place of a number leaves a gap in that series.
        routerAnswers("switchcmd=getbasicdevicestats.xml", "110,125,98,0", "110,125,-,0");
        // the newest temperature is missing
        routerAnswers("switchcmd=getbasicdevicestats.xml", ">215,", ">-,");
        BoxToGoListFragment smarthome = refreshedTab();
        tapRow(smarthome, 0);
        Intent started = shadowOf(smarthome.getActivity()).getNextStartedActivity();
        SmartHomeStatistics statistics = Robolectric.buildActivity(SmartHomeStatistics.class, started).setup().get();
        LinearLayout charts = statistics.findViewById(R.id.content);
        // The statistics screen builds five charts, one for each series.
        assertTrue(runUntil(() -> charts.getChildCount() == 5));
        assertTrue(requested("switchcmd=getbasicdevicestats", COFFEE));
        assertEquals(app.getString(R.string.statisticsPowerTitle, 12.45f), ((TextView) charts.getChildAt(2).findViewById(R.id.textViewTitle)).getText().toString());
        // the temperature and the daily energy series have a gap; each chart is laid out with a width and draws past it
        for (int i = 0; i < 5; i++) {
            Chart chart = charts.getChildAt(i).findViewById(R.id.chart);
            assertTrue(runUntil(() -> chart.getWidth() > 0));
            // Drawing onto a bitmap of the chart's own size runs its drawing code on the series
            // that have gaps.
            chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        }

        statistics.onOptionsItemSelected(new RoboMenuItem(R.id.menuFilter));
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getChildCount() == 5));
        // Unchecking item 1 removes its chart and stores the remaining indexes under a key built
        // from the AIN with its space.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(4, charts.getChildCount());
        assertEquals("0,2,3,4", Settings.getPreference(app, 0, "smartHomeStatistic_11657 0240192", null));

        statistics.onOptionsItemSelected(new RoboMenuItem(R.id.menuPlay));
        // Play reads the statistics again, which makes a second request.
        assertTrue(runUntil(() -> count("getbasicdevicestats") == 2));
    }

    @Test
    public void firmware0600AsksEachSwitchOfTheSwitchList() throws Exception {
        firmware("06.00");
        // Each pair is a command and the text the router serves for it; on 06.00 the tab queries
        // each switch with these commands instead of reading one device list.
        String[][] answers = {{"getswitchlist", "116570240192\n"}, {"getswitchstate", "1\n"}, {"getswitchname", "Kaffeemaschine\n"},
                {"getswitchpresent", "1\n"}, {"getswitchpower", "12450\n"}, {"getswitchenergy", "3578\n"}};
        for (String[] answer : answers) {
            Files.writeString(data.resolve("webservices/homeautoswitch.lua/switchcmd=" + answer[0] + ".txt"), answer[1]);
        }
        BoxToGoListFragment smarthome = showTab("smarthome");
        smarthome.onRefresh();
        assertTrue(runUntil(() -> rows(smarthome).size() == 1 && !smarthome.isRefreshAnimationActive()));
        assertTrue(rows(smarthome).get(0).startsWith("Kaffeemaschine") && switchOn(smarthome, 0));
        SmartHomeEntry coffee = stored(0);
        // Power and energy are stored as the numbers in the replies, unchanged.
        assertEquals(12450, coffee.getPower());
        assertEquals(3578, coffee.getEnergy());
        assertTrue(coffee.isPresent() && coffee.hasPowerMeter());
        assertTrue(requested("ain=116570240192", "switchcmd=getswitchenergy"));
        // The device-list command is not sent on this firmware.
        assertTrue(!requested("switchcmd=getdevicelistinfos"));

        // Clicking the right-hand part of the row toggles the switch, here to off.
        smarthome.getListView().getChildAt(0).findViewById(R.id.layoutRight).performClick();
        assertTrue(runUntil(() -> requested("ain=116570240192", "switchcmd=setswitchoff")));
    }

    @Test
    public void theOverviewPageOfOldFirmwareIsReadAndOtherPagesRefused() throws Exception {
        String page = "<div id=\"uiShow_SmartHome_View\"><table><tr><td class=\"c1\"><img title=\"Connected\" id=\"uiView_SwitchOnOff7\""
                + " src=\"/css/default/images/icon_schalter_on.png\"></td><td class=\"c2\"><nobr><span title=\"Kaffeemaschine\" >Kaffeemaschine</span></nobr></td>"
                + "<td class=\"c3\"><nobr><span title=\"11657 0240192\">11657 0240192</span></nobr></td>"
                + "<td><span id=\"uiView_Temperature_7\">21,5 °C</span></td></tr></table></div>";
        // Parsing needs no router: the id 7 comes from the element ids, "21,5 °C" becomes 215, and
        // the switch image with its title gives state 1 and present.
        SmartHomeArray entries = SmartHome.parseWebsite(0, page);
        assertEquals(1, entries.size());
        SmartHomeEntry coffee = entries.get(0);
        assertEquals("7 Kaffeemaschine 11657 0240192 215 1 true", coffee.getId() + " " + coffee.getName() + " " + coffee.getAin() + " "
                + coffee.getTemperature() + " " + coffee.getState() + " " + coffee.isPresent());
        try {
            SmartHome.parseWebsite(0, "<html>Anmeldung</html>");
            // This line runs only if parseWebsite accepted a page that lacks the smart-home view.
            throw new AssertionError("a page without the smart-home view was taken");
        } catch (Exception refused) {
            // The refusal is recognised by its message text.
            assertTrue(refused.getMessage().contains("Invalid Smart Home page"));
        }
    }
}
