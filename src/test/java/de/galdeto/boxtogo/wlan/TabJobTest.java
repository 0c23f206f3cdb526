package de.galdeto.boxtogo.wlan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;

/** Job tests of one tab: Main started, the box info read, the tab brought to the front. */
@Config(qualifiers = "w400dp-h1200dp")
public abstract class TabJobTest extends JobTestBase {

    /** Starts Main, waits until it has read the box info, and shows the tab; returns its fragment. */
    protected BoxToGoListFragment showTab(String tab) throws Exception {
        Main main = startMain();
        runUntil(() -> BoxInfo.hasMinSubVersion(app, 0, "01.00"));
        main.getViewPager().setCurrentItem(((Main.MyPagerAdapter) main.getViewPager().getAdapter()).getPosition(tab), false);
        BoxToGoListFragment[] shown = new BoxToGoListFragment[1];
        runUntil(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BoxToGoListFragment && tab.equals(((BoxToGoListFragment) fragment).getTab()) && fragment.isResumed()) {
                    shown[0] = (BoxToGoListFragment) fragment;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The rows of the tab's list, each as its shown texts joined by " | ". */
    protected static List<String> rows(BoxToGoListFragment tab) {
        List<String> rows = new ArrayList<>();
        ListView list = tab.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** Taps row i of the tab's list the way the list hands a tap to the fragment. */
    protected static void tapRow(BoxToGoListFragment tab, int i) {
        ListView list = tab.getListView();
        tab.onListItemClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
