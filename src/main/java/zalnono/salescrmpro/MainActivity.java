package zalnono.salescrmpro;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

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
    }
}
