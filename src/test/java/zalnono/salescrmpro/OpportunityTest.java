/*
 * Robolectric tests that drive the new-opportunity screen and the activity screen through the
 * Screens helpers, then check the rows those screens stored with SQL through Screens.query. Each
 * test first seeds the database with the private helpers, which open a CRMDatabaseAdapter, insert
 * companies, contacts, products, or an opportunity with one logged activity and one expense, and
 * close the adapter before any screen starts. Screens are reached from the main menu with
 * fromMenu, or in update mode through activityScreen. The opportunity helper returns the activity
 * id and leaves the opportunity id in mOpportunityId, so a caller must read that field before its
 * next call. Some tests clear the static MainActivity.mReloadActivities first so that a later true
 * proves the save set it.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.answer;
import static zalnono.salescrmpro.Screens.day;
import static zalnono.salescrmpro.Screens.fromMenu;
import static zalnono.salescrmpro.Screens.pick;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.pickTime;
import static zalnono.salescrmpro.Screens.popup;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.select;
import static zalnono.salescrmpro.Screens.selected;
import static zalnono.salescrmpro.Screens.start;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.ProductAndCategory;
import zalnono.salescrmpro.adapters.Trip;

/**
 * New opportunity and the activity screen: log, plan, edit, tabs, delete
 */
@RunWith(RobolectricTestRunner.class)
public class OpportunityTest
{
    /**
     * Formats the expected-date button text for comparison; the English locale keeps month
     * abbreviations such as "Mar" the same whatever the device locale is.
     */
    private final SimpleDateFormat mDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    /**
     * mOpportunityId is written by opportunity() as a side effect, because that helper returns the
     * activity id instead.
     */
    private long mCompanyId, mOpportunityId;

    @Before
    public void setUp() throws Exception
    {
        // Runs before every test, so each test then builds its own data on top of what this shared
        // set-up leaves.
        Screens.setUpPhone();
    }

    // ---------------------------------------------------------------------------------------
    // stored data the screens start from
    // ---------------------------------------------------------------------------------------

    private long company(String type, String name, String... contacts)
    {
        // Inserts one company with fixed address and phone, then one contact per extra name in
        // argument order; with no names the company has no contacts, as the individual ("I") tests
        // use. Returns the new company id.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = type;
        company.companyName = name;
        company.companyAddress = "1 Main St";
        company.city = "Springfield";
        company.countryName = "USA";
        company.phone = "5550100";
        long id = db.addCompany(company);
        for (String person : contacts) {
            Contact contact = new Contact();
            contact.companyId = id;
            contact.personName = person;
            contact.designation = "Buyer";
            contact.phone = "5550101";
            db.addContact(contact);
        }
        // Closed before returning so that each screen works through its own connection.
        db.close();
        return id;
    }

    private void product(String name, String price)
    {
        // The price is stored as text; the new-opportunity test expects 1200 and 800 to add up to
        // a value of 2,000.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        ProductAndCategory product = new ProductAndCategory();
        product.name = name;
        product.price = price;
        db.addProduct(product);
        db.close();
    }

    /** an opportunity of the company at stage Lead, linked to its first contact, with one logged activity */
    private long opportunity(long companyId, String name)
    {
        // Screens.opportunity creates the opportunity row; its id goes to mOpportunityId so the
        // activity and the trip below can point at it.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        mOpportunityId = Screens.opportunity(db, companyId, name);
        ActivityModel activity = new ActivityModel();
        activity.opportunityId = mOpportunityId;
        activity.companyId = companyId;
        activity.stageId = 1;
        activity.EOV = "1000";
        activity.EOD = day(30).getTimeInMillis();
        // The edit test expects this activity type to show as "Call", with stage 1 showing as
        // Lead.
        activity.activityTypeId = 4;
        // The leading "0" keeps an empty result from failing the parse: no linked contact gives
        // "0" and so 0, while a result of "7" becomes "07" and still parses to 7.
        activity.contactId = Long.parseLong("0" + query("SELECT contactId FROM opportunity_contacts WHERE opportunityId = ?", mOpportunityId));
        activity.description = "First call";
        activity.currentActivityDate = day(-1).getTimeInMillis();
        activity.nextActivityTypeId = 3;
        activity.nextActivityDate = day(2).getTimeInMillis();
        // Nine hours after day(2), that is 9 × 3,600,000 = 32,400,000 ms later.
        activity.nextActivityTime = day(2).getTimeInMillis() + 9 * 3600000L;
        activity.activityFlag = "C";
        long activityId = db.addActivity(activity);
        // One expense trip with one detail of 250 and one attachment with an empty path: these are
        // the rows the expense tab lists and the delete tests count in trips, trip_details and
        // trip_attachments.
        Trip trip = new Trip();
        trip.typeFlag = "EXPENSE";
        trip.opportunityId = mOpportunityId;
        trip.startDateMillis = day(-1).getTimeInMillis();
        long tripId = db.addMyTrip(trip);
        // addMyTripDetails returns the detail id, which the attachment is then tied to.
        db.addMyTripAttachment(tripId, db.addMyTripDetails(tripId, 1, trip.startDateMillis, "250", "Lunch"), "");
        db.close();
        return activityId;
    }

