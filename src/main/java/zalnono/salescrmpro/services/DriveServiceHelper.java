package zalnono.salescrmpro.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Searches, uploads and downloads files on the signed-in account's Google Drive; each call runs
 * on a background thread and answers through a Task
 */
public class DriveServiceHelper {
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Builds the Drive client for the account, at the Google APIs root URL of the settings
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("google_api_root_url", "https://www.googleapis.com/"))
                .build();
    }

    /**
     * The files named fileName that are not in the trash; callers pass null for mimeType
     */
    public Task<List<GoogleDriveFileHolder>> searchFile(String fileName, String mimeType) {
        return Tasks.call(mExecutor, () -> {
            FileList result = mDriveService.files().list()
                    .setQ("name = '" + fileName + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name, modifiedTime)")
                    .execute();
            List<GoogleDriveFileHolder> files = new ArrayList<>();
            for (File file : result.getFiles())
                files.add(new GoogleDriveFileHolder(file.getId(),
                        file.getModifiedTime() == null ? null : file.getModifiedTime().toStringRfc3339()));
            return files;
        });
    }

    /**
     * Writes localFile's content to the Drive file fileId, or to a new file named fileName in the
     * root when fileId is empty; answers the file's id. Callers pass null for mimeType and folderId
     */
    public Task<String> uploadFile(String fileId, java.io.File localFile, String mimeType, String fileName, String folderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setName(fileName);
            FileContent content = new FileContent(mimeType, localFile);
            File file;
            if (fileId.isEmpty()) {
                metadata.setMimeType(mimeType);
                file = mDriveService.files().create(metadata, content).setFields("id").execute();
            } else {
                file = mDriveService.files().update(fileId, metadata, content).setFields("id").execute();
            }
            return file.getId();
        });
    }

    /**
     * Writes the content of the Drive file fileId over target, in place
     */
    public Task<Void> downloadFile(java.io.File target, String fileId) {
        return Tasks.call(mExecutor, () -> {
            try (OutputStream out = new FileOutputStream(target)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }
}
