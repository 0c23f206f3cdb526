package de.galdeto.boxtogo.connection;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.exceptions.ConnectionException;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Talks to one box, picked by boxId, at baseUrl and port. The session id is kept per box in
 * SettingsDatabase so other instances can reuse it.
 */
public class Connection implements Parcelable {

	private Context context;

	private String baseUrl;

	private int port;

	private String lastSid;

	private int boxId;

	/**
	 * Returns a session id, reusing the stored one when it is recent and the network is unchanged.
	 * Otherwise it logs in again and stores the new id with its time. It returns "" without any
	 * request when the device is locked, except in minutes divisible by 6.
	 */
	public String readSid() throws Exception {

		SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();

		String sid = settingsDatabase.get(context.getContentResolver(), boxId, "sid", "");
		// lastIp and lastBssid are stored under id 0, so they are shared by all boxes. The VPN
		// state below is stored per box.
		String lastIp = SettingsDatabase.getInstance().get(context.getContentResolver(), 0, "lastIp", "");
		String ip = Tools.getLocalIpAddress();
		// A null on either side counts as no change.
		boolean ipChanged = ip != null && lastIp != null && !ip.equals(lastIp);
		// The new values are written before any early return. A network change therefore forces a
		// new login on this call only, even if this call then returns "" because the device is
		// locked.
		SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastIp", Tools.unNull(ip));
		String lastBssid = SettingsDatabase.getInstance().get(context.getContentResolver(), 0, "lastBssid", "");
		String bssid = Tools.getWiFiBssid(context);
		boolean bssidChanged = lastBssid != null && bssid != null && !bssid.equals(lastBssid);
		SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastBssid", Tools.unNull(bssid));
		int mode = recognizeMode();

		if (Tools.isLocked(context)) {
			Calendar now = Calendar.getInstance();
			int minute = now.get(Calendar.MINUTE);
			// This allows at most ten login attempts per hour (minutes 0, 6, ..., 54) while
			// locked.
			if (minute % 6 != 0) return "";
		}

		long lastConnect = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastconnect", 0L);
		long diff = Calendar.getInstance().getTimeInMillis() - lastConnect;

		Log.d("Connection.readSid: sid = " + sid + ", lastConnect = " + DateFormat.format("dd.MM.yyyy kk:mm:ss", lastConnect) + ", diff = " + (diff / 60000) + " min., SID_TIMEOUT = 10 min.");
		Log.d("Connection.readSid: ip = " + ip + ", lastIp = " + lastIp);
		Log.d("Connection.readSid: bssid = " + bssid + ", lastBssid = " + lastBssid + ", bssidChanged = " + bssidChanged);

		int vpnConnectionState = NetworkUtils.getVpnConnectionState(context);
		// With the default of -1, the first call for a box counts as a change unless the current
		// state is also -1.
		int lastVpnConnectionState = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "lastVpnConnectionStatus", -1);
		boolean vpnConnectionStateChanged = vpnConnectionState != lastVpnConnectionState;
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastVpnConnectionStatus", vpnConnectionState);

		Log.d("Connection.readSid: vpnConnectionState = " + NetworkUtils.vpnConnectionStateToString(vpnConnectionState) + ", lastVpnConnectionState = " + NetworkUtils.vpnConnectionStateToString(lastVpnConnectionState));

		// a stored sid stays valid for 10 minutes unless the network changed
		if (Tools.isNotEmpty(sid) && diff < 600000L && !ipChanged && !bssidChanged && !vpnConnectionStateChanged) {
			Log.d("Connection.readSid.useStoredSid: sid = " + sid);
			return sid;
		}

		Log.d("Connection.readSid.getNewSid");

		Map<String, String> params = new HashMap<String, String>();
		String response;

		// A port of zero or less leaves the scheme's default port.
		String portString = port > 0 ? ":" + port : "";

		boolean dyndns = Settings.getPreference(context, boxId, "dyndns", false);
		boolean useDyndns = false;

