/*
 * Keeps a date picker dialog's chosen date inside an optional range given by two calendars, and
 * shows the chosen date as the dialog title in the full locale date format. Each change from the
 * picker goes through onDateChanged. That method compares the picked day with the bounds, moves
 * the picker back to the bound it crossed, and then sets the title to the date actually shown.
 */
package de.galdeto.boxtogo.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePeriodPickerDialog extends DatePickerDialog {

    /**
     * Either bound may be null, which leaves that side of the range open.
     */
    private final Calendar minDate;
    private final Calendar maxDate;
    private final DateFormat mTitleDateFormat;

    public DatePeriodPickerDialog(Context context,
                                  OnDateSetListener listener, int year, int month,
                                  int dayOfMonth, Calendar minDate, Calendar maxDate) {

        super(context, listener, year, month, dayOfMonth);
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.mTitleDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // set replaces only year, month and day, so newDate keeps the current time of day; on a
        // bound's own day, the result of after or before depends on the time fields stored in
        // minDate and maxDate.
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, dayOfMonth);
        if (minDate != null && minDate.after(newDate)) {
            // Passing this as the listener again keeps later changes coming back into this method
            // after the picker is reset to the bound.
            view.init(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH),
                    minDate.get(Calendar.DAY_OF_MONTH), this);
            setTitle(mTitleDateFormat.format(minDate.getTime()));
        } else if (maxDate != null && maxDate.before(newDate)) {
            view.init(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH),
                    maxDate.get(Calendar.DAY_OF_MONTH), this);
            setTitle(mTitleDateFormat.format(maxDate.getTime()));
        } else {
            view.init(year, month, dayOfMonth, this);
            setTitle(mTitleDateFormat.format(newDate.getTime()));
        }
    }
}
