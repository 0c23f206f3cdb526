package de.galdeto.boxtogo.exceptions;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Tools;
import standin.WebServicesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Crash report: an uncaught exception is written to the app's file, posted to the crash server and handed on. */
public class ExceptionHandlerTest extends JobTestBase {

    /**
     * Captured when the test instance is created, before any test replaces it.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // Puts the previous handler back, so the app's handler and the recording lambda do not
        // stay in effect for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // join returns after the thread has died, by which time the handler has run for its
        // uncaught exception.
        thread.join();
    }

    private long reports(WebServicesStandIn web) {
        return web.requests().stream().filter(line -> line.startsWith("POST /crash ")).count();
    }

    @Test
    public void anUncaughtExceptionIsWrittenReportedAndHandedOnAtMostOnceAMinute() throws Exception {
        WebServicesStandIn web = AppHost.startWebServices();
        long reported = reports(web);
        // the new process's own handler, which the app's handler hands every crash on to
        List<Throwable> platform = new CopyOnWriteArrayList<>();
        // Must come before startMain, so that this is the handler the app's one finds and hands on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platform.add(e));
        startMain();

        crash("widget state lost");
        assertTrue(runUntil(() -> reports(web) == reported + 1));
        assertTrue(web.requests().stream().anyMatch(line -> line.startsWith("POST /crash ") && line.contains("message=widget+state+lost")
                && line.contains("VERSION_CODE=") && line.contains("stacktrace=")));
        File file = Tools.appFilename(app, "exceptions.txt");
        String written = Files.readString(file.toPath());
        assertTrue(written, written.contains("\twidget state lost\njava.lang.IllegalStateException: widget state lost"));
        assertEquals(1, platform.size());
        assertTrue(SettingsDatabase.getInstance().getLong(app.getContentResolver(), 0, "lastexception", 0L) > 0);

        // a second crash within the minute is handed on, but neither written nor reported again
        crash("second crash");
        // The condition is never true, so this just lets background work run for 1000 ms before
        // checking that nothing more was written or posted.
        AppHost.run(app, 1000, () -> false);
        assertEquals(2, platform.size());
        assertEquals(written, Files.readString(file.toPath()));
        assertEquals(reported + 1, reports(web));
    }
}
