/*
 * Renders the app's home-screen widgets and shortcuts from stored widget rows, runs the box action
 * a tap asks for, and shows a progress bar while that action runs. Broadcasts arrive in onReceive,
 * which redraws widgets by id or by type, deletes rows, or counts taps so that one tap calls start
 * and a quick second tap opens configuration. start picks one action method from the numeric
 * widget type. That method hands the work to ConnectionService, opens a dialog activity, or runs a
 * worker thread whose main-looper handler reports the result. Shared state lives in the
 * MiscDatabase widget rows (progress flag, click counter, extra values), and threaded actions call
 * startProgress before their work and stopProgressAndUpdate after it.
 */
package de.galdeto.boxtogo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionTicketsDialog;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.Diversion;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionFonEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.diversion.DiversionRubEntry;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.CallthroughDialog;
import de.galdeto.boxtogo.integration.DialHelperDialog;
import de.galdeto.boxtogo.mailbox.Mailbox;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.BlindDialog;
import de.galdeto.boxtogo.smarthome.ColorSelectDialog;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.smarthome.SmartHomeStatistics;
import de.galdeto.boxtogo.smarthome.TemperatureSelectDialog;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallList;
import de.galdeto.boxtogo.wakeonlan.RemoteControlDialog;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.wlan.QrCodeDialog;
import de.galdeto.boxtogo.wlan.WlanGuestDialogWidget;
import de.galdeto.boxtogo.wlan.WlanGuestState;
import de.galdeto.boxtogo.wlan.WlanState;
import de.galdeto.boxtogo.wlan.WpsDialog;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * Receives both the platform widget broadcasts and its own click broadcast. It has no instance
 * fields, so every call reloads widget rows from MiscDatabase and passes WidgetEntry objects
 * between the methods.
 */
