package de.galdeto.boxtogo.phonebook;

import java.util.ArrayList;

/**
 * List of phonebook contacts, as parsed from one phonebook or read from the phonebook database.
 *
 * @see PhonebookContact
 */
public class PhonebookArray extends ArrayList<PhonebookContact> {

	private static final long serialVersionUID = 3018420317522512946L;

	public PhonebookArray() {
		super();
	}
}