    private static int count(String table)
    {
        // Table names come only from the tests themselves; query returns the count as text, so it
        // is parsed back to an int.
        return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
    }

    private static VariousTaskActivity activityScreen(long activityId)
    {
        // Passing "activity_id" opens the screen on that stored activity; the edit test checks
        // that the title then reads "Update Activity".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VariousTaskActivity.class);
        intent.putExtra("activity_id", activityId);
        return start(intent, VariousTaskActivity.class);
    }

    // ---------------------------------------------------------------------------------------
    // new opportunity
    // ---------------------------------------------------------------------------------------

    @Test
    public void newOpportunityIsStoredWithItsLinksAndLeadsOnToTheActivityScreen()
    {
        // Cleared before any save so that the later assertTrue shows the save set it.
        MainActivity.mReloadActivities = false;
        mCompanyId = company("C", "Acme Ltd", "Ann Lee", "Bob Roy");
        product("Widget", "1200");
        product("Service", "800");
        AddOpportunityActivity screen = fromMenu(R.id.action_new_opportunity, AddOpportunityActivity.class);

        AutoCompleteTextView companyField = screen.findViewById(R.id.company_autocomplete);
        type(companyField, "Acm");
        pick(companyField, "Acme Ltd");
        AutoCompleteTextView contactField = screen.findViewById(R.id.contacts_autocomplete);
        // The contact field is shown once a company of type "C" is picked; for an individual it
        // stays hidden, as the validation test checks.
        assertEquals(View.VISIBLE, contactField.getVisibility());
        type(contactField, "Bob");
        pick(contactField, "Bob Roy");
        AutoCompleteTextView productField = screen.findViewById(R.id.products_autocomplete);
        type(productField, "Wid");
        pick(productField, "Widget");
        type(productField, "Ser");
        pick(productField, "Service");
        EditText value = screen.findViewById(R.id.edittext_eov);
        // The value field is the sum of the picked product prices, shown with grouping: 1200 + 800
        // = 2000, displayed as "2,000".
        assertEquals("2,000", value.getText().toString());
        // the Widget row was added first, so it sits below the Service row; its quantity goes to 2
        ViewGroup products = screen.findViewById(R.id.products_container);
        type((EditText) products.getChildAt(1).findViewById(R.id.qty_box), "2");
        // With Widget at quantity 2 the sum becomes 2 × 1200 + 800 = 3200, shown as "3,200".
        assertEquals("3,200", value.getText().toString());

        type((EditText) screen.findViewById(R.id.edittext_opportunity), "Acme deal");
        select((Spinner) screen.findViewById(R.id.spinner_stage), "Proposal");
        select((Spinner) screen.findViewById(R.id.spinner_source), "Referral");
        // The "Next month" choice sets the expected date to day(0) moved one month on, which the
        // stored EOD is compared with below.
        popup(screen.findViewById(R.id.button_eod), "Next month");
        Calendar nextMonth = day(0);
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(mDate.format(nextMonth.getTime()), text(screen, R.id.button_eod));
        screen.findViewById(R.id.save_button).performClick();
        Screens.idle();

        // Only one opportunity exists, so the query yields one row: stage 3 for Proposal, the
        // value stored as 3200 without grouping, and EOD equal to nextMonth's millis.
        assertEquals("Acme deal|" + mCompanyId + "|3|Referral|3200|" + nextMonth.getTimeInMillis(),
                query("SELECT o.opportunityName || '|' || o.companyId || '|' || o.stageId || '|' || s.sourceName || '|' "
                        + "|| o.EOV || '|' || o.EOD FROM opportunities o JOIN sources s ON s.sourceId = o.sourceId"));
        // Only Bob Roy is linked, although the company also has Ann Lee.
        assertEquals("Bob Roy", query("SELECT c.contactName FROM opportunity_contacts l JOIN contacts c ON c.contactId = l.contactId"));
        // Both linked products come back, in name order and joined by "|", as query returns
        // several rows.
        assertEquals("Service|Widget", query("SELECT p.productName FROM opportunity_products l "
                + "JOIN products p ON p.productId = l.productId ORDER BY p.productName"));
        assertTrue(MainActivity.mReloadActivities);

        // answer taps Yes on the open dialog and returns its message; Yes finishes this screen and
        // starts the activity screen.
        assertEquals("Do you want add activity?", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The extra tells the activity screen it was opened straight after saving an opportunity,
        // so it comes up filled from that opportunity.
        assertTrue(next.getBooleanExtra("started_by_opportunity", false));
        VariousTaskActivity activityScreen = start(next, VariousTaskActivity.class);
        // The opportunity is shown as its name followed by the company in brackets.
        assertEquals("Acme deal (Acme Ltd)", text(activityScreen, R.id.opportunity_autocomplete));
        assertEquals("3,200", text(activityScreen, R.id.EOV_edittext));
        assertEquals("Proposal", selected((Spinner) activityScreen.findViewById(R.id.stage_spinner)));
        // details tab: the company card, the opportunity's own contact and both products
        assertEquals("Acme Ltd", text(activityScreen, R.id.company_textview));
        ViewGroup contacts = activityScreen.findViewById(R.id.contacts_container);
        // Only the opportunity's own contact is listed, not every contact of the company.
        assertEquals(1, contacts.getChildCount());
        assertEquals("Bob Roy", text(contacts.getChildAt(0), R.id.name));
        assertEquals(2, ((ViewGroup) activityScreen.findViewById(R.id.products_container)).getChildCount());
    }

    @Test
    public void newCompanyAndNewContactComeBackFromTheirScreens()
    {
        // No data is seeded, so typing "Gam" leaves only the add-new entries to pick.
        AddOpportunityActivity screen = fromMenu(R.id.action_new_opportunity, AddOpportunityActivity.class);
        AutoCompleteTextView companyField = screen.findViewById(R.id.company_autocomplete);
        type(companyField, "Gam");
        pick(companyField, "Add New Company/Individual");
        // The company screen is started for a result; Robolectric does not hand that result back
        // on its own, so receiveResult below passes the company screen's result code and intent
        // back by hand.
        Intent addCompany = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddCompanyWithContactPersonActivity companyScreen = start(addCompany, AddCompanyWithContactPersonActivity.class);
        type((EditText) companyScreen.findViewById(R.id.company_edittext), "Gamma Co");
        type((EditText) companyScreen.findViewById(R.id.contact_person_edittext), "Eve Stone");
        companyScreen.findViewById(R.id.save_button).performClick();
        shadowOf(screen).receiveResult(addCompany, shadowOf(companyScreen).getResultCode(), shadowOf(companyScreen).getResultIntent());
        Screens.idle();
        // The returned company fills the field and its contact person becomes the first row of the
        // contact list.
        assertEquals("Gamma Co", companyField.getText().toString());
        ViewGroup contacts = screen.findViewById(R.id.contact_container);
        assertEquals("Eve Stone", text(contacts.getChildAt(0), R.id.contact_label));

        AutoCompleteTextView contactField = screen.findViewById(R.id.contacts_autocomplete);
        type(contactField, "Zed");
        pick(contactField, "Add New Contact");
        Intent addContact = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddContactPersonActivity contactScreen = start(addContact, AddContactPersonActivity.class);
        type((EditText) contactScreen.findViewById(R.id.contact_person_edittext), "Zed Hale");
        contactScreen.findViewById(R.id.save_button).performClick();
        shadowOf(screen).receiveResult(addContact, shadowOf(contactScreen).getResultCode(), shadowOf(contactScreen).getResultIntent());
        Screens.idle();
        // The newly added contact takes the top row, ahead of Eve Stone.
        assertEquals("Zed Hale", text(contacts.getChildAt(0), R.id.contact_label));

        type((EditText) screen.findViewById(R.id.edittext_opportunity), "Gamma deal");
        type((EditText) screen.findViewById(R.id.edittext_eov), "750");
        popup(screen.findViewById(R.id.button_eod), "Next week");
        screen.findViewById(R.id.save_button).performClick();
        Screens.idle();
        // Both the company's first contact and the added one are linked, in name order.
        assertEquals("Eve Stone|Zed Hale", query("SELECT c.contactName FROM opportunity_contacts l "
                + "JOIN contacts c ON c.contactId = l.contactId ORDER BY c.contactName"));
    }

    @Test
    public void opportunityValidationAndDuplicateName()
    {
        // An individual ("I") with no contacts, and an existing "Fox deal", so the duplicate-name
        // check can be reached.
        mCompanyId = company("I", "Dana Fox");
        opportunity(mCompanyId, "Fox deal");
        AddOpportunityActivity screen = fromMenu(R.id.action_new_opportunity, AddOpportunityActivity.class);
        View save = screen.findViewById(R.id.save_button);

        // The checks are met one at a time in this order: name, date not in the past, stage, then
        // unique name; each toast is read after the previous fault is put right.
        save.performClick();
        assertEquals("Enter opportunity name!", ShadowToast.getTextOfLatestToast());
        type((EditText) screen.findViewById(R.id.edittext_opportunity), "Fox deal");
        type((EditText) screen.findViewById(R.id.edittext_eov), "500");
        popup(screen.findViewById(R.id.button_eod), "Select date");
        // Yesterday is refused as an expected date.
        pickDate(day(-1));
        save.performClick();
        assertEquals("Expected order date has been past!", ShadowToast.getTextOfLatestToast());
        // a date picked for today passes, whatever the hour
        popup(screen.findViewById(R.id.button_eod), "Select date");
        pickDate(day(0));
        // "Select Stage" is the placeholder entry, which counts as no stage.
        select((Spinner) screen.findViewById(R.id.spinner_stage), "Select Stage");
        save.performClick();
        assertEquals("Select stage!", ShadowToast.getTextOfLatestToast());
        select((Spinner) screen.findViewById(R.id.spinner_stage), "Lead");
        AutoCompleteTextView companyField = screen.findViewById(R.id.company_autocomplete);
        type(companyField, "Fox");
        pick(companyField, "Dana Fox");
        // For an individual the contacts field is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.contacts_autocomplete).getVisibility());
        save.performClick();
        assertEquals("Fox deal is already exist, try another name!", ShadowToast.getTextOfLatestToast());
        // The refused duplicate left the stored count at the one seeded opportunity.
        assertEquals(1, count("opportunities"));

        type((EditText) screen.findViewById(R.id.edittext_opportunity), "Fox renewal");
        save.performClick();
        Screens.idle();
        // Picking today stores exactly day(0)'s millis as EOD.
        assertEquals("Fox renewal|" + day(0).getTimeInMillis(),
                query("SELECT opportunityName || '|' || EOD FROM opportunities WHERE opportunityName = ?", "Fox renewal"));
    }

    // ---------------------------------------------------------------------------------------
    // activity screen
    // ---------------------------------------------------------------------------------------

    @Test
    public void activityIsLoggedWithTheNextOnePlannedAndItsReminder()
    {
        // The seeded opportunity already holds activity 1, so the activities saved here get ids
        // above 1.
        mCompanyId = company("C", "Acme Ltd", "Ann Lee");
        opportunity(mCompanyId, "Acme deal");
        // Cleared after seeding, so only the screen's save can set it.
        MainActivity.mReloadActivities = false;
        VariousTaskActivity screen = fromMenu(R.id.action_new_activity, VariousTaskActivity.class);

        AutoCompleteTextView opportunityField = screen.findViewById(R.id.opportunity_autocomplete);
        type(opportunityField, "Acme");
        pick(opportunityField, "Acme deal");
        // The contact spinner starts on the contact linked to the picked opportunity.
        assertEquals("Ann Lee", selected((Spinner) screen.findViewById(R.id.contact_person_spinner)));
        select((Spinner) screen.findViewById(R.id.activity_spinner), "Call");
        type((EditText) screen.findViewById(R.id.desc_edittext), "Discussed pricing");
        select((Spinner) screen.findViewById(R.id.stage_spinner), "Negotiation");
        type((EditText) screen.findViewById(R.id.EOV_edittext), "15000");
        assertEquals("15,000", text(screen, R.id.EOV_edittext));
        screen.findViewById(R.id.button_eod).performClick();
        pickDate(day(20));
        popup(screen.findViewById(R.id.button_planned_date), "Select date");
        pickDate(day(1));
        // The next-activity time shows 09:00 AM until a time is picked.
        assertEquals("09:00 AM", text(screen, R.id.button_next_contact_time));
        screen.findViewById(R.id.button_next_contact_time).performClick();
        pickTime(14, 30);
        // The reminder row appears once a planned date and time are set.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminder_layout).getVisibility());
        popup(screen.findViewById(R.id.button_remind_me), "15 minutes before");
        assertEquals("15 minutes before", text(screen, R.id.button_remind_me));
        select((Spinner) screen.findViewById(R.id.next_activity_spinner), "Meeting");
        type((EditText) screen.findViewById(R.id.next_desc_edittext), "Demo");
        screen.findViewById(R.id.save_button).performClick();
        Screens.idle();

        assertTrue(screen.isFinishing());
        assertTrue(MainActivity.mReloadActivities);
        // The planned time is day(1) plus 14:30, that is (14 × 60 + 30) × 60,000 = 52,200,000 ms.
        long planned = day(1).getTimeInMillis() + (14 * 60 + 30) * 60000L;
        // Two rows above id 1: the logged call (flag C, today, time 0, stage 4 for Negotiation,
        // 15000) and the planned meeting (flag N, dated day(1) at the planned time, with the same
        // stage and value), joined by "|".
        assertEquals("C|Call|Discussed pricing|" + day(0).getTimeInMillis() + "|0|4|15000|N|Meeting|Demo|"
                        + day(1).getTimeInMillis() + "|" + planned + "|4|15000",
                query("SELECT a.activityFlag || '|' || t.activityTypeName || '|' || a.description || '|' || a.currentActivityDate "
                        + "|| '|' || a.currentActivityTime || '|' || a.stageId || '|' || a.EOV FROM activities a "
                        + "JOIN activity_types t ON t.activityTypeId = a.activityTypeId WHERE a.activityId > 1 ORDER BY a.activityId"));
        // The opportunity takes the new stage, the value and the day(20) expected date.
        assertEquals("4|15000|" + day(20).getTimeInMillis(), query("SELECT stageId || '|' || EOV || '|' || EOD FROM opportunities"));
        // Both new activities, ids 2 and 3, are queued for calendar sync.
        assertEquals("2|3", query("SELECT activityId FROM calendar_sync ORDER BY activityId"));
        // The reminder belongs to the planned activity 3 and fires 15 minutes, 900,000 ms, before
        // it; the same time is scheduled with AlarmManager.
        assertEquals("3|" + (planned - 15 * 60000L), query("SELECT activityId || '|' || reminderDateTime FROM local_reminders"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(planned - 15 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void activityValidationAndReminderInThePast()
    {
        mCompanyId = company("C", "Acme Ltd", "Ann Lee");
        opportunity(mCompanyId, "Acme deal");
        VariousTaskActivity screen = fromMenu(R.id.action_new_activity, VariousTaskActivity.class);
        View save = screen.findViewById(R.id.save_button);

        save.performClick();
        // Activity screen errors come as dialogs rather than toasts; trim drops the padding around
        // the message.
        assertEquals("Select/add opportunity!", answer(DialogInterface.BUTTON_POSITIVE).trim());
        AutoCompleteTextView opportunityField = screen.findViewById(R.id.opportunity_autocomplete);
        type(opportunityField, "Acme");
        pick(opportunityField, "Acme deal");
        select((Spinner) screen.findViewById(R.id.activity_spinner), "Call");
        screen.findViewById(R.id.button_eod).performClick();
        pickDate(day(0));
        select((Spinner) screen.findViewById(R.id.next_activity_spinner), "Call");
        select((Spinner) screen.findViewById(R.id.stage_spinner), "Select Stage");
        save.performClick();
        assertEquals("Select stage!", answer(DialogInterface.BUTTON_POSITIVE).trim());

        // an expected date of today passes at any hour; the planned time reached today is refused a reminder
        select((Spinner) screen.findViewById(R.id.stage_spinner), "Lead");
        popup(screen.findViewById(R.id.button_planned_date), "Select date");
        pickDate(day(0));
        screen.findViewById(R.id.button_next_contact_time).performClick();
        // A reminder one hour before 00:05 today falls at 23:05 the day before, which is past at
        // any hour the test runs.
        pickTime(0, 5);
        popup(screen.findViewById(R.id.button_remind_me), "1 hour before");
        assertEquals("Reminder can not set into the past!", ShadowToast.getTextOfLatestToast());
        // The refused reminder sets the button back to Off, and the save then goes through without
        // writing a reminder row.
        assertEquals("Off", text(screen, R.id.button_remind_me));
        save.performClick();
        Screens.idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, count("local_reminders"));
    }

    @Test
    public void editingAnActivityClosedAsWonClearsItsNextActivity()
    {
        mCompanyId = company("C", "Acme Ltd", "Ann Lee");
        long activityId = opportunity(mCompanyId, "Acme deal");
        VariousTaskActivity screen = activityScreen(activityId);
        View root = screen.getWindow().getDecorView();

        assertEquals("Update Activity", screen.getTitle().toString());
        assertEquals("Acme deal (Acme Ltd)", text(root, R.id.opportunity_autocomplete));
        // In update mode the opportunity can't be changed.
        assertFalse(screen.findViewById(R.id.opportunity_autocomplete).isEnabled());
        assertEquals("First call", text(root, R.id.desc_edittext));
        assertEquals("Call", selected((Spinner) screen.findViewById(R.id.activity_spinner)));
        assertEquals("Ann Lee", selected((Spinner) screen.findViewById(R.id.contact_person_spinner)));
        // history tab lists the stored activity, the expense tab its expense
        RecyclerView history = screen.findViewById(R.id.history_recyclerView);
        // The history tab holds the one seeded activity, so its no-data label is hidden.
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.no_data_textview).getVisibility());
        RecyclerView expenses = screen.findViewById(R.id.trips_recyclerView);
        assertEquals(1, expenses.getAdapter().getItemCount());

        select((Spinner) screen.findViewById(R.id.stage_spinner), "Won");
        // Choosing Won hides the next-activity and expected-date sections and relabels the value
        // as the actual value.
        assertEquals(View.GONE, screen.findViewById(R.id.next_activity_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.eod_layout).getVisibility());
        assertEquals("Actual Value ($)", text(root, R.id.eov_label));
        type((EditText) screen.findViewById(R.id.desc_edittext), "Order signed");
        // Typed with a grouping comma; it is stored as 1800.
        type((EditText) screen.findViewById(R.id.EOV_edittext), "1,800");
        screen.findViewById(R.id.save_button).performClick();
        Screens.idle();

        assertTrue(screen.isFinishing());
        // The single activity row is updated in place rather than a new one added, with stage 5
        // and all next-activity fields set to 0.
        assertEquals("C|Order signed|5|1800|0|0|0", query("SELECT activityFlag || '|' || description || '|' || stageId || '|' "
                + "|| EOV || '|' || nextActivityTypeId || '|' || nextActivityDate || '|' || nextActivityTime FROM activities"));
        assertEquals("5|1800", query("SELECT stageId || '|' || EOV FROM opportunities"));
        // The edited activity is queued for calendar sync.
        assertEquals(String.valueOf(activityId), query("SELECT activityId FROM calendar_sync"));
    }

    @Test
    public void deletingAnOpportunityThenItsCompanyRemovesWhatHangsOnThem()
    {
        // Each opportunity() call also adds an activity, a trip, a trip detail and an attachment,
        // so every table below starts with three rows.
        mCompanyId = company("C", "Acme Ltd", "Ann Lee");
        long firstActivity = opportunity(mCompanyId, "Acme deal");
        // Read now, since the next opportunity() call overwrites mOpportunityId.
        long firstOpportunity = mOpportunityId;
        long secondActivity = opportunity(mCompanyId, "Acme renewal");
        long otherCompany = company("C", "Beta Inc", "Cy Poe");
        opportunity(otherCompany, "Beta deal");

        VariousTaskActivity screen = activityScreen(firstActivity);
        // Tapping the opportunity header asks before deleting; answering Yes deletes it and closes
        // the screen.
        screen.findViewById(R.id.opportunity_header).performClick();
        Screens.idle();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("delete this Opportunity"));
        assertEquals("Deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        String ofFirst = String.valueOf(firstOpportunity);
        // The same id fills all four placeholders; each count must be 0 once the opportunity and
        // its activities, trips and contact links are gone.
        assertEquals("0|0|0|0", query("SELECT (SELECT COUNT(*) FROM opportunities WHERE opportunityId = ?) || '|' || "
                + "(SELECT COUNT(*) FROM activities WHERE opportunityId = ?) || '|' || "
                + "(SELECT COUNT(*) FROM trips WHERE opportunityId = ?) || '|' || "
                + "(SELECT COUNT(*) FROM opportunity_contacts WHERE opportunityId = ?)", ofFirst, ofFirst, ofFirst, ofFirst));
        assertEquals("Acme renewal|Beta deal", query("SELECT opportunityName FROM opportunities ORDER BY opportunityName"));

        screen = activityScreen(secondActivity);
        // Deleting Acme must also take its contact, its remaining opportunity and everything
        // hanging on it, leaving only Beta's single row in each table.
        screen.findViewById(R.id.company_header).performClick();
        Screens.idle();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("delete this Company"));
        assertEquals("Beta Inc", query("SELECT companyName FROM companies"));
        assertEquals("Cy Poe", query("SELECT contactName FROM contacts"));
        assertEquals("Beta deal", query("SELECT opportunityName FROM opportunities"));
        assertEquals(1, count("activities"));
        assertEquals(1, count("trips"));
        assertEquals(1, count("trip_details"));
        assertEquals(1, count("trip_attachments"));
    }

    @Test
    public void individualCardGoesWithTheClearedOpportunityAndTheIndividualCanBeDeleted()
    {
        // An individual with no contacts, so the screen shows the individual card rather than a
        // contact.
        mCompanyId = company("I", "Dana Fox");
        opportunity(mCompanyId, "Fox deal");
        VariousTaskActivity screen = fromMenu(R.id.action_new_activity, VariousTaskActivity.class);
        View root = screen.getWindow().getDecorView();
        AutoCompleteTextView opportunityField = screen.findViewById(R.id.opportunity_autocomplete);

        type(opportunityField, "Fox");
        pick(opportunityField, "Fox deal");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_view_individual).getVisibility());
        assertEquals("Dana Fox", text(root, R.id.ind_name_textview));
        assertEquals(View.GONE, screen.findViewById(R.id.current_contact_layout).getVisibility());
        // Clearing the field hides the card and shows the no-data label.
        type(opportunityField, "");
        assertEquals(View.GONE, screen.findViewById(R.id.card_view_individual).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_label).getVisibility());

        // Picked again, since clearing the field dropped the selection the delete header needs.
        type(opportunityField, "Fox");
        pick(opportunityField, "Fox deal");
        screen.findViewById(R.id.individual_header).performClick();
        Screens.idle();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("delete this Individual"));
        // The individual was the only company, so deleting it empties every table checked here.
        assertEquals(0, count("companies"));
        assertEquals(0, count("opportunities"));
        assertEquals(0, count("activities"));
        assertEquals(0, count("trips"));
    }

    @Test
    public void aSecondActivityScreenLeavesTheFirstOnesHistoryAndExpenses()
    {
        mCompanyId = company("C", "Acme Ltd", "Ann Lee");
        // The list references are kept from the first screen; opening a second, new activity
        // screen must leave both lists at one row each.
        VariousTaskActivity screen = activityScreen(opportunity(mCompanyId, "Acme deal"));
        RecyclerView history = screen.findViewById(R.id.history_recyclerView);
        RecyclerView expenses = screen.findViewById(R.id.trips_recyclerView);
        fromMenu(R.id.action_new_activity, VariousTaskActivity.class);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(1, expenses.getAdapter().getItemCount());
    }
}
