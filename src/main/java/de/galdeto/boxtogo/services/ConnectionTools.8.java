package de.galdeto.boxtogo.services;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.netmonitor.NetMonitorArray;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderNetMonitor;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

public class ConnectionTools {

    /**
     * Shared by all instances and threads, and every method here uses it, so it must be set before
     * any of them runs.
     */
    private static Context context;

    private void setSmartHomeBlind (final int boxId, final long id, final int widgetId, final String tag, final String target, final int levelPercentage, final int connectionId) {
        Log.d("ConnectionTools.setSmartHomeBlind: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId + ", tag = " + tag + ", target = " + target + ", levelPercentage = " + levelPercentage + ", connectionId = " + connectionId);

        final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
        Log.d("ConnectionTools.setSmartHomeBlind: smartHomeEntry = " + smartHomeEntry);
        
        // The network calls run on their own thread. Results reach the user only through toasts,
        // broadcasts and widget updates.
        new Thread () {
            public void run () {
                // Working copy of the target, since the captured parameter is final and may be
                // replaced by the toggle result.
                String target2 = target;
                if (widgetId >= 0) {
                    WidgetProviderSmartHome.startRefreshAnimation(context);
                    WidgetProvider.startProgress(context, widgetId);
                }
                
                startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                startRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                
                try {
                    Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);
                    // Encodes the AIN so it can be placed in the query string.
                    String ainUrl = URLEncoder.encode(smartHomeEntry.getAin());
                    
                    String result;
                    String newTarget = null;
                    if (Tools.isNotEmpty(target)) {
                        // The reply history is stored as a comma-separated string of at most two
                        // entries; a null value gives an empty list.
                        List<String> lastResultList = Tools.explode(Tools.unNull(smartHomeEntry.getLastResults()), ",");
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResultList = " + lastResultList);
                        
                        String lastResult = null;
                        if (lastResultList.size() > 0) {
                            lastResult = lastResultList.get(lastResultList.size() - 1);
                        }
                        String secondTolastResult = null;
                        if (lastResultList.size() > 1) {
                            secondTolastResult = lastResultList.get(lastResultList.size() - 2);
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResult = " + lastResult);
                        Log.d("ConnectionTools.setSmartHomeBlind: secondTolastResult = " + secondTolastResult);
                        
                        if ("open_close_stop".equals(target)) {
                            // mal gucken, ob wir den aktuellen Stand kennen
                            String webpage = connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getdevicelistinfos", "UTF-8");
                            // Reads the current position live from the box instead of from the
                            // stored entry.
                            SmartHomeArray smartHomeArray = new SmartHomeArray(boxId, webpage);
                            SmartHomeEntry currentSmartHomeEntry = smartHomeArray.findByAin(smartHomeEntry.getAin());
                            Log.d("ConnectionTools.setSmartHomeBlind: currentSmartHomeEntry = " + currentSmartHomeEntry);
                            if (currentSmartHomeEntry != null) {
                                int currentLevelPercentage = currentSmartHomeEntry.getLevelPercentage();
                                Log.d("ConnectionTools.setSmartHomeBlind: currentLevelPercentage = " + currentLevelPercentage);
                                // Toggle rule. At 0 percent (open) it closes and at 100 percent
                                // (closed) it opens. In between, a moving blind (last reply open
                                // or close) is stopped. A stopped blind resumes the direction it
                                // had before the stop, and with no usable history it closes.
                                if (currentLevelPercentage == 0) {
                                    target2 = "close";
                                } else if (currentLevelPercentage == 100) {
                                    target2 = "open";
                                } else {
                                    if ("open".equals(lastResult) || "close".equals(lastResult)) {
                                        target2 = "stop";
                                    } else if ("stop".equals(lastResult) && "close".equals(secondTolastResult)) {
                                        target2 = "close";
                                    } else if ("stop".equals(lastResult) && "open".equals(secondTolastResult)) {
                                        target2 = "open";
                                    } else {
                                        target2 = "close";
                                    }
                                }
                                Log.d("ConnectionTools.setSmartHomeBlind.BLIND_TARGET_OPEN_CLOSE_STOP: target = " + target2);
                            } else {
                                target2 = target;
                            }
                        }
    
                        result = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ainUrl + "&switchcmd=setblind&target=" + target2);
                        Log.d("ConnectionTools.setSmartHomeBlind: result = \"" + result + "\"");
                        
                        if (Tools.isNotEmpty(result)) {
                            newTarget = result.trim();
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: newTarget = \"" + newTarget + "\"");
    
                        if (Tools.isNotEmpty(newTarget)) {
                            lastResultList.add(newTarget);
                            // Only the last two replies are kept, because the toggle reads just
                            // the last and second to last. For example, "open,stop" plus "close"
                            // becomes "stop,close".
                            while (lastResultList.size() > 2) {
                                lastResultList.remove(0);
                            }
                            smartHomeEntry.setLastResults(Tools.implode(lastResultList, ","));
                        }
                        Log.d("ConnectionTools.setSmartHomeBlind: lastResultList = " + lastResultList);
                        
                        if ("close".equals(newTarget) || "open".equals(newTarget)) {
                            // A close reply is stored as level 255 and 100 percent, an open reply
                            // as level 0 and 0 percent. So 100 percent here means fully closed,
                            // which the toggle below relies on.
                            smartHomeEntry.setLevel("close".equals(newTarget) ? 0xff : 0);
                            smartHomeEntry.setLevelPercentage("close".equals(newTarget) ? 100 : 0);
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            
                            toast(context.getString("close".equals(newTarget) ? R.string.blindWillClosed : R.string.blindWillOpened, smartHomeEntry.getName()));
                        } else if ("stop".equals(newTarget)) {
                            MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                            toast(context.getString(R.string.blindWillStopped, smartHomeEntry.getName()));
                        } else {
                            // Any reply other than open, close or stop counts as failure. The
                            // reply history was already set on the entry in memory, but it is not
                            // written to the database on this path.
                            throw new Exception(context.getString(R.string.errorSmarthomeBlind, smartHomeEntry.getName()));
                        }
                        
                        updateWearSmartHome(connectionId, smartHomeEntry);
                    }
                    // -1 means no level was requested. A target and a level can both be handled in
                    // one call, target first.
                    if (levelPercentage != -1) {
                        // Maps the percentage onto the box's 0 to 255 level range, rounded. For
                        // example, 50 gives 127.5, which rounds to 128; 100 gives 255 and 0 gives
                        // 0.
                        int level = Math.round(((float) levelPercentage / 100.0f) * 255.0f);
                        
                        Log.d("ConnectionTools.setSmartHomeBlind: level = " + level);
                        
                        result = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ainUrl + "&switchcmd=setlevel&level=" + level);
                        Log.d("ConnectionTools.setSmartHomeBlind: result = \"" + result + "\"");
                        // A reply that is not a plain number yields -1 and is treated as failure.
                        // On success the requested percentage is stored, not one derived from the
                        // returned level.
                        int newLevel = Tools.matchInt(result, "\\s*(\\d+)\\s*", -1);
 
                        Log.d("ConnectionTools.setSmartHomeBlind: newLevel = \"" + newLevel + "\"");
    
                        if (newLevel == -1) {
                            throw new Exception(context.getString(R.string.errorSmarthomeLevel));
                        }
                        
                        smartHomeEntry.setLevel(newLevel);
                        smartHomeEntry.setLevelPercentage(levelPercentage);
                        MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);
                        
                        toast(context.getString(R.string.blindLevelChanged, smartHomeEntry.getName(), levelPercentage));
                        
                        updateWearSmartHome(connectionId, smartHomeEntry);
                    }
                } catch (Exception e) {
                    Log.w ("ConnectionTools.setSmartHomeBlind", e);
                    // widgetId 0 reports the error by broadcast to the dialog and the watch; any
                    // other id shows a toast.
                    if (widgetId == 0) {
                        sendErrorMessage("de.galdeto.boxtogo.BlindDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeBlind");
                        sendErrorMessageWear(connectionId, e);
                    } else {
                        toast(e);
                    }
                }
                
                // Runs after success and after any caught failure, so the job is always released.
                finishJob(tag);
                
                // Groups, members and stops are reloaded from the box, because a stop leaves the
                // position unknown locally. Otherwise the entry was already updated above, so the
                // views are only redrawn.
                if (smartHomeEntry.isGroup() || isMember(smartHomeEntry) || "stop".equals(target2)) {
                    refreshSmartHome(boxId, id, widgetId);
                } else {
                    stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
                    stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");
                    WidgetProviderSmartHome.stopRefreshAnimation(context);
                    WidgetProvider.stopProgress(context, widgetId);
                    WidgetProvider.updateAll (context, 13);
                    WidgetProviderSmartHome.updateAll(context);
                    updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");
                }
            }
        }.start();
    }
    
    private void refreshNetMonitor (final int boxId, final int widgetId, final String tag, final boolean manual) {
        Log.d("ConnectionTools.refreshNetMonitor: boxId = " + boxId + ", widgetId = " + widgetId + ", tag = " + tag + ", manual = " + manual);
        
        new Thread () {
            public void run () {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.netMonitor);
                    
                    String webpage = connection.readNetMonitor();
                    
                    NetMonitorArray netMonitorArray = new NetMonitorArray (context, boxId, webpage);
                    Log.d("ConnectionTools.refreshNetMonitor: netMonitorArray = " + netMonitorArray);
                    Log.d("ConnectionTools.refreshNetMonitor: ip4 = " + netMonitorArray.getIpv4Address());
                    Log.d("ConnectionTools.refreshNetMonitor: ip4time = " + netMonitorArray.getIpv4Time());
                    Log.d("ConnectionTools.refreshNetMonitor: ip6 = " + netMonitorArray.getIpv6Address());
                    Log.d("ConnectionTools.refreshNetMonitor: ip6time = " + netMonitorArray.getIpv6Time());
                    Log.d("ConnectionTools.refreshNetMonitor: dsl down = " + netMonitorArray.getDslDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: dsl up = " + netMonitorArray.getDslUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: cable down = " + netMonitorArray.getCableDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: cable up = " + netMonitorArray.getCableUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: lte down = " + netMonitorArray.getLteDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: lte up = " + netMonitorArray.getLteUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: wan down = " + netMonitorArray.getWanDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: wan up = " + netMonitorArray.getWanUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: ata down = " + netMonitorArray.getAtaDownload());
                    Log.d("ConnectionTools.refreshNetMonitor: ata up = " + netMonitorArray.getAtaUpload());
                    Log.d("ConnectionTools.refreshNetMonitor: onlinez\u00e4hler = " + netMonitorArray.getStatisticsValue(4, 3));
                    
                    // The stored state must be read before updateNetMonitor below overwrites it.
                    // Only non-manual refreshes compare old and new values for event notification.
                    if (!manual) {
                        NetMonitorArray oldNetMonitorArray = MiscDatabase.getInstance().queryNetMonitor(context.getContentResolver(), boxId);
                        eventNotifierNetMonitor(boxId, oldNetMonitorArray, netMonitorArray);
                    }

                    MiscDatabase.getInstance().updateNetMonitor(context, boxId, netMonitorArray);
                    // Records when the net monitor was last refreshed successfully, in
                    // milliseconds.
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshnetmonitor", Calendar.getInstance().getTimeInMillis());
                    
                    updateView ("de.galdeto.boxtogo.NetMonitor.UPDATE");
                    
                    if (widgetId != 0) {
                        boolean netMonitorAutoRefresh = Settings.getPreference(context, boxId, "netMonitorAutoRefresh", false);
                        
                        long netMonitorAutoRefreshStart = Settings.getPreference(context, boxId, "netMonitorAutoRefreshStart", 0L);
                        
                        // auto refresh stops after five minutes
                        if (System.currentTimeMillis() - netMonitorAutoRefreshStart > 300000L && netMonitorAutoRefresh) {
                            toast(context.getString(R.string.autoRefreshTimedOut, Long.valueOf(5L)));
                            WidgetProviderNetMonitor.switchAutoRefresh(context, boxId, widgetId, false);
                            WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        } else if (netMonitorAutoRefresh) {
                            // Each automatic round starts the next refresh on a new thread. This
                            // repeats until auto refresh is turned off or five minutes (300000 ms)
                            // have passed since its start.
                            refreshNetMonitor(boxId, widgetId, tag, false);
                        } else {
                            WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        }
                    }
                    
                    int [] widgetIds = MiscDatabase.getInstance().widgetIds(context.getContentResolver(), 21);
                    if (widgetIds != null && widgetIds.length > 0) {
                        WidgetProviderNetMonitor.updateListView(context, widgetIds);
                    }
                    
                } catch (Exception e) {
                    Log.w("ConnectionTools.refreshNetMonitor", e);
                    if (widgetId == 0) {
                        sendErrorMessage("de.galdeto.boxtogo.NetMonitor.UPDATE", boxId, e, "ConnectionTools.refreshNetMonitor");
                    } else {
                        // For a widget, a failure also turns auto refresh off, so a failing box is
                        // not polled again.
                        toast(e);
                        WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
                        WidgetProviderNetMonitor.switchAutoRefresh(context, boxId, widgetId, false);
                    }
                }
                
                // Reached after success and after failure alike.
                stopRefreshAnimation ("de.galdeto.boxtogo.NetMonitor.UPDATE");
                finishJob(tag);
            }
        }.start();
    }
    
    /**
     * Downloads messages and faxes for entries that have a remote path, and returns the same array
     * with local paths filled in. A failure ends the loop; entries finished before it keep their
     * updates.
     */
    private CallsListArray loadMessages(int boxId, CallsListArray entries, boolean calledFromService) {
        Log.d("ConnectionTools.loadMessages: entries.size = " + entries.size());

        try {
            Connection connection = Connection.connectionHelper(context, boxId, "ConnectionService.loadMessages");
            
            for (CallsListEntry entry: entries) {
                Log.d("ConnectionTools.loadMessages: entry = " + entry);
                
                if (Tools.isNotEmpty(entry.getPath())) {
                    String localPath = connection.loadMessageOrFax(entry);
                    if (Tools.isNotEmpty(localPath)) {
                        // The database copy is loaded by line and updated alongside the passed
                        // entry, so both the caller's array and the stored row get the local path
                        // and length.
                        CallsListEntry _entry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), boxId, entry.getLine());
                        _entry.setLocalPath(localPath);
                        entry.setLocalPath(localPath);
                        // type 5: answering machine message, otherwise fax
                        if (entry.getType() == 5) {
                            long mediaLength = Tools.mediaLength(localPath);
                            // Converts milliseconds to whole seconds, truncated, for example 65432
                            // ms gives 65. Zero or negative values are passed through unchanged.
                            _entry.setMediaLength(mediaLength > 0L ? (int)(mediaLength / 1000L) : (int)mediaLength);
                            entry.setMediaLength( mediaLength > 0L ? (int)(mediaLength / 1000L) : (int)mediaLength);
                        } else {
                            // For faxes the media length field holds the PDF page count.
                            int mediaLength = Tools.pdfPageCount(new File(localPath));
                            _entry.setMediaLength(mediaLength);
                            entry.setMediaLength(mediaLength);
                        }
                        CallsListDatabase.getInstance().update(context.getContentResolver(), _entry);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ConnectionTools.loadMessages", e);
            // The error is broadcast only for a single-entry request from the service; otherwise
            // it is only logged.
            if (calledFromService && entries.size() == 1) {
                context.sendBroadcast(
                    new Intent("de.galdeto.boxtogo.CallsList.UPDATE")
                    .putExtra("action", "error")
                    .putExtra("boxid", entries.get(0).getBoxId())              
                    .putExtra("errormessage", e.getMessage())
                    .putExtra("errorId", "ConnectionTools.loadMessages")
                    .putExtra("stacktrace", Tools.stackTraceToString(e))
                );
            }
        }
        
        return entries;
    }
    
}
