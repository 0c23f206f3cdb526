/*
 * Shows a form that sends one remote-control command to a computer over an SSL socket and reports
 * the reply. onCreate restores the last mode, command line, port and password, which are stored
 * per box id and MAC address. The OK button validates these values, saves them again and calls
 * remoteControl. remoteControl runs the network exchange on a background thread. It reports
 * progress through updateHandler and the final reply or error through handler; both run on the
 * main looper and share one progress dialog. A reply holding an image tag is decoded by
 * stringToBitmap and opened in a viewer by displayScreenshot, and any other reply appears as a
 * toast.
 */
package de.galdeto.boxtogo.wakeonlan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.connection.TrustAllSSLSocketFactory;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.SSLSocket;

public class RemoteControlDialog extends BoxToGoActivity {
    private final Context context = this;
    /**
     * Mode values equal the spinner positions and index R.array.remoteControlEntries for dialog
     * titles. They are also sent unchanged inside the mode tag, so their order must match both the
     * array and the receiving side.
     */
    private final int MODE_SHUTDOWN = 0;
    private final int MODE_SWITCH_USER = 1;
    private final int MODE_LOG_OFF = 2;
    private final int MODE_LOCK = 3;
    private final int MODE_RESTART = 4;
    private final int MODE_SLEEP = 5;
    private final int MODE_HIBERNATE = 6;
    private final int MODE_SCREENSHOT = 7;
    private final int MODE_SEND_COMMAND = 8;

    /**
     * This line ends the request and, from the other side, the reply. Each received line is
     * compared to it by exact equality.
     */
    private final String doneMessage = "done";

