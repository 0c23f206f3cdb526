/*
 * Holds one contact: name, number, type, a deletable flag, an optional thumbnail and an image id.
 * The XML constructor reads only the name, phonenumber, type and deleteable tags, and toXml writes
 * the same four. So thumbnail and imageId do not survive a round trip. Equality and hashing both
 * strip spaces from the name and number and pass nulls through unNull first.
 */
package de.galdeto.boxtogo.contact;

import android.graphics.Bitmap;

import de.galdeto.boxtogo.utils.Tools;

public class Contact {
	private String  name;
	private String  phonenumber;
	private String  type;
	/**
	 * Among the constructors, only the name/number one sets it to true directly; the XML form
	 * reads it with false as its fallback.
	 */
	private boolean deleteable = false;
	private Bitmap  thumbnail;

	private int     imageId;

	public Contact() {
	}

	/**
	 * Takes the inner text of one contact element; a missing tag yields whatever Tools returns for
	 * it, and deleteable falls back to false.
	 */
	public Contact(String xml) {
		this.name        = Tools.parseString(xml, "name");
		this.phonenumber = Tools.parseString(xml, "phonenumber");
		this.type        = Tools.parseString(xml, "type");
		this.deleteable  = Tools.parseBoolean(xml, "deleteable", false);
	}

	public Contact(String name, Bitmap thumbnail) {
		this.name = name;
		this.thumbnail = thumbnail;
	}

	public Contact(String name, String phonenumber, String type) {
		this.name = name;
		this.phonenumber = phonenumber;
		this.type = type;
	}

	/**
	 * Contacts built from only a name and a number are marked deletable.
	 */
	public Contact(String name, String phonenumber) {
		this.name = name;
		this.phonenumber = phonenumber;
		this.deleteable = true;
	}

	/**
	 * Chains to the three-argument constructor, so deleteable stays false.
	 */
	public Contact(String name, String phonenumber, String type, int imageId) {
		this(name, phonenumber, type);
		this.imageId     = imageId;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/**
	 * True only when both name and thumbnail are missing, whereas isNameOrThumbnailEmpty needs
	 * just one of them missing.
	 */
	public boolean isEmpty() { return Tools.isEmpty(name) && (thumbnail == null); }
	public boolean isNameOrThumbnailEmpty() { return isNameEmpty() || isThumbnailEmpty(); }
	public boolean isNameEmpty() { return Tools.isEmpty(name); }
	public boolean isThumbnailEmpty() { return thumbnail == null; }

	public Bitmap getThumbnail() { return thumbnail; }
	public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }

	public String getPhonenumber() { return phonenumber; }
	public void setPhonenumber(String phonenumber) { this.phonenumber = phonenumber; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public int getImageId() { return imageId; }
	public void setImageId(int imageId) { this.imageId = imageId; }

	public boolean isDeleteable() { return this.deleteable; }

	public void    setDeleteable(boolean deleteable) { this.deleteable = deleteable; }

	@Override
	public String toString() {
		return "Contact{" +
				"name='" + name + '\'' +
				", phonenumber='" + phonenumber + '\'' +
				", type='" + type + '\'' +
				", thumbnail=" + thumbnail +
				", imageId=" + imageId +
				", deleteable=" + deleteable +
				'}';
	}

	/**
	 * Values are inserted as they are; unNull keeps a null value from appearing as text.
	 */
	public String toXml() {
		return "<contact>"
				+ "<name>" + Tools.unNull(name) + "</name>"
				+ "<phonenumber>" + Tools.unNull(phonenumber) + "</phonenumber>"
				+ "<type>" + Tools.unNull(type) + "</type>"
				+ "<deleteable>" + deleteable + "</deleteable>"
				+ "</contact>";
	}

	/**
	 * Type, thumbnail and imageId are ignored. Example: "Anna Meier"/"0301 234" equals
	 * "AnnaMeier"/"0301234", because spaces are removed before comparing.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Contact) {
			Contact compare = (Contact) o;
			if (Tools.unNull(this.name).replace(" ", "").equals(Tools.unNull(compare.getName()).replace(" ", ""))) {
				if (Tools.unNull(this.phonenumber).replace(" ", "").equals(Tools.unNull(compare.getPhonenumber()).replace(" ", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same space-stripped name and number as equals, so equal contacts hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + Tools.unNull(this.name).replace(" ", "").hashCode();
		hash = 31 * hash + Tools.unNull(this.phonenumber).replace(" ", "").hashCode();
		return hash;
	}
}
