package de.galdeto.boxtogo.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.samsung.zirconia.Zirconia;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.child_protection.ChildProtection;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.Diversion;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.CallthroughDialog;
import de.galdeto.boxtogo.integration.DialHelperDialog;
import de.galdeto.boxtogo.integration.Integration;
import de.galdeto.boxtogo.mailbox.Mailbox;
import de.galdeto.boxtogo.netmonitor.NetMonitor;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.receiver.AlarmReceiver;
import de.galdeto.boxtogo.receiver.CallMonitorRestartReceiver;
import de.galdeto.boxtogo.services.ConnectionJobService;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Assist;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHome;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.CustomViewPager;
import de.galdeto.boxtogo.views.SlidingTabLayout;
import de.galdeto.boxtogo.views.WebViewBrowser;
import de.galdeto.boxtogo.wakeonlan.WakeOnLan;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.wlan.Wlan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main is its own pager page listener, drawer item listener and click listener for the three
 * drawer header buttons, so these callbacks all share the activity's fields without extra listener
 * objects.
 */
public class Main extends BoxToGoActivity implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Build switches fixed at compile time. In the code here GOOGLE_CHECK, together with
     * Tools.isFull(), gates the Play licence check in onCreate, and FORCE_UPDATE is sent as a
     * string parameter with every update, expiry and voucher request to the server.
     */
    public static final boolean GOOGLE_CHECK = true;
    public static final boolean AMAZON_CHECK = false;
    public static final boolean SAMSUNG_CHECK = false;
    public static final boolean CBE = false;
    public static final boolean FULL = false;
    public static final boolean BETA = false;
    public static final boolean FULL_CBE = false;
    public static final boolean FREE = true;
    public static final boolean PRESSE = false;
    public static final boolean TEST = false;
    public static final boolean EXPIRED_CHECK = false;
    public static final boolean FORCE_UPDATE = false;
    public static final boolean COMING_SOON = false;


    /**
     * Also the prefix of INTENT_UPDATE, which becomes "de.galdeto.boxtogo.Main.UPDATE".
     */
    public static final String TAG = "de.galdeto.boxtogo";

    /**
     * Both delays are milliseconds counted from the stored first start: the licence check waits 12
     * hours (43,200,000 ms) and the locked dialog 24 hours (86,400,000 ms), so neither fires
     * within those times after installation.
     */
    public static final long LICENCE_CHECK_DELAY = AlarmManager.INTERVAL_HALF_DAY;
    public static final long LOCKED_DELAY = AlarmManager.INTERVAL_DAY;

    public static final String DATABASE_NAME = "boxtogo";
    public static final int    DATABASE_VERSION = 4;

    /**
     * Request codes for startActivityForResult; onActivityResult treats both alike by
     * re-validating the chosen box. The settings transfer and uninstall flows use the plain
     * literals 14 and 15 instead.
     */
    public static final int REQUEST_CODE_ASSIST = 10;
    public static final int REQUEST_CODE_SETTINGS = 11;
    /**
     * Minimum gap between two server update checks in onCreate; a raised version code skips the
     * wait.
     */
    public static final long UPDATE_INTERVAL = AlarmManager.INTERVAL_DAY;

    /**
     * Each authority gets the edition suffix so the full and free builds, which this class expects
     * may be installed side by side, never register the same content provider authority, which
     * Android requires to be unique on a device. The values are fixed once when the class loads.
     */
    public static final String AUTHORITY_CALLSLIST = "de.galdeto.boxtogo.providers.CallsListContentProvider" + authoritySuffix();
    public static final String AUTHORITY_PHONEBOOK = "de.galdeto.boxtogo.providers.PhonebookContentProvider" + authoritySuffix();
    public static final String AUTHORITY_SETTINGS = "de.galdeto.boxtogo.providers.SettingsContentProvider" + authoritySuffix();
    public static final String AUTHORITY_MISC = "de.galdeto.boxtogo.providers.MiscContentProvider" + authoritySuffix();
    public static final String AUTHORITY_FILE = "de.galdeto.boxtogo.providers.FileProvider" + authoritySuffix();

    /**
     * Tab keys serve several roles at once: entries of the "visibletabs" preference,
     * ConnectionService "action" extras, alarm and job "action" extras, and parts of preference
     * keys such as "interval" + key and "lastrefresh" + key, so renaming one breaks stored
     * settings.
     */
    public static final String TAB_CALLSLIST		       = "callslist";
    public static final String TAB_DIVERSION		       = "diversion";
    public static final String TAB_MAILBOX			       = "mailbox";
    public static final String TAB_PHONEBOOK		       = "phonebook";
    public static final String TAB_WLAN	    		       = "wlan";
    public static final String TAB_HOMENET   		       = "homenet";
    public static final String TAB_WAKEONLAN   		       = "wakeonlan";
    public static final String TAB_SMART_HOME   		   = "smarthome";
    public static final String TAB_NET_MONITOR   		   = "netmonitor";
    public static final String TAB_CHILD_PROTECTION  	   = "childprotection";

    /**
     * Default tab order for each edition; both hold the same nine keys, the free list moving smart
     * home ahead of WLAN. TAB_WAKEONLAN is in neither list; onCreate replaces it with TAB_HOMENET
     * on upgrade, while the pager still accepts it. The index of a key in TAB_KEYS is part of
     * every alarm request code, so reordering this array changes the codes of alarms already set.
     */
    public static final String[] TAB_KEYS = new String[]{TAB_CALLSLIST, TAB_DIVERSION, TAB_MAILBOX, TAB_PHONEBOOK, TAB_WLAN, TAB_HOMENET, TAB_SMART_HOME, TAB_NET_MONITOR, TAB_CHILD_PROTECTION};
    public static final String[] TAB_KEYS_FREE = new String[]{TAB_CALLSLIST, TAB_DIVERSION, TAB_MAILBOX, TAB_PHONEBOOK, TAB_SMART_HOME, TAB_WLAN, TAB_HOMENET, TAB_NET_MONITOR, TAB_CHILD_PROTECTION};

    /**
     * Broadcast action handed to BoxToGoActivity through getUpdateReceiverAction; the "action"
     * extra of these broadcasts is dispatched in onReceive.
     */
    public static final String INTENT_UPDATE = TAG + ".Main.UPDATE";

    // Base64-encoded licensing public key from Google Play.
    private static final String GOOGLE_PUBLIC_KEY = "YOUR_BASE64_LICENSE_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Built in onCreate only when the licence check runs, from the package name and the device's
     * ANDROID_ID, and handed to ServerManagedPolicy for storing its cached licence answer.
     */
    private AESObfuscator mObsfuscator;

    /**
     * The activity itself, used as Context throughout; several dialogs and handlers cast it back
     * to Activity, so it must stay an Activity.
     */
    private Context context = this;
    private String android_id;
    private boolean refreshAnimationActive = false;
    /**
     * Built in onCreate; the adapter reads the visible tab list once, so a changed "visibletabs"
     * preference reaches the pager only when the activity is created again.
     */
    private MyPagerAdapter pagerAdapter;
    DrawerLayout drawerLayout;
    LinearLayout drawerLeft;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    private CustomViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private MenuListAdapter menuAdapter;

    public boolean refreshAtStartAlreadyDone = false;


    /**
     * Returns "" for the full edition and ".free" otherwise, e.g. the calls list authority of the
     * free build ends in "CallsListContentProvider.free".
     */
    public static final String authoritySuffix()
    {
        return Tools.isFull() ? "" : ".free";
    }

    /**
     * The free edition locks the home network, net monitor and child protection tabs, and the
     * WLAN tab unless CBE (as the tab icons in MyPagerAdapter show).
     */
    public static boolean isTabEnabled(String tab)
    {
        if (Tools.isFull())
            return true;

        if (TAB_HOMENET.equals(tab) || TAB_NET_MONITOR.equals(tab) || TAB_CHILD_PROTECTION.equals(tab))
            return false;

        // Worked cases for a non-full build: "homenet", "netmonitor" and "childprotection" give
        // false, "wlan" gives true only for CBE, and "callslist" or any unknown key gives true.
        return !TAB_WLAN.equals(tab) || Tools.isCBE();
    }


    /**
     * Sets up the whole screen and performs per-start work; the order matters because the
     * migrations read and rewrite preferences before the drawer, pager and alarms consume them.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("Main.onCreate.start");

        test();

        // Called before super.onCreate so that any theme or locale it sets is already in force
        // when the activity's views are first built.
        Settings.refreshThemeAndLanguage(context);

        super.onCreate(savedInstanceState);


        final int versionCode = Tools.versionCode(context);
        // A stored version code of 0 means no earlier start was recorded, so update stays false on
        // a fresh install; e.g. stored 180 and current 200 give update = true, and migrations
        // whose bound lies above 180, such as "< 204", run.
        final int oldVersionCode = SettingsDatabase.getInstance().getInt(getContentResolver(), 0, "versioncode", 0);
        long firstStartTime = SettingsDatabase.getInstance().getLong(getContentResolver(), 0, "firststart", 0L);
        final boolean update = oldVersionCode > 0 && versionCode > oldVersionCode;
        // True only until "firststart" is written further down in this method.
        final boolean firstStart = firstStartTime == 0;

        // File logging follows the "logs" preference on every start; Log.init(null) switches it
        // off.
        if (Settings.getPreference(context, "logs", false))
            Log.init(context);
        else
            Log.init(null);

        Log.d("Main.onCreate: appVersion = " + Tools.appNameVersion(this.context) + ", versionCode = " + versionCode + ", oldVersionCode = " + oldVersionCode + ", update = " + update + ", firstStart = " + firstStart + ", firstStartTime = " + firstStartTime + ", firstCall = " + Tools.isLocked(this));

        Tools.uncaughtExceptionHandlerHelper(context);

        // Demo-Modus deaktivieren
        if (Tools.isDemo(context))
        {
            Settings.setPreference(context, "demo", false);
        }

        // Logs migrieren
        if (update)
        {
            // Users upgrading from 175 or lower start with logging switched off and earlier logs
            // removed.
            if (oldVersionCode <= 175)
            {
                Settings.setPreference(context, "logs", false);
                Settings.clearLogs(this, true);
            }
        }

        Log.d("Main.onCreate: deviceInfo = " + Tools.deviceInfo(context, false));

        final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        // PowerManager.isPowerSaveMode exists from API 21 on, hence the version check before
        // logging it.
        if ((powerManager != null) && (Build.VERSION.SDK_INT >= 21))
            Log.d("Main.onCreate: isPowerSaveMode = " + powerManager.isPowerSaveMode());

        // Dots become underscores so the name forms a key, e.g. version "3.1.2" counts starts
        // under "countstarts_3_1_2"; the counter therefore starts again at 0 with every new
        // version name.
        String versionName = Tools.versionName(context).replaceAll("\\.", "_");

        int countStarts = SettingsDatabase.getInstance().getInt(getContentResolver(), 0, "countstarts_" + versionName, 0);
        Log.d("Main.onCreate: countStarts = " + countStarts);
        // The database gets the incremented value, while the local countStarts keeps the count
        // before this start, which the rating and sharing thresholds below compare against.
        SettingsDatabase.getInstance().put(getContentResolver(), 0, "countstarts_" + versionName, countStarts + 1);

        // Guarantees at least one box: a fresh install gets box 0 named after the box string
        // resource plus " 1".
        if (BoxChoose.getBoxMap(context).size() == 0)
            Settings.setPreference(context, "box_0", getResources().getString(R.string.fritzbox) + " 1");

        // A selected box that BoxChoose.isValid rejects falls back to box 0 before anything below
        // works with the selected id.
        if (!BoxChoose.isValid(context, BoxChoose.getBoxId(context), true))
            BoxChoose.setBoxId(context, 0);

        for (int boxId : BoxChoose.getBoxIdSet(context))
            Log.d("Main.onCreate: boxId = " + boxId + ", boxInfo = " + BoxInfo.toString(context, boxId));

        // Copies each box's base URL from the preferences into SettingsDatabase when the database
        // copy is empty; a value already in the database is left alone. Later code reads the base
        // URL from the database.
        for (int boxId : BoxChoose.getBoxIdSet(context))
        {
            String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "baseurl", "");

            if (Tools.isEmpty(baseUrl))
            {
                baseUrl = Settings.getPreference(context, boxId, "baseurl", "");
                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", baseUrl);
            }
        }

        // The stored code only moves upwards, so after running an older build the higher code
        // stays stored and that older build never counts as an update.
        if (versionCode > oldVersionCode)
        {
            SettingsDatabase.getInstance().put(getContentResolver(), 0, "versioncode", versionCode);
        }

        // Upgrades from before 78 copy each box's old "callthroughintegration" flag into the
        // "integration" key.
        if (update && (oldVersionCode < 78))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                boolean callThroughIntegration = SettingsDatabase.getInstance().getBoolean(this.getContentResolver(), boxId, "callthroughintegration", false);
                SettingsDatabase.getInstance().put(getContentResolver(), boxId, "integration", callThroughIntegration);
            }
        }

        // The full edition re-applies the integration mode on every start, using "chooser" when no
        // mode is stored.
        if (Tools.isFull())
        {
            String mode = Settings.getPreference(context, "integrationmode", "chooser");
            Integration.enableIntegration(context, Integer.MAX_VALUE, false, mode);
        }

        // Upgrades from 91 or lower replace a hard-coded local IP address in each box's local URL
        // with a host name; URLs without that address stay as they are.
        if (update && (oldVersionCode <= 91))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                String localBaseUrl = Settings.getPreference(context, boxId, "localbaseurl", null);

                if (Tools.isNotEmpty(localBaseUrl) && localBaseUrl.contains("192.168.178.1"))
                {
                    Log.d("Main.onCreate: korrigiere localBaseUrl = " + localBaseUrl);
                    Settings.setPreference(context, boxId, "localbaseurl", localBaseUrl.replace("192.168.178.1", "fritz.box"));
                }
            }
        }

        // Runs Settings.migrateCheckCert for every box on every upgrade, not only from a
        // particular version.
        if (update)
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
                Settings.migrateCheckCert(context, boxId);
        }

        // The first start records the current time, so diff below is 0 and both the licence check
        // and the locked dialog stay off until their delays have passed since this moment.
        if (firstStart)
        {
            firstStartTime = Calendar.getInstance().getTimeInMillis();
            SettingsDatabase.getInstance().put(getContentResolver(), 0, "firststart", firstStartTime);
        }

        // Milliseconds since the first start; e.g. 20 hours is 72,000,000 ms, which passes
        // LICENCE_CHECK_DELAY (43,200,000) but not LOCKED_DELAY (86,400,000).
        long diff = Calendar.getInstance().getTimeInMillis() - firstStartTime;

        // Google Licence-Check
        if (GOOGLE_CHECK && Tools.isFull() && diff > LICENCE_CHECK_DELAY)
        {
            Log.d("Main.GoogleCheck...");
            // The device id becomes part of the key for the cached licence answer, tying that
            // cache to this device.
            android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);
            ServerManagedPolicy serverManagedPolicy = new ServerManagedPolicy(this, mObsfuscator);

            // ServerManagedPolicy caches the server's answer, so later checks can be decided
            // without a network round trip.
            LicenseChecker checker = new LicenseChecker(this, serverManagedPolicy, GOOGLE_PUBLIC_KEY);
            LicenceCheckerGoogle callback = new LicenceCheckerGoogle(this);

            // checkAccess returns at once; the licence service's answer arrives later in
            // LicenceCheckerGoogle while the screen keeps building.
            checker.checkAccess(callback);
        }

        Tools.isFull();

        // Every findViewById below depends on this layout being set first, which is why the view
        // setup follows the migrations.
        setContentView(R.layout.main);

        // A full build that finds the free or CBE edition installed launches it to export its
        // settings; the answer arrives in onActivityResult under request code 14.
        if (Tools.isFull() && (Tools.applicationInstalled(context, "de.galdeto.boxtogofree") || Tools.applicationInstalled(context, "de.galdeto.boxtogocbe")))
        {
            // The free edition is preferred when both it and CBE are installed.
            String pkg = Tools.applicationInstalled(context, "de.galdeto.boxtogofree") ? "de.galdeto.boxtogofree" : "de.galdeto.boxtogocbe";

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.putExtra("action", "transferSettings");
            // getLaunchIntentForPackage sets FLAG_ACTIVITY_NEW_TASK; clearing the flags matters
            // because an activity started for result in a new task is cancelled at once instead of
            // returning its result.
            launchIntent.setFlags(0);
            // The other edition's onResume sees action "transferSettings", puts box 0's exported
            // settings into the "data" extra of its result and finishes.
            startActivityForResult(launchIntent, 14);
        }

        if (!Tools.isFull())
        {
            // A non-full start with the full edition installed offers to switch to it; both
            // buttons of that dialog finish this activity.
            if (Tools.applicationInstalled(context, "de.galdeto.boxtogofull"))
                dialogProInstalled();


            // The ad strip is made visible only for non-full builds; adAnimation cycles its text
            // and a tap opens the more-info page.
            LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layoutAd);
            layoutAd.setVisibility(View.VISIBLE);

            layoutAd.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    dialogMoreInfo(context);
                }
            });
        }

        initAreaCodeLookup(context);

        // BoxInfos einmal am Tag aktualisieren
        long lastBoxInfoRead = SettingsDatabase.getInstance().getLong(getContentResolver(), 0, "lastboxinforead", 0L);
        Calendar.getInstance().getTimeInMillis();
        long currentBoxInfoRead = Calendar.getInstance().getTimeInMillis();

        // Box info is re-read at most once per 24 hours; the timestamp is written before the reads
        // start, so a failed read still waits a full day, and boxes without a base URL are
        // skipped.
        if ((currentBoxInfoRead - lastBoxInfoRead) > AlarmManager.INTERVAL_DAY)
        {
            SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastboxinforead", currentBoxInfoRead);

            for (int boxId : BoxChoose.getBoxIdSet(context))
                if (Tools.isNotEmpty(SettingsDatabase.getInstance().get(getContentResolver(), boxId, "baseurl", "")))
                    Settings.readBoxInfo(context, boxId, null);
        }

        // After an upgrade on WiFi or Ethernet with exactly one box, box 0's info is also read
        // from the default local host name on port 80, regardless of the daily check above.
        if (update && NetworkUtils.isWiFiOrEthernetConnected(context) && (BoxChoose.getCount(context) == 1))
        {
            Settings.readBoxInfo(context, 0, Connection.addProtocol("fritz.box", 80), 80);
        }

        // Installs from versions 1 to 100 turn the old boolean into the "rightcolumn" value: true
        // gives "2", false gives "0". The check runs on every start while the stored code stays in
        // that range.
        if (oldVersionCode > 0 && (oldVersionCode <= 100))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                boolean showOwnPhoneNumber = Settings.getPreference(context, boxId, "showownphonenumber", false);

                Settings.setPreference(context, boxId, "rightcolumn", String.valueOf(showOwnPhoneNumber ? 2 : 0));
            }
        }

        // Upgrades from before 102 drop the old hidden-computer list and reset the wake-on-LAN
        // filters to FILTER_NORMAL; the loop is bounded by FILTER_WAKEABLE, so FILTER_NORMAL needs
        // at least as many entries.
        if (oldVersionCode > 0 && (oldVersionCode < 102))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                SettingsDatabase.getInstance().remove(context.getContentResolver(), boxId, "hiddencomputer");

                for (int i = 0; i < WakeOnLanEntry.FILTER_WAKEABLE.length; i++)
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "WAKEONLAN_FILTER_" + i, WakeOnLanEntry.FILTER_NORMAL[i]);
            }
        }

        // Widget migration
        if (oldVersionCode > 0 && (oldVersionCode <= 65))
        {
            MiscDatabase.getInstance().upgradeWidgets(getContentResolver());
        }

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar, which getSupportActionBar returns further
        // down.
        setSupportActionBar(toolbar);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle ties the drawer to the toolbar's navigation icon.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openMenu, R.string.closeMenu);

        drawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle calls this listener only while its drawer indicator is switched off and the
        // toolbar shows an up arrow; it then acts as back.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.d("Main.onCreate.drawerToggle.onClick: view = " + view);

                onBackPressed();
            }
        });

        this.drawerLeft = (LinearLayout) findViewById(R.id.left_drawer);
        this.drawerList = (ListView) findViewById(R.id.listview_drawer);

        // The drawer menu is inflated into a MenuBuilder instead of the options menu, so
        // MenuListAdapter can show its items as list rows and enable or check them later.
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.drawer, menuBuilder);

        this.menuAdapter = new MenuListAdapter(this, menuBuilder);

        // Non-full builds keep the pro-only entries visible but disabled; onItemClick answers
        // entries whose title ends in the pro suffix with the "only pro" dialog.
        if (!Tools.isFull())
        {
            Tools.disableActionBarMenuItem(context, menuAdapter.getMenu().findItem(R.id.menuSendFax));
            menuAdapter.getMenu().findItem(R.id.menuSendFax).setEnabled(false);

            Tools.disableActionBarMenuItem(context, menuAdapter.getMenu().findItem(R.id.menuWakeUpCall));
            menuAdapter.getMenu().findItem(R.id.menuWakeUpCall).setEnabled(false);

            Tools.disableActionBarMenuItem(context, menuAdapter.getMenu().findItem(R.id.menuCallthrough));
            menuAdapter.getMenu().findItem(R.id.menuCallthrough).setEnabled(false);

            Tools.disableActionBarMenuItem(context, menuAdapter.getMenu().findItem(R.id.menuDialhelper));
            menuAdapter.getMenu().findItem(R.id.menuDialhelper).setEnabled(false);

            Tools.disableActionBarMenuItem(context, menuAdapter.getMenu().findItem(R.id.menuAddBox));
            menuAdapter.getMenu().findItem(R.id.menuAddBox).setEnabled(false);
        }



        // Default tab list when no preference is stored, e.g.
        // "callslist,diversion,mailbox,phonebook,smarthome,wlan,homenet,netmonitor,childprotection"
        // for a non-full build.
        String visibleTabsKey = Tools.isFull() ? Tools.implode(TAB_KEYS, ",") : Tools.implode(TAB_KEYS_FREE, ",");

        String visibleTabs = Settings.getPreference(context, "visibletabs", visibleTabsKey);

        Log.d("Main.onCreate: visibleTabs = " + visibleTabs);

        // Upgrades from before 150 rename the old wakeonlan entry to homenet and append netmonitor
        // when it is missing.
        if (update && (oldVersionCode < 150))
        {
            if (visibleTabs.contains(TAB_WAKEONLAN))
                visibleTabs = visibleTabs.replace(TAB_WAKEONLAN, TAB_HOMENET);

            if (!visibleTabs.contains(TAB_NET_MONITOR))
                visibleTabs = visibleTabs + "," + TAB_NET_MONITOR;

            // String.replace only removes non-overlapping pairs, so ",,," becomes ",," after one
            // pass; the loop repeats until single commas remain, e.g. "callslist,,,wlan" becomes
            // "callslist,wlan".
            while (visibleTabs.contains(",,"))
                visibleTabs = visibleTabs.replace(",,", ",");

            Settings.setPreference(context, "visibletabs", visibleTabs);
        }

        // Upgrades from before 204 append childprotection when it is missing, and in that case
        // also start ConnectionService with the "childprotection" action for every box.
        if (update && (oldVersionCode < 204))
        {
            if (!visibleTabs.contains(TAB_CHILD_PROTECTION))
            {
                visibleTabs = visibleTabs + "," + TAB_CHILD_PROTECTION;

                for (int boxId : BoxChoose.getBoxIdSet(context))
                {
                    Intent intent = new Intent(context, ConnectionService.class);
                    intent.putExtra("action", "childprotection");
                    intent.putExtra("boxid", boxId);
                    startService(context, intent);
                }
            }

            while (visibleTabs.contains(",,"))
                visibleTabs = visibleTabs.replace(",,", ",");

            Settings.setPreference(context, "visibletabs", visibleTabs);
        }


        if (update && (oldVersionCode < 204))
        {
            Settings.setPreference(context, "showMovedWlanMenuItems", true);
        }



        Log.d("Main.onCreate: visibleTabs = " + visibleTabs);

        // Debug and demo entries are taken out of the drawer before the adapter is attached.
        this.menuAdapter.getMenu().removeItem(R.id.menuDebug);
        this.menuAdapter.getMenu().removeItem(R.id.menuDemo);

        ((TextView) findViewById(R.id.textViewAppName)).setText(Tools.appName(context));

        ((ImageButton) findViewById(R.id.imageButtonSettings)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButtonShare)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButtonInfo)).setOnClickListener(this);

        this.drawerList.setAdapter(menuAdapter);
        this.drawerList.setOnItemClickListener(this);
        // The toggle listens to the drawer so its icon follows slides, opens and closes.
        this.drawerLayout.setDrawerListener(drawerToggle);

        this.actionBar = getSupportActionBar();
        // No app icon, home clickable and shown as the drawer indicator.
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setHomeButtonEnabled(true);
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.actionBar.setDisplayShowCustomEnabled(true);
        // The custom action bar view holds the title, subtitle and connection icon that
        // refreshTitle fills; clearing the standard title keeps it from showing beside that view.
        this.actionBar.setCustomView(R.layout.actionbar);
        this.actionBar.setTitle(null);

        // syncState matches the toggle icon to the drawer's current state and has to run after the
        // toggle is attached.
        this.drawerToggle.syncState();


        this.viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setEnabled(true);
        this.pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current page alive besides the current one.
        this.viewPager.setOffscreenPageLimit(1);

        // Restores the tab saved by onPause or onPageSelected; -1 means none saved. A position
        // outside 0..count-1, e.g. 9 after the list shrank to eight tabs, is ignored, and non-full
        // builds are not restored into the locked home network, net monitor or child protection
        // tabs.
        int position = SettingsDatabase.getInstance().getInt(getContentResolver(), 0, "lasttabposition", -1);

        if ((position != this.viewPager.getCurrentItem()) && (position >= 0) && (position <= this.viewPager.getAdapter().getCount() - 1))
        {
            if (Tools.isFull() || ((position != pagerAdapter.getPosition(TAB_HOMENET)) && (position != pagerAdapter.getPosition(TAB_NET_MONITOR)) && (position != pagerAdapter.getPosition(TAB_CHILD_PROTECTION))))
                this.viewPager.setCurrentItem(position, false);
        }

        this.slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Each tab uses the sliding_tab layout, whose text view receives the icon title built by
        // MyPagerAdapter.getPageTitle.
        slidingTabLayout.setCustomTabView(R.layout.sliding_tab, R.id.textView);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setDividerColors(Color.TRANSPARENT);
        // Transparent dividers and a translucent white indicator.
        slidingTabLayout.setSelectedIndicatorColors(0xccffffff);



        // After more than 20 starts of the current version the rating dialog appears once; the
        // "rate" flag is global, so later versions do not ask again. The sharing request follows
        // the same rule at more than 40 starts.
        if (countStarts > 20 && !SettingsDatabase.getInstance().getBoolean(this.getContentResolver(), 0, "rate", false))
        {
            SettingsDatabase.getInstance().put(this.getContentResolver(), 0, "rate", true);

            dialogRate();
        }

        if (countStarts > 40 && !SettingsDatabase.getInstance().getBoolean(this.getContentResolver(), 0, "share", false))
        {
            SettingsDatabase.getInstance().put(this.getContentResolver(), 0, "share", true);

            dialogPleaseShare();
        }
        else if (Tools.isLocked(context) && diff > LOCKED_DELAY)
        {
            // The locked dialog is skipped on a start that shows the sharing request, and appears
            // only after a day has passed since the first start.
            dialogLocked();
        }

        // The welcome dialog opens only when the app is not locked, no other edition is installed
        // that would start a transfer or switch, and no box has a remote or local base URL.
        if (!Tools.isLocked(context))
        {
            // For a full build this means neither free nor CBE is installed; for a non-full build
            // it means the full edition is absent.
            if ((!Tools.isFull() || (!Tools.applicationInstalled(this.context, "de.galdeto.boxtogofree") && !Tools.applicationInstalled(this.context, "de.galdeto.boxtogocbe"))) && (Tools.isFull() || !Tools.applicationInstalled(this.context, "de.galdeto.boxtogofull")))
            {
                // Each configured URL counts, so one box can add 2; only whether the total is zero
                // matters.
                int countEnabledBoxes = 0;

                for (int boxId : BoxChoose.getBoxIdSet(context))
                {
                    if (Tools.isNotEmpty(Settings.getPreference(this.context, boxId, "baseurl", "")))
                        countEnabledBoxes++;
                    if (Tools.isNotEmpty(Settings.getPreference(this.context, boxId, "localbaseurl", "")))
                        countEnabledBoxes++;
                }

                if (countEnabledBoxes == 0)
                    dialogWelcome();
            }
        }

        // Existing installs run the server update check and the expiry and voucher check when the
        // last check is more than a day old or the version just rose; the timestamp is stored
        // before the requests start, so a failed request waits until the next interval.
        long lastUpdate = SettingsDatabase.getInstance().getLong(getContentResolver(), 0, "lastupdate", 0L);
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if (oldVersionCode > 0 && ((currentTime - lastUpdate) > UPDATE_INTERVAL || versionCode > oldVersionCode))
        {
            SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastupdate", currentTime);

            dialogUpdate(oldVersionCode);

            checkExpiredAndVoucher();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        // Upgrades from before 152 merge the two interval preferences into "intervalcallslist" as
        // "wifi,mobile", e.g. WiFi 900000 and mobile 3600000 give "900000,3600000"; setAlarm reads
        // the WiFi value first. A missing value becomes "0", which setAlarm treats as no periodic
        // refresh.
        if (update && (oldVersionCode < 152))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                long interval = Long.parseLong(Settings.getPreference(context, boxId, "interval", "0"));
                long intervalWifi = Long.parseLong(Settings.getPreference(context, boxId, "intervalwifi", "0"));

                String intervals = "" + intervalWifi + "," + interval;

                Settings.setPreference(context, boxId, "intervalcallslist", intervals);
                Settings.deletePreference(context, boxId, "interval");
                Settings.deletePreference(context, boxId, "intervalwifi");
            }
        }

        // Upgrades from before 158 copy the single "refreshatstart" flag into separate WiFi and
        // mobile flags for the calls list and delete the old key.
        if (update && (oldVersionCode < 158))
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                boolean refreshAtStart = Settings.getPreference(context, boxId, "refreshatstart", false);
                Settings.setPreference(context, boxId, "refreshatstart_callslist_wifi", refreshAtStart);
                Settings.setPreference(context, boxId, "refreshatstart_callslist_mobile", refreshAtStart);
                Settings.deletePreference(context, boxId, "refreshatstart");
            }
        }

        // Upgrades from before 152 rewrite each box's number lists from a quoted string list into
        // ContactList XML with one nameless Contact per number; empty lists stay as they are.
        if (update && (oldVersionCode < 152))
        {
            String key[] = new String[]{"notificationblacklist", "callmonitorblacklist", "callthroughwhitelist", "dialhelperwhitelist", "callthroughblacklist"};

            for (int i = 0; i < key.length; i++)
            {
                for (int boxId : BoxChoose.getBoxIdSet(context))
                {
                    String list = Settings.getPreference(context, boxId, key[i], "");

                    if (Tools.isNotEmpty(list))
                    {
                        List<String> stringList = Tools.SplitQuotedList(list);

                        ContactList contactList = new ContactList();

                        for (String number : stringList)
                            contactList.add(new Contact(null, number));

                        String xmlList = contactList.toXml();
                        Settings.setPreference(context, boxId, key[i], xmlList);
                    }
                }
            }
        }

        // Upgrades from before 155 on devices with Play services drop old AlarmManager alarms,
        // because setAllAlarms below then schedules through the job dispatcher instead.
        if (update && (oldVersionCode < 155) && Tools.isGooglePlayServicesAvailable(context))
        {
            cancelAlarms(context);
        }

        // Existing installs clear each box's new-call counter, mark its calls read and notified,
        // refresh the calls notification and schedule alarms, forcing a reschedule after an
        // upgrade and asking for an immediate run.
        if (oldVersionCode > 0)
        {
            for (int boxId : BoxChoose.getBoxIdSet(context))
            {
                if (SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0) > 0)
                {
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "newcalls", 0);
                    CallsListDatabase.getInstance().setAllReadAndNotified(context.getContentResolver(), boxId);
                }

                CallsList.notification(context, boxId, true);

                setAllAlarms(context, boxId, update, true);
            }
        }

        // startCallMonitor handles every box with the call monitor enabled by itself, so finding
        // the first such box is enough and the loop stops there.
        for (int boxId : BoxChoose.getBoxIdSet(context))
        {
            if (Settings.getPreference(context, boxId, "callmonitor", false))
            {
                startCallMonitor();
                break;
            }
        }

        // reverse-lookup lokale Datei herunterladen / beim Updaten, wenn sie seit mehr als eingestellter Zeit nicht mehr heruntergeladen wurde
        boolean reverselookup = Settings.getPreference(context, "reverselookup", false);
        // The reverse lookup control file is fetched again only when reverse lookup is on, an
        // address is set, the interval is above 0 and more than that interval has passed since the
        // last fetch.
        String controlFile = Settings.getPreference(context, "reverselookupControlFileAddress", "");
        int interval = Settings.getPreference(context, "reverselookupControlFileInterval", 0);
        long lastControlFileUpdate = Settings.getPreference(context, "reverselookupControlFileLastUpdate", 0L);
        long diffControlFileUpdate = currentTime - lastControlFileUpdate;

        Log.d("Main.onCreate.reverselookup: reverselookup = " + reverselookup + ", controlFile = " + controlFile + ", controlFileInterval = " + interval + ", lastControlFileUpdate = " + lastControlFileUpdate + ", diff = " + diffControlFileUpdate);

        if (reverselookup && Tools.isNotEmpty(controlFile) && (interval > 0) && (diffControlFileUpdate > interval))
        {
            // Stamped before the download starts, so a failed download is not retried until the
            // interval has passed again; only a message with what == 1 produces the success toast.
            Settings.setPreference(context, "reverselookupControlFileLastUpdate", currentTime);
            Settings.downloadReverselookupControlFile(context, 0, new Handler()
            {
                public void handleMessage(Message msg)
                {
                    if (msg.what == 1)
                        Toast.makeText(context, R.string.reverselookupUpdateSuccess, Toast.LENGTH_LONG).show();
                }
            });
        }

        // App shortcuts exist from API 25 (N_MR1), and only the full edition publishes them.
        if (Tools.isFull() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1))
            Settings.refreshShortcuts(context, Settings.getPreference(context, "shortcuts"));

        // Users upgrading from before 140 see the swipe-to-refresh hint.
        if (update && oldVersionCode < 140)
            showSwipeToRefreshOverlay();


        // Widgets are refreshed after all migrations above have run.
        WidgetProvider.updateAll(context);

        Log.d("Main.onCreate.done");
    }

    /**
     * Runs the Zirconia licence check; the handler shows a blocking licence error dialog, adding
     * the retry hint for error codes 61 and 62. It is started from onRequestPermissionsResult once
     * request 20 is granted.
     */
    private void samsungCheck()
    {
        Log.d("Main.samsungCheck...");
        Zirconia zirconia = new Zirconia(this);

        zirconia.doVariablesTest();

        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                int errorCode = zirconia.getError();
                String message2 = LicenseCheckerSamsung.zirconiaError(errorCode);

                Log.w("Main.samsungCheck: errorCode = " + errorCode + ", errorMessage = " + message2);

                if ((errorCode == 61) || (errorCode == 62))
                    dialogLicenceError(context, LicenseCheckerSamsung.zirconiaError(errorCode) + "\n\n" + getString(R.string.licenceErrorRetry));
                else
                    dialogLicenceError(context, message2);
            }
        };

        // The listener reports to handler, whose handleMessage reads the current error code from
        // zirconia rather than from the message.
        zirconia.setLicenseCheckListener(new LicenseCheckerSamsung(this, handler));
        zirconia.checkLicense(false, false);
        zirconia.doVariablesTest();
    }

    /**
     * Dispatches the "action" extra of an update broadcast; a missing or unknown action does
     * nothing. "error" shows the text from "errormessage" with an empty title.
     */
    protected void onReceive(Intent intent)
    {
        super.onReceive(intent);

        String action = intent.getStringExtra("action");

        if (Tools.isNotEmpty(action))
        {
            if (action.equals("refreshoptionsmenu"))
                supportInvalidateOptionsMenu();

            if (action.equals("refreshtitle"))
                refreshTitle();

            if (action.equals("startRefreshAnimation"))
                startRefreshAnimation();

            if (action.equals("stopRefreshAnimation"))
                stopRefreshAnimation();

            if (action.equals("error"))
            {
                Tools.dialogError(context, "", intent.getStringExtra("errormessage"));
            }
        }
    }

    @Override
    protected String getUpdateReceiverAction()
    {
        // Supplies INTENT_UPDATE as this screen's broadcast action to BoxToGoActivity.
        return INTENT_UPDATE;
    }



    /**
     * Back first closes the left drawer; the default back handling runs only when the drawer does
     * not report itself open.
     */
    public void onBackPressed()
    {
        drawerLayout.closeDrawer(drawerLeft);

        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT))
            this.drawerLayout.closeDrawer(Gravity.LEFT);
        else
            super.onBackPressed();
    }

    /**
     * Cancels AlarmManager refreshes for every box and every tab in TAB_KEYS by rebuilding the
     * PendingIntent for each entry of the tab's "interval" + key preference. AlarmManager matches
     * PendingIntents by request code and intent, not by extras, so the request code must equal the
     * one used when the alarm was set.
     */
    public static void cancelAlarms(Context context)
    {
        Log.d("Main.cancelAlarms");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        for (int boxId : BoxChoose.getBoxIdSet(context))
        {
            for (int j = 0; j < TAB_KEYS.length; j++)
            {
                String key = TAB_KEYS[j];

                String intervals = Settings.getPreference(context, boxId, "interval" + key);

                if (Tools.isNotEmpty(intervals))
                {
                    String array[] = intervals.split(",");

                    // Only a stored list with at least two entries is handled, and non-numeric
                    // entries are skipped.
                    if ((array != null) && (array.length > 1))
                    {
                        for (int i = 0; i < array.length; i++)
                        {
                            if (Tools.isNumeric(array[i]))
                            {
                                long interval = Long.parseLong(array[i]);

                                Bundle bundle = new Bundle();
                                bundle.putString("action", key);
                                bundle.putInt("boxid", boxId);
                                bundle.putLong("interval", interval);
                                // Index 0 of the stored list is the WiFi interval and index 1 the
                                // mobile one.
                                bundle.putBoolean("iswifi", i == 0);
                                bundle.putBoolean("ismobile", i == 1);
                                bundle.putString("apptype", Tools.appType(context));

                                // Example: box 0, index 1, callslist (index 0 in TAB_KEYS) gives 1
                                // × 100 + 0 = 100; box 1, index 0, phonebook (index 3) gives 2 ×
                                // 200 + 3 = 403.
                                int requestCode = (boxId + 1) * (i == 1 ? 100 : 200) + Arrays.asList(TAB_KEYS).indexOf(key);
                                Intent oldIntent = new Intent(context, AlarmReceiver.class);
                                Tools.copyExtras(bundle, oldIntent);

                                // FLAG_UPDATE_CURRENT returns the existing PendingIntent for the
                                // same code and intent, which cancel then removes; the flags are
                                // combined the same way as in setAlarm.
                                alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode, oldIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Full builds schedule every tab in TAB_KEYS, other builds only the calls list; each setAlarm
     * call covers both networks.
     */
    public static void setAllAlarms(Context context, int boxId, boolean force, boolean once)
    {
        String tabs[] = Tools.isFull() ? TAB_KEYS : new String[]{TAB_CALLSLIST};

        for (int i = 0; i < tabs.length; i++)
            setAlarm(context, boxId, tabs[i], force, once);
    }

    /**
     * Plain startService with a log line; the ConnectionService requests in this class go through
     * it.
     */
    public static void startService(Context context, Intent intent)
    {
        Log.d("Main.startService: action = " + intent.getStringExtra("action"));

        context.startService(intent);
    }

    /**
     * From API 26 on uses startForegroundService, which obliges the started service to call
     * startForeground soon after; a failure to start is only logged, so callers get no error.
     * Older versions fall back to startService.
     */
    public static void startForegroundService(Context context, Intent intent)
    {
        String cls = null;

        if (intent.getComponent() != null)
            cls = intent.getComponent().getClassName();

        String action = intent.getAction();

        String actionKey = intent.getStringExtra("action");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.d("Main.startForegroundService.startForegroundService: class = " + cls + ", action = " + action + ", actionKey = " + actionKey);

            try
            {
                context.startForegroundService(intent);
            }
            catch (Exception e)
            {
                Log.w("Main.startForegroundService.startForegroundService", e);
            }
        }
        else
        {
            Log.d("Main.startForegroundService.startService: class = " + cls + ", action = " + action + ", actionKey = " + actionKey);

            Main.startService(context, intent);
        }
    }

    /**
     * Reads "interval" + action, e.g. "intervalcallslist" = "900000,0", then schedules WiFi every
     * 900000 ms and cancels mobile because 0 means off. The stored value must hold two numeric
     * parts; an immediate run is only asked for when the interval exceeds one minute (60000 ms).
     * Does nothing while the app is locked.
     */
    public static void setAlarm(Context context, int boxId, String action, boolean force, boolean once)
    {
        if (Tools.isLocked(context))
            return;

        String array[] = Settings.getPreference(context, boxId, "interval" + action).split(",");

        long intervalWifi = Long.parseLong(array[0]);
        long intervalMobile = Long.parseLong(array[1]);

        setAlarm(context, boxId, action, intervalWifi, true, force, once && (intervalWifi > 60000));
        setAlarm(context, boxId, action, intervalMobile, false, force, once && (intervalMobile > 60000));
    }

    /**
     * Schedules or cancels one periodic refresh for a box, tab and network. It keeps the last
     * scheduled interval under action + "_oldinterval_" + netType and the last refresh under
     * action + "_lastrefresh_" + netType, e.g. "callslist_oldinterval_wifi", and only touches the
     * scheduler when the interval changed, the refresh is overdue or force is set.
     */
    public static void setAlarm(Context context, int boxId, String action, long interval, boolean isWifi, boolean force, boolean once)
    {
        if (Tools.isLocked(context))
            return;

        String netType = isWifi ? "wifi" : "mobile";

        long currentTime = System.currentTimeMillis();
        long oldInterval = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, action + "_oldinterval_" + netType, -1L);
        long lastRefresh = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, action + "_lastrefresh_" + netType, 0L);
        long diff = currentTime - lastRefresh;

        // The first call with a positive interval stamps the last refresh as now; diff was already
        // computed from 0, so this call still counts as overdue and schedules.
        if ((lastRefresh == 0) && (interval > 0))
        {
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, action + "_lastrefresh_" + netType, currentTime);
        }

        // Whole minutes, used only for the log line, e.g. diff 5,400,000 ms gives 90.
        long diffMin = diff / 1000 / 60;
        long intervalMin = interval / 1000 / 60;

        Log.d("Main.setAlarm." + action + "." + netType + ": boxId = " + boxId + ", isWiFi = " + isWifi + ", forceSet = " + force + ", scheduleNow = " + once + ", interval = " + interval + ", oldInterval = " + oldInterval + ", lastRefresh = " + lastRefresh + ", diff = " + diff + " (" + diffMin + " Min.), alle " + intervalMin + " (" + oldInterval / 1000 / 60 + ") Min.");

        // Example: interval 900000 (15 min) unchanged and the last refresh 20 min ago give diff
        // 1,200,000 > 900,000, so the job is rebuilt; 10 min ago, with no change and no force,
        // nothing happens.
        if ((interval != oldInterval) || ((interval > 0) && (diff > interval)) || force)
        {
            // Saved before scheduling so the next call compares against this interval.
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, action + "_oldinterval_" + netType, interval);

            boolean gms = Tools.isGooglePlayServicesAvailable(context);
            // Example: box 0, WiFi, callslist gives 1 × 100 + 0 = 100; box 2, mobile, mailbox
            // gives 3 × 200 + 2 = 602. The same code is needed later to cancel this alarm.
            int requestCode = (boxId + 1) * (isWifi ? 100 : 200) + Arrays.asList(TAB_KEYS).indexOf(action);
            // Job tags are unique per tab, network and box, e.g. "callslist_wifi_0"; the one-shot
            // job appends "_once".
            String tag = action + "_" + netType + "_" + boxId;
            String startOnce = tag + "_once";

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putInt("boxid", boxId);
            bundle.putLong("interval", interval);
            bundle.putBoolean("iswifi", isWifi);
            bundle.putBoolean("ismobile", !isWifi);

            Intent oldIntent = new Intent(context, AlarmReceiver.class);
            Tools.copyExtras(bundle, oldIntent);
            // Built on both paths; it is used by the AlarmManager branches for setting and for
            // cancelling.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, oldIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());

            if (interval > 0)
            {
                if (gms)
                {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

                    // With once, a one-shot job whose window is 0 to 0 seconds runs as soon as any
                    // network is available; an earlier one-shot job with the same tag is cancelled
                    // first.
                    if (once)
                    {
                        Log.d("Main.setAlarm.cancel." + startOnce + ": result = " + dispatcher.cancel(startOnce));

                        Job job = dispatcher.newJobBuilder()
                                .setService(ConnectionJobService.class)
                                .setConstraints(Constraint.ON_ANY_NETWORK)
                                .setTag(startOnce)
                                .setTrigger(Trigger.executionWindow(0, 0))
                                .setReplaceCurrent(true)
                                .setExtras(bundle)
                                .build();

                        dispatcher.mustSchedule(job);
                    }

                    Log.d("Main.setAlarm." + action + "." + netType + "." + boxId + ".mustSchedule: interval = " + interval + " (" + intervalMin + ")");

                    Log.d("Main.setAlarm.cancel." + tag + ": result = " + dispatcher.cancel(tag));

                    // The recurring job lasts across reboots, needs any network and uses the
                    // interval in seconds for both ends of its window, e.g. 900000 ms gives 900 s;
                    // setReplaceCurrent replaces a job with the same tag.
                    Job job = dispatcher.newJobBuilder()
                            .setService(ConnectionJobService.class)
                            .setConstraints(Constraint.ON_ANY_NETWORK)
                            .setTag(tag)
                            .setRecurring(true)
                            .setLifetime(Lifetime.FOREVER)
                            .setTrigger(Trigger.executionWindow((int) interval / 1000, (int) interval / 1000))
                            .setReplaceCurrent(true)
                            .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                            .setExtras(bundle)
                            .build();

                    dispatcher.mustSchedule(job);
                }
                else
                {
                    Log.d("Main.setAlarm." + action + "." + netType + "." + boxId + ".setRepeating: interval = " + interval);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Without Play services a repeating alarm on the elapsed-realtime clock wakes
                    // the device; with once the first alarm fires now, otherwise one interval from
                    // now.
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, once ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
                }
            }
            else if ((interval != oldInterval) || force)
            {
                // An interval of 0 turns the refresh off: the job or alarm is cancelled, but only
                // when the value changed or force is set.
                if (gms)
                {
                    Log.d("Main.setAlarm." + action + "." + netType + "." + boxId + ".cancel (dispatcher)");
                    new FirebaseJobDispatcher(new GooglePlayDriver(context)).cancel(tag);
                }
                else
                {
                    Log.d("Main.setAlarm." + action + "." + netType + "." + boxId + ".cancel (AlarmManager)");
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
    }

    /**
     * Keeps the call monitor alive with a check every 15 minutes: with Play services through a
     * recurring job (window 900 s) plus an immediate restart for each box that enables it, without
     * them through an alarm to CallMonitorRestartReceiver repeating every 900,000 ms from now.
     */
    private void startCallMonitor()
    {
        Log.d("Main.startCallMonitor");

        Intent intent = new Intent(context, CallMonitorRestartReceiver.class);
        // Request code 0 identifies this PendingIntent on both paths, so the cancel on the Play
        // services path finds an alarm set earlier on the other path.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        boolean gms = Tools.isGooglePlayServicesAvailable(context);

        Log.d("Main.startCallMonitor: isGooglePlayServicesAvailable = " + gms);

        if (gms)
        {
            Job job = dispatcher.newJobBuilder()
                    .setService(ConnectionJobService.class)
                    .setTag("callmonitor")
                    .setRecurring(true)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(15 * 60, 15 * 60))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .build();

            dispatcher.mustSchedule(job);

            for (int boxId : BoxChoose.getBoxIdSet(this))
                if (Settings.getPreference(this, boxId, "callmonitor", false))
                    CallMonitor.restartCallMonitorService(this, boxId);

            // The fallback alarm is cancelled so only the job keeps the monitor running.
            am.cancel(pendingIntent);
        }
        else
        {
            // Conversely the job is cancelled before the alarm takes over.
            dispatcher.cancel("callmonitor");

            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), (long) 1000 * 60 * 15, pendingIntent);
        }
    }

    /**
     * Shows the hint overlay until OK stores false under the preference key as spelled here; the
     * overlay then stays hidden on later calls.
     */
    private void showSwipeToRefreshOverlay()
    {
        final View view = findViewById(R.id.layoutSwipeToRefreshOverlay);
        boolean show = Settings.getPreference(context, "showSwipteToRefreshOverlay", true);
        view.setVisibility(show ? View.VISIBLE : View.GONE);

        ((Button) findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Settings.setPreference(context, "showSwipteToRefreshOverlay", false);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The asset name comes from a string resource, so it can differ by locale or build.
     */
    public static void initAreaCodeLookup(Context context)
    {
        String filename = context.getString(R.string.areacodelookupfilename);

        Log.d("Main.initAreaCodeLookup: assetFilename = " + filename);

        AreaCodeLookup.getInstance().init(context, filename);
    }

    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        Log.d("Main.onAttachFragment: fragment = " + fragment);
    }

    /**
     * Replacing the stored intent lets onResume, which runs after onNewIntent, read the new tab,
     * box and action extras.
     */
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission's result counts; an empty result array, as delivered for a
        // cancelled request, counts as denied.
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        Log.d("Settings.onRequestPermissionsResult: requestCode = " + requestCode + ", permissions = " + Tools.implode(permissions, ",") + ", grantResults = " + Tools.implode(grantResults, ",") + ", granted = " + granted);

        // Codes 8, 9 and 10 complete the logging choices from dialogDebug (switch on, send,
        // clear); 20 runs the Zirconia licence check or explains the missing permission.
        if (requestCode == 8)
        {
            if (granted)
            {
                Settings.setPreference(context, "logs", true);
                Log.init(this.context);
                Toast.makeText(context, R.string.logsActivated, Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == 9)
        {
            if (granted)
            {
                Settings.sendLogs(context);
            }
        }
        else if (requestCode == 10)
        {
            if (granted)
            {
                Settings.clearLogs(context);
            }
        }
        else if (requestCode == 20)
        {
            if (granted)
                samsungCheck();
            else
                dialogGrantPhonePermissionForSamsung();
        }
    }

    /**
     * Not cancelable: the only button opens this app's system settings page and finishes the
     * activity.
     */
    private void dialogGrantPhonePermissionForSamsung()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.missingPermissionSamsungTitle);
        builder.setMessage(R.string.missingPermissionSamsungMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivity(intent);

                finish();
            }
        });
        builder.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Main.onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + data);

        // The assistant or settings may have removed the selected box; an invalid id falls back to
        // 0 before the options menu is rebuilt.
        if (requestCode == REQUEST_CODE_ASSIST || requestCode == REQUEST_CODE_SETTINGS)
        {
            int boxId = BoxChoose.getBoxId(context);

            if (!BoxChoose.isValid(context, boxId, true))
                BoxChoose.setBoxId(context, 0);

            updateBoxMenu();
        }
        else if (requestCode == 14 && data != null)
        {
            // Settings arrive as the "data" extra put there by the other edition's onResume; a
            // launch that returns no intent is ignored.
            String settings = data.getStringExtra("data");

            Log.d("Main.onActivityResult.REQUEST_CODE_TRANSFER_SETTINGS: data = " + settings);

            dialogTransferSettings(settings);
        }
        else if (requestCode == 15)
        {
            // Back from the uninstall screen: if the other edition is still installed the transfer
            // dialog appears again without settings; otherwise the welcome dialog opens when box 0
            // has no base URL.
            if (Tools.applicationInstalled(context, "de.galdeto.boxtogofree") || Tools.applicationInstalled(context, "de.galdeto.boxtogocbe"))
                dialogTransferSettings(null);
            else
            {
                if (Tools.isEmpty(Settings.getPreference(context, 0, "baseurl", "")))
                    dialogWelcome();
            }
        }
    }

    public boolean isRefreshAnimationActive()
    {
        return refreshAnimationActive;
    }

    /**
     * Subject is the app name and version, body the device info text; the chooser lets the user
     * pick a mail app.
     */
    public static void mailtoDeveloper(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, Tools.appNameVersion(context));
        intent.putExtra(Intent.EXTRA_TEXT, Tools.deviceInfo(context, false).toString());

        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.sendEmail)));
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; a missing dialer is logged.
     */
    public static void callDeveloper(Context context)
    {
        try
        {
            Uri uri = Uri.parse("tel:" + context.getString(R.string.phone));
            context.startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }
        catch (Exception e)
        {
            Log.w("Main.callDeveloper", e);
        }
    }

    public static void whatsApp(Context context, String phone, String text)
    {
        try
        {
            // The phone number is reduced to digits and a leading "00" dropped, e.g. "0049 30 123"
            // gives "4930123"; the text is URI-encoded for the query.
            Uri uri = Uri.parse("whatsapp://send?phone=" + phone.replaceAll("[^0-9]", "").replaceFirst("^00", "") + "&text=" + Uri.encode(text));
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception e)
        {
            Log.w("Main.whatsApp", e);
        }
    }

    private void dialogInfo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Tools.appNameVersion(context));
        builder.setMessage(R.string.infoMessage);

        builder.setPositiveButton(getString(R.string.sendEmail), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                mailtoDeveloper(context);
            }
        });
        builder.setNeutralButton(getString(R.string.call), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                callDeveloper(context);
            }
        });

        builder.setNegativeButton(getString(R.string.share), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialogShare();
            }
        });
        // A failure while showing the dialog is swallowed.
        try
        {
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null when nothing is stored (the -1 default); otherwise formats the time with
     * Tools.timeToString, which gets the localized word for yesterday. The command is the full
     * key, e.g. "lastrefreshcallslist".
     */
    public static String lastRefresh(Context context, int boxId, String command)
    {
        long lastRefresh = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, command, -1L);

        if (lastRefresh == -1)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastRefresh);

        return Tools.timeToString(calendar, context.getString(R.string.yesterday));
    }

    private void updateBoxMenu()
    {
        Log.d("Main.updateBoxMenu");

        supportInvalidateOptionsMenu();
    }

    /**
     * Tells every tab, each through its own UPDATE action, to redraw for the new box, whether or
     * not that tab is visible; the old and new ids both travel in the extras.
     */
    public void updateAllViews(int oldBoxId, int boxId)
    {
        Log.d("Main.updateAllViews: oldBoxId = " + oldBoxId + ", boxId = " + boxId);

        sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.Diversion.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.Mailbox.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.Phonebook.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.Wlan.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.WakeOnLan.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.Smarthome.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.NetMonitor.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
        sendBroadcast(new Intent("de.galdeto.boxtogo.ChildProtection.UPDATE").putExtra("boxid", boxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
    }


    public String getCurrentTabId()
    {
        return getTabId(viewPager.getCurrentItem());
    }

    /**
     * Splits the same preference MyPagerAdapter was built from, so positions agree as long as
     * "visibletabs" is unchanged since then; returns null outside 0..n-1, e.g. position 9 with
     * nine tabs.
     */
    public String getTabId(int position)
    {
        String[] tabs = Settings.getPreference(context, "visibletabs", Tools.isFull() ? Tools.implode(TAB_KEYS, ",") : Tools.implode(TAB_KEYS_FREE, ",")).split(",");

        return ((position >= 0) && (position < tabs.length)) ? tabs[position] : null;
    }

    /**
     * Returns null for any id not listed, including "wakeonlan".
     */
    private String getTabTitle(String tabId)
    {
        if (tabId.equals(TAB_CALLSLIST))
            return getString(R.string.callslist);

        if (tabId.equals(TAB_DIVERSION))
            return getString(R.string.diversion);

        if (tabId.equals(TAB_MAILBOX))
            return getString(R.string.mailbox);

        if (tabId.equals(TAB_PHONEBOOK))
            return getString(R.string.phonebook);

        if (tabId.equals(TAB_WLAN))
            return getString(R.string.wlan);

        if (tabId.equals(TAB_HOMENET))
            return getString(R.string.homeNet);

        if (tabId.equals(TAB_SMART_HOME))
            return getString(R.string.smartHomeTitle);

        if (tabId.equals(TAB_NET_MONITOR))
            return getString(R.string.netMonitor);

        if (tabId.equals(TAB_CHILD_PROTECTION))
            return getString(R.string.childProtection);

        return null;
    }

    public void refreshTitle(int position)
    {
        Log.d("Main.refreshTitle: position = " + position);

        String tabId = getTabId(position);

        Log.d("Main.refreshTitle: tab = " + tabId);

        // A position without a tab id leaves the title untouched.
        if (Tools.isNotEmpty(tabId))
        {
            int boxId = BoxChoose.getBoxId(context);
            String title = getTabTitle(tabId);

            Log.d("Main.refreshTitle: tab = " + tabId + ", title = " + title);

            View layout = getSupportActionBar().getCustomView();

            if (layout != null)
            {
                TextView textViewTitle = (TextView) layout.findViewById(R.id.textViewTitle);
                textViewTitle.setText(title);

                TextView textViewSubTitle = (TextView) layout.findViewById(R.id.textViewSubTitle);
                ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewConnectionStatus);

                // A box id of -1 hides the subtitle and the connection icon.
                if (boxId != -1)
                {
                    textViewSubTitle.setVisibility(View.VISIBLE);
                    // The subtitle is the tab's last refresh time from "lastrefresh" + tab id,
                    // empty when it never refreshed.
                    textViewSubTitle.setText(lastRefresh(context, boxId, "lastrefresh" + tabId));

                    // VPN is shown only when the box has VPN detection on and the network utility
                    // reports state 1.
                    boolean vpn = Settings.getBoolPreference(context, boxId, "vpndetection") && (NetworkUtils.getVpnConnectionState(context) == 1);

                    imageView.setVisibility(View.VISIBLE);
                    // Icon precedence: VPN, then home network, then any internet connection, else
                    // offline; the content description follows the same order for screen readers.
                    imageView.setImageResource(vpn ? R.drawable.ic_menu_vpn : (Connection.isConnectedToHomeNet(context, boxId) ? R.drawable.ic_action_home : (NetworkUtils.isInternetConnected(context) ? R.drawable.ic_action_walk : R.drawable.ic_action_offline)));
                    imageView.setContentDescription(vpn ? getString(R.string.connectedVpn) : (Connection.isConnectedToHomeNet(context, boxId) ? getString(R.string.connectedHomeNet) : (NetworkUtils.isInternetConnected(context) ? getString(R.string.connectedMobile) : getString(R.string.noConnection))));
                }
                else
                {
                    textViewSubTitle.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void refreshTitle()
    {
        Log.d("Main.refreshTitle");

        refreshTitle(viewPager.getCurrentItem());
    }

    /**
     * Re-reads the box info on a worker thread, then refreshes every tab of the box.
     */
    private void refreshAll(final int boxId)
    {
        Log.d("Main.dialogRefreshAll");

        // A Handler built without a Looper binds to the calling thread's, so when refreshAll runs
        // on the UI thread, handleMessage runs there too.
        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                Log.d("Main.dialogRefreshAll.handler");

                // Every tab's list starts its refresh animation, then ConnectionService is started
                // once per tab of this edition's list.
                String tabs[] = Tools.isFull() ? Main.TAB_KEYS : Main.TAB_KEYS_FREE;

                context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.Diversion.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.Mailbox.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.Phonebook.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.Wlan.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.WakeOnLan.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.Smarthome.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.NetMonitor.UPDATE").putExtra("action", "startRefreshAnimation"));
                context.sendBroadcast(new Intent("de.galdeto.boxtogo.ChildProtection.UPDATE").putExtra("action", "startRefreshAnimation"));

                for (int i = 0; i < tabs.length; i++)
                {
                    Intent intent = new Intent(context, ConnectionService.class);
                    intent.putExtra("action", tabs[i]);
                    intent.putExtra("boxid", boxId);

                    // Only the calls list request is marked manual.
                    if (tabs[i].equals(TAB_CALLSLIST))
                        intent.putExtra("manual", true);

                    startService(context, intent);
                }

                // Full builds whose box reports firmware 06.00 or later also get a "userInterface"
                // request without link or title extras.
                if (Tools.isFull() && BoxInfo.hasMinSubVersion(context, boxId, "06.00"))
                {
                    Intent intent = new Intent(context, ConnectionService.class);
                    intent.putExtra("action", "userInterface");
                    intent.putExtra("boxid", boxId);
                    startService(context, intent);
                }


            }
        };

        // readBoxInfo talks to the box, so it runs off the UI thread and reports through handler.
        new Thread()
        {
            public void run()
            {
                Settings.readBoxInfo(context, boxId, handler);
            }
        }.start();
    }

    /**
     * Explains the two-factor step; Next opens the box web interface at the "userSet" link through
     * ConnectionService.
     */
    public static void dialogTwoFactor(final Context context, final int boxId, final String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(R.string.twoFactorHint);

        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialogUserinterface(context, boxId, title, "userSet");
            }
        });

        builder.show();
    }

    public static void dialogOnlyPro(Context context, int id)
    {
        dialogOnlyPro(context, context.getString(id));
    }

    public static void dialogOnlyPro(Context context, CharSequence title)
    {
        dialogOnlyPro(context, title.toString());
    }

    public static void dialogOnlyPro(final Context context, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The pro suffix is cut from the title, so a drawer entry ending in it shows without the
        // suffix.
        builder.setTitle(title.replace(context.getString(R.string.proSuffix), ""));
        builder.setMessage(R.string.onlyPro);

        builder.setPositiveButton(R.string.moreInfo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialogMoreInfo(context);
            }
        });

        builder.show();
    }

    /**
     * Opens the more-info page in WebViewBrowser with parameters appended in the order market,
     * edition, language, e.g. "?market=google&versionType=free&language=de".
     */
    public static void dialogMoreInfo(Context context)
    {
        String market = "?market=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "google" : "google");
        String language = "&language=" + Locale.getDefault().getLanguage();
        String fullOrFree = Tools.isFull() ? "&versionType=" + "full" : "&versionType=" + "free";

        final Intent intent = new Intent(context, WebViewBrowser.class);

        intent.putExtra("title", context.getString(R.string.proProvidesMore));
        intent.putExtra("url", context.getString(R.string.adUrl) + market + fullOrFree + language);
        intent.putExtra("showMoreHelp", true);
        intent.putExtra("showButtons", false);
        intent.putExtra("showZoomControls", true);
        intent.putExtra("enableSwipeRefersh", false);
        context.startActivity(intent);
    }

    /**
     * Until the privacy policy is accepted the dialog cannot be cancelled and the assistant button
     * stays disabled.
     */
    private void dialogWelcome()
    {
        boolean privatePolicyAccepted = SettingsDatabase.getInstance().getBoolean(getContentResolver(), 0, "privatepolicyaccepted", false);

        Log.d("Main.dialogWelcome: privatePolicyAccepted = " + privatePolicyAccepted);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Tools.appNameVersion(context));
        // Ticking the checkbox stores the acceptance at once and enables both cancel and the
        // button; unticking reverses all three.
        builder.setCancelable(privatePolicyAccepted);
        final View view = LayoutInflater.from(context).inflate(R.layout.welcome, null);
        builder.setView(view);

        final Button buttonAssist = ((Button) view.findViewById(R.id.buttonAssist));
        buttonAssist.setEnabled(privatePolicyAccepted);

        final AlertDialog dialog = builder.create();

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxPrivacyPolicy);
        checkBox.setVisibility(privatePolicyAccepted ? View.GONE : View.VISIBLE);
        checkBox.setChecked(privatePolicyAccepted);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SettingsDatabase.getInstance().put(getContentResolver(), 0, "privatepolicyaccepted", isChecked);
                buttonAssist.setEnabled(isChecked);
                dialog.setCancelable(isChecked);
            }
        });

        TextView textViewPriatePolicy = (TextView) view.findViewById(R.id.textViewPrivacyPolicy);
        textViewPriatePolicy.setText(Html.fromHtml(getString(R.string.acceptPrivatePolicy)));
        textViewPriatePolicy.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPriatePolicy.setVisibility(privatePolicyAccepted ? View.GONE : View.VISIBLE);

        // The button listener is attached after show; it closes the dialog and starts Assist for
        // the current box with REQUEST_CODE_ASSIST.
        dialog.show();

        buttonAssist.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();

                Intent intent = new Intent(context, Assist.class);
                intent.putExtra("boxid", BoxChoose.getBoxId(context));
                startActivityForResult(intent, REQUEST_CODE_ASSIST);
            }
        });
    }

    /**
     * Blocking choice: Next launches the full edition and finishes this one; Cancel only finishes.
     */
    private void dialogProInstalled()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Tools.appName(context));
        builder.setMessage(R.string.proAlsoInstalled);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("de.galdeto.boxtogofull");
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                startActivity(launchIntent);
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.show();
    }

    private void dialogTransferSettings(String settings)
    {
        Log.d("Main.dialogTransferSettings");

        String baseUrl = Tools.match(settings, "<Preference key=\"baseurl\" type=\"java\\.lang\\.String\" value=\"(.*?)\"\\/>");

        Log.d("Main.dialogTransferSettings: baseUrl = " + baseUrl);

        boolean refresh = false;

        if (Tools.isNotEmpty(baseUrl) && BoxChoose.importSettings(context, null, settings, 0))
        {
            refresh = true;

            refreshAll(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Named after the free edition when it is installed, otherwise CBE.
        String appName = getString(Tools.applicationInstalled(context, "de.galdeto.boxtogofree") ? R.string.appNameFree : R.string.appNameCbe);

        builder.setCancelable(false);
        builder.setTitle(Tools.appName(context));

        if (refresh)
            builder.setMessage(getString(R.string.settingsTransferred, appName));
        else
            builder.setMessage(getString(R.string.uninstallFreeOrCbe, appName));

        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                String str = Tools.applicationInstalled(context, "de.galdeto.boxtogofree") ? "de.galdeto.boxtogofree" : "de.galdeto.boxtogocbe";
                intent.setData(Uri.parse("package:" + str));

                // Request 15 returns to onActivityResult after the system uninstall screen, which
                // checks whether the other edition is gone.
                startActivityForResult(intent, 15);
            }
        });

        builder.show();
    }

    /**
     * Posts the device info with CHECK_EXPIRED to the update URL on a worker thread and handles
     * the answer on the UI thread. It stores the expiry values, updates voucher validity when the
     * server sends a voucher answer, and finishes the activity whenever validity or expiry differ
     * from the previous state. A failed request is only logged.
     */
    private void checkExpiredAndVoucher()
    {
        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                Bundle bundle = message.getData();
                String data = bundle.getString("data");

                boolean expired = Tools.parseBoolean(data, "expired", false);
                String expirationDate = Tools.parseString(data, "expirationDate");
                String expirationMessage = Tools.parseString(data, "expirationMessage");
                String voucherResponse = Tools.parseString(data, "voucherResponse");

                Log.d("Main.checkExpiredAndVoucher: expired = " + expired + ", expirationDate = " + expirationDate + ", expirationMessage = " + expirationMessage + ", voucherResponse = " + voucherResponse);

                // Taken before the new expiry preferences are written below.
                boolean stateExpired = Tools.isExpired(context);

                Settings.setPreference(context, "expired", expired);
                Settings.setPreference(context, "expirationDate", expirationDate);
                Settings.setPreference(context, "expirationMessage", expirationMessage);

                if (Tools.isNotEmpty(voucherResponse))
                {
                    boolean oldVoucherValid = Settings.getPreference(context, "voucherValid", false);
                    // Trimmed, upper-cased and compared with "VALID", so " valid " counts and
                    // "INVALID" does not; Locale.ENGLISH keeps the upper-casing independent of the
                    // device language.
                    boolean newVoucherValid = (Tools.isNotEmpty(voucherResponse) && voucherResponse.trim().toUpperCase(Locale.ENGLISH).equals("VALID"));

                    Settings.setPreference(context, "voucherValid", newVoucherValid);

                    // A change in voucher validity finishes the activity.
                    if (newVoucherValid != oldVoucherValid)
                        finish();
                }

                // A change in expiry also finishes it, unless it is already finishing.
                if (expired != stateExpired)
                {
                    if (!isFinishing())
                        finish();
                }
            }
        };

        new Thread()
        {
            public void run()
            {
                try
                {
                    String url = getString(R.string.updateUrl);
                    Map<String, String> params = Tools.deviceInfo(context, true);
                    params.put("FORCE_UPDATE", String.valueOf(Main.FORCE_UPDATE));
                    params.put("CHECK_EXPIRED", "true");

                    String data = Tools.post(url, params);
                    Log.d("Main.checkExpiredAndVoucher: url = " + url + ", data = " + data);

                    Tools.sendMessage(handler, "data", data);
                }
                catch (Exception e)
                {
                    Log.w("Main.checkExpiredAndVoucher", e);
                }
            }
        }.start();
    }

    /**
     * Blocking: Buy opens the full edition's store page in WebViewBrowser and finishes; Cancel
     * finishes.
     */
    private void dialogExpired(String expirationMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(expirationMessage);
        builder.setCancelable(false);
        builder.setTitle(Tools.appNameVersion(context));
        builder.setNeutralButton(R.string.buy, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent = new Intent(context, WebViewBrowser.class);
                intent.putExtra("title", getString(R.string.appName));
                intent.putExtra("subTitle", getString(R.string.buy));
                intent.putExtra("url", "https://play.google.com/store/apps/details?id=de.galdeto.boxtogofull");
                intent.putExtra("showMoreHelp", true);
                context.startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Asks for a voucher code and checks it with the server on a worker thread; the dialog stays
     * open until the server accepts the code and returns the matching hash, and Cancel finishes
     * the activity.
     */
    public void dialogVoucher()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(Tools.appName(context));

        final EditText editText = new EditText(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Tools.dpToPixels(context, 20.0f);
        layoutParams.rightMargin = Tools.dpToPixels(context, 20.0f);

        editText.setLayoutParams(layoutParams);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.addTextChangedListener(new TextWatcher()
        {
            // Whenever the whole text contains a character other than letters, digits and "-", the
            // last character is deleted, e.g. "AB_" becomes "AB". The deletion triggers this
            // callback again, which stops once the text matches or is empty.
            public void afterTextChanged(Editable editable)
            {
                String str = editable.toString();
                int len = editable.length();

                if (!str.matches("[a-zA-Z0-9\\-]+") && len > 0)
                    editable.delete(len - 1, len);
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
            }
        });
        editText.setHint(Tools.isCBE() || Tools.isFullCBE() ? R.string.voucherCBE : R.string.voucher);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(editText);
        frameLayout.addView(progressBar);

        builder.setView(frameLayout);

        // A null listener here plus a listener set on the button after show keeps AlertDialog from
        // closing itself when OK is tapped.
        builder.setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });

        final AlertDialog _dialog = builder.create();
        _dialog.show();

        _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                final String voucher = editText.getText().toString().trim();

                // An empty code does nothing; without internet an offline message appears and
                // nothing is sent.
                if (Tools.isNotEmpty(voucher))
                {
                    if (!NetworkUtils.isInternetConnected(context))
                    {
                        Tools.dialogInfo(context, Tools.appName(context), R.string.errorOffline);
                        return;
                    }

                    // The client hash is MD5 of the timestamp, "_" and the cryptkey resource; the
                    // server must send back the same value under "hash" for a valid voucher to be
                    // saved.
                    final String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
                    final String hash = Tools.md5Hash(timestamp + "_" + getString(R.string.cryptkey));

                    progressBar.setVisibility(View.VISIBLE);
                    editText.setEnabled(false);

                    final Handler handler = new Handler()
                    {
                        public void handleMessage(Message message)
                        {
                            // Progress hides and the field is enabled again on every answer, error
                            // or not.
                            progressBar.setVisibility(View.GONE);

                            String errormessage = message.getData().getString("errormessage");
                            String data = message.getData().getString("data");

                            editText.setEnabled(true);

                            if (Tools.isNotEmpty(errormessage))
                            {
                                Tools.dialogInfo(context, Tools.appName(context), errormessage);
                            }
                            else
                            {
                                String voucherResponse = Tools.parseString(data, "voucherResponse");
                                String voucherMessage = Tools.parseString(data, "voucherMessage");
                                String md5hash = Tools.parseString(data, "hash");
                                long voucherTimestamp = Tools.parseLong(data, "voucherTimestamp", 0L);

                                Log.d("Main.dialogVoucher: voucherResponse = " + voucherResponse + ", voucherMessage = " + voucherMessage + ", hashResult = " + md5hash + ", voucherTimestamp = " + voucherTimestamp);

                                boolean expired = Tools.parseBoolean(data, "expired", false);
                                String expirationDate = Tools.parseString(data, "expirationDate");
                                String expirationMessage = Tools.parseString(data, "expirationMessage");

                                Log.d("Main.dialogVoucher: expired = " + expired + ", expirationDate = " + expirationDate + ", expirationMessage = " + expirationMessage);

                                // Expiry values and voucher validity are stored from every server
                                // answer, even when the hash check below fails.
                                Settings.setPreference(context, "expired", expired);
                                Settings.setPreference(context, "expirationDate", expirationDate);
                                Settings.setPreference(context, "expirationMessage", expirationMessage);

                                boolean valid = (Tools.isNotEmpty(voucherResponse) && voucherResponse.trim().toUpperCase(Locale.ENGLISH).equals("VALID"));

                                Settings.setPreference(context, "voucherValid", valid);

                                // Only a VALID answer with a matching hash saves the voucher and
                                // its server timestamp and closes the dialog.
                                if (valid && Tools.isNotEmpty(hash) && Tools.isNotEmpty(md5hash) && hash.equals(md5hash))
                                {
                                    Settings.setPreference(context, "voucher", voucher);
                                    Settings.setPreference(context, "voucherTimestamp", voucherTimestamp);
                                    _dialog.dismiss();
                                }

                                // Any server message is shown, whether the code was accepted or
                                // not.
                                if (Tools.isNotEmpty(voucherMessage))
                                    Tools.dialogInfo(context, Tools.appName(context), voucherMessage);
                            }
                        }
                    };

                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                String url = getString(R.string.updateUrl);
                                Map<String, String> params = Tools.deviceInfo(context, true);
                                params.put("FORCE_UPDATE", String.valueOf(Main.FORCE_UPDATE));
                                params.put("CHECK_VOUCHER", "true");
                                params.put("VOUCHER", voucher);
                                params.put("TIMESTAMP", timestamp);

                                Log.d("Main.dialogVoucher: params = " + params.keySet());

                                String data = Tools.post(url, params);
                                Log.d("Main.dialogVoucher: url = " + url + ", data = " + data);

                                Tools.sendMessage(handler, "data", data);
                            }
                            catch (Exception e)
                            {
                                Log.w("Main.dialogVoucher", e);
                                // A failed request reports the exception's message, which the
                                // handler shows as an info dialog.
                                Tools.sendMessage(handler, "errormessage", e.getMessage());
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Rate opens the store listing through a market: link; without an app to handle it the error
     * is logged.
     */
    private void dialogRate()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedbackTitle);
        builder.setMessage(R.string.feedbackMessage);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try
                {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Log.w("Main.dialogRate", e);
                }
            }
        });
        builder.setNegativeButton(R.string.contact, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialogInfo();
            }
        });

        try
        {
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    private void dialogPleaseShare()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedbackTitle);
        builder.setMessage(R.string.shareMessage);
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialogShare();
            }
        });
        builder.setNegativeButton(R.string.contact, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialogInfo();
            }
        });

        try
        {
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shown until the user picks Hide, which sets the global "betainfo" flag; OK only closes it.
     */
    private void dialogBetaInfo()
    {
        boolean betaInfo = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), 0, "betainfo", false);

        if (!betaInfo)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Tools.appNameVersion(context));
            builder.setMessage(Html.fromHtml(getString(R.string.betainfomessage)));
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.hide, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "betainfo", true);
                }
            });

            try
            {
                builder.create().show();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void dialogShare()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", Tools.appName(context));

        String text = context.getString(R.string.boxToGoUrl) + "\n\n";

        String appText = "";

        // CBE is checked before full, so a CBE build gets the CBE description even when it also
        // counts as full.
        if (Tools.isCBE())
            appText += context.getString(R.string.appDescriptionCbe);
        else if (Tools.isFull())
            appText += context.getString(R.string.appDescriptionPro);
        else
            appText += context.getString(R.string.appDescriptionFree);

        intent.putExtra(Intent.EXTRA_TEXT, text + appText);

        try
        {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }
        catch (Exception e)
        {
            Log.w("Main.dialogShare: " + e.getMessage());
        }
    }

    /**
     * Returns the text between the first opening and closing tag of that name, across lines, after
     * umlaut replacement, e.g. "title" on "<title>Hi</title>" gives "Hi".
     */
    private String parseUpdateFile(String html, String tagname)
    {
        return Tools.replaceUmlaut(Tools.match(html, "(?s)<" + tagname + ">(.*?)<\\/" + tagname + ">"));
    }

    /**
     * Shows the lock message last stored by dialogUpdate; Close finishes and the dialog cannot be
     * dismissed otherwise.
     */
    private void dialogLocked()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(Tools.appNameVersion(context));
        builder.setMessage(SettingsDatabase.getInstance().get(getContentResolver(), 0, "lockedmessage", ""));

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });

        try
        {
            builder.create().show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The second argument is passed on as the URL.
     */
    private void openWebView(final String title, final String label)
    {
        Intent intent = new Intent(context, WebViewBrowser.class);
        intent.putExtra("title", title);
        intent.putExtra("url", label);
        intent.putExtra("showMoreHelp", true);
        context.startActivity(intent);
    }

    /**
     * Sends the old version code and device info to the update URL on a worker thread; the handler
     * reads a tag-based reply, stores the lock state and may show a server-defined dialog with up
     * to three buttons.
     */
    private void dialogUpdate(final int oldVersionCode)
    {
        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                String html = message.getData().getString("page");

                if (!Tools.isEmpty(html))
                {
                    final String messageid = parseUpdateFile(html, "messageid");
                    String s = parseUpdateFile(html, "maxshow");
                    // A missing maxshow gives 0, which means no limit.
                    final int maxShow = Tools.isEmpty(s) ? 0 : Integer.parseInt(s);

                    final String title = parseUpdateFile(html, "title");
                    final String text = parseUpdateFile(html, "message");

                    final String positiveText = parseUpdateFile(html, "positivetext");
                    final String neutralText = parseUpdateFile(html, "neutraltext");
                    final String negativeText = parseUpdateFile(html, "negativetext");

                    final String positiveLink = parseUpdateFile(html, "positivelink");
                    final String neutralLink = parseUpdateFile(html, "neutrallink");
                    final String negativeLink = parseUpdateFile(html, "negativelink");

                    s = parseUpdateFile(html, "cancelable");
                    // Defaults when a tag is missing: cancelable true; finish, locked and
                    // openinwebview false. Only the exact text "true" switches a flag on.
                    final boolean cancelable = Tools.isEmpty(s) || s.equals("true");

                    s = parseUpdateFile(html, "finish");
                    final boolean finish = !Tools.isEmpty(s) && s.equals("true");

                    s = parseUpdateFile(html, "locked");
                    final boolean locked = !Tools.isEmpty(s) && s.equals("true");
                    final String lockedmessage = parseUpdateFile(html, "lockedmessage");

                    s = parseUpdateFile(html, "openinwebview");
                    final boolean openinwebview = !Tools.isEmpty(s) && s.equals("true");

                    // Every reply overwrites the lock flag, so a later reply without a locked tag
                    // clears it; the message is saved only while locked.
                    SettingsDatabase.getInstance().put(getContentResolver(), 0, "locked", locked);

                    if (locked)
                        SettingsDatabase.getInstance().put(getContentResolver(), 0, "lockedmessage", lockedmessage);

                    // Per-message show counter stored under the message id itself; it is raised
                    // each time a reply carries that id, before deciding whether to show.
                    int count = SettingsDatabase.getInstance().getInt(context.getContentResolver(), 0, messageid, 0);

                    if (!Tools.isEmpty(messageid))
                        SettingsDatabase.getInstance().put(context.getContentResolver(), 0, messageid, count + 1);

                    Log.d("Main.dialogUpdate.handler: messageId = " + messageid + ", showCount = " + count + ", maxShow = " + maxShow);

                    // Example: maxshow 3 shows the message at counts 0, 1 and 2, and a fourth
                    // reply with count 3 skips it; maxshow 0 always shows. A message without id or
                    // text is never shown.
                    if (!Tools.isEmpty(messageid) && !Tools.isEmpty(text) && ((maxShow == 0) || (count < maxShow)))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        if (!Tools.isEmpty(title))
                            builder.setTitle(title);

                        // The message is shown in a zoomable WebView instead of a plain text view.
                        WebView webView = new WebView(context);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                        webView.setScrollbarFadingEnabled(false);

                        webView.loadData(Tools.escapeHTML(text), "text/html", "UTF-8");

                        builder.setView(webView);
                        builder.setCancelable(cancelable);

                        if (!Tools.isEmpty(positiveText))
                        {
                            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // A button with a link opens it in WebViewBrowser or the
                                    // external browser as openinwebview says; with finish the
                                    // activity closes afterwards, link or not.
                                    if (!Tools.isEmpty(positiveLink))
                                    {
                                        if (openinwebview)
                                            openWebView(positiveText, positiveLink);
                                        else
                                            Tools.openWebsite(context, positiveLink);
                                    }

                                    if (finish)
                                        finish();
                                }
                            });
                        }

                        if (!Tools.isEmpty(neutralText))
                        {
                            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    if (!Tools.isEmpty(neutralLink))
                                    {
                                        if (openinwebview)
                                            openWebView(neutralText, neutralLink);
                                        else
                                            Tools.openWebsite(context, neutralLink);
                                    }

                                    if (finish)
                                        finish();
                                }
                            });
                        }

                        if (!Tools.isEmpty(negativeText))
                        {
                            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    if (!Tools.isEmpty(negativeLink))
                                    {
                                        if (openinwebview)
                                            openWebView(negativeText, negativeLink);
                                        else
                                            Tools.openWebsite(context, negativeLink);
                                    }

                                    if (finish)
                                        finish();
                                }
                            });
                        }

                        try
                        {
                            builder.create().show();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        };

        new Thread()
        {
            public void run()
            {
                try
                {
                    String url = getString(R.string.updateUrl);
                    Map<String, String> params = Tools.deviceInfo(context, true);
                    params.put("OLD_VERSION_CODE", String.valueOf(oldVersionCode));
                    params.put("FORCE_UPDATE", String.valueOf(Main.FORCE_UPDATE));

                    String data = Tools.post(url, params);
                    Log.d("Main.dialogUpdate: url = " + url + ", page = " + data);

                    // The reply goes to the handler even when empty; the handler skips an empty
                    // page.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("page", data);
                    message.setData(bundle);

                    handler.sendMessage(message);
                }
                catch (Exception e)
                {
                    Log.w("Main.dialogUpdate: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Blocking licence error with linkified text; the only button opens the help page and
     * finishes. context must be an Activity, since it is cast to finish it.
     */
    public static void dialogLicenceError(Context context, String errorMessage)
    {
        Log.w("Main.dialogLicenceError: message = " + errorMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        SpannableString string = new SpannableString(context.getString(R.string.licenceerror, errorMessage));
        Linkify.addLinks(string, Linkify.ALL);
        builder.setMessage(string);

        builder.setTitle(Tools.appNameVersion(context));
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.causeAndApproach, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Tools.openWebsite(context, context.getString(R.string.webHelpNotLicenced));
                ((Activity) context).finish();
            }
        });

        try
        {
            AlertDialog dialog = builder.create();
            dialog.show();

            // The message view exists only after show, so the links are made clickable afterwards.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e)
        {
            // If the dialog cannot be shown the activity finishes anyway.
            Log.w("Main.dialogLicenceError", e);
            ((Activity) context).finish();
        }
    }

    private void dialogDebug()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.categoryDebug);
        builder.setItems(R.array.debugMenuEntries, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // The tapped index is looked up in a parallel value array, so the displayed and
                // value arrays must keep the same order.
                String choice = getResources().getStringArray(R.array.debugMenuEntryValues)[which];

                Log.d("Main.dialogDebug: choice = " + choice);

                if (choice.equals("reportforum"))
                {
                    Tools.openWebsite(context, getString(R.string.betaForumUrl));
                }
                else if (choice.equals("reportmail"))
                {
                    mailtoDeveloper(context);
                }
                else if (choice.equals("logs"))
                {
                    // Switching logging off works at once; switching it on first requests write
                    // access when denied, and onRequestPermissionsResult completes it under
                    // request 8.
                    if (Settings.getPreference(context, "logs", false))
                    {
                        Settings.setPreference(context, "logs", false);
                        Log.init(null);
                        Toast.makeText(context, R.string.logsDectivated, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Prüfe, ob Berechtigung benötigt wird
                        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED))
                        {
                            // Logging is only switched on after the grant arrives.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                        }
                        else
                        {
                            Settings.setPreference(context, "logs", true);
                            Log.init(context);
                            Toast.makeText(context, R.string.logsActivated, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (choice.equals("sendlogs"))
                {
                    // Prüfe, ob Berechtigung benötigt wird
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                    {
                        // Read access is checked from API 16 on, where that permission exists; a
                        // grant returns as request 9.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
                    }
                    else
                    {
                        Settings.sendLogs(context);
                    }
                }
                else if (choice.equals("clearlogs"))
                {
                    // Prüfe, ob Berechtigung benötigt wird
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                    {
                        // Clearing needs write access; a grant returns as request 10.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                    }
                    else
                    {
                        Settings.clearLogs(context);
                    }
                }
                else if (choice.equals("info"))
                {
                    dialogInfo();
                }

            }
        });
        builder.show();
    }

    /**
     * Acts on the extras of the current intent, whether from launch or from onNewIntent, then
     * always refreshes the title.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("Main.onResume");

        if (getIntent() != null)
        {
            String action = getIntent().getStringExtra("action");
            int oldBoxId = BoxChoose.getBoxId(context);
            // Integer.MAX_VALUE marks a missing "boxid" extra.
            final int boxId = getIntent().getIntExtra("boxid", Integer.MAX_VALUE);
            String tab = getIntent().getStringExtra("tab");

            Log.d("Main.onResume: oldBoxId = " + oldBoxId + ", boxId = " + boxId + ", action = " + action + ", tab = " + tab + ", id = " + getIntent().getLongExtra("id", -1L));

            // Another edition launched this one for transfer: box 0's exported settings go back
            // under "data" and the activity finishes without handling other extras.
            if (Tools.isNotEmpty(action) && action.equals("transferSettings"))
            {
                String settings = BoxChoose.settingsToString(context, 0, true);

                Log.d("Main.onResume: settings = " + settings);

                Intent data = new Intent();
                data.putExtra("data", settings);
                setResult(Activity.RESULT_OK, data);

                finish();
            }
            else
            {
                if (Tools.isNotEmpty(tab))
                {
                    // the tab's fragment opens its events for the settings action and removes the tab then
                    if (!"notifyEventSettings".equals(action))
                        getIntent().removeExtra("tab");

                    String visibleTabs = Settings.getPreference(context, "visibletabs", Tools.isFull() ? Tools.implode(TAB_KEYS, ",") : Tools.implode(TAB_KEYS_FREE, ","));

                    // contains is only a quick text test; the exact position comes from the split
                    // list, and -1 is rejected below.
                    if (visibleTabs.contains(tab))
                    {
                        final int tabPosition = Arrays.asList(visibleTabs.split(",")).indexOf(tab);

                        if ((tabPosition != viewPager.getCurrentItem()) && (tabPosition >= 0) && (tabPosition <= this.viewPager.getAdapter().getCount() - 1))
                        {
                            // The switch runs from the pager's message queue 10 ms later, after
                            // onResume has returned.
                            viewPager.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    Log.d("Main.onResume.run: tabPosition = " + tabPosition);
                                    viewPager.setCurrentItem(tabPosition, false);
                                }
                            }, 10);
                        }
                    }
                }

                if (boxId != Integer.MAX_VALUE)
                {
                    // The extra is removed so later resumes do not switch boxes again.
                    getIntent().removeExtra("boxid");

                    BoxChoose.setBoxId(context, boxId);

                    supportInvalidateOptionsMenu();

                    // The tabs are told 100 ms later, after the box change and the menu rebuild
                    // request.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            updateAllViews(oldBoxId, boxId);
                        }
                    }, 100);
                }
            }
        }

        // Runs on every resume, since connection state may have changed while away.
        refreshTitle();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d("Main.onPause");

        // Aktuellen Tab merken, wenn wir uns die App wieder anschauen gehen wollen
        SettingsDatabase.getInstance().put(getContentResolver(), 0, "lasttabposition", this.viewPager.getCurrentItem());
    }

    /**
     * Shows a random ad text and then loops: fade in 800 ms, hold 20 s, fade out 800 ms, then a
     * new random text. The free and CBE arrays hold indexes, as strings, into adArray, so each
     * entry must parse to a valid index there.
     */
    private void adAnimation()
    {
        final TextView textViewAd = (TextView) findViewById(R.id.textViewAd);
        final String[] array = getResources().getStringArray(R.array.adArray);
        final String[] arrayFree = getResources().getStringArray(R.array.adEntryValuesFree);
        final String[] arrayCbe = getResources().getStringArray(R.array.adEntryValuesCbe);

        String[] array2 = Tools.isCBE() ? arrayCbe : arrayFree;

        String s = array[Integer.parseInt(array2[new Random().nextInt(array2.length)])];

        textViewAd.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);

        // Fade In
        final Animation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animationFadeIn.setDuration(800);

        textViewAd.startAnimation(animationFadeIn);

        animationFadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            // Cycle step: 0 when fade-in has just ended, 1 after the hold, 2 after the fade-out.
            int state = 0;

            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                if (state == 0)
                {
                    state = 1;

                    // An alpha animation from 1 to 1 acts as a 20-second pause.
                    animation = new AlphaAnimation(1.0f, 1.0f);
                    animation.setDuration(20000);
                }
                else if (state == 1)
                {
                    state = 2;

                    animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(800);
                }
                else if (state == 2)
                {
                    state = 0;

                    animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(800);

                    String[] array2 = Tools.isCBE() ? arrayCbe : arrayFree;

                    int index = Integer.parseInt(array2[new Random().nextInt(array2.length)]);

                    String s = array[index];

                    textViewAd.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);
                }

                // Each new animation gets this same listener, which keeps the cycle going.
                animation.setAnimationListener(this);

                textViewAd.startAnimation(animation);
            }
        });
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // A new cycle starts each time the window gains focus.
        if (hasFocus)
            adAnimation();
    }

    protected void onDestroy()
    {
        super.onDestroy();

        Log.d("Main.onDestroy");
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The options menu is rebuilt after configuration changes the activity handles itself.
        supportInvalidateOptionsMenu();
    }

    public void onPageScrollStateChanged(int state)
    {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * The title and saved position follow every page change, so onCreate can return to this tab.
     */
    public void onPageSelected(int position)
    {
        Log.d("Main.onPageSelected: position = " + position);

        refreshTitle(position);

        SettingsDatabase.getInstance().put(getContentResolver(), 0, "lasttabposition", position);
    }

    public CustomViewPager getViewPager()
    {
        return this.viewPager;
    }

    public Toolbar getToolbar()
    {
        return this.toolbar;
    }

    /**
     * Handles drawer entries; where a box is needed and the current id is -1,
     * BoxChoose.dialogChoose lets the user pick one and the chosen list position is turned into a
     * box id.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
    {
        menuAdapter.setSelection((int) id);

        final int boxId = BoxChoose.getBoxId(context);
        MenuItem item = (MenuItem) menuAdapter.getItem(position);

        // Entries whose title ends in the pro suffix only show the "only pro" dialog.
        if (item.getTitle().toString().endsWith(getString(R.string.proSuffix)))
        {
            dialogOnlyPro(context, item.getTitle());
            return;
        }

        if (id == R.id.menuUserInterface)
        {
            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialogUserinterface(BoxChoose.getIdFromPosition(context, which, false));
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                // Full and CBE builds get the link list dialog; others open the start page for the
                // firmware, tried newest first, e.g. "/myfritz/index.lua" when
                // BoxInfo.hasMinSubVersion accepts 05.59 but not 06.90.
                if (Tools.isFull() || Tools.isCBE())
                {
                    dialogUserinterface(boxId);
                }
                else
                {
                    if (BoxInfo.hasMinSubVersion(context, boxId, "06.90"))
                    {
                        dialogUserinterface(context, boxId, null, "/");
                    }
                    else if (BoxInfo.hasMinSubVersion(context, boxId, "05.59"))
                    {
                        dialogUserinterface(context, boxId, null, "/myfritz/index.lua");
                    }
                    else if (BoxInfo.hasMinSubVersion(context, boxId, "05.20"))
                    {
                        dialogUserinterface(context, boxId, null, "/mobile/home.lua");
                    }
                    else
                    {
                        dialogUserinterface(context, boxId, null, "/home/home.lua");
                    }
                }
            }
        }
        else if (id == R.id.menuReboot)
        {
            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        reboot(BoxChoose.getIdFromPosition(context, which, false));
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                reboot(boxId);
            }
        }
        else if (id == R.id.menuReconnect)
        {
            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        reconnect(BoxChoose.getIdFromPosition(context, which, false));
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                reconnect(boxId);
            }
        }
        else if (id == R.id.menuSendFax)
        {
            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendFax(BoxChoose.getIdFromPosition(context, which, false));
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                sendFax(boxId);
            }
        }
        else if (id == R.id.menuWakeUpCall)
        {
            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        wakeUpCall(BoxChoose.getIdFromPosition(context, which, false));
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                wakeUpCall(boxId);
            }
        }
        else if ((id == R.id.menuCallthrough) || (id == R.id.menuDialhelper))
        {
            // Call-through needs a call-through number and PIN for the chosen box, otherwise an
            // error dialog appears; the dial helper opens without them.
            final Intent intent = new Intent(context, (id == R.id.menuCallthrough) ? CallthroughDialog.class : DialHelperDialog.class);

            if (boxId == -1)
            {
                BoxChoose.dialogChoose(context, boxId, false, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int idFromPosition = BoxChoose.getIdFromPosition(context, which, false);

                        String callthroughnumber = Settings.getPreference(context, idFromPosition, "callthroughnumber", "");
                        String pin = Settings.getPasswordPreference(context, idFromPosition, "callthroughpin", "");

                        if ((id == R.id.menuDialhelper) || (Tools.isNotEmpty(callthroughnumber) && Tools.isNotEmpty(pin)))
                        {
                            intent.putExtra("boxid", idFromPosition);
                            context.startActivity(intent);
                        }
                        else
                        {
                            Tools.dialogError((Activity) context, R.string.callthrough, R.string.errorCallthrough);
                        }

                        dialog.dismiss();
                    }
                });
            }
            else
            {
                String callthroughnumber = Settings.getPreference(this, boxId, "callthroughnumber", "");
                String pin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");

                if ((id == R.id.menuDialhelper) || (Tools.isNotEmpty(callthroughnumber) && Tools.isNotEmpty(pin)))
                {
                    intent.putExtra("boxid", boxId);
                    context.startActivity(intent);
                }
                else
                {
                    Tools.dialogError((Activity) context, R.string.callthrough, R.string.errorCallthrough);
                }
            }
        }
        else if (id == R.id.menuSettings)
        {
            Intent intent = new Intent(context, Settings.class);
            // Settings always gets a real box id; -1 becomes 0.
            intent.putExtra("boxid", (boxId == -1) ? 0 : boxId);
            startActivityForResult(intent, Main.REQUEST_CODE_SETTINGS);
        }
        else if (id == R.id.menuAddBox)
        {
            Intent intent = new Intent(context, Settings.class);
            // Same screen as the settings entry, with the "addBox" action.
            intent.setAction("addBox");
            intent.putExtra("boxid", (boxId == -1) ? 0 : boxId);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        }
        else if (id == R.id.menuDebug)
        {
            dialogDebug();
        }
        else if (id == R.id.menuDemo)
        {
            // Demo mode flips the preference and the entry's check mark; the drawer stays open so
            // the change is visible.
            boolean demo = Settings.getPreference(context, "demo", false);
            Settings.setPreference(context, "demo", !demo);

            item.setChecked(!demo);
            menuAdapter.notifyDataSetChanged();
        }

        // Every entry except demo closes the drawer afterwards, including the ones that only
        // opened a dialog.
        if (id != R.id.menuDemo)
            drawerLayout.closeDrawer(drawerLeft);
    }

    public View getSlidingTabLayout()
    {
        return slidingTabLayout;
    }

    /**
     * The header buttons open settings (with -1 turned into box 0), sharing or the info dialog,
     * each closing the drawer.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.imageButtonSettings)
        {
            int boxId = BoxChoose.getBoxId(context);

            Intent intent = new Intent(context, Settings.class);
            intent.putExtra("boxid", (boxId == -1) ? 0 : boxId);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);

            closeDrawer();
        }
        else if (view.getId() == R.id.imageButtonShare)
        {
            dialogShare();
            closeDrawer();
        }
        else if (view.getId() == R.id.imageButtonInfo)
        {
            dialogInfo();
            closeDrawer();
        }
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawer(drawerLeft);
    }

    public void openDrawer()
    {
        drawerLayout.openDrawer(drawerLeft);
    }

    private void test()
    {
        Log.d("Main.test");
    }

    /**
     * Asks for confirmation, then reconnects on a worker thread with the refresh animation
     * running; success shows a toast, failure an error dialog with the exception's message.
     */
    private void reconnect(final int boxId)
    {
        Log.d("Main.reconnect: boxId = " + boxId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.reconnectQuestion).setTitle(R.string.reconnectTitle).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startRefreshAnimation();

                final Handler handler = new Handler()
                {
                    public void handleMessage(Message message)
                    {
                        Log.d("Main.reconnectHandler");

                        stopRefreshAnimation();

                        String errormessage = message.getData().getString("errormessage");

                        if (Tools.isNotEmpty(errormessage))
                            Tools.dialogError(context, R.string.reconnect, getString(R.string.reconnectError) + "\n\n" + errormessage);
                        else
                            Toast.makeText(context, R.string.reconnectOk, Toast.LENGTH_LONG).show();
                    }
                };

                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Connection.connectionHelper(context, boxId, R.string.reconnect).reconnect();

                            // An empty message carries no "errormessage", so the handler finds
                            // none and reports success.
                            handler.sendEmptyMessage(0);
                        }
                        catch (Exception e)
                        {
                            Log.w("Main.reconnect", e);
                            Tools.sendMessage(handler, "errormessage", e.getMessage());
                        }
                    }
                }.start();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Same flow as reconnect, asking to restart the box.
     */
    private void reboot(final int boxId)
    {
        Log.d("Main.reboot: boxId = " + boxId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rebootQuestion).setTitle(R.string.rebootTitle).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startRefreshAnimation();

                final Handler handler = new Handler()
                {
                    public void handleMessage(Message message)
                    {
                        Log.d("Main.reboot.handler");

                        stopRefreshAnimation();

                        String errormessage = message.getData().getString("errormessage");

                        // Success is decided by the absence of a message; an exception with a null
                        // message also counts as success here.
                        if (errormessage == null)
                            Toast.makeText(context, R.string.rebootOk, Toast.LENGTH_LONG).show();
                        else
                            Tools.dialogError(context, R.string.rebootTitle, getString(R.string.rebootError) + "\n\n" + errormessage);
                    }
                };

                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Connection.connectionHelper(context, boxId, R.string.rebootTitle).reboot();

                            handler.sendEmptyMessage(0);
                        }
                        catch (Exception e)
                        {
                            Log.w("Main.reboot", e);
                            Tools.sendMessage(handler, "errormessage", e.getMessage());
                        }
                    }
                }.start();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Shorthand without subtitle.
     */
    public static void dialogUserinterface(Context context, int boxId, String title, String link)
    {
        dialogUserinterface(context, boxId, title, null, link);
    }

    public static void dialogUserinterface(Context context, int boxId, String title, String subTitle, String link)
    {
        Log.d("Main.dialogUserinterface: boxId = " + boxId + ", link = " + link);

        // ConnectionService turns the link into the box url with a session id and opens it in
        // WebViewBrowser (which reads "url"), showing the title as subtitle.
        Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "userInterface");
        intent.putExtra("boxid", boxId);
        intent.putExtra("title", title);
        intent.putExtra("subTitle", subTitle);
        intent.putExtra("link", link);
        // On API 26 and later ConnectionService is started as a foreground service.
        startForegroundService(context, intent);
    }

    /**
     * Lists box web pages: a refresh entry, the overview pages marked with a house sign, up to
     * five recent titles marked with a star, then all stored links sorted by title. Recents and
     * stored links appear only when a stored link map exists.
     */
    private void dialogUserinterface(final int boxId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.userinterfaceTitle);

        final List<String> stringList0 = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), boxId, "userInterfaceLinkRecents", null);
        final List<String> recentlyUsedList = (stringList0 == null) ? new ArrayList<String>() : stringList0;

        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();

        // Index 0 is always the refresh entry; its empty link is never opened.
        linkedHashMap.put(context.getString(R.string.userinterfacerefresh), "");

        final LinkedHashMap<String, String> overviewLinks = userinterfaceOverviewLinks(context, boxId);

        for (String overviewTitle : overviewLinks.keySet())
            linkedHashMap.put("\u2302 " + overviewTitle, overviewLinks.get(overviewTitle));

        final SortedMap<String, String> map = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), boxId, "userinterfacelinks", null);

        if (map != null)
        {
            // A starred entry is later resolved by stripping its prefix and looking up the plain
            // title, which putAll adds next.
            for (String title : recentlyUsedList)
                linkedHashMap.put("\u2606 " + title, linkedHashMap.get(title));

            linkedHashMap.putAll(map);
        }

        final String items[] = new String[linkedHashMap.size()];

        int i = 0;

        for (String title : linkedHashMap.keySet())
            items[i++] = title;

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, final int which)
            {
                if (which == 0)
                {
                    // The refresh entry reloads the links and reopens this dialog when at least
                    // one was found.
                    dialogRefreshUserinterface(context, boxId, new Handler()
                    {
                        public void handleMessage(Message message)
                        {
                            int count = message.getData().getInt("count");

                            if (count > 0)
                                dialogUserinterface(boxId);
                        }
                    });
                }
                else
                {
                    // Starred titles lose their two-character prefix, e.g. "☆ WLAN" becomes
                    // "WLAN", so the stored link is found; overview titles keep theirs because
                    // their keys include it.
                    String title = items[which].contains("\u2606 ") ? items[which].substring(2) : items[which];
                    String link = linkedHashMap.get(title);

                    // Only rows past the refresh and overview entries become recents, e.g. from
                    // index 3 on with two overview links; a new title goes first and the list is
                    // cut to 5.
                    if ((which > overviewLinks.size()) && !recentlyUsedList.contains(title))
                    {
                        recentlyUsedList.add(0, title);

                        while (recentlyUsedList.size() > 5)
                            recentlyUsedList.remove(recentlyUsedList.size() - 1);

                        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "userInterfaceLinkRecents", recentlyUsedList);
                    }

                    Log.d("Main.dialogInterface: items[which] = " + title + ", deeplink = " + link);

                    dialogUserinterface(context, boxId, title, link);
                }

                dialog.dismiss();
            }
        });

        try
        {
            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Turns a link from the box's menu HTML into the form walkUserinterface reads: webcm and
     * jslGoTo links become "menu#page", e.g. "javascript:jslGoTo('system','system')" gives
     * "system#system"; ".lua" links lose their query, e.g. "/home/home.lua?sid=1" gives
     * "/home/home.lua"; "/net/?sid=1" gives "/net/". Anything else, or an empty link, gives null.
     */
    public static String convertUserinterfaceLink(String link)
    {
        Log.d("Main.convertUserinterfaceLink: link = " + link);

        if (Tools.isNotEmpty(link))
        {
            if (link.matches("\\/cgi-bin\\/webcm\\?getpage=\\.\\.\\/html.*?"))
            {
                // /cgi-bin/webcm?getpage=../html/de/menus/menu2.html&var:lang=de&var:pagename=meinfritz&var:menu=internet
            	String menu = Tools.match(link, "var:menu=(\\w+)");
            	String pagename = Tools.match(link, "var:pagename=(\\w+)");
                return menu + "#" + pagename;
            }
            else if (link.matches("javascript:jslGoTo\\('\\w+','\\w+'\\)"))
            {
                // javascript:jslGoTo('system','system')
            	String menuname = Tools.match(link, "javascript:jslGoTo\\('(\\w+)','\\w+'\\)");
            	String pagename = Tools.match(link, "javascript:jslGoTo\\('\\w+','(\\w+)'\\)");
                return menuname + "#" + pagename;
            }
            else if (link.matches("\\/\\w+\\/\\w+\\.lua.*?"))
            {
                return Tools.match(link, "(\\/\\w+\\/\\w+\\.lua)");
            }
            else if (link.matches("\\/\\w+\\/\\?sid=.*?"))
            {
                return Tools.match(link, "(\\/\\w+\\/)");
            }
        }

        return null;
    }

    /**
     * Collects the anchors in the given HTML into name → converted link, e.g. an anchor to
     * "/home/home.lua?sid=1" named "Home" gives "Home" = "/home/home.lua". Names fully matching a
     * pattern in Wlan.USER_INTERFACE_NAME_FILTER and links that convertUserinterfaceLink rejects
     * are dropped; a repeated name keeps its last link. Empty input gives an empty map.
     */
    public static Map<String, String> addMenus(String title, String input)
    {
        Log.d("Main.addMenus: title = " + title + ", div = " + input);

        Map<String, String> map = new HashMap<String, String>();

        if (Tools.isNotEmpty(input))
        {
            Pattern pSubMenu = Pattern.compile("<a href=\"(.*?)\".*?>(.*?)</a>");

            if (pSubMenu != null)
            {
                Matcher mSubMenu = pSubMenu.matcher(input);

                if (mSubMenu != null)
                {
                    // Lazy groups make each match stop at the nearest closing quote and closing
                    // tag.
                    while (mSubMenu.find() && (mSubMenu.groupCount() == 2))
                    {
                        String name = Tools.replaceUmlaut(mSubMenu.group(2));

                        boolean filtered = false;

                        for (int i = 0; i < Wlan.USER_INTERFACE_NAME_FILTER.length; i++)
                        {
                            if (name.matches(Wlan.USER_INTERFACE_NAME_FILTER[i]))
                            {
                                filtered = true;
                                break;
                            }
                        }

                        String link = mSubMenu.group(1);

                        String convertedLink = convertUserinterfaceLink(link);

                        Log.d("Main.addMenus: name = " + name + ", filtered = " + filtered + ", link = " + link + ", convertedLink = " + convertedLink);

                        if ((convertedLink != null) && !filtered)
                        {
                            map.put(name, convertedLink);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Loads one page and extracts its links by menu type: the main menu block, the selected
     * submenu's list, the page tabs, or every header block for EXTRA. A "menu#page" link is read
     * through readPageToString; any other link is fetched with the session id.
     */
    public static TreeMap<String, String> walkUserinterface(Connection connection, Wlan.USER_INTERFACE_MENU_TYPE user_interface_menu_type, String title, String link) throws Exception
    {
        Log.d("Main.walkUserinterface: type = " + user_interface_menu_type + ", title = " + title + ", link = " + link);

        TreeMap<String, String> map = new TreeMap<String, String>();

        String data = null;

        if (link.contains("#"))
        {
            // split gives [menu, page], and readPageToString receives the page first, e.g.
            // "system#system".
            String links[] = link.split("#");
            data = connection.readPageToString(links[1], links[0], "UTF-8");
        }
        else
        {
            data = connection.getWithSidToString(link, "", "UTF-8");
        }


        if (user_interface_menu_type == Wlan.USER_INTERFACE_MENU_TYPE.MAIN_MENU)
        {
            String str = Tools.match(data, "(?s)<div.*?class=\"menu_body_outer\".*?>(.*?)</div>");
            map.putAll(addMenus(title, str));
        }

        if (user_interface_menu_type == Wlan.USER_INTERFACE_MENU_TYPE.SUB_MENU)
        {
            String str = Tools.match(data, "(?s)<div.*?class=\"menu_body_outer\".*?>.*?<li class=\"\\s*selected\\s*\">(.*?)</ul>");
            map.putAll(addMenus(title, str));
        }

        if (user_interface_menu_type == Wlan.USER_INTERFACE_MENU_TYPE.TAB)
        {
            String str = Tools.match(data, "(?s)<div id=\"page_content\"(.*?)</div>");
            map.putAll(addMenus(title, str));
        }

        if (user_interface_menu_type == Wlan.USER_INTERFACE_MENU_TYPE.EXTRA)
        {
            Pattern pSubMenu = Pattern.compile("<div id=[\"']Main.*?head[\"'](.*?)</div>", Pattern.DOTALL);

            if (pSubMenu != null)
            {
                Matcher m_Submenu = pSubMenu.matcher(data);

                while (m_Submenu != null && m_Submenu.find())
                    map.putAll(addMenus(title, m_Submenu.group(1)));
            }
        }

        return map;
    }

    /**
     * Builds and stores the box's title → link map by firmware: from 06.69 the overview page's
     * JSON menu, from 06.35 the start page, older firmware by crawling the main menu, its
     * submenus, their tabs and the header links. The handler gets the box id and link count, and
     * nothing at all when no connection is available or an exception occurs, which is only logged.
     */
    public static void refreshUserInterface(Context context, int boxId, Handler handler)
    {
        Log.d("Main.refreshUserinterface: boxId = " + boxId);

        try
        {
            Connection connection = Connection.connectionHelper(context, boxId, R.string.userinterfaceTitle);

            if (connection == null)
                return;


            TreeMap<String, String> map = new TreeMap<String, String>();

            if (BoxInfo.hasMinSubVersion(context, boxId, "06.69"))
            {
                InputStream in = connection.getWithSid("/", "lp=overview");
                String html = Tools.convertStreamToString(in, "UTF-8");

                // With logging on, the raw overview page is saved alongside the logs.
                if (Settings.getPreference(context, "logs", false))
                    Tools.writeStringToSD(context, boxId, "overview.html", html);

                map.putAll(parseUserInterface(html));
            }
            else if (BoxInfo.hasMinSubVersion(context, boxId, "06.35"))
            {
                InputStream in = connection.getWithSid("/", "");
                String html = Tools.convertStreamToString(in, "UTF-8");

                map.putAll(parseUserInterface(html));
            }
            else
            {
                String link = "/home/home.lua";

                TreeMap<String, String> mainMenuLinks = walkUserinterface(connection, Wlan.USER_INTERFACE_MENU_TYPE.MAIN_MENU, null, link);

                // Without main menu links the crawl ends here and nothing is stored.
                if (mainMenuLinks.isEmpty())
                    return;

                TreeMap<String, String> subMenuLinks = new TreeMap<String, String>();

                for (Map.Entry<String, String> entry : mainMenuLinks.entrySet())
                    subMenuLinks.putAll(walkUserinterface(connection, Wlan.USER_INTERFACE_MENU_TYPE.SUB_MENU, entry.getKey(), entry.getValue()));

                TreeMap<String, String> tabLinks = new TreeMap<String, String>();

                for (Map.Entry<String, String> entry : subMenuLinks.entrySet())
                    tabLinks.putAll(walkUserinterface(connection, Wlan.USER_INTERFACE_MENU_TYPE.TAB, entry.getKey(), entry.getValue()));

                TreeMap<String, String> extraLinks = walkUserinterface(connection, Wlan.USER_INTERFACE_MENU_TYPE.EXTRA, null, link);

                // Later putAll calls win on equal titles, so tab links override submenu links,
                // which override main menu links, and header links override all.
                map.putAll(mainMenuLinks);
                map.putAll(subMenuLinks);
                map.putAll(tabLinks);
                map.putAll(extraLinks);
            }

            // Stored before the handler is told, so a dialog reopened from the message reads the
            // new links.
            SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), boxId, "userinterfacelinks", map);

            if (handler != null)
            {
                Message message = new Message();
                Bundle bundle = new Bundle();
                message.setData(bundle);
                bundle.putInt("boxid", boxId);
                bundle.putInt("count", map.size());
                handler.sendMessage(message);
            }
        }
        catch (Exception e)
        {
            Log.w("Main.refreshUserinterface", e);
        }
    }

    /**
     * Pulls the "menu" object out of the page's JSON text into a title → link map sorted by title.
     * The spaced format shown below is tried first; if it yields nothing, the compact format
     * further down is read. Duplicate titles keep the last link.
     */
    public static Map<String, String> parseUserInterface(String json)
    {
        Log.d("Main.parseUserInterface");

        Map<String, String> menuList = new TreeMap<String, String>();

        // "menu": {
        //        "/?lp=iptv": {
        //          "txt": "IPTV-Receiver\u00dcbersicht"
        //        },
        //        "/?lp=overview": {
        //          "txt": "\u00dcbersicht"
        //        },
        //        "/?lp=internet&type=filter&pass=reconnect": {
        //          "txt": "Neu verbinden"
        //        },
        // [...]
        //        "/": {
        //          "txt": "Firmware-Version 06.50     21.11.2017"
        //        }
        //      },

        String menu = Tools.match(json, "(?s)\"menu\": \\{(.*?)\\}\\s+\\}");

        if (Tools.isNotEmpty(menu))
        {
            // Each "link": { ... } pair gives the link and its "txt" value, e.g. "/?lp=usb" with
            // txt "USB" gives "USB" = "/?lp=usb".
            Pattern pMenu = Pattern.compile("\"(.*?)\": \\{(.*?)\\}", Pattern.DOTALL);
            Matcher mMenu = pMenu.matcher(menu);

            while (mMenu != null && mMenu.find() && (mMenu.groupCount() == 2))
            {
                String link = mMenu.group(1);
                String title = Tools.match(mMenu.group(2), "\"txt\": \"(.*?)\"");

                menuList.put(title, link);

                Log.d("Main.parseUserInterface: txt = " + title + ", link = " + link);
            }
        }

        if (menuList.isEmpty())
        {
            //                "menu":{
            //                    "/?lp=iptv":{"txt":"IPTV-Receiver\u00dcbersicht"},
            //                    "/?lp=overview":{"txt":"\u00dcbersicht"},
            //                    "/":{"txt":"Firmware-Version 07.13     09.11.2018"},
            //                    "/?lp=usetalk":{"txt":"IP-Telefonie Telefone registrieren oder entfernen."},
            //                    "/?lp=usb":{"txt":"Ger\u00e4te und Speicher an USB-Buchsen, FRITZ!NAS"},
            //                    "/?lp=internet":{"txt":"Internetkonto, offene Ports, Freigaben,MyFRITZ!"},
            //                    "/?lp=power":{"txt":"Chart, Statistiken"},
            //                    "/?lp=monitor":{"txt":"Mitgeschnittene Pakete "},
            //                    "/?lp=globalfilter":{"txt":"Gesperrte Ger\u00e4te, URL Filter"},
            //                    "/?lp=netmoni":{"txt":"Netzwerkverbrauchs\u00fcbersicht"},
            //                    "/?lp=access":{"txt":"Kindersicherung"},
            //                    "/?lp=home":{"txt":"Arbeitssspeicher, Firmware-Datei,   Parameter"},
            //                    "/?lp=moh":{"txt":"Musik autom. Ortsrufnummer"},
            //                    "/?lp=telcfg":{"txt":"Telefone, Rufnummern, Anrufumleitung,Rufsperre,Rufbehandlung"},
            //                    "/?lp=fon":{"txt":"Pers\u00f6nliches Telefonbuch"},
            //                    "/?lp=home":{"txt":"Einstellungen sichern/wiederherstellen"},
            //                    "/?lp=home":{"txt":"Push Service"},
            //                    "/?lp=fon":{"txt":"Tasten und Funktionen"},
            //                    "/?lp=dect":{"txt":"Andere DECT Telefone anmelden"},
            //                    "/?lp=dect":{"txt":"Basisstationen verbinden"},
            //                    "/?lp=home":{"txt":"Telefon-Funktion"},
            //                    "/?lp=ring":{"txt":"Weckruf Quelle"},
            //                    "/?lp=ring":{"txt":"Weckruf Telefone"},
            //                    "/?lp=neu":{"txt":"Assistent zur Einrichtung"}
            //                },

            String menu2 = Tools.match(json, "(?s)\"menu\":\\{(.*?);");

            // The compact section runs up to the first ";" after the menu key.
            if (Tools.isNotEmpty(menu2))
            {
                // Entries missing a link or text are skipped, and escaped slashes in titles are
                // turned back into "/".
                Pattern pMenu = Pattern.compile("\"(.*?)\":\\{.*?\"txt\":\"(.*?)\".*?\\}", Pattern.DOTALL);
                Matcher mMenu = pMenu.matcher(menu2);

                while (mMenu != null && mMenu.find())
                {
                    String link = mMenu.group(1);
                    String txt = mMenu.group(2);

                    if (Tools.isNotEmpty(link) && Tools.isNotEmpty(txt))
                    {
                        txt = txt.replace("\\/", "/");

                        menuList.put(txt, link);
                    }

                    Log.d("Main.parseUserInterface: txt = " + txt + ", link = " + link);
                }
            }
        }

        return menuList;
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:" + pager view id + ":" + item id,
     * and the item id defaults to the position, so this finds the fragment at the current
     * position, or null before it exists.
     */
    public Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
    }

    private void startRefreshAnimation()
    {
        Log.d("Main.startRefreshAnimation");

        Fragment f = getCurrentFragment();

        // Only BoxToGoListFragment pages have a refresh animation; any other fragment, or none, is
        // ignored.
        if (f != null && f instanceof BoxToGoListFragment)
            ((BoxToGoListFragment) f).startRefreshAnimation();
    }

    private void stopRefreshAnimation()
    {
        Log.d("Main.stopRefreshAnimation");

        Fragment f = getCurrentFragment();

        if (f != null && f instanceof BoxToGoListFragment)
            ((BoxToGoListFragment) f).stopRefreshAnimation();
    }

    /**
     * Runs refreshUserInterface on a worker thread with the refresh animation on; mHandler always
     * stops the animation and shows an error only when an exception escapes, which
     * refreshUserInterface itself catches and logs, leaving Connection.connectionHelper as the
     * source.
     */
    private void dialogRefreshUserinterface(final Context context, final int boxId, final Handler handler)
    {
        Log.d("Main.refreshUserinterface: boxId = " + boxId);

        startRefreshAnimation();

        final Handler mHandler = new Handler()
        {
            public void handleMessage(Message message)
            {
                String errormessage = message.getData().getString("errormessage");

                stopRefreshAnimation();

                if (Tools.isNotEmpty(errormessage))
                    Tools.dialogError(context, R.string.userinterfaceTitle, getString(R.string.userinterfaceRefreshError) + ": " + errormessage);
            }
        };

        new Thread()
        {
            public void run()
            {
                try
                {
                    Connection.connectionHelper(context, boxId, R.string.userinterfaceTitle);
                    refreshUserInterface(context, boxId, handler);

                    mHandler.sendEmptyMessage(0);
                }
                catch (Exception e)
                {
                    Log.w("Main.refreshUserinterface", e);
                    Tools.sendMessage(mHandler, "errormessage", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Returns the box's overview pages in insertion order: from 06.35 two entries; below that an
     * optional start page for the 05.59 or 05.20 threshold, followed by the classic home page.
     */
    public static LinkedHashMap<String, String> userinterfaceOverviewLinks(Context context, int boxId)
    {
        LinkedHashMap<String, String> links = new LinkedHashMap<String, String>();

        if (BoxInfo.hasMinSubVersion(context, boxId, "06.35"))
        {
            links.put(context.getString(R.string.overviewmyfritz), "/myfritz");
            links.put(context.getString(R.string.overviewclassic), "/");
        }
        else
        {
            if (BoxInfo.hasMinSubVersion(context, boxId, "05.59"))
                links.put(context.getString(R.string.overviewmyfritz), "/myfritz/index.lua");
            else if (BoxInfo.hasMinSubVersion(context, boxId, "05.20"))
                links.put(context.getString(R.string.overviewmyfritz), "/mobile/home.lua");

            links.put(context.getString(R.string.overviewclassic), "/home/home.lua");
        }

        return links;
    }

    private void sendFax(int boxId)
    {
        Intent intent = new Intent(context, SendFax.class);
        intent.putExtra("boxid", boxId);
        startActivity(intent);
    }

    private void wakeUpCall(int boxId)
    {
        Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "loadWakeUpCall");
        intent.putExtra("boxid", boxId);

        // Firmware 05.50 or later is asked for ids 0 to 2, older firmware for 0 and 1.
        if (BoxInfo.hasMinSubVersion(context, boxId, "05.50"))
            intent.putExtra("ids", new int[]{0, 1, 2});
        else
            intent.putExtra("ids", new int[]{0, 1});

        startService(context, intent);
    }

    /**
     * Supplies one fragment per key of the visible tab list.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter
    {
        String visibleTabs[];

        public MyPagerAdapter(FragmentManager fm)
        {
            super(fm);

            // Read once here; getCount, getItem and the title and icon lookups all index this
            // array.
            visibleTabs = Settings.getPreference(context, "visibletabs", Tools.isFull() ? Tools.implode(TAB_KEYS, ",") : Tools.implode(TAB_KEYS_FREE, ",")).split(",");
        }

        public int getCount()
        {
            return visibleTabs.length;
        }

        public int getPosition(String tab)
        {
            // -1 when the tab is not in the list.
            return Arrays.asList(visibleTabs).indexOf(tab);
        }

        public CharSequence getPageTitle(int position)
        {
            // Each title is drawn as an icon only: the leading space is replaced by an image span
            // and the remaining text is set to size 0.
            Drawable drawable = ContextCompat.getDrawable(context, getDrawableId(position));
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            // Tabs locked in non-full builds are drawn at alpha 119 of 255; WLAN stays fully
            // opaque for CBE.
            if (!Tools.isFull() && (visibleTabs[position].equals(TAB_HOMENET) || visibleTabs[position].equals(TAB_NET_MONITOR) || visibleTabs[position].equals(TAB_CHILD_PROTECTION)))
                drawable.setAlpha(119);

            if (!Tools.isFull() && !Tools.isCBE() && visibleTabs[position].equals(TAB_WLAN))
                drawable.setAlpha(119);

            // Replace blank spaces with image icon
            String title = " " + getTabTitle(visibleTabs[position]);
            SpannableStringBuilder sb = new SpannableStringBuilder(title);
            sb.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The text stays in the title but takes no visible space.
            sb.setSpan(new AbsoluteSizeSpan(0), 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }

        public Fragment getItem(int position)
        {
            Log.d("MyPagerAdapter.getItem: position = " + position);

            String tab = visibleTabs[position];

            Log.d("MyPagerAdapter.getItem: tab = " + tab);

            BoxToGoListFragment result = null;

            // homenet and the old wakeonlan key both open WakeOnLan; an unknown key yields null.
            if (tab.equals(TAB_CALLSLIST))
                result = new CallsList();
            else if (tab.equals(TAB_DIVERSION))
                result = new Diversion();
            else if (tab.equals(TAB_MAILBOX))
                result = new Mailbox();
            else if (tab.equals(TAB_PHONEBOOK))
                result = new Phonebook();
            else if (tab.equals(TAB_WLAN))
                result = new Wlan();
            else if (tab.equals(TAB_HOMENET))
                result = new WakeOnLan();
            else if (tab.equals(TAB_WAKEONLAN))
                result = new WakeOnLan();
            else if (tab.equals(TAB_SMART_HOME))
                result = new SmartHome();
            else if (tab.equals(TAB_NET_MONITOR))
                result = new NetMonitor();
            else if (tab.equals(TAB_CHILD_PROTECTION))
                result = new ChildProtection();

            Log.d("MyPagerAdapter.getItem: result = " + result);

            return result;
        }

        /**
         * The empty body keeps the base class from detaching page fragments that leave the
         * offscreen limit, so they keep their state.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {

        }

        /**
         * Tabs locked in non-full builds get their "_pro" icon variant, WLAN only when not CBE; an
         * unknown key returns 0.
         */
        public int getDrawableId(int position)
        {
            Log.d("MyPagerAdapter.getDrawableId: position = " + position);

            String tab = visibleTabs[position];

            Log.d("MyPagerAdapter.getDrawableId: tab = " + tab);

            int id = 0;

            if (tab.equals(TAB_CALLSLIST))
                id = R.drawable.ic_tab_callslist;
            else if (tab.equals(TAB_DIVERSION))
                id = R.drawable.ic_tab_diversion;
            else if (tab.equals(TAB_MAILBOX))
                id = R.drawable.ic_tab_mailbox;
            else if (tab.equals(TAB_PHONEBOOK))
                id = R.drawable.ic_tab_phonebook;
            else if (tab.equals(TAB_WLAN))
                id = Tools.isFull() || Tools.isCBE() ? R.drawable.ic_tab_wlan : R.drawable.ic_tab_wlan_pro;
            else if (tab.equals(TAB_HOMENET))
                id = Tools.isFull() ? R.drawable.ic_tab_homenet : R.drawable.ic_tab_homenet_pro;
            else if (tab.equals(TAB_WAKEONLAN))
                id = R.drawable.ic_tab_homenet;
            else if (tab.equals(TAB_SMART_HOME))
                id = R.drawable.ic_tab_smart_home;
            else if (tab.equals(TAB_NET_MONITOR))
                id = Tools.isFull() ? R.drawable.ic_tab_net_monitor : R.drawable.ic_tab_net_monitor_pro;
            else if (tab.equals(TAB_CHILD_PROTECTION))
                id = Tools.isFull() ? R.drawable.ic_tab_child_protection : R.drawable.ic_tab_child_protection_pro;

            Log.d("MyPagerAdapter.getDrawableId: id = " + id);

            return id;
        }
    }
}
