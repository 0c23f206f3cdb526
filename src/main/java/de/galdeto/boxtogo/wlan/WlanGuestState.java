/*
 * Holds the guest Wi‑Fi settings of one box and turns a change in their activation state into a
 * notification. The parsing constructor picks a format by a box version check. One path reads the
 * fields of the JSON object data.guestAccess. The other scrapes form fields from an HTML page, and
 * falls back to script assignments of the form ["wlan:settings/guest_..."] when no activation
 * checkbox was found. eventArrived is then called on the newly parsed state with the previous one
 * and compares their activation states to decide whether to emit a note.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A mutable holder with public getters and setters; instances come from the three-argument
 * constructor or from parsing a box response, and the parser fills the fields through the same
 * setters.
 */
public class WlanGuestState {

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_ACTIVATED = 1;
	public static final int STATE_DEACTIVATED = 2;

	public static final int MODE_PRIVATE = 1;
	public static final int MODE_PUBLIC = 2;

	public static final int PASSWORD_MIN_LENGTH = 8;

	private int boxId;
	/**
	 * The parsing paths store one of STATE_UNKNOWN, STATE_ACTIVATED or STATE_DEACTIVATED here;
	 * toString and eventArrived branch on these three values.
	 */
	private int activateGuestAccess;
	private boolean disconnectGuestAccess;
	private String guestSsid;
	private boolean downTimeActiv;
	private int downTimeValue;
	/**
	 * Only the HTML path sets this, from the numeric wlan_security field or derived from
	 * guest_encryption in the script fallback; the JSON path leaves it at 0.
	 */
	private int wlanSecurity;
	private String wpaKey;
	/**
	 * Read from the selected sec_mode or wpa_modus option, or from guest_encryption; the JSON path
	 * does not set it.
	 */
	private int wpaModus;
	private boolean pushService;
	private boolean groupAccess;
	private boolean userIsolation;
	private boolean untrusted;
	private boolean showLawText;
	private String captiveText;
	private boolean portalRedirectEnabled;
	private String portalRredirectUrl;
	private int mode;
	private boolean activeNexusClient;
	private boolean autoUpdate;
	private String boxType;
	private String defaultSsid;
	private boolean hideRepAutoUpdate;
	private boolean ipClient;
	private boolean master;
	private boolean lPImg;
	private boolean showGuest;
	/**
	 * The JSON path stores 0 here when the isOWEEnabled key is missing.
	 */
	private int oweEnabled;

