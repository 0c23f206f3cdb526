/*
 * Shows a QR code for joining one of a box's WLANs (2.4 GHz, 5 GHz or guest) and lets the user
 * share that code as a PNG. The box id comes from the "boxid" intent extra, and both refreshView
 * and onClick query the WLAN and guest states for it from MiscDatabase. Selecting a radio button
 * builds a WIFI: payload from the SSID, security type and key, then renders it through QrCode into
 * the image view. share() reads the bitmap back from that view, so it depends on onClick having
 * drawn a code first. lastId carries the selection across layout rebuilds on configuration
 * changes.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.qrcode.QrCode;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class QrCodeDialog extends BoxToGoActivity implements View.OnClickListener {
    private final Context context = this;

    private RadioButton radioButtonWlan24;
    private RadioButton radioButtonWlan5;
    private RadioButton radioButtonWlanGuest;

    /**
     * View id of the radio button chosen last; 0 means nothing chosen yet, which lets refreshView
     * fall back to the first enabled button.
     */
    private long lastId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Settings.refreshDialogThemeAndLanguage(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        refreshView();
    } // onCreate


    private void refreshView() {
        Intent intent = getIntent();
        int boxId = intent.getIntExtra("boxid", 0);
        Log.d("QrCodeDialog.onCreate: boxId = " + boxId);

        final MiscDatabase miscDatabase = MiscDatabase.getInstance();
        final WlanState wlanState = miscDatabase.queryWLan(context.getContentResolver(), boxId);
        final WlanGuestState wlanGuestState = miscDatabase.queryWLanGuest(context.getContentResolver(), boxId);

        Log.d("QrCodeDialog.onCreate: wlanState = " + wlanState);
        Log.d("QrCodeDialog.onCreate: wlanGuestState = " + wlanGuestState);

        setTitle(R.string.qrCodeTitle);

        radioButtonWlan24 = (RadioButton) findViewById(R.id.radioButtonWlan24);
        radioButtonWlan5 = (RadioButton) findViewById(R.id.radioButtonWlan5);
        radioButtonWlanGuest = (RadioButton) findViewById(R.id.radioButtonWlanGuest);

        // Each button is enabled only when its flag equals 1, and a null state disables it. This
        // keeps onClick from ever dereferencing a null state.
        radioButtonWlan24.setEnabled(wlanState != null && wlanState.getState24() == 1);
        radioButtonWlan5.setEnabled(wlanState != null && wlanState.getState5() == 1);
        radioButtonWlanGuest.setEnabled(wlanGuestState != null && wlanGuestState.getActivateGuestAccess() == 1);

        radioButtonWlan24.setOnClickListener(this);
        radioButtonWlan5.setOnClickListener(this);
        radioButtonWlanGuest.setOnClickListener(this);

        // Choose a RadioButton
        if (radioButtonWlan24.isEnabled() && (lastId == 0 || lastId == radioButtonWlan24.getId())) {
            // setChecked does not fire the OnClickListener, so onClick is called directly to draw
            // the code. Buttons are tried in order 2.4, 5, guest. With lastId 0 the first enabled
            // one wins. After a rotation with lastId set to the 5 GHz id, the 2.4 button is
            // skipped and 5 GHz is restored. If the remembered button is now disabled, no button
            // is checked and no code is drawn.
            radioButtonWlan24.setChecked(true);
            onClick(radioButtonWlan24);
        } else if (radioButtonWlan5.isEnabled() && (lastId == 0 || lastId == radioButtonWlan5.getId())) {
            radioButtonWlan5.setChecked(true);
            onClick(radioButtonWlan5);
        } else if (radioButtonWlanGuest.isEnabled() && (lastId == 0 || lastId == radioButtonWlanGuest.getId())) {
            radioButtonWlanGuest.setChecked(true);
            onClick(radioButtonWlanGuest);
        }


        Button buttonShare = (Button) findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(view -> share());

    } // refreshView

    private void share() {
        Drawable drawable = ((ImageView) findViewById(R.id.imageView)).getDrawable();
        // This is the bitmap that qrCode placed in the image view.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        TextView textViewSsid = (TextView) findViewById(R.id.textViewSsid);

        // The guest title is used whenever neither the 2.4 nor the 5 GHz button is checked.
        String subject = radioButtonWlan24.isChecked() ? getString(R.string.wlanTitle24) : radioButtonWlan5.isChecked() ? getString(R.string.wlanTitle5) : getString(R.string.wlanGuestTitle);

        try {
            // The file name is fixed, so each share overwrites the previous image.
            File filesDir = Tools.appFilename(context, "qrcode.png");
            OutputStream outputStream = new FileOutputStream(filesDir);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            filesDir.setReadable(true, false);

            // The FileProvider content URI together with FLAG_GRANT_READ_URI_PERMISSION lets the
            // chosen receiving app read the file.
            Uri uri = FileProvider.getUriForFile(this, Main.AUTHORITY_FILE, filesDir);
            Intent intent = new ShareCompat.IntentBuilder(this)
                    .setType("image/png")
                    .setStream(uri)
                    .setSubject(subject)
                    .setText(textViewSsid.getText())
                    .getIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            // Any failure while writing or sharing is logged and shown in an info dialog instead
            // of crashing.
            Log.w("QrCodeDialog.share", e);
            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }
    }


    /**
     * Backslash-escapes the characters that are special in the WIFI: format, so "a;b" becomes
     * "a\;b". A null value is returned unchanged, and String.format then prints it as "null".
     */
    private static String escapeWifi(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == ';' || c == ',' || c == '"' || c == ':') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }


    private void qrCode(String ssid, String password, String securityName) {
        try {
            // Example: SSID "Home", type WPA and key "x:y" give "WIFI:S:Home;T:WPA;P:x\:y;;".
            String text = String.format("WIFI:S:%s;T:%s;P:%s;;", escapeWifi(ssid), securityName, escapeWifi(password));
            QrCode qrCode = QrCode.encodeText(text, QrCode.Ecc.LOW);
            Bitmap bitmap = qrCode.toImage(10, 4);
            ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);

            // The share button is enabled only after a bitmap is in place. An encoding error skips
            // this step and shows an error dialog instead.
            findViewById(R.id.buttonShare).setEnabled(true);
        } catch (Exception e) {
            Log.w("QrCodeDialog.qrCode", e);
            Tools.dialogError(context, "QrCodeDialog.qrCode", getString(R.string.qrCodeTitle), e.getMessage(), Tools.stackTraceToString(e));
        }
    }


    @Override
    public void onClick(View view) {
        Log.d("QrCodeDialog.onClick");

        Intent intent = getIntent();
        int id = intent.getIntExtra("boxid", 0);

        final MiscDatabase miscDatabase = MiscDatabase.getInstance();
        final WlanState wlanState = miscDatabase.queryWLan(context.getContentResolver(), id);
        final WlanGuestState wlanGuestState = miscDatabase.queryWLanGuest(context.getContentResolver(), id);

        String ssid;
        int wlanSecurity;
        // The id is stored before anything else, so refreshView can restore this choice after the
        // layout is rebuilt.
        lastId = view.getId();

        // The 2.4 and 5 GHz buttons read wlanState. Any other view id is treated as the guest
        // network.
        if (lastId == R.id.radioButtonWlan24) {
            ssid = wlanState.getSsid24();
        } else if (lastId == R.id.radioButtonWlan5) {
            ssid = wlanState.getSsid5();
        } else {
            ssid = wlanGuestState.getGuestSsid();
        }

        if (view.getId() == R.id.radioButtonWlan24 || view.getId() == R.id.radioButtonWlan5) {
            wlanSecurity = wlanState.getWlanSecurity();
        } else {
            wlanSecurity = wlanGuestState.getWlanSecurity();
        }

        // security type for the WIFI QR code
        String securityName;
        // Security codes 0, 3, 4 and 6 map to WPA, 2 maps to WEP, and every other value maps to
        // nopass.
        switch (wlanSecurity) {
            case 0:
            case 4:
            case 3:
            case 6:
                securityName = "WPA";
                break;

            case 2:
                securityName = "WEP";
                break;

            default:
                securityName = "nopass";
                break;
        }

        // The key comes from the same state object as the SSID, so the network name and its key
        // always match.
        String wpaKey = (view.getId() == R.id.radioButtonWlan24 || view.getId() == R.id.radioButtonWlan5) ? wlanState.getWpaKey() : wlanGuestState.getWpaKey();
        ((TextView) findViewById(R.id.textViewSsid)).setText(getString(R.string.ssid, ssid));
        qrCode(ssid, wpaKey, securityName);
    } // onClick


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("QrCodeDialog.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Re-inflating the layout replaces every view, so refreshView must bind the buttons and
        // listeners again and reselect the lastId button.
        setContentView(R.layout.qr_code);

        refreshView();
    } // onConfigurationChanged


    @Override
    protected void onSaveInstanceState(@NonNull Bundle state) {
        Log.d("QrCodeDialog.onSaveInstanceState");
        // Nothing extra goes into the bundle, so lastId is kept only in the field of this
        // instance.
        super.onSaveInstanceState(state);
    } // onSaveInstanceState

} // QrCodeDialog
