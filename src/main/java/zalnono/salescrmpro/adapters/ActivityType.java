package zalnono.salescrmpro.adapters;

/**
 * Activity type master row: its id, name, icon drawable name and Google sync flag ("1"/"0").
 */
public class ActivityType {
	public long id;
	public String name;
	public String imagePath;
	public String isGoogleSync;
}
