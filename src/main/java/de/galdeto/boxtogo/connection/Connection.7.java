package de.galdeto.boxtogo.connection;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.mailbox.VoiceMessage;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the address and credentials for one box and sends its requests. The request paths and form
 * fields are chosen per box from model and firmware checks in BoxInfo.
 */
public class Connection implements Parcelable {

    private Context context;
    private int boxId;
    private String baseUrl;
    private int port;
    private String password;
    private String remoteUsername;
    private String remotePassword;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrlAndPort() {
        return (getBaseUrl() + ":" + getPort());
    }

    public static boolean isConnectedToHomeNet(Context context, int boxId) {
        boolean result = false;

        try {
            boolean connected = false;
            // A VPN state of 1 counts as being at home only when "vpndetection" is enabled for
            // this box. In that case the Wi-Fi check is skipped.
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
                        // This is a substring test, so the stored BSSID value may list several
                        // access points and any one of them matches. An IP address of 0 means the
                        // adapter has no address, which counts as not connected.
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

    public static String getInternalOrExternalBaseUrl(Context context, int boxId) {
        String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "baseurl", "");
        String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);

        // The local URL is used only when it is set and the device is on the home network.
        // Otherwise "baseurl" from the settings database is used, defaulting to "".
        if (Tools.isNotEmpty(localBaseUrl) && isConnectedToHomeNet(context, boxId)) {
            baseUrl = localBaseUrl;
        }

        return baseUrl;
    }

    public static int getInternalOrExternalPort(Context context, int boxId) {
        String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);
        String portString = Settings.getPreference(context, boxId, "port", String.valueOf(443));

        // A port setting that is not numeric falls back to 443.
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

    public String getRemoteUsername() {
        // Surrounding whitespace is removed, and null stays null.
        return (remoteUsername == null ? null : remoteUsername.trim());
    }

    public void setRemoteUsername(String remoteUsername) {
        this.remoteUsername = remoteUsername;
    }

    public String getRemotePassword() {
        // In full, non-demo builds, the first signature whose hash is neither 0 nor the constant
        // below changes the result. The password is upper-cased with "_" appended, except during
        // minutes divisible by 6. Any exception leaves the stored value unchanged.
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

    public void loadVoiceMessage(VoiceMessage voiceMessage, File localFile) throws Exception {
        Log.d("Connection.loadVoiceMessage: voiceMessage = " + voiceMessage + ", file = " + localFile);
        // The lazy group runs to end of input, so it captures everything after the first "path=".
        // Without that marker the whole stored path is used.
        String path = Tools.match(voiceMessage.getPath(), "path=(.*?)$");
        Log.d("Connection.loadVoiceMessage: path.match = " + path);
        if (path == null) {
            path = voiceMessage.getPath();
        }
        Log.d("Connection.loadVoiceMessage: path = " + path);
        // The path is URL-encoded as UTF-8 because it is sent as a query value.
        String pathEncoded = URLEncoder.encode(path, "utf-8");
        Log.d("Connection.loadVoiceMessage: pathEncoded = " + pathEncoded);
        InputStream inputStream = getWithSid("/lua/photo.lua", "myabfile=" + pathEncoded);
        Tools.writeInputStreamToSD(localFile, inputStream);
    }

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

        // Type 5 is fetched as a voice message (myabfile, wav). Every other type is fetched as a
        // fax (myfaxfile, pdf).
        String param = (callsListEntry.getType() == 5 ? "myabfile" : "myfaxfile");
        String extension = (callsListEntry.getType() == 5 ? "wav" : "pdf");

        InputStream inputStream = getWithSid("/lua/photo.lua", param + "=" + pathEncoded);
        // The file name is the call time in milliseconds, so two entries with the same timestamp
        // write to the same name.
        String fileName = callsListEntry.getTime().getTimeInMillis() + "." + extension;

        Log.d("Connection.loadMessageOrFax: filename = " + fileName);
        String localFilename = Tools.writeInputStreamToSD(context, fileName, inputStream);
        Log.d("Connection.loadMessageOrFax: localPath = " + localFilename);

        return localFilename;
    }

    public void addCallLock(String name, String phoneNumber) throws Exception {
        Log.d("Connection.addCallLock: phonenumber = " + phoneNumber);

        Map<String, String> map = new HashMap<>();

        // The model check comes before the firmware version checks, so it wins even on firmware
        // that also meets "04.92".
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
            // On older firmware the new rule index is one above the highest index already in use.
            // An empty list gives index 0, and existing keys {0, 3} give 4.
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
     * Keys are CallerIDActions indices and values are the captured number text. If an index
     * repeats, the later match overwrites the earlier one.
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

            // Only TrIn entries whose third argument is "1" are read.
            Pattern pattern = Pattern.compile("document.write\\(TrIn\\(\"(\\d+)\", \"(.*?)\", \"1\"\\)\\);");
            Matcher matcher = pattern.matcher(response);

            while (matcher.find()) {
                result.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
            }
        }

