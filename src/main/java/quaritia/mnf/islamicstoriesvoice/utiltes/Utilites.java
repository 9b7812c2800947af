/*
 * Static helpers for the screens, the player service and the downloads. Most work on a Context,
 * Activity or Realm passed in by the caller. Settings, tracking, storage locations and the app
 * Realm config come from MyApplication. Every stream copy here goes through the private copy loop
 * at the end.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import quaritia.mnf.islamicstoriesvoice.MyApplication;
import quaritia.mnf.islamicstoriesvoice.R;
import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekIsFavInfoRealm;
import quaritia.mnf.islamicstoriesvoice.services.IslamicVServiceV2;

/**
 * Helpers shared by the screens, the player service and the downloads.
 */
public class Utilites {

    /**
     * getLectureLink passes either an error with an empty url or null with the url.
     */
    public interface LectureURLInterface {
        void GetLectureURLInterface(Throwable error, String url);
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches the fully qualified class name of each running service.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** A dialog with an OK button, shown on the activity's UI thread while it lives. */
    public static void showMessage(final String title, final String message, final Activity activity) {
        // A finishing activity gets no dialog, so a late result from a worker doesn't show over a
        // closing screen.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show());
    }

    /** "mm:ss", with the hours first when there are any. */
    public static String getDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s, giving "01:02:05"; 65000 ms gives "01:05". Locale.US keeps
            // Western digits whatever the device language.
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void shuffleOnOff(Button button) {
        LocalSharedManager settings = MyApplication.getInstance().getLocalSharedManager();
        // Inverts the stored value, whose default is true, so the first call on a fresh install
        // turns shuffle off; the service's static flag and the button icon follow.
        IslamicVServiceV2.isShuffle = !settings.GetValueFromSharedPrefsBoolean("isShuffle", true);
        settings.SaveValueToSharedPrefsBoolean("isShuffle", IslamicVServiceV2.isShuffle);
        button.setBackgroundResource(IslamicVServiceV2.isShuffle ? R.mipmap.shuffle_green : R.mipmap.shuffle_white);
    }

    public static boolean currentVersionSupportBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Lock screen controls through RemoteControlClient, which Lollipop replaced. */
    public static boolean currentVersionSupportLockScreenControls() {
        // Between API 14 and API 20 inclusive.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Copies the raw resource of that name (without its extension) over the file in the files dir. */
    public static void copyOrUpadateAppRawToRealmFile(String fileName, Context context) {
        // Resource names carry no extension: "catalogue.realm" is looked up as raw "catalogue" but
        // written back under the full name.
        String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands back the lecture's url from the app DB on the main thread, or an error when there is none. */
    public static void getLectureLink(final int lectureId, final LectureURLInterface listener) {
        // Posted even when called on the main thread, so the callback always runs later, on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Realm realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
            LecturesInfoRealm lecture = realmApp.where(LecturesInfoRealm.class).equalTo("id", lectureId).findFirst();
            realmApp.close();
            if (lecture == null) {
                listener.GetLectureURLInterface(new IllegalArgumentException("No lecture " + lectureId), "");
            } else {
                listener.GetLectureURLInterface(null, lecture.getUrl());
            }
        });
    }

    /** The file a downloaded lecture has: its url's file name without extension and spaces, as .ish. */
    public static File CheckFile(String url, String sheekName) {
        // ".../folder/My Lecture.mp3" becomes "My Lecture", then "MyLecture.ish" inside the
        // sheek's folder under the app's save location.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        MyApplication app = MyApplication.getInstance();
        return new File(app.generalLocation + app.Location + sheekName + "/" + fileName.replaceAll(" ", "").trim() + ".ish");
    }

    public static boolean CheckFileExist(String url, String sheekName) {
        return CheckFile(url, sheekName).exists();
    }

