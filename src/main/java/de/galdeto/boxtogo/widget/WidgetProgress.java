/*
 * Shows a progress screen while a widget action runs and closes it on request. start() opens it in
 * a new, cleared task; stop() broadcasts a "stop" action that the receiver handles while the
 * activity is resumed, and a new intent with a "stop" extra also closes it. A 60-second timer
 * finishes it in any case.
 */
package de.galdeto.boxtogo.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;

public class WidgetProgress extends Activity {

    public static final String INTENT_UPDATE = "de.galdeto.boxtogo.WidgetProgress.UPDATE";

    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("WidgetProgress.onCreate");

        setContentView(R.layout.tranbsparent_progress);
        
        // Registered only between onResume and onPause, so a stop broadcast is handled only while
        // the activity is in the foreground.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
    			String action = intent.getStringExtra("action");
            	Log.d("WidgetProgress.onCreate.onReceive: action = " + action);
            	if ("stop".equals(action)) {
            		finish();
            	}
            }
        };

        final Handler handler = new Handler();
        // After 60000 ms the activity finishes even if no stop arrived.
        handler.postDelayed(this::finish, 60000);

        // Lets the window extend beyond the screen decorations.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("WidgetProgress.onNewIntent");

		String action = intent.getStringExtra("action");
    	if ("stop".equals(action)) {
    		finish();
    	}
	}

	@Override
    protected void onResume() {
        super.onResume();

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; stop() sends from this app,
        // so it still arrives.
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter(INTENT_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (updateReceiver != null) {
            // Pairs with the registration in onResume; unregistering a receiver that is not
            // registered would throw.
            unregisterReceiver(updateReceiver);
        }
    }

    public static void start(final Context context) {
		Intent intent = new Intent(context, WidgetProgress.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Together with NEW_TASK this clears any earlier activities in the target task before this
        // one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
    }

    public static void stop(final Context context) {
		context.sendBroadcast(new Intent(WidgetProgress.INTENT_UPDATE).putExtra("action", "stop"));
    }
    
}
