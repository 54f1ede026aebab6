/*
 * Stand-in for the Google Play in-app billing service of the Play Store app (not the real
 * service): billing is supported, the yearly subscription crm_yearly_0720 is offered with a title
 * and a yearly price, nothing has been bought, and a purchase ends unpaid (no payment can be taken
 * here). Nothing in the app can mark the subscription as bought: only code among the tests adds
 * a purchase to the package-private list below.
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

    // the user's purchases as JSON (productId, purchaseTime, autoRenewing); none are ever made here
    static final List<String> sPurchases = new ArrayList<>();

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
    public static List<String> getPurchases()
    {
        return new ArrayList<>(sPurchases);
    }

    /**
     * Buys a product. No payment can be taken here, so every purchase ends unpaid.
     */
    public static int buy(String sku, String developerPayload)
    {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
