/*
 * Holds the address, port and credentials of one configured router and carries out the HTTP
 * exchanges with its web interface. It picks an access mode from the filled-in credentials and a
 * home-network check, and logs in through a challenge–response page to get a session id. It then
 * reads or changes settings through form posts, sid-carrying GETs and SOAP calls. Most request
 * helpers end in get or postRaw, which build the socket with prepareConnection, map the reply in
 * processResponse and retry once with Digest authentication on a 401 challenge. The session id,
 * its timestamp, the DynDNS address and the network fingerprints live in SettingsDatabase, so
 * readSid reuses a session across instances until it ages out or the network changes. Only the
 * plain fields are parcelled, so setContext must be called on an unparcelled instance before any
 * request.
 */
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
import java.math.BigInteger;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import javax.net.ssl.SSLPeerUnverifiedException;
import android.text.format.DateFormat;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionFonEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.diversion.DiversionRubEntry;
import de.galdeto.boxtogo.exceptions.TwoFactorException;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import de.galdeto.boxtogo.mailbox.Mailbox;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.mailbox.VoiceMessage;
import de.galdeto.boxtogo.mailbox.VoiceMessageList;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.wlan.WlanState;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import java.io.File;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.TimePeriod;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;

public class Connection implements Parcelable {

    public static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";

    public static final String BOX_INFO = "/cgi-bin/system_status";
    public static final String BOX_INFO_JSON = "/jason_boxinfo.xml";

    /**
     * Milliseconds: 15 s to connect and 60 s to read. prepareConnection applies only the connect
     * timeout, while readServerCertificates applies both.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 60000;
    /**
     * Ten minutes in milliseconds. readSid uses the same value as a literal when it decides
     * whether a stored session may be reused.
     */
    public static final long SID_TIMEOUT = 600000L;
    private static final long IP_REQUEST_TTL = 300000L;

    public static final String FRITZ_BOX_IP = "192.168.178.1";
    public static final String FRITZ_BOX_URL = "fritz.box";

    public static final String KEY_GET_PAGE = "getpage";
    public static final String KEY_VAR_MENU = "var:menu";
    public static final String KEY_VAR_PAGENAME = "var:pagename";

    /**
     * Legacy login page served through webcm. readSid falls back to the same path when the lua
     * login page fails or returns no challenge, and uses webcm itself for the legacy response
     * post.
     */
    public static final String PAGE_LOGIN_SID = "/cgi-bin/webcm?getpage=../html/login_sid.xml";
    public static final String PAGE_LOGIN_SID_LUA = "/login_sid.lua";
    public static final String PAGE_LOGIN_SID_LUA_VERSION_2 = "/login_sid.lua?version=2";
    public static final String PAGE_MENU_2 = "../html/de/menus/menu2.html";
    public static final String PAGE_WEBCM = "/cgi-bin/webcm";

    public static final int PORT_HTTP = 80;
    public static final int PORT_HTTPS = 443;
    public static final String PROTOCOL_HTTP = "http://";
    public static final String PROTOCOL_HTTPS = "https://";

    /**
     * Access modes returned by recognizeMode. The STRING_ constants only name them in the log,
     * while readSid and digestAuth compare against the raw values 2 to 5.
     */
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

    /**
     * Rebuilds instances through the Parcel constructor, so context and stateHandler are null on
     * the result until they are set again.
     */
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

    /**
     * Key for the per-box settings and preferences this class reads and writes, such as sid,
     * lastconnect and baseurl.
     */
    private int boxId;
    private Context context;
    /**
     * Scheme plus host. Request URLs append an optional ':' + port and a path to it. refreshIp may
     * replace it with the DynDNS address when away from home.
     */
    private String baseUrl;
    private String password;
    /**
     * Used as the Basic and Digest user name and, in modes 3 to 5, as the login username sent to
     * the new login page.
     */
    private String remoteUsername;
    private String remotePassword;
    private int port;
    private final String title;
    /**
     * Optional receiver of progress texts from sendNewState. It is not parcelled.
     */
    private Handler stateHandler;
    /**
     * Set only after a successful fresh login in readSid. A stored sid that is reused returns
     * early and leaves this value unchanged.
     */
    private String lastSid;
    /**
     * Selects the "Assist" variants of the invalid-password messages and titles thrown by readSid.
     */
    private boolean assist;


    /**
     * Stores the values as given without checks. connectionHelper is the path that loads them from
     * settings and rejects incomplete ones.
     */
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

