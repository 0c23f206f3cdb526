/*
 * Maps string keys to contacts and adds nothing to HashMap beyond a fixed serialVersionUID.
 */
package de.galdeto.boxtogo.contact;

import java.util.HashMap;

public class ContactMap extends HashMap<String, Contact>  {
	private static final long serialVersionUID = 3140666521745090667L;
}
