/*
 * Robolectric tests that drive Main through its tab lists, drawer header buttons, toolbar menu and
 * start-up rating prompt, and check what each action shows or starts. shownTab settles the main
 * looper and finds the resumed, user-visible list fragment. rows asks that fragment's adapter for
 * a view of each position and flattens it with texts. chosen unwraps the intent inside the next
 * started chooser. Settings written in one step carry into the next startMain, which the demo and
 * rating checks rely on.
 */
package de.galdeto.boxtogo.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.WebViewBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Demo data in the tabs, and share, info, rate and help from the drawer header and the menus. */
public class DemoAndHelpTest extends JobTestBase {

    /**
     * Idles the main looper before looking, so fragment work posted by a page change has run; the
     * first fragment that is both resumed and user-visible wins, and if none matches an
     * IllegalStateException ends the test.
     */
    private static BoxToGoListFragment shownTab(Main main) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BoxToGoListFragment && fragment.isResumed() && fragment.getUserVisibleHint()) {
                return (BoxToGoListFragment) fragment;
            }
        }
        throw new IllegalStateException("no tab shown");
    }

    /**
     * Depth-first walk that collects the text of each visible TextView followed by " | ". A hidden
     * view drops its whole subtree and an empty text adds nothing, so a row showing "A" and "B"
     * gives "A | B | ", which is why the tests compare prefixes.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " | " : "";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a plain View that is neither text nor
        // group yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The rows the shown tab's list binds, each as its visible texts. */
    private static List<String> rows(Main main) {
        ListView list = shownTab(main).getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Rows come from the adapter, not from laid-out children, so every position counts even
        // before the list is laid out; a null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new view for each row, so no two rows
            // share a recycled view.
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private Intent chosen(Main main) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the recorded start, so each call checks the next start
        // in order.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void demoModeShowsTheSampleRowsInsteadOfTheStoredOnesUntilTheNextStart() throws Exception {
        Main main = startMain();
        shownTab(main).onRefresh();
        assertTrue(runUntil(() -> rows(main).size() == 8));
        assertTrue(rows(main).get(0).startsWith("Anna Beispiel | "));

        // as the drawer's demo item sets it (this build takes the item out of the drawer)
        Settings.setPreference(app, "demo", true);
        // No refresh between flipping the setting and reading the rows: the list already binds the
        // eight sample calls.
        List<String> calls = rows(main);
        assertEquals(8, calls.size());
        assertTrue(calls.toString(), calls.get(0).startsWith("Brigitte Pularski | 09001") && calls.get(1).startsWith("Denise Crospy | "));

        main.getViewPager().setCurrentItem(1);
        shownTab(main).onRefresh();
        assertTrue(runUntil(() -> rows(main).size() == 3));
        assertTrue(rows(main).toString(), rows(main).get(0).startsWith("0306658874 | Target: Mailbox home | "));
        // Turning demo off shows the stored row again at once, also without a refresh.
        Settings.setPreference(app, "demo", false);
        assertTrue(rows(main).get(0).startsWith("Anrufe an 987654 | Target: 01701234567"));

        Settings.setPreference(app, "demo", true);
        // A new start after demo was switched on leaves demo off, so demo lasts only until the
        // next start.
        startMain();
        assertFalse(Tools.isDemo(app));
    }

    @Test
    public void drawerHeaderAndMenusStartShareMailTheWebHelpAndTheRating() throws Exception {
        Main main = startMain();
        main.findViewById(R.id.imageButtonShare).performClick();
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the app URL, a blank line, then the free edition's description.
        assertEquals(app.getString(R.string.boxToGoUrl) + "\n\n" + app.getString(R.string.appDescriptionFree), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.imageButtonInfo).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Tools.appNameVersion(app), shadowOf(info).getTitle().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertTrue(main.getToolbar().getMenu().performIdentifierAction(R.id.menuHelp, 0));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewBrowser.class.getName(), help.getComponent().getClassName());
        WebViewBrowser browser = Robolectric.buildActivity(WebViewBrowser.class, help).setup().get();
        String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        // startsWith leaves any query parameters after topic=content unchecked.
        assertTrue(url, url.startsWith(app.getString(R.string.webHelpUrl) + "?page=" + app.getString(R.string.callslistHelpLink) + "&topic=content&"));

        // after twenty starts the app asks for a rating once (the day's server check has run)
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "lastupdate", System.currentTimeMillis());
        // The key carries the version name with dots as underscores, so version "1.2.3" reads
        // "countstarts_1_2_3"; 21 starts is past the threshold.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "countstarts_" + Tools.versionName(app).replace('.', '_'), 21);
        Main again = startMain();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.feedbackTitle), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=de.galdeto.boxtogofree", shadowOf(again).getNextStartedActivity().getDataString());
        // Agreeing to rate opens the store page and stores "rate" as true.
        assertTrue(SettingsDatabase.getInstance().getBoolean(app.getContentResolver(), 0, "rate", false));
    }
}
