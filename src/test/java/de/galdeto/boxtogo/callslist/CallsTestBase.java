package de.galdeto.boxtogo.callslist;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calls-list tab on the box set up as the setup assistant stores it. */
@Config(qualifiers = "w411dp-h1600dp")
abstract class CallsTestBase extends JobTestBase {

    protected Main main;

    /** Main started, the calls list pulled down, until it holds that many rows. */
    protected void startAndRefresh(int rows) throws Exception {
        main = startMain();
        runUntil(() -> !BoxInfo.isUndefined(app, 0));
        calls().onRefresh();
        assertTrue("rows: " + rowCount(), runUntil(() -> rowCount() == rows));
    }

    protected CallsList calls() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallsList) {
                return (CallsList) fragment;
            }
        }
        throw new IllegalStateException("no calls list");
    }

    protected int rowCount() {
        ListAdapter adapter = calls().getListView().getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Each row as the adapter binds it: its shown texts joined by " | ". */
    protected List<String> rows() {
        ListView list = calls().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))).replace('\n', ' '));
        }
        return rows;
    }

    /** The row on screen at that list position (the list is tall enough to hold all rows). */
    protected View row(int position) {
        ListView list = calls().getListView();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on the row (it expands its toolbar), then on the view with that id in it. */
    protected void tap(int position, int viewId) throws Exception {
        ListView list = calls().getListView();
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        settle();
        row(position).findViewById(viewId).performClick();
        settle();
    }

    /**
     * Picks an item of the options menu the way the action bar does. Unprepared, the menu is as
     * the fragment creates it, before the free edition marks its pro items: behind the gate.
     */
    protected void menu(int itemId, boolean prepared) throws Exception {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        if (prepared) {
            main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        settle();
    }

    /** The free edition's answer to a pro item: the dialog that says it is pro only. */
    protected void assertProDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.onlyPro), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.dismiss();
    }

    /** Picks the item with that id in the popup menu on screen. */
    @SuppressWarnings("unchecked")
    protected void popupItem(int itemId) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        for (View window : windows) {
            ListView list = find(window, ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, i);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A second of the UI's time (animations end), then the services the app started run. */
    protected void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        AppHost.run(app, 300, () -> false);
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
