package de.galdeto.boxtogo.settings;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation")
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	private Context context;

	private int boxId;

	private String fritzboxUsername;
	private List<String> usernameList;

	private BoxInfo boxInfo;

	private EditText editTextBoxName;
	private EditText editTextUsername;

	private Spinner spinnerUsernames;

	/**
	 * True only for exactly one user whose whole name is "fritz" plus four digits, such as
	 * "fritz1234" but not "fritz123", on firmware 07.24 or later. Such a list is then treated as
	 * if no user list existed.
	 */
	private boolean hasOnlyMigratedUserFritz1234() {
		boolean result = false;
		if (usernameList != null && usernameList.size() == 1 && usernameList.get(0).matches("fritz[0-9]{4}") && BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
			result = true;
		}
		Log.d("Assist.hasOnlyMigratedUserFritz1234: usernameList = " + usernameList + ", result = " + result);
		return result;
	}

	/**
	 * Looks up the box at baseUrl:port on a worker thread, then sets up the login tab on the main
	 * thread from the pages it fetched.
	 */
	private void dialogBaseUrl(final String baseUrl, final int port, final boolean showFoundBox) {
		Log.d("Assist.dialogBaseUrl: baseUrl = " + baseUrl + ", port = " + port);
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "sid", "");
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
		String msg = getString(R.string.waitForAssist);
		final ProgressDialog progressTest = ProgressDialog.show(this, getString(R.string.assistTitle), msg, true, true);
		// All view changes happen here on the main looper, because the worker thread below must
		// not touch views.
		final Handler checkLogin = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				Bundle b = msg.getData();
				String pageUsernames = b.getString("pageusernames");
				String pagePassword = b.getString("pagepassword");
				String error = b.getString("errormessage");
				String stackTrace =  b.getString("stacktrace");
				String hint = b.getString("hint");

				// Dismissing can throw once the activity is gone. It is ignored so the result is
				// still handled.
				try { progressTest.dismiss(); } catch (Exception ex) {}

				if (BoxChoose.getCount(context) == 1 && Tools.isNotEmpty(BoxInfo.getModel(context, boxId))) {
					editTextBoxName = (EditText) findViewById(R.id.editTextBoxName);
					editTextBoxName.setText(boxInfo.getModel());
				}

				final boolean noPasswordSet;
				final String passwordLink;

				// Each branch parses the page fetched for the same firmware range in the worker
				// thread. Keep both sets of version checks in step.
				if (Tools.isNotEmpty(pagePassword)) {
					if (BoxInfo.has0635ButNot7360(context, boxId)) {
						String match = Tools.match(pagePassword, "<input([^<>]*?id=\"uiAuth_mode:skip\"[^<>]*?)>");
						// Skip mode counts as set if the HTML radio input is checked or the page
						// holds the JSON-style "auth_mode":"skip" field.
						noPasswordSet = (Tools.isNotEmpty(match) && match.contains("checked")) || pagePassword.contains("\"auth_mode\":\"skip\"");
						passwordLink = baseUrl + ":" + port + "/?lp=userSet";
					} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
						String match = Tools.match(pagePassword, "<input(.*?id=\"uiAuth_mode:skip\".*?>)");
						noPasswordSet = Tools.isNotEmpty(match) && match.contains("checked");
						passwordLink = baseUrl + ":" + port + "/system/boxuser_settings.lua";
					} else {
						// On older firmware, an empty new-password field means no password has
						// been set yet.
						noPasswordSet = Tools.isNotEmpty(pagePassword) && pagePassword.contains("<input type=\"password\" id=\"uiNew\" name=\"newpass\">");
						passwordLink = baseUrl + ":" + port + "/system/kennwort.lua";
					}
				} else {
					// Without a password page, the code assumes a password exists and offers no
					// link.
					noPasswordSet = false;
					passwordLink = null;
				}
				Log.d("Assist.dialogBaseUrl: noPasswordSet = " + noPasswordSet + ", passwordLink = " + passwordLink);

				// An error wins over the no-password prompt. The login tab is only opened when
				// neither applies.
				if (Tools.isNotEmpty(error)) {
					Tools.dialogError(context, "Assist.dialogBaseUrl", R.string.assistTitle, error, stackTrace);
				} else if (noPasswordSet) {
					Tools.dialogInfo(context, getString(R.string.assistTitle), getString(R.string.noFritzBoxPasswordSet), getString(R.string.fix), new Intent(Intent.ACTION_VIEW).setData(Uri.parse(passwordLink)), null);
				} else {
					if (Tools.isNotEmpty(hint)) {
						Tools.dialogInfo(context, R.string.assistTitle, hint);
					} else if (showFoundBox) {
						Tools.dialogInfo(context, R.string.assistTitle, getString(R.string.foundFritzBox, BoxInfo.getLongName(context, boxId)));
					}

					if (Tools.isNotEmpty(pageUsernames)) {
						parseUsernames(pageUsernames);
					}
					final TextView textViewLoginHeader = (TextView) findViewById(R.id.textViewLoginHeader);
					final TextInputLayout textInputLayoutPassword = (TextInputLayout) findViewById(R.id.textInputLayoutPassword);
					if (usernameList != null && !usernameList.isEmpty() && !hasOnlyMigratedUserFritz1234()) {
						Log.d("Assist.dialogBaseUrl: usernameList = " + String.valueOf(usernameList));
						textViewLoginHeader.setText(R.string.textViewLoginHeaderUserlist);
						findViewById(R.id.textViewUsernames).setVisibility(View.VISIBLE);
						spinnerUsernames.setVisibility(View.VISIBLE);
						final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, usernameList);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerUsernames.setAdapter(adapter);
						// indexOf gives -1 when the stored name is missing from the list, and then
						// the spinner keeps its default item.
						int spinnerUsernamesItem = usernameList.indexOf(fritzboxUsername);
						if (spinnerUsernamesItem >= 0 && spinnerUsernamesItem <= usernameList.size() - 1) {
							spinnerUsernames.setSelection(spinnerUsernamesItem);
						}
						findViewById(R.id.textInputLayoutUsername).setVisibility(View.GONE);
						editTextUsername.setVisibility(View.GONE);
						textInputLayoutPassword.setHint(getString(R.string.password));
					} else if (
							!hasOnlyMigratedUserFritz1234()
									&&
									(BoxInfo.hasMinSubVersion(context, boxId, "07.24")
											|| (usernameList != null
										&& !usernameList.isEmpty()))) {
						// Reached when the firmware is at least 07.24 or the list is not empty,
						// but never for the migrated single-user case. For example, ["fritz1234"]
						// on 07.24 falls through to the password-only layout.
						textViewLoginHeader.setText(R.string.textViewLoginHeaderHidden);
						findViewById(R.id.textViewUsernames).setVisibility(View.GONE);
						spinnerUsernames.setVisibility(View.GONE);
						View textInputLayoutUsername = findViewById(R.id.textInputLayoutUsername);
						textInputLayoutUsername.setVisibility(View.VISIBLE);
						editTextUsername.setVisibility(View.VISIBLE);
						textInputLayoutPassword.setHint(getString(R.string.password));
					} else {
						textViewLoginHeader.setText(R.string.textViewLoginHeader);
						findViewById(R.id.textViewUsernames).setVisibility(View.GONE);
						spinnerUsernames.setVisibility(View.GONE);
						findViewById(R.id.textInputLayoutUsername).setVisibility(View.GONE);
						editTextUsername.setVisibility(View.GONE);
						textInputLayoutPassword.setHint(getString(R.string.fritzBoxPassword));
					}
					getTabHost().setCurrentTabByTag("login");
				}
			}
		};

		// thread for net return
		new Thread() {
			@Override
			public void run() {
				// A message is always sent, even on failure, so the progress dialog is always
				// dismissed.
				Message msg = new Message();
				Bundle b = new Bundle();
				try {
					String url = baseUrl + ":" + port;
					String result = Settings.readBoxInfo(context, url);
					b.putString("pageboxinfo", result);
					if (Tools.isNotEmpty(result)) {
						// Set before the message is sent, so the handler can read it.
						boxInfo = new BoxInfo(result);
						Log.d("Assist.dialogBaseUrl: boxInfo = " + boxInfo);
						if (Tools.isNotEmpty(boxInfo.getName())) {
							SettingsDatabase.getInstance().put(getContentResolver(), boxId, "boxinfo", result);
						}
						// An unsupported model only adds a hint. Firmware that is too old throws
						// instead, which skips the username and password downloads.
						if (!boxInfo.isInModelList(BoxSupport.SUPPORTED_MODELS)) {
							b.putString("hint", getString(R.string.modelNotSupported, boxInfo.getModel()));
						}
						if (!boxInfo.hasMinSubVersion(BoxSupport.MIN_SUB_VERSION)) {
							throw new BoxToGoException("Assist.dialogBaseUrl.firmwareTooOld", getString(R.string.firmwareTooOld, boxInfo.getVersion(), boxInfo.getModel(), BoxSupport.MIN_SUB_VERSION));
						}
					}
					// These checks read the box info by id, not the local boxInfo.
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841")) {
						String pageUsernames = download(baseUrl + ":" + port + "/login.lua");
						if (Settings.getPreference(context, "logs", false)) Tools.writeStringToSD(context, boxId, "login.lua.html", pageUsernames);
						b.putString("pageusernames", pageUsernames);
					}
					// A failed password-page fetch is only logged. With no page, noPasswordSet
					// stays false.
					try {
						if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
							Map<String, String> postParamsTest = new HashMap<>();
							postParamsTest.put("page", "userSet");
							b.putString("pagepassword", Tools.post(baseUrl + ":" + port + "/data.lua", postParamsTest));
						} else if (BoxInfo.has0635ButNot7360(context, boxId)){
							b.putString("pagepassword", download(baseUrl + ":" + port + "/data.lua?page=userSet"));
						} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
							b.putString("pagepassword", download(baseUrl + ":" + port + "/system/boxuser_settings.lua"));
						} else {
							b.putString("pagepassword", download(baseUrl + ":" + port + "/system/kennwort.lua"));
						}
					} catch (Exception e) {
						Log.w("Assist.dialogBaseUrl", e);
					}
				} catch (Exception e) {
					String error = e.getMessage();
					Log.w("Assist.dialogBaseUrl", e);
					if (error != null && error.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
						error += "\n\n" + getString(R.string.errorUnauthorized);
					}
					b.putString("errormessage", error);
				}
				msg.setData(b);
				checkLogin.sendMessage(msg);
			}
		}.start();

	}

}
