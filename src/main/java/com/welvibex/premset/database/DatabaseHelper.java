/*
 * Provides one shared SQLite helper whose database is not built by SQL but unzipped from a bundled
 * asset on first use. Constructing the helper resolves the app's database directory and then
 * starts a background task. That task checks for the database file and, if it is absent, unzips
 * the asset into that directory. When the task succeeds, it sets the ready flag on the main thread
 * and calls onDatabaseReady on each registered listener, and listeners added after that point are
 * called at once. Nothing blocks until the copy ends, so callers must check isReady before opening
 * the database.
 */
package com.welvibex.premset.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.listeners.DatabaseStateChangeListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DATABASE_NAME = "premset_init.sqlite";

    /**
     * Only a template: the constructor replaces it with the directory the context reports, plus a
     * trailing slash, before the copy task is started.
     */
    private String DATABASE_PATH = "/data/data/%s/databases/";

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance or init and never reset, so the whole process shares one
     * helper and one copy task.
     */
    private static DatabaseHelper instance;

    private Context context;
    /**
     * Becomes true only after the background task finds or copies the file; the controllers check
     * it before each database access.
     */
    private boolean ready = false;

    private List<DatabaseStateChangeListener> databaseStateListeners;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);

        this.context = context;

        synchronized (DATABASE_NAME) {
            DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
            Log.i(TAG, "DATABASE_PATH " + DATABASE_PATH);
            // The list must exist before createDB starts the task, because the task's completion
            // iterates it.
            databaseStateListeners = new ArrayList<>();
            // The copy runs asynchronously, so the constructor returns while isReady is still
            // false.
            createDB();
        }
    }

    /**
     * Uses the application object as context, so getInstance works even if init was never called.
     */
    private DatabaseHelper() {
        this(PremsetApplication.getInstance());
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * Only the first caller's context is used; once an instance exists, later calls ignore their
     * argument.
     */
    public static DatabaseHelper init(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Left empty because the tables come from the unzipped asset file rather than from SQL run
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads database/premset_init.sqlite.zip from the assets. Every entry is written to the same
     * target file, so if the archive holds several entries, the last one wins. The zip stream
     * returns -1 at the end of each entry, so the inner loop copies exactly one entry.
     */
    private void copyZipedDataBase() throws IOException {
        InputStream myInput = context.getAssets().open("database/" + DATABASE_NAME + ".zip");

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(myInput));
        ZipEntry entry;

        try {
            while ((entry = zis.getNextEntry()) != null) {

                String outFileName = DATABASE_PATH + DATABASE_NAME;
                File dirs = new File(DATABASE_PATH);
                // Creates the databases directory on a fresh install; if the directory already
                // exists, it simply returns false.
                dirs.mkdirs();
                File outFile = new File(outFileName);

                Log.i(TAG, "DATABASE_PATH: " + outFileName);

                OutputStream myOutput = new FileOutputStream(outFile);
                try {
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    while ((count = zis.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, count);
                    }
                } finally {
                    //close streams
                    myOutput.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    private void createDB() {
        Log.i(TAG, "createDB");
        new initDatabaseAsyncTask().execute();
    }

    /**
     * Decides whether the copy is skipped: an existing file of any content counts as present.
     */
    private boolean isDatabasePresent() {
        String myPath = DATABASE_PATH + DATABASE_NAME;

        File dbFile = context.getDatabasePath(myPath);
        return dbFile.exists();
    }

    public boolean isReady() {
        return ready;
    }

    public void addDatabaseStateListener(DatabaseStateChangeListener listener) {
        synchronized (databaseStateListeners) {
            // A listener added after readiness is notified immediately and is still kept in the
            // list.
            if (isReady()) {
                listener.onDatabaseReady();
            }
            databaseStateListeners.add(listener);
        }
    }

    public void removeDatabaseStateListener(DatabaseStateChangeListener listener) {
        synchronized (databaseStateListeners) {
            databaseStateListeners.remove(listener);
        }
    }

    /**
     * Runs on the main thread from onPostExecute, so listeners are called there.
     */
    private void databaseIsReady() {
        Log.i(TAG, "Database is ready.");
        this.ready = true;

        if (!databaseStateListeners.isEmpty()) {
            synchronized (databaseStateListeners) {
                for (DatabaseStateChangeListener listener : databaseStateListeners) {
                    listener.onDatabaseReady();
                }
            }
        }
    }

    /**
     * Returns true when the file already existed or was copied. On false, ready stays unset and no
     * listener is called for the life of this instance.
     */
    private class initDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            if (!isDatabasePresent()) {
                Log.i(TAG, "initDatabaseAsyncTask: InitDatabase()");
                try {
                    copyZipedDataBase();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot initialize database.");
                    // a partly copied database would be taken as present next time
                    new File(DATABASE_PATH + DATABASE_NAME).delete();
                    result = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                databaseIsReady();
            }
        }
    }
}
