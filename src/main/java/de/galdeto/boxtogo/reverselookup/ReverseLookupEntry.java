package de.galdeto.boxtogo.reverselookup;

/**
 * One reverse-lookup match: the number as searched, the number with country code, and the name a
 * website gave for it.
 */
public class ReverseLookupEntry {

	private String phonenumber;
	private String phonenumberWithCountryCode;
	private String name;

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public void setPhonenumerWithCountryCode(String phonenumberWithCountryCode) {
		this.phonenumberWithCountryCode = phonenumberWithCountryCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
