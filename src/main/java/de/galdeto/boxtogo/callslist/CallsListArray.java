package de.galdeto.boxtogo.callslist;

import android.content.Context;

import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Liste aller Anrufe
 */
public class CallsListArray extends ArrayList<CallsListEntry> implements Cloneable {
    private static final long serialVersionUID = 1;

    /**
     * Index from an entry's line to the entry, used to reject duplicate lines. Only add,
     * addAll(CallsListArray), remove(CallsListEntry) and clear in this class update it alongside
     * the list.
     */
    private HashMap<String, CallsListEntry> map;

    /**
     * Standard-Konstruktor
     */
    public CallsListArray() {
        super();
        map = new HashMap<>();
    }

    /**
     * Konstruktor
     *
     * @param context Context
     * @param boxId   Id der Fritz!Box
     * @param csv     CVS als String
     */
    public CallsListArray(Context context, int boxId, String csv) {
        this();
        Log.d("CallsListArray.Constructor csv: boxId = " + boxId);

        if ((csv != null) && csv.contains("sep=")) {
            String[] lines = csv.split("\n");
            // The first three lines are never parsed as entries. Lines producing an empty or null
            // line are dropped, and duplicates are filtered by add.
            for (int i = 3; i < lines.length; i++) {
                CallsListEntry item = new CallsListEntry(lines[i]);

                if ((item.getLine() != null) && (item.getLine().length() > 0)) {
                    item.setBoxId(boxId);
                    add(item);
                }
            }
        }
    }

