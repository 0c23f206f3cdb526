/*
 * Lets the user configure a widget or a launcher shortcut that acts on one of the known boxes.
 * onCreate loads or creates a WidgetEntry for the widget id and fills a ConfigureAdapter with
 * ConfigureEntry rows. updateSummaries then recomputes every row's summary and visibility from
 * that entry. Tapping a row opens a dialog that edits one field of the shared entry and calls
 * updateSummaries again. The OK button checks the entry, stores it through MiscDatabase, and then
 * either refreshes the placed widget and returns its id, or returns a pinned-shortcut intent whose
 * bitmap shortcutIcon draws from the widget layout.
 */
package de.galdeto.boxtogo.widget;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionTicketsDialog;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionFonEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.diversion.DiversionRubEntry;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.CallthroughDialog;
import de.galdeto.boxtogo.integration.DialHelperDialog;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.BlindDialog;
import de.galdeto.boxtogo.smarthome.ColorSelectDialog;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.smarthome.TemperatureSelectDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ListViewExt;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallList;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.wlan.QrCodeDialog;
import de.galdeto.boxtogo.wlan.WlanGuestDialogWidget;
import de.galdeto.boxtogo.wlan.WlanState;
import de.galdeto.boxtogo.wlan.WpsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Serves as its own click listener for the OK button and for the row list. All dialogs below
 * mutate the single WidgetEntry held in entry, so the order in which the user opens them does not
 * matter until onClick saves.
 */
