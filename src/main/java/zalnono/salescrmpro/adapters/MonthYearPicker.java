/*
 * Builds an alert dialog with a month wheel and a year wheel side by side, and reads the chosen
 * values back. build must run first, because it creates both pickers and the dialog that
 * setMonthYear, the getters and show all use; calling it again replaces them. The OK and Cancel
 * listeners receive the button clicks and read the choice through getSelectedMonth and
 * getSelectedYear.
 */
package zalnono.salescrmpro.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog to pick a month and a year
 */
public class MonthYearPicker {
    private Activity mActivity;
    private AlertDialog mDialog;
    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;

    public MonthYearPicker(Activity activity) {
        mActivity = activity;
    }

    /**
     * Prepares the dialog on the given month (0 - 11) and year
     *
     * @param positive - runs on OK
     * @param negative - runs on Cancel, may be null
     */
    public void build(int month, int year, DialogInterface.OnClickListener positive,
                      DialogInterface.OnClickListener negative) {
        mMonthPicker = new NumberPicker(mActivity);
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(11);
        // The wheel shows the month names but its value stays the index, so getSelectedMonth
        // answers 0 for the first name.
        mMonthPicker.setDisplayedValues(CRMUtility.mMonthsArrayUpper);

        mYearPicker = new NumberPicker(mActivity);
        mYearPicker.setMinValue(1970);
        mYearPicker.setMaxValue(2100);

        // Called only after the ranges are set, because a picker holds its value inside its min
        // and max.
        setMonthYear(month, year);

        LinearLayout layout = new LinearLayout(mActivity);
        layout.addView(mMonthPicker);
        layout.addView(mYearPicker);

        mDialog = new AlertDialog.Builder(mActivity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .create();
    }

    public void setMonthYear(int month, int year) {
        mMonthPicker.setValue(month);
        mYearPicker.setValue(year);
    }

    /**
     * @return the picked month, 0 - 11
     */
    public int getSelectedMonth() {
        return mMonthPicker.getValue();
    }

    public int getSelectedYear() {
        return mYearPicker.getValue();
    }

    public void show() {
        mDialog.show();
    }
}
