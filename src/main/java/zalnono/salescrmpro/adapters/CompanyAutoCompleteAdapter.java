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
 * Autocomplete adapter for companies and individuals. The second line tells a company from an
 * individual; the "Add New" row has no type and shows no second line.
 */
public class CompanyAutoCompleteAdapter extends ArrayAdapter<CompanyWithContact> {
    private ArrayList<CompanyWithContact> items;

    public CompanyAutoCompleteAdapter(Context context, ArrayList<CompanyWithContact> items) {
        super(context, R.layout.autocomplete_item, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autocomplete_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mainTextView = (TextView) convertView.findViewById(R.id.main_label);
            viewHolder.subTextView = (TextView) convertView.findViewById(R.id.sub_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CompanyWithContact obj = items.get(position);

        // The company is kept on the main label's tag for reading back from the view.
        viewHolder.mainTextView.setTag(obj);
        viewHolder.mainTextView.setText(obj.companyName);

        if ("C".equals(obj.companyType)) {
            viewHolder.subTextView.setText("Company");
            viewHolder.subTextView.setVisibility(View.VISIBLE);
        } else if ("I".equals(obj.companyType)) {
            viewHolder.subTextView.setText("Individual");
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
