package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

/**
 * This is the master list adapter class
 *
 */
public class MasterListAdapter extends BaseAdapter {

	private Context mCntx;
	private ArrayList<MasterModel> mMasterDataList;
	private String mMasterRequest;

	private final int INVALID_ID = -1;
	public MasterActionListener masterActionListener;

	/** The listener interface for receiving edit and delete taps on master items.
	 * The context that creates this adapter must implement it.
	 *
	 */
	public interface MasterActionListener {

		/**
		 * On tap master item.
		 *
		 */
		void onTapMasterItem(String masterRequest, String action,
				MasterModel model);
	}

	/**
	 * Instantiates a new master list adapter.
	 *
	 * @param mCntx
	 *            the context
	 * @param masterList
	 *            the master list
	 * @param masterRequest
	 *            the master request
	 */
	public MasterListAdapter(Context mCntx,
							 ArrayList<MasterModel> masterList,
							 String masterRequest) {
		super();
		this.mCntx = mCntx;
		// The list is kept by reference, not copied, so updateMasterDataList clears and refills
		// the caller's list as well.
		mMasterDataList = masterList;
		mMasterRequest = masterRequest;

		try {
			// The context must implement MasterActionListener. The cast is checked here, so a
			// wrong context fails at construction, with its name in the message, instead of on the
			// first tap.
			masterActionListener = (MasterActionListener) mCntx;
		} catch (ClassCastException e) {
			throw new ClassCastException(this.mCntx.toString()
					+ " must implement MasterActionListener");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// BaseAdapter returns false here, so the masterId values from getItemId are not treated as
		// stable ids.
		return super.hasStableIds();
	}

	/**
	 * Update master data list.
	 *
	 * @param masterList
	 *            the master data list
	 * @param masterRequest
	 *            the master request
	 */
	public void updateMasterDataList(ArrayList<MasterModel> masterList,
									 String masterRequest) {
		mMasterRequest = masterRequest;
		// masterList must not be the list held here. clear runs first, so passing that same
		// instance would leave the adapter empty.
		mMasterDataList.clear();
		mMasterDataList.addAll(masterList);
		notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mMasterDataList.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mMasterDataList.get(position);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Positions outside 0..size-1 return INVALID_ID (-1) instead of throwing.
		if (position >= 0 && position < mMasterDataList.size()) {
			return mMasterDataList.get(position).masterId;
		} else
			return INVALID_ID;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = (LayoutInflater) mCntx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		if (convertView == null) {
			view = inflater.inflate(R.layout.master_list_item, null);
			holder = new ViewHolder();
			holder.nameTextView = (TextView) view.findViewById(R.id.master_name);
			holder.editButton = (ImageView) view.findViewById(R.id.edit_button);
			holder.deleteButton = (ImageView) view
					.findViewById(R.id.delete_button);
			view.setTag(holder);
		} else {
			// A recycled row carries its ViewHolder as a tag, so findViewById runs only once per
			// row view.
			holder = (ViewHolder) view.getTag();
		}

		MasterModel masterModel = mMasterDataList.get(position);

		holder.nameTextView.setText(masterModel.masterName);

		// A master in use (isUsed > 0) offers no delete action. Both branches set the visibility
		// because a recycled row keeps the state from its previous item.
		if (masterModel.isUsed > 0) {
			holder.deleteButton.setVisibility(View.GONE);
		} else {
			holder.deleteButton.setVisibility(View.VISIBLE);
		}

		// Listeners are set again on every call so that a recycled row reports its current
		// position. The model is read from the list at tap time.
		holder.editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MasterModel model = mMasterDataList.get(position);
				masterActionListener.onTapMasterItem(mMasterRequest, "EDIT",
						model);
			}
		});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MasterModel model = mMasterDataList.get(position);
				masterActionListener.onTapMasterItem(mMasterRequest, "DELETE",
						model);
			}
		});

		return view;
	}

	/**
	 * Holds child views for one row.
	 *
	 */
	public class ViewHolder {

		/** The name text view. */
		protected TextView nameTextView;

		/** The delete button. */
		protected ImageView deleteButton;

		/** The edit button. */
		protected ImageView editButton;
	}
}
