/*
 * Robolectric tests of MainActivity's activity list, its filter dialog, the e-mailed spreadsheet
 * report and the trial gate in front of the filter and report pickers. storeActivities seeds the
 * database directly and then logs one more activity through the new-activity screen, so three
 * tests start from the same three list rows: a planned Meeting, a completed Call and a missed
 * Visit. setUp moves the JVM default time zone so local time is mid-afternoon, and tearDown puts
 * the saved zone back. The rows, openFilter and set helpers read the list adapter and drive the
 * filter dialog, and every UI step is followed by idle so posted work runs before an assertion.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.day;
import static zalnono.salescrmpro.Screens.fromMenu;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.opportunity;
import static zalnono.salescrmpro.Screens.pick;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.popup;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.select;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.Trip;

/**
 * MainActivity's activity list, its filter and the e-mailed data report
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest
{
    /**
     * Kept so tearDown can restore the JVM-wide default; without it every later test in the same
     * JVM would run in the shifted zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception
    {
        Screens.setUpPhone();
        // the afternoon, where zeroing Calendar.HOUR instead of HOUR_OF_DAY leaves noon
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is congruent to 15 minus the UTC hour and kept in -12..+11, so local time is
        // always 15:00. For example, UTC 09:00 gives (15-9+36)%24-12 = 6, so "GMT+6"; UTC 20:00
        // gives 31%24-12 = -5, so "GMT-5".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+d", (15 - hour + 36) % 24 - 12)));
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(mZone);
    }

    /**
     * Acme deal with a Call logged today and a Meeting planned tomorrow through the activity screen, and Beta deal
     * with a Visit planned yesterday and missed; returns the main screen showing them
     */
    private MainActivity storeActivities()
    {
        // The rows are written before MainActivity is built, so the activity's first list load
        // already sees them.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        long acme = company(db, "Acme Ltd");
        opportunity(db, acme, "Acme deal");
        long beta = company(db, "Beta Ltd");
        // Beta's visit is dated yesterday at 10:00 with flag "N"; the missed filter later returns
        // only this row, and the Lead stage filter matches it through stageId 1.
        ActivityModel missed = new ActivityModel();
        missed.opportunityId = opportunity(db, beta, "Beta deal");
        missed.companyId = beta;
        missed.stageId = 1;
        missed.EOV = "500";
        missed.activityTypeId = 1;
        missed.currentActivityDate = day(-1).getTimeInMillis();
        missed.currentActivityTime = missed.currentActivityDate + 10 * 3600000L;
        missed.activityFlag = "N";
        db.addActivity(missed);
        // An EXPENSE trip dated today with a single 250 detail line; this is the only amount
        // behind the report's grand total of 250.
        Trip trip = new Trip();
        trip.typeFlag = "EXPENSE";
        trip.opportunityId = 1;
        trip.startDateMillis = day(0).getTimeInMillis();
        long tripId = db.addMyTrip(trip);
        db.addMyTripDetails(tripId, 2, trip.startDateMillis, "250", "Lunch");
        db.close();

        // The main screen must exist before fromMenu, which opens the new-activity screen from its
        // menu.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        VariousTaskActivity screen = fromMenu(R.id.action_new_activity, VariousTaskActivity.class);
        AutoCompleteTextView opportunityField = screen.findViewById(R.id.opportunity_autocomplete);
        // Typing first fills the suggestion list that pick then chooses from.
        type(opportunityField, "Acme");
        pick(opportunityField, "Acme deal");
        select((Spinner) screen.findViewById(R.id.activity_spinner), "Call");
        select((Spinner) screen.findViewById(R.id.stage_spinner), "Proposal");
        type((EditText) screen.findViewById(R.id.EOV_edittext), "2000");
        // The expected order date is set 20 days ahead; the report test later finds this date in
        // column 7 of the Call row.
        screen.findViewById(R.id.button_eod).performClick();
        pickDate(day(20));
        // The planned date is reached through a popup menu entry; the next activity is a Meeting
        // tomorrow, so saving stores a completed Call (flag 'C') plus a planned Meeting.
        popup(screen.findViewById(R.id.button_planned_date), "Select date");
        pickDate(day(1));
        select((Spinner) screen.findViewById(R.id.next_activity_spinner), "Meeting");
        screen.findViewById(R.id.save_button).performClick();
        idle();
        // A pause and resume makes MainActivity reload its list; the first test then checks that
        // the static reload flag is false again.
        mMain.pause().resume();
        return mMain.get();
    }

    /**
     * Adds a company of type "C" with one contact sharing its creation time and returns the new
     * company id; the report's companies sheet shows the name first.
     */
    private static long company(CRMDatabaseAdapter db, String name)
    {
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = name;
        company.createdOn = System.currentTimeMillis();
        long id = db.addCompany(company);
        Contact contact = new Contact();
        contact.companyId = id;
        contact.personName = "Ann of " + name;
        contact.createdOn = company.createdOn;
        db.addContact(contact);
        return id;
    }

    /**
     * Uses only the first line of each adapter item's text and joins them with "; ", e.g. "Meeting
     * - Acme deal; Call - Acme deal"; an empty list yields "". Reading the adapter rather than the
     * child views also counts rows that are off screen.
     */
    private static String rows(MainActivity main)
    {
        ListView list = main.findViewById(R.id.activities_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(rows.length() > 0 ? "; " : "").append(list.getAdapter().getItem(i).toString().split("\n")[0]);
        return rows.toString();
    }

    /** opens the filter from the menu, lets the test set it and taps Set */
    private static AlertDialog openFilter(MainActivity main)
    {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        // The menu click has just shown the filter, so the latest dialog is it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(AlertDialog filter)
    {
        // Idling after Set lets the list refresh run before the caller reads rows.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsLoggedPlannedAndMissedActivitiesAndTapOpensOneForEdit()
    {
        MainActivity main = storeActivities();
        assertFalse(MainActivity.mReloadActivities);
        // The order is newest date first: tomorrow's Meeting, today's Call, then yesterday's
        // missed Visit.
        assertEquals("Meeting - Acme deal; Call - Acme deal; Visit - Beta deal", rows(main));

        ListView list = main.findViewById(R.id.activities_list);
        // Position 1 is the Call, by the order asserted above.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The Call is the only completed activity, so this single id is what the edit intent must
        // carry.
        long callId = Long.parseLong(query("SELECT activityId FROM activities WHERE activityFlag = 'C'"));
        assertEquals(callId, edit.getLongExtra("activity_id", 0));
        // Building the started intent opens the edit screen, which shows the opportunity as "deal
        // (company)".
        VariousTaskActivity screen = Screens.start(edit, VariousTaskActivity.class);
        assertEquals("Acme deal (Acme Ltd)", text(screen, R.id.opportunity_autocomplete));
        assertEquals("Call", Screens.selected((Spinner) screen.findViewById(R.id.activity_spinner)));
    }

    @Test
    public void filterNarrowsByStateTypeStageAndDatesAndIsHandedBack()
    {
        MainActivity main = storeActivities();
        // The dialog keeps its earlier choices when reopened (checked at the missed box and at the
        // type spinner), so each round first clears the previous choice and then sets a new one.
        AlertDialog filter = openFilter(main);
        filter.findViewById(R.id.missed_checkbox).performClick();
        set(filter);
        assertEquals("Visit - Beta deal", rows(main));

        filter = openFilter(main);
        assertTrue(((android.widget.CheckBox) filter.findViewById(R.id.missed_checkbox)).isChecked());
        filter.findViewById(R.id.missed_checkbox).performClick();
        filter.findViewById(R.id.all_checkbox).performClick();
        set(filter);
        // With the all box ticked only the planned Meeting remains.
        assertEquals("Meeting - Acme deal", rows(main));

        filter = openFilter(main);
        filter.findViewById(R.id.all_checkbox).performClick();
        filter.findViewById(R.id.completed_checkbox).performClick();
        set(filter);
        assertEquals("Call - Acme deal", rows(main));

        filter = openFilter(main);
        filter.findViewById(R.id.completed_checkbox).performClick();
        select((Spinner) filter.findViewById(R.id.activity_type_spinner), "Meeting");
        set(filter);
        assertEquals("Meeting - Acme deal", rows(main));

        filter = openFilter(main);
        assertEquals("Meeting", Screens.selected((Spinner) filter.findViewById(R.id.activity_type_spinner)));
        select((Spinner) filter.findViewById(R.id.activity_type_spinner), "All");
        select((Spinner) filter.findViewById(R.id.stage_spinner), "Lead");
        set(filter);
        // Back to all types, the Lead stage leaves only Beta's visit.
        assertEquals("Visit - Beta deal", rows(main));

        // a one-day range, today: picking the same day for both ends is allowed
        filter = openFilter(main);
        select((Spinner) filter.findViewById(R.id.stage_spinner), "All");
        // The to date is picked before the from date, both today.
        filter.findViewById(R.id.to_date).performClick();
        pickDate(day(0));
        filter.findViewById(R.id.from_date).performClick();
        pickDate(day(0));
        set(filter);
        // A range of today alone keeps only the Call logged today.
        assertEquals("Call - Acme deal", rows(main));
    }

    @Test
    public void emailDataWritesTheRangesFourSheetsAndOffersThemByEmail() throws Exception
    {
        MainActivity main = storeActivities();
        shadowOf(main).clickMenuItem(R.id.action_email_data);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The started intent is a chooser; the actual send intent with subject and attachment is
        // nested in its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SalesCRMPro Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment Uri's last path segment is the file name inside the external cache
        // directory, where the report is read back from.
        File file = new File(main.getExternalCacheDir(), report.getLastPathSegment());
        Workbook workbook = Workbook.getWorkbook(file);
        assertEquals("Activities|Opportunities|CompaniesAndContacts|ExpenseDetails", String.join("|", workbook.getSheetNames()));

        // this week's activities, oldest first, with the expected order date and the created-on date
        Sheet activities = workbook.getSheet(0);
        String today = AppController.getInstance().getFormatterDate(System.currentTimeMillis());
        int weekday = day(0).get(Calendar.DAY_OF_WEEK);
        // the week runs Monday to Sunday: yesterday's visit falls out on a Monday, tomorrow's meeting on a Sunday
        assertEquals(weekday == Calendar.MONDAY || weekday == Calendar.SUNDAY ? 3 : 4, activities.getRows());
        // Row 0 is the header, so a full week gives 4 rows. Oldest first puts the Visit on row 1
        // and the Call on row 2; on a Monday the Visit drops out and the Call moves to row 1,
        // while on a Sunday only the Meeting drops out and the Call stays on row 2.
        int call = (weekday == Calendar.MONDAY) ? 1 : 2;
        assertEquals("Call", activities.getCell(4, call).getContents());
        // The expected value of 2000 is written with a thousands separator.
        assertEquals("2,000", activities.getCell(6, call).getContents());
        assertEquals(AppController.getInstance().getFormatterDate(day(20).getTimeInMillis()), activities.getCell(7, call).getContents());
        assertEquals(today, activities.getCell(9, call).getContents());
        // The opportunities sheet lists both deals in the order they were added.
        assertEquals("Acme deal", workbook.getSheet(1).getCell(1, 1).getContents());
        assertEquals("Beta deal", workbook.getSheet(1).getCell(1, 2).getContents());
        assertTrue(workbook.getSheet(2).getCell(1, 1).getContents().startsWith("Acme Ltd"));
        // the grand total in the form of the sub totals
        Cell grandTotal = workbook.getSheet(3).findCell("Grand Total ($)");
        // The total is in the cell just right of its label; it equals the lone 250 expense line.
        assertEquals("250", workbook.getSheet(3).getCell(grandTotal.getColumn() + 1, grandTotal.getRow()).getContents());
    }

    @Test
    public void shutTrialGatesSendTheFilterAndRangeToSubscription()
    {
        // With the trial over and no expiry date stored, the filter's controls lead to the
        // subscription screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_trial_valid", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog filter = openFilter(main);
        filter.findViewById(R.id.completed_checkbox).performClick();
        idle();
        // Ticking a filter checkbox starts SubscriptionScreen instead of changing the filter.
        assertEquals(SubscriptionScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_email_data);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.from_date).performClick();
        idle();
        // The report dialog's date button is gated in the same way.
        assertEquals(SubscriptionScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a subscription opens the pickers
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("in_app_expiry_date", System.currentTimeMillis() + 86400000L).commit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.to_date).performClick();
        // The expiry date is stored after the dialog opened, and the next tap already opens a date
        // picker, so the check is made on every tap.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
    }
}
