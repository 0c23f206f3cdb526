/*
 * Parses a box's child-protection HTML page into entries with regular expressions: device rows
 * become type 1, profile rows type 3, the ticket table one type 0 entry, and three fixed entries
 * of types 4, 5 and 6 are appended on every parse. Ids count up from 0 across the tables in that
 * order, so they are unique only within one parse. The lookup helpers select entries by type
 * together with id or title, and eventArrived compares this earlier list with a newer one to build
 * event notes for new tickets and for selected devices.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChildProtectionArray extends ArrayList<ChildProtectionEntry> {

	public ChildProtectionArray() {
	}

	public ChildProtectionArray(int boxId, String body) {
		// One counter for all tables, so each added entry takes the next id; skipped rows use
		// none.
		long i = 0;

		// Device rows come from a table with id uiList or uiDevices; most fields below try up to
		// three patterns in turn, falling back only when the earlier one found nothing.
		String table = Tools.match(body, "(?s)<table.*?id=\"(?:uiList|uiDevices)\".*?>(.*?)</table>");
		if (Tools.isNotEmpty(table)) {
			Pattern mTrTag = Pattern.compile("(?s)<tr.*?>(.*?)</tr>");
			Matcher matcher = mTrTag.matcher(table);
			while (matcher.find()) {
				String tr = matcher.group(1);

				Log.d("ChildProtectionArray.Constructor: tr = " + tr);

				String title = Tools.removeTagsAndNbspAndAmp(Tools.match(tr, "(?s)<td.*?class=\"name\".*?>(.*?)</td>"));
				Log.d("ChildProtectionArray.Constructor: title = " + title);
				String usage = Tools.match(tr, "(?s)<td.*?class=\"usage\".*?>(.*?)</td>");
					if (Tools.isEmpty(usage))
				usage = Tools.match(tr, "(?s)<td datalabel=\"Internetnutzung\">(.*?)</td>");
					if (Tools.isEmpty(usage))
				usage = Tools.match(tr, "(?s)<td.*?</td>\\s*<td>(.*?)</td>");
				// -1 is the default when no width percent is found; the adapter hides the bar for
				// any negative percent.
				float onlineTimePercent = Tools.matchFloat(tr, "(?s)<td.*?class=\"bar(?: time)?\".*?width:(.*?)%.*?</td>", -1);
					if (onlineTimePercent == -1)
				onlineTimePercent = Tools.matchFloat(tr, "(?s)<td datalabel=\"Onlinezeit heute\".*?width:(.*?)%.*?</td>", -1);
				String onlineTimeTitle = Tools.match(tr, "(?s)<td.*?class=\"bar(?: time)?\".*?>(.*?)</td>");
					if (Tools.isEmpty(onlineTimeTitle))
				onlineTimeTitle = Tools.match(tr, "(?s)<td datalabel=\"Onlinezeit heute\".*?>(.*?)</td>");
				// When the cell wraps a span with a title attribute, that attribute text replaces
				// the whole cell content.
				if (Tools.isNotEmpty(Tools.match(onlineTimeTitle, "(?s)<span title=\"(.*?)\">")))
					onlineTimeTitle = Tools.match(onlineTimeTitle, "(?s)<span title=\"(.*?)\">");
				if (Tools.isNotEmpty(onlineTimeTitle) && onlineTimeTitle.matches("(?s)verlängert, noch (\\d+) Min")) {
					// A title of this exact form overrides the parsed percent: with N minutes,
					// percent = (47 - N) * 100 / 47, e.g. N = 10 gives about 78.7.
					onlineTimePercent = (47 - Tools.matchFloat(onlineTimeTitle, "(?s)verlängert, noch (\\d+) Min", 0)) * 100 / 47;
				}

                String profiles = Tools.match(tr, "(?s)<td.*?class=\"profile\".*?><select(.*?)</select></td>");
                    if (Tools.isEmpty(profiles))
                profiles = Tools.match(tr, "(?s)<td datalabel=\"Zugangsprofil\">\\s*<select(.*?)</select>\\s*</td>");
                    if (Tools.isEmpty(profiles))
                profiles = Tools.match(tr, "(?s)<td>\\s*<select(.*?)</select>\\s*</td>");
				Log.d("ChildProtectionArray.Constructor: profiles = " + profiles);
				String profile = null;
				String selectedProfile = null;
				Map<String, String> mapProfiles = new HashMap<>();
				if (Tools.isNotEmpty(profiles)) {
					// Each option maps its value to its trimmed label, so a repeated value keeps
					// the last label; the first value found is the fallback profile, and with
					// several selected options the last one is recorded.
					Pattern patternOption = Pattern.compile("(?s)<option.*?value=\"(.*?)\"\\s*(selected)?\\s*>(.*?)</option>");
					Matcher matcherOption = patternOption.matcher(profiles);
					while (matcherOption.find()) {
						mapProfiles.put(matcherOption.group(1), matcherOption.group(3).trim());

						if (Tools.isEmpty(profile)) {
							profile = matcherOption.group(1);
						}

						if (Tools.isNotEmpty(matcherOption.group(2))) {
							selectedProfile = matcherOption.group(1);
						}
					}
				}
				// the selected option wins over the first one
				if (Tools.isNotEmpty(selectedProfile)) {
					profile = selectedProfile;
				}
				Log.d("ChildProtectionArray.Constructor: profile = " + profile);

				String deviceOrProfileId = Tools.match(tr, "(?s)<td.*?class=\"profile\".*?>.*?name=\"profile:(.*?)\".*?</td>");
					if (Tools.isEmpty(deviceOrProfileId))
				deviceOrProfileId = Tools.match(tr, "(?s)<td datalabel=\"Zugangsprofil\".*?name=\"profile:(.*?)\".*?</td>");
					if (Tools.isEmpty(deviceOrProfileId))
				deviceOrProfileId = Tools.match(tr, "<select.*?name=\"profile:(.*?)\".*?>");

				// Only a data-blocked value of exactly "true" marks the entry locked; a missing
				// attribute gives false.
				boolean isBlocked = "true".equals(Tools.match(tr, "<td.*?class=\"block\".*?data-blocked=\"(.*?)\".*?</td>"));

				// Rows without a name or without any option are dropped; a kept row may still have
				// a null deviceOrProfileId.
				if (Tools.isNotEmpty(title) && Tools.isNotEmpty(profile)) {
					ChildProtectionEntry toAdd = new ChildProtectionEntry();
					toAdd.setId(i++);
					toAdd.setBoxId(boxId);
					toAdd.setDeviceOrProfileId(deviceOrProfileId);
					toAdd.setType(1);
					toAdd.setTitle(Tools.replaceUmlaut(title.trim()));
					toAdd.setUsage(Tools.trim(Tools.removeTagsAndNbspAndAmp(usage)));
					toAdd.setOnlineTimePercent(onlineTimePercent);
					toAdd.setOnlineTimeTitle(Tools.trim(onlineTimeTitle));
					toAdd.setProfile(Tools.replaceUmlaut(profile.trim()));
					toAdd.setProfiles(mapProfiles);
					toAdd.setLocked(isBlocked);
					add(toAdd);
				}
			}
		}

		table = Tools.match(body, "(?s)<table.*?id=\"uiProfileList\".*?>(.*?)</table>");
		if (Tools.isNotEmpty(table)) {
			// Profile rows must open with a bare <tr>; a row tag with attributes is not matched
			// here.
			Pattern tdPattern = Pattern.compile("(?s)<tr>(.*?)</tr>");
			Matcher matcher = tdPattern.matcher(table);
			while (matcher.find()) {
				String tr = matcher.group(1);

				String title = Tools.removeTagsAndNbspAndAmp(Tools.match(tr, "(?s)<td.*?class=\"name\".*?>(.*?)</td>"));
				// Columns are found by position: second cell online time, third shared budget,
				// fourth filter, fifth locked applications.
				String onlineTimeTitle = Tools.match(tr, "(?s)<td.*?</td>\\s*<td.*?>(.*?)</td>");
				String sharedBudget = Tools.match(tr, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
				String filter = Tools.match(tr, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
				String lockedApplications = Tools.match(tr, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
				String deviceOrProfileId = Tools.match(tr, "(?s)<button.*?name=\"edit\".*?value=\"(.*?)\"");
				String button = Tools.match(tr, "(?s)<button(.*?name=\"delete\".*?)</button>");

				if (Tools.isNotEmpty(title)) {
					ChildProtectionEntry toAdd = new ChildProtectionEntry();
					toAdd.setId(i++);
					toAdd.setBoxId(boxId);
					toAdd.setDeviceOrProfileId(deviceOrProfileId);
					toAdd.setType(3);
					toAdd.setTitle(Tools.replaceUmlaut(title.trim()));
					toAdd.setOnlineTimeTitle(Tools.trim(onlineTimeTitle));
					toAdd.setSharedBudget(Tools.trim(sharedBudget));
					toAdd.setFilter(Tools.trim(filter));
					toAdd.setLockedApplications(Tools.trim(Tools.removeTagsAndNbspAndAmp(lockedApplications)));
					// Deletable only when a delete button exists and its markup does not contain
					// "disabled".
					toAdd.setDeleteable(Tools.isNotEmpty(button) && !button.contains("disabled"));
					add(toAdd);
				}
			}
		}

		table = Tools.match(body, "(?s)<table.*?id=\"uiTickets\".*?>(.*?)</table>");
		if (Tools.isNotEmpty(table)) {
			// Plain <td> cells with only digits are tried first, the looser pattern with
			// attributes only when none exists; either way a fresh matcher restarts at the table
			// start, because find() above already used up the first match.
			Pattern pattern = Pattern.compile("(?s)<td>(\\d+)</td>");
			Matcher matcher = pattern.matcher(table);
			if (!matcher.find()) {
				pattern = Pattern.compile("(?s)<td.*?>(\\d+)</td>");
				matcher = pattern.matcher(table);
			} else {
				matcher = pattern.matcher(table);
			}

			List<String> tickets = new ArrayList<>();
			while (matcher.find()) {
				tickets.add(matcher.group(1));
			}

			// All ticket numbers go into one entry; none is added when no numeric cell was found.
			if (!tickets.isEmpty()) {
				ChildProtectionEntry toAdd = new ChildProtectionEntry();
				toAdd.setId(i++);
				toAdd.setBoxId(boxId);
			    toAdd.setType(0);
				toAdd.setTickets(tickets);
				add(toAdd);
			}
		}

		// These three are added on every parse, even when body holds no table, so a list built
		// here has at least three entries.
		ChildProtectionEntry toAdd = new ChildProtectionEntry();
		toAdd.setId(i++);
		toAdd.setBoxId(boxId);
		toAdd.setType(4);
		add(toAdd);

		toAdd = new ChildProtectionEntry();
		toAdd.setId(i++);
		toAdd.setBoxId(boxId);
		toAdd.setType(5);
		add(toAdd);

		toAdd = new ChildProtectionEntry();
		toAdd.setId(i++);
		toAdd.setBoxId(boxId);
		toAdd.setType(6);
		add(toAdd);
	}

	public List<String> getTitleList() {
		List<String> retval = new ArrayList<>();

		for (ChildProtectionEntry entry : this)
			retval.add(entry.getTitle());

		return retval;
	}

	public List<String> getDeviceOrProfileIdList() {
		List<String> retval = new ArrayList<>();

		for (ChildProtectionEntry entry : this)
			retval.add(entry.getDeviceOrProfileId());

		return retval;
	}

	/**
	 * Returns the first entry of the given type whose id equals the argument; a null or empty id
	 * returns null without searching.
	 */
	public ChildProtectionEntry findBytDeviceOrProfileId(String deviceOrProfileId, int type) {
		if (Tools.isNotEmpty(deviceOrProfileId)) {
			for (ChildProtectionEntry entry : this)
				if (entry.getType() == type && deviceOrProfileId.equals(entry.getDeviceOrProfileId()))
					return entry;
		}

		return null;
	}

	/**
	 * Same as the id lookup, but compares titles.
	 */
	public ChildProtectionEntry findBytTitle(String title, int type) {
		if (Tools.isNotEmpty(title)) {
			for (ChildProtectionEntry entry : this)
				if (entry.getType() == type && title.equals(entry.getTitle()))
					return entry;
		}

		return null;
	}

	public ChildProtectionArray filterByType(int type) {
		ChildProtectionArray array = new ChildProtectionArray();
		for (ChildProtectionEntry entry : this)
			if (entry.getType() == type)
				array.add(entry);
		return array;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ChildProtectionEntry childProtectionEntry : this) {
			sb.append(childProtectionEntry);
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Titles are keys, so for a repeated title the later entry's id replaces the earlier one while
	 * the key keeps its first position in insertion order.
	 */
	public LinkedHashMap<String, String> getTitleIdMap() {
		LinkedHashMap<String, String> mapRetval = new LinkedHashMap<>();
		for (ChildProtectionEntry entry : this) {
			mapRetval.put(entry.getTitle(), entry.getDeviceOrProfileId());
		}
		return mapRetval;
	}

	/**
	 * Returns the first entry of that type, or null; getTicketEntry relies on this for type 0.
	 */
	public ChildProtectionEntry findByType(int type) {
		for (ChildProtectionEntry entry : this) {
			if (entry.getType() == type) {
				return entry;
			}
		}
		return null;
	}

	public ChildProtectionEntry getTicketEntry() {
		return findByType(0);
	}

	/**
	 * Returns the tickets of arrayNew's ticket entry that this list's ticket entry lacks; if
	 * either side has no ticket entry or an empty list, the result is empty. E.g. old [1, 2] and
	 * new [2, 3] give [3].
	 */
	public List<String> getRedeemedTickets(ChildProtectionArray arrayNew) {
		List<String> ticketsRetval = new ArrayList<>();
		List<String> ticketsOld = getTicketEntry() != null ? getTicketEntry().getTickets() : null;
		List<String> ticketsNew = arrayNew.getTicketEntry() != null ? arrayNew.getTicketEntry().getTickets() : null;

		if (ticketsOld != null && !ticketsOld.isEmpty() && ticketsNew != null && !ticketsNew.isEmpty()) {
			for (String ticketNew : ticketsNew) {
				if (!ticketsOld.contains(ticketNew)) {
					ticketsRetval.add(ticketNew);
				}
			}
		}

		return ticketsRetval;
	}

	/**
	 * This list is the earlier state and childProtectionArray the newer one; the ticket note is
	 * made only when the eventChildProtectionTicket flag is on and new tickets appeared, and it
	 * takes box and id from the old ticket entry.
	 */
	public EventNoteList eventArrived(Context context, EventList eventList, ChildProtectionArray childProtectionArray) {
		EventNoteList array = new EventNoteList();

		if (eventList.getBooleanValue("eventChildProtectionTicket")) {
			List<String> redeemedTickets = getRedeemedTickets(childProtectionArray);
			ChildProtectionEntry childProtectionEntry = getTicketEntry();
			if (childProtectionEntry != null && !redeemedTickets.isEmpty()) {
				array.add(new EventNote(childProtectionEntry.getBoxId(), childProtectionEntry.getId(), context.getString(R.string.childProtectionEventTicket), Tools.implode(redeemedTickets, ", "), R.drawable.ic_action_ticket));
			}
		}

		// For each event and each old entry whose id that event selects, the type 1 entry with the
		// same id in the new list is passed to the old entry, which decides whether a note
		// results; an entry selected by several events can add several notes.
		for (Event event : eventList) {
			for (ChildProtectionEntry childProtectionEntry : this) {
				if (event.isSelected(childProtectionEntry.getDeviceOrProfileId())) {
					ChildProtectionEntry childProtectionEntryNew = childProtectionArray.findBytDeviceOrProfileId(childProtectionEntry.getDeviceOrProfileId(), 1);
					if (childProtectionEntryNew != null) {
						EventNote note = childProtectionEntry.eventArrived(context, event, childProtectionEntryNew);

						if (note != null) {
							array.add(note);
						}
					}
				}
			}
		}

		return array;
	}

}
