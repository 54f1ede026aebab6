/*
 * Builds, recalculates and stores one invoice made of fee lines and expense lines, and can also
 * email it as a PDF. The screen runs in one of two modes, chosen by the "invoiceId" extra. With 0
 * it is a new invoice: totals and item lists come from intent extras, and the number is the
 * "invoiceNo" preference plus one. With a positive id it is an existing invoice, read back through
 * the database adapter. Every edit to tax, discount or discount type reruns the calculation method
 * for the current mode, which writes both the views and the shared mInvoiceToSend object. Saving
 * writes that object straight to the database. Emailing goes from checkValidUserPermissions to
 * InvoicePDFProvider, then onInvoiceResponse, then emailInvoicePdfFile, which stores the invoice
 * and opens a chooser whose result returns to onActivityResult.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.Invoice;
import zalnono.salescrmpro.adapters.InvoiceItem;
import zalnono.salescrmpro.adapters.InvoicePDFProvider;
import zalnono.salescrmpro.adapters.Utilities;

public class InvoiceReviewActivty extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, InvoicePDFProvider.GenerateInvoiceListener {

    /**
     * Request code passed to requestPermissions for the storage permission and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Set in onCreate so that the Yes button of the static SaveConfirmationFragment can call
     * saveInvoice on the screen that showed it.
     */
    private static InvoiceReviewActivty mSelfInstance;
    /**
     * The PDF task from the last permission-granted path. It is kept so onDestroy can cancel it.
     */
    private InvoicePDFProvider mInvoicePDFProvider;

    private CRMDatabaseAdapter mDbAdapter;
    private SharedPreferences mSharedPrefs;
    /**
     * Single object that collects every invoice field. The populate methods, both calculation
     * methods, the send branch of onClick, saveInvoice and emailInvoicePdfFile all write into it
     * before it goes to the database or the PDF generator.
     */
    private Invoice mInvoiceToSend;
    /**
     * Shown while the PDF is generated. It is dismissed in onInvoiceResponse or in onPause,
     * whichever comes first.
     */
    private ProgressDialog mProgressDialog;

    private EditText mBusinessNameView;
    private TextView mInvoiceNumberView;
    private TextView mTextViewProfessionalAmount;
    private TextView mTextViewExpenseAmount;
    private EditText mEditTextProfessionalDate;
    private EditText mEditTextOutpocketDate;
    private EditText mCustomerNameView;
    private RadioGroup mDiscountTypeView;
    /**
     * Holds a percentage when the percent radio button is checked and a flat currency amount when
     * the amount button is checked. Both calculation methods read it according to that choice.
     */
    private EditText mDiscountPercentView;
    /**
     * Shows the computed discount in currency. It is visible only in percent mode and hidden for a
     * flat discount.
     */
    private TextView mDiscountedAmountView;
    private EditText mTaxTypeView;
    private EditText mTaxPercentView;
    private TextView mInvoiceSubTotalView;
    private TextView mInvoiceFinalTotalView;
    private TextView mInvoiceFinalTotalInWordsView;
    private TextView mTaxAmountView;
    /**
     * Static so that DatePickerFragment.onDateSet can write the chosen date. Its text is copied
     * into invoiceDateFormatted when emailing.
     */
    private static Button mInvoiceDateView;

    /**
     * Symbol read from the "default_currency_symbol" preference, defaulting to "$". It prefixes
     * every amount shown and labels the flat-discount radio button.
     */
    private String mCurrency;
    /**
     * Subtotal used by calculateUpdatedFinalInvoiceAmount. populateViewsForUpdateInvoice parses it
     * from the stored subtotal, and it stays 0 for a new invoice.
     */
    private double subtotalAmountPending = 0d;
    /**
     * Last total formatted by calculateUpdatedFinalInvoiceAmount. saveInvoice and
     * emailInvoicePdfFile store it for an existing invoice.
     */
    private String strPendingfinalInvoiceAmount;
    /**
     * Value of the "invoiceId" extra. Any value above 0 sends every calculation, save and email
     * step down the existing-invoice path.
     */
    private int invoiceID = 0;

    /**
     * New-invoice subtotal and total as "%.2f" strings. They are set by populateViewsForInvoice
     * and calculateFinalInvoiceAmount and stored by saveInvoice or emailInvoicePdfFile.
     */
    private String strSubTotalAmount, strfinalInvoiceAmount;
    private String selectedCompany;
    private String selectedOpportunity;
    /**
     * Fee total plus expense total for a new invoice. For example, 150.00 in fees and 25.50 in
     * expenses give 175.50.
     */
    private double subTotalAmount;
    /**
     * Together with todate, shown as "fromdate - todate" in both description fields of a new
     * invoice.
     */
    private String fromdate;
    private String todate;
    /**
     * Totals from the intent extras, each defaulting to 0 when absent. They feed subTotalAmount.
     */
    double totalAmountfees = 0;
    double totalAmountexpenses = 0;
    /**
     * Request code for the email chooser, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_EMAIL_CHOOSER = 1;
    /**
     * Shared with DatePickerFragment. onCreate sets it to midnight today. It is then replaced by
     * the "activity_date" extra or by the stored invoice date, and both save paths read it.
     */
    private static Calendar mInvoiceDateCalendar;
    /**
     * The user's date format from AppController. It formats the date button and the stored invoice
     * date.
     */
    private static SimpleDateFormat mDateFormatter;
    /**
     * The "##.##" pattern keeps at most two decimals and drops trailing zeros, so 175.5 becomes
     * "175.5" and 175.0 becomes "175". It is used only for the existing-invoice subtotal in
     * emailInvoicePdfFile.
     */
    private static java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("##.##");
    /**
     * Parallel lists: the task at index i belongs with the amount at the same index. Each loop
     * runs over the size of the task list and reads the amount list by that index, so the amount
     * list must be at least as long as the task list.
     */
    ArrayList<String> arrayfeestaskList;
    ArrayList<String> arrayfeesamountList;
    ArrayList<String> arrayExpensetaskList;
    ArrayList<String> arrayExpenseList;

    /**
     * The "invoiceNo" preference plus one. It is written back to the preference only after
     * addInvoice returns an id above 0, so a discarded new invoice leaves the counter unchanged.
     */
    int invoiceNumber;

    /**
     * Date picker that opens on the shared invoice date and writes the chosen day back into that
     * calendar and the date button. It depends on onCreate having already set mInvoiceDateCalendar
     * and mDateFormatter.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the invoice date as the default date in the picker
            int year = mInvoiceDateCalendar.get(Calendar.YEAR);
            int month = mInvoiceDateCalendar.get(Calendar.MONTH);
            int day = mInvoiceDateCalendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);

        }

        /**
         * The month arrives zero-based, the same convention as Calendar.MONTH, so it is stored
         * without adjustment.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mInvoiceDateCalendar.set(Calendar.DAY_OF_MONTH, day);
            mInvoiceDateCalendar.set(Calendar.MONTH, month);
            mInvoiceDateCalendar.set(Calendar.YEAR, year);

            // The button text is what the send path copies into invoiceDateFormatted, so the PDF
            // shows the date in this format.
            mInvoiceDateView.setText(mDateFormatter.format(mInvoiceDateCalendar.getTime()));
        }
    }

    /**
     * Confirmation shown when leaving an unsaved new invoice through back, home or the close menu
     * item. Yes saves through mSelfInstance, and Discard finishes the screen without storing
     * anything.
     */
    public static class SaveConfirmationFragment extends DialogFragment {

        private AlertDialog mMainDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            // Build the dialog and set up the button click handlers
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The newlines before and after the message add blank space inside the dialog.
            builder.setMessage("\n" + getString(R.string.alert_save_invoice) + "\n");
            // No listener is given here. The real handler is attached to the button in onStart,
            // once the dialog exists.
            builder.setPositiveButton(R.string.label_yes, null);
            builder.setNegativeButton(R.string.label_discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Closes the activity that hosts the dialog, so nothing is written to the
                    // database or to the "invoiceNo" preference.
                    getActivity().finish();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();

        }

        @Override
        public void onStart() {

            super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
            // getDialog returns the AlertDialog built in onCreateDialog, so the cast holds.
            mMainDialog = (AlertDialog) getDialog();

            if (mMainDialog != null) {
                mMainDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mMainDialog.dismiss();
                        // saveInvoice can stop early with a toast when the business or customer
                        // name is empty. In that case the dialog is already gone and the screen
                        // stays open for editing.
                        mSelfInstance.saveInvoice();
                    }
                });
            }
        }
    }

    /**
     * Order matters here. Shared singletons and the date calendar are set first, then views and
     * extras, then the preference defaults, then the two text watchers, then the mode-specific
     * populate call, and last the radio listener. Because the watchers are added before
     * populating, the setText calls made while populating trigger recalculation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_review);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mInvoiceToSend = new Invoice();
        // Must be set before any SaveConfirmationFragment is shown, since its Yes button calls
        // saveInvoice on this reference.
        mSelfInstance = this;
        mDbAdapter = AppController.getInstance().getDbAdapter();
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mDateFormatter = AppController.getInstance().getUserDateFormatter();
        // Starts at today's date with the time cleared. It may be replaced just below or while
        // populating an existing invoice.
        mInvoiceDateCalendar = getNormalizedDate();

        mBusinessNameView = (EditText) findViewById(R.id.view_business_name);
        mInvoiceNumberView = (TextView) findViewById(R.id.invoice_number);
        mCustomerNameView = (EditText) findViewById(R.id.customer_name);
        mEditTextProfessionalDate = (EditText) findViewById(R.id.review_professional_date);
        mEditTextOutpocketDate = (EditText) findViewById(R.id.review_outpocket_date);
        mTaxTypeView = (EditText) findViewById(R.id.view_tax_type);
        mTaxPercentView = (EditText) findViewById(R.id.view_tax_percentage);
        mDiscountPercentView = (EditText) findViewById(R.id.view_discount_percent);
        mDiscountedAmountView = (TextView) findViewById(R.id.discount_amount);
        mInvoiceDateView = (Button) findViewById(R.id.invoice_date);
        mInvoiceSubTotalView = (TextView) findViewById(R.id.sub_total);
        mInvoiceFinalTotalView = (TextView) findViewById(R.id.invoice_total);
        mTaxAmountView = (TextView) findViewById(R.id.tax_amount);
        mTextViewProfessionalAmount = findViewById(R.id.amount_professional);
        mTextViewExpenseAmount = findViewById(R.id.amount_outpocket);
        mDiscountTypeView = (RadioGroup) findViewById(R.id.view_discount_group);
        mInvoiceDateView.setOnClickListener(this);

        // Labels the flat-discount button with the currency symbol, for example "$", so the user
        // can tell the discount field holds an amount in that mode.
        RadioButton rButton = (RadioButton) findViewById(R.id.amount);

        mCurrency = mSharedPrefs.getString("default_currency_symbol", "$");
        rButton.setText(mCurrency);
        mInvoiceFinalTotalInWordsView = (TextView) findViewById(R.id.invoice_total_in_words);

        Button sendButton = (Button) findViewById(R.id.send_data_button);
        sendButton.setText(getString(R.string.label_save_email));
        Button saveButton = (Button) findViewById(R.id.save_button);
        fromdate = getIntent().getStringExtra("fromdate");
        todate = getIntent().getStringExtra("todate");
        selectedCompany = getIntent().getStringExtra("selectedCompany");
        selectedOpportunity = getIntent().getStringExtra("selectedOpportunity");
        totalAmountfees = getIntent().getDoubleExtra("totalAmountfees", 0);
        totalAmountexpenses = getIntent().getDoubleExtra("totalExpenseAmount", 0);
        arrayfeestaskList = getIntent().getStringArrayListExtra("arrayfeestaskList");
        arrayfeesamountList = getIntent().getStringArrayListExtra("arrayfeesamountList");
        arrayExpensetaskList = getIntent().getStringArrayListExtra("arrayExpensetaskList");
        arrayExpenseList = getIntent().getStringArrayListExtra("arrayExpenseList");
        // 0 when the extra is missing, which selects the new-invoice path everywhere.
        invoiceID = getIntent().getIntExtra("invoiceId", 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // A positive "activity_date" replaces the normalized date with that millisecond value
            // as given, time of day included.
            long activityTime = extras.getLong("activity_date", 0);
            if (activityTime > 0)
                mInvoiceDateCalendar.setTimeInMillis(activityTime);
        }

        sendButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Populate views

        if (mSharedPrefs.getString("firmName", "").length() > 0) {

            // The business name is prefilled from the "firmName" preference, which both save paths
            // update from this field.
            mBusinessNameView.setText(mSharedPrefs.getString("firmName", ""));
            mInvoiceToSend.setBusinessName(mSharedPrefs.getString("firmName", ""));
        }

        if (getIntent().getExtras() != null) {

            // This id, read from the CRMConstants.INVOICE_ID key, is the one back, home and close
            // check when deciding whether to ask about saving. It is kept apart from invoiceID,
            // which comes from "invoiceId".
            mInvoiceToSend.setInvoiceId(extras.getInt(CRMConstants.INVOICE_ID, 0));
        }

        // These defaults are set before the text watchers are added, so they do not trigger a
        // calculation. The populate call at the end of onCreate computes the totals.
        if (mSharedPrefs.getString("taxDescription", "").length() > 0) {

            mTaxTypeView.setText(mSharedPrefs.getString("taxDescription", ""));
        }
        if (mSharedPrefs.getString("taxValue", "").length() > 0) {

            mTaxPercentView.setText(mSharedPrefs.getString("taxValue", ""));
        }

        if (mSharedPrefs.getString("discount", "").length() > 0) {

            mDiscountPercentView.setText(mSharedPrefs.getString("discount", ""));
        }

        // An empty string when no terms are stored. It is copied into the invoice unchanged.
        String termsCondition = mSharedPrefs.getString("termsCondition", "");
        mInvoiceToSend.setTermsAndConditions(termsCondition);

        // Text that is not a number counts as 0 tax. A value above 100 is replaced with "100".
        // That setText runs this watcher again with 100, which passes, and then both passes
        // recompute. For example, typing "150" leaves "100" in the field and computes tax at 100
        // percent.
        mTaxPercentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float mTaxValue = 0.0f;
                try {
                    mTaxValue = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                }

                if (mTaxValue > 100) {
                    mTaxPercentView.setText("100");
                }
                if (invoiceID > 0) {
                    calculateUpdatedFinalInvoiceAmount();
                } else {
                    calculateFinalInvoiceAmount();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The 100 cap applies only in percent mode, so a flat discount of any size passes. Either
        // way the total is recomputed for the current mode.
        mDiscountPercentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
                    float discountPercent = 0.0f;
                    try {
                        discountPercent = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {
                    }

                    if (discountPercent > 100) {
                        mDiscountPercentView.setText("100");
                    }
                }
                if (invoiceID > 0) {
                    calculateUpdatedFinalInvoiceAmount();
                } else {
                    calculateFinalInvoiceAmount();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A positive id loads the stored invoice. Anything else builds a new one from the intent
        // extras.
        if (invoiceID > 0) {
            populateViewsForUpdateInvoice(invoiceID);
        } else {
            populateViewsForInvoice();
        }

        // Attached last, so the check calls made while populating an existing invoice do not run
        // onCheckedChanged.
        mDiscountTypeView.setOnCheckedChangeListener(this);
    }

    /**
     * Returns the current date at 00:00:00.000 in the device time zone, so the stored invoice date
     * carries no time of day.
     */
    private Calendar getNormalizedDate() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.close_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Close and home behave alike. An invoice whose object has an id above 0 simply finishes, and
     * any other invoice asks about saving first. Returning true marks the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_close) {

            if (mInvoiceToSend.getInvoiceId() > 0)
                finish();
            else {
                FragmentManager fm = getSupportFragmentManager();
                SaveConfirmationFragment saveConfirmation = new SaveConfirmationFragment();
                saveConfirmation.show(fm, "save_dialog");
            }
            return true;
        }
        if (id == android.R.id.home) {

            if (mInvoiceToSend.getInvoiceId() > 0)
                finish();
            else {
                FragmentManager fm = getSupportFragmentManager();
                SaveConfirmationFragment saveConfirmation = new SaveConfirmationFragment();
                saveConfirmation.show(fm, "save_dialog");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The date button opens the picker and the save button stores the invoice. The send button
     * validates, builds the item lists, fills every field of mInvoiceToSend and then goes through
     * the permission check to PDF generation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.invoice_date: {

                FragmentManager fm = getSupportFragmentManager();
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.show(fm, "date_picker");
                break;
            }
            case R.id.save_button: {
                saveInvoice();
                break;
            }
            default:

                if (v.getId() == R.id.send_data_button) {
                    ArrayList<InvoiceItem> invoiceFeesList = new ArrayList<>();
                    ArrayList<InvoiceItem> invoiceOutpocketList = new ArrayList<>();
                    // Validate, generate PDF and send

                    if (mBusinessNameView.getText().toString().trim().length() == 0) {
                        // The business name is checked first, so only one toast appears when both
                        // names are empty.
                        Toast.makeText(this, R.string.label_business_name, Toast.LENGTH_SHORT).show();
                    } else if (mCustomerNameView.getText().toString().trim().length() == 0) {
                        Toast.makeText(this, R.string.alert_enter_customer_name, Toast.LENGTH_SHORT).show();
                    } else {
                        // The typed business name is kept in the "firmName" preference before the
                        // PDF is generated, even if a later step fails.
                        mInvoiceToSend.setBusinessName(mBusinessNameView.getText().toString());
                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        editor.putString("firmName", mInvoiceToSend.getBusinessName());
                        editor.apply();

                        mInvoiceToSend.setCustomerName(mCustomerNameView.getText().toString());
                        mInvoiceToSend.setInvoiceDate(mInvoiceDateCalendar.getTimeInMillis());
                        mInvoiceToSend.setInvoiceDateFormatted(mInvoiceDateView.getText().toString());
                        // Status 1 goes into the PDF. emailInvoicePdfFile changes it to 2 before
                        // the database write.
                        mInvoiceToSend.setInvoiceStatus(1);
                        mDbAdapter.open();
                        if (invoiceID > 0) {
                            mDbAdapter.open();
                            // For an existing invoice the items come from the database. A row with
                            // idFlag 1 becomes a fee line and any other value becomes an expense
                            // line, matching the flags 1 and 2 that the save paths write.
                            Cursor cursor = mDbAdapter.getInvoicesItems(invoiceID);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        int invoiceItemsId = cursor.getInt(cursor.getColumnIndex("idFlag"));

                                        if (invoiceItemsId == 1) {
                                            InvoiceItem invoiceItems = new InvoiceItem();

                                            invoiceItems.setItemName(cursor.getString(cursor.getColumnIndex("itemName")));

                                            invoiceItems.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                                            invoiceFeesList.add(invoiceItems);

                                        } else {
                                            InvoiceItem invoiceItems = new InvoiceItem();
                                            invoiceItems.setItemOutpocketName(cursor.getString(cursor.getColumnIndex("itemName")));
                                            invoiceItems.setOutpocketamount(cursor.getString(cursor.getColumnIndex("amount")));
                                            invoiceOutpocketList.add(invoiceItems);
                                        }

                                    } while (cursor.moveToNext());

                                    // The lists are attached only when the cursor had at least one
                                    // row.
                                    mInvoiceToSend.setInvoiceItemsList(invoiceFeesList);
                                    mInvoiceToSend.setInvoiceOutpocketItemsList(invoiceOutpocketList);
                                }

                                if (!cursor.isClosed())
                                    cursor.close();
                            }
                            mDbAdapter.close();
                        } else {
                            // For a new invoice the items come from the parallel intent lists,
                            // paired by index.
                            for (int i = 0; i < arrayfeestaskList.size(); i++) {
                                String task = arrayfeestaskList.get(i);
                                String amount = arrayfeesamountList.get(i);
                                InvoiceItem invoiceItems = new InvoiceItem();
                                invoiceItems.setItemName(task);
                                invoiceItems.setAmount(amount);
                                invoiceFeesList.add(invoiceItems);
                            }
                            for (int i = 0; i < arrayExpensetaskList.size(); i++) {
                                String task = arrayExpensetaskList.get(i);
                                String amount = arrayExpenseList.get(i);
                                InvoiceItem invoiceItems = new InvoiceItem();
                                invoiceItems.setItemOutpocketName(task);
                                invoiceItems.setOutpocketamount(amount);
                                invoiceOutpocketList.add(invoiceItems);
                            }
                            mInvoiceToSend.setInvoiceItemsList(invoiceFeesList);
                            mInvoiceToSend.setInvoiceOutpocketItemsList(invoiceOutpocketList);
                        }

                        // Discount type 2 means a flat amount. Any other radio state, including no
                        // button checked, is stored as 1, a percentage.
                        int mDiscountType = 1;
                        if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.amount) {
                            mDiscountType = 2;
                        }
                        mInvoiceToSend.setDiscountType(mDiscountType);
                        // The raw text of the discount field, holding a percentage or an amount
                        // depending on the type just stored.
                        mInvoiceToSend.setDiscountAmount(mDiscountPercentView.getText().toString());
                        // The discounted-amount text includes the currency prefix, for example "$
                        // 17.55", and replaces the bare number the calculation methods stored.
                        mInvoiceToSend.setActualDiscountToShow(mDiscountedAmountView.getText().toString());
                        mInvoiceToSend.setFeesDescription(mEditTextProfessionalDate.getText().toString());
                        mInvoiceToSend.setExpensesDescription(mEditTextOutpocketDate.getText().toString());
                        mInvoiceToSend.setCreatedUpdatedTime(AppController.getInstance().getCurrentDateTime());
                        mInvoiceToSend.setTaxType(mTaxTypeView.getText().toString());
                        mInvoiceToSend.setTaxPercent(mTaxPercentView.getText().toString());
                        // These values are copied from view text, so the subtotal carries its
                        // label and currency, for example "Subtotal : $ 175.50". The PDF generator
                        // receives the object as filled here. The subtotal and total are reset to
                        // bare numbers in emailInvoicePdfFile, before the database write.
                        mInvoiceToSend.setTaxAmount(mTaxAmountView.getText().toString());
                        mInvoiceToSend.setSubTotal(mInvoiceSubTotalView.getText().toString());
                        mInvoiceToSend.setInvoiceTotal(mInvoiceFinalTotalView.getText().toString());
                        mInvoiceToSend.setInvoiceTotalInWords(mInvoiceFinalTotalInWordsView.getText().toString());

                        // Generate PDF and send

                        checkValidUserPermissions();
                    }
                }
                break;
        }
    }

    /**
     * Numbers the new invoice as the stored counter plus one. For example, "invoiceNo" 41 shows as
     * "# 42". It fills the date and the descriptions, then sets the subtotal from the two intent
     * totals: 150.00 plus 25.50 shows as "Subtotal : $ 175.50". The calculation call then fills in
     * discount, tax and total.
     */
    private void populateViewsForInvoice() {
        invoiceNumber = mSharedPrefs.getInt("invoiceNo", 0);
        invoiceNumber++;
        mInvoiceNumberView.setText(getString(R.string.title_invoice) + "# " + invoiceNumber);
        mInvoiceToSend.setInvoiceNumber(invoiceNumber);

        mInvoiceDateView.setText(mDateFormatter.format(mInvoiceDateCalendar.getTime()));
        mEditTextOutpocketDate.setText(fromdate + " - " + todate);
        mEditTextProfessionalDate.setText(fromdate + " - " + todate);

        mCustomerNameView.setText(selectedOpportunity);
        mTextViewProfessionalAmount.setText(String.format("%.2f", totalAmountfees));
        mTextViewExpenseAmount.setText(String.format("%.2f", totalAmountexpenses));
        subTotalAmount = totalAmountfees + totalAmountexpenses;
        // String.format uses the device locale, so the stored subtotal may carry a decimal comma.
        strSubTotalAmount = String.format("%.2f", subTotalAmount);
        mInvoiceSubTotalView.setText(getString(R.string.label_subtotal) + " : " + mCurrency + " " + strSubTotalAmount);
        calculateFinalInvoiceAmount();
    }

    /**
     * Loads a stored invoice into the views and into mInvoiceToSend. The fee and expense sums are
     * requested with flags 1 and 2, the same flags the item rows are written with. Tax and
     * discount are then recomputed from the stored subtotal, and the final call recomputes the
     * total, replacing the stored one.
     */
    private void populateViewsForUpdateInvoice(int invoiceIDs) {
        mDbAdapter.open();
        double mSumServiceAmt = mDbAdapter.getTotalProfessionalFees(1, invoiceIDs);
        mTextViewProfessionalAmount.setText(String.format("%.2f", mSumServiceAmt));

        double mOutAmt = mDbAdapter.getTotalProfessionalFees(2, invoiceIDs);
        mTextViewExpenseAmount.setText(String.format("%.2f", mOutAmt));
        mDbAdapter.close();
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getInvoice(invoiceIDs);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Status 1 shows the pending title. Any other value shows the sent title.
                int mInvoiceStatus = cursor.getInt(cursor.getColumnIndex("invoiceStatus"));

                mInvoiceToSend.setInvoiceStatus(mInvoiceStatus);

                if (mInvoiceStatus == 1) {
                    setTitle(R.string.title_pending_invoice);
                } else {
                    setTitle(R.string.title_sent_invoice);
                }

                String customerName = cursor.getString(cursor.getColumnIndex("opportunityName"));
                mCustomerNameView.setText(customerName);
                mInvoiceToSend.setCustomerName(customerName);

                int invoiceNumber = cursor.getInt(cursor.getColumnIndex("invoiceNumber"));
                mInvoiceNumberView.setText(getString(R.string.title_invoice) + "# " + invoiceNumber);
                mInvoiceToSend.setInvoiceNumber(invoiceNumber);

                long invoiceDate = cursor.getLong(cursor.getColumnIndex("invoiceDate"));
                // DateFormat.format accepts a Long as milliseconds, so the stored value is
                // formatted directly.
                mInvoiceDateView.setText(mDateFormatter.format(invoiceDate));
                // The calendar moves to the stored date, so the picker opens on it and a save
                // keeps it unless the user changes it.
                mInvoiceDateCalendar.setTimeInMillis(invoiceDate);
                mInvoiceToSend.setInvoiceDate(invoiceDate);
                mInvoiceToSend.setInvoiceDateFormatted(mDateFormatter.format(invoiceDate));


                mInvoiceToSend.setTaxType(cursor.getString(cursor.getColumnIndex("taxType")));
                // Setting the tax text runs the tax watcher while subtotalAmountPending may still
                // be 0. The totals that run produces are replaced by the last call of this method.
                mTaxTypeView.setText(mInvoiceToSend.getTaxType());
                mInvoiceToSend.setTaxPercent(cursor.getString(cursor.getColumnIndex("taxPercent")));
                mTaxPercentView.setText(mInvoiceToSend.getTaxPercent());

                mInvoiceToSend.setTaxAmount(cursor.getString(cursor.getColumnIndex("taxAmount")));
                // The stored tax amount is shown without the currency prefix until it is
                // recomputed a few lines below.
                mTaxAmountView.setText(mInvoiceToSend.getTaxAmount());

                mInvoiceToSend.setSubTotal(cursor.getString(cursor.getColumnIndex("subTotal")));
                mInvoiceSubTotalView.setText(getString(R.string.label_subtotal) + " : " + mCurrency + " " + mInvoiceToSend.getSubTotal());

                mInvoiceToSend.setDiscountType(cursor.getInt(cursor.getColumnIndex("discountType")));
                mInvoiceToSend.setDiscountAmount(cursor.getString(cursor.getColumnIndex("discount")));
                // This setText fires the discount watcher while subtotalAmountPending still holds
                // its earlier value. The call at the end of this method recomputes everything once
                // it is set. The stored type is checked first, so the watcher caps only a percent.
                mDiscountTypeView.check(mInvoiceToSend.getDiscountType() == 1 ? R.id.percent : R.id.amount);
                mDiscountPercentView.setText(mInvoiceToSend.getDiscountAmount());

                mInvoiceToSend.setFeesDescription(cursor.getString(cursor.getColumnIndex("FeesDescription")));
                mEditTextProfessionalDate.setText(mInvoiceToSend.getFeesDescription());

                mInvoiceToSend.setExpensesDescription(cursor.getString(cursor.getColumnIndex("ExpensesDescription")));
                mEditTextOutpocketDate.setText(mInvoiceToSend.getExpensesDescription());
                double subTotalAmount = 0.0;

                // The subtotal was stored in the device locale's "%.2f" form, so a decimal comma
                // is read as a point.
                try {
                    // The parse is repeated below into the field. If either fails, its value stays
                    // as it was, for example 0 for the local. For example, "1234,50" is read as
                    // 1234.50.
                    subTotalAmount = Double.parseDouble(mInvoiceToSend.getSubTotal().replace(',', '.'));
                } catch (NumberFormatException e) {
                }

                try {
                    subtotalAmountPending = Double.parseDouble(mInvoiceToSend.getSubTotal().replace(',', '.'));
                } catch (NumberFormatException e) {
                }

                double mTaxValue = 0.0;
                try {
                    // The tax percent is parsed as stored. Text that is not a number counts as 0.
                    mTaxValue = Double.parseDouble(mInvoiceToSend.getTaxPercent());
                } catch (NumberFormatException e) {
                }

                // The tax is the percentage of the stored subtotal. For example, 18 percent of
                // 1000.00 gives "180.00".
                final String valueFormatted2 = String.format("%.2f", ((mTaxValue * subTotalAmount) / 100));

                mInvoiceToSend.setTaxAmount(valueFormatted2);
                mTaxAmountView.setText(mCurrency + " " + valueFormatted2);

                // In percent mode the discount shown is recomputed from the field, so 10 percent
                // of 1000.00 shows "$ 100.00". A flat discount hides the view. The radio listener
                // is not attached yet, so these check calls do not trigger a calculation.
                if (mInvoiceToSend.getDiscountType() == 1) {

                    mDiscountTypeView.check(R.id.percent);
                    double mDiscount = 0.0;
                    try {
                        mDiscount = Double.parseDouble(mDiscountPercentView.getText().toString());
                    } catch (NumberFormatException e) {
                    }

                    double discountAmount = (mDiscount * subTotalAmount) / 100;
                    final String valueFormatted = String.format("%.2f", discountAmount);
                    mDiscountedAmountView.setVisibility(View.VISIBLE);
                    mDiscountedAmountView.setText((mCurrency + " " + valueFormatted));

                } else {

                    mDiscountTypeView.check(R.id.amount);
                    mDiscountedAmountView.setVisibility(View.GONE);
                }

                // The stored total is shown for now. calculateUpdatedFinalInvoiceAmount at the end
                // of this method replaces it.
                mInvoiceToSend.setInvoiceTotal(cursor.getString(cursor.getColumnIndex("invoiceTotal")));

                // A total of seven characters or more moves onto its own line. "1234.50" wraps,
                // while "999.99" stays inline.
                if (mInvoiceToSend.getInvoiceTotal().length() >= 7) {

                    mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : \n" + mCurrency + " " + mInvoiceToSend.getInvoiceTotal());
                } else {

                    mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + mInvoiceToSend.getInvoiceTotal());
                }
                float invoiceTotalValue = 0.0f;
                try {
                    invoiceTotalValue = Float.parseFloat(mInvoiceToSend.getInvoiceTotal());
                } catch (NumberFormatException ignored) {
                }

                // Words are shown only from 1 upward. The cast to long drops the cents, so 1180.75
                // is spelled as 1180.
                if (invoiceTotalValue >= 1) {
                    mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) invoiceTotalValue) + " Only");
                    mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
                } else {
                    mInvoiceFinalTotalInWordsView.setText("");
                    mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
                }
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        mDbAdapter.close();
        // Runs after subtotalAmountPending is set, so tax, discount and total are computed from
        // the stored subtotal and the current field values.
        calculateUpdatedFinalInvoiceAmount();
    }

    /**
     * Computes the new-invoice total from subTotalAmount. The tax is taken on the full subtotal,
     * then the discount is subtracted. For example, a subtotal of 175.50 with 18 percent tax and a
     * 10 percent discount gives 175.50 + 31.59 − 17.55 = 189.54. With a flat discount the field
     * value is subtracted as is, and the result is clamped at 0.
     */
    private void calculateFinalInvoiceAmount() {
        // Invoice discount amount
        double mDiscount = 0.0;
        try {
            // An empty or non-numeric field counts as a discount of 0.
            mDiscount = Double.parseDouble(mDiscountPercentView.getText().toString());
        } catch (NumberFormatException e) {
        }
        double mDiscountActualAmount = 0.0;
        if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
            mDiscountActualAmount = (mDiscount * subTotalAmount) / 100;
            final String valueFormatted = String.format("%.2f", mDiscountActualAmount);
            mDiscountedAmountView.setVisibility(View.VISIBLE);
            mDiscountedAmountView.setText(mCurrency + " " + valueFormatted);
            // Stored as a bare number without the currency, for example "17.55".
            mInvoiceToSend.setActualDiscountToShow(valueFormatted);
        } else {
            mDiscountedAmountView.setVisibility(View.GONE);
            // In flat mode the recorded discount is "0.00", even though the field amount is still
            // subtracted below.
            mInvoiceToSend.setActualDiscountToShow("0.00");
        }

        double mTaxValue = 0.0;
        try {
            mTaxValue = Double.parseDouble(mTaxPercentView.getText().toString());
        } catch (NumberFormatException e) {
        }

        double mTaxActualAmount = (mTaxValue * subTotalAmount) / 100;

        final String valueFormatted2 = String.format("%.2f", mTaxActualAmount);

        mInvoiceToSend.setTaxAmount(valueFormatted2);
        mTaxAmountView.setText(mCurrency + " " + valueFormatted2);

        // The tax is computed on the undiscounted subtotal, so the discount does not reduce it.
        double finalInvoiceAmount = subTotalAmount + mTaxActualAmount;

        if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
            finalInvoiceAmount -= mDiscountActualAmount;
        } else {
            finalInvoiceAmount -= mDiscount;
        }

        // A flat discount larger than the total would go negative. For example, 200 off 175.50
        // with no tax gives −24.50, which is clamped to 0.
        if (finalInvoiceAmount < 0) {

            finalInvoiceAmount = 0;
        }

        // Kept in the field as well as the invoice, because saveInvoice and emailInvoicePdfFile
        // store this string for a new invoice.
        strfinalInvoiceAmount = String.format("%.2f", finalInvoiceAmount);
        mInvoiceToSend.setInvoiceTotal(strfinalInvoiceAmount);

        // The same seven-character wrapping rule used for stored totals.
        if (strfinalInvoiceAmount.length() >= 7) {

            mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : \n" + mCurrency + " " + strfinalInvoiceAmount);
        } else {

            mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + strfinalInvoiceAmount);
        }

        if (finalInvoiceAmount >= 1) {
            // The cast truncates toward zero, so only whole units are spelled out, and a total
            // below 1 hides the words.
            mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) finalInvoiceAmount) + " Only");
            mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
        } else {
            mInvoiceFinalTotalInWordsView.setText("");
            mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
        }
    }

    /**
     * Same arithmetic as calculateFinalInvoiceAmount, but based on subtotalAmountPending, the
     * subtotal read back from the database, and the result goes into strPendingfinalInvoiceAmount.
     * It runs whenever invoiceID is above 0. A change to the rules in one of these two methods
     * needs the same change in the other.
     */
    private void calculateUpdatedFinalInvoiceAmount() {

        double mDiscount = 0.0;
        try {
            mDiscount = Double.parseDouble(mDiscountPercentView.getText().toString());
        } catch (NumberFormatException e) {
        }
        double mDiscountActualAmount = 0.0;
        if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
            mDiscountActualAmount = (mDiscount * subtotalAmountPending) / 100;

            final String valueFormatted = String.format("%.2f", mDiscountActualAmount);
            mDiscountedAmountView.setVisibility(View.VISIBLE);
            mDiscountedAmountView.setText(mCurrency + " " + valueFormatted);
            mInvoiceToSend.setActualDiscountToShow(valueFormatted);
        } else {
            mDiscountedAmountView.setVisibility(View.GONE);
            mInvoiceToSend.setActualDiscountToShow("0.00");
        }

        double mTaxValue = 0.0;
        try {
            mTaxValue = Double.parseDouble(mTaxPercentView.getText().toString());
        } catch (NumberFormatException e) {

        }

        // For example, a stored subtotal of 1000.00 with 18 percent tax gives 180.00, and a 10
        // percent discount then brings the total to 1080.00.
        double mTaxActualAmount = (mTaxValue * subtotalAmountPending) / 100;

        final String valueFormatted2 = String.format("%.2f", mTaxActualAmount);

        mInvoiceToSend.setTaxAmount(valueFormatted2);
        mTaxAmountView.setText(mCurrency + " " + valueFormatted2);

        double finalInvoiceAmount = subtotalAmountPending + mTaxActualAmount;

        if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
            finalInvoiceAmount -= mDiscountActualAmount;
        } else {
            finalInvoiceAmount -= mDiscount;
        }

        if (finalInvoiceAmount < 0) {

            finalInvoiceAmount = 0;
        }

        strPendingfinalInvoiceAmount = String.format("%.2f", finalInvoiceAmount);
        mInvoiceToSend.setInvoiceTotal(strPendingfinalInvoiceAmount);

        if (strPendingfinalInvoiceAmount.length() >= 7) {

            mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : \n" + mCurrency + " " + strPendingfinalInvoiceAmount);
        } else {

            mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + strPendingfinalInvoiceAmount);
        }

        if (finalInvoiceAmount >= 1) {
            mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) finalInvoiceAmount) + " Only");
            mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
        } else {
            mInvoiceFinalTotalInWordsView.setText("");
            mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
        }
    }


    /**
     * Validates both names, copies the form into mInvoiceToSend and then updates or inserts it. A
     * new invoice also gets its item rows and advances the "invoiceNo" counter. Afterwards it
     * returns to the invoice list.
     */
    private void saveInvoice() {

        if (mBusinessNameView.getText().toString().trim().length() == 0) {

            Toast.makeText(this, R.string.label_business_name, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mCustomerNameView.getText().toString().trim().length() == 0) {

            Toast.makeText(this, R.string.alert_enter_customer_name, Toast.LENGTH_SHORT).show();
        } else {

            mInvoiceToSend.setBusinessName(mBusinessNameView.getText().toString());
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString("firmName", mInvoiceToSend.getBusinessName());
            editor.apply();

            mInvoiceToSend.setCustomerName(mCustomerNameView.getText().toString());
            mInvoiceToSend.setInvoiceDate(mInvoiceDateCalendar.getTimeInMillis());
            // Only an object without an id is marked with status 1. Otherwise the status read by
            // populateViewsForUpdateInvoice is kept, so a sent invoice stays sent after a plain
            // save.
            if (mInvoiceToSend.getInvoiceId() == 0) {

                mInvoiceToSend.setInvoiceStatus(1);
            }

            // The same type mapping as the send path: 2 for a flat amount, and 1 otherwise.
            int mDiscountType = 1;
            if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.amount) {
                mDiscountType = 2;
            }
            mInvoiceToSend.setDiscountType(mDiscountType);
            mInvoiceToSend.setDiscountAmount(mDiscountPercentView.getText().toString());
            mInvoiceToSend.setActualDiscountToShow(mDiscountedAmountView.getText().toString());
            mInvoiceToSend.setTaxType(mTaxTypeView.getText().toString());
            mInvoiceToSend.setTaxPercent(mTaxPercentView.getText().toString());
            mInvoiceToSend.setTaxAmount(mTaxAmountView.getText().toString());
            mInvoiceToSend.setFeesDescription(mEditTextProfessionalDate.getText().toString());
            mInvoiceToSend.setExpensesDescription(mEditTextOutpocketDate.getText().toString());

            mInvoiceToSend.setCreatedUpdatedTime(AppController.getInstance().getCurrentDateTime());

            // Open database
            mDbAdapter.open();
            long newInvoiceId;
            // Updates reuse the stored subtotal, formatted to two decimals, and the last total
            // from calculateUpdatedFinalInvoiceAmount.
            if (invoiceID > 0) {
                mInvoiceToSend.setInvoiceId(invoiceID);
                mInvoiceToSend.setSubTotal(String.format("%.2f", subtotalAmountPending));
                mInvoiceToSend.setInvoiceTotal(strPendingfinalInvoiceAmount);
                mDbAdapter.updateInvoice(mInvoiceToSend);
            } else {
                mInvoiceToSend.setSubTotal(strSubTotalAmount);
                mInvoiceToSend.setInvoiceTotal(strfinalInvoiceAmount);
                mInvoiceToSend.setCompanyName(selectedCompany);

                // The returned id gates every follow-up step. Only an id above 0 advances the
                // counter and writes item rows, fees with flag 1 and expenses with flag 2, under
                // that id cast to int.
                newInvoiceId = mDbAdapter.addInvoice(mInvoiceToSend);

                if (newInvoiceId > 0) {
                    SharedPreferences.Editor editor2 = mSharedPrefs.edit();
                    editor2.putInt("invoiceNo", mInvoiceToSend.getInvoiceNumber());
                    editor2.apply();
                    for (int i = 0; i < arrayfeestaskList.size(); i++) {
                        String task = arrayfeestaskList.get(i);
                        String amount = arrayfeesamountList.get(i);
                        mDbAdapter.addInvoiceItem(task, amount, (int) newInvoiceId, 1);
                    }
                    for (int i = 0; i < arrayExpensetaskList.size(); i++) {
                        String task = arrayExpensetaskList.get(i);
                        String amount = arrayExpenseList.get(i);
                        mDbAdapter.addInvoiceItem(task, amount, (int) newInvoiceId, 2);
                    }
                }
            }
            // The toast and navigation run whatever addInvoice returned. CLEAR_TOP brings an
            // existing list screen to the front and closes the activities above it, this one
            // included.
            Toast.makeText(this, R.string.alert_saved, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, InvoiceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Callback from InvoicePDFProvider. An empty error with a file leads to emailing, an empty
     * error without a file shows an alert, and any other error text is shown as a toast. The error
     * must not be null, since its length is read.
     */
    @Override
    public void onInvoiceResponse(String error, File pdfFile) {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        if (error.length() == 0) {

            // Send email with PDF
            if (pdfFile != null)
                emailInvoicePdfFile(pdfFile);
            else
                Toast.makeText(this, R.string.alert_empty_pdf, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switching between percent and amount reruns the calculation for the current mode.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (invoiceID > 0) {
            calculateUpdatedFinalInvoiceAmount();
        } else {
            calculateFinalInvoiceAmount();
        }
    }

    /**
     * Below Android M the permission is granted at install, so generation starts at once. When it
     * is missing and the system suggests an explanation, the user is sent to the app's settings
     * page and nothing is generated in this call. Otherwise the permission is requested, and
     * generation continues in onRequestPermissionsResult.
     */
    private void checkValidUserPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Toast.makeText(this, R.string.alert_ext_storage_permission, Toast.LENGTH_LONG).show();

                    // Show an explanation to the user
                    // We can take them to Settings to manually enable permissions for the app
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK opens the settings page in its own task.
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(i);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ID_WRITE_EXTERNAL_STORAGE);
                }

            } else {

                // Permission has already been granted
                // Generate PDF and send

                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
                // Not cancelable, so the user cannot dismiss the dialog while the PDF is being
                // generated. Each run creates a new provider, replacing the previous reference.
                mProgressDialog.setCancelable(false);
                mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
                mInvoicePDFProvider.execute();
            }
        } else {

            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
            mProgressDialog.setCancelable(false);
            mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
            mInvoicePDFProvider.execute();
        }
    }

    /**
     * Only the first result is checked, since only one permission is requested. A grant repeats
     * the same three steps as the already-granted path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    // Generate PDF and send

                    mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
                    mProgressDialog.setCancelable(false);
                    mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
                    mInvoicePDFProvider.execute();
                } else {
                    // Permission denied
                    Toast.makeText(this, R.string.alert_permission_not_granted, Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Marks the invoice as status 2 and writes it, updating or inserting as saveInvoice does. For
     * an existing invoice the subtotal is formatted with decimalFormat, so 1234.5 is stored as
     * "1234.5". It then offers the PDF to an email app, and the result arrives in
     * onActivityResult.
     */
    private void emailInvoicePdfFile(File invoicePdfFile) {
        mDbAdapter.open();

        mInvoiceToSend.setInvoiceStatus(2);
        long newInvoiceId;
        if (invoiceID > 0) {
            mInvoiceToSend.setInvoiceId(invoiceID);
            mInvoiceToSend.setSubTotal(decimalFormat.format(subtotalAmountPending));
            mInvoiceToSend.setInvoiceTotal(strPendingfinalInvoiceAmount);
            mDbAdapter.updateInvoice(mInvoiceToSend);
        } else {
            mInvoiceToSend.setSubTotal(strSubTotalAmount);
            mInvoiceToSend.setInvoiceTotal(strfinalInvoiceAmount);
            mInvoiceToSend.setCompanyName(selectedCompany);
            newInvoiceId = mDbAdapter.addInvoice(mInvoiceToSend);
            // Only an insert that returns an id above 0 advances the "invoiceNo" counter and
            // writes the fee and expense rows with flags 1 and 2.
            if (newInvoiceId > 0) {
                SharedPreferences.Editor editor2 = mSharedPrefs.edit();
                editor2.putInt("invoiceNo", mInvoiceToSend.getInvoiceNumber());
                editor2.apply();
                for (int i = 0; i < arrayfeestaskList.size(); i++) {
                    String task = arrayfeestaskList.get(i);
                    String amount = arrayfeesamountList.get(i);
                    mDbAdapter.addInvoiceItem(task, amount, (int) newInvoiceId, 1);
                }
                for (int i = 0; i < arrayExpensetaskList.size(); i++) {
                    String task = arrayExpensetaskList.get(i);
                    String amount = arrayExpenseList.get(i);
                    mDbAdapter.addInvoiceItem(task, amount, (int) newInvoiceId, 2);
                }
            }
        }
        mDbAdapter.close();

        // RESULT_OK is reported to the caller regardless of what happens in the chooser.
        setResult(RESULT_OK);

        String customerName = mInvoiceToSend.getCustomerName();

        // FileProvider turns the file into a content uri. The authority string must match the
        // provider declared for the app, or this call throws.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "zalnono.salescrmpro.provider", invoicePdfFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, "");
        // The read grant lets the chosen app open the attached content uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The subject joins the invoice title, the invoice number and the business name. The body
        // addresses the customer by name.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_invoice) + "# " + mInvoiceToSend.getInvoiceNumber() + " - " + mInvoiceToSend.getBusinessName());
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.label_dear) + " " + customerName + ",\n" + getString(R.string.label_find_attachment) + "\n\n\n"
                + getString(R.string.label_regards) + "\n" + mInvoiceToSend.getBusinessName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The "message/rfc822" type mostly limits the chooser to email apps.
        intent.setType("message/rfc822");

        // The result returns to onActivityResult under REQUEST_CODE_EMAIL_CHOOSER. Its value is
        // shared with the permission request code, but the two arrive through different callbacks.
        startActivityForResult(Intent.createChooser(intent, "Choose an Email client:"), REQUEST_CODE_EMAIL_CHOOSER);

    }


    /**
     * Both result branches do the same thing: reopen the database and return to the invoice list
     * with CLEAR_TOP. finish runs for every request code, so this screen closes even if the result
     * belongs to another request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EMAIL_CHOOSER) {
            if (resultCode == RESULT_OK) {
                mDbAdapter.open();
                Intent intent = new Intent(this, InvoiceListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                mDbAdapter.open();
                Intent intent = new Intent(this, InvoiceListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * An invoice whose object has an id above 0 leaves directly. A new one shows the save
     * confirmation instead of closing.
     */
    @Override
    public void onBackPressed() {

        if (mInvoiceToSend.getInvoiceId() > 0) {
            super.onBackPressed();
            finish();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            SaveConfirmationFragment saveConfirmation = new SaveConfirmationFragment();
            saveConfirmation.show(fm, "save_dialog");
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Dismissed here because the dialog cannot outlive the activity window. A PDF task that
        // finishes later still calls onInvoiceResponse, unless the screen was destroyed first.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cleared so this destroyed screen no longer references the invoice or the PDF task. A PDF
        // task still running is cancelled, so it no longer reports to this screen.
        // mSelfInstance is not cleared here.
        if (mInvoicePDFProvider != null)
            mInvoicePDFProvider.cancel(false);
        mInvoiceToSend = null;
        mInvoicePDFProvider = null;
    }
}
