/*
 * Each construction runs one catalogue update check. The constructor reads the stored version (2
 * when none is saved), shows the shared wait dialog, and starts a thread. The thread fetches the
 * server's JSON for that version and, when the returned version is higher, merges its sheeks and
 * lectures into the app Realm in one transaction, then saves the version and date. Either way the
 * thread then removes the dialog and reports through Utilites.showMessage, which moves to the UI
 * thread.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.app.Activity;

import io.realm.Realm;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;

/**
 * Asks the catalogue server (the catalogue_server setting) for its newest database. When it is
 * newer than "database_ver", its sheeks and lectures are brought into the app DB and the version
 * and its date are stored. The user is told the outcome either way.
 */
public class CheckDataBaseUpdate {

    public CheckDataBaseUpdate(final Activity activity) {
        final LocalSharedManager settings = MyApplication.getInstance().getLocalSharedManager();
        final int current = settings.GetValueFromSharedPrefsInt("database_ver", 2);
        final String server = activity.getString(R.string.catalogue_server);
        DoWaiting.showSimpleProgressDialog(activity, "", activity.getString(R.string.wait), false);
        new Thread(() -> {
            String message;
            try {
                // The current version goes along as a query parameter.
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "?version=" + current).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A missing key or malformed body throws, landing in the catch that reports
                // failure.
                JSONObject catalogue = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                int version = catalogue.getInt("version");
                if (version > current) {
                    // Opened and closed on this worker thread, since a Realm instance belongs to
                    // the thread that opened it.
                    Realm realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
                    realmApp.beginTransaction();
                    // Rows are merged by primary key: existing ids are updated, new ones inserted,
                    // and rows absent from the JSON stay.
                    realmApp.createOrUpdateAllFromJson(SheekInfoRealm.class, catalogue.getJSONArray("sheeks"));
                    realmApp.createOrUpdateAllFromJson(LecturesInfoRealm.class, catalogue.getJSONArray("lectures"));
                    realmApp.commitTransaction();
                    realmApp.close();
                    // Saved only after the commit, so a failed update keeps the old version and
                    // the next check tries again.
                    settings.SaveValueToSharedPrefsInt("database_ver", version);
                    settings.SaveValueToSharedPrefsString("database_ver_date", catalogue.getString("date"));
                    message = activity.getString(R.string.dbupdated, version);
                } else {
                    message = activity.getString(R.string.dbcurrent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = activity.getString(R.string.dbupdatefailed);
            }
            // Safe from this thread because DoWaiting posts the dismiss to the main looper.
            DoWaiting.removeSimpleProgressDialog();
            Utilites.showMessage(activity.getString(R.string.dbversion), message, activity);
        }).start();
    }
}
