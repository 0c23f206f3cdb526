package de.galdeto.boxtogo.settings;

import android.app.TabActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.util.List;

/**
 * Setup wizard laid out as tabs. Every Next and Back click goes through onClick, which acts on the
 * tag of the tab that is showing, so tab tags must match the tags used here.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	private String baseUrl;
	private int boxId;
	private BoxUserMap boxUserMap;
	private CheckBox checkBoxMyFritzNewAccount;
	private Connection connectionFinalTest;
	private Connection connectionHome;
	private Context context;
	private String dynDnsDomain;
	private String dynDnsId;
	private String dynDnsProvider;
	private List<String> dynDnsProviderList;
	private String dynDnsUsername;
	private EditText editTextAreaCode;
	private EditText editTextBoxName;
	private EditText editTextBoxPassword;
	private EditText editTextBoxPort;
	private EditText editTextBoxUsername;
	private EditText editTextCountryCode;
	private EditText editTextDynDnsDomain;
	private EditText editTextDynDnsPassword;
	private EditText editTextDynDnsUpdateUrl;
	private EditText editTextDynDnsUsername;
	private EditText editTextFritzBoxId;
	private EditText editTextMyFritzEmail;
	private EditText editTextMyFritzPassword;
	private EditText editTextPassword;
	private EditText editTextRemotePassword;
	private EditText editTextRemotePort;
	private EditText editTextRemoteUsername;
	private EditText editTextUsername;
	private String fritzboxPassword;
	private String fritzboxUsername;
	private String myFritzDynDnsName;
	private String myFritzEmail;
	private int port;
	private RadioButton radioButtonAutoDetect;
	private RadioButton radioButtonDynDns;
	private RadioButton radioButtonHome;
	private RadioButton radioButtonMyFritz;
	private String remotePassword;
	private int remotePort;
	private String remoteUsername;
	private Spinner spinnerBoxUsernames;
	private Spinner spinnerDynDns;
	private Spinner spinnerUsernames;
	private List<String> usernameList;
	private boolean myFritzStatusGreen;
	private boolean myFritzEnabled;
	private boolean letsEncryptEnabledAndValid;

	@Override
	public void onClick(View view) {
		Log.d("Assist.onClick: view = " + view);
		TabHost tabHost = getTabHost();

		// Read once per click. Later tab switches in this call do not change it, so the "login"
		// and "choose" blocks below never both run on one click.
		String tabTag = tabHost.getCurrentTabTag();
		Log.d("Assist.onClick: tabTag = " + tabTag);

		if (view.getId() == R.id.radioButtonMyFritz
			|| view.getId() == R.id.radioButtonDynDns
			|| view.getId() == R.id.radioButtonAutoDetect
			|| view.getId() == R.id.radioButtonHome) {
			checkRadio(view.getId());
		} else if (view.getId() == R.id.buttonNext) {
			if (tabTag.equals("login")) {
				String password = editTextPassword.getText().toString();

				// A password of exactly 16 or 20 digits shows the hint dialog first. Choosing
				// ignore tags the field, which skips this check from then on.
				if (Tools.isNotEmpty(password) && (password.matches("\\d{16}") || password.matches("\\d{20}")) && editTextPassword.getTag() == null) {
					editTextPassword.requestFocus();

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.assistTitle);
					alertDialogBuilder.setMessage(R.string.hintWiFikey);
					alertDialogBuilder.setPositiveButton(R.string.ok, null);
					// Sets the tag before calling onClick again with the same view, so the second
					// pass gets past the hint and continues the login.
					alertDialogBuilder.setNeutralButton(R.string.ignore, (dialog, id) -> {
						editTextPassword.setTag(1);
						onClick(view);
					});

					alertDialogBuilder.show();
				} else if (editTextUsername.getVisibility() == View.VISIBLE && !isValid(editTextUsername, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_,.@")) {
					editTextUsername.requestFocus();
				} else if (!isValid(editTextPassword, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00e4\u00f6\u00dc\u00c4\u00d6\u00dc\u00df")) {
					// do nothing
				} else {
					// This case is checked before the spinner, so the first listed username wins
					// over any spinner selection.
					if (hasOnlyMigratedUserFritz1234()) {
						fritzboxUsername = usernameList.get(0);
					} else if (spinnerUsernames != null && spinnerUsernames.getSelectedItem() != null) {
						fritzboxUsername = spinnerUsernames.getSelectedItem().toString();
					} else if (editTextUsername.getVisibility() == View.VISIBLE) {
						fritzboxUsername = editTextUsername.getText().toString();
					} else {
						fritzboxUsername = "";
					}

					fritzboxPassword = editTextPassword.getText().toString();

					Log.d("Assist.onClick: fritzboxUsername = " + fritzboxUsername);
					// An empty username means a password-only login. The password then goes in a
					// different constructor slot than in the username case.
					if (Tools.isEmpty(fritzboxUsername)) {
						// only password FritzBox
						connectionHome = new Connection(context, boxId, baseUrl, fritzboxPassword, "", "", 80, "assist_single_password");
					} else {
						// password and username FritzBox
						connectionHome = new Connection(context, boxId, baseUrl, "", fritzboxUsername, fritzboxPassword, 80, "assist_username_password");
					}
					connectionHome.setAssist(true);

					Log.d("Assist.onClick: connectionHome = " + connectionHome);

					Tools.hideKeyboard(context, editTextPassword);

					dialogLogin();
				}
			}

			// Home mode always uses port 80. Other modes keep an earlier remote port and only
			// replace it with a random one while it is still 80.
			if (tabTag.equals("choose")) {
				if (radioButtonHome.isChecked()) {
					remotePort = 80;
				} else {
					if (remotePort == 80) {
						remotePort = randomPort();
					}
				}
				editTextRemotePort.setText(String.valueOf(remotePort));
				editTextBoxPort.setText(String.valueOf(remotePort));

				if (radioButtonAutoDetect.isChecked()) {
					tabHost.setCurrentTabByTag("autodetect");
				} else if (radioButtonHome.isChecked()) {
					// The box user tab is only offered when the box meets this version and a
					// username login was used. Otherwise the wizard goes straight to the final
					// test.
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841") && !Tools.isEmpty(fritzboxUsername)) {
						tabHost.setCurrentTabByTag("boxuser");
					} else {
						dialogFinalTest();
					}
				} else if (radioButtonDynDns.isChecked()) {
					tabHost.setCurrentTabByTag("dyndns");
				} else if (radioButtonMyFritz.isChecked()) {
					// From this version on, MyFritz must be enabled with a green status. Otherwise
					// the MyFritz dialog is shown.
					if (BoxInfo.hasMinSubVersion(context, boxId, "06.98") && (!myFritzEnabled || !myFritzStatusGreen)) {
						dialogMyFritz();
					} else if (!validMyFritzState() || !Tools.isNotEmpty(myFritzDynDnsName)) {
						dialogMyFritz();
					} else {
						if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841")) {
							getTabHost().setCurrentTabByTag("boxuser");
						} else {
							getTabHost().setCurrentTabByTag("remote");
						}
					}
				}
			} else if (tabTag.equals("dyndns")) {
				// && binds tighter than ||, so a provider selection is only required when the
				// provider list is non-empty.
				if (!isValid(editTextDynDnsDomain) || !isValid(editTextDynDnsUsername) || !isValid(editTextDynDnsPassword) || !dynDnsProviderList.isEmpty() && spinnerDynDns.getSelectedItem() == null) {
					// do nothing
				} else {
					// An empty provider list stores "" as the provider.
					dynDnsProvider = spinnerDynDns.getSelectedItem() != null ? spinnerDynDns.getSelectedItem().toString() : "";
					dynDnsDomain = editTextDynDnsDomain.getText().toString();
					dynDnsUsername = editTextDynDnsUsername.getText().toString();
					String password = editTextDynDnsPassword.getText().toString();
					String updateurl = editTextDynDnsUpdateUrl.getText().toString();

					Tools.hideKeyboard(context, editTextDynDnsUpdateUrl);
					Tools.hideKeyboard(context, editTextDynDnsDomain);
					Tools.hideKeyboard(context, editTextDynDnsUsername);
					Tools.hideKeyboard(context, editTextDynDnsPassword);

					setDynDns(true, dynDnsProvider, updateurl, dynDnsDomain, dynDnsUsername, password);
				}
			} else if (tabTag.equals("autodetect")) {
				if (!isValid(editTextFritzBoxId, 19, null)) {
					// do nothing
				} else {
					dynDnsId = editTextFritzBoxId.getText().toString();
					dynDnsDomain = getString(R.string.boxToGoDynDnsDomain);
					dynDnsUsername = getString(R.string.boxToGoDynDnsUsername);
					String password = getString(R.string.boxToGoDynDnsPassword);
					String updateurl = getString(R.string.boxToGoDynDnsUpdateUrl, dynDnsId);

					Tools.hideKeyboard(context, editTextFritzBoxId);

					setDynDns(true, dynDnsProvider, updateurl, dynDnsDomain, dynDnsUsername, password);
				}
			} else if (tabTag.equals("boxuser")) {
				// This character set has no umlauts, unlike the login password check.
				if (!isValid(editTextBoxPassword, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~")) {
					// do nothing
				} else if ((boxUserMap.isEmpty() || spinnerBoxUsernames.getSelectedItemPosition() == spinnerBoxUsernames.getCount() - 1) && !isValid(editTextBoxUsername, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_,.@")) {
					// do nothing
				} else if (!isValid(editTextBoxPort, 2)) {
					// do nothing
				} else {
					boolean addUser;

					if (spinnerBoxUsernames != null && spinnerBoxUsernames.getSelectedItem() != null && spinnerBoxUsernames.getSelectedItemPosition() != spinnerBoxUsernames.getCount() - 1) {
						remoteUsername = spinnerBoxUsernames.getSelectedItem().toString();
						addUser = false;
					} else {
						remoteUsername = editTextBoxUsername.getText().toString();
						addUser = true;
					}

					// A new user's password must differ from its name. Existing users skip this
					// check and the fritz-digits check below, e.g. "fritz1234" is rejected only
					// when adding a user.
					if (addUser && editTextBoxPassword.getText().toString().equals(remoteUsername)) {
						Toast.makeText(context, R.string.errorPasswordEqualsUsername, Toast.LENGTH_LONG).show();

						editTextBoxPassword.requestFocus();
					} else if (Tools.isValidEmailAddress(remoteUsername)) {
						Toast.makeText(context, R.string.errorInvalidUsernameEMail, Toast.LENGTH_LONG).show();

						editTextBoxUsername.requestFocus();
					} else if ("ftpuser".equalsIgnoreCase(remoteUsername)) {
						Toast.makeText(context, R.string.errorInvalidUsernameFtpUser, Toast.LENGTH_LONG).show();

						editTextBoxUsername.requestFocus();
					} else if (addUser && remoteUsername.matches("fritz[0-9]{4}")) {
						Toast.makeText(context, R.string.errorInvalidUsernameFtpUser, Toast.LENGTH_LONG).show();

						editTextBoxUsername.requestFocus();
					} else {
						remotePassword = editTextBoxPassword.getText().toString();
						String remotePortString = editTextBoxPort.getText().toString();

						// An empty or non-numeric port falls back to a random port instead of
						// blocking the step.
						if (remotePortString.length() > 0 && Tools.isNumeric(remotePortString)) {
							remotePort = Integer.parseInt(remotePortString);
						} else {
							remotePort = randomPort();
						}

						Tools.hideKeyboard(context, editTextBoxUsername);
						Tools.hideKeyboard(context, editTextBoxPassword);

						// Remote access is enabled for every mode except home.
						setRemoteAndBoxUser(!radioButtonHome.isChecked(), remoteUsername, remotePassword, remotePort, addUser);
					}
				}
			} else if (tabTag.equals("remote")) {
				if (!isValid(editTextRemoteUsername, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_,.@")) {
					// do nothing
				} else if (!isValid(editTextRemotePassword, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~")) {
					// do nothing
				} else if (!isValid(editTextRemotePort, 3)) {
					// do nothing
				} else {
					if ("ftpuser".equalsIgnoreCase(editTextRemoteUsername.getText().toString())) {
						Toast.makeText(context, R.string.errorInvalidUsernameFtpUser, Toast.LENGTH_LONG).show();
					} else {
						remoteUsername = editTextRemoteUsername.getText().toString();
						remotePassword = editTextRemotePassword.getText().toString();
						String remotePortString = editTextRemotePort.getText().toString();

						if (remotePortString.length() > 0 && Tools.isNumeric(remotePortString)) {
							remotePort = Integer.parseInt(remotePortString);
						} else {
							remotePort = randomPort();
						}

						Tools.hideKeyboard(context, editTextRemoteUsername);
						Tools.hideKeyboard(context, editTextRemotePassword);

						// This tab always enables remote access and never creates a box user.
						setRemoteAndBoxUser(true, remoteUsername, remotePassword, remotePort, false);
					}
				}
			} else if (tabTag.equals("myfritz")) {
				if (!isValid(editTextMyFritzEmail) || !isValid(editTextMyFritzPassword, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~")) {
					// do nothing
				} else {
					myFritzEmail = editTextMyFritzEmail.getText().toString();
					String password = editTextMyFritzPassword.getText().toString();
					boolean newAccount = checkBoxMyFritzNewAccount.isChecked();

					Tools.hideKeyboard(context, editTextMyFritzEmail);
					Tools.hideKeyboard(context, editTextMyFritzPassword);

					setMyFritz(myFritzEmail, password, newAccount);
				}
			} else if (tabTag.equals("areacode")) {
				// The lookup must be initialized before its maximum length is read.
				if (!AreaCodeLookup.isInitialized()) {
					Main.initAreaCodeLookup(context);
				}
				int maxAreaCodeLength = AreaCodeLookup.getInstance().getMaxLength();
				// The field tags hold the "ignore" choices. Country code: 1 means ignored. Area
				// code is a bitmask: 1 skips the leading-zero check and 2 skips the too-long
				// check.
				int countryCodeRemember = editTextCountryCode.getTag() != null ? (int) editTextCountryCode.getTag() : 0;
				int areaCodeRemember = editTextAreaCode.getTag() != null ? (int) editTextAreaCode.getTag() : 0;

				// The checks run in order and show one dialog per click. After an ignore, the next
				// click reaches the next check. Example: "+4930" triggers this one.
				if (editTextCountryCode.getText().toString().startsWith("+49") && editTextCountryCode.getText().length() > 3 && countryCodeRemember != 1) {
					// country code longer than 3 chars starting with +49
					dialogCountyCodeTooLong();
				} else if ("+49".equals(editTextCountryCode.getText().toString())
					&& editTextAreaCode.getText().length() > 1 && !editTextAreaCode.getText().toString().startsWith("0")
					&& (areaCodeRemember & 1) != 1) {
					// area code without leading zero
					dialogAreaCodeLeadingZero();
				} else if (maxAreaCodeLength > 0
					&& editTextAreaCode.getText().length() > maxAreaCodeLength
					&& (areaCodeRemember & 2) != 2) {
					// area code too long
					dialogAreaCodeTooLong();
				} else if (!isValid(editTextAreaCode) || !isValid(editTextCountryCode, 3) || !isValid(editTextBoxName)) {
					// do nothing
				} else {
					int port;

					if (radioButtonHome.isChecked()) {
						// only local available
						port = 80;
					} else {
						port = remotePort;
					}

					// The stored base URL uses the final test host with the mode's port. The local
					// base URL below always uses port 80.
					String url = Connection.addProtocol(connectionFinalTest.getBaseUrl(), port);

					Settings.setPreference(context, boxId, "baseurl", url);
					SettingsDatabase.getInstance().put(getContentResolver(), boxId, "baseurl", url);
					Settings.setPreference(context, boxId, "port", String.valueOf(port));

					// this.baseUrl is the wizard field. The local variable shadows it from here
					// on.
					String baseUrl = Connection.addProtocol(Connection.removeProtocol(this.baseUrl), 80);
					Settings.setPreference(context, boxId, "localbaseurl", baseUrl);

					// From Android 8.1 on, reading the Wi-Fi SSID and BSSID needs fine location
					// permission. Without it, the step is skipped.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
						|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
						String ssid = Tools.getWiFiSsid(context);
						String bssid = Tools.getWiFiBssid(context);

						Log.d("Assist.onClick.areaCode: ssid = " + ssid + ", bssid = " + bssid);

						// Both values must be present. Otherwise any previously stored pair is
						// kept.
						if (Tools.isNotEmpty(ssid) && Tools.isNotEmpty(bssid)) {
							// Store bssid and ssid
							Settings.setPreference(context, boxId, "localwifissid", ssid);
							Settings.setPreference(context, boxId, "localwifibssid", bssid);
						}
					}

					Settings.setPasswordPreference(context, boxId, "password", connectionFinalTest.getPassword());
					Settings.setPreference(context, boxId, "remoteusername", connectionFinalTest.getRemoteUsername());
					Settings.setPasswordPreference(context, boxId, "remotepassword", connectionFinalTest.getRemotePassword());

					// Only auto-detect keeps DynDNS on. Every other mode clears the flag and the
					// id.
					if (radioButtonAutoDetect.isChecked()) {
						Settings.setPreference(context, boxId, "dyndns", true);
						Settings.setPreference(context, boxId, "dyndnsid", dynDnsId);
					} else {
						Settings.setPreference(context, boxId, "dyndns", false);
						Settings.setPreference(context, boxId, "dyndnsid", "");
					}

					Settings.setPreference(context, boxId, "areacode", editTextAreaCode.getText().toString());
					Settings.setPreference(context, boxId, "countrycode", editTextCountryCode.getText().toString());
					Settings.setPreference(context, "box_" + boxId, editTextBoxName.getText().toString());
					// Written only when missing, so an existing user choice is not overwritten.
					if (!Settings.preferenceExists(context, boxId, "openInInternetBrowser")) {
						Settings.setPreference(context, boxId, "openInInternetBrowser", letsEncryptEnabledAndValid);
					}

					// Runs after all login data for this box is stored.
					Connection.resetSid(context, boxId);

					Tools.hideKeyboard(context, editTextBoxName);
					Tools.hideKeyboard(context, editTextCountryCode);
					Tools.hideKeyboard(context, editTextAreaCode);

					// check and save VPN setting
					if (NetworkUtils.getVpnConnectionState(context) == 1) {
						Settings.setPreference(context, boxId, "vpndetection", true);
					}

					dialogRefreshAll();
				}
			} else if (tabTag.equals("myfritzwaitformail")) {
				dialogCheckMyFritz(baseUrl, fritzboxPassword, port);
			}
		} else if (view.getId() == R.id.buttonBack) {
			// Back from the first tab closes the wizard. Login and choose both return to baseurl,
			// the wait-for-mail tab returns to myfritz, and the rest return to choose.
			if (tabTag.equals("baseurl")) {
				finish();
			} else if (tabTag.equals("login")) {
				tabHost.setCurrentTabByTag("baseurl");
			} else if (tabTag.equals("choose")) {
				tabHost.setCurrentTabByTag("baseurl");
			} else if (tabTag.equals("myfritz")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("dyndns")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("autodetect")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("boxuser")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("remote")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("areacode")) {
				tabHost.setCurrentTabByTag("choose");
			} else if (tabTag.equals("myfritzwaitformail")) {
				tabHost.setCurrentTabByTag("myfritz");
			}
		} else if (view.getId() == R.id.layoutHelp) {
			Settings.dialogHelp(context, getString(R.string.help) + " " + getString(R.string.assist), getString(R.string.loginDataHelpUrl));
		}
	}

	/**
	 * Fix prepends "0" but sets no flag, so the check runs again on the next click. Ignore sets
	 * bit 1.
	 */
	private void dialogAreaCodeLeadingZero() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.areaCodeTitle);
		alertDialogBuilder.setMessage(R.string.areaCodeMissingLeadingZero);
		alertDialogBuilder.setPositiveButton(R.string.fix, (dialog, id) -> editTextAreaCode.setText("0" + editTextAreaCode.getText()));
		alertDialogBuilder.setNegativeButton(R.string.ignore, (dialog, id) -> {
			int areaCodeRemember = editTextAreaCode.getTag() != null ? (int) editTextAreaCode.getTag() : 0;
			areaCodeRemember |= 1;
			editTextAreaCode.setTag(areaCodeRemember);
		});

		alertDialogBuilder.show();
	}

	/**
	 * Fix only closes the dialog so the user can edit. Ignore sets bit 2.
	 */
	private void dialogAreaCodeTooLong() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.areaCodeTitle);
		alertDialogBuilder.setMessage(R.string.areaCodeTooLong);
		alertDialogBuilder.setPositiveButton(R.string.fix, null);
		alertDialogBuilder.setNegativeButton(R.string.ignore, (dialog, id) -> {
			int areaCodeRemember = editTextAreaCode.getTag() != null ? (int) editTextAreaCode.getTag() : 0;
			areaCodeRemember |= 2;
			editTextAreaCode.setTag(areaCodeRemember);
		});

		alertDialogBuilder.show();
	}

	/**
	 * Ignore tags the field with 1. The tag stays on the view, so this warning does not return
	 * while it exists.
	 */
	private void dialogCountyCodeTooLong() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.countryCodeTitle);
		alertDialogBuilder.setMessage(R.string.countryCodeTooLong);
		alertDialogBuilder.setPositiveButton(R.string.fix, null);
		alertDialogBuilder.setNegativeButton(R.string.ignore, (dialog, id) -> editTextCountryCode.setTag(1));

		alertDialogBuilder.show();
	}
}
