/*
 * Activity dialog that loads one smart-home blind from MiscDatabase by its "boxid" and "id" extras
 * and lets the user move it with a seek bar, buttons and arrow images. Every command goes to
 * ConnectionService as a "smarthomeSetBlind" intent that carries either a target ("open", "close",
 * "stop") or a level. Progress, reload and error notices come back as INTENT_UPDATE broadcasts.
 * The receiver for them is active only between onResume and onPause. With "mode" extra 1 the
 * dialog also collects a level and returns it in the result intent when OK is pressed.
 */
package de.galdeto.boxtogo.smarthome;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class BlindDialog extends BoxToGoActivity {
	public static final  String INTENT_UPDATE = "de.galdeto.boxtogo.BlindDialog.UPDATE";

	public static final int    MODE_SET       = 0;
	public static final int    MODE_FOR_RESULT       = 1;

	private Context context = this;

	private Intent         intentResult = new Intent();
	private SmartHomeEntry entry;

	private BroadcastReceiver updateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("BlindDialog.onCreate");

		// Runs before super.onCreate and setContentView, so the theme and language are set when
		// the layout is inflated.
		Settings.refreshDialogThemeAndLanguage(context);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.blind);
		// Stretches the dialog window to fill the screen in both directions.
		getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

		final int  boxId      = getIntent().getIntExtra("boxid", 0);
		final long id         = getIntent().getLongExtra("id", -1);

		entry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);

		setTitle(entry.getName());

		Log.d("BlindDialog.onCreate: entry = " + entry);

		updateView(entry);

		// The receiver is only created here. onResume registers it, and onResume always runs after
		// onCreate.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");

				Log.d("BlindDialog.onReceive: action = " + action);

				if (Tools.isNotEmpty(action)) {
					if (action.equals("stopRefreshAnimation")) {
						stopRefreshAnimation();
					} else if (action.equals("startRefreshAnimation")) {
						startRefreshAnimation();
					} else if (action.equals("updateview")) {
						// The broadcast carries no blind data, so the entry is read again from the
						// database with the same box id and id, and every control is rebound.
						entry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
						updateView(entry);
					} else if (action.equals("error")) {
						Tools.dialogError(context,
										  intent.getStringExtra("errorId"),
										  "",
										  intent.getStringExtra("errormessage"),
										  intent.getStringExtra("stacktrace"));
					}
				}
			}
		};
	}

	/**
	 * Binds every control from the entry's level. Calling it again replaces all listeners and
	 * states, which is how broadcast updates redraw the dialog.
	 */
	private void updateView(final SmartHomeEntry entry) {
		Log.d("BlindDialog.updateView: entry = " + entry);

		final int mode = getIntent().getIntExtra("mode", 0);

		// Only 1, the value of MODE_FOR_RESULT, turns on result mode. Any other value, including
		// the missing-extra default 0, gives direct control.
		final boolean modeForResult = mode == 1;


		final TextView textViewLevel = findViewById(R.id.textViewLevel);
		textViewLevel.setText(getString(R.string.levelPercentage, entry.getLevelPercentage()));

		int levelPercentage = entry.getLevelPercentage();

		// Seeds the result with the current level, so pressing OK without dragging still returns a
		// level.
		if (modeForResult) {
			intentResult.putExtra("level", levelPercentage);
		}

		SeekBar seekBarLevel = findViewById(R.id.seekBarLevel);

		// In demo mode the slider starts at 100 whatever the stored level is.
		seekBarLevel.setProgress(Tools.isDemo(context) ? 100 : levelPercentage);
		seekBarLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d("BlindDialog.updateView.seekBarLevel.onProgressChanged: progress = " + progress);
				// The label follows the slider while it is dragged. A command is sent only when
				// the thumb is released.
				textViewLevel.setText(getString(R.string.levelPercentage, progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();

				// The ends of the slider become target commands: 0 sends "open" and 100 sends
				// "close". A value between them, such as 40, sends level 40. This runs in both
				// modes.
				if (progress == 0) {
					setTarget("open");
				} else if (progress == 100) {
					setTarget("close");
				} else {
					setLevelPecentage(progress);
				}

				Log.d("BlindDialog.updateView.seekBarLevel.onStopTrackingTouch: progress = " + seekBar.getProgress() + ", levelPercentage = " + progress);

				if (modeForResult) {
					intentResult.putExtra("level", progress);
				}
			}
		});

		Button buttonStop = findViewById(R.id.buttonStop);
		// Stop is hidden in result mode. Open and close stay visible there and still send
		// commands.
		buttonStop.setVisibility(modeForResult ? View.GONE : View.VISIBLE);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTarget("stop");
			}
		});

		Button      buttonOpen  = findViewById(R.id.buttonOpen);
		// Open is enabled only while the level is above 0, and close only while it is below 100.
		buttonOpen.setEnabled(levelPercentage > 0);
		buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTarget("open");
			}
		});

		Button      buttonClosed = findViewById(R.id.buttonClosed);
		buttonClosed.setEnabled(levelPercentage < 100);
		buttonClosed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTarget("close");
			}
		});

		ImageView imageViewUp = findViewById(R.id.imageViewUp);
		imageViewUp.setImageResource(Settings.isThemeLight(context) ? R.drawable.ic_next_light : R.drawable.ic_next);
		// The up arrow is active only when the blind is not fully open and the dialog is not in
		// result mode. Otherwise it is disabled, drawn at half alpha and tinted gray.
		imageViewUp.setEnabled(levelPercentage > 0 && !modeForResult);
		imageViewUp.setAlpha(levelPercentage > 0 && !modeForResult ? 1.0f : 0.5f);
		if (levelPercentage > 0 && !modeForResult) {
			imageViewUp.clearColorFilter();
		} else {
			imageViewUp.setColorFilter(Color.GRAY);
		}
		imageViewUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTarget("open");
			}
		});

		ImageView imageViewDown = findViewById(R.id.imageViewDown);
		imageViewDown.setImageResource(Settings.isThemeLight(context) ? R.drawable.ic_next_light : R.drawable.ic_next);
		// Mirrors the up arrow: active only below 100 and outside result mode, and greyed by the
		// same test otherwise.
		imageViewDown.setEnabled(!(levelPercentage >= 100) && !modeForResult);
		imageViewDown.setAlpha(levelPercentage >= 100 || modeForResult ? 0.5f : 1.0f);
		if (levelPercentage < 100 && !modeForResult) {
			imageViewDown.clearColorFilter();
		} else {
			imageViewDown.setColorFilter(Color.GRAY);
		}
		imageViewDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTarget("close");
			}
		});

		Button    buttonOk = findViewById(R.id.buttonOk);
		// Shown only in result mode. It returns intentResult holding the latest "level" put into
		// it.
		buttonOk.setVisibility(!modeForResult ? View.GONE : View.VISIBLE);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, intentResult);
				finish();
			}
		});
	}

	private void setLevelPecentage(int levelPercentage) {
		Intent serviceIntent = new Intent(context, ConnectionService.class);
		serviceIntent.putExtra("action", "smarthomeSetBlind");
		serviceIntent.putExtra("boxid", entry.getBoxId());
		serviceIntent.putExtra("id", entry.getId());
		serviceIntent.putExtra("level", levelPercentage);
		Main.startForegroundService(context, serviceIntent);
	}

	private void setTarget(String state) {
		Intent serviceIntent = new Intent(context, ConnectionService.class);
		serviceIntent.putExtra("action", "smarthomeSetBlind");
		serviceIntent.putExtra("boxid", entry.getBoxId());
		serviceIntent.putExtra("id", entry.getId());
		serviceIntent.putExtra("target", state);
		Main.startForegroundService(context, serviceIntent);
	}

	private void startRefreshAnimation() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		// FLAG_NOT_TOUCHABLE blocks all input on the window while a request runs. Only
		// stopRefreshAnimation clears it again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	private void stopRefreshAnimation() {
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Deliveries are limited to broadcasts from this app. The registration is matched by the
		// unregister in onPause, so updates are handled only while the dialog is in the
		// foreground.
		ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(INTENT_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		context.unregisterReceiver(updateReceiver);
	}
}
