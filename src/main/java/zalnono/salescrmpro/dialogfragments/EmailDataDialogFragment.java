/*
 * Lets the user pick a date range, which defaults to the current Monday-to-Sunday week, and hands
 * the start and end milliseconds to the host's EmailDataListener when "Email Now" is pressed. The
 * two calendars, their buttons and the formatter are static fields. This lets the nested
 * DatePickerFragment, which is a separate fragment, read and change them, so onCreateDialog must
 * run before any picker opens. Before opening a picker, each date button checks the subscription
 * preferences and starts SubscriptionScreen instead when there is neither a positive expiry nor a
 * valid trial.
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
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;
import zalnono.salescrmpro.SubscriptionScreen;
import zalnono.salescrmpro.adapters.CRMConstants;

public class EmailDataDialogFragment extends DialogFragment implements View.OnClickListener {
    private AlertDialog mMainDialog;
    private EmailDataListener emailDataListener;
    /**
     * Sent in the picker's "id" argument to say which end of the range it edits.
     */
    private final static int FROM_PICKER = 1;
    private final static int TO_PICKER = 2;

    /**
     * Static so DatePickerFragment can reach them; each onCreateDialog call overwrites them with
     * the newest dialog's views and calendars.
     */
    private static Button mFromDateButton,mToDateButton;
    private static Calendar mFromDate,mToDate;
    private static SimpleDateFormat mDateFormatter;

    private SharedPreferences mSharedPrefs;

    public interface EmailDataListener
    {
        void onEmailDataClicked(long startDate,long endDate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read in onAttach so the preferences are ready before any date button can be clicked.
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        try
        {
            emailDataListener = (EmailDataListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement EmailDataListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Email Your Data");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.send_data_layout,null);

        // Both ends start at local midnight today, so later comparisons and the emitted values
        // fall on day boundaries.
        mFromDate = Calendar.getInstance();
        mFromDate.set(Calendar.HOUR_OF_DAY,0);
        mFromDate.set(Calendar.MINUTE,0);
        mFromDate.set(Calendar.SECOND,0);
        mFromDate.set(Calendar.MILLISECOND,0);
        mToDate = Calendar.getInstance();
        mToDate.set(Calendar.HOUR_OF_DAY,0);
        mToDate.set(Calendar.MINUTE,0);
        mToDate.set(Calendar.SECOND,0);
        mToDate.set(Calendar.MILLISECOND,0);

        // With Monday as the first day, setting DAY_OF_WEEK moves back to this week's Monday; on a
        // Sunday this goes back six days. Example: on Wednesday the 10th, the start becomes Monday
        // the 8th and the end becomes Sunday the 14th.
        mFromDate.setFirstDayOfWeek(Calendar.MONDAY);
        mFromDate.set(Calendar.DAY_OF_WEEK,mFromDate.getFirstDayOfWeek());
        mToDate.setTimeInMillis(mFromDate.getTimeInMillis());
        // The end is midnight at the start of Sunday, not the end of that day.
        mToDate.add(Calendar.DAY_OF_WEEK,6);


        mFromDateButton = (Button)contentView.findViewById(R.id.from_date);
        mToDateButton = (Button)contentView.findViewById(R.id.to_date);

        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy",CRMConstants.DATE_TIME_LOCALE);
        mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
        mToDateButton.setText(mDateFormatter.format(mToDate.getTime()));

        mFromDateButton.setOnClickListener(this);
        mToDateButton.setOnClickListener(this);

        builder.setView(contentView);

        //We will override save button after creating dialog
        builder.setPositiveButton("Email Now",null);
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

        // Override save button functionality here
        mMainDialog = (AlertDialog)getDialog();
        // super.onStart() has shown the dialog, so getButton finds the positive button; the
        // handler set here replaces the builder's null listener.
        Button emailBtn = mMainDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        emailBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both values are local midnights: the first day's start and the last day's start.
                emailDataListener.onEmailDataClicked(mFromDate.getTimeInMillis(),mToDate.getTimeInMillis());

                dismiss();

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.from_date:
                // The picker is blocked only when the expiry is zero or negative and the trial
                // flag is false. A missing trial key counts as valid, so a device with neither key
                // stored still opens the picker.
                if(mSharedPrefs.getLong("in_app_expiry_date", 0) <= 0 && !mSharedPrefs.getBoolean("is_trial_valid", true))
                    getActivity().startActivity(new Intent(getActivity(), SubscriptionScreen.class));
                else {
                    DialogFragment fromDatePickerFragment = new DatePickerFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", FROM_PICKER);
                    fromDatePickerFragment.setArguments(args);

                    // The tag only names the fragment in the manager; the picker's role comes from
                    // the "id" argument.
                    fromDatePickerFragment.show(getFragmentManager(), "from_dialog");
                }
                break;
            case R.id.to_date:
                if (mSharedPrefs.getLong("in_app_expiry_date", 0) <= 0 && !mSharedPrefs.getBoolean("is_trial_valid", true))
                    getActivity().startActivity(new Intent(getActivity(), SubscriptionScreen.class));
                else {
                    DialogFragment toDatePickerFragment = new DatePickerFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", TO_PICKER);
                    toDatePickerFragment.setArguments(args);

                    toDatePickerFragment.show(getFragmentManager(), "to_dialog");
                }
        }
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        private int mViewIdentifier;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            int day,month,year;
            // The argument was set by onClick; it decides which shared calendar seeds the picker
            // and which one onDateSet updates.
            mViewIdentifier = args.getInt("id");
            // FROM_PICKER means the start date. Any other id, including a missing one, is
            // treated as the end date.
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

            // The chosen day is built at local midnight, so comparing it with the midnight-based
            // bounds compares whole days.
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
                    // Only the date fields change, so the start stays at midnight.
                    mFromDate.set(Calendar.YEAR,yy);
                    mFromDate.set(Calendar.MONTH,mm);
                    mFromDate.set(Calendar.DAY_OF_MONTH,dd);

                    mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
                }
                else
                {
                    Toast.makeText(getActivity(),"Start date should be less than end date",Toast.LENGTH_LONG).show();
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
                    Toast.makeText(getActivity(),"End date should be greater than start date",Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
