package de.galdeto.boxtogo.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfileDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionAllowedIpAddressesDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionFilterListDialog;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wakeonlan.WakeOnLan;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProgress;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs child protection jobs for a box, each on its own worker thread through the shared static
 * context. In every job, cleanup runs after the catch block, so it happens on success and on any
 * Exception: it stops the animations and progress, then calls finishJob(tag).
 */
public class ConnectionTools {
    
    private static Context context;

    /**
     * Redeems a ticket for the device stored under deviceId. The device is matched to its
     * wake-on-lan entry by title. The first ticket of the first type 0 entry is redeemed, and the
     * child protection data is then reloaded.
     */
    private void childProtectionTicket(final int boxId, final String tag, final int appWidgetId, final String deviceId) {
	Log.d("ConnectionTools.childProtectionTicket: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", deviceId = " + deviceId);
	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);	    
		    WidgetProviderChildProtection.startRefreshAnimation(context);	    
		    WidgetProvider.startProgress(context, appWidgetId);

		    final ChildProtectionEntry childProtectionEntry = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, deviceId);
		    Log.d("ConnectionTools.childProtectionTicket: childProtectionEntry = " + childProtectionEntry);
		    
		    if (childProtectionEntry == null) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.deviceNotFound", context.getString(R.string.deviceNotFound));
		    }
		    
		    final String name = childProtectionEntry.getTitle();
		    
	    	    // The stored wake-on-lan list is tried first. The box's home network is read only
	    	    // when no entry has this name, and that fresh list is stored before searching it
	    	    // again.
	    	    WakeOnLanEntry wakeOnLanEntry = MiscDatabase.getInstance().queryWakeOnLan(context, boxId, null).findByName(name);
	    	    Log.d("ConnectionTools.childProtectionTicket: wakeOnLanEntry = " + wakeOnLanEntry);
	    	    
	    	    if (wakeOnLanEntry == null) {
	    		final WakeOnLanArray array = WakeOnLan.parse(context, boxId, connection.readHomenet());
	    		MiscDatabase.getInstance().updateWakeOnLan(context.getContentResolver(), boxId, array);
	    		
	    		wakeOnLanEntry = array.findByName(name);
	    		Log.d("ConnectionTools.childProtectionTicket: wakeOnLanEntry = " + wakeOnLanEntry);
	    	    }
	    	    
	    	    if (wakeOnLanEntry == null) {
	    		throw new BoxToGoException("ConnectionTools.childProtectionTicket.deviceNotFound", context.getString(R.string.deviceNotFound));
	    	    }
	    	    
	    	    // newer firmware addresses the device by its LAN device UID instead of its IP
	    	    final String lanDeviceId = BoxInfo.hasMinSubVersion(context, boxId, "06.90") ? "landeviceUID-" + wakeOnLanEntry.getId() : "ip-" + wakeOnLanEntry.getIp();
	    	    
	    	    String json = connection.readChildProtection();
	    	    
		    ChildProtectionArray array = new ChildProtectionArray(boxId, json);
		    // The unfiltered array is stored, so the database keeps entries of every type. Only
		    // the local variable is narrowed below.
		    MiscDatabase.getInstance().updateChildProtection(context, boxId, array);
		    
		    array = array.filterByType(0);
		    
		    if ((array == null) || array.isEmpty()) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.noTicketsFound", context.getString(R.string.ticketsNotFound));
		    }
		    
		    Log.d("ConnectionTools.childProtectionTicket: ticketArray = " + array);
		    
		    // Only the first type 0 entry is used, and only its first ticket.
		    final List<String> ticketList = ((ChildProtectionEntry) array.get(0)).getTickets();

		    if ((ticketList == null) || ticketList.isEmpty()) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.noTicketsFound", context.getString(R.string.ticketsNotFound));
		    }
		    
		    String result = connection.redeemTicket(lanDeviceId, ticketList.get(0));
		    
		    // Success is recognised only by the German confirmation text in the response. An empty
		    // response or any other text counts as failure.
		    if (!Tools.isNotEmpty(result) || !result.contains("Das Ticket wurde erfolgreich eingel\u00f6st")) {
			throw new BoxToGoException("ConnectionTools.childProtectionTicket.extend", context.getString(R.string.extendError));
			
		    } else {
			toast(context.getString(R.string.extendSuccessful));
			
			// Reread after redeeming so the stored list and the lastrefreshchildprotection
			// timestamp match the box.
			json = connection.readChildProtection();
		    
			array = new ChildProtectionArray(boxId, json);
			MiscDatabase.getInstance().updateChildProtection(context, boxId, array);			
			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshchildprotection", Calendar.getInstance().getTimeInMillis());
	    		
	    		updateView("de.galdeto.boxtogo.ChildProtection.UPDATE");
	    		WidgetProviderChildProtection.updateAllListViews(context);
		    }
		} catch (Exception e) {
		    Log.w("ConnectionTools.childProtectionTicket", e);

		    // An appWidgetId of 0 means the call did not come from a widget. The error is then
		    // sent to the child protection screen instead of shown as a toast.
		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.childProtectionTicket");
		    }
		}
		
		WidgetProviderChildProtection.stopRefreshAnimation(context);
		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");

		WidgetProvider.stopProgress(context, appWidgetId);
		finishJob(tag);
	    }
	};
	
	thread.start();		
    }
    
	/**
	 * Sends the edited list of the given type to the box. Nothing is reloaded here afterwards.
	 */
	private void saveChildProtectionList(final int boxId, final String tag, final int appWidgetId, final int type, final String[] data) {
    	Log.d("ConnectionTools.saveChildProtectionList: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", type " + type + ", values = " + Tools.arrayToString(data));
    	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {	    	
	    	// Queried before the try block, because widget progress is started and stopped only
	    	// when appWidgetId maps to a stored widget.
	    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
	    	
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);

		    if (widgetEntry != null) {
			WidgetProvider.startProgress(context, appWidgetId);
		    }
			
		    connection.saveChildProtectionList(type, data);

		} catch (Exception e) {
		    Log.w("ConnectionTools.saveChildProtectionList", e);

		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.saveChildProtectionList");
		    }
		}

		WidgetProviderChildProtection.stopRefreshAnimation(context);
		
		if (widgetEntry != null) {
		    WidgetProvider.stopProgress(context, appWidgetId);
		}

		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		finishJob(tag);
	    }
	};
    	
	thread.start();
    }
    
	/**
	 * Loads a list of the given type from the box, parses it into strings and opens the matching
	 * dialog with them as the "data" extra.
	 */
	private void loadChildProtectionList(final int boxId, final String tag, final int appWidgetId, final int type) {
    	Log.d("ConnectionTools.loadChildProtectionList: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", type = " + type);
    	
    	// On Android 14 and above, widget progress is started on the calling thread before the
    	// worker begins. It is stopped before the dialog opens and again after cleanup, so it also
    	// ends when loading fails.
    	if ((appWidgetId != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
    		WidgetProgress.start(context);
    	}
		
    	Thread thread = new Thread() {
    		
    		@Override
    		public void run() {	    	
    			final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
    			
    			try {
    				final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
    				startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    				WidgetProviderChildProtection.startRefreshAnimation(context);
    				
    				if (widgetEntry != null) {
    					WidgetProvider.startProgress(context, appWidgetId);
    				}
    				
    				final String html = connection.loadChildProtectionList(type);
    				
    				List<String> values = new ArrayList<String>();
    				Intent intent = new Intent();
    				
    				// types 4 and 5 are URL filter lists, all others are allowed IP address lists
    				if ((type == 4) || (type == 5)) {
    					intent.setClass(context, ChildProtectionFilterListDialog.class);
    					
    					// JSON form, for example {"_node":"url0","url":"example.org"} gives
    					// "example.org". The lazy group ends at the first quote.
    					Pattern pattern = Pattern.compile("\\{\"_node\":\"url\\d+\",\"url\":\"(.*?)\"\\}");
    					Matcher matcher = pattern.matcher(html);
    					
    					while (matcher.find()) {
    						values.add(matcher.group(1));
    					}

    					// If the page has no JSON url nodes, the list is read from the uiUrllist
    					// textarea instead, with one entry per line.
    					if (values.isEmpty()) {
    						String filterlist = Tools.match(html, "(?s)<textarea.*?id=\"uiUrllist\".*?>\\s*(.*?)\\s*</textarea>");
    						
    						if (Tools.isNotEmpty(filterlist)) {
    							values = Tools.explode(filterlist, "\n");
    						}
    					}
    					
    				} else {
    					intent.setClass(context, ChildProtectionAllowedIpAddressesDialog.class);
    					
    					Pattern pattern = Pattern.compile("\\{\"_node\":\"ip\\d+\".*?\"name\":\"(.*?)\".*?\"ip\":\"(.*?)\".*?\"allowed\":\"(0|1)\"");
    					Matcher matcher = pattern.matcher(html);
    					
    					while (matcher.find()) {
    						final String name = matcher.group(1);
    						final String ip = matcher.group(2);
    						final String allowed = matcher.group(3);
    						
    						final StringBuilder builder = new StringBuilder();
    						
    						if (Tools.isNotEmpty(name)) {
    							// With an empty name, only the IP is kept.
    							builder.append(ip).append(" (").append(name).append(")");
    						} else {
    							builder.append(ip);
    						}
    						
    						builder.append(Constants.LIST_SEPARATOR);
    						builder.append(allowed);
    						
    						values.add(builder.toString());
    					}
    					
    					// If there are no JSON ip nodes, rows are read from the uiList HTML table
    					// instead.
    					if (values.isEmpty()) {
    						final String table = Tools.match(html, "(?s)<table.*?id=\"uiList\".*?>(.*?)</table>");
    						
    						if (Tools.isNotEmpty(table)) {
    							// The attributes of the first cell decide the flag, and the second
    							// and third cells hold name and IP. Entries built here read "name
    							// (ip)", unlike the JSON branch.
    							pattern = Pattern.compile("<tr><td(.*?)></td><td.*?>(.*?)</td><td>(.*?)</td></tr>");
    							matcher = pattern.matcher(table);
    	    					
    	    					while (matcher.find()) {
    	    						final String check = matcher.group(1);
    	    						final String name = matcher.group(2);
    	    						final String ip = matcher.group(3);
    	    						
    	    						final StringBuilder builder = new StringBuilder();
    	    						
    	    						if (Tools.isNotEmpty(ip)) {
    	    							builder.append(name).append(" (").append(ip).append(")");
    	    						} else {
    	    							builder.append(name);
    	    						}
    	    						
    	    						builder.append(Constants.LIST_SEPARATOR);
    	    						
    	    		    				// A row counts as allowed, "1", only when its first cell's
    	    		    				// attributes contain "checked". Otherwise it gets "0".
    	    		    				if (Tools.isNotEmpty(check) && check.contains("checked")) {
    	    		    					builder.append("1");
    	    	    					} else {
    	    		    					builder.append("0");
    	    	    					}
    	    						
    	    						values.add(builder.toString());
    	    					}
    						}
    					}
    					
    					// An empty allowed IP list is an error. An empty filter list still opens
    					// its dialog with no entries.
    					if (values.isEmpty()) {
    						throw new BoxToGoException("ConnectionTools.loadChildProtectionList.emptyAllowedIpAdresses", context.getString(R.string.emptyAllowedIpAddresses));
    					}
    				}
    				
    				Log.d("ConnectionTools.loadChildProtectionList: values = " + values);

    				WidgetProgress.stop(context);    				
    				
    				// The activity is started from a non-Activity context, which Android allows
    				// only with FLAG_ACTIVITY_NEW_TASK.
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("boxid", boxId);
    				intent.putExtra("type", type);
    				intent.putExtra("appWidgetId", appWidgetId);
    				// The dialog receives the values as a String[] extra, not as a List.
    				intent.putExtra("data", Tools.stringListToArray(values));    				
    				context.startActivity(intent);

    			} catch (Exception e) {
    				Log.w("ConnectionTools.loadChildProtectionList", e);
    				
    				if (appWidgetId != 0) {
    					toast(e);		    	
    				} else {
    					sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.loadChildProtectionList");
    				}
    			}
    			
    			WidgetProviderChildProtection.stopRefreshAnimation(context);
    			WidgetProvider.stopProgress(context, appWidgetId);
    			
    			stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    			
    			WidgetProgress.stop(context);
    			
    			finishJob(tag);
    		}
    	};
    	
    	thread.start();		
    }
    
	/**
	 * Applies the profile change with the given operation. On success the child protection service
	 * is started to reload the data. This method does not update the stored data itself.
	 */
	private void editChildProtectionProfile(final int boxId, final String tag, final int appWidgetId, final int operation, final ChildProtectionAccessProfile childProtectionAccessProfile) {
    	Log.d("ConnectionTools.editChildProtectionProfile: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", mode = " + operation + ", profile = " + childProtectionAccessProfile);
    	
	Thread thread = new Thread() {
	    
	    @Override
	    public void run() {	    	
	    	final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
	    	
		try {
		    final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
		    startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		    WidgetProviderChildProtection.startRefreshAnimation(context);

		    if (widgetEntry != null) {
			WidgetProvider.startProgress(context, appWidgetId);
		    }
			
		    connection.editChildProtectionProfile(childProtectionAccessProfile, operation);

		    // reload the child protection data after the change
		    final Intent intent = new Intent(context, ConnectionService.class);
		    intent.putExtra("action", "childprotection");
		    intent.putExtra("boxid", boxId); 
		    intent.putExtra("appWidgetId", appWidgetId);
		    
		    Main.startService(context, intent);		    

		} catch (Exception e) {
		    Log.w("ConnectionTools.editChildProtectionProfile", e);

		    if (appWidgetId != 0) {
			toast(e);		    	
		    } else {
			sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.editChildProtectionProfile");
		    }
		}

		WidgetProviderChildProtection.stopRefreshAnimation(context);
		
		if (widgetEntry != null) {
		    WidgetProvider.stopProgress(context, appWidgetId);
		}

		stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
		finishJob(tag);
	    }
	};
    	
	thread.start();
    }
    
	/**
	 * Loads one access profile and opens the profile dialog for it. Profiles with neither a time
	 * limit nor a budget are rejected before the dialog opens.
	 */
	private void loadChildProtectionProfile(final int boxId, final String tag, final int appWidgetId, final String profile) {
    	Log.d("ConnectionTools.loadChildProtectionProfile: boxId = " + boxId + ", widgetId = " + appWidgetId + ", tag = " + tag + ", profileId = " + profile);
    	
    	if ((appWidgetId != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
    		WidgetProgress.start(context);
    	}
		
    	Thread thread = new Thread() {
    		
    		@Override
    		public void run() {	    	
    			final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
    			
    			try {
    				final Connection connection = Connection.connectionHelper(context, boxId, R.string.childProtection);
    				startRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    				WidgetProviderChildProtection.startRefreshAnimation(context);
    				
    				if (widgetEntry != null) {
    					WidgetProvider.startProgress(context, appWidgetId);
    				}
    				
    				final String html = connection.loadChildProtectionProfile(profile);
    				
    				ChildProtectionAccessProfile childProtectionAccessProfile = new ChildProtectionAccessProfile(profile, html);
    				Log.d("ConnectionTools.setChildProtectionProfiles: childProtectionAccessProfile = " + childProtectionAccessProfile);
    				
    				// a profile without time limit and budget cannot be edited
    				if ((childProtectionAccessProfile.getTimeLimit() == -1) && (childProtectionAccessProfile.getBudget() == -1)) {
    					throw new BoxToGoException("ConnectionTools.setChildProtectionProfiles.profileNotEditable", context.getString(R.string.profileNoteditable, childProtectionAccessProfile.getName()));
    				}
    				
    				WidgetProgress.stop(context);
    				
    				Intent intent = new Intent(context, ChildProtectionAccessProfileDialog.class);
    				
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("boxid", boxId);
    				intent.putExtra("profile", profile);
    				intent.putExtra("appWidgetId", appWidgetId);
    				// putExtra accepts this object only because ChildProtectionAccessProfile is
    				// Serializable or Parcelable. The dialog receives the parsed profile, not the
    				// raw HTML.
    				intent.putExtra("data", childProtectionAccessProfile);    				
    				context.startActivity(intent);

    			} catch (Exception e) {
    				Log.w("ConnectionTools.loadChildProtectionProfile", e);
    				
    				if (appWidgetId != 0) {
    					toast(e);		    	
    				} else {
    					sendErrorMessage("de.galdeto.boxtogo.ChildProtection.UPDATE", boxId, e, "ConnectionTools.loadChildProtectionProfile");
    				}
    			}
    			
    			WidgetProviderChildProtection.stopRefreshAnimation(context);
    			WidgetProvider.stopProgress(context, appWidgetId);
    			
    			stopRefreshAnimation("de.galdeto.boxtogo.ChildProtection.UPDATE");
    			
    			WidgetProgress.stop(context);
    			
    			finishJob(tag);
    		}
    	};
    	
    	thread.start();		
    }    
}
