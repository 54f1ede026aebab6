package zalnono.salescrmpro.adapters;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * This is phone book model class.
 *
 */
public class PhonebookModel {

	/** The m email ids list. */
	private ArrayList<String> mEmailIdsList;

	/** The m contact number list. */
	private ArrayList<String> mContactNumberList;

	/** The m contact name. */
	private String mContactName;

	/** The m final contact number. */
	private String mFinalContactNumber;

	/** The m final email id. */
	private String mFinalEmailId;

	/** The m id. */
	private String mId;

	/** The m note. */
	private String mNote;

	/** The m contact image bitmap. */
	private Bitmap mContactImageBitmap;

	/** The m is selected. */
	private boolean mIsSelected;

	/** The m customer id. */
	private int mCustomerId;

	/**
	 * Instantiates a new phonebook model.
	 */
	public PhonebookModel() {
		super();
		// Both lists are created here so that setEmailId and setContactNumber can append without
		// null checks, and the getters never return null.
		mEmailIdsList = new ArrayList<String>();
		mContactNumberList = new ArrayList<String>();
	}

	/**
	 * Sets the contact image.
	 *
	 * @param contactImage
	 *            the new contact image
	 */
	public void setContactImage(Bitmap contactImage) {
		mContactImageBitmap = contactImage;
	}

	/**
	 * Sets the email id.
	 *
	 * @param emailId
	 *            the new email id
	 */
	public void setEmailId(String emailId) {
		// This appends rather than replaces. The same address given twice is stored twice. The
		// single chosen address is held separately by setFinalEmailId.
		mEmailIdsList.add(emailId);
	}

	/**
	 * Gets the email ids list.
	 *
	 * @return the email ids list
	 */
	public ArrayList<String> getEmailIdsList() {
		// This returns the live list, so changes made by the caller alter this model.
		return mEmailIdsList;
	}

	/**
	 * Sets the contact number.
	 *
	 * @param contactNumberStr
	 *            the new contact number
	 */
	public void setContactNumber(String contactNumberStr) {
		// This appends rather than replaces, and duplicates are kept.
		mContactNumberList.add(contactNumberStr);
	}

	/**
	 * Gets the contact number list.
	 *
	 * @return the contact number list
	 */
	public ArrayList<String> getContactNumberList() {
		// This returns the live list, not a copy.
		return mContactNumberList;
	}

	/**
	 * Sets the contact id.
	 *
	 * @param id
	 *            the new contact id
	 */
	public void setContactId(String id) {
		mId = id;
	}

	/**
	 * Gets the contact id.
	 *
	 * @return the contact id
	 */
	public String getContactId() {
		return mId;
	}

	/**
	 * Sets the contact name.
	 *
	 * @param contctName
	 *            the new contact name
	 */
	public void setContactName(String contctName) {
		mContactName = contctName;
	}

	/**
	 * Gets the contact name.
	 *
	 * @return the contact name
	 */
	public String getContactName() {
		return mContactName;
	}

	/**
	 * Sets the checks if is selected.
	 *
	 * @param isSelected
	 *            the new checks if is selected
	 */
	public void setIsSelected(boolean isSelected) {
		// This is false until set.
		mIsSelected = isSelected;
	}

	/**
	 * Gets the checks if is selected.
	 *
	 * @return the checks if is selected
	 */
	public boolean getIsSelected() {
		return mIsSelected;
	}

	/**
	 * Sets the note.
	 *
	 * @param note
	 *            the new note
	 */
	public void setNote(String note) {
		mNote = note;
	}

	/**
	 * Gets the note.
	 *
	 * @return the note
	 */
	public String getNote() {
		return mNote;
	}

	/**
	 * Gets the contact image.
	 *
	 * @return the contact image
	 */
	public Bitmap getContactImage() {
		return mContactImageBitmap;
	}

	/**
	 * Sets the final contact number.
	 *
	 * @param finalContactNumStr
	 *            the new final contact number
	 */
	public void setFinalContactNumber(String finalContactNumStr) {
		// The value is not checked against the entries of the contact number list.
		mFinalContactNumber = finalContactNumStr;
	}

	/**
	 * Gets the final contact number.
	 *
	 * @return the final contact number
	 */
	public String getFinalContactNumber() {
		return mFinalContactNumber;
	}

	/**
	 * Sets the final email id.
	 *
	 * @param finalEmailIdStr
	 *            the new final email id
	 */
	public void setFinalEmailId(String finalEmailIdStr) {
		mFinalEmailId = finalEmailIdStr;
	}

	/**
	 * Gets the final email id.
	 *
	 * @return the final email id
	 */
	public String getFinalEmailId() {
		return mFinalEmailId;
	}

	/**
	 * Sets the customer id.
	 *
	 * @param customerId
	 *            the new customer id
	 */
	public void setCustomerId(int customerId) {
		// The customer id is 0 until set.
		mCustomerId = customerId;
	}

	/**
	 * Gets the customer id.
	 *
	 * @return the customer id
	 */
	public int getCustomerId() {
		return mCustomerId;
	}
}
