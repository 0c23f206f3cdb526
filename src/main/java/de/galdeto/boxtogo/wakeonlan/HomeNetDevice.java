/*
 * Builds a snapshot of one home-network device's settings from a router's device page, which may
 * be HTML form markup or a JSON document. The constructor first pulls values from HTML input and
 * select elements with regular expressions. Only when that yields no device name does it parse the
 * same text as JSON and overwrite the fields from the nested data.vars.dev object. After
 * construction the getters and setters only hold values. Nothing here writes them back or parses
 * again.
 */
package de.galdeto.boxtogo.wakeonlan;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNetDevice {
    public static String INTERNET_DETAIL_REALTIME = "realtime";
    public static String INTERNET_DETAIL_UNLIMITED = "unlimited";
    public static String INTERNET_DETAIL_BLOCKED = "blocked";

    private String deviceName;
    private String ipAddress;
    private boolean staticDhcp;
    private boolean allowPcpAndUpnp;
    /**
     * Maps each profile option value to its display text. It is filled from the HTML options or
     * from the JSON profile list, and is non-null after construction even when neither source has
     * entries.
     */
    private Map<String, String> profileMap;
    /**
     * Holds the value key, not the display text, of the selected profile. It stays null when no
     * option is marked selected.
     */
    private String profile;
    private boolean autoWakeUp;
    private String interfaceId;
    private boolean blocked;
    private boolean realtime;

    public HomeNetDevice(final String deviceViewXML) {
        // An empty device name from this HTML match is what later switches parsing to the JSON
        // branch.
        deviceName = Tools.match(deviceViewXML, "<input.*?id=\"uiViewDeviceName\".*?value=\"(.*?)\".*?>");
        ipAddress = Tools.match(deviceViewXML, "<input.*?id=\"uiViewDeviceIP\".*?value=\"(.*?)\".*?>");

        // Captures the attributes of the whole input tag, so a checkbox counts as on when that
        // text contains checked. For example, <input id="uiViewStaticDhcp" checked> gives true,
        // and a missing tag gives false.
        final String staticDhcp = Tools.match(deviceViewXML, "<input(.*?id=\"uiViewStaticDhcp\".*?)>");
        this.staticDhcp = Tools.isNotEmpty(staticDhcp) && staticDhcp.contains("checked");

        final String allowPcpAndUpnp = Tools.match(deviceViewXML, "<input(.*?id=\"uiViewAllowPCPandUPNP\".*?)>");
        this.allowPcpAndUpnp = Tools.isNotEmpty(allowPcpAndUpnp) && allowPcpAndUpnp.contains("checked");

        // (?s) lets the pattern cross line breaks, so the select inside the uiDetailsKiSi div may
        // span many lines. Group 1 is everything between the select tags.
        final String depositDepartment = Tools.match(deviceViewXML, "(?s)<div.*?id=\"uiDetailsKiSi\".*?<select(.*?)</select>.*?</div>");
        profileMap = new HashMap<String, String>();
        if (Tools.isNotEmpty(depositDepartment)) {
            // Group 1 is the option value, and group 2 is present only when selected directly
            // follows the value attribute. Group 3 is the label. If several options carry
            // selected, the last one wins.
            final Pattern pattern = Pattern.compile("(?s)<option.*?value=\"(.*?)\"\\s*(selected)?\\s*>(.*?)</option>");
            final Matcher matcher = pattern.matcher(depositDepartment);
            while (matcher.find()) {
                // Labels are trimmed and passed through Tools.replaceUmlaut, while the JSON branch
                // below stores its labels unchanged.
                profileMap.put(matcher.group(1), Tools.replaceUmlaut(matcher.group(3).trim()));
                if (Tools.isNotEmpty(matcher.group(2))) {
                    profile = matcher.group(1);
                }
            }
        }

        final String autoWakeUp = Tools.match(deviceViewXML, "<input(.*?id=\"uiViewAutoWakup\".*?)>");
        this.autoWakeUp = Tools.isNotEmpty(autoWakeUp) && autoWakeUp.contains("checked");

        // In the JSON fallback, any missing key in the main chain throws, is logged, and stops
        // parsing. Fields set before the failure keep their JSON values, and the rest keep what
        // the HTML pass left.
        if (Tools.isEmpty(deviceName)) {
            try {
                final JSONObject json = new JSONObject(deviceViewXML);
                final JSONObject dev = json.getJSONObject("data").getJSONObject("vars").getJSONObject("dev");

                deviceName = dev.getJSONObject("name").getString("displayName");

                ipAddress = dev.getJSONObject("ipv4").getJSONObject("current").getString("ip");

                this.staticDhcp = dev.getJSONObject("ipv4").getJSONObject("dhcp").getBoolean("alwaysSameIp");

                this.allowPcpAndUpnp = dev.getJSONObject("ipv4").getJSONObject("portForwarding").getBoolean("allowForwarding");

                // Replaces the HTML map so that profile entries never mix the two sources.
                profileMap = new HashMap<String, String>();
                final JSONArray profiles = dev.getJSONObject("netAccess").getJSONObject("kisi").getJSONObject("profiles").getJSONArray("list");
                for (int i=0; i<profiles.length(); i++) {
                    final JSONObject currentValue = profiles.getJSONObject(i);
                    profileMap.put(currentValue.getString("value"), currentValue.getString("text"));
                }

                profile = dev.getJSONObject("netAccess").getJSONObject("kisi").getJSONObject("profiles").getString("selected");

                this.autoWakeUp = dev.getJSONObject("wakeOnLan").getBoolean("checked");

                interfaceId = dev.getJSONObject("ipv6").getJSONObject("iface").getString("ifaceid");

                // blocked and realtime have their own try blocks. If they are absent they stay
                // false, and the fields already read are not discarded.
                try {
                    blocked = dev.getJSONObject("netAccess").getJSONObject("kisi").getBoolean("isDeviceBlocked");
                }
                catch (Exception ce) {
                    Log.w("HomeNetDevice.Constructor.blocked", ce);
                }
                try {
                    realtime = dev.getJSONObject("realtime").getBoolean("state");
                }
                catch (Exception ce) {
                    Log.w("HomeNetDevice.Constructor.blocked", ce);
                }
            }
            catch (Exception ce) {
                Log.w("HomeNetDevice.Constructor", ce);
            }
        }

        Log.d("HomeNetDevice.Constructor: deviceName = " + deviceName + ", ipAddress = " + ipAddress + ", staticDhcp = " + this.staticDhcp + ", allowPcpAndUpnp = " + this.allowPcpAndUpnp + ", profileMap = " + profileMap + ", profile = " + profile + ", autoWakeUp = " + this.autoWakeUp + ", interfaceId = " + interfaceId + ", blocked = " + blocked + ", realtime = " + realtime);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getIp3() {
        return Tools.match(ipAddress, "\\d+\\.\\d+\\.\\d+\\.(\\d+)");
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isStaticDhcp() {
        return staticDhcp;
    }

    public void setStaticDhcp(boolean staticDhcp) {
        this.staticDhcp = staticDhcp;
    }

    public boolean isAllowPcpAndUpnp() {
        return allowPcpAndUpnp;
    }

    public void setAllowPcpAndUpnp(boolean allowPcpAndUpnp) {
        this.allowPcpAndUpnp = allowPcpAndUpnp;
    }

    public Map<String, String> getProfileMap() {
        return profileMap;
    }

    public void setProfileMap(final Map<String, String> profileMap) {
        this.profileMap = profileMap;
    }

    public boolean isAutoWakeUp() {
        return autoWakeUp;
    }

    public void setAutoWakeUp(final boolean autoWakeUp) {
        this.autoWakeUp = autoWakeUp;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    @Override
    public String toString() {
        return "HomeNetDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", staticDhcp=" + staticDhcp +
                ", allowPcpAndUpnp=" + allowPcpAndUpnp +
                ", profileMap=" + profileMap +
                ", profile='" + profile + '\'' +
                ", autoWakeUp=" + autoWakeUp +
                ", interfaceId='" + interfaceId + '\'' +
                ", blocked=" + blocked +
                ", realtime=" + realtime +
                '}';
    }
}
