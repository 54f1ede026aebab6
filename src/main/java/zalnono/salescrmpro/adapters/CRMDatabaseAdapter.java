package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's data layer over the SQLite database file "NewCRMProDB"
 */
public class CRMDatabaseAdapter
{
    public static final String DATABASE_NAME = "NewCRMProDB";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper sHelper;
    private static SQLiteDatabase sDb;
    private static int sOpenCount;

    private final Context mContext;

    public CRMDatabaseAdapter(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * opens the database; calls nest, the database stays open until the last close
     * @return  this adapter
     */
    public CRMDatabaseAdapter open()
    {
        synchronized (CRMDatabaseAdapter.class)
        {
            if (sOpenCount++ == 0)
            {
                sHelper = new DatabaseHelper(mContext);
                sDb = sHelper.getWritableDatabase();
            }
        }
        return this;
    }

    /**
     * closes the database once every open has been closed
     */
    public void close()
    {
        synchronized (CRMDatabaseAdapter.class)
        {
            if (sOpenCount > 0 && --sOpenCount == 0)
            {
                sHelper.close();
                sHelper = null;
                sDb = null;
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
