/*
 * Shows an incoming-call alert over the lock screen, filled from a Call parcelable, with buttons
 * to dial back, call through, use the dial helper, use Skype, blacklist the caller or open the
 * calls list. onCreate sets the window flags and registers a receiver that can close the alert or
 * redraw it. onResume reads the call from the current intent and draws it. On Android 10+ it asks
 * CallMonitorService for caller details and draws again with the answer. It then schedules an
 * automatic close. onNewIntent swaps the intent, so the next onResume shows the new call. The
 * static helpers send start and stop requests for one box to CallMonitorService.
 */
package de.galdeto.boxtogo.callmonitor;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallLock;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.CallMonitorService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for handling ringing calls
 */
public class CallMonitor extends AppCompatActivity implements View.OnLongClickListener {
    /**
     * Alias of the activity itself, so lambdas and anonymous classes below can pass the activity
     * as Context without qualifying this.
     */
    private final Context context = this;
    private BroadcastReceiver updateReceiver;
    private Call call;
    /**
     * Read when the timeout fires, not when it is scheduled. The blacklist button sets it to true
     * so the countdown does not close the alert while CallLock is shown on top; onNewIntent sets
     * it back to false.
     */
    private boolean ignoreTimeout = false;
    /**
     * At most one pending countdown; doTimeout cancels any earlier timer before creating a new
     * one, and onDestroy cancels the last one.
     */
    private Timer timer;

    public static final String INTENT_UPDATE = "de.galdeto.boxtogo.CallMonitor.UPDATE";
    public static final int DEFAULT_PORT = 1012;
    /**
     * onResume turns a stored timeout of -1, the value of this constant, into 10 seconds; 0 and -2
     * are not positive, so no timer is scheduled for them.
     */
    public static final int TIMEOUT_SPEECH = -1;
    public static final int TIMEOUT_UNLIMITED = 0;
    public static final int TIMEOUT_DEACTIVATED = -2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CallMonitor.onCreate");
        // Runs before super.onCreate and setContentView, so the layout is inflated with the
        // current theme and language.
        Settings.refreshThemeAndLanguage(context);

        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        // Lets the alert appear over the keyguard, switch the screen on, keep it on while shown
        // and dim whatever is behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.call_alert);
        setTitle(R.string.callMonitorTitleLong);

        // An action of "close" finishes the alert and "refresh" redraws it from the "call" extra;
        // intents with any other action or none are ignored.
        updateReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            final String action = intent.getStringExtra("action");
                            Log.d("CallMonitor.UpdateReceiver.onReceive: action = " + action);

                            if ("close".equals(action)) {
                                finish();
                            }

