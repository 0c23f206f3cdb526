/*
 * Hosts the settings screen and holds the static helpers the rest of the app uses for preferences,
 * help pages, themes, launcher shortcuts, logs and box information. The activity itself only
 * routes: it applies theme and language, then shows one preference fragment chosen by the "header"
 * extra. Plain values live in one SharedPreferences file per box, named from a fixed prefix plus
 * the box id (no suffix for box 0). Passwords go to a parallel EncryptedSharedPreferences file,
 * and migratePasswords moves passwords out of older stores before every password read. Network and
 * file work (control-file download, log zipping and clearing, box-info reads) runs on plain
 * threads and reports back through a Handler.
 */
package de.galdeto.boxtogo.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.connection.TrustAllSSLSocketFactory;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.CallthroughDialog;
import de.galdeto.boxtogo.integration.DialHelperDialog;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.SimpleCrypt;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.WebViewBrowser;
import de.galdeto.boxtogo.wlan.QrCodeDialog;
import de.galdeto.boxtogo.wlan.WlanGuestDialog;
import de.galdeto.boxtogo.wlan.WpsDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class Settings extends BoxToGoActivity {

    public static final int BOX_MENU_OFFSET = 0;

    /**
     * Mode passed to every getSharedPreferences call in this class, so all readers and writers
     * open the per-box files the same way.
     */
    public static final int PREF_MODE = MODE_PRIVATE | MODE_MULTI_PROCESS;

    public static final String PREF_PREFIX = "box_";

    /**
     * Keys inside the per-box preference files. The interval keys are built from
     * KEY_INTERVAL_PREFIX, so KEY_INTERVAL_CALLSLIST is "intervalcallslist". That is the same key
     * dialogListsInterval builds from the prefix and the type "callslist".
     */
    public static final String
            HEADER_PREFIX = "header_",
            KEY_PERMANENT_NOTIFICATION = "permanentnotification",
            KEY_LANGUAGE = "language",
            KEY_THEME = "theme",
            KEY_INTEGRATION = "integration",
            KEY_NOTIFICATION = "notification",
            KEY_NOTIFICATION_BLACKLIST = "notificationblacklist",
            KEY_NOTIFICATION_DEVICES = "notificationdevices",
            KEY_NOTIFICATION_UNKNOWN = "notificationunknown",
            KEY_NOTIFICATION_CALL_TYPES = "notificationcalltypes",
            KEY_NOTIFICATION_SPEECH = "notificationspeech",
            KEY_SMARTWATCH = "smartwatch",
            KEY_RINGTONE = "ringtone",
            KEY_RINGTONE_STANDARD = "ringtoneStandard",
            KEY_VIBRATE = "vibrate",
            KEY_CALLMONITOR = "callmonitor",
            KEY_CALLMONITOR_BASE_URL = "callmonitorbaseurl",
            KEY_CALLMONITOR_PORT = "callmonitorport",
            KEY_CALLMONITOR_NOTIFICATION = "callmonitornotification",
            KEY_CALLMONITOR_DEVICES = "callmonitordevices",
            KEY_CALLMONITOR_TOGO = "callmonitortogo",
            KEY_CALLMONITOR_CALL_LOCK = "callmonitorcalllock",
            KEY_CALLMONITOR_BLACKLIST = "callmonitorblacklist",
            KEY_CALLMONITOR_RINGTONE = "callmonitorringtone",
            KEY_CALLMONITOR_SPEECH = "callmonitorspeech",
            KEY_CALLMONITOR_VIBRATE = "callmonitorvibrate",
            KEY_CALLMONITOR_OVERLAY = "callmonitoroverlay",
            KEY_CALLMONITOR_TIMEOUT = "callmonitortimeout",

            KEY_CALLTHROUGH_PIN = "callthroughpin",
            KEY_CALLTHROUGH_PREFIX = "callthroughprefix",
            KEY_CALLTHROUGH_NUMBER = "callthroughnumber",
            KEY_CALLTHROUGH_SUFFIX = "callthroughSuffix",
            KEY_CALLTHROUGH_BLACKLIST = "callthroughblacklist",
            KEY_CALLTHROUGH_WHITELIST = "callthroughwhitelist",
            KEY_CALLTHROUGH_PAUSES = "callthroughpauses",
            KEY_DIALHELPER_PHONE_DEVICE = "dialhelperphonedevice",
            KEY_DIALHELPER_PHONE_DEVICES = "dialhelperphonedevices",
            KEY_DIALHELPER_PREFIX = "dialhelperprefix",

            KEY_INTERVAL_PREFIX = "interval",
            KEY_INTERVAL_CHILD_PROTECTION = KEY_INTERVAL_PREFIX + "childprotection",
            KEY_INTERVAL_HOMENET = KEY_INTERVAL_PREFIX + "homenet",
            KEY_INTERVAL_CALLSLIST = KEY_INTERVAL_PREFIX + "callslist",
            KEY_INTERVAL_MAILBOX = KEY_INTERVAL_PREFIX + "mailbox",
            KEY_INTERVAL_NET_MONITOR = KEY_INTERVAL_PREFIX + "netmonitor",
            KEY_INTERVAL_PHONEBOOK = KEY_INTERVAL_PREFIX + "phonebook",
            KEY_INTERVAL_WLAN = KEY_INTERVAL_PREFIX + "wlan",
            KEY_INTERVAL_DIVERSION = KEY_INTERVAL_PREFIX + "diversion",
            KEY_INTERVAL_SMARTHOME = KEY_INTERVAL_PREFIX + "smarthome",

            KEY_REVERSELOOKUP = "reverselookup",
            KEY_REVERSELOOKUP_CONTROL_FILE_INTERVAL = "reverselookupControlFileInterval",
            KEY_REVERSELOOKUP_CONTROL_FILE_ADDRESS = "reverselookupControlFileAddress",
            KEY_REVERSELOOKUP_CONTROL_FILE_LAST_UPDATE = "reverselookupControlFileLastUpdate",
            KEY_VPN_DETECTION = "vpndetection",
            KEY_REMOTE = "remote",
            KEY_LOCAL_WIFI = "localwifi",
            KEY_PASSWORD = "password",
            KEY_BOXTOGO_PASSWORD = "boxtogopassword",
            KEY_REMOTE_USERNAME = "remoteusername",
            KEY_REMOTE_PASSWORD = "remotepassword",
            KEY_BASE_URL = "baseurl",
            KEY_LOCAL_BASE_URL = "localbaseurl",
            KEY_PORT = "port",
            KEY_PHONE_DEVICES = "phonedevices",
            KEY_RIGHT_COLUMN = "rightcolumn",
            KEY_TEST = "test",
            KEY_CONTACT_DIALOG_RECENTS = "contactDialogRecents",
            KEY_DIVERSION_RECENTS = "diversionRecents",
            KEY_HIDDEN_CALLERS = "hiddenCallers",
            KEY_USER_INTERFACE_LINK_RECENTS = "userInterfaceLinkRecents",
            KEY_VOUCHER = "voucher",
            KEY_LOGS = "logs",
            KEY_CERT_FINGERPRINT = "certfingerprint",
            KEY_CHECK_CERT = "checkcert",
            KEY_SPEECH_ANNOUNCE = "speechannounce",
            KEY_SPEECH_MORE_SETTINGS = "speechmoresettings",
            KEY_SPEECH_VOLUME = "speechvolume",
            KEY_SPEECH_SEPARATOR = "speechseparator",
            KEY_SPEECH_TEST = "speechtest",
            KEY_ENCRYPTED_PREFERENCE_NAME = "encryptedPreferenceName",
            KEY_HIDE_UNKNOWN_CALLERS = "hideUnknownCallers",
            KEY_HOME_NET_SORTING = "homeNetSorting",
            KEY_LAST_CALL_FOR_REDIRECT = "lastCallForRedirect",
            KEY_LAST_VPN_CONNECTION_STATE = "lastVpnConnectionStatus",
            KEY_LAST_UI_MODE = "lastUiMode",
            KEY_LIGHTS = "lights",
            KEY_LOCKED = "locked",
            KEY_LOCKED_MESSAGE = "lockedmessage",
            KEY_EXPIRED = "expired",
            KEY_EXPIRATION_DATE = "expirationDate",
            KEY_EXPIRATION_MESSAGE = "expirationMessage",
            KEY_RATED = "rate",
            KEY_VOUCHER_VALID = "voucherValid",
            KEY_VOUCHER_TIMESTAMP = "voucherTimestamp",
            KEY_VISIBLE_TABS = "visibletabs",
            KEY_BLOCKING_PHONEBOOK_ID = "blockingPhonebookId",
            KEY_HIDE_AD_VOICE_TO_MESSAGE = "hideAdVoiceToMessage",
            KEY_OPEN_IN_INTERNET_BROWSER = "openInInternetBrowser",
            KEY_SHOW_SWIPE_TO_REFRESH_OVERLAY = "showSwipteToRefreshOverlay",
            KEY_FINGERPRINT = "fingerprint",
            KEY_CLEAR_LOGS = "clearlogs",
            KEY_SEND_LOGS = "sendlogs",
            KEY_LOAD_MESSAGES = "loadMessages",
            KEY_ASSIST = "assist",
            KEY_WEEKDAYS = "weekdays",
            KEY_PERIOD = "period",
            KEY_MAX_ENTRIES = "maxentries",
            KEY_COUNTRY_CODE = "countrycode",
            KEY_AREA_CODE = "areacode",
            KEY_REFRESH_INTERVAL_HINT = "refreshhint",
            KEY_READ_CONTACTS_PERMISSION = "readContactsPermission",
            KEY_PHONEBOOK_SORTING = "phonebookSorting",
            KEY_CHILD_PROTECTION_SORTING = "childProtectionSorting",
            KEY_CHILD_PROTECTION_FILTER = "childProtectionFilter",
            KEY_NET_MONITOR_SCALE = "netMonitorScale",
            KEY_NET_MONITOR_FILTER = "netMonitorFilter",
            KEY_NET_MONITOR_AUTO_REFRESH = "netMonitorAutoRefresh",
            KEY_NET_MONITOR_AUTO_REFRESH_START = "netMonitorAutoRefreshStart",
            KEY_TIMETABLE_RESOLUTION = "timetableResolution",
            KEY_VOICE_MESSAGES_TO_TEXT = "voiceMessagesToText",
            KEY_FAX_RECENTS = "faxRecents",
            KEY_FAX_HISTORY_FILTER_PREFIX = "faxHistoryFilter_",
            KEY_VOICE_MESSAGES_FILTER_PREFIX = "voiceMessagesFilter_",
            KEY_SMART_HOME_SORTING = "smartHomeSorting",
            KEY_SMART_HOME_FILTER = "smartHomeFilter",
            KEY_SMART_HOME_STATISTICS_PREFIX = "smartHomeStatistic_",
            KEY_WIDGET_TEXT_SIZE = "widgetTextSize",
            KEY_COLOR_DEFAULTS = "colorDefaults",
            KEY_CHECK_BACKGROUND_LOCATION_AT_FIRST_START = "checkBackgroundPermissionAtFirstStart",
            KEY_SEND_SEARCH_MENU_ITEMS = "sendSearchMenuItems",
            KEY_CALL_LOCK_RADIO_CALL_LOCK = "callLockRadioCallLock",
            KEY_CALL_LOCK_RADIO_PHONEBOOK = "callLockRadioPhonebook",
            KEY_NOTIFICATION_SETTINGS = "notificationSettings",
            KEY_SHORTCUTS = "shortcuts";

    /**
     * Keys that migratePasswords looks for in each box's plain file and moves into the encrypted
     * file. KEY_BOXTOGO_PASSWORD is copied as stored; the other keys are first decrypted with
     * SimpleCrypt.
     */
    public static final String[] PASSWORD_KEYS = new String[]{KEY_PASSWORD, KEY_REMOTE_PASSWORD, KEY_BOXTOGO_PASSWORD, KEY_CALLTHROUGH_PIN};

    public static final int
            LOAD_MESSAGES_MANUAL = 0,
            LOAD_MESSAGES_WIFI = 1,
            LOAD_MESSAGES_AUTOMATIC = 2;

    /**
     * MASKED_PASSWORD replaces secrets in log lines. INTERVAL_OFF has the "left,right" shape that
     * dialogListsInterval stores. HEADER_* values pick the fragment in getFragmentByKey and the
     * page in findHelpLink. SHORTCUT_* values are the ids refreshShortcuts accepts in its comma
     * list.
     */
    public static final String
            MASKED_PASSWORD = "****",
            INTERVAL_OFF = "0,0",
            HEADER_COMMON = HEADER_PREFIX + "common",
            HEADER_CREDENTIALS = HEADER_PREFIX + "credentials",
            HEADER_INTERVALS = HEADER_PREFIX + "intervals",
            HEADER_REFRESH = HEADER_PREFIX + "refresh",
            HEADER_CALLTHROUGH = HEADER_PREFIX + "callthrough",
            HEADER_CALLMONITOR = HEADER_PREFIX + "callmonitor",
            HEADER_CALLSLIST = HEADER_PREFIX + "callslist",
            HEADER_MY_FRITZ_BOXES = HEADER_PREFIX + "my_fritz_boxes",

            SHORTCUT_DIVERSION = "diversion",
            SHORTCUT_CALLSLIST = "callslist",
            SHORTCUT_WLAN_AND_TOOLS = "wlan",
            SHORTCUT_WLAN_GUEST = "wlanGuest",
            SHORTCUT_QR_CODE = "qrCode",
            SHORTCUT_WPS = "wps",
            SHORTCUT_SEND_FAX = "sendFax",
            SHORTCUT_PHONEBOOK = "phonebook",
            SHORTCUT_HOMENET = "homenet",
            SHORTCUT_CHILD_PROTECTION = "childProtection",
            SHORTCUT_SMART_HOME = "smartHome",
            SHORTCUT_NET_MONITOR = "netMonitor",
            SHORTCUT_USER_INTERFACE = "userInterface",
            SHORTCUT_CALLTHROUGH = "callthrough",
            SHORTCUT_MAILBOX = "mailbox",
            SHORTCUT_DIAL_HELPER = "dialHelper",
            SHORTCUT_SETTINGS = "settings",

    ACTION_ADD_BOX = "addBox";

    public static final String DIAL_HELPER_PHONE_DEVICE_REFRESH = "-1";
    public static final String DIAL_HELPER_PHONE_DEVICE_ALWAYS_ASK = "-2";
    public static final String DIAL_HELPER_PHONE_DEVICE_LIKE_FRITZBOX = "-3";

    public static final int BOXTOGO_PASSWORD_MODE_NEW = 0;
    public static final int BOXTOGO_PASSWORD_MODE_ENTER = 1;
    public static final int BOXTOGO_PASSWORD_MODE_CHANGE = 2;

    /**
     * Levels for KEY_CHECK_CERT, stored as an int. migrateCheckCert maps a boolean true to 1 and
     * false to 0.
     */
    public static final int
            CHECK_CERT_DEACTIVATED = 0,
            CHECK_CERT_SELF_SIGNED = 1,
            CHECK_CERT_LETS_ENCRYPT = 2;

    /**
     * Holds this activity so the lambdas and helper calls below can pass it as a Context.
     */
    private final Activity context = this;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SettingsActivity.onCreate");

        // Theme and language are applied before super.onCreate and setContentView, because a theme
        // set after inflation does not reach views that already exist.
        refreshThemeAndLanguage(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Load box
        Intent intent = getIntent();
        // An id that BoxChoose.isValid rejects falls back to 0, which selects the preference file
        // without a numeric suffix.
        int boxId = intent.getIntExtra("boxid", 0);
        if (!BoxChoose.isValid(context, boxId, false))
            boxId = 0;

        Log.d("SettingsActivity.onCreate: boxId = " + boxId);

        // Set title
        String title = getIntent().getStringExtra("title");
        // A caller may pass its own title in the intent; when it is empty or missing, the generic
        // settings title is shown.
        if (!Tools.isNotEmpty(title))
            title = getString(R.string.settings);

        setTitle(title);
        getSupportActionBar().setSubtitle(R.string.helpLongClick);

        Connection.resetSid(context, boxId);
        // The fragment choice and box id come from intent extras, so onCreate and onNewIntent
        // share handleIntent.
        handleIntent(getIntent());
    }

    /**
     * When the running activity receives a new intent, it swaps in the fragment that intent asks
     * for instead of keeping the page already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Settings.onNewIntent");
        handleIntent(intent);
    }

    /**
     * Reads "header" and "preference", builds the matching fragment and puts it in fragment_main.
     * The fragment receives "boxid", which is 0 when invalid. It also receives "preference" when
     * that extra is set, so it can jump to one entry.
     */
    private void handleIntent(Intent intent) {
        String headerKey = intent.getStringExtra("header");
        String preferenceKey = intent.getStringExtra("preference");

        Log.d("Settings.handleIntent: header = " + headerKey + ", preference = " + preferenceKey);

        // With the extras removed, a later pass over this same Intent object opens the main
        // fragment rather than reopening the sub-page.
        intent.removeExtra("header");
        intent.removeExtra("preference");

        Fragment fragment = getFragmentByKey(headerKey);
        Bundle args = new Bundle();
        int boxId = intent.getIntExtra("boxid", 0);
        args.putInt("boxid", BoxChoose.isValid(context, boxId, false) ? boxId : 0);

        if (Tools.isNotEmpty(preferenceKey))
            args.putString("preference", preferenceKey);

        fragment.setArguments(args);
        // Using replace drops any fragment already in the container, so repeated intents do not
        // stack pages on top of each other.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
    }

    /**
     * Tools.unNull keeps a null header away from the switch, which would throw on a null String. A
     * missing or unknown header opens MainPreferenceFragment. HEADER_REFRESH has no fragment of
     * its own here and also ends in the default.
     */
    private Fragment getFragmentByKey(String key) {
        return switch (Tools.unNull(key)) {
            case HEADER_COMMON -> new CommonPreferenceFragment();
            case HEADER_CREDENTIALS -> new CredentialPreferenceFragment();
            case HEADER_INTERVALS -> new IntervalPreferenceFragment();
            case HEADER_CALLTHROUGH -> new CallthroughPreferenceFragment();
            case HEADER_CALLMONITOR -> new CallMonitorPreferenceFragment();
            case HEADER_MY_FRITZ_BOXES -> new MyFritzBoxes();
            case HEADER_CALLSLIST -> new CallsListPreferenceFragment();
            default -> new MainPreferenceFragment();
        };
    }

    /**
     * Opens the web help page for a header or tab id plus a preference key. findHelpLink turns
     * root into a page name. The URL carries page, topic (the key), app version code and SDK
     * level, e.g. "...?page=P&topic=K&versionCode=V&sdk=34". The three-argument overload then
     * appends the app parameters with "&", since a "?" is already present.
     */
    public static void dialogWebHelp(Context context, String title, String root, String key) {
        String helpLink = findHelpLink(context, root);

        Log.d("Settings.dialogWebHelp: title = " + title + ", headerOrTabId = " + root + ", key = " + key + ", helpLink = " + helpLink);

        // A root without a help page opens nothing at all.
        if (!Tools.isNotEmpty(helpLink))
            return;

        int versionCode = Tools.appVersionCode(context);
        int sdk = Build.VERSION.SDK_INT;
        String url = context.getString(R.string.webHelpUrl) + "?page=" + helpLink + "&topic=" + key + "&versionCode=" + versionCode + "&sdk=" + sdk;

        Log.d("Settings.dialogWebHelp: url = " + url);

        dialogWebHelp(context, title, url);
    }

    /**
     * Shows a single-choice list of help and contact actions from R.array.helpEntries. An optional
     * topic entry is put at the top when both title and link are set.
     */
    public static void dialogHelp(Context context, String title, String link) {
        Log.d("Settings.dialogHelp: contextHelpTitle = " + title + ", contextHelpLink = " + link);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.helpAndContact);

        String[] entries = context.getResources().getStringArray(R.array.helpEntries);

        final int offset;

        // With a topic entry the rows shift down by one, so offset -1 realigns them: row 0 gives
        // case -1 (the topic page) and row 1 gives case 0 (the first fixed entry). Without a
        // topic, offset 0 maps row 0 straight to case 0.
        if (Tools.isNotEmpty(title) && Tools.isNotEmpty(link)) {
            offset = -1;
            entries = Tools.arrayPrepend(entries, title);
        } else
            offset = 0;

        // Cases 0 to 5 follow the order of helpEntries, so reordering that array means changing
        // this switch too. A row past case 5 does nothing.
        builder.setSingleChoiceItems(entries, -1, (dialog, which) -> {
            switch (which + offset) {

                case -1:
                    dialogWebHelp(context, title, link);
                    break;

                case 0:
                    Tools.openWebsiteWithAppParams(context, context.getString(R.string.boxToGoUrl));
                    break;

                case 1:
                    Tools.openWebsiteWithAppParams(context, context.getString(R.string.faqUrl));
                    break;

                case 2:
                    Tools.openWebsiteWithAppParams(context, context.getString(R.string.forumUrl));
                    break;

                case 3:
                    Main.mailtoDeveloper(context);
                    break;

                case 4:
                    Main.callDeveloper(context);
                    break;

                case 5:
                    Main.whatsApp(context, context.getString(R.string.phone), "");
                    break;

            }
        });

        // Any exception from show is swallowed, for example when the context can no longer host a
        // window, so a help tap does not crash the caller.
        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Help dialog with only the fixed entries and no topic row.
     */
    public static void dialogHelp(Context context) {
        dialogHelp(context, null, null);
    }

    /**
     * Maps a settings header or a main-screen tab id to a help page name from string resources.
     * HEADER_INTERVALS and HEADER_REFRESH share one page, as do HEADER_CALLSLIST and the plain
     * "callslist" tab id. A null or unknown root returns null.
     */
    public static String findHelpLink(Context context, String root) {
        if (root != null) {
            if (root.equals(HEADER_CREDENTIALS))
                return context.getString(R.string.credentialsHelpLink);
            else if (root.equals(HEADER_CALLSLIST))
                return context.getString(R.string.callslistHelpLink);
            else if (root.equals(HEADER_CALLMONITOR))
                return context.getString(R.string.callMonitorHelpLink);
            else if (root.equals(HEADER_INTERVALS))
                return context.getString(R.string.intervalsHelpLink);
            else if (root.equals(HEADER_REFRESH))
                return context.getString(R.string.intervalsHelpLink);
            else if (root.equals(HEADER_CALLTHROUGH))
                return context.getString(R.string.callthroughHelpLink);
            else if (root.equals(HEADER_COMMON))
                return context.getString(R.string.commonHelpLink);
            else if (root.equals(HEADER_MY_FRITZ_BOXES))
                return context.getString(R.string.myfritzboxesHelpLink);
            else if (root.equals("callslist"))
                return context.getString(R.string.callslistHelpLink);
            else if (root.equals("diversion"))
                return context.getString(R.string.diversionHelpLink);
            else if (root.equals("mailbox"))
                return context.getString(R.string.mailboxhelplink);
            else if (root.equals("phonebook"))
                return context.getString(R.string.phonebookhelplink);
            else if (root.equals("wlan"))
                return context.getString(R.string.wlanhelplink);
            else if (root.equals("homenet"))
                return context.getString(R.string.homenethelplink);
            else if (root.equals("smarthome"))
                return context.getString(R.string.smarthomehelplink);
            else if (root.equals("netmonitor"))
                return context.getString(R.string.netmonitorhelplink);
            else if (root.equals("childprotection"))
                return context.getString(R.string.childprotectionhelplink);
        }

        return null;
    }

    /**
     * The dialog title is R.string.helpFor formatted with the header title, and the topic link is
     * the header's page name. For a root that findHelpLink does not know, the link is null, so
     * dialogHelp leaves out the topic row.
     */
    public static void dialogHeaderHelp(Context context, String headerTitle, String root) {
        Log.d("Settings.dialogHeaderHelp: title = " + headerTitle + ", headerOrTabId = " + root);

        String title = context.getString(R.string.helpFor, headerTitle);
        String helpLink = findHelpLink(context, root);

        dialogHelp(context, title, helpLink);
    }

    /**
     * Starts the in-app WebViewBrowser with help title, subtitle and URL. A non-empty url gets
     * Tools.appParams appended, joined by "&" if it already has a query and by "?" otherwise. A
     * null or empty url is passed through unchanged.
     */
    public static void dialogWebHelp(Context context, String title, String url) {
        Log.d("Settings.dialogWebHelp: title = " + title + ", url = " + url);

        if (Tools.isNotEmpty(url))
            url = url + (url.contains("?") ? "&" : "?") + Tools.appParams(context);

        Intent webIntent = new Intent(context, WebViewBrowser.class);
        webIntent.putExtra("title", context.getString(R.string.help));
        webIntent.putExtra("subTitle", title);
        webIntent.putExtra("url", url);
        webIntent.putExtra("showMoreHelp", true);
        webIntent.putExtra("enableSwipeRefersh", false);
        context.startActivity(webIntent);
    }

    /**
     * Default for a string key is a string resource whose name is "default" followed by the key as
     * Tools.firstCharUpperCase returns it, found by name at runtime. getIdentifier returns 0 when
     * there is no such resource, and then the default is the empty string.
     */
    public static String getDefaultString(Context context, String key) {
        String defaultKey = "default" + Tools.firstCharUpperCase(key);
        int defaultResId = context.getResources().getIdentifier(defaultKey, "string", context.getPackageName());

        return defaultResId > 0 ? context.getResources().getString(defaultResId) : "";
    }

    /**
     * Same naming scheme among the bool resources; a missing resource gives false.
     */
    public static boolean getDefaultBoolean(Context context, String key) {
        String defaultKey = "default" + Tools.firstCharUpperCase(key);
        int defaultResId = context.getResources().getIdentifier(defaultKey, "bool", context.getPackageName());

        return defaultResId > 0 && context.getResources().getBoolean(defaultResId);
    }

    /**
     * Same naming scheme among the integer resources; a missing resource gives 0.
     */
    public static int getDefaultInt(Context context, String key) {
        String defaultKey = "default" + Tools.firstCharUpperCase(key);

        int defaultResId = context.getResources().getIdentifier(defaultKey, "integer", context.getPackageName());

        return defaultResId > 0 ? context.getResources().getInteger(defaultResId) : 0;
    }

    /**
     * Each box has its own file: box 0 uses "de.boxtogo.boxtogo_preferences" and box 3 uses
     * "de.boxtogo.boxtogo_preferences3". Only the plain file is checked, never the encrypted one.
     */
    public static boolean preferenceExists(Context context, int boxId, String key) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).contains(key);
    }

    public static boolean preferenceExists(Context context, String key) {
        return preferenceExists(context, 0, key);
    }

    /**
     * def is returned only when the key is absent. A stored value wins, even an empty string.
     */
    public static String getPreference(Context context, int boxId, String key, String def) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getString(key, def);
    }

    /**
     * Falls back to the resource default from getDefaultString when the key is absent.
     */
    public static String getPreference(Context context, int boxId, String key) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getString(key, Settings.getDefaultString(context, key));
    }

    /**
     * Reads box 0 with the resource default.
     */
    public static String getPreference(Context context, String key) {
        return getPreference(context, 0, key, getDefaultString(context, key));
    }

    public static String getPreference(Context context, String key, String def) {
        return getPreference(context, 0, key, def);
    }

    /**
     * Reads a password stored by the SimpleCrypt scheme in the plain file, with key and algorithm
     * taken from string resources. If decryption throws, the raw stored value is returned, so a
     * value that was never encrypted still comes through. A missing key sends def through decrypt,
     * and if that throws, def itself comes back.
     */
    public static String getPasswordPreferenceOld(Context context, int boxId, String name, String def) {
        SharedPreferences sp = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE);
        String key = context.getResources().getString(R.string.cryptkey);

        try {
            String cipherAlgorithm = context.getString(R.string.cipherAlgorithm);
            return SimpleCrypt.decrypt(key, sp.getString(name, def), cipherAlgorithm);
        } catch (Exception e) {
            return sp.getString(name, def);
        }
    }

    /**
     * Opens a box's encrypted preference file, named like the plain one, e.g.
     * "de.boxtogo.boxtogo_encrypted_preferences3" for box 3. Keys are encrypted with AES256-SIV
     * and values with AES256-GCM under a MasterKey from the Android keystore. Any failure while
     * building key or file is logged and null is returned; both callers in this class check for
     * null.
     */
    public static SharedPreferences getEncryptedSharedPreferences(Context context, int boxId) {
        SharedPreferences sp = null;

        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            sp = EncryptedSharedPreferences.create(
                    context,
                    "de.boxtogo.boxtogo_encrypted_preferences" + (boxId == 0 ? "" : boxId),
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception ex) {
            Log.w("Settings.getEncryptedSharedPreferences", ex);
        }

        return sp;
    }

    /**
     * Runs migratePasswords across all boxes before each read, so a password still in an older
     * store reaches the encrypted file first. Returns def when the encrypted file cannot be opened
     * or has no such entry.
     */
    public static String getPasswordPreference(Context context, int boxId, String name, String def) {
        migratePasswords(context);
        SharedPreferences sp = getEncryptedSharedPreferences(context, boxId);
        return sp != null ? sp.getString(name, def) : def;
    }

    public static String getPasswordPreference(Context context, String name, String def) {
        return getPasswordPreference(context, 0, name, def);
    }

    /**
     * Boolean read with an explicit default. SharedPreferences throws ClassCastException if the
     * key holds a value of another type.
     */
    public static boolean getPreference(Context context, int boxId, String key, boolean def) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getBoolean(key, def);
    }

    /**
     * Boolean read that falls back to the bool resource default.
     */
    public static boolean getBoolPreference(Context context, int boxId, String key) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getBoolean(key, Settings.getDefaultBoolean(context, key));
    }

    /**
     * Reads box 0 through the boolean overload, with the resource default.
     */
    public static boolean getBoolPreference(Context context, String key) {
        return getPreference(context, key, getDefaultBoolean(context, key));
    }

    /**
     * Int read that falls back to the integer resource default.
     */
    public static int getIntPreference(Context context, int boxId, String key) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getInt(key, Settings.getDefaultInt(context, key));
    }

    public static int getIntPreference(Context context, String key) {
        return getPreference(context, key, getDefaultInt(context, key));
    }

    public static boolean getPreference(Context context, String key, boolean def) {
        return getPreference(context, 0, key, def);
    }

    public static int getPreference(Context context, int boxId, String key, int def) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getInt(key, def);
    }

    public static int getPreference(Context context, String key, int def) {
        return getPreference(context, 0, key, def);
    }

    public static long getPreference(Context context, int boxId, String name, long def) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getLong(name, def);
    }

    public static long getPreference(Context context, String name, long def) {
        return getPreference(context, 0, name, def);
    }

    /**
     * Writes synchronously with commit and returns its result, so callers can tell whether the
     * value was saved.
     */
    public static boolean setPreference(Context context, int boxId, String key, String value) {
        Log.d("Settings.setPreference.String: boxId = " + boxId + ", key = " + key + ", value = " + value);

        SharedPreferences.Editor editor = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).edit();
        editor.putString(key, value);

        return editor.commit();
    }

    public static boolean setPreference(Context context, String key, String value) {
        return setPreference(context, 0, key, value);
    }

    /**
     * Same commit-based write for a boolean.
     */
    public static boolean setPreference(Context context, int boxId, String key, boolean value) {
        Log.d("Settings.setPreference.boolean: boxId = " + boxId + ", key = " + key + ", value = " + value);

        SharedPreferences.Editor editor = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).edit();
        editor.putBoolean(key, value);

        return editor.commit();
    }

    public static boolean setPreference(Context context, String key, boolean value) {
        return setPreference(context, 0, key, value);
    }

    /**
     * Same commit-based write for an int.
     */
    public static boolean setPreference(Context context, int boxId, String key, int value) {
        Log.d("Settings.setPreference.int: boxId = " + boxId + ", key = " + key + ", value = " + value);

        SharedPreferences.Editor editor = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).edit();
        editor.putInt(key, value);

        return editor.commit();
    }

    public static boolean setPreference(Context context, String key, int value) {
        return setPreference(context, 0, key, value);
    }

    /**
     * Same commit-based write for a long.
     */
    public static boolean setPreference(Context context, int boxId, String key, long value) {
        Log.d("Settings.setPreference.long: boxId = " + boxId + ", key = " + key + ", value = " + value);

        SharedPreferences.Editor editor = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).edit();
        editor.putLong(key, value);

        return editor.commit();
    }

    public static boolean setPreference(Context context, String key, long value) {
        return setPreference(context, 0, key, value);
    }

    /**
     * Stores a list as one string joined by Tools.implode with the given separator and
     * deactivatedValue. getListPreference splits it again with Tools.explode.
     */
    public static boolean setPreference(
            Context context,
            int boxId,
            String key,
            List<String> list,
            String separator,
            String deactivatedValue
    ) {
        return setPreference(context, boxId, key, Tools.implode(list, separator, deactivatedValue));
    }

    /**
     * List write with an empty deactivatedValue.
     */
    public static boolean setPreference(Context context, int boxId, String key, List<String> list, String separator) {
        return setPreference(context, boxId, key, list, separator, "");
    }

    /**
     * Comma-separated list write, the format the four-argument getListPreference reads back.
     */
    public static boolean setPreference(Context context, int boxId, String key, List<String> list) {
        return setPreference(context, boxId, key, list, ",");
    }

    /**
     * Password write for box 0 that also forwards the value to ConnectionService.
     */
    public static boolean setPasswordPreference(Context context, String preferenceKey, String value) {
        return setPasswordPreference(context, 0, preferenceKey, value, true);
    }

    public static boolean setPasswordPreference(Context context, int boxId, String preferenceKey, String value) {
        return setPasswordPreference(context, boxId, preferenceKey, value, true);
    }

    /**
     * Writes a password to the box's encrypted file and returns the result of commit. The result
     * stays false when that file cannot be opened. With sendToService, the name and value also go
     * to ConnectionService as a "setEncryptedPreference" action through
     * Main.startForegroundService. That happens whenever the file opened, whatever commit
     * returned.
     */
    public static boolean setPasswordPreference(
            Context context,
            int boxId,
            String preferenceKey,
            String value,
            boolean sendToService
    ) {
        // Only MASKED_PASSWORD reaches this log line, not the value.
        Log.d("Settings.setPreference.Password: boxId = " + boxId + ", key = " + preferenceKey + ", password = " + MASKED_PASSWORD + ", sendToService = " + sendToService);

        boolean result = false;
        SharedPreferences sp = getEncryptedSharedPreferences(context, boxId);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(preferenceKey, value);
            result = editor.commit();

            if (sendToService) {
                Intent intent = new Intent(context, ConnectionService.class);
                intent.putExtra("action", "setEncryptedPreference");
                intent.putExtra("boxid", boxId);
                intent.putExtra("name", preferenceKey);
                intent.putExtra("value", value);

                Main.startForegroundService(context, intent);
            }
        }

        // Speichere verschlüsseltes Passwort zusätzlich
        if (!Tools.isFull()) {
            // When Tools.isFull is false, a second copy goes into the plain file under the key
            // plus "_temp". KEY_BOXTOGO_PASSWORD is copied as given, while any other key is
            // SimpleCrypt-encrypted first. An empty or null value deletes that copy instead.
            if (Tools.isNotEmpty(value)) {
                String key = context.getResources().getString(R.string.cryptkey);
                String cipherAlgorithm = context.getString(R.string.cipherAlgorithm);

                try {
                    if (preferenceKey.equals(KEY_BOXTOGO_PASSWORD))
                        setPreference(context, boxId, preferenceKey + "_temp", value);
                    else
                        setPreference(context, boxId, preferenceKey + "_temp", SimpleCrypt.encrypt(key, value, cipherAlgorithm));
                } catch (Exception e) {
                    // A failure here only loses the "_temp" copy; the returned result still
                    // reflects the encrypted write.
                    Log.w("Settings.setPasswordPreference", e);
                }
            } else
                deletePreference(context, boxId, preferenceKey + "_temp");
        }

        return result;
    }

    /**
     * Removes one key with apply, which writes in the background, unlike the setters' commit, so
     * no success flag is available.
     */
    public static void deletePreference(Context context, int boxId, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).edit();
        editor.remove(key);
        editor.apply();
    }

    public static void deletePreference(Context context, String key) {
        deletePreference(context, 0, key);
    }

    /**
     * Clears every key in the box's plain file. The encrypted password file for that box is not
     * touched.
     */
    public static void deleteAllPreferences(Context context, int boxId) {
        SharedPreferences sp = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE);
        Map<String, ?> preferences = sp.getAll();
        SharedPreferences.Editor editor = sp.edit();

        for (String key : preferences.keySet())
            editor.remove(key);

        editor.apply();
    }

    /**
     * Returns the stored object with its own type, or null when absent. migrateCheckCert uses it
     * to check a value's type without risking a ClassCastException.
     */
    public static Object getPreferenceObject(Context context, int boxId, String key) {
        return context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Settings.PREF_MODE).getAll().get(key);
    }

    /**
     * Reads the raw string with a null default, so an absent key returns def rather than an empty
     * list. A stored "a,b" with separator "," becomes the items Tools.explode yields for it.
     */
    public static List<String> getListPreference(Context context, int boxId, String key, String separator, List<String> def) {
        String s = getPreference(context, boxId, key, (String) null);

        return s != null ? Tools.explode(s, separator) : def;
    }

    public static List<String> getListPreference(Context context, int boxId, String key, List<String> def) {
        return getListPreference(context, boxId, key, ",", def);
    }

    /**
     * Moves passwords into the encrypted files for every box in BoxChoose.getBoxIdSet. For each
     * key in PASSWORD_KEYS found in the plain file, the value is read and written through
     * setPasswordPreference, which also notifies ConnectionService. The plain entry is deleted
     * only if that commit succeeded, so a failed write leaves it for the next call. Later calls
     * find nothing left to move for keys already migrated.
     */
    public static void migratePasswords(Context context) {
        for (int boxId : BoxChoose.getBoxIdSet(context)) {
            for (String passwordKey : PASSWORD_KEYS) {
                if (preferenceExists(context, boxId, passwordKey)) {
                    String encryptedPassword;

                    if (KEY_BOXTOGO_PASSWORD.equals(passwordKey))
                        encryptedPassword = getPreference(context, boxId, passwordKey, (String) null);
                    else
                        encryptedPassword = getPasswordPreferenceOld(context, boxId, passwordKey, (String) null);

                    if (encryptedPassword != null) {
                        if (setPasswordPreference(context, boxId, passwordKey, encryptedPassword))
                            deletePreference(context, boxId, passwordKey);
                    }
                }
            }

            // Second source: SettingsDatabase entries whose keys findKeys returns for
            // "remotecontrol_password_". Each is SimpleCrypt-decrypted and saved under the same
            // key in the encrypted file. The database row is removed only after a successful
            // commit, and a decryption error is logged and leaves the row in place.
            for (String key : SettingsDatabase.getInstance().findKeys(context.getContentResolver(), boxId, "remotecontrol_password_")) {
                String encryptedPassword = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, key, null);

                if (encryptedPassword != null) {
                    try {
                        String cipherAlgorithm = context.getString(R.string.cipherAlgorithm);
                        String password = SimpleCrypt.decrypt(context.getResources().getString(R.string.cryptkey), encryptedPassword, cipherAlgorithm);

                        if (setPasswordPreference(context, boxId, key, password))
                            SettingsDatabase.getInstance().remove(context.getContentResolver(), boxId, key);
                    } catch (Exception e) {
                        Log.w("Settings.migratePasswords", e);
                    }
                }
            }
        }
    }

    /**
     * Theme-aware drawable lookup; see themeResId.
     */
    public static int drawableResId(Context context, int resId) {
        return themeResId(context, resId, "drawable");
    }

    /**
     * Drawable chosen by the system's night mode rather than by the app theme.
     */
    public static int drawableResIdSystem(Context context, int resId) {
        return themeResIdSystem(context, resId, "drawable");
    }

    /**
     * With fixedLightVersion true, the "_light" variant is used whatever the theme; with false,
     * the lookup uses the resource's own name. Ids of 0 or below are returned as they are, since
     * getResourceEntryName throws for them. A missing variant yields the original id.
     */
    public static int drawableResId(Context context, int resId, boolean fixedLightVersion) {
        if (resId <= 0)
            return resId;

        String resourceName = context.getResources().getResourceEntryName(resId);
        int modifierResId = context.getResources().getIdentifier(resourceName + (fixedLightVersion ? "_light" : ""), "drawable", context.getPackageName());

        return modifierResId != 0 ? modifierResId : resId;
    }

    /**
     * Theme-aware layout lookup; see themeResId.
     */
    public static int layoutResId(Context context, int resId) {
        return themeResId(context, resId, "layout");
    }

    /**
     * Swaps a resource id for its "_light" twin when the app theme is light. The entry name of
     * resId gets "_light" appended and is looked up in the same resource type. A drawable "ic_x"
     * thus becomes "ic_x_light" if that exists, otherwise resId comes back. With a dark theme the
     * plain name is looked up, which resolves to the resource itself.
     */
    public static int themeResId(Context context, int resId, String resource) {
        if (resId <= 0)
            return resId;

        String resourceName = context.getResources().getResourceEntryName(resId);
        int modifierResId = context.getResources().getIdentifier(resourceName + (isThemeLight(context) ? "_light" : ""), resource, context.getPackageName());

        return modifierResId != 0 ? modifierResId : resId;
    }

    /**
     * Like themeResId, but follows the system UI mode: "_light" is appended whenever night mode is
     * off, even if the app theme says otherwise.
     */
    public static int themeResIdSystem(Context context, int resId, String resource) {
        if (resId <= 0)
            return resId;

        String resourceName = context.getResources().getResourceEntryName(resId);
        int modifierResId = context.getResources().getIdentifier(resourceName + (isNightModeActive(context) ? "" : "_light"), resource, context.getPackageName());

        return modifierResId != 0 ? modifierResId : resId;
    }

    /**
     * Dialog icons use the same theme-aware lookup as other drawables.
     */
    public static int dialogDrawableResId(Context context, int resId) {
        return drawableResId(context, resId);
    }

    /**
     * uiMode packs several flags. Masking with UI_MODE_NIGHT_MASK isolates the night bits before
     * the comparison with UI_MODE_NIGHT_YES.
     */
    public static boolean isNightModeActive(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns a style name. The KEY_THEME preference counts only when Tools.isFull is true, and
     * "auto" then resolves to "AppTheme" at night and "AppThemeLight" by day. Otherwise the light
     * theme is always returned. refreshThemeAndLanguage turns the name into a style id.
     */
    public static String getTheme(Context context) {
        if (Tools.isFull()) {
            String theme = getPreference(context, KEY_THEME);

            if ("auto".equals(theme))
                theme = isNightModeActive(context) ? "AppTheme" : "AppThemeLight";

            return theme;
        } else
            return "AppThemeLight";
    }

    /**
     * Compares with the style names from getTheme. A stored theme other than these two makes both
     * isThemeLight and isThemeDark false.
     */
    public static boolean isThemeLight(Context context) {
        return "AppThemeLight".equals(getTheme(context));
    }

    public static boolean isThemeDark(Context context) {
        return "AppTheme".equals(getTheme(context));
    }

    /**
     * Rebuilds the launcher's dynamic shortcuts from a comma-separated list of SHORTCUT_* ids,
     * e.g. "callslist,wps,settings". Empty and unknown items are skipped. When the list is empty,
     * or BoxToGoPassword.isActivated returns true, all dynamic shortcuts are removed instead.
     */
    public static void refreshShortcuts(Context context, String preference) {
        Log.d("Settings.refreshShortcuts: value = " + preference);

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        // The box id for dialog-based shortcuts is read once here and baked into their intents.
        int boxId = BoxChoose.getBoxId(context);

        if (Tools.isNotEmpty(preference) && !BoxToGoPassword.isActivated(context)) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            for (String shortcut : preference.split(",")) {
                if (Tools.isNotEmpty(shortcut)) {

                    // Each shortcut intent gets an empty action because the platform refuses
                    // shortcut intents that have none. Tab shortcuts open Main with a "tab" extra
                    // naming the page.
                    if (shortcut.equals(Settings.SHORTCUT_CALLSLIST)) {
                        shortcuts.add(
                                new ShortcutInfo.Builder(context, shortcut)
                                        .setShortLabel(context.getString(R.string.callslist))
                                        .setLongLabel(context.getString(R.string.callslist))
                                        .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_callslist))
                                        .setIntent(new Intent(context, Main.class)
                                                .setAction("")
                                                .putExtra("tab", Settings.SHORTCUT_CALLSLIST))
                                        .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_DIVERSION)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.diversion))
                                .setLongLabel(context.getString(R.string.diversion))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_diversion))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", Settings.SHORTCUT_DIVERSION))
                                .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_MAILBOX)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.mailbox))
                                .setLongLabel(context.getString(R.string.mailbox))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_mailbox))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", Settings.SHORTCUT_MAILBOX))
                                .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_PHONEBOOK)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.phonebook))
                                .setLongLabel(context.getString(R.string.phonebook))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_phonebook))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", Settings.SHORTCUT_PHONEBOOK))
                                .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_WLAN_AND_TOOLS)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.wlan))
                                .setLongLabel(context.getString(R.string.wlan))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_wlan))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", Settings.SHORTCUT_WLAN_AND_TOOLS))
                                .build());
                    }

                    if (shortcut.equals(Settings.SHORTCUT_WLAN_GUEST)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.wlanGuestTitle))
                                .setLongLabel(context.getString(R.string.wlanGuestTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_wlan_guest))
                                .setIntent(new Intent(context, WlanGuestDialog.class)
                                        .setAction("")
                                        .putExtra("boxid", boxId))
                                .build());
                    }

                    if (shortcut.equals(Settings.SHORTCUT_QR_CODE)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.qrCodeTitle))
                                .setLongLabel(context.getString(R.string.qrCodeTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_qr_code))
                                .setIntent(new Intent(context, QrCodeDialog.class)
                                        .setAction("")
                                        .putExtra("boxid", boxId))
                                .build());
                    }

                    // WPS, send fax and user interface form one if/else chain while the rest are
                    // separate ifs. An item matches at most one id, so each item adds at most one
                    // shortcut either way.
                    if (shortcut.equals(Settings.SHORTCUT_WPS)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.wpsTitle))
                                .setLongLabel(context.getString(R.string.wpsTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_wps))
                                .setIntent(new Intent(context, WpsDialog.class)
                                        .setAction("")
                                        .putExtra("boxid", boxId))
                                .build());
                    } else if (shortcut.equals(Settings.SHORTCUT_SEND_FAX)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.sendFaxTitle))
                                .setLongLabel(context.getString(R.string.sendFaxTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_send_fax))
                                .setIntent(new Intent(context, SendFax.class)
                                        .setAction("")
                                        .putExtra("boxid", boxId))
                                .build());
                    } else if (shortcut.equals(Settings.SHORTCUT_USER_INTERFACE)) {
                        // The user interface is opened through Main's "action" extra rather than a
                        // tab.
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.userinterfaceTitle))
                                .setLongLabel(context.getString(R.string.userinterfaceTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_userinterface))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("action", Settings.SHORTCUT_USER_INTERFACE))
                                .build());
                    }

                    if (shortcut.equals(Settings.SHORTCUT_HOMENET)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.homeNet))
                                .setLongLabel(context.getString(R.string.homeNet))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_homenet))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", Settings.SHORTCUT_HOMENET))
                                .build()
                        );
                    }

                    // Smart home, net monitor and child protection pass the tab values
                    // "smarthome", "netmonitor" and "childprotection". These differ from their
                    // SHORTCUT_* ids but match the tab ids known to findHelpLink.
                    if (shortcut.equals(Settings.SHORTCUT_SMART_HOME)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.smartHomeTitle))
                                .setLongLabel(context.getString(R.string.smartHomeTitle))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_smart_home))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", "smarthome"))
                                .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_NET_MONITOR)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.netMonitor))
                                .setLongLabel(context.getString(R.string.netMonitor))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_net_monitor))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", "netmonitor"))
                                .build()
                        );
                    }

                    if (shortcut.equals(Settings.SHORTCUT_CHILD_PROTECTION)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.childProtection))
                                .setLongLabel(context.getString(R.string.childProtection))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_child_protection))
                                .setIntent(new Intent(context, Main.class)
                                        .setAction("")
                                        .putExtra("tab", "childprotection"))
                                .build()
                        );
                    }

                    // Callthrough and dial helper dialogs are started without a box id.
                    if (shortcut.equals(SHORTCUT_CALLTHROUGH)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.callthrough))
                                .setLongLabel(context.getString(R.string.callthrough))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_callthrough))
                                .setIntent(new Intent(context, CallthroughDialog.class)
                                        .setAction(""))
                                .build()
                        );
                    }

                    if (shortcut.equals(SHORTCUT_DIAL_HELPER)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.dialHelper))
                                .setLongLabel(context.getString(R.string.dialHelper))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_dial_helper))
                                .setIntent(new Intent(context, DialHelperDialog.class)
                                        .setAction(""))
                                .build()
                        );
                    }

                    if (shortcut.equals(SHORTCUT_SETTINGS)) {
                        shortcuts.add(new ShortcutInfo.Builder(context, shortcut)
                                .setShortLabel(context.getString(R.string.settings))
                                .setLongLabel(context.getString(R.string.settings))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_settings))
                                .setIntent(new Intent(context, Settings.class)
                                        .setAction("")
                                        .putExtra("boxid", boxId))
                                .build()
                        );
                    }
                }
            }

            // Trims from the end down to the platform's per-activity limit, so items earlier in
            // the preference win. With a limit of 4 and six ids, the last two are dropped.
            while (shortcuts.size() > shortcutManager.getMaxShortcutCountPerActivity())
                shortcuts.remove(shortcuts.size() - 1);

            shortcutManager.setDynamicShortcuts(shortcuts);
        } else
            shortcutManager.removeAllDynamicShortcuts();
    }

    /**
     * Dialog for a list's refresh intervals, with two lists side by side and a refresh-at-start
     * checkbox under each. The left list and checkbox pair with the "_wifi" flag and the true
     * argument to Main.setAlarm; the right ones pair with "_mobile" and false. The saved value is
     * "left,right" under KEY_INTERVAL_PREFIX plus type. A non-null handler receives an empty
     * message 0 after OK.
     */
    public static void dialogListsInterval(Context context, int boxId, String type, Handler handler) {
        Log.d("Settings.dialogListsInterval: boxId = " + boxId + ", key = " + type);

        View view = LayoutInflater.from(context).inflate(R.layout.double_list, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.listsIntervalTitle);
        builder.setView(view);

        final ListView listViewLeft = view.findViewById(R.id.listViewLeft);
        final ListView listViewRight = view.findViewById(R.id.listViewRight);

        // The calls list has its own entry and value arrays; every other type shares the generic
        // pair. Both lists show the same entries.
        int entriesResId = type.equals("callslist") ?  R.array.intervalEntriesCallslist : R.array.listsIntervalEntries;
        int valuesResId = type.equals("callslist") ?  R.array.intervalEntryValuesCallslist : R.array.listsIntervalEntryValues;

        final CharSequence[] entryValues = context.getResources().getTextArray(valuesResId);

        listViewLeft.setAdapter(new ArrayAdapter<>(context, R.layout.double_list_item, context.getResources().getTextArray(entriesResId)));
        listViewRight.setAdapter(new ArrayAdapter<>(context, R.layout.double_list_item, context.getResources().getTextArray(entriesResId)));

        listViewLeft.setOnItemClickListener((parent, ignoredView, position, id) -> {
            Log.d("Settings.dialogListsInterval.onPrepareDialogBuilder.onItemClick: position = " + position);
            // The tag keeps the tapped position so the OK handler can read it later.
            listViewLeft.setTag(position);
        });

        listViewRight.setOnItemClickListener((parent, ignoredView, position, id) -> {
            Log.d("Settings.dialogListsInterval.onPrepareDialogBuilder.onItemClick: position = " + position);
            listViewRight.setTag(position);
        });

        // A stored "15,60" checks the positions of "15" and "60" in entryValues and seeds both
        // tags with them. A value that is not two numbers leaves both lists unchecked.
        String interval = getPreference(context, boxId, KEY_INTERVAL_PREFIX + type);
        Log.d("Settings.dialogListsInterval.start: value = " + interval);

        if (Tools.isNotEmpty(interval)) {
            String[] values = interval.split(",");

            if (values.length > 1 && Tools.isNumeric(values[0]) && Tools.isNumeric(values[1])) {
                int intervalLeft = Tools.valueToPosition(values[0], entryValues);
                int intervalRight = Tools.valueToPosition(values[1], entryValues);

                listViewLeft.setItemChecked(intervalLeft, true);
                listViewRight.setItemChecked(intervalRight, true);

                listViewLeft.setTag(intervalLeft);
                listViewRight.setTag(intervalRight);
            }
        }

        final CheckBox checkBoxLeft = view.findViewById(R.id.checkBoxLeft);
        final CheckBox checkBoxRight = view.findViewById(R.id.checkBoxRight);

        checkBoxLeft.setChecked(getPreference(context, boxId, "refreshatstart_" + type + "_wifi", false));
        checkBoxRight.setChecked(getPreference(context, boxId, "refreshatstart_" + type + "_mobile", false));

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            int positionLeft = (int) listViewLeft.getTag();
            int positionRight = (int) listViewRight.getTag();

            Log.d("Settings.dialogListsInterval.onPrepareDialogBuilder.onClick: positionLeft = " + positionLeft + ", positionRight = " + positionRight);

            // Both positions must lie inside entryValues before the interval is saved and alarms
            // are set. Otherwise those stay unchanged, while the two checkboxes below are still
            // saved.
            if (positionLeft >= 0 && positionLeft <= entryValues.length - 1 && positionRight >= 0 && positionRight <= entryValues.length - 1) {
                String valueLeft = entryValues[positionLeft].toString();
                String valueRight = entryValues[positionRight].toString();
                String value = valueLeft + "," + valueRight;

                Log.d("Settings.dialogListsInterval.onPrepareDialogBuilder.onClick: value = " + value);

                setPreference(context, boxId, KEY_INTERVAL_PREFIX + type, value);

                // One alarm per side, each from its chosen value parsed as a long.
                Main.setAlarm(context, boxId, type, Long.parseLong(valueLeft), true, true, true);
                Main.setAlarm(context, boxId, type, Long.parseLong(valueRight), false, true, true);
            }

            Log.d("Settings.dialogListsInterval.onPrepareDialogBuilder.onClick: checkBoxLeft = " + checkBoxLeft.isChecked() + ", checkBoxRight = " + checkBoxRight.isChecked());

            setPreference(context, boxId, "refreshatstart_" + type + "_wifi", checkBoxLeft.isChecked());
            setPreference(context, boxId, "refreshatstart_" + type + "_mobile", checkBoxRight.isChecked());

            if (handler != null)
                handler.sendEmptyMessage(0);
        });

        builder.setNegativeButton(R.string.cancel, null);

        // The dialog is created before the hint listener, so that listener can dismiss it before
        // opening the FAQ page.
        AlertDialog dialog = builder.create();

        TextView textViewHint = view.findViewById(R.id.textViewHint);

        textViewHint.setOnClickListener(v -> {
            try {
                dialog.dismiss();
                Tools.openWebsiteWithAppParams(context, context.getString(R.string.faqAkku));
            } catch (Exception e) {
                Log.w("Settings.dialogListsInterval.refreshhint", e);
            }
        });

        dialog.show();
    }

    /**
     * Downloads the reverse-lookup control file on a background thread and reports through the
     * Handler. It sends what 1 when the content is new and non-empty, 2 when unchanged or empty,
     * or an error message. The address comes from box 0's file, while country and area codes come
     * from the given box. Without internet, an "errormessage" message is sent at once and no
     * thread starts.
     */
    public static void downloadReverselookupControlFile(Context context, int boxId, Handler handler) {
        final String controlFile = getPreference(context, KEY_REVERSELOOKUP_CONTROL_FILE_ADDRESS, "");
        Log.d("Settings.downloadReverselookupControlFile: controlFile = " + controlFile);

        if (!NetworkUtils.isInternetConnected(context)) {
            Tools.sendMessage(handler, "errormessage", context.getString(R.string.errorOffline));
            return;
        }

        new Thread() {

            @Override
            public void run() {
                try {
                    URL url = new URL(controlFile);
                    File file = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));

                    // The previous content is kept for comparison. A missing or zero-length file
                    // leaves it null, so any non-empty first download counts as changed.
                    String oldContent = null;

                    if (file.exists() && file.length() > 0)
                        oldContent = Tools.getStringFromFile(file);

                    Tools.downloadFile(url, file, true);

                    String countryCode = Settings.getPreference(context, boxId, KEY_COUNTRY_CODE, "");
                    String areaCode = Settings.getPreference(context, boxId, KEY_AREA_CODE, "");
                    // The downloaded file is handed to ReverseLookup with the box's codes. An
                    // exception from it lands in the catch and reaches the handler instead of 1 or
                    // 2.
                    new ReverseLookup(file, countryCode, areaCode);

                    String newContent = Tools.getStringFromFile(file);

                    Log.d("Settings.downloadReverselookupControlFile: contentOld = " + oldContent);
                    Log.d("Settings.downloadReverselookupControlFile: contentNew = " + newContent);

                    boolean fileChanged = Tools.isNotEmpty(newContent) && !newContent.equals(oldContent);

                    Log.d("Settings.downloadReverselookupControlFile: fileChanged = " + fileChanged);

                    handler.sendEmptyMessage(fileChanged ? 1 : 2);
                } catch (Exception e) {
                    Log.w("Settings.downloadReverselookupControlFile", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    /**
     * Asks whether to restart the app. On yes, a PendingIntent for Main is set on AlarmManager to
     * fire 100 ms later, and System.exit then ends the process so the alarm brings Main back in a
     * fresh one. Cancel only closes the dialog.
     */
    public static void dialogRestart(Context context, String title, String message) {
        Log.d("Settings.dialogRestart");

        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(title);
        builder1.setMessage(message);

        builder1.setPositiveButton(R.string.yes,
                (dialog, id) -> {
                    Intent mStartActivity = new Intent(context, Main.class);
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same request
                    // with this one, combined with the flag Tools.pendingIntentFlag adds.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,  mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT + Tools.pendingIntentFlag());
                    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                });

        builder1.setNegativeButton(R.string.cancel, null);

        try {
            builder1.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Queues a one-off AutoDeativateLogsWorker to run after 24 hours. The unique name with REPLACE
     * means each call cancels a pending request and starts the 24 hours over.
     */
    public static void autoDeaktivateLogs(Context context) {
        Log.d("Settings.autoDeaktivateLogs");

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoDeativateLogsWorker.class)
                .setInitialDelay(24, TimeUnit.HOURS)
                .build();

        WorkManager
                .getInstance(context)
                .enqueueUniqueWork("autoDeactivateLogs", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Asks for a description, then zips the app's files on a background thread and opens an email
     * chooser with the zip attached and the description plus device info as text.
     */
    public static void sendLogs(Context context) {
        Log.d("Settings.sendLogs");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.sendLogsTitle);

        View promptsView = LayoutInflater.from(context).inflate(R.layout.send_logs_subject, null);
        builder.setView(promptsView);

        EditText editTextDescription = promptsView.findViewById(R.id.editTextDescription);

        // The positive button gets a null listener here, and its real listener is attached after
        // show. A builder listener always dismisses the dialog, so this way an empty description
        // keeps the dialog open and focuses the field. getButton returns null until the dialog is
        // shown.
        builder.setPositiveButton(R.string.next, null);

        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener((v) -> {
                    final String description = editTextDescription.getText().toString();

                    if (Tools.isEmpty(description)) {
                        editTextDescription.requestFocus();
                        return;
                    }

                    dialog.dismiss();

                    final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.sendLogsTitle), context.getString(R.string.waitForSendLogs), true, true);

                    // Runs on the main looper. It closes the progress dialog, then shares the zip
                    // named in "filename" or shows the error from "errormessage" and "stacktrace".
                    @SuppressLint("HandlerLeak") final Handler handler = new Handler(context.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ignored) {
                            }

                            final String filename = msg.getData().getString("filename");
                            final String errormessage = msg.getData().getString("errormessage");
                            final String stacktrace = msg.getData().getString("stacktrace");

                            if (Tools.isNotEmpty(filename)) {
                                // The zip is exposed as a content Uri through the FileProvider
                                // authority Main.AUTHORITY_FILE, so receiving apps read it through
                                // a granted Uri instead of a file path.
                                Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, new File(filename));

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("application/zip");

                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email)});

                                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.logsTitle) + " " + Tools.appNameVersion(context));
                                intent.putExtra(Intent.EXTRA_TEXT, description + "\n\n" + Tools.deviceInfo(context, false));
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                intent = Intent.createChooser(intent, context.getResources().getString(R.string.sendEmail));

                                // Read and write permission on the Uri is granted to every
                                // activity that resolves the chooser intent, in addition to the
                                // read flag on the intent itself.
                                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }

                                context.startActivity(intent);
                            } else if (Tools.isNotEmpty(errormessage)) {
                                String message = context.getResources().getString(R.string.errorAccessSd);
                                Tools.dialogError(context, "Settings.sendLogs", R.string.sendLogsTitle, message + "\n\n" + errormessage, stacktrace);
                            }
                        }
                    };

                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                // Each box's settings are exported and its settings database is
                                // written to settings_database.txt first, so both end up in the
                                // zip.
                                for (int boxId : BoxChoose.getBoxIdSet(context)) {
                                    BoxChoose.exportSettings(context, boxId, false, false);

                                    String settings = SettingsDatabase.getInstance().toString(context.getContentResolver(), boxId, null, false);

                                    Tools.writeStringToSD(context, boxId, "settings_database.txt", settings);
                                }

                                String state = Environment.getExternalStorageState();
                                Log.d("Settings.sendLogs: state = " + state);

                                // Without mounted external storage, a BoxToGoException carrying
                                // the state goes to the catch and from there to the handler.
                                if (!Tools.isNotEmpty(state) || !state.equals(Environment.MEDIA_MOUNTED))
                                    throw new BoxToGoException(state);

                                File file = Tools.appFilename(context, "logs.zip");

                                File[] logFiles = Tools.appDirectory(context).listFiles();
                                List<String> files = new ArrayList<>();

                                for (File logFile : logFiles) {
                                    if (!logFile.isDirectory()) {
                                        String logFileName = logFile.getAbsolutePath();
                                        Log.d("Settings.sendLogs: file = " + logFileName);

                                        // The zip itself, PDF and WAV files are left out;
                                        // subdirectories are skipped.
                                        if (!logFileName.endsWith("logs.zip") && !logFileName.endsWith(".pdf") && !logFileName.endsWith(".wav"))
                                            files.add(logFileName);
                                    }

                                }

                                // Only a non-empty file list leads to a zip and a "filename"
                                // message.
                                if (!files.isEmpty()) {
                                    Tools.zip(files, file);
                                    Tools.sendMessage(handler, "filename", file.toString());
                                }
                            } catch (Exception e) {
                                Log.w("Settings.sendLogs", e);
                                Tools.sendMessage(handler, e);
                            }
                        }
                    }.start();
                });
    }

    public static void clearLogs(Context context) {
        clearLogs(context, false);
    }

    /**
     * Deletes every file in the app directory except those whose path contains
     * "reverselookup.xml"; subdirectories stay. silent suppresses both the success toast and the
     * error dialog, but the deletion runs the same.
     */
    public static void clearLogs(Context context, boolean silent) {
        Log.d("Settings.clearLogs: silent = " + silent);

        @SuppressLint("HandlerLeak") final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!silent) {
                    String errormessage = msg.getData().getString("errormessage");
                    String stacktrace = msg.getData().getString("stacktrace");

                    // The empty success message carries no error text, so it takes the toast
                    // branch.
                    if (Tools.isEmpty(errormessage))
                        Toast.makeText(context, R.string.clearLogsSuccess, Toast.LENGTH_LONG).show();
                    else {
                        String message = context.getString(R.string.errorAccessSd);
                        Tools.dialogError(context, "Settings.clearLog", R.string.clearLogsTitle, message + "\n\n" + errormessage, stacktrace);
                    }
                }
            }
        };

        new Thread() {

            @Override
            public void run() {
                try {
                    String state = Environment.getExternalStorageState();
                    Log.d("Settings.clearLogs: state = " + state);

                    if (Tools.isNotEmpty(state) && state.equals(Environment.MEDIA_MOUNTED)) {
                        File directory = Tools.appDirectory(context);
                        // listFiles returns null for a missing or unreadable directory. Both null
                        // cases skip deletion and still report success.
                        File[] files = directory != null ? directory.listFiles() : null;

                        if (files != null) {
                            for (File file : files) {
                                if (!file.isDirectory()) {
                                    String name = file.getAbsolutePath();

                                    if (!name.contains("reverselookup.xml"))
                                        Log.d("Settings.clearLogs: file = " + name + ", deleted = " + file.delete());
                                }

                            }
                        }
                    } else
                        throw new BoxToGoException("Settings.clearLogs", state);

                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.w("Settings.clearLogs", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    /**
     * Edits a password stored in the box's encrypted file, in a dialog inflated from layoutId that
     * must contain editTextPassword and checkBoxPassword. OK saves through setPasswordPreference,
     * which also forwards the value to ConnectionService. Cancel keeps the stored value.
     */
    public static void dialogPassword(Context context, int boxId, Preference pref, int layoutId, InputFilter[] filters) {
        Log.d("Settings.dialogPassword: boxId = " + boxId + ", pref = " + pref);

        String password = Settings.getPasswordPreference(context, boxId, pref.getKey(), "");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(layoutId, null);

        final EditText editTextPassword = view.findViewById(R.id.editTextPassword);
        editTextPassword.setText(password);

        if (filters != null)
            editTextPassword.setFilters(filters);

        final CheckBox checkBox = view.findViewById(R.id.checkBoxPassword);

        // The show-password box starts disabled when a stored password is filled in, so that
        // password cannot be revealed. It turns usable once the field is cleared, and nothing
        // disables it again.
        checkBox.setEnabled(editTextPassword.getText().length() == 0);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changing the transformation method resets the cursor, so the selection is saved and
            // restored around the change.
            int selection = editTextPassword.getSelectionStart();

            if (isChecked) {
                editTextPassword.setTransformationMethod(null);
            } else {
                editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
            }

            editTextPassword.setSelection(selection);
        });

        editTextPassword.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                    checkBox.setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        builder.setView(view);
        builder.setTitle(pref.getTitle());

        builder.setPositiveButton(R.string.ok, (dialog, which) ->
                Settings.setPasswordPreference(context, boxId, pref.getKey(), editTextPassword.getText().toString())
        );

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Sets the style whose name getTheme returns, looked up by name among the app's style
     * resources, then applies the language. onCreate calls it before inflating any views.
     */
    public static void refreshThemeAndLanguage(Context context) {
        String theme = getTheme(context);
        Log.d("Settings.refreshThemeAndLanguage: theme = " + theme);

        context.setTheme(context.getResources().getIdentifier(theme, "style", context.getPackageName()));

        setLanguage(context);
    }

    /**
     * Below API 33 the stored language is applied through AppCompatDelegate. From API 33 on
     * nothing is set here, and getLanguage reads the system's per-app locale instead. An empty
     * preference changes nothing.
     */
    public static void setLanguage(Context context) {
        final String language = Settings.getPreference(context, KEY_LANGUAGE);

        Log.d("Settings.setLanguage: language = " + language);

        if (Build.VERSION.SDK_INT < 33 && Tools.isNotEmpty(language))
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
    }

    /**
     * Dialog variant of refreshThemeAndLanguage: "AppThemeLight" selects the light dialog style,
     * and any other name selects the dark one.
     */
    public static void refreshDialogThemeAndLanguage(Context context) {
        String theme = getTheme(context);
        Log.d("Settings.refreshDialogThemeAndLanguage: theme = " + theme);

        if (theme.equals("AppThemeLight"))
            context.setTheme(R.style.AppDialogThemeLight);
        else
            context.setTheme(R.style.AppDialogTheme);

        setLanguage(context);
    }

    /**
     * Log-safe form of a password: a pair of quote characters when empty, MASKED_PASSWORD
     * otherwise. Logs can thus show whether a password is set without its value.
     */
    public static String logPassword(String password) {
        return Tools.isEmpty(password) ? "\"\"" : MASKED_PASSWORD;
    }

    /**
     * Converts a KEY_CHECK_CERT entry still stored as a boolean to the int scale: true becomes 1
     * (CHECK_CERT_SELF_SIGNED) and false becomes 0 (CHECK_CERT_DEACTIVATED). The type check comes
     * first because reading a boolean as an int throws ClassCastException. An int or missing entry
     * is left alone.
     */
    public static void migrateCheckCert(Context context, int boxId) {
        try {
            if (getPreferenceObject(context, boxId, Settings.KEY_CHECK_CERT) instanceof Boolean)
                setPreference(context, boxId, Settings.KEY_CHECK_CERT, getPreference(context, boxId, Settings.KEY_CHECK_CERT, false) ? 1 : 0);
        } catch (Exception e) {
            Log.w("Settings.migrateCheckCert", e);
        }
    }

    /**
     * Language code of the first per-app locale set through LocaleManager, or null when none is
     * set. LocaleManager exists only from API 33, which is why getLanguage calls this only there.
     */
    public static String getLanguageFromT(Context context) {
        LocaleList localeList = context.getSystemService(LocaleManager.class).getApplicationLocales();
        return !localeList.isEmpty() ? localeList.get(0).getLanguage() : null;
    }

    /**
     * Tries three sources in order: the per-app locale on API 33 and up, then the KEY_LANGUAGE
     * preference, then the device default. For example, an empty preference on API 30 on a device
     * set to German gives "de".
     */
    public static String getLanguage(Context context) {
        String language = null;

        if (Build.VERSION.SDK_INT >= 33)
            language = getLanguageFromT(context);

        if (Tools.isEmpty(language))
            language = Settings.getPreference(context, KEY_LANGUAGE);

        if (Tools.isEmpty(language))
            language = Locale.getDefault().getLanguage();

        return language;
    }

    /**
     * Fetches box information as text from baseUrl plus "/jason_boxinfo.xml". HTTPS requests use a
     * 15 second connect timeout, no caches and no redirects; other schemes use a default
     * connection. Any exception falls back to baseUrl plus "/cgi-bin/system_status", and an error
     * there is thrown to the caller.
     */
    public static String readBoxInfo(Context context, String baseUrl) throws Exception {
        Log.d("Settings.readBoxInfo: urlStr = " + baseUrl);

        try {
            URL url = new URL(baseUrl + "/jason_boxinfo.xml");
            Log.d("Settings.readBoxInfo: url = " + url);

            if ("https".equals(url.getProtocol())) {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setUseCaches (false);
                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");

                connection.setSSLSocketFactory(
                        new TrustAllSSLSocketFactory(context, 0, 0)
                );

                connection.setHostnameVerifier((s, sslSession) -> true);

                return Tools.convertStreamToString(context, connection.getInputStream(), "UTF-8");
            } else
                return Tools.convertStreamToString(context, url.openConnection().getInputStream(), "UTF-8");
        } catch (Exception e) {
            Log.w("Settings.readBoxInfo", e);

            URL url = new URL(baseUrl + "/cgi-bin/system_status");
            return Tools.convertStreamToString(context, url.openConnection().getInputStream(), "UTF-8");
        }
    }

    /**
     * Reads box info for a stored box through Connection.connectionHelper on a background thread.
     * The raw text is saved under "boxinfo" in SettingsDatabase only when it parses into a BoxInfo
     * with a non-empty name. The handler receives the box id under "boxid" after any run that does
     * not throw, even if nothing was saved; exceptions are only logged.
     */
    public static void readBoxInfo(Context context, int boxId, Handler handler) {
        Log.d("Settings.readBoxInfo: boxId = " + boxId);

        new Thread() {

            @Override
            public void run() {
                try {
                    Connection connectionHelper = Connection.connectionHelper(context, boxId, R.string.testTitle);
                    String boxInfoAsString = connectionHelper.readBoxInfo();

                    if (boxInfoAsString != null && !boxInfoAsString.isEmpty()) {
                        BoxInfo boxInfo = new BoxInfo(boxInfoAsString);
                        Log.d("Settings.readBoxInfo: boxId = " + boxId + ", boxInfo = " + boxInfo);

                        if (!boxInfo.getName().isEmpty())
                            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "boxinfo", boxInfoAsString);
                    }

                    if (handler != null)
                        Tools.sendMessage(handler, "boxid", boxId);
                } catch (Exception e) {
                    Log.w("Settings.readBoxInfo", e);
                }
            }

        }.start();
    }

    public static void readBoxInfo(Context context, int boxId, String baseUrl, int port) {
        Log.d("Settings.readBoxInfo: boxId = " + boxId + ", baseUrl = " + baseUrl + ", port = " + port);

        new Thread() {

            @Override
            public void run() {
                try {
                    String boxInfoAsString = readBoxInfo(context, baseUrl + ":" + port);

                    if (!Tools.isEmpty(boxInfoAsString)) {
                        BoxInfo boxInfo = new BoxInfo(boxInfoAsString);
                        Log.d("Settings.readBoxInfo: boxInfo = " + boxInfo);

                        if (!boxInfo.getName().isEmpty())
                            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "boxinfo", boxInfoAsString);
                    }
                } catch (Exception e) {
                    Log.w("Settings.readBoxInfo", e);
                }
            }

        }.start();
    }
}
