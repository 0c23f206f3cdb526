/*
 * Builds one user record from text returned by the box, trying two formats in turn. The first
 * reads `["key"] = "value"` pairs. If that yields no UID, the same text is read again as an HTML
 * form of input elements. Numeric fields are set only when Tools.isNumeric accepts the text, so
 * absent values keep Java's defaults of 0, false or null. The no-argument constructor and the
 * setters let BoxUserMap fill a record from other sources.
 */
package de.galdeto.boxtogo.settings;

import de.galdeto.boxtogo.utils.Tools;

public class BoxUser {
    /**
     * BoxUserMap skips any user whose name equals this value.
     */
    public static String INVALID_USER_NAME = "nil";

    private String uid;
    private String node;
    private int boxAdminRights;
    private int dialRights;
    private String email;
    private boolean enabled;
    private int id;
    private boolean isMySelf;
    private String name;
    private int nasRights;
    private String password;
    private int phoneRights;
    private int vpnAccess;
    private int homeAutoRights;
    private boolean fromInternet;

    /**
     * Builds the pattern `["find"] = "(...)"` with a lazy group, so the value ends at the first
     * closing quote. For find "email" and the text `["email"] = "a@b"`, the group is a@b. The find
     * text goes into the regex unescaped, so keys must hold no regex metacharacters.
     */
    private String parse(String boxUser, String find) {
        String result = Tools.match(boxUser, "\\[\"" + find + "\"\\] = \"(.*?)\"");
        return  result;
    }

