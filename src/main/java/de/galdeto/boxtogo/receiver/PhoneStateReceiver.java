package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.galdeto.boxtogo.utils.Log;

/**
 * Each broadcast registers a new call-state listener. This receiver keeps no reference to it.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PhoneStateReceiver.onReceive");

    	MyPhoneStateListener phoneStateListener = new MyPhoneStateListener(context);
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
