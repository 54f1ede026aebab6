package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;

public class MyTripsRecyclerAdapter extends RecyclerView.Adapter<MyTripsRecyclerAdapter.DataObjectHolder> {
    /**
     * Each adapter, and the holders it creates, keep their own data set, context, currency symbol
     * and listener, so a second adapter leaves the first as it was.
     */
    private ArrayList<Trip> mDataSet;
    private Context mContext;
    private String mCurrencySymbol="$";

    private TripListListener tripListListener;

    public void clearData() {
        // mDataSet is the caller's list, not a copy, so this empties that list too.
        mDataSet.clear();
        notifyDataSetChanged();
    }

    public interface TripListListener {
        void onItemClick(Trip trip);
        void onMoreOptionClick(Trip trip, View view);
    }
    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected RelativeLayout parentLayout;
        protected ImageView tripIcon;
        protected ImageView settledView;
        protected TextView startDateLabel;
        protected TextView endDateLabel;
        protected TextView opportunityLabel;
        protected TextView detailsLabel;
        protected TextView totalLabel;

        public DataObjectHolder(View itemView) {
            super(itemView);
            tripIcon = (ImageView) itemView.findViewById(R.id.trip_icon);
            settledView = (ImageView) itemView.findViewById(R.id.trip_settled_indicator);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.activity_item);
            startDateLabel = (TextView) itemView.findViewById(R.id.from_date);
            endDateLabel = (TextView) itemView.findViewById(R.id.to_date);
            opportunityLabel=itemView.findViewById(R.id.opportunity_name);
            detailsLabel=itemView.findViewById(R.id.desc);
            totalLabel=itemView.findViewById(R.id.total);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // The trip is read at the holder's current adapter position when tapped, not at the
            // position it was bound with. A row being removed has no position and does nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Trip trip = mDataSet.get(getAdapterPosition());
            tripListListener.onItemClick(trip);
        }

    }

    /**
     * MyTripsRecyclerAdapter constructor
     *
     * @param myDataset the dataset
     */
    public MyTripsRecyclerAdapter(ArrayList<Trip> myDataset, Context context) {
        mDataSet = myDataset;
        mContext = context;
        // The symbol is read from preferences each time an adapter is constructed, and falls back
        // to "$" when the key is absent.
        mCurrencySymbol = AppController.getInstance().getPrefsManager().getString("default_currency_symbol", "$");

        try {
            // The context must implement TripListListener, or construction fails with its name in
            // the message.
            tripListListener=(TripListListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString() + " must implement TripListListener");
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trips_list_item, parent, false);

        // create ViewHolder
        return new DataObjectHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        Trip trip=mDataSet.get(position);
        holder.startDateLabel.setText(trip.tripStartDate);
        // typeFlag and tripEndDate must be non-null. Entries other than "TRIP" keep the icon's
        // space (INVISIBLE) but collapse the details (GONE).
        if (trip.typeFlag.equals("TRIP")){
            holder.tripIcon.setVisibility(View.VISIBLE);
            holder.detailsLabel.setVisibility(View.VISIBLE);
        }else {
            holder.tripIcon.setVisibility(View.INVISIBLE);
            holder.detailsLabel.setVisibility(View.GONE);
        }
        // The end date appears only for a "TRIP" with a non-empty end date. Otherwise its space is
        // kept so the row layout stays stable.
        if (trip.tripEndDate.length()>0 && trip.typeFlag.equals("TRIP")){
            holder.endDateLabel.setVisibility(View.VISIBLE);
            holder.endDateLabel.setText(trip.tripEndDate);
        }else {
            holder.endDateLabel.setVisibility(View.INVISIBLE);

        }
        // The opportunity appears only when the id is above zero and a name is present.
        if (trip.opportunityId>0 && trip.opportunityName!=null){
            holder.opportunityLabel.setText(trip.opportunityName);
            holder.opportunityLabel.setVisibility(View.VISIBLE);
        }else {
            holder.opportunityLabel.setVisibility(View.GONE);
        }

        holder.detailsLabel.setText(trip.tripDetails);
        String tot= CRMUtility.getDecimalFormattedString(trip.tripTotal);
        // The symbol is prefixed with no space. With "$" and a formatted total of "120.00", the
        // label reads "$120.00".
        holder.totalLabel.setText(mCurrencySymbol+tot);
        // Only the value 1 counts as settled. Any other value hides the indicator.
        if (trip.tripSettled ==1){
            holder.settledView.setVisibility(View.VISIBLE);
        }
        else{
            holder.settledView.setVisibility(View.INVISIBLE);
        }
        // Like the row click, this reads the holder's current adapter position, not the one it was
        // bound with, since rows shift when items are added or deleted.
        holder.totalLabel.setOnClickListener(view -> {
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Trip trip1=mDataSet.get(holder.getAdapterPosition());
            tripListListener.onMoreOptionClick(trip1,view);
        });
    }

    /**
     * Adds new item at a given position
     *
     * @param dataObj
     * @param index
     */
    public void addItem(Trip dataObj, int index) {
        // index must be in 0..size. Only that slot is announced as inserted.
        mDataSet.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Removes a particular item at a given position
     *
     * @param index
     */
    public void deleteItem(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Gets items count
     *
     * @return counts of the data items
     */
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
