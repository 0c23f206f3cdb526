/*
 * Parses a box response into the list of offered second-factor methods and a flag telling whether
 * confirmation is required, and carries both between activities as a Parcelable. The query methods
 * then test that list by substring, and derive the keypad code to dial from a dtmf entry. A static
 * helper opens the box settings page for this feature.
 */
package de.galdeto.boxtogo.twofactor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TwoFactor implements Parcelable {
    public static final Parcelable.Creator<TwoFactor> CREATOR = new Parcelable.Creator<TwoFactor>() {
        @Override
        public TwoFactor createFromParcel(Parcel in) {
            return new TwoFactor(in);
        }

        @Override
        public TwoFactor[] newArray(int size) {
            return new TwoFactor[size];
        }
    };
    public static final int VERIFICATION_CODE_LENGTH = 6;
    public static String FACTOR_GOOGLE_AUTH = "googleauth";
    public static String FACTOR_DTMF = "dtmf";
    public static String FACTOR_BUTTON = "button";
    public static String FACTOR_START_ERROR = "starterror";
    public static String DTMF_PREFIX = "*1";
    /**
     * Entries come from a comma-separated string, so "dtmf;4711,button" becomes two entries; the
     * list stays empty when no input form matches.
     */
    private List<String> factorList = new ArrayList<>();
    private boolean needed = false;

    /**
     * Tries three input forms in turn. A script line setting tfaNeeded sets only the flag. A
     * script object assigned to var tfa supplies needed and state keys. Otherwise the whole text
     * is read as JSON, using data.twofactor or a top-level state list, and needed is true when
     * that list is non-empty. If the text is not valid JSON, the defaults stay.
     */
    public TwoFactor(String data) {
        String tfaNeeded = Tools.match(data, "var tfaNeeded = (true|false);");
        if (tfaNeeded != null) {
            needed = "true".equals(tfaNeeded);
        } else {
            String tfaState = Tools.match(data, "var tfa = (\\{.*?\\});");
            boolean tfaStateFound = Tools.isNotEmpty(tfaState);
            try {
                if (tfaStateFound) {
                    JSONObject jsonObject = new JSONObject(tfaState);

                    if (jsonObject.has("needed")) {
                        needed = jsonObject.getBoolean("needed");
                    }
                    if (jsonObject.has("state")) {
                        factorList = Tools.explode(jsonObject.getString("state"), ",");
                    }
                } else {
                    JSONObject jsonObject = new JSONObject(data);

                    if (jsonObject.has("data")) {
                        jsonObject = jsonObject.getJSONObject("data");
                        if (jsonObject.has("twofactor")) {
                            factorList = Tools.explode(jsonObject.getString("twofactor"), ",");
                            needed = !factorList.isEmpty();
                        }
                    } else if (jsonObject.has("state")) {
                        factorList = Tools.explode(jsonObject.getString("state"), ",");
                        needed = !factorList.isEmpty();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads in the same order writeToParcel writes: the list first, then the flag as one byte.
     */
    protected TwoFactor(Parcel in) {
        factorList = in.createStringArrayList();
        needed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(factorList);
        dest.writeByte((byte) (needed ? 1 : 0));
    }

    public boolean isNeeded() {
        return needed;
    }

    public boolean startError() {
        return hasFactor(FACTOR_START_ERROR);
    }

    /**
     * Matches by substring, so an entry such as "dtmf;4711" counts as the dtmf factor.
     */
    public boolean hasFactor(String factor) {
        for (String item : factorList) {
            if (item.contains(factor)) {
                return true;
            }
        }

        return false;
    }

    public int factorCount() {
        return factorList.size();
    }

    /**
     * Uses the second semicolon-separated field of the first dtmf entry, so "dtmf;4711" gives "*1"
     * + "4711" = "*14711". Returns null when no entry holds both markers.
     */
    public String getDtmfCode() {
        for (String item : factorList) {
            if (item.contains(FACTOR_DTMF) && item.contains(";")) {
                return DTMF_PREFIX + item.split(";")[1];
            }
        }

        return null;
    }

    public String toString() {
        return "TwoFactor{" +
                "factorList=" + factorList +
                ", needed=" + needed +
                '}';
    }

    /**
     * Opens the box interface on page "tfa" when the box has at least sub-version 07.24, and on
     * "userSet" otherwise.
     */
    public static void userInterfaceTwoFactor(final Context context, int boxId) {
        if (BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
            Main.dialogUserinterface(context, boxId, context.getString(R.string.twoFactorTitle), "tfa");
        } else {
            Main.dialogUserinterface(context, boxId, context.getString(R.string.twoFactorTitle), "userSet");
        }
    }
}
