/*
 * Gathers the app's shared fixed values in one class with no state or methods: integration mode
 * names, app package names, timeouts and attempt limits, permission and activity request codes,
 * notification ids and channel prefixes, string keys and action names, allowed character sets for
 * credentials, list separators and TLS-related values. Every member is static and read directly as
 * Constants.NAME, so nothing needs constructing or calling in any order. The static final
 * primitives and strings are compile-time constants that the Java compiler copies into each class
 * using them, so changing one means recompiling those classes. The few members without final are
 * read at run time instead and can be reassigned.
 */
package de.galdeto.boxtogo.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members, so an instance would carry no state of its own.
 */
public class Constants {

    /**
     * The two integration mode names are distinct lowercase strings, so a stored mode matched with
     * equals must use the same case.
     */
    public static final String INTEGRATION_MODE_CHOOSER = "chooser";
    public static final String INTEGRATION_MODE_BROADCAST = "broadcast";

    /**
     * Three package names for the app's variants; the PRO constant holds the name ending in full,
     * so look packages up by these constants rather than inferring them from the constant names.
     */
    public static final String PACKAGE_NAME_FREE = "de.galdeto.boxtogofree";
    public static final String PACKAGE_NAME_PRO = "de.galdeto.boxtogofull";
    public static final String PACKAGE_NAME_CBE = "de.galdeto.boxtogocbe";

    /**
     * 1 * 60 * 1000 evaluates to 60000, one minute; the multiplication runs in int before widening
     * to long, which is harmless here but would overflow for spans past about 24.8 days unless a
     * long literal such as 1000L is used.
     */
    public static final long BOXTOGO_PASSWORD_TIMEOUT = 1 * 60 * 1000; // in ms

    /**
     * Both limits allow three tries each and are separate constants, so the password and
     * fingerprint counts can change independently.
     */
    public static final int BOXTOGO_PASSWORD_MAX_ATTEMPS = 3;
    public static final int FINGERPRINT_MAX_ATTEMPS = 3;

    public static final String JOB_TAG_CALLMONITOR = "callmonitor";

    // PERMISSIONS_REQUEST
    public static final int PERMISSION_REQUEST_NONE = 0;
    /**
     * Codes run consecutively from 0 for NONE to 20 with no repeats, so a result callback can tell
     * requests apart by switching on the code; a new code should take 21 to keep them unique.
     */
    public static final int PERMISSION_REQUEST_READ_CONTACTS = 1;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_FILE = 2;
    public static final int PERMISSION_REQUEST_IMPORT = 3;
    public static final int PERMISSION_REQUEST_EXPORT = 4;
    public static final int PERMISSION_REQUEST_LOAD_MESSAGES = 5;
    public static final int PERMISSION_REQUEST_OPEN_FAX = 6;
    public static final int PERMISSION_REQUEST_PLAY_MESSAGE = 7;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_LOGS = 8;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_SEND_LOGS = 9;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_CLEAR_LOGS = 10;
    public static final int PERMISSION_REQUEST_CALL_PHONE = 11;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_ATTACH = 12;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_REVERSE_LOOKUP = 13;
    public static final int PERMISSION_REQUEST_SHARE = 14;
    public static final int PERMISSION_REQUEST_READ_CONTACTS_WRITE_EXTERNAL_STORAGE = 15;
    public static final int PERMISSION_REQUEST_CALL_PHONE_INTEGRATION = 16;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_ONLINE_SEARCH = 17;
    public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION_LOCAL_WIFI = 18;
    public static final int PERMISSION_REQUEST_PROCESS_OUTGOING_CALLS_INTEGRATION = 19;
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE_SAMSUNG_CHECK = 20;

    public static final int USER_INTERFACE_LINK_RECENTS_MAX = 5;
    public static final int DIAL_DIALOG_RECENT_MAX = 5;

    /**
     * Covers ASCII upper and lower letters, digits, the space and the printable ASCII punctuation;
     * the backslash and double quote are escaped in the literal, so the string holds one of each.
     */
    public static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
    /**
     * Extends the password set by the German umlauts and sharp s, which lie outside ASCII, so the
     * source must be compiled with a matching file encoding.
     */
    public static final String PASSWORD_CHARS_UMLAUTE = PASSWORD_CHARS + "äöüÄÖÜß";
    /**
     * A narrower set than for passwords: letters, digits, space, hyphen, underscore, comma and
     * full stop only.
     */
    public static final String USERNAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_,.";
    public static final String UNCHANGED_PASSWORD = "****";