		if (dyndns) {
			try {
				useDyndns = refreshIp(false);
			} catch (ConnectionException ex) {
				Log.w("Connection.readSid.refreshIp: " + ex.getMessage());
				useDyndns = false;
			}
		}

		sendNewState(context.getResources().getString(R.string.stateconnectingwithfritzbox, BoxChoose.getBoxName(context, boxId)));

		Log.d("Connection.readSid.Challenge");
		InputStream inputStream = null;
		try {
			// The newer login page is tried first, then the old webcm page. If both fail, the IP
			// is refreshed once by dyndns and both pages are tried again.
			inputStream = get(baseUrl + portString + loginPage());
		} catch (Exception ex) {
			Log.w("Connection.readSid.Challenge.login_sid_new", ex);
			try {
				inputStream = get(baseUrl + portString + "/cgi-bin/webcm?getpage=../html/login_sid.xml");
			} catch (Exception ex2) {
				Log.w("Connection.readSid.Challenge.login_sid_old", ex);
				// The retry is pointless without dyndns, or when the dyndns address was already
				// used above.
				if (!dyndns || useDyndns) throw ex;
				String baseUrl2 = baseUrl;
				boolean success = refreshIp(true);
				// A retry is only useful if the refresh actually moved baseUrl.
				if (!success || baseUrl.equals(baseUrl2)) {
					throw ex;
				} else {
					sendNewState(context.getString(R.string.stateConnectingWithFritzbox2, BoxChoose.getBoxName(context, boxId)));
					try {
						String url = baseUrl + portString + loginPage();
						inputStream = get(url);
					} catch (Exception ex3) {
						Log.w("Connection.readSid.Challenge.dyndns.login_sid_new_2", ex);
						inputStream = get(baseUrl + portString + "/cgi-bin/webcm?getpage=../html/login_sid.xml");
					}
				}
			}
		}
		SessionInfo sessionInfo = new SessionInfo(context, inputStream);

		Log.d("Connection.readSid: sessionInfo (new) = " + sessionInfo);

		// Some boxes answer the new page without a challenge, so the old page is asked as well.
		if (Tools.isEmpty(sessionInfo.getChallenge())) {
			inputStream = get(baseUrl + portString + "/cgi-bin/webcm?getpage=../html/login_sid.xml");
			sessionInfo = new SessionInfo(context, inputStream);

			Log.d("Connection.readSid: sessionInfo (old) = " + sessionInfo);
		}

		if (Tools.isEmpty(sessionInfo.getChallenge())) {
			// The stored sid is cleared before throwing, so the next call cannot reuse it.
			resetSid(context, boxId);
			String errorMessage = context.getString(R.string.errorChallengeMissingLogInPage, port);
			throw new BoxToGoException("Connection.readSid.missingLogInPage", errorMessage);
		}

		boolean isRemote = false;
		// && binds tighter than ||. Mode 2 always uses the home-network password, and mode 4 uses
		// it only with the old login method.
		if (mode == 2 || mode == 4 && !sessionInfo.isNewLogInMethod()) {
			Log.d("Connection.readSid.password.homenet: " + Settings.logPassword(getPassword()));
			if (Tools.isEmpty(getPassword())) {
				String errorMessage = context.getString(R.string.errorPassword);
				throw new Exception(errorMessage);
			}
			response = sessionInfo.genResponse(getPassword());
		} else {
			Log.d("Connection.readSid.password.remote: " + Settings.logPassword(getRemotePassword()));
			if (Tools.isEmpty(getRemotePassword())) {
				String errorMessage = context.getString(R.string.errorRemotePassword);
				throw new Exception(errorMessage);
			}
			response = sessionInfo.genResponse(getRemotePassword());
			isRemote = true;
		}

		Log.d("Connection.readSid: response: " + response);

