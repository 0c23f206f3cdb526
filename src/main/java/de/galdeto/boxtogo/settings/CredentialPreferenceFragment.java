/*
 * Runs the credentials settings screen for the box selected by the inherited boxId: taps on
 * preferences open dialogs for remote login, the app-wide password with fingerprint option, the
 * local Wi-Fi list, a connection test and certificate checking, and long taps on the two address
 * entries open an open/copy/help popup. The change hooks clean up the external address, the port
 * and the local address, then write them to Settings, the SettingsDatabase and the visible
 * summaries together, so those three stay in step. The connection test and the certificate
 * download run on plain background threads and send their results through Handlers on the main
 * looper, which close the progress dialog and update stored values and summaries. Several methods
 * share stored keys: baseurl is kept in both Settings and the SettingsDatabase, checkcert is an
 * int from 0 to 2, and localwifissid/localwifibssid are parallel lists matched by index.
 */
package de.galdeto.boxtogo.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.command.Command;
import de.galdeto.boxtogo.command.CommandWrapper;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

/**
 * Supplies the title and XML resource to BoxToGoPreferenceFragment and overrides its click,
 * long-click, change and init hooks; context, boxId, permissionResultHelper and getHeader come
 * from that base class.
 */
public class CredentialPreferenceFragment extends BoxToGoPreferenceFragment
{
    @Override
    protected int getTitle()
    {
        return R.string.credentialsTitle;
    }

    @Override
    protected int getPreferencesResId()
    {
        return R.xml.preferences_credentials;
    }

    @Override
    public boolean onLongClick(View v, Preference preference)
    {
        if ("baseurl".equals(preference.getKey()))
        {
            openOrHelp(preference.getTitle().toString(), preference.getKey(), v,
                    Settings.getPreference(context, boxId, preference.getKey(), "") + ":" +
                    Settings.getPreference(context, boxId, "port", ""));
            return true;
        }
        else if ("localbaseurl".equals(preference.getKey()))
        {
            // The local address is passed exactly as stored, with no port appended.
            openOrHelp(preference.getTitle().toString(), preference.getKey(), v,
                    Settings.getPreference(context, boxId, preference.getKey(), ""));
            return true;
        }
        else
            return super.onLongClick(v, preference);
    }

    /**
     * Menu items have no ids, so each click is matched by comparing the item title with the same
     * three string resources; the three labels must therefore stay distinct. Open launches url in
     * a browser, Copy puts it on the clipboard under title as its label, and Help opens the web
     * help for key under this screen's header.
     */
    private void openOrHelp(final String title, final String key, View v, final String url)
    {
        Log.d("CredentialPreferenceFragment.openOrHelp: title = " + title + ", key = " + key + ", url = " + url);

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenu().add(getString(R.string.open));
        popupMenu.getMenu().add(getString(R.string.copy));
        popupMenu.getMenu().add(getString(R.string.help));
        popupMenu.setOnMenuItemClickListener(item ->
        {
            if (item.getTitle().equals(getString(R.string.open)))
            {
                Tools.openWebsite(getActivity(), url);
                return true;
            }
            else if (item.getTitle().equals(getString(R.string.copy)))
            {
                // The clip label is the preference title and the clip text is the same url that
                // Open would use; a toast confirms the copy.
                ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(title, url);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, R.string.addressCopied, Toast.LENGTH_LONG).show();
            }
            else if (item.getTitle().equals(getString(R.string.help)))
            {
                Settings.dialogWebHelp(context, title, getHeader(), key);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference)
    {
        // Branches that return true consume the click; "remote" and "boxtogopassword" open their
        // dialog and then still fall through to super.onPreferenceClick.
        final String key = preference.getKey();

        Log.d("CredentialPreferenceFragment.onPreferenceClick: this = " + getClass().getSimpleName() + ", key = " + key);

        if (key.equals("assist"))
        {
            // The assistant activity gets the box id and a flag telling it that it was started
            // from the settings.
            Intent intent = new Intent(context, Assist.class);
            intent.putExtra("boxid", boxId);
            intent.putExtra("calledfromprefs", true);
            startActivity(intent);

            return true;
        }
        else if (key.equals("remote"))
        {
            dialogRemote(preference);
        }
        else if (key.equals("password"))
        {
            // Runs on each edit over the inserted range source[start, end); if even one character
            // is missing from the allowed list, returning "" discards the whole inserted chunk, so
            // a pasted word with one foreign character inserts nothing, while null keeps the input
            // as typed.
            InputFilter asciiFilter = (source, start, end, dest, dstart, dend) ->
            {
                for (int i = start; i < end; ++i)
                    if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df"
                            .contains(String.valueOf(source.charAt(i))))
                        return "";
                return null;
            };

            // The filter is handed on to the shared password dialog, which uses the
            // password_dialog layout and writes the per-box password preference itself.
            Settings.dialogPassword(context, boxId, preference, R.layout.password_dialog, new InputFilter[] {asciiFilter});

            return true;
        }
        else if (key.equals("localwifi"))
        {
            // Both permissions are read here, but ACCESS_BACKGROUND_LOCATION only counts from
            // Android Q (API 29) upward; below that, fine location alone is enough.
            boolean fineLocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean backgroundLocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? fineLocationPermissionGranted && backgroundLocationPermissionGranted : fineLocationPermissionGranted;
            // The explanation and permission request run only from API 27 (O_MR1); on older
            // versions the Wi-Fi dialog opens whether or not the permission is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !permissionGranted)
                dialogLocationPermission();
            else
                dialogLocalWifi();

            return true;
        }
        else if (key.equals("test"))
        {
            dialogTest(preference);

            return true;
        }
        else if (key.equals("checkcert"))
        {
            dialogCheckCert();

            return true;
        }
        else if (key.equals("boxtogopassword"))
        {
            // Modus: 0 = neues Passwort, 2 = Passwort ändern
            int mode = BoxToGoPassword.isActivated(context) ? 2 : 0;

            // Mode 2 is used when a password already exists, otherwise mode 0. The handler runs on
            // the main looper after the dialog reports: it locks the shortcuts preference while a
            // password is active, rebuilds launcher shortcuts on the full version from API 25, and
            // refreshes the summary.
            dialogBoxToGoPassword(mode, new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (findPreference("shortcuts") != null)
                        findPreference("shortcuts").setEnabled(!BoxToGoPassword.isActivated(context));

                    if (Tools.isFull() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                        Settings.refreshShortcuts(context, Settings.getPreference(context, "shortcuts"));
                    // msg.what is 1 only when a new password was saved; it is passed on as a
                    // Boolean newValue, but this class's initPreference reads the stored state for
                    // this key and only the base class sees the value.
                    initPreference(preference, msg.what == 1);
                }
            });
        }

        return super.onPreferenceClick(preference);
    }

