/*
 * Binds a list of ActivityModel rows to checkbox rows that show a name and an amount with the
 * currency symbol, and lets the caller collect the ticked rows. Ticking a box writes the selection
 * straight into the model at the position stored in that box's tag. getSelectFeesList later
 * filters the list by that flag. The list, context, currency symbol and last bound model are
 * static, so every instance shares them, and constructing a new adapter replaces them for all
 * instances.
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

public class InvoiceRecyclerAdapter extends RecyclerView.Adapter<InvoiceRecyclerAdapter.DataObjectHolder> {
    /**
     * Reassigned on each bind, so it holds whichever row was bound most recently.
     */
    private static ActivityModel activityModel;
    private static ArrayList<ActivityModel> mDataSet;
    private static AppCompatActivity mContext;
    private static String mCurrencySymbol;
    SharedPreferences sharedpreferences;

    public InvoiceRecyclerAdapter(ArrayList<ActivityModel> mDataSet, AppCompatActivity context) {

        InvoiceRecyclerAdapter.mDataSet = mDataSet;
        InvoiceRecyclerAdapter.mContext = context;
        this.sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once per construction with "$" as the fallback; it is not reread if the preference
        // changes while the list is shown.
        mCurrencySymbol = sharedpreferences.getString("default_currency_symbol", "$");
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_fees_item, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position) {
        activityModel = mDataSet.get(position);
        String mActivityName = activityModel.activityTypeName;
        holder.textViewStage.setText(mActivityName);

        // Only the presence of a dot is checked. A value whose text is 150 becomes 150.00, while
        // 99.5 is shown as it is, with one decimal.
        String mEOV = String.valueOf(activityModel.EOV);
        // Append .00 to whole amounts
        if (!mEOV.contains(".")) {
            mEOV = mEOV + ".00";
        }
        holder.totalAmount.setText(mCurrencySymbol + " " + mEOV);
        // The tag is set on every bind because views are recycled. A reused checkbox must point at
        // the row it currently shows, not the row it showed before.
        holder.checkBox.setTag(position);

        // Restores the ticked state from the model, so a recycled view does not carry over the
        // previous row's tick.
        holder.checkBox.setChecked(mDataSet.get(position).isSelected());

        // A click listener fires only on user taps, so the programmatic setChecked above does not
        // write back into the model.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox cb = (CheckBox) v;

                // Position stored in the tag when bound
                final int pos = (Integer) cb.getTag();
                boolean mIsChecked = cb.isChecked();
                mDataSet.get(pos).setSelected(mIsChecked);

            }
        });


    }


    /**
     * Casts the Object returned by getItem back to ActivityModel.
     */
    ActivityModel getProduct(int position) {

        return ((ActivityModel) getItem(position));

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public Object getItem(int pos) {

        return mDataSet.get(pos);

    }

    /**
     * Returns a new list holding the same model objects, in list order. It is empty when nothing
     * is ticked.
     */
    public ArrayList<ActivityModel> getSelectFeesList() {

        ArrayList<ActivityModel> feesList = new ArrayList<>();

        for (int i = 0; i < mDataSet.size(); i++) {

            if (mDataSet.get(i).isSelected()) {

                feesList.add(mDataSet.get(i));

            }
        }

        return feesList;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids follow positions rather than items when the
        // list changes.
        return position;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder {

        protected TextView textViewStage;
        protected TextView totalAmount;
        protected CheckBox checkBox;

        public DataObjectHolder(View itemView) {
            super(itemView);
            textViewStage = (TextView) itemView.findViewById(R.id.textViewStage);
            totalAmount = (TextView) itemView.findViewById(R.id.total_amount);
            checkBox = (CheckBox) itemView.findViewById(R.id.radiobuttonSelection);
        }
    }
}
