/*
 * Exercises local reminders: CRMUtility.setLocalReminder schedules an alarm for a stored reminder,
 * and firing that alarm's PendingIntent posts a notification built from the activity's type,
 * company, opportunity and contact, and deletes the reminder row. Notification actions run through
 * NotificationActivity, which finishes at once, cancels the notification and may start a dial or
 * e-mail screen. Helpers store the data through CRMDatabaseAdapter, fire the next alarm and tap an
 * action. A last test checks the feedback menu's e-mail chooser.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.query;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import zalnono.salescrmpro.adapters.ActivityModel;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.OpportunityDetails;
import zalnono.salescrmpro.adapters.ReminderModel;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
    /**
     * Application context from Robolectric; database, alarms and notifications are all reached
     * through it.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    /** stores a company with a contact, an opportunity and a planned activity of the type with the given icon */
    private long storeActivity(String icon, String name)
    {
        // Each call adds a new company, contact, opportunity and activity, so names must differ
        // for notification text to tell them apart.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = name + " Ltd";
        long companyId = db.addCompany(company);
        Contact contact = new Contact();
        contact.companyId = companyId;
        contact.personName = "Ann Lee";
        contact.mobile = "5550101";
        contact.email = "ann@example.com";
        db.addContact(contact);
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = companyId;
        opportunity.opportunityName = name + " deal";
        opportunity.stageId = 1;
        long opportunityId = db.addOpportunity(opportunity);
        // Type ids are not known ahead, so the type is found by its imagePath. If no type matches
        // the id stays 0; if several do, the last wins.
        long typeId = 0;
        Cursor types = db.fetchAllActivityTypes();
        while (types.moveToNext())
            if (icon.equals(types.getString(types.getColumnIndex("imagePath"))))
                typeId = types.getLong(types.getColumnIndex("activityTypeId"));
        types.close();
        ActivityModel activity = new ActivityModel();
        activity.opportunityId = opportunityId;
        activity.companyId = companyId;
        activity.stageId = 1;
        activity.EOV = "0";
        activity.activityTypeId = typeId;
        // Reads the contact id after addContact, relying on that call to fill it into the object.
        activity.contactId = contact.contactId;
        activity.description = "";
        activity.nextDescription = "";
        // An hour ahead, so the activity is still pending when its reminder fires.
        activity.currentActivityDate = System.currentTimeMillis() + 3600000;
        activity.currentActivityTime = activity.currentActivityDate;
        activity.activityFlag = "N";
        long activityId = db.addActivity(activity);
        db.close();
        return activityId;
    }

    /**
     * The reminder is a minute ahead; its code identifies the alarm, as the reused-code test
     * shows.
     */
    private ReminderModel storeReminder(long activityId, int code)
    {
        ReminderModel reminder = new ReminderModel();
        reminder.activityId = activityId;
        reminder.reminderCode = code;
        reminder.reminderDateTime = System.currentTimeMillis() + 60000;
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        db.addLocalReminder(reminder);
        db.close();
        return reminder;
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /** fires the next scheduled alarm as the system would and returns the posted reminder notification */
    private Notification fireAlarm() throws Exception
    {
        // Sends the alarm's PendingIntent as the system would; idle then runs the receiver's
        // posted work.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted per fired alarm.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private int reminderRows()
    {
        // The query helper returns the single value as text, hence the parse.
        return Integer.parseInt(query("SELECT COUNT(*) FROM local_reminders"));
    }

    /** runs the notification action as the user's tap does and returns what the action activity started */
    private Intent tapAction(Notification notification, int index) throws Exception
    {
        // The action's intent starts NotificationActivity; it is built with create only, since it
        // must finish during creation.
        notification.actions[index].actionIntent.send();
        Intent started = shadowOf(mContext).getNextStartedActivity();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, started).create().get();
        assertTrue(activity.isFinishing());
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // Whatever the action activity started next, or null when it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void callReminderFiresNotificationWhoseActionsDismissAndDial() throws Exception
    {
        long activityId = storeActivity("ic_activity_type_icon_12", "Acme");
        CRMUtility.setLocalReminder(mContext, storeReminder(activityId, 41));
        assertEquals(1, reminderRows());

        Notification notification = fireAlarm();
        // Firing the alarm deletes the reminder row.
        assertEquals(0, reminderRows());
        assertEquals("Call", notification.extras.getString(Notification.EXTRA_TITLE));
        // Only the tail is checked: company, opportunity and contact person on separate lines.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith("Acme Ltd\nAcme deal\nContact Person : Ann Lee"));
        assertEquals("DISMISS", notification.actions[0].title);
        assertEquals("MAKE A CALL", notification.actions[1].title);

        Intent dial = tapAction(notification, 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing uses the contact's mobile number.
        assertEquals("tel:5550101", dial.getDataString());
    }

    @Test
    public void emailReminderOffersEmailAndDismissOpensNothing() throws Exception
    {
        CRMUtility.setLocalReminder(mContext, storeReminder(storeActivity("ic_activity_type_icon_19", "Beta"), 7));
        Notification notification = fireAlarm();
        assertEquals("SEND EMAIL", notification.actions[1].title);
        Intent email = tapAction(notification, 1);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:ann@example.com", email.getDataString());

        CRMUtility.setLocalReminder(mContext, storeReminder(storeActivity("ic_activity_type_icon_19", "Gamma"), 8));
        // The DISMISS action only cancels the notification and starts nothing.
        assertNull(tapAction(fireAlarm(), 0));
    }

    @Test
    public void reusedReminderCodeFiresForTheLatestActivity() throws Exception
    {
        long first = storeActivity("ic_activity_type_icon_12", "First");
        long second = storeActivity("ic_activity_type_icon_3", "Second");
        CRMUtility.setLocalReminder(mContext, storeReminder(first, 99));
        // Reusing code 99 replaces the first alarm, leaving one scheduled.
        CRMUtility.setLocalReminder(mContext, storeReminder(second, 99));
        assertEquals(1, alarms().getScheduledAlarms().size());
        Notification notification = fireAlarm();
        // The remaining alarm fires for the second activity, whose type gets no actions.
        assertEquals("Visit", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.actions);
    }

    @Test
    public void alarmForDeletedActivityPostsNothing() throws Exception
    {
        // No activity has this id: the alarm still fires and deletes the reminder row, but nothing
        // is posted.
        CRMUtility.setLocalReminder(mContext, storeReminder(12345, 3));
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, reminderRows());
    }

    @Test
    public void feedbackMenuOpensEmailChooserWithVersion()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject carries the app version.
        assertEquals("Feedback: Sales CRM Android (1.9)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@crm-feedback.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
