/*
 * Base activity that ties each screen into the app lock: onCreate builds an update receiver and a
 * connectivity receiver, onResume registers them and asks BoxToGoPassword.check whether to lock,
 * and onPause unregisters them. onPause stores the current time as lastPause and onDestroy resets
 * it to 0. check compares these values with the clock to decide when the password dialog appears.
 * Subclasses get their broadcasts through onReceive and can change the action they listen for by
 * overriding getUpdateReceiverAction.
 */
package de.galdeto.boxtogo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.receiver.ConnectivityReceiver;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.PermissionResultHelper;
import de.galdeto.boxtogo.utils.PermissionsResultHelper;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Map;

public class BoxToGoActivity extends AppCompatActivity {

	/**
	 * Forwards broadcasts for getUpdateReceiverAction() to onReceive; it is registered only
	 * between onResume and onPause.
	 */
	private   BroadcastReceiver updateReceiver;
	private   ConnectivityReceiver connectivityReceiver;

	protected final ActivityResultHelper<Intent, ActivityResult> activityResultHelper = ActivityResultHelper.registerActivityForResult(this);
	protected final PermissionResultHelper<Boolean> permissionResultHelper = PermissionResultHelper.registerPermission(this);
	protected final PermissionsResultHelper<Map<String, Boolean>> permissionsResultHelper = PermissionsResultHelper.registerPermissions(this);

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BoxToGoActivity.onCreate: this = " + this);

		updateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				BoxToGoActivity.this.onReceive(intent);
			}
		};

		connectivityReceiver = new ConnectivityReceiver();
	}

	/**
	 * Handles the unlockMainView action that BoxToGoPassword.check broadcasts after authorization.
	 * It sets the content view's alpha back to 1, undoing the alpha 0 that check applied when
	 * locking. Other actions do nothing here and are left to subclasses that override this method.
	 */
	protected void onReceive(Intent intent) {
		String action = intent.getStringExtra("action");
		Log.d("BoxToGoActivity.onReceive: action = " + action + ", this = " + this);

		if ("unlockMainView".equals(action)) {
			View content = null;

			// Content Alpha
			if (findViewById(android.R.id.content) != null) {
				content = findViewById(android.R.id.content);
			} else {
				content = getWindow().getDecorView().findViewById(android.R.id.content);
			}

			if (content != null) {
				content.setAlpha(1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("BoxToGoActivity.onResume: this = " + this);

		// The same emptiness test guards the unregister in onPause, so register and unregister
		// stay paired for subclasses that return an empty action.
		if (Tools.isNotEmpty(getUpdateReceiverAction())) {
			ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(getUpdateReceiverAction()), ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// ab Android Nougat werden die Connectivity-Broadcasts hier zur Laufzeit registriert
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);
		}

		// nur prüfen, wenn nicht gerade beendet wird (z.B. Back-Button)
		if (!isFinishing()) {
			// Runs on every resume, so coming back after more than a minute away, or after a
			// process restart, locks the screen again.
			BoxToGoPassword.check(this);
		}
	}

	/**
	 * The default action is the activity's local class name plus .UPDATE, so each activity class
	 * listens on its own action. check builds the same string to address the unlock broadcast.
	 */
	protected String getUpdateReceiverAction() {
		return getLocalClassName() + ".UPDATE";
	}

	@Override
	protected void onPause() {
		Log.d("BoxToGoActivity.onPause: this = " + this);
		super.onPause();

		// Read back by BoxToGoPassword.check: if the next resume comes more than 60000 ms after
		// this time, the lock dialog appears.
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", System.currentTimeMillis());

		if (updateReceiver != null && Tools.isNotEmpty(getUpdateReceiverAction())) {
			unregisterReceiver(updateReceiver);
		}

		// ab Android Nougat wurden die Connectivity-Broadcasts in onResume registriert
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (connectivityReceiver != null) {
				unregisterReceiver(connectivityReceiver);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("BoxToGoActivity.onDestroy: this = " + this);
		super.onDestroy();

		// Writing 0 makes the next check see a gap equal to the whole current epoch time, far
		// above 60000 ms. So after destruction the next resume asks for the password whenever one
		// is set.
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", 0L);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
