/*
 * Tests the trip and expense screens, the added-expense list, the opportunity's Expense tab and
 * the spreadsheet report, all under Robolectric. Helpers write trips, their lines and
 * opportunities straight through CRMDatabaseAdapter. The tests then drive the screens with the
 * Screens helpers: menu entries, row taps, popup entries, pickers and dialog buttons. Results are
 * checked in three ways: SQL on the database file, RecyclerView rows after a forced layout, and
 * the first sheet of the written .xls read back with jxl. setUp gives each test a fresh phone, so
 * the file provider and background tasks start clean.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.answer;
import static zalnono.salescrmpro.Screens.day;
import static zalnono.salescrmpro.Screens.fromMenu;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.popup;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.select;
import static zalnono.salescrmpro.Screens.start;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.ExpenseTypeModel;
import zalnono.salescrmpro.adapters.MyTripsRecyclerAdapter;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.Trip;

/**
 * Trips and expenses: add with rows and a photo, list, edit, filter, settle, e-mail report,
 * delete; the added-expense list; the opportunity's Expense tab
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Uses an English locale so month abbreviations such as "Jan" match the dates the screens show
     * on any machine.
     */
    private final SimpleDateFormat mDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

    @Before
    public void setUp() throws Exception
    {
        // Runs background tasks in place and empties the file provider's folder cache, so report
        // and photo files resolve for this test's phone.
        Screens.setUpPhone();
    }

    /** a trip or expense of the opportunity (0 = none) with one line per amount, Food then Travel */
    private long trip(String type, Calendar start, String details, long opportunityId, String... amounts)
    {
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mApp).open();
        Trip trip = new Trip();
        trip.typeFlag = type;
        trip.startDateMillis = start.getTimeInMillis();
        // A trip starts with end date 0, which the report shows as an empty end date and which
        // Settle later fills in. An expense ends on its start day.
        trip.endDateMillis = type.equals("TRIP") ? 0 : trip.startDateMillis;
        trip.tripDetails = details;
        trip.opportunityId = opportunityId;
        long tripId = db.addMyTrip(trip);
        // The first amount is written with expense type 2 and every later amount with type 1. The
        // edit test reads these back as Food and Travel. For example, amounts "400", "100" give
        // Food 400 and Travel 100.
        long typeId = 2;
        for (String amount : amounts) {
            // Each line also gets an attachment row with an empty path, so counts over
            // trip_attachments follow the number of lines.
            db.addMyTripAttachment(tripId, db.addMyTripDetails(tripId, typeId, trip.startDateMillis, amount, "Line " + amount), "");
            typeId = 1;
        }
        // Closes its own connection; Screens.query opens the file separately, read-only.
        db.close();
        return tripId;
    }

    private long opportunity(String name)
    {
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mApp).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "I";
        company.companyName = "Dana Fox";
        OpportunityDetails opportunity = new OpportunityDetails();
        // The company name is what the editor later shows in brackets after the opportunity name,
        // as in "Fox deal (Dana Fox)".
        opportunity.companyId = db.addCompany(company);
        opportunity.opportunityName = name;
        opportunity.stageId = 1;
        long id = db.addOpportunity(opportunity);
        db.close();
        return id;
    }

    /** lays the list out and returns its row views */
    private static View row(RecyclerView list, int position)
    {
        // RecyclerView creates row views only during layout. Measuring and laying out at a fixed
        // 1080x1920 makes findViewByPosition return the row for positions that fit in that area.
        Screens.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** the trip editor the screen started for a result */
    private static AddEditTripActivity editor(Activity starter)
    {
        // Reads the intent of startActivityForResult. The Expense-tab test reads
        // getNextStartedActivity instead, because that screen starts the editor that way.
        return start(shadowOf(starter).getNextStartedActivityForResult().intent, AddEditTripActivity.class);
    }

    /** taps "Attach Photo", then "Take Photo"; returns the camera's intent */
    private static Intent takePhoto(AddEditTripActivity editor)
    {
        editor.findViewById(R.id.add_attachment_button).performClick();
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screens.idle();
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** picks an expense type, types the amount and description and adds the row */
    private static void addRow(AddEditTripActivity editor, String type, String amount, String description)
    {
        Spinner types = editor.findViewById(R.id.type_spinner);
        // Only changes the spinner when it shows another type; this happens after the first row,
        // when the editor already holds that type.
        if (!Screens.selected(types).equals(type)) {
            select(types, type);
        }
        type((EditText) editor.findViewById(R.id.amount_edittext), amount);
        // A null description leaves the field's current text, such as the text the type filled in.
        if (description != null) {
            type((EditText) editor.findViewById(R.id.exp_desc_edittext), description);
        }
        editor.findViewById(R.id.add).performClick();
        Screens.idle();
    }

    @Test
    public void tripWithTwoRowsOfOneTypeAndAPhotoIsStoredAndListed() throws Exception
    {
        // a camera app on the phone, allowed to the app
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without an activity that resolves the capture intent, taking a photo would have no
        // camera to start.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(capture, camera);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // the public Pictures folder lies in external storage, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        MyTripsActivity trips = fromMenu(R.id.action_trips, MyTripsActivity.class);
        // The "no result" view shows while the database holds no trips.
        assertEquals(View.VISIBLE, trips.findViewById(R.id.no_result).getVisibility());
        trips.findViewById(R.id.fab).performClick();
        AddEditTripActivity editor = editor(trips);
        assertEquals("Add New Expense", editor.getTitle().toString());

        assertEquals(View.VISIBLE, editor.findViewById(R.id.trip_desc).getVisibility());
        editor.findViewById(R.id.start_date_button).performClick();
        pickDate(day(-2));
        type((EditText) editor.findViewById(R.id.trip_desc), "Client visit");
        select((Spinner) editor.findViewById(R.id.type_spinner), "Food");
        // Picking Food fills the description with "Meals" and the line date with the trip's start
        // date.
        assertEquals("Meals", text(editor.findViewById(R.id.expense_type_layout), R.id.exp_desc_edittext));
        assertEquals(mDate.format(day(-2).getTime()), text(editor, R.id.expense_date_button));
        type((EditText) editor.findViewById(R.id.amount_edittext), "1500");
        // The amount field regroups digits as typed, so 1500 reads "1,500".
        assertEquals("1,500", text(editor, R.id.amount_edittext));

        Intent shot = takePhoto(editor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The editor created the photo file before starting the camera; the test stands in for the
        // camera by writing a few bytes into that file.
        File photo = pictures.listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
        // RESULT_OK attaches the file, and its name shows under the row being entered.
        assertEquals(photo.getName(), text(editor, R.id.attached_file));
        editor.findViewById(R.id.add).performClick();
        Screens.idle();
        // a photo given up in the camera attaches nothing to the next row
        shadowOf(editor).receiveResult(takePhoto(editor), Activity.RESULT_CANCELED, null);
        addRow(editor, "Food", "300", "Snacks");
        ViewGroup rows = editor.findViewById(R.id.added_expense_container);
        assertEquals(2, rows.getChildCount());
        // The photo row is child 1, after the 300 row added later.
        assertEquals(photo.getName(), text(rows.getChildAt(1), R.id.added_attachment));

        editor.findViewById(R.id.save_button).performClick();
        Screens.idle();
        assertEquals("Expense added!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // each row keeps its own amount, description and photo; the start date is the day's midnight
        assertEquals("TRIP|Client visit|" + day(-2).getTimeInMillis() + "|0|0",
                query("SELECT typeFlag || '|' || tripDetails || '|' || startDate || '|' || endDate || '|' || isSettled FROM trips"));
        // Sorted by amount, highest first: 1500 with the photo path, then 300 with an empty path.
        // The inner join keeps the 300 line only because it too has an attachment row.
        assertEquals("Food|1500|Meals|" + photo.getAbsolutePath() + "|Food|300|Snacks|",
                query("SELECT e.expenseTypeName || '|' || d.amount || '|' || d.details || '|' || a.path FROM trip_details d "
                        + "JOIN expense_types e ON e.expenseTypeId = d.expenseTypeId "
                        + "JOIN trip_attachments a ON a.tripDetailId = d.tripDetailId ORDER BY CAST(d.amount AS INTEGER) DESC"));

        // Hands the trips screen the editor's result, which makes it reload its list.
        shadowOf(trips).receiveResult(new Intent(mApp, AddEditTripActivity.class), Activity.RESULT_OK, null);
        Screens.idle();
        RecyclerView list = trips.findViewById(R.id.trips_recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View tripRow = row(list, 0);
        // The total is 1500 + 300 = 1800, shown as "$1,800".
        assertEquals("$1,800", text(tripRow, R.id.total));
        assertEquals("Client visit", text(tripRow, R.id.desc));
        // The sum view reads settled total, then unsettled total; after settling, the edit test
        // shows "$400 | $70".
        assertEquals("$0 | $1,800", text(trips, R.id.sum_view));

        // the same trip in the added-expense list
        AddedExpenseListActivity added = fromMenu(R.id.action_added_expenses, AddedExpenseListActivity.class);
        View addedRow = row((RecyclerView) added.findViewById(R.id.expense_details_recyclerView), 0);
        assertEquals("Expense Date: " + mDate.format(day(-2).getTime()), text(addedRow, R.id.expense_date));
        assertEquals("1. Food - $ 300\nDescription: Snacks\n2. Food - $ 1,500\nDescription: Meals\n",
                text(addedRow, R.id.expense_types));
        assertEquals("Total: $ 1,800", text(addedRow, R.id.total));
    }

    @Test
    public void tripIsEditedFilteredReportedSettledAndDeleted() throws Exception
    {
        long tripId = trip("TRIP", day(-3), "Fair", 0, "400", "100");
        long expenseId = trip("EXPENSE", day(-10), "", 0, "70");
        MyTripsActivity trips = fromMenu(R.id.action_trips, MyTripsActivity.class);
        RecyclerView list = trips.findViewById(R.id.trips_recyclerView);
        // Both records show, the trip with its two lines and the expense with one.
        assertEquals(2, list.getAdapter().getItemCount());

        // edit: drop the Travel line and save
        row(list, 0).performClick();
        AddEditTripActivity editor = editor(trips);
        assertEquals("Edit Expense", editor.getTitle().toString());
        // When an existing record is edited, the save button sends the report by e-mail.
        assertEquals("Email Expenses", text(editor, R.id.save_button));
        ViewGroup rows = editor.findViewById(R.id.added_expense_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Travel", text(rows.getChildAt(0), R.id.expense_type));
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        Screens.idle();
        // The deletion is confirmed in a dialog. The next line taps Cancel, and the query below
        // shows the line is already gone from the database.
        answer(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.cancel_button).performClick();
        Screens.idle();
        assertTrue(editor.isFinishing());
        assertEquals("400", query("SELECT amount FROM trip_details WHERE tripId = ?", String.valueOf(tripId)));
        // One attachment row is left, the one of the remaining 400 line.
        assertEquals(1, Integer.parseInt(query("SELECT COUNT(*) FROM trip_attachments WHERE tripId = ?", String.valueOf(tripId))));
        shadowOf(trips).receiveResult(new Intent(mApp, AddEditTripActivity.class), Activity.RESULT_OK, null);
        Screens.idle();
        assertEquals("$400", text(row(list, 0), R.id.total));

        // filter: expenses only, then everything again
        trips.findViewById(R.id.filter_button).performClick();
        Screens.idle();
        // The filter is a DialogFragment found by its tag, and it is looked up again each time it
        // opens.
        DialogFragment filter = (DialogFragment) trips.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        CheckBox tripBox = filter.getDialog().findViewById(R.id.trip_checkbox);
        assertTrue(tripBox.isChecked());
        // Unchecking trips leaves only the expense, whose total is $70.
        tripBox.performClick();
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("$70", text(row(list, 0), R.id.total));
        trips.findViewById(R.id.filter_button).performClick();
        Screens.idle();
        filter = (DialogFragment) trips.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        filter.getDialog().findViewById(R.id.trip_checkbox).performClick();
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // e-mailed report of the trip, which has no end date
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Earlier starts, such as the editor, are cleared, so the next started activity is the
        // report's chooser.
        shadowOf(trips).clearNextStartedActivities();
        popup(row(list, 0).findViewById(R.id.total), "Send report");
        Intent chooser = shadowOf(trips).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Expenses (Sales CRM)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri report = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is written to the external cache folder under the last segment of the shared
        // uri.
        File file = new File(mApp.getExternalCacheDir(), report.getLastPathSegment());
        assertTrue(file.getName().endsWith(".xls"));
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals(mDate.format(day(-3).getTime()), sheet.getCell(1, 1).getContents());
        // The trip has no end date (0), so the report's end-date cell is empty; the settled column
        // reads "No".
        assertEquals("", sheet.getCell(2, 1).getContents());
        assertEquals("Fair", sheet.getCell(3, 1).getContents());
        assertEquals("No", sheet.getCell(4, 1).getContents());
        // Row 4 holds the one line left, Food 400, and row 5 holds the total label.
        assertEquals("Food", sheet.getCell(1, 4).getContents());
        assertEquals("400", sheet.getCell(3, 4).getContents());
        assertEquals("Total", sheet.getCell(2, 5).getContents());

        // settle the trip: its end date must not be before its start; the start day itself is accepted
        popup(row(list, 0).findViewById(R.id.total), "Settle");
        answer(DialogInterface.BUTTON_POSITIVE);
        // An end date one day before the start is refused with a toast, and the trip stays
        // unsettled.
        pickDate(day(-4));
        assertEquals("End date should be greater than or equals to start date!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", query("SELECT isSettled FROM trips WHERE tripId = ?", String.valueOf(tripId)));
        popup(row(list, 0).findViewById(R.id.total), "Settle");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The start day itself is accepted as end date; isSettled becomes 1 and endDate that
        // midnight.
        pickDate(day(-3));
        assertEquals("1|" + day(-3).getTimeInMillis(), query("SELECT isSettled || '|' || endDate FROM trips WHERE tripId = ?",
                String.valueOf(tripId)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.trip_settled_indicator).getVisibility());
        // The trip's 400 has moved to the settled side; the expense's 70 is still unsettled.
        assertEquals("$400 | $70", text(trips, R.id.sum_view));

        // delete the expense with its line
        popup(row(list, 1).findViewById(R.id.total), "Delete");
        assertEquals("Delete this record permanently?", answer(DialogInterface.BUTTON_POSITIVE).trim());
        assertEquals(1, list.getAdapter().getItemCount());
        // Both the expense and its line are gone, so each count is 0.
        assertEquals("0|0", query("SELECT (SELECT COUNT(*) FROM trips WHERE tripId = ?) || '|' || "
                + "(SELECT COUNT(*) FROM trip_details WHERE tripId = ?)", String.valueOf(expenseId), String.valueOf(expenseId)));
    }

    @Test
    public void opportunityExpenseTabAddsAndListsItsExpenses()
    {
        long opportunityId = opportunity("Fox deal");
        trip("EXPENSE", day(-1), "", opportunityId, "90");
        Intent intent = new Intent(mApp, VariousTaskActivity.class);
        intent.putExtra("opportunityID", opportunityId);
        // Starts the activity screen for one opportunity, so it shows the Expense tab listing only
        // that opportunity's records.
        intent.putExtra("started_by_opportunity", true);
        ActivityController<VariousTaskActivity> controller = Robolectric.buildActivity(VariousTaskActivity.class, intent).setup();
        Screens.idle();
        VariousTaskActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.trips_recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        // a report e-mailed from an editor opened here leaves no editor that closes by itself
        row(list, 0).performClick();
        AddEditTripActivity editor = start(shadowOf(screen).getNextStartedActivity(), AddEditTripActivity.class);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The existing record opens as an edit, so save sends the report through a chooser, and
        // the editor stays open.
        editor.findViewById(R.id.save_button).performClick();
        Screens.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).getNextStartedActivity().getAction());

        screen.findViewById(R.id.fab).performClick();
        // A new record from the tab's button comes with the opportunity filled in as "name
        // (company)" and locked.
        editor = start(shadowOf(screen).getNextStartedActivity(), AddEditTripActivity.class);
        assertFalse(editor.isFinishing());
        assertEquals("Fox deal (Dana Fox)", text(editor, R.id.opportunity_autocomplete));
        assertFalse(editor.findViewById(R.id.opportunity_autocomplete).isEnabled());
        editor.findViewById(R.id.radio_expense).performClick();
        editor.findViewById(R.id.start_date_button).performClick();
        pickDate(day(0));
        // The Hotel line is added with no description typed.
        addRow(editor, "Hotel", "2500", null);
        editor.findViewById(R.id.save_button).performClick();
        Screens.idle();
        assertTrue(editor.isFinishing());
        // The newest trip row is an expense linked to the tab's opportunity.
        assertEquals("EXPENSE|" + opportunityId, query("SELECT typeFlag || '|' || opportunityId FROM trips ORDER BY tripId DESC LIMIT 1"));

        // back on the activity screen, the Expense tab reloads
        controller.pause().resume();
        Screens.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // The new 2500 expense sorts first and shows its opportunity's name.
        assertEquals("$2,500", text(row(list, 0), R.id.total));
        assertEquals("Fox deal", text(row(list, 0), R.id.opportunity_name));
    }

    @Test
    public void reportOfTwoTripsKeepsEachTripWithItsOwnExpenses() throws Exception
    {
        ArrayList<Trip> report = new ArrayList<>();
        for (String amount : new String[]{"400", "70"}) {
            Trip trip = new Trip();
            // Serial numbers 1 and 2 follow the order of the list.
            trip.serialNo = report.size() + 1;
            trip.tripDetails = "Trip " + amount;
            trip.tripTotal = amount;
            ExpenseTypeModel expense = new ExpenseTypeModel();
            expense.name = "Food";
            expense.stringAmount = amount;
            trip.setExpenseTypeList(new ArrayList<>(Collections.singletonList(expense)));
            report.add(trip);
        }
        // Writes the report straight from the list of trips, with no screen or database involved.
        Sheet sheet = Workbook.getWorkbook(new File(CRMUtility.createExcelSheetReport(mApp, report))).getSheet(0);
        StringBuilder column = new StringBuilder();
        for (int r = 1; r < sheet.getRows(); r++) {
            column.append(sheet.getCell(3, r).getContents()).append('|');
        }
        // Column 3 holds, for each trip in turn: details, a blank, the "Amount" header, its line,
        // its total, then a blank row before the next trip. For example, "Trip 70" is followed
        // only by 70 and never by the first trip's 400.
        assertEquals("Trip 400||Amount|400|400||Trip 70||Amount|70|70|", column.toString());
    }

    @Test
    public void rowShiftedUpByARemovalOpensItsOwnTrip()
    {
        trip("EXPENSE", day(-1), "", 0, "70");
        // The list shows the newer 70 expense first and the 90 one second.
        trip("EXPENSE", day(-2), "", 0, "90");
        MyTripsActivity trips = fromMenu(R.id.action_trips, MyTripsActivity.class);
        RecyclerView list = trips.findViewById(R.id.trips_recyclerView);
        String removed = text(row(list, 0), R.id.total);
        ((MyTripsRecyclerAdapter) list.getAdapter()).deleteItem(0);
        popup(row(list, 0).findViewById(R.id.total), "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Delete on the shifted row must remove the 90 record it now shows. This leaves 70 in the
        // database, which matches the removed row's "$70".
        assertEquals(removed, "$" + query("SELECT amount FROM trip_details"));
    }
}
