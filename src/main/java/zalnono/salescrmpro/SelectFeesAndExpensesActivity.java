/*
 * Lets the user pick a company, one of its won opportunities and a date range, then lists the
 * professional fees and out-of-pocket expenses recorded for that opportunity in the range, and
 * sends the ticked items with their totals to InvoiceReviewActivty. onCreate sets the range from
 * seven days ago up to today and fills the company spinner. Choosing a company refills the
 * opportunity spinner, choosing an opportunity loads both lists, and changing either date through
 * the nested DatePickerFragment reloads them. State lives in static fields, including a static
 * handle to the running activity, so the static loaders and the fragment can reach views, lists
 * and calendars. Each spinner's entry 0 is a placeholder matched by an empty object at index 0 of
 * its parallel object list, so spinner position i always maps to object index i.
 */
package zalnono.salescrmpro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.InvoiceOutExpenseRecyclerAdapter;
import zalnono.salescrmpro.adapters.InvoiceRecyclerAdapter;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.Stage;

/**
 * The activity is its own listener for buttons and spinners; onClick and onItemSelected both
 * branch on the id of the view that fired.
 */
public class SelectFeesAndExpensesActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener{

    /**
     * Start of the date range, kept at local midnight; onDateSet only accepts a start that is
     * strictly before mNextDateCalendar.
     */
    private static Calendar mDateCalendar;
    /**
     * End of the date range, also at midnight; onDateSet only accepts an end that is strictly
     * after mDateCalendar.
     */
    private static Calendar mNextDateCalendar;
    private static Button   mDateButton;
    private static Button   mNextDateButton;
    private static Button   CancleButton;
    private static Button   NextButton;
    private static Spinner  mCompanySpinner;
    private static Spinner mOpportunityNameSpinner;
    /**
     * Parallel to mCompanyNames: index 0 holds an empty CompanyWithContact for the "Select
     * Company" entry, and each later index holds the row whose name sits at the same spinner
     * position.
     */
    private static ArrayList<CompanyWithContact>  mCompanyObjects;
    /**
     * Parallel to mOpportunityNames in the same way, holding only the opportunities that pass the
     * won-status filter.
     */
    private static ArrayList<OpportunityDetails>  mOpportunityObjects;
    private static ArrayAdapter<String>         mCompanyAdapter;
    private static ArrayList<String>            mCompanyNames;
    private static ArrayList<String>            mOpportunityNames;

    /**
     * Shared database helper; each query in this class is wrapped in its own open() and close()
     * pair.
     */
    private static CRMDatabaseAdapter mDbAdapter;
    private static SimpleDateFormat mDateFormatter;
    /**
     * Id of the chosen opportunity. onItemSelected sets it, the loaders and the date picker use
     * it, and onClick sends it. populateOpportunityname reads it as a pending id to reselect and
     * then resets it to 0.
     */
    private static int mOpportunityIdToSelect;

    private int mActivityId;

    private static RecyclerView mFeesRecyclerView;
    /**
     * Rebuilt on every fee load; onClick reads the ticked fees back through
     * mFeesRecyclerView.getAdapter() rather than through this field.
     */
    private static InvoiceRecyclerAdapter invoiceAdapter;
    /**
     * Replaced by a fresh list on each loadActivityFees call, and passed to the fee adapter.
     */
    ArrayList<ActivityModel> FeesList;

    private static RecyclerView mExpensesRecyclerView;
    /**
     * Rebuilt on every expense load; onClick reads the ticked expenses back through
     * mExpensesRecyclerView.getAdapter().
     */
    private static InvoiceOutExpenseRecyclerAdapter outpacketinvoiceAdapter;
    /**
     * Replaced on each loadOutPocketExpenses call; expense rows are stored in the same
     * ActivityModel shape as fees.
     */
    ArrayList<ActivityModel> OutPocketExpenseList;

