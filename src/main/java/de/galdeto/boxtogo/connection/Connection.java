package de.galdeto.boxtogo.connection;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.exceptions.ConnectionException;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Connection implements Parcelable {

    public static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";

    public static final String BOX_INFO = "/cgi-bin/system_status";
    public static final String BOX_INFO_JSON = "/jason_boxinfo.xml";

    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 60000;
    public static final long SID_TIMEOUT = 600000L;
    private static final long IP_REQUEST_TTL = 300000L;

    public static final String FRITZ_BOX_IP = "192.168.178.1";
    public static final String FRITZ_BOX_URL = "fritz.box";

    public static final String KEY_GET_PAGE = "getpage";
    public static final String KEY_VAR_MENU = "var:menu";
    public static final String KEY_VAR_PAGENAME = "var:pagename";

    public static final String PAGE_LOGIN_SID = "/cgi-bin/webcm?getpage=../html/login_sid.xml";
    public static final String PAGE_LOGIN_SID_LUA = "/login_sid.lua";
    public static final String PAGE_LOGIN_SID_LUA_VERSION_2 = "/login_sid.lua?version=2";
    public static final String PAGE_MENU_2 = "../html/de/menus/menu2.html";
    public static final String PAGE_WEBCM = "/cgi-bin/webcm";

    public static final int PORT_HTTP = 80;
    public static final int PORT_HTTPS = 443;
    public static final String PROTOCOL_HTTP = "http://";
    public static final String PROTOCOL_HTTPS = "https://";

    public static final int MODE_ILLEGAL = -1;
    public static final String STRING_MODE_ILLEGAL = "ILLEGAL";

    public static final int MODE_HOME_NO_PASSWORD = 0;
    public static final String STRING_MODE_HOME_NO_PASSWORD = "HOME_NO_PASSWORD";

    public static final int MODE_HOME_SINGLE_PASSWORD = 2;
    public static final String STRING_MODE_HOME_SINGLE_PASSWORD = "HOME_SINGLE_PASSWORD";

    public static final int MODE_HOME_USERNAME_PASSWORD = 3;
    public static final String STRING_MODE_HOME_USERNAME_PASSWORD = "HOME_USERNAME_PASSWORD";

    public static final int MODE_REMOTE_SINGLE_PASSWORD = 4;
    public static final String STRING_MODE_REMOTE_SINGLE_PASSWORD = "REMOTE_SINGLE_PASSWORD";

    public static final int MODE_REMOTE_USERNAME_PASSWORD = 5;
    public static final String STRING_MODE_REMOTE_USERNAME_PASSWORD = "REMOTE_USERNAME_PASSWORD";

    public static final String KEY_SID = "sid";
    public static final String KEY_MIGRATED_USER_FRITZ_1234 = "migratedUserFritz1234";

    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return new Connection(in);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };

    private int boxId;
    private Context context;
    private String baseUrl;
    private String password;
    private String remoteUsername;
    private String remotePassword;
    private int port;
    private final String title;
    private Handler stateHandler;
    private String lastSid;
    private boolean assist;


    public Connection(Context context, int boxId, String baseUrl, String password, String remoteUsername, String remotePassword, int port, String title) {
        super();
        this.context = context;
        this.baseUrl = baseUrl;
        this.password = password;
        this.remoteUsername = remoteUsername;
        this.remotePassword = remotePassword;
        this.port = port;
        this.title = title;
        this.boxId = boxId;
    }

    protected Connection(Parcel in) {
        boxId = in.readInt();
        baseUrl = in.readString();
        password = in.readString();
        remoteUsername = in.readString();
        remotePassword = in.readString();
        port = in.readInt();
        title = in.readString();
        lastSid = in.readString();
        assist = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "Connection [boxId=" + boxId + ", baseUrl=" + baseUrl + ", password=" + Settings.logPassword(password) + ", remoteUsername=" + remoteUsername + ", remotePassword=" + Settings.logPassword(remotePassword) + ", port=" + port + ", title=" + title + "]";
    }

    public boolean isAssist() {
        return assist;
    }

    public void setAssist(boolean assist) {
        this.assist = assist;
    }

    private int recognizeMode() {
        int mode;
        boolean isConnectedToHomeNet = isConnectedToHomeNet(context, boxId);

        if (Tools.isEmpty(getPassword()) && Tools.isEmpty(getRemoteUsername()) && Tools.isEmpty(remotePassword)) {
            mode = MODE_HOME_NO_PASSWORD;
        } else if (!isConnectedToHomeNet) {
            if (port == PORT_HTTP) {
                if (Tools.isNotEmpty(getPassword()) && Tools.isEmpty(getRemoteUsername()) && Tools.isEmpty(remotePassword)) {
                    mode = MODE_HOME_SINGLE_PASSWORD;
                } else if (Tools.isNotEmpty(getRemoteUsername()) && Tools.isNotEmpty(getRemotePassword())) {
                    mode = MODE_HOME_USERNAME_PASSWORD;
                } else {
                    mode = MODE_ILLEGAL;
                }
            } else {
                if (Tools.isNotEmpty(getPassword()) && Tools.isNotEmpty(getRemoteUsername()) && Tools.isNotEmpty(getRemotePassword())) {
                    mode = MODE_REMOTE_SINGLE_PASSWORD;
                } else if (Tools.isEmpty(getPassword()) && Tools.isNotEmpty(getRemoteUsername()) && Tools.isNotEmpty(getRemotePassword())) {
                    mode = MODE_REMOTE_USERNAME_PASSWORD;
                } else {
                    mode = MODE_ILLEGAL;
                }
            }
        } else {
            if (Tools.isNotEmpty(getPassword())) {
                mode = MODE_HOME_SINGLE_PASSWORD;
            } else {
                mode = MODE_HOME_USERNAME_PASSWORD;
            }
        }

        String modeString;
        switch (mode) {
            case MODE_HOME_NO_PASSWORD:
                modeString = STRING_MODE_HOME_NO_PASSWORD;
                break;
            case MODE_HOME_SINGLE_PASSWORD:
                modeString = STRING_MODE_HOME_SINGLE_PASSWORD;
                break;
            case MODE_HOME_USERNAME_PASSWORD:
                modeString = STRING_MODE_HOME_USERNAME_PASSWORD;
                break;
            case MODE_REMOTE_SINGLE_PASSWORD:
                modeString = STRING_MODE_REMOTE_SINGLE_PASSWORD;
                break;
            case MODE_REMOTE_USERNAME_PASSWORD:
                modeString = STRING_MODE_REMOTE_USERNAME_PASSWORD;
                break;
            default:
                modeString = STRING_MODE_ILLEGAL;
        }
        Log.d("Connection.recognizeMode: modeString = " + modeString);

        return mode;
    }

    private boolean isRemote() {
        int mode = recognizeMode();

        return mode == MODE_REMOTE_SINGLE_PASSWORD || mode == MODE_REMOTE_USERNAME_PASSWORD;
    }

    public Connection setStateHandler(Handler stateHandler) {
        this.stateHandler = stateHandler;

        return this;
    }

    public void sendNewState(String state) {
        if (stateHandler != null) {
            Log.d("Connection.sendNewState: state = \"" + state + "\"");

            Message msg = new Message();
            Bundle stateBundle = new Bundle();
            msg.setData(stateBundle);
            stateBundle.putString("state", state);

            stateHandler.sendMessage(msg);
        }
    }

    public void sendNewState(int state) {
        sendNewState(context.getResources().getString(state));
    }

    public static String addProtocol(String baseUrl, int port) {
        String result = baseUrl;

        if (baseUrl != null && baseUrl.length() != 0) {
            if (baseUrl.startsWith(PROTOCOL_HTTPS)) {
                result = baseUrl.substring(PROTOCOL_HTTPS.length());
            } else if (baseUrl.startsWith(PROTOCOL_HTTP)) {
                result = baseUrl.substring(PROTOCOL_HTTP.length());
            } else {
                result = baseUrl;
            }

            if (port == PORT_HTTP) {
                result = PROTOCOL_HTTP + result;
            } else {
                result = PROTOCOL_HTTPS + result;
            }
        }

        return result;
    }

    public static String removeProtocol(String baseUrl) {
        String result = baseUrl;

        if (baseUrl != null && !baseUrl.isEmpty()) {
            if (baseUrl.startsWith(PROTOCOL_HTTPS)) {
                result = baseUrl.substring(PROTOCOL_HTTPS.length());
            } else if (baseUrl.startsWith(PROTOCOL_HTTP)) {
                result = baseUrl.substring(PROTOCOL_HTTP.length());
            } else {
                result = baseUrl;
            }
        }

        return result;
    }

    public static Connection connectionHelper(Context context, int boxId, int title) throws BoxToGoException {
        return connectionHelper(context, boxId, context.getString(title));
    }

    public static Connection connectionHelper(Context context, int boxId, String title) throws BoxToGoException {
        if (!NetworkUtils.isInternetConnected(context)) {
            throw new BoxToGoException(context.getString(R.string.errorOffline));
        } else {
            String baseUrl = getInternalOrExternalBaseUrl(context, boxId);
            String password = Settings.getPasswordPreference(context, boxId, "password", "");
            String remoteUsername = Settings.getPreference(context, boxId, "remoteusername", "");
            String remotePassword = Settings.getPasswordPreference(context, boxId, "remotepassword", "");
            int port = getInternalOrExternalPort(context, boxId);

            Log.d("Connection.connectionHelper: baseUrl = \"" + baseUrl + "\"");
            Log.d("Connection.connectionHelper: password = " + Settings.logPassword(password));
            Log.d("Connection.connectionHelper: remoteUsername = \"" + remoteUsername + "\"");
            Log.d("Connection.connectionHelper: remotePassword = " + Settings.logPassword(remotePassword));
            Log.d("Connection.connectionHelper: port = \"" + port + "\"");

            Connection connection = new Connection(context, boxId, baseUrl, password, remoteUsername, remotePassword, port, title);
            int mode = connection.recognizeMode();

            boolean setuped = isSetuped(context, boxId);
            int errorResource = 0;
            String errorString = null;
            if (!setuped) {
                if (BoxChoose.getCount(context) > 1) {
                    errorString = context.getString(R.string.errorNotSetupedMultiMessage, BoxChoose.getBoxName(context, boxId));
                } else {
                    errorString = context.getString(R.string.errorNotSetupedMessage);
                }
            } else {
                if (Tools.isEmpty(baseUrl)) {
                    errorResource = R.string.errorBaseUrl;
                } else if (Tools.isEmpty(password) && (mode == MODE_HOME_SINGLE_PASSWORD || mode == MODE_REMOTE_SINGLE_PASSWORD)) {
                        errorResource = R.string.errorPassword;
                } else if (Tools.isEmpty(remoteUsername) && port != PORT_HTTP && mode != MODE_HOME_SINGLE_PASSWORD) {
                    errorResource = R.string.errorRemoteUsername;
                } else if (Tools.isEmpty(remotePassword) && port != PORT_HTTP && mode != MODE_HOME_SINGLE_PASSWORD) {
                    errorResource = R.string.errorRemotePassword;
                }
            }
            if (errorResource > 0) {
                errorString = context.getString(errorResource);
            }

            if (Tools.isNotEmpty(errorString)) {
                throw new BoxToGoException(boxId, errorString);
            }

            return connection;
        }
    }

    public static boolean isSetuped(Context context, int boxId) {
        boolean setuped;

        ContentResolver cr = context.getContentResolver();
        String baseUrl = SettingsDatabase.getInstance().get(cr, boxId, "baseurl", "");
        String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);
        String password = Settings.getPasswordPreference(context, boxId, "password", "");
        String remoteUsername = Settings.getPreference(context, boxId, "remoteusername", "");
        String remotePassword = Settings.getPasswordPreference(context, boxId, "remotepassword", "");

        Log.d("Connection.isSetuped: baseUrl = \"" + baseUrl + "\"");
        Log.d("Connection.isSetuped: localBaseUrl = \"" + localBaseUrl + "\"");
        Log.d("Connection.isSetuped: password = " + Settings.logPassword(password));
        Log.d("Connection.isSetuped: remoteUsername = \"" + remoteUsername + "\"");
        Log.d("Connection.isSetuped: remotePassword = " + Settings.logPassword(remotePassword));

        setuped = ((Tools.isNotEmpty(baseUrl) || Tools.isNotEmpty(localBaseUrl)) && (Tools.isNotEmpty(password) || Tools.isNotEmpty(remoteUsername) || Tools.isNotEmpty(remotePassword)));

        return setuped;
    }

    public static boolean isSetuped(Context context) {
        boolean setuped = false;
        for (int boxId : BoxChoose.getBoxIdSet(context)) {
            if (isSetuped(context, boxId)) {
                setuped = true;
                break;
            }
        }

        return setuped;
    }

    public static boolean isSetupedOrMessage(Context context, int boxId) {
        boolean setuped;
        // box id shown in the "not set up" message; -1 means all boxes
        int messageBoxId = boxId;
        if (boxId == -1) {
            setuped = true;
            for (int id : BoxChoose.getBoxIdSet(context)) {
                if (!isSetuped(context, id)) {
                    messageBoxId = id;
                    setuped = false;
                    break;
                }
            }
        } else {
            setuped = isSetuped(context, boxId);
        }
		if (!setuped) {
            String errorString = BoxChoose.getCount(context) > 1 ? context.getString(R.string.errorNotSetupedMultiMessage, BoxChoose.getBoxName(context, messageBoxId)) : context.getString(R.string.errorNotSetupedMessage);
            Tools.dialogError(context, messageBoxId, "notSetuped", context.getString(R.string.errorNotSetupedTitle), errorString, "", null, false);
		}
        if (setuped && boxId != -1 && BoxInfo.isUndefined(context, boxId)) {
            setuped = false;
            Tools.dialogError(context, boxId, "notRecognized", context.getString(R.string.errorNotSetupedTitle), context.getString(R.string.errorFritzBoxNotRecognized), "", null, false);
        }

        return setuped;
    }

    private String parseSid(InputStream aInputStream) throws Exception {
        Log.d("Connection.parseSid");
        String data = Tools.convertStreamToString(context, aInputStream);
        if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, "parseSid.html", data);
        }
        String regex = "<input type=\"hidden\" name=\"sid\" value=\"([A-Fa-f0-9]{16})\" id=\"uiPostSid\">";

        return Tools.match(data, regex);
    }

    public String convertToString(InputStream aInputStream, String encoding, String filename) throws Exception {
        String s = Tools.convertStreamToString(context, aInputStream, encoding);
        if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, filename, s);
        }

        return s;
    }

    public String convertToString(InputStream aInputStream, String encoding, int filename_id) throws Exception {
        return convertToString(aInputStream, encoding, context.getString(filename_id));
    }

    public static void readServerCertificates(final Context context, final int boxId, String baseUrl, int port, final Handler handler) throws Exception {
        Log.d("Connection.readServerCertificates: boxId = " + boxId + ", url = " + baseUrl + ", port = " + port);

        URL url = new URL(baseUrl + ":" + port);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        String subVersion = BoxInfo.getSubVersion(context, boxId);
        String[] cipherSuites = !Tools.isEmpty(subVersion) && subVersion.compareTo(Constants.AFFECTED_MODELS_OLD_SSL_FIRMWARE_UNTIL) > 0 ? null : Constants.PREFEERED_CIPHER_SUITES_OLD_SSL;
        final TrustAllSSLSocketFactory socketFactory = new TrustAllSSLSocketFactory(context, boxId, 0);
        socketFactory.setPreferredCipherSuites(cipherSuites);
        socketFactory.addHandshareCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                Message msg = new Message();
                Bundle data = new Bundle();
                msg.setData(data);
                data.putInt("boxid", boxId);
                data.putString("certfingerprint", socketFactory.certificateFingerprint(event));
                handler.sendMessage(msg);
            }
        });
        conn.setSSLSocketFactory(socketFactory);
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Log.d("Connection.readServerCertificates.HostnameVerifier.verify: hostname = " + hostname);
                return true;
            }
        });
        conn.connect();
    }

    private HttpURLConnection prepareConnection(String urlStr) throws Exception {
        Settings.migrateCheckCert(this.context, this.boxId);
        int checkCert = Settings.getIntPreference(context, boxId, "checkcert");
        Log.d("Connection.prepareConnection: urlStr = " + urlStr + ", checkCert = " + checkCert);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        // checkCert 2: Let's Encrypt certificate, checked by the default factory when remote
        if (checkCert == 2 && !isConnectedToHomeNet(context, boxId)) {
                Log.d("Connection.prepareConnection.CHECK_CERT_LETS_ENCRYPT.remote");
        } else if (url.getProtocol().equals("https")) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            String subVersion = BoxInfo.getSubVersion(context, boxId);
            boolean oldSSL = Tools.isEmpty(subVersion) || subVersion.compareTo(Constants.AFFECTED_MODELS_OLD_SSL_FIRMWARE_UNTIL) <= 0;
            Log.d("Connection.prepareConnection: oldSSL = " + oldSSL);
            TrustAllSSLSocketFactory socketFactory = new TrustAllSSLSocketFactory(context, boxId, checkCert);
            socketFactory.setPreferredCipherSuites(oldSSL ? Constants.PREFEERED_CIPHER_SUITES_OLD_SSL : null);
            https.setSSLSocketFactory(socketFactory);
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.d("Connection.prepareConnection.HostnameVerifier.verify: hostname = " + hostname);
                    return true;
                }
            });
        }
        return conn;
     }

    public InputStream get(String urlStr) throws Exception {
        return get(urlStr, 1, false);
    }

    public InputStream get(String urlStr, boolean byAVMAuth) throws Exception {
        return get(urlStr, 1, byAVMAuth);
    }

    public InputStream get(String urlStr, int attemp) throws Exception {
        return get(urlStr, attemp, false);
    }

    public InputStream get(String urlStr, int attemp, boolean byAVMAuth) throws Exception {
        Log.d("Connection.get: urlStr = " + urlStr + ", attemp = " + attemp + ", avmAuth = " + byAVMAuth + ", isRemote = " + isRemote());

        HttpURLConnection conn = prepareConnection(urlStr);

        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        if (byAVMAuth) {
            conn.setRequestProperty("Authorization", "AVM-SID " + readSid());
        } else if (isRemote()) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((getRemoteUsername() + ":" + getRemotePassword()).getBytes("ISO-8859-1"), false).trim());
        }

        try {
            return processResponse(conn);
        } catch (ConnectionException exception) {
            conn.disconnect();
            Log.w("Connection.get.ConnectionException: " + exception.getMessage());
            if (exception.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String authHeader = exception.getAuthHeader();
                Log.d("Connection.get: authHeader = " + authHeader);
                if (Tools.isNotEmpty(authHeader)) {
                    URL url = new URL(urlStr);
                    String uri = url.getFile();
                    Log.d("Connection.get: uri = " + uri);
                    String digestAuth = digestAuth(authHeader, "GET", uri, 1);
                    conn = prepareConnection(urlStr);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Authorization", digestAuth);
                } else {
                    throw exception;
                }

                return processResponse(conn);
            } else {
                throw exception;
            }
        }
    }

    private void sendData(HttpURLConnection conn, String data) throws Exception {
        Log.d("Connection.sendData: data = " + data);

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Length", String.valueOf(Tools.isNotEmpty(data) ? data.length() : 0));
        DataOutputStream dataOutput = new DataOutputStream(conn.getOutputStream());
        dataOutput.writeBytes(data);
        dataOutput.flush();
        dataOutput.close();
    }

    public InputStream post(String url, Map<String, String> parameters) throws Exception {
        return post(url, "application/x-www-form-urlencoded", parameters);
    }

    public InputStream post(String urlStr, String contentType, String body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        if (isRemote()) {
            headers.put("Authorization", "Basic " + Base64.encodeToString((getRemoteUsername() + ":" + getRemotePassword()).getBytes("ISO-8859-1"), false).trim());
        }
        return postRaw(urlStr, body, headers);
    }

}
