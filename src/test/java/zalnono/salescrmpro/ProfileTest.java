/*
 * Exercises the profile screen, GetUserInfoActivity, under Robolectric: how MainActivity reaches
 * it on first run or from the menu, what it reads from and writes to the default shared
 * preferences, its IP look-up and push-token capture, and registration through SaveUserInfoService
 * against a local server. Those preferences are the state shared by screens, service and
 * assertions. Most tests wait for the "u_IP" key, which the screen writes once its look-up ends,
 * before touching the screen. Overriding "ip_page_url" or "cloud_service_url" with a port where
 * nothing listens, or clearing the active network, drives the failure paths.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;
import static zalnono.salescrmpro.Screens.waitUntil;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;

import localserver.LocalServer;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.OpportunityDetails;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    /**
     * Application context from Robolectric; preferences, the database and every system service
     * used below are reached through it.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private SharedPreferences mPrefs;

    @Before
    public void setUp()
    {
        // Started before every test so the screen's IP look-up and the service's registration call
        // get an answer.
        LocalServices.start(mContext);
        // The same default preferences the app code reads, so values written here are seen by
        // activities built afterwards.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** builds the profile screen as the intent starts it and waits for its IP look-up */
    private GetUserInfoActivity openProfile(Intent intent) throws InterruptedException
    {
        // Fails early if the captured intent does not target the profile screen, instead of
        // building the wrong activity.
        assertEquals(GetUserInfoActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, which starts the background
        // look-up.
        GetUserInfoActivity profile = Robolectric.buildActivity(GetUserInfoActivity.class, intent).setup().get();
        waitUntil(() -> mPrefs.contains("u_IP"));
        return profile;
    }

    /** taps the e-mail button and answers the account picker */
    private static void pickAccount(GetUserInfoActivity profile, int result, String name)
    {
        // The e-mail field is a button that launches the account chooser rather than a text field.
        profile.findViewById(R.id.button_email).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Delivers the chooser's result straight to the activity. The name extra is sent even with
        // RESULT_CANCELED; the refusal test shows it is then ignored and a "Cancelled" toast
        // appears.
        shadowOf(profile).receiveResult(picker.intent, result, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /**
     * Writes a complete saved profile, as a finished first run would leave it, so tests can start
     * past the first-run path. commit() is synchronous, so activities built next already see it.
     */
    private void saveProfilePrefs()
    {
        mPrefs.edit().putString("u_f_name", "Ann").putString("new_u_f_name", "Ann").putString("u_l_name", "Lee")
                .putString("u_email", "ann.lee@example.com").putString("u_phone_number", "5550101")
                .putString("u_company", "Lee & Co").putString("u_timezone", "Europe/Berlin")
                .putString("u_IP", "127.0.0.1").putString("u_gcm_id", "token-1").commit();
    }

    @Test
    public void firstRunOpensTheProfileAndSavingLeadsToTheFirstOpportunity() throws Exception
    {
        // With empty preferences MainActivity treats this as a first run: it starts no service and
        // opens the profile screen instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(mContext).getNextStartedService());
        GetUserInfoActivity profile = openProfile(shadowOf(main).getNextStartedActivity());
        // The button reads "Next" on first run and "Save" when opened from the menu with a saved
        // profile.
        assertEquals("Next", text(profile, R.id.save_button));
        assertEquals("Tap here to select email id", text(profile, R.id.button_email));

        // The padded name is expected back as "Ann", so the screen trims input before storing it.
        type(profile.findViewById(R.id.edittext_first_name), " Ann ");
        type(profile.findViewById(R.id.edittext_last_name), "Lee");
        pickAccount(profile, Activity.RESULT_OK, "ann.lee@example.com");
        assertEquals("ann.lee@example.com", text(profile, R.id.button_email));
        type(profile.findViewById(R.id.edittext_phone_number), "5550101");
        type(profile.findViewById(R.id.edittext_company_name), "Lee & Co");
        ((CheckBox) profile.findViewById(R.id.agree_box)).performClick();
        profile.findViewById(R.id.save_button).performClick();

        assertEquals("Ann", mPrefs.getString("u_f_name", null));
        assertEquals("Ann", mPrefs.getString("new_u_f_name", null));
        assertEquals("Lee", mPrefs.getString("u_l_name", null));
        assertEquals("ann.lee@example.com", mPrefs.getString("u_email", null));
        assertEquals("5550101", mPrefs.getString("u_phone_number", null));
        assertEquals("Lee & Co", mPrefs.getString("u_company", null));
        // The time zone is not typed; it comes from the device default.
        assertEquals(TimeZone.getDefault().getID(), mPrefs.getString("u_timezone", null));
        // After a first-run save the profile closes and hands over to AddOpportunityActivity,
        // which must stay open.
        assertTrue(profile.isFinishing());
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(AddOpportunityActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(AddOpportunityActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void profileFromTheMenuShowsTheSavedOneAndOnlyClosesWhenOpportunitiesExist() throws Exception
    {
        // A saved profile, one stored opportunity and a saved_user_id of 1 together let
        // MainActivity skip both the profile screen and registration, which the null check below
        // confirms.
        saveProfilePrefs();
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.opportunityName = "First deal";
        opportunity.stageId = 1;
        db.addOpportunity(opportunity);
        db.close();
        mPrefs.edit().putLong("saved_user_id", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        // From the menu the screen is prefilled from the stored preferences.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        GetUserInfoActivity profile = openProfile(shadowOf(main).getNextStartedActivity());
        assertEquals("Ann", text(profile, R.id.edittext_first_name));
        assertEquals("Lee", text(profile, R.id.edittext_last_name));
        assertEquals("ann.lee@example.com", text(profile, R.id.button_email));
        assertEquals("5550101", text(profile, R.id.edittext_phone_number));
        assertEquals("Lee & Co", text(profile, R.id.edittext_company_name));
        assertEquals("Save", text(profile, R.id.save_button));

        type(profile.findViewById(R.id.edittext_company_name), "Lee Trading");
        ((CheckBox) profile.findViewById(R.id.agree_box)).setChecked(true);
        profile.findViewById(R.id.save_button).performClick();
        assertEquals("Lee Trading", mPrefs.getString("u_company", null));
        // Because an opportunity exists, saving only closes the screen and starts no other.
        assertTrue(profile.isFinishing());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void savingRefusesEachMissingFieldInTurn() throws Exception
    {
        // Empty preferences, so every field starts blank.
        GetUserInfoActivity profile = openProfile(new Intent(mContext, GetUserInfoActivity.class));
        Button save = profile.findViewById(R.id.save_button);
        // Each click shows the first failing rule: first name, then last name, then e-mail, then
        // agreement. Phone and company are never filled, yet the last refusal is about agreement.
        save.performClick();
        assertEquals("Enter valid first name!", ShadowToast.getTextOfLatestToast());
        type(profile.findViewById(R.id.edittext_first_name), "Ann");
        save.performClick();
        assertEquals("Enter valid last name!", ShadowToast.getTextOfLatestToast());
        type(profile.findViewById(R.id.edittext_last_name), "Lee");
        // A cancelled pick leaves the e-mail unset, so the next save still refuses it.
        pickAccount(profile, Activity.RESULT_CANCELED, "ann.lee@example.com");
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        save.performClick();
        assertEquals("Select valid email id!", ShadowToast.getTextOfLatestToast());
        pickAccount(profile, Activity.RESULT_OK, "ann.lee@example.com");
        save.performClick();
        assertEquals("Tick 'I agree to the above' before move ahead!", ShadowToast.getTextOfLatestToast());

        // No refusal writes anything, and the screen stays open.
        assertFalse(mPrefs.contains("u_f_name"));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void profileReadsThePublicIpFromTheIpPageAndTakesThePushToken() throws Exception
    {
        openProfile(new Intent(mContext, GetUserInfoActivity.class));
        // The locally served IP page answers with the loopback address.
        assertEquals("127.0.0.1", mPrefs.getString("u_IP", null));
        // The stored token must equal the one FirebaseMessaging reports.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, mPrefs.getString("u_gcm_id", null));

        // a token once stored is kept
        mPrefs.edit().putString("u_gcm_id", "stored-token").remove("u_IP").commit();
        openProfile(new Intent(mContext, GetUserInfoActivity.class));
        assertEquals("stored-token", mPrefs.getString("u_gcm_id", null));
    }

    @Test
    public void unreachableIpPageOrNoNetworkLeaveTheIpUnknown() throws Exception
    {
        // the page cannot be reached: no address, the token is still taken
        mPrefs.edit().putString("ip_page_url", "http://127.0.0.1:1/checkip").commit();
        openProfile(new Intent(mContext, GetUserInfoActivity.class));
        assertEquals("0.0.0.0", mPrefs.getString("u_IP", null));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), mPrefs.getString("u_gcm_id", null));

        // offline: no address, no token, the user is told
        mPrefs.edit().clear().commit();
        // A null active network is how the app detects being offline.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openProfile(new Intent(mContext, GetUserInfoActivity.class));
        assertEquals("0.0.0.0", mPrefs.getString("u_IP", null));
        assertFalse(mPrefs.contains("u_gcm_id"));
        assertEquals("Check your internet connection & try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedProfileIsRegisteredWithTheCloudServiceOnce() throws Exception
    {
        // Complete profile but no saved_user_id, so MainActivity opens no screen and starts
        // SaveUserInfoService.
        saveProfilePrefs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent start = shadowOf(mContext).getNextStartedService();
        assertEquals(SaveUserInfoService.class.getName(), start.getComponent().getClassName());

        // Robolectric does not run started services by itself, so the captured intent is used to
        // create and start one by hand.
        Robolectric.buildService(SaveUserInfoService.class, start).create().startCommand(0, 1);
        // On success the service stores the id the server returns; the test waits for it.
        waitUntil(() -> mPrefs.getLong("saved_user_id", 0) > 0);
        long id = mPrefs.getLong("saved_user_id", 0);
        // The test takes id N to be the Nth user the local server registered, hence the minus one.
        Map<String, String> user = LocalServer.registeredUsers().get((int) id - 1);
        assertEquals("Ann", user.get("FirstName"));
        assertEquals("Lee", user.get("LastName"));
        assertEquals("ann.lee@example.com", user.get("Email"));
        assertEquals("5550101", user.get("ContactNo"));
        assertEquals("Lee & Co", user.get("CompanyName"));
        assertEquals("Europe/Berlin", user.get("TimeZone"));
        assertEquals("token-1", user.get("PushNotificationId"));
        assertEquals("Android", user.get("DeviceFlag"));
        assertEquals("127.0.0.1", user.get("IPAddress"));

        // registered: the next start does not register again
        Robolectric.buildActivity(MainActivity.class).setup();
        // With an id stored, the next start of MainActivity registers nothing.
        assertNull(shadowOf(mContext).getNextStartedService());
    }

    @Test
    public void failedRegistrationStoresNoIdAndIsTriedAgain() throws Exception
    {
        saveProfilePrefs();
        // Count taken before, so the offline run can prove no user was added.
        int users = LocalServer.registeredUsers().size();

        // the cloud service cannot be reached: the call answers "0"
        mPrefs.edit().putString("cloud_service_url", "http://127.0.0.1:1/CloudService.svc").commit();
        Robolectric.buildService(SaveUserInfoService.class, new Intent(mContext, SaveUserInfoService.class)).create().startCommand(0, 1);
        // The service's static mRunning flag is cleared when its work ends, which marks when to
        // check.
        waitUntil(() -> !SaveUserInfoService.mRunning);
        assertFalse(mPrefs.contains("saved_user_id"));

        // offline: no call is made
        LocalServices.start(mContext);
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(SaveUserInfoService.class, new Intent(mContext, SaveUserInfoService.class)).create().startCommand(0, 1);
        waitUntil(() -> !SaveUserInfoService.mRunning);
        assertFalse(mPrefs.contains("saved_user_id"));
        // Offline, no registration request reaches the server.
        assertEquals(users, LocalServer.registeredUsers().size());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Without a stored id, the next start of MainActivity starts the service again.
        assertEquals(SaveUserInfoService.class.getName(), shadowOf(mContext).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void currencyLinkOpensTheCurrencyScreenAndShowsTheChosenSymbolOnReturn() throws Exception
    {
        // The controller is kept so the same profile instance can be stopped and brought back as
        // if the user returned to it.
        ActivityController<GetUserInfoActivity> controller = Robolectric.buildActivity(GetUserInfoActivity.class).setup();
        waitUntil(() -> mPrefs.contains("u_IP"));
        GetUserInfoActivity profile = controller.get();
        assertEquals("Tap here to change your currency", text(profile, R.id.currency_view));
        profile.findViewById(R.id.currency_view).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(CurrencyListActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping mimics leaving for the currency screen.
        controller.pause().stop();

        CurrencyListActivity currencies = Robolectric.buildActivity(CurrencyListActivity.class, started).setup().get();
        // Idling lets the list lay out its rows; getChildAt returns only rows already laid out.
        idle();
        ListView list = currencies.findViewById(R.id.currencies_listview);
        // Picks the second row, which opens a confirmation dialog tagged "con_dialog".
        list.getChildAt(1).findViewById(R.id.activity_item).performClick();
        idle();
        DialogFragment confirm = (DialogFragment) currencies.getSupportFragmentManager().findFragmentByTag("con_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        currencies.finish();

        // Restarting and resuming makes the profile re-read the chosen currency.
        controller.restart().start().resume();
        assertEquals("Your Currency: \u20AC", text(profile, R.id.currency_view));
    }
}
