/*
 * Singleton SQLiteOpenHelper that builds the app database from a raw SQL resource.
 * getMyWritableDatabase caches the opened database in a static field and reopens it only when that
 * field is null or closed. On first creation, onCreate posts a progress dialog to MainActivity's
 * UI thread. insertFromFile then executes the resource and dismisses the dialog. onUpgrade drops
 * sheek_lectures_table and reruns onCreate.
 */
package quaritia.mnf.islamicstoriesvoice.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import quaritia.mnf.islamicstoriesvoice.MainActivity;
import quaritia.mnf.islamicstoriesvoice.Player.MessageM;
import quaritia.mnf.islamicstoriesvoice.R;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static SQLiteDatabase myWritableDb;

    private static String databaseName = "islamicVoiceDB";

    public static final String sheek_names_table = "sheek_names_table";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
     * the database is opened.
     */
    public static final int databaseVer =21;

    private final Context myContext;

    private DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVer);
        this.myContext = context;
    }

    private static DatabaseHelper mInstance;

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static DatabaseHelper getInstance(Context c) {
        if (mInstance == null)
            mInstance = new DatabaseHelper(c);
        return mInstance;
    }

    public SQLiteDatabase getMyWritableDatabase() {
        if ((myWritableDb == null) || (!myWritableDb.isOpen())) {
            myWritableDb = this.getWritableDatabase();
        }
        return myWritableDb;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign key enforcement off by default, per connection, so it is switched
        // on each time the database opens.
        db.execSQL("PRAGMA foreign_keys=ON");
    }


    ProgressDialog loading;

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // create tables
        try {
            // onCreate runs on the thread that opened the database, which is a background thread
            // when called from BuildDatabases, so the indeterminate dialog is posted to
            // MainActivity's UI thread.
            MainActivity.activity.runOnUiThread( new Runnable() {
                public void run()  {

                    if(!MainActivity.activity.isFinishing()) {

                        loading = ProgressDialog.show(MainActivity.activity,
                                "الرجاء الانتظار...",
                                "يقوم البرنامج ببناء قاعدة البيانات لمرة واحدة فقط، قد يتطلب عدة ثواني",
                                true);
                    }
                }
            });


            insertFromFile(myContext, db, R.raw.islamicvoice2016);


        } catch (final IOException | SQLException e) {
            // The error is shown and the dialog dismissed, but the exception is not rethrown, so
            // opening the database still completes.
            MainActivity.activity.runOnUiThread( new Runnable() {
                public void run()  {
                    MessageM.message(myContext, e.toString());
                    e.printStackTrace();
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            });

        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS sheek_lectures_table");
            onCreate(db);
        } catch (final SQLException e) {
            MessageM.message(myContext, e.toString());
            e.printStackTrace();
        }
    }

    public void insertFromFile(Context context, SQLiteDatabase db, int resourceId) throws IOException {
        // Open the resource
        InputStream insertsStream = context.getResources().openRawResource(resourceId);
        BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream));

        // Iterate through lines (assuming each insert has its own line and theres no other stuff)
        try {
            while (insertReader.ready()) {
                String insertStmt = insertReader.readLine();
                db.execSQL(insertStmt);
            }
        } finally {
            // Closing in finally releases the stream even when a statement throws; that exception
            // then reaches onCreate's catch.
            insertReader.close();
        }
        // Dismissal is posted to the UI thread and skipped while MainActivity is finishing; any
        // exception it raises is swallowed.
        MainActivity.activity.runOnUiThread( new Runnable() {
            public void run()  {
                try {
                    if (!MainActivity.activity.isFinishing()) {
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                        }
                    }
                } catch (Exception e) {
                }

            }

        });
  }}
