/*
 * WorkManager worker that runs one connection job per execution and reschedules itself for
 * repeating jobs. It takes its job name from the first tag that is not the worker's class name.
 * The tag "callmonitor" restarts the call monitor on the main thread for every box whose
 * "callmonitor" preference is on. Any other tag turns the input data into an intent for
 * ConnectionTools.startCommand and records the refresh time. It then enqueues a delayed one-time
 * copy of itself under the same unique name, unless the interval is zero or less or the tag
 * contains "_once".
 */
package de.galdeto.boxtogo.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * special worker to manage periodic and once connections
 ******************************************************************************
 */
public class ConnectionWorker extends Worker {
  /**
   * Kept so preferences, the settings database and WorkManager can be reached from doWork.
   */
  final Context context;

  public ConnectionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
  }

  @NonNull
  @Override
  public Result doWork() {
    String tag = null;
    // WorkManager adds the worker's class name as a tag on every request, so that tag is skipped
    // and the first other tag names the job.
    for (String str : getTags()) {
      if (!getClass().getName().equals(str)) {
        tag = str;
        break;
      }
    }

    if (Tools.isNotEmpty(tag)) {
      if (tag.equals("callmonitor")) {
        Log.d("ConnectionWorker.doWork.CallMonitor");
        Executor executor = ContextCompat.getMainExecutor(context);
        // The restarts are posted to the main thread; doWork returns success right away without
        // waiting for them.
        executor.execute(() -> {
          // do something on the main thread
          for (int boxId : BoxChoose.getBoxIdSet(context)) {
            if (Settings.getPreference(context, boxId, "callmonitor", false)) {
              CallMonitor.restartCallMonitorService(context, boxId);
            }
          }
        });
        return Result.success();
      } else {
        String action = getInputData().getString("action");
        if (Tools.isNotEmpty(action)) {
          int boxId = getInputData().getInt("boxid", 0);
          boolean wifiAvailable = getInputData().getBoolean("iswifi", false);
          // The "interval"+action preference holds two comma-separated millisecond values, wifi
          // first and mobile second. For example, "900000,3600000" with iswifi true gives 900000.
          long interval = Long.parseLong(Settings.getPreference(context, boxId, "interval" + action).split(",")[wifiAvailable ? 0 : 1]);

          // The bracketed value is the interval in whole minutes, e.g. 900000 / 60000 = 15.
          Log.d("ConnectionWorker.doWork: tag = " + tag + ", interval = " + interval + " (" + interval / 60000 + ")");

          String networkType = wifiAvailable ? "wifi" : "mobile";

          // The key is built per action and network type, e.g. action A on wifi stores the current
          // time under "A_lastrefresh_wifi".
          SettingsDatabase.getInstance().
              put(context.getContentResolver(), boxId, action + "_lastrefresh_" + networkType, System.currentTimeMillis());

          Intent intent = new Intent();
          // All input data becomes intent extras and the tag is added, so ConnectionTools receives
          // the same fields as when it is started from ConnectionService.
          Tools.copyExtras(getInputData(), intent);
          intent.putExtra("tag", tag);

          ConnectionTools.getInstance(context).startCommand(intent);

          // Only repeating jobs chain a new run; a tag containing "_once" or a non-positive
          // interval ends the chain after this run.
          if ((interval > 0) && (!tag.contains("_once"))) {
            // The next run waits until any network is connected, on top of the delay.
            Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

            OneTimeWorkRequest oneTimeWorkRequest;
              oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ConnectionWorker.class).
                  addTag(tag).
                  setInitialDelay(interval, TimeUnit.MILLISECONDS).
                  setConstraints(constraints).
                  setInputData(getInputData()).
                  build();

            Log.d("ConnectionWorker.doWork.enqueueUniqueWork: tag = " + tag);
            // REPLACE cancels any pending work with the same unique name, so at most one scheduled
            // run exists per tag. The input data is reused unchanged, so "iswifi" keeps its
            // original value.
            WorkManager.getInstance(context).
                enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
          }

          return Result.success();
        }
      }
    }

    // A run without its own tag and one with an empty action both end here.
    return Result.failure();
  }

}
