/*
 * Turns a period code into display text from string resources: "P3D" becomes the days string
 * formatted with 3, and "P1M" becomes the month string. A null, empty or unknown code yields an
 * empty string.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;

import de.galdeto.boxtogo.R;

public class Period {

    public Period() {
    }

    public static final String periodToString(Context context, String period) {
        String result = "";
        if (Tools.isNotEmpty(period)) {
            switch (period) {
                case "P3D":
                    result = context.getString(R.string.days, 3);
                    break;
                case "P1M":
                    result = context.getString(R.string.month);
                    break;
            }
        }

        return result;
    }
}
