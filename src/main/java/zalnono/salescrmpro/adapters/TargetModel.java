/*
 * Holder for one month's quota target, with its amounts kept as strings.
 */
package zalnono.salescrmpro.adapters;

public class TargetModel {
	public long quotaId;
	public long targetMonth;
	public String month, year, eov, actualAmount, remainingAmount;
	public long createdOn;
	public boolean isSelected;
}
