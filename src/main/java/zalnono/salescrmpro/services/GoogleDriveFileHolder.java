package zalnono.salescrmpro.services;

/**
 * A file found on Google Drive: its id and the time it was last modified
 */
public class GoogleDriveFileHolder {
    private final String mFileId;
    private final String mModifiedTime;

    public GoogleDriveFileHolder(String fileId, String modifiedTime) {
        mFileId = fileId;
        mModifiedTime = modifiedTime;
    }

    public String getFileId() {
        return mFileId;
    }

    /**
     * The modified time as RFC 3339 text in UTC, e.g. "2020-05-01T10:15:30.000Z"
     */
    public String getModifiedTime() {
        return mModifiedTime;
    }
}
