/*
 * Collects the data for one new opportunity on a single form and writes it through
 * CRMDatabaseAdapter when Save passes validateOpportunityData. The company, contact and product
 * pickers are autocomplete views whose adapters are rebuilt from fresh database queries as the
 * user types. Each of those lists starts with an id-0 "Add New" entry that opens another activity
 * or dialog instead of selecting anything. Chosen contacts and products become rows in two
 * containers whose view tags carry the model objects, and the static id lists keep any item from
 * being added twice. Stage and source spinners are filled by an AsyncTask, and the static fields
 * let the static nested dialog fragments reach the form's views and lists.
 */
package zalnono.salescrmpro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyAutoCompleteAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.ContactsAutoCompleteAdapter;
import zalnono.salescrmpro.adapters.CustomAutoCompleteView;
import zalnono.salescrmpro.adapters.CustomProductsAutoCompleteAdapter;
import zalnono.salescrmpro.adapters.MasterModel;
import zalnono.salescrmpro.adapters.NumberTextWatcherForThousand;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.ProductAndCategory;
import zalnono.salescrmpro.adapters.Stage;
import zalnono.salescrmpro.dialogfragments.AddProductDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddSourceDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddStageDialogFragment;

/**
 * This activity will be used for add new company/individual, contact, products and
 * basic details to the opportunity.
 */
