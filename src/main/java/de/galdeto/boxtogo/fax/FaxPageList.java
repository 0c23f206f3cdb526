/*
 * Parses the fax list JSON from the response into FaxPage objects and derives the distinct MSNs
 * from them.
 */
package de.galdeto.boxtogo.fax;

import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxPageList extends ArrayList<FaxPage> {
    public FaxPageList() {
        super();
    }

    /**
     * Leaves the list empty when data is not an object. A missing nested faxList or any missing
     * entry field throws JSONException, which aborts the whole parse.
     */
    public FaxPageList(String json) throws JSONException {
        super();
        JSONObject response = new JSONObject(json);
        Object data = response.get("data");
        if (data instanceof JSONObject) {
            JSONObject dataJson = (JSONObject) data;
            // The page array sits under data.faxList.faxList.
            JSONArray faxPagesJson = dataJson.getJSONObject("faxList").getJSONArray("faxList");
            for (int i = 0; i < faxPagesJson.length(); i++) {
                JSONObject faxPageJson = faxPagesJson.getJSONObject(i);
                FaxPage faxPage = new FaxPage();
                faxPage.setPath(faxPageJson.getString("path"));
                faxPage.setSent(faxPageJson.getInt("sent"));
                faxPage.setDateTime(faxPageJson.getLong("date_time"));
                faxPage.setUnread(faxPageJson.getInt("unread"));
                faxPage.setName(faxPageJson.getString("name"));
                faxPage.setPages(faxPageJson.getInt("pages"));
                faxPage.setMsn(faxPageJson.getString("msn"));
                add(faxPage);
            }
        }
    }

    /**
     * Returns each non-empty MSN once, in the order first seen; for the MSNs a, b, a the result is
     * a, b.
     */
    public List<String> getMsnList() {
        List<String> msnList = new ArrayList<>();

        for (FaxPage faxPage : this) {
            String msn = faxPage.getMsn();
            if (Tools.isNotEmpty(msn)) {
                if (!msnList.contains(msn)) {
                    msnList.add(msn);
                }
            }
        }

        return msnList;
    }
}
