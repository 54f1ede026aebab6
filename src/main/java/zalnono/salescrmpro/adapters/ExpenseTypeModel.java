/*
 * Carries one expense line: its type, amount, description, date and attachment data.
 * ExpenseDetailsRecyclerAdapter reads getAmount and getDescription, and the description must be
 * set to a non-null value first.
 */
package zalnono.salescrmpro.adapters;

import android.graphics.Bitmap;

public class ExpenseTypeModel {
    public long id;
    public String name;
    public int serialNo;
    public String expenseDate;
    public long expenseDateMillis;
    public String attachmentURL;
    public String attachedFileName;
    public Bitmap attachedBitmap;
    public String stringAmount;
    /**
     * Whole-number amount, which the expense adapter sums as an int.
     */
    public int mAmount;
    public String mDescription;
    public boolean hideExpenseDate = false;

    public void setAmount(int amount) {
        this.mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
