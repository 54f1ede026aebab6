package zalnono.salescrmpro.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zalnono.salescrmpro.R;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.MasterModel;

/**
 * Dialog to add or rename an opportunity source. In edit mode ("started_for_update"), "source_id"
 * and "source_name" prefill it; otherwise the id stays 0. It closes only after a save returns a
 * positive id.
 */
public class AddSourceDialogFragment extends DialogFragment {

	private EditText mSourceNameField;
	/** The main dialog */
    private AlertDialog mMainDialog;
    private long mSourceId = 0;
    private boolean mIsStartedForUpdate;
    
    public interface AddSourceListener {
    	//this will be callback to update UI
		public void onSourceResponse(MasterModel source);
	}
	public AddSourceListener addSourceListener;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            addSourceListener = (AddSourceListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddSourceListener");
        }
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_source_layout, null);
        mSourceNameField = (EditText) view.findViewById(R.id.edittext_source);
        mBuilder.setView(view);
		// Add action buttons
        mBuilder.setPositiveButton("Save", null);
        // Left empty because AlertDialog already dismisses after a button click.
        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        
        Bundle bundle = getArguments();
		if(bundle != null){
			mIsStartedForUpdate = bundle.getBoolean("started_for_update", false);
			if(mIsStartedForUpdate){
				mSourceId = bundle.getLong("source_id", 0);
				mSourceNameField.setText(bundle.getString("source_name", ""));
				mBuilder.setTitle("Edit Opportunity's Source");
			}else{
				mBuilder.setTitle("Add Opportunity's Source");
			}
			
		}else{
			mBuilder.setTitle("Add Opportunity's Source");
		}
        
        
        return mBuilder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // super.onStart() shows the dialog first, and getButton is null before that. A later
	    // onStart just replaces this listener.
	    mMainDialog = (AlertDialog)getDialog();
	    
	    // Own click listener so the dialog stays open on invalid input
	    Button addButton = mMainDialog.getButton(Dialog.BUTTON_POSITIVE);
	    addButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	               
	        	// Input of only spaces counts as blank, and the saved name is trimmed too.
	        	if(mSourceNameField.getText().toString().trim().length() == 0)
                    Toast.makeText(getActivity(), "source name can not be blank!", Toast.LENGTH_LONG).show();
                else{
                	MasterModel source = new MasterModel();
                	source.masterName = mSourceNameField.getText().toString().trim();
                	CRMDatabaseAdapter mDBAdapter = new CRMDatabaseAdapter(getActivity());
        			mDBAdapter.open();
        			long id;
        			if(mIsStartedForUpdate){
        				source.masterId = mSourceId;
        				id = mDBAdapter.updateSource(source);
        			}else{
        				source.masterId = 0; 
        				id = mDBAdapter.addSource(source);
        			}
        			
        			mDBAdapter.close();
        			// -2 means a duplicate name
        			if(id > 0){
        				mMainDialog.dismiss();
        				// The source passed back carries the id set above, which is 0 for a new
        				// source.
        				addSourceListener.onSourceResponse(source);
        			}else if(id == -2){
        				Toast.makeText(getActivity(), "Duplicate source found, try another name!", Toast.LENGTH_LONG).show();
        			}else{
        				// Any non-positive result other than -2 ends here, and the dialog stays
        				// open.
        				Toast.makeText(getActivity(), "Failed, try again!", Toast.LENGTH_SHORT).show();
        			}
                }
	        }
	    });
	}
}