    /** Adds the lecture once to group 1, the recently played. */
    public static void addRecentPlayed(Realm realmUser, LecturesInfoRealm lecture) {
        // A lecture already in recently played is not added twice.
        if (realmUser.where(PlayListInfoRealm.class).equalTo("group_id", 1).equalTo("lecture_id", lecture.getID()).count() > 0) {
            return;
        }
        // max is null on an empty table, so the first id is 0.
        Number max = realmUser.where(PlayListInfoRealm.class).max("playlist_id");
        PlayListInfoRealm played = new PlayListInfoRealm();
        played.setPlayListID(max == null ? 0 : max.intValue() + 1);
        played.setGroupID(1);
        played.setLectureID(lecture.getID());
        // Only the write needs a transaction; the queries above are reads.
        realmUser.beginTransaction();
        realmUser.copyToRealmOrUpdate(played);
        realmUser.commitTransaction();
    }

    public static void sendEvent(String category, String action, String label) {
        MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void ReportBrokenLink(String url) {
        sendEvent("brokenlink", "report", url);
    }

    public static void ShareLecture(Activity activity, LecturesInfoRealm lecture, SheekInfoRealm sheek) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The text holds the title, a label with the sheek's name (empty when none is given), the
        // lecture url and a store link built from the applink string.
        share.putExtra(Intent.EXTRA_TEXT, lecture.getTitle() + "\n\n" + "للشيخ: " + (sheek != null ? sheek.getName() : "")
                + "\n\n" + lecture.getUrl() + "\n\n" + "https://play.google.com/store/apps/details?id="
                + activity.getString(R.string.applink));
        activity.startActivity(Intent.createChooser(share, "مشاركة عبر"));
    }

    public static void moveFile(String fromDir, String fileName, String toDir) {
        File from = new File(fromDir, fileName);
        File to = new File(toDir, fileName);
        // renameTo fails across file systems, such as internal storage and a card; the source is
        // then copied and deleted only if the copy succeeded.
        to.getParentFile().mkdirs();
        if (!from.renameTo(to)) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            from.delete();
        }
    }

