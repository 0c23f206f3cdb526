/*
 * Restores each configured box's background work when this broadcast arrives. For every box id it
 * posts the calls-list notification if a refresh interval is set. It also starts the call monitor
 * service when the call monitor is on and Tools.isFull() holds. Finally it sets an alarm for the
 * tab actions the build allows.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class AutostartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AutostartReceiver.onReceive");
		
		for (Integer boxId : BoxChoose.getBoxMap(context).keySet()) {
			String intervalCallslist = Settings.getPreference(context, boxId, "intervalcallslist");
			boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);
			
			Log.d("AutostartReceiver.onReceive: boxId = " + boxId + ", intervalCallslist = " + intervalCallslist + ", callMonitor = " + callMonitor);
			
			// The preference holds "wifi,mobile" intervals, so "0,0" means neither network
			// refreshes and no notification is posted.
			if (!intervalCallslist.equals("0,0")) {
				CallsList.notification(context, boxId, true);
			}
			if (Tools.isFull() && callMonitor) {
				CallMonitor.startCallMonitorService(context, boxId);
			}
			
	        for (int i = 0; i < Main.TAB_KEYS.length; i++) {
	        	String action = Main.TAB_KEYS[i];
	        	
	        	// Without the full build only the "callslist" alarm is set; with it every entry of
	        	// Main.TAB_KEYS gets one.
	        	if (action.equals("callslist") || Tools.isFull()) {
	        		Main.setAlarm(context, boxId, action, true, false);
	        	}
			}
		}
	}
}
