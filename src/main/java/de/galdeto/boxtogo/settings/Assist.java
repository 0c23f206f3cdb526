/*
 * Runs a multi-step setup wizard that connects the app to a home router. It finds the box on the
 * local network, logs in, reads the box's remote access, DynDNS, MyFritz, user and phone pages,
 * and lets the user pick one of four access modes. It then writes the needed settings to the box,
 * tests the final connection and stores the result in preferences. TabHost tabs act as wizard
 * pages, and onClick dispatches the Next and Back buttons by the current tab tag. Network work
 * runs on new threads that post Bundles to main-looper Handlers, and those Handlers parse the
 * pages into shared activity fields and switch tabs. The usual order is dialogBaseUrl, login,
 * dialogLogin, choose, a mode tab, setDynDns or setMyFritz, setRemoteAndBoxUser, dialogFinalTest,
 * areacode and dialogRefreshAll.
 */
package de.galdeto.boxtogo.settings;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.util.ArrayList;
import java.util.List;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.IntentFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.ProgressDialog;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import de.galdeto.boxtogo.views.WebViewBrowser;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONArray;
import org.json.JSONObject;
import android.net.Uri;
import android.widget.ArrayAdapter;
import com.google.android.material.textfield.TextInputLayout;
import android.widget.AdapterView;
import java.util.SortedMap;
import android.view.LayoutInflater;
import android.widget.Toast;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import android.os.Build;
import androidx.core.content.ContextCompat;
import de.galdeto.boxtogo.utils.AreaCodeLookup;

