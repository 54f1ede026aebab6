/*
 * Pushes CRM activities into the user's primary Google Calendar from a started service.
 * onStartCommand builds an OAuth2 credential for the calendar scope from the account stored in
 * preferences and starts CalendarSyncTask, or stops at once when no account is stored. The task
 * reads the activities to sync from the database, inserts or updates one calendar event for each,
 * and writes the returned event ID back to the activity. The static mRunning flag keeps a second
 * start from launching another task; it is set when the task is built and cleared on completion,
 * cancellation or destroy, each of which also stops the service.
 */
package zalnono.salescrmpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;

public class GoogleCalendarSyncService extends Service {

    /**
     * Shared by every start of the service: onStartCommand does nothing while it is true.
     */
    public static boolean mRunning = false;
    private SharedPreferences mSharedPrefs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startID) {
        // A null intent or a start while a sync runs does nothing; START_NOT_STICKY keeps the
        // system from recreating the service after it is killed without pending starts.
        if (intent != null) {
            if (!mRunning) {
                mSharedPrefs = AppController.getInstance().getPrefsManager();
                String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};
                // The exponential back-off governs retries of token requests made through this
                // credential.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
                // Without a stored account no task is started, and the service stops.
                String googleAcc = mSharedPrefs.getString("google_account_to_sync", null);
                if (credential != null && googleAcc != null) {
                    credential.setSelectedAccountName(googleAcc);
                    new CalendarSyncTask(credential, getApplicationContext()).execute();
                } else {
                    stopSelf();
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRunning = false;
    }

    public class CalendarSyncTask extends AsyncTask<Void, Void, String> {

        private Context mContext;
        private com.google.api.services.calendar.Calendar mService = null;
        private GoogleAccountCredential mCredentials;
        private Exception mLastError = null;

        public CalendarSyncTask(GoogleAccountCredential credential, Context context) {
            // Set in the constructor, on the thread that calls onStartCommand, so a start arriving
            // before the background work begins already sees the flag.
            mRunning = true;
            mContext = context;
            mCredentials = credential;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The API root URL can be replaced through the "google_api_root_url" preference.
            mService = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, mCredentials).
                    setApplicationName(mContext.getString(R.string.app_name)).setRootUrl(mSharedPrefs.getString("google_api_root_url", "https://www.googleapis.com/")).build();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (CRMUtility.isDeviceOnline(mContext)) {
                    CRMDatabaseAdapter crmDatabaseAdapter = new CRMDatabaseAdapter(mContext);
                    List<ActivityModel> mActivityModelList = crmDatabaseAdapter.getActivitiesToSyncWithGoogleCalendar();
                    // Activities are sent one at a time; an exception stops the loop, but
                    // activities already synced keep their saved event IDs.
                    for (ActivityModel mActivityModel : mActivityModelList) {
                        addCalendarEvents(mActivityModel, crmDatabaseAdapter);
                    }
                } else {
                    // cancel(true) routes completion to onCancelled instead of onPostExecute; with
                    // mLastError still null, that method reports the missing connection.
                    cancel(true);
                }
                return null;
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        private void addCalendarEvents(ActivityModel mActivityModel, CRMDatabaseAdapter crmDatabaseAdapter) throws IOException {
            String eventSummary, eventDescription;
            long inAppExpiryDate = mSharedPrefs.getLong("in_app_expiry_date", 0);
            // The free-version layout applies only when no in-app expiry date is stored and the
            // trial flag is false; it puts the app name in the title and company, opportunity and
            // type in the description.
            if (inAppExpiryDate <= 0 && !mSharedPrefs.getBoolean("is_trial_valid", true)) {
                eventSummary = getString(R.string.app_name) + " (Free Version)";
                eventDescription = mActivityModel.companyName + " - " + mActivityModel.opportunityName + " - " +
                        mActivityModel.activityTypeName;
            } else {
                eventSummary = mActivityModel.companyName + " - " + mActivityModel.activityTypeName;
                eventDescription = mActivityModel.opportunityName;
            }
            Event mEvent = new Event()
                    .setSummary(eventSummary)
                    .setLocation(mActivityModel.nextDescription)
                    .setDescription(eventDescription);
            // Start and end are both set to the activity's date in the device timezone, so the
            // event has no duration.
            String mTimezone = TimeZone.getDefault().getID();
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTimeInMillis(mActivityModel.currentActivityDate);
            DateTime mStartDateTime = new DateTime(cal.getTimeInMillis());
            EventDateTime mEventDateTime = new EventDateTime().setDateTime(mStartDateTime).setTimeZone(mTimezone);
            mEvent.setStart(mEventDateTime);
            DateTime mEndDateTime = new DateTime(cal.getTimeInMillis());
            EventDateTime mEventEndDateTime = new EventDateTime().setDateTime(mEndDateTime).setTimeZone(mTimezone);
            mEvent.setEnd(mEventEndDateTime);
            // "0" marks an activity with no calendar event yet, so a new one is inserted; any
            // other value is used as the ID of the event to update.
            if (mActivityModel.calendarEventId.equals("0")) {
                mEvent = mService.events().insert("primary", mEvent).execute();
            } else {
                mEvent = mService.events().update("primary", mActivityModel.calendarEventId, mEvent).execute();
            }
            if (mEvent != null) {
                // Saving the returned ID makes the next sync of this activity update the same
                // event instead of inserting another.
                if (mEvent.getId() != null) {
                    crmDatabaseAdapter.open();
                    crmDatabaseAdapter.updateCalendarSyncDetails(mEvent.getId(), mActivityModel.activityId);
                    crmDatabaseAdapter.close();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The flag is cleared and the service stopped before the toast, which picks its text
            // from the type of the recorded error.
            mRunning = false;
            stopSelf();
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    Toast.makeText(mContext, "GooglePlayServicesAvailabilityIOException" + "\n" +
                            mLastError.toString(), Toast.LENGTH_LONG).show();
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    Toast.makeText(mContext, "UserRecoverableAuthIOException" + "\n" +
                            mLastError.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, mLastError.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, "No internet connection to sync with Google Calendar!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // On normal completion only the flag and the service are reset; nothing is shown to
            // the user.
            mRunning = false;
            stopSelf();
        }
    }

}
