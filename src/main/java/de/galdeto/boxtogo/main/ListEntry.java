/*
 * Base list record with a database id and a box id, which it can write to a Parcel, an XML
 * fragment or ContentValues. Subclasses can extend the parcel format through the protected Parcel
 * constructor.
 */
package de.galdeto.boxtogo.main;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ListEntry implements Parcelable, Cloneable {
	protected long				id;
	protected int				boxId;

	public ListEntry() {
	}

	/**
	 * Reads in the same order writeToParcel writes (long, then int); changing either order
	 * corrupts both fields.
	 */
	protected ListEntry(Parcel parcel) {
		id = parcel.readLong();
		boxId = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(boxId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ListEntry> CREATOR = new Creator<ListEntry>() {
		public ListEntry createFromParcel(Parcel in) {
			return new ListEntry(in);
		}

		public ListEntry[] newArray(int size) {
			return new ListEntry[size];
		}
	};

	public long getId () {
		return id;
	}

	public void setId (long id) {
		this.id = id;
	}

	public int getBoxId () {
		return boxId;
	}

	public void setBoxId (int boxId) {
		this.boxId = boxId;
	}

	public String toString () {
		return "ListEntry{" +
			"id=" + id +
			", boxId=" + boxId +
			'}';
	}

	/**
	 * The two tab characters fit these elements inside an enclosing element two levels deep.
	 */
	public String toXml () {
		return "\t\t<id>" + id + "</id>\n" +
			"\t\t<boxId>" + boxId + "</boxId>\n";
	}

	/**
	 * The keys "_id" and "boxid" are the column names under which the fields are stored.
	 */
	protected ContentValues toContentValues ()
	{
		ContentValues result = new ContentValues();

		result.put("_id", id);
		result.put("boxid", boxId);

		return result;
	}
}
