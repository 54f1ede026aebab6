/*
 * Backs a list of currencies where each row shows a symbol, a name and a radio button that is
 * checked only when the row's masterId equals the stored default id. Tapping a row passes its
 * MasterModel to the hosting context, which the constructor requires to implement
 * CurrencyItemSelectionListener. The adapter works on the very list it is given, so
 * updateCurrencyList also changes the caller's list.
 */
package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

public class CurrencyListAdapter extends BaseAdapter {

    private Context mCntx;
    public CurrencyItemSelectionListener currencyItemSelectionListener;
    private ArrayList<MasterModel> mCurrencyList;
    /**
     * Starts at 1 until setDefaultCurrencyId is called, and is compared with each
     * MasterModel.masterId in getView.
     */
    private long mDefaultCurrencyId = 1;


    public interface CurrencyItemSelectionListener {

        void onCurrencySelected(MasterModel mm);
    }


    public CurrencyListAdapter(Context c, ArrayList<MasterModel> currencyList) {
        mCntx = c;
        mCurrencyList = currencyList;
        // The context also receives the clicks, so a context that does not implement the interface
        // fails here with a ClassCastException naming it, not later on a tap.
        try {
            currencyItemSelectionListener = (CurrencyItemSelectionListener) mCntx;
        } catch (ClassCastException e) {
            throw new ClassCastException(mCntx.toString() + " must implement CurrencyItemSelectionListener");
        }
    }


    public void updateCurrencyList(ArrayList<MasterModel> currencyList) {
        // Empties and refills the list shared with the caller, so passing that same list in leaves
        // no rows.
        mCurrencyList.clear();
        mCurrencyList.addAll(currencyList);
        notifyDataSetChanged();
    }


    /**
     * Sets the id only and sends no notifyDataSetChanged, so the radio buttons move only when the
     * list is redrawn.
     */
    public void setDefaultCurrencyId(long defaultCurrencyId) {
        mDefaultCurrencyId = defaultCurrencyId;
    }


    @Override
    public int getCount() {
        return mCurrencyList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mCntx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.currency_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.activityItem = (RelativeLayout) convertView.findViewById(R.id.activity_item);
            viewHolder.symbolTextView = (TextView) convertView.findViewById(R.id.currency_symbol);
            viewHolder.currencyNameTextView = (TextView) convertView.findViewById(R.id.currency_name);
            viewHolder.defaultRadioButton = (RadioButton) convertView.findViewById(R.id.radio);
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, not only on inflate, because a recycled row would otherwise report
        // the position it was first drawn for.
        viewHolder.activityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyItemSelectionListener.onCurrencySelected(mCurrencyList.get(position));
            }
        });


        MasterModel mm = mCurrencyList.get(position);
        viewHolder.symbolTextView.setText(mm.currencySymbol);
        viewHolder.currencyNameTextView.setText(mm.masterName);
        // Both branches set the check state, since a recycled row may still carry the previous
        // row's state. With default id 3, only the row whose masterId is 3 is checked.
        if(mDefaultCurrencyId == mm.masterId){
            viewHolder.defaultRadioButton.setChecked(true);
        }else {
            viewHolder.defaultRadioButton.setChecked(false);
        }

        return convertView;
    }





    public class ViewHolder {
        protected RelativeLayout activityItem;
        protected TextView symbolTextView;
        protected TextView currencyNameTextView;
        protected RadioButton defaultRadioButton;
    }
}
