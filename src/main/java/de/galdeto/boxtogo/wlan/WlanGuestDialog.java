/*
 * Activity that edits guest WLAN access for the box named by the "boxid" extra. It loads the
 * stored WlanGuestState, closes at once when none exists, and otherwise fills in SSID, key and
 * down-time spinner. When guest access is already active every field is locked and OK turns it
 * off; otherwise OK checks the input and turns it on. Both outcomes go through set, which this
 * class returns to the caller as a result intent and WlanGuestDialogWidget overrides. The
 * private/public mode choice is shown only when BoxInfo reports the box meets the version check.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class WlanGuestDialog extends BoxToGoActivity {

	public int boxId;
	public Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, since an activity's theme must be set before its views are
		// created.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);
		setTitle(R.string.wlanGuestTitle);
		Intent intent = getIntent();
		// A missing extra gives box id 0.
		boxId = intent.getIntExtra("boxid", 0);
		// Gates both the private/public radio group and the rule for when a WPA key is required.
		boolean privatePublicAvailable = BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498");
		final WlanGuestState state = MiscDatabase.getInstance().queryWLanGuest(getContentResolver(), boxId);
		Log.d("WlanGuestDialog.onCreate: state = " + state);
		setContentView(R.layout.wlan_guest);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Without stored guest state there is nothing to edit, so the activity closes before any
		// view is bound.
		if (state == null) {
			finish();
			return;
		}

		final EditText editTextSsid = findViewById(R.id.editTextSsid);
		editTextSsid.setText(state.getGuestSsid());
		
		final EditText editTextPassword = findViewById(R.id.editTextPassword);
		editTextPassword.setText(state.getWpaKey());

		final Spinner spinner = findViewById(R.id.spinnerDownTimeActive);
		// When down time is active, the spinner selects the entry whose value matches the stored
		// value; if none matches, the index is -1 and the spinner keeps its default selection.
		if (state.isDownTimeActiv()) {
			int posDownTime = Tools.resArrayIndex(context, R.array.downTimeActiveEntryValues, String.valueOf(state.getDownTimeValue()));
			if (posDownTime >= 0) {
				spinner.setSelection(posDownTime);
			}
		}
		else {
			spinner.setSelection(0);
		}
		
		final Button buttonOk = findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 = private, 2 = public
				int mode = ((RadioButton)findViewById(R.id.radioButtonPrivate)).isChecked() ? 1 : 2;
				String ssid = editTextSsid.getText().toString();
				String wpaKey = editTextPassword.getText().toString();
				int downTimeValue = Tools.resArrayValue(context, R.array.downTimeActiveEntryValues, spinner.getSelectedItemPosition());
				Log.d("WlanGuestDialog: mode = " + mode + ", ssid = " + ssid + ", downTimeValue = " + downTimeValue);
				// Active guest access (1) means OK deactivates: the values are sent with activate
				// 2 and no input check.
				if (state.getActivateGuestAccess() == 1) {
					set(state, mode, ssid, wpaKey, 2, downTimeValue);
				}
				else if (editTextSsid.getText().length() == 0) {
					Toast.makeText(context, R.string.ssidTooShort, Toast.LENGTH_SHORT).show();
					editTextSsid.requestFocus();
				}
				else if ((mode == 1 || !privatePublicAvailable) && editTextPassword.length() < 8) {
					Toast.makeText(context, R.string.wpaKeyTooShort, Toast.LENGTH_SHORT).show();
					editTextPassword.requestFocus();
				}
				else {
					set(state, mode, ssid, wpaKey, 1, downTimeValue);
				}
			}
		});

		final CheckBox checkBoxPassword = findViewById(R.id.checkBoxPassword);
		checkBoxPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the transformation method can move the cursor, so its position is saved
				// here and restored after.
				int cursorPosPassword = editTextPassword.getSelectionStart();
                if (isChecked)
                {
                    editTextPassword.setTransformationMethod(null);
                }
                else
                {
                    editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                editTextPassword.setSelection(cursorPosPassword);
			}
		});
		
		// Active guest access locks every field. setKeyListener(null) also stops
		// typing into the SSID.
		if (state.getActivateGuestAccess() == 1) {
			findViewById(R.id.textViewSsid).setEnabled(false);
			editTextSsid.setEnabled(false);
			editTextSsid.setKeyListener(null);
			findViewById(R.id.textViewPassword).setEnabled(false);
			editTextPassword.setEnabled(false);
			findViewById(R.id.textViewDownTimeActive).setEnabled(false);
			spinner.setEnabled(false);
			// While active the password field is disabled but keeps its default key listener and
			// length limit.
			buttonOk.setText(R.string.deactivate);
		}
		else {
			buttonOk.setText(R.string.activate);
			// Limits key entry to the characters listed in getAcceptedChars.
			editTextPassword.setKeyListener(new NumberKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".toCharArray();
				}
				@Override
				public int getInputType() {
					return 4080;
				}
			});
			// Together with the 8-character minimum in the OK handler, this keeps a new key
			// between 8 and 63 characters.
			editTextPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(63)}); 
		}

		RadioGroup radioGroupMode = findViewById(R.id.radioGroupMode);
		if (privatePublicAvailable) {
			radioGroupMode.setVisibility(View.VISIBLE);
			// Registered before the radio buttons are checked below, so checking the saved mode
			// fires this listener and sets the initial enabled state of the password fields.
			radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The state object is not changed in this activity, so this reflects guest
					// access as it was when the dialog opened.
					boolean running = state.getActivateGuestAccess() == 1;
					findViewById(R.id.textViewPassword).setEnabled(!running && checkedId == R.id.radioButtonPrivate);
					editTextPassword.setEnabled(!running && checkedId == R.id.radioButtonPrivate);
					checkBoxPassword.setEnabled(checkedId == R.id.radioButtonPrivate);
					if (checkedId == R.id.radioButtonPublic) {
						// Switching to public clears the key, so public mode sends an empty
						// password.
						editTextPassword.setText(null);
					}
				}
			});
			
			RadioButton radioButtonPrivate = findViewById(R.id.radioButtonPrivate);
			Tools.makeBoldTitle(radioButtonPrivate);
			radioButtonPrivate.setChecked(state.getMode() == 1);
			// The mode can only be changed while guest access is off (2); in states 0 and 1 both
			// buttons are disabled.
			radioButtonPrivate.setEnabled(state.getActivateGuestAccess() == 2);

			RadioButton radioButtonPublic = findViewById(R.id.radioButtonPublic);
			Tools.makeBoldTitle(radioButtonPublic);
			radioButtonPublic.setChecked(state.getMode() == 2);
			radioButtonPublic.setEnabled(state.getActivateGuestAccess() == 2);
		}
		else {
			// Without the radio group, the OK handler always requires the 8-character key, since
			// privatePublicAvailable is false.
			radioGroupMode.setVisibility(View.GONE);
		}
	}

	/**
	 * Packs the chosen values under the same keys the widget variant uses and returns them with
	 * RESULT_OK; activateGuestAccess is 1 to switch guest access on and 2 to switch it off.
	 */
	protected void set(WlanGuestState state, int mode, String ssid, String wpaKey, int activateGuestAccess, int downTimeValue) {
		Log.d("WlanGuestDialog.set: state = " + state);
		Log.d("WlanGuestDialog.set: mode = " + mode);
		Log.d("WlanGuestDialog.set: ssid = " + ssid);
		Log.d("WlanGuestDialog.set: activateGuestAccess = " + activateGuestAccess);
		Log.d("WlanGuestDialog.set: downTimeValue = " + downTimeValue);
		Intent intent = new Intent();
		intent.putExtra("boxid", boxId);
		intent.putExtra("mode", mode);
		intent.putExtra("ssid", ssid);
		intent.putExtra("password", wpaKey);
		intent.putExtra("activate", activateGuestAccess);
		intent.putExtra("downTime", downTimeValue);
		setResult(RESULT_OK, intent);
		finish();
	}
}
