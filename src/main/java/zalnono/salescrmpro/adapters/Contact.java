package zalnono.salescrmpro.adapters;

import java.io.Serializable;

/**
 * Contact person of a company; serializable because lists of contacts travel as intent extras.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	public long contactId;
	public long companyId;
	public long createdOn;
	public int serialNo;
	public String personName;
	/**
	 * Never null, because the autocomplete rows call length() on it.
	 */
	public String designation = "";
	public String phone;
	public String mobile;
	public String email;
	public String createdOnString;
}
