/*
 * Keeps a Context and, on each call state change, reads the "callmonitor" and "callmonitormobile"
 * preferences through Settings with false as default.
 */
package de.galdeto.boxtogo.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;

import de.galdeto.boxtogo.settings.Settings;

class MyPhoneStateListener extends PhoneStateListener {
	Context context;

	public MyPhoneStateListener(Context c) {
		context = c;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		Settings.getPreference(context, "callmonitor", false);
		Settings.getPreference(context, "callmonitormobile", false);
	}
}
