package de.galdeto.boxtogo.connection;
import android.content.Context;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Connection implements Parcelable {

	private int boxId;

	private Context context;

	private String baseUrl;

	private int port;

	public String readPageToString(String page, String menu, String encoding) throws Exception {
		InputStream is = readPage(page, menu);

		// The cached page file name is built from menu and page. For example, menu "fon" and page
		// "fonbuch" give "fon_fonbuch.html" before makeValidFilename.
		String tempFilename = Tools.makeValidFilename(menu + "_" + page
				+ ".html", boxId);
		return convertToString(is, encoding, tempFilename);
	}

	public InputStream readPhonebook(int phonebookId, String phonebookName)
			throws Exception {
		Log.d(Connection.class.getSimpleName() + ".readPhonebook");

		String sid = readSid();
		Log.d(Connection.class.getSimpleName() + ".readSid done");

		// A port of 0 or less leaves the base URL without an explicit port.
		String portString = "";
		if (port > 0) {
			portString = ":" + String.valueOf(port);
		}

		// The multipart body is built by hand. Each part is closed by a "-----" line, and the same
		// "-----" boundary is named in the content type passed to post below, so changing one
		// means changing the other. The sid part goes first, and the PhonebookExport part is sent
		// with an empty value.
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

		// phonebookName must not be null. An empty name shows the phonebook id in the state text
		// instead.
		sendNewState(context.getString(R.string.stateloadingphonebook,
				phonebookName.length() > 0 ? phonebookName : String
						.valueOf(phonebookId)));
		return post(baseUrl + portString + "/cgi-bin/firmwarecfg",
				"Content-Type=multipart/form-data; boundary=-----", body);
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

		// There are three paths. Subversion 05.05 or later with a phonebook id of 7 or less goes
		// through the TR-064 SOAP call. Other phonebooks on 05.05 or later go through a lua form
		// post. Anything older goes through the webcm form with an entry key taken from the
		// phonebook page.
		if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")
				&& phonebookContact.getPhonebookId() <= 7) {
			String path = "";
			// Any port other than 80 uses the /tr064 prefix on the control path.
			if (getPort() != 80) {
				path = "/tr064/upnp/control/x_contact";
			} else {
				path = "/upnp/control/x_contact";
			}

			String action = "";
			// Edit and new both use SetPhonebookEntry. They differ only in the entry id argument
			// below, which is empty for a new entry. An unknown actionId leaves the action empty.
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

			// A delete sends only the phonebook id and entry id. The entry XML is escaped because
			// it travels as text inside the SOAP argument.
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

				// Editing needs a non-null oldPhonebookContact. Each filled number slot is sent as
				// a new field or an existing field, depending on whether the old contact had that
				// slot filled.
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

			if (actionId == 2) {
				arguments.put("delete_entry",
						String.valueOf(phonebookContact.getUniqueId()));
				arguments.put("search_word", "");
				arguments.put("oldpage", "/fon_num/fonbook_list.lua");
			}

			// This form path uses getPhonebookId, while the SOAP path uses getPhonebookOrderedId.
			arguments.put("bookid",
					String.valueOf(phonebookContact.getPhonebookId()));

			if (BoxInfo.hasMinSubVersion(context, boxId, "05.05")) {
				postWithSidToString("/data.lua", arguments);
			} else {
				postWithSidToString("/fon_num/fonbook_entry.lua", arguments);
			}
		} else {
			// On the legacy interface, the entry key has to be read from the rendered phonebook
			// page first. A new entry takes it from the uiDoNew1 button. An edit or delete finds
			// the old entry by its literal name, quoted with \Q...\E, and throws if no row
			// matches.
			InputStream is = readPage("fonbuch", "fon");
			String content = Tools.convertStreamToString(context, is, "UTF-8");

			String entryString = "";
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
					// For an edit, the entry count is taken from the old contact's size. A new
					// entry sends 0.
					POSTs.put("var:PhonebookEntryXCount",
							String.valueOf(oldPhonebookContact.size()));
				}
				POSTs.put("var:PhonebookEntryNew", entryString);

				POSTs.put("telcfg:settings/Phonebook/" + entryString + "/Name",
						Tools.unNull(phonebookContact.getRealName()));
				// The legacy form handles number slots 0 to 2 only. Slot 0 is never sent as
				// "delete", even when it was emptied.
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
	 * Builds a map from number to display name, sorted by the number string. The page is read
	 * according to firmware subversion. Every known markup format is then tried on it in turn. A
	 * later pass overwrites a number already put by an earlier one, so the order of the passes
	 * decides which name wins.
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

		// SIP numbers found this way have no name, so each is mapped to itself.
		Matcher regexMatcher = Pattern.compile(
				"nrs.sip.push\\(\"([0-9]+)\"\\);").matcher(content);
		while (regexMatcher.find()) {
			map.put(regexMatcher.group(1), regexMatcher.group(1));
		}
		Log.d("Settings.readPhonedevices.SIP.alt: map = " + map);

		// Extensions and their number slots are probed with indices 0 to 9 only.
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

		String number = Tools.match(content,
				"\\[\"telcfg:settings\\/MSN\\/POTS\"\\] = \"([0-9]+)\"");
		String name = Tools.match(content,
				"\\[\"telcfg:settings\\/MSN\\/POTSName\"\\] = \"(.*?)\"");
		if (!Tools.isEmpty(number) && !Tools.isEmpty(name)) {
			// POTS is added only when both number and name are present, with the value "name
			// (number)". For example, "Home (123)".
			map.put(number, name + " (" + number + ")");
		}

		Log.d("Settings.readPhonedevices.POTS: map = " + map);

		// This expects the _node, activated and displayname fields in this order, separated only
		// by whitespace. The sip index from _node is then used to look up the line's name.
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

		// In the number table, the title attribute holds the name and the cell text holds the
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

		// This reads the fonNumbers line as a JSON array of {number, name}. Any failure here is
		// logged, and the map keeps the results of the earlier passes.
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
	 * Maps dial-helper port values to their names. The option with value "0", and options with an
	 * empty name, are left out.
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
	 * Returns 1 if the single entry was deleted, otherwise 0.
	 */
	public int deleteMessage(CallsListEntry entry) throws Exception {
		CallsListArray entries = new CallsListArray();
		entries.add(entry);
		return deleteMessages(entries);
	}

	/**
	 * Returns how many entries were actually deleted on the box. A null or empty list gives 0.
	 * Entries whose path does not match /rec.<tam>.<id> are skipped and not counted.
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
					// For example, the path "/rec.1.12" gives tam 1 and id 12. A missing part
					// yields -1, and the entry is skipped.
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
						// Once the box has deleted the message, the local record drops its media
						// fields and is marked deleted. It is then written back so the list no
						// longer offers playback.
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
	 * A null entry clears every mailbox stored for this box, one call each, and joins their
	 * responses. An empty or missing mailbox list returns "".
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
			// cur_tab and TamNr both carry the mailbox id.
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

}
