/*
 * Lets the user photograph a business card or pick one from the gallery, turns the card's text
 * into editable rows, and returns the confirmed fields to the calling activity. Both image paths
 * downsample the picture, rotate it by its EXIF orientation and Base64-encode it as JPEG. The
 * camera path sends the image through GetResultOfBusinessCardAsyncTask. The gallery path hands it
 * to OCRAsyncTask, whose reply arrives in getOCRCallBackResult. Either reply goes through
 * manageAndDisplayScannedData, which pulls out phones, emails and a country and adds one
 * spinner-and-text row per item to mScannedDataContainer; the confirm menu item reads those rows
 * back into the result intent.
 */
package zalnono.salescrmpro;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalnono.salescrmpro.adapters.CRMUtility;
import zalnono.salescrmpro.adapters.GetWebServiceData;
import zalnono.salescrmpro.services.IOCRCallBack;
import zalnono.salescrmpro.services.OCRAsyncTask;

/**
 * Implements IOCRCallBack so the gallery OCR reply comes back to this activity, and
 * View.OnClickListener for the gallery, camera and add-row buttons.
 */
public class ScanBusinessCardActivity extends AppCompatActivity implements View.OnClickListener, IOCRCallBack {
    private ImageView mCardImageView;
    private TextView mCardContentsTextView;
    /**
     * createImageFile sets mCurrentCapturedPath before the camera starts, and onCaptureImageResult
     * reads it back. mPhotoError collects the message toasted after a failed image load.
     * mScreenStarter holds the "starter" extra, or "NA" when the extras lack that key.
     */
    private String mCurrentCapturedPath, mPhotoError, mScreenStarter = "";
    private Button mAddMoreButton;
    /**
     * onActivityResult uses these request codes to tell which picker returned.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;

    private ViewGroup mScannedDataContainer;
    /**
     * Static error text for the upload task. Its constructor clears it, doInBackground sets it
     * when the online check fails, and onPostExecute checks it to choose between a toast and
     * showing the reply.
     */
    public static String sServiceException = "";

