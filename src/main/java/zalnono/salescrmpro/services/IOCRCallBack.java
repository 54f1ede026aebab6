package zalnono.salescrmpro.services;

/**
 * Receives the text that OCRAsyncTask read from an image
 */
public interface IOCRCallBack {
    /**
     * Called on the main thread with the parsed text, "" when the image holds none, or a text
     * starting with "Error" when the OCR service failed.
     */
    void getOCRCallBackResult(String response);
}
