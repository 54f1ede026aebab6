package zalnono.salescrmpro.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Data layer of the application over the SQLite file "NewCRMProDB". Every instance shares one
 * helper and one database; open() and close() may nest and come from several instances and
 * threads, so they are counted and the database is closed only when the last open is closed.
 * A restore that overwrote the file is therefore read by the next open() after that.
 */
public class CRMDatabaseAdapter {
    /** File name of the database; backup and restore copy this file. */
    public static final String DATABASE_NAME = "NewCRMProDB";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_STAGES = "stages";
    private static final String TABLE_ACTIVITY_TYPES = "activity_types";
    private static final String TABLE_SOURCES = "sources";
    private static final String TABLE_EXPENSE_TYPES = "expense_types";
    private static final String TABLE_PRODUCT_CATEGORIES = "product_categories";
    private static final String TABLE_PRODUCTS = "products";
    private static final String TABLE_CURRENCIES = "currencies";
    private static final String TABLE_COMPANIES = "companies";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_OPPORTUNITIES = "opportunities";
    private static final String TABLE_OPPORTUNITY_CONTACTS = "opportunity_contacts";
    private static final String TABLE_OPPORTUNITY_PRODUCTS = "opportunity_products";
    private static final String TABLE_ACTIVITIES = "activities";
    private static final String TABLE_CALENDAR_SYNC = "calendar_sync";
    private static final String TABLE_LOCAL_REMINDERS = "local_reminders";
    private static final String TABLE_TRIPS = "trips";
    private static final String TABLE_TRIP_DETAILS = "trip_details";
    private static final String TABLE_TRIP_ATTACHMENTS = "trip_attachments";
    private static final String TABLE_SALES_QUOTAS = "sales_quotas";
    private static final String TABLE_INVOICES = "invoices";
    private static final String TABLE_INVOICE_ITEMS = "invoice_items";

    /** Result of an add or update whose name is already taken. */
    private static final long DUPLICATE_NAME = -2;

    private static final Object sLock = new Object();
    private static DatabaseHelper sDbHelper;
    private static SQLiteDatabase sDb;
    private static int sOpenCount = 0;
    /** Grows whenever the database is opened on another file, which ends the earlier opens. */
    private static int sGeneration = 0;

    private final Context mContext;
    private int mOpenCount = 0;
    private int mGeneration = 0;

