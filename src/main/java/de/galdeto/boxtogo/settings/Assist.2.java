package de.galdeto.boxtogo.settings;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.util.List;

/**
 * Setup wizard for one box. Each step is a tab of a single TabHost, and the Back and Next buttons
 * and the radio buttons route clicks to this activity.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

    private Context context;

    private int boxId;

    private EditText editTextUsername, editTextPassword;
    private CheckBox checkBoxPassword;
    private Spinner spinnerUsernames;
    private Spinner spinnerBoxUsernames;
    private RadioButton radioButtonAutoDetect, radioButtonMyFritz, radioButtonDynDns, radioButtonHome;

    private AlertDialog progressRefreshAll;

    private List<String> dynDnsProviderList;
    private String baseUrl, remotePassword, fritzboxPassword;
    private EditText editTextRemotePassword, editTextRemoteUsername;
    private CheckBox checkBoxRemotePassword, checkBoxDynDnsPassword;
    private int remotePort, dynDnsStatus, myFritzStatus, remoteStatus;
    private int port;
    private EditText editTextRemotePort;
    private CheckBox checkBoxMyFritzNewAccount, checkBoxMyFritzPassword;
    private EditText editTextMyFritzEmail, editTextMyFritzPassword;

    private String remoteUsername;
    private EditText editTextBoxName;

    private EditText editTextAreaCode, editTextCountryCode, editTextBoxUsername, editTextBoxPassword, editTextBoxPort;
    private CheckBox checkBoxBoxPassword;
    private EditText editTextFritzBoxId, editTextDynDnsDomain, editTextDynDnsUsername, editTextDynDnsPassword, editTextDynDnsUpdateUrl;
    private Spinner spinnerDynDns;
    private String fritzboxUsername, dynDnsId, dynDnsProvider, dynDnsUpdateUrl, dynDnsDomain, dynDnsUsername, myFritzDynDnsName, myFritzEmail, externalIpAddressV4;
    private String externalIpAddressV6;
    private BoxUserMap boxUserMap;
    private List<String> usernameList;
    private String autoDetectIp;

    private BroadcastReceiver updateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept so that lambdas and anonymous listeners can reach the activity as a Context.
        context = this;

        // Runs before super.onCreate and setContentView so that the inflated layout picks up the
        // chosen theme and language.
        Settings.refreshThemeAndLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.assist);

        Intent intent = getIntent();
        // A missing extra falls back to box 0, so every preference read below then targets box 0.
        boxId = intent.getIntExtra("boxid", 0);

        Log.d("Assist.onCreate: boxId = " + boxId);

        // Reacts only to the "close" action. Any other action, or an intent without one, is
        // ignored.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent) {
                    String action = intent.getStringExtra("action");
                    if (null != action) {
                        Log.d("Assist.UpdateReceiver.onReceive: action = " + action);

                        if (action.equals("close")) {
                            // The progress dialog is dismissed before finishing. An exception from
                            // a dialog whose window is already gone is swallowed so that finish()
                            // still runs.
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

        // Tabs are looked up by their tag strings, so a tag here must match the one passed to
        // setCurrentTabByTag. Their add order fixes their index.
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

        // The wizard always starts on the base URL step.
        tabHost.setCurrentTabByTag("baseurl");

        ((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.buttonNext)).setOnClickListener(this);
        findViewById(R.id.layoutHelp).setOnClickListener(this);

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
        // The show-password checkbox is re-enabled only once the field has been emptied. This
        // keeps a prefilled password from being revealed.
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
        checkBoxDynDnsPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changing the transformation method resets the cursor. The caret position is saved
            // first and restored afterwards.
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

        // Local port for the box address passed to dialogBaseUrl. This is separate from
        // remotePort.
        port = 80;
        fritzboxUsername = Settings.getPreference(context, boxId, "username", "");
        // stored passwords longer than 30 characters are not shown
        fritzboxPassword = Settings.getPasswordPreference(context, boxId, "password", "");
        if (null != fritzboxPassword && fritzboxPassword.length() > 30) {
            fritzboxPassword = "";
        }

        remoteUsername = Settings.getPreference(context, boxId, "remoteusername", "");
        remotePassword = Settings.getPasswordPreference(context, boxId, "remotepassword", "");
        if (null != remotePassword && remotePassword.length() > 30) {
            remotePassword = "";
        }

        // The stored port is kept as a string. An empty or non-numeric value falls back to 443.
        String portStr = Settings.getPreference(context, boxId, "port", String.valueOf(443));
        if (portStr.length() > 0 && Tools.isNumeric(portStr)) {
            remotePort = Integer.parseInt(portStr);
        } else {
            remotePort = 443;
        }

        // The stored base URL is reused only when the stored port is 80. A stored port of 443, for
        // example, gives "fritz.box" no matter which URL was saved.
        if (remotePort == 80) {
            baseUrl = Settings.getPreference(context, boxId, "baseurl", "fritz.box");
        } else {
            baseUrl = "fritz.box";
        }

        editTextPassword.setText(fritzboxPassword);

        checkBoxPassword = (CheckBox) findViewById(R.id.checkBoxPassword);
        // With a stored password the reveal checkbox starts disabled. The user has to clear the
        // field before the password can be shown in plain text.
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
        // The box port field shows the same remotePort that was read above. Its default is 443.
        editTextBoxPort.setText(String.valueOf(remotePort));

        editTextRemoteUsername.setText(remoteUsername);

        editTextRemotePassword.setText(remotePassword);
        checkBoxRemotePassword = (CheckBox) findViewById(R.id.checkboxRemotePassword);
        // Same rule as the box password: a prefilled remote password cannot be revealed until the
        // field has been cleared.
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
        // Country code defaults to "+49" when nothing is stored for this box.
        editTextCountryCode.setText(Settings.getPreference(context, boxId, "countrycode", "+49"));

        editTextAreaCode = (EditText) findViewById(R.id.editTextAreaCode);
        editTextAreaCode.setText(Settings.getPreference(context, boxId, "areacode", ""));

        editTextBoxName = (EditText) findViewById(R.id.editTextBoxName);

        String boxName = BoxChoose.getBoxName(context, boxId);
        editTextBoxName.setText(boxName);

        // The box name field is hidden unless Tools.isFull() is true and at most one box exists.
        // In that case the area code header switches to its alternative text.
        if (!Tools.isFull() || BoxChoose.getCount(context) > 1) {
            editTextBoxName.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewAreaCode)).setText(R.string.textViewAreaCodeHeaderFree);
        }

        editTextFritzBoxId = (EditText) findViewById(R.id.edittextfritzboxid);
        dynDnsId = Settings.getPreference(context, boxId, "dyndnsid", "");

        // Accepts only '-', the digits and the upper-case letters A to F. '0' appears twice in the
        // array, which changes nothing.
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
        // Caps the entered ID at 40 characters.
        editTextFritzBoxId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});

        // A search is started only on WiFi or Ethernet outside the guest range. In every other
        // case the not-found views and a WiFi settings dialog are shown.
        if (NetworkUtils.isWiFiOrEthernetConnected(context)) {
            String ipAddress = Tools.getWiFiIpAddressAsString(context);
            Log.d("Assist.onItemClick: ipAddress =  " + ipAddress);

            // addresses in 192.168.179.x are treated as the guest WLAN
            if (Tools.isNotEmpty(ipAddress) && ipAddress.startsWith("192.168.179")) {
                showNotFoundViews();
                dialogWiFiSettings(getString(R.string.connectedToWlanGuest));

            } else {
                queryBoxes(2000, 100);
            }
        } else {
            showNotFoundViews();
            dialogWiFiSettings(getString(R.string.noWiFiConnection));
        }

        ((Button) findViewById(R.id.buttonSearchAgain)).setOnClickListener(v -> {
            // The button label was set in showNotFoundViews from the same internet check. It reads
            // "search again" when a search is possible and "WiFi settings" otherwise.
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
            // When launched from the preferences, finishing alone returns to them. Otherwise the
            // settings screen is opened at the credentials header, and CLEAR_TOP reuses an
            // instance already on the stack.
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

        // Shared by the found-box layout and the setup button. It wipes every result of an earlier
        // wizard pass so that a restart does not carry stale DynDNS, MyFRITZ, remote or user data.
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
            // The stored DynDNS flag is cleared as well, not just the in-memory fields.
            Settings.setPreference(context, boxId, "dyndns", false);

            // Drops the cached session for this box so that the next login starts a new one.
            Connection.resetSid(context, boxId);

            remoteStatus = 0;

            boxUserMap = null;
            this.usernameList = null;

            // Restarts from the base URL step with the current baseUrl and port 80.
            dialogBaseUrl(baseUrl, port, false);
        };
        ((LinearLayout) findViewById(R.id.layoutFound)).setOnClickListener(onClickListener);
        ((Button) findViewById(R.id.buttonSetup)).setOnClickListener(onClickListener);
    }

    /**
     * While a search runs, the retry button is hidden and both manual options are disabled, so a
     * second action cannot start concurrently.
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
     * Manual address entry needs internet access. Manual configuration is always allowed.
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
     * Fills the found-box card from the query result. The address is shown without its protocol
     * prefix.
     */
    private void showFoundViews(BoxInfo boxInfo, String url) {
        findViewById(R.id.layoutSearch).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutFound).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.imageViewFritzBox)).setImageResource(getFritzBoxImage(boxInfo.getModel()));
        ((TextView) findViewById(R.id.textViewName)).setText(boxInfo.getName());
        ((TextView) findViewById(R.id.textViewFirmwareAndAddress)).setText(getString(R.string.firmwareAndAddress, boxInfo.getSubVersion(), boxInfo.getRevision(), Connection.removeProtocol(url)));

        // Once a box is found, both manual alternatives are enabled again.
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
            // Port falls back to 443 when the result does not carry one, the same default used for
            // the stored port.
            boolean activate = data.getBooleanExtra("activate", false);
            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            int port = data.getIntExtra("port", 443);
            boolean add = data.getBooleanExtra("add", false);

            setRemoteAndBoxUser(activate, username, password, port, add);
        }
    }
}
