package de.galdeto.boxtogo;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.galdeto.boxtogo.main.Main;
import standin.RouterStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the device's part, the router stand-in on the sample data (or a copy of
 * it that a test changes first), and box 0 set up as the setup assistant leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;
    protected RouterStandIn router;
    /** The copy of the sample data that a class answering from changed files works on (see copyOfSampleData). */
    protected Path data;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.device(app);
        AppHost.reset();
        router = AppHost.startRouter(routerData());
        AppHost.configureBox(app, 0, router);
    }

    @After
    public void tearDownHost() {
        router.stop();
    }

    /** The router's data folder for this test class; override to answer from other files. */
    protected Path routerData() throws IOException {
        return AppHost.ROUTER_DATA;
    }

    /** A temporary copy of the sample data, for a test class that changes or adds files. */
    protected static Path copyOfSampleData() throws IOException {
        Path copy = Files.createTempDirectory("router");
        try (Stream<Path> files = Files.walk(AppHost.ROUTER_DATA)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(AppHost.ROUTER_DATA.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return copy;
    }

    /** Writes a file of the router's answers into the data copy. */
    protected void write(String file, String text) throws IOException {
        Files.createDirectories(data.resolve(file).getParent());
        Files.write(data.resolve(file), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the box info in the data copy report the firmware 154.version, e.g. "06.20". */
    protected void firmware(String version) throws IOException {
        Path info = data.resolve("jason_boxinfo.xml");
        Files.write(info, new String(Files.readAllBytes(info), StandardCharsets.UTF_8).replaceAll("154\\.\\d\\d\\.\\d\\d", "154." + version).getBytes(StandardCharsets.UTF_8));
    }

    /** Main started as the launcher starts it. */
    protected Main startMain() {
        return Robolectric.buildActivity(Main.class).setup().visible().get();
    }

    /** Lets the app and the services it starts run until the condition holds (at most 60 s). */
    protected boolean runUntil(BooleanSupplier condition) throws Exception {
        return AppHost.run(app, 60000, condition);
    }

    /** Taps the view in the list as a finger does: down and up at its centre, handed to the list, which passes them on. */
    protected static void tapOn(ViewGroup list, View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** True once the router stand-in logged a request line containing each of the parts. */
    protected boolean requested(String... parts) {
        for (String line : router.requests()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
