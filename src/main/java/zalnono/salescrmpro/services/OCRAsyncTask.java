/*
 * Sends an image to an OCR web service in the background and passes the recognised text to
 * IOCRCallBack. doInBackground reads the endpoint from the "ocr_api_url" preference, posts the
 * form and turns the JSON answer into one string. onPostExecute then hands that string to the
 * callback on the main thread. Network and parse failures become a text starting with "Error: "
 * instead of an exception, so the callback gets a string in those cases too.
 */
package zalnono.salescrmpro.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a Base64 JPEG to the OCR web API (OCR.space form fields apikey, isOverlayRequired,
 * base64Image, language) at the "ocr_api_url" setting and hands the parsed text to the callback on
 * the main thread.
 */
public class OCRAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String DEFAULT_OCR_API_URL = "https://api.ocr.space/parse/image";

    /**
     * The activity serves only as the context for the preference lookup.
     */
    private final Activity mActivity;
    private final String mApiKey, mBase64Image, mLanguage;
    private final boolean mIsOverlayRequired;
    private final IOCRCallBack mCallBack;

    public OCRAsyncTask(Activity activity, String apiKey, boolean isOverlayRequired, String base64Image,
                        String language, IOCRCallBack callBack) {
        mActivity = activity;
        mApiKey = apiKey;
        mIsOverlayRequired = isOverlayRequired;
        mBase64Image = base64Image;
        mLanguage = language;
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(Void... params) {
        String url = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("ocr_api_url", DEFAULT_OCR_API_URL);
        FormBody form = new FormBody.Builder()
                .add("apikey", mApiKey)
                .add("isOverlayRequired", String.valueOf(mIsOverlayRequired))
                .add("base64Image", "data:image/jpeg;base64," + mBase64Image)
                .add("language", mLanguage)
                .build();
        // Recognition of a large image may take longer than a plain request.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        // Try-with-resources closes the response whether or not parsing succeeds.
        try (Response response = client.newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            JSONObject result = new JSONObject(response.body().string());
            // optBoolean gives false when the flag is missing, so only an explicit true is taken
            // as an error.
            if (result.optBoolean("IsErroredOnProcessing"))
                return "Error: " + result.opt("ErrorMessage");
            // Only the first parsed result's text is used. A missing array, element or field
            // throws JSONException, which ends in the error text below.
            return result.getJSONArray("ParsedResults").getJSONObject(0).getString("ParsedText");
        } catch (IOException | JSONException e) {
            return "Error: " + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String text) {
        mCallBack.getOCRCallBackResult(text);
    }
}