    private GetResultOfBusinessCardAsyncTask mGetResultOfBusinessCardAsynTask;
    /**
     * Passed to OCRAsyncTask so that its reply is delivered to getOCRCallBackResult on this
     * activity.
     */
    private IOCRCallBack mIOCRCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_business_card);
        mIOCRCallBack = ScanBusinessCardActivity.this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // onOptionsItemSelected handles the home arrow by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mScreenStarter = bundle.getString("starter", "NA");
        }

        Button mGalleryButton = (Button) findViewById(R.id.gallery);
        Button mCameraButton = (Button) findViewById(R.id.camera);
        mAddMoreButton = (Button) findViewById(R.id.add_more_button);
        mGalleryButton.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mAddMoreButton.setOnClickListener(this);

        mCardImageView = (ImageView) findViewById(R.id.card_imageview);
        mCardContentsTextView = (TextView) findViewById(R.id.card_contents);

        mScannedDataContainer = (ViewGroup) findViewById(R.id.scanned_data_container);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ads are set up in onStart and shown again on every onResume.
        CRMUtility.initScreenAds(ScanBusinessCardActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CRMUtility.showScreenAds();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static interstitial held in CRMUtility when this screen is destroyed.
        CRMUtility.interstitial = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_card, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Each row's spinner label decides which field its text fills. Blank text is ignored,
            // and a later row with the same label overwrites an earlier one.
            case R.id.data_confirmed:

                String scannedCardName = "";
                String scannedCardDesignation = "";
                String scannedCardPhone = "";
                String scannedCardEmail = "";
                String scannedCardCompany = "";
                String scannedCardAddress = "";
                String scannedCardCity = "";
                String scannedCardCountry = "";
                boolean isAnyDataEnteredToSave = false;
                Spinner dataTypeSpinner;
                EditText dataValueEditText;
                String selectedSpinnerValue;
                for (int i = 0; i < mScannedDataContainer.getChildCount(); i++) {
                    ViewGroup viewGroup = (ViewGroup) mScannedDataContainer.getChildAt(i);
                    dataTypeSpinner = (Spinner) viewGroup.findViewById(R.id.data_type_spinner);
                    dataValueEditText = (EditText) viewGroup.findViewById(R.id.data_edittext);
                    // Labels are compared case-insensitively, so a spinner entry "Name" matches
                    // "name". A row whose label is not listed below is not used.
                    selectedSpinnerValue = dataTypeSpinner.getSelectedItem().toString();
                    String spinnerEnteredValue = dataValueEditText.getText().toString();

                    if (selectedSpinnerValue.equalsIgnoreCase("name") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardName = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("designation") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardDesignation = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("phone") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardPhone = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("mobile") && spinnerEnteredValue.trim().length() > 0) {
                        // a mobile entry counts as data but is not passed on
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("email") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardEmail = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("company") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardCompany = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("address") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardAddress = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("city") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardCity = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    } else if (selectedSpinnerValue.equalsIgnoreCase("country") && spinnerEnteredValue.trim().length() > 0) {
                        scannedCardCountry = spinnerEnteredValue;
                        isAnyDataEnteredToSave = true;
                    }
                }
                // With no non-blank value the screen stays open and shows a toast, instead of
                // returning an empty result.
                if (isAnyDataEnteredToSave) {
                    intent = new Intent();
                    intent.putExtra("name", scannedCardName);
                    intent.putExtra("designation", scannedCardDesignation);
                    intent.putExtra("phone", scannedCardPhone);
                    intent.putExtra("email", scannedCardEmail);
                    intent.putExtra("company", scannedCardCompany);
                    intent.putExtra("address", scannedCardAddress);
                    intent.putExtra("city", scannedCardCity);
                    intent.putExtra("country", scannedCardCountry);
                    // All eight keys are put even when empty, so the caller always finds each of
                    // them.
                    setResult(RESULT_OK, intent);
                    finish();
                    // Called right after finish, to replace the exit animation with a fade.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Toast.makeText(this, "No data found to save!", Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.gallery:
                // From Android 6.0 (API 23) storage permission is checked at run time. Older
                // versions grant it at install, so they open the picker directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ScanBusinessCardActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale should be shown, the app settings page opens; otherwise
                        // the system permission dialog appears. In both cases the picker does not
                        // open on this tap, so the user taps again once permission is granted.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(ScanBusinessCardActivity.this, "Enable Permission!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions(ScanBusinessCardActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        }
                    } else {
                        // ACTION_PICK on the external images table returns a content URI, which
                        // onSelectFromGalleryResult resolves to a file path.
                        Intent galIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(galIntent, "Select Business Card"), REQUEST_GALLERY);
                    }
                } else {
                    Intent galIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(galIntent, "Select Business Card"), REQUEST_GALLERY);
                }
                break;
            case R.id.camera:
                // Same run-time permission flow as the gallery button, for the camera permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ScanBusinessCardActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            Toast.makeText(ScanBusinessCardActivity.this, "Enable Permission!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions(ScanBusinessCardActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                        }
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity returns null when no installed app handles image
                        // capture; a toast reports this.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            File photoFile;
                            try {
                                // createImageFile also records the file's path in
                                // mCurrentCapturedPath. The camera writes the photo to that file
                                // rather than returning it in the result intent, so
                                // onCaptureImageResult decodes the file from that path.
                                photoFile = createImageFile();
                                if (photoFile != null) {
                                    Uri photoURI = FileProvider.getUriForFile(this,
                                            "zalnono.salescrmpro.provider",
                                            photoFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    startActivityForResult(intent, REQUEST_CAMERA);
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, "Not Resolved!", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        File photoFile;
                        try {
                            photoFile = createImageFile();
                            if (photoFile != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }
                        } catch (IOException e) {
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Not Resolved!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.add_more_button:
                // Adds one empty row with the spinner left at its first entry, for data the scan
                // missed.
                ScannedDataModel mScannedDataModel = new ScannedDataModel();
                mScannedDataModel.positionToSelect = 0;
                mScannedDataModel.dataSource = "";
                populateScannedResult(mScannedDataModel);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset so a message from an earlier failure is not shown again.
        mPhotoError = "";
        // Any other result code, such as a cancelled picker, is ignored. The camera's data intent
        // is passed on but never read, because the photo is read from mCurrentCapturedPath.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    private void onCaptureImageResult(Intent data) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCurrentCapturedPath, options);
            int previewWidth = options.outWidth;
            int previewHeight = options.outHeight;
            // Integer division makes the factor whole. Example: a 4000×3000 photo gives
            // min(4000/500, 3000/300) = min(8, 10) = 8, so it decodes at 500×375. An image under
            // 500 wide or 300 high gives 0, which BitmapFactory treats as 1 (full size); the
            // decoder rounds other factors down to a power of two.
            float scaleFactor = Math.min(previewWidth / 500, previewHeight / 300);
            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) scaleFactor;
            options.inPurgeable = true;
            Bitmap bitmapToResize = BitmapFactory.decodeFile(mCurrentCapturedPath, options);
            // Orientation comes from the file's EXIF tag; a missing tag defaults to normal.
            ExifInterface ei = new ExifInterface(mCurrentCapturedPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Mirrored orientations and unknown values leave the matrix as identity.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // With a 90 or 270 degree rotation, width and height swap, so a 500×375 decode becomes
            // 375×500.
            Bitmap resized = Bitmap.createBitmap(bitmapToResize, 0, 0, bitmapToResize.getWidth(), bitmapToResize.getHeight(), matrix, true); // rotating bitmap

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 keeps JPEG loss lowest. NO_WRAP keeps line breaks out of the Base64 text
            // that is sent.
            resized.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String mFileBytes = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            mCardImageView.setImageBitmap(resized);
            // The constructor clears old rows and shows a waiting message, so it has to run here
            // on the UI thread, before execute.
            mGetResultOfBusinessCardAsynTask = new GetResultOfBusinessCardAsyncTask(mCurrentCapturedPath,
                    mFileBytes);
            mGetResultOfBusinessCardAsynTask.execute();
        } catch (Exception e) {
            // Any failure ends here, including a missing file or a bitmap that failed to decode;
            // no upload starts, and the message is toasted below.
            mPhotoError = "@FromCamera Main : " + e.getMessage();
        }
        if (mPhotoError.length() > 0) {
            Toast.makeText(this, mPhotoError, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        // A null data intent, a null cursor and an exception each leave a message in mPhotoError
        // for the toast at the end.
        if (data != null) {
            Uri mActivityResultUri = data.getData();

            // Asks the content provider for the DATA column, the picked image's file path, because
            // the decoding below works on paths.
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(mActivityResultUri, projection, null, null,
                    null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // Only the first row of the cursor is read.
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                cursor.close();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int previewWidth = options.outWidth;
                    int previewHeight = options.outHeight;
                    // Same downsampling as onCaptureImageResult. Example: 1000×600 gives min(2, 2)
                    // = 2, which decodes at 500×300.
                    float scaleFactor = Math.min(previewWidth / 500, previewHeight / 300);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = (int) scaleFactor;
                    options.inPurgeable = true;
                    Bitmap bitmapToResize = BitmapFactory.decodeFile(path, options);
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    Bitmap resized = Bitmap.createBitmap(bitmapToResize, 0, 0, bitmapToResize.getWidth(), bitmapToResize.getHeight(), matrix, true); // rotating bitmap

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    String mFileBytes = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                    String mFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());

                    mCardImageView.setImageBitmap(resized);

                    // The gallery image is sent to OCRAsyncTask rather than the upload task. With
                    // language "eng" and this activity as callback, its reply returns through
                    // getOCRCallBackResult.
                    new OCRAsyncTask(this, "YOUR_OCR_API_KEY", false, mFileBytes, "eng", mIOCRCallBack).execute();
                } catch (Exception e) {
                    mPhotoError = "@FromGallery Main exception: " + e.getMessage();
                }
            } else {
                mPhotoError = "@FromGallery : Cursor is Empty";
            }
        } else {
            mPhotoError = "@FromGallery : Bundle is Empty";
        }
        if (mPhotoError.length() > 0) {
            Toast.makeText(this, mPhotoError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a name from a time stamp to the second, places it in the app's external cache
     * directory and stores its absolute path in mCurrentCapturedPath. The File object does not
     * create the file; the camera app writes it.
     */
    private File createImageFile() throws IOException {
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
                        .format(new Date());
        String imageFileName = "JPG_" + timeStamp + ".jpg";
        File image = new File(getExternalCacheDir(), imageFileName);
        mCurrentCapturedPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Splits the response text in scannedText into rows: two free-text halves, then a country,
     * the phones and the emails.
     */
    private void manageAndDisplayScannedData(String scannedText) {

        // The character class holds digits, '-', '(', ')' and space. A run like "(012) 345-6789"
        // therefore matches as one group, together with any spaces around it; the length filter
        // below drops the short runs.
        Pattern phonePattern = Pattern.compile("([0-9-( )]+)");
        Matcher matcher = phonePattern.matcher(scannedText);

        ArrayList<ScannedDataModel> mScannedResults = null;
        ArrayList<String> mPhones = new ArrayList<>();
        ArrayList<String> mEmails = new ArrayList<>();
        // Country names from the countries_array resource. They are matched against whole
        // space-separated tokens.
        List<String> mCountries = Arrays.asList(getResources().getStringArray
                (R.array.countries_array));
        ScannedDataModel mScannedDataModel;
        String phoneNumber, phoneNumbers = "", mEmail = "", mCountry = "";
        boolean countryFound = false;


        // finding phones
        while (matcher.find()) {

            phoneNumber = matcher.group();
            // only digit runs of at least 10 characters count as phone numbers
            if (phoneNumber.replace(" ", "").length() >= 10) {

                System.out.println("Phone Number=>" + phoneNumber);
                mPhones.add(phoneNumber.trim());
                // Replaces every occurrence in scannedText with a space, which keeps the words
                // around it apart. The matcher keeps scanning the original text, so later matches
                // are still found.
                scannedText = scannedText.replace(phoneNumber, " ");
                // The country search runs once, after the first long enough phone, over the text
                // with that phone removed. If no phone qualifies, no country is searched for.
                if (!countryFound) {
                    String[] phoneSplit = scannedText.split(" ");
                    for (int i = 0; i < phoneSplit.length; i++) {
                        String item = phoneSplit[i].trim();
                        if (mCountries.contains(item)) {
                            mCountry = item.trim();
                            System.out.println("Country=>" + mCountry);
                            // Only whole space-separated tokens are removed, so the name
                            // inside a longer word stays.
                            scannedText = scannedText.replaceAll("(?<!\\S)" + Pattern.quote(item) + "(?!\\S)", "");
                            break;  // stop at the first country found
                        }
                    }
                    // Set even when no country matched, so later phones do not repeat the search.
                    countryFound = true;
                }
            }

        }

        // finding emails
        Pattern mEmailPattern = Pattern.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b", Pattern.CASE_INSENSITIVE);
        Matcher emailMatcher = mEmailPattern.matcher(scannedText);

        while (emailMatcher.find()) {
            String emailAddress = emailMatcher.group();
            mEmails.add(emailAddress.trim());
            // Removed so the address does not reappear in the free-text halves.
            scannedText = scannedText.replace(emailAddress, "");
        }

        // drop the OCR zone header
        scannedText = scannedText.replace("page 0, zone 0:", "");

        // split the remaining text into two halves
        int half = scannedText.length() / 2;
        // For 11 characters: half = 5, first = [0,5), second = [5,11), so no character is lost.
        String firstString = scannedText.substring(0, half);
        String secondString = scannedText.substring(half);
        firstString = firstString.trim();
        secondString = secondString.trim();


        mScannedResults = new ArrayList<>();
        // Free-text rows keep the spinner at position 0, and the user picks their field type. An
        // empty half adds no row.
        if (firstString.length() > 0) {
            mScannedDataModel = new ScannedDataModel();
            mScannedDataModel.positionToSelect = 0;
            mScannedDataModel.dataSource = firstString;
            mScannedResults.add(mScannedDataModel);
        }

        if (secondString.length() > 0) {
            mScannedDataModel = new ScannedDataModel();
            mScannedDataModel.positionToSelect = 0;
            mScannedDataModel.dataSource = secondString;
            mScannedResults.add(mScannedDataModel);
        }

        if (mCountry.length() > 0) {
            mScannedDataModel = new ScannedDataModel();
            // Positions 8, 3 and 4 are the spinner entries preselected for the country, phone and
            // email rows. They depend on the order of the entries in the row layout's spinner.
            mScannedDataModel.positionToSelect = 8;
            mScannedDataModel.dataSource = mCountry;
            mScannedResults.add(mScannedDataModel);
        }

        // final phones
        for (String phone : mPhones) {
            // Every phone, including the last, gets a trailing comma, so two phones give "A,B," in
            // a single row.
            phoneNumbers = phoneNumbers + phone + ",";
        }
        if (phoneNumbers.length() > 0) {
            mScannedDataModel = new ScannedDataModel();
            mScannedDataModel.positionToSelect = 3;
            mScannedDataModel.dataSource = phoneNumbers;
            mScannedResults.add(mScannedDataModel);
        }

        // final emails
        for (String email : mEmails) {
            // Emails are joined the same way, each followed by a comma, into one row.
            mEmail = mEmail + email + ",";
        }
        if (mEmail.length() > 0) {
            mScannedDataModel = new ScannedDataModel();
            mScannedDataModel.positionToSelect = 4;
            mScannedDataModel.dataSource = mEmail;
            mScannedResults.add(mScannedDataModel);
        }

        // populate dataViews
        for (ScannedDataModel scannedDataModel : mScannedResults) {
            // Rows are added in this order: the two halves, the country, the phones, the emails.
            populateScannedResult(scannedDataModel);
        }
    }


    private void populateScannedResult(ScannedDataModel scannedDataModel) {
        // Inflated with the container as parent but not attached (false), so the layout params
        // apply; the row is added explicitly below.
        ViewGroup viewGroup = (ViewGroup) (LayoutInflater.from(this).inflate(R.layout.scanned_data_item,
                mScannedDataContainer, false));
        Spinner dataTypeSpinner = (Spinner) viewGroup.findViewById(R.id.data_type_spinner);
        EditText dataValueEditText = (EditText) viewGroup.findViewById(R.id.data_edittext);
        // Position 0 is skipped because a new spinner already shows its first entry.
        if (scannedDataModel.positionToSelect > 0) {
            dataTypeSpinner.setSelection(scannedDataModel.positionToSelect, true);
        }
        dataValueEditText.setText(scannedDataModel.dataSource);
        // Rows accumulate until the upload task's constructor or getOCRCallBackResult clears the container.
        mScannedDataContainer.addView(viewGroup);
    }


    /**
     * Shows the gallery image's text as the camera path shows the service reply: its lines joined
     * by spaces and split into rows, or the reply itself when it is empty or an error.
     */
    @Override
    public void getOCRCallBackResult(String response) {
        // Joining lines matters for parsing: the phone pattern's class contains a space but no
        // line break, so a number split across lines would otherwise not be matched.
        String text = response.trim().replaceAll("\\s+", " ");
        mScannedDataContainer.removeAllViews();
        if (text.length() > 0 && !text.contains("Error")) {
            mCardContentsTextView.setVisibility(View.GONE);
            manageAndDisplayScannedData(text);
            mAddMoreButton.setVisibility(View.VISIBLE);
        } else {
            mCardContentsTextView.setVisibility(View.VISIBLE);
            mCardContentsTextView.setText(text.length() > 0 ? text : "No Data!");
        }
    }

    /**
     * Describes one row to build: positionToSelect is the spinner index to preselect, and
     * dataSource is the text for the edit field.
     */
    public class ScannedDataModel {
        public int positionToSelect;
        public String dataSource;
    }

    private class GetResultOfBusinessCardAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog;
        /**
         * mFileName holds the captured file path passed in as fileName, and it is sent along with
         * the image bytes.
         */
        private String mServerResponse = "", mFileBytes, mFileName;

        /**
         * The constructor runs on the caller's thread and touches views, so it has to be built on
         * the UI thread. It clears earlier rows and the previous error before the new request.
         */
        public GetResultOfBusinessCardAsyncTask(String fileName, String fileBytes) {
            sServiceException = "";
            mServerResponse = "";

            mAddMoreButton.setVisibility(View.GONE);
            mScannedDataContainer.removeAllViews();
            mCardContentsTextView.setText("Trying to retrieve data...");

            mFileName = fileName;
            mFileBytes = fileBytes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that cannot be cancelled blocks further taps until onPostExecute dismisses
            // it.
            mProgressDialog = ProgressDialog.show(ScanBusinessCardActivity.this, "",
                    "Retrieving info...");
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cloud_service_url preference can override the default service address.
            String cloudServiceUrl = PreferenceManager.getDefaultSharedPreferences(ScanBusinessCardActivity.this).getString("cloud_service_url", "https://crm-cloud.example/CloudService.svc");
            // The image is sent only when CRMUtility.isOnline returns true for that address.
            // Otherwise the static sServiceException carries the message to onPostExecute.
            if (CRMUtility.isOnline(cloudServiceUrl)) {
                GetWebServiceData mWebServiceData = new GetWebServiceData();
                mServerResponse = mWebServiceData.getScannedCardResult(mFileName, mFileBytes,
                        cloudServiceUrl);

            } else {
                sServiceException = "Check your internet connection & try again!";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The stored path is cleared after every request; createImageFile sets a new one for
            // the next capture.
            mCurrentCapturedPath = "";
            mProgressDialog.dismiss();
            // Order of decisions: a network message comes first and is toasted. An empty reply
            // shows "No Data!". A reply containing "Error" or "No recognized text !" is shown as
            // it is. Only any other reply is parsed into rows.
            if (sServiceException.length() == 0) {
                if (mServerResponse.length() > 0) {

                    if (!mServerResponse.contains("Error") && !mServerResponse.contains("No recognized text !")) {
                        mCardContentsTextView.setVisibility(View.GONE);
                        manageAndDisplayScannedData(mServerResponse);
                        mAddMoreButton.setVisibility(View.VISIBLE);
                    } else {
                        mCardContentsTextView.setVisibility(View.VISIBLE);
                        mCardContentsTextView.setText(mServerResponse);
                    }
                } else {
                    mCardContentsTextView.setVisibility(View.VISIBLE);
                    mCardContentsTextView.setText("No Data!");
                }
            } else {
                // The text view is hidden here, so the toast is the only message, and the
                // container stays empty because the constructor cleared it.
                mCardContentsTextView.setVisibility(View.GONE);
                Toast.makeText(ScanBusinessCardActivity.this, sServiceException, Toast.LENGTH_LONG).show();
            }
        }
    }
}
