/*
 * Shows activity history entries in a RecyclerView, each with dates, activity type, contact,
 * stage, an optional description and an expected value line. The currency symbol is fetched once
 * from the app's preferences manager in the constructor and put before every value. Binding sets
 * visibility and text colour in both branches, because recycled rows would otherwise keep the
 * previous row's settings. addItem, deleteItem and clearData edit the caller's list in place and
 * notify the matching range.
 */
package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.DataObjectHolder> {

    /**
     * Each adapter keeps its own list, context and symbol, so a second adapter leaves the first as
     * it was.
     */
    private ArrayList<HistoryModel> mDataSet;
    private Context mContext;
    private String mCurrency;


    public static class DataObjectHolder extends RecyclerView.ViewHolder  {

        protected TextView activityDateTimeLabel;
        protected TextView nextActivityDateTimeLabel;
        protected TextView activityTypeLabel;
        protected TextView contactNameLabel;
        protected TextView stageNameLabel;
        protected TextView descLabel;
        protected TextView eovEodLabel;


        public DataObjectHolder(View itemView) {
            super(itemView);
            activityDateTimeLabel = (TextView) itemView.findViewById(R.id.activity_date);
            nextActivityDateTimeLabel = (TextView) itemView.findViewById(R.id.next_activity_date);
            activityTypeLabel = (TextView) itemView.findViewById(R.id.activity_type);
            contactNameLabel = (TextView) itemView.findViewById(R.id.visited_person);
            stageNameLabel = (TextView) itemView.findViewById(R.id.stage_name);
            descLabel = (TextView) itemView.findViewById(R.id.description);
            eovEodLabel = (TextView) itemView.findViewById(R.id.eov_eod);

        }

    }

    public void clearData() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    public HistoryRecyclerAdapter(ArrayList<HistoryModel> myDataset, Context context) {
        mDataSet = myDataset;
        mContext = context;
        // Read once, so a later change of default currency shows only in adapters created
        // afterwards; "$" is the fallback.
        mCurrency = AppController.getInstance().getPrefsManager().getString("default_currency_symbol", "$");
    }

    @Override
    public HistoryRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_list_item, parent, false);

        return new HistoryRecyclerAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryRecyclerAdapter.DataObjectHolder holder, int position) {
        HistoryModel model = mDataSet.get(position);
        holder.activityDateTimeLabel.setText(model.currentActivityDateTime);
        // nextActivityDateTime must not be null, since length() is called on it. An empty value
        // hides the next-date label and draws the current date in colour #04A2E1; otherwise the
        // current date turns black and the next date is shown.
        if(model.nextActivityDateTime.length() == 0){
            holder.nextActivityDateTimeLabel.setVisibility(View.GONE);
            holder.activityDateTimeLabel.setTextColor(Color.parseColor("#04A2E1"));
        }else{
            holder.activityDateTimeLabel.setTextColor(Color.BLACK);
            holder.nextActivityDateTimeLabel.setVisibility(View.VISIBLE);
            holder.nextActivityDateTimeLabel.setText("Next Date: " + model.nextActivityDateTime);
        }
        holder.activityTypeLabel.setText(model.activityTypeName);
        holder.contactNameLabel.setText(model.contactName);
        holder.stageNameLabel.setText(model.stageName);
        // No space separates symbol and value: with symbol "$" and eov "500", the text begins
        // "Value: $500 by ", followed by eod.
        holder.eovEodLabel.setText("Value: " + mCurrency + model.eov + " by " + model.eod);
        // A null or empty description hides the label, so the row leaves no space for it.
        if(model.description != null && model.description.length() > 0) {
            holder.descLabel.setText(model.description);
            holder.descLabel.setVisibility(View.VISIBLE);
        }else {
            holder.descLabel.setVisibility(View.GONE);
        }
    }

    public void addItem(HistoryModel dataObj, int index) {
        mDataSet.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * The index must lie from 0 to size minus 1, and only that slot is notified, so the later rows
     * shift up with an animation.
     */
    public void deleteItem(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
