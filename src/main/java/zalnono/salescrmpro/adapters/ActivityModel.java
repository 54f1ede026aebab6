package zalnono.salescrmpro.adapters;

/**
 * One activity row: a logged ("C") or planned ("N") activity of an opportunity. The report and
 * calendar fields carry display text filled by the database adapter.
 */
public class ActivityModel {
	public long activityId;
	public long opportunityId;
	public long companyId;
	public long stageId;
	public long EOD;
	public long activityTypeId;
	public long contactId;
	public long currentActivityDate;
	public long currentActivityTime;
	public long nextActivityTypeId;
	public long nextContactId;
	public long nextActivityDate;
	public long nextActivityTime;
	public long createdDate;
	public boolean stageWonOrArchive = false;
	public int serialNo;
	public String EOV;
	public String description;
	public String nextDescription;
	public String activityFlag;
	public String activityTypeName;
	public String opportunityName;
	public String companyName;
	public String stageName;
	public String contactName;
	public String activityDateString;
	public String calendarEventId = "0";
	private boolean mIsSelected = false;

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean selected) {
		mIsSelected = selected;
	}
}
