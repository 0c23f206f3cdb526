/*
 * Constants for the per-box key/value settings table served by the settings content provider: its
 * content URI and MIME type, and its column names next to BaseColumns' _ID. The private
 * constructor stops instances.
 */
package de.galdeto.boxtogo.settings;

import android.net.Uri;
import android.provider.BaseColumns;

import de.galdeto.boxtogo.main.Main;

public class SettingsColumns implements BaseColumns {
    public static final Uri    CONTENT_URI  = Uri.parse("content://"+ Main.AUTHORITY_SETTINGS+"/settings2");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.callslist";

    private SettingsColumns() {
    }

    public static final String BOX_ID = "boxid";
    public static final String KEY = "key";
    public static final String VALUE = "value";
}
