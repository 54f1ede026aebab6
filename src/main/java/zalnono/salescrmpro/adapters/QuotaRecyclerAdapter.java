package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

/**
 * Adapter for quota module
 *
 */
public class QuotaRecyclerAdapter extends RecyclerView.Adapter<QuotaRecyclerAdapter.DataObjectHolder> {
	/**
	 * These fields are static, so the most recently constructed adapter supplies the list and
	 * listener for all holders.
	 */
	private static Context mContext;
	private static OnDeleteItemTapListener onDeleteItemTapListener;
	private static ArrayList<TargetModel> mDataSet;

	private String mCurrencySymbol;

	/**
	 * Listener to be implemented by the activity that use custom RecyclerView Adapter
	 * to respond to item tap
	 *
	 */
	public interface OnDeleteItemTapListener {
		public void onDeleteItemTap(long quotaId, int position);
	}

	/**
	 * ViewHolder for the row
	 *
	 */
	public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected TextView monthLabel, yearLabel, orderEOVLabel,	actualAmountLabel, remainingAmountLabel;
		protected ImageButton deleteButton;

		public DataObjectHolder(View itemView) {
			super(itemView);

			monthLabel = (TextView) itemView.findViewById(R.id.month);
			yearLabel = (TextView) itemView.findViewById(R.id.year);
			orderEOVLabel = (TextView) itemView.findViewById(R.id.order_eov);
			actualAmountLabel = (TextView) itemView.findViewById(R.id.actual_eov);
			remainingAmountLabel = (TextView) itemView.findViewById(R.id.remaining_eov);
			deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);

			// Only the delete button reacts to taps; the row itself does not.
			deleteButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The quota id and position are read at tap time, so inserts and removals made after
			// binding are reflected.
			TargetModel tarModel = mDataSet.get(getAdapterPosition());
			onDeleteItemTapListener.onDeleteItemTap(tarModel.quotaId, getAdapterPosition());
		}
	}

	/**
	 * Remove all data from adapter
	 */
	public void clearData() {
		mDataSet.clear();
		notifyDataSetChanged();
	}

	/**
	 * Constructor
	 *
	 * @param myDataset - Arraylist of data to be shown in list
	 * @param context - The context of the calling activity that implements OnDeleteItemTapListener listener
	 */
	public QuotaRecyclerAdapter(ArrayList<TargetModel> myDataset, Context context) {
		mDataSet = myDataset;
		mContext = context;

		// The symbol is read once at construction with "$" as the default; changes need a new
		// adapter.
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCurrencySymbol = sharedPrefs.getString("default_currency_symbol", "$");

		// The context must be an activity implementing OnDeleteItemTapListener, or construction
		// fails with a message naming it.
		try {
			onDeleteItemTapListener = (QuotaRecyclerAdapter.OnDeleteItemTapListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnDeleteItemTapListener");
		}
	}

	@Override
	public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quota_item, parent, false);
		return new DataObjectHolder(view);
	}

	@Override
	public void onBindViewHolder(DataObjectHolder holder, final int position) {
		final TargetModel tarModel = mDataSet.get(position);
		holder.monthLabel.setText(tarModel.month);
		holder.yearLabel.setText(tarModel.year);

		String eov = CRMUtility.getDecimalFormattedString(tarModel.eov);
		String actAmt = CRMUtility.getDecimalFormattedString(tarModel.actualAmount);
		String remAmt = CRMUtility.getDecimalFormattedString(tarModel.remainingAmount);

		// The symbol and amount are separated by a space.
		holder.orderEOVLabel.setText(mCurrencySymbol + " " + eov);
		holder.actualAmountLabel.setText(mCurrencySymbol + " " + actAmt);
		holder.remainingAmountLabel.setText(mCurrencySymbol + " " + remAmt);
	}

	/**
	 * Add item to list
	 * @param dataObj - TargetModel object
	 * @param index - Index of the item
	 */
	public void addItem(TargetModel dataObj, int index) {
		// The index must lie in 0..size, otherwise ArrayList throws IndexOutOfBoundsException.
		mDataSet.add(index, dataObj); 
		notifyItemInserted(index);
	}

	/**
	 * Delete item from list
	 * @param index - Index of the item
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
