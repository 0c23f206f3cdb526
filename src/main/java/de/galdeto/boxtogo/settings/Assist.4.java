package de.galdeto.boxtogo.settings;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dynamic DNS settings from the box page, writes them back
 * and checks the resulting IP address.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	private Context context;
	private int boxId;
	private RadioButton radioButtonAutoDetect, radioButtonDynDns;
	private String externalIpAddressV4;
	private String externalIpAddressV6;
	private String dynDnsId, autoDetectIp, dynDnsProvider, dynDnsDomain, dynDnsUpdateUrl, dynDnsUsername;
	private int dynDnsStatus, dynDnsProviderUserDefinedIndex;
	private List<String> dynDnsProviderList;
	private Connection connectionHome;

	/**
	 * Each field is tried against several page formats in turn, and the first pattern that matches
	 * wins. dynDnsStatus ends as 0 when no activated flag is found, 1 when the flag is "1" or
	 * carries "checked", and 2 otherwise.
	 */
	private void parseDynDns(String content) {
		String activatedString = Tools.match(content, "\\[\"ddns:settings\\/account0\\/activated\"\\] = \"([0|1])\"");
		if (activatedString == null) {
			activatedString = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/account0\\/activated\" value=\"([0|1])\" id=\"uiPostAccountEnabled\">");
		}
		if (activatedString == null) {
			activatedString = Tools.match(content, "<input.*?name=\"ddns_account0_activated\".*?value=\"([0|1])\"");
		}
		if (activatedString == null) {
			// This last fallback captures the whole input tag rather than a value, which is why
			// the check below also accepts "checked".
			activatedString = Tools.match(content, "<input(.*?name=\"ddns_account0_activated\".*?)>");
		}
		if (activatedString != null) {
			if (activatedString.equals("1") || activatedString.contains("checked")) {
				dynDnsStatus = 1;
			}
			else {
				dynDnsStatus = 2;
			}
			dynDnsProvider = Tools.match(content, "<option value=\"([a-zA-Z0-9-_]+)\"\\s+selected\\s*>.*?</option>");
			if (dynDnsProvider == null) {
				dynDnsProvider = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/account0\\/ddnsprovider\" value=\"(.*?)\" id=\"uiPostAccountProvider\">");
			}
			if (dynDnsProvider == null) {
				dynDnsProvider = Tools.match(content, "\\[\"ddns:settings\\/account0\\/ddnsprovider\"\\] = \"(.*?)\"");
			}
			dynDnsDomain = Tools.match(content, "\\[\"ddns:settings\\/account0\\/domain\"\\] = \"(.*?)\"");
			if (dynDnsDomain == null) {
				dynDnsDomain = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/account0\\/domain\" value=\"(.*?)\" id=\"uiPostAccountDomain\">");
			}
			if (dynDnsDomain == null) {
				dynDnsDomain = Tools.match(content, "<input.*?name=\"ddns_account0_domain\".*?value=\"(.*?)\"");
			}
			dynDnsUsername = Tools.match(content, "\\[\"ddns:settings\\/account0\\/username\"\\] = \"(.*?)\"");
			if (dynDnsUsername == null) {
				dynDnsUsername = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/account0\\/username\" value=\"(.*?)\" id=\"uiPostAccountUsername\">");
			}
			if (dynDnsUsername == null) {
				dynDnsUsername = Tools.match(content, "<input.*?name=\"ddns_account0_username\".*?value=\"(.*?)\"");
			}
			dynDnsProviderList = new ArrayList<String>();
			int i = 0;
			// Collects provider0, provider1, … until the first index without a name. That index
			// triggers the user-defined lookup and ends the loop. With provider0 and provider1
			// present, the list holds two entries and the loop stops at i = 2.
			while (true) {
				String provider = Tools.match(content, "(?s)\\[\"_node\"\\] = \"provider" + i + "\",.*?\\[\"type\"\\] = \"(.*?)\"");
				if (provider == null) {
					provider = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/provider" + i + "\\/name\" value=\"(.*?)\" id=\"uiPostNameprovider" + i + "\" disabled>");
				}
				if (Tools.isEmpty(provider)) {
					String index = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/type(\\d+)\\/type\" value=\"userdefined\"");
					if (Tools.isEmpty(index)) {
						index = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/type(\\d+)\\/type\" value=\"Benutzerdefiniert\"");
					}
					if (Tools.isEmpty(index)) {
						index = Tools.match(content, "\\[\"ddns:settings\\/type(\\d+)\\/url\"\\]");
					}
					if (Tools.isEmpty(index)) {
						index = Tools.match(content, "<input.*?name=\"ddns_type(\\d+)_url\"");
					}
					if (Tools.isNumeric(index)) {
						dynDnsProviderUserDefinedIndex = Integer.parseInt(index);
					}
					else {
						// With two providers collected, the user-defined index becomes 2, the slot
						// just after the last listed provider.
						dynDnsProviderUserDefinedIndex = dynDnsProviderList.size(); // fallback
					}
					// The select options are read only when no indexed provider was found. Options
					// with an empty value are skipped.
					if (dynDnsProviderList.isEmpty()) {
						String providerList = Tools.match(content, "<select.*?name=\"provider_name\"(.*?)</select>");
						if (Tools.isNotEmpty(providerList)) {
							Pattern patternProvider = Pattern.compile("<option value=\"(.*?)\"\\s*([selected]*)\\s*>(.*?)</option>");
							Matcher matcherProvider = patternProvider.matcher(providerList);
							while (matcherProvider.find()) {
								String value = matcherProvider.group(1);
								Log.d("Assist.parseDynDns: value = " + value + ", selected = " + matcherProvider.group(2) + ", display = " + matcherProvider.group(3));
								if (!Tools.isEmpty(value)) {
									dynDnsProviderList.add(value);
								}
							}
						}
					}
					// The update URL is looked up under the user-defined index, so that index must
					// be set before this point.
					dynDnsUpdateUrl = Tools.match(content, "\\[\"ddns:settings\\/type" + dynDnsProviderUserDefinedIndex + "\\/url\"\\] = \"(.*?)\"");
					if (dynDnsUpdateUrl == null) {
						dynDnsUpdateUrl = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings/type" + dynDnsProviderUserDefinedIndex + "/url\" value=\"(.*?)\"");
					}
					if (dynDnsUpdateUrl == null) {
						dynDnsUpdateUrl = Tools.match(content, "<input.*?name=\"ddns_type" + dynDnsProviderUserDefinedIndex + "_url\".*?value=\"(.*?)\"");
					}
					if (dynDnsUpdateUrl != null) {
						dynDnsUpdateUrl = Tools.replaceUmlaut(dynDnsUpdateUrl);
					}
					break;
				}
				dynDnsProviderList.add(provider);
				i++;
			}
		}
		else {
			// Only the domain is cleared here. Provider, username, URL and list keep whatever an
			// earlier call left.
			dynDnsStatus = 0;
			dynDnsDomain = null;
		}
		Log.d("Assist.parseDynDns: dynDnsStatus = " + dynDnsStatus
			+ ", dynDnsProvider = " + dynDnsProvider
			+ ", dynDnsUpdateUrl = " + dynDnsUpdateUrl
			+ ", dynDnsDomain = " + dynDnsDomain
			+ ", dynDnsProviderUserDefinedIndex = " + dynDnsProviderUserDefinedIndex
			+ ", dynDnsUsername = " + dynDnsUsername
			+ ", dynDnsProviderList = " + dynDnsProviderList);
	}

	/**
	 * Posts the settings on a background thread, waits, then checks that the box's external
	 * address is reached. The outcome goes to the handler on the main looper, which closes the
	 * progress dialog and switches tabs.
	 */
	private void setDynDns(final boolean setDynDnsActive, final String setDynDnsProvider, final String setDynDnsUpdateUrl,
		final String setDynDnsDomain, final String setDynDnsUsername, final String setDynDnsPassword) {
		Log.d("Assist.setDynDns: provider = " + setDynDnsProvider + ", url = " + setDynDnsUpdateUrl + ", domain = " + setDynDnsDomain + ", username = " + setDynDnsUsername + ", password = ***");
		final String waitMessage = getString(R.string.waitForAssist); // waitMessage needed as final to show it again with state message
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.assistTitle), waitMessage, true, true);
		final Handler handler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String error = bundle.getString("errormessage");
				String stack = bundle.getString("stacktrace");
				autoDetectIp = bundle.getString("data");
				// This stays null for the empty success message sent by the DNS check.
				if (Tools.isIPv6Address(autoDetectIp)) {
					autoDetectIp = "[" + autoDetectIp + "]"; // IPv6 URL needs brackets
				}
				try {
					// Failures while dismissing are ignored, so the result is still handled.
					progress.dismiss();
				} catch (Exception e) {
				}
				if (!Tools.isEmpty(error)) {
					error = getApplicationContext().getResources().getString(R.string.dynDnsSetError) + "\n\n" + error;
					// On error the user stays on the tab that matches the selected radio button.
					Tools.dialogError(context, "Assist.setDynDns", R.string.assistTitle, error, stack);
					if (radioButtonDynDns.isChecked()) {
						getTabHost().setCurrentTabByTag("dyndns");
					}
					else {
						getTabHost().setCurrentTabByTag("autodetect");
					}
				}
				else { // error null -> OK
					// Boxes reaching 05.29 with sub-version 23841 continue to "boxuser", all
					// others to "remote".
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841"))
						getTabHost().setCurrentTabByTag("boxuser");
					else
						getTabHost().setCurrentTabByTag("remote");
				}
			}
		};
		connectionHome.setStateHandler(new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String state = bundle.getString("state");
				try {
					progress.setMessage(waitMessage + "\n\n" + state);
				} catch (Exception e) {
				}
			}
		});
		new Thread() {
			public void run() {
				try {
					Map<String, String> post = new HashMap<String, String>();
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.21")) {
						post.put("ddns_account0_activated", setDynDnsActive ? "1" : "0");
						if (!Tools.isEmpty(setDynDnsUpdateUrl)) {
							post.put("provider_name", "userdefined");
							post.put("ddns_account0_info", setDynDnsUpdateUrl);
							post.put("ddns_type" + dynDnsProviderUserDefinedIndex + "_url", setDynDnsUpdateUrl);
						}
						else {
							post.put("provider_name", setDynDnsProvider);
						}
						post.put("ddns_account0_domain", setDynDnsDomain);
						post.put("ddns_account0_username", setDynDnsUsername);
						post.put("ddns_account0_password", setDynDnsPassword);
						post.put("apply", "");
						InputStream instream = connectionHome.postWithSid("/internet/dyn_dns.lua", post);
						String content = Tools.convertStreamToString(context, instream, "UTF-8");
						if (Settings.getPreference(context, "logs", false)) {
							Tools.writeStringToSD(context, BoxChoose.getBoxId(context), "dyn_dns_set.lua.html", content);
						}
					}
					else { // before 05.21
						post.put("var:pagename", "dyndns");
						post.put("getpage", "../html/de/menus/menu2.html"); // fixed name
						post.put("var:menu", "internet"); // fixed name
						post.put("ddns:settings/account0/activated", setDynDnsActive ? "1" : "0");
						if (!Tools.isEmpty(setDynDnsUpdateUrl)) {
							post.put("ddns:settings/account0/ddnsprovider", "Benutzerdefiniert");
							post.put("ddns:settings/type" + dynDnsProviderUserDefinedIndex + "/url", setDynDnsUpdateUrl);
						}
						else {
							post.put("ddns:settings/account0/ddnsprovider", setDynDnsProvider);
						}
						post.put("ddns:settings/account0/iface", "0"); // fixed name
						post.put("ddns:settings/account0/domain", setDynDnsDomain);
						post.put("ddns:settings/account0/username", setDynDnsUsername);
						post.put("ddns:settings/account0/password", setDynDnsPassword);
						InputStream instream = connectionHome.postWithSid("/cgi-bin/webcm", post);
						String content = Tools.convertStreamToString(context, instream, "UTF-8");
						if (Settings.getPreference(context, "logs", false)) {
							Tools.writeStringToSD(context, BoxChoose.getBoxId(context), "dyndns_set.webcm.html", content);
						}
					}
					Log.d("Assist.setDynDns: sleep 10 Sec.");
					// The check starts only after a fixed 10 s pause following the post.
					sleep(10000);
					// The address found must equal either the external IPv4 or the IPv6 address. A
					// non-empty result that is not an IP address is thrown as the error text
					// itself.
					if (radioButtonAutoDetect.isChecked()) {
						String autoDetectIp = Connection.requestIp(context, dynDnsId);
						Log.d("Assist.setDynDns.autoDetect: autoDetectIp = " + autoDetectIp + ", externalIpAddressV4 = " + externalIpAddressV4 + ", externalIpAddressV6 = " + externalIpAddressV6);
						if (Tools.isEmpty(autoDetectIp)) {
							throw new BoxToGoException("Assist.setDynDns.autoDetect.dynDnsNoIpFoundError", getString(R.string.dynDnsNoIpFoundError));
						}
						else if (Tools.isIpAddress(autoDetectIp)) {
							if (Tools.ipEquals(autoDetectIp, externalIpAddressV4) || Tools.ipEquals(autoDetectIp, externalIpAddressV6)) {
								Tools.sendMessage(handler, "data", autoDetectIp);
							}
							else {
								throw new BoxToGoException("Assist.setDynDns.autoDetect.dynDnsResolveError", getString(R.string.dynDnsResolveError, setDynDnsDomain, autoDetectIp, externalIpAddressV4 + " / " + Tools.unNull(externalIpAddressV6))); 
							}
						}
						else {
							throw new BoxToGoException(autoDetectIp);
						}
					}
					if (radioButtonDynDns.isChecked()) {
						// A domain that does not resolve throws here and is reported through the
						// catch below. Any returned address matching an external address counts as
						// success. Only the first one appears in the error, and "unknown" is shown
						// when none came back.
						InetAddress[] ips = InetAddress.getAllByName(setDynDnsDomain);
						boolean found = false;
						String firstIp = "unknown";
						if (ips != null) {
							for (int i = 0, ipsLen = ips.length; i < ipsLen; i++) {
								String ip = ips[i].getHostAddress();
								if (i == 0) firstIp = ip;
								Log.d("Assist.setDynDns.dynDns: i = " + i + ", ip = " + ip + ", externalIpAddressV4 = " + externalIpAddressV4 + ", externalIpAddressV6 = " + externalIpAddressV6);
								if (Tools.ipEquals(ip, externalIpAddressV4) || Tools.ipEquals(ip, externalIpAddressV6)) {
									found = true;
									break;
								}
							}
						}
						Log.d("Assist.setDynDns.dynDns: found = " + found);
						if (!found) {
							throw new BoxToGoException(getString(R.string.dynDnsResolveError, setDynDnsDomain, firstIp, externalIpAddressV4 + " / " + Tools.unNull(externalIpAddressV6)));
						}
						else {
							handler.sendEmptyMessage(0); // all ok : error = null
						}
					}
				} catch (Exception e) {
					String error = e.getMessage();
					Log.w("Assist.setDynDns" + error);
					// The match is case-insensitive, so any "unauthorized" in the message gets the
					// extra hint appended.
					if (error != null && error.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
						error += "\n\n" + getString(R.string.errorUnauthorized);
					}
					Tools.sendMessage(handler, "errormessage", error, "stacktrace", Tools.stackTraceToString(e));
				}
			}
		}.start();
	}

}
