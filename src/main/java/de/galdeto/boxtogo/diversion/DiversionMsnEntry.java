/*
 * Entry with an msn, an action index and an active flag that the setters keep in step, with action
 * 5 standing for inactive. DiversionEntry reads the active flag for activation and the action as
 * an index into the msn option strings, using index 5 for an inactive entry. The Parcel
 * constructor restores both fields as written, without going through the setters.
 */
package de.galdeto.boxtogo.diversion;

import android.os.Parcel;
import android.os.Parcelable;

public class DiversionMsnEntry extends DiversionEntry {
	static final int
	 INDEX_INACTIVE = 5;

	private String msn;
	private int action;
	private boolean active;

	public DiversionMsnEntry() {
		super();
	}

	@Override
	public String toString() {
		return super.toString() + "; msn = " + getMsn() + "; action = " + getAction() + "; active = " + isActive();
	}

	@Override
	public String toXml() {
		StringBuilder retval = new StringBuilder();

		retval.append("\t<DiversionMsnEntry>\n")
			  .append(super.toXml())
			  .append("\t\t<msn>").append(msn).append("</msn>\n")
			  .append("\t\t<action>").append(action).append("</action>\n")
			  .append("\t\t<active>").append(active).append("</active>\n")
			  .append("\t</DiversionMsnEntry>\n");

		return retval.toString();
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		// setAction(5) stores action 0 and clears active, and any other value is stored and sets
		// active. For example setAction(5) leaves action 0 and active false, so getModeString
		// shows option 5.
		if (action == INDEX_INACTIVE) {
			action = 0;
			this.active = false;
		} else
			this.active = true;
		this.action = action;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * setActive(false) sets action to 5, while setAction(5) leaves 0. setActive(true) keeps the
	 * current action, so after an earlier setActive(false) the action stays 5.
	 */
	public void setActive(boolean active) {
		if (! active)
			action = INDEX_INACTIVE;
		this.active = active;
	}

	/**
	 * Actions 0 to 4 map to constant names, while 5 and any other value give an empty string.
	 */
	public String getActionString() {
		String retval;

		switch (action) {
		case 0: retval = "NOW"; break;
		case 1: retval = "DELAY"; break;
		case 2: retval = "DELAY_LONG"; break;
		case 3: retval = "BUSY"; break;
		case 4: retval = "PARALLEL"; break;
		default: retval = ""; break;
		}

		return retval;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DiversionMsnEntry> CREATOR= new Parcelable.Creator<DiversionMsnEntry>() {
		public DiversionMsnEntry createFromParcel(Parcel in) {
			return new DiversionMsnEntry(in);
		}
		public DiversionMsnEntry[] newArray(int size) {
			return new DiversionMsnEntry[size];
		}
	};

	/**
	 * msn, action and active are read after the base fields, in the order writeToParcel writes
	 * them.
	 */
	protected DiversionMsnEntry(Parcel in) {
		super(in);
		msn = in.readString();
		action = in.readInt();
		active = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);
		dst.writeString(msn);
		dst.writeInt(action);
		dst.writeByte((byte) (active ? 1 : 0));
	}

}
