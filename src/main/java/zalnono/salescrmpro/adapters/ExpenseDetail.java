/*
 * Holds one expense entry for display: text fields and a list of typed expense lines that
 * ExpenseDetailsRecyclerAdapter walks and totals.
 */
package zalnono.salescrmpro.adapters;

import java.util.ArrayList;

public class ExpenseDetail {


    public int serialNo;
    public String opportunityName;
    public String expenseDate;
    public String total;
    public String createdOnString;
    private ArrayList<ExpenseTypeModel> expenseTypeList;

    public void setExpenseTypeList(ArrayList<ExpenseTypeModel> expenseTypeList) {
        this.expenseTypeList = expenseTypeList;
    }

    public ArrayList<ExpenseTypeModel> getExpenseTypeList(){
        return expenseTypeList;
    }
}
