/*
 * Stand-in for the Google Play in-app billing service of the Play Store app (not the real
 * service): billing is supported, the yearly subscription crm_yearly_0720 is offered with a title
 * and a yearly price, nothing has been bought, and a purchase ends unpaid (no payment can be taken
 * here). Only the tests mark the subscription as bought, through setPurchased.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final String SKU_YEARLY = "crm_yearly_0720";

    // time the subscription was bought, 0 while it is not bought
    private static long sPurchaseTime;
    private static boolean sAutoRenewing;

    /**
     * Marks the subscription as bought at the given time, or as not bought with 0. Only the tests
     * call it.
     */
    public static void setPurchased(long purchaseTime, boolean autoRenewing)
    {
        sPurchaseTime = purchaseTime;
        sAutoRenewing = autoRenewing;
    }

    public static int isBillingSupported()
    {
        return RESULT_OK;
    }

    /**
     * returns the details of an offered product as JSON (productId, title, price), or null for a
     * product that is not offered
     */
    public static String getSkuDetails(String sku) throws JSONException
    {
        if (!SKU_YEARLY.equals(sku))
            return null;
        return new JSONObject()
                .put("productId", sku)
                .put("title", "Yearly Premium (Sales CRM)")
                .put("price", "$9.99")
                .toString();
    }

    /**
     * returns the user's purchases as JSON (productId, purchaseTime, autoRenewing)
     */
    public static List<String> getPurchases() throws JSONException
    {
        List<String> purchases = new ArrayList<>();
        if (sPurchaseTime > 0)
            purchases.add(new JSONObject()
                    .put("productId", SKU_YEARLY)
                    .put("purchaseTime", sPurchaseTime)
                    .put("autoRenewing", sAutoRenewing)
                    .toString());
        return purchases;
    }

    /**
     * Buys a product. No payment can be taken here, so every purchase ends unpaid.
     */
    public static int buy(String sku, String developerPayload)
    {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
