/*
 * Checks the user and app Realm migrations by writing the store files directly, which here are
 * read and written as JSON text, and then opening them through configurations. ids and sheekCount
 * each open a Realm, read it and close it again. Every read is therefore a fresh open, which runs
 * any migration the configuration's version calls for.
 */
package quaritia.mnf.islamicstoriesvoice;

import static org.junit.Assert.assertEquals;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.realmMigration.appMigration;
import quaritia.mnf.islamicstoriesvoice.realm.realmMigration.userMigration;
import quaritia.mnf.islamicstoriesvoice.realm.realmModules.appDB;
import quaritia.mnf.islamicstoriesvoice.realm.realmModules.userDB;

@RunWith(RobolectricTestRunner.class)
public class RealmDatabaseTest {

    @Test
    public void userDbShortIdsAreShiftedOnceWhenItsVersionRises() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // MyApplication closed the user DB at start, so the next open reads this file
        write(new File(app.getFilesDir(), "userdb.realm"), "{\"schemaVersion\": " + (MyApplication.USER_DB_VERSION - 1)
                + ", \"data\": {\"IsDownloadedInfoRealm\": [{\"downloaded_id\": 12, \"lecture_id\": 12},"
                + " {\"downloaded_id\": 1000003, \"lecture_id\": 1000003}],"
                + " \"PlayListInfoRealm\": [{\"playlist_id\": 0, \"group_id\": 0, \"lecture_id\": 11},"
                + " {\"playlist_id\": 1, \"group_id\": 1, \"lecture_id\": 1000004}]}}");
        // 12 and 11 gain 1000000 and become 1000012 and 1000011, in both fields of the download
        // row; 1000003 and 1000004 stay as they are. Rows sort by their first id, so 1000003 comes
        // first.
        String shifted = "1000003:1000003 1000012:1000012 | 0:1000011 1:1000004 ";

        // The app's configuration is one version above the file, so opening it runs the shift.
        assertEquals(shifted, ids(app.userConfig));
        // A further version rise must leave the already shifted ids alone.
        assertEquals(shifted, ids(new RealmConfiguration.Builder().name("userdb.realm")
                .schemaVersion(MyApplication.USER_DB_VERSION + 1).migration(new userMigration()).modules(new userDB()).build()));
    }

    @Test
    public void raisingTheAppDbVersionCopiesTheCatalogueAgain() throws Exception {
        MyApplication app = MyApplication.getInstance();
        File file = new File(app.getFilesDir(), "appdb.realm");
        // Reads the catalogue file as the app wrote it at start, then drops its third
        // SheekInfoRealm entry.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("data").getJSONArray("SheekInfoRealm").remove(2);
        write(file, json.toString());

        // At the current version nothing is copied, so the dropped entry stays missing.
        assertEquals(2, sheekCount(app.appConfig));
        // The higher version makes appMigration copy the catalogue again, which brings back the
        // third entry.
        assertEquals(3, sheekCount(new RealmConfiguration.Builder().name("appdb.realm")
                .schemaVersion(MyApplication.APP_DB_VERSION + 1).migration(new appMigration(app)).modules(new appDB()).build()));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** "downloaded_id:lecture_id ... | playlist_id:lecture_id ..." as the store holds them. */
    private static String ids(RealmConfiguration config) {
        Realm realm = Realm.getInstance(config);
        StringBuilder ids = new StringBuilder();
        // Sorting by primary key makes the string independent of storage order.
        for (IsDownloadedInfoRealm row : realm.where(IsDownloadedInfoRealm.class).findAll().sort("downloaded_id", Sort.ASCENDING)) {
            ids.append(row.getDownloadedID()).append(':').append(row.getLectureID()).append(' ');
        }
        ids.append("| ");
        for (PlayListInfoRealm row : realm.where(PlayListInfoRealm.class).findAll().sort("playlist_id", Sort.ASCENDING)) {
            ids.append(row.getPlayListID()).append(':').append(row.getLectureID()).append(' ');
        }
        // Closed before returning, so the next configuration opens the file afresh.
        realm.close();
        return ids.toString();
    }

    private static long sheekCount(RealmConfiguration config) {
        Realm realm = Realm.getInstance(config);
        long count = realm.where(SheekInfoRealm.class).count();
        realm.close();
        return count;
    }
}