    private String selectedCompany;
    private String selectedOpportunity;
    private LinearLayout layout_display_taskList;
    private TextView textViewProfessionalfeesnotfound;
    private TextView textViewOutPacketExpensesnotFound;
    /**
     * Static handle to the current instance, used by the static methods as a Context and to reach
     * instance fields such as FeesList and the not-found labels.
     */
    private static SelectFeesAndExpensesActivity mselectFeesAndExpensesActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fees_and_expenses);
        // show up button on title bar that links to parent Activity or Fragment
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be assigned before populateCompanies, which uses it as the Context for the spinner
        // adapter.
        mselectFeesAndExpensesActivity = this;

        mDbAdapter = new CRMDatabaseAdapter(this);
        // Button labels show day, abbreviated month name and four-digit year in the app-wide
        // locale from CRMConstants.
        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);

        mCompanySpinner = (Spinner) findViewById(R.id.spinnerCompany);
        mOpportunityNameSpinner = (Spinner) findViewById(R.id.spinnerOpportunityName);

        mDateButton = (Button) findViewById(R.id.button_start_date);
        mNextDateButton = (Button) findViewById(R.id.button_next_date);

        mFeesRecyclerView = (RecyclerView)findViewById(R.id.recyclerView_invoice_fees);
        mExpensesRecyclerView = (RecyclerView)findViewById(R.id.recyclerView_invoice_expenses);

        textViewProfessionalfeesnotfound = (TextView)findViewById(R.id.textProfessionalfeesnotfound);
        textViewOutPacketExpensesnotFound = (TextView)findViewById(R.id.textOutPacketExpensesnotFound);
        NextButton = (Button)findViewById(R.id.button_next);
        CancleButton = (Button)findViewById(R.id.button_cancle);

        layout_display_taskList = (LinearLayout) findViewById(R.id.layout_display_taskList);

        // Each RecyclerView gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mFeesRecyclerView.setLayoutManager(mLayoutManager);

        LinearLayoutManager ExpensesLayoutManager = new LinearLayoutManager(this);
        mExpensesRecyclerView.setLayoutManager(ExpensesLayoutManager);

        // The lists must exist before populateCompanies fills them and before any spinner callback
        // indexes into them.
        mCompanyNames = new ArrayList<>();
        mOpportunityNames = new ArrayList<>();
        mCompanyObjects = new ArrayList<>();
        mOpportunityObjects = new ArrayList<>();

        // Setting the company adapter later leads the spinner to report its initial position 0,
        // which runs populateOpportunityname(0) and installs the placeholder-only opportunity
        // list.
        mCompanySpinner.setOnItemSelectedListener(this);
        mOpportunityNameSpinner.setOnItemSelectedListener(this);

        mDateButton.setOnClickListener(this);
        mNextDateButton.setOnClickListener(this);
        NextButton.setOnClickListener(this);
        CancleButton.setOnClickListener(this);

        // The default range begins at midnight seven days before today and ends at midnight today.
        mDateCalendar = getNormalizedDate();
        mDateCalendar.add(Calendar.DATE, -7);

        mNextDateCalendar = getNormalizedDate();

        // Both buttons show their dates from the start, so the labels match the calendars before
        // any picker is opened.
        mDateButton.setText(mDateFormatter.format(mDateCalendar.getTime()));
        mNextDateButton.setText(mDateFormatter.format(mNextDateCalendar.getTime()));

        populateCompanies();

    }

    /**
     * Returns the current local date with the time cut to midnight, so ranges and comparisons work
     * on whole days.
     */
    private Calendar getNormalizedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId)
    {
        // Dispatches on the spinner that fired, because both spinners share this listener.
        switch (adapterView.getId())
        {
            case R.id.spinnerCompany:
                // Position 0 is the placeholder. Passing companyId 0 makes populateOpportunityname
                // skip the query and show only "Select Opportunity". selectedCompany is left
                // unchanged, but onClick's position check stops the flow in that case.
                if (position > 0)
                {
                    // Indexing mCompanyObjects with the spinner position works only because the
                    // name and object lists are built in step with matching placeholders.
                    populateOpportunityname(mCompanyObjects.get(position).companyId);
                    selectedCompany = (String)adapterView.getItemAtPosition(position);
                }
                else
                {
                    populateOpportunityname(0);
                }
                break;
            case  R.id.spinnerOpportunityName:
                // Choosing the placeholder hides the whole fee and expense panel, which
                // loadActivityFees or loadOutPocketExpenses shows again once a real opportunity is
                // loaded.
                if(mOpportunityNameSpinner.getSelectedItemPosition() == 0)
                {
                    layout_display_taskList.setVisibility(View.GONE);
                }
                else
                {
                    layout_display_taskList.setVisibility(View.VISIBLE);
                    // With names [Select Opportunity, A, B], picking B at position 2 reads
                    // mOpportunityObjects.get(2), which is B's details. The long id is narrowed to
                    // int for the loaders and the intent extra.
                    mOpportunityIdToSelect = (int)mOpportunityObjects.get(position).opportunityId;
                    selectedOpportunity = (String)adapterView.getItemAtPosition(position);
                    // Both lists are loaded for the current date range; the date picker reloads
                    // them with this same id when the range changes.
                    loadActivityFees(mOpportunityIdToSelect);
                    loadOutPocketExpenses(mOpportunityIdToSelect);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button just finishes. Unlike onBackPressed, it sets no result code.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the company list from the database on each call. It clears both lists first so
     * repeated calls do not duplicate rows, and puts the placeholder at index 0 of each.
     */
    private static void populateCompanies()
    {
        mCompanyObjects.clear();
        mCompanyNames.clear();
        mCompanyNames.add("Select Company");
        mCompanyObjects.add(new CompanyWithContact());

        mDbAdapter.open();
        // A null cursor or zero rows leaves only the placeholder, so the spinner shows just
        // "Select Company".
        Cursor companyCursor = mDbAdapter.fetchAllCompanies();
        if (companyCursor != null)
        {
            if (companyCursor.moveToFirst())
            {
                do
                {
                    CompanyWithContact company = new CompanyWithContact();
                    // Columns are looked up by name, so the cursor from fetchAllCompanies must
                    // expose companyId and companyName.
                    company.companyId = companyCursor.getLong(companyCursor.getColumnIndex("companyId"));
                    company.companyName = companyCursor.getString(companyCursor.getColumnIndex("companyName"));

                    mCompanyNames.add(company.companyName);
                    mCompanyObjects.add(company);
                } while (companyCursor.moveToNext());
            }
            if (!companyCursor.isClosed()) {
                companyCursor.close();
            }
        }
        mDbAdapter.close();

        // A new adapter is built each time, which resets the spinner selection to position 0.
        mCompanyAdapter = new ArrayAdapter<>(mselectFeesAndExpensesActivity,
                android.R.layout.simple_spinner_item,
                mCompanyNames);
        mCompanyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mCompanySpinner.setAdapter(mCompanyAdapter);
    }

    /**
     * Refills the opportunity spinner for one company. A companyId of 0 or less skips the database
     * and leaves only the placeholder. Otherwise each opportunity of the company is kept only if
     * its stage's won status reads 1.
     */
    private static void populateOpportunityname(long companyId)
    {
        mOpportunityObjects.clear();
        mOpportunityNames.clear();
        mOpportunityNames.add("Select Opportunity");
        mOpportunityObjects.add(new OpportunityDetails());

        if (companyId > 0)
        {
            mDbAdapter.open();
            Cursor opportunityCursor = mDbAdapter.fetchOpportunity(companyId);
            if (opportunityCursor != null) {
                if (opportunityCursor.moveToFirst())
                {
                    do
                    {
                        OpportunityDetails opportunity = new OpportunityDetails();
                        opportunity.opportunityId = opportunityCursor.getLong(opportunityCursor.getColumnIndex("opportunityId"));
                        opportunity.opportunityName = opportunityCursor.getString(opportunityCursor.getColumnIndex("opportunityName"));
                        opportunity.stageId = opportunityCursor.getLong(opportunityCursor.getColumnIndex("stageId"));
                        mDbAdapter.open();
                        Stage wonstage = null;
                        // The won status is looked up per opportunity by its stageId. If the stage
                        // cursor has several rows, the loop overwrites wonstage each time, so the
                        // last row decides.
                        Cursor wonstatusCursor = mDbAdapter.fetchWonStatus(opportunity.stageId);
                        if (wonstatusCursor != null)
                        {
                            if (wonstatusCursor.moveToFirst())
                            {
                                do
                                {
                                    wonstage = new Stage();
                                    wonstage.isWon = wonstatusCursor.getInt(wonstatusCursor.getColumnIndex("wonStatus"));
                                } while (wonstatusCursor.moveToNext());
                                if (!wonstatusCursor.isClosed()) {
                                    wonstatusCursor.close();
                                }
                            }
                        }
                        // only won opportunities are listed; objects stay parallel to the spinner names
                        if(wonstage.isWon==1)
                        {
                            mOpportunityNames.add(opportunity.opportunityName);
                            mOpportunityObjects.add(opportunity);
                        }
                    } while (opportunityCursor.moveToNext());
                }
                if (!opportunityCursor.isClosed()) {
                    opportunityCursor.close();
                }
            }
            // A single close() follows the loop, after the per-row open() calls made while the
            // opportunity cursor was being read.
            mDbAdapter.close();
        }

        // A new adapter replaces the old one, so the opportunity selection falls back to the
        // placeholder unless the pending id below is found.
        ArrayAdapter<String> opportunityAdapter = new ArrayAdapter<>(mselectFeesAndExpensesActivity,
                android.R.layout.simple_spinner_item,
                mOpportunityNames);
        opportunityAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mOpportunityNameSpinner.setAdapter(opportunityAdapter);

        // An id left from an earlier opportunity choice is searched in the new list and selected
        // if present, then cleared to 0 whether or not it matched.
        if (mOpportunityIdToSelect > 0)
        {
            selectOpportunityInSpinner(mOpportunityIdToSelect, mOpportunityObjects);
            mOpportunityIdToSelect = 0;
        }
    }

    /**
     * Scans the object list in order and selects the first entry whose opportunityId equals oppId;
     * with no match, the spinner selection is left as it was.
     */
    private static void selectOpportunityInSpinner(int oppId,
                                                     ArrayList<OpportunityDetails> opportunityObjects)
    {
        int size = opportunityObjects.size();
        for (int i = 0; i < size; ++i)
        {
            // The long opportunityId is compared with the int id after widening, so ids above the
            // int range would not match.
            if (opportunityObjects.get(i).opportunityId == oppId)
            {
                mOpportunityNameSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked button; both date buttons open the same fragment type with a
        // different date_type.
        switch (view.getId()) {
            case R.id.button_cancle:
                finish();
                break;
            case R.id.button_next:
                // Next checks, in order: a company is chosen, an opportunity is chosen, and at
                // least one of the two lists has rows. It then takes one of three paths: fees
                // only, expenses only, or both.
                if(mCompanySpinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(this, R.string.label_string_company, Toast.LENGTH_LONG).show();
                }
                else if(mOpportunityNameSpinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(this, R.string.label_string_opportunity, Toast.LENGTH_LONG).show();
                }
                else if(mselectFeesAndExpensesActivity.FeesList.size() <= 0 && mselectFeesAndExpensesActivity.OutPocketExpenseList.size() <= 0)
                {
                    Toast.makeText(this, R.string.label_string_no_fees, Toast.LENGTH_LONG).show();
                }
                else if((mselectFeesAndExpensesActivity.FeesList.size() > 0) && (mselectFeesAndExpensesActivity.OutPocketExpenseList.size() <= 0))
                {
                    // Only the adapter's selection list is checked here, since the expense list is
                    // empty on this path.
                    if(((InvoiceRecyclerAdapter)mFeesRecyclerView.getAdapter()).getSelectFeesList().size() == 0 )
                    {
                        Toast.makeText(this, R.string.label_string_professionalfees, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ArrayList<ActivityModel> selectedFees = ((InvoiceRecyclerAdapter)mFeesRecyclerView.getAdapter()).getSelectFeesList();
                        double totalAmount = 0;
                        ArrayList<String> arrayfeestaskList = new ArrayList<>();
                        ArrayList<String> arrayfeesamountList = new ArrayList<>();
                        // Each ticked fee adds its name and raw EOV string, and the parsed amount
                        // is summed. For ticked EOV values "150", "abc" and "25.5", the total is
                        // 175.5, while the amount list still carries all three strings.
                        for(int i=0;i<selectedFees.size();i++)
                        {
                            if(selectedFees.get(i).isSelected()==true)
                            {
                                String DisplayTaskName = (selectedFees.get(i).activityTypeName);
                                String Amount = (selectedFees.get(i).EOV);
                                arrayfeestaskList.add(DisplayTaskName);
                                arrayfeesamountList.add(Amount);
                                double feeAmount = 0;
                                try
                                {
                                    // An EOV that does not parse as a number adds 0 to the total,
                                    // but its text is still sent in arrayfeesamountList.
                                    feeAmount = Double.parseDouble(selectedFees.get(i).EOV);
                                }
                                catch(NumberFormatException nfe)
                                {
                                    //No value
                                }
                                totalAmount = totalAmount + feeAmount;
                            }
                        }

                        // Empty expense lists are still attached, so the review screen always
                        // receives all four list extras.
                        ArrayList<String> arrayExpensetaskList = new ArrayList<>();
                        ArrayList<String> arrayExpenseList = new ArrayList<>();

                        Intent in = new Intent(SelectFeesAndExpensesActivity.this,
                                InvoiceReviewActivty.class);
                        // Both bounds go out as text made by AppController's formatter from the
                        // calendars' epoch milliseconds, not as raw longs.
                        in.putExtra("fromdate", AppController.getInstance().getFormatterDate(mDateCalendar.getTimeInMillis()));
                        in.putExtra("todate", AppController.getInstance().getFormatterDate(mNextDateCalendar.getTimeInMillis()));
                        in.putExtra("opportunityId", mOpportunityIdToSelect);
                        in.putExtra("selectedCompany", selectedCompany);
                        in.putExtra("selectedOpportunity", selectedOpportunity);
                        in.putExtra("totalAmountfees", totalAmount);
                        // The side with no rows is sent as a total of 0.00, so both amount extras
                        // are always present as doubles.
                        in.putExtra("totalExpenseAmount", 0.00);
                        in.putStringArrayListExtra("arrayfeestaskList",arrayfeestaskList);
                        in.putStringArrayListExtra("arrayfeesamountList",arrayfeesamountList);
                        in.putStringArrayListExtra("arrayExpensetaskList",arrayExpensetaskList);
                        in.putStringArrayListExtra("arrayExpenseList",arrayExpenseList);
                        startActivity(in);
                    }
                }
                else if((mselectFeesAndExpensesActivity.FeesList.size() <= 0) && (mselectFeesAndExpensesActivity.OutPocketExpenseList.size() > 0))
                {
                    // This path mirrors the fees-only path with the roles swapped: only expenses
                    // exist, so only their selection is checked and summed.
                    if(((InvoiceOutExpenseRecyclerAdapter)mExpensesRecyclerView.getAdapter()).getSelectExpensesList().size() == 0)
                    {
                        Toast.makeText(this, R.string.label_string_outpacketexpense, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ArrayList<String> arrayfeestaskList = new ArrayList<>();
                        ArrayList<String> arrayfeesamountList = new ArrayList<>();

                        double expenseTotalAmount = 0;
                        ArrayList<String> arrayExpensetaskList = new ArrayList<>();
                        ArrayList<String> arrayExpenseList = new ArrayList<>();
                        ArrayList<ActivityModel> selectedExpenses = ((InvoiceOutExpenseRecyclerAdapter)mExpensesRecyclerView.getAdapter()).getSelectExpensesList();
                        for(int i=0;i<selectedExpenses.size();i++)
                        {
                            if(selectedExpenses.get(i).isSelected()==true)
                            {
                                String DisplayTaskName = (selectedExpenses.get(i).activityTypeName);
                                String Amount = (selectedExpenses.get(i).EOV);
                                arrayExpensetaskList.add(DisplayTaskName);
                                arrayExpenseList.add(Amount);
                                double expenseAmount = 0;
                                try
                                {
                                    // Same rule as for fees: unparsable amounts count as 0 in
                                    // expenseTotalAmount but keep their text in arrayExpenseList.
                                    expenseAmount = Double.parseDouble(selectedExpenses.get(i).EOV);
                                }
                                catch(NumberFormatException nfePacket)
                                {
                                    //No value
                                }
                                expenseTotalAmount = expenseTotalAmount + expenseAmount;
                            }
                        }

                        Intent in1 = new Intent(SelectFeesAndExpensesActivity.this,
                                InvoiceReviewActivty.class);
                        in1.putExtra("fromdate", AppController.getInstance().getFormatterDate(mDateCalendar.getTimeInMillis()));
                        in1.putExtra("todate", AppController.getInstance().getFormatterDate(mNextDateCalendar.getTimeInMillis()));
                        in1.putExtra("opportunityId", mOpportunityIdToSelect);
                        in1.putExtra("selectedCompany", selectedCompany);
                        in1.putExtra("selectedOpportunity", selectedOpportunity);
                        in1.putExtra("totalAmountfees", 0.00);
                        in1.putExtra("totalExpenseAmount", expenseTotalAmount);
                        in1.putStringArrayListExtra("arrayfeestaskList",arrayfeestaskList);
                        in1.putStringArrayListExtra("arrayfeesamountList",arrayfeesamountList);
                        in1.putStringArrayListExtra("arrayExpensetaskList",arrayExpensetaskList);
                        in1.putStringArrayListExtra("arrayExpenseList",arrayExpenseList);
                        startActivity(in1);
                    }
                }
                else
                {
                    // When both lists have rows, the toast appears only if nothing is ticked on
                    // either side. One side may still have no ticks, in which case its total is 0
                    // and its lists are empty.
                    if(((InvoiceRecyclerAdapter)mFeesRecyclerView.getAdapter()).getSelectFeesList().size() == 0 &&
                            ((InvoiceOutExpenseRecyclerAdapter)mExpensesRecyclerView.getAdapter()).getSelectExpensesList().size() == 0)
                    {
                        Toast.makeText(this, R.string.label_string_no_fees, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ArrayList<ActivityModel> selectedFees = ((InvoiceRecyclerAdapter)mFeesRecyclerView.getAdapter()).getSelectFeesList();
                        double totalAmount = 0;
                        ArrayList<String> arrayfeestaskList = new ArrayList<>();
                        ArrayList<String> arrayfeesamountList = new ArrayList<>();
                        for(int i=0;i<selectedFees.size();i++)
                        {
                            // The loops test isSelected on each entry, so only ticked items reach
                            // the extras, whatever getSelectFeesList returns.
                            if(selectedFees.get(i).isSelected())
                            {
                                String DisplayTaskName = (selectedFees.get(i).activityTypeName);
                                String Amount = (selectedFees.get(i).EOV);
                                arrayfeestaskList.add(DisplayTaskName);
                                arrayfeesamountList.add(Amount);
                                double feeAmount = 0;
                                try
                                {
                                    feeAmount = Double.parseDouble(selectedFees.get(i).EOV);
                                }
                                catch(NumberFormatException nfe)
                                {
                                    //No value
                                }
                                totalAmount = totalAmount + feeAmount;
                            }
                        }
                        double expenseTotalAmount = 0;
                        ArrayList<String> arrayExpensetaskList = new ArrayList<>();
                        ArrayList<String> arrayExpenseList = new ArrayList<>();
                        ArrayList<ActivityModel> selectedExpenses = ((InvoiceOutExpenseRecyclerAdapter)mExpensesRecyclerView.getAdapter()).getSelectExpensesList();
                        for(int i=0;i<selectedExpenses.size();i++)
                        {
                            // Expense entries are ActivityModel objects whose activityTypeName and
                            // EOV were filled from the expense columns in loadOutPocketExpenses,
                            // so the same fields are read here.
                            if(selectedExpenses.get(i).isSelected())
                            {
                                String DisplayTaskName = (selectedExpenses.get(i).activityTypeName);
                                String Amount = (selectedExpenses.get(i).EOV);
                                arrayExpensetaskList.add(DisplayTaskName);
                                arrayExpenseList.add(Amount);
                                double expenseAmount = 0;
                                try
                                {
                                    expenseAmount = Double.parseDouble(selectedExpenses.get(i).EOV);
                                }
                                catch(NumberFormatException nfePacket)
                                {
                                    //No value
                                }
                                expenseTotalAmount = expenseTotalAmount + expenseAmount;
                            }
                        }

                        Intent in1 = new Intent(SelectFeesAndExpensesActivity.this,
                                InvoiceReviewActivty.class);
                        in1.putExtra("fromdate", AppController.getInstance().getFormatterDate(mDateCalendar.getTimeInMillis()));
                        in1.putExtra("todate", AppController.getInstance().getFormatterDate(mNextDateCalendar.getTimeInMillis()));
                        // The opportunity id extra is the int set when the opportunity was chosen
                        // in onItemSelected.
                        in1.putExtra("opportunityId", mOpportunityIdToSelect);
                        in1.putExtra("selectedCompany", selectedCompany);
                        in1.putExtra("selectedOpportunity", selectedOpportunity);
                        in1.putExtra("totalAmountfees", totalAmount);
                        in1.putExtra("totalExpenseAmount", expenseTotalAmount);
                        in1.putStringArrayListExtra("arrayfeestaskList",arrayfeestaskList);
                        in1.putStringArrayListExtra("arrayfeesamountList",arrayfeesamountList);
                        in1.putStringArrayListExtra("arrayExpensetaskList",arrayExpensetaskList);
                        in1.putStringArrayListExtra("arrayExpenseList",arrayExpenseList);
                        startActivity(in1);
                    }
                }

                break;
            case R.id.button_next_date:
                // date_type 2 marks the end date for the fragment; any value other than 1 is
                // treated as the end date.
                DialogFragment nextDateFragment  = new DatePickerFragment();

                Bundle args1 = new Bundle();
                args1.putInt("date_type", 2);
                nextDateFragment.setArguments(args1);

                nextDateFragment.show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.button_start_date:
                DialogFragment fromDateFragment  = new DatePickerFragment();

                Bundle args = new Bundle();
                // date_type 1 marks the start date; the fragment reads it in onCreateDialog before
                // building the picker.
                args.putInt("date_type", 1);
                fromDateFragment.setArguments(args);

                fromDateFragment.show(getSupportFragmentManager(), "date_picker");
                break;
            default:
                break;
        }
    }

    /**
     * Static, so DatePickerFragment can call it. It queries the fees for the opportunity between
     * the start and end calendars' milliseconds, fills a fresh FeesList, and either binds a new
     * adapter or shows the not-found text.
     */
    public static void loadActivityFees(int id) {

        mselectFeesAndExpensesActivity.FeesList = new ArrayList<>();
        mselectFeesAndExpensesActivity.FeesList.clear();

        mDbAdapter.open();
        // The range bounds are read from the static calendars at call time, so a date change
        // followed by this call picks up the new range.
        Cursor mCursorFees = mDbAdapter.fetchActivityProfessionalFees(id,mDateCalendar.getTimeInMillis(),mNextDateCalendar.getTimeInMillis());
        if (mCursorFees != null)
        {
            if (mCursorFees.moveToFirst())
            {
                do {
                    ActivityModel activityfees = new ActivityModel();
                    // Each fee row keeps only activityTypeName and the EOV text, which onClick
                    // later parses as the amount.
                    activityfees.activityTypeName = mCursorFees.getString(mCursorFees.getColumnIndex("activityTypeName"));
                    activityfees.EOV = mCursorFees.getString(mCursorFees.getColumnIndex("EOV"));
                    mselectFeesAndExpensesActivity.FeesList.add(activityfees);

                }while (mCursorFees.moveToNext());
            }
            if (!mCursorFees.isClosed())
            {
                mCursorFees.close();
            }
        }
        mDbAdapter.close();

        // With rows, the panel and list are shown and a new adapter takes over FeesList. With
        // none, only the list is hidden and the not-found label is shown; the panel's own
        // visibility is left as it was.
        if (mselectFeesAndExpensesActivity.FeesList.size() > 0)
        {
            mselectFeesAndExpensesActivity.layout_display_taskList.setVisibility(View.VISIBLE);
            mFeesRecyclerView.setVisibility(View.VISIBLE);
            mselectFeesAndExpensesActivity.textViewProfessionalfeesnotfound.setVisibility(View.GONE);
            invoiceAdapter = new InvoiceRecyclerAdapter(mselectFeesAndExpensesActivity.FeesList,mselectFeesAndExpensesActivity);
            mFeesRecyclerView.setAdapter(invoiceAdapter);
        }
        else
        {
            mFeesRecyclerView.setVisibility(View.GONE);
            mselectFeesAndExpensesActivity.textViewProfessionalfeesnotfound.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same flow as loadActivityFees, but for out-of-pocket expenses, driving the expense
     * RecyclerView and its not-found label.
     */
    public static void loadOutPocketExpenses(int id) {
        mselectFeesAndExpensesActivity.OutPocketExpenseList = new ArrayList<>();
        mselectFeesAndExpensesActivity.OutPocketExpenseList.clear();
        mDbAdapter.open();
        Cursor mCursorPacketExpenses = mDbAdapter.fetchoutpocketExpenses(id,mDateCalendar.getTimeInMillis(),mNextDateCalendar.getTimeInMillis());
        if (mCursorPacketExpenses != null)
        {
            if (mCursorPacketExpenses.moveToFirst())
            {
                do {
                    ActivityModel expense = new ActivityModel();
                    // expenseTypeName and expenseAmount are stored in the fee fields
                    // activityTypeName and EOV, so the adapter and onClick can treat expenses like
                    // fees.
                    expense.activityTypeName = mCursorPacketExpenses.getString(mCursorPacketExpenses.getColumnIndex("expenseTypeName"));
                    expense.EOV = mCursorPacketExpenses.getString(mCursorPacketExpenses.getColumnIndex("expenseAmount"));
                    mselectFeesAndExpensesActivity.OutPocketExpenseList.add(expense);
                }while (mCursorPacketExpenses.moveToNext());
            }
            if (!mCursorPacketExpenses.isClosed())
            {
                mCursorPacketExpenses.close();
            }
        }
        mDbAdapter.close();

        // The panel is made visible here too, so it appears when at least one of the two loads
        // finds rows.
        if (mselectFeesAndExpensesActivity.OutPocketExpenseList.size() > 0)
        {
            mselectFeesAndExpensesActivity.layout_display_taskList.setVisibility(View.VISIBLE);
            mExpensesRecyclerView.setVisibility(View.VISIBLE);
            mselectFeesAndExpensesActivity.textViewOutPacketExpensesnotFound.setVisibility(View.GONE);

            outpacketinvoiceAdapter = new InvoiceOutExpenseRecyclerAdapter(mselectFeesAndExpensesActivity.OutPocketExpenseList,mselectFeesAndExpensesActivity);
            mExpensesRecyclerView.setAdapter(outpacketinvoiceAdapter);

        }
        else
        {
            mExpensesRecyclerView.setVisibility(View.GONE);
            mselectFeesAndExpensesActivity.textViewOutPacketExpensesnotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press returns result code 2 with an empty intent to the caller before finishing;
        // the up button and Cancel finish without this result.
        Intent a = new Intent();
        setResult(2, a);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Static nested dialog that edits one bound of the range through the activity's static
     * calendars and buttons, then reloads both lists for the opportunity in
     * mOpportunityIdToSelect.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int mDateType;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // onClick always sets date_type before showing the fragment: 1 for the start date, 2
            // for the end date.
            mDateType = getArguments().getInt("date_type");

            int year, month, day;

            if (mDateType == 1) {
                year = mDateCalendar.get(Calendar.YEAR);
                month = mDateCalendar.get(Calendar.MONTH);
                day = mDateCalendar.get(Calendar.DATE);
            } else {
                year = mNextDateCalendar.get(Calendar.YEAR);
                month = mNextDateCalendar.get(Calendar.MONTH);
                day = mNextDateCalendar.get(Calendar.DATE);
            }

            // The picker opens on the current value of the chosen bound; the month is zero-based,
            // as in Calendar, in both directions.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            // A candidate at midnight of the picked day is built first, so an invalid choice can
            // be rejected without touching the stored bound.
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.set(Calendar.DATE, dayOfMonth);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);

            if (mDateType == 1)
            {
                // The start must be strictly earlier than the end. Picking the same day as the end
                // gives equal milliseconds, which shows the toast and leaves the start unchanged.
                if (calendar.getTimeInMillis() >= mNextDateCalendar.getTimeInMillis())
                {
                    Toast.makeText(mselectFeesAndExpensesActivity, R.string.label_date_less_validation,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only the date fields of the stored calendar change; its time stays at
                    // midnight from getNormalizedDate.
                    mDateCalendar.set(Calendar.DATE, dayOfMonth);
                    mDateCalendar.set(Calendar.YEAR, year);
                    mDateCalendar.set(Calendar.MONTH, month);

                    mDateButton.setText(mDateFormatter.format(mDateCalendar.getTime()));

                    // Both lists are reloaded so the shown fees and expenses match the new start
                    // date.
                    loadActivityFees(mOpportunityIdToSelect);
                    loadOutPocketExpenses(mOpportunityIdToSelect);
                }
            }
            else
            {
                // The end must be strictly later than the start; an equal or earlier day is
                // rejected with a toast.
                if (calendar.getTimeInMillis() <= mDateCalendar.getTimeInMillis())
                {
                    Toast.makeText(mselectFeesAndExpensesActivity, R.string.label_date_greater_validation,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    mNextDateCalendar.set(Calendar.DATE, dayOfMonth);
                    mNextDateCalendar.set(Calendar.MONTH, month);
                    mNextDateCalendar.set(Calendar.YEAR, year);

                    mNextDateButton.setText(mDateFormatter.format(mNextDateCalendar.getTime()));

                    // Both lists are reloaded for the new end date, using the opportunity id that
                    // is current at this moment.
                    loadActivityFees(mOpportunityIdToSelect);
                    loadOutPocketExpenses(mOpportunityIdToSelect);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){


    }
}
