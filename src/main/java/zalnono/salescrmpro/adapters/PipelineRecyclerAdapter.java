/*
 * Shows one row per pipeline month with expected and actual totals, and expands a row to list that
 * month's opportunities read from the database. A tap on a row passes its model to the activity,
 * which the constructor casts to the listener. The details button opens the subscription screen
 * when the trial flag is false and no in-app expiry is stored; otherwise it fills the row with one
 * child view per opportunity, and each child opens the task activity. The context, data list,
 * listener and preferences are static, so row taps use the values from whichever adapter was
 * constructed last.
 */
package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;
import zalnono.salescrmpro.SubscriptionScreen;
import zalnono.salescrmpro.VariousTaskActivity;

/**
 * Adapter for pipeline module
 * 
 */
public class PipelineRecyclerAdapter extends
		RecyclerView.Adapter<PipelineRecyclerAdapter.DataObjectHolder> {
	/**
	 * Used to inflate opportunity views and start activities from click handlers.
	 */
	private static Context mContext;
	/**
	 * Static so the static holder class can reach it; set by the constructor's cast of the
	 * context.
	 */
	private static OnPipelineItemTapListener onPipelineItemTapListener;
	/**
	 * Holds the caller's list itself, so addItem, deleteItem and clearData also change that list.
	 */
	private static ArrayList<PipelineModel> mDataSet;
	private static int mStageCount;

	/**
	 * Read again on every details tap, so the subscription check sees the current flag values.
	 */
	private static SharedPreferences mSharedPrefs;
	/**
	 * Read once in the constructor with "$" as default; a later change to the preference only
	 * shows in a new adapter.
	 */
	private String mCurrencySymbol;
	/**
	 * Locale.ENGLISH keeps day and month names in English whatever the device locale.
	 */
	private SimpleDateFormat mSimpleDateFormat;

	/**
	 * Opened and closed around each expand query rather than kept open.
	 */
	private CRMDatabaseAdapter mDbAdapter;

	/**
	 * Listener to be implemented by the activity that use custom RecyclerView
	 * Adapter to respond to item tap
	 * 
	 */
	public interface OnPipelineItemTapListener {
		/**
		 * Receives the model of the tapped row.
		 */
		public void onItemTap(PipelineModel model);
	}

	/**
	 * ViewHolder for the row
	 * 
	 */
	public static class DataObjectHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {
		protected TextView monthLabel, yearLabel, expectedValueLabel,
				actualValueLabel;
		protected ImageButton detailsButton;
		protected ViewGroup detailsLayout;

		public DataObjectHolder(View itemView) {
			super(itemView);

			monthLabel = (TextView) itemView.findViewById(R.id.month);
			yearLabel = (TextView) itemView.findViewById(R.id.year);
			expectedValueLabel = (TextView) itemView
					.findViewById(R.id.expected_value);
			actualValueLabel = (TextView) itemView.findViewById(R.id.total_eov);
			detailsButton = (ImageButton) itemView
					.findViewById(R.id.details_button);
			detailsLayout = (ViewGroup) itemView
					.findViewById(R.id.details_layout);

			// The whole row is the tap target; the details button gets its own listener in
			// onBindViewHolder.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Uses the current adapter position rather than the position at bind time, so the
			// model still matches after items are added or removed.
			PipelineModel model = mDataSet.get(getAdapterPosition());
			onPipelineItemTapListener.onItemTap(model);
		}
	}

	/**
	 * Remove all data from adapter
	 */
	public void clearData() {
		// Empties the shared list in place and redraws every row.
		mDataSet.clear();
		notifyDataSetChanged();
	}

	/**
	 * Set total pipeline stage count
	 * 
	 * @param count
	 *            - Pipeline stage count
	 */
	public static void setTotalStageCount(int count) {
		// Static, so the value is shared by all adapter instances.
		mStageCount = count;
	}

	/**
	 * Constructor
	 * 
	 * @param myDataset
	 *            - Arraylist of data to be shown in list
	 * @param context
	 *            - The context of the activity
	 * @param dbAdapter
	 *            - The dbadapter instance
	 */
	public PipelineRecyclerAdapter(ArrayList<PipelineModel> myDataset,
			Context context, CRMDatabaseAdapter dbAdapter) {
		mDataSet = myDataset;
		mContext = context;
		mDbAdapter = dbAdapter;

		mSharedPrefs = AppController.getInstance().getPrefsManager();
		mCurrencySymbol = mSharedPrefs.getString(
				"default_currency_symbol", "$");
		mSimpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy",
				Locale.ENGLISH);

		try {
			// The context must implement the listener; a failed cast is rethrown with a message
			// naming the context.
			onPipelineItemTapListener = (OnPipelineItemTapListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnPipelineItemTapListener");
		}
	}

	@Override
	public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.pipeline_list_item, parent, false);
		return new DataObjectHolder(view);
	}

	@Override
	public void onBindViewHolder(final DataObjectHolder holder,
			final int position) {
		final PipelineModel pipeline = mDataSet.get(position);
		holder.monthLabel.setText(pipeline.getMonth());
		holder.yearLabel.setText(pipeline.getYear());

		String totalMonthEov = CRMUtility.getDecimalFormattedString(pipeline
				.getTotalMonthWiseEOV());
		String actualValue = CRMUtility.getDecimalFormattedString(pipeline
				.getActualValue());

		// With symbol "$", the label becomes ":  $" followed by the formatted total.
		holder.expectedValueLabel.setText(":  " + mCurrencySymbol
				+ totalMonthEov);
		holder.actualValueLabel.setText(":  " + mCurrencySymbol + actualValue);

		// Resets to the collapsed state because a recycled holder may still show another row's
		// expanded details.
		holder.detailsLayout.setVisibility(View.GONE);
		holder.detailsButton.setImageResource(R.drawable.ic_arrow_down);
		holder.detailsLayout.removeAllViews();
		// A new listener on each bind captures this row's model and holder.
		holder.detailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Missing keys count as a valid trial with no expiry, so expansion is allowed;
				// only a false trial flag together with an expiry of 0 opens the subscription
				// screen.
				if (!mSharedPrefs.getBoolean("is_trial_valid", true)
						&& mSharedPrefs.getLong("in_app_expiry_date", 0L) == 0L) {
					Intent intent = new Intent(mContext,
							SubscriptionScreen.class);
					mContext.startActivity(intent);
				} else {
					// The details layout's visibility is the expanded state; GONE means the row is
					// collapsed, so this tap expands it.
					if (holder.detailsLayout.getVisibility() == View.GONE) {
						holder.detailsButton
								.setImageResource(R.drawable.ic_arrow_up);
						holder.detailsLayout.setVisibility(View.VISIBLE);

						Calendar startCalendar = Calendar.getInstance();
						Calendar endCalendar = Calendar.getInstance();
						// Both calendars start from the model's EOD millis, so they keep its time
						// of day and only the day of month changes.
						startCalendar.setTimeInMillis(pipeline.getEODMillis());
						endCalendar.setTimeInMillis(pipeline.getEODMillis());

						/* Set start date as first day of month and end date as
						 * last day of month */
						startCalendar.set(Calendar.DAY_OF_MONTH, 1);
						// getActualMaximum gives the real month length, for example 30 in a 30-day
						// month, so the range ends on that month's last day.
						endCalendar.set(Calendar.DAY_OF_MONTH,
								endCalendar.getActualMaximum(Calendar.DATE));

						// The adapter is opened before the query and closed only after the cursor
						// is closed.
						mDbAdapter.open();
						Cursor cursor = mDbAdapter.fetchPipelineOpportunities(
								startCalendar.getTimeInMillis(),
								endCalendar.getTimeInMillis());
						// When the query returns no rows, moveToFirst is false and the expanded
						// layout stays empty.
						if (cursor != null && cursor.moveToFirst()) {
							do {
								OpportunityDetails opportunity = new OpportunityDetails();
								// Columns are looked up by name, so the query must return
								// opportunityId, companyName, opportunityName, stageName,
								// sequenceNumber, EOV and EOD.
								opportunity.opportunityId = cursor.getLong(cursor.getColumnIndex("opportunityId"));
								opportunity.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
								opportunity.opportunityName = cursor.getString(cursor.getColumnIndex("opportunityName"));
								opportunity.stageName = cursor.getString(cursor.getColumnIndex("stageName"));
								opportunity.stageSequence = cursor.getInt(cursor.getColumnIndex("sequenceNumber"));

								String eovString = cursor.getString(cursor.getColumnIndex("EOV"));
								eovString = CRMUtility.getDecimalFormattedString(eovString);
								opportunity.eov = eovString;

								long millis = cursor.getLong(cursor.getColumnIndex("EOD"));
								// SimpleDateFormat.format takes the long as a Number of epoch
								// milliseconds.
								opportunity.eodString = mSimpleDateFormat.format(millis);
								// Each opportunity is inserted at index 0, so the listed order is
								// the reverse of the cursor order.
								addOpportunityToList(opportunity, holder.detailsLayout);
							} while (cursor.moveToNext());
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						mDbAdapter.close();
					} else {
						// Collapsing removes the child views, so the next expansion queries the
						// database again.
						holder.detailsLayout.setVisibility(View.GONE);
						holder.detailsButton
								.setImageResource(R.drawable.ic_arrow_down);
						holder.detailsLayout.removeAllViews();
					}
				}
			}
		});
	}

	/**
	 * Add opportunity to the layout
	 * @param opportunity - Opportunity object
	 * @param container - Layout to which the opportunity is added
	 */
	private void addOpportunityToList(OpportunityDetails opportunity,
			ViewGroup container) {
		// Inflated with the container for layout parameters but not attached; it is added at the
		// end of this method.
		ViewGroup opportunityView = (ViewGroup) LayoutInflater.from(mContext)
				.inflate(R.layout.pipeline_detailed_list_item, container, false);

		TextView companyLabel = (TextView) opportunityView
				.findViewById(R.id.company);
		TextView opportunityLabel = (TextView) opportunityView
				.findViewById(R.id.opportunity);
		TextView stageLabel = (TextView) opportunityView
				.findViewById(R.id.stage);
		TextView eovEodLabel = (TextView) opportunityView
				.findViewById(R.id.eov_eod);

		companyLabel.setText(opportunity.companyName);
		opportunityLabel.setText(opportunity.opportunityName);
		stageLabel.setText("Stage: " + opportunity.stageName);

		// Built as "Value: ", the currency symbol, the formatted EOV, " by ", then the formatted
		// due date.
		String eovEodString = "Value: " + mCurrencySymbol + opportunity.eov
				+ " by " + opportunity.eodString;

		eovEodLabel.setText(eovEodString);

		LinearLayout detailsTragetLayout = (LinearLayout) opportunityView
				.findViewById(R.id.detailed_item);
		// The id is stored as a boxed Long tag and unboxed in the click handler.
		detailsTragetLayout.setTag(opportunity.opportunityId);
		detailsTragetLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long opportunityId = (Long) v.getTag();
				Intent intent = new Intent(mContext, VariousTaskActivity.class);
				// These extras tell the task activity that the pipeline opened it and which
				// opportunity to show.
				intent.putExtra("started_by_pipeline", true);
				intent.putExtra("opportunityID", opportunityId);
				mContext.startActivity(intent);
			}
		});

		// Index 0 puts each new opportunity above the ones already added.
		container.addView(opportunityView, 0);
	}

	/**
	 * Add item to list
	 * @param dataObj - PipelineModel object
	 * @param index - Index of the item
	 */
	public void addItem(PipelineModel dataObj, int index) {
		// The index must lie between 0 and the list size, or ArrayList.add throws
		// IndexOutOfBoundsException.
		mDataSet.add(index, dataObj);
		notifyItemInserted(index);
	}

	/**
	 * Delete item from list
	 * @param index - Index of the item
	 */
	public void deleteItem(int index) {
		// Removes from the shared list, then animates only that row out.
		mDataSet.remove(index);
		notifyItemRemoved(index);
	}

	@Override
	public int getItemCount() {
		return mDataSet.size();
	}
}
