/*
 * Turns one device response into a snapshot of its wireless settings: per-band on/off state, SSID
 * and MAC, plus hidden SSID, isolation, MAC filter, expert mode, security level and key. The
 * parsing constructor accepts an HTML settings page in several layouts, a JSON document or TR-064
 * GetInfo XML. It tries HTML patterns first and falls back step by step only while the wanted
 * value is still unknown or empty. The JSON and TR-064 paths run only while the first band's state
 * is still UNKNOWN after the HTML steps. A second constructor rebuilds a snapshot from stored
 * values, and eventArrived compares a new snapshot with the previous one to build event notes for
 * the kinds enabled in an event list.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WlanState {

    /**
     * UNKNOWN is 0, the same as an int field's default, so a state that is never set reads as
     * unknown; eventArrived never reports a band whose new state is unknown as toggled.
     */
    public static final int WLAN_STATE_UNKNOWN = 0;
    public static final int WLAN_STATE_ACTIVATED = 1;
    public static final int WLAN_STATE_DEACTIVATED = 2;

    /**
     * The JSON step stores the device's numeric encryption value straight through setWlanSecurity,
     * so a number outside these constants is kept as it is. The HTML steps only ever set WPA, WEP
     * or NONE, and the TR-064 steps only NONE or WPA2.
     */
    public static final int WLAN_SECURITY_WPA = 0;
    public static final int WLAN_SECURITY_NONE = 1;
    public static final int WLAN_SECURITY_WEP = 2;
    public static final int WLAN_SECURITY_WPA2 = 3;
    public static final int WLAN_SECURITY_WPA_WPA2 = 4;
    public static final int WLAN_SECURITY_WPA2_WPA3 = 6;
    public static final int WLAN_SECURITY_OPEN_HOTSPOT = 8;

    /**
     * Stays 0 in the parsing constructor until setBoxId is called; only the second constructor
     * sets it directly. eventArrived stamps it on each note.
     */
    private int boxId;
    private int state24;
    private String ssid24;
    private int state5;
    private String ssid5;

    /**
     * Both MACs stay null unless a parsing step finds them; nothing initialises them to an empty
     * string.
     */
    private String mac24;
    private String mac5;

    /**
     * These defaults remain whenever a page lacks the matching control, so isolate and expertMode
     * read as true and the others as false.
     */
    private boolean hiddenSSID = false;
    private boolean stickAndSurf = false;
    private boolean isolate = true;
    private boolean macFilter = false;
    private boolean expertMode = true;

    /**
     * wlanSecurity has no initialiser, so it reads 0, which equals WLAN_SECURITY_WPA, when no step
     * finds a security setting.
     */
    private String wpaKey;
    private int wlanSecurity;

    private boolean differentSsids = false;
    private boolean fritzAppFonSupport = false;

    /**
     * Gives the log name of a state; any other value, for example 5, yields an empty string.
     */
    public static String stateToStr(int state) {
        switch (state) {
            case WLAN_STATE_UNKNOWN:
                return "UNKNOWN";
            case WLAN_STATE_ACTIVATED:
                return "ACTIVATED";
            case WLAN_STATE_DEACTIVATED:
                return "DEACTIVATED";
        }
        return "";
    }

    /**
     * A null or empty string skips all parsing and leaves both bands UNKNOWN with empty SSIDs.
     */
    public WlanState(String htmlStr) {
        Log.d("WlanState.Constructor");

        // The SSIDs start as empty strings so that the Tools.isEmpty checks below treat them as
        // not found yet.
        this.setState24(WLAN_STATE_UNKNOWN);
        this.setSsid24("");
        this.setState5(WLAN_STATE_UNKNOWN);
        this.setSsid5("");

        if (Tools.isNotEmpty(htmlStr)) {

            // First layout: hidden form fields carrying a 0/1 flag and the SSID. DOTALL lets the
            // gap between the two inputs span lines. The SSID is stored even when empty, which
            // lets the next step run.
            Matcher m = Pattern.compile("<input type=\"hidden\" name=\"wlan:settings/ap_enabled\" value=\"([0|1])\" id=\"uiPost_WLANActivated\">.*?<input type=\"hidden\" name=\"wlan:settings/ssid\" value=\"(.*?)\" id=\"uiPost_SSID\">", Pattern.DOTALL).matcher(htmlStr);

            if (m.find() && (m.groupCount() == 2)) {
                if (m.group(1).equals("1"))
                    setState24(WLAN_STATE_ACTIVATED);
                else if (m.group(1).equals("0"))
                    setState24(WLAN_STATE_DEACTIVATED);

                setSsid24(Tools.replaceUmlaut(m.group(2)));
            }

            Log.d("WlanState.Constructor.24.1: this = " + this);

            // Each fallback runs while either the state or the SSID is still missing. Because a
            // fallback may set the state again, a state found earlier can be replaced by a later
            // layout that matched while only the SSID was missing.
            if ((this.getState24() == WLAN_STATE_UNKNOWN) || (Tools.isEmpty(this.getSsid24()))) {
                m = Pattern.compile("<input type=\"checkbox\" onclick=\"OnActivated\\('24',this.checked\\)\" id=\"uiView_Active_24\" name=\"active_24\"(.*?)>.*?<input type=\"text\" size=\"33\" maxlength=\"32\" id=\"uiView_SSID_24\" name=\"SSID_24\" value=\"(.*?)\">", Pattern.DOTALL).matcher(htmlStr);

                if (m.find() && (m.groupCount() == 2)) {
                    // The capture is the text between the name attribute and the closing '>', so
                    // only exactly " checked" or " " decides the state; any other attribute text
                    // leaves it as it was.
                    if (m.group(1).equals(" checked"))
                        setState24(WLAN_STATE_ACTIVATED);
                    else if (m.group(1).equals(" "))
                        setState24(WLAN_STATE_DEACTIVATED);

                    setSsid24(Tools.replaceUmlaut(m.group(2)));
                }
            }

            Log.d("WlanState.Constructor.24.2: this = " + this);

            if ((this.getState24() == WLAN_STATE_UNKNOWN) || (Tools.isEmpty(this.getSsid24()))) {

                String str;

                // Layout with a single switch for both bands; the result is written to the first
                // band only, and the second band's state is never derived from it.
                str = Tools.match(htmlStr, "<input type=\"checkbox\" onclick=\"OnActivated\\('both',this.checked\\)\" id=\"uiView_Active\" name=\"active\"(.*?)>");
                if (Tools.isNotEmpty(str)) {
                    if (str.equals(" checked"))
                        setState24(WLAN_STATE_ACTIVATED);
                    if (str.equals(" "))
                        setState24(WLAN_STATE_DEACTIVATED);
                }

                // From here on an empty SSID match is ignored, so an SSID found by an earlier step
                // is not blanked.
                str = Tools.match(htmlStr, "<input type=\"text\" size=\"33\" maxlength=\"32\" id=\"uiView_SSID\" name=\"SSID_24\" value=\"(.*?)\">");
                if (Tools.isNotEmpty(str)) {
                    setSsid24(Tools.replaceUmlaut(str));
                }
            }

            Log.d("WlanState.Constructor.24.3: this = " + this);

            if ((this.getState24() == WLAN_STATE_UNKNOWN) || (Tools.isEmpty(this.getSsid24()))) {

                String str;

//                <input type="checkbox" id="uiView_Active" name="active" checked="checked" />

                str = Tools.match(htmlStr, "<input.*?id=\"uiView_Active\" name=\"active\"(.*?)type=\"checkbox\">");
                // Only a null match skips the comparison; the state changes only for the exact
                // texts ' checked="checked" ' or ' ' between the name and type attributes.
                if (str != null) {
                    if (str.equals(" checked=\"checked\" "))
                        setState24(WLAN_STATE_ACTIVATED);
                    if (str.equals(" "))
                        setState24(WLAN_STATE_DEACTIVATED);
                }

//                <input type="text" size="33" maxlength="32" id="uiView_SSID" name="SSID_24" value="A1B2(DirectNet)" />

                str = Tools.match(htmlStr, "<input.*?id=\"uiView_SSID\" name=\"SSID_24\" value=\"(.*?)\".*?>");
                if (Tools.isNotEmpty(str)) {
                    setSsid24(Tools.replaceUmlaut(str));
                }
            }

            Log.d("WlanState.Constructor.24.4: this = " + this);

            if ((this.getState24() == WLAN_STATE_UNKNOWN) || (Tools.isEmpty(this.getSsid24()))) {

                String str;

//                   <input type="checkbox" id="uiView_Active" name="active" checked  autocomplete="off">

                str = Tools.match(htmlStr, "<input type=\"checkbox\".*?id=\"uiView_Active\" (.*?)\\s*>");
                // The state changes only when the text after the id attribute, with trailing
                // spaces dropped, is exactly one of the two forms below; any further attribute
                // leaves the state as it was.
                if (str != null) {
                    if (str.equals("name=\"active\" checked"))
                        setState24(WLAN_STATE_ACTIVATED);
                    if (str.equals("name=\"active\""))
                        setState24(WLAN_STATE_DEACTIVATED);
                }

//                <input type="text" size="33" maxlength="32" id="uiView_SSID" name="SSID_24" value="A1B2(DirectNet)" />

                str = Tools.match(htmlStr, "<input.*?id=\"uiView_SSID\" name=\"SSID_24\" value=\"(.*?)\".*?>");
                // Tries the SSID field named SSID_24 first and then one named SSID, for pages with
                // a single SSID field.
                if (Tools.isEmpty(str))
                    str = Tools.match(htmlStr, "<input.*?id=\"uiView_SSID\" name=\"SSID\" value=\"(.*?)\".*?>");
                if (Tools.isNotEmpty(str))
                    setSsid24(Tools.replaceUmlaut(str));
            }

            Log.d("WlanState.Constructor.24.5: this = " + this);

            // The second band uses the same hidden-field scheme with the _scnd names, and then one
            // fallback layout with the _5 controls; it has no further HTML fallbacks.
            m = Pattern.compile("<input type=\"hidden\" name=\"wlan:settings/ap_enabled_scnd\" value=\"([0|1])\" id=\"uiPost_WLANActivated_scnd\">.*?<input type=\"hidden\" name=\"wlan:settings/ssid_scnd\" value=\"(.*?)\" id=\"uiPost_SSID_scnd\">", Pattern.DOTALL).matcher(htmlStr);
            if (m.find() && (m.groupCount() == 2)) {
                if (m.group(1).equals("1"))
                    setState5(WLAN_STATE_ACTIVATED);
                else if (m.group(1).equals("0"))
                    setState5(WLAN_STATE_DEACTIVATED);

                setSsid5(Tools.replaceUmlaut(m.group(2)));
            }

            Log.d("WlanState.Constructor.5.1: this = " + this);

            if ((this.getState5() == WLAN_STATE_UNKNOWN) || (Tools.isEmpty(this.getSsid5()))) {
                // Unlike the first band's checkbox layout, both inputs are matched with <input.*?,
                // so attributes before the id are allowed. The SSID is stored even when empty.
                m = Pattern.compile("<input.*?id=\"uiView_Active_5\" name=\"active_5\"(.*?)>.*?<input.*?id=\"uiView_SSID_5\" name=\"SSID_5\" value=\"(.*?)\">", Pattern.DOTALL).matcher(htmlStr);
                if (m.find() && (m.groupCount() == 2)) {
                    if (m.group(1).equals(" checked"))
                        setState5(WLAN_STATE_ACTIVATED);
                    else if (m.group(1).equals(" "))
                        setState5(WLAN_STATE_DEACTIVATED);

                    setSsid5(Tools.replaceUmlaut(m.group(2)));
                }
            }

            Log.d("WlanState.Constructor.5.2: this = " + this);

            /**
             *
             * <input type="checkbox" id="uiViewHiddenSsid" name="hidden_ssid" onclick="CheckHiddenSsid(this.checked)"  autocomplete="off" checked>&nbsp;<label for="uiViewHiddenSsid">Unsichtbar</label>
            */
            String hiddenSSIDStr = Tools.match(htmlStr, "<input.*?name=\"hidden_ssid\"(.*?)>");
            // The leading space in " checked" keeps the onclick text this.checked from counting,
            // while the attribute may still sit anywhere after the name, as in the sample with
            // autocomplete before it.
            if (hiddenSSIDStr != null) {
                hiddenSSID = hiddenSSIDStr.contains(" checked");
            } else {

                // Find hiddenSSID-fields by HTML-Code
                int hiddenSSIDInt = Tools.matchInt(htmlStr, "<input.*?value=\"(0|1)\" id=\"uiPost_HideSSID\">", -1);
                if (hiddenSSIDInt != -1)
                    hiddenSSID = (hiddenSSIDInt == 0);
            }

            // Exact comparison: the flag is true only when nothing but " checked" sits between the
            // name attribute and the '>'.
            String stickNSurfStr = Tools.match(htmlStr, "<input type=\"checkbox\" id=\"uiViewStickandSurf\" name=\"StickAndSurf\"(.*?)>&nbsp;<label for=\"uiViewStickandSurf\"");
            if (stickNSurfStr != null) {
                stickAndSurf = stickNSurfStr.equals(" checked");
            }

            /**
             * <input type="checkbox" name="isolate" id="uiView_UserIsolation" onclick="OnChangeIsolate(this.checked)"  autocomplete="off">&nbsp;<label for="uiView_UserIsolation" id="uiLabel_UserIsolation">Drahtlosverbindungen ohne WPA-Verschlüsselung auf LAN-Geräte isolieren</label>
             */
            String isolateStr = Tools.match(htmlStr, "<input type=\"checkbox\" name=\"isolate\" id=\"uiView_UserIsolation\"(.*?)>&nbsp;<label for=\"uiView_UserIsolation\"");
            // Isolation becomes false whenever the checkbox is present without exactly " checked";
            // only a missing checkbox keeps the default true.
            if (isolateStr != null) {
                isolate = isolateStr.equals(" checked");
            }

            /**
             * <input type="radio" name="macfilter" id="uiViewOpen" value="open"  onclick="OnChangeMacFilter(0,this.checked)" >&nbsp;<label for="uiViewOpen">Offen</label>
             * <input type="radio" name="macfilter" id="uiViewOpen" value="open"  onclick="OnChangeMacFilter(0,this.checked)" checked>&nbsp;<label for="uiViewOpen">Offen</label>
             */
            String macFilterStr = Tools.match(htmlStr, "<input type=\"radio\" name=\"macfilter\" id=\"uiViewOpen\" value=\"open\" onclick=\"OnChangeMacFilter\\(0,this.checked\\)\"(.*?)>&nbsp;<label for=\"uiViewOpen\"");
            // The capture belongs to the "open" radio button, so the filter counts as on when that
            // button is present but unchecked (exactly " "), and as off when it reads " checked".
            if (macFilterStr != null) {
                macFilter = macFilterStr.equals(" ");
            }

            /**
             * <script type="text/javascript">// <![CDATA[
             * var     g_expertMode     = false;
             * // ]]></script>
             */
            String expertModeStr = Tools.match(htmlStr, "var\\s+g_expert(?:m|M)ode\\s*=\\s*(true|false)\\s*;");
            // Accepts either capitalisation of the variable and any spacing, as in the sample. In
            // the fallback, the default of 1 makes a page with neither marker count as expert
            // mode, while "0" or any other number turns it off.
            if (Tools.isNotEmpty(expertModeStr))
                expertMode = Boolean.parseBoolean(expertModeStr);
            else {
                // Fallback: ["box:settings/expertmode/activated"] = "0",
                expertMode = (Tools.matchInt(htmlStr, "\\[\"box:settings\\/expertmode\\/activated\"\\] = \"(\\d+)\"", 1) == 1);
            }

            /**
             <input type="password" maxlength="63" id="uiView_PskValue" name="pskvalue" value="xxx" onfocusout="onPskValueFocusOut(this.value)" autocomplete="off"  />
             */

            /**
             * <input type="text" placeholder="8-63 Zeichen" maxlength="63" id="uiView_PskValue" name="wlan:settings/pskvalue" value="xxx" onkeypress="onPskValueKeyPress(event.which, this)" onpaste="onPasteToPskValue(this)" onfocusout="onPskValueFocusOut(this.value)"  autocomplete="off"  />
             */

            String keyStr = Tools.match(htmlStr, "<input.*?name=\"pskvalue\".*?value=\"(.*?)\"");
            // The plain pskvalue name is tried first, and the prefixed name only when that finds
            // nothing. setWpaKey stores the result even when neither matched.
            if (Tools.isEmpty(keyStr))
                keyStr = Tools.match(htmlStr, "<input.*?name=\"wlan:settings/pskvalue\".*?value=\"(.*?)\"");
            this.setWpaKey(keyStr);

            /**
             * <input type="radio" id="uiViewSecLevel2" name="Level" value="2" onclick="onLevelClick(2)"  autocomplete="off" checked>&nbsp;<label for="uiViewSecLevel2">WPA-/WPA2-/WPA3-Verschlüsselung (empfohlen):</label>
             */

            String securityStr = Tools.match(htmlStr, "<input.*?name=\"SecLevel\".*?value=\"(.*?)\".*?checked");

            // A checked SecLevel radio maps "wpa" to WPA, "wep" to WEP and any other value to
            // NONE. Without one, a checked Level radio's id digit maps 2 to WPA, 1 to WEP and any
            // other digit, such as 0, to NONE.
            if (Tools.isNotEmpty(securityStr)) {
                this.setWlanSecurity(securityStr.equals("wpa") ? WLAN_SECURITY_WPA : (securityStr.equals("wep") ? WLAN_SECURITY_WEP : WLAN_SECURITY_NONE));
            } else {
                securityStr = Tools.match(htmlStr, "<input.*?name=\"Level\".*?id=\"uiView_SecLevel(\\d)\".*?checked");
                if (Tools.isNotEmpty(securityStr)) {
                    this.setWlanSecurity(securityStr.equals("2") ? WLAN_SECURITY_WPA : (securityStr.equals("1") ? WLAN_SECURITY_WEP : WLAN_SECURITY_NONE));
                }
            }

            /**
             * <input type="text" ... id="uiView_SSID_24" value="myid" size="33" maxlength="32">
             * XX:XX:XX:XX:XX:XX
             */

            String mac24Str =      Tools.match(htmlStr,   "(?s)<input.*?id=\"uiView_SSID_24\".*?((?:[0-9A-F]{2}:){5}[0-9A-F]{2})");
            // (?s) lets the search cross lines from the SSID input to the first MAC after it
            // written as six uppercase hex pairs, for example 00:1A:2B:3C:4D:5E; lowercase or
            // dash-separated forms do not match and leave the MAC unset.
            if (Tools.isNotEmpty(mac24Str)) {
                this.setMac24(mac24Str);
            }

            // The same search anchored on the _5 SSID input, so a page without that input leaves
            // mac5 unset even if a MAC appears elsewhere.
            String mac5Str =      Tools.match(htmlStr,   "(?s)<input.*?id=\"uiView_SSID_5\".*?((?:[0-9A-F]{2}:){5}[0-9A-F]{2})");
            if (Tools.isNotEmpty(mac5Str)) {
                this.setMac5(mac5Str);
            }

            // A first-band state still UNKNOWN here means none of the HTML layouts matched, so the
            // input is tried as JSON. For a string that is not JSON, the JSONObject constructor
            // throws, the catch only logs a warning, and parsing moves on to the TR-064 step.
            if (this.getState24() == WLAN_STATE_UNKNOWN) {

                try {
                    JSONObject jsonObject = new JSONObject(htmlStr);
                    JSONObject wlanSettings = jsonObject.getJSONObject("data").getJSONObject("wlanSettings");

                    // apActive "1" gives ACTIVATED, "0" gives DEACTIVATED and anything else, for
                    // example "2", gives UNKNOWN. UNKNOWN also lets the TR-064 step below run.
                    this.setState24("1".equals(wlanSettings.getString("apActive")) ? WLAN_STATE_ACTIVATED : ("0".equals(wlanSettings.getString("apActive")) ? WLAN_STATE_DEACTIVATED : WLAN_STATE_UNKNOWN));

                    // The nested try keeps a response without second-band data from aborting the
                    // block; a missing apActiveScnd sets state5 to UNKNOWN instead.
                    try {
                        this.setState5("1".equals(wlanSettings.getString("apActiveScnd")) ? WLAN_STATE_ACTIVATED : ("0".equals(wlanSettings.getString("apActiveScnd")) ? WLAN_STATE_DEACTIVATED : WLAN_STATE_UNKNOWN));
                    } catch (Exception e) {
                        this.setState5(WLAN_STATE_UNKNOWN);
                    }

                    // getString, getBoolean and getInt throw on missing keys, so the first missing
                    // required key ends the block. Values set before it stay, and later fields
                    // keep what the HTML steps left; the keys guarded with has() are optional. For
                    // example, a missing "psk" leaves the key, differentSsids and wlanSecurity
                    // untouched.
                    this.setSsid24(wlanSettings.getString("ssid"));
                    if (wlanSettings.has("ssidScnd"))
                        this.setSsid5(wlanSettings.getString("ssidScnd"));

                    this.setMac24(wlanSettings.getString("mac"));
                    if (wlanSettings.has("macScnd"))
                        this.setMac5(wlanSettings.getString("macScnd"));

                    this.setHiddenSSID("0".equals(wlanSettings.getString("hiddenSSID")));

                    if (wlanSettings.has("expertMode"))
                        this.setExpertMode(wlanSettings.getBoolean("expertMode"));

                    this.setMacFilter("1".equals(wlanSettings.getString("MACFilter")));

                    this.setWpaKey(wlanSettings.getString("psk"));

                    this.setFritzAppFonSupport(wlanSettings.getBoolean("fritzAppFonSupport"));

                    this.setDifferentSsids("1".equals(wlanSettings.getString("differentSSIDs")));

                    this.setWlanSecurity(wlanSettings.getInt("encryption"));
                } catch (Exception e) {
                    Log.w("WlanState.Constructor", e);
                }
            }

            // Service 1 fills the first band and service 2 the second, each from its own GetInfo
            // response body.
            if (this.getState24() == WLAN_STATE_UNKNOWN) {
                // TR-064 GetInfo responses of the WLAN configuration services

                String wlan1str = Tools.match(htmlStr, "(?s)<u:GetInfoResponse xmlns:u=\"urn:dslforum-org:service:WLANConfiguration:1\">(.*?)</u:GetInfoResponse>");
                if (Tools.isNotEmpty(wlan1str)) {
                    String enable = Tools.parseXml(wlan1str, "NewEnable");
                    // NewEnable "1" or "0" maps as in the JSON step; any other value gives
                    // UNKNOWN.
                    this.setState24("1".equals(enable) ? WLAN_STATE_ACTIVATED : ("0".equals(enable) ? WLAN_STATE_DEACTIVATED : WLAN_STATE_UNKNOWN));
                    this.setSsid24(Tools.parseXml(wlan1str, "NewSSID"));
                    this.setMac24(Tools.parseXml(wlan1str, "NewBSSID"));

                    String newBeaconType = Tools.parseXml(wlan1str, "NewBeaconType");
                    // Only the beacon type None is told apart; every other type counts as WPA2.
                    this.setWlanSecurity("None".equals(newBeaconType) ? WLAN_SECURITY_NONE : WLAN_SECURITY_WPA2);
                }

                String wlan2str = Tools.match(htmlStr, "(?s)<u:GetInfoResponse xmlns:u=\"urn:dslforum-org:service:WLANConfiguration:2\">(.*?)</u:GetInfoResponse>");
                if (Tools.isNotEmpty(wlan2str)) {
                    String enable = Tools.parseXml(wlan2str, "NewEnable");
                    this.setState5("1".equals(enable) ? WLAN_STATE_ACTIVATED : ("0".equals(enable) ? WLAN_STATE_DEACTIVATED : WLAN_STATE_UNKNOWN));
                    this.setSsid5(Tools.parseXml(wlan2str, "NewSSID"));
                    this.setMac5(Tools.parseXml(wlan2str, "NewBSSID"));

                    String newBeaconType = Tools.parseXml(wlan2str, "NewBeaconType");
                    // Both services write the single wlanSecurity field, so when both responses
                    // are present the second band's beacon type is the one kept.
                    this.setWlanSecurity("None".equals(newBeaconType) ? WLAN_SECURITY_NONE : WLAN_SECURITY_WPA2);
                }

                // The passphrase is searched in the whole input rather than inside one response,
                // and the result replaces any key found before.
                String keyPassphrase = Tools.parseXml(htmlStr, "NewKeyPassphrase");
                this.setWpaKey(keyPassphrase);
            }
        }

        Log.d("WlanState.Constructor: this = " + this);
    }

    /**
     * Rebuilds a snapshot from stored values without any parsing. Unlike the parsing constructor
     * it sets boxId, and it keeps every value exactly as given, nulls included.
     */
    public WlanState(int boxId, int state24, int state5, String ssid24, String ssid5, String mac24, String mac5, boolean hiddenSSID, boolean stickAndSurf, boolean isolate, boolean macFilter, boolean expertMode, String wpaKey, int wlanSecurity, boolean differentSsids, boolean fritzAppFonSupport) {
        this.boxId = boxId;
        this.state24 = state24;
        this.state5 = state5;
        this.ssid24 = ssid24;
        this.ssid5 = ssid5;
        this.mac24 = mac24;
        this.mac5 = mac5;
        this.hiddenSSID = hiddenSSID;
        this.stickAndSurf = stickAndSurf;
        this.isolate = isolate;
        this.macFilter = macFilter;
        this.expertMode = expertMode;
        this.wpaKey= wpaKey;
        this.wlanSecurity = wlanSecurity;
        this.differentSsids = differentSsids;
        this.fritzAppFonSupport = fritzAppFonSupport;
    }

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getState24() {
        return state24;
    }

    public void setState24(int state24) {
        this.state24 = state24;
    }

    public String getSsid24() {
        return ssid24;
    }

    public void setSsid24(String ssid24) {
        this.ssid24 = ssid24;
    }

    public int getState5() {
        return state5;
    }

    public void setState5(int state5) {
        this.state5 = state5;
    }

    public String getSsid5() {
        return ssid5;
    }

    public void setSsid5(String ssid5) {
        this.ssid5 = ssid5;
    }

    public String getMac24() {
        return mac24;
    }

    public void setMac24(String mac24) {
        this.mac24 = mac24;
    }

    public String getMac5() {
        return mac5;
    }

    public void setMac5(String mac5) {
        this.mac5 = mac5;
    }

    public boolean isHiddenSSID() {
        return hiddenSSID;
    }

    public void setHiddenSSID(boolean hiddenSSID) {
        this.hiddenSSID = hiddenSSID;
    }

    public boolean isStickAndSurf() {
        return stickAndSurf;
    }

    public void setStickAndSurf(boolean stickAndSurf) {
        this.stickAndSurf = stickAndSurf;
    }

    public boolean isIsolate() {
        return isolate;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public boolean isMacFilter() {
        return macFilter;
    }

    public void setMacFilter(boolean macFilter) {
        this.macFilter = macFilter;
    }

    public boolean isExpertMode() {
        return expertMode;
    }

    public void setExpertMode(boolean expertMode) {
        this.expertMode = expertMode;
    }

    /**
     * Returns the same field as isIsolate.
     */
    public boolean isolate() {
        return isolate;
    }

    public String getWpaKey() {
        return wpaKey;
    }

    public void setWpaKey(String wpaKey) {
        this.wpaKey = wpaKey;
    }

    public int getWlanSecurity() {
        return wlanSecurity;
    }

    public void setWlanSecurity(int wlanSecurity) {
        this.wlanSecurity = wlanSecurity;
    }

    public boolean isDifferentSsids() {
        return differentSsids;
    }

    public void setDifferentSsids(boolean differentSsids) {
        this.differentSsids = differentSsids;
    }

    public boolean isFritzAppFonSupport() {
        return fritzAppFonSupport;
    }

    public void setFritzAppFonSupport(boolean fritzAppFonSupport) {
        this.fritzAppFonSupport = fritzAppFonSupport;
    }

    @Override
    public String toString() {
        // States go through stateToStr, so an out-of-range state prints as an empty string. An
        // empty key is printed as it is, so the log still shows whether a key was found.
        return "WlanState{" +
                "boxId=" + boxId +
                ", state24=" + stateToStr(state24) +
                ", state5=" + stateToStr(state5) +
                ", ssid24='" + ssid24 + '\'' +
                ", ssid5='" + ssid5 + '\'' +
                ", mac24='" + mac24 + '\'' +
                ", mac5='" + mac5 + '\'' +
                ", hiddenSSID=" + hiddenSSID +
                ", stickAndSurf=" + stickAndSurf +
                ", isolate=" + isolate +
                ", macFilter=" + macFilter +
                ", expertMode=" + expertMode +
                // the key itself is masked, toString() ends up in the log
                ", wpaKey='" + (Tools.isEmpty(wpaKey) ? wpaKey : "***") + '\'' +
                ", wlanSecurity=" + wlanSecurity +
                ", differentSsids=" + differentSsids +
                ", fritzAppFonSupport=" + fritzAppFonSupport +
                '}';
    }

    /**
     * Builds a note for this box but does not add it to any list. Both ids are string resources
     * resolved through the context, and every note gets the WLAN tab icon.
     */
    private EventNote addEventNote(Context context, int title, int name) {
        return new EventNote(boxId, -1L, context.getString(title), context.getString(name), R.drawable.ic_tab_wlan);
    }

    /**
     * Compares this new state with the earlier oldWlan and builds notices for each kind of event
     * switched on in eventList. Each kind gives at most one notice per band.
     */
    public EventNoteList eventArrived(Context context, EventList eventList, WlanState oldWlan) {
        // oldWlan is read for every enabled kind, so it must be non-null whenever any kind is
        // switched on. Kinds overlap: with TOGGLED and ACTIVATED both on, a first band going from
        // DEACTIVATED to ACTIVATED yields two identical notes.
        EventNoteList eventNoteList = new EventNoteList();

        if (eventList.getBooleanValue(Wlan.KEY_WLAN_EVENT_TOGGLED)) {
            // A band whose new state is UNKNOWN never gives a toggle notice. A change from UNKNOWN
            // to a known state still counts.
            if (this.getState24() != WLAN_STATE_UNKNOWN && this.getState24() != oldWlan.getState24())
                eventNoteList.add(addEventNote(context, R.string.wlanTitle24Short, this.getState24() == WLAN_STATE_ACTIVATED ? R.string.wlanEventActivatedShort : R.string.wlanEventDeactivatedShort));
            if (this.getState5() != WLAN_STATE_UNKNOWN && this.getState5() != oldWlan.getState5())
                eventNoteList.add(addEventNote(context, R.string.wlanTitle5Short, this.getState5() == WLAN_STATE_ACTIVATED ? R.string.wlanEventActivatedShort : R.string.wlanEventDeactivatedShort));
        }

        if (eventList.getBooleanValue(Wlan.KEY_WLAN_EVENT_ACTIVATED)) {
            // Any previous state other than ACTIVATED counts, so a change from UNKNOWN to
            // ACTIVATED, for example after an earlier parse found nothing, also gives a note.
            if (this.getState24() == WLAN_STATE_ACTIVATED && oldWlan.getState24() != WLAN_STATE_ACTIVATED)
                eventNoteList.add(addEventNote(context, R.string.wlanTitle24Short, R.string.wlanEventActivatedShort));
            if (this.getState5() == WLAN_STATE_ACTIVATED && oldWlan.getState5() != WLAN_STATE_ACTIVATED)
                eventNoteList.add(addEventNote(context, R.string.wlanTitle5Short, R.string.wlanEventActivatedShort));
        }

        if (eventList.getBooleanValue(Wlan.KEY_WLAN_EVENT_DEACTIVATED)) {
            // Mirrors the activation check: DEACTIVATED after either UNKNOWN or ACTIVATED gives a
            // note.
            if (this.getState24() == WLAN_STATE_DEACTIVATED && oldWlan.getState24() != WLAN_STATE_DEACTIVATED)
                eventNoteList.add(addEventNote(context, R.string.wlanTitle24Short, R.string.wlanEventDeactivatedShort));
            if (this.getState5() == WLAN_STATE_DEACTIVATED && oldWlan.getState5() != WLAN_STATE_DEACTIVATED)
                eventNoteList.add(addEventNote(context, R.string.wlanTitle5Short, R.string.wlanEventDeactivatedShort));
        }

        // The list is empty when no kind is enabled or when no band changed in a way an enabled
        // kind reports.
        return eventNoteList;
    }
}
