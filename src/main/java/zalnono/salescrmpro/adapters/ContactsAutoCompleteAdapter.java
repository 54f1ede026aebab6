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
 * Autocomplete adapter that shows a contact's person name, with the designation as a second line
 * when one is set.
 */
public class ContactsAutoCompleteAdapter extends ArrayAdapter<Contact> {
    private ArrayList<Contact> items;
    /**
     * Reads the superclass's list, which a filter replaces, so positions match the rows being
     * drawn.
     */
    public Contact getByPosition(int position) {
        return getItem(position);
    }

    public ContactsAutoCompleteAdapter(Context context, ArrayList<Contact> items) {
        super(context, R.layout.autocomplete_item, items);
        this.items = items;
    }

    /**
     * Updates the list attached to the adapter.
     */
    public void updateItems(ArrayList<Contact> items) {
        // Refills the superclass's list (its unfiltered copy once a filter has run), so the count
        // and the rows stay in step. If the argument is the list the superclass holds, clear()
        // empties it before addAll.
        clear();
        addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;

        // Lookups happen only when a row is first inflated; recycled rows carry their ViewHolder
        // in the tag.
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

        Contact obj = getItem(position);

        // The Contact is stored on the main label's tag so it can be read back from the view.
        viewHolder.mainTextView.setTag(obj);
        viewHolder.mainTextView.setText(obj.personName);


        // Set up the sub label.
        if (obj.designation.length() > 0) {
            // The designation must be non-null or length() throws. Visibility is set in both
            // branches because a recycled row keeps its last state.
            viewHolder.subTextView.setText(obj.designation);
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
