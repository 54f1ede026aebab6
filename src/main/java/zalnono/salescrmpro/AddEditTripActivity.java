/*
 * Runs one screen that creates, edits or shows a stored trip (a date range with details) or a
 * single-date expense, each with its own list of expense lines, and saves it through
 * CRMDatabaseAdapter or emails it as a report. onCreate wires the form, loads expense types into
 * the spinner and sets up the opportunity autocomplete; when a trip id arrives in the extras,
 * populateSavedTripDetails fills the form and rebuilds the line rows from the database. Each line
 * lives as an inflated row in mAddedExpenseContainer whose tag is its ExpenseTypeModel, and both
 * save paths read the lines back from those tags, inserting them for a new record or deleting and
 * reinserting them for an existing one. Date state sits in static calendars and buttons shared
 * with the nested DatePickerFragment, and a button still reading "Select Date" counts as no date
 * chosen. A photo taken or picked sets the static mCurrentCapturedPath, which the next added line
 * takes as its attachment.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CustomAutoCompleteAdapter;
import zalnono.salescrmpro.adapters.CustomAutoCompleteView;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;
import zalnono.salescrmpro.adapters.NumberTextWatcherForThousand;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.Trip;
import zalnono.salescrmpro.dialogfragments.AddExpenseTypeDialogFragment;

/**
 * The activity handles clicks for all form buttons, selections in the expense type spinner, and
 * the callback from AddExpenseTypeDialogFragment; onClick dispatches on the clicked view's id.
 */
public class AddEditTripActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AddExpenseTypeDialogFragment.AddExpenseTypeListener {

