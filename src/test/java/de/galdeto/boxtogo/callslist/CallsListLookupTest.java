package de.galdeto.boxtogo.callslist;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;
import standin.WebServicesStandIn;

import static org.junit.Assert.assertTrue;

/**
 * Names for the new calls after a refresh, from the box's phonebook and, for the rest,
 * from the reverse-lookup website that the control file names (the app downloads it at start
 * from the address in its settings).
 */
public class CallsListLookupTest extends CallsTestBase {

    @Test
    public void refreshNamesNumbersFromPhonebookAndReverseLookup() throws Exception {
        WebServicesStandIn web = AppHost.startWebServices();
        Settings.setPreference(app, "reverselookup", true);
        Settings.setPreference(app, "reverselookupControlFileAddress", "http://127.0.0.1:18080/reverselookup/control.xml");
        Settings.setPreference(app, "reverselookupControlFileInterval", 86400000);
        File controlFile = Tools.appFilename(app, app.getString(R.string.reverseLookupControlFile));

        main = startMain();
        // the phonebook as its tab downloads it
        app.startService(new Intent(app, ConnectionService.class).putExtra("action", "phonebook").putExtra("boxid", 0).putExtra("manual", true));
        assertTrue(runUntil(() -> controlFile.length() > 0
                && PhonebookDatabase.getInstance().read(app.getContentResolver(), 0, "0891234567", -1, "+49", "030", false) != null));
        calls().onRefresh();

        assertTrue(runUntil(() -> rowCount() == 8 && rows().get(3).startsWith("Hanse Handel GmbH | 040-1234567 Hamburg")));
        List<String> rows = rows();
        assertTrue(rows.get(1), rows.get(1).startsWith("Praxis Dr. Weber | 089-1234567 Munich"));
        assertTrue(rows.get(4), rows.get(4).startsWith("Main Buero Service | 069-1234567 Frankfurt am Main"));
        // a number the website does not know (410) keeps no name
        assertTrue(rows.get(6), rows.get(6).startsWith("09001234567 | Germany"));
        assertTrue(web.requests().toString(), String.join("\n", web.requests()).contains("/reverselookup/search number=%2B49401234567"));
    }
}
