/*
 * A list of diversion entries with lookups by display name and by displayFrom, and a one-way
 * difference keyed on displayFrom. eventArrived treats this list as the current state and its
 * argument as the earlier snapshot: it reports added and removed entries and asks each pair of
 * matching entries for per-event notes. displayFrom serves as the identity of an entry, so entries
 * with empty displayFrom never count as added or removed, and entries with null displayFrom are
 * never paired.
 */
package de.galdeto.boxtogo.diversion;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DiversionArray extends ArrayList<DiversionEntry> implements Cloneable {
	public static final int
		 TYPE_FON = 0
		,TYPE_MSN = 1
		,TYPE_RUB = 2;
	private static final long serialVersionUID = -6017262483596078095L;

	/**
	 * An exact match on getDisplayName wins. Otherwise a second pass takes the text that
	 * Tools.match extracts from funktionName up to the arrow and returns the first entry whose
	 * display name starts with it, so a name whose target part differs can still find its entry.
	 */
	public DiversionEntry get(String funktionName) {
		DiversionEntry retval = null;

		for (DiversionEntry entry : this) {
			if (funktionName.equals(entry.getDisplayName())) {
				retval = entry;

				break;
			}
		}
		if (retval == null) {
			for (DiversionEntry entry : this) {
				String n = Tools.match(funktionName, "(.*?) \u2192 ");
				if (Tools.isNotEmpty(funktionName) && Tools.isNotEmpty(entry.getDisplayName()) && entry.getDisplayName().startsWith(n)) {
					retval = entry;

					break;
				}
			}
		}

		return retval;
	}

	public List<String> getNameList() {
		List<String> retval = new ArrayList<>();

		for (DiversionEntry entry : this) {
			retval.add(entry.getDisplayName());
		}

		return retval;
	}

	/**
	 * LinkedHashMap keeps list order; if two entries share a display name, the key keeps its first
	 * position but holds the later entry's displayFrom.
	 */
	public LinkedHashMap<String, String> getDisplayNameFromMap() {
		LinkedHashMap<String, String> retval = new LinkedHashMap<>();

		for (DiversionEntry entry : this) {
			retval.put(entry.getDisplayName(), entry.getDisplayFrom());
		}

		return retval;
	}

	/**
	 * Returns the first entry whose non-null displayFrom equals the argument; a null argument
	 * always yields null.
	 */
	public DiversionEntry findByDisplayFrom(String displayFrom) {
		DiversionEntry retval = null;

		for (DiversionEntry entry : this) {
			if (entry.getDisplayFrom() != null && entry.getDisplayFrom().equals(displayFrom)) {
				retval = entry;
				break;
			}
		}

		return retval;
	}

	/**
	 * Returns a new DiversionArray with DiversionEntries from <code>list</code>
	 * whose displayFrom is not found in <code>this</code> DiversionArray.
	 *
	 * @param list list to check for differences
	 * @return new list with entries of <code>list</code> which are not in <code>this</code>
	 */
	public DiversionArray difference(DiversionArray list) {
		DiversionArray retval = new DiversionArray();

		if (list != null) {
			for (DiversionEntry entry : list) {
				// Entries without a displayFrom are skipped, and each candidate scans this whole
				// list, so the cost grows with the product of both sizes.
				if (Tools.isNotEmpty(entry.getDisplayFrom()) && findByDisplayFrom(entry.getDisplayFrom()) == null) {
					retval.add(entry);
				}
			}
		}

		return retval;
	}

	/**
	 * old.difference(this) yields entries of this list absent from old, reported as new;
	 * difference(old) yields entries of old absent from this list, reported as removed.
	 */
	public EventNoteList eventArrived(Context c, EventList eventList, DiversionArray old) {
		EventNoteList retval = new EventNoteList();

		if (eventList.getBooleanValue("diversion_event_new")) {
			for (DiversionEntry entry : old.difference(this)) {
				retval.add(new EventNote(entry, c.getString(R.string.diversionEventNewShort)));
			}
		}
		if (eventList.getBooleanValue("diversion_event_removed")) {
			for (DiversionEntry entry : difference(old)) {
				retval.add(new EventNote(entry, c.getString(R.string.diversionEventRemovedShort)));
			}
		}

		// Each event is tried against each current entry it selects, paired with the old entry of
		// the same displayFrom. Entries with no predecessor are skipped, since they were already
		// reported as new, and one entry can yield a note for every event.
		for (Event event : eventList) {
			for (DiversionEntry entry : this) {
				if (event.isSelected(entry.getDisplayFrom())) {
					DiversionEntry otherEntry = old.findByDisplayFrom(entry.getDisplayFrom());
					if (otherEntry == null) {
						continue;
					}
					EventNote eventNote = entry.eventArrived(c, event, otherEntry);
					if (eventNote != null) {
						retval.add(eventNote);
						Log.d("DiversionArray.eventArrived: this = " + this + "\n" +
						      "old = " + old + "\n" +
						      "entry = " + entry + "\n" +
						      "otherEntry = " + otherEntry);
					}
				}
			}
		}

		return retval;
	}
}
