/*
 * Collects one or more contact people for a company, saves them to the database and hands the
 * saved ones back to the calling screen. Each person is typed, picked from the phonebook or filled
 * from a business-card scan, and "add more" queues the form as a row in a container. Save writes
 * every queued row and then any unqueued name still in the form, linking each to the opportunity
 * when one was given. The views, the queued-name list and the picked phonebook data are static
 * fields, so the static nested dialog fragments can read and change them. ContactChoiceDialog
 * fills the form when a picked contact has several numbers or e-mails, and
 * DeleteContactDialogFragment removes a queued row.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.PhonebookModel;

public class AddContactPersonActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * phonebook pick from a card scan.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int OCR_PICKER_RESULT = 1002;
    /**
     * Static so the static dialog fragments can reach them without an activity reference; onCreate
     * reassigns the views and the list each time the screen is built.
     */
    private static View mContactViewToRemove;
    /**
     * Trimmed names of queued rows, matched by equals and so case-sensitive; it blocks queuing the
     * same name twice and stops save from inserting the form's name again.
     */
    private static ArrayList<String> mAddedContactNames;
    private static EditText mContactPerson;
    private static EditText mDesignation;
    private static EditText mPhone;
    private static EditText mMobile;
    private static EditText mEmail;
    private static ViewGroup mContactsContainer;
    private CRMDatabaseAdapter dbAdapter;
    /**
     * Zero means "not supplied"; only a positive opportunity id makes save add opportunity-contact
     * links.
     */
    private long mOpportunityId = 0;
    private long mCompanyId = 0;
    private long mSelectedContactId = 0;
    private ArrayList<CompanyWithContact> mCompanyObjects;
    private Spinner mCompanySpinner;
    private TextView mTitleView, mAddMoreView;
    /**
     * Taken from the "starter" extra; when it is "nav_menu" (any case), a cancelled picker or scan
     * closes this screen.
     */
    private String mScreenStarter = "";
    /**
     * Holds the picked contact while ContactChoiceDialog is open; it is set to null once the form
     * has been filled.
     */
    private static PhonebookModel mPhonebookModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_person);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView companyLabel = (TextView) findViewById(R.id.company_name);
        mAddedContactNames = new ArrayList<String>();
        mContactsContainer = (ViewGroup) findViewById(R.id.contact_container);
        mAddMoreView = (TextView) findViewById(R.id.add_more_view);
        // Adds the underline flag to the existing paint flags, so the "add more" text looks like a
        // link.
        mAddMoreView.setPaintFlags(mAddMoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mAddMoreView.setOnClickListener(this);

        mContactPerson = (EditText) findViewById(R.id.contact_person_edittext);
        mDesignation = (EditText) findViewById(R.id.designation_edittext);
        mPhone = (EditText) findViewById(R.id.phone_edittext);
        mMobile = (EditText) findViewById(R.id.mobile_edittext);
        mEmail = (EditText) findViewById(R.id.email_edittext);

        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dbAdapter = new CRMDatabaseAdapter(this);
        Bundle basket = getIntent().getExtras();
        // Without extras the ids stay 0, so save stores contacts with company id 0 and links none
        // to an opportunity.
        if (basket != null) {

            mCompanyId = basket.getLong("companyID", 0);
            mOpportunityId = basket.getLong("opportunityID", 0);
            companyLabel.setText(basket.getString("company_name", "Invalid CompanyWithContact"));
            // Not used here except to be echoed back unchanged in the save result under the same
            // key.
            mSelectedContactId = basket.getLong("contact_position", 0);
            mScreenStarter = basket.getString("starter", "NA");
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ad work is delegated to CRMUtility; onDestroy clears its shared interstitial field.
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
        CRMUtility.interstitial = null;

    }

    /**
     * Valid when the form has a non-blank name or at least one row is queued; other fields may be
     * empty. Example: blank name and zero rows gives the "Add contacts!" toast and false.
     */
    private boolean isDataValid() {
        boolean valid = false;
        String contact = mContactPerson.getText().toString().trim();

        if (contact.length() == 0 && mContactsContainer.getChildCount() == 0) {
            Toast.makeText(this, "Add contacts!", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;

        }
        return valid;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On Android 6.0 and later the picker opens only once READ_CONTACTS is granted; without it,
     * this either requests the permission or, when a rationale is due, opens the app's settings
     * page, and the picker opens on a later tap.
     */
    public void onTapPhoneBookButton(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AddContactPersonActivity.this,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(AddContactPersonActivity.this,
                        Manifest.permission.READ_CONTACTS)) {

                    Toast.makeText(this, "Enable Permission!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    ActivityCompat.requestPermissions(AddContactPersonActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);


                }
            }else {

                Intent getter = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(getter, CONTACT_PICKER_RESULT);
            }

        } else {

            // Before Android 6.0 permissions are granted at install time, so the picker opens
            // straight away.
            Intent getter = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(getter, CONTACT_PICKER_RESULT);

        }


    }

    /**
     * The scan result comes back through the OCR_PICKER_RESULT branch of onActivityResult.
     */
    public void onTapOCRScanButton(View view) {
        Intent getter = new Intent(this, ScanBusinessCardActivity.class);
        startActivityForResult(getter, OCR_PICKER_RESULT);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.add_more_view:
                // Queues the form as a row only if the trimmed name is not already queued, then
                // clears the form either way. Example: queuing "Ann" twice clears the form the
                // second time but adds no row.
                String name = mContactPerson.getText().toString().trim();
                if (name.length() > 0) {


                    if (!mAddedContactNames.contains(mContactPerson.getText().toString().trim())) {

                        Contact contact = new Contact();
                        contact.personName = mContactPerson.getText().toString().trim();
                        contact.designation = mDesignation.getText().toString().trim();
                        contact.phone = mPhone.getText().toString().trim();
                        contact.mobile = mMobile.getText().toString().trim();
                        contact.email = mEmail.getText().toString().trim();

                        mAddedContactNames.add(contact.personName);
                        addContactToContainer(contact);
                    }
                    mContactPerson.setText("");
                    mDesignation.setText("");
                    mPhone.setText("");
                    mMobile.setText("");
                    mEmail.setText("");

                } else {
                    Toast.makeText(this, "Enter contact name!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.save_button:
                if (isDataValid()) {
                    // One timestamp is used for every contact in this save, with seconds and
                    // milliseconds zeroed; 10:15:42.318 becomes 10:15:00.000.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 00);
                    calendar.set(Calendar.MILLISECOND, 00);
                    // Only contacts whose insert returned a positive row id go in here, and this
                    // list is returned to the caller.
                    ArrayList<Contact> list = new ArrayList<Contact>();

                    // The queued rows are saved first, then a name still sitting in the form
                    // without "add more", unless it is already queued.
                    if (mContactsContainer.getChildCount() > 0) {

                        dbAdapter.open();
                        // Each child's tag is the Contact stored by addContactToContainer. Rows
                        // are added at index 0, so the newest queued row is saved first.
                        for (int x = 0; x < mContactsContainer.getChildCount(); x++) {

                            Contact addedSingleContact = (Contact) mContactsContainer.getChildAt(x).getTag();
                            addedSingleContact.companyId = mCompanyId;
                            addedSingleContact.createdOn = calendar.getTimeInMillis();

                            // A row id of zero or less counts as a failed insert; that contact is
                            // left out of the result and is not linked.
                            long singleContactRowId = dbAdapter.addContact(addedSingleContact);

                            if (singleContactRowId > 0) {
                                list.add(addedSingleContact);
                                if (mOpportunityId > 0) {
                                    dbAdapter.addOpportunitiesContacts(mOpportunityId, singleContactRowId, mCompanyId);
                                }
                            }
                        }
                        dbAdapter.close();
                    }
                    // The form's contact is saved only when its name is not blank and not already
                    // queued. Its fields are taken as typed, without trimming.
                    if (mContactPerson.getText().toString().trim().length() > 0 && !mAddedContactNames.contains(mContactPerson.getText().toString().trim())) {

                        Contact addedSingleContact = new Contact();
                        addedSingleContact.companyId = mCompanyId;
                        addedSingleContact.personName = mContactPerson.getText().toString();
                        addedSingleContact.designation = mDesignation.getText().toString();
                        addedSingleContact.phone = mPhone.getText().toString();
                        addedSingleContact.mobile = mMobile.getText().toString();
                        addedSingleContact.email = mEmail.getText().toString();
                        addedSingleContact.createdOn = calendar.getTimeInMillis();

                        dbAdapter.open();
                        long singleContactRowId = dbAdapter.addContact(addedSingleContact);
                        if (singleContactRowId > 0) {
                            list.add(addedSingleContact);
                            if (mOpportunityId > 0) {
                                dbAdapter.addOpportunitiesContacts(mOpportunityId, singleContactRowId, mCompanyId);
                            }
                        }
                        dbAdapter.close();


                    }

                    // The result carries the echoed contact_position and the saved contacts as a
                    // Serializable list under "contacts".
                    Intent result = new Intent();
                    Bundle basket = new Bundle();
                    basket.putLong("contact_position", mSelectedContactId);
                    basket.putSerializable("contacts", list);
                    result.putExtras(basket);
                    setResult(RESULT_OK, result);

                    finish();
                }


                break;

            case R.id.cancel_button:
                finish();
                break;

        }

    }

    private void addContactToContainer(Contact addedContact) {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with attachToRoot false and added by hand at index 0, so the newest row appears
        // on top.
        final ViewGroup newView = (ViewGroup) inflater.inflate(R.layout.contact_item, mContactsContainer, false);
        TextView contactViewLabel = (TextView) newView.findViewById(R.id.contact_label);
        ImageButton contactViewDelete = (ImageButton) newView.findViewById(R.id.delete_button);

        contactViewLabel.setText(addedContact.personName);
        // The tag carries the Contact so that save and the delete dialog can read it back from the
        // view.
        newView.setTag(addedContact);

        contactViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static delete dialog cannot capture newView, so the row to remove is handed
                // over through this static field before the dialog is shown.
                mContactViewToRemove = newView;
                DialogFragment dfrag = new DeleteContactDialogFragment();
                dfrag.show(getSupportFragmentManager(), "delete_dialog");

            }
        });
        mContactsContainer.addView(newView, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    if (data != null) {
                        contactPicked(data);
                    } else {
                        Toast.makeText(this, "Data is empty!", Toast.LENGTH_SHORT).show();
                    }


                    break;
                case OCR_PICKER_RESULT:
                    Bundle contactBundle = data.getExtras();
                    if (contactBundle != null) {
                        // Only non-empty scanned values overwrite a field. Example: a scan with an
                        // empty name keeps the typed name. The mobile field is never filled from a
                        // scan.
                        if (contactBundle.getString("name", "").length() > 0) {
                            mContactPerson.setText(contactBundle.getString("name", ""));
                        }
                        if (contactBundle.getString("designation", "").length() > 0) {
                            mDesignation.setText(contactBundle.getString("designation", ""));
                        }
                        if (contactBundle.getString("phone", "").length() > 0) {
                            mPhone.setText(contactBundle.getString("phone", ""));
                        }
                        if (contactBundle.getString("email", "").length() > 0) {
                            mEmail.setText(contactBundle.getString("email", ""));
                        }



                    }
                    break;


            }


        } else {
            // Any non-OK result for either request ends up here.
            Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            if(mScreenStarter.equalsIgnoreCase("nav_menu")) {
                finish();
            }

        }


    }

    // Reads the picked contact's name, numbers and e-mails; asks the user to choose when there are several.
    private void contactPicked(Intent data) {
        // A fresh model is made for every pick, so numbers and e-mails from an earlier contact
        // never carry over.
        mPhonebookModel = new PhonebookModel();
        String id = null;
        String name = "";
        String email = "";
        String phone = "";
        String trimmedName = "";
        ContentResolver cr = getContentResolver();
        try {
            Uri result = data.getData();

            // The picked URI points at one contact; its first row gives the id used to query
            // phones and e-mails and the display name.
            Cursor cursor = getContentResolver().query(result, null, null, null, null);

            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                trimmedName = name == null ? "" : name.trim();
                mPhonebookModel.setContactName(trimmedName);
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                // Duplicate numbers are skipped. After the loop, phone holds the last number read,
                // which is what fills the form when there is only one.
                while (phones.moveToNext()) {
                    phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!mPhonebookModel.getContactNumberList().contains(phone)) {
                        mPhonebookModel.setContactNumber(phone);
                    }
                }
                phones.close();
                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                while (emails.moveToNext()) {
                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    // A null e-mail becomes "" and others are trimmed before the duplicate check.
                    email = email == null ? "" : email.trim();
                    if (!mPhonebookModel.getEmailIdsList().contains(email)) {
                        mPhonebookModel.setEmailId(email);
                    }
                }
                emails.close();

            }
            cursor.close();
        } catch (Exception e) {
            // Any failure while reading is shown as a toast, and the code below still fills the
            // form from whatever was gathered.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // More than one number or more than one e-mail opens the choice dialog. Otherwise the form
        // is filled directly. Example: one number and no e-mail sets phone and clears the e-mail
        // field to "".
        if (mPhonebookModel.getContactNumberList().size() > 1 || mPhonebookModel.getEmailIdsList().size() > 1) {
            DialogFragment dfrag = new ContactChoiceDialog();
            dfrag.show(getSupportFragmentManager(), "choose_info_dialog");
        } else {

            mContactPerson.setText(trimmedName);
            mPhone.setText(phone);
            mEmail.setText(email);
            mPhonebookModel = null;
        }


    }


    /**
     * Confirms removal of the queued row stored in mContactViewToRemove, working only through the
     * activity's static fields.
     */
    public static class DeleteContactDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nRemove ?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mContactViewToRemove != null) {
                        Contact removedContact = (Contact) mContactViewToRemove.getTag();
                        // Dropping the name from the list lets the same name be queued again
                        // later.
                        mAddedContactNames.remove(removedContact.personName);
                        mContactsContainer.removeView(mContactViewToRemove);
                    } else {
                        Toast.makeText(getActivity(), "Empty view, contact to developer!", Toast.LENGTH_LONG).show();
                    }

                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                }
            });


            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Runs after both Yes and No, so a stale row is never removed by a later dialog.
            mContactViewToRemove = null;

        }

    }

    /**
     * Lets the user pick one number and one e-mail from mPhonebookModel, then fills the form with
     * the contact's name and the chosen values.
     */
    public static class ContactChoiceDialog extends DialogFragment {

        private ListView mNumberListView, mEmailListView;
        private TextView mHeaderNumber, mHeaderEmail;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_activity_type_icon_5);
            LayoutInflater inflater  = getActivity().getLayoutInflater();
            builder.setTitle(mPhonebookModel.getContactName());
            View contactView = inflater.inflate(R.layout.choose_contact_info_layout, null);

            mNumberListView = (ListView) contactView.findViewById(R.id.listview_number);
            mEmailListView = (ListView) contactView.findViewById(R.id.listview_email);

            mHeaderNumber = (TextView) contactView.findViewById(R.id.header_number);
            mHeaderEmail = (TextView) contactView.findViewById(R.id.header_email);

            // Each list and its header is shown only when it has items. The first item is checked
            // in advance, so getCheckedItemPosition gives a valid index when Ok is pressed.
            if(mPhonebookModel.getContactNumberList().size()>0){
                mHeaderNumber.setVisibility(View.VISIBLE);

                ArrayAdapter<String> numberAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, mPhonebookModel.getContactNumberList());
                mNumberListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mNumberListView.setAdapter(numberAdapter);
                mNumberListView.setItemChecked(0, true);
            }

            if(mPhonebookModel.getEmailIdsList().size()>0) {
                mHeaderEmail.setVisibility(View.VISIBLE);
                ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_single_choice, mPhonebookModel.getEmailIdsList());
                mEmailListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mEmailListView.setAdapter(emailAdapter);
                mEmailListView.setItemChecked(0, true);
            }

            builder.setView(contactView);
            // The null listener just creates the button; the real one is set in onStart, since
            // getButton returns it only after the dialog is shown, and a listener set that way
            // does not close the dialog by itself.
            builder.setPositiveButton("Ok",null);

            return builder.create();
        }

        @Override
        public void onStart(){
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            // Back and outside touches do not close the dialog, so the form is filled only through
            // Ok.
            dialog.setCancelable(false);
            if(dialog!=null){
                dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the checked number and e-mail (or "" for an empty list), fills the
                        // form, clears the shared model and then closes the dialog.
                        String name = mPhonebookModel.getContactName();
                        String number  = "";
                        String email = "";
                        int numberCheckedPositon;
                        int emailCheckedPosition;

                        if(mPhonebookModel.getContactNumberList().size()>0){
                            numberCheckedPositon = mNumberListView.getCheckedItemPosition();
                            number =  mPhonebookModel.getContactNumberList().get(numberCheckedPositon);

                        }

                        if(mPhonebookModel.getEmailIdsList().size()>0) {
                            emailCheckedPosition = mEmailListView.getCheckedItemPosition();
                            email = mPhonebookModel.getEmailIdsList().get(emailCheckedPosition);
                        }

                        mContactPerson.setText(name);
                        mPhone.setText(number);
                        mEmail.setText(email);
                        mPhonebookModel = null;
                        dismiss();
                    }
                });
            }
        }

    }

}
