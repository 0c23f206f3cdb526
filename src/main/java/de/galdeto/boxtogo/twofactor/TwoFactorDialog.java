/*
 * Activity that completes a pending second-factor login. It takes the parsed TwoFactor from its
 * intent, shows the available methods, and reports success or failure back to its caller. Two
 * worker threads talk to the box: one submits a typed six-digit code, and one polls the box's
 * twofactor state. They report back only through main-thread handlers, which toast errors, update
 * the countdown text, or end the activity via success() or fail(). Subclasses override success()
 * to continue their own action.
 */
package de.galdeto.boxtogo.twofactor;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;

public class TwoFactorDialog extends BoxToGoActivity {
    private final Context context = this;
    Handler errorHandler;
    Handler handlerProgress;
    Handler failHandler;
    Handler successHandler;
    /**
     * Set in updateView from the intent and inserted into the countdown text.
     */
    String title;
    private int boxId;
    /**
     * Comes from the "twoFactor" intent extra; updateView dereferences it, so callers must supply
     * it.
     */
    private TwoFactor twoFactor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.refreshThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_factor);

        // Falls back to box 0 when the extra is absent.
        boxId = getIntent().getIntExtra("boxid", 0);
        twoFactor = getIntent().getParcelableExtra("twoFactor");
        Log.d("TwoFactorDialog.onCreate: boxId = " + boxId);

        updateView();

        // Bound to the main looper so worker threads can trigger toasts; the text comes from the
        // "errormessage" bundle key that Tools.sendMessage is called with.
        errorHandler = new Handler(getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast.makeText(context, msg.getData().getString("errormessage"), Toast.LENGTH_LONG).show();
            }
        };

        // Created on the main thread, so it runs there. The message's what field holds the
        // remaining seconds; for example, 75 is shown as 75 / 60 = 1 minute and 75 % 60 = 15
        // seconds.
        handlerProgress = new Handler(msg -> {
            final TextView textViewMessage = findViewById(R.id.textViewMessage);

            textViewMessage.setText(getString(R.string.twoFactorMessage, title, msg.what / 60, msg.what % 60));
            return true;
        });

        failHandler = new Handler(msg -> {
            fail();
            return true;
        });

        successHandler = new Handler(msg -> {
            success();
            return true;
        });
    }

    protected void updateView() {
        Log.d("TwoFactorDialog.updateView: boxId = " + boxId + ", twoFactor = " + twoFactor);

        // A start error skips the whole form. The non-cancelable alert is the only way out, and
        // its OK button drops the stored session id before closing.
        if (twoFactor.startError()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.twoFactorTitle);
            builder.setMessage(R.string.twoFactorStartError);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                Connection.resetSid(context, boxId);
                fail();
            });
            builder.show();
        } else {
            title = getIntent().getStringExtra("title");

            ((ImageView) findViewById(R.id.imageViewDtmf)).setImageResource(Settings.drawableResId(context, R.drawable.fritzfon));
            ((ImageView) findViewById(R.id.imageViewButton)).setImageResource(Settings.drawableResId(context, R.drawable.press_button));

            ((TextView) findViewById(R.id.textViewDtmf)).setText(context.getString(R.string.twoFactorDtmf, twoFactor.getDtmfCode()));
            // The code input and its separating label appear only when a googleauth entry is
            // listed.
            findViewById(R.id.textViewOr2).setVisibility(twoFactor.hasFactor(TwoFactor.FACTOR_GOOGLE_AUTH) ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutGoogleAuth).setVisibility(twoFactor.hasFactor(TwoFactor.FACTOR_GOOGLE_AUTH) ? View.VISIBLE : View.GONE);

            final EditText editTextGoogleAuth = findViewById(R.id.editTextGoogleAuth);
            // Acts only on an Enter key-down with exactly six characters. Returning true consumes
            // that key; any other key falls through to normal editing.
            editTextGoogleAuth.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final String code = editTextGoogleAuth.getText().toString();
                    Log.d("TwoFactorDialog.updateView.editTextGoogleAuth.KEYCODE_ENTER: code = " + code);

                    if (code.length() == TwoFactor.VERIFICATION_CODE_LENGTH) {
                        // Network calls run off the main thread, and results return through the
                        // handlers.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // A connection passed in the intent is reused after this
                                    // context is attached to it; otherwise a new one is built for
                                    // this box.
                                    Connection connection = getIntent().getParcelableExtra("connection");
                                    if (connection != null) {
                                        connection.setContext(context);
                                    } else {
                                        connection = Connection.connectionHelper(context, boxId, "twofactor");
                                    }

                                    String data = connection.postWithSidToString("/twofactor.lua", "tfa_googleauth", code);

                                    Log.d("TwoFactorDialog.updateView: data = " + data);
                                    // An err value of 0 means the box accepted the code. Anything
                                    // else shows the invalid-code toast and leaves the field open
                                    // for another try.
                                    int error = Tools.matchInt(data, "\"err\":(\\d+)", 1);
                                    Log.d("TwoFactorDialog.updateView: error = " + error);
                                    if (error == 0) {
                                        successHandler.sendEmptyMessage(0);
                                    } else {
                                        Tools.sendMessage(errorHandler, "errormessage", context.getString(R.string.twoFactorInvalidVerificationCode));
                                    }
                                } catch (Exception e) {
                                    Log.w("TwoFactorDialog.updateView", e);
                                    // Any exception, including a network failure, is shown to the
                                    // user as a toast of its message.
                                    Tools.sendMessage(errorHandler, "errormessage", e.getMessage());
                                }
                            }
                        }.start();
                        return true;
                    }
                }
                return false;
            });

            final FrameLayout layoutTwoFactorOff = findViewById(R.id.layoutTwoFactorOff);
            layoutTwoFactorOff.setOnClickListener(view -> TwoFactor.userInterfaceTwoFactor(context, boxId));
            // Hidden from sub-version 07.39 on; the separator textViewOr3 follows the same test.
            layoutTwoFactorOff.setVisibility(BoxInfo.hasMinSubVersion(context, boxId, "07.39") ? View.GONE : View.VISIBLE);
            findViewById(R.id.textViewOr3).setVisibility(BoxInfo.hasMinSubVersion(context, boxId, "07.39") ? View.GONE : View.VISIBLE);

            // Polling starts right away, independent of the code field, so whichever method
            // confirms first ends the dialog.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Connection connection = getIntent().getParcelableExtra("connection");
                        if (connection != null) {
                            connection.setContext(context);
                        } else {
                            connection = Connection.connectionHelper(context, boxId, "twofactor");
                        }

                        // poll the box once per second for up to two minutes until the login is confirmed
                        long start = System.currentTimeMillis();
                        long remainInSeconds;
                        String active;
                        String done;
                        while (true) {
                            String data = connection.postWithSidToString("/twofactor.lua", "tfa_active", "");
                            Log.d("TwoFactorDialog.updateView: data = " + data);
                            active = Tools.match(data, "\"active\":(true|false)");
                            done = Tools.match(data, "\"done\":(true|false)");

                            Log.d("TwoFactorDialog.updateView: active = " + active + ", done = " + done);
                            // Both true means the login is confirmed. Active false with done true
                            // means the box ended the attempt, so the exceeded message is shown
                            // and the activity closes. Any other combination keeps polling.
                            if ("true".equals(active) && "true".equals(done)) {
                                successHandler.sendEmptyMessage(0);
                                break;
                            } else if ("false".equals(active) && "true".equals(done)) {
                                Tools.sendMessage(errorHandler, "errormessage", context.getString(R.string.twoFactorExceeded));
                                failHandler.sendEmptyMessage(0);
                                break;
                            }
                            // Remaining time is counted from start in whole seconds; after 45.3 s
                            // have passed, it posts 120 - 45 = 75.
                            remainInSeconds = 120 - (int) ((System.currentTimeMillis() - start) / 1000);
                            handlerProgress.sendEmptyMessage((int) remainInSeconds);
                            Thread.sleep(1000);
                            // Checked after the sleep, so the loop ends on the first pass beyond
                            // 120000 ms and the thread returns, leaving the dialog open.
                            if (System.currentTimeMillis() - start > 120000) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w("TwoFactorDialog.updateView", e);
                        Tools.sendMessage(errorHandler, "errormessage", e.getMessage());
                    }
                }
            }.start();
        }
    }

    protected void success() {
        // When the activity was started with a widget id, a click action for that id is broadcast
        // to WidgetProvider.
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent intentWidget = new Intent(context, WidgetProvider.class);
            intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentWidget.setAction("android.appwidget.action.APPWIDGET_CLICK");
            context.sendBroadcast(intentWidget);
        }

        // Returns the starting intent as result data, so the caller can read back its own extras.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Ends without setting a result, so the caller receives Android's default canceled result.
     */
    protected void fail() {
        finish();
    }
}
