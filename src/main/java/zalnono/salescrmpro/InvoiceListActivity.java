/*
 * Shows the stored invoices as a searchable list and lets the user delete an invoice, open one for
 * review, or start sending one. getFilteredInvoices opens the shared database adapter, copies each
 * cursor row into an Invoice, closes the adapter, and then either installs a new recycler adapter
 * or shows the not-found text. Buttons on each row call back into this activity. Delete goes
 * through a confirmation dialog fragment, which reaches this activity and its views through static
 * fields. Complete opens the review screen with the invoice id and a client id looked up by
 * customer name.
 */
package zalnono.salescrmpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.Invoice;
import zalnono.salescrmpro.adapters.InvoiceListRecyclerAdapter;

public class InvoiceListActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
		InvoiceListRecyclerAdapter.OnActivityActionListener
{
	/**
	 * Set in onCreate so the static dialog fragment can reach the database adapter and recycler
	 * adapter of the most recently created instance.
	 */
	private static InvoiceListActivity sInvoicesActivity;

	/**
	 * Static so the nested dialog fragment can switch visibility after the last row is deleted.
	 */
	private static RecyclerView mInvoiceRecyclerView;
	private static TextView mNotFoundTextView;
	private static TextView textViewSwipeNote;

	private CRMDatabaseAdapter mDbAdapter;
	private ArrayList<Invoice> mInvoiceList;
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;
    /**
     * Replaced by a new adapter on every filter pass that finds rows; the delete dialog removes
     * rows from whichever adapter is current.
     */
    InvoiceListRecyclerAdapter invoiceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be assigned before getFilteredInvoices runs, because that method passes it to the
		// recycler adapter as the action listener.
		sInvoicesActivity = this;
		mInvoiceList = new ArrayList<>();

		mDbAdapter = AppController.getInstance().getDbAdapter();
		mInvoiceRecyclerView = (RecyclerView) findViewById(R.id.invoice_RecyclerView);
		mNotFoundTextView = (TextView) findViewById(R.id.not_found);
		textViewSwipeNote = (TextView) findViewById(R.id.textViewSwipeNote);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mInvoiceRecyclerView.setLayoutManager(layoutManager);

		// Initial load with an empty filter string, which also sets the first visibility state.
		getFilteredInvoices("");
	}



	/**
	 * Rebuilds mInvoiceList from the database on every call and opens and closes the adapter each
	 * time, so each search keystroke costs one open, query and close.
	 */
	private void getFilteredInvoices(String filterString)
	{
		mInvoiceList.clear();

		mDbAdapter.open();
		Cursor c = mDbAdapter.getInvoicesBySearchCriteria(filterString);

		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					Invoice invoice = new Invoice();
					invoice.setInvoiceId(c.getInt(c.getColumnIndex("invoiceId")));
					invoice.setInvoiceNumber(c.getInt(c.getColumnIndex("invoiceNumber")));
					invoice.setInvoiceStatus(c.getInt(c.getColumnIndex("invoiceStatus")));
					invoice.setInvoiceDate(c.getLong(c.getColumnIndex("invoiceDate")));
					invoice.setInvoiceTotal(c.getString(c.getColumnIndex("invoiceTotal")));
					// The customer name is read from the "opportunityName" column of the search
					// result.
					invoice.setCustomerName(c.getString(c.getColumnIndex("opportunityName")));
					invoice.setCompanyName(c.getString(c.getColumnIndex("companyName")));
					mInvoiceList.add(invoice);
				} while (c.moveToNext());
			}

			// The cursor is closed before the adapter is closed below.
			if (!c.isClosed())
			{
				c.close();
			}
		}

		mDbAdapter.close();

		// The adapter receives the same list instance that the next call clears and refills, and a
		// new adapter is set each time.
		if (mInvoiceList.size() > 0)
		{
			mNotFoundTextView.setVisibility(View.GONE);
			textViewSwipeNote.setVisibility(View.VISIBLE);
			mInvoiceRecyclerView.setVisibility(View.VISIBLE);


            invoiceAdapter = new InvoiceListRecyclerAdapter(mInvoiceList, sInvoicesActivity);
			mInvoiceRecyclerView.setAdapter(invoiceAdapter);
		}
		else
		{
			// An empty result hides both the list and the swipe hint.
			mNotFoundTextView.setVisibility(View.VISIBLE);
			textViewSwipeNote.setVisibility(View.GONE);
			mInvoiceRecyclerView.setVisibility(View.GONE);
		}
	}



	/**
	 * Expects the arguments "invoiceId" (database id) and "index" (adapter position), which
	 * onActivityDeleteButtonTapped supplies.
	 */
	public static class DeleteActivityDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\n" + getResources().getString(R.string.Delete) + "?\n");
			builder.setPositiveButton(getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// delete invoice
					sInvoicesActivity.mDbAdapter.open();
                    // The database row is deleted first, then the row is removed from the adapter
                    // by position. For example, with one row left at index 0 the count drops to 0
                    // and the not-found text replaces the list.
                    sInvoicesActivity.mDbAdapter.deleteInvoice(getArguments().getInt("invoiceId"));
					sInvoicesActivity.mDbAdapter.close();
                    sInvoicesActivity.invoiceAdapter.deleteItem(getArguments().getInt("index"));
                    if (sInvoicesActivity.invoiceAdapter.getItemCount() == 0) {

                        mNotFoundTextView.setVisibility(View.VISIBLE);
                        mInvoiceRecyclerView.setVisibility(View.GONE);
                        textViewSwipeNote.setVisibility(View.GONE);
                    }
				}
			});

			// Declining only dismisses; nothing is changed.
			builder.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// cancel
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.invoice_list_menu, menu);


		// searching menu item
		mSearchMenuItem = menu.findItem(R.id.action_search);
		mSearchMenuItem.setVisible(true);
		// The search field is the menu item's action view; registering this activity as listener
		// makes each text change reload the list.
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
		mSearchView.setQueryHint(getString(R.string.label_search_invoice));
		mSearchView.setOnQueryTextListener(this);

		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
			case R.id.action_search:
				// With no invoices loaded, a toast explains that there is nothing to search; the
				// action still falls through to the super call.
				if (mInvoiceList.size() == 0) {
					Toast.makeText(this, R.string.label_no_invoice, Toast.LENGTH_SHORT).show();
				}
                break;
                case R.id.action_send_invoice:{
                    // Starts the fee and expense selection with request code 2. It is the last
                    // case, so control then reaches the super call.
                    Intent sendInvoiceIntent = new Intent(this, SelectFeesAndExpensesActivity.class);
                    startActivityForResult(sendInvoiceIntent, 2);
            }

		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Every change to the query text re-runs the database search with the new text.
		getFilteredInvoices(newText);
		return true;
	}



	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behaviour.
		return false;
	}

	@Override
	public void onActivityEditButtonTapped(int position, View itemView, Invoice invoice) {

	}

	@Override
	public void onActivityDeleteButtonTapped(int position, View itemView, Invoice invoice) {
		// Passes the invoice's database id and its adapter position to the dialog through its
		// arguments.
		DeleteActivityDialogFragment dialog = new InvoiceListActivity.DeleteActivityDialogFragment();
		Bundle extras = new Bundle();
		extras.putInt("invoiceId", invoice.getInvoiceId());
		extras.putInt("index",position);
		dialog.setArguments(extras);
		dialog.show(getSupportFragmentManager(), "delete");
	}

	@Override
	public void onCompleteButtonTapped(int position, View itemView, Invoice invoice) {
		// The client id is looked up by customer name while the adapter is open; the adapter is
		// closed only after the review activity has been started.
		mDbAdapter.open();
		String customerName = invoice.getCustomerName();
		int clientId = mDbAdapter.getClientId(customerName);
		Intent reviewInvoice = new Intent(this,InvoiceReviewActivty.class );
		reviewInvoice.putExtra("invoiceId", invoice.getInvoiceId());
		reviewInvoice.putExtra("clientIdfromList", clientId);
		startActivity(reviewInvoice);
		mDbAdapter.close();


	}

	@Override
	public void onBackPressed()
	{
		// Back first collapses an expanded search view; only when it is absent or already
		// collapsed does it leave the screen.
		if (mSearchView == null || mSearchView.isIconified()) {
			super.onBackPressed();
		}
		else {
			if (mSearchView != null) {
				mSearchMenuItem.setVisible(true);
				mSearchView.setIconified(true);
			}
		}
	}
}
