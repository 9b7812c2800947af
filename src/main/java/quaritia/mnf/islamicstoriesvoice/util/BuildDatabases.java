/*
 * Opens or creates the app's SQLite database on a background thread, then records the schema
 * version and moves to the tab screen. doInBackground stores the writable database in
 * MyApplication.db. Afterwards onPostExecute, on the UI thread, saves DatabaseHelper.databaseVer
 * under "ver" in the "dbVer" preferences and starts SlidingTabItemsActivity.
 */
package quaritia.mnf.islamicstoriesvoice.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.SlidingTabItemsActivity;

//-----------------------------------------for build first database------------------------------------------------------
public class BuildDatabases extends AsyncTask<Void, Void, Void> {
    Activity activity;

    public BuildDatabases(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Getting the writable database is what runs DatabaseHelper's onCreate or onUpgrade on first
     * open or a version change, so the SQL import happens here off the UI thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
        //create or open databases -------------------------------------------------------
        MyApplication.db=DatabaseHelper.getInstance(activity.getApplicationContext()).getMyWritableDatabase();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("TAG", "post execute");

        //update current version (stored in shared pref)
        SharedPreferences.Editor editor = activity.getSharedPreferences("dbVer", Activity.MODE_PRIVATE).edit();
        editor.putInt("ver", DatabaseHelper.databaseVer);
        editor.apply();



     Intent i=new Intent(activity.getApplicationContext(),SlidingTabItemsActivity.class);
        // With CLEAR_TOP, if SlidingTabItemsActivity is already in the task, the activities above
        // it are finished rather than a second copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        activity.startActivity(i);

    }
}
