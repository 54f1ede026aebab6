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
 * Autocomplete adapter for products. The category name is shown when a category id is present.
 */
public class CustomProductsAutoCompleteAdapter extends ArrayAdapter<ProductAndCategory> {
    private ArrayList<ProductAndCategory> items;
    /**
     * Indexes the list that the superclass draws from, which a filter replaces.
     */
    public ProductAndCategory getByPosition(int position) {
        return getItem(position);
    }

    public CustomProductsAutoCompleteAdapter(Context context, ArrayList<ProductAndCategory> items) {
        super(context, R.layout.autocomplete_item, items);
        this.items = items;
    }

    /**
     * Updates the list attached to the adapter.
     */
    public void updateItems(ArrayList<ProductAndCategory> items) {
        // Refills the superclass's list (its unfiltered copy once a filter has run). Passing the
        // list the superclass holds empties it before addAll.
        clear();
        addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;

        // ViewHolder lookups run only when a row is first inflated.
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

        ProductAndCategory obj = getItem(position);

        // The product is kept on the main label's tag for reading back from the view.
        viewHolder.mainTextView.setTag(obj);
        viewHolder.mainTextView.setText(obj.name);


        // Set up the sub label.
        if (obj.categoryId > 0) {
            // A categoryId of 0 or less hides the sub label. Visibility is set in both branches
            // for recycled rows.
            viewHolder.subTextView.setText(obj.catName);
            viewHolder.subTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subTextView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {

        protected TextView mainTextView;
        protected TextView subTextView;

    }

}