    /**
     * Settings keys are these prefixes plus the device MAC, stored under the box id, so each
     * device of each box keeps its own values.
     */
    public final static String PREFIX_SELECTION = "remotecontrol_selection_";
    public final static String PREFIX_COMMANDLINE = "remotecontrol_commandline_";
    public final static String PREFIX_PORT = "remotecontrol_port_";
    public final static String PREFIX_PASSWORD = "remotecontrol_password_";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Settings.refreshDialogThemeAndLanguage(context);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remote_control);

        // The extras boxid, name, ip and mac come from the starting intent; boxid defaults to 0
        // when it is absent.
        final int boxId = getIntent().getExtras().getInt("boxid", 0);
        final String boxName = getIntent().getExtras().getString("name");
        final String boxIp = getIntent().getExtras().getString("ip");
        final String mac = getIntent().getExtras().getString("mac");
        if (Tools.isDemo(context)) {
            this.setTitle("Home-Server");
        }
        else {
            this.setTitle(boxName);
        }

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerRemoteControl);
        // Restores the last chosen mode before the listener exists; the value is 0 on first use.
        final int selection = SettingsDatabase.getInstance().getInt(getContentResolver(), boxId, PREFIX_SELECTION + mac, 0);
        spinner.setSelection(selection);

        final LinearLayout layoutUser = (LinearLayout) findViewById(R.id.layoutuser);
        final EditText editTextCommandLine = (EditText) findViewById(R.id.ediTtextRemoteControlCommandLine);
        final String commandLine = SettingsDatabase.getInstance().get(getContentResolver(), boxId, PREFIX_COMMANDLINE + mac, null);
        if (Tools.isNotEmpty(commandLine)) {
            editTextCommandLine.setText(commandLine);
        }
        // The command-line row is shown and focused only for MODE_SEND_COMMAND. Every other mode
        // hides it with GONE, so it takes no space.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (position == MODE_SEND_COMMAND) {
                    layoutUser.setVisibility(View.VISIBLE);
                    editTextCommandLine.requestFocus();
                }
                else {
                    layoutUser.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        // Sets the stored command mode again now that the listener is attached, so the
        // command-line row can be shown for it.
        if (selection == MODE_SEND_COMMAND) {
            spinner.setSelection(MODE_SEND_COMMAND);
        }

        final EditText editTextPort = (EditText) findViewById(R.id.editTextRemoteControlPort);
        final InputFilter[] FilterArray = new InputFilter[1];
        // Five characters keep a numeric port at 99999 or below, so the later Integer.parseInt
        // cannot overflow.
        FilterArray[0] = new InputFilter.LengthFilter(5);
        editTextPort.setFilters(FilterArray);
        final int port = SettingsDatabase.getInstance().getInt(getContentResolver(), boxId, PREFIX_PORT + mac, 0);
        if (port > 0) {
            editTextPort.setText(String.valueOf(port));
        }

        final EditText editTextPassword = (EditText) findViewById(R.id.editTextRemoteControlPassword);
        // The migration runs before the password preference is read, so the read below sees the
        // migrated data.
        Settings.migratePasswords(context);
        final String password = Settings.getPasswordPreference(context, boxId, PREFIX_PASSWORD + mac, null);
        editTextPassword.setText(password);

        Log.d("RemoteControlDialog.onCreate: boxId = " + boxId + ", name = " + boxName + ", ip = " + boxIp + ", mac = " + mac + ", selection = " + selection + ", commandLine = " + commandLine + ", port = " + port + ", password = " + Settings.logPassword(password));

        final Button okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(view -> {
            // An empty or non-numeric port, then an empty password, only moves focus to that
            // field. Nothing is saved or sent until both checks pass.
            if ((editTextPort.getText().length() == 0) || (! Tools.isNumeric(editTextPort.getText().toString()))) {
                editTextPort.requestFocus();
            }
            else if (editTextPassword.getText().length() == 0) {
                editTextPassword.requestFocus();
            }
            else {
                // All four values are stored before sending, so the next onCreate restores them
                // even if the connection then fails.
                final int localSelection = spinner.getSelectedItemPosition();
                SettingsDatabase.getInstance().put(getContentResolver(), boxId, PREFIX_SELECTION + mac, localSelection);
                final String localCommandLine = editTextCommandLine.getText().toString();
                SettingsDatabase.getInstance().put(getContentResolver(), boxId, PREFIX_COMMANDLINE + mac, localCommandLine);
                final int port1 = Integer.parseInt(editTextPort.getText().toString());
                SettingsDatabase.getInstance().put(getContentResolver(), boxId, PREFIX_PORT + mac, port1);
                final String password1 = editTextPassword.getText().toString();
                Settings.setPasswordPreference(context, boxId, PREFIX_PASSWORD + mac, password1);
                remoteControl(localSelection, boxId, boxName, boxIp, port1, password1, localCommandLine);
            }
        });

        // The hint flag uses box id 0, so it is shared by all boxes. The hint appears on each open
        // until Hide is pressed.
        if (! SettingsDatabase.getInstance().getBoolean(getContentResolver(), 0, "remotecontrolhint", false)) {
            dialogHint();
        }
    }

    private void dialogHint() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.remoteControlTitle);
        builder.setMessage(getString(R.string.remoteControlHint));
        builder.setPositiveButton(R.string.help, (arg0, arg1) -> Tools.openWebsiteWithAppParams(context, getString(R.string.remoteControlUrl)));
        builder.setNegativeButton(R.string.hide, (arg0, arg1) -> SettingsDatabase.getInstance().put(getContentResolver(), 0, "remotecontrolhint", true));
        // A failure to show the hint is swallowed so that the form stays usable.
        try {
            builder.create().show();
        } catch (final Exception ce) {
            // ignore
        }
    }

    /**
     * Only the Tools.md5Hash of the password travels in the request. A cancelable progress dialog
     * is shown first. A background thread then opens the socket, writes the request and reads the
     * reply, while the two handlers apply status and result on the main thread.
     */
    private void remoteControl(final int mode, final int boxId, final String name, final String ip, final int port, final String password, final String commandLine) {
        final String passwordHash = Tools.md5Hash(password);
        Log.d("RemoteControlDialog.remoteControl: mode = " + mode + ", boxId = " + boxId + ", name = " + name + ", ip = " + ip + ", password = " + Settings.logPassword(password) + ", passwordHash = " + Settings.logPassword(passwordHash) + ", commandLine = " + commandLine);
        final String title = getResources().getStringArray(R.array.remoteControlEntries)[mode];
        final ProgressDialog progressDialog = ProgressDialog.show(context, title, "", true, true);

        // The result handler dismisses the progress dialog first. It then shows errormessage in an
        // error dialog if that is set, and otherwise shows the data as a screenshot or as a toast.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message message) {
                final Bundle bundle = message.getData();
                final String data = bundle.getString("data");
                final String errorMessage = bundle.getString("errormessage");
                final String stacktrace = bundle.getString("stacktrace");

                try {
                    progressDialog.dismiss();
                }
                catch (final Exception ce) {
                    // ignore
                }

                if (Tools.isNotEmpty(errorMessage)) {
                    Tools.dialogError(context, "RemoteControlDialog.remoteControl", title, Html.fromHtml(errorMessage).toString(), stacktrace);
                }
                else {
                    // A reply of the form <image>...</image> carries the screenshot; only the text
                    // between the tags is passed on.
                    final String screenshot = Tools.match(data, "<image>(.*?)</image>");
                    if (Tools.isNotEmpty(screenshot)) {
                        displayScreenshot(screenshot);
                    }
                    else {
                        Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The progress handler only replaces the dialog message with the state text and never
        // dismisses the dialog.
        final Handler updateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message message) {
                final Bundle bundle = message.getData();
                final String state = bundle.getString("state");

                try {
                    progressDialog.setMessage(state);
                }
                catch (final Exception ce) {
                    // ignore
                }
            }
        };

        new Thread() {
            public void run() {
                try {
                    String ip2 = ip;
                    // Inside the home network the given ip is used. Outside it, the box's baseurl
                    // preference is used instead, unless it equals one of the two listed local
                    // names, in which case the ip is kept. Any protocol prefix is stripped before
                    // connecting.
                    if (Connection.isConnectedToHomeNet(context, boxId)) {
                        ip2 = ip;
                    }
                    else {
                        ip2 = Settings.getPreference(context, boxId, "baseurl", "");
                        final String ip2NoProtocol = Connection.removeProtocol(ip2);
                        if (ip2NoProtocol.equals("fritz.box") || ip2NoProtocol.equals("192.168.178.1")) {
                            ip2 = ip;
                        }
                    }

                    final String ipNoProtocol = Connection.removeProtocol(ip2);
                    Log.d("RemoteControlDialog.remoteControl: host = " + ipNoProtocol + ", port = " + port);
                    Tools.sendMessage(updateHandler, "state", getString(R.string.remoteControlStatusConnecting, name));
                    // The factory gets the box id and 0, and createSocket connects to the chosen
                    // host on the saved port.
                    final TrustAllSSLSocketFactory trustAllSSLSocketFactory = new TrustAllSSLSocketFactory(context, boxId, 0);
                    final SSLSocket sslSocket = (SSLSocket) trustAllSSLSocketFactory.createSocket(ipNoProtocol, port);
                    final PrintWriter out = new PrintWriter(sslSocket.getOutputStream());
                    final Scanner in = new Scanner(sslSocket.getInputStream());

                    Tools.sendMessage(updateHandler, "state", getString(R.string.remoteControlStatusSending, name));
                    Log.d("RemoteControlDialog.remoteControl: sending...");

                    // The request is one line of tags: the mode number, the password hash, the
                    // XML-escaped command line and the device language code. It is followed by the
                    // done line. For example, the screenshot mode sends <mode>7</mode> first.
                    final String outMessage = "<mode>" + mode + "</mode><passwordHash>" + passwordHash + "</passwordHash><commandLine>" + Tools.escapeXMLString(commandLine) + "</commandLine><language>" + Locale.getDefault().getLanguage() + "</language>";
                    // The log line swaps the hash for the Settings.logPassword output.
                    Log.d("RemoteControlDialog.remoteControl: outMessage = " + outMessage.replace("<passwordHash>" + passwordHash + "</passwordHash>", "<passwordHash>" + Settings.logPassword(passwordHash) + "</passwordHash>"));
                    out.println(outMessage);
                    out.println(doneMessage);
                    out.flush();
                    Log.d("RemoteControlDialog.remoteControl: Client sends " + doneMessage);

                    final StringBuilder builder = new StringBuilder();
                    // For sleep and hibernate no reply is read; the success text is built locally
                    // right after sending.
                    if (mode == MODE_SLEEP || mode == MODE_HIBERNATE) {
                        builder.append(getString(R.string.remoteControlSuccess, name));
                    }
                    else {
                        Log.d("RemoteControlDialog.remoteControl: Client receive echo...");
                        Tools.sendMessage(updateHandler, "state", getString(R.string.remoteControlStatusReceiving, name));

                        // Reads lines until the done line or the end of the stream and joins them
                        // without separators. For example, the lines <image>ab, cd</image> and
                        // done give <image>abcd</image>. If the stream ends first, whatever
                        // arrived is still reported.
                        while (in.hasNextLine()) {
                            final String line = in.nextLine();
                            if ((line != null) && line.equals(doneMessage)) {
                                break;
                            }
                            else {
                                builder.append(line);
                            }
                        }
                    }
                    Log.d("RemoteControlDialog.remoteControl: message = " + builder);

                    Log.d("RemoteControlDialog.remoteControl: Client finished");
                    sslSocket.close();

                    Tools.sendMessage(handler, "data", builder.toString());
                }
                catch (final Exception ce) {
                    Log.w("RemoteControlDialog.remoteControl", ce);
                    Tools.sendMessage(handler, ce);
                }
            }
        }.start();
    }

    /**
     * Writes the decoded image as JPEG at quality 90 to screenshot.jpg in the app directory,
     * replacing the previous file. It then opens the file through a FileProvider URI with a read
     * grant, so the viewing app may read it.
     */
    private void displayScreenshot(final String bitmapString) {
        Log.d("RemoteControlDialog.displayScreenshot");

        final Bitmap bitmap = stringToBitmap(bitmapString);
        final File file = new File(Tools.appDirectory(context), "screenshot.jpg");
        // Error dialogs take the screenshot entry of the mode array as their title.
        final String errorTitle = getResources().getStringArray(R.array.remoteControlEntries)[MODE_SCREENSHOT];

        if (bitmap != null) {
            try {
                final FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("RemoteControlDialog.displayScreenshot: uri = " + uri);
                intent.setDataAndType(uri, "image/jpg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
            catch (final Exception ce) {
                Log.w("RemoteControlDialog.displayScreenshot", ce);
                Tools.dialogError(context, "RemoteControlDialog.displayScreenshot", errorTitle, ce.getMessage(), Tools.stackTraceToString(ce));
            }
        }
        else {
            // A null bitmap, caused by invalid Base64 or by bytes that are not an image, ends
            // here.
            Tools.dialogError(context, "RemoteControlDialog.displayScreenshot.noBitmap", errorTitle, "error loading screenshot");
        }
    }

    /**
     * Returns null both when Base64 decoding fails and when BitmapFactory cannot decode the bytes
     * as an image.
     */
    public Bitmap stringToBitmap(String encodedString) {
        try {
            final byte[] encodeByte = Base64.decode(encodedString);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        catch(final Base64DecoderException e){
            Log.w("RemoteControlDialog.stringToBitmap.Exception: " + e.getMessage());
            return null;
        }
    }
}
