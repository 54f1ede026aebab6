/*
 * Shows a filter dialog for activities, with a date range, three status checkboxes and spinners
 * for activity type and stage. It prefills these from the fragment arguments and, when Set is
 * pressed, hands the chosen values to the host activity through ActivityFilterSetListener. The
 * host must implement that interface, because onAttach casts the context to it. The nested
 * DatePickerFragment edits the range through the static dates, buttons and formatter, so
 * onCreateDialog must run before any picker opens. Choosing a specific spinner entry or tapping a
 * checkbox sends users whose trial has ended and who have no in-app expiry date to
 * SubscriptionScreen.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;
import zalnono.salescrmpro.SubscriptionScreen;
import zalnono.salescrmpro.adapters.ActivityType;
import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.Stage;

public class ActivitiesFilterDialogFragment extends
		DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Passed under the "id" argument to DatePickerFragment so it knows which end of the range it
	 * edits.
	 */
	private static final int FROM_PICKER = 1;
	private static final int TO_PICKER = 2;
	private ActivityFilterSetListener activityFilterSetListener;
	/**
	 * Static so the nested DatePickerFragment can read and update the range; onCreateDialog
	 * replaces both with fresh instances each time the dialog is built.
	 */
	private static Calendar mFromDate;
	private static Calendar mToDate;
	/**
	 * Static so DatePickerFragment can show an accepted date on the matching button.
	 */
	private static Button mFromDateButton;
	private static Button mToDateButton;
	private CheckBox mPlannedCheckBox;
	private CheckBox mCompletedCheckBox;
	private CheckBox mMissedCheckBox;
	private Spinner mActivityTypeSpinner;
	private ArrayList<ActivityType> mActivityTypeList;
	private Spinner mStageSpinner;
	private ArrayList<Stage> mStageList;
	private static SimpleDateFormat mDateFormatter;
	private AlertDialog mMainDialog;
	private SharedPreferences mSharedPrefs;
	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
		// Position 0 is the "All" entry and is never gated. Any specific type or stage is allowed
		// only while is_trial_valid is true (its default when unset) or a non-zero
		// in_app_expiry_date is stored.
		if(pos > 0){
			if (!mSharedPrefs.getBoolean("is_trial_valid", true)){
				if (mSharedPrefs.getLong("in_app_expiry_date", 0) == 0) {
					dismiss();
					startActivity(new Intent(getActivity(), SubscriptionScreen.class));
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public interface ActivityFilterSetListener {
		void onSetActivityFilter(long fromDate, long toDate, boolean isPlanned,  boolean isCompleted, boolean isMissed, long activityTypeId, long stageId);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try{
			// Fails at once with a clear message when the host does not implement the callback,
			// since Set would otherwise have nowhere to deliver the filter.
			activityFilterSetListener = (ActivityFilterSetListener) context;
		}catch(ClassCastException e){
			throw new ClassCastException(context.toString() + " must implement ActivityFilterSetListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		View mView = getActivity().getLayoutInflater().inflate(R.layout.filter_layout, null);
		
		// Without arguments both ends stay at the current moment, including its time of day, and
		// the date buttons keep their layout text.
		mFromDate = Calendar.getInstance();
		mToDate = Calendar.getInstance();
		
		mSharedPrefs = AppController.getInstance().getPrefsManager();
		
		mFromDateButton = (Button) mView.findViewById(R.id.from_date);
		mToDateButton = (Button) mView.findViewById(R.id.to_date);
		// The checkbox with id all_checkbox is the one reported to the listener as isPlanned.
		mPlannedCheckBox = (CheckBox) mView.findViewById(R.id.all_checkbox);
		mCompletedCheckBox = (CheckBox) mView.findViewById(R.id.completed_checkbox);
		mMissedCheckBox = (CheckBox) mView.findViewById(R.id.missed_checkbox);
		mActivityTypeSpinner = (Spinner) mView.findViewById(R.id.activity_type_spinner);
		mStageSpinner = (Spinner) mView.findViewById(R.id.stage_spinner);
		mActivityTypeSpinner.setOnItemSelectedListener(this);
		mStageSpinner.setOnItemSelectedListener(this);
		
		mPlannedCheckBox.setOnClickListener(this);
		mCompletedCheckBox.setOnClickListener(this);
		mMissedCheckBox.setOnClickListener(this);
		
		mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
		
		// The spinners must be filled before the arguments are applied, because the selection
		// helpers search mActivityTypeList and mStageList by id.
		populateActivityTypes();
		populateStages();
		
		Bundle mFilterBundle = getArguments();
		if (mFilterBundle != null) {
			mFromDate.setTimeInMillis(mFilterBundle.getLong("filter_from_date", 0));
			mToDate.setTimeInMillis(mFilterBundle.getLong("filter_to_date", 0));
			// Both ends are truncated to midnight so the pickers' date comparisons line up; for
			// example, a stored 14:30 on 5 Mar becomes 00:00 on 5 Mar.
			mFromDate.set(Calendar.HOUR_OF_DAY, 0);
			mFromDate.set(Calendar.MINUTE, 0);
			mFromDate.set(Calendar.SECOND, 0);
			mFromDate.set(Calendar.MILLISECOND, 0);
			mToDate.set(Calendar.HOUR_OF_DAY, 0);
			mToDate.set(Calendar.MINUTE, 0);
			mToDate.set(Calendar.SECOND, 0);
			mToDate.set(Calendar.MILLISECOND, 0);
			mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
			mToDateButton.setText(mDateFormatter.format(mToDate.getTime()));
			mPlannedCheckBox.setChecked(mFilterBundle.getBoolean("isPlanned", false));
			mCompletedCheckBox.setChecked(mFilterBundle.getBoolean("isCompleted", false));
			mMissedCheckBox.setChecked(mFilterBundle.getBoolean("isMissed", false));
			long mActivityTypeId = mFilterBundle.getLong("filter_activity_type_to_view", 0);
			// An id of 0, the default, means "All", which already sits at position 0, so no
			// selection is needed.
			if(mActivityTypeId > 0){
				makeSelectionOfActivityTypeSpinner(mActivityTypeId, mActivityTypeList, mActivityTypeSpinner);
			}
			long mStageId = mFilterBundle.getLong("stage_id", 0);
			if(mStageId > 0){
				makeSelectionOfStageSpinner(mStageId, mStageList, mStageSpinner);
			}
		}
		
		mFromDateButton.setOnClickListener(ActivitiesFilterDialogFragment.this);
		mToDateButton.setOnClickListener(ActivitiesFilterDialogFragment.this);
		
		mBuilder.setView(mView);
		// The null listener here is replaced in onStart, so the button's click runs this
		// fragment's handler.
		mBuilder.setPositiveButton("Set", null);//set listener later
		mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		return mBuilder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The positive button can only be fetched once the dialog exists, which is why it is wired
		// here rather than in onCreateDialog.
		mMainDialog = (AlertDialog) getDialog();
        mMainDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Spinner positions index the lists directly because names and entries were added
            	// in the same order; position 0 yields id 0 for "All".
            	long mActivityTypeId = mActivityTypeList.get(mActivityTypeSpinner.getSelectedItemPosition()).id;
            	long mStageId = mStageList.get(mStageSpinner.getSelectedItemPosition()).stageId;
            	activityFilterSetListener.onSetActivityFilter(mFromDate.getTimeInMillis(), mToDate.getTimeInMillis(), mPlannedCheckBox.isChecked(), mCompletedCheckBox.isChecked(), mMissedCheckBox.isChecked(), mActivityTypeId, mStageId);
                dismiss();
            }
        });
	}

	/**
	 * Edits one end of the range in a platform date picker, chosen by the "id" argument. It writes
	 * the result straight into the outer fragment's static date and button.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		
		private int mViewIdentifier;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int yy, mm, dd;
			mViewIdentifier = getArguments().getInt("id");
			// Any id other than FROM_PICKER opens on the 'To' date.
			if(mViewIdentifier == FROM_PICKER){
				dd = mFromDate.get(Calendar.DAY_OF_MONTH);
				mm = mFromDate.get(Calendar.MONTH);
				yy = mFromDate.get(Calendar.YEAR);
			}else{
				dd = mToDate.get(Calendar.DAY_OF_MONTH);
				mm = mToDate.get(Calendar.MONTH);
				yy = mToDate.get(Calendar.YEAR);
			}
			return new DatePickerDialog(getActivity(),
					this, yy, mm, dd);
		}

		@Override
		public void onDateSet(DatePicker view, int yy, int mm, int dd) {

			// Builds midnight of the picked date to compare against the other end; DatePicker
			// months are zero-based like Calendar.MONTH, so mm is used unchanged.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.YEAR, yy);
			c.set(Calendar.MONTH, mm);
			c.set(Calendar.DAY_OF_MONTH, dd);
			if(mViewIdentifier == FROM_PICKER){
				// Equal dates are accepted, so a one-day range is allowed. For example, with To on
				// 10 Mar, picking From 12 Mar is rejected with a toast and nothing changes.
				if(c.getTimeInMillis() <= mToDate.getTimeInMillis()){
					// Only the date fields change, so mFromDate keeps its existing time of day.
					mFromDate.set(Calendar.YEAR, yy);
					mFromDate.set(Calendar.MONTH, mm);
					mFromDate.set(Calendar.DAY_OF_MONTH, dd);
					mFromDateButton.setText(mDateFormatter.format(mFromDate.getTime()));
				}else{
					Toast.makeText(getActivity(), "'From' date should be less than 'To' date", Toast.LENGTH_LONG).show();
				}
			}else{
				if(c.getTimeInMillis() >= mFromDate.getTimeInMillis()){
					mToDate.set(Calendar.YEAR, yy);
					mToDate.set(Calendar.MONTH, mm);
					mToDate.set(Calendar.DAY_OF_MONTH, dd);
					mToDateButton.setText(mDateFormatter.format(mToDate.getTime()));
				}else{
					Toast.makeText(getActivity(), "'To' date should be greater than 'From' date", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Selects the first entry whose id matches; if none does, the spinner stays on its current
	 * item.
	 */
	private void makeSelectionOfActivityTypeSpinner(long mActId, ArrayList<ActivityType> mActList, Spinner mSpinner) {
		for (int i = 0; i < mActList.size(); i++) {
			if(mActList.get(i).id == mActId){			
				mSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Same search as for activity types, matching on stageId.
	 */
	private void makeSelectionOfStageSpinner(long mStageId, ArrayList<Stage> mStageList, Spinner mSpinner) {
		for (int i = 0; i < mStageList.size(); i++) {
			if(mStageList.get(i).stageId == mStageId){			
				mSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Fills the type spinner with "All" followed by the stored types. The names list and
	 * mActivityTypeList grow together, so their indexes stay aligned. The cursor and the database
	 * are always closed.
	 */
	private void populateActivityTypes() {
		ArrayList<String> allActivityTypes = new ArrayList<>();
		allActivityTypes.add("All");
		mActivityTypeList = new ArrayList<>();
		ActivityType mFirstActivityType = new ActivityType();
		mFirstActivityType.id = 0;
		mActivityTypeList.add(mFirstActivityType);
		CRMDatabaseAdapter dbHelper = new CRMDatabaseAdapter(getActivity());
		dbHelper.open();
		Cursor mCursor = dbHelper.fetchAllActivityTypes();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				ActivityType activityType = new ActivityType();
				activityType.id = mCursor.getLong(mCursor
						.getColumnIndex("activityTypeId"));
				activityType.name = mCursor.getString(mCursor
						.getColumnIndex("activityTypeName"));
				allActivityTypes.add(activityType.name);
				mActivityTypeList.add(activityType);
			} while (mCursor.moveToNext());
		}
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		dbHelper.close();
		
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.custom_spinner_item, allActivityTypes);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mActivityTypeSpinner.setAdapter(dataAdapter);
	}
	
	private void populateStages() {
		// Mirrors populateActivityTypes for stages: "All" with stageId 0 comes first, then one
		// entry per stored stage, with names and mStageList kept index-aligned.
		ArrayList<String> mAllStages = new ArrayList<>();
		mAllStages.add("All");

		mStageList = new ArrayList<>();

		Stage mFirstStage = new Stage();
		mFirstStage.stageId = 0;
		mStageList.add(mFirstStage);

		CRMDatabaseAdapter dbHelper = new CRMDatabaseAdapter(getActivity());
		dbHelper.open();
		Cursor mCursor = dbHelper.fetchAllStages();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				Stage stage = new Stage();
				stage.stageId = mCursor.getLong(mCursor
						.getColumnIndex("stageId"));
				stage.stageName = mCursor.getString(mCursor
						.getColumnIndex("stageName"));
				mAllStages.add(stage.stageName);
				mStageList.add(stage);
			} while (mCursor.moveToNext());
		}
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		dbHelper.close();

		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.custom_spinner_item, mAllStages);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mStageSpinner.setAdapter(dataAdapter);
	}

	/**
	 * Handles the two date buttons and the three checkboxes, each of which registers this fragment
	 * as its click listener.
	 */
	@Override
	public void onClick(View view) {
		DatePickerFragment dateDialog;
		Bundle dateDialogData;
		switch (view.getId()) {
		case R.id.from_date:
			dateDialog = new DatePickerFragment();
			dateDialogData = new Bundle();
			dateDialogData.putInt("id", FROM_PICKER);
			dateDialog.setArguments(dateDialogData);
			// Each picker is shown under its own tag and reads its start date from mFromDate or
			// mToDate.
			dateDialog.show(getFragmentManager(), "from_dialog");
			break;
		case R.id.to_date:
			dateDialog = new DatePickerFragment();
			dateDialogData = new Bundle();
			dateDialogData.putInt("id", TO_PICKER);
			dateDialog.setArguments(dateDialogData);
			dateDialog.show(getFragmentManager(), "to_dialog");
			break;
		case R.id.all_checkbox:
		case R.id.completed_checkbox:
		case R.id.missed_checkbox:
			// The checkbox has already toggled when this runs; a lapsed trial without an expiry
			// date closes the filter and opens SubscriptionScreen instead.
			if (!mSharedPrefs.getBoolean("is_trial_valid", true)){
				if (mSharedPrefs.getLong("in_app_expiry_date", 0) == 0) {
					dismiss();
					startActivity(new Intent(getActivity(), SubscriptionScreen.class));
				}
			}
			break;
		default:
			break;
		}
	}

}
