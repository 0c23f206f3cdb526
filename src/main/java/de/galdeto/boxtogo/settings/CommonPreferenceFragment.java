/*
 * Shows the general app settings screen and turns its preference changes and clicks into actions,
 * keyed by preference key, with every unhandled key passed to the base fragment. Reverse lookup is
 * never toggled directly: a click opens a dialog whose positive button either uses an existing
 * local control file or saves and downloads one from an entered URL. On success the dialog checks
 * the preference and queues number lookups for each box that has numbers to resolve. Language,
 * theme and widget text size changes redraw the home screen widgets, and some changes offer a
 * restart. All handlers use the context field inherited from the base class.
 */
package de.galdeto.boxtogo.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Speech;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;
import de.galdeto.boxtogo.widget.WidgetProviderNetMonitor;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CommonPreferenceFragment extends BoxToGoPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
    }

    @Override
    protected int getPreferencesResId() {
        // The full edition and the free edition load different preference XML files, so a key
        // handled below may be missing from one of them.
        return Tools.isFull() ? R.xml.preferences_common : R.xml.preferences_common_free;
    }

    /**
     * Liefert die Überschrift
     * @return	ID der Überschrift
     */
    @Override
    protected int getTitle() {
        return R.string.commonSettings;
    }

    @Override
    protected boolean onBooleanPreferenceChange(Preference preference, boolean oldValue, boolean newValue, boolean preferenceSet) {
        String key = preference.getKey();

        // Returning false stops the checkbox from changing its own state; its checked state is set
        // only from the reverse lookup dialog.
        if (key.equals("reverselookup")) {
            return false;
        } else if (key.equals("logs") && preferenceSet) {
            if (newValue) {
                Log.init(context);
                Settings.autoDeaktivateLogs(context);
            } else {
                // Passing null to Log.init switches logging off, while passing the context above
                // switches it on.
                Log.init(null);
            }
        } else {
            return super.onBooleanPreferenceChange(preference, oldValue, newValue, preferenceSet);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Context context = this.context;

        if (key.equals("reverselookup")) {
            // Integer.MAX_VALUE means that no box lacks its codes, which relies on no real box id
            // having that value.
            int boxIdError = Integer.MAX_VALUE;

            // Stops at the first box whose country code or area code is empty, and that box id is
            // passed to the error dialog.
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
                String areacode = Settings.getPreference(context, boxId, "areacode", "");

                if (Tools.isEmpty(areacode) || Tools.isEmpty(countrycode)) {
                    boxIdError = boxId;
                    break;
                }
            }

            if (boxIdError != Integer.MAX_VALUE) {
                Tools.dialogError(context, boxIdError, "Settings.onPreferenceChange.reverselookup.emptyAreaCode", R.string.reverselookupTitle, R.string.reverselookupAreaCodeError);
            } else {
                // The dialog opens only when every box has both codes.
                dialogReverseLookup((CheckBoxPreference)preference);
            }
            // Returns true in both cases, so the base class never handles this click.
            return true;
        } else if (key.equals("speechmoresettings")) {
            Intent intent = new Intent();
            // Opens the system text-to-speech settings; any exception, such as no activity
            // handling the action, is shown as an info dialog instead.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(intent);
            } catch (Exception e) {
                Tools.dialogInfo(context, R.string.speechmoresettingstitle, e.getMessage());
            }
            return true;
        } else if (key.equals("speechtest")) {
            // The volume is stored as a string preference and parsed here, with 100 percent as the
            // default.
            int volumePercent = Integer.parseInt(Settings.getPreference(context, "speechvolume", "100"));
            String text = getString(R.string.speechSampleText);
            String separator = Settings.getPreference(context, "speechseparator", " ");
            // The stored marker "*none*" stands for an empty separator.
            if (separator.equals("*none*")) { separator = ""; }
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int ringerMode = audioManager.getRingerMode();

            Log.d("CommonPreferenceFragment.onPreferenceClick.speechtest: volume = " + volume + ", ringerMode = " + ringerMode);
            // Speaks only if the notification stream volume is above zero and the ringer is in
            // normal mode. Otherwise it shows a dialog that can open the sound settings.
            if (volume != 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                Speech.speech(context, text, volumePercent, separator, null);
            } else {
                Intent intent = new Intent("android.settings.SOUND_SETTINGS");
                Tools.dialogInfo(context, getString(R.string.speechTestTitle), getString(R.string.speechTestError), getString(R.string.speechVolumeTitle), intent, null);
            }
        } else if (key.equals("sendlogs")) {
            Settings.sendLogs(context);
            return true;
        } else if (key.equals("clearlogs")) {
            Settings.clearLogs(context);
            return true;
        }

        // Reached for unhandled keys and also after the speechtest branch, which has no return of
        // its own.
        return super.onPreferenceClick(preference);

    }

    @Override
    protected void initPreference(Preference preference, Object value) {
        String key = preference.getKey();

        if (key.equals("reverselookup")) {
            // Sets the default summary first, so it stays in place if the control file cannot be
            // read or lists no websites.
            preference.setSummary(R.string.reverseLookupSummary);

            try {
                // The summary uses box 0's country and area codes.
                String countrycode = Settings.getPreference(context, 0, "countrycode", "");
                String areacode = Settings.getPreference(context, 0, "areacode", "");
                File controlfile = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));
                ReverseLookup reverseLookup = new ReverseLookup(controlfile, countrycode, areacode);
                List<String> websites = reverseLookup.reverseLookupWebsiteNames();

                Log.d("CommonPreferenceFragment.initPreference.ReverseLookup: websites = " + websites);
                if (!websites.isEmpty()) {
                    String text = "";
                    // The site names are joined by Tools.implode using ", " and the localized word
                    // for "and" with spaces around it.
                    text += Tools.implode(websites, ", ", " " + getString(R.string.and) + " ", "");

                    preference.setSummary(getString(R.string.reverseLookupWebsitesSummary, text));
                }
            } catch (Exception e) {
                // Any failure is only logged, and the default summary remains.
                Log.w("CommonPreferenceFragment.initPreference.ReverseLookup", e);
            }
        }

        if (key.equals("shortcuts")) {
            // Shortcuts are disabled below API level 25 (N_MR1) and whenever an app password is
            // set.
            boolean disabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || !Tools.isEmpty(Settings.getPreference(context, "boxtogopassword", ""));

            preference.setEnabled(!disabled);
        }

        // The base class runs for every key after the key-specific setup above.
        super.initPreference(preference, value);
    }

    private void dialogReverseLookup(final CheckBoxPreference preference) {
        Context context = this.context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(preference.getTitle());
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.reverselookup, null);
        builder.setView(view);

        // The local control file path is shown in the hint and later checked for existence when
        // the positive button is pressed.
        final File file = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));
        TextView textViewHint = (TextView)view.findViewById(R.id.textViewHint);
        textViewHint.setText(getString(R.string.reverselookupHint, file.toString()));

        final EditText editTextControlFile = (EditText)view.findViewById(R.id.editTextControlFile);
        final String controlFileAddress = Settings.getPreference(context, "reverselookupControlFileAddress", "");
        final int controlFileInterval = Settings.getPreference(context, "reverselookupControlFileInterval", 0);

        // source zeigen
        Log.d("CommonPreferenceFragment.dialogReverseLookup: controlFileAddress = " + controlFileAddress + ", interval = " + controlFileInterval);
        editTextControlFile.setText(controlFileAddress);
        final int[] refreshEntryValues = this.getResources().getIntArray(R.array.reverselookupRefreshEntryValues);
        // Maps the stored interval, default 0, to its index in the refresh values array so the
        // spinner shows the current choice.
        int position = Tools.resArrayIndex(context, refreshEntryValues, controlFileInterval);
        final Spinner spinnerRefresh = (Spinner)view.findViewById(R.id.spinnerReverseLookup);
        spinnerRefresh.setSelection(position);

        // Buttons

        builder.setNeutralButton(R.string.help, (dialog, which) -> Settings.dialogWebHelp(context, preference.getTitle().toString(), "header_common", preference.getKey()));

        // A deactivate button is offered only when reverse lookup is already checked; it unchecks
        // the preference and reruns initPreference with false.
        if (preference.isChecked()) {
            builder.setNegativeButton(R.string.deactivate, (dialog, which) -> {
                preference.setChecked(false);
                initPreference(preference, false);
            });
        }

        // The button reads "refresh" when an address is saved and lookup is on, and "activate"
        // otherwise.
        final int buttonResId = (Tools.isNotEmpty(controlFileAddress) && preference.isChecked()) ? R.string.refresh : R.string.activate;
        // The listener is null here because the real one is attached after show(). That keeps the
        // dialog open when the input is rejected or a download fails.
        builder.setPositiveButton(buttonResId, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // wenn die Adresse leer ist und sie vorher nicht leer war, dann merken!
        dialog.setOnDismissListener(dialog1 -> {
            // Runs on any dismissal, including cancel: if a saved address was cleared in the text
            // field, the saved address and interval are cleared too.
            Log.d("CommonPreferenceFragment.dialogReverseLookup.onDismiss");

            String controlFileAddressNew = editTextControlFile.getText().toString();
            if (Tools.isNotEmpty(controlFileAddress) && Tools.isEmpty(controlFileAddressNew)) {
                Settings.setPreference(context, "reverselookupControlFileAddress", "");
                Settings.setPreference(context, "reverselookupControlFileInterval", 0);
            }
        });

        // Dialog.show und Button.setOnClickListener erst nach show, sonst hat der Button nichts
        Button buttonPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(view1 -> {
            // The chosen interval is saved before the address is checked, so it is stored even
            // when the address is rejected.
            int position1 = spinnerRefresh.getSelectedItemPosition();
            Settings.setPreference(context, "reverselookupControlFileInterval", refreshEntryValues[position1]);

            String controlFileAddressNew = editTextControlFile.getText().toString();
            if (Tools.isNotEmpty(controlFileAddressNew)
                    && !controlFileAddressNew.toLowerCase(Locale.ENGLISH).startsWith("http://")
                    && !controlFileAddressNew.toLowerCase(Locale.ENGLISH).startsWith("https://"))
            {
                // Wenn kein protokoll angegeben, das http nehmen
                controlFileAddressNew = "http://" + controlFileAddressNew;
                editTextControlFile.setText(controlFileAddressNew);
            }

            Log.d("CommonPreferenceFragment.dialogReverseLookup: controlFileAddressNew = " + controlFileAddressNew + ", position = " + position1 + ", file = " + file + ", exists = " + file.exists());
            // An empty address with an existing local file turns lookup on using that file, clears
            // the saved address and interval, closes the dialog and starts lookups right away.
            if (Tools.isEmpty(controlFileAddressNew) && file.exists()) {
                preference.setChecked(true);
                initPreference(preference, true);
                Settings.setPreference(context, "reverselookup", true);
                Settings.setPreference(context, "reverselookupControlFileAddress", "");
                Settings.setPreference(context, "reverselookupControlFileInterval", 0);
                dialog.dismiss();
                reverseLookup();
            } else if (URLUtil.isValidUrl(controlFileAddressNew)) {
                Settings.setPreference(context, "reverselookupControlFileAddress", controlFileAddressNew);

                Settings.downloadReverselookupControlFile(context, 0, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message codes 1 and 2 both count as success. Any other code shows the
                        // "errormessage" text from the message data and leaves the dialog open for
                        // another try.
                        if (msg.what == 1 || msg.what == 2) {
                            preference.setChecked(true);
                            initPreference(preference, true);
                            dialog.dismiss();
                            Toast.makeText(context, R.string.reverselookupUpdateSuccess, Toast.LENGTH_LONG).show();
                            Settings.setPreference(context, "reverselookup", true);
                            reverseLookup();
                        } else {
                            String errorMsg = msg.getData().getString("errormessage");
                            Tools.dialogInfo(context, preference.getTitle().toString(), errorMsg);
                        }
                    }
                });
            } else {
                // Reached when the address is not a valid URL, or when it is empty and no local
                // control file exists.
                Tools.dialogInfo(context, preference.getTitle().toString(), getString(R.string.reverselookupInvalidAddress, file.toString()));
            }
        });
    }

    private void reverseLookup() {
        Context context = this.context;

        // Each box gets its own service request. Boxes where the calls list database returns null
        // or no numbers are skipped without a toast.
        for (Integer boxId : BoxChoose.getBoxIdSet(context)) {
            Log.d("CommonPreferenceFragment.reverseLookup: boxId = " + boxId);

            // Nummern heraussuchen
            CallsListDatabase callsListDatabase = CallsListDatabase.getInstance();
            ContentResolver contentResolver = context.getContentResolver();
            String[] phonenumbers = callsListDatabase.getPhonenumbersForReverseLookup(contentResolver, boxId);
            Log.d("CommonPreferenceFragment.reverseLookup: phonenumbers = " + Tools.arrayToString(phonenumbers));

            if (phonenumbers != null && phonenumbers.length > 0) {
                Toast.makeText(context, getString(R.string.reverselookupStarted, phonenumbers.length), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, ConnectionService.class);
                intent.putExtra("action", "lookup");
                intent.putExtra("boxid", boxId);
                intent.putExtra("phonenumbers", phonenumbers);
                // The intent asks ConnectionService for a "lookup" with this box's numbers,
                // restricted to the reverse lookup source.
                intent.putExtra("sources", Constants.LOOKUP_SOURCE_REVERSE);

                Main.startService(context, intent);
            }
        }
    }

    @Override
    protected boolean onStringPreferenceChange(Preference preference, String oldValue, String newValue, boolean preferenceSet) {
        Context context = this.context;
        String key = preference.getKey();

        if (key.equals("shortcuts")) {
            // newValue goes through Tools.unNull before the shortcuts are rebuilt.
            Settings.refreshShortcuts(context, Tools.unNull(newValue));
            return true;
        } else if (key.equals("language")) {
            Log.d("CommonPreferenceFragment.onPreferenceChange.language: oldValue = " + oldValue + " newValue = " + newValue);

            // Locale and widget changes happen only when preferenceSet is true, but the change is
            // accepted either way.
            if (preferenceSet) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    LocaleManager localeManager = context.getSystemService(LocaleManager.class);
                    // On API 33 and later the platform LocaleManager sets the app language. An
                    // empty value gives an empty list, so the app follows the system language.
                    LocaleList localeList = Tools.isNotEmpty(newValue) ? new LocaleList(Locale.forLanguageTag(newValue)) : LocaleList.getEmptyLocaleList();
                    localeManager.setApplicationLocales(localeList);
                } else {
                    // Below API 33, AppCompatDelegate applies the same rule through
                    // LocaleListCompat.
                    LocaleListCompat localeList = Tools.isNotEmpty(newValue) ? LocaleListCompat.forLanguageTags(newValue) : LocaleListCompat.getEmptyLocaleList();
                    AppCompatDelegate.setApplicationLocales(localeList);
                }

                // Redraws all five widget providers so they show text in the new language.
                WidgetProvider.updateAll(context);
                WidgetProviderCallslist.updateAll(context);
                WidgetProviderSmartHome.updateAll(context);
                WidgetProviderNetMonitor.updateAll(context);
                WidgetProviderChildProtection.updateAll(context);
            }

            return true;
        } else if (key.equals("theme")) {
            // Like language, the theme branch acts only when preferenceSet is true; it redraws the
            // widgets and offers a restart.
            Log.d("CommonPreferenceFragment.onPreferenceChange.theme: oldValue = " + oldValue + " newValue = " + newValue);

            if (preferenceSet) {
                WidgetProvider.updateAll(context);
                WidgetProviderCallslist.updateAll(context);
                WidgetProviderSmartHome.updateAll(context);
                WidgetProviderNetMonitor.updateAll(context);
                WidgetProviderChildProtection.updateAll(context);
                Settings.dialogRestart(context, preference.getTitle().toString(), getString(R.string.restartNeeded));
            }
        } else if (key.equals("visibletabs")) {
            // An empty selection is rejected with an error dialog, so at least one tab stays
            // visible.
            if (newValue.isEmpty()) {
                Tools.dialogInfo(context, R.string.visibleTabsTitle, R.string.visibleTabsError);
                return false;
            } else if (preferenceSet) {
                Settings.dialogRestart(context, preference.getTitle().toString(), context.getString(R.string.restartNeeded));
            } else {
                // When the value is not empty and preferenceSet is false, the base class decides.
                return super.onStringPreferenceChange(preference, oldValue, newValue, preferenceSet);
            }
        } else if (key.equals("widgetTextSize") && preferenceSet) {
            // Only these four providers are redrawn for a text size change; WidgetProvider itself
            // is not.
            WidgetProviderCallslist.updateAll(context);
            WidgetProviderChildProtection.updateAll(context);
            WidgetProviderNetMonitor.updateAll(context);
            WidgetProviderSmartHome.updateAll(context);
        } else {
            return super.onStringPreferenceChange(preference, oldValue, newValue, preferenceSet);
        }

        return true;
    }

    @Override
    protected boolean isCommonSettings() {
        return true;
    }
}
