/*
 * Maps each user's UID to a BoxUser, parsed from a box response. Three formats are tried in order,
 * each only while the map is still empty: indexed `[n] = {...}` blocks, then an HTML table, then
 * JSON. An entry is added only with a non-empty uid and name, and a later user with the same uid
 * replaces the earlier one. Lookups by name scan the entries in HashMap order, and
 * hasUserWithNeededRights checks the rights flags that BoxUser parsed.
 */
package de.galdeto.boxtogo.settings;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxUserMap extends HashMap<String, BoxUser> {

    public BoxUserMap(String html) {
        super();

        Log.d("BoxUserMap.Constructor: html = " + html);

        // Empty input leaves the map empty and skips all three formats.
        if (Tools.isEmpty(html)) return;

        // Each block body goes to BoxUser. DOTALL lets a block span lines, and the lazy group ends
        // at the first closing brace.
        Pattern p = Pattern.compile("\\[[0-9]+\\] = \\{(.*?)\\}", Pattern.DOTALL);
        Matcher m = p.matcher(html);
        while (m.find()) {
            String string = m.group(1);
            Log.d("BoxUserMap.Constructor: boxUserString = " + string);
            if (Tools.isEmpty(string)) continue;

            BoxUser boxUser = new BoxUser(string);
            Log.d("BoxUserMap.Constructor: boxUser = " + boxUser);
            // Records without a uid or name, or named INVALID_USER_NAME, are dropped. A duplicate
            // uid overwrites the earlier entry.
            if (Tools.isNotEmpty(boxUser.getUid())
                    && Tools.isNotEmpty(boxUser.getName())
                    && !boxUser.getName().equals(BoxUser.INVALID_USER_NAME)) {
                put(boxUser.getUid(), boxUser);
            }
        }

        // Table format, used only when no block produced a user.
        if (isEmpty()) {
            String boxUserList = Tools.match(html, "(?s)<table id=\"uiBoxUserList\"(.*?)</table>");
            Log.d("BoxUserMap.Constructor: boxUserList = " + boxUserList);

            // For each row, group 1 is the first cell's datalabel (the name), group 2 is the
            // second cell's content (the email), and group 3 is the next value attribute (the
            // uid).
            String regex = "<tr>.*?<td.*?datalabel=\"(.*?)\">.*?</td>.*?<td.*?>(.*?)</td>.*?value=\"(.*?)\".*?</tr>";
            p = Pattern.compile(regex, Pattern.DOTALL);
            if (boxUserList != null) {
                m = p.matcher(boxUserList);
                while (m.find()) {
                    String name = m.group(1);
                    String email = m.group(2);
                    String uid = m.group(3);

                    Log.d("BoxUserMap.Constructor: name = " + name + ", email = " + email + ", uid = " + uid );

                    if (Tools.isNotEmpty(uid) && Tools.isNotEmpty(name) && !name.equals(BoxUser.INVALID_USER_NAME)) {
                        BoxUser boxUser = new BoxUser();
                        boxUser.setName(name.trim());
                        boxUser.setUid(uid.trim());
                        // An empty email is stored as null, not as an empty string.
                        boxUser.setEmail(Tools.isNotEmpty(email) ? email.trim() : null);
                        Log.d("BoxUserMap.Constructor: boxUser = " + boxUser);
                        put(uid.trim(), boxUser);
                    }
                }
            }
        }

        // JSON format. A parse error or a missing "user" or "data.boxusers_list" key throws and is
        // only logged. Users put before an exception stay in the map.
        if (isEmpty()) {
            try {
                JSONArray array;
                JSONObject json = new JSONObject(html);
                if (json.has("user")) {
                    array = json.getJSONArray("user");
                } else {
                    JSONObject data = json.getJSONObject("data");
                    array = data.getJSONArray("boxusers_list");
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // The uid comes from "id", falling back to "UID" when that is empty.
                    String uid = Tools.getJsonValue(item, "id", "");
                    if (Tools.isEmpty(uid)) {
                        uid = Tools.getJsonValue(item, "UID", "");
                    }
                    String name = Tools.getJsonValue(item, "name", "");
                    String email = Tools.getJsonValue(item, "email", null);

                    Log.d("BoxUserMap.Constructor: uid = " + uid);
                    Log.d("BoxUserMap.Constructor: name = " + name);
                    Log.d("BoxUserMap.Constructor: email = " + email);

                    // Unlike the two formats above, this path does not check for
                    // INVALID_USER_NAME.
                    if (Tools.isNotEmpty(uid) && Tools.isNotEmpty(name)) {
                        BoxUser boxUser = new BoxUser();
                        boxUser.setName(name);
                        boxUser.setUid(uid);
                        boxUser.setEmail(email);
                        Log.d("BoxUserMap.Constructor: boxUser = " + boxUser);
                        put(uid, boxUser);
                    }
                }

            } catch (Exception e) {
                Log.w("BoxUserMap.Constructor", e);
            }
        }
    }

    @Override
    public String toString() {
        // Entries are joined without separators, in HashMap iteration order.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, BoxUser> entry : entrySet()) {
            sb.append(entry.getValue().toString());
        }
        return sb.toString();
    }

    /**
     * Names come in HashMap iteration order; users with an empty name are left out.
     */
    public List<String> namesList() {
        List<String> result = new ArrayList<>();

        for (Map.Entry<String, BoxUser> entry : entrySet()) {
            String name = entry.getValue().getName();
            if (!Tools.isEmpty(name)) result.add(name);
        }

        Log.d("BoxUserMap.namesList: result = " + result);
        return result;
    }

    /**
     * With ignoreCase, both sides are lowercased in Locale.US before equals. A null or empty
     * search returns null. If two users share a name, which one is returned depends on iteration
     * order.
     */
    public BoxUser findByName(String find, boolean ignoreCase) {
        if (ignoreCase && find != null) find = find.toLowerCase(Locale.US);

        BoxUser result = null;
        if (!Tools.isEmpty(find)) {
            for (Map.Entry<String, BoxUser> entry : entrySet()) {
                String name = entry.getValue().getName();
                if (ignoreCase && name != null) name = name.toLowerCase(Locale.US);
                if (!Tools.isEmpty(name) && name.equals(find)) {
                    result = entry.getValue();
                    break;
                }
            }
        }

        Log.d("BoxUserMap.findByName: nameToFind = " + find
                + ", result = " + result);
        return result;
    }

    public BoxUser findByName(String find) {
        return findByName(find, false);
    }

    /**
     * Matching is case-sensitive. The result is true only when a user was found and its uid key
     * was removed.
     */
    public boolean removeByName(String find) {
        boolean result = false;
        BoxUser user = findByName(find);
        if (user != null) {
            result = remove(user.getUid()) != null;
        }
        return result;
    }

    /**
     * Users built by the table and JSON paths come from the no-argument constructor and keep
     * fromInternet false and boxAdminRights 0. So only users parsed through BoxUser's HTML form
     * path, or set through setters, can make this return true.
     */
    public boolean hasUserWithNeededRights() {
        boolean result = false;

        // an enabled user other than ftpuser with internet access and admin rights
        for (Map.Entry<String, BoxUser> entry : entrySet()) {
            if (entry.getValue().isEnabled()
                    && entry.getValue().isFromInternet()
                    && entry.getValue().getBoxAdminRights() == 1
                    && !"ftpuser".equals(entry.getValue().getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

}
