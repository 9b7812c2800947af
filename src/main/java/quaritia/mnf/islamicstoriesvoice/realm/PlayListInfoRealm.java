/*
 * Realm row placing one lecture in one group; rows of group 1 form the recently played list. New
 * ids are the highest playlist_id plus one, starting at 0, and both addRecentPlayed and the import
 * skip a lecture the group already holds.
 */
package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A lecture in a group of the user's playlists (user DB).
 */
public class PlayListInfoRealm extends RealmObject {
    @PrimaryKey
    private int playlist_id;
    private int group_id;
    private int lecture_id;

    public int getPlayListID() {
        return playlist_id;
    }

    public void setPlayListID(int playlist_id) {
        this.playlist_id = playlist_id;
    }

    public int getGroupID() {
        return group_id;
    }

    public void setGroupID(int group_id) {
        this.group_id = group_id;
    }

    public int getLectureID() {
        return lecture_id;
    }

    public void setLectureID(int lecture_id) {
        this.lecture_id = lecture_id;
    }
}
