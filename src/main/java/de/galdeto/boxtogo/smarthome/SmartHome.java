/*
 * Shows the smart home entries (devices, templates, scenarios and triggers) stored for one box, or
 * for all boxes when boxId is -1, as a searchable list fragment with filtering and sorting. The
 * refresh methods ask ConnectionService to fetch data. The list is read through a CursorLoader
 * over MiscContentProvider, using the saved filter bitmask, the search text and a sort order from
 * MiscDatabase. The static parse methods work without any fragment state and turn box HTML or XML
 * into SmartHomeArray entries; parseTemplateListInfos needs the device list already parsed so it
 * can name template members. Taps go to switch, color, blind, temperature or statistics screens.
 * The filter and sort dialogs write per-box preferences and then reload the cursor.
 */
package de.galdeto.boxtogo.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderSmartHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declares no instance fields of its own; boxId, context, the cursor and the refresh animation
 * come from BoxToGoListFragment.
 */
public class SmartHome extends BoxToGoListFragment {
	/**
	 * Broadcast action handed to the base class through getUpdateReceiverAction.
	 */
	public final static String INTENT_UPDATE = "de.galdeto.boxtogo.Smarthome.UPDATE";
	/**
	 * Order offsets keep the groups apart: scenarios get 1000+n, templates 2000+n and triggers
	 * 3000+n, where n is a per-parse counter. The groups only stay separate while each parse
	 * yields fewer than 1000 elements.
	 */
	public static final int    SCENARIO_ORDER_OFFSET       = 1000;
	public static final int    TEMPLATE_ORDER_OFFSET       = 2000;
	public static final int    TRIGGER_ORDER_OFFSET        = 3000;

