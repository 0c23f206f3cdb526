/*
 * Holds one child-protection access profile, filled either by scraping an HTML settings page in
 * the two-argument constructor or by reading back a Parcel. The scraping constructor runs regular
 * expressions over the page text for the name, the checked time and budget radio inputs, dated
 * periods, per-weekday hour and minute inputs, several checkboxes, the filter choice and a table
 * of network applications. Plain getters and setters expose the fields. writeToParcel and the
 * Parcel constructor must stay in lockstep, since both walk the fields in one fixed order with a
 * presence byte before each list.
 */
package de.galdeto.boxtogo.child_protection;

import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChildProtectionAccessProfile implements Parcelable {
    /**
     * Time-limit states, chosen from the id suffix of the checked uiTime input; TIME_LIMIT_UNKNOWN
     * covers any other suffix or no match.
     */
    public static final int TIME_UNLIMITED = 0;
    public static final int TIME_NEVER     = 1;
    public static final int TIME_LIMITED   = 2;
    public static final int TIME_LIMIT_UNKNOWN = -1;

    /**
     * Budget states from the checked uiBudget input; BUDGET_UNKNOWN when neither known suffix is
     * seen.
     */
    public static final int BUDGET_UNLIMITED = 0;
    public static final int BUDGET_LIMITED   = 1;
    public static final int BUDGET_UNKNOWN   = -1;

    /**
     * Filter kind; FILTER_UNKNOWN when neither the uiWhite nor the uiBlack tag contains checked.
     */
    public static final int FILTER_WHITELIST = 0;
    public static final int FILTER_BLACKLIST = 1;
    public static final int FILTER_UNKNOWN   = -1;

    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_DELETE = 3;

    private String profileId;
    private String name;
    private boolean nameEditable;

    private int timeLimit;
    /**
     * Lists start empty, so a default-built or scraped profile has non-null lists; only a setter
     * or a Parcel can make them null.
     */
    private List<TimePeriod> periods = new ArrayList<>();

    private int budget;
    /**
     * One entry per weekday hour/minute pair scraped from the page, in page order.
     */
    private List<TimePeriod> budgetDays = new ArrayList<>();

    private boolean shareBudget;
    private boolean disallowGuest;
    private boolean parental;

    private int filter;
    private boolean bpjm;
    /**
     * Parallel to netAppNames: index i in both lists refers to the same table row.
     */
    private List<Integer> netAppKeys = new ArrayList<>();
    private List<String> netAppNames = new ArrayList<>();


    /**
     * Leaves strings null, ints 0 and lists empty; 0 reads as TIME_UNLIMITED, BUDGET_UNLIMITED and
     * FILTER_WHITELIST, not as the unknown values.
     */
    public ChildProtectionAccessProfile() {

    }

    public ChildProtectionAccessProfile(final String profileId, final String content) {
        this.profileId = profileId;
        // profile name
        this.name = Tools.match(content, "(?s)<input.*?id=\"uiName\".*?value=\"(.*?)\">");
        // An editable uiName input wins; otherwise the name comes from a read-only span and is
        // marked non-editable, even when both span lookups also come up empty.
        if (Tools.isEmpty(name)) {
            this.name = Tools.match(content, "(?s)<span class=\"fakeTextInput\">(.*?)</span>");
            if (Tools.isEmpty(name))
                this.name = Tools.match(content, "(?s)<span class=\"output\">(.*?)</span>");
            nameEditable = false;
        } else {
            nameEditable = true;
        }
        // Applied to whichever source matched, so span content with inner tags ends as plain
        // trimmed text.
        name = Tools.removeTags(name);
        name = Tools.trim(name);


        // time profile
        String timeProfile = Tools.match(content, "<input.*?checked.*?id=\"uiTime:(.*?)\".*?>");
        // A checked input with id uiTime:limited yields TIME_LIMITED. Putting the literal on the
        // left keeps a null timeProfile from throwing and lets it fall through to
        // TIME_LIMIT_UNKNOWN.
        timeLimit = "unlimited".equals(timeProfile) ? TIME_UNLIMITED :
                    "never".equals(timeProfile)     ? TIME_NEVER :
                    "limited".equals(timeProfile)   ? TIME_LIMITED:
                    TIME_LIMIT_UNKNOWN;

        // Compiled without DOTALL, so each new Period(...) call must sit on one line; groups 1–3
        // are the first Moment's numbers, 4–6 the second's, and the lazy .*? skips any further
        // arguments before the closing parenthesis.
        Pattern pPeriod = Pattern.compile("new Period\\(new Moment\\((\\d+),(\\d+),(\\d+)\\),\\s*new Moment\\((\\d+),(\\d+),(\\d+)\\).*?\\)");
        Matcher mPeriod = pPeriod.matcher(content);
        // Each match appends one TimePeriod in source order; no match leaves periods empty.
        while (mPeriod.find()) {
            int year1  = Integer.parseInt(mPeriod.group(1));
            int month1 = Integer.parseInt(mPeriod.group(2));
            int day1   = Integer.parseInt(mPeriod.group(3));
            int year2  = Integer.parseInt(mPeriod.group(4));
            int month2 = Integer.parseInt(mPeriod.group(5));
            int day2   = Integer.parseInt(mPeriod.group(6));

            TimePeriod period = new TimePeriod(year1, month1, day1, year2, month2, day2);
            periods.add(period);
        }


        // budget profile
        String budgetProfile = Tools.match(content, "<input.*?checked.*?id=\"uiBudget:(.*?)\".*?>");
        budget = "unlimited".equals(budgetProfile) ? BUDGET_UNLIMITED :
                 "limited".equals(budgetProfile)   ? BUDGET_LIMITED :
                 BUDGET_UNKNOWN;


        // The loop below reads only group 1; which value is hours and which is minutes, and which
        // weekday it belongs to, follows from the order of the matches.
        Pattern pBudget = Pattern.compile("<input.*?value=\"(\\d+)\" id=\"ui(Hours|Minutes)_?(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\".*?>");
        Matcher mBudget = pBudget.matcher(content);
        int inputIndex = 0;
        int weekday = 0;
        int hours = 0;
        while (mBudget.find()) {
            // Even-numbered matches are hours and odd-numbered ones minutes, so each day's hours
            // input must come before its minutes. Example: values 1 then 30 for the first day set
            // hours = 1, then add TimePeriod(0, 1, 30, 0, 0, 0) and move weekday to 1. A trailing
            // hours value with no minutes after it adds nothing.
            if (inputIndex++ %2 == 1) {
                // minutes
                budgetDays.add(new TimePeriod(weekday++, hours, Integer.parseInt(mBudget.group(1)), 0, 0, 0));
            } else {
                // hours
                hours = Integer.parseInt(mBudget.group(1));
            }
        }


        String shareBudgetTag = Tools.match(content, "<input(.*?id=\"uiShare_budget\".*?)>");
        // A checkbox counts as set only when its tag was found and contains the text checked
        // anywhere inside; the next two flags use the same test.
        shareBudget = Tools.isNotEmpty(shareBudgetTag) && shareBudgetTag.contains("checked");

        String disallowGuestTag = Tools.match(content, "<input(.*?id=\"uiDisallow_guest\".*?)>");
        disallowGuest = Tools.isNotEmpty(disallowGuestTag) && disallowGuestTag.contains("checked");

        String parentalTag = Tools.match(content, "<input(.*?id=\"uiParental\".*?)>");
        parental = Tools.isNotEmpty(parentalTag) && parentalTag.contains("checked");


        // filter
        String whiteTag = Tools.match(content, "<input(.*?id=\"uiWhite\".*?)>");
        String blackTag = Tools.match(content, "<input(.*?id=\"uiBlack\".*?)>");
        // If both inputs are checked, whitelist wins because it is tested first.
        filter = Tools.isNotEmpty(whiteTag) && whiteTag.contains("checked") ? FILTER_WHITELIST  :
                 Tools.isNotEmpty(blackTag) && blackTag.contains("checked") ? FILTER_BLACKLIST  :
                 FILTER_UNKNOWN;

        String bpjmTag = Tools.match(content, "<input(.*?id=\"uiBpjm\".*?)>");
        bpjm = Tools.isNotEmpty(bpjmTag) && bpjmTag.contains("checked");


        // netapps
        String table = Tools.match(content, "(?s)<table.*?id=\"uiNetappsTable\".*?>(.*?)</table>");
        if (Tools.isNotEmpty(table)) {
            // The first cell's content becomes the name and the digits after value_ in a later
            // cell become the key; DOTALL lets a row span lines.
            Pattern pNetapps = Pattern.compile("<tr>.*?<td>(.*?)</td>.*?<td.*?name=\"value_(\\d+)\".*?</td>.*?</tr>", Pattern.DOTALL);
            Matcher mNetapps = pNetapps.matcher(table);
            while(mNetapps.find()) {
                final String netappName = mNetapps.group(1);
                // \d+ guarantees digits, but a run too long for int makes parseInt throw
                // NumberFormatException out of the constructor.
                final int netappKey = Integer.parseInt(mNetapps.group(2));
                // Key and name are added together so both lists keep the same length and order.
                netAppKeys.add(netappKey);
                netAppNames.add(netappName);
            }
        }

    }


    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNameEditable() {
        return nameEditable;
    }

    public void setNameEditable(boolean nameEditable) {
        this.nameEditable = nameEditable;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this profile; the same holds
     * for the other list getters.
     */
    public List<TimePeriod> getPeriods() {
        return periods;
    }

    /**
     * Stores the reference as given; null is allowed and travels through writeToParcel as an
     * absent list.
     */
    public void setPeriods(List<TimePeriod> periods) {
        this.periods = periods;
    }

    public int getBudget() {
        return budget;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public List<TimePeriod> getBudgetDays() {
        return budgetDays;
    }

    public void setBudgetDays(List<TimePeriod> budgetDays) {
        this.budgetDays = budgetDays;
    }

    public boolean isShareBudget() {
        return shareBudget;
    }

    public void setShareBudget(boolean shareBudget) {
        this.shareBudget = shareBudget;
    }

    public boolean isDisallowGuest() {
        return disallowGuest;
    }

    public void setDisallowGuest(boolean disallowGuest) {
        this.disallowGuest = disallowGuest;
    }

    public boolean isParental() {
        return parental;
    }

    public void setParental(boolean parental) {
        this.parental = parental;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public boolean isBpjm() {
        return bpjm;
    }

    public void setBpjm(boolean bpjm) {
        this.bpjm = bpjm;
    }

    public List<Integer> getNetAppKeys() {
        return netAppKeys;
    }

    public void setNetAppKeys(List<Integer> netAppKeys) {
        this.netAppKeys = netAppKeys;
    }

    public List<String> getNetAppNames() {
        return netAppNames;
    }

    public void setNetAppNames(List<String> netAppNames) {
        this.netAppNames = netAppNames;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChildProtectionAccessProfile{");
        sb.append("profileId='").append(profileId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", nameEditable=").append(nameEditable);
        sb.append(", timeLimit=").append(timeLimit);
        sb.append(", periods=").append(periods);
        sb.append(", budget=").append(budget);
        sb.append(", budgetDays=").append(budgetDays);
        sb.append(", shareBudget=").append(shareBudget);
        sb.append(", disallowGuest=").append(disallowGuest);
        sb.append(", parental=").append(parental);
        sb.append(", filter=").append(filter);
        sb.append(", bpjm=").append(bpjm);
        sb.append(", netAppKeys=").append(netAppKeys);
        sb.append(", netAppNames=").append(netAppNames);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later read. A 0x01 byte before a list means present, and any other value restores that
     * list as null.
     */
    protected ChildProtectionAccessProfile(Parcel in) {
        profileId = in.readString();
        name = in.readString();
        // Booleans travel as one byte, 1 for true.
        nameEditable = in.readByte() == 1;

        timeLimit = in.readInt();
        if (in.readByte() == 0x01) {
            periods = new ArrayList<TimePeriod>();
            // readList appends into the fresh list, using TimePeriod's class loader to rebuild its
            // elements.
            in.readList(periods, TimePeriod.class.getClassLoader());
        } else {
            periods = null;
        }

        budget = in.readInt();

        if (in.readByte() == 0x01) {
            budgetDays = new ArrayList<TimePeriod>();
            in.readList(budgetDays, TimePeriod.class.getClassLoader());
        } else {
            budgetDays = null;
        }

        shareBudget = in.readByte() == 1;
        disallowGuest = in.readByte() == 1;
        parental = in.readByte() == 1;

        filter = in.readInt();
        bpjm = in.readByte() == 1;

        if (in.readByte() == 0x01) {
            netAppKeys = new ArrayList<Integer>();
            in.readList(netAppKeys, Integer.class.getClassLoader());
        } else {
            netAppKeys = null;
        }

        if (in.readByte() == 0x01) {
            netAppNames = new ArrayList<String>();
            in.readList(netAppNames, String.class.getClassLoader());
        } else {
            netAppNames = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each null list is written as a single 0x00 byte with no body, which tells the reader to
        // skip readList.
        dest.writeString(profileId);
        dest.writeString(name);
        dest.writeByte((byte) (nameEditable ? 1 : 0));

        dest.writeInt(timeLimit);
        if (periods == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(periods);
        }

        dest.writeInt(budget);

        if (budgetDays == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(budgetDays);
        }

        dest.writeByte((byte) (shareBudget ? 1 : 0));
        dest.writeByte((byte) (disallowGuest ? 1 : 0));
        dest.writeByte((byte) (parental ? 1 : 0));

        dest.writeInt(filter);
        dest.writeByte((byte) (bpjm ? 1 : 0));

        if (netAppKeys == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(netAppKeys);
        }

        if (netAppNames == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(netAppNames);
        }
    }

    /**
     * Android looks up this field, named CREATOR, to rebuild instances from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ChildProtectionAccessProfile> CREATOR = new Parcelable.Creator<ChildProtectionAccessProfile>() {
        @Override
        public ChildProtectionAccessProfile createFromParcel(Parcel in) {
            return new ChildProtectionAccessProfile(in);
        }

        @Override
        public ChildProtectionAccessProfile[] newArray(int size) {
            return new ChildProtectionAccessProfile[size];
        }
    };

}