		// The old method posts the response to webcm. The new method starts with an empty sid so
		// it falls through to the block below, and so does an old-method login that yields no sid.
		if (!sessionInfo.isNewLogInMethod()) {
			params.put("getpage", "../html/de/menus/menu2.html");
			params.put("login:command/response", response);

			sendNewState(R.string.stateAuthenticate);

			String postUrl = baseUrl + portString + "/cgi-bin/webcm";
			inputStream = post(postUrl, params);
			sid = parseSid(inputStream);

			Log.d("Connection.readSid.alt: sid = " + sid);
		} else {
			sid = "";
		}

		if (Tools.isEmpty(sid)) {
			params.clear();

			params.put("response", response);
			String migratedUserFritz1234 = sessionInfo.getMigratedUserFritz1234();

			Log.d("Connection.readSid: sessionInfo (new): migratedUserFritz1234 = " + migratedUserFritz1234);

			// Modes 3 to 5 send the remote user name. Otherwise firmware 07.24 or later sends the
			// migrated user if the box reports one, and anything else sends an empty name.
			if (mode == 3 || mode == 4 || mode == 5) {
				params.put("username", getRemoteUsername());
			} else if (BoxInfo.hasMinSubVersion(context, boxId, "07.24") && Tools.isNotEmpty(migratedUserFritz1234)) {
				params.put("username", migratedUserFritz1234);
				// digestAuth reads this value later as the home-network user name.
				SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "migratedUserFritz1234", migratedUserFritz1234);
			} else {
				params.put("username", "");
			}

			sendNewState(R.string.stateAuthenticate);

			String postUrl = baseUrl + portString + loginPage();
			inputStream = post(postUrl, params);
			sessionInfo = new SessionInfo(context, inputStream);

			Log.d("Connection.readSid: sessionInfo (new) = " + sessionInfo);
			sid = sessionInfo.getSid();

