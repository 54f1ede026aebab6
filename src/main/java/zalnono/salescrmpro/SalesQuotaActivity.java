/*
 * Shows sales quotas in two swipeable tabs: a list of monthly targets with the amount still
 * remaining, and a line chart comparing expected and actual EOV over a six-month window. The
 * activity and its static nested fragments, task and dialog share state through static fields, so
 * onCreate sets the activity reference, the load flag and the reload-month list before the pager
 * builds the fragments. The list fragment starts a background task that reads every quota from the
 * database and publishes rows one at a time to the recycler adapter. After an add returns or a
 * delete is confirmed, the chart value lists are cleared, refilled for the months currently shown,
 * and redrawn. Each database use is wrapped in open and close calls on one shared adapter.
 */
package zalnono.salescrmpro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.QuotaRecyclerAdapter;
import zalnono.salescrmpro.adapters.TargetModel;

/**
 * An activity with two tabs, a quota list and a report chart, shown with a {@link TabLayout}
 * and a {@link ViewPager}.
 */
public class SalesQuotaActivity extends AppCompatActivity implements QuotaRecyclerAdapter.OnDeleteItemTapListener,
        ViewPager.OnPageChangeListener
{

    // Load data in reporting only when Quota added/deleted not in first time activity create
    private static boolean mFirstTimeLoad;
    private ViewPager mViewPager;
    /**
     * Static reference to the live activity, set in onCreate, so the static nested classes can
     * show the progress dialog on it and reach its action bar.
     */
    private static SalesQuotaActivity mSalesQuotaActivity;
    private FloatingActionButton mAddQuotaButton;

    private TabLayout tabLayout;
    /**
     * Static so the list fragment's scroll listener can slide it in and out.
     */
    private static Toolbar mToolbar;

    // Quota List View
    private static QuotaRecyclerAdapter mQuotaRecyclerAdapter;
    /**
     * One database adapter shared by the task, the delete dialog and the chart; callers open it
     * before their queries and close it after.
     */
    private static CRMDatabaseAdapter mDbAdapter;

    /**
     * Set by QuotaListFragment.onCreateView; the task and the delete dialog show one or the other
     * depending on whether the list is empty.
     */
    private static TextView mNoQuotaTextView;
    private static RecyclerView mQuotaRecyclerView;

    // QuotaLineChartFragment
    // Lists for data in chart to provide information about EOV (Expected and Actual)
    private static ArrayList<String> mReloadMonthsArray;
    /**
     * Chart y-values, one per shown month, in the same order as mReloadMonthsArray; created in
     * QuotaLineChartFragment.onCreateView and cleared before every refill, because setData appends
     * a zero and then reads exactly seven entries.
     */
    private static ArrayList<Float> yExpectedValuesArray;
    private static ArrayList<Float> yActualValuesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_quota);

        // Set before the pager creates fragments, whose code reads these static fields.
        mSalesQuotaActivity = this;
        // Stays true until a quota is added, so the list loader does not rebuild the chart; on
        // first load the chart fragment fills itself in its own onCreateView.
        mFirstTimeLoad = true;

        // Created here because the chart fragment clears and fills it while its view is built.
        mReloadMonthsArray = new ArrayList<>();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Shows the up arrow; taps on it arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);

        setupViewPager(mViewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs after the adapter is set, so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // database adapter, opened around each use
        mDbAdapter = new CRMDatabaseAdapter(this);

        // Floating Button for opening AddQuotaActivity
        mAddQuotaButton = (FloatingActionButton)findViewById(R.id.fab);
        mAddQuotaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent addQuotaIntent = new Intent(SalesQuotaActivity.this, AddSalesQuotaActivity.class);
                // Request code 100 is matched in onActivityResult to reload the list and chart
                // after a quota is saved.
                startActivityForResult(addQuotaIntent, 100);
            }
        });
    }

    /**
     * Adds the list page first and the report page second; onPageSelected relies on this order,
     * treating any position above 0 as the report.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new QuotaListFragment(), "Quota");
        adapter.addFragment(new QuotaLineChartFragment(), "Report");

        viewPager.setAdapter(adapter);
    }

    /**
     * Required by the listener interface; no scroll handling is needed.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    /**
     * Position 0 is the quota list, the only tab where adding a quota is offered.
     */
    @Override
    public void onPageSelected(int position)
    {
        // DISABLE FLOATING BUTTON ON REPORT TAB
        if ( position > 0 )
            mAddQuotaButton.setVisibility(View.GONE);
        else
            mAddQuotaButton.setVisibility(View.VISIBLE);

    }

    /**
     * Required by the listener interface; state changes are not used.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * An {@link AsyncTask} to provide Target data to adapter.
     * When not on first load, it also refreshes the chart report.
     */
    public static class TargetDataProvider extends AsyncTask<Void, TargetModel, Void>
    {

        private ProgressDialog mProgressDialog;

        /**
         * Next insertion position; each new task starts at 0, matching the adapter emptied in
         * onPreExecute, so rows keep cursor order.
         */
        private int mItemIndex = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Opened on the UI thread before doInBackground queries, and closed in onPostExecute
            // after the last row.
            mDbAdapter.open();
            // Removes old rows so a reload after an add does not duplicate the list.
            mQuotaRecyclerAdapter.clearData();
            // Modal dialog on the activity held in mSalesQuotaActivity, dismissed in
            // onPostExecute.
            mProgressDialog = ProgressDialog.show(mSalesQuotaActivity, "", "Loading...");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            TargetModel targetModel;

            Cursor cursor = mDbAdapter.getAllSalesQuotas();

            if (cursor != null)
            {
                // An empty cursor skips the loop, leaving the adapter empty so onPostExecute shows
                // the no-quota text.
                if (cursor.moveToFirst())
                {
                    // One Calendar reused for every row, reset from each row's stored time.
                    Calendar calendar = Calendar.getInstance();

                    do
                    {
                        targetModel = new TargetModel();

                        targetModel.quotaId = cursor.getLong(cursor.getColumnIndex("quotaId"));

                        // Stored as epoch milliseconds; the month name and year below are decoded
                        // from it.
                        targetModel.targetMonth = cursor.getLong(cursor.getColumnIndex("targetMonth"));

                        calendar.setTimeInMillis(targetModel.targetMonth);

                        // Calendar.MONTH is 0 for the first month, so it indexes the month name
                        // array directly.
                        targetModel.month = CRMUtility.mMonthsArrayUpper[calendar.get(Calendar.MONTH)]; // MONTH ( 0 - 11 )

                        targetModel.year = String.valueOf(calendar.get(Calendar.YEAR));

                        targetModel.eov = cursor.getString(cursor.getColumnIndex("EOV"));

                        // Get ACTUAL EOV for this month & year
                        String targetMonth = String.valueOf(calendar.get(Calendar.MONTH)+1);

                        // Builds the month key in MM-yyyy form: Calendar.MONTH 2 becomes 3, then
                        // 03, then 03- followed by the year.
                        if (targetMonth.length() < 2)
                            targetMonth = "0" + targetMonth;

                        targetMonth = targetMonth + "-" + calendar.get(Calendar.YEAR);

                        // Actual amount for that month key, as text.
                        targetModel.actualAmount = mDbAdapter.fetchActualEOVMonth(targetMonth);

                        int expectedAmount = 0, actualAmount = 0;

                        // Text that is not a whole number, such as a decimal or an empty value,
                        // counts as 0 so the subtraction still runs.
                        try
                        {
                            expectedAmount = Integer.parseInt(targetModel.eov);
                        } catch (NumberFormatException ex)
                        {
                            expectedAmount = 0;
                        }

                        try
                        {
                            // Example: expected 5000 and actual 3200 give remaining 1800; if
                            // actual is not an integer it counts as 0 and remaining is 5000.
                            actualAmount = Integer.parseInt(targetModel.actualAmount);
                        } catch (NumberFormatException ex)
                        {
                            actualAmount = 0;
                        }

                        // remaining = expected - actual
                        targetModel.remainingAmount = String.valueOf(expectedAmount - actualAmount);

                        // Hands the row to onProgressUpdate, which runs on the UI thread, so the
                        // recycler adapter is changed there rather than on this worker thread.
                        publishProgress(targetModel);
                    }
                    while (cursor.moveToNext());
                }

                // Closed here, after the loop, whether or not any row was read.
                if (!cursor.isClosed())
                    cursor.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(TargetModel... values)
        {
            super.onProgressUpdate(values);

            // Each publishProgress call passes exactly one model.
            TargetModel targetModel = values[0];
            mQuotaRecyclerAdapter.addItem(targetModel, mItemIndex);

            mItemIndex ++; // next item goes after the last one
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            mProgressDialog.dismiss();

            mDbAdapter.close();

            // Swaps between the list and the no-quota message based on how many rows arrived.
            if (mQuotaRecyclerAdapter.getItemCount() > 0 )
            {
                mNoQuotaTextView.setVisibility(View.GONE);
                mQuotaRecyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                mNoQuotaTextView.setVisibility(View.VISIBLE);
                mQuotaRecyclerView.setVisibility(View.GONE);
            }

            // not called on first time activity created in onCreate Method
            if (!mFirstTimeLoad)
            {
                // clear value arrays first
                yExpectedValuesArray.clear();
                yActualValuesArray.clear();

                // re-populate data to chart
                mDbAdapter.open();
                // The lists were just cleared because this call appends; without that, setData
                // would plot the old first seven values. The shown months are re-queried inside an
                // open database.
                QuotaLineChartFragment.getDataFromActivity();
                mDbAdapter.close();

                // Redraws the chart from the refilled lists.
                QuotaLineChartFragment.setData();
            }
        }
    } // Target Data Provider


    // Delete Sales Dialog
    public static class DeleteQuotaDialogFragment extends DialogFragment
    {
        /**
         * Confirms deletion of the quota whose database id and list position arrive in the
         * arguments set by onDeleteItemTap.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nDelete ?\n")

                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // delete sales quota
                            mDbAdapter.open();
                            // The row is removed from the database first, then from the recycler
                            // adapter by its list index.
                            mDbAdapter.deleteQuota(getArguments().getLong("id"));
                            mDbAdapter.close();

                            // 2. Delete model from adapter
                            mQuotaRecyclerAdapter.deleteItem(getArguments().getInt("index"));

                            // if adapter item count is 0 than show no sales message , it can be zero only if earlier added, otherwise not possible.
                            if ( mQuotaRecyclerAdapter.getItemCount() == 0 )
                            {
                                // Shows the no-quota message once the last row is gone.
                                mNoQuotaTextView.setVisibility(View.VISIBLE);
                                mQuotaRecyclerView.setVisibility(View.GONE);
                            }

                            // Re-calculate Expected and Actual points in chart
                            yExpectedValuesArray.clear();
                            // Both lists are emptied before getDataFromActivity appends, so
                            // setData finds six fresh values.
                            yActualValuesArray.clear();

                            // re-populate data to chart
                            mDbAdapter.open();
                            // Same refresh as after an add: the chart is rebuilt from the database
                            // for the same shown months.
                            QuotaLineChartFragment.getDataFromActivity();
                            mDbAdapter.close();

                            QuotaLineChartFragment.setData();
                        }
                    })

                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cancels without touching the database or the list.
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Called by the list adapter when delete is tapped; the id and position travel in a Bundle so
     * the dialog fragment can read them back with getArguments.
     */
    @Override
    public void onDeleteItemTap(long id, int index)
    {
        DeleteQuotaDialogFragment deleteConfirmFragment = new DeleteQuotaDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putInt("index", index);

        deleteConfirmFragment.setArguments(bundle);

        deleteConfirmFragment.show(getSupportFragmentManager(), "delete_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // The up arrow simply closes this activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result reloads; a canceled add leaves list and chart as they are.
        if ( resultCode == RESULT_OK )
        {
            // Add Sales Quota
            if ( requestCode == 100 )
            {
                // Marks the reload as not the first, so the task's onPostExecute also refreshes
                // the chart.
                mFirstTimeLoad = false;
                // A new task instance is needed because an AsyncTask can be executed only once.
                new TargetDataProvider().execute();
            }
        }
    }


/******************************************* QuotaListFragment ***************************************************
 *********************************************************************************************************************
 ******************************************************************************************************************/


    public static class QuotaListFragment extends Fragment
    {
        /**
         * Empty public constructor, needed so the framework can recreate the fragment.
         */
        public QuotaListFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_sales_quota_list, container, false);

            // Stored in the activity's static fields so the task and the delete dialog can toggle
            // them.
            mQuotaRecyclerView = (RecyclerView) rootView.findViewById(R.id.quota_recyclerView);
            mNoQuotaTextView = (TextView) rootView.findViewById(R.id.no_result);

            // listener to hide toolbar when scrolling the list items
            mQuotaRecyclerView.setOnScrollListener(onScrollListener);

            mQuotaRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // A new adapter each time the view is built, replacing the static one the task and
            // dialog use.
            mQuotaRecyclerAdapter = new QuotaRecyclerAdapter(new ArrayList<TargetModel>(), getActivity());
            mQuotaRecyclerView.setAdapter(mQuotaRecyclerAdapter);

            // Loads the list each time the view is built; whether the chart is refreshed too
            // depends on mFirstTimeLoad.
            new TargetDataProvider().execute();

            return rootView;
        }


        // on scrolling list up and down toolbar will close and open
        private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            // Decided in onScrolled and applied when the scroll state changes.
            boolean hideToolBar = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (hideToolBar) {
                    mSalesQuotaActivity.getSupportActionBar().hide();
                    // Moves the toolbar up by its bottom coordinate, taking it fully off the top
                    // of the screen.
                    mToolbar.animate().translationY(-mToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                } else {
                    mSalesQuotaActivity.getSupportActionBar().show();
                    mToolbar.animate().translationY(0).setInterpolator(new AccelerateInterpolator()).start();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A downward step over 60 pixels hides and any upward step beyond 5 pixels shows;
                // smaller steps keep the last decision, so dy 30 changes nothing.
                if (dy > 60) {
                    hideToolBar = true;
                } else if (dy < -5) {
                    hideToolBar = false;
                }
            }
        };


    } // QuotaListFragment

/************************************************* QuotaLineChartFragment ****************************************
 **************************************************************************************************************************
 ***************************************************************************************************************************/

    public static class QuotaLineChartFragment extends Fragment implements View.OnClickListener
    {
        /**
         * Static so setData, called from the task and the dialog, can reach the chart.
         */
        private static LineChart mChart;

        // TO show MONTH RANGE of which we are showing reports
        private static TextView mMonthRangeTextView;

        // used in x axis formatter
        public static ArrayList<String> mMonthsArrayList;

        /**
         * MMM yyyy with English month names, used for both the range text and the x-axis labels.
         */
        private static SimpleDateFormat mMonthFormatter;
        /**
         * Walks the months being plotted; after each fill it rests on the last shown month, which
         * the prev and next handlers step from.
         */
        private static Calendar mSixMonthsCalendar;

        /**
         * Only for the range label; it is also left on the last shown month.
         */
        private static Calendar mMonthRangeCal;

        /**
         * Empty public constructor, needed so the framework can recreate the fragment.
         */
        public QuotaLineChartFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {

            View rootView = inflater.inflate(R.layout.fragment_line_chart, container, false);

            mChart = (LineChart) rootView.findViewById(R.id.chart1);

            mMonthRangeTextView = (TextView) rootView.findViewById(R.id.month_range);

            ImageButton prevMonthBtn = (ImageButton) rootView.findViewById(R.id.prev_month);
            ImageButton nextMonthBtn = (ImageButton) rootView.findViewById(R.id.next_month);

            // Both buttons are handled by this fragment's onClick.
            prevMonthBtn.setOnClickListener(this);
            nextMonthBtn.setOnClickListener(this);

            //  create the value arrays
            yExpectedValuesArray = new ArrayList<>();
            // Created here; the task and dialog later clear and refill them, which needs this view
            // to have been built.
            yActualValuesArray = new ArrayList<>();

            mChart.setDescription("");
            mChart.setNoDataTextDescription("You need to provide data for the chart.");

            // enable touch gestures
            mChart.setTouchEnabled(true);

            mChart.setDragDecelerationFrictionCoef(0.9f);

            // enable scaling and dragging
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setDrawGridBackground(false);
            mChart.setHighlightPerDragEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            mChart.setPinchZoom(true);

            // set an alternative background color
            mChart.setBackgroundColor(Color.WHITE);

            Legend l = mChart.getLegend();
            l.setForm(Legend.LegendForm.CIRCLE);
            l.setTextSize(12f);
            l.setTextColor(Color.BLACK);
            l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

            XAxis xAxis = mChart.getXAxis();

            xAxis.setTextSize(9f);
            xAxis.setTextColor(Color.BLACK);
            xAxis.setDrawAxisLine(false);

            // Granularity 1 keeps one label per whole index, one month per entry.
            xAxis.setGranularity(1f);
            xAxis.setCenterAxisLabels(true);

            // Get six month names, starting with the current month, for x axis labels
            mMonthsArrayList = new ArrayList<>();

            mSixMonthsCalendar = Calendar.getInstance();
            // Starts one month back because the loop below adds a month before each read, so the
            // first month read is the current one.
            mSixMonthsCalendar.add(Calendar.MONTH, -1);

            // x axis labels must match the data point arrays size
            mMonthFormatter = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);

            // Month range Text View
            mMonthRangeCal = Calendar.getInstance();

            // Range text from month M, the current one, to M+5; the calendar is left on M+5.
            String monthRangeString = mMonthFormatter.format(mMonthRangeCal.getTime()) + "  to  ";
            mMonthRangeCal.add(Calendar.MONTH, 5);
            monthRangeString += mMonthFormatter.format(mMonthRangeCal.getTime());
            mMonthRangeTextView.setText(monthRangeString);

            // Cleared so the six keys added by the loop line up with the six chart values.
            mReloadMonthsArray.clear();

            mDbAdapter.open();

            // Each pass moves one month forward, records its label, and appends expected, actual
            // and the month key, keeping the lists index-aligned.
            for (int i = 0; i < 6; i++)
            {
                mSixMonthsCalendar.add(Calendar.MONTH, 1);

                mMonthsArrayList.add(mMonthFormatter.format(mSixMonthsCalendar.getTime()));

                getDataToShowInReport();
            }

            mDbAdapter.close();

            xAxis.setValueFormatter(new AxisValueFormatter()
            {
                @Override
                public String getFormattedValue(float value, AxisBase axis)
                {
                    String formattedValue = "";

                    // Uses the x value as an index into the month labels; the seventh point, index
                    // 6, and any out-of-range or negative value get an empty label.
                    if (value >= 0)
                    {
                        try
                        {
                            formattedValue = mMonthsArrayList.get((int) value); // 0,1,2,3,4,5
                        }
                        catch (Exception ex)
                        {

                        } // index out of range
                    }

                    return formattedValue;
                }

                @Override
                public int getDecimalDigits()
                {
                    // Labels are whole month indices, so no decimals.
                    return 0;
                }
            });

            YAxis leftAxis = mChart.getAxisLeft();

            leftAxis.setTextSize(10f);

            leftAxis.setTextColor(Color.BLACK);
            // The y axis starts at zero.
            leftAxis.setAxisMinValue(0f);

            leftAxis.setDrawGridLines(true);
            leftAxis.setDrawZeroLine(false);

            leftAxis.setGranularityEnabled(true);

            // Only the left axis is drawn; both data sets depend on it.
            mChart.getAxisRight().setEnabled(false);

            // Plots the six months just read.
            setData();

            return rootView;
        }

        /**
         * Builds two line sets from the value lists and hands them to the chart. It appends a
         * trailing zero to each list and reads indices 0 to 6, so each list must hold exactly six
         * values before the call; callers clear and refill them first. Entries 0 to 5 are the
         * months and entry 6 is the zero.
         */
        public static void setData()
        {
            // Append a zero point at the end, for better view of axis
            yExpectedValuesArray.add(0f);
            yActualValuesArray.add(0f);

            // Expected Values set
            ArrayList<Entry> yTargetValues = new ArrayList<>();

            for (int i = 0; i < 7; i++)
                yTargetValues.add(new Entry(i, yExpectedValuesArray.get(i)));

            // Actual Values Set
            ArrayList<Entry> yActualValues = new ArrayList<>();

            for (int i = 0; i < 7; i++)
                yActualValues.add(new Entry(i, yActualValuesArray.get(i)));

            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yTargetValues, "Expected");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.parseColor("#33691E"));
            set1.setCircleColor(Color.DKGRAY);
            set1.setLineWidth(2f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);

            set1.setFillColor(Color.parseColor("#33691E"));

            set1.setHighLightColor(Color.rgb(244, 117, 117));

            set1.setDrawCircleHole(false);

            // create a dataset and give it a type
            LineDataSet set2 = new LineDataSet(yActualValues, "Actual");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#B71C1C"));
            set2.setCircleColor(Color.DKGRAY);
            set2.setLineWidth(2f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(Color.parseColor("#B71C1C"));
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));

            //  add both data set
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set2);

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            data.setValueTextColor(Color.BLACK);
            data.setValueTextSize(6f);

            // reset the chart
            mChart.invalidate();
            // animateX replays the drawing along the x axis over 2500 milliseconds.
            mChart.animateX(2500);
            // set data
            mChart.setData(data);
        }

        /**
         * Shifts the window by six months. For next, with the window at M to M+5, the range
         * calendar goes from M+5 to M+6, prints, then moves to M+11; the month walker continues
         * from M+5 through M+6 to M+11.
         */
        @Override
        public void onClick(View v)
        {
            int id = v.getId();

            if (id == R.id.next_month)
            {
                mMonthRangeCal.add(Calendar.MONTH, 1);

                String monthRangeString = mMonthFormatter.format(mMonthRangeCal.getTime()) + "  to  ";
                mMonthRangeCal.add(Calendar.MONTH, 5);
                monthRangeString += mMonthFormatter.format(mMonthRangeCal.getTime());
                mMonthRangeTextView.setText(monthRangeString);

                // All four lists are emptied so the loop's six appends leave them aligned and
                // setData finds six values.
                mMonthsArrayList.clear();
                yExpectedValuesArray.clear();
                yActualValuesArray.clear();
                mReloadMonthsArray.clear();

                mDbAdapter.open();

                for (int i = 0; i < 6; i++) {
                    mSixMonthsCalendar.add(Calendar.MONTH, 1);

                    mMonthsArrayList.add(mMonthFormatter.format(mSixMonthsCalendar.getTime()));

                    getDataToShowInReport();
                }

                mDbAdapter.close();

                setData();
            }
            else if (id == R.id.prev_month)
            {
                // From the last shown month M+5, back 11 gives M-6 and forward 5 gives M-1, so the
                // label reads M-6 to M-1.
                mMonthRangeCal.add(Calendar.MONTH, -11);

                String monthRangeString = mMonthFormatter.format(mMonthRangeCal.getTime()) + "  to  ";
                mMonthRangeCal.add(Calendar.MONTH, 5);
                monthRangeString += mMonthFormatter.format(mMonthRangeCal.getTime());
                mMonthRangeTextView.setText(monthRangeString);

                mMonthsArrayList.clear();
                yExpectedValuesArray.clear();
                yActualValuesArray.clear();
                mReloadMonthsArray.clear();

                // Back 12 from M+5 lands on M-7, so the loop's first step reads M-6, matching the
                // label.
                mSixMonthsCalendar.add(Calendar.MONTH, -12);

                mDbAdapter.open();

                for (int i = 0; i < 6; i++) {
                    mSixMonthsCalendar.add(Calendar.MONTH, 1);

                    mMonthsArrayList.add(mMonthFormatter.format(mSixMonthsCalendar.getTime()));

                    getDataToShowInReport();
                }

                mDbAdapter.close();

                setData();
            }
        }

        // For filling chart points ACTUAL AND EXPECTED
        public static void getDataToShowInReport()
        {
            // calendar month is zero based, so 1 is added
            String targetMonth = String.valueOf(mSixMonthsCalendar.get(Calendar.MONTH) + 1);

            // Same MM-yyyy key as the list loader, so both query the same months.
            if (targetMonth.length() < 2)
                targetMonth = "0" + targetMonth;

            targetMonth = targetMonth + "-" + mSixMonthsCalendar.get(Calendar.YEAR);

            // The adapter's result must be numeric text here; Float.parseFloat throws on anything
            // it cannot parse.
            float expectedAmount = Float.parseFloat(mDbAdapter.fetchExpectedEOVByMonth(targetMonth));

            yExpectedValuesArray.add(expectedAmount);

            float actualAmount = Float.parseFloat(mDbAdapter.fetchActualEOVMonth(targetMonth));

            yActualValuesArray.add(actualAmount);

            // Saves the key so later refreshes can re-query these same months without moving the
            // calendar.
            mReloadMonthsArray.add(targetMonth);
        }

        // NOT INTO OVERRIDE , called from other classes to reload chart values for the months shown
        public static void getDataFromActivity()
        {
            // Re-queries each saved key in order and appends the results; callers clear the value
            // lists first and open the database around this call.
            for (String monthKey : mReloadMonthsArray)
            {
                float expectedAmount = Float.parseFloat(mDbAdapter.fetchExpectedEOVByMonth(monthKey));

                yExpectedValuesArray.add(expectedAmount);

                float actualAmount = Float.parseFloat(mDbAdapter.fetchActualEOVMonth(monthKey));

                yActualValuesArray.add(actualAmount);
            }
        }

    } // LINE CHART FRAGMENT


    /**
     * Inner pager adapter that keeps fragments and titles in two parallel lists, indexed by page
     * position in the order they were added.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter calls this only when it has no
            // fragment for the position yet.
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
    } // ViewPager Adapter

} // SalesQuotaActivity
