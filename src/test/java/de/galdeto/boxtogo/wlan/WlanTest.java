package de.galdeto.boxtogo.wlan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WLAN tab, behind the pro cover of the free edition: the bands, guest access, WPS, QR code. */
public class WlanTest extends TabJobTest {


    /**
     * Each test works on its own copy of the sample data, kept in data so that routerAnswers and
     * olderFirmware edit only that copy.
     */
    @Override
    protected Path routerData() throws IOException {
        return data = copyOfSampleData();
    }

    /** The router's answer from now on, as after the change the app asks for. */
    private void routerAnswers(String file, String from, String to) throws IOException {
        // String.replace changes every occurrence of from; if from is absent, the file stays as it
        // was and a later runUntil waiting for the change gets no match.
        Path path = data.resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private static boolean switchOn(BoxToGoListFragment tab, int row) {
        ListView list = tab.getListView();
        // A row index beyond the list's children gives false instead of throwing, so runUntil can
        // poll before the list is filled; each row must hold a SwitchCompat with id checkbox.
        return row < list.getChildCount() && ((SwitchCompat) list.getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void bandsAreReadOverTr064AndTheFiveGigahertzBandIsSwitchedOn() throws Exception {
        BoxToGoListFragment wlan = showTab("wlan");
        // The pro cover of the free edition is visible, yet the test below still reads and
        // switches the bands behind it.
        assertEquals(View.VISIBLE, wlan.getView().findViewById(R.id.layoutProCover).getVisibility());

        wlan.refresh(0);
        // Waits for all five rows and for the guest SSID in row 2, because that row is filled from
        // the separate wGuest page, not from the TR-064 answers.
        assertTrue(runUntil(() -> rows(wlan).size() == 5 && rows(wlan).get(2).contains("Gaeste")));
        assertTrue(rows(wlan).get(0).contains("Heimnetz"));
        // In the sample data rows 0 and 2 are on and row 1, the 5 GHz band, is off.
        assertTrue(switchOn(wlan, 0) && !switchOn(wlan, 1) && switchOn(wlan, 2));
        assertTrue(requested("soap=GetSecurityKeys") && requested("/data.lua", "page=wGuest"));

        // The router reports the second band as enabled before the tap, so the tab's re-read after
        // SetEnable shows row 1 switched on.
        routerAnswers("upnp/control/wlanconfig2/GetInfo.xml", "<NewEnable>0", "<NewEnable>1");
        tapRow(wlan, 1);
        assertTrue(runUntil(() -> switchOn(wlan, 1)));
        assertTrue(requested("/upnp/control/wlanconfig2", "NewEnable=1", "soap=SetEnable"));
        // SetEnable with NewEnable=1 is expected for the first band as well, although it was
        // already on.
        assertTrue(requested("/upnp/control/wlanconfig1", "NewEnable=1", "soap=SetEnable"));
    }

    /** The router runs an older firmware and answers these pages (name, text pairs). */
    private void olderFirmware(String version, String... pages) throws IOException {
        routerAnswers("jason_boxinfo.xml", "154.07.57", "154." + version);
        for (int i = 0; i < pages.length; i += 2) {
            // Names such as "data.lua/page=wSet.json" are files inside a folder named after the
            // request path, in which the parameter picks the file, so the folder must exist.
            Files.createDirectories(data.resolve(pages[i]).getParent());
            Files.writeString(data.resolve(pages[i]), pages[i + 1]);
        }
    }

    @Test
    public void firmware0729ReadsTheSettingsPageAndHidesTheSsidThroughIt() throws Exception {
        // On 07.29 the settings come from the wSet JSON; with differentSSIDs the tab has six rows,
        // and hiddenSSID 1 leaves row 5 switched off.
        olderFirmware("07.29", "data.lua/page=wKey.json", "{\"pid\":\"wKey\",\"data\":{}}",
                "data.lua/page=wSet.json", "{\"pid\":\"wSet\",\"data\":{\"wlanSettings\":{\"apActive\":\"1\",\"apActiveScnd\":\"1\","
                        + "\"ssid\":\"Heimnetz\",\"ssidScnd\":\"Heimnetz-5\",\"mac\":\"02:00:00:00:24:01\",\"macScnd\":\"02:00:00:00:50:01\","
                        + "\"hiddenSSID\":\"1\",\"MACFilter\":\"0\",\"psk\":\"geheim-1234-5678\",\"fritzAppFonSupport\":false,"
                        + "\"differentSSIDs\":\"1\",\"encryption\":4}}}");
        BoxToGoListFragment wlan = refreshedTab();
        assertTrue(rows(wlan).get(1).contains("Heimnetz-5") && rows(wlan).size() == 6);
        assertTrue(switchOn(wlan, 1) && !switchOn(wlan, 5));
        // This firmware is read without the TR-064 GetInfo action.
        assertFalse(requested("soap=GetInfo"));

        routerAnswers("data.lua/page=wSet.json", "\"hiddenSSID\":\"1\"", "\"hiddenSSID\":\"0\"");
        tapRow(wlan, 5);
        assertTrue(runUntil(() -> switchOn(wlan, 5)));
        // The POST resends the whole wSet form, with both bands active and the second SSID, and
        // only hiddenSSID is changed.
        assertTrue(requested("POST /data.lua", "page=wSet", "hiddenSSID=0", "apActive=1", "apActiveScnd=1", "ssidScnd=Heimnetz-5", "apply="));
    }

    @Test
    public void firmware0650ReadsTheOlderPagesAndSwitchesTheBandThroughTheirForm() throws Exception {
        // An HTML form of 06.50: a "checked" attribute marks each active band, and the hidden-SSID
        // box is unchecked.
        String settings = "<script>var g_expertMode = true;</script>\n"
                + "<input type=\"checkbox\" onclick=\"OnActivated('24',this.checked)\" id=\"uiView_Active_24\" name=\"active_24\" checked>\n"
                + "<input type=\"text\" size=\"33\" maxlength=\"32\" id=\"uiView_SSID_24\" name=\"SSID_24\" value=\"Altbau\"> 02:00:00:00:24:02\n"
                + "<input type=\"checkbox\" onclick=\"OnActivated('5',this.checked)\" id=\"uiView_Active_5\" name=\"active_5\" checked>\n"
                + "<input type=\"text\" size=\"33\" maxlength=\"32\" id=\"uiView_SSID_5\" name=\"SSID_5\" value=\"Altbau-5\"> 02:00:00:00:50:02\n"
                + "<input type=\"checkbox\" id=\"uiViewHiddenSsid\" name=\"hidden_ssid\" onclick=\"CheckHiddenSsid(this.checked)\"  autocomplete=\"off\">\n";
        // encrypt.lua holds the WPA key, and guest_access.lua has its activate box unchecked, so
        // guest access (row 2) reads as off.
        olderFirmware("06.50", "wlan/wlan_settings.lua", settings,
                "wlan/encrypt.lua", "<input type=\"password\" maxlength=\"63\" id=\"uiView_PskValue\" name=\"pskvalue\" value=\"altbau-schluessel\" >",
                "wlan/guest_access.lua", "<input type=\"checkbox\" name=\"activate_guest_access\" id=\"uiViewActivateGuestAccess\">\n"
                        + "<input type=\"text\" name=\"guest_ssid\" id=\"uiViewGuestSsid\" value=\"Altbau-Gast\" >\n"
                        + "<input type=\"hidden\" name=\"wlan_security\" value=\"0\">\n");
        BoxToGoListFragment wlan = refreshedTab();
        assertTrue(rows(wlan).get(0).contains("Altbau") && rows(wlan).get(2).contains("Altbau-Gast") && rows(wlan).size() == 6);
        assertTrue(switchOn(wlan, 0) && switchOn(wlan, 1) && !switchOn(wlan, 2) && !switchOn(wlan, 5));
        // The scraped key is stored in MiscDatabase under box id 0.
        assertEquals("altbau-schluessel", MiscDatabase.getInstance().queryWLan(app.getContentResolver(), 0).getWpaKey());

        // Removing "checked" makes the re-read after the tap report the 2.4 GHz band as off.
        routerAnswers("wlan/wlan_settings.lua", "name=\"active_24\" checked", "name=\"active_24\" ");
        tapRow(wlan, 0);
        assertTrue(runUntil(() -> !switchOn(wlan, 0) && switchOn(wlan, 1)));
        assertTrue(requested("POST /wlan/wlan_settings.lua", "active_5=on", "macfilter=open", "apply="));
        // As in an HTML form, the unchecked box is left out entirely rather than sent with an off
        // value.
        assertFalse(requested("POST /wlan/wlan_settings.lua", "active_24"));
    }

    /** The tab after its refresh; the router's guest access is switched off from now on. */
    private BoxToGoListFragment refreshedTab() throws Exception {
        BoxToGoListFragment wlan = showTab("wlan");
        wlan.refresh(0);
        // Waits for at least five rows (five on the current firmware, six on older ones) and for
        // the refresh animation to stop, so that taps act on a finished list.
        assertTrue(runUntil(() -> rows(wlan).size() >= 5 && !wlan.isRefreshAnimationActive()));
        return wlan;
    }

    @Test
    public void guestAccessIsSwitchedOffInItsDialog() throws Exception {
        BoxToGoListFragment wlan = refreshedTab();
        // Set after the refresh, so the tab still shows guest access on while the re-read after
        // deactivating reports it off.
        routerAnswers("data.lua/page=wGuest.json", "\"isEnabled\":1", "\"isEnabled\":0");

        tapRow(wlan, 2);
        ShadowActivity main = shadowOf(wlan.getActivity());
        // Row 2 starts WlanGuestDialog for a result; the dialog is built from that same intent.
        Intent started = main.getNextStartedActivityForResult().intent;
        WlanGuestDialog dialog = Robolectric.buildActivity(WlanGuestDialog.class, started).setup().get();
        Button ok = dialog.findViewById(R.id.buttonOk);
        // Because guest access is on, the OK button offers to deactivate it.
        assertEquals(app.getString(R.string.deactivate), ok.getText().toString());
        assertEquals("Gaeste", ((EditText) dialog.findViewById(R.id.editTextSsid)).getText().toString());
        ok.performClick();
        // receiveResult passes the dialog's result intent to the main activity, which then sends
        // the change to the router.
        main.receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

        assertTrue(runUntil(() -> !switchOn(wlan, 2) && !wlan.isRefreshAnimationActive()));
        assertTrue(requested("POST /data.lua", "page=wGuest", "isEnabled=0", "guestAccessActive=off", "ssid=Gaeste", "timeout=360"));
        assertEquals(WlanGuestState.STATE_DEACTIVATED, MiscDatabase.getInstance().queryWLanGuest(app.getContentResolver(), 0).getActivateGuestAccess());
    }

    @Test
    public void guestDialogChecksTheKeyAndItsWidgetFormSendsTheSwitchItself() throws Exception {
        // Switched off before the refresh, so the widget dialog offers to activate.
        routerAnswers("data.lua/page=wGuest.json", "\"isEnabled\":1", "\"isEnabled\":0");
        refreshedTab();
        // The widget dialog is built directly for box 0, without going through the tab.
        Intent intent = new Intent(app, WlanGuestDialogWidget.class).putExtra("boxid", 0);
        WlanGuestDialogWidget dialog = Robolectric.buildActivity(WlanGuestDialogWidget.class, intent).setup().get();
        Button ok = dialog.findViewById(R.id.buttonOk);
        EditText password = dialog.findViewById(R.id.editTextPassword);
        assertEquals(app.getString(R.string.activate), ok.getText().toString());

        // A four-character key is rejected with a toast and the dialog stays open.
        password.setText("kurz");
        ok.performClick();
        assertEquals(app.getString(R.string.wpaKeyTooShort), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        password.setText("gast-neu-2468");
        ok.performClick();
        assertTrue(dialog.isFinishing());
        // The 13-character key is accepted; the widget dialog closes and sends the POST itself.
        assertTrue(runUntil(() -> requested("POST /data.lua", "page=wGuest", "isEnabled=1", "psk=gast-neu-2468", "guestAccessActive=on")));
    }

    @Test
    public void wpsPushButtonIsStartedAndItsStatusPolledUntilSuccess() throws Exception {
        BoxToGoListFragment wlan = refreshedTab();
        tapRow(wlan, 4);
        Intent started = shadowOf(wlan.getActivity()).getNextStartedActivity();
        WpsDialog dialog = Robolectric.buildActivity(WpsDialog.class, started).setup().get();

        dialog.findViewById(R.id.buttonStart).performClick();
        TextView message = dialog.findViewById(R.id.textViewMessage);
        assertTrue(runUntil(() -> message.getText().toString().equals(app.getString(R.string.wpsStateSuccess))));
        assertTrue(requested("POST /data.lua", "WpsActive=1", "page=wps&"));
        // The status is polled exactly twice before the success message appears.
        assertEquals(2, router.requests().stream().filter(line -> line.contains("page=wps_test")).count());
    }

    @Test
    public void aWpsRunInProgressIsNotStartedAgainButPolledUntilItFails() throws Exception {
        // The changed status before the start makes the dialog treat a run as already in progress.
        routerAnswers("data.lua/page=wps_test.json", "\"3\"", "\"2\"");
        BoxToGoListFragment wlan = refreshedTab();
        tapRow(wlan, 4);
        WpsDialog dialog = Robolectric.buildActivity(WpsDialog.class, shadowOf(wlan.getActivity()).getNextStartedActivity()).setup().get();
        dialog.findViewById(R.id.buttonStart).performClick();
        assertTrue(runUntil(() -> router.requests().stream().filter(line -> line.contains("page=wps_test")).count() == 2));
        // The progress bar stays visible while that run is polled.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

        // The next polled status leads the dialog to show the failed-PIN message.
        routerAnswers("data.lua/page=wps_test.json", "\"2\"", "\"7\"");
        TextView message = dialog.findViewById(R.id.textViewMessage);
        assertTrue(runUntil(() -> message.getText().toString().equals(app.getString(R.string.wpsStateFailedPin))));
        // No start request was sent in this run, and the start button is enabled again afterwards.
        assertFalse(requested("page=wps&"));
        assertTrue(dialog.findViewById(R.id.buttonStart).isEnabled());
    }

    @Test
    public void qrCodeDecodesToTheNetworkAndIsSharedAsPng() throws Exception {
        BoxToGoListFragment wlan = refreshedTab();
        tapRow(wlan, 3);
        Intent started = shadowOf(wlan.getActivity()).getNextStartedActivity();
        QrCodeDialog dialog = Robolectric.buildActivity(QrCodeDialog.class, started).setup().get();

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Reads the ImageView's bitmap pixels and decodes them with ZXing to check what the code
        // actually encodes.
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        // The WIFI: string carries the first band's SSID, WPA and the sample key.
        assertEquals("WIFI:S:Heimnetz;T:WPA;P:geheim-1234-5678;;", decoded.getText());

        dialog.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        // Sharing goes through a chooser; the real share intent is its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("qrcode.png"));
        byte[] png = Files.readAllBytes(Tools.appFilename(app, "qrcode.png").toPath());
        // A PNG file starts with byte 0x89 followed by the ASCII letters "PNG", so bytes 1 to 3
        // confirm the format.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }
}