    /**
     * Holds only three octets and no host part, so a full address needs a dot and a host number
     * appended.
     */
    public static final String WLAN_GUEST_DEFAULT_NETWORK_ADDRESS = "192.168.179";

    /**
     * The lookup sources are distinct powers of two, one bit each, so they can be combined with
     * bitwise OR into one mask and tested with AND; for example DATABASE | CONTACTS is 1 | 4 = 5,
     * and 5 & PHONEBOOK is 0. Unlike most members these are not final.
     */
    public static int LOOKUP_SOURCE_DATABASE = 1;
    public static int LOOKUP_SOURCE_PHONEBOOK = 2;
    public static int LOOKUP_SOURCE_CONTACTS = 4;
    public static int LOOKUP_SOURCE_REVERSE = 8;

    public static final long MIN_MAILBOX_MESSAGE_LENGTH = 180000;

    /**
     * These are prefixes, not full ids, so a suffix must be appended to form a channel or group
     * id; the calls list group prefix itself starts with "callslist_", so a startsWith test on the
     * channel prefix also matches group ids.
     */
    public static final String NOTIFICATION_CHANNEL_ID_CALLS_LIST_PREFIX = "callslist_";
    public static final String NOTIFICATION_CHANNEL_ID_CALL_MONITOR_SERVICE_PREFIX = "callmonitorService_";
    public static final String NOTIFICATION_GROUP_CALLS_LIST_PREFIX = "callslist_group_";

    public static final String NOTIFICATION_CHANNEL_ID_CALL_MONITOR_PREFIX = "callmonitor_";

    /**
     * Notification ids 0, 2, 3, 1000, 2000 and 100000 are all distinct, so each source posts under
     * its own id.
     */
    public static final int NOTIFICATION_ID_CALL_MONITOR_SERVICE = 0;
	public static final int NOTIFICATION_ID_CALL_MONITOR_SERVICE_O = 2000;

    public static final int NOTIFICATION_ID_CALL_MONITOR = 2;
    public static final int NOTIFICATION_ID_CALLS_LIST = 1000;

    public static final String NOTIFICATION_CHANNEL_ID_CONNECTION_SERVICE = "connectionService";
    public static final int NOTIFICATION_ID_CONNECTIONS_SERVICE = 3;

    /**
     * Any non-negative number added to this base stays above every other fixed notification id,
     * which top out at 2000.
     */
    public static final int NOTIFICATION_ID_CALLS_LIST_ENTRY = 100000;

    public static final String KEY_ACTION = "action";
    public static final String KEY_ICON = "message";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUB_TITLE = "subTitle";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_INFO_MESSAGE = "infoMessage";
    public static final String KEY_ERROR_MESSAGE = "errormessage";
    public static final String KEY_NOTIFICATION_ID = "notificationId";
    public static final String KEY_NOTIFICATION_IDS = "notificationIds";
    public static final String KEY_PHONENUMBER = "phonenumber";
    public static final String KEY_PHONEBOOK_ORDERED_ID = "phonebookOrderedId";
    public static final String KEY_PHONEBOOK_ID = "phonebookId";
    public static final String KEY_PHONEBOOK_FILTER = "phonebookFilter";
    public static final String KEY_CONTACT_FILTER = "contactFilter";

    public static final String KEY_TYPE = "type";
    public static final String KEY_ID = "id";
    public static final String KEY_BOX_ID = "boxid";
    public static final String KEY_OLD_BOX_ID = "oldboxid";
    public static final String KEY_IDS = "ids";
    public static final String KEY_COUNT = "count";

    public static final String KEY_URL = "url";

    public static final String KEY_COUNTRY_CODE = "countryCode";
    public static final String KEY_AREA_CODE = "areaCode";

    public static final String KEY_MODE = "mode";
    public static final String KEY_TAG = "tag";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_NAME = "name";
    public static final String KEY_HINT = "hint";
    public static final String KEY_INPUT_TYPE = "inputType";
    public static final String KEY_DATA = "data";
    public static final String KEY_RECENTS_KEY = "recentsKey";

    public static final String KEY_FILENAME = "filename";

    public static final String KEY_CONTACTS = "contacts";
    public static final String KEY_AIN = "ain";

    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_STATUS = "status";

    public static final String KEY_HIDDEN_CHILD_PROTECTION_DEVICES = "hiddenChildProtectionDevices";

