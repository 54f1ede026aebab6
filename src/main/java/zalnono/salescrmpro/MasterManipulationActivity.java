/*
 * Lets the user pick one of six master lists (activity types, expense types, product categories,
 * products, stages, opportunity sources) from a spinner, then lists, adds, edits, deletes and, for
 * stages, reorders their rows. Each list is read fresh from the local database through
 * CRMDatabaseAdapter into MasterModel objects and handed to a MasterListAdapter on a
 * DynamicListView. The menu's add action and the adapter's edit callback open the matching
 * add/edit dialog fragment, and each dialog reports back through an on...Response listener that
 * reloads the list. The adapter's delete callback opens the nested ShowDeletionAlert, which
 * reaches back into the activity through the static mSelfInstance. Activity types, expense types,
 * stages and sources are open only when the entitlement flag computed in onResume is set;
 * otherwise those actions start SubscriptionScreen instead.
 */
package zalnono.salescrmpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import zalnono.salescrmpro.adapters.ActivityType;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.DynamicListView;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;
import zalnono.salescrmpro.adapters.MasterListAdapter;
import zalnono.salescrmpro.adapters.MasterModel;
import zalnono.salescrmpro.adapters.ProductAndCategory;
import zalnono.salescrmpro.adapters.Stage;
import zalnono.salescrmpro.dialogfragments.AddActivityTypeFragment;
import zalnono.salescrmpro.dialogfragments.AddExpenseTypeDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddProductCategoryDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddProductDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddSourceDialogFragment;
import zalnono.salescrmpro.dialogfragments.AddStageDialogFragment;

