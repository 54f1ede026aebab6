/*
 * Shows a list of Invoice objects as swipeable rows, each revealing a delete button and a second
 * button labelled Bill for pending invoices or Email otherwise. The constructor takes the list and
 * an activity that must implement OnActivityActionListener, and reads the currency symbol and date
 * formatter once. onBindViewHolder fills a row and wires both buttons to the listener, and addItem
 * and deleteItem change the caller's list and notify the RecyclerView. The list, activity, symbol
 * and listener are static, so a new adapter replaces them for every existing instance.
 */
package zalnono.salescrmpro.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.R;

public class InvoiceListRecyclerAdapter extends RecyclerSwipeAdapter<InvoiceListRecyclerAdapter.DataObjectHolder> {
    private static ArrayList<Invoice> mDataSet;
    private static AppCompatActivity mContext;
    private static String mCurrencySymbol;
    private SimpleDateFormat mDateFormatter;
    private static OnActivityActionListener onActivityActionListener;
    /**
     * Implemented by the hosting activity; each callback gets the row's current adapter position,
     * the tapped button and the invoice bound to that row.
     */
    public interface OnActivityActionListener {
        void onActivityEditButtonTapped(int myPosition, View view, Invoice invoice);

        void onActivityDeleteButtonTapped(int myPosition, View view, Invoice invoice);

        void onCompleteButtonTapped(int myPosition, View view, Invoice invoice);
    }

    /**
     * Looks up every row view once per inflated row, so rebinding a recycled row only sets text
     * and listeners.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {

        protected TextView invoiceNumberView;
        protected TextView invoiceStatusView;
        protected TextView invoiceTotalView;
        protected TextView invoiceDateView;
        protected TextView clientNameView;
        protected TextView matterNameView;
        protected Button deleteButton;
        protected Button completeOrBillButton;
        protected SwipeLayout swipeLayout;


        public DataObjectHolder(View itemView) {
            super(itemView);

            invoiceNumberView = (TextView) itemView.findViewById(R.id.textView_invoice_no);
            invoiceStatusView = (TextView) itemView.findViewById(R.id.textView_invoice_status);
            invoiceDateView = (TextView) itemView.findViewById(R.id.textView_invoice_date);
            invoiceTotalView = (TextView) itemView.findViewById(R.id.textView_invoice_total);
            clientNameView = (TextView) itemView.findViewById(R.id.textView_client_name);
            matterNameView = (TextView) itemView.findViewById(R.id.textView_matter_name);
            deleteButton = (Button) itemView.findViewById(R.id.invoice_delete_button);
            completeOrBillButton = (Button) itemView.findViewById(R.id.invoice_complete_or_bill_button);
            // Its id must match getSwipeLayoutResourceId, which the swipe library uses to find the
            // layout in each row.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);

        }
    }


    public InvoiceListRecyclerAdapter(ArrayList<Invoice> dataSet, AppCompatActivity activity) {
        mDataSet = dataSet;
        mContext = activity;
        // Casting here makes a wrong activity fail at construction, with a message naming it,
        // instead of on the first tap.
        try {
            onActivityActionListener = (OnActivityActionListener) mContext;
        } catch (ClassCastException castException) {

            throw new ClassCastException(mContext.toString()
                    + " must implement OnActivityActionListener");
    }
        // Load the currency symbol
        mCurrencySymbol = AppController.getInstance().getPrefsManager().getString("default_currency_symbol", "$");
        // Date format
        mDateFormatter = AppController.getInstance().getUserDateFormatter();
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invoice_swipeable_list, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {

        final Invoice invoice = mDataSet.get(position);
        String title = mContext.getResources().getString(R.string.title_invoice);
        holder.invoiceNumberView.setText(title + "# " + String.valueOf(invoice.getInvoiceNumber()));
        holder.invoiceStatusView.setText(String.valueOf(invoice.getInvoiceStatus()));
        holder.invoiceTotalView.setText(mCurrencySymbol + " " + invoice.getInvoiceTotal());
        holder.clientNameView.setText(invoice.getCustomerName());
        holder.matterNameView.setText(invoice.getCompanyName());
        Button deleteButton = holder.deleteButton;
        // Status 1 is pending and the second button becomes Bill; any other status, for example 2,
        // shows as sent with an Email button. Both branches set text and visibility on both
        // buttons because a recycled row may keep the other branch's values.
        if(invoice.getInvoiceStatus() == 1)
        {
            holder.invoiceStatusView.setTextColor(Color.parseColor("#ed0918"));
            holder.invoiceStatusView.setText(R.string.label_pending);



            Button billButton = holder.completeOrBillButton;
            billButton.setText(R.string.BILL);
            holder.completeOrBillButton.setVisibility(View.VISIBLE);

            deleteButton.setText(R.string.Delete);
            holder.deleteButton.setVisibility(View.VISIBLE);

        }
        else
        {

            holder.invoiceStatusView.setTextColor(Color.parseColor("#ed0918"));
            holder.invoiceStatusView.setText(R.string.label_sent);

            deleteButton.setText(R.string.Delete);
            holder.deleteButton.setVisibility(View.VISIBLE);

            Button emailButton = holder.completeOrBillButton;
            emailButton.setText(R.string.Email);
            holder.completeOrBillButton.setVisibility(View.VISIBLE);

        }

        // OR-ing in the underline flag keeps any paint flags the view already has.
        holder.invoiceStatusView.setPaintFlags(holder.invoiceStatusView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // format receives the long boxed as a Long, which SimpleDateFormat reads as milliseconds
        // since the epoch.
        holder.invoiceDateView.setText(mDateFormatter.format(invoice.getInvoiceDate()));

        // Handle delete button tap
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // getAdapterPosition gives the row's position at tap time, which can differ from
                 // the bind-time position after inserts or removals; the invoice is the one
                 // captured when the row was bound.
                 onActivityActionListener.onActivityDeleteButtonTapped(holder.getAdapterPosition(),view,invoice);


            }
        });

        final Button completeOrBillButton = holder.completeOrBillButton;
        // Handle complete button tap
        completeOrBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing every open swipe row before calling back leaves no row showing its
                // buttons when the activity acts on the tap.
                mItemManger.closeAllItems();
                onActivityActionListener.onCompleteButtonTapped(holder.getAdapterPosition(),view,invoice);


            }
        });

        // Lets the swipe library track the open or closed state of this row by position.
        mItemManger.bind(holder.itemView, position);
    }

    /**
     * index must be between 0 and the list size, or ArrayList.add throws IndexOutOfBoundsException
     * before any notification.
     */
    public void addItem(Invoice dataObj, int index) {
        mDataSet.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe;
    }
}