public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Milliseconds after a single-click action starts until its progress bar is cleared, if the
	 * captured entry still reports in progress; handed to postDelayed in the click handler.
	 */
	private static final int		PROGRESS_TIMEOUT	= 60000;
	/**
	 * Milliseconds the tap thread waits before reading the click counter. Taps in this window only
	 * raise the counter, so two taps within 500 ms count as a double click.
	 */
	private static final int		DOUBLE_CLICK_DELAY	= 500;
	/**
	 * Render states chosen in update and mapped to the state icon there: activated and deactivated
	 * show on/off icons, not-available and unknown hide it, and offline shows the disabled icon.
	 */
	private static final int		STATE_ACTIVATED		= 1;
	private static final int		STATE_UNKNOW			= -2;
	private static final int		STATE_NOT_AVAILABELE	= -1;
	private static final int		STATE_DEACTIVATED		= 0;
	private static final int	STATE_OFFLINE				= -3;

	/**
	 * Sentinel id sent by updateAll so that update(Context,int) redraws every stored widget
	 * instead of one.
	 */
	public static final int		WIDGET_ID_ALL			= -1;

	/**
	 * Action of the broadcast that every view of a widget fires when tapped; onReceive matches it
	 * to start click handling.
	 */
	public static final String	ACTION_APPWIDGET_CLICK	= "android.appwidget.action.APPWIDGET_CLICK";
	/**
	 * Intent extra holding a widget type. A value of 0 or more in an update broadcast makes
	 * onReceive refresh all widgets of that type instead of one id.
	 */
	public static final String	APPWIDGET_TYPE			= "APPWIDGET_TYPE";

	/**
	 * Looks up the stored row or rows and renders them. A single id may give null, which the
	 * three-argument update ignores.
	 */
	private void update(Context context, int appWidgetId)
	{
		if(appWidgetId == WIDGET_ID_ALL)
		{
			WidgetList widgetArray = MiscDatabase.getInstance().queryWidget(context.getContentResolver());
			for(int w = 0; w < widgetArray.size(); w++)
			{
				WidgetEntry widgetEntry = widgetArray.get(w);
				int widgetId = widgetEntry.getWidgetId();
				update(context, widgetEntry, widgetId);
			}
		}
		else
		{
			WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), appWidgetId);
			update(context, widgetEntry, appWidgetId);
		}
	}

	/**
	 * Redraws every stored widget whose type matches. Used for types that several widgets share,
	 * such as the WLAN types, and for shortcut types that have no view of their own.
	 */
	private void updateType(Context context, int type)
	{
		WidgetList widgetArray = MiscDatabase.getInstance().queryWidget(context.getContentResolver());
		for(WidgetEntry widgetEntry : widgetArray)
		{
			if(widgetEntry.getType() == type)
			{
				int widgetId = widgetEntry.getWidgetId();
				update(context, widgetEntry, widgetId);
			}
		}		
	}
	
	/**
	 * Builds the full view of one widget from cached data only; nothing is fetched from the box
	 * here. The type switch sets an icon resource, a state and an optional short value text or
	 * color. The common part then applies them to the layout, saves the row and wires the click
	 * intents.
	 */
	private void update(Context context, WidgetEntry widgetEntry, int widgetId)
	{
		Log.d("WidgetProvider.update: entry = " + widgetEntry);

		// List widgets and shortcuts have no views in this layout, so they are skipped, as is a
		// missing row.
		if( widgetEntry == null 
		||	widgetEntry.isListWidget() 
		||	widgetEntry.isShortcut())
			return;
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		String description = widgetEntry.getDescription();

		// Defaults for types without stateful data or with a missing cached entry: no state icon,
		// an empty icon, no value and no color.
		int state = STATE_NOT_AVAILABELE;
		int resId = R.drawable.icon_empty;
		String value = null;
		int color = Color.TRANSPARENT;
		switch(widgetEntry.getType())
		{
			// diversion
			case 0:
				resId = R.drawable.ic_tab_diversion_large;
				// The diversion is found in the cached list of the widget's box by the widget's
				// action id.
				DiversionArray diversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), widgetEntry.getBoxId());
				DiversionEntry divertEntry = diversionArray.get(widgetEntry.getActionId());
				if(divertEntry != null)
				{
					if(divertEntry instanceof DiversionFonEntry)
					{
						DiversionFonEntry entry = (DiversionFonEntry) divertEntry;
						// Phone diversions count mode 0 as off. With value 1 the short title for
						// the mode is shown; for example mode 2 gives the third entry of
						// optionFonEntriesShort. A mode outside the array shows no value.
						state = entry.getMode() != 0 ? STATE_ACTIVATED :STATE_DEACTIVATED; 

						if(widgetEntry.getValue() == 1)
						{
							CharSequence[] titles = context.getResources().getTextArray(R.array.optionFonEntriesShort);
							if(entry.getMode() >= 0 && entry.getMode() < titles.length && entry.getMode() != 0)
								value = titles[entry.getMode() ].toString();
						}
					}
					else if(divertEntry instanceof DiversionMsnEntry)
					{
						DiversionMsnEntry entry = (DiversionMsnEntry) divertEntry;
						// MSN diversions treat action 5 as off, so any other action counts as on.
						// The short title is looked up the same way, skipping action 5.
						state = entry.getAction() != 5 ? STATE_ACTIVATED :STATE_DEACTIVATED; 

						if(widgetEntry.getValue() == 1)
						{
							CharSequence[] titles = context.getResources().getTextArray(R.array.optionMsnEntriesShort);
							if(entry.getAction() >= 0 && entry.getAction() < titles.length && entry.getAction() != 5)
								value = titles[entry.getAction() ].toString();
						}
					}
					else if(divertEntry instanceof DiversionRubEntry)
					{
						state = ((DiversionRubEntry) divertEntry).isActive() ? STATE_ACTIVATED :STATE_DEACTIVATED; 
					}
					// Value 2 shows the diversion target for every diversion kind.
					if(widgetEntry.getValue() == 2)
					{
						value = divertEntry.getZiel();
					}
				}
				break;

			// mailbox
			case 1:
				MailboxArray mailboxArray = MiscDatabase.getInstance().queryMailbox(context.getContentResolver(), widgetEntry.getBoxId());
				// Mailbox widgets take their on/off state from the cached mailbox entry that
				// matches the action id.
				MailboxEntry mailboxEntry = mailboxArray.get(widgetEntry.getActionId());
				if(mailboxEntry != null)
				{
					state = mailboxEntry.isActive() ? STATE_ACTIVATED :STATE_DEACTIVATED; 
				}
				resId = R.drawable.ic_tab_mailbox_large;
				break;

			// WLAN 2.4 GHz, WLAN 5 GHz, WLAN global
			case 2:
			case 10:
			case 18:
				// The three WLAN types share one cached state, where 0 means unknown, 1 on and
				// other values off. The global type 18 is on if either band is on, and it is
				// unknown only if both bands are 0.
				WlanState wlanState =  MiscDatabase.getInstance().queryWLan(context.getContentResolver(), widgetEntry.getBoxId());
				state = STATE_NOT_AVAILABELE;
				resId = R.drawable.ic_tab_wlan_large;
				if(wlanState != null)
				{
					if(widgetEntry.getType() == 18)
					{
						if(wlanState.getState24() == 0 && wlanState.getState5() == 0)
							state = STATE_UNKNOW;
						else if(wlanState.getState24() == 1 || wlanState.getState5() == 1)
							state = STATE_ACTIVATED;
						else 
							state = STATE_DEACTIVATED;
					}
					else if(widgetEntry.getType() == 2)
					{
						if(wlanState.getState24() == 0)
							state = STATE_UNKNOW;
						else if(wlanState.getState24() == 1)
							state = STATE_ACTIVATED;
						else 
							state = STATE_DEACTIVATED;
					}
					else if(widgetEntry.getType() == 10)
					{
						if(wlanState.getState5() == 0)
							state = STATE_UNKNOW;
						else if(wlanState.getState5() == 1)
							state = STATE_ACTIVATED;
						else 
							state = STATE_DEACTIVATED;
					}
				}
				break;

			// WLAN guest access
			case 3:
				// Guest state is read from its own cached record, separate from the main WLAN
				// state.
				WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), widgetEntry.getBoxId());
				state = STATE_NOT_AVAILABELE;
				resId = R.drawable.ic_tab_wlan_guest_large;
				if(wlanGuestState != null)
				{
					// Guest access codes are 0 unknown, 1 on and 2 off; any other code keeps the
					// state not available.
					switch(wlanGuestState.getActivateGuestAccess())
					{
						case 0:
							state = STATE_UNKNOW;
							break;
						case 1:
							state = STATE_ACTIVATED;
							break;
						case 2:
							state = STATE_DEACTIVATED;
							break;
					}
				}
				break;

			// wake on lan
			case 4:
				resId = R.drawable.ic_tab_wakeonlan_large;
				// Only wakeable computers are searched here, matched by the widget's action id.
				WakeOnLanEntry wakeOnLanEntry = MiscDatabase.getInstance().queryWakeOnLan(context, widgetEntry.getBoxId(), WakeOnLanEntry.FILTER_WAKEABLE).get(widgetEntry.getActionId());
				Log.d("WidgetProvider.update: wakeOnLanEntry = " + wakeOnLanEntry);
				if(wakeOnLanEntry != null)
				{
					state = wakeOnLanEntry.isActive() ? STATE_ACTIVATED :STATE_DEACTIVATED;
					// Value 11 shows the last dotted group of the computer's IPv4 address, so for
					// a.b.c.d the widget displays d.
					if(widgetEntry.getValue() == 11)
						value = Tools.match(wakeOnLanEntry.getIp(), "\\d+\\.\\d+\\.\\d+\\.(\\d+)");
				}
				break;

			// app settings
			case 9:
				state = STATE_NOT_AVAILABELE;
				resId = R.drawable.ic_action_settings_large;
				// The settings widget stores the chosen setting's title as its action id. Its
				// position in widgetSettingsEntries picks the preference, and a title that is not
				// found (-1) leaves the state not available. settings() uses the same lookup, so
				// the array order and both switches must stay in step.
				List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.widgetSettingsEntries));
				int position = list.indexOf(widgetEntry.getActionId());
				
				int boxId = widgetEntry.getBoxId();
				long interval;
				switch(position)
				{
					case 0:
						// Polling intervals are stored as strings, and any positive interval
						// counts as on.
						interval = Long.parseLong(Settings.getPreference(context, boxId, "interval"));
						state = interval > 0 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 1:
						interval = Long.parseLong(Settings.getPreference(context, boxId, "intervalwifi"));
						state = interval > 0 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 2:
						state = Settings.getBoolPreference(context, boxId, "notification") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 3:
						String ringtone = Settings.getPreference(context, boxId, "ringtone");
						// A ringtone preference counts as on when it holds a non-empty URI string.
						state = ringtone.length() > 0 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 4:
						state = Settings.getBoolPreference(context, boxId, "vibrate") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 5:
						state = Settings.getBoolPreference(context, boxId, "notificationspeech") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 6:
						state = Settings.getPreference(context, boxId, "callmonitor", false) ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 7:
						String callmonitorringtone = Settings.getPreference(context, boxId, "callmonitorringtone");
						state = callmonitorringtone.length() > 0 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 8:
						state = Settings.getBoolPreference(context, boxId, "callmonitorvibrate") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 9:
						state = Settings.getBoolPreference(context, boxId, "callmonitorspeech") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 10:
						state = Settings.getPreference(context, boxId, "callmonitoralert", true) ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 11:
						// Speech volume is a global preference, read without a box id. Any volume
						// above zero counts as on.
						int speechVolume = Integer.parseInt(Settings.getPreference(context, "speechvolume", "80"));
						state = speechVolume > 0 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 12:
						state = Settings.getBoolPreference(context, boxId, "lights") ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
					case 13:
						state = Settings.getPreference(context, boxId, "integration", false) ? STATE_ACTIVATED : STATE_DEACTIVATED;
						break;
				}				
				break;

			// send fax
			case 12:
				resId = R.drawable.ic_tab_send_fax_large;
				break;
	
			// smart home
			case 13:
				// Smart home devices are found by action id in the cached device list of the
				// widget's box. A missing device keeps the defaults apart from the icon.
				SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, widgetEntry.getBoxId()).get(widgetEntry.getActionId());
				Log.d("WidgetProvider.update: smartHomeEntry = " + smartHomeEntry);
				resId = R.drawable.ic_tab_smart_home_large;
				if(smartHomeEntry != null)
				{
					// A device the box reports as absent is drawn offline. Otherwise heating
					// controllers are on unless their target is the off code, switchable lights,
					// blinds and sockets use their switch state, and templates and other kinds
					// have no state.
					if(smartHomeEntry.isPresent() == false)
					{
						state = STATE_OFFLINE;
					}
					else
					{
						// 253 = heating switched off
						if(smartHomeEntry.isHeatingController()) 
							state = smartHomeEntry.gettSoll() != 253 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						else if(smartHomeEntry.isTemplate()) 
							state = STATE_NOT_AVAILABELE;
						else if(smartHomeEntry.isLight() || smartHomeEntry.isBlind() || smartHomeEntry.isSwitchable()) 
							state = smartHomeEntry.getState() == 1 ? STATE_ACTIVATED : STATE_DEACTIVATED;
						else
							state = STATE_NOT_AVAILABELE;
					}
						
					// Icon
					if(smartHomeEntry.isTrigger())
					{
						// Triggers take precedence over every other kind when the icon is chosen.
						resId = R.drawable.ic_action_trigger_large; 
					}
					else if(smartHomeEntry.isTemplate())
					{
						if(smartHomeEntry.isHeaterTemplate()) 
							resId = R.drawable.ic_action_smarthome_template_heater; 
						else if(smartHomeEntry.isLight()) resId = R.drawable.ic_action_bulp_template_large; 
						else if(smartHomeEntry.isBlind()) resId = R.drawable.ic_action_blind_template_large; 
						else resId = R.drawable.ic_action_smarthome_template_switch; 
					}
					else if(smartHomeEntry.isLight()) 
					{
						if(smartHomeEntry.isGroup()) resId = R.drawable.ic_action_bulp_group_large; 
						else resId = R.drawable.ic_action_bulp_large; 
					}
					else if(smartHomeEntry.isBlind()) 
					{
						if(smartHomeEntry.isGroup()) resId = R.drawable.ic_action_blind_group_large; 
						else resId = R.drawable.ic_action_blind_large; 
					}
					else if(smartHomeEntry.isButton())
						resId = R.drawable.ic_action_button_large; 
					else if(smartHomeEntry.isHeatingController()) 
					{
						if(smartHomeEntry.isGroup()) resId = R.drawable.ic_menu_heater_group_large; 
						else resId = R.drawable.ic_menu_heater_large; 
					}
					else
					{
						// A device that is not a group falls back to the repeater, switchable or
						// HAN-FUN icon. If none applies, the generic smart home icon set before
						// the null check stays.
						if(smartHomeEntry.isGroup()) resId = R.drawable.ic_menu_smart_home_group_large;
						else
						{
							if(smartHomeEntry.isRepeater())
								resId = R.drawable.ic_action_repeater_large;
							else if(smartHomeEntry.isSwitchable())
								resId = R.drawable.ic_tab_smart_home_large;
							else if(smartHomeEntry.isHanFun())
									resId = R.drawable.ic_action_smart_home_ule_large;
						}
					}
						
					// Power and energy are divided by 1000 and shown with one decimal, so a power
					// of 12345 reads as 12.3 in the smartHomeWidgetWatt text.
					if(smartHomeEntry.hasPowerMeter() && widgetEntry.getValue() == 3)
					{
						// A new DecimalFormat is built for each value because the pattern "#0.0"
						// keeps at least one integer digit and exactly one decimal, e.g. 0.05
						// gives 0.1 or 0.0 depending on rounding.
						String watt = new DecimalFormat("#0.0").format(smartHomeEntry.getPower() /1000f);
						value = context.getString(R.string.smartHomeWidgetWatt, watt);
					} 
					if(smartHomeEntry.hasPowerMeter() && widgetEntry.getValue() == 4)
					{
						String energy = new DecimalFormat("#0.0").format(smartHomeEntry.getEnergy() /1000f);
						value = context.getString(R.string.smartHomeWidgetEnergy, energy);
					} 
					// Value 5 shows the measured temperature, stored in tenths of a degree, so 215
					// is displayed as 21.5.
					if(smartHomeEntry.hasTemperatureSensor() && widgetEntry.getValue() == 5)
					{
						// 1000 = no temperature value
						if(smartHomeEntry.getTemperature() != 1000)
							value = context.getString(R.string.smartHomeSummaryTemperature, new DecimalFormat("#0.0").format(smartHomeEntry.getTemperature() /10.f));
					} 
					// Value 6 shows the target temperature decoded from the raw target. A raw
					// value of 0 or less shows nothing, and the on/off codes show short words
					// instead of a number.
					if(smartHomeEntry.hasTemperatureSensor() && widgetEntry.getValue() == 6)
					{
						int tsoll = smartHomeEntry.gettSoll();
						if(tsoll > 0)
						{
							// decodeTemperature returns the on/off codes unchanged as floats,
							// which is why the comparisons below use 254.0f and 253.0f.
							float temperature = smartHomeEntry.decodeTemperature(tsoll, true);
							// 254 = on, 253 = off
							if(temperature == 254.0f)
								value = context.getString(R.string.smarthomeSummaryTargetTemperatureOnShort);
							else if(temperature == 253.0f)
								value = context.getString(R.string.smarthomeSummaryTargetTemperatureOffShort);
							else
								value = context.getString(R.string.smarthomeSummaryTargetTemperatureShort, temperature);
						}
					} 
					// Humidity is shown only when the sensor reports a positive value.
					if(smartHomeEntry.hasHumiditySensor() && smartHomeEntry.getHumidity() > 0 && widgetEntry.getValue() == 8)
					{
						value = context.getString(R.string.smartHomeWidgetHumidity, smartHomeEntry.getHumidity());
					}
					
					// Value 7 prefers the battery percentage. When none is reported (negative),
					// only the low-battery flag produces a text; otherwise no value shows.
					if(widgetEntry.getValue() == 7)
					{
						if(smartHomeEntry.getBattery() >= 0)
						{
							value = context.getString(R.string.batteryPowerShort, smartHomeEntry.getBattery());
						}
						else if(smartHomeEntry.isBatteryLow())
						{
							value = context.getString(R.string.lowBatteryShort);
						}
					}
					
					// Value 9 shows the dimming or blind level as a percentage, for devices that
					// support levels.
					if(widgetEntry.getValue() == 9 && smartHomeEntry.isLevelSupported())
					{
						int levelPercentage = smartHomeEntry.getLevelPercentage();
						value = context.getString(R.string.levelPercentage, levelPercentage);
					}

					// Value 10 shows the light color as a tint of the state icon when hue is
					// known, or else the color temperature as text. The tint is drawn only while
					// the light is on, because the code below needs both a color and the activated
					// state.
					if(widgetEntry.getValue() == 10)
					{
						if(smartHomeEntry.isHueSaturationSupported() && smartHomeEntry.getHue() >= 0)
						{
							color = smartHomeEntry.getColor(false);
						}
						else if(smartHomeEntry.isColorTemperatureSupported() && smartHomeEntry.getColorTemperature() >= 0)
						{
							// Color temperature is shown as text only when no hue tint was chosen,
							// so value and tint never appear together.
							value = context.getString(R.string.colorTemperatureShort, smartHomeEntry.getColorTemperature());
						}
					}
				}
				break;
			
			// callthrough
			case 5:
				resId = R.drawable.ic_menu_callthrough_large;
				break;	
	
			// dial helper
			case 14:
				resId = R.drawable.ic_action_dialpad_large;
				break;	
	
			// reconnect
			case 6:
				resId = R.drawable.ic_menu_reconnect_large;
				break;	
	
			// reboot
			case 7:
				resId = R.drawable.ic_menu_reboot_large;
				break;	
	
			// WPS
			case 15:
				resId = R.drawable.ic_menu_wps_large;
				break;	

			// remote control
			case 16:
				resId = R.drawable.ic_action_remotecontrol_large;
				break;
	
			// shortcut
			case 17:
				resId = R.drawable.ic_action_shortcut_large;
				break;	
		
			// QR code
			case 20:
				resId = R.drawable.ic_menu_qr_code_large;
				break;	
	
			// user interface
			case 8:
				resId = R.drawable.ic_menu_userinterface_large;
				break;	
	
			// child protection device
			case 24:
			{
				resId = R.drawable.ic_action_child_protection_device_large;

				// Devices are looked up by device or profile id first and by the stored action
				// name second, so a device whose id is not in the cached list can still be matched
				// by title.
				ChildProtectionArray childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), widgetEntry.getBoxId(), 1);
				Log.d("WidgetProvider.update: childProtectionArray = " + childProtectionArray);
				Log.d("WidgetProvider.update: childProtectionArray.keys = " + childProtectionArray.getDeviceOrProfileIdList());

				ChildProtectionEntry childProtectionEntry = childProtectionArray.findBytDeviceOrProfileId(widgetEntry.getActionId(), 1);
				Log.d("WidgetProvider.update: childProtectionEntry = " + childProtectionEntry);
				if(childProtectionEntry == null)
					childProtectionEntry = childProtectionArray.findBytTitle(widgetEntry.getActionName(), 1);
		
				Log.d("WidgetProvider.update: childProtectionEntry = " + childProtectionEntry);
				if(childProtectionEntry != null)
				{
					// A device counts as on while it is neither locked nor expired.
					state = childProtectionEntry.isLockedOrExpired() == false ? STATE_ACTIVATED :STATE_DEACTIVATED; 

					int remaining = childProtectionEntry.getRemainingOnlineTime();
					Log.d("WidgetProvider.update: remaining = " + remaining);

					// Value 12 shows the remaining online time as two two-digit groups; for
					// example 135 becomes 02:15. A negative remainder shows nothing.
					if(widgetEntry.getValue() == 12 && remaining >= 0)
						value = String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60);
				}
				break;
			}	
			
			// child protection allowed websites
			case 27:
				resId = R.drawable.ic_action_allowed_websited_large;
				break;
	
			// child protection blocked websites
			case 28:
				resId = R.drawable.ic_action_blocked_websites_large;
				break;
	
			// child protection allowed IP addresses
			case 29:
				resId = R.drawable.ic_action_allowed_ip_adresses_large;
				break;		
	
			// child protection tickets
			case 26:
				resId = R.drawable.ic_action_ticket_large;
				break;	
			
			// child protection access profile
			case 25:
				resId = R.drawable.ic_action_access_large;
				break;
		
			// wake-up call
			case 30:
				// The icon is set after the lookup, so it appears even when the list for the box
				// is missing.
				WakeUpCallList wakeUpCallList = MiscDatabase.getInstance().queryWakeUpCalls(context.getContentResolver(), widgetEntry.getBoxId());
				if(wakeUpCallList != null)
				{
					// extraInt is the id of the wake-up call (-1 for the dialog). A missing list or
					// entry gives not available.
					WakeUpCallEntry  wakeUpCallEntry = wakeUpCallList.get(widgetEntry.getExtraInt()); 
					Log.d("WidgetProvider.update: wakeUpCallEntry = " + wakeUpCallEntry);
					state = wakeUpCallEntry != null ? (wakeUpCallEntry.isActive() ?  STATE_ACTIVATED : STATE_DEACTIVATED ) : STATE_NOT_AVAILABELE;
				}
				resId = R.drawable.ic_menu_callmonitor_large;
				break;	
		}
		Log.d("WidgetProvider.update: state = " + state + ", value = " + value + ", colorFilter = " + color);
		
		// remove empty line 
		remoteViews.setViewVisibility(R.id.textViewDescription, Tools.isNotEmpty(description) ? View.VISIBLE : View.GONE);
		// Text and visibility are set together, so an empty description collapses the line instead
		// of leaving a gap.
		remoteViews.setTextViewText(R.id.textViewDescription, description);
		
		// update image
		remoteViews.setImageViewResource(R.id.imageButton, resId);
		// The background image is set on every render through Settings.drawableResId instead of
		// keeping the layout default.
		remoteViews.setImageViewResource(R.id.imageBackground, Settings.drawableResId(context, R.drawable.widget_background));

		// update value
		remoteViews.setViewVisibility(R.id.textViewValue, Tools.isNotEmpty(value) ? View.VISIBLE : View.GONE);
		// An empty value hides the value line. Otherwise the value text takes the place of the
		// on/off icon for the on and off states below.
		remoteViews.setTextViewText(R.id.textViewValue, value);

		// update state
		if(color != Color.TRANSPARENT &&  state == STATE_ACTIVATED)
		{
			// The tint and border show only for an active light with a known color. Every other
			// case sets the filter to transparent, so a tint from an earlier render does not stay.
			remoteViews.setInt(R.id.imageState, "setColorFilter", color);
			remoteViews.setViewVisibility(R.id.imageStateBorder, View.VISIBLE);
		}
		else
		{
			remoteViews.setInt(R.id.imageState, "setColorFilter", Color.TRANSPARENT);
			remoteViews.setViewVisibility(R.id.imageStateBorder, View.GONE);
		}
		
		// With a value text, the on/off icon is hidden and the value background (on or off) shows
		// the state instead.
		switch(state)
		{
			case STATE_DEACTIVATED:
				remoteViews.setImageViewResource(R.id.imageState, R.drawable.widget_switch_off);
				// The on/off icon is shown only while no value text occupies its place.
				remoteViews.setViewVisibility(R.id.imageState, Tools.isEmpty(value) ? View.VISIBLE : View.GONE);
				remoteViews.setInt(R.id.textViewValue, "setBackgroundResource", R.drawable.widget_value_off);
				break;
			case STATE_ACTIVATED:
				remoteViews.setImageViewResource(R.id.imageState, R.drawable.widget_switch_on);
				remoteViews.setViewVisibility(R.id.imageState, Tools.isEmpty(value) ? View.VISIBLE : View.GONE);
				remoteViews.setInt(R.id.textViewValue, "setBackgroundResource", R.drawable.widget_value_on);
				break;
			case STATE_NOT_AVAILABELE:
				remoteViews.setViewVisibility(R.id.imageState, View.GONE);
				break;
			case STATE_UNKNOW:
				remoteViews.setViewVisibility(R.id.imageState, View.GONE);
				break;
			// Offline draws the disabled icon even when a value was computed.
			case STATE_OFFLINE:
				remoteViews.setViewVisibility(R.id.imageState, View.VISIBLE);
				remoteViews.setImageViewResource(R.id.imageState, R.drawable.widget_disabled);
				break;
		}		
		
		// show / hide progressbar 
		remoteViews.setViewVisibility(R.id.progressBar, widgetEntry.isInProgress() ? View.VISIBLE : View.GONE);

		// The entry is written back to MiscDatabase on every render.
		MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);

		// Every view of the layout fires the same click broadcast. The widget id is both the extra
		// and the request code, so each widget gets its own PendingIntent, and FLAG_UPDATE_CURRENT
		// refreshes its extras.
		Intent intentUpdate = new Intent(context, getClass());
		intentUpdate.setAction(ACTION_APPWIDGET_CLICK); 
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intentUpdate, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.imageButton, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.textViewDescription, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.layoutWidget, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.imageState, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.textViewValue, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.imageClicked, pendingIntent);

		// update the widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A full update replaces the whole view, unlike the partial updates used for the progress
		// bar and the click hint.
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}
	
	/**
	 * Platform update path: the click counters of all rows are reset before redrawing, so a tap
	 * sequence cut off by an update does not carry an old count.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.d("WidgetProvider.onUpdate: appWidgetIds = " + Tools.arrayToString(appWidgetIds));

		// Resetting happens before the loop, so each id below starts from a zero counter.
		MiscDatabase.getInstance().resetWidgetClicks(context.getContentResolver());
		
		// all widgets
		for(int id : appWidgetIds)
		{
			update(context, id);
		}
	}
	
	/**
	 * Only logs the new size range; the layout does not change with size.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		Log.d("WidgetProvider.onAppWidgetOptionsChanged: appWidgetId = " + appWidgetId);
		
		// Sizes are in dp; getInt returns 0 for any key missing from the options bundle.
		int minwidth_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int maxwidth_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int minheight_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int maxheight_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

		Log.d("WidgetProvider.onAppWidgetOptionsChanged: minwidth_dp = " + minwidth_dp);
		Log.d("WidgetProvider.onAppWidgetOptionsChanged: minheight_dp = " + minheight_dp);
		Log.d("WidgetProvider.onAppWidgetOptionsChanged: maxwidth_dp = " + maxwidth_dp);
		Log.d("WidgetProvider.onAppWidgetOptionsChanged: maxheight_dp = " + maxheight_dp);
	}
	
	/**
	 * Opens the configuration activity for the widget in a fresh task. Used on a double click and
	 * when the widget's target is missing from the cache.
	 */
	private void configure(Context context, int widgetId)
	{
		Intent configIntent = new Intent(context, ConfigureActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(configIntent);
	}
	
	/**
	 * Asks every widget to redraw through a broadcast carrying the WIDGET_ID_ALL sentinel, which
	 * onReceive passes to update(Context,int). The drawing runs in the receiver, not in the
	 * caller.
	 */
	public static void updateAll(Context context)
	{
		Log.d("WidgetProvider.updateAll");

		// The intent names this class explicitly, so only this provider receives the update.
		Intent intentUpdate = new Intent(context, WidgetProvider.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID_ALL);
		intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		context.sendBroadcast(intentUpdate);			
	}

	/**
	 * Sends a redraw broadcast filtered by type; onReceive sees the type extra (0 or more) and
	 * calls updateType instead of using an id.
	 */
	public static void updateAll(Context context, int type)
	{
		Log.d("WidgetProvider.updateAll: type = " + type);

		Intent intentUpdate = new Intent(context, WidgetProvider.class);
		intentUpdate.putExtra(APPWIDGET_TYPE, type);
		intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		context.sendBroadcast(intentUpdate);			
	}
	

	/**
	 * Show or hide the progress state of a widget
	 * @param context
	 * @param widgetId
	 * @param inProgress
	 */
	public static void refreshProgress(Context context, int widgetId, boolean inProgress)
	{
		// Loads the row first; a missing row makes the overload below do nothing.
		WidgetEntry entry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
		Log.d("WidgetProvider.refreshProgress: widgetId = " + widgetId + ", inProgress = " + inProgress + ", entry = " + entry);
		refreshProgress(context, entry, inProgress);
	}

	/**
	 * Saves the in-progress flag, then either cancels the shortcut notification when a shortcut
	 * finishes or partially updates only the progress bar of a normal widget, leaving the rest of
	 * its view unchanged. For list widgets only the stored flag changes.
	 */
	public static void refreshProgress(Context context, WidgetEntry widgetEntry, boolean inProgress)
	{
		Log.d("WidgetProvider.refreshProgress: inProgress = " + inProgress + ", entry = " + widgetEntry);
		if(widgetEntry != null)
		{
			Log.d("WidgetProvider.refreshProgress: isShortcut = " + widgetEntry.isShortcut());
			// The flag is set on the passed object before saving, so callers that keep this object
			// see the new value.
			widgetEntry.setInProgress(inProgress);
			MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
			if(widgetEntry.isShortcut() && inProgress == false)
			{
				ShortcutProvider.cancelNotification(context);
			}
			else if(widgetEntry.isListWidget() == false)
			{
				// A fresh RemoteViews holding only the progress-bar visibility;
				// partiallyUpdateAppWidget merges it into the existing view.
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget);
				remoteViews.setViewVisibility(R.id.progressBar, inProgress ? View.VISIBLE : View.GONE);
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				appWidgetManager.partiallyUpdateAppWidget(widgetEntry.getWidgetId(), remoteViews);
			}
		}		
	}
	
	/**
	 * Set a widget in progress state
	 * @param context
	 * @param widgetId
	 */
	public static void startProgress(Context context, int widgetId)
	{
		Log.d("WidgetProvider.startProgress: widgetId = " + widgetId);
		refreshProgress(context, widgetId, true);
	}

	/**
	 * Stop the progress state on a widget
	 * @param context
	 * @param widgetId
	 */
	public static void stopProgress(Context context, int widgetId)
	{
		Log.d("WidgetProvider.stopProgress: widgetId = " + widgetId);
		refreshProgress(context, widgetId, false);
	}

	/**
	 * Variant for callers that already hold the row, so the flag is set on that same object and
	 * later saves keep it.
	 */
	public static void startProgress(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.startProgress: entry = " + widgetEntry);
		refreshProgress(context, widgetEntry, true);
	}
	
	/**
	 * Clears progress and redraws. A shortcut has no view of its own, so all widgets of its type
	 * are redrawn; otherwise the widget is reloaded by id. Because refreshProgress saves the
	 * entry, changes an action made to its extra fields are stored here as well.
	 */
	private void stopProgressAndUpdate(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.stopProgress: entry = " + widgetEntry);
		refreshProgress(context, widgetEntry, false);
		
		// The entry must be non-null here; refreshProgress tolerates null but this check does not.
		if(widgetEntry.isShortcut())
		{
			updateType(context, widgetEntry.getType());
		}
		else
		{
			update(context, widgetEntry.getWidgetId());
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("WidgetProvider.onReceive: action = " + action);
		// All branches below need extras; a broadcast without them goes straight to the base
		// class.
		if (intent.getExtras() != null) 
		{
			// getInt yields 0 when no single id is present. The base class call at the end still
			// dispatches broadcasts that carry an id array.
			int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			int widgetType = intent.getIntExtra(APPWIDGET_TYPE, -1);
			Log.d("WidgetProvider.onReceive: widgetId = " + widgetId + ", widgetType = " + widgetType);

			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) 
			{
				// A type from updateAll(Context,int) wins over the id. The default of -1 sends
				// plain and WIDGET_ID_ALL updates down the id path.
				if(widgetType >= 0)
					updateType(context, widgetType);
				else
					update(context, widgetId);
			}	

			// Removing the row keeps a deleted widget out of the all-widgets and by-type
			// refreshes.
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
			{
				MiscDatabase.getInstance().deleteWidget(context.getContentResolver(), widgetId);
			}	

			// nonlocked users only
			if (ACTION_APPWIDGET_CLICK.equals(action) && Tools.isLockedOrExpired(context) == false) 
			{
				// Click flow: an entry stuck in progress is reset; a free shortcut starts at once;
				// a free widget's tap is counted and judged after the delay; taps on an entry
				// recently set in progress are ignored.
				WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
				if(widgetEntry != null)
				{
					// Both values are milliseconds since midnight. For example, a progress started
					// at 1000 and a click at 40000 give 39000, which exceeds 30000 and resets the
					// widget.
					int millisSinceMidnight = Tools.millisSinceMidnight();
					int millisSinceStart = millisSinceMidnight - widgetEntry.getProgressStart();
					Log.d("WidgetProvider.onReceive: inProgress = " + widgetEntry.isInProgress() + ", progressStart = " + widgetEntry.getProgressStart() + ", millisSinceStart = " + millisSinceStart + ", isShortcut = " + widgetEntry.isShortcut());
					
					// reset a widget that has been in progress for more than 30 seconds
					if(widgetEntry.isInProgress() && millisSinceStart > 1000 * 30)
					{
						// The row is saved again after the reset, with the same entry object that
						// stopProgressAndUpdate changed.
						stopProgressAndUpdate(context, widgetEntry);
						MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
					}
					else if(widgetEntry.isInProgress() == false)
					{
						if(widgetEntry.isShortcut())
						{
							start(context, widgetEntry);
						}
						else
						{
							// Final copies for the anonymous handler and the lambda below.
							final WidgetEntry entry = widgetEntry;
							final Context internal = context;
							final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget);
							final int id = widgetId;
							final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);									
	
							// show semi transparent click hint
							remoteViews.setViewVisibility(R.id.imageClicked, View.VISIBLE);
							// A partial update shows the click hint without redrawing the rest of
							// the widget.
							appWidgetManager.partiallyUpdateAppWidget(id, remoteViews);
									
							// handler for double click
							Handler handler = new Handler(Looper.getMainLooper())
							{
								// Runs on the main looper once the delay thread fires. The counter
								// is read and reset in the database, so the next tap sequence
								// starts from zero.
								@Override
								public void handleMessage(Message msg)
								{
									// read and reset the click counter
									int clicks = MiscDatabase.getInstance().getWidgetClicks(context.getContentResolver(), id);
									Log.d("WidgetProvider.onReceive.handler: widgetId = " + id + ", clicks = " + clicks);
									// Resetting here, and not in the tap path, lets all taps
									// within the delay add up before they are judged.
									MiscDatabase.getInstance().setWidgetClicks(context.getContentResolver(), id, 0);

									// double click
									if(clicks > 1)
									{
										// Two or more taps within the delay open configuration
										// instead of running the action.
										configure(internal, id);
									}
									// single click
									else 
									{
										// A single tap runs the action for the entry loaded when
										// the first tap arrived.
										start(internal, entry);
										
										// reset progress after a safety timeout of a minute
										Handler delayHandler = new Handler();
										delayHandler.postDelayed(()->
										{ 
											Log.d("WidgetProvider.onReceive.ProgressTimeout");
											// Checks the in-memory entry captured at the click, so
											// only that object's flag decides whether progress is
											// cleared.
											if(entry.isInProgress())
												stopProgressAndUpdate(internal, entry);
										}, PROGRESS_TIMEOUT);
									}
									
									// hide semi transparent click hint
									remoteViews.setViewVisibility(R.id.imageClicked, View.GONE);
									appWidgetManager.partiallyUpdateAppWidget(id, remoteViews);
								}
							};
							
							// Stored counts above 5 are treated as 0. For example, a stored 6 is
							// read as 0, the row gets 1, and a new delay thread starts.
							int clicks = MiscDatabase.getInstance().getWidgetClicks(context.getContentResolver(), id);
							if(clicks > 5)
								clicks = 0;
							
							Log.d("WidgetProvider.onReceive: widgetId = " + id + ", clicks = " + clicks );
							
							// The counter is stored before the thread check, so the handler sees
							// every tap that arrived before it runs.
							MiscDatabase.getInstance().setWidgetClicks(context.getContentResolver(), id, clicks + 1);
							
							// Only the first tap of a sequence starts the delay thread; later taps
							// just raise the counter that the handler reads.
							if(clicks + 1 == 1)
							{
								// The thread waits on its own monitor with nothing to notify it,
								// so the wait acts as a sleep of DOUBLE_CLICK_DELAY ms, and then
								// it wakes the main-thread handler.
								Thread doubleClickThread = new Thread()
								{
									@Override
									public void run()
									{
										try
										{
											synchronized(this)
											{
												wait(DOUBLE_CLICK_DELAY);
											}
											// The empty message only triggers handleMessage; the
											// click count comes from the database, not the
											// message.
											handler.sendEmptyMessage(0);
										}
										catch(InterruptedException e)
										{
											Log.w("WidgetProvider.onReceive", e);
										}
									}
								};
								doubleClickThread.start();
							}
						}
					}
				}
			} 	
		}
		
		// The base class still handles every broadcast, including the custom click action.
		super.onReceive(context, intent);
	}
	
	/**
	 * Maps the numeric widget type to its action. The set of types matches the one update draws,
	 * and unknown types do nothing.
	 */
	private void start(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.start: entry = " + widgetEntry);
		switch(widgetEntry.getType())
		{
			case 0:
				diversion(context, widgetEntry);
				break;
			case 1:
				mailbox(context, widgetEntry);
				break;
			case 2:
			case 10:
			case 18:
				wlan(context, widgetEntry);
				break;
			case 3:
				wlanGuest(context, widgetEntry);
				break;
			case 4:
				wake(context, widgetEntry);
				break;
			case 9:
				settings(context, widgetEntry);
				break;
			case 5:
				callthrough(context, widgetEntry);
				break;
			case 6:
				reconnect(context, widgetEntry);
				break;
			case 7:
				reboot(context, widgetEntry);
				break;
			case 8:
				userinterface(context, widgetEntry);
				break;
			case 12:
				sendFax(context, widgetEntry);
				break;
			case 13:
				smartHome(context, widgetEntry);
				break;
			case 14:
				dialHelper(context, widgetEntry);
				break;
			case 15:
				wps(context, widgetEntry);
				break;
			case 16:
				remoteControl(context, widgetEntry);
				break;
			case 17:
				shortcut(context, widgetEntry);
				break;
			case 20:
				qrCode(context, widgetEntry);
				break;
			case 24:
				childProtectionDevice(context, widgetEntry);
				break;
			case 25:
				loadChildProtectionAccessProfile(context, widgetEntry);
				break;
			case 26:
				childProtectionTickets(context, widgetEntry);
				break;
			case 27:
			case 28:
			case 29:
				loadChildProtectionList(context, widgetEntry);
				break;
			case 30:
				wakeUpCall(context, widgetEntry);
				break;
		}
	}
	
	/**
	 * With a cached wake-up call, its active flag is toggled (switchTo -1) or set (on only for 1)
	 * and saved through ConnectionService. Without one, the calls are loaded from the box instead.
	 */
	private void wakeUpCall(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.wakeUpCall: entry = " + widgetEntry);
		WakeUpCallList wakeUpCallList = MiscDatabase.getInstance().queryWakeUpCalls(context.getContentResolver(), widgetEntry.getBoxId());
		if(wakeUpCallList != null)
		{
			// extraInt selects the wake-up call by its id in the cached list.
			WakeUpCallEntry wakeUpCallEntry = wakeUpCallList.get(widgetEntry.getExtraInt());
			Log.d("WidgetProvider.wakeUpCall: wakeUpCallEntry = " + wakeUpCallEntry);
			if(wakeUpCallEntry != null)
			{
				if(widgetEntry.getSwitchTo() == -1) 
					wakeUpCallEntry.setActive( wakeUpCallEntry.isActive() == false);
				else 
					wakeUpCallEntry.setActive(widgetEntry.getSwitchTo() == 1);
		
				Log.d("WidgetProvider.wakeUpCall: wakeUpCallEntry = " + wakeUpCallEntry);
				Intent intent = new Intent(context, ConnectionService.class);
				intent.putExtra("action", "saveWakeUpCall");
				intent.putExtra("boxid", widgetEntry.getBoxId());
				intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
				// The class loader is set so the WakeUpCallEntry array extra can be unparceled by
				// the service.
				intent.setExtrasClassLoader(WakeUpCallEntry.class.getClassLoader());
				WakeUpCallEntry[] callEntries = new WakeUpCallEntry[1];
				callEntries[0] = wakeUpCallEntry;
				intent.putExtra("data", callEntries);
				Main.startForegroundService(context, intent);
				return;
			}
		}
		
		// otherwise load the wake-up calls from the box
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "loadWakeUpCall");
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
		// Firmware sub-version 05.50 or later is asked for three call ids, older boxes for two.
		if(BoxInfo.hasMinSubVersion(context, widgetEntry.getBoxId(), "05.50"))
			intent.putExtra("ids", new int[] {0, 1, 2});
		else
			intent.putExtra("ids", new int[] {0, 1});
        Main.startForegroundService(context, intent);
	}
	
	/**
	 * The three child protection list widgets share one service call; types 27 and 28 are sent as
	 * list types 4 and 5, and every other type as 6.
	 */
	private void loadChildProtectionList(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.loadChildProtectionList: entry = " + widgetEntry);
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "loadChildProtectionList");
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
		intent.putExtra("type", widgetEntry.getType() == 27 ? 4 : 
																			widgetEntry.getType() == 28 ? 5 : 6);
        Main.startForegroundService(context, intent);
	}

	/**
	 * Loads the access profile named by the action id through ConnectionService.
	 */
	private void loadChildProtectionAccessProfile(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.loadChildProtectionAccessProfile: entry = " + widgetEntry);
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "loadChildProtectionProfile");
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
		intent.putExtra("profile", widgetEntry.getActionId());
        Main.startForegroundService(context, intent);
	}
	
	/**
	 * The extra string selects the action. Empty or [dialog] opens the device dialog, [extend]
	 * requests a ticket for the device, and any other text is sent as the profile to assign to the
	 * device.
	 */
	private void childProtectionDevice(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.childProtectionDevice: entry = " + widgetEntry);
		if( "[dialog]".equals(widgetEntry.getExtraString()) 
		||	Tools.isEmpty(widgetEntry.getExtraString()))
		{
			Intent intent = new Intent(context, ChildProtectionDeviceDialog.class);
			intent.putExtra("boxid", widgetEntry.getBoxId());
			intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
			intent.putExtra("device", widgetEntry.getActionId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		else if("[extend]".equals(widgetEntry.getExtraString()))
		{
			Intent intent = new Intent(context, ConnectionService.class);
			intent.putExtra("action", "childProtectionTicket");
			intent.putExtra("boxid", widgetEntry.getBoxId());
			intent.putExtra("device", widgetEntry.getActionId());
			intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
      	Main.startForegroundService(context, intent);
		} 
		else
		{
			Intent intent = new Intent(context, ConnectionService.class);
			intent.putExtra("action", "setChildProtectionProfile");
			intent.putExtra("boxid", widgetEntry.getBoxId());
			HashMap<String,String> deviceMap = new HashMap<String,String>();
			// The map holds one pair, the device id from the action id mapped to the profile text
			// from the extra string.
			deviceMap.put(widgetEntry.getActionId(), widgetEntry.getExtraString());
			intent.putExtra("deviceMap", deviceMap);
			intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
         Main.startForegroundService(context, intent);
		}
	}
	
	/**
	 * Opens the ticket dialog for the box without any progress handling.
	 */
	private void childProtectionTickets(Context context, WidgetEntry widgetEntry)
	{
		Intent intent = new Intent(context, ChildProtectionTicketsDialog.class);
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the main screen on the tab that matches the action id. Progress is cleared first,
	 * because no service reports back for this type.
	 */
	private void shortcut(Context context, WidgetEntry widgetEntry)
	{
		stopProgress(context, widgetEntry.getWidgetId());

		Intent intent = new Intent(context, Main.class);
		intent.putExtra("boxid", widgetEntry.getBoxId());
		String action = widgetEntry.getActionId();
		intent.putExtra("tab", Tools.resArrayEntry(context, R.array.visibleTabsEntryValues, R.array.visibleTabsEntries, action));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Remote control searches all computers, not only wakeable ones. A missing computer clears the
	 * action id, saves it and opens configuration.
	 */
	private void remoteControl(Context context, WidgetEntry widgetEntry)
	{
		stopProgress(context, widgetEntry.getWidgetId());

		WakeOnLanEntry wakeOnLanEntry = MiscDatabase.getInstance().queryWakeOnLan(context, widgetEntry.getBoxId(), WakeOnLanEntry.FILTER_ALL).get(widgetEntry.getActionId());
		
		if(wakeOnLanEntry == null)
		{
			Toast.makeText(context, context.getString(R.string.computerNotFound), Toast.LENGTH_LONG).show();
			// The action id is cleared and saved before configuration opens.
			widgetEntry.setActionId("");
			MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
			configure(context, widgetEntry.getWidgetId());
		}
		else
		{
			Intent intent = new Intent(context, RemoteControlDialog.class);
			intent.putExtra("boxid", widgetEntry.getBoxId());
			intent.putExtra("ip", wakeOnLanEntry.getIp());
			intent.putExtra("mac", wakeOnLanEntry.getMac());
			intent.putExtra("name", wakeOnLanEntry.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * WPS needs WLAN on in at least one band according to the cached state; otherwise a toast asks
	 * for WLAN to be turned on.
	 */
	private void wps(Context context, WidgetEntry widgetEntry)
	{
		WlanState wlanState =  MiscDatabase.getInstance().queryWLan(context.getContentResolver(), widgetEntry.getBoxId());
		if(wlanState != null && (wlanState.getState24() == 1 || wlanState.getState5() == 1 ))
		{
			Intent intent = new Intent(context, WpsDialog.class);
			intent.putExtra("boxid", widgetEntry.getBoxId());
			intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		else
		{
			Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same cached WLAN check as wps, opening the QR code dialog.
	 */
	private void qrCode(Context context, WidgetEntry widgetEntry)
	{
		WlanState wlanState =  MiscDatabase.getInstance().queryWLan(context.getContentResolver(), widgetEntry.getBoxId());
		if(wlanState != null && (wlanState.getState24() == 1 || wlanState.getState5() == 1 ))
		{
			Intent intent = new Intent(context, QrCodeDialog.class);
			intent.putExtra("boxid", widgetEntry.getBoxId());
			intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		else
		{
			Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Chooses the action by device kind and the widget's switchTo. Absent devices and locked ones
	 * only show a toast; buttons show statistics when available; heating controllers set a
	 * temperature; lights and blinds switch or open their dialogs; sockets and templates switch or
	 * show statistics.
	 */
	private void smartHome(Context context, WidgetEntry widgetEntry)
	{
		SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, widgetEntry.getBoxId()).get(widgetEntry.getActionId());

		Log.d("WidgetProvider.smartHome: smartHomeEntry = " + smartHomeEntry);

		// A device missing from the cache does nothing, not even a toast.
		if(smartHomeEntry != null)
		{
			if(smartHomeEntry.isPresent() == false)
			{
				Toast.makeText(context, R.string.smartHomeDeviceNotConnected, Toast.LENGTH_LONG ).show();
			}
			else if(smartHomeEntry.isButton())
			{
				// Buttons cannot be switched, so only statistics can open for them.
				if( smartHomeEntry.hasStatistics(context))
				{
					Intent intent = new Intent(context, SmartHomeStatistics.class);
					intent.putExtra("boxid", smartHomeEntry.getBoxId());
					intent.putExtra("name", smartHomeEntry.getName());
					intent.putExtra("ain", smartHomeEntry.getAin());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
				else
					Toast.makeText(context, R.string.smartHomeDeviceCannotBeSwitched, Toast.LENGTH_LONG ).show();
			}
			else
			{
				// -5 = show statistics
				if(smartHomeEntry.getLock() == 1 && widgetEntry.getSwitchTo() != -5)
					Toast.makeText(context, R.string.smartHomeLocked, Toast.LENGTH_LONG ).show();
				// switch a heating controller
				else if(smartHomeEntry.isHeatingController())
				{
					// extraInt holds the chosen temperature code, and extraString holds an
					// optional boost value that is parsed with -1 as its default.
					int temperature = widgetEntry.getExtraInt();
					int boost = Tools.parseInt(widgetEntry.getExtraString(), -1); 
								
					Log.d("WidgetProvider.smartHome: temperature = " + temperature + ", boost = " + boost);
	
					// Positive codes and -3 are sent to the box. Codes 0, -2 and below -3 do
					// nothing here.
					if(temperature <= 0 && temperature != -3)
					{
						// -1 = choose the temperature in a dialog
						if(temperature == -1)
						{
							stopProgress(context, widgetEntry.getWidgetId());
							Intent intent = new Intent(context, TemperatureSelectDialog.class);
							intent.putExtra("mode", 0);
							intent.putExtra("boxid", widgetEntry.getBoxId());
							intent.putExtra("id", smartHomeEntry.getId());
							// The dialog shows a statistics button only if the box supports smart
							// home statistics.
							intent.putExtra("showStatisticsButton", BoxSupport.isSmartHomeStatisticsSupported(context, widgetEntry.getBoxId()));
							intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(intent);
						}
					}
					else
					{	
						Intent intent = new Intent(context, ConnectionService.class);
						intent.putExtra("action", "smarthomeSetTemperature");
						intent.putExtra("boxid", widgetEntry.getBoxId());
						intent.putExtra("id", smartHomeEntry.getId());
						intent.putExtra("temperature", temperature);
						intent.putExtra("boost", boost);
						intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
						Main.startForegroundService(context, intent);
					}
				}
				else if(smartHomeEntry.isLight())
				{
					// The intent gets no target at first, so the same extras serve both the
					// service call and the color dialog.
					Intent intent = new Intent();
					intent.putExtra("boxid", widgetEntry.getBoxId());
					intent.putExtra("id", smartHomeEntry.getId());
					intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
					switch(widgetEntry.getSwitchTo())
					{
					// toggle, off, on
					case -1:
					case 0:
					case 1:
						intent.setClass(context, ConnectionService.class);
						intent.putExtra("action", "smarthomeSwitch");
						Main.startForegroundService(context, intent);
						break;
					// color dialog
					case -3:
						intent.setClass(context, ColorSelectDialog.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
						break;
					// fixed level and color
					case -4:
						// -4 expects three comma-separated numbers: level, color, color
						// temperature. For example, 50,-1,2700 sends level 50 and color
						// temperature 2700 but no color. Any other count of parts sends nothing.
						String values[] = widgetEntry.getExtraString().split(",");
						if(values.length == 3)
						{
							intent.setClass(context, ConnectionService.class);
							intent.putExtra("action", "smarthomeSetColor");
							
							// Level is sent only if 0 or more; color and color temperature are
							// left out when -1.
							int level = Integer.parseInt(values[0]);
							int color = Integer.parseInt(values[1]);
							int colorTemperature = Integer.parseInt(values[2]);
							Log.d("WidgetProvider.smartHome: level = " + level + ", color = " + color + ", colorTemperature = " + colorTemperature);
							
							if(level >= 0)
								intent.putExtra("level", level);
							if(color != -1)
								intent.putExtra("color", color);
							if(colorTemperature != -1)
								intent.putExtra("colorTemperature", colorTemperature);
								
							Main.startForegroundService(context, intent);
						}
						break;
					}
				}
				else if(smartHomeEntry.isBlind())
				{
					// switchTo picks the blind action: 1 opens, 0 closes, -2 stops, -1 steps
					// through the open/close/stop cycle, and -4 moves to the level in extraInt.
					// Other codes do nothing.
					int action = widgetEntry.getSwitchTo();
					Intent intent = new Intent();
					intent.putExtra("boxid", widgetEntry.getBoxId());
					intent.putExtra("id", smartHomeEntry.getId());
					intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
					// -3 = blind dialog
					if(action == -3)
					{
						intent.setClass(context, BlindDialog.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
					// open, close, stop, toggle
					else if(action == 1 || action == 0 || action == -2 || action == -1)
					{
						intent.setClass(context, ConnectionService.class);
						intent.putExtra("action", "smarthomeSetBlind");
						// Example: switchTo 0 sends the target close, and -2 falls through to
						// stop.
						intent.putExtra("target", action == -1 ? "open_close_stop" : action == 1 ? "open" : action == 0 ? "close" : "stop");
						Main.startForegroundService(context, intent);
					}
					// -4 = fixed level
					else if(action == -4)
					{
						intent.setClass(context, ConnectionService.class);
						intent.putExtra("action", "smarthomeSetBlind");
						intent.putExtra("level", widgetEntry.getExtraInt());
						Main.startForegroundService(context, intent);
					}
				}
				else if(smartHomeEntry.isSwitchable()  || smartHomeEntry.isTemplate())
				{
					// For sockets and templates, -5 opens statistics, and every other code sends
					// the same switch request.
					if(widgetEntry.getSwitchTo() == -5)
					{
						Intent intent = new Intent(context, SmartHomeStatistics.class);
						intent.putExtra("boxid", smartHomeEntry.getBoxId());
						intent.putExtra("name", smartHomeEntry.getName());
						intent.putExtra("ain", smartHomeEntry.getAin());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(context, ConnectionService.class);
						intent.putExtra("action", "smarthomeSwitch");
						intent.putExtra("boxid", widgetEntry.getBoxId());
						intent.putExtra("id", smartHomeEntry.getId());
						intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
						Main.startForegroundService(context, intent);
					}
				}
			}
		}				
	}

	/**
	 * Progress is cleared and the widget redrawn before the fax screen opens.
	 */
	private void sendFax(Context context, WidgetEntry widgetEntry)
	{
		stopProgressAndUpdate(context, widgetEntry);
		
		Intent intent = new Intent(context, SendFax.class);
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	
	/**
	 * Changes one app preference chosen by the action id's position in widgetSettingsEntries, the
	 * same lookup update uses. Values switched off are kept in the entry's extra fields so that a
	 * later toggle can restore them. The entry is saved when stopProgressAndUpdate runs 500 ms
	 * later.
	 */
	private void settings(Context context, WidgetEntry widgetEntry)
	{
		List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.widgetSettingsEntries));
		int position = list.indexOf(widgetEntry.getActionId());
		int boxId = widgetEntry.getBoxId();

		Log.d("WidgetProvider.settings: entry = " + widgetEntry + ", index = " + position);

		startProgress(context, widgetEntry);
		
		long interval;
		String current;
		// toggle is 1 for switchTo -1. Otherwise switchTo 1 means on, and any other value means
		// off.
		int toggle = widgetEntry.getSwitchTo() == -1 ? 1 : 0;
		boolean switchedOn = widgetEntry.getSwitchTo() == 1;
		switch(position)
		{
			// background
			case 0:
				interval = Long.parseLong(Settings.getPreference(context, boxId, "interval"));

				// Example: a toggle with an interval of 3600000 stores it in extraInt and writes
				// 0. The next toggle reads 3600000 back, and if nothing was stored (-1) one hour
				// is used.
				if(toggle != 0)
				{
					// switch off
					if(interval > 0)
					{
						// The cast to int holds intervals up to about 24 days, since extraInt is
						// an int.
						widgetEntry.setExtraInt((int) interval);
						interval = 0;
					}
					// switch on
					else
					{
						interval = widgetEntry.getExtraInt();
						if(interval == -1)
							interval = 60 * 60 * 1000;
					}
				}
				else if(switchedOn)
					interval = 60 * 60 * 1000;
				else
					interval = 0;
				Settings.setPreference(context, boxId, "interval", String.valueOf(interval));

				CallsList.notification(context, boxId, true);
				break;
			// auto sync
			case 1:
				// The auto sync interval uses the same store-and-restore toggle, with ten minutes
				// as the fallback.
				interval = Long.parseLong(Settings.getPreference(context, boxId, "intervalwifi"));

				if(toggle != 0)
				{
					// switch off
					if(interval > 0)
					{
						widgetEntry.setExtraInt((int) interval);
						interval = 0;
					}
					// switch on
					else
					{
						interval = widgetEntry.getExtraInt();
						if(interval == -1)
							interval = 10 * 60 * 1000;
					}
				}
				Settings.setPreference(context, boxId, "intervalwifi", String.valueOf(interval));
					
				CallsList.notification(context, boxId, true);
				switchedToast(context, widgetEntry, interval > 0);
				break;
			// notification
			case 2:					
				boolean state = Settings.getBoolPreference(context, boxId, "notification");
				// Boolean settings follow one pattern: a toggle inverts the stored value, and
				// otherwise switchedOn from switchTo is written.
				switchedOn = toggle != 0 ? !state : switchedOn;

				Settings.setPreference(context, boxId, "notification", switchedOn);

				CallsList.notification(context, boxId, true);
				switchedToast(context, widgetEntry, switchedOn);
				break;
			// ringtone
			case 3:
				current = Settings.getPreference(context, boxId, "ringtone");

				// A ringtone toggle keeps the current URI in extraString when switching off and
				// restores it when switching on, falling back to the default notification sound if
				// nothing was kept.
				if(toggle != 0)
				{
					// ringtone off
					if(Tools.isEmpty(current) == false)
					{
						// The kept URI is saved with the entry later by stopProgressAndUpdate.
						widgetEntry.setExtraString(current);
						current = "";
					}
					// ringtone on
					else
					{
						current = widgetEntry.getExtraString();
						if(Tools.isEmpty(current))
							current = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
					}
				}
				else if(switchedOn)
					current = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
				else
					current = "";
				Settings.setPreference(context, boxId, "ringtone", current);

				switchedToast(context, widgetEntry, Tools.isNotEmpty(current));
				break;
			// vibrate
			case 4:
				state = Settings.getBoolPreference(context, boxId, "vibrate");

				switchedOn = toggle != 0 ? !state : switchedOn;

				Settings.setPreference(context, boxId, "vibrate", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
			// speech
			case 5:
				state = Settings.getBoolPreference(context, boxId, "notificationspeech");

				switchedOn = toggle != 0 ? !state : switchedOn;

				Settings.setPreference(context, boxId, "notificationspeech", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
			// call monitor
			case 6:
				state = Settings.getPreference(context, boxId, "callmonitor", false);

				switchedOn = toggle != 0 ? !state : switchedOn;
				// The call monitor service is started or stopped to match the new setting.
				Settings.setPreference(context, boxId, "callmonitor", switchedOn);

				if(switchedOn)
					CallMonitor.startCallMonitorService(context, boxId);
				else
					CallMonitor.stopCallMonitorService(context, boxId);

				switchedToast(context, widgetEntry, switchedOn);
				break;

			// call monitor ringtone
			case 7:
				current = Settings.getPreference(context, boxId, "callmonitorringtone");

				if(toggle != 0)
				{
					// ringtone off
					if(Tools.isEmpty(current) == false)
					{
						widgetEntry.setExtraString(current);
						current = "";
					}
					// ringtone on
					else
					{
						current = widgetEntry.getExtraString();
						if(Tools.isEmpty(current))
							current = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
					}
				}
				else if(switchedOn)
					current = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
				else
					current = "";

				Settings.setPreference(context, boxId, "callmonitorringtone", current);
				switchedToast(context, widgetEntry, Tools.isNotEmpty(current));
				break;
			// call monitor vibrate
			case 8:
				state = Settings.getBoolPreference(context, boxId, "callmonitorvibrate");

				switchedOn = toggle != 0 ? !state : switchedOn;
				Settings.setPreference(context, boxId, "callmonitorvibrate", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
			// call monitor speech
			case 9:
				state = Settings.getBoolPreference(context, boxId, "callmonitorspeech");

				switchedOn = toggle != 0 ? !state : switchedOn;
				Settings.setPreference(context, boxId, "callmonitorspeech", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
			// call monitor popup
			case 10:
				state = Settings.getPreference(context, boxId, "callmonitoralert", true);

				switchedOn = toggle != 0 ? !state : switchedOn;
				Settings.setPreference(context, boxId, "callmonitoralert", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
				
			// speech volume
			case 11:
				// Speech volume is global and follows the same store-and-restore scheme, with 100
				// as the fallback level.
				int value = Integer.parseInt(Settings.getPreference(context, "speechvolume", "100"));

				if(toggle != 0)
				{
					// off
					if(value > 0)
					{
						widgetEntry.setExtraInt(value);
						value = 0;
					}
					// on
					else
					{
						// A stored -1 means no earlier level was kept, so full volume is used.
						value = widgetEntry.getExtraInt();
						if(value == -1)
							value = 100;
					}
				}
				else if(switchedOn)
					value = 100;
				else
					value = 0;
				
				Settings.setPreference(context, "speechvolume", String.valueOf(value));
					
				switchedToast(context, widgetEntry, value > 0);
				break;
			// lights
			case 12:					
				state = Settings.getBoolPreference(context, boxId, "lights");
				switchedOn = toggle != 0 ? !state : switchedOn;

				Settings.setPreference(context, boxId, "lights", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
			// integration
			case 13:					
				state = Settings.getPreference(context, boxId, "integration", false);
				switchedOn = toggle != 0 ? !state : switchedOn;

				Settings.setPreference(context, boxId, "integration", switchedOn);

				switchedToast(context, widgetEntry, switchedOn);
				break;
		}

		// After 500 ms progress is cleared and the widget redrawn with the new setting state,
		// which also saves the changed extra fields.
		new Handler().postDelayed(()-> stopProgressAndUpdate(context, widgetEntry), 500);
	}

	/**
	 * Guest access changes only while the main WLAN is on in some band. With cached guest data and
	 * either a shortcut or an action other than the first widgetWlanGuestEntries item, the current
	 * guest settings are resent with a new activate flag; otherwise the guest dialog opens.
	 */
	private void wlanGuest(Context context, WidgetEntry widgetEntry)
	{
		WlanState wlanState =  MiscDatabase.getInstance().queryWLan(context.getContentResolver(), widgetEntry.getBoxId());
		if(wlanState != null && (wlanState.getState24() == 1 || wlanState.getState5() == 1))
		{
			WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), widgetEntry.getBoxId());
			Log.d("WidgetProvider.wlanGuest: wlanGuestState = " + wlanGuestState);
	
			String action = widgetEntry.getActionId();
			Log.d("WidgetProvider.wlanGuest: action = " + action);
			// A null action counts as the first entry and leads to the dialog unless the widget is
			// a shortcut.
			if( wlanGuestState != null
			&& (action != null && Arrays.asList(context.getResources().getStringArray(R.array.widgetWlanGuestEntries)).indexOf(action) > 0 
			||  	widgetEntry.isShortcut()))
			{
				// 1 = guest access on, 2 = guest access off
				int activate = wlanGuestState.getActivateGuestAccess() == 1 ? 2 : 1;
		
				// By default the flag flips the cached state (on gives 2, anything else 1).
				// switchTo 1 or 0 forces on or off.
				switch(widgetEntry.getSwitchTo())
				{
					case 1:
						activate = 1;
						break;
					case 0:
						activate = 2;
						break;
				}
		
				Intent intent = new Intent(context, ConnectionService.class);
				intent.putExtra("action", "wlanguestset");
				intent.putExtra("boxid", widgetEntry.getBoxId());
				intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
				intent.putExtra("mode", wlanGuestState.getMode());
				intent.putExtra("ssid", wlanGuestState.getGuestSsid());
				intent.putExtra("password", wlanGuestState.getWpaKey());
				intent.putExtra("activate", activate);
				// Down time is passed only when it is active, else 0.
				intent.putExtra("downTime", wlanGuestState.isDownTimeActiv() ? wlanGuestState.getDownTimeValue() : 0);
            Main.startForegroundService(context, intent);
			}
			else
			{
				stopProgressAndUpdate(context, widgetEntry);
				// Progress is cleared before the dialog opens, since no service call follows on
				// this path.
				Intent intent = new Intent(context, WlanGuestDialogWidget.class);
				intent.putExtra("boxid", widgetEntry.getBoxId());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
				context.startActivity(intent);
			}
		}
		else
		{
			Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Progress is cleared and the widget redrawn before the call-through dialog opens.
	 */
	private void callthrough(Context context, WidgetEntry widgetEntry)
	{
		stopProgressAndUpdate(context, widgetEntry);

		Intent intent = new Intent(context, CallthroughDialog.class);
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}


	/**
	 * Same as callthrough, opening the dial helper dialog.
	 */
	private void dialHelper(Context context, WidgetEntry widgetEntry)
	{
		stopProgressAndUpdate(context, widgetEntry);

		Intent intent = new Intent(context, DialHelperDialog.class);
		intent.putExtra("boxid", widgetEntry.getBoxId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}


	/**
	 * Switches WLAN on a worker thread. The cached state is read, the target band states are
	 * computed (1 on, 2 off) and the box request is made. The main-looper handler parses the
	 * returned page into a WlanState and treats a known 2.4 GHz state as success. All three WLAN
	 * types are redrawn afterwards, since they share the cached state.
	 */
	private void wlan(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.wlan: entry = " + widgetEntry);

		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle reply = msg.getData();
				String page = reply.getString("page");
				String error = reply.getString("errormessage");

				// The page is parsed even on failure; a missing page then leads to the error
				// branches below.
				WlanState wlanState = new WlanState(page);
				Log.d("WidgetProvider.wlan.handler: wlanState = " + wlanState);
							
				// A parsed 2.4 GHz state of 0 means the page gave no usable state, so an error
				// toast is shown instead.
				if(wlanState.getState24() != 0)
				{
					MiscDatabase.getInstance().updateWlan(context.getContentResolver(), widgetEntry.getBoxId(), wlanState);
				
					// WLAN global
					if(widgetEntry.getType() == 18)
					{
						// For the global type, the shortcut toast reports on only if both bands
						// are on.
						switchedToast(context, widgetEntry, wlanState.getState24() == 1 && wlanState.getState5() == 1);
					}
					// WLAN 2.4 GHz
					else if(widgetEntry.getType() == 2)
					{
						switchedToast(context, widgetEntry, wlanState.getState24() == 1);
					}
					else
					{
						switchedToast(context, widgetEntry, wlanState.getState5() == 1);
					}
					// The broadcast lets other screens of the box reload their WLAN data.
					context.sendBroadcast(new Intent("de.galdeto.boxtogo.Wlan.UPDATE").putExtra("boxid", widgetEntry.getBoxId()));
				}
				else if(error != null && error.length() > 0)
				{
					String errorText = context.getResources().getString(R.string.wlanSetError) + " (" + error + ")";
	            Toast.makeText(context, Html.fromHtml(errorText).toString(), Toast.LENGTH_LONG).show();				
				}
				else
					Toast.makeText(context, R.string.wlanSetError, Toast.LENGTH_LONG).show();

				stopProgressAndUpdate(context, widgetEntry);
				// Each type is refreshed separately, because updateAll sends one type per
				// broadcast.
				updateAll(context, 18);
				updateAll(context, 2);
				updateAll(context, 10);
			}
		};

		startProgress(context, widgetEntry);
					
		Thread thread = new Thread()
		{
			@Override 
			public void run()
			{
				Message msg = new Message();
				Bundle data = new Bundle();
				// The thread works from the cached state; without one it sends an empty bundle and
				// the handler shows the plain error toast.
				WlanState wlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), widgetEntry.getBoxId());
				if(wlanState != null)
				{
					boolean toggle = widgetEntry.getSwitchTo() == -1;
					boolean switchedOn = widgetEntry.getSwitchTo() == 1;
				
					Log.d("WidgetProvider.wlan: toggle = " + toggle + ", switchOn = " + switchedOn );

					// 1 = on, 2 = off
					int wlanState24 = wlanState.getState24();
					int wlanState5 = wlanState.getState5();

					// Example for a type 18 toggle: states 1 and 2 (one band on) become 2 and 2,
					// so any band on turns both off; two bands off become 1 and 1.
					if(widgetEntry.getType() == 18)
					{
						if(toggle)
						{
							if(wlanState24 == 1 || wlanState5 == 1)
							{
								wlanState24 = 2;
								wlanState5 = 2;
							}
							else
							{
								wlanState24 = 1;
								wlanState5 = 1;
							}
						}
						else
						{
							// Without a toggle, both bands get the same forced state.
							wlanState24 = switchedOn ? 1 : 2;
							wlanState5 = switchedOn ? 1 : 2;
						}
					}
					else if(widgetEntry.getType() == 2)
					{
						if(toggle)
							wlanState24 = wlanState24 == 1 ?  2 : 1;
						else
							wlanState24 = switchedOn ? 1 : 2;
					}
					else
					{
						if(toggle)
							wlanState5 = wlanState5 == 1 ?  2 : 1;
						else
							wlanState5 = switchedOn ? 1 : 2;
					}					

					Log.d("WidgetProvider.wlan: wlanState = " + wlanState + ", newState24 = " + WlanState.stateToStr(wlanState24) + ", newState5 = " + WlanState.stateToStr(wlanState5));
					
					try
					{
						Connection connection = Connection.connectionHelper(context, widgetEntry.getBoxId(), R.string.wlanTitle);
						// The global type sends only the 2.4 GHz target to setWlanGlobal. The band
						// types send both targets to setWlan, where the unchanged band keeps its
						// cached value.
						String page = widgetEntry.getType() == 18 ? connection.setWlanGlobal(widgetEntry.getBoxId(), wlanState, wlanState24) : connection.setWlan(widgetEntry.getBoxId(), wlanState, wlanState24, wlanState5);
						data.putString("page", page);
					}
					catch(Exception e)
					{
						Log.w("WidgetProvider.wlan", e);
						data.putString("errormessage", e.getMessage());
					}
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}	


	/**
	 * A missing diversion clears the action id and opens configuration. Otherwise the worker
	 * thread changes the cached entry according to its kind and sends it, and the handler parses
	 * the returned page into the cache or shows a two-factor dialog or an error.
	 */
	private void diversion(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.diversion: entry = " + widgetEntry);

		DiversionArray diversionArray = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), widgetEntry.getBoxId());
		final DiversionEntry diversionEntry = diversionArray.get(widgetEntry.getActionId());

		if(diversionEntry == null)
		{
			Toast.makeText(context, context.getString(R.string.diversionActionNotFound, widgetEntry.getActionId()), Toast.LENGTH_LONG).show();
			widgetEntry.setActionId("");
			MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
			configure(context, widgetEntry.getWidgetId());
		}
		else
		{
			// start progress indicator on Android 14 and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				WidgetProgress.start(context);
			
			final Handler handler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					final Bundle reply = msg.getData();
					final String page = reply.getString("data");
					String errorMessage = reply.getString("errormessage");
					// The two-factor state arrives as a Parcelable in the reply bundle.
					final TwoFactor twoFactor = reply.getParcelable("twoFactor");
					
					Log.d("WidgetProvider.diversion: errorMessage = " + errorMessage + "  twoFactor = " + twoFactor);

					// stop progress indicator
					WidgetProgress.stop(context);

					// A two-factor request takes precedence over errors and opens the confirmation
					// dialog for this widget.
					if(twoFactor != null && twoFactor.isNeeded())
					{
						Context internal = context;
						Intent intent = new Intent(internal, TwoFactorDialog.class);
						intent.putExtra("twoFactor", twoFactor);
						intent.putExtra("title", internal.getString(R.string.diversion));
						intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						internal.startActivity(intent);
					}
					else if(Tools.isNotEmpty(errorMessage))
					{
						String errorText = context.getString(R.string.diversionSetError) + " (" + errorMessage + ")";
						Toast.makeText(context, Html.fromHtml(errorText).toString(), Toast.LENGTH_LONG).show();			
					}
					else
					{
						DiversionArray diversionArray = Diversion.parseDiversion(context, page);
						// An empty parse result counts as failure even without an error message.
						if(diversionArray.size() > 0)
						{
							Log.d("WidgetProvider.diversion: diversionArray = " + diversionArray);

							// On success the parsed list replaces the cached diversions of the
							// box, and other screens are told by broadcast.
							MiscDatabase.getInstance().updateDiversion(context.getContentResolver(), widgetEntry.getBoxId(), diversionArray);

							context.sendBroadcast(new Intent("de.galdeto.boxtogo.Diversion.UPDATE").putExtra("boxid", widgetEntry.getBoxId()));

							// toast for shortcuts and for widgets that switch to a fixed state, not for toggling widgets
							if(widgetEntry.isShortcut() || widgetEntry.getSwitchTo() != -1)
							{
								Toast.makeText(context, context.getString(R.string.diversionsetok, widgetEntry.getActionId()), Toast.LENGTH_LONG).show();
							}
						}						
						else
						{
							Toast.makeText(context, R.string.diversionSetError, Toast.LENGTH_LONG).show();
						}
					}
					
					stopProgressAndUpdate(context, widgetEntry);
				}
			};

			startProgress(context, widgetEntry);
			Thread uiThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Connection connection = Connection.connectionHelper(context, widgetEntry.getBoxId(), R.string.diversion);
						// page holds the reply of setDiversion unless the firmware sub-version is
						// 05.27 or later, where it is replaced by a reload (data.lua from 06.69,
						// rul_list.lua before); the handler parses whichever page arrives.
						String page = null;
						// -1 = toggle, -2 = use the extra string as target
						int toggle = widgetEntry.getSwitchTo();
						int extra = widgetEntry.getExtraInt();
						Log.d("WidgetProvider.diversion: diversionEntry = " + String.valueOf(diversionEntry));
						Log.d("WidgetProvider.diversion: extra = " + extra);
						
						if(diversionEntry instanceof DiversionFonEntry)
						{
							DiversionFonEntry diversionFonEntry = (DiversionFonEntry) diversionEntry;
							
							// With -2 only the target changes, and the mode is sent as cached.
							if(toggle == -2)
							{
								diversionFonEntry.setZiel(widgetEntry.getExtraString());
							}
							else if(toggle != -1) 
								diversionFonEntry.setMode(toggle);
							else
							{
								// Phone diversion toggle: mode 1 becomes 0; mode 0 becomes the
								// mode kept in extraInt, or 1; any other mode, such as 3, is saved
								// to extraInt and set to 0, so the next toggle restores 3.
								if(diversionFonEntry.getMode() == 1)
									diversionFonEntry.setMode(0);
								else if(diversionFonEntry.getMode() == 0)
								{
									if(extra != -1)
										diversionFonEntry.setMode(extra);
									else
										diversionFonEntry.setMode(1);
								}
								else
								{
									widgetEntry.setExtraInt(diversionFonEntry.getMode());
									MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
									diversionFonEntry.setMode(0);
								}
							}
										
							Log.d("WidgetProvider.diversion: diversionFonEntry = " + diversionFonEntry);
							page = connection.setDiversion(diversionFonEntry);
						}
						
						if(diversionEntry instanceof DiversionMsnEntry)
						{
							DiversionMsnEntry diversionMsnEntry = (DiversionMsnEntry) diversionEntry;
							
							if(toggle == -2)
							{
								diversionMsnEntry.setZiel(widgetEntry.getExtraString());
							}
							else if(toggle != -1) 
								diversionMsnEntry.setAction(toggle);
							else
							{
								// MSN toggle works the same way with 5 as off and 0 as default on:
								// action 0 becomes 5, 5 becomes the action kept in extraInt or 0,
								// and any other action is kept and set to 5.
								if(diversionMsnEntry.getAction() == 0)
									diversionMsnEntry.setAction(5);
								else if (diversionMsnEntry.getAction() == 5)
								{
									if(extra != -1)
										diversionMsnEntry.setAction(extra);
									else
										diversionMsnEntry.setAction(0);
								}
								else
								{
									widgetEntry.setExtraInt(diversionMsnEntry.getAction());
									MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
									diversionMsnEntry.setAction(5);
								}
							}

							Log.d("WidgetProvider.diversion: diversionMsnEntry = " + diversionMsnEntry);
							page = connection.setDiversion(diversionMsnEntry);
						}
						
						if(diversionEntry instanceof DiversionRubEntry)
						{
							DiversionRubEntry diversionRubEntry = (DiversionRubEntry) diversionEntry;
							
							// Diversions of type Rub have no mode; any switchTo other than 1 or -1
							// sets them inactive.
							if(toggle == -2)
								diversionRubEntry.setZiel(widgetEntry.getExtraString());
							else if(toggle != -1) 
								diversionRubEntry.setActive(toggle == 1);
							else
							{
								// A plain toggle inverts the active flag.
								diversionRubEntry.setActive(!diversionRubEntry.isActive() );
							}
							
							Log.d("WidgetProvider.diversion: diversionRubEntry = " + diversionRubEntry);
							page = connection.setDiversion(diversionRubEntry);
						}
						
						// reload the diversion page from the box
						if(BoxInfo.hasMinSubVersion(context, widgetEntry.getBoxId(), "06.69"))
							page = connection.postWithSidToString("/data.lua", "page", "callRedi");
						else if(BoxInfo.hasMinSubVersion(context, widgetEntry.getBoxId(), "05.27"))
							page = connection.getWithSidToString("/fon_num/rul_list.lua", "");
	
						// send diversion page to handler
						Tools.sendMessage(handler, "data", page);
					}
					catch (Exception e)
					{
						Log.w("WidgetProvider.diversion", e);
						Tools.sendMessage(handler, e);
					}
				}
			};
			uiThread.start();
		}
	}

	/**
	 * Opens a box web page. The action id is the link title, looked up in the overview links
	 * merged with the user-defined links; an unknown title sends an empty link.
	 */
	private void userinterface(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.userinterface: entry = " + widgetEntry);
		if(widgetEntry != null)
		{
			String action = widgetEntry.getActionId();
			Log.d("WidgetProvider.userinterface: action = " + action);
			if(Tools.isNotEmpty(action))
			{
				// The overview map comes first, so user-defined links with the same title replace
				// it.
				LinkedHashMap<String, String> userinterfaceMap = Main.userinterfaceOverviewLinks(context, widgetEntry.getBoxId());
				
				// user defined links
				SortedMap<String, String> linksArray = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), widgetEntry.getBoxId(), "userinterfacelinks", null);
				if(linksArray != null)
				{
					userinterfaceMap.putAll(linksArray);
				}
				
				String deeplink = "";
				if(userinterfaceMap.containsKey(widgetEntry.getActionId()))
				{
					deeplink  = userinterfaceMap.get(widgetEntry.getActionId());
				}
				Log.d("WidgetProvider.userinterface: deeplink = " + deeplink);
				
		      Intent intent = new Intent(context, ConnectionService.class);
		      intent.putExtra("action", "userInterface");
		      intent.putExtra("boxid", widgetEntry.getBoxId());
		      intent.putExtra("title", action);
		      intent.putExtra("link", deeplink);
		      intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
		      Main.startForegroundService(context, intent);
			}
		}
	}
	
	/**
	 * Reboot runs the connection call on a worker thread. A reply without errormessage means
	 * success, and the handler always clears progress.
	 */
	private void reboot(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.reboot");

		Handler handler = new Handler(context.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.d("WidgetProvider.reboot.handler");
				Bundle reply = msg.getData();
				String errorMessage = reply.getString("errormessage");
				// The success message is empty, so a null error string is the only sign of
				// success.
				if(errorMessage == null)
					Toast.makeText(context, R.string.rebootOk, Toast.LENGTH_LONG).show();
				else
				{
					String errorText = context.getResources().getString(R.string.rebootError) + " ("+ errorMessage + ")";
	            Toast.makeText(context, Html.fromHtml(errorText).toString(), Toast.LENGTH_LONG).show();
				}
				
				stopProgressAndUpdate(context, widgetEntry);
			}
		};

		startProgress(context, widgetEntry);
		
		Thread uiThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Connection connection = Connection.connectionHelper(context, widgetEntry.getBoxId(), R.string.rebootTitle);
					connection.reboot();
					// Success is reported only after reboot() returns without throwing.
					handler.sendEmptyMessage(0);								
				}
				catch (Exception e)
				{
					Log.w("WidgetProvider.reboot", e);
					Tools.sendMessage(handler, "errormessage", e.getMessage());
				}
			}
		};
		uiThread.start();
}

	/**
	 * Same pattern as reboot, using the reconnect call and its own texts.
	 */
	private void reconnect(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.reconnect: entry = " + widgetEntry);
		
		Handler handler = new Handler(context.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.d("WidgetProvider.reconnect.handler");

				Bundle reply = msg.getData();
				String error = reply.getString("errormessage");
				Log.d("WidgetProvider.reconnect.handler: errorMessage = " + error);
				if(error == null)
				{
					Toast.makeText(context, R.string.reconnectOk, Toast.LENGTH_LONG).show();
				}
				else
				{
					String errorText = context.getString(R.string.reconnectError) + " (" + error + ")";
	            Toast.makeText(context, Html.fromHtml(errorText).toString(), Toast.LENGTH_LONG).show();				
				}
					
				stopProgressAndUpdate(context, widgetEntry);
			}
		};

		startProgress(context, widgetEntry);
		
		Thread uiThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Connection connection = Connection.connectionHelper(context, widgetEntry.getBoxId(), R.string.reconnect);
					connection.reconnect();
					handler.sendEmptyMessage(0);								
				}
				catch (Exception e)
				{
					Log.w("WidgetProvider.reconnect", e);
					Tools.sendMessage(handler, "errormessage", e.getMessage());
				}
			}
		};
		uiThread.start();
	}
	

   /**
    * Looks up the wakeable computer by action id. A missing one clears the action id and opens
    * configuration; otherwise ConnectionService wakes it by its id.
    */
   private void wake(Context context, WidgetEntry widgetEntry)
   {
		Log.d("WakeOnLan.wake: entry = " + widgetEntry);
		WakeOnLanEntry wakeOnLanEntry = MiscDatabase.getInstance().queryWakeOnLan(context, widgetEntry.getBoxId(), WakeOnLanEntry.FILTER_WAKEABLE).get(widgetEntry.getActionId());
		Log.d("WakeOnLan.wake: wakeOnLanEntry = " + wakeOnLanEntry);
		if(wakeOnLanEntry == null)
		{
			Toast.makeText(context, context.getString(R.string.computerNotFound), Toast.LENGTH_LONG).show();
			widgetEntry.setActionId("");
			MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
			configure(context, widgetEntry.getWidgetId());
			return;
		}
		
      Intent intent = new Intent(context, ConnectionService.class);
      intent.putExtra("action", "wake");
      intent.putExtra("boxid", widgetEntry.getBoxId());
      // The service takes an array of ids, here with a single entry.
      intent.putExtra("ids", new long[] {wakeOnLanEntry.getId()});
      intent.putExtra("appWidgetId", widgetEntry.getWidgetId());
      Main.startForegroundService(context, intent);
   }


	/**
	 * Toasts appear only for shortcuts and include the entry's description in the switched on/off
	 * text. Normal widgets show the state on their icon instead.
	 */
	public static void switchedToast(Context context, WidgetEntry widgetEntry, boolean switchedOn)
	{
		if(widgetEntry != null && widgetEntry.isShortcut())
		{
			Toast.makeText(context, switchedOn ? context.getString(R.string.switchedOn, widgetEntry.getDescription()) : context.getString(R.string.switchedOff, widgetEntry.getDescription()), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The new active flag is set on the cached entry before the thread starts: it is toggled for
	 * switchTo -1 and otherwise on only for 1. The thread sends it, reads back the resulting
	 * state, stores the mailbox list, and the handler reports the result.
	 */
	private void mailbox(Context context, WidgetEntry widgetEntry)
	{
		Log.d("WidgetProvider.mailbox: entry = " + widgetEntry);
		MailboxArray mailboxArray = MiscDatabase.getInstance().queryMailbox(context.getContentResolver(), widgetEntry.getBoxId());
		final MailboxEntry mailboxEntry = mailboxArray.get(widgetEntry.getActionId());
		if(mailboxEntry == null)
		{
			Toast.makeText(context, context.getString(R.string.mailboxNotFound, widgetEntry.getActionId()), Toast.LENGTH_LONG).show();
			widgetEntry.setActionId("");
			MiscDatabase.getInstance().updateWidget(context.getContentResolver(), widgetEntry);
			configure(context, widgetEntry.getWidgetId());
		}
		else
		{
			if(widgetEntry.getSwitchTo() == -1) 
				mailboxEntry.setActive( mailboxEntry.isActive() == false);
			else 
				mailboxEntry.setActive(widgetEntry.getSwitchTo() == 1);
		
			Handler handler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					Log.d("WidgetProvider.mailbox.handler");

					Bundle reply = msg.getData();
					String errorMessage = reply.getString("errormessage");
					// isactive comes from the box's reply, not from the flag set before sending.
					boolean isActive = reply.getBoolean("isactive");
					
					if(errorMessage == null)
					{
						switchedToast(context, widgetEntry, isActive);
						context.sendBroadcast(new Intent("de.galdeto.boxtogo.Mailbox.UPDATE").putExtra("boxid", widgetEntry.getBoxId()));
					}
					else
					{
						String errorText = context.getResources().getString(R.string.mailboxseterror) + " ("+ errorMessage + ")";
	               Toast.makeText(context, Html.fromHtml(errorText).toString(), Toast.LENGTH_LONG).show();
					}
					
					stopProgressAndUpdate(context, widgetEntry);
				}
			};

			startProgress(context, widgetEntry);
					
			Thread thread = new Thread()
			{
				@Override 
				public void run()
				{
					Message msg = new Message();
					Bundle data = new Bundle();
					try
					{
						Connection connection = Connection.connectionHelper(context, widgetEntry.getBoxId(), R.string.mailbox);
						// setMailbox returns the reply as a stream, which is either closed unread
						// or parsed below.
						InputStream is = connection.setMailbox(mailboxEntry);
						
						// Boxes for which has0635ButNot7360 is true get the state through a SOAP
						// refresh; all others parse the reply page.
						if(BoxInfo.has0635ButNot7360(context, widgetEntry.getBoxId()))
						{
							if(is != null)
								is.close();
							MailboxArray mailboxArray = connection.refreshMailboxSoap(widgetEntry.getBoxId());
							MiscDatabase.getInstance().updateMailbox(context.getContentResolver(), widgetEntry.getBoxId(), mailboxArray);
							// A missing list or entry gives isactive false without an error
							// message.
							data.putBoolean("isactive", mailboxArray != null && mailboxArray.get(mailboxEntry.getId()) != null && mailboxArray.get(mailboxEntry.getId()).isActive());
						}
						else
						{
							String page = Tools.convertStreamToString(context, is, "UTF-8");
			
							MailboxArray mailboxArray = Mailbox.parse(widgetEntry.getBoxId(), page);
							MailboxEntry replyEntry = mailboxArray.get(widgetEntry.getActionId());
							// A reply without this mailbox reports mailboxNotFound, even though
							// the request itself did not throw.
							data.putBoolean("isactive", replyEntry != null && replyEntry.isActive());
							if(replyEntry == null)
								data.putString("errormessage", context.getString(R.string.mailboxNotFound, widgetEntry.getActionId()));
			
							if(mailboxArray.size() > 0)
							{
								// Before sub-version 05.27, each mailbox's details come from its
								// own webcm page, one POST per entry, and are merged into the
								// parsed entries.
								if(BoxInfo.hasMinSubVersion(context, widgetEntry.getBoxId(), "05.27") == false)
								{
									for(MailboxEntry entry : mailboxArray)
									{
										Map<String, String> post = new HashMap<String, String>();
										post.put("getpage","../html/de/menus/menu2.html");
										post.put("var:pagename", "fon1tam");
										post.put("var:menu", "fon");
										post.put("var:DeviceType", "Tam");
										post.put("var:TechType", "INTERN");
										post.put("var:TamNr", entry.getId() + "");
					
										// Each POST uses the current session of the connection,
										// and the TAM number selects the mailbox page.
										InputStream isTam = connection.postWithSid("/cgi-bin/webcm", post);
										String pageTam = Tools.convertStreamToString(context, isTam, "UTF-8");
										Mailbox.parse(pageTam, entry);
									}
								}
								
								Log.d("WidgetProvider.mailbox.handler: mailboxArray = " + mailboxArray);
								MiscDatabase.getInstance().updateMailbox(context.getContentResolver(), widgetEntry.getBoxId(), mailboxArray);
							}
						}
					}
					catch(Exception e)
					{
						// Any failure reaches the handler as errormessage, which shows an error
						// toast instead of the switched toast.
						data.putString("errormessage", e.getMessage());
					}
					msg.setData(data);
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}
}
