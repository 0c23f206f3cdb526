/*
 * Android activity that starts WPS pairing on a box. On the main WLAN it can use push button, a
 * box-generated PIN or a PIN typed by the user; the guest WLAN can also be chosen. onCreate reads
 * the stored WLAN and guest-WLAN states from MiscDatabase to decide which choices are enabled, and
 * the start button turns the checked radio buttons into a mode. start works on a background
 * thread: it connects, triggers WPS unless the box already reports progress, then polls every ten
 * seconds until the state leaves progress. The worker posts status text and a progress flag
 * through status to a main-looper handler, which updates the views.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class WpsDialog extends BoxToGoActivity {
	/**
	 * Mode values passed to Connection.wps, picked in the start button listener from the two radio
	 * groups.
	 */
	public static final int MODE_PBC = 0;
	public static final int MODE_PIN_INTERN = 1;
	public static final int MODE_PIN_EXTERN = 2;
	public static final int MODE_WLAN_GUEST = 3;

	/**
	 * Codes from readWpsStatus; only STATE_PROGRESS keeps polling, and any code not listed here is
	 * shown as unknown.
	 */
	public static final int STATE_PROGRESS = 2;
	public static final int STATE_SUCCESS = 3;
	public static final int STATE_FAILED_PBC = 5;
	public static final int STATE_FAILED_PIN = 7;

	private final Context context = this;
	private int boxId;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d("WpsDialog.onCreate");

		Settings.refreshThemeAndLanguage(context);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.wps);

		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// Falls back to 0 when the intent carries no "boxid" extra.
		boxId = getIntent().getIntExtra("boxid", 0);

		Log.d("WpsDialog.onCreate: boxId = " + boxId);

		final RadioGroup radioGroupWlanType = findViewById(R.id.radioGroupWlanType);
		final RadioGroup radioGroupWps = findViewById(R.id.radioGroupWps);
		final RadioButton radioButtonWlan = findViewById(R.id.radioButtonWlan);
		final RadioButton radioButtonWlanGuest = findViewById(R.id.radioButtonWlanGuest);
		final RadioButton radioButtonWpsPbc = findViewById(R.id.radioButtonWpsPbc);
		final EditText wpsPin = findViewById(R.id.editTextWpsPin);

		// Caps PIN entry at eight characters.
		wpsPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

		final WlanState wlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), boxId);
		final WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);

		// A missing database row disables the choice, as does a state where neither getState24 nor
		// getState5 is 1.
		radioButtonWlan.setEnabled(null != wlanState && (1 == wlanState.getState24() || 1 == wlanState.getState5()));

		radioButtonWlanGuest.setEnabled(null != wlanGuestState && 1 == wlanGuestState.getActivateGuestAccess());

		radioGroupWps.setEnabled(null != wlanState && (1 == wlanState.getState24() || 1 == wlanState.getState5()));

		// On boxes with sub-version 07.19 or later every WPS method button is disabled, and the
		// listener below keeps them disabled.
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
			for (int i = 0; i < radioGroupWps.getChildCount(); i++) {
				radioGroupWps.getChildAt(i).setEnabled(false);
			}
		}

		// Choosing the guest network forces push button and keeps the PIN field disabled, since
		// guest always starts MODE_WLAN_GUEST with an empty PIN.
		radioGroupWlanType.setOnCheckedChangeListener((group, checkedId) -> {
			for (int i = 0; i < radioGroupWps.getChildCount(); i++) {
				radioGroupWps.getChildAt(i).setEnabled(checkedId == R.id.radioButtonWlan && !BoxInfo.hasMinSubVersion(context, boxId, "07.19"));
			}
			wpsPin.setEnabled(checkedId == R.id.radioButtonWlan && radioGroupWps.getCheckedRadioButtonId() == R.id.radioButtonWpsPinExtern);

			if (checkedId == R.id.radioButtonWlanGuest) {
				radioButtonWpsPbc.setChecked(true);
			}
		});

		radioGroupWps.setOnCheckedChangeListener((group, checkedId) -> {
			// INVISIBLE rather than GONE keeps the layout from shifting when the field appears.
			wpsPin.setVisibility(checkedId == R.id.radioButtonWpsPinExtern ? View.VISIBLE : View.INVISIBLE);
			wpsPin.setEnabled(checkedId == R.id.radioButtonWpsPinExtern && radioGroupWlanType.getCheckedRadioButtonId() != R.id.radioButtonWlanGuest);
		});

		final Button buttonStart = findViewById(R.id.buttonStart);
		// With external PIN checked but the field empty, a click does nothing.
		buttonStart.setOnClickListener(v -> {
			if (radioGroupWlanType.getCheckedRadioButtonId() == R.id.radioButtonWlanGuest) {
				start(MODE_WLAN_GUEST, "");
			} else {
				final int checkedRadioButtonId = radioGroupWps.getCheckedRadioButtonId();

				if (checkedRadioButtonId == R.id.radioButtonWpsPbc) {
					start(MODE_PBC, "");
				} else if (checkedRadioButtonId == R.id.radioButtonWpsPinIntern) {
					start(MODE_PIN_INTERN, "");
				} else if (checkedRadioButtonId == R.id.radioButtonWpsPinExtern && wpsPin.getText().length() > 0) {
					start(MODE_PIN_EXTERN, wpsPin.getText().toString());
				}
			}
		});
	}

	/**
	 * Called from the worker thread; the bundle carries the text and whether work is still running
	 * to the main-thread handler.
	 */
	private void status(final String status, final boolean progress) {
		Log.d("WpsDialog.status: status = " + status + ", progress = " + progress);

		final Message msg = new Message();
		final Bundle bundle = new Bundle();
		msg.setData(bundle);
		bundle.putString("status", status);
		bundle.putBoolean("progress", progress);
		handler.sendMessage(msg);
	}

	/**
	 * While progress is true, the start button is disabled and both radio groups and the PIN field
	 * are made untouchable, so the selection cannot change mid-run.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			final String status = msg.getData().getString("status");
			final boolean progress = msg.getData().getBoolean("progress");

			((TextView) findViewById(R.id.textViewMessage)).setText(status);
			((ProgressBar) findViewById(R.id.progressBar)).setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.buttonStart).setEnabled(!progress);

			Tools.setAllTouchable((ViewGroup) findViewById(R.id.radioGroupWlanType), !progress);
			Tools.setAllTouchable((ViewGroup) findViewById(R.id.radioGroupWps), !progress);
			Tools.setTouchable(findViewById(R.id.editTextWpsPin), !progress);
		}
	};

	private void start(final int mode, final String pin) {
		Log.d("WpsDialog.wps: boxId = " + boxId + ", mode = " + mode + ", pin = " + (pin == null || pin.isEmpty() ? "" : "***"));

		Tools.hideKeyboard(context, (EditText) findViewById(R.id.editTextWpsPin));

		// Disabled at once so that a second click before the first handler message arrives cannot
		// start a second worker thread.
		findViewById(R.id.buttonStart).setEnabled(false);

		new Thread() {
			@Override
			public void run() {
				// keeps the last message while the box still reports progress
				String status = "";

				try {
					final Connection conn = Connection.connectionHelper(context, boxId, R.string.wpsTitle);

					// Shows the spinner with empty text before the first network read.
					status("", true);

					int wpsStatus = conn.readWpsStatus();

					// If the box already reports progress, no new WPS request is sent and the loop
					// below just resumes polling.
					if (wpsStatus != STATE_PROGRESS) {
						final String wps = conn.wps(mode, pin);
						// When PIN wait text is found, it is joined with the router-mode text by a
						// newline and stripped of tags and nbsp. Otherwise a response containing
						// pid wps or wps_test gives the generic progress text, and failing both
						// the status stays empty.
						final String pinWaitText = Tools.match(wps, "<p id=\"uiView_PinWaitText\">(.*?)</p>");
						final String pinWaitText2 = Tools.match(wps, "<p id=\"uiView_PinWaitRouterMode\" >(.*?)</p>");
						final boolean wpsTestStarted = Tools.isNotEmpty(wps) && (wps.contains("\"pid\":\"wps\"") || wps.contains("\"pid\":\"wps_test\""));

						Log.d("WpsDialog.wps: message1 = " + pinWaitText + ", message2 = " + pinWaitText2 + ", wpsTest = " + wpsTestStarted);

						if (Tools.isNotEmpty(pinWaitText)) {
							status = Tools.removeTagsAndNbsp(pinWaitText + "\n" + pinWaitText2);
						} else if (wpsTestStarted) {
							status = context.getString(R.string.wpsStateProgress);
						}

						status(status, true);
					}

					// Polls at least once, and on progress the previous text stays on screen. It
					// sleeps ten seconds even after a final state: for code 3 the success text is
					// shown with progress false, then the thread waits ten seconds before the loop
					// ends.
					do {
						wpsStatus = conn.readWpsStatus();

						switch (wpsStatus) {
							case STATE_PROGRESS:
								break;

							case STATE_SUCCESS:
								status = context.getString(R.string.wpsStateSuccess);
								break;

							case STATE_FAILED_PBC:
								status = context.getString(R.string.wpsStateFailedPbc);
								break;

							case STATE_FAILED_PIN:
								status = context.getString(R.string.wpsStateFailedPin);
								break;

							default:
								status = context.getString(R.string.wpsStateUnknown);
								break;
						}

						status(status, wpsStatus == STATE_PROGRESS);

						sleep(10000);
					} while (wpsStatus == STATE_PROGRESS);

				} catch (final Exception e) {
					Log.w("WpsDialog.start", e);

					// Tools.sendMessage hands the exception to a main-looper handler, which shows
					// an error dialog.
					Tools.sendMessage(new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(final Message msg) {
							super.handleMessage(msg);
							final String errorMessage = msg.getData().getString("errormessage");
							final String stackTrace = msg.getData().getString("stacktrace");

							Tools.dialogError(context, "WpsDialog.start", R.string.wpsTitle, errorMessage, stackTrace);

							// Clears the message and makes the controls usable again after the
							// error.
							status("", false);
						}
					}, e);
				}
			}
		}.start();
	}
}