public class AddOpportunityActivity extends AppCompatActivity implements View.OnClickListener,
        AddStageDialogFragment.AddStageListener,
        AddProductDialogFragment.AddProductListener,
        AddSourceDialogFragment.AddSourceListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Each query helper opens this adapter before its query and closes it after. getAllLocalStages
     * and getAllLocalSources do not open it, so their callers (GetAllLocalMastersProvider and the
     * two dialog callbacks) open it around them.
     */
    private CRMDatabaseAdapter mDbAdapter;

    /**
     * Ids of the contacts currently shown in mContactsContainer, kept in step with its rows so
     * that a contact picked twice is added only once. It is static so DeleteContactDialogFragment
     * can remove an id, and it is cleared whenever the selected company changes.
     */
    private static ArrayList<Long> mContactIds;
    /**
     * Ids of the products currently shown in mProductsContainer. It is checked before a product
     * row is added and updated by DeleteDialogFragment when a row is removed.
     */
    private static ArrayList<Long> mProductIds;

    /**
     * These views are static so the static nested fragments can read and write them; initViews
     * reassigns them for each new activity instance.
     */
    private static EditText mOpportunityEditText, mEOVEditText;
    private static Button mEODButton;
    private CustomAutoCompleteView mCompanyAutoCompleteView, mContactAutoCompleteView, mProductAutoCompleteView;
    private static ViewGroup mProductsContainer, mContactsContainer;
    /**
     * The EOD date, always at local midnight, because initViews, the popup options and the date
     * picker change only its date fields. Save stores its millisecond value, and validation
     * rejects it when it falls before today's midnight.
     */
    private static Calendar mEODCalendar;
    private static SimpleDateFormat mDateFormatter;
    /**
     * Stays null until a real company (not the id-0 placeholder) is clicked or returned by the
     * add-company screen. The contact pickers and the save path both depend on it.
     */
    private CompanyWithContact mSelectedCompany;

    private CompanyAutoCompleteAdapter mCompanyAutoCompleteAdapter;
    private ContactsAutoCompleteAdapter mContactsAutoCompleteAdapter;
    private CustomProductsAutoCompleteAdapter mCustomAutoCompleteAdapter;

    /**
     * The row chosen for deletion. The row's delete button sets it just before its confirmation
     * dialog is shown, and it is reset to null when that dialog is dismissed.
     */
    private static View mViewToRemove, mContactViewToRemove;
    /**
     * True when the launching intent carried started_by_task. After a successful save it makes the
     * activity finish directly instead of asking about adding an activity.
     */
    private static boolean mStartedByTask;

    private Spinner mStageSpinner;
    /**
     * mStageNames and mStageObjects are parallel lists: the spinner shows the names, and its
     * selected position is used as an index into the objects. Positions 0 and 1 always hold the
     * "Select Stage" (id -1) and "Add New Stage" (id 0) placeholders.
     */
    private ArrayList<String> mStageNames;
    private ArrayList<Stage> mStageObjects;
    private ArrayAdapter<String> mStageAdapter;

    private Spinner mSourceSpinner;
    /**
     * Same parallel layout as the stage lists, with "Select Source" (id -1) and "Add New Source"
     * (id 0) at positions 0 and 1.
     */
    private ArrayList<String> mSourceNames;
    private ArrayList<MasterModel> mSourceObjects;
    private ArrayAdapter<String> mSourceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the super class onCreate to complete the creation of activity like
        // the view hierarchy
        super.onCreate(savedInstanceState);

        // set the user interface layout for this activity
        setContentView(R.layout.add_opportunity_layout);

        // adding toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // enabling action bar app icon and behaving it as up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reset explicitly because the field is static and would otherwise keep the value from an
        // earlier instance. An absent bundle or extra leaves it false.
        mStartedByTask = false;
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            mStartedByTask = bundle.getBoolean("started_by_task", false);
        }

        // All view wiring happens in initViews, and so does the start of the asynchronous stage
        // and source load.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CRMUtility.initScreenAds(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static CRMUtility.interstitial field when this activity is destroyed.
        CRMUtility.interstitial = null;
    }

    /**
     * This method used to initialize views
     */
    private void initViews(){
        // New lists are made on each initViews, so ids from a previous form instance are not
        // carried into this one.
        mContactIds = new ArrayList<>();
        mProductIds = new ArrayList<>();

        // The dd-MMM-yyyy pattern formats both the EOD button text and the date suffix of an
        // opportunity name suggested from a product.
        mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
        mOpportunityEditText = (EditText) findViewById(R.id.edittext_opportunity);
        mEOVEditText = (EditText) findViewById(R.id.edittext_eov);
        mCompanyAutoCompleteView = (CustomAutoCompleteView) findViewById(R.id.company_autocomplete);
        mContactAutoCompleteView = (CustomAutoCompleteView) findViewById(R.id.contacts_autocomplete);
        mProductAutoCompleteView = (CustomAutoCompleteView) findViewById(R.id.products_autocomplete);
        mProductsContainer = (ViewGroup) findViewById(R.id.products_container);
        mContactsContainer = (ViewGroup) findViewById(R.id.contact_container);

        mEODButton = (Button) findViewById(R.id.button_eod);
        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        mEODButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        mStageSpinner = (Spinner) findViewById(R.id.spinner_stage);
        mSourceSpinner = (Spinner) findViewById(R.id.spinner_source);

        mStageSpinner.setOnItemSelectedListener(this);
        mSourceSpinner.setOnItemSelectedListener(this);

        mDbAdapter = new CRMDatabaseAdapter(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        TextView eovLabelTextView = (TextView) findViewById(R.id.eov_label);
        // The label shows the default_currency_symbol preference and falls back to "$" when none
        // is stored, e.g. "Expected Value ($)".
        eovLabelTextView.setText("Expected Value ("+
                sharedPref.getString("default_currency_symbol", "$")+")");

        mStageNames = new ArrayList<>();
        mStageObjects = new ArrayList<>();
        mSourceNames = new ArrayList<>();
        mSourceObjects = new ArrayList<>();

        // Default EOD is today at 00:00:00.000 plus one week. The time fields are zeroed so that
        // the midnight comparison in validateOpportunityData compares dates only.
        mEODCalendar = Calendar.getInstance();
        // let's set time(hour, min, sec, millisec) is 0
        mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mEODCalendar.set(Calendar.MINUTE, 0);
        mEODCalendar.set(Calendar.SECOND, 0);
        mEODCalendar.set(Calendar.MILLISECOND, 0);
        // set default EOD is next week
        mEODCalendar.add(Calendar.WEEK_OF_YEAR, 1);

        // add text change listener
        mEOVEditText.addTextChangedListener(
                new NumberTextWatcherForThousand(mEOVEditText));

        // The initial list is built with an empty search text and, like every list from
        // getCompanies, starts with the id-0 placeholder.
        ArrayList<CompanyWithContact> companies = getCompanies("");
        mCompanyAutoCompleteAdapter =
                new CompanyAutoCompleteAdapter(this, companies);
        mCompanyAutoCompleteView.setAdapter(mCompanyAutoCompleteAdapter);
        mCompanyAutoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a fully blank field clears the company; typing other text after a pick
                // keeps mSelectedCompany until another item is clicked. Clearing also hides the
                // contact picker and drops every chosen contact row and id.
                if(s.toString().trim().length()==0){
                    mSelectedCompany = null;
                    mContactAutoCompleteView.setVisibility(View.GONE);
                    mContactsContainer.removeAllViews();
                    mContactIds.clear();
                }
                // Every text change re-queries the database and swaps in a new adapter with the
                // filtered list. This includes the setText calls made by the item-click handler
                // below.
                ArrayList<CompanyWithContact> searchedCompanies =
                        getCompanies(s.toString());
                mCompanyAutoCompleteAdapter =
                        new CompanyAutoCompleteAdapter(
                                AddOpportunityActivity.this, searchedCompanies);
                mCompanyAutoCompleteView.setAdapter(mCompanyAutoCompleteAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // implement the OnItemClickListener interface in order to handle auto complete item
        // clicks from a autocomplete view
        mCompanyAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Contacts belong to one company, so any click on the company list discards the
                // current contact rows and ids before the new choice is applied.
                mContactsContainer.removeAllViews();
                mContactIds.clear();
                mSelectedCompany = null;
                TextView companyTextView = (TextView) view.findViewById(R.id.main_label);
                CompanyWithContact company = (CompanyWithContact) companyTextView.getTag();
                CRMUtility.hideKeyboard(AddOpportunityActivity.this, mCompanyAutoCompleteView);
                // Id 0 is the "Add New Company/Individual" placeholder. The field is blanked and
                // AddCompanyWithContactPersonActivity is started with request code 100, whose
                // result is handled in onActivityResult.
                if(company.companyId==0){
                    mSelectedCompany = null;
                    mCompanyAutoCompleteView.setText("");
                    Intent intent = new Intent(AddOpportunityActivity.this,
                            AddCompanyWithContactPersonActivity.class);
                    intent.putExtra("screen_action", "ADD_COMPANY");
                    startActivityForResult(intent, 100);
                } else {
                    mSelectedCompany = company;
                    mCompanyAutoCompleteView.setText(mSelectedCompany.companyName);
                    // Only companyType "C" shows the contact picker. Any other type hides it and
                    // leaves the contact list empty.
                    if(mSelectedCompany.companyType.equals("C")){
                        mContactAutoCompleteView.setVisibility(View.VISIBLE);
                        ArrayList<Contact> searchedContacts =
                                getCompanyContacts("", mSelectedCompany.companyId);
                        // getCompanyContacts always puts the placeholder at index 0, so a size of
                        // 2 means the company has exactly one stored contact. That contact, at
                        // index 1, is added automatically; with zero or several contacts the user
                        // picks them.
                        if(searchedContacts.size()==2) {
                            Contact contact = searchedContacts.get(1);
                            mContactIds.clear();
                            mContactIds.add(contact.contactId);
                            mContactsContainer.removeAllViews();
                            addContactToContainer(contact);
                        }
                    } else {
                        mContactAutoCompleteView.setVisibility(View.GONE);
                        mContactAutoCompleteView.setText("");
                        mContactIds.clear();
                        mContactsContainer.removeAllViews();
                    }
                }
            }
        });
        final View.OnTouchListener companyTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opening the dropdown on touch shows the list without typing. Returning false
                // lets the view still handle the touch itself, such as focus and cursor placement.
                mCompanyAutoCompleteView.showDropDown();
                return false;
            }
        };
        mCompanyAutoCompleteView.setOnTouchListener(companyTouchListener);
        /* create contact class here, pass none contact list */
        mContactsAutoCompleteAdapter =
                new ContactsAutoCompleteAdapter(this, new ArrayList<Contact>());
        // Starts with an empty list because no company is selected yet. Real contacts are loaded
        // on touch or typing once mSelectedCompany is set.
        mContactAutoCompleteView.setAdapter(mContactsAutoCompleteAdapter);
        mContactAutoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without a selected company there is no companyId to search by, so typing does
                // nothing.
                if(mSelectedCompany != null) {
                    ArrayList<Contact> searchedContacts =
                            getCompanyContacts(s.toString(), mSelectedCompany.companyId);
                    mContactsAutoCompleteAdapter =
                            new ContactsAutoCompleteAdapter(
                                    AddOpportunityActivity.this, searchedContacts);
                    mContactAutoCompleteView.setAdapter(mContactsAutoCompleteAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // implement the OnItemClickListener interface in order to handle auto complete item
        // clicks from a autocomplete view
        mContactAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clears the typed query so the field is ready for another pick; the chosen
                // contact appears as a row below instead of in the field.
                mContactAutoCompleteView.setText("");
                TextView contactTextView = (TextView) view.findViewById(R.id.main_label);
                Contact contact = (Contact) contactTextView.getTag();
                CRMUtility.hideKeyboard(AddOpportunityActivity.this, mContactAutoCompleteView);
                // Id 0 is the "Add New Contact" placeholder. AddContactPersonActivity is started
                // for the selected company with opportunityID 0, since this opportunity has no id
                // yet, and request code 200 brings the created contacts back to onActivityResult.
                if(contact.contactId==0){
                    Intent intent = new Intent(AddOpportunityActivity.this,
                            AddContactPersonActivity.class);
                    intent.putExtra("starter", "ADD_CONTACT");
                    intent.putExtra("companyID", mSelectedCompany.companyId);
                    intent.putExtra("opportunityID", 0);
                    intent.putExtra("company_name", mSelectedCompany.companyName);
                    startActivityForResult(intent, 200);
                } else {
                    // Duplicate picks are ignored, which keeps mContactIds and the container rows
                    // one-to-one.
                    if(!mContactIds.contains(contact.contactId)) {
                        mContactIds.add(contact.contactId);
                        addContactToContainer(contact);
                    }
                }
            }
        });
        final View.OnTouchListener contactTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Rebuilds the adapter with the unfiltered contact list of the selected company
                // before showing the dropdown, so the dropdown lists all contacts even after an
                // earlier search.
                if(mSelectedCompany!=null){
                    ArrayList<Contact> searchedContacts =
                            getCompanyContacts("", mSelectedCompany.companyId);
                    mContactsAutoCompleteAdapter =
                            new ContactsAutoCompleteAdapter(
                                    AddOpportunityActivity.this, searchedContacts);
                    mContactAutoCompleteView.setAdapter(mContactsAutoCompleteAdapter);
                    mContactAutoCompleteView.showDropDown();
                }
                return false;
            }
        };
        mContactAutoCompleteView.setOnTouchListener(contactTouchListener);

        // The product list is not tied to the company, so it is loaded once here and then
        // re-queried on every keystroke.
        ArrayList<ProductAndCategory> categoriesAndProductsModels =
                getAllLocalProducts("");
        mCustomAutoCompleteAdapter =
                new CustomProductsAutoCompleteAdapter(this, categoriesAndProductsModels);
        mProductAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
        mProductAutoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<ProductAndCategory> searchedProductAndCategories =
                        getAllLocalProducts(s.toString());
                mCustomAutoCompleteAdapter =
                        new CustomProductsAutoCompleteAdapter(
                                AddOpportunityActivity.this, searchedProductAndCategories);
                mProductAutoCompleteView.setAdapter(mCustomAutoCompleteAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // implement the OnItemClickListener interface in order to handle auto complete item
        // clicks from a autocomplete view
        mProductAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mProductAutoCompleteView.setText("");
                TextView productTextView = (TextView) view.findViewById(R.id.main_label);
                ProductAndCategory productAndCategory = (ProductAndCategory) productTextView.getTag();
                CRMUtility.hideKeyboard(AddOpportunityActivity.this, mProductAutoCompleteView);
                // Id 0 is the "Add New Product" placeholder. The dialog reports the new product
                // back through onProductResponse.
                if(productAndCategory.productId == 0){
                    AddProductDialogFragment addProductDialogFragment =
                            new AddProductDialogFragment();
                    addProductDialogFragment.show(getSupportFragmentManager(),
                            "product_dialog");
                } else {
                    if(!mProductIds.contains(productAndCategory.productId)) {
                        mProductIds.add(productAndCategory.productId);
                        addProductToContainer(productAndCategory);
                        // Each newly added product replaces the opportunity name with the product
                        // name, a space and today's date in the dd-MMM-yyyy pattern, overwriting
                        // anything typed before. With several products, the name follows the last
                        // one added.
                        mOpportunityEditText.setText(
                                productAndCategory.name+" "+
                                        mDateFormatter.format(Calendar.getInstance().getTime()));
                    }
                }
            }
        });
        final View.OnTouchListener productTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Works like the company field: it shows the full list on touch and lets the
                    // view continue its normal touch handling.
                    mProductAutoCompleteView.showDropDown();
                return false;
            }
        };
        mProductAutoCompleteView.setOnTouchListener(productTouchListener);

        // get all masters(stages, sources) in async task
        new GetAllLocalMastersProvider().execute();
    }

    /**
     * This method used to add contact view into container in current view layout and set tag id.
     * @param contact object.
     */
    private void addContactToContainer(final Contact contact){
        // create view from layout xml
        final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(AddOpportunityActivity.this)
                .inflate(R.layout.contact_item,
                        mContactsContainer,
                        false);

        // access views
        TextView contactNameTextView =
                (TextView) viewGroup.findViewById(R.id.contact_label);
        ImageButton deleteContactButton =
                (ImageButton) viewGroup.findViewById(R.id.delete_button);

        // A non-blank designation is shown in parentheses after the name, as "personName
        // (designation)"; otherwise only the name is shown.
        if(contact.designation.trim().length()>0) {
            contactNameTextView.setText(contact.personName + " (" + contact.designation + ")");
        } else {
            contactNameTextView.setText(contact.personName);
        }

        // set tag here and retrieve in onclick listener
        viewGroup.setTag(contact);

        // set click listener on delete button
        deleteContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DeleteContactDialogFragment learns which row to remove from this static field,
                // which is set just before the dialog is shown.
                mContactViewToRemove = viewGroup;
                DeleteContactDialogFragment deleteDialogFragment =
                        new DeleteContactDialogFragment();
                deleteDialogFragment.show(getSupportFragmentManager(), "delete_dialog");

            }
        });

        // add viewgroup to contact container
        // for reverse insertion of view, first insert and next by index(0)
        mContactsContainer.addView(viewGroup, 0);
    }

    /**
     * Inflates one product row showing name, price and quantity, tags it with the product for use
     * at save and on deletion, and inserts it at index 0 so the newest row is on top. It also adds
     * the product's stored price once to EOV, so the total covers the new row at quantity 1.
     */
    private void addProductToContainer(final ProductAndCategory product) {

        // create a new view from layout resource
        final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(AddOpportunityActivity.this)
                .inflate(R.layout.product_item,
                        mProductsContainer,
                        false);

        // access views
        TextView productNameTextView =
                (TextView) viewGroup.findViewById(R.id.product_label);
        EditText priceEditText =
                (EditText) viewGroup.findViewById(R.id.price_box);
        EditText qtyEditText =
                (EditText) viewGroup.findViewById(R.id.qty_box);
        ImageButton deleteButton =
                (ImageButton) viewGroup.findViewById(R.id.delete_button);

        // set name of product
        if(product.categoryId > 0) {
            productNameTextView.setText(product.name + " ( " + product.catName + " )");
        } else {
            productNameTextView.setText(product.name);
        }
        // The price and quantity texts are set before the TextWatchers below are attached, so
        // filling them does not trigger calculateProductsPriceSum.
        priceEditText.setText(product.price);
        qtyEditText.setText("1");

        // fill with cost
        int totalPrice=0, price=0;
        // A price that is not a plain integer string (null, empty or with decimals) throws
        // NumberFormatException and leaves price at 0.
        try {
            price = Integer.parseInt(product.price);
        } catch (NumberFormatException nfe){}

        try {
            // The current EOV is read after NumberTextWatcherForThousand.trimCommaOfString; text
            // that still fails to parse counts as 0.
            totalPrice = Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(mEOVEditText.getText().toString().trim()));
        } catch (NumberFormatException nfe){}
        // Running total: with EOV reading 1500 and a new product priced 200, the field becomes
        // 1700.
        int newTotalPrice = (totalPrice + price);
        mEOVEditText.setText(String.valueOf(newTotalPrice));

        // set tag here and retrieve in onclick listener
        viewGroup.setTag(product);

        // set change listeners into price and qty
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any price or quantity edit recomputes EOV from every row. This replaces the
                // running total built when rows were added and any value typed into EOV by hand.
                calculateProductsPriceSum();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        qtyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateProductsPriceSum();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // set click listener on delete button
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records which row the confirmation dialog should remove.
                mViewToRemove = viewGroup;
                DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
                deleteDialogFragment.show(getSupportFragmentManager(), "delete_dialog");

            }
        });

        // add viewgroup to product container
        // for reverse insertion of view, first insert and next by index(0)
        mProductsContainer.addView(viewGroup, 0);
    }

    /**
     * This method used on price/qty change and removal of product list items to calculate & set
     * sum price of products.
     */
    private static void calculateProductsPriceSum(){

        // The method is static because DeleteDialogFragment, a static nested class, calls it after
        // removing a row. It touches only the static container and the static EOV field.
        int price, qty, singleItemTotal;
        int totalPrice = 0;

        // iterate over all views in container
        for (int i = 0; i < mProductsContainer.getChildCount(); i++) {
            View view = mProductsContainer.getChildAt(i);

            // access views
            EditText priceEditText =
                    (EditText) view.findViewById(R.id.price_box);
            EditText qtyEditText =
                    (EditText) view.findViewById(R.id.qty_box);

            // Reset for each row, so a blank or non-integer price or quantity counts as 0 instead
            // of reusing the previous row's value.
            price = 0;
            qty = 0;
            try {
                price = Integer.parseInt(priceEditText.getText().toString());
            } catch (NumberFormatException nfe){}
            try {
                qty = Integer.parseInt(qtyEditText.getText().toString());
            } catch (NumberFormatException nfe){}

            // For example, rows of 250 × 3 and 100 × 1 give 750 + 100 = 850, which is written to
            // EOV.
            singleItemTotal = price*qty;

            totalPrice += singleItemTotal;
        }

        // set total price into price box of opportunity
        mEOVEditText.setText(String.valueOf(totalPrice));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home (up) item closes the form without saving.
        if(id==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The EOD button opens a menu of preset offsets and a date picker.
            case R.id.button_eod:
                showEODPopupMenu(view);
                break;
            case R.id.cancel_button:
                finish();
                break;
            case R.id.save_button:
                // Nothing is written unless validation passes; when it fails, validation has
                // already shown a toast.
                if(validateOpportunityData()) {
                    // prepare opportunity details object
                    OpportunityDetails opportunityDetails = new OpportunityDetails();
                    // mSelectedCompany is non-null here because validation checks it last before
                    // returning true.
                    opportunityDetails.companyId = mSelectedCompany.companyId;
                    opportunityDetails.opportunityName = mOpportunityEditText.getText().toString().trim();
                    // EOD is stored as the epoch milliseconds of its local midnight.
                    opportunityDetails.eod = mEODCalendar.getTimeInMillis();
                    // EOV is stored as the string returned by trimCommaOfString, not as a parsed
                    // number.
                    opportunityDetails.eov =
                            NumberTextWatcherForThousand.trimCommaOfString(mEOVEditText.getText().toString().trim());
                    // Spinner positions index the parallel object lists. Validation rejects
                    // position 0, and picking position 1 resets the spinner to 0, so the stage id
                    // comes from a stored row.
                    opportunityDetails.stageId = mStageObjects.get(mStageSpinner.getSelectedItemPosition()).stageId;
                    // The source spinner is not checked by validation; position 0 maps to the
                    // "Select Source" placeholder with masterId -1.
                    opportunityDetails.sourceId = mSourceObjects.get(mSourceSpinner.getSelectedItemPosition()).masterId;
                    // createdOn is the current time truncated to the minute.
                    Calendar currentDateTime = Calendar.getInstance();
                    currentDateTime.set(Calendar.SECOND, 0);
                    currentDateTime.set(Calendar.MILLISECOND, 0);
                    opportunityDetails.createdOn = currentDateTime.getTimeInMillis();
                    // save opportunity details
                    mDbAdapter.open();
                    // adding opportunity and get id
                    long id = mDbAdapter.addOpportunity(opportunityDetails);
                    // A positive result from addOpportunity is the new row id, -2 means the
                    // opportunity name already exists, and any other value counts as failure. The
                    // adapter is closed on each of the three paths.
                    if (id > 0) {

                        // save contacts
                        if(mSelectedCompany.companyType.equals("C")){
                            // Contacts are linked only for companyType "C". Each container row's
                            // tag holds the Contact set by addContactToContainer.
                            for (int i = 0; i < mContactsContainer.getChildCount(); i++) {
                                View childView = mContactsContainer.getChildAt(i);
                                Contact contact = (Contact)childView.getTag();
                                mDbAdapter.addOpportunitiesContacts(
                                        id, contact.contactId, mSelectedCompany.companyId);
                            }
                        }

                        // save products
                        for (int i = 0; i < mProductsContainer.getChildCount(); i++) {
                            // Every product row is linked by category id and product id; the price
                            // and quantity entered in the row are not written here.
                            View childView = mProductsContainer.getChildAt(i);
                            ProductAndCategory productAndCategory = (ProductAndCategory) childView.getTag();
                            mDbAdapter.addOpportunitiesProductAndCategory(id,
                                    productAndCategory.categoryId, productAndCategory.productId);
                        }
                        mDbAdapter.close();
                        // let's tell the MainActivity to reload its data,
                        // because we added opportunity here
                        MainActivity.mReloadActivities = true;

                        // show alert dialog to add activities into opportunity
                        if(!mStartedByTask) {
                            // The dialog is not cancelable, so the user must choose Yes or No. The
                            // new id goes into its arguments so that Yes can open
                            // VariousTaskActivity for this opportunity.
                            ShowAlertToUser showAlertToUser = new ShowAlertToUser();
                            showAlertToUser.setCancelable(false);
                            // Supply index input as an argument.
                            Bundle args = new Bundle();
                            args.putLong("id", id);
                            showAlertToUser.setArguments(args);
                            showAlertToUser.show(getSupportFragmentManager(), "show_alert");
                        } else {
                            // When the form was opened with started_by_task, it closes straight
                            // away with a fade instead of offering to add an activity.
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    } else if(id == -2) {
                        // The duplicate-name result keeps the form open, with the entered data, so
                        // the user can change the name.
                        mDbAdapter.close();
                        Toast.makeText(this, opportunityDetails.opportunityName +
                                " is already exist, try another name!", Toast.LENGTH_LONG).show();
                    } else {
                        mDbAdapter.close();
                        Toast.makeText(this,
                                "Failed, try again!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * This method used to check validation of opportunity name, expected value and selected company etc.
     * @return true if all validation success otherwise false.
     */
    private boolean validateOpportunityData() {
        // Starts at -1 so that an EOV that fails to parse is caught by the eov < 0 check below
        // with "Enter valid expected value!".
        double eov = -1;
        try {
            eov = Double.parseDouble(
                    NumberTextWatcherForThousand.trimCommaOfString(
                            mEOVEditText.getText().toString()));
        } catch (NumberFormatException e){}
        // The checks run in a fixed order and stop at the first failure, each showing one toast:
        // name, EOV present, EOV valid, EOD chosen, EOD not past, stage chosen, company chosen.
        if(mOpportunityEditText.getText().toString().trim().length()==0){
            Toast.makeText(this, "Enter opportunity name!", Toast.LENGTH_SHORT).show();
            return false;
        } else if(mEOVEditText.getText().toString().trim().length()==0){
            Toast.makeText(this, "Enter expected value!", Toast.LENGTH_SHORT).show();
            return false;
        } else if(eov < 0){
            Toast.makeText(this, "Enter valid expected value!", Toast.LENGTH_SHORT).show();
            return false;
        } else if(mEODButton.getText().toString().equals("Select")){
            // The button text, not mEODCalendar, decides whether a date was chosen, because
            // mEODCalendar always holds a default from initViews.
            Toast.makeText(this, "Select expected date!", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Today's midnight is the lower bound, so an EOD of today passes and one of yesterday
        // fails.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        if(mEODCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()){
            Toast.makeText(this, "Expected order date has been past!",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        else if(mStageSpinner.getSelectedItemPosition() == 0){
            // Position 0 is the "Select Stage" placeholder.
            Toast.makeText(this, "Select stage!", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(mSelectedCompany == null){
            Toast.makeText(this, "Select company!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds company suggestions for a search text: the id-0 "Add New Company/Individual"
     * placeholder first, then one entry per row from getSearchedCompanies. The placeholder has no
     * companyType, and the click handler tests companyId == 0 before companyType is read.
     */
    private ArrayList<CompanyWithContact> getCompanies(String searchText){
        ArrayList<CompanyWithContact> companies = new ArrayList<>();
        CompanyWithContact companyWithContact = new CompanyWithContact();
        companyWithContact.companyId = 0;
        companyWithContact.companyName = "Add New Company/Individual";
        companies.add(companyWithContact);
        // Opens and closes the database itself on every call, and so on every keystroke in the
        // company field.
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getSearchedCompanies(searchText);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                companyWithContact = new CompanyWithContact();
                companyWithContact.companyId =
                        cursor.getLong(cursor.getColumnIndex("companyId"));
                companyWithContact.companyType =
                        cursor.getString(cursor.getColumnIndex("companyType"));
                companyWithContact.companyName =
                        cursor.getString(cursor.getColumnIndex("companyName"));

                companies.add(companyWithContact);
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it had any rows.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        mDbAdapter.close();
        return companies;
    }

    /**
     * This method used to get all stages name and stages models object
     *
     */
    private void getAllLocalStages(){
        // Rebuilds both stage lists from scratch, so a reload after adding a stage does not
        // duplicate entries. It does not open the database, so callers must open it first.
        mStageObjects.clear();
        mStageNames.clear();

        // Placeholders come first so the positions keep their meaning: 0 is "Select Stage", 1
        // triggers the add dialog in onItemSelected, and stored stages start at 2.
        mStageNames.add("Select Stage");
        Stage stage = new Stage();
        stage.stageId = -1;
        mStageObjects.add(stage);

        mStageNames.add("Add New Stage");
        stage = new Stage();
        stage.stageId = 0;
        mStageObjects.add(stage);

        // get all stages objects
        Cursor cursorStages = mDbAdapter.fetchAllStages();
        if (cursorStages != null && cursorStages.moveToFirst()) {
            do {
                stage = new Stage();

                stage.stageId =
                        cursorStages.getLong(cursorStages.getColumnIndex("stageId"));
                stage.stageName = cursorStages.getString(cursorStages.getColumnIndex("stageName"));
                stage.isArchieve =
                        cursorStages.getInt(cursorStages.getColumnIndex("archiveStatus"));
                stage.isWon =
                        cursorStages.getInt(cursorStages.getColumnIndex("wonStatus"));

                mStageNames.add(stage.stageName);
                mStageObjects.add(stage);
            } while (cursorStages.moveToNext());
        }
        if (cursorStages != null && !cursorStages.isClosed())
            cursorStages.close();
    }


    private void populateStages(){
        mStageAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_item, mStageNames);
        mStageAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        mStageSpinner.setAdapter(mStageAdapter);
        // With at least one stored stage (three or more names), the first stored stage at position
        // 2 is preselected; otherwise the spinner stays on "Select Stage".
        if(mStageNames.size()>=3) {
            mStageSpinner.setSelection(2);
        }
    }


    /**
     * retrieve all contacts linked with company
     * @param searchText
     * @return searched contacts
     */
    private ArrayList<Contact> getCompanyContacts(String searchText, long companyId){
        // Follows the same placeholder-first pattern as getCompanies, limited to the contacts
        // getSearchedCompanyContacts returns for companyId. The placeholder has contactId 0, which
        // the click handler treats as a request to add a new contact.
        ArrayList<Contact> contacts = new ArrayList<>();

        Contact contact = new Contact();
        contact.contactId = 0;
        contact.personName = "Add New Contact";
        contacts.add(contact);
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getSearchedCompanyContacts(searchText, companyId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                contact = new Contact();
                contact.contactId =
                        cursor.getLong(cursor.getColumnIndex("contactId"));
                contact.personName =
                        cursor.getString(cursor.getColumnIndex("contactName"));
                contact.designation =
                        cursor.getString(cursor.getColumnIndex("designation"));
                contact.companyId =
                        cursor.getLong(cursor.getColumnIndex("companyId"));

                contacts.add(contact);

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        mDbAdapter.close();
        return contacts;
    }

    /**
     * This method used to get all products
     *
     */
    private ArrayList<ProductAndCategory> getAllLocalProducts(String searchText){

        // The placeholder comes first with productId and categoryId 0 and no price. Real rows
        // carry price as a string, which addProductToContainer shows as it is and parses as an
        // integer.
        ArrayList<ProductAndCategory> productAndCategories = new ArrayList<>();

        ProductAndCategory productAndCategory = new ProductAndCategory();
        productAndCategory.productId = 0;
        productAndCategory.categoryId = 0;
        productAndCategory.name = "Add New Product";
        productAndCategory.catName = "";
        productAndCategories.add(productAndCategory);
        mDbAdapter.open();
        Cursor cursorProducts = mDbAdapter.getSearchedProducts(searchText);
        if (cursorProducts != null && cursorProducts.moveToFirst()) {
            do {
                productAndCategory = new ProductAndCategory();

                productAndCategory.productId =
                        cursorProducts.getLong(cursorProducts.getColumnIndex("productId"));
                productAndCategory.name =
                        cursorProducts.getString(cursorProducts.getColumnIndex("productName"));
                productAndCategory.price =
                        cursorProducts.getString(cursorProducts.getColumnIndex("price"));

                productAndCategory.catName =
                        cursorProducts.getString(cursorProducts.getColumnIndex("categoryName"));
                productAndCategory.categoryId =
                        cursorProducts.getLong(cursorProducts.getColumnIndex("categoryId"));

                productAndCategories.add(productAndCategory);
            } while (cursorProducts.moveToNext());
        }
        if (cursorProducts != null && !cursorProducts.isClosed())
            cursorProducts.close();
        mDbAdapter.close();
        return productAndCategories;
    }

    /**
     * This method used to get all sources name and source objects
     *
     */
    private void getAllLocalSources(){
        // reset lists
        mSourceNames.clear();
        // Rebuilds the source lists the same way getAllLocalStages rebuilds the stage lists, and
        // likewise expects the database to be open already.
        mSourceObjects.clear();

        // The placeholders at positions 0 and 1 match the handling in onItemSelected; stored
        // sources start at position 2.
        mSourceNames.add("Select Source");
        MasterModel masterModel = new MasterModel();
        masterModel.masterId = -1;
        masterModel.masterName = "";
        mSourceObjects.add(masterModel);

        mSourceNames.add("Add New Source");
        masterModel = new MasterModel();
        masterModel.masterId = 0;
        masterModel.masterName = "";
        mSourceObjects.add(masterModel);

        // get all sources objects
        Cursor cursorSources = mDbAdapter.fetchAllSources();
        if (cursorSources != null && cursorSources.moveToFirst()) {
            do {
                masterModel = new MasterModel();

                masterModel.masterId =
                        cursorSources.getLong(cursorSources.getColumnIndex("sourceId"));
                masterModel.masterName =
                        cursorSources.getString(cursorSources.getColumnIndex("sourceName"));

                mSourceNames.add(masterModel.masterName);
                mSourceObjects.add(masterModel);
            } while (cursorSources.moveToNext());
        }
        if (cursorSources != null && !cursorSources.isClosed())
            cursorSources.close();
    }

    /**
     * populate sources to spinner
     */
    private void populateSources(){
        // Unlike populateStages, this preselects no source, so the spinner starts on "Select
        // Source".
        mSourceAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_item, mSourceNames);
        mSourceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        mSourceSpinner.setAdapter(mSourceAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child screen leaves the form unchanged.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case 100:
                    // Request 100 returns the newly created company, with its contacts, as the
                    // Serializable extra "company". It becomes the selection and replaces any
                    // contact rows.
                    Bundle bundle = data.getExtras();
                    CompanyWithContact company =
                            (CompanyWithContact)bundle.getSerializable("company");
                    mContactsContainer.removeAllViews();
                    mContactIds.clear();
                    mCompanyAutoCompleteView.setText(company.companyName);
                    mSelectedCompany = company;

                    // For companyType "C", every contact attached to the returned company is added
                    // as a row at once.
                    if(company.companyType.equals("C")) {
                        mContactAutoCompleteView.setVisibility(View.VISIBLE);
                        // add in contact container
                        for (Contact contact : company.getContactsList()) {
                            mContactIds.add(contact.contactId);
                            addContactToContainer(contact);
                        }
                    } else {
                        mContactAutoCompleteView.setVisibility(View.GONE);
                    }

                    break;
                case 200:
                    // retrieve contacts list from data and add to container
                    Bundle contactsBundle = data.getExtras();
                    // Request 200 returns the contacts created in AddContactPersonActivity as the
                    // "contacts" extra. Each one is appended to the ids and rows already chosen.
                    ArrayList<Contact> contactsList =
                            (ArrayList<Contact>)contactsBundle.getSerializable("contacts");

                    if(contactsList.size()>0){
                        for (Contact contact : contactsList) {
                            mContactIds.add(contact.contactId);
                            addContactToContainer(contact);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * AddProductDialogFragment calls this with the product it created. Unlike a pick from the
     * autocomplete list, it does not change the opportunity name.
     */
    @Override
    public void onProductResponse(ProductAndCategory product) {
        mProductAutoCompleteView.setText("");
        if(!mProductIds.contains(product.productId)) {
            mProductIds.add(product.productId);
            addProductToContainer(product);
        }
    }

    /**
     * Reloads sources from the database after one is added and selects position 2, the first
     * stored source. The database is opened around getAllLocalSources because that method does not
     * open it.
     */
    @Override
    public void onSourceResponse(MasterModel source) {
        mDbAdapter.open();
        getAllLocalSources();
        mDbAdapter.close();
        populateSources();
        mSourceSpinner.setSelection(2, true);
    }

    /**
     * Reloads stages in the same way. populateStages already selects position 2, and
     * setSelection(2, true) repeats that with animation.
     */
    @Override
    public void onStageResponse(Stage stage) {
        mDbAdapter.open();
        getAllLocalStages();
        mDbAdapter.close();
        populateStages();
        mStageSpinner.setSelection(2, true);
    }

    /**
     * This method used to show EOD popup menu on given view
     * @param v
     */
    private void showEODPopupMenu(View v) {
        //Creating the instance of PopupMenu
        PopupMenu popupMenu = new PopupMenu(this, v);
        //Inflating the Popup using xml file
        popupMenu.getMenuInflater().inflate(R.menu.eod_options, popupMenu.getMenu());

        //registering popup with OnMenuItemClickListener
        popupMenu.setOnMenuItemClickListener(new EodOptionMenuItemClickListener());
        popupMenu.show(); //showing popup menu
    }

    /**
     * Position 1 of either spinner is the "Add New" entry. The spinner is reset to 0 so that entry
     * never stays selected, and the matching add dialog opens; onStageResponse or onSourceResponse
     * later reload the list.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(position==1){
            DialogFragment dialogFragment;
            switch (adapterView.getId()){
                case R.id.spinner_stage:
                    mStageSpinner.setSelection(0);
                    dialogFragment = new AddStageDialogFragment();
                    dialogFragment.setArguments(new Bundle());
                    dialogFragment.show(getSupportFragmentManager(),
                            "stage_dialog");
                    break;
                case R.id.spinner_source:
                    mSourceSpinner.setSelection(0);
                    dialogFragment = new AddSourceDialogFragment();
                    dialogFragment.setArguments(new Bundle());
                    dialogFragment.show(getSupportFragmentManager(),
                            "source_dialog");
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Listener for EOD popup menu
     */
    private class EodOptionMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Each preset rebuilds mEODCalendar from today's midnight and then adds its offset, so
         * choosing presets one after another does not accumulate. The button shows the result in
         * dd-MMM-yyyy.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_select_date:
                    // The date picker edits mEODCalendar in place and updates the button itself in
                    // DatePickerFragment.onDateSet.
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    datePickerFragment.show(getSupportFragmentManager(), "date_picker");
                    return true;
                case R.id.action_next_week:
                    mEODCalendar = Calendar.getInstance();
                    mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mEODCalendar.set(Calendar.MINUTE, 0);
                    mEODCalendar.set(Calendar.SECOND, 0);
                    mEODCalendar.set(Calendar.MILLISECOND, 0);
                    mEODCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                    mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
                    return true;
                case R.id.action_next_month:
                    mEODCalendar = Calendar.getInstance();
                    mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mEODCalendar.set(Calendar.MINUTE, 0);
                    mEODCalendar.set(Calendar.SECOND, 0);
                    mEODCalendar.set(Calendar.MILLISECOND, 0);
                    // Calendar.add clamps the day when the target month is shorter, so day 31 plus
                    // one month into a 30-day month gives day 30.
                    mEODCalendar.add(Calendar.MONTH, 1);
                    mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
                    return true;
                case R.id.action_after_2_months:
                    mEODCalendar = Calendar.getInstance();
                    mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mEODCalendar.set(Calendar.MINUTE, 0);
                    mEODCalendar.set(Calendar.SECOND, 0);
                    mEODCalendar.set(Calendar.MILLISECOND, 0);
                    mEODCalendar.add(Calendar.MONTH, 2);
                    mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
                    return true;
                case R.id.action_after_3_months:
                    mEODCalendar = Calendar.getInstance();
                    mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mEODCalendar.set(Calendar.MINUTE, 0);
                    mEODCalendar.set(Calendar.SECOND, 0);
                    mEODCalendar.set(Calendar.MILLISECOND, 0);
                    mEODCalendar.add(Calendar.MONTH, 3);
                    mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
                    return true;
                case R.id.action_after_6_months:
                    mEODCalendar = Calendar.getInstance();
                    mEODCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mEODCalendar.set(Calendar.MINUTE, 0);
                    mEODCalendar.set(Calendar.SECOND, 0);
                    mEODCalendar.set(Calendar.MILLISECOND, 0);
                    mEODCalendar.add(Calendar.MONTH, 6);
                    mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
                    return true;
            }
            // Menu ids not listed above are reported as not handled.
            return false;
        }
    }

    /**
     * As a static class it has no outer instance, so it reads and writes the form only through the
     * static mEODCalendar, mEODButton and mDateFormatter fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker opens on the current EOD, which starts as the next-week default from
         * initViews.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current EOD as the default date in the picker
            int year = mEODCalendar.get(Calendar.YEAR);
            int month = mEODCalendar.get(Calendar.MONTH);
            int day = mEODCalendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only year, month and day are changed, so the time stays at midnight as validation
         * expects. The month from DatePickerDialog is zero-based, matching Calendar.MONTH.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // set the date chosen by the user as EOD
            mEODCalendar.set(Calendar.DAY_OF_MONTH, day);
            mEODCalendar.set(Calendar.MONTH, month);
            mEODCalendar.set(Calendar.YEAR, year);
            mEODButton.setText(mDateFormatter.format(mEODCalendar.getTime()));
        }
    }

    /**
     * Loads stages and sources while a non-cancelable progress dialog is shown. The database is
     * opened on the UI thread before the background work and closed after it, so the two loaders
     * run without opening it themselves.
     */
    private class GetAllLocalMastersProvider extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDbAdapter.open();
            mProgressDialog = ProgressDialog.show(
                    AddOpportunityActivity.this, "Wait", "Initiating...");
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // sales cycle stages
            getAllLocalStages();
            // The spinner id is used as a progress code that tells onProgressUpdate, on the UI
            // thread, which spinner to fill. Stages are published as soon as they are loaded,
            // before sources are read.
            publishProgress(R.id.spinner_stage);

            // sources
            getAllLocalSources();
            publishProgress(R.id.spinner_source);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, where spinner adapters may be set.
            if(values[0] == R.id.spinner_stage){
                populateStages();
            } else if(values[0] == R.id.spinner_source){
                populateSources();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closed only after both loaders have finished, in onPostExecute on the UI thread.
            mDbAdapter.close();
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shown after a successful save when the form was not started by a task. Both buttons finish
     * the form, and Yes also opens VariousTaskActivity for the saved opportunity.
     */
    public static class ShowAlertToUser extends DialogFragment {

        private String mMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Opportunity Saved");
            builder.setMessage("Do you want add activity?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();

                            // go to various task activity
                            Intent intent = new Intent(getActivity(), VariousTaskActivity.class);
                            // The id comes from the arguments set at save; 0 is only the fallback
                            // used when it is missing.
                            intent.putExtra("opportunityID", getArguments().getLong("id", 0));
                            intent.putExtra("started_by_opportunity", true);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
    /**
     * custom dialog class to remove product
     */
    public static class DeleteDialogFragment extends DialogFragment {

        /**
         * Asks for confirmation before removing the product row held in mViewToRemove.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("\nRemove ?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(mViewToRemove!=null){
                                // get product from tag
                                ProductAndCategory productAndCategory =
                                        (ProductAndCategory) mViewToRemove.getTag();
                                // The long id is boxed, so this removes the matching Long value
                                // and not an index, because ArrayList.remove(int) cannot take a
                                // long.
                                mProductIds.remove(productAndCategory.productId);
                                mProductsContainer.removeView(mViewToRemove);
                                // EOV is recomputed from the remaining rows, and it becomes 0 when
                                // none are left.
                                calculateProductsPriceSum();
                            } else {
                                Toast.makeText(getActivity(),
                                        "Empty view, contact to developer!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
        /**
         * Clears the pending row on every dismissal, whether Yes or No was chosen, so a later
         * dialog cannot act on an old row.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            mViewToRemove = null;
        }
    }
    /**
     * custom dialog class to remove contact
     */
    public static class DeleteContactDialogFragment extends DialogFragment {

        /**
         * Asks for confirmation before removing the contact row held in mContactViewToRemove. No
         * total depends on contacts, so only the id list and the container change.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("\nRemove ?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(mContactViewToRemove !=null){
                                // get contact from tag
                                Contact contact =
                                        (Contact) mContactViewToRemove.getTag();
                                // Removes by value, as in DeleteDialogFragment: the long id is
                                // boxed and matches the stored Long.
                                mContactIds.remove(contact.contactId);
                                mContactsContainer.removeView(mContactViewToRemove);
                            } else {
                                Toast.makeText(getActivity(),
                                        "Empty view, contact to developer!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
        /**
         * Resets the pending contact row on every dismissal.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            mContactViewToRemove = null;
        }
    }
}
