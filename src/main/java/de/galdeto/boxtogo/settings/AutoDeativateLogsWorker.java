/*
 * Background WorkManager job that switches logging off. It stores false in the "logs" preference,
 * resets the Log helper with null and clears the stored logs. It then reports success. It keeps
 * the context from its constructor for these calls.
 */
package de.galdeto.boxtogo.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.galdeto.boxtogo.utils.Log;

public class AutoDeativateLogsWorker extends Worker {

    final Context context;

    public AutoDeativateLogsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d("AutoDeativateLogsWorker.Constructor");
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("AutoDeativateLogsWorker.doWork");

        // Logs deaktivieren
        Settings.setPreference(context, "logs", false);
        // Logging is turned off in the preference before Log is reset, and the stored logs are
        // cleared afterwards. The worker reports success whatever these calls did.
        Log.init(null);
        Settings.clearLogs(context, true);
        return Result.success();
    }
}
