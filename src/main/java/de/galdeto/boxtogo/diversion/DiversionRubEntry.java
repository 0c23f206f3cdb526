/*
 * Entry with a number, an action and an active flag. Unlike the msn variant, its setters store
 * values with no coupling between action and active. DiversionEntry reads only the active flag,
 * both for activation and to pick option index 1 or 0. The fields go into XML and the Parcel after
 * the base fields.
 */
package de.galdeto.boxtogo.diversion;

import android.os.Parcel;
import android.os.Parcelable;

public class DiversionRubEntry extends DiversionEntry {
	static final int
	 INDEX_INACTIVE = 5;

	private String nr;
	private int action;
	private boolean active;

	public DiversionRubEntry() {
		super();
	}

	@Override
	public String toString() {
		return super.toString() + "; nr = " + getNr() + "; action = " + getAction() + "; active = " + isActive();
	}

	@Override
	public String toXml() {
		StringBuilder retval = new StringBuilder();

		retval.append("\t<DiversionRubEntry>\n")
			  .append(super.toXml())
			  .append("\t\t<nr>").append(nr).append("</nr>\n")
			  .append("\t\t<action>").append(action).append("</action>\n")
			  .append("\t\t<active>").append(active).append("</active>\n")
			  .append("\t</DiversionRubEntry>\n");

		return retval.toString();
	}

	public String getNr() {
		return nr;
	}

	public void setNr(String nr) {
		this.nr = nr;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DiversionRubEntry> CREATOR= new Parcelable.Creator<DiversionRubEntry>() {
		public DiversionRubEntry createFromParcel(Parcel in) {
			return new DiversionRubEntry(in);
		}
		public DiversionRubEntry[] newArray(int size) {
			return new DiversionRubEntry[size];
		}
	};

	/**
	 * nr, action and active are read after the base fields, in the order writeToParcel writes
	 * them.
	 */
	protected DiversionRubEntry(Parcel in) {
		super(in);
		nr = in.readString();
		action = in.readInt();
		active = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);
		dst.writeString(nr);
		dst.writeInt(action);
		dst.writeByte((byte) (active ? 1 : 0));
	}

}
