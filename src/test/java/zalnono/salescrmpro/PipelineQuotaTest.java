package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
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
import zalnono.salescrmpro.adapters.OpportunityDetails;

@RunWith(RobolectricTestRunner.class)
public class PipelineQuotaTest
{
    // seeded stages
    private static final long WON = 5;

    private final Application mContext = RuntimeEnvironment.getApplication();
    private long mCompanyId;

    @Before
    public void setUp()
    {
        // the screens' AsyncTasks run their background part at once; results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = "Acme Ltd";
        mCompanyId = db.addCompany(company);
        db.close();
    }

    /** local time in the month monthsAhead from now, on the given day (0 = the month's last) and time */
    private static long at(int monthsAhead, int day, int hour, int minute)
    {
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
        calendar.setTimeInMillis(at(monthsAhead, 1, 12, 0));
        return CRMUtility.mMonthsArrayUpper[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    private long storeOpportunity(String name, long stageId, String eov, long eod)
    {
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = mCompanyId;
        opportunity.opportunityName = name;
        opportunity.stageId = stageId;
        opportunity.eov = eov;
        opportunity.eod = eod;
        opportunity.createdOn = System.currentTimeMillis();
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        long id = db.addOpportunity(opportunity);
        db.close();
        return id;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** opens the screen from MainActivity's menu entry as the user does */
    private <T extends Activity> T openFromMenu(int menuId, Class<T> screen)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(menuId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<View> rows(Activity activity, int recyclerId)
    {
        RecyclerView recycler = activity.findViewById(recyclerId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        return rows;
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
        assertEquals(100, started.requestCode);
        mAddIntent = started.intent;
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
        shadowOf(add).clickMenuItem(R.id.action_save);
    }

    private static float[] chartSeries(SalesQuotaActivity quotas, int index)
    {
        ILineDataSet set = ((LineChart) quotas.findViewById(R.id.chart1)).getData().getDataSetByIndex(index);
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = set.getEntryForIndex(i).getY();
        return values;
    }

    @Test
    public void quotaAddedForNextMonthIsListedWithActualAndCharted()
    {
        storeOpportunity("Switch deal", WON, "2500", at(1, 0, 23, 30));
        SalesQuotaActivity quotas = openFromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        assertEquals(View.VISIBLE, quotas.findViewById(R.id.no_result).getVisibility());
        SimpleDateFormat range = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        assertEquals(range.format(at(0, 1, 12, 0)) + "  to  " + range.format(at(5, 1, 12, 0)),
                ((TextView) quotas.findViewById(R.id.month_range)).getText().toString());

        AddSalesQuotaActivity add = openAddQuota(quotas);
        assertEquals("Expected Order Value ($)", ((TextView) add.findViewById(R.id.eov_label)).getText().toString());
        GridView grid = add.findViewById(R.id.months_gridview);
        assertEquals(12, grid.getChildCount());
        String nextMonth = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(at(1, 1, 12, 0));
        assertEquals(nextMonth, ((CheckBox) grid.getChildAt(1)).getText().toString());
        saveQuota(add, "10000", 1);
        assertEquals("10,000", ((EditText) add.findViewById(R.id.edittext_eov)).getText().toString());
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();
        List<View> rows = rows(quotas, R.id.quota_recyclerView);
        assertEquals(1, rows.size());
        assertEquals(monthLabel(1), text(rows.get(0), R.id.month) + " " + text(rows.get(0), R.id.year));
        assertEquals("$ 10,000", text(rows.get(0), R.id.order_eov));
        assertEquals("$ 2,500", text(rows.get(0), R.id.actual_eov));
        assertEquals("$ 7,500", text(rows.get(0), R.id.remaining_eov));

        // the report tab: six months from this one and a trailing zero point, quota against won value
        LineChart chart = quotas.findViewById(R.id.chart1);
        assertEquals("Expected", chart.getData().getDataSetByIndex(0).getLabel());
        assertEquals("Actual", chart.getData().getDataSetByIndex(1).getLabel());
        assertTrue(Arrays.equals(new float[]{0, 10000, 0, 0, 0, 0, 0}, chartSeries(quotas, 0)));
        assertTrue(Arrays.equals(new float[]{0, 2500, 0, 0, 0, 0, 0}, chartSeries(quotas, 1)));

        // the report tab hides the add button
        ((ViewPager) quotas.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals(View.GONE, quotas.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void quotaIsDeletedOnlyAfterYes()
    {
        SalesQuotaActivity quotas = openFromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        saveQuota(openAddQuota(quotas), "5000", 2);
        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();

        View row = rows(quotas, R.id.quota_recyclerView).get(0);
        row.findViewById(R.id.delete_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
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
        assertTrue(Arrays.equals(new float[7], chartSeries(quotas, 0)));
    }

    private int quotaRows()
    {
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
        SalesQuotaActivity quotas = openFromMenu(R.id.action_sales_quota, SalesQuotaActivity.class);
        AddSalesQuotaActivity add = openAddQuota(quotas);
        saveQuota(add, "", 1);
        assertEquals("Enter valid eov!", ShadowToast.getTextOfLatestToast());
        saveQuota(add, "0");
        assertEquals("Enter valid eov!", ShadowToast.getTextOfLatestToast());
        // unticking the month again leaves none chosen
        saveQuota(add, "300", 1);
        assertEquals("Select target month!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, quotaRows());

        saveQuota(openAddQuota(quotas), "1000", 3);
        saveQuota(openAddQuota(quotas), "1200", 3);
        shadowOf(quotas).receiveResult(mAddIntent, Activity.RESULT_OK, null);
        idle();
        List<View> rows = rows(quotas, R.id.quota_recyclerView);
        assertEquals(1, rows.size());
        assertEquals("$ 1,200", text(rows.get(0), R.id.order_eov));
    }
}
