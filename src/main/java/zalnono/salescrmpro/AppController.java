package zalnono.salescrmpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import zalnono.salescrmpro.adapters.CRMConstants;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;

/**
 * This is the application class to maintain global information of the application
 */

public class AppController extends MultiDexApplication
{
    private static AppController    mInstance;
    private ArrayList<String> mProductsList;

    private SimpleDateFormat        mDateFormatter;
    private SimpleDateFormat        mTimeFormatter;
    private SimpleDateFormat        mDateTimeFormatter;
    private CRMDatabaseAdapter      mDbAdapter;
    private InputMethodManager      mInputMethodManager;
    private SharedPreferences       mSharedPrefs;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // getInstance returns null until the application's onCreate has run.
        mInstance = this;
        FirebaseApp.initializeApp(this);

        // prepare the list of subscription product ids of the application
        mProductsList = new ArrayList<>();
        // Only one subscription product id is offered.
        mProductsList.add("crm_yearly_0720");
    }

    /**
     * returns singleton instance of the application
     * @return      singleton instance of the application
     */
    public static synchronized AppController getInstance()
    {
        return mInstance;
    }

    /**
     * returns list of product ids for subscription purchase
     * @return  list of product ids for subscription purchase
     */
    public ArrayList<String> getProductsList()
    {
        return mProductsList;
    }

    /**
     * returns current date and time as formatted string
     * @return      string of formatted date
     */
    public String getCurrentDateTime()
    {
        // The formatter is created once and reused; Locale.getDefault() is read only at that
        // moment, so later locale changes are not reflected. SimpleDateFormat is not thread-safe,
        // so concurrent callers need outside locking.
        if (mDateTimeFormatter == null)
            mDateTimeFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault());
        Calendar    calendar    =   Calendar.getInstance();
        return mDateTimeFormatter.format(calendar.getTime());
    }

    /**
     * returns previous date and time for last month
     * @return      string date formatted
     */
    public String getPreviousDateTime()
    {
        if (mDateTimeFormatter == null)
            mDateTimeFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault());
        Calendar    calendar    =   Calendar.getInstance();
        // Calendar clamps the day when subtracting a month, so 31 Mar gives 28 Feb, or 29 Feb in
        // leap years.
        calendar.add(Calendar.MONTH, -1);
        return mDateTimeFormatter.format(calendar.getTime());
    }

    /**
     * format the default field date value to formatted string
     * @param defaultDate      default date value to be formatted
     * @return      string of formatted date
     */
    public String getFormatterDate(long defaultDate)
    {
        if (mDateFormatter == null)
            mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        // The long is boxed and formatted as epoch millis.
        return mDateFormatter.format(defaultDate);
    }

    /**
     * format the default field time value to formatted string
     * @param defaultTime      default time value to be formatted
     * @return      string of formatted time
     */
    public String getFormatterTime(long defaultTime)
    {
        if (mTimeFormatter == null)
            mTimeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return mTimeFormatter.format(defaultTime);
    }

    /**
     * this is a singleton method to initialize only one instance of db
     * @return  singleton instance of db
     */
    public CRMDatabaseAdapter getDbAdapter()
    {
        // The lazy creation is not synchronized, so two threads calling this first at the same
        // time can each create an adapter.
        if (mDbAdapter == null)
            mDbAdapter = new CRMDatabaseAdapter(this.getApplicationContext());
        return mDbAdapter;
    }

    /**
     * this is a singleton method to initialize only one instance of InputMethodManager
     * @return  singleton instance of InputMethodManager
     */
    public InputMethodManager getInputManager()
    {
        if (mInputMethodManager == null)
            mInputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return mInputMethodManager;
    }

    /**
     * this is a singleton method to initialize only one instance of prefs manager
     * @return  singleton instance of prefs manager
     */
    public SharedPreferences getPrefsManager()
    {
        if (mSharedPrefs == null)
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return mSharedPrefs;
    }

    /**
     * return date formatter against user date format preference
     * @return  date formatter against user date format preference
     */
    public SimpleDateFormat getUserDateFormatter()
    {
        // Shares the cached preferences with getPrefsManager.
        if (mSharedPrefs == null)
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The preference key is the literal "dd-MMM-yyyy". A new formatter is built on every call,
        // so a changed preference takes effect immediately.
        return  new SimpleDateFormat(mSharedPrefs.getString("dd-MMM-yyyy", "dd-MMM-yyyy"), Locale.getDefault());
    }

    /**
     * return time formatter against user time format preference
     * @return  time formatter against user time format preference
     */
    public SimpleDateFormat getUserTimeFormatter()
    {
        if (mSharedPrefs == null)
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return  new SimpleDateFormat(mSharedPrefs.getString(CRMConstants.TIME_FORMAT, "hh:mm a"), Locale.getDefault());
    }

    /**
     * return date time formatter against user date time format preference
     * @return  date time formatter against user date time format preference
     */
    public SimpleDateFormat getUserDateTimeFormatter()
    {
        if (mSharedPrefs == null)
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Joins the stored date pattern and time pattern with one space, e.g. "dd-MMM-yyyy hh:mm
        // a". With nothing stored, the date part falls back to "dd-MMM-yyyy".
        return  new SimpleDateFormat(mSharedPrefs.getString("dd-MMM-yyyy", "dd-MMM-yyyy")
                +" "+mSharedPrefs.getString(CRMConstants.TIME_FORMAT, "hh:mm a"), Locale.getDefault());
    }

}
