package de.galdeto.boxtogo.settings;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class Assist extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {

	private RadioButton radioButtonHome;
	private RadioButton radioButtonDynDns;
	private RadioButton radioButtonMyFritz;
	private RadioButton radioButtonAutoDetect;

	private EditText editTextBoxName;
	private EditText editTextAreaCode;
	private EditText editTextCountryCode;

	private AlertDialog progressRefreshAll;

	private final List<String> openPorts;
	private Context context;
	private int boxId;
	private String boxName;

	private void parseBoxName(final String result) {
		try {
			final JSONObject json = new JSONObject(result);
			boxName = json.getJSONObject("data").getJSONObject("vars").getString("value");

			// If parsing throws, boxName keeps its earlier value and the field is left as it is.
			if (Tools.isNotEmpty(boxName)) {
				editTextBoxName = (EditText)findViewById(R.id.editTextBoxName);
				editTextBoxName.setText(boxName);
			}
		} catch (final Exception e) {
			Log.w("Assist.parseBoxName", e);
		}

		Log.d("Assist.parseBoxName: boxName = " + boxName);
	}

	private void parsePhoneline(final String result) {
		Log.d("Assist.parsePhoneline");

		// Empty defaults make a failed JSON parse fall through to the HTML fallback.
		String lkzValue = "";
		String okzPrefixValue = "";
		String okzValue = "";

		try {
			final JSONObject location = new JSONObject(result)
									.getJSONObject("data")
									.getJSONObject("location");

			lkzValue = location.getJSONObject("LKZ").getString("value");
			okzPrefixValue = location.getJSONObject("OKZPrefix").getString("value");
			okzValue = location.getJSONObject("OKZ").getString("value");
		} catch (final Exception e) {
			Log.w("Assist.parsePhoneline", e);
		}

		Log.d("Assist.parsePhoneline: lkzValue = " + lkzValue + ", okzPrefixValue = " + okzPrefixValue + ", okzValue = " + okzValue);

		// fall back to the HTML form fields when no JSON data was found
		if (Tools.isEmpty(lkzValue)) {
			lkzValue = Tools.match(result, "<input.*?value=\"(.*?)\".*?id=\"uiLKZ\".*?>");
			okzPrefixValue = Tools.match(result, "<input.*?value=\"(.*?)\".*?id=\"uiOKZPrefix\".*?>");
			okzValue = Tools.match(result, "<input.*?value=\"(.*?)\".*?id=\"uiOKZ\".*?>");
		}

		Log.d("Assist.parsePhoneline: lkzValue = " + lkzValue + ", okzPrefixValue = " + okzPrefixValue + ", okzValue = " + okzValue);

		if (Tools.isNotEmpty(lkzValue)) {
			editTextCountryCode.setText("+" + lkzValue);
		}

		if (Tools.isNotEmpty(okzPrefixValue) && Tools.isNotEmpty(okzValue)) {
			// Only set when both parts exist, e.g. prefix "0" and OKZ "30" give "030".
			editTextAreaCode.setText(okzPrefixValue + okzValue);
		}
	}

	private void parseOpenPorts(final String result) {
		Log.d("Assist.parseOpenPorts");
		// Cleared first so that repeated parsing does not pile up ports. A null or empty result
		// leaves the list empty.
		openPorts.clear();

		if (Tools.isNotEmpty(result)) {
			// Takes quoted digit or hyphen values, e.g. "externPort": "8080-8090" adds the range
			// "8080-8090" as one string.
			final Pattern patternExternPort = Pattern.compile("\"externPort\"\\s*:\\s*\"([\\d\\-]+)\"");
			final Matcher matcherExternPort = patternExternPort.matcher(result);
			String port;

			while (matcherExternPort.find()) {
				port = matcherExternPort.group(1);
				Log.d("Assist.parseOpenPorts: port = " + port);
				openPorts.add(port);
            }
		}

		Log.d("Assist.parseOpenPorts: this.openPorts = " + openPorts);
	}

	private void dialogSharedIpAddress() {
		Log.d("Assist.dialogSharedIpAddress");
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.noPublicIpAddress);
		// A null listener here, because the show listener replaces the button's click handling.
		builder.setPositiveButton(R.string.help, null);
		builder.setNegativeButton(R.string.ignore, null);

		final AlertDialog dialog = builder.create();

		// the positive button opens the help page without closing the dialog
		dialog.setOnShowListener(dialog1 -> ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			Tools.openWebsiteWithAppParams(context, context.getString(R.string.webHelpNoPublicIpAddress));
		}));

		dialog.show();
	}

	private void checkRadio(final int resourceId) {
		// Exactly one button ends up checked for a known id. Any other id unchecks all four.
		radioButtonMyFritz.setChecked(resourceId == R.id.radioButtonMyFritz);
		radioButtonDynDns.setChecked(resourceId == R.id.radioButtonDynDns);
		radioButtonAutoDetect.setChecked(resourceId == R.id.radioButtonAutoDetect);
		radioButtonHome.setChecked(resourceId == R.id.radioButtonHome);
	}

	/**
	 * A minChar of 0 sets no length limit, and a null or empty validChars allows any character.
	 */
	private boolean isValid(final EditText editText, final int minChar, final String validChars) {
		boolean valid = true;
		final String text = editText.getText().toString();
		final int textLength = text.length();
		final int inputType = editText.getInputType();
		// Tests the password variation bits of the input type, not the whole value.
		final boolean inputTypePassword = ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD);

		if (textLength == 0) {
			valid = false;
			Toast.makeText(context, getString(R.string.inputRequired), Toast.LENGTH_LONG).show();
		}

		// a masked password placeholder is accepted unchanged
		if (inputTypePassword && text.equals("****")) {
			return true;
		}

		if (valid && textLength < minChar) {
			valid = false;
			Toast.makeText(context, getString(R.string.errorMinLength, minChar), Toast.LENGTH_LONG).show();
		}

		if (valid && Tools.isNotEmpty(validChars)) {
			Log.d("Assist.isValid: text =  " + text + ", validChars = " + validChars + ", inputType = " + inputType + ", inputTypePassword = " + InputType.TYPE_TEXT_VARIATION_PASSWORD);
			String mychar;

			// Stops at the first disallowed character, so only one toast is shown per call.
			for (int i=0; i<textLength; i++) {
				mychar = String.valueOf(text.charAt(i));

				if (!validChars.contains(mychar)) {
					valid = false;
					Toast.makeText(context, getString(R.string.errorInvalidChar, mychar), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		if (!valid) {
			editText.requestFocus();
		}

		return valid;
	}

	private boolean isValid(final EditText editText, final int minChar) {
		return isValid(editText, minChar, null);
	}

	private boolean isValid(final EditText editText, final String validChars) {
		return isValid(editText, 0, validChars);
	}

	private boolean isValid(final EditText editText) {
		return isValid(editText, 0, null);
	}

	private void dialogRefreshAll() {
		Log.d("Assist.dialogRefreshAll");

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(context).inflate(R.layout.success_refresh_all, null);
		builder.setView(view);

		// The dialog can only be left through the close button, which also finishes this activity.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.close, (dialog, which) -> finish());

		progressRefreshAll = builder.show();

		Log.d("Assist.refreshAll");

		// Bound to the main looper, so the services and alarms start on the UI thread only after
		// the background login has finished.
		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				for (final String TAB : Main.TAB_KEYS) {
					final Intent intent = new Intent(context, ConnectionService.class);
					intent.putExtra("action", TAB);
					intent.putExtra("boxid", boxId);

					if (TAB.equals("callslist")) {
						intent.putExtra("manual", true);
					}

					Main.startService(context, intent);
				}

				// The user interface refresh is only started for boxes at sub version 06.00 or
				// later.
				if (BoxInfo.hasMinSubVersion(context, boxId, "06.00")) {
					final Intent intent = new Intent(context, ConnectionService.class);
					intent.putExtra("action", "refreshUserInterface");
					intent.putExtra("boxid", boxId);

					Main.startService(context, intent);
				}

				Main.setAllAlarms(context, boxId, true, false);
			}
		};

		// log in first so that the refresh services find a valid session
		new Thread() {
			@Override
			public void run() {
				try {
					// Any login failure is swallowed so the message below is still sent and the
					// refresh runs either way.
					Connection.connectionHelper(context, boxId, "assist").readSid();
				} catch (final Exception ignored) {
				}

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

}
