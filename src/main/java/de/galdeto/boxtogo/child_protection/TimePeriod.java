/*
 * Holds a span between two points in time, each given as day of week, hour and minute, and carries
 * it between Android components as a Parcelable. writeToParcel writes the six int fields to a
 * Parcel. The Parcel constructor, which the CREATOR calls, reads them back in the same order.
 * Swapping fields in one place without the other scrambles every value. No range or order check is
 * made on any field.
 */
package de.galdeto.boxtogo.child_protection;

import android.os.Parcel;
import android.os.Parcelable;

public class TimePeriod implements Parcelable {
    /**
     * Android looks up this public static field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<TimePeriod> CREATOR = new Creator<TimePeriod>() {
        @Override
        public TimePeriod createFromParcel(Parcel in) {
            return new TimePeriod(in);
        }

        @Override
        public TimePeriod[] newArray(int size) {
            return new TimePeriod[size];
        }
    };
    private int dayOfWeek1;
    private int hour1;
    private int min1;

    private int dayOfWeek2;
    private int hour2;
    private int min2;

    public TimePeriod(int dayOfWeek1, int hour1, int min1, int dayOfWeek2, int hour2, int min2) {
        this.dayOfWeek1 = dayOfWeek1;
        this.hour1 = hour1;
        this.min1 = min1;
        this.dayOfWeek2 = dayOfWeek2;
        this.hour2 = hour2;
        this.min2 = min2;
    }

    /**
     * Reads start day, hour and minute, then end day, hour and minute, matching the write order in
     * writeToParcel.
     */
    protected TimePeriod(Parcel in) {
        this.dayOfWeek1 = in.readInt();
        this.hour1 = in.readInt();
        this.min1 = in.readInt();
        this.dayOfWeek2 = in.readInt();
        this.hour2 = in.readInt();
        this.min2 = in.readInt();
    }

    public int getDayOfWeek1() {
        return this.dayOfWeek1;
    }

    public void setDayOfWeek1(int dayOfWeek1) {
        this.dayOfWeek1 = dayOfWeek1;
    }

    public int getHour1() {
        return this.hour1;
    }

    public void setHour1(int hour1) {
        this.hour1 = hour1;
    }

    public int getMin1() {
        return this.min1;
    }

    public void setMin1(int min1) {
        this.min1 = min1;
    }

    public int getDayOfWeek2() {
        return this.dayOfWeek2;
    }

    public void setDayOfWeek2(int dayOfWeek2) {
        this.dayOfWeek2 = dayOfWeek2;
    }

    public int getHour2() {
        return this.hour2;
    }

    public void setHour2(int hour2) {
        this.hour2 = hour2;
    }

    public int getMin2() {
        return this.min2;
    }

    public void setMin2(int min2) {
        this.min2 = min2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.dayOfWeek1);
        dest.writeInt(this.hour1);
        dest.writeInt(this.min1);

        dest.writeInt(this.dayOfWeek2);
        dest.writeInt(this.hour2);
        dest.writeInt(this.min2);
    }

    @Override
    public String toString() {
        return "TimePeriod{" +
                "dayOfWeek1=" + this.dayOfWeek1 +
                ", hour1=" + this.hour1 +
                ", min1=" + this.min1 +
                ", dayOfWeek2=" + this.dayOfWeek2 +
                ", hour2=" + this.hour2 +
                ", min2=" + this.min2 +
                '}';
    }
}
