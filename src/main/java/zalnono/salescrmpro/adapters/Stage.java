/*
 * Public-field holder for a pipeline stage, with its order, flags and count.
 */
package zalnono.salescrmpro.adapters;

public class Stage {
	public long stageId;
	public String stageName;
	public int sequenceNo;
	public int isArchieve;
	public int isWon;
	public int count;
	public String IPAddress;
}
