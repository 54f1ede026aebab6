/*
 * Shows each ExpenseDetail as a RecyclerView row that lists its typed expense lines and their
 * total. onBindViewHolder walks the entry's ExpenseTypeModel list, numbers each line from 1, sums
 * the int amounts and formats them through CRMUtility. A currency symbol, read once from the
 * default shared preferences, goes before each amount. addItem, deleteItem and clearData edit the
 * caller's list in place and send the matching insert, remove or full-change notice.
 */
package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

public class ExpenseDetailsRecyclerAdapter extends RecyclerView.Adapter<ExpenseDetailsRecyclerAdapter.DataObjectHolder> {

    /**
     * Each adapter keeps the list and context it was constructed with.
     */
    private ArrayList<ExpenseDetail> mDataSet;
    private Context mContext;
    private String mCurrencySymbol;


    public static class DataObjectHolder extends RecyclerView.ViewHolder  {

        protected TextView dateLabel;
        protected TextView opportunityLabel;
        protected TextView typesLabel;
        protected TextView totalLabel;


        public DataObjectHolder(View itemView) {
            super(itemView);
            dateLabel = (TextView) itemView.findViewById(R.id.expense_date);
            opportunityLabel = (TextView) itemView.findViewById(R.id.opportunity);
            typesLabel = (TextView) itemView.findViewById(R.id.expense_types);
            totalLabel = (TextView) itemView.findViewById(R.id.total);
        }

    }

    public void clearData() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    public ExpenseDetailsRecyclerAdapter(ArrayList<ExpenseDetail> myDataset, Context context) {
        mDataSet = myDataset;
        mContext = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only here, so a symbol changed in preferences later appears only in adapters built
        // afterwards; "$" is used when the key is absent.
        mCurrencySymbol = sharedPreferences.getString("default_currency_symbol", "$");
    }

    @Override
    public ExpenseDetailsRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.added_expenses_list_item, parent, false);

        return new ExpenseDetailsRecyclerAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpenseDetailsRecyclerAdapter.DataObjectHolder holder, int position) {
        ExpenseDetail expenseModel = mDataSet.get(position);
        holder.dateLabel.setText("Expense Date: " + expenseModel.expenseDate);
        holder.opportunityLabel.setText("Opportunity: " + expenseModel.opportunityName);
        StringBuilder types = new StringBuilder("");
        // Summed as an int, so amounts are whole units; each line adds its getAmount before its
        // own amount is formatted.
        int totalAmount = 0;
        for(int i = 0; i < expenseModel.getExpenseTypeList().size(); i++) {
            ExpenseTypeModel etm = expenseModel.getExpenseTypeList().get(i);
            totalAmount += etm.getAmount();
            String amountString = CRMUtility.getDecimalFormattedString(String.valueOf(etm.getAmount()));

            String description = "";
            // The "Description: " prefix is added only for a non-empty description, and
            // getDescription must not return null here because equals is called on it. A line
            // named Taxi with amount 250 and an empty description gives "1. Taxi - $ 250", with
            // 250 as CRMUtility formats it, followed by a newline.
            if(!etm.getDescription().equals("")) {
                description = "\nDescription: ";
            }
            types.append(i + 1).append(". ").append(etm.name).append(" - ").append(mCurrencySymbol).append(" ").append(amountString).
                    append(description).append(etm.getDescription()).append("\n");
        }
        holder.typesLabel.setText(types.toString());
        String amountString = CRMUtility.getDecimalFormattedString(String.valueOf(totalAmount));
        holder.totalLabel.setText("Total: " + mCurrencySymbol + " " + amountString);
    }

    /**
     * The index must lie from 0 to the current size, and only that slot is notified, so
     * RecyclerView can animate the insert.
     */
    public void addItem(ExpenseDetail dataObj, int index) {
        mDataSet.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
