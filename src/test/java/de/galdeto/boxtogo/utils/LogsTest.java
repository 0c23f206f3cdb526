/*
 * Drives the common settings screen as a user would, to check the debug log's life cycle and its
 * error path without storage. commonSettings builds the Settings activity on the common header and
 * returns its preference fragment; sendLogs and zipEntries are the steps used for sending and for
 * reading the archive. The first test follows one log from switching on, through sending as a zip
 * and clearing, to the scheduled job that switches it off a day later; the second repeats sending
 * and clearing with external storage unmounted. commonSettings must run before sendLogs, since it
 * also sets the settings field that the started-activity checks read.
 */
package de.galdeto.boxtogo.utils;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log file: switched on in the common settings, sent as a zip by mail, cleared, switched off a day later. */
public class LogsTest extends JobTestBase {

    private Settings settings;

    /**
     * Opens Settings for box 0 on the common header; idling the main looper runs pending posts so
     * the fragment in R.id.fragment_main exists when it is looked up.
     */
    private PreferenceFragmentCompat commonSettings() {
        Intent intent = new Intent(app, Settings.class).putExtra("boxid", 0).putExtra("header", Settings.HEADER_COMMON);
        settings = Robolectric.buildActivity(Settings.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /**
     * Takes ShadowDialog.getLatestDialog right after the click, so it relies on the send
     * preference showing its description dialog at once.
     */
    private void sendLogs(PreferenceFragmentCompat common, String description) {
        common.findPreference("sendlogs").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDescription)).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the entry names in stream order; an archive without entries gives an empty list.
     */
    private List<String> zipEntries(File file) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void logsSwitchedOnAreWrittenSentAsAZipClearedAndSwitchedOffByTheJobADayLater() throws Exception {
        // Storage is mounted before the activity is built, so switching on, zipping and clearing
        // can reach the app directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceFragmentCompat common = commonSettings();
        common.findPreference("logs").performClick();
        assertTrue(Settings.getPreference(app, "logs", false));
        File log = Tools.appFilename(app, app.getString(R.string.debugFilename));
        // (?s) lets .* cross line breaks, so the line with a tab, a number, tab, D, tab and
        // Settings.autoDeaktivateLogs may stand anywhere in the file.
        assertTrue(Files.readString(log.toPath()).matches("(?s).*\\t\\d+\\tD\\tSettings\\.autoDeaktivateLogs\\n.*"));

        sendLogs(common, "Widget stays grey");
        // The send intent is started asynchronously, so the test waits until an activity is
        // queued; the started intent carries the ACTION_SEND intent in EXTRA_INTENT.
        assertTrue(runUntil(() -> shadowOf(settings).peekNextStartedActivity() != null));
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(app.getString(R.string.email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The typed description opens the mail text, followed by a blank line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Widget stays grey\n\n"));
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.galdeto.boxtogo.providers.FileProvider.free/app/logs.zip", zip.toString());
        // containsAll lets the archive hold further entries besides the log and the settings dump
        // of box 0.
        assertTrue(zipEntries(Tools.appFilename(app, "logs.zip")).containsAll(Arrays.asList("debug.log", "0_settings_database.txt")));

        common.findPreference("clearlogs").performClick();
        // Clearing reports through a toast, which is waited for before the directory is listed.
        assertTrue(runUntil(() -> app.getString(R.string.clearLogsSuccess).equals(ShadowToast.getTextOfLatestToast())));
        // only the log lines of the clearing itself are left
        assertEquals(Arrays.asList("debug.log"), Arrays.asList(Tools.appDirectory(app).list()));

        // the switch-off job waits a day; then the system runs it in the app's job service
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Exactly one job is expected; its minimum latency must exceed 24 hours minus one minute,
        // 86,400,000 − 60,000 = 86,340,000 ms.
        assertTrue(runUntil(() -> scheduler.getAllPendingJobs().size() == 1));
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertTrue(job.getMinLatencyMillis() > TimeUnit.HOURS.toMillis(24) - 60000);
        // The job is run by hand: the service is created and bound, and onStartJob gets the job's
        // id and extras, every other parameter being null, zero or false.
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().get();
        service.onBind(new Intent());
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The default true makes the check fail while the preference is unset; it passes only once
        // logs are stored as off.
        assertTrue(runUntil(() -> !Settings.getPreference(app, "logs", true)));
        assertTrue(runUntil(() -> Tools.appDirectory(app).list().length == 0));
        // WorkManager records the unique work autoDeactivateLogs as succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("autoDeactivateLogs").get().get(0).getState());
        // With logs off, this call must not create the file again.
        Log.d("written only while the logs are on");
        assertFalse(log.exists());
    }

    @Test
    public void withoutMountedStorageSendingAndClearingShowTheStorageError() throws Exception {
        // Set before the activity is built, so both log actions meet the storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PreferenceFragmentCompat common = commonSettings();
        String error = app.getString(R.string.errorAccessSd);

        sendLogs(common, "Widget stays grey");
        // The message must start with the SD access error, and no send intent may follow.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith(error)));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        // Dismissed first, so the check below sees a dialog shown by clearing and not the earlier
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        common.findPreference("clearlogs").performClick();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith(error)));
    }
}