public class MasterManipulationActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, MasterListAdapter.MasterActionListener,
        AddStageDialogFragment.AddStageListener, AddActivityTypeFragment.AddActivityTypeListener,
        AddExpenseTypeDialogFragment.AddExpenseTypeListener, AddProductCategoryDialogFragment.AddProductCategoryListener,
        AddProductDialogFragment.AddProductListener, AddSourceDialogFragment.AddSourceListener, DynamicListView.DropListener {

    /**
     * Preferences store from AppController; only read in onResume to decide the entitlement flag.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Entitlement gate for activity types, expense types, stages and sources. onCreate sets it
     * false and only onResume can set it true, so once true it stays true for the life of this
     * instance.
     */
    private boolean mPremiumOrTrialUser;
    private Spinner mMastersSpinner;
    private DynamicListView mMasterListView;
    private MasterListAdapter mMasterListAdapter;
    /**
     * Spinner labels in display order; index 0 is a placeholder. The same label strings are
     * compared in onItemSelected, onOptionsItemSelected, onTapMasterItem and ShowDeletionAlert, so
     * a renamed label must be renamed in all of them.
     */
    private ArrayList<String> mAllMastersList;
    private TextView mInfoTextView, mInfoDragDropTextView;
    private boolean mMasterDeleted;
    /**
     * Static handle on the most recently created instance, set in onCreate, so the static
     * ShowDeletionAlert can call the private loaders and reloadMasterList after a delete.
     */
    private static MasterManipulationActivity mSelfInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_manipulation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be set before any ShowDeletionAlert can be shown, since its Yes handler
        // dereferences this field.
        mSelfInstance = this;
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        // Starts as not entitled; onResume runs after onCreate and upgrades the flag before the
        // user can tap anything.
        mPremiumOrTrialUser = false;
        mMasterDeleted = false;

        mMastersSpinner = (Spinner) findViewById(R.id.master_spinner);
        mMastersSpinner.setOnItemSelectedListener(this);
        mMasterListView = (DynamicListView) findViewById(R.id.master_list);
        mInfoTextView = (TextView) findViewById(R.id.info_layout);
        mInfoDragDropTextView = (TextView) findViewById(R.id.type_drag_drop_textview);

        // Position 0 must stay the placeholder: onItemSelected and onOptionsItemSelected treat
        // position 0 as nothing selected.
        mAllMastersList = new ArrayList<>();
        mAllMastersList.add("Select Master");
        mAllMastersList.add("Activity Types");
        mAllMastersList.add("Expense Types");
        mAllMastersList.add("Product Categories");
        mAllMastersList.add("Products");
        mAllMastersList.add("Stages");
        mAllMastersList.add("Opportunity's Sources");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                mAllMastersList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mMastersSpinner.setAdapter(spinnerAdapter);

        // Gives the list an empty adapter with the label "NONE" so the view has an adapter before
        // any master is chosen. setMasterList and setAdapter receive the same list object, so the
        // drag view and the adapter share one backing list.
        ArrayList<MasterModel> masters = new ArrayList<>();
        mMasterListAdapter = new MasterListAdapter(MasterManipulationActivity.this, masters, "NONE");
        mMasterListView.setMasterList(masters);
        mMasterListView.setAdapter(mMasterListAdapter);
        mMasterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing "is_trial_valid" key counts as a valid trial because of the true default.
        // Either a valid trial or any positive in-app expiry value grants access; for example
        // false and 0 leave the flag as it was.
        if (mSharedPrefs.getBoolean("is_trial_valid", true) ||
                mSharedPrefs.getLong("in_app_expiry_date", 0) > 0)
            mPremiumOrTrialUser = true;

        // Ads are shown on every resume; onStart has already run initScreenAds because Android
        // calls onStart before onResume.
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CRMUtility.initScreenAds(MasterManipulationActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared interstitial field on CRMUtility when this screen is destroyed.
        CRMUtility.interstitial = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.master_manipulation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the add dialog for whichever master the spinner shows, or the
        // subscription screen for a gated master when the user is not entitled.
        int id = item.getItemId();

        if (id == R.id.action_add_master) {

            // Position 0 is the "Select Master" placeholder, so nothing can be added until a real
            // master is chosen.
            if (mMastersSpinner.getSelectedItemPosition() > 0) {
                String selectedMaster = mAllMastersList.get(mMastersSpinner.getSelectedItemPosition());
                if (selectedMaster.equalsIgnoreCase("Activity Types")) {
                    if (mPremiumOrTrialUser) {
                        DialogFragment dialogFragment = new AddActivityTypeFragment();
                        dialogFragment.show(getSupportFragmentManager(), "type_dialog");
                    } else {
                        Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                        startActivity(subsIntent);
                    }

                } else if (selectedMaster.equalsIgnoreCase("Expense Types")) {
                    if (mPremiumOrTrialUser) {
                        DialogFragment dialogFragment = new AddExpenseTypeDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(), "type_dialog");
                    } else {
                        Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                        startActivity(subsIntent);
                    }
                } else if (selectedMaster.equalsIgnoreCase("Product Categories")) {
                    // Product categories and products are not gated by mPremiumOrTrialUser; anyone
                    // can add them.
                    DialogFragment dialogFragment = new AddProductCategoryDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), "cat_dialog");
                } else if (selectedMaster.equalsIgnoreCase("Products")) {
                    DialogFragment dialogFragment = new AddProductDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), "product_dialog");
                } else if (selectedMaster.equalsIgnoreCase("Stages")) {
                    if (mPremiumOrTrialUser) {
                        DialogFragment dialogFragment = new AddStageDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(), "stage_dialog");
                    } else {
                        Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                        startActivity(subsIntent);
                    }
                } else if (selectedMaster.equalsIgnoreCase("Opportunity's Sources")) {
                    if (mPremiumOrTrialUser) {
                        DialogFragment dialogFragment = new AddSourceDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(), "source_dialog");
                    } else {
                        Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                        startActivity(subsIntent);
                    }
                }
            } else {
                Toast.makeText(MasterManipulationActivity.this, "Select master from the below list!", Toast.LENGTH_LONG).show();
            }

            // The add action is consumed here in every case, including the toast path, so it never
            // reaches the superclass.
            return true;
        }

        // The action bar up arrow, enabled in onCreate, simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Any real master selection loads its rows from the database and rebuilds the adapter
        // through reloadMasterList.
        if (position > 0) {
            mMasterDeleted = false;
            String selectedMaster = mAllMastersList.get(position);
            // Starts empty so a label that matches none of the branches below shows an empty list
            // with the info text.
            ArrayList<MasterModel> masters = new ArrayList<>();
            // These checks are case-sensitive equals, unlike the equalsIgnoreCase checks
            // elsewhere, so they depend on the exact spelling in mAllMastersList.
            if (selectedMaster.equals("Activity Types"))
                masters = getLocalActivityTypes();
            else if (selectedMaster.equals("Stages"))
                masters = getLocalStages();
            else if (selectedMaster.equals("Expense Types"))
                masters = getLocalExpenseTypes();
            else if (selectedMaster.equals("Products"))
                masters = getLocalProducts();
            else if (selectedMaster.equals("Product Categories"))
                masters = getLocalProductCategories();
            else if (selectedMaster.equals("Opportunity's Sources"))
                masters = getLocalSources();

            reloadMasterList(masters, selectedMaster);
        } else {
            // Placeholder chosen: hide the list and the drag-and-drop hint and show the generic
            // master label. reloadMasterList does not touch the drag-drop hint, so this is the
            // only place in this class that hides it.
            mMasterListView.setVisibility(View.GONE);
            mInfoTextView.setVisibility(View.VISIBLE);
            mInfoDragDropTextView.setVisibility(View.GONE);
            mInfoTextView.setText(getResources().getString(R.string.label_master));
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Yes/No confirmation for deleting one master row. It expects arguments "request" (the spinner
     * label of the master) and "id" (the row id), both put in by onTapMasterItem. On Yes it
     * deletes the row, reloads the list into the activity via mSelfInstance and, for stages,
     * renumbers the remaining sequence numbers.
     */
    public static class ShowDeletionAlert extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nDelete ?\n");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stays 0 when the label matches no branch, which ends in the failure toast
                    // without touching the list.
                    int deletedRows = 0;
                    String masterName = getArguments().getString("request");
                    long masterId = getArguments().getLong("id");
                    CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(getActivity());
                    ArrayList<MasterModel> masters = new ArrayList<>();

                    // Each branch opens the adapter only around the single delete call, then
                    // reloads the list with a loader that opens and closes its own adapter.
                    if (masterName.equalsIgnoreCase("Activity Types")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteActivityType(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalActivityTypes();
                    }
                    else if (masterName.equalsIgnoreCase("Expense Types")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteExpenseType(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalExpenseTypes();
                    }
                    else if (masterName.equalsIgnoreCase("Product Categories")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteProductCategory(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalProductCategories();
                    }
                    else if (masterName.equalsIgnoreCase("Products")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteProduct(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalProducts();
                    }
                    else if (masterName.equalsIgnoreCase("Stages")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteStage(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalStages();
                    }
                    else if (masterName.equalsIgnoreCase("Opportunity's Sources")) {
                        dbAdapter.open();
                        deletedRows = dbAdapter.deleteSource(masterId);
                        dbAdapter.close();
                        masters = mSelfInstance.getLocalSources();
                    }

                    // The list is reloaded only when the database reports at least one deleted
                    // row; a delete of an id that no longer exists falls to the failure toast.
                    if (deletedRows > 0) {
                        Toast.makeText(getActivity(), "deleted!", Toast.LENGTH_SHORT).show();
                        if (masters != null) {
                            mSelfInstance.reloadMasterList(masters, masterName);
                            if (masterName.equalsIgnoreCase("Stages")) {
                                // Renumber the remaining stages so their sequence stays contiguous
                                int counter = 1;
                                // The reloaded list is renumbered in the order it was fetched; for
                                // example, if A, B, C, D are stored and B is deleted, the
                                // remaining A, C, D get sequence 1, 2, 3. These are the same
                                // MasterModel objects just given to the new adapter, so its items
                                // carry the new numbers too.
                                dbAdapter.open();
                                for (MasterModel master : masters) {
                                    master.sequenceNo = counter;
                                    dbAdapter.changeStageSequence(master);
                                    counter++;
                                }
                                dbAdapter.close();
                            }
                        }
                        else
                            Toast.makeText(getActivity(), "Empty list!", Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(getActivity(), "failed, try again!", Toast.LENGTH_SHORT).show();
                }
            });
            // No does nothing; the builder's buttons dismiss the dialog on their own.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            // Create the AlertDialog
            return builder.create();
        }
    }

    /**
     * Reads every stage row into a MasterModel, including archive, won and sequence fields used by
     * the stage edit dialog and the renumbering code. Returns an empty list when the cursor is
     * null or has no rows; the cursor and adapter are closed either way.
     */
    private ArrayList<MasterModel> getLocalStages() {
        ArrayList<MasterModel> stages = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllStages();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel stage = new MasterModel();
                // Column names must match those returned by fetchAllStages.
                stage.masterId = cursor.getLong(cursor.getColumnIndex("stageId"));
                stage.masterName = cursor.getString(cursor.getColumnIndex("stageName"));
                stage.isArchieve = cursor.getInt(cursor.getColumnIndex("archiveStatus"));
                stage.isWon = cursor.getInt(cursor.getColumnIndex("wonStatus"));
                stage.sequenceNo = cursor.getInt(cursor.getColumnIndex("sequenceNumber"));
                stage.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));
                // A won stage is always treated as in use
                if (stage.isWon > 0) stage.isUsed = 1;
                stages.add(stage);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return stages;
    }

    /**
     * Reads activity type rows, keeping the icon path and the Google sync value as strings because
     * the edit dialog receives them as strings.
     */
    private ArrayList<MasterModel> getLocalActivityTypes() {
        ArrayList<MasterModel> activityTypes = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllActivityTypes();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel actType = new MasterModel();
                actType.masterId = cursor.getLong(cursor.getColumnIndex("activityTypeId"));
                actType.masterName = cursor.getString(cursor.getColumnIndex("activityTypeName"));
                actType.imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
                actType.isGoogleSync = cursor.getString(cursor.getColumnIndex("isGoogleSyncActive"));
                actType.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));
                activityTypes.add(actType);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return activityTypes;
    }

    /**
     * Reads category rows with their isUsed flag; the empty and null cursor handling matches
     * getLocalStages.
     */
    private ArrayList<MasterModel> getLocalProductCategories() {
        ArrayList<MasterModel> categories = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllProductCategories();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel category = new MasterModel();
                category.masterId = cursor.getLong(cursor.getColumnIndex("categoryId"));
                category.masterName = cursor.getString(cursor.getColumnIndex("categoryName"));
                category.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));
                categories.add(category);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return categories;
    }

    /**
     * Reads product rows with their category id and price, which the product edit dialog needs.
     */
    private ArrayList<MasterModel> getLocalProducts() {
        ArrayList<MasterModel> products = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllProducts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel product = new MasterModel();
                product.masterId = cursor.getLong(cursor.getColumnIndex("productId"));
                product.masterName = cursor.getString(cursor.getColumnIndex("productName"));
                product.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
                product.price = cursor.getString(cursor.getColumnIndex("price"));
                // Every product is marked as used regardless of what the database holds.
                product.isUsed = 1;
                products.add(product);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return products;
    }

    /**
     * Reads expense type rows; the "desc" column becomes description and is passed to the edit
     * dialog as "expenseTypeDesc".
     */
    private ArrayList<MasterModel> getLocalExpenseTypes() {
        ArrayList<MasterModel> expenseTypes = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllExpenseTypes();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel eType = new MasterModel();
                eType.masterId = cursor.getLong(cursor.getColumnIndex("expenseTypeId"));
                eType.masterName = cursor.getString(cursor.getColumnIndex("expenseTypeName"));
                eType.description = cursor.getString(cursor.getColumnIndex("desc"));
                eType.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));
                expenseTypes.add(eType);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return expenseTypes;
    }

    /**
     * Reads source rows with their isUsed flag; an empty table yields an empty list.
     */
    private ArrayList<MasterModel> getLocalSources() {
        ArrayList<MasterModel> sources = new ArrayList<>();
        CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchAllSources();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MasterModel source = new MasterModel();
                source.masterId = cursor.getLong(cursor.getColumnIndex("sourceId"));
                source.masterName = cursor.getString(cursor.getColumnIndex("sourceName"));
                source.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));
                sources.add(source);
            } while(cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dbAdapter.close();
        return sources;
    }

    /**
     * Callback from MasterListAdapter when an item's action is tapped. An action equal to "EDIT"
     * (any case) opens that master's add dialog in update mode with the row's fields as arguments;
     * any other action opens ShowDeletionAlert with the label and row id. For gated masters the
     * entitlement check comes first, so both edit and delete send a non-entitled user to
     * SubscriptionScreen.
     */
    @Override
    public void onTapMasterItem(String masterName, String action, MasterModel masterModel) {

        if (masterName.equalsIgnoreCase("Activity Types")) {

            if (!mPremiumOrTrialUser) {
                Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                startActivity(subsIntent);
                return;
            }

            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddActivityTypeFragment();
                Bundle actTypeDetails = new Bundle();
                // "started_for_update" tells the dialog to edit the given row instead of creating
                // a new one; every edit branch below sets it.
                actTypeDetails.putBoolean("started_for_update", true);
                actTypeDetails.putLong("activityTypeID", masterModel.masterId);
                actTypeDetails.putString("activityTypeName", masterModel.masterName);
                actTypeDetails.putString("type_icon", masterModel.imagePath);
                actTypeDetails.putString("type_google_sync", masterModel.isGoogleSync);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "type_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }

        } else if (masterName.equalsIgnoreCase("Expense Types")) {

            if (!mPremiumOrTrialUser) {
                Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                startActivity(subsIntent);
                return;
            }

            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddExpenseTypeDialogFragment();
                Bundle eTypeDetails = new Bundle();
                eTypeDetails.putBoolean("started_for_update", true);
                eTypeDetails.putLong("expenseTypeID", masterModel.masterId);
                eTypeDetails.putString("expenseTypeName", masterModel.masterName);
                eTypeDetails.putString("expenseTypeDesc", masterModel.description);
                dialogFragment.setArguments(eTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "type_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }

        } else if (masterName.equalsIgnoreCase("Product Categories")) {

            // Product categories have no entitlement check, so edit and delete are open to every
            // user.
            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddProductCategoryDialogFragment();
                Bundle prodCatDetails = new Bundle();
                prodCatDetails.putBoolean("started_for_update", true);
                prodCatDetails.putLong("product_cat_id", masterModel.masterId);
                prodCatDetails.putString("product_cat_name", masterModel.masterName);
                dialogFragment.setArguments(prodCatDetails);
                dialogFragment.show(getSupportFragmentManager(), "cat_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }

        } else if (masterName.equalsIgnoreCase("Products")) {

            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddProductDialogFragment();
                Bundle prodDetails = new Bundle();
                prodDetails.putBoolean("started_for_update", true);
                // The product's category id is sent alongside its own id and the price string, so
                // the dialog can show the current category.
                prodDetails.putLong("product_cat_id", masterModel.categoryId);
                prodDetails.putLong("product_id", masterModel.masterId);
                prodDetails.putString("product_name", masterModel.masterName);
                prodDetails.putString("product_price", masterModel.price);
                dialogFragment.setArguments(prodDetails);
                dialogFragment.show(getSupportFragmentManager(), "product_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }

        } else if (masterName.equalsIgnoreCase("Stages")) {

            if (!mPremiumOrTrialUser) {
                Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                startActivity(subsIntent);
                return;
            }

            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddStageDialogFragment();
                Bundle stageDetails = new Bundle();
                stageDetails.putBoolean("started_for_update", true);
                stageDetails.putLong("stageID", masterModel.masterId);
                stageDetails.putString("stageName", masterModel.masterName);
                // Archive and won flags are passed, but not the sequence number; ordering changes
                // only through drag-and-drop and the renumbering after a delete.
                stageDetails.putInt("stageIsArchieve", masterModel.isArchieve);
                stageDetails.putInt("stageIsWon", masterModel.isWon);
                dialogFragment.setArguments(stageDetails);
                dialogFragment.show(getSupportFragmentManager(), "stage_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }

        } else if (masterName.equalsIgnoreCase("Opportunity's Sources")) {

            if (!mPremiumOrTrialUser) {
                Intent subsIntent = new Intent(MasterManipulationActivity.this, SubscriptionScreen.class);
                startActivity(subsIntent);
                return;
            }

            if (action.equalsIgnoreCase("EDIT")) {

                DialogFragment dialogFragment = new AddSourceDialogFragment();
                Bundle sourceDetails = new Bundle();
                sourceDetails.putBoolean("started_for_update", true);
                sourceDetails.putLong("source_id", masterModel.masterId);
                sourceDetails.putString("source_name", masterModel.masterName);
                dialogFragment.setArguments(sourceDetails);
                dialogFragment.show(getSupportFragmentManager(), "source_dialog");

            } else {

                DialogFragment dialogFragment = new ShowDeletionAlert();
                Bundle actTypeDetails = new Bundle();
                actTypeDetails.putString("request", masterName);
                actTypeDetails.putLong("id", masterModel.masterId);
                dialogFragment.setArguments(actTypeDetails);
                dialogFragment.show(getSupportFragmentManager(), "delete_confirmation");
            }
        }
    }

    /**
     * Called by DynamicListView after a drag with the reordered list. Only stages have an order,
     * so drops on any other master are ignored. Sequence numbers are rewritten from 1 in list
     * order; dragging C to the top of A, B, C stores C=1, A=2, B=3.
     */
    @Override
    public void onItemDropped(ArrayList<MasterModel> masters) {
        if (!mAllMastersList.get(mMastersSpinner.getSelectedItemPosition()).equalsIgnoreCase("Stages"))
            return;

        if (masters != null) {
            int counter = 1;
            CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(MasterManipulationActivity.this);
            dbAdapter.open();
            for (MasterModel master : masters) {
                master.sequenceNo = counter;
                dbAdapter.changeStageSequence(master);
                counter++;
            }
            dbAdapter.close();

            // Raises MainActivity's static reload flag after every stored reorder.
            MainActivity.mReloadActivities = true;
        }
    }

    /**
     * Replaces the adapter instead of updating the old one, passing the master label into it. The
     * same list goes to setMasterList and the adapter so dragging and display work on one list.
     */
    private void reloadMasterList(ArrayList<MasterModel> masters, String masterName) {
        mMasterListAdapter = new MasterListAdapter(MasterManipulationActivity.this, masters, masterName);
        mMasterListView.setMasterList(masters);
        mMasterListView.setAdapter(mMasterListAdapter);

        // An empty list hides the list view and shows the info text with whatever text it last
        // had.
        if (masters.size() > 0) {
            mInfoTextView.setVisibility(View.GONE);
            mMasterListView.setVisibility(View.VISIBLE);
        } else {
            mInfoTextView.setVisibility(View.VISIBLE);
            mMasterListView.setVisibility(View.GONE);
        }
    }

    /**
     * Each add/edit dialog listener below ignores the object it receives and reloads the whole
     * list from the database, so the screen always shows stored data.
     */
    @Override
    public void onStageResponse(Stage stage) {
        ArrayList<MasterModel> masters = getLocalStages();
        reloadMasterList(masters, "Stages");
    }

    /**
     * oldTypeId and isCurrentActivityType are not used here; only the list is refreshed.
     */
    @Override
    public void onActivityTypeResponse(ActivityType actType, long oldTypeId, boolean isCurrentActivityType) {
        ArrayList<MasterModel> masters = getLocalActivityTypes();
        reloadMasterList(masters, "Activity Types");
    }

    @Override
    public void onExpenseTypeResponse(ExpenseTypeModel expenseType) {
        ArrayList<MasterModel> masters = getLocalExpenseTypes();
        reloadMasterList(masters, "Expense Types");
    }

    @Override
    public void onProductCategoryResponse(ProductAndCategory prodCategory) {
        ArrayList<MasterModel> masters = getLocalProductCategories();
        reloadMasterList(masters, "Product Categories");
    }

    /**
     * Products are reloaded through getLocalProducts, so a refreshed list again marks every
     * product as used.
     */
    @Override
    public void onProductResponse(ProductAndCategory product) {
        ArrayList<MasterModel> masters = getLocalProducts();
        reloadMasterList(masters, "Products");
    }

    /**
     * Refreshes the sources list under the "Opportunity's Sources" label, which must match the
     * spinner entry.
     */
    @Override
    public void onSourceResponse(MasterModel source) {
        ArrayList<MasterModel> masters = getLocalSources();
        reloadMasterList(masters, "Opportunity's Sources");
    }
}
