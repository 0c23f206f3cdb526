/*
 * Opens the statistics screen over the eight refreshed calls and reads its pages as bound rows:
 * calls per number, per hour and per month. It runs once for box 0 and once with all boxes chosen,
 * and expects the same date range and the same size of numbers page both times.
 */
package de.galdeto.boxtogo.callslist;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.BoxChoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The statistics screen (pro: started as the menu starts it, with the box) over the stored calls. */
public class CallsListStatisticsTest extends CallsTestBase {

    /**
     * Switches the pager without animation and settles. It then reads the page whose statistics
     * fragment has the user-visible hint, and throws an AssertionError if no such fragment is
     * found.
     */
    private List<String> page(CallsListStatistics statistics, int tab) throws Exception {
        ((ViewPager) statistics.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        settle();
        for (Fragment fragment : statistics.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallsListStatisticsFragment && fragment.getUserVisibleHint()) {
                ListView list = ((CallsListStatisticsFragment) fragment).getListView();
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
                }
                return rows;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    @Test
    public void pagesCountCallsPerNumberHourAndMonth() throws Exception {
        startAndRefresh(8);
        menu(R.id.menuStatistics, true);
        // The prepared menu answers with the pro dialog, so the screen is built directly from the
        // intent the menu would start.
        assertProDialog();
        CallsListStatistics statistics = Robolectric.buildActivity(CallsListStatistics.class,
                new Intent(app, CallsListStatistics.class).putExtra("boxid", 0)).setup().visible().get();
        settle();
        assertEquals("11.01.25 - 15.01.25", String.valueOf(statistics.getSupportActionBar().getSubtitle()));

        List<String> numbers = page(statistics, 0);
        assertEquals(7, numbers.size());
        // Two calls between 11.01 and 15.01, which is five days inclusive: 2 / 5 * 7 = 2.8 calls
        // per week.
        assertTrue(numbers.toString(), numbers.contains("Anna Beispiel | 030-123456 | Berlin | 2 calls | 2.8 calls per week"));
        // One of the eight calls falls in hour 09: 1 / 8 = 12.5 %.
        assertTrue(page(statistics, 2).contains("09 | 1 calls | 12.5 %"));
        assertEquals("[01.2025 | 8 calls | 83 min in total]", page(statistics, 4).toString());

        // all boxes chosen: the same range and calls
        BoxChoose.setBoxId(app, BoxChoose.ID_ALL);
        // The chosen box is set to ID_ALL first, then a new screen is started with that id.
        statistics = Robolectric.buildActivity(CallsListStatistics.class,
                new Intent(app, CallsListStatistics.class).putExtra("boxid", BoxChoose.ID_ALL)).setup().visible().get();
        settle();
        assertEquals("11.01.25 - 15.01.25", String.valueOf(statistics.getSupportActionBar().getSubtitle()));
        assertEquals(7, page(statistics, 0).size());
    }
}
