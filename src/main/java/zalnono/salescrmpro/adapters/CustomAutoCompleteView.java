package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that always offers the whole suggestion list.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {
    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * The Autocomplete show the suggestions when they match with the input.
     *
     * Therefore when we want to show the full list we send an empty string that match with any.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Typed text is ignored, so the list never narrows as the user types.
        super.performFiltering("", keyCode);
    }

    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(text);
    }
}
