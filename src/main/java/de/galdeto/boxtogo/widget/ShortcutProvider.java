/*
 * Runs a widget shortcut without showing any screen: the activity reads a widget id from its
 * launch intent, hands it to start() and finishes at once. start() loads the stored widget entry,
 * asks WidgetProvider through a broadcast to handle it as a click, then posts a progress
 * notification for it. notification() and cancelNotification() share notification id 4, so a new
 * shortcut notification replaces the previous one and a single cancel clears it.
 */
package de.galdeto.boxtogo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ShortcutProvider extends Activity {

	/**
	 * The activity itself, kept as a Context to pass to the static start().
	 */
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without this
		// extra skips start().
		final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		Log.d("ShortcutProvider.onCreate: widgetId = " + widgetId);

		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				start(context, widgetId);
		}

		// Reached whether or not a shortcut ran, so the activity never stays on screen.
		finish();
	}

	public static void start(final Context context, final int widgetId) {
		Log.d("ShortcutProvider.start: widgetId = " + widgetId);
		// Null means no stored entry for this id, and then neither the broadcast nor the
		// notification happens.
		WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

		Log.d("ShortcutProvider.start: entry = " + widgetEntry);
		if (widgetEntry != null) {
			
			// The explicit component plus the click action routes the request to WidgetProvider's
			// receiver, carrying the same widget id as the shortcut.
			Intent callIntent = new Intent(context, WidgetProvider.class);
			callIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			callIntent.setAction("android.appwidget.action.APPWIDGET_CLICK");
			context.sendBroadcast(callIntent);
			
			notification(context, widgetEntry);
		}
	}
	
	/**
	 * The lint check is suppressed because the O-only channel calls below sit behind an SDK
	 * version check.
	 */
	@SuppressLint("NewApi")
	public static void notification(final Context context, final WidgetEntry widgetEntry) {
		final int boxId = widgetEntry.getBoxId();
		final String description = widgetEntry.getDescription();
		Log.d("ShortcutProvider.notification: boxId = " + boxId + ", description = " + description);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The channel id "shortcut" must match the one looked up or created below; on O and
			// later the notification is posted to that channel.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "shortcut");
	
			mBuilder.setSmallIcon(R.drawable.ic_stat_widget);
			mBuilder.setAutoCancel(true);
			mBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setContentTitle(context.getString(R.string.shortcut));
			mBuilder.setContentText(description);
			mBuilder.setLargeIcon(ConfigureActivity.shortcutIcon(context, widgetEntry));
			// Zero max and zero progress with indeterminate set shows an endless bar rather than a
			// measured one.
			mBuilder.setProgress(0, 0, true);
						
			Intent notificationIntent = new Intent(context, Main.class);
			notificationIntent.putExtra("boxid", boxId);
			notificationIntent.putExtra("tab", "callslist");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			// Request code 0 is fixed, so every shortcut notification shares one PendingIntent,
			// and FLAG_UPDATE_CURRENT replaces its extras with this entry's box id.
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(intent);
			
			// This priority only matters before O; from O on the channel's importance decides.
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// An existing channel is only logged and left as it is, so its settings, including
				// any the user changed, are kept; the channel is built only when it is missing.
				NotificationChannel notificationChannel = notificationManager.getNotificationChannel("shortcut");
				if (notificationChannel != null) {
					Log.d("ShortcutProvider.notification.channel: name = " + notificationChannel.getName() + ", importance = " + notificationChannel.getImportance() + ", description = " + notificationChannel.getDescription() + ", lockscreenVisibility = " + notificationChannel.getLockscreenVisibility() + ", group = " + notificationChannel.getGroup() + ", id = " + notificationChannel.getId() + ", sound = " + notificationChannel.getSound() + ", lights = " + notificationChannel.shouldShowLights() + ", vibration = " + notificationChannel.shouldVibrate() + ", vibrationPattern = " + Tools.arrayToString(notificationChannel.getVibrationPattern()));
				}
				else {
					// Low importance together with no lights, no vibration, no badge and a null
					// sound keeps the notification silent; VISIBILITY_SECRET hides it on the lock
					// screen.
					notificationChannel = new NotificationChannel("shortcut", context.getString(R.string.shortcut), NotificationManager.IMPORTANCE_LOW);
		
					notificationChannel.enableLights(false);
					notificationChannel.enableVibration(false);
					notificationChannel.setShowBadge(false);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
					notificationChannel.setSound(null, audioAttributes);
		
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
			else {
				// Before O there is no channel, so clearing the defaults keeps sound, vibration
				// and lights off.
				mBuilder.setDefaults(0);
			}
			
			try {
				// A failure to post is only logged, so the caller carries on without the
				// notification.
				notificationManager.notify(4, mBuilder.build());
			}
			catch (Exception ex) {
				Log.w("ShortcutProvider.notification", ex);
			}
		}
	}

	public static void cancelNotification(Context context) {
		Log.d("ShortcutProvider.cancelNotification");
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// Same id 4 as in notification(), so this removes the shortcut notification if it
				// is shown.
				notificationManager.cancel(4);
			}
		}
		catch (Exception ex) {
			Log.w("ShortcutProvider.cancelNotification", ex);
		}
	}
}
