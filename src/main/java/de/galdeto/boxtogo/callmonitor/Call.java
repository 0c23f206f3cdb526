/*
 * Value object for one call-monitor event, parsed from a semicolon-separated text row and passed
 * between Android components as a Parcelable. Setters fill in data the row lacks (box id, device,
 * name, photo, id). The row constructor sets type, time, connection id and the event-specific
 * fields. The Parcel constructor and writeToParcel must keep the same field order so the object
 * survives a round trip. equals(Call) compares the row fields plus box id and device, but ignores
 * name, photo and id.
 */
package de.galdeto.boxtogo.callmonitor;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public class Call implements Parcelable {
	/**
	 * TYPE_UNKNOWN is also kept for an unrecognised event name, and that row's connection id is
	 * still parsed.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_CALL = 0;
	public static final int TYPE_RING = 1;
	public static final int TYPE_CONNECT = 2;
	public static final int TYPE_DISCONNECT = 3;

	private static final String SEPARATOR = ";";
	/**
	 * This guards only the three common fields and the first event field; CALL rows read up to
	 * index 6 and RING rows up to index 5, so they need seven and six fields.
	 */
	private static final int MIN_ITEM_COUNT = 4;

	private int boxId;
	private int connectionId;
	private Calendar time;
	private int type;
	private int extension;
	private String source;
	private String target;
	private String device;
	private String port;
	private String name;
	private Bitmap photo;
	private int duration;
	private long id;

	public Call() {
	}

	/**
	 * Row layout is time;EVENT;connectionId; followed by event-specific fields. For example,
	 * "...;RING;0;source;target;port" gives TYPE_RING with connectionId 0. Null, empty or short
	 * rows leave every other field at its default, so type is TYPE_UNKNOWN and time is null.
	 */
	public Call(final String dataRow) {
		// construct from String
		this.type = TYPE_UNKNOWN;

		if (dataRow != null && dataRow.length() > 0) {
			final String data[] = dataRow.split(SEPARATOR);

			if (data.length >= MIN_ITEM_COUNT) {
				// A new formatter is built per row, and SimpleDateFormat resolves the two-digit
				// year relative to the current date.
				final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

				time = Calendar.getInstance();
				// Time is set to now before parsing, so an unparsable timestamp leaves the current
				// time rather than null, and only the message is logged.
				try {
					time.setTime(format.parse(data[0]));
				} catch (final ParseException e) {
					Log.d("Call.Constructor.Exception: " + e.getMessage());
				}

				if (data[1].equals("CALL")) {
					this.type = TYPE_CALL;
					// Integer.parseInt throws NumberFormatException for a non-numeric field, and
					// unlike the date parse this is not caught here.
					this.extension = Integer.parseInt(data[3]);
					this.source = data[4];
					this.target = data[5];
					this.port = data[6];
				} else if (data[1].equals("RING")) {
					this.type = TYPE_RING;
					this.source = data[3];
					this.target = data[4];
					this.port = data[5];
				} else if (data[1].equals("CONNECT")) {
					this.type = TYPE_CONNECT;
					this.extension = Integer.parseInt(data[3]);
				} else if (data[1].equals("DISCONNECT")) {
					this.type = TYPE_DISCONNECT;
					this.duration = Integer.parseInt(data[3]);
				} else {
					this.type = TYPE_UNKNOWN;
				}

				// This is parsed for every event, unknown ones included, after the type is chosen.
				this.connectionId = Integer.parseInt(data[2]);
			}
		}
	}

	public int getBoxId() {
		return this.boxId;
	}

	public void setBoxId(final int boxId) {
		this.boxId = boxId;
	}

	public int getConnectionId() {
		return this.connectionId;
	}

	public Calendar getTime() {
		return this.time;
	}

	/**
	 * Returns 0 instead of failing when no time is set.
	 */
	public long getTimeInMillis() {
		long timeInMillis = 0;

		if (getTime() != null) {
			timeInMillis = getTime().getTimeInMillis();
		}

		return timeInMillis;
	}

	public int getType() {
		return this.type;
	}

	public int getExtension() {
		return this.extension;
	}

	public String getSource() {
		return this.source;
	}

	public String getTarget() {
		return this.target;
	}

	public String getDevice() {
		return this.device;
	}

	public void setDevice(final String device) {
		this.device = device;
	}

	public String getPort() {
		return this.port;
	}

	public int getDuration() {
		return this.duration;
	}

	@Override
    public String toString() {
		return "Call [boxId=" + this.boxId + ", connectionId=" + this.connectionId + ", time=" + Tools.timeToStr(this.time, "dd.MM.yyyy kk:mm:ss") + ", timeInMillis=" + getTimeInMillis() + ", type=" + this.type + ", extension=" + this.extension + ", source=" + this.source
		        + ", target=" + this.target + ", name=" + this.name + ", device=" + this.device + ", port=" + this.port + ", photo=" + this.photo + ", duration=" + this.duration + "]";
	}

	public void setConnectionId(final int connectionId) {
		this.connectionId = connectionId;
	}

	public void setTime(final Calendar time) {
		this.time = time;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void setExtension(final int extension) {
		this.extension = extension;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	public void setTarget(final String target) {
		this.target = target;
	}

	public String getName() {
		return this.name;
	}

	public boolean isNameEmpty() {
		return Tools.isEmpty(this.name) ? true : false;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public void setDuration(final int duration) {
		this.duration = duration;
	}

	public int getMinItemCount() {
		return MIN_ITEM_COUNT;
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public Bitmap getPhoto() {
		return this.photo;
	}

	public boolean isPhotoEmpty() {
		return this.photo == null;
	}

	public void setPhoto(final Bitmap photo) {
		this.photo = photo;
	}

	/**
	 * This overloads rather than overrides Object.equals, and hashCode is not overridden, so
	 * collections and equals(Object) still compare by identity. Time is compared with
	 * Calendar.equals, which also checks calendar settings such as time zone, not only the
	 * instant.
	 */
	public boolean equals(Call call) {
		if (call != null && getBoxId() == call.getBoxId() && getConnectionId() == call.getConnectionId() && getDuration() == call.getDuration() && getExtension() == call.getExtension() && Objects.equals(getPort(), call.getPort()) && Objects.equals(getSource(), call.getSource())
		        && Objects.equals(getTarget(), call.getTarget()) && Objects.equals(getDevice(), call.getDevice()) && Objects.equals(getTime(), call.getTime()) && getType() == call.getType()) {
			return true;
		}

		return false;
	}

	protected Call(final Parcel in) {
		boxId = in.readInt();
		connectionId = in.readInt();
		type = in.readInt();
		extension = in.readInt();
		source = in.readString();
		target = in.readString();
		// writeToParcel stores a null time as 0, so after a round trip time is never null: it
		// becomes a Calendar at 0 millis, and equals against the original then fails.
		final long timeInMillis = in.readLong();
		time = Calendar.getInstance();
		time.setTimeInMillis(timeInMillis);
		name = in.readString();
		device = in.readString();
		port = in.readString();
		duration = in.readInt();
		id = in.readLong();
		// The photo is read last because it was written last; any change to the field order must
		// be made in both methods.
		photo = in.readParcelable(Bitmap.class.getClassLoader());
	}

	@Override
    public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(boxId);
		dest.writeInt(connectionId);
		dest.writeInt(type);
		dest.writeInt(extension);
		dest.writeString(source);
		dest.writeString(target);
		// A null time, for example for a Call built from a short row, is written as 0.
		dest.writeLong(getTimeInMillis());
		dest.writeString(name);
		dest.writeString(device);
		dest.writeString(port);
		dest.writeInt(duration);
		dest.writeLong(id);
		dest.writeParcelable(photo, flags);
	}

	@SuppressWarnings("unused")
	public static final Creator<Call> CREATOR = new Creator<Call>() {
		@Override
        public Call createFromParcel(final Parcel in) {
			return new Call(in);
		}

		@Override
        public Call[] newArray(final int size) {
			return new Call[size];
		}
	};
}
