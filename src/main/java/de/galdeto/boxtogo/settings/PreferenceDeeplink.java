/*
 * Holds a settings header name and an optional preference key that point to a place in the
 * preferences. The header and key are given either separately or as one comma-separated string.
 */
package de.galdeto.boxtogo.settings;

import de.galdeto.boxtogo.utils.Tools;

public class PreferenceDeeplink {
    private String headerName;
    private String preferenceKey;


    public PreferenceDeeplink(String headerName, String preferenceKey) {
        this.headerName = headerName;
        this.preferenceKey = preferenceKey;
    }

    /**
     * For example, "network,port" gives header "network" and key "port". "network" alone leaves
     * the key null, and text after a second comma is dropped. Empty input leaves both fields null.
     */
    public PreferenceDeeplink(String headerName) {
        if(Tools.isNotEmpty(headerName)) {
            this.headerName = headerName.split(",")[0];
            this.preferenceKey = headerName.split(",").length>1?headerName.split(",")[1]:null;
        }
    }

    @Override
    public String toString() {
        return "PreferenceDeeplink{" +
               "headerName='" + headerName + '\'' +
               ", preferenceKey='" + preferenceKey + '\'' +
               '}';
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }
}