    public static final String KEY_LAST_NOTIFICATION = "lastNotificationShortString";
    public static final String KEY_MANUAL = "manual";
    public static final String KEY_ADD = "add";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_PAGE = "page";
    public static final String KEY_PREFERENCE = "preference";
    public static final String KEY_TWO_FACTOR_AUTH = "twoFactorAuth";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_WLAN_STATE_24 = "wlanState24";
    public static final String KEY_WLAN_STATE_5 = "wlanState5";
    public static final String KEY_TAB = "tab";
    public static final String KEY_ACTIVATE = "activate";
    public static final String KEY_DOWN_TIME = "downTime";
    public static final String KEY_ENABLE_SWIPE_REFRESH= "enableSwipeRefersh";
    public static final String KEY_LINK = "link";
    public static final String KEY_MARKED = "marked";
    public static final String KEY_SHOW_BUTTONS = "showButtons";
    public static final String KEY_PHONEBOOK_NAME = "phonebookName";
    public static final String KEY_SHOW_MORE_HELP = "showMoreHelp";
    public static final String KEY_SHOW_STATICTICS_BUTTON = "showStatisticsButton";
    public static final String KEY_SHOW_ZOOM_CONTROLS= "showZoomControls";
    public static final String KEY_SHOW_DIALOG_OPTION= "showDialogOption";
    public static final String KEY_LAST_PAUSE= "lastPause";
    public static final String KEY_SHOW_MOVED_WLAN_MENU_ITEMS = "showMovedWlanMenuItems";
    public static final String KEY_LAST_POSITION= "lastPosition";
    public static final String KEY_LAST_PID = "lastPid";
    public static final String KEY_BITMAP = "bitmap";

    /**
     * Action names are plain words compared as strings, so any code matching them must use the
     * exact spelling and case given here.
     */
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_CALL = "call";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_REFRESH_THUMBNAIL = "refreshThumbnail";
    public static final String ACTION_PLAYBACK = "playback";
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_DELETE_NOTIFICATION = "deleteNotification";
    public static final String ACTION_START_REFRESH_ANIMATION = "startRefreshAnimation";
    public static final String ACTION_STOP_REFRESH_ANIMATION = "stopRefreshAnimation";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_LOAD_WAKE_UP_CALLS = "loadWakeUpCall";
    public static final String ACTION_SAVE_WAKE_UP_CALLS = "saveWakeUpCall";
    public static final String ACTION_LOAD_CHILD_PROTECTION_LIST = "loadChildProtectionList";
    public static final String ACTION_SAVE_CHILD_PROTECTION_LIST = "saveChildProtectionList";
    public static final String ACTION_LOAD_CHILD_PROTECTION_PROFILE = "loadChildProtectionProfile";
    public static final String ACTION_EDIT_CHILD_PROTECTION_PROFILE = "editChildProtectionProfile";
    public static final String ACTION_SET_CHILD_PROTECTION_PROFILE = "setChildProtectionProfile";
    public static final String ACTION_USER_INTERFACE = "userInterface";
    public static final String ACTION_CHILD_PROTECTION_TICKET = "childProtectionTicket";
    public static final String ACTION_UNLOCK_MAIN_VIEW = "unlockMainView";
    public static final String ACTION_TRANSFER_SETTINGS = "transferSettings";
    public static final String ACTION_UPDATE_VIEW = "updateview";

    public static final String FRAGMENT_TAG_PASSWORD = "password";

    /**
     * Export formats are numbered 1 to 3, leaving 0 free, so a default int of 0 matches none of
     * them.
     */
    public static final int EXPORT_FORMAT_XML = 1;
    public static final int EXPORT_FORMAT_CSV = 2;
    public static final int EXPORT_FORMAT_VCF = 3;

    /**
     * Activity request codes are scattered over this block and the next ones, but no two share a
     * value; 1, 2, 3 and 16 are still free, so check the whole set before picking a new one.
     */
    public static final int REQUEST_CODE_PICK_FILE = 0;
    public static final int REQUEST_CODE_PHONEBOOK = 8;

    public static final int REQUEST_CODE_TEMPERATURE_SELECT = 5;
    public static final int REQUEST_CODE_PICK_CONTACT = 7;
    public static final int REQUEST_CODE_WLAN_GUEST = 4;
	public static final int REQUEST_CODE_PHONEBOOK_DETAILS = 9;
    public static final int REQUEST_CODE_USERINTERFACE = 6;
    public static final int REQUEST_CODE_ADD = 10;
	public static final int REQUEST_CODE_BLACK_OR_WHITELIST = 12;

