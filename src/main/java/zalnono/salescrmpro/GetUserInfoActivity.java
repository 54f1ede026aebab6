/*
 * Collects the user's profile (first and last name, phone, company and an email picked from the
 * device's Google accounts) and stores it in the default shared preferences under "u_"-prefixed
 * keys. onCreate fills the fields from earlier saved values, reads the opportunity count from the
 * database and starts RetrieveIPTask. That task shows a progress dialog, fetches the public IP
 * from a web page, stores it as "u_IP" and then requests a Firebase messaging token if none is
 * stored yet. Saving first passes isDataValid, then writes the fields and the device timezone, and
 * either finishes or goes on to AddOpportunityActivity. Tapping the currency view opens
 * CurrencyListActivity, and onResume refreshes the label on return.
 */
package zalnono.salescrmpro;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;

public class GetUserInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ties the picker launch in onCreate to the matching branch in onActivityResult; results with
     * any other request code are ignored there.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1;
    /**
     * Read once in onCreate; zero means no opportunities exist yet, so saving continues to
     * AddOpportunityActivity and the save button keeps its layout label.
     */
    private int mOpportunityCount = 0;
    private EditText mFirstNameBox, mLastNameBox, mPhoneNumberBox, mCompanyBox;
    private Button mEmailButton;
    private ProgressDialog mProgressDialog;
    private RetrieveIPTask mRetrieveIPTask;
    private SharedPreferences mSharedPrefs;
    private TextView mCurrencyView;
    /**
     * Set only when the currency list is opened, so the label is re-read on the next onResume
     * alone; onResume clears it so later resumes skip the read.
     */
    private boolean mReloadCurrency;
    private CheckBox mAgreeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_user_info);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mReloadCurrency = false;
        mAgreeCheckBox = findViewById(R.id.agree_box);
        mFirstNameBox = findViewById(R.id.edittext_first_name);
        mLastNameBox = findViewById(R.id.edittext_last_name);
        mEmailButton = findViewById(R.id.button_email);
        mPhoneNumberBox = findViewById(R.id.edittext_phone_number);
        mCompanyBox = findViewById(R.id.edittext_company_name);
        mFirstNameBox.setText(mSharedPrefs.getString("u_f_name", ""));
        mLastNameBox.setText(mSharedPrefs.getString("u_l_name", ""));
        // When no email is stored the button shows a prompt instead, so isDataValid checks the
        // stored "u_email" value rather than this text.
        mEmailButton.setText(mSharedPrefs.getString("u_email", "Tap here to select email id"));
        mPhoneNumberBox.setText(mSharedPrefs.getString("u_phone_number", ""));
        mCompanyBox.setText(mSharedPrefs.getString("u_company", ""));

        // The adapter is opened only for the count and closed right away.
        CRMDatabaseAdapter crmDatabaseAdapter = AppController.getInstance().getDbAdapter();
        crmDatabaseAdapter.open();
        mOpportunityCount = crmDatabaseAdapter.getTotalOpportunitiesCount();
        crmDatabaseAdapter.close();

        Button saveButton = findViewById(R.id.save_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        mCurrencyView = findViewById(R.id.currency_view);
        mCurrencyView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (mOpportunityCount > 0)
            saveButton.setText("Save");
        // The picker offers only the two listed account types; the chosen name comes back through
        // onActivityResult, which stores it and shows it on this button.
        mEmailButton.setOnClickListener(v -> startActivityForResult(AccountPicker.
                newChooseAccountIntent(null, null, new String[]{
                        "com.google",
                        "com.google.android.legacyimap"}, false, null, null, null, null), REQUEST_CODE_PICK_ACCOUNT));
        TextView termsView = findViewById(R.id.terms_view);
        // Lets links in the terms text respond to taps.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        // A new task is started on every onCreate; its onPreExecute shows the dialog that
        // onPostExecute or onDestroy dismisses.
        mRetrieveIPTask = new RetrieveIPTask();
        mRetrieveIPTask.execute();
    }

    /* Reloads the currency if currency is changed. */
    @Override
    protected void onResume() {
        super.onResume();
        if (mReloadCurrency) {
            mReloadCurrency = false;
            mCurrencyView.setText("Your Currency: " + mSharedPrefs.getString("default_currency_symbol", "$"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. This keeps the task
        // from touching the dialog and views of a destroyed activity, so the dialog is dismissed
        // here.
        if (mRetrieveIPTask != null) mRetrieveIPTask.cancel(true);
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /* Checks if the data filled by the user is valid or not. */
    private boolean isDataValid() {
        // Checks run in order and stop at the first failure with a toast; for example a first name
        // of "  " trims to length 0 and fails before the email is looked at.
        boolean isValid = false;
        if (mFirstNameBox.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Enter valid first name!", Toast.LENGTH_LONG).show();
        } else if (mLastNameBox.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Enter valid last name!", Toast.LENGTH_LONG).show();
        } else if ((mSharedPrefs.getString("u_email", "")).length() == 0) {
            Toast.makeText(this, "Select valid email id!", Toast.LENGTH_LONG).show();
        } else if (!mAgreeCheckBox.isChecked()) {
            Toast.makeText(this, "Tick 'I agree to the above' before move ahead!", Toast.LENGTH_LONG).show();
        } else {
            isValid = true;
        }
        return isValid;
    }


    @Override
    /** Called when the account picker exits. */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // A successful result without data leaves the stored email unchanged.
                if (data != null) {
                    String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString("u_email", name);
                    editor.apply();
                    mEmailButton.setText(name);
                }
            } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:

                if (!isDataValid()) return; // return if invalid data
                // The timezone ID, read from the device default, is stored with the profile; a
                // null ID is saved as "".
                String timezoneID = TimeZone.getDefault().getID();
                if (timezoneID == null) timezoneID = "";
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString("u_f_name", mFirstNameBox.getText().toString().trim());
                // The trimmed first name is written under two keys, so both always hold the same
                // value after a save.
                editor.putString("new_u_f_name", mFirstNameBox.getText().toString().trim());
                editor.putString("u_l_name", mLastNameBox.getText().toString().trim());
                editor.putString("u_phone_number", mPhoneNumberBox.getText().toString().trim());
                editor.putString("u_company", mCompanyBox.getText().toString().trim());
                editor.putString("u_timezone", timezoneID);
                editor.apply();

                // finish() only marks this activity to close, so the following startActivity still
                // opens AddOpportunityActivity for a user with no opportunities.
                if (mOpportunityCount == 0) {
                    finish();
                    /*  Call for add opportunity activity */
                    startActivity(new Intent(GetUserInfoActivity.this, AddOpportunityActivity.class));

                } else {
                    finish();
                }
                break;
            case R.id.cancel_button:
                finish();
                break;
            case R.id.currency_view:
                // The flag is set before leaving so that onResume reloads the currency symbol once
                // the user returns.
                mReloadCurrency = true; // reload currency
                startActivity(new Intent(this, CurrencyListActivity.class));
                break;
        }
    }

    private class RetrieveIPTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays at this default when the device is offline or the fetch throws IOException, and
         * that default is what gets stored.
         */
        private String mIP = "0.0.0.0";
        /**
         * Empty means no error; only the offline branch fills it, so a failed fetch while online
         * still counts as success.
         */
        private String mErrorMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(GetUserInfoActivity.this, "Wait", "Initializing...");
            // Backing out closes the dialog but does not cancel the task, which still runs
            // onPostExecute.
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            boolean isOnline = CRMUtility.isDeviceOnline(GetUserInfoActivity.this);
            if (isOnline) {
                try {
                    // The page URL can be changed through the "ip_page_url" preference; the IP is
                    // taken from the span text in the first h1 inside the element with id
                    // "yourip".
                    Document doc = Jsoup.connect(mSharedPrefs.getString("ip_page_url", "http://www.checkip.org")).get();
                    mIP = doc.getElementById("yourip").select("h1").first().select("span").text();

                } catch (IOException e) {
                }
            } else {
                mErrorMessage = "Check your internet connection & try again!";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Guards the stored value so "u_IP" never receives null.
            if (mIP == null) mIP = "0.0.0.0";
            if (mProgressDialog != null) mProgressDialog.dismiss();

            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString("u_IP", mIP);
            editor.apply();
            if (mErrorMessage.length() == 0) {
                // A token is only requested while "u_gcm_id" still holds its "0" default, so once
                // one is saved later runs skip this block.
                if (mSharedPrefs.getString("u_gcm_id", "0").equals("0")) {
                    // Without usable Play services no token is requested and nothing else happens
                    // here.
                    if (!CRMUtility.checkPlayServices(GetUserInfoActivity.this)) {
                        return;
                    }
                    // getToken completes asynchronously; the listener saves the token on success
                    // or shows a toast and leaves "u_gcm_id" at "0" so the next run tries again.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    Toast.makeText(GetUserInfoActivity.this, "FCM Token!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Get new FCM registration token
                                String registeredToken = task.getResult();
                                SharedPreferences.Editor edit = mSharedPrefs.edit();
                                edit.putString("u_gcm_id", registeredToken);
                                edit.apply();
                            });
                }
            } else {
                Toast.makeText(GetUserInfoActivity.this, mErrorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
