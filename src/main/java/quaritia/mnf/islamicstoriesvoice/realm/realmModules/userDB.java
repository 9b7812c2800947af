/*
 * Realm module listing the five user-side classes as one schema; userMigration rewrites rows of
 * two of them, IsDownloadedInfoRealm and PlayListInfoRealm.
 */
package quaritia.mnf.islamicstoriesvoice.realm.realmModules;

import io.realm.annotations.RealmModule;

import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.IsDownloadedInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.ListFavItemInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.PlayListInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekIsFavInfoRealm;

@RealmModule(classes = {GroupInfoRealm.class, IsDownloadedInfoRealm.class, PlayListInfoRealm.class, SheekIsFavInfoRealm.class ,ListFavItemInfoRealm.class})
public class userDB {
}
