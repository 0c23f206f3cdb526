package de.galdeto.boxtogo.settings;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.WebViewBrowser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {
	private int boxId;
	private String baseUrl;
	private BoxUserMap boxUserMap;
	private Connection connectionHome;
	private String myFritzDynDnsName;
	private String myFritzStatusText;
	private String fritzboxUsername;
	private boolean myFritzEnabled;
	private RadioButton radioButtonHome;
	private boolean myFritzStatusGreen;
	private boolean remoteFTP;
	private boolean remoteUseFTPS;
	private Context context;


	/**
	 * Trägt den Fernzugang und den FRITZ!Box-Benutzer direkt in der Box ein
	 *
	 * @param enabled  Fernzugang aktivieren
	 * @param username Benutzername
	 * @param passwort Passwort
	 * @param port     HTTPS-Port
	 * @param add	   Benutzer neu anlegen
	 */
	private void setRemoteAndBoxUser(final boolean enabled, final String username, final String passwort, final int port, final boolean add) {
		Log.d("Assist.setRemoteAndBoxUser: active = " + enabled + ", username = " + username + ", password = " + Settings.logPassword(passwort) + ", port = " + port
				+ ", addUser = " + add + ", fritzboxUsername = " + fritzboxUsername);

        final String waitForAssist = getString(R.string.waitForAssist);
        final ProgressDialog progressSetRemoteAndBoxUser = ProgressDialog.show(this, getString(R.string.assistTitle), waitForAssist, true, true);

        final Handler handlerSetRemoteAndBoxUser = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message message) {
				final Bundle data = message.getData();
				final String errorMessage = data.getString("errormessage");
				final String stacktrace = data.getString("stacktrace");
				final TwoFactor twoFactor = data.getParcelable("twoFactor");

				Log.d("Assist.setRemoteAndBoxUser: twoFactor = " + twoFactor + ", errorMessage = " + errorMessage);

				// The dismiss is wrapped so that a failure there does not stop the result handling
				// below.
				try {
					progressSetRemoteAndBoxUser.dismiss();
				} catch (Exception ignore) {
				}

				// The two-factor check comes before the error check. All inputs go to
				// TwoFactorDialog so the change can be repeated there, and the result returns
				// under request code 25.
				if(twoFactor != null && twoFactor.isNeeded()) {
					final Intent intentTwoFactor = new Intent(context, TwoFactorDialog.class);
					intentTwoFactor.putExtra("boxid", boxId);
					intentTwoFactor.putExtra("twoFactor", twoFactor);
					intentTwoFactor.putExtra("connection", connectionHome);
					intentTwoFactor.putExtra("activate", enabled);
					intentTwoFactor.putExtra("username", username);
					intentTwoFactor.putExtra("password", passwort);
					intentTwoFactor.putExtra("port", port);
					intentTwoFactor.putExtra("add", add);
					intentTwoFactor.putExtra("title", getString(R.string.editFritzBoxUser));

					startActivityForResult(intentTwoFactor, 25);

				} else if(Tools.isNotEmpty(errorMessage)) {
					Tools.dialogError(context, "Assist.setRemoteAndBoxUser", R.string.assistTitle,
							getString(R.string.boxUserChangeError) + "\n\n" + errorMessage, stacktrace);
				} else {
					// Zum Schluss die Verbindung und Erreichbarkeit von außen prüfen
					dialogFinalTest();
				}
			}
        };

        if(connectionHome != null) {
        	// This replaces any earlier state handler on the connection, and each reported state
        	// is shown under the base wait text.
        	connectionHome.setStateHandler(new Handler(getMainLooper()) {
                @Override
    			public void handleMessage(final Message message) {
                	final String state = message.getData().getString("state");

	                try {
	                	progressSetRemoteAndBoxUser.setMessage(waitForAssist + "\n\n" + state);
	                } catch (Exception ignore) {
	                }
                }
        	});
        }

        // Without a connection no request is sent.
        if (connectionHome != null) {
            new Thread() {

                @Override
                public void run() {
					try {
						// One map serves every request. It is cleared before each new form so keys
						// from an earlier post are not sent again.
						final Map<String, String> parameters = new HashMap<>();

						// Benutzeraccount anlegen bzw. bearbeiten
						if(BoxInfo.hasMinSubVersion(context, boxId, "05.29","23841")) {

							if(add) {
								parameters.put("enabled", "on");
								parameters.put("username", username);
								parameters.put("email", "");
								parameters.put("password", passwort);
								// Access from the internet is requested only when the home radio
								// button is not checked.
								if (!radioButtonHome.isChecked()) {
									parameters.put("frominternet", "on");
								}

								parameters.put("box_admin_rights", "on");
								parameters.put("my_box_admin_rights", "1");
								parameters.put("phone_rights", "on");
								parameters.put("uid", "");
								parameters.put("apply", "");

								final String response = connectionHome.postWithSidToString("/system/boxuser_edit.lua", parameters);
								Tools.logSplit(response);

								// The box reports a failed save as JSON under data,saveerror with
								// a msg field. A non-empty message throws, so the remote access
								// settings below are not sent, and the text reaches the handler as
								// an error.
								final String errorMsg = Tools.getJsonValue(response, "data,saveerror", "msg", null);
								if(Tools.isNotEmpty(errorMsg)) {
									throw new Exception(Tools.replaceUmlaut(errorMsg));
								}

							} else {
								// Nur einen vorhandenen Benutzer mit UID bearbeiten
								BoxUser boxUser = boxUserMap.findByName(username);
								// An unknown name or a user without a uid skips the user edit
								// silently. The remote access settings are still written.
								if (boxUser != null && !Tools.isEmpty(boxUser.getUid())) {
									Log.d("Assist.setRemoteAndBoxUser: boxUser = " + boxUser);

									// Vorher müssen noch die Detailinformationen geholt werden
									if (BoxInfo.has0635ButNot7360(context, boxId)) {
										parameters.clear();

										// 07.24
										if (BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
											parameters.put("idToEdit", boxUser.getUid());
											parameters.put("page", "boxuser_edit");
										} else {
											parameters.put("edit", boxUser.getUid());
											parameters.put("oldpage", "/system/boxuser_list.lua");
										}

										String response = connectionHome.postWithSidToString("/data.lua", parameters);
										boxUser = new BoxUser(response);

										Log.d("Assist.setRemoteAndBoxUser: boxUser = " + boxUser);
									}

									parameters.clear();
									parameters.put("username", username);
									parameters.put("email", boxUser.getEmail());
									parameters.put("password", passwort);

									// Access from the internet is kept if the user already has it,
									// or added when remote access is enabled. It is never removed
									// here.
									if (boxUser.isFromInternet() || enabled) {
										parameters.put("frominternet", "on");
									}

									parameters.put("uid", boxUser.getUid());

									// Only rights the user already has, with a count above zero,
									// are sent. NAS access is given as the root path with read and
									// write.
									if (boxUser.getNasRights() > 0) {
										parameters.put("nas_rights", "on");
										parameters.put("path_new1", "/");
										parameters.put("read_new1", "on");
										parameters.put("write_new1", "on");
									}

									if (boxUser.getVpnAccess() > 0) {
										parameters.put("vpn_access", "on");
									}

									if (boxUser.getHomeAutoRights() > 0) {
										parameters.put("homeauto_rights", "on");
									}

									parameters.put("enabled", "on");
									parameters.put("box_admin_rights", "on");
									parameters.put("my_box_admin_rights", "1");
									parameters.put("phone_rights", "on");
									parameters.put("apply", "");

									connectionHome.postWithSidToString("/system/boxuser_edit.lua", parameters);
								}
							}

							parameters.clear();

							// When remote access is disabled, only the save keys are sent, so the
							// HTTPS and FTP flags are absent from the form.
							if(enabled) {
								parameters.put("activate_remote_https", "on");

								if(remoteFTP) {
									parameters.put("activate_remote_ftp", "on");
								}

								if(remoteUseFTPS) {
									parameters.put("use_ftps", "on");
								}

								// From 06.60 the port is always sent. Older versions send only a
								// port other than 443, the HTTPS default, together with
								// remote_port_activ, and send 443 as an empty value.
								if(BoxInfo.hasMinSubVersion(context, boxId, "06.60")) {
									parameters.put("remote_port", String.valueOf(port));
									parameters.put("random_activatable", "on");
									parameters.put("remote_ftpport", "");
									parameters.put("BoxCertPassword", "");
								} else {
									if(port != 443) {
										parameters.put("remote_port_activ", "on");
										parameters.put("remote_port", String.valueOf(port));
									} else {
										parameters.put("remote_port", "");
									}
								}
							}

							parameters.put("btn_save", "");
							parameters.put("validate", "apply");
							parameters.put("xhr", "1");

							connectionHome.postWithSidToString("/internet/remote_https.lua", parameters);

							// Ab 06.60 die Einstellungen zusätzlich über /data.lua übernehmen
							if(BoxInfo.hasMinSubVersion(context, boxId, "06.60")) {
								parameters.remove("btn_save");
								parameters.remove("validate");
								parameters.put("apply", "");
								parameters.put("lang", "de");
								parameters.put("no_sidrenew", "");
								parameters.put("oldpage", "/internet/remote_https.lua");

								connectionHome.postWithSidToString("/data.lua", parameters);
							}

						} else if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
							// remote_https
							if (enabled) {
								parameters.put("activate_remote_https", "on");

								if(remoteFTP) {
									parameters.put("activate_remote_ftp", "on");
								}
								if(remoteUseFTPS) {
									parameters.put("use_ftps", "on");
								}

								parameters.put("remote_user", username);
								parameters.put("remote_pass", passwort);

								if (port != 443) {
									parameters.put("remote_port_activ", "on");
									parameters.put("remote_port", String.valueOf(port));
								} else {
									// Exactly 05.29 takes 443 as a literal value, while other
									// versions in this branch send it empty.
									if (BoxInfo.isSubVersion(context, boxId, "05.29")) {
										parameters.put("remote_port", String.valueOf(443));
									} else {
										parameters.put("remote_port", "");
									}
								}
							}

							parameters.put("btn_save", "");

							connectionHome.postWithSidToString("/internet/remote_https.lua", parameters);


						} else {
							// remoteman:settings/enabled
							parameters.put("var:pagename", "remote_https");
							parameters.put("getpage", "../html/de/menus/menu2.html");
							parameters.put("var:menu", "internet");

							// The webcm form takes the enabled flag as "1" or "0".
							parameters.put("remoteman:settings/enabled", enabled ? "1" : "0");
							parameters.put("remoteman:settings/username", username);
							parameters.put("remoteman:settings/password", passwort);

							if (port != 443) {
								parameters.put("remoteman:settings/https_port", String.valueOf(port));
							} else {
								parameters.put("remoteman:settings/https_port", "");
							}

							connectionHome.postWithSidToString("/cgi-bin/webcm", parameters);
						}

						// An empty message has no error or two-factor data, so the handler goes on
						// to the final test.
						handlerSetRemoteAndBoxUser.sendEmptyMessage(0);
					} catch (Exception e) {
						Log.w("Assist.setRemoteAndBoxUser", e);
						Tools.sendMessage(handlerSetRemoteAndBoxUser, e);
					}
                }
            }.start();
        }
	}

	// The box counts as registered if the status text exactly matches one of the four localized
	// texts, punctuation included, or if the green flag is set. With a null text only the flag
	// decides.
	private boolean validMyFritzState() {
		return (myFritzStatusText != null && (myFritzStatusText.equals("Ihre FRITZ!Box ist bei MyFRITZ! angemeldet")
				|| myFritzStatusText.equals("Your FRITZ!Box is registered with MyFRITZ!.")
				|| myFritzStatusText.equals("Il vostro FRITZ!Box è registrato in MyFRITZ!")
				|| myFritzStatusText.equals("Twoje urządzenie FRITZ!Box jest zalogowane w MyFRITZ!.")
			    ))
				|| myFritzStatusGreen;
	}

	/**
	 * Prüfe, ob der MyFRITZ-Dienst aktiviert ist. Wenn ja, hole seinen DynDNS-Namen
	 *
	 * @param baseUrl		Basis-URL der FritzBox
	 * @param passwort		Passwort
	 * @param port			HTTPS-Port
	 */
	private void dialogCheckMyFritz(final String baseUrl, final String passwort, final int port) {
		Log.d("Assist.dialogCheckMyFritz: baseUrl = " + baseUrl + ", password = ***, port = " + port);

		final String waitForAssistMyFritz = getString(R.string.waitForAssist);
        final ProgressDialog progressDialogCheckMyFritz = ProgressDialog.show(this, getString(R.string.assistTitle), waitForAssistMyFritz, true, true);

        final Handler handlerCheckMyFritz = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message message) {
				final Bundle data = message.getData();
				final String myFritzHtml = data.getString("pagemyfritz");
				final String myFritzInfo = data.getString("pagemyfritzinfo");
				final String errorMessage = data.getString("errormessage");
				final String errorTrace = data.getString("stacktrace");

				try {
					progressDialogCheckMyFritz.dismiss();
				} catch (Exception ignore) {
				}

				if (!Tools.isEmpty(errorMessage)) {
					Tools.dialogError(context, "Assist.dialogCheckMyFritz", R.string.assistTitle,
							getApplicationContext().getResources().getString(R.string.myFritzError) + "\n\n" + errorMessage, errorTrace);
				} else {
					// MyFRITZ-Status und DynDNS-Namen aus den Antworten auslesen
					if(!Tools.isEmpty(myFritzInfo)) {
						parseMyFritzInfo(myFritzInfo);
					}

					if(!Tools.isEmpty(myFritzHtml)) {
						parseMyFritz(myFritzHtml);
					}

					// Anmeldung getätigt?
					if(!validMyFritzState()) {
						Tools.dialogError(context, "Assist.dialogCheckMyFritz.myFritzNotFound", R.string.assistTitle,
								getString(R.string.myFritzNotFoundError, myFritzStatusText));

                        // Kein DynDNS-Name vorhanden
					} else if(Tools.isEmpty(myFritzDynDnsName)) {
						Tools.dialogError(context, "Assist.dialogCheckMyFritz.myFritzNoDnsName", R.string.assistTitle,
								R.string.myFritzNoDnsNameError);
					} else {
                        // Alles in Ordnung
                        if(BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841")) {
                        	// Open tab "Fritzbox user"
							getTabHost().setCurrentTabByTag("boxuser");
                        } else {
                        	// Open tab remote access
	                        getTabHost().setCurrentTabByTag("remote");
                        }
					}
				}
			}
        };

        if(connectionHome != null) {
        	connectionHome.setStateHandler(new Handler(getMainLooper()) {
                @Override
    			public void handleMessage(final Message message) {
                	final String state = message.getData().getString("state");

	                try {
	                	progressDialogCheckMyFritz.setMessage(waitForAssistMyFritz + "\n\n" + state);
	                } catch (Exception ignore) {
	                }
                }
        	});
        }

        if(connectionHome != null) {
            new Thread() {

                @Override
                public void run() {
                	final Message msg = new Message();
                	final Bundle data = new Bundle();

                    try {
                    	// 30 Sekunden warten, bevor der MyFRITZ-Status abgefragt wird
                    	Log.d("Assist.setDynDns: sleep 30 Sec.");
                    	connectionHome.sendNewState(getString(R.string.myFritzPleaseWait, 30));
                    	// This wait runs on the worker thread, while the progress dialog shows the
                    	// 30-second notice.
                    	Thread.sleep(30 * 1000);

						final InputStream is = connectionHome.getWithSid("/internet/myfritz.lua", "");
						final String myFritzHtml = Tools.convertStreamToString(context, is, "UTF-8");
						data.putString("pagemyfritz", myFritzHtml);

						// 05.20
						if(BoxInfo.hasMinSubVersion(context, boxId, "05.20")) {
							final String myFritzInfo = connectionHome.soapRequest("/upnp/control/x_myfritz", "urn:dslforum-org:service:X_AVM-DE_MyFritz:1", "GetInfo", null);
							data.putString("pagemyfritzinfo", myFritzInfo);
						}
                    } catch(Exception e) {
                    	String msgError = e.getMessage();
						Log.w("Assist.dialogCheckMyFritz", e);

                        // Locale.ENGLISH keeps the lower-casing independent of the device locale,
                        // so the "unauthorized" match works in every language.
                        if(msgError != null && msgError.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
                        	msgError += "\n\n" + getString(R.string.errorUnauthorized);
                        }

                    	data.putString("errormessage", msgError);
                    	data.putString("stacktrace", Tools.stackTraceToString(e));
                    }

                    // A message is sent on success and on failure. On success the bundle has no
                    // errormessage, so the handler parses the pages.
                    msg.setData(data);
	    			handlerCheckMyFritz.sendMessage(msg);
                }
            }.start();
        }
	}


	/**
	 * Dialog mit den Einstellungen von My FRITZ!
	 */
	private void dialogMyFritz() {
		Log.d("Assist.dialogMyFritz");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.myFritzTitle);
		// The text depends on whether the service is already enabled.
		builder.setMessage(!myFritzEnabled ? R.string.myFritzManualSetup : R.string.myFritzFixError);
		builder.setPositiveButton(R.string.next, (dialog1, which) -> {
            final String sid = connectionHome != null ? connectionHome.getLastSid() : "";
            final String path = BoxInfo.hasMinSubVersion(context, boxId, "06.60") ? "?lp=mfSet" : "/internet/myfritz.lua";

            // The sid is appended with "&" or "?" depending on the path, for example base +
            // "?lp=mfSet&sid=..." from 06.60 and base + "/internet/myfritz.lua?sid=..." before
            // that. The protocol is added with port 80.
            final String myFritzUrl = Connection.addProtocol(baseUrl, 80) + path + (path.contains("?") ? "&" : "?") + "sid=" + sid;
            Log.d("Assist.dialogMyFritz: url = " + myFritzUrl);

            final Intent intent = new Intent(context, WebViewBrowser.class);
            intent.putExtra("title", context.getString(R.string.myFritzTitle));
            intent.putExtra("url", myFritzUrl);
            intent.putExtra("showMoreHelp", true);
            intent.putExtra("enableSwipeRefersh", false);
            startActivity(intent);

            // Nach MyFRITZ brauchen wir hier nicht bleiben
            finish();
        });

		// The neutral button switches the assistant to auto detection.
		builder.setNeutralButton(R.string.textViewAutoDetectTitle, (dialog1, which) -> checkRadio(R.id.radioButtonAutoDetect));
		builder.show();
	}

}
