/*
 * Handles a reminder broadcast: for a positive "activity_id" it removes the stored reminder
 * matching "reminder_code", loads that activity's details and shows a notification for them.
 */
package zalnono.salescrmpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.ReminderModel;

public class LocalReminderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			long activityId = extras.getLong("activity_id", 0);
			int code = extras.getInt("reminder_code", 0);

			// A missing or zero id defaults to 0, and the broadcast is ignored.
			if (activityId > 0)
			{
				CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(context);
				dbAdapter.open();
				
				// first delete the local reminder from DB
				dbAdapter.deleteLocalReminder(code);
				
				// now, get activity details & create and show local reminder notification to user
				ReminderModel activityDetails = dbAdapter.getActivityDetails(activityId);
				dbAdapter.close();
				
				if (activityDetails != null)
				CRMUtility.showLocalNotification(context, activityDetails);
			}
		}
	}
}
