/*
 * Subscribes a fresh call-state listener on every broadcast, dropping the previous subscription.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.galdeto.boxtogo.utils.Log;

/**
 * Each broadcast registers a new call-state listener in place of the one registered before.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	/**
	 * Static so the listener outlives the receiver instance and the next broadcast can unsubscribe
	 * it.
	 */
	private static MyPhoneStateListener sPhoneStateListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PhoneStateReceiver.onReceive");

    	MyPhoneStateListener phoneStateListener = new MyPhoneStateListener(context);
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Null on the first broadcast in the process, when nothing is subscribed yet.
    	if (sPhoneStateListener != null) {
    		tm.listen(sPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    	}
    	// Stored before subscribing so the next call can find it.
    	sPhoneStateListener = phoneStateListener;
    	tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
