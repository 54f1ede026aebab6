/*
 * Shows a month-by-month sales pipeline between a "from" month and a "to" month. onCreate builds
 * the empty list, sets both bounds, and wires the arrow buttons, month buttons and two
 * MonthYearPicker dialogs. Every change to a bound rewrites the shared static calendars and button
 * labels, then starts a new PipelineDataProvider. That task opens the database and clears the list
 * on the UI thread, walks the months in the background fetching expected and actual totals, and
 * streams each non-empty month back to the adapter. It then closes the database and shows either
 * the list or the no-result text.
 */
package zalnono.salescrmpro;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.MonthYearPicker;
import zalnono.salescrmpro.adapters.PipelineModel;
import zalnono.salescrmpro.adapters.PipelineRecyclerAdapter;

import static zalnono.salescrmpro.adapters.CRMUtility.mMonthsArrayUpper;

public class PipelineListActivity extends AppCompatActivity
        implements PipelineRecyclerAdapter.OnPipelineItemTapListener,
        View.OnClickListener {

    private RecyclerView mPipelineRecyclerView;
    private TextView mNoPipelineTextView;

    private PipelineRecyclerAdapter mPipelineRecyclerAdapter;
    private CRMDatabaseAdapter mDbAdapter;

    /**
     * These are static, so the picker callbacks, the click handler and every PipelineDataProvider
     * read and write the same calendars and buttons; each onCreate replaces them with fresh
     * instances.
     */
    private static Button mFilterFromMonthButton;
    private static Button mFilterToMonthButton;
    private static Calendar mFilterFromMonthCalendar;
    private static Calendar mFilterToMonthCalendar;

    private static MonthYearPicker mFromMonthYearPicker;
    private static MonthYearPicker mToMonthYearPicker;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pipeline_list);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        //To display back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mPipelineRecyclerView = (RecyclerView) findViewById(R.id.pipelie_recyclerView);
        mNoPipelineTextView = (TextView) findViewById(R.id.no_result);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev_month);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next_month);

        mFilterFromMonthButton = (Button) findViewById(R.id.from_month);
        mFilterToMonthButton = (Button) findViewById(R.id.to_month);

        //click listeners
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        mFilterFromMonthButton.setOnClickListener(this);
        mFilterToMonthButton.setOnClickListener(this);

        mFilterFromMonthCalendar = Calendar.getInstance();
        mFilterToMonthCalendar = Calendar.getInstance();


        // Scroll events only decide whether the toolbar is hidden; they never change the adapter
        // contents.
        mPipelineRecyclerView.setOnScrollListener(onScrollListener);

        //---------------------------------------------------------------------------------
        mPipelineRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDbAdapter = new CRMDatabaseAdapter(this);
        // The adapter starts with an empty list, and rows are added only by PipelineDataProvider.
        mPipelineRecyclerAdapter = new PipelineRecyclerAdapter(new ArrayList<PipelineModel>(), this, mDbAdapter);

        mPipelineRecyclerView.setAdapter(mPipelineRecyclerAdapter);
        //---------------------------------------------------------------------------------

        mFilterFromMonthCalendar.set(Calendar.HOUR_OF_DAY,0);
        mFilterFromMonthCalendar.set(Calendar.MINUTE,0);
        mFilterFromMonthCalendar.set(Calendar.SECOND,0);
        mFilterFromMonthCalendar.set(Calendar.MILLISECOND,0);
        mFilterFromMonthCalendar.set(Calendar.DAY_OF_MONTH,1);


        // The upper bound is midnight on the last day of the same month one year ahead, which
        // spans thirteen months. The year is added before getActualMaximum is read, so the length
        // is that of the target year's month; a February a year on may have 28 or 29 days. For
        // example, any day in March gives the 31st of March next year.
        mFilterToMonthCalendar.set(Calendar.HOUR_OF_DAY,0);
        mFilterToMonthCalendar.set(Calendar.MINUTE,0);
        mFilterToMonthCalendar.set(Calendar.SECOND,0);
        mFilterToMonthCalendar.set(Calendar.MILLISECOND,0);
        mFilterToMonthCalendar.add(Calendar.YEAR,1);
        mFilterToMonthCalendar.set(Calendar.DAY_OF_MONTH,mFilterToMonthCalendar.getActualMaximum(Calendar.DATE));

        // Calendar.MONTH is zero-based (January is 0), which matches the index into
        // mMonthsArrayUpper.
        mFilterFromMonthButton.setText(mMonthsArrayUpper[mFilterFromMonthCalendar.get(Calendar.MONTH)]+ " " +mFilterFromMonthCalendar.get(Calendar.YEAR));
        mFilterToMonthButton.setText(mMonthsArrayUpper[mFilterToMonthCalendar.get(Calendar.MONTH)]+ " " +mFilterToMonthCalendar.get(Calendar.YEAR));

        //---------------------------------------------------------------------------------------

        mFromMonthYearPicker = new MonthYearPicker(this);

        // The picker opens on the current lower bound. On confirm, only the month and year change,
        // so day 1 and midnight are kept, and the list reloads. If the chosen month is after the
        // upper bound, the loop runs zero times and the no-result text appears.
        mFromMonthYearPicker.build(mFilterFromMonthCalendar.get(Calendar.MONTH), mFilterFromMonthCalendar.get(Calendar.YEAR),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int month= mFromMonthYearPicker.getSelectedMonth();
                        int year = mFromMonthYearPicker.getSelectedYear();

                        mFilterFromMonthCalendar.set(Calendar.MONTH,month);
                        mFilterFromMonthCalendar.set(Calendar.YEAR,year);

                        mFilterFromMonthButton.setText(mMonthsArrayUpper[month]+ " " +year);

                        new PipelineDataProvider().execute();
                    }
                }, null);


        mToMonthYearPicker = new MonthYearPicker(this);
        mToMonthYearPicker.build(mFilterToMonthCalendar.get(Calendar.MONTH), mFilterToMonthCalendar.get(Calendar.YEAR),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int month= mToMonthYearPicker.getSelectedMonth();
                        int year = mToMonthYearPicker.getSelectedYear();

                        // move to the first day so a shorter month does not roll over
                        mFilterToMonthCalendar.set(Calendar.DAY_OF_MONTH,1);
                        mFilterToMonthCalendar.set(Calendar.MONTH,month);
                        mFilterToMonthCalendar.set(Calendar.YEAR,year);
                        // The day is pinned to the last day again so the whole chosen month passes
                        // the loop's strict < comparison.
                        mFilterToMonthCalendar.set(Calendar.DAY_OF_MONTH,mFilterToMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                        mFilterToMonthButton.setText(mMonthsArrayUpper[month]+ " " +year);

                        new PipelineDataProvider().execute();
                    }
                }, null);

        // This is the first load, using the default thirteen-month range.
        new PipelineDataProvider().execute();

    }

    @Override
    protected void onStart() {
        super.onStart();

        /* initialize screen ads*/
        CRMUtility.initScreenAds(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* display screen ads*/
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* destroy interstitial ads object */
        CRMUtility.interstitial = null;
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        boolean hideToolBar = false;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The flag takes effect only when the scroll state changes, such as a drag starting or
            // the list settling, not on every scrolled frame.
            if(hideToolBar){
                getSupportActionBar().hide();

                // Translating by minus getBottom moves the toolbar fully above the top of its
                // parent.
                mToolbar.animate().
                        translationY(-mToolbar.getBottom())
                        .setInterpolator(new AccelerateInterpolator()).start();
            }else{
                getSupportActionBar().show();
                // Show the toolbar
                mToolbar.animate().
                        translationY(0)
                        .setInterpolator(new AccelerateInterpolator()).start();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The thresholds are asymmetric: a downward step over 100 pixels hides the toolbar, an
            // upward step over 5 pixels shows it, and steps in between keep the last decision.
            if(dy > 100){
                hideToolBar = true;
            }else if(dy < -5){
                hideToolBar = false;
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
            // screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemTap(PipelineModel pipelineModal) {

    }

    /**
     * An AsyncTask instance runs only once, so every refresh creates a new one. mItemIndex counts
     * the rows this run has added, so each published month is appended after the previous one.
     */
    public class PipelineDataProvider extends AsyncTask<Void, PipelineModel, Void> {

        private ProgressDialog mProgressDialog;
        private int mItemIndex=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The database is opened on the UI thread before doInBackground uses it and closed in
            // onPostExecute. Clearing here removes rows from the previous range before new ones
            // arrive.
            mDbAdapter.open();
            mPipelineRecyclerAdapter.clearData();

            mProgressDialog = ProgressDialog.show(PipelineListActivity.this, "", "Loading...");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The stage count is stored on the adapter class before any row is published, so every
            // row built afterwards sees it.
            PipelineRecyclerAdapter.setTotalStageCount(mDbAdapter.getTotalStagesCount());

            // A copy is walked so the shared lower bound is not advanced.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mFilterFromMonthCalendar.getTimeInMillis());
            DateFormat df = new SimpleDateFormat("MM-yyyy");

            // The strict < against an upper bound of last-day midnight still includes the final
            // month, because that month's first day is earlier. For example, bounds of the 1st of
            // March and the 31st of March a year on give thirteen iterations, March through March.
            while(c.getTimeInMillis() < mFilterToMonthCalendar.getTimeInMillis()){

                // The key passed to the database methods is a two-digit month, a dash and a
                // four-digit year.
                String formattedDate = df.format(c.getTime());

                String totalMonthWiseEOVB4Stage = mDbAdapter.fetchExpectedValueOfMonth(formattedDate);
                String totalMonthWiseActualValue = mDbAdapter.fetchActualValueOfMonth(formattedDate);

                PipelineModel pipelineModel = new PipelineModel();
                pipelineModel.setEODMillis(c.getTimeInMillis());
                pipelineModel.setMonth(mMonthsArrayUpper[c.get(Calendar.MONTH)]);
                pipelineModel.setYear(String.valueOf(c.get(Calendar.YEAR)));
                pipelineModel.setTotalMonthWiseEOV(totalMonthWiseEOVB4Stage);
                pipelineModel.setActualValue(totalMonthWiseActualValue);

                // The calendar is advanced before the publish check, so empty months are still
                // stepped over; pipelineModel already holds the millis of the current month's
                // first day.
                c.add(Calendar.MONTH,1);
                // Only the exact string "0" in both totals counts as an empty month and is left
                // out.
                if(!totalMonthWiseEOVB4Stage.equals("0") || !totalMonthWiseActualValue.equals("0")) {
                    // publishProgress delivers the model to onProgressUpdate on the UI thread, so
                    // rows appear as each month is computed.
                    publishProgress(pipelineModel);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(PipelineModel... values) {
            super.onProgressUpdate(values);
            PipelineModel pipelineModel =  values[0];
            mPipelineRecyclerAdapter.addItem(pipelineModel, mItemIndex);
            mItemIndex++;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            mDbAdapter.close();
            // Exactly one of the list and the no-result text is left visible, based on how many
            // rows this run added.
            if (mPipelineRecyclerAdapter.getItemCount() > 0){
                mNoPipelineTextView.setVisibility(View.GONE);
                mPipelineRecyclerView.setVisibility(View.VISIBLE);
            }else {
                mNoPipelineTextView.setVisibility(View.VISIBLE);
                mPipelineRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.prev_month:
                // This widens the range one month back. The day stays 1, so add cannot shift it.
                // The picker is synced so it opens on the new month.
                mFilterFromMonthCalendar.add(Calendar.MONTH,-1);
                int month = mFilterFromMonthCalendar.get(Calendar.MONTH);
                int year = mFilterFromMonthCalendar.get(Calendar.YEAR);

                mFilterFromMonthButton.setText(mMonthsArrayUpper[month]+ " " +year);

                mFromMonthYearPicker.setMonthYear(month, year);

                new PipelineDataProvider().execute();

                break;

            case  R.id.next_month:
                // This widens the range one month forward. add clamps the day to the new month's
                // length but does not move it to the last day; for example, the 30th of April
                // becomes the 30th of May. The loop still covers May, since its first day is
                // earlier.
                mFilterToMonthCalendar.add(Calendar.MONTH,1);
                month = mFilterToMonthCalendar.get(Calendar.MONTH);
                year = mFilterToMonthCalendar.get(Calendar.YEAR);

                mFilterToMonthButton.setText(mMonthsArrayUpper[month]+ " " +year);

                mToMonthYearPicker.setMonthYear(month, year);

                new PipelineDataProvider().execute();

                break;

            case R.id.from_month:

                // The month buttons only open the pickers; the pickers' confirm listeners update
                // the bound and reload.
                mFromMonthYearPicker.show();

                break;

            case R.id.to_month:

                mToMonthYearPicker.show();
                break;
        }
    }

}
