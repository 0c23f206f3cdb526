/*
 * Holds the smart home devices and groups of one box as a list and parses them from the box's
 * device list XML, with a comma-separated AIN list as fallback. Lookups find entries by name, AIN,
 * template identifier or numeric id, each returning the first match. difference and eventArrived
 * compare two snapshots by AIN to build event notes for the notifier. The whole list can be turned
 * into XML or into a Java-serialized byte array and restored from it.
 */
package de.galdeto.boxtogo.smarthome;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartHomeArray extends ArrayList<SmartHomeEntry> implements Serializable {
	private static final long serialVersionUID = 6529685098267757691L;

	public interface OnFilterListener {
		boolean filter(SmartHomeEntry smartHomeEntry);
	}

	public SmartHomeArray() {
	}

	/**
	 * Devices are parsed before groups, so a group's member lookup can only find entries already
	 * added, such as devices and earlier groups.
	 */
	public SmartHomeArray(int boxId, String xml) {
		// One counter runs through devices and then groups, e.g. three device elements get 0, 1
		// and 2 and the first group gets 3; rejected elements still use up a value.
		int id = 0;

		Log.d("SmartHomeArray.Constructor: boxId = " + boxId);

		if (Tools.isNotEmpty(xml)) {
			// DOTALL lets an element span several lines, and the non-greedy match stops each
			// element at its first closing tag; group 1 holds the text after "<device " up to it.
			Pattern deviceListPattern = Pattern.compile("<device (.*?)</device>", Pattern.DOTALL);
			Matcher matcher = null;

			matcher = deviceListPattern.matcher(xml);

			while (matcher.find()) {
				SmartHomeEntry entry = new SmartHomeEntry(boxId, matcher.group(1), id++);

				Log.d("SmartHomeArray.Constructor: device = " + entry);

				if (entry.hasValidAinAndName())
					add(entry);
			}

			Pattern groupListPattern = Pattern.compile("<group (.*?)</group>", Pattern.DOTALL);

			matcher = groupListPattern.matcher(xml);

			while (matcher.find()) {
				SmartHomeEntry entry = new SmartHomeEntry(boxId, matcher.group(1), id++);

				if (entry.hasValidAinAndName()) {
					// Parsed groups are marked by adding the group flag to their function bitmask.
					entry.addToFunctionBitmask(SmartHomeEntry.FUNCTION_BITMASK_GROUP);

					if (entry.getMembers() != null) {
						// Get the member names
						for (String memberId: entry.getMembers()) {
							// Member ids that are not numeric or match no entry give null and are
							// skipped, as are members without a name.
							SmartHomeEntry device = findById(memberId);

							if (device != null) {
								if (Tools.isNotEmpty(device.getName())) {
									if (entry.getMemberNames() == null)
										entry.setMemberNames(new ArrayList<>());

									entry.getMemberNames().add(device.getName());
								}
							}
						}
					}

					add(entry);
				}

				Log.d("SmartHomeArray.Constructor: group = " + entry);
			}

			// Fallback: plain comma-separated list of AINs
			if (this.isEmpty()) {
				// Used only when no element was accepted. Each token made of digits and spaces
				// becomes an entry whose id is its token index, e.g. "123,abc,456" gives entries
				// with ids 0 and 2.
				String ainList[] = xml.trim().split(",");

				if (ainList.length > 0) {
					for (int i = 0; i < ainList.length; i++) {
						String ain = ainList[i];

						if (Tools.isNotEmpty(ain) && ain.matches("[\\d ]+")) {
							SmartHomeEntry entry = new SmartHomeEntry();

							entry.setId(i);
							entry.setBoxId(boxId);
							entry.setAin(ain);

							Log.d("SmartHomeArray.Constructor: entry = " + entry);

							add(entry);
						}
					}
				}
			}
		}
	}

	/**
	 * Overloads the index-based get: an entry matches when its name or its AIN equals the text;
	 * empty or null text gives null.
	 */
	public SmartHomeEntry get(String searchEntry) {
		SmartHomeEntry smartHomeEntry = null;
		if (Tools.isNotEmpty(searchEntry)) {
			Iterator<SmartHomeEntry> iter = iterator();

			while (iter.hasNext()) {
				smartHomeEntry = iter.next();

				if (searchEntry.equals(smartHomeEntry.getName()) || searchEntry.equals(smartHomeEntry.getAin())) {
					return smartHomeEntry;
				}
			}
		}

		return null;
	}

	/**
	 * Names come in list order and may include null or empty names.
	 */
	public List<String> getNamesList() {
		List<String> list = new ArrayList<>();

		for (int i = 0; i < size(); i++) {
			SmartHomeEntry entry = get(i);
			list.add(entry.getName());
		}

		return list;
	}

	public List<String> getAinList() {
		List<String> list = new ArrayList<>();

		for (SmartHomeEntry entry : this) {
			list.add(entry.getAin());
		}

		return list;
	}

	public List<Long> getIdList() {
		List<Long> list = new ArrayList<>();

		for (SmartHomeEntry entry : this) {
			list.add(entry.getId());
		}

		return list;
	}

	/**
	 * Entries with an empty name are skipped, so an empty or null search never matches.
	 */
	public boolean nameExists(String searchEntry) {
		for (int i = 0; i < size(); i++) {
			SmartHomeEntry entry = get(i);
			String name = entry.getName();

			if (Tools.isEmpty(name))
				continue;

			if (name.equals(searchEntry))
				return true;
		}

		return false;
	}

	/**
	 * Compares with equals against each element; null gives false.
	 */
	public boolean contains(SmartHomeEntry searchEntry) {
		if (searchEntry != null) {
			for (int i = 0; i < this.size(); i++)
				if (this.get(i).equals(searchEntry))
					return true;
		}

		return false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (SmartHomeEntry smartHomeEntry : this)
			sb.append("\n" + smartHomeEntry);

		return sb.toString();
	}

	/**
	 * The result holds the same entry objects for which the listener returns true, in list order.
	 */
	public SmartHomeArray filter(OnFilterListener onFilterListener) {
		SmartHomeArray filteredArray = new SmartHomeArray();

		Iterator<SmartHomeEntry> iter = iterator();
		while (iter.hasNext()) {
			SmartHomeEntry entry = iter.next();

			if (onFilterListener.filter(entry))
				filteredArray.add(entry);
		}

		return filteredArray;
	}

	/**
	 * Entries lacking an AIN or a name are left out; for duplicate names the later AIN wins, but
	 * the key keeps its first position.
	 */
	public LinkedHashMap<String, String> getNameAinMap() {
		LinkedHashMap<String, String> nameAinMap = new LinkedHashMap<>();

		Iterator<SmartHomeEntry> iter = iterator();
		while (iter.hasNext()) {
			SmartHomeEntry entry = iter.next();

			String ain = entry.getAin();
			String name = entry.getName();

			if (Tools.isNotEmpty(ain) && Tools.isNotEmpty(name))
				nameAinMap.put(name, ain);
		}

		return nameAinMap;
	}

	/*
	 * Find an entry based on its AIN
	 */
	public SmartHomeEntry findByAin(String searchAin) {
		if (Tools.isNotEmpty(searchAin)) {
			for (SmartHomeEntry entry : this) {
				if (searchAin.equals(entry.getAin()))
					return entry;
			}
		}

		return null;
	}

	/**
	 * Matches the template identifier, not the AIN or name.
	 */
	public SmartHomeEntry findByIdentifier(String searchIdentifier) {
		if (Tools.isNotEmpty(searchIdentifier)) {
			for (SmartHomeEntry entry : this) {
				if (searchIdentifier.equals(entry.getTemplateIdentifier()))
					return entry;
			}
		}

		return null;
	}

	public SmartHomeEntry findById(String searchId) {
		if (Tools.isNumeric(searchId))
			return findById(Long.parseLong(searchId));
		else
			return null;
	}

	public SmartHomeEntry findById(long searchId) {
		for (SmartHomeEntry entry : this) {
			if (searchId == entry.getId())
				return entry;
		}

		return null;
	}

	/**
	 * Returns the entries of the given array whose AIN is absent here, e.g. this {A, B} and
	 * argument {B, C} give {C}; entries without an AIN are ignored.
	 */
	public SmartHomeArray difference(SmartHomeArray array) {
		SmartHomeArray diffArray = new SmartHomeArray();

		if (array != null) {
			for (SmartHomeEntry entry : array) {
				if (Tools.isNotEmpty(entry.getAin()) && (findByAin(entry.getAin()) == null))
					diffArray.add(entry);
			}
		}

		return diffArray;
	}

	public EventNoteList eventArrived(final Context context, EventList eventList, SmartHomeArray newArray) {
		EventNoteList eventNoteList = new EventNoteList();

		if (eventList.getBooleanValue("smarthome_event_new")) {
			for (SmartHomeEntry entry : newArray.difference(this))
				eventNoteList.add(new EventNote(entry, context.getString(R.string.smartHomeEventNewShort)));
		}

		if (eventList.getBooleanValue("smarthome_event_removed")) {
			for (SmartHomeEntry entry : difference(newArray))
				eventNoteList.add(new EventNote(entry, context.getString(R.string.smartHomeEventRemovedShort)));
		}

		// For each event, every old entry the event selects by AIN is compared with the entry of
		// the same AIN in the new array; entries missing there give no note in this loop.
		for (Event event : eventList) {
			for (SmartHomeEntry oldSmartHomeEntry : this) {
				if (event.isSelected(oldSmartHomeEntry.getAin())) {
					SmartHomeEntry newSmartHomeEntry = newArray.findByAin(oldSmartHomeEntry.getAin());

					if (newSmartHomeEntry != null) {
						EventNote eventNote = oldSmartHomeEntry.eventArrived(context, event, newSmartHomeEntry);
						if (eventNote != null)
							eventNoteList.add(eventNote);
					}
				}
			}
		}

		return eventNoteList;
	}

	/**
	 * Plain concatenation of each entry's XML with no enclosing element.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();

		for (SmartHomeEntry entry : this)
			xml.append(entry.toXml());

		return xml.toString();
	}

	/**
	 * Serializes the list with all its entries; any failure is logged and gives null.
	 */
	public byte[] toSerialize() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);

			out.writeObject(this);
			out.flush();

			return bos.toByteArray();
		}
		catch (Exception e) {
			Log.w("SmartHomeEntryArray.serialize", e);
		}

		return null;
	}

	/**
	 * Any failure, such as corrupt bytes or a different stored class, is logged and gives null.
	 */
	public static SmartHomeArray fromSerialize(byte[] buf) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream in = new ObjectInputStream(bis);

			return (SmartHomeArray) in.readObject();
		}
		catch (Exception e) {
			Log.w("SmartHomeEntryArray.fromSerialize", e);
		}

		return null;
	}
}
