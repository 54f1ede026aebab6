/*
 * Robolectric tests that drive the Drive backup and restore screen and the Google Calendar sync
 * through their real screens and dialogs, then check what reached the services started by
 * LocalServices. Each test starts from MainActivity's menu, answers the sign-in or account-picker
 * result itself, clicks dialog buttons and waits for the dialog message it expects. Results are
 * read back in three ways: from the default SharedPreferences, from the app database through
 * query, and from the server with authenticated GETs. The static flags
 * MainActivity.mReloadActivities and GoogleCalendarSyncService.mRunning are shared across tests,
 * so tearDown resets the first one and the sync helper polls the second.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.day;
import static zalnono.salescrmpro.Screens.fromMenu;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.pick;
import static zalnono.salescrmpro.Screens.pickDate;
import static zalnono.salescrmpro.Screens.popup;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.select;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;
import static zalnono.salescrmpro.Screens.waitUntil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.DriveScopes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.OpportunityDetails;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveCalendarTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    /**
     * Base address returned by LocalServices.start; get appends each path to it directly, with no
     * separator added.
     */
    private String mBase;

    @Before
    public void setUp()
    {
        mBase = LocalServices.start(mApp);
        // Granted before every test so backup and restore are not blocked; only the permission
        // test denies it again.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown()
    {
        // Restore sets this static flag, and it would otherwise stay set for later tests in the
        // same JVM, so a later restore check could pass without any restore having run.
        MainActivity.mReloadActivities = false;
    }

    // ---------------------------------------------------------------- helpers

    /** the message of the dialog on screen, "" when none shows */
    private static String message()
    {
        // Only the most recent dialog counts: a dismissed one, or one without the platform message
        // view such as a custom layout, reads as "".
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString().trim();
    }

    private static void waitForMessage(String text) throws InterruptedException
    {
        // The match uses startsWith because some messages carry more text after a fixed start,
        // such as the date after "Found a file dated,".
        waitUntil(() -> message().startsWith(text));
    }

    private static void clickDialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private void addDeviceAccount(String name)
    {
        // The account type is "com.google", so it is listed as a Google account; the
        // sign-in-failure test depends on its account not being added this way.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(name, "com.google"));
    }

    /** MainActivity's menu entry, as the user taps it; returns the intent it starts */
    private static Intent tapMenu(int itemId)
    {
        // Each call builds and sets up a new MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(itemId);
        // This is null if the tap started nothing, and callers would then fail reading its
        // component.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped so it does not stay resumed while the started
        // screen is tested.
        main.pause().stop();
        return started;
    }

    /** opens Backup and restore from the menu and answers the sign-in with the given result */
    private BackupRestoreActivity openSignedIn(int resultCode, String account) throws InterruptedException
    {
        Intent started = tapMenu(R.id.action_backup_restore);
        assertEquals(BackupRestoreActivity.class.getName(), started.getComponent().getClassName());
        // Set up with the menu's own intent, so the screen sees the same extras a real tap gives
        // it.
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class, started).setup().get();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // The account name goes in the same extra the sign-in result carries; with RESULT_CANCELED
        // and a null account the extra is null.
        shadowOf(screen).receiveResult(signIn, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // the sign-in result searches Drive for the backup with a progress dialog
        waitUntil(() ->
        {
            // The wait ends once no shown ProgressDialog is still showing, meaning the Drive
            // search that follows the sign-in result has finished.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof ProgressDialog && dialog.isShowing())
                    return false;
            return true;
        });
        return screen;
    }

    /** Backup, then "Yes" in the dialog, until the backup is complete */
    private static void backUp(BackupRestoreActivity screen) throws InterruptedException
    {
        screen.findViewById(R.id.button_backup).performClick();
        idle();
        // The confirmation must show the backup_to_drive_message string exactly before "Yes" is
        // pressed.
        assertEquals(screen.getString(R.string.backup_to_drive_message), message());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Backup Complete!");
    }

    private long addCompany(String name)
    {
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mApp).open();
        CompanyWithContact company = new CompanyWithContact();
        // Only the type and the name are set; the row id from addCompany is returned so contacts
        // and opportunities can be linked to it.
        company.companyType = "C";
        company.companyName = name;
        long id = db.addCompany(company);
        db.close();
        return id;
    }

    /** GET from the loopback server with the bearer token given */
    private byte[] get(String path, String token) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBase + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // A status other than 200 fails here with a clear assertion instead of an IOException from
        // getInputStream.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8192 bytes at a time until read returns -1, so a body of any size comes back
            // whole.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- backup and restore

    @Test
    public void backupUploadsTheDatabaseToDriveAndShowsTheTime() throws Exception
    {
        // The account must be on the device before sign-in; for an unknown account sign-in fails,
        // as signInCancelledOrFailedLeavesNoDriveAccess shows.
        addDeviceAccount("ann@example.com");
        addCompany("Acme Ltd");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "ann@example.com");
        assertEquals("ann@example.com", text(screen, R.id.view_account));
        assertTrue(screen.findViewById(R.id.layout_account_info).isShown());
        // No backup has been made yet, so the last-backup label stays hidden.
        assertFalse(screen.findViewById(R.id.last_backup_view).isShown());

        backUp(screen);
        // Backup stores its time under last_backup_time; the default 0 makes a missing key fail
        // the check.
        assertTrue(mPrefs.getLong("last_backup_time", 0) > 0);
        assertTrue(text(screen, R.id.last_backup_view).startsWith("Last backed up on "));
        assertTrue(screen.findViewById(R.id.last_backup_view).isShown());
        // the account's Drive holds the database file as CRMDbBackup
        String token = GoogleAccountCredential.usingOAuth2(mApp, Collections.singleton(DriveScopes.DRIVE_FILE))
                .setSelectedAccountName("ann@example.com").getToken();
        // The Drive query filter name = 'CRMDbBackup' is URL-encoded; exactly one match proves
        // backup created a single file and no duplicate.
        JSONArray files = new JSONObject(new String(get("drive/v3/files?q=" + URLEncoder.encode("name = 'CRMDbBackup'", "UTF-8"), token), "UTF-8")).getJSONArray("files");
        assertEquals(1, files.length());
        // The uploaded bytes must equal the on-disk NewCRMProDB database file byte for byte, read
        // with alt=media.
        assertArrayEquals(Files.readAllBytes(mApp.getDatabasePath("NewCRMProDB").toPath()),
                get("drive/v3/files/" + files.getJSONObject(0).getString("id") + "?alt=media", token));

        // OK on the Backup Complete dialog closes the screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoreBringsTheBackupBackOverTheDatabase() throws Exception
    {
        addDeviceAccount("bob@example.com");
        addCompany("Acme Ltd");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "bob@example.com");
        backUp(screen);
        // Closes the first visit so the next visit opens a new screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Added only after the backup, so the restore check below expects just Acme Ltd once the
        // backup has replaced the database.
        addCompany("Zenith Ltd");

        // a later visit: signed in already, Restore finds the backup and asks with its date
        screen = Robolectric.buildActivity(BackupRestoreActivity.class, tapMenu(R.id.action_backup_restore)).setup().get();
        // No progress or sign-in dialog shows, because the account is still signed in from the
        // first visit.
        assertEquals("", message());
        assertEquals("bob@example.com", text(screen, R.id.view_account));
        screen.findViewById(R.id.button_restore).performClick();
        waitForMessage("Found a file dated,");
        // the label and the stored time come from the backup's modified time on Drive
        assertTrue(mPrefs.getLong("last_backup_time", 0) > 0);
        // The label's date follows its fixed prefix, which substring drops: with "Last backed up
        // on X", X must appear in the restore question.
        assertTrue(message().contains(text(screen, R.id.last_backup_view).substring("Last backed up on ".length())));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Restore Complete!");

        // Restore sets this static flag; tearDown clears it again.
        assertTrue(MainActivity.mReloadActivities);
        assertEquals("Acme Ltd", query("SELECT companyName FROM companies"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoreWithNoBackupOnDriveSaysNoneWasFound() throws Exception
    {
        addDeviceAccount("cid@example.com");
        addCompany("Acme Ltd");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "cid@example.com");
        screen.findViewById(R.id.button_restore).performClick();
        waitForMessage("No backup found for this Google account.");
        // The default -1 means the check passes only if the screen wrote 0, not if the key is
        // absent.
        assertEquals(0, mPrefs.getLong("last_backup_time", -1));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Unlike the complete dialogs, OK here leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resetSignsOut() throws Exception
    {
        addDeviceAccount("dan@example.com");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "dan@example.com");
        // Seeded with a non-zero time so the check below proves reset writes 0; the -1 default
        // rules out an absent key.
        mPrefs.edit().putLong("last_backup_time", 1000).commit();
        screen.findViewById(R.id.button_reset_accounts).performClick();
        waitForMessage("Signed Out!");
        assertNull(GoogleSignIn.getLastSignedInAccount(mApp));
        assertEquals(0, mPrefs.getLong("last_backup_time", -1));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInCancelledOrFailedLeavesNoDriveAccess() throws Exception
    {
        // cancelled: no account shows, and Backup asks to sign in first
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_CANCELED, null);
        assertFalse(screen.findViewById(R.id.layout_account_info).isShown());
        screen.findViewById(R.id.button_backup).performClick();
        idle();
        // Backup first asks for confirmation; only "Yes" leads to the sign-in reminder below.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You should have to sign-in to your Google account to take the backup!", message());

        // an account that is not on the device: sign-in fails and OK closes the screen
        screen = openSignedIn(Activity.RESULT_OK, "nobody@example.com");
        waitForMessage("Unable to sign in.");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInCancelledIsNotAskedAgainOnReturnAndLeavesNoProgress() throws Exception
    {
        ActivityController<BackupRestoreActivity> controller = Robolectric.buildActivity(BackupRestoreActivity.class, tapMenu(R.id.action_backup_restore)).setup();
        BackupRestoreActivity screen = controller.get();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cleared so the check below sees only a sign-in started after the cancelled result.
        shadowOf(mApp).clearNextStartedActivities();
        // the sign-in screen covered this one: returning starts it again before the result comes
        controller.pause().stop().restart();
        // The result is delivered before resume, in the order Android uses when returning from a
        // started activity.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        // Null means the cancelled sign-in was not started a second time when the screen resumed.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void backupAndRestoreAskForTheStoragePermissionFirst() throws Exception
    {
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addDeviceAccount("eve@example.com");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "eve@example.com");
        screen.findViewById(R.id.button_backup).performClick();
        idle();
        // Tapping Backup without the storage permission asks for it, and no dialog shows yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", message());

        // The denial is delivered straight to the screen with request code 2, with no system
        // prompt involved.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(mApp.getString(R.string.alert_permission_not_granted), message());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Granted before the granted result is delivered, so any permission check the screen makes
        // sees it.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant the screen does not start the backup; it asks the user to tap again.
        assertEquals(mApp.getString(R.string.alert_backup_restore_now), message());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // tapped again, the backup dialog shows
        screen.findViewById(R.id.button_backup).performClick();
        idle();
        // endsWith allows other text in front of the usual backup question.
        assertTrue(message().endsWith(mApp.getString(R.string.backup_to_drive_message)));
    }

    @Test
    public void anEndedTrialOpensTheSubscriptionScreen() throws Exception
    {
        addDeviceAccount("fay@example.com");
        BackupRestoreActivity screen = openSignedIn(Activity.RESULT_OK, "fay@example.com");
        // The trial flag is turned off only after sign-in, so the sign-in itself ran with the
        // default.
        mPrefs.edit().putBoolean("is_trial_valid", false).commit();
        for (int button : new int[] {R.id.button_backup, R.id.button_restore})
        {
            screen.findViewById(button).performClick();
            idle();
            // getNextStartedActivity takes each started intent off the queue, so the second pass
            // sees only the one Restore started.
            assertEquals(SubscriptionScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertEquals("", message());
        }
    }

    // ---------------------------------------------------------------- Google Calendar sync

    private static Switch syncSwitch(GoogleSyncActivity screen)
    {
        // The settings dialog is found by its tag "sync_settings"; this fails if the fragment has
        // not been shown yet.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("sync_settings")).getDialog().findViewById(R.id.sync_switch);
    }

    @Test
    public void calendarSyncTurnsOnWithAPickedAccount() throws Exception
    {
        addDeviceAccount("gus@example.com");
        Intent started = tapMenu(R.id.action_calendar_sync);
        GoogleSyncActivity screen = Robolectric.buildActivity(GoogleSyncActivity.class, started).setup().get();
        // Idles after setup so the sync dialog fragment is shown before it is looked up.
        idle();
        Switch sync = syncSwitch(screen);
        assertFalse(sync.isChecked());

        // no account yet: the switch stays off and the account picker opens
        sync.performClick();
        assertFalse(sync.isChecked());
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gus@example.com"));
        // a test event reaches the calendar, then the sync is on
        waitForMessage("Google Calendar Sync is now activated.");
        // The picked account and the active flag are stored only after the test event succeeds.
        assertEquals("gus@example.com", mPrefs.getString("google_account_to_sync", null));
        assertTrue(mPrefs.getBoolean("is_google_calendar_sync_active", false));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // opened again, it shows the sync on for the account; turned off, the flag is cleared
        screen = Robolectric.buildActivity(GoogleSyncActivity.class, started).setup().get();
        idle();
        sync = syncSwitch(screen);
        assertTrue(sync.isChecked());
        // The account button sits in the same layout as the switch and shows the stored account
        // name.
        assertEquals("gus@example.com", text((View) sync.getParent(), R.id.pick_account_button));
        sync.performClick();
        waitForMessage("Google Calendar Sync deactivated.");
        // The default true means only an explicit false stored by turning the switch off passes.
        assertFalse(mPrefs.getBoolean("is_google_calendar_sync_active", true));
    }

    @Test
    public void calendarSyncSurvivesRotationAndClosingWhileTheTestEventIsSent() throws Exception
    {
        addDeviceAccount("ivy@example.com");
        ActivityController<GoogleSyncActivity> controller = Robolectric.buildActivity(GoogleSyncActivity.class, tapMenu(R.id.action_calendar_sync)).setup();
        idle();
        // rotated: the one sync dialog comes back, no second one
        controller.recreate();
        idle();
        GoogleSyncActivity screen = controller.get();
        // Exactly one fragment, the restored sync dialog.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        // an account picked, then the screen closed while the test event is sent: the sync turns on
        syncSwitch(screen).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ivy@example.com"));
        // Destroyed right after the picker result, before the test event can finish.
        controller.pause().stop().destroy();
        // The sync flag must still become true once the event is sent, with the screen gone.
        waitUntil(() -> mPrefs.getBoolean("is_google_calendar_sync_active", false));
    }

    /** MainActivity starts the sync service on resume; runs it until it is done, returns the stored event id */
    private String sync(long activityId) throws Exception
    {
        // Cleared so the next started service found is the one this MainActivity starts.
        shadowOf(mApp).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GoogleCalendarSyncService.class.getName(), service.getComponent().getClassName());
        // Runs the service by hand with flags 0 and start id 1, because Robolectric does not run
        // started services by itself.
        Robolectric.buildService(GoogleCalendarSyncService.class, service).create().startCommand(0, 1);
        // The static mRunning flag goes false when the service finishes its work.
        waitUntil(() -> !GoogleCalendarSyncService.mRunning);
        // Only rows marked isSynced = 1 count, so an activity that has not yet synced gives no
        // event id.
        return query("SELECT eventId FROM calendar_sync WHERE activityId = ? AND isSynced = 1", String.valueOf(activityId));
    }

    /** the event as the calendar holds it */
    private JSONObject event(String eventId) throws Exception
    {
        return new JSONObject(new String(get("calendar/v3/calendars/primary/events/" + eventId, "t"), "UTF-8"));
    }

    private static long startTime(JSONObject event) throws Exception
    {
        // Parses the event's RFC 3339 start dateTime into epoch milliseconds for comparison with a
        // Calendar time.
        return new DateTime(event.getJSONObject("start").getString("dateTime")).getValue();
    }

    @Test
    public void activitiesSavedOnTheActivityScreenBecomeEventsAndAnEditUpdatesTheSameEvent() throws Exception
    {
        addDeviceAccount("hal@example.com");
        // Sync is turned on through the preferences directly, skipping the settings screen the
        // other tests cover.
        mPrefs.edit().putBoolean("is_google_calendar_sync_active", true).putString("google_account_to_sync", "hal@example.com").commit();
        long companyId = addCompany("Acme Ltd");
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mApp).open();
        Contact contact = new Contact();
        contact.companyId = companyId;
        contact.personName = "Ann Lee";
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = companyId;
        opportunity.opportunityName = "Acme deal";
        opportunity.stageId = 1;
        // The opportunity and contact are linked to the same company, so the opportunity field
        // suggests "Acme deal".
        db.addOpportunitiesContacts(db.addOpportunity(opportunity), db.addContact(contact), companyId);
        db.close();

        // a Call logged today with a Meeting planned for tomorrow (09:00 by default)
        VariousTaskActivity screen = fromMenu(R.id.action_new_activity, VariousTaskActivity.class);
        AutoCompleteTextView opportunityField = screen.findViewById(R.id.opportunity_autocomplete);
        // Typing part of the name and then picking from the suggestions is the way a user fills
        // the field.
        type(opportunityField, "Acme");
        pick(opportunityField, "Acme deal");
        select(screen.findViewById(R.id.activity_spinner), "Call");
        type(screen.findViewById(R.id.desc_edittext), "Talk about prices");
        select(screen.findViewById(R.id.stage_spinner), "Proposal");
        type(screen.findViewById(R.id.EOV_edittext), "2000");
        screen.findViewById(R.id.button_eod).performClick();
        pickDate(day(20));
        // The planned date is set from a popup menu entry, with tomorrow picked as the next
        // activity's day.
        popup(screen.findViewById(R.id.button_planned_date), "Select date");
        pickDate(day(1));
        select(screen.findViewById(R.id.next_activity_spinner), "Meeting");
        type(screen.findViewById(R.id.next_desc_edittext), "Show the samples");
        screen.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(screen.isFinishing());

        // The logged Call is stored with flag 'C' and the planned Meeting with flag 'N', each as
        // its own activity row.
        long callId = Long.parseLong(query("SELECT activityId FROM activities WHERE activityFlag = 'C'"));
        long meetingId = Long.parseLong(query("SELECT activityId FROM activities WHERE activityFlag = 'N'"));
        // One sync run covers both activities; the Meeting's event id below is read without
        // running sync again.
        String callEvent = sync(callId);
        JSONObject event = event(callEvent);
        // Events are built as summary "company - type", description the opportunity name, and
        // location the activity's description.
        assertEquals("Acme Ltd - Call", event.getString("summary"));
        assertEquals("Acme deal", event.getString("description"));
        assertEquals("Talk about prices", event.getString("location"));
        // The Call was logged today, so its event starts at day(0).
        assertEquals(day(0).getTimeInMillis(), startTime(event));
        String meetingEvent = query("SELECT eventId FROM calendar_sync WHERE activityId = ? AND isSynced = 1", String.valueOf(meetingId));
        assertNotEquals(callEvent, meetingEvent);
        event = event(meetingEvent);
        assertEquals("Acme Ltd - Meeting", event.getString("summary"));
        assertEquals("Show the samples", event.getString("location"));
        // The Meeting has no time chosen, so it starts at the 09:00 default: day(1) plus 9 *
        // 3600000 = 32,400,000 ms.
        assertEquals(day(1).getTimeInMillis() + 9 * 3600000L, startTime(event));

        // the Call opened from the list and edited: the next sync updates its event, no new one
        Intent edit = new Intent(mApp, VariousTaskActivity.class).putExtra("activity_id", callId);
        screen = Screens.start(edit, VariousTaskActivity.class);
        type(screen.findViewById(R.id.desc_edittext), "Bring the samples");
        popup(screen.findViewById(R.id.button_planned_date), "Select date");
        pickDate(day(2));
        screen.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // The same event id after the edit means the sync updated the existing event instead of
        // creating another.
        assertEquals(callEvent, sync(callId));
        event = event(callEvent);
        assertEquals("Bring the samples", event.getString("location"));
        assertEquals("Acme Ltd - Call", event.getString("summary"));
        // No isSynced filter here; the Meeting's row must still hold the same event id after the
        // Call's edit.
        assertEquals(meetingEvent, query("SELECT eventId FROM calendar_sync WHERE activityId = ?", String.valueOf(meetingId)));
        assertEquals("Show the samples", event(meetingEvent).getString("location"));
    }
}
