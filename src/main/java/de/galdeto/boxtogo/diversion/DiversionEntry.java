/*
 * A base record for a diversion: raw source and target, display forms, and time-control flags,
 * with XML and Parcel serialization. Activation and mode text are decided here by checking which
 * of the three subclasses the object is, so a plain DiversionEntry is never activated and has no
 * mode string. eventArrived compares this entry with its earlier state for one event key and
 * returns a note or null. Parcel data follows the ListEntry part in a fixed order, and subclasses
 * append their own fields after it.
 */
package de.galdeto.boxtogo.diversion;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.utils.Tools;

public class DiversionEntry extends ListEntry {
	private String outgoing;
	private String ziel;
	private String displayName;
	private String displayFrom;
	private String displayOver;
	private String displayTo;
	private boolean timeRuled;
	private String timeData;
	private boolean timeControl;

	public DiversionEntry() {
		super();
	}

	@Override
	public String toString() {
		return "DiversionEntry{" +
				"outgoing='" + outgoing + '\'' +
				", ziel='" + ziel + '\'' +
				", displayName='" + displayName + '\'' +
				", displayFrom='" + displayFrom + '\'' +
				", displayOver='" + displayOver + '\'' +
				", displayTo='" + displayTo + '\'' +
				", timeRuled=" + timeRuled +
				", timeData='" + timeData + '\'' +
				", timeControl='" + timeControl + '\'' +
				", isActivated='" + isActivated() + '\'' +
				'}';
	}

	@Override
	public String toXml() {
		StringBuilder retval = new StringBuilder();

		// Field values are written with XML special characters escaped, with null printed as
		// "null". Subclasses wrap this in their own element.
		retval.append("\t\t<outgoing>")   .append(Tools.escapeXMLString(outgoing))   .append("</outgoing>\n")
			  .append("\t\t<ziel>")       .append(Tools.escapeXMLString(ziel))       .append("</ziel>\n")
			  .append("\t\t<displayName>").append(Tools.escapeXMLString(displayName)).append("</displayName>\n")
			  .append("\t\t<displayFrom>").append(Tools.escapeXMLString(displayFrom)).append("</displayFrom>\n")
			  .append("\t\t<displayOver>").append(Tools.escapeXMLString(displayOver)).append("</displayOver>\n")
			  .append("\t\t<displayTo>")  .append(Tools.escapeXMLString(displayTo))  .append("</displayTo>\n")
			  .append("\t\t<timeRuled>").append(timeRuled) .append("</timeRuled>\n")
			  .append("\t\t<timeData>").append(Tools.escapeXMLString(timeData)).append("</timeData>\n")
			  .append("\t\t<timeControl>").append(timeControl).append("</timeControl>\n");

		return retval.toString();
	}

	public String getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(String outgoing) {
		this.outgoing = outgoing;
	}

	public String getZiel() {
		return ziel;
	}

	public void setZiel(String ziel) {
		this.ziel = ziel;
	}

