/*
 * Serializable trip record marked "TRIP" by typeFlag, holding dates both as strings and as millis.
 * Each instance starts with an empty expense-type list; the getter returns that list itself, so
 * callers change it directly.
 */
package zalnono.salescrmpro.adapters;

import java.io.Serializable;
import java.util.ArrayList;

public class Trip implements Serializable {
	private static final long serialVersionUID = 1L;
	public String typeFlag = "TRIP";
	public long tripId, opportunityId;
	public int serialNo, tripSettled;
	public String opportunityName = "";
	public String tripDetails, tripStartDate, tripEndDate, tripStatus, startDate, endDate, tripTotal;
	public long startDateMillis, endDateMillis;
	public long createdDateMillis, updatedDateMillis;
	private ArrayList<ExpenseTypeModel> mExpenseTypeList = new ArrayList<ExpenseTypeModel>();

	public void setExpenseTypeList(ArrayList<ExpenseTypeModel> list) {
		// Appends rather than replaces, so a second call adds to the entries already there.
		mExpenseTypeList.addAll(list);
	}

	public ArrayList<ExpenseTypeModel> getExpenseTypeList() {
		return this.mExpenseTypeList;
	}
}
