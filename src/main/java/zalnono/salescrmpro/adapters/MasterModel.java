/*
 * Plain data holder for one master record, read field by field by MasterListAdapter.
 */
package zalnono.salescrmpro.adapters;

/**
 * This is master model class.
 *
 */
public class MasterModel {

	public long masterId;

	public String currencySymbol;

	public String masterName;

	public long categoryId;

	public int sequenceNo;

	public String userId;

	public int isArchieve;

	public String isGoogleSync;

	public String IPAddress;

	/**
	 * Any value above zero hides the row's delete button in MasterListAdapter.
	 */
	public int isUsed;

	public String imagePath;

	public String description;

	public int isWon;

	public String price;

}
