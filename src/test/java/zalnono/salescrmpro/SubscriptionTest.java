/*
 * Tests the subscription screen and MainActivity's subscription prompt under Robolectric, with the
 * screens' background tasks run on the calling thread. Most tests open the screen through
 * MainActivity's menu and then drive it by a tap, a purchases broadcast or a missing network. They
 * then check the texts shown, which views are visible and the subscription and expiry dates left
 * in the default preferences. TestPurchases decides what purchase the screen finds. The @After
 * hook resets it and MainActivity's static reload flag, because both outlive a single test.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.text;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest
{
    /**
     * The app's default preferences: tests seed keys here before a screen opens and read back the
     * subscription and expiry dates the screen stores.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set only by openFromMenu and kept so the restore test can bring MainActivity back after the
     * subscription screen closes.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void runTasksInPlace()
    {
        // background work of the screens runs on the calling thread, results come with the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a profile is saved, so MainActivity does not open the profile screen of a first run
        mPrefs.edit().putString("u_f_name", "Ann").commit();
    }

    @After
    public void unpaid()
    {
        // Puts the stub back to purchase time 0 and not renewing, so the next test starts with no
        // purchase found.
        TestPurchases.setPurchased(0, false);
        // This flag is static, so a value left set by one test would still be set in the next test
        // run in the same JVM.
        MainActivity.mIsReloadForPurchased = false;
    }

    /** opens the subscription screen from MainActivity's menu as the user does */
    private SubscriptionScreen openFromMenu()
    {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mMain.get()).clickMenuItem(R.id.action_subscription);
        Intent started = shadowOf(mMain.get()).getNextStartedActivity();
        // Fails here if the menu entry started some other screen, rather than failing later with a
        // confusing cast or null.
        assertEquals(SubscriptionScreen.class.getName(), started.getComponent().getClassName());
        // Pauses and stops MainActivity as it would be when covered by the new screen, so a later
        // restart().resume() goes through its return path.
        mMain.pause().stop();
        SubscriptionScreen screen = Robolectric.buildActivity(SubscriptionScreen.class, started).setup().get();
        idle();
        return screen;
    }

    private static boolean shown(SubscriptionScreen screen, int id)
    {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** 15-Jan-2025 10:00 on the device clock */
    private static long purchaseTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Built in the default time zone, so the dates the screen formats read 15-Jan-2025
        // whatever zone the test machine uses.
        calendar.set(2025, Calendar.JANUARY, 15, 10, 0, 0);
        // Clearing the milliseconds lets the stored subscription date be compared with this value
        // exactly.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void menuOpensOfferWithYearlyPriceAndClearsAnEarlierExpiry()
    {
        // An expiry left from an earlier purchase; opening the offer must reset it to 0, as the
        // last assertion checks.
        mPrefs.edit().putLong("in_app_expiry_date", 1234L).commit();
        SubscriptionScreen screen = openFromMenu();
        assertEquals("Go Premium - Only $9.99/year", text(screen, R.id.package_details_view));
        assertTrue(shown(screen, R.id.features_view));
        assertFalse(shown(screen, R.id.purchased_view));
        assertTrue(shown(screen, R.id.bottom_layout));
        assertEquals(0, mPrefs.getLong("in_app_expiry_date", -1));
    }

    @Test
    public void subscribeEndsUnpaidWithAMessage()
    {
        SubscriptionScreen screen = openFromMenu();
        screen.findViewById(R.id.subscribe_button).performClick();
        idle();
        // The stub holds no purchase after the reset, so the tap ends with this toast, no new
        // screen and nothing stored.
        assertEquals("Restoring 3", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(shown(screen, R.id.purchased_view));
        assertTrue(shown(screen, R.id.bottom_layout));
        assertEquals(0, mPrefs.getLong("in_app_expiry_date", -1));
        assertFalse(MainActivity.mIsReloadForPurchased);
    }

    @Test
    public void restoreFindsAPaidSubscriptionAndStoresItsYearlyExpiry()
    {
        SubscriptionScreen screen = openFromMenu();
        // The purchase is set only after the screen has opened, so only the query the restore tap
        // makes can find it.
        TestPurchases.setPurchased(purchaseTime(), true);
        screen.findViewById(R.id.restore_button).performClick();
        idle();
        assertEquals("Your Subscription Details", text(screen, R.id.package_details_view));
        // With the renewing flag true, the text says "will renew on" and gives the date one year
        // after 15-Jan-2025.
        assertEquals("Package: Yearly Premium\nPrice: $9.99/year\nSubscribed On: 15-Jan-2025"
                + "\nYour package will renew on,\n15-Jan-2026", text(screen, R.id.purchased_view));
        assertFalse(shown(screen, R.id.features_view));
        assertFalse(shown(screen, R.id.bottom_layout));
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(purchaseTime());
        // Calendar.add gives the same local time one year on, here 15-Jan-2026 10:00.
        expiry.add(Calendar.YEAR, 1);
        assertEquals(purchaseTime(), mPrefs.getLong("in_app_sub_date", 0));
        assertEquals(expiry.getTimeInMillis(), mPrefs.getLong("in_app_expiry_date", 0));

        assertTrue(MainActivity.mIsReloadForPurchased);
        screen.finish();
        // Returning to MainActivity consumes the reload flag, which the purchase set and which
        // must be cleared afterwards.
        mMain.restart().resume();
        assertFalse(MainActivity.mIsReloadForPurchased);
    }

    @Test
    public void purchaseBroadcastQueriesAgainAndShowsANonRenewingExpiry()
    {
        SubscriptionScreen screen = openFromMenu();
        // A purchase that does not renew; no tap follows, so only the broadcast can make the
        // screen query again.
        TestPurchases.setPurchased(purchaseTime(), false);
        screen.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        // A purchase that does not renew is worded "will expires on", unlike the renewing "will
        // renew on".
        assertTrue(text(screen, R.id.purchased_view).endsWith("\nYour package will expires on,\n15-Jan-2026"));
        assertTrue(mPrefs.getLong("in_app_expiry_date", 0) > purchaseTime());
    }

    @Test
    public void offlineScreenTellsToCheckTheConnectionAndCloses()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows its alert as soon as it opens, before any
        // billing query.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SubscriptionScreen screen = openFromMenu();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Check your internet connection & try again!",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainOffersSubscriptionWhenTrialIsOverAndNoneIsBought()
    {
        // The trial is over and the stub holds no purchase, so the start screen prompts with
        // free_msg plus a newline.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_trial_valid", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.free_msg) + "\n",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SubscriptionScreen.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
