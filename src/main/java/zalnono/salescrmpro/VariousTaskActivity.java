/*
 * Drives a four-tab screen for logging a sales activity on an opportunity: an entry form, the
 * opportunity's details, its activity history and its trips and expenses. The activity and its
 * static nested fragments share state through static fields such as the selected ids, the company
 * type and the database adapter, which onCreate resets. Picking an opportunity, or launching with
 * an activity id or opportunity id, fills the form and the details tab, then starts
 * HistoryProvider, whose completion starts MyTripsProvider. Saving validates the form and stores
 * the current activity, plus a next activity with an optional reminder unless the stage is closed.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.ActivityType;
import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.CustomAutoCompleteAdapter;
import zalnono.salescrmpro.adapters.CustomAutoCompleteView;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;
import zalnono.salescrmpro.adapters.HistoryModel;
import zalnono.salescrmpro.adapters.HistoryRecyclerAdapter;
import zalnono.salescrmpro.adapters.MyTripsRecyclerAdapter;
import zalnono.salescrmpro.adapters.NumberTextWatcherForThousand;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.ProductAndCategory;
import zalnono.salescrmpro.adapters.ReminderModel;
import zalnono.salescrmpro.adapters.Stage;
import zalnono.salescrmpro.adapters.Trip;
import zalnono.salescrmpro.dialogfragments.AddActivityTypeFragment;
import zalnono.salescrmpro.dialogfragments.AddStageDialogFragment;

/**
 * Implements the page listener to tidy the opportunity field when the first tab comes back, the
 * two dialog listener interfaces so newly added stages and activity types are reloaded into the
 * form's spinners, and the trip list listener so taps on expense rows open the trip editor or the
 * settle, report and delete menu.
 */
