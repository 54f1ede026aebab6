/*
 * Edits invoice defaults kept in the default SharedPreferences: firm name, invoice number,
 * discount, tax description and value, and terms. onCreate fills the fields from stored values and
 * attaches watchers that cap the discount and tax fields at 100. The save action writes every
 * value only when the firm name is not blank, then closes the screen.
 */
package zalnono.salescrmpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class InvoiceSettingActivity extends AppCompatActivity {
    EditText edittextfirmName;
    EditText edittextInvoiceNumber;
    EditText edittextTerms;
    EditText edittextDiscount;
    EditText edittextTaxValue;
    EditText edittextTaxDesc;
    private InputMethodManager mInputMethodManager;
    SharedPreferences sharedpreferences;
    private int mInvoiceId =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        edittextfirmName=(EditText)findViewById(R.id.editText_Enter_Firm_name);
        edittextInvoiceNumber=(EditText)findViewById(R.id.editText_Invoice_series);
        edittextDiscount=(EditText)findViewById(R.id.editText_Discount);
        edittextTaxDesc=(EditText)findViewById(R.id.editText_VAT);
        edittextTaxValue = (EditText)findViewById(R.id.editText_VAT_Value);
        edittextTerms=(EditText)findViewById(R.id.editText_Enter_Term_Conditions);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Stored strings are applied only when non-empty, so the layout's own text or hint stays
        // when nothing has been saved.
        if (sharedpreferences.getString("firmName", "").length() > 0) {

            edittextfirmName.setText(sharedpreferences.getString("firmName", ""));
        }
        // The invoice number is always shown, as 0 when none has been saved.
        int invoiceNumber = sharedpreferences.getInt("invoiceNo", 0);
        edittextInvoiceNumber.setText(String.valueOf(invoiceNumber));
        if (sharedpreferences.getString("taxDescription", "").length() > 0) {
            edittextTaxDesc.setText(sharedpreferences.getString("taxDescription", ""));
        }
        if (sharedpreferences.getString("taxValue", "").length() > 0) {
            edittextTaxValue.setText(sharedpreferences.getString("taxValue", ""));
        }
        if (sharedpreferences.getString("discount", "").length() > 0) {
            edittextDiscount.setText(sharedpreferences.getString("discount", ""));
        }
        if (sharedpreferences.getString("termsCondition", "").length() > 0) {
            edittextTerms.setText(sharedpreferences.getString("termsCondition", ""));
        }

        // Only an upper bound is enforced. Typing "150" parses to 150, which is over 100, so the
        // text becomes "100". That re-fires the watcher with 100, which is not over 100, so it
        // stops. Empty or non-numeric text fails to parse, stays 0, and is left unchanged, while
        // "12.5" is accepted.
        edittextDiscount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                float percentage = 0;
                try {
                    percentage = Float.parseFloat(s.toString());
                }
                catch (NumberFormatException e) {

                }

                if(percentage > 100) {
                    edittextDiscount.setText("100");
                }
            }
        });

        // Same cap at 100 for the tax value field.
        edittextTaxValue.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                float percentage = 0;
                try {
                    percentage = Float.parseFloat(s.toString());
                }
                catch (NumberFormatException e) {

                }

                if(percentage > 100) {
                    edittextTaxValue.setText("100");
                }
            }
        });

    }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflates the menu that holds the save action handled below.
            getMenuInflater().inflate(R.menu.invoice_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                return true;
            case R.id.action_add_invoice:
                // The firm name is required, checked after trimming; the other fields may be
                // empty.
                if (edittextfirmName.getText().toString().trim().length() > 0) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("firmName", edittextfirmName.getText().toString().trim());
                    editor.putString("discount", edittextDiscount.getText().toString().trim());
                    editor.putString("taxDescription", edittextTaxDesc.getText().toString().trim());
                    editor.putString("taxValue", edittextTaxValue.getText().toString().trim());
                    editor.putString("termsCondition", edittextTerms.getText().toString().trim());
                    // Falls back to 0 when the text is rejected by Integer.parseInt, for example
                    // an empty field or one with spaces, since this text is not trimmed.
                    int inv_no = 0;
                    try {
                        inv_no = Integer.parseInt(edittextInvoiceNumber.getText().toString());
                    }
                    catch (NumberFormatException e) {

                    }
                    editor.putInt("invoiceNo",inv_no);
                    // apply writes in the background, so finish can follow straight away.
                    editor.apply();
                    Toast.makeText(this, R.string.Saved, Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    // Without a firm name nothing is saved and the screen stays open.
                    Toast.makeText(this, R.string.Enter_Firm_name, Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
