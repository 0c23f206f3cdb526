/*
 * Runs the calls-list download against three box setups built on a copy of the sample data. The
 * sample box uses SOAP and calllist.lua, a 6360 on 85.05.25 is served an XML page under
 * cgi-bin/webcm, and a 7170 on 29.04.80 is served a CSV page there. olderBox replaces the box info
 * and page writes a webcm file, so both must run before startAndRefresh starts the app. Each test
 * then checks the requests in the router log and the rows as the list shows them.
 */
package de.galdeto.boxtogo.callslist;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Download in each firmware form and the rows: the tab pulled down as the user does it. */
public class CallsListDownloadTest extends CallsTestBase {


    @Override
    protected Path routerData() throws java.io.IOException {
        return data = copyOfSampleData();
    }

    private void olderBox(String model, String version) throws Exception {
        // Replaces the sample box info with only a name, hardware, version and revision. The
        // version given by each test picks the download form it checks.
        Files.write(data.resolve("jason_boxinfo.xml"), ("<j:BoxInfo xmlns:j=\"urn:standin:boxinfo\"><j:Name>Box " + model
                + "</j:Name><j:HW>100</j:HW><j:Version>" + version + "</j:Version><j:Revision>20000</j:Revision></j:BoxInfo>").getBytes(StandardCharsets.UTF_8));
    }

    private void page(String name, String text) throws Exception {
        // Files.write fails when the parent directory is missing, so the directory is created
        // first; createDirectories does nothing if it already exists.
        Files.createDirectories(data.resolve("cgi-bin/webcm"));
        Files.write(data.resolve("cgi-bin/webcm/" + name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void soapListFillsRowsWithCityOnceAndAsksOnlyForNewCallsNext() throws Exception {
        startAndRefresh(8);

        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("Anna Beispiel | 030-123456 Berlin | 15.01.2025"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Ben Muster | 0170-1234567 Mobile"));
        assertTrue(requested("GET /calllist.lua sid="));
        // This stored timestamp is the value sent later as timestamp=1736932320.
        assertEquals(1736932320L, SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "callslisttimestamp", 0L));
        assertEquals("5 new calls", ShadowToast.getTextOfLatestToast()); // the types that notify by default

        // within 30 s a refresh asks for the days since the newest call, later from the timestamp and
        // the newest call's id; nothing doubles
        calls().onRefresh();
        // The toast changes from "5 new calls" to "No new calls", which shows that the second
        // download finished and added nothing.
        assertTrue(runUntil(() -> "No new calls".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(requested("GET /calllist.lua", "&days="));
        // Setting lastrefreshcallslist to 0 moves the app out of the 30 s window, so the next
        // refresh asks by timestamp and id instead of by days.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "lastrefreshcallslist", 0L);
        calls().onRefresh();
        // The request log is passed as the failure message, so a failed check prints every
        // request. id=7 is expected as the newest call's id.
        assertTrue(router.requests().toString(), runUntil(() -> requested("GET /calllist.lua", "timestamp=1736932320&id=7")));
        // Eight rows after two more downloads shows that no call was stored twice.
        assertEquals(8, rowCount());
    }

    @Test
    public void model6360On0525ReadsTheWebcmXmlList() throws Exception {
        olderBox("6360", "85.05.25");
        // The page starts with "?\n" before the XML, and the second call has an empty Name on the
        // port named Fax. That call must still be read and stored as type 6, as the check below
        // requires.
        page("getpage=foncallsdaten.xml", "?\n<Foncalls>"
                + "<Calls id=\"2\"><Type>3</Type><Date>14.01.25 12:05</Date><Number>01701234567</Number><Route>987654</Route><Port>10</Port>"
                + "<PortName>Mobilteil 1</PortName><Duration>0:12</Duration><Name>Ben Muster</Name></Calls>"
                + "<Calls id=\"1\"><Type>1</Type><Date>13.01.25 10:10</Date><Number>0691234567</Number><Route>987655</Route><Port>5</Port>"
                + "<PortName>Fax</PortName><Duration>0:02</Duration><Name /></Calls></Foncalls>");
        startAndRefresh(2);

        // The page path travels URL-encoded in the getpage parameter, as
        // ../html/de/home/foncallsdaten.xml.
        assertTrue(requested("GET /cgi-bin/webcm", "getpage=..%2Fhtml%2Fde%2Fhome%2Ffoncallsdaten.xml"));
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("Ben Muster | 0170-1234567 Mobile"));
        // a call on the fax port is a received fax
        assertTrue(rows.get(1), rows.get(1).startsWith("069-1234567 | Frankfurt am Main"));
        assertEquals(6, CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), calls().getListView().getAdapter().getItemId(1)).getType());
    }

    @Test
    public void olderFirmwareReadsTheCsvList() throws Exception {
        olderBox("7170", "29.04.80");
        // The CSV starts with a sep=; line and a header, then has an empty line, two calls and a
        // malformed last line. Only the two calls are well formed, and the checks below read them
        // as rows 0 and 1.
        page("getpage.csv", "sep=;\nTyp;Datum;Name;Rufnummer;Nebenstelle;Eigene Rufnummer;Dauer\n\n"
                + "1;15.01.25 09:12;Anna Beispiel;030123456;Mobilteil 1;987654;0:03\n"
                + "2;14.01.25 18:40;;0891234567;;987654;0:00\n"
                + "bad line\n");
        startAndRefresh(2);

        // Two POSTs are checked: one selecting the foncalls page and one naming Anrufliste.csv.
        assertTrue(requested("POST /cgi-bin/webcm", "var%3Apagename=foncalls"));
        assertTrue(requested("POST /cgi-bin/webcm", "Anrufliste.csv"));
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("Anna Beispiel | 030-123456 Berlin | 15.01.2025"));
        assertTrue(rows.get(1), rows.get(1).startsWith("089-1234567 | Munich"));
    }
}
