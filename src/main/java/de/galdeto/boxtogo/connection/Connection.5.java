package de.galdeto.boxtogo.connection;
import android.content.Context;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.mailbox.Mailbox;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.mailbox.VoiceMessage;
import de.galdeto.boxtogo.mailbox.VoiceMessageList;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.wlan.WlanState;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to one box over its SOAP service, Lua pages and the older webcm CGI. Most methods choose
 * the endpoint from firmware version and model checks, so branch order matters.
 */
public class Connection implements Parcelable {
	private int boxId;
	private Context context;
	private String baseUrl;
	private int port;

	public MailboxArray refreshMailboxSoap(int boxId) throws Exception {
		Log.d("Connection.refreshMailboxSoap: boxId = " + boxId);
		String soapUrl;
		int port = getPort();
		// Port 80 uses the control path as is, and any other port adds the "/tr064" prefix. Every
		// SOAP method here repeats this rule, so keep them in step.
		if (port != 80)
			soapUrl = "/tr064/upnp/control/x_tam";
		else
			soapUrl = "/upnp/control/x_tam";
		String serviceType = "urn:dslforum-org:service:X_AVM-DE_TAM:1";
		String actionName = "GetInfo";
		MailboxArray mailboxArray = new MailboxArray();
		HashMap<String, String> soapVars = new HashMap<>();

		// Probes mailbox indexes 0 to 4 with one shared map, and each pass overwrites only
		// NewIndex.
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

				// Skips a slot when the name is missing or NewEnable did not match (matchInt then
				// gives -1). The array can therefore have gaps, and an entry's id is the probed
				// index, not its position in the array.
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
				// An error whose message contains SpecifiedArrayIndexInvalid means no mailbox at
				// this index, and probing goes on. Any other error aborts the whole refresh before
				// the timestamp is written.
				if (!e.getMessage().contains("SpecifiedArrayIndexInvalid"))
					throw e;
			}
		}

		// Reached only when all five probes finished without a rethrown error.
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshmailbox", Calendar.getInstance().getTimeInMillis());

		Log.d("Connection.refreshMailboxSoap.soap: boxId = " + boxId + ", mailboxArray = " + mailboxArray);

		return mailboxArray;
	}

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

		// GetMessageList returns a URL rather than the list itself. The list is fetched from that
		// URL and returned as UTF-8 text.
		String url = Tools.match(soapRequest(soapUrl, serviceType, actionName, soapVars), "<NewURL>(.*?)</NewURL>");

		Log.d("Connection.readVoiceMessages: url = " + url);

		return Tools.convertStreamToString(context, get(url), "UTF-8");
	}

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

	public void markAsReadVoiceMessages(VoiceMessageList voiceMessageList, boolean markAsRead) throws Exception {
		Log.d("Connection.markAsReadVoiceMessages: markAsRead = " + markAsRead + ", voiceMessageList = " + voiceMessageList);

		// A null or empty list sends no request.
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
			// Every message is sent with the first message's mailbox index, so the list must hold
			// messages of a single mailbox.
			soapVars.put("NewIndex", String.valueOf(voiceMessageList.get(0).getTam()));
			soapVars.put("NewMarkedAsRead", String.valueOf(markAsRead ? 1 : 0));

			for (VoiceMessage voiceMessage : voiceMessageList) {
				// One request per message, and only NewMessageIndex changes between them. An
				// exception stops the loop, and messages already sent stay marked.
				soapVars.put("NewMessageIndex", String.valueOf(voiceMessage.getIndex()));

				soapRequest(soapUrl, serviceType, actionName, soapVars);
			}
		}
	}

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

	public MailboxArray refreshMailbox(int boxId) throws Exception {
		Log.d("Connection.refreshMailbox: boxId = " + boxId);
		String source;
		MailboxArray mailboxArray = null;

		// Checks run newest first. Model "6360" is kept off the Lua list pages unless "05.50" is
		// met.
		if (BoxInfo.hasMinSubVersion(context, boxId, "05.50") || (BoxInfo.hasMinSubVersion(context, boxId, "05.29", "23841") && !BoxInfo.isModel(context, boxId, "6360"))) {
			source = getWithSidToString("/fon_devices/tam_list.lua", "");
			mailboxArray = Mailbox.parse(boxId, source);
		} else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27") && !BoxInfo.isModel(context, boxId, "6360")) {
			source = getWithSidToString("/fon_devices/fondevices_list.lua", "");
			mailboxArray = Mailbox.parse(boxId, source);
		} else {
			source = readPageToString("fondevices", "fon", "UTF-8");
			mailboxArray = Mailbox.parse(boxId, source);

			// The old page gives only the list. Each entry is then filled in place by a separate
			// webcm post with its TamNr.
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

	public InputStream setMailbox(MailboxEntry mailboxEntry) throws Exception {
		Log.d("Connection.setMailbox");
		InputStream inputStream;
		Map<String, String> settings = new HashMap<String, String>();
		sendNewState(R.string.stateLoadingData);

		// On this firmware only the enable flag goes over SOAP, and mode, ring count, record
		// length and PIN are not written. The same map is then posted to tam_list.lua, and that
		// page's stream is returned.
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
			// Without a PIN only the Active flag is sent, and mode, ring count and record length
			// are left out too.
			if (mailboxEntry.getPin() != null) {
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/Mode", String.valueOf(mailboxEntry.getMode()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RingCount", String.valueOf(mailboxEntry.getRingCount()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/RecordLength", String.valueOf(mailboxEntry.getRecordLength()));
				settings.put("tam:settings/TAM" + mailboxEntry.getId() + "/PIN", mailboxEntry.getPin());
			}
			// Uses the port field, not getPort(), and appends it only when positive. For example,
			// port 8080 gives baseUrl + ":8080/cgi-bin/webcm". The sid is put in the map by hand
			// because plain post is used.
			String p = port > 0 ? ":" + String.valueOf(port) : "";
			inputStream = post(baseUrl + p + "/cgi-bin/webcm", settings);
		}

		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshmailbox", Calendar.getInstance().getTimeInMillis());
		return inputStream;
	}


	public String readHomenet() throws Exception {
		String xml = "";

		// Otherwise up to three sources are tried in turn. A result without "landevice0" moves on
		// to the next one, and an exception from the first is only logged.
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

	public void wake(WakeOnLanArray wakeOnLanArrayEntries) throws Exception {
		Log.d("Connection.wake: entries = " + wakeOnLanArrayEntries);

		for (WakeOnLanEntry wakeOnLanEntry : wakeOnLanArrayEntries) {
			// Checks run newest version first, so each branch only sees boxes that failed every
			// earlier check. Each entry is tested against its own box id.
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

				// The oldest firmware gets the same MAC posted twice, first under menu "net" and
				// then under "system". The map is reused with only var:menu changed.
				params.put("var:menu", "system");
				postWithSidToString("/cgi-bin/webcm", params);
			}
		}
	}

	public String readWlanSoap() throws Exception {
		String wlanUrl = "/upnp/control/wlanconfig1";
		if (getPort() != 80)
			wlanUrl = "/tr064" + wlanUrl;

		String xml = "";
		// Raw responses are concatenated, so callers get two or three SOAP envelopes in one
		// string. The third is missing when the second band's request fails.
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

	public String setWlanGlobal(int boxId, WlanState wlanState, int newState) throws Exception {
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			HashMap<String, String> soapVars = new HashMap<>();

			String wlanUrl = "/upnp/control/wlanconfig1";
			if (getPort() != 80)
				wlanUrl = "/tr064" + wlanUrl;

			// Only newState 1 enables and any other value disables. On older firmware the same
			// state goes to both bands.
			soapVars.put("NewX_AVM-DE_WLANGlobalEnable", newState == 1 ? "1" : "0");
			soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "X_AVM-DE_SetWLANGlobalEnable", soapVars);

			return readWlanSoap();

		} else {
			return setWlan(boxId, wlanState, newState, newState);
		}
	}

	public String setWlan(int boxId, WlanState wlanState, int newState24, int newState5) throws Exception {
		Log.d("Connection.setWlan: state = " + wlanState);
		Log.d("Connection.setWlan: newState24 = " + WlanState.stateToStr(newState24) + ", newState5 = " + WlanState.stateToStr(newState5));
		String urlTail, result;

		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			HashMap<String, String> soapVars = new HashMap<>();

			String wlanUrl = "/upnp/control/wlanconfig1";
			if (getPort() != 80)
				wlanUrl = "/tr064" + wlanUrl;

			// The same map serves both bands, and NewEnable is overwritten before the second
			// request.
			soapVars.put("NewEnable", newState24 == 1 ? "1" : "0");
			soapRequest(wlanUrl, "urn:dslforum-org:service:WLANConfiguration:1", "SetEnable", soapVars);

			try {
				wlanUrl = "/upnp/control/wlanconfig2";
				if (getPort() != 80)
					wlanUrl = "/tr064" + wlanUrl;
				// A failure on the second band is ignored. The first band stays changed and the
				// state is read back anyway.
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
			// hiddenSSID is sent as "0" when isHiddenSSID() is true and "1" otherwise, the same
			// mapping as the webcm branch.
			wlanEntities.put("hiddenSSID", wlanState.isHiddenSSID() ? "0" : "1");
			wlanEntities.put("apActive", newState24 == 1 ? "1" : "0");
			wlanEntities.put("apActiveScnd", newState5 == 1 ? "1" : "0");
			wlanEntities.put("page", "wSet");
			wlanEntities.put("apply", "");
			result = postWithSidToString(urlTail, wlanEntities);

		} else if (BoxInfo.hasMinSubVersion(context, boxId, "06.88")) {
			urlTail = "/data.lua";
			HashMap<String, String> wlanParameters = new HashMap<>();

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
				// A band counts here when its current state is 2 and it is being turned on.
				boolean stickAndSurf24 = (wlanState.getState24() == 2 && newState24 == 1);
				boolean stickAndSurf5 = (wlanState.getState5() == 2 && newState5 == 1);
				// If no band goes from state 2 to on, both band flags are sent. Otherwise the
				// single "active" flag is sent with both SSIDs.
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

			// The refresh time is stored before the post, so it is recorded even if the post
			// throws.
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

				// The extra options go out only when at least one band ends up on.
				if (newState24 == 1 || newState5 == 1) {
					if (wlanState.isHiddenSSID())
						wlanParameters.put("hidden_ssid", "on");
					if (wlanState.isStickAndSurf())
						wlanParameters.put("StickAndSurf", "on");
					if (wlanState.isIsolate())
						wlanParameters.put("isolate", "on");
					wlanParameters.put("macfilter", wlanState.isMacFilter() ? "close" : "open");
				}

				// With 2.4 GHz on and 5 GHz requested off or currently 0, any active_5 set above
				// is dropped and the single-band "active" form is used.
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
	 * Fetches an old webcm page through menu2.html with the session id, and the caller reads the
	 * stream.
	 */
	public InputStream readPage(String pagename, String menu) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("getpage", "../html/de/menus/menu2.html");
		params.put("var:pagename", pagename);
		params.put("var:menu", menu);
		return postWithSid("/cgi-bin/webcm", params);
	}
}