/**
 * Each tab of the inherited TabHost is one wizard page, identified by its string tag. The activity
 * is its own click listener for the Back, Next, help and mode radio buttons, and its own
 * tab-change listener for titles and slide animations.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	/**
	 * Broadcast action for updateReceiver. onResume registers the receiver with this same string
	 * written out literally. The only action the receiver handles is the "close" extra.
	 */
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.Assist.UPDATE";

	/**
	 * Set to this as the first step of onCreate. Background threads and handlers use it for
	 * preferences, string lookups and dialogs.
	 */
	private Context context;

	/**
	 * Session to the box on its local address with port 80, built when Next is pressed on the
	 * login tab. Every later read and write to the box goes through it. It stays null before
	 * login; setRemoteAndBoxUser and dialogCheckMyFritz then post nothing, while dialogLogin,
	 * setDynDns and setMyFritz call it directly.
	 */
	private Connection connectionHome;
	/**
	 * Connection built by dialogFinalTest from the address of the chosen mode. The areacode tab
	 * reads its base URL and credentials when saving, so that tab can only finish after a final
	 * test has run.
	 */
	private Connection connectionFinalTest;

	/**
	 * The four mode radio buttons are kept mutually exclusive by checkRadio, not by a group. Their
	 * checked state is read by many later steps to decide which address and credentials to use.
	 */
	private RadioButton radioButtonHome;
	private EditText editTextBoxPort;
	private EditText editTextCountryCode;
	private EditText editTextAreaCode;

	private RadioButton radioButtonMyFritz;
	private EditText editTextFritzBoxId;
	private EditText editTextMyFritzEmail;
	private EditText editTextMyFritzPassword;
	private Spinner spinnerBoxUsernames;

	private CheckBox checkBoxBoxPassword;
	private CheckBox checkBoxMyFritzPassword;
	private CheckBox checkBoxMyFritzNewAccount;

	private RadioButton radioButtonDynDns;
	private EditText editTextDynDnsDomain;
	private Spinner spinnerDynDns;
	private EditText editTextDynDnsUsername;
	private EditText editTextDynDnsPassword;
	private EditText editTextDynDnsUpdateUrl;
	private CheckBox checkBoxDynDnsPassword;

	private RadioButton radioButtonAutoDetect;
	/**
	 * Address returned by the IP request in setDynDns for the auto-detect mode. IPv6 addresses get
	 * square brackets. dialogFinalTest uses it as the external address.
	 */
	private String autoDetectIp;

	private EditText editTextBoxName;
	private EditText editTextBoxUsername;
	private EditText editTextBoxPassword;

	private CheckBox checkBoxPassword;

	private EditText editTextUsername;
	private EditText editTextPassword;
	private Spinner spinnerUsernames;

	private EditText editTextRemotePort;
	private EditText editTextRemoteUsername;
	private EditText editTextRemotePassword;

	private CheckBox checkBoxRemotePassword;

	/**
	 * Box user accounts parsed by parseBoxUser in the dialogLogin handler. The found-layout click
	 * resets it to null, and the boxuser tab and setRemoteAndBoxUser dereference it, so they
	 * depend on a completed login read.
	 */
	private BoxUserMap boxUserMap;
	/**
	 * Login names read from the box's login page by parseUsernames. It is null until a page was
	 * parsed and decides which login layout dialogBaseUrl shows.
	 */
	private List<String> usernameList;

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives while the activity
	 * is in the foreground.
	 */
	private BroadcastReceiver updateReceiver;

	/**
	 * Previous tab view and index, kept by onTabChanged. They give the direction of the slide
	 * animation on the next tab change.
	 */
	private View oldView;
	private int oldTabIndex;

	/**
	 * Box slot from the "boxid" intent extra, default 0. Every preference and settings-database
	 * key in this class is scoped by it.
	 */
	private int boxId;
	private String boxName;
	/**
	 * Local HTTP port of the box, set to 80 in onCreate and never changed. It is passed to
	 * dialogBaseUrl and dialogCheckMyFritz and used in the network scan URL.
	 */
	private int port;

	/**
	 * Password typed on the login tab. onCreate prefills it from the stored password, unless that
	 * password is longer than 30 characters.
	 */
	private String fritzboxPassword;
	/**
	 * Login user chosen on the login tab. It is empty when the box only uses a password, which
	 * changes the credentials mapping in dialogFinalTest.
	 */
	private String fritzboxUsername;
	private BoxInfo boxInfo;

	private String dynDnsProvider;
	/**
	 * Index N of the provider entry "typeN" that holds the user-defined update URL, found by
	 * parseDynDns. setDynDns uses it to name the URL post field, for example N = 3 gives
	 * "ddns_type3_url".
	 */
	private int dynDnsProviderUserDefinedIndex;
	/**
	 * Provider names read by parseDynDns and shown in the DynDNS spinner. It is null until a
	 * DynDNS page with an activation field was parsed.
	 */
	private List<String> dynDnsProviderList;
	/**
	 * Id for the auto-detect updater. It comes from the stored "dyndnsid" preference, the current
	 * update URL or a newly generated value, and is editable in editTextFritzBoxId.
	 */
	private String dynDnsId;
	private String dynDnsUsername;
	private String dynDnsDomain;
	private String dynDnsUpdateUrl;

	private String myFritzEmail;
	private String myFritzDynDnsName;
	private String myFritzStatusText;

	/**
	 * External addresses of the box, read in the dialogLogin handler. setDynDns compares the
	 * address it resolves or receives against both of them.
	 */
	private String externalIpAddressV4;
	private String externalIpAddressV6;

	/**
	 * FTP flags read from the current remote access page by parseRemote. setRemoteAndBoxUser posts
	 * them again when it enables HTTPS remote access, so existing FTP settings are repeated.
	 */
	private boolean remoteFTP;
	private boolean remoteUseFTPS;
	private String remoteUsername;
	private String remotePassword;
	/**
	 * External HTTPS port. It starts from the stored "port" preference and is later replaced by
	 * the port read from the box, a random port, 80 for the home mode, or the value typed on the
	 * boxuser or remote tab.
	 */
	private int remotePort;

	/**
	 * Local address of the box, default "fritz.box". The search result replaces it, and
	 * dialogBaseUrl, dialogMyFritz and the final save use it.
	 */
	private String baseUrl;

	/**
	 * Dialog shown by dialogRefreshAll. updateReceiver dismisses it before it finishes the
	 * activity.
	 */
	private AlertDialog progressRefreshAll;

	private BoxChooseEntry entryProgress;

	/**
	 * remoteStatus, dynDnsStatus and myFritzStatus hold these values, although the code writes
	 * them as literals: 0 when the setting was not found, 1 when activated and 2 when deactivated.
	 */
	private final int STATUS_UNKNOWN = 0;
	private final int STATUS_ACTIVATED = 1;
	private final int STATUS_DEACTIVATED = 2;

	/**
	 * Two spellings of the user-defined DynDNS provider. The webcm post of older firmware uses the
	 * first, the newer form post uses the second. The code uses the same literals directly where
	 * it needs them.
	 */
	private final String DYN_DNS_USERDEFINED_PROVIDER_1 = "Benutzerdefiniert";
	private final String DYN_DNS_USERDEFINED_PROVIDER_2 = "userdefined";

	private int remoteStatus = 0;
	private int dynDnsStatus = 0;
	private int myFritzStatus = 0;
	/**
	 * Set by parseMyFritz. validMyFritzState accepts it in place of a known registered status
	 * text.
	 */
	private boolean myFritzStatusGreen = false;
	private boolean myFritzEnabled = false;
	/**
	 * True when the MyFritz page reports its letsencrypt certificate as enabled and valid. It
	 * raises the certificate check level in dialogFinalTest and sets the default of
	 * "openInInternetBrowser" on save.
	 */
	private boolean letsEncryptEnabledAndValid = false;

	/**
	 * Externally forwarded ports as "from-to" ranges or single numbers, filled by parseOpenPorts.
	 * randomPort never returns a port inside them.
	 */
	private final List<String> openPorts = new ArrayList<>();

	/**
	 * Shows a dialog with one button that opens the system WiFi settings. It has no cancel button,
	 * so the user leaves it with Back or by tapping outside.
	 */
	private void dialogWiFiSettings(final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.assistTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.wiFiSettings, (dialog, which) -> Tools.startWiFiSettings(this));
		builder.show();
	}
	/**
	 * Receives the search result of queryBoxes and dialogManualAddress on the main thread. The
	 * Bundle has either "errormessage" with "stacktrace", or "address" with a parsed BoxInfo under
	 * "data", or neither, which means no box was found.
	 */
	final Handler queryHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();

			String errorMessage = bundle.getString("errormessage");
			String stackTrace = bundle.getString("stacktrace");
			String ipAddress = bundle.getString("address");

			BoxInfo boxInfo = bundle.getParcelable("data");

			// The not-found layout is set first in every case. showFoundViews then switches it to
			// the found layout only when a box came back.
			showNotFoundViews();

			Log.d("Assist.queryBoxes.handler: errorMessage = " + errorMessage + ", address = " + ipAddress + ", boxInfo = " + boxInfo);

			if (Tools.isNotEmpty(errorMessage)) {
				Tools.dialogError(context, "Assist.query", R.string.assistTitle, errorMessage, stackTrace);
			} else if (boxInfo != null) {
				// The address gets a protocol for port 80 before it is stored. dialogBaseUrl later
				// appends ":" and the port to it.
				baseUrl = Connection.addProtocol(ipAddress, 80);
				showFoundViews(boxInfo, ipAddress);
			} else {
				// Without a result, the reasons are checked in this order: guest WLAN subnet,
				// either of two installed security app packages, an active VPN, and finally a
				// prompt for a manual address.
				String currentIP = Tools.getWiFiIpAddressAsString(context);
				Log.d("Assist.queryBoxes.handler: ipAddress =  " + currentIP);
				// device is in the guest WLAN subnet
				if (Tools.isNotEmpty(currentIP) && currentIP.startsWith("192.168.179")) {
					dialogWiFiSettings(getString(R.string.noFritzboxFoundWlanGuest));
				} else if (Tools.applicationInstalled(context, "com.kms.free") || Tools.applicationInstalled(context, "com.kaspersky.kes")) {
					// The first installed package of the two wins. The dialog offers to launch it
					// via its launcher intent.
					String packageName = Tools.applicationInstalled(context, "com.kms.free") ? "com.kms.free" : "com.kaspersky.kes";
					PackageManager packageManager = getPackageManager();
					Intent intent = packageManager.getLaunchIntentForPackage(packageName);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					Tools.dialogInfo(context, getString(R.string.assist), getString(R.string.kasperskyInstalled),
							getString(R.string.launchKaspersky),
							intent, null);
				} else if (NetworkUtils.getVpnConnectionState(context) == 1) {
					// Shown when the VPN state query returns 1. Its button opens the VPN settings
					// through a plain action intent.
					Tools.dialogInfo(context, getString(R.string.assistTitle), getString(R.string.noFritzboxFoundVpn),
							getString(R.string.vpnSettings),
							new Intent("android.net.vpn.SETTINGS"), null);
				} else {
					dialogManualAddress(getString(R.string.noFritzboxFound));
				}
			}
		}
	};


    /**
     * Builds the tabs, binds all views, prefills them from stored preferences and starts the first
     * box search. Everything else happens in reaction to clicks and handler messages.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;

        // Theme and language are applied before super.onCreate and setContentView, so the layout
        // is inflated with them.
        Settings.refreshThemeAndLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.assist);

        Intent intent = getIntent();
        boxId = intent.getIntExtra("boxid", 0);

        Log.d("Assist.onCreate: boxId = " + boxId);

        // Finishes the wizard when another part of the app broadcasts INTENT_UPDATE with the
        // action "close". The refresh dialog is dismissed first, and any error from that is
        // ignored, so finish still runs.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent) {
                    String action = intent.getStringExtra("action");
                    if (null != action) {
                        Log.d("Assist.UpdateReceiver.onReceive: action = " + action);

                        if (action.equals("close")) {
                            if (null != progressRefreshAll) {
                                try {
                                    progressRefreshAll.dismiss();
                                } catch (Exception ignored) {
                                }
                            }

                            Assist.this.finish();
                        }
                    }
                }
            }
        };

        // Ten tabs are added in a fixed order. onTabChanged uses the tab indexes for the animation
        // direction, and the tag strings are the keys used by onClick, onTabChanged and
        // onBackPressed.
        final TabHost tabHost = getTabHost();

        tabHost.setOnTabChangedListener(this);

        tabHost.addTab(tabHost.newTabSpec("baseurl")
                .setIndicator("baseurl")
                .setContent(R.id.tabviewbaseurl));

        tabHost.addTab(tabHost.newTabSpec("login")
                .setIndicator("login")
                .setContent(R.id.tabviewlogin));

        tabHost.addTab(tabHost.newTabSpec("choose")
                .setIndicator("choose")
                .setContent(R.id.tabviewchoose));

        tabHost.addTab(tabHost.newTabSpec("myfritz")
                .setIndicator("myfritz")
                .setContent(R.id.tabviewmyfritz));

        tabHost.addTab(tabHost.newTabSpec("myfritzwaitformail")
                .setIndicator("myfritzwaitformail")
                .setContent(R.id.tabviewmyfritzwaitformail));

        tabHost.addTab(tabHost.newTabSpec("dyndns")
                .setIndicator("dyndns")
                .setContent(R.id.tabviewdyndns));

        tabHost.addTab(tabHost.newTabSpec("autodetect")
                .setIndicator("autodetect")
                .setContent(R.id.tabviewautodetect));

        tabHost.addTab(tabHost.newTabSpec("boxuser")
                .setIndicator("boxuser")
                .setContent(R.id.tabviewboxuser));

        tabHost.addTab(tabHost.newTabSpec("remote")
                .setIndicator("remote")
                .setContent(R.id.tabviewremote));

        tabHost.addTab(tabHost.newTabSpec("areacode")
                .setIndicator("areacode")
                .setContent(R.id.tabviewareacode));

        // The wizard always starts on the search page. Back and Next stay hidden there until a
        // later tab is shown.
        tabHost.setCurrentTabByTag("baseurl");

        ((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.buttonNext)).setOnClickListener(this);
        findViewById(R.id.layoutHelp).setOnClickListener(this);

        // All four mode radio buttons route their clicks through onClick to checkRadio, which
        // clears the other three.
        radioButtonHome = (RadioButton) findViewById(R.id.radioButtonHome);
        radioButtonHome.setOnClickListener(this);

        radioButtonAutoDetect = (RadioButton) findViewById(R.id.radioButtonAutoDetect);
        radioButtonAutoDetect.setOnClickListener(this);

        radioButtonDynDns = (RadioButton) findViewById(R.id.radioButtonDynDns);
        radioButtonDynDns.setOnClickListener(this);

        radioButtonMyFritz = (RadioButton) findViewById(R.id.radioButtonMyFritz);
        radioButtonMyFritz.setOnClickListener(this);

        spinnerUsernames = (Spinner) findViewById(R.id.spinnerUserNames);

        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        editTextRemoteUsername = (EditText) findViewById(R.id.edittextremoteuser);
        editTextRemotePassword = (EditText) findViewById(R.id.editTextRemotePassword);
        editTextRemotePort = (EditText) findViewById(R.id.editTextRemotePort);

        spinnerDynDns = (Spinner) findViewById(R.id.spinnerDynDnsProvider);

        editTextDynDnsUpdateUrl = (EditText) findViewById(R.id.editTextDynDnsUpdateUrl);

        editTextDynDnsDomain = (EditText) findViewById(R.id.editTextDynDnsDomain);
        editTextDynDnsUsername = (EditText) findViewById(R.id.editTextDynDnsUsername);
        editTextDynDnsPassword = (EditText) findViewById(R.id.editTextDynDnsPassword);
        // A prefilled placeholder disables the show-password checkbox, so the stored value cannot
        // be revealed. Clearing the field enables the checkbox again. The same watcher pattern is
        // used for the other password fields below.
        editTextDynDnsPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (0 == editable.length()) {
                    checkBoxDynDnsPassword.setEnabled(true);
                }
            }
        });

        checkBoxDynDnsPassword = (CheckBox) findViewById(R.id.checkBoxDynDnsPassword);
        // Changing the transformation method moves the cursor, so its start position is saved
        // first and restored afterwards.
        checkBoxDynDnsPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int selectionStart = editTextDynDnsPassword.getSelectionStart();
            if (isChecked) {
                editTextDynDnsPassword.setTransformationMethod(null);
            } else {
                editTextDynDnsPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            editTextDynDnsPassword.setSelection(selectionStart);
        });

        editTextMyFritzEmail = (EditText) findViewById(R.id.edittextmyfritzemail);
        editTextMyFritzPassword = (EditText) findViewById(R.id.edittextmyfritzpassword);
        editTextMyFritzPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (0 == editable.length()) {
                    checkBoxMyFritzPassword.setEnabled(true);
                }
            }
        });

        checkBoxMyFritzPassword = (CheckBox) findViewById(R.id.checkboxmyfritzpassword);
        checkBoxMyFritzPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int selectionStart = editTextMyFritzPassword.getSelectionStart();
            if (isChecked) {
                editTextMyFritzPassword.setTransformationMethod(null);
            } else {
                editTextMyFritzPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            editTextMyFritzPassword.setSelection(selectionStart);
        });

        checkBoxMyFritzNewAccount = (CheckBox) findViewById(R.id.checkboxmyfritznewaccount);

        // The local box is always reached on HTTP port 80 during the wizard.
        port = 80;
        fritzboxUsername = Settings.getPreference(context, boxId, "username", "");
        // stored passwords longer than 30 characters are not shown
        fritzboxPassword = Settings.getPasswordPreference(context, boxId, "password", "");
        if (null != fritzboxPassword && fritzboxPassword.length() > 30) {
            fritzboxPassword = "";
        }

        // The stored remote password follows the same rule as the login password: values longer
        // than 30 characters are not shown.
        remoteUsername = Settings.getPreference(context, boxId, "remoteusername", "");
        remotePassword = Settings.getPasswordPreference(context, boxId, "remotepassword", "");
        if (null != remotePassword && remotePassword.length() > 30) {
            remotePassword = "";
        }

        // Falls back to 443 when the stored port is empty or not numeric, for example "" or "abc".
        String portStr = Settings.getPreference(context, boxId, "port", String.valueOf(443));
        if (portStr.length() > 0 && Tools.isNumeric(portStr)) {
            remotePort = Integer.parseInt(portStr);
        } else {
            remotePort = 443;
        }

        // A stored port of 80 means the home mode was saved, and in that case the stored "baseurl"
        // is the local address. Any other port means "baseurl" holds an external address, so the
        // search starts again from "fritz.box".
        if (remotePort == 80) {
            baseUrl = Settings.getPreference(context, boxId, "baseurl", "fritz.box");
        } else {
            baseUrl = "fritz.box";
        }

        editTextPassword.setText(fritzboxPassword);

        checkBoxPassword = (CheckBox) findViewById(R.id.checkBoxPassword);
        // The show-password checkbox only works when no stored password was prefilled.
        checkBoxPassword.setEnabled(Tools.isEmpty(fritzboxPassword));

        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (0 == s.length()) {
                    checkBoxPassword.setEnabled(true);
                }
            }
        });

        checkBoxPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int selectionStart = editTextPassword.getSelectionStart();
            if (isChecked) {
                editTextPassword.setTransformationMethod(null);
            } else {
                editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            editTextPassword.setSelection(selectionStart);
        });

        ((Button) findViewById(R.id.buttonPasswordHelp)).setOnClickListener(v -> Settings.dialogWebHelp(context, getString(R.string.password), "header_credentials", "passwordHelp"));

        editTextBoxUsername = (EditText) findViewById(R.id.editTextBoxUsername);
        editTextBoxPassword = (EditText) findViewById(R.id.editTextBoxPassword);
        checkBoxBoxPassword = (CheckBox) findViewById(R.id.checkBoxBoxPassword);
        editTextBoxPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (0 == s.length()) {
                    checkBoxBoxPassword.setEnabled(true);
                }
            }
        });

        checkBoxBoxPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int selectionStart = editTextBoxPassword.getSelectionStart();
            if (isChecked) {
                editTextBoxPassword.setTransformationMethod(null);
            } else {
                editTextBoxPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            editTextBoxPassword.setSelection(selectionStart);
        });

        spinnerBoxUsernames = (Spinner) findViewById(R.id.spinnerBoxUsernames);

        editTextBoxPort = (EditText) findViewById(R.id.editTextBoxPort);
        // The boxuser tab's port field starts with the stored external port.
        editTextBoxPort.setText(String.valueOf(remotePort));

        editTextRemoteUsername.setText(remoteUsername);

        editTextRemotePassword.setText(remotePassword);
        checkBoxRemotePassword = (CheckBox) findViewById(R.id.checkboxRemotePassword);
        checkBoxRemotePassword.setEnabled(Tools.isEmpty(remotePassword));

        editTextRemotePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (0 == s.length()) {
                    checkBoxRemotePassword.setEnabled(true);
                }
            }
        });

        checkBoxRemotePassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int selectionStart = editTextRemotePassword.getSelectionStart();
            if (isChecked) {
                editTextRemotePassword.setTransformationMethod(null);
            } else {
                editTextRemotePassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            editTextRemotePassword.setSelection(selectionStart);
        });

        editTextCountryCode = (EditText) findViewById(R.id.editTextCountryCode);
        // Country code defaults to "+49". The phone line page read in dialogLogin can overwrite
        // both codes.
        editTextCountryCode.setText(Settings.getPreference(context, boxId, "countrycode", "+49"));

        editTextAreaCode = (EditText) findViewById(R.id.editTextAreaCode);
        editTextAreaCode.setText(Settings.getPreference(context, boxId, "areacode", ""));

        editTextBoxName = (EditText) findViewById(R.id.editTextBoxName);

        String boxName = BoxChoose.getBoxName(context, boxId);
        editTextBoxName.setText(boxName);

        // The box name field is hidden in the non-full version and when more than one box is
        // configured. In both cases the area code header text changes.
        if (!Tools.isFull() || BoxChoose.getCount(context) > 1) {
            editTextBoxName.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewAreaCode)).setText(R.string.textViewAreaCodeHeaderFree);
        }

        editTextFritzBoxId = (EditText) findViewById(R.id.edittextfritzboxid);
        dynDnsId = Settings.getPreference(context, boxId, "dyndnsid", "");

        // Only hexadecimal capital letters, digits and '-' can be typed into the id field. The
        // length filter caps it at 40 characters.
        editTextFritzBoxId.setKeyListener(new NumberKeyListener() {
            @Override
            public int getInputType() {
                return 4080;
            }

            @Override
            protected char[] getAcceptedChars() {
                char[] numberChars = {'-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F'};
                return numberChars;
            }
        });
        editTextFritzBoxId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});

        // The automatic search runs only over WiFi or Ethernet and not from the guest subnet.
        // Otherwise the not-found layout is shown together with a WiFi settings prompt.
        if (NetworkUtils.isWiFiOrEthernetConnected(context)) {
            String ipAddress = Tools.getWiFiIpAddressAsString(context);
            Log.d("Assist.onItemClick: ipAddress =  " + ipAddress);

            // addresses in 192.168.179.x are treated as the guest WLAN
            if (Tools.isNotEmpty(ipAddress) && ipAddress.startsWith("192.168.179")) {
                showNotFoundViews();
                dialogWiFiSettings(getString(R.string.connectedToWlanGuest));

            } else {
                // The first probed address gets 2000 ms to connect, every later one 100 ms.
                queryBoxes(2000, 100);
            }
        } else {
            showNotFoundViews();
            dialogWiFiSettings(getString(R.string.noWiFiConnection));
        }

        ((Button) findViewById(R.id.buttonSearchAgain)).setOnClickListener(v -> {
            if (NetworkUtils.isInternetConnected(context)) {
                queryBoxes(2000, 100);
            } else {
                Tools.startWiFiSettings(Assist.this);
            }
        });

        ((Button) findViewById(R.id.buttonManualAddress)).setOnClickListener(view ->
                dialogManualAddress(getString(R.string.manualAddressInputMessage))
        );

        ((Button) findViewById(R.id.buttonManualConfig)).setOnClickListener(v -> {
            // Opens the settings screen at the credentials header unless the wizard was started
            // from there. The wizard finishes in both cases.
            boolean calledFromPrefs = getIntent().getBooleanExtra("calledfromprefs", false);
            Log.d("Assist.onCreate.buttonManuelConfig.onClick: calledFromPrefs = " + calledFromPrefs);

            if (!calledFromPrefs) {
                Intent intentSettings = new Intent(context, Settings.class);
                intentSettings.putExtra("boxid", boxId);
                intentSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentSettings.putExtra("header", "header_credentials");
                startActivity(intentSettings);
            }

            finish();
        });

        // Starting the setup clears every value parsed in an earlier run: mode, DynDNS, external
        // IPs, MyFritz, auto-detect address, remote status, users and the session. Leftovers from
        // another box can then not steer the new run before dialogBaseUrl reads the current one.
        View.OnClickListener onClickListener = view -> {
            Log.d("Assist.onCreate.layoutFound: baseUrl = " + baseUrl);

            radioButtonMyFritz.setChecked(false);
            radioButtonDynDns.setChecked(false);
            radioButtonAutoDetect.setChecked(false);
            radioButtonHome.setChecked(false);

            dynDnsStatus = 0;
            dynDnsProvider = null;
            dynDnsProviderList = null;
            dynDnsUpdateUrl = null;
            dynDnsDomain = null;
            dynDnsUsername = null;

            externalIpAddressV4 = null;
            externalIpAddressV6 = null;

            myFritzStatus = 0;
            myFritzDynDnsName = null;
            myFritzEmail = null;

            autoDetectIp = null;
            // The stored auto-detect flag is turned off right away. The areacode tab turns it on
            // again only when the auto-detect mode is saved.
            Settings.setPreference(context, boxId, "dyndns", false);

            Connection.resetSid(context, boxId);

            remoteStatus = 0;

            boxUserMap = null;
            this.usernameList = null;

            dialogBaseUrl(baseUrl, port, false);
        };
        ((LinearLayout) findViewById(R.id.layoutFound)).setOnClickListener(onClickListener);
        ((Button) findViewById(R.id.buttonSetup)).setOnClickListener(onClickListener);
    }

    /**
     * Shows the spinner and disables both manual buttons while a search thread runs. Search again
     * is hidden, so no second search can be started from these buttons.
     */
    private void showSearchViews() {
        findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutFound).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBarSearch).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewSearch)).setText(R.string.searchingFritzbox);
        findViewById(R.id.buttonSearchAgain).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonManualAddress).setEnabled(false);
        findViewById(R.id.buttonManualConfig).setEnabled(false);
    }

    /**
     * The message and the search-again label both depend on whether internet is available. Manual
     * configuration stays possible without it, a manual address does not.
     */
    private void showNotFoundViews() {
        boolean internetConnected = NetworkUtils.isInternetConnected(context);

        findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutFound).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBarSearch).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.textViewSearch)).setText(NetworkUtils.isInternetConnected(context) ? R.string.noFritzboxFoundShort : R.string.noInternetConnection);

        Button searchAgainButton = ((Button) findViewById(R.id.buttonSearchAgain));
        searchAgainButton.setVisibility(View.VISIBLE);
        searchAgainButton.setText(internetConnected ? R.string.searchAgain : R.string.wiFiSettings);

        findViewById(R.id.buttonManualAddress).setEnabled(internetConnected);
        findViewById(R.id.buttonManualConfig).setEnabled(true);
    }

    /**
     * Shows the model image, name and firmware of the found box. The address is shown without its
     * protocol.
     */
    private void showFoundViews(BoxInfo boxInfo, String url) {
        findViewById(R.id.layoutSearch).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutFound).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.imageViewFritzBox)).setImageResource(getFritzBoxImage(boxInfo.getModel()));
        ((TextView) findViewById(R.id.textViewName)).setText(boxInfo.getName());
        ((TextView) findViewById(R.id.textViewFirmwareAndAddress)).setText(getString(R.string.firmwareAndAddress, boxInfo.getSubVersion(), boxInfo.getRevision(), Connection.removeProtocol(url)));

        findViewById(R.id.buttonManualAddress).setEnabled(true);
        findViewById(R.id.buttonManualConfig).setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returning from the WiFi settings
        if (requestCode == 21) {
            if (NetworkUtils.isInternetConnected(context)) {
                queryBoxes(2000, 100);
            } else {
                showNotFoundViews();
            }
        }

        // box user data entered
        if (requestCode == 25 && resultCode == RESULT_OK) {
            boolean activate = data.getBooleanExtra("activate", false);
            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            int port = data.getIntExtra("port", 443);
            boolean add = data.getBooleanExtra("add", false);

            setRemoteAndBoxUser(activate, username, password, port, add);
        }
    }

    /**
     * Maps a model number to one of several box images. Models sharing a case share a picture. An
     * empty or unknown model, for example "7490" or null, falls through to the default
     * fritzbox_7490 drawable. For example "7583" gives fritzbox_7580 and "7330 SL" gives
     * fritzbox_7520.
     */
    private int getFritzBoxImage(String modelNumber) {
        int boxImage = -1;
        if (Tools.isNotEmpty(modelNumber)) {
            switch (modelNumber) {
                case "4080":
                case "7580":
                case "7581":
                case "7582":
                case "7583":
                    boxImage = R.drawable.fritzbox_7580;
                    break;
                case "6660":
                case "6890":
                case "7530":
                case "7590":
                    boxImage = R.drawable.fritzbox_7590;
                    break;
                case "7570":
                    boxImage = R.drawable.fritzbox_7570;
                    break;
                case "7330 SL":
                case "7141":
                case "7240":
                case "7320":
                case "7362":
                case "7520":
                    boxImage = R.drawable.fritzbox_7520;
                    break;
                case "7412":
                    boxImage = R.drawable.fritzbox_7412;
                    break;
                case "7312":
                    boxImage = R.drawable.fritzbox_7312;
                    break;
                case "7112":
                    boxImage = R.drawable.fritzbox_7112;
                    break;
                case "6810":
                case "6820":
                case "6842":
                    boxImage = R.drawable.fritzbox_6810;
                    break;
                case "6590":
                case "6591":
                    boxImage = R.drawable.fritzbox_6590;
                    break;
            }
        }
        if (boxImage == -1) {
            boxImage = R.drawable.fritzbox_7490;
        }
        return boxImage;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Assist.onResume");
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("de.galdeto.boxtogo.Assist.UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        BoxToGoPassword.check(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Assist.onPause");
        unregisterReceiver(updateReceiver);
		// The pause time is written under box 0 and reset to 0 in onDestroy. Other code may read
		// it from the settings database.
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", System.currentTimeMillis());
    }

	@Override
	protected void onDestroy() {
		Log.d("Assist.onDestroy");
		super.onDestroy();
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", 0L);
	}

	/**
	 * Asks for the box address when the search failed or the user prefers to type it. On Next the
	 * address is checked in the background exactly like a search result, and the answer goes to
	 * queryHandler.
	 */
	private void dialogManualAddress(String message) {
        Log.d("Assist.dialogManualAddress");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.assistTitle);
		builder.setMessage(message);
		final EditText editText = new EditText(context);

		if (Tools.isEmpty(baseUrl)) {
			editText.setText("http://");
		} else {
			editText.setText(Connection.addProtocol(baseUrl, 80));
		}
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		editText.setHint(R.string.localBaseUrlTitle);
		FrameLayout container = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = Tools.dpToPixels(context, 20.0f);
		editText.setLayoutParams(params);
		container.addView(editText);
		builder.setView(container);
		builder.setPositiveButton(R.string.next, (dialog, which) -> {
			showSearchViews();
			new Thread() {
				@Override
				public void run() {
					String boxInfoUrl = editText.getText().toString();
					if (Tools.isNotEmpty(boxInfoUrl)) {
						if (! boxInfoUrl.toLowerCase().startsWith("http://") &&
								! boxInfoUrl.toLowerCase().startsWith("https://")) {
							boxInfoUrl = "http://" + boxInfoUrl;
						}
					}
					try {
						Thread.sleep(2000);
						String xml = Settings.readBoxInfo(context, boxInfoUrl);
						Log.d("Assist.dialogManualAddress: url = " + boxInfoUrl + ", pageBoxInfo = " + xml);
						Message searchMessage = new Message();
						Bundle boxInfoBundle = new Bundle();
						searchMessage.setData(boxInfoBundle);
						if (! Tools.isEmpty(xml)) {
							BoxInfo boxInfo = new BoxInfo(xml);
							Log.d("Assist.dialogManualAddress: boxInfo = " + boxInfo);
							String name = boxInfo.getName();
							if (Tools.isNotEmpty(name)) {
								// Only a box whose name contains the localized product string
								// counts as found. Any other device answering the page is treated
								// as not found.
								if (name.contains(getString(R.string.fritzbox))) {
									boxInfoBundle.putString("address", boxInfoUrl);
									boxInfoBundle.putParcelable("data", boxInfo);
								}
							}
						}
						// A message always reaches the handler. Empty XML or another device
						// name sends it without "address" and "data".
						queryHandler.sendMessage(searchMessage);
					} catch (Exception e) {
						Log.w("Assist.dialogManualAddress", e);
						Tools.sendMessage(queryHandler, e);
					}
				}
			}.start();
		});
		// Any exception from showing the dialog is ignored, and the method returns without a
		// dialog.
		try {
			builder.show();
		} catch (Exception e) {
		    // do nothing
        }
	}

	/**
	 * Sucht eine FritzBox zuerst unter fritz.box und danach im lokalen Netz (Port 80 aller
	 * Adressen 1 bis 254). Das Ergebnis der ersten gefundenen Box geht an den queryHandler.
	 *
	 * @param timeout1 connect timeout für die erste Adresse
	 * @param timeout2 connect timeout für alle weiteren Adressen
	 */
	private void queryBoxes(int timeout1, int timeout2) {
		Log.d("Assist.queryBoxes: timeout1 = " + timeout1 + ", timeout = " + timeout2);
		showSearchViews();
		new Thread() {
			@Override
			public void run() {
                // One message and Bundle are used for the whole search. The found flag decides
                // whether the network scan runs after the host name probe.
                Bundle boxInfoBundle;
				Message searchMessage = new Message();
                boxInfoBundle = new Bundle();
                searchMessage.setData(boxInfoBundle);
				boolean found = false;
				Log.d("Assist.queryBoxes: search at http://fritz.box...");
				try {
					Thread.sleep(2000);
					// The host name probe always goes to "fritz.box" on port 80. Exceptions are
					// only logged, so the scan below still runs.
					String xml = Settings.readBoxInfo(context, Connection.addProtocol("fritz.box", 80));
					Log.d("Assist.queryBoxes: pageBoxInfo = " + xml);
					if (! Tools.isEmpty(xml)) {
						BoxInfo boxInfo = new BoxInfo(xml);
						Log.d("Assist.queryBoxes: boxInfo = " + boxInfo);
						String name = boxInfo.getName();
						if (Tools.isNotEmpty(name)) {
                            if (name.contains(getString(R.string.fritzbox))) {
								boxInfoBundle.putString("address", "fritz.box");
								boxInfoBundle.putParcelable("data", boxInfo);
								found = true;
							}
						}
					}
				} catch (Exception e) {
					Log.w("Assist.queryBoxes", e);
				}

                Log.d("Assist.queryBoxes: search network...");
				if (! found) {
                    try {
						Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        // The label lets the first matching box leave all three nested loops at
                        // once.
                        search:
                        while (networkInterfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = networkInterfaces.nextElement();
                            Log.d("Assist.queryBoxes: networkInterface = " + networkInterface);
							// The interface addresses and prefix lengths are only logged. The scan
							// below does not use the prefix length.
							for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
								Log.d("Assist.queryBoxes: interfaceAddress = " + interfaceAddress +
										", networkPrefixLength = " + interfaceAddress.getNetworkPrefixLength());
							}
                            Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                            while (enumInetAddress.hasMoreElements()) {
                                InetAddress inetAddress = enumInetAddress.nextElement();
                                Log.d("Assist.queryBoxes: inetAddress = " + inetAddress);
                                if (! inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    Log.d("Assist.queryBoxes: found network interface address: " + inetAddress.getHostAddress());
                                    byte[] addr = inetAddress.getAddress();
                                    for (int i = 1; i <= 254; i++) {
                                        addr[3] = (byte) i;
                                        InetAddress address = InetAddress.getByAddress(addr);
                                        try {
                                            Socket socket = new Socket();
											InetSocketAddress inetSocketAddress = new InetSocketAddress(address, 80);
                                            // A plain TCP connect to port 80 comes first. A
                                            // refused or timed-out connect throws into the inner
                                            // catch and skips the slower box info request for that
                                            // host.
                                            socket.connect(inetSocketAddress, i == 1 ? timeout1 : timeout2);
                                            socket.close();
                                            // The box info URL is built from the probed address
                                            // and the local port field.
                                            String zsb = Connection.addProtocol(address.getHostAddress(), port) + ":" + port;
                                            String xml = Settings.readBoxInfo(context, zsb);
											String hostName = address.getHostName();
                                            Log.d("Assist.queryBoxes: address = " + address.getHostAddress() +
													", hostname = " + hostName + ", pageBoxInfo = " + xml);
                                            if (! Tools.isEmpty(xml)) {
                                                BoxInfo boxInfo = new BoxInfo(xml);
                                                Log.d("Assist.queryBoxes: boxInfo = " + boxInfo);
                                                String name = boxInfo.getName();
                                                if (Tools.isNotEmpty(name)) {
                                                    if (name.contains(getString(R.string.fritzbox))) {
                                                        // When reverse lookup of the address gives exactly
                                                        // "fritz.box", that name is reported instead of the
                                                        // numeric address.
                                                        if (Tools.isNotEmpty(hostName) && hostName.equals("fritz.box")) {
                                                            boxInfoBundle.putString("address", "fritz.box");
                                                        } else {
                                                            boxInfoBundle.putString("address", address.getHostAddress());
														}
														boxInfoBundle.putParcelable("data", boxInfo);
                                                        found = true;
                                                        break search;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.w("Assist.queryBoxes: " + address.getHostAddress(), e);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("Assist.queryBoxes", e);
                    }
                }
				Log.d("Assist.queryBoxes: found = " + found);
				// The message is sent whether or not a box was found. An empty Bundle makes
				// queryHandler run its not-found diagnosis.
				queryHandler.sendMessage(searchMessage);
			}
		}.start();
	}

	/**
	 * Sets the title from the tab tag, slides the pages and hides Back and Next on the search
	 * page. An unknown tag leaves the suffix empty.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.d("Assist.onTabChange: tabId = " + tabId);
		String title = "";
		if (! Tools.isEmpty(tabId)) {
			if (tabId.equals("baseurl")) {
				title = getString(R.string.assistTitleBaseUrl);
			}
			if (tabId.equals("login")) {
				title = getString(R.string.assistTitleLogin);
			}
			if (tabId.equals("choose")) {
				title = getString(R.string.assistTitleChoose);
			}
			if (tabId.equals("myfritz")) {
				title = getString(R.string.assistTitleMyFritz);
			}
			if (tabId.equals("myfritzwaitformail")) {
				title = getString(R.string.assistTitleMyFritz);
			}
			if (tabId.equals("dyndns")) {
				title = getString(R.string.assistTitleDynDns);
			}
			if (tabId.equals("autodetect")) {
				title = getString(R.string.assistTitleAutoDetect);
			}
			if (tabId.equals("boxuser")) {
				title = getString(R.string.assistTitleBoxUser);
			}
			if (tabId.equals("remote")) {
				title = getString(R.string.assistTitleRemote);
			}
			if (tabId.equals("areacode")) {
				title = getString(R.string.assistTitleAreaCode);
			}
		}
		setTitle(getString(R.string.assistTitle) + ": " + title);

		// No animation on the first call, because oldView is still null then.
		View currentView = getTabHost().getCurrentView();
		int currentTab = getTabHost().getCurrentTab();
		if (oldView != null) {
			// Richtung der Animation: +1 beim Vorwärts-, -1 beim Rückwärtswechseln
			float xFactor = (currentTab - oldTabIndex) / Math.abs(currentTab - oldTabIndex);
			// The incoming page slides from one parent width on the side of travel to its place in
			// 500 ms, and the outgoing page leaves to the other side in 400 ms. For example from
			// "choose" (index 2) to "dyndns" (index 5) gives 3 / 3 = 1, so the new page comes in
			// from the right.
			Animation inAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, xFactor, Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inAnimation.setDuration(500);
			inAnimation.setInterpolator(new AccelerateInterpolator());
			currentView.setAnimation(inAnimation);
			Animation outAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -xFactor,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outAnimation.setDuration(400);
			outAnimation.setInterpolator(new AccelerateInterpolator());
			oldView.setAnimation(outAnimation);
		}
		oldView = currentView;
		oldTabIndex = currentTab;

		View button = findViewById(R.id.buttonBack);
		button.setVisibility(tabId.equals("baseurl") ? View.INVISIBLE : View.VISIBLE);

		button = findViewById(R.id.buttonNext);
		button.setVisibility(tabId.equals("baseurl") ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * On the search page Back leaves the wizard as usual. On every other page it acts like the
	 * wizard's Back button, which steps to the previous page.
	 */
	@Override
	public void onBackPressed() {
        String currentTabTag = getTabHost().getCurrentTabTag();
		if (currentTabTag.equals("baseurl")) {
			super.onBackPressed();
			return;
		}
		onClick(findViewById(R.id.buttonBack));
	}

	/**
	 * Liefere einen zufälligen Port von 40000 bis 49999, der in keinem der
	 * freigegebenen Portbereiche aus openPorts liegt.
	 *
	 * @return Port
	 */
	private int randomPort() {
		Log.d("Assist.randomPort");
		int port;
		do {
			// nextInt(10000) gives 0 to 9999, and adding 1 + 19999 + 20000 shifts that to 40000 to
			// 49999. For example a draw of 0 gives 40000.
			port = new Random().nextInt(10000) + 1 + 19999 + 20000;
			Log.d("Assist.randomPort: port = " + port);
            boolean freePort = true;
			for (String openPort : openPorts) {
                if (Tools.isNotEmpty(openPort)) {
                    // An entry "40000-40010" blocks that whole range, and "40005" blocks only
                    // itself. Entries with parts that are not numeric are skipped.
                    String[] openPortParts = openPort.split("-");
                    if (openPortParts.length > 0) {
                        String fromPort = openPortParts[0];
                        String toPort = openPortParts.length > 1 ? openPortParts[1] : fromPort;
                        if (Tools.isNumeric(fromPort) && Tools.isNumeric(toPort)) {
                            int fromPortNummeric = Integer.parseInt(fromPort);
                            int toPortNummeric = Integer.parseInt(toPort);
                            if (port >= fromPortNummeric && port <= toPortNummeric) {
                                freePort = false;
                                break;
                            }
                        }
                    }
                }
            }
            // Draws again until a port lies outside every open range.
            if (freePort) {
                break;
            }
		} while (true);
		return port;
	}

	/**
	 * Auswerten der Remote-Seite und heraussuchen der aktuellen Einstellungen.
	 *
	 * @param page URL-Page
	 */
	private void parseRemote(String page) {
		// The enabled flag is tried in three page formats in turn: a Lua settings table, a hidden
		// input and, for newer pages, the whole HTTPS checkbox tag, whose attributes are captured.
		String remoteConnectionHttps = Tools.match(page, "\\[\"remoteman:settings\\/enabled\"\\] = \"([0|1])\"");
		if (remoteConnectionHttps == null) {
			remoteConnectionHttps = Tools.match(page, "<input type=\"hidden\" name=\"remoteman:settings\\/enabled\" value=\"([0|1])\" id=\"uiPostRemoteHttpsEnabled\" disabled>");
		}
		if (remoteConnectionHttps == null) {
			remoteConnectionHttps = Tools.match(page, "<input type=\"checkbox\" id=\"uiViewActivateRemoteHTTPS\"(.*?)>");
		}
		if (remoteConnectionHttps != null) {
			// On firmware matching has0635ButNot7360 the captured text is the checkbox's
			// attributes, so " checked" decides. Otherwise only "1" or "0" set the status, and any
			// other capture keeps the previous remoteStatus.
			if (BoxInfo.has0635ButNot7360(context, boxId)) {
				remoteStatus = remoteConnectionHttps.contains(" checked") ? 1 : 2;
			} else if (remoteConnectionHttps.equals("1")) {
				remoteStatus = 1;
			} else if (remoteConnectionHttps.equals("0")) {
				remoteStatus = 2;
			}
			remoteUsername = Tools.match(page, "\\[\"remoteman:settings\\/username\"\\] = \"(.*?)\"");
			if (remoteUsername == null) {
				remoteUsername = Tools.match(page, "<input type=\"hidden\" name=\"remoteman:settings\\/username\" value=\"(.*?)\" id=\"uiPostRemoteHttpsUsername\" disabled>");
			}
			String remotePortXml = Tools.match(page, "\\[\"remoteman:settings\\/https_port\"] = \"(.*?)\"");
			Log.d("Assist.parseRemote: portMatch (1) = " + remotePortXml);
			if (remotePortXml == null) {
				remotePortXml = Tools.match(page, "<input type=\"hidden\" name=\"remoteman:settings\\/https_port\" value=\"(.*?)\" id=\"uiPostRemoteHTTPSPort\" disabled>");
			}
			Log.d("Assist.parseRemote: portMatch (2) = " + remotePortXml);
			if (remotePortXml == null) {
				remotePortXml = Tools.match(page, "(?s)<input.*?name=\"remote_port\".*?value=\"(.*?)\".*?>");
			}
			Log.d("Assist.parseRemote: portMatch (3) = " + remotePortXml);
			// A numeric port from the page is used, for example "4711". Anything else gets a
			// random free port.
			if (Tools.isNumeric(remotePortXml)) {
				remotePort = Integer.parseInt(remotePortXml);
			} else {
				remotePort = randomPort();
			}
			// When remote access is switched off on the box, the port read from the page is
			// replaced by a random free port.
			if (remoteStatus == 2) {
				remotePort = randomPort();
			}
		} else {
			remoteStatus = 0;
			remoteUsername = null;
			remotePort = randomPort();
		}
		// The FTP flags are read in every case. Each is true only when its checkbox tag contains "
		// checked".
		String remoteFTPXml = Tools.match(page, "<input type=\"checkbox\" id=\"remoteFtpActive\" name=\"activate_remote_ftp\" onclick=\"onRemoteftpActiv(.*?)>");
		remoteFTP = Tools.isNotEmpty(remoteFTPXml) && remoteFTPXml.contains(" checked");
		remoteFTPXml = Tools.match(page, "<input type=\"checkbox\" id=\"uiViewUseFtps\" name=\"use_ftps\" onclick=\"onFtpsOnly(.*?)>");
		remoteUseFTPS = Tools.isNotEmpty(remoteFTPXml) && remoteFTPXml.contains(" checked");
		Log.d("Assist.parseRemote: remoteStatus = " + remoteStatus + ", remoteUser = " + remoteUsername +
				", remotePort = " + remotePort + ", remoteFTP = " + remoteFTP + ", remoteUseFTPS = " + remoteUseFTPS);
	}

	/**
	 * Auswerten der Benutzer-Seite und heraussuchen aller Benutzernamen.
	 *
	 * @param page URL-Page
	 */
	private void parseUsernames(String page) {
		// Names are gathered from three formats. A later format is tried only while the list is
		// still empty, and empty names are skipped.
		usernameList = new ArrayList<>();
		Log.d("Assist.parseUsernames");
        // The first format takes every option value on the login page, for example <option
        // value="admin"> adds "admin".
        Pattern p = Pattern.compile("<option value=\"(.*?)\"");
        Matcher m = p.matcher(page);
        while (m.find()) {
            String username = m.group(1);
            if (! Tools.isEmpty(username)) {
                Log.d("Assist.parseUsernames: username = " + username);
                usernameList.add(username);
            }
        }
        if (usernameList.isEmpty()) {
            // The second format reads the "value" entries of an "activeUsers" array written with
            // one space after the colon.
            String usersXml = Tools.match(page, "(?s)\"activeUsers\": \\[(.*?)\\]");
            if (Tools.isNotEmpty(usersXml)) {
                p = Pattern.compile("\"value\": \"(.*?)\"");
                m = p.matcher(usersXml);
                while (m.find()) {
                    String username = m.group(1);
                    if (! Tools.isEmpty(username)) {
                        Log.d("Assist.parseUsernames: username = " + username);
                        usernameList.add(username);
                    }
                }
            }
        }
		if (usernameList.isEmpty()) {
			// The third format allows any whitespace and takes a value only when its paired "text"
			// is not empty as well.
			String usersXml = Tools.match(page, "(?s)\"activeUsers\":\\s*\\[(.*?)\\]");
			if (Tools.isNotEmpty(usersXml)) {
				p = Pattern.compile("\\{\"value\":\\s*\"(.*?)\",\\s*\"text\":\\s*\"(.*?)\"\\}", Pattern.DOTALL);
				m = p.matcher(usersXml);
				while (m.find()) {
					String value = m.group(1);
					String text = m.group(2);
					if (Tools.isNotEmpty(value) && Tools.isNotEmpty(text)) {
						usernameList.add(value);
					}
				}
			}
		}
		Log.d("Assist.parseUsernames: usernameList = " + usernameList +
				", hasOnlyMigratedUserFritz1234 = " + hasOnlyMigratedUserFritz1234());
	}

	/**
	 * Auswerten der Seite mit den Box-Benutzern.
	 *
	 * @param page URL-Page
	 */
	private void parseBoxUser(String page) {
		// The page is null when no user page was read for the box's firmware. The map is built
		// from whatever was passed.
		boxUserMap = new BoxUserMap(page);
		Log.d("Assist.parseBoxUser: boxUserMap = " + boxUserMap);
	}

	private void parseDynDns(String content) {
		// The activation flag is tried in four formats. The last captures the whole input tag, so
		// "checked" in it also means activated.
		String activatedString = Tools.match(content, "\\[\"ddns:settings\\/account0\\/activated\"\\] = \"([0|1])\"");
		if (activatedString == null) {
			activatedString = Tools.match(content, "<input type=\"hidden\" name=\"ddns:settings\\/account0\\/activated\" value=\"([0|1])\" id=\"uiPostAccountEnabled\">");
		}
		if (activatedString == null) {
			activatedString = Tools.match(content, "<input.*?name=\"ddns_account0_activated\".*?value=\"([0|1])\"");
		}
		if (activatedString == null) {
			activatedString = Tools.match(content, "<input(.*?name=\"ddns_account0_activated\".*?)>");
		}
		// When the flag is found: "1" or "checked" gives status 1, anything else 2. Without a flag
		// the status is 0 and only the domain is cleared, so the provider and username keep
		// earlier values.
		if (activatedString != null) {
			if (activatedString.equals("1") || activatedString.contains("checked")) {
				dynDnsStatus = 1;
			}
			else {
				dynDnsStatus = 2;
			}
			// The provider is taken first from a selected option, then from the hidden input, then
			// from the Lua table.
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
			// Providers are read as provider0, provider1 and so on until one is missing. That
			// index ends the loop after the user-defined entry and its update URL were found. For
			// example with two providers the loop stops at i = 2 with a list of size 2.
			dynDnsProviderList = new ArrayList<String>();
			int i = 0;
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
					// Without a numbered user-defined entry, the index falls back to the list size
					// before the select options below are added, which is 0 when no numbered
					// providers were found.
					if (Tools.isNumeric(index)) {
						dynDnsProviderUserDefinedIndex = Integer.parseInt(index);
					}
					else {
						dynDnsProviderUserDefinedIndex = dynDnsProviderList.size(); // fallback
					}
					// Pages without numbered providers get the list from the options of the
					// "provider_name" select. Empty option values are skipped.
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
					// The update URL is read for that index in three formats. Umlauts are replaced
					// in the value that was found.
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
	 * Writes the DynDNS account to the box, waits, then checks that the chosen mode reaches the
	 * box's external address. The handler opens the next wizard page, or goes back to the DynDNS
	 * or auto-detect page on error.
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
				// autoDetectIp is overwritten by every message. After an error or after the
				// DynDNS-mode success it is null, because those messages carry no "data".
				autoDetectIp = bundle.getString("data");
				if (Tools.isIPv6Address(autoDetectIp)) {
					autoDetectIp = "[" + autoDetectIp + "]"; // IPv6 URL needs brackets
				}
				try {
					progress.dismiss();
				} catch (Exception e) {
				}
				// On error the page of the checked mode is shown again, so the user can change the
				// input.
				if (!Tools.isEmpty(error)) {
					error = getApplicationContext().getResources().getString(R.string.dynDnsSetError) + "\n\n" + error;
					Tools.dialogError(context, "Assist.setDynDns", R.string.assistTitle, error, stack);
					if (radioButtonDynDns.isChecked()) {
						getTabHost().setCurrentTabByTag("dyndns");
					}
					else {
						getTabHost().setCurrentTabByTag("autodetect");
					}
				}
				else { // error null -> OK
					// Firmware from 05.29 build 23841 continues to the box user page, older
					// firmware goes straight to the remote access page.
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841"))
						getTabHost().setCurrentTabByTag("boxuser");
					else
						getTabHost().setCurrentTabByTag("remote");
				}
			}
		};
		// Progress messages from the connection are shown below the fixed wait text.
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
					// From 05.21 the newer form fields go to dyn_dns.lua, older firmware gets
					// webcm field names. A non-empty update URL selects the user-defined provider
					// in both formats and writes the URL into the field of
					// dynDnsProviderUserDefinedIndex.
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
						// With the "logs" preference on, the box's response is written to storage
						// for diagnosis.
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
					// A 10-second pause comes before checking the result of the new settings.
					sleep(10000);
					// Auto-detect mode asks for the IP registered under dynDnsId. An empty answer
					// is an error, and an IP must equal one of the external addresses. An answer
					// that is not an IP is used as the error message.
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
					// DynDNS mode resolves the domain and succeeds when any resolved address
					// equals an external address. For example [A, B] with B equal to the external
					// IPv4 succeeds, otherwise the error names A.
					if (radioButtonDynDns.isChecked()) {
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
					// Errors whose text contains "unauthorized" get an extra hint about the
					// credentials.
					String error = e.getMessage();
					Log.w("Assist.setDynDns" + error);
					if (error != null && error.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
						error += "\n\n" + getString(R.string.errorUnauthorized);
					}
					Tools.sendMessage(handler, "errormessage", error, "stacktrace", Tools.stackTraceToString(e));
				}
			}
		}.start();
	}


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
		// Only a masked form of the password is logged, produced by Settings.logPassword.
		Log.d("Assist.setRemoteAndBoxUser: active = " + enabled + ", username = " + username + ", password = " + Settings.logPassword(passwort) + ", port = " + port
				+ ", addUser = " + add + ", fritzboxUsername = " + fritzboxUsername);

        final String waitForAssist = getString(R.string.waitForAssist);
        final ProgressDialog progressSetRemoteAndBoxUser = ProgressDialog.show(this, getString(R.string.assistTitle), waitForAssist, true, true);

        // A required second factor opens the two-factor dialog with every argument, and its result
        // (request code 25) replays this call from onActivityResult. Otherwise an error is shown,
        // or on success dialogFinalTest starts.
        final Handler handlerSetRemoteAndBoxUser = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message message) {
				final Bundle data = message.getData();
				final String errorMessage = data.getString("errormessage");
				final String stacktrace = data.getString("stacktrace");
				final TwoFactor twoFactor = data.getParcelable("twoFactor");

				Log.d("Assist.setRemoteAndBoxUser: twoFactor = " + twoFactor + ", errorMessage = " + errorMessage);

				try {
					progressSetRemoteAndBoxUser.dismiss();
				} catch (Exception ignore) {
				}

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

        if (connectionHome != null) {
            new Thread() {

                @Override
                public void run() {
					try {
						final Map<String, String> parameters = new HashMap<>();

						// Benutzeraccount anlegen bzw. bearbeiten
						if(BoxInfo.hasMinSubVersion(context, boxId, "05.29","23841")) {

							// A new user gets admin and phone rights. Internet access is only set
							// when the home mode is not selected. A save error in the JSON answer
							// at data.saveerror.msg is thrown as an exception.
							if(add) {
								parameters.put("enabled", "on");
								parameters.put("username", username);
								parameters.put("email", "");
								parameters.put("password", passwort);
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

								final String errorMsg = Tools.getJsonValue(response, "data,saveerror", "msg", null);
								if(Tools.isNotEmpty(errorMsg)) {
									throw new Exception(Tools.replaceUmlaut(errorMsg));
								}

							} else {
								// Nur einen vorhandenen Benutzer mit UID bearbeiten
								BoxUser boxUser = boxUserMap.findByName(username);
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

									// Internet access stays on if the user already had it, or is
									// switched on when remote access is requested.
									if (boxUser.isFromInternet() || enabled) {
										parameters.put("frominternet", "on");
									}

									parameters.put("uid", boxUser.getUid());

									// NAS, VPN and home automation rights of the loaded user are
									// posted again, with NAS given read and write on "/", so the
									// edit form repeats them.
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

							// Remote access fields are only added when enabled. With enabled false
							// just the save fields are posted.
							parameters.clear();

							if(enabled) {
								parameters.put("activate_remote_https", "on");

								if(remoteFTP) {
									parameters.put("activate_remote_ftp", "on");
								}

								if(remoteUseFTPS) {
									parameters.put("use_ftps", "on");
								}

								// From 06.60 the port is always sent together with the fields that
								// version expects. Older firmware sends an empty port for 443 and
								// an explicit port with the activation field otherwise.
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
								// The save-button fields are swapped for the apply fields of the
								// data.lua post. The other remote fields stay in the map.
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

								// Port 443 is sent as "443" only on exactly 05.29 and as an empty
								// value on the other firmware of this branch.
								if (port != 443) {
									parameters.put("remote_port_activ", "on");
									parameters.put("remote_port", String.valueOf(port));
								} else {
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

						// An empty message means success to the handler.
						handlerSetRemoteAndBoxUser.sendEmptyMessage(0);
					} catch (Exception e) {
						Log.w("Assist.setRemoteAndBoxUser", e);
						Tools.sendMessage(handlerSetRemoteAndBoxUser, e);
					}
                }
            }.start();
        }
	}

	/**
	 * Accepts the box as registered when the status text equals one of four localized registration
	 * sentences, or when myFritzStatusGreen is set. For example a null text with a green status
	 * gives true.
	 */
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
					if(!Tools.isEmpty(myFritzHtml)) {
						parseMyFritz(myFritzHtml);
					}

					if(!Tools.isEmpty(myFritzInfo)) {
						parseMyFritzInfo(myFritzInfo);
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
                    	// The progress text announces the 30 seconds before the thread sleeps.
                    	connectionHome.sendNewState(getString(R.string.myFritzPleaseWait, 30));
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

                        if(msgError != null && msgError.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
                        	msgError += "\n\n" + getString(R.string.errorUnauthorized);
                        }

                    	data.putString("errormessage", msgError);
                    	data.putString("stacktrace", Tools.stackTraceToString(e));
                    }

                    // The message is sent in both the success and the error case, so the progress
                    // dialog is always closed.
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
		builder.setMessage(!myFritzEnabled ? R.string.myFritzManualSetup : R.string.myFritzFixError);
		builder.setPositiveButton(R.string.next, (dialog1, which) -> {
            final String sid = connectionHome != null ? connectionHome.getLastSid() : "";
            final String path = BoxInfo.hasMinSubVersion(context, boxId, "06.60") ? "?lp=mfSet" : "/internet/myfritz.lua";

            // From 06.60 the page is "?lp=mfSet", so the session is appended with "&", otherwise
            // with "?". For example a session "abc" gives base + "?lp=mfSet&sid=abc".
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

		builder.setNeutralButton(R.string.textViewAutoDetectTitle, (dialog1, which) -> checkRadio(R.id.radioButtonAutoDetect));
		builder.show();
	}
	
	/**
	 * Tests the connection the app will use later, through the chosen mode's address and
	 * credentials. On success it moves to the area code page, the last page before saving.
	 */
	private void dialogFinalTest() {
		Log.d("Assist.dialogFinalTest");
		
		// Remove existing SID
		Connection.resetSid(context, boxId);

		// Stored WiFi names are cleared here and written again only when the areacode page saves.
		Settings.setPreference(context, boxId, "localwifissid", "");
		Settings.setPreference(context, boxId, "localwifibssid", "");

		// Home mode uses the local address over HTTP. The three external modes use the DynDNS
		// domain, the MyFritz DNS name or the auto-detected IP with the protocol for 443.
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
		
		// Four credential cases. Home with a password-only box sends the box password, home with a
		// user sends the remote user. External with a password-only box sends both, external with
		// a user sends only the remote user.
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

		final ProgressDialog progressTest = ProgressDialog.show(Assist.this, getString(R.string.assistTitle), dialogMessage, true, true);
		
		final String message = dialogMessage;
		
		// The certificate reader posts "certfingerprint" messages to this same handler. These only
		// store the fingerprint and keep the progress dialog open until the page result, which
		// carries either an error or nothing.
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
				    // Certificate checking is 2 for a valid letsencrypt certificate with MyFritz
				    // enabled and selected, 1 for any other port than 80, and 0 for the home mode
				    // on port 80.
				    int checkcert = 0;
					if (letsEncryptEnabledAndValid && myFritzEnabled && radioButtonMyFritz.isChecked()) {
						checkcert = 2;
					} else if (remotePort != 80) {
						checkcert = 1;
					}
					
					Log.w("Assist.dialogFinalTest: checkCert = " + checkcert);

					Settings.setPreference(context, boxId, "checkcert", checkcert);
				    
					// Port 80 clears the stored fingerprint. Otherwise certificates are read from
					// the local base URL on the external port, and a failure is only logged.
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

					// From 05.27 the box's root page is read with the session, older firmware uses
					// readPage.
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
	 * Signs the box into MyFritz with a new or an existing account. The handler parses the
	 * returned pages and decides whether to wait for the mail, show an error or continue.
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

		    	// The pages are parsed before the error check, so status fields are updated even
		    	// when a later request failed.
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

	    			// From 06.98 the error text gets fixed German steps for setting MyFritz up
	    			// again on the box.
	    			if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
	    				dialogMessage += "\n\nBitte verfahre wie folgt:\n\n1. Rufe http://fritz.box - Internet - MyFRITZ!-Konto auf\n2. Richte MyFRITZ! neu ein, bis der Status auf grün steht\n3. Start den Assistenten in BoxToGo neu";
	    			}
	    			
	    			Tools.dialogError(context, "Assist.setMyFritz", R.string.assistTitle, dialogMessage, stackTrace);
	    			
	    			getTabHost().setCurrentTabByTag("myfritz");
	    		} else {
	    			// A new account needs the mail confirmation first, so no status check is done
	    			// here and the waiting page opens.
	    			if (checkBoxMyFritzNewAccount.isChecked()) {
			    		getTabHost().setCurrentTabByTag("myfritzwaitformail");
			    		return;
			    	}

	    			// An empty or unknown status text means the box is not registered yet. The
	    			// wizard stays on the MyFritz page.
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
	    			
					// A new account takes two posts: the account data in assistant mode, then the
					// save with MyFritz and HTTPS switched on. The save answer is the page passed
					// back.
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
		    			// An existing account takes four steps: register the box, confirm the
		    			// HTTPS step with placeholder passwords, save with MyFritz on, then wait
		    			// and read the status.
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
		    			// This step sends "****" in both password fields, while the real password
		    			// goes with the register and save steps.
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
		    			sleep(waitSec * 1000);

		    			is = connectionHome.getWithSid("/internet/myfritz.lua", "");
		    			String resultPage = Tools.convertStreamToString(context, is, "UTF-8");

		    			data.putString("pagemyfritz", resultPage);

		    			if (Settings.getPreference(context, "logs", false)) {
		    				Tools.writeStringToSD(context, boxId, "myfritz_result.lua.html", resultPage);
		    			}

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
	
	/**
	 * Reads the SOAP GetInfo answer: NewEnabled "1" gives status 1, "0" gives 2, a missing tag
	 * gives 0.
	 */
	private void parseMyFritzInfo(String pageInfo) {
		Tools.logSplit(pageInfo);
		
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
		
		// Overwrites the DNS name set by parseMyFritz and becomes null when the tag is missing.
		myFritzDynDnsName = Tools.match(pageInfo, "<NewDynDNSName>(.*?)<\\/NewDynDNSName>");

		Log.d("Assist.parseMyFritzInfo: myFritzStatus = " + myFritzStatus + ", myFritzDynDnsName = " + myFritzDynDnsName + ", myFritzEnabled = " + myFritzEnabled);
	}
	
	/**
	 * Parse MyFRITZ! page.
	 * @param page
	 */
	private void parseMyFritz(String page) {
		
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
		
		// An enabled certificate counts as valid when no state is given or the state is "valid".
		// For example enabled with "pending" gives false.
		letsEncryptEnabledAndValid = letsEncryptEnabled && (lentsEncryptState == null || lentsEncryptState.equals("valid"));

		if (page.contains("\"mfEnabled\"")) { // "mfEnabled" : true,
			// This pattern allows no whitespace around the colon. When it does not match, false is
			// used.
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
		
		// The status counts as green when "led_green" appears anywhere on the page, or when
		// MyFritz is enabled and has a DNS name.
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

		if (!Tools.isEmpty(result)) {
			return result;
		}

		try {
			page = Tools.match(page, "(?m)^(\\{\"pid\":\"overview\".*?)$");

			JSONObject jsonObject = new JSONObject(page);
			
			JSONArray jsonArrayConnections = jsonObject.getJSONObject("data").getJSONObject("internet").getJSONArray("connections");
		
			for (int i = 0; i < jsonArrayConnections.length(); i++) {
				JSONObject jsonObjectConnections = jsonArrayConnections.getJSONObject(i);

				String ip = jsonObjectConnections.getJSONObject("ipv6").getString("ip");
		
				if (Tools.isNotEmpty(ip)) {
					// Only the leading hex and colon part is kept, for example "2001:db8::1/64"
					// gives "2001:db8::1". A later connection with an ip replaces an earlier one.
					result = Tools.match(ip, "([0-9a-fA-F:]+)");
				}
			}
		} catch (Exception ex) {
			Log.w("Assist.parseExternalIpv6", ex);
		}

		Log.d("Assist.parseExternalIpv6: result (2) = " + result);
		
		return result;
	}
	
	/**
	 * Plain GET without a session, for pages the box serves before login. Redirects are followed.
	 */
	private String download(final String url) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setInstanceFollowRedirects(true);
		
		return Tools.convertStreamToString(context, urlConnection.getInputStream(), "UTF-8");
	}

	/**
	 * True only for firmware from 07.24 whose login list holds exactly one name of the form
	 * "fritz" plus four digits. For example ["fritz1234"] gives true, while ["fritz1234", "admin"]
	 * gives false.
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
	 * Reads box info, login names and the password settings page from the local address before
	 * login, then sets up the login page. A missing password on the box, an old firmware or a read
	 * error stops the wizard here with a dialog.
	 */
	private void dialogBaseUrl(final String baseUrl, final int port, final boolean showFoundBox) {
		Log.d("Assist.dialogBaseUrl: baseUrl = " + baseUrl + ", port = " + port);
		// The session and the IP request time are cleared, so the new login starts without a
		// stored session.
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "sid", "");
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastiprequest", 0L);
		String msg = getString(R.string.waitForAssist);
		final ProgressDialog progressTest = ProgressDialog.show(this, getString(R.string.assistTitle), msg, true, true);
		final Handler checkLogin = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				Bundle b = msg.getData();
				String pageUsernames = b.getString("pageusernames");
				String pagePassword = b.getString("pagepassword");
				String error = b.getString("errormessage");
				String stackTrace =  b.getString("stacktrace");
				String hint = b.getString("hint");

				try { progressTest.dismiss(); } catch (Exception ex) {}

				// With a single configured box, the name field is prefilled with the model.
				if (BoxChoose.getCount(context) == 1 && Tools.isNotEmpty(BoxInfo.getModel(context, boxId))) {
					editTextBoxName = (EditText) findViewById(R.id.editTextBoxName);
					editTextBoxName.setText(BoxInfo.getModel(context, boxId));
				}

				final boolean noPasswordSet;
				final String passwordLink;

				// "No password set" is read from the password page in the format of the firmware.
				// The matching page link is opened by the info dialog's button.
				if (Tools.isNotEmpty(pagePassword)) {
					if (BoxInfo.has0635ButNot7360(context, boxId)) {
						String match = Tools.match(pagePassword, "<input([^<>]*?id=\"uiAuth_mode:skip\"[^<>]*?)>");
						noPasswordSet = (Tools.isNotEmpty(match) && match.contains("checked")) || pagePassword.contains("\"auth_mode\":\"skip\"");
						passwordLink = baseUrl + ":" + port + "/?lp=userSet";
					} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
						String match = Tools.match(pagePassword, "<input(.*?id=\"uiAuth_mode:skip\".*?>)");
						noPasswordSet = Tools.isNotEmpty(match) && match.contains("checked");
						passwordLink = baseUrl + ":" + port + "/system/boxuser_settings.lua";
					} else {
						noPasswordSet = Tools.isNotEmpty(pagePassword) && pagePassword.contains("<input type=\"password\" id=\"uiNew\" name=\"newpass\">");
						passwordLink = baseUrl + ":" + port + "/system/kennwort.lua";
					}
				} else {
					noPasswordSet = false;
					passwordLink = null;
				}
				Log.d("Assist.dialogBaseUrl: noPasswordSet = " + noPasswordSet + ", passwordLink = " + passwordLink);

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

					// Three login layouts: a spinner when login names exist and are not just one
					// migrated name, a free username field from 07.24 when none were read, and a
					// password-only form otherwise.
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
						// The stored user is preselected when it is in the list. indexOf gives -1
						// otherwise and the selection is left as it is.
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
				Message msg = new Message();
				Bundle b = new Bundle();
				try {
					String url = baseUrl + ":" + port;
					String result = Settings.readBoxInfo(context, url);
					b.putString("pageboxinfo", result);
					if (Tools.isNotEmpty(result)) {
						boxInfo = new BoxInfo(result);
						Log.d("Assist.dialogBaseUrl: boxInfo = " + boxInfo);
						// Box info is stored only when it has a name. The firmware checks below
						// use BoxInfo keyed by boxId.
						if (Tools.isNotEmpty(boxInfo.getName())) {
							SettingsDatabase.getInstance().put(getContentResolver(), boxId, "boxinfo", result);
						}
						// An unsupported model only adds a hint. Firmware below the minimum
						// throws, so the thread reports an error and none of the later pages are
						// read.
						if (!boxInfo.isInModelList(BoxSupport.SUPPORTED_MODELS)) {
							b.putString("hint", getString(R.string.modelNotSupported, boxInfo.getModel()));
						}
						if (!boxInfo.hasMinSubVersion(BoxSupport.MIN_SUB_VERSION)) {
							throw new BoxToGoException("Assist.dialogBaseUrl.firmwareTooOld", getString(R.string.firmwareTooOld, boxInfo.getVersion(), boxInfo.getModel(), BoxSupport.MIN_SUB_VERSION));
						}
					}
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841")) {
						String pageUsernames = download(baseUrl + ":" + port + "/login.lua");
						if (Settings.getPreference(context, "logs", false)) Tools.writeStringToSD(context, boxId, "login.lua.html", pageUsernames);
						b.putString("pageusernames", pageUsernames);
					}
					// The password page is read in the format of the firmware: a data.lua POST
					// from 07.00, a data.lua GET for has0635ButNot7360, a settings page from
					// 05.27, or an older password page. A failure is only logged and counts as a
					// set password.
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

  /**
   * Logs in through connectionHome and reads every page the later steps need. The handler parses
   * them into fields, prefills all mode pages, chooses a default mode and opens the choose page.
   */
  private void dialogLogin() {
    Log.d("Assist.dialogLogin");

    Connection.resetSid(context, boxId);
    
    final String message = getString(R.string.waitForAssist);    
    final ProgressDialog progressTest = ProgressDialog.show(Assist.this, getString(R.string.assistTitle), message, true, true);

    // Handler to get results
    final Handler handler = new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Log.d("Assist.dialogLogin.handler");
        Bundle bundle = msg.getData();
        String errorMessage = bundle.getString("errormessage");
        String stacktrace = bundle.getString("stacktrace");
        String pageRemote = bundle.getString("pageremote");
        String pageDynDns = bundle.getString("pagedyndns");
        String pageMyFritz = bundle.getString("pagemyfritz");
        String pageBoxUser = bundle.getString("pageboxuser");
        String pageMyFritzInfo = bundle.getString("pagemyfritzinfo");
        String pageExternaliP = bundle.getString("pageexternalip");
        String openPorts = bundle.getString("openPorts");
        String pagePhoneline = bundle.getString("phoneline");
        String boxName = bundle.getString("boxName");

        try { progressTest.dismiss(); } catch (Exception e) { }

        // Open ports and phone line are parsed even when the read failed, with whatever was
        // collected before the error.
        parseOpenPorts(openPorts);
        parsePhoneline(pagePhoneline);

        if (!Tools.isEmpty(errorMessage)) {
          String message = getString(R.string.errorConnectingFritzBox);

          message += "\n\n" + errorMessage;

          Tools.dialogError(context, "Assist.dialogLogin", R.string.assistTitle, message, stacktrace);
        } else {
          // parseMyFritz runs before parseMyFritzInfo, so the SOAP info's status and DNS name win.
          if (Tools.isNotEmpty(pageRemote)) {
            parseRemote(pageRemote);
          }
          if (Tools.isNotEmpty(pageDynDns)) {
            parseDynDns(pageDynDns);
          }
          if (Tools.isNotEmpty(pageMyFritz)) {
            parseMyFritz(pageMyFritz);
          }
          if (Tools.isNotEmpty(boxName)) {
            parseBoxName(boxName);
          }
          parseBoxUser(pageBoxUser);
          if (!Tools.isEmpty(pageMyFritzInfo)) {
            parseMyFritzInfo(pageMyFritzInfo);
          }

          if (Tools.isNotEmpty(pageExternaliP)) {
            externalIpAddressV4 = parseExternalIpv4(pageExternaliP);
            externalIpAddressV6 = parseExternalIpv6(pageExternaliP);
            // An internal external IPv4 means the box is not online itself. The dialog offers the
            // manual setup help, the home mode, or ignoring it. A shared address shows a second
            // dialog, and both can appear.
            if (Tools.isNotEmpty(externalIpAddressV4)) {
              if (Tools.isInternalIPAddress(externalIpAddressV4)) {
                new AlertDialog.Builder(context).setTitle(R.string.assistTitle).setMessage(R.string.notConnectedToInternet)
                        .setPositiveButton(R.string.manualSetup, (dialog, whichButton) -> {
                          Tools.openWebsite(context, getString(R.string.credentialsManualkHelpLink));
                          finish();
                        })
                        .setNeutralButton(R.string.textViewHomeTitle, (dialog, whichButton) -> checkRadio(R.id.radioButtonHome))
                        .setNegativeButton(R.string.ignore, null).show();
              }
              if (Tools.isSharedIpAddress(externalIpAddressV4)) {
                dialogSharedIpAddress();
              }
            }
          }

          // The MyFritz choice is hidden when no MyFritz status was read.
          findViewById(R.id.radioGroupMyFritz).setVisibility(myFritzStatus == 0 ? View.GONE : View.VISIBLE);

          TextView tvheader = (TextView) findViewById(R.id.textviewmyfritzheader);
          // Without a known account email the page offers a new account. Otherwise email and a
          // password placeholder are prefilled and the show-password box is disabled.
          if (Tools.isEmpty(myFritzEmail)) {
            tvheader.setText(R.string.textviewmyfritznewheader);
            checkBoxMyFritzNewAccount.setChecked(true);
          } else {
            tvheader.setText(R.string.textviewmyfritzexistsheader);
            editTextMyFritzEmail.setText(myFritzEmail);
            editTextMyFritzPassword.setText("****");
            checkBoxMyFritzPassword.setEnabled(false);
            checkBoxMyFritzNewAccount.setChecked(false);
          }

          editTextDynDnsDomain.setText(dynDnsDomain);
          editTextDynDnsUpdateUrl.setText(dynDnsUpdateUrl);
          editTextDynDnsUsername.setText(dynDnsUsername);
          // The password placeholder is only set when both domain and username are known. isValid
          // accepts the placeholder unchanged in password fields.
          if (!Tools.isEmpty(dynDnsDomain) && !Tools.isEmpty(dynDnsUsername)) {
            editTextDynDnsPassword.setText("****");
            checkBoxDynDnsPassword.setEnabled(false);
          }
          if (dynDnsProviderList != null && !dynDnsProviderList.isEmpty()) {
            findViewById(R.id.textViewDynDnsProvider).setVisibility(View.VISIBLE);
            spinnerDynDns.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter(context, android.R.layout.simple_spinner_item, dynDnsProviderList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDynDns.setAdapter(dataAdapter);
            // The German provider name is mapped to the English entry when only that one is
            // listed. If neither is found, -1 is passed to the spinner.
            int dynDnsProviderIndex = dynDnsProviderList.indexOf(dynDnsProvider);
            // correct Benutzerdefiniert to userdefined
            if (dynDnsProviderIndex < 0 && dynDnsProvider != null && dynDnsProvider.equals("Benutzerdefiniert")) {
              dynDnsProviderIndex = dynDnsProviderList.indexOf("userdefined");
            }
            spinnerDynDns.setSelection(dynDnsProviderIndex);
            // updateurl
            spinnerDynDns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the user-defined provider shows the update URL field. Picking any other
                // provider clears the URL, so setDynDns posts the named provider.
                String dynDnsProvider = spinnerDynDns.getAdapter().getItem(position).toString();
                if (!Tools.isEmpty(dynDnsProvider)) {
                  boolean userdefined =
                          dynDnsProvider.equals("Benutzerdefiniert") || dynDnsProvider.equals("userdefined");
                  editTextDynDnsUpdateUrl.setVisibility(userdefined ? View.VISIBLE : View.GONE);
                  if (!userdefined) {
                    editTextDynDnsUpdateUrl.setText("");
                  }
                }
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView) {}
            });
          } else {
            findViewById(R.id.textViewDynDnsProvider).setVisibility(View.GONE);
            spinnerDynDns.setVisibility(View.GONE);
          }

          // The id is taken in this order: the stored value, then the hex id in an galdeto update
          // URL, then a newly generated 16-character id. The result is stored under "dyndnsid" so
          // later runs reuse it.
          if (Tools.isEmpty(dynDnsId)) {
            dynDnsId = Tools.match(dynDnsUpdateUrl, "almisoft\\.de\\/boxtogo\\/dyndns\\/\\?([0-9A-F\\-]+)");
          }
          if (Tools.isEmpty(dynDnsId)) {
            dynDnsId = Connection.genId(context, boxId, 16);
          }
          if (!Tools.isEmpty(dynDnsId)) {
            Settings.setPreference(context, boxId, "dyndnsid", dynDnsId);
            editTextFritzBoxId.setText(dynDnsId);
          }

          // Precedence is: an active MyFritz status, then an update URL containing "galdeto.de",
          // then an active DynDNS status, then a stored port of "80", else MyFritz.
          if (myFritzStatus == 1) {
            checkRadio(R.id.radioButtonMyFritz);
          } else if (dynDnsUpdateUrl != null && dynDnsUpdateUrl.contains("galdeto.de")) {
            checkRadio(R.id.radioButtonAutoDetect);
          } else if (dynDnsStatus == 1) {
            checkRadio(R.id.radioButtonDynDns);
          } else if (Settings.getPreference(context, boxId, "port", "").equals("80")) {
            checkRadio(R.id.radioButtonHome);
          } else {
            checkRadio(R.id.radioButtonMyFritz);
          }

          // MyFritz cannot be the default when no MyFritz status was read.
          if (myFritzStatus == 0 && radioButtonMyFritz.isChecked()) {
            // fall back to auto detect
            checkRadio(R.id.radioButtonAutoDetect);
          }

          TextView tvMyFritzStatus = (TextView) findViewById(R.id.textViewMyFritzStatus);
          tvMyFritzStatus.setVisibility(View.GONE);
          // The MyFritz status note is shown when MyFritz is off or not green. An enabled but not
          // green MyFritz also moves the default to auto-detect.
          if (!myFritzEnabled || !myFritzStatusGreen) {
            if (radioButtonMyFritz.isChecked() && myFritzEnabled && !myFritzStatusGreen) {
              checkRadio(R.id.radioButtonAutoDetect);
            }

            tvMyFritzStatus.setVisibility(View.VISIBLE);
            tvMyFritzStatus.setText(!myFritzEnabled ? R.string.myFritzNotEnabled : R.string.myFritzFaultyStatus);
          }

          TextView tvremoteheader = (TextView) findViewById(R.id.textViewRemoteHeader);
          // A known remote user is prefilled and the header says an access exists.
          if (Tools.isEmpty(remoteUsername)) {
            tvremoteheader.setText(R.string.tetviewremotenewheader);
          } else {
            editTextRemoteUsername.setText(remoteUsername);
            tvremoteheader.setText(R.string.tetviewremoteexistsheader);
          }

          // The spinner list drops "ftpuser" and names like "fritz1234", and gets an "add user"
          // entry at the end when any names remain. For example [admin, ftpuser, fritz1234]
          // becomes [admin, <add>].
          List<String> boxUserList = boxUserMap.namesList();
          Log.d("Assist.dialogLogin.handler.BoxUser: boxUserMap = " + boxUserMap + ", boxUserList = " + boxUserList);
          boxUserList.remove("ftpuser");
          // remove username = fritz0000
          for (int i = boxUserList.size() - 1; i >= 0; i--) {
            if (boxUserList.get(i).matches("fritz[0-9]{4}")) {
              boxUserList.remove(i);
            }
          }
          if (!boxUserList.isEmpty()) {
            boxUserList.add(context.getString(R.string.addBoxUser));
          }
          final ArrayAdapter<String> dataAdapter =
                  new ArrayAdapter(context, android.R.layout.simple_spinner_item, boxUserList);
          dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spinnerBoxUsernames.setAdapter(dataAdapter);
          int boxUserIndex = boxUserList.indexOf(fritzboxUsername);
          Log.d("Assist.dialogLogin.handler.BoxUser: boxUserList = " + boxUserList + ", fritzboxUsername = " + fritzboxUsername + ", fritzboxPassword = " + (Tools.isEmpty(fritzboxPassword) ? fritzboxPassword : "****") +
                ", index = " + boxUserIndex + ", remoteUsername = " + remoteUsername + ", remoteUsername (prefs) = " +
                Settings.getPreference(context, boxId, "remoteusername", ""));

          // When the stored user is listed it is selected, its password or a placeholder is filled
          // in, and revealing it is blocked.
          if (boxUserIndex >= 0 && boxUserIndex <= boxUserList.size() - 1) {
            spinnerBoxUsernames.setSelection(boxUserIndex);
            if (Tools.isEmpty(fritzboxPassword)) {
              editTextBoxPassword.setText("****");
            } else {
              editTextBoxPassword.setText(fritzboxPassword);
            }
            checkBoxBoxPassword.setEnabled(false);
          }
          spinnerBoxUsernames.setVisibility(!boxUserList.isEmpty() ? View.VISIBLE : View.GONE);
          TextView boxUserHeader = (TextView)findViewById(R.id.textViewBoxUserHeader);
          boxUserHeader.setText(boxUserList.isEmpty() ? R.string.textViewBoxUserHeaderNew : R.string.textViewBoxUserHeader);
          editTextBoxUsername.setVisibility(boxUserList.isEmpty() ? View.VISIBLE : View.GONE);

          spinnerBoxUsernames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
              // The last item is the add entry. It shows the username field and clears the
              // password, while picking an existing user hides and clears the username field.
              if (position == spinnerBoxUsernames.getCount() - 1) {
                editTextBoxUsername.setVisibility(View.VISIBLE);
                editTextBoxPassword.setText(null);
                checkBoxBoxPassword.setEnabled(true);
              } else {
                editTextBoxUsername.setText(null);
                editTextBoxUsername.setVisibility(View.GONE);
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
          });

          // go directly to the choose tab
          getTabHost().setCurrentTabByTag("choose");
        }
      }
    };

    connectionHome.setStateHandler(new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String state = bundle.getString("state");

        try { progressTest.setMessage(message + "\n\n" + state); } catch (Exception e) { }
      }
    });

    // read the box pages in the background
    new Thread() {
      @Override
      public void run() {
        Message msg = new Message();
        Bundle data = new Bundle();

        try {
          Log.d("Assist.dialogLogin.remote");
          InputStream is;
          // Remote access page: lua page from 05.27, readPage before.
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
            is = connectionHome.getWithSid("/internet/remote_https.lua", "");
          } else {
            is = connectionHome.readPage("remote_https", "internet");
          }

          String pageRemote = Tools.convertStreamToString(context, is, "UTF-8");

          data.putString("pageremote", pageRemote);

          if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, "remote_https.lua.html", pageRemote);
          }

          // current dyndns settings
          Log.d("Assist.dialogLogin.dyndns");
          String pageDynDns = null;
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.21")) {
            is = connectionHome.getWithSid("/internet/dyn_dns.lua", "");
          } else {
            is = connectionHome.readPage("dyndns", "internet");
          }
          pageDynDns = Tools.convertStreamToString(context, is, "UTF-8");

          data.putString("pagedyndns", pageDynDns);

          if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, "dyn_dns.lua.html", pageDynDns);
          }

          Log.d("Assist.dialogLogin.myfritz");
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.20")) {
            if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
              Map<String, String> param = new HashMap<String, String>();
              param.put("page", "mfSet");
              is = connectionHome.postWithSid("/data.lua", param);
            } else {
              is = connectionHome.getWithSid("/internet/myfritz.lua", "");
            }

            String pageMyFritz = Tools.convertStreamToString(context, is, "UTF-8");

            data.putString("pagemyfritz", pageMyFritz);

            if (Settings.getPreference(context, "logs", false)) {
              Tools.writeStringToSD(context, boxId, "myfritz.lua.html", pageMyFritz);
            }
          }

          // Phone devices and phone line are optional. Their errors are only logged, and the other
          // reads go on.
          Log.d("Assist.dialogLogin.phoneDevices");
          try {
            SortedMap<String, String> map = connectionHome.readPhonedevices();
            if (map != null && !map.isEmpty()) {
              SettingsDatabase settingsdb = SettingsDatabase.getInstance();
              settingsdb.putStringStringMap(getContentResolver(), boxId, "phonedevices", map);
            }
          } catch (Exception e) {
            Log.w("Assist.dialogLogIn.readPhonedevices", e);
          }

          try {
            if (BoxInfo.has0635ButNot7360(context, boxId)) {
              data.putString("phoneline", connectionHome.postWithSidToString("/data.lua", "page", "phoneline"));
            } else {
              data.putString("phoneline", connectionHome.getWithSidToString("/fon_num/sip_option.lua", ""));
            }
          } catch (Exception e) {
            Log.w("Assist.dialogLogIn.phoneline", e);
          }

          Log.d("Assist.dialogLogin.boxUser");
          // User list source by firmware: REST API from 07.39, data.lua from 07.19, list page from
          // 05.27, none before. An error here ends the whole read.
          if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
            data.putString("pageboxuser", connectionHome.getWithSidToString("/api/v0/boxusers", "", "UTF-8", true));
          } else if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
            data.putString("pageboxuser", connectionHome.postWithSidToString("/data.lua", "page", "user"));
          } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
            data.putString("pageboxuser", connectionHome.getWithSidToString("/system/boxuser_list.lua", ""));
          }

          Log.d("Assist.dialogLogin.dialHelperPhoneDevices");
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
            try {
              SortedMap<String, String> map = connectionHome.readDialHelperPhoneDevices();
              if (map != null && !map.isEmpty()) {
                SettingsDatabase settingsdb = SettingsDatabase.getInstance();
                settingsdb.putStringStringMap(getContentResolver(), boxId, "dialhelperphonedevices", map);
              }
            } catch (Exception e) {
              Log.w("Assist.dialogLogIn.dialHelperPhoneDevices", e);
            }
          }

          Log.d("Assist.dialogLogin.externalIp");
          String pageExternaliP = "";

          // From 05.04 the external IP is asked via the PPP SOAP service, then the IP service,
          // then the monitor page, each only when the one before threw. An error from the last
          // fallback ends the whole read.
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.04")) {
            try {
              pageExternaliP +=
                      connectionHome.soapRequest("/upnp/control/wanpppconn1", "urn:dslforum-org:service:WANPPPConnection:1",
                              "GetExternalIPAddress", null);
            } catch (Exception e) {
              Log.w("Assist.dialogLogIn.ExternalIPAddress.WANPPPConnection", e);
              
              try {
                pageExternaliP +=
                        connectionHome.soapRequest("/upnp/control/wanipconnection1", "urn:dslforum-org:service:WANIPConnection:1",
                                "GetExternalIPAddress", null);
              } catch (Exception ex) {
                Log.w("Assist.dialogLogIn.ExternalIPAddress.WANIPConnection", ex);
                
                is = connectionHome.getWithSid("/internet/inetstat_monitor.lua", "");
                pageExternaliP += Tools.convertStreamToString(context, is, "UTF-8");
              }
            }
          }

          // From 06.25 build 30584 the home page and the overview JSON are appended, and
          // parseExternalIpv6 reads that JSON. Older firmware appends the status and home pages.
          if (BoxInfo.hasMinSubVersion(context, boxId, "06.25", "30584")) {
            is = connectionHome.getWithSid("/home/home.lua", "");
            pageExternaliP += Tools.convertStreamToString(context, is, "UTF-8");
            try {
              Map<String, String> param = new HashMap<String, String>();
              param.put("page", "overview");
              pageExternaliP += connectionHome.postWithSidToString("/data.lua", param, "UTF-8");
            } catch (Exception e) {
              Log.w("Assist.dialogLogIn.ExternalIPAddress.data.lua", e);
            }
          } else {
            is = connectionHome.readPage("inetstat", "internet");
            pageExternaliP += Tools.convertStreamToString(context, is, "UTF-8");

            is = connectionHome.readPage("home", "home");
            pageExternaliP += Tools.convertStreamToString(context, is, "UTF-8");
          }

          data.putString("pageexternalip", pageExternaliP);

          if (Settings.getPreference(context, "logs", false)) {
            Tools.writeStringToSD(context, boxId, "inetstat.webcm.html", pageExternaliP);
          }

          Log.d("Assist.dialogLogin.myFritzSoap");
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.20")) {
            String pageMyFritzInfo =
                    connectionHome.soapRequest("/upnp/control/x_myfritz", "urn:dslforum-org:service:X_AVM-DE_MyFritz:1", "GetInfo",
                            null);

            data.putString("pagemyfritzinfo", pageMyFritzInfo);
          }

          // The open port read is skipped for exactly this version string. Its errors are only
          // logged.
          if (!"154.07.19-75737".equals(BoxInfo.getVersion(context, boxId))) {
            try {
              data.putString("openPorts", connectionHome.postWithSidToString("/data.lua", "page", "secCheck"));
            } catch (Exception e) {
              Log.w("Assist.dialogLogin.openPorts", e);
            }
          }

          // The box name is only read when one box is configured, matching the visible name field.
          if (BoxChoose.getCount(context) == 1) {
            try {
              data.putString("boxName", connectionHome.postWithSidToString("/data.lua", "page", "boxname"));
            } catch (Exception e) {
              Log.w("Assist.dialogLogin.boxName", e);
            }
          }
        } catch (Exception e) {
          String error = e.getMessage();

          Log.w("Assist.dialogLogin", e);
          if (error != null && error.toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
            error += "\n\n" + getString(R.string.errorUnauthorized);
          }

          data.putString("errormessage", error);
          data.putString("stacktrace", Tools.stackTraceToString(e));
        }

        msg.setData(data);
        handler.sendMessage(msg);
      }
    }.start();
  }

	/**
	 * Reads the box name from data.vars.value and shows it in the name field. On any parse error
	 * the field and boxName keep their previous values.
	 */
	private void parseBoxName(final String result) {
		try {
			final JSONObject json = new JSONObject(result);
			boxName = json.getJSONObject("data").getJSONObject("vars").getString("value");

			if (Tools.isNotEmpty(boxName)) {
				editTextBoxName = (EditText)findViewById(R.id.editTextBoxName);
				editTextBoxName.setText(boxName);
			}
		} catch (final Exception e) {
			Log.w("Assist.parseBoxName", e);
		}

		Log.d("Assist.parseBoxName: boxName = " + boxName);
	}

	/**
	 * Fills country and area code from the box's phone line settings. For example LKZ "49",
	 * OKZPrefix "0" and OKZ "123" give "+49" and "0123".
	 */
	private void parsePhoneline(final String result) {
		Log.d("Assist.parsePhoneline");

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

		// The area code is only set when both prefix and code were found.
		if (Tools.isNotEmpty(okzPrefixValue) && Tools.isNotEmpty(okzValue)) {
			editTextAreaCode.setText(okzPrefixValue + okzValue);
		}
	}

	/**
	 * Collects every "externPort" value of the security check page, for example "8080" or
	 * "40000-40010". An empty page leaves the list empty.
	 */
	private void parseOpenPorts(final String result) {
		Log.d("Assist.parseOpenPorts");
		openPorts.clear();

		if (Tools.isNotEmpty(result)) {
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

	/**
	 * Warns that the external address is shared. Ignore closes the dialog, while the help button
	 * stays open as described below.
	 */
	private void dialogSharedIpAddress() {
		Log.d("Assist.dialogSharedIpAddress");
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.noPublicIpAddress);
		builder.setPositiveButton(R.string.help, null);
		builder.setNegativeButton(R.string.ignore, null);

		final AlertDialog dialog = builder.create();

		// the positive button opens the help page without closing the dialog
		dialog.setOnShowListener(dialog1 -> ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			Tools.openWebsiteWithAppParams(context, context.getString(R.string.webHelpNoPublicIpAddress));
		}));

		dialog.show();
	}

	/**
	 * Checks exactly the radio matching the id and clears the other three. An unknown id clears
	 * all four.
	 */
	private void checkRadio(final int resourceId) {
		radioButtonMyFritz.setChecked(resourceId == R.id.radioButtonMyFritz);
		radioButtonDynDns.setChecked(resourceId == R.id.radioButtonDynDns);
		radioButtonAutoDetect.setChecked(resourceId == R.id.radioButtonAutoDetect);
		radioButtonHome.setChecked(resourceId == R.id.radioButtonHome);
	}

	/**
	 * Shows a toast and focuses the field on the first failed rule. The rules are checked in
	 * order: not empty, the "****" placeholder in password fields is accepted as is, at least
	 * minChar characters, then only characters from validChars. For example minChar 3 with "+4"
	 * fails on length.
	 */
	private boolean isValid(final EditText editText, final int minChar, final String validChars) {
		boolean valid = true;
		final String text = editText.getText().toString();
		final int textLength = text.length();
		final int inputType = editText.getInputType();
		// The password variation bit of the input type decides whether the placeholder rule
		// applies.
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

			// The first character missing from validChars is named in the toast, and the check
			// stops there.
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

	/**
	 * Shows the final success dialog, which can only be left with its close button. After a login
	 * on a background thread it starts the refresh services for every main tab and sets the
	 * alarms.
	 */
	private void dialogRefreshAll() {
		Log.d("Assist.dialogRefreshAll");

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(context).inflate(R.layout.success_refresh_all, null);
		builder.setView(view);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.close, (dialog, which) -> finish());

		progressRefreshAll = builder.show();

		Log.d("Assist.refreshAll");

		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				// One service start per main tab. The calls list is marked as a manual refresh.
				for (final String TAB : Main.TAB_KEYS) {
					final Intent intent = new Intent(context, ConnectionService.class);
					intent.putExtra("action", TAB);
					intent.putExtra("boxid", boxId);

					if (TAB.equals("callslist")) {
						intent.putExtra("manual", true);
					}

					Main.startService(context, intent);
				}

				// From 06.00 an extra service call refreshes the user interface data.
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
					// Errors of the login are ignored, and the services are started anyway.
					Connection.connectionHelper(context, boxId, "assist").readSid();
				} catch (final Exception ignored) {
				}

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Dispatches radio clicks, Next, Back and help. Next validates the current page and starts
	 * that page's background step, while Back maps each page to its predecessor.
	 */
	@Override
	public void onClick(View view) {
		Log.d("Assist.onClick: view = " + view);
		TabHost tabHost = getTabHost();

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

				// A password of exactly 16 or 20 digits, for example "1234567890123456", triggers
				// a warning first. Ignoring it tags the field and repeats the click, and the tag
				// skips the warning from then on.
				if (Tools.isNotEmpty(password) && (password.matches("\\d{16}") || password.matches("\\d{20}")) && editTextPassword.getTag() == null) {
					editTextPassword.requestFocus();

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.assistTitle);
					alertDialogBuilder.setMessage(R.string.hintWiFikey);
					alertDialogBuilder.setPositiveButton(R.string.ok, null);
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
					// The username comes from the single migrated name, else the spinner, else the
					// visible text field, else stays empty for a password-only box.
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
					// The login connection always uses the local address on port 80.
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

			if (tabTag.equals("choose")) {
				// Home mode uses port 80. Other modes keep the current port unless it is 80, which
				// is replaced by a random free one, and both port fields show the result.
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
					// Home mode on firmware from 05.29 build 23841 with a named user goes to the
					// box user page. Otherwise it goes straight to the final test.
					if (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841") && !Tools.isEmpty(fritzboxUsername)) {
						tabHost.setCurrentTabByTag("boxuser");
					} else {
						dialogFinalTest();
					}
				} else if (radioButtonDynDns.isChecked()) {
					tabHost.setCurrentTabByTag("dyndns");
				} else if (radioButtonMyFritz.isChecked()) {
					// From 06.98 a MyFritz that is off or not green opens the MyFritz dialog. On
					// any firmware an unregistered box or a missing DNS name does the same.
					// Otherwise the wizard moves on to the box user or remote access page.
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
				// && binds tighter than ||, so a missing spinner selection only blocks when a
				// provider list exists.
				if (!isValid(editTextDynDnsDomain) || !isValid(editTextDynDnsUsername) || !isValid(editTextDynDnsPassword) || dynDnsProviderList != null && !dynDnsProviderList.isEmpty() && spinnerDynDns.getSelectedItem() == null) {
					// do nothing
				} else {
					// Without a provider spinner an empty provider is passed on.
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
				// The id must have at least 19 characters. Domain, account and the update URL
				// built from the id come from string resources.
				if (!isValid(editTextFritzBoxId, 19, null)) {
					// do nothing
				} else {
					dynDnsId = editTextFritzBoxId.getText().toString();
					dynDnsDomain = getString(R.string.boxToGoDynDnsDomain);
					dynDnsUsername = getString(R.string.boxToGoDynDnsUsername);
					String password = getString(R.string.boxToGoDynDnsPassword);
					String updateurl = getString(R.string.boxToGoDynDnsUpdateUrl, dynDnsId);

					Tools.hideKeyboard(context, editTextFritzBoxId);

					// The update URL is never empty here, so setDynDns posts the user-defined
					// provider regardless of dynDnsProvider.
					setDynDns(true, dynDnsProvider, updateurl, dynDnsDomain, dynDnsUsername, password);
				}
			} else if (tabTag.equals("boxuser")) {
				// The username is only validated for the add entry or when the box has no users.
				// The port needs at least 2 characters.
				if (!isValid(editTextBoxPassword, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~")) {
					// do nothing
				} else if ((boxUserMap.isEmpty() || spinnerBoxUsernames.getSelectedItemPosition() == spinnerBoxUsernames.getCount() - 1) && !isValid(editTextBoxUsername, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_,.@")) {
					// do nothing
				} else if (!isValid(editTextBoxPort, 2)) {
					// do nothing
				} else {
					boolean addUser;

					// Any spinner item but the last edits that existing user, while the last item
					// or an empty list adds the typed user.
					if (spinnerBoxUsernames != null && spinnerBoxUsernames.getSelectedItem() != null && spinnerBoxUsernames.getSelectedItemPosition() != spinnerBoxUsernames.getCount() - 1) {
						remoteUsername = spinnerBoxUsernames.getSelectedItem().toString();
						addUser = false;
					} else {
						remoteUsername = editTextBoxUsername.getText().toString();
						addUser = true;
					}

					// Rejected in order: a new user whose password equals its name, a name in
					// email form, "ftpuser", and a new name like "fritz1234", which shows the
					// ftpuser message.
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

						// An empty or non-numeric port is replaced by a random free one.
						if (remotePortString.length() > 0 && Tools.isNumeric(remotePortString)) {
							remotePort = Integer.parseInt(remotePortString);
						} else {
							remotePort = randomPort();
						}

						Tools.hideKeyboard(context, editTextBoxUsername);
						Tools.hideKeyboard(context, editTextBoxPassword);

						// The home mode writes the user without remote access.
						setRemoteAndBoxUser(!radioButtonHome.isChecked(), remoteUsername, remotePassword, remotePort, addUser);
					}
				}
			} else if (tabTag.equals("remote")) {
				// The remote access page always enables HTTPS access and edits, never adds. The
				// port needs at least 3 characters.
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
				// Warnings the user chose to ignore are remembered in the field tags: tag 1 on the
				// country code, and bit 1 (leading zero) or bit 2 (too long) on the area code.
				if (!AreaCodeLookup.isInitialized()) {
					Main.initAreaCodeLookup(context);
				}
				int maxAreaCodeLength = AreaCodeLookup.getInstance().getMaxLength();
				int countryCodeRemember = editTextCountryCode.getTag() != null ? (int) editTextCountryCode.getTag() : 0;
				int areaCodeRemember = editTextAreaCode.getTag() != null ? (int) editTextAreaCode.getTag() : 0;

				// For example "+4930" starts with "+49" and is longer than 3, so the country code
				// warning appears. "+49" with "30" gives the leading zero warning.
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

					// The saved address is the final test's base URL with the protocol for the
					// port.
					String url = Connection.addProtocol(connectionFinalTest.getBaseUrl(), port);

					Settings.setPreference(context, boxId, "baseurl", url);
					SettingsDatabase.getInstance().put(getContentResolver(), boxId, "baseurl", url);
					Settings.setPreference(context, boxId, "port", String.valueOf(port));

					// The local address is saved with the protocol for port 80 whatever protocol
					// it had.
					String baseUrl = Connection.addProtocol(Connection.removeProtocol(this.baseUrl), 80);
					Settings.setPreference(context, boxId, "localbaseurl", baseUrl);

					// SSID and BSSID are only read below Android 8.1 or when fine location
					// permission was granted.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
						|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
						String ssid = Tools.getWiFiSsid(context);
						String bssid = Tools.getWiFiBssid(context);

						Log.d("Assist.onClick.areaCode: ssid = " + ssid + ", bssid = " + bssid);

						if (Tools.isNotEmpty(ssid) && Tools.isNotEmpty(bssid)) {
							// Store bssid and ssid
							Settings.setPreference(context, boxId, "localwifissid", ssid);
							Settings.setPreference(context, boxId, "localwifibssid", bssid);
						}
					}

					// Stored credentials are the ones the final test used, not the raw fields.
					Settings.setPasswordPreference(context, boxId, "password", connectionFinalTest.getPassword());
					Settings.setPreference(context, boxId, "remoteusername", connectionFinalTest.getRemoteUsername());
					Settings.setPasswordPreference(context, boxId, "remotepassword", connectionFinalTest.getRemotePassword());

					// Only the auto-detect mode keeps the DynDNS flag and id. Every other mode
					// clears them.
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
					// The browser default is written once and an existing choice is kept.
					if (!Settings.preferenceExists(context, boxId, "openInInternetBrowser")) {
						Settings.setPreference(context, boxId, "openInInternetBrowser", letsEncryptEnabledAndValid);
					}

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
				// Checks the MyFritz registration after the user confirmed the mail.
				dialogCheckMyFritz(baseUrl, fritzboxPassword, port);
			}
		} else if (view.getId() == R.id.buttonBack) {
			// Login and choose go back to the search page, each mode page to choose, and the mail
			// wait page to the MyFritz page.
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
	 * The positive button prepends "0", for example "30" becomes "030", and the user presses Next
	 * again. Ignore sets bit 1 of the area code tag.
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
	 * The positive button only closes, so the user can shorten the code. Ignore sets bit 2 of the
	 * area code tag.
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
	 * Ignore sets the country code tag to 1, which skips this warning on later Next clicks.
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
