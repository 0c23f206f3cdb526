/*
 * Variant of the guest WLAN dialog launched from a home-screen widget. It reuses the parent's form
 * and checks unchanged and replaces only set: instead of returning a result, it sends the values
 * to ConnectionService with action "wlanguestset" through Main.startService, then closes.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Intent;

import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.utils.Log;

public class WlanGuestDialogWidget extends WlanGuestDialog {

	@Override
	protected void set(WlanGuestState state, int mode, String ssid, String wpaKey, int activateGuestAccess, int downTimeValue) {
		Log.d("WlanGuestDialogWidget.set: state = " + state);
		Log.d("WlanGuestDialogWidget.set: mode = " + mode);
		Log.d("WlanGuestDialogWidget.set: ssid = " + ssid);
		Log.d("WlanGuestDialogWidget.set: activateGuestAccess = " + activateGuestAccess);
		Log.d("WlanGuestDialogWidget.set: downTimeValue = " + downTimeValue);
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "wlanguestset");
		intent.putExtra("boxid", boxId);
		// The widget id comes from the intent that opened this dialog, and is 0 when that intent
		// has none.
		intent.putExtra("appWidgetId", getIntent().getIntExtra("appWidgetId", 0));
		intent.putExtra("mode", mode);
		intent.putExtra("ssid", ssid);
		intent.putExtra("password", wpaKey);
		intent.putExtra("activate", activateGuestAccess);
		intent.putExtra("downTime", downTimeValue);
		Main.startService(context, intent);
		finish();
	}
}
