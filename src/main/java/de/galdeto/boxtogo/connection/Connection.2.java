package de.galdeto.boxtogo.connection;
import android.content.Context;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.exceptions.ConnectionException;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Diese Klasse verwaltet alle Verbindungsdaten und Funktionen, um zu einer FRITZ!Box zu verbinden.
 */
public class Connection implements Parcelable {
    private Context context;  // Context for constructing warning messages

    private String baseUrl;
    private int port;
    private int boxId;

    /**
     * This is null until a session ID has been set.
     */
    private String lastSid = null;

    /**
     * HTTP-POST with Map to url encoded string.
     *
     * @param path Path to interface
     * @param page Second string passed on to the post call
     * @param params Map with the values to post
     * @return InputStream of the server
     * @throws Exception Server error
     */
    public InputStream post(String path, String page, Map<String, String> params) throws Exception {
        StringBuilder postData = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            Log.d("Connection.post: " + entry.getKey() + "=" + entry.getValue());
            if (first) {
                first = false;
            } else {
                // The "&" separator is placed before every pair except the first, so the result
                // never has a leading or trailing "&".
                postData.append("&");
            }
            postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            postData.append("=");
            // A null or empty value is sent as "key=" with nothing after the equals sign.
            if (Tools.isNotEmpty(entry.getValue())) {
                postData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return post(path, page, postData.toString());
    }

    /**
     * HTTP-POST with Map to raw string.
     *
     * @param path Path to interface
     * @param postData Raw string to post
     * @param headers Map with headers
     * @return InputStream of the server
     * @throws Exception Server error
     */
    public InputStream postRaw(String path, String postData, Map<String, String> headers) throws Exception {
        // The attempt counter starts at 1. postRaw only logs it and does not use it to limit the
        // retry.
        return postRaw(path, postData, headers, 1);
    }

    /**
     * HTTP-POST with Map to raw string. Helperfunction to post with attemp counter.
     *
     * @param path Path to interface
     * @param postData Raw string to post
     * @param headers Map with headers
     * @param attemp Attemp count
     * @return InputStream of the server
     * @throws Exception Server error
     */
    public InputStream postRaw(String path, String postData, Map<String, String> headers, int attemp) throws Exception {
        final String METHOD_NAME = "Connection.postRaw: ";
        Log.d(METHOD_NAME + "urlStr = " + path + ", attemp = " + attemp + ", isRemote = " + isRemote());

        HttpURLConnection urlConnection = prepareConnection(path);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);

        for (Object o : headers.entrySet()) {
            Map.Entry pairs = (Map.Entry) o;
            urlConnection.setRequestProperty((String) pairs.getKey(), (String) pairs.getValue());
        }

        try {
            // Daten senden
            sendData(urlConnection, postData);

            // Antwort verarbeiten und zurückgeben
            return processResponse(urlConnection);
        } catch (ConnectionException e) {
            urlConnection.disconnect();
            Log.w("Connection.postRaw", e);

            // Only a 401 that carries a WWW-Authenticate header gets one retry with a computed
            // Digest Authorization. Any other ConnectionException, or a second failure, goes to
            // the caller.
            if (e.getResponseCode() == 401) {
                String authHeader = e.getAuthHeader();
                Log.d(METHOD_NAME + "authHeader = " + authHeader);

                if (Tools.isNotEmpty(authHeader)) {
                    String uri = new URL(path).getFile();
                    Log.d(METHOD_NAME + "uri = " + uri);

                    String authorization = digestAuth(authHeader, "POST", uri, 1);

                    // POST wiederholen mit berechneter Digest-Auth
                    urlConnection = prepareConnection(path);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);

                    for (Object o : headers.entrySet()) {
                        Map.Entry pairs = (Map.Entry) o;
                        urlConnection.setRequestProperty((String) pairs.getKey(), (String) pairs.getValue());
                    }

                    urlConnection.setRequestProperty("Authorization", authorization);

                    // Daten senden
                    sendData(urlConnection, postData);

                    return processResponse(urlConnection);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Help method to process the response from a http post or get call.
     *
     * @param urlConnection Connection
     * @return InputStream with the servers response
     * @throws Exception Server exception
     */
    private InputStream processResponse(HttpURLConnection urlConnection) throws Exception {
        final String METHOD_NAME = "Connection.processResponse: ";
        Log.d(METHOD_NAME + "url = " + urlConnection.getURL());

        // This stays null if getInputStream throws an exception that is not turned into a
        // BoxToGoException below. The status code checks then decide what happens.
        InputStream is = null;
        try {
            is = urlConnection.getInputStream();
        } catch (SSLPeerUnverifiedException e) {
            urlConnection.disconnect();
            Log.w("Connection.processResponse", e);

            throw new BoxToGoException(boxId,  context.getString(R.string.errorCheckCert));
        } catch (Exception e) {
            Log.w("Connection.processResponse", e);

            // An unknown host outside the home network gets the DS-Lite hint added to the message.
            // Inside the home network it falls through to the other checks.
            if (e instanceof UnknownHostException) {
                if (!isConnectedToHomeNet(context, boxId)) {
                    throw new BoxToGoException("processResponse.processResponse.dsLite", e.getMessage() + "\n\n" + context.getString(R.string.errorDsLite));
                }
            }

            if (Tools.isNotEmpty(e.getMessage())) {
                if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("503 service unavailable")) {
                    throw new BoxToGoException("Connection.processResponse.serviceUnavailable", e.getMessage() + "\n\n" +
                            context.getString(R.string.errorServiceUnavailable));
                }

                if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("trust anchor for certification path not found")) {
                    throw new BoxToGoException("Connection.processResponse.trustAnchorNotFound", e.getMessage() + "\n\n" +
                            context.getString(R.string.errorTrustAnchorNotFound));
                }

                e.getMessage().toLowerCase(Locale.ENGLISH).contains("ssl handshake aborted");
            }
        }

        int responseCode = urlConnection.getResponseCode();
        String responseMessage = urlConnection.getResponseMessage();
        String location = urlConnection.getHeaderField("location");
        String authHeader = urlConnection.getHeaderField("WWW-Authenticate");

        Log.d(METHOD_NAME + "responseCode = " + responseCode +
                ", responseMessage = " + responseMessage +
                ", locationHeader = " + location +
                ", authHeader = " + authHeader);

        // A 303 to "/" means the session ID has expired, so the stored sid is cleared and the
        // caller gets sidHasExceeded. Any other non-empty Location is fetched with get().
        if (responseCode == 303 && Tools.isNotEmpty(location)) {
            urlConnection.disconnect();
            // Umleitung auf die Startseite: Session-ID ist abgelaufen
            if ("/".equals(location)) {
                resetSid(context, boxId);

                throw new ConnectionException("sidHasExceeded", context.getString(R.string.sidHasExceeded), responseCode);
            } else {
                return get(location);
            }
        } else if (responseCode == 401) {
            // Digest Auth etc.
            throw new ConnectionException("http401", responseCode + " " + responseMessage, responseMessage,
                    responseCode, "").setAuthHeader(authHeader);
        } else if (responseCode == 403) {
            // A 403 is handled like an expired session: the stored session data is reset before
            // the exception is thrown.
            resetSid(context, boxId);

            throw new ConnectionException("sidHasExceeded", context.getString(R.string.sidHasExceeded), responseCode);
        } else if (responseCode < 200 || responseCode > 299) {
            // Fehler beim Verbindungsaufbau
            String errorText = de.galdeto.boxtogo.utils.Tools.convertStreamToString(context, is);
            Log.w(METHOD_NAME + "errorText = " + errorText);

            String errorStreamText = de.galdeto.boxtogo.utils.Tools.convertStreamToString(context, urlConnection.getErrorStream());
            Log.w(METHOD_NAME + "errorStreamText = " + errorStreamText);

            throw new ConnectionException("httpError", responseCode + " " + responseMessage, responseMessage, responseCode, Tools.isNotEmpty(errorText) ? errorText : errorStreamText);
        }

        return is;
    }

    /**
     * Reset LastConnect time and delete old Session-ID.
     */
    public static void resetSid(Context context, int boxId) {
        // Setting lastconnect and lastiprequest to 0 makes the next refreshIp call see an age far
        // above the 5-minute TTL, so the IP is requested again.
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "sid", "");
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastconnect", 0L);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
    }