public class VariousTaskActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        AddStageDialogFragment.AddStageListener,
        AddActivityTypeFragment.AddActivityTypeListener, MyTripsRecyclerAdapter.TripListListener {

    /**
     * Company type of the selected opportunity. "C" loads contacts and makes a contact person
     * required on save; "I" switches the details tab to the individual card, and any non-"C" type
     * hides the contact rows. onCreate starts it at "C" and every opportunity load overwrites it
     * from the database.
     */
    private static String mCompanyType;
    /**
     * Kept static so fragments and background tasks can switch tabs; index 2 is the History tab
     * and index 0 the form, given the order in setupViewPager.
     */
    private static ViewPager mViewPager;
    /**
     * Ids of the chosen opportunity, its company and the activity being edited. Zero means none: a
     * positive mActivityId puts the screen in edit mode, validation rejects an opportunity id
     * below 1, and contacts are read from the database only when both opportunity and company ids
     * are non-zero.
     */
    private static long mOpportunityId, mCompanyId, mActivityId;
    /**
     * Preferences supply the currency symbol and the trial and in-app expiry values that decide
     * whether the banner ad shows and whether expense actions lead to the subscription screen.
     */
    private static SharedPreferences mSharedPref;
    private static String mDefaultCurrency = "$";
    /**
     * One adapter shared by every fragment and task. Helpers such as getAllLocalStages,
     * getAllLocalActivityTypes, getProducts and getCompanyOrOpportunityContacts do not open it, so
     * their callers bracket them with open() and close(); getLocalOpportunities and
     * getTripExpenses open and close it on their own.
     */
    private static CRMDatabaseAdapter mDbAdapter;
    /**
     * The running activity, used as the Context by static helpers and tasks that build progress
     * dialogs, spinner adapters and inflated rows, and finished by DeletionTask after a delete.
     */
    private static VariousTaskActivity mVariousTaskActivityInstance;
    /**
     * Set from outside this file to ask ExpenseFragment to reload its list on its next resume;
     * onCreate clears it so a new screen starts without a pending reload.
     */
    public static boolean reloadExpenses;

    /**
     * Activity-level formatters for 12-hour times such as 09:00 AM and for dd-MMM-yyyy dates.
     * HistoryProvider and the trip report use these; ActivityFragment and ExpenseFragment each
     * declare their own mDateFormatter, which hides this one inside them.
     */
    private static SimpleDateFormat mTimeFormatter;
    private static SimpleDateFormat mDateFormatter;
    /**
     * Launch flags from the intent. Either one, together with a positive opportunity id, makes the
     * form prefill that opportunity once the spinner lists are loaded, and the pipeline flag also
     * moves the pager to the History tab after history has loaded.
     */
    private static boolean mIsStartedByPipeline, mIsStartedByOpportunity;

    /**
     * Request codes that tell onActivityResult which contact spinner asked to add a contact, so
     * the new contact is selected in that spinner and the other spinner is restored.
     */
    private static final int REQUEST_CODE_NEXT_CONTACT = 200;
    private static final int REQUEST_CODE_CURRENT_CONTACT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_various_task);
        // Cleared so an expense reload requested for an earlier screen does not fire on this one.
        reloadExpenses = false;

        mVariousTaskActivityInstance = this;
        mOpportunityId = 0;
        mCompanyId = 0;
        mActivityId = 0;
        mCompanyType = "C";
        mIsStartedByPipeline = false;
        mIsStartedByOpportunity = false;

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "$" when no symbol is stored; the symbol appears in the value labels of
        // the form.
        mDefaultCurrency = mSharedPref.getString("default_currency_symbol", "$");


        Bundle bundle = getIntent().getExtras();
        // Extras are optional: without them the screen is a blank new-activity form. activity_id
        // selects edit mode, and opportunityID together with a started_by flag preselects an
        // opportunity.
        if (bundle != null) {

            mActivityId = bundle.getLong("activity_id", 0);
            mIsStartedByPipeline = bundle.getBoolean("started_by_pipeline", false);
            mIsStartedByOpportunity = bundle.getBoolean("started_by_opportunity", false);
            mOpportunityId = bundle.getLong("opportunityID", 0);
            if (mActivityId > 0) {
                setTitle("Update Activity");
            }
        }

        mTimeFormatter = new SimpleDateFormat("hh:mm a", CRMConstants.DATE_TIME_LOCALE);
        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created here but opened only around each database use; see the open and close rule on
        // the field.
        mDbAdapter = new CRMDatabaseAdapter(this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // Registered before the adapter is set so selections are reported from the first page on.
        mViewPager.setOnPageChangeListener(this);
        setupViewPager(mViewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // With four tabs this keeps every page created at once, so the static view references
        // ActivityFragment uses in the other fragments, for hiding history or expenses and filling
        // details, point at live views even before those tabs are visited.
        mViewPager.setOffscreenPageLimit(4);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen ads are prepared on each start and shown on each resume through CRMUtility's
        // shared state.
        CRMUtility.initScreenAds(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CRMUtility.interstitial = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the screen without saving anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab order fixes the indexes the rest of the code relies on: 0 Activity, 1 Details, 2
     * History, 3 Expense. Reordering these calls changes what setCurrentItem(2) and
     * setCurrentItem(0) open.
     */
    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new ActivityFragment(), getString(R.string.title_tab_activity));
        adapter.addFragment(new OpportunityDetailsFragment(), getString(R.string.title_tab_details));
        adapter.addFragment(new HistoryFragment(), getString(R.string.title_tab_history));
        adapter.addFragment(new ExpenseFragment(), getString(R.string.title_tab_expense));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        if (position == 0 && ActivityFragment.mOpportunityAutoCompleteView != null && ActivityFragment.mOpportunityAutoCompleteView.getText().toString().equals("*")) {
            ActivityFragment.mOpportunityAutoCompleteView.setText("");
        }

    }

    @Override
    public void onStageResponse(Stage stage) {


        mDbAdapter.open();
        int lastStageRow = mDbAdapter.getTotalStagesCount() + 1;
        ActivityFragment.getAllLocalStages();
        mDbAdapter.close();
        ActivityFragment.populateStages();

        try {
            ActivityFragment.mStageSpinner.setSelection(lastStageRow, true);
        } catch (IndexOutOfBoundsException e) {
        }

    }

    @Override
    public void onActivityTypeResponse(ActivityType activityType, long addedId, boolean currentActivity) {

        mDbAdapter.open();
        ActivityFragment.getAllLocalActivityTypes();
        mDbAdapter.close();
        ActivityFragment.populateActivityTypes();

        if (currentActivity) {
            try {
                ActivityFragment.mActivityTypeSpinner.setSelection(2, true);
            } catch (IndexOutOfBoundsException e) {
            }
            ActivityFragment.makeSelectionOfTypeSpinner(addedId, ActivityFragment.mActivityTypeObjects, ActivityFragment.mNextActivityTypeSpinner); //new value
        } else {
            try {
                ActivityFragment.mNextActivityTypeSpinner.setSelection(2, true);
            } catch (IndexOutOfBoundsException e) {
            }
            ActivityFragment.makeSelectionOfTypeSpinner(addedId, ActivityFragment.mActivityTypeObjects, ActivityFragment.mActivityTypeSpinner); //new value
        }
    }

    @Override
    public void onItemClick(Trip trip) {
        Intent editIntent = new Intent(this, AddEditTripActivity.class);
        editIntent.putExtra("trip_id", trip.tripId);
        editIntent.putExtra("trip_is_settled", trip.tripSettled);
        startActivity(editIntent);
    }

    @Override
    public void onMoreOptionClick(Trip trip, View clickedView) {
        PopupMenu popupMenu = new PopupMenu(this, clickedView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.trip_settle_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new TripSettleMenuItemClickListener(trip));
        if (trip.tripSettled == 0) {
            popupMenu.getMenu().findItem(R.id.action_settle).setVisible(true);
        }
        popupMenu.show();
    }

    /**
     * Tab adapter class
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles live in two parallel lists, so one index holds a page and its tab
         * title; adding through addFragment keeps them aligned.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Activity Fragment
     */
    public static class ActivityFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

        /**
         * The activity form. Its views and lists are static so the activity's dialog callbacks and
         * the other fragments reach them without an instance. Each spinner list starts with two
         * placeholders: position 0 "Select ..." with id -1 and position 1 "Add ..." with id 0, so
         * stored rows begin at position 2 and choosing position 1 starts an add flow instead of
         * picking a value.
         */
        private static LinearLayout mNextActivityLayout, mReminderLayout, mCurrentContactLayout, mNextContactLayout;
        private static Spinner mStageSpinner, mActivityTypeSpinner, mContactSpinner, mNextActivityTypeSpinner, mNextContactSpinner;
        private static Button mCurrentDateButton, mNextDateButton, mNextTimeButton, mEodButton, mReminderButton;
        private static EditText mDescriptionEditText, mNextDescriptionEditText, mEovEditText;
        /**
         * Date calendars for the current activity, the next activity and the reminder; the next
         * activity's time of day sits in its own calendar and is combined with the date only when
         * a reminder is computed.
         */
        private static Calendar mCurrentActivityDateCalendar, mNextActivityDateCalendar, mReminderCalendar;
        private static Calendar mNextActivityTimeCalendar;
        /**
         * Expected closing date, checked in validation against the activity date and against
         * today.
         */
        private static Calendar mEodCalendar;

        /**
         * Names shown in the spinners, kept parallel to the object lists below so one spinner
         * position indexes both; each loader clears and refills both together.
         */
        private static ArrayList<String> mStageNamesList, mActivityTypeNameList, mContactNamesList;
        private static ArrayList<Stage> mStageObjects;
        private static ArrayList<CompanyWithContact> mContactWithCompanyObjects;
        private static ArrayList<ActivityType> mActivityTypeObjects;
        private static CustomAutoCompleteAdapter mCustomAutoCompleteAdapter;
        private static CustomAutoCompleteView mOpportunityAutoCompleteView;
        private static TextView mEOVLabel;
        private static LinearLayout mEODLayout;
        /**
         * Passed as view_identifier so one DatePickerFragment class can serve the activity date,
         * the expected date and the next activity date.
         */
        private static final int TIME_PICKER = 1, CURRENT_DATE_PICKER = 2, NEXT_DATE_PICKER = 3, EOD_PICKER = 4;
        /**
         * Hides the activity's formatter inside this fragment and its nested classes and uses
         * English month names; it is created in onCreateView, so date formatting here needs the
         * view to exist first.
         */
        private static SimpleDateFormat mDateFormatter;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_screen_layout, container, false);

            /*Initializing*/
            mCurrentContactLayout = (LinearLayout) rootView.findViewById(R.id.current_contact_layout);
            mNextContactLayout = (LinearLayout) rootView.findViewById(R.id.next_contact_layout);
            mEODLayout = (LinearLayout) rootView.findViewById(R.id.eod_layout);
            mEOVLabel = (TextView) rootView.findViewById(R.id.eov_label);
            mStageSpinner = (Spinner) rootView.findViewById(R.id.stage_spinner);
            mStageSpinner.setOnItemSelectedListener(this);
            mActivityTypeSpinner = (Spinner) rootView.findViewById(R.id.activity_spinner);
            mActivityTypeSpinner.setOnItemSelectedListener(this);
            mNextActivityTypeSpinner = (Spinner) rootView.findViewById(R.id.next_activity_spinner);
            mNextActivityTypeSpinner.setOnItemSelectedListener(this);
            mContactSpinner = (Spinner) rootView.findViewById(R.id.contact_person_spinner);
            mContactSpinner.setOnItemSelectedListener(this);
            mNextContactSpinner = (Spinner) rootView.findViewById(R.id.next_contact_person_spinner);
            mNextContactSpinner.setOnItemSelectedListener(this);
            mReminderLayout = (LinearLayout) rootView.findViewById(R.id.reminder_layout);
            mNextActivityLayout = (LinearLayout) rootView.findViewById(R.id.next_activity_layout);
            mDescriptionEditText = (EditText) rootView.findViewById(R.id.desc_edittext);
            mNextDescriptionEditText = (EditText) rootView.findViewById(R.id.next_desc_edittext);
            mEovEditText = (EditText) rootView.findViewById(R.id.EOV_edittext);
            mCurrentDateButton = (Button) rootView.findViewById(R.id.button_contact_date);
            mCurrentDateButton.setOnClickListener(ActivityFragment.this);
            mEodButton = (Button) rootView.findViewById(R.id.button_eod);
            mEodButton.setOnClickListener(ActivityFragment.this);
            mNextDateButton = (Button) rootView.findViewById(R.id.button_planned_date);
            mNextDateButton.setOnClickListener(ActivityFragment.this);
            mReminderButton = (Button) rootView.findViewById(R.id.button_remind_me);
            mReminderButton.setOnClickListener(ActivityFragment.this);
            mNextTimeButton = (Button) rootView.findViewById(R.id.button_next_contact_time);
            mNextTimeButton.setOnClickListener(ActivityFragment.this);

            // The label changes later with the selected stage; this text belongs to an open stage.
            mEOVLabel.setText("Expected Value (" + mDefaultCurrency + ")");

            Button saveButton = (Button) rootView.findViewById(R.id.save_button);
            Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // The date calendars get hour of day, minute, second and millisecond zeroed, the
            // same trimming as the "today" calendar in isDataValidationSuccessful, so those
            // comparisons follow one rule. The date pickers later change only day, month and year.
            mCurrentActivityDateCalendar = Calendar.getInstance();
            mCurrentActivityDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCurrentActivityDateCalendar.set(Calendar.MINUTE, 0);
            mCurrentActivityDateCalendar.set(Calendar.SECOND, 0);
            mCurrentActivityDateCalendar.set(Calendar.MILLISECOND, 0);

            mNextActivityDateCalendar = Calendar.getInstance();
            mNextActivityDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mNextActivityDateCalendar.set(Calendar.MINUTE, 0);
            mNextActivityDateCalendar.set(Calendar.SECOND, 0);
            mNextActivityDateCalendar.set(Calendar.MILLISECOND, 0);

            mEodCalendar = Calendar.getInstance();
            mEodCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mEodCalendar.set(Calendar.MINUTE, 0);
            mEodCalendar.set(Calendar.SECOND, 0);
            mEodCalendar.set(Calendar.MILLISECOND, 0);

            // Seconds and milliseconds are cleared but the current hour and minute are kept, so
            // the time picker opens at the present time until a next date resets it to 09:00.
            mNextActivityTimeCalendar = Calendar.getInstance();
            mNextActivityTimeCalendar.set(Calendar.SECOND, 0);
            mNextActivityTimeCalendar.set(Calendar.MILLISECOND, 0);

            // Overwritten by the reminder menu and read by saveActivities only when the reminder
            // button is not showing off.
            mReminderCalendar = Calendar.getInstance();

            mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // Only the activity date starts filled, with today; the expected date, next date and
            // time buttons keep their layout text until picked, and validation treats the text
            // "Select" as unset.
            mCurrentDateButton.setText(mDateFormatter.format(mCurrentActivityDateCalendar.getTime()));

            // Fresh lists per view creation; the static loaders clear and refill these same list
            // objects afterwards.
            mStageNamesList = new ArrayList<>();
            mStageObjects = new ArrayList<>();
            mActivityTypeNameList = new ArrayList<>();
            mActivityTypeObjects = new ArrayList<>();
            mContactNamesList = new ArrayList<>();
            mContactWithCompanyObjects = new ArrayList<>();

            mOpportunityAutoCompleteView = (CustomAutoCompleteView) rootView.findViewById(R.id.opportunity_autocomplete);
            // Each edit rebuilds the suggestion adapter from a database search on the typed text.
            mOpportunityAutoCompleteView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // An emptied field deselects the opportunity: ids drop to 0, the stage returns
                    // to its placeholder, contacts shrink to the two placeholder rows, the value
                    // and date reset, and the other three tabs show their empty state.
                    // getCompanyOrOpportunityContacts with zero ids never reads the database, so
                    // no open() is needed here.
                    if (s.length() == 0) {
                        mOpportunityId = 0;
                        mCompanyId = 0;
                        try {
                            ActivityFragment.mStageSpinner.setSelection(0, true);
                        } catch (IndexOutOfBoundsException e) {
                        }
                        getCompanyOrOpportunityContacts(0, 0, "NA");
                        populateContacts();
                        mEovEditText.setText("0");
                        mEodButton.setText("Select");
                        OpportunityDetailsFragment.hideOpportunityDetailsViews();
                        HistoryFragment.hideHistoryList();
                        ExpenseFragment.hideExpenseList();
                    }

                    // This runs on every change, the reset above included, so the dropdown always
                    // matches the current text and always starts with the "Add Opportunity" row.
                    ArrayList<OpportunityDetails> tempOpportunities = getLocalOpportunities(s.toString());
                    mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(getActivity(), tempOpportunities);
                    mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Starts with an empty adapter; the touch listener and text watcher replace it with
            // database results.
            ArrayList<OpportunityDetails> tempOpportunities = new ArrayList<>();
            mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(getActivity(), tempOpportunities);
            mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
            // A chosen suggestion carries its OpportunityDetails as the tag of its main_label
            // view.
            mOpportunityAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    View tagView = view.findViewById(R.id.main_label);
                    OpportunityDetails opportunityDetails = (OpportunityDetails) tagView.getTag();
                    CRMUtility.hideKeyboard(getActivity(), mOpportunityAutoCompleteView);
                    // The leading "Add Opportunity" row is built without an id, so an id of 0
                    // means create one: the field is cleared and the add screen opens with
                    // started_by_task.
                    if (opportunityDetails.opportunityId == 0) {
                        mOpportunityAutoCompleteView.setText("");
                        Intent addOpportunityIntent = new Intent(getActivity(), AddOpportunityActivity.class);
                        addOpportunityIntent.putExtra("started_by_task", true);
                        startActivity(addOpportunityIntent);
                    } else {
                        // Loads the chosen opportunity into the shared state and the form, fills
                        // contacts and products with the adapter open, then hands everything to
                        // the Details tab and starts the history load, which goes on to load
                        // expenses.
                        mOpportunityId = opportunityDetails.opportunityId;
                        mCompanyId = opportunityDetails.companyId;
                        mCompanyType = opportunityDetails.companyType;
                        mOpportunityAutoCompleteView.setText(opportunityDetails.opportunityName + " (" + opportunityDetails.companyName + ")");

                        mOpportunityAutoCompleteView.setSelection(mOpportunityAutoCompleteView.getText().length());
                        makeSelectionOfStageSpinner(opportunityDetails.stageId, mStageObjects);
                        mEovEditText.setText(opportunityDetails.eov);
                        mEodCalendar.setTimeInMillis(opportunityDetails.eod);
                        mEodButton.setText(mDateFormatter.format(mEodCalendar.getTime()));

                        mDbAdapter.open();
                        getCompanyOrOpportunityContacts(mCompanyId, mOpportunityId, mCompanyType);
                        opportunityDetails.setProductList(getProducts(mOpportunityId));
                        mDbAdapter.close();
                        populateContacts();

                        // More than two names means at least one real contact follows the
                        // placeholders, so both contact spinners start on position 2, the first
                        // contact loaded.
                        if (mContactNamesList.size() > 2) {
                            try {
                                ActivityFragment.mContactSpinner.setSelection(2, true); //Contact Person
                                ActivityFragment.mNextContactSpinner.setSelection(2, true); //Contact Person
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }

                        // Creation timestamps become display strings here because the Details tab
                        // shows only the string fields.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
                        opportunityDetails.companyCreatedOnString = formatter.format(opportunityDetails.companyCreatedOn);
                        opportunityDetails.createdOnString = formatter.format(opportunityDetails.createdOn);

                        OpportunityDetailsFragment.setCompanyAndOpportunityDetails(mContactWithCompanyObjects,opportunityDetails);
                        new HistoryFragment.HistoryProvider().execute();
                    }

                }
            });

            // Touching the field lists every opportunity through an empty search and opens the
            // dropdown; returning false lets the touch continue to the view's own handling, so
            // focus and cursor placement still work.
            mOpportunityAutoCompleteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    ArrayList<OpportunityDetails> tempOpportunities = getLocalOpportunities("");
                    mCustomAutoCompleteAdapter = new CustomAutoCompleteAdapter(getActivity(), tempOpportunities);
                    mOpportunityAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
                    mOpportunityAutoCompleteView.showDropDown();
                    return false;
                }
            });
            // Formats the expected value with thousands separators while typing; saving and
            // validation strip them again with trimCommaOfString.
            mEovEditText.addTextChangedListener(new NumberTextWatcherForThousand(mEovEditText));

            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            // The banner is made visible only when the trial is no longer valid and no in-app
            // expiry date is stored (0); in every other case this listener leaves its visibility
            // as it was.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (!mSharedPref.getBoolean("is_trial_valid", true)) {
                        if (mSharedPref.getLong("in_app_expiry_date", 0) == 0) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Loads stages, activity types and placeholder contacts in the background; edit and
            // prefill work starts from its onPostExecute, once those lists exist.
            new PopulateMastersProvider().execute();
            return rootView;
        }

        /**
         * Fills the form from the stored activity in edit mode. Stage and type selection look ids
         * up in mStageObjects and mActivityTypeObjects, so those lists must already be loaded,
         * which is why PopulateMastersProvider.onPostExecute calls it. Contact selection, products
         * and history follow once the company id is known.
         */
        private void populateDataToEdit() {
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getActivityDetailsForEdit(mActivityId);
            long selectedContactId = 0;
            OpportunityDetails details = new OpportunityDetails();
            boolean isClosedStage = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String opportunityName = cursor.getString(cursor.getColumnIndex("opportunityName"));
                    String companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                    mCompanyType = cursor.getString(cursor.getColumnIndex("companyType"));
                    details.opportunityName = opportunityName;
                    details.companyName = companyName;
                    // Company rows carry address, city and country; any other type is read as an
                    // individual with designation, phone and email.
                    if (mCompanyType.equals("C")) {

                        details.companyAddress = cursor.getString(cursor.getColumnIndex("address"));
                        details.companyCity = cursor.getString(cursor.getColumnIndex("cityName"));
                        details.companyCountry = cursor.getString(cursor.getColumnIndex("countryName"));
                    } else {
                        details.designation = cursor.getString(cursor.getColumnIndex("designation"));
                        details.phone = cursor.getString(cursor.getColumnIndex("phone"));
                        details.email = cursor.getString(cursor.getColumnIndex("email"));
                    }
                    details.source = cursor.getString(cursor.getColumnIndex("sourceName"));

                    mOpportunityId = cursor.getLong(cursor.getColumnIndex("opportunityId"));
                    mCompanyId = cursor.getLong(cursor.getColumnIndex("companyId"));

                    long stageId = cursor.getLong(cursor.getColumnIndex("stageId"));
                    int isArchieve = cursor.getInt(cursor.getColumnIndex("archiveStatus"));
                    int isWon = cursor.getInt(cursor.getColumnIndex("wonStatus"));
                    // A won or archived stage, either flag above 0, marks the opportunity as
                    // closed, and the pager then opens on History instead of the form.
                    if (isWon > 0 || isArchieve > 0) {
                        isClosedStage = true;
                    } else {
                        isClosedStage = false;
                    }
                    selectedContactId = cursor.getLong(cursor.getColumnIndex("contactId"));
                    long activityTypeId = cursor.getLong(cursor.getColumnIndex("activityTypeId"));
                    long currentActivityDate = cursor.getLong(cursor.getColumnIndex("currentActivityDate"));

                    long opportunityCreatedDate = cursor.getLong(cursor.getColumnIndex("oppoCreatedOn"));
                    long companyCreatedDate = cursor.getLong(cursor.getColumnIndex("compCreatedOn"));
                    long eodDate = cursor.getLong(cursor.getColumnIndex("EOD"));
                    String eov = cursor.getString(cursor.getColumnIndex("EOV"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));

                    mOpportunityAutoCompleteView.setText(opportunityName + " (" + companyName + ")");
                    mOpportunityAutoCompleteView.setSelection(mOpportunityAutoCompleteView.getText().length());
                    // The opportunity of an existing activity cannot be changed while editing.
                    mOpportunityAutoCompleteView.setEnabled(false);
                    makeSelectionOfStageSpinner(stageId, mStageObjects);

                    mCurrentActivityDateCalendar.setTimeInMillis(currentActivityDate);
                    mCurrentDateButton.setText(mDateFormatter.format(mCurrentActivityDateCalendar.getTime()));

                    // Both type spinners start on the stored type; the next-activity date, time
                    // and description are left at their defaults.
                    makeSelectionOfTypeSpinner(activityTypeId, mActivityTypeObjects, mActivityTypeSpinner);
                    makeSelectionOfTypeSpinner(activityTypeId, mActivityTypeObjects, mNextActivityTypeSpinner);

                    mDescriptionEditText.setText(description);
                    mEovEditText.setText(eov);
                    mEodCalendar.setTimeInMillis(eodDate);
                    mEodButton.setText(mDateFormatter.format(mEodCalendar.getTime()));

                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
                    details.companyCreatedOnString = formatter.format(companyCreatedDate);
                    details.createdOnString = formatter.format(opportunityCreatedDate);
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            mDbAdapter.close();

            // Contacts are read after the first cursor is closed and the adapter reopened; the
            // single stored contact id is then selected in both contact spinners.
            if (mCompanyId > 0) {
                mDbAdapter.open();
                getCompanyOrOpportunityContacts(mCompanyId, mOpportunityId, mCompanyType);
                populateContacts();
                makeSelectionOfContactSpinner(selectedContactId, mContactWithCompanyObjects, mContactSpinner);
                makeSelectionOfContactSpinner(selectedContactId, mContactWithCompanyObjects, mNextContactSpinner);
                details.setProductList(getProducts(mOpportunityId));
                mDbAdapter.close();
                OpportunityDetailsFragment.setCompanyAndOpportunityDetails(mContactWithCompanyObjects,details);
                new HistoryFragment.HistoryProvider().execute();
            }

            // Index 2 is the History tab.
            if (isClosedStage) {
                mViewPager.setCurrentItem(2);
            }

        }

        /**
         * Prefills the form from the opportunity id passed by the launching screen, like
         * populateDataToEdit but without activity fields: the opportunity field stays editable and
         * the contact spinners stay on their placeholder.
         */
        private void populateDataOfOpportunity() {
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getOpportunityDetails(mOpportunityId);
            OpportunityDetails details = new OpportunityDetails();
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String opportunityName = cursor.getString(cursor.getColumnIndex("opportunityName"));
                    String companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                    details.opportunityName = opportunityName;
                    details.companyName = companyName;
                    mCompanyType = cursor.getString(cursor.getColumnIndex("companyType"));
                    if (mCompanyType.equals("C")) {
                        details.companyAddress = cursor.getString(cursor.getColumnIndex("address"));
                        details.companyCity = cursor.getString(cursor.getColumnIndex("cityName"));
                        details.companyCountry = cursor.getString(cursor.getColumnIndex("countryName"));
                    } else {
                        details.designation = cursor.getString(cursor.getColumnIndex("designation"));
                        details.phone = cursor.getString(cursor.getColumnIndex("phone"));
                        details.email = cursor.getString(cursor.getColumnIndex("email"));
                    }
                    details.source = cursor.getString(cursor.getColumnIndex("sourceName"));

                    mOpportunityId = cursor.getLong(cursor.getColumnIndex("opportunityId"));
                    mCompanyId = cursor.getLong(cursor.getColumnIndex("companyId"));

                    long stageId = cursor.getLong(cursor.getColumnIndex("stageId"));
                    cursor.getInt(cursor.getColumnIndex("archiveStatus"));
                    cursor.getInt(cursor.getColumnIndex("wonStatus"));

                    long opportunityCreatedDate = cursor.getLong(cursor.getColumnIndex("oppoCreatedOn"));
                    long companyCreatedDate = cursor.getLong(cursor.getColumnIndex("compCreatedOn"));
                    long eodDate = cursor.getLong(cursor.getColumnIndex("EOD"));
                    String eov = cursor.getString(cursor.getColumnIndex("EOV"));


                    mOpportunityAutoCompleteView.setText(opportunityName + " (" + companyName + ")");
                    mOpportunityAutoCompleteView.setSelection(mOpportunityAutoCompleteView.getText().length());
                    makeSelectionOfStageSpinner(stageId, mStageObjects);

                    mEovEditText.setText(eov);
                    mEodCalendar.setTimeInMillis(eodDate);
                    mEodButton.setText(mDateFormatter.format(mEodCalendar.getTime()));

                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
                    details.companyCreatedOnString = formatter.format(companyCreatedDate);
                    details.createdOnString = formatter.format(opportunityCreatedDate);
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            mDbAdapter.close();

            // Same follow-up as in edit mode: contacts and products with the adapter open, then
            // the Details tab and the history load.
            if (mCompanyId > 0) {
                mDbAdapter.open();
                getCompanyOrOpportunityContacts(mCompanyId, mOpportunityId, mCompanyType);
                populateContacts();
                details.setProductList(getProducts(mOpportunityId));
                mDbAdapter.close();
                OpportunityDetailsFragment.setCompanyAndOpportunityDetails(mContactWithCompanyObjects,details);
                new HistoryFragment.HistoryProvider().execute();
            }

        }

        /**
         * Opens the dropdown and writes "*" so the text watcher reloads suggestions;
         * onPageSelected clears the marker when the first tab is selected again.
         */
        public static void forceToSelectOpportunity() {
            mOpportunityAutoCompleteView.showDropDown();
            mOpportunityAutoCompleteView.setText("*");
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            switch (parent.getId()) {

                case R.id.stage_spinner:
                    Stage stage = mStageObjects.get(position);
                    // Only stored stages, position 2 and up, can hide the next-activity section. A
                    // won or archived stage hides it, which switches validation to its shorter
                    // rule set; saveActivities skips the next activity for the same flags.
                    if (position > 1) {
                        if (stage.isWon > 0 || stage.isArchieve > 0) {
                            mNextActivityLayout.setVisibility(View.GONE);
                        } else {
                            mNextActivityLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mNextActivityLayout.setVisibility(View.VISIBLE);
                        // Resetting to 0 first keeps the spinner off "Add New Stage" if the dialog
                        // is dismissed; onStageResponse selects the new stage when one is added.
                        if (position == 1) {
                            try {
                                ActivityFragment.mStageSpinner.setSelection(0, true);
                            } catch (IndexOutOfBoundsException e) {
                            }
                            AddStageDialogFragment dialogFragment = new AddStageDialogFragment();
                            dialogFragment.show(getFragmentManager(), "stage_dialog");
                        }
                    }
                    // isWon 1 shows "Actual Value" and hides the expected date; 2 shows "Value"
                    // and hides it; any other value, the placeholders included, shows "Expected
                    // Value" and the date row.
                    if (stage.isWon == 1) {
                        mEOVLabel.setText("Actual Value (" + mDefaultCurrency + ")");
                        mEODLayout.setVisibility(View.GONE);
                    } else if (stage.isWon == 2) {
                        mEOVLabel.setText("Value (" + mDefaultCurrency + ")");
                        mEODLayout.setVisibility(View.GONE);
                    } else {
                        mEOVLabel.setText("Expected Value (" + mDefaultCurrency + ")");
                        mEODLayout.setVisibility(View.VISIBLE);
                    }

                    break;

                case R.id.activity_spinner:
                    // The dialog receives the type id selected in the other spinner and
                    // activity_flag true, marking the current spinner as the one that asked for a
                    // new type.
                    if (position == 1) {
                        try {
                            ActivityFragment.mActivityTypeSpinner.setSelection(0, true);
                        } catch (IndexOutOfBoundsException e) {
                        }
                        ActivityType activityType = mActivityTypeObjects.get(mNextActivityTypeSpinner.getSelectedItemPosition());
                        AddActivityTypeFragment dialogFragment = new AddActivityTypeFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("activityTypeID", activityType.id);
                        bundle.putBoolean("activity_flag", true);
                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(getFragmentManager(), "type_dialog");
                    }
                    break;

                case R.id.next_activity_spinner:
                    // Mirror of the current type case with activity_flag false; here the current
                    // spinner's selected type id is sent.
                    if (position == 1) {
                        try {
                            ActivityFragment.mNextActivityTypeSpinner.setSelection(0, true);
                        } catch (IndexOutOfBoundsException e) {
                        }
                        ActivityType activityType = mActivityTypeObjects.get(mActivityTypeSpinner.getSelectedItemPosition());
                        AddActivityTypeFragment dialogFragment = new AddActivityTypeFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("activityTypeID", activityType.id);
                        bundle.putBoolean("activity_flag", false);
                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(getFragmentManager(), "next_type_dialog");
                    }
                    break;


                case R.id.contact_person_spinner:
                    // Adding a contact needs both a company and an opportunity. The add screen
                    // gets the opportunity field text as company name, both ids, and the contact
                    // id selected in the other spinner under contact_position, for restoring that
                    // spinner after the contact list is rebuilt.
                    if (position == 1) {
                        if (mCompanyId > 0 && mOpportunityId > 0) {
                            try {
                                ActivityFragment.mContactSpinner.setSelection(0, true);
                            } catch (IndexOutOfBoundsException e) {
                            }
                            CompanyWithContact companyWithContact = mContactWithCompanyObjects.get(mNextContactSpinner.getSelectedItemPosition());
                            Intent addContactIntent = new Intent(getActivity(), AddContactPersonActivity.class);
                            addContactIntent.putExtra("company_name", mOpportunityAutoCompleteView.getText().toString());
                            addContactIntent.putExtra("companyID", mCompanyId);
                            addContactIntent.putExtra("opportunityID", mOpportunityId);
                            addContactIntent.putExtra("contact_position", companyWithContact.contactId);
                            startActivityForResult(addContactIntent, REQUEST_CODE_CURRENT_CONTACT);
                        } else {
                            try {
                                ActivityFragment.mContactSpinner.setSelection(0, true);
                            } catch (IndexOutOfBoundsException e) {
                            }
                            Toast.makeText(getActivity(), "Select Opportunity!", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next_contact_person_spinner:
                    // Mirror of the current contact case, using REQUEST_CODE_NEXT_CONTACT and the
                    // current spinner's contact id.
                    if (position == 1) {
                        if (mCompanyId > 0 && mOpportunityId > 0) {
                            try {
                                ActivityFragment.mNextContactSpinner.setSelection(0, true);
                            } catch (IndexOutOfBoundsException e) {
                            }
                            CompanyWithContact companyWithContact = mContactWithCompanyObjects.get(mContactSpinner.getSelectedItemPosition());
                            Intent addContactIntent = new Intent(getActivity(), AddContactPersonActivity.class);
                            addContactIntent.putExtra("company_name", mOpportunityAutoCompleteView.getText().toString());
                            addContactIntent.putExtra("companyID", mCompanyId);
                            addContactIntent.putExtra("opportunityID", mOpportunityId);
                            addContactIntent.putExtra("contact_position", companyWithContact.contactId);
                            startActivityForResult(addContactIntent, REQUEST_CODE_NEXT_CONTACT);
                        } else {
                            try {
                                ActivityFragment.mNextContactSpinner.setSelection(0, true);
                            } catch (IndexOutOfBoundsException e) {
                            }
                            Toast.makeText(getActivity(), "Select Opportunity!", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {

                    case REQUEST_CODE_CURRENT_CONTACT:

                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            mDbAdapter.open();
                            getCompanyOrOpportunityContacts(mCompanyId, mOpportunityId, mCompanyType);
                            mDbAdapter.close();
                            populateContacts();

                            long otherContactId = bundle.getLong("contact_position");
                            // A count above 2 means at least one real contact follows the two
                            // placeholders, so there is a last row worth selecting.
                            if (ActivityFragment.mContactSpinner.getCount() > 2) {
                                try {
                                    ActivityFragment.mContactSpinner.setSelection(ActivityFragment.mContactSpinner.getCount() - 1, true); // select last item
                                } catch (IndexOutOfBoundsException e) {
                                }
                            }
                            // restore the other spinner's previous selection
                            makeSelectionOfContactSpinner(otherContactId, mContactWithCompanyObjects, ActivityFragment.mNextContactSpinner);
                        }
                        break;

                    case REQUEST_CODE_NEXT_CONTACT:
                        Bundle nextContactBundle = data.getExtras();
                        if (nextContactBundle != null) {
                            mDbAdapter.open();
                            getCompanyOrOpportunityContacts(mCompanyId, mOpportunityId, mCompanyType);
                            mDbAdapter.close();
                            populateContacts();

                            long otherContactId = nextContactBundle.getLong("contact_position");
                            if (ActivityFragment.mNextContactSpinner.getCount() > 2) {
                                try {
                                    ActivityFragment.mNextContactSpinner.setSelection(ActivityFragment.mNextContactSpinner.getCount() - 1, true); // select last item
                                } catch (IndexOutOfBoundsException e) {
                                }
                            }
                            // restore the other spinner's previous selection
                            makeSelectionOfContactSpinner(otherContactId, mContactWithCompanyObjects, ActivityFragment.mContactSpinner);
                        }
                        break;

                }
            }

        }

        /**
         * Linear search for the first stage with the given id; no match leaves the spinner where
         * it was. With stage ids -1, 0, 7 and 9, id 9 selects position 3.
         */
        private void makeSelectionOfStageSpinner(long stageId, ArrayList<Stage> tempStages) {

            int position;
            for (position = 0; position < tempStages.size(); position++) {
                if (tempStages.get(position).stageId == stageId) {
                    try {
                        ActivityFragment.mStageSpinner.setSelection(position);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    break;
                }
            }
        }

        /**
         * Same search over activity types, applied to whichever spinner is passed, so one list can
         * drive both type spinners.
         */
        public static void makeSelectionOfTypeSpinner(long typeId, ArrayList<ActivityType> tempActivityTypes, Spinner targetSpinner) {
            int position;
            for (position = 0; position < tempActivityTypes.size(); position++) {
                if (tempActivityTypes.get(position).id == typeId) {
                    try {
                        targetSpinner.setSelection(position);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    break;
                }
            }
        }

        /**
         * Same search over contacts; an id of -1 or 0 would land on a placeholder row.
         */
        public static void makeSelectionOfContactSpinner(long contactId, ArrayList<CompanyWithContact> tempContacts, Spinner targetSpinner) {
            int position;
            for (position = 0; position < tempContacts.size(); position++) {
                if (tempContacts.get(position).contactId == contactId) {
                    try {
                        targetSpinner.setSelection(position);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    break;
                }
            }
        }


        /**
         * Writes the form to the database and returns the id of the last row written, or 0 on
         * failure. It reads spinner positions straight into the lists, so it runs only after
         * isDataValidationSuccessful returned an empty message. An existing activity is updated, a
         * new one added with flag "C"; the opportunity's stage, value and date are updated; unless
         * the stage is won or archived, a next activity flagged "N" and an optional reminder
         * follow.
         */
        public static long saveActivities() {
            long addedId = 0;
            ActivityModel activity = new ActivityModel();
            activity.opportunityId = mOpportunityId;
            activity.companyId = mCompanyId;

            // Spinner positions index the object lists directly because names and objects are
            // built in step.
            Stage stage = mStageObjects.get(mStageSpinner.getSelectedItemPosition());
            activity.stageId = stage.stageId;
            if (stage.isArchieve > 0 || stage.isWon > 0) {
                activity.stageWonOrArchive = true;
            }
            // Commas from the thousands formatter are stripped before the value is stored.
            activity.EOV = NumberTextWatcherForThousand.trimCommaOfString(mEovEditText.getText().toString().trim());
            activity.EOD = mEodCalendar.getTimeInMillis();
            activity.activityTypeId = mActivityTypeObjects.get(mActivityTypeSpinner.getSelectedItemPosition()).id;
            activity.contactId = mContactWithCompanyObjects.get(mContactSpinner.getSelectedItemPosition()).contactId;
            activity.description = mDescriptionEditText.getText().toString().trim();
            activity.currentActivityDate = mCurrentActivityDateCalendar.getTimeInMillis();
            // The current activity is stored date-only with a time of 0; HistoryProvider shows a
            // time of 0 as a date without a time.
            activity.currentActivityTime = 0;

            /* To save NEXT ACTIVITY as new activity if activity is not lost or won*/
            if (!activity.stageWonOrArchive) {
                // The next-activity values are set on the current activity's model and copied into
                // the separate next record below.
                activity.nextActivityTypeId = mActivityTypeObjects.get(mNextActivityTypeSpinner.getSelectedItemPosition()).id;
                activity.nextContactId = mContactWithCompanyObjects.get(mNextContactSpinner.getSelectedItemPosition()).contactId;
                activity.nextDescription = mNextDescriptionEditText.getText().toString().trim();
                activity.nextActivityDate = mNextActivityDateCalendar.getTimeInMillis();
                activity.nextActivityTime = mNextActivityTimeCalendar.getTimeInMillis();
            }else{
                // Closed stages carry no next activity: type, contact, date and time are 0 and the
                // description empty.
                activity.nextActivityTypeId                   = 0;
                activity.nextContactId                        = 0;
                activity.nextDescription                      = "";
                activity.nextActivityDate                     = 0;
                activity.nextActivityTime                     = 0;
            }

            // Creation time is now with seconds and milliseconds cleared; the next activity reuses
            // this same value.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            activity.createdDate = calendar.getTimeInMillis();

            mDbAdapter.open();

            // Edit mode updates the row, and its calendar sync entry only when the update reports
            // a positive result; a new activity always gets a sync entry for the id addActivity
            // returns.
            if (mActivityId > 0) {
                activity.activityId = mActivityId;
                addedId = mDbAdapter.updateActivity(activity);
                if (addedId > 0) {
                    mDbAdapter.updateCalendarSync(addedId);
                }
            } else {
                activity.activityFlag = "C"; // C = Current Activity
                addedId = mDbAdapter.addActivity(activity);
                mDbAdapter.addCalendarSync(addedId);
            }

            /*Updating Opportunity Stage, EOV & EOD */
            mDbAdapter.updateOpportunity_Stage_EOV_EOD(activity.opportunityId, activity.stageId, activity.EOV, activity.EOD);

            // The next activity is written only if the current one succeeded. It becomes its own
            // record whose current date and time are the planned next date and time, with empty
            // next fields of its own; from here on addedId holds this new row's id.
            if (addedId > 0 && !activity.stageWonOrArchive) { // To save NEXT ACTIVITY as new activity if not won or lost

                ActivityModel nextActivity = new ActivityModel();
                nextActivity.opportunityId = mOpportunityId;
                nextActivity.companyId = mCompanyId;
                nextActivity.stageId = activity.stageId;
                nextActivity.EOV = NumberTextWatcherForThousand.trimCommaOfString(mEovEditText.getText().toString().trim());
                nextActivity.EOD = mEodCalendar.getTimeInMillis();
                nextActivity.activityTypeId = activity.nextActivityTypeId;
                nextActivity.contactId = activity.nextContactId;
                nextActivity.description = activity.nextDescription;
                nextActivity.currentActivityDate = activity.nextActivityDate;
                nextActivity.currentActivityTime = activity.nextActivityTime;

                nextActivity.nextActivityTypeId = 0;
                nextActivity.nextContactId = 0;
                nextActivity.nextDescription = "";
                nextActivity.nextActivityDate = 0;
                nextActivity.nextActivityTime = 0;

                nextActivity.createdDate = activity.createdDate;

                nextActivity.activityFlag = "N"; // N = Next Activity
                addedId = mDbAdapter.addActivity(nextActivity);
                mDbAdapter.addCalendarSync(addedId);

                if (addedId > 0) {
                    // A reminder is stored only when the button text is not "off" ignoring case;
                    // its time comes from mReminderCalendar as set by the reminder menu, and it is
                    // scheduled with CRMUtility only after the database row is added.
                    if (!mReminderButton.getText().toString().equalsIgnoreCase("off")) {
                        ReminderModel reminderModel = new ReminderModel();
                        reminderModel.reminderDateTime = mReminderCalendar.getTimeInMillis();
                        reminderModel.activityId = addedId;
                        // The reminder code is the current thread's CPU time in milliseconds,
                        // narrowed to int.
                        reminderModel.reminderCode = (int) SystemClock.currentThreadTimeMillis();
                        long id = mDbAdapter.addLocalReminder(reminderModel);
                        if (id > 0) {
                            CRMUtility.setLocalReminder(mVariousTaskActivityInstance, reminderModel);
                        }
                    }
                }
            }

            mDbAdapter.close();
            // Zero here makes the save button show the failure toast and keep the screen open.
            return addedId;
        }

        /**
         * Returns an empty string when the form may be saved, otherwise the first failing message.
         * Checks run in a fixed order, so earlier problems hide later ones. The full list applies
         * while the next-activity section is visible; when a won or archived stage hides it, the
         * same checks run without those for next date, time, type and contact.
         */
        public static String isDataValidationSuccessful() {
            // Today at midnight, trimmed like the form's date calendars so a same-day expected
            // date passes.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int eovValue;
            // Text that does not parse as an int, such as "12.5" or "3000000000", becomes -1 and
            // is reported as an invalid value; an empty field is caught first by its own check.
            try {
                eovValue = Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(mEovEditText.getText().toString().trim()));
            } catch (NumberFormatException e) {
                eovValue = -1;
            }

            if (mNextActivityLayout.getVisibility() == View.VISIBLE) {

                if (mOpportunityId < 1) {
                    return "Select/add opportunity!";
                } else if (mStageSpinner.getSelectedItemPosition() == 0) {
                    return "Select stage!";
                } else if (mCurrentDateButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select activity date!";
                } else if (mActivityTypeSpinner.getSelectedItemPosition() == 0) {
                    return "Select activity type!";
                } else if (mCompanyType.equals("C") && mContactSpinner.getSelectedItemPosition() == 0) {
                    return "Select/add contact person!";
                } else if (mEovEditText.getText().toString().trim().length() == 0) {
                    return "Enter expected value!";
                } else if (eovValue < 0) {
                    return "Enter valid expected value!";
                } else if (mEodButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select expected date!";
                } else if (mEodCalendar.getTimeInMillis() < mCurrentActivityDateCalendar.getTimeInMillis()) {
                    return "Expected date should not be less than activity date!";
                } else if (mEodCalendar.getTimeInMillis() < calendar.getTimeInMillis()) {
                    return "Expected date should not be less than today!";
                } else if (mNextDateButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select next activity date!";
                } else if (mNextTimeButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select next activity time!";
                } else if (mNextActivityDateCalendar.getTimeInMillis() < mCurrentActivityDateCalendar.getTimeInMillis()) {
                    return "Next activity date should not be less than current activity date!";
                } else if (mNextActivityTypeSpinner.getSelectedItemPosition() == 0) {
                    return "Select next activity type!";
                } else if (mCompanyType.equals("C") && mNextContactSpinner.getSelectedItemPosition() == 0) {
                    return "Select/add next contact person!";
                } else {
                    return "";
                }

            } else {
                if (mOpportunityId < 1) {
                    return "Select/add opportunity!";
                } else if (mStageSpinner.getSelectedItemPosition() == 0) {
                    return "Select stage!";
                } else if (mCurrentDateButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select activity date!";
                } else if (mActivityTypeSpinner.getSelectedItemPosition() == 0) {
                    return "Select activity type!";
                } else if (mCompanyType.equals("C") && mContactSpinner.getSelectedItemPosition() == 0) {
                    return "Select/add contact person!";
                } else if (mEovEditText.getText().toString().trim().length() == 0) {
                    return "Enter expected value!";
                } else if (eovValue < 0) {
                    return "Enter valid expected value!";
                } else if (mEodButton.getText().toString().equalsIgnoreCase("Select")) {
                    return "Select expected date!";
                } else if (mEodCalendar.getTimeInMillis() < mCurrentActivityDateCalendar.getTimeInMillis()) {
                    return "Expected date should not be less than activity date!";
                } else if (mEodCalendar.getTimeInMillis() < calendar.getTimeInMillis()) {
                    return "Expected date should not be less than today!";
                } else {
                    return "";
                }
            }
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.button_contact_date:
                    DatePickerFragment currentDatePickerFragment = new DatePickerFragment();
                    Bundle currentDateBundle = new Bundle();
                    currentDateBundle.putInt("view_identifier", CURRENT_DATE_PICKER);
                    currentDatePickerFragment.setArguments(currentDateBundle);
                    currentDatePickerFragment.show(getFragmentManager(), "date_picker");
                    break;

                case R.id.button_planned_date:
                    showNextDatePopupMenu(mNextDateButton);
                    break;

                case R.id.button_next_contact_time:
                    // The time can only be chosen after a next date exists, because picking a date
                    // resets the time to 09:00 and the reminder to off.
                    if (!mNextDateButton.getText().toString().equalsIgnoreCase("Select")) {
                        TimePickerFragment timePickerFragment = new TimePickerFragment();
                        timePickerFragment.show(getFragmentManager(), "time_picker");
                    } else {
                        Toast.makeText(getActivity(), "Select next activity date!", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case R.id.button_eod:
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("view_identifier", EOD_PICKER);
                    datePickerFragment.setArguments(bundle);
                    datePickerFragment.show(getFragmentManager(), "date_picker");
                    break;

                case R.id.button_remind_me:
                    showReminderPopupMenu(mReminderButton);
                    break;

                case R.id.save_button:
                    // Validation runs first; on success the main list is flagged for reload and
                    // the screen closes, otherwise the message appears in ValidationAlertDialog.
                    String valMsg = isDataValidationSuccessful();
                    if (valMsg.length() == 0) {
                        if (saveActivities() > 0) {
                            MainActivity.mReloadActivities = true;
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), "Failed(0), try again!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ValidationAlertDialog alertDialog = new ValidationAlertDialog();
                        Bundle msgBundle = new Bundle();
                        msgBundle.putString("msg", valMsg);
                        alertDialog.setArguments(msgBundle);
                        alertDialog.show(getActivity().getSupportFragmentManager(), "val_alert");
                    }
                    break;

                case R.id.cancel_button:
                    getActivity().finish();
                    break;
            }
        }

        /**
         * Quick choices for the next date come from the next_activity_date_options menu and are
         * handled by NextDateOptionMenuItemClickListener.
         */
        private void showNextDatePopupMenu(View clickedView) {
            PopupMenu popupMenu = new PopupMenu(getContext(), clickedView);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.next_activity_date_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new NextDateOptionMenuItemClickListener());
            popupMenu.show();
        }

        /**
         * Off is shown by the label_off text, black text and the add-alarm icon; saveActivities
         * reads only the text when deciding whether to schedule a reminder.
         */
        private void turnOffReminder() {
            mReminderButton.setText(getResources().getString(R.string.label_off));
            mReminderButton.setTextColor(Color.parseColor("#000000"));
            mReminderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm_add, 0, 0, 0);
        }

        /**
         * Shows the chosen option's title in blue with the reminder-on icon; any text other than
         * "off" makes saveActivities store and schedule a reminder.
         */
        private void turnOnReminder(String reminderText) {
            mReminderButton.setText(reminderText);
            mReminderButton.setTextColor(Color.parseColor("#04A2E1"));
            mReminderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reminder_on, 0, 0, 0);
        }

        private void showReminderPopupMenu(View clickedView) {
            PopupMenu popupMenu = new PopupMenu(getContext(), clickedView);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.reminder_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new ReminderOptionMenuItemClickListener());
            popupMenu.show();
        }

        /**
         * A reminder is accepted only if it is strictly later than the current minute; otherwise
         * the user is told and it is switched off. Example: next activity at 09:00 and the time
         * now 08:50, the 15-minute option gives 08:45, which is already past and rejected; at
         * 08:40 it would pass.
         */
        private void compareToCurrentTime(String reminderText) {
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);
            if (mReminderCalendar.getTimeInMillis() > currentCalendar.getTimeInMillis()) {
                turnOnReminder(reminderText);
            } else {
                Toast.makeText(getActivity(), "Reminder can not set into the past!", Toast.LENGTH_LONG).show();
                turnOffReminder();
            }
        }

        /**
         * Picks the next activity's time of day, opening at the hour and minute already held in
         * mNextActivityTimeCalendar.
         */
        public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                int hour = mNextActivityTimeCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = mNextActivityTimeCalendar.get(Calendar.MINUTE);
                // The false flag selects a 12-hour clock, matching the hh:mm a text on the button.
                return new TimePickerDialog(getActivity(), this, hour, minute, false);
            }

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change; the calendar's day stays the one copied in by the
                // last date choice.
                mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mNextActivityTimeCalendar.set(Calendar.MINUTE, minute);
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));
                // Choosing a time reveals the reminder row and turns the reminder off, because an
                // earlier reminder was computed from the old time.
                mReminderLayout.setVisibility(View.VISIBLE);

                mReminderButton.setText(getResources().getString(R.string.label_off));
                mReminderButton.setTextColor(Color.parseColor("#000000"));
                mReminderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm_add, 0, 0, 0);
            }
        }

        /**
         * One date picker for three fields. The target comes from the view_identifier argument and
         * is kept so onDateSet writes to the same calendar and button the dialog opened with.
         */
        public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

            private int mViewIdentifier = 0;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                int year = 0;
                int month = 0;
                int day = 0;

                mViewIdentifier = getArguments().getInt("view_identifier");
                if (mViewIdentifier == CURRENT_DATE_PICKER) {
                    year = mCurrentActivityDateCalendar.get(Calendar.YEAR);
                    month = mCurrentActivityDateCalendar.get(Calendar.MONTH);
                    day = mCurrentActivityDateCalendar.get(Calendar.DAY_OF_MONTH);

                } else if (mViewIdentifier == EOD_PICKER) {
                    year = mEodCalendar.get(Calendar.YEAR);
                    month = mEodCalendar.get(Calendar.MONTH);
                    day = mEodCalendar.get(Calendar.DAY_OF_MONTH);

                } else if (mViewIdentifier == NEXT_DATE_PICKER) {
                    year = mNextActivityDateCalendar.get(Calendar.YEAR);
                    month = mNextActivityDateCalendar.get(Calendar.MONTH);
                    day = mNextActivityDateCalendar.get(Calendar.DAY_OF_MONTH);
                }

                return new DatePickerDialog(getActivity(), this, year, month, day);
            }

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (mViewIdentifier == CURRENT_DATE_PICKER) {
                    mCurrentActivityDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mCurrentActivityDateCalendar.set(Calendar.MONTH, month);
                    mCurrentActivityDateCalendar.set(Calendar.YEAR, year);
                    mCurrentDateButton.setText(mDateFormatter.format(mCurrentActivityDateCalendar.getTime()));

                } else if (mViewIdentifier == EOD_PICKER) {
                    mEodCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mEodCalendar.set(Calendar.MONTH, month);
                    mEodCalendar.set(Calendar.YEAR, year);
                    mEodButton.setText(mDateFormatter.format(mEodCalendar.getTime()));

                } else if (mViewIdentifier == NEXT_DATE_PICKER) {
                    mNextActivityDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mNextActivityDateCalendar.set(Calendar.MONTH, month);
                    mNextActivityDateCalendar.set(Calendar.YEAR, year);
                    // Besides updating the button, a new next date turns the reminder off and
                    // defaults the time to 09:00 on that same day, keeping the date and time
                    // calendars in step.
                    mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                    //default reminder off
                    mReminderButton.setText(getResources().getString(R.string.label_off));
                    mReminderButton.setTextColor(Color.parseColor("#000000"));
                    mReminderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm_add, 0, 0, 0);

                    /*Default time selection*/
                    mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                    mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                    mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                    mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                    mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));
                }
            }
        }

        /**
         * Offers quick next dates counted from today at midnight: tomorrow, in 2 days, in 7, in
         * 14, or one month later, plus a full date picker. Each quick choice also turns the
         * reminder off and sets the time to 09:00 on the new day.
         */
        private class NextDateOptionMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            public NextDateOptionMenuItemClickListener() {
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Built fresh on each tap so every option counts from the current day rather than
                // from an earlier choice.
                Calendar defaultCalendar = Calendar.getInstance();
                defaultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                defaultCalendar.set(Calendar.MINUTE, 0);
                defaultCalendar.set(Calendar.SECOND, 0);
                defaultCalendar.set(Calendar.MILLISECOND, 0);

                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                switch (menuItem.getItemId()) {

                    case R.id.action_select_date:
                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("view_identifier", NEXT_DATE_PICKER);
                        datePickerFragment.setArguments(bundle);
                        datePickerFragment.show(getFragmentManager(), "date_picker");
                        return true;

                    case R.id.action_tomorrow:
                        defaultCalendar.add(Calendar.DATE, 1);
                        mNextActivityDateCalendar.setTime(defaultCalendar.getTime());
                        mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                        turnOffReminder();

                        /*Default time selection*/
                        mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                        mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                        mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                        mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                        mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));

                        return true;

                    case R.id.action_2_days:
                        defaultCalendar.add(Calendar.DATE, 2);
                        mNextActivityDateCalendar.setTime(defaultCalendar.getTime());
                        mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                        turnOffReminder();

                        /*Default time selection*/
                        mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                        mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                        mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                        mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                        mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));

                        return true;

                    case R.id.action_next_week:
                        defaultCalendar.add(Calendar.DATE, 7);
                        mNextActivityDateCalendar.setTime(defaultCalendar.getTime());
                        mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                        turnOffReminder();

                        /*Default time selection*/
                        mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                        mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                        mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                        mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                        mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));

                        return true;

                    case R.id.action_after_2_weeks:
                        defaultCalendar.add(Calendar.DATE, 14);
                        mNextActivityDateCalendar.setTime(defaultCalendar.getTime());
                        mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                        turnOffReminder();

                        /*Default time selection*/
                        mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                        mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                        mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                        mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                        mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));

                        return true;

                    case R.id.action_next_month:
                        // Adding a month keeps the day of month when it exists and otherwise
                        // clamps to the month's last day: from the 31st, a following 30-day month
                        // gives the 30th.
                        defaultCalendar.add(Calendar.MONTH, 1);
                        mNextActivityDateCalendar.setTime(defaultCalendar.getTime());
                        mNextDateButton.setText(mDateFormatter.format(mNextActivityDateCalendar.getTime()));

                        turnOffReminder();

                        /*Default time selection*/
                        mNextActivityTimeCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mNextActivityTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                        mNextActivityTimeCalendar.set(Calendar.MINUTE, 0);
                        mNextActivityTimeCalendar.set(Calendar.SECOND,0);
                        mNextActivityTimeCalendar.set(Calendar.MILLISECOND,0);
                        mNextTimeButton.setText(formatter.format(mNextActivityTimeCalendar.getTime()));

                        return true;
                }

                return false;
            }
        }

        /**
         * Sets the reminder relative to the planned next activity: day from
         * mNextActivityDateCalendar, hour and minute from mNextActivityTimeCalendar, minus 15
         * minutes, 30 minutes or one hour; compareToCurrentTime then accepts or rejects it.
         */
        private class ReminderOptionMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            public ReminderOptionMenuItemClickListener() {
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mReminderCalendar.clear();
                // The menu title becomes the button text when the reminder is accepted.
                String selectedOption = menuItem.getTitle().toString();

                switch (menuItem.getItemId()) {

                    case R.id.action_before_15_mins:
                        mReminderCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mReminderCalendar.set(Calendar.HOUR_OF_DAY, mNextActivityTimeCalendar.get(Calendar.HOUR_OF_DAY));
                        mReminderCalendar.set(Calendar.MINUTE, mNextActivityTimeCalendar.get(Calendar.MINUTE));
                        mReminderCalendar.set(Calendar.SECOND, 0);
                        mReminderCalendar.set(Calendar.MILLISECOND, 0);
                        // Example: a next activity at 09:00 gives a reminder at 08:45; one at
                        // 00:10 rolls back to 23:55 of the previous day.
                        mReminderCalendar.add(Calendar.MINUTE, -15);
                        compareToCurrentTime(selectedOption);
                        return true;

                    case R.id.action_before_30_mins:
                        mReminderCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mReminderCalendar.set(Calendar.HOUR_OF_DAY, mNextActivityTimeCalendar.get(Calendar.HOUR_OF_DAY));
                        mReminderCalendar.set(Calendar.MINUTE, mNextActivityTimeCalendar.get(Calendar.MINUTE));
                        mReminderCalendar.set(Calendar.SECOND, 0);
                        mReminderCalendar.set(Calendar.MILLISECOND, 0);
                        mReminderCalendar.add(Calendar.MINUTE, -30);
                        compareToCurrentTime(selectedOption);
                        return true;

                    case R.id.action_before_1_hour:
                        mReminderCalendar.setTimeInMillis(mNextActivityDateCalendar.getTimeInMillis());
                        mReminderCalendar.set(Calendar.HOUR_OF_DAY, mNextActivityTimeCalendar.get(Calendar.HOUR_OF_DAY));
                        mReminderCalendar.set(Calendar.MINUTE, mNextActivityTimeCalendar.get(Calendar.MINUTE));
                        mReminderCalendar.set(Calendar.SECOND, 0);
                        mReminderCalendar.set(Calendar.MILLISECOND, 0);
                        // One hour earlier; an activity at 00:30 gives 23:30 of the day before.
                        mReminderCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        compareToCurrentTime(selectedOption);
                        return true;
                    case R.id.action_off:
                        turnOffReminder();
                        return true;
                }
                return false;
            }
        }

        /**
         * Builds the suggestion list for the opportunity field: a leading "Add Opportunity" row
         * followed by every row returned for the search text. It opens and closes the adapter
         * itself, so callers need not open it.
         */
        private ArrayList<OpportunityDetails> getLocalOpportunities(String searchText) {
            ArrayList<OpportunityDetails> tempOpportunities = new ArrayList<>();
            OpportunityDetails opportunityDetails = new OpportunityDetails();
            opportunityDetails.opportunityName = "Add Opportunity";
            tempOpportunities.add(opportunityDetails);
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getOpportunities(searchText);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OpportunityDetails details = new OpportunityDetails();

                    details.opportunityId        = cursor.getLong(cursor.getColumnIndex("opportunityId"));
                    details.companyId            = cursor.getLong(cursor.getColumnIndex("companyId"));
                    details.companyName          = cursor.getString(cursor.getColumnIndex("companyName"));
                    details.companyAddress       = cursor.getString(cursor.getColumnIndex("address"));
                    details.companyCity          = cursor.getString(cursor.getColumnIndex("cityName"));
                    details.companyCountry       = cursor.getString(cursor.getColumnIndex("countryName"));
                    details.companyType          = cursor.getString(cursor.getColumnIndex("companyType"));
                    // Only individuals ("I") carry designation, phone and email, which the Details
                    // tab shows on the individual card.
                    if(details.companyType.equals("I")){
                        details.designation      = cursor.getString(cursor.getColumnIndex("designation"));
                        details.phone            = cursor.getString(cursor.getColumnIndex("phone"));
                        details.email            = cursor.getString(cursor.getColumnIndex("email"));
                    }
                    details.companyCreatedOn     = cursor.getLong(cursor.getColumnIndex("compCreatedOn"));
                    details.opportunityName      = cursor.getString(cursor.getColumnIndex("opportunityName"));
                    details.source               = cursor.getString(cursor.getColumnIndex("sourceName"));
                    details.createdOn            = cursor.getLong(cursor.getColumnIndex("oppCreatedOn"));
                    details.stageId              = cursor.getLong(cursor.getColumnIndex("stageId"));
                    details.eov                  = cursor.getString(cursor.getColumnIndex("EOV"));
                    details.eod                  = cursor.getLong(cursor.getColumnIndex("EOD"));

                    tempOpportunities.add(details);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            mDbAdapter.close();
            return tempOpportunities;
        }

        /**
         * Reads the product and category names linked to an opportunity; the caller must have the
         * adapter open.
         */
        private ArrayList<ProductAndCategory> getProducts(long opportunityId) {
            ArrayList<ProductAndCategory> products = new ArrayList<>();
            Cursor cursor = mDbAdapter.fetchOpportunityProducts(opportunityId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ProductAndCategory product = new ProductAndCategory();
                        product.catName = cursor.getString(cursor.getColumnIndex("categoryName"));

                        // A null category, or the text "null", is shown as an empty category.
                        if (product.catName == null || product.catName.equals("null")) {
                            product.catName = "";
                        }
                        product.name = cursor.getString(cursor.getColumnIndex("productName"));
                        products.add(product);

                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return products;
        }

        /**
         * Rebuilds the shared contact lists in place: two placeholder rows, then the opportunity's
         * contacts only when both ids are non-zero and the type is "C", in which case the adapter
         * must be open. Other types hide both contact rows; with a zero id the rows keep their
         * current visibility.
         */
        public static void getCompanyOrOpportunityContacts(long companyId, long opportunityId, String companyType) {

            mContactNamesList.clear();
            mContactWithCompanyObjects.clear();

            mContactNamesList.add("Select Contact");
            CompanyWithContact companyWithContact = new CompanyWithContact();
            companyWithContact.contactId = -1;
            companyWithContact.personName = "";
            mContactWithCompanyObjects.add(companyWithContact);

            mContactNamesList.add("Add Contact");
            CompanyWithContact addContactRow = new CompanyWithContact();
            addContactRow.contactId = 0;
            addContactRow.personName = "";
            mContactWithCompanyObjects.add(addContactRow);

            if (companyId != 0 && opportunityId != 0) {
                if (companyType.equals("C")) {

                    Cursor cursor = mDbAdapter.fetchContactsOfOpportunity(opportunityId);
                    if (cursor != null) {
                        // An opportunity without linked contacts falls back to every contact of
                        // its company. Example: no linked contacts and three company contacts give
                        // five names, the two placeholders and the three.
                        if (cursor.getCount() == 0) {
                            cursor.close();
                            cursor = mDbAdapter.fetchContactsOfCompany(companyId);
                        }
                        if (cursor.moveToFirst()) {
                            do {
                                CompanyWithContact contact = new CompanyWithContact();
                                contact.contactId = cursor.getLong(cursor.getColumnIndex("contactId"));
                                contact.personName = cursor.getString(cursor.getColumnIndex("contactName"));
                                contact.designation = cursor.getString(cursor.getColumnIndex("designation"));
                                contact.phone = cursor.getString(cursor.getColumnIndex("phone"));
                                contact.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                                contact.email = cursor.getString(cursor.getColumnIndex("email"));
                                // Company fields are blanked because these rows serve only as
                                // contacts.
                                contact.companyName = "";
                                contact.companyAddress = "";
                                contact.city = "";
                                contact.countryName = "";

                                mContactNamesList.add(contact.personName);
                                mContactWithCompanyObjects.add(contact);

                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    mCurrentContactLayout.setVisibility(View.VISIBLE);
                    mNextContactLayout.setVisibility(View.VISIBLE);
                }else{
                    mCurrentContactLayout.setVisibility(View.GONE);
                    mNextContactLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * One adapter serves both contact spinners over the shared name list, so both offer the
         * same rows; setting it puts both selections back on position 0.
         */
        public static void populateContacts() {
            ArrayAdapter<String> contactsListAdapter = new ArrayAdapter<>(mVariousTaskActivityInstance,
                    R.layout.custom_spinner_item, mContactNamesList);
            contactsListAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            mContactSpinner.setAdapter(contactsListAdapter);
            mNextContactSpinner.setAdapter(contactsListAdapter);
        }

        /**
         * Refills the stage lists in place: the placeholder at 0, "Add New Stage" at 1, then
         * stored stages with their won and archive flags. The adapter must be open.
         */
        public static void getAllLocalStages() {
            mStageObjects.clear();
            mStageNamesList.clear();

            mStageNamesList.add("Select Stage");
            Stage stage = new Stage();
            stage.stageId = -1;
            stage.stageName = "";
            mStageObjects.add(stage);

            mStageNamesList.add("Add New Stage");
            Stage addStageRow = new Stage();
            addStageRow.stageId = 0;
            addStageRow.stageName = "";
            mStageObjects.add(addStageRow);

            Cursor cursor = mDbAdapter.fetchAllStages();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Stage storedStage = new Stage();
                    storedStage.stageId = cursor.getLong(cursor.getColumnIndex("stageId"));
                    storedStage.stageName = cursor.getString(cursor.getColumnIndex("stageName"));
                    storedStage.isArchieve = cursor.getInt(cursor.getColumnIndex("archiveStatus"));
                    storedStage.isWon = cursor.getInt(cursor.getColumnIndex("wonStatus"));
                    mStageNamesList.add(storedStage.stageName);
                    mStageObjects.add(storedStage);
                } while (cursor.moveToNext());
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Wraps the current name list in a new adapter; called after each reload so the spinner
         * shows the refreshed rows.
         */
        public static void populateStages() {
            ArrayAdapter<String> stagesListAdapter = new ArrayAdapter<>(mVariousTaskActivityInstance, R.layout.custom_spinner_item, mStageNamesList);
            stagesListAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            mStageSpinner.setAdapter(stagesListAdapter);

        }

        /**
         * Same layout as the stage lists, for activity types; the adapter must be open.
         */
        public static void getAllLocalActivityTypes() {
            mActivityTypeObjects.clear();
            mActivityTypeNameList.clear();

            mActivityTypeNameList.add("Select Activity Type");
            ActivityType type = new ActivityType();
            type.id = -1;
            type.name = "";
            mActivityTypeObjects.add(type);

            mActivityTypeNameList.add("Add Activity Type");
            ActivityType addTypeRow = new ActivityType();
            addTypeRow.id = 0;
            addTypeRow.name = "";
            mActivityTypeObjects.add(addTypeRow);

            Cursor cursor = mDbAdapter.fetchAllActivityTypes();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ActivityType storedType = new ActivityType();
                    storedType.id = cursor.getLong(cursor.getColumnIndex("activityTypeId"));
                    storedType.name = cursor.getString(cursor.getColumnIndex("activityTypeName"));
                    storedType.imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
                    storedType.isGoogleSync = cursor.getString(cursor.getColumnIndex("isGoogleSyncActive"));
                    mActivityTypeNameList.add(storedType.name);
                    mActivityTypeObjects.add(storedType);
                } while (cursor.moveToNext());
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Shared by both type spinners, as with the contact spinners.
         */
        public static void populateActivityTypes() {
            ArrayAdapter<String> activityTypesListAdapter = new ArrayAdapter<>(mVariousTaskActivityInstance,
                    R.layout.custom_spinner_item, mActivityTypeNameList);
            activityTypesListAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            mActivityTypeSpinner.setAdapter(activityTypesListAdapter);
            mNextActivityTypeSpinner.setAdapter(activityTypesListAdapter);
        }

        /**
         * Loads the master lists on a worker thread and applies each to its spinner on the main
         * thread through progress updates, so the spinners fill one after another. The adapter
         * stays open from onPreExecute to onPostExecute, and the non-cancelable dialog keeps the
         * form from being used before the lists exist.
         */
        private class PopulateMastersProvider extends AsyncTask<Void, Integer, Void> {

            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDbAdapter.open();
                mProgressDialog = ProgressDialog.show(getActivity(), "Wait", "Initiating...");
                mProgressDialog.setCancelable(false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                getAllLocalStages();
                // The progress value is only a tag naming which list is ready; onProgressUpdate
                // compares against the same three ids.
                publishProgress(R.id.spinner_stage);

                getAllLocalActivityTypes();
                publishProgress(R.id.activity_spinner);

                getCompanyOrOpportunityContacts(0, 0, "NA");
                publishProgress(R.id.contact_person_spinner);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... integers) {
                super.onProgressUpdate(integers);
                if (integers[0] == R.id.spinner_stage) {

                    populateStages();

                } else if (integers[0] == R.id.activity_spinner) {

                    populateActivityTypes();

                } else if (integers[0] == R.id.contact_person_spinner) {

                    populateContacts();

                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The adapter is closed before edit or prefill work because those methods open it
                // again themselves.
                mDbAdapter.close();
                mProgressDialog.dismiss();

                if (mActivityId > 0) {
                    populateDataToEdit();
                }
                // An opportunity passed from a pipeline or opportunity screen is loaded into the
                // form only when its id is positive.
                if (mIsStartedByPipeline || mIsStartedByOpportunity) {
                    if (mOpportunityId > 0) {

                        populateDataOfOpportunity();
                    }

                }

            }
        }

    }


    /**
     * Opportunity Details Fragment
     */
    public static class OpportunityDetailsFragment extends Fragment implements View.OnClickListener {
        /**
         * Read-only view of the selected opportunity: company or individual card, contact list,
         * opportunity card and products. ActivityFragment fills it through
         * setCompanyAndOpportunityDetails and empties it through hideOpportunityDetailsViews,
         * which is why the views are static. Tapping a card header offers to delete that record.
         */
        private static TextView mAddressTextView, mCountryTextView, mCityTextView, mCompanyCreatedOnTextView, mOpportunityCreatedOnTextView;
        private static TextView mOpportunityTextView, mSourceTextView, mProductLabel, mNoDataTextView;
        private static TextView mCompanyTextView;
        private static ViewGroup mProductsContainer, mContactsContainer;
        private static CardView mOpportunityCardView, mCompanyCardView, mIndividualCardView, mContactsCardView;
        /**
         * Kept so the individual card's text views can be looked up when details are set.
         */
        private static View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.details_layout, container, false);

            mCompanyTextView = (TextView) rootView.findViewById(R.id.company_textview);
            mAddressTextView = (TextView) rootView.findViewById(R.id.address_textview);
            mCityTextView = (TextView) rootView.findViewById(R.id.city_textview);
            mCountryTextView = (TextView) rootView.findViewById(R.id.country_textview);
            mCompanyCreatedOnTextView = (TextView) rootView.findViewById(R.id.company_created_on_textview);
            mOpportunityCreatedOnTextView = (TextView) rootView.findViewById(R.id.opp_created_on_textview);
            mOpportunityTextView = (TextView) rootView.findViewById(R.id.opp_textview);
            mSourceTextView = (TextView) rootView.findViewById(R.id.source_textview);
            mProductLabel = (TextView) rootView.findViewById(R.id.prod_title);

            mNoDataTextView = (TextView) rootView.findViewById(R.id.no_data_label);
            mContactsContainer = (ViewGroup) rootView.findViewById(R.id.contacts_container);
            mProductsContainer = (ViewGroup) rootView.findViewById(R.id.products_container);
            mCompanyCardView = (CardView) rootView.findViewById(R.id.card_view_company);
            mIndividualCardView = (CardView) rootView.findViewById(R.id.card_view_individual);
            mContactsCardView = (CardView) rootView.findViewById(R.id.card_view_contacts);
            mOpportunityCardView = (CardView) rootView.findViewById(R.id.card_view_opportunity_details);
            TextView companyHeaderView = (TextView) rootView.findViewById(R.id.company_header);
            TextView individualHeaderView = (TextView) rootView.findViewById(R.id.individual_header);
            TextView opportunityHeaderView = (TextView) rootView.findViewById(R.id.opportunity_header);

            companyHeaderView.setOnClickListener(this);
            individualHeaderView.setOnClickListener(this);
            opportunityHeaderView.setOnClickListener(this);
            // The empty-state label sends the user to pick an opportunity on the form.
            mNoDataTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityFragment.forceToSelectOpportunity();
                }
            });
            return rootView;
        }

        @Override
        public void onClick(View v) {
            final DeleteAlertDialog deleteAlertDialog;
            Bundle bundle;
            switch (v.getId()) {
                case R.id.company_header:
                    deleteAlertDialog = new DeleteAlertDialog();
                    bundle = new Bundle();
                    bundle.putString("delete_source", "COMPANY");
                    bundle.putString("msg", "Are you sure? This will delete this Company along with all the associated Contacts, Opportunities, Expenses & related activities?");
                    deleteAlertDialog.setArguments(bundle);
                    deleteAlertDialog.show(getFragmentManager(), "delete");
                    break;
                case R.id.individual_header:

                    deleteAlertDialog = new DeleteAlertDialog();
                    bundle = new Bundle();
                    bundle.putString("delete_source", "INDIVIDUAL");
                    bundle.putString("msg", "Are you sure? This will delete this Individual contact along with all the associated Opportunities, Expenses & related activities?");
                    deleteAlertDialog.setArguments(bundle);
                    deleteAlertDialog.show(getFragmentManager(), "delete");
                    break;

                case R.id.opportunity_header:
                    deleteAlertDialog = new DeleteAlertDialog();
                    bundle = new Bundle();
                    bundle.putString("delete_source", "OPPORTUNITY");
                    bundle.putString("msg", "Are you sure? This will delete this Opportunity with all the associated Expenses & related activities?");
                    deleteAlertDialog.setArguments(bundle);
                    deleteAlertDialog.show(getFragmentManager(), "delete");
                    break;
            }
        }

        /**
         * Empty state shown when the opportunity field is cleared.
         */
        public static void hideOpportunityDetailsViews() {
            mNoDataTextView.setVisibility(View.VISIBLE);
            mCompanyCardView.setVisibility(View.GONE);
            mIndividualCardView.setVisibility(View.GONE);
            mContactsCardView.setVisibility(View.GONE);
            mOpportunityCardView.setVisibility(View.GONE);
        }

        /**
         * The card is chosen from the shared mCompanyType, not from the details object, so that
         * field must already hold the opportunity's type. Company opportunities list their
         * contacts; individuals hide the contacts card.
         */
        public static void setCompanyAndOpportunityDetails(ArrayList<CompanyWithContact> contacts, OpportunityDetails opportunityDetails) {

            mNoDataTextView.setVisibility(View.GONE);

            if(mCompanyType.equals("I")){
                mCompanyCardView.setVisibility(View.GONE);
                mIndividualCardView.setVisibility(View.VISIBLE);
                TextView individualName = (TextView) rootView.findViewById(R.id.ind_name_textview);
                TextView individualDesignation = (TextView) rootView.findViewById(R.id.title_textview);
                TextView individualPhone = (TextView) rootView.findViewById(R.id.phone_textview);
                TextView individualEmail = (TextView) rootView.findViewById(R.id.email_textview);
                TextView individualCreatedOn = (TextView) rootView.findViewById(R.id.indiv_created_on_textview);


                individualName.setText(opportunityDetails.companyName);
                individualDesignation.setText(opportunityDetails.designation);
                individualPhone.setText(opportunityDetails.phone);
                individualEmail.setText(opportunityDetails.email);
                individualCreatedOn.setText(opportunityDetails.companyCreatedOnString);

                mContactsCardView.setVisibility(View.GONE);
                mContactsContainer.removeAllViews();
            }else {
                mIndividualCardView.setVisibility(View.GONE);
                mCompanyCardView.setVisibility(View.VISIBLE);

                mCompanyTextView.setText(opportunityDetails.companyName);
                mAddressTextView.setText(opportunityDetails.companyAddress);
                mCityTextView.setText(opportunityDetails.companyCity);
                mCountryTextView.setText(opportunityDetails.companyCountry);
                mCompanyCreatedOnTextView.setText(opportunityDetails.companyCreatedOnString);


                mContactsCardView.setVisibility(View.VISIBLE);
                mContactsContainer.removeAllViews();
                // Rows 0 and 1 are the spinner placeholders, so only entries from index 2 become
                // contact rows.
                for (int i = 0; i < contacts.size(); i++) {
                    if (i > 1) {
                        addContactsToList(contacts.get(i));
                    }
                }
            }
            mOpportunityCardView.setVisibility(View.VISIBLE);

            mOpportunityTextView.setText(opportunityDetails.opportunityName);
            mSourceTextView.setText(opportunityDetails.source);
            mOpportunityCreatedOnTextView.setText(opportunityDetails.createdOnString);

            mProductsContainer.removeAllViews();
            for (ProductAndCategory product : opportunityDetails.getProductList()) {
                addCategoryAndProductsToList(product);
            }

            // The products heading shows only when at least one product row was added.
            if (mProductsContainer.getChildCount() > 0) {
                mProductLabel.setVisibility(View.VISIBLE);
            } else {
                mProductLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Inflates one contact row and hides each optional line whose text is empty. Rows are
         * inserted at index 0, so the card lists contacts in reverse of the spinner order:
         * contacts A, B, C appear as C, B, A.
         */
        private static void addContactsToList(CompanyWithContact companyWithContact) {


            ViewGroup contactContainer = (ViewGroup) LayoutInflater.from(mVariousTaskActivityInstance).inflate(R.layout.contacts_list_item, mContactsContainer, false);

            TextView nameView = (TextView) contactContainer.findViewById(R.id.name);
            TextView designationView = (TextView) contactContainer.findViewById(R.id.designation);
            TextView phoneView = (TextView) contactContainer.findViewById(R.id.phone);
            TextView mobileView = (TextView) contactContainer.findViewById(R.id.mobile);
            TextView emailView = (TextView) contactContainer.findViewById(R.id.email);

            nameView.setText(companyWithContact.personName);
            if (companyWithContact.designation.length() != 0) {
                designationView.setVisibility(View.VISIBLE);
                designationView.setText(companyWithContact.designation);
            } else {
                designationView.setVisibility(View.GONE);
            }
            if (companyWithContact.phone.length() != 0) {
                phoneView.setVisibility(View.VISIBLE);
                phoneView.setText("Ph: " + companyWithContact.phone);
            } else {
                phoneView.setVisibility(View.GONE);
            }
            if (companyWithContact.mobile.length() != 0) {
                mobileView.setVisibility(View.VISIBLE);
                mobileView.setText("Mob: " + companyWithContact.mobile);
            } else {
                mobileView.setVisibility(View.GONE);
            }
            if (companyWithContact.email.length() != 0) {
                emailView.setVisibility(View.VISIBLE);
                emailView.setText("Email: " + companyWithContact.email);
            } else {
                emailView.setVisibility(View.GONE);
            }


            mContactsContainer.addView(contactContainer, 0);

        }

        /**
         * Same insertion at index 0 as for contacts, so products P1 then P2 show as P2 above P1.
         */
        private static void addCategoryAndProductsToList(ProductAndCategory product) {

            ViewGroup productContainer = (ViewGroup) LayoutInflater.from(mVariousTaskActivityInstance).inflate(R.layout.product_category_list_item, mProductsContainer, false);
            TextView categoryView = (TextView) productContainer.findViewById(R.id.category);
            TextView productLabel = (TextView) productContainer.findViewById(R.id.product);

            categoryView.setText("Category: " + product.catName);
            productLabel.setText("Product: " + product.name);

            mProductsContainer.addView(productContainer, 0);
        }


        /**
         * Confirmation dialog; Yes starts DeletionTask with the delete_source argument, No only
         * closes it.
         */
        public static class DeleteAlertDialog extends DialogFragment {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage("\n" + getArguments().get("msg") + "\n");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeletionTask(getArguments().getString("delete_source")).execute();
                    }
                });
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                return alertDialogBuilder.create();
            }
        }

        /**
         * Deletes the record and its dependent data off the main thread, then closes this screen
         * and flags the main list for reload. The adapter is opened in onPreExecute and closed in
         * onPostExecute around the background call.
         */
        private static class DeletionTask extends AsyncTask<Void, Void, Void> {
            private ProgressDialog mProgressDialog;
            private String mDeleteSource;

            private DeletionTask(String deleteSource) {
                mDeleteSource = deleteSource;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = ProgressDialog.show(mVariousTaskActivityInstance, "", "Wait a moment...");
                mProgressDialog.setCancelable(true);
                mDbAdapter.open();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Only OPPORTUNITY deletes by opportunity id; COMPANY and INDIVIDUAL both delete
                // by the shared company id.
                if (mDeleteSource.equals("OPPORTUNITY")) {
                    mDbAdapter.deleteDataAndAllDependencies(0, mOpportunityId);
                } else {
                    mDbAdapter.deleteDataAndAllDependencies(mCompanyId, 0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mDbAdapter.close();
                mProgressDialog.dismiss();
                Toast.makeText(mVariousTaskActivityInstance, "Deleted!", Toast.LENGTH_SHORT).show();
                MainActivity.mReloadActivities = true;
                mVariousTaskActivityInstance.finish();

            }
        }
    }


    /**
     * History Fragment
     */
    public static class HistoryFragment extends Fragment {
        /**
         * Views and adapter are static so the form can hide the list when the opportunity is
         * cleared and start a reload after one is chosen.
         */
        private static TextView mDataNoFoundTextView;
        private static RecyclerView mHistoryRecyclerView;
        private static HistoryRecyclerAdapter mHistoryRecyclerAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.history_layout, container, false);

            mHistoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.history_recyclerView);
            mDataNoFoundTextView = (TextView) rootView.findViewById(R.id.no_data_textview);
            mHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(mVariousTaskActivityInstance));
            mHistoryRecyclerAdapter = new HistoryRecyclerAdapter(new ArrayList<HistoryModel>(), mVariousTaskActivityInstance);
            mHistoryRecyclerView.setAdapter(mHistoryRecyclerAdapter);
            return rootView;
        }

        /**
         * Empty state used when no opportunity is selected.
         */
        public static void hideHistoryList() {
            mDataNoFoundTextView.setVisibility(View.VISIBLE);
            mHistoryRecyclerView.setVisibility(View.GONE);
        }

        /**
         * Loads the opportunity's history in the background and appends rows on the main thread
         * one by one. It then starts MyTripsProvider, so choosing an opportunity refreshes history
         * and expenses in sequence.
         */
        public static class HistoryProvider extends AsyncTask<Void, HistoryModel, Void> {

            private ProgressDialog mProgressDialog;
            /**
             * Next insertion position; each published row goes after the previous one, keeping the
             * query's order.
             */
            private int mItemIndex = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDbAdapter.open();
                // Old rows are cleared before loading so a newly chosen opportunity never shows
                // the previous one's history.
                mHistoryRecyclerAdapter.clearData();
                mProgressDialog = ProgressDialog.show(mVariousTaskActivityInstance, "", "Loading...");
            }

            @Override
            protected Void doInBackground(Void... voids) {

                Cursor cursor = mDbAdapter.getOpportunityHistory(mOpportunityId);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            HistoryModel model = new HistoryModel();
                            String dateTime;
                            long timeInMill = cursor.getLong(cursor.getColumnIndex("currentActivityTime"));

                            // A stored time above 0 adds the time after the date, such as a date
                            // followed by 09:00 AM; a time of 0, which saveActivities writes for
                            // current activities, shows the date alone.
                            if (timeInMill > 0) {
                                long dateInMill = cursor.getLong(cursor.getColumnIndex("currentActivityDate"));
                                dateTime = mDateFormatter.format(dateInMill) + " " + mTimeFormatter.format(timeInMill);
                            } else {
                                long dateInMill = cursor.getLong(cursor.getColumnIndex("currentActivityDate"));
                                dateTime = mDateFormatter.format(dateInMill);
                            }
                            model.currentActivityDateTime       = dateTime;

                            long nextActivityDate = cursor.getLong(cursor.getColumnIndex("nextActivityDate"));
                            // A next date above 0 shows date and time together; 0, as stored for
                            // closed stages and for next-activity records, shows nothing.
                            if (nextActivityDate > 0) {
                                dateTime = mDateFormatter.format(nextActivityDate) + " " +
                                        mTimeFormatter.format(cursor.getLong(cursor.getColumnIndex("nextActivityTime")));
                            } else {
                                dateTime = "";
                            }
                            model.nextActivityDateTime          = dateTime;

                            model.activityTypeName              = cursor.getString(cursor.getColumnIndex("activityTypeName"));
                            // Company opportunities show the contact person; others show the
                            // company name, which the details tab also uses as the individual's
                            // own name.
                            if (cursor.getString(cursor.getColumnIndex("companyType")).equals("C")) {
                                model.contactName = cursor.getString(cursor.getColumnIndex("contactName"));
                            } else {
                                model.contactName = cursor.getString(cursor.getColumnIndex("companyName"));
                            }

                            model.stageName                     = cursor.getString(cursor.getColumnIndex("stageName"));
                            model.description                   = cursor.getString(cursor.getColumnIndex("description"));
                            // The expected value is reformatted for display through CRMUtility;
                            // the expected date uses the activity-level formatter.
                            model.eov                           = CRMUtility.getDecimalFormattedString(cursor.getString(cursor.getColumnIndex("EOV")));
                            long eodDate                        = cursor.getLong(cursor.getColumnIndex("EOD"));
                            model.eod                           = mDateFormatter.format(eodDate);

                            publishProgress(model);
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(HistoryModel... values) {
                super.onProgressUpdate(values);
                HistoryModel model = values[0];
                mHistoryRecyclerAdapter.addItem(model, mItemIndex);
                mItemIndex++;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mDbAdapter.close();
                mProgressDialog.dismiss();

                // Shows the empty label when nothing was loaded.
                if (mHistoryRecyclerAdapter.getItemCount() > 0) {
                    mDataNoFoundTextView.setVisibility(View.GONE);
                    mHistoryRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mDataNoFoundTextView.setVisibility(View.VISIBLE);
                    mHistoryRecyclerView.setVisibility(View.GONE);
                }

                // Pipeline launches end on the History tab once it is filled.
                if (mIsStartedByPipeline) {
                    mViewPager.setCurrentItem(2);
                }

                new ExpenseFragment.MyTripsProvider().execute();
            }
        }

    }


    /**
     * Expense Fragment
     */
    public static class ExpenseFragment extends Fragment implements View.OnClickListener {
        /**
         * Expense tab listing the trips and expenses of the selected opportunity, loaded by
         * MyTripsProvider; the list, adapter and empty label are static so other code can hide or
         * reload them.
         */
        private static RecyclerView mTripsRecyclerView;
        private static MyTripsRecyclerAdapter mMyTripsRecyclerAdapter;
        /**
         * This fragment's own dd-MMM-yyyy formatter, used by MyTripsProvider for start and end
         * dates.
         */
        private static SimpleDateFormat mDateFormatter;
        private static TextView mNoTripsTextView;
        public static boolean mReloadData;

        private FloatingActionButton mAddTripButton;
        private MyTripsProvider mMyTripsProvider;
        private long mFilterFromDate = 0, mFilterToDate = 0;

        private boolean mFilterIsExpense = true, mFilterIsTrip = true, mFilterIsSettled = true, mFilterIsUnsettled = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_trips, container, false);

            mTripsRecyclerView = (RecyclerView) rootView.findViewById(R.id.trips_recyclerView);
            mNoTripsTextView = (TextView) rootView.findViewById(R.id.no_result);
            mTripsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);

            mMyTripsRecyclerAdapter = new MyTripsRecyclerAdapter(new ArrayList<Trip>(), getActivity());
            mTripsRecyclerView.setAdapter(mMyTripsRecyclerAdapter);

            mAddTripButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
            mAddTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding a trip requires a selected opportunity; without one the user is sent
                    // back to the form tab. When the trial is over and no positive in-app expiry
                    // date is stored, the subscription screen opens instead of the trip editor.
                    if (mOpportunityId > 0) {

                        if (!mSharedPref.getBoolean("is_trial_valid", true)){
                            if(mSharedPref.getLong("in_app_expiry_date",0) <= 0) {
                                Intent subscriptionIntent = new Intent(getActivity(), SubscriptionScreen.class);
                                startActivity(subscriptionIntent);

                                return;
                            }
                        }

                        Intent intent = new Intent(getActivity(), AddEditTripActivity.class);
                        intent.putExtra("opportunityID", mOpportunityId);
                        intent.putExtra("opportunity_name", ActivityFragment.mOpportunityAutoCompleteView.getText().toString());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Select an opportunity!", Toast.LENGTH_LONG).show();
                        mViewPager.setCurrentItem(0);
                    }
                }
            });

            // Sets the filter window from midnight one month back to midnight one month ahead of
            // today.
            Calendar dateCalendarFrom = Calendar.getInstance();
            Calendar dateCalendarTo = Calendar.getInstance();

            dateCalendarFrom.add(Calendar.MONTH, -1);
            dateCalendarFrom.set(Calendar.HOUR_OF_DAY, 0);
            dateCalendarFrom.set(Calendar.MINUTE, 0);
            dateCalendarFrom.set(Calendar.SECOND, 0);
            dateCalendarFrom.set(Calendar.MILLISECOND, 0);

            dateCalendarTo.add(Calendar.MONTH, 1);
            dateCalendarTo.set(Calendar.HOUR_OF_DAY, 0);
            dateCalendarTo.set(Calendar.MINUTE, 0);
            dateCalendarTo.set(Calendar.SECOND, 0);
            dateCalendarTo.set(Calendar.MILLISECOND, 0);

            mFilterFromDate = dateCalendarFrom.getTimeInMillis();
            mFilterToDate = dateCalendarTo.getTimeInMillis();

            return rootView;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onResume() {
            super.onResume();
            // The flag is cleared before reloading so one request causes one reload.
            if (reloadExpenses) {
                reloadExpenses = false;
                new MyTripsProvider().execute();
            }
        }

        /**
         * Empty state used when the opportunity field is cleared.
         */
        public static void hideExpenseList() {
            mNoTripsTextView.setVisibility(View.VISIBLE);
            mTripsRecyclerView.setVisibility(View.GONE);
        }

        /**
         * Loads the opportunity's trips in the background, sums each trip's expense amounts, and
         * appends rows on the main thread in query order, keeping settled and unsettled totals
         * apart.
         */
        public static class MyTripsProvider extends AsyncTask<Void, Trip, Void> {
            private ProgressDialog mProgressDialog;
            private int mSettledTotal = 0, mUnsettledTotal = 0;
            private long fromDate, toDate;
            private boolean isTrip, isExpense, isSettled, isUnsettled;
            private int mItemIndex = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDbAdapter.open();
                mMyTripsRecyclerAdapter.clearData();
                mProgressDialog = ProgressDialog.show(mVariousTaskActivityInstance, "", "Loading...");
            }

            @Override
            protected Void doInBackground(Void... voids) {

                Cursor cursor = mDbAdapter.fetchOpportunityWiseTripDetails(mOpportunityId);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Trip trip               = new Trip();
                            trip.tripId             = cursor.getLong(cursor.getColumnIndex("tripId"));
                            trip.tripSettled        = cursor.getInt(cursor.getColumnIndex("isSettled"));

                            long startDate      = cursor.getLong(cursor.getColumnIndex("startDate"));
                            trip.startDateMillis    = startDate;
                            trip.tripStartDate      = mDateFormatter.format(startDate);

                            long endDate            = cursor.getLong(cursor.getColumnIndex("endDate"));
                            trip.endDateMillis      = endDate;
                            if(endDate > 0) {
                                trip.tripEndDate = mDateFormatter.format(endDate);
                            }else{
                                trip.tripEndDate = "";
                            }

                            trip.tripDetails        = cursor.getString(cursor.getColumnIndex("tripDetails"));
                            trip.typeFlag           = cursor.getString(cursor.getColumnIndex("typeFlag"));
                            trip.opportunityId      = cursor.getLong(cursor.getColumnIndex("opportunityId"));
                            if(trip.opportunityId > 0) {
                                trip.opportunityName = cursor.getString(cursor.getColumnIndex("opportunityName"));
                            }else{
                                trip.opportunityName = "";
                            }

                            // Amounts are stored as text and parsed as int; a value that fails to
                            // parse is skipped. Example: amounts "100", "abc" and "50" give a
                            // total of 150.
                            int tripTotal = 0;
                            Cursor innerCursor = mDbAdapter.fetchMyTripExpenseDetails(trip.tripId);
                            if(innerCursor != null && innerCursor.moveToFirst()){
                                do{
                                    try {
                                        tripTotal += Integer.parseInt(innerCursor.getString(innerCursor.getColumnIndex("amount")));
                                    } catch (NumberFormatException e){}
                                }while (innerCursor.moveToNext());
                            }
                            if(innerCursor != null && !innerCursor.isClosed()){
                                innerCursor.close();
                            }

                            // Only tripSettled 1 counts as settled; any other value adds to the
                            // unsettled total.
                            if(trip.tripSettled == 1){
                                mSettledTotal += tripTotal;
                            }else{
                                mUnsettledTotal += tripTotal;
                            }

                            // Kept as text for the list row and for the trip report.
                            trip.tripTotal = String.valueOf(tripTotal);
                            publishProgress(trip);

                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }


                return null;
            }

            @Override
            protected void onProgressUpdate(Trip... values) {
                super.onProgressUpdate(values);
                Trip trip = values[0];
                mMyTripsRecyclerAdapter.addItem(trip, mItemIndex);
                mItemIndex++;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mDbAdapter.close();
                mProgressDialog.dismiss();

                // Shows the list when at least one trip was loaded and the empty label otherwise.
                if (mMyTripsRecyclerAdapter.getItemCount() > 0) {
                    mNoTripsTextView.setVisibility(View.GONE);
                    mTripsRecyclerView.setVisibility(View.VISIBLE);

                    String decimalFormattedSettledTotal = CRMUtility.getDecimalFormattedString(String.valueOf(mSettledTotal));
                    String decimalFormattedUnsettledTotal = CRMUtility.getDecimalFormattedString(String.valueOf(mUnsettledTotal));


                    SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

                    String totalText = mDefaultCurrency+decimalFormattedSettledTotal + " |";
                    SpannableString settledSpannable = new  SpannableString(totalText);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
                    settledSpannable.setSpan(foregroundColorSpan, 0, totalText.length(), 0);
                    ssBuilder.append(settledSpannable);

                    String unsettledText = " Unsettled "+mDefaultCurrency+decimalFormattedUnsettledTotal;
                    SpannableString unsettledSpannable = new SpannableString(unsettledText);
                    foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#B20000"));
                    unsettledSpannable.setSpan(foregroundColorSpan, 0, unsettledText.length(), 0);
                    ssBuilder.append(unsettledSpannable);

                } else {
                    mNoTripsTextView.setVisibility(View.VISIBLE);
                    mTripsRecyclerView.setVisibility(View.GONE);
                }

            }
        }

    }


    /**
     * Shows the validation message passed under msg with a single Ok button that only closes it.
     */
    public static class ValidationAlertDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("\n" + getArguments().get("msg") + "\n");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return alertDialogBuilder.create();
        }
    }

    /**
     * Confirms settling an expense. The Trip prepared by the menu listener arrives as a
     * serializable argument; Yes writes it with settleMyTrip and reloads the list only if a row
     * changed.
     */
    public static class SettledDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("\nSettle this expense?\n");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Trip trip = (Trip) getArguments().getSerializable("trip");
                    mDbAdapter.open();
                    int rowsEffected = mDbAdapter.settleMyTrip(trip);
                    mDbAdapter.close();
                    if (rowsEffected > 0) {
                        new ExpenseFragment.MyTripsProvider().execute();
                    }

                }
            });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return alertDialogBuilder.create();
        }
    }

    /**
     * Settling a trip needs an end date, so Yes opens a date picker seeded with the trip's end
     * date, or its start date when the end date is below 1; Later just closes the dialog.
     */
    public static class ChangeTripStatusDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("\nAdd/Edit 'End date' to settled the trip.\n\nSettle this trip?\n");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    long startDate = getArguments().getLong("start_date", 0);
                    long endDate = getArguments().getLong("end_date", 0);
                    long tripId = getArguments().getLong("trip_id", 0);
                    long currentEndDate;
                    if (endDate < 1) {
                        currentEndDate = startDate;
                    } else {
                        currentEndDate = endDate;
                    }
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("start_date", startDate);
                    bundle.putLong("end_date", currentEndDate);
                    bundle.putLong("trip_id", tripId);
                    datePickerFragment.setArguments(bundle);
                    datePickerFragment.show(getFragmentManager(), "date_picker");
                }
            });
            alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return alertDialogBuilder.create();
        }

        /**
         * End-date picker for a trip. The chosen day must be no earlier than the start date and no
         * later than today; only then is the trip stored as settled with that end date and today
         * as its update date.
         */
        public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
            private long mStartDate = 0;
            private long mEndDate = 0;
            private long mTripId = 0;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                mStartDate = getArguments().getLong("start_date", 0);
                mEndDate = getArguments().getLong("end_date", 0);
                mTripId = getArguments().getLong("trip_id", 0);

                Calendar calendar = Calendar.getInstance();
                // The picker opens on the end date passed in, which the caller already replaced
                // with the start date when missing.
                calendar.setTimeInMillis(mEndDate);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                return new DatePickerDialog(getActivity(), this, year, month, day);
            }

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // The chosen day at midnight is compared with the raw start timestamp and with
                // today at midnight. Example: a start at midnight of day 10; picking day 9 fails,
                // day 10 passes, and tomorrow fails as a future date.
                Calendar calendarEndDate = Calendar.getInstance();
                calendarEndDate.set(Calendar.DAY_OF_MONTH, day);
                calendarEndDate.set(Calendar.MONTH, month);
                calendarEndDate.set(Calendar.YEAR, year);
                calendarEndDate.set(Calendar.HOUR_OF_DAY, 0);
                calendarEndDate.set(Calendar.MINUTE, 0);
                calendarEndDate.set(Calendar.SECOND, 0);
                calendarEndDate.set(Calendar.MILLISECOND, 0);

                Calendar calendarCurrentDate = Calendar.getInstance();
                calendarCurrentDate.set(Calendar.HOUR_OF_DAY, 0);
                calendarCurrentDate.set(Calendar.MINUTE, 0);
                calendarCurrentDate.set(Calendar.SECOND, 0);
                calendarCurrentDate.set(Calendar.MILLISECOND, 0);

                if (calendarEndDate.getTimeInMillis() < mStartDate) {

                    Toast.makeText(getActivity(), "End date should be greater than or equals to start date!", Toast.LENGTH_LONG).show();

                } else if (calendarEndDate.getTimeInMillis() > calendarCurrentDate.getTimeInMillis()) {
                    Toast.makeText(getActivity(), "End date should be less than or equals to current date!", Toast.LENGTH_LONG).show();
                } else {

                    // Only the fields needed for settling are set on a fresh Trip before
                    // settleMyTrip; the list reloads when a row changed.
                    Trip trip = new Trip();
                    trip.tripId = mTripId;
                    trip.endDateMillis = calendarEndDate.getTimeInMillis();
                    trip.updatedDateMillis = calendarCurrentDate.getTimeInMillis();
                    trip.tripSettled = 1;

                    mDbAdapter.open();
                    int rowsEffected = mDbAdapter.settleMyTrip(trip);
                    mDbAdapter.close();
                    if (rowsEffected > 0) {
                        new ExpenseFragment.MyTripsProvider().execute();
                    }
                }
            }
        }
    }

    /**
     * Confirms permanent deletion of the trip passed as trip_id, then reloads the expense list.
     */
    public static class DeleteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("\nDelete this record permanently?\n");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    long tripId = getArguments().getLong("trip_id", 0);

                    mDbAdapter.open();
                    mDbAdapter.deleteMyTrip(tripId);
                    mDbAdapter.close();

                    new ExpenseFragment.MyTripsProvider().execute();
                }
            });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return alertDialogBuilder.create();
        }
    }

    /**
     * Acts on one trip's popup menu: settle, send report or delete, each through a dialog or
     * screen bound to the trip captured at construction.
     */
    private class TripSettleMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private Trip mTrip;

        public TripSettleMenuItemClickListener(Trip trip) {
            mTrip = trip;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.action_settle:

                    // Rows of type TRIP go through the end-date dialog; any other type is settled
                    // directly after confirmation, with its end date set to its start date and
                    // today at midnight as its update date.
                    if(mTrip.typeFlag.equals("TRIP")) {
                        ChangeTripStatusDialogFragment tripStatusDialogFragment = new ChangeTripStatusDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("start_date", mTrip.startDateMillis);
                        bundle.putLong("end_date", mTrip.endDateMillis);
                        bundle.putLong("trip_id", mTrip.tripId);
                        tripStatusDialogFragment.setArguments(bundle);
                        tripStatusDialogFragment.show(getSupportFragmentManager(), "status_dialog");
                    }else{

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
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("trip", trip);
                        settledDialogFragment.setArguments(bundle);
                        settledDialogFragment.show(getSupportFragmentManager(), "settle_dialog");
                    }
                    return true;

                case R.id.action_send_report:
                    // Reports need a valid trial or a positive in-app expiry date; otherwise the
                    // subscription screen opens.
                    if(!mSharedPref.getBoolean("is_trial_valid", true)) {
                        if (mSharedPref.getLong("in_app_expiry_date", 0) <= 0) {
                            Intent subscriptionIntent = new Intent(VariousTaskActivity.this, SubscriptionScreen.class);
                            startActivity(subscriptionIntent);
                        }else{
                            checkPermissionAndSendReport();
                        }
                    }else{
                        checkPermissionAndSendReport();
                    }
                    return true;

                case R.id.action_delete:

                    DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("trip_id", mTrip.tripId);
                    deleteDialogFragment.setArguments(bundle);
                    deleteDialogFragment.show(getSupportFragmentManager(), "delete_dialog");

                    return true;
            }
            return false;
        }

        /**
         * Reads the trip's expense lines for the report, opening and closing the adapter itself;
         * dates use the activity-level formatter.
         */
        private ArrayList<ExpenseTypeModel> getTripExpenses(long tripId){
            ArrayList<ExpenseTypeModel> expenseList = new ArrayList<>();

            mDbAdapter.open();
            Cursor cursor = mDbAdapter.fetchMyTripDetailsById(tripId);
            if(cursor != null && cursor.moveToFirst()){
                do{
                    ExpenseTypeModel model = new ExpenseTypeModel();

                    model.id                    = cursor.getLong(cursor.getColumnIndex("masterId"));
                    model.name                  = cursor.getString(cursor.getColumnIndex("expenseTypeName"));
                    model.expenseDateMillis     = cursor.getLong(cursor.getColumnIndex("loggedDate"));
                    model.expenseDate           = mDateFormatter.format(model.expenseDateMillis);
                    model.stringAmount          = cursor.getString(cursor.getColumnIndex("amount"));
                    model.mDescription          = cursor.getString(cursor.getColumnIndex("details"));

                    expenseList.add(model);

                }while (cursor.moveToNext());
            }
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            mDbAdapter.close();

            return expenseList;
        }

        /**
         * Builds a one-row trip list for the spreadsheet email: serial number 1, start and end
         * dates, details, opportunity, status "Yes" when settled or empty otherwise, the total and
         * the expense lines.
         */
        private void sendTripReport(){
            Trip trip               = new Trip();
            trip.serialNo           = 1;
            trip.tripStartDate      = mDateFormatter.format(mTrip.startDateMillis);
            // A trip with no end date (0) reports none, as the list shows it.
            trip.tripEndDate        = (mTrip.endDateMillis > 0) ? mDateFormatter.format(mTrip.endDateMillis) : "";
            trip.tripDetails        = mTrip.tripDetails;
            trip.opportunityName    = mTrip.opportunityName;
            if(mTrip.tripSettled > 0){
                trip.tripStatus     = "Yes";
            }else{
                trip.tripStatus     = "";
            }
            trip.tripTotal          = mTrip.tripTotal;
            trip.setExpenseTypeList(getTripExpenses(mTrip.tripId));

            ArrayList<Trip> tripList= new ArrayList<>();
            tripList.add(trip);

            CRMUtility.emailExcelSheet(VariousTaskActivity.this,tripList);
        }

        /**
         * The report is sent only when storage write permission is already held. Below API 23 the
         * check is skipped; from API 23 on, a denied permission either opens the app's settings
         * screen when a rationale should be shown or requests the permission with code 0, and
         * nothing is sent on that tap.
         */
        private void checkPermissionAndSendReport(){
            // Runtime permission check on API 23 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(VariousTaskActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(VariousTaskActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Toast.makeText(VariousTaskActivity.this,"Enable Permission!",Toast.LENGTH_LONG).show();
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    } else {
                        ActivityCompat.requestPermissions(VariousTaskActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                } else {
                    sendTripReport();
                }
            } else {
                sendTripReport();
            }
        }
    }
}
