package de.galdeto.boxtogo.settings;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Setup wizard built on tabs; each step is a tab whose tag ("baseurl", "login", "remote" and so
 * on) sets the title and the Back/Next buttons in onTabChanged.
 */
public class Assist extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

    private Context context;
    private int boxId;
    private int remoteStatus;
    private String remoteUsername;
    private int remotePort;
    private boolean remoteFTP;
    private boolean remoteUseFTPS;
    private List<String> usernameList;
    private BoxUserMap boxUserMap;
	private BroadcastReceiver updateReceiver;
    private final List<String> openPorts;
    final Handler queryHandler;
	private int port;
	private String baseUrl;

	private int oldTabIndex;

	private View oldView;

    /**
     * Model numbers must match exactly, including suffixes such as "7330 SL"; several models share
     * one picture. A null, empty or unlisted model falls back to the 7490 picture, so a valid
     * drawable is always returned.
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
        // Registered here and unregistered in onPause; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(updateReceiver, new IntentFilter("de.galdeto.boxtogo.Assist.UPDATE"));
        BoxToGoPassword.check(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Assist.onPause");
        unregisterReceiver(updateReceiver);
		// Stores the time of every pause. onDestroy runs after onPause and writes 0 under the same
		// key, so once the activity is gone the stored value is 0.
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", System.currentTimeMillis());
    }

	@Override
	protected void onDestroy() {
		Log.d("Assist.onDestroy");
		super.onDestroy();
		SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastPause", 0L);
	}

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
		// 20 dp margin on both sides, converted to pixels for the current density.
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
						if (! Tools.isEmpty(xml)) {
							BoxInfo boxInfo = new BoxInfo(xml);
							Log.d("Assist.dialogManualAddress: boxInfo = " + boxInfo);
							String name = boxInfo.getName();
							if (Tools.isNotEmpty(name)) {
								if (name.contains("FRITZ!Box")) {
									Message searchMessage = new Message();
									Bundle boxInfoBundle = new Bundle();
									searchMessage.setData(boxInfoBundle);
									boxInfoBundle.putString("address", boxInfoUrl);
									boxInfoBundle.putParcelable("data", boxInfo);
									// A message reaches the handler only when the page names a
									// FRITZ!Box or an exception occurs. Empty XML or another
									// device name sends nothing.
									queryHandler.sendMessage(searchMessage);
								}
							}
						}
					} catch (Exception e) {
						Log.w("Assist.dialogManualAddress", e);
						Tools.sendMessage(queryHandler, e);
					}
				}
			}.start();
		});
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
                Bundle boxInfoBundle;
				Message searchMessage = new Message();
                boxInfoBundle = new Bundle();
                searchMessage.setData(boxInfoBundle);
				boolean found = false;
				Log.d("Assist.queryBoxes: search at http://fritz.box...");
				try {
					Thread.sleep(2000);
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
				// The network scan runs only if the fritz.box lookup found no box.
				if (! found) {
                    try {
						Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        search:
                        while (networkInterfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = networkInterfaces.nextElement();
                            Log.d("Assist.queryBoxes: networkInterface = " + networkInterface);
							// The prefix length is only logged. The scan below always treats the
							// network as the first three bytes of the address.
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
                                            // Only the first address of each interface uses
                                            // timeout1; all others use timeout2.
                                            socket.connect(inetSocketAddress, i == 1 ? timeout1 : timeout2);
                                            // The connect to port 80 is only a reachability test.
                                            // If it fails it throws, the catch below logs it, and
                                            // the loop goes on to the next address without reading
                                            // box info.
                                            socket.close();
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
                                                        // If reverse lookup names the host "fritz.box", that
                                                        // name is stored instead of the numeric address.
                                                        if (Tools.isNotEmpty(hostName) && hostName.equals("fritz.box")) {
                                                            boxInfoBundle.putString("address", "fritz.box");
                                                        } else {
                                                            boxInfoBundle.putString("address", address.getHostAddress());
														}
														boxInfoBundle.putParcelable("data", boxInfo);
                                                        found = true;
                                                        // Leaves both the interface loop and the address
                                                        // loop, so only the first box found is reported.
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
				// Always sent, found or not. When nothing was found the bundle holds neither
				// "address" nor "data".
				queryHandler.sendMessage(searchMessage);
			}
		}.start();
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.d("Assist.onTabChange: tabId = " + tabId);
		// An unknown or empty tag leaves the title as the wizard title followed by ": " and
		// nothing else. "myfritz" and "myfritzwaitformail" share one title.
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

		View currentView = getTabHost().getCurrentView();
		int currentTab = getTabHost().getCurrentTab();
		// On the first call there is no previous view, so the first tab appears without animation.
		if (oldView != null) {
			// Richtung der Animation: +1 beim Vorwärts-, -1 beim Rückwärtswechseln
			float xFactor = (currentTab - oldTabIndex) / Math.abs(currentTab - oldTabIndex);
			Animation inAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, xFactor, Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inAnimation.setDuration(500);
			inAnimation.setInterpolator(new AccelerateInterpolator());
			currentView.setAnimation(inAnimation);
			// The old view leaves in the opposite direction of the incoming one and finishes 100
			// ms sooner.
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
		// On the first step, "baseurl", both Back and Next are hidden. Every other tab shows both.
		button.setVisibility(tabId.equals("baseurl") ? View.INVISIBLE : View.VISIBLE);

		button = findViewById(R.id.buttonNext);
		button.setVisibility(tabId.equals("baseurl") ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
        String currentTabTag = getTabHost().getCurrentTabTag();
		// Only the first step leaves the activity. On every other step the back key does the same
		// as the Back button.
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
			// nextInt(10000) yields 0..9999; adding 1 + 19999 + 20000 = 40000 gives 40000..49999.
			port = new Random().nextInt(10000) + 1 + 19999 + 20000;
			Log.d("Assist.randomPort: port = " + port);
            boolean freePort = true;
			for (String openPort : openPorts) {
                if (Tools.isNotEmpty(openPort)) {
                    // Entries are either "from-to" or a single port, which counts as the range
                    // from that port to itself. Empty entries and entries with non-numeric parts
                    // are skipped. Both bounds are inclusive.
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
		// Tried in order for different page layouts: script variable, hidden input, then the HTTPS
		// checkbox. The first match wins.
		String remoteConnectionHttps = Tools.match(page, "\\[\"remoteman:settings\\/enabled\"\\] = \"([0|1])\"");
		if (remoteConnectionHttps == null) {
			remoteConnectionHttps = Tools.match(page, "<input type=\"hidden\" name=\"remoteman:settings\\/enabled\" value=\"([0|1])\" id=\"uiPostRemoteHttpsEnabled\" disabled>");
		}
		if (remoteConnectionHttps == null) {
			remoteConnectionHttps = Tools.match(page, "<input type=\"checkbox\" id=\"uiViewActivateRemoteHTTPS\"(.*?)>");
		}
		if (remoteConnectionHttps != null) {
			// On these boxes the captured text is the checkbox attributes, so the state comes from
			// " checked". Otherwise the value must be "1" (remoteStatus 1) or "0" (remoteStatus
			// 2). Any other value leaves remoteStatus unchanged.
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
			// A missing or non-numeric port is replaced by a random free port.
			if (Tools.isNumeric(remotePortXml)) {
				remotePort = Integer.parseInt(remotePortXml);
			} else {
				remotePort = randomPort();
			}
			// When remote access is off, any stored port is discarded in favor of a random free
			// one.
			if (remoteStatus == 2) {
				remotePort = randomPort();
			}
		} else {
			// No remote setting found on the page: status 0, no user name, and a random port.
			remoteStatus = 0;
			remoteUsername = null;
			remotePort = randomPort();
		}
		String remoteFTPXml = Tools.match(page, "<input type=\"checkbox\" id=\"remoteFtpActive\" name=\"activate_remote_ftp\" onclick=\"onRemoteftpActiv(.*?)>");
		// True only when the checkbox was found and its attributes contain " checked". A missing
		// checkbox counts as off. The same rule applies to FTPS below.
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
		// Replaced on every call, so names from an earlier page never carry over.
		usernameList = new ArrayList<>();
		Log.d("Assist.parseUsernames");
        Pattern p = Pattern.compile("<option value=\"(.*?)\"");
        Matcher m = p.matcher(page);
        while (m.find()) {
            String username = m.group(1);
            if (! Tools.isEmpty(username)) {
                Log.d("Assist.parseUsernames: username = " + username);
                usernameList.add(username);
            }
        }
        // Three page formats are tried in turn: option elements, then the "activeUsers" JSON list
        // with single spaces, then the same list with any whitespace. A later format is tried only
        // if the earlier ones found no name.
        if (usernameList.isEmpty()) {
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
			String usersXml = Tools.match(page, "(?s)\"activeUsers\":\\s*\\[(.*?)\\]");
			if (Tools.isNotEmpty(usersXml)) {
				p = Pattern.compile("\\{\"value\":\\s*\"(.*?)\",\\s*\"text\":\\s*\"(.*?)\"\\}", Pattern.DOTALL);
				m = p.matcher(usersXml);
				while (m.find()) {
					String value = m.group(1);
					String text = m.group(2);
					// In the last format an entry counts only if both value and text are
					// non-empty; only the value is kept.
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
		boxUserMap = new BoxUserMap(page);
		Log.d("Assist.parseBoxUser: boxUserMap = " + boxUserMap);
	}

}
