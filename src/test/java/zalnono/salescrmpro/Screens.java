package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.OpportunityDetails;

/**
 * Drives the app's screens in tests as a user does: menu entries, typed text, drop-down rows,
 * spinners, popup menus, pickers and dialog buttons; reads the database file and stores an opportunity
 */
public class Screens
{
    /**
     * A fresh phone for each test: the screens' background tasks run in place, so a test sees their
     * result after idle(), and the file provider forgets the folders of the previous test's phone
     */
    public static void setUpPhone() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds, while background work reaches the local server */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** starts MainActivity, picks the menu entry and builds the screen it starts */
    public static <T extends Activity> T fromMenu(int menuItemId, Class<T> screen)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItemId);
        return start(shadowOf(main).getNextStartedActivity(), screen);
    }

    /** builds the screen an intent starts */
    public static <T extends Activity> T start(Intent intent, Class<T> screen)
    {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** the text of the view with the id, in the row or on the screen */
    public static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** types text into a field */
    public static void type(TextView view, String text)
    {
        view.setText(text);
        idle();
    }

    /** taps the drop-down row of an autocomplete field whose main label reads the text */
    public static void pick(AutoCompleteTextView view, String label)
    {
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) view.getParent());
            if (label.equals(((TextView) row.findViewById(R.id.main_label)).getText().toString())) {
                view.getOnItemClickListener().onItemClick(null, row, i, i);
                idle();
                return;
            }
        }
        fail("no drop-down row " + label);
    }

    /** selects the spinner row with the text */
    public static void select(Spinner spinner, String label)
    {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail("no spinner row " + label);
    }

    public static String selected(Spinner spinner)
    {
        return spinner.getSelectedItem().toString();
    }

    /** taps the view and then the entry of the popup menu it opens */
    public static void popup(View anchor, String title)
    {
        anchor.performClick();
        idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no popup entry " + title);
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** sets the date of the open date picker to the day of the calendar and confirms it */
    public static void pickDate(Calendar day)
    {
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** sets the time of the open time picker and confirms it */
    public static void pickTime(int hourOfDay, int minute)
    {
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hourOfDay, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** taps a button of the alert dialog shown last and returns its message */
    public static String answer(int button)
    {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AlertDialog alert = (AlertDialog) dialog;
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(button).performClick();
        idle();
        return message;
    }

    /** today (or days away from it) at local midnight */
    public static Calendar day(int daysFromToday)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return calendar;
    }

    /** every column of every row the query returns, as text, joined by "|" */
    public static String query(String sql, Object... args)
    {
        String[] selection = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selection[i] = String.valueOf(args[i]);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(CRMDatabaseAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder result = new StringBuilder();
        Cursor cursor = db.rawQuery(sql, selection);
        int values = 0;
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                result.append(values++ > 0 ? "|" : "").append(cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        return result.toString();
    }

    /**
     * stores an opportunity of the company at stage Lead, worth 1000 in 30 days, linked to the company's
     * first contact when it has one; returns its id
     */
    public static long opportunity(CRMDatabaseAdapter db, long companyId, String name)
    {
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = companyId;
        opportunity.opportunityName = name;
        opportunity.stageId = 1;
        opportunity.eov = "1000";
        opportunity.eod = day(30).getTimeInMillis();
        opportunity.createdOn = System.currentTimeMillis();
        long id = db.addOpportunity(opportunity);
        db.addOpportunitiesContacts(id, Long.parseLong("0" + query("SELECT contactId FROM contacts WHERE companyId = ? "
                + "ORDER BY contactId LIMIT 1", companyId)), companyId);
        return id;
    }
}
