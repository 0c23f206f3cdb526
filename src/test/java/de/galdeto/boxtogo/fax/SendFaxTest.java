package de.galdeto.boxtogo.fax;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.Screen;
import de.galdeto.boxtogo.integration.ContactDialog;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;
import standin.WebServicesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending a fax: settings read from the box, text, image and PDF pages encoded, uploaded and followed until sent; the stops on the way. */
public class SendFaxTest extends JobTestBase {

    /**
     * The ready reply of the fax state page. The tests derive other states from it by replace:
     * status 3 with progress 40 while sending, status 0 for not ready.
     */
    private static final String READY = "{\"status\":1,\"status_text\":\"bereit\",\"progress\":0,\"reason\":0}";


    @Override
    protected Path routerData() throws java.io.IOException {
        // Stores the router data directory in data, so write(...) can change the box's replies
        // during a test.
        return data = copyOfSampleData();
    }

    @Test
    public void closedInTheDrawerAndBehindTheGateReadsTheSettingsThenSendsATextFaxFollowedUntilSent() throws Exception {
        Main main = startMain();
        ListView drawer = main.findViewById(R.id.listview_drawer);
        boolean found = false;
        // The send-fax entry must exist in the drawer and be disabled there. found makes sure the
        // loop actually hit it.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == R.id.menuSendFax) {
                assertFalse(((MenuItem) item).isEnabled());
                found = true;
            }
        }
        assertTrue(found);

        SendFax screen = open(main, new Intent());
        // Before the screen can be used, open has waited until the box's fax settings were read
        // and stored.
        assertEquals("+49 30 987655", setting("faxkennung"));
        assertEquals("[987655, 987654]", String.valueOf(SettingsDatabase.getInstance().getStringList(app.getContentResolver(), 0, "faxmsnlist", null)));
        assertEquals("Familie Beispiel\nMusterweg 1\n10115 Berlin", setting("faxsenderlong"));
        assertEquals("Familie Beispiel", setting("faxsendershort"));
        shadowOf(screen).clickMenuItem(R.id.menuChooseFaxMsn);
        // Item 1 of the MSN list [987655, 987654] is 987654, which the upload later sends as
        // NumSrc.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("987654", setting("faxmsn"));

        shadowOf(screen).clickMenuItem(R.id.menuContacts);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The contact picker is opened filtered to fax numbers, under the first phonebookFilter
        // entry fax_work.
        assertEquals("fax_work", pick.getStringArrayExtra("phonebookFilter")[0]);
        ContactDialog contacts = Robolectric.buildActivity(ContactDialog.class, pick).setup().get();
        ((EditText) contacts.findViewById(R.id.editTextPhonenumber)).setText("0301234599");
        contacts.findViewById(R.id.imageButtonCall).performClick();
        // Hands the contact dialog's result back to SendFax as if the picker had finished, which
        // fills in the fax number.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        assertEquals("0301234599", field(screen, R.id.editTextFaxNumber));

        fill(screen, "Praxis Muster", "0301234599", "Termin", "Hallo,\nbitte den Termin bestaetigen.");
        // With logs on, the app writes the raw upload to a file, which uploaded() needs.
        Settings.setPreference(app, "logs", true);
        shadowOf(screen).clickMenuItem(R.id.menuSend);

        // the box reports the fax dialling once it took the upload, then ready again
        assertTrue(runUntil(() -> polls() >= 1));
        write("fon_devices/fax_send.lua.json", READY.replace("\"status\":1", "\"status\":3").replace("\"progress\":0", "\"progress\":40"));
        assertTrue(runUntil(() -> polls() >= 2));
        write("fon_devices/fax_send.lua.json", READY);
        String sent = app.getString(R.string.faxStateReady, "0301234599");
        // A poll that returns ready after dialling ends the send, and the dialog then shows the
        // ready text for the number.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(sent)));
        assertTrue(runUntil(() -> polls() >= 3));

        assertTrue(requested("POST /cgi-bin/firmwarecfg", "NumDest=0301234599", "NumSrc=987654", "FaxUploadFile=", "-> 200"));
        // A short text fits on one SFF page.
        assertEquals(1, sffPages(uploaded()));
        assertEquals("Praxis Muster", setting("lastfaxreceiver"));
        assertEquals("0301234599", setting("lastfaxnumber"));
        assertEquals("Termin", setting("lastfaxsubject"));
    }

    @Test
    public void sharedTextImageAndPdfFillTheFaxAndBecomeItsPages() throws Exception {
        for (String type : new String[] {"text/plain", "image/png", "application/pdf"}) {
            // All three types must reach SendFax through the manifest's ACTION_SEND filters.
            assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(type), 0).stream()
                    .anyMatch(offered -> offered.activityInfo.name.equals(SendFax.class.getName())));
        }
        WebServicesStandIn web = AppHost.startWebServices();
        Main main = startMain();
        SendFax text = open(main, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bitte um Rueckruf.")
                .putExtra(Intent.EXTRA_SUBJECT, "Rueckruf").putExtra(Intent.EXTRA_PHONE_NUMBER, "0301234599"));
        assertEquals("0301234599", field(text, R.id.editTextFaxNumber));
        assertEquals("Rueckruf", field(text, R.id.editTextSubject));
        assertEquals("Bitte um Rueckruf.", field(text, R.id.editTextFaxMessage));
        SendFax sms = open(main, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:030-1234598")));
        // The smsto URI's number loses its hyphen: 030-1234598 becomes 0301234598.
        assertEquals("0301234598", field(sms, R.id.editTextFaxNumber));
        // a text file that another app shares through its content provider
        Uri note = Uri.parse("content://de.example.notes/document/7");
        shadowOf(app.getContentResolver()).registerInputStream(note, new ByteArrayInputStream("Zeile 1\nZeile 2".getBytes(StandardCharsets.UTF_8)));
        // Read from the shared stream, each line ends with a line break, including the last one:
        // "Zeile 1\nZeile 2" becomes "Zeile 1\nZeile 2\n".
        assertEquals("Zeile 1\nZeile 2\n", field(open(main, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, note)), R.id.editTextFaxMessage));

        // the user let the app read pictures before
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Settings.setPreference(app, "logs", true);
        File image = File.createTempFile("scan", ".png");
        // A blank 400×300 picture is enough to take the image path.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
        SendFax picture = open(main, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
                .putExtra(Intent.EXTRA_TEXT, "Anbei der Scan."));
        // A null text leaves the message field as the share filled it.
        fill(picture, "Praxis Muster", "0301234599", "Scan", null);
        shadowOf(picture).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> sentDialog() != null));
        assertEquals(2, sffPages(uploaded()));

        // Clears the picture send's dialog, which would otherwise already satisfy sentDialog().
        ShadowDialog.reset();
        SendFax document = open(main, new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(twoPagePdf())));
        fill(document, "Praxis Muster", "0301234599", "Brief", "");
        shadowOf(document).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> sentDialog() != null));
        // The PDF send asks the web service with page=-1, and the upload then holds the PDF's two
        // pages.
        assertTrue(web.requests().stream().anyMatch(l -> l.startsWith("POST /pdf") && l.contains("page=-1")));
        assertEquals(2, sffPages(uploaded()));
    }

    @Test
    public void olderFirmwareStopsUnreadyTooLongOrRefusedFaxesAndSendsOnlyThePickedPdfPage() throws Exception {
        firmware("06.83");
        // Status 0 makes the box report itself as not ready before anything is uploaded.
        write("fon_devices/fax_send.lua.json", READY.replace("\"status\":1", "\"status\":0"));
        Main main = startMain();
        SendFax screen = open(main, new Intent());
        fill(screen, "Praxis Muster", "0301234599", "Termin", "Hallo");

        shadowOf(screen).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> errorShown(app.getString(R.string.faxNotReady, ""))));

        write("fon_devices/fax_send.lua.json", READY);
        StringBuilder longText = new StringBuilder();
        // 300 short lines go beyond the limit of 3 pages on this firmware.
        for (int i = 1; i <= 300; i++) {
            longText.append("Zeile ").append(i).append('\n');
        }
        fill(screen, "Praxis Muster", "0301234599", "Termin", longText.toString());
        ShadowDialog.reset();
        shadowOf(screen).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> errorShown("at most 3 pages")));

        // The upload reply carries the box's refusal in its page_content block, and the error
        // dialog quotes that text.
        write("cgi-bin/firmwarecfg/FaxUploadFile.txt", "<div id=\"page_content\" class=\"page_content\"><p>Die Faxnummer ist gesperrt.</p></div>");
        fill(screen, "Praxis Muster", "0301234599", "Termin", "Hallo");
        ShadowDialog.reset();
        shadowOf(screen).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> errorShown(app.getString(R.string.errorFax, "Die Faxnummer ist gesperrt."))));
        // Exactly one upload has been made so far: the not-ready and too-long attempts stopped
        // before uploading, and only the refused one was sent.
        assertEquals(1, router.requests().stream().filter(l -> l.startsWith("POST /cgi-bin/firmwarecfg")).count());

        // a shared PDF: the user picks the one page that goes
        WebServicesStandIn web = AppHost.startWebServices();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SendFax document = open(main, new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(twoPagePdf())));
        AlertDialog pageDialog = ShadowAlertDialog.getLatestAlertDialog();
        // the chooser's page entry, sent to the background while its dialog is open
        Robolectric.buildActivity(SendFax.class, new Intent("ACTION_CHOOSE_PDF_PAGE").setClass(app, SendFax.class).putExtra("page", 1)).setup().pause().saveInstanceState(new Bundle()).stop();
        ((EditText) pageDialog.findViewById(R.id.editTextPageNumber)).setText("2");
        pageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fill(document, "Praxis Muster", "0301234599", "Brief", "");
        shadowOf(document).clickMenuItem(R.id.menuSend);
        assertTrue(runUntil(() -> router.requests().stream().filter(l -> l.startsWith("POST /cgi-bin/firmwarecfg")).count() == 2));
        // The page typed as 2 goes out as page=1, so the request counts pages from 0.
        assertTrue(web.requests().stream().anyMatch(l -> l.startsWith("POST /pdf") && l.contains("page=1")));
        // Four polls in all: one for each of the three sends that reached the box, and a fourth
        // during the first send, which stopped as not ready.
        assertEquals(4, polls());
    }

    /** SendFax as the drawer starts it (extra boxid) or as another app's share reaches it, once the fax settings are read. */
    private SendFax open(Main main, Intent intent) throws Exception {
        // boxid 0 is added to every intent, shares included, and the screen counts as ready only
        // once faxmsn holds a value.
        assertTrue(runUntil(() -> !BoxInfo.isUndefined(app, 0)));
        SendFax screen = Robolectric.buildActivity(SendFax.class, intent.setClass(app, SendFax.class).putExtra("boxid", 0)).setup().get();
        assertTrue(runUntil(() -> Tools.isNotEmpty(setting("faxmsn"))));
        return screen;
    }

    private static File twoPagePdf() throws Exception {
        File pdf = File.createTempFile("brief", ".pdf");
        // A minimal PDF: a catalog and a page tree with Count 2 and two page objects, without a
        // cross-reference table.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return pdf;
    }

    private static void fill(SendFax screen, String receiver, String number, String subject, String text) {
        ((EditText) screen.findViewById(R.id.editTextReceiver)).setText(receiver);
        ((EditText) screen.findViewById(R.id.editTextFaxNumber)).setText(number);
        ((EditText) screen.findViewById(R.id.editTextSubject)).setText(subject);
        // A null text keeps whatever message the intent put in the field.
        if (text != null) {
            ((EditText) screen.findViewById(R.id.editTextFaxMessage)).setText(text);
        }
    }

    private static String field(SendFax screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private String setting(String key) {
        // Returns "" when the key is not stored, which is what Tools.isNotEmpty in open tests
        // against.
        return SettingsDatabase.getInstance().get(app.getContentResolver(), 0, key, "");
    }

    private long polls() {
        return router.requests().stream().filter(l -> l.startsWith("GET /fon_devices/fax_send.lua")).count();
    }

    private Dialog sentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null unless the latest dialog is showing and contains the ready text for 0301234599, so
        // a dialog left over from an earlier send does not count.
        return dialog != null && dialog.isShowing() && Screen.text(dialog.getWindow().getDecorView()).contains(app.getString(R.string.faxStateReady, "0301234599")) ? dialog : null;
    }

    private boolean errorShown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing framework AlertDialog whose visible text contains the message counts as
        // an error.
        return dialog instanceof AlertDialog && dialog.isShowing() && Screen.text(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The fax data of the last upload, as the app logs it with logging on. */
    private byte[] uploaded() throws Exception {
        File raw = Tools.appFilename(app, "0_" + app.getString(R.string.debugsendfaxrawfilename));
        // The MIME decoder accepts the line breaks that the logged Base64 may contain.
        return Base64.getMimeDecoder().decode(Files.readAllBytes(raw.toPath()));
    }

    /**
     * The pages of an SFF document, after walking its records: the file header, then per page a
     * page header and one record per row (length byte, or 0 and a 16-bit length), up to the end
     * mark; every page has the fax height of 2400 rows.
     */
    private static int sffPages(byte[] sff) {
        // An SFF file starts with the signature "Sfff".
        assertEquals("Sfff", new String(sff, 0, 4, StandardCharsets.ISO_8859_1));
        // Starts at offset 28, just past the file header.
        int pos = 28;
        int pages = 0;
        int rows = 0;
        // Stops at the end mark, 0xFE followed by 0x00.
        while ((sff[pos] & 0xff) != 0xfe || sff[pos + 1] != 0) {
            int b = sff[pos] & 0xff;
            if (b == 0xfe) {
                pages++;
                // 0xFE with a nonzero length n is a page header of n bytes after those two bytes.
                pos += 2 + (sff[pos + 1] & 0xff);
            } else if (b == 0) {
                rows++;
                // A 0 byte is followed by a 16-bit little-endian row length. For example, 00 10 02
                // is a row of 0x0210 = 528 bytes, so pos moves by 531.
                pos += 3 + ((sff[pos + 1] & 0xff) | (sff[pos + 2] & 0xff) << 8);
            } else {
                rows++;
                // Any other byte b is the length of a row that follows it, so pos moves by 1 + b.
                pos += 1 + b;
            }
        }
        // The end mark has to be the file's last two bytes, with nothing after it.
        assertEquals(sff.length, pos + 2);
        // Each page must hold 2400 rows: 2 pages give 4800 rows.
        assertEquals(2400 * pages, rows);
        return pages;
    }

}
