/*
 * Shows and edits the call diversion rules of one box, or of all boxes, in a list fragment that
 * reads misc content provider rows of type 0. The static parse methods turn a page fetched from
 * the box into a DiversionArray. They try four formats in turn: script calls in HTML, then a
 * Lua-style object list, then a JavaScript rule array, then a JSON document. Each entry then gets
 * display text from the MSN, POTS, SIP, phone name, mailbox and phonebook lookups. Tapping a row
 * opens a dialog that changes the mode, action, active flag or target number, and set() sends the
 * changed entry on a worker thread, re-reads the rule page, parses it and stores the result.
 * Refresh, adding a rule and event notifications are handed to ConnectionService, the box user
 * interface dialog and EventNotifierActivity.
 */
package de.galdeto.boxtogo.diversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.exceptions.TwoFactorException;
import de.galdeto.boxtogo.integration.ContactDialog;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.phonebook.PhonebookArray;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List fragment for diversion rules; the static helpers need no instance and are called with a raw
 * page string, while the instance methods drive the dialogs and the write-back through set().
 */
public class Diversion extends BoxToGoListFragment {
	/**
	 * Row index of the last tapped entry, kept across recreation via onSaveInstanceState; -1 means
	 * no row has been tapped yet.
	 */
	private int lastPosition;
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.Diversion.UPDATE";
	/**
	 * Separator placed between the "from" part and the target part of every display name built in
	 * parseDiversion.
	 */
	public static final String DISPLAY_NAME_DIVIDER = " \u2192 ";

	// events
	public static final String KEY_EVENT_NEW = "diversion_event_new";
	/**
	 * Event keys passed to EventNotifierActivity; eventNotifier offers all six when no entry is
	 * given, and only the last four when it is called for a single entry.
	 */
	public static final String KEY_EVENT_REMOVED = "diversion_event_removed";
	public static final String KEY_EVENT_SWITCHED = "diversion_event_switched";
	public static final String KEY_EVENT_ACTIVATED = "diversion_event_activated";
	public static final String KEY_EVENT_DEACTIVATED = "diversion_event_deactivated";
	public static final String KEY_EVENT_TARGET = "diversion_event_target";

	/**
	 * Mode and action values written into entries; for MSN rules 5 stands for switched off, and
	 * parseDiversion stores it in place of the parsed action whenever a "rul" rule is inactive.
	 */
	public static final int FON_DEACTIVATED = 0;
	public static final int FON_ACTIVATED = 1;
	public static final int RUB_DEACTIVATED = 0;
	public static final int RUB_ACTIVATED = 1;
	public static final int MSN_ACTIVATED = 0;
	public static final int MSN_DEACTIVATED = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Diversion.OnCreate: boxId = " + boxId);
		// With no saved state, or no stored key, the position starts at -1.
		lastPosition = (savedInstanceState != null) ?
						savedInstanceState.getInt("lastPosition", -1) : -1;
		Log.d("Diversion.onCreate: lastPosition = " + lastPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Without the full version, the add button gets a different icon and still stays
		// available; the click handler then only shows the pro-only dialog.
		if(!Tools.isFull()) {
			getFloatingActionButton().setImageResource(R.drawable.ic_fab_add_pro);
		}

		setFloatingActionButtonAvailable(true);
		getFloatingActionButton().setContentDescription(getString(R.string.add));
		
		return view;
	}

