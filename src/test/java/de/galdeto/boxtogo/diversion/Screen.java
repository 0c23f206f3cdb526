package de.galdeto.boxtogo.diversion;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import java.util.ArrayList;
import java.util.List;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;

/** What a screen of the diversion, mailbox and fax tests shows: list rows and texts as the user reads them. */
public final class Screen {

    private Screen() {
    }

    /**
     * Switches Main to the tab at the position, as a swipe does, once the box model and firmware
     * that the tab's requests depend on are known; returns the tab's fragment once it is resumed.
     */
    public static <T extends Fragment> T showTab(Main main, int position, Class<T> type) throws Exception {
        AppHost.run(main.getApplication(), 20000, () -> !BoxInfo.isUndefined(main, 0));
        main.getViewPager().setCurrentItem(position, false);
        List<T> tab = new ArrayList<>();
        AppHost.run(main.getApplication(), 20000, () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isResumed() && tab.isEmpty()) {
                    tab.add(type.cast(fragment));
                }
            }
            return !tab.isEmpty();
        });
        return tab.get(0);
    }

    /** Taps the row of the shown list. */
    public static void click(Activity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The shown tab's list (the list fragment's android.R.id.list). */
    public static ListView list(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /** Each row of the shown list as its visible texts joined by " | ". */
    public static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    /** The visible texts of a view, joined by " | ", line breaks as spaces. */
    public static String text(View view) {
        return String.join(" | ", texts(view)).replace('\n', ' ');
    }

    /** Lays out a view that Robolectric has not laid out (a recycler view's rows) on a phone-sized area. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static ListView find(View view) {
        if (view instanceof ListView && view.isShown() && view.getId() == android.R.id.list) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
