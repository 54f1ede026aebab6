/*
 * Parses one purchase JSON from the billing service and keeps its product id, its developer
 * payload and the raw text.
 */
package zalnono.salescrmpro.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it, with its original JSON
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        mOriginalJson = json;
        // getString throws JSONException when productId is absent, while optString gives "" for a
        // missing payload.
        mSku = jsonObject.getString("productId");
        mDeveloperPayload = jsonObject.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
