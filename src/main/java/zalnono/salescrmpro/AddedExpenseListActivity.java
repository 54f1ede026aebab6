package zalnono.salescrmpro;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.ExpenseDetail;
import zalnono.salescrmpro.adapters.ExpenseDetailsRecyclerAdapter;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;

/**
 * This class is use to display added expense list
 */

public class AddedExpenseListActivity extends AppCompatActivity
{
    private RecyclerView                    mExpenseDetailsRecyclerView;
    private TextView                        mNoExpenseTextView;
    private ExpenseDetailsRecyclerAdapter   mExpenseDetailsRecyclerAdapter;
    private Toolbar                         mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_added_expense_list);

        // initialize toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize view items
        mExpenseDetailsRecyclerView =   (RecyclerView) findViewById(R.id.expense_details_recyclerView);
        mNoExpenseTextView          =   (TextView) findViewById(R.id.no_result);
        // set scroll listener to hide/show toolbar according to scroll status
        mExpenseDetailsRecyclerView.setOnScrollListener(onScrollListener);
        // set layout manager for expense details recycler
        mExpenseDetailsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // set adapter for expense details recycler view
        mExpenseDetailsRecyclerAdapter  =   new ExpenseDetailsRecyclerAdapter(new ArrayList<ExpenseDetail>(), this);
        mExpenseDetailsRecyclerView.setAdapter(mExpenseDetailsRecyclerAdapter);
        // Started after the empty adapter is attached, so rows appear one by one as they are
        // published.
        new ExpenseDetailsProvider().execute();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        CRMUtility.initScreenAds(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // show interstitial ad unit
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // set interstitial to null
        CRMUtility.interstitial =   null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Scroll listener to hide/show the toolbar according to recycler view scrolling
     */
    private RecyclerView.OnScrollListener   onScrollListener    =   new RecyclerView.OnScrollListener()
    {
        // Set in onScrolled and applied only when the scroll state changes, so the toolbar moves
        // at most once per gesture phase.
        boolean hideToolBar = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (hideToolBar)
            {
                getSupportActionBar().hide();
                // Translating by the toolbar's bottom edge moves it fully above the screen.
                mToolbar.animate().translationY(-mToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            }
            else
            {
                getSupportActionBar().show();
                mToolbar.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).start();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Hysteresis: a scroll step of more than 20 px down hides, more than 5 px up shows,
            // and smaller movements keep the last decision.
            if (dy > 20)
            {
                hideToolBar = true;
            }
            else if (dy < -5)
            {
                hideToolBar = false;
            }
        }
    };

    /**
     * This class is used to fetch all added expense details and display in recycler view
     */
    public class ExpenseDetailsProvider extends AsyncTask<Void, ExpenseDetail, Void>
    {
        private ProgressDialog          mProgressDialog;
        private CRMDatabaseAdapter      mDbAdapter;
        private int                     mItemIndex;

        public ExpenseDetailsProvider()
        {
            // Insertion index for published rows, so the list keeps cursor order.
            mItemIndex  =   0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // open local sqlite db
            mDbAdapter = new CRMDatabaseAdapter(AddedExpenseListActivity.this);
            // The database is opened on the UI thread here, read in doInBackground, and closed in
            // onPostExecute. It stays open for the whole query.
            mDbAdapter.open();
            mProgressDialog = ProgressDialog.show(AddedExpenseListActivity.this, "", "Loading...");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // fetch all added expenses details
            Cursor cursor = mDbAdapter.fetchAddedExpense(0L, 0L);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // format date value
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
                    do
                    {
                        // create expense detail object and add all the details
                        ExpenseDetail expenseDetail = new ExpenseDetail();
                        // expenseDate is stored as epoch millis; format(Object) accepts the boxed
                        // Long as a time value.
                        expenseDetail.expenseDate  = simpleDateFormat.format(cursor.getLong(cursor.getColumnIndex("expenseDate")));
                        expenseDetail.opportunityName   =   cursor.getString(cursor.getColumnIndex("opportunityName"));
                        // Runs one extra query per expense row to load its types, keyed by
                        // expenseId.
                        expenseDetail.setExpenseTypeList(getAddedExpenseTypes(cursor.getLong(cursor.getColumnIndex("expenseId"))));
                        // update expense details recycler view
                        publishProgress(expenseDetail);
                    }
                    while (cursor.moveToNext());
                }

                // close the cursor after completion of expense details fetching
                if (!cursor.isClosed())     cursor.close();
            }

            return null;
        }

        /**
         * Method to fetch all expense types for selected expense details
         * @param expenseDateRowId      row id of the date for selected expenses
         * @return                      list of expense types details
         */
        private ArrayList<ExpenseTypeModel>   getAddedExpenseTypes(long expenseDateRowId)
        {
            ArrayList<ExpenseTypeModel>     expenseTypeModelList    =   new ArrayList<>();
            Cursor cursor = mDbAdapter.fetchAddedExpenseTypes(expenseDateRowId);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // create expense type and add type with the details
                        ExpenseTypeModel expenseTypeModel   =   new ExpenseTypeModel();
                        expenseTypeModel.name   =   cursor.getString(cursor.getColumnIndex("expenseTypeName"));
                        // The amount column is read as int, so fractional values are truncated.
                        expenseTypeModel.setAmount(cursor.getInt(cursor.getColumnIndex("expenseAmount")));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        // A null description is replaced with an empty string so that consumers
                        // never receive null.
                        if (description == null)    description = "";
                        expenseTypeModel.setDescription(description);

                        expenseTypeModelList.add(expenseTypeModel);
                    }
                    while (cursor.moveToNext());
                }
                // close the cursor once expense types are fetched
                if (!cursor.isClosed())     cursor.close();
            }

            return expenseTypeModelList;
        }

        @Override
        protected void onProgressUpdate(ExpenseDetail... values)
        {
            super.onProgressUpdate(values);

            // Each publishProgress call carries exactly one detail.
            ExpenseDetail   expenseDetail   =   values[0];
            // add new expense detail in recycler view data list
            mExpenseDetailsRecyclerAdapter.addItem(expenseDetail, mItemIndex);
            mItemIndex++;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // dismiss progress dialog and close the db
            mProgressDialog.dismiss();
            // Progress updates are delivered before onPostExecute, so every row has been added
            // before the database is closed.
            mDbAdapter.close();

            // show/hide no result layout according to the result of fetched items
            if (mExpenseDetailsRecyclerAdapter.getItemCount() > 0)
            {
                mNoExpenseTextView.setVisibility(View.GONE);
                mExpenseDetailsRecyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                mNoExpenseTextView.setVisibility(View.VISIBLE);
                mExpenseDetailsRecyclerView.setVisibility(View.GONE);
            }
        }
    }

}
