package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.liulishuo.okdownload.OkDownload;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.HashMap;

import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.realmMigration.appMigration;
import quaritia.mnf.islamicstoriesvoice.realm.realmMigration.userMigration;
import quaritia.mnf.islamicstoriesvoice.realm.realmModules.appDB;
import quaritia.mnf.islamicstoriesvoice.realm.realmModules.userDB;
import quaritia.mnf.islamicstoriesvoice.utiltes.LocalSharedManager;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

/**
 * Holds the two Realm configurations (the catalogue in appdb.realm, copied from res/raw, and the
 * user's data), the settings, the analytics tracker and the download folders: lectures are saved
 * in generalLocation + Location + sheek name, and fetched into tempLocation first.
 */
public class MyApplication extends Application {
    public static final int APP_DB_VERSION = 1;
    public static final int USER_DB_VERSION = 1;

    /** The older screens' SQLite database, opened by the first of them that needs it. */
    public static SQLiteDatabase db;
    public static Activity currentActivty;
    private static MyApplication instance;

    public RealmConfiguration appConfig;
    public RealmConfiguration userConfig;
    public String generalLocation;
    public String Location = "/islamicsoundcoruses/";
    public String tempLocation;

    private LocalSharedManager localSharedManager;
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public enum TrackerName {
        APP_TRACKER
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localSharedManager = new LocalSharedManager(this);
        Realm.init(this);
        if (!new File(getFilesDir(), "appdb.realm").exists()) {
            Utilites.copyOrUpadateAppRawToRealmFile("appdb.realm", this);
        }
        appConfig = new RealmConfiguration.Builder().name("appdb.realm").schemaVersion(APP_DB_VERSION)
                .migration(new appMigration(this)).modules(new appDB()).build();
        userConfig = new RealmConfiguration.Builder().name("userdb.realm").schemaVersion(USER_DB_VERSION)
                .migration(new userMigration()).modules(new userDB()).build();
        addFixedGroup(0, "المفضلة");
        addFixedGroup(1, "المستمع إليها مؤخرا");
        generalLocation = localSharedManager.GetValueFromSharedPrefsString("generalLocation",
                Environment.getExternalStorageDirectory().getAbsolutePath());
        tempLocation = generalLocation + Location + "temp/";
        try {
            // downloads go through OkDownload, which must know the app's context before first use
            OkDownload.setSingletonInstance(new OkDownload.Builder(this).build());
        } catch (IllegalArgumentException alreadySet) {
            // one per process: a later start in the same process keeps the first
        }
    }

    private void addFixedGroup(int groupId, String name) {
        Realm realmUser = Realm.getInstance(userConfig);
        if (realmUser.where(GroupInfoRealm.class).equalTo("group_id", groupId).findFirst() == null) {
            realmUser.beginTransaction();
            realmUser.createObject(GroupInfoRealm.class, groupId).setGroupName(name);
            realmUser.commitTransaction();
        }
        realmUser.close();
    }

    public LocalSharedManager getLocalSharedManager() {
        return localSharedManager;
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
        }
        return trackers.get(trackerName);
    }

    public boolean getIsRTL() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Picks the download location again when the stored one is gone or not writable: primary
     * external storage, else the app's own files dir.
     */
    public void updatePath() {
        String stored = localSharedManager.GetValueFromSharedPrefsString("generalLocation", "");
        File location = new File(stored);
        if (stored.isEmpty() || !location.exists() || !location.canWrite()) {
            location = Environment.getExternalStorageDirectory();
            if (!location.exists() || !location.canWrite()) {
                location = getFilesDir();
            }
        }
        generalLocation = location.getAbsolutePath();
        tempLocation = generalLocation + Location + "temp/";
    }
}