public class ConfigureActivity extends BoxToGoActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int SETTING_INTERVAL_MOBILE = 0;
    public static final int SETTING_INTERVAL_WIFI = 1;
    public static final int SETTING_NOTIFICATION = 2;
    public static final int SETTING_NOT_RINGTONE = 3;
    public static final int SETTING_NOT_VIBRATE = 4;
    public static final int SETTING_NOT_SPEECH = 5;
    public static final int SETTING_CALLMONITOR = 6;
    public static final int SETTING_CALLMONITOR_RINGTONE = 7;
    public static final int SETTING_CALLMONITOR_VIBRATE = 8;
    public static final int SETTING_CALLMONITOR_SPEECH = 9;
    public static final int SETTING_CALMONITOR_ALERT = 10;
    public static final int SETTING_SPEECH_VOLUME = 11;
    public static final int SETTING_LIGHTS = 12;
    public static final int SETTING_INTEGRATION = 13;
    /**
     * Ids of the ConfigureEntry rows. onItemClick switches on these to choose the dialog, so each
     * row needs its own id.
     */
    public static final int CATEGORY_TYPE = 0;
    public static final int CATEGORY_BOX = 1;
    public static final int CATEGORY_ACTION = 2;
    public static final int CATEGORY_NEW_MODE = 3;
    public static final int CATEGORY_TEMPERATURE = 4;
    public static final int CATEGORY_ACCESS_PROFILE = 5;
    public static final int CATEGORY_DIVERSION = 6;
    public static final int CATEGORY_SMART_HOME_LIGHT = 7;
    public static final int CATEGORY_SMART_HOME_BLIND = 8;
    public static final int CATEGORY_VALUE = 9;
    public static final int CATEGORY_STATISTICS = 10;

    /**
     * Values returned by getWidgetCategory, chosen from the provider class of the placed widget.
     * SWITCH (0) is also the fallback whenever no provider info is found, as for shortcut ids.
     */
    public static final int WIDGET_CATEGORY_SWITCH = 0;
    public static final int WIDGET_CATEGORY_CALLSLIST = 1;
    public static final int WIDGET_CATEGORY_SMART_HOME = 2;
    public static final int WIDGET_CATEGORY_NET_MONITOR = 3;
    public static final int WIDGET_CATEGORY_CHILD_PROTECT = 4;

    /**
     * Lets the anonymous listener classes below pass the activity as context instead of writing
     * ConfigureActivity.this.
     */
    private final Context context = this;

    /**
     * One row per editable setting. entryBox stays null when only one box is known, because
     * onCreate then never creates it, so every use must check for null.
     */
    private ConfigureEntry entryType;
    private ConfigureEntry entryBox;
    private ConfigureEntry entryAction;
    private ConfigureEntry entrySwitchTo;
    private ConfigureEntry entryTemperature;
    private ConfigureEntry entryAccessProfile;
    private ConfigureEntry entryDiversion;
    private ConfigureEntry entrySmartHomeLight;
    private ConfigureEntry entrySmartHomeBlind;
    private ConfigureEntry entryValue;
    private ConfigureEntry entryStatistics;

    /**
     * Holds all rows, hidden ones included. onItemClick resolves list positions through
     * visibleEntries(), so a position counts only the rows currently shown.
     */
    private ConfigureAdapter adapter;

    /**
     * The configuration being edited. Every dialog writes into this object and onClick persists
     * it.
     */
    private WidgetEntry entry;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no extras and is not a shortcut request.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * onClick compares this with ACTION_APPWIDGET_CONFIGURE and ACTION_CREATE_SHORTCUT to decide
     * which result to hand back.
     */
    private String intentAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so whatever theme and language it applies is in place before
        // the window and views are created.
        Settings.refreshDialogThemeAndLanguage(context);

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the view layout resource to use.
        setContentView(R.layout.widget_configure);

        // Stretches the window to full width and height rather than wrapping the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setTitle(R.string.widgetTitle);

        // Find the widget id from the intent.
        Intent intent = getIntent();

        intentAction = intent.getAction();

        Bundle extras = intent.getExtras();
        // If extras is null, widgetId keeps its INVALID default.
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if(Intent.ACTION_CREATE_SHORTCUT.equals(intentAction)) {
            // A shortcut has no system widget id, so one is taken from the database through
            // nextFreeWidgetId, with Integer.MAX_VALUE / 2 (1073741823) as its argument. The same
            // id is later put into the shortcut intent and used as the key of the stored entry.
            widgetId = MiscDatabase.getInstance().nextFreeWidgetId(getContentResolver(), Integer.MAX_VALUE / 2);

            findViewById(R.id.textViewHint).setVisibility(View.GONE);
        }

        // For a shortcut id, getWidgetCategory finds no provider info and so yields
        // WIDGET_CATEGORY_SWITCH.
        int category = getWidgetCategory();

        Log.d("ConfigureActivity.onCreate: intentAction = " + intentAction + ", widgetId = " + widgetId + ", category = " + category);
        // The hint is kept only for switch widgets. Every list-type category hides it, just like
        // the shortcut flow above.
        if(category != WIDGET_CATEGORY_SWITCH)
            findViewById(R.id.textViewHint).setVisibility(View.GONE);

        // widget type matching the widget category
        int type = category == WIDGET_CATEGORY_CALLSLIST ? 11 :
                category == WIDGET_CATEGORY_SMART_HOME ? 19 :
                category == WIDGET_CATEGORY_NET_MONITOR ? 21 :
                category == WIDGET_CATEGORY_CHILD_PROTECT ? 23 : 0;

        // For example, a smart home widget starts as type 19 with the smartHomeTitle string as its
        // title, while a switch widget or a shortcut starts as type 0 with an empty title.
        String widgetTitle = category == WIDGET_CATEGORY_CALLSLIST ? getString(R.string.callslist) :
                category == WIDGET_CATEGORY_SMART_HOME ? getString(R.string.smartHomeTitle) :
                category == WIDGET_CATEGORY_NET_MONITOR ? getString(R.string.netMonitor) :
                category == WIDGET_CATEGORY_CHILD_PROTECT ? getString(R.string.childProtection) : "";

        // For one device manufacturer, on API level 26 (O) or higher, the four list-type widget
        // categories first show a hint dialog that can end the activity.
        if("HUAWEI".equals(Build.MANUFACTURER) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (category == WIDGET_CATEGORY_CALLSLIST || category == WIDGET_CATEGORY_SMART_HOME || category == WIDGET_CATEGORY_NET_MONITOR || category == WIDGET_CATEGORY_CHILD_PROTECT))
            dialogHintHuawei(widgetTitle);

        // Reconfiguring an existing widget reloads its stored entry. Otherwise a fresh entry is
        // built from the category title, the widget id and the starting type, with default values
        // for everything else.
        entry = MiscDatabase.getInstance().queryWidget(getContentResolver(), widgetId);

        if(entry == null)
            entry = new WidgetEntry(widgetTitle, widgetId, type, 0, "", "", -1, null, false, 0, -1, 0, 0, 0);

        Log.d("ConfigureActivity.onCreate: entry = " + entry);

        // The description field is the single source for the saved description. onClick reads it
        // back just before saving, so dialogs that call setText here change what is stored.
        EditText editTextDescription = findViewById(R.id.editTextDescription);
        editTextDescription.setText(entry.getDescription());

        adapter = new ConfigureAdapter(context, R.layout.list_entry);
        adapter.setShowDropdown(true);

        // Only positions 0, 1 and 3 of widgetCategories are used as row names. The action row gets
        // its name per type in updateSummaries.
        String[] categories = getResources().getStringArray(R.array.widgetCategories);
        adapter.add(entryType = new ConfigureEntry(CATEGORY_TYPE, categories[0], "", Settings.dialogDrawableResId(context, R.drawable.ic_action_menu), true));
        // The box row appears only when more than one box exists. With a single box the entry
        // keeps the box id it was created or loaded with.
        if(BoxChoose.getBoxMap(context).size() > 1)
            adapter.add(entryBox = new ConfigureEntry(CATEGORY_BOX, categories[1], "", Settings.dialogDrawableResId(context, R.drawable.ic_menu_boxchoose), true));

        // Added with only an id. Its name, icon and visibility are filled in by updateSummaries
        // for each type.
        adapter.add(entryAction = new ConfigureEntry(CATEGORY_ACTION, ""));
        // Created in every case because updateSummaries always reads it, but added to the list
        // only when creating a shortcut. For placed widgets it never appears.
        entrySwitchTo = new ConfigureEntry(CATEGORY_NEW_MODE, categories[3], "", Settings.dialogDrawableResId(context, R.drawable.ic_menu_switch), false);
        if(Intent.ACTION_CREATE_SHORTCUT.equals(intentAction))
            adapter.add(entrySwitchTo);

        // These rows start with false as their last argument. updateSummaries decides per type
        // which of them to show.
        adapter.add(entryTemperature = new ConfigureEntry(CATEGORY_TEMPERATURE, getString(R.string.temperature), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_temperature), false));
        adapter.add(entryAccessProfile = new ConfigureEntry(CATEGORY_ACCESS_PROFILE, getString(R.string.accessProfile), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_access), false));
        adapter.add(entryDiversion = new ConfigureEntry(CATEGORY_DIVERSION, getString(R.string.action), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_forward), false));
        adapter.add(entrySmartHomeLight = new ConfigureEntry(CATEGORY_SMART_HOME_LIGHT, getString(R.string.action), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_bulp), false));
        adapter.add(entrySmartHomeBlind = new ConfigureEntry(CATEGORY_SMART_HOME_BLIND, getString(R.string.action), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_blind), false));
        adapter.add(entryValue = new ConfigureEntry(CATEGORY_VALUE, getString(R.string.widgetValue), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_widget_value), false));
        adapter.add(entryStatistics = new ConfigureEntry(CATEGORY_STATISTICS, getString(R.string.action), "", Settings.dialogDrawableResId(context, R.drawable.ic_action_forward), false));

        // Summaries must be filled before the adapter is attached, so the first layout already
        // shows the right rows.
        updateSummaries();

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        ((Button)findViewById(R.id.buttonOk)).setOnClickListener(this);

        // Cancels the widget placement if the user leaves with the back button.
        setResult(RESULT_CANCELED);
    }

    /**
     * Non-cancelable hint with three outcomes. Ignore dismisses the dialog and configuration
     * continues. Close ends the activity. More info opens a help page and then ends the activity.
     */
    private void dialogHintHuawei(String widgetTitle) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(widgetTitle);
        // Back cannot dismiss it, so the user must pick one of the three buttons.
        builder.setCancelable(false);
        builder.setMessage(R.string.widgetHintHuawei);

        // A null listener just dismisses the dialog and leaves the configuration screen usable.
        builder.setPositiveButton(R.string.ignore, null);

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Finishing here leaves the RESULT_CANCELED set at the end of onCreate, so the
                // widget placement is not confirmed.
                finish();
            }
        });

        builder.setNeutralButton(R.string.moreInfo, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the help page named by the faqAkku string before closing, so the user ends
                // up on the website.
                Tools.openWebsiteWithAppParams(context, context.getString(R.string.faqAkku));

                finish();
            }
        });

        builder.show();
    }

    /**
     * Maps the provider class registered for widgetId to a WIDGET_CATEGORY value. It returns 0
     * (switch) when the manager is unavailable, when the id has no provider info, or when the
     * short class name matches none of the five provider classes. Both callslist providers map to
     * the same category.
     */
    private int getWidgetCategory() {

        int category = 0;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Guards against a missing AppWidgetManager, in which case the switch category is
        // returned.
        if (appWidgetManager != null) {

            AppWidgetProviderInfo widgetProvider = appWidgetManager.getAppWidgetInfo(widgetId);

            if (widgetProvider != null) {

                // The provider's short class name is compared with each provider class's
                // getName(), and the first equal name decides.
                String className = widgetProvider.provider.getShortClassName();

                if (className.equals(WidgetProviderCallslist.class.getName()))
                    category = WIDGET_CATEGORY_CALLSLIST;
                else if(className.equals(WidgetProviderCallslist4x2.class.getName()))
                    category = WIDGET_CATEGORY_CALLSLIST;
                else if(className.equals(WidgetProviderSmartHome.class.getName()))
                    category = WIDGET_CATEGORY_SMART_HOME;
                else if(className.equals(WidgetProviderNetMonitor.class.getName()))
                    category = WIDGET_CATEGORY_NET_MONITOR;
                else if(className.equals(WidgetProviderChildProtection.class.getName()))
                    category = WIDGET_CATEGORY_CHILD_PROTECT;
            }
        }

        // Called from several places, so the category is recomputed from the manager each time
        // instead of being cached.
        return category;
    }

    /**
     * Returns the position of value within widgetEntryValues, parsing each string as an int. If
     * value is not found, it returns 0, so the first widgetEntries label is shown and preselected.
     * A non-numeric string in the array makes Integer.parseInt throw.
     */
    private int widgetEntryValuesIndex(int value) {

        String[] values = getResources().getStringArray(R.array.widgetEntryValues);

        for(int idx = 0; idx < values.length; idx++) {

            if(Integer.parseInt(values[idx]) == value)
                return idx;
        }

        return 0;
    }

    // indices into R.array.widgetValues that are selectable for the current entry
    private List<Integer> getValuesList() {

        // Index 0 is always present, so the list is never empty. updateSummaries shows the value
        // row only when at least one more index is added.
        List<Integer> values = new ArrayList<>();
        values.add(0);
        // For a diversion, Fon and Msn entries add index 1, and any found entry adds index 2. A
        // Fon diversion yields [0, 1, 2], a Rub one [0, 2], and an unknown action id yields just
        // [0].
        if(entry.getType() == 0) {

            DiversionArray diversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), entry.getBoxId());
            DiversionEntry diversionEntry = diversionArray.get(entry.getActionId());
            if(diversionEntry != null) {

                if(diversionEntry instanceof DiversionFonEntry || diversionEntry instanceof DiversionMsnEntry)
                    values.add(1);

                values.add(2);
            }
        }

        // Groups qualify only if they are buttons. The append order becomes the order in
        // dialogValue, so a heating controller with a temperature sensor yields [0, 5, 6, 7].
        if(entry.getType() == 13) {

            SmartHomeArray smartHomeArray = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId());
            SmartHomeEntry smartHomeEntry = smartHomeArray.get(entry.getActionId());
            if(smartHomeEntry != null && (!smartHomeEntry.isGroup() || smartHomeEntry.isButton())) {

                if(smartHomeEntry.hasTemperatureSensor())
                    values.add(5);
                if(smartHomeEntry.isHeatingController())
                    values.add(6);
                if(smartHomeEntry.hasPowerMeter()) {
                    values.add(3);
                    values.add(4);
                }
                if(smartHomeEntry.hasHumiditySensor())
                    values.add(8);
                if(smartHomeEntry.isLevelSupported())
                    values.add(9);
                if(smartHomeEntry.isHueSaturationSupported() || smartHomeEntry.isColorTemperatureSupported())
                    values.add(10);
                if(smartHomeEntry.isButton() || smartHomeEntry.isHeatingController())
                    values.add(7);
            }
        }

        // Types 4 and 24 each offer exactly one extra value, 11 and 12 respectively.
        if(entry.getType() == 4)
            values.add(11);
        if(entry.getType() == 24)
            values.add(12);

        return values;
    }

    /**
     * Recomputes every row's summary, name, icon and visibility from entry and then refreshes the
     * list. It first resets all optional rows to hidden and then re-enables them per type, so
     * calling it after any change leaves no stale row visible. It can also write back into entry:
     * the first diversion as a fallback action, and value 0 when no choice exists.
     */
    private void updateSummaries() {

        Log.d("ConfigureActivity.updateSummaries");

        // Types 11, 19, 21 and 23 get fixed titles. Any other type is looked up in widgetEntries
        // at its position in widgetEntryValues, so an unknown type shows the first label.
        if(entry.getType() == 11)
            entryType.setSummary(getString(R.string.callslist));
        else if(entry.getType() == 19)
            entryType.setSummary(getString(R.string.smartHomeTitle));
        else if(entry.getType() == 21)
            entryType.setSummary(getString(R.string.netMonitor));
        else if(entry.getType() == 23)
            entryType.setSummary(getString(R.string.childProtection));
        else
            entryType.setSummary(getResources().getStringArray(R.array.widgetEntries)[widgetEntryValuesIndex(entry.getType())]);

        // Skipped when the box row was never created because only one box exists.
        if(entryBox != null)
            entryBox.setSummary(BoxChoose.getBoxName(context, entry.getBoxId()));

        // Shows the action name first, then the raw action id, and otherwise the pleaseSelect
        // prompt. For example, an entry with an empty name but action id "x" shows "x".
        entryAction.setSummary(Tools.isNotEmpty(entry.getActionName()) ? entry.getActionName() :
                Tools.isNotEmpty(entry.getActionId()) ? entry.getActionId() :
                        getString(R.string.pleaseSelect));
        // Reset block: the action row is shown and every optional row hidden. The branches below
        // switch back on only what the current type needs.
        entryAction.setVisible(true);
        entrySwitchTo.setVisible(false);
        entryTemperature.setVisible(false);
        entryAccessProfile.setVisible(false);
        entryDiversion.setVisible(false);
        entrySmartHomeLight.setVisible(false);
        entrySmartHomeBlind.setVisible(false);
        entryStatistics.setVisible(false);

        // switchTo is shown for any switchable entry, but several type branches below hide it
        // again and use a more specific row.
        if(entry.isSwitchable()) {

            entrySwitchTo.setVisible(true);
            entrySwitchTo.setSummary(Tools.resArrayValue(context, R.array.switchEntries, R.array.switchEentryValues, entry.getSwitchTo()));
        }

        switch (entry.getType()) {

            case 0:                   // Rufumleitung
                entryAction.setName(getResources().getString(R.string.diversion));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_tab_diversion));

                // Diversions use their own row, which also covers toggling and changing the
                // target, in place of the generic switchTo row.
                entrySwitchTo.setVisible(false);
                entryDiversion.setVisible(true);

                DiversionArray diversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), entry.getBoxId());
                DiversionEntry diversionEntry = diversionArray.get(entry.getActionId());
                // If the stored action id matches no diversion but some exist, the first one is
                // adopted. Its name is written into the summary, the action name, the action id,
                // the description field and the entry description, so saving without opening the
                // action dialog still stores a valid diversion.
                if(diversionEntry == null && diversionArray.size() > 0) {

                    diversionEntry = diversionArray.get(0);

                    // Without a display name the label is built as outgoing, an arrow (U+2192),
                    // then target. For example, outgoing 123 and target 456 give "123 → 456".
                    String actionName = diversionEntry.getDisplayName() == null ? diversionEntry.getOutgoing() + " \u2192 " + diversionEntry.getZiel() : diversionEntry.getDisplayName();

                    entryAction.setSummary(actionName);
                    entry.setActionName(actionName);
                    entry.setActionId(actionName);

                    EditText editTextDescription = findViewById(R.id.editTextDescription);
                    editTextDescription.setText(actionName);

                    entry.setDescription(actionName);
                }

                // switchTo -1 means toggle and -2 means change target, with the new target held in
                // the extra string. Other values are looked up in the option arrays of the
                // diversion's concrete class. Nothing is shown if the diversion is missing.
                if(entry.getSwitchTo() == -1)
                    entryDiversion.setSummary(getString(R.string.switchToggle));
                else if(entry.getSwitchTo() == -2)
                    entryDiversion.setSummary(getString(R.string.diversionChangeTarget) + ": " + entry.getExtraString());
                else if(diversionEntry != null) {

                    if (diversionEntry instanceof DiversionFonEntry)
                        entryDiversion.setSummary(Tools.resArrayValue(context, R.array.optionFonEntries, R.array.optionFonEentryValues, entry.getSwitchTo()));
                    else if (diversionEntry instanceof DiversionMsnEntry)
                        entryDiversion.setSummary(Tools.resArrayValue(context, R.array.optionMsnEntries, R.array.optionMsnEntryValues, entry.getSwitchTo()));
                    else if (diversionEntry instanceof DiversionRubEntry)
                        entryDiversion.setSummary(Tools.resArrayValue(context, R.array.optionRubEntries, R.array.optionRubEntryValues, entry.getSwitchTo()));
                }
                break;
            case 1:                     // Anrufbeantworter
                entryAction.setName(getResources().getString(R.string.mailbox));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_tab_mailbox));
                break;
            case 3:                  // Gastzugang
                // A guest-access shortcut has no action choice, so the action row is hidden.
                if(entry.isShortcut())
                    entryAction.setVisible(false);
                else {

                    entryAction.setName(getResources().getString(R.string.wlanGuestTitle));
                    entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_tab_wlan_guest));
                }
                break;
            case 4:                        // WOL
                entryAction.setName(getResources().getString(R.string.computer));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_tab_wakeonlan));
                break;
            case 16:               // Fernsteuerung
                entryAction.setName(getResources().getString(R.string.computer));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_remotecontrol));
                break;
            case 8:               // Benutzeroberflaeche
                entryAction.setName(getResources().getString(R.string.userinterfaceTitle));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_menu_userinterface));
                break;
            case 13:                  // Smarthome
                entryAction.setName(getResources().getString(R.string.smartHomeTitle));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_tab_smart_home));

                // The smart home entry is looked up by the stored action id and may be null if the
                // device is no longer in the database. Each branch below checks for that.
                SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId()).get(entry.getActionId());

                Log.d("ConfigureActivity.updateSummaries. smartHomeEntry = " + smartHomeEntry);

                // Heating controllers replace the switchTo row with the temperature row, and the
                // description field is rewritten to the device name plus the chosen temperature
                // text.
                if(smartHomeEntry != null && smartHomeEntry.isHeatingController()) {

                    entrySwitchTo.setVisible(false);
                    entryTemperature.setName(getString(R.string.temperature));
                    entryTemperature.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_temperature));
                    entryTemperature.setVisible(true);

                    EditText editTextDescription = findViewById(R.id.editTextDescription);

                    // The extra int encodes the temperature choice: -1 show dialog, -3 boost with
                    // the minutes kept in the extra string, and 0 or more a target value. Any
                    // other negative, such as the -2 default from dialogTemperature, leaves the
                    // summary empty.
                    int temperature = entry.getExtraInt();
                    if(temperature == -1) {

                        entryTemperature.setSummary(getString(R.string.showDialog));

                        editTextDescription.setText(smartHomeEntry.getName());
                    }
                    else if(temperature == -3) {

                        // A missing or unparsable extra string gives -1, and then the summary is
                        // left unchanged.
                        int boost = Tools.parseInt(entry.getExtraString(), -1);
                        if(boost >= 0) {

                            String[] boostEntries = getResources().getStringArray(R.array.boostEntries);
                            int[] boostEntryValues = getResources().getIntArray(R.array.boostEntryValues);
                            // The boost minutes are found in boostEntryValues, and the label at
                            // the same position in boostEntries fills the boostMinutes string.
                            String temperatureText = getString(R.string.boostMinutes, boostEntries[Tools.indexOf(boost, boostEntryValues)]);

                            entryTemperature.setSummary(temperatureText);

                            editTextDescription.setText(smartHomeEntry.getName() + " " + temperatureText);
                        }
                    }
                    else if(temperature >= 0) {

                        // Special values are checked first: 254 shows on and 253 shows off. After
                        // that the device's own save and comfort checks test the raw value, and
                        // only otherwise is it decoded into degrees.
                        String temperatureText = temperature == 254 ? getString(R.string.on) : temperature == 253 ? getString(R.string.off) :
                                smartHomeEntry.isAbsenk(temperature) ? getString(R.string.saveTemperature) :
                                        smartHomeEntry.isKomfort(temperature) ? getString(R.string.comfortTemperature) :
                                                getString(R.string.temperatureDegree, smartHomeEntry.decodeTemperature(temperature, true));

                        entryTemperature.setSummary(temperatureText);

                        editTextDescription.setText(smartHomeEntry.getName() + " " + temperatureText);
                    }
                    else
                        entryTemperature.setSummary("");
                }
                else if(smartHomeEntry != null && smartHomeEntry.isLight()) {

                    entrySwitchTo.setVisible(false);
                    entrySmartHomeLight.setVisible(true);
                    // Light and blind summaries are looked up by the switchTo value as a string
                    // within their entry-value arrays.
                    entrySmartHomeLight.setSummary(Tools.resArrayEntry(context, R.array.switchLightEntries, R.array.switchLightEentryValues, String.valueOf(entry.getSwitchTo())));
                }
                else if(smartHomeEntry != null && smartHomeEntry.isBlind()) {

                    entrySwitchTo.setVisible(false);
                    entrySmartHomeBlind.setVisible(true);
                    entrySmartHomeBlind.setSummary(Tools.resArrayEntry(context, R.array.switchBlindEntries, R.array.switchBlindEentryValues, String.valueOf(entry.getSwitchTo())));

                    // Blind switchTo -4 means a fixed level. When the extra int holds a level of 0
                    // or more, the summary becomes that percentage, for example 40 shows the
                    // levelPercentage text with 40.
                    if(entry.getSwitchTo() == -4 && entry.getExtraInt() >= 0)
                        entrySmartHomeBlind.setSummary(getString(R.string.levelPercentage, entry.getExtraInt()));
                }
                else {

                    // Generic smart home devices keep switchTo only when switchable and not a
                    // template. A null entry still counts as not a template.
                    entrySwitchTo.setVisible(entry.isSwitchable() && (smartHomeEntry == null || !smartHomeEntry.isTemplate()));
                    // Statistics is offered only alongside a visible switchTo row, for a
                    // non-button device with statistics, and never for shortcuts.
                    entryStatistics.setVisible(entrySwitchTo.isVisible() && smartHomeEntry != null && smartHomeEntry.hasStatistics(context) && !smartHomeEntry.isButton() && !entry.isShortcut());
                }
                break;
            case 30:                 // Callmonitor
                entryAction.setName(getString(R.string.wakeUpCallTitle));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_menu_callmonitor));
                break;
            case 17:                    // Verknuepfung
                entryAction.setName(getString(R.string.widgetshortcut));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_shortcut));
                break;
            case 9:                    // Einstellungen
                entryAction.setName(getString(R.string.settings));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_settings));
                break;
            case 24:
                entryAction.setName(getString(R.string.device));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_child_protection_device));

                entryAccessProfile.setVisible(true);
                entryAccessProfile.setSummary(getString(R.string.showDialog));

                // The child-protection device is matched by action id first and by action name as
                // a fallback, the same way dialogAccessProfile finds it.
                ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, entry.getBoxId(), entry.getActionId(), entry.getActionName());

                Log.d("ConfigureActivity.updateSummaries: childProtectionEntry = " + childProtectionEntry);

                if(childProtectionEntry != null) {

                    // The extra string holds the chosen profile key. "[extend]" shows the extend
                    // label, a known key shows that profile's name, and anything else, "[dialog]"
                    // included, keeps the showDialog summary set above.
                    if("[extend]".equals(entry.getExtraString()))
                        entryAccessProfile.setSummary(getString(R.string.extend));
                    else {

                        Map<String, String> profilesMap = childProtectionEntry.getProfiles();

                        if(Tools.isNotEmpty(entry.getExtraString()) && profilesMap.containsKey(entry.getExtraString()))
                            entryAccessProfile.setSummary(profilesMap.get(entry.getExtraString()));
                    }
                }
                break;
            case 25:
                entryAction.setName(getString(R.string.accessProfile));
                entryAction.setImageId(Settings.dialogDrawableResId(context, R.drawable.ic_action_access));
                break;
            default:
                // Types without an action list, including the fixed list-widget types, hide the
                // action row.
                entryAction.setVisible(false);
                break;
        }

        // The value row appears only when getValuesList offers more than index 0 and the entry is
        // not a shortcut. Otherwise value is forced back to 0, so switching to a type without
        // values also clears any earlier choice.
        if(getValuesList().size() > 1 && !entry.isShortcut()) {

            entryValue.setVisible(true);
            // entry.getValue() is an index into widgetValues itself, not a position within
            // getValuesList.
            entryValue.setSummary(context.getResources().getStringArray(R.array.widgetValues)[entry.getValue()]);
        }
        else {

            entryValue.setVisible(false);
            entry.setValue(0);
        }

        // Computed on every call from switchTo, even while the statistics row is hidden, because
        // statistics and switchTo share that field.
        entryStatistics.setSummary(Tools.resArrayValue(context, R.array.statisticsEntries, R.array.statisticsEentryValues, entry.getSwitchTo()));

        // Row visibility and summaries changed above, so the list must be told to redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Lets the user pick a switch-widget type. The choice resets the action fields and updates the
     * description field, so a new type never keeps the old type's action.
     */
    private void dialogType() {

        Log.d("ConfigureActivity.dialogType");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getStringArray(R.array.widgetCategories)[CATEGORY_TYPE]);
        // Preselects the current type's position, which is 0 when the type is not in
        // widgetEntryValues.
        builder.setSingleChoiceItems(R.array.widgetEntries, widgetEntryValuesIndex(entry.getType()), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("ConfigureActivity.dialogType.onClick");

                EditText editTextDescription = findViewById(R.id.editTextDescription);
                // Label and numeric type are read from the same position of the two parallel
                // arrays, so those arrays must stay the same length and order.
                String description = getResources().getStringArray(R.array.widgetEntries)[which];
                int type = Integer.parseInt(getResources().getStringArray(R.array.widgetEntryValues)[which]);

                entry.setType(type);

                // types whose description is taken from the selected action
                if(entry.getType() == 0 ||
                        entry.getType() == 1 ||
                        entry.getType() == 4 ||
                        entry.getType() == 30 ||
                        entry.getType() == 24 ||
                        entry.getType() == 25 ||
                        entry.getType() == 16 ||
                        entry.getType() == 8 ||
                        entry.getType() == 9 ||
                        entry.getType() == 17) {

                    // For action-based types the description is cleared, because choosing an
                    // action in dialogAction later writes the action's name into it.
                    entry.setActionId("");
                    editTextDescription.setText("");
                }
                else {

                    entry.setActionId("");
                    // Types without an action list use the type's label as their description.
                    editTextDescription.setText(description);
                }

                // Clears the previous action so an action id from another type cannot be saved
                // with the new one.
                entry.setActionId("");
                entry.setActionName("");

                // Also resets the value index to 0 when the new type offers no value choices.
                updateSummaries();

                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * List-type widgets may pick from all boxes (showAll), while switch widgets and shortcuts get
     * the default list. The same showAll flag must be passed when the clicked position is mapped
     * back to a box id, or the id would come from a different list.
     */
    private void dialogBox() {

        int category = getWidgetCategory();
        boolean showAll = category == WIDGET_CATEGORY_CALLSLIST || category == WIDGET_CATEGORY_SMART_HOME || category == WIDGET_CATEGORY_NET_MONITOR || category == WIDGET_CATEGORY_CHILD_PROTECT;

        BoxChoose.dialogChoose(this, entry.getBoxId(), showAll, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                entry.setBoxId(BoxChoose.getIdFromPosition(context, which, showAll));

                updateSummaries();

                // Any exception from dismiss is swallowed, so the box change above is kept either
                // way.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Builds the selectable actions for the current type as parallel name and value lists. The
     * stored action id is the value when the type supplies one, and the name otherwise. Types not
     * listed leave both lists empty and show no dialog.
     */
    private void dialogAction() {

        // -1 tells setSingleChoiceItems to preselect nothing, which is what indexOf returns when
        // the stored id is not in the list.
        int checkedItem = -1;

        List<String> valueList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();

        String title = entryAction.getName();

        switch (entry.getType()) {
            case 0:                   // Rufumleitung
                nameList = MiscDatabase.getInstance().queryDiversion(getContentResolver(), entry.getBoxId()).getNameList();
                // Diversions, mailboxes, computers, links, tabs and settings have no value list,
                // so their action id is the displayed name itself.
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 1:                     // Anrufbeantworter
                nameList = MiscDatabase.getInstance().queryMailbox(context.getContentResolver(), entry.getBoxId()).getNamesList();
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 13:                  // Smarthome
                SmartHomeArray smartHomeArray = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId());
                nameList = smartHomeArray.getNamesList();
                valueList = smartHomeArray.getAinList();
                // Smart home devices are identified by the getAinList values, so renaming a device
                // does not break the stored action id.
                checkedItem = valueList.indexOf(entry.getActionId());
                break;
            case 4:                         // Computer
                // The wakeable filter limits type 4 to computers that can be woken, while type 16
                // lists all of them.
                nameList = MiscDatabase.getInstance().queryWakeOnLan(context, entry.getBoxId(), WakeOnLanEntry.FILTER_WAKEABLE).getNamesList();
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 16:               // Computer
                nameList = MiscDatabase.getInstance().queryWakeOnLan(context, entry.getBoxId(), WakeOnLanEntry.FILTER_ALL).getNamesList();
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 3:                  // Gastzugang
                String[] listItems = context.getResources().getStringArray(R.array.widgetWlanGuestEntries);
                nameList = Arrays.asList(listItems);
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 8:               // Benutzeroberflaeche
                // Overview links come first, and any links stored in settings are added on top,
                // replacing links with the same name. The dialog lists the names in the map's key
                // order.
                Map<String, String> userInterfaceLinksMap = Main.userinterfaceOverviewLinks(context, entry.getBoxId());

                SortedMap<String, String> userInterfaceLinksSortedMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), entry.getBoxId(), "userinterfacelinks", null);
                if(userInterfaceLinksSortedMap != null)
                    userInterfaceLinksMap.putAll(userInterfaceLinksSortedMap);

                nameList = new ArrayList<>(userInterfaceLinksMap.keySet());
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 17:                    // Verknuepfung
                listItems = context.getResources().getStringArray(R.array.visibleTabsEntries);
                nameList = Arrays.asList(listItems);
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 9:                    // Einstellungen
                listItems = context.getResources().getStringArray(R.array.widgetSettingsEntries);
                nameList = Arrays.asList(listItems);
                checkedItem = nameList.indexOf(entry.getActionId());
                break;
            case 24:
                // Types 24 and 25 query child protection with different third arguments and use
                // device or profile ids as values.
                ChildProtectionArray childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), entry.getBoxId(), 1);
                valueList = childProtectionArray.getDeviceOrProfileIdList();
                nameList = childProtectionArray.getTitleList();
                checkedItem = valueList.indexOf(entry.getActionId());

                // Falls back to matching by title when the stored id is no longer present, for
                // example after the id changed on the box.
                if(checkedItem == -1)
                    checkedItem = nameList.indexOf(entry.getActionName());

                break;
            case 25:
                childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), entry.getBoxId(), 3);
                valueList = childProtectionArray.getDeviceOrProfileIdList();
                nameList = childProtectionArray.getTitleList();
                checkedItem = valueList.indexOf(entry.getActionId());
                break;
            case 30:
                WakeUpCallList wakeUpCallList = MiscDatabase.getInstance().queryWakeUpCalls(getContentResolver(), entry.getBoxId());
                nameList = wakeUpCallList.getNameList();
                // "Show dialog" is always the last entry. The extra int stores the chosen
                // wake-up call's id, and -1, which is no id, for "Show dialog".
                nameList.add(getString(R.string.showDialog));
                // Ids are added in the same order as the names, so the positions of both lists
                // line up, and "-1" pairs with the trailing showDialog item.
                for (WakeUpCallEntry wakeUpCallEntry : wakeUpCallList)
                    valueList.add(String.valueOf(wakeUpCallEntry.getId()));
                valueList.add("-1");

                // the extra int holds the id of the selected item
                checkedItem = valueList.indexOf(String.valueOf(entry.getExtraInt()));
                break;
        }

        // An empty list opens no dialog. Only switch widgets show a toast, while list-type widgets
        // return silently.
        if(!nameList.isEmpty()) {

            // When valueList is empty the id array has no elements, and the click handler then
            // stores the chosen name as the action id.
            String[] actionIdArray = Tools.stringListToArray(valueList);
            String[] actionNameArray = Tools.stringListToArray(nameList);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setSingleChoiceItems(actionNameArray, checkedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(actionIdArray != null && actionIdArray.length > 0)
                        entry.setActionId(actionIdArray[which]);
                    else
                        entry.setActionId(actionNameArray[which]);

                    entry.setActionName(actionNameArray[which]);

                    // Guest-access entries keep their description, while every other type takes
                    // the chosen action's name as its description.
                    if(entry.getType() != 3) {

                        EditText editTextDescription = findViewById(R.id.editTextDescription);
                        editTextDescription.setText(actionNameArray[which]);
                    }

                    // For type 30, the chosen value is parsed into the extra int. For example, the
                    // trailing showDialog item stores -1.
                    if(entry.getType() == 30)
                        entry.setExtraInt(Integer.parseInt(actionIdArray[which]));

                    updateSummaries();

                    dialog.dismiss();
                }
            });

            builder.show();
        }
        else if(getWidgetCategory() == WIDGET_CATEGORY_SWITCH)
            Toast.makeText(context, R.string.widgetNoEntriesFound, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the temperature picker for the selected heating device and receives its choice
     * asynchronously. It does nothing if the action id matches no smart home entry.
     */
    private void dialogTemperature() {

        SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId()).get(entry.getActionId());

        Log.d("ConfigureActivity.dialogTemperature: smartHomeEntry = " + smartHomeEntry);

        if(smartHomeEntry != null) {

            Intent intent = new Intent(context, TemperatureSelectDialog.class);
            intent.putExtra("boxid", entry.getBoxId());
            intent.putExtra("id", smartHomeEntry.getId());
            intent.putExtra("temperature", entry.getExtraInt());
            intent.putExtra("boost", Tools.parseInt(entry.getExtraString(), -1));
            intent.putExtra("mode", 1);
            intent.putExtra("showDialogOption", true);
            intent.putExtra("showStatisticsButton", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The callback runs when the picker returns. Cancelling or returning no data leaves
            // the entry unchanged.
            activityResultHelper.launch(intent, result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        // Missing extras default to temperature -2 and boost -1. updateSummaries
                        // shows an empty temperature summary for -2.
                        int temperature = result.getData().getIntExtra("temperature", -2);
                        int boost = result.getData().getIntExtra("boost", -1);
                        entry.setExtraInt(temperature);
                        // The boost is stored as text in the extra string, which updateSummaries
                        // and the next call here parse back with -1 as the fallback.
                        entry.setExtraString(String.valueOf(boost));
                        updateSummaries();

                        Log.d("dialogTemperature.onActivityResult: temperature = " + temperature);
                    }
                }
            });
        }
    }

    /**
     * Looks up a string-array resource and returns the position of value's decimal text in it, or
     * -1 if absent.
     */
    private int arrayIndex(int arrayResId, int value) {

        String[] entryValues = getResources().getStringArray(arrayResId);

        return arrayIndex(entryValues, value);
    }

    /**
     * Compares by text, so the values must be written without leading zeros or signs that
     * String.valueOf would not produce. For example, value 1 within ["0", "1"] gives 1.
     */
    private int arrayIndex(String[] entryValues, int value) {

        List<String> asList = Arrays.asList(entryValues);

        return asList.indexOf(String.valueOf(value));
    }

    /**
     * Offers the new-state choices for switchable types. Types outside the two groups below get no
     * dialog.
     */
    private void dialogSwitchTo() {

        Log.d("ConfigureActivity.dialogSwitchTo");

        int entryResId = -1;
        int entryValuesResId = -1;

        // Type 17 picks a tab from visibleTabs. The other listed types share the generic switch
        // entries.
        switch (entry.getType()) {
            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 13:
            case 18:
            case 30:
                entryResId = R.array.switchEntries;
                entryValuesResId = R.array.switchEentryValues;
                break;
            case 17:                    // Verknuepfung
                entryResId = R.array.visibleTabsEntries;
                entryValuesResId = R.array.visibleTabsEntryValues;
                break;
        }

        if(entryResId != -1) {

            String[] entries;
            String[] entryValues;

            if(entry.getType() == 0) {

                entries = Tools.arrayPrepend(getResources().getStringArray(entryResId), getString(R.string.switchToggle));
                entryValues = Tools.arrayPrepend(getResources().getStringArray(entryValuesResId), String.valueOf(-1));
            }
            else {

                entries = getResources().getStringArray(entryResId);
                entryValues = getResources().getStringArray(entryValuesResId);
            }

            // -1 when the current switchTo is not among the values, so nothing is preselected.
            int checkedItem = arrayIndex(entryValues, entry.getSwitchTo());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(entrySwitchTo.getName());
            builder.setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The value at the clicked position is parsed into switchTo, so the values
                    // array must hold only integers.
                    entry.setSwitchTo(Integer.parseInt(entryValues[which]));
                    updateSummaries();

                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Size in pixels that the system reports for large launcher icons.
     */
    public static int launcherLargeIconSize(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        return activityManager.getLauncherLargeIconSize();
    }

    /**
     * Renders the widget layout into a square ARGB bitmap for use as the shortcut icon. It picks
     * the big button image by type, adds an on/off overlay for switchable entries, then measures,
     * lays out and draws the view off screen.
     */
    public static Bitmap shortcutIcon(Context context, WidgetEntry entry) {

        Bitmap icon;

        int size1 = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        int size2 = launcherLargeIconSize(context);

        Log.d("ConfigureActivity.shortcutIcon: size1 = " + size1 + ", size2 = " + size2);
        Log.d("ConfigureActivity.shortcutIcon: dip = " + Tools.pixelsToDp(context, size1));

        // Uses the larger of the two sizes. If app_icon_size gives 144 px and the launcher reports
        // 192, the bitmap is 192 by 192.
        int iconSize = Math.max(size2, size1);

        icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(icon);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it has no size until it is measured and laid out below.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);

        View textDescription = layout.findViewById(R.id.textViewDescription);
        // Hides the text so the icon shows only images.
        textDescription.setVisibility(View.GONE);

        ImageView imageBackground = layout.findViewById(R.id.imageBackground);
        imageBackground.setImageResource(Settings.drawableResId(context, R.drawable.widget_background));

        ImageView imageButton = layout.findViewById(R.id.imageButton);
        // The diversion icon is also the default for any type the switch does not list.
        int buttonResId = R.drawable.ic_tab_diversion_large;

        switch (entry.getType()) {

            case 0:                   // Rufumleitung
                buttonResId = R.drawable.ic_tab_diversion_large;
                break;
            case 1:                     // Anrufbeantworter
                buttonResId = R.drawable.ic_tab_mailbox_large;
                break;
            case 2:                        // WLAN
            case 10:
            case 18:
                buttonResId = R.drawable.ic_tab_wlan_large;
                break;
            case 3:                  // Gastzugang
                buttonResId = R.drawable.ic_tab_wlan_guest_large;
                break;
            case 4:                         // Computer
                buttonResId = R.drawable.ic_tab_wakeonlan_large;
                break;
            case 5:                 // Rufweiterschaltung
                buttonResId = R.drawable.ic_menu_callthrough_large;
                break;
            case 6:                   // Neuverbindung
                buttonResId = R.drawable.ic_menu_reconnect_large;
                break;
            case 7:                      // Neustart
                buttonResId = R.drawable.ic_menu_reboot_large;
                break;
            case 8:               // Benutzeroberflaeche
                buttonResId = R.drawable.ic_menu_userinterface_large;
                break;
            case 9:                    // Einstellungen
                buttonResId = R.drawable.ic_action_settings_large;
                break;
            case 12:                         // Fax
                buttonResId = R.drawable.ic_tab_send_fax_large;
                break;
            case 13:                  // Smarthome
                // Checks run in order and the first match wins. Templates pick by heater, light or
                // blind. Otherwise light and blind pick a group or single icon, followed by
                // button, heating controller, group, repeater and HanFun, ending with the generic
                // smart home icon.
                SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId()).get(entry.getActionId());
                buttonResId = smartHomeEntry.isTemplate() ? smartHomeEntry.isHeaterTemplate() ? R.drawable.ic_action_smarthome_template_heater :
                        smartHomeEntry.isLight() ? R.drawable.ic_action_bulp_template_large :
                                smartHomeEntry.isBlind() ? R.drawable.ic_action_blind_template_large :
                                        R.drawable.ic_action_smarthome_template_switch :
                        smartHomeEntry.isLight() ? smartHomeEntry.isGroup() ? R.drawable.ic_action_bulp_group_large : R.drawable.ic_action_bulp_large :
                                smartHomeEntry.isBlind() ? smartHomeEntry.isGroup() ? R.drawable.ic_action_blind_group_large : R.drawable.ic_action_blind_large :
                                        smartHomeEntry.isButton() ? R.drawable.ic_action_button_large :
                                                smartHomeEntry.isHeatingController() ? smartHomeEntry.isGroup() ? R.drawable.ic_menu_heater_group_large : R.drawable.ic_menu_heater_large :
                                                        smartHomeEntry.isGroup() ? R.drawable.ic_menu_smart_home_group_large :
                                                                smartHomeEntry.isRepeater() ? R.drawable.ic_action_repeater_large :
                                                                        smartHomeEntry.isHanFun() ? R.drawable.ic_action_smart_home_ule_large :
                                                                                R.drawable.ic_tab_smart_home_large;
                break;
            case 14:                     // Telefon
                buttonResId = R.drawable.ic_action_dialpad_large;
                break;
            case 15:                         // WPS
                buttonResId = R.drawable.ic_menu_wps_large;
                break;
            case 16:               // Fernsteuerung
                buttonResId = R.drawable.ic_action_remotecontrol_large;
                break;
            case 17:                    // Verknuepfung
                buttonResId = R.drawable.ic_action_shortcut_large;
                break;
            case 20:                     // QR-Code
                buttonResId = R.drawable.ic_menu_qr_code_large;
                break;
            case 24:
                buttonResId = R.drawable.ic_action_child_protection_device_large;
                break;
            case 25:
                buttonResId = R.drawable.ic_action_access_large;
                break;
            case 26:
                buttonResId = R.drawable.ic_action_ticket_large;
                break;
            case 27:
                buttonResId = R.drawable.ic_action_allowed_websited_large;
                break;
            case 28:
                buttonResId = R.drawable.ic_action_blocked_websites_large;
                break;
            case 29:
                buttonResId = R.drawable.ic_action_allowed_ip_adresses_large;
                break;
            case 30:                 // Callmonitor
                buttonResId = R.drawable.ic_menu_callmonitor_large;
                break;
        }

        imageButton.setImageResource(buttonResId);

        ImageView imageSwitch = layout.findViewById(R.id.imageSwitch);
        // The overlay marks the target state. Non-switchable entries never show it.
        if(entry.isSwitchable()) {

            int switchToResId = 0;
            int switchTo = entry.getSwitchTo();
            // Diversions with an explicit state depend on their concrete class, while toggle (-1)
            // and change target (-2) fall through to the generic rule below.
            if(entry.getType() == 0 && switchTo != -1 && switchTo != -2) {

                DiversionArray diversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), entry.getBoxId());
                DiversionEntry diversionEntry = diversionArray.get(entry.getActionId());

                Log.d("ConfigureActivity.shortcutIcon: diversionEntry = " + diversionEntry);

                // Fon and Rub treat 0 as off and Msn treats 5 as off; any other value shows on.
                // For example, an Msn diversion with switchTo 5 gets shortcut_off.
                if (diversionEntry instanceof DiversionFonEntry)
                    switchToResId = entry.getSwitchTo() == 0 ? R.drawable.shortcut_off : R.drawable.shortcut_on;
                else if (diversionEntry instanceof DiversionMsnEntry)
                    switchToResId = entry.getSwitchTo() == 5 ? R.drawable.shortcut_off : R.drawable.shortcut_on;
                else if (diversionEntry instanceof DiversionRubEntry)
                    switchToResId = entry.getSwitchTo() == 0 ? R.drawable.shortcut_off : R.drawable.shortcut_on;
            }
            else
                switchToResId = switchTo == 0 ? R.drawable.shortcut_off : switchTo == 1 ? R.drawable.shortcut_on : 0;

            // A resource id of 0 means no overlay and hides the image. The generic rule yields 0
            // for anything except 0 or 1, such as switchTo -1.
            imageSwitch.setImageResource(switchToResId);
            imageSwitch.setVisibility(switchToResId != 0 ? View.VISIBLE : View.GONE);
        }
        else
            imageSwitch.setVisibility(View.GONE);

        // The drawing cache supplies the bitmap copied below, so it must be enabled before the
        // view is drawn.
        layout.setDrawingCacheEnabled(true);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY);
        // Measuring with EXACTLY iconSize and laying out at 0,0 gives the detached view the
        // bitmap's size. Without these steps it would have zero size and draw nothing.
        layout.measure(widthMeasureSpec, heightMeasureSpec);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        Paint paint = new Paint();
        // Copies the rendered view into the icon bitmap at the origin.
        canvas.drawBitmap(layout.getDrawingCache(), 0, 0, paint);

        return icon;
    }

    /**
     * Handles the OK button. It rejects unsupported features with a toast and keeps the screen
     * open. It opens the action dialog instead of saving when an action is still required.
     * Otherwise it saves the entry, sets the result matching the launch action, and finishes.
     */
    @Override
    public void onClick(View v) {

        Log.d("ConfigureActivity.onClick: entry = " + entry);

        // Box name and WLAN state are loaded on every click because the checks below need them,
        // and queryWLan may return null.
        final String boxName = BoxChoose.getBoxName(this, entry.getBoxId());
        WlanState wlanState = MiscDatabase.getInstance().queryWLan(getContentResolver(), entry.getBoxId());

        if (v.getId() == R.id.buttonOk) {

            // The checks run in order and only the first failing one applies: guest access, the
            // two WLAN state values for type 10, fax, WPS and smart home support. After them, an
            // entry with an empty action id whose type has action entries opens dialogAction.
            if(entry.getType() == 3 && !BoxInfo.isInModelList(this, entry.getBoxId(), BoxSupport.WLAN_GUEST_SUPPORTED_MODELS))
                Toast.makeText(this, getString(R.string.noLanGuestSupport, boxName), Toast.LENGTH_LONG).show();
            else if ((entry.getType() == 10) && wlanState != null && wlanState.getState24() != 0 && wlanState.getState5() == 0)
                Toast.makeText(this, getString(R.string.noWlan5support, boxName), Toast.LENGTH_LONG).show();
            else if ((entry.getType() == 12) && !BoxSupport.isFaxSupported(this, entry.getBoxId()))
                Toast.makeText(this, getString(R.string.faxStateUnavailable, boxName), Toast.LENGTH_LONG).show();
            else if ((entry.getType() == 15) && !BoxSupport.isWPSSupported(this, entry.getBoxId()))
                Toast.makeText(this, getString(R.string.wpsNotSupported, boxName), Toast.LENGTH_LONG).show();
            else if ((entry.getType() == 13) && !BoxInfo.isInModelList(this, entry.getBoxId(), BoxSupport.SMARTHOME_SUPPORTED_MODELS))
                Toast.makeText(this, getString(R.string.smartHomeNotSupported, boxName), Toast.LENGTH_LONG).show();
            else if (!Tools.isNotEmpty(entry.getActionId()) && entry.hasActionEntries())
                dialogAction();
            else {

                // The description is taken from the text field at save time, so manual edits
                // override any name written by the dialogs.
                EditText editTextDescription = findViewById(R.id.editTextDescription);
                String description = editTextDescription.getText().toString();

                Log.d("ConfigureActivity.onClick: description = " + description);

                entry.setDescription(description);

                // Saved before the providers are asked to update, so they read the new
                // configuration.
                MiscDatabase.getInstance().updateWidget(getContentResolver(), entry);

                // Only the widget-configure flow updates widgets and returns the widget id.
                if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                    // Pushes the plain widget layout right away. The provider update below then
                    // fills in the content.
                    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);

                    appWidgetManager.updateAppWidget(widgetId, views);

                    int category = getWidgetCategory();

                    // List-type providers update only this widget id, while switch widgets refresh
                    // through WidgetProvider.updateAll for every widget.
                    if(category == WIDGET_CATEGORY_CALLSLIST)
                        WidgetProviderCallslist.updateAll(this, new int[]{widgetId});
                    else if(category == WIDGET_CATEGORY_SMART_HOME)
                        WidgetProviderSmartHome.updateAll(this, new int[]{widgetId});
                    else if(category == WIDGET_CATEGORY_NET_MONITOR)
                        WidgetProviderNetMonitor.updateAll(this, new int[]{widgetId});
                    else if(category == WIDGET_CATEGORY_CHILD_PROTECT)
                        WidgetProviderChildProtection.updateAll(this, new int[]{widgetId});
                    else
                        WidgetProvider.updateAll(this);

                    // Make sure we pass back the original appWidgetId
                    Intent resultValue = new Intent();
                    // Returning RESULT_OK with the same id confirms the placement. Without it the
                    // RESULT_CANCELED from onCreate would stand.
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                }

                if (intentAction.equals(Intent.ACTION_CREATE_SHORTCUT)) {

                    createShortcut(entry);
                }

                // Finishes in both flows, so whichever result was set last is delivered.
                finish();
            }
        }
    }

    /**
     * Builds the launch intent for the shortcut and, where pinning is supported, returns it as the
     * activity result. Without pinning support no result is set here, and the RESULT_CANCELED from
     * onCreate stays.
     */
    private void createShortcut(WidgetEntry entry) {

        Log.d("ConfigureActivity.createShortcut: entry = " + entry);

        Intent shortcutIntent = new Intent();
        // The fixed action plus the box and widget id extras let the launched activity find the
        // stored entry.
        shortcutIntent.setAction("shortcut");
        shortcutIntent.putExtra("boxid", entry.getBoxId());
        shortcutIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Together these start the target in a new task with any existing task cleared.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A few types open their own dialog activity. Everything else goes through
        // ShortcutProvider.
        switch (entry.getType()) {

            case 5:
                shortcutIntent.setClass(context, CallthroughDialog.class);
                break;
            case 14:
                shortcutIntent.setClass(context, DialHelperDialog.class);
                break;
            case 12:
                shortcutIntent.setClass(context, SendFax.class);
                break;
            case 15:
                shortcutIntent.setClass(context, WpsDialog.class);
                break;
            case 3:
                boolean wlanGuestDialog = true;

                String actionId = entry.getActionId();
                if (actionId != null) {
                    List<String> listItems = Arrays.asList(context.getResources().getStringArray(R.array.widgetWlanGuestEntries));
                    // Index 0 of widgetWlanGuestEntries, or a value not in the list, keeps the
                    // guest dialog. Any later index runs directly without it.
                    int index = listItems.indexOf(actionId);
                    if (index > 0)
                        wlanGuestDialog = false;
                }

                // A guest entry marked as shortcut always uses ShortcutProvider, even when the
                // dialog would otherwise be chosen.
                shortcutIntent.setClass(context, wlanGuestDialog && !entry.isShortcut() ? WlanGuestDialogWidget.class : ShortcutProvider.class);
                break;
            case 20:
                shortcutIntent.setClass(context, QrCodeDialog.class);
                break;
            case 26:
                shortcutIntent.setClass(context, ChildProtectionTicketsDialog.class);
                break;
            default:
                shortcutIntent.setClass(this, ShortcutProvider.class);
                break;
        }

        // Runs after the switch and overrides its class: a type 24 entry with no profile or with
        // "[dialog]" opens the device dialog for the stored device id.
        if(entry.getType() == 24 && (Tools.isEmpty(entry.getExtraString()) || "[dialog]".equals(entry.getExtraString()))) {

            shortcutIntent.setClass(context, ChildProtectionDeviceDialog.class);
            shortcutIntent.putExtra("device", entry.getActionId());
        }

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {

            // The description doubles as the shortcut id, so two shortcuts with the same
            // description share one id.
            ShortcutInfoCompat.Builder shortcutInfoBuilder = new ShortcutInfoCompat.Builder(context, entry.getDescription());
            shortcutInfoBuilder.setIntent(shortcutIntent);
            shortcutInfoBuilder.setLongLabel(entry.getDescription());
            shortcutInfoBuilder.setShortLabel(entry.getDescription());
            shortcutInfoBuilder.setIcon(IconCompat.createWithBitmap(shortcutIcon(context, entry)));

            // The icon bitmap is rendered now and embedded in the shortcut info.
            Intent intent = ShortcutManagerCompat.createShortcutResultIntent(context, shortcutInfoBuilder.build());

            // Returning the result intent lets the launcher create the shortcut.
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * The local entry shadows the WidgetEntry field and refers to the tapped row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position counts only visible rows, so it is resolved through visibleEntries()
        // instead of the full adapter.
        ConfigureEntry entry = (ConfigureEntry) adapter.visibleEntries().get(position);

        Log.d("ConfigureActivity.onItemClick: entry = " + entry);

        switch(entry.getId()) {
            case CATEGORY_TYPE:
                // The type is fixed for list-type widgets, so only switch widgets can change it.
                if(getWidgetCategory() == WIDGET_CATEGORY_SWITCH)
                    dialogType();
                break;
            case CATEGORY_BOX:
                dialogBox();
                break;
            case CATEGORY_ACTION:
                dialogAction();
                break;
            case CATEGORY_NEW_MODE:
                dialogSwitchTo();
                break;
            case CATEGORY_TEMPERATURE:
                dialogTemperature();
                break;
            case CATEGORY_ACCESS_PROFILE:
                dialogAccessProfile();
                break;
            case CATEGORY_DIVERSION:
                dialogDiversion();
                break;
            case CATEGORY_SMART_HOME_LIGHT:
                dialogSmartHomeLight();
                break;
            case CATEGORY_SMART_HOME_BLIND:
                dialogSmartHomeBlind();
                break;
            case CATEGORY_VALUE:
                dialogValue();
                break;
            case CATEGORY_STATISTICS:
                dialogStatistics();
                break;
        }
    }

    /**
     * Shows only the values getValuesList allows for the current entry and stores the chosen
     * widgetValues index.
     */
    private void dialogValue() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(entryValue.getName());

        // Computed once and shared with the click lambda, so the clicked position maps to the same
        // index shown.
        List<Integer> values = getValuesList();

        List<String> items = new ArrayList<>();
        for(Integer idx : values)
            items.add(context.getResources().getStringArray(R.array.widgetValues)[idx]);

        String[] itemsArray = Tools.stringListToArray(items);
        // If the stored value is not in the list, indexOf gives -1 and nothing is preselected.
        builder.setSingleChoiceItems(itemsArray, values.indexOf(entry.getValue()), (dialog, which) -> {

            entry.setValue(values.get(which));

            updateSummaries();

            try {
                dialog.dismiss();
            } catch (Exception ex) {
            }
        });

        builder.show();
    }

    /**
     * The statistics choice is stored in switchTo, the same field the switch and diversion rows
     * use.
     */
    private void dialogStatistics() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(entryStatistics.getName());

        // -1 when the current switchTo is not one of the statistics values, so nothing is
        // preselected.
        int checkedItem = arrayIndex(R.array.statisticsEentryValues, entry.getSwitchTo());

        List<String> entryValues = Tools.stringArrayToList(getResources().getStringArray(R.array.statisticsEentryValues));

        builder.setSingleChoiceItems(getResources().getStringArray(R.array.statisticsEntries), checkedItem, (dialog, which) -> {

            entry.setSwitchTo(Integer.parseInt(entryValues.get(which)));

            updateSummaries();

            try {
                dialog.dismiss();
            } catch (Exception ex) {
            }
        });

        builder.show();
    }

    /**
     * Offers the blind actions for the selected device. The fixed-level choice opens BlindDialog
     * and is applied only when that dialog returns.
     */
    private void dialogSmartHomeBlind() {

        SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId()).get(entry.getActionId());

        Log.d("ConfigureActivity.dialogSmartHomeBlind: smartHomeEntry = " + smartHomeEntry);

        if(smartHomeEntry != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(smartHomeEntry.getName());

            String[] entryValues = getResources().getStringArray(R.array.switchBlindEentryValues);
            // Preselects the current switchTo by its string form, which may be absent.
            int checkedItem = Tools.indexOf(String.valueOf(entry.getSwitchTo()), entryValues);
            builder.setSingleChoiceItems(R.array.switchBlindEntries, checkedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int switchTo = Integer.parseInt(entryValues[which]);
                    Log.d("ConfigureActivity.dialogSmartHomeBlind: switchTo = " + switchTo);

                    // -4 does not set switchTo yet. The result callback sets it together with the
                    // level, so cancelling BlindDialog keeps the previous choice.
                    if(switchTo == -4) {

                        Intent intent = new Intent(context, BlindDialog.class);
                        intent.putExtra("boxid", entry.getBoxId());
                        intent.putExtra("id", smartHomeEntry.getId());
                        intent.putExtra("mode", 1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activityResultHelper.launch(intent, result -> {
                            if (result.getResultCode() == RESULT_OK) {
                                if (result.getData() != null) {
                                    int level = result.getData().getIntExtra("level", -1);
                                    entry.setSwitchTo(-4);
                                    entry.setExtraInt(level);
                                    updateSummaries();

                                    Log.d("ConfigureActivity.dialogSmartHomeBlind.onActivityResult: level = " + level);
                                }
                            }
                        });
                    }
                    else
                        entry.setSwitchTo(switchTo);

                    // Refreshes and dismisses immediately. For -4, the later callback calls
                    // updateSummaries again.
                    updateSummaries();

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Offers the light actions for the selected device. The custom choice opens ColorSelectDialog
     * and is applied only when it returns.
     */
    private void dialogSmartHomeLight() {

        SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, entry.getBoxId()).get(entry.getActionId());

        Log.d("ConfigureActivity.dialogSmartHomeLight: smartHomeEntry = " + smartHomeEntry);

        if(smartHomeEntry != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(smartHomeEntry.getName());

            String[] entryValues = getResources().getStringArray(R.array.switchLightEentryValues);
            int checkedItem = Tools.indexOf(String.valueOf(entry.getSwitchTo()), entryValues);
            builder.setSingleChoiceItems(R.array.switchLightEntries, checkedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int switchTo = Integer.parseInt(entryValues[which]);
                    Log.d("ConfigureActivity.dialogSmartHomeLight: switchTo = " + switchTo);

                    if(switchTo == -4) {

                        Intent intent = new Intent(context, ColorSelectDialog.class);
                        intent.putExtra("boxid", entry.getBoxId());
                        intent.putExtra("id", smartHomeEntry.getId());
                        intent.putExtra("mode", 1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activityResultHelper.launch(intent, result -> {
                            if (result.getResultCode() == RESULT_OK) {
                                if (result.getData() != null) {
                                    int level = result.getData().getIntExtra("level", -1);
                                    int color = result.getData().getIntExtra("color", -1);
                                    int colorTemperature = result.getData().getIntExtra("colorTemperature", -1);
                                    entry.setSwitchTo(-4);
                                    // Stored as "level,color,colorTemperature", with -1 for any
                                    // missing part. For example, level 80 with no color and 2700
                                    // gives "80,-1,2700".
                                    entry.setExtraString(level + "," + color + "," + colorTemperature);
                                    updateSummaries();

                                    Log.d("ConfigureActivity.dialogSmartHomeLight.onActivityResult: level = " + level + ", color = " + color + ", colorTemperature = " + colorTemperature);
                                }
                            }
                        });
                    }
                    else
                        entry.setSwitchTo(switchTo);

                    updateSummaries();

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Dialog for a diversion's action with an extra target field. The list is built from the
     * diversion's option arrays, with toggle put first and change target added last, and OK stores
     * the choice only when it is valid.
     */
    private void dialogDiversion() {

        Log.d("ConfigureActivity.dialogDiversion: entry = " + entry);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.action);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.widget_diversion, null);
        builder.setView(view);

        ListViewExt listView = view.findViewById(R.id.listView);
        listView.setWrapContent(true);

        // The diversion is looked up by the stored action id and may be null.
        DiversionEntry diversionEntry = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), entry.getBoxId()).get(entry.getActionId());

        int entriesResId;
        int entryValuesResId;

        // A null or Rub diversion falls through to the Rub option arrays.
        if(diversionEntry instanceof DiversionFonEntry) {
            entriesResId = R.array.optionFonEntries;
            entryValuesResId = R.array.optionFonEentryValues;
        }
        else if(diversionEntry instanceof DiversionMsnEntry) {
            entriesResId = R.array.optionMsnEntries;
            entryValuesResId = R.array.optionMsnEntryValues;
        }
        else {
            entriesResId = R.array.optionRubEntries;
            entryValuesResId = R.array.optionRubEntryValues;
        }

        // -1 toggles the diversion, -2 changes its target
        String[] entries = Tools.arrayAdd(Tools.arrayPrepend(getResources().getStringArray(entriesResId), getString(R.string.switchToggle)), getString(R.string.diversionChangeTarget));
        // Values and labels keep the same order: "-1" for toggle, then the class's own values,
        // then "-2" for change target.
        String[] finalEntryValues = Tools.arrayAdd(Tools.arrayPrepend(getResources().getStringArray(entryValuesResId), String.valueOf(-1)), String.valueOf(-2));

        // A switchTo not among the values falls back to position 0, the toggle entry.
        int checkedItem = Tools.indexOf(String.valueOf(entry.getSwitchTo()), finalEntryValues);
        if(checkedItem < 0)
            checkedItem = 0;

        EditText editTextTarget = view.findViewById(R.id.editTextTarget);
        // The target field is editable only while "change target" is selected. The item listener
        // keeps this in step with later clicks.
        editTextTarget.setEnabled(String.valueOf(-2).equals(finalEntryValues[checkedItem]));
        editTextTarget.setText(entry.getExtraString());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // The ListView holds the selection itself, since the dialog buttons have no list of their
        // own.
        listView.setItemChecked(checkedItem, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int which, long id) {

                editTextTarget.setEnabled(String.valueOf(-2).equals(finalEntryValues[which]));
            }
        });

        // Null listeners are placed here and the positive handler is replaced after show, so OK
        // can keep the dialog open.
        builder.setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.show();
        // A listener set on the shown dialog's button replaces the default one that would close
        // it, so an empty target can keep the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {

                int switchTo = Integer.parseInt(finalEntryValues[listView.getCheckedItemPosition()]);
                // Change target with an empty field only moves focus to the field, and nothing is
                // saved.
                if(switchTo == -2 && Tools.isEmpty(editTextTarget.getText()))
                    editTextTarget.requestFocus();
                else {

                    entry.setSwitchTo(switchTo);
                    // The field's text is stored for every choice, not only for change target.
                    entry.setExtraString(editTextTarget.getText().toString());

                    updateSummaries();

                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Lists the device's access profiles plus a show-dialog item, and on older firmware an extend
     * item, then stores the chosen key in the extra string. It does nothing when no device matches
     * the action id or name.
     */
    private void dialogAccessProfile() {

        ChildProtectionEntry childProtectionEntry = ChildProtectionEntry.findByDeviceIdOrTitle(context, entry.getBoxId(), entry.getActionId(), entry.getActionName());

        Log.d("ConfigureActivity.dialogAccessProfile: childProtectionEntry = " + childProtectionEntry);

        if(childProtectionEntry != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(childProtectionEntry.getTitle());

            Map<String, String> profilesMap = childProtectionEntry.getProfiles();
            // Keys and names are taken from the same map and paired by position.
            String[] profileKeys = Tools.stringListToArray(new ArrayList<>(profilesMap.keySet()));
            String[] profileNames = Tools.stringListToArray(new ArrayList<>(profilesMap.values()));

            // When the box does not meet the required sub-version, "[extend]" is put before the
            // profiles.
            if(!BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "07.19")) {

                profileKeys = Tools.arrayPrepend(profileKeys, "[extend]");
                profileNames = Tools.arrayPrepend(profileNames, getString(R.string.extend));
            }

            // "[dialog]" always becomes the first item. With one profile "p1" and the extend item,
            // the keys are ["[dialog]", "[extend]", "p1"].
            final String[] profileKeysFinal = Tools.arrayPrepend(profileKeys, "[dialog]");
            final String[] profileNamesFinal = Tools.arrayPrepend(profileNames, getString(R.string.showDialog));

            // An empty or unknown extra string is not found and selects position 0, show dialog.
            int selectedIdx = Tools.indexOf(entry.getExtraString(), profileKeysFinal);

            builder.setSingleChoiceItems(profileNamesFinal, selectedIdx < 0 ? 0 : selectedIdx, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Log.d("ConfigureActivity.dialogAccessProfile: key = " + profileKeysFinal[which] + ", value = " + profileNamesFinal[which]);

                    // The stored key is what updateSummaries and createShortcut test for
                    // "[extend]" and "[dialog]".
                    entry.setExtraString(profileKeysFinal[which]);

                    updateSummaries();

                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }
}
