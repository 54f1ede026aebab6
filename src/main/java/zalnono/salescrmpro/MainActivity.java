/*
 * Shows the activity list of the start screen and routes the menu to the app's other screens.
 * loadActivities reads activities through CRMDatabaseAdapter, using the filter held in mFilter,
 * and shows one text row per activity. The filter dialog callback replaces mFilter and reloads the
 * list. onResume reloads only when another screen has set one of the static flags, and it starts
 * the calendar sync and profile upload services when the saved preferences call for them. The
 * email callback builds a spreadsheet report for a date range and hands it to the mail composer.
 */
package zalnono.salescrmpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.ExpenseDetail;
import zalnono.salescrmpro.dialogfragments.ActivitiesFilterDialogFragment;
import zalnono.salescrmpro.dialogfragments.EmailDataDialogFragment;
import zalnono.salescrmpro.dialogfragments.SubscribeNowDialog;

/**
 * The start screen of the application: the list of activities and the menu to every other screen
 */
public class MainActivity extends AppCompatActivity implements ActivitiesFilterDialogFragment.ActivityFilterSetListener,
        EmailDataDialogFragment.EmailDataListener, SubscribeNowDialog.SubscribeListener {
    // set by the screens that change what the activity list shows
    public static boolean mReloadActivities;
    // set by the subscription screen after a purchase
    public static boolean mIsReloadForPurchased;

    /**
     * Each row of this list is built in the same order as mActivities, so a row's position indexes
     * the matching model.
     */
    private ListView mActivitiesList;
    /**
     * Replaced on each load and kept latest first by getActivities, so index 0 is the newest
     * activity and the last index is the oldest.
     */
    private ArrayList<ActivityModel> mActivities = new ArrayList<>();
    // the filter set last, handed back to the filter dialog; null until one is set
    private Bundle mFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivitiesList = findViewById(R.id.activities_list);
        mActivitiesList.setEmptyView(findViewById(R.id.empty_text));
        mActivitiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, VariousTaskActivity.class);
                // The activity id lets VariousTaskActivity open that activity rather than a blank
                // one, which is what the new-activity menu item opens.
                intent.putExtra("activity_id", mActivities.get(position).activityId);
                startActivity(intent);
            }
        });
        // mFilter is still null here, so the first load shows every activity.
        loadActivities();

        // with the trial over and no subscription, the user is offered the subscription
        SharedPreferences prefs = AppController.getInstance().getPrefsManager();
        // With no saved values the trial counts as valid and the subscription as absent, so a
        // fresh install sees no dialog. The dialog appears only when the trial has ended and no
        // expiry date above 0 is stored.
        if (!prefs.getBoolean("is_trial_valid", true) && prefs.getLong("in_app_expiry_date", 0) <= 0)
            new SubscribeNowDialog().show(getSupportFragmentManager(), "subscribe_now");
        // first run: no profile saved yet
        if (savedInstanceState == null && prefs.getString("u_f_name", "").length() == 0)
            startActivity(new Intent(this, GetUserInfoActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags lead to the same reload. They are cleared first, so one set causes exactly
        // one reload.
        if (mReloadActivities || mIsReloadForPurchased) {
            mReloadActivities = false;
            mIsReloadForPurchased = false;
            loadActivities();
        }
        // pushes the activities queued for Google Calendar when the sync is on for an account
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The sync service starts only when sync is switched on and an account has been chosen; a
        // null account means none was picked.
        if (prefs.getBoolean("is_google_calendar_sync_active", false) && prefs.getString("google_account_to_sync", null) != null)
            startService(new Intent(this, GoogleCalendarSyncService.class));
        // registers the saved profile with the cloud service until it has answered an id
        if (prefs.getString("u_f_name", "").length() > 0 && prefs.getLong("saved_user_id", 0) <= 0)
            startService(new Intent(this, SaveUserInfoService.class));
    }

    /**
     * loads the activities that pass the current filter into the list
     */
    private void loadActivities() {
        // An empty Bundle returns 0 for every getLong and false for every getBoolean.
        // getActivities reads those values as any date, every state, any type and any stage.
        Bundle filter = (mFilter != null) ? mFilter : new Bundle();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(this);
        // Each open() is counted, so it needs the close() below to release the shared database.
        dbAdapter.open();
        mActivities = dbAdapter.getActivities(filter.getLong("filter_from_date"), filter.getLong("filter_to_date"),
                filter.getBoolean("isPlanned"), filter.getBoolean("isCompleted"), filter.getBoolean("isMissed"),
                filter.getLong("filter_activity_type_to_view"), filter.getLong("stage_id"));
        dbAdapter.close();
        ArrayList<String> rows = new ArrayList<>();
        for (ActivityModel activity : mActivities)
            rows.add(activity.activityTypeName + " - " + activity.opportunityName + "\n" + activity.activityDateString);
        // A new adapter is set on each load, so the rows always match the new mActivities list.
        mActivitiesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onSetActivityFilter(long fromDate, long toDate, boolean isPlanned, boolean isCompleted, boolean isMissed,
                                    long activityTypeId, long stageId) {
        // The keys written here are the ones loadActivities reads. The same bundle is passed back
        // to the filter dialog as its arguments.
        mFilter = new Bundle();
        mFilter.putLong("filter_from_date", fromDate);
        mFilter.putLong("filter_to_date", toDate);
        mFilter.putBoolean("isPlanned", isPlanned);
        mFilter.putBoolean("isCompleted", isCompleted);
        mFilter.putBoolean("isMissed", isMissed);
        mFilter.putLong("filter_activity_type_to_view", activityTypeId);
        mFilter.putLong("stage_id", stageId);
        loadActivities();
    }

    @Override
    public void onEmailDataClicked(long startDate, long endDate) {
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(this);
        dbAdapter.open();
        ArrayList<ExpenseDetail> expenses = dbAdapter.getExpensesForReport(startDate, endDate);
        double grandTotal = 0;
        // Each trip total comes from amountText as plain digits, so it parses directly. For
        // example, totals "120" and "35.5" give 155.5, which amountText writes as "155.5".
        for (ExpenseDetail expense : expenses)
            grandTotal += Double.parseDouble(expense.total);
        // Any failure while building or mailing the report shows a toast instead of closing the
        // screen.
        try {
            String report = CRMUtility.createGeneralExcelReport(this,
                    AppController.getInstance().getPrefsManager().getString("default_currency_symbol", "$"),
                    dbAdapter.getActivitiesForReport(startDate, endDate), dbAdapter.getOpportunitiesForReport(startDate, endDate),
                    dbAdapter.getCompaniesWithContactsForReport(startDate, endDate), expenses, CRMDatabaseAdapter.amountText(grandTotal));
            CRMUtility.emailGeneralExcelSheet(this, report);
        } catch (Exception e) {
            Toast.makeText(this, "Could not create the report", Toast.LENGTH_SHORT).show();
        } finally {
            // This closes the adapter opened above on both the success and the failure path.
            dbAdapter.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                Bundle filter = mFilter;
                // This branch runs only when no filter has been set yet and the list has rows.
                // With three activities, index 2, the oldest, gives the from date and index 0, the
                // newest, gives the to date.
                if (filter == null && !mActivities.isEmpty()) {
                    // no filter yet: the dates of the whole list, from its oldest activity to its latest
                    filter = new Bundle();
                    filter.putLong("filter_from_date", mActivities.get(mActivities.size() - 1).currentActivityDate);
                    filter.putLong("filter_to_date", mActivities.get(0).currentActivityDate);
                }
                ActivitiesFilterDialogFragment filterDialog = new ActivitiesFilterDialogFragment();
                // The arguments are null when no filter has been set and the list is empty, so the
                // dialog then opens without preset dates.
                filterDialog.setArguments(filter);
                filterDialog.show(getSupportFragmentManager(), "filter_dialog");
                // Returning true marks the item as handled, so the default menu handling is
                // skipped.
                return true;
            case R.id.action_email_data:
                new EmailDataDialogFragment().show(getSupportFragmentManager(), "email_data_dialog");
                return true;
            case R.id.action_feedback:
                CRMUtility.sendFeedback(this);
                return true;
            case R.id.action_new_company:
                startActivity(new Intent(this, AddCompanyWithContactPersonActivity.class));
                return true;
            case R.id.action_subscription:
                startActivity(new Intent(this, SubscriptionScreen.class));
                return true;
            case R.id.action_invoices:
                startActivity(new Intent(this, InvoiceListActivity.class));
                return true;
            case R.id.action_invoice_settings:
                startActivity(new Intent(this, InvoiceSettingActivity.class));
                return true;
            case R.id.action_masters:
                startActivity(new Intent(this, MasterManipulationActivity.class));
                return true;
            case R.id.action_currency:
                startActivity(new Intent(this, CurrencyListActivity.class));
                return true;
            case R.id.action_backup_restore:
                startActivity(new Intent(this, BackupRestoreActivity.class));
                return true;
            case R.id.action_calendar_sync:
                startActivity(new Intent(this, GoogleSyncActivity.class));
                return true;
            case R.id.action_new_opportunity:
                startActivity(new Intent(this, AddOpportunityActivity.class));
                return true;
            case R.id.action_new_activity:
                startActivity(new Intent(this, VariousTaskActivity.class));
                return true;
            case R.id.action_trips:
                startActivity(new Intent(this, MyTripsActivity.class));
                return true;
            case R.id.action_added_expenses:
                startActivity(new Intent(this, AddedExpenseListActivity.class));
                return true;
            case R.id.action_pipeline:
                startActivity(new Intent(this, PipelineListActivity.class));
                return true;
            case R.id.action_sales_quota:
                startActivity(new Intent(this, SalesQuotaActivity.class));
                return true;
            case R.id.action_profile:
                startActivity(new Intent(this, GetUserInfoActivity.class));
                return true;
        }
        // Item ids not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTapSubscribeNow() {
        // This opens the same subscription screen as the subscription menu item.
        startActivity(new Intent(this, SubscriptionScreen.class));
    }
}
