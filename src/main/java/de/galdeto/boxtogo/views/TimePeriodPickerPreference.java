package de.galdeto.boxtogo.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;

import java.util.Calendar;

public class TimePeriodPickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {

	private Context context;
	private TimePicker timePicker;
	private int timeFrom;
	private int timeTo;

	private int oldTimeFrom;
	private int oldTimeTo;

  private final int timeToMin = 1;
  private final int timeToMax = 24;

	private String defaultValue = "00-24";

	public static final String VALIDATION_EXPRESSION = "[0-9]+-[0-9]+";

	public TimePeriodPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public TimePeriodPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	private void initialize() {
		setPersistent(true);
	}

	public int getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(int timeFrom) {
		this.timeFrom = timeFrom;
	}

	public int getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(int timeTo) {
		this.timeTo = timeTo;
	}

  /**
   * Gets the actual value of this component persisted as a string.
   *
   * @return
   *          The value as string
   */
	public String getValue() {
		return this.getPersistedString(defaultValue);
	}

  /**
   * Parses a value of the form "HH-HH" into its from and to hours.
   * Falls back to 0 and 24 if the value is missing or malformed.
   *
   * @return
   *          An array holding the from hour and the to hour
   */
  public static final int[] getTimeFromAndTo(String value) {
    int[] timeFromAndTo = new int[2];
    // Hours are not range-checked. A missing or non-matching value gives 0-24, which covers the
    // whole day.
    if(value != null && value.matches(VALIDATION_EXPRESSION)) {
      timeFromAndTo[0] = Integer.valueOf(value.split("-")[0]);
      timeFromAndTo[1] = Integer.valueOf(value.split("-")[1]);
    } else {
      timeFromAndTo[0] = 0;
      timeFromAndTo[1] = 24;
    }
    return timeFromAndTo;
  }

  public int[] getTimeFromAndTo() {
    return getTimeFromAndTo(getValue());
  }


  @Override
	protected View onCreateDialogView() {
    // The hour wheel holds the from-hour and the minute wheel holds the to-hour, in 24-hour view.
    int[] timeFromAndTo = getTimeFromAndTo(this.getPersistedString(defaultValue));
    timeFrom = timeFromAndTo[0];
    timeTo = timeFromAndTo[1];
    oldTimeFrom = timeFrom;
    oldTimeTo = timeTo;
		timePicker = (TimePicker) LayoutInflater.from(this.context).inflate(R.layout.time_picker, null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(timeFrom);
		timePicker.setCurrentMinute(timeTo);
		timePicker.setOnTimeChangedListener(this);
		return timePicker;
	}

  /**
   * Sets the default value of this component. Called by the system.
   * The value must match the regex {@link TimePeriodPickerPreference#VALIDATION_EXPRESSION}
   *
   * @param value
   *          Default value of this component as string (HH-HH).
   */
	@Override
	public void setDefaultValue(Object value) {
		super.setDefaultValue(value);
		// A default that is not a String, or does not match, leaves "00-24" in place, though super
		// still receives it.
		if(!(value instanceof String)) return;
		String valString = (String) value;
		if(!valString.matches(VALIDATION_EXPRESSION)) return;
		defaultValue = valString;
	}

  /**
   * Called when the dialog is closed. Here the new values will be persisted
   * when the dialog is closed with true (OK button).
   *
   * @param positiveResult The positive result of the dialog (OK or Cancel).
   */
	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			return;
		}
		int hours = timePicker.getCurrentHour();
		int mins = timePicker.getCurrentMinute();

		Log.d("TimePeriodPickerPreference: hours = " + hours + ", mins = " + mins);

		// The minute wheel is saved as the to-hour, so hour 8 and minute 17 persist "8-17".
		persistString(hours + "-" + mins);

		callChangeListener(getValue());
	}

  /**
   * Returns true if the hour of the given calendar lies within the given period,
   * otherwise false.
   *
   * @param period The preference value to test.
   * @param calendar The calendar containing the current date and time.
   * @return True if the hour of the given calendar lies within the given period, otherwise false.
   */
  public static final boolean isInPeriod(String period, Calendar calendar) {
    int[] timeFromAndTo = getTimeFromAndTo(period);
    int timeFrom = timeFromAndTo[0];
    int timeTo = timeFromAndTo[1];
    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

    Log.d("TimePeriodPickerPreference.isInPeriod: timeFrom = " + timeFrom + ", timeTo = " + timeTo + ", " +
            "hour = " + hourOfDay);

    boolean result = false;
    // A normal period covers from inclusive to to exclusive, so 8-17 matches hours 8 through 16.
    if(timeFrom < timeTo) {
      if(hourOfDay < timeFrom)
        return false;
      if(hourOfDay < timeTo || timeTo == 24)
        result = true;
    } else {
      // A period that wraps past midnight, such as 22-6, matches hours 22-23 and 0-5. Equal hours
      // match every hour.
      if (hourOfDay >= timeFrom || hourOfDay < timeTo)
        result = true;
    }

    return result;
  }

	@Override
	public void onTimeChanged(TimePicker timePickerX, int hours, int mins) {
    Log.d("TimePeriodPickerPreference.onTimeChanged: timeFrom = " + hours + ", timeTo = " + mins + ", " +
            "oldTimeTo = " + oldTimeTo);

    // From and to must not be equal: move the changed value one step further
    if(hours == mins) {
      if(hours < oldTimeFrom) {
        hours--;
      } else if (hours > oldTimeFrom) {
        hours++;
      } else if (mins < oldTimeTo) {
        mins--;
      } else if (mins > oldTimeTo) {
        mins++;
      }
    }

    // Correct update of 24 and 1 to and from values in case of passing the 24 or 1
    // An additional update of 0 to 25 should not happen -> correct to 24
    int newTimeTo;
    // A to-hour above 24 wraps to 1, and one below 1 wraps to 24. Coming from 1, it is held at 24
    // instead.
    if(oldTimeTo == timeToMin && mins > timeToMax) {
      newTimeTo = timeToMax;
    } else if(mins > timeToMax) {
      newTimeTo = timeToMin;
    } else if(mins < timeToMin) {
      newTimeTo = timeToMax;
    } else {
      newTimeTo = mins;
    }

    // Disable callback temporary - update of minute value is allowed only from 1 to 24
    timePickerX.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minutesVal) {  }
    });

    timePickerX.setCurrentHour(hours);
    timePickerX.setCurrentMinute(newTimeTo);

    // Reconnect callback
    timePickerX.setOnTimeChangedListener(this);

    this.timeFrom = hours;
    this.timeTo = newTimeTo;

    // These values tell the next event which wheel moved and in which direction.
    oldTimeFrom = this.timeFrom;
    oldTimeTo = this.timeTo;
	}

}
