package zalnono.salescrmpro.adapters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Company ("C") or individual ("I") with its contacts; the contact screens also use it for one
 * contact row. Serializable because it is returned as the "company" extra.
 */
public class CompanyWithContact implements Serializable {
	private static final long serialVersionUID = 1L;
	public long companyId;
	public long contactId;
	public long createdOn;
	public int serialNo;
	public String companyType;
	public String companyName;
	public String companyAddress;
	public String countryName;
	public String city;
	public String personName;
	public String designation;
	public String phone;
	public String mobile;
	public String email;
	public String createdOnString;
	private ArrayList<Contact> mContactsList = new ArrayList<Contact>();

	public void setContactsList(ArrayList<Contact> contactsList) {
		mContactsList = contactsList;
	}

	/**
	 * Never null; empty until contacts are set.
	 */
	public ArrayList<Contact> getContactsList() {
		if (mContactsList == null) {
			mContactsList = new ArrayList<Contact>();
		}
		return mContactsList;
	}
}