    /**
     * Creates a device id from the box id and the time of day, padded with random hex digits.
     */
    public static String genId(Context context, int boxId, int minimumIdLength) {
        String imei = "0";
        String imeiNumbers = Tools.extractNumbers(imei);
        Calendar cal = new GregorianCalendar();
        // This is the number of milliseconds since local midnight. For example, 10:00:00 gives
        // 36000000.
        long millis = cal.getTimeInMillis() - new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // The digits are concatenated as text, not added. For example, boxId 3 and millis 36000000
        // end in "336000000", which is 1406F400 in hex.
        String imeiNumbersText = imeiNumbers + boxId + millis;
        BigInteger id = new BigInteger("0");
        try {
            id = new BigInteger(imeiNumbersText);
        } catch (Exception e) {
            Log.w("Connection.genId", e);
        }
        String idHex = id.toString(16).toUpperCase(Locale.ENGLISH);
        // Random digits are only appended up to minimumIdLength. A longer hex value is kept whole
        // and never shortened.
        while (idHex.length() < minimumIdLength) {
            idHex += Integer.toHexString(new Random().nextInt(16)).toUpperCase(Locale.ENGLISH);
        }
        String idFinal = Tools.blockString(idHex, 4, "-");

        Log.d("Connection.genId: imei = " + imei);
        Log.d("Connection.genId: imeiNumbers = " + imeiNumbers);
        Log.d("Connection.genId: boxId = " + boxId);
        Log.d("Connection.genId: millis = " + millis);
        Log.d("Connection.genId: id = " + id);
        Log.d("Connection.genId: idHex = " + idHex);
        Log.d("Connection.genId: idHexBlock = " + idFinal);

        return idFinal;
    }

