package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks the subscription as bought in the billing stand-in; only the tests do this
 */
public class TestPurchases
{
    /** the subscription bought at the given time, or nothing bought with 0 */
    public static void setPurchased(long purchaseTime, boolean autoRenewing)
    {
        InAppBillingService.sPurchases.clear();
        try
        {
            if (purchaseTime > 0)
                InAppBillingService.sPurchases.add(new JSONObject().put("productId", "crm_yearly_0720")
                        .put("purchaseTime", purchaseTime).put("autoRenewing", autoRenewing).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
