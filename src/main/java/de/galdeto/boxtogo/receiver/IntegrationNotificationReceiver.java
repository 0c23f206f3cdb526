/*
 * Handles button taps on the integration notification and redraws it. An id of -1 toggles
 * "remember choice", an id of -2 toggles "anonymous", and any other id is taken as the chosen box
 * and stored as the last integration box. The notification is then rebuilt with the updated
 * values.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.services.IntegrationService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class IntegrationNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int boxId;
		String phoneNumber;
		String name;
		boolean rememberChoice;
		boolean anonymous;
		
		// A null intent does nothing.
		if (intent != null) {
			boxId = intent.getIntExtra("boxid", 0);
			int id = intent.getIntExtra("id", 0);
			phoneNumber = intent.getStringExtra("phonenumber");
			name = intent.getStringExtra("name");
			rememberChoice = intent.getBooleanExtra("rememberChoice", false);
			anonymous = intent.getBooleanExtra("anonymous", false);
			
			Log.d("IntegrationNotificationReceiver.onReceive: boxId = " + boxId + ", id = " + id + ", phonenumber = " + phoneNumber + ", rememberChoice = " + rememberChoice + ", anonymous = " + anonymous);
			
			// Example: id -1 with rememberChoice false rebuilds the notification with true and
			// keeps the box id from the "boxid" extra.
			if (id == -1) {
				rememberChoice = !rememberChoice;
			}
			else if (id == -2) {
				anonymous = !anonymous;
			}
			else {
				boxId = id;
				Settings.setPreference(context, "lastIntegrationBoxId", boxId);
			}
			
			IntegrationService.makeNotification(context, boxId, phoneNumber, name, rememberChoice, anonymous);
		}
	}
}
