/*
 * Lists the currencies stored in the CRM database and lets the user choose a default, saved in the
 * default shared preferences as default_currency_symbol and default_currency_id. The list, the
 * adapter and the chosen id are static so the static confirmation dialog can update them. Tapping
 * a row that is not the default opens the dialog, and Yes saves both keys, refreshes the adapter
 * and sets MainActivity.mReloadActivities. The screen also sets up and shows interstitial ads
 * through CRMUtility in onStart and onResume.
 */
package zalnono.salescrmpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CurrencyListAdapter;
import zalnono.salescrmpro.adapters.MasterModel;

/**
 * Activity to show a list of all currencies to select the default one
 */
public class CurrencyListActivity extends AppCompatActivity implements CurrencyListAdapter.CurrencyItemSelectionListener {

    private ListView mCurrencyListView;
    /**
     * Static so CurrencyConfirmationFragment can refresh the list marking after a change.
     */
    private static CurrencyListAdapter mCurrencyListAdapter;
    private static ArrayList<MasterModel> mCurrencyList;
    private static String mDefaultCurrencySymbol;
    private static SharedPreferences mSharedPrefs;
    /**
     * Defaults to 1 when nothing is saved; compared with a tapped row's masterId so that
     * re-picking the current default does nothing.
     */
    private static long mDefaultCurrencyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrencyListView = findViewById(R.id.currencies_listview);

        // "$" and id 1 are used until the user picks a currency.
        mDefaultCurrencySymbol = mSharedPrefs.getString("default_currency_symbol", "$");
        mDefaultCurrencyId = mSharedPrefs.getLong("default_currency_id", 1);

        // The adapter starts with an empty list; populateAllCurrencies then hands it the fetched
        // one through updateCurrencyList.
        mCurrencyList = new ArrayList<>();
        mCurrencyListAdapter = new CurrencyListAdapter(this, mCurrencyList);
        mCurrencyListView.setAdapter(mCurrencyListAdapter);
        populateAllCurrencies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CRMUtility.initScreenAds(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CRMUtility.showScreenAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears CRMUtility's shared interstitial field when this screen is destroyed.
        CRMUtility.interstitial = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:{
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the database, fetches all currencies and closes it before touching the adapter; the
     * default id is set before the list so the refreshed rows mark the right currency.
     */
    private void populateAllCurrencies(){
        /** Creating object for DatabaseAdapter Class */
        CRMDatabaseAdapter crmDb = new CRMDatabaseAdapter(this);
        crmDb.open();
        mCurrencyList = crmDb.fetchCurrencies();
        crmDb.close();

        mCurrencyListAdapter.setDefaultCurrencyId(mDefaultCurrencyId);
        mCurrencyListAdapter.updateCurrencyList(mCurrencyList);
    }

    @Override
    public void onCurrencySelected(MasterModel masterModel) {
        if(masterModel.masterId != mDefaultCurrencyId){
            CurrencyConfirmationFragment confirmationDialog = new CurrencyConfirmationFragment();
            Bundle args = new Bundle();
            // The id and symbol travel in the dialog's arguments so the Yes handler can save them.
            args.putLong("id",masterModel.masterId);
            args.putString("symbol", masterModel.currencySymbol);
            confirmationDialog.setArguments(args);
            confirmationDialog.show(getSupportFragmentManager(), "con_dialog");
        }
    }

    public static class CurrencyConfirmationFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\nSet as default currency ?\n")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Updates the static fields first, then the preferences, which apply
                            // writes asynchronously, then the adapter marking.
                            mDefaultCurrencyId = getArguments().getLong("id");
                            mDefaultCurrencySymbol = getArguments().getString("symbol");
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putString("default_currency_symbol",mDefaultCurrencySymbol);
                            editor.putLong("default_currency_id",mDefaultCurrencyId);
                            editor.apply();

                            mCurrencyListAdapter.setDefaultCurrencyId(mDefaultCurrencyId);
                            mCurrencyListAdapter.updateCurrencyList(mCurrencyList);
                            // Sets the same reload flag that a restore sets.
                            MainActivity.mReloadActivities = true;
                            Toast.makeText(getActivity(), "Currency has been set!", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }
    }

}