	/**
	 * "from → to" is built whenever displayFrom and displayTo are both non-empty, overriding any
	 * stored displayName. Otherwise the stored name is returned, or "outgoing → ziel" if none was
	 * stored, with missing parts printed as "null". Example: from "A" and to "B" give "A → B".
	 */
	public String getDisplayName() {

		if (Tools.isNotEmpty(displayFrom) && Tools.isNotEmpty(displayTo)) {
			return displayFrom + " \u2192 " + displayTo;
		} else if (displayName == null) {
			return outgoing + " \u2192 " + ziel;
		}

		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayOutgoing() {
		if (Tools.isNotEmpty(displayFrom)) {
			return displayFrom;
		}

		// A displayName without an arrow returns whole, since split then gives one piece; only a
		// null name, or one made of nothing but arrows, falls through to outgoing.
		if (this.displayName != null && this.displayName.split(" \u2192 ").length > 0) {
			return this.displayName.split(" \u2192 ")[0];
		}

		return outgoing;
	}

	public String getDisplayZiel() {
		if (Tools.isNotEmpty(displayTo)) {
			return displayTo;
		}

		// "A → B" gives "B", while "A" with no arrow falls through to ziel.
		if (this.displayName != null && this.displayName.split(" \u2192 ").length > 1) {
			return this.displayName.split(" \u2192 ")[1];
		}

		return ziel;
	}

	public String getDisplayFrom() {
		return displayFrom;
	}

	public void setDisplayFrom(String displayFrom) {
		this.displayFrom = displayFrom;
	}

	public String getDisplayOver() {
		return displayOver;
	}

	public void setDisplayOver(String displayOver) {
		this.displayOver = displayOver;
	}

	public String getDisplayTo() {
		return displayTo;
	}

	/**
	 * The option array of the matching subclass is indexed by mode or action, and an index out of
	 * range gives null. An msn entry that is not activated always uses index 5. A rub entry uses
	 * index 1 when active and 0 otherwise, and a plain entry gets null.
	 */
	public String getModeString(Context c) {
		String retval = null;

		if (this instanceof DiversionFonEntry) {
			DiversionFonEntry fonEntry = (DiversionFonEntry) this;
			CharSequence[] fonEntries = c.getResources().getTextArray(R.array.optionFonEntries);
			int mode = fonEntry.getMode();
			if (mode >= 0 && mode < fonEntries.length) {
				retval = fonEntries[mode].toString();
			}
		} else if (this instanceof DiversionMsnEntry) {
			DiversionMsnEntry msnEntry = (DiversionMsnEntry) this;
			CharSequence[] msnEntries = c.getResources().getTextArray(R.array.optionMsnEntries);
			if (! isActivated()) {
				retval = msnEntries[5].toString();
			} else {
				int action = msnEntry.getAction();
				if (action >= 0 && action < msnEntries.length) {
					retval = msnEntries[action].toString();
				}
			}
		} else if (this instanceof DiversionRubEntry) {
			DiversionRubEntry rubEntry = (DiversionRubEntry) this;
			CharSequence[] rubEntries = c.getResources().getTextArray(R.array.optionRubEntries);
			retval = rubEntries[rubEntry.isActive() ? 1 : 0].toString();

		}

		return retval;
	}

	/**
	 * A fon entry counts as activated for any mode above 0, so mode 0 means off; the msn and rub
	 * variants use their active flag.
	 */
	public boolean isActivated() {
		boolean retval = false;

		if (this instanceof DiversionFonEntry) {
			DiversionFonEntry fonEntry = (DiversionFonEntry) this;
			retval = fonEntry.getMode() > 0;
		} else if (this instanceof DiversionMsnEntry) {
			DiversionMsnEntry msnEntry = (DiversionMsnEntry) this;
			retval = msnEntry.isActive();
		} else if (this instanceof DiversionRubEntry) {
			DiversionRubEntry rubEntry = (DiversionRubEntry) this;
			retval = rubEntry.isActive();
		}

		return retval;
	}

	public void setDisplayTo(String displayTo) {
		this.displayTo = displayTo;
	}

	public boolean isTimeRuled() {
		return timeRuled;
	}

	public void setTimeRuled(boolean timeRuled) {
		this.timeRuled = timeRuled;
	}

	public String getTimeData() {
		return timeData;
	}

	public void setTimeData(String timeData) {
		this.timeData = timeData;
	}

	public boolean isTimeControl() {
		return timeControl;
	}

	public void setTimeControl(boolean timeControl) {
		this.timeControl = timeControl;
	}

	/**
	 * Activated and deactivated fire only on a change in their own direction, while switched fires
	 * on either change. Target fires when the current display target is non-empty and differs from
	 * the old one. Unknown keys, and a null mode string on an activation change (for example a
	 * mode outside the option array), give no note.
	 */
	public EventNote eventArrived(Context c, Event event, DiversionEntry old) {
		EventNote retval = null;

		String msg = null;
		switch (event.getKey()) {
		case "diversion_event_activated":
			if (isActivated() && !old.isActivated()) {
				msg = getModeString(c);
			}
			break;
		case "diversion_event_deactivated":
			if (!isActivated() && old.isActivated()) {
				msg = getModeString(c);
			}
			break;
		case "diversion_event_switched":
			if (isActivated() != old.isActivated()) {
				msg = getModeString(c);
			}
			break;
		case "diversion_event_target":
			String ziel = getDisplayZiel();
			if (Tools.isNotEmpty(ziel) && !ziel.equals(old.getDisplayZiel())) {
				msg = c.getString(R.string.diversionEventTarged);
			}
			break;
		}

		if (Tools.isNotEmpty(msg))
			retval = new EventNote(this, msg);

		return retval;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This creator always builds a plain DiversionEntry; each subclass has its own creator for its
	 * own type.
	 */
	public static final Parcelable.Creator<DiversionEntry> CREATOR= new Parcelable.Creator<DiversionEntry>() {
		public DiversionEntry createFromParcel(Parcel in) {
			return new DiversionEntry(in);
		}
		public DiversionEntry[] newArray(int size) {
			return new DiversionEntry[size];
		}
	};

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, with booleans carried as
	 * one byte each.
	 */
	protected DiversionEntry(Parcel in) {
		super(in);
		  outgoing = in.readString();
		      ziel = in.readString();
		      displayName = in.readString();
		      displayFrom = in.readString();
		      displayOver = in.readString();
		      displayTo = in.readString();
		      timeRuled = in.readByte() != 0;
		      timeData = in.readString();
		      timeControl = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		super.writeToParcel(dst, flags);
		dst.writeString(outgoing);
		dst.writeString(ziel);
		dst.writeString(displayName);
		dst.writeString(displayFrom);
		dst.writeString(displayOver);
		dst.writeString(displayTo);
		dst.writeByte((byte) (timeRuled ? 1 : 0));
		dst.writeString(timeData);
		dst.writeByte((byte) (timeControl ? 1 : 0));
	}
}