			Log.d("Connection.readSid.new: sid = " + sid);
		}

		// An all-zero sid is handled like an empty one. A positive block time selects the message
		// that tells the user to wait.
		if (Tools.isEmpty(sid) || sid.equals("0000000000000000")) {
			resetSid(context, boxId);

			String errorMessage;
			if (sessionInfo.getBlockTime() > 0) {
				String errorTitle = "Connection.readSid." + (isRemote ? "invalidPasswordRemote" : "invalidPasswordHomenet") + (isAssist() ? "Assist" : "");
				errorMessage = context.getString(isAssist() ? (isRemote ? R.string.invalidPasswordRemoteWaitAssist : R.string.invalidPasswordHomenetWaitAssist) : (isRemote ? R.string.invalidPasswordRemoteWait : R.string.invalidPasswordHomenetWait),
						sessionInfo.getBlockTime());
				throw new BoxToGoException(boxId, errorTitle, errorMessage);
			}

			String errorTitle = "Connection.readSid." + (isRemote ? "invalidPasswordRemote" : "invalidPasswordHomenet") + (isAssist() ? "Assist" : "");
			errorMessage = context.getString(isAssist() ? (isRemote ? R.string.invalidPasswordRemoteAssist : R.string.invalidPasswordHomenetAssist) : (isRemote ? R.string.invalidPasswordRemote : R.string.invalidPasswordHomenet));
			throw new BoxToGoException(boxId, errorTitle, errorMessage);
		}

		// The 10-minute reuse window counts from this timestamp.
		long currentTime = Calendar.getInstance().getTimeInMillis();
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "sid", sid);
		lastSid = sid;
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastconnect", currentTime);

		Log.d("Connection.readSid: sid = " + sid + ", lastConnect => " + DateFormat.format("dd.MM.yyyy kk:mm:ss", currentTime));

		return sid;
	}

	public String readCallslist() throws Exception {

		Log.d("Connection.readCallslist");

		InputStream inputStream;
		String result;

		String sid2 = readSid();

		Map<String, String> params = new HashMap<String, String>();
		params.put("getpage", "../html/de/menus/menu2.html");
		params.put("var:pagename", "foncalls");
		params.put("sid", sid2);
		params.put("var:menu", "home");

		String portString = port > 0 ? ":" + port : "";

		// Its response is ignored. The CSV is fetched by the next request with the same sid.
		post(baseUrl + portString + "/cgi-bin/webcm", params);

		params.clear();
		params.put("getpage", "../html/de/FRITZ!Box_Anrufliste.csv");
		params.put("sid", sid2);

		sendNewState(R.string.stateloadingcallslist);

		inputStream = post(baseUrl + portString + "/cgi-bin/webcm", params);
		result = Tools.convertStreamToString(context, inputStream);
		return result;
	}

	public String readCallslistExt() throws Exception {

		Log.d("Connection.readCallslistExt");

		sendNewState(R.string.stateloadingcallslistext);

		readPage("foncalls", "fon");
		return getWithSidToString("/cgi-bin/webcm", "getpage=../html/de/home/foncallsdaten.xml");
	}

	public static byte[] md5Digist(String value) {
		// Der Hashalgorithmus MD5
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			// Sollte nicht vorkommen
			return null;
		}
		// getBytes uses the default charset, which is UTF-8 on Android.
		digest.update(value.getBytes());
		// Den Hash Berechnen
		byte[] rawDigest = digest.digest();
		return rawDigest;
	}

	/**
	 * Two lowercase hex digits per byte, leading zero kept. The masks avoid sign extension, so
	 * 0x0A gives "0a" and -1 gives "ff". An empty array gives "".
	 */
	public static String digest2HexString(byte[] raw) {
		String s = "";
		for (byte d : raw) {
			int i = (d & 0xf0) >> 4;
			s += Integer.toHexString(i);
			i = d & 0x0f;
			s += Integer.toHexString(i);
		}
		return s;
	}

	public static String md5digestHex(String value) {
		return digest2HexString(md5Digist(value));
	}

	/**
	 * Eight lowercase hex digits from java.util.Random.
	 */
	public static String generateCNonce() {
		String result = "";
		Random random = new Random();
		int i = 0;
		while (i < 8) {
			int x = random.nextInt(16);
			result += Integer.toHexString(x);
			i++;
		}
		return result;
	}

	public InputStream postSoap(String url, final String auth, String action, String method, Map<String, String> params) throws Exception {

		Log.d("Connection.postSoap: url = " + url);
		Log.d("Connection.postSoap: authorization = " + (auth != null ? Settings.logPassword(auth) : null));
		Log.d("Connection.postSoap: action = " + action);
		Log.d("Connection.postSoap: method = " + method);
		Log.d("Connection.postSoap: params = " + params);

		// Each entry becomes <key>value</key>, in HashMap iteration order.
		String paramsString = "";
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				paramsString += "<" + key + ">" + params.get(key) + "</" + key + ">";
			}
		}

		String requestBody = "<?xml version=\"1.0\"?>" + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"> " + "<s:Body>" + "<u:" + method + " xmlns:u=\"" + action + "\">" + paramsString + "</u:" + method + ">"
				+ "</s:Body>" + "</s:Envelope>";

		Log.d("Connection.postSoap: body = " + requestBody);

		InputStream inputStream = null;

		try {
			inputStream = postRaw(url, requestBody, new HashMap<String, String>() {
				{
					put("Content-Type", "text/xml; charset=utf-8");
					// The SOAPAction header takes the form "service#method" and is sent only when
					// both are known.
					if (action != null && method != null) put("SOAPAction", action + "#" + method);
					if (auth != null) put("Authorization", auth);
				}
			});
		} catch (Exception ex) {
			Log.w("Connection.postSoap", ex);
			// Only a ConnectionException whose error body holds an errorDescription is rewrapped
			// with code and description. Every other failure is rethrown unchanged.
			if (ex instanceof ConnectionException) {
				String errorText = ((ConnectionException) ex).getErrorText();
				if (Tools.isNotEmpty(errorText)) {
					String errorCode = Tools.match(errorText, "\\<errorCode\\>(.*?)\\</errorCode\\>");
					String errorDescription = Tools.match(errorText, "\\<errorDescription\\>(.*?)\\</errorDescription\\>");
					if (Tools.isNotEmpty(errorDescription)) {
						if (errorDescription.equals("Invalid Action")) {
							errorDescription += "\n\n" + context.getString(R.string.errorInvalidAction);
						}
						String exceptionMsg = ex.getMessage();
						exceptionMsg += "\n" + errorCode + " " + errorDescription;
						throw new BoxToGoException("Connection.postSoap.invalidAction", exceptionMsg);
					}
				}
			}
			throw ex;
		}

		return inputStream;
	}

	public String readNetMonitor() throws Exception {

		Log.d("Connection.readNetMonitor");

		String result = "";

		if (BoxInfo.has0635ButNot7360(context, boxId)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", "netMoni");
			result += postWithSidToString("/data.lua", params, "UTF-8", "netMoni");
			params.put("page", "netCnt");
			result += postWithSidToString("/data.lua", params, "UTF-8", "netCnt");
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			result += getWithSidToString("/internet/inetstat_monitor.lua", "", "UTF-8");
			result += getWithSidToString("/internet/inetstat_counter.lua", "", "UTF-8");
		} else {
			result += readPageToString("inetstat", "internet", "UTF-8");
		}

		return result;
	}

	public void resetInternetStats() throws Exception {

		Map<String, String> params = new HashMap<String, String>();
		if (BoxInfo.has0635ButNot7360(context, boxId)) {
			params.put("reset", "1");
			params.put("oldpage", "/internet/inetstat_counter.lua");
			postWithSidToString("/data.lua", params, "UTF-8");
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			params.put("reset", "");
			postWithSidToString("/internet/inetstat_counter.lua", params, "UTF-8");
		} else {
			params.put("getpage", "../html/de/menus/menu2.html");
			params.put("var:menu", "internet");
			params.put("var:pagename", "inetstat");
			params.put("var:tabInetstat", "1");
			params.put("box:settings/Statistic/Reset", "1");
			postWithSidToString("/cgi-bin/webcm", params);
		}
	}

	public String readCallsListSoap(long days, int id, long timestamp) throws Exception {

		Log.d("Connection.readCallsListSoap: days = " + days + ", callId = " + id + ", timestamp = " + timestamp);

		// Port 80 uses the plain UPnP path. Any other port uses the TR-064 path.
		String path = port != 80 ? "/tr064/upnp/control/x_contact" : "/upnp/control/x_contact";
		String action = "urn:dslforum-org:service:X_AVM-DE_OnTel:1";
		String method = "GetCallList";
		Map<String, String> params = null;
		String response = soapRequest(path, action, method, params);

		Log.d("Connection.readCallsListSoap: response = " + response);

		String regex = "\\<NewCallListURL\\>(.*?)\\</NewCallListURL\\>";
		String newCallListURL = Tools.match(response, regex);

		Log.d("Connection.readCallsListSoap: newCallListURL = " + newCallListURL);

		if (!Tools.isEmpty(newCallListURL)) {

			sendNewState(R.string.stateloadingcallslist);

			// id and timestamp together take precedence over days. For example, id 5 with
			// timestamp 123 appends "&timestamp=123&id=5". A negative days value adds no filter.
			if (id >= 0 && timestamp > 0) {
				newCallListURL += "&" + "timestamp=" + timestamp;
				newCallListURL += "&" + "id=" + id;
			} else if (days >= 0) {
				newCallListURL += "&days=" + days;
			}

			Log.d("Connection.readCallsListSoap: newCallListURL = " + newCallListURL);

			InputStream inputStream = get(newCallListURL);
			String result = Tools.convertStreamToString(context, inputStream, "UTF-8");
			return result;
		} else {
			Log.w("Connection.readCallsListSoap.Exception: invalid CallListURL");
			// Without a call list URL, the webcm XML list is used instead.
			return readCallslistExt();
		}
	}

	/**
	 * Builds an HTTP Digest Authorization header from the server's WWW-Authenticate value and the
	 * credentials of the current mode.
	 */
	private String digestAuth(String authenticate, String httpMethod, String uri, int nc) {

		Log.d("Connection.digitAuth: header = " + authenticate + ", method = " + httpMethod + ", uri = " + uri + ", nc = " + nc);

		String algorithm = Tools.match(authenticate, "algorithm=(.*?),");
		String realm = Tools.match(authenticate, "realm=\"(.*?)\"");
		// Only uppercase hex nonces match this pattern.
		String nonce = Tools.match(authenticate, "nonce=\"([A-F0-9]+)\"");
		String qop = Tools.match(authenticate, "qop=\"(.*?)\"");
		String username = "";
		String password = "";

		// Mode 2 uses the home-network password with "user", or from firmware 07.24 on the stored
		// migrated user.
		if (recognizeMode() == 2) {
			username = "user";
			if (BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
				username = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "migratedUserFritz1234", "user");
			}
			password = getPassword();
		} else {
			username = getRemoteUsername();
			password = getRemotePassword();
		}

		Log.d("Connection.soapRequest: username = " + username + ", password = " + Settings.logPassword(password));

		String cnonce = Connection.generateCNonce();

		// HA1 is md5(user:realm:password), HA2 is md5(method:uri), and the response is
		// md5(HA1:nonce:nc:cnonce:qop:HA2).
		String ha1 = username + ":" + realm + ":" + password;
		ha1 = Connection.md5digestHex(ha1);
		String ha2 = httpMethod + ":" + uri;
		ha2 = Connection.md5digestHex(ha2);

		String response = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
		response = Connection.md5digestHex(response);

		String digest = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", qop=\"" + qop + "\", nc=\"" + nc + "\", cnonce=\"" + cnonce + "\", response=\"" + response + "\", algorithm=\"" + algorithm + "\"";

		return digest;
	}

	public String soapRequest(String path, String action, String method, Map<String, String> params) throws Exception {
		Log.d("Connection.soapRequest: action = " + action + ", method = " + method + ", params = " + params);

		// The returned sid is not used. The call only keeps the stored session and the
		// network-change records current.
		readSid();

		String portString = port > 0 ? (":" + port) : "";
		// Port 80 is redirected to port 49000 without authorization. For example, port 443 gives
		// baseUrl:443/tr064/..., while port 80 gives baseUrl:49000/upnp/....
		String url = port == 80 ? (baseUrl + ":49000" + path) : (baseUrl + portString + path);

		String auth = null;
		if (port != 80) {
			try {
				// Basic auth with the remote credentials in ISO-8859-1. If that encoding is
				// unsupported, auth stays null and no header is sent.
				auth = "Basic " + Base64.encodeToString((getRemoteUsername() + ":" + getRemotePassword()).getBytes("ISO-8859-1"), false).trim();
			} catch (UnsupportedEncodingException unsuppEncEx) {
			}
		}

		InputStream inputStream = postSoap(url, auth, action, method, params);
		String result = Tools.convertStreamToString(context, inputStream, "UTF-8", "\r\n");
		return result;
	}

	public InputStream getWithSid(String path, String data) throws Exception {
		// Skips the error-text check.
		return getWithSid(path, data, false);
	}

	public InputStream getWithSid(String path, String data, boolean checkErrorText) throws Exception {
		Log.d("Connection.getWithSid: file = " + path + ", query =  " + data + ", avmAuth = " + checkErrorText);
		sendNewState(R.string.stateLoadingData);
		return get(toURLWithSid(path, data), checkErrorText);
	}

}
