package zalnono.salescrmpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.dialogfragments.SubscribeNowDialog;

/**
 * The start screen of the application: the list of activities and the menu to every other screen
 */
public class MainActivity extends AppCompatActivity
        implements SubscribeNowDialog.SubscribeListener
{
    // set by the screens that change what the activity list shows
    public static boolean mReloadActivities;
    // set by the subscription screen after a purchase
    public static boolean mIsReloadForPurchased;

    private ListView mActivitiesList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivitiesList = findViewById(R.id.activities_list);
        mActivitiesList.setEmptyView(findViewById(R.id.empty_text));

        // with the trial over and no subscription, the user is offered the subscription
        SharedPreferences prefs = AppController.getInstance().getPrefsManager();
        if (!prefs.getBoolean("is_trial_valid", true) && prefs.getLong("in_app_expiry_date", 0) <= 0)
            new SubscribeNowDialog().show(getSupportFragmentManager(), "subscribe_now");
        // first run: no profile saved yet
        if (savedInstanceState == null && prefs.getString("u_f_name", "").length() == 0)
            startActivity(new Intent(this, GetUserInfoActivity.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // nothing on this screen shows the free-version limits yet, so a purchase only clears the flag
        mIsReloadForPurchased = false;
        // pushes the activities queued for Google Calendar when the sync is on for an account
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("is_google_calendar_sync_active", false) && prefs.getString("google_account_to_sync", null) != null)
            startService(new Intent(this, GoogleCalendarSyncService.class));
        // registers the saved profile with the cloud service until it has answered an id
        if (prefs.getString("u_f_name", "").length() > 0 && prefs.getLong("saved_user_id", 0) <= 0)
            startService(new Intent(this, SaveUserInfoService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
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
            case R.id.action_profile:
                startActivity(new Intent(this, GetUserInfoActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTapSubscribeNow()
    {
        startActivity(new Intent(this, SubscriptionScreen.class));
    }
}
