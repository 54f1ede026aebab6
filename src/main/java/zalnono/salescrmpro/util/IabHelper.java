package zalnono.salescrmpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to the Play billing service for the subscription screen: sets billing up, queries the
 * offered products with the user's purchases, and starts a purchase
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // the billing service's answer could not be read
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown when an operation is started while another one is still running
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    // name of the operation running, null when none is
    private String mAsyncOperation;

    /**
     * @param context           the calling screen
     * @param base64PublicKey   the app's public key for the signatures of the Play service's
     *                          purchase data; the billing service here hands out no signatures,
     *                          so the key is not used
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Checks that the billing service supports billing and tells the listener
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = InAppBillingService.isBillingSupported();
        if (response == BILLING_RESPONSE_RESULT_OK)
            listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
        else
            listener.onIabSetupFinished(new IabResult(response, "Billing is not supported."));
    }

    /**
     * Queries the user's purchases and, when asked, the details of the given products in the
     * background, then tells the listener on the main thread
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    for (String purchase : InAppBillingService.getPurchases())
                        inventory.addPurchase(new Purchase(purchase));
                    if (querySkuDetails) {
                        addSkuDetails(inventory, moreItemSkus);
                        addSkuDetails(inventory, moreSubsSkus);
                    }
                    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (JSONException e) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the billing service's answer: " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                mAsyncOperation = null;
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.execute();
    }

    private void addSkuDetails(Inventory inventory, List<String> skus) throws JSONException {
        for (String sku : skus) {
            String skuDetails = InAppBillingService.getSkuDetails(sku);
            if (skuDetails != null)
                inventory.addSkuDetails(new SkuDetails(skuDetails));
        }
    }

    /**
     * Asks the billing service to buy the product with the given developer payload. The service
     * here takes no payment and answers with a failure, so the listener gets no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        int response = InAppBillingService.buy(sku, extraData);
        mAsyncOperation = null;
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
    }

    /**
     * Handles the result of a purchase screen. The purchase flow here starts no screen, so no
     * result is the helper's.
     * @return  true when the result was the helper's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
    }
}
