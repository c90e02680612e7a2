/*
 * Opens a TitleDatePicker set to the date given to newInstance, or to the current date when none
 * is given. When the user sets a date, it reports that day at local midnight to the activity if it
 * implements Callback. It reports only when no date was given or the chosen day differs from the
 * initial one.
 */
package me.organize.android.view.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import me.organize.android.view.widgets.TitleDatePicker;

public class DatePickerFragment extends DialogFragment implements
                                                       DatePickerDialog.OnDateSetListener {

    private static final String DATE_EXTRA = DatePickerFragment.class.getName() + ".DATE_EXTRA";

    private int day;
    /**
     * Stays true when no date argument exists, so any pick is reported, even one matching today.
     */
    private boolean dateNotSet = true;
    private int month;
    private int year;

    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        if (date != null) {
            Bundle extras = new Bundle();
            extras.putLong(DATE_EXTRA, date.getTime());
            fragment.setArguments(extras);
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();

        if (getArguments() != null) {
            calendar.setTimeInMillis(getArguments().getLong(DATE_EXTRA));
            dateNotSet = false;
        }

        // The initial fields are kept for comparison in onDateSet; month is Calendar's zero-based
        // value, the same form the picker returns.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        return new TitleDatePicker(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FragmentActivity activity = getActivity();
        if (activity instanceof Callback) {
            boolean changed = dateNotSet ||
                              this.year != year || this.day != day || this.month != month;
            if (changed) {
                Calendar calendar = Calendar.getInstance();
                // set(year, month, day, 0, 0) leaves seconds and milliseconds untouched, so they
                // are zeroed first to give exact midnight.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(year, month, day, 0, 0);
                ((Callback) activity).onDateSet(this, calendar.getTime());
            }
        }
    }

    /**
     * An activity implementing this interface receives the chosen date from onDateSet.
     */
    public interface Callback {

        public void onDateSet(DatePickerFragment fragment, Date date);

    }

}
