package zalnono.salescrmpro.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a product offered by the billing service, read from its JSON
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        mSku = jsonObject.getString("productId");
        mTitle = jsonObject.getString("title");
        mPrice = jsonObject.getString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
