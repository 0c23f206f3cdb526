package de.galdeto.boxtogo.wakeonlan;

import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Liste von Wake-on-LAN-Eintraegen
 *
 *
 */
public class WakeOnLanArray extends ArrayList<WakeOnLanEntry> {

	public WakeOnLanArray() {
	}

	public WakeOnLanArray(final WakeOnLanEntry wolEntry) {
		add(wolEntry);
	}

	/**
	 * Find by Name
	 */
	public WakeOnLanEntry get(final String name) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getName().equals(name)) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * Liste der Namen
	 *
	 * @param max
	 * @return Liste
	 */
	public List<String> getNamesList(final int max) {
		final List<String> result = new ArrayList<>();
		for (final WakeOnLanEntry entry : this) {
			result.add(entry.getName());
			if (result.size() >= max) {
				break;
			}
		}

		return result;
	}

	/**
	 * Liste der Namen
	 *
	 * @return Liste
	 */
	public List<String> getNamesList() {
		return getNamesList(Integer.MAX_VALUE);
	}

	/**
	 * Pruefe ob ein Name bereits existiert
	 *
	 * @param name
	 * @return existierend
	 */
	public boolean nameExists(final String name) {
		for (int i = 0; i < size(); i++) {
			final String temp = get(i).getName();
			// Entries with an empty name never match, so an empty argument always gives false.
			if (!Tools.isEmpty(temp) && temp.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pruefe ob eine Mac-Adresse bereits existiert
	 *
	 * @param mac
	 * @return existierend
	 */
	public boolean macExists(final String mac) {
		for (int i = 0; i < size(); i++) {
			final String temp = get(i).getMac();
			if (!Tools.isEmpty(temp) && temp.equals(mac)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Zuordnung Name zu Mac-Adresse
	 *
	 * @return LinkedHashMap
	 */
	public LinkedHashMap<String, String> getNameMacMap() {
		// Keeps list order. Entries without a MAC are skipped. With a duplicate name, the later
		// MAC replaces the value while the key keeps its first position.
		final LinkedHashMap<String, String> result = new LinkedHashMap<>();
		for (final WakeOnLanEntry entry : this) {
			if (Tools.isNotEmpty(entry.getMac())) {
				result.put(entry.getName(), entry.getMac());
			}
		}
		return result;
	}

	/**
	 * Pruefe ob ein Eintrag bereits existiert
	 *
	 * @param entry
	 * @return existierend
	 */
	public boolean contains(final WakeOnLanEntry entry) {
		if (entry != null) {
			for (int i = 0; i < size(); i++) {
				if (get(i).equals(entry)) {
					return true;
				}
			}
		}
		return false;
	}

	public WakeOnLanEntry findById(final long id) {
		for (final WakeOnLanEntry entry : this) {
			if (entry.getId() == id) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The ids are in list order, one per entry, including negative ones.
	 */
	public long[] ids() {
		final long[] result = new long[size()];
		int i = 0;
		for (final WakeOnLanEntry entry : this) {
			result[i++] = entry.getId();
		}
		return result;
	}

	/**
	 * A null or empty name never matches.
	 */
	public WakeOnLanEntry findByName(final String name) {
		for (final WakeOnLanEntry entry : this) {
			if (Tools.isNotEmpty(name) && name.equals(entry.getName())) {
				return entry;
			}
		}
		return null;
	}

	public WakeOnLanEntry findByMac(final String mac) {
		for (final WakeOnLanEntry entry : this) {
			if (Tools.isNotEmpty(mac) && mac.equals(entry.getMac())) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		for (final WakeOnLanEntry entry : this) {
			result.append("\n");
			result.append(entry);
		}
		return result.toString();
	}

	/**
	 * Returns entries of the argument whose MAC is not in this list, e.g. this {A,B} and argument
	 * {B,C} give {C}. Entries without a MAC are never returned.
	 */
	public WakeOnLanArray difference(final WakeOnLanArray wolArray) {
		final WakeOnLanArray result = new WakeOnLanArray();
		if (wolArray != null) {
			for (final WakeOnLanEntry wakeOnLanEntry : wolArray) {
				if (Tools.isNotEmpty(wakeOnLanEntry.getMac()) && findByMac(wakeOnLanEntry.getMac()) == null) {
					result.add(wakeOnLanEntry);
				}
			}
		}
		return result;
	}

	/**
	 * This list holds the new state and the argument the previous one, as ConnectionTools passes
	 * them, matched by MAC. In the loop, "old" names this list's entry and "new" the argument's.
	 * The result holds entries from this list; devices present only in this list are never
	 * reported.
	 */
	public WakeOnLanArray eventArrived(final WakeOnLanArray wolArray, final String event) {
		final WakeOnLanArray result = new WakeOnLanArray();
		if (wolArray != null) {
			for (final WakeOnLanEntry oldWakeOnLanEntry : this) {
				WakeOnLanEntry newWakeOnLanEntry = wolArray.findByMac(oldWakeOnLanEntry.getMac());
				// No match (device gone or no MAC) means nothing is reported. Event must not be
				// null once a match exists, since a switch on a null String throws.
				if (newWakeOnLanEntry != null)
					switch (event) {
						case "homenet_event_ip" -> {
							final String oldIp = oldWakeOnLanEntry.getIp();
							final String newIp = newWakeOnLanEntry.getIp();
							// An IP change counts only when both addresses are non-empty.
							if (Tools.isNotEmpty(oldIp) && Tools.isNotEmpty(newIp) && !oldIp.equals(newIp)) {
								result.add(oldWakeOnLanEntry);
							}
						}
						case "homenet_event_online" -> {
							if (oldWakeOnLanEntry.isOnline() && !newWakeOnLanEntry.isOnline()) {
								result.add(oldWakeOnLanEntry);
							}
						}
						case "homenet_event_offline" -> {
							if (newWakeOnLanEntry.isOnline() && !oldWakeOnLanEntry.isOnline()) {
								result.add(oldWakeOnLanEntry);
							}
						}
						case "homenet_event_active" -> {
							if (oldWakeOnLanEntry.isActive() && !newWakeOnLanEntry.isActive()) {
								result.add(oldWakeOnLanEntry);
							}
						}
						case "homenet_event_inactive" -> {
							if (newWakeOnLanEntry.isActive() && !oldWakeOnLanEntry.isActive()) {
								result.add(oldWakeOnLanEntry);
							}
						}
						default -> {
						}
					}
			}
		}
		return result;
	}
}
