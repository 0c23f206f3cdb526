package de.galdeto.boxtogo.services;
import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.smarthome.SmartHome;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ConnectionTools {

    private static Context					context;

    /**
     * Returns the first stored entry whose member list contains this entry's id as a string, or
     * null if there is none.
     */
    private SmartHomeEntry getSmartHomeGroup(SmartHomeEntry member) {
    	Log.d("MiscDatabase.getSmartHomeGroup: entry = " + member);
    	for (SmartHomeEntry smartHomeEntry : MiscDatabase.getInstance().querySmartHome(context, member.getBoxId())) {
    		List<String> members = smartHomeEntry.getMembers();
    		if (members != null && members.contains(String.valueOf(member.getId()))) {
    			return smartHomeEntry;
    		}
    	}
    	return null;
    }

    private boolean isMember(SmartHomeEntry member) {
    	return getSmartHomeGroup(member) != null;
    }

	/* id == -1 -> refresh all */
    private void refreshSmartHome(final int boxId, final long id, final int widgetId, final String messageApiTag, final boolean manual, final int connectionId) {
    	// Any negative id leaves smartHomeEntry null, which every branch below treats as a full
    	// refresh.
    	final SmartHomeEntry smartHomeEntry = id >=  0L ? MiscDatabase.getInstance().querySmartHome(context, boxId, id) : null;
        Log.d("ConnectionTools.refreshSmartHome: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId + ", smartHomeEntry = " + smartHomeEntry + ", connectionId = " + connectionId);
        Log.d("ConnectionTools.refreshSmartHome: boxInfo = " + BoxInfo.toString(context, boxId));
        // Without smart home support no thread is started, but the job is still finished so the
        // caller is not left waiting.
        if (!BoxSupport.isSmartHomeSupported(context, boxId)) {
            finishJob(messageApiTag);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                SmartHomeArray smartHomeArray = null;
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.smartHomeTitle);

                    // From 06.10/28144 on, the full device list is fetched even when only one id
                    // was requested; smartHomeEntry is ignored on this path.
                    if (BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144")) {
                        String page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getdevicelistinfos", "UTF-8");
                        smartHomeArray = new SmartHomeArray(boxId, page);
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=gettemplatelistinfos", "UTF-8");
                            // The template parser is given the device list built so far; only a
                            // non-empty result is appended.
                            SmartHomeArray smartHomeArrayTmp = SmartHome.parseTemplateListInfos(boxId, page, smartHomeArray);
                            if (!smartHomeArrayTmp.isEmpty()) {
                                smartHomeArray.addAll(smartHomeArrayTmp);
                            }
                        }
                        if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=gettriggerlistinfos", "UTF-8");
                            SmartHomeArray smartHomeArrayTmp = SmartHome.parseTriggerListInfos(boxId, page);
                            if (!smartHomeArrayTmp.isEmpty()) {
                                smartHomeArray.addAll(smartHomeArrayTmp);
                            }
                        }
                    }
                    else {
                        String page = null;
                        if (BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId)) {
                            /* get Switches */
                            if (smartHomeEntry == null) {
                                page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getswitchlist");
                                smartHomeArray = new SmartHomeArray(boxId, page);
                            }
                            else {
                                smartHomeArray = new SmartHomeArray();
                                smartHomeArray.add(smartHomeEntry);
                            }
                        }
                        else {
                            page = connection.getWithSidToString("/net/home_auto_overview.lua", "");
                            smartHomeArray = SmartHome.parseWebsite(boxId, page);
                        }
                    }
                    Log.d("SmartHome.refresh: array = " + smartHomeArray);
                    if (BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId)) {
                        // Per-device queries run only below 06.10/28144 on the new interface;
                        // newer firmware gets everything from getdevicelistinfos above.
                        if (!BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144") && !smartHomeArray.isEmpty()) {
                            for (int i = 0; i < smartHomeArray.size(); i++) {
                                SmartHomeEntry entry = smartHomeArray.get(i);
                                // The ain is URL-encoded because it is placed into the query
                                // string.
                                String ain = URLEncoder.encode(entry.getAin());
                                String page = null;

                                if (BoxInfo.hasMinSubVersion(context, boxId, "05.55", "26045")) {
                                    page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchstate");
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchstate: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                        // Any non-empty answer marks the entry as a switch, even
                                        // when the state itself is not numeric.
                                        entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_SWITCH);
                                        if (Tools.isNumeric(page)) {
                                            // "1" means on; every other numeric answer is stored
                                            // as off.
                                            entry.setState("1".equals(page) ? 1 : 0);
                                        }
                                    }

                                    // Name and presence are only fetched on a full refresh; a
                                    // single-entry refresh keeps the stored values.
                                    if (smartHomeEntry == null) {
                                        /* name der Schalter holen */
                                        page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchname");
                                        Log.d("ConnectionTools.refreshSmartHome.getswitchname: name = " + page);
                                        if (Tools.isNotEmpty(page)) {
                                            page = page.trim();
                                            entry.setName(page);
                                        }

                                        /* Prüfen ob Schalter erreichbar ist */
                                        page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchpresent");
                                        Log.d("ConnectionTools.refreshSmartHome.getswitchpresent: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                        if (Tools.isNotEmpty(page)) {
                                            page = page.trim();
                                            if (Tools.isNumeric(page)) {
                                                entry.setPresent("1".equals(page));
                                            }
                                        }
                                    }
                                }

                                if (smartHomeEntry == null) {
                                    /* Stromdaten */
                                	page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchpower");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                    }
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchpower: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNumeric(page)) {
                                        // If Tools.isNumeric accepts a value outside int range,
                                        // parseInt throws and the catch below ends the whole
                                        // refresh.
                                        int power = Integer.parseInt(page);
                                        entry.setPower(power);
                                        // A reading of 0 leaves the power meter bit unset, so a
                                        // meter that currently draws nothing is not marked as one
                                        // by this value.
                                        if (power > 0) {
                                            entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_POWER_METER);
                                        }
                                    }

                                    /* Energie Daten */
                                    page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=getswitchenergy");
                                    if (Tools.isNotEmpty(page)) {
                                        page = page.trim();
                                    }
                                    Log.d("ConnectionTools.refreshSmartHome.getswitchenergy: name = " + entry.getName() + ", ain = " + ain + ", page = " + page + "_");
                                    if (Tools.isNumeric(page)) {
                                        int energy = Integer.parseInt(page);
                                        entry.setEnergy(energy);
                                        if (energy > 0) {
                                            entry.setFunctionBitmask(entry.getFunctionBitmask() | SmartHomeEntry.FUNCTION_BITMASK_POWER_METER);
                                        }
                                    }
                                }
                                Log.d("ConnectionTools.refreshSmartHome: entry = " + entry);
                                if (smartHomeEntry != null) {
                                    MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), entry);
                                }
                            }
                        }
                    }
                    if (smartHomeEntry == null || !BoxSupport.isNewSmartHomeInterfaceSupported(context, boxId) || BoxInfo.hasMinSubVersion(context, boxId, "06.10", "28144")) {
                    	/* a single entry on the older interface was already stored above; otherwise replace the stored list. */
                        SmartHomeArray smartHomeArrayOld = MiscDatabase.getInstance().querySmartHome(context, boxId, 0);
                        MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), boxId, smartHomeArray);
                        if (!manual) {
                        	eventNotifierSmartHome(boxId, smartHomeArrayOld, smartHomeArray);
                        }
                        updateWearSmartHome(connectionId, smartHomeArray);
                    }
                    // The refresh time is only written when no exception occurred above.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshsmarthome", Calendar.getInstance().getTimeInMillis());
                    updateView("de.galdeto.boxtogo.Smarthome.UPDATE", boxId);
                }
                catch (Exception ex) {
                    Log.w("ConnectionTools.refreshSmartHome", ex);
                    // A non-zero widgetId means the call came from a widget, which gets a toast;
                    // otherwise the error is broadcast to the view and sent to the wearable.
                    if (widgetId != 0) {
                        toast(ex);
                    }
                    else {
                        sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, ex, "ConnectionTools.refreshSmartHome");
                        sendErrorMessageWear(connectionId, ex);
                    }
                }
                // These calls run after both the success path and a caught exception, so the
                // animations always stop and the job tag is always finished.
                WidgetProviderSmartHome.stopRefreshAnimation(context);
                stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                WidgetProvider.stopProgress(context, widgetId);
                WidgetProvider.updateAll(context, 13);
                WidgetProviderSmartHome.updateAll(context);
                updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");
                finishJob(messageApiTag);
            }
        }.start();
    }

    private void setSmartHomeSwitch(final int boxId, final long id, final int switchCmd_, final int widgetId, final String messageApiTag, final int connectionId) {
        Log.d("ConnectionTools.setSmartHomeSwitch: boxId = " + boxId + ", id = " + id + ", switchCmd_ = " + switchCmd_ + ", widgetId = " + widgetId + ", tag = " + messageApiTag + ", connectionId = " + connectionId);
    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
        Log.d("ConnectionTools.setSmartHomeSwitch: widgetEntry = " + widgetEntry);
        // The entry is looked up before the thread starts; an unknown id only finishes the job.
        final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
        Log.d("ConnectionTools.setSmartHomeSwitch: smartHomeEntry = " + smartHomeEntry);
        if (smartHomeEntry == null) {
            finishJob(messageApiTag);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                boolean update = true;
                try {
                    int switchCmd = switchCmd_;
                    // -1 toggles the stored state: 0 becomes 1, and any other state becomes 0.
                    if (switchCmd == -1) {
                        switchCmd = smartHomeEntry.getState() == 0 ? 1 : 0;
                    }
                    if (widgetEntry != null) {
                    	// A widget's fixed target of 1 or 0 overrides the command, even an
                    	// explicit one; other values keep it.
                    	switch (widgetEntry.getSwitchTo()) {
                    	case 1: switchCmd = 1; break;
                    	case 0: switchCmd = 0; break;
                    	}
                    }
                    Log.d("ConnectionTools.setSmartHomeSwitch: switchCmd = " + switchCmd);

                    startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                    startRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                    WidgetProviderSmartHome.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);
                    Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);
                    if (BoxSupport.isNewSmartHomeInterfaceSupported(context, smartHomeEntry.getBoxId())) {
                        String ain = URLEncoder.encode(smartHomeEntry.getAin());
                        boolean trigger = smartHomeEntry.isTrigger();
                        String page = null;
                        if (trigger) {
                        	page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=settriggeractive&active=" + switchCmd);
                        	Log.d("ConnectionTools.setSmartHomeSwitch.trigger: page = \"" + page + "\"");
                       		int id = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch.trigger: trigger = " + id);
                            // The confirmation toast is shown only when the box answers with this
                            // entry's id.
                            if (id == smartHomeEntry.getId()) {
                                toast(context.getString(smartHomeEntry.isScenario() ? R.string.scenarioExecuted : R.string.templateExecuted, smartHomeEntry.getName()));
                            }
                            updateWearSmartHome(connectionId, smartHomeEntry);
                    	}
                    	else if (smartHomeEntry.isTemplate()) {
                    		page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=applytemplate");
                    		Log.d("ConnectionTools.setSmartHomeSwitch.template: page = \"" + page + "\"");
                       		int templateId = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch.template: templateId = " + templateId);
                            if (templateId == smartHomeEntry.getId()) {
                                toast(context.getString(smartHomeEntry.isScenario() ? R.string.scenarioExecuted : R.string.templateExecuted, smartHomeEntry.getName()));
                            }
                            updateWearSmartHome(connectionId, smartHomeEntry);
                    	}
                    	else {
                            page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + (switchCmd == 1 ? "setswitchon" : "setswitchoff"));
                            Log.d("ConnectionTools.setSmartHomeSwitch: page = \"" + page + "\"");
                       		int newState = Tools.matchInt(page, "\\s*([0|1])\\s*", -1);
                       		Log.d("ConnectionTools.setSmartHomeSwitch: newState = " + newState);
                            // The parsed state, -1 included, is stored and sent to the wearable
                            // before the check below throws for -1.
                            smartHomeEntry.setState(newState);
                            updateWearSmartHome(connectionId, smartHomeEntry);
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            if (newState == -1) {
                            	throw new Exception(context.getString(R.string.errorSmarthomeSwitch));
                            }
                            else if (widgetId != 0) {
                                toast(newState == 1 ? context.getString(R.string.switchedOn, smartHomeEntry.getName()) : context.getString(R.string.switchedOff, smartHomeEntry.getName()));
                            }
                    		/* If smartHomeEntry belongs to a group then refresh all members of this group. */
                            update = smartHomeEntry.isGroup() || isMember(smartHomeEntry);
                        }
                    }
                    else {
                        // The older interface switches by the stored numeric id with a form post
                        // instead of the ain.
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("command", "SwitchOnOff");
                        parameters.put("id", String.valueOf(smartHomeEntry.getId()));
                        parameters.put("value_to_set", String.valueOf(switchCmd));
                        parameters.put("xhr", "1");
                        connection.postWithSidToString("/net/home_auto_query.lua", parameters);
                    	update = true;
                    }
                }
                catch (Exception ex) {
                    Log.w("ConnectionTools.setSmartHomeSwitch", ex);
                    if (widgetId != 0) {
                        toast(ex);
                    }
                    else {
                        sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, ex, "ConnectionTools.setSmartHomeSwitch");
                        sendErrorMessageWear(connectionId, ex);
                    }
                	// No refresh follows a failed switch.
                	update = false;
                }
                stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                WidgetProviderSmartHome.stopRefreshAnimation(context);
                WidgetProvider.stopProgress(context, widgetId);
                WidgetProvider.updateAll(context, 13);
                WidgetProviderSmartHome.updateAll(context);
                updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
                finishJob(messageApiTag);
                // The refresh runs after this job's tag has been finished, as a separate job on
                // its own thread.
                if (update) {
                	refreshSmartHome(boxId, id, widgetId);
                }
            }
        }.start();
    }

}
