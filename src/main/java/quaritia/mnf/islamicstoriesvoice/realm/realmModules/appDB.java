/*
 * Realm module grouping LecturesInfoRealm and SheekInfoRealm into one schema, apart from the user
 * classes.
 */
package quaritia.mnf.islamicstoriesvoice.realm.realmModules;

import io.realm.annotations.RealmModule;

import quaritia.mnf.islamicstoriesvoice.realm.LecturesInfoRealm;
import quaritia.mnf.islamicstoriesvoice.realm.SheekInfoRealm;

@RealmModule(classes = {LecturesInfoRealm.class,SheekInfoRealm.class})
public class appDB {
}