	@Override
	public String getTitle() {
		return getString(R.string.diversion);
	}

	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}

	@Override
	public String getTab() {
		return "diversion";
	}

	@Override
	public ToolbarCursorAdapter createAdapter() {
		return new DiversionAdapter(context, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A boxId of -1 drops the box filter so rows of every box are listed; otherwise the filter
		// text ends in " AND " so it can be joined with the type condition.
		String selection = (boxId == -1) ?
						"" : "boxid=" + boxId + " AND ";

		// Only rows with type 0 are diversions in the misc table; ordering by boxid keeps each
		// box's rules together.
		return new CursorLoader(context, MiscContentProvider.MiscColumns.CONTENT_URI, null,
						selection + "type=?",
						new String[]{String.valueOf(0)},
						"boxid");
	}

	/**
	 * Collects MSN numbers from "var g_msnN" lines in page order; if none are found, it reads the
	 * telcfg MSN entries instead and skips the empty ones. Null or empty input gives an empty
	 * list. replaceMsnAndPotsAndSip uses the list position as the MSN index.
	 */
	public static ArrayList<String> parseMsnList(String page) {
		ArrayList<String> msnList = new ArrayList<String>();

		if(page != null && !page.isEmpty()) {
			// The capture takes only digits, so an MSN with other characters is not matched by
			// this first pattern.
			Pattern patternMsnList = Pattern.compile("var g_msn[0-9]+ = \"([0-9]+)\";");
			Matcher matcherMsnList = patternMsnList.matcher(page);
			while(matcherMsnList.find()) {
				if(matcherMsnList.groupCount() == 1) {
					Log.d("Diversion.parseMsnList: " + matcherMsnList.group(1));
					msnList.add(matcherMsnList.group(1));
				}
			}
			// The second pattern runs only when the first found nothing, so the two formats are
			// never mixed in one list.
			if(msnList.isEmpty()) {
				Pattern patternTelcfgMsnList = Pattern.compile("\\[\"telcfg:settings/MSN/MSN[0-9]+\"\\] = \"(.*?)\",");
				Matcher matcherTelcfgMsnList = patternTelcfgMsnList.matcher(page);
				while(matcherTelcfgMsnList.find()) {
					if(matcherTelcfgMsnList.groupCount() == 1) {
						if(matcherTelcfgMsnList.group(1) != null && !matcherTelcfgMsnList.group(1).isEmpty()) {
							Log.d("Diversion.parseMsnList: " + matcherTelcfgMsnList.group(1));
							msnList.add(matcherTelcfgMsnList.group(1));
						}
					}
				}
			}
		}
		return msnList;
	}

	/**
	 * Maps phone port ids to their names, read from the case/name lines that follow "function
	 * GetFonName(id)", or, if that gives nothing, from telcfg "MSN/NameN" entries. Later matches
	 * with the same id overwrite earlier ones.
	 */
	public static Map<Integer, String> parseFonNames(String page) {
		Map<Integer, String> fonNames = new HashMap<>();

		if(page != null && !page.isEmpty()) {
			// The literal \n in the pattern means case, name and break must sit on consecutive
			// lines exactly as written.
			Pattern patternFonNames = Pattern.compile("case \"([0-9]+)\":\nname = \"(.+?)\";\nbreak;");
			int functionPosition = page.indexOf("function GetFonName(id)");
			// Matching starts at the function's position, so case lines earlier in the page are
			// ignored.
			if(functionPosition >= 0) {
				Matcher matcherFonNames = patternFonNames.matcher(page.substring(functionPosition));
				while(matcherFonNames.find()) {
					if(matcherFonNames.groupCount() == 2) {
						Log.d("Diversion.parseFonNames: id = " + matcherFonNames.group(1) + ", name = " + matcherFonNames.group(2));
						if(Tools.isNumeric(matcherFonNames.group(1)) && matcherFonNames.group(2) != null && !matcherFonNames.group(2).isEmpty()) {
							fonNames.put(Integer.parseInt(matcherFonNames.group(1)), matcherFonNames.group(2));
						}
					}
				}
			}
			// In this second format an empty name is still stored; replaceFonName then skips empty
			// names and keeps the original text.
			if(fonNames.isEmpty()) {
				Pattern patternTelcfgFonNames = Pattern.compile("\\[\"telcfg:settings/MSN/Name([0-9]+)\"\\] = \"(.*?)\",");
				Matcher matcherTelcfgFonNames = patternTelcfgFonNames.matcher(page);
				while(matcherTelcfgFonNames.find()) {
					if(matcherTelcfgFonNames.groupCount() == 2) {
						if(matcherTelcfgFonNames.group(1) != null && !matcherTelcfgFonNames.group(1).isEmpty()) {
							Log.d("Diversion.parseFonNames: id = " + matcherTelcfgFonNames.group(1) + ", name = " + matcherTelcfgFonNames.group(2));
							fonNames.put(Integer.parseInt(matcherTelcfgFonNames.group(1)), matcherTelcfgFonNames.group(2));
						}
					}
				}
			}
		}
		return fonNames;
	}

	/**
	 * Returns the POTS number from "var g_Pots", or else the telcfg POTSName value; only the first
	 * match counts, and null comes back when neither is present or the page is empty.
	 */
	public static String parsePots(String page) {
		String pots = null;

		if(page != null && !page.isEmpty()) {
			Pattern patternPots = Pattern.compile("var g_Pots = \"([0-9]+)\";");
			Matcher matcherPots = patternPots.matcher(page);
			if(matcherPots.find()) {
				if(matcherPots.groupCount() == 1) {
					Log.d("Diversion.parsePots: " + matcherPots.group(1));
					pots = matcherPots.group(1);
				}
			} else {
				Pattern patternTelcfgPOTS = Pattern.compile("\\[\"telcfg:settings/MSN/POTSName\"\\] = \"(.*?)\",");
				Matcher matcherTelcfgPOTS = patternTelcfgPOTS.matcher(page);
				if(matcherTelcfgPOTS.find()) {
					if(matcherTelcfgPOTS.groupCount() == 1) {
						Log.d("Diversion.parsePots: " + matcherTelcfgPOTS.group(1));
						pots = matcherTelcfgPOTS.group(1);
					}
				}
			}
		}

		return pots;
	}

	/**
	 * Maps SIP indexes to their numbers. The first pattern reads the case "SIPn" lines followed by
	 * IsNotPSTNMSN; the second is tried only when the first found nothing.
	 */
	public static Map<Integer, String> parseSipList(String page) {
		Map<Integer, String> sipList = new HashMap<>();

		if(page != null && !page.isEmpty()) {
			// first, try parsing the old function-pattern
			Pattern patternSipList = Pattern.compile("case \"SIP([0-9]+)\":\\nif \\(IsNotPSTNMSN\\(\"([0-9\\+]+)\"\\)\\)");
			Matcher matcherSipList = patternSipList.matcher(page);
			while(matcherSipList.find()) {
				if(matcherSipList.groupCount() == 2) {
					int numberInt = Integer.parseInt(matcherSipList.group(1));
					String number = matcherSipList.group(2);
					Log.d("Diversion.parseSipList: id = " + numberInt + ", sip = " + number);
					sipList.put(numberInt, number);
				}
			}
			if(sipList.isEmpty()) {
				// DOTALL lets the lazy gaps span lines, so each match runs from an "ID" key
				// through the next "_node" = "sipN" to the next "displayname". The map key is the
				// ID, and the node number is only logged. The display name may be empty, since it
				// matches [0-9+]*.
				Pattern patternTelcfgSipList = Pattern.compile("\\[\"ID\"\\] = \"(\\d+)\".*?\\[\"_node\"\\] = \"sip(\\d+)\".*?\\[\"displayname\"\\] = \"([0-9\\+]*)\"", Pattern.DOTALL);
				Matcher matcherTelcfgSipList = patternTelcfgSipList.matcher(page);
				while(matcherTelcfgSipList.find()) {
					if(matcherTelcfgSipList.groupCount() == 3) {
						int numberInt = Integer.parseInt(matcherTelcfgSipList.group(1));
						int node = Integer.parseInt(matcherTelcfgSipList.group(2));
						String number = matcherTelcfgSipList.group(3);
						Log.d("Diversion.parseSipList: id = " + numberInt + ", node = " + node + ", sip = " + number);
						sipList.put(numberInt, number);
					}
				}
			}
		}

		return sipList;
	}

	/**
	 * Maps mailbox keys to their names. In the case-block format the first string is used when it
	 * is non-empty, and otherwise the default string given after `if (str == "")`. The fallback
	 * reads tam:settings/TAMn/Name and skips empty names.
	 */
	public static Map<String, String> parseMailboxes(String page) {
		Log.d("Diversion.parseMailboxes");

		Map<String, String> mailboxes = new HashMap<>();

		if(page != null && !page.isEmpty()) {
			Pattern patternMailboxes = Pattern.compile("case \"(.*?)\":\\nstr = \"(.*?)\";\\nif \\(str == \"\"\\)\\nstr = \"(.*?)\"; break;\\n");
			Matcher matcherMailboxes = patternMailboxes.matcher(page);
			while(matcherMailboxes.find()) {
				if(matcherMailboxes.groupCount() == 3) {
					if(matcherMailboxes.group(2) != null && !matcherMailboxes.group(2).isEmpty()) {
						mailboxes.put(matcherMailboxes.group(1), matcherMailboxes.group(2));
					} else {
						mailboxes.put(matcherMailboxes.group(1), matcherMailboxes.group(3));
					}
					Log.d("Diversion.parseMailboxes: " + matcherMailboxes.group(1) + " = " + mailboxes.get(matcherMailboxes.group(1)));
				}
			}

			if(mailboxes.isEmpty()) {
				Pattern patternTelcgfMailboxes = Pattern.compile("\\[\"tam:settings/TAM([0-9]+)/Name\"\\] = \"(.*?)\"");
				Matcher matcherTelcfgMailboxes = patternTelcgfMailboxes.matcher(page);
				while(matcherTelcfgMailboxes.find()) {
					if(matcherTelcfgMailboxes.groupCount() == 2) {
						if(matcherTelcfgMailboxes.group(2) != null && !matcherTelcfgMailboxes.group(2).isEmpty()) {
							Log.d("Diversion.parseMailboxes: " + matcherTelcfgMailboxes.group(1) + " = " + matcherTelcfgMailboxes.group(2));
							mailboxes.put(matcherTelcfgMailboxes.group(1), matcherTelcfgMailboxes.group(2));
						}
					}
				}
			}
		}

		return mailboxes;
	}

	/**
	 * Parses phone-port diversions: first the document.write(TrNs(id, target, mode, outgoing))
	 * script calls, then, if none matched, the Lua-style objects with "type": "port".
	 */
	public static DiversionArray parseFon(String page) {
		Log.d("Diversion.parseFon");

		DiversionArray diversionArray = new DiversionArray();
		if (page != null && !page.isEmpty()) {
			// Groups 1 and 3 are pure digits, so the parseInt calls below cannot fail on format,
			// only on values too large for an int.
			Pattern patternFon = Pattern.compile("<script type=\"text/javascript\">document.write\\(TrNs\\(\"([0-9]+)\", \"(.+?)\", \"([0-9]+)\", \"(.+?)\"\\)\\);</script>");
			Matcher matcherFon = patternFon.matcher(page);
			while (matcherFon.find()) {
				if (matcherFon.groupCount() == 4) {
					DiversionFonEntry fonEntry = new DiversionFonEntry();
					fonEntry.setId(Integer.parseInt(matcherFon.group(1)));
					fonEntry.setZiel(matcherFon.group(2));
					fonEntry.setMode(Integer.parseInt(matcherFon.group(3)));
					fonEntry.setOutgoing(matcherFon.group(4));
					diversionArray.add(fonEntry);
					Log.d("Diversion.parseFon: fonEntry = " + fonEntry);
				}
			}
			if (diversionArray.isEmpty()) {
				// Each match spans from an opening brace followed by "idx": up to the first
				// closing brace, so a nested object inside a rule would cut it short.
				Pattern patternLuaFon = Pattern.compile("\\{\\s+\"idx\":.*?\\}", Pattern.DOTALL);
				Matcher matcherLuaFon = patternLuaFon.matcher(page);
				while (matcherLuaFon.find()) {
					String zeug = matcherLuaFon.group();
					DiversionFonEntry fonEntry = new DiversionFonEntry();
					// -1 is the fallback when no idx is found, and the check below then drops the
					// object.
					int idx = Tools.matchInt(zeug, "\"idx\": (\\d+)", -1);
					String type = Tools.match(zeug, "\"type\": \"(.*?)\"");
					// Only objects of type "port" are kept; the same object list is filtered by
					// "rul" in parseMsn and by "rub" in parseRub.
					if (idx >= 0 && Tools.equals(type, "port")) {
						fonEntry.setId(idx);
						fonEntry.setZiel(Tools.match(zeug, "\"num_dest\": \"(.*?)\""));
						// A missing action becomes mode -1.
						fonEntry.setMode(Tools.matchInt(zeug, "\"action\": \"(\\d+)\"", -1));
						fonEntry.setOutgoing(Tools.match(zeug, "\"num_out\": \"(.*?)\""));
						diversionArray.add(fonEntry);
						Log.d("Diversion.parseFon: fonEntry = " + fonEntry);
					}
				}
			}

		}
		return diversionArray;
	}

	/**
	 * Parses MSN-based rules from TrRul("DiversityN", msn, outgoing, target, action) script calls,
	 * or, if none matched, from Lua-style objects with "type": "rul".
	 */
	public static DiversionArray parseMsn(String page) {
		Log.d("Diversion.parseMsn");

		DiversionArray diversionArray = new DiversionArray();
		if(page != null && !page.isEmpty()) {
			// Group 3 is not quoted in the pattern, so it captures the quotes along with the
			// value; "" (two quote characters) therefore counts as empty.
			Pattern patternMsn = Pattern.compile("<script type=\"text/javascript\">document.write\\(TrRul\\(\"Diversity([0-9]+)\", \"(.+?)\", (.+?), \"([0-9]+)\", \"([0-9]+)\"\\)\\);</script>");
			Matcher matcherMsn = patternMsn.matcher(page);
			while(matcherMsn.find()) {
				if(matcherMsn.groupCount() == 5) {
					DiversionMsnEntry msnEntry = new DiversionMsnEntry();
					msnEntry.setId(Integer.parseInt(matcherMsn.group(1)));
					msnEntry.setMsn(matcherMsn.group(2));
					// Example: TrRul("Diversity2", "SIP1", "", "123", "0") gives id 2, msn SIP1,
					// outgoing "0", target 123 and action 0.
					if(matcherMsn.group(3) != null && !matcherMsn.group(3).isEmpty() && !matcherMsn.group(3).equals("\"\"")) {
						msnEntry.setOutgoing(matcherMsn.group(3));
					} else {
						msnEntry.setOutgoing("0");
					}
					msnEntry.setZiel(matcherMsn.group(4));
					msnEntry.setAction(Integer.parseInt(matcherMsn.group(5)));
					// the active flag is read from the hidden input of this entry
					Pattern patternIsActiveMsn = Pattern.compile("<input type=\"hidden\" name=\"telcfg:settings/Diversity"+msnEntry.getId()+"/Active\" value=\"([0-9]+)\" id=\"uiPostActivDiversity"+msnEntry.getId()+"\">");
					Matcher matcherIsActiveMsn = patternIsActiveMsn.matcher(page);
					if (matcherIsActiveMsn.find() && matcherIsActiveMsn.groupCount() == 1) {
						// Only the value "1" means active; any other digit string means inactive.
						msnEntry.setActive(matcherIsActiveMsn.group(1).equals("1"));
						Log.d("Diversion.patternMsn isActive = \"" + matcherIsActiveMsn.group(1) + "\"");
					} else {
						Log.d("Diversion.patternMsn patternIsActive nicht gefunden");
					}
					diversionArray.add(msnEntry);
					Log.d("Diversion.parseMsn: msnEntry = "+msnEntry);
				}
			}
			if(diversionArray.isEmpty()) {
				Pattern patternLuaMsn = Pattern.compile("\\{\\s+\"idx\":.*?\\}", Pattern.DOTALL);
				Matcher matcherLuaMsn = patternLuaMsn.matcher(page);
				while(matcherLuaMsn.find()) {
					String zeug = matcherLuaMsn.group();
					DiversionMsnEntry msnEntry = new DiversionMsnEntry();
					int idx = Tools.matchInt(zeug, "\"idx\": (\\d+)", -1);
					String type = Tools.match(zeug, "\"type\": \"(.*?)\"");
					if(idx >= 0 && Tools.equals(type, "rul")) {
						msnEntry.setId(idx);
						msnEntry.setOutgoing(Tools.match(zeug, "\"num_out\": \"(.*?)\""));
						msnEntry.setAction(Tools.matchInt(zeug, "\"action\": \"(\\d+)\"", -1));
						// The active flag is true only when the raw text after "active": up to the
						// next comma is exactly true.
						msnEntry.setActive(Tools.match(zeug, "\"active\": (.*?),").equals("true"));
						msnEntry.setZiel(Tools.match(zeug, "\"num_dest\": \"(.*?)\""));
						msnEntry.setMsn(Tools.match(zeug, "\"caller_id\": \"(.*?)\""));
						diversionArray.add(msnEntry);
						Log.d("Diversion.parseMsn: msnEntry = "+msnEntry);
					}
				}
			}
		}

		return diversionArray;
	}

	/**
	 * Parses caller-based rules from TrRub(id, caller, outgoing, target, action) script calls, or,
	 * if none matched, from Lua-style objects with "type": "rub". Rules without a target are
	 * skipped in both formats.
	 */
	public static DiversionArray parseRub(String page) {
		Log.d("Diversion.parseRub");

		DiversionArray diversionArray = new DiversionArray();
		if(page != null && !page.isEmpty()) {
			// The caller may contain digits, * and #, or be empty, and the target may be empty in
			// the pattern; the check below then removes rows with an empty target.
			Pattern patternRub = Pattern.compile("<script type=\"text/javascript\">document.write\\(TrRub\\(\"([0-9]+)\", \"([0-9\\*#]*)\", \"(.*?)\", \"([0-9]*)\", \"([0-9]+)\"\\)\\);</script>");
			Matcher matcherRub = patternRub.matcher(page);
			while(matcherRub.find()) {
				if(matcherRub.groupCount() == 5 && matcherRub.group(4) != null && !matcherRub.group(4).isEmpty()) {
					DiversionRubEntry rubEntry = new DiversionRubEntry();
					rubEntry.setId(Integer.parseInt(matcherRub.group(1)));
					// An empty caller or outgoing value is stored as "" rather than null, because
					// parseDiversion calls isEmpty and charAt on the caller.
					if(matcherRub.group(2) != null && !matcherRub.group(2).isEmpty()) {
						rubEntry.setNr(matcherRub.group(2));
					} else {
						rubEntry.setNr("");
					}
					if(matcherRub.group(3) != null && !matcherRub.group(3).isEmpty()) {
						rubEntry.setOutgoing(matcherRub.group(3));
					} else {
						rubEntry.setOutgoing("");
					}
					rubEntry.setZiel(matcherRub.group(4));
					rubEntry.setAction(Integer.parseInt(matcherRub.group(5)));
					// the active flag is read from the hidden input of this entry
					Pattern patternIsActiveRub = Pattern.compile("<input type=\"hidden\" name=\"telcfg:settings/CallerIDActions"+rubEntry.getId()+"/Active\" value=\"([0-9]+)\" id=\"uiPostActivRub"+rubEntry.getId()+"\">");
					Matcher matcherIsActiveRub = patternIsActiveRub.matcher(page);
					if (matcherIsActiveRub.find() && matcherIsActiveRub.groupCount() == 1) {
						rubEntry.setActive(matcherIsActiveRub.group(1).equals("1"));
						Log.d("Diversion.patternRub isActive = \"" + matcherIsActiveRub.group(1) + "\"");
					} else {
						Log.d("Diversion.patternRub patternIsActive nicht gefunden");
					}
					Log.d("Diversion.parseRub: rubEntry = "+rubEntry);
					diversionArray.add(rubEntry);
				}
			}

			if(diversionArray.isEmpty()) {
				Pattern patternLuaRub = Pattern.compile("\\{\\s+\"idx\":.*?\\}", Pattern.DOTALL);
				Matcher matcherLuaRub = patternLuaRub.matcher(page);
				while(matcherLuaRub.find()) {
					String zeug = matcherLuaRub.group();
					DiversionRubEntry rubEntry = new DiversionRubEntry();
					int idx = Tools.matchInt(zeug, "\"idx\": (\\d+)", -1);
					String type = Tools.match(zeug, "\"type\": \"(.*?)\"");
					String numDest = Tools.match(zeug, "\"num_dest\": \"(.*?)\"");
					// The type must be "rub" and num_dest non-empty, the same rule the HTML branch
					// applies through group 4.
					if(idx >= 0 && Tools.equals(type, "rub") && Tools.isNotEmpty(numDest)) {
						rubEntry.setId(idx);
						rubEntry.setOutgoing(Tools.match(zeug, "\"num_out\": \"(.*?)\""));
						rubEntry.setAction(Tools.matchInt(zeug, "\"action\": \"(\\d+)\"", -1));
						rubEntry.setActive(Tools.match(zeug, "\"active\": (.*?),").equals("true"));
						rubEntry.setZiel(numDest);
						rubEntry.setNr(Tools.match(zeug, "\"caller_id\": \"(.*?)\""));
						diversionArray.add(rubEntry);
						Log.d("Diversion.parseRub: found " + rubEntry);
					}
				}
			}
		}

		return diversionArray;
	}

	/**
	 * Builds the full rule list. Pass one merges the port, MSN and caller results of the three
	 * parsers, fills the c2/c3/c4 display cells, and builds display names. Only if that gives
	 * nothing, pass two reads the g_RulList JavaScript array. If that is still empty, pass three
	 * treats the page as JSON. Each later pass runs only when the earlier ones returned no
	 * entries.
	 */
	public static DiversionArray parseDiversion(Context context, String page) {
		Log.d("Diversion.parseDiversion");

		DiversionArray result = new DiversionArray();
		// All three parsers scan the same page, so a page can give entries of more than one kind;
		// the order port, MSN, caller is kept in the result.
		result.addAll(parseFon(page));
		result.addAll(parseMsn(page));
		result.addAll(parseRub(page));

		// The display cells are paired with entries by position, so this step relies on the table
		// rows appearing in the same order as the merged list.
		if(!result.isEmpty()) {
			updateDisplayValues(result, page);
		}

		// These lookups are parsed on every call, even when the loop below has nothing to label.
		ArrayList<String> msnList = parseMsnList(page);
		Map<Integer, String> fonNames = parseFonNames(page);
		String pots = parsePots(page);
		Map<Integer, String> sipList = parseSipList(page);
		Map<String, String> mailboxes = parseMailboxes(page);

		// Only entries from pass one are in the list at this point; entries added later by the
		// array or JSON passes keep the display fields they were given there.
		for(int j = 0; j < result.size(); j++) {
			DiversionEntry entry = result.get(j);
			if(entry instanceof DiversionFonEntry) {
				DiversionFonEntry b = (DiversionFonEntry) entry;
				// For a port rule, the outgoing value is first resolved as POTS, SIP or MSN index
				// and then replaced by the port's name if one exists. Example: outgoing "SIP0"
				// with sipList {0: "+49123"} and no name for the id gives "+49123 → " plus the
				// mailbox-resolved target.
				String name = replaceMsnAndPotsAndSip(b.getOutgoing(), pots, sipList, msnList);
				name = replaceFonName(name, (int) b.getId(), fonNames);
				b.setDisplayName(name + DISPLAY_NAME_DIVIDER + replaceMailbox(b.getZiel(), mailboxes));
			}

			if(entry instanceof DiversionMsnEntry) {
				DiversionMsnEntry b = (DiversionMsnEntry) entry;
				// MSN rules show the resolved MSN, the arrow and the target; an empty target is
				// shown with the unknown-caller text.
				b.setDisplayName(replaceMsnAndPotsAndSip(b.getMsn(), pots, sipList, msnList) +
								DISPLAY_NAME_DIVIDER +
								(b.getZiel().isEmpty() ?
												context.getResources().getString(R.string.unknownCaller) :
												replaceMailbox(b.getZiel(), mailboxes))
				);
			}

			if(entry instanceof DiversionRubEntry) {
				DiversionRubEntry b = (DiversionRubEntry) entry;
				String nr = b.getNr();
				// The caller is chosen in order: empty shows the unknown-caller text, "POTS" shows
				// the POTS number, "*" shows the all-calls text, and a leading # formats the
				// unknown-caller-to text with the rest (for example "#123" uses "123"); any other
				// number is looked up in the phonebook.
				nr = (nr.isEmpty()) ?
								context.getResources().getString(R.string.unknownCaller) :
								(nr.equals("POTS")) ? pots : (nr.equals("*")) ? context.getResources().getString(R.string.allCalls) :
												(nr.charAt(0) == '#') ?
																context.getResources().getString(R.string.unknowncallerto, nr.substring(1)) :
																Diversion.replacePhonebook(context, nr);
				b.setDisplayName(nr + DISPLAY_NAME_DIVIDER +
								(b.getZiel().isEmpty() ?
												context.getResources().getString(R.string.unknownCaller) :
												replaceMailbox(b.getZiel(), mailboxes))
				);
			}
		}
		Log.d("Diversion.parseDiversion: result = " + result);

		// rule list given as javascript array
		if(result.isEmpty()) {
			// The capture stops at the first ] after the opening bracket, and each {...} item
			// inside is then read with the Tools.parseItem helpers.
			String rulList = Tools.match(page, "var g_RulList=\\[(.*?)\\]");
			if(Tools.isNotEmpty(rulList)) {
				Pattern p = Pattern.compile("\\{(.*?)\\}");
				Matcher m = p.matcher(rulList);
				while(m.find()) {
					String item = m.group(1);
					Log.d("Diversion.parseDiversion: item = " + item);
					int idx = Tools.parseItemInt(item, "idx", -1);
					String type = Tools.parseItemString(item, "type", null);
					String comment = Tools.parseItemString(item, "comment", null);
					boolean active = Tools.parseItemBoolean(item, "active", false);
					String portName = Tools.parseItemString(item, "portname", null);
					String uid = Tools.parseItemString(item, "uid", null);
					String name = Tools.parseItemString(item, "name", null);
					String displayTxt = Tools.parseItemString(item, "displaytxt", null);
					String callerId = Tools.parseItemString(item, "caller_id", null);
					String numOut = Tools.parseItemString(item, "num_out", null);
					String numDest = Tools.parseItemString(item, "num_dest", null);
					String actionString = Tools.parseItemString(item, "action", null);
					// The action text is reduced to its first digit run; when there are no digits
					// it becomes -1.
					int action = Tools.matchInt(actionString, "(\\d+)", -1);
					Log.d("Diversion.parseDiversion: idx = " + idx + ", type = " + type + ", comment = " + comment + ", active = " +
									active + ", portName = " + portName + ", uid = " + uid + ", name = " + name + ", displayTxt = " + displayTxt +
									", callerId = " + callerId + ", numOut = " + numOut + ", numDest = " + numDest + ", action = " + action);

					// Items without an idx or a type are skipped; items with an unknown type pass
					// this check but match none of the branches below.
					if(idx >= 0 && Tools.isNotEmpty(type)) {
						// try "Anrufe" or "Umleiten von"
						String displayFrom = Tools.match(page, "name=\"" + uid + "\".*?datalabel=\"(?:Anrufe|Umleiten von)\"><span title=\".*?\">(.*?)</span>");
						if(Tools.isEmpty(displayFrom)) {
							displayFrom = Tools.match(page, "name=\"" + uid + "\".*?datalabel=\"Anrufe\">(.*?)</td>");
						}

						// try "über" or "Umleiten über"
						String displayOver = Tools.match(page, "name=\"" + uid + "\".*?datalabel=\"(?:Umleiten )?über\"><span title=\".*?\">(.*?)</span>");

						// try "Zielrufnummer" or "an"
						String displayTo = Tools.match(page, "name=\"" + uid + "\".*?datalabel=\"(?:Zielrufnummer|an)\"><span title=\".*?\">(.*?)</span>");
						if(Tools.isEmpty(displayTo)) {
							displayTo = Tools.match(page, "name=\"" + uid + "\".*?datalabel=\"Zielrufnummer\">(.*?)</td>");
						}

						// Markup, &nbsp; and &amp; are removed from the "from" text only; the
						// "over" and "to" texts are stored as matched.
						displayFrom = Tools.removeTagsAndNbspAndAmp(displayFrom);

						Log.d("Diversion.parseDiversion: displayFrom = " + displayFrom + ", displayTo = " + displayTo);

						// Text scraped from the page replaces the item's displaytxt only when it
						// is non-empty.
						if(!Tools.isEmpty(displayFrom)) {
							displayTxt = displayFrom;
						}

						if(Tools.isEmpty(displayTo)) {
							displayTo = numDest;
						}

						// Timer data and the global time-control checkbox are read from the whole
						// page, so every entry of this pass shares the same values.
						String timerData = Tools.match(page, "var gTimeData =\\[(.*?)\\];");
						if(Tools.isEmpty(timerData)) {
							timerData = Tools.match(page, "var timerData = (.*?);");
						}

						// (?s) lets the input tag span lines; the flag is true only if that tag
						// contains checked="checked".
						String tmp = Tools.match(page, "(?s)<input(.*?id=\"uiTimeControlCheck\".*?)>");
						boolean timeControl = Tools.isNotEmpty(tmp) && tmp.contains("checked=\"checked\"");

						if(type.equals("port")) {
							DiversionFonEntry fonEntry = new DiversionFonEntry();

							fonEntry.setId(idx);
							fonEntry.setDisplayFrom(displayTxt);
							fonEntry.setDisplayOver(displayOver);
							fonEntry.setDisplayTo(displayTo);
							fonEntry.setOutgoing(numOut);
							fonEntry.setZiel(numDest);
							fonEntry.setMode(action);
							// Port rules in this pass are never marked as time-ruled; only MSN and
							// caller rules look up their own uiView_time checkbox.
							fonEntry.setTimeRuled(false);
							fonEntry.setTimeData(timerData);
							fonEntry.setTimeControl(timeControl);

							Log.d("Diversion.parseDiversion: fonEntry = " + fonEntry);

							result.add(fonEntry);
						} else if(type.equals("rul")) {
							DiversionMsnEntry msnEntry = new DiversionMsnEntry();

							msnEntry.setId(idx);
							msnEntry.setActive(active);
							msnEntry.setDisplayFrom(displayTxt);
							msnEntry.setDisplayOver(displayOver);
							msnEntry.setDisplayTo(displayTo);
							msnEntry.setMsn(callerId);
							msnEntry.setOutgoing(numOut);
							msnEntry.setZiel(numDest);
							// An inactive MSN rule gets action MSN_DEACTIVATED (5) instead of its
							// parsed action, so the dialog and adapter see switched-off rules as
							// their own action value.
							msnEntry.setAction(active ? action : MSN_DEACTIVATED);

							// The per-rule checkbox id has the form uiView_time_rul_ followed by
							// idx; any "checked" text in the tag counts as set.
							tmp = Tools.match(page, "<input( type=\"checkbox\" id=\"uiView_time_rul_" + idx + "\".*?)>");
							msnEntry.setTimeRuled(Tools.isNotEmpty(tmp) && tmp.contains("checked"));

							msnEntry.setTimeData(timerData);
							msnEntry.setTimeControl(timeControl);

							Log.d("Diversion.parseDiversion: msnEntry = " + msnEntry);
							result.add(msnEntry);
						} else if(type.equals("rub") && Tools.isNotEmpty(numDest)) {
							DiversionRubEntry rubEntry = new DiversionRubEntry();

							rubEntry.setId(idx);
							rubEntry.setActive(active);
							rubEntry.setDisplayFrom(displayTxt);
							rubEntry.setDisplayOver(displayOver);
							rubEntry.setDisplayTo(displayTo);
							rubEntry.setNr(callerId);
							rubEntry.setOutgoing(numOut);
							rubEntry.setZiel(numDest);
							// A caller rule's action is rebuilt from its active flag alone; the
							// action parsed from the item is not used.
							rubEntry.setAction(active ? RUB_ACTIVATED : RUB_DEACTIVATED);

							tmp = Tools.match(page, "<input( type=\"checkbox\" id=\"uiView_time_rub_" + idx + "\".*?)>");
							rubEntry.setTimeRuled(Tools.isNotEmpty(tmp) && tmp.contains("checked"));

							rubEntry.setTimeData(timerData);
							rubEntry.setTimeControl(timeControl);

							Log.d("Diversion.parseDiversion: rubEntry = " + rubEntry);
							result.add(rubEntry);
						}
					}
				}
			}
		}

		// rule list given as JSON
		if(result.isEmpty()) {
			try {
				// A page that is not JSON, or has no "data" object or "rul_list" array, throws
				// here; the catch below logs it and the result stays empty.
				JSONObject jsonObject = new JSONObject(page);
				jsonObject = jsonObject.getJSONObject("data");

				String globalTimerData = null;
				// Timer data is set only when has_timeplan_data is true and rul_ctrl_list exists;
				// the array is wrapped as {"timerPlan": [...]}. Otherwise every entry gets null.
				if(jsonObject.has("has_timeplan_data") && jsonObject.getBoolean("has_timeplan_data")) {
					if(jsonObject.has("rul_ctrl_list")) {
						globalTimerData = "{\"timerPlan\":" + jsonObject.getJSONArray("rul_ctrl_list") + "}";
					}
				}
				boolean globalTimeControl = (jsonObject.has("is_time_control_active") &&
								jsonObject.getBoolean("is_time_control_active"));
				JSONArray array = jsonObject.getJSONArray("rul_list");
				for(int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Log.d("Diversion.parseDiversion: i = " + i + ", item = " + item);

					long idx = item.getLong("idx");
					String type = item.getString("type");
					boolean active = item.has("active") && item.getBoolean("active");
					String from = item.has("from") ? item.getString("from") : null;
					String over = item.has("over") ? item.getString("over") : null;
					String numDest = item.has("num_dest") ? item.getString("num_dest") : null;
					// The displayed target falls back to num_dest when the item has no "to" field.
					String to = item.has("to") ? item.getString("to") : numDest;
					String callerId = item.has("caller_id") ? item.getString("caller_id") : null;
					String numOut = item.has("num_out") ? item.getString("num_out") : null;
					// A missing action is read as 0.
					int action = item.has("action") ? item.getInt("action") : 0;
					// In this format the per-rule time_ctrl flag becomes timeRuled, while the
					// global is_time_control_active flag becomes timeControl for every entry.
					boolean timeControl = item.has("time_ctrl") && item.getBoolean("time_ctrl");

					if("port".equals(type)) {
						DiversionFonEntry fonEntry = new DiversionFonEntry();
						fonEntry.setId(idx);
						fonEntry.setDisplayFrom(from);
						fonEntry.setDisplayOver(over);
						fonEntry.setDisplayTo(to);
						fonEntry.setOutgoing(numOut);
						fonEntry.setZiel(numDest);
						fonEntry.setMode(action);
						fonEntry.setTimeRuled(timeControl);
						fonEntry.setTimeData(globalTimerData);
						fonEntry.setTimeControl(globalTimeControl);
						Log.d("Diversion.parseDiversion: fonEntry = " + fonEntry);
						result.add(fonEntry);
					} else if("rul".equals(type)) {
						DiversionMsnEntry msnEntry = new DiversionMsnEntry();
						msnEntry.setId(idx);
						msnEntry.setActive(active);
						msnEntry.setDisplayFrom(from);
						msnEntry.setDisplayOver(over);
						msnEntry.setDisplayTo(to);
						msnEntry.setMsn(callerId);
						msnEntry.setOutgoing(numOut);
						msnEntry.setZiel(numDest);
						// The same mapping as in the array pass: inactive MSN rules get
						// MSN_DEACTIVATED, and caller rules get RUB_ACTIVATED or RUB_DEACTIVATED
						// from their active flag.
						msnEntry.setAction(active ? action : MSN_DEACTIVATED);
						msnEntry.setTimeRuled(timeControl);
						msnEntry.setTimeData(globalTimerData);
						msnEntry.setTimeControl(globalTimeControl);
						Log.d("Diversion.parseDiversion: msnEntry = " + msnEntry);
						result.add(msnEntry);
					} else if("rub".equals(type) && Tools.isNotEmpty(numDest)) {
						DiversionRubEntry rubEntry = new DiversionRubEntry();
						rubEntry.setId(idx);
						rubEntry.setActive(active);
						rubEntry.setDisplayFrom(from);
						rubEntry.setDisplayOver(over);
						rubEntry.setDisplayTo(to);
						rubEntry.setNr(callerId);
						rubEntry.setOutgoing(numOut);
						rubEntry.setZiel(numDest);
						rubEntry.setAction(active ? RUB_ACTIVATED : RUB_DEACTIVATED);
						rubEntry.setTimeRuled(timeControl);
						rubEntry.setTimeData(globalTimerData);
						rubEntry.setTimeControl(globalTimeControl);
						Log.d("Diversion.parseDiversion: rubEntry = " + rubEntry);
						result.add(rubEntry);
					}
				}
			} catch(Exception e) {
				Log.w("Diversion.parseDiversion", e);
			}
		}

		Log.d("Diversion.parseDiversion: result = " + result);
		return result;
	}

	/**
	 * Copies the texts of the c2, c3 and c4 cells of each checkbox table row into the entry at the
	 * same index. A row changes its entry only when all three texts are non-empty.
	 */
	private static void updateDisplayValues(DiversionArray result, String page) {
		Log.d("Diversion.updateDisplayValues");

		String patternString = "<tr><td class=\"c1\".*?><input type=\"checkbox\" id=\".*?\" name=\".*?\"(.*?)</tr>";
		Log.d("Diversion.updateDisplayValues: patternString = " + patternString);

		try {
			Pattern p = Pattern.compile(patternString);
			Matcher m = p.matcher(page);
			int i = 0;

			while(m.find()) {
				String s = m.group(1);
				// Rows are counted in page order; when the page has more rows than entries, get
				// throws and the catch below ends the pass, keeping the updates already made.
				DiversionEntry e = result.get(i);

				String from = Tools.match(s, "<td class=\"c2\".*?>.*?<span title=\".*?\">(.*?)</span></td>");
				String over = Tools.match(s, "<td class=\"c3\".*?>.*?<span title=\".*?\">(.*?)</span></td>");
				String to = Tools.match(s, "<td class=\"c4\".*?>.*?<span title=\".*?\">(.*?)</span></td>");

				Log.d("Diversion.updateDisplayValues: i = " + i);
				Log.d("Diversion.updateDisplayValues: s = " + s);
				Log.d("Diversion.updateDisplayValues: from = " + from);
				Log.d("Diversion.updateDisplayValues: over = " + over);
				Log.d("Diversion.updateDisplayValues: to = " + to);

				if (Tools.isNotEmpty(from) && Tools.isNotEmpty(over) && Tools.isNotEmpty(to)) {
					e.setDisplayFrom(from);
					e.setDisplayOver(over);
					e.setDisplayTo(to);
				}

				Log.d("Diversion.updateDisplayValues: entry = " + e);
				i++;
			}
		} catch (Exception e) {
			Log.w("Diversion.updateDisplayValues.Exception: " + Tools.stackTraceToString(e.getStackTrace()));
		}
	}

	/**
	 * Returns the mailbox name for a key, or the key itself. A three-digit number from 600 to 604
	 * with no direct match is looked up again after subtracting 600; for example "601" is tried as
	 * "1". A null map returns the input unchanged.
	 */
	public static String replaceMailbox(String mailbox, Map<String, String> mailboxes) {
		if(mailboxes != null) {
			String tmp = mailboxes.get(mailbox);
			// The length check comes before parseInt, so a numeric string like "0600" is not
			// shifted.
			if(tmp == null && Tools.isNumeric(mailbox) && mailbox.length() == 3 && Integer.parseInt(mailbox) >= 600 && Integer.parseInt(mailbox) < 605) {
				tmp = mailboxes.get(String.valueOf(Integer.parseInt(mailbox) - 600));
			}
			if(tmp != null) {
				return tmp;
			}
		}

		return mailbox;
	}

	/**
	 * Reads the whole phonebook and returns the name of the first entry whose naked number equals
	 * the given text exactly; with no match, or a null phonebook, the number itself is returned.
	 */
	public static String replacePhonebook(Context context, String phonenumber) {
		PhonebookArray array = PhonebookDatabase.getInstance().read(context.getContentResolver());

		if(array != null) {
			for (PhonebookContact contact : array) {
				for(PhonebookEntry entry : contact) {
					if(entry.getNakedNumber() != null && entry.getNakedNumber().equals(phonenumber)) {
						return entry.getRealName();
					}
				}
			}
		}

		return phonenumber;
	}

	/**
	 * Prefers the non-empty name stored for the port id and otherwise keeps the given text; a null
	 * or empty map means no replacement.
	 */
	public static String replaceFonName(String fonName, int id, Map<Integer, String> fonNames) {
		if(fonNames != null && !fonNames.isEmpty()) {
			String tmp = fonNames.get(id);
			if(tmp != null && !tmp.isEmpty()) {
				return tmp;
			}
		}

		return fonName;
	}

	/**
	 * Resolves an MSN reference: "POTS" becomes the POTS number; text containing SIP is parsed
	 * from its fourth character as a SIP index; any other text is read as an index into msnList.
	 * Anything that cannot be resolved is returned unchanged.
	 */
	public static String replaceMsnAndPotsAndSip(String msn, String pots, Map<Integer, String> sipList, List<String> msnList) {
		String result = msn;

		if(msn.equals("POTS")) {
			result = pots;
		} else if(msn.contains("SIP")) {
			if(sipList != null && !sipList.isEmpty()) {
				try {
					// Example: "SIP2" gives index 2 and the value stored for 2. A non-numeric
					// remainder throws inside the try, and the original text is kept.
					String tmp = sipList.get(Integer.parseInt(msn.substring(3)));
					if (tmp != null) {
						result = tmp;
					}
				} catch(Exception e) { }
			}
		} else {
			try {
				int i = Integer.parseInt(msn);
				// Example: "1" with msnList ["111", "222"] gives "222". An index past the end
				// keeps the input, and a negative index throws inside the try and also keeps it.
				if(i <= (msnList.size() - 1)) {
					result = msnList.get(i);
				}
			} catch(Exception e) { }
		}

		return result;
	}

	/**
	 * Opens the contact picker with the current target; only a confirmed result with data leads
	 * anywhere, and only a number that is still non-empty after cleaning becomes the new target
	 * and is sent through set(). A cancel changes nothing.
	 */
	private void dialogChangeTarget(DiversionEntry entry) {
		Log.d("Diversion.dialogChangeTarget: entry = " + entry);
		Intent i = new Intent(getActivity(), ContactDialog.class);
		i.putExtra("title", getString(R.string.diversionChangeTarget));
		i.putExtra("phonenumber", entry.getZiel());
		i.putExtra("icon", R.drawable.ic_action_done);
		i.putExtra("recentsKey", "diversionRecents");
		// The callback runs after the picker closes, so the entry captured here is the one the
		// dialog was opened for.
		activityResultHelper.launch(i, result -> {
			if(result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				String phonenumber = result.getData().getStringExtra("phonenumber");
				Log.d("Diversion.dialogChangeTarget.onActivityResult: phonenumber = " + phonenumber);

				phonenumber = Tools.cleanPhonenumber(phonenumber);
				Log.d("Diversion.dialogChangeTarget.onActivityResult: phonenumber.cleaned = " + phonenumber);

				if(Tools.isNotEmpty(phonenumber)) {
					entry.setZiel(phonenumber);
					set(entry);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("Diversion.onSaveInstanceState: lastPosition = " + lastPosition);
		outState.putInt("lastPosition", lastPosition);
	}

	/**
	 * Builds the single-choice dialog for an entry. Picking a row writes the mapped mode, action
	 * or active flag into the entry and sends it with set(). The positive and neutral buttons open
	 * the target picker and the event notifier, and both show the pro-only dialog and start
	 * disabled without the full version.
	 */
	private void dialogChangeType(final DiversionEntry entry) {
		int currentWhich=0;
		String titles[] = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if(entry instanceof DiversionFonEntry) {
			titles = getResources().getStringArray(R.array.optionFonEntries);
			// The stored mode or action value is used directly as the preselected row index, so
			// the order of the title arrays must follow those values. For caller rules the row is
			// 1 when active and 0 otherwise.
			currentWhich = ((DiversionFonEntry)entry).getMode();
		}
		if(entry instanceof DiversionMsnEntry) {
			titles = getResources().getStringArray(R.array.optionMsnEntries);
			currentWhich = ((DiversionMsnEntry)entry).getAction();
		}
		if(entry instanceof DiversionRubEntry) {
			titles = getResources().getStringArray(R.array.optionRubEntries);
			currentWhich = ((DiversionRubEntry)entry).isActive() ? 1 : 0;
		}

		builder.setTitle(entry.getDisplayName());
		// The dialog is dismissed first. The chosen row is then turned into a value through the
		// matching values array, and the bounds check guards a row index beyond that array. set()
		// is called even when no entry type matched.
		builder.setSingleChoiceItems(titles, currentWhich, (dialog, which) -> {
                dialog.dismiss();

                if(entry instanceof DiversionFonEntry) {
                    String[] values = getResources().getStringArray(R.array.optionFonEentryValues);
                    if(which >= 0 && which < values.length) {
                        // Example: if the values array at the chosen row holds "2", the port
                        // entry's mode becomes 2 before set() sends it.
                        int mode = Integer.parseInt(values[which]);
                        Log.d("Diversion.onClick mode = " + mode);
                        ((DiversionFonEntry) entry).setMode(mode);
                    }
                }

                if(entry instanceof DiversionMsnEntry) {
                    String[] values = getResources().getStringArray(R.array.optionMsnEntryValues);
                    if(which >= 0 && which < values.length) {
                        int action = Integer.parseInt(values[which]);
                        Log.d("Diversion.onClick action = " + action);
                        ((DiversionMsnEntry) entry).setAction(action);
                    }
                }

                if(entry instanceof DiversionRubEntry) {
                    String[] values = getResources().getStringArray(R.array.optionRubEntryValues);
                    if(which >= 0 && which < values.length) {
                        Log.d("Diversion.onClick currentWhich = " + which);
                        Log.d("Diversion.onClick values[currentWhich] = " + values[which]);
                        // A caller rule is switched on only when the value is exactly "1"; any
                        // other value switches it off.
                        boolean active = values[which].equals("1");
                        Log.d("Diversion.onClick active = " + active);
                        ((DiversionRubEntry) entry).setActive(active);
                    }
                }

                set(entry);
			});

		builder.setPositiveButton(R.string.diversionChangeTarget, (dialog, which) -> {
			if(Tools.isFull()) {
				dialogChangeTarget(entry);
			} else {
				Main.dialogOnlyPro(context, R.string.diversionChangeTarget);
			}
		});

		builder.setNeutralButton(R.string.notifyEvents, (dialog, which) -> {
            if(Tools.isFull()) {
                eventNotifier(entry.getBoxId(), entry);
            } else {
                Main.dialogOnlyPro(context, R.string.notifyEvents);
            }
		});
		// show() is needed before getButton returns the buttons, which is why disabling comes
		// after it.
		AlertDialog alertDialog = builder.show();
		if(!Tools.isFull()) {
			Tools.disableButton(context, alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
			Tools.disableButton(context, alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL));
		}
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// The position is stored before the cursor is read so it survives a recreation even if the
		// dialog is not opened.
		lastPosition = position;
		Log.d("Diversion.onListItemClick: lastPosition = " + lastPosition);

		// Reads the entry of the clicked row. In demo mode it is replaced by the demo entry for
		// this row id.
		getCursor().moveToPosition(position);
		DiversionEntry entry = MiscDatabase.getInstance().diversionFromCursor(getCursor());
		Log.d("Diversion.onListItemClick: entry = " + entry);

		// In demo mode the entry read from the cursor is used only for its box id, and the row id
		// selects the demo entry that replaces it.
		if(Tools.isDemo(context)) {
			entry = Demo.demoDiversionEntry(context, entry.getBoxId(), (int) id);
		}

		// Clicks are ignored while the refresh animation runs, for example while set() is waiting
		// for its worker thread.
		if(!isRefreshAnimationActive()) {
			dialogChangeType(entry);
		}
	}

	/**
	 * Sends one changed entry to its box on a background thread and handles the reply on the main
	 * looper. A two-factor request opens TwoFactorDialog and, after confirmation, calls set()
	 * again one second later. An error message shows the error dialog. Otherwise the page is
	 * parsed and, when it gives entries, written to the database and widgets.
	 */
	private void set(final DiversionEntry entry) {
		final int boxId = entry.getBoxId();

		Log.d("Diversion.set: boxId = " + boxId + ", entry = " + entry);

		// The animation started here is stopped only in the handler, so every path of the worker
		// thread must send a message.
		startRefreshAnimation();

		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Replies arriving after the activity is gone or finishing are dropped, and no
				// view or dialog is touched then.
				if(getActivity() != null && !getActivity().isFinishing()) {
					Bundle data = msg.getData();
					TwoFactor twoFactor = data.getParcelable("twoFactor");
					String page = data.getString("data");
					String message = data.getString("errormessage");
					String stack = data.getString("stacktrace");
					int boxId = data.getInt("boxid");

					Log.d("Diversion.set: twoFactor = " + twoFactor + ", errorMessage = " + message);

					stopRefreshAnimation();

					// Two-factor takes priority over the error message, which is also set when
					// TwoFactorException is caught.
					if(twoFactor != null && twoFactor.isNeeded()) {
						Intent intent = new Intent(context, TwoFactorDialog.class);
						intent.putExtra("boxid", boxId);
						intent.putExtra("twoFactor", twoFactor);
						intent.putExtra("title", getString(R.string.diversion));
						intent.putExtra("diversion", entry);
						activityResultHelper.launch(intent, result -> {
							if(result.getResultCode() == Activity.RESULT_OK) {
                                // The retry goes through set() again, so it starts a new animation
                                // and thread with the same entry object.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> set(entry), 1000);
							}
						});
					} else if(Tools.isNotEmpty(message)) {
						String error = getString(R.string.diversionSetError) + "\n\n" + message;
						Tools.dialogError(context, "Diversion.set", R.string.refresh, error, stack);
					} else {
						DiversionArray result = parseDiversion(context, page);
						// An empty parse result leaves the stored rules as they are rather than
						// clearing them.
						if (!result.isEmpty()) {
							Log.d("Diversion.setHandler: diversionArray = " + result);

							MiscDatabase.getInstance().updateDiversion(context.getContentResolver(), boxId, result);
							WidgetProvider.updateAll(context, 0);
						}
					}
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();

				bundle.putInt("boxid", boxId);

				try {
					// Any exception from connecting, sending or re-reading ends up in the bundle,
					// and the handler then shows it as an error.
					Connection connection = Connection.connectionHelper(context, boxId, R.string.diversion);

					// The page returned by setDiversion is kept only when the box version is below
					// 05.27; newer boxes re-read the rule list explicitly below.
					String page = connection.setDiversion(entry);

					// Boxes from 06.69 get the callRedi page from data.lua, and boxes from 05.27
					// get rul_list.lua; these are the formats parsed by the later passes of
					// parseDiversion.
					if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
						page = connection.postWithSidToString("/data.lua", "page", "callRedi");
					} else if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
						page = connection.getWithSidToString("/fon_num/rul_list.lua", "");
					}

					bundle.putString("data", page);
				} catch (Exception e) {
					Log.w("Diversion.set", e);
					bundle.putString("errormessage", e.getMessage());
					bundle.putString("stacktrace", Tools.stackTraceToString(e));
					if(e instanceof TwoFactorException) {
						bundle.putParcelable("twoFactor", ((TwoFactorException) e).getTwoFactor());
					}
				}

				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void refresh(int boxId) {
		Log.d("Diversion.refresh: boxId = " + boxId);
		startRefreshAnimation();
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "diversion");
		intent.putExtra("boxid", boxId);
		Main.startService(context, intent);
	}

	@Override
	public List<String> getPrintData(Cursor cursor) {
		List<String> result = super.getPrintData(cursor);

		View view = LayoutInflater.from(context).inflate(R.layout.diversion_entry, null, false);
		getAdapter().bindView(view, context, cursor);

		TextView outgoingText = view.findViewById(R.id.diversionOutgoing);
		TextView zielText = view.findViewById(R.id.diversionZiel);
		TextView modeText = view.findViewById(R.id.diversionMode);

		result.add(outgoingText.getText().toString());
		result.add(zielText.getText().toString());
		result.add(modeText.getText().toString());
		return result;
	}

	@Override
	public String getExportData(Cursor cursor, int type) {
		return MiscDatabase.getInstance().diversionFromCursor(cursor).toXml();
	}

	@Override
	public boolean onFloatingActionButtonClicked(final int boxId) {
		if(Tools.isFull()) {
			if(super.onFloatingActionButtonClicked(boxId)) {
				String action;

				// The threshold here is 06.60, while set() switches to callRedi only from 06.69.
				if(BoxInfo.hasMinSubVersion(context, boxId, "06.60")) {
					action = "callRedi";
				} else if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
					action = "/fon_num/rul_list.lua";
				} else {
					action = "fon#rulall";
				}

				Main.dialogUserinterface(context, boxId, getTitle(), getString(R.string.add), action);
			}
		} else {
			Main.dialogOnlyPro(context, R.string.add);
		}
		return true;
	}

	@Override
	public void eventNotifier(int boxId, Object object) {
		DiversionEntry entry = (object != null) ? (DiversionEntry) object : null;

		Log.d("Diversion.eventNotifier");

		Intent notifierIntent = new Intent(context, EventNotifierActivity.class);
		notifierIntent.putExtra("tab", "diversion");
		notifierIntent.putExtra("boxid", boxId);

		ArrayList<Event> eventArray = new ArrayList<>();
		DiversionArray array = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), boxId);
		// Display names of the stored rules for this box are attached to the events that refer to
		// a single rule, so one can be chosen in the notifier.
		LinkedHashMap<String, String> devices = array.getDisplayNameFromMap();
		Log.d("Diversion.eventNotifier: devices = " + devices);

		if(entry == null) {
			notifierIntent.putExtra("subTitle", context.getString(R.string.diversion));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_NEW, context.getString(R.string.diversionEventNew)));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_REMOVED, context.getString(R.string.diversionEventRemoved)));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_SWITCHED, context.getString(R.string.diversionEventSwitched), devices));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_ACTIVATED, context.getString(R.string.diversionEventActivated), devices));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_DEACTIVATED, context.getString(R.string.diversionEventDeactivated), devices));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_TARGET, context.getString(R.string.diversionEventTarged), devices));
		} else {
			String displayFrom = entry.getDisplayFrom();
			notifierIntent.putExtra("subTitle", entry.getDisplayName());
			eventArray.add(new Event(boxId, 0, KEY_EVENT_SWITCHED, context.getString(R.string.diversionEventSwitched), devices, displayFrom));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_ACTIVATED, context.getString(R.string.diversionEventActivated), devices, displayFrom));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_DEACTIVATED, context.getString(R.string.diversionEventDeactivated), devices, displayFrom));
			eventArray.add(new Event(boxId, 0, KEY_EVENT_TARGET, context.getString(R.string.diversionEventTarged), devices, displayFrom));
		}

		notifierIntent.putParcelableArrayListExtra("data", eventArray);

		context.startActivity(notifierIntent);
	}

}