    public BoxUser(String jsObject) {
        this.uid = parse(jsObject, "UID");
        this.node = parse(jsObject, "_node");

        String tmp = parse(jsObject, "box_admin_rights");
        // parseInt is only reached when Tools.isNumeric accepts the text, otherwise the field
        // stays 0; the same guard is used for every numeric field below.
        if (Tools.isNumeric(tmp)) boxAdminRights = Integer.parseInt(tmp);

        tmp = parse(jsObject, "dial_rights");
        if (Tools.isNumeric(tmp)) dialRights = Integer.parseInt(tmp);

        this.email = parse(jsObject, "email");

        tmp = parse(jsObject, "enabled");
        // Only "1" gives true. Any other number, such as "0" or "2", gives false.
        if (Tools.isNumeric(tmp)) enabled = Integer.parseInt(tmp) == 1;

        tmp = parse(jsObject, "id");
        if (Tools.isNumeric(tmp)) id = Integer.parseInt(tmp);

        tmp = parse(jsObject, "is_myself");
        if (Tools.isNumeric(tmp)) isMySelf = Integer.parseInt(tmp) == 1;

        this.name = parse(jsObject, "name");

        tmp = parse(jsObject, "nas_rights");
        if (Tools.isNumeric(tmp)) nasRights = Integer.parseInt(tmp);

        this.password = parse(jsObject, "password");

        tmp = parse(jsObject, "phone_rights");
        if (Tools.isNumeric(tmp)) phoneRights = Integer.parseInt(tmp);

        tmp = parse(jsObject, "vpn_access");
        if (Tools.isNumeric(tmp)) vpnAccess = Integer.parseInt(tmp);

        tmp = parse(jsObject, "homeauto_rights");
        if (Tools.isNumeric(tmp)) homeAutoRights = Integer.parseInt(tmp);

        // An empty UID means the pair format did not match, so the text is re-read as an HTML
        // form. This overwrites uid, name, email, password and every rights flag. It keeps node,
        // dialRights, id and isMySelf from the first pass.
        if (Tools.isEmpty(uid)) {
            // try again with other format

            uid = Tools.match(jsObject, "<input value=\"(.*?)\".*?name=\"uid\".*?>");
            // The uid pattern above expects value before name within the tag, while this one and
            // the ones below expect name before value. Attribute order in the markup therefore
            // matters.
            name = Tools.match(jsObject, "<input.*?name=\"username\".*?value=\"(.*?)\".*?>");
            email = Tools.match(jsObject, "<input.*?name=\"email\".*?value=\"(.*?)\".*?>");

            // Checkbox fields take one whole input tag, kept inside a single tag by `[^<>]`, and
            // give 1 when it contains "checked", else 0. A missing tag also gives 0. For example,
            // `<input type="checkbox" name="nas_rights" checked>` sets nasRights to 1.
            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"box_admin_rights\"[^<>]*?>)");
            boxAdminRights = (Tools.isNotEmpty(tmp) && tmp.contains("checked")) ? 1 : 0;

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"enabled\"[^<>]*?>)");
            enabled = (Tools.isNotEmpty(tmp) && tmp.contains("checked"));

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"homeauto_rights\"[^<>]*?>)");
            homeAutoRights = (Tools.isNotEmpty(tmp) && tmp.contains("checked")) ? 1 : 0;

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"nas_rights\"[^<>]*?>)");
            nasRights = (Tools.isNotEmpty(tmp) && tmp.contains("checked")) ? 1 : 0;

            password = Tools.match(jsObject, "<input.*?name=\"password\".*?value=\"(.*?)\".*?>");

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"phone_rights\"[^<>]*?>)");
            phoneRights = (Tools.isNotEmpty(tmp) && tmp.contains("checked")) ? 1 : 0;

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"vpn_access\"[^<>]*?>)");
            vpnAccess = (Tools.isNotEmpty(tmp) && tmp.contains("checked")) ? 1 : 0;

            tmp = Tools.match(jsObject, "(<input[^<>]*?name=\"frominternet\"[^<>]*?>)");
            // fromInternet is filled only on this HTML path, so records read from the pair format
            // keep it false.
            fromInternet = (Tools.isNotEmpty(tmp) && tmp.contains("checked"));
        }
    }

    /**
     * Leaves every field at its default; BoxUserMap uses it with setName, setUid and setEmail.
     */
    public BoxUser() {
    }

    @Override
    public String toString() {
        // The password prints as *** when set and as null when unset, so the string can go to the
        // logs, as BoxUserMap does.
        return "BoxUser [uid=" + uid + ", node=" + node + ", boxAdminRights="
                + boxAdminRights + ", dialRights=" + dialRights
                + ", email=" + email + ", enabled=" + enabled + ", id=" + id
                + ", isMySelf=" + isMySelf + ", name=" + name + ", nasRights="
                + nasRights + ", password=" + (password != null ? "***" : null) + ", phoneRights="
                + phoneRights + ", vpnAccess=" + vpnAccess + ", homeAutoRights="
                + homeAutoRights + ", fromInternet=" + fromInternet + "]";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public int getBoxAdminRights() {
        return boxAdminRights;
    }

    public void setBoxAdminRights(int boxAdminRights) {
        this.boxAdminRights = boxAdminRights;
    }

    public int getDialRights() {
        return dialRights;
    }

    public void setDialRights(int dialRights) {
        this.dialRights = dialRights;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMySelf() {
        return isMySelf;
    }

    public void setMySelf(boolean isMySelf) {
        this.isMySelf = isMySelf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNasRights() {
        return nasRights;
    }

    public void setNasRights(int nasRights) {
        this.nasRights = nasRights;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPhoneRights() {
        return phoneRights;
    }

    public void setPhoneRights(int phoneRights) {
        this.phoneRights = phoneRights;
    }

    public int getVpnAccess() {
        return vpnAccess;
    }

    public void setVpnAccess(int vpnAccess) {
        this.vpnAccess = vpnAccess;
    }

    public int getHomeAutoRights() {
        return homeAutoRights;
    }

    public void setHomeAutoRights(int homeAutoRights) {
        this.homeAutoRights = homeAutoRights;
    }

    public boolean isFromInternet() {
        return fromInternet;
    }

    public void setFromInternet(boolean fromInternet) {
        this.fromInternet = fromInternet;
    }
}