    /**
     * Helper method to extract the three digit error code.
     */
    public static String extractDynDnsErrorCode(String errorMessage) {
        // The message must start with "[" and have at least 5 characters, so substring(1, 4) is
        // always in range. For example, "[abc] text" gives "abc".
        if (errorMessage != null && errorMessage.length() >= 5 && errorMessage.startsWith("[")) {
            return errorMessage.substring(1, 4);
        }

        return null;
    }

    /**
     * Helper method to get a verbose error message of DynDNS errors.
     */
    public static String extendDynDnsErrorMessage(Context context, String errorMessage) {
        Log.d("Connection.extendDynDnsErrorMessage: errorMessage = " + errorMessage);

        String errorCode = extractDynDnsErrorCode(errorMessage);
        if (errorCode != null) {
            Log.d("Connection.extendDynDnsErrorMessage: errorCode = " + errorCode);
            int errorCodeId = context.getResources().getIdentifier("dyndnserror_" + errorCode, "string", context.getPackageName());
            // getIdentifier returns 0 when there is no dyndnserror_<code> string. In that case the
            // message is returned unchanged.
            if (errorCodeId > 0) {
                errorMessage = context.getString(R.string.dyndnserror, errorMessage, context.getString(errorCodeId));
            }
        }

        Log.d("Connection.extendDynDnsErrorMessage: new errorMessage = " + errorMessage);

        return errorMessage;
    }