    // Modus: 0 = neues Passwort, 1 = Passwort eingeben, 2 = Passwort ändern
    private void dialogBoxToGoPassword(final int mode, final Handler handler)
    {
        Log.d("Settings.dialogBoxToGoPassword: mode = " + mode);

        // The stored value is compared below with Tools.shaHash of the typed text, so it holds a
        // hash and not the plain password; the fingerprint flag is global and not per box.
        final String password = Settings.getPasswordPreference(context, "boxtogopassword", "");
        final boolean fingerprint = Settings.getPreference(context, "fingerprint", false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled by back or an outside tap, so it closes only through its
        // own buttons or the fingerprint hint.
        builder.setCancelable(false);
        builder.setTitle(R.string.boxtogoPasswordTitle);

        View layout = LayoutInflater.from(context).inflate(R.layout.boxtogo_password_dialog, null);

        final EditText editTextOldPassword = layout.findViewById(R.id.edittextoldpassword);
        // The mode decides which fields show: mode 0 shows new and repeat, mode 1 shows only the
        // old field with its hint cleared, and mode 2 shows all three.
        editTextOldPassword.setVisibility(mode == 1 || mode == 2 ? View.VISIBLE : View.GONE);
        if (mode == 1)
            editTextOldPassword.setHint("");

        final EditText editTextNewPassword = layout.findViewById(R.id.edittextnewpassword);
        editTextNewPassword.setVisibility(mode == 0 || mode == 2 ? View.VISIBLE : View.GONE);
        final EditText editTextReenterPassword = layout.findViewById(R.id.edittextreenterpassword);
        editTextReenterPassword.setVisibility(mode == 0 || mode == 2 ? View.VISIBLE : View.GONE);

        // Fingerprint
        final CheckBox checkBoxFingerprint = layout.findViewById(R.id.checkBoxFingerprint);
        final TextView textViewFingerprint = layout.findViewById(R.id.textViewFingerprint);
        checkBoxFingerprint.setVisibility(View.GONE);
        textViewFingerprint.setVisibility(View.GONE);
        // The fingerprint checkbox starts hidden and is shown only from API 23, outside mode 1,
        // with USE_FINGERPRINT granted and a fingerprint manager present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode != 1 && ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        {
            FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null)
            {
                // With sensor hardware present, the box is visible but enabled only when
                // fingerprints are enrolled (or on the non-full build); with hardware but no
                // enrolled fingerprints, the hint text appears instead.
                checkBoxFingerprint.setVisibility(fingerprintManager.isHardwareDetected() ? View.VISIBLE : View.GONE);
                checkBoxFingerprint.setEnabled(fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() || !Tools.isFull());
                textViewFingerprint.setVisibility(fingerprintManager.isHardwareDetected() && !fingerprintManager.hasEnrolledFingerprints() ? View.VISIBLE : View.GONE);
            }
        }
        // On the non-full build the box is always shown, but each tap unchecks it again and opens
        // the pro-only dialog, so the flag can never be switched on there.
        if (!Tools.isFull())
        {
            checkBoxFingerprint.setVisibility(View.VISIBLE);
            textViewFingerprint.setVisibility(View.GONE);
            Tools.disableTextViewTitle(context, checkBoxFingerprint);
            checkBoxFingerprint.setOnClickListener(v ->
            {
                checkBoxFingerprint.setChecked(false);

                Main.dialogOnlyPro(context, R.string.fingerprintTitle);
            });
        }
        // Shown as checked only when the flag is set and a password hash is actually stored.
        checkBoxFingerprint.setChecked(fingerprint && Tools.isNotEmpty(password));
        SpannableString spannableString = new SpannableString(context.getString(R.string.fingerprintHint));
        // An empty URLSpan over the whole hint only gives it link styling; the real action is the
        // click listener at the end of this method, which opens the security settings.
        URLSpan urlSpan = new URLSpan("");
        spannableString.setSpan(urlSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewFingerprint.setText(spannableString, TextView.BufferType.SPANNABLE);

        Button buttonOk = layout.findViewById(R.id.buttonOk);
        Button buttonDeactivate = layout.findViewById(R.id.buttonDeactivate);
        Button buttonCancel = layout.findViewById(R.id.buttonCancel);

        buttonDeactivate.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        // The buttons come from the layout and are not dialog buttons, so the dialog never closes
        // itself; each path below calls dismiss explicitly, and only once its checks pass.
        dialog.show();

        buttonOk.setOnClickListener(v ->
        {
            // All three fields are hashed up front, even when hidden or empty; emptiness is then
            // always checked on the raw text, and matching only on the hashes.
            String oldPassword = Tools.shaHash(editTextOldPassword.getText().toString());
            String newPassword = Tools.shaHash(editTextNewPassword.getText().toString());
            String reenterPassword = Tools.shaHash(editTextReenterPassword.getText().toString());
            boolean checkBoxFingerprintChecked = checkBoxFingerprint.isChecked();

            // New-password checks run in order: empty field, then hash mismatch with the repeat
            // field, and only then save.
            if (mode == 0)
            {
                if (editTextNewPassword.getText().length() == 0)
                {
                    editTextNewPassword.requestFocus();
                    Toast.makeText(context, R.string.noNewPassword, Toast.LENGTH_LONG).show();
                }
                else if (!newPassword.equals(reenterPassword))
                {
                    editTextReenterPassword.requestFocus();
                    Toast.makeText(context, R.string.passwordDontMatch, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Storing the hash and queueing message 1 happen before the fingerprint flag
                    // is written, but the handler runs only after this listener returns, so
                    // initPreference already sees the new flag when it builds the summary.
                    Settings.setPasswordPreference(context, "boxtogopassword", newPassword);

                    handler.sendEmptyMessage(1);

                    dialog.dismiss();

                    Settings.setPreference(context, "fingerprint", checkBoxFingerprintChecked);
                }
            }
            else if (mode == 1)
            {
                // Check mode: an empty field only shows a toast; otherwise the dialog closes and
                // sends 1 when the hash matches the stored one, else 0.
                if (editTextOldPassword.getText().length() == 0)
                {
                    Toast.makeText(context, R.string.noPassword, Toast.LENGTH_LONG).show();
                    editTextOldPassword.requestFocus();
                }
                else
                {
                    dialog.dismiss();

                    handler.sendEmptyMessage(oldPassword.equals(password) ? 1 : 0);
                }
            }
            else if (mode == 2)
            {
                // Change mode checks in order: old password present (the message differs when only
                // the fingerprint box was toggled), old hash correct, new password present unless
                // the fingerprint flag changed, and repeat matching. Example: flag stored true,
                // user unchecks, types the correct old password and leaves the new one empty;
                // every check passes, so only the flag is saved and 0 is sent.
                if (checkBoxFingerprintChecked != fingerprint && editTextOldPassword.getText().length() == 0)
                {
                    Toast.makeText(context, R.string.noPassword, Toast.LENGTH_LONG).show();
                    editTextOldPassword.requestFocus();
                }
                else if (editTextOldPassword.getText().length() == 0)
                {
                    Toast.makeText(context, R.string.noOldPassword, Toast.LENGTH_LONG).show();
                    editTextOldPassword.requestFocus();
                }
                else if (!oldPassword.equals(password))
                {
                    Toast.makeText(context, R.string.wrongOldPassword, Toast.LENGTH_LONG).show();
                    editTextOldPassword.requestFocus();
                }
                else if (editTextNewPassword.getText().length() == 0 && checkBoxFingerprintChecked == fingerprint)
                {
                    Toast.makeText(context, R.string.noNewPassword, Toast.LENGTH_LONG).show();
                    editTextNewPassword.requestFocus();
                }
                else if (editTextNewPassword.getText().length() > 0 && !newPassword.equals(reenterPassword))
                {
                    Toast.makeText(context, R.string.passwordDontMatch, Toast.LENGTH_LONG).show();
                    editTextReenterPassword.requestFocus();
                }
                else
                {
                    // The stored hash is replaced only when a new password was typed; a
                    // fingerprint-only change keeps the old hash.
                    if (editTextNewPassword.getText().length() > 0)
                        Settings.setPasswordPreference(context, "boxtogopassword", newPassword);

                    Settings.setPreference(context, "fingerprint", checkBoxFingerprintChecked);
                    handler.sendEmptyMessage(editTextNewPassword.getText().length() > 0 ? 1 : 0);
                    dialog.dismiss();
                }
            }
        });

        // Same dialog as above, held in a second final variable for the cancel and hint listeners.
        final AlertDialog dismissDialog = dialog;
        buttonDeactivate.setOnClickListener(v ->
        {
            // Turning the password off still needs the correct old password; success clears the
            // stored hash to "", clears the fingerprint flag and reports 0.
            String oldPassword = Tools.shaHash(editTextOldPassword.getText().toString());

            if (editTextOldPassword.getText().length() == 0)
            {
                Toast.makeText(context, R.string.noPassword, Toast.LENGTH_LONG).show();
                editTextOldPassword.requestFocus();
            }
            else if (!oldPassword.equals(password))
            {
                Toast.makeText(context, R.string.wrongOldPassword, Toast.LENGTH_LONG).show();
                editTextOldPassword.requestFocus();
            }
            else
            {
                Settings.setPasswordPreference(context, "boxtogopassword", "");

                Settings.setPreference(context, "fingerprint", false);

                handler.sendEmptyMessage(0);

                dialog.dismiss();
            }
        });

        // Cancel also sends 0, so the shortcuts state and summary are refreshed even though
        // nothing changed.
        buttonCancel.setOnClickListener(v ->
        {
            handler.sendEmptyMessage(0);

            dismissDialog.dismiss();
        });

        // The hint opens the system security settings through the action string and closes the
        // dialog without sending a handler message.
        textViewFingerprint.setOnClickListener(v ->
        {
            Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
            context.startActivity(intent);
            dismissDialog.dismiss();
        });
    }

    /**
     * Offers three choices stored as the int checkcert: 0 for deactivated, 1 for self-signed with
     * a stored certificate fingerprint, and 2 for the option shown by
     * radioButtonCheckCertLetsEncrypt.
     */
    private void dialogCheckCert()
    {
        Log.d("CredentialPreferenceFragment.dialogCheckCert");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.checkCertTitle);

        View layout = LayoutInflater.from(context).inflate(R.layout.check_cert, null);
        final RadioButton radioButtonCheckCertDeactivated = layout.findViewById(R.id.radioButtonCheckCertDeactivated);
        final RadioButton radioButtonCheckCertSelfSigned = layout.findViewById(R.id.radioButtonCheckCertSelfSigned);
        final RadioButton radioButtonCheckCertLetsEncrypt = layout.findViewById(R.id.radioButtonCheckCertLetsEncrypt);

        builder.setView(layout);

        // Gespeicherten Wert von checkcert migrieren
        Settings.migrateCheckCert(context, boxId);

        final int checkCertOld = Settings.getIntPreference(context, boxId, "checkcert");
        Log.d("CredentialPreferenceFragment.dialogCheckCert: checkCertOld = " + checkCertOld);
        // Any stored value other than 1 or 2 preselects the deactivated option.
        if (checkCertOld == 1)
            radioButtonCheckCertSelfSigned.setChecked(true);
        else if (checkCertOld == 2)
            radioButtonCheckCertLetsEncrypt.setChecked(true);
        else
            radioButtonCheckCertDeactivated.setChecked(true);

        // Option 2 can be chosen only when BoxInfo reports at least sub-version "06.98" for this
        // box.
        radioButtonCheckCertLetsEncrypt.setEnabled(BoxInfo.hasMinSubVersion(context, boxId, "06.98"));

        // When self-signed is already stored, the button reads "refresh", because confirming that
        // option loads the certificate again.
        builder.setPositiveButton(checkCertOld == 1 ? R.string.refresh : R.string.ok, null);

        final AlertDialog dialog = builder.show();
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The dialog closes right away; options 2 and 0 are saved at once, while the self-signed
        // option saves nothing here and relies on loadCert's handler to store checkcert 1 once a
        // fingerprint arrives.
        button.setOnClickListener(v ->
        {
            dialog.dismiss();

            if (radioButtonCheckCertLetsEncrypt.isChecked())
            {
                Settings.setPreference(context, boxId, "checkcert", 2);
                findPreference("checkcert").setSummary(R.string.checkCertLetsEncrypt);
            }
            else if (radioButtonCheckCertDeactivated.isChecked())
            {
                Settings.setPreference(context, boxId, "checkcert", 0);
                findPreference("checkcert").setSummary(R.string.checkCertDeactivated);
            }
            else
            {
                boolean isConnectedToHomeNet = Connection.isConnectedToHomeNet(context, boxId);
                // The address (internal or external, as Connection picks) has its protocol removed
                // and rebuilt with addProtocol for 443. The port comes from the port preference,
                // and a non-numeric value such as "abc" falls back to 443.
                String baseUrl = Connection.addProtocol(Connection.removeProtocol(Connection.getInternalOrExternalBaseUrl(context, boxId)), 443);
                String portString = Settings.getPreference(context, boxId, "port", String.valueOf(443));
                final int port = Tools.isNumeric(portString) ? Integer.parseInt(portString) : 443;

                Log.d("CredentialPreferenceFragment.dialogCheckCert: baseUrl = " + baseUrl + ", port = " + port);

                // Wrapping loadCert in a Command lets it run directly or later from the confirm
                // dialog's Yes button through CommandWrapper.
                Command command = () -> loadCert(baseUrl, port);

                // In the home network the certificate loads at once; elsewhere a warning dialog
                // lets the user go on, cancel, or open the local Wi-Fi list instead.
                if (isConnectedToHomeNet)
                    command.execute();
                else
                {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.loadCertTitle)
                            .setMessage(R.string.loadCertWarning)
                            .setPositiveButton(R.string.yes, new CommandWrapper(command))
                            .setNegativeButton(R.string.cancel, null)
                            .setNeutralButton(R.string.localWifiTitleShort, (dialog1, which) -> dialogLocalWifi()).show();
                }
            }
        });

