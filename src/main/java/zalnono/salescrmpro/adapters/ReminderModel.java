/*
 * Serializable holder for a reminder tied to an activity: opportunity, company and contact
 * details, the reminder time in millis, and its type.
 */
package zalnono.salescrmpro.adapters;

import java.io.Serializable;

/**
 * Reminder model
 * 
 */
public class ReminderModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public long activityId;
	public String opportunityName;
	public String companyName;
	public String contactName;
	public String contactNumber;
	public String contactEmail;
	public long reminderDateTime;
	public String plannedTime;
	public int reminderCode;
	public String typeName;
	public String imagePath;
	
}
