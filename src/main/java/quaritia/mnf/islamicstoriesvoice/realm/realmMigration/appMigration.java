/*
 * Realm migration for the bundled app database: on any version increase it leaves the DynamicRealm
 * untouched and passes the name appdb.realm and the context stored at construction to
 * Utilites.copyOrUpadateAppRawToRealmFile.
 */
package quaritia.mnf.islamicstoriesvoice.realm.realmMigration;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

public class appMigration implements RealmMigration {
    public Context context ;
    public appMigration(Context context)
    {
        this.context=context;
    }
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        if (oldVersion < newVersion) {
            Utilites.copyOrUpadateAppRawToRealmFile("appdb.realm",context);

        }
    }
}
