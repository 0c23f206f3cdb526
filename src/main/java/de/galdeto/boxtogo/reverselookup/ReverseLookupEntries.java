/*
 * A list of lookup results, one entry per website match.
 */
package de.galdeto.boxtogo.reverselookup;

import java.util.ArrayList;

public class ReverseLookupEntries extends ArrayList<ReverseLookupEntry> {

	private static final long serialVersionUID = 6982945224786795135L;

}
