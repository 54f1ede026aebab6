/*
 * Plain holder of one opportunity's values for a chart, all kept as strings; barPageNumber starts
 * at 0.
 */
package zalnono.salescrmpro.adapters;

public class Graph {
    public String opportunityId;
    public String opportunityName;
    public String companyName;
    public String stageName;
    public String eov;
    public String eod;
    public String actualEov;
    public String monthYear;
    public String userId;
    public String userName;

    public int barPageNumber;
}