    /**
     * Each method here opens the adapter before its queries and closes it after, so no query runs
     * outside an open/close pair.
     */
    private CRMDatabaseAdapter mDbAdapter;
    private RadioGroup mTypeRadioGroup;
    /**
     * The three picker values travel in a DatePickerFragment's arguments and tell it which
     * calendar and button to read and write; REQUEST_CAMERA and SELECT_FILE are the request codes
     * that setImageResult tells apart.
     */
    private static final int START_DATE_PICKER = 6, END_DATE_PICKER = 7, EXPENSE_DATE_PICKER = 8, REQUEST_CAMERA = 1, SELECT_FILE = 2, REQUEST_UPLOAD = 3, REQUEST_DOWNLOAD = 4;
    /**
     * These are static so the static nested DatePickerFragment can relabel them without holding a
     * reference to the activity.
     */
    private static Button mStartDateButton, mEndDateButton, mExpenseDateButton, mAttachmentButton;
    /**
     * Each calendar starts at today's midnight, and the picker later changes only day, month and
     * year, so the stored millis always carry a 00:00:00.000 time of day.
     */
    private static Calendar mStartDateCalendar, mEndDateCalendar, mExpenseDateCalendar, mCurrentDateCalendar;
    /**
     * Every date label and report date uses this "dd-MMM-yyyy" pattern: two-digit day, short month
     * name and four-digit year, in the locale from CRMConstants.
     */
    private static SimpleDateFormat mDateFormatter;
    /**
     * Holds one row per expense line; each row's tag is its ExpenseTypeModel, and the save paths
     * read lines only from these tags, not from the database.
     */
    private ViewGroup mAddedExpenseContainer;
    /**
     * mTripId stays 0 for a new record and is above 0 when an existing one is edited or viewed;
     * mOpportunityId of 0 means no opportunity is linked.
     */
    private long mOpportunityId, mTripId = 0;
    private EditText mTripDetailsEditText, mAmountEditText, mTypeDescEditText;
    private TextView mAttachedFile, mToLabel;
    /**
     * Parallel lists filled by getAllExpenseTypes: index 0 is the "Select Expense Type"
     * placeholder, and index i of the names matches index i of mExpenseTypesList, so a spinner
     * position picks the model directly.
     */
    private ArrayList<String> mExpenseTypeNames;
    private Spinner mExpenseTypeSpinner;
    private Button mSaveOrSendButton, mCancelButton;
    private LinearLayout mAddExpenseLayout, mExpenseDateLayout;
    /**
     * Gives the static DeleteDialogFragment a way back to this activity's row container.
     */
    private static AddEditTripActivity mSelfInstance;
    private ArrayList<ExpenseTypeModel> mExpenseTypesList;
    private String mCurrencySymbol;
    /**
     * mTripIsSettled above 0 makes the form read only; mTotalTripSum holds the report total,
     * summed from the whole-number parts of the stored line amounts.
     */
    private int mTripIsSettled = 0, mTotalTripSum = 0;
    /**
     * mCurrentCapturedPath is the attachment waiting for the next added line, with "" meaning
     * none; mPhotoError holds the last attachment failure message and is shown as a toast when not
     * empty.
     */
    private static String mCurrentCapturedPath = "", mPhotoError = "";
    /**
     * Set by a row's delete button just before the confirmation dialog shows, since the dialog
     * fragment has no other way to learn which row to remove.
     */
    private static View mCurrentViewToDelete;
    /**
     * Read for the "is_trial_valid" and "in_app_expiry_date" flags that decide whether linking or
     * emailing opens the subscription screen instead.
     */
    private SharedPreferences mSharedPrefs;
    //Autocomplete
    private CustomAutoCompleteView mOpportunityAutoCompleteView;
    /**
     * Replaced by a fresh adapter on every text change and every touch, each built from a new
     * database query.
     */
    private CustomAutoCompleteAdapter mCustomAutoCompleteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_trip);

        mDbAdapter = new CRMDatabaseAdapter(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Reset here so a previous instance's static or retained state plays no part; the extras
        // below may set it again.
        mOpportunityId = 0;
        mSelfInstance = this;
        // A flag left set by an editor opened from another screen must not close this one.
        MyTripsActivity.mReloadData = false;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mStartDateButton = (Button) findViewById(R.id.start_date_button);
        mStartDateButton.setOnClickListener(this);
        mEndDateButton = (Button) findViewById(R.id.end_date_button);
        mEndDateButton.setOnClickListener(this);
        mSaveOrSendButton = (Button) findViewById(R.id.save_button);
        mSaveOrSendButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mAttachedFile = (TextView) findViewById(R.id.attached_file);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        mToLabel = (TextView) findViewById(R.id.to_label);
        mAddExpenseLayout = (LinearLayout) findViewById(R.id.expense_type_layout);
        mExpenseDateLayout = (LinearLayout) findViewById(R.id.expense_date_layout);

        mExpenseTypeSpinner = (Spinner) findViewById(R.id.type_spinner);
        mExpenseTypeSpinner.setOnItemSelectedListener(this);

        Button expenseSaveMoreButton = (Button) findViewById(R.id.add);
        expenseSaveMoreButton.setText("Save & Add More");

        mExpenseDateButton = (Button) findViewById(R.id.expense_date_button);
        mExpenseDateButton.setOnClickListener(this);
        expenseSaveMoreButton.setOnClickListener(this);
        mAddedExpenseContainer = (ViewGroup) findViewById(R.id.added_expense_container);

        mTripDetailsEditText = (EditText) findViewById(R.id.trip_desc);
        mAmountEditText = (EditText) findViewById(R.id.amount_edittext);
        mTypeDescEditText = (EditText) findViewById(R.id.exp_desc_edittext);
        mAttachmentButton = (Button) findViewById(R.id.add_attachment_button);
        mAttachmentButton.setOnClickListener(this);
        TextView amountLabelTextView = (TextView) findViewById(R.id.amount_label);

        // The symbol, with "$" as default, prefixes the amount label and every row's amount text.
        mCurrencySymbol = PreferenceManager.getDefaultSharedPreferences(this).getString("default_currency_symbol", "$");
        amountLabelTextView.setText("Amount(" + mCurrencySymbol + ")*");
        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
        mStartDateCalendar = calendarWithoutTime();
        mEndDateCalendar = calendarWithoutTime();
        mExpenseDateCalendar = calendarWithoutTime();
        mCurrentDateCalendar = calendarWithoutTime();

        // Both places that parse this field pass its text through
        // NumberTextWatcherForThousand.trimCommaOfString before Integer.parseInt, so the watcher's
        // formatting does not break parsing.
        mAmountEditText.addTextChangedListener(new NumberTextWatcherForThousand(mAmountEditText));
        // Fills the spinner with the placeholder first, so the initial selection is position 0 and
        // the line entry layout stays hidden until a real type is picked.
        getAllExpenseTypes();

        //Opportunity Name Autocomplete
        mOpportunityAutoCompleteView = (CustomAutoCompleteView) findViewById(R.id.opportunity_autocomplete);
        // Every keystroke queries opportunities matching the current text and swaps in a new
        // adapter; clearing the text also unlinks the opportunity, while typing without picking
        // keeps the previous id.
        mOpportunityAutoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() == 0) {
                    mOpportunityId = 0;
                }
                // The list always starts with the "Add Opportunity" row, so the dropdown has at
                // least one entry even when nothing matches.
                ArrayList<OpportunityDetails> data = getLocalOpportunities(s.toString());
                mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(AddEditTripActivity.this, data);
                mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(this, new ArrayList<OpportunityDetails>());
        mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);

        mOpportunityAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked entry is read from the tag on the row's main_label view rather than
                // from the position.
                OpportunityDetails selected = (OpportunityDetails) ((TextView) view.findViewById(R.id.main_label)).getTag();
                CRMUtility.hideKeyboard(AddEditTripActivity.this, mOpportunityAutoCompleteView);

                // An id of 0 marks the "Add Opportunity" row: the field is cleared and
                // AddOpportunityActivity opens with "started_by_task", and nothing is linked until
                // the user picks an entry again.
                if (selected.opportunityId == 0) {
                    mOpportunityAutoCompleteView.setText("");
                    Intent intent = new Intent(AddEditTripActivity.this, AddOpportunityActivity.class);
                    intent.putExtra("started_by_task", true);
                    startActivity(intent);

                } else if (!mSharedPrefs.getBoolean("is_trial_valid", true) && mSharedPrefs.getLong("in_app_expiry_date", 0) <= 0) {
                    // With the trial no longer valid and no in-app expiry stored (value 0 or
                    // less), picking a real opportunity opens the subscription screen and leaves
                    // the link unchanged.
                    AddEditTripActivity.this.startActivity(new Intent(AddEditTripActivity.this, SubscriptionScreen.class));
                } else {
                    // Links the opportunity and shows its name with the cursor placed after the
                    // last character.
                    mOpportunityId = selected.opportunityId;
                    mOpportunityAutoCompleteView.setText(selected.opportunityName);
                    mOpportunityAutoCompleteView.setSelection(mOpportunityAutoCompleteView.getText().length());
                }
            }
        });
        // Each touch loads every opportunity (an empty filter) and opens the dropdown; returning
        // false lets the view still take the touch for focus and cursor placement.
        mOpportunityAutoCompleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ArrayList<OpportunityDetails> data = getLocalOpportunities("");
                mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(AddEditTripActivity.this, data);
                mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
                mOpportunityAutoCompleteView.showDropDown();
                return false;
            }
        });

        // Switching mode decides which fields show: trip mode has an end date, details and a date
        // per line, while expense mode has one date for the whole record.
        mTypeRadioGroup = (RadioGroup) findViewById(R.id.expense_group);
        mTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                // In expense mode the end date follows the start date when one is set, so both
                // calendars hold the same day, and every existing row hides its date label.
                case R.id.radio_expense:
                    mToLabel.setVisibility(View.GONE);
                    mEndDateButton.setVisibility(View.GONE);
                    mTripDetailsEditText.setVisibility(View.GONE);
                    if (!mStartDateButton.getText().toString().equals("Select Date")) {
                        mEndDateCalendar.setTimeInMillis(mStartDateCalendar.getTimeInMillis());
                        mEndDateButton.setText(mStartDateButton.getText());
                    }
                    mExpenseDateLayout.setVisibility(View.GONE);
                    decideExpenseDateInContainer(true);
                    break;
                // Trip mode brings back the range, details and per-line date fields, and every
                // existing row shows its date again.
                case R.id.radio_trip:
                    mToLabel.setVisibility(View.VISIBLE);
                    mEndDateButton.setVisibility(View.VISIBLE);
                    mTripDetailsEditText.setVisibility(View.VISIBLE);
                    mExpenseDateLayout.setVisibility(View.VISIBLE);
                    decideExpenseDateInContainer(false);
                    break;
            }
        });

        // Default title for a new record; the block below replaces it when an existing trip id is
        // passed.
        setTitle("Add New Expense");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTripId = extras.getLong("trip_id", 0);
            mTripIsSettled = extras.getInt("trip_is_settled", 0);
            mOpportunityId = extras.getLong("opportunityID", 0);

            // For an existing record the main button emails the report, while the secondary button
            // either just closes (settled) or saves without emailing.
            if (mTripId > 0) {
                mSaveOrSendButton.setText("Email Expenses");

                if (mTripIsSettled > 0) {
                    setTitle("Settled Expense");
                    mCancelButton.setText("Cancel");
                } else {
                    setTitle("Edit Expense");
                    mCancelButton.setText("Save");
                }
                // Runs after the radio listener is registered, so checking the stored mode inside
                // it also applies that mode's field visibility.
                populateSavedTripDetails(mTripId, mTripIsSettled);
            }
        }
        // A new record started from an opportunity shows that name and locks the field; extras
        // cannot be null here, because mOpportunityId only becomes positive inside the extras
        // block above.
        if (mOpportunityId > 0 && mTripId < 1) {
            mOpportunityAutoCompleteView.setText(extras.getString("opportunity_name", ""));
            mOpportunityAutoCompleteView.setEnabled(false);
        }
    }

    /**
     * Brings existing rows in line with the chosen mode by setting each row model's
     * hideExpenseDate flag and its date label's visibility; the flag also decides visibility for
     * rows added later through addExpensesTypeToList.
     */
    private void decideExpenseDateInContainer(boolean hide) {
        if (mAddedExpenseContainer.getChildCount() > 0)
            for (int i = 0; i < mAddedExpenseContainer.getChildCount(); i++) {
                View rowView = mAddedExpenseContainer.getChildAt(i);
                ExpenseTypeModel type = (ExpenseTypeModel) rowView.getTag();
                type.hideExpenseDate = hide;
                rowView.setTag(type);
                TextView textView = (TextView) rowView.findViewById(R.id.expense_date);
                if (hide) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
    }

    /**
     * Builds the autocomplete list for a name filter: a leading "Add Opportunity" entry, then one
     * OpportunityDetails per matching database row, with the cursor and adapter closed before
     * returning.
     */
    private ArrayList<OpportunityDetails> getLocalOpportunities(String name) {
        ArrayList<OpportunityDetails> opps = new ArrayList<>();
        //Adding "Add Opportunity" row
        OpportunityDetails addOpportunity = new OpportunityDetails();
        addOpportunity.opportunityName = "Add Opportunity";
        opps.add(addOpportunity);

        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getOpportunities(name);
        // A null or empty cursor leaves the list holding only the "Add Opportunity" entry.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                OpportunityDetails details = new OpportunityDetails();
                details.opportunityId = cursor.getLong(cursor.getColumnIndex("opportunityId"));
                details.companyId = cursor.getLong(cursor.getColumnIndex("companyId"));
                details.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                details.companyAddress = cursor.getString(cursor.getColumnIndex("address"));
                details.companyCity = cursor.getString(cursor.getColumnIndex("cityName"));
                details.companyCountry = cursor.getString(cursor.getColumnIndex("countryName"));
                details.companyType = cursor.getString(cursor.getColumnIndex("companyType"));
                // Only a companyType of "I" reads the designation, phone and email columns; other
                // types leave those fields unset.
                if (details.companyType.equals("I")) {
                    details.designation = cursor.getString(cursor.getColumnIndex("designation"));
                    details.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    details.email = cursor.getString(cursor.getColumnIndex("email"));
                }
                details.companyCreatedOn = cursor.getLong(cursor.getColumnIndex("compCreatedOn"));
                details.opportunityName = cursor.getString(cursor.getColumnIndex("opportunityName"));
                details.source = cursor.getString(cursor.getColumnIndex("sourceName"));
                details.createdOn = cursor.getLong(cursor.getColumnIndex("oppCreatedOn"));
                details.stageId = cursor.getLong(cursor.getColumnIndex("stageId"));
                details.eov = cursor.getString(cursor.getColumnIndex("EOV"));
                details.eod = cursor.getLong(cursor.getColumnIndex("EOD"));

                opps.add(details);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        mDbAdapter.close();

        return opps;
    }

    /**
     * Shows an ad on resume, and closes the screen when MyTripsActivity.mReloadData is set, which
     * the edit save path sets before starting the report email, so returning here after that
     * closes the editor.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Showing ad on every screen
        CRMUtility.showScreenAds();

        if (MyTripsActivity.mReloadData) {
            finish();
        }
    }

    /**
     * Prepares the screen ads that onResume then shows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CRMUtility.initScreenAds(this);
    }

    /**
     * Clears the interstitial reference held in CRMUtility when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CRMUtility.interstitial = null;
    }

    /**
     * Fills the form from the stored trip: dates, mode, details and opportunity, then one row per
     * stored line with its attachment path, and finally locks the mode and, for a settled record,
     * most of the form.
     */
    public void populateSavedTripDetails(long id, int tripIsSettled) {
        mDbAdapter.open();
        Cursor tripCursor = mDbAdapter.fetchMyTripById(id);
        String oppName = "";
        if (tripCursor != null && tripCursor.moveToFirst()) {
            long startDateMillis = tripCursor.getLong(tripCursor.getColumnIndex("startDate"));
            long endDateMillis = tripCursor.getLong(tripCursor.getColumnIndex("endDate"));

            mStartDateCalendar.setTimeInMillis(startDateMillis);
            mStartDateButton.setText(mDateFormatter.format(startDateMillis));
            // An end date of 0 means none is stored, so the button keeps its label and still
            // counts as unset.
            if (endDateMillis > 0) {
                mEndDateCalendar.setTimeInMillis(endDateMillis);
                mEndDateButton.setText(mDateFormatter.format(endDateMillis));
            }
            String typeFlag = tripCursor.getString(tripCursor.getColumnIndex("typeFlag"));
            // Checking the radio runs the listener in onCreate; in expense mode the start button
            // already shows a date, so the listener also copies the start date into the end
            // calendar and button.
            if (typeFlag.equals("TRIP")) {
                mTypeRadioGroup.check(R.id.radio_trip);
                mTripDetailsEditText.setText(tripCursor.getString(tripCursor.getColumnIndex("tripDetails")));
            } else {
                mTypeRadioGroup.check(R.id.radio_expense);
                // The expense date calendar takes the start date too, so a line added during
                // editing defaults to the record's day.
                mExpenseDateCalendar.setTimeInMillis(startDateMillis);
                mExpenseDateButton.setText(mDateFormatter.format(startDateMillis));
            }
            mOpportunityId = tripCursor.getLong(tripCursor.getColumnIndex("opportunityId"));
            if (mOpportunityId > 0) {
                oppName = tripCursor.getString(tripCursor.getColumnIndex("opportunityName"));
            }

            Cursor cursorDetails = mDbAdapter.fetchMyTripDetailsById(id);
            if (cursorDetails != null && cursorDetails.moveToFirst()) {
                do {
                    ExpenseTypeModel type = new ExpenseTypeModel();
                    long tripDetailId = cursorDetails.getLong(cursorDetails.getColumnIndex("tripDetailId"));
                    type.id = cursorDetails.getLong(cursorDetails.getColumnIndex("masterId"));
                    type.name = cursorDetails.getString(cursorDetails.getColumnIndex("expenseTypeName"));
                    type.expenseDateMillis = cursorDetails.getLong(cursorDetails.getColumnIndex("loggedDate"));
                    type.stringAmount = cursorDetails.getString(cursorDetails.getColumnIndex("amount"));
                    type.mDescription = cursorDetails.getString(cursorDetails.getColumnIndex("details"));
                    // Rows loaded for an expense record hide their date label to match expense
                    // mode.
                    if (typeFlag.equals("EXPENSE")) {
                        type.hideExpenseDate = true;
                    } else {
                        type.hideExpenseDate = false;
                    }
                    //Getting attachment
                    Cursor attachmentCursor = mDbAdapter.fetchMyTripAttchments(tripDetailId);
                    type.attachedFileName = "";
                    if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
                        type.attachedFileName = attachmentCursor.getString(attachmentCursor.getColumnIndex("path"));

                        if (!attachmentCursor.isClosed()) {
                            attachmentCursor.close();
                        }
                    }
                    // addExpensesTypeToList inserts each row at the top, so the rows appear in the
                    // reverse of the cursor's order.
                    addExpensesTypeToList(type);

                } while (cursorDetails.moveToNext());

                if (!cursorDetails.isClosed()) {
                    cursorDetails.close();
                }
            }
            if (!tripCursor.isClosed()) {
                tripCursor.close();
            }
        }
        mDbAdapter.close();

        // The mode is fixed once a stored record is loaded, because the radio buttons are disabled
        // after the stored mode has been checked.
        for (int i = 0; i < mTypeRadioGroup.getChildCount(); i++) {
            ((RadioButton) mTypeRadioGroup.getChildAt(i)).setEnabled(false);
        }

        //Populating opportunity Info
        if (mOpportunityId > 0 && oppName != null) {
            // A linked opportunity is shown and locked; for a settled record with no link, the
            // field is hidden instead.
            mOpportunityAutoCompleteView.setText(oppName);
            mOpportunityAutoCompleteView.dismissDropDown();
            mOpportunityAutoCompleteView.setEnabled(false);
        } else if (tripIsSettled > 0) {
            mOpportunityAutoCompleteView.setVisibility(View.GONE);
        }

        // A settled record is read only: dates and details are disabled, and the spinner and line
        // entry layout are hidden, so no line can be added.
        if (tripIsSettled > 0) {
            mStartDateButton.setEnabled(false);
            mEndDateButton.setEnabled(false);
            mTripDetailsEditText.setEnabled(false);
            mExpenseTypeSpinner.setVisibility(View.GONE);
            mAddExpenseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The action bar's up button simply closes the screen without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Finish current activity for back button on action bar.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns today's date with hour, minute, second and millisecond set to zero, so two calendars
     * made on the same day compare equal.
     */
    private Calendar calendarWithoutTime() {
        Calendar calendarWithoutTime = Calendar.getInstance();
        calendarWithoutTime.set(Calendar.HOUR_OF_DAY, 0);
        calendarWithoutTime.set(Calendar.MINUTE, 0);
        calendarWithoutTime.set(Calendar.SECOND, 0);
        calendarWithoutTime.set(Calendar.MILLISECOND, 0);
        return calendarWithoutTime;
    }

    /**
     * Reads the lines stored for tripId rather than the rows on screen, formats each date, and
     * adds each amount's whole-number part to mTotalTripSum; "12.75" parses to 12.75 and adds 12.
     */
    private ArrayList<ExpenseTypeModel> getTripExpensesForSendReport(long tripId) {
        // Reset first, because every report call recomputes the total from scratch.
        mTotalTripSum = 0;
        ArrayList<ExpenseTypeModel> expenseTypes = new ArrayList<>();
        mDbAdapter.open();
        Cursor tripCursor = mDbAdapter.fetchMyTripDetailsById(tripId);
        if (tripCursor != null && tripCursor.moveToFirst()) {
            do {
                ExpenseTypeModel type = new ExpenseTypeModel();
                type.id = tripCursor.getLong(tripCursor.getColumnIndex("masterId"));
                type.name = tripCursor.getString(tripCursor.getColumnIndex("expenseTypeName"));
                type.expenseDateMillis = tripCursor.getLong(tripCursor.getColumnIndex("loggedDate"));
                type.expenseDate = mDateFormatter.format(type.expenseDateMillis);
                type.stringAmount = tripCursor.getString(tripCursor.getColumnIndex("amount"));
                type.mDescription = tripCursor.getString(tripCursor.getColumnIndex("details"));
                double amount = Double.parseDouble(type.stringAmount);
                mTotalTripSum = mTotalTripSum + ((int) amount);

                expenseTypes.add(type);
            } while (tripCursor.moveToNext());
            if (!tripCursor.isClosed()) {
                tripCursor.close();
            }
        }
        mDbAdapter.close();

        return expenseTypes;
    }

    /**
     * Rebuilds both parallel lists and the spinner adapter; the placeholder at index 0 has id 0,
     * and a null description from the database becomes "" because onItemSelected calls length() on
     * it.
     */
    private void getAllExpenseTypes() {
        mExpenseTypesList = new ArrayList<>();
        mExpenseTypeNames = new ArrayList<>();

        ExpenseTypeModel defaultEntry = new ExpenseTypeModel();
        defaultEntry.id = 0;
        mExpenseTypesList.add(defaultEntry);
        mExpenseTypeNames.add("Select Expense Type");

        mDbAdapter.open();
        Cursor cursor = mDbAdapter.fetchAllExpenseTypes();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ExpenseTypeModel type = new ExpenseTypeModel();
                    type.id = cursor.getInt(cursor.getColumnIndex("expenseTypeId"));
                    type.name = cursor.getString(cursor.getColumnIndex("expenseTypeName"));
                    mExpenseTypeNames.add(type.name);
                    type.stringAmount = "";
                    type.mDescription = cursor.getString(cursor.getColumnIndex("desc"));
                    if (type.mDescription == null) {
                        type.mDescription = "";
                    }
                    mExpenseTypesList.add(type);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        mDbAdapter.close();
        // The closed spinner uses custom_spinner_item, while the open dropdown shows single-choice
        // rows.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, mExpenseTypeNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mExpenseTypeSpinner.setAdapter(dataAdapter);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // All three date buttons open the same DatePickerFragment and differ only in the
            // "view_identifier" argument.
            case R.id.start_date_button:
                DatePickerFragment startDateFragment = new DatePickerFragment();
                Bundle startDateArgs = new Bundle();
                startDateArgs.putInt("view_identifier", START_DATE_PICKER);
                startDateFragment.setArguments(startDateArgs);
                startDateFragment.show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.end_date_button:
                DatePickerFragment endDateFragment = new DatePickerFragment();
                Bundle endDateArgs = new Bundle();
                endDateArgs.putInt("view_identifier", END_DATE_PICKER);
                endDateFragment.setArguments(endDateArgs);
                endDateFragment.show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.expense_date_button:
                // The expense date picker is refused until a start date is set, because picking
                // the start date also seeds the expense date calendar.
                if (mStartDateButton.getText().toString().equals("Select Date")) {
                    Toast.makeText(this, "Select 'Start Date' first!", Toast.LENGTH_SHORT).show();
                    break;
                }
                DatePickerFragment expenseDateFragment = new DatePickerFragment();
                Bundle expenseDateArgs = new Bundle();
                expenseDateArgs.putInt("view_identifier", EXPENSE_DATE_PICKER);
                expenseDateFragment.setArguments(expenseDateArgs);
                expenseDateFragment.show(getSupportFragmentManager(), "date_picker");
                break;
            // Adds one line from the entry fields once they pass validation, then clears those
            // fields and the pending attachment so the next line starts empty.
            case R.id.add:
                if (isExpenseCategoryDataValid()) {
                    int position = mExpenseTypeSpinner.getSelectedItemPosition();
                    // Each row gets its own model of the type at the chosen spinner position,
                    // filled in here with the entered values, so rows of one type stay apart.
                    ExpenseTypeModel type = new ExpenseTypeModel();
                    type.id = mExpenseTypesList.get(position).id;
                    type.name = mExpenseTypesList.get(position).name;
                    // In expense mode the line takes the start date; in trip mode it takes the
                    // separately picked expense date.
                    if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
                        type.hideExpenseDate = true;
                        type.expenseDateMillis = mStartDateCalendar.getTimeInMillis();
                    } else {
                        type.hideExpenseDate = false;
                        type.expenseDateMillis = mExpenseDateCalendar.getTimeInMillis();
                    }
                    // Validation has already rejected amounts below 1, so the parse here succeeds
                    // and the stored string is a whole number; an input of "12.5" would have
                    // failed parsing, counted as 0 and been rejected as "Enter valid expense
                    // amount!".
                    int expenseAmount = 0;
                    try {
                        expenseAmount = Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(mAmountEditText.getText().toString()));
                    } catch (NumberFormatException nfe) {
                    }
                    type.stringAmount = String.valueOf(expenseAmount);
                    type.mDescription = mTypeDescEditText.getText().toString();
                    // The pending attachment moves to this line and is then cleared, so one photo
                    // is never given to two lines.
                    type.attachedFileName = mCurrentCapturedPath;

                    mAmountEditText.setText("");
                    mTypeDescEditText.setText("");
                    mCurrentCapturedPath = "";
                    mAttachmentButton.setText("Attach Photo");
                    mAttachedFile.setText("");

                    addExpensesTypeToList(type);
                }
                break;

            case R.id.cancel:
                // Returning the spinner to the placeholder triggers onItemSelected with position
                // 0, which hides the line entry layout.
                mExpenseTypeSpinner.setSelection(0, true);
                break;

            case R.id.save_button:
                // A settled record is never saved again; the main button only emails the report,
                // or opens the subscription screen when the trial has lapsed and no in-app expiry
                // is stored.
                if (mTripIsSettled > 0) {
                    if (!mSharedPrefs.getBoolean("is_trial_valid", true) && mSharedPrefs.getLong("in_app_expiry_date", 0) <= 0)
                        startActivity(new Intent(this, SubscriptionScreen.class));
                    else
                        checkPermissionAndSendReport();
                } else {
                    if (!isDataValid()) {
                        break;
                    }
                    // Tells VariousTaskActivity that its expense list has to be loaded again.
                    VariousTaskActivity.reloadExpenses = true;

                    Trip trip = new Trip();
                    trip.startDateMillis = mStartDateCalendar.getTimeInMillis();
                    // An end date still showing "Select Date" is stored as 0, which
                    // populateSavedTripDetails reads back as no end date.
                    if (mEndDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                        trip.endDateMillis = 0;
                    } else {
                        trip.endDateMillis = mEndDateCalendar.getTimeInMillis();
                    }

                    if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_trip) {
                        trip.typeFlag = "TRIP";
                        trip.tripDetails = mTripDetailsEditText.getText().toString();
                    } else {
                        // An expense record stores its end date equal to its start date and an
                        // empty details text, whatever those fields held.
                        trip.typeFlag = "EXPENSE";
                        trip.endDateMillis = trip.startDateMillis;
                        trip.tripDetails = "";
                    }
                    trip.opportunityId = mOpportunityId;

                    // Created and updated times are stored to the whole minute, with seconds and
                    // milliseconds set to zero.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Editing updates the trip row, deletes all its stored lines and reinserts one
                    // per on-screen row, so lines deleted on screen disappear from the database;
                    // an attachment row is written only when the line insert returns an id above
                    // 0, even when its path is "".
                    if (mTripId > 0) {
                        trip.tripId = mTripId;
                        trip.updatedDateMillis = calendar.getTimeInMillis();
                        mDbAdapter.open();
                        mDbAdapter.updateMyTrip(trip);
                        mDbAdapter.deleteMyTripDetails(mTripId);
                        for (int i = 0; i < mAddedExpenseContainer.getChildCount(); i++) {
                            ExpenseTypeModel expenseType = (ExpenseTypeModel) mAddedExpenseContainer.getChildAt(i).getTag();
                            // Expense-mode lines all take the record's start date, so a changed
                            // start date carries over to every line.
                            if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
                                expenseType.expenseDateMillis = trip.startDateMillis;
                            }
                            long tripDetailId = mDbAdapter.addMyTripDetails(mTripId, expenseType.id, expenseType.expenseDateMillis, expenseType.stringAmount, expenseType.mDescription);
                            if (tripDetailId > 0) {
                                mDbAdapter.addMyTripAttachment(mTripId, tripDetailId, expenseType.attachedFileName);
                            }
                        }
                        mDbAdapter.close();
                        // Set after the edit is stored, so onResume closes this screen once the
                        // user returns from the report email.
                        MyTripsActivity.mReloadData = true;

                        // After saving an edit the report is emailed, unless the trial has lapsed
                        // with no in-app expiry stored, in which case the subscription screen
                        // opens.
                        if (!mSharedPrefs.getBoolean("is_trial_valid", true) && mSharedPrefs.getLong("in_app_expiry_date", 0) <= 0)
                            startActivity(new Intent(this, SubscriptionScreen.class));
                        else
                            checkPermissionAndSendReport();
                    } else {
                        // A new record is inserted first, and its lines only if the returned id is
                        // above 0; on a failed insert the adapter is closed and the screen stays
                        // open without a message.
                        trip.createdDateMillis = calendar.getTimeInMillis();
                        mDbAdapter.open();
                        long tripId = mDbAdapter.addMyTrip(trip);
                        if (tripId > 0) {
                            for (int i = 0; i < mAddedExpenseContainer.getChildCount(); i++) {
                                ExpenseTypeModel expenseType = (ExpenseTypeModel) mAddedExpenseContainer.getChildAt(i).getTag();
                                if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
                                    expenseType.expenseDateMillis = trip.startDateMillis;
                                }
                                long tripDetailId = mDbAdapter.addMyTripDetails(tripId, expenseType.id, expenseType.expenseDateMillis, expenseType.stringAmount, expenseType.mDescription);
                                if (tripDetailId > 0) {
                                    mDbAdapter.addMyTripAttachment(tripId, tripDetailId, expenseType.attachedFileName);
                                }
                            }
                            mDbAdapter.close();
                            Toast.makeText(this, "Expense added!", Toast.LENGTH_SHORT).show();
                            // Reports success to the caller before closing.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            mDbAdapter.close();
                        }
                    }
                }
                break;
            case R.id.cancel_button:
                // The button reads "Save" only for an unsettled existing record; this path stores
                // the record exactly like the main button's edit path but closes afterwards
                // instead of emailing, and any other label just closes the screen.
                if (mCancelButton.getText().equals("Save")) {
                    if (!isDataValid()) {
                        break;
                    }
                    VariousTaskActivity.reloadExpenses = true;

                    Trip trip = new Trip();
                    trip.startDateMillis = mStartDateCalendar.getTimeInMillis();
                    if (mEndDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                        trip.endDateMillis = 0;
                    } else {
                        trip.endDateMillis = mEndDateCalendar.getTimeInMillis();
                    }

                    if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_trip) {
                        trip.typeFlag = "TRIP";
                        trip.tripDetails = mTripDetailsEditText.getText().toString();
                    } else {
                        trip.typeFlag = "EXPENSE";
                        trip.endDateMillis = trip.startDateMillis;
                        trip.tripDetails = "";
                    }
                    trip.opportunityId = mOpportunityId;

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (mTripId > 0) {
                        trip.tripId = mTripId;
                        trip.updatedDateMillis = calendar.getTimeInMillis();
                        mDbAdapter.open();
                        mDbAdapter.updateMyTrip(trip);
                        mDbAdapter.deleteMyTripDetails(mTripId);
                        for (int i = 0; i < mAddedExpenseContainer.getChildCount(); i++) {
                            ExpenseTypeModel expenseType = (ExpenseTypeModel) mAddedExpenseContainer.getChildAt(i).getTag();
                            if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
                                expenseType.expenseDateMillis = trip.startDateMillis;
                            }
                            long tripDetailId = mDbAdapter.addMyTripDetails(mTripId, expenseType.id, expenseType.expenseDateMillis, expenseType.stringAmount, expenseType.mDescription);
                            if (tripDetailId > 0) {
                                mDbAdapter.addMyTripAttachment(mTripId, tripDetailId, expenseType.attachedFileName);
                            }
                        }
                        mDbAdapter.close();
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case R.id.add_attachment_button:
                // The same button toggles: after an attachment is set it reads "Remove" and clears
                // the pending path, otherwise it offers the source chooser.
                if (mAttachmentButton.getText().toString().equals("Remove")) {
                    mCurrentCapturedPath = "";
                    mAttachmentButton.setText("Attach Photo");
                    mAttachedFile.setText("");
                } else {
                    selectAttachmentImage();
                }
                break;
        }
    }

    /**
     * Checks the entry fields before a line is added: a date is required (the start date in
     * expense mode, the expense date in trip mode), and the amount must be non-empty and parse to
     * at least 1.
     */
    private boolean isExpenseCategoryDataValid() {
        int amount = 0;
        try {
            // An unparsable amount leaves 0, which fails the "at least 1" check below.
            amount = Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(mAmountEditText.getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
            if (mStartDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                Toast.makeText(this, "Select expense date!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (mAmountEditText.getText().toString().length() == 0) {
                Toast.makeText(this, "Enter expense amount!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (amount < 1) {
                Toast.makeText(this, "Enter valid expense amount!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (mExpenseDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                Toast.makeText(this, "Select expense date!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (mAmountEditText.getText().toString().length() == 0) {
                Toast.makeText(this, "Enter expense amount!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (amount < 1) {
                Toast.makeText(this, "Enter valid expense amount!", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * On API 23 and later the report needs write access to external storage: if it was denied
     * earlier with the rationale flag set, the app settings open; otherwise the permission is
     * requested; older versions send straight away.
     */
    private void checkPermissionAndSendReport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeExternalPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExternalPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Enable Permission!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            } else {
                sendTripReport();
            }
        } else {
            sendTripReport();
        }
    }

    /**
     * Builds a single Trip as report row 1, with formatted dates, details, the opportunity name
     * only when one is linked, and "Yes" or "No" for settled, then hands it with its stored lines
     * to CRMUtility.emailExcelSheet.
     */
    private void sendTripReport() {
        Trip trip = new Trip();
        trip.serialNo = 1;
        trip.tripStartDate = mDateFormatter.format(mStartDateCalendar.getTime());
        // With no end date picked or stored, the report shows none.
        trip.tripEndDate = mEndDateButton.getText().toString().equalsIgnoreCase("Select Date") ? ""
                : mDateFormatter.format(mEndDateCalendar.getTime());
        trip.tripDetails = mTripDetailsEditText.getText().toString();
        if (mOpportunityId > 0) {
            trip.opportunityName = mOpportunityAutoCompleteView.getText().toString();
        }
        trip.tripStatus = "No";
        if (mTripIsSettled > 0) {
            trip.tripStatus = "Yes";
        }
        // Must run before the total is read, since it resets and recomputes mTotalTripSum.
        ArrayList<ExpenseTypeModel> expenseTypes = getTripExpensesForSendReport(mTripId);
        trip.setExpenseTypeList(expenseTypes);
        trip.tripTotal = String.valueOf(mTotalTripSum);

        ArrayList<Trip> preparedReportData = new ArrayList<>();
        preparedReportData.add(trip);
        CRMUtility.emailExcelSheet(this, preparedReportData);
    }

    /**
     * Checks the whole record before saving: a start date and at least one line in both modes, and
     * non-blank trip details in trip mode, with focus moved to the details field when they are
     * missing.
     */
    private boolean isDataValid() {
        if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.radio_expense) {
            if (mStartDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                Toast.makeText(this, "Select Date!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (mAddedExpenseContainer.getChildCount() == 0) {
                Toast.makeText(this, "No expense found to save!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (mStartDateButton.getText().toString().equalsIgnoreCase("Select Date")) {
                Toast.makeText(this, "Select Start Date!", Toast.LENGTH_SHORT).show();
                return false;
            } else if (mTripDetailsEditText.getText().toString().trim().length() == 0) {
                Toast.makeText(this, "Enter trip details!", Toast.LENGTH_SHORT).show();
                mTripDetailsEditText.requestFocus();
                return false;
            } else if (mAddedExpenseContainer.getChildCount() == 0) {
                Toast.makeText(this, "No expense found to save!", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Choosing a real type shows the line entry layout, clears the amount, pre-fills the type's
     * default description and drops any pending attachment; position 0, the placeholder, hides the
     * layout.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (position > 0) {
            mAddExpenseLayout.setVisibility(View.VISIBLE);
            ExpenseTypeModel type = mExpenseTypesList.get(position);

            mAmountEditText.setText("");
            if (type.mDescription.length() > 0) {
                mTypeDescEditText.setText(type.mDescription);
            } else {
                mTypeDescEditText.setText("");
            }
            mCurrentCapturedPath = "";
            mAttachedFile.setText("");
            mAttachmentButton.setText("Attach Photo");
        } else {
            mAddExpenseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Inflates one line row, binds the model's name, date, amount, description and attachment,
     * wires its view and delete buttons, and inserts it at the top of the container.
     */
    private void addExpensesTypeToList(final ExpenseTypeModel type) {
        ViewGroup rowView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.expense_type_list_item_trip, mAddedExpenseContainer, false);
        TextView expenseName = (TextView) rowView.findViewById(R.id.expense_type);
        final Button expenseAttachment = (Button) rowView.findViewById(R.id.added_attachment);
        ImageButton delete = (ImageButton) rowView.findViewById(R.id.delete);
        TextView expenseDate = (TextView) rowView.findViewById(R.id.expense_date);
        TextView amount = (TextView) rowView.findViewById(R.id.amount);
        TextView expenseDesc = (TextView) rowView.findViewById(R.id.desc);

        // The row's date label follows the model flag, so rows built in expense mode show no date.
        if (type.hideExpenseDate)
            expenseDate.setVisibility(View.GONE);
        else
            expenseDate.setVisibility(View.VISIBLE);

        rowView.setTag(type);
        expenseAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time, so the button opens the row's current attachment
                // path.
                ExpenseTypeModel expenseType = (ExpenseTypeModel) rowView.getTag();
                openFile(expenseType.attachedFileName);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is kept in a static field because the delete dialog fragment cannot be
                // handed the view directly.
                mCurrentViewToDelete = rowView;
                DeleteDialogFragment deleteDialog = new DeleteDialogFragment();
                deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
            }
        });

        expenseName.setText(type.name);
        expenseDate.setText(mDateFormatter.format(type.expenseDateMillis));
        // The stored amount string is shown through CRMUtility's decimal formatting, prefixed with
        // the currency symbol.
        String decimalFormattedString = CRMUtility.getDecimalFormattedString(type.stringAmount);
        amount.setText(mCurrencySymbol + decimalFormattedString);
        if (type.mDescription.length() > 0) {
            expenseDesc.setText(type.mDescription);
            expenseDesc.setVisibility(View.VISIBLE);
        } else {
            expenseDesc.setText("");
            expenseDesc.setVisibility(View.GONE);
        }
        // The attachment button shows only the file's name and stays hidden when the path is "".
        if (type.attachedFileName.length() > 0) {
            expenseAttachment.setText(new File(type.attachedFileName).getName());
            expenseAttachment.setVisibility(View.VISIBLE);
        } else {
            expenseAttachment.setVisibility(View.GONE);
        }
        // Rows of a settled record cannot be deleted.
        if (mTripIsSettled > 0) {
            delete.setVisibility(View.GONE);
        }
        // Index 0 puts the newest row at the top of the list.
        mAddedExpenseContainer.addView(rowView, 0);
    }

    /**
     * Offers "Take Photo", "Choose from Library" and "Cancel"; the photo and picker paths end in
     * onActivityResult with REQUEST_CAMERA or SELECT_FILE.
     */
    private void selectAttachmentImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Attachment Source");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Any earlier pending path is dropped before the new choice, so a cancelled or
                // failed choice leaves no attachment.
                mCurrentCapturedPath = "";
                if (items[item].equals("Take Photo")) {
                    // On API 23 and later a missing camera permission sends the user to the app
                    // settings with a toast instead of showing a permission request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int cameraPermissionCheck = ContextCompat.checkSelfPermission(AddEditTripActivity.this, Manifest.permission.CAMERA);
                        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(AddEditTripActivity.this, "Enable Camera Permission!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    Toast.makeText(AddEditTripActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // The newer-API branch shares the photo file with the camera
                                    // through the app's FileProvider authority, while the older
                                    // branch below passes a plain file URI.
                                    Uri photoURI = FileProvider.getUriForFile(AddEditTripActivity.this,
                                            "zalnono.salescrmpro.provider",
                                            photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                                }
                            } else {
                                Toast.makeText(AddEditTripActivity.this, "Not Resolved!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                Toast.makeText(AddEditTripActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                Uri photoURI = Uri.fromFile(photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                            }
                        } else {
                            Toast.makeText(AddEditTripActivity.this, "Not Resolved!", Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (items[item].equals("Choose from Library")) {
                    // The library picker also checks read permission on API 23 and later; there it
                    // asks for any MIME type, while older versions ask for images only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int galleryPermissionCheck = ContextCompat.checkSelfPermission(AddEditTripActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (galleryPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(AddEditTripActivity.this, "Enable Permission!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("*/*");
                            startActivityForResult(intent, SELECT_FILE);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, SELECT_FILE);
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates an empty file named "JPG_" plus a yyyyMMdd_HHmmss timestamp, an underscore, a random
     * part and ".jpg" in the public Pictures directory, and records its path as the pending
     * attachment before the camera writes into it.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentCapturedPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled camera or picker, clears the pending
     * path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPhotoError = "";
        // Results other than RESULT_OK, such as a cancelled camera or picker, leave the attachment
        // label and button as they were, and no file is attached.
        if (resultCode == RESULT_OK) {
            setImageResult(data, requestCode);
        } else {
            mCurrentCapturedPath = "";
        }
    }

    /**
     * For a library pick the file path is read from the DATA column of the returned URI; for a
     * camera result the path set by createImageFile is already in place, so only the label and
     * button change.
     */
    private void setImageResult(Intent data, int requestCode) {
        if (requestCode == SELECT_FILE) {
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.MediaColumns.DATA};
            mCurrentCapturedPath = "";
            Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                // A null path here makes the File constructor throw NullPointerException, which
                // the catch below turns into the error toast.
                mCurrentCapturedPath = cursor.getString(columnIndex);
                cursor.close();
                try {
                    File newFile = new File(mCurrentCapturedPath);
                    mAttachedFile.setText(newFile.getName());
                    mAttachmentButton.setText("Remove");
                } catch (Exception e) {
                    mPhotoError = "@FromGallery Main" + " exception: " + e.getMessage();
                }
            } else {
                mPhotoError = "@FromGallery" + " : Cursor is Empty";
            }

        } else if (requestCode == REQUEST_CAMERA) {
            try {
                File newFile = new File(mCurrentCapturedPath);
                mAttachedFile.setText(newFile.getName());
                mAttachmentButton.setText("Remove");
            } catch (Exception e) {
                mPhotoError = "@FromCamera" + " Main" + " : " + e.getMessage();
            }
        }
        // One toast at the end reports whichever branch set an error.
        if (mPhotoError.length() > 0) {
            Toast.makeText(this, mPhotoError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After a new type is added the list is reloaded and position 1 is selected, the first type
     * returned by fetchAllExpenseTypes, which also opens the line entry layout through
     * onItemSelected.
     */
    @Override
    public void onExpenseTypeResponse(ExpenseTypeModel type) {
        getAllExpenseTypes();
        mExpenseTypeSpinner.setSelection(1, true);
    }

    /**
     * Confirms a row deletion; "Yes" removes the row recorded in mCurrentViewToDelete through
     * mSelfInstance, and a removed row is not written by the next save.
     */
    public static class DeleteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("\nDelete ?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mSelfInstance.mAddedExpenseContainer.removeView(mCurrentViewToDelete);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * Reads "view_identifier" when its dialog is created and keeps it so onDateSet knows which
     * calendar and button to update.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int mViewIdentifier = 0;

        public DatePickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year, month, day;

            // Every show call in onClick sets these arguments first, so they are present here.
            mViewIdentifier = getArguments().getInt("view_identifier");

            if (mViewIdentifier == START_DATE_PICKER) {
                year = mStartDateCalendar.get(Calendar.YEAR);
                month = mStartDateCalendar.get(Calendar.MONTH);
                day = mStartDateCalendar.get(Calendar.DAY_OF_MONTH);
            } else if (mViewIdentifier == END_DATE_PICKER) {
                year = mEndDateCalendar.get(Calendar.YEAR);
                month = mEndDateCalendar.get(Calendar.MONTH);
                day = mEndDateCalendar.get(Calendar.DAY_OF_MONTH);
            } else if (mViewIdentifier == EXPENSE_DATE_PICKER) {
                year = mExpenseDateCalendar.get(Calendar.YEAR);
                month = mExpenseDateCalendar.get(Calendar.MONTH);
                day = mExpenseDateCalendar.get(Calendar.DAY_OF_MONTH);
            } else {
                // An unknown identifier opens the dialog at year, month and day 0, and onDateSet
                // then changes nothing.
                month = 0;
                day = 0;
                year = 0;
            }
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (mViewIdentifier == START_DATE_PICKER) {
                // Picking a start date also sets the expense date calendar and button to the same
                // day, so in trip mode new lines default to the start of the trip.
                mStartDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                mStartDateCalendar.set(Calendar.MONTH, month);
                mStartDateCalendar.set(Calendar.YEAR, year);
                mStartDateButton.setText(mDateFormatter.format(mStartDateCalendar.getTime()));

                mExpenseDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                mExpenseDateCalendar.set(Calendar.MONTH, month);
                mExpenseDateCalendar.set(Calendar.YEAR, year);
                mExpenseDateButton.setText(mDateFormatter.format(mExpenseDateCalendar.getTime()));
            } else if (mViewIdentifier == END_DATE_PICKER) {
                mEndDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                mEndDateCalendar.set(Calendar.MONTH, month);
                mEndDateCalendar.set(Calendar.YEAR, year);
                mEndDateButton.setText(mDateFormatter.format(mEndDateCalendar.getTime()));
            } else if (mViewIdentifier == EXPENSE_DATE_PICKER) {
                mExpenseDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                mExpenseDateCalendar.set(Calendar.MONTH, month);
                mExpenseDateCalendar.set(Calendar.YEAR, year);
                mExpenseDateButton.setText(mDateFormatter.format(mExpenseDateCalendar.getTime()));
            }
        }
    }

    /**
     * Opens an attachment in an external viewer, with the MIME type looked up from the text after
     * the last dot; "receipt.jpg" gives "jpg" and then "image/jpeg", while a path with no dot
     * passes the whole path as the extension.
     */
    private void openFile(String location) {

        int lastDotIndex = location.lastIndexOf(".");
        String ext = location.substring(lastDotIndex + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // From API 24 a file path has to be shared through the FileProvider with a read grant;
            // older versions pass a file URI of the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri fileUri = FileProvider.getUriForFile(AddEditTripActivity.this, "zalnono.salescrmpro.provider", new File(location));
                intent.setDataAndType(fileUri, type);
                startActivity(intent);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(location)), type);
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception while building or starting the intent, including no app that can
            // handle it, ends in this toast.
            Toast.makeText(this, "No application found to open this attachment.", Toast.LENGTH_LONG).show();
        }
    }
}
