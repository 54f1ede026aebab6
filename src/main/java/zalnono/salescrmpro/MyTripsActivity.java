/*
 * Lists trips and expenses from the local CRM database, with a footer showing settled and
 * unsettled totals, and lets the user add, open, delete, settle or email a report for each entry.
 * Every load runs through a new MyTripsProvider task: it opens the shared database adapter,
 * streams rows into the list adapter one at a time, then closes the database and fills the totals.
 * The six filter fields hold the current date range and type and status flags, and each reload
 * after an edit, deletion, settlement or filter change rebuilds the task from them. The nested
 * static dialog fragments reach the live activity through the static self reference and the static
 * database and list adapters, so onCreate must have run before any of them acts.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;
import zalnono.salescrmpro.adapters.MyTripsRecyclerAdapter;
import zalnono.salescrmpro.adapters.Trip;
import zalnono.salescrmpro.dialogfragments.ExpenseTripFilterDialogFragment;

/**
 * Implements the list adapter's row callbacks (tap and more-options) and the filter dialog's
 * callback, so both report back here and trigger a reload.
 */
public class MyTripsActivity extends AppCompatActivity implements MyTripsRecyclerAdapter.TripListListener,
                                                                    ExpenseTripFilterDialogFragment.ExpenseTripFilterSetListener {

    /**
     * Public static flag checked in onResume; when true the list is reloaded once with the current
     * filter and the flag is cleared, and onCreate resets it to false.
     */
    public static boolean mReloadData;

    private Toolbar mToolbar;
    private FloatingActionButton mAddTripButton;
    /**
     * Static so the nested static dialog fragments and the loader task can reach these views and
     * adapters without holding an activity instance; each onCreate overwrites them with the newest
     * activity's objects.
     */
    private static RecyclerView mTripsRecyclerView;
    private static TextView mNoTripsTextView;
    private TextView mSumView;

    private static MyTripsRecyclerAdapter mMyTripsRecyclerAdapter;
    private static CRMDatabaseAdapter mDbAdapter;
    private static SimpleDateFormat mDateFormatter;
    private SharedPreferences mSharedPrefs;
    private String mCurrencySymbol;

    /**
     * Holds the most recently started loader task; each reload assigns a new instance because an
     * AsyncTask can be executed only once.
     */
    private MyTripsProvider mMyTripsProvider;

    /**
     * Static handle to the current activity, used by the static dialog fragments to rebuild and
     * start the loader with the activity's filter fields.
     */
    private static MyTripsActivity self;

    /**
     * Filter state passed to the filter dialog and to every reload; onCreate sets the dates to a
     * range around today, and the four flags start as true, meaning every type and status is
     * selected.
     */
    private long mFilterFromDate = 0;
    private long mFilterToDate = 0;
    private boolean mFilterIsExpense = true;
    private boolean mFilterIsTrip = true;
    private boolean mFilterIsSettled = true;
    private boolean mFilterIsUnsettled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trips);

        // Set before any dialog fragment can be shown, because those fragments read the filter
        // fields and start reloads through self.
        self = this;
        mReloadData = false;

        // Set Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar); // replacing Action Bar

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get Default Currency Symbol
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        // Falls back to "$" when no default currency symbol has been saved; the symbol prefixes
        // both totals in the footer.
        mCurrencySymbol = mSharedPrefs.getString("default_currency_symbol", "$");

        mTripsRecyclerView = (RecyclerView) findViewById(R.id.trips_recyclerView);
        mNoTripsTextView = (TextView) findViewById(R.id.no_result);
        mSumView = (TextView) findViewById(R.id.sum_view);

        mTripsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mDbAdapter = new CRMDatabaseAdapter(this);

        // Shared by the loader, the expense fetch and the report builder to turn stored
        // millisecond dates into display strings.
        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);

        // Starts empty; rows arrive later through the loader's progress updates.
        mMyTripsRecyclerAdapter = new MyTripsRecyclerAdapter(new ArrayList<Trip>(), this);
        mTripsRecyclerView.setAdapter(mMyTripsRecyclerAdapter);

        // Add Trip
        mAddTripButton = (FloatingActionButton) findViewById(R.id.fab);
        mAddTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addTripIntent = new Intent(MyTripsActivity.this, AddEditTripActivity.class);
                // Request code 100 is the one onActivityResult checks, so a successful save in the
                // add/edit screen reloads the list.
                startActivityForResult(addTripIntent, 100);
            }
        });

        // Ads
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Show banner once loaded
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only when the trial has ended and no in-app purchase is active
                if (!mSharedPrefs.getBoolean("is_trial_valid", true) &&
                        mSharedPrefs.getLong("in_app_expiry_date", 0) == 0) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageButton filterButton = (ImageButton) findViewById(R.id.filter_button);
        // Hands the dialog the current filter so it opens pre-filled; the chosen values come back
        // through onSetExpenseTripFilter.
        filterButton.setOnClickListener(view -> {
            ExpenseTripFilterDialogFragment filterDialogFragment = new ExpenseTripFilterDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("filter_from_date", mFilterFromDate);
            bundle.putLong("filter_to_date", mFilterToDate);
            bundle.putBoolean("isExpense", mFilterIsExpense);
            bundle.putBoolean("isTrip", mFilterIsTrip);
            bundle.putBoolean("isSettled", mFilterIsSettled);
            bundle.putBoolean("isUnsettled", mFilterIsUnsettled);

            filterDialogFragment.setArguments(bundle);
            filterDialogFragment.show(getSupportFragmentManager(), "filter_dialog");
        });

        Calendar fromCal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();

        // Select 4 months previous items
        fromCal.add(Calendar.MONTH, -4);
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        fromCal.set(Calendar.MILLISECOND, 0);

        // Select 2 month future items
        toCal.add(Calendar.MONTH, 2);
        toCal.set(Calendar.HOUR_OF_DAY, 0);
        toCal.set(Calendar.MINUTE, 0);
        toCal.set(Calendar.SECOND, 0);
        toCal.set(Calendar.MILLISECOND, 0);

        // These computed bounds only seed the filter fields that the filter dialog and later
        // reloads read.
        mFilterFromDate = fromCal.getTimeInMillis();
        mFilterToDate = toCal.getTimeInMillis();

        // The first load is built with zero dates and every type and status flag false, rather
        // than from the filter fields computed just above.
        mMyTripsProvider = new MyTripsProvider(0, 0, false, false, false, false);
        mMyTripsProvider.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before starting the task makes the reload happen once per request
        // rather than on every resume.
        if (mReloadData) {
            mReloadData = false;
            mMyTripsProvider = new MyTripsProvider(mFilterFromDate, mFilterToDate, mFilterIsExpense, mFilterIsTrip,
                                                    mFilterIsSettled, mFilterIsUnsettled);
            mMyTripsProvider.execute();
        }
            // Runs on every resume, whether or not a reload happened.
            CRMUtility.showScreenAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Prepares the interstitial ad each time the activity becomes visible; onResume then shows
        // it.
        CRMUtility.initScreenAds(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static interstitial reference and this activity's task reference once the
        // screen is destroyed.
        CRMUtility.interstitial = null;
        mMyTripsProvider = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from request 100 (add or edit trip) reloads; a cancelled return
        // leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            mMyTripsProvider = new MyTripsProvider(mFilterFromDate, mFilterToDate, mFilterIsExpense,
                                                    mFilterIsTrip, mFilterIsSettled, mFilterIsUnsettled);
            mMyTripsProvider.execute();
        }
    }

    @Override
    public void onItemClick(Trip trip) {
        Intent tripDetailsIntent = new Intent(this, AddEditTripActivity.class);
        // Opens the same add/edit screen in edit mode, passing the row's id and settled flag; the
        // result returns under code 100 and triggers a reload.
        tripDetailsIntent.putExtra("trip_id", trip.tripId);
        tripDetailsIntent.putExtra("trip_is_settled", trip.tripSettled);
        startActivityForResult(tripDetailsIntent, 100);
    }

    @Override
    public void onMoreOptionClick(Trip trip, View itemView) {
        PopupMenu popupMenu = new PopupMenu(this, itemView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.trip_settle_menu, popupMenu.getMenu());
        // The listener keeps the row's Trip, so each menu action works on the entry whose options
        // button was pressed.
        popupMenu.setOnMenuItemClickListener(new TripSettleMenuItemClickListener(trip));
        // The settle action is made visible only for rows whose settled flag is 0, so settled
        // entries cannot be settled again from here.
        if (trip.tripSettled == 0) {
            popupMenu.getMenu().findItem(R.id.action_settle).setVisible(true);
        }
        popupMenu.show();
    }

    @Override
    public void onSetExpenseTripFilter(long fromDate, long toDate, boolean isExpense, boolean isTrip,
                                       boolean isSettled, boolean isUnsettled) {
        // Stores the dialog's choices first so later reloads (resume, edits, deletions,
        // settlement) reuse the same filter.
        mFilterFromDate = fromDate;
        mFilterToDate = toDate;
        mFilterIsExpense = isExpense;
        mFilterIsTrip = isTrip;
        mFilterIsSettled = isSettled;
        mFilterIsUnsettled = isUnsettled;

        mMyTripsProvider = new MyTripsProvider(mFilterFromDate, mFilterToDate, mFilterIsExpense,
                                                mFilterIsTrip, mFilterIsSettled, mFilterIsUnsettled);
        mMyTripsProvider.execute();
    }

    /**
     * Confirms deletion of the trip whose id is in the "trip_id" argument, then reloads the list
     * through the static activity reference.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nDelete this record permanently?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mDbAdapter.open();
                    // A missing "trip_id" argument falls back to 0.
                    mDbAdapter.deleteMyTrip(getArguments().getLong("trip_id", 0));
                    mDbAdapter.close();

                    // Reloads with the activity's current filter so the deleted row disappears
                    // without changing what the user had selected.
                    self.mMyTripsProvider = self.new MyTripsProvider(self.mFilterFromDate, self.mFilterToDate,
                                                                        self.mFilterIsExpense, self.mFilterIsTrip,
                                                                        self.mFilterIsSettled, self.mFilterIsUnsettled);
                    self.mMyTripsProvider.execute();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Confirms settling a non-trip expense whose fully prepared Trip (id, end date, update date,
     * settled flag) arrives as the serialized "trip" argument.
     */
    public static class SettledDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nSettle this expense?\n");
            builder.setPositiveButton("Yes", (dialog, id) -> {
                Trip trip = (Trip) getArguments().getSerializable("trip");

                mDbAdapter.open();
                int update = mDbAdapter.settleMyTrip(trip);
                mDbAdapter.close();

                // Reloads only when the database reports at least one updated row; a zero count
                // leaves the list unchanged.
                if (update > 0) {
                    self.mMyTripsProvider = self.new MyTripsProvider(self.mFilterFromDate, self.mFilterToDate,
                            self.mFilterIsExpense, self.mFilterIsTrip, self.mFilterIsSettled, self.mFilterIsUnsettled);
                    self.mMyTripsProvider.execute();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * For entries of type TRIP, asks whether to settle and, on Yes, opens a date picker so the
     * user sets the end date that settles the trip.
     */
    public static class ChangeTripStatusDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nAdd/Edit 'End date' to settled the trip.\n\nSettle this trip?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    long startDate = getArguments().getLong("start_date", 0);
                    long endDate = getArguments().getLong("end_date", 0);
                    long tripId = getArguments().getLong("trip_id", 0);

                    // A trip with no end date (0 or less) starts the picker on its start date
                    // instead, so the picker never opens at the epoch from this path.
                    if (endDate < 1) {
                        endDate = startDate;
                    }

                    DatePickerFragment datePickerFragment = new DatePickerFragment();

                    Bundle bundle = new Bundle();
                    bundle.putLong("start_date", startDate);
                    bundle.putLong("end_date", endDate);
                    bundle.putLong("trip_id", tripId);
                    datePickerFragment.setArguments(bundle);

                    // The picker is shown with the same fragment manager that shows this dialog.
                    datePickerFragment.show(getFragmentManager(), "date_picker");
                }
            });
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * Lets the user choose the end date of a trip; a valid choice writes the end date and
         * settled flag, then reloads the list.
         */
        public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
            private long mStartDate, mEndDate, mTripId;

            public DatePickerFragment() {
                mStartDate = mEndDate = mTripId = 0;
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Arguments are read here, when the dialog is built, rather than in the
                // constructor, because the arguments are set after construction.
                mStartDate = getArguments().getLong("start_date", 0);
                mEndDate = getArguments().getLong("end_date", 0);
                mTripId = getArguments().getLong("trip_id", 0);

                // Use the trip's end date as the default date in the picker
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mEndDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePicker dialog and return it
                return new DatePickerDialog(getActivity(), this, year, month, day);
            }

            /**
             * DatePicker months are zero-based, matching Calendar.MONTH, so the value is set
             * directly; the chosen day is normalised to local midnight.
             */
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Today at midnight is the upper bound, so a date later than today is refused
                // while today itself is allowed.
                Calendar currentCal = Calendar.getInstance();
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.MILLISECOND, 0);

                // The chosen day at midnight must be no earlier than mStartDate, so picking the
                // start day itself passes only when mStartDate holds midnight. Example: start at
                // midnight of day D, pick D, equal times, accepted; pick D minus 1, rejected with
                // the first message.
                if (calendar.getTimeInMillis() < mStartDate) {
                    Toast.makeText(getActivity(), "End date should be greater than or equals to start date!", Toast.LENGTH_LONG).show();
                } else if (calendar.getTimeInMillis() > currentCal.getTimeInMillis()) {
                    Toast.makeText(getActivity(), "End date should be less than or equals to current date!", Toast.LENGTH_LONG).show();
                } else {
                    // Only id, end date, update date and settled flag are filled in; settleMyTrip
                    // receives this partial Trip.
                    Trip trip = new Trip();
                    trip.tripId = mTripId;
                    trip.endDateMillis = calendar.getTimeInMillis();
                    trip.updatedDateMillis = currentCal.getTimeInMillis();
                    trip.tripSettled = 1;

                    mDbAdapter.open();
                    int update = mDbAdapter.settleMyTrip(trip);
                    mDbAdapter.close();

                    // As with the expense path, the list is reloaded only when at least one row
                    // was updated.
                    if (update > 0) {
                        self.mMyTripsProvider = self.new MyTripsProvider(self.mFilterFromDate, self.mFilterToDate,
                                self.mFilterIsExpense, self.mFilterIsTrip, self.mFilterIsSettled, self.mFilterIsUnsettled);
                        self.mMyTripsProvider.execute();
                    }
                }
            }
        }
    }

    /**
     * Handles the per-row popup menu for one Trip: delete, settle (trip or expense path) and email
     * report.
     */
    private class TripSettleMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private Trip mTrip;

        public TripSettleMenuItemClickListener(Trip trip) {
            mTrip = trip;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();

                    Bundle bundle = new Bundle();
                    bundle.putLong("trip_id", mTrip.tripId);
                    deleteDialogFragment.setArguments(bundle);

                    deleteDialogFragment.show(getSupportFragmentManager(), "delete_dialog");
                    return true;

                case R.id.action_settle:
                    // TRIP entries need a user-chosen end date, so they go through the status
                    // dialog and date picker. Other entries are settled with their start date as
                    // end date and today's midnight as update time.
                    if (mTrip.typeFlag.equals("TRIP")) {
                        ChangeTripStatusDialogFragment statusDialogFragment = new ChangeTripStatusDialogFragment();

                        Bundle statusBundle = new Bundle();
                        statusBundle.putLong("start_date", mTrip.startDateMillis);
                        statusBundle.putLong("end_date", mTrip.endDateMillis);
                        statusBundle.putLong("trip_id", mTrip.tripId);
                        statusDialogFragment.setArguments(statusBundle);

                        statusDialogFragment.show(getSupportFragmentManager(), "status_dialog");
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        Trip trip = new Trip();
                        trip.tripId = mTrip.tripId;
                        trip.endDateMillis = mTrip.startDateMillis;
                        trip.updatedDateMillis = calendar.getTimeInMillis();
                        trip.tripSettled = 1;

                        SettledDialogFragment settledDialogFragment = new SettledDialogFragment();

                        Bundle settleBundle = new Bundle();
                        // The prepared Trip travels serialized in the arguments, so
                        // SettledDialogFragment writes exactly these values on Yes.
                        settleBundle.putSerializable("trip", trip);
                        settledDialogFragment.setArguments(settleBundle);

                        settledDialogFragment.show(getSupportFragmentManager(), "settle_dialog");
                    }
                    return true;

                case R.id.action_send_report:
                    // Check for in-app ads payment
                    if (mSharedPrefs.getBoolean("is_trial_valid", true) ||
                            mSharedPrefs.getLong("in_app_expiry_date", 0) > 0) {
                        checkPermissionAndSendReport();
                    } else {
                        startActivity(new Intent(MyTripsActivity.this, SubscriptionScreen.class));
                    }
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Loads the expense lines of one trip for the report, each with id, type name, logged date
         * (raw and formatted), amount text and details. It opens and closes the database itself
         * and returns an empty list when the cursor is null or has no rows.
         */
        private ArrayList<ExpenseTypeModel> getTripExpenses(long tripId) {
            ArrayList<ExpenseTypeModel> dataList = new ArrayList<>();

            mDbAdapter.open();
            Cursor cursor = mDbAdapter.fetchMyTripDetailsById(tripId);
            // moveToFirst guards the do-while, so an empty cursor adds nothing instead of reading
            // a missing row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ExpenseTypeModel expenseTypeModel = new ExpenseTypeModel();

                    expenseTypeModel.id = cursor.getLong(cursor.getColumnIndex("masterId"));
                    expenseTypeModel.name = cursor.getString(cursor.getColumnIndex("expenseTypeName"));
                    expenseTypeModel.expenseDateMillis = cursor.getLong(cursor.getColumnIndex("loggedDate"));
                    expenseTypeModel.expenseDate = mDateFormatter.format(expenseTypeModel.expenseDateMillis);
                    expenseTypeModel.stringAmount = cursor.getString(cursor.getColumnIndex("amount"));
                    expenseTypeModel.mDescription = cursor.getString(cursor.getColumnIndex("details"));

                    dataList.add(expenseTypeModel);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            mDbAdapter.close();

            return dataList;
        }

        /**
         * Builds a one-row report from the selected Trip with display dates, settled status as
         * "Yes" or "No", the total computed by the loader and its expense lines. It then hands the
         * single-item list to CRMUtility.emailExcelSheet.
         */
        private void sendTripReport() {
            Trip trip = new Trip();
            // Serial number 1, since the report holds only this one trip.
            trip.serialNo = 1;
            trip.tripStartDate = mDateFormatter.format(mTrip.startDateMillis);
            // A trip with no end date (0) reports none, as the list shows it.
            trip.tripEndDate = (mTrip.endDateMillis > 0) ? mDateFormatter.format(mTrip.endDateMillis) : "";
            trip.tripDetails = mTrip.tripDetails;
            trip.opportunityName = mTrip.opportunityName;
            if (mTrip.tripSettled > 0) {
                trip.tripStatus = "Yes";
            } else {
                trip.tripStatus = "No";
            }
            // tripTotal is the whole-number sum string the loader computed for this row, not
            // recomputed here.
            trip.tripTotal = mTrip.tripTotal;
            trip.setExpenseTypeList(getTripExpenses(mTrip.tripId));

            ArrayList<Trip> tripList = new ArrayList<>();
            tripList.add(trip);

            CRMUtility.emailExcelSheet(MyTripsActivity.this, tripList);
        }

        /**
         * Before API 23 the storage permission is granted at install, so the report is sent
         * directly; from API 23 it is sent only if the runtime permission is already granted.
         */
        private void checkPermissionAndSendReport() {
            // Check for WRITE EXTERNAL STORAGE permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MyTripsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When the system says a rationale should be shown, the user is sent to this
                    // app's settings page instead of being asked again; neither this branch nor
                    // the request branch sends the report.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MyTripsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(MyTripsActivity.this, "Enable Permission!", Toast.LENGTH_LONG).show();

                        // If the user previously denied this permission then send them to the app settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", MyTripsActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyTripsActivity.this.startActivity(intent);
                    } else {
                        // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission
                        ActivityCompat.requestPermissions(MyTripsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                } else {
                    sendTripReport();
                }
            } else {
                // Permission has already been granted
                sendTripReport();
            }
        }
    }

    /**
     * Loads the filtered entries on a background thread, publishing each Trip as it is built, and
     * totals expense amounts into settled and unsettled sums. The database stays open from
     * onPreExecute until onPostExecute, so the fetches in doInBackground rely on that order.
     */
    private class MyTripsProvider extends AsyncTask<Void, Trip, Void> {
        private long fromDate, toDate;
        private boolean isExpense, isTrip, isSettled, isUnsettled;
        private ProgressDialog mProgressDialog;
        /**
         * Per-task totals and insert position; a new task starts from zero, which is one more
         * reason each reload builds a new instance.
         */
        private int mSettledTotal = 0;
        private int mUnsettledTotal = 0;
        private int mItemIndex = 0;

        public MyTripsProvider(long fromDate, long toDate, boolean isExpense, boolean isTrip,
                               boolean isSettled, boolean isUnsettled) {
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.isExpense = isExpense;
            this.isTrip = isTrip;
            this.isSettled = isSettled;
            this.isUnsettled = isUnsettled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDbAdapter.open();
            // Clearing the list before loading, together with mItemIndex starting at 0, makes each
            // reload replace the rows rather than append to them.
            mMyTripsRecyclerAdapter.clearData();
            mProgressDialog = ProgressDialog.show(MyTripsActivity.this, "", "Loading...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The filter arguments go to the database query; this method only maps the returned
            // rows into Trip objects.
            Cursor myTrips = mDbAdapter.fetchMyTripDetails(fromDate, toDate, isExpense, isTrip, isSettled, isUnsettled);
            if (myTrips != null) {
                if (myTrips.moveToFirst()) {
                    do {
                        Trip trip = new Trip();
                        trip.tripId = myTrips.getLong(myTrips.getColumnIndex("tripId"));
                        trip.tripSettled = myTrips.getInt(myTrips.getColumnIndex("isSettled"));
                        trip.startDateMillis = myTrips.getLong(myTrips.getColumnIndex("startDate"));
                        trip.tripStartDate = mDateFormatter.format(trip.startDateMillis);
                        trip.endDateMillis = myTrips.getLong(myTrips.getColumnIndex("endDate"));
                        // An end date of 0 or less displays as an empty string rather than a
                        // formatted epoch date.
                        if (trip.endDateMillis > 0) {
                            trip.tripEndDate = mDateFormatter.format(trip.endDateMillis);
                        } else {
                            trip.tripEndDate = "";
                        }
                        trip.tripDetails = myTrips.getString(myTrips.getColumnIndex("tripDetails"));
                        trip.typeFlag = myTrips.getString(myTrips.getColumnIndex("typeFlag"));
                        trip.opportunityId = myTrips.getLong(myTrips.getColumnIndex("opportunityId"));
                        // Only entries linked to an opportunity (id above 0) read its name; others
                        // get an empty name.
                        if (trip.opportunityId > 0) {
                            trip.opportunityName = myTrips.getString(myTrips.getColumnIndex("opportunityName"));
                        } else {
                            trip.opportunityName = "";
                        }

                        int sum = 0;

                        // Each entry costs one extra query for its expense amounts, summed as
                        // whole numbers.
                        Cursor expenses = mDbAdapter.fetchMyTripExpenseDetails(trip.tripId);
                        if (expenses != null && expenses.moveToFirst()) {
                            do {
                                try {
                                    // Amounts that do not parse as integers are skipped. Example:
                                    // "100", "abc" and "50" give a sum of 150, and "12.50" adds
                                    // nothing.
                                    sum = sum + Integer.parseInt(expenses.getString(expenses.getColumnIndex("amount")));
                                } catch (NumberFormatException ignored) {
                                }
                            } while (expenses.moveToNext());
                        }
                        if (expenses != null && !expenses.isClosed()) {
                            expenses.close();
                        }

                        // Only a settled flag of exactly 1 counts as settled; any other value adds
                        // to the unsettled total.
                        if (trip.tripSettled == 1) {
                            mSettledTotal += sum;
                        } else {
                            mUnsettledTotal += sum;
                        }

                        trip.tripTotal = String.valueOf(sum);
                        // Publishing each Trip moves the list insert to the UI thread through
                        // onProgressUpdate, so rows appear while loading continues.
                        publishProgress(trip);
                    } while (myTrips.moveToNext());
                }

                if (!myTrips.isClosed()) {
                    myTrips.close();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Trip... trip) {
            super.onProgressUpdate(trip);
            // Rows are inserted at increasing positions, so they keep the cursor's order.
            mMyTripsRecyclerAdapter.addItem(trip[0], mItemIndex);
            mItemIndex++;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the database opened in onPreExecute before updating the views.
            mDbAdapter.close();
            mProgressDialog.dismiss();

            // The adapter's item count after loading decides between the list with totals and the
            // empty-state text.
            if (mMyTripsRecyclerAdapter.getItemCount() > 0) {
                // There are trips
                mNoTripsTextView.setVisibility(View.GONE);
                mTripsRecyclerView.setVisibility(View.VISIBLE);

                String settledAmount = CRMUtility.getDecimalFormattedString(String.valueOf(mSettledTotal));
                String unsettledAmount = CRMUtility.getDecimalFormattedString(String.valueOf(mUnsettledTotal));

                SpannableStringBuilder spannableStrBuilder = new SpannableStringBuilder();

                ForegroundColorSpan settledColorSpan;
                // Footer reads symbol, settled total, " | ", symbol, unsettled total; for example
                // with "$", settled 1200 and unsettled 350 it shows "$" plus the formatted 1200,
                // then " | ", then "$" plus the formatted 350.
                String settledText = mCurrencySymbol + settledAmount + " | ";
                SpannableString settledSpannable = new SpannableString(settledText);
                settledColorSpan = new ForegroundColorSpan(Color.WHITE);
                settledSpannable.setSpan(settledColorSpan, 0, settledText.length(), 0);
                spannableStrBuilder.append(settledSpannable);

                // Add amount to expense view and set color
                ForegroundColorSpan unsettledColorSpan;
                String unsettledText = mCurrencySymbol + unsettledAmount;
                SpannableString unsettledSpannable = new SpannableString(unsettledText);
                // The settled part is drawn white and the unsettled part dark red, each span
                // covering its whole segment.
                unsettledColorSpan = new ForegroundColorSpan(Color.parseColor("#B20000"));
                unsettledSpannable.setSpan(unsettledColorSpan, 0, unsettledText.length(), 0);
                spannableStrBuilder.append(unsettledSpannable);

                mSumView.setText(spannableStrBuilder, TextView.BufferType.SPANNABLE);
                mSumView.setVisibility(View.VISIBLE);
            } else {
                // No Trips
                mNoTripsTextView.setVisibility(View.VISIBLE);
                mTripsRecyclerView.setVisibility(View.GONE);

                // Clear and hide the sum view
                mSumView.setText("");
                // INVISIBLE rather than GONE, so the footer keeps its space in the layout when
                // there are no entries.
                mSumView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
