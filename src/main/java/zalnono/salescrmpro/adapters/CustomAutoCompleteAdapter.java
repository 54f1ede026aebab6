package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import zalnono.salescrmpro.R;

/**
 * Autocomplete adapter for opportunities. The second line shows the company name only when a
 * company id is present.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<OpportunityDetails> {
    private ArrayList<OpportunityDetails> items;
    /**
     * Indexes the list that the superclass draws from, which a filter replaces.
     */
    public OpportunityDetails getByPosition(int position) {
        return getItem(position);
    }

    public CustomAutoCompleteAdapter(Context context, ArrayList<OpportunityDetails> items) {
        super(context, R.layout.autocomplete_item, items);
        this.items = items;
    }

    /**
     * Updates the list attached to the adapter.
     */
    public void updateItems(ArrayList<OpportunityDetails> items) {
        // Refills the superclass's list (its unfiltered copy once a filter has run). If the
        // argument is the list the superclass holds, clear() empties it first.
        clear();
        addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;

        // Lookups happen only on first inflation; recycled rows reuse the tagged ViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autocomplete_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mainTextView = (TextView) convertView.findViewById(R.id.main_label);
            viewHolder.subTextView = (TextView) convertView.findViewById(R.id.sub_label);
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        OpportunityDetails obj = getItem(position);

        // The opportunity is kept on the main label's tag for reading back from the view.
        viewHolder.mainTextView.setTag(obj);
        viewHolder.mainTextView.setText(obj.opportunityName);


        // Set up the sub label.
        if (obj.companyId > 0) {
            viewHolder.subTextView.setText(obj.companyName);
            viewHolder.subTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subTextView.setText("");
            viewHolder.subTextView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {

        protected TextView mainTextView;
        protected TextView subTextView;

    }

}
