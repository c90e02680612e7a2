/*
 * Date picker dialog with a fixed title: setTitle ignores its argument and always sets the
 * set_date string.
 */
package me.organize.android.view.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

import me.organize.android.R;

public class TitleDatePicker extends DatePickerDialog {
    public TitleDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(getContext().getString(R.string.set_date));
    }
}
