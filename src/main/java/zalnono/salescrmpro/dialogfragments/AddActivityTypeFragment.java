/*
 * Shows a dialog for adding or editing an activity type, with a name field, a Google-sync checkbox
 * and a grid of icons, one of which must be selected. The arguments decide the mode: with
 * started_for_update true, the name is prefilled and Save updates the type with id activityTypeID,
 * otherwise Save inserts a new one. The grid adapter CustomGrid draws from mIconsList, which each
 * click rebuilds so only the clicked icon is marked. After a successful write the dialog closes
 * and the host, which must implement AddActivityTypeListener, receives the saved type.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import zalnono.salescrmpro.R;
import zalnono.salescrmpro.adapters.ActivityType;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;

public class AddActivityTypeFragment extends DialogFragment {
	
	private EditText mActivityTypeField;
	private AlertDialog mMainDialog;	
	private CheckBox mGoogleSyncCheckbox;
	/**
	 * Drawable name of the selected icon; empty means none is chosen, which blocks Save.
	 */
	private String mActivityIcon = "";
	private boolean mIsCurrentActivityType;
	private boolean mIsStartedForUpdate;
	/**
	 * Id of the type being edited, read from activityTypeID; it stays 0 when adding and is passed
	 * to the listener either way.
	 */
	private long mSelectedTypeId = 0;
	private CustomGrid mIconsGridAdapter;
	/**
	 * Backing list for CustomGrid; state 1 marks the selected icon and 0 marks the rest.
	 */
	ArrayList<ActivityTypeIcon> mIconsList;
	public AddActivityTypeListener addActivityTypeListener;
	
	public interface AddActivityTypeListener {
		void onActivityTypeResponse(ActivityType activityType, long typeId,
                                    boolean isCurrentActivityType);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at once when the host activity does not implement the callback that receives
			// the saved type.
			addActivityTypeListener = (AddActivityTypeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AddActivityTypeListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		View layout = getActivity().getLayoutInflater().inflate(R.layout.add_activity_type_layout, null);
		mActivityTypeField = (EditText) layout.findViewById(R.id.edittext_activity_type);
		mGoogleSyncCheckbox = (CheckBox) layout.findViewById(R.id.checkbox_google_sync);
		builder.setView(layout);
		builder.setPositiveButton("Save", null);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		String mName = "";
		Bundle mActivityTypeBundle = getArguments();
		if(mActivityTypeBundle != null){
			mActivityIcon = mActivityTypeBundle.getString("type_icon", "");
			// Sync is stored as the string "1" or "0"; any other value, or none, leaves the
			// checkbox unchecked.
			boolean requiresGoogleSync = mActivityTypeBundle.getString("type_google_sync", "0").equals("1"); 
			mGoogleSyncCheckbox.setChecked(requiresGoogleSync);
			mSelectedTypeId = mActivityTypeBundle.getLong("activityTypeID", 0);
			mIsCurrentActivityType = mActivityTypeBundle.getBoolean("activity_flag", false);
			mName = mActivityTypeBundle.getString("activityTypeName", "");
			mIsStartedForUpdate = mActivityTypeBundle.getBoolean("started_for_update", false);
		}
		
		String title;
		if(mIsStartedForUpdate){
			title = "Edit Activity Type";
			mActivityTypeField.setText(mName);
		}else{
			title = "Add Activity Type";
		}
		builder.setTitle(title);
		
		//Populate icons list
		String[] mIconNamesArray = {
				"ic_activity_type_icon_1",
				"ic_activity_type_icon_2",
				"ic_activity_type_icon_3",
				"ic_activity_type_icon_4",
				"ic_activity_type_icon_5",
				"ic_activity_type_icon_6",
				"ic_activity_type_icon_7",
				"ic_activity_type_icon_8",
				"ic_activity_type_icon_9",
				"ic_activity_type_icon_10",
				"ic_activity_type_icon_11",
				"ic_activity_type_icon_12",
				"ic_activity_type_icon_13",
				"ic_activity_type_icon_14",
				"ic_activity_type_icon_15",
				"ic_activity_type_icon_16",
				"ic_activity_type_icon_17",
				"ic_activity_type_icon_18",
				"ic_activity_type_icon_19",
		};
		mIconsList = new ArrayList<ActivityTypeIcon>();
		for (int i = 0; i < mIconNamesArray.length; i++) {
			String iconName = mIconNamesArray[i];
			ActivityTypeIcon activityTypeIcon = new ActivityTypeIcon();
			activityTypeIcon.setIconName(iconName);
			// Marks the stored icon on open; if mActivityIcon is empty or matches no name, no icon
			// starts selected.
			if(iconName.equals(mActivityIcon)){
				activityTypeIcon.setState(1);
			}else{
				activityTypeIcon.setState(0);
			}
			mIconsList.add(activityTypeIcon);
		}
		
		GridView mIconsGridView = (GridView) layout.findViewById(R.id.icons_gridview);
		mIconsGridAdapter = new CustomGrid(getActivity());
		mIconsGridView.setAdapter(mIconsGridAdapter);
		mIconsGridView.setOnItemClickListener((parent, view, position, id)-> {
			// Rebuilds the whole list so the previous selection is cleared. The adapter reads
			// mIconsList directly, so notifyDataSetChanged redraws it with the new states.
			mIconsList.clear();
			for(int i = 0; i < mIconNamesArray.length; i++){
				ActivityTypeIcon activityTypeIcon = new ActivityTypeIcon();
				activityTypeIcon.setIconName(mIconNamesArray[i]);
				if(position == i){
					activityTypeIcon.setState(1);
				}else{
					activityTypeIcon.setState(0);
				}
				mIconsList.add(activityTypeIcon);
			}
			mActivityIcon = mIconNamesArray[position];
			mIconsGridAdapter.notifyDataSetChanged();
		});
		
		return builder.create();
	}
		
	@Override
	public void onStart() {
		super.onStart();
		mMainDialog = (AlertDialog) getDialog();
		// Attached after the dialog is shown so failed checks leave it open; only a successful
		// save dismisses it.
		mMainDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Whitespace-only names count as blank. The checks run in order, so the icon toast
				// appears only once a name has been entered.
				if (mActivityTypeField.getText().toString().trim().length() == 0) {
					Toast.makeText(getActivity(), "activity type can not be blank!", Toast.LENGTH_LONG)
							.show();
				} else if(mActivityIcon.length() == 0) {
					Toast.makeText(getActivity(), "Select an icon!", Toast.LENGTH_LONG)
					.show();
				}else {
					//collect activity type info
					// flag whether this activity type is synced with Google
					ActivityType activityType  = new ActivityType();
					activityType.name = mActivityTypeField.getText().toString().trim();
					activityType.imagePath = mActivityIcon;
					if(mGoogleSyncCheckbox.isChecked()){
						activityType.isGoogleSync = "1";
					}else{
						activityType.isGoogleSync = "0";
					}
					
					CRMDatabaseAdapter dbHelper = new CRMDatabaseAdapter(getActivity());
					dbHelper.open();
					long rowValue;
					// Updates keep the edited type's id, while inserts send id 0.
					if(mIsStartedForUpdate){
						activityType.id = mSelectedTypeId;
						rowValue = dbHelper.updateActivityType(activityType);
					}else{
						activityType.id = 0;
						rowValue = dbHelper.addActivityType(activityType);
					}
					dbHelper.close();
					
					// A positive result means success, -2 is reported as a duplicate name, and any
					// other value as a generic failure with the dialog left open.
					if (rowValue > 0) {
						mMainDialog.dismiss();
						// The listener gets mSelectedTypeId, which is 0 for a new type, and the
						// activity_flag value from the arguments.
						addActivityTypeListener.onActivityTypeResponse(activityType, mSelectedTypeId, mIsCurrentActivityType);
					} else if (rowValue == -2){
						Toast.makeText(getActivity(), "Duplicate activity type found, try another name!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), "Failed, try again!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
	}
	
	/**
	 * Pairs an icon's drawable name with its selection state for the grid.
	 */
	public class ActivityTypeIcon {
		
		private String mIconName;
		private int mState;

		public void setIconName(String iconName){
			mIconName = iconName;
		}
		
		public void setState(int state){
			mState = state;
		}
		
		public String getIconName(){
			return mIconName;
		}
		
		public int getState(){
			return mState;
		}
	}
	
	public class CustomGrid extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public CustomGrid(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mIconsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns placeholders for getItem and getItemId; the grid's click listener works from
			// the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reuses recycled cells through the ViewHolder tag, so the tint is applied only once,
			// when a cell is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.icon_grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.icon_imageview);
				viewHolder.gridItemLayout = (LinearLayout) convertView.findViewById(R.id.grid_item);
				viewHolder.iconImageView.setColorFilter(Color.parseColor("#05B1E3"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ActivityTypeIcon activityTypeIcon = mIconsList.get(position);
			// Resolves the stored name to a drawable id at runtime; a name with no matching
			// drawable in this package resolves to 0.
			int icon = getResources().getIdentifier(activityTypeIcon.getIconName(), "drawable",
					mContext.getPackageName());
			viewHolder.iconImageView.setImageResource(icon);
			// The selected icon gets a dark background and every other icon a light one.
			if(activityTypeIcon.getState() == 1){
				viewHolder.gridItemLayout.setBackgroundColor(Color.parseColor("#4B4B4B"));				
			}else{
				viewHolder.gridItemLayout.setBackgroundColor(Color.parseColor("#D2D2D2"));
			}
			return convertView;
		}

		private class ViewHolder {
			protected ImageView iconImageView;
			protected LinearLayout gridItemLayout;
		}

	}
}
