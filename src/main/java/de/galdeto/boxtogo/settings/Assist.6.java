package de.galdeto.boxtogo.settings;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setup assistant for the connection to the FRITZ!Box.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	private Context context;
	
	private int boxId;
	
	private String baseUrl;

	private String autoDetectIp;

	private Connection connectionHome, connectionFinalTest;

	private RadioButton radioButtonHome, radioButtonDynDns, radioButtonAutoDetect, radioButtonMyFritz;

	private EditText editTextDynDnsDomain;

	private CheckBox checkBoxMyFritzNewAccount;

	private String myFritzEmail, myFritzDynDnsName, myFritzStatusText;

	/**
	 * 0 = no state found, 1 = enabled, 2 = disabled.
	 */
	private int myFritzStatus;
	
	private boolean myFritzStatusGreen, myFritzEnabled, letsEncryptEnabledAndValid;
	
	private String fritzboxUsername, fritzboxPassword, remoteUsername, remotePassword;

	/**
	 * Port 80 means plain HTTP, with no certificate check.
	 */
	private int remotePort;
	
	private void dialogFinalTest() {
		Log.d("Assist.dialogFinalTest");
		
		// Remove existing SID
		Connection.resetSid(context, boxId);

		Settings.setPreference(context, boxId, "localwifissid", "");
		Settings.setPreference(context, boxId, "localwifibssid", "");

		// Home connects on port 80, the other options on 443. If no option is checked, the URL
		// stays empty.
		String baseUrlToConnect = "";
		if (radioButtonHome.isChecked()) {
			baseUrlToConnect = Connection.addProtocol(baseUrl, 80);
		} else if (radioButtonDynDns.isChecked()) {
			baseUrlToConnect = Connection.addProtocol(editTextDynDnsDomain.getText().toString(), 443);
		} else if (radioButtonMyFritz.isChecked()) {
			baseUrlToConnect = Connection.addProtocol(myFritzDynDnsName, 443);
		} else if (radioButtonAutoDetect.isChecked()) {
			baseUrlToConnect = Connection.addProtocol(autoDetectIp, 443);
		}
		
		String localPassword = "";
		String localUsername = "";
		String localUserPassword = "";
		
		// Without a box username, login uses the box password. Remote options also pass the remote
		// user, while home sends no user. With a box username, the remote user and password are
		// always used and localPassword stays empty.
		if (radioButtonHome.isChecked()) {
			if (Tools.isEmpty(fritzboxUsername)) {
				localPassword = fritzboxPassword;
				localUsername = "";
				localUserPassword = "";
			} else {
				localUsername = remoteUsername;
				localUserPassword = remotePassword;
			}
		} else {
			if (Tools.isEmpty(fritzboxUsername)) {
				localPassword = fritzboxPassword;
				localUsername = remoteUsername;
				localUserPassword = remotePassword;
			} else {
				localUsername = remoteUsername;
				localUserPassword = remotePassword;
			}
		}

		connectionFinalTest = new Connection(context, boxId, baseUrlToConnect, localPassword, localUsername, localUserPassword, remotePort, "dialogFinalTest");
		connectionFinalTest.setAssist(true);
		Log.d("Assist.dialogFinalTest: connectionFinalTest = " + connectionFinalTest);
				
		String dialogMessage = getString(R.string.waitForAssist);

		// The last argument makes the dialog cancelable. It may already be gone when dismiss or
		// setMessage runs, which is why those calls swallow exceptions.
		final ProgressDialog progressTest = ProgressDialog.show(Assist.this, getString(R.string.assistTitle), dialogMessage, true, true);
		
		final String message = dialogMessage;
		
		// Runs on the main thread. Error is checked first, then certificate, then success. A
		// certificate message leaves the dialog open, because the worker thread posts its page or
		// error message afterwards.
		final Handler handler = new Handler(getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
		        Bundle data = msg.getData();
		        
		        String errorMessage = data.getString("errormessage");
		        String stackTrace = data.getString("stacktrace");
		        String serverCertificate = data.getString("certfingerprint");
		        
		    	if (Tools.isNotEmpty(errorMessage)) {
		    		
		    		try {
		    			progressTest.dismiss();
		    		} catch (Exception e1) {}
		    		
		    		String dialogMessage = getApplicationContext().getResources().getString(R.string.errorConnectingFritzBox) + "\n\n" + errorMessage;

		    		Tools.dialogError(context, "Assist.dialogFinalTest", R.string.assistTitle, dialogMessage, stackTrace);
		    	} else if (Tools.isNotEmpty(serverCertificate)) {
		    		Log.d("Assist.dialogFinalTest.handler: certFingerprint = " + serverCertificate);

		    		SettingsDatabase.getInstance().put(getContentResolver(), boxId, "certfingerprint", serverCertificate);
		    	} else {
		    		try {
		    			progressTest.dismiss();
		    		} catch (Exception e1) {}
		      	
		    		// Next tab
		    		getTabHost().setCurrentTabByTag("areacode");
		    	}
		    }
		  };

		connectionFinalTest.setStateHandler(new Handler(getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
		        Bundle data = msg.getData();
		        String state = data.getString("state");
		        
        		try {
        			progressTest.setMessage(message + "\n\n" + state);
        		} catch (Exception e) {}
		    }
		  });
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				Bundle data = new Bundle();
				
				String page = null;
				
				try {
				    // Certificate check mode, stored before the test connects. It is 2 only when
				    // Let's Encrypt is valid, MyFRITZ! is enabled and the MyFRITZ! option is
				    // chosen. It is 1 for any other port than 80, and 0 only for port 80.
				    int checkcert = 0;
					if (letsEncryptEnabledAndValid && myFritzEnabled && radioButtonMyFritz.isChecked()) {
						checkcert = 2;
					} else if (remotePort != 80) {
						checkcert = 1;
					}
					
					Log.w("Assist.dialogFinalTest: checkCert = " + checkcert);

					Settings.setPreference(context, boxId, "checkcert", checkcert);
				    
					// Plain HTTP on port 80 clears the stored fingerprint, so no older one stays
					// in use. Otherwise the fingerprint reaches the handler as "certfingerprint".
					// A failure to read it is only logged, and the test goes on.
					if (remotePort == 80) {
						SettingsDatabase.getInstance().put(getContentResolver(), boxId, "certfingerprint", "");
					} else {
    					// Read server certificates
    					try {
							Connection.readServerCertificates(context, boxId, Connection.addProtocol(baseUrl, remotePort), remotePort, handler);
    					} catch (Exception e) {
		    				Log.w("Assist.dialogFinalTest.readServerCertificates", e);
    					}
					}
					
					InputStream is = null;

					// Boxes at sub-version 05.27 or above are tested with the root page, older
					// ones with the rulall/fon page.
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
						is = connectionFinalTest.getWithSid("/", "");
					} else {
						is = connectionFinalTest.readPage("rulall", "fon");
					}

					page = Tools.convertStreamToString(context, is, "UTF-8");
					
					data.putString("page", page);
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					Log.w("Assist.dialogFinalTest", e);

					// Lower-casing uses Locale.ENGLISH so the "unauthorized" match does not depend
					// on the device language.
					if (errorMessage != null && errorMessage.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
						errorMessage += "\n\n" + getString(R.string.errorUnauthorized);
					}

					data.putString("errormessage", errorMessage);
					data.putString("stacktrace", Tools.stackTraceToString(e));
				}
				
				msg.setData(data);
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Registers the box with MyFRITZ! in a background thread, then moves to the next tab or shows
	 * an error.
	 */
	private void setMyFritz(final String email, final String password, final boolean newAccount) {
		Log.d("Assist.setMyFritz: email = " + email + ", password = ***");
				
		String dialogMessage = getString(R.string.waitForAssist);

		final ProgressDialog progress = ProgressDialog.show(Assist.this, getString(R.string.assistTitle), dialogMessage, true, true);
		
		final String message = dialogMessage;
		
		final Handler handler = new Handler(getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
		        Bundle data = msg.getData();
		        
		        String errorMessage = data.getString("errormessage");
		        String stackTrace = data.getString("stacktrace");
		        String page = data.getString("pagemyfritz");
		        String pageInfo = data.getString("pagemyfritzinfo");

		    	// Both pages are parsed before the error check, so the fields read below reflect
		    	// this run whenever a page arrived.
		    	if (!Tools.isEmpty(page)) {
		    		parseMyFritz(page);
		    	}

		    	if (!Tools.isEmpty(pageInfo)) {
		    		parseMyFritzInfo(pageInfo);
		    	}
		    	
	    		try {
	    			progress.dismiss();
	    		} catch (Exception e1) {}

	    		if (Tools.isNotEmpty(errorMessage)) {
	    			String dialogMessage = getApplicationContext().getResources().getString(R.string.myFritzError) + " (" + errorMessage + ")";

	    			if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
	    				dialogMessage += "\n\nBitte verfahre wie folgt:\n\n1. Rufe http://fritz.box - Internet - MyFRITZ!-Konto auf\n2. Richte MyFRITZ! neu ein, bis der Status auf grün steht\n3. Start den Assistenten in BoxToGo neu";
	    			}
	    			
	    			Tools.dialogError(context, "Assist.setMyFritz", R.string.assistTitle, dialogMessage, stackTrace);
	    			
	    			getTabHost().setCurrentTabByTag("myfritz");
	    		} else {
	    			// A new account must be confirmed by mail first, so status and DNS name are
	    			// not checked yet.
	    			if (checkBoxMyFritzNewAccount.isChecked()) {
			    		getTabHost().setCurrentTabByTag("myfritzwaitformail");
			    		return;
			    	}

	    			// Both a status text and a valid state are required before continuing.
	    			if (Tools.isEmpty(myFritzStatusText) || !validMyFritzState()) {
	    				Tools.dialogError(context, "Assist.setMyFritz.myFritzNotFound", R.string.assistTitle, getString(R.string.myFritzNotFoundError, myFritzStatusText));
	    				return;
					}

	    			if (Tools.isEmpty(myFritzDynDnsName)) {
			    		Tools.dialogError(context, "Assist.setMyFritz.myFritzNoDnsName", R.string.assistTitle, R.string.myFritzNoDnsNameError);
			    		return;
			    	}

	    			// Next tab
	    			if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841")) {
			    		getTabHost().setCurrentTabByTag("boxuser");
	    			} else {
			    		getTabHost().setCurrentTabByTag("remote");
	    			}
	    		}
		    }
		  };

		connectionHome.setStateHandler(new Handler(getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
		        Bundle data = msg.getData();
		        String state = data.getString("state");
		        
        		try {
        			progress.setMessage(message + "\n\n" + state);
        		} catch (Exception e) {}
		    }
		  });
		
		new Thread() {
			public void run() {
				Message msg = new Message();
		        Bundle data = new Bundle();
				String page = null;

				try {
					Map<String, String> nameValuePairs = new HashMap<String, String>();
	    			
					// A new account takes two posts, creating it and then saving. Registering
					// takes three posts, a wait, a status read and a SOAP query. In both cases
					// "page" is the response to the save post.
					if (newAccount) {
		    			// 1. New account
		    			nameValuePairs.clear();
		    			nameValuePairs.put("mf_account_type", "new_account");
		    			nameValuePairs.put("mf_account_email_new", email);
		    			nameValuePairs.put("mf_account_password_new", password);

		    			nameValuePairs.put("start_assi_state", "new_user");
		    			nameValuePairs.put("old_site_state", "new_user");
		    			nameValuePairs.put("assi_mode", "true");
		    			nameValuePairs.put("btn_next", "");

		    			String result = null;

		    			InputStream is = connectionHome.postWithSid("/internet/myfritz.lua", nameValuePairs);
		    			result = Tools.convertStreamToString(context, is, "UTF-8");

		    			// With the "logs" preference on, each raw response is written to SD for
		    			// this box.
		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_new.lua.html", result);
		    			}

		    			// 2. Save (show_status)
		    			nameValuePairs.clear();
		    			nameValuePairs.put("mf_account_email", email);
		    			nameValuePairs.put("mf_account_password", password);
		    			nameValuePairs.put("mf_activ", "on");
		    			nameValuePairs.put("https_activ", "on");
		    			nameValuePairs.put("start_assi_state", "show_status");
		    			nameValuePairs.put("old_site_state", "show_status");
		    			nameValuePairs.put("assi_mode", "false");
		    			nameValuePairs.put("btn_save", "");

		    			is = connectionHome.postWithSid("/internet/myfritz.lua", nameValuePairs);
		    			result = Tools.convertStreamToString(context, is, "UTF-8");
		    			
		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_save.lua.html", result);
		    			}

						page = result;
					} else {
		    			nameValuePairs.clear();
		    			nameValuePairs.put("assi_mode", "true");
		    			nameValuePairs.put("btn_next", "");
		    			nameValuePairs.put("mf_account_email", email);
		    			nameValuePairs.put("mf_account_password", password);
		    			nameValuePairs.put("mf_account_type", "register_box");
		    			nameValuePairs.put("old_site_state", "register_box");
		    			nameValuePairs.put("start_assi_state", "register_box");

		    			String result = null;

		    			InputStream is = connectionHome.postWithSid("/internet/myfritz.lua", nameValuePairs);
		    			result = Tools.convertStreamToString(context, is, "UTF-8");

		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_register_box.lua.html", result);
		    			}

		    			nameValuePairs.clear();
		    			nameValuePairs.put("assi_mode", "true");
		    			nameValuePairs.put("btn_next", "");
		    			nameValuePairs.put("mf_account_email", email);
		    			nameValuePairs.put("mf_account_password", "****");
		    			nameValuePairs.put("mf_https_password", "****");
		    			nameValuePairs.put("old_site_state", "https");
		    			nameValuePairs.put("start_assi_state", "register_box");

		    			is = connectionHome.postWithSid("/internet/myfritz.lua", nameValuePairs);
		    			result = Tools.convertStreamToString(context, is, "UTF-8");

		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_https.lua.html", result);
		    			}

						// Save (show_status)
		    			nameValuePairs.clear();
		    			nameValuePairs.put("mf_account_email", email);
		    			nameValuePairs.put("mf_account_password", password);
		    			nameValuePairs.put("mf_activ", "on");
		    			nameValuePairs.put("https_activ", "on");
		    			nameValuePairs.put("start_assi_state", "show_status");
		    			nameValuePairs.put("old_site_state", "show_status");
		    			nameValuePairs.put("assi_mode", "false");
		    			nameValuePairs.put("btn_save", "");

		    			is = connectionHome.postWithSid("/internet/myfritz.lua", nameValuePairs);
		    			result = Tools.convertStreamToString(context, is, "UTF-8");
		    			
		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_save.lua.html", result);
		    			}

		    			page = result;

		    			// Check status; may take some time
		    			int waitSec = 30;

		    			Log.d("Assist.setDynDns: sleep " + waitSec + " Sec.");
		    			connectionHome.sendNewState(getString(R.string.myFritzPleaseWait, waitSec));
		    			// Waits 30 s (30 × 1000 = 30000 ms) on the worker thread, so the UI stays
		    			// responsive. The dialog shows the wait through sendNewState.
		    			sleep(waitSec * 1000);

		    			is = connectionHome.getWithSid("/internet/myfritz.lua", "");
		    			String resultPage = Tools.convertStreamToString(context, is, "UTF-8");

		    			data.putString("pagemyfritz", resultPage);

		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_result.lua.html", resultPage);
		    			}

		    			// The SOAP GetInfo reply is parsed by parseMyFritzInfo in the main thread
		    			// handler.
		    			data.putString("pagemyfritzinfo", connectionHome.soapRequest("/upnp/control/x_myfritz", "urn:dslforum-org:service:X_AVM-DE_MyFritz:1", "GetInfo", null));
					}

					data.putString("page", page);
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					Log.w("Assist.setMyFritz", e);

					if (errorMessage != null && errorMessage.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
						errorMessage += "\n\n" + getString(R.string.errorUnauthorized);
					}

					data.putString("errormessage", errorMessage);
					data.putString("stacktrace", Tools.stackTraceToString(e));
				}

			    msg.setData(data);
			    handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void parseMyFritzInfo(String pageInfo) {
		Tools.logSplit(pageInfo);
		
		// A captured "1" sets status 1, any other captured value sets 2, and no match sets 0.
		String result = Tools.match(pageInfo, "<NewEnabled>([0|1])<\\/NewEnabled>");

		if (result != null) {
			if (result.equals("1")) {
				myFritzStatus = 1;
			} else {
				myFritzStatus = 2;
			}
		} else {
			myFritzStatus = 0;
		}
		
		// This overwrites the name set by parseMyFritz, even with no match, because the handler
		// parses the info reply last.
		myFritzDynDnsName = Tools.match(pageInfo, "<NewDynDNSName>(.*?)<\\/NewDynDNSName>");

		Log.d("Assist.parseMyFritzInfo: myFritzStatus = " + myFritzStatus + ", myFritzDynDnsName = " + myFritzDynDnsName + ", myFritzEnabled = " + myFritzEnabled);
	}
	
	/**
	 * Parse MyFRITZ! page.
	 * @param page
	 */
	private void parseMyFritz(String page) {
		
		// The email is tried in three page formats in turn. Each later pattern runs only while the
		// result is still empty.
		myFritzEmail = Tools.match(page, "\\[\"jasonii:settings\\/user_email\"\\] = \"(.*?)\"");
		
		// <input type="text" id="uiViewMfAccountEmail" name="mf_account_email" ... value="...">
		if (Tools.isEmpty(myFritzEmail)) {
			myFritzEmail = Tools.match(page, "<input type=\"text\" id=\"uiViewMfAccountEmail\".*?value=\"(.*?)\"\\s*>");
		}

		// "mfEmail" : "...",
		if (Tools.isEmpty(myFritzEmail)) {
			myFritzEmail = Tools.match(page, "\"mfEmail\"\\s*:\\s*\"(.*?)\"");
		}

		Log.d("Assist.parseMyFritz: myFritzEmail = " + myFritzEmail);
		
//		"letsencryptEnabled"   : true,
//		"letsencryptState"     : "valid",
		boolean letsEncryptEnabled = Tools.matchBoolean(page, "\"letsencryptEnabled\"\\s*:\\s*(true|false)", false);
		String lentsEncryptState = Tools.match(page, "\"letsencryptState\"\\s*:\\s*\"(.*?)\"");
		
		Log.d("Assist.parseMyFritz: letsEncryptEnabled = " + letsEncryptEnabled + ", lentsEncryptState = " + lentsEncryptState);
		
		// Enabled with no state found counts as valid. For example, enabled with state "pending"
		// gives false.
		letsEncryptEnabledAndValid = letsEncryptEnabled && (lentsEncryptState == null || lentsEncryptState.equals("valid"));

		// The JSON pattern allows no spaces around the colon. Pages without the key use whether
		// the uiViewMfActiv checkbox is checked.
		if (page.contains("\"mfEnabled\"")) { // "mfEnabled" : true,
			myFritzEnabled = Tools.matchBoolean(page, "\"mfEnabled\":(true|false)", false);
		} else {
			String activString = Tools.match(page, "<input(.*?id=\"uiViewMfActiv\".*?>)"); // <input type="checkbox" id="uiViewMfActiv" name="mf_activ" checked>
			
			myFritzEnabled = (activString != null) && activString.contains("checked");
		}

		Log.d("Assist.parseMyFritz: myFritzEnabled = " + myFritzEnabled);
		
		myFritzDynDnsName = Tools.match(page, "\"dyndnsAddr\"\\s*:\\s*\"(.*?)\"");

		Log.d("Assist.parseMyFritz: myFritzDynDnsName = " + myFritzDynDnsName);
		
		boolean led_green = page.contains("led_green");

		Log.d("Assist.parseMyFritz: led_green = " + led_green);
		
		// Green if the page shows a green LED, or if a DNS name is known and MyFRITZ! is enabled.
		myFritzStatusGreen = led_green || (Tools.isNotEmpty(myFritzDynDnsName) && myFritzEnabled);
		
		Log.d("Assist.parseMyFritz: myFritzStatusGreen = " + myFritzStatusGreen);

		// Box: Mein FRITZ!Box <span class="LedDesc">(ausgeschaltet)</span></p>
		myFritzStatusText = Tools.match(page, "(?s)<div id=\"mfState\".*?<span class=\"LedDesc\">(.*?)</span>"); // <div id="mfState" class="formr">
		
		// <div id="mfState" class="format99a"><img src="/style/led_off.svg"><p><span class="BoldLabel">Box:</span>&nbsp;Mein FRITZ!Box&nbsp;<span>(ausgeschaltet)</span></p></div>

		if (Tools.isEmpty(myFritzStatusText)) {
			myFritzStatusText = Tools.match(page, "(?s)<div id=\"mfState\".*?<span>(.*?)</span>");
		}
		
		Log.d("Assist.parseMyFritz: myFritzStatusText = " + myFritzStatusText);
	}
	
	/**
	 * Parse external IPv4.
	 * @param page
	 * @return external IPv4
	 */
	private String parseExternalIpv4(String page) {
		// Four page formats are tried in order. The result of the last attempt is returned when
		// none match.
		String result = Tools.match(page, "<NewExternalIPAddress>(.*?)<\\/NewExternalIPAddress>");
		Log.d("Assist.parseExternalIpv4: result (1) = " + result);
		
		if (Tools.isEmpty(result)) {
			result = Tools.match(page, "var connection_ip = .*?: \"(\\d+\\.\\d+\\.\\d+\\.\\d+)\";");
		}

		Log.d("Assist.parseExternalIpv4: result (2) = " + result);

		if (Tools.isEmpty(result)) {
			result = Tools.match(page, "\\[\"connection0:status\\/ip\"\\] = \"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"");
		}

		Log.d("Assist.parseExternalIpv4: result (3) = " + result);

		if (Tools.isEmpty(result)) {
			result = Tools.match(page, "n='(\\d+\\.\\d+\\.\\d+\\.\\d+)';");
		}
		
		Log.d("Assist.parseExternalIpv4: result (4) = " + result);
		
		return result;
	}

	/**
	 * Parse external IPv6.
	 * @param page
	 * @return external IPv6
	 */
	private String parseExternalIpv6(String page) {
		String result = Tools.match(page, "<span.*?id=\"ipv6_address\".*?>https:\\/\\/\\[(.*?)\\].*?</span>");

		Log.d("Assist.parseExternalIpv6: result (1) = " + result);

		// A match in the span pattern returns immediately. The JSON overview is only read when it
		// fails.
		if (!Tools.isEmpty(result)) {
			return result;
		}

		try {
			// (?m) selects the single line starting with the overview object. Any parse or
			// missing-key failure is logged, and the first result is kept.
			page = Tools.match(page, "(?m)^(\\{\"pid\":\"overview\".*?)$");

			JSONObject jsonObject = new JSONObject(page);
			
			JSONArray jsonArrayConnections = jsonObject.getJSONObject("data").getJSONObject("internet").getJSONArray("connections");
		
			// When several connections carry an address, the last one wins.
			for (int i = 0; i < jsonArrayConnections.length(); i++) {
				JSONObject jsonObjectConnections = jsonArrayConnections.getJSONObject(i);

				String ip = jsonObjectConnections.getJSONObject("ipv6").getString("ip");
		
				if (Tools.isNotEmpty(ip)) {
					// Keeps only the leading hex-and-colon part. For example, "2001:db8::1/64"
					// gives "2001:db8::1".
					result = Tools.match(ip, "([0-9a-fA-F:]+)");
				}
			}
		} catch (Exception ex) {
			Log.w("Assist.parseExternalIpv6", ex);
		}

		Log.d("Assist.parseExternalIpv6: result (2) = " + result);
		
		return result;
	}
	
	private String download(final String url) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection follows redirects only within the same protocol, not from http to
		// https.
		urlConnection.setInstanceFollowRedirects(true);
		
		return Tools.convertStreamToString(context, urlConnection.getInputStream(), "UTF-8");
	}
}
