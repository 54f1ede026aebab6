/*
 * Drives the invoice screens end to end under Robolectric: invoice settings, picking a won
 * opportunity's fees and expenses, reviewing and saving an invoice, writing and emailing its PDF,
 * and searching, deleting and reopening saved invoices. Static helpers either write rows straight
 * through CRMDatabaseAdapter or act as a user would: choosing options menu items, clicking views,
 * picking spinner positions and swiping rows. Each screen is reached by building the activity from
 * the intent its predecessor started, so a test runs through the app's real navigation. Tests that
 * create a new invoice save the settings first, because the firm name, invoice series, discount,
 * tax and terms saved there are what the review screen and the PDF show.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.day;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Invoice;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.Trip;

/**
 * Each test stores its own rows and settings through the helpers below, so expected numbers such
 * as invoice 42 or a total of 216.00 follow only from what that test wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest
{
    /**
     * Acme Ltd with a won opportunity "Acme deal" (two logged fees, Meeting 150 and Call 20, and a
     * settled trip with a Travel expense of 50) and an open one, "Acme lead", with a fee of its own
     */
    private static void storeWonOpportunityWithFeesAndExpense()
    {
        // The adapter is opened for this setup only and closed at the end, so the screens opened
        // afterwards read the rows through their own connections.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = "Acme Ltd";
        long companyId = db.addCompany(company);
        // The two opportunities differ by stage id (5 here, 1 for "Acme lead"), and the picker
        // offers only this one, so the "999" fee stored on the lead must never show up in the fee
        // list.
        long won = storeOpportunity(db, companyId, "Acme deal", 5);
        // Activity type 3 is shown as Meeting and type 4 as Call; the two fees are dated two days
        // ago and yesterday, which the date range test uses to drop only the Call fee.
        storeFee(db, won, 3, "150", -2);
        storeFee(db, won, 4, "20", -1);
        storeFee(db, storeOpportunity(db, companyId, "Acme lead", 1), 3, "999", -1);
        Trip trip = new Trip();
        trip.opportunityId = won;
        // The trip starts three days ago, earlier than both fees, so narrowing the to date to two
        // days ago still keeps this expense.
        trip.startDateMillis = day(-3).getTimeInMillis();
        trip.tripId = db.addMyTrip(trip);
        // Detail type 1 is what the picker lists as the Travel expense, with 50 as its amount.
        db.addMyTripDetails(trip.tripId, 1, trip.startDateMillis, "50", "Train");
        trip.tripSettled = 1;
        // The trip is settled before the picker is opened, and its expense is listed with the fees
        // in every test that uses these rows.
        db.settleMyTrip(trip);
        db.close();
    }

    /**
     * Stores an opportunity of the company with the given name and stage and returns the row id
     * that the fees and the trip refer to.
     */
    private static long storeOpportunity(CRMDatabaseAdapter db, long companyId, String name, long stageId)
    {
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = companyId;
        opportunity.opportunityName = name;
        opportunity.stageId = stageId;
        return db.addOpportunity(opportunity);
    }

    /**
     * Stores one fee, logged daysFromToday from today (negative means in the past), with its
     * amount kept as text in EOV and flagged "C".
     */
    private static void storeFee(CRMDatabaseAdapter db, long opportunityId, long typeId, String eov, int daysFromToday)
    {
        ActivityModel activity = new ActivityModel();
        activity.opportunityId = opportunityId;
        activity.activityTypeId = typeId;
        activity.EOV = eov;
        activity.currentActivityDate = day(daysFromToday).getTimeInMillis();
        activity.activityFlag = "C";
        db.addActivity(activity);
    }

    /** stores an invoice of the customer with one fee item, as the review screen saves it */
    private static int storeInvoice(int number, String customer, String company, int status, int discountType, String discount)
    {
        // Subtotal 2000.00 and total 2210.00 are fixed whatever discount is passed; with 18
        // percent VAT on 2000 (360) and a flat discount of 150 they match, since 2000 - 150 + 360
        // = 2210.
        Invoice invoice = new Invoice();
        invoice.setInvoiceNumber(number);
        invoice.setCustomerName(customer);
        invoice.setCompanyName(company);
        invoice.setBusinessName("Lee & Co");
        invoice.setInvoiceDate(day(0).getTimeInMillis());
        invoice.setInvoiceStatus(status);
        invoice.setDiscountType(discountType);
        invoice.setDiscountAmount(discount);
        invoice.setTaxType("VAT");
        invoice.setTaxPercent("18");
        invoice.setSubTotal("2000.00");
        invoice.setInvoiceTotal("2210.00");
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        // The row id comes back as a long and is narrowed to int, the type addInvoiceItem takes
        // and the delete test uses in its query.
        int id = (int) db.addInvoice(invoice);
        // The item is stored with flag 1, the value the save test expects on fee items (expense
        // items get 2).
        db.addInvoiceItem("Meeting", "2000", id, 1);
        db.close();
        return id;
    }

    /** builds the screen the activity started last */
    private static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // Takes the next intent the activity recorded with startActivity, fails if it targets
        // another class, and builds that screen from it, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** the screen's options menu item, chosen as the user does after checking its title */
    private static MenuItem chooseMenuItem(Activity activity, int id, String title)
    {
        // A bare MenuBuilder receives the inflated options menu, so the item's title can be
        // checked before it is selected.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertEquals(title, item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        // Queued main looper work runs here, so any screen the item starts or any toast it shows
        // can be asserted right away.
        idle();
        return item;
    }

    /**
     * Clicks the view with the given id and then lets the main looper run what the click queued.
     */
    private static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the invoice list the way a user does, from the main screen's Invoices menu item.
     */
    private static InvoiceListActivity openInvoiceList()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseMenuItem(main, R.id.action_invoices, "Invoices");
        return next(main, InvoiceListActivity.class);
    }

    /**
     * Returns the row view at the position, or null when the layout manager hasn't laid that
     * position out.
     */
    private static View row(Activity activity, int listId, int position)
    {
        RecyclerView list = activity.findViewById(listId);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** drags the row's surface to the left by most of its width and lets it go */
    private static void swipeLeft(View row)
    {
        // All events share one down time and their event times step forward, so the sequence reads
        // as a single continuous drag.
        long time = SystemClock.uptimeMillis();
        // For a row 1000 pixels wide the drag starts at x 990 and ends at x 10, along the row's
        // vertical middle.
        float y = row.getHeight() / 2f, from = row.getWidth() - 10, to = 10;
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves cover the distance in equal steps: with a width of 1000, x goes 794, 598,
        // 402, 206, 10, every 10 ms.
        for (int step = 1; step <= 5; step++)
            row.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, to, y, 0));
        // The paused main looper's clock moves on 500 ms, letting the row's settle animation
        // finish before the delete or bill button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** picks company and opportunity as the user does in the spinners */
    private static void pick(SelectFeesAndExpensesActivity picker, int spinnerId, int position)
    {
        ((Spinner) picker.findViewById(spinnerId)).setSelection(position);
        // Idling lets the selection listener run, so choosing the company fills the opportunity
        // spinner and choosing the opportunity fills both lists.
        idle();
    }

    /** from the invoice list: new invoice, Acme deal, Meeting 150 and the Travel expense checked, Next */
    private static InvoiceReviewActivty reviewNewInvoice(InvoiceListActivity list)
    {
        // "New invoice" starts the picker for a result, so its intent is taken from the for-result
        // queue and not through next.
        chooseMenuItem(list, R.id.action_send_invoice, "New invoice");
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        SelectFeesAndExpensesActivity picker = Robolectric.buildActivity(SelectFeesAndExpensesActivity.class, intent).setup().get();
        // Position 0 of each spinner is not an entry; position 1 is Acme Ltd and then Acme deal,
        // as the won opportunity is the only one listed.
        pick(picker, R.id.spinnerCompany, 1);
        pick(picker, R.id.spinnerOpportunityName, 1);
        ((CheckBox) row(picker, R.id.recyclerView_invoice_fees, 0).findViewById(R.id.radiobuttonSelection)).performClick();
        ((CheckBox) row(picker, R.id.recyclerView_invoice_expenses, 0).findViewById(R.id.radiobuttonSelection)).performClick();
        // Next validates the choices and starts the review screen with the checked Meeting 150 fee
        // and Travel 50 expense.
        click(picker, R.id.button_next);
        return next(picker, InvoiceReviewActivty.class);
    }

    /** the invoice settings screen from the main menu, filled in and saved */
    private static InvoiceSettingActivity saveInvoiceSettings(String firmName)
    {
        // A new main screen is built on every call, so calling this twice, as the settings test
        // does, saves from two separate settings screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseMenuItem(main, R.id.action_invoice_settings, "Invoice settings");
        InvoiceSettingActivity settings = next(main, InvoiceSettingActivity.class);
        // The typed firm name decides the outcome: a blank one is refused with a toast and the
        // screen stays open.
        type(settings.findViewById(R.id.editText_Enter_Firm_name), firmName);
        // With series 41 the first invoice created afterwards is numbered 42.
        type(settings.findViewById(R.id.editText_Invoice_series), "41");
        type(settings.findViewById(R.id.editText_Discount), "10");
        type(settings.findViewById(R.id.editText_VAT), "VAT");
        type(settings.findViewById(R.id.editText_VAT_Value), "18");
        type(settings.findViewById(R.id.editText_Enter_Term_Conditions), "Payable within 30 days");
        // Saving is an options menu action and not a button, so it goes through chooseMenuItem
        // like the other menu entries.
        chooseMenuItem(settings, R.id.action_add_invoice, "Save");
        return settings;
    }

    @Test
    public void invoiceSettingsAreSavedAndShownAgain()
    {
        // A name made of a single space counts as empty, so the save is refused.
        InvoiceSettingActivity settings = saveInvoiceSettings(" ");
        assertEquals("Enter the firm name", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        settings = saveInvoiceSettings("Lee & Co");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        // A fresh main screen opens the settings again, to show that the saved values are read
        // back from storage rather than from the screen that saved them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseMenuItem(main, R.id.action_invoice_settings, "Invoice settings");
        InvoiceSettingActivity again = next(main, InvoiceSettingActivity.class);
        assertEquals("Lee & Co", text(again, R.id.editText_Enter_Firm_name));
        assertEquals("41", text(again, R.id.editText_Invoice_series));
        assertEquals("10", text(again, R.id.editText_Discount));
        assertEquals("VAT", text(again, R.id.editText_VAT));
        assertEquals("18", text(again, R.id.editText_VAT_Value));
        assertEquals("Payable within 30 days", text(again, R.id.editText_Enter_Term_Conditions));
        // discount and tax are percentages: more than 100 becomes 100
        type(again.findViewById(R.id.editText_Discount), "150");
        type(again.findViewById(R.id.editText_VAT_Value), "101");
        assertEquals("100", text(again, R.id.editText_Discount));
        assertEquals("100", text(again, R.id.editText_VAT_Value));
    }

    @Test
    public void feesAndExpensesOfAWonOpportunityAreReviewedAndSavedAsPending()
    {
        saveInvoiceSettings("Lee & Co");
        storeWonOpportunityWithFeesAndExpense();
        InvoiceListActivity list = openInvoiceList();
        // With no invoices stored yet, the list shows its not found view.
        assertTrue(list.findViewById(R.id.not_found).isShown());

        chooseMenuItem(list, R.id.action_send_invoice, "New invoice");
        SelectFeesAndExpensesActivity picker = Robolectric.buildActivity(SelectFeesAndExpensesActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        pick(picker, R.id.spinnerCompany, 1);
        Spinner opportunities = picker.findViewById(R.id.spinnerOpportunityName);
        // Two entries: the placeholder at position 0 and Acme deal; Acme lead is left out.
        assertEquals(2, opportunities.getCount());
        assertEquals("Acme deal", opportunities.getItemAtPosition(1));
        pick(picker, R.id.spinnerOpportunityName, 1);
        View fee = row(picker, R.id.recyclerView_invoice_fees, 0);
        assertEquals("Meeting", text(fee, R.id.textViewStage));
        assertEquals("$ 150.00", text(fee, R.id.total_amount));
        assertEquals("Call", text(row(picker, R.id.recyclerView_invoice_fees, 1), R.id.textViewStage));
        View expense = row(picker, R.id.recyclerView_invoice_expenses, 0);
        assertEquals("Travel", text(expense, R.id.textViewStage));
        assertEquals("$ 50.00", text(expense, R.id.total_amount));

        // A second picker is opened from the same list to create the invoice; the first one above
        // was only for checking its contents.
        InvoiceReviewActivty review = reviewNewInvoice(list);
        assertEquals("Lee & Co", text(review, R.id.view_business_name));
        // Series 41 from the settings gives invoice number 42.
        assertEquals("Invoice# 42", text(review, R.id.invoice_number));
        assertEquals("Acme deal", text(review, R.id.customer_name));
        assertEquals("150.00", text(review, R.id.amount_professional));
        assertEquals("50.00", text(review, R.id.amount_outpocket));
        // The subtotal is fees plus expenses: 150 + 50 = 200.
        assertEquals("Subtotal : $ 200.00", text(review, R.id.sub_total));
        // The 10 percent discount from the settings applies to the subtotal: 10% of 200 = 20.
        assertEquals("$ 20.00", text(review, R.id.discount_amount));
        assertEquals("VAT", text(review, R.id.view_tax_type));
        // Tax is 18 percent of the subtotal before the discount, 18% of 200 = 36, not 18% of 180.
        assertEquals("$ 36.00", text(review, R.id.tax_amount));
        // The total is subtotal minus discount plus tax: 200 - 20 + 36 = 216.
        assertEquals("Invoice total : $ 216.00", text(review, R.id.invoice_total));
        assertEquals("Two Hundred Sixteen Only", text(review, R.id.invoice_total_in_words));

        // A blank customer name must block saving; the empty query result proves no invoice row
        // was written.
        type(review.findViewById(R.id.customer_name), " ");
        click(review, R.id.save_button);
        assertEquals("Enter the customer name", ShadowToast.getTextOfLatestToast());
        assertEquals("", query("SELECT invoiceId FROM invoices"));

        type(review.findViewById(R.id.customer_name), "Acme deal");
        click(review, R.id.save_button);
        assertEquals("Invoice saved", ShadowToast.getTextOfLatestToast());
        // The expected string lists the selected columns of the one invoice row in order; status 1
        // is the one the list shows as PENDING.
        assertEquals("42|Acme deal|Acme Ltd|1|216.00",
                query("SELECT invoiceNumber, customerName, companyName, invoiceStatus, invoiceTotal FROM invoices"));
        // The fee item is stored with flag 1 and the expense item with flag 2, each with its own
        // amount.
        assertEquals("Meeting|150|1|Travel|50|2", query("SELECT itemName, amount, idFlag FROM invoice_items"));
        // The number used is kept in the default preferences under "invoiceNo", so it is the base
        // for the next invoice number.
        assertEquals(42, PreferenceManager.getDefaultSharedPreferences(review).getInt("invoiceNo", 0));

        // Saving goes back to the invoice list, which now shows the new pending invoice in its
        // first row.
        InvoiceListActivity shown = next(review, InvoiceListActivity.class);
        View invoice = row(shown, R.id.invoice_RecyclerView, 0);
        assertEquals("Invoice# 42", text(invoice, R.id.textView_invoice_no));
        assertEquals("PENDING", text(invoice, R.id.textView_invoice_status));
        assertEquals("$ 216.00", text(invoice, R.id.textView_invoice_total));
        assertEquals("Acme deal", text(invoice, R.id.textView_client_name));
        assertEquals("Acme Ltd", text(invoice, R.id.textView_matter_name));
    }

    @Test
    public void saveAndEmailWritesThePdfOffersItToMailAppsAndMarksTheInvoiceSent() throws Exception
    {
        saveInvoiceSettings("Lee & Co");
        storeWonOpportunityWithFeesAndExpense();
        InvoiceReviewActivty review = reviewNewInvoice(openInvoiceList());
        // Granting the storage permission up front lets the PDF be written without a permission
        // prompt stopping the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device turns while the PDF is written: the task reports to no destroyed screen
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are collected rather than run, so the PDF task can be started only
        // after the screen that launched it is gone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        click(review, R.id.send_data_button);
        review.recreate();
        idle();
        assertTrue(review.isDestroyed());
        // Running the held task after the destroy must not fail; the later checks for exactly one
        // invoice row and one PDF also show this attempt leaves neither behind.
        tasks.get(0).run();
        idle();

        review = reviewNewInvoice(openInvoiceList());
        // From here background tasks run at once on the calling thread, so the click below
        // finishes writing the PDF before returning.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(review, R.id.send_data_button);

        // Status 2 is what the list later shows as SENT, so save and email stores the invoice
        // already marked sent.
        assertEquals("42|2|216.00", query("SELECT invoiceNumber, invoiceStatus, invoiceTotal FROM invoices"));
        // The chooser is started for a result; that result, received later, decides whether the
        // review screen closes.
        Intent chooser = shadowOf(review).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message/rfc822 type narrows the chooser to apps that handle mail.
        assertEquals("message/rfc822", send.getType());
        assertEquals("Invoice# 42 - Lee & Co", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is attached through a content URI with the app's provider authority, not as a
        // raw file path.
        assertEquals("zalnono.salescrmpro.provider", pdf.getAuthority());

        File[] files = new File(Environment.getExternalStorageDirectory(), "SALES_CRM_BILLING").listFiles();
        assertEquals(1, files.length);
        // The attachment's last path segment equals the file name, tying the emailed URI to the
        // single file in SALES_CRM_BILLING.
        assertEquals(pdf.getLastPathSegment(), files[0].getName());
        // The file name starts with the invoice number, an underscore and 14 digits, and ends in
        // .pdf.
        assertTrue(files[0].getName().matches("42_\\d{14}\\.pdf"));
        byte[] header = new byte[5];
        try (FileInputStream in = new FileInputStream(files[0]))
        {
            assertEquals(5, in.read(header));
        }
        // Every PDF file starts with the bytes "%PDF-", so this checks that a real PDF was written
        // and not an empty or text file.
        assertEquals("%PDF-", new String(header, "US-ASCII"));
        PdfReader reader = new PdfReader(files[0].getPath());
        assertEquals(1, reader.getNumberOfPages());
        String page = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        // Firm, customer, both items, total, total in words and the terms from the settings must
        // all appear in the text extracted from the single page.
        for (String shown : new String[]{"Lee & Co", "Acme deal", "Meeting", "Travel", "216.00", "Two Hundred Sixteen Only",
                "Payable within 30 days"})
            assertTrue(shown + " in " + page, page.contains(shown));

        // A RESULT_OK from the chooser makes the review screen finish and reopen the invoice list.
        shadowOf(review).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(review.isFinishing());
        InvoiceListActivity list = next(review, InvoiceListActivity.class);
        View invoice = row(list, R.id.invoice_RecyclerView, 0);
        assertEquals("SENT", text(invoice, R.id.textView_invoice_status));
        // For a sent invoice the row's action button reads Email, not the label a pending one has.
        assertEquals("Email", text(invoice, R.id.invoice_complete_or_bill_button));
    }

    @Test
    public void invoiceStoredWithACommaDecimalMarkReopensWithItsTaxAndTotal()
    {
        Locale locale = Locale.getDefault();
        // The default locale is switched to German so amounts are formatted with a comma, and it
        // is restored in finally so later tests keep the original locale.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            saveInvoiceSettings("Lee & Co");
            storeWonOpportunityWithFeesAndExpense();
            click(reviewNewInvoice(openInvoiceList()), R.id.save_button);
            // The subtotal is stored as formatted text, so under this locale the row holds
            // "200,00" and not "200.00".
            assertEquals("200,00", query("SELECT subTotal FROM invoices"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceReviewActivty.class)
                    .putExtra("invoiceId", Integer.parseInt(query("SELECT invoiceId FROM invoices")));
            InvoiceReviewActivty review = Robolectric.buildActivity(InvoiceReviewActivty.class, intent).setup().get();
            // 18% of the stored 200,00 is 36,00, shown with the same comma mark, so the stored
            // text is read back as the number 200.
            assertEquals("$ 36,00", text(review, R.id.tax_amount));
            assertEquals("Invoice total : $ 216,00", text(review, R.id.invoice_total));
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void invoiceListSearchesByCustomerAndDeletesASwipedRow()
    {
        storeInvoice(7, "Acme deal", "Acme Ltd", 1, 1, "0");
        // The two invoices differ in number, customer and company, so a search for one matches
        // only that one.
        int boltId = storeInvoice(8, "Bolt deal", "Bolt Inc", 1, 1, "0");
        InvoiceListActivity list = openInvoiceList();
        RecyclerView invoices = list.findViewById(R.id.invoice_RecyclerView);
        assertEquals(2, invoices.getAdapter().getItemCount());

        // The search item's title tells which fields the search covers: number, customer or
        // company.
        MenuItem search = chooseMenuItem(list, R.id.action_search, "Search by number, customer or company");
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setIconified(false);
        EditText query = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Lowercase "bolt" still finds "Bolt deal", so matching ignores case.
        query.setText("bolt");
        idle();
        assertEquals(1, invoices.getAdapter().getItemCount());
        assertEquals("Bolt deal", text(row(list, R.id.invoice_RecyclerView, 0), R.id.textView_client_name));
        query.setText("nobody");
        // With nothing matching, the not found view replaces the list, as with an empty invoice
        // table.
        assertTrue(list.findViewById(R.id.not_found).isShown());
        assertFalse(invoices.isShown());
        // Clearing the query brings back both invoices before the swipe.
        query.setText("");
        idle();

        // Row 0 is Bolt's invoice, number 8, as the checks after the deletion show.
        View first = row(list, R.id.invoice_RecyclerView, 0);
        View delete = first.findViewById(R.id.invoice_delete_button);
        // The delete button stays hidden until the row is swiped.
        assertFalse(delete.isShown());
        swipeLeft(first);
        assertTrue(delete.isShown());
        delete.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The deletion happens only after the dialog's positive button is pressed.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("7", query("SELECT invoiceNumber FROM invoices"));
        // Deleting an invoice also removes its items, so no item rows remain for Bolt's id.
        assertEquals("", query("SELECT itemName FROM invoice_items WHERE invoiceId = " + boltId));
        // The adapter drops the row in place; the list shows Acme's invoice without being
        // reopened.
        assertEquals(1, invoices.getAdapter().getItemCount());
        assertEquals("Acme deal", text(row(list, R.id.invoice_RecyclerView, 0), R.id.textView_client_name));
    }

    @Test
    public void reopenedSentInvoiceKeepsItsFlatDiscountAndStaysSent()
    {
        // Status 2 makes it a sent invoice, and discount type 2 stores 150 as a flat amount, not a
        // percentage.
        storeInvoice(9, "Acme deal", "Acme Ltd", 2, 2, "150");
        InvoiceListActivity list = openInvoiceList();
        View invoice = row(list, R.id.invoice_RecyclerView, 0);
        swipeLeft(invoice);
        // Swiping reveals the same bill or email button the sent invoice row carries; clicking it
        // opens the invoice in the review screen.
        invoice.findViewById(R.id.invoice_complete_or_bill_button).performClick();
        idle();
        InvoiceReviewActivty review = next(list, InvoiceReviewActivty.class);

        assertEquals("Sent invoice", review.getTitle().toString());
        assertEquals("Invoice# 9", text(review, R.id.invoice_number));
        // Discount type 2 restores the flat amount radio button as checked, so 150 is read as
        // money and not as a percent.
        assertEquals(R.id.amount, ((RadioGroup) review.findViewById(R.id.view_discount_group)).getCheckedRadioButtonId());
        assertEquals("150", text(review, R.id.view_discount_percent));
        // Tax is 18% of the 2000 subtotal: 360.
        assertEquals("$ 360.00", text(review, R.id.tax_amount));
        // 2000 - 150 + 360 = 2210; the reopened invoice's total label has a line break after the
        // colon.
        assertEquals("Invoice total : \n$ 2210.00", text(review, R.id.invoice_total));
        assertEquals("Two Thousand Two Hundred Ten Only", text(review, R.id.invoice_total_in_words));

        click(review, R.id.save_button);
        // Saving a reopened sent invoice keeps status 2 and its flat discount; it is not reset to
        // pending.
        assertEquals("2|2|150|2210.00", query("SELECT invoiceStatus, discountType, discount, invoiceTotal FROM invoices"));
    }

    @Test
    public void totalsFollowTheDiscountTypeAndNeverGoBelowZero()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceReviewActivty.class)
                .putExtra("totalAmountfees", 150.0).putExtra("totalExpenseAmount", 50.0);
        InvoiceReviewActivty review = Robolectric.buildActivity(InvoiceReviewActivty.class, intent).setup().get();
        type(review.findViewById(R.id.view_tax_percentage), "18");
        type(review.findViewById(R.id.view_discount_percent), "150");
        // a percentage discount stops at 100: all of the subtotal, leaving the tax
        assertEquals("100", text(review, R.id.view_discount_percent));
        // A 100 percent discount is the whole subtotal, 200, so the total is the 36 of tax alone.
        assertEquals("$ 200.00", text(review, R.id.discount_amount));
        assertEquals("Invoice total : $ 36.00", text(review, R.id.invoice_total));
        assertEquals("Thirty Six Only", text(review, R.id.invoice_total_in_words));

        // Choosing the amount option switches the discount to a flat sum; 150 typed now is no
        // longer clamped.
        click(review, R.id.amount);
        type(review.findViewById(R.id.view_discount_percent), "150");
        // With a flat discount the separate discount amount line is hidden.
        assertFalse(review.findViewById(R.id.discount_amount).isShown());
        // 200 - 150 + 36 (18% of 200) = 86.
        assertEquals("Invoice total : $ 86.00", text(review, R.id.invoice_total));
        type(review.findViewById(R.id.view_tax_percentage), "50");
        // Tax at 50 percent is 100, so 200 - 150 + 100 = 150.
        assertEquals("Invoice total : $ 150.00", text(review, R.id.invoice_total));
        type(review.findViewById(R.id.view_discount_percent), "500");
        // 200 - 500 + 100 would be -200; the total is shown as 0.00 rather than negative.
        assertEquals("Invoice total : $ 0.00", text(review, R.id.invoice_total));
        // A zero total has no amount in words, so that line is hidden.
        assertFalse(review.findViewById(R.id.invoice_total_in_words).isShown());
        type(review.findViewById(R.id.view_tax_percentage), "5000");
        // The tax percentage is clamped to 100 even when the discount is a flat amount.
        assertEquals("100", text(review, R.id.view_tax_percentage));
        // At 100 percent tax, 200 - 500 + 200 = -100, still shown as 0.00.
        assertEquals("Invoice total : $ 0.00", text(review, R.id.invoice_total));
    }

    @Test
    public void pickerAsksForAChoiceAndAValidDateRange()
    {
        storeWonOpportunityWithFeesAndExpense();
        InvoiceListActivity list = openInvoiceList();
        chooseMenuItem(list, R.id.action_send_invoice, "New invoice");
        SelectFeesAndExpensesActivity picker = Robolectric.buildActivity(SelectFeesAndExpensesActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // Checks run in order: company first, then opportunity, then at least one checked fee or
        // expense; each click reports only the first missing choice.
        click(picker, R.id.button_next);
        assertEquals("Select a company", ShadowToast.getTextOfLatestToast());
        pick(picker, R.id.spinnerCompany, 1);
        click(picker, R.id.button_next);
        assertEquals("Select an opportunity", ShadowToast.getTextOfLatestToast());
        pick(picker, R.id.spinnerOpportunityName, 1);
        click(picker, R.id.button_next);
        // Choosing company and opportunity is not enough: Next refuses until a fee or expense is
        // checked.
        assertEquals("Select at least one fee or expense", ShadowToast.getTextOfLatestToast());

        // from today on: a from date not before the to date is refused
        String from = text(picker, R.id.button_start_date);
        // The start date button opens a date picker; pickDate chooses the given day in it.
        click(picker, R.id.button_start_date);
        pickDate(day(0));
        assertEquals("The from date must be before the to date", ShadowToast.getTextOfLatestToast());
        // The refused date is not applied: the button still shows the from date it had before.
        assertEquals(from, text(picker, R.id.button_start_date));

        // to two days ago: the Call fee logged yesterday leaves the list
        click(picker, R.id.button_next_date);
        // The to date of two days ago still includes the Meeting fee logged that day, while the
        // Call fee of yesterday falls outside.
        pickDate(day(-2));
        RecyclerView fees = picker.findViewById(R.id.recyclerView_invoice_fees);
        // Only the Meeting fee is left in the fee list.
        assertEquals(1, fees.getAdapter().getItemCount());
        // The Travel expense, dated three days ago, stays inside the range and keeps its row.
        assertNotNull(row(picker, R.id.recyclerView_invoice_expenses, 0));
    }
}
