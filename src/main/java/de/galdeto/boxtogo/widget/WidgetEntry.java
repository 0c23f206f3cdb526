/*
 * Holds the stored settings and run state of one widget or shortcut: its box, type, action, extra
 * values, click count and progress marker. The type number decides which features apply, as
 * isSwitchable, hasActionEntries and isListWidget each test a fixed set of types, and a widget id
 * of 1073741823 or more marks the entry as a shortcut. Being Parcelable, it is written and read
 * field by field, so writeToParcel and the Parcel constructor must keep one order.
 */
package de.galdeto.boxtogo.widget;

import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class WidgetEntry implements Parcelable {
	/**
	 * Codes for switchTo. Several share a number: STOP and TARGET are both -2, OPEN equals ON (1),
	 * CLOSE equals OFF (0), and LEVEL and COLOR are both -4, so the number alone does not tell
	 * these apart.
	 */
	public static final int SWITCH_TOGGLE = -1;
	public static final int SWITCH_ON = 1;
	public static final int SWITCH_OFF = 0;
	public static final int SWITCH_TARGET = -2;
	public static final int SWITCH_DIALOG = -3;
	public static final int SWITCH_STOP = -2;
	public static final int SWITCH_OPEN = 1;
	public static final int SWITCH_CLOSE = 0;
	public static final int SWITCH_LEVEL = -4;
	public static final int SWITCH_COLOR = -4;
	public static final int SWITCH_STATISTICS = -5;

	public static final int EXTRA_UNKNOW = -1;
	
	public static final int PROGRESS_TTL = 30000;

	/**
	 * Codes for the value field, naming which reading a widget shows.
	 */
	public static final int VALUE_STATUS_ONLY = 0;			// Only the status of device (ON/OFF/...)
	public static final int VALUE_DIVERSION_TYPE = 1;
	public static final int VALUE_DIVERSION_TARGET = 2;		// Diversions for given target
	public static final int VALUE_POWER = 3;
	public static final int VALUE_ENERGY = 4;
	public static final int VALUE_TEMPERATURE_IST = 5;
	public static final int VALUE_TEMPERATURE_SOLL = 6;
	public static final int VALUE_BATTERY = 7;
	public static final int VALUE_HUMIDITY = 8;
	public static final int VALUE_LEVEL = 9;
	public static final int VALUE_COLOR = 10;
	public static final int VALUE_IP_ADDRESS = 11;
	public static final int VALUE_ONLINE_TIME = 12;
	
	private String description;
	private int widgetId;
	private int type;
	private int boxId;
	private String actionId;
	private String actionName;
	private int extraInt;
	private String extraString;
	/**
	 * True while an action runs; progressStart then holds the milliseconds since midnight at which
	 * it began, otherwise 0.
	 */
	private boolean inProgress;
	private int progressStart;
	private int switchTo;
	private int refreshCount;
	private int clicks;
	private int value;

	/**
	 * All arguments are stored as given, without checks.
	 */
	public WidgetEntry(final String description, final int widgetId, final int type, final int boxId,
					   final String actionId, final String actionName, final int extraInt,
					   final String extraString, final boolean inProgress, final int progressStart,
					   int switchTo, final int refreshCount, int clicks, int value) {
		this.description = description;
		this.widgetId = widgetId;
		this.type  = type;
		this.boxId = boxId;
		this.actionId = actionId;
		this.actionName = actionName;
		this.extraInt = extraInt;
		this.extraString = extraString;
		this.inProgress = inProgress;
		this.progressStart = progressStart;
		this.switchTo = switchTo;
		this.refreshCount = refreshCount;
		this.clicks = clicks;
		this.value = value;
	}

	@Override
	public String toString() {
		// Includes the derived isSwitchable and isShortcut flags as well as the stored fields.
		return "WidgetEntry{" +
				"description='" + description + '\'' +
				", widgetId=" + widgetId +
				", type=" + type +
				", boxId=" + boxId +
				", actionId='" + actionId + '\'' +
				", actionName='" + actionName + '\'' +
				", extraInt=" + extraInt +
				", extraString='" + extraString + '\'' +
				", inProgress=" + inProgress +
				", progressStart=" + progressStart +
				", switchTo=" + switchTo +
				", refreshCount=" + refreshCount +
				", isSwitchable=" + isSwitchable() +
				", isShortcut=" + isShortcut() +
				", clicks = " + clicks + 
				", value = " + value + 
				'}';
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getWidgetId() {
		return widgetId;
	}
	
	public void setWidgetId(final int widgetId) {
		this.widgetId = widgetId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public int getExtraInt() {
		return extraInt;
	}

	public void setExtraInt( final int extraInt ) {
		this.extraInt = extraInt;
	}

	public String getExtraString() {
		return extraString;
	}

	public void setExtraString( final String extraString ) {
		this.extraString = extraString;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public int getClicks() {
		return clicks;
	}

	public void setClicks(final int clicks) {
		this.clicks = clicks;
	}

	public int getValue() {
		return value;
	}

	public void setValue(final int value) {
		this.value = value;
	}

	/**
	 * Sets progressStart along with the flag; e.g. starting at 00:01:30 stores 90000, while
	 * clearing stores 0.
	 */
	public void setInProgress(final boolean inProgress) {
		Log.d("WidgetEntry.setInProgress: inProgress = " + inProgress);
		this.inProgress = inProgress;
		if (inProgress) {
			int millis = Tools.millisSinceMidnight();
			Log.d("WidgetEntry.setInProgress: millisSinceMidnight = " + millis);
			setProgressStart(millis);
		}
		else {
			setProgressStart( 0 );
		}
	}

	public int getProgressStart() {
		return progressStart;
	}

	public void setProgressStart(final int progressStart) {
		this.progressStart = progressStart;
	}

	public int getSwitchTo() {
		return switchTo;
	}

	public void setSwitchTo(final int switchTo) {
		this.switchTo = switchTo;
	}

	public int getRefreshCount() {
		return refreshCount;
	}

	public void setRefreshCount(final int refreshCount) {
		this.refreshCount = refreshCount;
	}

	/**
	 * True for types 0, 1, 2, 3, 9, 10, 13, 18 and 30; the widget id plays no part.
	 */
	public boolean isSwitchable() {
		return (	(type == 0) ||
					(type == 1) ||
					(type == 9) ||
					(type == 13) ||
					(type == 18) ||
					(type == 2) ||
					(type == 10) ||
					(type == 3) ||
					(type == 30)
				);
	}

	/**
	 * Types 0, 1, 4, 8, 9, 13, 24, 25 and 30 always qualify and type 3 only when not a shortcut;
	 * e.g. type 3 with widget id 1073741823 gives false, and switchable types 2, 10 and 18 are not
	 * in this set.
	 */
	public boolean hasActionEntries() {
		return ((type == 0) || (type == 1) ||
				(type == 9) ||
				(type == 13) ||
				(type == 24) ||
				(type == 25) ||
				(type == 4) ||
				((type == 3) && !isShortcut()) ||
				(type == 8) ||
				(type == 30));
	}

	/**
	 * Depends on widgetId alone.
	 */
	public boolean isShortcut() {
		return widgetId >= 1073741823;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( final Parcel dest, final int flags ) {
		dest.writeString(description);
		dest.writeInt(widgetId);
		dest.writeInt(type);
		dest.writeInt(boxId);
		dest.writeString(actionId);
		dest.writeString(actionName);
		dest.writeInt(extraInt);
		dest.writeString(extraString);
		// The boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
		dest.writeByte((byte) (inProgress ? 1 : 0));
		dest.writeInt(progressStart);
		dest.writeInt(switchTo);
		dest.writeInt(refreshCount);
		dest.writeInt(clicks);
		dest.writeInt(value);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; a change to one must be
	 * mirrored in the other.
	 */
	protected WidgetEntry( final Parcel in ) {
		description = in.readString();
		widgetId = in.readInt();
		type = in.readInt();
		boxId = in.readInt();
		actionId = in.readString();
		actionName = in.readString();
		extraInt = in.readInt();
		extraString = in.readString();
		inProgress = ( in.readByte() != 0 );
		progressStart = in.readInt();
		switchTo = in.readInt();
		refreshCount = in.readInt();
		clicks = in.readInt();
		value = in.readInt();
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<WidgetEntry> CREATOR = new Parcelable.Creator<WidgetEntry>() {
		@Override
		public WidgetEntry createFromParcel( final Parcel in ) {
			return new WidgetEntry( in );
		}

		@Override
		public WidgetEntry[] newArray( final int size ) {
			return new WidgetEntry[size];
		}
	};

	/**
	 * True only for types 11, 19, 21 and 23.
	 */
	public boolean isListWidget() {
		return ((getType() == 11) ||
				(getType() == 19) ||
				(getType() == 21) ||
				(getType() == 23));
	}
}
