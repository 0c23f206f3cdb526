/*
 * Reuses the widget configuration screen for shortcuts, changing only the title.
 */
package de.galdeto.boxtogo.widget;

import android.os.Bundle;

import de.galdeto.boxtogo.R;

public class ShortcutConfigureActivity extends ConfigureActivity {

    /**
     * Equals 1073741823, half of the largest int.
     */
    public static final int WIDGET_ID_OFFSET = Integer.MAX_VALUE / 2;
    
    @Override
    public void onCreate(Bundle icicle) {
        // The parent's setup must run before the title is replaced.
        super.onCreate(icicle);

        setTitle(R.string.shortcutTitle);
    }
}
