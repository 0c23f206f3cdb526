/*
 * Keeps contacts in list order, writes them as a run of contact elements and parses that format
 * back. Number lookups go through find, which reduces both sides to digits, plus and optionally
 * star. When both country and area code are given, find first expands each number through
 * CallsListEntry. containsPhonenumber, get and remove all build on find. getNamesOrPhonenumbers
 * joins names into a short comma-separated string.
 */
package de.galdeto.boxtogo.contact;

import android.content.Context;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.utils.Wildcard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactList extends ArrayList<Contact>  {
	public ContactList() {
		super();
	}

	/**
	 * Non-greedy matching yields one Contact per contact element; without DOTALL, an element that
	 * spans a line break is not matched.
	 */
	public ContactList(String xml) {
		super();
		if (Tools.isNotEmpty(xml)) {
			Pattern pattern = Pattern.compile("<contact>(.*?)</contact>");
			Matcher matcher = pattern.matcher(xml);
			while (matcher.find()) {
				this.add(new Contact(matcher.group(1)));
			}
		}
	}

	/**
	 * Copies the references into the new list; null or empty input gives an empty list.
	 */
	public ContactList(ArrayList<Contact> contacts) {
		super();
		if ((contacts != null) && contacts.isEmpty() == false ) {
			for (Contact contact : contacts) {
				this.add(contact);
			}
		}

	}

	public String toXml() {
		StringBuilder xml = new StringBuilder();
		for (Contact contact : this) {
			xml.append(contact.toXml());
		}
		return xml.toString();
	}

	/**
	 * Exact string comparison with no cleanup or code expansion, unlike find.
	 */
	public boolean containsPhonenumber(String phonenumber) {
		for (Contact contact : this) {
			if (contact.getPhonenumber().equals(phonenumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads country and area code from the box's preferences; their empty defaults make find
	 * compare numbers without expanding them.
	 */
	public boolean containsPhonenumber(Context context, int boxIndex, String phonenumber) { return containsPhonenumber(phonenumber, Settings.getPreference(context, boxIndex, "countrycode", ""), Settings.getPreference(context, boxIndex, "areacode", "")); }
	public boolean containsPhonenumber(String phonenumber, String countrycode, String areacode) { return containsPhonenumber(phonenumber, countrycode, areacode, false); }
	public boolean containsPhonenumber(String phonenumber, String countrycode, String areacode, boolean wildcard) { return find(phonenumber, countrycode, areacode, wildcard).isEmpty() == false; }

	public Contact get(String phonenumber, String countrycode, String areacode) {
		ContactList contactList = find(phonenumber, countrycode, areacode);
		return contactList.isEmpty() ? null : contactList.get(0);
	}

	public ContactList find(String phonenumber, String countrycode, String areacode) { return find(phonenumber, countrycode, areacode, false); }
	/**
	 * Example without wildcard: stored "030 123-45" and the query "03012345" both reduce to
	 * "03012345". They match, and a one-element list returns at once. With wildcard, the stored
	 * number is the pattern, the star survives cleanup, and every matching contact is collected.
	 * An empty phonenumber gives an empty list.
	 */
	public ContactList find(String phonenumber, String countrycode, String areacode, boolean wildcard) {
		ContactList contactList = new ContactList();
		if (Tools.isNotEmpty(phonenumber)) {
			for (Contact contact : this) {
				// If either code is missing, both numbers are compared as stored rather than
				// expanded.
				boolean switchCheck = (Tools.isEmpty(countrycode) || Tools.isEmpty(areacode));

				String  cmpContact = !switchCheck
									   ? CallsListEntry.getExtendedPhonenumber(contact.getPhonenumber(), countrycode, areacode)
									   : contact.getPhonenumber();
				String  cmpCheck   = !switchCheck
									   ? CallsListEntry.getExtendedPhonenumber(phonenumber, countrycode, areacode)
									   : phonenumber;

				if (Tools.isNotEmpty(cmpContact) && Tools.isNotEmpty(cmpCheck)) {
					String regexp = wildcard ? "[^0-9+*]" : "[^0-9+]";
					cmpContact = cmpContact.replaceAll(regexp, "");
					cmpCheck   = cmpCheck.replaceAll(regexp, "");

					// with wildcards all matching contacts are collected, otherwise the first match is returned
					if ((wildcard && new Wildcard(cmpContact).match(cmpCheck, false)) || cmpContact.equals(cmpCheck)) {
						contactList.add(contact);
						if (!wildcard) {
							return contactList;
						}
					}
				}
			}
		}
		return contactList;
	}

	public void remove(String phonenumber, String countrycode, String areacode) { remove(phonenumber, countrycode, areacode, false); }
	/**
	 * find returns a separate list, so removing from this one inside the loop is allowed. Removal
	 * goes through Contact.equals, so the first contact equal to the match, ignoring spaces, is
	 * the one removed.
	 */
	public void remove(String phonenumber, String countrycode, String areacode, boolean wildcard) {
		for (Contact contact : this.find(phonenumber, countrycode, areacode, wildcard)) {
			this.remove(contact);
		}
	}

	public String getNamesOrPhonenumbers(int length, String defaultValue) { return getNamesOrPhonenumbers(length, false, defaultValue); }
	/**
	 * Example: names [Anna, Anna, Bob], length 3, distinct. The second Anna counts as a duplicate,
	 * giving "Anna, Bob" with no ellipsis, since 2+1 is not below 3. With length 2 it stops at the
	 * second Anna and returns "Anna...", because 1+1 < 3. A contact without a name contributes its
	 * number. No entries yields defaultValue.
	 */
	public String getNamesOrPhonenumbers(int length, boolean distinct, String defaultValue) {
		List<String> contactStrings = new ArrayList<String>();
		int index = 1;
		int dup = 0;
		for (Contact contact : this) {
			String contactString = Tools.isNotEmpty(contact.getName()) ? contact.getName() : contact.getPhonenumber();
			boolean found = contactStrings.contains(contactString);
			if (found && distinct) {
				dup++;
			}
			if (!distinct || !found) contactStrings.add(contactString);
			// Counts contacts inspected, duplicates included, so length caps inspected entries
			// rather than printed ones.
			if ((index++) >= length) break;
		}
		return !contactStrings.isEmpty() ? Tools.implode(contactStrings, ", ") + ((contactStrings.size() + dup < this.size()) ? "..." : "") : defaultValue;
	}
}
