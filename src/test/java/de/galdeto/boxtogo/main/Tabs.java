package de.galdeto.boxtogo.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: shows a tab of Main as the tab strip does, and reads the rows its list shows. */
public final class Tabs {

    private Tabs() {
    }

    /** Selects the tab and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends BoxToGoListFragment> T show(Main main, String tab) {
        Main.MyPagerAdapter adapter = (Main.MyPagerAdapter) main.getViewPager().getAdapter();
        int position = adapter.getPosition(tab);
        main.getViewPager().setCurrentItem(position, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (T) adapter.instantiateItem(main.getViewPager(), position);
    }

    /** The rows the fragment's list shows, each as its visible texts joined by " | ". */
    public static List<String> rows(BoxToGoListFragment fragment) {
        ListView list = layout(fragment.getListView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))).replace('\n', ' '));
        }
        return rows;
    }

    /** Lays the list out tall enough that each of its rows has a view (and dialog lists their checks). */
    public static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