    public static void copyDirectoryOneLocationToAnotherLocation(File from, File to) {
        // Directories are mirrored recursively and files copied over any existing file; a missing
        // source does nothing.
        if (from.isDirectory()) {
            to.mkdirs();
            String[] children = from.list();
            for (int i = 0; children != null && i < children.length; i++) {
                copyDirectoryOneLocationToAnotherLocation(new File(from, children[i]), new File(to, children[i]));
            }
        } else if (from.exists()) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Children go first because File.delete fails on a directory that still has entries; listFiles
     * gives null for a plain file.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursive(children[i]);
        }
        file.delete();
    }

    /**
     * Copies a sheek folder's .ish files into destination/sheek name as .mp3 files named by their
     * lecture titles (the lecture found by the file name in its url).
     */
    public static void ExportDirectoryOneLocationToAnotherLocation(Activity activity, File sheekFolder, File destination, Realm realmApp) {
        // Download folders are named after sheeks, so the folder name finds the sheek.
        SheekInfoRealm sheek = realmApp.where(SheekInfoRealm.class).equalTo("name", sheekFolder.getName()).findFirst();
        File[] files = sheekFolder.listFiles();
        File target = new File(destination, sheekFolder.getName());
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (!name.endsWith(".ish")) {
                continue;
            }
            // Drops the 4-character ".ish" suffix.
            name = name.substring(0, name.length() - 4);
            // Matches a lecture of this sheek whose url contains "/<name>.mp3"; without a match
            // the file keeps its own name.
            LecturesInfoRealm lecture = sheek == null ? null : realmApp.where(LecturesInfoRealm.class)
                    .equalTo("sheek_id", sheek.getID()).contains("url", "/" + name + ".mp3").findFirst();
            // Creates the target folder only when at least one .ish file exists.
            target.mkdirs();
            try (InputStream in = new FileInputStream(files[i]);
                 OutputStream out = new FileOutputStream(new File(target, (lecture != null ? lecture.getTitle() : name) + ".mp3"))) {
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void ExportSelectedDirectoryOneLocationToAnotherLocation(Activity activity, File sheekFolder, File destination, Realm realmApp) {
        // Does exactly what the full export does for the folder given.
        ExportDirectoryOneLocationToAnotherLocation(activity, sheekFolder, destination, realmApp);
    }

    /**
     * Brings the older version's settings, its SQLite database in the "oldsettings" folder, into the
     * user DB: favourite sheeks, groups with their lectures, and downloaded marks.
     */
    public static void importOldSettings(Activity activity, Realm realmUser, Realm realmApp) {
        File old = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/islamicsoundcoruses/oldsettings/islamicVoiceDB");
        if (!old.exists()) {
            showMessage(activity.getString(R.string.importsettings), activity.getString(R.string.importsettingsnone), activity);
            return;
        }
        // Opened read-only; nothing is written to the old database.
        SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // One transaction covers all four imports and commits only at the end.
        realmUser.beginTransaction();
        // Flags are stored as the text "true".
        Cursor c = oldDb.rawQuery("select id from sheek_names_table where isFav = ?", new String[]{"true"});
        while (c.moveToNext()) {
            if (realmUser.where(SheekIsFavInfoRealm.class).equalTo("sheek_id", c.getInt(0)).count() == 0) {
                Number max = realmUser.where(SheekIsFavInfoRealm.class).max("fav_id");
                realmUser.createObject(SheekIsFavInfoRealm.class, max == null ? 0 : max.intValue() + 1).setSheekID(c.getInt(0));
            }
        }
        c.close();
        Map<Integer, Integer> groups = new HashMap<>();
        // Old group 0 maps to new group 0. The query takes only groups above 1, so entries of old
        // group 1 find no mapping below and are skipped.
        groups.put(0, 0);
        c = oldDb.rawQuery("select group_id, group_name from groups_table where group_id > ?", new String[]{"1"});
        while (c.moveToNext()) {
            // Groups are matched by name, so running the import again reuses them instead of
            // duplicating them.
            GroupInfoRealm group = realmUser.where(GroupInfoRealm.class).equalTo("group_name", c.getString(1)).findFirst();
            if (group == null) {
                group = realmUser.createObject(GroupInfoRealm.class, realmUser.where(GroupInfoRealm.class).max("group_id").intValue() + 1);
                group.setGroupName(c.getString(1));
            }
            groups.put(c.getInt(0), group.getGroupID());
        }
        c.close();
        c = oldDb.rawQuery("select group_id, lecture_id from groups_lectures_table", null);
        while (c.moveToNext()) {
            Integer group = groups.get(c.getInt(0));
            // Skips lectures with no group mapping and lectures the group already holds.
            if (group != null && realmUser.where(PlayListInfoRealm.class).equalTo("group_id", group)
                    .equalTo("lecture_id", c.getInt(1)).count() == 0) {
                Number max = realmUser.where(PlayListInfoRealm.class).max("playlist_id");
                PlayListInfoRealm item = realmUser.createObject(PlayListInfoRealm.class, max == null ? 0 : max.intValue() + 1);
                item.setGroupID(group);
                item.setLectureID(c.getInt(1));
            }
        }
        c.close();
        c = oldDb.rawQuery("select id from sheek_lectures_table where isDownloaded = ?", new String[]{"true"});
        while (c.moveToNext()) {
            IsDownloadedInfoRealm downloaded = new IsDownloadedInfoRealm();
            // The id equals the lecture id, so copyToRealmOrUpdate overwrites a row from an
            // earlier import.
            downloaded.setDownloadedID(c.getInt(0));
            downloaded.setLectureID(c.getInt(0));
            realmUser.copyToRealmOrUpdate(downloaded);
        }
        c.close();
        realmUser.commitTransaction();
        oldDb.close();
        showMessage(activity.getString(R.string.importsettings), activity.getString(R.string.importsettingsdone), activity);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