    /**
     * Reads the fields in exactly the order writeToParcel writes them. context and stateHandler
     * are not parcelled, so setContext must follow before any request.
     */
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
        // Passwords are formatted through Settings.logPassword instead of being appended directly.
        return "Connection [boxId=" + boxId + ", baseUrl=" + baseUrl + ", password=" + Settings.logPassword(password) + ", remoteUsername=" + remoteUsername + ", remotePassword=" + Settings.logPassword(remotePassword) + ", port=" + port + ", title=" + title + "]";
    }

    public boolean isAssist() {
        return assist;
    }

    public void setAssist(boolean assist) {
        this.assist = assist;
    }

    /**
     * Derives the access mode from which credentials are filled in, the port and the home-network
     * check. No credentials at all gives HOME_NO_PASSWORD. Away from home on port 80, a password
     * alone gives HOME_SINGLE_PASSWORD and username plus remote password gives
     * HOME_USERNAME_PASSWORD. Away on any other port, all three gives REMOTE_SINGLE_PASSWORD, and
     * username and remote password without a password gives REMOTE_USERNAME_PASSWORD. Other
     * combinations away from home give MODE_ILLEGAL.
     */
    private int recognizeMode() {
        int mode;
        // Evaluated before the first branch, so VPN and Wi-Fi state are queried even when no
        // credentials are set.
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
            // At home the remote fields are not looked at: any set password gives
            // HOME_SINGLE_PASSWORD, and everything else gives HOME_USERNAME_PASSWORD.
            if (Tools.isNotEmpty(getPassword())) {
                mode = MODE_HOME_SINGLE_PASSWORD;
            } else {
                mode = MODE_HOME_USERNAME_PASSWORD;
            }
        }

        // The name is only needed for the debug log below.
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

    /**
     * Runs recognizeMode again on each call, so each call repeats the home-network check. It is
     * true only for the two REMOTE_ modes, which makes get and post add Basic credentials.
     */
    private boolean isRemote() {
        int mode = recognizeMode();

        return mode == MODE_REMOTE_SINGLE_PASSWORD || mode == MODE_REMOTE_USERNAME_PASSWORD;
    }

    /**
     * Returns this so the handler can be set in the same expression that creates the connection.
     */
    public Connection setStateHandler(Handler stateHandler) {
        this.stateHandler = stateHandler;

        return this;
    }

    /**
     * Delivers the text under the bundle key "state". Without a handler nothing is sent, so
     * callers may report progress whether or not a screen is listening.
     */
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

    /**
     * Resolves a string resource id first, which needs context to be set.
     */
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

    /**
     * Resolves the title resource and delegates to the String overload.
     */
    public static Connection connectionHelper(Context context, int boxId, int title) throws BoxToGoException {
        return connectionHelper(context, boxId, context.getString(title));
    }

    /**
     * Builds a Connection from stored settings and refuses to return one that cannot log in.
     * Offline gives errorOffline. A box that is not set up gives the not-set-up message, naming
     * the box when several exist. Otherwise the first missing piece is reported: base URL,
     * password for the single-password modes, then remote username and remote password when the
     * port is not 80 and the mode is not HOME_SINGLE_PASSWORD. All checks run before any network
     * request.
     */
    public static Connection connectionHelper(Context context, int boxId, String title) throws BoxToGoException {
        if (!NetworkUtils.isInternetConnected(context)) {
            throw new BoxToGoException(context.getString(R.string.errorOffline));
        } else {
            // At home with a local URL configured, the local URL and the port derived from it
            // replace the stored external values.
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
            // errorResource stays 0 when nothing is missing. errorString is filled directly only
            // in the not-set-up case, and a resource error is turned into text below.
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

    /**
     * A box counts as set up when it has an external or a local base URL and at least one of
     * password, remote username or remote password. The external URL comes from SettingsDatabase
     * and the rest from preferences.
     */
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

    /**
     * True as soon as one known box is set up. It is false when no box ids exist.
     */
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

    /**
     * Shows an error dialog and returns false when the box is not set up. With boxId -1 every box
     * is checked and the first one that is not set up is named. A set-up single box whose BoxInfo
     * is still undefined also fails with a not-recognized dialog, but that check is skipped for
     * -1.
     */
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

    /**
     * Extracts the session id from the hidden uiPostSid input of the legacy login reply; only a
     * 16-hex-digit value fits the pattern. With the "logs" preference on, the raw page is also
     * written to storage.
     */
    private String parseSid(InputStream aInputStream) throws Exception {
        Log.d("Connection.parseSid");
        String data = Tools.convertStreamToString(context, aInputStream);
        if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, "parseSid.html", data);
        }
        String regex = "<input type=\"hidden\" name=\"sid\" value=\"([A-Fa-f0-9]{16})\" id=\"uiPostSid\">";

        return Tools.match(data, regex);
    }

    /**
     * Consumes the stream with the given encoding and, when the "logs" preference is on, writes a
     * copy under the filename so the reply can be inspected later.
     */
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

    /**
     * Opens a one-off HTTPS connection only to complete a TLS handshake. The handshake listener
     * sends a Message with "boxid" and "certfingerprint" to the handler, so the fingerprint
     * arrives asynchronously. The URL is baseUrl + ":" + port with no path, and the connection is
     * disconnected right after connect, also on failure.
     */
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
        // The old cipher-suite list is used when the firmware sub-version is unknown or not above
        // the affected-firmware bound. The test uses String.compareTo, so both values need the
        // same textual format for the order to hold.
        String[] cipherSuites = !Tools.isEmpty(subVersion) && subVersion.compareTo(Constants.AFFECTED_MODELS_OLD_SSL_FIRMWARE_UNTIL) > 0 ? null : Constants.PREFEERED_CIPHER_SUITES_OLD_SSL;
        // Check mode 0 is passed here, while prepareConnection passes the stored checkcert
        // setting.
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
        try {
            conn.connect();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Creates the HttpURLConnection for box requests after migrating and reading the checkcert
     * setting. Redirects are not followed automatically, so processResponse can inspect 303
     * replies and their Location header. Only the connect timeout is set here.
     */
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

    /**
     * These overloads default to attempt 1 and no SID header. The attempt number is only written
     * to the log.
     */
    public InputStream get(String urlStr) throws Exception {
        return get(urlStr, 1, false);
    }

    public InputStream get(String urlStr, boolean byAVMAuth) throws Exception {
        return get(urlStr, 1, byAVMAuth);
    }

    public InputStream get(String urlStr, int attemp) throws Exception {
        return get(urlStr, attemp, false);
    }

    /**
     * With byAVMAuth true, the current sid from readSid goes into an Authorization header.
     * Otherwise, remote modes send Basic credentials built from the remote username and password
     * in ISO-8859-1. A 401 that carries WWW-Authenticate is answered once with a Digest header
     * built from that challenge and the request path, and a second failure propagates. Any other
     * ConnectionException is rethrown after disconnecting.
     */
    public InputStream get(String urlStr, int attemp, boolean byAVMAuth) throws Exception {
        Log.d("Connection.get: urlStr = " + urlStr + ", attemp = " + attemp + ", avmAuth = " + byAVMAuth + ", isRemote = " + isRemote());

        HttpURLConnection conn = prepareConnection(urlStr);

        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        if (byAVMAuth) {
            // readSid may run its own login requests on separate connections before this request
            // is sent.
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
                    // A fresh connection is built because the failed one was disconnected and
                    // cannot be reused. The digest header is the only difference from the first
                    // try.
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

    /**
     * Writes the body as UTF-8 with an explicit Content-Length; null or empty data sends a
     * zero-length body. Callers set every request header before calling this, because opening the
     * output stream starts the request.
     */
    private void sendData(HttpURLConnection conn, String data) throws Exception {
        Log.d("Connection.sendData: data = " + data);

        conn.setDoOutput(true);
        byte[] bytes = Tools.isNotEmpty(data) ? data.getBytes("UTF-8") : new byte[0];
        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        DataOutputStream dataOutput = new DataOutputStream(conn.getOutputStream());
        dataOutput.write(bytes);
        dataOutput.flush();
        dataOutput.close();
    }

    /**
     * Form post: the map is URL-encoded by the (path, page, params) overload, with this content
     * type passed as its second argument.
     */
    public InputStream post(String url, Map<String, String> parameters) throws Exception {
        return post(url, "application/x-www-form-urlencoded", parameters);
    }

    /**
     * Sends a raw body with the given content type and adds Basic credentials in remote modes.
     * postRaw supplies the Digest retry on a 401.
     */
    public InputStream post(String urlStr, String contentType, String body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        if (isRemote()) {
            headers.put("Authorization", "Basic " + Base64.encodeToString((getRemoteUsername() + ":" + getRemotePassword()).getBytes("ISO-8859-1"), false).trim());
        }
        return postRaw(urlStr, body, headers);
    }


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
        // Each pair becomes key=value, joined by '&' in the map's iteration order, with both parts
        // URL-encoded as UTF-8. For example, {"a b": "x&y"} yields "a+b=x%26y". A null or empty
        // value leaves "key=" with nothing after it.
        StringBuilder postData = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            Log.d("Connection.post: " + entry.getKey() + "=" + entry.getValue());
            if (first) {
                first = false;
            } else {
                postData.append("&");
            }
            postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            postData.append("=");
            if (Tools.isNotEmpty(entry.getValue())) {
                postData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        // The "page" argument travels on as the Content-Type of the string-body post.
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
        // Headers are applied in the map's order before the body is written. On a 401 with a
        // Digest challenge, the whole request, headers and body, is rebuilt on a fresh connection
        // and sent once more. The computed Authorization is set after the header map, so it
        // replaces any Authorization the map carried. Any other failure, or a 401 without a
        // challenge, is rethrown.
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
        // Turns the reply into the body stream or an exception. Transport failures become user
        // messages for certificate rejection, an unknown host away from home, 503 replies and
        // untrusted certificates; other failures go on to the status read. A 303 to "/" means the
        // session expired, so the sid is reset and a ConnectionException is thrown, while other
        // 303 targets are fetched with get. A 401 carries the challenge for the digest retry, and
        // codes outside 200–299 other than 403 raise ConnectionException with error text.
        final String METHOD_NAME = "Connection.processResponse: ";
        Log.d(METHOD_NAME + "url = " + urlConnection.getURL());

        InputStream is = null;
        try {
            is = urlConnection.getInputStream();
        } catch (SSLPeerUnverifiedException e) {
            urlConnection.disconnect();
            Log.w("Connection.processResponse", e);

            throw new BoxToGoException(boxId,  context.getString(R.string.errorCheckCert));
        } catch (Exception e) {
            Log.w("Connection.processResponse", e);

            // The DS-Lite hint is raised only away from home. At home this exception is only
            // logged, and the status read below decides what happens.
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

        if (responseCode == 303 && Tools.isNotEmpty(location)) {
            urlConnection.disconnect();
            // Umleitung auf die Startseite: Session-ID ist abgelaufen
            if ("/".equals(location)) {
                resetSid(context, boxId);

                throw new ConnectionException("sidHasExceeded", context.getString(R.string.sidHasExceeded), responseCode);
            } else {
                // The redirect target is fetched through the default get, so the follow-up has
                // attempt 1 and no SID header.
                return get(location);
            }
        } else if (responseCode == 401) {
            // Digest Auth etc.
            throw new ConnectionException("http401", responseCode + " " + responseMessage, responseMessage,
                    responseCode, "").setAuthHeader(authHeader);
        } else if (responseCode == 403) {
            // A 403 is handled like an expired session: the stored sid is cleared so the next
            // readSid logs in again.
            resetSid(context, boxId);

            throw new ConnectionException("sidHasExceeded", context.getString(R.string.sidHasExceeded), responseCode);
        } else if (responseCode < 200 || responseCode > 299) {
            // Fehler beim Verbindungsaufbau
            String errorText = de.galdeto.boxtogo.utils.Tools.convertStreamToString(context, is);
            Log.w(METHOD_NAME + "errorText = " + errorText);

            String errorStreamText = de.galdeto.boxtogo.utils.Tools.convertStreamToString(context, urlConnection.getErrorStream());
            Log.w(METHOD_NAME + "errorStreamText = " + errorStreamText);

            // The text read from the response stream is preferred as error text, and the error
            // stream's text is used when it is empty.
            throw new ConnectionException("httpError", responseCode + " " + responseMessage, responseMessage, responseCode, Tools.isNotEmpty(errorText) ? errorText : errorStreamText);
        }

        return is;
    }

    /**
     * Reset LastConnect time and delete old Session-ID.
     */
    public static void resetSid(Context context, int boxId) {
        // Clearing lastconnect and lastiprequest as well makes the next readSid log in again and,
        // when DynDNS is enabled, ask for a fresh address.
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "sid", "");
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastconnect", 0L);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
    }

    /**
     * Creates a device id from the box id and the time of day, padded with random hex digits.
     */
    public static String genId(Context context, int boxId, int minimumIdLength) {
        // The id text is the digits extracted from imei, then the box id, then the milliseconds
        // since local midnight, parsed as a BigInteger and written in uppercase hex. If the digits
        // are "0", box 1 at 01:00:00.000 gives "013600000", which is 13600000 or hex "CF8500".
        // With minimumIdLength 8, two random hex digits are then appended. Text that cannot be
        // parsed leaves the id at zero.
        String imei = "0";
        String imeiNumbers = Tools.extractNumbers(imei);
        Calendar cal = new GregorianCalendar();
        long millis = cal.getTimeInMillis() - new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        String imeiNumbersText = imeiNumbers + boxId + millis;
        BigInteger id = new BigInteger("0");
        try {
            id = new BigInteger(imeiNumbersText);
        } catch (Exception e) {
            Log.w("Connection.genId", e);
        }
        String idHex = id.toString(16).toUpperCase(Locale.ENGLISH);
        // Padding only lengthens. A hex string already at or beyond the minimum length is kept
        // whole.
        while (idHex.length() < minimumIdLength) {
            idHex += Integer.toHexString(new Random().nextInt(16)).toUpperCase(Locale.ENGLISH);
        }
        // Tools.blockString then groups the hex text with "-" using block size 4.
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
        // Expects replies such as "[abc] text". With at least five characters and a leading '[',
        // characters 1 to 3 are returned, so "[abc] x" gives "abc". Anything else, including null,
        // gives null.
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
            // Looks up a string resource named "dyndnserror_" + code. Codes without such a
            // resource keep the original message unchanged.
            int errorCodeId = context.getResources().getIdentifier("dyndnserror_" + errorCode, "string", context.getPackageName());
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
        // Fetches the DynDNS URL built from dyndnsId and returns the body as is. refreshIp checks
        // whether that text is an IP address or a bracketed error. On failure, it gathers status
        // code, message and error body when the connection can still provide them, and throws them
        // together as one ConnectionException.
        String errorMessage;
        String responseMessage = "";
        String errorText = null;
        int responseCode = 0;

        HttpURLConnection urlConnection = null;
        try {
            String urlStr = context.getString(R.string.dynDnsUrl, dyndnsId);
            Log.d("Connection.requestIp: url = " + urlStr);
            urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setDoInput(true);

            String ip = Tools.convertStreamToString(context, urlConnection.getInputStream());
            Log.d("Connection.requestIp: ip = \"" + ip + "\"");

            return ip;
        } catch (Exception e) {
            Log.w("Connection.requestIp", e);
            // These reads can fail too, for example with a null urlConnection when openConnection
            // itself threw. Then only the original exception message is kept.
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
        // Returns true only when a new address was fetched and stored. A fetch happens when more
        // than five minutes passed since lastiprequest or when ignoreTtl is set. A forced fetch
        // does not update lastiprequest, so the regular timer still counts from the last unforced
        // fetch. For example, lastiprequest 3 minutes ago with ignoreTtl false sends no request
        // and returns false.
        Log.d("Connection.refreshIp: ignoreTTL = "+ ignoreTtl + ", lastIpRequest vor " + (millisSinceLastIpRequest / (60 * 1000)) + " min.");

        // An IP address should be valid for up to 5 minutes.
        long ttl = 5 * 60 * 1000;

        if(millisSinceLastIpRequest > ttl || ignoreTtl) {
            String dyndnsId = Settings.getPreference(context, boxId, "dyndnsid", "");

            sendNewState(context.getResources().getString(R.string.statefindipaddress, BoxChoose.getBoxName(context, boxId)));

            String ip = requestIp(context, dyndnsId);
            Log.d("Connection.refreshIp: ip = " + ip);
            if (Tools.isIpAddress(ip)) {
                if (!ignoreTtl) {
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", new GregorianCalendar().getTimeInMillis());
                }

                // IPv6-Adressen in eckige Klammern setzen, z.B. [2001:db8::1]:443
                if (Tools.isIPv6Address(ip)) {
                    ip = "[" + ip + "]";
                }


                if (!isConnectedToHomeNet(context, boxId)) {
                    baseUrl = addProtocol(ip, port);
                }
                Log.d("Connection.refreshIp: baseUrl = " + baseUrl);

                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", baseUrl);

                return true;
            }  else {
                // A reply that is not an IP address is read as an error text. Codes other than
                // "rqo" throw with the message expanded by extendDynDnsErrorMessage.
                String errorCode = extractDynDnsErrorCode(ip);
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
    	// The version=2 login page is chosen only when the platform provides PBKDF2WithHmacSHA256.
    	// Both lua login requests in readSid, the challenge fetch and the response post, go
    	// through this choice.
    	if (Tools.algorithmSupported("PBKDF2WithHmacSHA256")){
    		return "/login_sid.lua?version=2";
    	} 
    	return "/login_sid.lua";
    }

	/**
	 * Returns a usable session id, reusing the stored one when possible and otherwise running the
	 * challenge–response login. The network fingerprints are read and overwritten before the reuse
	 * test, so a detected change forces one new login and the following call sees no change. The
	 * login fetches a challenge, hashes the matching password through SessionInfo.genResponse,
	 * posts the response the legacy or the new way, and stores sid and lastconnect on success. A
	 * failure clears the stored sid and throws.
	 */
	public String readSid() throws Exception {

		SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();

		String sid = settingsDatabase.get(context.getContentResolver(), boxId, "sid", "");
		// The last local IP and Wi-Fi BSSID are stored under id 0 and shared by every box, while
		// the VPN state below is stored per box.
		String lastIp = SettingsDatabase.getInstance().get(context.getContentResolver(), 0, "lastIp", "");
		String ip = Tools.getLocalIpAddress();
		// A null on either side counts as no change, so losing Wi-Fi does not by itself force a
		// new login.
		boolean ipChanged = ip != null && lastIp != null && !ip.equals(lastIp);
		SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastIp", Tools.unNull(ip));
		String lastBssid = SettingsDatabase.getInstance().get(context.getContentResolver(), 0, "lastBssid", "");
		String bssid = Tools.getWiFiBssid(context);
		boolean bssidChanged = lastBssid != null && bssid != null && !bssid.equals(lastBssid);
		SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastBssid", Tools.unNull(bssid));
		int mode = recognizeMode();

		// While Tools.isLocked reports true, an empty sid is returned except during minutes
		// divisible by six. For example, at :12 the login continues, and at :13 it returns "".
		if (Tools.isLocked(context)) {
			Calendar now = Calendar.getInstance();
			int minute = now.get(Calendar.MINUTE);
			if (minute % 6 != 0) return "";
		}

		long lastConnect = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastconnect", 0L);
		// Age of the stored session in milliseconds. After resetSid, lastconnect is 0, so the age
		// is far above ten minutes and the sid is not reused.
		long diff = Calendar.getInstance().getTimeInMillis() - lastConnect;

		Log.d("Connection.readSid: sid = " + sid + ", lastConnect = " + DateFormat.format("dd.MM.yyyy kk:mm:ss", lastConnect) + ", diff = " + (diff / 60000) + " min., SID_TIMEOUT = 10 min.");
		Log.d("Connection.readSid: ip = " + ip + ", lastIp = " + lastIp);
		Log.d("Connection.readSid: bssid = " + bssid + ", lastBssid = " + lastBssid + ", bssidChanged = " + bssidChanged);

		int vpnConnectionState = NetworkUtils.getVpnConnectionState(context);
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

		// A port of 0 or below is left out of the URL. The same rule is used for every box URL
		// built in this class.
		String portString = port > 0 ? ":" + port : "";

		boolean dyndns = Settings.getPreference(context, boxId, "dyndns", false);
		boolean useDyndns = false;

		// The timer-based DynDNS refresh runs first. Its failure is only logged, so the login can
		// still try the current baseUrl.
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
		// The challenge fetch tries the lua login page first and the legacy webcm page second.
		try {
			inputStream = get(baseUrl + portString + loginPage());
		} catch (Exception ex) {
			Log.w("Connection.readSid.Challenge.login_sid_new", ex);
			try {
				inputStream = get(baseUrl + portString + "/cgi-bin/webcm?getpage=../html/login_sid.xml");
			} catch (Exception ex2) {
				Log.w("Connection.readSid.Challenge.login_sid_old", ex);
				// A forced DynDNS refresh is tried only when DynDNS is enabled and the earlier
				// refresh did not already fetch a new address. The original error is rethrown when
				// the forced refresh fails or leaves baseUrl unchanged.
				if (!dyndns || useDyndns) throw ex;
				String baseUrl2 = baseUrl;
				boolean success = refreshIp(true);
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
		// SessionInfo parses challenge, sid, block time, login method and migrated user from
		// either login page.
		SessionInfo sessionInfo = new SessionInfo(context, inputStream);

		Log.d("Connection.readSid: sessionInfo (new) = " + sessionInfo);

		// A reply without a challenge triggers one more fetch from the legacy page before the
		// login gives up.
		if (Tools.isEmpty(sessionInfo.getChallenge())) {
			inputStream = get(baseUrl + portString + "/cgi-bin/webcm?getpage=../html/login_sid.xml");
			sessionInfo = new SessionInfo(context, inputStream);

			Log.d("Connection.readSid: sessionInfo (old) = " + sessionInfo);
		}

		// Clearing the sid here makes the next call start a new login instead of reusing a stale
		// session.
		if (Tools.isEmpty(sessionInfo.getChallenge())) {
			resetSid(context, boxId);
			String errorMessage = context.getString(R.string.errorChallengeMissingLogInPage, port);
			throw new BoxToGoException("Connection.readSid.missingLogInPage", errorMessage);
		}

		boolean isRemote = false;
		// Because && binds tighter than ||, this means mode 2, or mode 4 with the legacy method.
		// Those cases hash the box password, and every other mode hashes the remote password and
		// counts as remote for the error text.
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

		// Legacy method: the response is posted to webcm and the sid is scraped from the returned
		// menu page. The new method skips this and leaves sid empty, so the block below runs.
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

		// Also reached when the legacy post yields no sid, so the new-style login is tried as a
		// second way.
		if (Tools.isEmpty(sid)) {
			params.clear();

			params.put("response", response);
			String migratedUserFritz1234 = sessionInfo.getMigratedUserFritz1234();

			Log.d("Connection.readSid: sessionInfo (new): migratedUserFritz1234 = " + migratedUserFritz1234);

			// Modes 3, 4 and 5 send the remote username. Otherwise, firmware 07.24 or later with a
			// migrated user name in the login reply sends that name and stores it for digestAuth.
			// In all other cases the username is empty.
			if (mode == 3 || mode == 4 || mode == 5) {
				params.put("username", getRemoteUsername());
			} else if (BoxInfo.hasMinSubVersion(context, boxId, "07.24") && Tools.isNotEmpty(migratedUserFritz1234)) {
				params.put("username", migratedUserFritz1234);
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

		// The failure messages name remote versus home network and the assist variant. A positive
		// block time from the login reply goes into the "wait" message.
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

		// The timestamp stored here is what the ten-minute reuse test at the top compares against.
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

		// One sid is fetched and sent with both webcm requests, instead of going through
		// postWithSid for each.
		String sid2 = readSid();

		Map<String, String> params = new HashMap<String, String>();
		params.put("getpage", "../html/de/menus/menu2.html");
		params.put("var:pagename", "foncalls");
		params.put("sid", sid2);
		params.put("var:menu", "home");

		String portString = port > 0 ? ":" + port : "";

		// Its response is closed unread. The CSV is fetched by the next request with the same sid.
		InputStream pageStream = post(baseUrl + portString + "/cgi-bin/webcm", params);
		if (pageStream != null) {
			pageStream.close();
		}

		params.clear();
		params.put("getpage", "../html/de/FRITZ!Box_Anrufliste.csv");
		params.put("sid", sid2);

		sendNewState(R.string.stateloadingcallslist);

		inputStream = post(baseUrl + portString + "/cgi-bin/webcm", params);
		result = Tools.convertStreamToString(context, inputStream);
		return result;
	}

	/**
	 * Requests the fon/foncalls page first, then reads foncallsdaten.xml with the sid as an
	 * ISO-8859-1 string.
	 */
	public String readCallslistExt() throws Exception {

		Log.d("Connection.readCallslistExt");

		sendNewState(R.string.stateloadingcallslistext);

		readPage("foncalls", "fon");
		return getWithSidToString("/cgi-bin/webcm", "getpage=../html/de/home/foncallsdaten.xml");
	}

	/**
	 * Hashes the string's bytes in the platform default charset. It returns null if MD5 is
	 * unavailable.
	 */
	public static byte[] md5Digist(String value) {
		// Der Hashalgorithmus MD5
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			// Sollte nicht vorkommen
			return null;
		}
		digest.update(value.getBytes());
		// Den Hash Berechnen
		byte[] rawDigest = digest.digest();
		return rawDigest;
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. For example, byte 0xA5 gives
	 * (0xA5 & 0xf0) >> 4 = 10, written "a", then 0x05, written "5", so the pair is "a5".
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

	/**
	 * Lowercase hex MD5 of the text, 32 characters for any input. It is used for each of the three
	 * Digest hashes.
	 */
	public static String md5digestHex(String value) {
		return digest2HexString(md5Digist(value));
	}

	/**
	 * Eight random lowercase hex digits, such as "0a3f9c12", used as the Digest client nonce.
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

	/**
	 * Wraps method and params into a SOAP envelope and posts it through postRaw with text/xml, a
	 * SOAPAction of action#method (only when both are set) and the given Authorization. Parameter
	 * values are inserted as given, so callers escape XML themselves, as setPhonebookEntry does
	 * with escapeXMLString.
	 */
	public InputStream postSoap(String url, final String auth, String action, String method, Map<String, String> params) throws Exception {

		Log.d("Connection.postSoap: url = " + url);
		Log.d("Connection.postSoap: authorization = " + (auth != null ? Settings.logPassword(auth) : null));
		Log.d("Connection.postSoap: action = " + action);
		Log.d("Connection.postSoap: method = " + method);
		Log.d("Connection.postSoap: params = " + params);

		String paramsString = "";
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				// Each entry becomes an element named by its key, so {"NewIndex": "0"} adds
				// "<NewIndex>0</NewIndex>". The order follows the map.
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
					if (action != null && method != null) put("SOAPAction", action + "#" + method);
					if (auth != null) put("Authorization", auth);
				}
			});
		} catch (Exception ex) {
			Log.w("Connection.postSoap", ex);
			// A SOAP fault in the error body becomes a message carrying errorCode and
			// errorDescription, and "Invalid Action" gets an extra hint. Faults without a
			// description are rethrown unchanged.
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

	/**
	 * Concatenates the monitor and counter pages into one text. has0635ButNot7360 boxes read
	 * data.lua pages netMoni and netCnt, 05.27 or later reads the two lua pages, and older
	 * firmware reads the legacy inetstat page.
	 */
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

	/**
	 * Resets the online counter with the field set for the firmware: data.lua with oldpage
	 * inetstat_counter, a reset post to inetstat_counter.lua, or the legacy webcm Statistic/Reset
	 * key.
	 */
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

	/**
	 * Asks the call-list SOAP service for a download URL and fetches it as UTF-8 text. When the
	 * reply holds no URL, it falls back to readCallslistExt.
	 */
	public String readCallsListSoap(long days, int id, long timestamp) throws Exception {

		Log.d("Connection.readCallsListSoap: days = " + days + ", callId = " + id + ", timestamp = " + timestamp);

		// The "/tr064" prefix is used when the port is not 80. soapRequest sends port-80 requests
		// to port 49000 instead.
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
			return readCallslistExt();
		}
	}

	/**
	 * Builds an HTTP Digest Authorization value from a WWW-Authenticate challenge. HA1 is
	 * MD5(user:realm:password), HA2 is MD5(method:uri), and the response is
	 * MD5(HA1:nonce:nc:cnonce:qop:HA2), all in lowercase hex. The nonce pattern only matches
	 * uppercase hex digits, and the algorithm value is read up to the next comma.
	 */
	private String digestAuth(String authenticate, String httpMethod, String uri, int nc) {

		Log.d("Connection.digitAuth: header = " + authenticate + ", method = " + httpMethod + ", uri = " + uri + ", nc = " + nc);

		String algorithm = Tools.match(authenticate, "algorithm=(.*?),");
		String realm = Tools.match(authenticate, "realm=\"(.*?)\"");
		String nonce = Tools.match(authenticate, "nonce=\"([A-F0-9]+)\"");
		String qop = Tools.match(authenticate, "qop=\"(.*?)\"");
		String username = "";
		String password = "";

		// Mode 2 uses the box password with user "user", or from 07.24 the migrated name that
		// readSid stored. Every other mode uses the remote credentials.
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

		String ha1 = username + ":" + realm + ":" + password;
		ha1 = Connection.md5digestHex(ha1);
		String ha2 = httpMethod + ":" + uri;
		ha2 = Connection.md5digestHex(ha2);

		String response = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
		response = Connection.md5digestHex(response);

		String digest = "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", qop=\"" + qop + "\", nc=\"" + nc + "\", cnonce=\"" + cnonce + "\", response=\"" + response + "\", algorithm=\"" + algorithm + "\"";

		return digest;
	}

	/**
	 * readSid runs first only for its side effects (login, DynDNS refresh and session timestamp);
	 * the sid itself is not sent. Port 80 sends to baseUrl:49000 without credentials, and other
	 * ports use the configured port with Basic remote credentials. The reply is read as UTF-8.
	 */
	public String soapRequest(String path, String action, String method, Map<String, String> params) throws Exception {
		Log.d("Connection.soapRequest: action = " + action + ", method = " + method + ", params = " + params);

		readSid();

		String portString = port > 0 ? (":" + port) : "";
		String url = port == 80 ? (baseUrl + ":49000" + path) : (baseUrl + portString + path);

		String auth = null;
		if (port != 80) {
			try {
				// An encoding failure leaves auth null, and the request is then sent without an
				// Authorization header.
				auth = "Basic " + Base64.encodeToString((getRemoteUsername() + ":" + getRemotePassword()).getBytes("ISO-8859-1"), false).trim();
			} catch (UnsupportedEncodingException unsuppEncEx) {
			}
		}

		InputStream inputStream = postSoap(url, auth, action, method, params);
		String result = Tools.convertStreamToString(context, inputStream, "UTF-8", "\r\n");
		return result;
	}

	public InputStream getWithSid(String path, String data) throws Exception {
		return getWithSid(path, data, false);
	}

	/**
	 * The flag is handed to get as byAVMAuth, so true also sends the sid in the Authorization
	 * header besides the query.
	 */
	public InputStream getWithSid(String path, String data, boolean checkErrorText) throws Exception {
		Log.d("Connection.getWithSid: file = " + path + ", query =  " + data + ", avmAuth = " + checkErrorText);
		sendNewState(R.string.stateLoadingData);
		return get(toURLWithSid(path, data), checkErrorText);
	}

    /**
     * Tries the JSON box-info page first and falls back to the system_status CGI on any exception.
     */
    public String readBoxInfo() throws Exception {
		Log.d("Connection.readBoxInfo");
		try {
			return getWithSidToString("/jason_boxinfo.xml", "");
		} catch (Exception e) {
			Log.w("Connection.readBoxInfo", e);
			return getWithSidToString("/cgi-bin/system_status", "");
		}
	}

	/**
	 * Adds sid to data and attaches the result with '?' or '&'. For example, url "/data.lua", data
	 * "page=x" and port 443 give baseUrl + ":443/data.lua?page=x&sid=<sid>". A url that already
	 * holds '?' gets '&' instead.
	 */
	public String toURLWithSid(final String url, String data) throws Exception {
        String sid = readSid();

		if(Tools.isEmpty(data)) {
            data = "sid=" + sid;
        } else {
            data = data + "&sid=" + sid;
        }

		final String portString = (port > 0) ? ":" + port : "";
        return baseUrl + portString + url + (url.contains("?") ? "&" : "?") + data;
	}

	public String getWithSidToString(final String url, final String data, final String encoding) throws Exception {
		return getWithSidToString(url, data, encoding, false);
	}

	/**
	 * The log file is named after the url, or after the switchcmd value for the home-automation
	 * switch endpoint. The body is checked for a two-factor prompt on each call, while the post
	 * variant checks only when the box supports two-factor.
	 */
	public String getWithSidToString(final String url, final String data, final String encoding, boolean useInputStream) throws Exception {
        String logname = url;

        if("/webservices/homeautoswitch.lua".equals(url) && Tools.match(data, "switchcmd=(.*?)$") != null) {
            logname = Tools.match(data, "switchcmd=(.*?)$");
        }

        String result = convertToString(getWithSid(url, data, useInputStream), encoding, Tools.makeValidFilename(logname, boxId));

        TwoFactor tf = new TwoFactor(result);
        if(tf.isNeeded()) {
            throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
        }

        return result;
    }

    /**
     * Defaults to ISO-8859-1 decoding, as used by legacy pages.
     */
    public String getWithSidToString(final String url, final String data) throws Exception {
        return getWithSidToString(url, data, "ISO-8859-1");
    }

    /**
     * Puts the current sid into the caller's map, changing it in place, and form-posts it. A null
     * map becomes a new map holding only sid.
     */
    public InputStream postWithSid(final String url, Map<String, String> postData) throws Exception {
		if(postData == null) {
            postData = new HashMap<String, String>();
        }
		postData.put("sid", readSid());

		final String portString = (port > 0) ? ":" + port : "";

        sendNewState(R.string.stateLoadingData);
		return post(baseUrl + portString + url, postData);
	}

	/**
	 * When the reply asks for two-factor confirmation and lists factors, TwoFactorException is
	 * thrown. With none listed, it first posts tfa_start to /twofactor.lua, whose reply passes
	 * through this same method, and throws only if that reply now lists factors. Otherwise the
	 * original reply is returned.
	 */
	public String postWithSidToString(final String url, final Map<String, String> postData, final String encoding, final String logname) throws Exception {
		String result = convertToString(postWithSid(url, postData), encoding, Tools.makeValidFilename(logname, boxId));

		if(BoxSupport.hasTwoFactorSupport(context, boxId)) {
            TwoFactor tf = new TwoFactor(result);
            Log.d("Connection.postWithSidToString: twoFactor = " + tf);
            if(tf.isNeeded()) {
                if(tf.factorCount() > 0) {
                    throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
                }

                // Zwei-Faktor-Bestätigung anstoßen und erneut prüfen, ob Faktoren hinterlegt sind.
                tf = new TwoFactor(postWithSidToString("/twofactor.lua", "tfa_start", ""));
                Log.d("Connection.postWithSidToString: twoFactor = " + tf);
                if(tf.isNeeded() && tf.factorCount() > 0) {
                    throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
                }
            }
        }

        return result;
    }

    /**
     * For data.lua the log file is named after the "page" field, so page=netMoni logs as
     * "netMoni".
     */
    public String postWithSidToString(final String url, final Map<String, String> postData, final String encoding) throws Exception {
        String logname = url;

        if("/data.lua".equals(url) && postData != null && postData.containsKey("page")) {
            logname = postData.get("page");
        }

        return postWithSidToString(url, postData, encoding, logname);
    }

    /**
     * Single-field post decoded as UTF-8, such as ("/data.lua", "page", "telDev").
     */
    public String postWithSidToString(final String url, final String key, final String value) throws Exception {
		final Map<String, String> postData = new HashMap<String, String>();
		postData.put(key, value);

		return postWithSidToString(url, postData, "UTF-8");
	}

    public String postWithSidToString(final String url, final String key, final String value, final String logname) throws Exception {
        final Map<String, String> postData = new HashMap<String, String>();
        postData.put(key, value);

        return postWithSidToString(url, postData, "UTF-8", logname);
    }

    /**
     * Defaults to ISO-8859-1 decoding, as used by legacy pages.
     */
    public String postWithSidToString(final String url, final Map<String, String> postData) throws Exception {
		return postWithSidToString(url, postData, "ISO-8859-1");
	}

	/**
	 * Für einen Multipart Request
	 */
	public InputStream postMultipartWithSid(final String url, final Map<String, String> postData) throws Exception {
		// sid comes first because the LinkedHashMap keeps insertion order. Each field becomes a
		// form-data part opened by "--" + boundary and the body ends with "--" + boundary + "--".
		// The boundary is "-----" plus the current time in milliseconds, and values are inserted
		// without escaping.
		Log.d("Connection.postMultipartWithSid: file = " + url);

		final Map<String, String> newPostData = new LinkedHashMap<String, String>();
		newPostData.put("sid", readSid());
		if(postData != null) {
            newPostData.putAll(postData);
        }

		final String portString = (port > 0) ? ":" + port : "";

        String boundary = "-----" + Calendar.getInstance().getTimeInMillis();

        final StringBuilder body = new StringBuilder();

		for(String key : newPostData.keySet()) {
			body.append("--" + boundary + "\r\n");
			body.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
			body.append(newPostData.get(key));
			body.append("\r\n");
		}
		body.append("--" + boundary + "--\r\n");

		Log.d("Connection.postMultipartWithSid: body = " + body);

        sendNewState(R.string.stateLoadingData);
		return post(getBaseUrl() + portString + url, "multipart/form-data; boundary=" + boundary, body.toString());
	}

	/**
	 * From 07.19 the data.lua post omits usejournal, which 06.98 to 07.18 adds. 05.27 or later
	 * posts clear to the list page, and older firmware uses the webcm ClearJournal command.
	 */
	public void clearCallslist() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();

		if(BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
            params.put("callstab", "all");
            params.put("clear", "");
            params.put("oldpage", "/fon_num/foncalls_list.lua");
			postWithSidToString("/data.lua", params);
		} else if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
            params.put("usejournal", "on");
            params.put("callstab", "all");
            params.put("clear", "");
            params.put("oldpage", "/fon_num/foncalls_list.lua");
			postWithSidToString("/data.lua", params);
		} else if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
            params.put("clear", "");
			postWithSidToString("/fon_num/foncalls_list.lua", params);
		} else {
            params.put("getpage", "../html/de/menus/menu2.html");
            params.put("var:pagename", "foncalls");
            params.put("var:menu", "fon");
            params.put("telcfg:settings/ClearJournal", "");
			postWithSidToString("/cgi-bin/webcm", params);
		}
	}

    /**
     * Writes one diversion rule. From 05.27 two field sets are built: paramsOn mirrors the active
     * state of every diversion stored in MiscDatabase for the list page, and params describes the
     * edited entry for the edit page. The edit page is always posted, while the list page is
     * posted only when the edited entry is inactive. Older firmware posts telcfg keys to webcm in
     * a single request. The refresh time is stored under the entry's own box id.
     */
    public String setDiversion(DiversionEntry entry) throws Exception {
		Log.d("Connection.setDiversion: entry = " + entry);

        sendNewState(R.string.stateLoadingData);

		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			HashMap<String, String> paramsOn = new HashMap<String, String>();

            paramsOn.put("apply", "");

			DiversionArray entries = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), boxId);

			// From 06.69 the list flags are "1", and before that "on".
			boolean aktive68 = false;
			if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                aktive68 = true;
            }
			for(int i = 0; i < entries.size(); i++) {
				DiversionEntry e = entries.get(i);

				Log.d("Connection.setDiversion.on: entry = " + e);

				if(e instanceof DiversionFonEntry && ((DiversionFonEntry) e).getMode() > 0) {
                    paramsOn.put("port_" + e.getId(), aktive68 ? "1" : "on");
                }
				if(e instanceof DiversionRubEntry && ((DiversionRubEntry) e).isActive()) {
                    paramsOn.put("rub_" + e.getId(), aktive68 ? "1" : "on");
                }
				if(e instanceof DiversionMsnEntry && ((DiversionMsnEntry) e).isActive()) {
                    paramsOn.put("rul_" + e.getId(), aktive68 ? "1" : "on");
                }

				// From 06.98 inactive entries are sent explicitly as "0" instead of being left
				// out.
				if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
					if(e instanceof DiversionFonEntry && ((DiversionFonEntry) e).getMode() == 0) {
                        paramsOn.put("port_" + e.getId(), "0");
                    }
					if(e instanceof DiversionRubEntry && !((DiversionRubEntry) e).isActive()) {
                        paramsOn.put("rub_" + e.getId(), "0");
                    }
					if(e instanceof DiversionMsnEntry && !((DiversionMsnEntry) e).isActive()) {
                        paramsOn.put("rul_" + e.getId(), "0");
                    }
				}

				if(e instanceof DiversionFonEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_port_" + e.getId(), "on");
                }
				if(e instanceof DiversionRubEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_rub_" + e.getId(), "on");
                }
				if(e instanceof DiversionMsnEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_rul_" + e.getId(), "on");
                }
			}

			params.put("apply", "");

            boolean setOff = false;

			if(entry instanceof DiversionFonEntry) {
                DiversionFonEntry e = (DiversionFonEntry) entry;

                params.put("uid", "port_" + e.getId());
                params.put("mode", "call_to_fon");
                params.put("type_diversion", String.valueOf(e.getMode()));
                params.put("num_dest", e.getZiel());
                params.put("destination", "phone");
                params.put("num_out", "tochoose");
                params.put("rul_type", "port");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", "new_num");
                    params.put("num_to", e.getZiel());
                    params.put("kind_port", e.getModetring());
                    params.put("callsToBeRedirected", "call_to_port");
                    params.put("listTo", "FON1");
                    params.put("connectTo", e.getZiel());
                }
            }

			if(entry instanceof DiversionRubEntry) {
                DiversionRubEntry e = (DiversionRubEntry) entry;

                params.put("uid", "rub_" + e.getId());
                params.put("mode", "call_from");

                // Ziele 600 bis 604 sind Anrufbeantworter
                String ziel = e.getZiel();
				// Targets that are not three digits between 600 and 604 are treated as phone
				// numbers in num_dest.
				if(ziel.length() == 3 && Tools.isNumeric(ziel) && Integer.parseInt(ziel) >= 600 && Integer.parseInt(ziel) <= 604) {
                    params.put("destination", "tam");
                    params.put("tam_dest", ziel);
                } else {
                    params.put("destination", "phone");
                    params.put("num_dest", ziel);
                }

                params.put("num_out", e.getOutgoing());
				params.put("caller_id", e.getNr());

				// For an inactive edited entry, 06.98 or later sets its list flag to "0" and older
				// firmware drops the key, so the later list post leaves it off.
				if(!e.isActive()) {
					setOff = true;

					if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
                        paramsOn.put("rub_" + e.getId(), "0");
                    } else {
                        paramsOn.remove("rub_" + e.getId());
                    }
				}

                params.put("rul_type", "rub");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", e.getZiel());
                    params.put("ownNumber", e.getOutgoing());
                    params.put("callsToBeRedirected", "anonymous");
                    params.put("connectTo", e.getZiel());
                }
            }

			if(entry instanceof DiversionMsnEntry) {
                DiversionMsnEntry e = (DiversionMsnEntry) entry;

                params.put("uid", "rul_" + e.getId());
                params.put("mode", "call_to");

                String ziel = e.getZiel();
				if(ziel.length() == 3 && Tools.isNumeric(ziel) && Integer.parseInt(ziel) >= 600 && Integer.parseInt(ziel) <= 604) {
                    params.put("destination", "tam");
                    params.put("tam_dest", ziel);
                } else {
                    params.put("destination", "phone");
                    params.put("num_dest", ziel);
                }

                params.put("num_out", e.getOutgoing());
				params.put("caller_id", e.getMsn());
				params.put("type_action", String.valueOf(e.getAction()));
				params.put("type_diversion", String.valueOf(e.getAction()));

				if(!e.isActive()) {
					setOff = true;

					if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
                        paramsOn.put("rul_" + e.getId(), "0");
                    } else {
                        paramsOn.remove("rul_" + e.getId());
                    }
				}

                params.put("rul_type", "rul");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", "new_num");
                    params.put("num_to", e.getZiel());
                    params.put("ownNumber", e.getOutgoing());
                    params.put("kind_msn", e.getActionString());
                    params.put("callsToBeRedirected", "call_to_num");
                    params.put("listTo", e.getMsn());
                    params.put("connectTo", e.getZiel());
                }
            }

			// Each timerPlan pair adds timer_item_2i (start, flag 1) and timer_item_2i+1 (end,
			// flag 0) to paramsOn as "HHMM;flag;2^day". For example, start h 7, m 30, d 2 gives
			// "0730;1;4". Any JSON failure switches to the Period/Moment text.
			if(Tools.isNotEmpty(entry.getTimeData())) {
				try {
					JSONArray plan = new JSONObject(entry.getTimeData()).getJSONArray("timerPlan");
					Log.d("Connection.setDiversion: timerPlan = " + plan);

					for(int i = 0; i < plan.length(); i++) {
                        JSONObject fromTime = plan.getJSONObject(i).getJSONObject("start");
                        JSONObject toTime = plan.getJSONObject(i).getJSONObject("end");

                        paramsOn.put("timer_item_" + 2 * i, String.format(Locale.ENGLISH, "%02d%02d;%d;%d", fromTime.getInt("h"), fromTime.getInt("m"), 1, (int)Math.pow(2, fromTime.getInt("d"))));
                        paramsOn.put("timer_item_" + (2 * i + 1), String.format(Locale.ENGLISH, "%02d%02d;%d;%d", toTime.getInt("h"), toTime.getInt("m"), 0, (int)Math.pow(2, toTime.getInt("d"))));
                    }
				} catch(Exception e) {
					Log.w("Connection.setDiversion.timerPlan", e);

					// Kein JSON-Zeitplan: altes Period/Moment-Format auswerten
					Pattern p = Pattern.compile("new Period\\(new Moment\\((\\d+),(\\d+),(\\d+)\\),\\s*new Moment\\((\\d+),(\\d+),(\\d+)\\).*?\\)");
					// Each "new Period(new Moment(d,h,m), new Moment(d,h,m)...)" match fills the
					// next two timer items in the same format. For example, a start Moment(1,22,0)
					// gives "2200;1;2".
					Matcher m = p.matcher(entry.getTimeData());
					int i = 0;
					while(m.find()) {
	                    int fromDay = Integer.parseInt(m.group(1));
	                    int fromHour = Integer.parseInt(m.group(2));
	                    int fromMin = Integer.parseInt(m.group(3));
	                    int toDay = Integer.parseInt(m.group(4));
	                    int toHour = Integer.parseInt(m.group(5));
	                    int toMin = Integer.parseInt(m.group(6));

	                    paramsOn.put("timer_item_" + i, String.format(Locale.ENGLISH, "%02d%02d;%d;%d", fromHour, fromMin, 1, (int)Math.pow(2, fromDay)));
	                    paramsOn.put("timer_item_" + (i + 1), String.format(Locale.ENGLISH, "%02d%02d;%d;%d", toHour, toMin, 0, (int)Math.pow(2, toDay)));

	                    i += 2;
	                }
				}
			}

			// From 06.69 the edit goes to data.lua with page rul_edit, and earlier firmware posts
			// to rul_edit.lua directly.
			if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                params.put("page", "rul_edit");
				result = postWithSidToString("/data.lua", params);
			} else {
				result = postWithSidToString("/fon_num/rul_edit.lua", params);
			}

			Log.d("Connection.setDiversion: setOff = " + setOff);

			if(setOff) {
				// 07.39 build 94458 or later turns the entry off through callRedi with
				// setRufActive and ruf_value 0. 06.69 or later posts the list to data.lua with
				// oldpage rul_list.lua, and older firmware posts it to rul_list.lua.
				if(BoxInfo.hasMinSubVersion(context, boxId, "07.39", "94458")) {
					if(entry.isTimeControl()) {
                        paramsOn.put("uiTimeControlCheck", "on");
                    }

					if(entry instanceof DiversionFonEntry) {
                        paramsOn.put("setRufActive", "port_" + entry.getId());
                    }
					if(entry instanceof DiversionRubEntry) {
                        paramsOn.put("setRufActive", "rub_" + entry.getId());
                    }
					if(entry instanceof DiversionMsnEntry) {
                        paramsOn.put("setRufActive", "rul_" + entry.getId());
                    }
					paramsOn.put("ruf_value", "0");
					paramsOn.put("page", "callRedi");

                    result = postWithSidToString("/data.lua", paramsOn);
				} else if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
					if(entry.isTimeControl()) {
                        paramsOn.put("uiTimeControlCheck", "on");
                    }
					paramsOn.put("oldpage", "/fon_num/rul_list.lua");
					result = postWithSidToString("/data.lua", paramsOn);
				} else {
					result = postWithSidToString("/fon_num/rul_list.lua", paramsOn);
				}
				Log.d("Connection.setDiversion: paramsOn = " + paramsOn);
			}
		} else {
            params.put("var:pagename", "rulall");
            params.put("getpage", "../html/de/menus/menu2.html");
            params.put("var:menu", "fon");

			if(entry instanceof DiversionFonEntry) {
                DiversionFonEntry e = (DiversionFonEntry) entry;

                // Legacy port keys count from zero, so entry id 1 writes Port0.
                params.put(String.format("telcfg:settings/MSN/Port%d/Diversion", e.getId()-1), String.valueOf(e.getMode()));
                params.put(String.format("telcfg:settings/MSN/Port%d/DiversionNumber", e.getId()-1), e.getZiel());
            } else if(entry instanceof DiversionMsnEntry) {
                DiversionMsnEntry e = (DiversionMsnEntry) entry;

                params.put("var:rul", "Diversity" + e.getId());
                params.put("var:mode", "MSN");

                params.put("telcfg:settings/Diversity" + e.getId() + "/Action", String.valueOf(e.getAction()));
                params.put("telcfg:settings/Diversity" + e.getId() + "/Active", e.isActive() ? "1" : "0");
                params.put("telcfg:settings/Diversity" + e.getId() + "/Destination", e.getZiel());
            } else if(entry instanceof DiversionRubEntry) {
                DiversionRubEntry e = (DiversionRubEntry) entry;

                params.put("var:rul", "CallerIDActions1");

                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Action", String.valueOf(e.getAction()));
                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Active", e.isActive() ? "1" : "0");
                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Destination", e.getZiel());
            }

            result = postWithSidToString("/cgi-bin/webcm", params);
		}

        SettingsDatabase.getInstance().put(context.getContentResolver(), entry.getBoxId(), "lastrefreshdiversion", Calendar.getInstance().getTimeInMillis());

		return result;
	}

	/**
	 * Queries GetInfo for answering-machine indexes 0 to 4. It keeps replies that have a name and
	 * a 0 or 1 NewEnable; other missing values default to -1 or null. A fault mentioning
	 * SpecifiedArrayIndexInvalid skips that index, and other errors abort. lastrefreshmailbox is
	 * stored under the boxId parameter.
	 */
	public MailboxArray refreshMailboxSoap(int boxId) throws Exception {
		Log.d("Connection.refreshMailboxSoap: boxId = " + boxId);
		String soapUrl;
		int port = getPort();
		if (port != 80)
			soapUrl = "/tr064/upnp/control/x_tam";
		else
			soapUrl = "/upnp/control/x_tam";
		String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
		String actionName = "GetInfo";
		MailboxArray mailboxArray = new MailboxArray();
		HashMap<String, String> soapVars = new HashMap<>();

		// soapVars is reused across rounds, and only NewIndex changes.
		for (int i = 0; i < 5; i++) {
			soapVars.put("NewIndex", String.valueOf(i));

			try {
				String xmlResult = soapRequest(soapUrl, serviceType, actionName, soapVars);

				Log.d("Connection.refreshMailboxSoap: boxId = " + boxId + ", i = " + i + ", result = " + xmlResult);
				String name = Tools.match(xmlResult, "<NewName>(.*?)</NewName>");
				int active = Tools.matchInt(xmlResult, "<NewEnable>([0,1])</NewEnable>", -1);
				int usbUsage = Tools.matchInt(xmlResult, "<NewStick>([0,1])</NewStick>", -1);
				String mode = Tools.match(xmlResult, "<NewMode>(.*?)</NewMode>");
				int ringSeconds = Tools.matchInt(xmlResult, "<NewRingSeconds>(\\d+)</NewRingSeconds>", -1);
				String phonenumbers = Tools.match(xmlResult, "<NewPhoneNumbers>(.*?)</NewPhoneNumbers>");

				if (Tools.isNotEmpty(name) && active >= 0) {
					MailboxEntry mailboxEntry = new MailboxEntry();
					mailboxEntry.setBoxId(boxId);
					mailboxEntry.setId(i);
					mailboxEntry.setActive(active == 1);
					mailboxEntry.setName(Tools.unescapeHtml(name));
					mailboxEntry.setUsbUsage(usbUsage == 1);
					mailboxEntry.setMode2(mode);
					mailboxEntry.setRingSeconds(ringSeconds);
					mailboxEntry.setPhonenumbers(phonenumbers);

					mailboxArray.add(mailboxEntry);
					Log.d("Connection.refreshMailboxSoap.soap: boxId = " + boxId + ", i = " + i + ", mailboxEntry = " + mailboxEntry);
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("SpecifiedArrayIndexInvalid"))
					throw e;
			}
		}

		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshmailbox", Calendar.getInstance().getTimeInMillis());

		Log.d("Connection.refreshMailboxSoap.soap: boxId = " + boxId + ", mailboxArray = " + mailboxArray);

		return mailboxArray;
	}

	/**
	 * GetMessageList returns a URL, which is fetched with get and returned as UTF-8 text for the
	 * caller to parse.
	 */
	public String readVoiceMessages(int index) throws Exception {
		String soapUrl;
		int port = getPort();
		if (port != 80)
			soapUrl = "/tr064/upnp/control/x_tam";
		else
			soapUrl = "/upnp/control/x_tam";
		String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
		String actionName = "GetMessageList";
		HashMap<String, String> soapVars = new HashMap<>();
		soapVars.put("NewIndex", String.valueOf(index));

		String url = Tools.match(soapRequest(soapUrl, serviceType, actionName, soapVars), "<NewURL>(.*?)</NewURL>");

		Log.d("Connection.readVoiceMessages: url = " + url);

		return Tools.convertStreamToString(context, get(url), "UTF-8");
	}

	/**
	 * Deletes one message, addressed by answering-machine index and message index, through the TAM
	 * SOAP service.
	 */
	public void deleteVoiceMessages(int index, int messageIndex) throws Exception {
		Log.d("Connection.deleteVoiceMessages: index = " + index + ", messageIndex = " + messageIndex);
		String soapUrl;
		int port = getPort();
		if (port != 80)
			soapUrl = "/tr064/upnp/control/x_tam";
		else
			soapUrl = "/upnp/control/x_tam";
		String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
		String actionName = "DeleteMessage";
		HashMap<String, String> soapVars = new HashMap<>();
		soapVars.put("NewIndex", String.valueOf(index));
		soapVars.put("NewMessageIndex", String.valueOf(messageIndex));

		soapRequest(soapUrl, serviceType, actionName, soapVars);
	}

	/**
	 * Sends one MarkMessage call per message. NewIndex is taken once from the first message, so
	 * the list is expected to hold messages of one answering machine. A null or empty list sends
	 * nothing.
	 */
	public void markAsReadVoiceMessages(VoiceMessageList voiceMessageList, boolean markAsRead) throws Exception {
		Log.d("Connection.markAsReadVoiceMessages: markAsRead = " + markAsRead + ", voiceMessageList = " + voiceMessageList);

		if (voiceMessageList != null && !voiceMessageList.isEmpty()) {
			String soapUrl;
			int port = getPort();
			if (port != 80)
				soapUrl = "/tr064/upnp/control/x_tam";
			else
				soapUrl = "/upnp/control/x_tam";
			String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
			String actionName = "MarkMessage";
			HashMap<String, String> soapVars = new HashMap<>();
			soapVars.put("NewIndex", String.valueOf(voiceMessageList.get(0).getTam()));
			soapVars.put("NewMarkedAsRead", String.valueOf(markAsRead ? 1 : 0));

			for (VoiceMessage voiceMessage : voiceMessageList) {
				soapVars.put("NewMessageIndex", String.valueOf(voiceMessage.getIndex()));

				soapRequest(soapUrl, serviceType, actionName, soapVars);
			}
		}
	}

	/**
	 * Returns the raw GetDeflections SOAP reply for the caller to parse.
	 */
	public String readDiversionSoap() throws Exception {
		Log.d("Connection.readDiversionSoap");
		String soapUrl;
		int port = getPort();
		if (port != 80)
			soapUrl = "/tr064/upnp/control/x_contact";
		else
			soapUrl = "/upnp/control/x_contact";
		String serviceType = "urn:dslforum-org:service:X_AVM-DE_OnTel:1";
		String actionName = "GetDeflections";
		HashMap<String, String> soapVars = new HashMap<>();

		return soapRequest(soapUrl, serviceType, actionName, soapVars);
	}

	/**
	 * 05.50 or later, or 05.29 build 23841 or later on models other than "6360", reads
	 * tam_list.lua. 05.27 or later (again not "6360") reads fondevices_list.lua. Otherwise the
	 * legacy page is parsed and each mailbox found is completed from its own fon1tam page.
	 */
	public MailboxArray refreshMailbox(int boxId) throws Exception {
		Log.d("Connection.refreshMailbox: boxId = " + boxId);
		String source;
		MailboxArray mailboxArray = null;

		if (BoxInfo.hasMinSubVersion(context, boxId, "05.50") || (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841") && !BoxInfo.isModel(context, boxId, "6360"))) {
			source = getWithSidToString("/fon_devices/tam_list.lua", "");
			mailboxArray = Mailbox.parse(boxId, source);
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27") && !BoxInfo.isModel(context, boxId, "6360")) {
			source = getWithSidToString("/fon_devices/fondevices_list.lua", "");
			mailboxArray = Mailbox.parse(boxId, source);
		} else {
			source = readPageToString("fondevices", "fon", "UTF-8");
			mailboxArray = Mailbox.parse(boxId, source);

			if (mailboxArray.size() > 0) {
				for (MailboxEntry mailboxEntry : mailboxArray) {
					Map<String, String> params = new HashMap<>();
					params.put("getpage", "../html/de/menus/menu2.html");
					params.put("var:pagename", "fon1tam");
					params.put("var:menu", "fon");
					params.put("var:DeviceType", "Tam");
					params.put("var:TechType", "INTERN");

					params.put("var:TamNr", "" + mailboxEntry.getId());

					source = postWithSidToString("/cgi-bin/webcm", params);

					Mailbox.parse(source, mailboxEntry);
				}
			}
		}

		return mailboxArray;
	}

	/**
	 * 05.51 build 25074 or later uses SOAP SetEnable, then posts the same map to tam_list.lua,
	 * where postWithSid adds the sid. Middle firmware posts TAM settings to tam_edit.lua (05.29
	 * build 23841 or later) or fondevices_list.lua. Legacy firmware adds mode, ring count, record
	 * length and PIN only when a PIN is set. lastrefreshmailbox is stored in each branch, and the
	 * reply stream is returned.
	 */
	public InputStream setMailbox(MailboxEntry mailboxEntry) throws Exception {
		Log.d("Connection.setMailbox");
		InputStream inputStream;
		Map<String, String> settings = new HashMap<String, String>();
		sendNewState(R.string.stateLoadingData);

		if (BoxInfo.hasMinSubVersion(context, boxId, "05.51", "25074")) {
			String soapUrl;
			int port = getPort();
			if (port != 80)
				soapUrl = "/tr064/upnp/control/x_tam";
			else
				soapUrl = "/upnp/control/x_tam";
			String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
			String actionName = "SetEnable";

			settings.put("NewIndex", String.valueOf(mailboxEntry.getId()));
			settings.put("NewEnable", String.valueOf(mailboxEntry.isActive() ? 1 : 0));

			soapRequest(soapUrl, serviceType, actionName, settings);

			inputStream = postWithSid("/fon_devices/tam_list.lua", settings);
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.50") || (BoxInfo.hasMinSubVersion(context, boxId, "05.27") && !BoxInfo.isModel(context, boxId, "6360"))) {
			settings.put("var:pagename", "fondevices_list");
			settings.put("getpage", "../html/de/menus/menu2.html");
			settings.put("var:menu", "fon");
			settings.put("var:TamNr", String.valueOf(mailboxEntry.getId()));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/Active", String.valueOf(mailboxEntry.isActive() ? 1 : 0));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/Mode", String.valueOf(mailboxEntry.getMode()));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RingCount", String.valueOf(mailboxEntry.getRingCount()));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RecordLength", String.valueOf(mailboxEntry.getRecordLength()));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/PIN", mailboxEntry.getPin());

			if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841"))
				inputStream = postWithSid("/fon_devices/tam_edit.lua", settings);
			else
				inputStream = postWithSid("/fon_devices/fondevices_list.lua", settings);
		} else {
			settings.put("var:pagename", "fondevices");
			settings.put("getpage", "../html/de/menus/menu2.html");
			settings.put("var:menu", "fon");
			settings.put("sid", readSid());
			settings.put("var:TamNr", String.valueOf(mailboxEntry.getId()));
			settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/Active", String.valueOf(mailboxEntry.isActive() ? 1 : 0));
			if (mailboxEntry.getPin() != null) {
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/Mode", String.valueOf(mailboxEntry.getMode()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RingCount", String.valueOf(mailboxEntry.getRingCount()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RecordLength", String.valueOf(mailboxEntry.getRecordLength()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/PIN", mailboxEntry.getPin());
			}
			String p = port > 0 ? ":" + String.valueOf(port) : "";
			inputStream = post(baseUrl + p + "/cgi-bin/webcm", settings);
		}

		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshmailbox", Calendar.getInstance().getTimeInMillis());
		return inputStream;
	}


	/**
	 * has0635ButNot7360 boxes read netDev via data.lua. Other boxes read network_user_devices.lua
	 * and fall back to the net page under menu "net", then under "system", whenever the text lacks
	 * "landevice0". A failed first request is only logged.
	 */
	public String readHomenet() throws Exception {
		String xml = "";

		if (BoxInfo.has0635ButNot7360(context, boxId)) {
			Map<String, String> params = new HashMap<>();
			params.put("page", "netDev");
			params.put("xhrId", "cleanup");

			xml = postWithSidToString("/data.lua", params, "UTF-8");
		} else {
			try {
				xml = convertToString(getWithSid("/net/network_user_devices.lua", ""), "UTF-8", R.string.debugwakeonlanfilename);
			} catch (Exception e) {
				Log.w("ConnectionTools.refreshWakeOnLan", e);
			}

			if (xml == null || !xml.contains("landevice0")) {
				xml = convertToString(readPage("net", "net"), "UTF-8", R.string.debugwakeonlanfilename);
				if (xml == null || !xml.contains("landevice0")) {
					InputStream inputStream = readPage("net", "system");
					xml = Tools.convertStreamToString(context, inputStream, "UTF-8");
				}
			}
		}

		return xml;
	}

	/**
	 * Firmware is checked against each entry's own box id. 07.24 or later uses page edit_device,
	 * 07.19 uses edit_device2, and has0635ButNot7360 boxes use oldpage edit_device.lua with the
	 * name. 06.25 build 30584 or later posts to edit_device.lua. Legacy firmware sends the MAC to
	 * webcm twice.
	 */
	public void wake(WakeOnLanArray wakeOnLanArrayEntries) throws Exception {
		Log.d("Connection.wake: entries = " + wakeOnLanArrayEntries);

		for (WakeOnLanEntry wakeOnLanEntry : wakeOnLanArrayEntries) {
			if (BoxInfo.hasMinSubVersion(context, wakeOnLanEntry.getBoxId(), "07.24")) {
				HashMap<String, String> params = new HashMap<>();
				params.put("dev", wakeOnLanEntry.getUid());
				params.put("btn_wake", "");
				params.put("page", "edit_device");

				postWithSidToString("/data.lua", params);
			} else if (BoxInfo.hasMinSubVersion(context, wakeOnLanEntry.getBoxId(), "07.19")) {
				HashMap<String, String> params = new HashMap<>();
				params.put("dev", wakeOnLanEntry.getUid());
				params.put("btn_wake", "");
				params.put("page", "edit_device2");

				postWithSidToString("/data.lua", params);
			} else if (BoxInfo.has0635ButNot7360(context, wakeOnLanEntry.getBoxId())) {
				HashMap<String, String> params = new HashMap<>();
				params.put("plc_desc", wakeOnLanEntry.getName());
				params.put("dev", wakeOnLanEntry.getUid());
				params.put("btn_wake", "");
				params.put("oldpage", "/net/edit_device.lua");

				postWithSidToString("/data.lua", params);
			} else if (BoxInfo.hasMinSubVersion(context, wakeOnLanEntry.getBoxId(), "06.25", "30584")) {
				HashMap<String, String> params = new HashMap<>();
				params.put("plc_desc", wakeOnLanEntry.getName());
				params.put("dev", wakeOnLanEntry.getUid());
				params.put("btn_wake", "");

				postWithSidToString("/net/edit_device.lua", params);
			} else {
				HashMap<String, String> params = new HashMap<>();
				params.put("var:pagename", "net");
				params.put("getpage", "../html/de/menus/menu2.html");
				params.put("var:menu", "net");
				params.put("wakeup:settings/mac", wakeOnLanEntry.getMac());
				postWithSidToString("/cgi-bin/webcm", params);

				// The same map is posted again with only the menu changed from "net" to "system".
				params.put("var:menu", "system");
				postWithSidToString("/cgi-bin/webcm", params);
			}
		}
	}

	/**
	 * Concatenates the XML of GetInfo and GetSecurityKeys for the first WLAN service and GetInfo
	 * for the second. The second is left out when that call fails.
	 */
	public String readWlanSoap() throws Exception {
		String wlanUrl = "/upnp/control/wlanconfig1";
		if (getPort() != 80)
			wlanUrl = "/tr064" + wlanUrl;

		String xml = "";
		xml += soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "GetInfo", null);
		xml += soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "GetSecurityKeys", null);
		try {
			wlanUrl = "/upnp/control/wlanconfig2";
			if (getPort() != 80)
				wlanUrl = "/tr064" + wlanUrl;
			xml += soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:2", "GetInfo", null);
		} catch (Exception e) {
			// Ignore: 2. WLAN.-Band is not supported
		}

		return xml;
	}

	/**
	 * 07.39 or later sets a single global enable over SOAP and returns fresh readWlanSoap XML.
	 * Earlier firmware sets both bands to newState through setWlan.
	 */
	public String setWlanGlobal(int boxId, WlanState wlanState, int newState) throws Exception {
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			HashMap<String, String> soapVars = new HashMap<>();

			String wlanUrl = "/upnp/control/wlanconfig1";
			if (getPort() != 80)
				wlanUrl = "/tr064" + wlanUrl;

			soapVars.put("NewX_AVM-DE_WLANGlobalEnable", newState == 1 ? "1" : "0");
			soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "X_AVM-DE_SetWLANGlobalEnable", soapVars);

			return readWlanSoap();

		} else {
			return setWlan(boxId, wlanState, newState, newState);
		}
	}

	/**
	 * A state of 1 means on. 07.39 or later calls SetEnable per band over SOAP and returns
	 * readWlanSoap XML, while the other branches return the reply of the page they post to. 06.88
	 * or later and 05.27 or later store lastrefreshwlan before posting.
	 */
	public String setWlan(int boxId, WlanState wlanState, int newState24, int newState5) throws Exception {
		Log.d("Connection.setWlan: state = " + wlanState);
		Log.d("Connection.setWlan: newState24 = " + WlanState.stateToStr(newState24) + ", newState5 = " + WlanState.stateToStr(newState5));
		String urlTail, result;

		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			HashMap<String, String> soapVars = new HashMap<>();

			String wlanUrl = "/upnp/control/wlanconfig1";
			if (getPort() != 80)
				wlanUrl = "/tr064" + wlanUrl;

			soapVars.put("NewEnable", newState24 == 1 ? "1" : "0");
			soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "SetEnable", soapVars);

			try {
				wlanUrl = "/upnp/control/wlanconfig2";
				if (getPort() != 80)
					wlanUrl = "/tr064" + wlanUrl;
				// soapVars is reused, and NewEnable is overwritten for the second band.
				soapVars.put("NewEnable", newState5 == 1 ? "1" : "0");
				soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:2", "SetEnable", soapVars);
			} catch (Exception e) {
				// Ignore: 2. WLAN.-Band is not supported
			}


			return readWlanSoap();

		} else if (BoxInfo.hasMinSubVersion(context, boxId, "07.08")) {
			urlTail = "/data.lua";
			HashMap<String, String> wlanEntities = new HashMap<>();
			wlanEntities.put("ssid", wlanState.getSsid24());
			wlanEntities.put("ssidScnd", wlanState.getSsid5());
			wlanEntities.put("differentSSIDs", wlanState.isDifferentSsids() ? "1" : "0");
			wlanEntities.put("hiddenSSID", wlanState.isHiddenSSID() ? "0" : "1");
			wlanEntities.put("apActive", newState24 == 1 ? "1" : "0");
			wlanEntities.put("apActiveScnd", newState5 == 1 ? "1" : "0");
			wlanEntities.put("page", "wSet");
			wlanEntities.put("apply", "");
			result = postWithSidToString(urlTail, wlanEntities);

		} else if (BoxInfo.hasMinSubVersion(context, boxId, "06.88")) {
			urlTail = "/data.lua";
			HashMap<String, String> wlanParameters = new HashMap<>();

			// In expert mode only the bands being switched on are listed, each with its SSID. The
			// common SSID, active and hidden flags are added when any band is on.
			if (wlanState.isExpertMode()) {
				if (newState24 == 1) {
					wlanParameters.put("active_24", "on");
					wlanParameters.put("SSID_24", wlanState.getSsid24());
				}
				if (newState5 == 1) {
					wlanParameters.put("active_5", "on");
					wlanParameters.put("SSID_5", wlanState.getSsid5());
				}
				if (newState24 == 1 || newState5 == 1) {
					wlanParameters.put("SSID", wlanState.getSsid24());
					wlanParameters.put("active", "on");
					if (wlanState.isHiddenSSID())
						wlanParameters.put("hidden_ssid", "on");
				}

			} else {
				// A band counts as stick-and-surf when its current state is 2 and it is being
				// switched on. Without such a band both active flags are sent; otherwise the
				// common fields and both SSIDs are sent.
				boolean stickAndSurf24 = (wlanState.getState24() == 2 && newState24 == 1);
				boolean stickAndSurf5 = (wlanState.getState5() == 2 && newState5 == 1);
				if (!stickAndSurf24 && !stickAndSurf5) {
					wlanParameters.put("active_24", "on");
					wlanParameters.put("active_5", "on");
				} else {
					wlanParameters.put("active", "on");
					wlanParameters.put("SSID", wlanState.getSsid24());
					wlanParameters.put("SSID_24", wlanState.getSsid24());
					wlanParameters.put("SSID_5", wlanState.getSsid5());
					if (wlanState.isHiddenSSID())
						wlanParameters.put("hidden_ssid", "on");
				}
			}

			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshwlan", Calendar.getInstance().getTimeInMillis());
			wlanParameters.put("apply", "");
			wlanParameters.put("oldpage", "/wlan/wlan_settings.lua");
			Log.d("connection.setWlan: params (data.lua) = " + wlanParameters.toString().replace(", ", "\n").replace("{", "\n"));
			result = postWithSidToString(urlTail, wlanParameters);

		} else {
			if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
				urlTail = "/wlan/wlan_settings.lua";
				HashMap<String, String> wlanParameters = new HashMap<>();
				wlanParameters.put("apply", "");

				if (wlanState.isExpertMode()) {
					if (newState24 == 1) {
						wlanParameters.put("active_24", "on");
					}
					if (newState5 == 1) {
						wlanParameters.put("active_5", "on");
					}
				} else {
					boolean stickAndSurf24 = (wlanState.getState24() == 2 && newState24 == 1);
					boolean stickAndSurf5 = (wlanState.getState5() == 2 && newState5 == 1);
					if (stickAndSurf24 || stickAndSurf5) {
						wlanParameters.put("active", "on");
					}
				}

				if (newState24 == 1 || newState5 == 1) {
					if (wlanState.isHiddenSSID())
						wlanParameters.put("hidden_ssid", "on");
					if (wlanState.isStickAndSurf())
						wlanParameters.put("StickAndSurf", "on");
					if (wlanState.isIsolate())
						wlanParameters.put("isolate", "on");
					wlanParameters.put("macfilter", wlanState.isMacFilter() ? "close" : "open");
				}

				// When 2.4 GHz is switched on and 5 GHz is requested off or currently off, the
				// single-band form is sent: active on, active_5 removed and SSID_24 set.
				if (newState24 == 1 && (newState5 == 0 || wlanState.getState5() == 0)) {
					wlanParameters.put("active", "on");
					wlanParameters.remove("active_5");
					wlanParameters.put("SSID_24", wlanState.getSsid24());
				}

				SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshwlan", Calendar.getInstance().getTimeInMillis());
				result = postWithSidToString(urlTail, wlanParameters);

			} else {
				urlTail = "/cgi-bin/webcm";
				HashMap<String, String> wlanEntities = new HashMap<>();
				wlanEntities.put("var:pagename", "common");
				wlanEntities.put("getpage", "../html/de/menus/menu2.html");
				wlanEntities.put("var:menu", "wlan");
				wlanEntities.put("wlan:settings/ap_enabled", newState24 == 1 ? "1" : "0");
				wlanEntities.put("wlan:settings/ap_enabled_scnd", newState5 == 1 ? "1" : "0");
				wlanEntities.put("wlan:settings/hidden_ssid", wlanState.isHiddenSSID() ? "0" : "1");

				SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshwlan", Calendar.getInstance().getTimeInMillis());
				result = postWithSidToString(urlTail, wlanEntities);
			}
		}

		return result;
	}

	/**
	 * Legacy menu-page fetch through webcm with the sid, returning the raw stream.
	 */
	public InputStream readPage(String pagename, String menu) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("getpage", "../html/de/menus/menu2.html");
		params.put("var:pagename", pagename);
		params.put("var:menu", menu);
		return postWithSid("/cgi-bin/webcm", params);
	}

	/**
	 * The debug copy is named "<menu>_<page>.html", so ("inetstat", "internet") logs as
	 * "internet_inetstat.html".
	 */
	public String readPageToString(String page, String menu, String encoding) throws Exception {
		InputStream is = readPage(page, menu);

		String tempFilename = Tools.makeValidFilename(menu + "_" + page
				+ ".html", boxId);
		return convertToString(is, encoding, tempFilename);
	}

	/**
	 * Posts a hand-built multipart body with boundary "-----" to firmwarecfg to export
	 * phonebookId. The state text shows the book name, or the id when the name is empty.
	 */
	public InputStream readPhonebook(int phonebookId, String phonebookName)
			throws Exception {
		Log.d(Connection.class.getSimpleName() + ".readPhonebook");

		String sid = readSid();
		Log.d(Connection.class.getSimpleName() + ".readSid done");

		String portString = "";
		if (port > 0) {
			portString = ":" + String.valueOf(port);
		}

		String body = "-----\r\n" +

		"Content-Disposition: form-data; name=\"sid\"\r\n" +
				"\r\n" +
				sid +
				"\r\n-----\r\n" +

				"Content-Disposition: form-data; name=\"PhonebookId\"\r\n" +
				"\r\n" +
				phonebookId +
				"\r\n-----\r\n" +

				"Content-Disposition: form-data; name=\"PhonebookExportName\"\r\n" +
				"\r\n" +
				"Telefonbuch\r\n-----\r\n" +

				"Content-Disposition: form-data; name=\"PhonebookExport\"\r\n" +
				"\r\n\r\n-----\r\n\r\n";

		sendNewState(context.getString(R.string.stateloadingphonebook,
				phonebookName.length() > 0 ? phonebookName : String
						.valueOf(phonebookId)));
		return post(baseUrl + portString + "/cgi-bin/firmwarecfg",
				"multipart/form-data; boundary=-----", body);
	}

	// actionId: 1 = edit entry, 2 = delete entry, 3 = new entry
	public void setPhonebookEntry(int boxId, int actionId,
			PhonebookContact phonebookContact,
			PhonebookContact oldPhonebookContact) throws Exception {
		Log.d(Connection.class.getSimpleName()
				+ ".setPhonebookEntry: phonebookContact = " + phonebookContact);
		Log.d(Connection.class.getSimpleName()
				+ ".setPhonebookEntry: oldPhonebookContact = "
				+ oldPhonebookContact);

		// Three paths. 05.05 or later with phonebook id 7 or below uses SOAP, addressing book and
		// entry by their ordered ids. Other 05.05 or later cases post the form to data.lua. Older
		// firmware edits through webcm after finding the entry on the fonbuch page.
		if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")
				&& phonebookContact.getPhonebookId() <= 7) {
			String path = "";
			if (getPort() != 80) {
				path = "/tr064/upnp/control/x_contact";
			} else {
				path = "/upnp/control/x_contact";
			}

			String action = "";
			switch (actionId) {
			case 3:
				action = "SetPhonebookEntry";
				break;
			case 2:
				action = "DeletePhonebookEntry";
				break;
			case 1:
				action = "SetPhonebookEntry";
				break;
			}

			HashMap<String, String> arguments = new HashMap<String, String>();

			arguments.put("NewPhonebookID",
					String.valueOf(phonebookContact.getPhonebookOrderedId()));

			// New entries send an empty NewPhonebookEntryID, while edits and deletes send the
			// ordered entry id.
			switch (actionId) {
			case 1:
			case 2:
				arguments.put("NewPhonebookEntryID",
						String.valueOf(phonebookContact.getOrderedId()));
				break;
			case 3:
			default:
				arguments.put("NewPhonebookEntryID", "");
				break;
			}

			String xml = phonebookContact.toXmlString();
			Log.d(Connection.class.getSimpleName()
					+ ".setPhonebookEntry: entry.toXmlString = " + xml);

			// Deletes send no entry data. Other actions send the contact XML escaped for embedding
			// in the SOAP body.
			if (actionId != 2) {
				arguments.put("NewPhonebookEntryData",
						Tools.escapeXMLString(xml));
			}
			String response = soapRequest(path,
					"urn:dslforum-org:service:X_AVM-DE_OnTel:1", action,
					arguments);
			Log.d(Connection.class.getSimpleName()
					+ ".setPhonebookEntry: response = " + response);
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")) {
			HashMap<String, String> arguments = new HashMap<String, String>();

			if (actionId == 3) {
				arguments.put("uid", "");
				arguments.put("entryname",
						Tools.unNull(phonebookContact.getRealName()));
				for (int i = 0; i < 9; i++) {
					if (Tools.isNotEmpty(phonebookContact.getNumber(i))) {
						arguments.put("numbernew" + i, Tools
								.unNull(phonebookContact.getNumber(i)));
						arguments.put("numbertypenew" + i, Tools
								.unNull(phonebookContact.getType(i)));
					}
				}
				arguments.put("emailnew1",
						Tools.unNull(phonebookContact.getEmail()));
			} else if (actionId == 1) {
				arguments.put("uid",
						String.valueOf(phonebookContact.getUniqueId()));
				arguments.put("entryname",
						Tools.unNull(phonebookContact.getRealName()));

				// Edit: a number slot filled now but empty in the old contact is sent as a new
				// number, and otherwise as an update of that slot.
				for (int i = 0; i < 9; i++) {
					if (Tools.isNotEmpty(phonebookContact.getNumber(i))) {
						if (Tools.isEmpty(oldPhonebookContact.getNumber(i))) {
							arguments.put("numbernew" + (i + 1), Tools
									.unNull(phonebookContact.getNumber(i)));
							arguments.put("numbertypenew" + (i + 1), Tools
									.unNull(phonebookContact.getType(i)));
						} else {
							arguments.put("number" + i, Tools
									.unNull(phonebookContact.getNumber(i)));
							arguments.put("numbertype" + i, Tools
									.unNull(phonebookContact.getType(i)));
						}
					}
				}
				// The email follows the same rule: new when the old contact had none, otherwise an
				// update of email0.
				if (Tools.isEmpty(oldPhonebookContact.getEmail())) {
					arguments.put("emailnew1",
							Tools.unNull(phonebookContact.getEmail()));
				} else {
					arguments.put("email0",
							Tools.unNull(phonebookContact.getEmail()));
				}
			}
			if (actionId == 3
					|| actionId == 1) {
				if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")) {
					arguments.put("apply", "");
				} else {
					arguments.put("validate", "apply");
				}
				arguments.put("oldpage", "/fon_num/fonbook_entry.lua");
			}

			// Delete names the entry by unique id and returns to the list page.
			if (actionId == 2) {
				arguments.put("delete_entry",
						String.valueOf(phonebookContact.getUniqueId()));
				arguments.put("search_word", "");
				arguments.put("oldpage", "/fon_num/fonbook_list.lua");
			}

			arguments.put("bookid",
					String.valueOf(phonebookContact.getPhonebookId()));

			if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")) {
				postWithSidToString("/data.lua", arguments);
			} else {
				postWithSidToString("/fon_num/fonbook_entry.lua", arguments);
			}
		} else {
			InputStream is = readPage("fonbuch", "fon");
			String content = Tools.convertStreamToString(context, is, "UTF-8");

			String entryString = "";
			// New entries take their id from the page's new-entry button. Edits find the entry
			// number by the old contact's exact real name, quoted with \Q...\E, and fail with
			// "invalid phonebookEntryId" if it is absent.
			if (actionId == 3) {
				entryString = Tools
						.match(content,
								"<input type=\"button\" id=\"uiViewNewButton\" onclick=\"uiDoNew1\\(\\'(.*?)\\'\\)\"");
			} else {
				String oldEntry = Tools
						.match(content,
								"<script type=\"text/javascript\">TrFonName\\(\"([0-9]+)\", \"\\Q"
										+ oldPhonebookContact.getRealName()
										+ "\\E\",");
				if (oldEntry == null) {
					throw new BoxToGoException("invalid phonebookEntryId");
				}
				entryString = "Entry" + oldEntry;
			}
			Log.d(Connection.class.getSimpleName()
					+ ".setPhonebookEntry: entryString = " + entryString);

			HashMap<String, String> POSTs = new HashMap<String, String>();
			POSTs.put("getpage", "../html/de/menus/menu2.html");
			POSTs.put("var:pagename", "fonbuch");
			POSTs.put("var:menu", "fon");
			POSTs.put("var:currFonbookID",
					String.valueOf(phonebookContact.getPhonebookId()));
			if (actionId == 2) {
				POSTs.put("var:EditPhonebook", "0");
				POSTs.put("telcfg:command/Phonebook/" + entryString, "delete");
			} else {
				POSTs.put("telcfg:settings/Phonebook/" + entryString
						+ "/Category",
						String.valueOf(phonebookContact.getCategory()));
				POSTs.put("telcfg:settings/Phonebook/" + entryString
						+ "/DefaultNumber", "0");

				if (actionId == 3) {
					POSTs.put("var:PhonebookEntryXCount", "0");
				} else {
					POSTs.put("var:PhonebookEntryXCount",
							String.valueOf(oldPhonebookContact.size()));
				}
				POSTs.put("var:PhonebookEntryNew", entryString);

				POSTs.put("telcfg:settings/Phonebook/" + entryString + "/Name",
						Tools.unNull(phonebookContact.getRealName()));
				// Only the first three number slots are written. A slot other than 0 that was
				// emptied since the old contact is sent as "delete".
				for (int i = 0; i < 3; i++) {
					if (Tools.isNotEmpty(phonebookContact.getNumber(i))) {
						POSTs.put("telcfg:settings/Phonebook/" + entryString
								+ "/Number" + i + "/Type", Tools
								.unNull(phonebookContact.getType(i)));
						POSTs.put("telcfg:settings/Phonebook/" + entryString
								+ "/Number" + i + "/Number", Tools
								.unNull(phonebookContact.getNumber(i)));
						POSTs.put("telcfg:settings/Phonebook/" + entryString
								+ "/Number" + i + "/Code", "");
						POSTs.put("telcfg:settings/Phonebook/" + entryString
								+ "/Number" + i + "/Vanity", Tools
								.unNull(phonebookContact.getVanity(i)));
					} else if (i > 0
							&& Tools.isNotEmpty(oldPhonebookContact.getNumber(i))) {
						POSTs.put(
								"telcfg:settings/Phonebook/" + entryString
										+ "/Number" + i + "/Number", "delete");
					}
				}
			}
			postWithSidToString("/cgi-bin/webcm", POSTs);
		}
	}

	/**
	 * Builds a number-to-display-name map by trying every known page layout on the same text. A
	 * number found by a later pattern overwrites the name from an earlier one, a missing name
	 * falls back to the number itself, and keys sort as strings. The text comes from telDev (07.39
	 * or later), fon_num_list.lua (05.22 or later) or the legacy page.
	 */
	public SortedMap<String, String> readPhonedevices() throws Exception {
		Log.d("Settings.readReadPhonedevices");

		SortedMap<String, String> map = new TreeMap<String, String>();

		String content = null;

		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			content = postWithSidToString("/data.lua", "page", "telDev");
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.22")) {
			content = getWithSidToString("/fon_num/fon_num_list.lua", "");
		} else {
			content = readPageToString("fondevices", "fon", "UTF-8");
		}

		boolean logAll = Settings.getPreference(context, "logs", false);
		if (logAll) {
			Tools.writeStringToSD(context, boxId, "fon_num_list.html", content);
		}

		// SIP numbers pushed by page script map to themselves.
		Matcher regexMatcher = Pattern.compile(
				"nrs.sip.push\\(\"([0-9]+)\"\\);").matcher(content);
		while (regexMatcher.find()) {
			map.put(regexMatcher.group(1), regexMatcher.group(1));
		}
		Log.d("Settings.readPhonedevices.SIP.alt: map = " + map);

		// VoipExtension0 to 9, each with Number0 to 9, take the extension's name when it has one.
		for (int i = 0; i <= 9; i++) {
			String name = Tools.match(
					content,
					"\\[\"telcfg:settings\\/VoipExtension" + i
							+ "\\/Name\"\\] = \"(.*?)\"");
			for (int j = 0; j <= 9; j++) {
				String number = Tools
						.match(content,
								"\\[\"telcfg:settings\\/VoipExtension" + i
										+ "\\/Number" + j + "\"\\] = \"(\\d+)\"");
				if (!Tools.isEmpty(number)) {
					if (!Tools.isEmpty(name)) {
						map.put(number, name);
					} else {
						map.put(number, number);
					}
				}
			}
		}
		Log.d("Settings.readPhonedevices.VOIP: map = " + map);

		for (int i = 0; i <= 9; i++) {
			String number = Tools.match(content,
					"\\[\"telcfg:settings\\/MSN\\/MSN" + i
							+ "\"\\] = \"([0-9]+)\"");
			String name = Tools.match(content,
					"\\[\"telcfg:settings\\/MSN\\/Name" + i + "\"\\] = \"(.*?)\"");

			if (!Tools.isEmpty(number) && !Tools.isEmpty(name)) {
				map.put(number, name);
			} else if (!Tools.isEmpty(number)) {
				map.put(number, number);
			}
		}
		Log.d("Settings.readPhonedevices.MSN: map = " + map);

		// The analog line gets its name with the number in brackets, so name "Home" and number
		// "123" give "Home (123)".
		String number = Tools.match(content,
				"\\[\"telcfg:settings\\/MSN\\/POTS\"\\] = \"([0-9]+)\"");
		String name = Tools.match(content,
				"\\[\"telcfg:settings\\/MSN\\/POTSName\"\\] = \"(.*?)\"");
		if (!Tools.isEmpty(number) && !Tools.isEmpty(name)) {
			map.put(number, name + " (" + number + ")");
		}

		Log.d("Settings.readPhonedevices.POTS: map = " + map);

		// Lua-table SIP entries: the index comes from _node and the number from displayname, and
		// the name is looked up separately as SIP<index>/Name.
		String patternString = "\\[\"_node\"\\] = \"sip(\\d+)\",\\s+" +
                "\\[\"activated\"\\] = \"([0|1])\",\\s+" +
                "\\[\"displayname\"\\] = \"(\\d+)\"";
		Pattern pattern = Pattern.compile(patternString, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(content);
		while (matcher.find() && matcher.groupCount() == 3) {
			String index = matcher.group(1);
			number = matcher.group(3);
			if (Tools.isNumeric(index) && !Tools.isEmpty(number)) {
				name = Tools.match(
						content,
						"\\[\"telcfg:settings\\/SIP" + index
								+ "\\/Name\"\\] = \"(.*?)\"");
				if (!Tools.isEmpty(name)) {
					map.put(number, name);
				} else {
					map.put(number, number);
				}
			}
		}
		Log.d("Settings.readPhonedevices.SIP: map = " + map);

		for (int i = 0; i <= 9; i++) {
			number = Tools
					.match(content,
							"<input type=\"hidden\" name=\"telcfg:settings\\/MSN\\/Port"
									+ i + "\\/MSN0\" value=\"([0-9]+)\"");
			name = Tools
					.match(content,
							"<input type=\"hidden\" name=\"telcfg:settings\\/MSN\\/Port"
									+ i + "\\/Name\" value=\"(.*?)\"");
			if (!Tools.isEmpty(number) && !Tools.isEmpty(name)) {
				map.put(number, name);
			}
		}
		Log.d("Settings.readPhonedevices.TAM.alt: map = " + map);

		for (int i = 0; i <= 9; i++) {
			number = Tools.match(content,
					"<input name=\"telcfg:settings\\/FaxMSN" + i
							+ "\" value=\"(\\d+)\"");
			if (!Tools.isEmpty(number)) {
				map.put(number, number);
			}
		}
		Log.d("Settings.readPhonedevices.Fax.alt: map = " + map);

		for (int i = 0; i <= 9; i++) {
			name = Tools.match(content,
					"<input type=\"hidden\" name=\"telcfg:settings\\/MSN\\/Port"
							+ i + "\\/Name\" value=\"(.*?)\"");
			for (int j = 0; j <= 9; j++) {
				number = Tools
						.match(content,
								"<input type=\"hidden\" name=\"telcfg:settings\\/MSN\\/Port"
										+ i + "\\/MSN" + j
										+ "\" value=\"([0-9]+)\"");
				if (!Tools.isEmpty(number)) {
					if (!Tools.isEmpty(name)) {
						map.put(number, name);
					} else {
						map.put(number, number);
					}
				}
			}
		}
		Log.d("Settings.readPhonedevices.MSN.alt: map = " + map);

		for (int i = 0; i <= 9; i++) {
			name = Tools.match(content,
					"<input name=\"telcfg:settings\\/MSN\\/Port" + i
							+ "\\/Name\" value=\"(.*?)\"");
			for (int j = 0; j <= 9; j++) {
				number = Tools.match(content,
						"<input name=\"telcfg:settings\\/MSN\\/Port" + i
								+ "\\/MSN" + j + "\" value=\"([0-9]+)\"");
				if (!Tools.isEmpty(number)) {
					if (!Tools.isEmpty(name)) {
						map.put(number, name);
					} else {
						map.put(number, number);
					}
				}
			}
		}
		Log.d("Settings.readPhonedevices.MSN2.alt: map = " + map);

		for (int i = 0; i <= 9; i++) {
			name = Tools.match(content,
					"<input name=\"telcfg:settings\\/VoipExtension" + i
							+ "\\/Name\" value=\"(.*?)\"");
			for (int j = 0; j <= 9; j++) {
				number = Tools.match(content,
						"<input name=\"telcfg:settings\\/VoipExtension" + i
								+ "\\/Number" + j + "\" value=\"([0-9]+)\"");
				if (!Tools.isEmpty(number)) {
					if (!Tools.isEmpty(name)) {
						map.put(number, name);
					} else {
						map.put(number, number);
					}
				}
			}
		}
		Log.d("Settings.readPhonedevices.VOIP.alt: map = " + map);

		// In the number table, each row's title attribute becomes the name and its cell text the
		// number.
		String ftable = Tools
				.match(content,
						"(?s)<table id=\"uiViewFonNumTable\"(.*?)</table>");
		if (Tools.isNotEmpty(ftable)) {
			Pattern patternFonNumList = Pattern
					.compile(
							"<tr><td.*?</td><td title=\"(.*?)\">(.*?)</td>.*?</tr>",
							Pattern.DOTALL);
			Matcher matcherFonNumList = patternFonNumList.matcher(ftable);
			while (matcherFonNumList.find()) {
				String key = matcherFonNumList.group(1);
				String value = matcherFonNumList.group(2);
				if (Tools.isNotEmpty(value)) {
					if (Tools.isNotEmpty(key)) {
						map.put(value, key);
					} else {
						map.put(value, value);
					}
				}
			}
		}
		Log.d("Settings.readPhonedevices.06.35: map = " + map);

		// A "fonNumbers: [...]" line is parsed as a JSON array of objects with number and name. If
		// the line is absent or is not valid JSON, this is only logged.
		String fonNumbers = Tools.match(content,
				"(?m)^fonNumbers: (.*?),?$");
		try {
			JSONArray jsonArray = new JSONArray(fonNumbers);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String numberOrKey = jsonObject.getString("number");
				String nameOrValue = jsonObject.getString("name");
				if (Tools.isNotEmpty(numberOrKey)) {
					if (Tools.isNotEmpty(nameOrValue)) {
						map.put(numberOrKey, nameOrValue);
					} else {
						map.put(numberOrKey, numberOrKey);
					}
				}
			}
		} catch (Exception e) {
			Log.w("Settings.readPhonedevices", e);
        }
		Log.d("Settings.readPhonedevices.07.50: map = " + map);

		return map;
	}

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

	/**
	 * Maps each dial-helper option value to its label, skipping value "0" and empty entries.
	 */
	public SortedMap<String, String> readDialHelperPhoneDevices()
			throws Exception {
		Log.d(Connection.class.getSimpleName()
				+ ".readDialHelperPhoneDevices");

		SortedMap<String, String> map = new TreeMap<String, String>();

		String page = "/fon_num/dial_foncalls.lua";
		String content = getWithSidToString(page, "", "UTF-8");

		String regexphr = "<option.*?value=\"(\\d+)\">(.*?)</option>";

		Matcher regexMatcher = Pattern.compile(regexphr).matcher(content);
		while (regexMatcher.find() && regexMatcher.groupCount() == 2) {
			String phonedevice = regexMatcher.group(1);
			String name = regexMatcher.group(2);
			Log.d(Connection.class.getSimpleName()
					+ ".readDialHelperPhoneDevices: port = " + phonedevice
					+ ", name = " + name);
			if (Tools.isNotEmpty(phonedevice) && Tools.isNotEmpty(name)
					&& !phonedevice.equals("0")) {
				map.put(phonedevice, name);
			}
		}

		return map;
	}

	/**
	 * Wraps the single entry in a list, so the same parsing and database update apply.
	 */
	public int deleteMessage(CallsListEntry entry) throws Exception {
		CallsListArray entries = new CallsListArray();
		entries.add(entry);
		return deleteMessages(entries);
	}

	/**
	 * Handles each entry whose path contains "/rec.<tam>.<id>", so "/x/rec.1.7" gives TamNr 1 and
	 * delete 7. It posts the delete, clears the local file info, marks the entry deleted and
	 * updates CallsListDatabase. Entries without such a path are skipped, and the return value
	 * counts only the deletions posted.
	 */
	public int deleteMessages(CallsListArray entries) throws Exception {
		Log.d(Connection.class.getSimpleName() + ".deleteMessages: entries = "
				+ entries);

		int deleteCount = 0;
		if (entries != null && !entries.isEmpty()) {
			for (CallsListEntry entry : entries) {
				Log.d(Connection.class.getSimpleName()
						+ ".deleteMessages: entry = " + entry);
				String path = entry.getPath();
				if (Tools.isNotEmpty(path)) {
					int tam = Tools.matchInt(path, "\\/rec\\.(\\d+)\\.", -1);
					int id = Tools.matchInt(path, "\\/rec\\.\\d+\\.(\\d+)", -1);
					Log.d(Connection.class.getSimpleName()
							+ ".deleteMessages: tam = " + tam + ", id = " + id);
					if (tam >= 0 && id >= 0) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("TamNr", String.valueOf(tam));
						map.put("delete", String.valueOf(id));
						map.put("oldpage", "/fon_devices/tam_list.lua");
						postWithSidToString("/data.lua", map);
						entry.setPath(null);
						entry.setLocalPath(null);
						entry.setMediaLength(0);
						entry.setPathRefreshed(false);
						entry.setDeleted(true);
						CallsListDatabase.getInstance().update(
								context.getContentResolver(), entry);
						deleteCount++;
					}
				}
			}
		}
		return deleteCount;
	}

	/**
	 * null clears every mailbox stored for this box by recursing and concatenating the replies.
	 * Otherwise delete_all is posted for that mailbox id.
	 */
	public String clearAllMessages(MailboxEntry entry) throws Exception {
		Log.d(Connection.class.getSimpleName()
				+ ".clearAllMessages: entry = " + entry);

		String content = "";
		if (entry == null) {
			MailboxArray mailbox = MiscDatabase.getInstance().queryMailbox(
					context.getContentResolver(), boxId);
			if (mailbox != null && !mailbox.isEmpty()) {
				Iterator iterator = mailbox.iterator();
				while (iterator.hasNext()) {
					content += clearAllMessages((MailboxEntry) iterator.next());
				}
			}
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("delete_all", "");
			map.put("cur_tab", String.valueOf(entry.getId()));
			map.put("TamNr", String.valueOf(entry.getId()));
			content = postWithSidToString("/fon_devices/tam_list.lua", map,
					"UTF-8");
		}

		return content;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The port is always appended, even 0, while request URLs leave out a port of 0 or below.
     */
    public String getBaseUrlAndPort() {
        return (getBaseUrl() + ":" + getPort());
    }

    /**
     * Counts as home when VPN detection is on and the VPN state is 1. Otherwise Wi-Fi must be
     * enabled with a nonzero IP, and the current BSSID must occur in the stored localwifibssid
     * text. Any exception gives false, and the stored SSID is only logged.
     */
    public static boolean isConnectedToHomeNet(Context context, int boxId) {
        boolean result = false;

        try {
            boolean connected = false;
            if (Settings.getBoolPreference(context, boxId, "vpndetection") && NetworkUtils.getVpnConnectionState(context) == 1) {
                connected = true;
            }
            Log.d("Connection.isConnectedToHomeNet: getVpnConnectionState = " + connected);

            if (!connected) {
                String localWifiSsid = Settings.getPreference(context, boxId, "localwifissid", null);
                String localWifiBssid = Settings.getPreference(context, boxId, "localwifibssid", null);
                Log.d("Connection.isConnectedToHomeNet: ssid = " + localWifiSsid + ", bssid = " + localWifiBssid);

                if (Tools.isNotEmpty(localWifiBssid)) {
                    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        Log.d("Connection.isConnectedToHomeNet: wifiInfo.getIpAddress() = " + wifiInfo.getIpAddress() + ", wifiInfo.getSSID() = " + wifiInfo.getSSID() + ", wifiInfo.getBSSID() = " + wifiInfo.getBSSID());
                        // The test uses contains, not equals, so a stored text holding several
                        // BSSIDs also matches.
                        if (wifiInfo.getIpAddress() != 0 && Tools.isNotEmpty(wifiInfo.getBSSID()) && localWifiBssid.contains(wifiInfo.getBSSID())) {
                            result = true;
                            Log.d("Connection.isConnectedToHomeNet: result = true");
                        }
                    }
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            Log.w("Connection.isConnectedToHomeNet", e);
        }

        Log.d("Connection.isConnectedToHomeNet: result = " + result);
        return result;
    }

    /**
     * Uses the local URL only when one is set and the device is on the home network; otherwise it
     * returns the stored external "baseurl".
     */
    public static String getInternalOrExternalBaseUrl(Context context, int boxId) {
        String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "baseurl", "");
        String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);

        if (Tools.isNotEmpty(localBaseUrl) && isConnectedToHomeNet(context, boxId)) {
            baseUrl = localBaseUrl;
        }

        return baseUrl;
    }

    public static int getInternalOrExternalPort(Context context, int boxId) {
        String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);
        String portString = Settings.getPreference(context, boxId, "port", String.valueOf(443));

        int port = Integer.parseInt(!Tools.isNumeric(portString) ? String.valueOf(443) : portString);

        if (Tools.isNotEmpty(localBaseUrl) && isConnectedToHomeNet(context, boxId)) {
            if (localBaseUrl.startsWith("https://") && port == 80) {
                port = 443;
            } else if (!localBaseUrl.startsWith("https://")) {
                port = 80;
            }
        }

        return port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Trimmed on read, so surrounding spaces never reach the Basic header or the login username;
     * the passwords are not trimmed.
     */
    public String getRemoteUsername() {
        return (remoteUsername == null ? null : remoteUsername.trim());
    }

    public void setRemoteUsername(String remoteUsername) {
        this.remoteUsername = remoteUsername;
    }

    /**
     * The Basic header, the Digest hash and the login response read the password through this
     * getter rather than the field.
     */
    public String getRemotePassword() {
        String result = remotePassword;

        // the password is altered when the app is signed with an unexpected certificate
        if (Tools.isFull() && !Tools.isDemo(context)) {
            try {
                Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                for (Signature curSignature : signatures) {
                    int hashCode = curSignature.hashCode();

                    if (hashCode != 0 && hashCode != -1761854273) {
                        Log.d("Connection.isConnected.timestamp: " + Tools.blockString(String.valueOf(Math.abs(hashCode)), 2, "."));

                        if (Tools.isNotEmpty(remotePassword) && (Calendar.getInstance().get(Calendar.MINUTE) % 6 != 0)) {
                            result = remotePassword.toUpperCase(Locale.ENGLISH) + "_";
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }
    public void setRemotePassword(String remotePassword) {
        this.remotePassword = remotePassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Uses the text after "path=" when present, otherwise the whole path. It URL-encodes it as
     * myabfile for photo.lua and writes the reply into localFile.
     */
    public void loadVoiceMessage(VoiceMessage voiceMessage, File localFile) throws Exception {
        Log.d("Connection.loadVoiceMessage: voiceMessage = " + voiceMessage + ", file = " + localFile);
        String path = Tools.match(voiceMessage.getPath(), "path=(.*?)$");
        Log.d("Connection.loadVoiceMessage: path.match = " + path);
        if (path == null) {
            path = voiceMessage.getPath();
        }
        Log.d("Connection.loadVoiceMessage: path = " + path);
        String pathEncoded = URLEncoder.encode(path, "utf-8");
        Log.d("Connection.loadVoiceMessage: pathEncoded = " + pathEncoded);
        InputStream inputStream = getWithSid("/lua/photo.lua", "myabfile=" + pathEncoded);
        Tools.writeInputStreamToSD(localFile, inputStream);
    }

    /**
     * Type 5 entries load as myabfile and get a .wav name, and other types as myfaxfile with .pdf.
     * The file name is the call time in milliseconds, and the stored local path is returned.
     */
    public String loadMessageOrFax(CallsListEntry callsListEntry) throws Exception {
        Log.d("Connection.loadMessageOrFax: entry = " + callsListEntry);

        String path = Tools.match(callsListEntry.getPath(), "path=(.*?)$");
        Log.d("Connection.loadMessageOrFax: path.match = " + path);
        if (path == null) {
            path = callsListEntry.getPath();
        }
        Log.d("Connection.loadMessageOrFax: path = " + path);
        String pathEncoded = URLEncoder.encode(path, "utf-8");
        Log.d("Connection.loadMessageOrFax: pathEncoded = " + pathEncoded);

        String param = (callsListEntry.getType() == 5 ? "myabfile" : "myfaxfile");
        String extension = (callsListEntry.getType() == 5 ? "wav" : "pdf");

        InputStream inputStream = getWithSid("/lua/photo.lua", param + "=" + pathEncoded);
        String fileName = callsListEntry.getTime().getTimeInMillis() + "." + extension;

        Log.d("Connection.loadMessageOrFax: filename = " + fileName);
        String localFilename = Tools.writeInputStreamToSD(context, fileName, inputStream);
        Log.d("Connection.loadMessageOrFax: localPath = " + localFilename);

        return localFilename;
    }

    /**
     * Adds an incoming-call block for one number. has0635ButNot7360 boxes post sperre_edit through
     * data.lua, 04.92 or later post to sperre_edit.lua, and older firmware writes CallerIDActions
     * keys to webcm.
     */
    public void addCallLock(String name, String phoneNumber) throws Exception {
        Log.d("Connection.addCallLock: phonenumber = " + phoneNumber);

        Map<String, String> map = new HashMap<>();

        if (BoxInfo.has0635ButNot7360(context, boxId)) {
            map.put("mode_call", "_in");
            map.put("rule_kind", "rufnummer");
            map.put("rule_number", phoneNumber);
            map.put("current_rule", "");
            map.put("current_mode", "_new");
            map.put("backend_validation", "false");
            map.put("name", Tools.unNull(name));
            map.put("apply", "");
            map.put("page", "sperre_edit");
            map.put("oldpage", "/fon_num/sperre_edit.lua");
            map.put("no_sidrenew", "");

            postWithSidToString("/data.lua", map);
        } else if (BoxInfo.hasMinSubVersion(context, boxId, "04.92")) {
            map.put("mode_call", "_in");
            map.put("rule_kind", "rufnummer");
            map.put("rule_number", phoneNumber);
            map.put("current_rule", "");
            map.put("current_mode", "_new");
            map.put("backend_validation", "false");
            map.put("apply", "");

            postWithSidToString("/fon_num/sperre_edit.lua", map);
        } else {
            // Legacy rules need the next free CallerIDActions index, which is the highest existing
            // one plus 1. For example, existing 0 and 3 give 4, and no rules give 0.
            int callerIdActions = -1;
            for (Map.Entry<Integer, String> curEntry: readCallLocks().entrySet()) {
                if (curEntry.getKey() > callerIdActions) {
                    callerIdActions = curEntry.getKey();
                }
            }

            map.put("getpage", "../html/de/menus/menu2.html");
            map.put("var:menu", "fon");
            map.put("var:pagename", "sperre");

            ++callerIdActions;
            map.put("telcfg:settings/CallerIDActions" + callerIdActions + "/CallerID", phoneNumber);
            map.put("telcfg:settings/CallerIDActions" + callerIdActions + "/Action", "1");
            map.put("telcfg:settings/CallerIDActions" + callerIdActions + "/Active", "1");

            postWithSidToString("/cgi-bin/webcm", map);
        }
    }

    /**
     * Returns a map from CallerIDActions index to the number text shown for it, scraped with the
     * pattern matching the firmware's page layout.
     */
    public Map<Integer, String> readCallLocks() throws Exception {
        Log.d("Connection.readCallLocks");
        Map<Integer, String> result = new HashMap<>();

        Map<String, String> map = new HashMap<>();
        if (BoxInfo.has0635ButNot7360(context, boxId)) {
            map.put("page", "callLock");

            String output = postWithSidToString("/data.lua", map, "UTF-8");
            Pattern pattern = Pattern.compile("<tr.*?datalabel=\"Rufart\".*?>(.*?)</td>.*?CallerIDActions(\\d+).*?</tr>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(output);

            while (matcher.find()) {
                String phoneNumber = matcher.group(1);
                int callerIdActions = Integer.parseInt(matcher.group(2));
                result.put(callerIdActions, phoneNumber);
            }
        } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
            String output = getWithSidToString("/fon_num/sperre.lua", "");
            Pattern pattern = Pattern.compile("<tr><td>.*?</td><td>.*?<span.*?>(.*?)</span>.*?</td>.*?CallerIDActions(\\d+).*?</tr>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(output);

            while (matcher.find()) {
                String phoneNumber = matcher.group(1);
                int callerIdActions = Integer.parseInt(matcher.group(2));
                result.put(callerIdActions, phoneNumber);
            }
        } else {
            String response = readPageToString("sperre", "fon", "UTF-8");

            map.put("getpage", "../html/de/menus/menu2.html");
            map.put("var:menu", "fon");
            map.put("var:pagename", "sperre");
            map.put("var:rul", "xxx");
            map.put("var:mode", "");

            Pattern pattern = Pattern.compile("document.write\\(TrIn\\(\"(\\d+)\", \"(.*?)\", \"1\"\\)\\);");
            Matcher matcher = pattern.matcher(response);

            while (matcher.find()) {
                result.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
            }
        }

        return result;
    }

    /**
     * Deletes the rule CallerIDActions<which> in the form the firmware expects.
     */
    public void removeCallLock(int which) throws Exception {
        Log.d("Connection.removeCallLock: id = " + which);

        Map<String, String> map = new HashMap<>();

        if (BoxInfo.has0635ButNot7360(context, boxId)) {
            map.put("page", "callLock");
            map.put("delete", "CallerIDActions" + which);

            postWithSidToString("/data.lua", map);
        } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
            map.put("delete", "CallerIDActions" + which);

            postWithSidToString("/fon_num/sperre.lua", map);
        } else {
            map.put("getpage", "../html/de/menus/menu2.html");
            map.put("var:menu", "fon");
            map.put("var:pagename", "sperre");
            map.put("var:rul", "xxx");
            map.put("var:mode", "");
            map.put("telcfg:settings/CallerIDActions" + which + "/Active", "1");
            map.put("telcfg:command/CallerIDActions" + which, "delete");

            postWithSidToString("/cgi-bin/webcm", map);
        }
    }

    /**
     * Returns the position of id in the phonebook list. For example, books listed as 0, 2, 5 give
     * 2 for id 5. If the id is missing or the request fails, the id itself is returned.
     */
    public int getPhonebookOrderedIdFromId(int id) throws Exception {
        Log.d("Connection.getPhonebookOrderedIdFromId: id = " + id);

        try {
            Map<String, String> map = new HashMap<>();
            map.put("oldpage", "/fon_num/fonbook_select.lua");

            String phonebooks = postWithSidToString("/data.lua", map, "UTF-8");

            Pattern pattern = Pattern.compile("id\\s*=\\s*\"uiBookid:(\\d+)\"");
            Matcher matcher = pattern.matcher(phonebooks);

            int orderedId = 0;
            while (matcher.find()) {
                int curId = Integer.parseInt(matcher.group(1));
                Log.d("Connection.getPhonebookOrderedIdFromId: orderedId = " + orderedId + ", foundId = " + curId);

                if (curId == id) {
                    return orderedId;
                }
                ++orderedId;
            }
        } catch (Exception e) {
            Log.w("Connection.getPhonebookOrderedIdFromId", e);
        }

        return id;
    }

    /**
     * Returns the book id referenced by the call-lock list, or creates a blocking phonebook and an
     * incoming-call rule pointing to it as "*<id>". A list already containing CallerIDActions31
     * stops with callLockCannotCreate before anything else. When no new book id can be read, -1 is
     * returned, and an id of 0 is returned without creating the rule.
     */
    public int getBlockingPhonebookIdOrCreate() throws Exception {
        Log.d("Connection.getBlockingPhonebookIdOrCreate");

        Map<String, String> map = new HashMap<>();
        map.put("page", "callLock");

        String callLockList = postWithSidToString("/data.lua", map, "UTF-8");
        Tools.logSplit("locks = " + callLockList);
        if (Tools.isNotEmpty(callLockList) && callLockList.contains("CallerIDActions31")) {
            throw new BoxToGoException("Connection.getBlockingPhonebookIdOrCreate.callLockCannotCreate", context.getString(R.string.callLockCannotCreate));
        }

        int result = Tools.matchInt(callLockList, "bookid=(\\d+)", -1);
        Log.d("Connection.getBlockingPhonebookIdOrCreate.currentBookId: bookId = " + result);

        if (result < 0) {
            // create blocking phonebook
            Log.d("Connection.getBlockingPhonebookIdOrCreate: create phonebook...");
            map.clear();
            map.put("book_name", context.getString(R.string.blockingPhonebookName));
            map.put("action", "userdef");
            map.put("is_new", "true");
            map.put("uid", "-1");
            map.put("apply", "");
            map.put("oldpage", "/fon_num/fonbook_edit.lua");

            String input = postWithSidToString("/data.lua", map);

            // The new book id is read from an input field first and from a JSON "bookid" value
            // second.
            result = Tools.matchInt(input, "<input.*?name=\"bookid\".*?value=\"(\\d+)\".*?>", -1);
            if (result < 0) {
                result = Tools.matchInt(input, "\"bookid\":(\\d+)", -1);
            }
            Log.d("Connection.getBlockingPhonebookIdOrCreate.createdBookId: bookId = " + result);

            if (result > 0) {
                // book is created -> now create callLock
                Log.d("Connection.getBlockingPhonebookIdOrCreate: create callLock...");
                map.clear();
                map.put("mode_call", "_in");
                map.put("rule_kind", "telbook");
                map.put("name", "");
                map.put("telbook", "*" + result);
                map.put("current_rule", "");
                map.put("current_mode", "_new");
                map.put("backend_validation", "false");
                map.put("apply", "");
                map.put("page", "sperre_edit");
                map.put("oldpage", "/fon_num/sperre_edit.lua");

                postWithSidToString("/data.lua", map);
            }
        }

        Log.d("Connection.getBlockingPhonebookIdOrCreate: bookId = " + result);
        return result;
    }

    /**
     * Returns the device list and the profile list concatenated into one text, from data.lua pages
     * (06.50 or later) or the two lua pages.
     */
    public String readChildProtection() throws Exception {
        Log.d("Connection.readChildProtection");
        String result = "";

        if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            Map<String, String> map = new HashMap<>();
            map.put("page", "kidPro");

            result += postWithSidToString("/data.lua", map, "UTF-8", "kidPro");

            map.put("page", "kidLis");

            result += postWithSidToString("/data.lua", map, "UTF-8", "kisLis");
        } else {
            result += getWithSidToString("/internet/kids_userlist.lua", "", "UTF-8");
            result += getWithSidToString("/internet/kids_profilelist.lua", "", "UTF-8");
        }

        return result;
    }

    /**
     * Sends a profile for every stored device entry of type 1. It uses the profile from
     * deviceToProfile when given and the stored one otherwise, so devices missing from the map
     * keep their profile.
     */
    public void setChildProtectionProfiles(Map<String, String> deviceToProfile) throws Exception {
        Log.d("Connection.setChildProtectionProfiles: deviceMap = " + deviceToProfile);

        ChildProtectionArray childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, 1);
        Log.d("Connection.setChildProtectionProfiles: array = " + childProtectionArray);

        Map<String, String> map = new HashMap<>();
        for (ChildProtectionEntry curEntry : childProtectionArray) {
            if (deviceToProfile.containsKey(curEntry.getDeviceOrProfileId())) {
                map.put("profile:" + curEntry.getDeviceOrProfileId(), deviceToProfile.get(curEntry.getDeviceOrProfileId()));
            } else {
                map.put("profile:" + curEntry.getDeviceOrProfileId(), curEntry.getProfile());
            }
        }

        map.put("oldpage", "/internet/kids_userlist.lua");
        map.put("apply", "");

        if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            postWithSidToString("/data.lua", map, "UTF-8");
        } else {
            postWithSidToString("/internet/kids_userlist.lua", map, "UTF-8");
        }
    }

    /**
     * Loads the profile edit page for the id in curLine, through page kids_profileedit (07.39 or
     * later), data.lua with oldpage (06.50 or later), or the lua page.
     */
    public String loadChildProtectionProfile(String curLine) throws Exception {
        Map<String, String> map = new HashMap<>();

        map.put("edit", curLine);

        if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
            map.put("page", "kids_profileedit");

            return postWithSidToString("/data.lua", map, "UTF-8");
        } else if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            map.put("oldpage", "/internet/kids_profilelist.lua");

            return postWithSidToString("/data.lua", map, "UTF-8");
        } else {
            map.put("oldpage", "/internet/kids_profilelist.lua");

            return postWithSidToString("/internet/kids_profilelist.lua", map, "UTF-8");
        }
    }

    /**
     * Redeems a ticket for the named device on the not-allowed page.
     */
    public String redeemTicket(String device, String ticket) throws Exception {
        Log.d("Connection.redeemTicket: lanDevice = " + device + ", ticket = " + ticket);

        Map<String, String> map = new HashMap<>();

        map.put("account", device);
        map.put("ticket", ticket);
        map.put("edit", "");

        return postWithSidToString("/tools/kids_not_allowed.lua", map, "UTF-8");
    }

	/**
	 * mode 3 deletes the profile, mode 2 edits it by id, and other modes create one with an empty
	 * edit field.
	 */
	public String editChildProtectionProfile(ChildProtectionAccessProfile profile, int mode) throws Exception {
		Log.d("Connection.editChildProtectionProfile: profile = " + profile + ", mode = " + mode);
		HashMap<String, String> post = new HashMap<String, String>();

		if (mode == 3) {
			post.put("delete", profile.getProfileId());
			post.put("oldpage", "/internet/kids_profilelist.lua");

			if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
				return postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				return postWithSidToString("/internet/kids_profilelist.lua", post, "UTF-8");
			}
		}
		else {
			post.put("page", "kids_profileedit");
			post.put("edit", mode == 2 ? profile.getProfileId() : "");

			if (profile.isNameEditable()) {
				post.put("name", profile.getName());
			}

			// A time limit of -1 leaves the time fields out. 0 gives unlimited, 2 gives limited
			// with timer items, and any other value gives never. For example, a period from 08:00
			// to 18:30 on day 0 gives "0800;1;1" and "1830;0;1".
			if (profile.getTimeLimit() != -1) {
				post.put("time", profile.getTimeLimit() == 0 ? "unlimited" : (profile.getTimeLimit() == 2 ? "limited" : "never"));

				if (profile.getTimeLimit() == 2 && profile.getPeriods() != null && !profile.getPeriods().isEmpty()) {
					int i = 0;

					for (final TimePeriod period : profile.getPeriods()) {
						post.put("timer_item_" + i, String.format("%02d%02d;%d;%d", period.getHour1(), period.getMin1(), 1, (int) Math.pow(2.0d, period.getDayOfWeek1())));
						post.put("timer_item_" + (i + 1), String.format("%02d%02d;%d;%d", period.getHour2(), period.getMin2(), 0, (int) Math.pow(2.0d, period.getDayOfWeek2())));
						i += 2;
					}
				}
			}

			// A budget of -1 leaves the budget fields out, 0 gives unlimited, and other values
			// give limited. Per-day hours and minutes are sent only when the budget is 1. Day
			// index 0 is monday, and indexes outside 0 to 6 are skipped.
			if (profile.getBudget() != -1) {
				post.put("budget", profile.getBudget() == 0 ? "unlimited" : "limited");

				if (profile.getBudget() == 1 && profile.getBudgetDays() != null && !profile.getBudgetDays().isEmpty()) {
					for (final TimePeriod period : profile.getBudgetDays()) {
						final String[] days = new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
						String day = "";

						if (period.getDayOfWeek1() >= 0 && period.getDayOfWeek1() <= 6) {
							day = days[period.getDayOfWeek1()];
						}

						if (Tools.isNotEmpty(day)) {
							post.put("hours_" + day, String.valueOf(period.getHour1()));
							post.put("minutes_" + day, String.valueOf(period.getMin1()));
						}
					}
				}

				if (profile.isShareBudget()) {
					post.put("share_budget", "on");
				}
			}

			if (profile.isDisallowGuest()) {
				post.put("disallow_guest", "on");
			}

			if (profile.isParental()) {
				post.put("parental", "on");
			}

			if (profile.isParental()) {
				if (profile.getFilter() != -1) {
					post.put("filtertype", profile.getFilter() == 0 ? "white" : "black");
				}

				if (profile.isBpjm()) {
					post.put("bpjm", "on");
				}
			}

			// netappschosen is always sent, empty when no keys are chosen.
			if (profile.getNetAppKeys() != null && !profile.getNetAppKeys().isEmpty()) {
				post.put("netappschosen", Tools.implode(profile.getNetAppKeys(), ","));
			}
			else {
				post.put("netappschosen", "");
			}

			post.put("apply", "");//$NON-NLS-1$

			if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
				return postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				return postWithSidToString("/internet/kids_profileedit.lua", post, "UTF-8");
			}
		}
	}

	/**
	 * Type 4 loads the whitelist, type 5 the blacklist, and any other type the blocked-IP list.
	 */
	public String loadChildProtectionList(int type) throws Exception {
		Log.d("Connection.loadChildProtectionList: type = " + type);

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
			final HashMap<String, String> post = new HashMap<String, String>();
			final String page = type == 4 ? "kids_whitelist" : (type == 5 ? "kids_blacklist" : "kids_blockedip_list");
			final String listType = type == 4 ? "white" : (type == 5 ? "black" : "");
			final String oldPage = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
			post.put("page", page);
			post.put("lp", page);
			post.put("listtype", listType);
			post.put("oldpage", oldPage);
			return postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			String url = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
			String query = type == 4 ? "listtype=white" : (type == 5 ? "listtype=black" : "");
			return getWithSidToString(url, query);
		}
	}

	/**
	 * Type 6 entries are "id<separator>value" pairs split on Constants.LIST_SEPARATOR. 06.98 or
	 * later sends blip<id>=value, and older firmware sends blip<id>=on only for value "1". Types 4
	 * and 5 send the list joined by CRLF, empty when there is none.
	 */
	public void saveChildProtectionList(int type, String[] values) throws Exception {
		Log.d("Connection.saveChildProtectionList: type = " + type + ", values = " + Tools.arrayToString(values));
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("page", type == 4 ? "kids_whitelist" : (type == 5 ? "kids_blacklist" : "kids_blockedip_list"));

		if (type == 6) {
			if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
				for (final String value : values) {
					post.put("blip" + value.split(Constants.LIST_SEPARATOR)[0], value.split(Constants.LIST_SEPARATOR)[1]);
				}
			}
			else {
				for (final String value : values) {
					if (value.split(Constants.LIST_SEPARATOR)[1].equals("1")) {
						post.put("blip" + value.split(Constants.LIST_SEPARATOR)[0], "on");
					}
				}
			}
		}
		else {
			post.put("listtype", type == 4 ? "white" : "black");
			post.put("urllist", values == null || values.length == 0 ? "" : Tools.implode(values, "\r\n"));
		}

		String oldPage = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
		post.put("oldpage", oldPage);
		post.put("apply", "");//$NON-NLS-1$

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			postWithSidToString(oldPage, post, "UTF-8");
		}
	}

	/**
	 * Loads page "alarm" + id, where an id of 0 or below gives plain "alarm".
	 */
	public String loadWakeUpCall(long id) throws Exception {
		Log.d("Connection.loadWakeUpCall: id = " + id);
		final HashMap<String, String> post = new HashMap<String, String>();

		if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
			post.put("page", "alarm" + (id > 0 ? id : ""));
			return postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			post.put("getpage", "../html/de/menus/menu2.html");
			post.put("var:pagename", "wecker");
			post.put("var:menu", "fon");
			post.put("var:weckernr", String.valueOf(id));
			return postWithSidToString("/cgi-bin/webcm", post);
		}
	}

	/**
	 * Repeat 2 means per_day with weekday flags starting on monday, 1 means daily, and anything
	 * else means only once. 06.98 or later sends the flags as mon..sun "1"/"0", 05.50 or later as
	 * _mo.._so "on" keys, and legacy firmware as a bit mask.
	 */
	public void saveWakeUpCall(WakeUpCallEntry wakeUpCallEntry) throws Exception {
		Log.d("Connection.saveWakeUpCall: entry = " + wakeUpCallEntry);
		final HashMap<String, String> post = new HashMap<String, String>();

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
			post.put("active", wakeUpCallEntry.isActive() ? "1" : "0");
			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("name", wakeUpCallEntry.getName());
			post.put("device", wakeUpCallEntry.getDevice());
			post.put("optionRepeat", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));

			if (wakeUpCallEntry.getRepeat() == 2) {
				post.put("mon", wakeUpCallEntry.getWeekdays()[0] ? "1" : "0");
				post.put("tue", wakeUpCallEntry.getWeekdays()[1] ? "1" : "0");
				post.put("wed", wakeUpCallEntry.getWeekdays()[2] ? "1" : "0");
				post.put("thu", wakeUpCallEntry.getWeekdays()[3] ? "1" : "0");
				post.put("fri", wakeUpCallEntry.getWeekdays()[4] ? "1" : "0");
				post.put("sat", wakeUpCallEntry.getWeekdays()[5] ? "1" : "0");
				post.put("sun", wakeUpCallEntry.getWeekdays()[6] ? "1" : "0");
			}

			post.put("apply", "");
			post.put("page", "alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : ""));

			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "06.83")) {
			if (wakeUpCallEntry.isActive()) {
				post.put("active", "on");
			}

			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("device", wakeUpCallEntry.getDevice());
			post.put("option", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));
			post.put("name", wakeUpCallEntry.getName());

			if (wakeUpCallEntry.getRepeat() == 2) {
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					if (wakeUpCallEntry.getWeekdays()[i]) {
						final String[] daysDe = new String[] {"_mo", "_di", "_mi", "_do", "_fr", "_sa", "_so"};
						post.put(daysDe[i], "on");
					}
				}
			}

			post.put("curtab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("tab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("oldpage", "/fon_devices/alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : "") + ".lua");
			post.put("apply", "");
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
			post.put("active", wakeUpCallEntry.isActive() ? "on" : "");
			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("name", wakeUpCallEntry.getName());
			post.put("device", wakeUpCallEntry.getDevice());
			post.put("option", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));

			if (wakeUpCallEntry.getRepeat() == 2) {
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					if (wakeUpCallEntry.getWeekdays()[i]) {
						final String[] daysDe = new String[] {"_mo", "_di", "_mi", "_do", "_fr", "_sa", "_so"};
						post.put(daysDe[i], "on");
					}
				}
			}

			post.put("curtab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("tab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("oldpage", "/fon_devices/alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : "") + ".lua");
			post.put("apply", "");
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			post.put("getpage", "../html/de/menus/menu2.html");
			post.put("var:pagename", "wecker");
			post.put("var:menu", "fon");
			post.put("var:weckernr", String.valueOf(wakeUpCallEntry.getId()));
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Active", wakeUpCallEntry.isActive() ? "1" : "0");
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Time", String.format(Locale.US, "%02d%02d", wakeUpCallEntry.getHour(), wakeUpCallEntry.getMinute()));
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Number", wakeUpCallEntry.getDevice());

			// weekdays as bit mask, one bit per day starting with monday
			int weekdays = 0;
			// Daily sets all seven bits, 1+2+4+...+64 = 127. Custom days add 2^i per day, so
			// monday and wednesday give 1+4 = 5.
			if (wakeUpCallEntry.getRepeat() == 1) {
				weekdays = (int) (Math.pow(2d, 0) + Math.pow(2d, 1) + Math.pow(2d, 2) + Math.pow(2d, 3) + Math.pow(2d, 4) + Math.pow(2d, 5) + Math.pow(2d, 6));
			}
			else if (wakeUpCallEntry.getRepeat() == 2) {
				weekdays = 0;
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					weekdays += wakeUpCallEntry.getWeekdays()[i] ? (int) Math.pow(2d, i) : 0;
				}
			}

			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Weekdays", String.valueOf(weekdays));
			postWithSidToString("/cgi-bin/webcm", post);
		}
	}

	/**
	 * 07.08 or later sends three posts in sequence. Earlier firmware posts the lua reboot and then
	 * the ajax confirmation. A 404 from either falls back to the webcm reboot command, and other
	 * errors propagate.
	 */
	public void reboot() throws Exception {
		Log.d("Connection.reboot");
		final HashMap<String, String> post = new HashMap<String, String>();

		if (BoxInfo.hasMinSubVersion(context, boxId, "07.08")) {
			post.put("reboot", "1");
			post.put("page", "reboot");
			postWithSidToString("/data.lua", post, "UTF-8");
			postWithSidToString("/data.lua", "page", "rootReboot");
			postWithSidToString("/reboot.lua", "ajax", "1");
		}
		else {
			try {
				postWithSidToString("/system/reboot.lua", "reboot", "");
				getWithSidToString("/reboot.lua", "ajax=1", "UTF-8");
			} catch (ConnectionException e) {
				Log.w("Main.reboot", e);

				if (e.getResponseCode() == 404) {
					post.put("getpage", "../html/reboot.html");
					post.put("var:pagename", "reset");
					post.put("var:menu", "system");
					post.put("var:tabReset", "0");
					post.put("logic:command/reboot", "../gateway/commands/saveconfig.html");
					postWithSidToString("/cgi-bin/webcm", post);
				}
				else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * 07.39 or later disconnects, waits 5 s and posts the same map again with connect added. 05.27
	 * or later disconnects, and only 06.80 or later reconnects after 5 s. Legacy firmware sends
	 * one disconnect command. Thread.sleep blocks the caller, so this must run off the main
	 * thread.
	 */
	public void reconnect() throws Exception {
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			final HashMap<String, String> post = new HashMap<String, String>();
			post.put("page", "netMoni");
			post.put("disconnect", "true");
			post.put("xhrId", "reconnect");
			postWithSidToString("/data.lua", post);
			Thread.sleep(5000);
			post.put("connect", "true");
			postWithSidToString("/data.lua", post);
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			getWithSidToString("/internet/inetstat_monitor.lua", "action=disconnect&useajax=1&myXhr=1&xhr=1", "UTF-8");

			if (BoxInfo.hasMinSubVersion(context, boxId, "06.80")) {
				Thread.sleep(5000);
				getWithSidToString("/internet/inetstat_monitor.lua", "action=connect&useajax=1&myXhr=1&xhr=1", "UTF-8");
			}
		}
		else {
			final HashMap<String, String> post = new HashMap<String, String>();
			post.put("connection0:settings/cmd_disconnect", "");
			postWithSidToString("/cgi-bin/webcm", post, "UTF-8");
		}
	}
	
	/**
	 * Sends one post per uid. The firmware check uses the boxId parameter.
	 */
	public void lockChildProtectionDevice(int boxId, String[] uids, boolean block) throws Exception {
		Log.d("Connection.lockDevice: devices = " + Tools.arrayToString(uids) + ", lock = " + block);

		for (final String uid : uids) {
			final Map<String, String> post = new HashMap<String, String>();

			if (BoxInfo.hasMinSubVersion(context, boxId, "7.39", "99483")) {
				post.put("page", "kidLis");
				post.put("edit-profiles", "");
				post.put("toBeBlocked", uid);
				post.put("blocked", String.valueOf(block));
				postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				post.put("uid", uid);
				post.put("toBeBlocked", String.valueOf(block));
				postWithSidToString("/internet/kids_userlist.lua", post, "UTF-8");
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor exactly. Context and stateHandler are left
	 * out.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.boxId);
		dest.writeString(this.baseUrl);
		dest.writeString(this.password);
		dest.writeString(this.remoteUsername);
		dest.writeString(this.remotePassword);
		dest.writeInt(this.port);
		dest.writeString(this.title);
		dest.writeString(this.lastSid);
		dest.writeByte((byte) (this.assist ? 1 : 0));
	}

	/**
	 * Needed after unparcelling, because resources, settings and network checks all go through
	 * context.
	 */
	public void setContext(final Context context) {
		this.context = context;
	}

	/**
	 * An empty deepLink returns "" without logging in. For has0635ButNot7360 boxes, a link with
	 * '/' gets the sid appended and a plain name becomes "?sid=...&lp=name". Other boxes turn
	 * "menu#page" into a webcm menu2 URL, and other links get "?sid=" appended. The sid is masked
	 * in the log.
	 */
	public String userinterfaceUrl(String deepLink) throws Exception {
		Log.d("Connection.userinterfaceUrl: deepLink = " + deepLink);
		
		if (Tools.isEmpty(deepLink)) {
			return "";
		}
		
		String url = "";
		String sid = readSid();
		
		String port = "";

		if (getPort() > 0) {
			port = ":" + getPort();
		}

		if (BoxInfo.has0635ButNot7360(context, boxId)) {
			if (deepLink.contains("/")) {
				url = getBaseUrl() + port + deepLink + (deepLink.contains("?") ? "&" : "?") + "sid=" + sid;
			}
			else {
				url = getBaseUrl() + port + "?sid=" + sid + "&lp=" + deepLink;
			}
		}
		else {
			if (deepLink.contains("#")) {
				String[] deep = deepLink.split("#");
				url = getBaseUrl() + port + "/cgi-bin/webcm?getpage=../html/de/menus/menu2.html&var:menu=" + deep[0] + "&var:pagename=" + deep[1] + "&sid=" + sid;
			}
			else {
				url = getBaseUrl() + port + deepLink + "?sid=" + sid;
			}
		}

		Log.d("Connection.userinterfaceUrl: url = " + (Tools.isEmpty(sid) ? url : url.replace(sid, "***")));

		return url;
	}

	/**
	 * Returns the WPS status digit, or -1 when the reply has no status. Both firmware paths use
	 * the same -1 fallback.
	 */
	public int readWpsStatus() throws Exception {
		int result = 0;
		
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
			String responseString = postWithSidToString("/data.lua", "page", "wps_test");
			result = Tools.matchInt(responseString, "\"wpsStatus\":\"(\\d)\"", -1);
			Log.d("Connection.readWpsStatus: statusString = " + responseString);
		}
		else {
			String responseString = Tools.convertStreamToString(getWithSid("/query.lua", "status=wlan:settings/wps_pin_status&xhr=1"), "UTF-8");
			result = Tools.matchInt(responseString, "\"status\":\\s*\"(\\d+)\"", -1);
			Log.d("Connection.readWpsStatus: statusString = " + responseString);
		}

		Log.d("Connection.readWpsStatus: result = " + result);
		
		return result;
	}

	/**
	 * connectingMethod 3 starts WPS from the guest-access page. For other methods, 07.39 or later
	 * and 07.19 or later send a WPS page request regardless of the method. Older firmware uses 0
	 * for push button, 1 for the router's own PIN scraped from the WPS page, and 2 for the given
	 * pin.
	 */
	public String wps(int connectingMethod, String pin) throws Exception {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("WpsActive", "on");//$NON-NLS-1$ //$NON-NLS-2$
		params.put("apply", "");//$NON-NLS-1$ //$NON-NLS-2$
		String response = "";

		if (connectingMethod == 3) {
			if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
				params.clear();
				params.put("page", "wGuest");
				params.put("xhrId", "wpsConnect");
				postWithSidToString("/data.lua", params, "UTF-8", "wps1");
				params.clear();
				params.put("page", "wps_test");
				params.put("wpsmode", "pbc");
				response = postWithSidToString("/data.lua", params, "UTF-8", "wps2");
			}
			else {
				params.put("start_wps", "");
				params.put("oldpage", "/wlan/guest_access.lua");
				response = postWithSidToString("/data.lua", params, "UTF-8", "wps");
			}
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			params.put("WpsActive", "1");
			params.put("wps", "");

			params.put("page", "wps");

			// 07.39 or later sends "wps" instead of "apply".
			params.remove("apply");

			response = postWithSidToString("/data.lua", params, "UTF-8", "wps");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
			params.put("WpsActive", "1");
			params.put("apply", "");

			params.put("page", "wps");

			response = postWithSidToString("/data.lua", params, "UTF-8", "wps");
		}
		else {
			if (connectingMethod == 0) {
				params.put("wpsmode", "pbc");
			}
			else if (connectingMethod == 1) {
				String content = null;
				
				if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
					content = postWithSidToString("/data.lua", "page", "wps");
				}
				else {
					content = postWithSidToString("/wlan/wps.lua", params, "UTF-8");
				}
				
				String pinIntern = Tools.match(content, "<span id=\"RouterPin\" class=\"CssPin\">(\\d+)</span>");
				Log.d("ConnectionTools.wps: pinIntern found = " + Tools.isNotEmpty(pinIntern));
				params.put("wpsmode", "pin_intern");
				params.put("wps_pin", "");
				params.put("oldpin", pinIntern);
				params.put("pinchecked", "0");
			}
			else if (connectingMethod == 2) {
				params.put("wpsmode", "pin_extern");
				params.put("wps_pin", pin);
			}

			response = postWithSidToString("/wlan/wps.lua", params, "UTF-8", "wps");
		}
		
		return response;
	}
}
