/*
 * Edits a filter for expenses and trips, made of a from/to date range and four checkboxes, and
 * returns it through the host's ExpenseTripFilterSetListener when "Set" is pressed. Initial values
 * come from the fragment arguments. The range and its two labels are static fields so the nested
 * DatePickerFragment can read and update them, which requires onCreateDialog to run first.
 * Clicking any checkbox without a subscription or valid trial closes the dialog and opens
 * SubscriptionScreen; the date labels are not gated.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;
import zalnono.salescrmpro.SubscriptionScreen;
import zalnono.salescrmpro.adapters.CRMConstants;

public class ExpenseTripFilterDialogFragment extends DialogFragment implements View.OnClickListener {

    private ExpenseTripFilterSetListener expenseTripFilterSetListener;
    private AlertDialog mMainDialog;
    /**
     * Static so the nested picker can update the labels and calendars; each new dialog overwrites
     * them.
     */
    private static TextView mFromDateButton,mToDateButton;
    private static Calendar mFromDate,mToDate;
    private static SimpleDateFormat mDateFormatter;
    private CheckBox mExpenseCheckBox,mTripCheckBox,mSettledCheckBox,mUnSettledCheckBox;
    private SharedPreferences mSharedPrefs;

    public interface ExpenseTripFilterSetListener
    {
        void onSetExpenseTripFilter(long fromDate, long toDate, boolean isExpense, boolean isTrip,boolean isSettled, boolean isUnsettled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            expenseTripFilterSetListener = (ExpenseTripFilterSetListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ExpenseTripFilterSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.expense_trip_filter_layout,null);

        // Without arguments both calendars keep the current time of day, and the labels and
        // checkboxes keep whatever the layout defines.
        mFromDate =  Calendar.getInstance();
        mToDate = Calendar.getInstance();
        mSharedPrefs = AppController.getInstance().getPrefsManager();

        mFromDateButton = (TextView) contentView.findViewById(R.id.from_date);
        mToDateButton = (TextView) contentView.findViewById(R.id.to_date);
        mExpenseCheckBox = contentView.findViewById(R.id.expense_checkbox);
        mTripCheckBox = contentView.findViewById(R.id.trip_checkbox);
        mSettledCheckBox = contentView.findViewById(R.id.settled_checkbox);
        mUnSettledCheckBox = contentView.findViewById(R.id.unsettled_checkbox);

        mExpenseCheckBox.setOnClickListener(this);
        mTripCheckBox.setOnClickListener(this);
        mSettledCheckBox.setOnClickListener(this);
        mUnSettledCheckBox.setOnClickListener(this);

        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives time 0, the epoch, which is then cut down to local midnight.
            mFromDate.setTimeInMillis(args.getLong("filter_from_date",0));
            mToDate.setTimeInMillis(args.getLong("filter_to_date",0));

            // Cutting both ends to midnight lets the picker compare whole days against its
            // midnight-based selection.
            mFromDate.set(Calendar.HOUR_OF_DAY,0);
            mFromDate.set(Calendar.MINUTE,0);
            mFromDate.set(Calendar.SECOND,0);
            mFromDate.set(Calendar.MILLISECOND,0);
            mToDate.set(Calendar.HOUR_OF_DAY,0);
            mToDate.set(Calendar.MINUTE,0);
            mToDate.set(Calendar.SECOND,0);
            mToDate.set(Calendar.MILLISECOND,0);

            mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
            mToDateButton.setText(mDateFormatter.format(mToDate.getTime()));

            // A missing key defaults to checked, so every category is included unless the caller
            // says otherwise.
            mExpenseCheckBox.setChecked(args.getBoolean("isExpense",true));
            mTripCheckBox.setChecked(args.getBoolean("isTrip",true));
            mSettledCheckBox.setChecked(args.getBoolean("isSettled",true));
            mUnSettledCheckBox.setChecked(args.getBoolean("isUnsettled",true));
        }

        mFromDateButton.setOnClickListener(this);
        mToDateButton.setOnClickListener(this);

        builder.setView(contentView);

        //We will override save button after creating dialog
        builder.setPositiveButton("Set",null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel dialog, do nothing here
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        mMainDialog = (AlertDialog)getDialog();
        Button saveBtn = mMainDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The listener gets both midnights and all four checkbox states; nothing checks that at
        // least one box is ticked.
        saveBtn.setOnClickListener(v -> {
            expenseTripFilterSetListener.onSetExpenseTripFilter(mFromDate.getTimeInMillis(), mToDate.getTimeInMillis(),mExpenseCheckBox.isChecked(),mTripCheckBox.isChecked(),mSettledCheckBox.isChecked(),mUnSettledCheckBox.isChecked());
            // The dialog is dismissed only after the listener returns.
            dismiss();
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.from_date:
                DialogFragment fromDatePickerFragment = new DatePickerFragment();
                Bundle fromArgs = new Bundle();
                fromArgs.putInt("id", FROM_PICKER);
                fromDatePickerFragment.setArguments(fromArgs);

                fromDatePickerFragment.show(getFragmentManager(), "from_dialog");
                break;
            case R.id.to_date:
                DialogFragment toDatePickerFragment = new DatePickerFragment();
                Bundle toArgs = new Bundle();
                toArgs.putInt("id", TO_PICKER);
                toDatePickerFragment.setArguments(toArgs);

                toDatePickerFragment.show(getFragmentManager(), "to_dialog");
                break;
            case R.id.expense_checkbox:
            case R.id.settled_checkbox:
            case R.id.trip_checkbox:
            case R.id.unsettled_checkbox:
                // The checkbox has already toggled by the time this runs. If the trial flag is
                // false and the expiry is exactly 0, the dialog is dismissed, so the change is
                // never sent to the listener. A missing trial key counts as a valid trial.
                if(!mSharedPrefs.getBoolean("is_trial_valid",true) && mSharedPrefs.getLong("in_app_expiry_date",0) == 0)
                {
                    dismiss();
                    startActivity(new Intent(getActivity(), SubscriptionScreen.class));
                }
                break;
            default:
                break;
        }
    }

    private final static int FROM_PICKER = 1;
    private final static int TO_PICKER = 2;
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        private int mViewIdentifier;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            int day,month,year;
            // The argument comes from onClick; any value other than FROM_PICKER edits the end
            // date.
            mViewIdentifier = args.getInt("id");
            // Any id other than FROM_PICKER edits the end date.
            if(mViewIdentifier == FROM_PICKER) {
                day = mFromDate.get(Calendar.DAY_OF_MONTH);
                month = mFromDate.get(Calendar.MONTH);
                year = mFromDate.get(Calendar.YEAR);
            }
            else
            {
                day = mToDate.get(Calendar.DAY_OF_MONTH);
                month = mToDate.get(Calendar.MONTH);
                year = mToDate.get(Calendar.YEAR);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {

            // The selection is rebuilt at local midnight so it matches the truncated bounds when
            // compared.
            Calendar selectedTime = Calendar.getInstance();
            selectedTime.set(Calendar.HOUR_OF_DAY,0);
            selectedTime.set(Calendar.MINUTE,0);
            selectedTime.set(Calendar.SECOND,0);
            selectedTime.set(Calendar.MILLISECOND,0);
            selectedTime.set(Calendar.YEAR,yy);
            selectedTime.set(Calendar.MONTH,mm);
            selectedTime.set(Calendar.DAY_OF_MONTH,dd);

            if(mViewIdentifier == FROM_PICKER)
            {
                //check if selected time is less or equal to to date
                if(selectedTime.getTimeInMillis() <= mToDate.getTimeInMillis())
                {
                    // Only the date fields are set, so the time stays at midnight.
                    mFromDate.set(Calendar.YEAR,yy);
                    mFromDate.set(Calendar.MONTH,mm);
                    mFromDate.set(Calendar.DAY_OF_MONTH,dd);

                    mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
                }
                else
                {
                    Toast.makeText(getActivity(),"'From' date should be less than 'To' date",Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                //check if selected time is greater or equal to from date
                if(selectedTime.getTimeInMillis() >= mFromDate.getTimeInMillis())
                {
                    mToDate.set(Calendar.YEAR,yy);
                    mToDate.set(Calendar.MONTH,mm);
                    mToDate.set(Calendar.DAY_OF_MONTH,dd);

                    mToDateButton.setText(mDateFormatter.format(mToDate.getTime()));
                }
                else
                {
                    Toast.makeText(getActivity(),"'To' date should be greater than 'From' date",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