    /**
     * Creates the tables and the first master data.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // The file is copied as it stands by backup and restore, so no write-ahead log.
            setWriteAheadLoggingEnabled(false);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_STAGES + " (stageId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "stageName TEXT NOT NULL, wonStatus INTEGER NOT NULL DEFAULT 0, "
                    + "archiveStatus INTEGER NOT NULL DEFAULT 0, sequenceNumber INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_ACTIVITY_TYPES + " (activityTypeId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "activityTypeName TEXT NOT NULL, imagePath TEXT NOT NULL DEFAULT '', "
                    + "isGoogleSyncActive TEXT NOT NULL DEFAULT '0')");
            db.execSQL("CREATE TABLE " + TABLE_SOURCES + " (sourceId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sourceName TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_EXPENSE_TYPES + " (expenseTypeId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "expenseTypeName TEXT NOT NULL, expenseTypeDesc TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_PRODUCT_CATEGORIES + " (categoryId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "categoryName TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_PRODUCTS + " (productId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "productName TEXT NOT NULL, price TEXT NOT NULL DEFAULT '0', categoryId INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_CURRENCIES + " (currencyId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "currencyName TEXT NOT NULL, currencySymbol TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_COMPANIES + " (companyId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "companyType TEXT NOT NULL, companyName TEXT NOT NULL, address TEXT, cityName TEXT, "
                    + "countryName TEXT, designation TEXT, phone TEXT, mobile TEXT, email TEXT, "
                    + "createdOn INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (contactId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "companyId INTEGER NOT NULL, contactName TEXT, designation TEXT, phone TEXT, mobile TEXT, "
                    + "email TEXT, createdOn INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_OPPORTUNITIES + " (opportunityId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "companyId INTEGER NOT NULL, opportunityName TEXT NOT NULL, stageId INTEGER NOT NULL DEFAULT 0, "
                    + "sourceId INTEGER NOT NULL DEFAULT 0, EOV TEXT NOT NULL DEFAULT '0', EOD INTEGER NOT NULL DEFAULT 0, "
                    + "createdOn INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_OPPORTUNITY_CONTACTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "opportunityId INTEGER NOT NULL, contactId INTEGER NOT NULL, companyId INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_OPPORTUNITY_PRODUCTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "opportunityId INTEGER NOT NULL, categoryId INTEGER NOT NULL DEFAULT 0, productId INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_ACTIVITIES + " (activityId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "opportunityId INTEGER NOT NULL, companyId INTEGER NOT NULL DEFAULT 0, stageId INTEGER NOT NULL DEFAULT 0, "
                    + "EOV TEXT NOT NULL DEFAULT '0', EOD INTEGER NOT NULL DEFAULT 0, activityTypeId INTEGER NOT NULL DEFAULT 0, "
                    + "contactId INTEGER NOT NULL DEFAULT 0, description TEXT, currentActivityDate INTEGER NOT NULL DEFAULT 0, "
                    + "currentActivityTime INTEGER NOT NULL DEFAULT 0, nextActivityTypeId INTEGER NOT NULL DEFAULT 0, "
                    + "nextContactId INTEGER NOT NULL DEFAULT 0, nextDescription TEXT, "
                    + "nextActivityDate INTEGER NOT NULL DEFAULT 0, nextActivityTime INTEGER NOT NULL DEFAULT 0, "
                    + "activityFlag TEXT NOT NULL DEFAULT 'C', createdDate INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_CALENDAR_SYNC + " (syncId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "activityId INTEGER NOT NULL, eventId TEXT NOT NULL DEFAULT '0', isSynced INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_LOCAL_REMINDERS + " (reminderId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "activityId INTEGER NOT NULL, reminderDateTime INTEGER NOT NULL, reminderCode INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_TRIPS + " (tripId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "startDate INTEGER NOT NULL DEFAULT 0, endDate INTEGER NOT NULL DEFAULT 0, "
                    + "typeFlag TEXT NOT NULL DEFAULT 'TRIP', tripDetails TEXT, opportunityId INTEGER NOT NULL DEFAULT 0, "
                    + "isSettled INTEGER NOT NULL DEFAULT 0, createdDate INTEGER NOT NULL DEFAULT 0, "
                    + "updatedDate INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_TRIP_DETAILS + " (tripDetailId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tripId INTEGER NOT NULL, expenseTypeId INTEGER NOT NULL DEFAULT 0, loggedDate INTEGER NOT NULL DEFAULT 0, "
                    + "amount TEXT NOT NULL DEFAULT '0', details TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_TRIP_ATTACHMENTS + " (attachmentId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tripId INTEGER NOT NULL, tripDetailId INTEGER NOT NULL, path TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE " + TABLE_SALES_QUOTAS + " (quotaId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "targetMonth INTEGER NOT NULL, EOV TEXT NOT NULL DEFAULT '0', createdOn INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_INVOICES + " (invoiceId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "invoiceNumber INTEGER NOT NULL DEFAULT 0, customerName TEXT, companyName TEXT, businessName TEXT, "
                    + "invoiceDate INTEGER NOT NULL DEFAULT 0, invoiceStatus INTEGER NOT NULL DEFAULT 1, "
                    + "discountType INTEGER NOT NULL DEFAULT 0, discount TEXT, actualDiscountToShow TEXT, taxType TEXT, "
                    + "taxPercent TEXT, taxAmount TEXT, FeesDescription TEXT, ExpensesDescription TEXT, subTotal TEXT, "
                    + "invoiceTotal TEXT, invoiceTotalInWords TEXT, createdUpdatedTime TEXT, termsAndConditions TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_INVOICE_ITEMS + " (invoiceItemId INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "invoiceId INTEGER NOT NULL, itemName TEXT, amount TEXT, idFlag INTEGER NOT NULL DEFAULT 1)");

            seedMasters(db);
        }

        /**
         * First data, so the masters can be used at once: open and closing stages, activity types
         * with their icons, sources, expense types, the "Other" product category and currencies
         * (row 1 is the dollar, the application's default currency).
         */
        private void seedMasters(SQLiteDatabase db) {
            // name, wonStatus (1 won, 2 closed without winning), archiveStatus, sequenceNumber
            Object[][] stages = {
                    {"Lead", 0, 0, 1},
                    {"Qualified", 0, 0, 2},
                    {"Proposal", 0, 0, 3},
                    {"Negotiation", 0, 0, 4},
                    {"Won", 1, 0, 5},
                    {"Lost", 2, 1, 6}};
            for (Object[] stage : stages) {
                ContentValues values = new ContentValues();
                values.put("stageName", (String) stage[0]);
                values.put("wonStatus", (Integer) stage[1]);
                values.put("archiveStatus", (Integer) stage[2]);
                values.put("sequenceNumber", (Integer) stage[3]);
                db.insert(TABLE_STAGES, null, values);
            }

            // Types are listed newest first, so they are stored in reverse of the shown order.
            String[][] activityTypes = {
                    {"Visit", "ic_activity_type_icon_3", "1"},
                    {"Email", "ic_activity_type_icon_19", "0"},
                    {"Meeting", "ic_activity_type_icon_1", "1"},
                    {"Call", "ic_activity_type_icon_12", "1"}};
            for (String[] type : activityTypes) {
                ContentValues values = new ContentValues();
                values.put("activityTypeName", type[0]);
                values.put("imagePath", type[1]);
                values.put("isGoogleSyncActive", type[2]);
                db.insert(TABLE_ACTIVITY_TYPES, null, values);
            }

            for (String source : new String[]{"Website", "Referral", "Cold Call", "Social Media"}) {
                ContentValues values = new ContentValues();
                values.put("sourceName", source);
                db.insert(TABLE_SOURCES, null, values);
            }

            String[][] expenseTypes = {
                    {"Travel", "Tickets and fares"},
                    {"Food", "Meals"},
                    {"Hotel", "Accommodation"},
                    {"Other", ""}};
            for (String[] type : expenseTypes) {
                ContentValues values = new ContentValues();
                values.put("expenseTypeName", type[0]);
                values.put("expenseTypeDesc", type[1]);
                db.insert(TABLE_EXPENSE_TYPES, null, values);
            }

            ContentValues category = new ContentValues();
            category.put("categoryName", "Other");
            db.insert(TABLE_PRODUCT_CATEGORIES, null, category);

            String[][] currencies = {
                    {"US Dollar", "$"},
                    {"Euro", "\u20AC"},
                    {"British Pound", "\u00A3"},
                    {"Indian Rupee", "\u20B9"},
                    {"Japanese Yen", "\u00A5"},
                    {"Australian Dollar", "A$"},
                    {"Canadian Dollar", "C$"},
                    {"Swiss Franc", "CHF"}};
            for (String[] currency : currencies) {
                ContentValues values = new ContentValues();
                values.put("currencyName", currency[0]);
                values.put("currencySymbol", currency[1]);
                db.insert(TABLE_CURRENCIES, null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }

    public CRMDatabaseAdapter(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = (appContext != null) ? appContext : context;
    }

    /**
     * Opens the shared database (again) and counts the open; every open needs one close.
     */
    public CRMDatabaseAdapter open() {
        synchronized (sLock) {
            openDatabaseLocked();
            if (mGeneration != sGeneration) {
                mGeneration = sGeneration;
                mOpenCount = 0;
            }
            sOpenCount++;
            mOpenCount++;
        }
        return this;
    }

    /**
     * Closes one open of this instance; the database itself closes when no open is left.
     */
    public void close() {
        synchronized (sLock) {
            // A close without an open of this instance is ignored, so it cannot end another's use.
            if (mOpenCount <= 0 || mGeneration != sGeneration) {
                return;
            }
            mOpenCount--;
            sOpenCount--;
            if (sOpenCount <= 0) {
                sOpenCount = 0;
                if (sDbHelper != null) {
                    sDbHelper.close();
                }
                sDbHelper = null;
                sDb = null;
            }
        }
    }

    /**
     * Must hold sLock. Opens the file when no open database is at hand, or when the open one is
     * another file than this context's (a new application data directory).
     */
    private void openDatabaseLocked() {
        String path = mContext.getDatabasePath(DATABASE_NAME).getPath();
        if (sDb != null && sDb.isOpen() && !path.equals(sDb.getPath())) {
            sDbHelper.close();
            sDb = null;
            sOpenCount = 0;
            sGeneration++;
        }
        if (sDb == null || !sDb.isOpen()) {
            sDbHelper = new DatabaseHelper(mContext);
            sDb = sDbHelper.getWritableDatabase();
        }
    }

    /**
     * The shared database; opened here, uncounted, when a caller forgot open().
     */
    private SQLiteDatabase db() {
        synchronized (sLock) {
            openDatabaseLocked();
            return sDb;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static String arg(long value) {
        return String.valueOf(value);
    }

    /**
     * LIKE argument matching the text anywhere; used with ESCAPE '\'.
     */
    private static String likeArg(String text) {
        String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }

    /**
     * True when the query returns at least one row.
     */
    private boolean exists(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * First column of the first row as a long, or the fallback when there is no row.
     */
    private long queryLong(String sql, long fallback, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return fallback;
        } finally {
            cursor.close();
        }
    }

    /**
     * First column of the first row as a double, 0 when there is no row.
     */
    private double queryDouble(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getDouble(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a master row unless another row of the table has its name (ignoring case) and the same
     * values in sameColumns: inserts when id is null, else updates the row id. Returns -2 for such
     * a name, else the new row id (-1 on failure) or the rows changed.
     */
    private long saveMaster(String table, ContentValues values, String nameColumn, String idColumn, Long id,
            String... sameColumns) {
        StringBuilder sql = new StringBuilder("SELECT 1 FROM " + table + " WHERE " + nameColumn + " = ? COLLATE NOCASE");
        ArrayList<String> args = new ArrayList<>();
        args.add(values.getAsString(nameColumn));
        for (String column : sameColumns) {
            sql.append(" AND ").append(column).append(" = ?");
            args.add(values.getAsString(column));
        }
        if (id != null) {
            sql.append(" AND ").append(idColumn).append(" <> ?");
            args.add(arg(id));
        }
        if (exists(sql.toString(), args.toArray(new String[0]))) {
            return DUPLICATE_NAME;
        }
        if (id == null) {
            return db().insert(table, null, values);
        }
        return db().update(table, values, idColumn + " = ?", new String[]{arg(id)});
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static String emptyIfNull(String text) {
        return (text == null) ? "" : text;
    }

    /**
     * Local midnight that starts the day of the given millis.
     */
    private static long dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Local midnight that ends the day of the given millis (start of the next day).
     */
    private static long nextDayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(millis));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Start and end (exclusive) millis of a month key "MM-yyyy", in local time.
     */
    private static long[] monthRange(String monthKey) {
        String[] parts = monthKey.trim().split("-");
        int month = Integer.parseInt(parts[0].trim());
        int year = Integer.parseInt(parts[1].trim());
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1, 0, 0, 0);
        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        return new long[]{start, calendar.getTimeInMillis()};
    }

    /**
     * Start and end (exclusive) millis of the local month holding the given millis.
     */
    private static long[] monthRange(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH) + 1;
        return monthRange((month < 10 ? "0" : "") + month + "-" + calendar.get(Calendar.YEAR));
    }

    /**
     * Plain text of an amount: "0" for nothing, no ".0" on whole numbers, no exponent.
     */
    public static String amountText(double amount) {
        if (amount == Math.rint(amount) && Math.abs(amount) < 1e15) {
            return String.valueOf((long) amount);
        }
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    private static SimpleDateFormat dateFormatter() {
        return new SimpleDateFormat("dd-MMM-yyyy", CRMConstants.DATE_TIME_LOCALE);
    }

    private static SimpleDateFormat dateTimeFormatter() {
        return new SimpleDateFormat("dd-MMM-yyyy hh:mm a", CRMConstants.DATE_TIME_LOCALE);
    }

    // ------------------------------------------------------------------------------------------
    // Local reminders, activity details for a reminder, calendar sync queue
    // ------------------------------------------------------------------------------------------

    /**
     * Stores a local reminder of a planned activity; returns the new row id, -1 on failure.
     */
    public long addLocalReminder(ReminderModel reminder) {
        ContentValues values = new ContentValues();
        values.put("activityId", reminder.activityId);
        values.put("reminderDateTime", reminder.reminderDateTime);
        values.put("reminderCode", reminder.reminderCode);
        return db().insert(TABLE_LOCAL_REMINDERS, null, values);
    }

    /**
     * Deletes the local reminder rows with the given reminder code; returns the rows deleted.
     */
    public int deleteLocalReminder(int reminderCode) {
        return db().delete(TABLE_LOCAL_REMINDERS, "reminderCode = ?", new String[]{String.valueOf(reminderCode)});
    }

    /**
     * Activity with its type, opportunity, company and contact for a reminder notification, or
     * null when the activity no longer exists. imagePath is never null.
     */
    public ReminderModel getActivityDetails(long activityId) {
        String sql = "SELECT a.activityId, a.currentActivityDate, a.currentActivityTime, "
                + "t.activityTypeName, t.imagePath, o.opportunityName, c.companyName, c.companyType, "
                + "c.phone AS companyPhone, c.mobile AS companyMobile, c.email AS companyEmail, "
                + "p.contactName, p.phone AS contactPhone, p.mobile AS contactMobile, p.email AS contactEmail "
                + "FROM " + TABLE_ACTIVITIES + " a "
                + "LEFT JOIN " + TABLE_ACTIVITY_TYPES + " t ON t.activityTypeId = a.activityTypeId "
                + "LEFT JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = a.opportunityId "
                + "LEFT JOIN " + TABLE_COMPANIES + " c ON c.companyId = o.companyId "
                + "LEFT JOIN " + TABLE_CONTACTS + " p ON p.contactId = a.contactId "
                + "WHERE a.activityId = ?";
        Cursor cursor = db().rawQuery(sql, new String[]{arg(activityId)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ReminderModel model = new ReminderModel();
            model.activityId = getLong(cursor, "activityId");
            model.typeName = emptyIfNull(getString(cursor, "activityTypeName"));
            model.imagePath = emptyIfNull(getString(cursor, "imagePath"));
            long time = getLong(cursor, "currentActivityTime");
            long date = getLong(cursor, "currentActivityDate");
            model.plannedTime = (time > 0) ? dateTimeFormatter().format(time) : dateFormatter().format(date);
            model.reminderDateTime = (time > 0) ? time : date;
            model.opportunityName = emptyIfNull(getString(cursor, "opportunityName"));
            model.companyName = emptyIfNull(getString(cursor, "companyName"));
            if ("C".equals(getString(cursor, "companyType"))) {
                model.contactName = emptyIfNull(getString(cursor, "contactName"));
                model.contactNumber = firstFilled(getString(cursor, "contactMobile"), getString(cursor, "contactPhone"));
                model.contactEmail = emptyIfNull(getString(cursor, "contactEmail"));
            } else {
                // An individual is the company row itself.
                model.contactName = model.companyName;
                model.contactNumber = firstFilled(getString(cursor, "companyMobile"), getString(cursor, "companyPhone"));
                model.contactEmail = emptyIfNull(getString(cursor, "companyEmail"));
            }
            return model;
        } finally {
            cursor.close();
        }
    }

    private static String firstFilled(String first, String second) {
        if (first != null && first.trim().length() > 0) {
            return first;
        }
        return emptyIfNull(second);
    }

    /**
     * Queues an activity for the Google Calendar sync (event id "0" = not yet in the calendar);
     * an id of 0 or less is ignored. Returns the queue row id, -1 when nothing was queued.
     */
    public long addCalendarSync(long activityId) {
        if (activityId <= 0) {
            return -1;
        }
        long syncId = queryLong("SELECT syncId FROM " + TABLE_CALENDAR_SYNC + " WHERE activityId = ?", -1, arg(activityId));
        if (syncId > 0) {
            ContentValues values = new ContentValues();
            values.put("isSynced", 0);
            db().update(TABLE_CALENDAR_SYNC, values, "syncId = ?", new String[]{arg(syncId)});
            return syncId;
        }
        ContentValues values = new ContentValues();
        values.put("activityId", activityId);
        values.put("eventId", "0");
        values.put("isSynced", 0);
        return db().insert(TABLE_CALENDAR_SYNC, null, values);
    }

    /**
     * Queues an edited activity again; its stored event id is kept, so the sync updates that
     * event. Returns the queue row id, -1 when nothing was queued.
     */
    public long updateCalendarSync(long activityId) {
        return addCalendarSync(activityId);
    }

    /**
     * Stores the Google Calendar event id of a synced activity and takes it off the queue;
     * returns the rows changed.
     */
    public int updateCalendarSyncDetails(String eventId, long activityId) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("isSynced", 1);
        return db().update(TABLE_CALENDAR_SYNC, values, "activityId = ?", new String[]{arg(activityId)});
    }

    /**
     * Queued activities of types with Google sync on; opens and closes the database itself.
     * currentActivityDate holds the planned date and time, nextDescription the activity's
     * description (the event location) and calendarEventId the stored event id ("0" = new).
     */
    public ArrayList<ActivityModel> getActivitiesToSyncWithGoogleCalendar() {
        ArrayList<ActivityModel> activities = new ArrayList<>();
        open();
        try {
            String sql = "SELECT s.eventId, a.activityId, a.currentActivityDate, a.currentActivityTime, a.description, "
                    + "t.activityTypeName, o.opportunityName, c.companyName "
                    + "FROM " + TABLE_CALENDAR_SYNC + " s "
                    + "JOIN " + TABLE_ACTIVITIES + " a ON a.activityId = s.activityId "
                    + "JOIN " + TABLE_ACTIVITY_TYPES + " t ON t.activityTypeId = a.activityTypeId "
                    + "LEFT JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = a.opportunityId "
                    + "LEFT JOIN " + TABLE_COMPANIES + " c ON c.companyId = o.companyId "
                    + "WHERE s.isSynced = 0 AND t.isGoogleSyncActive = ? ORDER BY s.syncId";
            Cursor cursor = db().rawQuery(sql, new String[]{"1"});
            try {
                while (cursor.moveToNext()) {
                    ActivityModel model = new ActivityModel();
                    model.activityId = getLong(cursor, "activityId");
                    long time = getLong(cursor, "currentActivityTime");
                    model.currentActivityDate = (time > 0) ? time : getLong(cursor, "currentActivityDate");
                    model.currentActivityTime = time;
                    model.description = emptyIfNull(getString(cursor, "description"));
                    model.nextDescription = model.description;
                    model.activityTypeName = emptyIfNull(getString(cursor, "activityTypeName"));
                    model.opportunityName = emptyIfNull(getString(cursor, "opportunityName"));
                    model.companyName = emptyIfNull(getString(cursor, "companyName"));
                    String eventId = getString(cursor, "eventId");
                    model.calendarEventId = (eventId == null || eventId.length() == 0) ? "0" : eventId;
                    activities.add(model);
                }
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
        return activities;
    }

    // ------------------------------------------------------------------------------------------
    // Masters: stages
    // ------------------------------------------------------------------------------------------

    /**
     * All stages in sequence order: stageId, stageName, wonStatus, archiveStatus, sequenceNumber,
     * isUsed (1 when an opportunity or activity uses the stage).
     */
    public Cursor fetchAllStages() {
        String sql = "SELECT s.stageId, s.stageName, s.wonStatus, s.archiveStatus, s.sequenceNumber, "
                + "(EXISTS (SELECT 1 FROM " + TABLE_OPPORTUNITIES + " o WHERE o.stageId = s.stageId) "
                + "OR EXISTS (SELECT 1 FROM " + TABLE_ACTIVITIES + " a WHERE a.stageId = s.stageId)) AS isUsed "
                + "FROM " + TABLE_STAGES + " s ORDER BY s.sequenceNumber, s.stageId";
        return db().rawQuery(sql, null);
    }

    /**
     * Number of stored stages.
     */
    public int getTotalStagesCount() {
        return (int) queryLong("SELECT COUNT(*) FROM " + TABLE_STAGES, 0);
    }

    /**
     * Adds a stage (name, won and archive status, sequence number); returns the new stage id,
     * -2 when the name exists, -1 on failure.
     */
    public long addStage(Stage stage) {
        ContentValues values = stageValues(stage);
        values.put("sequenceNumber", stage.sequenceNo);
        return saveMaster(TABLE_STAGES, values, "stageName", "stageId", null);
    }

    /**
     * Renames a stage and sets its won and archive status, keeping its sequence; returns the
     * stage id, -2 when another stage has the name, -1 on failure.
     */
    public long updateStage(Stage stage) {
        long rows = saveMaster(TABLE_STAGES, stageValues(stage), "stageName", "stageId", stage.stageId);
        // -2 stays; no row changed gives -1
        return (rows > 0) ? stage.stageId : Math.min(rows, -1);
    }

    private static ContentValues stageValues(Stage stage) {
        ContentValues values = new ContentValues();
        values.put("stageName", stage.stageName);
        values.put("wonStatus", stage.isWon);
        values.put("archiveStatus", stage.isArchieve);
        return values;
    }

    /**
     * Deletes a stage; returns the rows deleted.
     */
    public int deleteStage(long stageId) {
        return db().delete(TABLE_STAGES, "stageId = ?", new String[]{arg(stageId)});
    }

    /**
     * Stores master.sequenceNo as the sequence of the stage master.masterId; returns the rows
     * changed.
     */
    public int changeStageSequence(MasterModel master) {
        ContentValues values = new ContentValues();
        values.put("sequenceNumber", master.sequenceNo);
        return db().update(TABLE_STAGES, values, "stageId = ?", new String[]{arg(master.masterId)});
    }

    /**
     * Makes room for the stage stageId at sequence fromSequence: when another stage shares that
     * sequence with it, every other stage from fromSequence on moves forward by
     * toSequence - fromSequence. Otherwise nothing changes, so a repeated call is harmless.
     * Returns the rows changed.
     */
    public int changeStageSequence(int fromSequence, int toSequence, long stageId) {
        long ownSequence = queryLong("SELECT sequenceNumber FROM " + TABLE_STAGES + " WHERE stageId = ?",
                Long.MIN_VALUE, arg(stageId));
        if (ownSequence != fromSequence || toSequence <= fromSequence) {
            return 0;
        }
        if (!exists("SELECT 1 FROM " + TABLE_STAGES + " WHERE sequenceNumber = ? AND stageId <> ?",
                String.valueOf(fromSequence), arg(stageId))) {
            return 0;
        }
        SQLiteStatement statement = db().compileStatement("UPDATE " + TABLE_STAGES
                + " SET sequenceNumber = sequenceNumber + ? WHERE sequenceNumber >= ? AND stageId <> ?");
        try {
            statement.bindLong(1, toSequence - fromSequence);
            statement.bindLong(2, fromSequence);
            statement.bindLong(3, stageId);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * One row with the won status of the stage (0 when the stage does not exist).
     */
    public Cursor fetchWonStatus(long stageId) {
        return db().rawQuery("SELECT IFNULL((SELECT wonStatus FROM " + TABLE_STAGES + " WHERE stageId = ?), 0) AS wonStatus",
                new String[]{arg(stageId)});
    }

    // ------------------------------------------------------------------------------------------
    // Masters: activity types
    // ------------------------------------------------------------------------------------------

    /**
     * All activity types, newest first: activityTypeId, activityTypeName, imagePath,
     * isGoogleSyncActive ("1"/"0"), isUsed (1 when an activity uses the type).
     */
    public Cursor fetchAllActivityTypes() {
        String sql = "SELECT t.activityTypeId, t.activityTypeName, t.imagePath, t.isGoogleSyncActive, "
                + "EXISTS (SELECT 1 FROM " + TABLE_ACTIVITIES + " a WHERE a.activityTypeId = t.activityTypeId "
                + "OR a.nextActivityTypeId = t.activityTypeId) AS isUsed "
                + "FROM " + TABLE_ACTIVITY_TYPES + " t ORDER BY t.activityTypeId DESC";
        return db().rawQuery(sql, null);
    }

    /**
     * Adds an activity type (name, icon name, Google sync "1"/"0"); returns the new id, -2 when
     * the name exists, -1 on failure.
     */
    public long addActivityType(ActivityType type) {
        return saveMaster(TABLE_ACTIVITY_TYPES, activityTypeValues(type), "activityTypeName", "activityTypeId", null);
    }

    /**
     * Updates the name, icon and sync flag of the type type.id; returns the rows changed, -2
     * when another type has the name.
     */
    public long updateActivityType(ActivityType type) {
        return saveMaster(TABLE_ACTIVITY_TYPES, activityTypeValues(type), "activityTypeName", "activityTypeId", type.id);
    }

    private static ContentValues activityTypeValues(ActivityType type) {
        ContentValues values = new ContentValues();
        values.put("activityTypeName", type.name);
        values.put("imagePath", emptyIfNull(type.imagePath));
        values.put("isGoogleSyncActive", (type.isGoogleSync == null) ? "0" : type.isGoogleSync);
        return values;
    }

    /**
     * Deletes an activity type; returns the rows deleted.
     */
    public int deleteActivityType(long activityTypeId) {
        return db().delete(TABLE_ACTIVITY_TYPES, "activityTypeId = ?", new String[]{arg(activityTypeId)});
    }

    // ------------------------------------------------------------------------------------------
    // Masters: expense types
    // ------------------------------------------------------------------------------------------

    /**
     * All expense types by name: expenseTypeId, expenseTypeName, desc, isUsed (1 when an expense
     * uses the type).
     */
    public Cursor fetchAllExpenseTypes() {
        String sql = "SELECT e.expenseTypeId, e.expenseTypeName, e.expenseTypeDesc AS \"desc\", "
                + "EXISTS (SELECT 1 FROM " + TABLE_TRIP_DETAILS + " d WHERE d.expenseTypeId = e.expenseTypeId) AS isUsed "
                + "FROM " + TABLE_EXPENSE_TYPES + " e ORDER BY e.expenseTypeName COLLATE NOCASE";
        return db().rawQuery(sql, null);
    }

    /**
     * Adds an expense type (model.name, model.mDescription); returns the new id, -2 when the name
     * exists, -1 on failure.
     */
    public long addExpenseType(ExpenseTypeModel model) {
        return saveMaster(TABLE_EXPENSE_TYPES, expenseTypeValues(model), "expenseTypeName", "expenseTypeId", null);
    }

    /**
     * Updates the name and description of the expense type model.id; returns the rows changed,
     * -2 when another type has the name.
     */
    public long updateExpenseType(ExpenseTypeModel model) {
        return saveMaster(TABLE_EXPENSE_TYPES, expenseTypeValues(model), "expenseTypeName", "expenseTypeId", model.id);
    }

    private static ContentValues expenseTypeValues(ExpenseTypeModel model) {
        ContentValues values = new ContentValues();
        values.put("expenseTypeName", model.name);
        values.put("expenseTypeDesc", model.mDescription);
        return values;
    }

    /**
     * Deletes an expense type; returns the rows deleted.
     */
    public int deleteExpenseType(long expenseTypeId) {
        return db().delete(TABLE_EXPENSE_TYPES, "expenseTypeId = ?", new String[]{arg(expenseTypeId)});
    }

    // ------------------------------------------------------------------------------------------
    // Masters: sources
    // ------------------------------------------------------------------------------------------

    /**
     * All opportunity sources by name: sourceId, sourceName, isUsed (1 when an opportunity uses
     * the source).
     */
    public Cursor fetchAllSources() {
        String sql = "SELECT s.sourceId, s.sourceName, "
                + "EXISTS (SELECT 1 FROM " + TABLE_OPPORTUNITIES + " o WHERE o.sourceId = s.sourceId) AS isUsed "
                + "FROM " + TABLE_SOURCES + " s ORDER BY s.sourceName COLLATE NOCASE";
        return db().rawQuery(sql, null);
    }

    /**
     * Adds a source named source.masterName; returns the new id, -2 when the name exists, -1 on
     * failure.
     */
    public long addSource(MasterModel source) {
        ContentValues values = new ContentValues();
        values.put("sourceName", source.masterName);
        return saveMaster(TABLE_SOURCES, values, "sourceName", "sourceId", null);
    }

    /**
     * Renames the source source.masterId; returns the rows changed, -2 when another source has
     * the name.
     */
    public long updateSource(MasterModel source) {
        ContentValues values = new ContentValues();
        values.put("sourceName", source.masterName);
        return saveMaster(TABLE_SOURCES, values, "sourceName", "sourceId", source.masterId);
    }

    /**
     * Deletes a source; returns the rows deleted.
     */
    public int deleteSource(long sourceId) {
        return db().delete(TABLE_SOURCES, "sourceId = ?", new String[]{arg(sourceId)});
    }

    // ------------------------------------------------------------------------------------------
    // Masters: product categories and products
    // ------------------------------------------------------------------------------------------

    /**
     * All product categories by name: categoryId, categoryName, isUsed (1 when a product or an
     * opportunity uses the category).
     */
    public Cursor fetchAllProductCategories() {
        String sql = "SELECT c.categoryId, c.categoryName, "
                + "(EXISTS (SELECT 1 FROM " + TABLE_PRODUCTS + " p WHERE p.categoryId = c.categoryId) "
                + "OR EXISTS (SELECT 1 FROM " + TABLE_OPPORTUNITY_PRODUCTS + " op WHERE op.categoryId = c.categoryId)) AS isUsed "
                + "FROM " + TABLE_PRODUCT_CATEGORIES + " c ORDER BY c.categoryName COLLATE NOCASE";
        return db().rawQuery(sql, null);
    }

    /**
     * Adds a category named category.catName; returns the new id, -2 when the name exists, -1 on
     * failure.
     */
    public long addProductCategory(ProductAndCategory category) {
        ContentValues values = new ContentValues();
        values.put("categoryName", category.catName);
        return saveMaster(TABLE_PRODUCT_CATEGORIES, values, "categoryName", "categoryId", null);
    }

    /**
     * Renames the category category.categoryId; returns the rows changed, -2 when another
     * category has the name.
     */
    public long updateProductCategory(ProductAndCategory category) {
        ContentValues values = new ContentValues();
        values.put("categoryName", category.catName);
        return saveMaster(TABLE_PRODUCT_CATEGORIES, values, "categoryName", "categoryId", category.categoryId);
    }

    /**
     * Deletes a product category; returns the rows deleted.
     */
    public int deleteProductCategory(long categoryId) {
        return db().delete(TABLE_PRODUCT_CATEGORIES, "categoryId = ?", new String[]{arg(categoryId)});
    }

    /**
     * All products by name: productId, productName, price, categoryId, categoryName.
     */
    public Cursor fetchAllProducts() {
        String sql = "SELECT p.productId, p.productName, p.price, p.categoryId, c.categoryName "
                + "FROM " + TABLE_PRODUCTS + " p LEFT JOIN " + TABLE_PRODUCT_CATEGORIES + " c ON c.categoryId = p.categoryId "
                + "ORDER BY p.productName COLLATE NOCASE";
        return db().rawQuery(sql, null);
    }

    /**
     * Products whose name contains the text ("" = all): productId, productName, price,
     * categoryId, categoryName (null without a category).
     */
    public Cursor getSearchedProducts(String searchText) {
        String sql = "SELECT p.productId, p.productName, p.price, p.categoryId, c.categoryName "
                + "FROM " + TABLE_PRODUCTS + " p LEFT JOIN " + TABLE_PRODUCT_CATEGORIES + " c ON c.categoryId = p.categoryId ";
        String text = (searchText == null) ? "" : searchText.trim();
        if (text.length() == 0) {
            return db().rawQuery(sql + "ORDER BY p.productName COLLATE NOCASE", null);
        }
        return db().rawQuery(sql + "WHERE p.productName LIKE ? ESCAPE '\\' ORDER BY p.productName COLLATE NOCASE",
                new String[]{likeArg(text)});
    }

    /**
     * Adds a product (name, price, category id; 0 = none); returns the new product id, -2 when
     * the category already has a product of that name, -1 on failure.
     */
    public long addProduct(ProductAndCategory product) {
        return saveMaster(TABLE_PRODUCTS, productValues(product), "productName", "productId", null, "categoryId");
    }

    /**
     * Updates the name, price and category of the product product.productId; returns the
     * product id, -2 when the category has another product of that name, -1 on failure.
     */
    public long updateProduct(ProductAndCategory product) {
        long rows = saveMaster(TABLE_PRODUCTS, productValues(product), "productName", "productId", product.productId,
                "categoryId");
        // -2 stays; no row changed gives -1
        return (rows > 0) ? product.productId : Math.min(rows, -1);
    }

    private static ContentValues productValues(ProductAndCategory product) {
        ContentValues values = new ContentValues();
        values.put("productName", product.name);
        values.put("price", (product.price == null || product.price.trim().length() == 0) ? "0" : product.price.trim());
        values.put("categoryId", product.categoryId);
        return values;
    }

    /**
     * Deletes a product; returns the rows deleted.
     */
    public int deleteProduct(long productId) {
        return db().delete(TABLE_PRODUCTS, "productId = ?", new String[]{arg(productId)});
    }

    // ------------------------------------------------------------------------------------------
    // Currencies
    // ------------------------------------------------------------------------------------------

    /**
     * All currencies in id order: masterId (currency id), masterName (name), currencySymbol.
     */
    public ArrayList<MasterModel> fetchCurrencies() {
        ArrayList<MasterModel> currencies = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT currencyId, currencyName, currencySymbol FROM " + TABLE_CURRENCIES
                + " ORDER BY currencyId", null);
        try {
            while (cursor.moveToNext()) {
                MasterModel currency = new MasterModel();
                currency.masterId = getLong(cursor, "currencyId");
                currency.masterName = getString(cursor, "currencyName");
                currency.currencySymbol = getString(cursor, "currencySymbol");
                currencies.add(currency);
            }
        } finally {
            cursor.close();
        }
        return currencies;
    }

    // ------------------------------------------------------------------------------------------
    // Companies and contacts
    // ------------------------------------------------------------------------------------------

    /**
     * Adds a company ("C") or an individual ("I", whose person fields sit on the company row);
     * returns the new company id, -2 when the name exists, -1 on failure.
     */
    public long addCompany(CompanyWithContact company) {
        if (exists("SELECT 1 FROM " + TABLE_COMPANIES + " WHERE companyName = ? COLLATE NOCASE", company.companyName)) {
            return DUPLICATE_NAME;
        }
        ContentValues values = new ContentValues();
        values.put("companyType", company.companyType);
        values.put("companyName", company.companyName);
        values.put("address", emptyIfNull(company.companyAddress));
        values.put("cityName", emptyIfNull(company.city));
        values.put("countryName", emptyIfNull(company.countryName));
        values.put("designation", emptyIfNull(company.designation));
        values.put("phone", emptyIfNull(company.phone));
        values.put("mobile", emptyIfNull(company.mobile));
        values.put("email", emptyIfNull(company.email));
        values.put("createdOn", company.createdOn);
        return db().insert(TABLE_COMPANIES, null, values);
    }

    /**
     * Adds a contact of contact.companyId and writes the new id into contact.contactId; returns
     * the new id, -1 on failure.
     */
    public long addContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("companyId", contact.companyId);
        values.put("contactName", emptyIfNull(contact.personName));
        values.put("designation", emptyIfNull(contact.designation));
        values.put("phone", emptyIfNull(contact.phone));
        values.put("mobile", emptyIfNull(contact.mobile));
        values.put("email", emptyIfNull(contact.email));
        values.put("createdOn", contact.createdOn);
        long contactId = db().insert(TABLE_CONTACTS, null, values);
        if (contactId > 0) {
            contact.contactId = contactId;
        }
        return contactId;
    }

    /**
     * Companies and individuals whose name contains the text ("" = all), by name: companyId,
     * companyType, companyName.
     */
    public Cursor getSearchedCompanies(String searchText) {
        String sql = "SELECT companyId, companyType, companyName FROM " + TABLE_COMPANIES + " ";
        String text = (searchText == null) ? "" : searchText.trim();
        if (text.length() == 0) {
            return db().rawQuery(sql + "ORDER BY companyName COLLATE NOCASE", null);
        }
        return db().rawQuery(sql + "WHERE companyName LIKE ? ESCAPE '\\' ORDER BY companyName COLLATE NOCASE",
                new String[]{likeArg(text)});
    }

    /**
     * Contacts of the company whose name contains the text ("" = all): contactId, contactName,
     * designation (never null), companyId.
     */
    public Cursor getSearchedCompanyContacts(String searchText, long companyId) {
        String sql = "SELECT contactId, IFNULL(contactName, '') AS contactName, IFNULL(designation, '') AS designation, "
                + "companyId FROM " + TABLE_CONTACTS + " WHERE companyId = ? ";
        String text = (searchText == null) ? "" : searchText.trim();
        if (text.length() == 0) {
            return db().rawQuery(sql + "ORDER BY contactName COLLATE NOCASE", new String[]{arg(companyId)});
        }
        return db().rawQuery(sql + "AND contactName LIKE ? ESCAPE '\\' ORDER BY contactName COLLATE NOCASE",
                new String[]{arg(companyId), likeArg(text)});
    }

    /**
     * All companies and individuals by name: companyId, companyName.
     */
    public Cursor fetchAllCompanies() {
        return db().rawQuery("SELECT companyId, companyName, companyType FROM " + TABLE_COMPANIES
                + " ORDER BY companyName COLLATE NOCASE", null);
    }

    /** Contact columns, none of them null. */
    private static final String CONTACT_COLUMNS = "p.contactId, IFNULL(p.contactName, '') AS contactName, "
            + "IFNULL(p.designation, '') AS designation, IFNULL(p.phone, '') AS phone, "
            + "IFNULL(p.mobile, '') AS mobile, IFNULL(p.email, '') AS email, p.companyId, p.createdOn";

    /**
     * Contacts linked to the opportunity: contactId, contactName, designation, phone, mobile,
     * email (none null).
     */
    public Cursor fetchContactsOfOpportunity(long opportunityId) {
        String sql = "SELECT " + CONTACT_COLUMNS + " FROM " + TABLE_CONTACTS + " p "
                + "WHERE p.contactId IN (SELECT contactId FROM " + TABLE_OPPORTUNITY_CONTACTS + " WHERE opportunityId = ?) "
                + "ORDER BY p.contactId";
        return db().rawQuery(sql, new String[]{arg(opportunityId)});
    }

    /**
     * All contacts of the company: contactId, contactName, designation, phone, mobile, email
     * (none null).
     */
    public Cursor fetchContactsOfCompany(long companyId) {
        String sql = "SELECT " + CONTACT_COLUMNS + " FROM " + TABLE_CONTACTS + " p WHERE p.companyId = ? ORDER BY p.contactId";
        return db().rawQuery(sql, new String[]{arg(companyId)});
    }

    // ------------------------------------------------------------------------------------------
    // Opportunities
    // ------------------------------------------------------------------------------------------

    /**
     * Opportunity joined with its company, source and stage. The created-on time is given under
     * both names the screens read (oppCreatedOn and oppoCreatedOn).
     */
    private static final String OPPORTUNITY_COLUMNS = "o.opportunityId, o.opportunityName, o.companyId, "
            + "o.stageId, o.sourceId, IFNULL(NULLIF(o.EOV, ''), '0') AS EOV, o.EOD, "
            + "o.createdOn AS oppCreatedOn, o.createdOn AS oppoCreatedOn, "
            + "c.companyName, c.companyType, IFNULL(c.address, '') AS address, IFNULL(c.cityName, '') AS cityName, "
            + "IFNULL(c.countryName, '') AS countryName, IFNULL(c.designation, '') AS designation, "
            + "IFNULL(c.phone, '') AS phone, IFNULL(c.mobile, '') AS mobile, IFNULL(c.email, '') AS email, "
            + "c.createdOn AS compCreatedOn, IFNULL(src.sourceName, '') AS sourceName, s.stageName, "
            + "IFNULL(s.wonStatus, 0) AS wonStatus, IFNULL(s.archiveStatus, 0) AS archiveStatus, "
            + "IFNULL(s.sequenceNumber, 0) AS sequenceNumber ";

    /** Joins of OPPORTUNITY_COLUMNS. */
    private static final String OPPORTUNITY_JOINS = "JOIN " + TABLE_COMPANIES + " c ON c.companyId = o.companyId "
            + "LEFT JOIN " + TABLE_SOURCES + " src ON src.sourceId = o.sourceId "
            + "LEFT JOIN " + TABLE_STAGES + " s ON s.stageId = o.stageId ";

    private static final String OPPORTUNITY_SELECT = "SELECT " + OPPORTUNITY_COLUMNS
            + "FROM " + TABLE_OPPORTUNITIES + " o " + OPPORTUNITY_JOINS;

    /**
     * Adds an opportunity (company, name, stage, source, EOV, EOD, created on); returns the new
     * id, -2 when the name exists, -1 on failure.
     */
    public long addOpportunity(OpportunityDetails opportunity) {
        if (exists("SELECT 1 FROM " + TABLE_OPPORTUNITIES + " WHERE opportunityName = ? COLLATE NOCASE",
                opportunity.opportunityName)) {
            return DUPLICATE_NAME;
        }
        ContentValues values = new ContentValues();
        values.put("companyId", opportunity.companyId);
        values.put("opportunityName", opportunity.opportunityName);
        values.put("stageId", opportunity.stageId);
        values.put("sourceId", opportunity.sourceId);
        values.put("EOV", (opportunity.eov == null || opportunity.eov.length() == 0) ? "0" : opportunity.eov);
        values.put("EOD", opportunity.eod);
        values.put("createdOn", opportunity.createdOn);
        return db().insert(TABLE_OPPORTUNITIES, null, values);
    }

    /**
     * Links a contact to an opportunity (once); returns the link row id, -1 on failure or for a
     * contact id of 0 or less.
     */
    public long addOpportunitiesContacts(long opportunityId, long contactId, long companyId) {
        if (contactId <= 0) {
            return -1;
        }
        long linkId = queryLong("SELECT id FROM " + TABLE_OPPORTUNITY_CONTACTS + " WHERE opportunityId = ? AND contactId = ?",
                -1, arg(opportunityId), arg(contactId));
        if (linkId > 0) {
            return linkId;
        }
        ContentValues values = new ContentValues();
        values.put("opportunityId", opportunityId);
        values.put("contactId", contactId);
        values.put("companyId", companyId);
        return db().insert(TABLE_OPPORTUNITY_CONTACTS, null, values);
    }

    /**
     * Links a product (with its category; 0 = none) to an opportunity; returns the link row id,
     * -1 on failure.
     */
    public long addOpportunitiesProductAndCategory(long opportunityId, long categoryId, long productId) {
        ContentValues values = new ContentValues();
        values.put("opportunityId", opportunityId);
        values.put("categoryId", categoryId);
        values.put("productId", productId);
        return db().insert(TABLE_OPPORTUNITY_PRODUCTS, null, values);
    }

    /**
     * Opportunities whose name, or "name (company)" label, contains the text ("" or "*" = all),
     * by name: opportunityId, companyId, companyName, address, cityName, countryName,
     * companyType, designation, phone, email, compCreatedOn, opportunityName, sourceName,
     * oppCreatedOn, stageId, EOV, EOD.
     */
    public Cursor getOpportunities(String searchText) {
        String text = (searchText == null) ? "" : searchText.trim();
        if (text.length() == 0 || text.equals("*")) {
            return db().rawQuery(OPPORTUNITY_SELECT + "ORDER BY o.opportunityName COLLATE NOCASE", null);
        }
        String like = likeArg(text);
        return db().rawQuery(OPPORTUNITY_SELECT + "WHERE o.opportunityName LIKE ? ESCAPE '\\' "
                        + "OR (o.opportunityName || ' (' || c.companyName || ')') LIKE ? ESCAPE '\\' "
                        + "ORDER BY o.opportunityName COLLATE NOCASE",
                new String[]{like, like});
    }

    /**
     * One opportunity with its company, source and stage: the columns of getOpportunities plus
     * oppoCreatedOn, wonStatus and archiveStatus.
     */
    public Cursor getOpportunityDetails(long opportunityId) {
        return db().rawQuery(OPPORTUNITY_SELECT + "WHERE o.opportunityId = ?", new String[]{arg(opportunityId)});
    }

    /**
     * Opportunities of one company by name: opportunityId, opportunityName, stageId.
     */
    public Cursor fetchOpportunity(long companyId) {
        return db().rawQuery("SELECT opportunityId, opportunityName, stageId FROM " + TABLE_OPPORTUNITIES
                + " WHERE companyId = ? ORDER BY opportunityName COLLATE NOCASE", new String[]{arg(companyId)});
    }

    /**
     * Products of the opportunity: productName, categoryName (null without a category).
     */
    public Cursor fetchOpportunityProducts(long opportunityId) {
        String sql = "SELECT op.productId, p.productName, p.price, c.categoryName "
                + "FROM " + TABLE_OPPORTUNITY_PRODUCTS + " op "
                + "JOIN " + TABLE_PRODUCTS + " p ON p.productId = op.productId "
                + "LEFT JOIN " + TABLE_PRODUCT_CATEGORIES + " c "
                + "ON c.categoryId = (CASE WHEN op.categoryId > 0 THEN op.categoryId ELSE p.categoryId END) "
                + "WHERE op.opportunityId = ? ORDER BY op.id";
        return db().rawQuery(sql, new String[]{arg(opportunityId)});
    }

    /**
     * Sets the stage, EOV and EOD of an opportunity; returns the rows changed.
     */
    public int updateOpportunity_Stage_EOV_EOD(long opportunityId, long stageId, String eov, long eod) {
        ContentValues values = new ContentValues();
        values.put("stageId", stageId);
        values.put("EOV", (eov == null || eov.length() == 0) ? "0" : eov);
        values.put("EOD", eod);
        return db().update(TABLE_OPPORTUNITIES, values, "opportunityId = ?", new String[]{arg(opportunityId)});
    }

    /**
     * All activities of the opportunity, latest first: currentActivityDate, currentActivityTime,
     * nextActivityDate, nextActivityTime, activityTypeName, companyType, contactName,
     * companyName, stageName, description, EOV (never empty), EOD.
     */
    public Cursor getOpportunityHistory(long opportunityId) {
        String sql = "SELECT a.activityId, a.currentActivityDate, a.currentActivityTime, a.nextActivityDate, "
                + "a.nextActivityTime, IFNULL(t.activityTypeName, '') AS activityTypeName, c.companyType, "
                + "IFNULL(p.contactName, '') AS contactName, c.companyName, IFNULL(s.stageName, '') AS stageName, "
                + "IFNULL(a.description, '') AS description, IFNULL(NULLIF(a.EOV, ''), '0') AS EOV, a.EOD, a.activityFlag "
                + "FROM " + TABLE_ACTIVITIES + " a "
                + "JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = a.opportunityId "
                + "JOIN " + TABLE_COMPANIES + " c ON c.companyId = o.companyId "
                + "LEFT JOIN " + TABLE_ACTIVITY_TYPES + " t ON t.activityTypeId = a.activityTypeId "
                + "LEFT JOIN " + TABLE_CONTACTS + " p ON p.contactId = a.contactId "
                + "LEFT JOIN " + TABLE_STAGES + " s ON s.stageId = a.stageId "
                + "WHERE a.opportunityId = ? ORDER BY a.currentActivityDate DESC, a.activityId DESC";
        return db().rawQuery(sql, new String[]{arg(opportunityId)});
    }

    /**
     * Id of the opportunity named like the invoice's customer, 0 when there is none.
     */
    public int getClientId(String customerName) {
        if (customerName == null) {
            return 0;
        }
        return (int) queryLong("SELECT opportunityId FROM " + TABLE_OPPORTUNITIES + " WHERE opportunityName = ? COLLATE NOCASE",
                0, customerName);
    }

    /**
     * Number of stored opportunities.
     */
    public int getTotalOpportunitiesCount() {
        return (int) queryLong("SELECT COUNT(*) FROM " + TABLE_OPPORTUNITIES, 0);
    }

    // ------------------------------------------------------------------------------------------
    // Activities
    // ------------------------------------------------------------------------------------------

    /**
     * Adds an activity, logged ("C") or planned ("N", its planned date and time in
     * currentActivityDate and currentActivityTime); returns the new id, -1 on failure.
     */
    public long addActivity(ActivityModel activity) {
        ContentValues values = activityValues(activity);
        values.put("activityFlag", (activity.activityFlag == null) ? "C" : activity.activityFlag);
        return db().insert(TABLE_ACTIVITIES, null, values);
    }

    /**
     * Saves an edited activity. The edit screen logs it (its time is zeroed like a logged row's),
     * so a planned activity becomes a logged one ("C"). Returns the activity id, -1 on failure.
     */
    public long updateActivity(ActivityModel activity) {
        ContentValues values = activityValues(activity);
        values.put("activityFlag", "C");
        int rows = db().update(TABLE_ACTIVITIES, values, "activityId = ?", new String[]{arg(activity.activityId)});
        return (rows > 0) ? activity.activityId : -1;
    }

    private static ContentValues activityValues(ActivityModel activity) {
        ContentValues values = new ContentValues();
        values.put("opportunityId", activity.opportunityId);
        values.put("companyId", activity.companyId);
        values.put("stageId", activity.stageId);
        values.put("EOV", (activity.EOV == null || activity.EOV.length() == 0) ? "0" : activity.EOV);
        values.put("EOD", activity.EOD);
        values.put("activityTypeId", activity.activityTypeId);
        values.put("contactId", activity.contactId);
        values.put("description", emptyIfNull(activity.description));
        values.put("currentActivityDate", activity.currentActivityDate);
        values.put("currentActivityTime", activity.currentActivityTime);
        values.put("nextActivityTypeId", activity.nextActivityTypeId);
        values.put("nextContactId", activity.nextContactId);
        values.put("nextDescription", emptyIfNull(activity.nextDescription));
        values.put("nextActivityDate", activity.nextActivityDate);
        values.put("nextActivityTime", activity.nextActivityTime);
        values.put("createdDate", activity.createdDate);
        return values;
    }

    /**
     * One activity with its opportunity (current stage, EOV and EOD), company and source for the
     * edit screen: the columns of getOpportunityDetails plus contactId, activityTypeId,
     * currentActivityDate and description.
     */
    public Cursor getActivityDetailsForEdit(long activityId) {
        String sql = "SELECT a.activityId, a.contactId, a.activityTypeId, a.currentActivityDate, a.currentActivityTime, "
                + "IFNULL(a.description, '') AS description, a.activityFlag, " + OPPORTUNITY_COLUMNS
                + "FROM " + TABLE_ACTIVITIES + " a "
                + "JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = a.opportunityId " + OPPORTUNITY_JOINS
                + "WHERE a.activityId = ?";
        return db().rawQuery(sql, new String[]{arg(activityId)});
    }

    /**
     * Deletes an opportunity (companyId 0) or a company or individual (opportunityId 0) with
     * everything hanging on it: opportunities, contacts, links, activities with their calendar
     * sync and reminder rows, trips and expenses with their details and attachments. Returns the
     * opportunity or company rows deleted.
     */
    public int deleteDataAndAllDependencies(long companyId, long opportunityId) {
        SQLiteDatabase database = db();
        int rows = 0;
        database.beginTransaction();
        try {
            if (opportunityId > 0) {
                rows = deleteOpportunityAndDependencies(database, opportunityId);
            } else if (companyId > 0) {
                ArrayList<Long> opportunityIds = new ArrayList<>();
                Cursor cursor = database.rawQuery("SELECT opportunityId FROM " + TABLE_OPPORTUNITIES + " WHERE companyId = ?",
                        new String[]{arg(companyId)});
                try {
                    while (cursor.moveToNext()) {
                        opportunityIds.add(cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
                for (long id : opportunityIds) {
                    deleteOpportunityAndDependencies(database, id);
                }
                String[] companyArgs = new String[]{arg(companyId)};
                database.delete(TABLE_OPPORTUNITY_CONTACTS, "companyId = ?", companyArgs);
                database.delete(TABLE_CONTACTS, "companyId = ?", companyArgs);
                rows = database.delete(TABLE_COMPANIES, "companyId = ?", companyArgs);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rows;
    }

    /**
     * Deletes one opportunity and its rows; returns the opportunity rows deleted.
     */
    private static int deleteOpportunityAndDependencies(SQLiteDatabase database, long opportunityId) {
        String[] args = new String[]{arg(opportunityId)};
        String activitiesOfOpportunity = "activityId IN (SELECT activityId FROM " + TABLE_ACTIVITIES + " WHERE opportunityId = ?)";
        database.delete(TABLE_CALENDAR_SYNC, activitiesOfOpportunity, args);
        database.delete(TABLE_LOCAL_REMINDERS, activitiesOfOpportunity, args);
        database.delete(TABLE_ACTIVITIES, "opportunityId = ?", args);
        String tripsOfOpportunity = "tripId IN (SELECT tripId FROM " + TABLE_TRIPS + " WHERE opportunityId = ?)";
        database.delete(TABLE_TRIP_ATTACHMENTS, tripsOfOpportunity, args);
        database.delete(TABLE_TRIP_DETAILS, tripsOfOpportunity, args);
        database.delete(TABLE_TRIPS, "opportunityId = ?", args);
        database.delete(TABLE_OPPORTUNITY_CONTACTS, "opportunityId = ?", args);
        database.delete(TABLE_OPPORTUNITY_PRODUCTS, "opportunityId = ?", args);
        return database.delete(TABLE_OPPORTUNITIES, "opportunityId = ?", args);
    }

    /**
     * Logged activities of the opportunity dated within the days fromDate..toDate, as fees:
     * activityTypeName, EOV (never empty).
     */
    public Cursor fetchActivityProfessionalFees(int opportunityId, long fromDate, long toDate) {
        String sql = "SELECT a.activityId, IFNULL(t.activityTypeName, '') AS activityTypeName, "
                + "IFNULL(NULLIF(a.EOV, ''), '0') AS EOV, a.currentActivityDate "
                + "FROM " + TABLE_ACTIVITIES + " a "
                + "LEFT JOIN " + TABLE_ACTIVITY_TYPES + " t ON t.activityTypeId = a.activityTypeId "
                + "WHERE a.opportunityId = ? AND a.activityFlag = ? "
                + "AND a.currentActivityDate >= ? AND a.currentActivityDate < ? "
                + "ORDER BY a.currentActivityDate, a.activityId";
        return db().rawQuery(sql, new String[]{String.valueOf(opportunityId), "C", arg(dayStart(fromDate)),
                arg(nextDayStart(toDate))});
    }

    // ------------------------------------------------------------------------------------------
    // Trips and expenses
    // ------------------------------------------------------------------------------------------

    /** Trip or expense header joined with its opportunity's name. */
    private static final String TRIP_SELECT = "SELECT t.tripId, t.isSettled, t.startDate, t.endDate, "
            + "IFNULL(t.tripDetails, '') AS tripDetails, t.typeFlag, t.opportunityId, o.opportunityName, "
            + "t.createdDate, t.updatedDate "
            + "FROM " + TABLE_TRIPS + " t LEFT JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = t.opportunityId ";

    /**
     * Trips and expenses, latest first, started within the days fromDate..toDate (both 0 = any
     * date). The flags pick the kinds ("EXPENSE", "TRIP") and the states (settled, unsettled);
     * all four false means no such filter. Columns: tripId, isSettled, startDate, endDate,
     * tripDetails, typeFlag, opportunityId, opportunityName.
     */
    public Cursor fetchMyTripDetails(long fromDate, long toDate, boolean isExpense, boolean isTrip, boolean isSettled,
                                     boolean isUnsettled) {
        StringBuilder where = new StringBuilder("WHERE 1 = 1 ");
        ArrayList<String> args = new ArrayList<>();
        if (fromDate > 0 || toDate > 0) {
            where.append("AND t.startDate >= ? AND t.startDate < ? ");
            args.add(arg(dayStart(fromDate)));
            args.add(arg(nextDayStart(Math.max(fromDate, toDate))));
        }
        if (isExpense || isTrip || isSettled || isUnsettled) {
            where.append("AND t.typeFlag IN (?, ?) ");
            args.add(isExpense ? "EXPENSE" : "");
            args.add(isTrip ? "TRIP" : "");
            if (isSettled && !isUnsettled) {
                where.append("AND t.isSettled = ? ");
                args.add("1");
            } else if (isUnsettled && !isSettled) {
                where.append("AND t.isSettled <> ? ");
                args.add("1");
            } else if (!isSettled) {
                // Neither state picked: nothing matches.
                where.append("AND 1 = 0 ");
            }
        }
        return db().rawQuery(TRIP_SELECT + where + "ORDER BY t.startDate DESC, t.tripId DESC", args.toArray(new String[0]));
    }

    /**
     * Trips and expenses of one opportunity, latest first; the columns of fetchMyTripDetails.
     */
    public Cursor fetchOpportunityWiseTripDetails(long opportunityId) {
        return db().rawQuery(TRIP_SELECT + "WHERE t.opportunityId = ? ORDER BY t.startDate DESC, t.tripId DESC",
                new String[]{arg(opportunityId)});
    }

    /**
     * One trip or expense header: startDate, endDate, typeFlag, tripDetails, opportunityId,
     * opportunityName, isSettled.
     */
    public Cursor fetchMyTripById(long tripId) {
        return db().rawQuery(TRIP_SELECT + "WHERE t.tripId = ?", new String[]{arg(tripId)});
    }

    /**
     * Amounts of the expense lines of a trip: amount.
     */
    public Cursor fetchMyTripExpenseDetails(long tripId) {
        return db().rawQuery("SELECT tripDetailId, amount FROM " + TABLE_TRIP_DETAILS + " WHERE tripId = ? ORDER BY tripDetailId",
                new String[]{arg(tripId)});
    }

    /**
     * Expense lines of a trip with their type: tripDetailId, masterId (expense type id),
     * expenseTypeName, loggedDate, amount, details (never null).
     */
    public Cursor fetchMyTripDetailsById(long tripId) {
        String sql = "SELECT d.tripDetailId, d.expenseTypeId AS masterId, IFNULL(e.expenseTypeName, '') AS expenseTypeName, "
                + "d.loggedDate, d.amount, IFNULL(d.details, '') AS details "
                + "FROM " + TABLE_TRIP_DETAILS + " d "
                + "LEFT JOIN " + TABLE_EXPENSE_TYPES + " e ON e.expenseTypeId = d.expenseTypeId "
                + "WHERE d.tripId = ? ORDER BY d.tripDetailId";
        return db().rawQuery(sql, new String[]{arg(tripId)});
    }

    /**
     * Attachments of an expense line: path ("" = none).
     */
    public Cursor fetchMyTripAttchments(long tripDetailId) {
        return db().rawQuery("SELECT attachmentId, path FROM " + TABLE_TRIP_ATTACHMENTS
                + " WHERE tripDetailId = ? ORDER BY attachmentId", new String[]{arg(tripDetailId)});
    }

    /**
     * Adds a trip or expense header (unsettled); returns the new trip id, -1 on failure.
     */
    public long addMyTrip(Trip trip) {
        ContentValues values = tripValues(trip);
        values.put("isSettled", 0);
        values.put("createdDate", trip.createdDateMillis);
        values.put("updatedDate", trip.createdDateMillis);
        return db().insert(TABLE_TRIPS, null, values);
    }

    /**
     * Updates the dates, kind, details, opportunity and update time of trip.tripId; returns the
     * rows changed.
     */
    public int updateMyTrip(Trip trip) {
        ContentValues values = tripValues(trip);
        values.put("updatedDate", trip.updatedDateMillis);
        return db().update(TABLE_TRIPS, values, "tripId = ?", new String[]{arg(trip.tripId)});
    }

    private static ContentValues tripValues(Trip trip) {
        ContentValues values = new ContentValues();
        values.put("startDate", trip.startDateMillis);
        values.put("endDate", trip.endDateMillis);
        values.put("typeFlag", trip.typeFlag);
        values.put("tripDetails", emptyIfNull(trip.tripDetails));
        values.put("opportunityId", trip.opportunityId);
        return values;
    }

    /**
     * Settles trip.tripId: end date, update time and settled flag; returns the rows changed.
     */
    public int settleMyTrip(Trip trip) {
        ContentValues values = new ContentValues();
        values.put("endDate", trip.endDateMillis);
        values.put("updatedDate", trip.updatedDateMillis);
        values.put("isSettled", trip.tripSettled);
        return db().update(TABLE_TRIPS, values, "tripId = ?", new String[]{arg(trip.tripId)});
    }

    /**
     * Deletes the expense lines of a trip and their attachments; returns the lines deleted.
     */
    public int deleteMyTripDetails(long tripId) {
        String[] args = new String[]{arg(tripId)};
        db().delete(TABLE_TRIP_ATTACHMENTS, "tripId = ?", args);
        return db().delete(TABLE_TRIP_DETAILS, "tripId = ?", args);
    }

    /**
     * Deletes a trip or expense with its lines and attachments; returns the trip rows deleted.
     */
    public int deleteMyTrip(long tripId) {
        SQLiteDatabase database = db();
        String[] args = new String[]{arg(tripId)};
        database.beginTransaction();
        try {
            database.delete(TABLE_TRIP_ATTACHMENTS, "tripId = ?", args);
            database.delete(TABLE_TRIP_DETAILS, "tripId = ?", args);
            int rows = database.delete(TABLE_TRIPS, "tripId = ?", args);
            database.setTransactionSuccessful();
            return rows;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds an expense line to a trip; returns the new line id, -1 on failure.
     */
    public long addMyTripDetails(long tripId, long expenseTypeId, long loggedDate, String amount, String details) {
        ContentValues values = new ContentValues();
        values.put("tripId", tripId);
        values.put("expenseTypeId", expenseTypeId);
        values.put("loggedDate", loggedDate);
        values.put("amount", (amount == null || amount.trim().length() == 0) ? "0" : amount.trim());
        values.put("details", emptyIfNull(details));
        return db().insert(TABLE_TRIP_DETAILS, null, values);
    }

    /**
     * Adds the attachment path ("" = none) of an expense line; returns the new row id, -1 on
     * failure.
     */
    public long addMyTripAttachment(long tripId, long tripDetailId, String path) {
        ContentValues values = new ContentValues();
        values.put("tripId", tripId);
        values.put("tripDetailId", tripDetailId);
        values.put("path", emptyIfNull(path));
        return db().insert(TABLE_TRIP_ATTACHMENTS, null, values);
    }

    /**
     * Added trips and expenses, latest first, started within the days fromDate..toDate (both 0 =
     * all): expenseId (the trip id), expenseDate (its start date), opportunityName ("" = none).
     */
    public Cursor fetchAddedExpense(long fromDate, long toDate) {
        String sql = "SELECT t.tripId AS expenseId, t.startDate AS expenseDate, IFNULL(o.opportunityName, '') AS opportunityName, "
                + "t.createdDate, t.typeFlag, t.isSettled "
                + "FROM " + TABLE_TRIPS + " t LEFT JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = t.opportunityId ";
        if (fromDate > 0 || toDate > 0) {
            return db().rawQuery(sql + "WHERE t.startDate >= ? AND t.startDate < ? ORDER BY t.startDate DESC, t.tripId DESC",
                    new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate)))});
        }
        return db().rawQuery(sql + "ORDER BY t.startDate DESC, t.tripId DESC", null);
    }

    /**
     * Expense lines of an added expense (a trip id): expenseTypeName, expenseAmount, description.
     */
    public Cursor fetchAddedExpenseTypes(long expenseId) {
        String sql = "SELECT d.tripDetailId, IFNULL(e.expenseTypeName, '') AS expenseTypeName, d.amount AS expenseAmount, "
                + "IFNULL(d.details, '') AS description, d.loggedDate "
                + "FROM " + TABLE_TRIP_DETAILS + " d "
                + "LEFT JOIN " + TABLE_EXPENSE_TYPES + " e ON e.expenseTypeId = d.expenseTypeId "
                + "WHERE d.tripId = ? ORDER BY d.tripDetailId";
        return db().rawQuery(sql, new String[]{arg(expenseId)});
    }

    /**
     * Expense lines of the opportunity's trips logged within the days fromDate..toDate:
     * expenseTypeName, expenseAmount.
     */
    public Cursor fetchoutpocketExpenses(int opportunityId, long fromDate, long toDate) {
        String sql = "SELECT d.tripDetailId, IFNULL(e.expenseTypeName, '') AS expenseTypeName, "
                + "IFNULL(NULLIF(d.amount, ''), '0') AS expenseAmount, d.loggedDate "
                + "FROM " + TABLE_TRIP_DETAILS + " d "
                + "JOIN " + TABLE_TRIPS + " t ON t.tripId = d.tripId "
                + "LEFT JOIN " + TABLE_EXPENSE_TYPES + " e ON e.expenseTypeId = d.expenseTypeId "
                + "WHERE t.opportunityId = ? AND d.loggedDate >= ? AND d.loggedDate < ? "
                + "ORDER BY d.loggedDate, d.tripDetailId";
        return db().rawQuery(sql, new String[]{String.valueOf(opportunityId), arg(dayStart(fromDate)),
                arg(nextDayStart(toDate))});
    }

    // ------------------------------------------------------------------------------------------
    // Activity list and e-mail report of the main screen
    // ------------------------------------------------------------------------------------------

    /** Activity joined with its type, opportunity, company, contact and stage. */
    private static final String ACTIVITY_SELECT = "SELECT a.activityId, a.opportunityId, a.companyId, a.stageId, "
            + "IFNULL(NULLIF(a.EOV, ''), '0') AS EOV, a.EOD, a.activityTypeId, a.contactId, "
            + "IFNULL(a.description, '') AS description, a.currentActivityDate, a.currentActivityTime, "
            + "a.nextActivityTypeId, a.nextContactId, IFNULL(a.nextDescription, '') AS nextDescription, "
            + "a.nextActivityDate, a.nextActivityTime, a.activityFlag, a.createdDate, "
            + "IFNULL(t.activityTypeName, '') AS activityTypeName, o.opportunityName, c.companyName, c.companyType, "
            + "IFNULL(p.contactName, '') AS contactName, IFNULL(s.stageName, '') AS stageName "
            + "FROM " + TABLE_ACTIVITIES + " a "
            + "JOIN " + TABLE_OPPORTUNITIES + " o ON o.opportunityId = a.opportunityId "
            + "JOIN " + TABLE_COMPANIES + " c ON c.companyId = o.companyId "
            + "LEFT JOIN " + TABLE_ACTIVITY_TYPES + " t ON t.activityTypeId = a.activityTypeId "
            + "LEFT JOIN " + TABLE_CONTACTS + " p ON p.contactId = a.contactId "
            + "LEFT JOIN " + TABLE_STAGES + " s ON s.stageId = a.stageId ";

    /** The moment of an activity: its planned date and time, or its date when it has no time. */
    private static final String ACTIVITY_MOMENT =
            "(CASE WHEN a.currentActivityTime > 0 THEN a.currentActivityTime ELSE a.currentActivityDate END)";

    /**
     * Activities dated within the days fromDate..toDate (both 0 = any date), latest first. The
     * flags are those of the activity filter: planned ("N", still ahead), completed ("C") and
     * missed ("N", already past); all false means every activity. An activity type or stage id
     * of 0 means any.
     */
    public ArrayList<ActivityModel> getActivities(long fromDate, long toDate, boolean isPlanned, boolean isCompleted,
                                                  boolean isMissed, long activityTypeId, long stageId) {
        StringBuilder where = new StringBuilder("WHERE 1 = 1 ");
        ArrayList<String> args = new ArrayList<>();
        if (fromDate > 0 || toDate > 0) {
            where.append("AND a.currentActivityDate >= ? AND a.currentActivityDate < ? ");
            args.add(arg(dayStart(fromDate)));
            args.add(arg(nextDayStart(Math.max(fromDate, toDate))));
        }
        if (isPlanned || isCompleted || isMissed) {
            String now = arg(System.currentTimeMillis());
            ArrayList<String> states = new ArrayList<>();
            if (isPlanned) {
                states.add("(a.activityFlag = ? AND " + ACTIVITY_MOMENT + " >= CAST(? AS INTEGER))");
                args.add("N");
                args.add(now);
            }
            if (isCompleted) {
                states.add("a.activityFlag = ?");
                args.add("C");
            }
            if (isMissed) {
                states.add("(a.activityFlag = ? AND " + ACTIVITY_MOMENT + " < CAST(? AS INTEGER))");
                args.add("N");
                args.add(now);
            }
            where.append("AND (").append(TextUtils.join(" OR ", states)).append(") ");
        }
        if (activityTypeId > 0) {
            where.append("AND a.activityTypeId = ? ");
            args.add(arg(activityTypeId));
        }
        if (stageId > 0) {
            where.append("AND a.stageId = ? ");
            args.add(arg(stageId));
        }
        Cursor cursor = db().rawQuery(ACTIVITY_SELECT + where + "ORDER BY " + ACTIVITY_MOMENT + " DESC, a.activityId DESC",
                args.toArray(new String[0]));
        return readActivities(cursor);
    }

    /**
     * Activities dated within the days fromDate..toDate, oldest first, for the report's activity
     * sheet, numbered from 1.
     */
    public ArrayList<ActivityModel> getActivitiesForReport(long fromDate, long toDate) {
        Cursor cursor = db().rawQuery(ACTIVITY_SELECT + "WHERE a.currentActivityDate >= ? AND a.currentActivityDate < ? "
                        + "ORDER BY " + ACTIVITY_MOMENT + ", a.activityId",
                new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate)))});
        ArrayList<ActivityModel> activities = readActivities(cursor);
        int serialNo = 0;
        for (ActivityModel activity : activities) {
            activity.serialNo = ++serialNo;
        }
        return activities;
    }

    /**
     * Reads and closes an ACTIVITY_SELECT cursor. For an individual the contact is the
     * individual's own name; activityDateString is the date, with the time when there is one.
     */
    private ArrayList<ActivityModel> readActivities(Cursor cursor) {
        ArrayList<ActivityModel> activities = new ArrayList<>();
        SimpleDateFormat dateFormatter = dateFormatter();
        SimpleDateFormat dateTimeFormatter = dateTimeFormatter();
        try {
            while (cursor.moveToNext()) {
                ActivityModel activity = new ActivityModel();
                activity.activityId = getLong(cursor, "activityId");
                activity.opportunityId = getLong(cursor, "opportunityId");
                activity.companyId = getLong(cursor, "companyId");
                activity.stageId = getLong(cursor, "stageId");
                activity.EOV = getString(cursor, "EOV");
                activity.EOD = getLong(cursor, "EOD");
                activity.activityTypeId = getLong(cursor, "activityTypeId");
                activity.contactId = getLong(cursor, "contactId");
                activity.description = getString(cursor, "description");
                activity.currentActivityDate = getLong(cursor, "currentActivityDate");
                activity.currentActivityTime = getLong(cursor, "currentActivityTime");
                activity.nextActivityTypeId = getLong(cursor, "nextActivityTypeId");
                activity.nextContactId = getLong(cursor, "nextContactId");
                activity.nextDescription = getString(cursor, "nextDescription");
                activity.nextActivityDate = getLong(cursor, "nextActivityDate");
                activity.nextActivityTime = getLong(cursor, "nextActivityTime");
                activity.activityFlag = getString(cursor, "activityFlag");
                activity.createdDate = getLong(cursor, "createdDate");
                activity.activityTypeName = getString(cursor, "activityTypeName");
                activity.opportunityName = emptyIfNull(getString(cursor, "opportunityName"));
                activity.companyName = emptyIfNull(getString(cursor, "companyName"));
                activity.stageName = getString(cursor, "stageName");
                if ("C".equals(getString(cursor, "companyType"))) {
                    activity.contactName = getString(cursor, "contactName");
                } else {
                    activity.contactName = activity.companyName;
                }
                activity.activityDateString = (activity.currentActivityTime > 0)
                        ? dateTimeFormatter.format(activity.currentActivityTime)
                        : dateFormatter.format(activity.currentActivityDate);
                activities.add(activity);
            }
        } finally {
            cursor.close();
        }
        return activities;
    }

    /**
     * Opportunities created within the days fromDate..toDate, oldest first, for the report:
     * serialNo, names, stage, products and their categories (joined by ", "), eov, eodString,
     * source and createdOnString.
     */
    public ArrayList<OpportunityDetails> getOpportunitiesForReport(long fromDate, long toDate) {
        ArrayList<OpportunityDetails> opportunities = new ArrayList<>();
        SimpleDateFormat dateFormatter = dateFormatter();
        SimpleDateFormat dateTimeFormatter = dateTimeFormatter();
        Cursor cursor = db().rawQuery(OPPORTUNITY_SELECT + "WHERE o.createdOn >= ? AND o.createdOn < ? "
                        + "ORDER BY o.createdOn, o.opportunityId",
                new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate)))});
        try {
            int serialNo = 0;
            while (cursor.moveToNext()) {
                OpportunityDetails opportunity = new OpportunityDetails();
                opportunity.serialNo = ++serialNo;
                opportunity.opportunityId = getLong(cursor, "opportunityId");
                opportunity.opportunityName = getString(cursor, "opportunityName");
                opportunity.companyId = getLong(cursor, "companyId");
                opportunity.companyName = getString(cursor, "companyName");
                opportunity.companyType = getString(cursor, "companyType");
                opportunity.stageId = getLong(cursor, "stageId");
                opportunity.stageName = emptyIfNull(getString(cursor, "stageName"));
                opportunity.sourceId = getLong(cursor, "sourceId");
                opportunity.source = getString(cursor, "sourceName");
                opportunity.eov = getString(cursor, "EOV");
                opportunity.eod = getLong(cursor, "EOD");
                opportunity.eodString = (opportunity.eod > 0) ? dateFormatter.format(opportunity.eod) : "";
                opportunity.createdOn = getLong(cursor, "oppCreatedOn");
                opportunity.createdOnString = dateTimeFormatter.format(opportunity.createdOn);
                opportunities.add(opportunity);
            }
        } finally {
            cursor.close();
        }
        for (OpportunityDetails opportunity : opportunities) {
            StringBuilder products = new StringBuilder();
            StringBuilder categories = new StringBuilder();
            Cursor productCursor = fetchOpportunityProducts(opportunity.opportunityId);
            try {
                while (productCursor.moveToNext()) {
                    appendListItem(products, getString(productCursor, "productName"));
                    String category = getString(productCursor, "categoryName");
                    if (category != null && categories.indexOf(category) < 0) {
                        appendListItem(categories, category);
                    }
                }
            } finally {
                productCursor.close();
            }
            opportunity.product = products.toString();
            opportunity.productCategory = categories.toString();
        }
        return opportunities;
    }

    private static void appendListItem(StringBuilder list, String item) {
        if (item == null || item.length() == 0) {
            return;
        }
        if (list.length() > 0) {
            list.append(", ");
        }
        list.append(item);
    }

    /**
     * Companies and individuals created within the days fromDate..toDate, oldest first, each with
     * its contacts, for the report. An individual's contact list holds the individual's own
     * details.
     */
    public ArrayList<CompanyWithContact> getCompaniesWithContactsForReport(long fromDate, long toDate) {
        ArrayList<CompanyWithContact> companies = new ArrayList<>();
        SimpleDateFormat dateTimeFormatter = dateTimeFormatter();
        Cursor cursor = db().rawQuery("SELECT companyId, companyType, companyName, IFNULL(address, '') AS address, "
                        + "IFNULL(cityName, '') AS cityName, IFNULL(countryName, '') AS countryName, "
                        + "IFNULL(designation, '') AS designation, IFNULL(phone, '') AS phone, IFNULL(mobile, '') AS mobile, "
                        + "IFNULL(email, '') AS email, createdOn FROM " + TABLE_COMPANIES
                        + " WHERE createdOn >= ? AND createdOn < ? ORDER BY createdOn, companyId",
                new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate)))});
        try {
            int serialNo = 0;
            while (cursor.moveToNext()) {
                CompanyWithContact company = new CompanyWithContact();
                company.serialNo = ++serialNo;
                company.companyId = getLong(cursor, "companyId");
                company.companyType = getString(cursor, "companyType");
                company.companyName = getString(cursor, "companyName");
                company.companyAddress = getString(cursor, "address");
                company.city = getString(cursor, "cityName");
                company.countryName = getString(cursor, "countryName");
                company.designation = getString(cursor, "designation");
                company.phone = getString(cursor, "phone");
                company.mobile = getString(cursor, "mobile");
                company.email = getString(cursor, "email");
                company.createdOn = getLong(cursor, "createdOn");
                company.createdOnString = dateTimeFormatter.format(company.createdOn);
                companies.add(company);
            }
        } finally {
            cursor.close();
        }
        for (CompanyWithContact company : companies) {
            ArrayList<Contact> contacts = new ArrayList<>();
            if ("C".equals(company.companyType)) {
                Cursor contactCursor = fetchContactsOfCompany(company.companyId);
                try {
                    while (contactCursor.moveToNext()) {
                        Contact contact = new Contact();
                        contact.serialNo = contacts.size() + 1;
                        contact.contactId = getLong(contactCursor, "contactId");
                        contact.companyId = company.companyId;
                        contact.personName = getString(contactCursor, "contactName");
                        contact.designation = getString(contactCursor, "designation");
                        contact.phone = firstFilled(getString(contactCursor, "phone"), getString(contactCursor, "mobile"));
                        contact.mobile = getString(contactCursor, "mobile");
                        contact.email = getString(contactCursor, "email");
                        contact.createdOn = getLong(contactCursor, "createdOn");
                        contact.createdOnString = dateTimeFormatter.format(contact.createdOn);
                        contacts.add(contact);
                    }
                } finally {
                    contactCursor.close();
                }
            } else {
                Contact contact = new Contact();
                contact.serialNo = 1;
                contact.companyId = company.companyId;
                contact.personName = company.companyName;
                contact.designation = company.designation;
                contact.phone = firstFilled(company.phone, company.mobile);
                contact.mobile = company.mobile;
                contact.email = company.email;
                contact.createdOn = company.createdOn;
                contact.createdOnString = company.createdOnString;
                contacts.add(contact);
            }
            company.setContactsList(contacts);
        }
        return companies;
    }

    /**
     * Trips and expenses started within the days fromDate..toDate, oldest first, for the report:
     * serialNo, expenseDate, opportunityName, createdOnString, total (sum of its lines, never
     * empty) and the lines (serialNo, name, amount, description). The grand total is the sum of
     * the totals.
     */
    public ArrayList<ExpenseDetail> getExpensesForReport(long fromDate, long toDate) {
        ArrayList<ExpenseDetail> expenses = new ArrayList<>();
        ArrayList<Long> tripIds = new ArrayList<>();
        SimpleDateFormat dateFormatter = dateFormatter();
        SimpleDateFormat dateTimeFormatter = dateTimeFormatter();
        Cursor cursor = db().rawQuery(TRIP_SELECT + "WHERE t.startDate >= ? AND t.startDate < ? ORDER BY t.startDate, t.tripId",
                new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate)))});
        try {
            int serialNo = 0;
            while (cursor.moveToNext()) {
                ExpenseDetail expense = new ExpenseDetail();
                expense.serialNo = ++serialNo;
                expense.expenseDate = dateFormatter.format(getLong(cursor, "startDate"));
                expense.opportunityName = emptyIfNull(getString(cursor, "opportunityName"));
                expense.createdOnString = dateTimeFormatter.format(getLong(cursor, "createdDate"));
                expenses.add(expense);
                tripIds.add(getLong(cursor, "tripId"));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < expenses.size(); i++) {
            ArrayList<ExpenseTypeModel> lines = new ArrayList<>();
            double total = 0;
            Cursor lineCursor = fetchMyTripDetailsById(tripIds.get(i));
            try {
                while (lineCursor.moveToNext()) {
                    ExpenseTypeModel line = new ExpenseTypeModel();
                    line.serialNo = lines.size() + 1;
                    line.id = getLong(lineCursor, "masterId");
                    line.name = getString(lineCursor, "expenseTypeName");
                    line.expenseDateMillis = getLong(lineCursor, "loggedDate");
                    line.expenseDate = dateFormatter.format(line.expenseDateMillis);
                    line.stringAmount = getString(lineCursor, "amount");
                    double amount = parseAmount(line.stringAmount);
                    line.setAmount((int) amount);
                    line.setDescription(getString(lineCursor, "details"));
                    total += amount;
                    lines.add(line);
                }
            } finally {
                lineCursor.close();
            }
            expenses.get(i).total = amountText(total);
            expenses.get(i).setExpenseTypeList(lines);
        }
        return expenses;
    }

    /**
     * Number in an amount text (thousands commas allowed), 0 when it is not a number.
     */
    private static double parseAmount(String amount) {
        if (amount == null) {
            return 0;
        }
        try {
            return Double.parseDouble(amount.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Pipeline and sales quotas (month keys "MM-yyyy", local time)
    // ------------------------------------------------------------------------------------------

    /**
     * Total EOV of opportunities whose EOD falls in the month, on the stages chosen by the
     * condition, whose ? marks take the stageValues.
     */
    private String opportunityTotalOfMonth(String monthKey, String stageCondition, String... stageValues) {
        long[] range = monthRange(monthKey);
        String[] args = new String[2 + stageValues.length];
        args[0] = arg(range[0]);
        args[1] = arg(range[1]);
        System.arraycopy(stageValues, 0, args, 2, stageValues.length);
        double total = queryDouble("SELECT TOTAL(CAST(REPLACE(o.EOV, ',', '') AS REAL)) FROM " + TABLE_OPPORTUNITIES + " o "
                + "JOIN " + TABLE_STAGES + " s ON s.stageId = o.stageId "
                + "WHERE o.EOD >= ? AND o.EOD < ? AND " + stageCondition, args);
        return amountText(total);
    }

    /**
     * Expected pipeline value of the month: total EOV of open opportunities (not won, not
     * archived) expected to close in it; "0" when none.
     */
    public String fetchExpectedValueOfMonth(String monthKey) {
        return opportunityTotalOfMonth(monthKey, "s.wonStatus = ? AND s.archiveStatus = ?", "0", "0");
    }

    /**
     * Actual value of the month: total EOV of won opportunities whose EOD falls in it; "0" when
     * none.
     */
    public String fetchActualValueOfMonth(String monthKey) {
        return opportunityTotalOfMonth(monthKey, "s.wonStatus = ?", "1");
    }

    /**
     * Achieved value of a quota month: the same won total as fetchActualValueOfMonth.
     */
    public String fetchActualEOVMonth(String monthKey) {
        return fetchActualValueOfMonth(monthKey);
    }

    /**
     * Sales quota (target EOV) stored for the month; "0" when none.
     */
    public String fetchExpectedEOVByMonth(String monthKey) {
        long[] range = monthRange(monthKey);
        double total = queryDouble("SELECT TOTAL(CAST(REPLACE(EOV, ',', '') AS REAL)) FROM " + TABLE_SALES_QUOTAS
                + " WHERE targetMonth >= ? AND targetMonth < ?", arg(range[0]), arg(range[1]));
        return amountText(total);
    }

    /**
     * Opportunities, open or won, expected to close within the days fromDate..toDate, latest
     * first: opportunityId, companyName, opportunityName, stageName, sequenceNumber, EOV (never
     * empty), EOD.
     */
    public Cursor fetchPipelineOpportunities(long fromDate, long toDate) {
        return db().rawQuery(OPPORTUNITY_SELECT + "WHERE o.EOD >= ? AND o.EOD < ? "
                        + "AND (s.wonStatus = ? OR (s.wonStatus = ? AND s.archiveStatus = ?)) "
                        + "ORDER BY o.EOD DESC, o.opportunityId DESC",
                new String[]{arg(dayStart(fromDate)), arg(nextDayStart(Math.max(fromDate, toDate))), "1", "0", "0"});
    }

    /**
     * All sales quotas by month: quotaId, targetMonth (millis in the month), EOV.
     */
    public Cursor getAllSalesQuotas() {
        return db().rawQuery("SELECT quotaId, targetMonth, IFNULL(NULLIF(EOV, ''), '0') AS EOV, createdOn FROM "
                + TABLE_SALES_QUOTAS + " ORDER BY targetMonth, quotaId", null);
    }

    /**
     * Stores the quota of target.targetMonth's month: updates the EOV of that month's quota, or
     * adds one. Returns the quota id, -1 on failure.
     */
    public long addOrUpdateSalesQuota(TargetModel target) {
        long[] range = monthRange(target.targetMonth);
        long quotaId = queryLong("SELECT quotaId FROM " + TABLE_SALES_QUOTAS + " WHERE targetMonth >= ? AND targetMonth < ? "
                + "ORDER BY quotaId", -1, arg(range[0]), arg(range[1]));
        ContentValues values = new ContentValues();
        values.put("EOV", (target.eov == null || target.eov.length() == 0) ? "0" : target.eov);
        values.put("createdOn", target.createdOn);
        if (quotaId > 0) {
            int rows = db().update(TABLE_SALES_QUOTAS, values, "quotaId = ?", new String[]{arg(quotaId)});
            return (rows > 0) ? quotaId : -1;
        }
        values.put("targetMonth", target.targetMonth);
        return db().insert(TABLE_SALES_QUOTAS, null, values);
    }

    /**
     * Deletes a sales quota; returns the rows deleted.
     */
    public int deleteQuota(long quotaId) {
        return db().delete(TABLE_SALES_QUOTAS, "quotaId = ?", new String[]{arg(quotaId)});
    }

    // ------------------------------------------------------------------------------------------
    // Invoices
    // ------------------------------------------------------------------------------------------

    /**
     * Invoices, newest first, whose number, customer or company contains the text ("" = all):
     * invoiceId, invoiceNumber, invoiceStatus, invoiceDate, invoiceTotal, opportunityName (the
     * customer), companyName.
     */
    public Cursor getInvoicesBySearchCriteria(String filter) {
        String sql = "SELECT invoiceId, invoiceNumber, invoiceStatus, invoiceDate, IFNULL(NULLIF(invoiceTotal, ''), '0') AS invoiceTotal, "
                + "IFNULL(customerName, '') AS opportunityName, IFNULL(companyName, '') AS companyName FROM " + TABLE_INVOICES + " ";
        String text = (filter == null) ? "" : filter.trim();
        if (text.length() == 0) {
            return db().rawQuery(sql + "ORDER BY invoiceId DESC", null);
        }
        String like = likeArg(text);
        return db().rawQuery(sql + "WHERE CAST(invoiceNumber AS TEXT) LIKE ? ESCAPE '\\' OR customerName LIKE ? ESCAPE '\\' "
                + "OR companyName LIKE ? ESCAPE '\\' ORDER BY invoiceId DESC", new String[]{like, like, like});
    }

    /**
     * One invoice: invoiceStatus, opportunityName (the customer), companyName, businessName,
     * invoiceNumber, invoiceDate, taxType, taxPercent, taxAmount, subTotal, discountType,
     * discount, actualDiscountToShow, FeesDescription, ExpensesDescription, invoiceTotal,
     * invoiceTotalInWords, createdUpdatedTime, termsAndConditions.
     */
    public Cursor getInvoice(int invoiceId) {
        return db().rawQuery("SELECT invoiceId, invoiceNumber, invoiceStatus, invoiceDate, customerName AS opportunityName, "
                + "companyName, businessName, discountType, discount, actualDiscountToShow, taxType, taxPercent, taxAmount, "
                + "FeesDescription, ExpensesDescription, IFNULL(NULLIF(subTotal, ''), '0') AS subTotal, "
                + "IFNULL(NULLIF(invoiceTotal, ''), '0') AS invoiceTotal, invoiceTotalInWords, createdUpdatedTime, "
                + "termsAndConditions FROM " + TABLE_INVOICES + " WHERE invoiceId = ?", new String[]{String.valueOf(invoiceId)});
    }

    /**
     * Items of an invoice in entry order: idFlag (1 professional fee, 2 expense), itemName,
     * amount.
     */
    public Cursor getInvoicesItems(int invoiceId) {
        return db().rawQuery("SELECT invoiceItemId, idFlag, itemName, amount FROM " + TABLE_INVOICE_ITEMS
                + " WHERE invoiceId = ? ORDER BY invoiceItemId", new String[]{String.valueOf(invoiceId)});
    }

    /**
     * Sum of the amounts of the invoice's items of one kind (1 fees, 2 expenses); 0 when none.
     */
    public double getTotalProfessionalFees(int idFlag, int invoiceId) {
        return queryDouble("SELECT TOTAL(CAST(REPLACE(amount, ',', '') AS REAL)) FROM " + TABLE_INVOICE_ITEMS
                + " WHERE idFlag = ? AND invoiceId = ?", String.valueOf(idFlag), String.valueOf(invoiceId));
    }

    /**
     * Adds an invoice (without its items); returns the new invoice id, -1 on failure.
     */
    public long addInvoice(Invoice invoice) {
        ContentValues values = invoiceValues(invoice);
        values.put("companyName", invoice.getCompanyName());
        return db().insert(TABLE_INVOICES, null, values);
    }

    /**
     * Updates the invoice invoice.getInvoiceId(), leaving its company and items as they are;
     * returns the rows changed.
     */
    public int updateInvoice(Invoice invoice) {
        return db().update(TABLE_INVOICES, invoiceValues(invoice), "invoiceId = ?",
                new String[]{String.valueOf(invoice.getInvoiceId())});
    }

    private static ContentValues invoiceValues(Invoice invoice) {
        ContentValues values = new ContentValues();
        values.put("invoiceNumber", invoice.getInvoiceNumber());
        values.put("customerName", invoice.getCustomerName());
        values.put("businessName", invoice.getBusinessName());
        values.put("invoiceDate", invoice.getInvoiceDate());
        values.put("invoiceStatus", invoice.getInvoiceStatus());
        values.put("discountType", invoice.getDiscountType());
        values.put("discount", invoice.getDiscountAmount());
        values.put("actualDiscountToShow", invoice.getActualDiscountToShow());
        values.put("taxType", invoice.getTaxType());
        values.put("taxPercent", invoice.getTaxPercent());
        values.put("taxAmount", invoice.getTaxAmount());
        values.put("FeesDescription", invoice.getFeesDescription());
        values.put("ExpensesDescription", invoice.getExpensesDescription());
        values.put("subTotal", invoice.getSubTotal());
        values.put("invoiceTotal", invoice.getInvoiceTotal());
        values.put("invoiceTotalInWords", invoice.getInvoiceTotalInWords());
        values.put("createdUpdatedTime", invoice.getCreatedUpdatedTime());
        values.put("termsAndConditions", invoice.getTermsAndConditions());
        return values;
    }

    /**
     * Adds an item to an invoice (idFlag 1 professional fee, 2 expense); returns the new row id,
     * -1 on failure.
     */
    public long addInvoiceItem(String itemName, String amount, int invoiceId, int idFlag) {
        ContentValues values = new ContentValues();
        values.put("invoiceId", invoiceId);
        values.put("itemName", itemName);
        values.put("amount", amount);
        values.put("idFlag", idFlag);
        return db().insert(TABLE_INVOICE_ITEMS, null, values);
    }

    /**
     * Deletes an invoice with its items; returns the invoice rows deleted.
     */
    public int deleteInvoice(int invoiceId) {
        String[] args = new String[]{String.valueOf(invoiceId)};
        db().delete(TABLE_INVOICE_ITEMS, "invoiceId = ?", args);
        return db().delete(TABLE_INVOICES, "invoiceId = ?", args);
    }
}
