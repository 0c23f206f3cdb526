/*
 * Stores "*deactivated*" as the "smartwatch" preference when the action extra is "disable". A null
 * intent or any other action leaves the setting unchanged.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.settings.Settings;

public class SmartwatchServiceNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getStringExtra("action") : null;
		
		if (intent != null && "disable".equals(action)) {
			Settings.setPreference(context, "smartwatch", "*deactivated*");
		}
	}
}
