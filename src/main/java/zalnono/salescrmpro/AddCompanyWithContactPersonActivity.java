/*
 * Screen for adding either a company with one or more contacts or a single individual, and saving
 * it through CRMDatabaseAdapter. The radio group picks the mode and shows or hides field groups;
 * contact fields can be typed, filled from the phone book or filled from the business-card scan
 * activity. In company mode, each contact moved into the container view carries its Contact object
 * as the view tag, and mAddedContactNames tracks their names so duplicates are refused. On save,
 * the company row is inserted first and its id is stamped on each contact. The saved object is
 * then returned to the caller as the "company" extra.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.PhonebookModel;

/**
 * Add a new company & contact to database.
 */
public class AddCompanyWithContactPersonActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Request codes that onActivityResult uses to tell the phone-book pick apart from the card
	 * scan.
	 */
	private final static int CONTACT_PICKER_RESULT = 1001, OCR_PICKER_RESULT = 1002;
	/**
	 * Trimmed names of the contacts listed in the container; static so the static nested delete
	 * dialog can drop a name when its row is removed.
	 */
	private static ArrayList<String> mAddedContactNames;
	/**
	 * Set by a row's delete button just before the dialog opens, and cleared again in the dialog's
	 * onDismiss.
	 */
	private static View mContactViewToRemove; // Which contact is selected for delete
	private static ViewGroup mContactsContainer;

	// Views
	private TextView mTitleView, mAddMoreView;
	private LinearLayout mCompanyLayout, mContactLayout;
	private RadioGroup mRadioGroup;
	private AutoCompleteTextView mCountryAutoComplete;
	/**
	 * Static so the static nested ContactChoiceDialog can write the chosen name, number and email
	 * back into these fields.
	 */
	private static EditText mCompanyName, mAddress, mCity, mContactPerson, mDesignation, mPhone, mMobile, mEmail;

	// Data from phone book
	private static PhonebookModel mPhonebookModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_company_with_contact_person_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A fresh list on each creation, so names from an earlier instance do not block adding
		// contacts here.
		mAddedContactNames = new ArrayList<>();

		initUI();
		loadCountries();
	}

	private void initUI()
	{
		mTitleView = findViewById(R.id.title);
		mRadioGroup = findViewById(R.id.radio_group_comp_cont);
		mAddMoreView = findViewById(R.id.add_more_view);
		mAddMoreView.setPaintFlags(mAddMoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mContactsContainer = findViewById(R.id.contact_container);
		mCompanyLayout = findViewById(R.id.company_layout);
		mCountryAutoComplete = findViewById(R.id.country_textview);
		mCompanyName = findViewById(R.id.company_edittext);
		mAddress = findViewById(R.id.address_edittext);
		mCity = findViewById(R.id.city_edittext);
		mContactLayout = findViewById(R.id.contact_layout);
		mContactPerson = findViewById(R.id.contact_person_edittext);
		mDesignation = findViewById(R.id.designation_edittext);
		mPhone = findViewById(R.id.phone_edittext);
		mMobile = findViewById(R.id.mobile_edittext);
		mEmail = findViewById(R.id.email_edittext);
		Button saveButton = findViewById(R.id.save_button), cancelButton = findViewById(R.id.cancel_button);

		// Set click listener
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Switching mode changes only the title and which field groups are visible; values already
		// typed in hidden fields stay in place.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.radio_company:
					{
						mTitleView.setText("Add New Company");
						loadUIOfCompanyContact(false);
						break;
					}
					case R.id.radio_individual:
					{
						mTitleView.setText("Add Individual");
						loadUIOfCompanyContact(true);
						break;
					}
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with showScreenAds in onResume; onDestroy clears CRMUtility.interstitial.
		CRMUtility.initScreenAds(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CRMUtility.showScreenAds();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		CRMUtility.interstitial = null;
	}

	// Load all countries name to the autocomplete view
	private void loadCountries()
	{
		// Pre-fills the country from the mobile network. Threshold 1 shows suggestions after the
		// first typed character.
		mCountryAutoComplete.setText(getDefaultCountryName());
		String[] countryArray = getResources().getStringArray(R.array.countries_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countryArray);
		mCountryAutoComplete.setAdapter(adapter);
		mCountryAutoComplete.setThreshold(1);
	}

	// Load contact or company layout
	private void loadUIOfCompanyContact(boolean isContactSelected)
	{
		// Individual: only the contact fields
		if(isContactSelected)
		{
			// Individual mode hides the company fields, the add-more link and the list of added
			// contacts, leaving only the contact fields.
			mCompanyLayout.setVisibility(View.GONE);
			mContactLayout.setVisibility(View.VISIBLE);
			mAddMoreView.setVisibility(View.GONE);
			mContactsContainer.setVisibility(View.GONE);
		}
		// Company: company and contact fields
		else
		{
			mCompanyLayout.setVisibility(View.VISIBLE);
			mContactLayout.setVisibility(View.VISIBLE);
			mAddMoreView.setVisibility(View.VISIBLE);
			mContactsContainer.setVisibility(View.VISIBLE);
		}
	}

	// Load phone book
	public void onTapPhoneBookButton(View view)
	{
		// Before Android M the permission is granted at install, so the picker opens straight
		// away.
		if(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			{
				// When a rationale is due, the user is sent to this app's system settings page.
				// Otherwise the permission is requested with request code 0. In both cases the
				// picker is not opened on this tap.
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
				{
					Toast.makeText(this, "Enable Permission!", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",this.getPackageName(), null));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
			}
			else
			{
				// The picked contact URI comes back in onActivityResult under
				// CONTACT_PICKER_RESULT.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}
		}
		else
		{
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	}

	// Open OCR activity
	public void onTapOCRScanButton(View view)
	{
		Intent intent = new Intent(this, ScanBusinessCardActivity.class);
		// Results come back as "name", "designation", "phone" and "email" string extras, handled
		// in onActivityResult.
		startActivityForResult(intent, OCR_PICKER_RESULT);
	}

	public void onTapAddMoreView(View view)
	{
		// The person name is the key: it must be non-empty after trimming, and not already in
		// mAddedContactNames.
		if(mContactPerson.getText().toString().trim().length() > 0)
		{
			if(!mAddedContactNames.contains(mContactPerson.getText().toString().trim()))
			{
				Contact contact = new Contact();
				contact.personName = mContactPerson.getText().toString().trim();
				contact.designation = mDesignation.getText().toString().trim();
				contact.phone = mPhone.getText().toString().trim();
				contact.mobile = mMobile.getText().toString().trim();
				contact.email = mEmail.getText().toString().trim();

				// reset views
				mContactPerson.setText("");
				mDesignation.setText("");
				mPhone.setText("");
				mMobile.setText("");
				mEmail.setText("");

				// Recording the name keeps the duplicate check and the save step in step with the
				// rows in the container.
				mAddedContactNames.add(contact.personName);
				addContactToContainer(contact);
			}
			else Toast.makeText(this, "Already added!", Toast.LENGTH_SHORT).show();
		}
		else Toast.makeText(this, "Enter Contact Name", Toast.LENGTH_SHORT).show();
	}

	// When multiple contacts are added, present this in UI
	private void addContactToContainer(Contact contact)
	{
		// Not attached yet (false), so that addView below can place the row at index 0.
		final View newView = LayoutInflater.from(this).inflate(R.layout.contact_item, mContactsContainer, false);
		TextView label = newView.findViewById(R.id.contact_label);
		ImageButton button = newView.findViewById(R.id.delete_button);

		label.setText(contact.personName);
		// The tag is the only link from a row back to its Contact; the save loop and the delete
		// dialog both read it.
		newView.setTag(contact);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ask dialog to remove the contact view
				mContactViewToRemove = newView;
				// The dialog works on mContactViewToRemove, so this field has to be set before
				// show is called.
				new DeleteContactDialogFragment().show(getSupportFragmentManager(), "delete_dialog");
			}
		});
		// The newest contact goes on top, so the save loop inserts contacts newest first.
		mContactsContainer.addView(newView, 0); // Add first
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, for either request, only shows "Cancelled".
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				// Contact picker
				case CONTACT_PICKER_RESULT:
				{
					if(data != null) contactPicked(data);
					else Toast.makeText(this, "Data is empty!", Toast.LENGTH_SHORT).show();
					break;
				}
				// OCR picker
				case OCR_PICKER_RESULT:
				{
					// Only non-empty extras overwrite a field, so a scan that found no email keeps
					// whatever email was already typed. The mobile field is not touched.
					Bundle bundle = data.getExtras();
					if(bundle != null)
					{
						if(bundle.getString("name", "").length() > 0) mContactPerson.setText(bundle.getString("name", ""));
						if(bundle.getString("designation", "").length() > 0) mDesignation.setText(bundle.getString("designation", ""));
						if(bundle.getString("phone", "").length() > 0) mPhone.setText(bundle.getString("phone", ""));
						if(bundle.getString("email", "").length() > 0) mEmail.setText(bundle.getString("email", ""));
					}
					break;
				}
			}
		}
		else Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.cancel_button:
			{
				finish();
				break;
			}
			case R.id.save_button:
			{
				if(isDataValid())
				{
					CompanyWithContact company = new CompanyWithContact();
					// Seconds and milliseconds are zeroed, so a save at 10:15:42.500 is stamped
					// 10:15:00.000. The company and all of its contacts share this one value.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					company.createdOn = calendar.getTimeInMillis();
					CRMDatabaseAdapter db = new CRMDatabaseAdapter(this);

					// Save company to database
					if(mRadioGroup.getCheckedRadioButtonId() == R.id.radio_company)
					{
						company.companyType = "C"; // Company
						company.companyName = mCompanyName.getText().toString().trim();
						company.companyAddress = mAddress.getText().toString().trim();
						company.countryName = mCountryAutoComplete.getText().toString().trim();
						company.city = mCity.getText().toString().trim();
						db.open();
						// Per the branches below, a positive value is the new row id, -2 means the
						// name already exists, and any other value is a failure.
						long companyId = db.addCompany(company);
						if(companyId > 0)
						{
							company.companyId = companyId;
							ArrayList<Contact> contacts = new ArrayList<>();
							// Save multiple contacts to database
							if(mContactsContainer.getChildCount() > 0)
							{
								// Child order matches the screen, newest first, because each row
								// was added at index 0.
								for(int i=0 ; i<mContactsContainer.getChildCount() ; i++)
								{
									// The tagged Contact object itself is updated with the company
									// id and time before it is inserted.
									Contact contact = (Contact) mContactsContainer.getChildAt(i).getTag();
									contact.companyId = companyId;
									contact.createdOn = calendar.getTimeInMillis();
									long contactId = db.addContact(contact);
									// A contact whose insert fails is left out of the returned
									// list; the company row stays saved either way.
									if(contactId > 0)
									{
										contact.contactId = contactId;
										contacts.add(contact);
									}
								}
							}
							// Save the typed contact too, when a name not yet listed is in the fields
							if(mContactPerson.getText().toString().trim().length() > 0 && !mAddedContactNames.contains(mContactPerson.getText().toString().trim()))
							{
								Contact contact = new Contact();
								contact.companyId = companyId;
								contact.personName = mContactPerson.getText().toString().trim();
								contact.designation = mDesignation.getText().toString().trim();
								contact.phone = mPhone.getText().toString().trim();
								contact.mobile = mMobile.getText().toString().trim();
								contact.email = mEmail.getText().toString().trim();
								contact.createdOn = calendar.getTimeInMillis();
								long contactId = db.addContact(contact);
								if(contactId > 0)
								{
									contact.contactId = contactId;
									contacts.add(contact);
								}
							}
							// The caller gets the company together with only the contacts that
							// were actually inserted. The screen closes only on this success path.
							company.setContactsList(contacts);
							db.close();
							Intent intent = new Intent();
							intent.putExtra("company", company);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						else if(companyId == -2) // Duplicate found
						{
							db.close();
							Toast.makeText(this, company.companyName+" already exist, try another name!", Toast.LENGTH_LONG).show();
						}
						else
						{
							db.close();
							Toast.makeText(this, "Failed, try again!", Toast.LENGTH_SHORT).show();
						}
					}
					else // Contact
					{
						// An individual is stored as a company row of type "I": its name is the
						// person's name, address, country and city are blank, and the contact
						// details sit on the company record itself.
						company.companyType = "I"; // Individual
						company.companyName = mContactPerson.getText().toString().trim();
						company.companyAddress = ""; // empty
						company.countryName = ""; // empty
						company.city = ""; // empty
						company.designation = mDesignation.getText().toString().trim();
						company.phone = mPhone.getText().toString().trim();
						company.mobile = mMobile.getText().toString().trim();
						company.email = mEmail.getText().toString().trim();
						db.open();
						long companyId = db.addCompany(company);
						// The database is closed before the result is checked, so every branch
						// below runs with it already closed.
						db.close();
						if(companyId > 0)
						{
							company.companyId = companyId;
							Intent intent = new Intent();
							intent.putExtra("company", company);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						else if(companyId == -2) Toast.makeText(this, company.companyName+" is already exist!", Toast.LENGTH_LONG).show();
						else Toast.makeText(this, "Failed, try again!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private String getDefaultCountryName()
	{
		String countryName = "";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A Locale built from just the network country ISO gives the country's name in the device
		// language, for example "us" gives "United States" in English. An empty ISO gives an empty
		// name.
		Locale locale = new Locale("", telephonyManager.getNetworkCountryIso()); // Locale with country ISO
		String displayCountry = locale.getDisplayCountry();
		if(displayCountry != null) countryName = displayCountry;
		return countryName;
	}

	private boolean isDataValid()
	{
		boolean statusValue;

		// Company mode needs a company name and at least one contact, either typed in the fields
		// or already listed. Individual mode needs only a contact name. If neither radio button is
		// checked, nothing is saved.
		if(mRadioGroup.getCheckedRadioButtonId() == R.id.radio_company)
		{
			if(mCompanyName.getText().toString().trim().length() == 0)
			{
				Toast.makeText(this, "Enter company name!", Toast.LENGTH_SHORT).show();
				statusValue = false;
			}
			else if((mContactPerson.getText().toString().trim().length() == 0) && (mContactsContainer.getChildCount() == 0))
			{
				Toast.makeText(this, "Add contacts!", Toast.LENGTH_SHORT).show();
				statusValue = false;
			}
			else statusValue = true;
		}
		else if(mRadioGroup.getCheckedRadioButtonId() == R.id.radio_individual)
		{
			if(mContactPerson.getText().toString().trim().length() == 0)
			{
				Toast.makeText(this, "Enter contact name!", Toast.LENGTH_SHORT).show();
				statusValue = false;
			}
			else statusValue = true;
		}
		else
		{
			Toast.makeText(this, "No data found to save!", Toast.LENGTH_SHORT).show();
			statusValue = false;
		}

		return statusValue;
	}

	// Get contact's name, number & email id on device's phone book
	private void contactPicked(Intent data)
	{
		// A new model for each pick; it stays set only while ContactChoiceDialog is needed to pick
		// one value.
		mPhonebookModel = new PhonebookModel(); // Empty model
		String contactName = "", contactNumber = "", emailId ="";

		try
		{
			ContentResolver cr = getContentResolver();
			Uri uri = data.getData();
			// The picker URI points at one contact row; its _ID is the key for the phone and email
			// queries below.
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if(cursor.moveToFirst())
			{
				String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contactName = contactName == null ? "" : contactName.trim();

				// Set name in model
				mPhonebookModel.setContactName(contactName);

				// Check and Get all the phone numbers of the contact from the Phone table
				Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);
				// Numbers are read unformatted and not trimmed, and duplicates are skipped.
				// contactNumber ends up holding the last number read.
				while(phones.moveToNext())
				{
					// Get the unformatted phone number
					contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					// Set number in model
					if(!mPhonebookModel.getContactNumberList().contains(contactNumber)) mPhonebookModel.setContactNumber(contactNumber);
				}
				// Close the Phone cursor
				phones.close();

				// Find all the emails associated with a contact in the Email table
				Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contact_id}, null);
				while(emails.moveToNext())
				{
					emailId = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					// Emails are trimmed before the duplicate check, so two entries that differ
					// only in surrounding spaces count once.
					emailId = emailId == null ? "" : emailId.trim();

					// Set email id in model
					if(!mPhonebookModel.getEmailIdsList().contains(emailId)) mPhonebookModel.setEmailId(emailId);
				}
				// Close the Email cursor
				emails.close();
			}

			cursor.close();
		}
		catch(Exception e)
		{
			// On any error, the toast shows the exception text and the code below still runs with
			// whatever was collected up to that point.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}

		// For example, two numbers and one email open the dialog; one number and no email fill the
		// fields directly, with an empty email.
		if((mPhonebookModel.getContactNumberList().size() > 1) || (mPhonebookModel.getEmailIdsList().size() > 1))
		{
			// Ask to select any one number or email if more than one exist
			new ContactChoiceDialog().show(getSupportFragmentManager(), "choose_info_dialog");
		}
		else
		{
			// With at most one number and one email, the values left from the loops are the only
			// ones (or empty), so they can be used as they are.
			mContactPerson.setText(contactName);
			mPhone.setText(contactNumber);
			mEmail.setText(emailId);
			mPhonebookModel = null; // Reset
		}
	}

	public static class DeleteContactDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage("\nRemove ?\n");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both the name list and the container are updated, so the removed name can be
					// added again and is not saved.
					if(mContactViewToRemove != null)
					{
						Contact contact = (Contact) mContactViewToRemove.getTag();
						mAddedContactNames.remove(contact.personName); // Remove from list
						mContactsContainer.removeView(mContactViewToRemove);
					}
					else Toast.makeText(getActivity(), "Empty view, contact to developer!", Toast.LENGTH_LONG).show();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			// Clearing here covers Yes, No and back, so a later dialog never acts on a stale row.
			mContactViewToRemove = null;
		}
	}

	public static class ContactChoiceDialog extends DialogFragment
	{
		// Views
		private TextView mHeaderNumber, mHeaderEmail;
		private ListView mNumberListView, mEmailListView;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.ic_activity_type_icon_5);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Reads the static model, which contactPicked must have set before showing this
			// dialog.
			builder.setTitle(mPhonebookModel.getContactName());
			View view = inflater.inflate(R.layout.choose_contact_info_layout, null);

			// Initialise views
			mNumberListView = view.findViewById(R.id.listview_number);
			mEmailListView = view.findViewById(R.id.listview_email);
			mHeaderNumber = view.findViewById(R.id.header_number);
			mHeaderEmail = view.findViewById(R.id.header_email);

			// Present number & email in listviews
			if(mPhonebookModel.getContactNumberList().size() > 0)
			{
				mHeaderNumber.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_list_item_single_choice, mPhonebookModel.getContactNumberList());
				mNumberListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mNumberListView.setAdapter(adapter);
				// Pre-checking the first item means getCheckedItemPosition returns a valid index
				// when Ok is tapped.
				mNumberListView.setItemChecked(0, true); // First selected
			}

			if(mPhonebookModel.getEmailIdsList().size() > 0)
			{
				mHeaderEmail.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_list_item_single_choice, mPhonebookModel.getEmailIdsList());
				mEmailListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mEmailListView.setAdapter(adapter);
				mEmailListView.setItemChecked(0, true); // First selected
			}

			builder.setView(view);
			// A null listener here; the real handler is set in onStart.
			builder.setPositiveButton("Ok", null);
			return builder.create(); // Create an AlertDialog
		}

		// To prevent dialog from dismissed on button click
		@Override
		public void onStart()
		{
			super.onStart();
			// The positive button exists only once the dialog is shown, so its listener is
			// replaced here. Because it is replaced, AlertDialog no longer closes by itself on Ok,
			// and non-cancelable blocks back and outside touches while the model is in use.
			AlertDialog dialog = (AlertDialog) getDialog();
			dialog.setCancelable(false);
			if(dialog != null)
			{
				Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
				positive.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Set name, number & email to views & release the model
						String name = mPhonebookModel.getContactName(),
								number = (mPhonebookModel.getContactNumberList().size() > 0)
										? mPhonebookModel.getContactNumberList().get(mNumberListView.getCheckedItemPosition()) : "",
								email = (mPhonebookModel.getEmailIdsList().size() > 0)
										? mPhonebookModel.getEmailIdsList().get(mEmailListView.getCheckedItemPosition()) : "";

						// Fills the screen's fields with the contact name and the checked number
						// and email; an empty list gives an empty string.
						mContactPerson.setText(name);
						mPhone.setText(number);
						mEmail.setText(email);

						// Released only after the values are copied, and then the dialog is
						// dismissed by hand because the button no longer does it.
						mPhonebookModel = null; // Reset

						ContactChoiceDialog.this.dismiss(); // dismiss dialog
					}
				});
			}
		}
	}
}