	public static final int REQUEST_CODE_PICK_FILE_ONLINE_SEARCH = 13;
	public static final int REQUEST_CODE_TRANSFER_SETTINGS = 14;
	public static final int REQUEST_CODE_DEVICE = 17;

	public static final int MAX_CALL_LOCKS = 32;
	/**
	 * The per-action bases 100000, 200000, 300000, 400000 and 500000 lie 100000 apart, so adding
	 * an index below 100000, such as 100000 + 42 = 100042, stays inside its own band; the two
	 * offsets at 1000000 and 2000000 sit above all those bands.
	 */
	public static final int REQUEST_CODE_CALL = 100000;
	public static final int REQUEST_CODE_OPEN = 300000;
	public static final int REQUEST_CODE_PLAYBACK = 200000;
	public static final int REQUEST_CODE_DELETE = 400000;
	public static final int REQUEST_CODE_CALLSLIST_NOTIFICATION_OFFSET = 1000000;
	public static final int REQUEST_CODE_DELETE_NOTIFICATION = 500000;
	public static final int REQUEST_CODE_CALL_MONITOR_NOTIFICATION_OFFSET = 2000000;
	/**
	 * These small codes belong with the activity request codes above and keep them distinct, as 11
	 * and 15 are not taken there.
	 */
	public static final int REQUEST_CODE_HIDDEN_CALLERS = 11;
	public static final int REQUEST_CODE_UNINSTALL = 15;


    public static final int MAX_PHONEBOOK_ENTRIES_OLD= 3;
    public static final int MAX_PHONEBOOK_ENTRIES_NEW = 9;

    // 2 MB
    public static final int LOG_MAX_SIZE = 2097152;
    /**
     * With LOG_MAX_SIZE at 2097152 bytes (2 * 1024 * 1024), five such files come to 10485760
     * bytes, which is 10 MiB.
     */
    public static final int LOG_COUNT = 5;
    public static final int THUMBNAIL_CACHE_SIZE = 100;

    /**
     * The bounds give 10000 port numbers if both ends are included, all inside the 0 to 65535
     * range of TCP and UDP ports.
     */
    public static final int PORT_MIN = 40000;
    public static final int PORT_MAX = 49999;

    /**
     * String.split treats its argument as a regular expression: "<sep>" has no metacharacters, but
     * "||" does, so splitting on it needs Pattern.quote or escaping; neither separator is final,
     * so both are read at run time.
     */
    public static String LIST_SEPARATOR = "<sep>";
    public static String LIST_SEPARATOR_ONLINE_SEARCH = "||";

    /**
     * Seven suite names in the SSL_ and TLS_ naming that Java's SSL classes use; the array is a
     * single shared object, so writing into it changes it for every reader.
     */
    public static String[] PREFEERED_CIPHER_SUITES_OLD_SSL = new String[] {
            "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_RC4_128_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5"
    };

    /**
     * Stored as text with two zero-padded two-digit parts; comparing such strings lexically orders
     * them like numbers only while that padding holds.
     */
    public static String AFFECTED_MODELS_OLD_SSL_FIRMWARE_UNTIL = "06.06";

    /**
     * Twenty colon-separated uppercase hex byte pairs; any computed value checked against it with
     * equals must use the same separators and case.
     */
    public static String CERT_AVM_FINGERPRINT = "1A:27:0F:56:C9:F9:15:3A:49:CB:EA:86:49:9E:CB:E5:FF:4F:C3:78";

    /**
     * 5 * 60 * 1000 evaluates to 300000, the same int-then-long pattern as the password timeout.
     */
    public static final long NET_MONITOR_WIDGET_MAX_AUTO_REFRESH = 5 * 60 * 1000;

	/**
	 * The two base theme names each have a variant formed by appending Light.
	 */
	public static final String APP_THEME = "AppTheme";
	public static final String APP_THEME_LIGHT = "AppThemeLight";
	public static final String SETTINGS_THEME = "SettingsTheme";
	public static final String SETTINGS_THEME_LIGHT = "SettingsThemeLight";
	public static final int MAX_NOTIFICATIONS = 10;

	/**
	 * Wrapped so that add or remove throws UnsupportedOperationException; the entries are
	 * uppercase file extensions rather than type/subtype strings, and contains is case-sensitive,
	 * so a lowercase extension must be upper-cased first to match.
	 */
	public static final List<String> SEND_FAX_SUPPORTED_MIME_TYPES = Collections.unmodifiableList(Arrays.asList("JPG", "JPEG", "PNG", "PDF"));
	public static final int PHONEBOOK_MAX_BATCH_INSERT = 250;
}
