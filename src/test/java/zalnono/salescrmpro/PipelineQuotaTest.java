/*
 * Robolectric tests for the pipeline screen and the sales-quota list and add screens, checked
 * through their rows, labels, chart data and stored rows. setUp stores one company, Acme Ltd, with
 * the contact Ann Lee; the opportunity helper creates deals for it through the new-opportunity
 * screen and can close them as Won or Lost on the activity screen that follows. Dates come from
 * at(), relative to the current month, and labels from monthLabel(), so the expectations hold
 * whenever the tests run. The add-quota screen is started for a result; each test passes RESULT_OK
 * back with receiveResult on the intent kept in mAddIntent before checking the quota list.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.answer;
import static zalnono.salescrmpro.Screens.fromMenu;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.pick;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.popup;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.select;
import static zalnono.salescrmpro.Screens.start;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.OpportunityDetails;

@RunWith(RobolectricTestRunner.class)
public class PipelineQuotaTest
{
    private final Application mContext = RuntimeEnvironment.getApplication();
    private long mCompanyId;

    @Before
    public void setUp() throws Exception
    {
        Screens.setUpPhone();
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = "Acme Ltd";
        // Kept for the test that stores an opportunity directly, bypassing the screen's refusal of
        // past dates.
        mCompanyId = db.addCompany(company);
        Contact contact = new Contact();
        contact.companyId = mCompanyId;
        contact.personName = "Ann Lee";
        db.addContact(contact);
        db.close();
    }

    /** local time in the month monthsAhead from now, on the given day (0 = the month's last) and time */
    private static long at(int monthsAhead, int day, int hour, int minute)
    {
        // Starts from the 1st of this month and steps monthsAhead months; day 0 then becomes the
        // month's own length, so at(1, 0, 0, 0) is the last day of next month, for example the
        // 30th in a 30-day month. Seconds and milliseconds are zeroed so values can be compared
        // exactly with what the screens store.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthsAhead);
        calendar.set(Calendar.DAY_OF_MONTH, day == 0 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String monthLabel(int monthsAhead)
    {
        Calendar calendar = Calendar.getInstance();
        // Noon on the 1st, formatted as the upper-case month name and the year, in the form the
        // pipeline labels use.
        calendar.setTimeInMillis(at(monthsAhead, 1, 12, 0));
        return CRMUtility.mMonthsArrayUpper[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    /**
     * An Acme Ltd Proposal typed into the new-opportunity screen, expected on the day of eod; closedAs
     * (Won or Lost) then logs a call at that stage on the activity screen offered after the save
     */
    private static long opportunity(String name, String value, long eod, String closedAs)
    {
        // After the save, a No answer keeps the deal open at Proposal; Yes opens the activity
        // screen, where a call is logged at the closing stage.
        AddOpportunityActivity screen = fromMenu(R.id.action_new_opportunity, AddOpportunityActivity.class);
        AutoCompleteTextView companyField = screen.findViewById(R.id.company_autocomplete);
        type(companyField, "Acme");
        pick(companyField, "Acme Ltd");
        type((EditText) screen.findViewById(R.id.edittext_opportunity), name);
        type((EditText) screen.findViewById(R.id.edittext_eov), value);
        select((Spinner) screen.findViewById(R.id.spinner_stage), "Proposal");
        popup(screen.findViewById(R.id.button_eod), "Select date");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(eod);
        // The picker is given the calendar day of eod; the time of day in eod doesn't reach the
        // dialog.
        pickDate(day);
        screen.findViewById(R.id.save_button).performClick();
        answer(closedAs == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        if (closedAs != null) {
            VariousTaskActivity activity = start(shadowOf(screen).getNextStartedActivity(), VariousTaskActivity.class);
            select((Spinner) activity.findViewById(R.id.activity_spinner), "Call");
            select((Spinner) activity.findViewById(R.id.contact_person_spinner), "Ann Lee");
            select((Spinner) activity.findViewById(R.id.stage_spinner), closedAs);
            activity.findViewById(R.id.save_button).performClick();
            idle();
        }
        // The id is looked up by name, so names must differ within a test.
        return Long.parseLong(query("SELECT opportunityId FROM opportunities WHERE opportunityName = ?", name));
    }

    private static List<View> rows(Activity activity, int recyclerId)
    {
        RecyclerView recycler = activity.findViewById(recyclerId);
        List<View> rows = new ArrayList<>();
        // Each position needs a laid-out view holder; the few rows used here all are, otherwise
        // findViewHolderForAdapterPosition would return null.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    // ---------------------------------------------------------------------------------------
    // Pipeline
    // ---------------------------------------------------------------------------------------

    @Test
    public void pipelineShowsMonthTotalsAndOpensAMonthsOpportunity()
    {
        // next month: an open one on the 1st, a won one on the last day, a lost one (in neither
        // total); the month after: another open one
        opportunity("Router deal", "1500", at(1, 1, 0, 0), null);
        // Won on the last day of next month, to check that the month's end is included.
        long wonId = opportunity("Switch deal", "2500", at(1, 0, 0, 0), "Won");
        opportunity("Cable deal", "700", at(1, 10, 0, 0), "Lost");
        opportunity("Server deal", "4000", at(2, 10, 0, 0), null);

        PipelineListActivity activity = fromMenu(R.id.action_pipeline, PipelineListActivity.class);
        // By default the range runs from this month to twelve months ahead.
        assertEquals(monthLabel(0), text(activity, R.id.from_month));
        assertEquals(monthLabel(12), text(activity, R.id.to_month));

        List<View> rows = rows(activity, R.id.pipelie_recyclerView);
        // Rows exist only for months with deals: next month and the month after; this month has
        // none.
        assertEquals(2, rows.size());
        View next = rows.get(0);
        assertEquals(monthLabel(1), text(next, R.id.month) + " " + text(next, R.id.year));
        // The expected value holds only the open deal (1,500); the won 2,500 shows as the total,
        // and the lost 700 is in neither.
        assertEquals(":  $1,500", text(next, R.id.expected_value));
        assertEquals(":  $2,500", text(next, R.id.total_eov));
        assertEquals(monthLabel(2), text(rows.get(1), R.id.month) + " " + text(rows.get(1), R.id.year));
        assertEquals(":  $4,000", text(rows.get(1), R.id.expected_value));
        // The later month has no won deal, so its total is $0.
        assertEquals(":  $0", text(rows.get(1), R.id.total_eov));

        // the month's opportunities, both month edges included, the lost one left out
        next.findViewById(R.id.details_button).performClick();
        ViewGroup details = next.findViewById(R.id.details_layout);
        assertEquals(View.VISIBLE, details.getVisibility());
        // Router on the 1st at midnight and Switch on the last day are both listed; the lost Cable
        // deal is left out.
        assertEquals(2, details.getChildCount());
        View router = details.getChildAt(0);
        assertEquals("Acme Ltd", text(router, R.id.company));
        assertEquals("Router deal", text(router, R.id.opportunity));
        assertEquals("Stage: Proposal", text(router, R.id.stage));
        // The date line includes the day of the week.
        String day = new SimpleDateFormat("EEE, dd-MMM-yyyy", Locale.ENGLISH).format(at(1, 1, 0, 0));
        assertEquals("Value: $1,500 by " + day, text(router, R.id.eov_eod));
        assertEquals("Stage: Won", text(details.getChildAt(1), R.id.stage));

        // a tap opens the activity screen on that opportunity
        details.getChildAt(1).performClick();
        // The tap starts the activity screen with started_by_pipeline and the won deal's id in
        // opportunityID.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VariousTaskActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("started_by_pipeline", false));
        assertEquals(wonId, intent.getLongExtra("opportunityID", 0));
        VariousTaskActivity activityScreen = Robolectric.buildActivity(VariousTaskActivity.class, intent).setup().get();
        idle();
        assertEquals("Switch deal (Acme Ltd)", text(activityScreen, R.id.opportunity_autocomplete));

        // a second tap folds the details away
        next.findViewById(R.id.details_button).performClick();
        assertEquals(View.GONE, details.getVisibility());
        // Folding also removes the detail rows, so a later expand builds them again.
        assertEquals(0, details.getChildCount());
    }

    @Test
    public void pipelineRangeWidensWithArrowsAndNarrowsWithPicker()
    {
        // the screens refuse a past expected date, so last month's won deal is stored directly
        OpportunityDetails old = new OpportunityDetails();
        old.companyId = mCompanyId;
        old.opportunityName = "Old deal";
        // Stage 5 is the stage the other tests see as Won, so this deal counts toward the month's
        // total.
        old.stageId = 5;
        old.eov = "900";
        old.eod = at(-1, 15, 0, 0);
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        db.addOpportunity(old);
        db.close();
        opportunity("Server deal", "4000", at(2, 10, 0, 0), null);
        PipelineListActivity activity = fromMenu(R.id.action_pipeline, PipelineListActivity.class);
        // Only the month two ahead is in the default range; last month is outside it.
        assertEquals(1, rows(activity, R.id.pipelie_recyclerView).size());

        // The previous-month arrow moves the start back one month, bringing the old deal's month
        // in as the first row.
        activity.findViewById(R.id.prev_month).performClick();
        idle();
        assertEquals(monthLabel(-1), text(activity, R.id.from_month));
        List<View> rows = rows(activity, R.id.pipelie_recyclerView);
        assertEquals(2, rows.size());
        assertEquals(":  $900", text(rows.get(0), R.id.total_eov));

        // pick the current month as the end: the later month leaves the list
        activity.findViewById(R.id.to_month).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The dialog holds two pickers; found in view-tree order, the first takes Calendar.MONTH
        // (0-based) and the second the year.
        findPickers(dialog.getWindow().getDecorView(), pickers);
        Calendar now = Calendar.getInstance();
        pickers.get(0).setValue(now.get(Calendar.MONTH));
        pickers.get(1).setValue(now.get(Calendar.YEAR));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(monthLabel(0), text(activity, R.id.to_month));
        // With the end at this month only the old deal's month stays.
        assertEquals(1, rows(activity, R.id.pipelie_recyclerView).size());
    }

    private static void findPickers(View view, List<NumberPicker> pickers)
    {
        // Depth-first walk, so pickers are collected in the order they sit in the view tree.
        if (view instanceof NumberPicker)
            pickers.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findPickers(((ViewGroup) view).getChildAt(i), pickers);
    }

    @Test
    public void emptyPipelineShowsNoResultAndClosedTrialOpensSubscription()
    {
        PipelineListActivity activity = fromMenu(R.id.action_pipeline, PipelineListActivity.class);
        // With no opportunities the list is hidden and the no-result text shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_result).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pipelie_recyclerView).getVisibility());

        // with the trial over and nothing bought, the details are the subscription screen's
        opportunity("Router deal", "1500", at(13, 5, 0, 0), null);
        // commit writes the preference at once, before the details tap reads it.
        AppController.getInstance().getPrefsManager().edit().putBoolean("is_trial_valid", false).commit();
        activity.findViewById(R.id.next_month).performClick();
        idle();
        assertEquals(monthLabel(13), text(activity, R.id.to_month));
        View row = rows(activity, R.id.pipelie_recyclerView).get(0);
        row.findViewById(R.id.details_button).performClick();
        // The details stay folded and the subscription screen is started instead.
        assertEquals(View.GONE, row.findViewById(R.id.details_layout).getVisibility());
        assertEquals(SubscriptionScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------
    // Sales quota
    // ---------------------------------------------------------------------------------------

    private Intent mAddIntent;

    /** opens the add screen from the quota screen's button, as the quota screen starts it */
    private AddSalesQuotaActivity openAddQuota(SalesQuotaActivity quotas)
    {
        quotas.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(quotas).getNextStartedActivityForResult();
        // The quota screen uses request code 100 for the add screen.
        assertEquals(100, started.requestCode);
        mAddIntent = started.intent;
        // Built from the very intent the quota screen started, so it sees the same extras.
        AddSalesQuotaActivity add = Robolectric.buildActivity(AddSalesQuotaActivity.class, started.intent).setup().get();
        idle();
        return add;
    }

    /** types the amount, ticks the months (0 = this month) and saves */
    private static void saveQuota(AddSalesQuotaActivity add, String amount, int... months)
    {
        ((EditText) add.findViewById(R.id.edittext_eov)).setText(amount);
        GridView grid = add.findViewById(R.id.months_gridview);
        for (int month : months)
            grid.getChildAt(month).performClick();
        // Saving is a menu action, so it is clicked through the shadow's menu item.
        shadowOf(add).clickMenuItem(R.id.action_save);
    }

    private static float[] chartSeries(SalesQuotaActivity quotas, int index)
    {
        // Reads the y-value of every entry in data set index (0 for quota, 1 for won value).
        ILineDataSet set = ((LineChart) quotas.findViewById(R.id.chart1)).getData().getDataSetByIndex(index);
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = set.getEntryForIndex(i).getY();
        return values;
    }

    @Test
    public void quotaAddedForNextMonthIsListedWithActualAndCharted()
    {
        opportunity("Switch deal", "2500", at(1, 0, 0, 0), "Won");
        SalesQuotaActivity quotas = fromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        // No quotas yet, so the no-result text shows.
        assertEquals(View.VISIBLE, quotas.findViewById(R.id.no_result).getVisibility());
        SimpleDateFormat range = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        // The list covers six months, this month through five months ahead.
        assertEquals(range.format(at(0, 1, 12, 0)) + "  to  " + range.format(at(5, 1, 12, 0)),
                text(quotas, R.id.month_range));

        AddSalesQuotaActivity add = openAddQuota(quotas);
        assertEquals("Expected Order Value ($)", text(add, R.id.eov_label));
        GridView grid = add.findViewById(R.id.months_gridview);
        // Twelve month boxes, with index 1 holding next month's label.
        assertEquals(12, grid.getChildCount());
        String nextMonth = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(at(1, 1, 12, 0));
        assertEquals(nextMonth, ((CheckBox) grid.getChildAt(1)).getText().toString());
        saveQuota(add, "2000", 1);
        // The amount is reformatted with grouping when saved.
        assertEquals("2,000", text(add, R.id.edittext_eov));
        assertTrue(add.isFinishing());
        // RESULT_OK goes back to the caller, but the quota list reloads only once receiveResult
        // delivers it below.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();
        List<View> rows = rows(quotas, R.id.quota_recyclerView);
        assertEquals(1, rows.size());
        assertEquals(monthLabel(1), text(rows.get(0), R.id.month) + " " + text(rows.get(0), R.id.year));
        assertEquals("$ 2,000", text(rows.get(0), R.id.order_eov));
        assertEquals("$ 2,500", text(rows.get(0), R.id.actual_eov));
        // Remaining is the quota minus the won value: 2,000 − 2,500 = −500.
        assertEquals("$ -500", text(rows.get(0), R.id.remaining_eov)); // the won value passes the quota

        // the report tab: six months from this one and a trailing zero point, quota against won value
        LineChart chart = quotas.findViewById(R.id.chart1);
        assertEquals("Expected", chart.getData().getDataSetByIndex(0).getLabel());
        assertEquals("Actual", chart.getData().getDataSetByIndex(1).getLabel());
        // Seven points: index 0 is this month, index 1 next month, up to five months ahead, then a
        // trailing zero.
        assertTrue(Arrays.equals(new float[]{0, 2000, 0, 0, 0, 0, 0}, chartSeries(quotas, 0)));
        assertTrue(Arrays.equals(new float[]{0, 2500, 0, 0, 0, 0, 0}, chartSeries(quotas, 1)));

        // the report tab hides the add button
        ((ViewPager) quotas.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager is the report tab.
        assertEquals(View.GONE, quotas.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void quotaIsDeletedOnlyAfterYes()
    {
        SalesQuotaActivity quotas = fromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        // A quota for the month two ahead, fed back with RESULT_OK so the list shows it.
        saveQuota(openAddQuota(quotas), "5000", 2);
        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();

        View row = rows(quotas, R.id.quota_recyclerView).get(0);
        row.findViewById(R.id.delete_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Answering No leaves the stored quota.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, quotaRows());

        row.findViewById(R.id.delete_button).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\nDelete ?\n", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, quotaRows());
        assertEquals(0, quotas.<RecyclerView>findViewById(R.id.quota_recyclerView).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, quotas.findViewById(R.id.no_result).getVisibility());
        // new float[7] is seven zeros, so the quota series is empty after the delete.
        assertTrue(Arrays.equals(new float[7], chartSeries(quotas, 0)));
    }

    private int quotaRows()
    {
        // Counts stored quotas straight from the adapter's cursor, closing the cursor and the
        // adapter afterwards.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        Cursor cursor = db.getAllSalesQuotas();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void quotaNeedsAnAmountAndAMonthAndReplacesTheMonthsQuota()
    {
        SalesQuotaActivity quotas = fromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        AddSalesQuotaActivity add = openAddQuota(quotas);
        // An empty amount is refused even with a month ticked.
        saveQuota(add, "", 1);
        assertEquals("Enter valid eov!", ShadowToast.getTextOfLatestToast());
        // Zero is refused like an empty amount; month 1 is still ticked from the call before.
        saveQuota(add, "0");
        assertEquals("Enter valid eov!", ShadowToast.getTextOfLatestToast());
        // unticking the month again leaves none chosen
        saveQuota(add, "300", 1);
        assertEquals("Select target month!", ShadowToast.getTextOfLatestToast());
        // Refused saves keep the add screen open and store nothing.
        assertFalse(add.isFinishing());
        assertEquals(0, quotaRows());

        // Two add screens save quotas for the same month; mAddIntent holds the later one, and the
        // list then shows a single row with the later amount of 1,200.
        saveQuota(openAddQuota(quotas), "1000", 3);
        saveQuota(openAddQuota(quotas), "1200", 3);
        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();
        List<View> rows = rows(quotas, R.id.quota_recyclerView);
        assertEquals(1, rows.size());
        assertEquals("$ 1,200", text(rows.get(0), R.id.order_eov));
    }
}
