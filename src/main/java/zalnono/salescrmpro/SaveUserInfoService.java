/*
 * Registers the user with a cloud service in the background and stores the user id it returns.
 * onStartCommand starts a RegisterAsyncTask unless the static mRunning flag shows one is already
 * running. The task reads the user's profile fields from the default shared preferences and sends
 * them through GetWebServiceData.registerUser. When it finishes, it clears the flag, stops the
 * service and saves a positive id under saved_user_id.
 */
package zalnono.salescrmpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.GetWebServiceData;

public class SaveUserInfoService extends Service {
    /**
     * Static, so every instance sees it. The task's constructor sets it, and onPostExecute and
     * onDestroy clear it, so a second start while a task runs does not launch another
     * registration.
     */
    public static boolean mRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing.
        if (intent != null) {
            if (!mRunning) {
                RegisterAsyncTask registerTask=new RegisterAsyncTask(SaveUserInfoService.this);
                registerTask.execute();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so an
        // interrupted registration waits for the next explicit start.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class RegisterAsyncTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        /**
         * Stays "0" when CRMUtility.isDeviceOnline returns false, so onPostExecute parses 0 and
         * saves nothing.
         */
        private String mUserId = "0";
        SharedPreferences mSharedPrefs;

        public RegisterAsyncTask(Context context) {
            mRunning = true;
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (CRMUtility.isDeviceOnline(mContext)) {
                // Assigned only on the online path; the null check in onPostExecute depends on it
                // staying null otherwise.
                mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String cloudServiceUrl = mSharedPrefs.getString("cloud_service_url", "https://crm-cloud.example/CloudService.svc");
                String firstName = mSharedPrefs.getString("new_u_f_name", "");
                String lastName = mSharedPrefs.getString("u_l_name", "");
                String userEmail = mSharedPrefs.getString("u_email", "");
                String phoneNumber = mSharedPrefs.getString("u_phone_number", "");
                String company = mSharedPrefs.getString("u_company", "");
                String timezone = mSharedPrefs.getString("u_timezone", "");
                String gcmId = mSharedPrefs.getString("u_gcm_id", "");
                String deviceType = "Android";
                String deviceIp = mSharedPrefs.getString("u_IP", "");

                GetWebServiceData serviceData = new GetWebServiceData();
                mUserId = serviceData.registerUser(cloudServiceUrl, firstName, lastName, userEmail, phoneNumber, company, timezone, gcmId, deviceType, deviceIp);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mRunning = false;
            stopSelf();
            // An id of 0 or less leaves any previously saved id untouched.
            long userId = Long.parseLong(mUserId);
            if (userId > 0) {
                // save user id to sharedPrefs
                if(mSharedPrefs!=null){
                    SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
                    prefsEditor.putLong("saved_user_id", userId);
                    prefsEditor.apply();
                }

            }
        }
    }
}
