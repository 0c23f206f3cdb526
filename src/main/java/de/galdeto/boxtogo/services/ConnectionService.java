/*
 * Foreground service that runs one connection job per start command and keeps an ongoing
 * notification up while that job runs. Each start re-initialises logging from the "logs"
 * preference and posts the notification. It then registers a job-finished listener with
 * ConnectionTools under the intent's tag and passes the intent to ConnectionTools.startCommand.
 * When the job for that tag reports finished, the listener removes the notification with
 * stopForeground(true). The service itself is not stopped there, and binding is refused.
 */
package de.galdeto.boxtogo.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Arrays;

/**
 * public class
 ******************************************************************************
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class ConnectionService extends Service {
  /**
   * The service is its own Context; it is used for preferences, the notification channel, the
   * pending intent and the ConnectionTools singleton.
   */
  private final Context context = this;

  @Override
  public void onCreate() {
    // Log.init gets the service context only when the "logs" preference is true and null
    // otherwise, so the setting is read again on every create.
    if (Settings.getPreference(context, "logs", false)) {
      Log.init(context);
    } else {
      Log.init(null);
    }
    Log.d("ConnectionService.onCreate");
  }

  /**
   * makes a notification to keep ConnectionService running
   *
   * @param boxId boxId
   */
  @SuppressLint("WrongConstant")
  private void startForeground(int boxId) {
    // The box id only goes into the log; the notification built below looks the same for every
    // box.
    Log.d("ConnectionService.startForeground: boxId = " + boxId);

    String CHANNEL_ID = "connectionService";
    NotificationManager mNotificationManager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

    // The channel is created once with low importance, no lights, vibration, badge or sound, and
    // secret lockscreen visibility. Later runs only log the existing channel's settings, so
    // changes the user made to the channel are kept.
    NotificationChannel channel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
    if (channel != null) {
      Log.d("ConnectionService.startForeground.channel: name = " + channel.getName() +
          ", importance = " + channel.getImportance() + ", description = " + channel.getDescription() +
          ", group = " + channel.getGroup() + ", lockscreenVisibility = " + channel.getLockscreenVisibility() +
          ", id = " + channel.getId() + ", sound = " + channel.getSound() + ", lights = " + channel.shouldShowLights() +
          ", vibration = " + channel.shouldVibrate() + ", vibrationPattern = " +
          Arrays.toString(channel.getVibrationPattern()));
    } else {
      channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.connectionService), NotificationManager.IMPORTANCE_LOW);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      channel.setSound(null, new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .build());
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mNotificationManager.createNotificationChannel(channel);
    }

    notificationBuilder
        .setWhen(System.currentTimeMillis());

    notificationBuilder
        .setSmallIcon(R.drawable.ic_stat_connection_service);

    notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

    notificationBuilder
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), Tools.appIconId()));
    notificationBuilder.setContentTitle(getString(R.string.connectionService));
    notificationBuilder.setContentText(getString(R.string.establishConnection));
    // Max 0, progress 0 and indeterminate true give a spinning bar with no percentage while the
    // connection is set up.
    notificationBuilder.setProgress(0, 0, true);

    android.content.Intent openIntent = new Intent(context, Main.class);
    // CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
    // instance when the notification is tapped.
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(this, 0, openIntent, Tools.pendingIntentFlag());

    notificationBuilder
        .setContentIntent(pending);

    notificationBuilder
        .setOngoing(true);

    notificationBuilder
        .setAutoCancel(false);

    notificationBuilder
        .setPriority(Notification.PRIORITY_MIN);

    // The fixed id 3 makes every start command replace the same notification rather than add
    // another.
    startForeground(3, notificationBuilder.build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Settings.getPreference(context, "logs", false)) {
      Log.init(context);
    } else {
      Log.init(null);
    }
    Log.d("ConnectionService.onStartCommand");

    // A missing "boxid" extra becomes box 0.
    if (Build.VERSION.SDK_INT >= 26) {
      int boxId = intent.getIntExtra("boxid", 0);
      startForeground(boxId);
      String action = intent.getStringExtra("action");
      int appWidgetId = intent.getIntExtra("appWidgetId", 0);
      Log.d("ConnectionService.onStartCommand: action = " + action + ", widgetId = " + appWidgetId);

      String tag = intent.getStringExtra("tag");
      // With no tag, one is built from the action and the current millis, e.g. action A gives "A_"
      // plus the time. It is written back into the intent so ConnectionTools sees the same tag the
      // listener is registered under.
      if (Tools.isEmpty(tag)) {
        tag = action + "_" + System.currentTimeMillis();
        intent.putExtra("tag", tag);
      }

      // The listener is registered before startCommand is called, so it is already in place when
      // the job for this tag starts.
      ConnectionTools.getInstance(context).
          addOnJobFinishedListener(tag, tag1 -> {
            Log.d("ConnectionService.onStartJob.onJobFinished: tag = " + tag1);
            Log.d("ConnectionService.onStartJob.onJobFinished.stopForeground");
            stopForeground(true);
          }).
          startCommand(intent);
    } else {
      ConnectionTools.getInstance(context).startCommand(intent);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service without
    // a new start intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.d("ConnectionService.onDestroy");
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; only started commands are handled.
    return null;
  }

}
