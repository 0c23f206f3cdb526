/*
 * Holds one phone number of a phonebook contact together with that contact's own data, so a
 * contact with several numbers is spread over several entries that share the name and phonebook
 * fields. The nested column class names the content provider columns and the URI under which these
 * entries are stored. Most setters and getters map one to one onto fields. The exceptions are
 * setFirstAndLastName, which splits a single name string, and the number getters, which fall back
 * on each other. Entries sort by phonebook id, and clone gives an independent copy.
 */
package de.galdeto.boxtogo.phonebook;

import android.net.Uri;
import android.provider.BaseColumns;

import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Tools;

import java.util.Calendar;
import java.util.Locale;

/**
 * Does not implement Cloneable; clone builds a new instance and does not call super.clone.
 */
public class PhonebookEntry implements Comparable<PhonebookEntry> {

	/**
	 * Only these two category values are defined here, but setCategory accepts any int.
	 */
	public static final int CATEGORY_UNIMPORTANT = 0;

	public static final int CATEGORY_IMPORTANT = 1;

	private long id;

	private int boxId;

	private int phonebookId;

	private int phonebookOrderedId;

	private String phonebookName;

	private int category;

	private String realName;

	private String firstName;

	private String lastName;

	private String imageUrl;

	private String number;

	private String nakedNumber;

	private String extendedNumber;

	private String type;

	/**
	 * Starts at -1 rather than 0 until setNumberId is called.
	 */
	private int numberId = -1;

	private int quickDial;

	private String quickDialType;

	private int prio;

	private String vanity;

	private String email;

	private String ringTone;

	private String ringVolume;

	/**
	 * Also starts at -1 until set, while id and orderedId start at 0.
	 */
	private long uniqueId = -1L;

	private long orderedId;

	private Calendar modTime;

	private String featuresDoorphone;

	/**
	 * Daten bestehen aus:
	 *
	 *- ID (long)
	 *
	 *- uniqueid (long)

	 *- orderedid (long)

	 *- category (int)
	 *
	 *- BoxID (int)
	 *
	 *- PhonebookID (int)
	 *
	 *- PhonebookOrderedID (int)
	 *
	 *- PhonebookName (TEXT)
	 *
	 *- realName (TEXT)
	 *
	 *- firstName (TEXT)
	 *
	 *- lastName (TEXT)
	 *
	 *- imageurl (TEXT)
	 *
	 *- modtime (Datum und Uhrzeit)
	 *
	 ** Daten pro Nummer:
	 *
	 *- ID (long)
	 *
	 *- Nummer (TEXT)
	 *
	 *-NummerOhneLeerzeichen (TEXT)
	 *
	 *- Typ (TEXT)
	 *
	 *- NummerID (int)
	 *
	 *- Priorität (int)
	 *
	 * - QuickDial (int)
	 *
	 *- Vanity (TEXT)
	 *
	 *- eMail (TEXT)
	 *
	 *- Klingelton (TEXT)
	 *
	 *- Klingellautstarke (TEXT)
	 */

	public static final class PhonebookColumns implements BaseColumns {
		/**
		 * Private, so the class serves only as a holder of constants.
		 */
		private PhonebookColumns() {};

		/**
		 * Built when the class loads, from the authority in Main plus the path /phonebook.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Main.AUTHORITY_PHONEBOOK + "/phonebook");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.phonebook";

		public static final String UNIQUE_ID = "uniqueid";

		public static final String ORDERED_ID = "orderedid";

		/**
		 * Redeclares the inherited BaseColumns _ID with the same value, so both names give "_id".
		 */
		public static final String _ID = "_id";

		public static final String BOX_ID = "boxid";

		public static final String PHONEBOOK_ID = "phonebookid";

		public static final String PHONEBOOK_NAME = "phonebookname";

		public static final String PHONEBOOK_ORDERED_ID = "phonebookorderedid";

		public static final String CATEGORY = "category";

		public static final String REAL_NAME = "realname";

		public static final String FIRST_NAME = "firstname";

		public static final String LAST_NAME = "lastname";

		public static final String IMAGE_URL = "imageurl";

		public static final String NUMBER = "number";

		public static final String NAKED_NUMBER = "nakednumber";

		public static final String EXTENDED_NUMBER = "extendednumber";

		public static final String TYPE = "type";

		public static final String NUMBER_ID = "numberid";

		public static final String QUICK_DIAL = "quickdial";

		public static final String QUICK_DIAL_TYPE = "quickdialtype";

		public static final String PRIO = "prio";

		public static final String VANITY = "vanity";

		public static final String EMAIL = "email";

