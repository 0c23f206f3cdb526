/*
 * Callbacks from the lookup loop; a true return from a site callback skips the remaining sites,
 * and from onNothingFound skips the remaining numbers.
 */
package de.galdeto.boxtogo.reverselookup;

public interface ReverseLookupListener {

	public boolean onFound(String phonenumber, String phonenumberWithCountryCode, String name, PhonebookWebsite website);

	public boolean onNotFound(String phonenumber, String phonenumberWithCountryCode, PhonebookWebsite website);

	public boolean onNothingFound(String phonenumber, String phonenumberWithCountryCode);

	public boolean onConnectionError(String phonenumber, String phonenumberWithCountryCode, String message);

}
