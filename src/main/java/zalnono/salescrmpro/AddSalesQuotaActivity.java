/*
 * Lets the user pick from twelve consecutive months, starting with the current one, enter an
 * expected order value, and save that value as a sales quota for each month picked. onCreate
 * builds mTargetMonthsList, and TargetAdapter shows that same list in a grid of checkboxes whose
 * clicks flip each model's isSelected flag. The save menu action reads the list back, checks the
 * amount and that some month is picked, then writes each selected model through
 * CRMDatabaseAdapter. It finishes with RESULT_OK.
 */
package zalnono.salescrmpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.NumberTextWatcherForThousand;
import zalnono.salescrmpro.adapters.ScrollableGridView;
import zalnono.salescrmpro.adapters.TargetModel;

/**
 * This is the activity class to add sales quotas for selected target months
 */

public class AddSalesQuotaActivity extends AppCompatActivity
{
    /**
     * Holds text with thousands separators added by NumberTextWatcherForThousand, so the
     * separators are stripped before parsing on save.
     */
    private EditText                mEovEditText;
    private SharedPreferences       mSharedPrefs;
    /**
     * Shared by the adapter and the save handler. A model's index is both its grid position and
     * the id given to its checkbox, so the order must not change after onCreate.
     */
    private ArrayList<TargetModel>  mTargetMonthsList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sales_quota);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextView eovLabel = (TextView) findViewById(R.id.eov_label);
        eovLabel.setText("Expected Order Value (" + mSharedPrefs.getString("default_currency_symbol", "$") + ")");
        mEovEditText = (EditText) findViewById(R.id.edittext_eov);
        ScrollableGridView targetGridView = (ScrollableGridView) findViewById(R.id.months_gridview);

        mTargetMonthsList = new ArrayList<>();

        // prepare targets list for the current and the next 11 months
        Calendar    calendar    = Calendar.getInstance();
        // Steps back one month so the first add inside the loop lands on the current month. In
        // March, for example, the loop yields March through the following February.
        calendar.add(Calendar.MONTH, -1);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM", CRMConstants.DATE_TIME_LOCALE);
        for (int i = 0; i < 12; i++)
        {
            calendar.add(Calendar.MONTH, 1);
            // Only the time of day is zeroed, so the day of month stays as today's. A day clamped
            // by a short month carries forward: starting on Jan 31 gives Feb 28 (or 29), then Mar
            // 28 and so on.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            TargetModel targetModel = new TargetModel();
            targetModel.targetMonth = calendar.getTimeInMillis();
            targetModel.month   = dateFormatter.format(calendar.getTime());
            targetModel.year    = String.valueOf(calendar.get(Calendar.YEAR));

            mTargetMonthsList.add(targetModel);
        }
        mEovEditText.addTextChangedListener(new NumberTextWatcherForThousand(mEovEditText));

        // set adapter for grid view to show months
        targetGridView.setAdapter(new TargetAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_save)
        {
            // save quotas
            int     eov = 0;

            // parse the entered eov, invalid input is treated as 0
            try
            {
                // Empty, non-numeric or out-of-int-range text throws NumberFormatException, which
                // leaves eov at 0 and so fails the eov < 1 check below.
                eov =   Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(mEovEditText.getText().toString()));
            }
            catch(NumberFormatException ex)  { }

            // check whether any of the month is selected to add quotas
            boolean isSomeoneSelected = false;
            for (TargetModel target : mTargetMonthsList)
            {
                if (target.isSelected)   isSomeoneSelected = true;
            }

            // The amount is checked before the selection, so when both are missing only the amount
            // message is shown.
            if (eov < 1)
            {
                Toast.makeText(this, "Enter valid eov!", Toast.LENGTH_SHORT).show();
            }
            else if (!isSomeoneSelected)
            {
                Toast.makeText(this, "Select target month!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // entered eov and selected months are valid, add them to the local database
                Calendar    calendar    =   Calendar.getInstance();
                // Time of day truncated to the minute. The same createdOn value is stamped on
                // every quota saved in this pass.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                CRMDatabaseAdapter dbAdapter = new CRMDatabaseAdapter(this);
                dbAdapter.open();
                for (TargetModel targetModel : mTargetMonthsList)
                {
                    // add selected targets one by one to local database
                    if (targetModel.isSelected)
                    {
                        // The one entered amount is copied into every selected month before each
                        // model goes to addOrUpdateSalesQuota.
                        targetModel.eov = String.valueOf(eov);
                        targetModel.createdOn = calendar.getTimeInMillis();
                        dbAdapter.addOrUpdateSalesQuota(targetModel);
                    }
                }
                dbAdapter.close();

                // Only a successful save sets RESULT_OK. Leaving by the home button finishes with
                // the platform default result, RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }

            return true;
        }
        else if (id == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This is the adapter class for month's grid view to display the 12 target months
     */
    public class TargetAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public TargetAdapter()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mTargetMonthsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the TargetModel; callers must index
            // mTargetMonthsList themselves.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View        view = convertView;
            ViewHolder  viewHolder;

            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.add_target_grid_item, null);

                viewHolder.checkbox = (CheckBox) view.findViewById(R.id.itemCheckBox);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Reset on every bind, including for recycled views, so the click listener can map the
            // clicked checkbox back to its model through getId().
            viewHolder.checkbox.setId(position);
            final TargetModel targetModel = mTargetMonthsList.get(position);
            viewHolder.checkbox.setText(targetModel.month + " " + targetModel.year);
            // on click of item toggle selection of the item
            viewHolder.checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox checkBox = (CheckBox) v;

                    // Toggles from the model's flag rather than the checkbox's own state, keeping
                    // the list as the single source of truth for what gets saved.
                    if (mTargetMonthsList.get(checkBox.getId()).isSelected)
                    {
                        checkBox.setChecked(false);
                        mTargetMonthsList.get(checkBox.getId()).isSelected = false;
                    }
                    else
                    {
                        checkBox.setChecked(true);
                        mTargetMonthsList.get(checkBox.getId()).isSelected = true;
                    }
                }
            });

            // Restores the checked state of a recycled view from the model. setChecked does not
            // fire the OnClickListener, so this line never flips isSelected.
            viewHolder.checkbox.setChecked(targetModel.isSelected);

            return view;
        }

        private class ViewHolder
        {
            protected CheckBox checkbox;
        }
    }

}
