package de.galdeto.boxtogo.child_protection;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.Tabs;

import static org.robolectric.Shadows.shadowOf;

public class ChildProtectionTest extends JobTestBase {

    @Test
    public void explore() throws Exception {
        Main main = startMain();
        ChildProtection tab = Tabs.show(main, "childprotection");
        System.out.println("cover " + (tab.getView().findViewById(R.id.layoutProCover).getVisibility() == View.VISIBLE));
        tab.refresh(0);
        runUntil(() -> tab.getListAdapter().getCount() > 0);
        System.out.println("rows " + Tabs.rows(tab));
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            tab.onListItemClick(tab.getListView(), tab.getListView().getChildAt(i), i, 0);
            runUntil(() -> false);
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("click " + i + " -> " + (started == null ? null : started.getComponent() + " " + started.getExtras()));
            Intent svc = shadowOf(app).peekNextStartedService();
            System.out.println("svc " + svc);
        }
        System.out.println("requests " + router.requests());
    }
}
