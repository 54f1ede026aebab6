/*
 * Robolectric tests of the company and contact screens. Companies, individuals and contacts are
 * added through the forms, and the tests check the rows the database then holds. A phone-book pick
 * fills the contact form, and a business card scanned from the camera or the gallery turns into
 * typed rows that flow back into that form. The helpers play the device's part: cursors answered
 * as the contacts provider would, a camera app that resolves the capture intent, and a card photo
 * drawn as a JPEG at the path the screen asks for.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnono.salescrmpro.Screens.idle;
import static zalnono.salescrmpro.Screens.query;
import static zalnono.salescrmpro.Screens.text;
import static zalnono.salescrmpro.Screens.type;
import static zalnono.salescrmpro.Screens.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.CompanyWithContact;
import zalnono.salescrmpro.adapters.Contact;
import zalnono.salescrmpro.adapters.OpportunityDetails;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyContactTest
{
    /**
     * CARD holds the lines drawn on the card. CARD_ROWS holds the rows the scan is expected to
     * show: both of the first two lines typed as Name, and the phone and email rows keeping a
     * trailing comma.
     */
    private static final String[] CARD = {"John Smith", "Acme Retail", "9876543210", "john@acme.com"};
    private static final List<String> CARD_ROWS = Arrays.asList("Name: John Smith", "Name: Acme Retail",
            "Phone: 9876543210,", "Email: john@acme.com,");

    /**
     * Permissions granted and cursors set on this application are what the screens under test see.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        Screens.setUpPhone();
    }

    /** taps the view showing the given text, as the buttons bound by android:onClick have no id */
    private static void tap(Activity activity, String label)
    {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. The
        // first match in tree order is clicked, and get(0) throws when nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private String read(Uri uri, String column)
    {
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{column}, null, null, null);
        // The query is expected to give at least one row; only the first row's single column is
        // read.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private static RoboCursor cursor(String column, Object... values)
    {
        RoboCursor cursor = new RoboCursor();
        // column is a comma-separated list of names. Each value becomes one row: an Object[] is
        // taken as a whole row and anything else as a one-column row. For example, cursor("n",
        // "1", "2") gives two rows, and cursor("a,b", new Object[]{"7", "x"}) gives one row with
        // two columns.
        cursor.setColumnNames(Arrays.asList(column.split(",")));
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++)
            rows[i] = values[i] instanceof Object[] ? (Object[]) values[i] : new Object[]{values[i]};
        cursor.setResults(rows);
        return cursor;
    }

    /** puts a contact into the device's phone book as the contacts provider would answer it */
    private Uri holdContact(String name, String[] numbers, String[] emails)
    {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        // The cast to Object makes the array a single varargs value, so it stays one two-column
        // row instead of two one-column rows.
        shadowOf(mContext.getContentResolver()).setCursor(contact, cursor(ContactsContract.Contacts._ID + ","
                + ContactsContract.Contacts.DISPLAY_NAME, (Object) new Object[]{"7", name}));
        shadowOf(mContext.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Phone.NUMBER, (Object[]) numbers));
        shadowOf(mContext.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Email.DATA, (Object[]) emails));
        return contact;
    }

    /** draws the lines of a business card as black text on white and saves it as a JPEG */
    private static void writeCard(File file, String... lines) throws Exception
    {
        // With text size 48, the baselines fall at 110, 210, 310 and 410 for four lines, all
        // inside the 540-pixel height.
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 60, 110 + i * 100, paint);
        // The parent folder may not exist yet, and without it the FileOutputStream below would
        // fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** the typed rows of the scan screen as "Type: value" */
    private static List<String> rows(ScanBusinessCardActivity card)
    {
        // Each child of the container is one row holding a type spinner and a value field.
        ViewGroup container = card.findViewById(R.id.scanned_data_container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            rows.add(((Spinner) container.getChildAt(i).findViewById(R.id.data_type_spinner)).getSelectedItem() + ": "
                    + ((EditText) container.getChildAt(i).findViewById(R.id.data_edittext)).getText());
        return rows;
    }

    /** takes the card photo with the camera app the scan screen starts */
    private void takePhoto(ScanBusinessCardActivity card, String... lines) throws Exception
    {
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an app for the capture intent, so the scan screen finds a camera to start.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        card.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the external cache file named by the last segment of the output
        // uri the screen passed to the camera.
        writeCard(new File(card.getExternalCacheDir(), output.getLastPathSegment()), lines);
        // The result data is null because the image is already at the output uri.
        shadowOf(card).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // the progress dialog stays until the cloud service has answered
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newCompanyFromMenuIsStoredWithItsContacts()
    {
        // The new-company screen is built from the intent the menu item started, the same path a
        // user takes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new_company);
        Intent started = shadowOf(main).getNextStartedActivity();
        AddCompanyWithContactPersonActivity screen = Robolectric.buildActivity(AddCompanyWithContactPersonActivity.class, started).setup().get();

        // The surrounding spaces are typed on purpose; the stored row below shows the name
        // trimmed.
        type(screen.findViewById(R.id.company_edittext), " Acme Retail ");
        type(screen.findViewById(R.id.city_edittext), "Pune");
        // The fourth name repeats the first, so its add is refused with the "Already added!" toast
        // and three rows remain. Each email is the first three letters of the name in lower case.
        for (String name : new String[]{"Ann Lee", "Bob Roy", "Cy Dee", "Ann Lee"})
        {
            type(screen.findViewById(R.id.contact_person_edittext), name);
            type(screen.findViewById(R.id.email_edittext), name.substring(0, 3).toLowerCase() + "@acme.example");
            screen.findViewById(R.id.add_more_view).performClick();
        }
        assertEquals("Already added!", ShadowToast.getTextOfLatestToast());
        ViewGroup container = screen.findViewById(R.id.contact_container);
        assertEquals(3, container.getChildCount());
        // the newest row on top is removed through its delete button
        container.getChildAt(0).findViewById(R.id.delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Of the rows added first, second and third, the third was on top and is gone, leaving the
        // second above the first.
        assertEquals(2, container.getChildCount());

        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        CompanyWithContact company = (CompanyWithContact) shadowOf(screen).getResultIntent().getSerializableExtra("company");
        assertEquals("C|Acme Retail|Pune",
                query("SELECT companyType, companyName, cityName FROM companies WHERE companyId = ?", company.companyId));
        // The contacts are stored in on-screen order, top first, so the second typed name gets the
        // lower id, and getContactsList follows the same order.
        assertEquals(company.getContactsList().get(0).contactId + "|Bob Roy|bob@acme.example|"
                        + company.getContactsList().get(1).contactId + "|Ann Lee|ann@acme.example",
                query("SELECT contactId, contactName, email FROM contacts WHERE companyId = ? ORDER BY contactId", company.companyId));
    }

    @Test
    public void duplicateCompanyNameIsRefusedAndIndividualIsStored()
    {
        // A company row is written directly through the adapter, so the screen meets an existing
        // name.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        CompanyWithContact existing = new CompanyWithContact();
        existing.companyType = "C";
        existing.companyName = "Acme Retail";
        db.addCompany(existing);
        db.close();
        AddCompanyWithContactPersonActivity screen = Robolectric.buildActivity(AddCompanyWithContactPersonActivity.class).setup().get();

        // Saving checks, in this order: an empty company name, then no contacts, then a name that
        // already exists.
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Enter company name!", ShadowToast.getTextOfLatestToast());
        type(screen.findViewById(R.id.company_edittext), "acme retail");
        screen.findViewById(R.id.save_button).performClick();
        // A contact name typed but never added counts as a contact, so the next save passes this
        // check.
        assertEquals("Add contacts!", ShadowToast.getTextOfLatestToast());
        type(screen.findViewById(R.id.contact_person_edittext), "Dan Ray");
        screen.findViewById(R.id.save_button).performClick();
        // The existing name differs only in case from the typed one, so the match ignores case;
        // the toast repeats the name as typed.
        assertEquals("acme retail already exist, try another name!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("1", query("SELECT COUNT(*) FROM companies"));

        // The individual radio changes the title and hides the company fields.
        screen.findViewById(R.id.radio_individual).performClick();
        assertEquals("Add Individual", text(screen, R.id.title));
        assertEquals(View.GONE, screen.findViewById(R.id.company_layout).getVisibility());
        type(screen.findViewById(R.id.contact_person_edittext), "Eve Park ");
        type(screen.findViewById(R.id.phone_edittext), "5550199");
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        CompanyWithContact individual = (CompanyWithContact) shadowOf(screen).getResultIntent().getSerializableExtra("company");
        // An individual is stored as a companies row of type I, with the trimmed contact name as
        // its name and the phone on that row; no contacts row is written.
        assertEquals("I|Eve Park|5550199",
                query("SELECT companyType, companyName, phone FROM companies WHERE companyId = ?", individual.companyId));
        assertEquals("0", query("SELECT COUNT(*) FROM contacts"));
    }

    @Test
    public void phoneBookPickFillsContactFields()
    {
        AddCompanyWithContactPersonActivity screen = Robolectric.buildActivity(AddCompanyWithContactPersonActivity.class).setup().get();
        // without the permission the tap only asks for it
        tap(screen, "Phone book");
        // Without the permission the tap only requests it, and Robolectric records that request as
        // a started activity with the permission action.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(screen, "Phone book");
        // Once the permission is granted, the tap starts a pick on the contacts list.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        Uri contact = holdContact(" Ann Lee ", new String[]{"5550101"}, new String[]{" ann@acme.example "});
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The name and email come back trimmed of their spaces.
        assertEquals("Ann Lee|5550101|ann@acme.example", text(screen, R.id.contact_person_edittext) + "|"
                + text(screen, R.id.phone_edittext) + "|" + text(screen, R.id.email_edittext));

        // several numbers: the user picks one in the choice dialog
        contact = holdContact("Bob Roy", new String[]{"5550102", "5550103", "5550102"}, new String[]{"bob@acme.example"});
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = dialog.findViewById(R.id.listview_number);
        // Three numbers with one repeated give two choices, so duplicates are merged before the
        // list is shown.
        assertEquals(2, numbers.getCount());
        // Checking index 1 selects the second distinct number, which is the one that lands in the
        // phone field.
        numbers.setItemChecked(1, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Bob Roy|5550103|bob@acme.example", text(screen, R.id.contact_person_edittext) + "|"
                + text(screen, R.id.phone_edittext) + "|" + text(screen, R.id.email_edittext));
    }

    @Test
    public void contactsAddedToCompanyAreLinkedToOpportunityAndReturnedWithIds()
    {
        // The company and opportunity rows are created directly, so the screen only links contacts
        // to them.
        CRMDatabaseAdapter db = new CRMDatabaseAdapter(mContext).open();
        CompanyWithContact company = new CompanyWithContact();
        company.companyType = "C";
        company.companyName = "Beta Ltd";
        long companyId = db.addCompany(company);
        OpportunityDetails opportunity = new OpportunityDetails();
        opportunity.companyId = companyId;
        opportunity.opportunityName = "Beta deal";
        opportunity.stageId = 1;
        long opportunityId = db.addOpportunity(opportunity);
        db.close();
        Intent intent = new Intent(mContext, AddContactPersonActivity.class).putExtra("company_name", "Beta Ltd")
                .putExtra("companyID", companyId).putExtra("opportunityID", opportunityId).putExtra("contact_position", 5L);
        AddContactPersonActivity screen = Robolectric.buildActivity(AddContactPersonActivity.class, intent).setup().get();
        assertEquals("Beta Ltd", text(screen, R.id.company_name));

        for (String name : new String[]{"Ann Lee", "Bob Roy"})
        {
            type(screen.findViewById(R.id.contact_person_edittext), name);
            screen.findViewById(R.id.add_more_view).performClick();
        }
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(5L, result.getLongExtra("contact_position", 0));
        @SuppressWarnings("unchecked")
        List<Contact> contacts = (List<Contact>) result.getSerializableExtra("contacts");
        List<String> returned = new ArrayList<>();
        for (Contact contact : contacts)
            returned.add(contact.contactId + "|" + contact.personName);
        // The returned ids and names must equal the contacts linked to the opportunity, in link
        // order, so every added contact is both stored and linked.
        assertEquals(query("SELECT c.contactId, c.contactName FROM opportunity_contacts o JOIN contacts c ON c.contactId = o.contactId "
                + "WHERE o.opportunityId = ? AND c.companyId = ? ORDER BY o.id", opportunityId, companyId), String.join("|", returned));
        assertEquals(2, returned.size());
    }

    @Test
    public void cameraScanGoesThroughCloudServiceAndFillsContactForm() throws Exception
    {
        LocalServices.start(mContext);
        AddCompanyWithContactPersonActivity screen = Robolectric.buildActivity(AddCompanyWithContactPersonActivity.class).setup().get();
        tap(screen, "Scan card");
        // The contact form starts the scan screen for a result, and the scan screen is built from
        // that same intent.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        ScanBusinessCardActivity card = Robolectric.buildActivity(ScanBusinessCardActivity.class, scan.intent).setup().get();

        takePhoto(card, CARD);
        assertEquals(CARD_ROWS, rows(card));
        // the user marks the second row as the company and confirms
        ViewGroup container = card.findViewById(R.id.scanned_data_container);
        ((Spinner) container.getChildAt(1).findViewById(R.id.data_type_spinner)).setSelection(2);
        shadowOf(card).clickMenuItem(R.id.data_confirmed);
        assertTrue(card.isFinishing());
        assertEquals("Acme Retail", shadowOf(card).getResultIntent().getStringExtra("company"));

        // The scan screen's result is fed back into the contact form, which fills name, phone and
        // email from it and keeps the trailing commas.
        shadowOf(screen).receiveResult(scan.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals("John Smith|9876543210,|john@acme.com,", text(screen, R.id.contact_person_edittext) + "|"
                + text(screen, R.id.phone_edittext) + "|" + text(screen, R.id.email_edittext));
    }

    @Test
    public void galleryScanGoesThroughOcrApi() throws Exception
    {
        LocalServices.start(mContext);
        ScanBusinessCardActivity card = Robolectric.buildActivity(ScanBusinessCardActivity.class).setup().get();
        // Picking from the gallery needs storage access and opens a chooser.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        card.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // a card photo the device's gallery holds
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "card.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri picked = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column of the new media row gives the file path, where the card photo is drawn
        // so the screen can load it from the picked uri.
        writeCard(new File(read(picked, MediaStore.MediaColumns.DATA)), CARD);
        shadowOf(card).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TextView contents = card.findViewById(R.id.card_contents);
        // The test waits until the hint text is hidden or replaced, which marks the end of the OCR
        // round trip.
        waitUntil(() -> contents.getVisibility() == View.GONE || !contents.getText().equals(card.getString(R.string.scan_hint)));
        assertEquals(CARD_ROWS, rows(card));
        // Once rows exist, the button for adding more rows is shown.
        assertEquals(View.VISIBLE, card.findViewById(R.id.add_more_button).getVisibility());
    }

    @Test
    public void scanShowsWhyNoRowsCame() throws Exception
    {
        ScanBusinessCardActivity card = Robolectric.buildActivity(ScanBusinessCardActivity.class).setup().get();
        // Confirming with no rows shows a toast and keeps the screen open.
        shadowOf(card).clickMenuItem(R.id.data_confirmed);
        assertEquals("No data found to save!", ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());

        // the cloud service cannot be reached
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("cloud_service_url", "http://127.0.0.1:1/CloudService.svc").commit();
        takePhoto(card, CARD);
        assertEquals("Check your internet connection & try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(card).size());

        // the service finds no text on a blank card
        LocalServices.start(mContext);
        // A card drawn with no lines has no text, and the screen reports that in its contents view
        // instead of adding rows.
        takePhoto(card);
        assertEquals("No recognized text !", text(card, R.id.card_contents));
        assertEquals(0, rows(card).size());
    }

    @Test
    public void contactTypedButNotAddedIsSavedWithTheListedOnes()
    {
        AddCompanyWithContactPersonActivity screen = Robolectric.buildActivity(AddCompanyWithContactPersonActivity.class).setup().get();
        type(screen.findViewById(R.id.company_edittext), "Gamma Co");
        type(screen.findViewById(R.id.contact_person_edittext), "Ann Lee");
        screen.findViewById(R.id.add_more_view).performClick();
        type(screen.findViewById(R.id.contact_person_edittext), "Bob Roy");
        // The second name is typed but not added before saving, yet both contacts are saved.
        screen.findViewById(R.id.save_button).performClick();
        CompanyWithContact company = (CompanyWithContact) shadowOf(screen).getResultIntent().getSerializableExtra("company");
        assertEquals(2, company.getContactsList().size());

        // Only the company id is passed, so the new contacts join the existing company; the
        // typed-but-not-added rule holds on this screen too.
        Intent intent = new Intent(mContext, AddContactPersonActivity.class).putExtra("companyID", company.companyId);
        AddContactPersonActivity more = Robolectric.buildActivity(AddContactPersonActivity.class, intent).setup().get();
        type(more.findViewById(R.id.contact_person_edittext), "Cy Dee");
        more.findViewById(R.id.add_more_view).performClick();
        type(more.findViewById(R.id.contact_person_edittext), "Dee Fox");
        more.findViewById(R.id.save_button).performClick();
        // All four names come back in id order, showing that later contacts follow the earlier
        // ones.
        assertEquals("Ann Lee|Bob Roy|Cy Dee|Dee Fox",
                query("SELECT contactName FROM contacts WHERE companyId = ? ORDER BY contactId", company.companyId));
    }

    @Test
    public void scannedTextIsSplitInTwoHalvesWithoutLosingCharacters()
    {
        ScanBusinessCardActivity card = Robolectric.buildActivity(ScanBusinessCardActivity.class).setup().get();
        // The callback is fed text directly, with no image or service. A four-word text gives two
        // Name rows of two words each.
        card.getOCRCallBackResult("Ann Lee Bob Roy");
        assertEquals(Arrays.asList("Name: Ann Lee", "Name: Bob Roy"), rows(card));
    }
}
