package de.galdeto.boxtogo.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.utils.Log;

/**
 * The "ignore" action of the call-monitor notification: removes the notification (id 2) and
 * closes the CallMonitor screen.
 */
public class CallMonitorNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CallMonitorNotificationReceiver.onReceive");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);

		Intent intentClose = new Intent(CallMonitor.INTENT_UPDATE);
		intentClose.putExtra("action", "close");
		intentClose.setPackage(context.getPackageName());
		context.sendBroadcast(intentClose);
	}
}
