package zalnono.salescrmpro;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Handles the action buttons of the reminder notification: dismisses the notification and, for a call or an email
 * action, opens the dialer or the email composer
 */
public class NotificationActivity extends Activity {
    private static final String NOTIFICATION_TAG = "CHANNEL_ID_0701";
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String VALUE = "value";

    /**
     * returns the pending intent that dismisses the notification
     * @param notificationId    id of the notification to dismiss
     * @param context           context
     * @return  pending intent of the dismiss action
     */
    public static PendingIntent getDismissIntent(int notificationId, Context context) {
        return getActionIntent(notificationId, context, "DISMISS", null);
    }

    /**
     * returns the pending intent that dismisses the notification and calls or emails the contact
     * @param notificationId    id of the notification
     * @param context           context
     * @param action            "CALL" or "EMAIL"
     * @param value             contact number or email address
     * @return  pending intent of the action
     */
    public static PendingIntent getActionIntent(int notificationId, Context context, String action, String value) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(VALUE, value);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, notificationId, intent, flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_TAG, intent.getIntExtra(NOTIFICATION_ID, 0));

        String value = intent.getStringExtra(VALUE);
        if ("CALL".equals(intent.getAction()))
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
        else if ("EMAIL".equals(intent.getAction()))
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
        finish();
    }
}
