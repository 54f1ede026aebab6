/*
 * Static helpers for an Android sales CRM app. They cover interstitial ad setup and gating, two
 * connectivity checks, exact alarms for activity reminders and the trial expiry, and reminder
 * notifications with call or email actions. They also build .xls reports with JExcelApi and share
 * them through an email chooser, format amounts with thousands separators, and show or hide the
 * soft keyboard. Shared state is held in a few static fields: one OkHttpClient, the single
 * interstitial ad and a lazily cached InputMethodManager. showScreenAds does nothing until
 * initScreenAds has set the ad. Both report builders return the absolute path of a file in the
 * external cache directory, and the email helpers attach such a path.
 */
package zalnono.salescrmpro.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import zalnono.salescrmpro.AppController;
import zalnono.salescrmpro.LocalReminderReceiver;
import zalnono.salescrmpro.MainActivity;
import zalnono.salescrmpro.NotificationActivity;
import zalnono.salescrmpro.R;

public class CRMUtility {

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices, so the hosting
     * activity can tell its result apart in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Cached from whichever context first reaches a keyboard helper and then reused by all three,
     * so later calls ignore the context they are given.
     */
    private static InputMethodManager mIManager;
    /**
     * One client shared by every isOnline call; connect, write and read each give up after 10
     * seconds, which bounds how long a single probe can block.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * Used both as the id of the channel created on Android 8.0+ and as the tag passed to notify,
     * so any cancel call must supply this same tag.
     */
    private static String CHANNEL_ID = "CHANNEL_ID_0701";
    private static String CHANNEL_NAME = "ACTIVITY_REMINDER";

    /**
     * Each headings array's length sets how many header cells a sheet gets and which columns are
     * autosized; the six trip headings line up with the six trip fields written in columns 0 to 5.
     */
    private static String[] tripHeadings = {"Sr. No.", "Start Date", "End Date", "Description", "Is Settled", "Opportunity"};
    private static String[] expenseHeadings = {"Sr. No.", "Expense Type", "Expense Date", "Amount", "Expense Details"};
    private static String[] activitiesHeadings = {"Sr. No.", "Opportunity", "Stage", "Activity Date", "Activity Type",
            "Contact Person", "Expected Order Value", "Expected Order Date", "Description", "Created On"};
    private static String[] opportunitiesHeadings = {"Sr. No.", "Opportunity", "Company", "Product Category", "Product",
            "Stage", "Expected Order Value", "Expected Order Date", "Source", "Created On"};
    /**
     * The trailing empty heading writes a blank brown header cell in column 6, so the header band
     * reaches the last column used by contact rows, which are shifted one column right.
     */
    private static String[] companyHeadings = {"Sr. No.", "Company", "Address", "Country", "City", "Created On", ""};
    private static String[] contactsHeadings = {"Sr. No.", "Contact Person", "Designation", "Phone Number", "Email Address", "Created On"};
    /**
     * The trailing empty entry likewise extends the header band to column 4, the last column used
     * by the shifted expense-detail rows.
     */
    private static String[] expenseMainHeadings = {"Sr. No.", "Expense Date", "Opportunity", "Created On", ""};
    private static String[] expenseDetailsHeadings = {"Sr. No.", "Expense Type", "Expense Amount", "Description"};
    /**
     * Stays null until initScreenAds runs; showScreenAds checks for this before using it.
     */
    public static InterstitialAd interstitial;