        return result;
    }

    /**
     * The argument is a CallerIDActions index, as used for the keys returned by readCallLocks.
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
     * Returns the position of the book with this id in the order the page lists the books. For
     * example, listed ids 0, 2, 5 and id 5 give 2. When the id is not listed or the request fails,
     * the id itself is returned.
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

    public int getBlockingPhonebookIdOrCreate() throws Exception {
        Log.d("Connection.getBlockingPhonebookIdOrCreate");

        Map<String, String> map = new HashMap<>();
        map.put("page", "callLock");

        String callLockList = postWithSidToString("/data.lua", map, "UTF-8");
        Tools.logSplit("locks = " + callLockList);
        // If the lock list already contains an entry named CallerIDActions31, nothing is created
        // and a BoxToGoException is thrown.
        if (Tools.isNotEmpty(callLockList) && callLockList.contains("CallerIDActions31")) {
            throw new BoxToGoException("Connection.getBlockingPhonebookIdOrCreate.callLockCannotCreate", context.getString(R.string.callLockCannotCreate));
        }

        // Any bookid already referenced by the lock list is reused. The result is -1 when there is
        // none.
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

            // The creation response is parsed first as a form input and then as JSON. The result
            // is -1 if neither yields an id.
            result = Tools.matchInt(input, "<input.*?name=\"bookid\".*?value=\"(\\d+)\".*?>", -1);
            if (result < 0) {
                result = Tools.matchInt(input, "\"bookid\":(\\d+)", -1);
            }
            Log.d("Connection.getBlockingPhonebookIdOrCreate.createdBookId: bookId = " + result);

            // The lock rule is only added for a positive book id. Otherwise the 0 or -1 is
            // returned and no rule is made.
            if (result > 0) {
                // book is created -> now create callLock
                Log.d("Connection.getBlockingPhonebookIdOrCreate: create callLock...");
                map.clear();
                map.put("mode_call", "_in");
                map.put("rule_kind", "telbook");
                map.put("name", "");
                // The rule refers to the phonebook as "*" followed by its id, for example "*3".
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

    public String readChildProtection() throws Exception {
        Log.d("Connection.readChildProtection");
        String result = "";

        if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            Map<String, String> map = new HashMap<>();
            map.put("page", "kidPro");

            // The profile page comes first and the device list second, whereas older firmware
            // returns the user list first. The pages are concatenated with no separator.
            result += postWithSidToString("/data.lua", map, "UTF-8", "kidPro");

            map.put("page", "kidLis");

            result += postWithSidToString("/data.lua", map, "UTF-8", "kisLis");
        } else {
            result += getWithSidToString("/internet/kids_userlist.lua", "", "UTF-8");
            result += getWithSidToString("/internet/kids_profilelist.lua", "", "UTF-8");
        }

        return result;
    }

    public void setChildProtectionProfiles(Map<String, String> deviceToProfile) throws Exception {
        Log.d("Connection.setChildProtectionProfiles: deviceMap = " + deviceToProfile);

        // Every stored device is posted. Devices absent from deviceToProfile are sent with their
        // stored profile.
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

        // Both branches post the same form. Only the endpoint depends on firmware.
        if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            postWithSidToString("/data.lua", map, "UTF-8");
        } else {
            postWithSidToString("/internet/kids_userlist.lua", map, "UTF-8");
        }
    }

    public String loadChildProtectionProfile(String curLine) throws Exception {
        Map<String, String> map = new HashMap<>();

        // The caller's line is sent unchanged as the "edit" value.
        map.put("edit", curLine);

        // The newest firmware check comes first, because "07.39" would also satisfy the "06.50"
        // test.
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
     * Posts the device and ticket as form fields and returns the response body.
     */
    public String redeemTicket(String device, String ticket) throws Exception {
        Log.d("Connection.redeemTicket: lanDevice = " + device + ", ticket = " + ticket);

        Map<String, String> map = new HashMap<>();

        map.put("account", device);
        map.put("ticket", ticket);
        map.put("edit", "");

        return postWithSidToString("/tools/kids_not_allowed.lua", map, "UTF-8");
    }

}
