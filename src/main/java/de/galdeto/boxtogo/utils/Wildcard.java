/*
 * Matches strings against a pattern fixed at construction, where '*' stands for any run of
 * characters, including none, and '?' for exactly one; every other character must be equal,
 * optionally ignoring case. A null pattern or null input never matches.
 */
package de.galdeto.boxtogo.utils;

public class Wildcard {
	private final String wildcardString;

	public Wildcard(String s){ wildcardString = s; }

	public boolean match(String stringToCompare, boolean caseSensitive)
	{
		if ((stringToCompare == null) || (wildcardString == null)) {
			return false;
		}
		return recursiveMatch(wildcardString, stringToCompare, caseSensitive);
	}

	private boolean recursiveMatch(String wildcardString, String stringToCompare, boolean caseSensitive)
	{
		// Each pass consumes one pattern character and one input character; only '*' recurses.
		while (true) {
			if (wildcardString.length() == 0) {
				return (stringToCompare.length() == 0);
			}

			char wc0 = wildcardString.charAt(0);
			if (wc0 == '*') {
				String postWc = wildcardString.substring(1);

				// try the rest of the pattern at every remaining position
				while (!recursiveMatch(postWc, stringToCompare, caseSensitive)) {
					if (stringToCompare.length() == 0) {
						return false;
					}
					stringToCompare = stringToCompare.substring(1);
				}
				return true;
			}

			if (wc0 != '?') {
				if (stringToCompare.length() == 0) {
					return false;
				}

				if (caseSensitive) {
					if (wc0 != stringToCompare.charAt(0)) {
						return false;
					}
				} else {
					if (Character.toLowerCase(wc0) != Character.toLowerCase(stringToCompare.charAt(0))) {
						return false;
					}
				}
			} else {
				if (stringToCompare.length() == 0) {
					return false;
				}
			}

			wildcardString = wildcardString.substring(1);
			stringToCompare = stringToCompare.substring(1);
		}
	}
}
