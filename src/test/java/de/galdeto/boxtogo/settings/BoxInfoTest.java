/*
 * Checks how the router's box info is fetched, stored in the settings database under "boxinfo",
 * and turned into name, model and firmware checks. The first test lets Main read the file from the
 * sample router. The second deletes that file, so its request gets a 404, and the info comes from
 * the system_status page of a second router that runs on a copied data set.
 */
package de.galdeto.boxtogo.settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import standin.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Box info: read at Main's start, parsed in both forms; the firmware checks built on it. */
public class BoxInfoTest extends JobTestBase {

    private String stored() {
        return SettingsDatabase.getInstance().get(app.getContentResolver(), 0, "boxinfo", "");
    }

    @Test
    public void mainReadsTheBoxInfoAtStartAndTheFirmwareDecidesTheRequestForms() throws Exception {
        startMain();

        assertTrue(runUntil(() -> !stored().isEmpty()));
        assertTrue(requested("GET /jason_boxinfo.xml sid="));
        assertEquals("Box 7590 154.07.57.108631", BoxInfo.getLongName(app, 0));
        assertEquals("7590", BoxInfo.getModel(app, 0));
        // The stored firmware is 07.57 with revision 108631, so 07.39 and 06.98 are met and 07.58
        // and 08.00 are not; 07.57 with a minimum revision of 108632 fails on the revision alone.
        assertTrue(BoxInfo.hasMinSubVersion(app, 0, "07.39") && BoxInfo.hasMinSubVersion(app, 0, "06.98"));
        assertFalse(BoxInfo.hasMinSubVersion(app, 0, "07.58") || BoxInfo.hasMinSubVersion(app, 0, "08.00"));
        assertFalse(BoxInfo.hasMinSubVersion(app, 0, "07.57", "108632"));
        assertTrue(BoxInfo.has0635ButNot7360(app, 0));
    }

    @Test
    public void boxWithoutJsonInfoIsReadFromSystemStatus() throws Exception {
        Path data = copyOfSampleData();
        Files.delete(data.resolve("jason_boxinfo.xml"));
        Files.writeString(data.resolve("cgi-bin/system_status"), "<html><body>Box 7360-B-000000-000000-000000-000000-000000-1130683-26547-standin</body></html>");
        RouterStandIn oldBox = AppHost.startRouter(data);
        try {
            AppHost.configureBox(app, 0, oldBox);

            Settings.readBoxInfo(app, 0, null);

            assertTrue(runUntil(() -> !stored().isEmpty()));
            assertTrue(oldBox.requests().stream().anyMatch(line -> line.startsWith("GET /jason_boxinfo.xml") && line.endsWith("-> 404")));
            BoxInfo boxInfo = new BoxInfo(app, 0);
            // The dashed status line yields model 7360, annex B, version 113.06.83 from 1130683,
            // revision 26547 and OEM "standin".
            assertEquals("Box 7360 113.06.83.26547", boxInfo.getLongName());
            assertEquals("B", boxInfo.getAnnex());
            assertEquals("standin", boxInfo.getOem());
            // the 7360 needs 06.83 where other models need 06.35
            assertTrue(BoxInfo.has0635ButNot7360(app, 0));
            // 06.83 is the firmware read here, so a minimum of 06.84 is not met.
            assertFalse(BoxInfo.hasMinSubVersion(app, 0, "06.84"));
        } finally {
            // Stops the second router even when an assertion above has failed.
            oldBox.stop();
        }
    }
}
