/*
 * Lets the user turn Google Calendar sync on or off and choose the Google account for it, keeping
 * both choices in the default shared preferences. onCreate builds an OAuth2 calendar credential,
 * restores any saved account, and then either shows the settings dialog or starts Play Services
 * resolution. Choosing an account saves it and runs a background task that inserts one event into
 * that account's primary calendar. Success sets the sync flag and shows a dialog whose Ok closes
 * the screen; failures lead to Play Services resolution, an authorization screen or an error
 * dialog. The pieces share state through static fields: preferences, the credential, the dialog's
 * views and the current activity, which onCreate must set before the dialogs or the task use them.
 */
package zalnono.salescrmpro;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import zalnono.salescrmpro.adapters.CRMUtility;

public class GoogleSyncActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by the dialog fragment and the task, under the keys
     * "google_account_to_sync", "is_google_calendar_sync_active" and "google_api_root_url".
     */
    private static SharedPreferences mSharedPrefs;

    /**
     * Views of the settings dialog, assigned in GoogleCalendarSyncDialogFragment.onCreateDialog;
     * onActivityResult writes the picked account into mAccountButton, so it relies on that dialog
     * having been created first.
     */
    private static Switch mSyncSwitch;
    private static TextView mPickLabel;
    private static Button mAccountButton;
    /**
     * Account name loaded from preferences; it stays null until an account has been picked and
     * saved.
     */
    private static String mGoogleAccount;

    /**
     * Request codes passed to startActivityForResult and getErrorDialog; onActivityResult tells
     * the three flows apart by them, so they must stay distinct.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    /**
     * Carries the selected account name, which decides which account's calendar the task writes
     * to.
     */
    private static GoogleAccountCredential mCredential;
    private static final String[] SCOPES = { CalendarScopes.CALENDAR };
    /**
     * Most recently created instance; the static helpers and the nested fragments and task reach
     * the activity through it.
     */
    private static GoogleSyncActivity sGoogleSyncActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because isGooglePlayServicesAvailable and acquireGooglePlayServices
        // below read it.
        sGoogleSyncActivity = this;

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The back-off policy makes the credential retry failed token fetches with growing waits
        // before giving up.
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());

        mGoogleAccount = mSharedPrefs.getString("google_account_to_sync", null);
        // Restoring the saved account lets a later tap on the switch find an account and skip the
        // picker.
        if (mCredential != null && mGoogleAccount != null)
            mCredential.setSelectedAccountName(mGoogleAccount);

        // The sync dialog is shown only when Play Services is ready. Otherwise the resolution
        // dialog reports back under REQUEST_GOOGLE_PLAY_SERVICES, and no dialog is created at that
        // point. A screen recreated from saved state gets the sync dialog back from the fragment
        // manager.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        }
        else if (savedInstanceState == null) {
            GoogleCalendarSyncDialogFragment googleCalendarSyncDialogFragment = new GoogleCalendarSyncDialogFragment();
            // Not cancelable, so back or an outside tap cannot dismiss it and leave a screen with
            // no content view; its Cancel button finishes the activity instead.
            googleCalendarSyncDialogFragment.setCancelable(false);
            googleCalendarSyncDialogFragment.show(getSupportFragmentManager(), "sync_settings");
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: after the picker returns an account, it is saved and the test insert runs; only
        // a successful insert turns sync on, in MakeRequestTask.onPostExecute.
        switch(requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or one returning no extras changes nothing, and the switch
                // stays off.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        editor.putString("google_account_to_sync", accountName);
                        // apply() writes to disk in the background, but later reads of the same
                        // preferences see the new value at once.
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        // Shows the new account in the dialog even if the task that follows fails.
                        mAccountButton.setText(accountName);

                        MakeRequestTask makeRequestTask = new MakeRequestTask(mCredential);
                        makeRequestTask.execute();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // After the user grants consent, the same insert is retried; a refusal leaves
                // everything as it was.
                if (resultCode == RESULT_OK) {
                    MakeRequestTask makeRequestTask = new MakeRequestTask(mCredential);
                    makeRequestTask.execute();
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // The error dialog's Ok only dismisses it, so the empty screen stays until the
                // user leaves it.
                if (resultCode != RESULT_OK) {
                    ErrorDialog errorDialog = new ErrorDialog();
                    Bundle errorMsg = new Bundle();
                    errorMsg.putString("msg", "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch Sales CRM");
                    errorDialog.setArguments(errorMsg);
                    errorDialog.show(sGoogleSyncActivity.getSupportFragmentManager(), "val_alert");
                }
                break;
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, including a resolvable one, is
     * treated as unavailable.
     */
    private static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(sGoogleSyncActivity);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Asks for the status again and shows a resolution dialog only for errors the user can fix;
     * for any other error nothing is shown at all.
     */
    private static void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(sGoogleSyncActivity);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * The dialog reports its outcome to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
     * MakeRequestTask.onCancelled also calls this when the API client says Play Services is
     * unavailable.
     */
    private static void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(sGoogleSyncActivity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Settings dialog holding the sync switch and the account button; the fragment is itself the
     * click listener for both, telling them apart by view id.
     */
    public static class GoogleCalendarSyncDialogFragment extends DialogFragment implements View.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Google Calendar Sync");
            // The view is inflated without a parent because the AlertDialog supplies its own
            // container once setView is called.
            View view = getActivity().getLayoutInflater().inflate(R.layout.calendar_sync_layout, null);
            mSyncSwitch = view.findViewById(R.id.sync_switch);
            mPickLabel = view.findViewById(R.id.account_label);
            mAccountButton = view.findViewById(R.id.pick_account_button);

            // A click listener, not a checked-change listener, so the setChecked calls made in
            // code below never re-enter onClick.
            mSyncSwitch.setOnClickListener(this);
            mAccountButton.setOnClickListener(this);

            alertDialogBuilder.setView(view);
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().finish();
                }
            });

            // The active state is shown only when both the flag and a saved account exist;
            // otherwise the views keep their layout defaults.
            boolean isGCalSyncActive = mSharedPrefs.getBoolean("is_google_calendar_sync_active", false);
            if (isGCalSyncActive) {
                mGoogleAccount = mSharedPrefs.getString("google_account_to_sync", null);
                if (mGoogleAccount != null) {
                    mSyncSwitch.setChecked(true);
                    mSyncSwitch.setText("Google Calendar Sync is active");
                    mPickLabel.setVisibility(View.VISIBLE);
                    mAccountButton.setText(mGoogleAccount);
                    mAccountButton.setVisibility(View.VISIBLE);
                }
            }

            return alertDialogBuilder.create();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.pick_account_button :
                    // Both branches need a connection, since the account picker and the following
                    // insert go over the network.
                    if(CRMUtility.isDeviceOnline(sGoogleSyncActivity)){
                        if (mCredential != null)
                            sGoogleSyncActivity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                        else
                            Toast.makeText(getActivity(),"Empty Credentials, try again later!",Toast.LENGTH_LONG).show();
                    }
                    else{
                        ErrorDialog errorDialog = new ErrorDialog();
                        Bundle errorMsg = new Bundle();
                        errorMsg.putString("msg","Check your internet connection & try again!");
                        errorDialog.setArguments(errorMsg);
                        errorDialog.show(sGoogleSyncActivity.getSupportFragmentManager(),"val_alert");
                    }
                    break;
                case R.id.sync_switch :
                    if (CRMUtility.isDeviceOnline(sGoogleSyncActivity)) {
                        // By the time onClick runs, the switch has already flipped, so isChecked
                        // gives the state the user just asked for.
                        if (mSyncSwitch.isChecked()) {
                            // With an account already chosen, enabling only sets the flag and runs
                            // no insert; the confirm dialog's Ok then closes the screen.
                            if (mCredential.getSelectedAccountName() != null) {
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putBoolean("is_google_calendar_sync_active", true);
                                editor.apply();
                                ConfirmDialog confirmDialog = new ConfirmDialog();
                                confirmDialog.setCancelable(false);
                                Bundle successMsg = new Bundle();
                                successMsg.putString("msg", "Google Calendar Sync is now activated.");
                                confirmDialog.setArguments(successMsg);
                                confirmDialog.show(sGoogleSyncActivity.getSupportFragmentManager(), "confirm_alert");
                            }
                            else {
                                // With no account yet, the switch is turned back off and the
                                // picker opened; sync becomes active only after a successful
                                // insert in onPostExecute.
                                mSyncSwitch.setChecked(false);
                                sGoogleSyncActivity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                            }
                        } else {
                            // Turning sync off clears only the flag; the saved account stays, so
                            // turning it on again skips the picker.
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putBoolean("is_google_calendar_sync_active", false);
                            editor.apply();
                            ConfirmDialog confirmDialog = new ConfirmDialog();
                            confirmDialog.setCancelable(false);
                            Bundle successMsg = new Bundle();
                            successMsg.putString("msg", "Google Calendar Sync deactivated.");
                            confirmDialog.setArguments(successMsg);
                            confirmDialog.show(sGoogleSyncActivity.getSupportFragmentManager(), "confirm_alert");
                        }
                    }
                    else {
                        // Undoes the user's tap so the switch matches the stored flag. Example:
                        // the switch was off, a tap checks it, and being offline it is set back to
                        // unchecked.
                        if (mSyncSwitch.isChecked())
                            mSyncSwitch.setChecked(false);
                        else
                            mSyncSwitch.setChecked(true);
                        ErrorDialog errorDialog = new ErrorDialog();
                        Bundle errorMsg = new Bundle();
                        errorMsg.putString("msg", "Check your internet connection & try again!");
                        errorDialog.setArguments(errorMsg);
                        errorDialog.show(sGoogleSyncActivity.getSupportFragmentManager(), "val_alert");
                    }
                    break;
            }
        }
    }

    /**
     * Shows the "msg" argument; its Ok closes the whole activity through the static reference, not
     * just the dialog.
     */
    public static class ConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // Callers must set an arguments bundle; if "msg" is missing, string concatenation
            // shows the text "null". The added newlines pad the message.
            alertDialogBuilder.setMessage("\n" + getArguments().get("msg") + "\n");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sGoogleSyncActivity.finish();
                }
            });
            return alertDialogBuilder.create();
        }
    }

    /**
     * Same message layout as ConfirmDialog, but Ok only dismisses, so the user stays on the
     * settings screen and can retry.
     */
    public static class ErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("\n" + getArguments().get("msg") + "\n");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            return alertDialogBuilder.create();
        }
    }


    /**
     * Inserts one event into the chosen account's primary calendar off the main thread. The result
     * is the new event id, "0" when the insert returned no event, or null when cancelled. The
     * progress dialog opened in onPreExecute is closed in onPostExecute or onCancelled.
     */
    private static class MakeRequestTask extends AsyncTask<Void, Void, String> {

        private Calendar mService = null;
        /**
         * Set only when doInBackground catches an exception; onCancelled reads it to pick a
         * recovery path, and null there means the task stopped because the device was offline.
         */
        private Exception mLastError = null;
        private ProgressDialog mProgressDialog;
        /**
         * The screen the task was started from, which owns the progress dialog. Once it is
         * destroyed (rotated or closed) the dialog's window is gone with it.
         */
        private final GoogleSyncActivity mActivity = sGoogleSyncActivity;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The API root comes from preferences when that key is set, otherwise the default
            // given here; the application name comes from the app_name string.
            mService = new Calendar.Builder(httpTransport, jsonFactory, credential).setApplicationName(sGoogleSyncActivity.getString(R.string.app_name)).setRootUrl(mSharedPrefs.getString("google_api_root_url", "https://www.googleapis.com/")).build();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Connectivity is checked again here because it can change between the tap and the
                // moment the task runs.
                if (CRMUtility.isDeviceOnline(sGoogleSyncActivity))
                    return addCalendarEvent();
                else{
                    // After cancel(true) the returned null is never delivered; onCancelled runs
                    // instead with mLastError still null.
                    cancel(true);
                    return null;
                }
            } catch (Exception e) {
                // Every exception is caught, including the auth and Play Services ones that
                // onCancelled turns into recovery screens.
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Builds a one-hour event and inserts it; an IOException from the API propagates to
         * doInBackground.
         */
        private String addCalendarEvent() throws IOException {
            Event event = new Event().setSummary("Test event !!!!").setDescription("This is a test event.");
            // The zone ID is sent with both times so the calendar reads them in the device's zone.
            String timeZone = TimeZone.getDefault().getID();
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            // The event runs 09:00 to 10:00 on 7 January 2012 in the device zone. set() keeps the
            // seconds and milliseconds from getInstance(). Start and end share that offset, so the
            // span stays exactly 3,600,000 ms.
            calendar.set(2012, java.util.Calendar.JANUARY, 7, 9, 0);
            DateTime start = new DateTime(calendar.getTimeInMillis());
            EventDateTime eventStartTime = new EventDateTime().setDateTime(start).setTimeZone(timeZone);
            event.setStart(eventStartTime);

            calendar.set(2012, java.util.Calendar.JANUARY, 7, 10, 0);
            DateTime end = new DateTime(calendar.getTimeInMillis());
            EventDateTime eventEndTime = new EventDateTime().setDateTime(end).setTimeZone(timeZone);
            event.setEnd(eventEndTime);

            // "primary" addresses the default calendar of the credential's account; execute()
            // blocks on the network, which is why this runs in doInBackground.
            Event createdEvent = mService.events().insert("primary", event).execute();
            // "0" marks an insert that returned no event; onPostExecute treats it as a failure.
            return createdEvent != null ? createdEvent.getId() : "0";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, against whichever activity is current
            // when execute() is called.
            mProgressDialog = ProgressDialog.show(sGoogleSyncActivity, "", "Loading...");
        }

        @Override
        protected void onPostExecute(String resultId) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute. The
            // progress dialog is therefore dismissed in both places. The result dialogs go to the
            // current screen; one closed meanwhile drops them, one in the background shows them
            // when it comes back.
            if (!mActivity.isDestroyed()) mProgressDialog.dismiss();
            if (resultId != null && !resultId.equals("0")){
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                // The sync flag is set only here, once a real insert has succeeded; saving an
                // account alone never sets it.
                editor.putBoolean("is_google_calendar_sync_active", true);
                editor.apply();
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setCancelable(false);
                Bundle successMsg = new Bundle();
                successMsg.putString("msg", "Google Calendar Sync is now activated.");
                confirmDialog.setArguments(successMsg);
                sGoogleSyncActivity.getSupportFragmentManager().beginTransaction().add(confirmDialog, "confirm_alert").commitAllowingStateLoss();
            }
            else{
                // Here only the "0" result is expected, since the paths that return null also
                // cancel the task and end up in onCancelled.
                ErrorDialog errorDialog = new ErrorDialog();
                Bundle errorMsg = new Bundle();
                errorMsg.putString("msg","Something went wrong, try again later!");
                errorDialog.setArguments(errorMsg);
                sGoogleSyncActivity.getSupportFragmentManager().beginTransaction().add(errorDialog, "val_alert").commitAllowingStateLoss();
            }
        }

        @Override
        protected void onCancelled() {
            if (!mActivity.isDestroyed()) mProgressDialog.dismiss();
            if (mLastError != null){
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    // Shows Play Services' own resolution dialog; its result comes back under
                    // REQUEST_GOOGLE_PLAY_SERVICES.
                    showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
                }
                else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Opens the consent screen; if the user accepts, onActivityResult runs the
                    // task again under REQUEST_AUTHORIZATION.
                    sGoogleSyncActivity.startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), REQUEST_AUTHORIZATION);
                }
                else{
                    ErrorDialog errorDialog = new ErrorDialog();
                    Bundle errorMsg = new Bundle();
                    // Any other failure shows the exception's message text.
                    errorMsg.putString("msg", "The following error occurred:\n" + mLastError.getMessage());
                    errorDialog.setArguments(errorMsg);
                    sGoogleSyncActivity.getSupportFragmentManager().beginTransaction().add(errorDialog, "val_alert").commitAllowingStateLoss();
                }
            }
            else{
                // No stored error means doInBackground cancelled the task because the device was
                // offline.
                ErrorDialog errorDialog = new ErrorDialog();
                Bundle errorMsg = new Bundle();
                errorMsg.putString("msg","Check your internet connection & try again!");
                errorDialog.setArguments(errorMsg);
                sGoogleSyncActivity.getSupportFragmentManager().beginTransaction().add(errorDialog, "val_alert").commitAllowingStateLoss();
            }
        }
    }
}
