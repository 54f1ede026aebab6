/*
 * Shows a one-field dialog that creates or renames a product category, stores it with
 * CRMDatabaseAdapter and reports the result to the host activity. The host is captured in
 * onAttach. onCreateDialog decides the mode from the arguments and prefills the name when editing.
 * The Save handler installed in onStart validates, writes and then calls back. Save must run after
 * onCreateDialog, because that is where the mode flag and category id are set.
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
import zalnono.salescrmpro.adapters.ProductAndCategory;

public class AddProductCategoryDialogFragment extends DialogFragment {

	private EditText mCategorynameField;
	/** The main dialog */
    private AlertDialog mMainDialog;
    /**
     * Stays 0 unless the dialog is opened for update, since "product_cat_id" is only read in that
     * branch.
     */
    private long mCategoryId = 0;
    private boolean mIsStartedForUpdate;
    
    public interface AddProductCategoryListener {
    	//this will be callback to update UI
		public void onProductCategoryResponse(ProductAndCategory category);
	}
	/**
	 * Set in onAttach; it is called only after the dialog has been dismissed on a successful save.
	 */
	public AddProductCategoryListener addProductCategoryListener;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            addProductCategoryListener = (AddProductCategoryListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddProductCategoryListener");
        }
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_prod_cat_layout, null);
        mCategorynameField = (EditText) view.findViewById(R.id.edittext_category);
        mBuilder.setView(view);
		// Add action buttons
        mBuilder.setPositiveButton("Save", null);
        // The empty listener adds no work; the dialog's own default handling still closes it on
        // Cancel.
        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        
        Bundle bundle = getArguments();
		if(bundle != null){
			// If the flag is missing or false, the dialog adds a new category and ignores any id
			// or name passed in the arguments.
			mIsStartedForUpdate = bundle.getBoolean("started_for_update", false);
			if(mIsStartedForUpdate){
				mCategoryId = bundle.getLong("product_cat_id", 0);
				mCategorynameField.setText(bundle.getString("product_cat_name", ""));
				mBuilder.setTitle("Edit Product Category");
			}else{
				mBuilder.setTitle("Add Product Category");
			}
			
		}else{
			mBuilder.setTitle("Add Product Category");
		}
        
        
        return mBuilder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // super.onStart() has already shown the dialog, so its positive button can be looked up
	    // and given a new handler here.
	    mMainDialog = (AlertDialog)getDialog();
	    
	    // Own click listener so the dialog stays open on invalid input
	    Button addButton = mMainDialog.getButton(Dialog.BUTTON_POSITIVE);
	    addButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	               
	        	// The check uses the trimmed text, so "   " is rejected, and the trimmed value is
	        	// also what gets stored.
	        	if(mCategorynameField.getText().toString().trim().length() == 0)
                    Toast.makeText(getActivity(), "category name can not be blank!", Toast.LENGTH_LONG).show();
                else{
                	ProductAndCategory cat = new ProductAndCategory();
                	cat.catName = mCategorynameField.getText().toString().trim();
                	
                	// The adapter is opened just for this save and closed right after, whatever
                	// the outcome.
                	CRMDatabaseAdapter mDBAdapter = new CRMDatabaseAdapter(getActivity());
        			mDBAdapter.open();
        			long id;
        			if(mIsStartedForUpdate){
        				cat.categoryId = mCategoryId;
        				id = mDBAdapter.updateProductCategory(cat);
        			}else{
        				cat.categoryId = 0; 
        				id = mDBAdapter.addProductCategory(cat);
        			}
        			
        			mDBAdapter.close();
        			// -2 means a duplicate name
        			if(id > 0){
        				// A positive id counts as success; the callback gets the category with
        				// catName set and categoryId equal to mCategoryId on edit, or 0 on add.
        				mMainDialog.dismiss();
        				addProductCategoryListener.onProductCategoryResponse(cat);
        			}else if(id == -2){
        				Toast.makeText(getActivity(), "Duplicate category found, try another name!", Toast.LENGTH_LONG).show();
        			}else{
        				// Results other than a positive id or -2 only produce a short toast, and
        				// the form keeps the typed name for a retry.
        				Toast.makeText(getActivity(), "Failed, try again!", Toast.LENGTH_SHORT).show();
        			}
                }
	        }
	    });
	}
	
}
