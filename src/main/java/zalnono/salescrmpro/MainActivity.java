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

/**
 * The start screen of the application: the list of activities and the menu to every other screen
 */
public class MainActivity extends AppCompatActivity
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
        // first run: no profile saved yet
        if (savedInstanceState == null && PreferenceManager.getDefaultSharedPreferences(this).getString("u_f_name", "").length() == 0)
            startActivity(new Intent(this, GetUserInfoActivity.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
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
            case R.id.action_profile:
                startActivity(new Intent(this, GetUserInfoActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
