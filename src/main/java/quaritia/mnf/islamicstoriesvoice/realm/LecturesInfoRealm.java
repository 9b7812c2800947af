package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A lecture of the catalogue (app DB). A url of "#" marks a folder, whose children have parent = its id.
 */
public class LecturesInfoRealm extends RealmObject {
    @PrimaryKey
    private int id;
    private int sheek_id;
    private int parent;
    private String title;
    private String url;

    public int getID() {
        return id;
    }

    public int getSheekID() {
        return sheek_id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