	/**
	 * Sets only box, state and SSID; every other field keeps the Java default of false, 0 or null.
	 */
	public WlanGuestState(int boxId, int activateGuestAccess, String guestSsid) {
		this.boxId = boxId;
		this.activateGuestAccess = activateGuestAccess;
		this.guestSsid = guestSsid;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	public int getActivateGuestAccess() {
		return activateGuestAccess;
	}

	public void setActivateGuestAccess(int activateGuestAccess) {
		this.activateGuestAccess = activateGuestAccess;
	}

	public boolean isDisconnectGuestAccess() {
		return disconnectGuestAccess;
	}

	public void setDisconnectGuestAccess(boolean disconnectGuestAccess) {
		this.disconnectGuestAccess = disconnectGuestAccess;
	}

	public String getGuestSsid() {
		return guestSsid;
	}

	public void setGuestSsid(String guestSsid) {
		this.guestSsid = guestSsid;
	}

	public boolean isDownTimeActiv() {
		return downTimeActiv;
	}

	public void setDownTimeActiv(boolean downTimeActiv) {
		this.downTimeActiv = downTimeActiv;
	}

	public int getDownTimeValue() {
		return downTimeValue;
	}

	public void setDownTimeValue(int downTimeValue) {
		this.downTimeValue = downTimeValue;
	}

	public int getWlanSecurity() {
		return wlanSecurity;
	}

	public void setWlanSecurity(int wlanSecurity) {
		this.wlanSecurity = wlanSecurity;
	}

	public String getWpaKey() {
		return wpaKey;
	}

	public void setWpaKey(String wpaKey) {
		this.wpaKey = wpaKey;
	}

	public int getWpaModus() {
		return wpaModus;
	}

	public void setWpaModus(int wpaModus) {
		this.wpaModus = wpaModus;
	}

	public boolean isPushService() {
		return pushService;
	}

	public void setPushService(boolean pushService) {
		this.pushService = pushService;
	}

	public boolean isGroupAccess() {
		return groupAccess;
	}

	public void setGroupAccess(boolean groupAccess) {
		this.groupAccess = groupAccess;
	}

	public boolean isUserIsolation() {
		return userIsolation;
	}

	public void setUserIsolation(boolean userIsolation) {
		this.userIsolation = userIsolation;
	}

	public boolean isUntrusted() {
		return untrusted;
	}

	public void setUntrusted(boolean untrusted) {
		this.untrusted = untrusted;
	}

	public boolean isShowLawText() {
		return showLawText;
	}

	public void setShowLawText(boolean showLawText) {
		this.showLawText = showLawText;
	}

	public String getCaptiveText() {
		return captiveText;
	}

	public void setCaptiveText(String captiveText) {
		this.captiveText = captiveText;
	}

	public boolean isPortalRedirectEnabled() {
		return portalRedirectEnabled;
	}

	public void setPortalRedirectEnabled(boolean portalRedirectEnabled) {
		this.portalRedirectEnabled = portalRedirectEnabled;
	}

	public String getPortalRredirectUrl() {
		return portalRredirectUrl;
	}

	public void setPortalRredirectUrl(String portalRredirectUrl) {
		this.portalRredirectUrl = portalRredirectUrl;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isActiveNexusClient() {
		return activeNexusClient;
	}

	public void setActiveNexusClient(boolean activeNexusClient) {
		this.activeNexusClient = activeNexusClient;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public String getBoxType() {
		return boxType;
	}

	public void setBoxType(String boxType) {
		this.boxType = boxType;
	}

	public String getDefaultSsid() {
		return defaultSsid;
	}

	public void setDefaultSsid(String defaultSsid) {
		this.defaultSsid = defaultSsid;
	}

	public boolean isHideRepAutoUpdate() {
		return hideRepAutoUpdate;
	}

	public void setHideRepAutoUpdate(boolean hideRepAutoUpdate) {
		this.hideRepAutoUpdate = hideRepAutoUpdate;
	}

	public boolean isIpClient() {
		return ipClient;
	}

	public void setIpClient(boolean ipClient) {
		this.ipClient = ipClient;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean islPImg() {
		return lPImg;
	}

	public void setLPImg(boolean lPImg) {
		this.lPImg = lPImg;
	}

	public boolean isShowGuest() {
		return showGuest;
	}

	public void setShowGuest(boolean showGuest) {
		this.showGuest = showGuest;
	}

	public int getOweEnabled() {
		return oweEnabled;
	}

	public void setOweEnabled(int oweEnabled) {
		this.oweEnabled = oweEnabled;
	}

	@Override
	public String toString() {
		String s = "";
		// Values outside the three states leave s empty, so such a state prints as an empty
		// string.
		switch (activateGuestAccess) {
		case STATE_UNKNOWN:
			s = "UNKNOWN";
			break;
		case STATE_ACTIVATED:
			s = "ACTIVATED";
			break;
		case STATE_DEACTIVATED:
			s = "DEACTIVATED";
			break;
		}

		// the WPA key is masked so that it does not end up in logs
		return "boxId = " + boxId + ", activateGuestAccess = " + s + ", mode = " + getMode() + ", downTimeActiv = "
				+ isDownTimeActiv() + ", downTimeValue = " + getDownTimeValue() + ", disconnectGuestAccessd = "
				+ isDisconnectGuestAccess() + ", guestSsid = " + getGuestSsid() + ", wlanSecurity = "
				+ getWlanSecurity() + ", wpaKey = " + (getWpaKey() != null ? "***" : null) + ", wpaModus = " + getWpaModus()
				+ ", pushService = " + isPushService() + ", groupAccess = " + isGroupAccess() + ", userIsolation = "
				+ isUserIsolation() + ", untrusted = " + isUntrusted() + ", showLawText = " + isShowLawText()
				+ ", captiveText = " + getCaptiveText() + ", portalRedirectEnabled = " + isPortalRedirectEnabled()
				+ ", portalRredirectUrl = " + getPortalRredirectUrl() + ", activeNexusClient = " + isActiveNexusClient()
				+ ", autoUpdate = " + isAutoUpdate() + ", boxType = " + getBoxType() + ", defaultSsid = "
				+ getDefaultSsid() + ", hideRepAutoUpdate = " + isHideRepAutoUpdate() + ", ipClient = " + isIpClient()
				+ ", master = " + isMaster() + ", lPImg = " + islPImg() + ", showGuest = " + isShowGuest()
				+ ", oweEnabled = " + getOweEnabled();
	}

	/**
	 * html holds a JSON document on boxes that pass the version check and an HTML settings page on
	 * the others; the format is chosen by the version check alone, not by looking at the content.
	 */
	public WlanGuestState(Context context, int boxId, String html) {
		Log.d("WlanGuestState.Constructor: boxId = " + boxId);

		this.boxId = boxId;
		// Starting from STATE_UNKNOWN lets the HTML path tell that the form checkbox was missing
		// and switch to the script variables; if the JSON cannot be parsed at all, the state stays
		// unknown.
		setActivateGuestAccess(STATE_UNKNOWN);

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.98", "51498")) {
			try {
				JSONObject j = new JSONObject(html);
				// only the keys are logged, the response contains the WPA key
				Log.d("WlanGuestState.Constructor: json keys = " + j.names());

				JSONObject jsonGuestAccess = j.getJSONObject("data").getJSONObject("guestAccess");

				setActivateGuestAccess(jsonGuestAccess.getInt("isEnabled") == 1 ? STATE_ACTIVATED : STATE_DEACTIVATED);
				// Each getInt, getString and getBoolean below throws when its key is missing, and
				// the catch then ends parsing with the fields already set kept and the rest at
				// their defaults; isOWEEnabled is the only key checked with has first.
				setMode(jsonGuestAccess.getInt("mode"));
				setGuestSsid(jsonGuestAccess.getString("ssid"));

				setWpaKey(jsonGuestAccess.getString("psk"));

				setPushService(jsonGuestAccess.getInt("notification") == 1);

				setUntrusted(jsonGuestAccess.getInt("lPEnabled") == 1);
				setShowLawText(jsonGuestAccess.getInt("lPReguire") == 1);
				setCaptiveText(jsonGuestAccess.getString("lPTxt"));
				setPortalRedirectEnabled(jsonGuestAccess.getInt("lPRedirect") == 1);
				setPortalRredirectUrl(jsonGuestAccess.getString("lPRedirectUrl"));

				setDownTimeActiv(jsonGuestAccess.getInt("isTimeoutActive") == 1);
				setDownTimeValue(jsonGuestAccess.getInt("timeout"));
				setDisconnectGuestAccess(jsonGuestAccess.getInt("timeoutNoForcedOff") == 1);

				setUserIsolation(jsonGuestAccess.getInt("isolated") == 1);
				setGroupAccess(jsonGuestAccess.getInt("guestGroupAccess") == 1);

				setActiveNexusClient(jsonGuestAccess.getBoolean("activeNexusClient"));
				setAutoUpdate(jsonGuestAccess.getInt("autoUpdate") == 1);
				setBoxType(jsonGuestAccess.getString("boxType"));
				setDefaultSsid(jsonGuestAccess.getString("defaultSsid"));
				setHideRepAutoUpdate(jsonGuestAccess.getBoolean("hideRepAutoUpdate"));
				setIpClient(jsonGuestAccess.getBoolean("isIpClient"));
				setMaster(jsonGuestAccess.getBoolean("isMaster"));
				setLPImg(jsonGuestAccess.getInt("lPImg") == 1 ? true : false);
				setShowGuest(jsonGuestAccess.getBoolean("showGuest"));
				setOweEnabled(jsonGuestAccess.has("isOWEEnabled") ? jsonGuestAccess.getInt("isOWEEnabled") : 0);

				// Logs every key of guestAccess, including keys not read above, with the psk value
				// replaced by asterisks.
				Iterator<String> itKeys = jsonGuestAccess.keys();
				while (itKeys.hasNext()) {
					String key = itKeys.next();
					Log.d("WlanGuestState.Constructor: key = " + key + ", value = "
							+ ("psk".equals(key) ? "***" : jsonGuestAccess.get(key)));
				}
			} catch (Exception e) {
				// The exception is logged as a warning and swallowed, so the constructor returns
				// an object even for malformed JSON.
				Log.w("WlanGuestState.Constructor", e);
			}
		} else {
			// activate_guest_access
			if (Tools.isNotEmpty(html)) {
				// The group captures the rest of the input tag up to its closing bracket; the
				// checkbox counts as on when that text contains "checked", e.g. ' type="checkbox"
				// checked' gives STATE_ACTIVATED. With no such tag the state stays unknown.
				String temp = Tools.match(html, "name=\"activate_guest_access\"(.*?)>");
				if (temp != null) {
					setActivateGuestAccess(temp.contains("checked") ? STATE_ACTIVATED : STATE_DEACTIVATED);
				}

				temp = Tools.match(html, "name=\"down_time_activ\"(.*?)>");
				// A missing checkbox counts as unchecked, unlike the activation checkbox above,
				// which leaves the state unknown.
				setDownTimeActiv((temp != null) && temp.contains("checked"));

				// down_time_value
				setDownTimeValue(Tools.matchInt(html,
						"(?s)name=\"down_time_value\".*?<option value=\"([0-9]+)\" selected=\"selected\">", 0));

				// disconnect_guest_access
				temp = Tools.match(html, "name=\"disconnect_guest_access\"(.*?)>");
				setDisconnectGuestAccess((temp != null) && temp.contains("checked"));

				// guest_ssid
				setGuestSsid(Tools.replaceUmlaut(Tools.match(html, "name=\"guest_ssid\".*?value=\"(.+?)\" >")));

				// wlan_security
				temp = Tools.match(html, "name=\"wlan_security\" value=\"([0-9]+)\"", false);
				// Text that is absent or not numeric leaves wlanSecurity unchanged, so it keeps 0
				// unless the script fallback sets it.
				if (Tools.isNumeric(temp)) {
					setWlanSecurity(Integer.parseInt(temp));
				}

				// wpa_key
				setWpaKey(Tools.replaceUmlaut(Tools.match(html, "name=\"wpa_key\".*?value=\"(.*?)\" >")));

				// wpa_modus
				setWpaModus(Tools.matchInt(html,
						"(?s)name=\"wpa_modus\".*?<option value=\"([0-9]+)\" selected=\"selected\">", 0));
				// ab 05.58.26386 gibt es sec_mode statt wpa_modus
				if (BoxInfo.hasMinSubVersion(context, boxId, "05.58", "26386")) {
					setWpaModus(Tools.matchInt(html,
							"(?s)name=\"sec_mode\".*?<option value=\"([0-9]+)\" selected=\"selected\">", 0));
				} else {
					setWpaModus(Tools.matchInt(html,
							"(?s)name=\"wpa_modus\".*?<option value=\"([0-9]+)\" selected=\"selected\">", 0));
				}

				// push_service
				temp = Tools.match(html, "name=\"push_service\"(.*?)>");
				setPushService((temp != null) && temp.contains("checked"));

				// group_access
				temp = Tools.match(html, "name=\"group_access\"(.*?)>");
				setGroupAccess((temp != null) && temp.contains("checked"));

				// user_isolation
				temp = Tools.match(html, "name=\"user_isolation\"(.*?)>");
				setUserIsolation((temp != null) && temp.contains("checked"));

				// untrusted
				temp = Tools.match(html, "name=\"untrusted\"(.*?)>");
				setUntrusted((temp != null) && temp.contains("checked"));

				// show law text
				temp = Tools.match(html, "name=\"showlawtext\"(.*?)>");
				setShowLawText((temp != null) && temp.contains("checked"));

				// captivetext
				setCaptiveText(Tools.match(html, "(?s)<textarea.*?name=\"captivetext\".*?>(.*?)</textarea>"));

				// portal_redirect_enabled
				temp = Tools.match(html, "name=\"portal_redirect_enabled\"(.*?)>");
				setPortalRedirectEnabled((temp != null) && temp.contains("checked"));

				// portal_redirect_url
				setPortalRredirectUrl(Tools.match(html, "<input.*?name=\"portal_redirect_url\".*?value=\"(.*?)\""));
			}

			// Logs the state as read from the form fields, before the script-variable fallback
			// below can change it.
			Log.d("WlanGuestState.Constructor.2: " + toString());

			// guestState ist noch nicht gesetzt
			if (getActivateGuestAccess() == STATE_UNKNOWN) {
				String guestApEnabled = Tools.match(html, "\\[\"wlan:settings\\/guest_ap_enabled\"\\] = \"(\\d+)\"");

				if (Tools.isNotEmpty(guestApEnabled)) {
					// Only "1" and "0" change the state; any other digits leave it unknown.
					if (guestApEnabled.equals("1")) {
						setActivateGuestAccess(STATE_ACTIVATED);
					} else if (guestApEnabled.equals("0")) {
						setActivateGuestAccess(STATE_DEACTIVATED);
					}
				}

				String guestEncryption = Tools.match(html, "\\[\"wlan:settings\\/guest_encryption\"\\] = \"(\\d+)\"");
				if (Tools.isNotEmpty(guestEncryption)) {
					// The pattern captures only digits before parseInt. wlanSecurity is derived
					// from the mode: guest_encryption "0" gives wpaModus 0 and wlanSecurity 1,
					// while "2" gives wpaModus 2 and wlanSecurity 0.
					setWpaModus(Integer.parseInt(guestEncryption));
					setWlanSecurity(getWpaModus() == 0 ? 1 : 0);
				}

				String guestNoForcedOff = Tools.match(html,
						"\\[\"wlan:settings\\/guest_no_forced_off\"\\] = \"(\\d+)\"");
				if (Tools.isNotEmpty(guestNoForcedOff)) {
					setDisconnectGuestAccess(guestNoForcedOff.equals("1") ? true : false);
				}

				String guestPskValue = Tools.match(html, "\\[\"wlan:settings\\/guest_pskvalue\"\\] = \"(.*?)\"");
				if (Tools.isNotEmpty(guestPskValue)) {
					// Script values are backslash- and HTML-escaped, so they are unescaped before storing.
					setWpaKey(Tools.replaceUmlaut(guestPskValue));
				}

				String guestSsid = Tools.match(html, "\\[\"wlan:settings\\/guest_ssid\"\\] = \"(.*?)\"");
				if (Tools.isNotEmpty(guestSsid)) {
					// The SSID goes through unescapeHtml, while the key above goes through
					// replaceUmlaut.
					setGuestSsid(Tools.unescapeHtml(guestSsid));
				}

				String guestTimeout = Tools.match(html, "\\[\"wlan:settings\\/guest_timeout\"\\] = \"(\\d+)\"");
				if (Tools.isNotEmpty(guestTimeout)) {
					setDownTimeValue(Integer.parseInt(guestTimeout));
				}

				String guestTimeoutActive = Tools.match(html,
						"\\[\"wlan:settings\\/guest_timeout_active\"\\] = \"(\\d+)\"");
				if (Tools.isNotEmpty(guestTimeoutActive)) {
					setDownTimeActiv(guestTimeoutActive.equals("1"));
				}
			}
		}

		// Logs the final state for both paths.
		Log.d("WlanGuestState.Constructor.3: " + toString());
	}

	/**
	 * Called on the freshly parsed state with the previous one. The three event flags are tested
	 * in a fixed order, and only the first flag that is set is evaluated. oldWlanState is
	 * dereferenced whenever a flag is set, so it must not be null then. The returned list is empty
	 * when no note applies.
	 */
	public EventNoteList eventArrived(Context context, EventList newEvents, WlanGuestState oldWlanState) {
		EventNoteList list = new EventNoteList();

		int noteID = 0;
		if (newEvents.getBooleanValue(Wlan.KEY_WLAN_GUEST_EVENT_TOGGLED)) {
			// A toggle reports only a change to a known state: an old DEACTIVATED and a new
			// ACTIVATED give the activated note, while a new UNKNOWN gives none.
			if ((getActivateGuestAccess() != STATE_UNKNOWN)
					&& (getActivateGuestAccess() != oldWlanState.getActivateGuestAccess())) {
				if (getActivateGuestAccess() == STATE_ACTIVATED) {
					noteID = R.string.wlanEventActivatedShort;
				} else {
					noteID = R.string.wlanEventDeactivatedShort;
				}
			}
		} else if (newEvents.getBooleanValue(Wlan.KEY_WLAN_GUEST_EVENT_ACTIVATED)) {
			// An activation event is reported only when the box now reports ACTIVATED and the old
			// state was anything else, including UNKNOWN; the deactivation branch below mirrors
			// this.
			if (getActivateGuestAccess() == STATE_ACTIVATED) {
				if (oldWlanState.getActivateGuestAccess() != STATE_ACTIVATED) {
					noteID = R.string.wlanEventActivatedShort;
				}
			}
		} else if (newEvents.getBooleanValue(Wlan.KEY_WLAN_GUEST_EVENT_DEACTIVATED)) {
			if (getActivateGuestAccess() == STATE_DEACTIVATED) {
				if (oldWlanState.getActivateGuestAccess() != STATE_DEACTIVATED) {
					noteID = R.string.wlanEventDeactivatedShort;
				}
			}
		}

		// noteID stays 0 when no case matched, so no note is added.
		if (noteID > 0) {
			list.add(new EventNote(boxId, -1L, context.getString(R.string.wlanGuestTitleShort),
					context.getString(noteID), R.drawable.ic_tab_wlan_guest));
		}

		return list;
	}
}
