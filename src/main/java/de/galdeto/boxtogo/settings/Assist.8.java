package de.galdeto.boxtogo.settings;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {
  private Context context;
  private Connection connectionHome;
  private int boxId;

  private BoxUserMap boxUserMap;
  private Spinner spinnerBoxUsernames;
  private EditText editTextBoxUsername;
  private EditText editTextBoxPassword;
  private CheckBox checkBoxBoxPassword;

  private RadioButton radioButtonHome;
  private RadioButton radioButtonMyFritz;
  private RadioButton radioButtonDynDns;

  private EditText editTextMyFritzEmail;
  private EditText editTextMyFritzPassword;
  private CheckBox checkBoxMyFritzPassword;
  private CheckBox checkBoxMyFritzNewAccount;

  private EditText editTextDynDnsDomain;
  private EditText editTextDynDnsUsername;
  private EditText editTextDynDnsPassword;
  private EditText editTextDynDnsUpdateUrl;
  private EditText editTextFritzBoxId;
  private CheckBox checkBoxDynDnsPassword;
  private Spinner spinnerDynDns;

  private EditText editTextRemoteUsername;

  // fritzbox
  private String fritzboxUsername;
  private String fritzboxPassword;

  // myfritz
  private String myFritzEmail;
  private int myFritzStatus;
  
  // dyndns
  private int dynDnsStatus;
  private String dynDnsDomain;
  private String dynDnsUsername;
  private String dynDnsUpdateUrl;
  private String dynDnsId;
  private String dynDnsProvider;
  private List<String> dynDnsProviderList;

  // remote
  private String remoteUsername;

  // myfritzStatus
  private RadioButton radioButtonAutoDetect;
  private boolean myFritzStatusGreen;
  private boolean myFritzEnabled;

  private String externalIpAddressV4;
  private String externalIpAddressV6;

  /**
   * Shows a progress dialog and reads the box pages on a background thread. The results are then
   * applied on the main thread, which fills every tab and finally switches to the "choose" tab.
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

        // The progress dialog is cancelable and the activity may be closing, so a failed dismiss
        // is ignored and the results are still applied.
        try { progressTest.dismiss(); } catch (Exception e) { }

        // These run even when an error is reported. Either argument is null when its request
        // failed, was skipped for one version string, or was skipped because more than one box is
        // configured.
        parseOpenPorts(openPorts);
        parsePhoneline(pagePhoneline);

        if (!Tools.isEmpty(errorMessage)) {
          String message = getString(R.string.errorConnectingFritzBox);

          message += "\n\n" + errorMessage;

          Tools.dialogError(context, "Assist.dialogLogin", R.string.assistTitle, message, stacktrace);
        } else {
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
          // Called without an empty check. pageboxuser is null on firmware below 05.27, where no
          // user list is requested.
          parseBoxUser(pageBoxUser);
          if (!Tools.isEmpty(pageMyFritzInfo)) {
            parseMyFritzInfo(pageMyFritzInfo);
          }

          if (Tools.isNotEmpty(pageExternaliP)) {
            externalIpAddressV4 = parseExternalIpv4(pageExternaliP);
            externalIpAddressV6 = parseExternalIpv6(pageExternaliP);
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

          // A MyFritz status of 0 hides the whole MyFritz choice.
          findViewById(R.id.radioGroupMyFritz).setVisibility(myFritzStatus == 0 ? View.GONE : View.VISIBLE);

          TextView tvheader = (TextView) findViewById(R.id.textviewmyfritzheader);
          if (Tools.isEmpty(myFritzEmail)) {
            tvheader.setText(R.string.textviewmyfritznewheader);
            checkBoxMyFritzNewAccount.setChecked(true);
          } else {
            tvheader.setText(R.string.textviewmyfritzexistsheader);
            editTextMyFritzEmail.setText(myFritzEmail);
            // For an existing account the password is shown as a mask, and the show-password box
            // is disabled so the mask cannot be revealed as if it were the real value.
            editTextMyFritzPassword.setText("****");
            checkBoxMyFritzPassword.setEnabled(false);
            checkBoxMyFritzNewAccount.setChecked(false);
          }

          editTextDynDnsDomain.setText(dynDnsDomain);
          editTextDynDnsUpdateUrl.setText(dynDnsUpdateUrl);
          editTextDynDnsUsername.setText(dynDnsUsername);
          // The DynDNS password is masked only when both domain and user name are known.
          if (!Tools.isEmpty(dynDnsDomain) && !Tools.isEmpty(dynDnsUsername)) {
            editTextDynDnsPassword.setText("****");
            checkBoxDynDnsPassword.setEnabled(false);
          }
          // The provider spinner appears only when the DynDNS page yielded providers. Otherwise it
          // and its label stay hidden.
          if (dynDnsProviderList != null && !dynDnsProviderList.isEmpty()) {
            findViewById(R.id.textViewDynDnsProvider).setVisibility(View.VISIBLE);
            spinnerDynDns.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter(context, android.R.layout.simple_spinner_item, dynDnsProviderList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDynDns.setAdapter(dataAdapter);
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
                // This local name shadows the dynDnsProvider field. The field keeps the value
                // parsed from the box.
                String dynDnsProvider = spinnerDynDns.getAdapter().getItem(position).toString();
                if (!Tools.isEmpty(dynDnsProvider)) {
                  boolean userdefined =
                          dynDnsProvider.equals("Benutzerdefiniert") || dynDnsProvider.equals("userdefined");
                  // The update URL field is visible only for the user-defined provider, under
                  // either spelling. Any other provider clears the URL.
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

          // The final else above can pick MyFritz even when myFritzStatus is 0, and its radio
          // group is then hidden, so the choice is corrected here.
          if (myFritzStatus == 0 && radioButtonMyFritz.isChecked()) {
            // fall back to auto detect
            checkRadio(R.id.radioButtonAutoDetect);
          }

          TextView tvMyFritzStatus = (TextView) findViewById(R.id.textViewMyFritzStatus);
          tvMyFritzStatus.setVisibility(View.GONE);
          // The status text shows whenever MyFritz is disabled or not green. The selection is
          // moved away only when MyFritz is enabled but its status is not green.
          if (!myFritzEnabled || !myFritzStatusGreen) {
            if (radioButtonMyFritz.isChecked() && myFritzEnabled && !myFritzStatusGreen) {
              checkRadio(R.id.radioButtonAutoDetect);
            }

            tvMyFritzStatus.setVisibility(View.VISIBLE);
            tvMyFritzStatus.setText(!myFritzEnabled ? R.string.myFritzNotEnabled : R.string.myFritzFaultyStatus);
          }

          TextView tvremoteheader = (TextView) findViewById(R.id.textViewRemoteHeader);
          if (Tools.isEmpty(remoteUsername)) {
            tvremoteheader.setText(R.string.tetviewremotenewheader);
          } else {
            editTextRemoteUsername.setText(remoteUsername);
            tvremoteheader.setText(R.string.tetviewremoteexistsheader);
          }

          List<String> boxUserList = boxUserMap.namesList();
          Log.d("Assist.dialogLogin.handler.BoxUser: boxUserMap = " + boxUserMap + ", boxUserList = " + boxUserList);
          // Only the first "ftpuser" entry is removed by value. The loop below walks from the end
          // so that remove(i) never shifts an entry that has not been checked yet.
          boxUserList.remove("ftpuser");
          // remove username = fritz0000
          for (int i = boxUserList.size() - 1; i >= 0; i--) {
            if (boxUserList.get(i).matches("fritz[0-9]{4}")) {
              boxUserList.remove(i);
            }
          }
          // The "add user" entry is appended last, and only to a non-empty list. The spinner
          // listener relies on this by treating the last position as the request for a new user
          // name.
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

          // indexOf returns -1 when the stored user is not in the filtered list, for example when
          // it was an "ftpuser" or "fritz" plus four digits name. In that case the password field
          // is left editable.
          if (boxUserIndex >= 0 && boxUserIndex <= boxUserList.size() - 1) {
            spinnerBoxUsernames.setSelection(boxUserIndex);
            if (Tools.isEmpty(fritzboxPassword)) {
              editTextBoxPassword.setText("****");
            } else {
              editTextBoxPassword.setText(fritzboxPassword);
            }
            checkBoxBoxPassword.setEnabled(false);
          }
          // With no remaining users the spinner is hidden and the plain user name field is shown
          // instead.
          spinnerBoxUsernames.setVisibility(!boxUserList.isEmpty() ? View.VISIBLE : View.GONE);
          TextView boxUserHeader = (TextView)findViewById(R.id.textViewBoxUserHeader);
          boxUserHeader.setText(boxUserList.isEmpty() ? R.string.textViewBoxUserHeaderNew : R.string.textViewBoxUserHeader);
          editTextBoxUsername.setVisibility(boxUserList.isEmpty() ? View.VISIBLE : View.GONE);

          spinnerBoxUsernames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
              // The last position is always the "add user" entry appended above, so it opens the
              // free-text name field and clears the masked password.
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

    // Progress text updates from the connection run on the main looper. Failures are ignored
    // because the dialog may already be gone.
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
        // One message carries every page read. Any exception that reaches the outer catch stops
        // the remaining reads, and the handler then shows only the error, apart from open ports
        // and phone line.
        Message msg = new Message();
        Bundle data = new Bundle();

        try {
          Log.d("Assist.dialogLogin.remote");
          InputStream is;
          // Firmware 05.27 and newer is read through remote_https.lua with a session id. Older
          // boxes use readPage.
          if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
            is = connectionHome.getWithSid("/internet/remote_https.lua", "");
          } else {
            is = connectionHome.readPage("remote_https", "internet");
          }

          String pageRemote = Tools.convertStreamToString(context, is, "UTF-8");

          data.putString("pageremote", pageRemote);

          // With the "logs" preference set, each raw page is also written to storage under a fixed
          // file name.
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

          Log.d("Assist.dialogLogin.phoneDevices");
          // Phone device lists are optional. A failure is logged and the login carries on.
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
          // The user list source depends on firmware, checked from newest to oldest. Below 05.27
          // nothing is put into the bundle.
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

          // The external address comes from a fallback chain: the WANPPPConnection SOAP call, then
          // WANIPConnection, then the inetstat_monitor page. A failure in that last step is not
          // caught here, so it aborts all remaining reads through the outer catch.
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

          // Both branches append to the text already collected, so the external-IP parsers search
          // several pages joined together. They do not parse a single response.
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
            // This SOAP call is not wrapped, so a failure here discards the pages already read and
            // reports an error.
            String pageMyFritzInfo =
                    connectionHome.soapRequest("/upnp/control/x_myfritz", "urn:dslforum-org:service:X_AVM-DE_MyFritz:1", "GetInfo",
                            null);

            data.putString("pagemyfritzinfo", pageMyFritzInfo);
          }

          // One exact firmware version string skips the open-ports request. Every other version
          // tries it, and failures are only logged.
          if (!"154.07.19-75737".equals(BoxInfo.getVersion(context, boxId))) {
            try {
              data.putString("openPorts", connectionHome.postWithSidToString("/data.lua", "page", "secCheck"));
            } catch (Exception e) {
              Log.w("Assist.dialogLogin.openPorts", e);
            }
          }

          // The box name is requested only when exactly one box is configured.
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
          // Locale.ENGLISH keeps the lower-casing independent of the device language. Under a
          // Turkish locale, for example, "I" would not lower-case to "i", and the match would
          // fail.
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
}
