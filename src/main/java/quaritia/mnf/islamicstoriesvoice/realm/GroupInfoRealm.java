package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A playlist group (user DB). Group 0 holds the favourites and group 1 the recently played.
 */
public class GroupInfoRealm extends RealmObject {
    @PrimaryKey
    private int group_id;
    private String group_name;

    public int getGroupID() {
        return group_id;
    }

    public void setGroupID(int group_id) {
        this.group_id = group_id;
    }

    public String getGroupName() {
        return group_name;
    }

    public void setGroupName(String group_name) {
        this.group_name = group_name;
    }
}
