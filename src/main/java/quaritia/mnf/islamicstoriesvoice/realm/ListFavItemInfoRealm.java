package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A row of the playlists screen (user DB): a group header (type 0) or a playlist entry (type 1).
 */
public class ListFavItemInfoRealm extends RealmObject {
    @PrimaryKey
    private int id;
    private int group_id;
    private int playlist_id;
    private int type;

    public int getID() {
        return id;
    }

    public int getGroupID() {
        return group_id;
    }

    public void setGroupID(int group_id) {
        this.group_id = group_id;
    }

    public int getPlayListID() {
        return playlist_id;
    }

    public void setPlayListID(int playlist_id) {
        this.playlist_id = playlist_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
