/*
 * Shows a dialog for adding or editing a product with a name, an optional price and a category
 * picked from a spinner, then saves it through CRMDatabaseAdapter and sends the saved product to
 * the host activity. onCreateDialog first fills the spinner from the database and preselects
 * "Other". It then reads the arguments, which may move the spinner to the edited product's
 * category and prefill the fields. onItemSelected keeps mProductCategoryId in line with the
 * spinner. The Save handler installed in onStart reads that field, mIsStartedForUpdate and
 * mProductId to pick the insert or update path.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import zalnono.salescrmpro.R;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.ProductAndCategory;

public class AddProductDialogFragment extends DialogFragment implements OnItemSelectedListener {

	private EditText mProductField;
	/** The main dialog */
    private AlertDialog mMainDialog;
    /**
     * Used both to choose the "Edit Product" title and, after a successful save, as nothing more;
     * the save path is chosen by mIsStartedForUpdate instead.
     */
    private long mProductId = 0;
    private EditText mPriceField;
    private boolean mIsStartedForUpdate = false;
    private Spinner mCategorySpinner;
    /**
     * Kept parallel to mNameList: index i in both refers to the same spinner row, and index 0
     * holds the placeholder entry.
     */
    private ArrayList<ProductAndCategory> mCategoryList;
    private ArrayList<String> mNameList;
    /**
     * Starts from the "product_cat_id" argument and is then overwritten by every spinner
     * selection; 0 means no category is chosen.
     */
    private long mProductCategoryId = 0;
    
    public interface AddProductListener {
    	//this will be callback to update UI
		public void onProductResponse(ProductAndCategory product);
	}
	public AddProductListener addProductListener;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            addProductListener = (AddProductListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddProductListener");
        }
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_product_layout, null);
        mCategorySpinner = (Spinner) view.findViewById(R.id.product_cat_spinner);
        mProductField = (EditText) view.findViewById(R.id.edittext_product);
        mPriceField = (EditText) view.findViewById(R.id.edittext_price);
        mBuilder.setView(view);
		// Add action buttons
        mBuilder.setPositiveButton("Save", null);
        mBuilder.setNegativeButton("Cancel", null);
       
        // The placeholder must be added before the database rows so that spinner position 0 means
        // "no category" in onItemSelected.
        mCategoryList = new ArrayList<>();
        mNameList = new ArrayList<String>();
		//add default category
        mCategoryList.add(new ProductAndCategory());
        mNameList.add("Select Category");
        
        // mProductId is read from the arguments only after this call, so on a fresh fragment the
        // "Other" preselection runs here, and a later makeSelectionOfSpinner for an edited product
        // overrides it.
        getLocalProductCategories();
        mCategorySpinner.setOnItemSelectedListener(this);
        
        Bundle bundle = getArguments();
		if(bundle != null){
			mIsStartedForUpdate = bundle.getBoolean("started_for_update", false);
			mProductId = bundle.getLong("product_id", 0);
			mProductCategoryId = bundle.getLong("product_cat_id", 0);
			 //select category, while starting this dialog for update
            if(mProductCategoryId > 0){
            	makeSelectionOfSpinner(mProductCategoryId, mCategoryList, mCategorySpinner);
            }
			
			// The title and prefilled fields depend on a positive product id, while Save relies on
			// the separate "started_for_update" flag.
			if(mProductId > 0){
				mBuilder.setTitle("Edit Product");
				
				mProductField.setText(bundle.getString("product_name", ""));
				mPriceField.setText(bundle.getString("product_price", ""));
			}else{
				mBuilder.setTitle("Add Product");
			}
			
		}else{
			mBuilder.setTitle("Add Product");
		}
        
        
        return mBuilder.create();
	}
	
	private void getLocalProductCategories(){
		// other stays 0 when no row is named "Other", so the preselection below then falls back to
		// the placeholder.
		int other = 0, item = 0;
		CRMDatabaseAdapter mDBAdapter = new CRMDatabaseAdapter(getActivity());
		mDBAdapter.open();
		Cursor cursor = mDBAdapter.fetchAllProductCategories();
		if (cursor != null && cursor.moveToFirst()){
			do{
				ProductAndCategory cat = new ProductAndCategory();
				
				cat.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
				cat.catName = cursor.getString(cursor.getColumnIndex("categoryName"));
				
				mNameList.add(cat.catName);
				mCategoryList.add(cat);
				// remember the spinner position of "Other", shifted by the default entry
				if(cat.catName.equals("Other"))
					other = item+1;
				item++;
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		// The cursor is closed before the adapter, and both are closed before the spinner is
		// bound, because the data has already been copied into the two lists.
		mDBAdapter.close();
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, mNameList);

		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

		mCategorySpinner.setAdapter(adapter);
		
		// preselect "Other" when no product id is set
		if(mProductId == 0){
			// A size above 1 means at least one category was loaded besides the placeholder.
			if(mCategoryList.size() > 1){
				mCategorySpinner.setSelection(other);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    mMainDialog = (AlertDialog)getDialog();
	    
	    // Own click listener so the dialog stays open on invalid input
	    Button addButton = mMainDialog.getButton(Dialog.BUTTON_POSITIVE);
	    addButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	               
	        	if(mProductField.getText().toString().trim().length() == 0)
                    Toast.makeText(getActivity(), "product name can not be blank!", Toast.LENGTH_LONG).show();
                else{
                	ProductAndCategory product = new ProductAndCategory();
                	product.categoryId = mProductCategoryId;
                	// catName is taken from the spinner row only when a real category is chosen,
                	// which relies on the spinner position matching mCategoryList.
                	if(mProductCategoryId > 0){
                		product.catName = mCategoryList.get(mCategorySpinner.getSelectedItemPosition()).catName;
                	}else{
                		product.catName = "";
                	}
                	
                	product.name = mProductField.getText().toString().trim();
                	
                	// A blank price is saved as "0"; otherwise the trimmed text is kept as a
                	// string without any number check.
                	if(mPriceField.getText().toString().trim().length() > 0)
                		product.price = mPriceField.getText().toString().trim();
                	else
                		product.price = "0";
                	
                	CRMDatabaseAdapter mDBAdapter = new CRMDatabaseAdapter(getActivity());
        			mDBAdapter.open();
        			long id;
        			if(mIsStartedForUpdate){
        				product.productId = mProductId;
        				id = mDBAdapter.updateProduct(product);
        			}else{
        				product.productId = 0;
        				id = mDBAdapter.addProduct(product);
        			}
        			
        			mDBAdapter.close();
        			// -2 means a duplicate name within the category
        			if(id > 0){
        				mMainDialog.dismiss();
        				// The returned id is copied into the product before the callback, so on
        				// add the host receives the new row id rather than 0.
        				product.productId = id;
        				addProductListener.onProductResponse(product);
        			}else if(id == -2){
        				Toast.makeText(getActivity(), "Duplicate product found for this category, try another name!", Toast.LENGTH_LONG).show();
        			}else{
        				Toast.makeText(getActivity(), "Failed, try again!", Toast.LENGTH_SHORT).show();
        			}
                }
	        }
	    });
	    // Replacing the default handler also removes the automatic dismiss, so this listener must
	    // close the dialog itself.
	    Button cancelButton = mMainDialog.getButton(Dialog.BUTTON_NEGATIVE);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	               mMainDialog.dismiss();
	        }
	    });
	}
	
	/**
	 * Linear search that selects the first row whose categoryId matches; if no row matches, the
	 * spinner keeps its current selection.
	 */
	private void makeSelectionOfSpinner(long selectedCategoryId, ArrayList<ProductAndCategory> categoryList, Spinner spinner){
		for(int i = 0 ; i < categoryList.size() ; i++){
			if(categoryList.get(i).categoryId == selectedCategoryId){
				spinner.setSelection(i);
				break;
			}
			
		}
	}

	/**
	 * The spinner calls this for programmatic selections as well, so the preselected category also
	 * reaches mProductCategoryId.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the "Select Category" placeholder
		if(position > 0)
			mProductCategoryId = mCategoryList.get(position).categoryId;
		else 
			mProductCategoryId = 0;
	}

	/**
	 * Left empty, so mProductCategoryId keeps its last value when the selection is cleared.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
