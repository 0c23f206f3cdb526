/*
 * Diversion entry variant with an integer mode. DiversionEntry treats mode 0 as deactivated and
 * any positive mode as activated, and uses the mode as an index into the fon option strings. The
 * mode goes into XML and into the Parcel after the base fields.
 */
package de.galdeto.boxtogo.diversion;

import android.os.Parcel;
import android.os.Parcelable;

public class DiversionFonEntry extends DiversionEntry {

	private int mode;

	public DiversionFonEntry() {
		super();
	}

	@Override
	public String toString() {
		return super.toString() + "; mode= " + getMode();
	}

	@Override
	public String toXml() {
		StringBuilder retval = new StringBuilder();

		retval.append("\t<DiversionFonEntry>\n")
			  .append(super.toXml())
			  .append("\t\t<mode>").append(mode).append("</mode>\n")
			  .append("\t</DiversionFonEntry>\n");

		return retval.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Maps modes 0 to 7 to constant names and anything else to an empty string. This is separate
	 * from getModeString, which reads the resource array.
	 */
	public String getModetring() {
		String retval = "";

		switch (mode) {
		case 0: retval = "OFF"; break;
		case 1: retval = "NOW"; break;
		case 2: retval = "DELAY"; break;
		case 3: retval = "BUSY"; break;
		case 4: retval = "DELAY_ON_BUSY"; break;
		case 5: retval = "PARALLEL"; break;
		case 6: retval = "RINGBLOCK"; break;
		case 7: retval = "DIRECT"; break;
		default: retval = ""; break;
		}

		return retval;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DiversionFonEntry> CREATOR= new Parcelable.Creator<DiversionFonEntry>() {
		public DiversionFonEntry createFromParcel(Parcel in) {
			return new DiversionFonEntry(in);
		}
		public DiversionFonEntry[] newArray(int size) {
			return new DiversionFonEntry[size];
		}
	};

	/**
	 * mode is read after the base fields, matching the write order in writeToParcel.
	 */
	protected DiversionFonEntry(Parcel in) {
		super(in);
		mode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);
		dst.writeInt(mode);
	}

}
