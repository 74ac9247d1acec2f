package allradio.utility.database.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. Radio and podcast categories share the Category table (told
 * apart by is_podcast); stations and podcasts have tables of their own.
 *
 * open() and close() are counted, so threads that work at the same time share one connection
 * and the last close() closes it. executeQuery opens the database for itself and fills the
 * cursor's window before it returns, so a query runs with or without an open() first and its
 * cursor stays readable after the database is closed.
 */
public class AllRadioDatabaseManager {
    private static final String DATABASE_NAME = "allradio.db";
    private static final int DATABASE_VERSION = 1;
    private static AllRadioDatabaseManager instance;

    private final SQLiteOpenHelper helper;
    private int openCount = 0;

    private AllRadioDatabaseManager(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Category (_id TEXT, id TEXT, refresh_date TEXT, name TEXT,"
                        + " is_podcast INTEGER, PRIMARY KEY (_id, is_podcast))");
                db.execSQL("CREATE TABLE Station (_id TEXT PRIMARY KEY, name TEXT, url TEXT, logo TEXT,"
                        + " bitrate TEXT, category TEXT, country TEXT, loc TEXT, genre_category TEXT,"
                        + " country_culture TEXT, comment TEXT)");
                db.execSQL("CREATE TABLE Podcast (name TEXT PRIMARY KEY, pub TEXT, category TEXT,"
                        + " google TEXT, logo TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS Category");
                db.execSQL("DROP TABLE IF EXISTS Station");
                db.execSQL("DROP TABLE IF EXISTS Podcast");
                onCreate(db);
            }
        };
    }

    /**
     * The first call must pass a context; later callers may pass null.
     */
    public static synchronized AllRadioDatabaseManager manager(Context context) {
        if (instance == null) {
            instance = new AllRadioDatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void open() {
        openCount++;
        helper.getWritableDatabase();
    }

    public synchronized void close() {
        if (openCount > 0 && --openCount == 0) {
            helper.close();
        }
    }

    public synchronized int delete(String table, String whereClause) {
        return helper.getWritableDatabase().delete(table, whereClause, null);
    }

    /**
     * Inserts the row, replacing the one with the same primary key; -1 on failure.
     */
    public synchronized long replace(String table, ContentValues values) {
        return helper.getWritableDatabase().replace(table, null, values);
    }

    public synchronized Cursor executeQuery(String sql, String... args) {
        open();
        try {
            Cursor cursor = helper.getWritableDatabase().rawQuery(sql, args);
            cursor.getCount();
            return cursor;
        } finally {
            close();
        }
    }
}
