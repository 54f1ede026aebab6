/*
 * Shows the yearly subscription offer or the user's current subscription, and runs in-app billing
 * setup, the inventory query and the purchase flow. Every cycle starts with CheckInternetTask: a
 * blocking progress dialog, an online check on a background thread, then a new IabHelper and its
 * setup. A successful setup registers a purchase-update receiver and queries inventory; that
 * listener fills the price text and either shows the purchase details or clears the stored expiry.
 * Subscribe launches the purchase flow, whose result goes through onActivityResult to the helper
 * and then to mPurchaseFinishedListener. Most failures end in an alert whose OK button closes the
 * screen.
 */
package zalnono.salescrmpro;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.util.IabBroadcastReceiver;
import zalnono.salescrmpro.util.IabHelper;
import zalnono.salescrmpro.util.IabResult;
import zalnono.salescrmpro.util.Inventory;
import zalnono.salescrmpro.util.Purchase;

public class SubscriptionScreen extends AppCompatActivity
        implements View.OnClickListener,
        IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Request code given to launchPurchaseFlow; the billing result returns through
     * onActivityResult, where the helper is asked to handle it.
     */
    private static final int RC_REQUEST = 10001; // for billing flow
    // Sku of the yearly subscription
    private static final String SKU_YEARLY = "crm_yearly_0720";
    // Developer payload sent with a purchase and checked afterwards
    private static final String PAYLOAD_YEARLY = "YOUR_DEVELOPER_PAYLOAD";
    // Base64-encoded public license key of the app
    private static final String BASE64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // The helper object
    private IabHelper mIabHelper;
    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver;
    // Shared Prefs Manager
    private SharedPreferences mPrefsManager;
    // Progress Dialog
    private ProgressDialog mProgressDialog;
    // Check Internet
    private CheckInternetTask mCheckInternetTask;
    // Skus for each Purchase
    private ArrayList<String> mSkuArray;

    private TextView mTitleView;
    private TextView mPackageDetailsView;
    private TextView mFeaturesView;
    private TextView mPurchasedView;
    private Button mRestoreView;
    private Button mSubscribeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same product list is used as both the item and the subscription sku lists in each
        // inventory query, and it is walked in the query listener.
        mPrefsManager = AppController.getInstance().getPrefsManager();
        mSkuArray = AppController.getInstance().getProductsList();

        mTitleView            = (TextView) findViewById(R.id.title);
        mPackageDetailsView   = (TextView) findViewById(R.id.package_details_view);
        mFeaturesView         = (TextView) findViewById(R.id.features_view);
        mPurchasedView        = (TextView) findViewById(R.id.purchased_view);
        mRestoreView          = (Button) findViewById(R.id.restore_button);
        mSubscribeView        = (Button) findViewById(R.id.subscribe_button);

        mRestoreView.setOnClickListener(this);
        mSubscribeView.setOnClickListener(this);

        // mIabHelper stays null until this task's onPostExecute, so a subscribe tap before then
        // gets the empty-helper alert.
        mCheckInternetTask = new CheckInternetTask();
        mCheckInternetTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restore_button:
                // Restore repeats the whole check-and-setup cycle, building a new IabHelper and
                // running a new inventory query.
                mCheckInternetTask = new CheckInternetTask();
                mCheckInternetTask.execute();
                break;
            case R.id.subscribe_button:
                // IabAsyncInProgressException means another helper operation is still running; the
                // alert's true flag closes the screen on OK.
                if (mIabHelper != null) try {
                    mIabHelper.launchPurchaseFlow(
                            this,
                            SKU_YEARLY,
                            RC_REQUEST,
                            mPurchaseFinishedListener,
                            PAYLOAD_YEARLY);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    alert("Yearly Package: " + e.toString(), true);
                } else {
                    alert("Empty IabHelper : Yearly Package", true);
                }
                break;
        }
    }

    IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener
            = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(final IabResult pResult) {
            // On a setup failure the progress dialog is not dismissed here; it stays behind the
            // alert until the screen closes.
            if (!pResult.isSuccess()) {
                alert("Click on RESTORE PURCHASE. OnIabSetupFinishedListener: Problem setting up in-app billing: " + pResult, true);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) {
                alert("Click on RESTORE PURCHASE. OnIabSetupFinishedListener: IabHelper is empty", true);
                return;
            }

            // Dynamically register for broadcast messages about updated purchases.
            mBroadcastReceiver = new IabBroadcastReceiver(SubscriptionScreen.this);
            // The receiver calls receivedBroadcast on this activity when purchases change, which
            // starts another inventory query.
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(mBroadcastReceiver, broadcastFilter);

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            try {
                // The true flag asks for sku details along with owned purchases, and the query
                // listener needs those details for titles and prices.
                mIabHelper.queryInventoryAsync(
                        true,
                        mSkuArray,
                        mSkuArray,
                        mQueryFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                alert("OnIabSetupFinishedListener: Error consuming premium products. Another async operation in progress.", true);
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification about updated purchases, so query the inventory again
        if (mIabHelper == null) {
            alert("receivedBroadcast: IabHelper is empty", true);
            return;
        }
        try {
            // Repeats the setup query so the screen reflects purchases made while it is open.
            mIabHelper.queryInventoryAsync(
                    true,
                    mSkuArray,
                    mSkuArray,
                    mQueryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            alert("Click on RESTORE PURCHASE. receivedBroadcast : Error consuming premium products. Another async operation in progress.", true);
        }
    }

    private String mPackageTitle = "";
    private String mPackagePrice = "";

    /** Verifies the developer payload of a purchase. */
    private boolean verifyPayload(Purchase pPurchase) {
        // A purchase passes only if its payload exactly matches the one onClick sent with
        // launchPurchaseFlow, including case.
        return pPurchase.getDeveloperPayload().equals(PAYLOAD_YEARLY);
    }

    // Listener called when the inventory query has finished
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult pResult, Inventory pInventory) {
            // Is it a failure?
            if (pResult.isFailure()) {
                // The progress dialog stays up here; the alert's OK button closes the screen.
                alert("Click on RESTORE PURCHASE. QueryInventoryFinishedListener: Problem in query inventory: " + pResult, true);
                return;
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            // Verify  purchase
            boolean isPurchased = false;
            Purchase purchase;
            // mPackageTitle is overwritten for every sku that has details, so the last such sku
            // wins. With list [A, yearly] the title is the yearly one; with [yearly, A] it is A's.
            // Price and purchase are read only for SKU_YEARLY.
            for (int i=0; i < mSkuArray.size(); i++) {
                String sku = mSkuArray.get(i);
                if (pInventory.getSkuDetails(sku) != null) {
                    mPackageTitle = pInventory.getSkuDetails(sku).getTitle();
                    // Removes this fixed suffix from the store title, so a title ending in it is
                    // shown without it.
                    mPackageTitle = mPackageTitle.replace(" (Sales CRM)", "");
                    if (sku.equals(SKU_YEARLY)) {
                        mPackagePrice = pInventory.getSkuDetails(sku).getPrice();
                        mPackageDetailsView.setText("Go Premium - Only " + mPackagePrice + "/year");
                        purchase = pInventory.getPurchase(sku);
                        if (purchase != null) {
                            showPurchasedDetails(purchase, mPackageTitle, mPackagePrice);
                            isPurchased = true;
                        }
                    }
                }
            }

            // With no yearly purchase found, expiry is stored as 0, replacing any expiry an
            // earlier purchase wrote.
            if (!isPurchased) {
                SharedPreferences.Editor prefsEditor = mPrefsManager.edit();
                prefsEditor.putLong("in_app_expiry_date", 0);
                prefsEditor.apply();

                mPackageDetailsView.setVisibility(View.VISIBLE);
                mFeaturesView.setVisibility(View.VISIBLE);
                mPurchasedView.setVisibility(View.GONE);
            } else {
                // The purchased text was already set by showPurchasedDetails during the loop.
                mPackageDetailsView.setVisibility(View.VISIBLE);
                mFeaturesView.setVisibility(View.GONE);
                mPurchasedView.setVisibility(View.VISIBLE);
            }
        }
    };

    // Listener called when a purchase has finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult pResult, Purchase pPurchase) {
            // The dialog is dismissed first because the failure branch only shows a toast and
            // keeps the screen open.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            if (pResult.isFailure()) {
                Toast.makeText(SubscriptionScreen.this, "Restoring "
                        + pResult.getResponse(), Toast.LENGTH_SHORT).show();
                return;
            }

            // A payload mismatch shows the alert and closes the screen, without storing any
            // subscription dates.
            if (!verifyPayload(pPurchase)) {
                alert("Error purchasing. Authenticity verification failed.", true);
                return;
            }

            // Title and price come from the last inventory query; they are still empty strings if
            // no query has finished.
            if (pPurchase.getSku().equals(SKU_YEARLY)) {
                showPurchasedDetails(pPurchase, mPackageTitle, mPackagePrice);

                alert("Subscribed successfully", false);
            }
        }
    };

    /**
     * Hides the feature list and the bottom layout, builds the details text, and stores the dates.
     * The end date is purchaseTime plus 12 months through Calendar, which clamps the day: a
     * purchase on 29 Feb ends on 28 Feb the next year.
     */
    private void showPurchasedDetails(Purchase pPurchase, String pPackageTitle, String pPackagePrice) {
        mFeaturesView.setVisibility(View.GONE);
        mPackageDetailsView.setText("Your Subscription Details");

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.GONE);

        SimpleDateFormat dateFormat = AppController.getInstance().getUserDateFormatter();

        try {
            // purchaseTime is read as epoch milliseconds; bad JSON or a missing key throws
            // JSONException, which skips all later steps and closes the screen through the alert.
            JSONObject jsonObject = new JSONObject(pPurchase.getOriginalJson());
            long subscribedOn = jsonObject.getLong("purchaseTime");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(subscribedOn);
            // Only the yearly sku gets 12 months added; any other sku would show its purchase time
            // as the end date.
            if (pPurchase.getSku().equals(SKU_YEARLY))
                calendar.add(Calendar.MONTH, 12);

            String purchasedDetails = "Package: " + pPackageTitle + "\n"
                    + "Price: " + pPackagePrice + "/year\n"
                    + "Subscribed On: " + dateFormat.format(subscribedOn);
            // A missing autoRenewing key also throws JSONException, so nothing is written to the
            // preferences.
            boolean isAutoRenewing = jsonObject.getBoolean("autoRenewing");
            if (isAutoRenewing)
                purchasedDetails += "\nYour package will renew on,\n" + dateFormat.format(calendar.getTime());
            else
                purchasedDetails += "\nYour package will expires on,\n" + dateFormat.format(calendar.getTime());
            mPurchasedView.setText(purchasedDetails);
            mPurchasedView.setVisibility(View.VISIBLE);

            // Both dates are written in one apply, and the static flag is set only after the write
            // succeeds.
            SharedPreferences.Editor prefsEditor = mPrefsManager.edit();
            prefsEditor.putLong("in_app_sub_date", subscribedOn);
            prefsEditor.putLong("in_app_expiry_date", calendar.getTimeInMillis());
            prefsEditor.apply();
            MainActivity.mIsReloadForPurchased = true;
        } catch (JSONException e) {
            alert("Original JSON : " + e.toString(), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mIabHelper == null)
            return;

        // handleActivityResult returns false for results that are not billing requests, and those
        // go to the superclass.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // After a billing result is handled, a result intent with extras starts a new
            // check-and-setup cycle to refresh the inventory display.
            if (data.getExtras() != null) {
                // Check Internet
                mCheckInternetTask = new CheckInternetTask();
                mCheckInternetTask.execute();
            }
        }
    }

    // Alert dialog to display a message
    private void alert(String message, final boolean finishApp) {
        // A false finishApp leaves the screen open after OK. Back or a tap outside also dismisses
        // the dialog without finishing, because AlertDialog is cancelable by default.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.label_action_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishApp)
                            finish();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Async Task to check internet
     */
    private class CheckInternetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays empty when the device is online; doInBackground sets it and onPostExecute reads it
         * on the main thread.
         */
        private String mException = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Display Progress bar
            mProgressDialog = ProgressDialog.show(
                    SubscriptionScreen.this, "", getString(R.string.alert_init));
            // The dialog cannot be cancelled by the user; only the query listener, the purchase
            // listener or the offline branch below dismiss it.
            mProgressDialog.setCancelable(false);
        }

        // Check the connection in a background thread
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and sets only the message string; no views are touched
            // here.
            if (!CRMUtility.isDeviceOnline(SubscriptionScreen.this))
                mException = "Check your internet connection & try again!";

            return null;
        }

        @Override
        protected void onPostExecute(Void pResult) {
            super.onPostExecute(pResult);

            // Clears the field so the finished task is no longer held.
            mCheckInternetTask = null;

            if (mException.length() == 0) {
                // Each cycle replaces mIabHelper with a new helper using the app's public key,
                // then starts setup, which calls mOnIabSetupFinishedListener.
                mIabHelper = new IabHelper(SubscriptionScreen.this, BASE64_KEY);
                mIabHelper.startSetup(mOnIabSetupFinishedListener);
            } else {
                // When offline, the dialog is closed before the alert, and the alert closes the
                // screen.
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                alert(mException, true);
            }
        }
    }
}
