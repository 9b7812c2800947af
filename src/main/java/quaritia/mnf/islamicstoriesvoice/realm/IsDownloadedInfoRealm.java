/*
 * Realm row in the user database recording one downloaded lecture. The settings import sets
 * downloaded_id equal to lecture_id, so importing the same lecture again overwrites its row
 * instead of adding one.
 */
package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Marks a lecture as downloaded (user DB).
 */
public class IsDownloadedInfoRealm extends RealmObject {
    @PrimaryKey
    private int downloaded_id;
    private int lecture_id;

    public int getDownloadedID() {
        return downloaded_id;
    }

    public void setDownloadedID(int downloaded_id) {
        this.downloaded_id = downloaded_id;
    }

    public int getLectureID() {
        return lecture_id;
    }

    public void setLectureID(int lecture_id) {
        this.lecture_id = lecture_id;
    }
}