    /**
     * Initialises the ads SDK, creates the interstitial, starts loading it and attaches a
     * listener. When loading finishes, the listener shows the ad at once if the same preference
     * gate used by showScreenAds allows it.
     */
    public static void initScreenAds(final AppCompatActivity activity) {
        MobileAds.initialize(activity, activity.getString(R.string.ad_app_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.int_ad_unit_id));
        interstitial.loadAd(adRequest);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                // Preferences are read at load time rather than when initScreenAds runs, so a
                // purchase or trial change made while the ad loads is respected.
                SharedPreferences prefsManager = AppController.getInstance().getPrefsManager();
                boolean isTrialValid = prefsManager.getBoolean("is_trial_valid", true);
                long in_app_expiry_date = prefsManager.getLong("in_app_expiry_date", 0);
                boolean showAds = false;
                // Ads are allowed only when the trial is over and no in-app expiry is stored. The
                // defaults (trial valid true, expiry 0) mean a device with neither key stored sees
                // no ads. For example, is_trial_valid=false with in_app_expiry_date=0 shows ads,
                // while any positive expiry value suppresses them.
                if (!isTrialValid && in_app_expiry_date <= 0) {
                    showAds = true;
                }
                if (interstitial.isLoaded() && showAds) {
                    interstitial.show();
                }
            }
        };
        interstitial.setAdListener(adListener);
    }

    /**
     * Can be called at any time: it does nothing before initScreenAds or while the ad is still
     * loading, and it applies the same trial and purchase gate as the load listener.
     */
    public static void showScreenAds() {
        if (interstitial != null) {
            SharedPreferences prefsManager = AppController.getInstance().getPrefsManager();
            boolean isTrialValid = prefsManager.getBoolean("is_trial_valid", true);
            long in_app_expiry_date = prefsManager.getLong("in_app_expiry_date", 0);
            boolean showAds = false;
            if (!isTrialValid && in_app_expiry_date <= 0) {
                showAds = true;
            }
            if (interstitial.isLoaded() && showAds) {
                interstitial.show();
            }
        }
    }

    /**
     * Sends a blocking GET and returns true only when a response arrives with a non-blank body.
     * The status code is not checked, so any non-blank reply counts as online. An IOException,
     * including a timeout, yields false. Because the call is synchronous it cannot run on
     * Android's main thread. A malformed url makes Request.Builder throw IllegalArgumentException,
     * which is not caught here.
     */
    public static boolean isOnline(String url) {
        boolean is_online = false;
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = okHttpClient.newCall(request).execute();

            if (response != null) {
                String response_string = response.body().string();
                if (response_string != null && response_string.trim().length() != 0) {
                    is_online = true;
                }
            }
        } catch (IOException e) {
        }

        return is_online;
    }

    /**
     * Returns the installed package's versionName, falling back to "1.0" when the package lookup
     * fails.
     */
    public static String getCurrentActiveVersion(Activity activity) {
        String versionName = "1.0";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Opens a chooser for a send intent whose subject carries the running version in parentheses,
     * so feedback can be matched to a build; the body starts empty.
     */
    public static void sendFeedback(Activity activity) {
        String currentVersion = getCurrentActiveVersion(activity);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crm-feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: Sales CRM Android (" + currentVersion + ")");
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(intent, "Send your email in:"));
    }

    /**
     * Schedules an exact wake-up alarm that delivers the activity id and reminder code to
     * LocalReminderReceiver. reminderCode is also the PendingIntent request code. Scheduling again
     * with the same code therefore reuses the same PendingIntent, updates its extras under
     * FLAG_UPDATE_CURRENT, and replaces the earlier alarm instead of adding a second one.
     */
    public static void setLocalReminder(Context mContext, ReminderModel reminderModel) {
        Intent intent = new Intent(mContext, LocalReminderReceiver.class);
        intent.putExtra("activity_id", reminderModel.activityId);
        intent.putExtra("reminder_code", reminderModel.reminderCode);

        PendingIntent pendingIntent;

        // Android 12 and later require an explicit mutability flag on PendingIntents, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(mContext, reminderModel.reminderCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingIntent = PendingIntent.getBroadcast(mContext, reminderModel.reminderCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Seconds and milliseconds are cleared so the alarm fires at the start of the chosen
        // minute; for example, 10:15:42.300 becomes 10:15:00.000.
        Calendar calendarAlarm = Calendar.getInstance();
        calendarAlarm.setTimeInMillis(reminderModel.reminderDateTime);
        calendarAlarm.set(Calendar.SECOND, 0);
        calendarAlarm.set(Calendar.MILLISECOND, 0);
        long miliSeconds = calendarAlarm.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // On Android 6.0 and later, setExactAndAllowWhileIdle lets the alarm fire on time even in
        // Doze, which plain setExact does not guarantee.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, miliSeconds, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, miliSeconds, pendingIntent);
        }
    }

    /**
     * Schedules a broadcast to LocalReminderReceiver at the trial expiry minute, using request
     * code -10 and an intent with no extras, so the receiver gets no activity_id for this alarm.
     * FLAG_CANCEL_CURRENT replaces any earlier expiry PendingIntent. AlarmManager.set is inexact
     * on modern Android, so delivery can drift from the minute given.
     */
    public static void setTrialExpiryReminder(Context mContext, long expiry_millis) {
        Intent intent = new Intent(mContext, LocalReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, -10, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Calendar calendarAlarm = Calendar.getInstance();
        calendarAlarm.setTimeInMillis(expiry_millis);
        calendarAlarm.set(Calendar.SECOND, 0);
        calendarAlarm.set(Calendar.MILLISECOND, 0);
        long miliSeconds = calendarAlarm.getTimeInMillis();

        alarmManager.set(AlarmManager.RTC_WAKEUP, miliSeconds, pendingIntent);
    }

    /**
     * Builds and posts a high-priority reminder notification for one activity. Its large icon is a
     * tinted, padded copy of the activity-type drawable. Tapping the notification opens
     * MainActivity, and some activity types also get dismiss and call or email action buttons. The
     * message stacks the planned time, company, opportunity and contact on separate lines, for
     * example "Planned by 10:30\nAcme\nRenewal\nContact Person : Jo".
     */
    public static void showLocalNotification(Context mContext, ReminderModel reminderModel) {
        String title = reminderModel.typeName;
        String message = "Planned by " + reminderModel.plannedTime + "\n" + reminderModel.companyName + "\n" + reminderModel.opportunityName + "\nContact Person : " + reminderModel.contactName;
        int notificationIcon;
        // imagePath must be non-null. A non-empty value is looked up as a drawable name, and an
        // empty one falls back to the launcher mipmap. An unknown name yields id 0, and
        // getDrawable then throws.
        if (reminderModel.imagePath.length() > 0) {
            notificationIcon = mContext.getResources().getIdentifier(reminderModel.imagePath, "drawable", mContext.getPackageName());
        } else {
            notificationIcon = mContext.getResources().getIdentifier("ic_launcher", "mipmap", mContext.getPackageName());
        }
        // The cast requires a bitmap-backed drawable; a vector or other drawable type would throw
        // ClassCastException here.
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) mContext.getResources().getDrawable(notificationIcon));
        Bitmap icon = bitmapDrawable.getBitmap();
        int padding = 60;
        // The padding is split evenly, 30 pixels per side. For example, a 96x96 icon becomes a
        // 156x156 transparent bitmap with the icon drawn at (30,30), which keeps it from touching
        // the edges of the large-icon frame.
        Bitmap resizedBitmap = Bitmap.createBitmap(icon.getWidth() + padding, icon.getHeight() + padding, icon.getConfig());
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each colour channel of the icon by the given colour's
        // channel and adds 1, tinting the icon toward that colour.
        paint.setColorFilter(new LightingColorFilter(Color.parseColor("#04A2E1"), 1));
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(icon, padding / 2, padding / 2, paint);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, importance, sound, vibration and lights come from the channel.
        // Recreating a channel with an existing id does not change these settings, so edits here
        // only reach devices that have not created the channel yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableLights(true);
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The activity id, cast to int, serves as both the notification id and the content
        // PendingIntent's request code, so each activity gets its own notification slot and tap
        // intent. Ids above the int range wrap around.
        int notificationId = (int) reminderModel.activityId;
        Intent resultIntent = new Intent(mContext, MainActivity.class);

        PendingIntent resultPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(mContext, notificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            resultPendingIntent = PendingIntent.getActivity(mContext, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        // Both branches set the same small icon; only Lollipop and later also get the accent
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(Color.parseColor("#034996"));
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setLargeIcon(resizedBitmap);
        mBuilder.setContentTitle(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(uri);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setContentText(message);
        // The pattern waits 500 ms and then vibrates for 600 ms; on Android 8.0 and later the
        // channel's vibration setting applies instead.
        mBuilder.setVibrate(new long[]{500, 600});
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Three activity-type icon names get Dismiss and Make a Call buttons that use
        // contactNumber. One other name gets Dismiss and Send Email buttons that use contactEmail.
        // Every other type has no action buttons. Both branches pass the same id that notify uses
        // below.
        if (reminderModel.imagePath.equals("ic_activity_type_icon_12") || reminderModel.imagePath.equals("ic_activity_type_icon_13") || reminderModel.imagePath.equals("ic_activity_type_icon_17")) {
            int notifyID = (int) reminderModel.activityId;
            PendingIntent pDismissIntent = NotificationActivity.getDismissIntent(notifyID, mContext);
            PendingIntent pCallIntent = NotificationActivity.getActionIntent(notifyID, mContext, "CALL", reminderModel.contactNumber);
            mBuilder.addAction(R.drawable.ic_dismiss, "DISMISS", pDismissIntent);
            mBuilder.addAction(R.drawable.ic_activity_type_icon_12, "MAKE A CALL", pCallIntent);
        } else if (reminderModel.imagePath.equals("ic_activity_type_icon_19")) {
            int notifyID = (int) reminderModel.activityId;
            PendingIntent pDismissIntent = NotificationActivity.getDismissIntent(notifyID, mContext);
            PendingIntent pEmailIntent = NotificationActivity.getActionIntent(notifyID, mContext, "EMAIL", reminderModel.contactEmail);
            mBuilder.addAction(R.drawable.ic_dismiss, "DISMISS", pDismissIntent);
            mBuilder.addAction(R.drawable.ic_activity_type_icon_19, "SEND EMAIL", pEmailIntent);
        }

        mBuilder.setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }
        // The notification is keyed by CHANNEL_ID as tag plus the activity id, so reposting for
        // the same activity replaces the visible one.
        notificationManager.notify(CHANNEL_ID, notificationId, mBuilder.build());
    }

    /**
     * Builds the trip expense workbook and opens an email chooser with it attached. Any exception
     * from building or sending, including I/O and spreadsheet write errors, is shown to the user
     * as a long toast with the exception text.
     */
    public static void emailExcelSheet(Context mContext, ArrayList<Trip> expenseReportList) {
        try {
            String report_path = createExcelSheetReport(mContext, expenseReportList);
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Expenses (Sales CRM)");
            emailIntent.setType("text/html");
            final File fileAttachment = new File(report_path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "zalnono.salescrmpro.provider", fileAttachment));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileAttachment));
            }
            mContext.startActivity(Intent.createChooser(emailIntent, "Send email with attached report..."));
        } catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one sheet to a new .xls file in the external cache directory and returns its absolute
     * path. The numeric suffix comes from SystemClock.currentThreadTimeMillis, the CPU time the
     * current thread has used. Row 0 holds the trip headings; each trip then gets its own row, a
     * heading row for its expenses, one row per expense and a Total row. An empty list produces a
     * file with only the heading row.
     */
    public static String createExcelSheetReport(Context mContext, ArrayList<Trip> expenseReportList) throws IOException, RowsExceededException, WriteException {
        File fileREPORT = new File(mContext.getExternalCacheDir(), "ExpenseReport_" + SystemClock.currentThreadTimeMillis() + ".xls");
        WritableWorkbook workbook;
        workbook = Workbook.createWorkbook(fileREPORT);
        WritableSheet sheet = workbook.createSheet("Expense Report", 0);
        WritableCellFormat headerCellFormat;
        WritableFont headerCellFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
        headerCellFont.setColour(Colour.WHITE);
        headerCellFormat = new WritableCellFormat(headerCellFont);
        headerCellFormat.setBackground(Colour.BROWN, Pattern.SOLID);
        WritableFont rowCellFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
        WritableCellFormat rowCellFormat = new WritableCellFormat(rowCellFont);
        for (int m = 0; m < tripHeadings.length; m++) {
            CellView cv = sheet.getColumnView(m);
            cv.setAutosize(true);
            sheet.setColumnView(m, cv);
            sheet.addCell(new Label(m, 0, tripHeadings[m], headerCellFormat));
        }
        rowCellFormat.setWrap(true);
        int tripIndex = 0;
        int row = 0;
        while (tripIndex < expenseReportList.size()) {
            Trip trip = expenseReportList.get(tripIndex++);
            // The first trip goes on row 1, below the heading row 0; each later one goes below the
            // previous trip's total, after one empty row.
            sheet.addCell(new Label(0, ++row, String.valueOf(trip.serialNo), rowCellFormat));
            sheet.addCell(new Label(1, row, trip.tripStartDate, rowCellFormat));
            sheet.addCell(new Label(2, row, trip.tripEndDate, rowCellFormat));
            sheet.addCell(new Label(3, row, trip.tripDetails, rowCellFormat));
            sheet.addCell(new Label(4, row, trip.tripStatus, rowCellFormat));
            sheet.addCell(new Label(5, row, trip.opportunityName, rowCellFormat));
            // Autosizing columns 0 to 4 is repeated for every trip; it has no effect on the cell
            // content written.
            for (int n = 0; n < expenseHeadings.length; n++) {
                CellView cv = sheet.getColumnView(n);
                cv.setAutosize(true);
                sheet.setColumnView(n, cv);
                // Expense headings go two rows below the trip's row and its expenses under them.
                sheet.addCell(new Label(n, row + 2, expenseHeadings[n], headerCellFormat));
            }
            int expenseIndex = 0;
            // For example, the first trip sits on row 1, its expense headings on row 3 and two
            // expenses on rows 4 and 5. The Total goes on row 6 and row becomes 7. The next trip
            // then lands on row 8, leaving row 7 blank.
            int expenseRow = row + 3;
            while (expenseIndex < trip.getExpenseTypeList().size()) {
                ExpenseTypeModel expenseDetailsObj = trip.getExpenseTypeList().get(expenseIndex);
                sheet.addCell(new Label(0, expenseRow, String.valueOf(++expenseIndex), rowCellFormat));
                sheet.addCell(new Label(1, expenseRow, expenseDetailsObj.name, rowCellFormat));
                sheet.addCell(new Label(2, expenseRow, expenseDetailsObj.expenseDate, rowCellFormat));
                // Amounts go through getDecimalFormattedString, so stringAmount and tripTotal must
                // be non-empty and non-null, or formatting throws.
                String expenseAmount = getDecimalFormattedString(expenseDetailsObj.stringAmount);
                sheet.addCell(new Label(3, expenseRow, expenseAmount, rowCellFormat));
                sheet.addCell(new Label(4, expenseRow, expenseDetailsObj.mDescription, rowCellFormat));
                expenseRow++;
            }
            sheet.addCell(new Label(2, expenseRow, "Total", headerCellFormat));
            String tripTotal = getDecimalFormattedString(trip.tripTotal);
            sheet.addCell(new Label(3, expenseRow, tripTotal, headerCellFormat));
            row = expenseRow + 1;
        }
        // The file is complete only after write and close both succeed; the path is returned only
        // after that.
        workbook.write();
        workbook.close();
        return fileREPORT.getAbsolutePath();
    }

    /**
     * Attaches an already-written file at the given path and opens an email chooser, using
     * FileProvider on Android 7.0 and later. Nothing is caught here, so a path outside the
     * provider's configured roots makes getUriForFile throw IllegalArgumentException to the
     * caller.
     */
    public static void emailGeneralExcelSheet(Context mContext, String excel_file_name) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SalesCRMPro Report");
        emailIntent.setType("text/html");
        final File fileAttachment = new File(excel_file_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "zalnono.salescrmpro.provider", fileAttachment));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileAttachment));
        }
        mContext.startActivity(Intent.createChooser(emailIntent, "Send email with attached report..."));
    }

    /**
     * Writes four sheets to one new .xls file in the external cache directory and returns its
     * absolute path. The sheets are Activities, Opportunities, companies with their contacts
     * nested under each, and expense entries with their expense types nested under each plus a
     * grand total. Any list may be empty, which leaves that sheet with headings only. The counters
     * c, x and ac are reused from one section to the next.
     */
    public static String createGeneralExcelReport(Context mContext, String currencySymbol, ArrayList<ActivityModel> activities_list, ArrayList<OpportunityDetails> opportunity_list, ArrayList<CompanyWithContact> company_list, ArrayList<ExpenseDetail> expense_detail_list, String grand_total) throws IOException, RowsExceededException, WriteException {
        int c = 0;
        int x = 0;
        int companyRow = 0;
        File fileReport = new File(mContext.getExternalCacheDir(), "SalesCRMPro_Report_" + SystemClock.currentThreadTimeMillis() + ".xls");
        WritableWorkbook workbook;
        workbook = Workbook.createWorkbook(fileReport);

        WritableSheet sheet_activities = workbook.createSheet("Activities", 0);
        WritableSheet sheet_opportunity = workbook.createSheet("Opportunities", 1);
        WritableSheet sheet_companies = workbook.createSheet("CompaniesAndContacts", 2);
        WritableSheet sheet_expenses = workbook.createSheet("ExpenseDetails", 3);

        WritableCellFormat headerCellFormat;
        WritableFont headerCellFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
        headerCellFont.setColour(Colour.WHITE);
        headerCellFormat = new WritableCellFormat(headerCellFont);
        headerCellFormat.setBackground(Colour.BROWN, Pattern.SOLID);
        WritableFont rowCellFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
        WritableCellFormat rowCellFormat = new WritableCellFormat(rowCellFont);

        // A smaller 8-point, grey-backed style set apart from the 10-point brown one, used for the
        // nested contact and expense-type tables and their headings.
        WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 8, WritableFont.BOLD);
        headerFont.setColour(Colour.WHITE);
        WritableCellFormat headerCellFormat2 = new WritableCellFormat(headerFont);
        headerCellFormat2.setBackground(Colour.GRAY_80, Pattern.SOLID);
        WritableFont rowFont = new WritableFont(WritableFont.ARIAL, 8, WritableFont.NO_BOLD);
        WritableCellFormat rowCellFormat2 = new WritableCellFormat(rowFont);

        /**** activities_list *********/
        for (int m = 0; m < activitiesHeadings.length; m++) {
            CellView cv = sheet_activities.getColumnView(m);
            cv.setAutosize(true);
            sheet_activities.setColumnView(m, cv);
            String currencySymbolString = "";
            // Only the Expected Order Value heading carries the currency; with "$" it reads
            // "Expected Order Value ($)".
            if (m == 6) {
                currencySymbolString = " (" + currencySymbol + ")";
            }
            sheet_activities.addCell(new Label(m, 0, activitiesHeadings[m] + currencySymbolString, headerCellFormat));
        }
        rowCellFormat.setWrap(true);
        rowCellFormat2.setWrap(true);
        int ac;
        // Activities fill rows 1 onward in list order. Their EOD and created dates go through
        // AppController's date formatter, while opportunities below use precomputed strings.
        for (ac = 0; ac < activities_list.size(); ac++) {
            ActivityModel activityModel = activities_list.get(ac);
            sheet_activities.addCell(new Label(0, ac + 1, String.valueOf(activityModel.serialNo), rowCellFormat));
            sheet_activities.addCell(new Label(1, ac + 1, activityModel.opportunityName, rowCellFormat));
            sheet_activities.addCell(new Label(2, ac + 1, activityModel.stageName, rowCellFormat));
            sheet_activities.addCell(new Label(3, ac + 1, activityModel.activityDateString, rowCellFormat));
            sheet_activities.addCell(new Label(4, ac + 1, activityModel.activityTypeName, rowCellFormat));
            sheet_activities.addCell(new Label(5, ac + 1, activityModel.contactName, rowCellFormat));
            String EOV = getDecimalFormattedString(activityModel.EOV);
            sheet_activities.addCell(new Label(6, ac + 1, EOV, rowCellFormat));
            sheet_activities.addCell(new Label(7, ac + 1, AppController.getInstance().getFormatterDate(activityModel.EOD), rowCellFormat));
            sheet_activities.addCell(new Label(8, ac + 1, activityModel.description, rowCellFormat));
            sheet_activities.addCell(new Label(9, ac + 1, AppController.getInstance().getFormatterDate(activityModel.createdDate), rowCellFormat));
        }

        /******** opportunities_list *********/
        for (int m = 0; m < opportunitiesHeadings.length; m++) {
            CellView cv = sheet_opportunity.getColumnView(m);
            cv.setAutosize(true);
            sheet_opportunity.setColumnView(m, cv);
            // With "$" this heading reads "Expected Order Value($)", with no space before the
            // bracket.
            String currencySymbolString = (m == 6) ? "(" + currencySymbol + ")" : "";
            sheet_opportunity.addCell(new Label(m, 0, opportunitiesHeadings[m] + currencySymbolString, headerCellFormat));
        }
        for (ac = 0; ac < opportunity_list.size(); ac++) {
            OpportunityDetails opportunityDetails = opportunity_list.get(ac);
            sheet_opportunity.addCell(new Label(0, ac + 1, String.valueOf(opportunityDetails.serialNo), rowCellFormat));
            sheet_opportunity.addCell(new Label(1, ac + 1, opportunityDetails.opportunityName, rowCellFormat));
            sheet_opportunity.addCell(new Label(2, ac + 1, opportunityDetails.companyName, rowCellFormat));
            sheet_opportunity.addCell(new Label(3, ac + 1, opportunityDetails.productCategory, rowCellFormat));
            sheet_opportunity.addCell(new Label(4, ac + 1, opportunityDetails.product, rowCellFormat));
            sheet_opportunity.addCell(new Label(5, ac + 1, opportunityDetails.stageName, rowCellFormat));
            String EOV = getDecimalFormattedString(opportunityDetails.eov);
            sheet_opportunity.addCell(new Label(6, ac + 1, EOV, rowCellFormat));
            sheet_opportunity.addCell(new Label(7, ac + 1, opportunityDetails.eodString, rowCellFormat));
            sheet_opportunity.addCell(new Label(8, ac + 1, opportunityDetails.source, rowCellFormat));
            sheet_opportunity.addCell(new Label(9, ac + 1, opportunityDetails.createdOnString, rowCellFormat));
        }

        /******** company_list *********/
        for (int m = 0; m < companyHeadings.length; m++) {
            CellView cv = sheet_companies.getColumnView(m);
            cv.setAutosize(true);
            sheet_companies.setColumnView(m, cv);
            sheet_companies.addCell(new Label(m, 0, companyHeadings[m], headerCellFormat));
        }
        // Each company takes its own row, then a contact heading row shifted one column right
        // (columns 1 to 6), then one row per contact. For example, a company on row 1 with two
        // contacts puts headings on row 2 and contacts on rows 3 and 4. companyRow ends at 6, so
        // the next company lands on row 7, leaving rows 5 and 6 blank.
        for (ac = 0; ac < company_list.size(); ac++) {
            CompanyWithContact companyWithContact = company_list.get(ac);
            sheet_companies.addCell(new Label(0, ++companyRow, String.valueOf(companyWithContact.serialNo), rowCellFormat));
            sheet_companies.addCell(new Label(1, companyRow, companyWithContact.companyName, rowCellFormat));
            sheet_companies.addCell(new Label(2, companyRow, companyWithContact.companyAddress, rowCellFormat));
            sheet_companies.addCell(new Label(3, companyRow, companyWithContact.countryName, rowCellFormat));
            sheet_companies.addCell(new Label(4, companyRow, companyWithContact.city, rowCellFormat));
            sheet_companies.addCell(new Label(5, companyRow, companyWithContact.createdOnString, rowCellFormat));
            companyRow++;
            //************** For Headings of Contacts *****************//
            for (c = 0; c < contactsHeadings.length; c++) {
                CellView cv = sheet_companies.getColumnView(c);
                cv.setAutosize(true);
                sheet_companies.setColumnView(c, cv);
                sheet_companies.addCell(new Label(c + 1, companyRow, contactsHeadings[c], headerCellFormat2));
            }
            //***** For Contacts *******//
            companyRow++;
            for (x = 0; x < companyWithContact.getContactsList().size(); x++) {
                Contact contact = companyWithContact.getContactsList().get(x);
                sheet_companies.addCell(new Label(1, companyRow, String.valueOf(contact.serialNo), rowCellFormat2));
                sheet_companies.addCell(new Label(2, companyRow, contact.personName, rowCellFormat2));
                sheet_companies.addCell(new Label(3, companyRow, contact.designation, rowCellFormat2));
                sheet_companies.addCell(new Label(4, companyRow, contact.phone, rowCellFormat2));
                sheet_companies.addCell(new Label(5, companyRow, contact.email, rowCellFormat2));
                sheet_companies.addCell(new Label(6, companyRow, contact.createdOnString, rowCellFormat2));
                companyRow++;
            }
            companyRow++;
        }
        /******** Expense Details  *********/
        for (int m = 0; m < expenseMainHeadings.length; m++) {
            CellView cv = sheet_expenses.getColumnView(m);
            cv.setAutosize(true);
            sheet_expenses.setColumnView(m, cv);
            sheet_expenses.addCell(new Label(m, 0, expenseMainHeadings[m], headerCellFormat));
        }
        // columnOffset is fixed at 0 here, so every nested expense cell starts in column 1,
        // indented one column under the summary row.
        int columnOffset = 0;
        int expenseRow = 1;
        // Each expense block runs: summary row, "Expense Details" caption, headings, one row per
        // expense type, and a sub total row, followed by one blank row. expenseRow always points
        // at the next free row.
        for (ac = 0; ac < expense_detail_list.size(); ac++) {
            ExpenseDetail expenseDetail = expense_detail_list.get(ac);
            sheet_expenses.addCell(new Label(0, expenseRow, String.valueOf(expenseDetail.serialNo), rowCellFormat));
            sheet_expenses.addCell(new Label(1, expenseRow, expenseDetail.expenseDate, rowCellFormat));
            sheet_expenses.addCell(new Label(2, expenseRow, expenseDetail.opportunityName, rowCellFormat));
            sheet_expenses.addCell(new Label(3, expenseRow, expenseDetail.createdOnString, rowCellFormat));

            expenseRow++;
            sheet_expenses.addCell(new Label(columnOffset + 1, expenseRow, "Expense Details", getCellFormat(Colour.BLUE2, 10)));

            expenseRow++;
            // *************** Expenses Headings ******************//
            for (c = 0; c < expenseDetailsHeadings.length; c++) {
                CellView cv = sheet_expenses.getColumnView(c);
                cv.setAutosize(true);
                sheet_expenses.setColumnView(c, cv);
                String currencySymbolString = (c == 2) ? " (" + currencySymbol + ")" : "";
                sheet_expenses.addCell(new Label(c + 1, expenseRow, expenseDetailsHeadings[c] + currencySymbolString, headerCellFormat2));
            }
            expenseRow++;
            for (x = 0; x < expenseDetail.getExpenseTypeList().size(); x++) {
                ExpenseTypeModel expenseTypeModel = expenseDetail.getExpenseTypeList().get(x);
                sheet_expenses.addCell(new Label(columnOffset + 1, expenseRow, String.valueOf(expenseTypeModel.serialNo), rowCellFormat2));
                sheet_expenses.addCell(new Label(columnOffset + 2, expenseRow, expenseTypeModel.name, rowCellFormat2));
                // The numeric mAmount is turned into its string form before grouping, so its
                // digits after the point appear exactly as that conversion produces them.
                sheet_expenses.addCell(new Label(columnOffset + 3, expenseRow, getDecimalFormattedString(String.valueOf(expenseTypeModel.mAmount)), rowCellFormat2));
                sheet_expenses.addCell(new Label(columnOffset + 4, expenseRow, expenseTypeModel.mDescription, rowCellFormat2));
                expenseRow++;
            }
            sheet_expenses.addCell(new Label(columnOffset + 2, expenseRow, "Sub Total (" + currencySymbol + ")", headerCellFormat2));
            String sub_total = getDecimalFormattedString(expenseDetail.total);
            sheet_expenses.addCell(new Label(columnOffset + 3, expenseRow, sub_total, headerCellFormat2));
            expenseRow++;
            expenseRow++;
        }
        // This extra step, added to the blank row after the last block, leaves two blank rows
        // above the grand total. In the example above, the last sub total on row 6 puts the grand
        // total on row 9.
        expenseRow++;
        /*********** For Grand Total *************/
        if (expense_detail_list.size()>0) {
            sheet_expenses.addCell(new Label(columnOffset + 2, expenseRow, "Grand Total (" + currencySymbol + ")", getCellFormat(Colour.RED, 12)));
            grand_total = getDecimalFormattedString(grand_total);
            sheet_expenses.addCell(new Label(columnOffset + 3, expenseRow, grand_total, getCellFormat(Colour.RED, 12)));
        }
        workbook.write();
        workbook.close();
        return fileReport.getAbsolutePath();
    }

    /**
     * Returns a new format with non-bold white Arial at the given point size on a solid background
     * of the given colour; each call builds a separate format object.
     */
    private static WritableCellFormat getCellFormat(Colour colour, int textSize) throws WriteException {
        WritableFont font = new WritableFont(WritableFont.ARIAL, textSize);
        font.setColour(Colour.WHITE);
        WritableCellFormat cellFormat = new WritableCellFormat(font);
        cellFormat.setBackground(colour, Pattern.SOLID);
        return cellFormat;
    }

    /**
     * Reports whether the device has a connected active network, without contacting any server,
     * unlike isOnline. getActiveNetworkInfo returns null when there is no default network, which
     * counts as offline.
     */
    public static boolean isDeviceOnline(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
     * dialog when the user can fix the problem, or a toast when not, and returns false in both
     * cases.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(activity, "This device is not supported Google Play Services.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public static String getLocalIpAddress(Context mContext) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        boolean isIPv4 = ip.indexOf(':') < 0;
                        if (isIPv4)
                            return ip;
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "0.0.0.0";
    }

    /**
     * Three-letter month names where index 0 is January; mMonthsArrayUpper holds the same names in
     * capitals.
     */
    public static String[] mMonthsArray = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public static String[] mMonthsArrayUpper = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /**
     * Inserts a comma between every three digits of the part before the first '.' and appends the
     * text after it unchanged. The grouping counts characters from the right. For example,
     * "1234567.891" becomes "1,234,567.891" and "-123456" becomes "-123,456". Only two tokens are
     * kept, so "1.2.3" gives "1.2". An empty string makes charAt(-1) throw, and null throws in
     * StringTokenizer.
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ".");
        String integerPart = value;
        String fractionPart = "";
        // With one token there is no split. "1234." keeps its trailing dot and yields "1,234.",
        // and ".5" is walked whole and stays ".5".
        if (tokenizer.countTokens() > 1) {
            integerPart = tokenizer.nextToken();
            fractionPart = tokenizer.nextToken();
        }
        String formatted = "";
        int groupDigits = 0;
        int lastIndex = integerPart.length() - 1;
        if (integerPart.charAt(integerPart.length() - 1) == '.') {
            lastIndex--;
            formatted = ".";
        }
        int index = lastIndex;
        while (true) {
            if (index < 0) {
                if (fractionPart.length() > 0)
                    formatted = formatted + "." + fractionPart;
                return formatted;
            }
            // A minus sign never gets a comma before it: "-123" stays "-123", because the fourth
            // character from the right is '-'.
            if (groupDigits == 3 && integerPart.charAt(index) != '-') {
                formatted = "," + formatted;
                groupDigits = 0;
            }
            formatted = integerPart.charAt(index) + formatted;
            groupDigits++;
            index--;
        }
    }

    /**
     * Posts the focus request and showSoftInput to the view's message queue, so both run on the UI
     * thread after pending layout work; calling them before the view is attached would not show
     * the keyboard.
     */
    public static void showKeyboard(View view, Context context) {
        if (mIManager == null) {
            mIManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        view.post(() -> {
            view.requestFocus();
            mIManager.showSoftInput(view, 0);
        });
    }

    /**
     * Hides the keyboard for whichever view has focus. When nothing has focus, a new detached View
     * is used; it has no window token, so nothing is hidden in that case.
     */
    public static void hideKeyboard(Activity activity) {
        if (mIManager == null) {
            mIManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        mIManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Same as the overload above but for a given view; a null view likewise ends with a token-less
     * call that hides nothing.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (mIManager == null) {
            mIManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (view == null) {
            view = new View(activity);
        }
        mIManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
