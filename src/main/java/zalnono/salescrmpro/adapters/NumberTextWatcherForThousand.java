package zalnono.salescrmpro.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the thousands of an amount with commas while the user types it
 */
public class NumberTextWatcherForThousand implements TextWatcher {
    private EditText mEditText;

    public NumberTextWatcherForThousand(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = trimCommaOfString(s.toString());
        if (value.length() == 0) {
            return;
        }
        // the watcher is taken off while the text is replaced, so it does not run on its own change
        mEditText.removeTextChangedListener(this);
        mEditText.setText(CRMUtility.getDecimalFormattedString(value));
        mEditText.setSelection(mEditText.getText().length());
        mEditText.addTextChangedListener(this);
    }

    /**
     * Removes the thousands separators of an amount, e.g. "1,234,567" gives "1234567"
     */
    public static String trimCommaOfString(String value) {
        return value.replace(",", "");
    }
}