        RadioGroup radioGroup = layout.findViewById(R.id.radioGroupCheckCert);
        // Keeps the button label in step with the selection: "refresh" only while 1 is stored and
        // the self-signed option is selected, "ok" otherwise.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> button.setText(checkCertOld == 1 && i == radioButtonCheckCertSelfSigned.getId() ? R.string.refresh : R.string.ok));
    }

    /**
     * Shows a cancelable progress dialog, then reads the server certificate on a new thread;
     * Connection.readServerCertificates reports through handler, and any exception is sent to the
     * same handler by Tools.sendMessage.
     */
    private void loadCert(final String url, final int port)
    {
        Log.d("Settigns.loadCert: url = " + url + ", port = " + port);

        final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.loadCertTitle), context.getString(R.string.waitForLoadCert), true, true);

        final Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle data = msg.getData();
                // The box id is taken from the message rather than the field, so the fingerprint
                // is stored for the box the reader reported; Bundle.getInt gives 0 when the key is
                // missing.
                final int msgBoxId = data.getInt("boxid");
                final String certFingerprint = data.getString("certfingerprint");
                final String errorMessage = data.getString("errormessage");
                final String stackTrace = data.getString("stacktrace");
                final boolean letsEncryptEnabled = data.getBoolean("letsencryptenabled", false);
                Preference preference = findPreference("checkcert");

                Log.d("CredentialPreferenceFragment.loadCert.handler: boxId = " + msgBoxId + ", certFingerprint = " + certFingerprint + ", letsEncryptEnabled = " + letsEncryptEnabled);
                // Exceptions from dismissing the progress dialog are swallowed, so the result is
                // still handled if the dialog is already gone.
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e) {}
                // An error message wins over a fingerprint; a message with neither shows the
                // generic load error.
                if (Tools.isNotEmpty(errorMessage))
                    Tools.dialogError(context, "Settings.loadCertificate", R.string.loadCertTitle, context.getString(R.string.errorLoadingCert) + "\n\n" + errorMessage, stackTrace);
                else if (Tools.isNotEmpty(certFingerprint))
                {
                    // The fingerprint goes into the SettingsDatabase, checkcert becomes 1 and the
                    // summary shows the fingerprint, which finishes the self-signed choice from
                    // dialogCheckCert.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), msgBoxId, "certfingerprint", certFingerprint);
                    Settings.setPreference(context, msgBoxId, "checkcert", 1);
                    preference.setSummary(context.getString(R.string.checkCertSelfSignedFingerprint, certFingerprint));
                    Toast.makeText(context, R.string.successLoadingCert, Toast.LENGTH_LONG).show();
                }
                else
                    Tools.dialogError(context, "Settings.loadCertificate", R.string.loadCertTitle, R.string.errorLoadingCert);
            }
        };
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Connection.readServerCertificates(context, boxId, url, port, handler);
                }
                catch (Exception e)
                {
                    Log.w("Settings.dialogLoadCert", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    /**
     * Clears any previous session id first, so the test has to log in afresh. A worker thread
     * fills one Bundle with the results and sends it to the result handler, while stateHandler
     * shows progress text as it arrives.
     */
    private void dialogTest(final Preference preference)
    {
        Log.d("CredentialPreferenceFragment.dialogTest");

        // Alten Login-Versuch löschen
        Connection.resetSid(context, boxId);

        final String message = getString(R.string.waitForTest);
        final String testTitle = getString(R.string.testTitle);
        final ProgressDialog progressDialog = ProgressDialog.show(context, testTitle, message, true, true);

        // Reads the Bundle written by the worker thread at the end of this method: page, boxinfo,
        // errormessage and stacktrace.
        final Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle data = msg.getData();
                final String page = data.getString("page");
                final String boxInfoString = data.getString("boxinfo");
                final String errorMessage = data.getString("errormessage");
                final String stackTrace = data.getString("stacktrace");
                final BoxInfo boxInfo;

                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e) {}

                // The box info is parsed whenever present but written to the SettingsDatabase only
                // when it carries a non-empty name.
                if (boxInfoString != null && !boxInfoString.isEmpty())
                {
                    boxInfo = new BoxInfo(boxInfoString);
                    Log.d("CredentialPreferenceFragment.testHandler: boxInfo = " + boxInfo);
                    if (!boxInfo.getName().isEmpty())
                    {
                        Log.d("CredentialPreferenceFragment.testHandler: boxInfo.longName = " + boxInfo.getLongName());
                        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "boxinfo", boxInfoString);
                    }
                }
                else
                    boxInfo = null;

                // Basis-URL neu einlesen, speichern und anzeigen
                String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "baseurl", "");
                // The address is read back from the SettingsDatabase and copied to Settings and
                // the preference, so the screen shows what the database holds after the test and
                // not the value it had before.
                Settings.setPreference(context, boxId, "baseurl", baseUrl);
                Log.d("CredentialPreferenceFragment.testHandler: baseUrl = " + baseUrl);
                EditTextPreference editTextPreference = (EditTextPreference)findPreference("baseurl");
                if (editTextPreference != null)
                {
                    editTextPreference.setSummary(baseUrl);
                    editTextPreference.setText(baseUrl);
                }

                // The outcome is chosen in this order: firmware older than
                // BoxSupport.MIN_SUB_VERSION fails even if a page was read, then a page means
                // success, then an error message, else a generic failure.
                if (boxInfo != null && Tools.isNotEmpty(boxInfo.getSubVersion()) && !boxInfo.hasMinSubVersion(BoxSupport.MIN_SUB_VERSION))
                {
                    String myErrorMessage = getString(R.string.testFailed) + "\n\n" + getString(R.string.firmwareTooOld, boxInfo.getVersion(), boxInfo.getModel(), BoxSupport.MIN_SUB_VERSION);
                    Tools.dialogError(context, "Settings.dialogTest.firmwareTooOld", R.string.testTitle, myErrorMessage);
                }
                else if (Tools.isNotEmpty(page))
                {
                    String testSuccessInfo;
                    if (boxInfo != null && Tools.isNotEmpty(boxInfo.getName()))
                    {
                        // On success the box's long name becomes the test summary, and a note is
                        // added when the model is missing from BoxSupport.SUPPORTED_MODELS.
                        testSuccessInfo = getString(R.string.testSuccess, boxInfo.getLongName());
                        preference.setSummary(boxInfo.getLongName());

                        // Test auf unterstützte Modelle
                        if (Tools.isNotEmpty(boxInfo.getModel()) && !boxInfo.isInModelList(BoxSupport.SUPPORTED_MODELS))
                            testSuccessInfo += "\n\n" + getString(R.string.modelNotSupported, boxInfo.getModel());
                    }
                    else
                        testSuccessInfo = getString(R.string.testSuccess, getString(R.string.unknown));

                    Tools.dialogInfo(context, R.string.testTitle, testSuccessInfo);
                }
                else if (Tools.isNotEmpty(errorMessage))
                {
                    String myErrorMessage = getString(R.string.testFailed) + "\n\n" + errorMessage;
                    // Failure dialogs here pass boxId along with the error text and stack trace.
                    Tools.dialogError(context, boxId, "Settings.dialogTest", getString(R.string.testTitle), myErrorMessage, stackTrace);
                }
                else
                    Tools.dialogError(context, boxId, "Settings.dialogTest", R.string.testTitle, R.string.testFailed);
            }
        };

        // Appends each reported state under the waiting text; exceptions from a closed progress
        // dialog are ignored.
        final Handler stateHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle data = msg.getData();
                final String state = data.getString("state");

                try
                {
                    progressDialog.setMessage(message + "\n\n" + state);
                }
                catch (Exception e) {}
            }
        };

        new Thread()
        {
            @Override
            public void run()
            {
                // One Message is always sent at the end, success or not, so the result handler
                // always runs and always closes the progress dialog.
                Message msg = new Message();
                Bundle data = new Bundle();

                try
                {
                    // setStateHandler returns the same connection, so progress reports from it
                    // reach stateHandler during every call below.
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.testTitle).setStateHandler(stateHandler);

                    String boxInfoString = connection.readBoxInfo();

                    Log.d("CredentialPreferenceFragment.dialogTest.boxInfo: boxInfo = " + boxInfoString);
                    data.putString("boxinfo", boxInfoString);

                    InputStream inputStream;

                    // A page is read only when box info came back; firmware from "05.27" on loads
                    // the start page with the session id, older firmware the "rulall" page. With
                    // empty box info and no exception, no page is set and the handler reports a
                    // generic failure.
                    if (Tools.isNotEmpty(boxInfoString))
                    {
                        BoxInfo boxInfo = new BoxInfo(boxInfoString);

                        // Ab Firmware 5.27 wird die Startseite gelesen, davor die Seite "rulall"
                        if (boxInfo.hasMinSubVersion("05.27"))
                            inputStream = connection.getWithSid("/", "");
                        else
                            inputStream = connection.readPage("rulall", "fon");
                        // The page is stored as a UTF-8 decoded string; the handler only checks
                        // that it is non-empty.
                        data.putString("page", Tools.convertStreamToString(context, inputStream, "UTF-8"));
                    }

                    // Fehler beim Lesen der Telefoniegeräte werden nur protokolliert
                    try
                    {
                        // The phone device map is saved only when non-empty; this runs even when
                        // no box info was read.
                        SortedMap<String, String> phonedevices = connection.readPhonedevices();
                        if (phonedevices != null && !phonedevices.isEmpty())
                            SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), boxId, "phonedevices", phonedevices);
                    }
                    catch (Exception e1)
                    {
                        Log.w("Settings.dialogTest.readPhonedevices", e1);
                        // A BoxToGoException whose id marks an invalid remote or home-network
                        // password is rethrown to the outer catch, so a wrong password fails the
                        // test instead of being only logged.
                        if (e1 instanceof BoxToGoException)
                        {
                            BoxToGoException boxToGoException = (BoxToGoException)e1;
                            String errorId = boxToGoException.getErrorId();
                            // Hier muss eine Exception ausgelöst werden, falls ein falsches Passwort eingegeben wurde
                            if ("Connection.readSid.invalidPasswordRemote".equals(errorId) || "Connection.readSid.invalidPasswordHomenet".equals(errorId))
                                throw e1;
                        }
                    }
                }
                catch (Exception e)
                {
                    String errorMessage = e.getMessage();
                    Log.w("Settings.dialogTest", e);

                    // Lowercasing with Locale.ENGLISH keeps the "unauthorized" match from
                    // depending on the device language; a hint text is then added to the message.
                    if (errorMessage != null && errorMessage.toLowerCase(Locale.ENGLISH).contains("unauthorized"))
                        errorMessage += "\n\n" + getString(R.string.errorUnauthorized);
                    data.putString("errormessage", errorMessage);
                    data.putString("stacktrace", Tools.stackTraceToString(e));
                }

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Opened when the VPN detection box is switched on; the change itself was refused by
     * onBooleanPreferenceChange, so nothing changes unless the user taps Activate.
     */
    private void dialogVpnDetection(final CheckBoxPreference checkBoxPreference)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.vpnDetectionTitle);
        builder.setMessage(R.string.vpnDetectionHint);
        // CheckBoxPreference.setChecked stores the value without calling the change listener
        // again, so this dialog does not reopen.
        builder.setPositiveButton(R.string.activate, (dialogInterface, i) -> checkBoxPreference.setChecked(true));
        // Info opens the web help for this preference under the fixed header "header_credentials".
        builder.setNeutralButton(R.string.info, (dialogInterface, i) ->
            Settings.dialogWebHelp(context, checkBoxPreference.getTitle().toString(), "header_credentials", checkBoxPreference.getKey()));
        builder.show();
    }

    /**
     * Explains why location is needed before asking for it. Next asks for fine location first, and
     * on API 29 and later background location as a second step; App info opens this app's system
     * details page instead.
     */
    private void dialogLocationPermission()
    {
        Log.d("CredentialPreferenceFragment.dialogBackgroundLocation");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.backgroundLocationTitle);
        builder.setMessage(R.string.localWifiBackgroundLocationPermisionMessage);
        builder.setIcon(Settings.drawableResId(context, R.drawable.ic_action_location));
        builder.setPositiveButton(R.string.next, (dialog, which) ->
        {
            final boolean fineLocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            Log.d("CredentialPreferenceFragment.dialogBackgroundLocation: fineLocationPermissionGranted = " + fineLocationPermissionGranted);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (fineLocationPermissionGranted)
                    requestBackgroundLocation();
                else
                    requestFineLocation();
            }
            else
                requestFineLocation();
        });
        builder.setNegativeButton(R.string.appInfo, (dialog, which) ->
        {
            Intent appIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            appIntent.setData(Uri.parse("package:" + context.getPackageName()));
            startActivity(appIntent);
        });
        builder.show();
    }

    /**
     * The local Wi-Fi dialog opens only when background location is granted; a refusal ends the
     * flow with nothing shown.
     */
    private void requestBackgroundLocation()
    {
        permissionResultHelper.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION, isGranted->
        {
            if (isGranted)
                dialogLocalWifi();
        });
    }

    /**
     * On API 29 and later the next step depends on whether background location is already held: if
     * so the Wi-Fi dialog opens, if not it is requested next. Below API 29 the Wi-Fi dialog opens
     * once the request returns.
     */
    private void requestFineLocation()
    {
        permissionResultHelper.launch(Manifest.permission.ACCESS_FINE_LOCATION, isGranted->
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                final boolean backgroundlocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                Log.d("CredentialPreferenceFragment.requestFineLocation: backgroundlocationPermissionGranted = " + backgroundlocationPermissionGranted);

                if (backgroundlocationPermissionGranted)
                    dialogLocalWifi();
                else
                    requestBackgroundLocation();
            }
            else
                dialogLocalWifi();
        });
    }

    /**
     * Adds one row only when both SSID and BSSID are non-empty, formatted "ssid\nbssid" plus "\n"
     * and the connected label when current. The dismiss listener in dialogLocalWifi splits rows on
     * "\n" to read the SSID and BSSID back, so this layout must stay as it is.
     */
    private void addLocalWifi(ArrayAdapter adapter, String localSsid, String localBssid, boolean connected)
    {
        if (Tools.isNotEmpty(localSsid) && Tools.isNotEmpty(localBssid))
        {
            localSsid = Tools.unQuote(localSsid, "\"");

            SpannableStringBuilder b;
            b = new SpannableStringBuilder(localSsid + "\n" + localBssid + (connected ? "\n" + getString(R.string.connected) : ""));
            // The smaller size covers everything after the first newline; for SSID "Home" the span
            // runs from index 5 to the end, leaving only the network name at full size.
            b.setSpan(new RelativeSizeSpan(0.75f), localSsid.length() + 1, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            adapter.add(b);
        }
    }

    private void dialogLocalWifi()
    {
        Log.d("CredentialPreferenceFragment.dialogLocalWifi");

        // The current SSID and BSSID can come back empty, for example without location access,
        // which the second branch below handles.
        final String ssid = Tools.unQuote(Tools.getWiFiSsid(context), "\"");
        final String bssid = Tools.getWiFiBssid(context);
        // The stored lists are parallel by index: SSIDs are split on ", " and BSSIDs on ",",
        // matching how the dismiss listener joins them.
        List<String> localWifiSsidList = Tools.explode(Settings.getPreference(context, boxId, "localwifissid", ""), ", ");
        final List<String> localWifiBssidList = Tools.explode(Settings.getPreference(context, boxId, "localwifibssid", ""), ",");

        Log.d("CredentialPreferenceFragment.dialogLocalWifi: ssid = " + ssid);
        Log.d("CredentialPreferenceFragment.dialogLocalWifi: bssid = " + bssid);

        // Three cases: no Wi-Fi and nothing stored shows a hint with a Wi-Fi settings link;
        // connected but SSID or BSSID unreadable shows a location or version-specific hint;
        // otherwise the list dialog opens, even without Wi-Fi, so stored entries can still be
        // removed.
        if (!NetworkUtils.isWiFiConnected(context) && localWifiBssidList.isEmpty())
        {
            Tools.dialogInfo(context, getString(R.string.localWifiTitle), getString(R.string.localWifiError), getString(R.string.wiFiSettings),
                    new Intent("android.settings.WIFI_SETTINGS"), null);
        }
        else if ((Tools.isEmpty(ssid) || Tools.isEmpty(bssid)) && NetworkUtils.isWiFiConnected(context))
        {
            // From API 27, disabled location services are reported first; otherwise the message
            // depends on the version range: 29 and up, 27 to 28, or older.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !Tools.isLocationEnabled(context))
                Tools.dialogInfo(context, getString(R.string.localWifiTitle), getString(R.string.localWifiErrorNoLocation), getString(R.string.locationSettings),
                        new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), null);
            else
                Tools.dialogInfo(context, R.string.localWifiTitle, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.localWifiErrorEmptyFrom29 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? R.string.localWifiErrorEmptyFrom27 : R.string.localWifiErrorEmpty);
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.localWifiTitle);
            View layout = LayoutInflater.from(context).inflate(R.layout.local_wifi, null);
            builder.setView(layout);

            TextView textViewMessage = layout.findViewById(R.id.textViewMessage);
            String message = getString(R.string.localWifiQuestion, ssid);
            SpannableStringBuilder mb = new SpannableStringBuilder(message);
            // Bolds the first place the SSID appears in the question text, running one character
            // past its end.
            mb.setSpan(new StyleSpan(Typeface.BOLD), message.indexOf(ssid), message.indexOf(ssid) + ssid.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewMessage.setText(mb);

            final Button buttonAdd = layout.findViewById(R.id.buttonAdd);
            final Button buttonRemove = layout.findViewById(R.id.buttonRemove);
            buttonRemove.setEnabled(false);
            // Remove and Close appear only when entries are stored; Remove stays disabled until a
            // row is tapped.
            buttonRemove.setVisibility(localWifiBssidList.isEmpty() ? View.GONE : View.VISIBLE);
            final Button buttonClose = layout.findViewById(R.id.buttonClose);
            buttonClose.setVisibility(buttonRemove.getVisibility());

            final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.checked_textview, new ArrayList<>());

            if (!localWifiBssidList.isEmpty())
            {
                // Each stored SSID is paired with the BSSID at the same index, and the row whose
                // BSSID equals the current one is marked as connected.
                for (int i = 0; i < localWifiSsidList.size(); i++)
                    addLocalWifi(adapter, localWifiSsidList.get(i), localWifiBssidList.get(i), localWifiBssidList.get(i).equals(bssid));
            }

            final ListView listView = layout.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setVisibility(localWifiBssidList.isEmpty() ? View.GONE : View.VISIBLE);
            listView.setOnItemClickListener((adapterView, view, i, l) ->
                    buttonRemove.setEnabled(true));

            // The question and Add button show only when the current BSSID is known and not yet in
            // the list.
            textViewMessage.setVisibility(!localWifiBssidList.contains(bssid) && !Tools.isEmpty(bssid) ? View.VISIBLE : View.GONE);
            buttonAdd.setVisibility(textViewMessage.getVisibility());

            final AlertDialog dialog = builder.show();

            buttonAdd.setOnClickListener(v ->
            {
                // Add disables itself so the current network can be added only once; when that
                // makes it the first entry, the dialog closes at once and the dismiss listener
                // saves it.
                buttonAdd.setEnabled(false);

                addLocalWifi(adapter, ssid, bssid, true);

                if (adapter.getCount() == 1)
                    dialog.dismiss();
            });

            buttonRemove.setOnClickListener(v ->
            {
                // Removes the checked row, clears the selection and disables Remove again;
                // removing the last entry closes the dialog so the now empty lists are saved.
                adapter.remove(adapter.getItem(listView.getCheckedItemPosition()));
                listView.setItemChecked(-1, true);
                buttonRemove.setEnabled(false);

                if (adapter.isEmpty())
                    dialog.dismiss();
            });

            buttonClose.setOnClickListener(v ->
                    dialog.dismiss());

            // Every way of closing the dialog saves here by rebuilding both lists from the rows in
            // order. Example: rows "Home\naa" and "Work\nbb" store localwifissid "Home, Work" and
            // localwifibssid "aa,bb,", and the summary falls back to its default text when the
            // list is empty.
            dialog.setOnDismissListener(dialog1 ->
            {
                StringBuilder localWifiSsidStrings = new StringBuilder();
                StringBuilder localWifiBssidStrings = new StringBuilder();

                for (int i = 0; i < adapter.getCount(); i++)
                {
                    String adapterSsid = Tools.explodeToStringArray(((CharSequence)adapter.getItem(i)).toString(), "\n")[0];
                    String adaperBssid = Tools.explodeToStringArray(((CharSequence)adapter.getItem(i)).toString(), "\n")[1];
                    Log.d("CredentialPreferenceFragment.dialogLocalWifi.onDismiss: ssid = \"" + adapterSsid + "\", bssid = \"" + adaperBssid + "\"");

                    localWifiSsidStrings.append(adapterSsid);
                    if (i < adapter.getCount() - 1)
                        localWifiSsidStrings.append(", ");

                    localWifiBssidStrings.append(adaperBssid);
                    localWifiBssidStrings.append(",");
                }
                Log.d("CredentialPreferenceFragment.dialogLocalWifi.onDismiss: localWifiSsid = " + localWifiSsidStrings);
                Log.d("CredentialPreferenceFragment.dialogLocalWifi.onDismiss: localWifiBssid = " + localWifiBssidStrings);

                Settings.setPreference(context, boxId, "localwifissid", localWifiSsidStrings.toString());
                Settings.setPreference(context, boxId, "localwifibssid", localWifiBssidStrings.toString());
                findPreference("localwifi").setSummary(Tools.isEmpty(localWifiSsidStrings) ? getString(R.string.localWifiSummary) :
                        localWifiSsidStrings.toString());
            });
        }
    }

    /**
     * Returns onPreferenceChange, which is set to false wherever this method has already stored
     * the value itself and fixed up the preference.
     */
    @Override
    protected boolean onStringPreferenceChange(Preference preference, String oldValue, String newValue, boolean finalOnPreferenceChange)
    {
        String key = preference.getKey();
        boolean onPreferenceChange = true;

        // The external address is trimmed first and becomes read-only while dyndns is on; in that
        // case it is only written to the database below.
        if (key.equals("baseurl") && newValue != null)
        {
            newValue = newValue.trim();

            EditTextPreference editTextPreference = (EditTextPreference)preference;

            boolean dyndns = Settings.getPreference(context, boxId, "dyndns", false);
            editTextPreference.setEnabled(!dyndns);
            if (!dyndns)
            {
                // The port starts as the stored port preference, or 443 when that is not numeric,
                // and may be changed by the address typed below.
                String portString = Settings.getPreference(context, boxId, "port", String.valueOf(443));
                int port = Tools.isNumeric(portString) ? Integer.parseInt(portString) : 443;

                if (Tools.isNotEmpty(newValue))
                {
                    String newCleanValue = newValue;
                    if (newCleanValue.endsWith("/"))
                        newCleanValue = newCleanValue.substring(0, newCleanValue.length() - 1);

                    int portNew = Tools.matchInt(newCleanValue, ":(\\d+)$", -1);
                    if (portNew > 0)
                    {
                        // An den String wurde eine Portnummer angehängt
                        port = portNew;
                        newCleanValue = newCleanValue.substring(0, newCleanValue.lastIndexOf(":"));
                        // Abschließende Doppelpunkte entfernen
                        while (newCleanValue.endsWith(":"))
                            newCleanValue = newCleanValue.substring(0, newCleanValue.length() - ":".length());
                    }
                    else if (newCleanValue.toLowerCase(Locale.ENGLISH).endsWith("fritz.box") && !newCleanValue.startsWith("https://"))
                        port = 80;
                    else if (newCleanValue.toLowerCase(Locale.ENGLISH).startsWith("https://") && port == 80)
                        port = 443;
                    // The cleaned host and the chosen port are combined by addProtocol, then
                    // stored in Settings, the preference text, the summary and the
                    // SettingsDatabase together.
                    newValue = Connection.addProtocol(newCleanValue, port);

                    Settings.setPreference(context, boxId, key, newValue);
                    editTextPreference.setSummary(newValue);
                    editTextPreference.setText(newValue);
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, key, newValue);
                    onPreferenceChange = false;
                }

                // Port-Einstellung anpassen
                EditTextPreference editTextPreferencePort = (EditTextPreference)findPreference("port");
                // The port preference is shown with the result even when the address was empty and
                // the stored port was kept.
                editTextPreferencePort.setText(String.valueOf(port));
                editTextPreferencePort.setSummary(String.valueOf(port));

                // Wenn bei der internen Adresse HTTPS verwendet wird, ist es egal, ob der externe Port HTTP oder HTTPS ist.
                // In diesem Fall kann man also entscheiden, ob ein Zertifikat genutzt werden soll.
                String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);
                findPreference("checkcert").setEnabled(port != 80 || (Tools.isNotEmpty(localBaseUrl) && localBaseUrl.startsWith("https://")));
            }
            // When dyndns is on or the address is empty, the value is written to the database here
            // and true is returned.
            if (onPreferenceChange)
                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, key, newValue);
        }

        if (key.equals("port"))
        {
            String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);

            final EditTextPreference editTextPreference = (EditTextPreference)findPreference(key);
            // A non-numeric entry falls back to the previous value, then to 443; for example "abc"
            // with old value "8080" keeps 8080.
            int port = Tools.isNumeric(newValue) ? Integer.parseInt(newValue) : Tools.isNumeric(oldValue) ? Integer.parseInt(oldValue) : 443;

            editTextPreference.setText(String.valueOf(port));
            editTextPreference.setSummary(String.valueOf(port));
            Settings.setPreference(context, boxId, key, String.valueOf(port));

            // The stored external address is passed through addProtocol with the new port and
            // saved again, so the address and the port preference agree.
            String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "baseurl", "");
            if (Tools.isNotEmpty(baseUrl))
            {
                baseUrl = Connection.addProtocol(baseUrl, port);
                EditTextPreference editTextPreferenceBaseUrl = (EditTextPreference)findPreference("baseurl");
                editTextPreferenceBaseUrl.setSummary(baseUrl);
                editTextPreferenceBaseUrl.setText(baseUrl);
                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", baseUrl);
            }

            // Wenn bei der internen Adresse HTTPS verwendet wird, ist es egal, ob der externe Port HTTP oder HTTPS ist.
            // In diesem Fall kann man also entscheiden, ob ein Zertifikat genutzt werden soll.
            findPreference("checkcert").setEnabled(port != 80 || (Tools.isNotEmpty(localBaseUrl) && localBaseUrl.startsWith("https://")));

            // The port was already stored above, so false is returned.
            onPreferenceChange = false;
        }

        if (key.equals("localbaseurl") && Tools.isNotEmpty(newValue))
        {
            String newCleanValue = newValue;
            if (!newCleanValue.toLowerCase(Locale.ENGLISH).startsWith("http://") && !newCleanValue.toLowerCase(Locale.ENGLISH).startsWith("https://"))
                newCleanValue = Connection.addProtocol(newCleanValue, 80);
            if (newCleanValue.endsWith("/"))
                newCleanValue = newCleanValue.substring(0, newCleanValue.length() - 1);

            int portNew = Tools.matchInt(newCleanValue, ":(\\d+)$", -1);
            if (portNew > 0)
            {
                // An den String wurde eine Portnummer angehängt
                newCleanValue = newCleanValue.substring(0, newCleanValue.lastIndexOf(":"));
                // Abschließende Doppelpunkte entfernen
                while (newCleanValue.endsWith(":"))
                    newCleanValue = newCleanValue.substring(0, newCleanValue.length() - ":".length());
            }
            newValue = newCleanValue;

            // The cleaned value is stored in Settings only, not in the SettingsDatabase, and shown
            // as both text and summary.
            Settings.setPreference(context, boxId, key, newCleanValue);
            EditTextPreference editTextPreference = (EditTextPreference)preference;
            editTextPreference.setSummary(newValue);
            editTextPreference.setText(newValue);

            onPreferenceChange = false;
        }

        return onPreferenceChange;
    }

    /**
     * Edits the per-box remote username and password in one dialog; both fields use the same
     * allowed-character filter as the password preference.
     */
    private void dialogRemote(final Preference preference)
    {
        Log.d("CredentialPreferenceFragment.dialogRemote: boxId = " + boxId);

        final String username = Settings.getPreference(context, boxId, "remoteusername", "");
        final String password = Settings.getPasswordPreference(context, boxId, "remotepassword", "");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View layout = LayoutInflater.from(context).inflate(R.layout.remote_dialog, null);

        InputFilter asciiFilter = (source, start, end, dest, dstart, dend) ->
        {
            for (int i = start; i < end; ++i)
                if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df"
                        .contains(String.valueOf(source.charAt(i))))
                    return "";
            return null;
        };

        final EditText editTextPassword = layout.findViewById(R.id.editTextRemotePassword);
        editTextPassword.setText(password);
        editTextPassword.setFilters(new InputFilter[] {asciiFilter});
        final EditText editTextUsername = layout.findViewById(R.id.editTextRemoteUsername);
        editTextUsername.setText(username);
        editTextUsername.setSingleLine();
        // The visible-password variant with no suggestions stops the keyboard from offering or
        // learning the username.
        editTextUsername.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextUsername.setFilters(new InputFilter[] {asciiFilter});

        final CheckBox checkBox = layout.findViewById(R.id.checkBoxPassword);
        // The show-password box is enabled only when the field starts empty, so a stored password
        // can be revealed only after the field has been cleared and typed again.
        checkBox.setEnabled(editTextPassword.getText().length() == 0);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Switching the transformation method can move the cursor, so its earlier position is
            // put back afterwards.
            int posOld = editTextPassword.getSelectionStart();
            if (isChecked)
                editTextPassword.setTransformationMethod(null);
            else
                editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
            editTextPassword.setSelection(posOld);
        });

        editTextPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing the field enables the show-password box; refilling it does not disable
                // the box again.
                if (s.length() == 0)
                    checkBox.setEnabled(true);
            }
        });

        builder.setView(layout);
        builder.setTitle(R.string.remoteAccess);
        // OK saves both fields and shows the username as the summary; Cancel leaves the stored
        // values untouched.
        builder.setPositiveButton(R.string.ok, (dialog, which) ->
        {
            Settings.setPreference(context, boxId, "remoteusername", editTextUsername.getText().toString());
            Settings.setPasswordPreference(context, boxId, "remotepassword", editTextPassword.getText().toString());
            preference.setSummary(editTextUsername.getText());
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected boolean onBooleanPreferenceChange(final Preference preference, boolean oldValue, boolean newValue, boolean finalOnPreferenceChange)
    {
        String key = preference.getKey();

        Log.d("CredentialPreferenceFragment.onBooleanPreferenceChange: key = " + key + ", oldValue = " + oldValue + ", newValue = " + newValue);

        // Only switching VPN detection from off to on is stopped for confirmation; returning false
        // keeps the box unchecked until the dialog's Activate sets it, while switching off goes to
        // the base class.
        final boolean vpnDetectionActivatedByUser = key.equals("vpndetection") && !oldValue && newValue;

        if (vpnDetectionActivatedByUser)
        {
            dialogVpnDetection((CheckBoxPreference)preference);
            return false;
        }

        return super.onBooleanPreferenceChange(preference, oldValue, newValue, finalOnPreferenceChange);
    }

    @Override
    protected void initPreference(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        // Builds each summary from stored state rather than from newValue, then lets the base
        // class finish the preference.
        if (key.equals("remote"))
        {
            String username = Settings.getPreference(context, boxId, "remoteusername", "");
            if (Tools.isNotEmpty(username))
                preference.setSummary(username);
        }
        else if (key.equals("localwifi"))
        {
            // Shows the stored SSID list, or the default summary when none is stored.
            String ssid = Settings.getPreference(context, boxId, "localwifissid", "");
            preference.setSummary(Tools.isEmpty(ssid) ? getString(R.string.localWifiSummary) : ssid);
        }
        else if (key.equals("test"))
        {
            // Shows the box's stored long name once a test has saved box info, otherwise the
            // default test text.
            String longName = BoxInfo.getLongName(context, boxId);
            preference.setSummary(Tools.isNotEmpty(longName) ? longName : getString(R.string.testSummary));
        }
        else if (key.equals("boxtogopassword"))
        {
            boolean activated = BoxToGoPassword.isActivated(context);
            boolean fingerprint = Settings.getPreference(context, "fingerprint", false);

            // Three summaries: password with fingerprint, password only, or the default text when
            // no password is set.
            preference.setSummary(getString(activated && fingerprint ? R.string.boxToGoPasswordActivatedWithFingerprint :
                    activated ? R.string.boxToGoPasswordActivated : R.string.boxtogoPasswordSummaryAll));
        }
        else if (key.equals("checkcert"))
        {
            // The fingerprint falls back to the "empty" string resource, and migrateCheckCert runs
            // before checkcert is read, as in dialogCheckCert, so the summary matches what that
            // dialog will preselect.
            final String certFingerprint = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "certfingerprint", getString(R.string.empty));
            Settings.migrateCheckCert(context, boxId);
            final int checkCert = Settings.getIntPreference(context, boxId, key);
            Log.d("CredentialPreferenceFragment.initPreference: checkCert = " + checkCert);
            preference.setSummary(checkCert == 1 ? getString(R.string.checkCertSelfSignedFingerprint, certFingerprint) :
                    checkCert == 2 ? getString(R.string.checkCertLetsEncrypt) :
                    getString(R.string.checkCertDeactivated));
        }

        super.initPreference(preference, newValue);
    }
}
