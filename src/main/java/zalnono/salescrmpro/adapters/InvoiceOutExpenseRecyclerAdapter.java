/*
 * Lists ActivityModel entries, each row showing the activity type name, its EOV amount with the
 * currency symbol and a checkbox. Checkbox taps write the selected flag back into the model, and
 * binding reads it again so recycled rows show the right state. getSelectExpensesList then returns
 * the checked entries. The data list, activity, currency symbol and last bound model are static,
 * so a new adapter replaces them for every instance.
 */
package zalnono.salescrmpro.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

public class InvoiceOutExpenseRecyclerAdapter extends RecyclerView.Adapter<InvoiceOutExpenseRecyclerAdapter.DataObjectHolder> {


    public static class DataObjectHolder extends RecyclerView.ViewHolder {


        protected TextView textViewStage;
        protected TextView totalAmount;
        protected CheckBox checkBox;

        public DataObjectHolder(View itemView) {
            super(itemView);
            textViewStage = (TextView) itemView.findViewById(R.id.textViewStage);
            totalAmount = (TextView) itemView.findViewById(R.id.total_amount);
            checkBox=(CheckBox) itemView.findViewById(R.id.radiobuttonSelection);

        }
    }
    private static ArrayList<ActivityModel> mDataSet;
    private static AppCompatActivity mContext;
    private static String mCurrencySymbol;
    SharedPreferences sharedpreferences;

    public InvoiceOutExpenseRecyclerAdapter(ArrayList<ActivityModel> dataSet, AppCompatActivity activity) {
        mDataSet = dataSet;
        mContext=activity;
        // The currency symbol is read once from the default shared preferences, falling back to
        // "$".
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCurrencySymbol =   sharedpreferences.getString("default_currency_symbol", "$");
    }
    private static ActivityModel activityModel;

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invoice_fees_item, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        activityModel= mDataSet.get(position);
       String stage=activityModel.activityTypeName;
        holder.textViewStage.setText(stage);
        String expenseText=String.valueOf(activityModel.EOV);
        // Text without a decimal point gets ".00", so 25 shows as "$ 25.00", while "12.5" stays as
        // it is.
        if(!expenseText.contains("."))
        {
            expenseText=expenseText+".00";
        }
        String spentAmount=mCurrencySymbol+" "+expenseText;
        holder.totalAmount.setText(spentAmount);
        /******************** Set value for Check Box ***************************/

        holder.checkBox.setTag(position);

        // Restoring the check state from the model on each bind stops a recycled checkbox from
        // keeping the previous row's tick.
        holder.checkBox.setChecked(mDataSet.get(position).isSelected());
        // The listener captures the bind-time position, so it updates the model at that index in
        // mDataSet.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;

                if(cb.isChecked()){
                    mDataSet.get(position).setSelected(true);
                }
                else {
                    mDataSet.get(position).setSelected(false);
                }
            }
        });
    /******************** End Code Check Box ***************************/
    }

    ActivityModel getProduct(int position) {
        return (ActivityModel) getItem(position);
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public Object getItem(int i) {
        return mDataSet.get(i);
    }

    /**
     * Builds a new list of the checked entries in data-set order; it is empty when nothing is
     * ticked.
     */
    public ArrayList<ActivityModel> getSelectExpensesList()
    {
        ArrayList<ActivityModel> expenseList=new ArrayList<>();
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).isSelected() == true) {
                expenseList.add(mDataSet.get(i));



            }
        }
        return expenseList;
    }
    /**
     * Uses the position itself as the id, so an entry's id changes when it moves.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }
}
