/*
 * Robolectric tests of the master-data screens reached from MainActivity's menu: the currency
 * list, and MasterManipulationActivity, whose spinner chooses the master shown (positions 1 to 6:
 * activity types, expense types, categories, products, stages, sources; 0 shows none).
 * openFromMenu stores a profile name, starts MainActivity, clicks a menu item and builds the
 * started screen from the captured intent, and openMaster then selects a spinner position. Tests
 * drive dialogs looked up by fragment tag, read list rows through shownNames and row, and
 * cross-check the tables with Screens.query. The trial and purchase preferences decide whether add
 * and edit open a dialog or SubscriptionScreen.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.text;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.OpportunityDetails;

/**
 * Each test builds fresh screens; some reset the static MainActivity.mReloadActivities first so a
 * later true proves the step under test set it.
 */
@RunWith(RobolectricTestRunner.class)
public class MastersTest
{
    /** opens the screen from MainActivity's menu as the user does */
    private static <T extends android.app.Activity> T openFromMenu(int menuId, Class<T> screen)
    {
        // a profile is saved, so MainActivity does not open the profile screen of a first run
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("u_f_name", "Ann").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuId);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Fails early if the menu item started a different screen, before the intent is used to
        // build it.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building from the captured intent passes along any extras MainActivity put in it.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // Runs posted main-looper work, such as the first list load, before the caller looks at
        // views.
        idle();
        return activity;
    }

    private static MasterManipulationActivity openMaster(int position)
    {
        MasterManipulationActivity activity = openFromMenu(R.id.action_masters, MasterManipulationActivity.class);
        ((Spinner) activity.findViewById(R.id.master_spinner)).setSelection(position);
        idle();
        return activity;
    }

    /** the names the master list shows, top to bottom */
    private static List<String> shownNames(MasterManipulationActivity activity)
    {
        ListView list = activity.findViewById(R.id.master_list);
        List<String> names = new ArrayList<>();
        // A hidden list yields no names, so contains checks fail instead of reading stale rows.
        if (list.getVisibility() != View.VISIBLE)
            return names;
        // getChildCount counts only rows that are laid out, which covers these short lists.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.master_name));
        return names;
    }

    private static View row(MasterManipulationActivity activity, String name)
    {
        ListView list = activity.findViewById(R.id.master_list);
        // A missing name gives index -1, for which getChildAt returns null, so the caller fails on
        // its next call.
        return list.getChildAt(shownNames(activity).indexOf(name));
    }

    private static AlertDialog dialog(MasterManipulationActivity activity, String tag)
    {
        idle();
        // Idling first lets a fragment transaction committed by a click finish, so the tag lookup
        // sees the dialog.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no such dialog was opened; the gating test relies on this.
        return (fragment == null) ? null : (AlertDialog) fragment.getDialog();
    }

    private static void save(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button saves or confirms; idling lets the database write and list refresh
        // finish.
        idle();
    }

    @Test
    public void defaultCurrencyPickedFromTheList()
    {
        MainActivity.mReloadActivities = false;
        CurrencyListActivity activity = openFromMenu(R.id.action_currency, CurrencyListActivity.class);
        ListView list = activity.findViewById(R.id.currencies_listview);
        // Eight currencies are offered; the dollar is first and checked while no default is
        // stored.
        assertEquals(8, list.getAdapter().getCount());
        View dollar = list.getChildAt(0);
        assertEquals("$", text(dollar, R.id.currency_symbol));
        assertTrue(((RadioButton) dollar.findViewById(R.id.radio)).isChecked());

        // the current default asks nothing
        dollar.findViewById(R.id.activity_item).performClick();
        idle();
        // Tapping the current default opens no confirmation dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("con_dialog"));

        View euro = list.getChildAt(1);
        assertEquals("Euro", text(euro, R.id.currency_name));
        euro.findViewById(R.id.activity_item).performClick();
        idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("con_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming the Euro stores its symbol and id 2, sets the reload flag, shows a toast and
        // moves the radio check to its row.
        assertEquals("\u20AC", PreferenceManager.getDefaultSharedPreferences(activity).getString("default_currency_symbol", "$"));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getLong("default_currency_id", 1));
        assertTrue(MainActivity.mReloadActivities);
        assertEquals("Currency has been set!", ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radio)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());
    }

    /**
     * Each gated-by-plan master with a name-only dialog: add, the same name again refused, rename, delete;
     * the list and the table agree after each step.
     */
    @Test
    public void mastersAddedRenamedAndDeletedThroughTheirDialogs()
    {
        // Positions 1, 2, 3 and 6 of the master spinner; products and stages need other fields and
        // have their own tests.
        Object[][] kinds = {
                // spinner position, dialog tag, name field, table column, duplicate message
                {1, "type_dialog", R.id.edittext_activity_type, "activityTypeName FROM activity_types", "activity type"},
                {2, "type_dialog", R.id.edittext_expense_type, "expenseTypeName FROM expense_types", "expense type"},
                {3, "cat_dialog", R.id.edittext_category, "categoryName FROM product_categories", "category"},
                {6, "source_dialog", R.id.edittext_source, "sourceName FROM sources", "source"}};
        for (Object[] kind : kinds) {
            MasterManipulationActivity activity = openMaster((Integer) kind[0]);
            String tag = (String) kind[1];
            int field = (Integer) kind[2];
            // The first word of the column clause is the column, e.g. "SELECT activityTypeName
            // FROM activity_types WHERE activityTypeName LIKE ?"; the pattern "Partner%" matches
            // both "Partner" and the later "Partners", and the test expects "" when no row
            // matches.
            String select = "SELECT " + kind[3] + " WHERE " + ((String) kind[3]).split(" ")[0] + " LIKE ?";

            shadowOf(activity).clickMenuItem(R.id.action_add_master);
            AlertDialog add = dialog(activity, tag);
            ((EditText) add.findViewById(field)).setText(" Partner ");
            GridView icons = add.findViewById(R.id.icons_gridview);
            // Only the activity-type dialog has an icon grid; position 4 is stored as
            // ic_activity_type_icon_5.
            if (icons != null)
                icons.performItemClick(icons.getChildAt(4), 4, 0);
            save(add);
            assertFalse(add.isShowing());
            assertTrue(shownNames(activity).contains("Partner"));
            assertEquals("Partner", query(select, "Partner%"));
            // icons comes from the first dialog, so the later icon steps run only for activity
            // types.
            if (icons != null)
                assertEquals("ic_activity_type_icon_5",
                        query("SELECT imagePath FROM activity_types WHERE activityTypeName = ?", "Partner"));

            shadowOf(activity).clickMenuItem(R.id.action_add_master);
            AlertDialog again = dialog(activity, tag);
            ((EditText) again.findViewById(field)).setText("partner");
            if (icons != null)
                ((GridView) again.findViewById(R.id.icons_gridview)).performItemClick(null, 1, 0);
            save(again);
            // A refused save keeps the dialog open and leaves the single stored row unchanged.
            assertTrue(again.isShowing());
            assertEquals("Duplicate " + kind[4] + " found, try another name!", ShadowToast.getTextOfLatestToast());
            assertEquals("Partner", query(select, "Partner%"));
            // The refused dialog is closed by hand before the edit step.
            again.dismiss();
            idle();

            row(activity, "Partner").findViewById(R.id.edit_button).performClick();
            AlertDialog edit = dialog(activity, tag);
            EditText name = edit.findViewById(field);
            // Edit opens the same dialog filled with the stored name.
            assertEquals("Partner", name.getText().toString());
            name.setText("Partners");
            save(edit);
            assertFalse(edit.isShowing());
            assertTrue(shownNames(activity).contains("Partners"));
            assertEquals("Partners", query(select, "Partner%"));

            row(activity, "Partners").findViewById(R.id.delete_button).performClick();
            // Delete goes through a separate confirmation dialog tagged "delete_confirmation".
            save(dialog(activity, "delete_confirmation"));
            assertEquals("deleted!", ShadowToast.getTextOfLatestToast());
            assertFalse(shownNames(activity).contains("Partners"));
            // After the delete, neither name matches, so the query yields an empty string.
            assertEquals("", query(select, "Partner%"));
        }
    }

    /** a product keeps its category and price through an edit; its name is unique within a category */
    @Test
    public void productAddedAndEditedKeepsItsPrice()
    {
        MasterManipulationActivity activity = openMaster(4);
        shadowOf(activity).clickMenuItem(R.id.action_add_master);
        AlertDialog add = dialog(activity, "product_dialog");
        // A new product starts in the "Other" category.
        assertEquals("Other", ((Spinner) add.findViewById(R.id.product_cat_spinner)).getSelectedItem());
        ((EditText) add.findViewById(R.id.edittext_product)).setText("Widget");
        ((EditText) add.findViewById(R.id.edittext_price)).setText("250");
        save(add);
        assertEquals(List.of("Widget"), shownNames(activity));
        // Price and category name are joined in one value so one assertion covers both columns.
        assertEquals("250 Other", query("SELECT p.price || ' ' || c.categoryName FROM products p "
                + "JOIN product_categories c ON c.categoryId = p.categoryId WHERE productName = ?", "Widget"));

        shadowOf(activity).clickMenuItem(R.id.action_add_master);
        AlertDialog again = dialog(activity, "product_dialog");
        ((EditText) again.findViewById(R.id.edittext_product)).setText("Widget");
        save(again);
        // Here the duplicate check is scoped to the category, as the message says.
        assertEquals("Duplicate product found for this category, try another name!", ShadowToast.getTextOfLatestToast());
        again.dismiss();

        // products are always counted as used, so only edit is offered
        assertEquals(View.GONE, row(activity, "Widget").findViewById(R.id.delete_button).getVisibility());
        row(activity, "Widget").findViewById(R.id.edit_button).performClick();
        AlertDialog edit = dialog(activity, "product_dialog");
        // The edit dialog is filled with the stored price, so renaming alone keeps price and
        // category.
        assertEquals("250", ((EditText) edit.findViewById(R.id.edittext_price)).getText().toString());
        ((EditText) edit.findViewById(R.id.edittext_product)).setText("Widget Pro");
        save(edit);
        assertEquals(List.of("Widget Pro"), shownNames(activity));
        assertEquals("250 Other", query("SELECT p.price || ' ' || c.categoryName FROM products p "
                + "JOIN product_categories c ON c.categoryId = p.categoryId WHERE productName = ?", "Widget Pro"));
    }

    private static String stagesInOrder()
    {
        // Yields "name:sequence" pairs in sequence order, joined with "|", as the assertions read
        // them.
        return query("SELECT stageName || ':' || sequenceNumber FROM stages ORDER BY sequenceNumber");
    }

    /** a new stage goes before the two closing stages; an edit keeps order and closing state; a delete renumbers */
    @Test
    public void stageAddedEditedAndDeleted()
    {
        MasterManipulationActivity activity = openMaster(5);
        shadowOf(activity).clickMenuItem(R.id.action_add_master);
        AlertDialog add = dialog(activity, "stage_dialog");
        ((EditText) add.findViewById(R.id.edittext_stage)).setText("Demo");
        save(add);
        // Demo takes sequence 5 and the two closing stages shift to 6 and 7.
        assertEquals(List.of("Lead", "Qualified", "Proposal", "Negotiation", "Demo", "Won", "Lost"), shownNames(activity));
        assertEquals("Lead:1|Qualified:2|Proposal:3|Negotiation:4|Demo:5|Won:6|Lost:7",
                stagesInOrder());

        row(activity, "Lost").findViewById(R.id.edit_button).performClick();
        AlertDialog edit = dialog(activity, "stage_dialog");
        ((EditText) edit.findViewById(R.id.edittext_stage)).setText("Lost deal");
        save(edit);
        assertEquals("Lead:1|Qualified:2|Proposal:3|Negotiation:4|Demo:5|Won:6|Lost deal:7",
                stagesInOrder());
        // Renaming leaves this closing stage's two status columns as they were.
        assertEquals("2 1", query("SELECT wonStatus || ' ' || archiveStatus FROM stages WHERE stageName = ?", "Lost deal"));

        row(activity, "Lead").findViewById(R.id.edit_button).performClick();
        AlertDialog rename = dialog(activity, "stage_dialog");
        ((EditText) rename.findViewById(R.id.edittext_stage)).setText("New lead");
        save(rename);
        // Renaming the first stage keeps sequence 1.
        assertTrue(stagesInOrder().startsWith("New lead:1|"));

        row(activity, "Demo").findViewById(R.id.delete_button).performClick();
        save(dialog(activity, "delete_confirmation"));
        // Deleting Demo closes the gap: Won and Lost move down to 5 and 6.
        assertEquals("New lead:1|Qualified:2|Proposal:3|Negotiation:4|Won:5|Lost deal:6",
                stagesInOrder());
    }

    private static void touch(View list, int action, View row)
    {
        long now = SystemClock.uptimeMillis();
        // The touch lands a third of the way across the list and at the vertical middle of the
        // given row, with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, list.getWidth() / 3f, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** the user long-presses a stage, drags it to the top and lets go: the new order is stored and kept */
    @Test
    public void stagesReorderedByDragAndDrop()
    {
        MainActivity.mReloadActivities = false;
        MasterManipulationActivity activity = openMaster(5);
        ListView list = activity.findViewById(R.id.master_list);
        touch(list, MotionEvent.ACTION_DOWN, row(activity, "Proposal"));
        // Holding the press for a second lets the long-press timeout fire, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moving over Qualified and then Lead carries the dragged row to the top.
        touch(list, MotionEvent.ACTION_MOVE, row(activity, "Qualified"));
        idle();
        touch(list, MotionEvent.ACTION_MOVE, row(activity, "Lead"));
        idle();
        touch(list, MotionEvent.ACTION_UP, row(activity, "Proposal"));
        idle();

        // Proposal moves to the top and the rows it passed shift down by one.
        assertEquals(List.of("Proposal", "Lead", "Qualified", "Negotiation", "Won", "Lost"), shownNames(activity));
        assertEquals("Proposal:1|Lead:2|Qualified:3|Negotiation:4|Won:5|Lost:6", stagesInOrder());
        assertTrue(MainActivity.mReloadActivities);
        // A freshly opened screen reads the table again, so this proves the new order was stored.
        assertEquals(List.of("Proposal", "Lead", "Qualified", "Negotiation", "Won", "Lost"), shownNames(openMaster(5)));
    }

    private static void assertOpensSubscription(MasterManipulationActivity activity)
    {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start; a
        // null result fails here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionScreen.class.getName(), started.getComponent().getClassName());
    }

    /** after the trial, unpaid: activity types, expense types, stages and sources lead to the subscription screen */
    @Test
    public void gatedMastersNeedTrialOrPurchase()
    {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("is_trial_valid", false).commit();
        // Position 0 shows no master, so add only asks for a choice.
        MasterManipulationActivity activity = openMaster(0);
        shadowOf(activity).clickMenuItem(R.id.action_add_master);
        assertEquals("Select master from the below list!", ShadowToast.getTextOfLatestToast());

        Spinner spinner = activity.findViewById(R.id.master_spinner);
        // For each gated master, both add and the edit button of the first row lead to the
        // subscription screen.
        for (int position : new int[]{1, 2, 5, 6}) {
            spinner.setSelection(position);
            idle();
            shadowOf(activity).clickMenuItem(R.id.action_add_master);
            assertOpensSubscription(activity);
            ((ListView) activity.findViewById(R.id.master_list)).getChildAt(0).findViewById(R.id.edit_button).performClick();
            assertOpensSubscription(activity);
        }
        // No source dialog was created by the gated taps.
        assertNull(dialog(activity, "source_dialog"));

        // Categories are not gated: the add dialog opens and no screen is started.
        spinner.setSelection(3);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_add_master);
        assertNotNull(dialog(activity, "cat_dialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An expiry date one day ahead counts as a purchase, so sources open their dialog on a new
        // screen.
        prefs.edit().putLong("in_app_expiry_date", System.currentTimeMillis() + 86400000L).commit();
        MasterManipulationActivity paid = openMaster(6);
        shadowOf(paid).clickMenuItem(R.id.action_add_master);
        assertNotNull(dialog(paid, "source_dialog"));
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    /** a source or stage that an opportunity uses, and the closing stages, offer no delete */
    @Test
    public void usedMastersOfferNoDelete()
    {
        // The opportunity is inserted directly with the Qualified stage and the Referral source,
        // both looked up by name.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = "Acme";
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = db.addCompany(company);
        opportunity.opportunityName = "Acme roll-out";
        opportunity.stageId = Long.parseLong(query("SELECT stageId FROM stages WHERE stageName = ?", "Qualified"));
        opportunity.sourceId = Long.parseLong(query("SELECT sourceId FROM sources WHERE sourceName = ?", "Referral"));
        db.addOpportunity(opportunity);
        db.close();

        MasterManipulationActivity sources = openMaster(6);
        // The used source hides delete, while an unused one keeps it.
        assertEquals(View.GONE, row(sources, "Referral").findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, row(sources, "Website").findViewById(R.id.delete_button).getVisibility());

        MasterManipulationActivity stages = openMaster(5);
        // The used stage and both closing stages hide delete; the unused Lead keeps it.
        for (String used : new String[]{"Qualified", "Won", "Lost"})
            assertEquals(View.GONE, row(stages, used).findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, row(stages, "Lead").findViewById(R.id.delete_button).getVisibility());
    }
}
