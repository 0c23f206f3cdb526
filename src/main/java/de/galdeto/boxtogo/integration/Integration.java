/*
 * Takes a phone number from the launching intent and decides how to place the call. Per-box
 * callthrough whitelists are checked first, then dial-helper whitelists, then a global callthrough
 * blacklist that forces a normal call. If none of them matches, a chooser list is built with a
 * normal call, callthrough entries and dial-helper entries for each box. A click dials the chosen
 * way and, if "remember" is checked, stores the number in the matching list so the next call skips
 * the chooser. Static helpers switch between this activity and OutgoingCallReceiver and resolve
 * the phone app that receives an explicit ACTION_CALL.
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.receiver.OutgoingCallReceiver;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.ConfigureAdapter;
import de.galdeto.boxtogo.widget.ConfigureEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class Integration extends BoxToGoActivity implements AdapterView.OnItemClickListener
{
    public static int DIAL_MODE_INVALID                        = -1;
    public static int DIAL_MODE_PHONE                          =  0;
    public static int DIAL_MODE_CALLTHROUGH                    =  1;
    public static int DIAL_MODE_SKYPE                          =  2;
    public static int DIAL_MODE_DIAL_HELPER                    =  3;

    /**
     * Adapter entry ids are encoded by kind: callthrough entries use the box id itself,
     * dial-helper entries use OFFSET_DIAL_HELPER plus the box id (box 3 gives 1003), and the
     * negative constants mark the other kinds. onItemClick decodes them by range, so this relies
     * on box ids lying between 0 and 999.
     */
    private static final int ID_NORMAL                  = -1;
    private static final int ID_SKYPE                   = -2;
    private static final int OFFSET_DIAL_HELPER         = 1000;

    /**
     * The activity itself serves as Context; dialOverExplicitApp casts it to Activity when it has
     * to request the call permission.
     */
    private Context context = this;

    private CheckBox checkBoxRemember;
    /**
     * Normalized number shared by onCreate and the click handler.
     */
    private String phonenumber;

    private ConfigureAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so that theme and language are in place when the activity's
        // views are built.
        Settings.refreshDialogThemeAndLanguage(context);
        super.onCreate(savedInstanceState);
        Log.d("Integration.OnCreate");
        Tools.uncaughtExceptionHandlerHelper(context);

        boolean success = false;
        // The intent's data URI as a string, typically with a "tel:" scheme; with no data the
        // activity returns here without setting a layout.
        phonenumber = getIntent().getDataString();
        Log.d("Integration.onCreate: phonenumber = " + phonenumber);
        if (Tools.isEmpty(phonenumber))
            return;

        // normalize the phone number
        Log.d("Integration.onCreate: phonenumber = " + phonenumber);
        // Spaces are stripped before URL-decoding, so a space produced by decoding "%20" stays in
        // the number. Example: "tel:%2B4930 123" becomes "tel:%2B4930123", then "tel:+4930123",
        // and after the prefix cut "+4930123".
        phonenumber = phonenumber.replace(" ", "");
        Log.d("Integration.onCreate: phonenumber = " + phonenumber);
        if (phonenumber.contains("%"))
        {
            try
            {
                // If decoding fails, the number is kept exactly as it was.
                phonenumber = URLDecoder.decode(phonenumber, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        Log.d("Integration.onCreate: phonenumber = " + phonenumber);
        if (phonenumber.startsWith("tel:"))
            phonenumber = phonenumber.substring(4);
        Log.d("Integration.onCreate: phonenumber = " + phonenumber);

        // check callthrough whitelist
        for (int boxId: BoxChoose.getBoxIdSet(context))
        {
            String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
            String areacode = Settings.getPreference(context, boxId, "areacode", "");
            String contactsText = Settings.getPreference(context, boxId, "callthroughwhitelist", "");
            ContactList callthroughWhiteList = new ContactList(contactsText);
            Log.d("Integration.onCreate: boxId = " + boxId  + ", callthroughWhiteList = " + callthroughWhiteList);
            // Matches against the box's own country and area code, so a whitelisted number can
            // match whether it is stored in local or international form.
            ContactList foundContacts = callthroughWhiteList.find(phonenumber, countrycode, areacode, true);
            if (!foundContacts.isEmpty())
            {
                Log.d("Integration.onCreate.callthroughwhitelist: found item = " + foundContacts + " in boxId = " + boxId);
                // Only the first box whose whitelist matches is tried, and the loop stops even if
                // dialing fails. In that case success stays false and the dial-helper and
                // blacklist checks below still run.
                if (dialCallthrough(boxId, phonenumber))
                {
                    this.finish();
                    success = true;
                }
                break;
            }
        }

        // check dialhelper whitelist
        for (int boxId: BoxChoose.getBoxIdSet(context))
        {
            String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
            String areacode = Settings.getPreference(context, boxId, "areacode", "");
            String contactsText = Settings.getPreference(context, boxId, "dialhelperwhitelist", "");
            ContactList dialhelperWhiteList = new ContactList(contactsText);
            Log.d("Integration.onCreate: boxId = " + boxId  + ", dialhelperwhitelist = " + dialhelperWhiteList);
            ContactList foundContacts = dialhelperWhiteList.find(phonenumber, countrycode, areacode, true);
            // Checking success inside the loop makes the loop do nothing once a callthrough has
            // already been placed.
            if (!success && !foundContacts.isEmpty())
            {
                Log.d("Integration.onCreate.dialhelperwhitelist: found item = " + foundContacts + " in boxId = " + boxId);
                // dialDialHelper always returns false, so success is set here unconditionally; the
                // activity is finished later by the helper's handler rather than here.
                dialDialHelper(boxId, phonenumber);
                success = true;
                break;
            }
        }

        // check callthrough blacklist
        if (!success)
        {
            // The blacklist is a global preference with no box id, and it is matched without
            // country or area codes.
            String contactsText = Settings.getPreference(context, "callthroughblacklist", "");
            ContactList callthroughBlackList = new ContactList(contactsText);
            Log.d("Integration.onCreate: callthroughblacklist = " + callthroughBlackList);
            ContactList foundContacts = callthroughBlackList.find(phonenumber, null, null, true);
            if (!foundContacts.isEmpty())
            {
                Log.d("Integration.onCreate.callthroughblacklist: found item = " + foundContacts);
                if (dialNormal(phonenumber))
                    this.finish();
                // Set even when dialNormal fails, so a blacklisted number never reaches the
                // chooser.
                success = true;
            }
        }

        if (success)
            return;

        setContentView(R.layout.callthrough_prefix);
        setTitle(phonenumber);

        checkBoxRemember = (CheckBox)this.findViewById(R.id.checkboxRemember);

        adapter = new ConfigureAdapter(context, R.layout.list_entry);

        ListView lv = (ListView)this.findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // The phone app setting has the form "package,activity" with an optional third
        // comma-separated part used as a label. For example, "pkg,pkg.CallActivity,Dialer" shows
        // "Dialer"; with only two parts the label stays empty.
        String phoneApp = getPhoneApp(context, 0, phonenumber);
        String phoneAppLabel = "";
        if (Tools.isNotEmpty(phoneApp) && phoneApp.split(",").length > 2)
            phoneAppLabel = phoneApp.split(",")[2];
        adapter.add(new ConfigureEntry(ID_NORMAL, getString(R.string.normalCall), phoneAppLabel, Settings.dialogDrawableResId(context, R.drawable.ic_action_call), true));

        for (int boxId: BoxChoose.getBoxIdSet(context))
        {
            String callthroughnumber = Settings.getPreference(context, boxId, "callthroughnumber", "");
            String callthroughpin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");
            boolean integrationSetting = Settings.getPreference(context, boxId, "integration", false);
            String name = BoxChoose.getBoxName(context, boxId);
            // A callthrough choice is offered only when the box has both a callthrough number and
            // a PIN and has integration switched on.
            if (callthroughnumber.length() > 0 && callthroughpin.length() > 0 && integrationSetting)
            {
                ConfigureEntry entry = new ConfigureEntry(boxId, getString(R.string.callthrough), name, Settings.dialogDrawableResId(context, R.drawable.ic_menu_callthrough), true);
                entry.setBoxId(boxId);
                adapter.add(entry);
            }
            // Dial-helper entries are offered only for boxes whose reported sub-version is at
            // least "05.00".
            if (BoxInfo.hasMinSubVersion(context, boxId, "05.00"))
            {
                ConfigureEntry entry = new ConfigureEntry(OFFSET_DIAL_HELPER + boxId, getString(R.string.dialHelper), name, Settings.dialogDrawableResId(context, R.drawable.ic_action_dialpad), true);
                entry.setBoxId(boxId);
                adapter.add(entry);
            }
        }
    }

    /**
     * Sets a manifest component to explicitly enabled or disabled and logs its state before and
     * after. DONT_KILL_APP keeps the app process running while the change is applied.
     */
    public static void enableComponent(Context context, Class<?> comp, boolean enable)
    {
        Log.d("Integration.enableComponent: class = " + comp.getName() + ", enable = " + enable);
        ComponentName componentName = new ComponentName(context, comp);
        int enabled = context.getPackageManager().getComponentEnabledSetting(componentName);
        Log.d("Integration.enableComponent: class = " + comp.getName() + ", enabled = " + enabled);
        context.getPackageManager().setComponentEnabledSetting(componentName, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        enabled = context.getPackageManager().getComponentEnabledSetting(componentName);
        Log.d("Integration.enableComponent: class = " + comp.getName() + ", enabled = " + enabled);
    }

    /**
     * For boxId it uses the passed enable value rather than the stored preference, while every
     * other box is read from settings; one enabled box is enough. In "chooser" mode this activity
     * handles calls, and in any other mode, including a null or empty dialmode,
     * OutgoingCallReceiver does. When integration is on, exactly one of the two components is
     * enabled; when it is off, both are disabled.
     */
    public static void enableIntegration(Context context, int boxId, boolean enable, String dialmode)
    {
        // integration is active if it is enabled for at least one box
        boolean integrationEnabled = false;
        for (int boxIdTmp: BoxChoose.getBoxIdSet(context))
        {
            if (boxIdTmp == boxId)
                integrationEnabled = integrationEnabled || enable;
            else
                integrationEnabled = integrationEnabled || Settings.getPreference(context, boxIdTmp, "integration", false);
        }
        boolean chooser = Tools.isNotEmpty(dialmode) && dialmode.equals("chooser");
        boolean enableIntegrationActivity = integrationEnabled && chooser;
        Integration.enableComponent(context, Integration.class, enableIntegrationActivity);

        boolean enableOutgoingCallReceiver = integrationEnabled && !chooser;
        Integration.enableComponent(context, OutgoingCallReceiver.class, enableOutgoingCallReceiver);
    }

    /**
     * URL-encodes the number so that characters such as "+" and "#" survive inside the URI; for
     * example, "+49" becomes "tel:%2B49". It returns null only if UTF-8 encoding throws.
     */
    private Uri phonenumberToUri(String number)
    {
        try
        {
            return Uri.parse("tel:" + URLEncoder.encode(number, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return null;
    }

    /**
     * A stored "phoneapp" preference always wins. Otherwise the system is asked which activities
     * handle ACTION_CALL, and a result is produced only when exactly one does. With zero or
     * several handlers the empty string is returned, and the caller treats that as an error.
     */
    public static String getPhoneApp(Context context, int boxId, String number)
    {
        String phoneapp = Settings.getPreference(context, boxId, "phoneapp", "");
        if (Tools.isEmpty(phoneapp))
        {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CALL, Tools.phonenumberToUri(number)), PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() == 1)
            {
                ResolveInfo resolveInfo = list.get(0);
                phoneapp = resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
            }
        }
        Log.d("Integration.getPhoneApp: result = " + phoneapp);
        return phoneapp;
    }

    /**
     * The number is saved as "lastphonenumber" under box 0 before any check, so it is recorded
     * even when the call does not start. The method returns true only when the call intent was
     * actually started.
     */
    public static boolean dialOverExplicitApp(Context context, int boxId, String number)
    {
        Log.d("Integration.dialOverExplicitApp: phonenumber = " + number);
        SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "lastphonenumber", number);
        String phoneapp = getPhoneApp(context, boxId, number);
        if (Tools.isNotEmpty(phoneapp))
        {
            // Below Jelly Bean no runtime check is made; from then on CALL_PHONE must already be
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            {
                Uri uri = Tools.phonenumberToUri(number);
                Log.d("Integration.dialOverExplicitApp: uri = " + uri);
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                // Targets the resolved app explicitly so that no system chooser appears; any third
                // label part of the setting is ignored here.
                intent.setClassName(phoneapp.split(",")[0], phoneapp.split(",")[1]);
                context.startActivity(intent);
                return true;
            }
            // Asks for the permission with request code 11 and returns false, so the user has to
            // dial again after granting it. The context must be an Activity for this cast to
            // succeed.
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CALL_PHONE}, 11);
        }
        else
            Tools.dialogError(context, R.string.phoneAppTitle, context.getString(R.string.errorPhoneApp, BoxChoose.getBoxName(context, boxId)));
        return false;
    }

    private boolean dialNormal(String number)
    {
        Log.d("Integration.dialNormal: phonenumber = " + number);
        // Box 0 selects the default phone-app setting.
        return dialOverExplicitApp(context, 0, number);
    }

    private boolean dialCallthrough(int boxId, String number)
    {
        Log.d("Integration.dialCallthrough: phonenumber = " + number);
        // Dials the number that CallsList builds for calling through the given box, instead of the
        // raw number.
        return dialOverExplicitApp(context, boxId, CallsList.callthroughNumber(context, boxId, number, false));
    }

    private boolean dialDialHelper(int boxId, final String number)
    {
        Log.d("Integration.dialDialHelper: phonenumber = " + number);
        CallsListEntry callsListEntry = new CallsListEntry();
        callsListEntry.setBoxId(boxId);
        callsListEntry.setPhonenumber(number);
        // The device chooser runs asynchronously and finishes this activity from the handler when
        // it is done. That is why false is returned: callers must not finish the activity
        // themselves.
        CallsList.dialHelperPhoneDeviceChooser(context, boxId, callsListEntry, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.d("Integration.dialDialHelper.handler");
                Integration.this.finish();
            }
        });
        return false;
    }

    private boolean dialSkype(String number)
    {
        Log.d("Integration.dialSkype: phonenumber = " + number);
        SettingsDatabase.getInstance().put(getContentResolver(), 0, "lastphonenumber", number);
        // Starts the call in a fixed external app through the privileged call action, using this
        // class's own encoded URI.
        Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
        intent.setClassName("com.skype.raider", "com.skype.raider.Main");
        intent.setData(phonenumberToUri(number));
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ConfigureEntry configureEntry = adapter.getItem(position);
        Log.d("Integration.onListItemClick: item = " + configureEntry);
        // Starts as true, so if a dial method throws, the exception is logged and the activity
        // still finishes.
        boolean success = true;
        int boxId = configureEntry.getBoxId();
        try
        {
            // Range checks decode the entry id, as described at the id constants; the order
            // matters because dial-helper ids are also non-negative.
            if (configureEntry.getId() >= OFFSET_DIAL_HELPER)
                success = dialDialHelper(boxId, phonenumber);
            else if (configureEntry.getId() >= 0)
                success = dialCallthrough(boxId, phonenumber);
            else if (configureEntry.getId() == ID_SKYPE)
                success = dialSkype(phonenumber);
            else
                success = dialNormal(phonenumber);
            // The remember step runs even when the dial returned false. Each list gets the number
            // at most once and is saved back as XML; a Skype choice is never stored.
            if (checkBoxRemember.isChecked())
            {
                if (configureEntry.getId() >= OFFSET_DIAL_HELPER)
                {
                    ContactList dialhelperWhiteList = new ContactList(Settings.getPreference(context, boxId, "dialhelperwhitelist", ""));
                    if (!dialhelperWhiteList.containsPhonenumber(phonenumber, null, null))
                        dialhelperWhiteList.add(new Contact(null, phonenumber));
                    Log.d("Integration.onListItemClick: dialhelperwhiteList = " + dialhelperWhiteList);
                    Settings.setPreference(context, boxId, "dialhelperwhitelist", dialhelperWhiteList.toXml());
                }
                else if (configureEntry.getId() >= 0)
                {
                    ContactList callthroughWhiteList = new ContactList(Settings.getPreference(context, boxId, "callthroughwhitelist", ""));
                    if (!callthroughWhiteList.containsPhonenumber(phonenumber, null, null))
                        callthroughWhiteList.add(new Contact(null, phonenumber));
                    Log.d("Integration.onListItemClick: callthroughwhitelist = " + callthroughWhiteList);
                    Settings.setPreference(context, boxId, "callthroughwhitelist", callthroughWhiteList.toXml());
                }
                else if (configureEntry.getId() == ID_NORMAL)
                {
                    // A remembered normal call goes into the global blacklist, which makes
                    // onCreate dial normally next time without showing the chooser.
                    ContactList callthroughBlackList = new ContactList(Settings.getPreference(context, "callthroughblacklist", ""));
                    if (!callthroughBlackList.containsPhonenumber(phonenumber, null, null))
                        callthroughBlackList.add(new Contact(null, phonenumber));
                    Log.d("Integration.onListItemClick: callthroughblacklist = " + callthroughBlackList);
                    Settings.setPreference(context, "callthroughblacklist", callthroughBlackList.toXml());
                }
            }
        }
        catch (Exception e)
        {
            Log.w("Integration.onListItemClick", e);
        }

        if (success)
            this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // checkBoxRemember is null when onCreate returned before building the layout.
        boolean remember = checkBoxRemember != null && checkBoxRemember.isChecked();
        // The layout is inflated again for the new configuration, while the same adapter is
        // reattached so the entries do not have to be rebuilt and the checkbox state carries over.
        setContentView(R.layout.callthrough_prefix);
        checkBoxRemember = (CheckBox)this.findViewById(R.id.checkboxRemember);
        checkBoxRemember.setChecked(remember);
        ListView lv = (ListView)this.findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("Integration.onDestroy");
        super.onDestroy();
    }
}
