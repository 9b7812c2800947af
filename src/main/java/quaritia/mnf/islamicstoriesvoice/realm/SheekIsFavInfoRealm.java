/*
 * Realm row naming one favourite sheek; the import assigns fav_id as the highest existing plus one
 * and adds a sheek only once.
 */
package quaritia.mnf.islamicstoriesvoice.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A favourite sheek (user DB).
 */
public class SheekIsFavInfoRealm extends RealmObject {
    @PrimaryKey
    private int fav_id;
    private int sheek_id;

    public int getFavID() {
        return fav_id;
    }

    public void setFavID(int fav_id) {
        this.fav_id = fav_id;
    }

    public int getSheekID() {
        return sheek_id;
    }

    public void setSheekID(int sheek_id) {
        this.sheek_id = sheek_id;
    }
}