                            if ("refresh".equals(action)) {
                                refresh((Call) intent.getParcelableExtra("call"));
                            }
                        }
                    }
                };
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; it is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(INTENT_UPDATE),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // applies themed icons to buttons
        Tools.refreshImageViewStyle(context, findViewById(R.id.buttonCall), R.drawable.ic_action_call);
        Tools.refreshImageViewStyle(context, findViewById(R.id.buttonCallthrough), R.drawable.ic_menu_callthrough);
        Tools.refreshImageViewStyle(context, findViewById(R.id.buttonDialhelper), R.drawable.ic_action_dialpad);
        Tools.refreshImageViewStyle(context, findViewById(R.id.buttonSkype), R.drawable.ic_action_skype);
        Tools.refreshImageViewStyle(context, findViewById(R.id.buttonBlacklist), R.drawable.ic_action_block);

        // The full version prepares the area code lookup early; refresh also prepares it on demand
        // if it is still missing.
        if (Tools.isFull() && !AreaCodeLookup.isInitialized()) Main.initAreaCodeLookup(context);
    }

    /**
     * Starts {@link CallMonitorService}
     * @param context   Context
     * @param boxId     ID of Fritz!Box
     */
    public static void startCallMonitorService(final Context context, final int boxId) {
        // Start and stop both go through Main.startForegroundService; only the action string tells
        // the service what to do, and any exception is logged and dropped.
        Log.d("CallMonitor.startCallMonitorService: boxId = " + boxId);

        try {
            final Intent intent = new Intent(context, CallMonitorService.class);
            intent.setAction("start");
            intent.putExtra("boxid", boxId);
            Main.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.w("CallMonitor.startCallMonitorService", e);
        }
    }

    /**
     * Stops service
     * @param context   Context
     * @param boxId     ID of Fritz!Box
     */
    public static void stopCallMonitorService(final Context context, final int boxId) {
        Log.d("CallMonitor.stopCallMonitorService: boxId = " + boxId);

        try {
            final Intent intent = new Intent(context, CallMonitorService.class);
            intent.setAction("stop");
            intent.putExtra("boxid", boxId);
            Main.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.w("CallMonitor.stopCallMonitorService", e);
        }
    }

    /**
     * Restarts service: stops it and starts it again after one second
     */
    public static void restartCallMonitorService(final Context context, final int boxId) {
        Log.d("CallMonitor.restartCallMonitorService: boxId = " + boxId);

        try {
            final Intent intentStop = new Intent(context, CallMonitorService.class);
            intentStop.setAction("stop");
            intentStop.putExtra("boxid", boxId);
            Main.startForegroundService(context, intentStop);
        } catch (Exception e) {
            Log.w("CallMonitor.restartCallMonitorService.stop", e);
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called from a thread that has one. The stop request is sent first and the start request
        // 1000 ms later.
        new Handler().postDelayed(() -> {
            try {
                final Intent intentStart = new Intent(context, CallMonitorService.class);
                intentStart.setAction("start");
                intentStart.putExtra("boxid", boxId);
                Main.startForegroundService(context, intentStart);
            } catch (Exception e) {
                Log.w("CallMonitor.restartCallMonitorService.start", e);
            }
        }, 1000);
    }

    /**
     * Timeout handler which closes activity in timeout seconds
     * @param timeout Number of seconds after that the activity will be closed
     */
    private void doTimeout(final int timeout) {
        Log.d("CallMonitor.doTimeout: timeout = " + timeout);

        // Bound to the main looper, so finish runs on the UI thread even though the Timer fires on
        // its own thread; the message content is ignored.
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d("CallMonitor.doTimeout.handleMessage: ignoreTimeout = " + ignoreTimeout);

                if (!ignoreTimeout) finish();
            }
        };

        // Cancelling first means a new call or a repeated resume restarts the countdown instead of
        // stacking a second close.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> handler.sendEmptyMessage(0));
            }
        }, timeout * 1000L);
    }

    /**
     * Refreshes the displayed call information
     */
    private void refresh(final Call call) {
        Log.d("CallMonitor.refresh: call = " + call);
        // A missing call, e.g. a refresh broadcast or lookup answer without the "call" extra,
        // leaves the current display unchanged.
        if (call == null) return;

        String phonenumber = call.getSource();
        String name = call.getName();
        final int boxId = call.getBoxId();
        Bitmap photo = call.getPhoto();

        // Demo mode replaces the photo, name and number with fixed sample values; box ID and time
        // still come from the call.
        if (Tools.isDemo(context)) {
            final int resId = context.getResources().getIdentifier("contact0", "drawable", context.getPackageName());
            photo = BitmapFactory.decodeResource(context.getResources(), resId);
            name = "Deanna Troy";
            phonenumber = "030-5550123";
        }

        final TextView textViewPhonenumber = findViewById(R.id.textViewPhonenumber);
        final TextView textViewName = findViewById(R.id.textViewName);

        // Three cases: with a name, both name and number are shown; with only a number, the name
        // view is hidden; with neither, the unknown-caller label is shown and the number view is
        // hidden.
        if (Tools.isNotEmpty(name)) {
            textViewName.setVisibility(View.VISIBLE);
            textViewName.setText(name);

            textViewPhonenumber.setVisibility(View.VISIBLE);
            textViewPhonenumber.setText(phonenumber);
        } else if (Tools.isNotEmpty(phonenumber)) {
            textViewName.setVisibility(View.GONE);

            textViewPhonenumber.setVisibility(View.VISIBLE);
            textViewPhonenumber.setText(phonenumber);
        } else {
            textViewPhonenumber.setVisibility(View.GONE);

            textViewName.setVisibility(View.VISIBLE);
            textViewName.setText(R.string.unknownCaller);
        }

        final TextView textViewCity = findViewById(R.id.textViewCity);

        // City and formatted number need a number. The city view hides when the lookup returns an
        // empty string, and the number text set above is replaced by the formatted form.
        if (Tools.isNotEmpty(phonenumber)) {
            if (!AreaCodeLookup.isInitialized()) Main.initAreaCodeLookup(context);
            final String areaCode = AreaCodeLookup.getInstance().getCountryAndCity(context, boxId, phonenumber);
            textViewCity.setText(areaCode);
            textViewCity.setVisibility(Tools.isNotEmpty(areaCode) ? View.VISIBLE : View.GONE);

            textViewPhonenumber.setText(
                    AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, phonenumber));
        } else {
            textViewCity.setVisibility(View.GONE);
        }

        final TextView textViewTime = findViewById(R.id.textViewTime);
        textViewTime.setText(DateFormat.format("kk:mm:ss", call.getTime()));

        final TextView textViewDevice = findViewById(R.id.textViewDevice);
        // When the call carries no device, the target is used. If the box's "phonedevices" setting
        // maps that target to a non-empty name, the mapped name is shown instead.
        String device = call.getDevice();
        if (Tools.isEmpty(device)) {
            device = call.getTarget();

            //read device from settings, if available
            final Map<String, String> phonedevices = SettingsDatabase.getInstance()
                    .getStringStringMap(getContentResolver(), boxId, "phonedevices", null);
            if (phonedevices != null && !phonedevices.isEmpty()) {
                String deviceFromPreferences = phonedevices.get(device);
                if (Tools.isNotEmpty(deviceFromPreferences)) device = deviceFromPreferences;
            }
        }
        // With several boxes, the box name is appended. The bullet separator is added only when a
        // device text exists, so an empty device shows just the box name.
        if (BoxChoose.getCount(context) > 1) {
            device += (Tools.isNotEmpty(device) ? " \u2022 " : "") + BoxChoose.getBoxName(context, boxId);
        }
        textViewDevice.setText(device);

        final ImageView imageViewPhoto = findViewById(R.id.imageViewPhoto);

        Bitmap roundedPhoto;
        // A real photo is shown rounded and also blurred as the background. Without one, the first
        // letter of the name is drawn at 70% of the photo size (a 100 px photo gives 70 px text),
        // unless there is no name or it equals the unknown-caller text; then the empty-contact
        // drawable is used.
        if (photo != null) {
            roundedPhoto = Tools.roundBitmap(photo);
            // set photo as blur background
            final ImageView imageViewBlur = findViewById(R.id.imageViewBlur);
            imageViewBlur.setImageBitmap(Tools.fastblur(photo, 1, 2));
        } else {
            final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.callmonitorPhotoSize);
            final int textSize = imageSize * 70 / 100;
            final int color = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);

            roundedPhoto = Tools.isNotEmpty(name) && !name.equals(getString(R.string.unknownCaller))
                    ? Tools.roundLetter(name.substring(0, 1), imageSize, textSize, color)
                    : BitmapFactory.decodeResource(getResources(), Settings.drawableResId(context, R.drawable.ic_empty_contact_large));
        }
        imageViewPhoto.setImageBitmap(roundedPhoto);

        final boolean phonenumberFilled = Tools.isNotEmpty(phonenumber);
        // Skype is offered in demo mode, or in the full version when the Skype package is
        // installed.
        final boolean skypeEnabled = Tools.isDemo(context)
                || (Tools.applicationInstalled(context, "com.skype.raider") && Tools.isFull());

        // prepare entry for dial and blacklist actions
        CallsListEntry item = new CallsListEntry();
        item.setBoxId(boxId);
        item.setName(name);
        item.setPhonenumber(phonenumber);

        // buttons
        ImageButton buttonCall = findViewById(R.id.buttonCall);
        // Each action button is hidden when there is no number. A long press shows the button's
        // tag as a toast through onLongClick.
        buttonCall.setOnLongClickListener(this);
        buttonCall.setVisibility(phonenumberFilled ? View.VISIBLE : View.GONE);
        buttonCall.setOnClickListener((v) -> CallsList.dialogDial(context, boxId, item, IntegrationHelper.DIAL_MODE_PHONE, false));

        ImageButton buttonCallThrough = findViewById(R.id.buttonCallthrough);
        buttonCallThrough.setOnLongClickListener(this);
        // Call through also needs the callthrough integration enabled for this box and the full
        // version.
        buttonCallThrough.setVisibility(phonenumberFilled && IntegrationHelper.callthroughEnabled(context, boxId) && Tools.isFull() ? View.VISIBLE : View.GONE);
        buttonCallThrough.setOnClickListener((v) -> CallsList.dialogDial(context, boxId, item, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false));

        ImageButton buttonDialhelper = findViewById(R.id.buttonDialhelper);
        buttonDialhelper.setOnLongClickListener(this);
        buttonDialhelper.setVisibility(phonenumberFilled ? View.VISIBLE : View.GONE);
        buttonDialhelper.setOnClickListener((v) -> CallsList.dialHelperPhoneDeviceChooser(context, boxId, item, null));

        ImageButton buttonSkype = findViewById(R.id.buttonSkype);
        buttonSkype.setOnLongClickListener(this);
        buttonSkype.setVisibility(phonenumberFilled && skypeEnabled ? View.VISIBLE : View.GONE);
        buttonSkype.setOnClickListener((v) -> CallsList.dialogDial(context, boxId, item, IntegrationHelper.DIAL_MODE_SKYPE, false));

        ImageButton buttonBlacklist = findViewById(R.id.buttonBlacklist);
        buttonBlacklist.setOnLongClickListener(this);
        buttonBlacklist.setVisibility(phonenumberFilled ? View.VISIBLE : View.GONE);
        // Opens CallLock as a new task with the entry and without its unlock button.
        buttonBlacklist.setOnClickListener((v) -> {
            // we have to ignore the timeout in this case, because another activity will be presented
            ignoreTimeout = true;

            Intent i = new Intent(context, CallLock.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("call", item);
            i.putExtra("showUnlockButton", false);
            startActivity(i);
        });


        final Button buttonMoreCalls = findViewById(R.id.buttonMoreCalls);
        CallsListDatabase callsListDatabase = CallsListDatabase.getInstance();
        // The button text depends on the number of rows. More than 2 shows the count minus one, so
        // 5 rows show 4 more calls; exactly 2 shows the one-more text; 1 shows the calls-list
        // label; 0 or a null cursor hides the button. The cursor is closed once it has been
        // counted.
        Cursor cursor = callsListDatabase.loadCallMonitorToCursor(getContentResolver(), boxId);
        if (cursor != null) {
            int callsCount = cursor.getCount();
            buttonMoreCalls.setVisibility(callsCount > 0 ? View.VISIBLE : View.GONE);
            if (callsCount > 2) {
                buttonMoreCalls.setText(getString(R.string.moreCalls, callsCount - 1));
            } else if (callsCount == 2) {
                buttonMoreCalls.setText(R.string.oneMoreCall);
            } else {
                buttonMoreCalls.setText(R.string.callslist);
            }
            cursor.close();
        } else {
            buttonMoreCalls.setVisibility(View.GONE);
        }
        buttonMoreCalls.setOnClickListener(v -> {
            final Intent intent = new Intent(context, Main.class);
            intent.putExtra("boxid", boxId);
            intent.putExtra("tab", "callslist");
            // SINGLE_TOP with CLEAR_TOP brings an existing Main instance to the front on the calls
            // list tab instead of stacking a new one; the alert then closes.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("CallMonitor.onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CallMonitor.onResume");

        // The call is read again on every resume, so returning from another screen redraws the
        // alert and restarts the countdown.
        if (getIntent() != null) {
            call = getIntent().getParcelableExtra("call");
            Log.d("CallMonitor.onResume: call = " + call);

            if (call != null) {
                // refresh everything
                refresh(call);

                // look up caller details (Android 10+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    lookup(call);
                }

                // read timeout setting
                int timeout = Integer.parseInt(Settings.getPreference(context, call.getBoxId(),
                        "callmonitortimeout"));
                if (timeout == -1) timeout = 10;
                if (timeout > 0) doTimeout(timeout);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("CallMonitor.onNewIntent");

        // The new intent is stored so the following onResume reads the new call. Clearing the flag
        // lets the new alert close itself again after a blacklist action.
        ignoreTimeout = false;
        setIntent(intent);
    }

    @Override
    public void onDestroy() {
        Log.d("CallMonitor.onDestroy");
        super.onDestroy();

        // Cancelling stops a pending countdown from calling finish on the destroyed activity.
        if (timer != null) timer.cancel();

        // unregister receivers
        unregisterReceiver(updateReceiver);

        // clear notification
        final boolean notification = call == null || Settings.getBoolPreference(context,
                call.getBoxId(), "callmonitornotification");
        if (!notification) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.cancel(2);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final Object tag = v.getTag();
        // The toast appears only for a non-empty String tag. Returning true consumes the long
        // press in every case, so no click follows it.
        if (tag instanceof String && !tag.toString().isEmpty())
            Toast.makeText(context, tag.toString(), Toast.LENGTH_LONG).show();

        return true;
    }

    // looks up caller details in the service and refreshes the view with the result
    private void lookup(final Call call) {
        CallMonitorService.lookup(context, call, new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The service replies on the main looper with the updated call in the message
                // bundle under "call"; refresh ignores a null result.
                final Call newCall = msg.getData().getParcelable("call");
                Log.d("CallMonitor.lookup.handleMessage: call = " + newCall);
                refresh(newCall);
            }
        });
    }
}
