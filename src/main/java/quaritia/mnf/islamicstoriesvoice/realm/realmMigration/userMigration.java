/*
 * Realm migration for the user database that, on any version increase, moves lecture ids of
 * download and playlist rows up by 1000000 unless they already have seven or more digits. Download
 * rows are replaced by new objects, because the downloaded id is passed to createObject as the
 * primary key. Playlist rows are changed in place. Any exception is printed and swallowed, so the
 * migration still returns normally.
 */
package quaritia.mnf.islamicstoriesvoice.realm.realmMigration;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmResults;

public class userMigration implements RealmMigration {
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        if (oldVersion < newVersion) {
            try {
                // Shift old short ids into the 7-digit range
                RealmResults<DynamicRealmObject> downloadList =realm.where("IsDownloadedInfoRealm").findAll();
                for (DynamicRealmObject obj: downloadList)
                {
                    int downloadedId = obj.getInt("downloaded_id");
                    // Example: downloaded_id 1234 has four digits and becomes 1001234. Ids of
                    // 1000000 or more are skipped, so running the step again does not add twice.
                    if (String.valueOf(downloadedId).length() >=7)
                    {
                        continue;
                    }
                    int lectureID = obj.getInt("lecture_id");
                    // Both fields are read before the delete, because a deleted object can no
                    // longer be read.
                    obj.deleteFromRealm();
                    DynamicRealmObject downloadInfoRealm =  realm.createObject("IsDownloadedInfoRealm",downloadedId+1000000);
                    downloadInfoRealm.set("lecture_id", lectureID+1000000);
                }
                RealmResults<DynamicRealmObject> playList=realm.where("PlayListInfoRealm").findAll();
                for (DynamicRealmObject obj: playList) {
                    int lec_id = obj.getInt("lecture_id");
                    if (String.valueOf(lec_id).length() >=7)
                        continue;
                    // Playlist ids follow the same rule, for example 56 becomes 1000056.
                    obj.set("lecture_id",lec_id + 1000000);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
