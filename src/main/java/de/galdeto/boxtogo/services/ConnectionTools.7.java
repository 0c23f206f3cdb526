package de.galdeto.boxtogo.services;

import android.content.Context;
import android.graphics.Color;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.smarthome.ColorSelectDialog;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;
import java.net.URLEncoder;

/**
 * Holds the Context in a static field so the worker threads started below can reach resources, the
 * database and the widgets.
 */
public class ConnectionTools {
	private static Context context;

	private static ConnectionTools instance = null;

	/**
	 * Wear updates and errors are only logged here.
	 */
	private void updateWearSmartHome(final int connectionId, final SmartHomeArray smartHomeArray) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId);
	}

	private void updateWearSmartHome(int connectionId, SmartHomeEntry smartHomeEntry) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId + ", entry = " + smartHomeEntry);
	}

	private void sendErrorMessageWear(int connectionId, String errorMessage) {
		Log.d("ConnectionTools.updateWearSmartHome: connectionId = " + connectionId + ", errorMessage = " + errorMessage);
	}

	///// Smarthome /////

	/**
	 * Sets the target temperature or the boost of a smart home device on a background thread.
	 *
	 * @param boost <0 = set temperature, 0 = boost off, >0 = boost on for this many minutes
	 * @param temperature target temperature, used only if boost < 0
	 */
	private void setSmartHomeTemperature(final int boxId, final long id, final int widgetId, final String tag,
			final int temperature, final int boost, final int connectionId) {
		Log.d("ConnectionTools.setSmartHomeTemperature: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId
				+ ", tag = " + tag + ", temperature = " + temperature + ", boost = " + boost + ", connectionId = "
				+ connectionId);

		// The entry is loaded on the calling thread and then read and changed by the worker
		// thread.
		final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
		Log.d("ConnectionTools.setSmartHomeTemperature: smartHomeEntry = " + smartHomeEntry);

		new Thread() {
			@Override
			public void run() {
				// A non-negative widgetId starts the widget progress, and widgetId 0 suppresses
				// toasts. So 0 means progress but no toast, and a negative id means a toast
				// without progress.
				if (widgetId >= 0) {
					WidgetProviderSmartHome.startRefreshAnimation(context);
					WidgetProvider.startProgress(context, widgetId);
				}

				startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");

				try {
					final Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);

					// Encoded because the AIN goes into the query string.
					final String ain = URLEncoder.encode(smartHomeEntry.getAin());

					long endtime = 0;
					if (boost > 0) {
						// boost is given in minutes
						final long nowTime = System.currentTimeMillis() / 1000;
						// The result is a Unix time in seconds, computed in long. For example,
						// boost 30 gives now + 1800. Boost 0 leaves endtime at 0, which turns the
						// boost off.
						endtime = nowTime + (boost * 60L);
					}

					final String switchcmd;
					if (boost >= 0) {
						switchcmd = "sethkrboost&endtimestamp=" + endtime;

					} else {
						switchcmd = "sethkrtsoll&param=" + temperature;
					}

					final String page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
					Log.d("ConnectionTools.setSmartHomeTemperature: page = \"" + page + "\"");

					// the box answers with the new temperature or the boost end time
					final int newTemperature = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
					Log.d("ConnectionTools.setSmartHomeTemperature: newTemperature or boost = " + newTemperature);

					if (boost >= 0) {
						smartHomeEntry.setBoostActive(boost > 0);
						smartHomeEntry.setBoostEndTime(newTemperature);

						if (widgetId != 0) {
							// The boost value must appear in R.array.boostEntryValues so that the
							// matching label from R.array.boostEntries is shown.
							final String[] boostEntries = context.getResources().getStringArray(R.array.boostEntries);
							final int[] boostValues = context.getResources().getIntArray(R.array.boostEntryValues);
							final String boostMinutes = context.getString(R.string.boostMinutes, boostEntries[Tools.indexOf(boost, boostValues)]);
							toast(boostMinutes);
						}

					} else {
						smartHomeEntry.setTemperatureSoll(newTemperature);
						// The exception skips the database update below, so the -1 set above is
						// only held in memory.
						if (newTemperature == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeTemperature));
						}
						if (widgetId != 0) {
							final String message;
							// The box reports 254 and 253 instead of a temperature, and these
							// select the on and off messages.
							if (newTemperature == 254) {
								message = context.getString(R.string.smarthomeTemperatureChangedOn);

							} else if (newTemperature == 253) {
								message = context.getString(R.string.smarthomeTemperatureChangedOff);

							} else {
								message = context.getString(R.string.smarthomeTemperatureChanged, Float.valueOf(smartHomeEntry.decodeTemperature(newTemperature, true)));
							}
							toast(message);
						}
					}

					MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

					// update wear app
					updateWearSmartHome(connectionId, smartHomeEntry);

				} catch (Exception e) {
					Log.w("ConnectionTools.setSmartHomeTemperature", e);
					if (widgetId != 0) {
						toast(e);

					} else {
						sendErrorMessage("de.galdeto.boxtogo.Smarthome.UPDATE", boxId, e, "ConnectionTools.setSmartHomeTemperature");
						sendErrorMessageWear(connectionId, e);
					}
				}

				// Cleanup runs after both success and failure, since every exception is caught
				// above.
				stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");

				WidgetProviderSmartHome.stopRefreshAnimation(context);
				WidgetProvider.stopProgress(context, widgetId);
				WidgetProvider.updateAll(context, 13);
				WidgetProviderSmartHome.updateAll(context);

				finishJob(tag);

				// refresh smartHome from box if it's a group or a member
				if (smartHomeEntry.isGroup() || isMember(smartHomeEntry)) {
					refreshSmartHome(boxId, id, widgetId);
				}
			}
		}.start();
	}

	/**
	 * Sets level, colour and colour temperature of a smart home device on a background thread.
	 *
	 * @param level 0-255, -1 = ignore
	 * @param color ARGB, -1 = ignore
	 * @param colorTemperature colour temperature, -1 = ignore
	 */
	private void setSmartHomeColor(final int boxId, final long id, final int widgetId, final String tag, final int level,
			final int color, final int colorTemperature, final int connectionId) {
		Log.d("ConnectionTools.setSmartHomeColor: boxId = " + boxId + ", id = " + id + ", widgetId = " + widgetId
				+ ", tag = " + tag + ", level = " + level + ", color = " + color + ", colorTemperature = "
				+ colorTemperature + ", connectionId = " + connectionId);

		final SmartHomeEntry smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
		Log.d("ConnectionTools.setSmartHomeColor: smartHomeEntry = " + smartHomeEntry);

		new Thread() {
			@Override
			public void run() {
				if (widgetId >= 0) {
					WidgetProviderSmartHome.startRefreshAnimation(context);
					WidgetProvider.startProgress(context, widgetId);
				}

				startRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
				startRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
				startRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");

				try {
					final Connection connection = Connection.connectionHelper(context, smartHomeEntry.getBoxId(), R.string.smartHomeTitle);

					final String ain = URLEncoder.encode(smartHomeEntry.getAin());
					String page;
					int value;

					// Each step is stored on its own. If a later step throws, the earlier changes
					// stay in the database.
					if (level != -1) {
						// level
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=setlevel&level=" + level);
						Log.d("ConnectionTools.setSmartHomeColor.level: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeLevel));
						}

						smartHomeEntry.setLevel(value);
						// The level is computed as a float to avoid integer division. For example,
						// 128 gives round(50.196) = 50 percent.
						final int levelPercentage = Math.round(((float)value / 255) * 100);
						smartHomeEntry.setLevelPercentage(levelPercentage);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							toast(context.getString(R.string.smartHomeLevelChanged, levelPercentage));
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

					// -1 is also opaque white (0xFFFFFFFF), so that colour is treated as "ignore".
					if (color != -1) {
						// set saturation and hue separate from brightness
						final float[] hsv = new float[3];
						Color.colorToHSV(color, hsv);
						// Hue stays in degrees (0-360), while saturation and value are scaled from
						// 0-1 to 0-255. Pure red gives hue 0, saturation 255 and value 255.
						final int hue = Math.round(hsv[0]);
						final int saturation = Math.round(hsv[1] * 255);
						final int brightness = Math.round(hsv[2] * 255);
						Log.d("ConnectionTools.setSmartHomeColor: hsv = " + Tools.arrayToString(hsv) + ", hue = " + hue + ", saturation = " + saturation + ", value = " + brightness);

						final String switchcmd = "setcolor&hue=" + hue + "&saturation=" + saturation + "&value=" + brightness + "&duration=0";
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
						Log.d("ConnectionTools.setSmartHomeColor.hue: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeColor));
						}

						// Hue comes from the box reply, and saturation comes from the local value.
						smartHomeEntry.setHue(value);
						smartHomeEntry.setSaturation(saturation);
						// Setting a colour clears the colour temperature, and vice versa below.
						// When both are given, the colour temperature is applied last and wins.
						smartHomeEntry.setCurrentMode(1);
						smartHomeEntry.setColorTemperature(-1);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							final String colorName = ColorSelectDialog.getColorName(context, value);
							if (Tools.isNotEmpty(colorName)) {
								toast(context.getString(R.string.smartHomeColorChanged, colorName));
							}
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

					if (colorTemperature != -1) {
						final String switchcmd = "setcolortemperature&temperature=" + colorTemperature + "&duration=0";
						page = connection.getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + ain + "&switchcmd=" + switchcmd);
						Log.d("ConnectionTools.setSmartHomeColor.colorTemperature: page = \"" + page + "\"");

						value = Tools.matchInt(page, "\\s*(\\d+)\\s*", -1);
						if (value == -1) {
							throw new Exception(context.getString(R.string.errorSmarthomeColorTemperature));
						}

						smartHomeEntry.setColorTemperature(value);
						smartHomeEntry.setHue(-1);
						smartHomeEntry.setSaturation(-1);
						smartHomeEntry.setCurrentMode(4);
						MiscDatabase.getInstance().updateSmartHome(context.getContentResolver(), smartHomeEntry);

						if (widgetId != 0) {
							toast(context.getString(R.string.smartHomeColorTemperatureChanged, value));
						}

						updateWearSmartHome(connectionId, smartHomeEntry);
					}

				} catch (Exception e) {
					Log.w("ConnectionTools.setSmartHomeColor", e);
					if (widgetId != 0) {
						toast(e);

					} else {
						// When widgetId is 0, errors go only to the colour and blind dialogs and
						// to wear, not to the Smarthome screen.
						sendErrorMessage("de.galdeto.boxtogo.ColorSelectDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeColor");
						sendErrorMessage("de.galdeto.boxtogo.BlindDialog.UPDATE", boxId, e, "ConnectionTools.setSmartHomeColor");
						sendErrorMessageWear(connectionId, e);
					}
				}

				finishJob(tag);

				// refresh smartHome from box if it's a group or a member
				if (!smartHomeEntry.isGroup() && !isMember(smartHomeEntry)) {
					stopRefreshAnimation("de.galdeto.boxtogo.Smarthome.UPDATE");
					stopRefreshAnimation("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
					stopRefreshAnimation("de.galdeto.boxtogo.BlindDialog.UPDATE");

					WidgetProviderSmartHome.stopRefreshAnimation(context);
					WidgetProvider.stopProgress(context, widgetId);
					WidgetProvider.updateAll(context, 13);
					WidgetProviderSmartHome.updateAll(context);

					// update view
					updateView("de.galdeto.boxtogo.ColorSelectDialog.UPDATE");
					updateView("de.galdeto.boxtogo.BlindDialog.UPDATE");

				} else {
					refreshSmartHome(boxId, id, widgetId);
				}
			}
		}.start();
	}
}
