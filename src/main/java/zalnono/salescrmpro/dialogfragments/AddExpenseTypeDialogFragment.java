/*
 * Shows a dialog for adding or editing an expense type with a name and a description, saves it
 * through CRMDatabaseAdapter and passes the saved model to the host activity. onAttach stores the
 * host as the listener. onCreateDialog builds the form and reads the arguments that choose add or
 * edit mode. onStart, which runs once the dialog exists, connects Save to validation, the database
 * write and the callback, using the mode flag and id stored in fields.
 */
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
import zalnono.salescrmpro.adapters.ExpenseTypeModel;

public class AddExpenseTypeDialogFragment extends DialogFragment {

	private EditText mTypeNameField;
    private EditText mDescField;
	/** The main dialog */
    private AlertDialog mMainDialog;
    /**
     * Row id of the type being edited; it is read from the arguments in every case but used only
     * on the update path.
     */
    private long mExpenseTypeId;
    /**
     * Taken from the "started_for_update" argument; it picks the edit title, the prefilled fields
     * and updateExpenseType instead of addExpenseType.
     */
    private boolean mIsStartedForUpdate;
    
    public interface AddExpenseTypeListener {
    	//this will be callback to update UI
		public void onExpenseTypeResponse(ExpenseTypeModel expenseType);
	}
	public AddExpenseTypeListener addExpenseTypeListener;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            addExpenseTypeListener = (AddExpenseTypeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddExpenseTypeListener");
        }
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_expense_type_layout, null);
        mTypeNameField = (EditText) view.findViewById(R.id.edittext_expense_type);
        mDescField = (EditText) view.findViewById(R.id.edittext_type_desc);
        mBuilder.setView(view);
		// Add action buttons
        mBuilder.setPositiveButton("Save", null);
        // The listener does nothing, but AlertDialog still closes itself when Cancel is pressed.
        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        
        // With no arguments the dialog stays in add mode with empty fields, because
        // mIsStartedForUpdate keeps its default false.
        Bundle bundle = getArguments();
		if(bundle != null){
			mExpenseTypeId = bundle.getLong("expenseTypeID", 0);
			mIsStartedForUpdate = bundle.getBoolean("started_for_update", false);
			if(mIsStartedForUpdate){
				mTypeNameField.setText(bundle.getString("expenseTypeName", ""));
				mDescField.setText(bundle.getString("expenseTypeDesc", ""));
				mBuilder.setTitle("Edit Expense Type");
			}else{
				mBuilder.setTitle("Add Expense Type");
			}
			
		}else{
			mBuilder.setTitle("Add Expense Type");
		}
        
        
        return mBuilder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // The buttons exist only after super.onStart() has shown the dialog, so this lookup cannot
	    // move into onCreateDialog.
	    mMainDialog = (AlertDialog)getDialog();
	    
	    // Own click listener so the dialog stays open on invalid input
	    Button addButton = mMainDialog.getButton(Dialog.BUTTON_POSITIVE);
	    addButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	               
	        	// Because of the trim, a name made only of spaces counts as blank; the description
	        	// may be empty.
	        	if(mTypeNameField.getText().toString().trim().length() == 0)
                    Toast.makeText(getActivity(), "expense type name can not be blank!", Toast.LENGTH_LONG).show();
                else{
                	ExpenseTypeModel model = new ExpenseTypeModel();
                	model.name = mTypeNameField.getText().toString().trim();
                	model.mDescription = mDescField.getText().toString().trim();
                	// A new adapter is opened for this one write and closed before the result is
                	// checked.
                	CRMDatabaseAdapter mDBAdapter = new CRMDatabaseAdapter(getActivity());
        			mDBAdapter.open();
        			long id;
        			if(mIsStartedForUpdate){
        				model.id = mExpenseTypeId;
        				id = mDBAdapter.updateExpenseType(model);
        			}else{
        				model.id = 0;
        				id = mDBAdapter.addExpenseType(model);
        			}
        			
        			mDBAdapter.close();
        			// -2 means a duplicate name
        			if(id > 0){
        				// A positive id means success: the dialog closes first, then the host gets
        				// the model, whose id is the argument id on edit and 0 on add.
        				mMainDialog.dismiss();
        				addExpenseTypeListener.onExpenseTypeResponse(model);
        			}else if(id == -2){
        				Toast.makeText(getActivity(), "Duplicate expense type found, try another name!", Toast.LENGTH_LONG).show();
        			}else{
        				// Any other result, such as 0, shows a short failure toast and leaves the
        				// dialog open for another try.
        				Toast.makeText(getActivity(), "Failed, try again!", Toast.LENGTH_SHORT).show();
        			}
                }
	        }
	    });
	}
}
