/*
 * Lets the user back up the app's local database file to Google Drive and restore it from there,
 * after a Google sign-in that asks for the drive.file scope and the account email. Sign-in starts
 * in onStart through requestSignIn, returns in onActivityResult, and handleSignInResult builds the
 * DriveServiceHelper that every Drive call needs. A backup or restore tap passes a subscription
 * check and then a storage permission check. For backup it then shows BackRestoreUsageDialog; for
 * restore it first searches Drive and shows that dialog with the file found. The dialog's Yes
 * calls back through the static activity reference into backupFileToDrive or
 * downloadAndRestoreDriveFile. The last backup time is kept in shared preferences as
 * last_backup_time in epoch milliseconds, with 0 meaning none, and is mirrored in the on-screen
 * label.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import zalnono.salescrmpro.services.DriveServiceHelper;

/**
 * Activity to back up the database to Google Drive and restore it from there
 */
public class BackupRestoreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built only once an account is known, in onStart or after sign-in; until then it is null, and
     * backupFileToDrive and getDriveFileInfoBeforeRestore check it before any Drive call.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Display format for backup times: English day and month names and a 12-hour clock with AM/PM
     * marker; the Drive search callback also reads it through sBackupRestoreActivity.
     */
    private DateFormat mDateFormatter;
    /**
     * Preferences supplied by AppController; they hold last_backup_time and the trial and purchase
     * values checked before backup and restore.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Set to the newest instance in onCreate so the static BackRestoreUsageDialog can call the
     * activity's private backup and restore methods.
     */
    private static BackupRestoreActivity sBackupRestoreActivity;
    /**
     * Sent with the storage permission request; onRequestPermissionsResult does not check it.
     */
    protected static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Matched in onActivityResult to recognise the return from the Google sign-in screen.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 3;

    /**
     * One shared progress dialog: each Drive step replaces the reference with a new dialog, and
     * that step's success or failure callback dismisses it.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Static so the lambdas and callbacks can reach them; they are rebound to the new views on
     * each onCreate.
     */
    private static Button mBackupButton, mRestoreButton, mResetButton;
    private static TextView mLastBackupDateView, mAccountTextView;
    private static LinearLayout mAccountInfoLayout;
    /**
     * Name searched for on Drive and given to the uploaded file; backup and restore both use only
     * the first search hit.
     */
    private static final String DRIVE_DB_FILE_NAME = "CRMDbBackup";
    /**
     * Local database name, turned into a file path by getDbPath.
     */
    private static final String DATABASE_NAME = "NewCRMProDB";
    /**
     * Passed as the MIME type to both searchFile and uploadFile.
     */
    private static final String MIMEFILE = null;

    /**
     * Rebuilt on every onStart; it supplies the sign-in Intent and is used by the reset button to
     * sign out.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set while the sign-in screen is open. Its return runs onStart before onActivityResult, and
     * must not request sign-in a second time.
     */
    private boolean mSignInPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);
        // The up arrow's tap arrives as android.R.id.home in onOptionsItemSelected, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be set before any BackRestoreUsageDialog is shown, because the dialog's buttons
        // call through this reference.
        sBackupRestoreActivity = BackupRestoreActivity.this;
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mBackupButton = findViewById(R.id.button_backup);
        mRestoreButton = findViewById(R.id.button_restore);
        mResetButton = findViewById(R.id.button_reset_accounts);
        mLastBackupDateView = findViewById(R.id.last_backup_view);
        mAccountTextView = findViewById(R.id.view_account);
        mAccountInfoLayout = findViewById(R.id.layout_account_info);

        mBackupButton.setOnClickListener(this);
        mRestoreButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);

        mDateFormatter = new SimpleDateFormat("EEE, dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
        // The default of 0 means no backup is known; a positive value is epoch milliseconds.
        long lastBackupTimeSaved = mSharedPrefs.getLong("last_backup_time", 0);

        // Without a saved backup the restore button is only greyed; it stays clickable, and a tap
        // still searches Drive.
        if (lastBackupTimeSaved > 0) { // Backup saved, so show message
            mLastBackupDateView.setText(String.format("Last backed up on %s", mDateFormatter.format(lastBackupTimeSaved)));
            mLastBackupDateView.setVisibility(View.VISIBLE);
        } else {
            // No backup is saved
            mRestoreButton.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so sign-in is requested again whenever
        // no account is cached and no sign-in is pending.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // Built before the null check because requestSignIn needs it to create the sign-in Intent.
        mGoogleSignInClient = buildGoogleSignInClient();

        // A cached account skips the sign-in screen and only refreshes the account label and the
        // Drive helper.
        if (googleSignInAccount == null) {
            if (!mSignInPending) requestSignIn();
        } else {
            mAccountTextView.setText(googleSignInAccount.getEmail());
            mAccountInfoLayout.setVisibility(View.VISIBLE);
            mDriveServiceHelper = new DriveServiceHelper(
                    DriveServiceHelper.getGoogleDriveService(this, googleSignInAccount, getString(R.string.app_name)));
        }
    }

    /**
     * Starts the Google sign-in flow
     */
    private void requestSignIn() {
        // Blocking, non-cancelable dialog that stays up until onActivityResult dismisses it on the
        // return from sign-in.
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_connecting), true);
        mProgressDialog.setCancelable(false);
        // The result of the sign-in Intent is handled in onActivityResult.
        mSignInPending = true;
        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    private GoogleSignInClient buildGoogleSignInClient() {
        // The email requested here is the one shown in mAccountTextView once sign-in succeeds.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Handles the {@code result} of a completed sign-in
     */
    private void handleSignInResult(Intent result) {
        // Reads the account from the result Intent asynchronously; on failure the message's OK
        // closes the screen.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    mAccountTextView.setText(googleAccount.getEmail());
                    mAccountInfoLayout.setVisibility(View.VISIBLE);
                    mDriveServiceHelper = new DriveServiceHelper(
                            DriveServiceHelper.getGoogleDriveService(getApplicationContext(), googleAccount, getString(R.string.app_name)));

                    // true makes the Drive search refresh the stored and shown backup time
                    // quietly, with no restore dialog and no no-backup message.
                    getDriveFileInfoBeforeRestore(true);
                })
                .addOnFailureListener(exception -> showMessage("Unable to sign in.\n"+ exception, true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:{
                // The up arrow closes this screen rather than navigating to a parent.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_backup:
                // Both defaults let the user through when nothing is stored, since is_trial_valid
                // defaults to true.
                boolean isSubValid = mSharedPrefs.getBoolean("is_trial_valid", true);
                long expiryDate = mSharedPrefs.getLong("in_app_expiry_date", 0);

                // Example: trial invalid and expiry 0 opens the subscription screen; trial invalid
                // with a positive expiry, or a valid trial, goes on to the permission check.
                if (!isSubValid && expiryDate <= 0){
                    Intent inAppIntent = new Intent(this, SubscriptionScreen.class);
                    startActivity(inAppIntent);
                }else{
                    //first check if user gave required permissions
                    checkValidUserPermissions(true);
                }
                break;

            case R.id.button_restore:
                // Same subscription gate as backup, applied to restore.
                boolean validSub = mSharedPrefs.getBoolean("is_trial_valid", true);
                long expDate = mSharedPrefs.getLong("in_app_expiry_date", 0);

                if (!validSub && expDate <= 0){
                    Intent inAppIntent = new Intent(this, SubscriptionScreen.class);
                    startActivity(inAppIntent);
                }else {
                    //first check if user gave required permissions
                    checkValidUserPermissions(false);
                }
                break;

            case R.id.button_reset_accounts:
                // Signs out, then resets the stored time to 0 and hides the label; OK closes the
                // screen, and with no cached account the next onStart asks for sign-in again.
                if (mGoogleSignInClient != null) {
                    mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        editor.putLong("last_backup_time", 0);
                        editor.apply();
                        mLastBackupDateView.setVisibility(View.GONE);
                        showMessage("Signed Out!", true);
                    });
                } else {
                    // This message leaves the screen open.
                    showMessage("Empty GoogleSignInClient!", false);
                }
                break;
        }
    }

    /**
     * Reached only from the confirmation dialog's Yes. It needs the helper and an existing local
     * database file, then searches Drive and passes the first hit's id to addOrUpdateDriveFile, or
     * "" when the list is null or empty.
     */
    private void backupFileToDrive() {

        if (mDriveServiceHelper != null) {
            File dbPath = getDbPath();

            if (dbPath.exists()) {
                // Dismissed either by the search failure below or by either outcome in
                // addOrUpdateDriveFile.
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait_backup), true);
                mProgressDialog.setCancelable(false);
                // Retrieve the metadata as a File object.

                mDriveServiceHelper.searchFile(DRIVE_DB_FILE_NAME, MIMEFILE)
                        .addOnSuccessListener(driveFiles -> addOrUpdateDriveFile((driveFiles != null && driveFiles.size() > 0) ? driveFiles.get(0).getFileId() : "", dbPath))
                        .addOnFailureListener(exception -> {
                            mProgressDialog.dismiss();
                            showMessage("Upload Task: SearchFailed - " + exception.getMessage(), false);
                        });

            }else{
                // No progress dialog is open yet on this path, so there is nothing to dismiss.
                showMessage("No DB found!", false);
            }
        } else {
            // OK closes the screen.
            showMessage("You should have to sign-in to your Google account to take the backup!", true);
        }
    }

    /**
     * Uploads dbPath under DRIVE_DB_FILE_NAME with the given fileId, which is "" when no earlier
     * file was found. Only success with a non-null id records a new last_backup_time; a null id or
     * a failure leaves the stored time unchanged.
     */
    private void addOrUpdateDriveFile(String fileId, final File dbPath) {
        mDriveServiceHelper.uploadFile(fileId, dbPath, MIMEFILE, DRIVE_DB_FILE_NAME, null).addOnSuccessListener(resultFileId -> {
            mProgressDialog.dismiss();
            if (resultFileId != null){
                // A single timestamp feeds both the preference and the label, so the two always
                // agree.
                Calendar cal = Calendar.getInstance();

                SharedPreferences.Editor editor = mSharedPrefs.edit();
                //save the update backup time
                editor.putLong("last_backup_time", cal.getTimeInMillis());
                editor.apply();

                mLastBackupDateView.setText(String.format("Last backed up on %s", mDateFormatter.format(cal.getTimeInMillis())));
                mLastBackupDateView.setVisibility(View.VISIBLE);

                // OK closes the screen after a successful backup.
                showMessage(getString(R.string.alert_backup_complete), true);
            }else{
                showMessage("Backup Error: Empty FileId", false);
            }
        }).addOnFailureListener(exception -> {
            mProgressDialog.dismiss();
            showMessage("Upload Failed: "+exception.getMessage(), false);
        });
    }

    /**
     * Searches Drive for the backup and brings last_backup_time, the label and the restore button
     * in line with what it finds. fromSigninMethod true is the quiet refresh after sign-in; false
     * comes from a restore tap and leads to the restore dialog or a no-backup message.
     */
    private void getDriveFileInfoBeforeRestore(boolean fromSigninMethod) {
        if (mDriveServiceHelper != null) {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait_restore), true);
            mProgressDialog.setCancelable(false);

            // Retrieve the metadata as a File object.
            mDriveServiceHelper.searchFile(DRIVE_DB_FILE_NAME, MIMEFILE)
                    .addOnSuccessListener(driveFiles -> {
                        // Dismissed before any branch, so every outcome below runs with the dialog
                        // closed.
                        mProgressDialog.dismiss();
                        // check for the presence of the folder/file
                        if (driveFiles != null) {
                            int fileCount = driveFiles.size();
                            if (fileCount > 0) {
                                // get its modified date
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                                // When several files share the name, only the first hit's date and
                                // id are used.
                                String stringDate = driveFiles.get(0).getModifiedTime();

                                Calendar cal = Calendar.getInstance();
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                //update the last backup time in preference
                                try {
                                    cal.setTime(sdf.parse(stringDate));
                                    // Replaces the raw Drive string with the local display form,
                                    // which the label and the dialog's date argument then show.
                                    stringDate = sBackupRestoreActivity.mDateFormatter.format(cal.getTime());
                                    editor.putLong("last_backup_time", cal.getTimeInMillis());

                                } catch (Exception e) {
                                    // On a parse failure the stored time becomes 0, and stringDate
                                    // keeps the raw Drive string, which is shown as is.
                                    editor.putLong("last_backup_time", 0);
                                }
                                editor.apply();

                                mLastBackupDateView.setVisibility(View.VISIBLE);
                                mLastBackupDateView.setText(String.format("Last backed up on %s", stringDate));
                                // Puts back the theme background that onCreate or an empty search
                                // had replaced with grey.
                                mRestoreButton.setBackgroundResource(R.drawable.gradient_theme);

                                // The restore dialog appears only after a restore tap, not after
                                // sign-in.
                                if (!fromSigninMethod) {
                                    BackRestoreUsageDialog restore = new BackRestoreUsageDialog();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isBackup", false);
                                    // The dialog's Yes hands this id to
                                    // downloadAndRestoreDriveFile.
                                    args.putString("file_id", driveFiles.get(0).getFileId());
                                    args.putString("date", stringDate);
                                    restore.setArguments(args);
                                    restore.show(getSupportFragmentManager(), "backup_restore_dialog");
                                }
                            } else {
                                // No matching file: the stored time is cleared and the label is
                                // hidden.
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putLong("last_backup_time", 0);
                                editor.apply();
                                mLastBackupDateView.setVisibility(View.GONE);
                                //disabled button and also values are zero--- ask user to re-configure
                                mRestoreButton.setBackgroundColor(Color.LTGRAY);
                                // After sign-in an empty Drive result is not reported to the user.
                                if (!fromSigninMethod) {
                                    showMessage("No backup found for this Google account.", false);
                                }
                            }
                        } else {
                            // A null list leaves the stored time as it was.
                            mRestoreButton.setBackgroundColor(Color.LTGRAY);
                            showMessage("Found empty file, try again later!", false);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        mProgressDialog.dismiss();
                        // A search failure only shows a message; the screen stays open.
                        showMessage("SearchFailed:" + exception.getMessage(), false);
                    });
        } else {
            // OK closes the screen.
            showMessage("You should have to sign-in to your Google account to restore your data!", true);
        }
    }

    /**
     * Downloads the Drive file fileId over the local database file, and only when that file
     * already exists. Success sets MainActivity.mReloadActivities, the same flag
     * CurrencyListActivity sets after a change, and OK then closes the screen. The shown path into
     * this method runs through getDriveFileInfoBeforeRestore, which requires mDriveServiceHelper
     * to be set.
     */
    private void downloadAndRestoreDriveFile(String fileId) {
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait_restore), true);
        mProgressDialog.setCancelable(false);
        File dbPath = getDbPath();
        if (dbPath.exists()) {
            mDriveServiceHelper.downloadFile(dbPath, fileId).addOnSuccessListener(aVoid -> {
                mProgressDialog.dismiss();
                MainActivity.mReloadActivities = true;
                showMessage("Restore Complete!", true);
            }).addOnFailureListener(exception -> {
                mProgressDialog.dismiss();
                showMessage("DownloadFailed:" + exception.getMessage(), false);
            });
        } else {
            mProgressDialog.dismiss();
            showMessage("No DB found!", false);
        }
    }

    /**
     * getDatabasePath only resolves the name inside the app's database directory; the file may be
     * absent, so callers check exists().
     */
    private File getDbPath() {
        return getDatabasePath(DATABASE_NAME);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // Cleared before the result check, so after a cancelled sign-in the next onStart
                // asks again.
                mSignInPending = false;
                // Closes the dialog that requestSignIn opened.
                mProgressDialog.dismiss();
                // A cancelled or empty result leaves mDriveServiceHelper null; backup and restore
                // then show the sign-in message.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * isBackup is true for a backup and false for a restore. If the permission is missing, the
     * chosen action is not resumed after it is granted, and the user has to tap again.
     */
    private void checkValidUserPermissions(boolean isBackup) {
        // Runtime permissions exist only from Android M (API 23); older versions grant them at
        // install, so that branch goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is true after an earlier denial; the message is shown and the
                // app's settings page opens on top of it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //show the dialog
                    showMessage(getString(R.string.alert_enable_permissions), false);

                    //open android app settings
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // Covers the first request and a permanent denial; the answer arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ID_WRITE_EXTERNAL_STORAGE);
                }
            }else{
                // Backup asks for confirmation first; restore first searches Drive, and that
                // search shows the dialog with the file's date.
                if(isBackup) { // backup
                    BackRestoreUsageDialog backup = new BackRestoreUsageDialog();
                    Bundle args = new Bundle();
                    args.putBoolean("isBackup", true);
                    backup.setArguments(args);
                    backup.show(getSupportFragmentManager(), "backup_restore_dialog");
                }else{
                    getDriveFileInfoBeforeRestore(false);
                }
            }
        }else{ // show backup/restore dialog for below marshmallow devices
            if(isBackup) { // backup
                BackRestoreUsageDialog backup = new BackRestoreUsageDialog();
                Bundle args = new Bundle();
                args.putBoolean("isBackup", true);
                backup.setArguments(args);
                backup.show(getSupportFragmentManager(), "backup_restore_dialog");
            }else{
                getDriveFileInfoBeforeRestore(false);
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the first result is read, and an empty array counts as refused; neither message
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showMessage(getString(R.string.alert_backup_restore_now), false);
        }else{
            showMessage(getString(R.string.alert_permission_not_granted), false);
        }
    }


    /**
     * Simple method to show meaningful notification messages to user
     */
    private void showMessage(String message, boolean isFinishable) {
        // Non-cancelable, so only OK dismisses it, and OK also finishes the activity when
        // isFinishable is true.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage("\n"+message+"\n").setCancelable(false).setPositiveButton("OK", (dialog, id) -> {
                    if(isFinishable){
                        finish();
                    }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * One confirmation dialog for both actions, chosen by the isBackup argument; backup needs no
     * other arguments, while restore also reads file_id and date.
     */
    public static class BackRestoreUsageDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Relies on arguments being set, which every shown creator of this dialog does.
            boolean isBackup = getArguments().getBoolean("isBackup");
            String title,message;
            if (isBackup) {
                title = getResources().getString(R.string.backup_to_drive_title);
                message = "\n"+getResources().getString(R.string.backup_to_drive_message);
            } else {
                //Restore backup
                title = getResources().getString(R.string.restore_from_drive_title);
                // The date falls back to "" when the argument is absent.
                message = "\nFound a file dated,\n\n"+ getArguments().getString("date","")+
                        "\n\n"+getResources().getString(R.string.restore_from_drive_message);
            }
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Yes", (dialog, id) -> {
                if (isBackup) {
                    // Calls whichever instance onCreate stored last.
                    sBackupRestoreActivity.backupFileToDrive();// Call Backup
                } else {//Call Restore
                    String fileId = getArguments().getString("file_id","");
                    sBackupRestoreActivity.downloadAndRestoreDriveFile(fileId);
                }
            });
            // Later only closes the dialog.
            builder.setNegativeButton("Later", (dialog, id) -> { });

            return builder.create();
        }
    }
}
