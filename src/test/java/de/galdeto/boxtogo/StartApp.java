/*
 * Runs as a JUnit test under Robolectric on a fixed 360x640 dp xhdpi screen with native graphics,
 * which lets the window be drawn into a real bitmap. start sets things up in order: the device,
 * the router with its data, the web services, then box 0 pointing at that router. It then builds
 * Main, lets it settle, triggers a refresh and waits for rows, and finally prints the title, tabs
 * and rows and writes the PNG. The static helpers walk the activity's fragments and view tree.
 * MainStartTest uses them to find the visible tab and read its list.
 */
package de.galdeto.boxtogo;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import standin.RouterStandIn;

/**
 * The start command (README): the router stand-in with the sample data, the first box set up as
 * the setup assistant leaves it, then the launcher activity Main in Robolectric. Prints what the
 * screen shows and saves target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.device(app);
        RouterStandIn router = AppHost.startRouter(AppHost.ROUTER_DATA);
        AppHost.startWebServices();
        // configureBox is given the router object started above, so the router must be running
        // before the box is set up.
        AppHost.configureBox(app, 0, router);

        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // With a condition that never holds, the app runs for the whole 2000 ms budget, so Main's
        // start-up work can finish before the refresh.
        AppHost.run(app, 2000, () -> false);
        // the user pulls the shown tab down to refresh it
        shownTab(main).onRefresh();
        // Waits up to 20000 ms for at least one visible row. The result is not checked, so if no
        // row appears the printout simply lists none.
        AppHost.run(app, 20000, () -> rows(main).size() > 0);

        System.out.println("title: " + texts(main.getSupportActionBar().getCustomView()));
        System.out.println("tabs: " + texts(main.findViewById(R.id.sliding_tabs)));
        for (String row : rows(main)) {
            System.out.println("row: " + row);
        }
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, and PNG is lossless, so
        // the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screenshot-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot-main.png");
        System.out.println("router requests: " + router.requests());
        router.stop();
    }

    /**
     * Returns the first BoxToGoListFragment that is both resumed and marked user-visible. A
     * resumed tab that is not in front fails getUserVisibleHint. Throws IllegalStateException when
     * no fragment qualifies, for example before Main has resumed.
     */
    static BoxToGoListFragment shownTab(Main main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BoxToGoListFragment && fragment.isResumed() && fragment.getUserVisibleHint()) {
                return (BoxToGoListFragment) fragment;
            }
        }
        throw new IllegalStateException("no tab shown");
    }

    /** The rows of the list the shown tab displays (those on screen), each as its visible texts. */
    static List<String> rows(Main main) {
        List<String> rows = new ArrayList<>();
        ListView list = findShownList(main.getWindow().getDecorView());
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Joins a row's texts with " | " and turns newlines into spaces, so texts ["A",
                // "B\nC"] become "A | B C".
                rows.add(String.join(" | ", texts(list.getChildAt(i))).replace('\n', ' '));
            }
        }
        return rows;
    }

    /** How many rows the shown tab's list holds. */
    static int rowCount(Main main) {
        ListView list = findShownList(main.getWindow().getDecorView());
        // Unlike rows, this includes rows scrolled off screen. It returns 0 while no shown list or
        // no adapter exists.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static ListView findShownList(View view) {
        // A depth-first search that returns the first shown ListView with the standard
        // android.R.id.list id. Lists on hidden tabs fail isShown and are skipped.
        if (view instanceof ListView && view.isShown() && view.getId() == android.R.id.list) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findShownList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView adds its text only if it is shown and non-empty. A ViewGroup is searched in
        // child order, so texts come out in layout order. Any other view, including a hidden
        // TextView, adds nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
