package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A sheek of the catalogue (app DB) with the number of his lectures.
 */
public class SheekInfoRealm extends RealmObject {
    @PrimaryKey
    private int id;
    private String name;
    private int lectnumbers;

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLectnumbers() {
        return lectnumbers;
    }
}
