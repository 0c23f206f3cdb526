/*
 * Builds the summaries for the refresh-interval settings screen and opens the interval dialog when
 * one of its entries is tapped. Each interval preference stores a "wifi,mobile" pair of numbers
 * under its own key. initPreference turns that pair, and the two "refresh at start" flags for the
 * list, into readable labels. onPreferenceClick opens Settings.dialogListsInterval, whose handler
 * calls initPreference again so the summary shows the new choice. The "refreshhint" entry is
 * handled separately: its HTML title is rendered, and a tap opens a FAQ page.
 */
package de.galdeto.boxtogo.settings;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;

import androidx.preference.Preference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Arrays;

/**
 *
 * Settings fragment to show and set list refresh intervals.
 *
 */
public class IntervalPreferenceFragment extends BoxToGoPreferenceFragment {

    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_intervals;
    }

    @Override
    protected int getTitle() {
        return R.string.intervaltitle;
    }

    @Override
    protected void initPreference(final Preference preference, Object newValue) {
        String key = preference.getKey();
        // The hint entry has no stored interval, so it only gets its HTML-formatted title and
        // skips all parsing below.
        if (key.equals("refreshhint")) {
            preference.setTitle(Html.fromHtml(getString(R.string.refreshHintTitle)));
        } else {
            // Strip the interval prefix to get the list name.
            key = key.substring(8);
            // The stored value is read with the full, unstripped key and is expected to look like
            // "wifiSeconds,mobileSeconds".
            String values = Settings.getPreference(context, boxId, preference.getKey());
            if (Tools.isNotEmpty(values)) {
                String[] tmp = values.split(",");
                // Both parts must be present and numeric; otherwise the summary is left as it was,
                // rather than throwing on parseLong.
                if (tmp.length > 1 && Tools.isNumeric(tmp[0]) && Tools.isNumeric(tmp[1])) {
                    long intervalWiFi = Long.parseLong(tmp[0]);
                    long intervalMobile = Long.parseLong(tmp[1]);
                    // The calls list has its own choice arrays; every other list shares the common
                    // ones, so the lookup below must use the arrays that match this key.
                    int entriesResId = (key.equals("callslist") ? R.array.intervalEntriesCallslist : R.array.listsIntervalEntries);
                    int entryValuesResId = (key.equals("callslist") ? R.array.intervalEntryValuesCallslist : R.array.listsIntervalEntryValues);
                    CharSequence[] entries = getResources().getTextArray(entriesResId);
                    CharSequence[] entryValues = getResources().getTextArray(entryValuesResId);
                    // The stored strings are located among the offered entry values so the
                    // matching human-readable entry can be shown. If either value is not offered,
                    // the summary is not updated.
                    int wiFiIndex = Arrays.asList(entryValues).indexOf(tmp[0]);
                    int mobileIndex = Arrays.asList(entryValues).indexOf(tmp[1]);
                    if (wiFiIndex >= 0 && mobileIndex >= 0) {
                        boolean refreshAtStartWiFi = Settings.getPreference(context, boxId, "refreshatstart_" + key + "_wifi", false);
                        boolean refreshAtStartMobile = Settings.getPreference(context, boxId, "refreshatstart_" + key + "_mobile", false);
                        // Three cases for each network. With an interval above 0 and
                        // refresh-at-start on, the result is "<entry> • <refresh at start>". With
                        // an interval of 0 and refresh-at-start on, only the refresh-at-start text
                        // is shown. In every other case it is just the entry label.
                        String wiFi = (intervalWiFi > 0 && refreshAtStartWiFi ? entries[wiFiIndex] + " • " + getString(R.string.refreshAtStartSummary) : (intervalWiFi == 0 && refreshAtStartWiFi ? getString(R.string.refreshAtStartSummaryCap) : entries[wiFiIndex].toString()));
                        String mobile = (intervalMobile > 0 && refreshAtStartMobile ? entries[mobileIndex] + " • " + getString(R.string.refreshAtStartSummary) : (intervalMobile == 0 && refreshAtStartMobile ? getString(R.string.refreshAtStartSummaryCap) : entries[mobileIndex].toString()));
                        preference.setSummary(getString(R.string.listsIntervalSummary, wiFi, mobile));
                    }
                }
            }
        }
        // Called after the summary is set, so the base class processes the preference with its
        // final text.
        super.initPreference(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        String key = preference.getKey();
        if (key.equals("refreshhint")) {
            Tools.openWebsiteWithAppParams(context, getString(R.string.faqAkku));
            return true;
        }
        // Same prefix strip as in initPreference, giving the list name that the interval dialog
        // expects.
        key = key.substring(8);
        // The handler runs on the main looper because the callback rebuilds the preference's
        // summary, which is a UI change.
        Settings.dialogListsInterval(context, boxId, key, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                initPreference(preference, null);
            }
        });
        return true;
    }

}
