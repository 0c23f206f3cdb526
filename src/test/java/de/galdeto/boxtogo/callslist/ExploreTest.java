package de.galdeto.boxtogo.callslist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;

public class ExploreTest extends JobTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Settings.setPreference(app, 0, "countrycode", "+49");
        Settings.setPreference(app, 0, "areacode", "030");
        Main main = startMain();
        CallsList calls = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof CallsList) calls = (CallsList) f;
        calls.onRefresh();
        CallsList c = calls;
        runUntil(() -> c.getListView().getAdapter() != null && c.getListView().getAdapter().getCount() == 8);
        ListView lv = calls.getListView();
        for (int i = 0; i < lv.getChildCount(); i++) System.out.println("ROW " + texts(lv.getChildAt(i)));
        for (String r : router.requests()) System.out.println("REQ " + r);
    }
    static String texts(View v) {
        if (v instanceof TextView) return (v.getId()>0?v.getResources().getResourceEntryName(v.getId()):"?")+(v.isShown()?"":"(hidden)")+"=" + ((TextView) v).getText() + " | ";
        String s = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
