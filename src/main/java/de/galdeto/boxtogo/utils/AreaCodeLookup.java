/*
 * Loads a semicolon-separated asset of country code, area code and place name rows into a shared
 * map, keyed by country code plus area code. It then resolves phone numbers by longest matching
 * prefix. init must run before any lookup, because it fills the map and records the shortest and
 * longest key lengths that bound the prefix search. lookup reads the user's country and area codes
 * from the box settings and extends the number with them. It returns an AreaCodeInfo with the
 * place name, optional country letters, the area code with a leading zero and a dash-split number.
 * The getter methods unwrap one field and fall back to null or the raw number when nothing
 * matches.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.settings.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AreaCodeLookup extends HashMap<String, String> {
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static AreaCodeLookup instance;

	public static AreaCodeLookup getInstance() {
		if (instance == null) {
			instance = new AreaCodeLookup();
		}

		return instance;
	}

	public static final String PHONENUMBER_DEVIDER = "-";
	/**
	 * Set at the start of init, even when the file name is empty or reading fails, so it reports
	 * that init ran, not that data loaded.
	 */
	private static boolean initialized = false;
	/**
	 * Both stay 0 until a file is read, and lookup's range check then skips the search.
	 */
	private int minLength;
	private int maxLength;

	public void init(final Context context, final String assetFilename) {
		Log.d("AreaCodeLookup.init: assetFilename = " + assetFilename);

		initialized = true;

		if (Tools.isNotEmpty(assetFilename)) {
			InputStream is;

			try {
				is = context.getAssets().open(assetFilename);

				// Sentinels, so the first row sets both bounds; if no row has three fields, they
				// remain extreme and lookup never searches.
				minLength = Integer.MAX_VALUE;
				maxLength = Integer.MIN_VALUE;

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				String line = reader.readLine();
				while (line != null) {
					if (!Tools.isEmpty(line)) {
						String[] parts = line.split(";");
						// Rows with fewer than three fields are skipped, and extra fields are
						// ignored.
						if ((parts != null) && (parts.length > 2)) {
							String countryCode = parts[0];
							String areaCode = parts[1];
							String key = countryCode + areaCode;
							String value = parts[2];

							// Bounds are widened before the emptiness check below, so rows that
							// are not stored still affect the search range.
							int length = key.length();
							if (length > maxLength) {
								maxLength = length;
							}
							if (length < minLength) {
								minLength = length;
							}

							if (Tools.isNotEmpty(key) && Tools.isNotEmpty(value)) {
								// A row "49;30;Berlin" would be stored as key "4930" with value
								// "Berlin;49;30"; a later row with the same key replaces the
								// earlier one.
								put(key, value + ";" + countryCode + ";" + areaCode);
							}
						}
					}

					line = reader.readLine();
				}

				Log.d("AreaCodeLookup.init: size = " + size() + ", minLength = " + minLength + ", maxLength = " + maxLength);

				is.close();
			} catch (Exception e) {
				// Rows read before the error stay in the map.
				Log.w("AreaCodeLookup.init", e);
			}
		}
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public String getDevidedPhonenumber(final Context context, final int boxId, final String phonenumber) {
		AreaCodeInfo areaCodeInfo = lookup(context, boxId, phonenumber);
		return (areaCodeInfo != null) ? areaCodeInfo.devidedPhonenumber : phonenumber;
	}

	public String getDevidedPhonenumber(final Context context, final CallsListEntry call) {
		AreaCodeInfo areaCodeInfo = lookup(context, call);
		return (areaCodeInfo != null) ? areaCodeInfo.devidedPhonenumber : call.getPhonenumber();
	}

	public String getCountryAndCity(final Context context, final int boxId, final String phonenumber) {
		AreaCodeInfo areaCodeInfo = lookup(context, boxId, phonenumber);
		return (areaCodeInfo != null) ? areaCodeInfo.countryAndCity : null;
	}

	public String getCountryAndCity(final Context context, final CallsListEntry call) {
		AreaCodeInfo areaCodeInfo = lookup(context, call);
		return (areaCodeInfo != null) ? areaCodeInfo.countryAndCity : null;
	}

	public String getCity(final Context context, final int boxId, final String phonenumber) {
		AreaCodeInfo areaCodeInfo = lookup(context, boxId, phonenumber);
		return (areaCodeInfo != null) ? areaCodeInfo.city : null;
	}

	public String getAreaCode(final Context context, final int boxId, final String phonenumber) {
		AreaCodeInfo areaCodeInfo = lookup(context, boxId, phonenumber);
		return (areaCodeInfo != null) ? areaCodeInfo.areaCode : null;
	}

	/**
	 *	Has this lookup been already initialized?
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Any prefix other than these three gives null, so countryAndCity falls back to the plain
	 * place name.
	 */
	private String countryAlpha2(final String phoneNumber) {
		if (Tools.isNotEmpty(phoneNumber)) {
			if (phoneNumber.startsWith("+49")) {
				return "DE";
			}

			if (phoneNumber.startsWith("+43")) {
				return "AT";
			}

			if (phoneNumber.startsWith("+41")) {
				return "CH";
			}
		}

		return null;
	}

	public AreaCodeInfo lookup(final Context context, final int boxId, final String phonenumber) {
		CallsListEntry call = new CallsListEntry();
		call.setBoxId(boxId);
		call.setPhonenumber(phonenumber);

		return lookup(context, call);
	}

	public AreaCodeInfo lookup(final Context context, final CallsListEntry call) {
		String countryA2 = "";
		String city;
		String countryCode;
		String areaCode;

		// Per-box preferences; if either is empty, lookup returns null without searching.
		String userCountrycode = Settings.getPreference(context, call.getBoxId(), "countrycode", "");
		String userAreaCode    = Settings.getPreference(context, call.getBoxId(), "areacode", "");

		String phonenumber = call.getPhonenumber();

		if (Tools.isNotEmpty(phonenumber)
			&& Tools.isNotEmpty(userCountrycode)
			&& Tools.isNotEmpty(userAreaCode)) {

			String extendedPhonenumber = call.getExtendedPhonenumber();
			// Uses the entry's stored extended number when present; otherwise it is derived from
			// the user's codes.
			if (Tools.isEmpty(extendedPhonenumber)) {
				extendedPhonenumber = call.getExtendedPhonenumber(userCountrycode, userAreaCode);
			}

			// With minLength 4 and maxLength 6, a 5-character extended number skips i = 6, then
			// tries 5 and 4, so the first hit is the longest match.
			if (!isEmpty()
				&& (minLength > 0) && (minLength < 10)
				&& (maxLength < 20)) {
				// Try the longest matching prefix first
				for (int i = maxLength; i >= minLength; i--) {
					if (extendedPhonenumber.length() >= i) {
						String key = extendedPhonenumber.substring(0, i);
						String value = get(key);

						if (Tools.isNotEmpty(value)) {
							String[] parts = value.split(";");

							city = parts[0];
							countryCode = parts[1];
							// String.split drops trailing empty fields, so a value stored with an
							// empty area code splits into two parts and gives "". Otherwise the
							// trunk zero is added, for example "30" becomes "030".
							areaCode = (parts.length > 2) ? "0" + parts[2] : "";

							// Adjust the printable city name based on the country code of the user
							if (!userCountrycode.startsWith(countryCode)) {
								countryA2 = countryAlpha2(countryCode);
							}

							AreaCodeInfo areaCodeInfo = new AreaCodeInfo();
							areaCodeInfo.city = city;
							areaCodeInfo.countryAndCity = (Tools.isNotEmpty(countryA2) ? (countryA2 + " " + city) : city);
							areaCodeInfo.countryCode = countryCode;
							areaCodeInfo.areaCode = areaCode;
							areaCodeInfo.length = i;
							areaCodeInfo.phonenumber = phonenumber;
							areaCodeInfo.extendedPhonenumber = extendedPhonenumber;

							// Calculate the length of the area code in the phone number
							if (Tools.isNotEmpty(areaCode)
								&& ((phonenumber.startsWith("0")) || phonenumber.startsWith("+"))) {
								// The length of the remainder after removing the codes decides
								// where the dash goes in the original number.
								String prefix = CallsListEntry.removeAreaCode(extendedPhonenumber, countryCode, areaCode);

								int phonenumberLength = phonenumber.length();
								int prefixLength = prefix.length();

								// Was an area code removed from the phone number?
								// If so, devide the phone number between the country code (with the
								// area code) and the actual number.
								if (prefixLength < phonenumberLength) {
									// For phonenumber "030123456" (9 characters) and a 6-character
									// remainder, this gives "030" + "-" + "123456".
									areaCodeInfo.devidedPhonenumber = phonenumber.substring(0, phonenumber.length() - prefixLength)
																	+ PHONENUMBER_DEVIDER
																	+ phonenumber.substring(phonenumberLength - prefixLength);
								} else {
									areaCodeInfo.devidedPhonenumber = phonenumber;
								}
							} else {
								areaCodeInfo.devidedPhonenumber = phonenumber;
							}

							return areaCodeInfo;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Inner, non-static class, so each instance keeps a reference to the lookup. length,
	 * phonenumber and extendedPhonenumber are private and appear only through toString.
	 */
	public class AreaCodeInfo {
		public String city;
		public String countryAndCity;
		public String countryCode;
		public String areaCode;

		private int	length;
		private String phonenumber;
		private String extendedPhonenumber;
		public String devidedPhonenumber;

		@Override
		public String toString() {
			return "AreaCodeInfo{" +
				"phonenumber='" + phonenumber + '\'' +
				", extendedPhonenumber='" + extendedPhonenumber + '\'' +
				", length=" + length +
				", city='" + city + '\'' +
				", countryAndCity='" + countryAndCity + '\'' +
				", countryCode='" + countryCode + '\'' +
				", areaCode='" + areaCode + '\'' +
				", devidedPhonenumber='" + devidedPhonenumber + '\'' +
				'}';
		}
	}
}
