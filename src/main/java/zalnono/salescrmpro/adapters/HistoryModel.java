/*
 * One activity history entry; description defaults to empty, so HistoryRecyclerAdapter hides it
 * unless it is set.
 */
package zalnono.salescrmpro.adapters;

public class HistoryModel {
    public String currentActivityDateTime;
    public String nextActivityDateTime;
    public String description = "";
    public String activityTypeName;
    public String contactName;
    public String stageName;
    public String eov;
    public String eod;

}