	/**
	 * Identifiers of the events offered in eventNotifier, one per Event built there.
	 */
	public static final String KEY_EVENT_NEW                  = "smarthome_event_new";
	public static final String KEY_EVENT_REMOVED              = "smarthome_event_removed";
	public static final String KEY_EVENT_TOGGLED              = "smarthome_event_toggled";
	public static final String KEY_EVENT_SWITCHED_ON          = "smarthome_event_switched_on";
	public static final String KEY_EVENT_SWITCHED_OFF         = "smarthome_event_switched_off";
	public static final String KEY_EVENT_PRESENT              = "smarthome_event_present";
	public static final String KEY_EVENT_OFFLINE              = "smarthome_event_offline";
	public static final String KEY_EVENT_POWER_EXCEEDED       = "smarthome_event_power_exceeded";
	public static final String KEY_EVENT_POWER_BELOW          = "smarthome_event_power_below";
	public static final String KEY_EVENT_ENERGY_EXCEEDED      = "smarthome_event_energy_exceeded";
	public static final String KEY_EVENT_TEMPERATURE_EXCEEDED = "smarthome_event_temperature_exceeded";
	public static final String KEY_EVENT_TEMPERATURE_BELOW    = "smarthome_event_temperature_below";
	public static final String KEY_EVENT_BATTERY_LOW          = "smarthome_event_battery_low";
	public static final String KEY_EVENT_BATTERY_BELOW        = "smarthome_event_battery_below";
	public static final String KEY_EVENT_ALERT                = "smarthome_event_alert";
	public static final String KEY_EVENT_WINDOW_OPEN          = "smarthome_event_window_open";
	public static final String KEY_EVENT_ERROR                = "smarthome_event_error";
	public static final String KEY_EVENT_COLOR                = "smarthome_event_color";
	public static final String KEY_EVENT_LEVEL                = "smarthome_event_level";
	public static final String KEY_EVENT_HUMINITY_EXCEEDED    = "smarthome_event_huminity_exceeded";
	public static final String KEY_EVENT_HUMINITY_BELOW       = "smarthome_event_huminity_below";
	public static final String KEY_EVENT_BUTTON_PRESSED       = "smarthome_event_button_pressed";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("SmartHome.OnCreate: boxId = " + boxId);
	}


	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Non-full builds show the pro variant of the add icon, but the button stays available so
		// that a tap can explain the restriction in onFloatingActionButtonClicked.
		if (!Tools.isFull()) {
			getFloatingActionButton().setImageResource(R.drawable.ic_fab_add_pro);
		}

		setFloatingActionButtonAvailable(true);
		getFloatingActionButton().setContentDescription(getString(R.string.add));

		return view;
	}


	@Override
	public boolean onFloatingActionButtonClicked(int boxId) {
		// Only full builds open the add page, and only after the base class check, the connection
		// setup check and the model list check all pass. The method returns true in every branch,
		// so the click is always reported as handled.
		if (Tools.isFull()) {
			if (super.onFloatingActionButtonClicked(boxId)) {
				if (Connection.isSetupedOrMessage(context, boxId)) {
					if (BoxInfo.isInModelList(context, boxId, BoxSupport.SMARTHOME_SUPPORTED_MODELS)) {
						String tab;

						// Thresholds are tried from newest to oldest, so a box at 07.50 gets
						// sh_dev rather than sh. Below 06.60 a page path is passed instead of a
						// tab name.
						if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
							tab = "sh_dev";
						} else if (BoxInfo.hasMinSubVersion(context, boxId, "06.60")) {
							tab = "sh";
						} else {
							tab = "/net/home_auto_overview.lua";
						}

						Main.dialogUserinterface(context, boxId, getTitle(), getString(R.string.add), tab);
					} else {
						Toast.makeText(context, getString(R.string.smartHomeNotSupported, BoxChoose.getBoxName(context, boxId)), Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			Main.dialogOnlyPro(context, R.string.add);
		}

		return true;
	}


	@Override
	public ToolbarCursorAdapter createAdapter() {
		// The adapter starts without a cursor; the loader result supplies one later.
		return new SmartHomeAdapter(context, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		boolean hasConstraint   = !Tools.isEmpty(getSearchConstraint());
		// A boxId of -1 drops the box condition, so rows of every box are listed.
		String selectBoxId      = ((boxId == -1) ? "" : ("boxid=" + boxId + " AND "));
		// SQLite binds & tighter than =, so this reads (filter & int5) = int5: a row passes only
		// if every bit of its int5 is set in the saved filter. With filter 5, a row with int5 4
		// passes (4 & 5 = 4) and a row with int5 6 fails (6 & 5 = 4). FUNCTION_BITMASK_ALWAYS_SET
		// is OR-ed in so that its bits never exclude a row, even when the stored filter lacks
		// them.
		String selectConnected  = (Settings.getIntPreference(context, boxId, "smartHomeFilter") | SmartHomeEntry.FUNCTION_BITMASK_ALWAYS_SET) + " & int5=int5 AND ";
		// Searching adds a case-insensitive match on string2 anywhere in the text.
		String selectConstraint = (hasConstraint ? "UPPER(string2) LIKE ? AND " : "");
		// the selection closes the WHERE clause itself to append a GROUP BY
		String selection        = selectBoxId + selectConnected + selectConstraint + "type=? ) GROUP BY (boxid || \"_\" || _id";
		// The selection starts its tail with ')' and ends with an unmatched '(', so it only forms
		// valid SQL when the provider wraps the selection in parentheses; the GROUP BY then keeps
		// one row per box id and _id pair. Arguments follow placeholder order: first the LIKE
		// pattern, only when a search exists, then the type value. The search text is upper-cased
		// with the English locale to match UPPER(string2).
		String[] selectionArgs  = hasConstraint
				? new String[] { "%" + getSearchConstraint().toUpperCase(Locale.ENGLISH) + "%", String.valueOf(13) }
				: new String[] { String.valueOf(13) };

		// The sort order SQL comes from MiscDatabase for this box.
		return new CursorLoader(context, MiscContentProvider.MiscColumns.CONTENT_URI, null, selection, selectionArgs, MiscDatabase.getInstance().smartHomeSortingOrder(context, boxId));
	}


	@Override
	public void onPause() {
		super.onPause();

		Log.d("SmartHome.onPause");
	}


	/**
	 * Parses the older HTML overview page. An empty response, or one without the
	 * uiShow_SmartHome_View marker, throws BoxToGoException. A page that has the marker but no
	 * rows returns an empty array.
	 */
	public static SmartHomeArray parseWebsite(int boxId, String response) throws Exception {
		Log.d("SmartHome.parseWebsite");

		SmartHomeArray entries = new SmartHomeArray();

		if (Tools.isEmpty(response) || !response.contains("id=\"uiShow_SmartHome_View\"")) {
			throw new BoxToGoException("Invalid Smart Home page content");
		}

		// The match is non-greedy and uses DOTALL, so each match covers one table row from its c1
		// cell to the next </tr>, even across line breaks.
		String patternString = "<td class=\"c1\">(.*?)</tr>";

		Log.d("SmartHome.parseWebsite: patternString = " + patternString);

		Pattern pattern = Pattern.compile(patternString, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(response);

		while (matcher.find()) {
			if (matcher.groupCount() == 1) {
				SmartHomeEntry entry = new SmartHomeEntry();

				entry.setBoxId(boxId);

				String match;
				String value = matcher.group(1);

				// The id stays at the entry's default when the switch element is missing or its
				// number is not numeric.
				match = Tools.match(value, "id=\"uiView_SwitchOnOff(\\d+)\"");
				if (Tools.isNumeric(match)) {
					entry.setId(Integer.parseInt(match));
				}

				// An entry is present only when the title is one of the three listed connection
				// labels; any other text, or no title, counts as absent.
				match = Tools.match(value, "title=\"(.*?)\"");
				entry.setPresent(Tools.isNotEmpty(match) &&
								(match.equals("Verbunden") || match.equals("Connected") || match.equals("Connesso")));

				match = Tools.match(value, "<td class=\"c2\"><nobr><span title=\"(.*?)\"\\s*>");
				entry.setName(match);

				match = Tools.match(value, "<td class=\"c3\"><nobr><span title=\"(.*?)\">");
				entry.setAin(match);

				// The comma is removed rather than read as a decimal point, so 21,5 becomes 215.
				// When no temperature span exists, 1000 is stored. Text that is still not a plain
				// number after the comma is removed makes parseInt throw, and the exception leaves
				// the method through its throws clause.
				match = Tools.match(value, "<span id=\"uiView_Temperature_.*?>(.*?) °C</span>");
				if (Tools.isNotEmpty(match)) {
					entry.setTemperature(Integer.parseInt(match.replace(",", "")));
				} else {
					entry.setTemperature(1000);
				}

				// State is 1 only for the icon suffix on; any other suffix, or a missing icon,
				// gives 0.
				match = Tools.match(value, "src=\"\\/css\\/default\\/images\\/icon_schalter_(.*?)\\.png\"");
				entry.setState(Tools.isNotEmpty(match) && match.equals("on") ? 1 : 0);

				Log.d("SmartHome.parseWebsite: entry = " + entry);

				entries.add(entry);
			} else {
				break;
			}
		}

		return entries;
	}


	/**
	 * Needs the device entries already parsed in entries, because member names are looked up there
	 * by AIN. The result holds only the new template and scenario entries; the devices passed in
	 * are not added to it.
	 */
	public static SmartHomeArray parseTemplateListInfos(int boxId, String value, SmartHomeArray entries) {
		Log.d("SmartHome.parseTemplateListInfos: boxId = " + boxId);

		SmartHomeArray allEntries = new SmartHomeArray();
		Pattern        pattern;
		Matcher        matcher;
		String         match;

		pattern = Pattern.compile("(<template.*?</template>)");
		matcher = pattern.matcher(value);

		// One counter is shared by scenarios and templates, and it also advances for autocreate
		// templates that are dropped later, so order values can have gaps. For example, a
		// template, then an autocreate template, then a scenario give 2000, a dropped 2001, and
		// 1002.
		int order = 0;
		while (matcher.find()) {
			String template = matcher.group(1);

			if (Tools.isNotEmpty(template)) {
				Log.d("SmartHome.parseTemplateListInfos: template = " + template);

				// A missing autocreate attribute counts as false.
				boolean isAutoCreateTemplate = Tools.matchBoolean(template, "autocreate\\s*=\\s*\"(\\d+)\"", false);

				SmartHomeEntry entry = new SmartHomeEntry();

				entry.setBoxId(boxId);
				entry.setXml(template);
				entry.setPresent(true);

				// set order
				int startOffset = entry.isScenario() ? SmartHome.SCENARIO_ORDER_OFFSET : SmartHome.TEMPLATE_ORDER_OFFSET;
				entry.setOrder(startOffset + (order++));

				// set Id
				entry.setId(Tools.matchInt(template, "id\\s*=\\s*\"(\\d+)\"", 0));

				// The id is 0 when the template has no numeric id attribute. Scenarios get the
				// scenario bitmask; every other template gets the template bitmask.
				if (entry.isScenario()) {
					entry.setFunctionBitmask(SmartHomeEntry.FUNCTION_BITMASK_SCENARIO);					
				} else {
					entry.setFunctionBitmask(SmartHomeEntry.FUNCTION_BITMASK_TEMPLATE);
				}

				// Autocreate templates are dropped unless they are scenarios, so they never reach
				// the result or the sub-template name lookup below.
				if (!isAutoCreateTemplate || entry.isScenario()) {
					List<String> members     = new ArrayList<>();
					List<String> memberNames = new ArrayList<>();

					// get devices
					pattern = Pattern.compile("<device identifier\\s*=\\s*\"(.*?)\"");
					// pattern is reassigned here, but the outer matcher was already built from the
					// earlier pattern, so the outer loop is unaffected.
					Matcher deviceMatcher = pattern.matcher(template);

					while (deviceMatcher.find()) {
						match = deviceMatcher.group(1);

						if (Tools.isNotEmpty(match)) {
							// Members store the identifier wrapped in double quotes, while the AIN
							// lookup uses the raw value. A device not found in entries still
							// becomes a member with an empty name, so the device part of members
							// and memberNames stays index-aligned.
							members.add(Tools.quote(match, "\""));

							SmartHomeEntry e = entries.findByAin(match);

							memberNames.add(e != null ? Tools.unQuote(e.getName(), "\"") : "");
						}
					}

					// get sub templates
					match = Tools.match(template,  "<sub_templates>(.*?)</sub_templates>");

					if (Tools.isNotEmpty(match)) {
						// Both tag spellings are accepted. Sub-template identifiers are added
						// unquoted and get no name here, which is why memberNames can be shorter
						// than members.
						pattern = Pattern.compile("<(?:template|tempalte) identifier\\s*=\\s*\"(.*?)\"");
						Matcher subTemplateMatcher = pattern.matcher(match);

						while (subTemplateMatcher.find()) {
							match = subTemplateMatcher.group(1);

							if (Tools.isNotEmpty(match)) {
								members.add(match);
							}
						}
					}

					entry.setMembers(members);
					entry.setMemberNames(memberNames);

					Log.d("SmartHome.parseTemplateListInfos: entry = " + entry);

					allEntries.add(entry);
				}
			}
		}

		// A second pass is needed because a scenario may reference a sub-template that appears
		// later in the response, and findByIdentifier only sees entries already collected.
		for (SmartHomeEntry e : allEntries) {
			Log.d("SmartHome.parseTemplateListInfos: isScenario = " + e.isScenario() + ", members = " + e.getMembers());

			// Only scenarios get sub-template names; plain templates keep sub-template members
			// with no names to match them.
			if (e.isScenario() && !e.getMembers().isEmpty()) {
				// Device members come first and already have their names.
				int deviceCount = e.getMemberNames().size();
				// For 2 devices and 1 sub-template, members has 3 items and memberNames has 2. The
				// sublist therefore holds the sub-template alone, and its name becomes the third
				// name. A sub-template that is not found, such as an autocreate template dropped
				// above, gets an empty name.
				for (String identifier : e.getMembers().subList(deviceCount, e.getMembers().size())) {
					SmartHomeEntry sub_template = allEntries.findByIdentifier(identifier);

					Log.d("SmartHome.parseTemplateListInfos: identifier = " + identifier);
					Log.d("SmartHome.parseTemplateListInfos: sub_template = " + sub_template);

					e.getMemberNames().add(sub_template != null ? Tools.unQuote(sub_template.getTemplateName(), "\"") : "");
				}
			}
		}

		return allEntries;
	}


	/**
	 * Builds one entry per trigger element with the trigger bitmask. Triggers have no numeric id
	 * parsed, so the order value 3000+n also serves as the id, which makes the id depend on the
	 * trigger's position in the response.
	 */
	public static SmartHomeArray parseTriggerListInfos(int boxId, String templateInfos) {
		Log.d("SmartHome.parseTriggerListInfos: boxId = " + boxId);

		SmartHomeArray entries = new SmartHomeArray();
		Pattern        pattern;
		Matcher        matcher;

		pattern = Pattern.compile("(<trigger.*?</trigger>)");
		matcher = pattern.matcher(templateInfos);

		int order = 0;
		while (matcher.find()) {
			String trigger = matcher.group(1);

			if (Tools.isNotEmpty(trigger)) {
				Log.d("SmartHome.parseTriggerListInfos: trigger = " + trigger);

				SmartHomeEntry entry = new SmartHomeEntry();

				entry.setBoxId(boxId);
				entry.setXml(trigger);
				entry.setPresent(true);

				// set order
				entry.setOrder(TRIGGER_ORDER_OFFSET + (order++));
				entry.setId(entry.getOrder());

				// Only active="1" counts as on; a missing or other value gives state 0.
				int active = Tools.matchInt(trigger, "active\\s*=\\s*\"(\\d+)\"", 0);
				entry.setState(active == 1 ? 1 : 0);

				entry.setFunctionBitmask(SmartHomeEntry.FUNCTION_BITMASK_TRIGGER);

				String name = Tools.match(trigger, "<name>(.*?)</name>");
				// The trigger name is stored HTML-unescaped.
				name = Tools.unescapeHtml(name);
				entry.setName(name);

				Log.d("SmartHome.parseTriggerListInfos: entry = " + entry);

				entries.add(entry);
			}
		}

		return entries;
	}


	/**
	 * Reads the entry at the clicked position and dispatches by kind in a fixed order: light,
	 * blind, heating controller, then statistics or switch. Clicks are ignored while a refresh
	 * animation runs. Absent devices only get a toast, unless demo mode is on.
	 */
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);

		getCursor().moveToPosition(position);
		SmartHomeEntry entry = new SmartHomeEntry(getCursor());

		Log.d("SmartHome.onListItemClick: entry = " + entry);

		if (!isRefreshAnimationActive()) {
			if (entry.isPresent() || Tools.isDemo(context)) {
				if (entry.isLight()) {
					Log.d("SmartHome.onListItemClick.Light");

					// color
					dialogColor(entry);
				} else if (entry.isBlind()) {
					Log.d("SmartHome.onListItemClick.Blind");

					// blinds
					dialogBlind(entry);
				} else if (entry.hasFunction(SmartHomeEntry.FUNCTION_BITMASK_HEATING_CONTROLLER)) {
					Log.d("SmartHome.onListItemClick.Heating");

					// heating

					// only set temperature when actor is not locked
					if (entry.getLock() != 1) {
						// Passes the list row id rather than the entry id. The result is acted on
						// only when the dialog returns a boxid and an id.
						Intent intent = new Intent(context, TemperatureSelectDialog.class);

						intent.putExtra("boxid",              entry.getBoxId());
						intent.putExtra("id",                 id);
						intent.putExtra("mode",               1);
						intent.putExtra("showStatisticsButton", BoxSupport.isSmartHomeStatisticsSupported(context, entry.getBoxId()));

						activityResultHelper.launch(intent, result -> {
							if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
								int  callBoxId     = result.getData().getIntExtra("boxid", 0);
								long callId        = result.getData().getLongExtra("id", -1);
								int  temperature   = result.getData().getIntExtra("temperature", -2);
								int  boost         = result.getData().getIntExtra("boost", -1);

								Log.d("SmartHome.onListItemClick.onActivityResult: boxId = " + callBoxId + ", id = " + callId + ", temperature = " + temperature + ", boost = " + boost);

								// Defaults mark missing extras: -1 for id and boost, -2 for
								// temperature. The service is called when a valid id and either a
								// positive temperature or a boost of 0 or more come back. So boost
								// 0 with no temperature still sends -2 as the temperature.
								if (callId >= 0 && (temperature > 0 || boost >= 0)) {
									Intent i = new Intent(context, ConnectionService.class);

									i.putExtra("action",      "smarthomeSetTemperature");
									i.putExtra("boxid",       callBoxId);
									i.putExtra("id",          callId);
									i.putExtra("temperature", temperature);
									i.putExtra("boost",       boost);

									Main.startService(context, i);
								}
							}
						});
					} else {
						// Locked controllers only show the lock toast, then open statistics if the
						// entry has any.
						Toast.makeText(context, R.string.smartHomeLocked, Toast.LENGTH_LONG).show();

						if (entry.hasStatistics(context)) {
							statistics(entry);
						}
					}
				} else {
					// Entries with statistics open the statistics screen instead of switching, so
					// tapping the row never toggles them; toggling is left to onActionClick.
					if (entry.hasStatistics(context)) {
						Log.d("SmartHome.onListItemClick.Statistic");

						// doesn't have action
						statistics(entry);
					} else {
						Log.d("SmartHome.onListItemClick.Switch");

						switchDevice(entry);
					}
				}
			} else {
				Toast.makeText(context, R.string.smartHomeDeviceNotConnected, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Identifies the device to the statistics screen by box, name and AIN.
	 */
	private void statistics(SmartHomeEntry entry) {
		Intent intent = new Intent(context, SmartHomeStatistics.class);

		intent.putExtra("boxid", entry.getBoxId());
		intent.putExtra("name",  entry.getName());
		intent.putExtra("ain",   entry.getAin());

		startActivity(intent);
	}


	@Override
	public void onActionClick(View view) {
		super.onActionClick(view);

		// A view without a tag reaches switchDevice as null and is ignored there.
		SmartHomeEntry entry = (SmartHomeEntry) view.getTag();

		Log.d("SmartHome.onActionClick: entry = " + entry);

		switchDevice(entry);
	}


	/**
	 * Null entries, locked entries and taps during a refresh are ignored silently. Absent devices
	 * get a toast, and non-switchable ones are ignored. Unlike refresh and the temperature change,
	 * the switch command starts the service as a foreground service.
	 */
	private void switchDevice(SmartHomeEntry entry) {
		Log.d("SmartHome.switchDevice: entry = " + entry);

		if (!isRefreshAnimationActive() && (entry != null) && (entry.getLock() != 1)) {
			if (entry.isPresent()) {
				if (entry.isSwitchable()) {
					Intent intent = new Intent(context, ConnectionService.class);

					intent.putExtra("action", "smarthomeSwitch");
					intent.putExtra("boxid",  entry.getBoxId());
					intent.putExtra("id",     entry.getId());

					Main.startForegroundService(context, intent);
				}
			} else {
				Toast.makeText(context, R.string.smartHomeDeviceNotConnected, Toast.LENGTH_LONG).show();
			}
		}
	}


	@Override
	public void refresh(int boxId) {
		Log.d("SmartHome.refresh: boxId = " + boxId);

		if (Connection.isSetupedOrMessage(context, boxId)) {
			if (BoxInfo.isInModelList(context, boxId, BoxSupport.SMARTHOME_SUPPORTED_MODELS)) {
				startRefreshAnimation();

				Intent intent = new Intent(context, ConnectionService.class);

				intent.putExtra("action", "smarthome");
				intent.putExtra("boxid",  boxId);
				intent.putExtra("id",     -1L);

				Main.startService(context, intent);
			} else {
				stopRefreshAnimation();
			}
    	} else {
			stopRefreshAnimation();
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		menuInflater.inflate(R.menu.smarthome, menu);

		// Search is offered only when the current cursor has rows.
		MenuItem item = menu.findItem(R.id.menuSearch);
		item.setVisible((getCursor() != null) && (getCursor().getCount() > 0));

		getSearchView().setQueryHint(getString(R.string.name));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu acts on the box chosen in BoxChoose, not on the fragment's boxId field; -1
		// means all boxes.
		int boxId = BoxChoose.getBoxId(context);

		int id = item.getItemId();
		if (id == R.id.menuRefresh) {
			// For all boxes, unsupported models are skipped silently, and refresh starts the
			// animation again for each supported box.
			if (boxId == -1) {
				startRefreshAnimation();

				for (Integer box : BoxChoose.getBoxIdSet(context)) {
					if (BoxInfo.isInModelList(context, box, BoxSupport.SMARTHOME_SUPPORTED_MODELS)) {
						refresh(box);
					}
				}
			} else if (Connection.isSetupedOrMessage(context, boxId)) {
				if (BoxInfo.isInModelList(context, boxId, BoxSupport.SMARTHOME_SUPPORTED_MODELS)) {
					startRefreshAnimation();
					refresh(boxId);
				} else {
					Tools.dialogInfo(context, R.string.smartHomeTitle, getString(R.string.smartHomeNotSupported, BoxInfo.getModel(context, boxId)));
				}
			}

			return true;
		} else if (id == R.id.menuSort) {
			dialogSorting(boxId);
		} else if (id == R.id.menuFilter) {
			dialogFilter(boxId);
		}

		return super.onOptionsItemSelected(item);
	}


	private void dialogFilter(int boxId) {
		Log.d("SmartHome.dialogFiler: boxId = " + boxId);

		final int[] entryValues = getResources().getIntArray(R.array.smartHomeFilterEntryValues);
		boolean[]   checkedItems = new boolean[entryValues.length];
		int         filter = Settings.getIntPreference(context, boxId, "smartHomeFilter");

		Log.d("SmartHome.dialogFiler: filter = " + filter);

		for (int i = 0; i < entryValues.length; i++) {
			// A checkbox is checked only when all bits of its value are in the saved filter. A
			// value that shares only some bits with the filter shows unchecked.
			checkedItems[i] = (filter & entryValues[i]) == entryValues[i];
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(R.string.filter);

		// The preference is read again on every toggle, so several toggles in one open dialog add
		// up instead of starting from the value read when the dialog opened. For example, with
		// filter 3, unchecking value 2 stores 3 & ~2 = 1. The list and all smart home widgets are
		// refreshed after each change.
		alertDialog.setMultiChoiceItems(R.array.smartHomeFilterEntries, checkedItems, (dialog, which, isChecked) -> {
			int filter1 = Settings.getIntPreference(context, boxId, "smartHomeFilter");
			Log.d("SmartHome.dialogFiler.onClick: filter (alt) = " + filter1 + ", which = " + which + ", isChecked = " + isChecked + ", entryValues[which] = " + entryValues[which]);

			if (isChecked) {
				filter1 |= entryValues[which];
			} else {
				filter1 &= ~entryValues[which];
			}

			Log.d("SmartHome.dialogFiler.onClick: filter (neu) = " + filter1);

			Settings.setPreference(context, boxId, "smartHomeFilter", filter1);

			refreshCursor();

			WidgetProviderSmartHome.updateAll(context);
		});

		alertDialog.show();
	}


	/**
	 * Sorting codes come in pairs: 0/1, 3/4, 5/6 and 7/8 are the two directions of items 0 to 3,
	 * and 9 selects item 4 with no direction.
	 */
	private void dialogSorting(int boxId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		int checked = 3;

		String[] items    = getResources().getStringArray(R.array.smartHomeSorting);
		int      sorting  = Settings.getIntPreference(context, boxId, "smartHomeSorting");

		// The down arrow marks the first code of a pair and the up arrow the second. checked
		// starts at 3 and keeps that value only for codes 7 and 8. Any unlisted code, such as 2,
		// checks item 0 without an arrow.
		switch (sorting) {
			case 0: items[0] += " \u2193"; checked = 0; break;
			case 1: items[0] += " \u2191"; checked = 0; break;
			case 3: items[1] += " \u2193"; checked = 1; break;
			case 4: items[1] += " \u2191"; checked = 1; break;
			case 5: items[2] += " \u2193"; checked = 2; break;
			case 6: items[2] += " \u2191"; checked = 2; break;
			case 7: items[3] += " \u2193"; break;
			case 8: items[3] += " \u2191"; break;
			case 9: checked = 4; break;
			default: checked = 0; break;
		}

		// Tapping the currently sorted column flips its direction; tapping any other column starts
		// with the first code of its pair. With sorting 3, item 1 gives 4 and item 2 gives 5. A
		// new dialog is then built to show the new arrow, and the old one is dismissed. sorting
		// holds the value read when this dialog was built, which stays current because each choice
		// opens a fresh dialog.
		alertDialog.setSingleChoiceItems(items, checked, (dialog, which) -> {
			int now = 0;

			switch (which) {
				case 0:
					now = (sorting == 0 ? 1 : 0);
					break;

				case 1:
					now = (sorting == 3 ? 4 : 3);
					break;

				case 2:
					now = (sorting == 5 ? 6 : 5);
					break;

				case 3:
					now = (sorting == 7 ? 8 : 7);
					break;
				case 4:
					now = 9;
					break;
			}

			Settings.setPreference(context, boxId, "smartHomeSorting", now);

			refreshCursor();

			dialogSorting(boxId);

			dialog.dismiss();
		});

		alertDialog.setTitle(R.string.sort);

		alertDialog.show();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("SmartHome.onConfigurationChanged");
	}


	@Override
	public String getTitle() {
		return getString(R.string.smartHomeTitle);
	}


	@Override
	public String getTab() {
		return "smarthome";
	}


	@Override
	public List<String> getPrintData(Cursor cursor) {
		// Renders the row offscreen with the same adapter binding as the list, so the printed text
		// matches what the list shows. Three columns are appended to the base rows: title,
		// summary, and on/off text, or an empty string when the switch is hidden, which keeps the
		// column count fixed.
		List<String> rows = super.getPrintData(cursor);

		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(context).inflate(R.layout.list_check_entry, null, false);

		getAdapter().bindView(view, context, cursor);

		TextView    title    = view.findViewById(R.id.title);
		TextView    summary  = view.findViewById(R.id.summary);

		rows.add(title.getText().toString());
		rows.add(summary.getText().toString());

		if (view.findViewById(R.id.checkbox).getVisibility() == View.VISIBLE) {
			SwitchCompat sw = view.findViewById(R.id.checkbox);

			rows.add(getString(sw.isChecked() ? R.string.on : R.string.off));
		} else {
			rows.add("");
		}
		
		return rows;
	}


	@Override
	public String getExportData(Cursor cursor, int boxId) {
		// Exports the row at the cursor's current position as that entry's XML.
		SmartHomeEntry entry = new SmartHomeEntry(cursor);

		return entry.toXml();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("SmartHome.onDestroy");
	}


	/**
	 * HELPER
	 */


	private void dialogColor(SmartHomeEntry entry) {
		// Color and blind dialogs receive the entry's own id, unlike the temperature dialog, which
		// receives the list row id.
		Intent intent = new Intent(context, ColorSelectDialog.class);

		intent.putExtra("boxid",      entry.getBoxId());
		intent.putExtra("id",         entry.getId());

		startActivity(intent);
	}


	private void dialogBlind(SmartHomeEntry entry) {
		Intent intent = new Intent(context, BlindDialog.class);

		intent.putExtra("boxid",      entry.getBoxId());
		intent.putExtra("id",         entry.getId());

		startActivity(intent);
	}


	@Override
	public void eventNotifier(int boxId, Object objectData) {
		Log.d("SmartHome.eventNotifier");

		Intent intent = new Intent(context, EventNotifierActivity.class);
		intent.putExtra("tab", "smarthome");
		intent.putExtra("boxid", boxId);

		ArrayList<Parcelable> eventList = new ArrayList<>();

		SmartHomeArray smartHomeArray = MiscDatabase.getInstance().querySmartHome(context, boxId, 0);

		// Every category is filtered from one database query. For example, devices exclude
		// templates and groups, errors exclude templates, and batteries include every entry with a
		// battery level of 0 or more.
		SmartHomeArray devices        = smartHomeArray.filter(item -> !item.isTemplate() && !item.isGroup());
		SmartHomeArray switchables    = smartHomeArray.filter(item -> item.isSwitchable() && !item.isTemplate());
		SmartHomeArray powerMeters    = smartHomeArray.filter(item -> item.hasPowerMeter() && !item.isGroup());
		SmartHomeArray temperatures   = smartHomeArray.filter(SmartHomeEntry::hasTemperatureSensor);
		SmartHomeArray batteryLows    = smartHomeArray.filter(SmartHomeEntry::supportsBatteryLow);
		SmartHomeArray batteries      = smartHomeArray.filter(item -> item.getBattery() >= 0);
		SmartHomeArray alerts         = smartHomeArray.filter(item -> item.getAlertState() != -1);
		SmartHomeArray windowsOpen    = smartHomeArray.filter(item -> item.getWindowOpenActive() != -1);
		SmartHomeArray errors         = smartHomeArray.filter(item -> item.getErrorCode() != -1 && !item.isTemplate());
		SmartHomeArray colors         = smartHomeArray.filter(item -> item.isColorTemperatureSupported() || item.isHueSaturationSupported());
		SmartHomeArray levels         = smartHomeArray.filter(SmartHomeEntry::isLevelSupported);
		SmartHomeArray humidities     = smartHomeArray.filter(SmartHomeEntry::hasHumiditySensor);
		SmartHomeArray buttonsPressed = smartHomeArray.filter(SmartHomeEntry::isButton);


		intent.putExtra("subTitle", context.getString(R.string.smartHomeTitle));

		// The new and removed events carry no device map. Events built with 2 get a float default
		// threshold, and those built with 1 get an int default, such as 2000 for power exceeded
		// and 20 for battery below. Events built with 0 get no default.
		eventList.add(new Event(boxId, 0, KEY_EVENT_NEW,        context.getString(R.string.smartHomeEventNew)));
		eventList.add(new Event(boxId, 0, KEY_EVENT_REMOVED,    context.getString(R.string.smartHomeEventRemoved)));
		eventList.add(new Event(boxId, 0, KEY_EVENT_TOGGLED,    context.getString(R.string.smartHomeEventToggled),     switchables.getNameAinMap()));
		eventList.add(new Event(boxId, 0, KEY_EVENT_SWITCHED_ON, context.getString(R.string.smartHomeEventSwitchedOn),  switchables.getNameAinMap()));
		eventList.add(new Event(boxId, 0, KEY_EVENT_SWITCHED_OFF, context.getString(R.string.smartHomeEventSwitchedOff), switchables.getNameAinMap()));
		eventList.add(new Event(boxId, 0, KEY_EVENT_PRESENT,             context.getString(R.string.smartHomeEventPresent),   devices.getNameAinMap()));
		eventList.add(new Event(boxId, 0, KEY_EVENT_OFFLINE,             context.getString(R.string.smartHomeEventOffline),   devices.getNameAinMap()));
		eventList.add(new Event(boxId, 2, KEY_EVENT_POWER_EXCEEDED,     context.getString(R.string.smartHomeEventPowerExceeded),            powerMeters.getNameAinMap()).setValueFloatDefault(2000f));
		eventList.add(new Event(boxId, 2, KEY_EVENT_POWER_BELOW,        context.getString(R.string.smartHomeEventPowerBelow),               powerMeters.getNameAinMap()).setValueFloatDefault(0f));
		eventList.add(new Event(boxId, 2, KEY_EVENT_ENERGY_EXCEEDED,    context.getString(R.string.smartHomeEventEnergyExceeded),           powerMeters.getNameAinMap()).setValueFloatDefault(2000f));
		eventList.add(new Event(boxId, 2, KEY_EVENT_TEMPERATURE_EXCEEDED, context.getString(R.string.smartHomeEventTemperatureExceeded),    temperatures.getNameAinMap()).setValueFloatDefault(30f));
		eventList.add(new Event(boxId, 2, KEY_EVENT_TEMPERATURE_BELOW,    context.getString(R.string.smartHomeEventTemperatureBelow),       temperatures.getNameAinMap()).setValueFloatDefault(10f));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_BATTERY_LOW,          context.getString(R.string.smartHomeEventBatteryLow),   batteryLows.getNameAinMap()));
		eventList.add(new Event(boxId, 1, KEY_EVENT_BATTERY_BELOW,        context.getString(R.string.smartHomeEventBatteryBelow),        batteries.getNameAinMap()).setValueIntDefault(20));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_ALERT,                context.getString(R.string.smartHomeEventAlert),                   alerts.getNameAinMap()));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_WINDOW_OPEN,          context.getString(R.string.smartHomeEventWindowOpen),         windowsOpen.getNameAinMap()));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_ERROR,                context.getString(R.string.smartHomeEventError),                   errors.getNameAinMap()));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_COLOR,                context.getString(R.string.smartHomeEventColor),                   colors.getNameAinMap()));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_LEVEL,                context.getString(R.string.smartHomeEventLevel),                   levels.getNameAinMap()));
		eventList.add(new Event(boxId, 1, KEY_EVENT_HUMINITY_EXCEEDED,    context.getString(R.string.smartHomeEventHuminityExceeded), humidities.getNameAinMap()).setValueIntDefault(90));
		eventList.add(new Event(boxId, 1, KEY_EVENT_HUMINITY_BELOW,       context.getString(R.string.smartHomeEventHuminityBelow),    humidities.getNameAinMap()).setValueIntDefault(10));
		eventList.add(new Event(boxId, 0,  KEY_EVENT_BUTTON_PRESSED,       context.getString(R.string.smartHomeEventButtonPressed),   buttonsPressed.getNameAinMap()));

		// The list travels as a Parcelable list extra, so every Event added must stay Parcelable.
		intent.putParcelableArrayListExtra("data", eventList);

		context.startActivity(intent);
	}

}
