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

public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.Assist.UPDATE";

	private Context context;

	private Connection connectionHome;
	private Connection connectionFinalTest;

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

	private BoxUserMap boxUserMap;
	private List<String> usernameList;

	private BroadcastReceiver updateReceiver;

	private View oldView;
	private int oldTabIndex;

	private int boxId;
	private String boxName;
	private int port;

	private String fritzboxPassword;
	private String fritzboxUsername;
	private BoxInfo boxInfo;

	private String dynDnsProvider;
	private int dynDnsProviderUserDefinedIndex;
	private List<String> dynDnsProviderList;
	private String dynDnsId;
	private String dynDnsUsername;
	private String dynDnsDomain;
	private String dynDnsUpdateUrl;

	private String myFritzEmail;
	private String myFritzDynDnsName;
	private String myFritzStatusText;

	private String externalIpAddressV4;
	private String externalIpAddressV6;

	private boolean remoteFTP;
	private boolean remoteUseFTPS;
	private String remoteUsername;
	private String remotePassword;
	private int remotePort;

	private String baseUrl;

	private AlertDialog progressRefreshAll;

	private BoxChooseEntry entryProgress;

	private final int STATUS_UNKNOWN = 0;
	private final int STATUS_ACTIVATED = 1;
	private final int STATUS_DEACTIVATED = 2;

	private final String DYN_DNS_USERDEFINED_PROVIDER_1 = "Benutzerdefiniert";
	private final String DYN_DNS_USERDEFINED_PROVIDER_2 = "userdefined";

	/**
	 * These start at 0, which equals STATUS_UNKNOWN, so a status counts as unknown until a query
	 * sets it.
	 */
	private int remoteStatus = 0;
	private int dynDnsStatus = 0;
	private int myFritzStatus = 0;
	private boolean myFritzStatusGreen = false;
	private boolean myFritzEnabled = false;
	private boolean letsEncryptEnabledAndValid = false;

	private final List<String> openPorts = new ArrayList<>();

	/**
	 * A single button opens the system Wi-Fi settings. It is used when the device sits in the
	 * guest WLAN subnet.
	 */
	private void dialogWiFiSettings(final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.assistTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.wiFiSettings, (dialog, which) -> Tools.startWiFiSettings(this));
		builder.show();
	}
	/**
	 * Background queries report back through this handler. It is bound to the main looper so that
	 * the views can be changed safely from handleMessage. The bundle keys read here must match
	 * those set by the sender.
	 */
	final Handler queryHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();

			String errorMessage = bundle.getString("errormessage");
			String stackTrace = bundle.getString("stacktrace");
			String ipAddress = bundle.getString("address");

			BoxInfo boxInfo = bundle.getParcelable("data");

			// Reset to the not-found layout first. Every branch below starts from that state, and
			// only a found box switches the views back.
			showNotFoundViews();

			Log.d("Assist.queryBoxes.handler: errorMessage = " + errorMessage + ", address = " + ipAddress + ", boxInfo = " + boxInfo);

			// An error message wins even if a BoxInfo was also sent, so a partly failed query
			// never shows as found.
			if (Tools.isNotEmpty(errorMessage)) {
				Tools.dialogError(context, "Assist.query", R.string.assistTitle, errorMessage, stackTrace);
			} else if (boxInfo != null) {
				baseUrl = Connection.addProtocol(ipAddress, 80);
				showFoundViews(boxInfo, ipAddress);
			} else {
				// No error and no box: give the most specific hint that applies. The order of
				// these checks decides which dialog the user sees, and only one is shown.
				String currentIP = Tools.getWiFiIpAddressAsString(context);
				Log.d("Assist.queryBoxes.handler: ipAddress =  " + currentIP);
				// device is in the guest WLAN subnet
				if (Tools.isNotEmpty(currentIP) && currentIP.startsWith("192.168.179")) {
					dialogWiFiSettings(getString(R.string.noFritzboxFoundWlanGuest));
				} else if (Tools.applicationInstalled(context, "com.kms.free") || Tools.applicationInstalled(context, "com.kaspersky.kes")) {
					// If both packages are installed, com.kms.free is the one launched.
					String packageName = Tools.applicationInstalled(context, "com.kms.free") ? "com.kms.free" : "com.kaspersky.kes";
					PackageManager packageManager = getPackageManager();
					Intent intent = packageManager.getLaunchIntentForPackage(packageName);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					Tools.dialogInfo(context, getString(R.string.assist), getString(R.string.kasperskyInstalled),
							getString(R.string.launchKaspersky),
							intent, null);
				} else if (NetworkUtils.getVpnConnectionState(context) == 1) {
					Tools.dialogInfo(context, getString(R.string.assistTitle), getString(R.string.noFritzboxFoundVpn),
							getString(R.string.vpnSettings),
							new Intent("android.net.vpn.SETTINGS"), null);
				} else {
					// Last resort when none of the known causes apply: let the user enter the
					// address by hand.
					dialogManualAddress(getString(R.string.noFritzboxFound));
				}
			}
		}
	};

}
