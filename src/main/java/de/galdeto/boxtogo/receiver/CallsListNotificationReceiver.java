/*
 * Handles the actions sent from calls-list notifications. "delete" marks the entry locally,
 * refreshes the widget and the open calls list, and removes the message on the box in a worker
 * thread; that thread reports back through a main-looper Handler that shows a Toast. Both "delete"
 * and "deleteNotification" dismiss the notification and drop the entry's id from the box's stored
 * list of notified ids. When that list becomes empty, the code either restores the permanent
 * notification or cancels the group notification.
 */
package de.galdeto.boxtogo.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;

import java.util.List;

public class CallsListNotificationReceiver extends BroadcastReceiver {
	/**
	 * The box call runs on a new thread, and its result comes back as a Message to a Handler on
	 * the main looper, so the Toasts are shown from the UI thread.
	 */
	private void deleteMessage(Context context, CallsListEntry entry) {
		Log.d("CallsListNotificationReceiver.deleteMessage: entry = " + entry);

		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String errorMessage = data.getString("errormessage");
				int messageCount = data.getInt("count", 0);

				// An error message takes precedence over the count, and a count of zero shows no
				// Toast at all.
				if (Tools.isNotEmpty(errorMessage)) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				}
				else if (messageCount > 0) {
					// For example, a count of 1 uses oneMessageDeleted, and a count of 3 formats
					// messagesDeleted with 3.
					String deletedMessage = messageCount == 1 ? context.getString(R.string.oneMessageDeleted) : context.getString(R.string.messagesDeleted, messageCount);
					Toast.makeText(context, deletedMessage, Toast.LENGTH_LONG).show();
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					Connection connection = Connection.connectionHelper(context, entry.getBoxId(), "deleteMessage");
					int messageCount = connection.deleteMessage(entry);

					Tools.sendMessage(handler, "count", messageCount);
				} catch (Exception exception) {
					Tools.sendMessage(handler, exception);
				}
			}
		}.start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CallsListNotificationReceiver.onReceive");
		
		String action = intent.getExtras().getString("action");
		// Missing extras fall back to Integer.MAX_VALUE for the box id and to -1 for the entry id
		// and the notification id.
		int boxId = intent.getExtras().getInt("boxid", Integer.MAX_VALUE);
		long id = intent.getExtras().getLong("id", -1L);
		int notificationId = intent.getExtras().getInt("notificationId", -1);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Log.d("CallsListNotificationReceiver.onReceive: action = " + action + ", boxId = " + boxId + ", id = " + id + ", notificationId = " + notificationId);
		
		if ("delete".equals(action)) {
			CallsListDatabase.getInstance().update(context.getContentResolver(), id, 0);
			
			WidgetProviderCallslist.updateAll(context);
			context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview"));
			
			CallsListEntry entry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), id);
			// The delete on the box writes the whole entry back, so it goes read and notified.
			entry.setUnread(false);
			entry.setNotified(true);
			deleteMessage(context, entry);
		}
		
		// A "delete" action also enters this block, so deleting an entry dismisses its
		// notification as well.
		if ("delete".equals(action) || "deleteNotification".equals(action)) {
			notificationManager.cancel(notificationId);
			
			CallsListDatabase.getInstance().update(context.getContentResolver(), id, 5);
			CallsListDatabase.getInstance().update(context.getContentResolver(), id, 6);
			
			// Ids are stored as strings, so the entry id is converted with "" + id before removal.
			// The list is written back only if that id was actually present.
			List<String> notificatedIds = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), boxId, "notificationIds", null);
			
			Log.d("CallsListNotificationReceiver.onReceive: notificatedIds = " + notificatedIds);
			
			if (notificatedIds != null) {
				if (notificatedIds.remove("" + id)) {
					SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", notificatedIds);
				}
				
				boolean permanentNotification = Settings.getPreference(context, boxId, "permanentnotification", false);
				
				// Only the removal of the last notified id gets here; while other ids remain, the
				// group stays.
				if (notificatedIds.isEmpty()) {
					// Below API 26 a permanent notification is posted again after 1000 ms instead
					// of being cancelled. The Handler uses the looper of the thread running
					// onReceive, which for a broadcast receiver is the main thread.
					if (permanentNotification && (Build.VERSION.SDK_INT < 26)) {
						final int permanentBoxId = boxId;
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d("CallsListNotificationReceiver.onReceive: restore permanent notification...");
								CallsList.notification(context, permanentBoxId, true);
							}
						}, 1000);
					}
					else {
						Log.d("CallsListNotificationReceiver.onReceive: Delete group notification...");
						// The group notification id is the box id offset by 1000
						notificationManager.cancel(boxId + 1000);
					}
				}
			}
		}
	}
}