		public static final String RING_TONE = "ringtone";

		public static final String RING_VOLUME = "ringvolume";

		public static final String MOD_TIME = "modtime";

		public static final String FEATURES_DOORPHONE = "featuresDoorsphone";

		public static final String NUMBERS = "numbers";

		public static final String NAKED_NUMBERS = "nakednumbers";

		public static final String TYPES = "types";
	}

	public PhonebookEntry() {
	}

	@Override
	public String toString() {
		// Lists every field except modTime.
		return "PhonebookEntry{" +
				"id=" + id +
				", boxId=" + boxId +
				", phonebookId=" + phonebookId +
				", phonebookOrderedId=" + phonebookOrderedId +
				", phonebookName='" + phonebookName + '\'' +
				", category=" + category +
				", realName='" + realName + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", number='" + number + '\'' +
				", nakedNumber='" + nakedNumber + '\'' +
				", extendedNumber ='" + extendedNumber + '\'' +
				", type='" + type + '\'' +
				", numberId=" + numberId +
				", quickDial=" + quickDial +
				", quickDialType='" + quickDialType + '\'' +
				", prio=" + prio +
				", vanity='" + vanity + '\'' +
				", email='" + email + '\'' +
				", ringTone='" + ringTone + '\'' +
				", ringVolume='" + ringVolume + '\'' +
				", uniqueId=" + uniqueId +
				", orderedId=" + orderedId +
				", featuresDoorphone='" + featuresDoorphone + '\'' +
				'}';
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	public int getPhonebookId() {
		return phonebookId;
	}

	public int getPhonebookOrderedId() {
		return phonebookOrderedId;
	}

	public void setPhonebookOrderedId(int phonebookOrderedId) {
		this.phonebookOrderedId = phonebookOrderedId;
	}

	public void setPhonebookId(int phonebookId) {
		this.phonebookId = phonebookId;
	}

	public String getPhonebookName() {
		return phonebookName;
	}

	public void setPhonebookName(String phonebookName) {
		this.phonebookName = phonebookName;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Splits one name string into first and last name; input that Tools.isNotEmpty rejects leaves
	 * both fields unchanged. A comma marks "last, first" order, a space marks "first last", and a
	 * single word becomes the first name with an empty last name.
	 */
	public void setFirstAndLastName(String firstAndLastName) {
		if (Tools.isNotEmpty(firstAndLastName)) {

			// Entfernen evtl. vorkommender vor und nachlaufender Leerzeichen
			firstAndLastName = firstAndLastName.trim();

			if (firstAndLastName.contains(",")) {
				String[] split = firstAndLastName.split(",");
				// Only exactly two parts are accepted. "Doe, John" gives last "Doe" and first
				// "John", but "A,B,C" sets nothing, and neither does "Doe,", because split drops
				// the trailing empty part.
				if ((split != null) && (split.length == 2)) {
					setLastName(split[0].trim());
					setFirstName(split[1].trim());
				}
			}
			else if (firstAndLastName.contains(" ")) {
				// Collapsing runs of spaces stops split from producing empty parts, which would
				// make substring(0,1) below throw; the trim above already removed leading spaces.
				while (firstAndLastName.contains("  ")) {
					firstAndLastName = firstAndLastName.replaceFirst("  ", " ");
				}

				String[] split = firstAndLastName.split(" ");
				if (split.length == 2) {
					setFirstName(split[0]);
					setLastName(split[1]);
				} else {
					// For three or more words, the first word starts the first name and the last
					// word is the last name. Each middle word that starts uppercase is added to
					// the first name, and each other middle word is collected as a particle in
					// front of the last name: "Anna Maria von Berg" gives first "Anna Maria" and
					// last "von Berg".
					setFirstName(split[0]);
					setLastName(split[split.length-1]);
					String particles = "";
					for (int i = 1; i < split.length-1; i++) {
						// A first character without case, such as a digit, equals its lowercase
						// form and is therefore treated as a particle.
						if (split[i].substring(0,1).equals(split[i].substring(0,1).toLowerCase(Locale.ENGLISH))) {
							particles = particles + split[i] + " ";
						} else {
							setFirstName(getFirstName() + " " + split[i]);
						}
					}
					setLastName(particles + getLastName());
				}
			}
			else {
				// Reached when the name has neither a comma nor a space.
				setFirstName(firstAndLastName);
				setLastName("");
			}
		}
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNakedNumber() {
		// Without a stored naked number, derives one from number by dropping everything but digits
		// and '+'. For example, "+49 (30) 123-45" becomes "+493012345". The result is not stored.
		if ((nakedNumber == null) && (number != null)) {
			return number.replaceAll("[^0-9+]", "");
		}
		return nakedNumber;
	}

	public String getExtendedNumber() {
		// Ausgeschriebene Telefonnummer
		if (Tools.isNotEmpty(extendedNumber)) {
			return extendedNumber;
		}

		// Falls back to the nakedNumber field itself, not to getNakedNumber, so this returns null
		// when only number was set.
		return nakedNumber;
	}

	public void setExtendedNumber(String extendedNumber) {
		this.extendedNumber = extendedNumber;
	}

	public void setNakedNumber(String nakedNumber) {
		this.nakedNumber = nakedNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isTypePhone() {
		// Matches the type strings exactly and case-sensitively; "fax_work" counts only in
		// isTypePhoneOrFax.
		return Tools.isNotEmpty(type) && (type.equals("home") || type.equals("mobile") || type.equals("work"));
	}

	public boolean isTypePhoneOrFax() {
		return Tools.isNotEmpty(type) && (type.equals("home") || type.equals("mobile") || type.equals("work") || type.equals("fax_work"));
	}

	public int getQuickDial() {
		return quickDial;
	}

	public void setQuickDial(int quickDial) {
		this.quickDial = quickDial;
	}

	public String getQuickDialType() {
		return quickDialType;
	}

	public void setQuickDialType(String quickDialType) {
		this.quickDialType = quickDialType;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public String getVanity() {
		return vanity;
	}

	public void setVanity(String vanity) {
		this.vanity = vanity;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRingTone() {
		return ringTone;
	}

	public void setRingTone(String ringTone) {
		this.ringTone = ringTone;
	}

	public String getRingVolume() {
		return ringVolume;
	}

	public void setRingVolume(String ringVolume) {
		this.ringVolume = ringVolume;
	}

	public Calendar getModTime() {
		return modTime;
	}

	public void setModTime(Calendar modTime) {
		this.modTime = modTime;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public long getOrderedId() {
		return orderedId;
	}

	public void setOrderedId(long orderedId) {
		this.orderedId = orderedId;
	}

	public int getNumberId() {
		return numberId;
	}

	public void setNumberId(int numberId) {
		this.numberId = numberId;
	}

	public String getFeaturesDoorphone() {
		return featuresDoorphone;
	}

	public void setFeaturesDoorphone(String featuresDoorphone) {
		this.featuresDoorphone = featuresDoorphone;
	}

	/**
	 * Sortiert nach der Telefonbuch-ID
	 */
	@Override
	public int compareTo(PhonebookEntry another) {
		// Compares only phonebookId in ascending order, so two entries of the same phonebook
		// compare as equal whatever their numbers.
		return Integer.valueOf(getPhonebookId()).compareTo(Integer.valueOf(another.getPhonebookId()));
	}

	/**
	 * Returns a new String with the same characters, or null for null.
	 */
	private String stringClone(String string) {
		String newString = null;
		if (string != null) {
			newString = new String(string);
		}
		return newString;
	}

	@Override
	public PhonebookEntry clone() {
		// Copies every field except id, which stays 0 in the copy. Strings go through stringClone
		// and modTime through Calendar.clone, so changing the copy's Calendar leaves the original
		// untouched.
		PhonebookEntry entry = new PhonebookEntry();
		entry.setBoxId(getBoxId());
		entry.setPhonebookId(phonebookId);
		entry.setPhonebookOrderedId(phonebookOrderedId);
		entry.setPhonebookName(stringClone(phonebookName));
		entry.setCategory(category);
		entry.setRealName(stringClone(realName));
		entry.setFirstName(stringClone(firstName));
		entry.setLastName(stringClone(lastName));
		entry.setImageUrl(stringClone(imageUrl));
		entry.setNumber(stringClone(number));
		entry.setNakedNumber(stringClone(nakedNumber));
		entry.setExtendedNumber(stringClone(extendedNumber));
		entry.setType(stringClone(type));
		entry.setNumberId(numberId);
		entry.setQuickDial(quickDial);
		entry.setQuickDialType(stringClone(quickDialType));
		entry.setPrio(prio);
		entry.setVanity(stringClone(vanity));
		entry.setEmail(stringClone(email));
		entry.setRingTone(stringClone(ringTone));
		entry.setRingVolume(stringClone(ringVolume));
		entry.setModTime(modTime != null ? (Calendar) modTime.clone() : null);
		entry.setUniqueId(uniqueId);
		entry.setOrderedId(orderedId);
		entry.setFeaturesDoorphone(featuresDoorphone);
		return entry;
	}
}
