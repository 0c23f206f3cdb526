package de.galdeto.boxtogo.phonebook;

import de.galdeto.boxtogo.utils.Tools;

/**
 * One row of the contact details screen: the name, one number or the email of a contact. The
 * type is "name", "email" or the phone type of the number (home, mobile, work, fax_work).
 */
public class PhonebookDetailsEntry {

	private int boxId;

	private String title;

	private String type;

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isTypePhone() {
		return Tools.isNotEmpty(type) && (type.equals("home") || type.equals("mobile") || type.equals("work"));
	}

	/**
	 * Same as isTypePhone plus "fax_work".
	 */
	public boolean isTypePhoneOrFax() {
		return Tools.isNotEmpty(type) && (type.equals("home") || type.equals("mobile") || type.equals("work") || type.equals("fax_work"));
	}

	@Override
	public String toString() {
		return "PhonebookDetailsEntry{" +
				"boxId=" + boxId +
				", title='" + title + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