    /**
     * Asks the DynDNS service for the current ip address of the box.
     */
    public static String requestIp(Context context, String dyndnsId) throws ConnectionException {
        String errorMessage;
        String responseMessage = "";
        String errorText = null;
        int responseCode = 0;

        HttpURLConnection urlConnection = null;
        try {
            String urlStr = context.getString(R.string.dynDnsUrl, dyndnsId);
            Log.d("Connection.requestIp: url = " + urlStr);
            // If building the URL fails, urlConnection stays null. The inner catch then falls back
            // to the plain exception message.
            urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setDoInput(true);

            // The whole response body is returned as the IP. refreshIp checks it with isIpAddress
            // and otherwise treats it as an error text.
            String ip = Tools.convertStreamToString(context, urlConnection.getInputStream());
            Log.d("Connection.requestIp: ip = \"" + ip + "\"");

            return ip;
        } catch (Exception e) {
            Log.w("Connection.requestIp", e);
            try {
                responseMessage = urlConnection.getResponseMessage();
                responseCode = urlConnection.getResponseCode();

                errorMessage = e.getMessage() + ": " + responseCode + " " + responseMessage;
                errorText = de.galdeto.boxtogo.utils.Tools.convertStreamToString(context, urlConnection.getErrorStream(), "UTF-8");
            } catch (Exception e2) {
                errorMessage = e.getMessage();
            }
            Log.d("Connection.requestIp: errorMessage = " + errorMessage);

            throw new ConnectionException("requestIp", errorMessage, responseMessage, responseCode, errorText);
        }
    }

    /**
     * Gets a new ip from the DynDNS service.
     * @param ignoreTtl If true, then refresh the ip even when it was refreshed within the last five minutes.
     */
    private boolean refreshIp(boolean ignoreTtl) throws ConnectionException {
        // Is the current IP-address still valid?
        long lastIpRequest = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastiprequest", 0);

        // Should the IP address be refreshed?
        long millisSinceLastIpRequest = new GregorianCalendar().getTimeInMillis() - lastIpRequest;
        Log.d("Connection.refreshIp: ignoreTTL = "+ ignoreTtl + ", lastIpRequest vor " + (millisSinceLastIpRequest / (60 * 1000)) + " min.");

        // An IP address should be valid for up to 5 minutes.
        long ttl = 5 * 60 * 1000;

        // A refresh happens only if the last request is older than 5 minutes, or if the caller
        // forces it.
        if(millisSinceLastIpRequest > ttl || ignoreTtl) {
            String dyndnsId = Settings.getPreference(context, boxId, "dyndnsid", "");

            sendNewState(context.getResources().getString(R.string.statefindipaddress, BoxChoose.getBoxName(context, boxId)));

            String ip = requestIp(context, dyndnsId);
            Log.d("Connection.refreshIp: ip = " + ip);
            if (Tools.isIpAddress(ip)) {
                // A forced refresh does not store a new timestamp, so it does not restart the
                // 5-minute window for normal refreshes.
                if (!ignoreTtl) {
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", new GregorianCalendar().getTimeInMillis());
                }

                // IPv6-Adressen in eckige Klammern setzen, z.B. [2001:db8::1]:443
                if (Tools.isIPv6Address(ip)) {
                    // IPv6 addresses need brackets so that the port can be appended without
                    // ambiguity.
                    ip = "[" + ip + "]";
                }


                // Inside the home network the existing baseUrl is kept. It is still stored and the
                // method still reports success.
                if (!isConnectedToHomeNet(context, boxId)) {
                    baseUrl = addProtocol(ip, port);
                }
                Log.d("Connection.refreshIp: baseUrl = " + baseUrl);

                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", baseUrl);

                return true;
            }  else {
                String errorCode = extractDynDnsErrorCode(ip);
                // A reply that is neither an IP nor has an error code, or that has the code "rqo",
                // returns false instead of throwing.
                if (errorCode == null ||  errorCode.equals("rqo")) {
                    // ohne Fehlercode oder mit Fehlercode "rqo" wird nicht abgebrochen
                } else {
                    throw new ConnectionException("requestIp", extendDynDnsErrorMessage(context, ip));
                }
            }
        }

        return false;
    }

    public String getLastSid() {
        return lastSid;
    }
  
    /**
     * Returns the path of the login page depending on whether
     * the Android system supports PBKDF2WithHmacSHA256.
     */
    private String loginPage(){
    	// version=2 is only requested when the device supports PBKDF2WithHmacSHA256. Otherwise the
    	// plain login page is used.
    	if (Tools.algorithmSupported("PBKDF2WithHmacSHA256")){
    		return "/login_sid.lua?version=2";
    	} 
    	return "/login_sid.lua";
    }

}