    /**
     * Konstruktor
     *
     * @param context    Context
     * @param boxId      Id der Fritz!Box
     * @param xml        XML als String
     * @param filterPort Filter-Ports (null -> kein Filter)
     */
    public CallsListArray(Context context, int boxId, String xml, Set<Integer> filterPort) {
        this();
        Log.d("CallsListArray.Constructor xml: boxId = " + boxId + ", filterPort = " + filterPort);

        if (!Tools.isEmpty(xml)) {

            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                // Externe Entitaeten nicht aufloesen
                xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // Both codes are read once per parse and passed to the handler, which uses them to
                // build the extended numbers of every entry.
                String countryCode = Settings.getPreference(context, boxId, "countrycode", "+49");
                String areaCode = Settings.getPreference(context, boxId, "areacode", "");
                CallsListDataHandler handler = new CallsListDataHandler(context, boxId, this, filterPort, countryCode, areaCode);
                xmlReader.setContentHandler(handler);
                // A "?" followed directly by a newline before the Foncalls tag is removed before
                // parsing.
                xml = xml.replace("?\n<Foncalls>", "<Foncalls>");
                // The handler adds entries to this list while parsing, so entries read before an
                // exception stay in the list.
                xmlReader.parse(new InputSource(new StringReader(xml)));
                Log.d("CallsListArray.Constructor xml: size = " + this.size());

            } catch (Exception e) {
                Log.w("CallsListArray.Constructor xml: " + Tools.stackTraceToString(e.getStackTrace()));
            }
        }
    }

    /**
     * Fuegt den Eintrag hinzu, sofern seine Zeile noch nicht enthalten ist
     *
     * @param entry Zu hinzufuegender Eintrag
     * @return boolean
     */
    @Override
    public boolean add(CallsListEntry entry) {
        // The line is the identity key, so a second entry with the same line is rejected even if
        // other fields differ. Through the HashMap, a null line is also a valid key, so only the
        // first null-line entry gets in.
        boolean alreadyIn = (map.get(entry.getLine()) != null);

        if (!alreadyIn) {
            map.put(entry.getLine(), entry);
            return super.add(entry);

        } else {
            return false;
        }
    }

    /**
     * Erweitern um addAll fuer CallsListArray
     *
     * @param all Hinzuzufuegende Liste
     * @return boolean
     */
    public boolean addAll(CallsListArray all) {
        if ((all == null) || (all.size() <= 0)) {
            return false;
        }

        // Each entry still goes through add, so lines already present are skipped.
        for (int i = 0; i < all.size(); i++) {
            CallsListEntry eEntry = all.get(i);
            add(eEntry);
        }

        // True for any non-empty argument, even when every entry was a duplicate and nothing was
        // added.
        return true;
    }

    /**
     * Entfernt den Eintrag aus Liste und Index
     *
     * @param entry ArrayListEntry
     */
    public boolean remove(CallsListEntry entry) {
        boolean result = false;

        if (entry != null) {
            // The index is keyed by line while the list removes by equals, so both must be updated
            // here to stay in step.
            map.remove(entry.getLine());
            result = super.remove(entry);
        }

        return result;
    }

    /**
     * Leert Liste und Index
     */
    @Override
    public void clear() {
        map.clear();
        super.clear();
    }

    /**
     * Filtert nur die neuesten Eintraege relativ zum uebergebenen Eintrag
     *
     * @param entry CallsListEntry, alles was neuer als dieser Eintrag ist bleibt in der Liste
     * @return CallsListArray
     */
    public CallsListArray filterNewest(CallsListEntry entry) {
        Log.d("CallsListArray.filterNewest START: size = " + this.size());
        if ((entry != null) && !this.isEmpty()) {
            // Walks backwards so removing at the current position does not shift entries not yet
            // visited.
            for (int i = this.size() - 1; i >= 0; i--) {
                CallsListEntry eEntry = this.get(i);
                // Entries whose time equals the reference time are removed too; only strictly
                // newer ones remain. This list itself is changed and returned.
                if (!eEntry.getTime().after(entry.getTime())) {
                    remove(eEntry);
                }
            }
        }

        Log.d("CallsListArray.filterNewest ENDE: size = " + this.size());
        return this;
    }

    /**
     * Ermittelt neue Eintraege relativ zur ueberebenen Liste
     *
     * @param before Liste mit welcher die Differenze ermittelt wird
     * @return CallsListArray
     */
    @SuppressWarnings("UnusedDeclaration")
    public CallsListArray difference(CallsListArray before) {
        CallsListArray result = new CallsListArray();

        // Both early returns give back one of the input lists itself, not a new list.
        if (this.isEmpty()) {
            return before;

        } else if ((before == null) || before.isEmpty()) {
            return this;

        } else {
            final CallsListEntry oldest = before.oldest();

            for (CallsListEntry eEntry : this) {
                // True when the entry's time is not after the oldest entry in before. Such entries
                // are excluded even if before does not contain them.
                boolean isOlder = !((oldest == null) || (eEntry.getTime().compareTo(oldest.getTime()) > 0)) && true;

                if (!before.contains(eEntry) && !isOlder) {
                    result.add(eEntry);
                }
            }
        }

        return result;
    }

    /**
     * Implementierung von toString
     *
     * @return String
     */
    @Override
    public String toString() {
        if (!this.isEmpty()) {
            String result = "\n";

            for (int i = 0; i < this.size(); i++) {
                CallsListEntry entry = get(i);
                result += i + ": " + entry.toString() + "\n";
            }

            return result;

        } else {
            return "*empty*";
        }
    }

    /**
     * Liste als String
     *
     * @return String
     */
    public String toShortString() {
        return toShortString(0);
    }

    /**
     * Liste als String
     *
     * @param limit Limit
     * @return String
     */
    public String toShortString(int limit) {
        if (!this.isEmpty()) {
            StringBuilder result = new StringBuilder();
            int i = 0;

            for (CallsListEntry entry : this) {
                result.append(entry.toShortString() + "\n");

                if (limit > 0) {
                    // Counting only starts when limit is positive; a limit of zero or less appends
                    // every entry.
                    if (i >= limit - 1) {
                        break;
                    }
                    i++;
                }
            }

            return result.toString();

        } else {
            // Returns null rather than an empty string for an empty list.
            return null;
        }
    }

    /**
     * Implementierung von toXML
     *
     * @return String
     */
    public String toXml() {
        StringBuffer result = new StringBuffer();

        // An empty list yields an empty string, not an XML document with an empty root.
        if (!this.isEmpty()) {
            result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            result.append("<root>\n");
            // Timestamp in whole seconds since the epoch, e.g. 1700000000123 ms becomes
            // 1700000000.
            result.append("\t<timestamp>" + Calendar.getInstance().getTimeInMillis() / 1000 + "</timestamp>\n");

            for (int i = 0; i < this.size(); i++) {
                result.append(get(i).toXml());
            }

            result.append("</root>");
        }

        return result.toString();
    }

    /**
     * Liste der Rufnummer fuer die Suche von Klarnamen
     *
     * @return ArrayList<String>
     */
    public List<String> getPhonenumberListForLookup() {
        List<String> result = new ArrayList<>();

        Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

        while (enumeration.hasMoreElements()) {
            CallsListEntry eEntry = enumeration.nextElement();
            String name = eEntry.getName();
            String phonenumber = eEntry.getPhonenumber();

            // Numbers are collected when the entry has no name or the name is a number in braces.
            // Duplicate numbers are not removed.
            if ((Tools.isEmpty(name) || Tools.isPhonenumberWithBraces(name)) && Tools.isNotEmpty(phonenumber)) {
                result.add(phonenumber);
            }
        }

        return result;
    }

    /**
     * Array der Rufnummer fuer die Suche von Klarnamen
     *
     * @return String[] Array der Rufnummern
     */
    public String[] getPhonenumberArrayForLookup() {
        return Tools.stringListToArray(getPhonenumberListForLookup());
    }

    /**
     * Liste der Namen oder, falls kein Name vorhanden, der Rufnummern
     *
     * @param emptyName Text fuer Eintraege ohne Name und Rufnummer
     * @param count     maximale Anzahl
     * @return String-Liste der Namen
     */
    public List<String> getNameOrPhonenumberList(String emptyName, int count) {
        List<String> result = new ArrayList<>();

        int i = 0;
        for (CallsListEntry eEntry : this) {
            String name = eEntry.getName();
            String phonenumber = eEntry.getPhonenumber();

            if ((name != null) && (name.length() > 0)) {
                result.add(name);
            } else if ((phonenumber != null) && (phonenumber.length() > 0)) {
                result.add(phonenumber);
            } else {
                result.add(emptyName);
            }

            // The count is checked after adding, so a non-empty list always yields at least one
            // item, even for count zero or below.
            i++;

            if (i >= count) {
                break;
            }
        }

        return result;
    }

    /**
     * Prueft, ob die Liste ein Listeneintrag enthaelt
     *
     * @param entry mit welchem der Inhalt der Liste verglichen wird
     * @return boolean (true - wenn der Listeneintrag vorhanden)
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean contains(CallsListEntry entry) {
        boolean result = false;

        // Linear scan using CallsListEntry.equals, not the line index.
        for (CallsListEntry eEntry : this) {
            if (eEntry.equals(entry)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Sucht im Array aller Anrufe einen passenden Anruf zum vom Anrufmonitor uebertragenen Anruf
     *
     * @param callMonitorEntry vom Anrufmonitor uebertragener Anruf
     * @param countryCode      Vorwahl-Landescode
     * @param areaCode         Vorwahl-Orstcode
     * @return CallsListEntry
     */
    @SuppressWarnings("UnusedDeclaration")
    public CallsListEntry findMatchingCallCallMonitorEntry(CallsListEntry callMonitorEntry, String countryCode, String areaCode) {
        Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

        while (enumeration.hasMoreElements()) {
            CallsListEntry entry = enumeration.nextElement();

            // A match needs the same box, equal extended numbers under the given codes and
            // timeEquals. The first match in list order wins.
            if ((callMonitorEntry != null) &&
                    (entry.getTime() != null) && (callMonitorEntry.getTime() != null) &&
                    (entry.getPhonenumber() != null) && (callMonitorEntry.getPhonenumber() != null) &&
                    (entry.getBoxId() == callMonitorEntry.getBoxId()) &&
                    (entry.getExtendedPhonenumber(countryCode, areaCode).equals(callMonitorEntry.getExtendedPhonenumber(countryCode, areaCode))) &&
                    entry.timeEquals(callMonitorEntry)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Eintrag mit dem aeltesten Datum/Zeit
     *
     * @return CallsListEntry
     */
    @SuppressWarnings("UnusedDeclaration")
    public CallsListEntry oldest() {
        Log.d("CallsListEntry.oldest");
        if (isEmpty()) {
            return null;
        }

        CallsListEntry result = get(0);

        for (CallsListEntry eEntry : this) {
            // Entries without a time are never chosen. If the first entry has no time, it is
            // returned unchanged.
            if ((eEntry.getTime() != null) && (result.getTime() != null)) {
                if (eEntry.getTime().compareTo(result.getTime()) < 0) {
                    result = eEntry;
                }
            }
        }

        Log.d("CallsListEntry.oldest: result = " + result);
        return result;
    }

    /**
     * Eintrag mit dem iuengsten Datum/Zeit
     *
     * @return CallsListEntry
     */
    @SuppressWarnings("UnusedDeclaration")
    public CallsListEntry latest() {
        Log.d("CallsListEntry.latest");
        if (isEmpty()) {
            return null;
        }

        CallsListEntry result = get(0);

        for (CallsListEntry eEntry : this) {
            // Same rule as oldest: entries without a time are skipped, and a first entry without a
            // time is always the result.
            if ((eEntry.getTime() != null) && (result.getTime() != null)) {
                if (eEntry.getTime().compareTo(result.getTime()) > 0) {
                    result = eEntry;
                }
            }
        }

        Log.d("CallsListEntry.latest: result = " + result);
        return result;
    }

    /**
     * Flache Kopie der Liste
     *
     * @return CallsListArray
     */
    @Override
    public CallsListArray clone() {
        // Shallow: the clone holds the same entry objects as this list.
        CallsListArray result = (CallsListArray) super.clone();
        result.map = new HashMap<>(map);
        return result;
    }

    /**
     * Filtert die Liste nach den uebergebenen Typen
     *
     * @param typesString String kommagetrennte Liste der Typen
     * @return CallsListArray
     */
    public CallsListArray filterTypes(String typesString) {
        if ((typesString == null) || (typesString.length() == 0)) {
            // An empty type string filters everything out, unlike filterDevices, where an empty
            // string means no filter.
            return new CallsListArray();
        }

        String[] split = typesString.split(",");
        Set<Integer> typesSet = new HashSet<>();

        for (int i = 0; i < split.length; i++) {
            // Non-numeric tokens are ignored, e.g. "1,3,x" gives {1, 3}.
            if (Tools.isNumeric(split[i])) {
                typesSet.add(Integer.parseInt(split[i]));
            }
        }

        return filterTypes(typesSet);
    }

    /**
     * Filtert die Liste nach den uebergebenen Typen
     *
     * @param typesSet Set der Typen
     * @return CallsListArray
     */
    public CallsListArray filterTypes(Set<Integer> typesSet) {
        Log.d("CallsListArray.filterTypes: types = " + typesSet);
        CallsListArray result = new CallsListArray();

        // An empty set gives an empty result, not the unfiltered list.
        if (!typesSet.isEmpty()) {
            Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

            while (enumeration.hasMoreElements()) {
                CallsListEntry entry = enumeration.nextElement();
                if (typesSet.contains(entry.getType())) {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Filtert die Liste nach den uebergebenen Geraeten
     *
     * @param devicesString kommagetrennte Liste der Geraete
     * @return CallsListArray
     */
    public CallsListArray filterDevices(String devicesString) {
        if ((devicesString == null) || (devicesString.length() == 0)) {
            // No device filter returns this list itself, not a copy.
            return this;
        }

        Set<String> devicesSet = new HashSet<>(Arrays.asList(devicesString.split(",")));

        return filterDevices(devicesSet);
    }

    /**
     * Filtert die Liste nach den uebergebenen Geraeten
     *
     * @param devicesSet Set mit den Geraeten
     * @return CallsListArray
     */
    public CallsListArray filterDevices(Set<String> devicesSet) {

        if ((devicesSet == null) || devicesSet.isEmpty()) {
            return this;
        }

        Log.d("CallsListArray.filterDevices: devices = " + devicesSet + ", size = " + devicesSet.size());
        CallsListArray result = new CallsListArray();

        if ((devicesSet != null) && !devicesSet.isEmpty()) {
            Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

            while (enumeration.hasMoreElements()) {
                CallsListEntry entry = enumeration.nextElement();

                // An entry matches by device name or by own phone number.
                if (devicesSet.contains(entry.getDevice()) || devicesSet.contains(entry.getOwnPhonenumber())) {
                    result.add(entry);
                }
            }
        }

        Log.d("CallsListArray.filterDevices: result = " + result);
        return result;
    }

    /**
     * Filtert Liste mit oder ohne benachrichtigte Anrufe
     *
     * @param notified true|false
     * @return CallsListArray
     */
    public CallsListArray filterNotified(boolean notified) {
        Log.d("CallsListArray.filterNotified: notified = " + notified);
        CallsListArray result = new CallsListArray();

        Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

        while (enumeration.hasMoreElements()) {
            CallsListEntry entry = enumeration.nextElement();

            if (entry.isNotified() == notified) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Filtert nur bekannte Anrufer
     *
     * @return CallsListArray
     */
    public CallsListArray filterUnknown() {
        Log.d("CallsListArray.filterUnknown");
        CallsListArray result = new CallsListArray();

        Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

        while (enumeration.hasMoreElements()) {
            CallsListEntry entry = enumeration.nextElement();

            // Keeps only entries that have a phone number; the name does not matter.
            if (Tools.isNotEmpty(entry.getPhonenumber())) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Filtert die Blacklist
     *
     * @param blackListString Blacklist
     * @param countryCode     Vorwahl-Landescode
     * @param areaCode        Vorwahl-Orstcode
     * @return CallsListArray
     */
    public CallsListArray filterBlacklist(String blackListString, String countryCode, String areaCode) {
        Log.d("CallsListArray.filterBlacklist: blackList = " + blackListString);

        CallsListArray result = new CallsListArray();
        Enumeration<CallsListEntry> enumeration = Collections.enumeration(this);

        while (enumeration.hasMoreElements()) {
            CallsListEntry entry = enumeration.nextElement();

            // Keeps entries for which isInBlackList returns a negative value.
            if (CallsListEntry.isInBlackList(blackListString, entry.getPhonenumber(), countryCode, areaCode) < 0) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Filter Array gegen die Kontakte die in der uebergebenen Liste enthalten sind
     *
     * @param contactList  Kontaktliste
     * @param countryCode  Vorwahl-Landescode
     * @param areaCode     Vorwahl-Orstcode
     * @param allowWildcar Wildcards erlauben
     * @return CallsListArray
     */
    public CallsListArray filterBlacklist(ContactList contactList, String countryCode, String areaCode, boolean allowWildcar) {
        Log.d("CallsListArray.filterBlacklist: contactList = " + contactList + ", countryCode = " + countryCode + ", areaCode = " + areaCode + ", allowWildcard = " + allowWildcar);
        if ((contactList == null) || contactList.isEmpty()) {
            // No contacts means nothing is filtered; this list itself is returned.
            return this;
        }

        CallsListArray result = new CallsListArray();

        for (CallsListEntry callsListEntry : this) {
            if (!contactList.containsPhonenumber(callsListEntry.getPhonenumber(), countryCode, areaCode, allowWildcar)) {
                result.add(callsListEntry);
            }
        }

        return result;
    }

    /**
     * Filtert alle Eintraege mit leerem path
     *
     * @return CallsListArray
     */
    public CallsListArray filterWithNonEmptyPath() {
        CallsListArray result = new CallsListArray();

        for (CallsListEntry callsListEntry : this) {
            if (Tools.isNotEmpty(callsListEntry.getPath())) {
                result.add(callsListEntry);
            }
        }

        return result;
    }

    /**
     * Setzt alle Anrufe ent- oder unspreched dem Wert des Parameters markReadded
     *
     * @param callMonitorEntries  CallsListArray vom MonitCallThread
     * @param countryCode         der Fritz!Box
     * @param areaCode            der Fritz!Box
     * @param markReadded         boolean ob die Eintraege als gelesen oder ungelesen markiert werden
     * @param removeMatchingUnreadFromList   Eintrag aus Liste loeschen
     */
    public void setUnreadOrRemoveFromList(
            CallsListArray callMonitorEntries,
            String countryCode,
            String areaCode,
            boolean markReadded,
            boolean removeMatchingUnreadFromList) {

        Log.d("CallsListArray.setUnreadOrRemoveFromList");
        if ((callMonitorEntries == null) || callMonitorEntries.isEmpty()) {
            return;
        }

        // Iterates over the monitor entries, so removing from this list does not disturb the loop.
        Enumeration<CallsListEntry> enumeration = Collections.enumeration(callMonitorEntries);

        while (enumeration.hasMoreElements()) {
            CallsListEntry callMonitorEntry = enumeration.nextElement();
            CallsListEntry matchingUnread = findMatchingCallCallMonitorEntry(callMonitorEntry, countryCode, areaCode);
            Log.d("CallsListArray.setUnreadOrRemoveFromList: callMonitorEntry = " + callMonitorEntry);
            Log.d("CallsListArray.setUnreadOrRemoveFromList: matching = " + (matchingUnread != null));

            if (matchingUnread != null) {
                // The unread flag is set directly to the value of markReadded.
                matchingUnread.setUnread(markReadded);
                if (removeMatchingUnreadFromList) {
                    // Goes through remove(CallsListEntry) so the line index is updated too.
                    this.remove(matchingUnread);
                }
            }
        }
    }

}
