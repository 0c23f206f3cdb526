/*
 * Runs when a scheduled alarm fires. It reads the box id, action, interval and network flag from
 * the intent extras and records the current time as that action's last refresh for the current
 * network. It then sends the same intent on to ConnectionService, so the service gets the alarm's
 * extras unchanged.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.utils.Log;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlarmReceiver.onReceive");
		
		Bundle bundle = intent.getExtras();
		
		// An alarm without extras is ignored: no timestamp is written and no service is started.
		if (bundle != null) {
			int boxId = bundle.getInt("boxid", 0);
			String action = bundle.getString("action");
			long interval = bundle.getLong("interval", 0);
			boolean isWifi = bundle.getBoolean("iswifi");
			
			Log.d("AlarmReceiver.onReceive: boxId = " + boxId + ", action = " + action + ", interval = " + (interval / 60000) + ", isWifi = " + isWifi);
			
			// The key joins the action and the network, e.g. action "callslist" on wifi gives
			// "callslist_lastrefresh_wifi".
			String networkType = isWifi ? "wifi" : "mobile";
			
			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, action + "_lastrefresh_" + networkType, System.currentTimeMillis());
			
			// Forward the alarm extras to the connection service
			intent.setClass(context, ConnectionService.class);
			Main.startForegroundService(context, intent);
		}
	}
}
